/*
 * String keys shared across the phonebook code. SYNC_TYPE and FORCE_RESET are read from
 * SharedPrefs by SynchUtils. SYNC_TYPE's value is compared with SYNC_TYPE_AUTOMATIC to choose a
 * full sync. FORCE_RESET's value "y" triggers a restore, which resets it to "n".
 * RESTORE_TYPE_FROM_SYNC is passed to RestoreTask as its first argument.
 */
package it.ixdevex.timphonebook.utils;

public class Tags {
	
	public static final String CONTACT_CLIENT_ID = "contactClientId";
	public static final String CONTACT_SERVER_ID = "contactServerId";
	public static final String THUMBNAIL_ID = "thumbnailId";
	
	public static final String CONTACT_LIST = "contact-list";
	public static final String ZIPPED_JSON = "contactList";
	public static final String IS_LAST = "isLast";
	public static final String IS_CHANGED = "isChanged";
	
	public static final String RESPONSE_CODE = "responseCode";
	public static final String RESPONSE_DESC = "responseDesc";
	
	public static final String THUMBNAIL = "thumbnail";
	
	public static final String SESSION_ID = "sessionId";
	public static final String SYNC_TAG = "syncTag";
	public static final String SERVER_SYNC_TAG = "serverSyncTag";
	public static final String SYNC_REQUESTED_BY_USER = "syncRequestedByUser";
	
	public static final String DEVICE_ID = "deviceId";
	public static final String DEVICE_BRAND = "deviceBrand";
	public static final String DEVICE_MODEL = "deviceModel";
	
	public static final String CALLING_DEVICE_ID = "callingDeviceId";
	
	/**
	 * Preference key; a value of SYNC_TYPE_AUTOMATIC, or a set trigger flag, sends SynchUtils down
	 * the full-sync path.
	 */
	public static final String SYNC_TYPE = "syncType";
	public static final String SYNC_TYPE_AUTOMATIC = "au";
	public static final String SYNC_TYPE_MANUAL = "ma";
	public static final String SYNC_TYPE_REPEAT_WEEKLY = "rw";
	public static final String SYNC_TYPE_REPEAT_MONTHLY = "rm";
	
	public static final String RESTORE_TYPE = "restoreType";
	public static final String RESTORE_TYPE_FROM_SYNC = "s";
	public static final String RESTORE_TYPE_FROM_BACKUP_WITH_SYNC = "c";
	
	public static final String LAST_SYNC_DATE = "lastSyncDate";
	
	public static final String IDS_LIST = "idsList";
	
	public static final String SYNC_CONTACTS = "syncContacts";
	
	/**
	 * Preference key holding "y" or "n"; a missing value is read as "n".
	 */
	public static final String FORCE_RESET = "forceReset";
	
	public static final String BACKUP_NAME = "backupName";
	public static final String BACKUP_DATE = "backupDate";
	public static final String BACKUP_SIZE = "backupSize";
	public static final String BACKUP_LIST = "backupList";

	public static final String RESPONSE = "response";
}
