/*
 * Tablet main screen with five action-bar tabs, each backed by a fragment created on first
 * selection and later attached or detached. onCreate loads base URLs from preferences, builds the
 * tabs with MY CLOUD selected, registers for push until the server confirms, may start the
 * storage-offer and inactive-user flows, and starts the contact and sync services. onStart binds
 * ContactService and hands the binder to ContactSingleton, PhonebookManager and the Friend tab.
 * logout undoes all of this before opening AppStart; "timcloud_prefs" is the shared state most
 * steps read.
 */
package it.ixdevex.timcloud.tablet;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.facebook.android.Util;
import com.google.android.gcm.GCMRegistrar;
import com.lanbetec.media.DiskCache;
import com.lanbetec.media.advanced.CloudDataSource;
import com.twitter.android.TwitterApp;
import com.twitter.android.TwitterSession;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.AppStart;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.audioplayer.AudioPlayerService;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.FbUser;
import it.ixdevex.timcloud.contact.ContactService;
import it.ixdevex.timcloud.contact.IContactService;
import it.ixdevex.timcloud.data.ContactSingleton;
import it.ixdevex.timcloud.data.GalleryImageSingleton;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.facebook.SessionStore;
import it.ixdevex.timcloud.mediaimport.ImportDbAdapter;
import it.ixdevex.timcloud.mediaimport.MediaImportService;
import it.ixdevex.timcloud.synchro.MediaDbAdapter;
import it.ixdevex.timcloud.synchro.SynchroService;
import it.ixdevex.timcloud.task.ListOfferteAttivabiliTask;
import it.ixdevex.timcloud.task.SendIOSTokenTask;
import it.ixdevex.timcloud.uploader.UploadDbAdapter;
import it.ixdevex.timcloud.uploader.UploadService;
import it.ixdevex.timcloud.util.InactiveUserStateDialogsManager;
import it.ixdevex.timcloud.util.ResultManagement;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timphonebook.PhonebookManager;
import it.ixdevex.timphonebook.utils.AlarmUtils;
import it.ixdevex.timphonebook.utils.dbPreferences.PhonebookPrefsProvider;

/**
 * Schermata principale del tablet, il corrispettivo di TabApp: tab della action bar 0 profilo
 * (vista con la foto dell'utente), 1 MY CLOUD, 2 PER ME, 3 FRIENDS, 4 NEWS. Lega ContactService
 * e gestisce logout e registrazione alle notifiche push come TabApp.
 */
public class TIMCloudActivity extends Activity implements ActionBar.TabListener, ResultManagement.ISessionCheck {

	public static final int SETTINGS_FOR_RESULT = 2;

	/**
	 * Parallel to LABELS: index i is both the tab position and the fragment tag, so the Friend
	 * fragment is found with tag "3".
	 */
	private static final Class<?>[] TABS = {Profile.class, MyCloud.class, ForMe.class, Friend.class, WhatsNew.class};
	private static final String[] LABELS = {"PROFILO", "MY CLOUD", "PER ME", "FRIENDS", "NEWS"};

	private IContactService remoteService;
	private ServiceConnection remoteServiceConnection;
	/**
	 * Set through setSession; while true, onCreate does not launch the offers task.
	 */
	private boolean session_check_storage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Static state for later calls: display density, the download context and three base URLs,
		// each empty when not yet stored.
		Utils.density = getResources().getDisplayMetrics().density;
		DownloadManager.setContext(getApplicationContext());
		SharedPreferences prefs = getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
		Utils.setContentBaseUrl(prefs.getString("defaultBaseUrl", ""));
		Utils.setFacebookBaseUrl(prefs.getString("facebookBaseUrl", ""));
		Utils.setSharingUrl(prefs.getString("sharingUrl", ""));

		ActionBar bar = getActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// The profile tab uses a custom layout instead of plain text, so its label is written into
		// that layout's TextView.
		ActionBar.Tab tabProfile = bar.newTab().setCustomView(R.layout.t_myfriend_actionbar).setTabListener(this);
		((TextView) tabProfile.getCustomView().findViewById(R.id.nameProfileTab)).setText(LABELS[0]);
		// Added without selection; the loop then selects index 1, so MY CLOUD opens first and its
		// onTabSelected creates the first fragment.
		bar.addTab(tabProfile, false);
		for (int i = 1; i < TABS.length; i++)
			bar.addTab(bar.newTab().setText(LABELS[i]).setTabListener(this), i == 1);

