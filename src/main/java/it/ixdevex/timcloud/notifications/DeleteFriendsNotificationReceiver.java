/*
 * Broadcast receiver that, for any intent it receives, builds a ContactContentObserver and removes
 * the PendingNotificaFriends preference through it.
 */
package it.ixdevex.timcloud.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.ixdevex.timcloud.contact.ContactContentObserver;

public class DeleteFriendsNotificationReceiver extends BroadcastReceiver {
	private ContactContentObserver contentObserver;

	@Override
	public void onReceive(Context context, Intent intent) {
		// A new observer is built on every broadcast; the field keeps only the latest one.
		contentObserver = new ContactContentObserver(context);
		contentObserver.removePreference("PendingNotificaFriends");
	}
}
