/*
 * Drives the account settings on the profile's second tab and the app preferences through
 * Robolectric, starting each time from a signed-in main screen and reusing ProfileJobsTest's
 * sign-in, menu and alert helpers. Each test gets a fresh AppRun in open and closes it in close.
 * The settings rows are clicked through the list, and dialogs are answered through their buttons,
 * with the run idled after each click so the next assertion sees the result. Preferences are
 * driven by calling their listeners directly, then checked in summaries, result codes, the contact
 * database and shared preferences. Facebook tests count listener objects in SessionEvents' static
 * list by reflection.
 */
package it.ixdevex.timcloud;

import static it.ixdevex.timcloud.ProfileJobsTest.NUMBER;
import static it.ixdevex.timcloud.ProfileJobsTest.alert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.twitter.android.TwitterApp;

import it.ixdevex.downloader.CacheManagerConfiguration;
import it.ixdevex.timcloud.contact.ContactDbAdapter;
import it.ixdevex.timcloud.data.ContactSingleton;
import it.ixdevex.timcloud.facebook.SessionEvents;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** K4 account settings (the profile's second tab) and K6 app preferences, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/**
	 * Recreated before each test and closed after it; the instance helpers use it without taking
	 * it as an argument.
	 */
	AppRun run;

	@Before
	public void open() throws Exception {
		run = new AppRun();
		run.newProcess();
	}

	@After
	public void close() {
		run.close();
	}

	/** The account settings: the profile's second tab, as the user opens it from the main screen. */
	ListView settings() {
		Activity main = ProfileJobsTest.home(run, NUMBER);
		FragmentActivity profile = (FragmentActivity) ProfileJobsTest.menu(run, main, R.id.menu_profile);
		// The idle comes before the fragment lookup so the work queued by the tab switch on the
		// main looper has run by then.
		profile.getActionBar().setSelectedNavigationItem(1);
		run.idle();
		return profile.getSupportFragmentManager().findFragmentByTag("IMPOSTAZIONI").getView().findViewById(R.id.listView1);
	}

	static void row(AppRun run, ListView l, int position) {
		// getChildAt counts from the first visible row, so these positions hold only while the
		// list is scrolled to the top; the position also serves as the row id.
		l.performItemClick(l.getChildAt(position), position, position);
		run.idle();
	}

	static String subtitle(ListView l, int position) {
		// Fails with a NullPointerException if the row at this position is not laid out.
		return ((TextView) l.getChildAt(position).findViewById(R.id.textView2)).getText().toString();
	}

	static void answer(AppRun run, int button) {
		// Takes the most recent alert, so call it right after the click that opened the dialog;
		// button is a constant such as AlertDialog.BUTTON_NEGATIVE.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		run.idle();
	}

	@Test
	public void k4ChangePassword() throws Exception {
		run.server.line = NUMBER;
		ListView l = settings();
		row(run, l, 0);
		Activity form = run.next();
		assertTrue(form instanceof RegisterActivity);
		assertEquals("CAMBIA PASSWORD", ((TextView) form.findViewById(R.id.title)).getText().toString());

		// on Wi-Fi the password can't be set
		type(form, "87654321", "87654321");
		// The network and SIM are not yet set up as mobile, so even two matching 8-digit entries
		// are refused.
		assertEquals(form.getString(R.string.loginactivity_errore21_txt), alert());
		answer(run, AlertDialog.BUTTON_NEGATIVE);

		// on the mobile network: the two fields must match and hold 8 digits
		ConnectivityManager cm = (ConnectivityManager) run.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both the active mobile network and the SIM state are set before the next try; after
		// that, the form's checks reach the field rules.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
		shadowOf((TelephonyManager) run.app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
		// Mismatch of one digit gives errore15; 7 digits gives errore16; 8 characters with a
		// letter gives the non-numeric message.
		type(form, "87654321", "87654320");
		assertEquals(form.getString(R.string.loginactivity_errore15_txt), alert());
		answer(run, AlertDialog.BUTTON_NEGATIVE);
		type(form, "8765432", "8765432");
		assertEquals(form.getString(R.string.loginactivity_errore16_txt), alert());
		answer(run, AlertDialog.BUTTON_NEGATIVE);
		type(form, "8765432a", "8765432a");
		assertEquals("Password non numerica", alert());
		answer(run, AlertDialog.BUTTON_NEGATIVE);
		// After three refused tries the server still holds the old password.
		assertTrue(run.server.checkPassword(NUMBER, ProfileJobsTest.PASSWORD));

		type(form, "87654321", "87654321");
		// The server call answers asynchronously, so the test polls until the success alert shows.
		run.await(() -> form.getString(R.string.loginactivity_ok1_reg_txt).equals(alert()));
		assertTrue(run.server.checkPassword(NUMBER, "87654321"));
		ContactDbAdapter db = new ContactDbAdapter(run.app).open();
		// The new password is also kept locally in the contact database's preferences.
		assertEquals("87654321", db.getPreference("password"));
		db.close();
		answer(run, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(form.isFinishing());
	}

	/**
	 * Each call replaces both fields' text before pressing register, so earlier tries leave
	 * nothing behind.
	 */
	static void type(Activity form, String password, String again) {
		((EditText) form.findViewById(R.id.reg_psw)).setText(password);
		((EditText) form.findViewById(R.id.confirm_reg_psw)).setText(again);
		form.findViewById(R.id.register).performClick();
	}

	@Test
	public void k4FacebookAndTwitter() throws Exception {
		// Set before settings() builds the rows; it is the name row 2 must show once Twitter is
		// connected.
		TwitterApp.account = "mario_rossi";
		ListView l = settings();
		assertEquals("Aggiungi il tuo account Facebook", subtitle(l, 1));
		assertEquals("Aggiungi il tuo account Twitter", subtitle(l, 2));

		// connect: the sign-in dialog answers, the loading circle goes and the row shows the account
		row(run, l, 1);
		run.await(() -> subtitle(l, 1).equals(run.app.getString(R.string.prefs_facebook_logout_summary)));
		// The loading circle is the latest dialog; it must be closed once the row changes.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		row(run, l, 2);
		run.await(() -> subtitle(l, 2).equals("mario_rossi"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// disconnect: asked first; "No" keeps the account
		row(run, l, 1);
		answer(run, AlertDialog.BUTTON_NEGATIVE);
		// Only checks that the account is still shown, not its exact text.
		assertFalse(subtitle(l, 1).equals("Aggiungi il tuo account Facebook"));
		row(run, l, 1);
		answer(run, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Aggiungi il tuo account Facebook", subtitle(l, 1));
		row(run, l, 2);
		answer(run, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Aggiungi il tuo account Twitter", subtitle(l, 2));
	}

	/** Signing in to Facebook again from the same screen leaves one listener of the screen, not one per sign-in. */
	@Test
	public void k4FacebookAgainKeepsOneListener() throws Exception {
		ListView l = settings();
		// Counted first because the list outlives a test; two sign-in cycles must raise it by
		// exactly one, e.g. 0 before gives 1, not 2.
		int before = listeners("SettingsFragment$PrefsAuthListener");
		facebookInOutInOut(l);
		assertEquals(before + 1, listeners("SettingsFragment$PrefsAuthListener"));
	}

	/** Signs in to Facebook from the settings and out again, twice. */
	void facebookInOutInOut(ListView l) {
		// Each pass taps row 1 to sign in, waits for the row to change, taps it again and confirms
		// the sign-out.
		for (int i = 0; i < 2; i++) {
			row(run, l, 1);
			run.await(() -> !subtitle(l, 1).equals("Aggiungi il tuo account Facebook"));
			row(run, l, 1);
			answer(run, AlertDialog.BUTTON_POSITIVE);
		}
	}

	/** The listeners of this kind in the app's Facebook sign-in events (a list kept for the whole process). */
	static int listeners(String kind) throws Exception {
		// The field is private and static, so it is made accessible and read with a null target.
		java.lang.reflect.Field f = SessionEvents.class.getDeclaredField("mAuthListeners");
		f.setAccessible(true);
		int n = 0;
		for (Object o : (List<?>) f.get(null))
			n += o.getClass().getName().endsWith(kind) ? 1 : 0;
		return n;
	}

	/** Signing in to Facebook, out and in again leaves no listener of an answered sign-in in the sign-in events. */
	@Test
	public void k4FacebookAgainLeavesNoSignInListener() throws Exception {
		facebookInOutInOut(settings());
		// Both sign-ins were answered, so none of their listeners may stay registered.
		assertEquals(0, listeners("FbLoginAction$SessionListener"));
	}

	@Test
	public void k4AutoUploadAndImport() throws Exception {
		ListView l = settings();
		row(run, l, 3);
		// getNextStartedActivity consumes the intent, so each later call sees only activities
		// started after it.
		assertEquals(MediaSynchroActivity.class.getName(), shadowOf(run.app).getNextStartedActivity().getComponent().getClassName());
		// import: music, photos or videos, each with its type
		int[] type = { 2, 0, 1 };
		for (int which = 0; which < 3; which++) {
			row(run, l, 4);
			ListView kinds = ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
			kinds.performItemClick(null, which, which);
			Intent i = shadowOf(run.app).getNextStartedActivity();
			assertEquals(MediaImportActivity.class.getName(), i.getComponent().getClassName());
			assertEquals(type[which], i.getIntExtra("type", -1));
			// The dialog closes after each choice, so the next tap on row 4 opens a fresh one for
			// getLatestDialog to find.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}

	/** The app's preferences, from the main screen's menu. */
	PreferenceActivity preferences() {
		Activity main = ProfileJobsTest.home(run, NUMBER);
		return (PreferenceActivity) ProfileJobsTest.menu(run, main, R.id.menu_settings);
	}

	static void click(Preference p) {
		// Calls the listener without the preference screen; throws if no click listener is set.
		p.getOnPreferenceClickListener().onPreferenceClick(p);
	}

	/**
	 * Counts regular files at any depth, not directories; listFiles returns null for a missing
	 * path, which counts as 0.
	 */
	static int files(File dir) {
		File[] l = dir.listFiles();
		int n = 0;
		if (l != null)
			for (File f : l)
				n += f.isDirectory() ? files(f) : 1;
		return n;
	}

	@Test
	public void k6MusicCache() throws Exception {
		PreferenceActivity prefs = preferences();
		Preference cache = prefs.findPreference("prefs_cache_music");
		assertEquals(prefs.getString(R.string.pref_cache_music_ok), cache.getSummary());
		click(cache);
		Activity manager = run.next();
		CheckBox on = manager.findViewById(R.id.checkBox1);
		assertTrue(on.isChecked());
		// The cache is switched off before the files are created, so the clear button below is
		// what removes them.
		on.performClick();
		// the caches of downloads and thumbnails are emptied
		File store = new File(Environment.getExternalStorageDirectory(), "Android/data/it.ixdevex.timcloud/cache/cloud-image-thumbs/t.jpg");
		store.getParentFile().mkdirs();
		store.createNewFile();
		File contents = new File(CacheManagerConfiguration.noSDCacheDirectory + "/Android/data/it.ixdevex.timcloud/cache/contents");
		contents.mkdirs();
		new File(contents, "cache_1.cah").createNewFile();
		run.click(R.id.button1);
		// The contents directory may stay; only the files in it must go, while the thumbnail file
		// itself must be deleted.
		run.await(() -> files(contents) == 0 && !store.exists());
		manager.finish();
		run.follow();
		assertEquals(prefs.getString(R.string.pref_cache_music_ko), cache.getSummary());
		click(cache);
		// Reopening the manager shows the box unchecked, so the off state outlives the screen.
		assertFalse(((CheckBox) run.next().findViewById(R.id.checkBox1)).isChecked());
	}

	@Test
	public void k6Documents() throws Exception {
		PreferenceActivity prefs = preferences();
		// Three parallel arrays indexed by i; the privacy page loads in its own WebView id.
		String[] keys = { "prefs_disclaimer", "prefs_privacy", "prefs_about" };
		String[] pages = { "disclaimer.html", "privacy.html", "libraries.html" };
		int[] views = { R.id.wv_libraries, R.id.wv_privacy, R.id.wv_libraries };
		for (int i = 0; i < 3; i++) {
			click(prefs.findPreference(keys[i]));
			Activity doc = run.next();
			WebView page = doc.findViewById(views[i]);
			assertEquals("file:///android_asset/" + pages[i], shadowOf(page).getLastLoadedUrl());
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			// the page loads: the wait ends and the close button shows
			shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
			run.idle();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertTrue(doc.findViewById(R.id.close_lib).isShown());
			run.click(R.id.close_lib);
			assertTrue(doc.isFinishing());
			run.follow();
		}
	}

	@Test
	public void k6NotificationsAndIgnoredContacts() throws Exception {
		PreferenceActivity prefs = preferences();
		// nothing changed: the main screen has nothing to do
		assertEquals(Activity.RESULT_CANCELED, shadowOf(prefs).getResultCode());
		ListPreference push = (ListPreference) prefs.findPreference("prefs_notifiche");
		assertEquals(prefs.getString(R.string.pref_notifiche_ok), push.getSummary());
		// The change listener is called directly; it must set RESULT_FIRST_USER, update the
		// summary and store the value in both the database and the shared preferences.
		push.getOnPreferenceChangeListener().onPreferenceChange(push, "Disattivate");
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(prefs).getResultCode());
		assertEquals("Disattivate", push.getSummary());
		ContactDbAdapter db = new ContactDbAdapter(run.app).open();
		assertEquals("Disattivate", db.getPreference("prefs_notifiche"));
		db.close();
		assertEquals("Disattivate", run.app.getSharedPreferences("timcloud_prefs", 0).getString("prefs_notifiche", null));

		// contacts the user chose to ignore come back
		ContactSingleton.getInstance().setIgnored("3339990001", true);
		assertTrue(ContactSingleton.getInstance().isIgnored("3339990001"));
		click(prefs.findPreference("prefs_reset_ignored"));
		assertEquals("Contatti ripristinati", ShadowToast.getTextOfLatestToast());
		assertFalse(ContactSingleton.getInstance().isIgnored("3339990001"));
	}
}