		// prefs_gcm_sent is written by checkForGCM's handler from the server reply, so
		// registration is attempted at every start until the server reports success.
		if (!prefs.getBoolean("prefs_gcm_sent", false))
			checkForGCM();

		// spazio quasi esaurito: offerte, una volta per sessione (porta alla tab del profilo)
		if (ResultManagement.checkStorage80ThresholdForMessage(prefs.getString("storage", ""),
				prefs.getString("maxstorage", ""), prefs.getString("oldStorage", "0"), prefs)) {
			// The offers list is fetched asynchronously and handed to OfferteHandler together with
			// the bar and profile tab.
			if (!session_check_storage)
				new ListOfferteAttivabiliTask(this, new ResultManagement.OfferteHandler(this, bar, tabProfile)).execute();
		} else
			prefs.edit().remove("app_check_storage").commit();

		// The flag is cleared right after showing, so the dialog appears once for each login that
		// set it, not at every recreation.
		if (FbUser.isUserInInactiveState() && prefs.getBoolean("show_inactive_message_after_login", false)) {
			new InactiveUserStateDialogsManager(this, bar, tabProfile).showDialogAtEntrance();
			prefs.edit().putBoolean("show_inactive_message_after_login", false).commit();
		}

		// ContactService is started only when not already running, and it keeps running after
		// unbinding; SynchroService receives a start request every time.
		if (!isServiceRunning(ContactService.class.getName()))
			startService(contactServiceIntent());
		startService(new Intent(this, SynchroService.class));
	}

	/**
	 * Compares fully qualified class names, so callers pass getName(), as onCreate does.
	 */
	private boolean isServiceRunning(String serviceName) {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
			if (serviceName.equals(service.service.getClassName()))
				return true;
		return false;
	}

	/** ContactService con i parametri del polling delle notifiche (12 ore se non impostato). */
	private Intent contactServiceIntent() {
		SharedPreferences prefs = getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
		// The same intent is used for starting and for binding, so both carry the same polling
		// extras; the quiet-hour bounds stay null when unset.
		Intent i = new Intent(this, ContactService.class);
		i.putExtra("notificationPollingPeriod", prefs.getLong("notificationPollingPeriod", 3600000L * 12));
		i.putExtra("noPollingFrom", prefs.getString("noPollingFrom", null));
		i.putExtra("noPollingTo", prefs.getString("noPollingTo", null));
		return i;
	}

	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// The tab position doubles as the fragment tag, so a fragment built once is reattached
		// after being detached instead of recreated.
		String tag = Integer.toString(tab.getPosition());
		Fragment f = getFragmentManager().findFragmentByTag(tag);
		// Fragment.instantiate builds the class named in TABS and needs a public no-argument
		// constructor.
		if (f == null)
			ft.add(android.R.id.content, Fragment.instantiate(this, TABS[tab.getPosition()].getName()), tag);
		else
			ft.attach(f);
	}

	/**
	 * Detaching keeps the fragment and its state in the manager, so the next selection only
	 * reattaches it.
	 */
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		Fragment f = getFragmentManager().findFragmentByTag(Integer.toString(tab.getPosition()));
		if (f != null)
			ft.detach(f);
	}

	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	public int getCurrentTab() {
		return getActionBar().getSelectedNavigationIndex();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onStop: cache handling and the tab-page flag are active only while this
		// activity is visible.
		DownloadManager.startCacheHandle();
		Utils.setTabPageActive(true);
		// Called at every start, but returns at once after the first binding, since the connection
		// object is kept until onDestroy.
		bindService();
	}

	@Override
	protected void onStop() {
		super.onStop();
		DownloadManager.stopCacheHandle();
		Utils.setTabPageActive(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// remoteServiceConnection is assigned only in bindService and never reset, so the activity
		// holds one binding for its whole life.
		if (remoteServiceConnection != null)
			unbindService(remoteServiceConnection);
	}

	public void setSession(boolean session) {
		session_check_storage = session;
	}

	/**
	 * Null until onServiceConnected runs and again after a disconnect, so callers must check.
	 */
	public IContactService getRemoteService() {
		return remoteService;
	}

	/** Lega ContactService, una volta sola per connessione. */
	public void bindService() {
		if (remoteServiceConnection != null)
			return;
		remoteServiceConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder boundService) {
				// The binder is wrapped as the AIDL interface; density and the stored username are
				// pushed first, and a RemoteException is only logged so the remaining steps still
				// run.
				remoteService = IContactService.Stub.asInterface(boundService);
				try {
					remoteService.setDensity(Utils.density);
					remoteService.setPersonalNumber(getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE).getString("username", ""));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// Initial contact loading runs on its own thread with a forced cache refresh,
				// while PhonebookManager and the Friend fragment get the service at once.
				new Thread(new Runnable() {
					public void run() {
						ContactSingleton.getInstance().setForceUpdateCache(true);
						ContactSingleton.getInstance().loadInitialData(TIMCloudActivity.this, remoteService);
					}
				}).start();
				PhonebookManager.getInstance().initialize(remoteService);
				// If the FRIENDS tab has not been opened yet there is no fragment with tag "3" and
				// nothing is passed.
				Fragment friend = getFragmentManager().findFragmentByTag("3");
				if (friend != null)
					((Friend) friend).setRemoteService(remoteService);
			}

			public void onServiceDisconnected(ComponentName className) {
				// Only the reference is cleared; the connection object stays, so bindService will
				// not bind again.
				remoteService = null;
			}
		};
		// BIND_AUTO_CREATE creates the service if it is not running.
		bindService(contactServiceIntent(), remoteServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Come il logout di TabApp: rifiutato durante un'operazione sulla rubrica; altrimenti chiude la
	 * sessione, ferma i servizi, svuota cache, basi dati e sessioni social e torna ad AppStart.
	 */
	public void logout() {
		// While a phonebook task is running and still valid, logout only shows a warning and
		// nothing is cleared.
		PhonebookManager pm = PhonebookManager.getInstance();
		if (!pm.getCurrentTaskOperation().equals(PhonebookManager.NO_TASK_IN_PROGRESS) && pm.isCurrentTaskOperationValid()) {
			new AlertDialog.Builder(this).setTitle("ATTENZIONE").setMessage(getString(R.string.logout_warning_phonebook_operations_in_progress))
					.setPositiveButton("CHIUDI", null).show();
			return;
		}
		// The session is closed and the listed notifications dismissed before any local data is
		// erased.
		AuthenticationProxy.getInstance().logOut();
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		for (int id : new int[] {10001, 20002, 10002, 10004})
			notificationManager.cancel(id);
		AlarmUtils.cancelSyncAlarm();
		// File caches are deleted on a separate thread, so the rest of logout does not wait for
		// them.
		new Thread() {
			public void run() {
				DownloadManager.clearCache();
				CloudDataSource.sThumbnailCache.deleteAll();
				new DiskCache("").deleteAll();
			}
		}.start();

		// Contact caches and tables are wiped, gallery and player observers detached and their
		// caches cleared, then the updating flag is reset.
		ContactSingleton contacts = ContactSingleton.getInstance();
		contacts.clearContactsCache();
		contacts.eraseCacheTable();
		contacts.eraseTableTmpCache();
		contacts.eraseNotifTable();
		contacts.localResetIgnored();
		contacts.erasePrefsTable();
		GalleryImageSingleton.getInstance().deleteObservers();
		GalleryImageSingleton.getInstance().clearImageCache();
		MediaPlayerSingleton.getInstance().deleteObservers();
		MediaPlayerSingleton.getInstance().clearCache();
		contacts.setUpdatingData(false);

		// A Facebook session is restored only to be logged out; if logout throws or does not
		// return "true", cookies are cleared instead.
		Facebook mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		SessionStore.restore(mFacebook, getApplicationContext());
		if (mFacebook.isSessionValid()) {
			String logoutResult = "false";
			try {
				logoutResult = mFacebook.logout(getApplicationContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
			SessionStore.clear(getApplicationContext());
			if (!logoutResult.equals("true"))
				Util.clearCookies(getApplicationContext());
		}
		// A stored Twitter access token is reset and cookies cleared.
		if (new TwitterApp(getApplicationContext()).hasAccessToken()) {
			new TwitterSession(this).resetAccessToken();
			Util.clearCookies(getApplicationContext());
		}

		// Only the polling keys are removed from servicePreferences; the other two preference
		// files are cleared entirely.
		getSharedPreferences("servicePreferences", Context.MODE_MULTI_PROCESS).edit().remove("lastPollingTime")
				.remove("cacheToUpdate").remove("update_available").commit();
		getSharedPreferences("ObserverPrefs", Context.MODE_PRIVATE).edit().clear().commit();
		getSharedPreferences("timcloud_import_prefs", Context.MODE_PRIVATE).edit().clear().commit();
		// After these two calls ContactSingleton is not used again in this method.
		contacts.closeDB();
		contacts.destroy();

		// Services are stopped before AppStart opens; finish only schedules closing, so the rest
		// of the method still runs in this call.
		for (Class<?> service : new Class<?>[] {AudioPlayerService.class, ContactService.class, SynchroService.class,
				MediaImportService.class, UploadService.class})
			stopService(new Intent(this, service));
		startActivity(new Intent(this, AppStart.class));
		finish();

		// A pending database copy task is cancelled, and any exception is ignored so cleanup
		// continues.
		try {
			if (pm.getCopyDbTask() != null)
				pm.getCopyDbTask().cancel(true);
		} catch (Exception e) {
		}
		pm.reset();
		// Each adapter is opened only if closed, erased and closed again; failures in the media,
		// import and upload databases are ignored so one failing database does not stop the
		// others.
		it.ixdevex.timphonebook.contact.ContactDbAdapter dbAdapter = new it.ixdevex.timphonebook.contact.ContactDbAdapter(getApplicationContext());
		if (!dbAdapter.isDbOpen())
			dbAdapter.open();
		dbAdapter.eraseAllTimPhonebookTables();
		dbAdapter.close();
		// With no selection the provider is asked to remove all its rows.
		getContentResolver().delete(PhonebookPrefsProvider.CONTENT_URI, null, null);
		try {
			MediaDbAdapter adapter = new MediaDbAdapter(getApplicationContext());
			if (!adapter.isDbOpen())
				adapter.open();
			adapter.eraseAllTables();
			adapter.close();
		} catch (Exception e) {
		}
		try {
			ImportDbAdapter adapter = new ImportDbAdapter(getApplicationContext());
			if (!adapter.isDbOpen())
				adapter.open();
			adapter.eraseAllTables();
			adapter.close();
		} catch (Exception e) {
		}
		try {
			UploadDbAdapter adapter = new UploadDbAdapter(getApplicationContext());
			if (!adapter.isDbOpen())
				adapter.open();
			adapter.eraseAllTables();
			adapter.close();
		} catch (Exception e) {
		}
		// The GCM registration is dropped last, without telling the server as disableGCM does.
		GCMRegistrar.unregister(this);
	}

	/** Registrazione push: senza id si chiede a GCM, altrimenti l'id va al server con flag Y. */
	public void checkForGCM() {
		// These GCM checks throw when the device or manifest cannot support push, before any
		// registration is attempted.
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		final String regId = GCMRegistrar.getRegistrationId(this);
		// No id yet: registration is requested and the method returns with prefs_gcm_sent unset,
		// so the next onCreate calls it again.
		if (regId.equals("")) {
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			return;
		}
		// The id is stored, then sent with flag "Y"; the handler stores prefs_gcm_sent as true
		// only when arg1 is 1, so a failed send is repeated at the next start.
		getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE).edit().putString("pref_gcm_reg", regId).commit();
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE).edit().putBoolean("prefs_gcm_sent", msg.arg1 == 1).commit();
			}
		};
		new SendIOSTokenTask(handler, getApplicationContext(), regId, deviceIdentifier(), "Y").execute();
	}

	/** Disattivazione push: si annulla la registrazione e lo si comunica al server con flag N. */
	public void disableGCM() {
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		final String regId = GCMRegistrar.getRegistrationId(this);
		// Without an id there is nothing to unregister or report.
		if (regId.equals(""))
			return;
		GCMRegistrar.unregister(this);
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// Only logs the outcome: "ok" for arg1 1, otherwise the message object.
				Utils.log("#GCM, deregistrazione: " + (msg.arg1 == 1 ? "ok" : msg.obj));
			}
		};
		new SendIOSTokenTask(handler, getApplicationContext(), regId, deviceIdentifier(), "N").execute();
	}

	/** Lo stesso identificativo di TabApp: id del dispositivo con suffisso fisso. */
	private String deviceIdentifier() {
		// If getDeviceId returns null, string concatenation makes the identifier start with
		// "null".
		return ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId() + "pippotopolino";
	}
}
