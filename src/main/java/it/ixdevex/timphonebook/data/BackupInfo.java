/*
 * Describes one backup listed by the server: device id, brand and model, the backup name, its date
 * and its size. It is filled from a JSON object, and the date is parsed with the server format and
 * shown again with the client format.
 */
package it.ixdevex.timphonebook.data;

import it.ixdevex.timphonebook.Config;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

public class BackupInfo {
	public String deviceId;
	public String deviceBrand;
	public String deviceModel;
	public String backupName;
	public Date backupDate;
	/**
	 * Stays -1 when the JSON carries no backupSize.
	 */
	public int backupSize = -1;
	
    public BackupInfo() {
    }
    
    public BackupInfo(JSONObject json) throws ParseException {
		// optString without a default gives an empty string for a missing key. The date and size
		// use a null default so that their absence can be told apart.
		deviceId = json.optString("deviceId");
		deviceBrand = json.optString("deviceBrand");
		deviceModel = json.optString("deviceModel");
		backupName = json.optString("backupName");
		String temp = json.optString("backupDate", null);
		if (temp != null)
			backupDate = Config.SERVER_DATE_FORMAT.parse(temp);
		temp = json.optString("backupSize", null);
		if (temp != null) {
			// The size arrives as text; a non-numeric value throws NumberFormatException out of
			// the constructor.
			backupSize = Integer.parseInt(temp);
		}    	
    }

	public String getBackupDateAsString() {
		// A backup listed without a date gives null.
		return backupDate == null ? null : Config.CLIENT_DATE_FORMAT.format(backupDate);
	}
	
	@Override
	public String toString() {
		return "BackupInfo [deviceId=" + deviceId + ", deviceBrand="
				+ deviceBrand + ", deviceModel=" + deviceModel
				+ ", backupName=" + backupName + ", backupDate="
				+ getBackupDateAsString() + ", backupSize=" + backupSize
				+ "]";
	}
}
