package it.ixdevex.timcloud.contact;

/**
 * Interfaccia di ContactService: tabelle dei contatti, cache degli amici, notifiche e preferenze.
 */
interface IContactService {
	void copyContacts();
	int countContacts();
	void eraseTables();
	void eraseTableCache();
	void eraseTableTmpCache();
	void eraseNotifTable();
	void erasePrefsTable();
	boolean isUpdateAvailable();
	void setUpdateAvailable(boolean value);
	boolean isCacheToUpdate();
	void setCacheToUpdate(boolean value);
	long insertCacheContact(String contactId, String phoneNormalized, String stato, String userStatus, String photoUrl, String nome, boolean tmp);
	void setPersonalNumber(String number);
	boolean deleteCacheContact(String phoneNormalized);
	String getIdContact(String number);
	boolean isIgnored(String number);
	boolean setIgnored(String number, int value);
	void resetIgnored();
	boolean updateCachedContactNewNotif(String contactId, String number, String isNew, String statoSrv, boolean force);
	String writeXmlContacts(String userId, boolean forceImport, String token);
	void updateCounters(int notSeen, int recenti, int amici, int rubrica);
	boolean putPreference(String key, String value);
	String getPreference(String key);
	void removePreference(String key);
	void setDensity(float value);
	void setAlarmForSync(String syncType, String nextSyncTime);
}
