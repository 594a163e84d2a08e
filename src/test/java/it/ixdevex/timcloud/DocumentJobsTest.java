/*
 * Robolectric tests that drive the app's document screens from a fresh process against AppRun's
 * local server, and check each result both on screen and through direct server calls. Each test
 * gets its harness from open and releases it in close. Every test signs in, seeds folders and
 * files on the server, then taps rows, long-presses them, picks menu entries and answers dialogs.
 * The screen, server and wait helpers are imported statically from MusicJobsTest, so they work on
 * the same AppRun state, such as its current activity and the token of the signed-in user. After
 * each step a test waits until the list or the server's XML shows the result.
 */
package it.ixdevex.timcloud;

import static it.ixdevex.timcloud.MusicJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Document jobs (C5, E1, E2, L6) from the app's start against the local server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentJobsTest {

	final AppRun run = new AppRun();

	@Before
	public void open() throws Exception {
		// The helpers read run.app and run.server, so this must run before any test body.
		run.newProcess();
	}

	@After
	public void close() {
		run.close();
	}

	/**
	 * The bytes go through MusicJobsTest.write into the cache dir. Only the extension of the name
	 * separates the cases in openDocuments: offerta.pdf has a registered viewer and bozza.xyz has
	 * none.
	 */
	static File doc(String name, String text) throws Exception {
		return write(name, text.getBytes(StandardCharsets.UTF_8));
	}

	/** My folders of documents, as the server lists them. */
	static String folders(AppRun run) throws Exception {
		// Type d with empty folders included, so a folder that was just renamed or emptied still
		// shows in the XML that the tests search with contains.
		return myCollections(run, "d");
	}

	/** Opens my documents from the MY CLOUD tile and waits for the folder named. */
	static Activity documents(AppRun run, String folder) {
		// Tile 3 is the documents tile. Waiting for the named row covers the list loading after
		// the start, so callers can tap or long-press it at once.
		Activity a = tile(run, 3);
		run.await(() -> row(a.getWindow().getDecorView(), folder) != null);
		return a;
	}

	/** C5, E1: MY CLOUD documents tile, my folders and their long-press menu; a blank new name is refused. */
	@Test
	public void browseMyFolders() throws Exception {
		signIn(run);
		// A null collection puts the note into the default folder, whose row the assertion below
		// finds by its default_doc_name label.
		upload(run, doc("note.txt", "appunti"), null, "P", true);
		// Lavoro is made directly on the server and never through the app. Its id is kept to check
		// the id toast and the PrivacyActivity extra.
		String lavoro = collection(run, AuthenticationProxy.getSimpleToken(), "Lavoro", "d");
		upload(run, doc("offerta.pdf", "%PDF-1.4 offerta"), lavoro, "P", true);
		Activity folders = documents(run, "Lavoro");
		assertNotNull(row(folders.getWindow().getDecorView(), s(R.string.default_doc_name)));

		hold(run, "Lavoro");
		choose(run, s(R.string.rename_item));
		// A single space counts as blank: the rename is refused, and the latest dialog then shows
		// the no-name message.
		answer(run, " ", AlertDialog.BUTTON_POSITIVE);
		assertTrue(dialogText().contains(s(R.string.genereic_no_name_insert)));
		hold(run, "Lavoro");
		choose(run, s(R.string.rename_item));
		// The wait covers the list refresh; the query that follows checks that the server stored
		// the new name.
		answer(run, "Ufficio", AlertDialog.BUTTON_POSITIVE);
		run.await(() -> row(folders.getWindow().getDecorView(), "Ufficio") != null);
		assertTrue(folders(run).contains("<nomeRaccolta>Ufficio</nomeRaccolta>"));

		hold(run, "Ufficio");
		choose(run, s(R.string.comment_item));
		answer(run, "Contratti", AlertDialog.BUTTON_POSITIVE);
		// until polls the server, because the comment call completes after answer has returned.
		until(run, () -> folders(run).contains("<descrizione>Contratti</descrizione>"));
		hold(run, "Ufficio");
		choose(run, s(R.string.view_item_id));
		// The id shown is still the one newCollection returned, so renaming keeps the folder's id.
		assertEquals(s(R.string.albumlistactivity_folder_id) + lavoro, toast());
		hold(run, "Ufficio");
		choose(run, s(R.string.give_item));
		// The signed-in user has no friends here, so the give dialog shows the empty-list message.
		assertTrue(dialogText().contains(s(R.string.albumlistactivity_empty_list)));
		hold(run, "Ufficio");
		choose(run, s(R.string.change_visibility));
		// started skips earlier starts until one whose component class is PrivacyActivity; the
		// folder id travels in the contentId extra.
		assertEquals(lavoro, started(run, PrivacyActivity.class.getName()).getStringExtra("contentId"));

		hold(run, s(R.string.default_doc_name));
		// Both rows are searched in the latest dialog, which is the long-press menu of the default
		// folder; it offers neither rename nor delete.
		assertTrue(row(rootOf(run, true), s(R.string.rename_item)) == null && row(rootOf(run, true), s(R.string.delete)) == null);
		choose(run, s(R.string.view_item_id));
		// The default folder reports id 0, the same id that manageDocuments passes as idRaccolta
		// to list it.
		assertEquals(s(R.string.albumlistactivity_folder_id) + "0", toast());

		tap(run, "Ufficio");
		// run.next gives the activity the tap started, which is the folder's list of documents.
		Activity docs = run.next();
		assertTrue(docs instanceof SingleDocCollectionActivity);
		run.await(() -> row(docs.getWindow().getDecorView(), "offerta.pdf") != null);
		// After going back, the folders activity is current again and can take the next
		// long-press.
		back(run);

		hold(run, "Ufficio");
		choose(run, s(R.string.delete));
		// A null text leaves the confirm dialog untouched; the positive button confirms the
		// delete.
		answer(run, null, AlertDialog.BUTTON_POSITIVE);
		run.await(() -> row(folders.getWindow().getDecorView(), "Ufficio") == null);
		assertFalse(folders(run).contains("Ufficio"));
	}

	/** A viewer app on the phone for this MIME type (web and file addresses). */
	static void viewer(AppRun run, String mime) throws Exception {
		// Registers a fake viewer activity with Robolectric's package manager, so intents of this
		// type resolve to it.
		org.robolectric.shadows.ShadowPackageManager pm = shadowOf(run.app.getPackageManager());
		// The class name includes mime's hashCode, so a second call with another type adds a
		// separate activity instead of reusing the first.
		android.content.ComponentName c = new android.content.ComponentName("org.example.viewer", "org.example.viewer.View" + mime.hashCode());
		pm.addActivityIfNotPresent(c);
		android.content.IntentFilter f = new android.content.IntentFilter(Intent.ACTION_VIEW);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		// Both schemes are needed: the PDF opens from its http address on the server, and the
		// downloaded file opens from a file address.
		f.addDataScheme("http");
		f.addDataScheme("file");
		f.addDataType(mime);
		pm.addIntentFilterForActivity(c, f);
	}

	/** Opens my folder from the MY CLOUD documents tile; returns its list of documents. */
	static Activity folder(AppRun run, String name, String firstDoc) {
		// Called for its wait on the folder row, so the tap below finds it.
		documents(run, name);
		tap(run, name);
		Activity docs = run.next();
		run.await(() -> row(docs.getWindow().getDecorView(), firstDoc) != null);
		return docs;
	}

	/**
	 * E2, L6: a document with a viewer on the phone opens from the server; one without is downloaded,
	 * and the notification of the download opens the file.
	 */
	@Test
	public void openDocuments() throws Exception {
		// The app must see external storage as mounted for the download of a file that has no
		// viewer.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// With checkActivities on, a start that no activity resolves throws instead of being
		// recorded. Which types have a viewer therefore decides the path the app takes.
		shadowOf(run.app).checkActivities(true);
		viewer(run, "application/pdf");
		signIn(run);
		String lavoro = collection(run, AuthenticationProxy.getSimpleToken(), "Lavoro", "d");
		upload(run, doc("offerta.pdf", "%PDF-1.4 offerta"), lavoro, "P", true);
		upload(run, doc("bozza.xyz", "prima bozza"), lavoro, "P", true);
		folder(run, "Lavoro", "offerta.pdf");

		tap(run, "offerta.pdf");
		// started waits for the ACTION_VIEW start. Its data is the server address of the file,
		// which is fetched here to compare the bytes with the upload.
		Intent view = started(run, Intent.ACTION_VIEW);
		assertEquals("application/pdf", view.getType());
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(view.getDataString()).openConnection();
		assertEquals("%PDF-1.4 offerta", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

		// No viewer matches the xyz file, so the app asks with open_doc_text before downloading
		// it. Confirming starts the download.
		tap(run, "bozza.xyz");
		assertTrue(dialogText().contains(s(R.string.open_doc_text)));
		answer(run, null, AlertDialog.BUTTON_POSITIVE);
		android.app.NotificationManager nm = (android.app.NotificationManager) run.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// The download's notification is posted under this id; the wait ends when it exists.
		run.await(() -> shadowOf(nm).getNotification(341283366) != null);
		// The catch-all viewer is added only after the download, so the notification's intent has
		// an activity to resolve to.
		viewer(run, "*/*");
		shadowOf(nm).getNotification(341283366).contentIntent.send();
		Intent open = started(run, Intent.ACTION_VIEW);
		// The file address must point at the downloaded copy, which is read back and compared with
		// the uploaded text.
		assertEquals("file", open.getData().getScheme());
		assertEquals("prima bozza", new String(java.nio.file.Files.readAllBytes(new File(open.getData().getPath()).toPath()), StandardCharsets.UTF_8));
	}

	/** E2: the documents of a folder: love one and unlove it from the loved list, comment, move, delete; like the folder. */
	@Test
	public void manageDocuments() throws Exception {
		signIn(run);
		String lavoro = collection(run, AuthenticationProxy.getSimpleToken(), "Lavoro", "d");
		upload(run, doc("offerta.pdf", "%PDF-1.4 offerta"), lavoro, "A", true);
		upload(run, doc("bozza.txt", "prima bozza"), lavoro, "P", true);
		upload(run, doc("vecchia.txt", "da buttare"), lavoro, "P", true);
		Activity docs = folder(run, "Lavoro", "offerta.pdf");

		hold(run, "offerta.pdf");
		choose(run, s(R.string.love_item));
		// The loved list gives the title without its extension, hence <titolo>offerta</titolo>.
		until(run, () -> mine(run, "ContentSrv/getLovedContents", "tipoContenuto", "d").contains("<titolo>offerta</titolo>"));
		hold(run, "bozza.txt");
		choose(run, s(R.string.comment_item));
		answer(run, "Da rivedere", AlertDialog.BUTTON_POSITIVE);
		until(run, () -> mine(run, "ContentSrv/getItemListByCollection", "idRaccolta", lavoro, "tipoContenuto", "d")
				.contains("<descrizione>Da rivedere</descrizione>"));
		hold(run, "bozza.txt");
		choose(run, s(R.string.move_item));
		// The move menu lists folders in a dialog. Waiting for the default folder covers their
		// loading, and choosing it moves bozza.txt into folder 0.
		run.await(() -> row(rootOf(run, true), s(R.string.default_doc_name)) != null);
		choose(run, s(R.string.default_doc_name));
		run.await(() -> row(docs.getWindow().getDecorView(), "bozza.txt") == null);
		assertTrue(mine(run, "ContentSrv/getItemListByCollection", "idRaccolta", "0", "tipoContenuto", "d").contains("<titolo>bozza</titolo>"));
		hold(run, "vecchia.txt");
		choose(run, s(R.string.delete));
		answer(run, null, AlertDialog.BUTTON_POSITIVE);
		run.await(() -> row(docs.getWindow().getDecorView(), "vecchia.txt") == null);
		assertFalse(mine(run, "ContentSrv/getItemListByCollection", "idRaccolta", lavoro, "tipoContenuto", "d").contains("vecchia"));

		run.click(R.id.like_text);
		// The like control opens a confirm dialog. The wait needs the dialog to be showing and its
		// button1 to be present before the click.
		run.await(() -> ShadowDialog.getLatestDialog().isShowing() && find(rootOf(run, true), v -> v.getId() == R.id.button1) != null);
		find(rootOf(run, true), v -> v.getId() == R.id.button1).performClick();
		// The counter text reads 1 only after the like has gone through.
		run.await(() -> "1".equals(((android.widget.TextView) docs.findViewById(R.id.like_text)).getText().toString()));
		assertTrue(folders(run).contains("<like>1</like>"));

		Activity list = back(run);
		// Kept to compare by identity below: the wait ends once the singleton holds a different
		// list object.
		Object inMemory = it.ixdevex.timcloud.data.MediaPlayerSingleton.getInstance().getLovedDocList();
		// clickMenuItem goes straight to the activity's menu handler without opening the options
		// menu.
		shadowOf(list).clickMenuItem(R.id.menu_love);
		Activity loved = run.next();
		// The loved extra tells the screen to show the loved documents rather than a folder.
		assertTrue(loved.getIntent().getBooleanExtra("loved", false));
		// the list kept in memory shows at once; the server's replaces it
		run.await(() -> it.ixdevex.timcloud.data.MediaPlayerSingleton.getInstance().getLovedDocList() != inMemory);
		assertNotNull(row(loved.getWindow().getDecorView(), "offerta.pdf"));
		hold(run, "offerta.pdf");
		choose(run, s(R.string.unlove_item));
		// Unloving drops the row from this list, and the server's loved list no longer names
		// offerta either.
		run.await(() -> row(loved.getWindow().getDecorView(), "offerta.pdf") == null);
		assertFalse(mine(run, "ContentSrv/getLovedContents", "tipoContenuto", "d").contains("offerta"));
	}
}
