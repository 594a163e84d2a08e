package it.ixdevex.timcloud.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.ixdevex.timcloud.AppRun;
import it.ixdevex.timcloud.FullPlayerActivity;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.RealTabHost;
import it.ixdevex.timcloud.SingleDocCollectionActivity;
import it.ixdevex.timcloud.TabApp;
import it.ixdevex.timcloud.audioplayer.AudioPlayerService;
import it.ixdevex.timcloud.audioplayer.IAudioPlayerService;
import it.ixdevex.timcloud.beans.ForMeElem;
import it.ixdevex.timcloud.gallery.ui.ImageDetailActivity;
import it.ixdevex.timcloud.homewidget.TimCloudWidgetProvider;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;

/**
 * PER ME jobs (H1-H4): what Bruno gives, asks, suggests or likes reaches Anna's PER ME, where she
 * keeps, gives, wants, opens or deletes it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { RealTabHost.class, RealTabHost.Spec.class })
public class PerMeJobsTest {

	static final String A = "3331111111", B = "3332222222";
	AppRun run;
	Peer a, b;

	@Before
	public void setUp() throws Exception {
		run = new AppRun();
		run.server.addUser(A, "11111111");
		run.server.addUser(B, "22222222");
		a = new Peer(run, A, "11111111");
		b = new Peer(run, B, "22222222");
		a.befriend(b);
		a.call("UserSrv/userDataUpdate", "nome", "Anna");
		b.call("UserSrv/userDataUpdate", "nome", "Bruno");
	}

	@After
	public void tearDown() {
		run.close();
	}

	/**
	 * H1: Bruno gives Anna three photos and a folder; in PER ME, Regali, she keeps one photo in her
	 * photos (and shows it to her friends), one in a new folder (after trying an empty name), the
	 * whole folder among her photos, and deletes the last.
	 */
	@Test
	public void keepAGift() throws Exception {
		for (String name : new String[] { "gatto.png", "cane.png", "gufo.png" })
			b.call("ForMeSrv/giveItem", "idContenuto", b.upload(name, Peer.png(), "visibilita", "A"), "idUtente", a.id);
		String trip = Peer.text(b.call("ContentSrv/newCollection", "nomeRaccolta", "Vacanze", "tipoContenuti", "i"), "idRaccolta");
		b.upload("mare.png", Peer.png(), "visibilita", "A", "idRaccolta", trip);
		b.call("ForMeSrv/giveItem", "idRaccolta", trip, "idUtente", a.id);
		TabApp tab = home();
		ListView gifts = perMe(tab, R.id.perMeList, 4);

		// the cat among my photos, then shown to my friends
		longPress(gifts, "gatto.png");
		assertEquals("Guarda\nSposta\nElimina\n", texts(dialogList(), new StringBuilder()).toString());
		dialogItem(1);
		run.await(() -> dialogItems() > 1);
		dialogItem(0);
		run.await(() -> dialogText().contains("visibile solo a te"));
		button(AlertDialog.BUTTON_POSITIVE);
		run.await(() -> count(gifts) == 3);
		// the change of visibility reaches the server after the gift has left the list
		run.await(() -> {
			try {
				return List.of("gatto.png").equals(Peer.all(b.call("SearchSrv/getItemsByFriends", "idUtente", a.id, "numContenuti", "20"), "titolo"));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});

		// the dog into a new folder: an empty name is refused first
		for (String name : new String[] { " ", "Animali" }) {
			longPress(gifts, "cane.png");
			dialogItem(1);
			run.await(() -> dialogItems() > 1);
			dialogItem(dialogItems() - 1);
			((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText1)).setText(name);
			button(AlertDialog.BUTTON_POSITIVE);
			if (name.equals(" "))
				assertTrue(dialogText().contains("Inserisci un nome."));
		}
		run.await(() -> dialogText().contains("visibile solo a te"));
		button(AlertDialog.BUTTON_NEUTRAL);
		run.await(() -> count(gifts) == 2);
		assertEquals(List.of("Animali"), Peer.all(a.call("ContentSrv/getCollectionByUser", "tipoContenuto", "i", "limitFrom", "0",
				"limitTo", "100", "public", "N"), "nomeRaccolta").subList(0, 1));

		// the whole folder among my photos
		longPress(gifts, "Vacanze");
		dialogItem(1);
		assertTrue(dialogText().contains("tra le tue foto"));
		button(AlertDialog.BUTTON_POSITIVE);
		run.await(() -> dialogText().contains("La raccolta sarà visibile solo a te"));
		button(AlertDialog.BUTTON_NEUTRAL);
		run.await(() -> count(gifts) == 1);

		// the owl deleted
		longPress(gifts, "gufo.png");
		dialogItem(2);
		run.await(() -> gifts.getVisibility() != View.VISIBLE);
		assertEquals("Nessun regalo per te", ((TextView) tab.findViewById(R.id.perMeListEmpty)).getText().toString());
		assertEquals(0, Peer.all(a.call("ForMeSrv/getContentsForMe", "filtro", "M"), "perMe").size());
		assertEquals(List.of("Animali", "Generale", "Vacanze"), Peer.all(a.call("ContentSrv/getCollectionByUser", "tipoContenuto", "i",
				"limitFrom", "0", "limitTo", "100", "public", "N"), "nomeRaccolta"));
	}

	/**
	 * H2: Bruno asks Anna for a photo, a song and a folder of hers, Carla for a photo before she
	 * leaves Anna's friends; in PER ME, Richieste, Anna can't give Carla hers and deletes the
	 * request, gives Bruno the photo, says no to the song, leaves the folder for later, then gives
	 * it from the menu.
	 */
	@Test
	public void answerARequest() throws Exception {
		String photo = a.upload("tramonto.png", Peer.png(), "visibilita", "A");
		String song = a.upload("canzone.mp3", new byte[2000], "visibilita", "A");
		String docs = Peer.text(a.call("ContentSrv/newCollection", "nomeRaccolta", "Lavoro", "tipoContenuti", "d"), "idRaccolta");
		a.upload("nota.txt", "ciao".getBytes(), "visibilita", "A", "idRaccolta", docs);
		b.call("ForMeSrv/requestItem", "idContenuto", photo);
		b.call("ForMeSrv/requestItem", "idContenuto", song);
		b.call("ForMeSrv/requestItem", "idRaccolta", docs);
		// Carla asks too, then is no longer Anna's friend
		run.server.addUser("3333333333", "33333333");
		Peer c = new Peer(run, "3333333333", "33333333");
		c.befriend(a);
		c.call("ForMeSrv/requestItem", "idContenuto", a.upload("faro.png", Peer.png(), "visibilita", "A"));
		c.call("friend/revokeFriendship", "idContatto", a.id);
		TabApp tab = home();
		ListView asks = perMe(tab, R.id.perMeListNotifiche, 4);
		assertTrue(texts(asks, new StringBuilder()).toString().contains("ti ha chiesto una raccolta\n"));

		tap(asks, "faro.png");
		button(AlertDialog.BUTTON_POSITIVE);
		run.await(() -> "Nessun amico a cui inviarlo".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(4, count(asks));
		longPress(asks, "faro.png");
		dialogItem(2);
		run.await(() -> count(asks) == 3);

		tap(asks, "tramonto.png");
		assertTrue(dialogText().contains("Vuoi regalare questo contenuto?"));
		button(AlertDialog.BUTTON_POSITIVE);
		run.await(() -> count(asks) == 2);
		tap(asks, "canzone.mp3");
		button(AlertDialog.BUTTON_NEGATIVE);
		run.await(() -> count(asks) == 1);
		tap(asks, "Lavoro");
		button(AlertDialog.BUTTON_NEUTRAL);
		run.idle();
		assertEquals(1, count(asks));
		longPress(asks, "Lavoro");
		assertEquals("Guarda\nInvia\nElimina notifica\n", texts(dialogList(), new StringBuilder()).toString());
		dialogItem(1);
		run.await(() -> asks.getVisibility() != View.VISIBLE);
		assertEquals("Nessuna richiesta", ((TextView) tab.findViewById(R.id.perMeListNotificheEmpty)).getText().toString());

		Document got = b.call("ForMeSrv/getContentsForMe", "filtro", "M");
		assertEquals(List.of("RD", "I"), Peer.all(got, "tipoContenuto"));
		assertEquals(List.of("Lavoro", "tramonto.png"), Peer.all(got, "titolo"));
		assertEquals(0, Peer.all(a.call("ForMeSrv/getContentsForMe", "filtro", "V"), "perMe").size());
	}

	/**
	 * H3: Bruno suggests Anna two photos (then stops sharing one), likes a photo of hers and her
	 * status, and gives her a photo; in PER ME she turns to Notifiche, opens and wants the first photo (the
	 * second is no longer there to want), deletes the like, and the status like takes her to MY CLOUD.
	 */
	@Test
	public void reactToASuggestionOrALike() throws Exception {
		a.call("UserSrv/userDataUpdate", "status", "In vacanza");
		String sunset = a.upload("tramonto.png", Peer.png(), "visibilita", "A");
		String sea = b.upload("mare.png", Peer.png(), "visibilita", "A"), hill = b.upload("colle.png", Peer.png(), "visibilita", "A");
		for (String id : new String[] { sea, hill })
			b.call("ForMeSrv/suggestItem", "idContenuto", id, "idUtente", a.id);
		b.call("ContentSrv/setContentVisibility", "idContenuto", hill, "visibilita", "P");
		b.call("ContentSrv/iLikeIt", "idContenuto", sunset);
		b.call("ContentSrv/iLikeIt", "idContatto", a.id);
		b.call("ForMeSrv/giveItem", "idContenuto", b.upload("gufo.png", Peer.png()), "idUtente", a.id);
		TabApp tab = home();
		perMe(tab, R.id.perMeList, 1);
		tab.findViewById(R.id.img3).performClick();
		ListView news = (ListView) tab.findViewById(R.id.perMeListLike);
		run.await(() -> news.getAdapter() != null && count(news) == 4);
		String rows = texts(news, new StringBuilder()).toString();
		assertTrue(rows, rows.startsWith("Il tuo stato piace a BRUNO\nLa tua foto piace a BRUNO\nBruno\n")
				&& rows.contains("ti ha consigliato una foto"));

		// the suggestion opens Bruno's photo
		tap(news, "mare.png");
		Activity photo = run.next();
		assertEquals(ImageDetailActivity.class, photo.getClass());
		assertTrue(photo.getIntent().getExtras().toString().contains("userId=" + b.id + ","));
		back();

		longPress(news, "mare.png");
		assertEquals("Guarda\nLo voglio\nElimina notifica\n", texts(dialogList(), new StringBuilder()).toString());
		dialogItem(1);
		run.await(() -> "Contenuto richiesto".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(List.of("V", "mare.png"), List.of(Peer.text(b.call("ForMeSrv/getContentsForMe", "filtro", "V"), "tipoEvento"),
				Peer.text(b.call("ForMeSrv/getContentsForMe", "filtro", "V"), "titolo")));
		longPress(news, "colle.png");
		dialogItem(1);
		run.await(() -> "Contenuto non disponibile".equals(ShadowToast.getTextOfLatestToast()));

		longPress(news, "tramonto.png");
		assertEquals("Guarda\nElimina notifica\n", texts(dialogList(), new StringBuilder()).toString());
		dialogItem(1);
		run.await(() -> count(news) == 3);
		assertEquals(3, Peer.all(a.call("ForMeSrv/getContentsForMe", "filtro", "L"), "perMe").size());

		longPress(news, "In vacanza");
		dialogItem(0);
		assertEquals(0, tab.getmTabHost().getCurrentTab());
	}

	/**
	 * H4: Bruno gives Anna a folder of documents, a photo, a song, a video and a document; from PER
	 * ME she opens each: the folder with its documents, the photo in the gallery, the song in the
	 * player, the video in the system's player; the document, with no viewer on the phone, is
	 * downloaded and announced.
	 */
	@Test
	public void openAPerMeItem() throws Exception {
		String[][] files = { { "gatto.png", null }, { "canzone.mp3", "x" }, { "film.mp4", "y" }, { "lettera.pdf", "%PDF-1.4 lettera" } };
		for (String[] f : files)
			b.call("ForMeSrv/giveItem", "idContenuto", b.upload(f[0], f[1] == null ? Peer.png() : f[1].getBytes(), "visibilita", "A"),
					"idUtente", a.id);
		String work = Peer.text(b.call("ContentSrv/newCollection", "nomeRaccolta", "Lavoro", "tipoContenuti", "d"), "idRaccolta");
		b.upload("nota.txt", "ciao".getBytes(), "visibilita", "A", "idRaccolta", work);
		b.call("ForMeSrv/giveItem", "idRaccolta", work, "idUtente", a.id);
		TabApp tab = home();
		ListView gifts = perMe(tab, R.id.perMeList, 5);

		// a folder of documents opens with its documents
		tap(gifts, "Lavoro");
		Activity folder = run.next();
		assertEquals(SingleDocCollectionActivity.class, folder.getClass());
		run.await(() -> run.screenText().contains("nota"));
		back();

		tap(gifts, "gatto.png");
		Activity photo = run.next();
		assertTrue(photo instanceof ImageDetailActivity);
		assertTrue(run.screenText().startsWith("Inviato da Bruno\n"));
		back();

		// the player service, with the home screen's player widget that it updates
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		shadowOf(AppWidgetManager.getInstance(run.app)).createWidget(TimCloudWidgetProvider.class, R.layout.home_widget);
		AudioPlayerService service = run.bind(AudioPlayerService.class);
		IAudioPlayerService player = IAudioPlayerService.Stub.asInterface(service.onBind(null));
		tap(gifts, "canzone.mp3");
		Activity song = run.next();
		assertTrue(song instanceof FullPlayerActivity);
		assertEquals(List.of(true, b.id, true), List.of(song.getIntent().getBooleanExtra("fromPerMe", false),
				song.getIntent().getStringExtra("ownerUserId"), song.getIntent().getBooleanExtra("fromPerMePlay", false)));
		run.await(() -> {
			try {
				return player.isPlaying();
			} catch (Exception e) {
				return false;
			}
		});
		assertTrue(player.getCurrentSongInfo(player.getIdPlaying()).toString().contains("canzone"));
		back();
		service.onDestroy();

		tap(gifts, "film.mp4");
		Intent video = shadowOf(tab).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("video/*", video.getType());
		assertTrue(video.getDataString().matches("http://127.0.0.1:\\d+/TimMobileCloudWs/content/\\w+/\\d+/\\d+\\.mp4"));

		// no app on the phone opens a PDF: it is downloaded to the phone's storage, and a notification opens it
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(run.app).checkActivities(true);
		tap(gifts, "lettera");
		assertTrue(dialogText(), dialogText().contains("Ok"));
		button(AlertDialog.BUTTON_POSITIVE);
		NotificationManager nm = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
		run.await(() -> shadowOf(nm).getNotification(341283366) != null);
		Intent open = shadowOf(shadowOf(nm).getNotification(341283366).contentIntent).getSavedIntent();
		assertEquals("application/pdf", open.getType());
		assertEquals("%PDF-1.4 lettera", new String(java.nio.file.Files.readAllBytes(new java.io.File(open.getData().getPath()).toPath())));
	}

	/**
	 * The gifts come 20 at a time, the next ones when the list is scrolled to its end; a swipe on a
	 * row asks to delete it.
	 */
	@Test
	public void giftsPageAndSwipeToDelete() throws Exception {
		for (int i = 1; i <= 23; i++)
			b.call("ForMeSrv/giveItem", "idContenuto", b.upload("foto" + i + ".png", Peer.png()), "idUtente", a.id);
		TabApp tab = home();
		ListView gifts = perMe(tab, R.id.perMeList, 20);
		assertEquals(View.VISIBLE, gifts.findViewById(1).getVisibility());
		gifts.setSelection(20);
		run.await(() -> count(gifts) == 23);
		assertEquals(View.GONE, gifts.findViewById(1).getVisibility());

		swipe(gifts);
		tap(gifts, "foto7.png");
		assertEquals("Elimina notifica\nVuoi eliminare questo contenuto?\nNo\nSi\n", dialogText());
		button(AlertDialog.BUTTON_POSITIVE);
		run.await(() -> {
			try {
				find(gifts, "foto7.png");
				return false;
			} catch (AssertionError e) {
				return true;
			}
		});
		assertEquals(22, Peer.all(a.call("ForMeSrv/getContentsForMe", "filtro", "M", "limitTo", "50"), "perMe").size());
	}

	/** A gift deleted after the next page came leaves that page's gifts in the list. */
	@Test
	public void deleteAGiftAfterTheNextPage() throws Exception {
		for (int i = 1; i <= 23; i++)
			b.call("ForMeSrv/giveItem", "idContenuto", b.upload("foto" + i + ".png", Peer.png()), "idUtente", a.id);
		ListView gifts = perMe(home(), R.id.perMeList, 20);
		gifts.setSelection(20);
		run.await(() -> count(gifts) == 23);
		longPress(gifts, "foto7.png");
		dialogItem(2);
		run.await(() -> count(gifts) != 23);
		assertEquals(22, count(gifts));
	}

	/** A long press on the row that loads the next gifts opens nothing. */
	@Test
	public void longPressOnTheLoadingRow() throws Exception {
		for (int i = 1; i <= 21; i++)
			b.call("ForMeSrv/giveItem", "idContenuto", b.upload("foto" + i + ".png", Peer.png()), "idUtente", a.id);
		ListView gifts = perMe(home(), R.id.perMeList, 20);
		int last = gifts.getAdapter().getCount() - 1;
		gifts.getOnItemLongClickListener().onItemLongClick(gifts, gifts.findViewById(1), last, last);
		run.idle();
		assertEquals("", dialogText());
	}

	/**
	 * The likes and dislikes of one of my things make one row that names who likes it and who
	 * doesn't; deleting it drops them all.
	 */
	@Test
	public void likesOfOneThingMakeOneRow() throws Exception {
		run.server.addUser("3333333333", "33333333");
		Peer c = new Peer(run, "3333333333", "33333333");
		c.call("UserSrv/userDataUpdate", "nome", "Carla");
		c.befriend(a);
		String sunset = a.upload("tramonto.png", Peer.png(), "visibilita", "A");
		b.call("ContentSrv/iLikeIt", "idContenuto", sunset);
		c.call("ContentSrv/iDoNotLikeIt", "idContenuto", sunset);
		TabApp tab = home();
		ListView likes = perMe(tab, R.id.perMeListLike, 1);
		assertEquals("La tua foto piace a BRUNO e non piace a CARLA\n", texts(likes, new StringBuilder()).toString());

		longPress(likes, "tramonto.png");
		dialogItem(1);
		run.await(() -> likes.getVisibility() != View.VISIBLE);
		assertEquals(0, Peer.all(a.call("ForMeSrv/getContentsForMe", "filtro", "L"), "perMe").size());
		assertEquals("Nessuna notifica", ((TextView) tab.findViewById(R.id.perMeListLikeEmpty)).getText().toString());
	}

	/** A likes row scrolled back into use for a suggestion does not keep the likes row's five-line limit. */
	@Test
	public void aReusedNotificationRowStartsClean() throws Exception {
		a.call("UserSrv/userDataUpdate", "status", "In vacanza");
		b.call("ForMeSrv/suggestItem", "idContenuto", b.upload("mare.png", Peer.png(), "visibilita", "A"), "idUtente", a.id);
		b.call("ContentSrv/iLikeIt", "idContatto", a.id);
		ListView news = perMe(home(), R.id.perMeListLike, 2);
		int like = find(news, "In vacanza"), advice = find(news, "mare.png");
		View row = news.getAdapter().getView(advice, news.getAdapter().getView(like, null, news), news);
		assertEquals(Integer.MAX_VALUE, ((TextView) row.findViewById(R.id.action)).getMaxLines());
	}

	/** A sideways drag across the list, as the finger does before the row's click. */
	static void swipe(ListView l) {
		long t = android.os.SystemClock.uptimeMillis();
		l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 40, 0));
		l.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 250, 45, 0));
		l.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300, 45, 0));
	}

	TabApp home() {
		return home(run);
	}

	/** Signs Anna in and closes the first-start wizard that the main screen opens over itself. */
	static TabApp home(AppRun run) {
		TabApp tab = (TabApp) run.signIn(A, "11111111");
		shadowOf(tab).getNextStartedActivityForResult();
		shadowOf(tab).getNextStartedActivity();
		return tab;
	}

	void back() {
		back(run);
	}

	/** Leaves the current screen as the back key does, returning to the one that opened it. */
	static void back(AppRun run) {
		run.current.finish();
		run.follow();
		run.idle();
	}

	/** Opens the PER ME tab as a user taps it; waits for the list to show n rows. */
	ListView perMe(TabApp tab, int list, int n) {
		tab.getmTabHost().getTabWidget().getChildTabViewAt(1).performClick();
		ListView l = (ListView) tab.findViewById(list);
		run.await(() -> l.getAdapter() != null && count(l) == n);
		return l;
	}

	static int count(ListView l) {
		return l.getAdapter().getCount() - l.getFooterViewsCount() - l.getHeaderViewsCount();
	}

	static int find(ListView l, String title) {
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (l.getAdapter().getItem(i) instanceof ForMeElem && title.equals(((ForMeElem) l.getAdapter().getItem(i)).getTitolo()))
				return i;
		throw new AssertionError("no row " + title);
	}

	void tap(ListView l, String title) {
		int i = find(l, title);
		l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
		run.idle();
	}

	void longPress(ListView l, String title) {
		int i = find(l, title);
		l.getOnItemLongClickListener().onItemLongClick(l, l.getAdapter().getView(i, null, l), i, i);
		run.idle();
	}

	/** The texts of the dialog on screen, "" when none shows. */
	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView(), new StringBuilder()).toString();
	}

	static StringBuilder texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return sb;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
		return sb;
	}

	static ListView dialogList() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? null : (ListView) d.findViewById(R.id.listView1);
	}

	static int dialogItems() {
		return dialogList() == null ? 0 : dialogList().getAdapter().getCount();
	}

	void dialogItem(int pos) {
		ListView l = dialogList();
		l.performItemClick(null, pos, pos);
		run.idle();
	}

	void button(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		run.idle();
	}

	/** The other user, acting through the server's calls shaped as the app's tasks send them. */
	static class Peer {
		final String cloud, token, id;

		Peer(AppRun run, String number, String password) throws Exception {
			cloud = "http://127.0.0.1:" + run.server.port() + "/TimMobileCloudWs/";
			Document d = post(cloud + "resources/UserSrv/login", "username", number, "password", password, "clientVersion", "1",
					"clientAuthentication", "x");
			token = text(d, "token");
			id = text(d, "idUtente");
		}

		void befriend(Peer other) throws Exception {
			call("friend/requestFriendship", "idContatto", other.id);
			other.call("friend/requestFriendship", "idContatto", id);
		}

		Document call(String service, String... kv) throws Exception {
			String[] all = new String[kv.length + 2];
			all[0] = "token";
			all[1] = token;
			System.arraycopy(kv, 0, all, 2, kv.length);
			return post(cloud + token + "/resources/" + service, all);
		}

		/** Uploads a file as the app's uploader does (multipart, the file part last); returns the content's id. */
		String upload(String name, byte[] data, String... kv) throws Exception {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			String[] all = new String[kv.length + 2];
			all[0] = "token";
			all[1] = token;
			System.arraycopy(kv, 0, all, 2, kv.length);
			for (int i = 0; i < all.length; i += 2)
				o.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + all[i] + "\"\r\n\r\n" + all[i + 1] + "\r\n").getBytes("UTF-8"));
			o.write(("--XyZ\r\nContent-Disposition: form-data; name=\"contenuto\"; filename=\"" + name + "\"\r\n\r\n").getBytes("UTF-8"));
			o.write(data);
			o.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
			return text(send(cloud + token + "/resources/uploadContent", "multipart/form-data; boundary=XyZ", o.toByteArray()), "idContenuto");
		}

		/** Sends a new profile photo, as the app's profile screen does. */
		void newPhoto() throws Exception {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			o.write(("--XyZ\r\nContent-Disposition: form-data; name=\"token\"\r\n\r\n" + token
					+ "\r\n--XyZ\r\nContent-Disposition: form-data; name=\"image\"; filename=\"io.png\"\r\n\r\n").getBytes("UTF-8"));
			o.write(png());
			o.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
			send(cloud + token + "/resources/UserSrv/userDataUpdate", "multipart/form-data; boundary=XyZ", o.toByteArray());
		}

		static Document post(String url, String... kv) throws Exception {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < kv.length; i += 2)
				b.append(i == 0 ? "" : "&").append(URLEncoder.encode(kv[i], "UTF-8")).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
			return send(url, "application/x-www-form-urlencoded", b.toString().getBytes("UTF-8"));
		}

		static Document send(String url, String type, byte[] body) throws Exception {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			c.getOutputStream().write(body);
			try (InputStream in = c.getInputStream()) {
				return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			}
		}

		static List<String> all(Document d, String tag) {
			List<String> l = new ArrayList<>();
			for (int i = 0; i < d.getElementsByTagName(tag).getLength(); i++)
				l.add(d.getElementsByTagName(tag).item(i).getTextContent());
			return l;
		}

		static String text(Document d, String tag) {
			return d.getElementsByTagName(tag).getLength() == 0 ? null : d.getElementsByTagName(tag).item(0).getTextContent();
		}

		static byte[] png() throws Exception {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", o);
			return o.toByteArray();
		}
	}
}
