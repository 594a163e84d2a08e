/*
 * Records which image, video and audio ids have been stored, using one table per media type from
 * MediaDatabaseHelper. Call open or openReadOnly before any other method, because every query goes
 * through the database field that those calls set, and call close when finished. Each insert,
 * delete, lookup and list method catches its own exceptions, prints the stack trace and returns a
 * fallback value instead of throwing. eraseTable and eraseAllTables delete rows but keep the
 * tables.
 */
package it.ixdevex.timcloud.synchro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;

public class MediaDbAdapter {

	/**
	 * Both fields are set by open or openReadOnly; database stays null if opening failed, so later
	 * calls end in their NullPointerException or general handlers.
	 */
	private MediaDatabaseHelper	dbHelper;
	private SQLiteDatabase		database;
	private Context				context;

	public MediaDbAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Builds a new helper on each call and asks for a writable handle, which can trigger onCreate
	 * or onUpgrade. It returns this even when opening failed, so check isDbOpen.
	 */
	public MediaDbAdapter open() {
		try {
			dbHelper = new MediaDatabaseHelper(context);
			database = dbHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return this;
	}

	/**
	 * Same flow as open but through getReadableDatabase; it also returns this on failure.
	 */
	public MediaDbAdapter openReadOnly() {
		try {
			dbHelper = new MediaDatabaseHelper(context);
			database = dbHelper.getReadableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * Closes only the database handle; calling this before a successful open hits a null database,
	 * which is caught and printed.
	 */
	public void close() {
		try {
			database.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false before open, after a failed open and after close.
	 */
	public boolean isDbOpen() {
		if (database != null && database.isOpen())
			return true;
		else
			return false;
	}

	// IMAGES
	public long insertImage(String image_id) {
		// The starting value of -1 equals SQLiteDatabase.insert's own failure result, so an error
		// and a thrown exception look the same to the caller.
		long res = -1;
		// The id goes in as a String. The column's integer affinity stores numeric text such as
		// "42" as the integer 42, which is what lets the int-based lookups below match it.
		ContentValues initialValues = createContentValues(image_id);
		Utils.log("insertImage id: " + image_id);
		try {
			res = database.insert(MediaDatabaseHelper.IMAGES_TABLE_NAME, null, initialValues);
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Utils.log("insertImage - response: " + res);
		return res;
	}

	private ContentValues createContentValues(String image_id) {
		ContentValues values = new ContentValues();
		values.put(MediaDatabaseHelper.IMAGE_ID, image_id);
		return values;
	}

	public boolean deleteImage(int rowId) {
		int ret = 0;

		try {
			// Matches on IMAGE_ID rather than _ID, so the argument is a media id. Every duplicate
			// row for that id is removed, and the method returns true if at least one row went.
			ret = database.delete(MediaDatabaseHelper.IMAGES_TABLE_NAME, MediaDatabaseHelper.IMAGE_ID + "=?", new String[] { Integer.toString(rowId) });
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret > 0;
	}

	public boolean isPresentImage(int rowId) {
		boolean returnValue = false;
		Cursor query = null;
		
		try {
			// The id is bound as text, so 42 becomes "42"; SQLite applies the column's numeric
			// affinity to the comparison, so it still matches the stored integer 42.
			query = database.query(MediaDatabaseHelper.IMAGES_TABLE_NAME, new String[] { MediaDatabaseHelper.IMAGE_ID }, MediaDatabaseHelper.IMAGE_ID + "=?", new String[] { Integer.toString(rowId)}, null, null, null);
			if (query != null && query.getCount() > 0) {
				returnValue = true;
			}
		} catch (Exception e) {
			Utils.log("is present exception");
			// An error counts as present, so false is returned only when the query succeeded and
			// found zero rows.
			returnValue = true;
			e.printStackTrace();
		} finally {
			// Closing in finally releases the cursor on both the success and the error path; a
			// failure while closing is ignored.
			if (query != null) 
				try {
					query.close();
				} catch (Exception e) {
				}
		}
		
		return returnValue;
	}
	
	public ArrayList<String> getImagePresentList() {
		ArrayList<String> returnValue = new ArrayList<String>();
		Cursor query = null;
		
		try {
			// Reads the whole table with no ORDER BY, so the row order is unspecified, and an id
			// inserted twice appears twice.
			query = database.query(MediaDatabaseHelper.IMAGES_TABLE_NAME, new String[] { MediaDatabaseHelper.IMAGE_ID }, null, null, null, null, null);
			// If the query throws, the returned list is empty; if a read fails partway, the list
			// holds the rows read up to that point.
			for (int i = 0; i < query.getCount(); i++) {
				query.moveToPosition(i);
				// getString turns the stored integer back into text, so 42 comes back as "42".
				String val = query.getString(0);
				returnValue.add(val);
			}			
		} catch (Exception e) {
			Utils.log("is present exception");
			e.printStackTrace();
		} finally {
			if (query != null) 
				try {
					query.close();
				} catch (Exception e) {
				}
		}

		return returnValue;
	}


	// AUDIO
	public long insertAudio(String audio_id) {
		long res = -1;
		ContentValues initialValues = createContentValuesAudio(audio_id);
		Utils.log("insertAudio id: " + audio_id);
		try {
			res = database.insert(MediaDatabaseHelper.AUDIO_TABLE_NAME, null, initialValues);
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Utils.log("insertAudio - response: " + res);
		return res;
	}

	private ContentValues createContentValuesAudio(String audio_id) {
		ContentValues values = new ContentValues();
		values.put(MediaDatabaseHelper.AUDIO_ID, audio_id);
		return values;
	}

	public boolean deleteAudio(int rowId) {
		int ret = 0;

		try {
			// As with images, this matches the AUDIO_ID column and removes every duplicate row for
			// that id.
			ret = database.delete(MediaDatabaseHelper.AUDIO_TABLE_NAME, MediaDatabaseHelper.AUDIO_ID + "=?", new String[] { Integer.toString(rowId) });
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret > 0;
	}

	public boolean isPresentAudio(int rowId) {
		boolean returnValue = false;
		Cursor query = null;
		
		try {
			query = database.query(MediaDatabaseHelper.AUDIO_TABLE_NAME, new String[] { MediaDatabaseHelper.AUDIO_ID }, MediaDatabaseHelper.AUDIO_ID + "=?", new String[] { Integer.toString(rowId)}, null, null, null);
			
			if (query != null && query.getCount() > 0)
				returnValue = true;
			
		} catch (Exception e) {
			Utils.log("is present exception");
			// A failed query reports the audio id as present, the same rule as in the image
			// lookup.
			returnValue = true;
			e.printStackTrace();
		} finally {
			if (query != null) 
				try {
					query.close();
				} catch (Exception e) {
				}
		}
		return returnValue;
	}
	
	public ArrayList<String> getAudioPresentList() {
		ArrayList<String> returnValue = new ArrayList<String>();
		Cursor query = null;
		
		try {
			// Lists every audio id in unspecified order, with duplicates kept; an error yields an
			// empty or partial list.
			query = database.query(MediaDatabaseHelper.AUDIO_TABLE_NAME, new String[] { MediaDatabaseHelper.AUDIO_ID }, null, null, null, null, null);			
			for (int i = 0; i < query.getCount(); i++) {
				query.moveToPosition(i);
				String val = query.getString(0);
				returnValue.add(val);
			}			
		} catch (Exception e) {
			Utils.log("is present exception");
			e.printStackTrace();
		} finally {
			if (query != null) 
				try {
					query.close();
				} catch (Exception e) {
				}
		}

		return returnValue;
	}

	
	// VIDEO
	public long insertVideo(String video_id) {
		long res = -1;
		ContentValues initialValues = createContentValuesVideo(video_id);
		Utils.log("insertVideo id: " + video_id);
		try {
			res = database.insert(MediaDatabaseHelper.VIDEO_TABLE_NAME, null, initialValues);
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Utils.log("insertVideo - response: " + res);
		return res;
	}

	private ContentValues createContentValuesVideo(String video_id) {
		ContentValues values = new ContentValues();
		values.put(MediaDatabaseHelper.VIDEO_ID, video_id);
		return values;
	}

	public boolean deleteVideo(int rowId) {
		int ret = 0;

		try {
			// Matches VIDEO_ID, not the _ID key; returns true if one or more rows were deleted.
			ret = database.delete(MediaDatabaseHelper.VIDEO_TABLE_NAME, MediaDatabaseHelper.VIDEO_ID + "=?", new String[] { Integer.toString(rowId) });
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret > 0;
	}

	public boolean isPresentVideo(int rowId) {
		boolean returnValue = false;
		Cursor query = null;
		
		try {
			query = database.query(MediaDatabaseHelper.VIDEO_TABLE_NAME, new String[] { MediaDatabaseHelper.VIDEO_ID }, MediaDatabaseHelper.VIDEO_ID + "=?", new String[] { Integer.toString(rowId)}, null, null, null);
			if (query != null && query.getCount() > 0) {
				returnValue = true;
			}
		} catch (Exception e) {
			Utils.log("is present exception");
			// A failed query reports the video id as present.
			returnValue = true;
			e.printStackTrace();
		} finally {
			if (query != null) 
				try {
					query.close();
				} catch (Exception e) {
				}
		}
		
		return returnValue;
	}
	
	public ArrayList<String> getVideoPresentList() {
		ArrayList<String> returnValue = new ArrayList<String>();
		Cursor query = null;
		
		try {
			// Lists every stored video id as text, in unspecified order.
			query = database.query(MediaDatabaseHelper.VIDEO_TABLE_NAME, new String[] { MediaDatabaseHelper.VIDEO_ID }, null, null, null, null, null);			
			for (int i = 0; i < query.getCount(); i++) {
				query.moveToPosition(i);
				String val = query.getString(0);
				returnValue.add(val);
			}			
		} catch (Exception e) {
			Utils.log("is present exception");
			e.printStackTrace();
		} finally {
			if (query != null) 
				try {
					query.close();
				} catch (Exception e) {
				}
		}

		return returnValue;
	}
	
	// ERASE
	public void eraseTable(String tableName){
		try {
			// tableName is concatenated into the SQL, so it should be one of the helper's
			// table-name constants. Deleting rows leaves the AUTOINCREMENT counters in
			// sqlite_sequence unchanged, so new _ID values keep rising.
			database.execSQL("delete from " + tableName + ";");
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// ERASE ALL
	public void eraseAllTables(){
		// Each table is cleared in its own eraseTable call, and eraseTable catches its own errors,
		// so a failure on one table does not stop the others from being cleared.
		eraseTable(MediaDatabaseHelper.AUDIO_TABLE_NAME);
		eraseTable(MediaDatabaseHelper.VIDEO_TABLE_NAME);
		eraseTable(MediaDatabaseHelper.IMAGES_TABLE_NAME);
	}
}
