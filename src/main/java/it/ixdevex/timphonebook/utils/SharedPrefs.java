/*
 * Keeps app settings as text key/value rows behind the PhonebookPrefsProvider content URI, reached
 * through one process-wide instance. Each getter queries the provider for rows whose "key" column
 * matches, reads the "value" column of the first row, closes the cursor, and converts the text to
 * the requested type. When no row or a null value comes back, the getter returns its default. Each
 * setter turns its value into text and upserts it: it updates by key first and inserts only when
 * no row changed.
 */
package it.ixdevex.timphonebook.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.ixdevex.timphonebook.utils.dbPreferences.PhonebookPrefsProvider;

public class SharedPrefs {

	/**
	 * These strings are what gets stored in the key column, so changing a constant's text leaves
	 * rows saved under the old text unreachable.
	 */
	public static final String USERNAME = "username";
	public static final String SESSIONID = "sessionId";
	public static final String PASSWORD = "password";
	public static final String CONFLICT = "conflict";
	public static final String ACCOUNT_NAME = "accountName";
	public static final String ACCOUNT_TYPE = "accountType";
	public static final String SERVER_TYPE_SETTINGS = "serverType";
	public static final String ACCESS_TYPE_SETTINGS = "accessType";
	public static final String SERVER_SYNC_TAG = "serverSyncTag";
	public static final String DEVICE_SYNC_TAG = "deviceSyncTag";
	public static final String FIRST_SYNC_DONE = "FirstSyncDone";
	public static final String IS_SYNC_NEEDED = "isSyncNeeded";
	public static final String ALARM= "alarmForSync";
	public static final String ERROR_CODE= "errorCode";
	public static final String RESPONSE_CODE= "responseCode";
	public static final String LAST_SYNC_TIME = "lastSyncTime";
	public static final String RESPONSE_DESCRIPTION= "responseDescription";
	public static final String UPDATE_AVAILABLE = "updateAvailable";
	public static final String NUMBER_OF_SUCCESSFULL_SYNCS = "successfullSyncs";
	public static final String NUMBER_OF_SUCCESFULL_SYNCS_WITH_WARNINGS = "succesfullSyncsWithWarnings";
	public static final String NUMBER_OF_FAILED_SYNCS = "failedSyncs";
	public static final String SYNC_TYPE= "syncType";
	public static final String FROM_NOTIFICATION= "fromNotification";
	public static final String PHONEBOOK_NOTIFICATION_FROM_APPSTART = "notificationFromAppStart";
	public static final String FROM_SYNC_ADAPTER_MANUAL_CALL = "fromSyncAdapterManualCall";
	public static final String NEED_TO_NOTIFY_FIRST_SYNC_AT_LOGIN = "needToNotifyFirstSyncAtLogin";
	public static final String CURRENT_TASK_IN_PROGRESS = "currentTaskInProgress";
	public static final String START_TIME_TASK_IN_PROGRESS = "startTimeTaskInProgress";
	public static final String FORCE_RESET = "forceReset";
	public static final String WAIT_OPERATIONS_IN_PROGRESS = "waitOperationsInProgress";
	public static final String THUMBNAIL_IN_PHONEBOOK = "thumbnailInPhonebook";

	public static final String DATABASE_READY = "databaseReady";

	public static final String SHOW_FIRST_CHOICE = "showFirstChoice";




	/**
	 * This is the shared projection used by getString and by getBoolean(key, def); the other
	 * getters build an equal array locally.
	 */
	private static final String[] VALUE_PROJECTION = new String[]{
        "value"
    };

	/**
	 * Holds the application context, so the long-lived singleton keeps no reference to an
	 * activity.
	 */
	private Context mContext;

	private static SharedPrefs sInstance = null;

	/**
	 * SharedApplication.INSTANCE must already be set when getInstance first runs, or this line
	 * throws a NullPointerException.
	 */
	protected SharedPrefs()
	{

		this.mContext = SharedApplication.INSTANCE.getApplicationContext();
	}

	/**
	 * Synchronized so that concurrent first calls create a single instance; every later call still
	 * takes the class lock.
	 */
	public static synchronized SharedPrefs getInstance()
	{
		if(sInstance == null)
		{
			sInstance = new SharedPrefs();
		}
		return sInstance;
	}

	public String getString(final String key, final String def) {
		String pref = null;
		Cursor prefCursor = null;
		try {
		// The key is bound as a selection argument to "key =?". If the provider returns a null
		// cursor, pref stays null.
		prefCursor = mContext.getContentResolver().query(PhonebookPrefsProvider.CONTENT_URI,
		          VALUE_PROJECTION,
		          "key =?",
		          new String[]{key},
		          null);
		// Only the first matching row is read; any further rows with the same key are ignored.
		if (prefCursor != null && prefCursor.moveToNext())
			pref = prefCursor.getString(prefCursor.getColumnIndex("value"));
		} finally {
			if (prefCursor != null) {
				prefCursor.close();
			}
		}
		// The default also covers a stored SQL NULL, since Cursor.getString returns null for it.
		// For example, getString("username", "guest") with no row returns "guest".
		if (pref == null)
			pref = def;
		return pref;
	}
	public String getString(final String key) {
		String pref = null;
		Cursor prefCursor = null;
		try {
		prefCursor = mContext.getContentResolver().query(PhonebookPrefsProvider.CONTENT_URI,
		          VALUE_PROJECTION,
		          "key =?",
		          new String[]{key},
		          null);
		if (prefCursor != null && prefCursor.moveToNext())
			pref = prefCursor.getString(prefCursor.getColumnIndex("value"));
		} finally {
			if (prefCursor != null) {
				prefCursor.close();
			}
		}
		// With no default given, a missing key yields the empty string, never null.
		if (pref == null)
			pref = "";
		return pref;
	}

