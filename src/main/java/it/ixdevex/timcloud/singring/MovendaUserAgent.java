/*
 * Builds a User-Agent string of the form appName/appVersion Android/osVersion model/deviceId from
 * package info, a string resource, build constants and the telephony service. Spaces in every part
 * become underscores so that each slash-joined token stays one word.
 */
package it.ixdevex.timcloud.singring;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;

public class MovendaUserAgent {


	public static String getUserAgent(Context context){

		String appVersion = "", appName = "", platform = "",platformVersion= "",
		model = "", UID = "";
		PackageInfo packInfo = null;
		try {
			packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		appVersion = packInfo.versionName;
		appVersion = appVersion.replace(' ', '_');

		Resources appR = context.getResources();
		// The app name comes from the string resource named app_useragent, looked up by name in
		// the app's own package.
		appName = appR.getString(appR.getIdentifier("app_useragent", "string", context.getPackageName()));
		appName = appName.replace(' ', '_');

		platform = "Android";
		platformVersion = Build.VERSION.RELEASE;
		platformVersion = platformVersion.replace(' ', '_');

		model = Build.MODEL;
		model = model.replace(' ', '_');
		
		TelephonyManager TelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// With no telephony service, no permission or a null id, UID ends up as an empty
			// string, so the last token becomes "model/" with nothing after the slash.
			UID = TelephonyMgr != null ? TelephonyMgr.getDeviceId() : null;
		} catch (SecurityException e) {
			UID = null;
		}
		if (UID == null) UID = "";
		UID = UID.replace(' ', '_');
		
		return appName+"/" + appVersion +" " + platform + "/" + platformVersion + " " +  model + "/" + UID;

	}
}
