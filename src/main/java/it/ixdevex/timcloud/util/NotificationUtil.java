/*
 * Builds a notification without posting it, using the title both as ticker and as content title,
 * with a channel-aware builder from Android 8 on and the older constructor before that.
 */
package it.ixdevex.timcloud.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import it.ixdevex.timcloud.R;

/**
 * Costruisce le notifiche dell'app; chi la chiama la pubblica con NotificationManager.notify.
 */
public class NotificationUtil {

	private static final String CHANNEL_ID = "timcloud";

	/**
	 * From Android 8 every notification belongs to a channel: the app's one is created here
	 * (creating it again changes nothing).
	 */
	public static Notification createNotification(Context context, PendingIntent contentIntent, String title, String text, int icon) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The channel uses default importance, and its name shown in the system settings is
			// the app name.
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// The timestamp is the moment the notification is built, not the moment it is later
		// posted.
		return builder.setSmallIcon(icon)
				.setTicker(title)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(contentIntent)
				.setWhen(System.currentTimeMillis())
				.build();
	}
}
