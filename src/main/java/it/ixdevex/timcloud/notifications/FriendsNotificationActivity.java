/*
 * Activity opened from a friends notification that sends the user into the app and then closes
 * itself. onCreate scans the running processes for the main app process. If that process is found
 * and the user is logged out, it stops the contact service. Otherwise it picks a start screen from
 * the process importance and the device type. If the process is absent it launches AppStart, and
 * in every case it then marks the friends notification as handled in the contact database
 * preferences.
 */
package it.ixdevex.timcloud.notifications;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import it.ixdevex.timcloud.AppStart;
import it.ixdevex.timcloud.ManagedActivity;
import it.ixdevex.timcloud.TabApp;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.contact.ContactDbAdapter;
import it.ixdevex.timcloud.tablet.TIMCloudActivity;
import it.ixdevex.timcloud.util.Utils;

import java.util.List;

public class FriendsNotificationActivity extends ManagedActivity {
	private final int FRIEND = 0;
	private final int FORME = 1;
	private NotificationManager notificationManager;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.log("FriendsNotificationActivity");
		
		boolean trovatoProc = false;

		// The adapter is opened before the loop and closed only at the end, so the preference
		// writes below run on an open database.
		final ContactDbAdapter adapter = new ContactDbAdapter(getApplicationContext());
		adapter.open();

		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list2 = activityManager.getRunningAppProcesses();
		// Processes with other names only log; trovatoProc records whether any entry matched.
		for(ActivityManager.RunningAppProcessInfo ti: list2){

			if(ti.processName.equalsIgnoreCase("it.ixdevex.timcloud")){
				trovatoProc = true;
				if (AuthenticationProxy.getInstance().isLoggedOut()) {
					Utils.log("NOTIFICA: impossibile accedere all'App l'utente ha gia' effettuato il logout");
					Intent i = new Intent();
					i.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.contact.ContactService");
					stopService(i);
					finish();
				} else {
					Utils.log("IMPORTANCE CODE: " + String.valueOf(ti.importance));

					// A backgrounded process goes back through AppStart with SINGLE_TOP. A
					// foreground or visible one goes straight to the tablet or phone main screen,
					// clearing any activities above it.
					if (ti.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND)
					{	
						Utils.log("IMPORTANCE CODE is IMPORTANCE_BACKGROUND");
						Intent i = new Intent(getApplicationContext(),AppStart.class);
						i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(i);					
					}
					else{
						Utils.log("IMPORTANCE CODE is NOT BG");

						Intent i;
						if (Utils.isTablet(this)) {
							i = new Intent(getApplicationContext(), TIMCloudActivity.class);
						} else {
							i = new Intent(getApplicationContext(), TabApp.class);
						}
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);					
					}
				}				
			}else{
				Utils.log("Process it.ixdevex.timcloud NOT FOUND");
			}

		}

		if(!trovatoProc){
			Utils.log("-- Main process it.ixdevex.timcloud must be restarted");
			Intent nextIntent = new Intent(Intent.ACTION_MAIN);
			nextIntent.setComponent(new ComponentName("it.ixdevex.timcloud", "it.ixdevex.timcloud.AppStart"));
			startActivity(nextIntent);
		}
		
		// These writes also run after the logout branch, because finish() there does not stop
		// onCreate from continuing.
		adapter.putPreference("CallFromNotificaFriends", (Boolean.toString(true))); 

		adapter.removePreference("PendingNotificaFriends");

		if(adapter.isDbOpen()){
			adapter.close();
		}

		Utils.log("REMOVED PendingNotificaFriends");
		finish();
	}
}
