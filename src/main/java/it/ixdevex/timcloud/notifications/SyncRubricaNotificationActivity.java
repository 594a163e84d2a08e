/*
 * Activity opened from the phonebook sync notification that sends the user into the app,
 * forwarding the sync status for some values, and then closes itself. onCreate looks for the main
 * app process. If auth is uninitialized or logged out, it stops the contact service. Otherwise it
 * reads sync_rubrica_status from SharedPrefs and opens AppStart for a background process, or the
 * tablet or phone main screen. Without the process it starts AppStart, and it then clears
 * PendingNotificaRubrica and sets CallFromNotificaRubrica in SharedPrefs rather than in the
 * contact database.
 */
package it.ixdevex.timcloud.notifications;

import android.app.ActivityManager;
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
import it.ixdevex.timphonebook.utils.SharedPrefs;

import java.util.List;

public class SyncRubricaNotificationActivity extends ManagedActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		
		super.onCreate(savedInstanceState);
		Utils.log("SynRubricaNotificationActivity onCreate");
		
		boolean trovatoProc = false;

		final ContactDbAdapter adapter = new ContactDbAdapter(getApplicationContext());
		adapter.open();

		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list2 = activityManager.getRunningAppProcesses();
		for(ActivityManager.RunningAppProcessInfo ti: list2){

			if(ti.processName.equalsIgnoreCase("it.ixdevex.timcloud")){
				trovatoProc = true;
				final AuthenticationProxy authManager = AuthenticationProxy.getInstance();
				if (authManager.isNotInitialized() || authManager.isLoggedOut()) {
					Utils.log("NOTIFICA: impossibile accedere all'App l'utente ha gia' effettuato il logout");
					Intent i = new Intent();
					i.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.contact.ContactService");
					stopService(i);
					finish();
				} else {
					Utils.log("IMPORTANCE CODE: " + String.valueOf(ti.importance));
					
					// The status is read once, before the importance check, so both launch paths
					// can forward the same value.
					String syncRubricaStatus = SharedPrefs.getInstance().getString("sync_rubrica_status");
					Utils.logPB("syncRubricaStatus: " + syncRubricaStatus);
					
					if (ti.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND)
					{	
						Utils.log("IMPORTANCE CODE is IMPORTANCE_BACKGROUND");
						Intent i = new Intent(getApplicationContext(),AppStart.class);
						i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						// Only the values "4" and "1" are added as the sync_rubrica_status extra;
						// any other value starts the screen without it.
						if(syncRubricaStatus.equals("4") || syncRubricaStatus.equals("1")) {
							i.putExtra("sync_rubrica_status", syncRubricaStatus);
						}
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
						// Same rule as the background path: only "4" or "1" is forwarded to the
						// main screen.
						if(syncRubricaStatus.equals("4") || syncRubricaStatus.equals("1")) {
							i.putExtra("sync_rubrica_status", syncRubricaStatus);
						}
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
		
		// These updates run on every path, including the logout branch and the missing-process
		// case, because finish() does not return from onCreate.
		SharedPrefs.getInstance().removeString("PendingNotificaRubrica");

		SharedPrefs.getInstance().setBoolean("CallFromNotificaRubrica", true);


		Utils.log("REMOVED PendingNotificaRubrica");
		
		if(adapter != null && adapter.isDbOpen()){
			adapter.close();
		}
		finish();
	}
	
	/**
	 * The lifecycle overrides only log, tagged with the pending-notification key, and then defer
	 * to the superclass.
	 */
	@Override
	protected void onStart() {
		Utils.log("onStart PendingNotificaRubrica");
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		Utils.log("onResume PendingNotificaRubrica");
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		Utils.log("onDestroy PendingNotificaRubrica");
		super.onDestroy();
	}
}
