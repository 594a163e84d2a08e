/*
 * Opens an SQLite database named "prefs_data" that has a single key/value table with an
 * autoincrement id. The framework calls onCreate to build the table on first open, and calls
 * onUpgrade when DB_VERSION goes up; onUpgrade drops and rebuilds the table, so every stored row
 * is lost.
 */
package it.ixdevex.timphonebook.utils.dbPreferences;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PhonebookPrefsDbHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "prefs_data";
	/**
	 * Raising this value runs onUpgrade on existing installs, which wipes the table.
	 */
	private static final int DB_VERSION = 1;

	// set database fields
	public static final String ID = "_id";
	public static final String KEY = "key";
	public static final String VALUE = "value";

	// database table
	public static final String TABLE_PREFS = "prefsTable";

	/*
	 * Database creation sql statement
	 */
	private static final String CREATE_TABLE_PREFERENCES = "create table "
			+ TABLE_PREFS + " (" + ID
			+ " integer primary key autoincrement, " + KEY + " text, " + VALUE
			+ " text);";

	public PhonebookPrefsDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_PREFERENCES);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The drop has to come first; without it the create statement would fail because the table
		// already exists.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PREFS);
		onCreate(db);
	}
}
