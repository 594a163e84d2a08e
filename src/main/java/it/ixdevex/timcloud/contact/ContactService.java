/*
 * Runs a long-lived background service that watches the device contacts through a shared
 * ContactContentObserver, polls a server on a timer for news addressed to the user, and posts
 * status-bar notifications. The static contentObserver owns the local database and preferences,
 * and the binder stub passes nearly every remote call to it, so onCreate must create it before any
 * bind or start. onStartCommand and the screen-on receiver both rebuild the Timer from the saved
 * polling settings. When a timer run may poll, it starts a GetLastUploadTask whose result reaches
 * recentHandler. Results end in postNotification, which stores a pending flag that the screen-on
 * receiver later reads to repost the notice.
 */
package it.ixdevex.timcloud.contact;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.lanbetec.media.DetailMode;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.beans.NotificheContactElem;
import it.ixdevex.timcloud.data.ContactSingleton;
import it.ixdevex.timcloud.notifications.DeleteFriendsNotificationReceiver;
import it.ixdevex.timcloud.notifications.FriendsNotificationActivity;
import it.ixdevex.timcloud.notifications.PerMeNotificationActivity;
import it.ixdevex.timcloud.task.GetLastUploadTask;
import it.ixdevex.timcloud.util.NetworkTypeConnection;
import it.ixdevex.timcloud.util.NotificationUtil;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timphonebook.Config;
import it.ixdevex.timphonebook.utils.AlarmUtils;
import it.ixdevex.timphonebook.utils.SharedPrefs;
import it.ixdevex.timphonebook.utils.SynchUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Friend results come back through receivedItems and receivedNoItems, while news results come back
 * through recentHandler; all of them share the retry counters and polling fields below.
 */
public class ContactService extends Service {
	/**
	 * SharedPreferences file holding the polling period, the quiet window, the last poll time and
	 * the density. Above API 10 it is opened in multi-process mode so that values written by
	 * another process are read fresh.
	 */
	public static final String SERVICE_PREFS = "servicePreferences";
    /**
     * Cancelled and replaced on every start and screen-on, because a cancelled java.util.Timer
     * throws if asked to schedule again.
     */
    private Timer updateTimer;
    /**
     * Wait before each retry of a failed download: 60 * 1000 = 60,000 ms.
     */
    private final int RETRY_PERIOD = 60*1000;
    private int friendCounter;
    private int recentCounter;
    /**
     * Cleared by the first successful news result after each start.
     */
    private boolean firstRecentRequest;
    /**
     * Reset to 0 by each timer run; the checks against 3 allow two retries per run.
     */
    private int recentRetry;
    private int friendRetry;
    /**
     * 1000 * 3600 * 12 = 43,200,000 ms. It is the default when a start intent lacks the extra, and
     * one third of it (4 hours) is used when the value is reloaded from preferences and none was
     * saved.
     */
    public static final long UPDATE_PERIOD = 1000*3600*12; //12 ore
    private NotificationManager notificationManager;
	private Notification notification;	
	/**
	 * Id of the last news item notified; recentHandler posts only when a new result's id differs
	 * from it.
	 */
	private String contentId;
	static final String TAG = ContactService.class.getSimpleName() + " ";
	/**
	 * Notification kinds for postNotification; any value other than FRIEND takes the FORME branch.
	 */
	private final int FRIEND = 0;
	private final int FORME = 1;
	/**
	 * Static and shared by the stub, the handlers and the receiver; it is null after onDestroy, so
	 * none of them may run after that.
	 */
	public static ContactContentObserver contentObserver;
	/**
	 * Polling period in ms, and the quiet-window bounds as date-time strings; the timer task reads
	 * all three on its own thread.
	 */
	private long period;
	private String from;
	private String to;
	/**
	 * Cleared before each poll and set by receivedItems; while true, a successful news result also
	 * records lastPollingTime.
	 */
	private boolean downloadFriend;
	/**
	 * Filled by updateCounters in the order notSeen, recenti, amici, rubrica.
	 */
	private int[] numNotifiche = new int[4];

	/**
	 * Bound to the main looper, so runnables posted from the Timer thread run on the main thread.
	 */
	Handler internalHandler = new Handler(Looper.getMainLooper());

	@Override
	public IBinder onBind(Intent intent) {
		return myContactServiceStub;
     }
	
