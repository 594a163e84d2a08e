/*
 * Stand-in for GCMBaseIntentService of Google's gcm.jar push client: turns the push service's
 * intents into the app's callbacks (a registration id kept or dropped, a push message).
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract String[] getSenderIds(Context context);

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (GCMRegistrar.RECEIVE.equals(intent.getAction())) {
			// gcm.jar sends a deleted_messages notice to onDeletedMessages instead; here every
			// RECEIVE reaches onMessage.
			onMessage(context, intent);
		} else if (GCMRegistrar.REGISTRATION.equals(intent.getAction())) {
			SharedPreferences prefs = GCMRegistrar.prefs(context);
			String id = intent.getStringExtra("registration_id");
			if (id != null) {
				prefs.edit().putString(GCMRegistrar.REG_ID, id).commit();
				onRegistered(context, id);
			} else if (intent.getStringExtra("unregistered") != null) {
				String old = prefs.getString(GCMRegistrar.REG_ID, "");
				prefs.edit().remove(GCMRegistrar.REG_ID).commit();
				onUnregistered(context, old);
			} else {
				// gcm.jar retries SERVICE_NOT_AVAILABLE with backoff instead of calling onError.
				onError(context, intent.getStringExtra("error"));
			}
		}
	}
}
