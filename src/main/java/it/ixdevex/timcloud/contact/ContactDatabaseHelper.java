/*
 * Creates and upgrades the local SQLite file mycontacts.db, which holds seven tables: contacts, a
 * temp copy, ignored numbers, two contact caches, notification status and key/value preferences.
 * The public name constants are the table and column names other classes use to query these
 * tables. SQLiteOpenHelper calls onCreate on first open and onUpgrade when the stored version is
 * lower than DATABASE_VERSION. An upgrade drops every table and rebuilds it, so nothing survives a
 * version bump.
 */
package it.ixdevex.timcloud.contact;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import it.ixdevex.timcloud.util.Utils;

/**
 *
 * Database helper originale con le funzionalità di
 * creazione database e aggiornamento
 *
 */
public class ContactDatabaseHelper extends SQLiteOpenHelper {

	static final String TAG = ContactDatabaseHelper.class.getSimpleName();

	private static final String DATABASE_NAME = "mycontacts.db";

	/**
	 * Raising this number makes onUpgrade run on the next open, which wipes all seven tables,
	 * preferences included.
	 */
	private static final int DATABASE_VERSION = 12;

	public static final String CONTACTS_TABLE_NAME = "contacts";

	/**
	 * The temp table has exactly the same columns as contacts, so rows can be moved between the
	 * two with matching column lists.
	 */
	public static final String TEMP_TABLE_NAME = "temp";

	public static final String CONTACTS_IGNORED_TABLE_NAME = "contacts_ignored";

	public static final String CONTACTS_CACHED_TABLE_NAME = "contacts_cached";

	public static final String CONTACTS_TMP_CACHED_TABLE_NAME = "contacts_tmp_cached";
	
	public static final String NOTIF_STATUS_TABLE_NAME = "notifiche_status";

	public static final String PREFS_TABLE_NAME = "preferences";

	/**
	 * This is the shared primary-key column name; every table declares it as an autoincrement
	 * integer key.
	 */
	public static final String ID = "_ID";

	public static final String CONTACT_ID = "CONTACT_ID";

	public static final String PHONE_NUMBER = "PHONE_NUMBER";

	public static final String PHONE_NUMBER_NORMALIZED = "PHONE_NUMBER_NORMALIZED";

	public static final String DISPLAY_NAME = "DISPLAY_NAME";

	public static final String NOME = "NOME";

	public static final String COGNOME = "COGNOME";

	/**
	 * Stored as an integer flag that defaults to 0 when an insert leaves it out.
	 */
	public static final String TO_EXPORT = "TO_EXPORT";

	public static final String STATO = "STATO";

	public static final String USER_STATUS = "USER_STATUS";

	public static final String PHOTOURL = "PHOTOURL";

	//Campi per le notifiche
	public static final String STATO_SRV = "STATO_SRV";

	public static final String NEW_NOTIF = "NEW_NOTIF";

	/**
	 * Key and value columns of the preferences table; its schema adds no uniqueness constraint on
	 * the key, so repeated inserts of one key leave duplicate rows.
	 */
	public static final String PREF_KEY = "PREF_KEY";

	public static final String PREF_VALUE = "PREF_VALUE";

	private static final String DATABASE_CREATE = "create table "
			+ CONTACTS_TABLE_NAME + " ("
			+ ID + " integer primary key autoincrement, "
			+ CONTACT_ID + "  text, "
			+ PHONE_NUMBER + " text, "
			+ PHONE_NUMBER_NORMALIZED + " text, "
			+ DISPLAY_NAME + " text, "
			+ NOME + " text, "
			+ COGNOME + " text, "
			+ TO_EXPORT + " integer default 0);";

	private static final String DATABASE_CREATE_TEMP = "create table "
			+ TEMP_TABLE_NAME + " ("
			+ ID + " integer primary key autoincrement, "
			+ CONTACT_ID + "  text, "
			+ PHONE_NUMBER + " text, "
			+ PHONE_NUMBER_NORMALIZED + " text, "
			+ DISPLAY_NAME + " text, "
			+ NOME + " text, "
			+ COGNOME + " text, "
			+ TO_EXPORT + " integer default 0);";