	@Override
	public void onCreate() {
		super.onCreate();
		Utils.log(TAG + "---//--- onCreate");
		Utils.appContext = getApplicationContext();
		// The observer and its database must exist before the stub or the timer can be used;
		// openDB comes first because the other calls go through it.
		contentObserver = new ContactContentObserver(getApplicationContext());
		contentObserver.openDB();
		// notifyForDescendants is false, so only changes reported on the contacts URI itself reach
		// the observer.
		getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, contentObserver);
		// registro il wakeup receiver
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
		// Screen-on broadcasts reach only receivers registered at runtime, which is why this one
		// is registered here rather than in the manifest.
		registerReceiver(wakeUpReceiver, mIntentFilter);
		initClient();
	}

	   
	@Override
	public void onDestroy() {
		super.onDestroy();
		Utils.log(TAG + "---//--- onDestroy");
		// Teardown mirrors onCreate: the observer is unregistered and its database closed before
		// the static reference is cleared.
		getApplicationContext().getContentResolver().unregisterContentObserver(contentObserver);
		contentObserver.closeDB();
		
		contentObserver = null;
		if(updateTimer != null){
			updateTimer.cancel();
		}
		unregisterReceiver(wakeUpReceiver);
		
		// Sets a one-shot RTC_WAKEUP broadcast to AlarmReceiver one second from now. The fixed
		// request code with FLAG_UPDATE_CURRENT means a repeated destroy replaces the pending
		// alarm instead of adding another.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, 1);
		
		Intent intent = new Intent(this, AlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(this, 192837, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);			
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
		
	}
	
	/**
	 * Runs from onCreate and again from each onStartCommand. Every failure is swallowed, so a
	 * missing package info leaves the previous version and user agent in place.
	 */
	private void initClient(){
		Utils.setOfflineMode(false);

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;
			// Keeps all of Utils.CLIENT_VERSION except its last dot-separated segment, and puts
			// the last segment of versionName in its place. For example, versionName "2.1.57" and
			// CLIENT_VERSION "1.0.3" give "1.0.57"; running it twice gives the same result.
			int n = version.lastIndexOf(".");
			String num = version.substring(n+1);
			String versionSent = Utils.CLIENT_VERSION;
			n = versionSent.lastIndexOf(".");
			String newVers = versionSent.substring(0,n+1) + num;
			Utils.CLIENT_VERSION = newVers;
		} catch (Exception e) {
		}

		// DownloadManager
		try {
			Context context = getApplicationContext();
			Utils.appContext = context;
			DownloadManager.setContext(context);
			// Builds the downloader's user agent as name/version/manufacturer/model/api, with
			// spaces removed from the app name; for example "AppName/2.1.57/Maker/Model/19".
			String sep = "/";
			String version = "";
			StringBuffer userAgent = new StringBuffer();
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
			userAgent.append(context.getString(R.string.app_name).replaceAll(" ", ""));
			userAgent.append(sep);
			userAgent.append(version);
			userAgent.append(sep);//manufacturer
			userAgent.append(Build.MANUFACTURER);
			userAgent.append(sep);//device
			userAgent.append(Build.MODEL);
			userAgent.append(sep);//android api level
			userAgent.append(Build.VERSION.SDK_INT);
			HttpParams params = DownloadManager.getDefaultHttpParams();
			HttpProtocolParams.setUserAgent(params, userAgent.toString());
			DownloadManager.setDefaultHttpParams(params);
		} catch (Exception e) {
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Utils.log(TAG + "---//--- onStartCommand: " + intent + " flags: " + flags + " startId: " + startId);
    	initClient();
		// A new start resets the notification counters and the first-request flag before polling
		// is rescheduled.
		firstRecentRequest = true;
		recentCounter = 0;
		friendCounter = 0;
		if(updateTimer != null){
			updateTimer.cancel();
		}
		updateTimer = new Timer();
		
		// Reloads the id of the last notified news item, using "" when none is stored so the
		// equals check in recentHandler never sees null.
		contentId = contentObserver.getPreference("lastIdNotifica");
		if(contentId == null)
			contentId = "";

		SharedPreferences sp;
		if (Build.VERSION.SDK_INT > 10) {
			sp = getApplicationContext().getSharedPreferences(SERVICE_PREFS, Context.MODE_MULTI_PROCESS);
		} else {
			sp = getApplicationContext().getSharedPreferences(SERVICE_PREFS, Context.MODE_PRIVATE);
		}
		//setto i parametri del dispositivo
		Utils.density = sp.getFloat("density", 1.0f);

		// Time of the last successful poll, written by receivedItems and recentHandler; 0 when no
		// poll has ever succeeded.
		long lastCall = sp.getLong("lastPollingTime", 0);
    	
    	// A null intent means the system restarted the service, so the settings come from
    	// preferences instead of extras.
    	if (intent == null) {
    		//recupero i dati salvati
    		period = sp.getLong("notificationPollingPeriod", UPDATE_PERIOD/3);
			from = sp.getString("noPollingFrom", "0");
			to = sp.getString("noPollingTo",  "0");
		}
		else {
			// Extras missing from the intent give a 12-hour period and null quiet-window bounds,
			// and these are saved as they are.
			period = intent.getLongExtra("notificationPollingPeriod", UPDATE_PERIOD);
			from = intent.getStringExtra("noPollingFrom");
			to = intent.getStringExtra("noPollingTo");
			// devono essere salvati
			SharedPreferences.Editor ed = sp.edit();
			ed.putLong("notificationPollingPeriod", period);
			ed.putString("noPollingFrom", from);
			ed.putString("noPollingTo", to);
			ed.commit();
		}
		
		// calcolo il tempo di attesa
		long now = System.currentTimeMillis();
		// Waits out the rest of the period since the last poll. For example, with a 4-hour period
		// (14,400,000 ms) and a last poll 1 hour ago, delay is 10,800,000 ms (3 hours). With
		// lastCall 0 the gap exceeds the period, so delay stays 0 and polling starts at once.
		long delay = 0;
		if(now-lastCall < period)
			delay = period - (now-lastCall);

		DownloadManager.setContext(getApplicationContext());
		Utils.log("####ContactService#### update period = " + period + " delay = " + delay);
		
		MyTimerTask updateTask = new MyTimerTask();
		// Runs once after delay and then every period ms, on the Timer's own thread.
		updateTimer.schedule(updateTask, delay, period);
		
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		//controllo se devo abilitare l'alarm per la sincronizzazione rubrica
		final String timeInterval = SharedPrefs.getInstance().getString("syncType", null);


		// The contacts-sync alarm is re-armed only for the sync types "rw" and "rm"; for any other
		// value, or none, nothing is scheduled.
		if(timeInterval != null && (timeInterval.equals("rw") || timeInterval.equals("rm")))
		{
			final String timeToRing = SharedPrefs.getInstance().getString("next_sync_schedule", null);
			setLocalAlarmForSync(timeInterval, timeToRing);
		}
    
       // The base Service implementation returns a sticky mode, which is why the null-intent
       // branch above exists.
       return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each run decides whether polling is allowed right now. If it is, the request is handed to
     * the main thread; if not, the run ends with no effect beyond resetting the retries.
     */
    private final class MyTimerTask extends TimerTask {
        public void run() {
        	Utils.log("####ContactService#### update data");
        	// Retries are counted per run, so each run allows two retries for friends and two for
        	// news.
        	recentRetry = 0;
        	friendRetry = 0;
        	//recupero l'id dell'utenza
        	AuthenticationProxy.getSimpleUserId(null);
        	
        	// Controllo le preferenze relative alle notifiche
    		String notifiche = contentObserver.getPreference("prefs_notifiche");
    		// With no stored preference, notifications count as enabled.
    		if(notifiche == null)
    			notifiche = getString(R.string.pref_notifiche_ok);
    		
    		// Polling stays allowed unless the quiet window or the network check below turns it
    		// off.
    		boolean do_polling = true;
        	Utils.log("####ContactService#### from=" + from + "to=" + to);
        	// Bounds that are null, empty or unparsable leave polling on; the saved default "0"
        	// fails to parse, so it means no quiet window.
        	if(from != null && from.length() > 0 && to != null && to.length() > 0)
        	{
        		// After 'T' is replaced, the strings are parsed with a numeric zone offset. Only
        		// the hour, read in the device's time zone, is used afterwards.
        		SimpleDateFormat format =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
        		try {
					Date dateFrom = format.parse(from.replace("T", " "));
					Date dateTo = format.parse(to.replace("T", " "));
					Calendar nowDate = GregorianCalendar.getInstance();
					int hourFrom = dateFrom.getHours();
					int hourTo = dateTo.getHours();
					int currentHour = nowDate.get(Calendar.HOUR_OF_DAY);
					
					Utils.log("#### polling hours -> from = " + hourFrom + "  to=" + hourTo + "  now=" + currentHour);
					
					// A window inside one day blocks from <= hour < to. For example, from 9 and to
					// 18 block 9:00–17:59.
					if(hourFrom < hourTo)
					{
						if(currentHour >= hourFrom && currentHour < hourTo)
							do_polling = false;
					}
					else
					{
						// A window across midnight, or with equal hours, blocks hours below both
						// bounds or at or above both. With from 22 and to 7, hours 22–23 and 0–6
						// are blocked and 7 polls. With from 8 and to 8, every hour is blocked.
						if((currentHour < hourFrom && currentHour < hourTo) || (currentHour >= hourTo && currentHour >= hourFrom))
							do_polling = false;
					}
					
				} catch (Exception e) {}
        	}
        	
        	NetworkTypeConnection ntc = new NetworkTypeConnection();
        	ntc.setContext(getApplicationContext());
        	// On a Wi-Fi internet connection this check is skipped. On other connections, polling
        	// stops unless the network is Italian and not another operator's.
        	if(!ntc.isWiFiInternetNetwork()) {
        		if(!ntc.isItalianNetwork() || ntc.isOtherOperatorNetwork()){
        			Utils.log("####ContactService#### no TIM");
                    do_polling = false;
        		}
        	}
        	
        	Utils.log("####ContactService#### do_polling=" + do_polling + " notifiche=" + notifiche);
        	// Both the time-window and network rules and the user's notification preference must
        	// allow polling.
        	if(do_polling && notifiche.equalsIgnoreCase(getString(R.string.pref_notifiche_ok)))
        	{
        		Utils.log("####ContactService#### polling eseguito");
        		// Cleared before the request so that only a friend result arriving in this cycle
        		// makes a news result record lastPollingTime.
        		downloadFriend = false;
        		
        		// The work runs on the main thread through internalHandler. setContext starts the
        		// friend refresh, whose outcome comes back through receivedItems or
        		// receivedNoItems, and the task sends its news result to recentHandler.
        		internalHandler.post(new Runnable() {
					
					@Override
					public void run() {
						ContactSingleton.getInstance().setForceUpdateCache(true);
						ContactSingleton.getInstance().setContext(ContactService.this, myContactServiceStub);
						// le novita' "per me" arrivano a recentHandler, che ripete le richieste fallite
						new GetLastUploadTask(recentHandler, getApplicationContext(), null, "3", false).execute();
					}
				});
        	}
        }
    }
    
    /**
     * This is the postNotification function to handle notification within the
     * service (from the main thread and from recentHandler's thread, one at a time)
     */
    @SuppressWarnings("deprecation")
	private synchronized void postNotification(int type, String contentText, boolean sound) {
    	Utils.log("ContactService postNotification");
		// Set the icon, scrolling text and timestamp
    	int icon_id;
    	CharSequence contentTitle;
    	int notificationId;
    	Intent notificationIntent;
		if(type == FRIEND)
		{
    		Utils.log("postNotification: Notifica FRIEND");

			icon_id = R.drawable.friend_not_icn;
			contentTitle = this.getString(R.string.contact_service_friend_notify_title); //la stringa compare quindo ti arriva la notifica
	        // Each kind uses its own fixed id, so a new notice replaces the earlier one of the
	        // same kind instead of stacking.
	        notificationId = 10002;
	        friendCounter++;
    		notificationIntent = new Intent(this, FriendsNotificationActivity.class);
    	}        
        else //FORME
        {
        	Utils.log("postNotification: Notifica FORME");
        	
        	icon_id = R.drawable.perme_not_icn;
			contentTitle = this.getString(R.string.contact_service_content_notify_title);
	        notificationId = 20002;
	        recentCounter++;
    		notificationIntent = new Intent(this, PerMeNotificationActivity.class);
        }
	    
        final int icn_id = icon_id;

		// CLEAR_TOP brings an existing instance of the target activity forward instead of stacking
		// another one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		long when = System.currentTimeMillis();
		Intent deleteNotificationIntent = null;
		if(type == FRIEND)
		{
			deleteNotificationIntent = new Intent(getApplicationContext(), DeleteFriendsNotificationReceiver.class);
		}
		
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,0);

        notification = NotificationUtil.createNotification(getApplicationContext(), contentIntent, contentTitle.toString(), contentText, icn_id);
        // Only friend notices get a delete intent, so dismissing one broadcasts to
        // DeleteFriendsNotificationReceiver; news notices do not.
        if(deleteNotificationIntent != null)
        	notification.deleteIntent = PendingIntent.getBroadcast(this, 0, deleteNotificationIntent, 0);
        
		
        // Can still be null when this is reached through the stub before onStartCommand has run.
        if(notificationManager == null)
    		notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);

		notificationManager.notify(notificationId, notification);
    	
		// Marks the notice as pending in the observer's preferences. The screen-on receiver reads
		// this flag, reposts the notice silently and clears the flag; the repost sets it again.
		if(type == FRIEND)
			contentObserver.putPreference("PendingNotificaFriends", Boolean.toString(true));
		else
			contentObserver.putPreference("PendingNotificaPerMe", Boolean.toString(true));
    }

    /**
     * Handles a successful friend refresh. It records the poll time and posts one friend notice
     * that counts the items marked new with state "R".
     */
    public void receivedItems() {
    	// downloadFriend is set just before the check, so the poll time is always recorded here.
    	downloadFriend = true;

		// Salvo nelle preferenze l'ora dell'ultima chiamata di polling
		// lo faccio solo per le notifiche amici
    	if(downloadFriend)
    	{
    		SharedPreferences pref;
    		if (Build.VERSION.SDK_INT > 10) {
    			pref = getApplicationContext().getSharedPreferences(SERVICE_PREFS, Context.MODE_MULTI_PROCESS);
    		} else {
    			pref = getApplicationContext().getSharedPreferences(SERVICE_PREFS, Context.MODE_PRIVATE);
    		}

    		SharedPreferences.Editor edit = pref.edit();
    		edit.putLong("lastPollingTime", System.currentTimeMillis());
    		edit.commit();
    	}
    	
		Utils.log("###ContactService### received items");
		boolean hasNew = false;
		int nrNewNotifiche = 0;
		// Unvalidated notification data is ignored, and no notice is posted.
		if(ContactSingleton.getInstance().isValidatedNotif()) {
			ArrayList<NotificheContactElem> notifiche = ContactSingleton.getInstance().getNotichiche();
			for(int i = 0; i < notifiche.size(); i++) {
				NotificheContactElem elem = notifiche.get(i);
				
				Utils.log("###ContactService### - nome=" + elem.getNome() + " isNew=" + elem.isNew());
				// Only items flagged new with state "R" (case-insensitive) are counted. For
				// example, 3 such items give the plural string filled with "3".
				if(elem.isNew() && elem.getStato().equalsIgnoreCase("R")) {
					nrNewNotifiche++;
					hasNew = true;
				}
			}
			if(hasNew && nrNewNotifiche > 0) {
				String mess = "";
				if(nrNewNotifiche == 1) {
					mess = getString(R.string.contact_service_one_notify);
				}
				else {
					mess = getString(R.string.contact_service_more_notify, Integer.toString(nrNewNotifiche));
				}
				postNotification(FRIEND, mess, true);
			}
		}
		else {
			Utils.log("###ContactService### - No validated Notication (consigliati)");
		}
    }
 
  
	/**
	 * Handles a failed friend refresh. friendRetry becomes 1 and then 2 on the first two failures,
	 * each of which starts a retry; the third failure in the same run stops.
	 */
	public void receivedNoItems() {
		Utils.log("###ContactService###: noItems");
		friendRetry++;
		if(friendRetry < 3)
		{
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Waits on a fresh thread so the caller is not blocked, then asks
						// ContactSingleton for a forced refresh again.
						Thread.sleep(RETRY_PERIOD);
					} catch (InterruptedException e) {
					}
					ContactSingleton.getInstance().setForceUpdateCache(true);
					ContactSingleton.getInstance().setContext(ContactService.this, myContactServiceStub);
				}
			});
			t.start();
		}
	}

	/**
	 * Binder methods run on binder threads and all use the static observer, so a call made after
	 * onDestroy has cleared it throws.
	 */
	private IContactService.Stub myContactServiceStub = new IContactService.Stub() {

		@Override
		public void copyContacts() throws RemoteException {
			try {
				// Exceptions from the copy are printed and swallowed, so remote callers never see
				// them.
				contentObserver.copyContacts(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public int countContacts () throws RemoteException {
			return contentObserver.count();
		}

		@Override
		public void eraseTables() throws RemoteException {
			try {
				contentObserver.eraseTables();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void eraseTableCache() {
			contentObserver.eraseTableCache();
		}

		@Override
		public void eraseTableTmpCache() {
			contentObserver.eraseTableTmpCache();
		}

		@Override
		public void eraseNotifTable() {
			contentObserver.eraseNotifTable();
		}

		@Override
		public void erasePrefsTable() {
			contentObserver.erasePrefsTable();
		}
		
		@Override
		public boolean isUpdateAvailable() throws RemoteException {
			return contentObserver.isUpdateAvailable();
		}
		
		@Override
		public void setUpdateAvailable(boolean value) throws RemoteException {
			try {
				contentObserver.setUpdateAvailable(value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public boolean isCacheToUpdate() throws RemoteException {
			return contentObserver.isCacheToUpdate();
		}
		
		@Override
		public void setCacheToUpdate(boolean value) throws RemoteException {
			contentObserver.setCacheToUpdate(value);
		}

		public Cursor fetchAllCachedContacts() {
			return contentObserver.fetchAllCachedContacts();
		}

		@Override
		public long insertCacheContact(String contact_id, String phone_normalized, String stato,
				String userStatus, String photoUrl, String nome, boolean tmp) {
			return contentObserver.insertCacheContact(contact_id, phone_normalized, stato, userStatus, photoUrl, nome, tmp);
		}

		@Override
		public void setPersonalNumber(String number) throws RemoteException {
			contentObserver.setPersonalNumber(number);
		}

		@Override
		public boolean deleteCacheContact(String phone_normalized) {
			return contentObserver.deleteCacheContact(phone_normalized);
		}

		@Override
		public String getIdContact(String number) throws RemoteException {
			return contentObserver.getIdContact(number);
		}

		@Override
		public boolean isIgnored(String key) throws RemoteException {
			return contentObserver.isIgnored(key);
		}

		@Override
		public boolean setIgnored(String key, int value) throws RemoteException {
			return contentObserver.setIgnored(key, value);
		}
		
		@Override
		public void resetIgnored() throws RemoteException {
			contentObserver.resetIgnored();
		}

		@Override
		public boolean updateCachedContactNewNotif(String contact_id, String number,
				String isNew, String statoSrv, boolean force) {
			return contentObserver.updateCachedContactNewNotif(contact_id, number, isNew, statoSrv, force);
		}

		@Override
		public String writeXmlContacts(String userId, boolean forceImport, String token) throws RemoteException {
			return contentObserver.writeXmlContacts(userId, forceImport, token);
		}

		@Override
		public void updateCounters(int notSeen, int recenti, int amici,
				int rubrica) throws RemoteException {
			// Values are only stored; the shown code reads them just for the log line.
			numNotifiche[0] = notSeen;
			numNotifiche[1] = recenti;
			numNotifiche[2] = amici;
			numNotifiche[3] = rubrica;
			
			Utils.log("Amici:" + numNotifiche[0] + " Amicizie richieste:" + numNotifiche[2] + " Richieste a cui rispondere:" + numNotifiche[1] + " Match rubrica:" + numNotifiche[3]);
			
		}
		
		public boolean putPreference(String key, String value) throws RemoteException {
			return contentObserver.putPreference(key, value);
		}
		
		@Override
		public String getPreference(String key) throws RemoteException {
			return contentObserver.getPreference(key);
		}

		@Override
		public void removePreference(String key) throws RemoteException {
			contentObserver.removePreference(key);
		}
		
		@Override
		public void setDensity(float value) throws RemoteException {
			// Updates the in-memory density and also saves it so that onStartCommand and the
			// screen-on receiver can restore it after a restart.
			Utils.density = value;
			SharedPreferences sp;
			if (Build.VERSION.SDK_INT > 10) {
				sp = getApplicationContext().getSharedPreferences(SERVICE_PREFS, Context.MODE_MULTI_PROCESS);
			} else {
				sp = getApplicationContext().getSharedPreferences(SERVICE_PREFS, Context.MODE_PRIVATE);
			}
			SharedPreferences.Editor edit = sp.edit();
			edit.putFloat("density", value);
			edit.commit();
		}
		
		@Override
		public void setAlarmForSync(String syncType, String nextSyncTime) throws RemoteException {
			Utils.logPB("EXEC ALARM: ---------- INTERFACE CONTENT OBSERVER");
			// Both arguments are required; if either is null the call does nothing.
			if(syncType != null && nextSyncTime != null)
			{
				try 
		    	{
					//converto la stringa in date
					SimpleDateFormat sdf = Config.ALARM_DATE_FORMAT;
					// The time is parsed only to check its format; a ParseException stops the call
					// before the alarm starts or the schedule is saved. The alarm itself starts
					// now and repeats at the computed interval.
					Date date = sdf.parse(nextSyncTime);
					Calendar cal = Calendar.getInstance();
					cal.setTime(date);
					long intervalLong = AlarmUtils.calculateSyncInterval();
					//setto l'alarm
					AlarmUtils.launchSyncAlarm(getApplicationContext(), 
							System.currentTimeMillis(),
							intervalLong);
						
					//salvo nelle preferenze l'informazione dell'avvenuto salvataggio dell'evento
					SharedPrefs.getInstance().setString("next_sync_schedule", nextSyncTime);
		    	} 
				catch (ParseException e) 
		    	{
					e.printStackTrace();
				}
				catch (Exception e) 
		    	{
					e.printStackTrace();
				}
			}
		}
		
	};
	
	/**
	 * Created during service construction, so it is bound to the main thread's looper, and each
	 * message is handed to a new worker thread. arg1 0 means the download failed and 1 means it
	 * succeeded with a list in obj.
	 */
	private Handler recentHandler = new Handler() {		
		
		@SuppressWarnings({ "unchecked"})
		@Override
		public void handleMessage(final Message msg) {

			System.gc();

			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {

					switch(msg.arg1) {
					case 0:
						Utils.log("###ContactService### lastUpload failed - retry=" + recentRetry);
						// Counts failures in this timer run. The first two failures wait
						// RETRY_PERIOD and start a new task that reports back to this same
						// handler; the third gives up.
						recentRetry++;
						if(recentRetry < 3)
						{
							try {
								Thread.sleep(RETRY_PERIOD);
							} catch (InterruptedException e) {
							}
							GetLastUploadTask notifyUploadTask = new GetLastUploadTask(recentHandler,getApplicationContext(), null, "3", false);
							notifyUploadTask.execute();
						}
						break;
					case 1:
						// Records the poll time only when a friend result already arrived in this
						// cycle.
						if(downloadFriend)
						{
							SharedPreferences pref;
							if (Build.VERSION.SDK_INT > 10) {
								pref = getApplicationContext().getSharedPreferences(SERVICE_PREFS, Context.MODE_MULTI_PROCESS);
							} else {
								pref = getApplicationContext().getSharedPreferences(SERVICE_PREFS, Context.MODE_PRIVATE);
							}

							SharedPreferences.Editor edit = pref.edit();
							edit.putLong("lastPollingTime", System.currentTimeMillis());
							edit.commit();
						}
						Utils.log("###ContactService### lastUpload ok");
						@SuppressWarnings("rawtypes")
						ArrayList data = (ArrayList)msg.obj;
						int notifiche = 0;
						int index = -1;
						boolean moreFriend = false;
						String userId = "";
						// Rows of type "C" are skipped. The first other row gives index and
						// userId, and moreFriend becomes true if any later counted row has a
						// different number. For example, rows C, X(111), X(111), X(222) give
						// notifiche 3, index 1, userId 111 and moreFriend true.
						for(int i = 0; i < data.size(); i++)
						{
							FileElem item = (FileElem)data.get(i);
							String riga = item.getTipoRiga();
							if(!riga.equalsIgnoreCase("C"))
							{
								if(index < 0) {
									index = i;
									userId = item.getContentNumber();
									moreFriend = false;
								}
								else if(!userId.equals(item.getContentNumber()))
									moreFriend = true;
								
								notifiche++;
							}
						}
						
						// Nothing is posted when every row is of type "C".
						if(notifiche > 0)
						{
							FileElem elem = (FileElem)data.get(index);
		
							// Posts only when the first row's notification id (GetLastUploadTask keeps it
							// in contentType) differs from the last one notified, so the same news is not
							// announced twice in a row.
							// contentId is updated only in memory here and reloaded from
							// lastIdNotifica on each start and screen-on.
							if(!elem.getContentType().equals(contentId))
							{
								contentId = elem.getContentType();
								String text = "";
								// The notice names the first sender, with a suffix when there are
								// others; if no name is found for the number, the generic text is
								// used instead.
								String nome = DetailMode.getContactNameFromId(getApplicationContext(), userId);
								if(nome != null && nome.length() > 0) {
									text = getString(R.string.contact_service_new_content_txt) + " " + nome;
									if(moreFriend)
										text += " e altri";
								}
								else
									text = getString(R.string.contact_service_generic_txt);
									
								postNotification(FORME, text, true);
							}
		
						}
						// Marks that this start's first news result has been handled.
						if(firstRecentRequest) {
							firstRecentRequest = false;
						}
							
						break;
					}

				}
			});
			t.start();
		}

		  
	};
	
	/**
	 * On each screen-on, reposts pending notices silently, shows the saved contacts-sync result,
	 * and reschedules polling from the saved settings.
	 */
	private final BroadcastReceiver wakeUpReceiver  = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
				Utils.log("###ContactService - receiver### phone wake up");
				
				if (Build.VERSION.SDK_INT > 10) {
					context.getSharedPreferences(SERVICE_PREFS, Context.MODE_MULTI_PROCESS);
				} else {
					context.getSharedPreferences(SERVICE_PREFS, Context.MODE_PRIVATE);
				}
				
				// Unreadable flags count as not pending.
				boolean perMe = false;
				try {
					perMe = Boolean.valueOf(contentObserver.getPreference("PendingNotificaPerMe"));
				} catch(Exception e) {}
				
				boolean friend = false;
				try {
					friend = Boolean.valueOf(contentObserver.getPreference("PendingNotificaFriends"));
				} catch(Exception e) {}
				
				// This flag is kept in SharedPrefs, not in the observer, and is set by code that
				// is not shown here.
				boolean rubrica = SharedPrefs.getInstance().getBoolean("PendingNotificaRubrica");
				
				if(perMe)
				{
					Utils.log("wakeUpReceiver: PendingNotificaPerMe");
					contentObserver.removePreference("PendingNotificaPerMe");
					String mess = getString(R.string.contact_service_generic_txt);
					// The reposted news notice uses the generic text, because the sender's name is
					// not stored.
					postNotification(FORME, mess, false);
				}
				if(friend)
				{
					Utils.log("wakeUpReceiver: PendingNotificaFriends");
					contentObserver.removePreference("PendingNotificaFriends");
					String text =  getString(R.string.contact_service_one_request);
					postNotification(FRIEND, text, false);
				}
				
				if(rubrica)
				{
					Utils.log("wakeUpReceiver: PendingNotificaRubrica");
					SharedPrefs.getInstance().removeString("PendingNotificaRubrica");
					String stato = SharedPrefs.getInstance().getString("sync_rubrica_status", null);
					// Status "3", or no status at all, shows nothing. Statuses 0, 2, 1 and 4 show
					// the success, failed, warning and first-sync-needed texts.
					if(stato != null && !stato.equalsIgnoreCase("3"))
					{
						if(stato.equalsIgnoreCase("0"))
						{
							SynchUtils.getInstance().deleteNotification();
							String addedSec = SharedPrefs.getInstance().getString("addedLastSync", null);
							String editedSec = SharedPrefs.getInstance().getString("editedLastSync", null);
							String deletedSec = SharedPrefs.getInstance().getString("deletedLastSync", null);
							
							String messageAdd = "", messageEdit = "", messageRemoved = "";
							
							boolean needComma = false;
							
							// Missing counts are treated as "0" so that the integer parsing below
							// has a value.
							if(addedSec == null)
								addedSec = "0";
							if(editedSec == null)
								editedSec = "0";
							if(deletedSec == null)
								deletedSec = "0";
							
							// Only counts above zero are shown, joined by commas. For example, 2
							// added, 1 edited and 0 deleted give the success text followed by "2
							// Nuovi contatti,1 modificati".
							if(new Integer(addedSec) > 0){
								messageAdd = addedSec + " Nuovi contatti";
								needComma = true;
							}
							
							if(new Integer(editedSec) > 0){
								if(needComma)
									messageEdit = ",";
								messageEdit += editedSec + " modificati";
								needComma = true;
							}
							
							if(new Integer(deletedSec) > 0){
								if(needComma)
									messageRemoved = ",";
								messageRemoved += deletedSec + " eliminati";
								needComma = true;
							}
	
							SynchUtils.getInstance().postNotification(10, context.getString(R.string.sync_rubrica_notif_success) + messageAdd + messageEdit + messageRemoved, false);
						}
						else if(stato.equalsIgnoreCase("2")){
							SynchUtils.getInstance().postNotification(10, context.getString(R.string.sync_rubrica_notif_failed), false);
						}
						else if(stato.equalsIgnoreCase("1")){
							SynchUtils.getInstance().postNotification(10, context.getString(R.string.sync_rubrica_notif_warning), false);
						}
						else if(stato.equalsIgnoreCase("4")){
							SynchUtils.getInstance().postNotification(10, context.getString(R.string.sync_rubrica_notif_failed_first_needed), false);
						}
					}
				}
				
				// Rebuilds the timer in the same way as a null-intent start, so any period and
				// quiet window saved by an earlier start intent apply again.
				if(updateTimer != null){
					updateTimer.cancel();
				}
					
				updateTimer = new Timer();
				
				SharedPreferences sp;
				if (Build.VERSION.SDK_INT > 10) {
					sp = getSharedPreferences(SERVICE_PREFS, Context.MODE_MULTI_PROCESS);
				} else {
					sp = getSharedPreferences(SERVICE_PREFS, Context.MODE_PRIVATE);
				}
				//setto i parametri del dispositivo
				Utils.density = sp.getFloat("density", 1.0f);

				period = sp.getLong("notificationPollingPeriod", UPDATE_PERIOD/3);
				from = sp.getString("noPollingFrom", "0");
				to = sp.getString("noPollingTo",  "0");
				
				// Reloads the last notified id from the stored preference; this also replaces the
				// in-memory value that recentHandler set.
				contentId = contentObserver.getPreference("lastIdNotifica");
				if(contentId == null)
					contentId = "";
				
				// Uses the same delay rule as onStartCommand: a poll that falls due while the
				// screen was off runs at once.
				long lastCall = sp.getLong("lastPollingTime", 0);
		    	// calcolo il tempo di attesa
				long now = System.currentTimeMillis();
				long delay = 0;
				if(now-lastCall < period)
					delay = period - (now-lastCall);

				DownloadManager.setContext(getApplicationContext());
				Utils.log("####ContactService- receiver#### update period = " + period + " delay = " + delay);
				
				MyTimerTask updateTask = new MyTimerTask();
				updateTimer.schedule(updateTask, delay, period);
				
				Utils.log("SYNC_NEEDED = true");
				
				final String timeInterval = SharedPrefs.getInstance().getString("syncType", null);
				// Re-arms the sync alarm with the saved schedule for the sync types "rw" and "rm".
				if(timeInterval != null && (timeInterval.equals("rw") || timeInterval.equals("rm")))
				{
					final String timeToRing = SharedPrefs.getInstance().getString("next_sync_schedule", null);
					setLocalAlarmForSync(timeInterval, timeToRing);
				}
		}
	};
	
	/**
	 * Re-arms the repeating contacts-sync alarm using the stored next_sync_schedule and then saves
	 * nextSyncTime. The callers shown here pass that stored value itself, so the saved value stays
	 * the same.
	 */
	private void setLocalAlarmForSync(String syncType, String nextSyncTime)
	{
		Utils.log("EXEC ALARM: ---------- PRIVATE CONTENT OBSERVER");
		if(syncType != null && nextSyncTime != null)
		{
			try 
	    	{
				//converto la stringa in date
				SimpleDateFormat sdf = Config.ALARM_DATE_FORMAT;
				// Only checks the argument's format; if it fails to parse, no alarm is launched
				// and nothing is saved.
				Date date = sdf.parse(nextSyncTime);
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				long intervalLong = AlarmUtils.calculateSyncInterval();
				
				long currentTime = System.currentTimeMillis();
				String nextSync = SharedPrefs.getInstance().getString("next_sync_schedule", null);
				// With no stored schedule, no alarm is launched, but nextSyncTime is still saved
				// below.
				if(nextSync != null)
				{
					SimpleDateFormat sdf1 = Config.ALARM_DATE_FORMAT;
					Date date1 = sdf1.parse(nextSync);
					Calendar cal1 = Calendar.getInstance();
					cal1.setTime(date1);
					long scheduledTime = cal1.getTimeInMillis();
					
					Utils.log("CURRENT TIME = " + currentTime + " - SCHEDULED TIME = " + scheduledTime);
					
					Utils.log("EXEC ALARM: ---------- PRIVATE CONTENT OBSERVER 2");
					
					// A stored time that has already passed starts the alarm now, and a future one
					// starts it at that time. For example, a schedule 2 hours ahead starts it
					// then, and both cases repeat at intervalLong.
					if(currentTime > scheduledTime)
					{
						//setto l'alarm
						AlarmUtils.launchSyncAlarm(getApplicationContext(), 
								System.currentTimeMillis(),
								intervalLong);
					}
					else
						//setto l'alarm
						AlarmUtils.launchSyncAlarm(getApplicationContext(), 
								scheduledTime,
								intervalLong);
				}
					
				//salvo nelle preferenze l'informazione dell'avvenuto salvataggio dell'evento
				SharedPrefs.getInstance().setString("next_sync_schedule", nextSyncTime);
	    	} 
			catch (ParseException e) 
	    	{
				e.printStackTrace();
			}
			catch (Exception e) 
	    	{
				e.printStackTrace();
			}
		}
	}
}
