/*
 * Defines a local SQLite database of contacts: a main contacts table, a SIM contacts table, child
 * tables for phone numbers, organizations, emails, URLs, addresses and contact-group links, a
 * groups table and a per-contact sync-state table. Table and column names are public constants so
 * other code can build queries with them. The framework calls onCreate when the database file is
 * first created and onUpgrade when the stored version is lower than DATABASE_VERSION. Both leave
 * all ten tables freshly created. onChanges does the same drop-and-recreate on demand inside one
 * transaction, so it erases every row.
 */
package it.ixdevex.timphonebook.contact;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ContactDatabaseHelper extends SQLiteOpenHelper {

    static final String TAG = ContactDatabaseHelper.class.getSimpleName();

    /**
     * Every table uses this column as an autoincrement integer primary key.
     */
    public static final String ID =  "_ID";
    /**
     * Child tables link to their contact through this text column. The schema declares no foreign
     * key, so nothing enforces the link or removes child rows when a contact goes.
     */
    public static final String CONTACT_ID =  "CONTACT_ID";
    public static final String SERVER_CONTACT_ID =  "SERVER_CONTACT_ID";
    public static final String FIRST_NAME = "FIRST_NAME";
    public static final String LAST_NAME = "LAST_NAME";
    public static final String MIDDLE_NAME = "MIDDLE_NAME";
    public static final String PREFIX = "PREFIX";
    public static final String NICKNAME = "NICKNAME";
    public static final String NOTE = "NOTE";
    public static final String THUMB_ID = "THUMB_ID";
    /**
     * Declared as integers defaulting to 0 in the tables that have them, so inserts that omit
     * these columns store 0.
     */
    public static final String TO_EXPORT = "TO_EXPORT";
    public static final String IS_CONFLICT = "IS_CONFLICT";

    public static final String NAME = "NOME";
    public static final String VALUE = "VALUE";
    public static final String BIRTHDAY = "BIRTHDAY";
    public static final String TITLE = "TITLE";
    public static final String TYPE = "TYPE";
    public static final String LABEL = "LABEL";
    public static final String STREET = "STREET";
    public static final String CITY = "CITY";
    public static final String STATE = "STATE";
    public static final String COUNTRY = "COUNTRY";
    public static final String POSTECODE = "POSTCODE";
    public static final String GROUP_ID = "GROUP_ID";
    public static final String GROUP_NAME = "GROUP_NAME";
    public static final String SYNC_STATE = "SYNC_STATE";

    /**
     * Four distinct status codes held as strings. The SYNC_STATE column of CONTACTS_STATE is
     * declared as text.
     */
    public static final String SYNCHED = "0";
    public static final String ADDED = "1";
    public static final String MODIFIED = "2";
    public static final String DELETED = "3";

    public static final String CONTACTS_TABLE_NAME = "contacts_phonestorage";
    public static final String SIM_CONTACTS_TABLE_NAME = "contacts_simstorage";
    public static final String PHONE_NUMBERS = "phone_numbers";
    public static final String ORGANIZATIONS = "organizations";
    public static final String EMAILS = "emails";
    public static final String URLS = "urls";
    public static final String ADDRESSES = "addresses";
    public static final String GROUPS = "groups";
    public static final String CONTACT_GROUP_RELATIONSHIP = "contacts_groups";
    public static final String CONTACTS_STATE = "contactsState";

    public static final String DATABASE_NAME = "timCloudContactsDb.db";
    /**
     * Raising this number makes the framework call onUpgrade on existing installs. onUpgrade drops
     * every table, so all stored rows are lost.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Main contacts table: name parts, note, birthday and thumbnail id, all stored as text, plus
     * the two integer flags.
     */
    private static final String DATABASE_CREATE_TABLE1 = "create table " + CONTACTS_TABLE_NAME + " (" + ID + " "
            + " integer PRIMARY KEY autoincrement, " + CONTACT_ID + " " + " text, "
            + SERVER_CONTACT_ID + " " + " text, " +  FIRST_NAME + " text, " + LAST_NAME + " text, " +
            MIDDLE_NAME + " text, " + PREFIX + " text, " + NICKNAME + " text, "+ BIRTHDAY + " text, " + NOTE + " text, " + THUMB_ID
            + " text, " + TO_EXPORT + " integer default 0, " + IS_CONFLICT + " integer default 0" + "); ";


    /**
     * SIM contacts hold only a name and a value per row, alongside the same two flags.
     */
    private static final String DATABASE_CREATE_TABLE2 = "create table " + SIM_CONTACTS_TABLE_NAME
            + " (" + ID + " integer primary key autoincrement, " + CONTACT_ID + " "
            + " text, " +  NAME + "  text, " + VALUE
            + " text, " + TO_EXPORT
            + " integer default 0, " + IS_CONFLICT + " integer default 0" + "); ";


    /**
     * TYPE is declared integer here and in the emails, URLs and addresses tables, while LABEL is
     * text.
     */
    private static final String DATABASE_CREATE_TABLE3 = "create table " + PHONE_NUMBERS + " ("
            + ID + " integer primary key autoincrement, " + VALUE + " text, " + TYPE + " "
            + "integer, " +  LABEL + " text, " + IS_CONFLICT + " integer default 0, " + CONTACT_ID +
            "  text); ";

    private static final String DATABASE_CREATE_TABLE4 = "create table " + ORGANIZATIONS + " ("
            + ID + " integer primary key autoincrement, " + NAME + " text, " + TITLE + " "
            + "text, " + IS_CONFLICT + " integer default 0, " + CONTACT_ID +"  text); ";

    private static final String DATABASE_CREATE_TABLE5 = "create table " + EMAILS
            + " ("
            + ID + " integer primary key autoincrement, " + VALUE + " text, " +  TYPE + " "
            + "integer, " + LABEL + " text, " + IS_CONFLICT + " integer default 0, " + CONTACT_ID
            +"  text); ";

    private static final String DATABASE_CREATE_TABLE6 = "create table " + URLS
            + " ("
            + ID + " integer primary key autoincrement, " + VALUE + " text, " +
             TYPE + " integer, " + LABEL + " text, " + IS_CONFLICT + " integer default 0, " +
            CONTACT_ID +"  text); ";

    private static final String DATABASE_CREATE_TABLE7 = "create table " + ADDRESSES
            + " ("
            + ID + " integer primary key autoincrement, " + TYPE + " integer, " + LABEL + " "
            + "text, " + STREET + " text, "
            + CITY + " text, " + STATE + " text, " + COUNTRY + " text, " + POSTECODE +
            " text, " + IS_CONFLICT + " integer default 0, " + CONTACT_ID
            +"  text); ";

    /**
     * Join table between contacts and groups. Both sides are stored as text ids, so duplicate
     * pairs are not prevented.
     */
    private static final String DATABASE_CREATE_TABLE8 = "create table " + CONTACT_GROUP_RELATIONSHIP +
            " (" + ID + " integer primary key autoincrement, " + GROUP_ID + " text, " + IS_CONFLICT +
            " integer default 0, " + CONTACT_ID + "  text); ";

    /**
     * Groups carry no IS_CONFLICT column, unlike the contact-related tables.
     */
    private static final String DATABASE_CREATE_TABLE9 = "create table " + GROUPS + " " +
            "(" + ID + " integer primary key autoincrement, " + GROUP_ID + "  text, " + GROUP_NAME +
            " text ); ";

    /**
     * One row per contact id with its sync state. There is no unique constraint, so a contact id
     * can appear more than once.
     */
    private static final String DATABASE_CREATE_TABLE10 = "create table " + CONTACTS_STATE + " " +
            "(" + ID + " integer primary key autoincrement, " + CONTACT_ID + "  text, " +
            SYNC_STATE + " text ); ";


    public ContactDatabaseHelper(Context context) {
        // A null cursor factory makes SQLite use its default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables have no foreign keys between them, so the order of these statements does not
        // matter.
        db.execSQL(DATABASE_CREATE_TABLE1);
        db.execSQL(DATABASE_CREATE_TABLE2);
        db.execSQL(DATABASE_CREATE_TABLE3);
        db.execSQL(DATABASE_CREATE_TABLE4);
        db.execSQL(DATABASE_CREATE_TABLE5);
        db.execSQL(DATABASE_CREATE_TABLE6);
        db.execSQL(DATABASE_CREATE_TABLE7);
        db.execSQL(DATABASE_CREATE_TABLE8);
        db.execSQL(DATABASE_CREATE_TABLE9);
        db.execSQL(DATABASE_CREATE_TABLE10);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF EXISTS keeps each drop from failing when a table is already missing, for example one
        // absent in an older schema.
        db.execSQL("DROP TABLE IF EXISTS " + CONTACTS_TABLE_NAME + ";");
        db.execSQL("DROP TABLE IF EXISTS " + SIM_CONTACTS_TABLE_NAME + ";");
        db.execSQL("DROP TABLE IF EXISTS " + PHONE_NUMBERS + ";");
        db.execSQL("DROP TABLE IF EXISTS " + ORGANIZATIONS + ";");
        db.execSQL("DROP TABLE IF EXISTS " + EMAILS + ";");
        db.execSQL("DROP TABLE IF EXISTS " + URLS + ";");
        db.execSQL("DROP TABLE IF EXISTS " + ADDRESSES + ";");
        db.execSQL("DROP TABLE IF EXISTS " + CONTACT_GROUP_RELATIONSHIP + ";");
        db.execSQL("DROP TABLE IF EXISTS " + GROUPS + ";");
        db.execSQL("DROP TABLE IF EXISTS " + CONTACTS_STATE + ";");

        // Rebuilds the current schema, so every version jump ends in the same empty layout.
        onCreate(db);
    }


    /**
     * Callable at any time with an open writable database to reset all contact tables.
     */
    public void onChanges(SQLiteDatabase db) {


        try {
            // The drops and creates run in one transaction so that either all ten tables are reset
            // or none are.
            db.beginTransaction();

            db.execSQL("DROP TABLE IF EXISTS " + CONTACTS_TABLE_NAME + ";");
            db.execSQL("DROP TABLE IF EXISTS " + SIM_CONTACTS_TABLE_NAME + ";");
            db.execSQL("DROP TABLE IF EXISTS " + PHONE_NUMBERS + ";");
            db.execSQL("DROP TABLE IF EXISTS " + ORGANIZATIONS + ";");
            db.execSQL("DROP TABLE IF EXISTS " + EMAILS + ";");
            db.execSQL("DROP TABLE IF EXISTS " + URLS + ";");
            db.execSQL("DROP TABLE IF EXISTS " + ADDRESSES + ";");
            db.execSQL("DROP TABLE IF EXISTS " + CONTACT_GROUP_RELATIONSHIP + ";");
            db.execSQL("DROP TABLE IF EXISTS " + GROUPS + ";");
            db.execSQL("DROP TABLE IF EXISTS " + CONTACTS_STATE + ";");

            onCreate(db);
            // Without this call, endTransaction rolls back. If any statement above throws, the old
            // tables stay as they were.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

}
