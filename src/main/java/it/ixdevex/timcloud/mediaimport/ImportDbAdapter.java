package it.ixdevex.timcloud.mediaimport;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import it.ixdevex.timcloud.uploader.UploadElem;
import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Adapter over the import database opened through ImportDatabaseHelper, with the tables images,
 * audio, video, failed and prefs. Every method catches its own exceptions and returns a default
 * (0, false, an empty or partial list, null or the given default) instead of throwing, so callers
 * learn about failures only from return values.
 */
public class ImportDbAdapter {
	private SQLiteDatabase database;
	private ImportDatabaseHelper dbHelper;
	private Context context;

	public ImportDbAdapter(Context ctx){
		this.context = ctx;
	}

	/**
	 * Returns this even when opening fails. In that case database stays null and every later call
	 * hits a caught NullPointerException and returns its default, so check isDbOpen after opening.
	 */
	public ImportDbAdapter open(){
		try {
			dbHelper = new ImportDatabaseHelper(context); 
			database = dbHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * Same contract as open. Writes through an adapter opened this way can fail, and then they
	 * return their default value rather than throwing.
	 */
	public ImportDbAdapter openReadOnly(){
		try {
			dbHelper = new ImportDatabaseHelper(context); 
			database = dbHelper.getReadableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * Closing an adapter whose open failed is harmless, because the NullPointerException is
	 * caught.
	 */
	public void close(){
		try {
			database.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This is the only way for a caller to find out whether open or openReadOnly succeeded.
	 */
	public boolean isDbOpen(){
		return (database != null && database.isOpen());
	}

	// METHODS FOR IMAGES TABLE
	public long insertImage(String image_id, String collectionId, int visibility,
			String gruppiText, String amiciText, int internal){
		long res = 0;

		ContentValues initialValues = createContentValues(image_id, collectionId, visibility, gruppiText, amiciText, internal);
		Utils.log("insertImage id: "+image_id);
		try {
			// SQLiteDatabase.insert returns the new row id, or -1 on a constraint or SQL error.
			// res stays 0 when an exception is thrown, for example when database is null. Both 0
			// and -1 mean nothing was inserted.
			res = database.insert("images", null, initialValues);
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		Utils.log("insertImage - response: "+res);
		return res;
	}
	/**
	 * Crea il record che viene inserito nel database delle immagini importate
	 * 
	 * @param image_id id immagine
	 * @param collectionId id collezione di destinazione
	 * @param visibility privacy
	 * @param gruppiText id dei gruppi
	 * @param amiciText id degli amici
	 * @param internal memoria interna o esterna
	 * @return record da inserire
	 */
	private ContentValues createContentValues(String image_id, String collectionId, int visibility,
			String gruppiText, String amiciText, int internal)
	{
		ContentValues values = new ContentValues();
		// The keys must match the column names of the images table. getImageInfo reads them back
		// by position.
		values.put("IMAGE_ID", image_id);
		values.put("COLLECTION_ID", collectionId);
		values.put("PRIVACY", visibility);
		values.put("GROUP_IDS", gruppiText);
		values.put("FRIEND_IDS", amiciText);
		values.put("IS_INTERNAL", internal);
		return values;
	}

	/**
	 * Cancella l'immagine dalla tabella delle immagini
	 * @param rowId id immagine
	 * @return risultato operazione
	 */
	public boolean deleteImage(int rowId, int internal)
	{
		int ret = 0;
		try {
			// Removes only the row whose id and storage flag both match. Returns true when at
			// least one row was deleted, and false when nothing matched or an error occurred.
			ret = database.delete("images", "IMAGE_ID=? AND IS_INTERNAL=?", 
					new String[] {String.valueOf(rowId), Integer.toString(internal)});
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return !(ret <= 0);
	}

	/**
	 * Verifica se l'immagine è nella tabella delle immagini
	 * @param rowId id immagine
	 * @return risultato operazione
	 */
	public boolean isPresentImage(int rowId) {
		boolean returnValue = false;
		Cursor cursor = null;

		try
		{
			// Matches on IMAGE_ID alone, whatever the IS_INTERNAL value. deleteImage, by contrast,
			// needs both to match.
			cursor = database.query("images", new String[]{"IMAGE_ID"}, "IMAGE_ID=?", 
					new String[]{Integer.toString(rowId)}, null, null, null);
			if(cursor != null && cursor.getCount() > 0){
				returnValue = true;
			}
		}
		catch(Exception e){
			Utils.log("is present exception");
			e.printStackTrace();
			// An error therefore never reports an item as absent.
			returnValue = true; // se fallisce assumo sia presente
		}
		finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {}
			}
		}

		return returnValue;
	}
	
	/**
	 * Restituisce gli id presenti nella tabella delle immagini
	 * @return lista degli id
	 */
	public ArrayList<String> getImagePresentList() {
		ArrayList<String> list = new ArrayList<String>();
		Cursor cursor = null;

		try
		{
			cursor = database.query("images", new String[]{"IMAGE_ID"}, null, 
					null, null, null, null);
			// Unlike getImageInfo, this returns every row with no limit of ten. An error partway
			// through returns a partial list.
			for(int i=0; i< cursor.getCount();i++){
				cursor.moveToPosition(i);
	            String val = cursor.getString(0); //0 is the number of column, since the query only has 1 column
	            list.add(val);
	        }
		}
		catch(Exception e){
			Utils.log("is present exception");
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {}
			}
		}

		return list;
	}

	// access methods for the AUDIO table 
	public long insertAudio(String audio_id, String collectionId, int visibility,
			String gruppiText, String amiciText, int internal){
		long res = 0;

		ContentValues initialValues = createContentValuesAudio(audio_id, collectionId, visibility, gruppiText, amiciText, internal);
		Utils.log("insertAudio id: "+audio_id);
		try {
			res = database.insert("audio", null, initialValues);
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		Utils.log("insertAudio - response: "+res);
		return res;
	}

	/**
	 * Crea il record che viene inserito nel database degli audio importati
	 * 
	 * @param audio_id id audio
	 * @param collectionId id collezione di destinazione
	 * @param visibility privacy
	 * @param gruppiText id dei gruppi
	 * @param amiciText id degli amici
	 * @param internal memoria interna o esterna
	 * @return record da inserire
	 */
	private ContentValues createContentValuesAudio(String audio_id, String collectionId, int visibility,
			String gruppiText, String amiciText, int internal)
	{
		ContentValues values = new ContentValues();
		// Same layout as the images record, but the id goes in AUDIO_ID.
		values.put("AUDIO_ID", audio_id);
		values.put("COLLECTION_ID", collectionId);
		values.put("PRIVACY", visibility);
		values.put("GROUP_IDS", gruppiText);
		values.put("FRIEND_IDS", amiciText);
		values.put("IS_INTERNAL", internal);
		return values;
	}

	/**
	 * Cancella l'audio dalla tabella degli audio
	 * @param rowId id audio
	 * @return risultato operazione
	 */
	public boolean deleteAudio(int rowId, int internal)
	{
		int ret = 0;
		try {
			ret = database.delete("audio", "AUDIO_ID=? AND IS_INTERNAL=?", 
					new String[] {String.valueOf(rowId), Integer.toString(internal)});
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return !(ret <= 0);
	}

	/**
	 * Verifica se l'audio è nella tabella degli audio
	 * @param rowId id audio
	 * @return risultato operazione
	 */
	public boolean isPresentAudio(int rowId) {
		boolean returnValue = false;
		Cursor cursor = null;

		try
		{
			// Matches on AUDIO_ID alone, like isPresentImage.
			cursor = database.query("audio", new String[]{"AUDIO_ID"}, "AUDIO_ID=?", 
					new String[]{Integer.toString(rowId)}, null, null, null);
			if(cursor != null && cursor.getCount() > 0){
				returnValue = true;
			}
		}
		catch(Exception e){
			Utils.log("is present exception");
			e.printStackTrace();
			returnValue = true; // se fallisce assumo sia presente
		}
		finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {}
			}
		}

		return returnValue;
	}
	
	/**
	 * Restituisce gli id presenti nella tabella degli audio
	 * @return lista degli id
	 */
	public ArrayList<String> getAudioPresentList() {
		ArrayList<String> list = new ArrayList<String>();
		Cursor cursor = null;

		try
		{
			cursor = database.query("audio", new String[]{"AUDIO_ID"}, null, 
					null, null, null, null);
			for(int i=0; i< cursor.getCount();i++){
				cursor.moveToPosition(i);
	            String val = cursor.getString(0); //0 is the number of column, since the query only has 1 column
	            list.add(val);
	        }
		}
		catch(Exception e){
			Utils.log("is present exception");
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {}
			}
		}

		return list;
	}

	// access methods for the VIDEO table 
	public long insertVideo(String video_id, String collectionId, int visibility,
			String gruppiText, String amiciText, int internal){
		long res = 0;

		ContentValues initialValues = createContentValuesVideo(video_id, collectionId, visibility, gruppiText, amiciText, internal);
		Utils.log("insertVideo id: "+video_id);
		try {
			res = database.insert("video", null, initialValues);
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		Utils.log("insertVideo - response: "+res);
		return res;
	}

	/**
	 * Crea il record che viene inserito nel database dei video importati
	 * 
	 * @param video_id id video
	 * @param collectionId id collezione di destinazione
	 * @param visibility privacy
	 * @param gruppiText id dei gruppi
	 * @param amiciText id degli amici
	 * @param internal memoria interna o esterna
	 * @return record da inserire
	 */
	private ContentValues createContentValuesVideo(String video_id, String collectionId, int visibility,
			String gruppiText, String amiciText, int internal)
	{
		ContentValues values = new ContentValues();
		values.put("VIDEO_ID", video_id);
		values.put("COLLECTION_ID", collectionId);
		values.put("PRIVACY", visibility);
		values.put("GROUP_IDS", gruppiText);
		values.put("FRIEND_IDS", amiciText);
		values.put("IS_INTERNAL", internal);
		return values;
	}

	/**
	 * Cancella il video dalla tabella dei video
	 * @param rowId id video
	 * @return risultato operazione
	 */
	public boolean deleteVideo(int rowId, int internal)
	{
		int ret = 0;
		try {
			ret = database.delete("video", "VIDEO_ID=? AND IS_INTERNAL=?", 
					new String[] {String.valueOf(rowId), Integer.toString(internal)});
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return !(ret <= 0);
	}

	/**
	 * Verifica se il video è nella tabella dei video
	 * @param rowId id video
	 * @return risultato operazione
	 */
	public boolean isPresentVideo(int rowId) {
		boolean returnValue = false;
		Cursor cursor = null;

		try
		{
			// Matches on VIDEO_ID alone, like isPresentImage.
			cursor = database.query("video", new String[]{"VIDEO_ID"}, "VIDEO_ID=?", 
					new String[]{Integer.toString(rowId)}, null, null, null);
			if(cursor != null && cursor.getCount() > 0){
				returnValue = true;
			}
		}
		catch(Exception e){
			Utils.log("is present exception");
			e.printStackTrace();
			returnValue = true; // se fallisce assumo sia presente
		}
		finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {}
			}
		}

		return returnValue;
	}

	// METHODS FOR THE FAILED TABLE
	public long insertFailed(String content_id, int type){
		long res = 0;

		ContentValues initialValues = createContentValuesFailed(content_id, type);
		Utils.log("insertFailed id: "+content_id);
		try {
			// Same return convention as insertImage: a row id, -1 on a SQL error, or 0 if an
			// exception was thrown.
			res = database.insert("failed", null, initialValues);
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		Utils.log("insertFailed - response: "+res);
		return res;
	}
	/**
	 * Crea il record che viene inserito nella tabella dei contenuti falliti
	 * 
	 * @param content_id id del contenuto multimediale fallito
	 * @param type tipo del media
	 * @return record da inserire
	 */
	private ContentValues createContentValuesFailed(String content_id, int type)
	{
		ContentValues values = new ContentValues();
		values.put("CONTENT_ID", content_id);
		values.put("TYPE", type);
		return values;
	}

	/**
	 * Cancella il contenuto dalla tabella dei contenuti falliti
	 * @param content_id id contenuto
	 * @param type tipo del media
	 * @return risultato operazione
	 */
	public boolean deleteFailed(String content_id, int type)
	{
		int ret = 0;
		try {
			// A failed entry is keyed by the pair of content id and type, so the same id may
			// appear once for each type.
			ret = database.delete("failed", "CONTENT_ID=? AND TYPE=?", 
					new String[] {content_id, Integer.toString(type)});
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return !(ret <= 0);
	}

	/**
	 * Verifica se il contenuto è nella tabella dei contenuti falliti
	 * @param content_id id contenuto
	 * @param type tipo del media
	 * @return risultato operazione
	 */
	public boolean isPresentFailed(String content_id, int type) {
		boolean returnValue = false;
		Cursor cursor = null;

		try
		{
			// Unlike the image, audio and video checks, this one matches the type as well as the
			// id.
			cursor = database.query("failed", new String[]{"CONTENT_ID"}, "CONTENT_ID=? AND TYPE=?", 
					new String[]{content_id, Integer.toString(type)}, null, null, null);
			if(cursor != null && cursor.getCount() > 0){
				returnValue = true;
			}
		}
		catch(Exception e){
			Utils.log("is present exception");
			e.printStackTrace();
			returnValue = true; // se fallisce assumo sia presente
		}
		finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {}
			}
		}

		return returnValue;
	}

	/**
	 * Returns every id in the video table with no limit, like getImagePresentList.
	 */
	public ArrayList<String> getVideoPresentList() {
		ArrayList<String> list = new ArrayList<String>();
		Cursor cursor = null;

		try
		{
			cursor = database.query("video", new String[]{"VIDEO_ID"}, null, 
					null, null, null, null);
			for(int i=0; i< cursor.getCount();i++){
				cursor.moveToPosition(i);
	            String val = cursor.getString(0); //0 is the number of column, since the query only has 1 column
	            list.add(val);
	        }
		}
		catch(Exception e){
			Utils.log("is present exception");
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {}
			}
		}

		return list;
	}

	// access methods for reading elements
	public ArrayList<UploadElem> getImageInfo() { 

		ArrayList<UploadElem> list = new ArrayList<UploadElem>();
		Cursor cursor = null;

		try
		{
			// The order of this projection fixes the column indexes 0 to 5 read below.
			cursor = database.query("images", new String[]{"IMAGE_ID", "COLLECTION_ID", 
					"PRIVACY", "GROUP_IDS", "FRIEND_IDS", "IS_INTERNAL"}, 
					null, null, null, null, null);
			// Returns at most the first ten rows and removes none of them, so repeated calls
			// return the same rows until they are deleted with deleteImage. No ORDER BY is given,
			// so SQLite decides which ten come back.
			for(int i=0; i< cursor.getCount() && i<10;i++){ // max 10 alla volta
				cursor.moveToPosition(i);
	            UploadElem elem = new UploadElem();
				elem.setUploadType(UploadElem.FROM_IMPORT_UPLOAD);
				 // set image id
				String id = cursor.getString(0); //0 is the number of column
				elem.setId(id);
				// set id collezione di destinazione
				String coll_id = cursor.getString(1); //1 is the number of column
				elem.setIdDestFolder(coll_id);
				// set privacy
				int vis = cursor.getInt(2);
				// A stored PRIVACY of 0 means visible; any other value means not visible.
				if(vis == 0)
					elem.setVisibility(true);
				else elem.setVisibility(false);
				// set gruppi
				String gruppiStr = cursor.getString(3);
				ArrayList<String> gruppi = new ArrayList<String>();
				// The ids are stored joined by '*'. For example, "12*34" gives ["12", "34"], and
				// "" or "**" gives an empty list. A null column makes the StringTokenizer
				// constructor throw. The catch below then stops the loop and returns the elements
				// already built.
				StringTokenizer tok = new StringTokenizer(gruppiStr, "*");
				while(tok.hasMoreTokens())
					gruppi.add(tok.nextToken());
				elem.setGruppi(gruppi);
				// set amici
				String amiciStr = cursor.getString(4);
				ArrayList<String> amici = new ArrayList<String>();
				tok = new StringTokenizer(amiciStr, "*");
				while(tok.hasMoreTokens())
					amici.add(tok.nextToken());
				elem.setAmici(amici);
				// set type
				elem.setType("0"); //0 is image
				// set internal storage
				int is_internal = cursor.getInt(5); //5 is the number of column
				// A stored IS_INTERNAL of 0 means internal storage, so inserts must pass 0 for
				// internal memory.
				if(is_internal == 0)
					elem.setIsInternalStorage(true); // internal storage
				else elem.setIsInternalStorage(false); // external storage
				// add to list
				list.add(elem);
	        }
		}
		catch(Exception e){
			Utils.log("get image exception");
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {}
			}
		}

		return list;
	}

	public ArrayList<UploadElem> getVideoInfo() { 
		ArrayList<UploadElem> list = new ArrayList<UploadElem>();
		Cursor cursor = null;

		try
		{
			cursor = database.query("video", new String[]{"VIDEO_ID", "COLLECTION_ID", 
					"PRIVACY", "GROUP_IDS", "FRIEND_IDS", "IS_INTERNAL"}, 
					null, null, null, null, null);
			// Same ten-row limit, column order and decoding as getImageInfo.
			for(int i=0; i< cursor.getCount() && i<10;i++){ // max 10 alla volta
				cursor.moveToPosition(i);
	            UploadElem elem = new UploadElem();
				elem.setUploadType(UploadElem.FROM_IMPORT_UPLOAD);
				 // set video id
				String id = cursor.getString(0); //0 is the number of column
				elem.setId(id);
				// set id collezione di destinazione
				String coll_id = cursor.getString(1); //1 is the number of column
				elem.setIdDestFolder(coll_id);
				// set privacy
				int vis = cursor.getInt(2);
				if(vis == 0)
					elem.setVisibility(true);
				else elem.setVisibility(false);
				// set gruppi
				String gruppiStr = cursor.getString(3);
				ArrayList<String> gruppi = new ArrayList<String>();
				StringTokenizer tok = new StringTokenizer(gruppiStr, "*");
				while(tok.hasMoreTokens())
					gruppi.add(tok.nextToken());
				elem.setGruppi(gruppi);
				// set amici
				String amiciStr = cursor.getString(4);
				ArrayList<String> amici = new ArrayList<String>();
				tok = new StringTokenizer(amiciStr, "*");
				while(tok.hasMoreTokens())
					amici.add(tok.nextToken());
				elem.setAmici(amici);
				// set type
				elem.setType("1"); //1 is video
				// set internal storage
				int is_internal = cursor.getInt(5); //5 is the number of column
				if(is_internal == 0)
					elem.setIsInternalStorage(true); // internal storage
				else elem.setIsInternalStorage(false); // external storage
				// add to list
				list.add(elem);
	        }
		}
		catch(Exception e){
			Utils.log("get video exception");
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {}
			}
		}

		return list;
	}

	public ArrayList<UploadElem> getMusicInfo() { 
		ArrayList<UploadElem> list = new ArrayList<UploadElem>();
		Cursor cursor = null;

		try
		{
			cursor = database.query("audio", new String[]{"AUDIO_ID", "COLLECTION_ID", 
					"PRIVACY", "GROUP_IDS", "FRIEND_IDS", "IS_INTERNAL"}, 
					null, null, null, null, null);
			// Logs the total number of rows, which can exceed the ten returned by this call.
			Utils.log("Media import: remaining rows="+cursor.getCount());
			// Same ten-row limit, column order and decoding as getImageInfo.
			for(int i=0; i< cursor.getCount() && i<10;i++){ // max 10 alla volta
				cursor.moveToPosition(i);
	            UploadElem elem = new UploadElem();
				elem.setUploadType(UploadElem.FROM_IMPORT_UPLOAD);
				 // set audio id
				String id = cursor.getString(0); //0 is the number of column
				elem.setId(id);
				// set id collezione di destinazione
				String coll_id = cursor.getString(1); //1 is the number of column
				elem.setIdDestFolder(coll_id);
				// set privacy
				int vis = cursor.getInt(2);
				if(vis == 0)
					elem.setVisibility(true);
				else elem.setVisibility(false);
				// set gruppi
				String gruppiStr = cursor.getString(3);
				ArrayList<String> gruppi = new ArrayList<String>();
				StringTokenizer tok = new StringTokenizer(gruppiStr, "*");
				while(tok.hasMoreTokens())
					gruppi.add(tok.nextToken());
				elem.setGruppi(gruppi);
				// set amici
				String amiciStr = cursor.getString(4);
				ArrayList<String> amici = new ArrayList<String>();
				tok = new StringTokenizer(amiciStr, "*");
				while(tok.hasMoreTokens())
					amici.add(tok.nextToken());
				elem.setAmici(amici);
				// set type
				elem.setType("2"); //2 is music
				// set internal storage
				int is_internal = cursor.getInt(5); //5 is the number of column
				if(is_internal == 0)
					elem.setIsInternalStorage(true); // internal storage
				else elem.setIsInternalStorage(false); // external storage
				// add to list
				list.add(elem);
	        }
		}
		catch(Exception e){
			Utils.log("is present exception");
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {}
			}
		}

		return list;
	}

