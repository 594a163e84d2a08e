/*
 * Defines the SQLite schema of the upload database: two tables with the same full set of upload
 * columns, for uploaded and failed items, and a queue table holding only an id and a path. The
 * platform calls onCreate when the database file is first created and onUpgrade when the stored
 * version is below DATABASE_VERSION. An upgrade discards all rows by dropping and recreating the
 * three tables. The column-name constants are public so other code can build queries against these
 * tables.
 */
package it.ixdevex.timcloud.uploader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import it.ixdevex.timcloud.util.Utils;

public class UploadDatabaseHelper extends SQLiteOpenHelper {

	static final String TAG = UploadDatabaseHelper.class.getSimpleName();

	private static final String DATABASE_NAME = "upload.db";

	/**
	 * Raising this value makes the platform call onUpgrade on existing installs, which wipes every
	 * table.
	 */
	private static final int DATABASE_VERSION = 2;

	/**
	 * Autoincrement row key used by all three tables, separate from the text id column.
	 */
	public static final String TABLE_ID = "_ID";
	public static final String ID = "id";
	public static final String TITLE = "title";
	public static final String PATH = "path";
	public static final String DESCRIPTION = "description";
	public static final String IDCOVER = "idCover";
	public static final String TYPE = "type";
	public static final String IDDESTFOLDER = "idDestFolder";
	public static final String DESTFOLDER = "destfolder";
	public static final String STATUS = "status";
	public static final String PERCENTUPLOAD = "percentUpload";
	public static final String PERCENTUPLOADSTRING = "percentUploadString";
	public static final String KBUPLOADED = "kbUploaded";
	public static final String FILESIZE = "filesize";
	public static final String VISIBILITY = "visibility";
	public static final String ISINTERNALSTORED = "isInternalStored";
	public static final String UPLOADCONNTYPE = "uploadConnType";
	public static final String LASTSTATUSUPDATE = "lastStatusUpdate";
	public static final String PUBLISHSOCIAL = "publishSocial";
	public static final String PUBLISHFB = "publishFb";
	public static final String PUBLISHTW = "publishTw";
	public static final String UPLOADPROG = "uploadProg";
	public static final String UPLOADTYPE = "uploadType";

	public static final String QUEUED_TABLE_NAME = "queued";
	public static final String UPLOADED_TABLE_NAME = "uploaded";
	public static final String FAILED_TABLE_NAME = "failed";

	/**
	 * Passing a null cursor factory makes the platform use its default cursors.
	 */
	public UploadDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Column list reused by the uploaded and failed tables, keeping their schemas identical;
	 * percentage, size, visibility, storage and publish flags, progress and type are integer
	 * columns, the rest are text.
	 */
	private static final String TABLE_FIELDS = ID + " text, " + TITLE
			+ " text, " + PATH + " text," + DESCRIPTION + " text," + TYPE
			+ " text," + IDDESTFOLDER + " text," + DESTFOLDER + " text,"
			+ STATUS + " text," + PERCENTUPLOAD + " integer," + PERCENTUPLOADSTRING + " text,"  + KBUPLOADED + " text," + FILESIZE + " integer,"
			+ VISIBILITY + " integer," + ISINTERNALSTORED + " integer,"
			+ IDCOVER + " text," + UPLOADCONNTYPE + " text," + LASTSTATUSUPDATE + " text,"
			+ PUBLISHSOCIAL + " integer," + PUBLISHFB + " integer,"
			+ PUBLISHTW + " integer," + UPLOADPROG + " integer, "
			+ UPLOADTYPE + " integer";


	private static final String DATABASE_CREATE_UPLOADED = "create table "
			+ UPLOADED_TABLE_NAME + " (" + TABLE_ID
			+ " integer primary key autoincrement, "		
			+ TABLE_FIELDS + ")";

	/**
	 * The queue records only the item id and file path, without any of the upload metadata
	 * columns.
	 */
	private static final String DATABASE_CREATE_QUEUED = "create table "
			+ QUEUED_TABLE_NAME
			+ " (" + TABLE_ID
			+ " integer primary key autoincrement, "
			+ ID + " text, "
			+ PATH
			+ " text " + ")";

	private static final String DATABASE_CREATE_FAILED = "create table "
			+ FAILED_TABLE_NAME
			+ " (" + TABLE_ID
			+ " integer primary key autoincrement, "		
			+ TABLE_FIELDS + ")";

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE_UPLOADED);
		database.execSQL(DATABASE_CREATE_FAILED);
		database.execSQL(DATABASE_CREATE_QUEUED);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Utils.log("---//--- Upgrading database from version " + oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		// Old tables are dropped and recreated from scratch
		database.execSQL("DROP TABLE IF EXISTS " + UPLOADED_TABLE_NAME);
		database.execSQL("DROP TABLE IF EXISTS " + FAILED_TABLE_NAME);
		database.execSQL("DROP TABLE IF EXISTS " + QUEUED_TABLE_NAME);
		// Recreating the tables after the drops leaves the database at the new version with all
		// three tables empty.
		onCreate(database);
	}
}
