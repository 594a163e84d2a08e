package it.ixdevex.timcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs A1-A13: the start, sign-in and onboarding, run from AppStart against the local server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.Spec.class })
public class StartJobsTest {

	static final String N = "3331234567", P = "12345678";

	AppRun run;

	@Before
	public void start() throws Exception {
		run = new AppRun();
	}

	@After
	public void close() {
		run.close();
	}

	SharedPreferences prefs() {
		return run.app.getSharedPreferences("timcloud_prefs", 0);
	}

	/** On the mobile network of this operator (MCC+MNC), with a SIM. */
	static void mobile(AppRun run, String operator) {
		ConnectivityManager cm = (ConnectivityManager) run.app.getSystemService(Application.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		TelephonyManager tm = (TelephonyManager) run.app.getSystemService(Application.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setNetworkOperator(operator);
	}

	/** The alert dialog on screen (not a progress dialog), or null. */
	static AlertDialog alert() {
		List<Dialog> l = ShadowDialog.getShownDialogs();
		for (int i = l.size() - 1; i >= 0; i--)
			if (l.get(i) instanceof AlertDialog && !(l.get(i) instanceof ProgressDialog) && l.get(i).isShowing())
				return (AlertDialog) l.get(i);
		return null;
	}

	/** Waits for an alert and returns its message. */
	static String awaitAlert(AppRun run) {
		run.await(() -> alert() != null);
		return String.valueOf(shadowOf(alert()).getMessage());
	}

	static void press(AppRun run, int button) {
		alert().getButton(button).performClick();
		run.idle();
	}

	/** Picks an action-bar item as the user does: from the menu the activity builds. */
	static void menu(AppRun run, Activity a, int id) {
		Menu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		a.onOptionsItemSelected(m.findItem(id));
		run.idle();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Drops the activities started so far that the test does not open. */
	static void drain(AppRun run) {
		while (shadowOf(run.app).getNextStartedActivity() != null)
			;
	}

	/** AppStart on Wi-Fi up to the login form. */
	Activity loginForm() {
		run.start(AppStart.class, null);
		assertTrue(run.next() instanceof WifiFirstAccessActivity);
		run.click(R.id.btnWifi);
		return run.next();
	}

	@Test
	public void a1ReturningUserResumesTheSession() throws Exception {
		run.signIn(N, P);
		String first = prefs().getString("token", null);
		drain(run);
		// the app is started again while its token is still valid: no new login
		run.newProcess();
		run.start(AppStart.class, null);
		assertTrue(run.next() instanceof TabApp);
		assertEquals(first, prefs().getString("token", null));
		// and once the token has expired: the stored credentials sign in again, with a new token
		drain(run);
		prefs().edit().putLong("loginTime", System.currentTimeMillis() - 7200000).commit();
		run.newProcess();
		run.start(AppStart.class, null);
		assertTrue(run.next() instanceof TabApp);
		String second = prefs().getString("token", null);
		assertNotEquals(first, second);
		assertEquals(N, run.server.userForToken(second));
		// terms no longer found for the stored user: they are asked again, and refusing closes the app
		drain(run);
		prefs().edit().putString("disclaimer_v3", "").commit();
		run.newProcess();
		Activity start = run.start(AppStart.class, null);
		assertTrue(run.next() instanceof LoginDisclaimer);
		run.click(R.id.but_login_disc_rifiuta);
		run.follow();
		assertTrue(start.isFinishing());
	}

	@Test
	public void a2NetworkAndOperatorGate() throws Exception {
		// roaming abroad: warning, and "Esci" closes the app
		mobile(run, "20801");
		Activity start = run.start(AppStart.class, null);
		assertTrue(awaitAlert(run).contains("roaming"));
		press(run, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(start.isFinishing());
		assertEquals(0, prefs().getLong("lastRoamingDate", 0));
		// "Continua" goes on (here to the mobile identification, which can't tell the line) and is
		// remembered for 6 hours
		run.start(AppStart.class, null);
		awaitAlert(run);
		press(run, AlertDialog.BUTTON_POSITIVE);
		assertTrue(prefs().getLong("lastRoamingDate", 0) > 0);
		assertTrue(awaitAlert(run).contains("Identificazione sulla rete mobile non riuscita"));
		press(run, AlertDialog.BUTTON_POSITIVE);
		assertTrue(run.next() instanceof LoginActivity);
		assertNull(alert());
		// another Italian operator: refused
		mobile(run, "22210");
		start = run.start(AppStart.class, null);
		assertTrue(awaitAlert(run).contains("solo sulla rete dell'operatore"));
		press(run, AlertDialog.BUTTON_POSITIVE);
		assertTrue(start.isFinishing());
		// and the same check on the first-access screen when the network changes
		run.server.addUser(N, P);
		WifiFirstAccessActivity first = run.start(WifiFirstAccessActivity.class, null);
		first.networkStatus.onReceive(first, new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		assertTrue(awaitAlert(run).contains("solo sulla rete dell'operatore"));
		press(run, AlertDialog.BUTTON_POSITIVE);
		assertTrue(run.current.isFinishing());
	}

	@Test
	public void a3AcceptTheTerms() throws Exception {
		run.server.addUser(N, P);
		Activity login = loginForm();
		type(login, R.id.username_login, N);
		type(login, R.id.password_login, P);
		run.click(R.id.but_login_avanti);
		assertTrue(run.next() instanceof LoginDisclaimer);
		// refused: back to nothing, no session
		run.click(R.id.but_login_disc_rifiuta);
		run.follow();
		assertTrue(login.isFinishing());
		assertEquals("", prefs().getString("disclaimer_v3", ""));
		assertNull(prefs().getString("token", null));
		// accepted: signed in, and the user is remembered among those who accepted
		login = run.start(LoginActivity.class, null);
		type(login, R.id.username_login, N);
		type(login, R.id.password_login, P);
		run.click(R.id.but_login_avanti);
		assertTrue(run.next() instanceof LoginDisclaimer);
		run.bind(it.ixdevex.timcloud.contact.ContactService.class);
		run.click(R.id.but_login_disc_accetta);
		assertTrue(run.next() instanceof TabApp);
		assertEquals(N, prefs().getString("disclaimer_v3", ""));
		assertEquals(N, run.server.userForToken(prefs().getString("token", null)));
	}

	@Test
	public void a4MobileAutoLogin() throws Exception {
		String id = run.server.addUser(N, P);
		run.server.line = N;
		mobile(run, "22201");
		run.start(AppStart.class, null);
		assertTrue(run.next() instanceof LoginDisclaimer);
		run.bind(it.ixdevex.timcloud.contact.ContactService.class);
		run.click(R.id.but_login_disc_accetta);
		assertTrue(run.next() instanceof TabApp);
		assertEquals(id, prefs().getString("id_user", null));
		assertEquals(N, run.server.userForToken(prefs().getString("token", null)));
		assertTrue(prefs().getString("user_hash", "").length() > 0);
	}

	@Test
	public void a4UnknownLineGoesToTheLoginForm() throws Exception {
		run.server.line = "3339990001";
		mobile(run, "22201");
		run.start(AppStart.class, null);
		assertTrue(run.next() instanceof LoginDisclaimer);
		run.click(R.id.but_login_disc_accetta);
		run.follow();
		assertTrue(awaitAlert(run).contains("Utente non registrato"));
		press(run, AlertDialog.BUTTON_POSITIVE);
		Activity login = run.next();
		assertTrue(login instanceof LoginActivity);
		// the form is filled with the line's number
		run.await(() -> ((EditText) login.findViewById(R.id.username_login)).getText().length() > 0);
		assertEquals("3339990001", ((EditText) login.findViewById(R.id.username_login)).getText().toString());
	}

	@Test
	public void a5FirstAccessOnWifi() throws Exception {
		run.start(AppStart.class, null);
		Activity first = run.next();
		assertTrue(first instanceof WifiFirstAccessActivity);
		assertTrue(run.screenText().contains("rete mobile"));
		run.click(R.id.btnWifi);
		assertTrue(run.next() instanceof LoginActivity);
		assertFalse(prefs().getBoolean("first_wifi_access", true));
		assertEquals("000", prefs().getString("authCode", null));
		// the next start goes straight to the login form
		run.start(AppStart.class, null);
		assertTrue(run.next() instanceof LoginActivity);
	}

	@Test
	public void a6LoginWithNumberAndPassword() throws Exception {
		String id = run.server.addUser(N, P);
		Activity login = loginForm();
		// the form's own checks
		run.click(R.id.but_login_avanti);
		assertEquals("Compila tutti i campi.", awaitAlert(run));
		press(run, AlertDialog.BUTTON_NEGATIVE);
		type(login, R.id.username_login, "33312");
		type(login, R.id.password_login, P);
		run.click(R.id.but_login_avanti);
		assertEquals("Numero di cellulare non valido.", awaitAlert(run));
		press(run, AlertDialog.BUTTON_NEGATIVE);
		// a wrong password: the server refuses it, and the app says so
		type(login, R.id.username_login, N);
		type(login, R.id.password_login, "87654321");
		run.click(R.id.but_login_avanti);
		run.next();
		run.click(R.id.but_login_disc_accetta);
		run.follow();
		assertEquals("Numero o password non corretti", awaitAlert(run));
		press(run, AlertDialog.BUTTON_NEGATIVE);
		assertNull(prefs().getString("token", null));
		// the right one: terms already accepted, straight in
		type(login, R.id.password_login, P);
		run.bind(it.ixdevex.timcloud.contact.ContactService.class);
		run.click(R.id.but_login_avanti);
		assertTrue(run.next() instanceof TabApp);
		assertEquals(id, prefs().getString("id_user", null));
		assertEquals(N, prefs().getString("username_last_login", null));
		assertEquals(N, run.server.userForToken(prefs().getString("token", null)));
	}

	@Test
	public void a7OperatorLoginChoosesTheSim() throws Exception {
		run.server.authCode = "010";
		run.server.addUser(N, P);
		run.server.addSim(N, "3337654321");
		Activity login = loginForm();
		assertEquals(View.VISIBLE, login.findViewById(R.id.but_login_avantiDCA).getVisibility());
		// a wrong password
		type(login, R.id.username_loginDCA, N);
		type(login, R.id.password_loginDCA, "87654321");
		run.click(R.id.but_login_avantiDCA);
		run.next();
		run.click(R.id.but_login_disc_accetta);
		run.follow();
		awaitAlert(run);
		press(run, AlertDialog.BUTTON_NEGATIVE);
		assertNull(prefs().getString("token", null));
		// the right one: the account's two SIMs are offered, the second is chosen
		type(login, R.id.password_loginDCA, P);
		run.click(R.id.but_login_avantiDCA);
		run.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.sim_spinner) != null);
		Dialog sims = ShadowDialog.getLatestDialog();
		Spinner spinner = sims.findViewById(R.id.sim_spinner);
		assertEquals(2, spinner.getCount());
		spinner.setSelection(1);
		run.bind(it.ixdevex.timcloud.contact.ContactService.class);
		sims.findViewById(R.id.sim_submit).performClick();
		assertTrue(run.next() instanceof TabApp);
		assertEquals("3337654321", run.server.userForToken(prefs().getString("token", null)));
		assertEquals("3337654321", TIMCloudApplication.getInstance().getSelectedPhoneNumber());
	}

	/** POSTs a form as the web view's page does; returns the answer's Location, or its page. */
	static String post(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return c.getHeaderField("Location") != null ? c.getHeaderField("Location") : page;
		}
	}

	@Test
	public void a8LoginWithAWebAccount() throws Exception {
		run.server.authCode = "001";
		String id = run.server.addUser(N, P);
		Activity login = loginForm();
		run.click(R.id.but_login_personal);
		Activity web = run.next();
		assertTrue(web instanceof TimPersonalWebViewActivity);
		WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		String page = shadowOf(view).getLastLoadedUrl();
		// the page as the web view shows it, and its form sent with a wrong, then the right password
		String form = page.replace("timPersonal", "timPersonalAccess");
		try (InputStream in = new URL(page).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("action=\"timPersonalAccess\""));
		}
		assertTrue(post(form, "username=" + N + "&password=87654321").contains("Numero o password non corretti"));
		String end = post(form, "username=" + N + "&password=" + P);
		assertTrue(end.contains("/UserSrv/loginTimPersonal?ticket="));
		assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, form));
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, end));
		run.bind(it.ixdevex.timcloud.contact.ContactService.class);
		run.follow();
		assertTrue(run.current == login);
		assertTrue(run.next() instanceof TabApp);
		assertEquals(id, prefs().getString("id_user", null));
		assertEquals(N, run.server.userForToken(prefs().getString("token", null)));
	}

	@Test
	public void a9FirstRunWizard() throws Exception {
		Activity main = run.signIn(N, P);
		Activity w = run.next();
		assertTrue(w instanceof WizardPrefActivity);
		View[] page = new View[4];
		for (int i = 0; i < 4; i++)
			page[i] = ((FragmentActivity) w).getSupportFragmentManager().findFragmentByTag("wizard" + (i + 1)).getView();
		// page 1, nothing typed: on without saving; back, then name and status saved on the server
		page[0].findViewById(R.id.button).performClick();
		run.idle();
		w.onBackPressed();
		((TextView) page[0].findViewById(R.id.nome)).setText("Anna");
		((TextView) page[0].findViewById(R.id.cognome)).setText("Rossi");
		((TextView) page[0].findViewById(R.id.stato)).setText("In vacanza");
		// and a photo from the camera
		org.robolectric.Robolectric.setupContentProvider(ProfileJobsTest.Media.class, MediaStore.AUTHORITY);
		page[0].findViewById(R.id.imagePhoto).performClick();
		shadowOf(alert()).clickOnItem(1);
		ShadowActivity.IntentForResult camera = shadowOf(w).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		ProfileJobsTest.photo(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 300, 200);
		shadowOf(w).receiveResult(camera.intent, Activity.RESULT_OK, null);
		page[0].findViewById(R.id.button).performClick();
		run.await(() -> ((android.widget.ViewFlipper) w.findViewById(R.id.wizardFlipper)).getDisplayedChild() == 1);
		String profile = post("http://127.0.0.1:" + run.server.port() + "/TimMobileCloudWs/resources/UserSrv/login", "username=" + N + "&password=" + P);
		assertTrue(profile, profile.contains("<nome>Anna</nome>") && profile.contains("<status>In vacanza</status>")
				&& profile.contains("<fotoUtente>"));
		// page 2: automatic upload, all on at first; photos turned off
		page[1].findViewById(R.id.fotoSync).performClick();
		page[1].findViewById(R.id.button).performClick();
		assertFalse(prefs().getBoolean("sync_photo", true));
		assertTrue(prefs().getBoolean("sync_video", false));
		// page 3: address book synchronised by hand; page 4: the quick tour, then the end
		page[2].findViewById(R.id.toggleAddressbookSync).performClick();
		page[2].findViewById(R.id.button).performClick();
		page[3].findViewById(R.id.quick_tour).performClick();
		Activity tour = run.next();
		assertTrue(tour instanceof AboutActivity);
		assertTrue(w.isFinishing());
		tour.finish();
		run.follow();
		run.follow();
		assertTrue(run.current == main);
		assertTrue(prefs().getBoolean("wizard_complete", false));
		// the main screen updates its tab labels 2 s after the wizard
		Thread.sleep(2100);
		run.idle();
	}

	/** The wizard's photo picked through an app that gives no file path (a document or cloud app) is saved. */
	@Test
	public void a9WizardPhotoFromAnAppWithoutPath() throws Exception {
		org.robolectric.Robolectric.setupContentProvider(ProfileJobsTest.Media.class, MediaStore.AUTHORITY);
		run.signIn(N, P);
		Activity w = run.next();
		View page = ((FragmentActivity) w).getSupportFragmentManager().findFragmentByTag("wizard1").getView();
		page.findViewById(R.id.imagePhoto).performClick();
		shadowOf(alert()).clickOnItem(0);
		ProfileJobsTest.pickWithoutPath(w);
		page.findViewById(R.id.button).performClick();
		run.await(() -> ((android.widget.ViewFlipper) w.findViewById(R.id.wizardFlipper)).getDisplayedChild() == 1);
		String profile = post("http://127.0.0.1:" + run.server.port() + "/TimMobileCloudWs/resources/UserSrv/login", "username=" + N + "&password=" + P);
		assertTrue(profile, profile.contains("<fotoUtente>"));
	}

	@Test
	public void a10RegisterAndResetThePassword() throws Exception {
		String line = "3339990001";
		run.server.line = line;
		mobile(run, "22201");
		run.start(AppStart.class, null);
		run.next();
		run.click(R.id.but_login_disc_accetta);
		run.follow();
		// the line is not registered yet (another alert of the start may still be on screen)
		run.await(() -> alert() != null && "Utente non registrato".equals(String.valueOf(shadowOf(alert()).getMessage())));
		press(run, AlertDialog.BUTTON_POSITIVE);
		Activity login = run.next();
		run.await(() -> line.equals(prefs().getString("deviceNumber", null)));
		// register: the help menu, then the form for the line's number
		menu(run, login, R.id.menu_login_help);
		shadowOf(alert()).clickOnItem(0);
		run.idle();
		assertEquals(line, ((TextView) login.findViewById(R.id.register_device_number)).getText().toString());
		type(login, R.id.reg_psw, "11111111");
		type(login, R.id.confirm_reg_psw, "11111112");
		run.click(R.id.but_login_register_avanti);
		assertEquals("Le due password non coincidono.", awaitAlert(run));
		press(run, AlertDialog.BUTTON_NEGATIVE);
		type(login, R.id.confirm_reg_psw, "11111111");
		run.click(R.id.but_login_register_avanti);
		assertTrue(awaitAlert(run).contains("ora puoi accedere"));
		press(run, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(run.server.checkPassword(line, "11111111"));
		// reset: a new password for the same number
		menu(run, login, R.id.menu_login_help);
		shadowOf(alert()).clickOnItem(1);
		run.idle();
		type(login, R.id.reg_psw, "22222222");
		type(login, R.id.confirm_reg_psw, "22222222");
		run.click(R.id.but_login_register_avanti);
		awaitAlert(run);
		press(run, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(run.server.checkPassword(line, "22222222"));
		// the login form holds the number and the new password
		assertEquals(0, ((android.widget.ViewFlipper) login.findViewById(R.id.flipper)).getDisplayedChild());
		run.bind(it.ixdevex.timcloud.contact.ContactService.class);
		run.click(R.id.but_login_avanti);
		assertTrue(run.next() instanceof TabApp);
		assertEquals(line, run.server.userForToken(prefs().getString("token", null)));
	}

	@Test
	public void a11ForcedUpdate() throws Exception {
		run.server.addUser(N, P);
		run.server.minClientVersion = "9.0";
		Activity login = loginForm();
		type(login, R.id.username_login, N);
		type(login, R.id.password_login, P);
		run.click(R.id.but_login_avanti);
		run.next();
		run.click(R.id.but_login_disc_accetta);
		run.follow();
		assertTrue(awaitAlert(run).contains("non è più supportata"));
		press(run, AlertDialog.BUTTON_NEGATIVE);
		Intent market = shadowOf(run.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=it.ixdevex.timcloud", market.getDataString());
		assertNull(prefs().getString("token", null));
	}

	@Test
	public void a12QuickTourPages() throws Exception {
		// a user updating from version 2.0: the update notes, once
		prefs().edit().putBoolean("first_start", false).putBoolean("wizard_complete", true).putBoolean("version2.0", true).commit();
		Activity main = run.signIn(N, P);
		Activity notes = run.next();
		assertEquals("1", notes.getIntent().getStringExtra("version"));
		assertEquals("1/5", ((TextView) notes.findViewById(R.id.pageof)).getText().toString());
		run.click(R.id.but_close);
		run.follow();
		// the quick tour from the settings
		menu(run, main, R.id.menu_settings);
		Activity settings = run.next();
		assertTrue(settings instanceof PreferencesActivity);
		android.preference.PreferenceActivity pa = (android.preference.PreferenceActivity) settings;
		android.preference.Preference help = pa.findPreference("prefs_help");
		help.getOnPreferenceClickListener().onPreferenceClick(help);
		Activity tour = run.next();
		assertTrue(tour instanceof AboutActivity);
		TextView page = tour.findViewById(R.id.pageof);
		assertEquals("1/7", page.getText().toString());
		assertTrue(tour.findViewById(R.id.prev).getVisibility() != View.VISIBLE);
		for (int i = 0; i < 10; i++)
			run.click(R.id.next);
		assertEquals("7/7", page.getText().toString());
		assertEquals(View.GONE, tour.findViewById(R.id.next).getVisibility());
		run.click(R.id.prev);
		assertEquals("6/7", page.getText().toString());
		run.click(R.id.but_close);
		assertTrue(tour.isFinishing());
	}

	@Test
	public void a13RatingPrompt() throws Exception {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		long day = 86400000L;
		prefs().edit().putLong("first_access", System.currentTimeMillis() - 2 * day)
				.putLong("second_access", System.currentTimeMillis() - day).commit();
		run.signIn(N, P);
		assertTrue(awaitAlert(run).contains("Ti piace"));
		// "Non ora": the count starts again, and the prompt waits 14 days
		press(run, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(prefs().getLong("market_dialog_date", 0) > 0);
		assertFalse(prefs().getBoolean("market_shown", false));
		assertEquals(0, prefs().getLong("first_access", 0));
		for (int i = 0; i < 3; i++)
			run.start(TabApp.class, null);
		Thread.sleep(300);
		run.idle();
		assertNull(alert() == null ? null : shadowOf(alert()).getMessage().toString(), alert());
		// 15 days later, on the third start in a week: "Vota" opens the store, and it is never asked again
		prefs().edit().putLong("market_dialog_date", System.currentTimeMillis() - 15 * day).commit();
		run.start(TabApp.class, null);
		assertTrue(awaitAlert(run).contains("Ti piace"));
		press(run, AlertDialog.BUTTON_POSITIVE);
		Intent market = shadowOf(run.app).getNextStartedActivity();
		while (market != null && market.getData() == null)
			market = shadowOf(run.app).getNextStartedActivity();
		assertEquals("market://details?id=it.ixdevex.timcloud", market.getDataString());
		assertTrue(prefs().getBoolean("market_shown", false));
	}
}
