/*
 * Broadcast receiver that, for any intent it receives, clears the PendingNotificaRubrica string
 * from the SharedPrefs singleton.
 */
package it.ixdevex.timcloud.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.ixdevex.timphonebook.utils.SharedPrefs;

public class DeletePhonebookNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPrefs.getInstance().removeString("PendingNotificaRubrica");
	}
}
