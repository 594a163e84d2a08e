package it.ixdevex.timcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.ixdevex.timcloud.audioplayer.AudioPlayerService;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.homewidget.TimCloudWidgetProvider;
import it.ixdevex.timcloud.task.UploadTask;
import it.ixdevex.timcloud.view.CloudHomeView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Music jobs (C4, C7, D1-D10) from the app's start against the local server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicJobsTest {

	final AppRun run = new AppRun();
	static AudioPlayerService service;

	@Before
	public void open() throws Exception {
		run.newProcess();
	}

	@After
	public void close() {
		if (service != null)
			service.onDestroy(); // its player is static: the next test's service must start without it
		service = null;
		run.close();
	}

	/** Signs in as 3331234567, a user who went through the first-start wizard and the rating prompt before: the main screen. */
	static Activity signIn(AppRun run) {
		run.app.getSharedPreferences("timcloud_prefs", 0).edit().putBoolean("first_start", false).putBoolean("wizard_complete", true)
				.putBoolean("market_shown", true).commit();
		Activity main = run.signIn("3331234567", "12345678");
		while (shadowOf(run.app).getNextStartedActivity() != null)
			; // what the main screen started on its way (none of it a job here)
		return main;
	}

	// --- data

	/** An MP3 frame followed by an ID3v1 tag (title, artist, album, genre 17 Rock). */
	static File song(String title, String artist, String album) throws Exception {
		byte[] d = new byte[417 + 128];
		d[0] = (byte) 0xff;
		d[1] = (byte) 0xfb;
		d[2] = (byte) 0x90;
		byte[] tag = new byte[128];
		put(tag, 0, "TAG");
		put(tag, 3, title);
		put(tag, 33, artist);
		put(tag, 63, album);
		tag[127] = 17;
		System.arraycopy(tag, 0, d, 417, 128);
		return write(title.replace(' ', '_') + ".mp3", d);
	}

	static File write(String name, byte[] d) throws Exception {
		File f = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(d);
		}
		return f;
	}

	/** A small PNG. */
	static File png(String name) throws Exception {
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		File f = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o);
		}
		return f;
	}

	private static void put(byte[] b, int at, String s) {
		byte[] v = s.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(v, 0, b, at, v.length);
	}

	/** Uploads a file as the app's UploadTask does, into a collection (null: the default one). */
	static void upload(AppRun run, File f, String collection, String visibility, boolean document) {
		boolean[] done = new boolean[2];
		UploadTask t = new UploadTask(new Handler(Looper.getMainLooper()) {
			public void handleMessage(android.os.Message m) {
				done[0] = true;
				done[1] = m.arg1 == 1;
			}
		}, null, run.app, f.getAbsolutePath(), null, "a", false, null, collection, null, visibility);
		t.setIsDocument(document);
		t.execute();
		run.await(() -> done[0]);
		assertTrue("upload of " + f, done[1]);
	}

	/** A call shaped as the app's tasks send it: a form POST to {cloud}{token}/resources/{service}. */
	static String call(AppRun run, String token, String service, String... kv) throws Exception {
		StringBuilder form = new StringBuilder("token=" + URLEncoder.encode(token, "UTF-8"));
		for (int i = 0; i < kv.length; i += 2)
			form.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + run.server.port() + "/TimMobileCloudWs/"
				+ (token.isEmpty() ? "" : token + "/") + "resources/" + service).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The signed-in user's own call. */
	static String mine(AppRun run, String service, String... kv) throws Exception {
		return call(run, AuthenticationProxy.getSimpleToken(), service, kv);
	}

	/** Signs a user in on the server, as LoginTask does; returns the token. */
	static String login(AppRun run, String number, String password) throws Exception {
		String r = call(run, "", "UserSrv/login", "username", number, "password", password, "clientVersion", "1",
				"clientAuthentication", "x");
		return r.substring(r.indexOf("<token>") + 7, r.indexOf("</token>"));
	}

	/** A second user named name, friend of the first (3331234567, not signed in on the app yet); returns its token. */
	static String friendOf(AppRun run, String number, String name) throws Exception {
		String me = run.server.addUser("3331234567", "12345678"), it = run.server.addUser(number, "pass1234");
		String token = login(run, number, "pass1234");
		call(run, token, "UserSrv/userDataUpdate", "nome", name, "cognome", "Neri");
		call(run, token, "friend/requestFriendship", "idContatto", me);
		call(run, login(run, "3331234567", "12345678"), "friend/requestFriendship", "idContatto", it);
		return token;
	}

	/** A collection of the signed-in user's, made by a newCollection call; returns its id. */
	static String collection(AppRun run, String token, String name, String type) throws Exception {
		String r = call(run, token, "ContentSrv/newCollection", "nomeRaccolta", name, "tipoContenuti", type);
		return r.substring(r.indexOf("<idRaccolta>") + 12, r.indexOf("</idRaccolta>"));
	}

	/**
	 * Uploads a file for the owner of token, as UploadTask sends it (multipart, the file part last);
	 * visibility null: the collection's cover (isCopertina=Y).
	 */
	@SuppressWarnings("deprecation")
	static void uploadAs(AppRun run, String token, File f, String collection, String visibility) throws Exception {
		org.apache.http.client.methods.HttpPost p = new org.apache.http.client.methods.HttpPost("http://127.0.0.1:"
				+ run.server.port() + "/TimMobileCloudWs/" + token + "/resources/uploadContent");
		org.apache.http.entity.mime.MultipartEntity e = new org.apache.http.entity.mime.MultipartEntity();
		e.addPart("token", new org.apache.http.entity.mime.content.StringBody(token));
		e.addPart("idRaccolta", new org.apache.http.entity.mime.content.StringBody(collection));
		e.addPart(visibility == null ? "isCopertina" : "visibilita", new org.apache.http.entity.mime.content.StringBody(visibility == null ? "Y" : visibility));
		e.addPart("contenuto", new org.apache.http.entity.mime.content.FileBody(f));
		p.setEntity(e);
		String r = org.apache.http.util.EntityUtils.toString(new org.apache.http.impl.client.DefaultHttpClient().execute(p).getEntity());
		assertTrue(r, r.contains("responseCode=\"0\""));
	}

	/** Opens a friend's page from the FRIENDS tab of the main screen. */
	static Activity friend(AppRun run, Activity main, String name) {
		((android.widget.TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("FRIENDS");
		run.await(() -> row(rootOf(run, false), name) != null);
		tap(run, name);
		return run.next();
	}

	// --- screens

	/** Taps a MY CLOUD tile (0 photos, 1 videos, 2 music, 3 documents) and opens what it starts. */
	static Activity tile(AppRun run, int pos) {
		find(run.current.getWindow().getDecorView(), v -> v instanceof CloudHomeView && Integer.valueOf(pos).equals(v.getTag()))
				.performClick();
		return run.next();
	}

	static View find(View v, java.util.function.Predicate<View> p) {
		if (p.test(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), p);
				if (f != null)
					return f;
			}
		return null;
	}

	/** The shown list holding a row that reads text in any case (its item's toString or its view's texts), and that row. */
	static Object[] row(View root, String text) {
		Object[] found = new Object[2];
		find(root, v -> {
			if (!(v instanceof ListView) || !v.isShown())
				return false;
			ListView l = (ListView) v;
			for (int i = 0; i < l.getCount(); i++) {
				StringBuilder sb = new StringBuilder();
				try {
					sb.append(l.getItemAtPosition(i));
				} catch (IndexOutOfBoundsException e) {
					// a row with no item (the folder list's "new folder")
				}
				texts(l.getAdapter().getView(i, null, l), sb);
				if (sb.toString().toLowerCase().contains(text.toLowerCase())) {
					found[0] = l;
					found[1] = i;
					return true;
				}
			}
			return false;
		});
		return found[0] == null ? null : found;
	}

	static void texts(View v, StringBuilder sb) {
		find(v, t -> {
			if (t instanceof TextView)
				sb.append('\n').append(((TextView) t).getText());
			return false;
		});
	}

	static View rootOf(AppRun run, boolean dialog) {
		Dialog d = ShadowDialog.getLatestDialog();
		return dialog ? d.getWindow().getDecorView() : run.current.getWindow().getDecorView();
	}

	/** Taps (or long-presses) the row reading text on the screen or in the latest dialog. */
	static void tap(AppRun run, String text, boolean dialog, boolean longPress) {
		Object[] r = row(rootOf(run, dialog), text);
		if (r == null)
			throw new AssertionError("no row " + text + " on " + run.screenText());
		ListView l = (ListView) r[0];
		int p = (Integer) r[1];
		View v = l.getChildAt(p - l.getFirstVisiblePosition());
		if (v == null)
			v = l.getAdapter().getView(p, null, l);
		if (longPress)
			l.getOnItemLongClickListener().onItemLongClick(l, v, p, l.getItemIdAtPosition(p));
		else
			l.performItemClick(v, p, l.getItemIdAtPosition(p));
		run.idle();
	}

	static void tap(AppRun run, String text) {
		tap(run, text, false, false);
	}

	static void hold(AppRun run, String text) {
		tap(run, text, false, true);
	}

	/** Picks an entry of the long-press menu now showing. */
	static void choose(AppRun run, String label) {
		tap(run, label, true, false);
	}

	/** Types into the latest dialog's field and presses its button. */
	static void answer(AppRun run, String text, int button) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		if (text != null)
			((EditText) find(d.getWindow().getDecorView(), v -> v instanceof EditText)).setText(text);
		d.getButton(button).performClick();
		run.idle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static String dialogText() {
		StringBuilder sb = new StringBuilder();
		texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), sb);
		return sb.toString();
	}

	static String s(int id) {
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}

	/** The player service, bound and started as the app asks; any song of the server plays 3 minutes. */
	static AudioPlayerService player(AppRun run) {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		// the home screen holds the player widget, which the service's broadcasts update
		shadowOf(android.appwidget.AppWidgetManager.getInstance(run.app)).createWidget(TimCloudWidgetProvider.class, R.layout.home_widget);
		service = run.bind(AudioPlayerService.class);
		service.onStartCommand(new Intent(), 0, 1);
		return service;
	}

	/** Presses a control of the full player and waits until the screen has heard the service's answer. */
	static void control(AppRun run, int id) {
		java.util.function.IntSupplier told = () -> (int) shadowOf(run.app).getBroadcastIntents().stream()
				.filter(i -> AudioPlayerService.PROGRESS_IS_PLAYING_INTENT.equals(i.getAction())).count();
		int before = told.getAsInt();
		run.click(id);
		run.await(() -> told.getAsInt() > before);
	}

	/** Waits until the service has a song playing and returns its title. */
	static String playing(AppRun run, AudioPlayerService s) throws Exception {
		it.ixdevex.timcloud.audioplayer.IAudioPlayerService p = it.ixdevex.timcloud.audioplayer.IAudioPlayerService.Stub
				.asInterface(s.onBind(null));
		run.await(() -> {
			try {
				return p.isPlaying();
			} catch (Exception e) {
				return false;
			}
		});
		return p.getCurrentSongInfo(p.getIdPlaying()).get(1);
	}

	/** A picture the gallery hands back, as its content provider shows it. */
	public static class Pictures extends ContentProvider {
		static String path;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] { path });
			return c;
		}

		public String getType(Uri uri) {
			return "image/png";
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

	/** The gallery answers a GET_CONTENT pick with this picture. */
	static Intent picked(File f) {
		Pictures.path = f.getAbsolutePath();
		Robolectric.setupContentProvider(Pictures.class, "media");
		return new Intent().setData(Uri.parse("content://media/external/images/media/1"));
	}

	/** Leaves the current screen as the back key does: its result goes to the screen that started it. */
	static Activity back(AppRun run) {
		run.current.finish();
		while (shadowOf(run.app).getNextStartedActivity() != null)
			; // starts that nobody followed (the ones the harness skipped on its way here)
		run.follow();
		run.idle();
		return run.current;
	}

	/** Waits for the app to start an activity with this action or class name (those started before are skipped). */
	static Intent started(AppRun run, String what) {
		Intent[] i = new Intent[1];
		run.await(() -> (i[0] = shadowOf(run.app).getNextStartedActivity()) != null && (what.equals(i[0].getAction())
				|| i[0].getComponent() != null && what.equals(i[0].getComponent().getClassName())));
		return i[0];
	}

	/** The activity with this action that a screen started for a result (with its request code). */
	static org.robolectric.shadows.ShadowActivity.IntentForResult forResult(Activity a, String action) {
		org.robolectric.shadows.ShadowActivity.IntentForResult r;
		while ((r = shadowOf(a).getNextStartedActivityForResult()) != null && !action.equals(r.intent.getAction()))
			;
		return r;
	}

	/** Tab i of AlbumListActivity (0 albums, 1 artists, 2 random, 3 loved). */
	static void tab(AppRun run, int i) {
		run.current.getActionBar().selectTab(run.current.getActionBar().getTabAt(i));
		run.idle();
	}

	// --- jobs

	/** C4, D1: MY CLOUD music tile, my albums, the songs of each. */
	@Test
	public void browseMyMusic() throws Exception {
		signIn(run);
		player(run);
		Activity a = tile(run, 2);
		assertTrue(a instanceof AlbumListActivity);
		run.await(() -> run.screenText().contains(s(R.string.albumlistactivity_no_file)));
		upload(run, song("Primo", "Rossi", "Lago"), null, "P", false);
		upload(run, song("Secondo", "Rossi", "Lago"), null, "P", false);
		String viaggi = collection(run, AuthenticationProxy.getSimpleToken(), "Viaggi", "a");
		upload(run, song("Terzo", "Verdi", "Mare"), viaggi, "P", false);
		ShadowDialog.reset();
		shadowOf(a).clickMenuItem(R.id.menu_refresh);
		run.await(() -> row(rootOf(run, false), "Viaggi") != null);
		tap(run, "Viaggi");
		assertTrue(run.next() instanceof AudioPlaylistActivity);
		run.await(() -> run.screenText().contains("Terzo"));
		assertFalse(run.screenText().contains("Primo"));
		assertTrue(back(run) instanceof AlbumListActivity);
		tap(run, s(R.string.default_music_name));
		run.next();
		run.await(() -> run.screenText().contains("Primo") && run.screenText().contains("Secondo"));
	}

	/** My collections of a kind, as the server lists them. */
	static String myCollections(AppRun run, String type) throws Exception {
		return mine(run, "ContentSrv/getCollectionByUser", "tipoContenuto", type, "raccolteVuote", "Y");
	}

	/** D2: the long-press menu on one of my albums; a blank new name is refused. */
	@Test
	public void manageMyAlbum() throws Exception {
		signIn(run);
		player(run);
		String viaggi = collection(run, AuthenticationProxy.getSimpleToken(), "Viaggi", "a");
		upload(run, song("Terzo", "Verdi", "Mare"), viaggi, "P", false);
		Activity albums = tile(run, 2);
		run.await(() -> row(rootOf(run, false), "Viaggi") != null);

		hold(run, "Viaggi");
		choose(run, s(R.string.rename_item));
		answer(run, "   ", AlertDialog.BUTTON_POSITIVE);
		assertTrue(dialogText().contains(s(R.string.genereic_no_name_insert)));
		hold(run, "Viaggi");
		choose(run, s(R.string.rename_item));
		answer(run, "Vacanze", AlertDialog.BUTTON_POSITIVE);
		run.await(() -> s(R.string.operation_success).equals(toast()));
		assertTrue(myCollections(run, "a").contains("<nomeRaccolta>Vacanze</nomeRaccolta>"));
		assertTrue(run.screenText().contains("Vacanze"));

		hold(run, "Vacanze");
		choose(run, s(R.string.comment_item));
		answer(run, "Estate al mare", AlertDialog.BUTTON_POSITIVE);
		run.await(() -> {
			try {
				return myCollections(run, "a").contains("<descrizione>Estate al mare</descrizione>");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});

		hold(run, "Vacanze");
		choose(run, s(R.string.detail_ilike));
		until(run, () -> myCollections(run, "a").contains("<like>1</like>"));

		hold(run, "Vacanze");
		choose(run, s(R.string.view_item_id));
		assertEquals(s(R.string.albumlistactivity_folder_id) + viaggi, toast());

		hold(run, "Vacanze");
		choose(run, s(R.string.pick_album_cover));
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = forResult(albums, Intent.ACTION_CHOOSER);
		assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
		assertEquals(10, pick.requestCode);
		shadowOf(albums).receiveResult(pick.intent, Activity.RESULT_OK, picked(png("copertina.png")));
		run.await(() -> {
			try {
				return myCollections(run, "a").contains("<copertina>");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});

		hold(run, "Vacanze");
		choose(run, s(R.string.give_item));
		assertTrue(dialogText().contains(s(R.string.albumlistactivity_empty_list)));

		hold(run, "Vacanze");
		choose(run, s(R.string.change_visibility));
		Intent privacy = started(run, PrivacyActivity.class.getName());
		assertEquals(viaggi, privacy.getStringExtra("contentId"));

		hold(run, "Vacanze");
		choose(run, s(R.string.delete));
		answer(run, null, AlertDialog.BUTTON_POSITIVE);
		run.await(() -> !run.screenText().contains("Vacanze"));
		assertFalse(myCollections(run, "a").contains("Vacanze"));
	}

	/** D3: a friend's album and its songs: like, dislike, ask for them. */
	@Test
	public void actOnFriendsAlbum() throws Exception {
		String bea = friendOf(run, "3337654321", "Bea");
		Activity main = signIn(run);
		player(run);
		String jazz = collection(run, bea, "Jazz", "a");
		uploadAs(run, bea, song("Notte", "Blu", "Jazz"), jazz, "A");
		assertTrue(friend(run, main, "Bea") instanceof SingleFriendActivity);
		assertTrue(tile(run, 2) instanceof AlbumListActivity);
		run.await(() -> row(rootOf(run, false), "Jazz") != null);
		assertTrue(run.screenText().contains("BEA NERI"));

		hold(run, "Jazz");
		choose(run, s(R.string.detail_ilike));
		until(run, () -> call(run, bea, "ContentSrv/getCollectionByUser", "tipoContenuto", "a").contains("<like>1</like><likeNot>0</likeNot>"));
		hold(run, "Jazz");
		choose(run, s(R.string.detail_notlike));
		until(run, () -> call(run, bea, "ContentSrv/getCollectionByUser", "tipoContenuto", "a").contains("<like>0</like><likeNot>1</likeNot>"));

		hold(run, "Jazz");
		choose(run, s(R.string.detail_iwantit));
		run.await(() -> s(R.string.operation_success).equals(toast()));
		assertTrue(call(run, bea, "UserSrv/getCounters").contains("<wantedCounter>1</wantedCounter>"));

		hold(run, "Jazz");
		choose(run, s(R.string.view_item_id));
		assertEquals(s(R.string.albumlistactivity_folder_id) + jazz, toast());

		tap(run, "Jazz");
		run.next();
		run.await(() -> row(rootOf(run, false), "Notte") != null);
		hold(run, "Notte");
		choose(run, s(R.string.detail_ilike));
		until(run, () -> call(run, bea, "ContentSrv/getItemListByCollection", "idRaccolta", jazz, "tipoContenuto", "a").contains("<like>1</like>"));
		hold(run, "Notte");
		choose(run, s(R.string.detail_iwantit));
		run.await(() -> s(R.string.requestitemtask_content_required).equals(toast()));
		assertTrue(call(run, bea, "UserSrv/getCounters").contains("<wantedCounter>2</wantedCounter>"));
	}

	/** D4: my artists; one opens the albums found for it, and an album its songs. */
	@Test
	public void browseByArtist() throws Exception {
		signIn(run);
		player(run);
		upload(run, song("Primo", "Rossi", "Lago"), null, "P", false);
		upload(run, song("Secondo", "Verdi", "Mare"), null, "P", false);
		upload(run, song("Terzo", "Verdi", "Mare"), null, "P", false);
		tile(run, 2);
		tab(run, 1);
		run.await(() -> row(rootOf(run, false), "Verdi") != null);
		assertNotNull(row(rootOf(run, false), "Rossi"));
		tap(run, "Verdi");
		AlbumListActivity found = (AlbumListActivity) run.next();
		assertTrue(found.mFromSearch);
		run.await(() -> row(rootOf(run, false), "Mare") != null);
		assertTrue(row(rootOf(run, false), "Lago") == null);
		tap(run, "Mare");
		assertTrue(run.next() instanceof AudioPlaylistActivity);
		run.await(() -> run.screenText().contains("Secondo") && run.screenText().contains("Terzo"));
		assertFalse(run.screenText().contains("Primo"));
	}

	/** My loved songs, as the server lists them. */
	static String loved(AppRun run) throws Exception {
		return mine(run, "ContentSrv/getLovedContents", "tipoContenuto", "a");
	}

	/** D6, D5: random songs, one loved from there; the loved list plays it and unloves it. */
	@Test
	public void randomAndLovedSongs() throws Exception {
		signIn(run);
		player(run);
		for (String t : new String[] { "Primo", "Secondo", "Terzo" })
			upload(run, song(t, "Rossi", "Lago"), null, "P", false);
		tile(run, 2);
		tab(run, 2);
		run.await(() -> row(rootOf(run, false), "Primo") != null && row(rootOf(run, false), "Terzo") != null);
		hold(run, "Secondo");
		choose(run, s(R.string.love_item));
		run.await(() -> {
			try {
				return loved(run).contains("Secondo");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		tap(run, "Terzo");
		assertTrue(run.next() instanceof FullPlayerActivity);
		assertEquals("Terzo", playing(run, service));
		back(run);

		tab(run, 3);
		run.await(() -> row(rootOf(run, false), "Secondo") != null);
		assertTrue(row(rootOf(run, false), "Primo") == null);
		tap(run, "Secondo");
		assertTrue(run.next() instanceof FullPlayerActivity);
		run.await(() -> {
			try {
				return "Secondo".equals(playing(run, service));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		back(run);
		hold(run, "Secondo");
		choose(run, s(R.string.unlove_item));
		run.await(() -> row(rootOf(run, false), "Secondo") == null);
		assertTrue(run.screenText().contains(s(R.string.albumlistactivity_no_file)));
		assertFalse(loved(run).contains("Secondo"));
	}

	/** Opens my album name from the MY CLOUD music tile; returns its track list. */
	static Activity album(AppRun run, String name, String firstSong) {
		tile(run, 2);
		run.await(() -> row(rootOf(run, false), name) != null);
		tap(run, name);
		Activity a = run.next();
		run.await(() -> row(rootOf(run, false), firstSong) != null);
		return a;
	}

	/** D7: an album's track list: share a private song (refused) and a shared one by e-mail and Facebook, love one, play one. */
	@Test
	public void playAlbum() throws Exception {
		signIn(run);
		player(run);
		String viaggi = collection(run, AuthenticationProxy.getSimpleToken(), "Viaggi", "a");
		upload(run, song("Primo", "Rossi", "Lago"), viaggi, "P", false);
		upload(run, song("Secondo", "Rossi", "Lago"), viaggi, "A", false);
		Activity list = album(run, "Viaggi", "Primo");

		hold(run, "Primo");
		choose(run, "Email");
		assertTrue(dialogText().contains(s(R.string.email_private_content_error)));
		hold(run, "Secondo");
		choose(run, "Email");
		Intent mail = started(run, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		String text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		String url = it.ixdevex.timcloud.util.Utils.getSharingUrl();
		assertTrue(text, url != null && url.startsWith("http://127.0.0.1:"));
		HttpURLConnection page = (HttpURLConnection) new URL(url + find(list, "Secondo")).openConnection();
		assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Secondo"));
		int posts = com.facebook.android.Facebook.FEED.length();
		hold(run, "Secondo");
		choose(run, s(R.string.facebook));
		run.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && dialogText().contains("Vuoi pubblicare"));
		answer(run, null, AlertDialog.BUTTON_POSITIVE);
		run.await(() -> com.facebook.android.Facebook.FEED.length() > posts);
		assertTrue(com.facebook.android.Facebook.FEED.toString().contains(find(list, "Secondo")));

		hold(run, "Primo");
		choose(run, s(R.string.love_item));
		run.await(() -> {
			try {
				return loved(run).contains("Primo");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});

		tap(run, "Secondo");
		assertTrue(run.next() instanceof FullPlayerActivity);
		assertEquals("Secondo", playing(run, service));
	}

	/** The id of my song with this title in a track list. */
	static String find(Activity list, String title) {
		ListView l = (ListView) list.findViewById(R.id.audioFileList);
		for (int i = 0; i < l.getCount(); i++) {
			it.ixdevex.timcloud.beans.FileElem f = (it.ixdevex.timcloud.beans.FileElem) l.getItemAtPosition(i);
			if (title.equals(f.getTitoloSong()))
				return f.getContentNumber();
		}
		throw new AssertionError(title);
	}

	/** Checks the server until it holds. */
	static void until(AppRun run, java.util.concurrent.Callable<Boolean> done) {
		run.await(() -> {
			try {
				return done.call();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	/** D8: the full player: next, previous, pause, play, love; "find cover" with none known, then with one shared by another user. */
	@Test
	public void fullPlayer() throws Exception {
		signIn(run);
		player(run);
		String viaggi = collection(run, AuthenticationProxy.getSimpleToken(), "Viaggi", "a");
		for (String t : new String[] { "Primo", "Secondo", "Terzo" })
			upload(run, song(t, "Rossi", "Lago"), viaggi, "P", false);
		album(run, "Viaggi", "Primo");
		tap(run, "Primo");
		Activity player = run.next();
		assertEquals("Primo", playing(run, service));
		control(run, R.id.detail_next);
		assertEquals("Secondo", playing(run, service));
		control(run, R.id.detail_prev);
		assertEquals("Primo", playing(run, service));
		control(run, R.id.detail_playPause);
		assertFalse(it.ixdevex.timcloud.audioplayer.IAudioPlayerService.Stub.asInterface(service.onBind(null)).isPlaying());
		control(run, R.id.detail_playPause);
		assertEquals("Primo", playing(run, service));
		run.click(R.id.loveLayoutInner);
		until(run, () -> loved(run).contains("<titoloSong>Primo</titoloSong>"));

		run.click(R.id.findCover);
		run.await(() -> "Nessuna copertina disponibile".equals(toast()));

		run.server.addUser("3337654321", "pass1234");
		String bea = login(run, "3337654321", "pass1234");
		String lago = collection(run, bea, "Lago", "a");
		uploadAs(run, bea, song("Onda", "Rossi", "Lago"), lago, "A");
		uploadAs(run, bea, png("lago.png"), lago, null);
		run.click(R.id.findCover);
		run.await(() -> ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				v -> v instanceof it.ixdevex.timcloud.beans.CoverElem && ((android.widget.ImageView) v).getDrawable() != null) != null);
		android.widget.GridView grid = (android.widget.GridView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				v -> v instanceof android.widget.GridView);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// the album shows the chosen cover once the server holds it
		run.await(() -> it.ixdevex.timcloud.data.MediaPlayerSingleton.getInstance().getAudioAlbum().getThumbnailUrl() != null);
		assertTrue(myCollections(run, "a").contains("<copertina>" + it.ixdevex.timcloud.data.MediaPlayerSingleton.getInstance().getAudioAlbum().getThumbnailUrl()));
		assertEquals(10, shadowOf(player).getResultCode());
	}


	/** D9: the now-playing bar of the music screens and the player's notification lead back to the full player. */
	@Test
	public void nowPlaying() throws Exception {
		signIn(run);
		player(run);
		upload(run, song("Primo", "Rossi", "Lago"), null, "P", false);
		album(run, s(R.string.default_music_name), "Primo");
		tap(run, "Primo");
		run.next();
		assertEquals("Primo", playing(run, service));
		android.app.Notification n = shadowOf((android.app.NotificationManager) run.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
				.getNotification(10001);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(FullPlayerActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("isFromNotification", false));

		while (!(back(run) instanceof TabApp))
			;
		android.app.ActivityManager.RunningServiceInfo info = new android.app.ActivityManager.RunningServiceInfo();
		info.service = new android.content.ComponentName(run.app, AudioPlayerService.class);
		shadowOf((android.app.ActivityManager) run.app.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setServices(java.util.List.of(info));
		Activity albums = tile(run, 2);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		TextView title = (TextView) albums.findViewById(R.id.musicTitle1);
		assertTrue(title.isShown());
		assertEquals("Rossi-Primo", title.getText().toString());
		((View) title.getParent().getParent()).performClick();
		Activity player = run.next();
		assertTrue(player instanceof FullPlayerActivity);
		assertTrue(player.getIntent().getBooleanExtra("isFromNotification", false));
		run.await(() -> ((TextView) player.findViewById(R.id.playingTrackName)).getText().toString().contains("Primo"));
	}

	/** C7: random music from the main screen's menu: none while no friend shares songs, then the friends' songs, played. */
	@Test
	public void randomMusic() throws Exception {
		String bea = friendOf(run, "3337654321", "Bea");
		Activity main = signIn(run);
		player(run);
		upload(run, song("Mio", "Rossi", "Lago"), null, "A", false);
		shadowOf(main).clickMenuItem(R.id.menu_random);
		choose(run, s(R.string.home_music_title));
		run.await(() -> s(R.string.mycloudactivity_no_file).equals(toast()));

		String jazz = collection(run, bea, "Jazz", "a");
		uploadAs(run, bea, song("Notte", "Blu", "Jazz"), jazz, "A");
		uploadAs(run, bea, song("Alba", "Blu", "Jazz"), jazz, "A");
		uploadAs(run, bea, song("Segreta", "Blu", "Jazz"), jazz, "P");
		shadowOf(main).clickMenuItem(R.id.menu_random);
		choose(run, s(R.string.home_music_title));
		Activity list = run.next();
		assertTrue(list instanceof AudioPlaylistActivity);
		assertTrue(list.getIntent().getBooleanExtra("random", false));
		assertNotNull(row(rootOf(run, false), "Notte"));
		assertNotNull(row(rootOf(run, false), "Alba"));
		assertTrue(row(rootOf(run, false), "Segreta") == null && row(rootOf(run, false), "Mio") == null);
		tap(run, "Alba");
		assertTrue(run.next() instanceof FullPlayerActivity);
		assertEquals("Alba", playing(run, service));
	}

	/** D10: an album cover from a gallery photo through UploadMusicCoverActivity, started as a caller would (nothing in the app starts it). */
	@Test
	public void albumCoverFromPhoto() throws Exception {
		signIn(run);
		String viaggi = collection(run, AuthenticationProxy.getSimpleToken(), "Viaggi", "a");
		upload(run, song("Primo", "Rossi", "Lago"), viaggi, "P", false);
		Activity a = run.start(UploadMusicCoverActivity.class, new Intent(run.app, UploadMusicCoverActivity.class).putExtra("idRaccolta", viaggi));
		run.click(R.id.choseFileImage);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = forResult(a, Intent.ACTION_CHOOSER);
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, picked(png("foto.png")));
		run.click(R.id.upload_button);
		run.await(() -> s(R.string.widgetuploadactivity_upload_ok).equals(toast()));
		answer(run, null, AlertDialog.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		assertEquals(UploadMusicCoverActivity.COVER_UPLOAD_OK, shadowOf(a).getResultCode());
		assertTrue(myCollections(run, "a").contains("<copertina>"));
	}

	/** D7: my tracks: move one into a new folder (a reserved name is refused), comment one, delete one. */
	@Test
	public void manageTracks() throws Exception {
		signIn(run);
		player(run);
		String viaggi = collection(run, AuthenticationProxy.getSimpleToken(), "Viaggi", "a");
		for (String t : new String[] { "Primo", "Secondo", "Terzo" })
			upload(run, song(t, "Rossi", "Lago"), viaggi, "P", false);
		Activity list = album(run, "Viaggi", "Primo");
		String primo = find(list, "Primo"), terzo = find(list, "Terzo");

		hold(run, "Primo");
		choose(run, s(R.string.move_item));
		String newFolder = "Crea " + s(R.string.uploadactivity_newcollection_txt).toLowerCase();
		run.await(() -> row(rootOf(run, true), newFolder) != null);
		choose(run, newFolder);
		answer(run, "musica", AlertDialog.BUTTON_POSITIVE);
		assertTrue(dialogText().contains(s(R.string.genereic_foldername_pref_error)));
		hold(run, "Primo");
		choose(run, s(R.string.move_item));
		run.await(() -> row(rootOf(run, true), newFolder) != null);
		choose(run, newFolder);
		answer(run, "Estate", AlertDialog.BUTTON_POSITIVE);
		run.await(() -> row(rootOf(run, false), "Primo") == null);
		String estate = myCollections(run, "a").replaceAll("(?s).*<idRaccolta>(\\d+)</idRaccolta><nomeRaccolta>Estate<.*", "$1");
		assertTrue(mine(run, "ContentSrv/getItemListByCollection", "idRaccolta", estate, "tipoContenuto", "a").contains("<idContenuto>" + primo + "<"));
		assertEquals(AudioPlaylistActivity.NEW_FOLDER_CREATED_CODE, shadowOf(list).getResultCode());

		hold(run, "Secondo");
		choose(run, s(R.string.comment_item));
		answer(run, "Da ballare", AlertDialog.BUTTON_POSITIVE);
		until(run, () -> mine(run, "ContentSrv/getItemListByCollection", "idRaccolta", viaggi, "tipoContenuto", "a")
				.contains("<descrizione>Da ballare</descrizione>"));

		hold(run, "Terzo");
		choose(run, s(R.string.delete));
		answer(run, null, AlertDialog.BUTTON_POSITIVE);
		run.await(() -> row(rootOf(run, false), "Terzo") == null);
		assertFalse(mine(run, "ContentSrv/getItemListByCollection", "idRaccolta", viaggi, "tipoContenuto", "a").contains("<idContenuto>" + terzo + "<"));
	}

	/** D7: the comment of a loved track of mine, removed from its long-press menu. */
	@Test
	public void removeCommentOfALovedTrack() throws Exception {
		signIn(run);
		player(run);
		String viaggi = collection(run, AuthenticationProxy.getSimpleToken(), "Viaggi", "a");
		upload(run, song("Primo", "Rossi", "Lago"), viaggi, "P", false);
		album(run, "Viaggi", "Primo");
		hold(run, "Primo");
		choose(run, s(R.string.comment_item));
		answer(run, "Da ballare", AlertDialog.BUTTON_POSITIVE);
		until(run, () -> mine(run, "ContentSrv/getItemListByCollection", "idRaccolta", viaggi, "tipoContenuto", "a").contains("Da ballare"));
		hold(run, "Primo");
		choose(run, s(R.string.love_item));
		until(run, () -> loved(run).contains("Primo"));
		hold(run, "Primo");
		choose(run, s(R.string.remove_comment));
		until(run, () -> !mine(run, "ContentSrv/getItemListByCollection", "idRaccolta", viaggi, "tipoContenuto", "a").contains("Da ballare"));
	}

	/** The rules of the player service the screens rest on: the ends of the list, pause and play, a song that can't be read. */
	@Test
	public void playerRules() throws Exception {
		signIn(run);
		player(run);
		it.ixdevex.timcloud.audioplayer.IAudioPlayerService p = it.ixdevex.timcloud.audioplayer.IAudioPlayerService.Stub.asInterface(service.onBind(null));
		p.sendBaseUrl(it.ixdevex.timcloud.util.Utils.getContentBaseUrl());
		p.emptyPlaylist();
		for (String t : new String[] { "Uno", "Due", "Rotta" })
			p.addPlaylistSong(t + ".mp3", t, "/1/" + t + ".mp3", "0:00:00", "0 kbps", "Rossi", "1", null);
		ShadowMediaPlayer.addException(org.robolectric.shadows.util.DataSource.toDataSource(
				it.ixdevex.timcloud.util.Utils.getContentBaseUrl() + AuthenticationProxy.getSimpleToken() + "/1/Rotta.mp3"), new java.io.IOException("illeggibile"));
		p.playNr(0);
		assertEquals("Uno", playing(run, service));
		p.prev();
		assertEquals(0, p.getIdPlaying());
		p.next();
		assertEquals("Due", playing(run, service));
		assertTrue(p.pause());
		assertFalse(p.isPlaying());
		assertFalse(p.pause());
		p.play();
		assertTrue(p.isPlaying());
		p.next();
		assertEquals(2, p.getIdPlaying());
		assertFalse(p.isPlaying());
		assertTrue(shadowOf(run.app).getBroadcastIntents().stream().anyMatch(i -> AudioPlayerService.PLAYER_ERROR.equals(i.getAction())));
		p.next();
		assertEquals(2, p.getIdPlaying());
	}

	/** A song chosen while the one before, already downloaded, is still loading: the chosen one plays. */
	@Test
	public void songChosenWhileADownloadedOneLoads() throws Exception {
		signIn(run);
		player(run);
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		it.ixdevex.timcloud.audioplayer.IAudioPlayerService p = it.ixdevex.timcloud.audioplayer.IAudioPlayerService.Stub.asInterface(service.onBind(null));
		p.sendBaseUrl(it.ixdevex.timcloud.util.Utils.getContentBaseUrl());
		p.emptyPlaylist();
		p.addPlaylistSong("Due.mp3", "Due", "/1/Due.mp3", "0:00:00", "0 kbps", "Rossi", "1", null);
		p.addPlaylistSong("Uno.mp3", "Uno", "/1/Uno.mp3", "0:03:00", "128 kbps", "Rossi", "1", null);
		File cached = null;
		for (String dir : new String[] { "headers", "contents" }) { // Uno in the cache, as a first play leaves it
			cached = new File(android.os.Environment.getExternalStorageDirectory(), "Android/data/it.ixdevex.timcloud/cache/" + dir + "/cache_"
					+ it.ixdevex.downloader.DownloadManager.calculateHash("/1/Uno.mp3", null) + ".cah");
			cached.getParentFile().mkdirs();
			java.nio.file.Files.copy(song("Uno", "Rossi", "Lago").toPath(), cached.toPath());
		}
		org.robolectric.shadows.util.DataSource uno = org.robolectric.shadows.util.DataSource.toDataSource(cached.getAbsolutePath());
		java.util.concurrent.CountDownLatch loading = new java.util.concurrent.CountDownLatch(1), chosen = new java.util.concurrent.CountDownLatch(1);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			if (ds.equals(uno)) { // the player reads Uno from the cache until Due is chosen (or for a second)
				loading.countDown();
				try {
					chosen.await(1, java.util.concurrent.TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
			return new ShadowMediaPlayer.MediaInfo(180000, 0);
		});
		// a call the player's state does not allow fails as it does on a device
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		p.playNr(1);
		assertTrue(loading.await(10, java.util.concurrent.TimeUnit.SECONDS));
		p.playNr(0);
		chosen.countDown();
		run.await(() -> shadowOf(run.app).getBroadcastIntents().stream().anyMatch(i -> AudioPlayerService.PROGRESS_CACHE_INTENT.equals(i.getAction()))); // Uno's load is over
		assertEquals("Due", playing(run, service));
	}

	/** Next on the home widget, streaming: the song is fetched off the main thread, and plays. */
	@Test
	public void widgetNextStreamsOffTheMainThread() throws Exception {
		Thread[] fetcher = streamUnoWatchDue();
		run.app.sendBroadcast(new Intent(TimCloudWidgetProvider.ACTION_WIDGET_NEXT));
		run.await(() -> fetcher[0] != null);
		assertFalse(fetcher[0] == Looper.getMainLooper().getThread());
		assertEquals("Due", playing(run, service));
	}

	/** An album row laid out again while its cover downloads, the old row then collected: the cover reaches the shown row. */
	@Test
	public void albumCoverReachesTheRowLaidOutAgain() throws Exception {
		signIn(run);
		String viaggi = collection(run, AuthenticationProxy.getSimpleToken(), "Viaggi", "a");
		uploadAs(run, AuthenticationProxy.getSimpleToken(), png("lago.png"), viaggi, null);
		String list = myCollections(run, "a");
		it.ixdevex.timcloud.beans.DirectoryElem dir = new it.ixdevex.timcloud.beans.DirectoryElem(run.app);
		dir.setType("a");
		dir.setIdDir(viaggi);
		dir.setNomeAlbum("Viaggi");
		dir.setThumbnailUrl(list.substring(list.indexOf("<copertina>") + 11, list.indexOf("</copertina>")));
		java.lang.ref.WeakReference<View> old = new java.lang.ref.WeakReference<View>(new it.ixdevex.timcloud.view.MusicGalleryView(run.current, dir));
		View row = new it.ixdevex.timcloud.view.MusicGalleryView(run.current, dir); // the list lays its rows out again
		android.graphics.Bitmap placeholder = dir.getCover();
		for (long end = System.currentTimeMillis() + 10000; old.get() != null && System.currentTimeMillis() < end;)
			System.gc();
		assertTrue(old.get() == null);
		System.runFinalization();
		android.widget.ImageView img = (android.widget.ImageView) row.findViewById(R.id.dir_img);
		run.await(() -> ((android.graphics.drawable.BitmapDrawable) img.getDrawable()).getBitmap() != placeholder);
	}

	/** A streamed song ends: the next one is fetched off the main thread, and plays. */
	@Test
	public void nextSongAfterTheEndStreamsOffTheMainThread() throws Exception {
		Thread[] fetcher = streamUnoWatchDue();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(181));
		run.await(() -> fetcher[0] != null);
		assertFalse(fetcher[0] == Looper.getMainLooper().getThread());
		assertEquals("Due", playing(run, service));
	}

	/** Uno streams, then Due is next; the returned slot gets the thread that fetches Due. */
	Thread[] streamUnoWatchDue() throws Exception {
		signIn(run);
		player(run);
		it.ixdevex.timcloud.audioplayer.IAudioPlayerService p = it.ixdevex.timcloud.audioplayer.IAudioPlayerService.Stub.asInterface(service.onBind(null));
		p.sendBaseUrl(it.ixdevex.timcloud.util.Utils.getContentBaseUrl());
		p.emptyPlaylist();
		for (String t : new String[] { "Uno", "Due" })
			p.addPlaylistSong(t + ".mp3", t, "/1/" + t + ".mp3", "0:00:00", "0 kbps", "Rossi", "1", null);
		p.playNr(0);
		assertEquals("Uno", playing(run, service));
		org.robolectric.shadows.util.DataSource due = org.robolectric.shadows.util.DataSource.toDataSource(
				it.ixdevex.timcloud.util.Utils.getContentBaseUrl() + AuthenticationProxy.getSimpleToken() + "/1/Due.mp3");
		Thread[] fetcher = new Thread[1];
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			if (ds.equals(due))
				fetcher[0] = Thread.currentThread();
			return new ShadowMediaPlayer.MediaInfo(180000, 0);
		});
		return fetcher;
	}
}
