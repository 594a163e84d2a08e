/*
 * Creates the SQLite schema for the media import database. There are three media tables (video,
 * images, audio) with the same columns except for the media id column, a key/value prefs table,
 * and a failed table holding content ids with a type. SQLiteOpenHelper calls onCreate when the
 * database file is new and onUpgrade when the stored version is lower than DATABASE_VERSION. The
 * public constants are the table and column names other code uses in its queries. An upgrade drops
 * all five tables and recreates them, so all stored rows are lost.
 */
package it.ixdevex.timcloud.mediaimport;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import it.ixdevex.timcloud.util.Utils;

public class ImportDatabaseHelper extends SQLiteOpenHelper {

	public ImportDatabaseHelper(Context context) {
		// The name and version are static constants, so they can be passed to super before the
		// instance exists.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	private static final String DATABASE_NAME = "media_import.db";
	public static final String VIDEO_TABLE_NAME = "video";
	public static final String IMAGES_TABLE_NAME = "images";
	public static final String AUDIO_TABLE_NAME = "audio";
	/**
	 * Autoincrement primary key name shared by every table.
	 */
	public static final String ID = "_ID";
	public static final String VIDEO_ID = "VIDEO_ID";
	public static final String IMAGE_ID = "IMAGE_ID";
	public static final String AUDIO_ID = "AUDIO_ID";
	public static final String COLLECTION_ID = "COLLECTION_ID";
	public static final String PRIVACY = "PRIVACY";
	/**
	 * Group and friend ids are stored in text columns, so any list of ids must be encoded as a
	 * single string.
	 */
	public static final String GROUP_IDS = "GROUP_IDS";
	public static final String FRIEND_IDS = "FRIEND_IDS";
	/**
	 * Stored as an integer because SQLite has no boolean column type.
	 */
	public static final String IS_INTERNAL = "IS_INTERNAL";
	static final String TAG = ImportDatabaseHelper.class.getSimpleName();

	private static final String DATABASE_CREATE = 
			"create table " + VIDEO_TABLE_NAME + " ("
					+ ID + " integer primary key autoincrement, " 
					+ VIDEO_ID + "  integer, " 
					+ COLLECTION_ID + " text, " 
					+ PRIVACY + " integer, " 
					+ GROUP_IDS + " text, "
					+ FRIEND_IDS + " text, " 
					+ IS_INTERNAL + " integer);";

	private static final String DATABASE_CREATE_IMAGE =	
			"create table " + IMAGES_TABLE_NAME + " (" 
					+ ID + " integer primary key autoincrement, " 
					+ IMAGE_ID + "  integer, " 
					+ COLLECTION_ID + " text, "
					+ PRIVACY + " integer, " 
					+ GROUP_IDS + " text, " 
					+ FRIEND_IDS + " text, " 
					+ IS_INTERNAL	+ " integer);";
	
	private static final String DATABASE_CREATE_AUDIO =	
			"create table " + AUDIO_TABLE_NAME + " (" 
					+ ID+ " integer primary key autoincrement, " 
					+ AUDIO_ID + "  integer, "
					+ COLLECTION_ID + " text, " 
					+ PRIVACY + " integer, " 
					+ GROUP_IDS + " text, " 
					+ FRIEND_IDS + " text, " 
					+ IS_INTERNAL + " integer);";
	public static final String PREFS_TABLE_NAME = "prefs";
	public static final String KEY = "KEY";
	public static final String VALUE = "VALUE";
	/**
	 * KEY has no unique constraint, so the same key can be inserted more than once and readers
	 * must choose which row to use.
	 */
	private static final String DATABASE_PREFS_CREATE = 
			"create table " + PREFS_TABLE_NAME + " (" 
					+ ID + " integer primary key autoincrement, " 
					+ KEY + " "	+ " text, " 
					+ VALUE + " text);";
	
	public static final String FAILED_TABLE_NAME = "failed";
	public static final String CONTENT_ID = "CONTENT_ID";
	public static final String TYPE = "TYPE";
	private static final String DATABASE_FAILED_CREATE = 
			"create table " + FAILED_TABLE_NAME + " (" 
					+ ID + " integer primary key autoincrement, " 
					+ CONTENT_ID + "  text, " 
					+ TYPE + " integer);";
	
	
	/**
	 * Raising this number runs onUpgrade on existing databases, which wipes every table.
	 */
	private static final int DATABASE_VERSION = 2;

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper runs onCreate in a transaction, so if one statement fails none of the
		// tables remain.
		db.execSQL(DATABASE_CREATE);
		db.execSQL(DATABASE_CREATE_IMAGE);
		db.execSQL(DATABASE_CREATE_AUDIO);
		db.execSQL(DATABASE_PREFS_CREATE);
		db.execSQL(DATABASE_FAILED_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Utils.log("---//--- Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

		// "if exists" keeps the upgrade from failing when a table is missing; onCreate then
		// rebuilds all of them.
		db.execSQL("drop table if exists " + VIDEO_TABLE_NAME);
		db.execSQL("drop table if exists " + IMAGES_TABLE_NAME);
		db.execSQL("drop table if exists " + AUDIO_TABLE_NAME);
		db.execSQL("drop table if exists " + PREFS_TABLE_NAME);
		db.execSQL("drop table if exists " + FAILED_TABLE_NAME);

		onCreate(db);

	}
}
