/*
 * Exercises the main screen after sign-in: tab and page switching, the action-bar items, logout,
 * switching SIM, searching friends' content, push registration and the alerts shown at start. Each
 * test builds its own AppRun with external storage mounted and closes it afterwards. main()
 * presets the shared-preference flags that skip the first-run wizard and the rating prompt, signs
 * in and discards the activities started so far. menu and pick build the activity's real options
 * menu, prepare it for the current tab and select an item. pushService runs the push client's
 * service by hand on each start intent it was given, and upload sends a small PNG through the
 * app's own upload task.
 */
package it.ixdevex.timcloud;

import static it.ixdevex.timcloud.StartJobsTest.alert;
import static it.ixdevex.timcloud.StartJobsTest.awaitAlert;
import static it.ixdevex.timcloud.StartJobsTest.drain;
import static it.ixdevex.timcloud.StartJobsTest.press;
import static it.ixdevex.timcloud.StartJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Spinner;
import android.widget.TabHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.gallery.GalleryJobsTest;
import it.ixdevex.timcloud.gallery.ui.GallerySearchActivity;
import it.ixdevex.timcloud.task.UpdateStorageQuotaTask;
import it.ixdevex.timcloud.task.UploadTask;
import it.ixdevex.timcloud.view.TabSelector;
import it.ixdevex.timphonebook.PhonebookManager;

import localserver.Accounts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs B1-B8: the main screen's tabs and action-bar items, and the warnings at start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.Spec.class })
public class ShellJobsTest {

	// The same number and password as StartJobsTest, so server users set up by either file's
	// helpers match.
	static final String N = StartJobsTest.N, P = StartJobsTest.P;

	AppRun run;

	@Before
	public void start() throws Exception {
		run = new AppRun();
		// Mounted by default; b8NoSdCardWarningOnce sets it to removed before signing in.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void close() {
		run.close();
	}

	SharedPreferences prefs() {
		// Mode 0 is private; this is the file in which the app keeps its session values and start
		// flags.
		return run.app.getSharedPreferences("timcloud_prefs", 0);
	}

	/** Signs in as a user who went through the first-run wizard and the rating prompt before: the main screen. */
	TabApp main() {
		// The three flags must be committed before signIn, otherwise the wizard or the rating
		// prompt would open over the main screen.
		prefs().edit().putBoolean("first_start", false).putBoolean("wizard_complete", true).putBoolean("market_shown", true).commit();
		TabApp main = (TabApp) run.signIn(N, P);
		drain(run);
		return main;
	}

	/** The action bar's menu as the activity builds and prepares it. */
	static Menu menu(Activity a) {
		Menu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		// onPreparePanel with the options feature runs the activity's prepare step, so item
		// visibility reflects the current tab.
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		return m;
	}

	static void pick(AppRun run, Activity a, int id) {
		MenuItem item = menu(a).findItem(id);
		assertNotNull("menu item " + id, item);
		// The item must exist, and the activity must report it as handled.
		assertTrue(a.onOptionsItemSelected(item));
		run.idle();
	}

	/** Runs the push client's service on the intent it was started with (registration answers). */
	void pushService() {
		// Idles first so pending startService calls are recorded, then empties the started-service
		// queue. Only intents addressed to a class ending in GCMIntentService are run, each on a
		// newly built service with flags 0 and start id 1; the others are dropped.
		run.idle();
		Intent i;
		while ((i = shadowOf(run.app).getNextStartedService()) != null)
			if (i.getComponent() != null && i.getComponent().getClassName().endsWith("GCMIntentService"))
				Robolectric.buildService(GCMIntentService.class, i).create().startCommand(0, 1);
	}

	@Test
	public void b1SwitchTabs() throws Exception {
		TabApp main = main();
		TabHost host = main.getmTabHost();
		ViewPager pager = main.findViewById(R.id.pager);
		assertEquals("MY CLOUD", host.getCurrentTabTag());
		assertTrue(menu(main).findItem(R.id.menu_upload).isVisible());
		for (int i = 1; i < 4; i++) {
			// Tab index i and page index i always move together.
			host.setCurrentTab(i);
			run.idle();
			assertEquals(i, pager.getCurrentItem());
		}
		// FRIENDS has its own items, MY CLOUD's are hidden
		Menu m = menu(main);
		// After the loop the fourth tab is current.
		assertTrue(m.findItem(R.id.menu_add_group).isVisible());
		assertFalse(m.findItem(R.id.menu_upload).isVisible());
		// a swipe of the pages moves the tabs too
		pager.setCurrentItem(0);
		run.idle();
		assertEquals("MY CLOUD", host.getCurrentTabTag());
		assertFalse(menu(main).findItem(R.id.menu_add_group).isVisible());
		// back at the root: swallowed within a second of showing, then it closes the app
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.dispatchKeyEvent(back);
		assertFalse(main.isFinishing());
		// 1100 ms waits past the one-second window, so the second back press closes the app.
		Thread.sleep(1100);
		main.dispatchKeyEvent(back);
		assertTrue(main.isFinishing());
	}

