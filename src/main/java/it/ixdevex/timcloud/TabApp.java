/*
 * Hosts the main four-tab screen: a TabHost kept in step with a ViewPager by the nested
 * TabsAdapter, showing the MY CLOUD, PER ME, NEWS and FRIENDS fragments. onCreate checks the
 * stored token and loads base URLs. It then either launches the first-run wizard or starts
 * normally, starting the contact, synchro and media import services and the tasks whose Handlers
 * fill tab titles and shared singletons. onStart binds the contact service, whose remote interface
 * then reaches the contacts loader, the phonebook manager and the friends fragment. Menu and
 * back-key events go to the current fragment, and logout tears down sessions, caches, databases,
 * services and push registration.
 */
package it.ixdevex.timcloud;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.example.android.actionbarcompat.ActionBarActivity;
import com.facebook.android.Facebook;
import com.facebook.android.Util;
import com.lanbetec.media.DiskCache;
import com.lanbetec.media.advanced.CloudDataSource;
import com.google.android.gcm.GCMRegistrar;
import com.twitter.android.TwitterApp;
import com.twitter.android.TwitterSession;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.adapter.CustomDialogAdapter;
import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.CircleElem;
import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.beans.FbUser;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.contact.ContactDbAdapter;
import it.ixdevex.timcloud.contact.ContactService;
import it.ixdevex.timcloud.contact.IContactService;
import it.ixdevex.timcloud.data.ContactSingleton;
import it.ixdevex.timcloud.data.GalleryImageSingleton;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.facebook.SessionEvents;
import it.ixdevex.timcloud.facebook.SessionStore;
import it.ixdevex.timcloud.fragment.FriendsFragment;
import it.ixdevex.timcloud.fragment.MyCloudFragment;
import it.ixdevex.timcloud.fragment.PerMeFragment;
import it.ixdevex.timcloud.fragment.WhatsNewFragment;
import it.ixdevex.timcloud.gallery.ui.GallerySearchActivity;
import it.ixdevex.timcloud.mediaimport.ImportDbAdapter;
import it.ixdevex.timcloud.mediaimport.MediaImportService;
import it.ixdevex.timcloud.synchro.MediaDbAdapter;
import it.ixdevex.timcloud.synchro.SynchroService;
import it.ixdevex.timcloud.task.GetCirclesTask;
import it.ixdevex.timcloud.task.GetCountersTask;
import it.ixdevex.timcloud.task.GetLovedContentsTask;
import it.ixdevex.timcloud.task.ImportRubricaTask2;
import it.ixdevex.timcloud.task.ListOfferteAttivabiliTask;
import it.ixdevex.timcloud.task.LoginChoseTask;
import it.ixdevex.timcloud.task.SendIOSTokenTask;
import it.ixdevex.timcloud.uploader.UploadDbAdapter;
import it.ixdevex.timcloud.util.InactiveUserStateDialogsManager;
import it.ixdevex.timcloud.util.ResultManagement;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.CustomAlertDialog;
import it.ixdevex.timphonebook.PhonebookManager;
import it.ixdevex.timphonebook.utils.AlarmUtils;
import it.ixdevex.timphonebook.utils.SharedPrefs;
import it.ixdevex.timphonebook.utils.dbPreferences.PhonebookPrefsProvider;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;

/**
 * Also observes ImportRubricaTask2 through update, and receives the storage-offer session flag
 * through ISessionCheck.setSession.
 */
public class TabApp extends ActionBarActivity implements Observer, ResultManagement.ISessionCheck {
	private static final String LOG_TAG = "TabApp";

	/**
	 * Tab strip whose tags ("MY CLOUD", "PER ME", "NEWS", "FRIENDS") are compared as strings in
	 * dispatchKeyEvent and onResume; its tab indicator children 1 to 3 hold the title views that
	 * the counters rewrite.
	 */
	TabHost mTabHost;

	/**
	 * Owns the fragment list; getFragment indexes 0 to 3 follow the tab order set in initTabs.
	 */
	TabsAdapter mTabsAdapter;

	ViewPager mViewPager;

	private Facebook mFacebook;

	/**
	 * Static; reset in onCreate, set when the FRIENDS tab is shown in TabsAdapter.onTabChanged or
	 * after an asynchronous friend open, and read by manageCurrentFriend to pick the direct or
	 * background path.
	 */
	private static boolean friendsClicked;

	/**
	 * Request codes compared in onActivityResult.
	 */
	private static int WIZARD_FOR_RESULT = 1, SETTINGS_FOR_RESULT = 2;
	private final String nullString = "null";

	int currentFlipperIndex;

	final NetworkStausReceiver networkStatus = new NetworkStausReceiver();

	/**
	 * Non-null once bindService has run; releaseService only unbinds when it is set.
	 */
	private ContactRemoteServiceConnection remoteServiceConnection = null;
	/**
	 * Remote contact service, set in onServiceConnected and nulled in onServiceDisconnected;
	 * several paths fall back to the local ContactDbAdapter when it is null.
	 */
	private IContactService remoteService;

	/**
	 * Bundle key under which session_check_storage survives activity recreation.
	 */
	private static final String AVAILABLE_SPACE_CHECK = "available_space_check";

	/**
	 * When true, onCreate skips the offers request after the storage check; set from setSession or
	 * from the saved Bundle.
	 */
	private boolean session_check_storage = false; 

	/**
	 * Set at the start of onDestroy and returned by isDestroyed.
	 */
	private boolean isDestroyed;

	/**
	 * True when this instance launched the first-run wizard; counter updates are then skipped and
	 * the service connection notifies the wizard by broadcast.
	 */
	private boolean showWizard = false;
	private Timer loginTimer;

	/**
	 * Phone numbers loaded in onResume from the contact database; the SIM menu entry only stays
	 * when the list holds two or more.
	 */
	private ArrayList<String> simList;
	/**
	 * Static record of whether notificationReceiver is registered, so the settings result
	 * registers or unregisters it only on an actual change.
	 */
	private static boolean notificationReceiverStatus = false;

	/**
	 * Time of the last ignored back press or of the last onResume; back presses within
	 * backPressTimeout, 1000 ms, of it are swallowed.
	 */
	private long lastBackPressTime = 0;
	private int backPressTimeout = 1000;

	/**
	 * Phonebook sync status taken from a new Intent in onNewIntent and consumed in onResume.
	 */
	private String syncRubricaStatus;
	/**
	 * Set by notificationReceiver from the perMe extra and consumed by countersHandler, which
	 * resets the PER ME fragment once new counters arrive.
	 */
	private boolean updatePerME;