	/**
	 * Works as an upsert: the row is updated if one with this KEY exists, and inserted otherwise.
	 * Returns true when a row was updated or inserted. It returns false on error, including when
	 * insert reports -1.
	 */
	public boolean putPreference(String key, String value) {
		long ret = 0;
		ContentValues values = new ContentValues();
		values.put("KEY",key);
		values.put("VALUE",value);
		try {
			ret = database.update("prefs", 
					values, "KEY=?", new String[]{key});
			// update returns 0 when no row has this KEY, and only then is a new row inserted.
			if(ret == 0) ret = database.insert("prefs", null, values);
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret>0;
	}

	/**
	 * A stored SQL NULL comes back as null, not as defaultValue. The default is used only when no
	 * row matches or an error occurs.
	 */
	public String getPreference(String key, String defaultValue) {
		String value = defaultValue;
		Cursor cur = null;
		try{
			cur = fetchPreference(key);
			if(cur != null && cur.getCount()>0){
				// This read depends on fetchPreference having already moved the cursor to the
				// first row.
				value = cur.getString(cur.getColumnIndex("VALUE"));
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if(cur != null){
				cur.close();
			}
		}
		return value;
	}

	/**
	 * The returned cursor is already on its first row, or is null on error, and the caller must
	 * close it. The query is DISTINCT over all columns.
	 */
	public Cursor fetchPreference(String key) {
		Cursor mCursor = null;
		try{
			mCursor = database.query(true, "prefs", 
					null, "KEY=?", new String[]{key}, null, null, null, null);
			if (mCursor != null) {
				mCursor.moveToFirst();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mCursor;
	}

	public void removePreference(String key) {
		try{
			database.delete("prefs", "KEY=?",new String[]{key});
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * tableName goes into the SQL text as written, so it must be a plain table name such as those
	 * used in eraseAllTables. Only rows are removed; the table itself remains.
	 */
	public void eraseTable(String tableName){
		try {
			database.execSQL("delete from "+tableName+";");
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Empties every table of this database, including the stored preferences and the failed
	 * entries.
	 */
	public void eraseAllTables(){
		eraseTable("audio");
		eraseTable("video");
		eraseTable("images");
		eraseTable("prefs");
		eraseTable("failed");
	}
}