	/** A PNG of a few pixels. */
	static byte[] png() throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// An 8x8 RGB image, all black, encoded by ImageIO into real PNG bytes.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", o);
		return o.toByteArray();
	}

	/** Uploads a photo into the default collection through the app's upload task. */
	void upload(String name) throws Exception {
		File f = new File(run.app.getCacheDir(), name);
		Files.write(f.toPath(), png());
		// Holds 0 while waiting, 1 if the message's arg1 is 1, and 2 for any other answer; the
		// handler is on the main looper, so the run's idling delivers the message.
		int[] done = new int[1];
		new UploadTask(new Handler(Looper.getMainLooper()) {
			public void handleMessage(android.os.Message m) {
				done[0] = m.arg1 == 1 ? 1 : 2;
			}
		}, null, run.app, f.getAbsolutePath(), null, "i", false, null, null, null, "P").execute();
		run.await(() -> done[0] > 0);
		assertEquals(1, done[0]);
	}

	@Test
	public void b2RefreshTheCurrentPage() throws Exception {
		TabApp main = main();
		// The empty-gallery text is awaited before uploading, so its disappearance after the
		// refresh shows the page really reloaded.
		run.await(() -> run.screenText().contains(run.app.getString(R.string.no_photo_uploaded_txt)));
		upload("mare.png");
		pick(run, main, R.id.menu_refresh);
		assertEquals(run.app.getString(R.string.friendsactivity_updating_friends), ShadowToast.getTextOfLatestToast());
		run.await(() -> !run.screenText().contains(run.app.getString(R.string.no_photo_uploaded_txt)));
	}

	@Test
	public void b3Logout() throws Exception {
		TabApp main = main();
		pushService();
		// Registration is complete once the id is saved in preferences.
		run.await(() -> prefs().getString("pref_gcm_reg", null) != null);
		// refused while an address-book operation runs
		PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.SYNC_IN_PROGRESS);
		pick(run, main, R.id.menu_logout);
		assertTrue(awaitAlert(run).contains("rubrica"));
		press(run, AlertDialog.BUTTON_POSITIVE);
		assertFalse(main.isFinishing());
		PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);
		// logged out: session and credentials gone, push unregistered, back to the start
		pick(run, main, R.id.menu_logout);
		assertTrue(main.isFinishing());
		// Token and username are removed and the proxy reports logged out; the push id goes empty
		// once the service has run the unregister.
		assertNull(prefs().getString("token", null));
		assertNull(prefs().getString("username", null));
		assertTrue(AuthenticationProxy.getInstance().isLoggedOut());
		pushService();
		run.await(() -> "".equals(com.google.android.gcm.GCMRegistrar.getRegistrationId(run.app)));
		assertTrue(run.next() instanceof AppStart);
		assertTrue(run.next() instanceof WifiFirstAccessActivity);
	}

	@Test
	public void b4SwitchToAnotherSim() throws Exception {
		// The same server code as a7OperatorLoginChoosesTheSim, whose login uses the DCA fields;
		// the account also gets a second SIM.
		run.server.authCode = "010";
		run.server.addUser(N, P);
		run.server.addSim(N, "3337654321");
		prefs().edit().putBoolean("first_start", false).putBoolean("wizard_complete", true).commit();
		run.start(AppStart.class, null);
		run.next();
		run.click(R.id.btnWifi);
		Activity login = run.next();
		type(login, R.id.username_loginDCA, N);
		type(login, R.id.password_loginDCA, P);
		run.click(R.id.but_login_avantiDCA);
		run.next();
		// Bound before the terms are accepted, as in the other sign-in flows.
		run.bind(it.ixdevex.timcloud.contact.ContactService.class);
		run.click(R.id.but_login_disc_accetta);
		run.follow();
		// The SIM chooser comes up asynchronously and is submitted with its first entry, which the
		// token check below confirms is the account's own number.
		run.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.sim_spinner) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.sim_submit).performClick();
		Activity main = run.next();
		assertEquals(N, run.server.userForToken(prefs().getString("token", null)));
		drain(run);
		// the SIM list: the other number, then out and in again on it without typing
		pick(run, main, R.id.menu_simlist);
		Dialog sims = ShadowDialog.getLatestDialog();
		Spinner spinner = sims.findViewById(R.id.sim_spinner);
		// Two entries: the account's number and the added SIM. Choosing the second signs out, and
		// the start, first-access, login and main screens follow with no typing, ending with a
		// token for the second number.
		assertEquals(2, spinner.getCount());
		spinner.setSelection(1);
		sims.findViewById(R.id.sim_submit).performClick();
		run.idle();
		assertTrue(main.isFinishing());
		assertTrue(run.next() instanceof AppStart);
		run.next();
		run.click(R.id.btnWifi);
		assertTrue(run.next() instanceof LoginActivity);
		assertTrue(run.next() instanceof TabApp);
		assertEquals("3337654321", run.server.userForToken(prefs().getString("token", null)));
	}

	@Test
	public void b5SearchFriendsContent() throws Exception {
		// a friend's song and document, and his private ones
		String friend = run.server.addUser("3339876543", P), t = GalleryJobsTest.token(run, "3339876543", P);
		// Friendship is requested in both directions; the addUser call inside the arguments also
		// registers the test user before main() signs in.
		GalleryJobsTest.call(run, t, "friend/requestFriendship", "idContatto", run.server.addUser(N, P));
		GalleryJobsTest.call(run, GalleryJobsTest.token(run, N, P), "friend/requestFriendship", "idContatto", friend);
		// Each file has a twin with "segreta" in its name, uploaded with the other last argument;
		// only the first of each pair may show in the search.
		GalleryJobsTest.upload(run, t, "onda.mp3", "0", "A");
		GalleryJobsTest.upload(run, t, "onda segreta.mp3", "0", "P");
		GalleryJobsTest.upload(run, t, "offerta.pdf", "0", "A");
		GalleryJobsTest.upload(run, t, "offerta segreta.pdf", "0", "P");
		TabApp main = main();
		// the search is offered only once turned on in the settings
		assertNull(menu(main).findItem(5));
		pick(run, main, R.id.menu_settings);
		PreferenceActivity settings = (PreferenceActivity) run.next();
		Preference setting = settings.findPreference("prefs_search_friends");
		assertEquals(run.app.getString(R.string.pref_search_friends_ko), setting.getSummary());
		// Position 2 of the settings list opens a choice dialog; its item 0 switches the search
		// on.
		settings.getListView().performItemClick(null, 2, 2);
		run.idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		run.idle();
		assertEquals(run.app.getString(R.string.pref_search_friends_ok), setting.getSummary());
		settings.onBackPressed();
		run.follow();
		// The main screen is resumed by hand so its menu is rebuilt with the new item.
		new android.app.Instrumentation().callActivityOnResume(main);
		pick(run, main, 5);
		Activity search = run.next();
		assertTrue(search instanceof GallerySearchActivity);
		assertTrue(search.getIntent().getBooleanExtra("extra_start_gallery", false));
		// MUSICA and DOCS: a song and a document by name
		TabSelector tabs = (TabSelector) ((ViewGroup) search.findViewById(R.id.linearLayout1)).getChildAt(1);
		// Each row holds the tab index, the text to search and the activity that must show the
		// results.
		for (Object[] find : new Object[][] { { 2, "onda", AudioPlaylistActivity.class }, { 3, "offerta", SingleDocCollectionActivity.class } }) {
			tabs.performClick((Integer) find[0]);
			// button2 opens a choice dialog whose item 1 is picked before typing. Afterwards the
			// results page is closed and the search screen is reached again for the next row.
			run.click(R.id.button2);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			type(search, R.id.editText1, (String) find[1]);
			run.click(R.id.button1);
			assertTrue(((Class<?>) find[2]).isInstance(run.next()));
			run.await(() -> run.screenText().contains((String) find[1]));
			assertFalse(run.screenText().contains("segreta"));
			run.current.finish();
			run.follow();
		}
	}

	@Test
	public void b6ProfilePages() throws Exception {
		TabApp main = main();
		pick(run, main, R.id.menu_profile);
		Intent profile = shadowOf(run.app).getNextStartedActivity();
		assertEquals(UserDataActivity.class.getName(), profile.getComponent().getClassName());
		// Each default is the opposite of the expected value, so a missing extra fails too.
		assertFalse(profile.getBooleanExtra("rubrica", true));
		pick(run, main, R.id.menu_sync);
		Intent book = shadowOf(run.app).getNextStartedActivity();
		assertEquals(UserDataActivity.class.getName(), book.getComponent().getClassName());
		assertTrue(book.getBooleanExtra("rubrica", false));
		pick(run, main, R.id.menu_bonus);
		assertEquals(BonusActivity.class.getName(), shadowOf(run.app).getNextStartedActivity().getComponent().getClassName());
		pick(run, main, R.id.menu_settings);
		assertTrue(run.next() instanceof PreferencesActivity);
		// the profile page opens with the user's data
		run.server.addUser(N, P);
		assertTrue(run.start(UserDataActivity.class, profile) instanceof UserDataActivity);
	}

	/** Sets the push notifications on or off in the settings, as the user does, and goes back. */
	void push(TabApp main, boolean on) {
		pick(run, main, R.id.menu_settings);
		PreferenceActivity settings = (PreferenceActivity) run.next();
		ListPreference p = (ListPreference) settings.findPreference("prefs_notifiche");
		String v = on ? run.app.getString(R.string.pref_notifiche_ok) : "Disattivate";
		// The listener must accept the value; because it is called directly, the preference's
		// value is set by hand after it.
		assertTrue(p.getOnPreferenceChangeListener().onPreferenceChange(p, v));
		p.setValue(v);
		settings.finish();
		run.follow();
		// Runs whatever register or unregister request the change started.
		pushService();
	}

	@Test
	public void b7PushOnAndOff() throws Exception {
		TabApp main = main();
		// the first start registered the device and told the server
		pushService();
		// The server knows a push id only after the app has reported its registration.
		run.await(() -> Accounts.pushId(run.server, N) != null);
		String id = Accounts.pushId(run.server, N);
		push(main, false);
		run.await(() -> Accounts.pushId(run.server, N) == null);
		run.await(() -> "".equals(com.google.android.gcm.GCMRegistrar.getRegistrationId(run.app)));
		push(main, true);
		run.await(() -> Accounts.pushId(run.server, N) != null);
		// Turning push back on registers anew, and the server ends up with a different id.
		assertFalse(id.equals(Accounts.pushId(run.server, N)));
	}

	@Test
	public void b8NoSdCardWarningOnce() throws Exception {
		// Set before signing in, so the main screen sees removed storage on its first start; the
		// second start must show no alert.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		main();
		assertEquals(run.app.getString(R.string.tabapp_sdcard_error), awaitAlert(run));
		press(run, AlertDialog.BUTTON_NEGATIVE);
		run.start(TabApp.class, null);
		assertNull(alert());
	}

	@Test
	public void b8StorageAlmostFullOffersMore() throws Exception {
		TabApp main = main();
		upload("grande.png");
		// 900L << 20 is 943,718,400 bytes used on the server.
		Accounts.weigh(run.server, N, 900L << 20);
		// the quota as the app reads it, then the main screen again
		boolean[] done = new boolean[1];
		// The quota task stores the server's figure as a string under "storage", for the main
		// screen to read at its next start.
		new UpdateStorageQuotaTask(new Handler(Looper.getMainLooper()) {
			public void handleMessage(android.os.Message m) {
				done[0] = true;
			}
		}, run.app).execute();
		run.await(() -> done[0]);
		assertEquals(String.valueOf(900L << 20), prefs().getString("storage", null));
		run.start(TabApp.class, null);
		// The start after that shows the space warning, whose positive button opens the profile
		// page.
		assertTrue(awaitAlert(run).contains("spazio"));
		press(run, AlertDialog.BUTTON_POSITIVE);
		assertEquals(UserDataActivity.class.getName(), shadowOf(run.app).getNextStartedActivity().getComponent().getClassName());
		// not again at the next start, as the space used has not grown
		run.start(TabApp.class, null);
		assertNull(alert());
	}

	@Test
	public void b8InactiveAccount() throws Exception {
		run.server.addUser(N, P);
		// An inactive account gets a warning naming 30 days on the first main screen after login,
		// and the positive button opens the profile page.
		run.server.setInactive(N, true);
		main();
		assertTrue(awaitAlert(run).contains("30 giorni"));
		press(run, AlertDialog.BUTTON_POSITIVE);
		assertEquals(UserDataActivity.class.getName(), shadowOf(run.app).getNextStartedActivity().getComponent().getClassName());
		// once per login
		run.start(TabApp.class, null);
		assertNull(alert());
	}
}