	/**
	 * Receives GetCirclesTask results; arg1 of 1 means success and the circle list in obj is
	 * stored through Utils, any other result is ignored.
	 */
	private Handler circlesHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 1) {
				List<CircleElem> data = (List<CircleElem>) msg.obj;
				Utils.setCircleData(data);
			}
		}

	};

	/**
	 * Registered for "GCM_notification_action" broadcasts. Each one refreshes the tab counters;
	 * when the perMe extra is missing or false the FRIENDS fragment also reloads friends and
	 * circles.
	 */
	private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive( Context context,  Intent intent ) {
			// Kept in a field because countersHandler, which runs later when GetCountersTask
			// completes, reads it.
			updatePerME = intent.getBooleanExtra("perMe",false);
			GetCountersTask counterstask = new GetCountersTask(countersHandler, getApplicationContext());
			counterstask.execute();

			if (!updatePerME) {
				FriendsFragment tabx = (FriendsFragment)mTabsAdapter.getFragment(3);
				if (tabx != null)
					tabx.updateFriendsAndCircles();
			}
		}
	};

	/**
	 * Turns stored counters into tab titles after GetCountersTask reports arg1 of 1; the counters
	 * are read from timcloud_prefs, not from the message. A catch-all keeps missing tab views or
	 * fragments from crashing the UI thread.
	 */
	private Handler countersHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Nothing is updated while the wizard launched by this instance is showing.
			if (msg.arg1 == 1)
				if (!showWizard)
					try {
						SharedPreferences prefs = getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
						int given = prefs.getInt("givenItemsCounter", 0), likes = prefs.getInt("likesCounter", 0), wanted = prefs.getInt("wantedCounter", 0);
						int whatsnew = prefs.getInt("whatsNewCounter", 0);
						// Example: given 40, likes 50 and wanted 20 make 110, shown as "PER ME
						// (99+)"; a total of 0 leaves the title text as it was.
						int per_me = given + likes + wanted;

						if (per_me > 0) {
							// Indicator child 1 is the PER ME view inflated by createTabView,
							// holding the tabsText label.
							TextView title = (TextView) mTabHost.getTabWidget().getChildTabViewAt(1).findViewById(R.id.tabsText);
							String txt = " (" + per_me + ")"; 
							if (per_me > 99)
								txt = " (99+)";
							title.setText("PER ME" + txt);
						}

						if (whatsnew > 0) {
							TextView title = (TextView) mTabHost.getTabWidget().getChildTabViewAt(2).findViewById(R.id.tabsText);
							String txt = " (" + whatsnew + ")"; 
							if (whatsnew > 99)
								txt = " (99+)";
							title.setText("NEWS" + txt);
						}

						int ff = 1;

						if (ff > 0) {
							// The FRIENDS title is written by the fragment itself, and only once
							// that fragment exists.
							FriendsFragment tabx = (FriendsFragment)mTabsAdapter.getFragment(3);
							TextView title = (TextView) mTabHost.getTabWidget().getChildTabViewAt(3).findViewById(R.id.tabsText);
							if (tabx != null) {
								tabx.setNewNotificheNumber(title);
								title.invalidate();
							}
						}

						// Consumes the flag set by notificationReceiver: the PER ME fragment is
						// marked for a first-start reload and its values reset, then the flag is
						// cleared so later counter updates skip this step.
						if (updatePerME) {
							updatePerME = false;
							PerMeFragment fragment = (PerMeFragment)mTabsAdapter.getFragment(1);
							if (fragment != null) {
								fragment.setFirstStart(true);
								fragment.resetValues();
							}
						}

					} catch (Exception e) {

					}
		}

	};




	/**
	 * Starts with the action-bar items of other tabs hidden; TabsAdapter.onTabChanged and
	 * onPrepareOptionsMenu show the ones for the selected tab later.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		Utils.log("TABAPP onPostCreate");
		super.onPostCreate(savedInstanceState);

		// nascondiamo il pulsante home
		getActionBarHelper().setHomeButtonVisible(false);

		// togliamo il menu inviti
		getActionBarHelper().setActionBarItemVisibility(R.id.menu_inviti, View.GONE);

		// togliamo il menu notifiche
		getActionBarHelper().setActionBarItemVisibility(R.id.menu_notif, View.GONE);

		// togliamo il menu notifiche
		getActionBarHelper().setActionBarItemVisibility(R.id.menu_new_notif, View.GONE);

		// togliamo il menu del pulsate +
		getActionBarHelper().setActionBarItemVisibility(R.id.menu_add_group, View.GONE);
	}


	/**
	 * The receiver is registered before the token check, so it is already registered even when
	 * that check finishes the activity; onDestroy unregisters it in that case too. Tabs are built
	 * before the saved tab is restored and before any handler reads the tab widget.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Utils.log("TABAPP onCreate");
		Utils.logPB("TABAPP onCreate, this = " + this.toString());

		try {
			// Registration may also happen from the settings result; an IllegalArgumentException
			// here is ignored and the static status is set true either way.
			registerReceiver(notificationReceiver, new IntentFilter("GCM_notification_action"));
		} catch (IllegalArgumentException e) {

		}
		notificationReceiverStatus = true;
		Utils.log("#GCM: notificationReceiver REGISTERED");
		
		// recuperiamo la densità dello schermo
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Stored globally and passed to the contact service later in onServiceConnected.
		Utils.density = dm.density;

		Utils.log("TABAPP: density=" + Utils.density);

		setContentView(R.layout.fragment_tabs_pager);

		mTabHost = (TabHost)findViewById(android.R.id.tabhost);
		mTabHost.setup();

		updatePerME = false;


		// API 14 and above get the dark vertical divider and the unselected tab background; older
		// versions get the plain divider.
		if (Build.VERSION.SDK_INT > 13){
			mTabHost.getTabWidget().setDividerDrawable(R.drawable.divider_vertical_dark);
			mTabHost.getTabWidget().setBackgroundResource(R.drawable.tab_bg_unselected);
		}
		else
			mTabHost.getTabWidget().setDividerDrawable(R.drawable.divider);

		mViewPager = (ViewPager)findViewById(R.id.pager);
		// With four pages and a limit of 3, every page stays within range of the current one, so
		// the pager creates and keeps all four fragments, which getFragment depends on.
		mViewPager.setOffscreenPageLimit(3);

		DownloadManager.setContext(getApplicationContext());

		// Connectivity changes go to NetworkStausReceiver, and the offline error flag starts
		// cleared.
		registerReceiver(networkStatus, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		Utils.setOfflineErrorShown(false);

		friendsClicked = false;

		MediaPlayerSingleton.getInstance();

		SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);

		// Without a token the activity finishes and returns at once; no tab, task or service below
		// is set up.
		try {
			AuthenticationProxy.getSimpleToken();
		} catch (AuthenticationException e1) {
			Utils.logError("Errore durante il reperimento del token", e1);
			this.finish();
			return;
		}

		// Base URLs saved in timcloud_prefs are copied into Utils, with an empty default for a
		// missing key.
		Utils.setContentBaseUrl(prefs.getString("defaultBaseUrl", ""));
		Utils.setFacebookBaseUrl(prefs.getString("facebookBaseUrl", ""));
		Utils.setSharingUrl(prefs.getString("sharingUrl", ""));

		// The SD-card alert shows at most once: showSDCardError defaults to true and becomes false
		// either when a card is present or when the alert is shown.
		if (it.ixdevex.downloader.util.Utils.isSdPresent(false)){
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("showSDCardError", false);
			edit.commit();
		}
		else if (prefs.getBoolean("showSDCardError", true)){
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("showSDCardError", false);
			edit.commit();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.tabapp_sdcard_error);
			builder.setTitle(R.string.albumlistactivity_errore_msg_tit2);
			builder.setNegativeButton(getString(R.string.info_btn_close), null);
			builder.show();
		}



		boolean first_start = prefs.getBoolean("first_start", true);

		boolean wizard_complete = prefs.getBoolean("wizard_complete", false);
		boolean wizard_is_open = prefs.getBoolean("wizard_is_open", false);


		boolean fromVersion = prefs.getBoolean("version2.0", false);
		boolean from20to21Message = prefs.getBoolean("from20to21Message", false);

		// Example: a first launch has first_start defaulting to true and wizard_is_open false, so
		// the else branch runs the wizard; a launch after wizard result 0 has first_start false
		// and wizard_complete true, so it takes this branch.
		if ((!first_start && wizard_complete) || wizard_is_open) {

			// One-time help screen for client versions starting with "1.4" that already carry the
			// version2.0 flag and have not had the message; otherwise GCM registration is retried
			// on each start until prefs_gcm_sent is true.
			if (Utils.CLIENT_VERSION.startsWith("1.4") && fromVersion && !from20to21Message) {
				showWizard = false;
				buildHelpDialog("1");
			}
			else 
				if (!prefs.getBoolean("prefs_gcm_sent", false))
					checkForGCM();

		}
		else {

			//Attivazione dello SdCard Mounty
			DownloadManager.controlSD();	

			// wizard_is_open is saved before launching, so a restart while the wizard is pending
			// takes the normal branch instead of launching a second wizard.
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("first_start", false);
			edit.putBoolean("wizard_complete", false);
			edit.putBoolean("wizard_is_open", true);
			edit.commit();
			showWizard = true;
			Intent intent = new Intent(this, WizardPrefActivity.class);
			intent.putExtra("modal", true);
			startActivityForResult(intent, WIZARD_FOR_RESULT);
			checkForGCM();
		}


		// Written on every start after the check above, so the 1.4 help screen can appear only
		// once.
		SharedPreferences.Editor editMex = prefs.edit();
		editMex.putBoolean("from20to21Message", true);
		editMex.commit();

		// The phonebook task state is reset here only when both crash flags are set;
		// onServiceConnected clears each flag on its own.
		boolean hasCrash = prefs.getBoolean("crashHappened", false);
		boolean hasCrashPhonebook = SharedPrefs.getInstance().getBoolean("crashHappened", false);
		if (hasCrash && hasCrashPhonebook) {
			SharedPrefs.getInstance().removeString("sync_rubrica_status");
			PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);
			SharedPrefs.getInstance().setBoolean("waitOperationsInProgress", false);
		}

		// Import notifications arrive in update; onDestroy removes this observer.
		ImportRubricaTask2.addObserver(this);

		initTabs();

		// Restores the selected tab by tag and the storage-check flag saved in
		// onSaveInstanceState.
		if (savedInstanceState != null){
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
			session_check_storage = savedInstanceState.getBoolean(AVAILABLE_SPACE_CHECK);
		}


		String actualStorage = prefs.getString("storage", "");
		String maxStorage = prefs.getString("maxstorage", "");
		String oldStorage = prefs.getString("oldStorage", "0");

		SharedPreferences.Editor editStorage = prefs.edit();
		Utils.log("CONTROLLO_STORAGE", "TabApp - old : " + oldStorage + " actual: " + actualStorage + " max : " + maxStorage);

		// When the storage check returns true and this session has not handled it yet, the
		// activatable offers are fetched and passed to OfferteHandler; when it returns false,
		// app_check_storage is removed.
		if (ResultManagement.checkStorage80ThresholdForMessage(actualStorage, maxStorage, oldStorage, prefs)){
			if (!session_check_storage) {
				// lancio la chiamata al task per la lettura delle offerte disponibili
				ResultManagement.OfferteHandler offerteHandler = new ResultManagement.OfferteHandler(this);

				ListOfferteAttivabiliTask listOfferteTask = new ListOfferteAttivabiliTask(
						this, offerteHandler);
				listOfferteTask.execute();
			}
		}
		else {
			editStorage.remove("app_check_storage");
			editStorage.commit();
		}


		boolean showingMessageAfterLogin = prefs.getBoolean("show_inactive_message_after_login", false);

		Utils.log("UserState", "TabApp - onCreate(), Preference per mostrare il messaggio di stato disattivo  = "+ showingMessageAfterLogin);


		// The inactive-user dialog shows once per login, because the preference is cleared right
		// after it appears.
		if(FbUser.isUserInInactiveState() && showingMessageAfterLogin ){

			InactiveUserStateDialogsManager inactiveDialog = new InactiveUserStateDialogsManager(this);
			inactiveDialog.showDialogAtEntrance();;

			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("show_inactive_message_after_login", false);
			editor.commit();

			Utils.log("UserState", "TabApp - onCreate(), Dialog per stato disattivo mostrato, preference per mostrare il messaggio di stato disattivo settata a false");

		}

		// ContactService is started with the polling settings only if no running service of that
		// class is found; the default period 3600000 × 12 ms is 12 hours.
		if(!isServiceRunning(ContactService.class.getName())){
			Utils.log("---//--- ContactService NON attivo");
			Utils.logPB("---//--- ContactService NON attivo");


			Intent i = new Intent(this, ContactService.class);

			long notificationPollingPeriod = prefs.getLong("notificationPollingPeriod", 3600000L * 12);
			String noPollingFrom = prefs.getString("noPollingFrom", null);
			String noPollingTo = prefs.getString("noPollingTo", null);

			i.putExtra("notificationPollingPeriod", notificationPollingPeriod);
			i.putExtra("noPollingFrom", noPollingFrom);
			i.putExtra("noPollingTo", noPollingTo);

			this.startService(i);
		}
		else {
			Utils.log("---//--- ContactService attivo");
			Utils.logPB("---//--- ContactService attivo");
		}
		
		// Circle loading and the rating-prompt bookkeeping run off the main thread; the dialog
		// itself is posted to the main looper.
		new Thread(new Runnable() {
			public void run() {
				GetCirclesTask task = new GetCirclesTask(circlesHandler, getApplicationContext(), true);
				task.execute();

				// Rating prompt, skipped for good once market_shown is true. The first launch
				// records first_access and the second records second_access. A later launch within
				// 7 days (604800000 ms) of the first, with no phonebook import running, shows the
				// prompt if the last "Non ora" was 14 or more days ago or never. Example: access
				// on day 0, day 1, then day 3 shows it and clears both access times.
				if (!prefs.getBoolean("market_shown", false)) {
					SharedPreferences.Editor edit = prefs.edit();
					long first = prefs.getLong("first_access", 0);
					Utils.log("#tab app first = "+first);
					if (first == 0) {
						edit.putLong("first_access", System.currentTimeMillis());
						edit.commit();
					} 
					else {
						long sec = prefs.getLong("second_access", 0);
						Utils.log("#tab app sec = "+sec);
						long now = System.currentTimeMillis();

						if (sec == 0) {
							edit.putLong("second_access", now);
							edit.commit();
						}
						else if (now - first < 604800000 && !ImportRubricaTask2.isRunning()) {
							long lastSeen = prefs.getLong("market_dialog_date", 0);
							if (now - lastSeen >= 604800000*2) {
								edit.remove("first_access");
								edit.remove("second_access");
								edit.commit();
								Handler h = new Handler(Looper.getMainLooper());
								h.post(new Runnable() {

									@Override
									public void run() {
										AlertDialog.Builder dialog = new AlertDialog.Builder(TabApp.this);
										dialog.setTitle(getString(R.string.app_name));
										dialog.setMessage(getString(R.string.tabapp_vote_app));

										dialog.setPositiveButton("Vota", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												// "Vota" and "no thanks" both stop future prompts;
												// "Non ora" only records the date used for the
												// 14-day spacing.
												edit.putBoolean("market_shown", true);
												edit.commit();
												String appPackageName = "it.ixdevex.timcloud";
												Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
												marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
												startActivity(marketIntent);
											}
										});
										dialog.setNeutralButton("Non ora", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												edit.putLong("market_dialog_date", System.currentTimeMillis());
												edit.commit();
											}
										});
										dialog.setNegativeButton(getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												edit.putBoolean("market_shown", true);
												edit.commit();
											}
										});

										dialog.show();
									}

								});
							}
						}
					}
				}
			}
		}).start();


		// Loads loved contents into the media singleton and refreshes the tab counters.
		manageLovedAndCounters();		

		//UPDATE DATABASE
		Intent synchro = new Intent(this, SynchroService.class);
		startService(synchro);

		//IMPORTAZIONE PROSEGUITA DAL SERVICE SE APPLICAZIONE VIENE CHIUSA
		ImportDbAdapter adapter = new ImportDbAdapter(getApplicationContext());
		adapter.openReadOnly();

		// If any media type's import state is 1 and MediaImportService is not among the running
		// services, the service is started again.
		int photo_state = Integer.valueOf(adapter.getPreference("foto_import_state", Integer.toString(0)));
		int video_state = Integer.valueOf(adapter.getPreference("video_import_state", Integer.toString(0)));
		int music_state = Integer.valueOf(adapter.getPreference("music_import_state", Integer.toString(0)));

		if (photo_state == 1 ||
				video_state == 1 ||
				music_state == 1)
		{
			Utils.log("MediaImport - something uploading");
			boolean trovato = false;
			ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if ("it.ixdevex.timcloud.mediaimport.MediaImportService".equals(service.service.getClassName())) {
					Utils.log("MediaImport - service is running");
					trovato = true;
					break;
				}
			}

			if (!trovato) {
				Intent i = new Intent(this, MediaImportService.class);
				startService(i);
			}
		}


		// The read-only adapter opened above is closed whether or not the service was started.
		adapter.close();
	}


	public boolean isSession_check_storage() {
		return session_check_storage;
	}

	public void setSession_check_storage(boolean session_check_storage) {
		this.session_check_storage = session_check_storage;
	}



	/**
	 * Tab order fixes the fragment indexes used throughout: 0 MY CLOUD, 1 PER ME, 2 NEWS, 3
	 * FRIENDS; each tag is also the tab label.
	 */
	private void initTabs() {
		mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);

		TabHost.TabSpec ts0 = setupTab(new TextView(this), "MY CLOUD");
		TabHost.TabSpec ts1 = setupTab(new TextView(this), "PER ME");
		TabHost.TabSpec ts2 = setupTab(new TextView(this), "NEWS");
		TabHost.TabSpec ts3 = setupTab(new TextView(this), "FRIENDS");

		mTabsAdapter.addTab(ts0, MyCloudFragment.class, null);
		mTabsAdapter.addTab(ts1, PerMeFragment.class, null);
		mTabsAdapter.addTab(ts2, WhatsNewFragment.class, null);
		mTabsAdapter.addTab(ts3, FriendsFragment.class, null);
	}

	/**
	 * Opens AboutActivity, passing the version extra.
	 */
	private void buildHelpDialog(String version) {
		Intent intent = new Intent(this, AboutActivity.class);
		intent.putExtra("version", version);
		startActivity(intent);
	}

	/**
	 * Starts two independent tasks: GetLovedContentsTask, whose handler splits loved files by type
	 * code ("a" music, "d" documents, "i" photos, "v" video, any other code dropped) into the
	 * media player singleton's lists, and GetCountersTask, answered by countersHandler.
	 */
	private void manageLovedAndCounters() {
		Handler loveHandler = new Handler() {
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				if (msg.arg1 == 1){
					ArrayList<FileElem> list = (ArrayList<FileElem>) msg.obj;
					ArrayList<FileElem> music = new ArrayList<FileElem>(),
							docs = new ArrayList<FileElem>(),
							video = new ArrayList<FileElem>(),
							photo = new ArrayList<FileElem>();


					for (int i=0; i<list.size(); i++) {
						FileElem item = list.get(i);
						if (item.getType().equalsIgnoreCase("a"))
							music.add(item);
						else if (item.getType().equalsIgnoreCase("d"))
							docs.add(item);
						else if (item.getType().equalsIgnoreCase("i"))
							photo.add(item);
						else if (item.getType().equalsIgnoreCase("v"))
							video.add(item);
					}

					MediaPlayerSingleton.getInstance().setLovedMusicPlaylist(music);
					MediaPlayerSingleton.getInstance().setLovedDocList(docs);
					MediaPlayerSingleton.getInstance().setLovedPhotoList(photo);
					MediaPlayerSingleton.getInstance().setLovedVideoList(video);
				}
			}
		};
		GetLovedContentsTask task = new GetLovedContentsTask(loveHandler, getApplicationContext(), "m", "d", true);
		task.execute();



		GetCountersTask counterstask = new GetCountersTask(countersHandler, getApplicationContext());
		counterstask.execute();
	}

	/**
	 * Compares the fully qualified class name with every running service reported by
	 * ActivityManager; returns false when none matches.
	 */
	private boolean isServiceRunning(String serviceName){
		Utils.log("---//--- serviceName "+serviceName);
		ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceName.equals(service.service.getClassName())) {
				Utils.log("---//--- TROVATO " + serviceName);
				return true;
			}
		}
		return false;
	}


	/**
	 * Item id 5 is added only when multi-user search is enabled, a flag onResume sets from the
	 * search preference; the SIM item is removed unless simList has at least two numbers.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Utils.log("TABAPP: onCreateOptionsMenu");

		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.main, menu);

		SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
		boolean enableSearch = prefs.getBoolean("multipleUserSearchEnabled", false);
		if (enableSearch)
			menu.add(0, 5, 0, getString(R.string.tabapp_menu_search)).setIcon(R.drawable.icn_search);

		if (simList == null || (simList != null && simList.size() <= 1))
			menu.removeItem(R.id.menu_simlist);


		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Utils.log("TABAPP: onPrepareOptionsMenu");

		// android 3.0+
		if (Build.VERSION.SDK_INT>=11) {

			if (mTabHost.getCurrentTab() == 0) {
				getActionBarHelper().setActionBarItemVisibility(R.id.menu_inviti, View.GONE);

				// togliamo il menu notifiche
				getActionBarHelper().setActionBarItemVisibility(R.id.menu_notif, View.GONE);

				// togliamo il menu notifiche
				getActionBarHelper().setActionBarItemVisibility(R.id.menu_new_notif, View.GONE);

				// togliamo il menu del pulsate +
				getActionBarHelper().setActionBarItemVisibility(R.id.menu_add_group, View.GONE);


			}
			else if(mTabHost.getCurrentTab() == 1) {
				getActionBarHelper().setActionBarItemVisibility(R.id.menu_upload, View.GONE);
				getActionBarHelper().setActionBarItemVisibility(R.id.menu_random, View.GONE);
				getActionBarHelper().setActionBarItemVisibility(R.id.menu_inviti, View.GONE);

				// togliamo il menu notifiche
				getActionBarHelper().setActionBarItemVisibility(R.id.menu_notif, View.GONE);

				// togliamo il menu notifiche
				getActionBarHelper().setActionBarItemVisibility(R.id.menu_new_notif, View.GONE);

				// togliamo il menu del pulsate +
				getActionBarHelper().setActionBarItemVisibility(R.id.menu_add_group, View.GONE);
			}
			else if(mTabHost.getCurrentTab() == 2) {

				getActionBarHelper().setActionBarItemVisibility(R.id.menu_upload, View.GONE);
				getActionBarHelper().setActionBarItemVisibility(R.id.menu_random, View.GONE);
				getActionBarHelper().setActionBarItemVisibility(R.id.menu_inviti, View.GONE);

				// togliamo il menu notifiche
				getActionBarHelper().setActionBarItemVisibility(R.id.menu_notif, View.GONE);

				// togliamo il menu notifiche
				getActionBarHelper().setActionBarItemVisibility(R.id.menu_new_notif, View.GONE);

				// togliamo il menu del pulsate +
				getActionBarHelper().setActionBarItemVisibility(R.id.menu_add_group, View.GONE);
			}
			else if(mTabHost.getCurrentTab() == 3) {
				getActionBarHelper().setActionBarItemVisibility(R.id.menu_upload, View.GONE);
				getActionBarHelper().setActionBarItemVisibility(R.id.menu_random, View.GONE);
				// togliamo il menu notifiche
				getActionBarHelper().setActionBarItemVisibility(R.id.menu_new_notif, View.GONE);
			}

		}

		// android < 3
		else {
			if (mTabHost.getCurrentTab() == 0) {

				menu.removeItem(R.id.menu_add_group);
			}
			else if(mTabHost.getCurrentTab() == 1) {
				menu.removeItem(R.id.menu_add_group);
			}
			else if(mTabHost.getCurrentTab() == 2) {
				menu.removeItem(R.id.menu_add_group);
			}
			else if(mTabHost.getCurrentTab() == 3) {
				if(menu.findItem(R.id.menu_add_group)==null) {
					menu.add(0, R.id.menu_add_group, 0, getString(R.string.new_group)).setIcon(R.drawable.icn_invita);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Every branch runs inside a catch-all, so a missing fragment or failing call only makes the
	 * method return false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		try {

			switch (item.getItemId()) {

			// Numeric ids 1, 2 and 5 are handled alongside the resource ids; 1 closes this
			// activity.
			case 1: {
				finish();
				return true;
			}

			case 2: {
				// Phonebook import behind a blocking progress dialog; arg1 of 1 is success, any
				// other result shows the message in obj or the default import error.
				final ProgressDialog pd = ProgressDialog.show(this, "", getString(R.string.tabapp_importing), true);
				Handler importHandler = new Handler() {
					public void handleMessage(Message message) {
						pd.dismiss();
						switch (message.arg1) {
						case 1: {
							break;
						} 
						default: {
							String msgTxt = getString(R.string.tabapp_importerror);
							if ((String)message.obj != null)
								msgTxt = (String)message.obj;

							AlertDialog.Builder builder = new AlertDialog.Builder(TabApp.this);
							builder.setTitle("Attenzione").setMessage(msgTxt).setCancelable(true).setNegativeButton("Chiudi",
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
						}
						}
					}
				};

				// Passes the current remote service, which is still null if the binding has not
				// connected yet.
				ImportRubricaTask2 importTask = new ImportRubricaTask2(importHandler, getApplicationContext(), remoteService, null, true);
				importTask.execute();
				return true;
			}

			case R.id.menu_settings: {
				startActivityForResult(new Intent(this, PreferencesActivity.class), SETTINGS_FOR_RESULT);
				return true;
			}

			case R.id.menu_logout: {
				// Logout is refused with a warning while the phonebook manager reports a valid
				// task in progress.
				if (!PhonebookManager.getInstance().getCurrentTaskOperation().equals(PhonebookManager.NO_TASK_IN_PROGRESS) && PhonebookManager.getInstance().isCurrentTaskOperationValid()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("ATTENZIONE").setMessage(getString(R.string.logout_warning_phonebook_operations_in_progress)).setPositiveButton("CHIUDI",
							new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();				        
						}
					});
					builder.show();
				}
				else 
					logout();

				return true;
			}

			// Refresh is forwarded to the current tab's fragment; any position other than 0 to 2
			// goes to FRIENDS.
			case R.id.menu_refresh: {
				int position = mTabHost.getCurrentTab();
				if (position == 0) {
					MyCloudFragment tabx = (MyCloudFragment)mTabsAdapter.getFragment(0);
					tabx.onOptionsItemSelected(item);
				}
				else if (position == 1) {
					PerMeFragment tabx = (PerMeFragment)mTabsAdapter.getFragment(1);
					tabx.onOptionsItemSelected(item);
				}
				else if (position == 2) {
					WhatsNewFragment tabx = (WhatsNewFragment)mTabsAdapter.getFragment(2);
					tabx.onOptionsItemSelected(item);
				}
				else {
					FriendsFragment tabx = (FriendsFragment)mTabsAdapter.getFragment(3);
					tabx.onOptionsItemSelected(item);
				}

				return true;
			}

			case R.id.menu_upload: {
				MyCloudFragment tabx = (MyCloudFragment)mTabsAdapter.getFragment(0);
				tabx.openUpload();

				return true;
			}

			// Builds the Randomize picker: rows 0, 1 and 2 start random music, photo and video on
			// the MY CLOUD fragment; the dialog is 4/5 of the width returned by
			// Utils.getDisplayMeasure.
			case R.id.menu_random: {



				LayoutInflater inflater1 = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout1 = inflater1.inflate(R.layout.dialog_friends, null);
				layout1.setMinimumWidth(Utils.getDisplayMeasure(getApplicationContext())[0]*4/5);
				layout1.setBackgroundColor(Color.rgb(47, 47, 47));

				List<String> list1 = new ArrayList<String>();
				list1.add(getString(R.string.home_music_title));
				list1.add(getString(R.string.home_foto_title));
				list1.add(getString(R.string.home_video_title));

				List<Integer> list2 = new ArrayList<Integer>();
				list2.add(new Integer(R.drawable.rn_music_icn));
				list2.add(new Integer(R.drawable.rn_foto_icn));
				list2.add(new Integer(R.drawable.rn_video_icn));

				CustomDialogAdapter adapter = new CustomDialogAdapter(getApplicationContext(), 2);
				adapter.setDataAndResources(list1, list2);

				ListView list = (ListView)layout1.findViewById(R.id.listView1);
				list.setAdapter(adapter);

				LinearLayout ll = (LinearLayout)layout1.findViewById(R.id.lineLayout);
				ll.setVisibility(View.VISIBLE);

				TextView tv = (TextView)layout1.findViewById(R.id.textView1);
				tv.setVisibility(View.VISIBLE);
				tv.setText("Randomize");

				final AlertDialog dialog = new CustomAlertDialog.Builder(this, android.R.style.Theme_Panel).create();
				dialog.setView(layout1);
				dialog.show();

				// The listener is attached after show and dismisses the dialog before starting the
				// chosen action.
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> arg0, View arg1,
							int which, long arg3) {

						if (dialog != null)
							dialog.dismiss();

						MyCloudFragment tabx = (MyCloudFragment)mTabsAdapter.getFragment(0);

						if (which == 0) {
							tabx.manageRandomMusic();
						}
						else if (which == 1) {
							tabx.manageRandomPhoto();
						}
						else if (which == 2) {
							tabx.manageRandomVideo();
						}
					}
				});

				return true;
			}

			// Gallery search; on the NEWS tab (index 2) it is narrowed to the current friend when
			// one is set.
			case 5: {
				Intent intent = new Intent(this, GallerySearchActivity.class);

				if (mTabHost.getCurrentTab() == 2) {
					ContactElem friend = Utils.getCurrentFriend();
					if (friend != null) {
						intent.putExtra("userId", friend.getIdUser());
					}
				}

				intent.putExtra("extra_start_gallery", true);
				startActivityForResult(intent, 10);
				return true;
			}

			case R.id.menu_profile: {
				Intent in = new Intent(this, UserDataActivity.class);
				// The rubrica extra mirrors the CallFromNotificaRubrica flag, which is removed
				// before the activity starts so it affects one launch only.
				if(SharedPrefs.getInstance().getBoolean("CallFromNotificaRubrica")){
					in.putExtra("rubrica", true);
				}
				else
					in.putExtra("rubrica", false);


				SharedPrefs.getInstance().removeString("CallFromNotificaRubrica");
				startActivity(in);
				return true;
			}

			case R.id.menu_bonus: {
				Intent iin = new Intent(this, BonusActivity.class);
				startActivity(iin);
				return true;
			}

			case R.id.menu_sync: {
				Intent ii = new Intent(this, UserDataActivity.class);
				ii.putExtra("rubrica", true);
				startActivity(ii);
				return true;
			}

			case R.id.menu_simlist: {
				changeNumber();
				return true;
			}

			// The add-group, notification and invite items all act on the FRIENDS fragment at
			// index 3.
			case R.id.menu_add_group: {
				FriendsFragment tabxj = (FriendsFragment)mTabsAdapter.getFragment(3);
				tabxj.createGroup();
				return true;
			}



			case R.id.menu_new_notif:{
				FriendsFragment tabxnn = (FriendsFragment)mTabsAdapter.getFragment(3);
				tabxnn.openNotifiche();
				return true;
			}

			case R.id.menu_notif:{
				FriendsFragment tabxn = (FriendsFragment)mTabsAdapter.getFragment(3);
				tabxn.openNotifiche();
				return true;
			}

			case R.id.menu_inviti:{
				FriendsFragment tabxi = (FriendsFragment)mTabsAdapter.getFragment(3);
				tabxi.openInvitiMultipli();
				return true;
			}

			}

		} catch (Exception e) {

		}

		return false;
	}

	/**
	 * Lets the user pick one of simList's numbers. On submit, unless a phonebook task is in
	 * progress, the choice becomes the selected phone number with auto-login on, logout runs, and
	 * simList is then written back to the contact database.
	 */
	private void changeNumber() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_sim);
		dialog.setTitle("SIM");
		final Spinner spinner = (Spinner) dialog.findViewById(R.id.sim_spinner);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, simList);
		spinner.setAdapter(adapter);

		Button dialogButton = (Button) dialog.findViewById(R.id.sim_submit);

		dialogButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

				// Opened before the phonebook check and closed on both branches.
				ContactDbAdapter dbAdapter = new ContactDbAdapter(getApplicationContext());
				dbAdapter.open();

				if (!PhonebookManager.getInstance().getCurrentTaskOperation().equals(PhonebookManager.NO_TASK_IN_PROGRESS) && PhonebookManager.getInstance().isCurrentTaskOperationValid()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(TabApp.this);
					builder.setTitle("ATTENZIONE").setMessage(getString(R.string.logout_warning_phonebook_operations_in_progress)).setPositiveButton("CHIUDI",
							new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();				        
						}
					});
					builder.show();
				}
				else {
					TIMCloudApplication.getInstance().setSelectedPhoneNumber(spinner.getSelectedItem().toString());
					TIMCloudApplication.getInstance().turnOnAutoLogin();

					logout();
					dbAdapter.putPreference("simList", Utils.convertToString(simList));

				}

				dbAdapter.close();
			}
		});

		dialog.show();
	}

	/**
	 * Teardown order: server logout, audio player and notifications, disk caches on a worker
	 * thread, in-memory singletons, social sessions, preferences and background services. AppStart
	 * is launched and this activity finishes, then database and push clean-up continue in the same
	 * call.
	 */
	private void logout() {
		Utils.log("LOGOUT!");

		AuthenticationProxy.getInstance().logOut();

		//Stop dell'audio player
		Intent intent = new Intent();
		// Services are stopped by explicit class name within this package.
		intent.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.audioplayer.AudioPlayerService");
		stopService(intent);

		//Cancellare tutte le notifiche
		NotificationManager notificationManager =
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Only these four notification ids are cancelled; notifications under other ids stay.
		notificationManager.cancel(10001);
		notificationManager.cancel(20002);
		notificationManager.cancel(10002);
		notificationManager.cancel(10004);

		AlarmUtils.cancelSyncAlarm();

		// erasing media cache
		new Thread() {
			public void run() {
				try {
					sleep(1000);
				} catch (InterruptedException e) {
				}
				Utils.log("#Clear cache started!");
				DownloadManager.clearCache();
				DiskCache c = CloudDataSource.sThumbnailCache;
				c.deleteAll();
				c = new DiskCache("");
				c.deleteAll();
				Utils.log("#Clear cache finished!");
			}
		}.start();

		// and destroying the main data structures
		ContactSingleton.getInstance().clearContactsCache();
		ContactSingleton.getInstance().eraseCacheTable();
		ContactSingleton.getInstance().eraseTableTmpCache();
		ContactSingleton.getInstance().eraseNotifTable();
		ContactSingleton.getInstance().localResetIgnored();
		ContactSingleton.getInstance().erasePrefsTable();

		// Observers are dropped so this activity's fragments stop receiving gallery and media
		// singleton updates.
		GalleryImageSingleton.getInstance().deleteObservers();
		GalleryImageSingleton.getInstance().clearImageCache();
		MediaPlayerSingleton.getInstance().deleteObservers();
		MediaPlayerSingleton.getInstance().clearCache();

		ContactSingleton.getInstance().setUpdatingData(false);



		// ////////LOGOUT CACHE FACEBOOK/TWITTER
		//logout facebook
		Facebook mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		// Restores any stored Facebook session; if valid, the session store is cleared whatever
		// logout returns, and cookies are also cleared when the result is not "true", including a
		// failed request that leaves the initial "false".
		SessionStore.restore(mFacebook, getApplicationContext());
		if (mFacebook.isSessionValid()) {
			String logoutResult = "false";
			try {
				logoutResult = mFacebook.logout(getApplicationContext());
			} catch (MalformedURLException e) {
				Utils.log("MalformedURLException on Facebook logout");
				e.printStackTrace();
			} catch (IOException e) {
				Utils.log("IOException on Facebook logout");
				e.printStackTrace();
			}
			Utils.log("Facebook logoutResult = " + logoutResult);
			if (logoutResult.equals("true"))
				SessionStore.clear(getApplicationContext());
			else {
				SessionStore.clear(getApplicationContext());
				Util.clearCookies(getApplicationContext());
			}
		}

		TwitterApp mTwitter = new TwitterApp(getApplicationContext());
		// A stored Twitter token is reset and cookies are cleared.
		if (mTwitter.hasAccessToken()) {
			TwitterSession session = new TwitterSession(this);
			session.resetAccessToken();
			Util.clearCookies(getApplicationContext());

		}




		SharedPreferences servicePref;
		// MODE_MULTI_PROCESS exists from API 11, so newer devices open the file in a mode that
		// rereads it across processes before the polling and update keys are removed.
		if (Build.VERSION.SDK_INT > 10)
			servicePref = getSharedPreferences("servicePreferences", Context.MODE_MULTI_PROCESS);
		else
			servicePref = getSharedPreferences("servicePreferences", Context.MODE_PRIVATE);

		SharedPreferences.Editor ed = servicePref.edit();
		ed.remove("lastPollingTime");
		ed.remove("cacheToUpdate");
		ed.remove("update_available");
		ed.commit();

		// Observer and import preference files are wiped entirely.
		ed = getSharedPreferences("ObserverPrefs", Context.MODE_PRIVATE).edit();
		ed.clear();
		ed.commit();

		ed = getSharedPreferences("timcloud_import_prefs", Context.MODE_PRIVATE).edit();
		ed.clear();
		ed.commit();

		ContactSingleton.getInstance().closeDB();
		ContactSingleton.getInstance().destroy();

		Intent i = new Intent();
		i.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.contact.ContactService");
		stopService(i);

		Intent i2 = new Intent();
		i2.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.synchro.SynchroService");
		stopService(i2);

		Intent i3 = new Intent();
		i3.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.mediaimport.MediaImportService");
		stopService(i3);

		Intent i4 = new Intent();
		i4.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.uploader.UploadService");
		stopService(i4);
		
		// finish only requests the close; the rest of this method still runs to the end on this
		// call.
		startActivity(new Intent(this, AppStart.class));
		finish();

		try {
			// A running database copy task is cancelled; any failure is ignored.
			if (PhonebookManager.getInstance().getCopyDbTask() != null)
				PhonebookManager.getInstance().getCopyDbTask().cancel(true);
		} catch (Exception e) {

		}

		PhonebookManager.getInstance().reset();
		// Phonebook tables and its preference provider rows are erased.
		it.ixdevex.timphonebook.contact.ContactDbAdapter dbAdapter = new it.ixdevex.timphonebook.contact.ContactDbAdapter(getApplicationContext());
		if(!dbAdapter.isDbOpen()) 
			dbAdapter.open();
		dbAdapter.eraseAllTimPhonebookTables();
		dbAdapter.close();

		//TABELLA PREFERENZE
		getApplicationContext().getContentResolver().delete(PhonebookPrefsProvider.CONTENT_URI, null, null);


		//PULIZIA DB AGGIORNAMENTO
		try {
			// Each database wipe has its own try block, so one failure does not skip the others.
			MediaDbAdapter adapter = new MediaDbAdapter(getApplicationContext());
			if(!adapter.isDbOpen()) 
				adapter.open();
			adapter.eraseAllTables();
			adapter.close();
		} catch (Exception e) {

		}

		//PULIZIA DB IMPORTAZIONE
		try {
			ImportDbAdapter adapter = new ImportDbAdapter(getApplicationContext());
			if(!adapter.isDbOpen()) 
				adapter.open();
			adapter.eraseAllTables();
			adapter.close();
		} catch (Exception e) {

		}


		//PULIZIA DB UPLOAD
		try {
			UploadDbAdapter adapter = new UploadDbAdapter(getApplicationContext());
			if(!adapter.isDbOpen()) 
				adapter.open();
			adapter.eraseAllTables();
			adapter.close();
		} catch (Exception e) {

		}

		// GCM registration is removed last.
		GCMRegistrar.unregister(this);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only the sync status is taken from the new Intent; getIntent is not replaced, so
		// onResume's fallback reads the original launch Intent.
		syncRubricaStatus = intent.getStringExtra("sync_rubrica_status");
		super.onNewIntent(intent);
	}


	/**
	 * First routes any pending phonebook sync status to UserDataActivity, then reads the
	 * notification flags to switch to PER ME, FRIENDS or MY CLOUD, and finally reloads simList.
	 */
	protected void onResume() {
		super.onResume();

		Utils.log("TABAPP onResume");
		Utils.logPB("TABAPP onResume");

		String fromAppStart = SharedPrefs.getInstance().getString("notificationFromAppStart");

		// The onNewIntent value wins over notificationFromAppStart; both are cleared after
		// UserDataActivity starts.
		if (syncRubricaStatus != null || (fromAppStart != null && !fromAppStart.equals(""))) {
			Intent in = new Intent(this, UserDataActivity.class);
			in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			in.putExtra("rubrica", true);
			if (syncRubricaStatus != null)
				in.putExtra("sync_rubrica_status", syncRubricaStatus);
			else
				in.putExtra("sync_rubrica_status", fromAppStart);

			startActivity(in);
			syncRubricaStatus = null;
			SharedPrefs.getInstance().removeString("CallFromNotificaRubrica");
			SharedPrefs.getInstance().removeString("notificationFromAppStart");
		}
		else {
			// Fallback reads the sync status extra from the launch Intent.
			syncRubricaStatus = getIntent().getStringExtra("sync_rubrica_status");
			if (syncRubricaStatus != null) {
				Intent in = new Intent(this, UserDataActivity.class);
				in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				in.putExtra("rubrica", true);
				in.putExtra("sync_rubrica_status", syncRubricaStatus);

				startActivity(in);
				syncRubricaStatus = null;
				SharedPrefs.getInstance().removeString("CallFromNotificaRubrica");


			}
		}


		// Resets the back-press window, so a back press within one second of resuming is
		// swallowed.
		lastBackPressTime = System.currentTimeMillis();

		SharedPreferences preferences = getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
		String searchFriendStatus = preferences.getString("prefs_search_friends", getString(R.string.pref_search_friends_ko));
		SharedPreferences.Editor editor = preferences.edit();
		// Enables the search menu item once the search preference holds the ok value; nothing here
		// turns it off.
		if (searchFriendStatus.equals(getString(R.string.pref_search_friends_ok))) {
			editor.putBoolean("multipleUserSearchEnabled", true);
			editor.commit();
		}

		boolean perMe = false;
		boolean friend = false;
		ContactDbAdapter adapter = new ContactDbAdapter(getApplicationContext());
		adapter.open();
		try {
			// Flags come from the remote service when bound, else from the local contact database;
			// Boolean.valueOf gives false for null or any text other than "true", case ignored.
			if (remoteService != null)
				perMe = Boolean.valueOf(remoteService.getPreference("CallFromNotificaPerMe"));
			else 
				perMe = Boolean.valueOf(adapter.getPreference("CallFromNotificaPerMe"));
		} catch (Exception e) {

		}
		try {
			if (remoteService != null)
				friend = Boolean.valueOf(remoteService.getPreference("CallFromNotificaFriends"));
			else 
				friend = Boolean.valueOf(adapter.getPreference("CallFromNotificaFriends"));
		} catch (Exception e) {

		}


		boolean rubrica = SharedPrefs.getInstance().getBoolean("CallFromNotificaRubrica");

		Utils.setPerMeRefresh(false);

		// PER ME wins over FRIENDS, which wins over the phonebook flag; each consumed flag is
		// removed so the jump happens once.
		if (perMe) {
			Utils.log("TABAPP OnResume Called from NOTIFICA PERME");
			try {
				PerMeFragment frag = (PerMeFragment)mTabsAdapter.getFragment(1);
				if (frag != null)
					frag.setFirstStart(true);
			} catch (Exception e) {

			}


			TabHost host = mTabHost;
			host.setCurrentTab(1);
			// Tells the PER ME fragment through Utils to refresh after the tab change.
			Utils.setPerMeRefresh(true);
			try {
				if (remoteService != null)
					remoteService.removePreference("CallFromNotificaPerMe");
				else
					adapter.removePreference("CallFromNotificaPerMe");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (friend) {
			Utils.log("TABAPP OnResume Called from NOTIFICA FRIENDS");
			TabHost host = mTabHost;

			updateNewNotificheNumber();

			try {
				PerMeFragment frag = (PerMeFragment)mTabsAdapter.getFragment(3);
				if (frag != null)
					frag.setFirstStart(true);
			} catch (Exception e) {

			}

			if (!host.getCurrentTabTag().equalsIgnoreCase("FRIENDS")) {
				// Forces a contact cache reload before switching to FRIENDS.
				ContactSingleton.getInstance().setForceUpdateCache(true);
				host.setCurrentTab(3);
			}
			else {
				ContactSingleton.getInstance().setForceUpdateCache(true);
				host.setCurrentTab(3);
			}

			try {
				if (remoteService != null)
					remoteService.removePreference("CallFromNotificaFriends");
				else
					adapter.removePreference("CallFromNotificaFriends");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		else if (rubrica) {
			Utils.log("TABAPP OnResume Called from NOTIFICA RUBRICA");
			TabHost host = mTabHost;

			host.setCurrentTabByTag("MY CLOUD");
			SharedPrefs.getInstance().removeString("CallFromNotificaRubrica");
		}

		// Keeps the previous simList when the stored value is missing or empty.
		String sz = adapter.getPreference("simList");
		if (sz != null && sz.length() > 0)
			simList = Utils.convertToArray(sz);

		adapter.close();

	}

	protected void onPause() {
		Utils.log("TABAPP onPause");
		super.onPause();

	}

	/**
	 * Stops the download cache handler and marks the tab page inactive, which keeps
	 * updateNewNotificheNumber idle until onStart.
	 */
	protected void onStop() {
		Utils.log("TABAPP onStop");

		
		super.onStop();
		
		
		DownloadManager.stopCacheHandle();

		Utils.setTabPageActive(false);

		Utils.log("TabApp: onStop()");
	}

	/**
	 * If the contact service is already connected, the import check runs on a background thread;
	 * otherwise binding starts and onServiceConnected runs the check.
	 */
	protected void onStart() {
		Utils.log("TABAPP onStart");

		super.onStart();

		DownloadManager.startCacheHandle();

		Utils.setTabPageActive(true);

		Utils.log("---//--- remoteService " + remoteService);

		if (remoteService != null) {
			Thread refreshContacts = new Thread(new Runnable() {


				public void run() {
					try {				    	
						importContacts();
					} catch (Exception e) {

					}
				}
			});
			refreshContacts.start();
		}
		else
			bindService();
	}



	/**
	 * Unbinds the service, detaches the import observer, releases drawables under the
	 * ImportRubricaTask2 class lock and unregisters both receivers; notificationReceiver may
	 * already be off after the settings result, so IllegalArgumentException is caught.
	 */
	protected void onDestroy() {
		isDestroyed = true;
		Utils.log("TABAPP: onDestroy");
		super.onDestroy();


		releaseService();

		ImportRubricaTask2.deleteObserver(this);

		synchronized(ImportRubricaTask2.class) {
			unbindDrawables(findViewById(android.R.id.tabhost));
			System.gc();
		}

		if (loginTimer != null)
			loginTimer.cancel();

		try {
			unregisterReceiver(networkStatus);        
			unregisterReceiver(notificationReceiver);
		}
		catch(IllegalArgumentException e){}
		Utils.log("#GCM: notificationReceiver UNREGISTERED");
		
		notificationReceiverStatus = false;

	}

	/**
	 *
	 * Enumerates all the drawables in order to free its memory instantly
	 *
	 * @param view
	 * 				The view to be unbinded from the Drawable
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null)
			view.getBackground().setCallback(null);
		// Recursion clears every descendant's background callback before each group removes its
		// children from layout.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			try {
				((ViewGroup) view).removeAllViewsInLayout();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Binds the ContactService, passing it the notification polling settings,
	 * unless a connection has already been created.
	 */
	public void bindService() {
		if (remoteServiceConnection == null) {              
			remoteServiceConnection = new ContactRemoteServiceConnection();
			Intent i = new Intent(this, ContactService.class);

			SharedPreferences preferences = getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);					
			long notificationPollingPeriod = preferences.getLong("notificationPollingPeriod", 3600000L * 12);
			String noPollingFrom = preferences.getString("noPollingFrom", null);
			String noPollingTo = preferences.getString("noPollingTo", null);


			i.putExtra("notificationPollingPeriod", notificationPollingPeriod);
			i.putExtra("noPollingFrom", noPollingFrom);
			i.putExtra("noPollingTo", noPollingTo);

			// BIND_AUTO_CREATE creates the service if it is not running; the extras arrive with
			// the bind Intent.
			bindService(i, remoteServiceConnection, Context.BIND_AUTO_CREATE);
			Utils.log("---//--- bindService()");
		}
	}

	/**
	 * Unbinds only if bindService created a connection.
	 */
	private void releaseService() {
		if (remoteServiceConnection != null){
			unbindService(remoteServiceConnection);
			Utils.log("---//--- releaseService()");
		}
	}

	/**
	 * Back key (code 4): presses within one second of the previous swallowed press or of onResume
	 * are consumed. Otherwise MY CLOUD and FRIENDS go to the fragment's backHistory; FRIENDS and
	 * NEWS first dismiss any visible loading dialog and consume the key. PER ME and all other keys
	 * fall through to the default dispatch.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		Utils.log("TABAPP dispatchKeyEvent");
		try {
			int keyCode = event.getKeyCode();
			if (keyCode == 4) {
				// back premuto entro 1s dall'ultimo: viene ignorato
				if (System.currentTimeMillis() <= lastBackPressTime + backPressTimeout) {
					Utils.log("dispatchKeyEvent: Wait 1s to press back again to close this app");
					// Each ignored press restarts the window, so rapid repeated presses stay
					// ignored.
					lastBackPressTime = System.currentTimeMillis();
					return true;
				}				

				Utils.log("TABAPP received back call");

				TabHost host = mTabHost;

				if (mTabsAdapter.getFragmentCount() > 0) {
					if ("MY CLOUD".equals(host.getCurrentTabTag())) {
						MyCloudFragment tabx = (MyCloudFragment)mTabsAdapter.getFragment(0);
						return tabx.backHistory();
					}
					else if ("FRIENDS".equals(host.getCurrentTabTag())){

						Utils.log("TABAPP received back call on Friends");
						FriendsFragment tabx = (FriendsFragment)mTabsAdapter.getFragment(3);

						ProgressDialog loading = tabx.getLoading();
						if (loading != null && loading.isShowing()){
							loading.dismiss();
							return true;
						}
						return tabx.backHistory();
					}
					else if ("NEWS".equals(host.getCurrentTabTag())){
						WhatsNewFragment tabx = (WhatsNewFragment)mTabsAdapter.getFragment(2);

						boolean trovato = false;
						ProgressDialog loading = tabx.getLoading();
						if (loading != null && loading.isShowing()) {
							trovato = true;
							loading.dismiss();
						}


						ProgressDialog pd = tabx.getPd();
						if (pd != null && pd.isShowing()) {
							trovato = true;
							pd.dismiss();
						}


						if (!trovato)
							return tabx.backHistory();
						else 
							return true;
					}
					else if ("PER ME".equals(host.getCurrentTabTag())){
					}	
				}
			}
		} catch (Exception e) {

		}
		return super.dispatchKeyEvent(event);
	}


	/**
	 * importContacts
	 *  
	 * check if is required to run Rubrica import 
	 *  
	 */
	public void importContacts() {
		Utils.log("---//--- importContacts check");
		try {
			SharedPreferences preferences = getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
			boolean contactsImported = preferences.getBoolean("contacts_imported", false);
			boolean syncImported =  preferences.getBoolean("version2.0", false);

			// A full import (last argument true) runs when contacts_imported or version2.0 is
			// unset, and both are set before it starts; afterwards an incremental import runs only
			// when the service reports an update. Callers run this on background threads.
			if (!contactsImported || !syncImported) {
				Utils.log("importContacts - FORCE import");
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("contacts_imported", true);
				editor.putBoolean("version2.0", true);
				editor.commit();

				ImportRubricaTask2 importTask = new ImportRubricaTask2(getApplicationContext(), remoteService, null, true);
				importTask.execute();
			}
			else {
				if (remoteService.isUpdateAvailable()) {

					Utils.log("---//--- importContacts - isUpdateAvailable TRUE");

					ImportRubricaTask2 importTask = new ImportRubricaTask2(getApplicationContext(), remoteService, null, false);
					importTask.execute();
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WIZARD_FOR_RESULT) {
			// Wizard result 1: stored credentials and wizard flags are removed, the user is logged
			// out and LoginChoseTask runs; its handler saves the returned authCode, opens
			// LoginActivity and finishes this one. Without first_start, the next start runs the
			// wizard again.
			if (resultCode == 1) {
				SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.remove("user_hash");
				edit.remove("nonce");
				edit.remove("token");

				edit.remove("username");
				edit.remove("password");
				edit.remove("id_user");

				edit.remove("first_start");
				edit.remove("wizard_complete");
				edit.remove("wizard_is_open");	
				edit.remove("first_wifi_access");	


				edit.commit();

				AuthenticationProxy.getInstance().logOut();

				Handler userIdentHandlerForTypeAuth = new Handler() {
					@Override
					public void handleMessage(Message message) {

						SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
						SharedPreferences.Editor editorCode = prefs.edit();
						String authCode = (String)message.obj;

						editorCode.putString("authCode", authCode);
						editorCode.commit();
						Intent in = new Intent(TabApp.this, LoginActivity.class);
						startActivity(in);
						TabApp.this.finish();
					}
				};

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						LoginChoseTask accTask = new LoginChoseTask(userIdentHandlerForTypeAuth, getApplicationContext(), true);
						accTask.execute();					
					}
				});
			}
			else if (resultCode == 0) {
				// Wizard result 0: the wizard is marked complete in both preference stores, and
				// after a 2-second wait on a worker thread the tab titles are refreshed on the UI
				// thread if all four fragments exist.
				Utils.log("onActivityResult wizard res");
				SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("wizard_complete", true);
				edit.putBoolean("wizard_is_open", false);

				edit.commit();

				SharedPrefs.getInstance().setBoolean("wizard_complete", true);

				Thread t = new Thread(new Runnable() {

					public void run() {
						try {
							Thread.sleep(2000);
						} catch (Exception e) {

						}

						runOnUiThread(new Runnable() {

							public void run() {
								if (mTabsAdapter.getFragmentCount() > 3) {
									Utils.log("onActivityResult wizard res2");
									SharedPreferences prefs = getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
									int given = prefs.getInt("givenItemsCounter", 0), likes = prefs.getInt("likesCounter", 0), wanted = prefs.getInt("wantedCounter", 0);
									int whatsnew = prefs.getInt("whatsNewCounter", 0);
									int per_me = given + likes + wanted;

									if (per_me > 0) {
										TextView title = (TextView) mTabHost.getTabWidget().getChildTabViewAt(1).findViewById(R.id.tabsText);
										String txt = " (" + per_me + ")"; 
										if (per_me > 99)
											txt = " (99+)";
										title.setText("PER ME" + txt);
									}

									if (whatsnew > 0) {
										TextView title = (TextView) mTabHost.getTabWidget().getChildTabViewAt(2).findViewById(R.id.tabsText);
										String txt = " (" + whatsnew + ")"; 
										if (whatsnew > 99)
											txt = " (99+)";
										title.setText("NEWS" + txt);
									}

									int ff = 1;
									if (ff > 0) {
										FriendsFragment tabx = (FriendsFragment)mTabsAdapter.getFragment(3);
										TextView title = (TextView) mTabHost.getTabWidget().getChildTabViewAt(3).findViewById(R.id.tabsText);
										if (tabx != null) {
											tabx.setNewNotificheNumber(title);
											title.invalidate();
										}
									}
								}
							}
						});
					}

				});
				t.start();

			}
		}
		else if (requestCode == SETTINGS_FOR_RESULT) {
			// Notifications on: receiver and GCM are registered only if not already on; off: they
			// are removed only if on. The static status keeps repeated settings visits from
			// repeating either action.
			SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
			String newSettingNotif = prefs.getString("prefs_notifiche", getString(R.string.pref_notifiche_ok));
			if (newSettingNotif.equalsIgnoreCase(getString(R.string.pref_notifiche_ok))) {
				
				if (!notificationReceiverStatus) {
					try {
						registerReceiver(notificationReceiver, new IntentFilter("GCM_notification_action"));
					} catch (Exception e) {

					}
					notificationReceiverStatus = true;
					Utils.log("#GCM: notificationReceiver REGISTERED");
					checkForGCM();
				}
				else
					Utils.log("#GCM: notificationReceiver already REGISTERED");
			}
			else {
				if (notificationReceiverStatus) {
					try {
						unregisterReceiver(notificationReceiver);
					}
					catch(IllegalArgumentException e){}
					notificationReceiverStatus = false;
					Utils.log("#GCM: notificationReceiver UNREGISTERED");

					disableGCM();
				}
				else
					Utils.log("#GCM: notificationReceiver already UNREGISTERED");
			}

		}

		try {
			if (mFacebook != null)
				mFacebook.authorizeCallback(requestCode, resultCode, data);
			if (mTabHost.getCurrentTab() == 3) { 
				FriendsFragment ff = (FriendsFragment)mTabsAdapter.getFragment(3);
				ff.onActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Null before onServiceConnected or after a disconnect.
	 */
	public IContactService getRemoteService() {
		return this.remoteService;
	}

	/**
	 * Receives the contact service binder and hands it to this activity, the contacts loader, the
	 * phonebook manager and the FRIENDS fragment.
	 */
	class ContactRemoteServiceConnection implements ServiceConnection {

		public void onServiceConnected(ComponentName className, IBinder boundService) {
			remoteService = IContactService.Stub.asInterface(boundService);
			Utils.log("---//--- onServiceConnected()");
			Utils.logPB("---//--- onServiceConnected()");

			SharedPreferences preferences = getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
			//density
			try {
				// Pushes the screen density and the stored username, as personal number, to the
				// service.
				remoteService.setDensity(Utils.density);
				remoteService.setPersonalNumber(preferences.getString("username", ""));
			} catch (RemoteException e) {
				e.printStackTrace();
			}


			Utils.log("TABAPP: onServiceConnected loadInitialData");
			// The import check and the initial contact load run off the main thread, in that
			// order.
			Thread refresh = new Thread(new Runnable() {


				public void run() {
					try {				    	
						importContacts();
						ContactSingleton.getInstance().setForceUpdateCache(true);
						ContactSingleton.getInstance().loadInitialData(TabApp.this, remoteService);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			refresh.start();

			//SINC RUBRICA PHONEBOOK
			PhonebookManager.getInstance().initialize(remoteService);




			// The FRIENDS fragment receives the service only if it has already been created.
			if (mTabsAdapter.getFragmentCount() > 3) {
				try {
					FriendsFragment friend = (FriendsFragment)mTabsAdapter.getFragment(3);
					friend.setRemoteService(remoteService);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// While the wizard runs, a broadcast tells it the service is up and
			// service_is_available is recorded; onServiceDisconnected removes that key.
			if (showWizard) {
				Intent intent = new Intent("remote_service_wizard_action");
				sendBroadcast(intent);

				SharedPreferences.Editor edit = preferences.edit();
				edit.putBoolean("service_is_available", true);
				edit.commit();
			}

			SharedPreferences prefs = getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
			boolean hasCrash = prefs.getBoolean("crashHappened", false);
			boolean hasCrashPhonebook = SharedPrefs.getInstance().getBoolean("crashHappened", false);
			// Each crash flag is cleared on its own; the phonebook one also resets the phonebook
			// task state, while onCreate needs both flags.
			if (hasCrash) {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("crashHappened", false);
				edit.commit();
			}

			if (hasCrashPhonebook) {
				SharedPrefs.getInstance().removeString("sync_rubrica_status");
				PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);
				SharedPrefs.getInstance().setBoolean("waitOperationsInProgress", false);
				SharedPrefs.getInstance().setBoolean("crashHappened", false);
			}


		}

		public void onServiceDisconnected(ComponentName className) {
			remoteService = null;
			Utils.log("---//--- onServiceDisconnected");
			SharedPreferences preferences = getApplicationContext().getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);

			SharedPreferences.Editor edit = preferences.edit();
			edit.remove("service_is_available");
			edit.commit();
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		Utils.log("TABAPP update");

		if(Build.VERSION.SDK_INT>=11) {
			Handler h = new Handler(getMainLooper());
			h.post(new Runnable() {

				@SuppressLint("NewApi")
				public void run() {
					invalidateOptionsMenu();
				}
			});
		}

		Thread refresh = new Thread(new Runnable() {


			public void run() {
				try {
					Utils.log("TABAPP update - loadInitialData");
					ContactSingleton.getInstance().setForceUpdateCache(true);
					ContactSingleton.getInstance().loadInitialData(TabApp.this, remoteService);
				} catch (Exception e) {

				}
			}
		});
		refresh.start();
	}

	private boolean checkStorageThreshold(String actualStorage, String maxStorage) {
		Utils.log("###STORAGE: max"+maxStorage);

		boolean thresholdReached = false;

		try {
			SharedPreferences preferences = getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
			String oldStorage = preferences.getString("oldStorage", "0");

			long old = Long.valueOf(oldStorage);
			long tot = Long.valueOf(actualStorage);

			SharedPreferences.Editor ed = preferences.edit();
			ed.putString("oldStorage", actualStorage);
			ed.commit();

			if (tot <= old)
				thresholdReached = false;
			else {
				long max = Long.valueOf(maxStorage);
				float act = (max - tot)/(1024*1024f);

				if (act < 200.0f)
					thresholdReached = true;
			}

		} catch (Exception e) {

		}

		return thresholdReached;
	}

	/**
	 * Switches to FRIENDS and opens the given owner's entry. Before the FRIENDS tab has been
	 * visited, clickToFriendAsync runs on a background thread and the flag is set afterwards;
	 * later calls use clickToFriend directly.
	 */
	public void manageCurrentFriend(String idProprietario) {

		try {
			if (friendsClicked) {
				mTabHost.setCurrentTab(3);
				FriendsFragment tabx = (FriendsFragment)mTabsAdapter.getFragment(3);
				tabx.clickToFriend(idProprietario);
			}
			else {
				mTabHost.setCurrentTab(3);
				final FriendsFragment tabx = (FriendsFragment)mTabsAdapter.getFragment(3);
				final String idx = idProprietario;
				Thread t = new Thread(new Runnable() {

					public void run() {
						tabx.clickToFriendAsync(idx);
						friendsClicked = true;
					}
				});
				t.start();
			}
		} catch (Exception e) {

		}
	}


	/**
	 * Keeps TabHost and ViewPager in step: a tab change moves the pager and a page swipe selects
	 * the tab. Fragments are created by getItem when the pager asks and kept in fragments, which
	 * getFragment indexes by tab position.
	 */
	public static class TabsAdapter extends FragmentPagerAdapter
	implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
		private final Context mContext;
		private final TabHost mTabHost;
		private final ViewPager mViewPager;
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
		private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

		/**
		 * Tag, fragment class and arguments for one tab; args may be null.
		 */
		static final class TabInfo {
			private final String tag;
			private final Class<?> clss;
			private final Bundle args;

			TabInfo(String _tag, Class<?> _class, Bundle _args) {
				tag = _tag;
				clss = _class;
				args = _args;
			}

			public String getTag() { return tag; }
		}

		/**
		 * Gives each TabHost tab a zero-size placeholder view, as the fragment content is shown by
		 * the ViewPager.
		 */
		static class DummyTabFactory implements TabHost.TabContentFactory {
			private final Context mContext;

			public DummyTabFactory(Context context) {
				mContext = context;
			}

			@Override
			public View createTabContent(String tag) {
				View v = new View(mContext);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		}

		/**
		 * Registers itself as listener on both widgets and as the pager's adapter.
		 */
		public TabsAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
			super(activity.getSupportFragmentManager());
			mContext = activity;
			mTabHost = tabHost;
			mViewPager = pager;
			mTabHost.setOnTabChangedListener(this);
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
		}

		public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
			// Replaces any content factory already on the spec, including the one set by setupTab.
			tabSpec.setContent(new DummyTabFactory(mContext));
			String tag = tabSpec.getTag();

			TabInfo info = new TabInfo(tag, clss, args);
			mTabs.add(info);
			mTabHost.addTab(tabSpec);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		@Override
		public Fragment getItem(int position) {
			TabInfo info = mTabs.get(position);
			Fragment f = Fragment.instantiate(mContext, info.clss.getName(), info.args);
			fragments.add(position, f);
			return f;
		}

		/**
		 * Moves the pager to the selected tab, refreshes that tab's fragment and sets the
		 * action-bar items for it; skipped until the fragment for that position exists, and
		 * exceptions are swallowed.
		 */
		public void onTabChanged(String tabId) {
			try {
				int position = mTabHost.getCurrentTab();
				mViewPager.setCurrentItem(position);

				if (position < this.getFragmentCount())
					if (position == 0) {
						((TabApp)mContext).getActionBarHelper().setActionBarItemVisibility(R.id.menu_upload, View.VISIBLE);
						((TabApp)mContext).getActionBarHelper().setActionBarItemVisibility(R.id.menu_random, View.VISIBLE);
						((TabApp)mContext).getActionBarHelper().setActionBarItemVisibility(R.id.menu_inviti, View.GONE);
						((TabApp)mContext).getActionBarHelper().setActionBarItemVisibility(R.id.menu_notif, View.GONE);
						((TabApp)mContext).getActionBarHelper().setActionBarItemVisibility(R.id.menu_new_notif, View.GONE);
						((TabApp)mContext).getActionBarHelper().setActionBarItemVisibility(R.id.menu_add_group, View.GONE);
					}
					else if (position == 1) {
						PerMeFragment tabx = (PerMeFragment)fragments.get(1);
						tabx.refreshData();

						((TabApp)mContext).getActionBarHelper().setActionBarItemVisibility(R.id.menu_upload, View.GONE);
						((TabApp)mContext).getActionBarHelper().setActionBarItemVisibility(R.id.menu_random, View.GONE);
						((TabApp)mContext).getActionBarHelper().setActionBarItemVisibility(R.id.menu_inviti, View.GONE);
						((TabApp)mContext).getActionBarHelper().setActionBarItemVisibility(R.id.menu_notif, View.GONE);
						((TabApp)mContext).getActionBarHelper().setActionBarItemVisibility(R.id.menu_new_notif, View.GONE);
						((TabApp)mContext).getActionBarHelper().setActionBarItemVisibility(R.id.menu_add_group, View.GONE);
					}
					else if (position == 2) {
						WhatsNewFragment tabx = (WhatsNewFragment)fragments.get(2);
						tabx.refreshData(R.string.whatsnewactivity_loading);

						((TabApp)mContext).getActionBarHelper().setActionBarItemVisibility(R.id.menu_upload, View.GONE);
						((TabApp)mContext).getActionBarHelper().setActionBarItemVisibility(R.id.menu_random, View.GONE);
						((TabApp)mContext).getActionBarHelper().setActionBarItemVisibility(R.id.menu_inviti, View.GONE);
						((TabApp)mContext).getActionBarHelper().setActionBarItemVisibility(R.id.menu_notif, View.GONE);
						((TabApp)mContext).getActionBarHelper().setActionBarItemVisibility(R.id.menu_new_notif, View.GONE);
						((TabApp)mContext).getActionBarHelper().setActionBarItemVisibility(R.id.menu_add_group, View.GONE);
					}
					else if (position == 3) {
						// Marks FRIENDS as visited for manageCurrentFriend.
						friendsClicked = true;
						FriendsFragment tabx = (FriendsFragment)fragments.get(3);
						tabx.refreshLayout();

						// Shows the new-notification icon or the plain one depending on the
						// fragment's state.
						if (tabx.isNewNotif()) {
							((TabApp)mContext).getActionBarHelper().setActionBarItemVisibility(R.id.menu_notif, View.GONE);
							((TabApp)mContext).getActionBarHelper().setActionBarItemVisibility(R.id.menu_new_notif, View.VISIBLE);
						}
						else {
							((TabApp)mContext).getActionBarHelper().setActionBarItemVisibility(R.id.menu_new_notif, View.GONE);
							((TabApp)mContext).getActionBarHelper().setActionBarItemVisibility(R.id.menu_notif, View.VISIBLE);
						}
						((TabApp)mContext).getActionBarHelper().setActionBarItemVisibility(R.id.menu_inviti, View.VISIBLE);
						((TabApp)mContext).getActionBarHelper().setActionBarItemVisibility(R.id.menu_add_group, View.VISIBLE);
						((TabApp)mContext).getActionBarHelper().setActionBarItemVisibility(R.id.menu_upload, View.GONE);
						((TabApp)mContext).getActionBarHelper().setActionBarItemVisibility(R.id.menu_random, View.GONE);
					}
			}
			catch (IndexOutOfBoundsException e) {
			} catch (Exception e) {

			}
		}


		/**
		 * Returns the fragment created for a tab position. An out-of-range position finishes this
		 * activity, starts a fresh TabApp and returns null, so callers either check for null or
		 * rely on a surrounding catch.
		 */
		public Fragment getFragment(int position) {
			Fragment fragment = null;

			try {
				fragment = fragments.get(position);
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
				Utils.log("TABAPP: getFragment IndexOutOfBoundsException");
				((TabApp)mContext).finish();
				Intent i = new Intent(mContext.getApplicationContext(), TabApp.class);
				mContext.startActivity(i);
				fragment = null;
			}

			return fragment;
		}

		/**
		 * Number of fragments created so far; several callers wait until it exceeds 3 before
		 * touching FRIENDS.
		 */
		public int getFragmentCount() {
			return fragments.size();
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		public void onPageSelected(int position) {
			// Unfortunately when TabHost changes the current tab, it kindly
			// also takes care of putting focus on it when not in touch mode.
			// This hack tries to prevent this from pulling focus out of our
			// ViewPager.
			TabWidget widget = mTabHost.getTabWidget();
			int oldFocusability = widget.getDescendantFocusability();
			widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			mTabHost.setCurrentTab(position);
			widget.setDescendantFocusability(oldFocusability);
		}

		public void onPageScrollStateChanged(int state) {
		}
	}

	@Override 
	protected void onSaveInstanceState(Bundle outState) { 
		// recuperiamo il tag scelto 
		outState.putString("tab", mTabHost.getCurrentTabTag());
		outState.putBoolean(AVAILABLE_SPACE_CHECK, session_check_storage);
	}

	/**
	 * Creates a spec whose tag doubles as the indicator label; the content factory returning view
	 * is later replaced by TabsAdapter.addTab.
	 */
	private TabHost.TabSpec setupTab(final View view, final String tag) {

		View tabview = createTabView(mTabHost.getContext(), tag);
		TabHost.TabSpec setContent = mTabHost.newTabSpec(tag).setIndicator(tabview)
				.setContent(new TabHost.TabContentFactory() {
					public View createTabContent(String tag) { 
						return view; 
					}

				});
		return setContent;
	}



	/**
	 * Inflates the tab indicator layout; setTextSize(12) is in scaled pixels.
	 */
	private static View createTabView(final Context context, final String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setTextSize(12);
		tv.setText(text);
		return view;
	}

	/**
	 *  simple facebook auth listener
	 */
	class SampleAuthListener implements SessionEvents.AuthListener {

		public void onAuthSucceed() {
			Utils.log("Fb login ok:You have logged in! ");

		}

		public void onAuthFail(String error) {
			Utils.log("Fb Login Failed: " + error);

		}
	}


	public int getCurrentTab()  {
		return mTabHost.getCurrentTab();
	}

	public TabHost getmTabHost() {
		return mTabHost;
	}


	/**
	 * Asks MY CLOUD to refresh when its fragment exists.
	 */
	public void refreshHome()
	{
		MyCloudFragment frag = (MyCloudFragment)mTabsAdapter.getFragment(0);
		if(frag!=null) frag.refresh();
	}


	/**
	 * Posts to the main looper so any thread may call it; acts only between onStart and onStop
	 * with no wizard showing, letting the FRIENDS fragment write the tab title.
	 */
	public void updateNewNotificheNumber() {
		Utils.log("TABAPP: updateNewNotificheNumber");

		try {
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				public void run() {
					try {
						if (Utils.isTabPageActive() && !showWizard) {
							FriendsFragment tabx = (FriendsFragment)mTabsAdapter.getFragment(3);
							TextView title = (TextView) mTabHost.getTabWidget().getChildTabViewAt(3).findViewById(R.id.tabsText);
							tabx.setNewNotificheNumber(title);
							title.invalidate();
						}
					} catch (Exception e) {

					}
				}
			});
		} catch (Exception e) {
		}

	}



	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	/**
	 * An empty registration id starts registration with the sender id; a known id is saved in
	 * pref_gcm_reg and sent with flag "Y", and the reply sets prefs_gcm_sent, which onCreate
	 * checks before calling here again.
	 */
	private void checkForGCM() {
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		final String regId = GCMRegistrar.getRegistrationId(this);

		if (regId.equals("")) {
			Utils.log("#GCM - not registered");

			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		} 
		else {
			Utils.log("#GCM - Already registered - id = "+regId);

			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) 
				{
					SharedPreferences prefs = getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					if (msg.arg1 == 1) {
						Utils.log("#GCM, registrazione andata a buon fine");
						editor.putBoolean("prefs_gcm_sent", true);
					} 
					else {
						Utils.log("#GCM, errore: "+msg.obj);
						editor.putBoolean("prefs_gcm_sent", false);
					}
					editor.commit();
				}
			};

			SharedPreferences prefs = getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("pref_gcm_reg", regId);
			editor.commit();


			TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String devId = manager.getDeviceId();
			// The identifier joins the telephony device id with a fixed suffix; disableGCM builds
			// it the same way.
			String identifier = devId + "pippotopolino";

			SendIOSTokenTask task = new SendIOSTokenTask(handler, getApplicationContext(), regId, identifier, "Y");
			task.execute();
		}
	}

	/**
	 * Does nothing without a stored registration id; otherwise unregisters and sends the same id
	 * and identifier with flag "N", logging only the reply.
	 */
	private void disableGCM() {
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		final String regId = GCMRegistrar.getRegistrationId(this);

		if (regId.equals("")) {
			Utils.log("#GCM - not registered");
		} 
		else {
			Utils.log("#GCM - Try to deregister - id = "+regId);
			GCMRegistrar.unregister(this);

			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) 
				{
					if (msg.arg1 == 1) {
						Utils.log("#GCM, deregistrazione andata a buon fine");

					} 
					else {
						Utils.log("#GCM, errore: "+msg.obj);
					}
				}
			};

			TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String devId = manager.getDeviceId();
			String identifier = devId + "pippotopolino";

			SendIOSTokenTask task = new SendIOSTokenTask(handler, getApplicationContext(), regId, identifier, "N");
			task.execute();
		}

	}

	@Override
	public void setSession(boolean session) {
		this.session_check_storage = session;
	}

	@Override
	public boolean isDestroyed() {
		return isDestroyed;
	}
}