	public boolean getBoolean(final String key, final boolean def){
		String pref = null;
		Cursor prefCursor = null;
		try {
		prefCursor = mContext.getContentResolver().query(PhonebookPrefsProvider.CONTENT_URI,
		          VALUE_PROJECTION,
		          "key =?",
		          new String[]{key},
		          null);
		if (prefCursor != null && prefCursor.moveToNext())
			pref =prefCursor.getString(prefCursor.getColumnIndex("value"));
		} finally {
			if (prefCursor != null) {
				prefCursor.close();
			}
		}

		// new Boolean(String) is true only for "true" in any letter case. Stored text such as "1"
		// or "yes" therefore gives false rather than def; def is used only when no value was
		// found.
		Boolean prefToBool = def;
		if (pref != null)
		{
			prefToBool = new Boolean(pref);
		}
		return prefToBool;
	}
    public boolean getBoolean(final String key) {
    	String[] projection = new String[] { "value" };
    	String pref = null;
    	Cursor prefCursor = null;
    	try {
    	prefCursor = mContext.getContentResolver().query(PhonebookPrefsProvider.CONTENT_URI,
    	          projection,
    	          "key =?",
    	          new String[]{key},
    	          null);
    	if (prefCursor != null && prefCursor.moveToNext())
    		pref =prefCursor.getString(prefCursor.getColumnIndex("value"));
    	} finally {
    		if (prefCursor != null) {
    			prefCursor.close();
    		}
    	}
    	// A missing key or a null value yields false.
    	boolean prefToBool=false;
    	if (pref != null)
    	{
    		prefToBool= new Boolean(pref);
    	}
        return prefToBool;
    }



	public int getInt(final String key, final int def) {
		String[] projection = new String[] { "value" };
		String pref = null;
		Cursor prefCursor = null;
		try {
		prefCursor = mContext.getContentResolver().query(PhonebookPrefsProvider.CONTENT_URI,
		          projection,
		          "key =?",
		          new String[]{key},
		          null);
		if (prefCursor != null && prefCursor.moveToNext())
			pref =prefCursor.getString(prefCursor.getColumnIndex("value"));
		} finally {
			if (prefCursor != null) {
				prefCursor.close();
			}
		}
		int prefToInt=def;
		if (pref != null)
		{
			// Integer.parseInt throws NumberFormatException on text that is not a number, such as
			// "" or "abc", so a value written with setString can make this throw. The default
			// covers only a missing value. For example, "42" becomes 42.
			prefToInt= Integer.parseInt(pref);
		}
		return prefToInt;

	}
    public int getInt(final String key) {
    	String[] projection = new String[] { "value" };
    	String pref = null;
    	Cursor prefCursor = null;
    	try {
    	prefCursor = mContext.getContentResolver().query(PhonebookPrefsProvider.CONTENT_URI,
    	          projection,
    	          "key =?",
    	          new String[]{key},
    	          null);
    	if (prefCursor != null && prefCursor.moveToNext())
    		pref =prefCursor.getString(prefCursor.getColumnIndex("value"));
    	} finally {
    		if (prefCursor != null) {
    			prefCursor.close();
    		}
    	}
    	// A missing key or a null value yields 0.
    	int prefToInt=0;
    	if (pref != null)
    	{
    		prefToInt= Integer.parseInt(pref);
    	}
        return prefToInt;

     }

    /**
     * Update rewrites the key and value of every row matching key. A count of 0 means no row had
     * this key, so a new row is inserted instead. A null val is stored as null, which the getters
     * treat as missing.
     */
    public void setString(final String key, final String val) {
    	ContentValues values = new ContentValues();
    	values.put("key", key);
    	values.put("value", val);
    	int count = mContext.getContentResolver().update(
                PhonebookPrefsProvider.CONTENT_URI, values, "key =?", new String[]{key});
    	if(count==0){
    		mContext.getContentResolver().insert(
                    PhonebookPrefsProvider.CONTENT_URI, values);
    	}

    }

    /**
     * Booleans are stored as lowercase "true"/"false" so that getBoolean parses them back exactly.
     */
    public void setBoolean(final String key, final boolean val) {
    	String stringVal;
    	if (val) {
    		stringVal ="true";
    	} else {
    		stringVal ="false";
    	}
    	ContentValues values = new ContentValues();
    	values.put("key", key);
    	values.put("value", stringVal);
    	int count = mContext.getContentResolver().update(
                PhonebookPrefsProvider.CONTENT_URI, values, "key =?", new String[]{key});
    	if(count==0){
    		mContext.getContentResolver().insert(
                    PhonebookPrefsProvider.CONTENT_URI, values);
    	}

    }

    public void setInt(final String key, final int val) {

    	// For example, -7 is stored as "-7", which getInt parses back to -7.
    	String stringVal = String.valueOf(val);

    	ContentValues values = new ContentValues();
    	values.put("key", key);
    	values.put("value", stringVal);
    	int count = mContext.getContentResolver().update(
                PhonebookPrefsProvider.CONTENT_URI, values, "key =?", new String[]{key});
    	if(count==0){
    		mContext.getContentResolver().insert(
                    PhonebookPrefsProvider.CONTENT_URI, values);
    	}
    }

    /**
     * Deletes every row with this key, whatever type was stored under it; afterwards the getters
     * return their defaults for that key.
     */
    public void removeString(final String key) {

    	mContext.getContentResolver().delete(
                PhonebookPrefsProvider.CONTENT_URI, "key =?", new String[]{key});

    }
}
