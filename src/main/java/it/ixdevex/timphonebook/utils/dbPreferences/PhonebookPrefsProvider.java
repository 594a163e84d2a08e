/*
 * Exposes the preferences table through a content provider. The database helper is created in
 * onCreate, and each call opens the database from that helper. Only insert checks the URI against
 * the matcher and returns a row URI. Query, update and delete ignore the URI and act on the whole
 * table through the selection they are given. Only insert sends a change notification.
 */
package it.ixdevex.timphonebook.utils.dbPreferences;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class PhonebookPrefsProvider extends ContentProvider {

	/**
	 * Set in onCreate, which the platform runs before any other callback, so the data methods can
	 * use it without a null check.
	 */
	private PhonebookPrefsDbHelper mDB;

	private static final String AUTHORITY = "it.ixdevex.timphonebook.utils.dbPreferences.PhonebookPrefsProvider";

	private static final String PREFS_BASE_PATH = "prefs";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + PREFS_BASE_PATH);

	public static final int PREFS = 100;
	public static final int PREF_KEY = 110;

	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/mt-pref";
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/mt-pref";

	// UriMatcher allowing you to recognize URIs passed into your content
	// provider
	private static final UriMatcher sURIMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		sURIMatcher.addURI(AUTHORITY, PREFS_BASE_PATH, PREFS);
		// Matches the base path followed by a numeric segment, such as prefs/3.
		sURIMatcher.addURI(AUTHORITY, PREFS_BASE_PATH + "/#", PREF_KEY);
	}

	@Override
	public boolean onCreate() {
		mDB = new PhonebookPrefsDbHelper(getContext());
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase sqlDB = mDB.getWritableDatabase();
		int rowsDeleted = 0;
		try {
			// With no selection and no arguments, every row is removed through execSQL, which
			// reports no count, so the method still returns 0. Any exception is printed and also
			// gives 0.
			if (selection == null && selectionArgs == null) {
				sqlDB.execSQL("DELETE FROM " + PhonebookPrefsDbHelper.TABLE_PREFS);
			} else {
				rowsDeleted = sqlDB.delete(PhonebookPrefsDbHelper.TABLE_PREFS, selection,
						selectionArgs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rowsDeleted;
	}

	@Override
	public String getType(Uri uri) {
		// Returns null for every URI; the MIME type constants above are not used here.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		if (sURIMatcher.match(uri) != PREFS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		ContentValues values;
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			// A null argument becomes an empty set. With a null column hack SQLite then has
			// nothing to insert, so insert returns -1 and the SQLException below is thrown.
			values = new ContentValues();
		}

		long rowId = mDB.getWritableDatabase().insert(
				PhonebookPrefsDbHelper.TABLE_PREFS, null, values);
		// If record is added successfully
		if (rowId > 0) {
			Uri prefUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(prefUri, null);
			return prefUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		// Set the table
		queryBuilder.setTables(PhonebookPrefsDbHelper.TABLE_PREFS);

		Cursor cursor;
		// The URI is ignored, and no grouping or notification URI is set on the cursor, so the
		// cursor is not refreshed by the notifyChange in insert.
		cursor = queryBuilder.query(mDB.getReadableDatabase(), projection,
				selection, selectionArgs, null, null, sortOrder);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase sqlDB = mDB.getWritableDatabase();
		int rowsUpdated = 0;
		try {
			// A null where clause updates every row. An error is printed and reported as 0 rows
			// updated.
			rowsUpdated = sqlDB.update(PhonebookPrefsDbHelper.TABLE_PREFS, values, where, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rowsUpdated;
	}

}
