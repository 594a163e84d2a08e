package it.ixdevex.timcloud.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import it.ixdevex.timcloud.AppRun;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.UploadActivity;
import it.ixdevex.timcloud.UploadListActivity;
import it.ixdevex.timcloud.UploadQueue;
import it.ixdevex.timcloud.audioplayer.AudioPlayerService;
import it.ixdevex.timcloud.audioplayer.IAudioPlayerService;
import it.ixdevex.timcloud.homewidget.TimCloudWidgetProvider;
import it.ixdevex.timcloud.widget.FotoWidgetProvider;
import it.ixdevex.timcloud.widget.TempActivity;
import it.ixdevex.timcloud.MediaSynchroActivity;
import it.ixdevex.timcloud.mediaimport.ImportDbAdapter;
import it.ixdevex.timcloud.mediaimport.MediaImportService;
import it.ixdevex.timcloud.notifications.FromGalleryUploadActivity;
import it.ixdevex.timcloud.synchro.MediaDbAdapter;
import it.ixdevex.timcloud.synchro.SynchroService;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.custom.Switcher;
import it.ixdevex.timcloud.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Uploads, the queue, import, automatic upload and the widgets, run as the user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadJobsTest {

	static final String USER = "3331234567", FRIEND = "3339876543", PW = "12345678";
	AppRun run;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		run = new AppRun();
		run.newProcess();
		// this device has been through the first-run wizard already
		run.app.getSharedPreferences("timcloud_prefs", 0).edit().putBoolean("first_start", false)
				.putBoolean("wizard_complete", true).commit();
		// the host creates the upload and import services when they are first bound
		uploads = run.bind(UploadService.class);
		imports = run.bind(MediaImportService.class);
	}

	@After
	public void tearDown() throws Exception {
		// the process ends with the test: the photo widget's timer with it
		java.lang.reflect.Field timer = FotoWidgetProvider.class.getDeclaredField("timer");
		timer.setAccessible(true);
		if (timer.get(null) != null)
			((java.util.Timer) timer.get(null)).cancel();
		run.close();
	}

	/** C8, G1: MY CLOUD's upload menu, two photos picked from the gallery, uploaded through the queue. */
	@Test
	public void uploadPhotosFromTheGallery() throws Exception {
		photo("mare.jpg");
		photo("monti.jpg");
		UploadActivity up = openUpload();
		page(up, "Scegli foto").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		UploadListActivity list = (UploadListActivity) run.next();
		GridView grid = list.findViewById(R.id.galleryimagegrid);
		run.await(() -> grid.getAdapter().getCount() == 2);
		for (int i = 0; i < 2; i++)
			grid.getAdapter().getView(i, null, grid).findViewById(i).performClick();
		run.click(R.id.selection);
		run.follow();
		assertTrue(run.screenText(), run.screenText().contains("2 file selezionati"));
		upload(up);
		run.await(() -> items("i").contains("mare.jpg") && items("i").contains("monti.jpg"));
		// the queue refreshes itself every second: both rows among the uploaded ones
		tick();
		assertTrue(run.screenText(), run.screenText().matches("(?s).*RECENTI.*Caricato il.*Caricato il.*"));
	}

	/** G1: two documents from the card's folders, into a new folder made on the way, kept private. */
	@Test
	public void uploadDocumentsIntoANewPrivateFolder() throws Exception {
		file("Documents/offerta.pdf", "%PDF-1.4 offerta");
		file("Documents/note.txt", "appunti");
		UploadActivity up = openUpload();
		((ViewPager) up.findViewById(R.id.myviewpager)).setCurrentItem(3);
		page(up, "Scegli documento").performClick();
		Activity docs = run.next();
		ListView list = docs.findViewById(R.id.upload_documetslist);
		for (String dir : Environment.getExternalStorageDirectory().getPath().substring(1).split("/"))
			open(list, dir);
		open(list, "Documents");
		one(row(list, "note.txt"), CheckBox.class).performClick();
		one(row(list, "offerta.pdf"), CheckBox.class).performClick();
		run.click(R.id.document_selection);
		run.follow();
		// a new folder, named in the folder list's last row
		run.click(R.id.whereLayout);
		run.await(() -> folderList() != null);
		ListView folders = folderList();
		folders.performItemClick(null, folders.getAdapter().getCount() - 1, 0);
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) name.findViewById(R.id.editText1)).setText("Lavoro");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run.await(() -> values(cloud("ContentSrv/getCollectionByUser", "tipoContenuto", "d", "public", "N",
				"raccolteVuote", "Y"), "nomeRaccolta").contains("Lavoro"));
		// visible to no one
		run.click(R.id.visibilityLayout);
		Activity privacy = run.next();
		((ListView) privacy.findViewById(R.id.listView1)).performItemClick(null, 0, 0);
		shadowOf(privacy).clickMenuItem(R.id.menu_salva);
		run.follow();
		assertTrue(run.screenText(), run.screenText().contains("Lavoro") && run.screenText().contains("Privato"));
		upload(up);
		run.await(() -> items("d").contains("[note, offerta]") || items("d").contains("[offerta, note]"));
		String coll = cloud("ContentSrv/getCollectionByUser", "tipoContenuto", "d", "public", "N");
		assertTrue(coll, coll.matches("(?s).*<nomeRaccolta>Lavoro</nomeRaccolta>.*"));
		String docsXml = cloud("ContentSrv/getItemListByCollection", "idRaccolta", values(coll, "idRaccolta").get(0),
				"tipoContenuto", "d", "public", "N", "limitFrom", "0", "limitTo", "200");
		assertEquals(List.of("P", "P"), values(docsXml, "visibilita"));
	}

	/** G1: two songs of an artist, each into a collection named after its album. */
	@Test
	public void uploadSongsIntoTheirAlbums() throws Exception {
		song("Cielo.mp3", "Nuvole", "Primo album");
		song("Mare.mp3", "Nuvole", "Secondo album");
		UploadActivity up = openUpload();
		((ViewPager) up.findViewById(R.id.myviewpager)).setCurrentItem(2);
		page(up, "Scegli canzoni").performClick();
		Activity songs = run.next();
		ListView list = songs.findViewById(R.id.upload_musiclist);
		run.await(() -> list.getAdapter().getCount() == 5);
		// the artist's box ticks all the songs under it
		one(list.getAdapter().getView(0, null, list), CheckBox.class).performClick();
		run.click(R.id.music_selection);
		run.follow();
		assertTrue(run.screenText(), run.screenText().contains("2 elementi") && run.screenText().contains(UploadActivity.DEFAULT_MUSIC_ALBUM));
		upload(up);
		run.await(() -> items("a").contains("[Cielo.mp3]") && items("a").contains("[Mare.mp3]"));
		assertEquals(List.of("Primo album", "Secondo album"), values(cloud("ContentSrv/getCollectionByUser", "tipoContenuto", "a",
				"public", "N"), "nomeRaccolta").stream().filter(n -> n.endsWith("album")).sorted().toList());
	}

	/** G1: a photo taken and a clip recorded from the upload screen, each uploaded. */
	@Test
	public void uploadAPhotoTakenAndAClipRecorded() throws Exception {
		UploadActivity up = openUpload();
		page(up, "Scegli foto").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult shot = shadowOf(up).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// the camera app: the shot where it was asked, in the media store
		File taken = jpeg(file((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		shadowOf(up).receiveResult(shot.intent, Activity.RESULT_OK, null);
		upload(up);
		run.await(() -> items("i").contains(taken.getName()));
		run.current.onBackPressed();
		run.follow();
		((ViewPager) up.findViewById(R.id.myviewpager)).setCurrentItem(1);
		page(up, "Scegli video").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult rec = shadowOf(up).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, rec.intent.getAction());
		shadowOf(up).receiveResult(rec.intent, Activity.RESULT_OK, new Intent().setData(video("ricordo.mp4")));
		assertTrue(run.screenText(), run.screenText().contains("File selezionato"));
		upload(up);
		run.await(() -> items("v").contains("ricordo.mp4"));
	}

	/** G1's checks: nothing picked, a folder without a name, and a choice bigger than the free space. */
	@Test
	public void uploadRefusesAnEmptyChoiceAndWhatDoesNotFit() throws Exception {
		File big = new File(new File(Environment.getExternalStorageDirectory(), "DCIM"), "viaggio.mp4");
		big.getParentFile().mkdirs();
		try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(big, "rw")) {
			f.setLength(1536L << 20);
		}
		add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, big, "video/mp4");
		UploadActivity up = openUpload();
		run.click(R.id.upload_button);
		assertEquals("Scegli almeno un file da caricare.", message());
		run.click(R.id.whereLayout);
		run.await(() -> folderList() != null);
		ListView folders = folderList();
		folders.performItemClick(null, folders.getAdapter().getCount() - 1, 0);
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) name.findViewById(R.id.editText1)).setText("   ");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run.idle();
		assertEquals("Inserisci un nome.", message());
		// a 1.5 GB video while 1 GB is free: the offers, not the upload
		run.await(() -> run.app.getSharedPreferences("timcloud_prefs", 0).getString("maxstorage", "").equals(String.valueOf(1L << 30)));
		((ViewPager) up.findViewById(R.id.myviewpager)).setCurrentItem(1);
		page(up, "Scegli video").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		UploadListActivity list = (UploadListActivity) run.next();
		GridView grid = list.findViewById(R.id.galleryimagegrid);
		run.await(() -> grid.getAdapter().getCount() == 1);
		grid.getAdapter().getView(0, null, grid).findViewById(0).performClick();
		run.click(R.id.selection);
		run.follow();
		run.click(R.id.upload_button);
		assertEquals(up.getString(R.string.upload_storage_premium), message());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run.idle();
		assertTrue(run.next() instanceof it.ixdevex.timcloud.UpgradeAccountActivity);
		assertFalse(started(UploadService.class));
		assertFalse(items("v").contains("viaggio.mp4"));
	}

	/** The inactive-account check: an account inactive at sign-in is told why, and nothing goes up. */
	@Test
	public void inactiveAccountCannotUpload() throws Exception {
		photo("mare.jpg");
		run.server.addUser(USER, PW);
		run.server.setInactive(USER, true);
		UploadActivity up = openUpload();
		page(up, "Scegli foto").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		UploadListActivity list = (UploadListActivity) run.next();
		GridView grid = list.findViewById(R.id.galleryimagegrid);
		run.await(() -> grid.getAdapter().getCount() == 1);
		grid.getAdapter().getView(0, null, grid).findViewById(0).performClick();
		run.click(R.id.selection);
		run.follow();
		run.click(R.id.upload_button);
		assertEquals("Il tuo account è disattivo: riattivalo per caricare nuovi contenuti.", message());
		assertFalse(started(UploadService.class));
		assertFalse(items("i").contains("mare.jpg"));
		// nor can it turn the automatic upload on, or import
		run.current.onBackPressed();
		run.follow();
		Activity sync = settings(3);
		sync.findViewById(R.id.fotoSync).performClick();
		assertEquals("Il tuo account è disattivo: riattivalo per caricare nuovi contenuti.", message());
		assertFalse(((Switcher) sync.findViewById(R.id.fotoSync)).isChecked());
		leave(sync);
		assertFalse(run.app.getSharedPreferences("timcloud_prefs", 0).getBoolean("sync_photo", true));
		run.current.onBackPressed();
		run.follow();
		settings(4);
		assertEquals("Il tuo account è disattivo: riattivalo per caricare nuovi contenuti.", message());
	}

	/**
	 * G2: the queue. Uploads chosen with no network wait; a waiting one is removed; the others fail
	 * while the server can't be reached; then one is retried from its row, one deleted, and one
	 * retried with the menu's refresh; cancel all closes the queue.
	 */
	@Test
	public void queueWaitsRetriesAndRemoves() throws Exception {
		photo("mare.jpg");
		UploadActivity up = openUpload();
		pick(up, 0, 1);
		UploadQueue queue = upload(up);
		run.await(() -> items("i").contains("mare.jpg"));
		queue.onBackPressed();
		run.follow();
		for (String name : new String[] { "uno", "due", "tre", "quattro" })
			photo(name + ".jpg");
		pick(up, 0, 4);
		network(false);
		queue = upload(up);
		tick();
		ListView rows = queue.findViewById(R.id.uploadlist);
		assertTrue(run.screenText(), run.screenText().matches("(?s).*quattro.*tre.*due.*uno.*"));
		// a waiting upload taken off the queue
		queueRow(rows, "quattro").findViewById(R.id.actionIcon).performClick();
		tick();
		assertFalse(run.screenText().contains("quattro"));
		// the network is back, but not the server: the three fail
		String server = System.getProperty("timcloud.server");
		int dead;
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			dead = s.getLocalPort();
		}
		System.setProperty("timcloud.server", "http://127.0.0.1:" + dead);
		network(true);
		run.await(() -> uploads.getTotForSingleStatus(UploadElem.UPLOAD_STATUS_NETWORK_ERROR) == 3);
		tick();
		assertTrue(run.screenText(), run.screenText().matches("(?s).*tre.*non caricato.*due.*non caricato.*uno.*non caricato.*"));
		// the server is back: one retried from its row, one deleted, the last one by the menu's refresh
		System.setProperty("timcloud.server", server);
		queueRow(rows, "due").findViewById(R.id.upload_row).performClick();
		assertEquals(queue.getString(R.string.uploadmulti_popup_network_failed_msg), message());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run.idle();
		run.await(() -> items("i").contains("due.jpg"));
		queueRow(rows, "tre").findViewById(R.id.actionIcon).performClick();
		shadowOf(queue).clickMenuItem(R.id.upload_refresh);
		run.await(() -> items("i").contains("uno.jpg"));
		tick();
		assertTrue(run.screenText(), run.screenText().matches("(?s).*RECENTI.*Caricato il.*Caricato il.*") && !run.screenText().contains("tre"));
		assertFalse(items("i").contains("tre.jpg") || items("i").contains("quattro.jpg"));
		shadowOf(queue).clickMenuItem(R.id.upload_cancelall);
		assertTrue(queue.isFinishing());
	}

	/** G1 while the server can't be reached: the songs' albums can't be made; once it's back, a retry sends them. */
	@Test
	public void songsWhoseAlbumsFailGoUpOnRetry() throws Exception {
		for (String name : new String[] { "Uno", "Due", "Tre" })
			song(name + ".mp3", "Nuvole", name + " album");
		UploadActivity up = openUpload();
		((ViewPager) up.findViewById(R.id.myviewpager)).setCurrentItem(2);
		page(up, "Scegli canzoni").performClick();
		ListView list = run.next().findViewById(R.id.upload_musiclist);
		run.await(() -> list.getAdapter().getCount() == 7);
		one(list.getAdapter().getView(0, null, list), CheckBox.class).performClick();
		run.click(R.id.music_selection);
		run.follow();
		String server = System.getProperty("timcloud.server");
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			System.setProperty("timcloud.server", "http://127.0.0.1:" + s.getLocalPort());
		}
		UploadQueue queue = upload(up);
		run.await(() -> uploads.getTotForSingleStatus(UploadElem.UPLOAD_STATUS_FAILED) == 3);
		System.setProperty("timcloud.server", server);
		shadowOf(queue).clickMenuItem(R.id.upload_refresh);
		run.await(() -> items("a").contains("[Uno.mp3]") && items("a").contains("[Due.mp3]") && items("a").contains("[Tre.mp3]"));
	}

	/** G3: a photo, then a video, sent from another app's share menu. */
	@Test
	public void shareAPhotoAndAVideoFromAnotherApp() throws Exception {
		Uri photo = photo("mare.jpg");
		Uri video = video("gita.mp4");
		main = run.signIn(USER, PW);
		UploadActivity up = share(photo, "image/jpeg");
		assertTrue(run.screenText(), run.screenText().startsWith("FOTO") && run.screenText().contains("File selezionato"));
		upload(up);
		run.await(() -> items("i").contains("mare.jpg"));
		up = share(video, "video/mp4");
		assertTrue(run.screenText(), run.screenText().startsWith("VIDEO") && run.screenText().contains("File selezionato"));
		upload(up);
		run.await(() -> items("v").contains("gita.mp4"));
	}

	/** G3 without a session: the share opens the app's start instead. */
	@Test
	public void shareWhenSignedOutOpensTheStart() throws Exception {
		run.start(FromGalleryUploadActivity.class, new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.setClass(run.app, FromGalleryUploadActivity.class).putExtra(Intent.EXTRA_STREAM, photo("mare.jpg")));
		assertTrue(run.next() instanceof it.ixdevex.timcloud.AppStart);
	}

	/** G3 with G1's check: a shared video bigger than the free space gets the offers, not the upload. */
	@Test
	public void shareAVideoThatDoesNotFit() throws Exception {
		File big = new File(new File(Environment.getExternalStorageDirectory(), "DCIM"), "viaggio.mp4");
		big.getParentFile().mkdirs();
		try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(big, "rw")) {
			f.setLength(1536L << 20);
		}
		Uri video = add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, big, "video/mp4");
		main = run.signIn(USER, PW);
		run.await(() -> run.app.getSharedPreferences("timcloud_prefs", 0).getString("maxstorage", "").equals(String.valueOf(1L << 30)));
		UploadActivity up = share(video, "video/mp4");
		run.click(R.id.upload_button);
		assertEquals(up.getString(R.string.upload_storage_premium), message());
		assertFalse(started(UploadService.class));
	}

	/** G1's check on two videos of 1.2 GB each: together they are bigger than the 1 GB free. */
	@Test
	public void twoVideosBiggerTogetherThanTheFreeSpace() throws Exception {
		add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, big("DCIM/mare.mp4", 1200L << 20), "video/mp4");
		add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, big("DCIM/monti.mp4", 1200L << 20), "video/mp4");
		UploadActivity up = openUpload();
		run.await(() -> run.app.getSharedPreferences("timcloud_prefs", 0).getString("maxstorage", "").equals(String.valueOf(1L << 30)));
		pick(up, 1, 2);
		run.click(R.id.upload_button);
		assertEquals(up.getString(R.string.upload_storage_premium), message());
	}

	/** G1: a video of 2.5 GB is in the video gallery, and bigger than the 1 GB free. */
	@Test
	public void videoOf2GBOrMoreIsListed() throws Exception {
		add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, big("DCIM/viaggio.mp4", 2560L << 20), "video/mp4");
		UploadActivity up = openUpload();
		run.await(() -> run.app.getSharedPreferences("timcloud_prefs", 0).getString("maxstorage", "").equals(String.valueOf(1L << 30)));
		pick(up, 1, 1);
		run.click(R.id.upload_button);
		assertEquals(up.getString(R.string.upload_storage_premium), message());
	}

	/** G1's check on a document of 4.5 GB: bigger than the 1 GB free. */
	@Test
	public void documentOver2GBBiggerThanTheFreeSpace() throws Exception {
		big("Documents/archivio.zip", 4608L << 20);
		UploadActivity up = openUpload();
		run.await(() -> run.app.getSharedPreferences("timcloud_prefs", 0).getString("maxstorage", "").equals(String.valueOf(1L << 30)));
		((ViewPager) up.findViewById(R.id.myviewpager)).setCurrentItem(3);
		page(up, "Scegli documento").performClick();
		ListView list = run.next().findViewById(R.id.upload_documetslist);
		for (String dir : Environment.getExternalStorageDirectory().getPath().substring(1).split("/"))
			open(list, dir);
		open(list, "Documents");
		one(row(list, "archivio.zip"), CheckBox.class).performClick();
		run.click(R.id.document_selection);
		run.follow();
		run.click(R.id.upload_button);
		assertEquals(up.getString(R.string.upload_storage_premium), message());
	}

	/** G1's check on a clip of 2.5 GB recorded from the upload screen: bigger than the 1 GB free. */
	@Test
	public void recordedVideoOf2GBOrMoreDoesNotFit() throws Exception {
		UploadActivity up = openUpload();
		run.await(() -> run.app.getSharedPreferences("timcloud_prefs", 0).getString("maxstorage", "").equals(String.valueOf(1L << 30)));
		((ViewPager) up.findViewById(R.id.myviewpager)).setCurrentItem(1);
		page(up, "Scegli video").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult rec = shadowOf(up).getNextStartedActivityForResult();
		Uri clip = add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, big("DCIM/festa.mp4", 2560L << 20), "video/mp4");
		shadowOf(up).receiveResult(rec.intent, Activity.RESULT_OK, new Intent().setData(clip));
		run.click(R.id.upload_button);
		assertEquals(up.getString(R.string.upload_storage_premium), message());
	}

	/** G1's check on three live recordings of 800 MB each: together they are bigger than the 1 GB free. */
	@Test
	public void songsBiggerTogetherThanTheFreeSpace() throws Exception {
		for (String name : new String[] { "Uno", "Due", "Tre" }) {
			ContentValues v = new ContentValues();
			v.put(MediaStore.Audio.Media.ARTIST, "Nuvole");
			v.put(MediaStore.Audio.Media.ALBUM, "Dal vivo");
			v.put(MediaStore.Audio.Media.ALBUM_ID, 1);
			add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, big("Music/" + name + ".mp3", 800L << 20), "audio/mpeg", v);
		}
		UploadActivity up = openUpload();
		run.await(() -> run.app.getSharedPreferences("timcloud_prefs", 0).getString("maxstorage", "").equals(String.valueOf(1L << 30)));
		((ViewPager) up.findViewById(R.id.myviewpager)).setCurrentItem(2);
		page(up, "Scegli canzoni").performClick();
		ListView list = run.next().findViewById(R.id.upload_musiclist);
		run.await(() -> list.getAdapter().getCount() == 5);
		one(list.getAdapter().getView(0, null, list), CheckBox.class).performClick();
		run.click(R.id.music_selection);
		run.follow();
		run.click(R.id.upload_button);
		assertEquals(up.getString(R.string.upload_storage_premium), message());
	}

	/** Another app shares a media item: the share target hands it to the upload screen. */
	UploadActivity share(Uri item, String type) {
		run.start(FromGalleryUploadActivity.class, new Intent(Intent.ACTION_SEND).setType(type)
				.setClass(run.app, FromGalleryUploadActivity.class).putExtra(Intent.EXTRA_STREAM, item));
		UploadActivity up = (UploadActivity) run.next();
		// the item is shown once the pages are up
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		return up;
	}

	/**
	 * G4: automatic upload turned on in the settings. A photo taken afterwards goes up by itself,
	 * public as set; the photos already there don't; with it off again, a new photo stays.
	 */
	@Test
	public void newPhotosGoUpWhenAutomaticUploadIsOn() throws Exception {
		Uri old = photo("vecchia.jpg");
		main = run.signIn(USER, PW);
		starts();
		MediaDbAdapter seen = new MediaDbAdapter(run.app);
		seen.open();
		run.await(() -> seen.isPresentImage((int) ContentUris.parseId(old)));
		Activity sync = settings(3);
		assertTrue(sync instanceof MediaSynchroActivity);
		sync.findViewById(R.id.fotoSync).performClick();
		((CheckBox) sync.findViewById(R.id.fotoCheckBox)).setChecked(false);
		leave(sync);
		assertTrue(run.app.getSharedPreferences("timcloud_prefs", 0).getBoolean("sync_photo", false));
		photo("nuova.jpg");
		starts();
		run.await(() -> items("i").contains("nuova.jpg"));
		String list = cloud("ContentSrv/getItemListByCollection", "idRaccolta", "0", "tipoContenuto", "i", "public", "N",
				"limitFrom", "0", "limitTo", "200");
		assertEquals(List.of("nuova.jpg"), values(list, "titolo"));
		assertEquals(List.of("A"), values(list, "visibilita"));
		// off again: the next photo stays on the phone
		sync = settings(3);
		sync.findViewById(R.id.fotoSync).performClick();
		leave(sync);
		// the observer lets changes closer than 0.6 s to the last one go by
		Thread.sleep(600);
		Uri later = photo("dopo.jpg");
		starts();
		run.await(() -> seen.isPresentImage((int) ContentUris.parseId(later)));
		run.idle();
		assertEquals("[nuova.jpg]\n", items("i"));
		seen.close();
	}

	/** G4 with the service's check: a clip of 2.5 GB recorded with automatic upload on is bigger than the 1 GB free. */
	@Test
	public void newVideoOf2GBOrMoreDoesNotFit() throws Exception {
		main = run.signIn(USER, PW);
		starts();
		run.await(() -> run.app.getSharedPreferences("timcloud_prefs", 0).getString("maxstorage", "").equals(String.valueOf(1L << 30)));
		Activity sync = settings(3);
		sync.findViewById(R.id.videoSync).performClick();
		leave(sync);
		add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, big("DCIM/festa.mp4", 2560L << 20), "video/mp4");
		starts();
		run.await(() -> uploads.getTotForSingleStatus(UploadElem.UPLOAD_STATUS_FULLSTORAGE) == 1);
	}

	/**
	 * G5: the photos already on the phone imported into the default folder, from the settings'
	 * import row; the import's page then says how it went.
	 */
	@Test
	public void importThePhotosOnThePhone() throws Exception {
		photo("uno.jpg");
		photo("due.jpg");
		main = run.signIn(USER, PW);
		starts();
		Activity imp = importPage(1);
		assertTrue(run.screenText(), run.screenText().contains("IMPORTA LE TUE FOTO") && run.screenText().contains("Trovate 2 foto"));
		imp.findViewById(R.id.button).performClick();
		hosting(() -> items("i").contains("uno.jpg") && items("i").contains("due.jpg"));
		run.await(() -> run.app.getSharedPreferences("timcloud_import_prefs", 0).getInt(MediaImportService.FOTO_IMPORT_STATE, 0) == 2);
		assertTrue(imp.isFinishing());
		run.follow();
		run.follow();
		importPage(1);
		assertTrue(run.screenText(), run.screenText().contains("Import completato: sono state caricate 2 foto."));
	}

	/** G5, a later burst: the photos waiting in the import's table keep the groups and friends they were imported for. */
	@Test
	public void importKeepsWhoThePhotosAreFor() {
		ImportDbAdapter waiting = new ImportDbAdapter(run.app);
		waiting.open();
		waiting.insertImage("7", "0", 0, "21", FRIEND, 1);
		UploadElem next = waiting.getImageInfo().get(0);
		waiting.close();
		assertEquals(List.of("21"), next.getGruppi());
		assertEquals(List.of(FRIEND), next.getAmici());
	}

	/** G5, a later burst whose photo was deleted from the phone meanwhile: the import still ends. */
	@Test
	public void importEndsWhenItsLastPhotoWasDeleted() throws Exception {
		// an import under way, its one photo left for a later burst no longer in the media store
		ImportDbAdapter waiting = new ImportDbAdapter(run.app);
		waiting.open();
		waiting.insertImage("7", "0", 0, "", "", 1);
		waiting.putPreference(MediaImportService.FOTO_IMPORT_STATE, "1");
		waiting.close();
		// the last burst went an hour ago
		android.content.SharedPreferences prefs = run.app.getSharedPreferences("timcloud_import_prefs", 0);
		prefs.edit().putInt(MediaImportService.FOTO_IMPORT_STATE, 1)
				.putLong(MediaImportService.FOTO_LAST_UPLOAD, System.currentTimeMillis() - MediaImportService.SENDING_PERIOD).commit();
		main = run.signIn(USER, PW);
		// the main screen starts the import service again
		starts();
		hosting(() -> prefs.getInt(MediaImportService.FOTO_IMPORT_STATE, 0) == 2);
	}

	/**
	 * G2, an import in the queue: started with no network, the import waits in the queue, opened
	 * from the upload service's notification; cancelled there, nothing goes up once the network is back.
	 */
	@Test
	public void queueCancelsAnImport() throws Exception {
		photo("uno.jpg");
		photo("due.jpg");
		main = run.signIn(USER, PW);
		starts();
		network(false);
		importPage(1).findViewById(R.id.button).performClick();
		IUploadService queued = IUploadService.Stub.asInterface(uploads.onBind(new Intent()));
		hosting(() -> {
			try {
				return queued.getTotUploadImportPhotoElem() == 2;
			} catch (android.os.RemoteException e) {
				throw new AssertionError(e);
			}
		});
		NotificationManager nm = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
		shadowOf(nm).getNotification(10003).contentIntent.send();
		UploadQueue queue = (UploadQueue) run.next();
		tick();
		assertTrue(run.screenText(), run.screenText().contains("Importazione foto") && run.screenText().contains("0 di 2"));
		ListView rows = queue.findViewById(R.id.uploadlist);
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.actionIcon).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run.idle();
		assertEquals(2, run.app.getSharedPreferences("timcloud_import_prefs", 0).getInt(MediaImportService.FOTO_IMPORT_STATE, 0));
		network(true);
		tick();
		assertFalse(run.screenText(), run.screenText().contains("Importazione foto"));
		assertFalse(items("i").contains("uno.jpg") || items("i").contains("due.jpg"));
	}

	/**
	 * G6: the home widget. The photo button opens the camera and the shot goes up; the video
	 * button does the same with a recorded clip; the audio one only closes; play is sent to the
	 * player, and the widget follows the player's state.
	 */
	@Test
	public void homeWidgetCapturesAndUploads() throws Exception {
		main = run.signIn(USER, PW);
		AppWidgetManager awm = AppWidgetManager.getInstance(run.app);
		int id = shadowOf(awm).createWidget(TimCloudWidgetProvider.class, R.layout.home_widget);
		shadowOf(awm).getViewFor(id).findViewById(R.id.wid_foto).performClick();
		Activity cam = run.next();
		ShadowActivity.IntentForResult shot = shadowOf(cam).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// the camera app writes its shot where it was asked to
		jpeg(file((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		shadowOf(cam).receiveResult(shot.intent, Activity.RESULT_OK, null);
		run.await(cam::isFinishing);
		assertEquals("Upload terminato con successo", ShadowToast.getTextOfLatestToast());
		assertTrue(items("i"), items("i").contains("image.jpg"));
		shadowOf(awm).getViewFor(id).findViewById(R.id.wid_video).performClick();
		Activity rec = run.next();
		ShadowActivity.IntentForResult clip = shadowOf(rec).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, clip.intent.getAction());
		shadowOf(rec).receiveResult(clip.intent, Activity.RESULT_OK, new Intent().setData(video("clip.mp4")));
		run.await(rec::isFinishing);
		assertTrue(items("v"), items("v").contains("clip.mp4"));
		shadowOf(awm).getViewFor(id).findViewById(R.id.wid_audio).performClick();
		assertTrue(run.next().isFinishing());
		// the player's controls: a song plays, and the widget follows what the player tells
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(180000, 0));
		AudioPlayerService service = run.bind(AudioPlayerService.class);
		service.onStartCommand(new Intent(), 0, 1);
		IAudioPlayerService p = IAudioPlayerService.Stub.asInterface(service.onBind(null));
		p.sendBaseUrl(Utils.getContentBaseUrl());
		p.addPlaylistSong("Uno.mp3", "Uno", "/1/Uno.mp3", "0:00:00", "0 kbps", "Rossi", "1", null);
		p.playNr(0);
		run.await(() -> shadowOf(run.app).getBroadcastIntents().stream()
				.anyMatch(i -> AudioPlayerService.PROGRESS_IS_PLAYING_INTENT.equals(i.getAction()) && i.getIntExtra("playing", 0) == 1));
		View w = shadowOf(awm).getViewFor(id);
		assertEquals(View.VISIBLE, w.findViewById(R.id.wid_pause).getVisibility());
		assertEquals(View.GONE, w.findViewById(R.id.wid_play).getVisibility());
		w.findViewById(R.id.wid_pause).performClick();
		run.idle();
		assertFalse(p.isPlaying());
		assertEquals(View.GONE, w.findViewById(R.id.wid_pause).getVisibility());
		assertEquals(View.VISIBLE, w.findViewById(R.id.wid_play).getVisibility());
		w.findViewById(R.id.wid_play).performClick();
		run.idle();
		assertTrue(p.isPlaying());
		assertEquals(View.VISIBLE, w.findViewById(R.id.wid_pause).getVisibility());
		service.onDestroy(); // its player is static: the next test's service must start without it
	}

	/**
	 * G7: the photo widget shows a friend's photos by turns, with the friend's name; a tap opens
	 * the photo shown in the gallery.
	 */
	@Test
	@Config(shadows = Widgets.class)
	public void photoWidgetShowsFriendsPhotos() throws Exception {
		String me = run.server.addUser(USER, PW), friend = run.server.addUser(FRIEND, PW);
		// the two became friends earlier, and the friend has put two photos up since
		String mine = token(USER), theirs = token(FRIEND);
		call(mine, "friend/requestFriendship", "idContatto", friend);
		call(theirs, "friend/requestFriendship", "idContatto", me);
		call(theirs, "UserSrv/userDataUpdate", "nome", "Giulia Neri", "cognome", "");
		for (String name : new String[] { "festa.jpg", "cena.jpg" })
			upload(theirs, jpeg(new File(run.app.getCacheDir(), name)), "A");
		main = run.signIn(USER, PW);
		AppWidgetManager awm = AppWidgetManager.getInstance(run.app);
		int id = shadowOf(awm).createWidget(FotoWidgetProvider.class, R.layout.foto_widget);
		run.await(() -> ((TextView) shadowOf(awm).getViewFor(id).findViewById(R.id.userName)).getText().toString().equals("Foto di Giulia"));
		assertTrue(((android.widget.ImageView) shadowOf(awm).getViewFor(id).findViewById(R.id.imageView1)).getDrawable() != null);
		String shown = Utils.getWidgetFile().getTitle();
		assertTrue(shown, shown.equals("festa.jpg") || shown.equals("cena.jpg"));
		shadowOf(awm).getViewFor(id).findViewById(R.id.imageView1).performClick();
		Activity temp = run.next();
		assertTrue(temp instanceof TempActivity);
		Activity gallery = run.next();
		assertTrue(gallery.getClass().getName(), gallery instanceof it.ixdevex.timcloud.gallery.ui.ImageDetailActivity);
	}

	/** G7 without a session: a tap on the photo widget opens the app's start. */
	@Test
	public void photoWidgetWhenSignedOutOpensTheStart() throws Exception {
		run.start(TempActivity.class, null);
		assertTrue(run.next() instanceof it.ixdevex.timcloud.AppStart);
	}

	/**
	 * The home screen's part in widget updates: Robolectric's widget manager leaves out the update
	 * of all of a provider's widgets by its name, which the host passes to each of them.
	 */
	@Implements(AppWidgetManager.class)
	public static class Widgets extends org.robolectric.shadows.ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(android.content.ComponentName provider, android.widget.RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/** A session of another device, as the login task opens it. */
	String token(String number) {
		return values(call("", "UserSrv/login", "username", number, "password", PW), "token").get(0);
	}

	/** An upload from another device, shaped as the upload task sends it. */
	String upload(String token, File f, String visibility) throws Exception {
		List<String> opids = values(call(token, "OperSrv/getOpidList"), "OPID");
		String b = "----" + System.nanoTime();
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		String[] kv = { "token", token, "visibilita", visibility, "idRaccolta", "0", "isCopertina", "N", "OPID", opids.get(0) };
		for (int i = 0; i < kv.length; i += 2)
			body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + kv[i] + "\"\r\n\r\n" + kv[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"contenuto\"; filename=\"" + f.getName()
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(java.nio.file.Files.readAllBytes(f.toPath()));
		body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpURLConnection c = (HttpURLConnection) new URL(Utils.cloudBaseUrlHttps() + token + "/resources/uploadContent").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		c.getOutputStream().write(body.toByteArray());
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The import page of a kind, from the settings' import row: 0 music, 1 photos, 2 videos. */
	Activity importPage(int kind) {
		settings(4);
		ListView kinds = folderList();
		kinds.performItemClick(null, kind, kind);
		return run.next();
	}

	/** Opens a row of the settings page (UserDataActivity's second tab). */
	Activity settings(int row) {
		shadowOf(main).clickMenuItem(R.id.menu_profile);
		Activity data = run.next();
		data.getActionBar().setSelectedNavigationItem(1);
		run.idle();
		ListView rows = ((FragmentActivity) data).getSupportFragmentManager().findFragmentByTag("IMPOSTAZIONI").getView()
				.findViewById(R.id.listView1);
		rows.performItemClick(null, row, row);
		run.idle();
		return row == 4 ? data : run.next();
	}

	/** The user leaves a screen with back: it pauses, stops and goes, and its caller comes back. */
	void leave(Activity a) {
		a.onBackPressed();
		android.app.Instrumentation host = org.robolectric.shadows.ShadowInstrumentation.getInstrumentation();
		host.callActivityOnPause(a);
		host.callActivityOnStop(a);
		run.follow();
	}

	/** Picks the first n items of the photo (0) or video (1) gallery. */
	void pick(UploadActivity up, int type, int n) {
		((ViewPager) up.findViewById(R.id.myviewpager)).setCurrentItem(type);
		page(up, type == 0 ? "Scegli foto" : "Scegli video").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		UploadListActivity list = (UploadListActivity) run.next();
		GridView grid = list.findViewById(R.id.galleryimagegrid);
		run.await(() -> grid.getAdapter().getCount() >= n);
		for (int i = 0; i < n; i++)
			grid.getAdapter().getView(i, null, grid).findViewById(i).performClick();
		run.click(R.id.selection);
		run.follow();
	}

	/** The queue's row for a title. */
	static View queueRow(ListView rows, String title) {
		for (int i = 3; i < rows.getAdapter().getCount(); i++) {
			View v = rows.getAdapter().getView(i, null, rows);
			TextView t = v.findViewById(R.id.filename);
			if (t != null && title.equals(t.getText().toString()))
				return v;
		}
		throw new AssertionError("no row " + title);
	}

	/** Wi-Fi on or off, as the system announces it. */
	void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) run.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		run.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		run.idle();
	}

	/** Whether the app has started a service of this class (the starts are used up). */
	boolean started(Class<?> cls) {
		boolean found = false;
		for (Intent i; (i = shadowOf(run.app).getNextStartedService()) != null;)
			found |= i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName());
		return found;
	}

	/**
	 * The inactive-account check on the server's side: an account made inactive after the sign-in
	 * has its uploads refused, and the queue says why.
	 */
	@Test
	public void accountMadeInactiveLaterIsRefused() throws Exception {
		photo("mare.jpg");
		UploadActivity up = openUpload();
		pick(up, 0, 1);
		run.server.setInactive(USER, true);
		UploadQueue queue = upload(up);
		run.await(() -> uploads.getTotForSingleStatus("INACTIVE_USER_STATE") == 1);
		tick();
		assertTrue(run.screenText(), run.screenText().contains("mare") && run.screenText().contains("non caricato: servizio non attivo"));
		assertFalse(items("i").contains("mare.jpg"));
	}

	/** The message of the latest alert. */
	static String message() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	Activity main;
	UploadService uploads;
	MediaImportService imports;
	SynchroService synchro;

	/** Signs in and opens the upload screen from MY CLOUD's menu (C8). */
	UploadActivity openUpload() {
		main = run.signIn(USER, PW);
		shadowOf(main).clickMenuItem(R.id.menu_upload);
		return (UploadActivity) run.next();
	}

	/** Carica: the selection goes to the upload service, and the queue opens. */
	UploadQueue upload(UploadActivity up) {
		up.findViewById(R.id.upload_button).performClick();
		starts();
		return (UploadQueue) run.next();
	}

	/**
	 * The host's part for the services the app starts: the upload and import ones run each start
	 * on the instance they bind to; the automatic upload's is created at its first start.
	 * Robolectric lists each binding among the started services too; where the app both starts
	 * and binds a service it passes the same Intent, so each Intent is one start.
	 */
	void starts() {
		for (Intent i; (i = shadowOf(run.app).getNextStartedService()) != null;) {
			String cls = i.getComponent() == null ? "" : i.getComponent().getClassName();
			if (!delivered.add(i))
				continue;
			if (cls.equals(UploadService.class.getName()))
				uploads.onStartCommand(i, 0, 1);
			else if (cls.equals(MediaImportService.class.getName()))
				imports.onStartCommand(i, 0, 1);
			else if (cls.equals(SynchroService.class.getName())) {
				// created and started without letting the main looper run meanwhile
				if (synchro == null)
					(synchro = Robolectric.buildService(SynchroService.class, i).get()).onCreate();
				synchro.onStartCommand(i, 0, 1);
			}
		}
	}

	/**
	 * Runs the main looper one task at a time until done holds, delivering the services' starts
	 * before each task: a service started from a background thread gets its start before the
	 * connection the same thread asked for afterwards.
	 */
	void hosting(java.util.function.BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		org.robolectric.shadows.ShadowLooper main = shadowOf(android.os.Looper.getMainLooper());
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (main.isIdle())
				Thread.sleep(10);
			else {
				starts();
				main.runOneTask();
			}
		}
		starts();
		run.idle();
	}

	final java.util.Set<Intent> delivered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

	/** The list of the folder chooser, once it shows. */
	static ListView folderList() {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d.findViewById(R.id.listView1) : null;
	}

	/** Opens a folder of the documents picker. */
	void open(ListView list, String name) {
		((ViewGroup) row(list, name)).getChildAt(0).performClick();
		run.idle();
	}

	/** The first view of a kind in a tree. */
	static <V extends View> V one(View v, Class<V> kind) {
		if (kind.isInstance(v))
			return kind.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			V found = one(((ViewGroup) v).getChildAt(i), kind);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The row of a list whose text is name. */
	static View row(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (v != null && v.findViewById(R.id.file_name) != null && name.equals(((TextView) v.findViewById(R.id.file_name)).getText().toString()))
				return v;
		}
		throw new AssertionError("no row " + name);
	}

	/** Lets a second go by on the main looper, for the screens' timers. */
	void tick() {
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		run.idle();
	}

	/** The titles of the signed-in user's contents of a kind on the server, collection by collection. */
	static String items(String type) {
		StringBuilder sb = new StringBuilder();
		for (String coll : values(cloud("ContentSrv/getCollectionByUser", "tipoContenuto", type, "public", "N",
				"limitFrom", "0", "limitTo", "100"), "idRaccolta"))
			sb.append(values(cloud("ContentSrv/getItemListByCollection", "idRaccolta", coll, "tipoContenuto", type,
					"public", "N", "limitFrom", "0", "limitTo", "200"), "titolo")).append('\n');
		return sb.toString();
	}

	/** A call to the server with the app's token, as the tasks send it; the answer's XML. */
	static String cloud(String op, String... kv) {
		try {
			return call(AuthenticationProxy.getSimpleToken(), op, kv);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A call to the server with a token, as the tasks send it; the answer's XML. */
	static String call(String token, String op, String... kv) {
		try {
			StringBuilder body = new StringBuilder("token=" + token);
			for (int i = 0; i < kv.length; i += 2)
				body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
			HttpURLConnection c = (HttpURLConnection) new URL(Utils.cloudBaseUrlHttps() + token + "/resources/" + op).openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
			return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static List<String> values(String xml, String tag) {
		List<String> l = new ArrayList<>();
		Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(xml);
		while (m.find())
			l.add(m.group(1));
		return l;
	}

	/** The page of the upload pager whose prompt reads text. */
	static View page(UploadActivity up, String text) {
		ViewPager pager = up.findViewById(R.id.myviewpager);
		for (int i = 0; i < pager.getChildCount(); i++)
			if (text.equals(((TextView) pager.getChildAt(i).findViewById(R.id.textView3)).getText().toString()))
				return pager.getChildAt(i);
		throw new AssertionError("no page " + text);
	}

	/** A photo taken by the camera: its file on the card and its row in the media store. */
	static Uri photo(String name) throws Exception {
		File f = jpeg(new File(new File(Environment.getExternalStorageDirectory(), "DCIM"), name));
		return add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, f, "image/jpeg");
	}

	/** The file behind a media store row or a file:// address. */
	static File file(Uri uri) {
		if (!"content".equals(uri.getScheme()))
			return new File(uri.getPath());
		try (Cursor c = run().getContentResolver().query(uri, new String[] { "_data" }, null, null, null)) {
			c.moveToFirst();
			return new File(c.getString(0));
		}
	}

	static File jpeg(File f) throws Exception {
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	/** A big file on the card, as a sparse file. */
	static File big(String path, long size) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), path);
		f.getParentFile().mkdirs();
		try (java.io.RandomAccessFile r = new java.io.RandomAccessFile(f, "rw")) {
			r.setLength(size);
		}
		return f;
	}

	/** A clip recorded by the camera: its file and its row in the media store. */
	static Uri video(String name) throws Exception {
		File f = file("DCIM/" + name, "ftypmp42 clip");
		return add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, f, "video/mp4");
	}

	/** A file on the card. */
	static File file(String path, String text) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), path);
		f.getParentFile().mkdirs();
		java.nio.file.Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** A song on the card with its ID3v1 tag, and its row in the media store. */
	static Uri song(String name, String artist, String album) throws Exception {
		File f = new File(new File(Environment.getExternalStorageDirectory(), "Music"), name);
		f.getParentFile().mkdirs();
		byte[] d = new byte[2048];
		byte[] tag = String.format("TAG%-30s%-30s%-30s", name.replace(".mp3", ""), artist, album).getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(tag, 0, d, d.length - 128, tag.length);
		java.nio.file.Files.write(f.toPath(), d);
		ContentValues v = new ContentValues();
		v.put(MediaStore.Audio.Media.ARTIST, artist);
		v.put(MediaStore.Audio.Media.ALBUM, album);
		v.put(MediaStore.Audio.Media.ALBUM_ID, album.hashCode() & 0xffff);
		v.put(MediaStore.Audio.Media.ALBUM_KEY, album.toLowerCase());
		return add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, f, "audio/mpeg", v);
	}

	static int added;

	static Uri add(Uri table, File f, String mime) {
		return add(table, f, mime, new ContentValues());
	}

	static Uri add(Uri table, File f, String mime, ContentValues v) {
		v.put(MediaStore.MediaColumns.DATA, f.getPath());
		v.put(MediaStore.MediaColumns.TITLE, f.getName().replaceAll("\\..*", ""));
		v.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName());
		v.put(MediaStore.MediaColumns.SIZE, f.length());
		v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
		v.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000 + added++);
		return run().getContentResolver().insert(table, v);
	}

	static android.content.Context run() {
		return org.robolectric.RuntimeEnvironment.getApplication();
	}

	/**
	 * The device's media store: one table per volume and kind (content://media/external/images/media
	 * and so on), the files themselves opened from their _data path, and observers told of each change.
	 */
	public static class Media extends ContentProvider {
		static final String COLS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT, _display_name TEXT, "
				+ "_size INTEGER, mime_type TEXT, date_added INTEGER, date_modified INTEGER, artist TEXT, album TEXT, "
				+ "album_id INTEGER, album_key TEXT, duration INTEGER, is_music INTEGER DEFAULT 1";
		SQLiteDatabase db;

		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			for (String vol : new String[] { "external", "internal" })
				for (String kind : new String[] { "images", "video", "audio" })
					db.execSQL("CREATE TABLE " + vol + "_" + kind + " (" + COLS + ")");
			return true;
		}

		/** The table of a media URI; null for the others (thumbnails, album art), which hold nothing here. */
		static String table(Uri uri) {
			java.util.List<String> p = uri.getPathSegments();
			return p.size() > 2 && p.get(2).equals("media") ? p.get(0) + "_" + p.get(1) : null;
		}

		static boolean one(Uri uri) {
			return uri.getPathSegments().size() > 3;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (table(uri) == null)
				return new android.database.MatrixCursor(projection == null ? new String[] { "_id" } : projection);
			if (one(uri))
				selection = "_id = " + ContentUris.parseId(uri) + (selection == null ? "" : " AND (" + selection + ")");
			Cursor c = db.query(table(uri), projection, selection, args, null, null, order);
			c.setNotificationUri(getContext().getContentResolver(), uri);
			return c;
		}

		public Uri insert(Uri uri, ContentValues values) {
			// a row made before its file (a camera's output) gets the file's place, as the media store gives it
			if (values.getAsString("_data") == null) {
				String kind = uri.getPathSegments().get(1);
				values.put("_data", new File(Environment.getExternalStorageDirectory(), (kind.equals("images") ? "Pictures/"
						: kind.equals("video") ? "Movies/" : "Music/") + System.nanoTime() + (kind.equals("images") ? ".jpg"
						: kind.equals("video") ? ".mp4" : ".mp3")).getPath());
				values.put("date_added", System.currentTimeMillis() / 1000 + added++);
			}
			Uri row = ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
			File f = new File(values.getAsString("_data"));
			// the file behind the row, as openInputStream reads it
			shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(row, () -> {
				try {
					return new java.io.FileInputStream(f);
				} catch (FileNotFoundException e) {
					return null;
				}
			});
			getContext().getContentResolver().notifyChange(row, null);
			return row;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			if (one(uri))
				selection = "_id = " + ContentUris.parseId(uri);
			int n = db.update(table(uri), values, selection, args);
			getContext().getContentResolver().notifyChange(uri, null);
			return n;
		}

		public int delete(Uri uri, String selection, String[] args) {
			if (one(uri))
				selection = "_id = " + ContentUris.parseId(uri);
			int n = db.delete(table(uri), selection, args);
			getContext().getContentResolver().notifyChange(uri, null);
			return n;
		}

		public String getType(Uri uri) {
			return null;
		}

		/** The scan of a file the system asks for (a file:// output handed to another app): its row. */
		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			if ("scan_file".equals(method)) {
				File f = new File(arg);
				String kind = f.getName().replaceAll(".*\\.", "").toLowerCase();
				Uri table = kind.matches("mp4|3gp") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
						: kind.matches("mp3|m4a") ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				out.putParcelable(Intent.EXTRA_STREAM, add(table, f, null));
			}
			return out;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			try (Cursor c = query(uri, new String[] { "_data" }, null, null, null)) {
				if (!one(uri) || !c.moveToFirst() || c.getString(0) == null)
					throw new FileNotFoundException(uri.toString());
				return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
			}
		}
	}
}
