package it.ixdevex.timcloud.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.ixdevex.timcloud.AlbumListActivity;
import it.ixdevex.timcloud.AppRun;
import it.ixdevex.timcloud.AppStart;
import it.ixdevex.timcloud.AudioPlaylistActivity;
import it.ixdevex.timcloud.DocumentActivity;
import it.ixdevex.timcloud.FullPlayerActivity;
import it.ixdevex.timcloud.InvitaActivity;
import it.ixdevex.timcloud.MediaSynchroActivity;
import it.ixdevex.timcloud.NotificheActivityMain;
import it.ixdevex.timcloud.ProfileJobsTest;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.SingleDocCollectionActivity;
import it.ixdevex.timcloud.UpgradeAccountActivity;
import it.ixdevex.timcloud.UploadActivity;
import it.ixdevex.timcloud.WhatsNewUserStatusActivity;
import it.ixdevex.timcloud.WifiFirstAccessActivity;
import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.beans.ForMeElem;
import it.ixdevex.timcloud.gallery.ui.ImageDetailActivity;
import it.ixdevex.timcloud.gallery.ui.ImageGridActivity;
import it.ixdevex.timcloud.gallery.util.KeyObj;
import it.ixdevex.timphonebook.PhonebookManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;

/** The tablet's pages (M1-M5), from the app's start on a large screen, where AppStart opens TIMCloudActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class TabletJobsTest {

	static final String A = "3331111111", B = "3332222222", PW = "11111111";
	AppRun run = new AppRun();

	@After
	public void tearDown() {
		run.close();
	}

	/**
	 * M1: on the tablet's profile page Anna adds her surname, a status and a photo from the camera;
	 * they are saved when she leaves the page. Back there, she empties her name by mistake (the
	 * page keeps the old one) and changes her status.
	 */
	@Test
	public void m1EditProfile() throws Exception {
		Robolectric.setupContentProvider(ProfileJobsTest.Media.class, MediaStore.AUTHORITY);
		user(A, "Anna");
		TIMCloudActivity main = home(A);
		profile(main);
		assertEquals("Anna", text(main, R.id.editText1));
		((EditText) main.findViewById(R.id.editText2)).setText("Rossi");
		((EditText) main.findViewById(R.id.editText4)).setText("In vacanza");
		main.findViewById(R.id.imageView1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shot.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", shot);
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
		tab(main, 1);
		run.await(() -> "In vacanza".equals(me(A, "status")));
		assertEquals(List.of("Anna", "Rossi"), List.of(me(A, "nome"), me(A, "cognome")));
		assertTrue(me(A, "fotoUtente").endsWith(".jpg"));

		profile(main);
		assertEquals(List.of("Anna", "Rossi", "In vacanza"), List.of(text(main, R.id.editText1), text(main, R.id.editText2),
				text(main, R.id.editText4)));
		assertTrue(text(main, R.id.storageText), text(main, R.id.storageText).endsWith(" su 1.00 GB"));
		((EditText) main.findViewById(R.id.editText1)).setText("");
		((EditText) main.findViewById(R.id.editText4)).setText("Al lavoro");
		tab(main, 1);
		run.await(() -> "Al lavoro".equals(me(A, "status")));
		assertEquals("Anna", me(A, "nome"));
	}

	/** M1: a photo Anna picks through an app that gives no file path (a document or cloud app) is saved when she leaves the page. */
	@Test
	public void m1PhotoFromAnAppWithoutPath() throws Exception {
		Robolectric.setupContentProvider(ProfileJobsTest.Media.class, MediaStore.AUTHORITY);
		user(A, "Anna");
		TIMCloudActivity main = home(A);
		profile(main);
		main.findViewById(R.id.imageView1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ProfileJobsTest.pickWithoutPath(main);
		tab(main, 1);
		run.await(() -> String.valueOf(me(A, "fotoUtente")).endsWith(".jpg"));
	}

	/**
	 * M1: the profile page's offers (unpaid, the upgrade is refused; once paid the space grows and the
	 * offer leaves the list), its invite button, and the settings and address-book pages of its menu.
	 */
	@Test
	public void m1OffersInviteAndPages() throws Exception {
		user(A, "Anna");
		TIMCloudActivity main = home(A);
		profile(main);
		LinearLayout offers = main.findViewById(R.id.ll_offerte_container);
		run.await(() -> offers.getChildCount() == 2);
		offer(offers, "Premium 10 GB").performClick();
		Activity upgrade = run.next();
		assertTrue(upgrade instanceof UpgradeAccountActivity);
		run.click(R.id.upgrade_buy);
		run.await(() -> alert() != null && alert().startsWith("Pagamento non effettuato"));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		run.click(R.id.upgrade_cancel);
		run.follow();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(upgrade).getResultCode());
		assertEquals(Long.toString(1L << 30), quota());

		// shown again, the page asks for the offers anew
		tab(main, 1);
		profile(main);
		LinearLayout again = main.findViewById(R.id.ll_offerte_container);
		run.await(() -> again.getChildCount() == 2);
		run.server.markPaid(A);
		offer(again, "Premium 200 GB").performClick();
		Activity paid = run.next();
		run.click(R.id.upgrade_buy);
		run.await(paid::isFinishing);
		run.follow();
		assertEquals(Long.toString(200L << 30), quota());
		assertTrue(run.screenText(), text(main, R.id.storageText).endsWith("su 200.00 GB"));
		tab(main, 1);
		profile(main);
		LinearLayout left = main.findViewById(R.id.ll_offerte_container);
		run.await(() -> left.getChildCount() > 0);
		assertNull(offer(left, "Premium 200 GB"));

		run.click(R.id.invitaButton);
		assertTrue(run.next() instanceof InvitaActivity);
		back();
		shadowOf(main).clickMenuItem(R.id.menu_preferenze);
		assertTrue(run.next() instanceof Profile_Setting);
		ListView settings = run.current.findViewById(R.id.listView1);
		settings.performItemClick(settings.getChildAt(3), 3, 3);
		assertEquals(MediaSynchroActivity.class.getName(), shadowOf(run.app).getNextStartedActivity().getComponent().getClassName());
		back();
		shadowOf(main).clickMenuItem(R.id.menu_rubrica);
		assertTrue(run.next() instanceof Profile_Rubrica);
		assertTrue(run.screenText(), run.screenText().contains("Riepilogo sincronizzazione"));
	}

	/**
	 * M1: logging out from the profile page's menu is refused while the address book is being
	 * synchronized; then it ends the session and goes back to the start.
	 */
	@Test
	public void m1Logout() throws Exception {
		user(A, "Anna");
		TIMCloudActivity main = home(A);
		profile(main);
		PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.SYNC_IN_PROGRESS);
		shadowOf(main).clickMenuItem(R.id.menu_logout);
		assertTrue(dialogText().contains("rubrica"));
		button(AlertDialog.BUTTON_POSITIVE);
		assertFalse(main.isFinishing());
		PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);
		shadowOf(main).clickMenuItem(R.id.menu_logout);
		assertTrue(main.isFinishing());
		assertNull(run.app.getSharedPreferences("timcloud_prefs", 0).getString("token", null));
		assertTrue(run.next() instanceof AppStart);
		assertTrue(run.next() instanceof WifiFirstAccessActivity);
	}

	/** The upgrade button of the offer row with this title, or null. */
	static View offer(LinearLayout offers, String title) {
		for (int i = 0; i < offers.getChildCount(); i++)
			if (((TextView) offers.getChildAt(i).findViewById(R.id.tv_titolo_offerta)).getText().toString().equals(title))
				return offers.getChildAt(i).findViewById(R.id.upgradeButton);
		return null;
	}

	static String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
	}

	/** Anna's storage on the server. */
	String quota() throws Exception {
		return Peer.text(new Peer(run, A, PW).call("UserSrv/getStorageQuota"), "quotaMax");
	}

	/** Chooses a tab of the main screen. */
	void tab(TIMCloudActivity main, int i) {
		main.getActionBar().setSelectedNavigationItem(i);
		run.idle();
	}

	/** Opens the profile page from the menu, as the user does. */
	void profile(TIMCloudActivity main) {
		shadowOf(main).clickMenuItem(R.id.menu_profile);
		run.idle();
		assertEquals(0, main.getCurrentTab());
	}

	/** A field of the user's profile on the server, as the login gives it. */
	String me(String number, String tag) {
		try {
			return Peer.text(Peer.post("http://127.0.0.1:" + run.server.port() + "/TimMobileCloudWs/resources/UserSrv/login", "username", number,
					"password", PW), tag);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * M2: Anna's photos (in two folders), a video, two songs and a document; MY CLOUD on the tablet
	 * counts her folders and shows her latest uploads; each tile opens its folder, an empty tile
	 * nothing, a header the whole kind; after a new upload, refresh shows it.
	 */
	@Test
	public void m2MyCloud() throws Exception {
		Peer a = user(A, "Anna");
		String trip = Peer.text(a.call("ContentSrv/newCollection", "nomeRaccolta", "Vacanze", "tipoContenuti", "i"), "idRaccolta");
		a.upload("cane.png", Peer.png(), "visibilita", "A");
		a.upload("gatto.png", Peer.png(), "visibilita", "A", "idRaccolta", trip);
		a.upload("film.mp4", "v".getBytes(), "visibilita", "A");
		a.upload("uno.mp3", new byte[2000], "visibilita", "A");
		a.upload("due.mp3", new byte[2000], "visibilita", "A");
		a.upload("nota.txt", "ciao".getBytes(), "visibilita", "A");
		TIMCloudActivity main = home(A);
		run.await(() -> List.of("2 raccolte", "1 raccolta", "1 raccolta", "1 raccolta").equals(List.of(text(main, R.id.mycloud_foto_cnt),
				text(main, R.id.mycloud_video_cnt), text(main, R.id.mycloud_musica_cnt), text(main, R.id.mycloud_documenti_cnt)))
				&& tile(main, R.id.details_photo_1_M1).length() > 0);
		assertEquals(List.of("Vacanze", "Generale", "Generale", "Generale", "Generale", "Generale"), List.of(tile(main, R.id.details_photo_1_M1),
				tile(main, R.id.details_photo_2_M1), tile(main, R.id.details_video_1), tile(main, R.id.details_music_1),
				tile(main, R.id.details_music_2), tile(main, R.id.details_document_1)));

		// the latest photo's folder in the gallery, the songs' folder in the playlist, the document's folder
		tap(main, R.id.details_photo_1_M1);
		assertTrue(run.next() instanceof ImageGridActivity);
		GridView photos = run.current.findViewById(R.id.gridView);
		run.await(() -> photos.getAdapter() != null && photos.getAdapter().getCount() == 1 && photos.getAdapter().getItem(0) instanceof FileElem);
		assertEquals("gatto.png", ((FileElem) photos.getAdapter().getItem(0)).getTitle());
		back();
		tap(main, R.id.details_music_1);
		assertTrue(run.next() instanceof AudioPlaylistActivity);
		run.await(() -> run.screenText().contains("uno") && run.screenText().contains("due"));
		back();
		tap(main, R.id.details_document_1);
		assertTrue(run.next() instanceof SingleDocCollectionActivity);
		run.await(() -> run.screenText().contains("nota.txt"));
		back();
		// one video only: its second tile opens nothing
		tap(main, R.id.details_video_2);
		assertNull(shadowOf(main).peekNextStartedActivity());
		main.findViewById(R.id.mycloud_document_head).performClick();
		assertTrue(run.next() instanceof DocumentActivity);
		ListView folders = run.current.findViewById(R.id.listView1);
		run.await(() -> folders.getAdapter() != null);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < folders.getAdapter().getCount(); i++)
			if (folders.getAdapter().getItem(i) instanceof DirectoryElem)
				names.add(((DirectoryElem) folders.getAdapter().getItem(i)).getNomeAlbum());
		assertEquals(List.of("DOCUMENTI"), names);
		back();

		// the menu: random photos of the friends, the uploads, and a refresh after a new upload
		shadowOf(main).clickMenuItem(R.id.menu_random);
		dialogItem(1);
		Activity random = run.next();
		assertEquals("ri", ((KeyObj) random.getIntent().getSerializableExtra("extra_keyobj")).getTipo());
		back();
		shadowOf(main).clickMenuItem(R.id.menu_upload);
		assertTrue(run.next() instanceof UploadActivity);
		back();
		a.upload("mare.png", Peer.png(), "visibilita", "A");
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		run.await(() -> tile(main, R.id.details_photo_1_M1).equals("Generale"));
		assertEquals("Vacanze", tile(main, R.id.details_photo_2_M1));
	}

	/**
	 * M3: Bruno gives Anna two photos and a folder; in PER ME on the tablet she moves one photo into
	 * a new folder (an empty name is refused first) and shows it to her friends, keeps the folder
	 * among her photos, and deletes the other photo.
	 */
	@Test
	public void m3KeepAGift() throws Exception {
		Peer a = user(A, "Anna"), b = user(B, "Bruno");
		a.befriend(b);
		for (String name : new String[] { "gatto.png", "cane.png" })
			b.call("ForMeSrv/giveItem", "idContenuto", b.upload(name, Peer.png(), "visibilita", "A"), "idUtente", a.id);
		String trip = Peer.text(b.call("ContentSrv/newCollection", "nomeRaccolta", "Vacanze", "tipoContenuti", "i"), "idRaccolta");
		b.upload("mare.png", Peer.png(), "visibilita", "A", "idRaccolta", trip);
		b.call("ForMeSrv/giveItem", "idRaccolta", trip, "idUtente", a.id);
		TIMCloudActivity main = home(A);
		GridView gifts = forMe(main, 3);
		assertEquals("REGALATO da:\nBruno\n", texts(row(gifts, "cane.png").findViewById(R.id.descrizione), new StringBuilder()).toString());

		for (String name : new String[] { " ", "Animali" }) {
			longPress(gifts, "cane.png");
			assertEquals("Guarda\nSposta\nElimina\n", texts(dialogList(), new StringBuilder()).toString());
			dialogItem(1);
			run.await(() -> dialogList() != null && dialogList().getAdapter().getCount() > 1);
			dialogItem(dialogList().getAdapter().getCount() - 1);
			((EditText) dialog().findViewById(R.id.editText1)).setText(name);
			button(AlertDialog.BUTTON_POSITIVE);
			if (name.equals(" "))
				assertTrue(dialogText().contains("Inserisci un nome."));
		}
		run.await(() -> dialogText().contains("visibile solo a te"));
		button(AlertDialog.BUTTON_POSITIVE);
		run.await(() -> gifts.getAdapter().getCount() == 2);

		longPress(gifts, "Vacanze");
		dialogItem(1);
		assertTrue(dialogText().contains("tra le tue foto"));
		button(AlertDialog.BUTTON_POSITIVE);
		run.await(() -> dialogText().contains("La raccolta sarà visibile solo a te"));
		button(AlertDialog.BUTTON_NEUTRAL);
		run.await(() -> gifts.getAdapter().getCount() == 1);

		longPress(gifts, "gatto.png");
		dialogItem(2);
		run.await(() -> gifts.getVisibility() != View.VISIBLE);
		assertEquals(View.VISIBLE, main.findViewById(R.id.perMeGridEmpty).getVisibility());
		assertEquals(0, Peer.all(a.call("ForMeSrv/getContentsForMe"), "perMe").size());
		assertEquals(List.of("Animali", "Vacanze"), Peer.all(a.call("ContentSrv/getCollectionByUser", "tipoContenuto", "i",
				"limitFrom", "0", "limitTo", "100", "public", "N"), "nomeRaccolta"));
		// the dog is shown to her friends, the folder not
		assertEquals(List.of("cane.png"), Peer.all(b.call("SearchSrv/getItemsByFriends", "idUtente", a.id, "numContenuti", "20"), "titolo"));
	}

	/**
	 * M3: Bruno asks Anna for her sunset, likes it, suggests his hill and gives her an owl; in PER ME
	 * she gives him the sunset, wants the hill, deletes the like and, from the sender's photo,
	 * opens Bruno's cloud.
	 */
	@Test
	public void m3Answer() throws Exception {
		Peer a = user(A, "Anna"), b = user(B, "Bruno");
		a.befriend(b);
		String sunset = a.upload("tramonto.png", Peer.png(), "visibilita", "A");
		b.call("ForMeSrv/requestItem", "idContenuto", sunset);
		b.call("ContentSrv/iLikeIt", "idContenuto", sunset);
		b.call("ForMeSrv/suggestItem", "idContenuto", b.upload("colle.png", Peer.png(), "visibilita", "A"), "idUtente", a.id);
		b.call("ForMeSrv/giveItem", "idContenuto", b.upload("gufo.png", Peer.png(), "visibilita", "A"), "idUtente", a.id);
		TIMCloudActivity main = home(A);
		GridView grid = forMe(main, 4);
		String rows = "";
		for (int i = 0; i < 4; i++)
			rows += texts(grid.getAdapter().getView(i, null, grid).findViewById(R.id.descrizione), new StringBuilder());
		assertEquals("REGALATO da:\nBruno\nBruno ti ha consigliato questa foto\nA Bruno piace questa foto\nBruno ha richiesto questa foto\n", rows);

		// the request: the sunset goes to Bruno
		longPress(grid, "tramonto.png", "V");
		assertEquals("Guarda\nInvia\nElimina notifica\n", texts(dialogList(), new StringBuilder()).toString());
		dialogItem(1);
		run.await(() -> grid.getAdapter().getCount() == 3);
		assertEquals(List.of("M", "tramonto.png"), List.of(Peer.text(b.call("ForMeSrv/getContentsForMe", "filtro", "M"), "tipoEvento"),
				Peer.text(b.call("ForMeSrv/getContentsForMe", "filtro", "M"), "titolo")));
		// the suggestion: Anna wants the hill
		longPress(grid, "colle.png");
		assertEquals("Guarda\nLo voglio\nElimina notifica\n", texts(dialogList(), new StringBuilder()).toString());
		dialogItem(1);
		run.await(() -> "colle.png".equals(b.first("titolo", "ForMeSrv/getContentsForMe", "filtro", "V")));
		// the like, deleted
		longPress(grid, "tramonto.png");
		assertEquals("Guarda\nElimina notifica\n", texts(dialogList(), new StringBuilder()).toString());
		dialogItem(1);
		run.await(() -> grid.getAdapter().getCount() == 2);

		row(grid, "gufo.png").findViewById(R.id.foto_contatto).performClick();
		settle();
		Activity cloud = run.next();
		assertTrue(cloud instanceof Friend_MyCloud);
		run.await(() -> text(cloud, R.id.mycloud_foto_cnt).equals("1 raccolta"));
		assertEquals("Bruno", ((TextView) cloud.getActionBar().getCustomView().findViewById(R.id.nameProfileTab)).getText().toString());
	}

	/** M3: Carla, who is not among Anna's friends, likes her public sunset; from Carla's photo in PER ME Anna opens Carla's cloud. */
	@Test
	public void m3StrangersLike() throws Exception {
		Peer a = user(A, "Anna"), c = user("3333333333", "Carla");
		c.call("ContentSrv/iLikeIt", "idContenuto", a.upload("tramonto.png", Peer.png(), "visibilita", "F"));
		TIMCloudActivity main = home(A);
		GridView grid = forMe(main, 1);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.foto_contatto).performClick();
		settle();
		Activity cloud = run.next();
		assertTrue(cloud instanceof Friend_MyCloud);
		assertEquals("Carla", ((TextView) cloud.getActionBar().getCustomView().findViewById(R.id.nameProfileTab)).getText().toString());
	}

	/**
	 * M4: Bruno puts a photo in a new folder, a song and a new status; in NEWS on the tablet Anna
	 * opens the photo, the song's folder and the status, wants the photo (and the song, which
	 * Bruno has deleted meanwhile), opens Bruno's cloud from his photo, and a refresh shows his
	 * latest upload.
	 */
	@Test
	public void m4News() throws Exception {
		Peer a = user(A, "Anna"), b = user(B, "Bruno");
		a.befriend(b);
		String trip = Peer.text(b.call("ContentSrv/newCollection", "nomeRaccolta", "Vacanze", "tipoContenuti", "i"), "idRaccolta");
		b.upload("mare.png", Peer.png(), "visibilita", "A", "idRaccolta", trip);
		String song = b.upload("canzone.mp3", new byte[2000], "visibilita", "A");
		b.call("UserSrv/userDataUpdate", "status", "In montagna");
		TIMCloudActivity main = home(A);
		tab(main, 4);
		ListView news = main.findViewById(R.id.newsList);
		run.await(() -> news.getAdapter() != null && news.getAdapter().getCount() == 4);
		assertTrue(news(news, 0), news(news, 0).contains("Bruno \n\"In montagna\"\nha cambiato stato\n"));
		assertTrue(news(news, 1).contains("Ha caricato 1 nuova canzone in \"Generale\"\n"));
		assertTrue(news(news, 2).contains("Ha caricato 1 nuova foto in \"Vacanze\"\n"));

		newsRow(news, 2).findViewById(R.id.thumbCover).performClick();
		settle();
		assertTrue(run.next() instanceof ImageDetailActivity);
		run.await(() -> run.screenText().startsWith("Vacanze\n") && run.screenText().contains("Lo voglio"));
		back();
		newsRow(news, 1).findViewById(R.id.descrizione).performClick();
		Activity songs = run.next();
		assertTrue(songs instanceof AudioPlaylistActivity);
		assertEquals(b.id, songs.getIntent().getStringExtra("userId"));
		run.await(() -> run.screenText().contains("canzone"));
		back();
		newsRow(news, 0).performClick();
		Activity status = run.next();
		assertTrue(status instanceof WhatsNewUserStatusActivity);
		assertEquals("In montagna", text(status, R.id.status_description));
		back();

		// "I want it": the photo is asked for; the song, deleted meanwhile, is no longer there
		newsRow(news, 2).findViewById(R.id.thumbCover).performLongClick();
		dialogItem(0);
		run.await(() -> "Operazione completata".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("mare.png", b.first("titolo", "ForMeSrv/getContentsForMe", "filtro", "V"));
		b.call("ContentSrv/deleteItem", "idContenuto", song);
		newsRow(news, 1).findViewById(R.id.thumbCover).performLongClick();
		dialogItem(0);
		run.await(() -> dialogText().contains("Contenuto non disponibile"));
		button(AlertDialog.BUTTON_POSITIVE);

		newsRow(news, 2).findViewById(R.id.foto_contatto).performClick();
		settle();
		Activity cloud = run.next();
		assertTrue(cloud instanceof Friend_MyCloud);
		run.await(() -> tile(cloud, R.id.details_photo_1_M1).equals("Vacanze"));
		back();

		b.upload("film.mp4", "v".getBytes(), "visibilita", "A");
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		// the deleted song is no longer news
		run.await(() -> news.getAdapter().getCount() == 4 && news(news, 0).contains("Ha caricato 1 nuovo video in \"Generale\"\n"));
	}

	/** M4: Bruno doesn't like Anna's sunset; NEWS on the tablet says so. */
	@Test
	public void m4Dislike() throws Exception {
		Peer a = user(A, "Anna"), b = user(B, "Bruno");
		a.befriend(b);
		b.call("ContentSrv/iDoNotLikeIt", "idContenuto", a.upload("tramonto.png", Peer.png(), "visibilita", "A"));
		TIMCloudActivity main = home(A);
		tab(main, 4);
		ListView news = main.findViewById(R.id.newsList);
		run.await(() -> news.getAdapter() != null && news.getAdapter().getCount() > 1);
		assertTrue(news(news, 0), news(news, 0).contains("non è piaciuta questa foto"));
	}

	/**
	 * M5: in FRIENDS on the tablet Anna taps Bruno and sees his cloud: his folders, his latest
	 * photos (a tile opens its folder, an empty one nothing), his music and documents; after
	 * Bruno's new upload a refresh shows it.
	 */
	@Test
	public void m5FriendsCloud() throws Exception {
		Peer a = user(A, "Anna"), b = user(B, "Bruno");
		a.befriend(b);
		a.befriend(user("3333333333", "Carla"));
		b.call("UserSrv/userDataUpdate", "status", "In montagna");
		String trip = Peer.text(b.call("ContentSrv/newCollection", "nomeRaccolta", "Vacanze", "tipoContenuti", "i"), "idRaccolta");
		b.upload("cane.png", Peer.png(), "visibilita", "A");
		b.upload("mare.png", Peer.png(), "visibilita", "A", "idRaccolta", trip);
		b.upload("canzone.mp3", new byte[2000], "visibilita", "A");
		b.upload("nota.txt", "ciao".getBytes(), "visibilita", "A");
		TIMCloudActivity main = home(A);
		GridView friends = friends(main);
		assertEquals("B\nBruno\nIn montagna\nC\nCarla\n\n", texts(friends.getAdapter().getView(0, null, friends), new StringBuilder()).toString()
				+ texts(friends.getAdapter().getView(1, null, friends), new StringBuilder()));

		Activity cloud = friend(friends, 0);
		assertEquals("In montagna", ((TextView) cloud.getActionBar().getCustomView().findViewById(R.id.statusProfileTab)).getText().toString());
		run.await(() -> text(cloud, R.id.mycloud_foto_cnt).equals("2 raccolte") && tile(cloud, R.id.details_photo_1_M1).length() > 0);
		assertEquals(List.of("Vacanze", "Generale", "Generale", "Generale"), List.of(tile(cloud, R.id.details_photo_1_M1),
				tile(cloud, R.id.details_photo_2_M1), tile(cloud, R.id.details_music_1), tile(cloud, R.id.details_document_1)));
		// no videos: the video tile opens nothing
		tap(cloud, R.id.details_video_1);
		assertNull(shadowOf(cloud).peekNextStartedActivity());
		tap(cloud, R.id.details_photo_1_M1);
		assertTrue(run.next() instanceof ImageGridActivity);
		GridView photos = run.current.findViewById(R.id.gridView);
		run.await(() -> photos.getAdapter() != null && photos.getAdapter().getCount() == 1 && photos.getAdapter().getItem(0) instanceof FileElem);
		assertEquals("mare.png", ((FileElem) photos.getAdapter().getItem(0)).getTitle());
		back();
		cloud.findViewById(R.id.mycloud_music_head).performClick();
		Activity music = run.next();
		assertTrue(music instanceof AlbumListActivity);
		assertEquals(b.id, music.getIntent().getStringExtra("userId"));
		back();
		tap(cloud, R.id.details_document_1);
		assertTrue(run.next() instanceof SingleDocCollectionActivity);
		run.await(() -> run.screenText().contains("nota.txt"));
		back();
		String trip2 = Peer.text(b.call("ContentSrv/newCollection", "nomeRaccolta", "Gite", "tipoContenuti", "i"), "idRaccolta");
		b.upload("colle.png", Peer.png(), "visibilita", "A", "idRaccolta", trip2);
		shadowOf(cloud).clickMenuItem(R.id.menu_refresh);
		run.await(() -> tile(cloud, R.id.details_photo_1_M1).equals("Gite"));
	}

	/**
	 * M5: FRIENDS' own actions on the tablet: the banner of a friendship request opens the
	 * notifications; a new group (an empty name is refused first); the invitations.
	 */
	@Test
	public void m5FriendsActions() throws Exception {
		Peer a = user(A, "Anna"), d = user("3334444444", "Dario");
		a.befriend(user(B, "Bruno"));
		d.call("friend/requestFriendship", "idContatto", a.id);
		TIMCloudActivity main = home(A);
		friends(main);
		run.await(() -> main.findViewById(R.id.notificationArea).getVisibility() == View.VISIBLE);
		assertEquals("Hai 1 nuova notifica da visualizzare", text(main, R.id.notificationAreaText));
		run.click(R.id.notificationArea);
		assertTrue(run.next() instanceof NotificheActivityMain);
		back();

		for (String name : new String[] { " ", "Famiglia" }) {
			shadowOf(main).clickMenuItem(R.id.menu_add_group);
			((EditText) dialog().findViewById(R.id.editText1)).setText(name);
			button(AlertDialog.BUTTON_POSITIVE);
			if (name.equals(" "))
				assertTrue(dialogText().contains("Inserisci un nome."));
		}
		run.await(() -> "Famiglia".equals(a.first("nomeCerchia", "CircleSrv/getCircles")));
		shadowOf(main).clickMenuItem(R.id.menu_inviti);
		assertTrue(run.next() instanceof InvitaActivity);
	}

	GridView friends(TIMCloudActivity main) {
		tab(main, 3);
		GridView grid = main.findViewById(R.id.gridview);
		run.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		return grid;
	}

	/** Taps a friend of the grid; his cloud. */
	Activity friend(GridView friends, int i) {
		friends.performItemClick(friends.getAdapter().getView(i, null, friends), i, i);
		settle();
		Activity cloud = run.next();
		assertTrue(cloud instanceof Friend_MyCloud);
		return cloud;
	}

	View newsRow(ListView news, int i) {
		return news.getAdapter().getView(i, null, news);
	}

	String news(ListView news, int i) {
		return texts(newsRow(news, i), new StringBuilder()).toString();
	}

	/**
	 * M3: Bruno gives Anna a photo, a song, a folder of songs and a letter; from PER ME she opens
	 * each: the photo in the gallery, the song in the player, the folder in the playlist; the
	 * letter, with no viewer on the tablet, is downloaded and announced.
	 */
	@Test
	public void m3OpenGifts() throws Exception {
		Peer a = user(A, "Anna"), b = user(B, "Bruno");
		a.befriend(b);
		b.call("ForMeSrv/giveItem", "idContenuto", b.upload("gufo.png", Peer.png(), "visibilita", "A"), "idUtente", a.id);
		b.call("ForMeSrv/giveItem", "idContenuto", b.upload("canzone.mp3", new byte[2000], "visibilita", "A"), "idUtente", a.id);
		String disc = Peer.text(b.call("ContentSrv/newCollection", "nomeRaccolta", "Dischi", "tipoContenuti", "a"), "idRaccolta");
		b.upload("uno.mp3", new byte[2000], "visibilita", "A", "idRaccolta", disc);
		b.call("ForMeSrv/giveItem", "idRaccolta", disc, "idUtente", a.id);
		b.call("ForMeSrv/giveItem", "idContenuto", b.upload("lettera.pdf", "%PDF-1.4 lettera".getBytes(), "visibilita", "A"), "idUtente", a.id);
		TIMCloudActivity main = home(A);
		GridView grid = forMe(main, 4);

		open(grid, "gufo.png");
		assertTrue(run.next() instanceof ImageDetailActivity);
		assertTrue(run.screenText().startsWith("Inviato da Bruno\n"));
		back();
		open(grid, "canzone.mp3");
		run.await(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent song = shadowOf(main).getNextStartedActivity();
		assertEquals(FullPlayerActivity.class.getName(), song.getComponent().getClassName());
		assertEquals(List.of(true, b.id), List.of(song.getBooleanExtra("fromPerMe", false), song.getStringExtra("ownerUserId")));
		open(grid, "Dischi");
		assertTrue(run.next() instanceof AudioPlaylistActivity);
		run.await(() -> run.screenText().contains("uno"));
		back();

		// no app on the tablet opens a PDF: it is downloaded, and a notification opens it
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(run.app).checkActivities(true);
		open(grid, "lettera");
		assertTrue(dialogText().contains("Nessuna app installata può aprire questo documento."));
		button(AlertDialog.BUTTON_POSITIVE);
		NotificationManager nm = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
		run.await(() -> shadowOf(nm).getNotification(341283366) != null);
		Intent letter = shadowOf(shadowOf(nm).getNotification(341283366).contentIntent).getSavedIntent();
		assertEquals("application/pdf", letter.getType());
		assertEquals("%PDF-1.4 lettera", new String(java.nio.file.Files.readAllBytes(new File(letter.getData().getPath()).toPath())));
	}

	/** Taps a gift's picture, which opens it when its press animation ends. */
	void open(GridView g, String title) {
		row(g, title).findViewById(R.id.thumbCover).performClick();
		settle();
	}

	GridView forMe(TIMCloudActivity main, int n) {
		tab(main, 2);
		GridView grid = main.findViewById(R.id.gridview);
		run.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == n);
		return grid;
	}

	/** The item with this title, of the first event (M gift, V request, C suggestion, L/N likes) in events. */
	static int find(GridView g, String title, String events) {
		for (int i = 0; i < g.getAdapter().getCount(); i++) {
			ForMeElem e = (ForMeElem) g.getAdapter().getItem(i);
			if (title.equals(e.getTitolo()) && (events + ",").contains(e.getTipoEvento() + ","))
				return i;
		}
		throw new AssertionError("no item " + title);
	}

	static View row(GridView g, String title) {
		return g.getAdapter().getView(find(g, title, "M"), null, g);
	}

	void longPress(GridView g, String title) {
		longPress(g, title, "M,V,C,L/N");
	}

	void longPress(GridView g, String title, String event) {
		int i = find(g, title, event);
		g.getOnItemLongClickListener().onItemLongClick(g, g.getAdapter().getView(i, null, g), i, i);
		run.idle();
	}

	/** The newest dialog still on screen, or null. */
	static Dialog dialog() {
		List<Dialog> l = ShadowDialog.getShownDialogs();
		for (int i = l.size() - 1; i >= 0; i--)
			if (l.get(i).isShowing())
				return l.get(i);
		return null;
	}

	/** The texts of the dialog on screen, "" when none shows. */
	static String dialogText() {
		Dialog d = dialog();
		return d == null ? "" : texts(d.getWindow().getDecorView(), new StringBuilder()).toString();
	}

	static ListView dialogList() {
		Dialog d = dialog();
		return d == null ? null : (ListView) d.findViewById(R.id.listView1);
	}

	void dialogItem(int pos) {
		dialogList().performItemClick(null, pos, pos);
		run.idle();
	}

	void button(int which) {
		((AlertDialog) dialog()).getButton(which).performClick();
		run.idle();
	}

	static StringBuilder texts(View v, StringBuilder sb) {
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
		return sb;
	}

	TIMCloudActivity home(String number) {
		return (TIMCloudActivity) run.signIn(number, PW);
	}

	Peer user(String number, String name) throws Exception {
		run.server.addUser(number, PW);
		Peer p = new Peer(run, number, PW);
		p.call("UserSrv/userDataUpdate", "nome", name);
		return p;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The caption of a MY CLOUD tile. */
	static String tile(Activity a, int id) {
		return ((TextView) a.findViewById(id).findViewById(R.id.commento)).getText().toString();
	}

	/** Taps a view that opens its item when its press animation ends. */
	void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		settle();
	}

	void back() {
		run.current.finish();
		run.follow();
		run.idle();
	}

	/** Lets the press animations of the tiles run to their end. */
	void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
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

		/** The first tag of a call's answer. */
		String first(String tag, String service, String... kv) {
			try {
				return text(call(service, kv), tag);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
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

	/** NEWS on the tablet once it shows n rows (and its loading footer). */
	ListView tabletNews(TIMCloudActivity main, int n) {
		tab(main, 4);
		ListView news = main.findViewById(R.id.newsList);
		run.await(() -> news.getAdapter() != null && news.getAdapter().getCount() == n + 1);
		return news;
	}

	/** Anna and Bruno are friends, and Bruno has posted gatto.png for his friends; returns Bruno. */
	Peer brunosCat() throws Exception {
		Peer a = user(A, "Anna"), b = user(B, "Bruno");
		a.befriend(b);
		b.upload("gatto.png", Peer.png(), "visibilita", "A");
		return b;
	}

	static it.ixdevex.timcloud.beans.NewsElem newsItem(ListView news, int i) {
		return (it.ixdevex.timcloud.beans.NewsElem) news.getAdapter().getItem(i);
	}

	/** M4: a NEWS row that showed a photo, reused for Bruno's new profile photo, offers nothing on a long press. */
	@Test
	public void m4ReusedRowOfANewProfilePhotoOffersNothingOnLongPress() throws Exception {
		Peer b = brunosCat();
		b.newPhoto();
		ListView news = tabletNews(home(A), 2);
		assertEquals("F", newsItem(news, 0).getTipoEvento());
		View row = newsRow(news, 1);
		news.getAdapter().getView(0, row, news);
		assertFalse(row.findViewById(R.id.thumbCover).performLongClick());
	}

	/** M4: a NEWS row that showed a video, reused for a photo that comes without its count, no longer marks a video. */
	@Test
	public void m4ReusedRowShowsAPostThatComesWithoutItsCount() throws Exception {
		Peer b = brunosCat();
		b.upload("film.mp4", "v".getBytes(), "visibilita", "A");
		ListView news = tabletNews(home(A), 2);
		View row = newsRow(news, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.video_overlay).getVisibility());
		newsItem(news, 1).setNumeroContenuti(null);
		news.getAdapter().getView(1, row, news);
		assertEquals(View.GONE, row.findViewById(R.id.video_overlay).getVisibility());
	}

	/** M4: in NEWS on the tablet, the description of a news that comes without its event type opens its folder. */
	@Test
	public void m4NewsWithoutItsEventTypeOpensItsFolder() throws Exception {
		brunosCat();
		ListView news = tabletNews(home(A), 1);
		newsItem(news, 0).setTipoEvento(null);
		newsRow(news, 0).findViewById(R.id.descrizione).performClick();
		assertTrue(run.next() instanceof ImageGridActivity);
	}

	/** M4: in NEWS on the tablet, a long press on a news that comes without its event type offers to want it. */
	@Test
	public void m4NewsWithoutItsEventTypeIsWantedOnLongPress() throws Exception {
		brunosCat();
		ListView news = tabletNews(home(A), 1);
		newsItem(news, 0).setTipoEvento(null);
		assertTrue(newsRow(news, 0).findViewById(R.id.thumbCover).performLongClick());
		run.idle();
		assertTrue(dialogText(), dialogText().contains("Lo voglio"));
	}
}
