/*
 * Drives the app end to end under Robolectric to check the MY CLOUD screen: the dashboard header
 * and tiles, the likers' lists on my status, the random photo and video grids, and sharing and
 * searching documents. Each test seeds a fake server through direct service calls (call, upload,
 * friend), signs in through the real UI, then clicks views and dialogs and checks screen text,
 * toasts, started activities and server state. The helpers always act on run.current or the latest
 * dialog, so each step must follow the one that opened that screen. Most UI steps end in
 * run.idle() or run.await so queued work settles before the next assertion.
 */
package it.ixdevex.timcloud.fragment;

import static it.ixdevex.timcloud.gallery.GalleryJobsTest.all;
import static it.ixdevex.timcloud.gallery.GalleryJobsTest.call;
import static it.ixdevex.timcloud.gallery.GalleryJobsTest.text;
import static it.ixdevex.timcloud.gallery.GalleryJobsTest.token;
import static it.ixdevex.timcloud.gallery.GalleryJobsTest.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import it.ixdevex.timcloud.AppRun;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.SingleFriendActivity;
import it.ixdevex.timcloud.UserDataActivity;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.gallery.GalleryJobsTest;
import it.ixdevex.timcloud.gallery.ui.ImageDetailActivity;
import it.ixdevex.timcloud.gallery.ui.ImageGridActivity;
import it.ixdevex.timcloud.gallery.util.GalleryUtils;
import it.ixdevex.timcloud.gallery.util.KeyObj;
import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** MY CLOUD (jobs C1, C6, C7, C9; C2 and C3 open the gallery, see GalleryJobsTest), from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyCloudJobsTest {

	/**
	 * The signed-in user's number and password; user() and friend() reuse the same password for
	 * every other account.
	 */
	static final String ME = "3331234567", PW = "12345678";

	/**
	 * Shared by every helper; rebuilt for each test in start() and released in close().
	 */
	AppRun run;
	/**
	 * The token and server id of the signed-in user; most server-side checks are made with this
	 * token.
	 */
	String t, myId;

	@Before
	public void start() throws Exception {
		// A new process and a new server account for each test, so no data leaks from one test
		// into the next.
		run = new AppRun();
		run.newProcess();
		// The account must exist before token() can sign in with it.
		myId = run.server.addUser(ME, PW);
		t = token(run, ME, PW);
	}

	@After
	public void close() {
		run.close();
	}

	/**
	 * C1, C9: the header with my name, status and likes; the four tiles with my latest contents;
	 * the background from my latest photo; the address-book sync bar following the sync; the
	 * error shown once when offline; the header opening my profile.
	 */
	@Test
	public void dashboard() throws Exception {
		// Server-side setup before signIn(), so the first load of the screen already has this data
		// to show.
		call(run, t, "UserSrv/userDataUpdate", "nome", "Anna", "cognome", "Rossi", "status", "Al mare");
		String[] bruno = friend("3339876543");
		call(run, bruno[0], "ContentSrv/iLikeIt", "idContatto", myId);
		String vac = text(call(run, t, "ContentSrv/newCollection", "nomeRaccolta", "Vacanze", "tipoContenuti", "i"), "idRaccolta");
		upload(run, t, "porto.png", vac, "A");
		upload(run, t, "gita.mp4", "0", "P");
		upload(run, t, "nota.txt", "0", "P");
		Activity main = signIn();
		run.await(() -> run.screenText().contains("Vacanze"));
		String screen = run.screenText();
		// One like from the friend and no dislike, so the header should read "1" then "0" after
		// the name and status.
		assertTrue(screen, screen.contains("Anna Rossi\nAl mare\n1\n0\n"));
		// No audio was uploaded, so the music tile should show its empty text while the other
		// tiles name the latest items.
		assertTrue(screen, screen.contains("Vacanze\n") && screen.contains("VIDEO\n") && screen.contains("Non hai ancora caricato musica"));
		GridView tiles = (GridView) main.findViewById(R.id.gridView1);
		// Exactly four tiles, one per content type; the documents test opens the fourth one.
		assertEquals(4, tiles.getChildCount());
		// The background is loaded asynchronously from the latest photo, so this waits instead of
		// checking at once.
		run.await(() -> main.findViewById(R.id.mainLayout).getBackground() instanceof BitmapDrawable);

		// the address-book sync, as it goes on
		TextView sync = (TextView) main.findViewById(R.id.sync_status_txt);
		// Each broadcast below must change the sync bar to the string asserted after it;
		// run.idle() lets the receiver run first.
		assertEquals(main.getString(R.string.sync_rubrica_enabled), sync.getText().toString());
		run.app.sendBroadcast(new Intent("3"));
		run.idle();
		assertEquals(main.getString(R.string.sync_rubrica_running), sync.getText().toString());
		run.app.sendBroadcast(new Intent("6"));
		run.idle();
		assertEquals(main.getString(R.string.mobile_connected_but_too_big), sync.getText().toString());
		run.app.sendBroadcast(new Intent("0"));
		run.idle();
		assertEquals(main.getString(R.string.sync_rubrica_success), sync.getText().toString());

		// offline (no network, the server out of reach): the refresh fails with the offline message
		ConnectivityManager cm = (ConnectivityManager) run.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network and a stopped server, so the refresh cannot reach the server in any
		// way.
		shadowOf(cm).setActiveNetworkInfo(null);
		run.server.stop();
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		// message() returns null until the alert shows, so this waits for the offline text to
		// appear.
		run.await(() -> main.getString(R.string.mycloudactivity_not_connected_error).equals(message()));
		// The alert is dismissed so it is not taken for the latest dialog by later steps.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// C9: the header opens my profile
		main.findViewById(R.id.fb_info).performClick();
		Intent profile = shadowOf(main).getNextStartedActivity();
		assertEquals(UserDataActivity.class.getName(), profile.getComponent().getClassName());
		// The default passed here is true, so this passes only if the extra is set to false.
		assertFalse(profile.getBooleanExtra("rubrica", true));
	}

	/**
	 * C6: who liked and who disliked my status: a friend's page opens from the list, a stranger is
	 * asked for friendship; my own vote from the list.
	 */
	@Test
	public void whoLikedMyStatus() throws Exception {
		// One friend and one stranger; only the friend() account has a friendship in both
		// directions.
		String[] bruno = friend("3339876543"), carla = user("3335550000");
		call(run, bruno[0], "UserSrv/userDataUpdate", "nome", "Bruno", "cognome", "Verdi");
		call(run, carla[0], "UserSrv/userDataUpdate", "nome", "Carla", "cognome", "Neri");
		call(run, bruno[0], "ContentSrv/iLikeIt", "idContatto", myId);
		call(run, carla[0], "ContentSrv/iDoNotLikeIt", "idContatto", myId);
		Activity main = signIn();
		// Waits for the sync bar's text as a sign that the screen has finished loading.
		run.await(() -> run.screenText().contains("Sincronizzazione"));

		main.findViewById(R.id.like_text).performClick();
		assertEquals(List.of("Bruno Verdi"), likers());
		pick(0);
		// A liker who is a friend opens that friend's page and makes it the current friend.
		assertTrue(run.next() instanceof SingleFriendActivity);
		assertEquals(bruno[1], Utils.getCurrentFriend().getIdUser());
		back();

		main.findViewById(R.id.nolike_text).performClick();
		assertEquals(List.of("Carla Neri"), likers());
		pick(0);
		// A stranger gets a confirm dialog instead, and its text starts with the name.
		assertTrue(message().startsWith("Carla Neri "));
		assertEquals(main.getString(R.string.request_send), toast(() -> yes()));
		// After confirming, the stranger's contact list on the server should show the request with
		// state "Q".
		assertEquals("Q", text(call(run, carla[0], "UserSrv/getContactsExtended"), "stato"));

		// my own vote on my status, from the likers' list
		main.findViewById(R.id.like_text).performClick();
		likers();
		// The dialog's button1 adds my own like; with the friend's like that makes 2, checked on
		// screen and in the feed.
		assertEquals(main.getString(R.string.operation_success), toast(() -> ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick()));
		assertEquals("2", ((TextView) main.findViewById(R.id.like_text)).getText().toString());
		assertEquals(2, all(call(run, t, "ContentSrv/getFeeds", "idContatto", myId, "feed", "Y"), "idUtente").size());
	}

	/**
	 * C7, Q28: random photos and random videos from the menu: what my friends share, never mine,
	 * with a friend's menu; the full screen shows each one's album; a refresh draws anew.
	 */
	@Test
	public void randomPhotosAndVideos() throws Exception {
		// Three public photos, one private photo, one public video from the friend, and one public
		// photo of mine; only the three public photos qualify for the photo draw.
		String[] bruno = friend("3339876543");
		for (int i = 0; i < 3; i++)
			upload(run, bruno[0], "foto" + i + ".png", "0", "A");
		upload(run, bruno[0], "segreta.png", "0", "P");
		upload(run, bruno[0], "corsa.mp4", "0", "A");
		upload(run, t, "mia.png", "0", "A");
		Activity main = signIn();
		run.await(() -> run.screenText().contains("Sincronizzazione"));

		random(main, 1);
		Activity grid = run.next();
		assertTrue(grid instanceof ImageGridActivity);
		KeyObj key = (KeyObj) grid.getIntent().getSerializableExtra(ImageGridActivity.EXTRA_KEYOBJ);
		assertEquals(GalleryUtils.MODALITA.RANDOMIZE, key.getModalita());
		// The grid fills asynchronously; 3 excludes both the private photo and my own photo.
		run.await(() -> grid().getAdapter().getCount() == 3);
		assertTrue(run.screenText().contains("Random"));
		assertEquals(List.of("foto0.png", "foto1.png", "foto2.png"), titles());
		// A friend's item gets a friend's menu; the dialog stays open so choose() can act on it.
		assertEquals(List.of("LIKE", "DONT_LIKE", "I_WANT_IT", "SHOW_ID"), menu(0));
		assertEquals("Elemento richiesto", toast(() -> choose("I_WANT_IT")));

		GridView g = grid();
		// Opens the second cell; the detail screen should show the album of an item uploaded to
		// collection "0" as "Generale".
		g.performItemClick(g.getChildAt(1), 1, 1);
		run.idle();
		assertTrue(run.next() instanceof ImageDetailActivity);
		run.await(() -> run.screenText().contains("Altro"));
		assertTrue(run.screenText().startsWith("Generale\n"));
		back();

		shadowOf(grid).clickMenuItem(R.id.menu_refresh);
		// With only three photos to draw from, the refresh must give the same three titles back.
		run.await(() -> ShadowToast.showedToast("Aggiornamento completato"));
		assertEquals(List.of("foto0.png", "foto1.png", "foto2.png"), titles());
		back();

		// Row 2 is the video draw, which yields only the single public video.
		random(main, 2);
		assertTrue(run.next() instanceof ImageGridActivity);
		run.await(() -> grid().getAdapter().getCount() == 1);
		assertEquals(List.of("corsa.mp4"), titles());
	}

	/**
	 * F1, F2, F3 from MY CLOUD's documents: who can see a folder (everyone, then one friend;
	 * nothing chosen is refused), the folder given to a friend, my documents searched by name (an
	 * empty search refused).
	 */
	@Test
	public void shareAndSearchMyDocuments() throws Exception {
		String[] bruno = friend("3339876543");
		String lavoro = text(call(run, t, "ContentSrv/newCollection", "nomeRaccolta", "Lavoro", "tipoContenuti", "d"), "idRaccolta");
		upload(run, t, "offerta.pdf", lavoro, "P");
		Activity main = signIn();
		run.await(() -> run.screenText().contains("Lavoro"));
		((GridView) main.findViewById(R.id.gridView1)).getChildAt(3).performClick();
		Activity docs = run.next();
		ListView folders = (ListView) docs.findViewById(R.id.listView1);
		run.await(() -> find(folders, "Lavoro") >= 0);

		// F1: everyone, after a save with nothing chosen; then one friend
		hold(folders, "Lavoro");
		pick(find(dialogList(), main.getString(R.string.change_visibility)));
		Activity privacy = run.next();
		ListView rows = (ListView) privacy.findViewById(R.id.listView1);
		// Saving before anything is ticked must be refused with a toast and leave the screen open.
		assertEquals("Nessun elemento selezionato!", toast(() -> save()));
		tick(rows, "TUTTI");
		save();
		run.await(() -> privacy.isFinishing());
		// The privacy screen must finish with this result code after a valid save.
		assertEquals(1235, shadowOf(privacy).getResultCode());
		run.follow();
		// "A" on the server after choosing everyone.
		assertEquals("A", visibility(lavoro));
		hold(folders, "Lavoro");
		pick(find(dialogList(), main.getString(R.string.change_visibility)));
		Activity privacy2 = run.next();
		tick((ListView) privacy2.findViewById(R.id.listView1), "3339876543");
		save();
		run.await(() -> privacy2.isFinishing());
		run.follow();
		// After picking one friend, the folder's content should be shared with that friend's id
		// alone.
		assertEquals(List.of(bruno[1]), all(call(run, t, "CircleSrv/getFriendsByContent", "idContenuto",
				text(call(run, t, "ContentSrv/getItemListByCollection", "idRaccolta", lavoro), "idContenuto")), "idContatto"));

		// F2: the folder given to the friend
		hold(folders, "Lavoro");
		pick(find(dialogList(), main.getString(R.string.give_item)));
		Activity send = run.next();
		tick((ListView) send.findViewById(R.id.listView1), "3339876543");
		assertEquals(main.getString(R.string.operation_success), toast(() -> save()));
		// The friend's "for me" list, with filter "M", should now hold the folder's title.
		assertEquals("Lavoro", text(call(run, bruno[0], "ForMeSrv/getContentsForMe", "limitFrom", "0", "limitTo", "20", "filtro", "M"), "titolo"));
		run.follow();

		// F3: my documents by name
		shadowOf(docs).clickMenuItem(R.id.menu_search);
		Activity search = run.next();
		// Searching with an empty field must bring up the empty-search alert, not a results
		// screen.
		search.findViewById(R.id.button1).performClick();
		run.idle();
		assertEquals(main.getString(R.string.search_empty_txt), message());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		search.findViewById(R.id.button2).performClick();
		// Picks the second row of the dialog opened by button2 before typing the search text.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		((android.widget.EditText) search.findViewById(R.id.editText1)).setText("offer");
		search.findViewById(R.id.button1).performClick();
		Activity found = run.next();
		assertTrue(found instanceof it.ixdevex.timcloud.SingleDocCollectionActivity);
		run.await(() -> run.screenText().contains("offerta.pdf"));
	}

	// --- helpers

	/** A folder's visibility on the server. */
	String visibility(String coll) throws Exception {
		// Asks the server up to ten times and returns as soon as the folder is found; null if it
		// never appears.
		for (int i = 0; i < 10; i++) {
			org.w3c.dom.NodeList l = call(run, t, "ContentSrv/getCollectionByUser", "tipoContenuto", "d", "public", "N").getElementsByTagName("raccolta");
			for (int k = 0; k < l.getLength(); k++) {
				org.w3c.dom.Element e = (org.w3c.dom.Element) l.item(k);
				// Matches the folder by id, then reads that same element's visibility.
				if (coll.equals(e.getElementsByTagName("idRaccolta").item(0).getTextContent()))
					return e.getElementsByTagName("visibilita").item(0).getTextContent();
			}
		}
		return null;
	}

	/** The first row of a list whose texts hold this text, or -1. */
	static int find(ListView l, String text) {
		// A null adapter ends the loop at once, so an empty or unbound list gives -1; each row is
		// built fresh from the adapter and matched on all its text.
		for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++)
			if (GalleryJobsTest.text(l.getAdapter().getView(i, null, l)).contains(text))
				return i;
		return -1;
	}

	/**
	 * The text must be in the list: a -1 from find() would be passed on as the row.
	 */
	void hold(ListView l, String text) {
		int i = find(l, text);
		// Calls the long-click listener directly with a freshly built row view instead of a touch
		// on screen.
		l.getOnItemLongClickListener().onItemLongClick(l, l.getAdapter().getView(i, null, l), i, i);
		run.idle();
	}

	ListView dialogList() {
		// Reads the latest dialog, so it must follow the step that opened the menu.
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
	}

	void tick(ListView l, String text) {
		// Clicks the checkbox in the row that holds this text; the text must be present.
		l.getAdapter().getView(find(l, text), null, l).findViewById(R.id.checkBox1).performClick();
		run.idle();
	}

	void save() {
		// Clicks save on whichever screen is on top.
		shadowOf(run.current).clickMenuItem(R.id.menu_salva);
		run.idle();
	}

	/** Signs in as a user who went through the first-run wizard before; the main screen. */
	Activity signIn() {
		// commit() writes at once, so the flags are stored before sign-in reads them.
		run.app.getSharedPreferences("timcloud_prefs", 0).edit().putBoolean("first_start", false).putBoolean("wizard_complete", true).commit();
		Activity main = run.signIn(ME, PW);
		// Clears the alert that the gallery tests close after sign-in, so later dialog lookups
		// find the right one.
		GalleryJobsTest.closeNoCardAlert(run);
		return main;
	}

	/**
	 * Returns {token, server id} for a new account with the shared password.
	 */
	String[] user(String number) throws Exception {
		String id = run.server.addUser(number, PW);
		return new String[] { token(run, number, PW), id };
	}

	String[] friend(String number) throws Exception {
		String[] u = user(number);
		// A request from each side, so the two users end up linked both ways.
		call(run, u[0], "friend/requestFriendship", "idContatto", myId);
		call(run, t, "friend/requestFriendship", "idContatto", u[1]);
		return u;
	}

	/** The back key on the current screen; a screen that closes is destroyed as the system does. */
	void back() {
		Activity a = run.current;
		// idle() runs queued work before checking whether the screen closed.
		a.onBackPressed();
		run.idle();
		if (a.isFinishing()) {
			// A closing screen is destroyed here, then run.follow() is called so the next helper
			// acts on the right screen.
			new android.app.Instrumentation().callActivityOnDestroy(a);
			run.follow();
		}
	}

	/** The menu's random choice: 0 music, 1 photos, 2 videos. */
	void random(Activity main, int row) {
		shadowOf(main).clickMenuItem(R.id.menu_random);
		run.idle();
		// Picks the row in the dialog that the random menu item opens.
		pick(row);
	}

	GridView grid() {
		// The grid of the screen now on top.
		return (GridView) run.current.findViewById(R.id.gridView);
	}

	List<String> titles() {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < grid().getAdapter().getCount(); i++)
			l.add(((FileElem) grid().getAdapter().getItem(i)).getTitle());
		// Sorted, because the random draw can return the titles in any order.
		l.sort(null);
		return l;
	}

	/** The actions of the long-press menu of a grid's cell, left on screen. */
	List<String> menu(int pos) {
		GridView g = grid();
		// Calls the listener directly with the on-screen cell; the cell must be laid out.
		g.getOnItemLongClickListener().onItemLongClick(g, g.getChildAt(pos), pos, pos);
		run.idle();
		List<String> out = new ArrayList<>();
		ListView l = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			out.add(String.valueOf(l.getAdapter().getView(i, null, l).getTag()));
		return out;
	}

	/** In the menu on screen, the action of this name. */
	void choose(String action) {
		ListView l = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			View v = l.getAdapter().getView(i, null, l);
			if (String.valueOf(v.getTag()).equals(action)) {
				l.performItemClick(v, i, i);
				run.idle();
				return;
			}
		}
		// No row with that tag: fails with the action's name.
		throw new AssertionError(action);
	}

	/** Waits for the likers' dialog; the names in it. */
	List<String> likers() {
		// Waits for a dialog that is showing and holds the likers' layout, so an older dialog
		// still on record is not read.
		run.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.my_like_layout) != null);
		ListView l = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			out.add(GalleryJobsTest.text(l.getAdapter().getView(i, null, l)));
		return out;
	}

	void pick(int row) {
		ListView l = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
		// Runs the list's item click with a freshly built row view.
		l.performItemClick(l.getAdapter().getView(row, null, l), row, row);
		run.idle();
	}

	String message() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// null when no alert is showing, so await predicates can poll it without failing.
		return d != null && d.isShowing() ? String.valueOf(shadowOf(d).getMessage()) : null;
	}

	void yes() {
		// The positive button of the latest alert; an alert must be on record.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run.idle();
	}

	String toast(Runnable r) {
		// Reset first, so an earlier toast cannot satisfy the wait below.
		ShadowToast.reset();
		r.run();
		// Waits until the action under test has shown a toast, then returns its text.
		run.await(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}
}
