/*
 * Activity opened from a "per me" notification that sends the user into the app and then closes
 * itself. onCreate looks for the main app process among the running processes. If the auth proxy
 * is not initialized or the user is logged out, it stops the contact service. Otherwise it opens
 * AppStart for a background process, or the tablet or phone main screen. Without the process it
 * launches AppStart, then flags CallFromNotificaPerMe and clears PendingNotificaPerMe in the
 * contact database preferences. The lifecycle overrides only log.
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

public class PerMeNotificationActivity extends ManagedActivity {
	private final int FRIEND = 0;
	private final int FORME = 1;
	private NotificationManager notificationManager;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		
		super.onCreate(savedInstanceState);
		Utils.log("PerMeNotificationActivity onCreate");
		
		boolean trovatoProc = false;

		final ContactDbAdapter adapter = new ContactDbAdapter(getApplicationContext());
		adapter.open();

		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list2 = activityManager.getRunningAppProcesses();
		for(ActivityManager.RunningAppProcessInfo ti: list2){

			if(ti.processName.equalsIgnoreCase("it.ixdevex.timcloud")){
				trovatoProc = true;
				final AuthenticationProxy authManager = AuthenticationProxy.getInstance();
				// Unlike the friends notification flow, an uninitialized auth proxy is handled the
				// same as a logged-out one.
				if (authManager.isNotInitialized() || authManager.isLoggedOut()) {
					Utils.log("NOTIFICA: impossibile accedere all'App l'utente ha gia' effettuato il logout");
					Intent i = new Intent();
					i.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.contact.ContactService");
					stopService(i);
					finish();
				} else {
					Utils.log("IMPORTANCE CODE: " + String.valueOf(ti.importance));

					if (ti.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND)
					{	
						Utils.log("IMPORTANCE CODE is IMPORTANCE_BACKGROUND");
						Intent i = new Intent(getApplicationContext(),AppStart.class);
						// SINGLE_TOP is used for AppStart when the process is in the background.
						// The foreground case below uses CLEAR_TOP, which removes any activities
						// above the main screen.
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

		// No process matched, so AppStart is started by explicit component with ACTION_MAIN.
		if(!trovatoProc){
			Utils.log("-- Main process it.ixdevex.timcloud must be restarted");
			Intent nextIntent = new Intent(Intent.ACTION_MAIN);
			nextIntent.setComponent(new ComponentName("it.ixdevex.timcloud", "it.ixdevex.timcloud.AppStart"));
			startActivity(nextIntent);
		}
		
		// The flag is stored as the string "true". These writes run on every path, including the
		// logout branch, because finish() does not end onCreate.
		adapter.putPreference("CallFromNotificaPerMe", Boolean.toString(true)); 

		adapter.removePreference("PendingNotificaPerMe");
		
		
		if(adapter.isDbOpen()){
			adapter.close();
		}

		Utils.log("REMOVED PendingNotificaPerMe");
		finish();
	}
	
	@Override
	protected void onStart() {
		Utils.log("onStart PendingNotificaPerMe");
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		Utils.log("onResume PendingNotificaPerMe");
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		Utils.log("onDestroy PendingNotificaPerMe");
		super.onDestroy();
	}
}
