/*
 * Stand-in for GCMRegistrar of Google's gcm.jar push client. No Google push service is here:
 * register plays the service's part and answers at once with a new registration id, sent as the
 * service's REGISTRATION intent (GCMBroadcastReceiver, then GCMIntentService.onRegistered);
 * unregister answers likewise. The id is kept in the preferences, as the client kept it.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {

	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String SEND_PERMISSION = "com.google.android.c2dm.permission.SEND";
	static final String REG_ID = "regId";

	/** The stand-in is the push service, so every device has it. */
	public static void checkDevice(Context context) {
	}

	/** The app must declare its C2D_MESSAGE permission and a receiver guarded by the SEND one. */
	public static void checkManifest(Context context) {
		String pkg = context.getPackageName();
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPermissionInfo(pkg + ".permission.C2D_MESSAGE", 0);
			PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_RECEIVERS);
			// Any receiver guarded by SEND passes here; gcm.jar also checks that the receivers
			// take REGISTRATION and RECEIVE intents.
			if (info.receivers != null)
				for (ActivityInfo receiver : info.receivers)
					if (SEND_PERMISSION.equals(receiver.permission))
						return;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + pkg + ".permission.C2D_MESSAGE");
		}
		throw new IllegalStateException("No receiver allowed to receive " + SEND_PERMISSION);
	}

	public static String getRegistrationId(Context context) {
		// gcm.jar also returns "" once the app's version code differs from the one stored with the
		// id; this stub does not.
		return prefs(context).getString(REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		if (senderIds == null || senderIds.length == 0)
			throw new IllegalArgumentException("No senderIds");
		answer(context, new Intent().putExtra("registration_id", "APA91" + UUID.randomUUID().toString().replace("-", "")));
	}

	public static void unregister(Context context) {
		answer(context, new Intent().putExtra("unregistered", context.getPackageName()));
	}

	private static void answer(Context context, Intent intent) {
		context.sendBroadcast(intent.setAction(REGISTRATION).setPackage(context.getPackageName()));
	}

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
