package it.ixdevex.timcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/** K1 profile, K2 offers and upgrade, K3 invite bonus: from the main screen, as the user does. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

	static final String NUMBER = "3331234567", PASSWORD = "12345678";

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

	/** Signs in as a user who went through the first-start wizard before; returns the main screen. */
	static Activity home(AppRun run, String number) {
		run.app.getSharedPreferences("timcloud_prefs", 0).edit().putBoolean("first_start", false).putBoolean("wizard_complete", true).commit();
		Activity main = run.signIn(number, PASSWORD);
		StartJobsTest.drain(run);
		return main;
	}

	/** Opens a screen from the main screen's menu. */
	static Activity menu(AppRun run, Activity main, int item) {
		shadowOf(main).clickMenuItem(item);
		return run.next();
	}

	/** The message of the alert showing now, or null. */
	static String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
	}

	/** A form call to the server, shaped as the app's tasks send it; returns the answer. */
	static String post(AppRun run, String path, String... form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + run.server.port() + "/TimMobileCloudWs/" + path).openConnection();
		c.setDoOutput(true);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < form.length; i += 2)
			b.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		try (OutputStream out = c.getOutputStream()) {
			out.write(b.toString().getBytes("UTF-8"));
		}
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	static String login(AppRun run, String number) throws Exception {
		return post(run, "resources/UserSrv/login", "username", number, "password", PASSWORD);
	}

	/** The phone's media store: it knows the files by their paths, as the camera and gallery leave them. */
	public static class Media extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.ImageColumns.DATA });
			c.addRow(new Object[] { uri.getQueryParameter("path") });
			return c;
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static File photo(File f, int w, int h) throws Exception {
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}

	/** Answers the gallery that the screen opened with a photo from an app that gives no file path (a document or cloud app). */
	public static void pickWithoutPath(Activity screen) throws Exception {
		ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
		Uri picked = Uri.parse("content://media/external/images/media/8");
		shadowOf(screen.getContentResolver()).registerInputStream(picked,
				new FileInputStream(photo(new File(screen.getFilesDir(), "nuvola.jpg"), 120, 160)));
		shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
	}

	@Test
	public void k1EditProfile() throws Exception {
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		Activity main = home(run, NUMBER);
		Activity profile = menu(run, main, R.id.menu_profile);
		assertTrue(profile instanceof UserDataActivity);

		// nothing to save: the form says so and the screen stays
		shadowOf(profile).clickMenuItem(R.id.menu_salva);
		assertEquals(profile.getString(R.string.userdataactivity_empty), alert());
		assertFalse(profile.isFinishing());

		// name, surname, status and a photo from the camera
		((EditText) profile.findViewById(R.id.editText1)).setText("Mario");
		((EditText) profile.findViewById(R.id.editText2)).setText("Rossi");
		((EditText) profile.findViewById(R.id.editText4)).setText("In vacanza");
		profile.findViewById(R.id.imageView1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult camera = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		photo(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 300, 200);
		shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, null);
		shadowOf(profile).clickMenuItem(R.id.menu_salva);
		run.await(profile::isFinishing);
		String me = login(run, NUMBER);
		assertTrue(me, me.contains("<nome>Mario</nome><cognome>Rossi</cognome>") && me.contains("<status>In vacanza</status>")
				&& me.contains("<fotoUtente>"));
		String first = me.replaceAll("(?s).*<fotoUtente>(.*?)</fotoUtente>.*", "$1");

		// again: a new status and a photo from the gallery
		run.follow();
		profile = menu(run, main, R.id.menu_profile);
		assertEquals("Mario", ((EditText) profile.findViewById(R.id.editText1)).getText().toString());
		((EditText) profile.findViewById(R.id.editText4)).setText("Al lavoro");
		profile.findViewById(R.id.imageView1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult gallery = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
		File picked = photo(new File(profile.getFilesDir(), "mare.jpg"), 120, 160);
		shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7?path=" + picked.getPath())));
		shadowOf(profile).clickMenuItem(R.id.menu_salva);
		run.await(profile::isFinishing);
		me = login(run, NUMBER);
		assertTrue(me, me.contains("<nome>Mario</nome>") && me.contains("<status>Al lavoro</status>") && !me.contains(first));
	}

	/** A new photo alone (the status left as it was) keeps the saved status. */
	@Test
	public void k1NewPhotoKeepsTheSavedStatus() throws Exception {
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		Activity main = home(run, NUMBER);
		for (String status : new String[] { "In vacanza", null }) {
			Activity profile = menu(run, main, R.id.menu_profile);
			if (status != null)
				((EditText) profile.findViewById(R.id.editText4)).setText(status);
			profile.findViewById(R.id.imageView1).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			ShadowActivity.IntentForResult camera = shadowOf(profile).getNextStartedActivityForResult();
			photo(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 300, 200);
			shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, null);
			shadowOf(profile).clickMenuItem(R.id.menu_salva);
			run.await(profile::isFinishing);
			run.follow();
		}
		assertEquals("In vacanza", run.app.getSharedPreferences("timcloud_prefs", 0).getString("status", null));
	}

	/** A photo picked through an app that gives no file path (a document or cloud app) is saved. */
	@Test
	public void k1PhotoFromAnAppWithoutPath() throws Exception {
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		Activity profile = menu(run, home(run, NUMBER), R.id.menu_profile);
		profile.findViewById(R.id.imageView1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		pickWithoutPath(profile);
		shadowOf(profile).clickMenuItem(R.id.menu_salva);
		run.await(profile::isFinishing);
		assertTrue(login(run, NUMBER).contains("<fotoUtente>"));
	}

	/** The answer to a save that comes while the screen is paused (screen off) still closes it. */
	@Test
	public void k1SaveAnsweredWhilePaused() throws Exception {
		Activity profile = menu(run, home(run, NUMBER), R.id.menu_profile);
		((EditText) profile.findViewById(R.id.editText1)).setText("Mario");
		shadowOf(profile).clickMenuItem(R.id.menu_salva);
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(profile);
		run.await(profile::isFinishing);
		assertTrue(login(run, NUMBER).contains("<nome>Mario</nome>"));
	}

	/** The upgrade button of the offer row with this title. */
	static View offer(LinearLayout offers, String title) {
		for (int i = 0; i < offers.getChildCount(); i++)
			if (((TextView) offers.getChildAt(i).findViewById(R.id.tv_titolo_offerta)).getText().toString().equals(title))
				return offers.getChildAt(i).findViewById(R.id.ib_upgradeButton);
		return null;
	}

	static String titles(LinearLayout offers) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < offers.getChildCount(); i++)
			b.append(((TextView) offers.getChildAt(i).findViewById(R.id.tv_titolo_offerta)).getText()).append(';');
		return b.toString();
	}

	/** The user's storage on the server, as the app asks for it. */
	static String quota(AppRun run, String number) throws Exception {
		String token = login(run, number).replaceAll("(?s).*<token>(.*?)</token>.*", "$1");
		return post(run, token + "/resources/UserSrv/getStorageQuota", "token", token).replaceAll("(?s).*<quotaMax>(.*?)</quotaMax>.*", "$1");
	}

	@Test
	public void k2UpgradeIsPaidFirst() throws Exception {
		Activity main = home(run, NUMBER);
		Activity profile = menu(run, main, R.id.menu_profile);
		LinearLayout offers = profile.findViewById(R.id.ll_offerte_container);
		run.await(() -> offers.getChildCount() == 2);
		String free = Long.toString(1L << 30);

		// 10 GB, not paid: the purchase is refused and nothing changes
		offer(offers, "Premium 10 GB").performClick();
		Activity upgrade = run.next();
		assertTrue(upgrade instanceof UpgradeAccountActivity);
		run.click(R.id.upgrade_details);
		Activity details = run.next();
		assertEquals("file:///android_asset/premium10.html", shadowOf((WebView) details.findViewById(R.id.wv_libraries)).getLastLoadedUrl());
		run.click(R.id.close_lib);
		run.follow();
		run.click(R.id.upgrade_buy);
		run.await(() -> alert() != null && alert().startsWith("Pagamento non effettuato"));
		assertFalse(upgrade.isFinishing());
		assertEquals(free, quota(run, NUMBER));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		run.click(R.id.upgrade_cancel);
		run.follow();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(upgrade).getResultCode());
		run.await(() -> offers.getChildCount() == 2);

		// 200 GB, paid: the space grows on the server and on screen, and the offer leaves the list
		run.server.markPaid(NUMBER);
		offer(offers, "Premium 200 GB").performClick();
		Activity paid = run.next();
		run.click(R.id.upgrade_buy);
		run.await(paid::isFinishing);
		run.follow();
		assertEquals(Activity.RESULT_OK, shadowOf(paid).getResultCode());
		assertEquals(Long.toString(200L << 30), quota(run, NUMBER));
		assertTrue(run.screenText(), run.screenText().contains("su 200.00 GB"));
		run.await(() -> offers.getChildCount() == 2 && offer(offers, "Premium 200 GB") == null);
		assertNotNull(titles(offers), offer(offers, "Free"));

		// from the uploads, with no offer named: the upgrade to Premium
		Activity premium = run.start(UpgradeAccountActivity.class, null);
		assertEquals("Premium 10 GB", ((UpgradeAccountActivity) premium).getActionBarHelper().getTitle());
		run.click(R.id.upgrade_buy);
		run.await(premium::isFinishing);
		assertEquals(Long.toString(10L << 30), quota(run, NUMBER));
	}

	@Test
	public void k3InviteBonus() throws Exception {
		Activity main = home(run, NUMBER);
		// no one invited yet: the total and the invite row
		Activity bonus = menu(run, main, R.id.menu_bonus);
		ListView list = bonus.findViewById(R.id.bonusContactsList);
		run.await(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(run.screenText(), run.screenText().contains(bonus.getString(R.string.notifiche_bonus_totale_nullo)));
		bonus.finish();
		run.follow();

		// two friends invited, one of them joins
		String token = login(run, NUMBER).replaceAll("(?s).*<token>(.*?)</token>.*", "$1");
		for (String n : new String[] { "3339990001", "3339990002" })
			post(run, token + "/resources/inviteUser", "token", token, "contatto", n);
		post(run, "resources/UserSrv/register", "username", "3339990001", "password", "87654321");
		Activity again = menu(run, main, R.id.menu_bonus);
		ListView rows = again.findViewById(R.id.bonusContactsList);
		run.await(() -> rows.getAdapter() != null);
		run.idle();
		String screen = run.screenText();
		assertTrue(screen, screen.contains("Finora hai guadagnato 512 MB") && screen.contains("3339990001 si è iscritto\nHai guadagnato 512 MB")
				&& screen.contains("3339990002 non si è ancora iscritto\nIn attesa di iscrizione"));
		// the invite row opens the invitations
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		assertEquals(InvitaActivity.class.getName(), shadowOf(run.app).getNextStartedActivity().getComponent().getClassName());
		// the profile shows the total, and its invite button opens this list
		again.finish();
		run.follow();
		Activity profile = menu(run, main, R.id.menu_profile);
		TextView total = profile.findViewById(R.id.valBonusSomma);
		run.await(() -> total.getText().toString().equals("512 MB"));
		run.click(R.id.invitaButton);
		assertTrue(run.next() instanceof BonusActivity);
	}
}
