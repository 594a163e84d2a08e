/*
 * Hosts the contacts sync adapter and turns each framework sync request into a debounced call to
 * the app's own sync routine. onPerformSync checks for a login token, then posts work to the main
 * thread that either launches the sync at once or starts a timer that waits until requests stop
 * arriving. The static fields are shared by the adapter, the main-thread runnables and the timer
 * thread. launchSyncFromSyncAdapter reads shared preferences to decide whether to hand off to
 * SynchUtils.
 */
package it.ixdevex.timphonebook;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.contact.ContactContentObserver;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timphonebook.utils.SharedPrefs;
import it.ixdevex.timphonebook.utils.SynchUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Service that hosts the contacts sync adapter and returns its IBinder.
 */
public class ContactsSyncAdapterService extends Service {
	
	private static final String TAG = "ContactsSyncAdapterService";
	private static SyncAdapterImpl sSyncAdapter = null;
	private static ContentResolver mContentResolver = null;
	/**
	 * Set true once a sync is handed to SynchUtils and cleared at the start of every
	 * onPerformSync; while true, launchSyncFromSyncAdapter does nothing.
	 */
	private static boolean isSyncRunning;
	public static ContactContentObserver contentObserver;
	private static String isSyncNeeded;
	/**
	 * Non-null while a debounce timer is pending; it is the only flag that tells onPerformSync
	 * whether to start a timer or just bump countObserverCalls.
	 */
	private static TimerTask timerTask = null;
	/**
	 * Replaced with a new Timer for each debounce, because a java.util.Timer cannot schedule again
	 * once it has been cancelled.
	 */
	private static Timer t = new Timer();
	/**
	 * Counts requests that arrived while the timer was pending; each tick resets it, so the sync
	 * starts only after a full 10-second period with no new requests.
	 */
	private static int countObserverCalls=0;
	/**
	 * Main-thread handler, needed because the Toast and the preference work are posted from the
	 * sync thread.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());
	
	public ContactsSyncAdapterService() {
		super();
	}

	private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
		private Context mContext;

		public SyncAdapterImpl(Context context) {
			super(context, true);
			mContext = context;
		}

		@Override
		public void onPerformSync(Account account, Bundle extras, String authority,ContentProviderClient provider, SyncResult syncResult) {
			// Cleared here so that a new framework sync can start a fresh hand-off even if an
			// earlier one left the flag set.
			isSyncRunning = false;
			countObserverCalls = 0;
					
			mContext.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
			String token;
			try {
				token = AuthenticationProxy.getSimpleToken();
			} catch (AuthenticationException e) {
				token = null;
				Utils.logError("Errore durante il reperimento del token", e);
			}					
			
			// Covers both a failed token lookup, which leaves null, and an empty token; no sync is
			// attempted in either case.
			if (Utils.isEmptyString(token)) {
				
				//mostriamo un toast che avvisa che l'utente non ha effettuato la login su TimCloud e che quindi non siamo in grado di effettuare la sincronizzazione 
				handler.post(new Runnable() {					
					@Override
					public void run() {
						Toast.makeText(mContext, "Fai il log in su Tim Cloud prima di effettuare questa sincronizzazione", Toast.LENGTH_LONG).show();							
					}
				});
			} else {
				
				handler.post(new Runnable() {
					@Override
					public void run() {

						// setto waitOperationsInProgress a TRUE
						SharedPrefs.getInstance().setBoolean("waitOperationsInProgress", true);

						isSyncNeeded = SharedPrefs.getInstance().getString("isSyncNeeded");

						// Empty means the preference was never set; both this case and "true" are
						// debounced, while any other value launches at once.
						if (isSyncNeeded.equals("true") || isSyncNeeded.equals("")) {
							if (timerTask==null) {
								t = new Timer();
								Utils.logPB("---//--- onChange selfChange: Lanciato Timer");
								timerTask = new TimerTask() {

									@Override
									public void run() {
										if (countObserverCalls==0) {
											Utils.logPB("---//--- onChange selfChange: Cancellato Timer");
											t.cancel();
											timerTask=null;
											try {
												// Runs on the timer's own thread, not on the main
												// thread.
												launchSyncFromSyncAdapter();
											} catch (Exception e) {
												e.printStackTrace();
											}
										} else {
											Utils.logPB("---//--- onChange selfChange: Observer counter = 0");
											countObserverCalls=0;
										}

									}
								};
								// First run after 15 seconds, then every 10. Example: requests at
								// 0 s and 5 s leave the counter at 1; the tick at 15 s resets it,
								// and the tick at 25 s sees 0, cancels the timer and launches.
								t.schedule(timerTask,15000,10000); //esegue il timer dopo 15 secondi
							} else {
								// A request that arrives while a timer is pending starts nothing
								// new; it only delays the launch by at least one more tick.
								countObserverCalls++;
								Utils.logPB("---//--- onChange selfChange: C'è gia un timer attivo");
							}
							
						}
						else {
							try {
								launchSyncFromSyncAdapter();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});

			}
		}

	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
 
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service if it is killed.
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		IBinder ret = null;
		ret = getSyncAdapter().getSyncAdapterBinder();
		return ret;
	}

	private SyncAdapterImpl getSyncAdapter()
	{
		// Created lazily once and kept in a static field, so every bind returns the binder of the
		// same adapter.
		if (sSyncAdapter == null)
			sSyncAdapter = new SyncAdapterImpl(this);
		return sSyncAdapter;
	}

	/**
	 * Avvia la sincronizzazione se richiesta e se non ne e' gia' in corso un'altra.
	 * 
	 * @throws Exception 
	 */
	private static void launchSyncFromSyncAdapter() throws Exception {
		String fromSP = null; 
		String firstSyncDone = null;
		
		Utils.log("Start checker");
		Utils.logPB("Start checker");
		Utils.logPB("isSyncRunning= "+isSyncRunning);
		 // Skipped entirely while a hand-off is outstanding; in that case no preference is read
		 // and waitOperationsInProgress is left as it was.
		 if (!isSyncRunning) {
			 
			try {
				fromSP = SharedPrefs.getInstance().getString("isSyncNeeded" , "false");
				firstSyncDone = SharedPrefs.getInstance().getString("FirstSyncDone" , "false");
			} catch (Exception e) {
				fromSP="false";
				e.printStackTrace();
			}			
				 
			 Utils.logPB("BEFORE AUTO SYNC: isSyncNeeded "+fromSP);
			 Utils.logPB("BEFORE AUTO SYNC: firstSyncJustDid "+firstSyncDone);
			 // Syncs when a sync is flagged as needed, or when the first sync has not yet been
			 // recorded.
			 if (fromSP.equals("true") || firstSyncDone.equals("false")) {
				 
				 // A sync_rubrica_status of "3" is handled as another sync already running, as the
				 // log in the else branch states.
				 if (!SharedPrefs.getInstance().getString("sync_rubrica_status").equals("3")) {
					 
					 Utils.logPB("startChecker - Starting sync");
					 // Set before posting, so a second call that arrives before the runnable runs
					 // is ignored.
					 isSyncRunning = true;
					 final Handler h = new Handler(Looper.getMainLooper());
					 h.post(new Runnable() {
						 @Override
						 public void run() {
							 SharedPrefs.getInstance().setBoolean("fromSyncAdapterManualCall", true);
							 SynchUtils.getInstance().handleSynchCall();
						 }
					 });
				 } else {
					 Utils.logPB("startChecker - NOT Starting sync because another one is running");
					 // Blocks the calling thread for 30 seconds unless isSyncNeeded is "false";
					 // that thread is the main thread when this method is reached through the
					 // immediate branch of onPerformSync.
					 if (!SharedPrefs.getInstance().getString("isSyncNeeded").equals("false"))
						 SystemClock.sleep(30000);
				 }

			} else {
				// sincronizzazione non richiesta: setto waitOperationsInProgress a FALSE
				SharedPrefs.getInstance().setBoolean("waitOperationsInProgress", false);
			}
	     }
		
		Utils.logPB("SYNC_NEEDED IN OBSERVER = "+fromSP);
		Utils.log("RUBRICA: ContactContentObserver.startChecker");
	}	
	
}
