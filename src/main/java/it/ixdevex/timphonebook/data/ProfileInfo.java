/*
 * Parses the server's profile reply: response code, sync tag, sync type, last sync date, synced
 * contact count and a list of backups, each built through BackupInfo. Absent date and count keep
 * null and -1. As a side effect, the count text is also stored in shared preferences under
 * "syncContacts".
 */
package it.ixdevex.timphonebook.data;

import it.ixdevex.timphonebook.Config;
import it.ixdevex.timphonebook.utils.SharedPrefs;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileInfo {
	public String responseCode;
	public String serverSyncTag;
	public String syncType;
	public Date lastSyncDate;
	/**
	 * Stays -1 when the reply has no syncContacts.
	 */
	public int syncContacts = -1;
	public BackupInfo[] backupList;
	
	public ProfileInfo() {
	}
	
	public ProfileInfo(JSONObject json) throws JSONException, ParseException {
		responseCode = json.optString("responseCode");
		serverSyncTag = json.optString("serverSyncTag");
		syncType = json.optString("syncType");
		String temp = json.optString("lastSyncDate", null);
		if (temp != null)
			lastSyncDate = Config.SERVER_DATE_FORMAT.parse(temp);
		
		temp = json.optString("syncContacts", null);
		if (temp != null) {
			syncContacts = Integer.parseInt(temp);
			// Saved as the raw text, and only after parseInt succeeded, so a non-numeric value
			// throws before the preference is written.
			SharedPrefs.getInstance().setString("syncContacts", temp);
		}
		JSONArray backupArray = json.optJSONArray("backupList");
		if (backupArray != null) {
			// The array is sized to the JSON array. A missing backupList leaves the field null
			// rather than empty, and one bad entry makes the whole constructor throw.
			backupList = new BackupInfo[backupArray.length()];
			for (int i = 0; i < backupArray.length(); i++) {
				backupList[i] = new BackupInfo(backupArray.getJSONObject(i));
			}
		}
    }
	
	public String getLastSyncDateAsString() {
		// Gives null when the reply had no last sync date.
		return lastSyncDate == null ? null : Config.CLIENT_DATE_FORMAT.format(lastSyncDate);
	}

	@Override
	public String toString() {
		return "ProfileInfo [serverSyncTag=" + serverSyncTag + ", syncType="
				+ syncType + ", lastSyncDate=" + getLastSyncDateAsString() + ", syncContacts=" + syncContacts
				+ ", backupList=" + Arrays.toString(backupList) + "]";
	}
	
}
