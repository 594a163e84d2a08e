/*
 * Defines the SQLite schema behind media_sync.db: three tables, video, images and audio, each with
 * an autoincrement _ID key and one integer media-id column. SQLiteOpenHelper calls onCreate the
 * first time the database is opened. It calls onUpgrade when DATABASE_VERSION differs from the
 * stored version, which drops all three tables and recreates them, so every recorded id is lost.
 */
package it.ixdevex.timcloud.synchro;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import it.ixdevex.timcloud.util.Utils;

public class MediaDatabaseHelper extends SQLiteOpenHelper {
	
	public static final String ID					= "_ID";	
	public static final String IMAGE_ID				= "IMAGE_ID";
	public static final String IMAGES_TABLE_NAME	= "images";
	public static final String VIDEO_ID				= "VIDEO_ID";
	public static final String VIDEO_TABLE_NAME		= "video";
	public static final String AUDIO_ID				= "AUDIO_ID";
	public static final String AUDIO_TABLE_NAME		= "audio";
	static final String TAG = MediaDatabaseHelper.class.getSimpleName();

	// Database creation SQL statement
	private static final String DATABASE_NAME = "media_sync.db";
	private static final String DATABASE_CREATE_AUDIO = "create table " +  AUDIO_TABLE_NAME + " (" +ID+ " integer primary key autoincrement, "+AUDIO_ID+"  integer);";
	/**
	 * Creates the video table; onCreate runs this statement first.
	 */
	private static final String DATABASE_CREATE = "create table " +  VIDEO_TABLE_NAME + " (" +ID+ " integer primary key autoincrement, "+VIDEO_ID+"  integer);";
	/**
	 * Creates the images table.
	 */
	private static final String DATABASE_CREATE_VIDEO = "create table " +  IMAGES_TABLE_NAME + " (" +ID+ " integer primary key autoincrement, "+IMAGE_ID+"  integer);";
	
	/**
	 * Raising this number makes the next open go through onUpgrade, which empties all three
	 * tables.
	 */
	private static final int DATABASE_VERSION = 3;

	public MediaDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
		database.execSQL(DATABASE_CREATE_VIDEO);
		database.execSQL(DATABASE_CREATE_AUDIO);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Utils.log("---//--- Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		// The "if exists" clause lets the upgrade succeed whichever of the three tables were
		// present before; onCreate then rebuilds them empty.
		database.execSQL("drop table if exists " + VIDEO_TABLE_NAME);
		database.execSQL("drop table if exists " + IMAGES_TABLE_NAME);
		database.execSQL("drop table if exists " + AUDIO_TABLE_NAME);
		onCreate(database);
	}
}