	/**
	 * The ignored table keeps only the normalized number, so lookups against it must use the
	 * normalized form, not PHONE_NUMBER.
	 */
	private static final String DATABASE_IGNORED_CREATE = "create table "
			+ CONTACTS_IGNORED_TABLE_NAME + " ("
			+ ID + " integer primary key autoincrement, "
			+ PHONE_NUMBER_NORMALIZED + " text);";

	/**
	 * The cached and tmp-cached tables share one column layout, with STATO, USER_STATUS and
	 * PHOTOURL stored alongside CONTACT_ID and NOME.
	 */
	private static final String DATABASE_CACHE_CREATE = "create table "
			+ CONTACTS_CACHED_TABLE_NAME + " ("
			+ ID + " integer primary key autoincrement, "
			+ CONTACT_ID + "  text, "
			+ PHONE_NUMBER_NORMALIZED + " text, "
			+ STATO + "  text, "
			+ USER_STATUS + " text, "
			+ PHOTOURL + "  text, "
			+ NOME + " text);";
	
	private static final String DATABASE_NOTIF_CREATE = "create table " 
			+ NOTIF_STATUS_TABLE_NAME + " ("
			+ ID + " integer primary key autoincrement, "
			+ CONTACT_ID + "  text, "
			+ PHONE_NUMBER_NORMALIZED + " text, "
			+ NEW_NOTIF + " text, "
			+ STATO_SRV + " text);";
	
	private static final String DATABASE_PREFS_CREATE = "create table " 
			+ PREFS_TABLE_NAME + " ("
			+ ID + " integer primary key autoincrement, "
			+ PREF_KEY + "  text, "
			+ PREF_VALUE + " text);";

	private static final String DATABASE_TMP_CACHE_CREATE = "create table "
			+ CONTACTS_TMP_CACHED_TABLE_NAME + " ("
			+ ID + " integer primary key autoincrement, "
			+ CONTACT_ID + "  text, "
			+ PHONE_NUMBER_NORMALIZED + " text, "
			+ STATO + "  text, "
			+ USER_STATUS + " text, "
			+ PHOTOURL + "  text, "
			+ NOME + " text);";

	/**
	 *
	 * Constructor
	 *
	 * @param context
	 */
	public ContactDatabaseHelper(Context context) {
		// The null factory makes SQLite use default cursors; the file is opened, and onCreate or
		// onUpgrade invoked, only on the first getReadableDatabase or getWritableDatabase call.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Create the table with proper fields
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Utils.log("ContactDBHelper onCreate");
		// Any new table must also be added here and to the drop list in onUpgrade, or an upgrade
		// would leave it stale or missing.
		db.execSQL(DATABASE_CREATE);
		db.execSQL(DATABASE_CREATE_TEMP);
		db.execSQL(DATABASE_IGNORED_CREATE);
		db.execSQL(DATABASE_CACHE_CREATE);
		db.execSQL(DATABASE_NOTIF_CREATE);
		db.execSQL(DATABASE_PREFS_CREATE);
		db.execSQL(DATABASE_TMP_CACHE_CREATE);
	}

	/**
	 * A new version -> delete the old table and re-create
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Utils.log("---//--- Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		// IF EXISTS keeps the drops from failing when a table was never created under an older
		// schema.
		db.execSQL("DROP TABLE IF EXISTS " + CONTACTS_TABLE_NAME + ";");
		db.execSQL("DROP TABLE IF EXISTS " + TEMP_TABLE_NAME + ";");
		db.execSQL("DROP TABLE IF EXISTS " + CONTACTS_IGNORED_TABLE_NAME + ";");
		db.execSQL("DROP TABLE IF EXISTS " + CONTACTS_CACHED_TABLE_NAME + ";");
		db.execSQL("DROP TABLE IF EXISTS " + NOTIF_STATUS_TABLE_NAME + ";");
		db.execSQL("DROP TABLE IF EXISTS " + PREFS_TABLE_NAME + ";");
		db.execSQL("DROP TABLE IF EXISTS " + CONTACTS_TMP_CACHED_TABLE_NAME + ";");
		// Rebuilding through onCreate keeps the upgraded schema identical to a fresh install.
		onCreate(db);
	}

}
