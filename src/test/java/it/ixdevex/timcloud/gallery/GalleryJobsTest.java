/*
 * Drives the app's photo and video gallery end to end under Robolectric. Each test first builds
 * its data on the local server with direct HTTP calls (users, friendships, folders, uploads), then
 * signs in through the app, acts on the gallery screens as a user would, and checks both the
 * screen and the server's later answers. The helpers form two layers. The UI layer finds the grid,
 * dialogs, lists and the detail's bottom bar on run.current, then idles or waits on run after
 * every action. The server layer posts form or multipart bodies and reads tags out of the XML
 * replies. Most UI helpers read the latest dialog or the current screen, so steps must come in the
 * order a user would take them.
 */
package it.ixdevex.timcloud.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import it.ixdevex.timcloud.AppRun;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.RealTabHost;
import it.ixdevex.timcloud.TabApp;
import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.gallery.ui.ImageDetailActivity;
import it.ixdevex.timcloud.gallery.ui.ImageGridActivity;
import it.ixdevex.timcloud.gallery.util.menu.MenuActionFactory.MENU_ACTION_TYPE;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The photo and video gallery (jobs Q1-Q30, F1-F4), run from the app's start: sign-in, MY CLOUD,
 * the grid and the full-screen pager, with the data on the local server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { RealTabHost.class, RealTabHost.Spec.class })
public class GalleryJobsTest {

	// My number and password. Every other user the tests create gets the same password, so token()
	// and user() always pair a number with PW.
	static final String ME = "3331234567", PW = "12345678";

	// The app process and local server of one test, made fresh in start() and closed in close();
	// run.current is the screen in front.
	AppRun run;
	/** My token on the server, for the data made before signing in. */
	String t;

	// Runs before each test: a new process and server, my account on it, and my token by HTTP, so
	// content can be made as me before the app itself signs in.
	@Before
	public void start() throws Exception {
		run = new AppRun();
		run.newProcess();
		// The account must exist on the server before token() can log in with it.
		run.server.addUser(ME, PW);
		t = token(run, ME, PW);
	}

	@After
	public void close() {
		// Closes the process and server made in start(); JUnit runs it after a failing test too.
		run.close();
	}

	/**
	 * C2, Q1, Q9-Q13, Q15-Q17, Q20: from MY CLOUD's photo tile, in my own grid, the long-press menu of a folder and of a photo,
	 * each action checked on the server and on screen, with the mistakes the code checks for.
	 */
	@Test
	public void ownerActionsInTheGrid() throws Exception {
		// A private photo in the default folder, whose id is "0", so the folder list also shows
		// the default folder, named Generale.
		upload(run, t, "mare.png", "0", "P");
		String vac = newFolder("Vacanze", "i");
		// Two shared photos in Vacanze, then the folder itself is made shared on the server.
		String spiaggia = upload(run, t, "spiaggia.png", vac, "A"), porto = upload(run, t, "porto.png", vac, "A");
		call(run, t, "ContentSrv/setCollectionVisibility", "idRaccolta", vac, "tipoContenuti", "i", "visibilita", "A");
		// A private photo, uploaded last. Vacanze's grid shows photos newest first: faro at 0,
		// porto at 1, spiaggia at 2, which every position used below relies on.
		String faro = upload(run, t, "faro.png", vac, "P");
		openMyGallery(0);
		// The new folder comes before the default one, which keeps its server name Generale.
		assertEquals(List.of("Vacanze", "Generale"), folderNames());
		// the loading spinner is gone once the grid shows
		assertEquals(View.GONE, run.current.findViewById(R.id.loading).getVisibility());

		// the default folder can't be rated, renamed, deleted or described; another one can
		assertEquals(List.of("SUGGEST", "GIVE_ITEM", "CHANGE_VISIBILITY", "SHOW_ID"), menu(1));
		assertTrue(menu(0).containsAll(List.of("LIKE", "RENAME", "DELETE", "COMMENT")));
		// menu() dismissed its dialog, so the menu is opened again before each choice.
		longPress(0);
		choose(MENU_ACTION_TYPE.RENAME);
		// A name of blanks only is refused with an alert, and the folder keeps its name.
		ok("  ");
		assertEquals(str(R.string.genereic_no_name_insert), alert());
		longPress(0);
		choose(MENU_ACTION_TYPE.RENAME);
		assertEquals("Elemento rinominato", toast(() -> ok("Estate")));
		// Read back from the server: text() takes the first nomeRaccolta in the list of my image
		// folders.
		assertEquals("Estate", text(list(t, "ContentSrv/getCollectionByUser", "tipoContenuto", "i", "public", "N"), "nomeRaccolta"));

		tap(0);
		// The folder's photos load asynchronously, hence the wait before any position is used.
		run.await(() -> grid().getAdapter().getCount() == 3);
		// a description: added, shown, removed
		longPress(0);
		choose(MENU_ACTION_TYPE.COMMENT);
		assertEquals("Descrizione inserita", toast(() -> ok("Il faro di sera")));
		// item() reads the field from the server's current listing; once the description is
		// removed the tag is absent and item() gives null.
		assertEquals("Il faro di sera", item(faro, "descrizione"));
		longPress(0);
		// Viewing the description shows it as a toast.
		assertEquals("Il faro di sera", toast(() -> choose(MENU_ACTION_TYPE.VIEW_COMMENT)));
		longPress(0);
		assertEquals("Descrizione rimossa", toast(() -> choose(MENU_ACTION_TYPE.REMOVE_COMMENT)));
		assertNull(item(faro, "descrizione"));

		// loved, then no longer
		longPress(1);
		assertEquals("Aggiunto ai preferiti", toast(() -> choose(MENU_ACTION_TYPE.LOVE)));
		// porto, at position 1, goes to flgLoved Y and back to N.
		assertEquals("Y", item(porto, "flgLoved"));
		longPress(1);
		toast(() -> choose(MENU_ACTION_TYPE.UNLOVE));
		assertEquals("N", item(porto, "flgLoved"));

		// cover: a private photo can't be the cover of a shared folder
		longPress(0);
		// faro is private and the folder is shared, so the cover is refused. porto is shared, so
		// it becomes the cover, and the folder's copertina then equals that photo's thumbnail.
		choose(MENU_ACTION_TYPE.COLLECTION_COVER);
		assertEquals(str(R.string.set_private_cover_error), alert());
		longPress(1);
		assertEquals("Copertina impostata", toast(() -> choose(MENU_ACTION_TYPE.COLLECTION_COVER)));
		assertEquals(item(porto, "thumbnail"), text(list(t, "ContentSrv/getCollectionByUser", "tipoContenuto", "i", "public", "N"), "copertina"));

		// rotated left: the grid reloads with the new picture
		String before = item(spiaggia, "uri");
		longPress(2);
		choose(MENU_ACTION_TYPE.ROTATE);
		// The second entry of the rotation choice. The grid reloads, and the server then holds a
		// new uri for the photo.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		run.await(() -> ShadowToast.showedToast("Aggiornamento completato"));
		assertNotEquals(before, item(spiaggia, "uri"));

		// a copy in the phone's gallery
		longPress(1);
		assertEquals("Copia effettuata", toast(() -> choose(MENU_ACTION_TYPE.EXPORT)));
		// The copy is announced to the media scanner. The last broadcast carries the path of the
		// written file, and that file must not be empty.
		Intent scan = shadowOf(run.app).getBroadcastIntents().get(shadowOf(run.app).getBroadcastIntents().size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertTrue(new File(scan.getData().getPath()).length() > 0);

		// moved: not into the same folder; into the default one (under its own name); into a new one
		longPress(2);
		choose(MENU_ACTION_TYPE.MOVE);
		// The destination list loads asynchronously; the default folder's row showing means it has
		// arrived. The default folder is listed under its display name FOTO, while the server
		// still calls it Generale.
		run.await(() -> rows().contains(str(R.string.default_foto_name)));
		assertEquals(List.of("Estate", "FOTO", "Crea nuova raccolta"), rows());
		// Row 0 is Estate, the folder spiaggia is already in, so the move fails with an alert.
		pick(0);
		assertEquals("Fallito. Stessa raccolta", alert());
		longPress(2);
		choose(MENU_ACTION_TYPE.MOVE);
		run.await(() -> rows().size() == 3);
		// Row 1 is the default folder. spiaggia leaves the grid, so 2 photos remain.
		assertEquals("Elemento spostato", toast(() -> pick(1)));
		assertEquals("Generale", item(spiaggia, "nomeRaccolta"));
		assertEquals(2, grid().getAdapter().getCount());
		longPress(1);
		choose(MENU_ACTION_TYPE.MOVE);
		run.await(() -> rows().size() == 3);
		// Row 2 creates a new folder. The name dialog's Ok creates it and moves porto, now at
		// position 1, into it.
		pick(2);
		assertEquals("Elemento spostato", toast(() -> ok("Porto vecchio")));
		assertEquals("Porto vecchio", item(porto, "nomeRaccolta"));

		// deleted, without asking
		longPress(0);
		// faro is the only photo left in Estate, at position 0. Its id is shown, then it is
		// deleted with no confirmation dialog.
		assertEquals("Id contenuto: " + faro, toast(() -> choose(MENU_ACTION_TYPE.SHOW_ID)));
		longPress(0);
		assertEquals("Elemento eliminato", toast(() -> choose(MENU_ACTION_TYPE.DELETE)));
		assertNull(item(faro, "titolo"));
		assertEquals(0, grid().getAdapter().getCount());

		// back to the folders: the emptied one is no longer listed; a folder deleted with its photo
		run.current.onBackPressed();
		run.await(() -> folderNames().size() == 2);
		assertEquals(List.of("Porto vecchio", "Generale"), folderNames());
		longPress(0);
		// Deleting the folder Porto vecchio also deletes porto, which item() then no longer finds.
		assertEquals("Elemento eliminato", toast(() -> choose(MENU_ACTION_TYPE.DELETE)));
		assertEquals(List.of("Generale"), folderNames());
		assertNull(item(porto, "titolo"));
	}

	/**
	 * Q4, Q25 and the owner's bottom bar of the full-screen photo: Modifica (rename, description,
	 * move, delete), Altro (show id, rotate, cover, copy, slideshow), from a folder's grid.
	 */
	@Test
	public void ownerActionsInTheDetail() throws Exception {
		upload(run, t, "mare.png", "0", "P");
		String vac = newFolder("Vacanze", "i");
		// The grid and the pager share one order, newest first: tre at 0, due at 1, uno at 2.
		String uno = upload(run, t, "uno.png", vac, "P"), due = upload(run, t, "due.png", vac, "P"), tre = upload(run, t, "tre.png", vac, "P");
		openMyGallery(0);
		tap(0);
		run.await(() -> grid().getAdapter().getCount() == 3);
		// Tapping position 1 opens the pager on due, as getCurrentItem and the id shown confirm.
		tap(1);
		Activity detail = run.next();
		assertTrue(detail instanceof ImageDetailActivity);
		run.await(() -> run.screenText().contains("Altro"));
		// The detail's visible text starts with the folder's name.
		assertTrue(run.screenText().startsWith("Vacanze\n"));
		assertEquals("Condividi|Modifica|Altro", barButtons());
		ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("Id contenuto: " + due, toast(() -> bar("Altro", "Mostra")));
		// Page 0 is tre; from here on the bottom bar acts on tre.
		pager.setCurrentItem(0);
		run.idle();
		assertEquals("Id contenuto: " + tre, toast(() -> bar("Altro", "Mostra")));

		bar("Modifica", "Rinomina");
		assertEquals("Elemento rinominato", toast(() -> ok("Faro")));
		assertEquals("Faro", item(tre, "titolo"));
		bar("Modifica", "Commenta");
		assertEquals("Descrizione inserita", toast(() -> ok("Di sera")));
		assertEquals("Di sera", item(tre, "descrizione"));
		// Elimina commento acts at once, with no dialog.
		assertEquals("Descrizione rimossa", toast(() -> bar("Modifica", "Elimina commento")));
		assertNull(item(tre, "descrizione"));

		String before = item(tre, "uri");
		bar("Altro", "Ruota");
		// The third entry of the rotation choice. The photo gets a new uri, and the test waits for
		// the pager to hold three pages again.
		assertEquals("Immagine ruotata.", toast(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)));
		assertNotEquals(before, item(tre, "uri"));
		run.await(() -> pager.getAdapter().getCount() == 3);
		assertEquals("Copertina impostata", toast(() -> bar("Altro", "Imposta come copertina")));
		assertEquals(item(tre, "thumbnail"), text(list(t, "ContentSrv/getCollectionByUser", "tipoContenuto", "i", "public", "N"), "copertina"));
		assertEquals("Copia effettuata", toast(() -> bar("Altro", "Copia")));
		// bar() matches popup entries by prefix, so the start of the label is enough. The privacy
		// screen it opens is closed again with back().
		bar("Modifica", "Cambia visibilit");
		assertTrue(run.next() instanceof it.ixdevex.timcloud.gallery.ui.GalleryPrivacyActivity);
		back();

		// moved away: not into its own folder; into the default one, and the pager closes the gap
		bar("Modifica", "Sposta");
		run.await(() -> rows().size() == 3);
		// pick(String) finds the row by its text. Vacanze is tre's own folder, so the move fails.
		pick("Vacanze");
		assertEquals("Fallito. Stessa raccolta", alert());
		bar("Modifica", "Sposta");
		run.await(() -> rows().size() == 3);
		// FOTO is the default folder. Once tre is in Generale, the pager drops to two pages, due
		// and uno.
		assertEquals("Elemento spostato", toast(() -> pick("FOTO")));
		assertEquals("Generale", item(tre, "nomeRaccolta"));
		run.await(() -> pager.getAdapter().getCount() == 2);

		// the slideshow goes one page at a time and stops at the last
		pager.setCurrentItem(0);
		run.idle();
		bar("Altro", "Presentazione");
		// Five seconds of main-looper time move the slideshow from page 0 to page 1, the last one,
		// where it stays.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, pager.getCurrentItem());

		// Elimina deletes the current page at once: first uno, on page 1, then due, the last page
		// left, after which the detail finishes.
		assertEquals("Elemento eliminato", toast(() -> bar("Modifica", "Elimina")));
		assertNull(item(uno, "titolo"));
		assertEquals("Elemento eliminato", toast(() -> bar("Modifica", "Elimina")));
		assertNull(item(due, "titolo"));
		// nothing left: the pager closes
		run.await(() -> detail.isFinishing());
	}

	/**
	 * Q2, Q18, Q19, Q23: a friend's photos from FRIENDS: what a non-owner is offered, rating a
	 * folder and a photo through the likers' list, asking for a photo (grid and "Lo voglio"), and
	 * a liker who is not yet a friend asked for friendship.
	 */
	@Test
	public void aFriendsGallery() throws Exception {
		// Bruno is my friend. Carla is only a user; the two requests below make her Bruno's
		// friend, not mine.
		String[] bruno = friend("3339876543"), carla = user("3335550000");
		call(run, carla[0], "friend/requestFriendship", "idContatto", bruno[1]);
		call(run, bruno[0], "friend/requestFriendship", "idContatto", carla[1]);
		// A shared photo in Bruno's default folder, so his folder list shows Generale too.
		upload(run, bruno[0], "mare.png", "0", "A");
		// Gita gets a description. That is why its menu below also offers VIEW_COMMENT and the
		// default folder's does not.
		String gita = text(call(run, bruno[0], "ContentSrv/newCollection", "nomeRaccolta", "Gita", "tipoContenuti", "i",
				"descrizioneRaccolta", "In montagna"), "idRaccolta");
		// This private photo is never shown to me. Gita's grid holds only lago and bosco: bosco at
		// 0 and lago at 1, newest first.
		upload(run, bruno[0], "segreto.png", gita, "P");
		String lago = upload(run, bruno[0], "lago.png", gita, "A"), bosco = upload(run, bruno[0], "bosco.png", gita, "A");
		// Carla likes lago, so the photo's likers list later has her as its only row.
		call(run, carla[0], "ContentSrv/iLikeIt", "idContenuto", lago);

		// Tab 3 of the main screen holds the contacts list through which Bruno's gallery is
		// reached.
		TabApp main = (TabApp) signIn();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		ListView friends = (ListView) main.findViewById(R.id.contactList);
		run.await(() -> friends.getAdapter() != null && friends.getAdapter().getCount() > 0);
		// Scans for Bruno's row by the item's string value. The wait above ensures the list is
		// loaded; a number missing from it would run past the last row.
		int row = 0;
		while (!"3339876543".equals(String.valueOf(friends.getAdapter().getItem(row))))
			row++;
		friends.performItemClick(friends.getAdapter().getView(row, null, friends), row, row);
		Activity single = run.next();
		GridView tiles = (GridView) single.findViewById(R.id.gridView1);
		// The first tile of Bruno's screen opens his photo gallery, which lists his two folders.
		tiles.getAdapter().getView(0, null, tiles).performClick();
		assertTrue(run.next() instanceof ImageGridActivity);
		run.await(() -> grid().getAdapter().getCount() == 2);
		assertEquals(List.of("Gita", "Generale"), folderNames());
		// no import offer and no owner actions on a friend's gallery
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(text(d.getWindow().getDecorView()).contains(str(R.string.media_foto_full_import)));
		// A friend's folders offer only rating, requesting and the id; VIEW_COMMENT appears only
		// on Gita, the one with a description.
		assertEquals(List.of("LIKE", "DONT_LIKE", "I_WANT_IT", "SHOW_ID", "VIEW_COMMENT"), menu(0));
		assertEquals(List.of("LIKE", "DONT_LIKE", "I_WANT_IT", "SHOW_ID"), menu(1));

		// I like the folder: nobody yet, then me
		longPress(0);
		choose(MENU_ACTION_TYPE.LIKE);
		// With no votes yet, the likers dialog shows the empty-list text as its only row.
		assertEquals(str(R.string.list_like_empty), likers());
		toast(() -> myVote());
		// Bruno, as the owner, finds my number among the folder's likes.
		assertEquals(ME, text(call(run, bruno[0], "ContentSrv/getFeeds", "idRaccolta", gita, "feed", "Y"), "telContatto"));

		tap(0);
		run.await(() -> grid().getAdapter().getCount() == 2);
		// Inside the folder, the like counter of the top bar reads 1, which is my vote.
		assertEquals("1", ((TextView) run.current.findViewById(R.id.btn_gallery_likes)).getText().toString());
		// the folder's top bar: my like turns into a dislike
		run.click(R.id.btn_gallery_dontlikes);
		assertEquals(str(R.string.list_dontlike_empty), likers());
		// Voting on the dislikes side moves my vote: Bruno sees me under feed N and no longer
		// under feed Y.
		toast(() -> myVote());
		assertEquals(ME, text(call(run, bruno[0], "ContentSrv/getFeeds", "idRaccolta", gita, "feed", "N"), "telContatto"));
		assertNull(text(call(run, bruno[0], "ContentSrv/getFeeds", "idRaccolta", gita, "feed", "Y"), "telContatto"));

		assertEquals(List.of("LIKE", "DONT_LIKE", "I_WANT_IT", "SHOW_ID"), menu(0));
		longPress(0);
		// I_WANT_IT on bosco, at position 0, reaches Bruno's requests list, read with filtro V,
		// holding bosco alone.
		assertEquals("Elemento richiesto", toast(() -> choose(MENU_ACTION_TYPE.I_WANT_IT)));
		assertEquals(List.of(bosco), all(call(run, bruno[0], "ForMeSrv/getContentsForMe", "limitFrom", "0", "limitTo", "20",
				"filtro", "V"), "idContenuto"));

		// the likers of a photo: Carla, not my friend, asked for friendship
		longPress(1);
		choose(MENU_ACTION_TYPE.LIKE);
		// lago's likers list holds only Carla. Picking her, since she is not my friend, offers a
		// friendship invitation.
		run.await(() -> rows().size() == 1);
		pick(0);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith(str(R.string.invita_message)));
		assertEquals(str(R.string.request_send), toast(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
		// After the invitation, Carla's contacts list me with a state that starts with Q.
		assertEquals("Q", text(call(run, carla[0], "UserSrv/getContactsExtended"), "stato").substring(0, 1));

		// full screen, a friend's photo: "Lo voglio" and Altro; its like button
		tap(1);
		run.next();
		run.await(() -> run.screenText().contains("Altro"));
		// On a friend's photo the bar offers only Lo voglio and Altro. Lo voglio opens no popup,
		// hence the null entry.
		assertEquals("Lo voglio|Altro", barButtons());
		assertEquals("Elemento richiesto", toast(() -> bar("Lo voglio", null)));
		assertTrue(all(call(run, bruno[0], "ForMeSrv/getContentsForMe", "limitFrom", "0", "limitTo", "20", "filtro", "V"),
				"idContenuto").contains(lago));
		assertEquals("Id contenuto: " + lago, toast(() -> bar("Altro", "Mostra")));
		run.click(R.id.btn_gallery_likes);
		run.await(() -> rows().size() == 1);
		toast(() -> myVote());
		// After my vote lago has two likers, Carla and me.
		assertEquals(2, all(call(run, bruno[0], "ContentSrv/getFeeds", "idContenuto", lago, "feed", "Y"), "telContatto").size());
	}

	/**
	 * Q14 (F1 in the gallery): who can see a folder and a photo: everyone, a friend, a group,
	 * only me; a photo's current sharing preloaded; nothing chosen is refused.
	 */
	@Test
	public void whoCanSeeIt() throws Exception {
		String[] bruno = friend("3339876543");
		// A group Famiglia holding Bruno. Its id is the first idCerchia among my groups, and it is
		// the only group.
		call(run, t, "CircleSrv/createCircle", "nomeCerchia", "Famiglia");
		String famiglia = text(call(run, t, "CircleSrv/getCircles"), "idCerchia");
		call(run, t, "CircleSrv/addUserToCircle", "idCerchia", famiglia, "contatto", bruno[1]);
		String vac = newFolder("Vacanze", "i");
		String uno = upload(run, t, "uno.png", vac, "P");
		openMyGallery(0);

		// the folder, from private to everyone: its photos follow it
		longPress(0);
		choose(MENU_ACTION_TYPE.CHANGE_VISIBILITY);
		Activity privacy = run.next();
		// The privacy list offers only-me, everyone, each group, then each friend.
		assertEquals("SOLO A ME|TUTTI|Famiglia|3339876543", String.join("|", rows(run.current.findViewById(R.id.listView1))));
		assertEquals("Visibilita' cambiata", toast(() -> {
			tick("TUTTI");
			save();
		}));
		// A save with a choice closes the privacy screen and updates the server.
		assertTrue(privacy.isFinishing());
		assertEquals("A", text(list(t, "ContentSrv/getCollectionByUser", "tipoContenuto", "i", "public", "N"), "visibilita"));
		// The folder's visibility is carried over to its photo: both read A.
		assertEquals("A", item(uno, "visibilita"));

		// the photo, to one friend; then also to a group
		tap(0);
		run.await(() -> grid().getAdapter().getCount() == 1);
		longPress(0);
		choose(MENU_ACTION_TYPE.CHANGE_VISIBILITY);
		run.next();
		tick("3339876543");
		assertEquals("Visibilita' cambiata", toast(() -> save()));
		// Ticking Bruno alone shares the photo with him only.
		assertEquals(List.of(bruno[1]), all(call(run, t, "CircleSrv/getFriendsByContent", "idContenuto", uno), "idContatto"));
		longPress(0);
		choose(MENU_ACTION_TYPE.CHANGE_VISIBILITY);
		run.next();
		// The screen preloads the photo's current sharing. The info line counts one person, and
		// only Bruno's row is ticked.
		run.await(() -> text(run.current.findViewById(R.id.infoTextView)).endsWith("1 persona"));
		assertEquals(List.of(false, false, false, true), ticks());
		tick("Famiglia");
		assertEquals("Visibilita' cambiata", toast(() -> save()));
		// Adding Famiglia keeps Bruno: the photo now lists both the group and the friend.
		assertEquals(List.of(famiglia), all(call(run, t, "CircleSrv/getCirclesByContent", "idContenuto", uno), "idCerchia"));
		assertEquals(List.of(bruno[1]), all(call(run, t, "CircleSrv/getFriendsByContent", "idContenuto", uno), "idContatto"));

		// nothing chosen: refused, the screen stays; then only me
		longPress(0);
		choose(MENU_ACTION_TYPE.CHANGE_VISIBILITY);
		run.next();
		// Famiglia and Bruno are both preloaded as ticked; unticking both leaves nothing chosen.
		run.await(() -> ticks().equals(List.of(false, false, true, true)));
		tick("Famiglia");
		tick("3339876543");
		assertEquals("Nessun elemento selezionato!", toast(() -> save()));
		// A refused save leaves the screen open, so save() does not follow to the previous screen.
		assertFalse(run.current.isFinishing());
		assertEquals("Visibilita' cambiata", toast(() -> {
			tick("SOLO A ME");
			save();
		}));
		// Only-me sets visibility P and removes every friend from the photo.
		assertEquals("P", item(uno, "visibilita"));
		assertEquals(0, all(call(run, t, "CircleSrv/getFriendsByContent", "idContenuto", uno), "idContatto").size());
	}

	/**
	 * Q22 (F2 in the gallery): a folder given to everyone, a photo suggested to a friend from the
	 * grid, a photo given from the full screen; nothing chosen is refused. The friend gets them.
	 */
	@Test
	public void giveAndSuggest() throws Exception {
		// Two friends, so a gift to everyone has two recipients.
		String[] bruno = friend("3339876543"), carla = friend("3335550000");
		String vac = newFolder("Vacanze", "i");
		// Both photos are shared. The grid shows due at 0 and uno at 1.
		String uno = upload(run, t, "uno.png", vac, "A");
		upload(run, t, "due.png", vac, "A");
		openMyGallery(0);

		longPress(0);
		choose(MENU_ACTION_TYPE.GIVE_ITEM);
		run.next();
		// Giving offers everyone and then the friends, with no only-me row as on the privacy
		// screen.
		assertEquals("TUTTI|3335550000|3339876543", String.join("|", rows(run.current.findViewById(R.id.listView1))));
		// Saving with nothing ticked is refused.
		assertEquals("Nessun elemento selezionato!", toast(() -> save()));
		assertEquals("Elemento regalato", toast(() -> {
			tick("TUTTI");
			save();
		}));
		// Each friend finds Vacanze among the contents given to them, read with filtro M.
		for (String[] f : new String[][] { bruno, carla })
			assertEquals("Vacanze", text(call(run, f[0], "ForMeSrv/getContentsForMe", "limitFrom", "0", "limitTo", "20", "filtro", "M"), "titolo"));

		tap(0);
		run.await(() -> grid().getAdapter().getCount() == 2);
		longPress(1);
		// Suggesting uno, at position 1, to Bruno puts only uno among his suggestions, read with
		// filtro C.
		choose(MENU_ACTION_TYPE.SUGGEST);
		run.next();
		tick("3339876543");
		assertEquals("Elemento consigliato", toast(() -> save()));
		assertEquals(List.of(uno), all(call(run, bruno[0], "ForMeSrv/getContentsForMe", "limitFrom", "0", "limitTo", "20", "filtro", "C"), "idContenuto"));

		// Position 0 opens due full screen, and its Condividi popup gives the photo to Bruno.
		tap(0);
		run.next();
		run.await(() -> run.screenText().contains("Condividi"));
		bar("Condividi", "Regala");
		run.next();
		tick("3339876543");
		assertEquals("Elemento regalato", toast(() -> save()));
		assertEquals("due.png", text(call(run, bruno[0], "ForMeSrv/getContentsForMe", "limitFrom", "0", "limitTo", "20", "filtro", "M"), "titolo"));
		bar("Condividi", "Consiglia");
		// Consiglia from the bar opens GallerySendContentActivity instead of a choice list.
		assertTrue(run.next() instanceof it.ixdevex.timcloud.gallery.ui.GallerySendContentActivity);
	}

	/**
	 * Q21: my loved photos from the grid's action bar; one unloved there leaves the list; the
	 * full screen keeps the owner's bar; back returns to the folders.
	 */
	@Test
	public void lovedPhotos() throws Exception {
		String mare = upload(run, t, "mare.png", "0", "P");
		String vac = newFolder("Vacanze", "i");
		String uno = upload(run, t, "uno.png", vac, "A");
		upload(run, t, "due.png", vac, "A");
		// mare, in the default folder, and uno are loved before sign-in.
		call(run, t, "ContentSrv/loveContent", "idContenuto", mare);
		call(run, t, "ContentSrv/loveContent", "idContenuto", uno);
		openMyGallery(0);
		assertEquals(2, folderNames().size());

		// The loved view replaces the folders with photos in the same grid. A FileElem at position
		// 0 tells it apart from the folder list, which also has two cells.
		shadowOf(run.current).clickMenuItem(R.id.menu_love);
		run.await(() -> grid().getAdapter().getCount() == 2 && grid().getAdapter().getItem(0) instanceof FileElem);
		assertTrue(run.screenText().contains("Loved"));
		longPress(0);
		// The unloved photo leaves the list at once. mare remains, the only loved content on the
		// server, so position 0 was uno.
		toast(() -> choose(MENU_ACTION_TYPE.UNLOVE));
		assertEquals(1, grid().getAdapter().getCount());
		assertEquals(List.of(mare), all(call(run, t, "ContentSrv/getLovedContents", "tipoContenuto", "i"), "idContenuto"));

		tap(0);
		Activity detail = run.next();
		run.await(() -> run.screenText().contains("Altro"));
		// Opened from the loved list, my own photo still gets the owner's bar.
		assertEquals("Condividi|Modifica|Altro", barButtons());
		// The first back closes the detail and leaves the loved list in place; the second back
		// leaves the loved view and the folders come back.
		back();
		assertEquals(1, grid().getAdapter().getCount());
		back();
		run.await(() -> folderNames().equals(List.of("Vacanze", "Generale")));
	}

	/**
	 * Q26: searching my photos from the grid, by folder name and by photo name (an empty search
	 * refused), then all my friends' photos from the main screen's search.
	 */
	@Test
	public void searchPhotos() throws Exception {
		// Bruno has a shared photo and a private one, both with an a in the name, for the friends'
		// search at the end.
		String[] bruno = friend("3339876543");
		upload(run, bruno[0], "lago.png", "0", "A");
		upload(run, bruno[0], "faro segreto.png", "0", "P");
		upload(run, t, "mare.png", "0", "P");
		String vac = newFolder("Vacanze", "i");
		upload(run, t, "faro.png", vac, "A");
		upload(run, t, "porto.png", vac, "A");
		openMyGallery(0);

		shadowOf(run.current).clickMenuItem(R.id.menu_search);
		Activity search = run.next();
		assertTrue(run.screenText().contains("FOTO"));
		// Searching with an empty field is refused with an alert, which is dismissed here.
		search.findViewById(R.id.button1).performClick();
		run.idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		((EditText) search.findViewById(R.id.editText1)).setText("vac");
		search.findViewById(R.id.button1).performClick();
		// follow() makes the results screen run.current.
		run.follow();
		// vac matches only Vacanze, so the result is a grid with one folder.
		run.await(() -> grid().getAdapter().getCount() == 1 && grid().getAdapter().getItem(0) instanceof DirectoryElem);
		assertEquals(List.of("Vacanze"), folderNames());
		tap(0);
		run.await(() -> grid().getAdapter().getCount() == 2);
		// Folders found in my own search are mine, so owner actions such as RENAME are offered.
		assertTrue(menu(0).contains("RENAME"));
		// Back goes from the folder to the results (one folder), then to the gallery (Vacanze and
		// Generale).
		run.current.onBackPressed();
		run.await(() -> grid().getAdapter().getCount() == 1);
		run.current.onBackPressed();
		run.await(() -> grid().getAdapter().getCount() == 2);

		// by photo name
		shadowOf(run.current).clickMenuItem(R.id.menu_search);
		search = run.next();
		search.findViewById(R.id.button2).performClick();
		// button2 opens the choice of what to search; entry 1 searches by photo name.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		((EditText) search.findViewById(R.id.editText1)).setText("faro");
		search.findViewById(R.id.button1).performClick();
		run.follow();
		run.await(() -> grid().getAdapter().getCount() == 1 && grid().getAdapter().getItem(0) instanceof FileElem);
		// faro matches only my faro.png. Bruno's faro segreto.png is neither mine nor shared.
		assertEquals("faro.png", ((FileElem) grid().getAdapter().getItem(0)).getTitle());
		// all my friends' photos, from the main screen: what they share, with a friend's menu
		run.current.finish();
		// The gallery was finished; follow() returns to the main screen, whose menu item 5 opens
		// the search among friends' contents.
		run.follow();
		shadowOf(run.current).clickMenuItem(5);
		search = run.next();
		search.findViewById(R.id.button2).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		((EditText) search.findViewById(R.id.editText1)).setText("a");
		search.findViewById(R.id.button1).performClick();
		assertTrue(run.next() instanceof ImageGridActivity);
		run.await(() -> grid().getAdapter().getCount() == 1);
		// a matches both of Bruno's photo names, but only the shared lago.png is found, and it
		// carries a friend's menu.
		assertEquals("lago.png", ((FileElem) grid().getAdapter().getItem(0)).getTitle());
		assertEquals(List.of("LIKE", "DONT_LIKE", "I_WANT_IT", "SHOW_ID"), menu(0));
	}

	/**
	 * C3, Q6: my videos from MY CLOUD's video tile: a tap plays the video in the system's player
	 * (its address with my token), the details of one; a premium user is also offered the HD one.
	 */
	@Test
	public void myVideos() throws Exception {
		run.server.markPaid(ME);
		call(run, t, "UserSrv/upgradeProfile");
		// One video in the default folder and one in Gite. A name that isn't .png uploads the
		// bytes of the word video.
		upload(run, t, "corsa.3gp", "0", "P");
		String gite = newFolder("Gite", "v");
		upload(run, t, "gita.mp4", gite, "A");
		openMyGallery(1);
		assertTrue(run.screenText().contains("I miei video"));
		assertEquals(List.of("Gite", "Generale"), folderNames());
		tap(0);
		run.await(() -> grid().getAdapter().getCount() == 1);
		tap(0);
		Intent play = shadowOf(run.current).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/*", play.getType());
		String link = ((FileElem) grid().getAdapter().getItem(0)).getLink();
		// The address is the server base, then content/, the app's own token, then the item's
		// link.
		assertEquals(cloud(run) + "content/" + it.ixdevex.timcloud.authentication.service.AuthenticationProxy.getSimpleToken() + link,
				play.getDataString());
		HttpURLConnection video = (HttpURLConnection) new URL(play.getDataString()).openConnection();
		// The local server answers that address with 200.
		assertEquals(200, video.getResponseCode());

		List<String> actions = menu(0);
		assertEquals("WATCH_HD_VIDEO", actions.get(0));
		// For a video, HD watching comes first and details are offered; rotating and copying to
		// the phone are not.
		assertTrue(actions.contains("DETAILS") && !actions.contains("ROTATE") && !actions.contains("EXPORT"));
		longPress(0);
		choose(MENU_ACTION_TYPE.DETAILS);
		// The details alert begins with the title and the folder.
		assertTrue(alert().startsWith("Titolo: gita.mp4\nRaccolta: Gite"));
		longPress(0);
		choose(MENU_ACTION_TYPE.WATCH_HD_VIDEO);
		// HD watching starts an intent with the same address as the plain tap.
		assertEquals(play.getDataString(), shadowOf(run.current).getNextStartedActivity().getDataString());
	}

	/**
	 * Q24 (F4): a photo shared on Facebook (signing in first; a friends-only photo turns public),
	 * on Twitter (a repeated post refused) and by e-mail; a private photo is never shared.
	 */
	@Test
	public void shareOutside() throws Exception {
		// The grid is newest first: mare at 0, porto at 1, faro at 2. faro is P, porto A and mare
		// F.
		String faro = upload(run, t, "faro.png", "0", "P"), porto = upload(run, t, "porto.png", "0", "A");
		String mare = upload(run, t, "mare.png", "0", "F");
		openMyGallery(0);
		tap(0);
		run.await(() -> grid().getAdapter().getCount() == 3);

		// private: not on Facebook, Twitter or by e-mail
		for (MENU_ACTION_TYPE share : new MENU_ACTION_TYPE[] { MENU_ACTION_TYPE.FACEBOOK, MENU_ACTION_TYPE.TWITTER, MENU_ACTION_TYPE.SEND_MAIL }) {
			// faro is at position 2. Each of the three shares is refused with an alert mentioning
			// privacy, and its visibility stays P.
			longPress(2);
			choose(share);
			assertTrue(alert().contains("privat"));
		}
		assertEquals("P", item(faro, "visibilita"));

		// Facebook: sign in, confirm, posted on my wall with the photo's public page and thumbnail
		int posts = com.facebook.android.Facebook.FEED.length();
		longPress(1);
		choose(MENU_ACTION_TYPE.FACEBOOK);
		run.await(() -> "Vuoi pubblicare il tuo contenuto?".equals(message()));
		// Confirming posts to the feed, and porto's visibility becomes F.
		assertEquals(str(R.string.facebook_pubblication_success), toast(() -> yes()));
		assertEquals("F", item(porto, "visibilita"));
		org.json.JSONObject post = com.facebook.android.Facebook.FEED.getJSONObject(posts);
		// The link is share/ plus the item's c field, and the picture is public/ plus its
		// thumbnail. Both are served by the local server, and the page names the photo.
		assertEquals(cloud(run) + "share/" + item(porto, "c"), post.getString("link"));
		assertEquals(cloud(run) + "public/" + item(porto, "thumbnail"), post.getString("picture"));
		HttpURLConnection page = (HttpURLConnection) new URL(post.getString("link")).openConnection();
		assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("porto.png"));
		assertEquals(200, ((HttpURLConnection) new URL(post.getString("picture")).openConnection()).getResponseCode());

		// Twitter: sign in, confirm, posted; the same post again is refused as a duplicate
		longPress(0);
		choose(MENU_ACTION_TYPE.TWITTER);
		run.await(() -> "Vuoi pubblicare il tuo contenuto?".equals(message()));
		assertEquals(str(R.string.twitter_pubblication_success), toast(() -> yes()));
		// The Twitter post carries share/ plus the content id itself, not the c field.
		assertTrue(com.twitter.android.TwitterApp.TIMELINE.contains(cloud(run) + "share/" + mare));
		longPress(0);
		choose(MENU_ACTION_TYPE.TWITTER);
		run.await(() -> "Vuoi pubblicare il tuo contenuto?".equals(message()));
		// Posting the same content a second time is refused as a duplicate.
		assertEquals(str(R.string.twitter_pubblication_duplicate), toast(() -> yes()));

		// e-mail, from the full screen: the mail apps get the link to the photo
		tap(0);
		// The detail opens on mare, at position 0.
		run.next();
		run.await(() -> run.screenText().contains("Condividi"));
		int before = com.facebook.android.Facebook.FEED.length();
		bar("Condividi", "Facebook");
		run.await(() -> "Vuoi pubblicare il tuo contenuto?".equals(message()));
		assertEquals(str(R.string.facebook_pubblication_success), toast(() -> yes()));
		// From the detail, Facebook posts mare with a link built from its c field.
		assertEquals(cloud(run) + "share/" + item(mare, "c"), com.facebook.android.Facebook.FEED.getJSONObject(before).getString("link"));
		bar("Condividi", "Invia per e-mail");
		Intent chooser = shadowOf(run.current).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// E-mail wraps an ACTION_SEND of type message/rfc822 in a chooser, and its text holds the
		// photo's share link.
		assertEquals(List.of(Intent.ACTION_CHOOSER, Intent.ACTION_SEND, "message/rfc822"), List.of(chooser.getAction(), mail.getAction(), mail.getType()));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(cloud(run) + "share/" + mare));
	}

	/**
	 * Q3, Q5, Q29: the gallery opened from outside it: a friend's folder and a friend's photo from
	 * NEWS (a photo gone meanwhile is reported), and a folder a friend gave me from PER ME (view
	 * only).
	 */
	@Test
	public void openedFromNewsAndPerMe() throws Exception {
		String[] bruno = friend("3339876543");
		// Bruno's name is set, so the PER ME grid can say who sent the folder.
		call(run, bruno[0], "UserSrv/userDataUpdate", "nome", "Bruno");
		String mare = upload(run, bruno[0], "mare.png", "0", "A");
		String gita = text(call(run, bruno[0], "ContentSrv/newCollection", "nomeRaccolta", "Gita", "tipoContenuti", "i",
				"descrizioneRaccolta", "In montagna"), "idRaccolta");
		upload(run, bruno[0], "lago.png", gita, "A");
		upload(run, bruno[0], "bosco.png", gita, "A");
		upload(run, bruno[0], "cielo.png", "0", "A");
		// Bruno gives me Gita. The user id passed to giveItem is what addUser returns for my
		// number.
		call(run, bruno[0], "ForMeSrv/giveItem", "idRaccolta", gita, "tipoContenuti", "i", "idUtente", run.server.addUser(ME, PW));
		TabApp main = (TabApp) signIn();

		// Tab 2 holds the news. The wait lasts until rows for both Gita and mare.png are loaded.
		main.getmTabHost().getTabWidget().getChildTabViewAt(2).performClick();
		ListView news = (ListView) main.findViewById(R.id.newsList);
		run.await(() -> news.getAdapter() != null && news(news, "Gita") != null && news(news, "mare.png") != null);
		// Q3: the folder, with its like buttons
		news(news, "Gita").findViewById(R.id.nome_album).performClick();
		run.idle();
		assertTrue(run.next() instanceof ImageGridActivity);
		run.await(() -> grid().getAdapter().getCount() == 2);
		assertTrue(run.screenText().startsWith("Gita\n"));
		// Opened from the news, a friend's folder shows its like buttons and a friend's menu.
		assertEquals(View.VISIBLE, run.current.findViewById(R.id.btn_gallery_likes).getVisibility());
		assertEquals(List.of("LIKE", "DONT_LIKE", "I_WANT_IT", "SHOW_ID"), menu(0));
		back();

		// Q5: one photo, full screen among the others of its folder; then one that is gone
		news(news, "mare.png").findViewById(R.id.thumbCover).performClick();
		// The click's work runs on the main looper; one second of its time passes before the
		// detail is looked for.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(run.next() instanceof ImageDetailActivity);
		run.await(() -> run.screenText().contains("Altro"));
		assertEquals("Lo voglio|Altro", barButtons());
		assertEquals("Id contenuto: " + mare, toast(() -> bar("Altro", "Mostra")));
		back();
		// Bruno deletes mare while its news row stays, so clicking the row now gives the
		// content_not_available toast.
		call(run, bruno[0], "ContentSrv/deleteItem", "idContenuto", mare);
		assertEquals(str(R.string.content_not_available), toast(() -> {
			news(news, "mare.png").findViewById(R.id.thumbCover).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			run.next();
		}));
		back();

		// Q29: the folder Bruno gave me, from PER ME: "sent by", nothing to rate or ask for
		main.getmTabHost().getTabWidget().getChildTabViewAt(1).performClick();
		// Tab 1 is PER ME. After more than one row has loaded, every ForMeElem row is clicked.
		ListView gifts = (ListView) main.findViewById(R.id.perMeList);
		run.await(() -> gifts.getAdapter() != null && gifts.getAdapter().getCount() > 1);
		for (int i = 0; i < gifts.getAdapter().getCount(); i++)
			if (gifts.getAdapter().getItem(i) instanceof it.ixdevex.timcloud.beans.ForMeElem)
				gifts.performItemClick(gifts.getAdapter().getView(i, null, gifts), i, i);
		run.idle();
		assertTrue(run.next() instanceof ImageGridActivity);
		// the gift is in my space: the import of my phone's photos is offered here too
		notNow();
		// Once the import offer is declined, Gita's two photos load.
		run.await(() -> grid().getAdapter().getCount() == 2);
		assertTrue(run.screenText(), run.screenText().contains("Inviato da Bruno"));
		// A gift shows no like buttons, only SHOW_ID in the menu, and only Altro in the bar.
		assertEquals(View.GONE, run.current.findViewById(R.id.btn_gallery_likes).getVisibility());
		assertEquals(List.of("SHOW_ID"), menu(0));
		tap(0);
		run.next();
		run.await(() -> run.screenText().contains("Altro"));
		assertEquals("Altro", barButtons());
	}

	/**
	 * Q7, Q8: the import offered on the first visit and from the menu; a refresh shows what was
	 * added meanwhile; a folder gone meanwhile gives the error with its retry; back goes up and
	 * then out.
	 */
	@Test
	public void refreshRetryAndImport() throws Exception {
		String vac = newFolder("Vacanze", "i");
		upload(run, t, "uno.png", vac, "A");
		String gite = newFolder("Gite", "i");
		upload(run, t, "lago.png", gite, "A");
		// signIn() alone, not openMyGallery(), so the import offer stays on screen for this test
		// to accept.
		signIn();
		((GridView) run.current.findViewById(R.id.gridView1)).getChildAt(0).performClick();
		run.next();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.media_foto_full_import), String.valueOf(shadowOf(offer).getMessage()));
		// Accepting starts MediaImportActivity with type 0. Afterwards the flag photo_versione_3.0
		// reads false.
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run.idle();
		Intent imp = shadowOf(run.current).getNextStartedActivity();
		assertEquals(List.of(it.ixdevex.timcloud.MediaImportActivity.class.getName(), 0),
				List.of(imp.getComponent().getClassName(), imp.getIntExtra("type", -1)));
		assertFalse(run.app.getSharedPreferences("timcloud_prefs", 0).getBoolean("photo_versione_3.0", true));
		// menu_import opens the same import screen at any time.
		shadowOf(run.current).clickMenuItem(R.id.menu_import);
		assertEquals(it.ixdevex.timcloud.MediaImportActivity.class.getName(), shadowOf(run.current).getNextStartedActivity().getComponent().getClassName());
		// Nothing was uploaded to folder "0", so no default folder is listed. Gite, made last,
		// comes first.
		run.await(() -> folderNames().equals(List.of("Gite", "Vacanze")));

		// refreshed: a photo added meanwhile shows
		tap(1);
		// Position 1 opened Vacanze, holding one photo. A second one is uploaded past the app and
		// shows only after the refresh.
		run.await(() -> grid().getAdapter().getCount() == 1);
		upload(run, t, "due.png", vac, "A");
		shadowOf(run.current).clickMenuItem(R.id.menu_refresh);
		run.await(() -> ShadowToast.showedToast("Aggiornamento completato"));
		assertEquals(2, grid().getAdapter().getCount());
		back();
		// Back on the folders, Vacanze, the folder just changed, now comes first.
		run.await(() -> folderNames().equals(List.of("Vacanze", "Gite")));

		// a folder deleted meanwhile: the error, and its retry
		call(run, t, "ContentSrv/deleteItem", "idRaccolta", gite);
		// Gite, at position 1, is deleted on the server, so opening it gives the error alert.
		tap(1);
		assertEquals("Raccolta non disponibile", alert());
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		// alert() dismissed the dialog, so it is shown again to press retry, the neutral button.
		// The retry reloads and fails the same way.
		error.show();
		error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		run.idle();
		run.await(() -> ShadowToast.showedToast("Aggiornamento..."));
		assertEquals("Raccolta non disponibile", alert());

		// back up to the folders, then out to MY CLOUD
		back();
		// Back from the failing folder lists only Vacanze. Back again leaves the gallery for the
		// main screen.
		run.await(() -> folderNames().equals(List.of("Vacanze")));
		back();
		assertTrue(run.current instanceof TabApp);
	}

	/**
	 * Q27: the music and documents tabs of the main screen's search among my friends' contents:
	 * albums found by name open the album list, documents by name the documents' list (not the
	 * private ones); nothing found is said so.
	 */
	@Test
	public void searchMusicAndDocuments() throws Exception {
		// A 300-byte file whose last 128 bytes, from offset 172, hold an ID3v1 tag: TAG, then
		// title, artist and album in 30-byte fields. Its album Estate is what the music search
		// finds.
		byte[] song = new byte[300];
		byte[] tag = ("TAG" + pad("Onda") + pad("Mina") + pad("Estate")).getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(tag, 0, song, 300 - 128, tag.length);
		String[] bruno = friend("3339876543");
		upload(run, bruno[0], "onda.mp3", "0", "A", song);
		upload(run, bruno[0], "offerta.pdf", "0", "A");
		upload(run, bruno[0], "segreta.pdf", "0", "P");
		signIn();

		// Menu item 5 of the main screen opens GallerySearchActivity. Its tab selector is the
		// second child of linearLayout1.
		shadowOf(run.current).clickMenuItem(5);
		Activity search = run.next();
		assertTrue(search instanceof it.ixdevex.timcloud.gallery.ui.GallerySearchActivity);
		it.ixdevex.timcloud.view.TabSelector tabs = (it.ixdevex.timcloud.view.TabSelector) ((ViewGroup) search.findViewById(R.id.linearLayout1)).getChildAt(1);
		// Tab 3 is the documents tab; entry 1 of button2's choice is then picked.
		tabs.performClick(3);
		search.findViewById(R.id.button2).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		((EditText) search.findViewById(R.id.editText1)).setText("nessuno");
		search.findViewById(R.id.button1).performClick();
		// A word that matches nothing gives the search_no_result alert.
		assertEquals(str(R.string.search_no_result), alert());
		((EditText) search.findViewById(R.id.editText1)).setText("offer");
		search.findViewById(R.id.button1).performClick();
		// offer finds offerta.pdf, which is listed; segreta.pdf is private and is not.
		Activity docs = run.next();
		assertTrue(docs instanceof it.ixdevex.timcloud.SingleDocCollectionActivity);
		run.await(() -> run.screenText().contains("offerta.pdf"));
		assertFalse(run.screenText().contains("segreta.pdf"));
		back();

		// On tab 2, music, entry 0 searches by album. esta matches Estate, and the album list
		// opens with isFromSearch set.
		tabs.performClick(2);
		search.findViewById(R.id.button2).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		((EditText) search.findViewById(R.id.editText1)).setText("esta");
		search.findViewById(R.id.button1).performClick();
		Activity albums = run.next();
		assertTrue(albums instanceof it.ixdevex.timcloud.AlbumListActivity);
		assertTrue(albums.getIntent().getBooleanExtra("isFromSearch", false));
		run.await(() -> run.screenText().contains("Estate"));
	}

	/**
	 * Q27: a choice made on one tab of the main screen's search is not kept on the next one: after
	 * "file" on the documents tab, the music tab reads "album" and searches albums.
	 */
	@Test
	public void searchChoiceOnAnotherTab() throws Exception {
		byte[] song = new byte[300];
		byte[] tag = ("TAG" + pad("Onda") + pad("Mina") + pad("Estate")).getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(tag, 0, song, 300 - 128, tag.length);
		String[] bruno = friend("3339876543");
		upload(run, bruno[0], "onda.mp3", "0", "A", song);
		signIn();

		shadowOf(run.current).clickMenuItem(5);
		Activity search = run.next();
		it.ixdevex.timcloud.view.TabSelector tabs = (it.ixdevex.timcloud.view.TabSelector) ((ViewGroup) search.findViewById(R.id.linearLayout1)).getChildAt(1);
		tabs.performClick(3);
		search.findViewById(R.id.button2).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Switching to the music tab resets button2 to its album label, though entry 1 was chosen
		// on the documents tab.
		tabs.performClick(2);
		assertEquals(str(R.string.search_album_txt), text(search.findViewById(R.id.button2)));
		((EditText) search.findViewById(R.id.editText1)).setText("esta");
		search.findViewById(R.id.button1).performClick();
		assertTrue(run.next() instanceof it.ixdevex.timcloud.AlbumListActivity);
	}

	// Gives exactly 30 characters: s padded with NUL characters, or cut if longer. For example,
	// Onda becomes Onda plus 26 NULs, so three fields after TAG make 93 bytes of the tag's 128.
	static String pad(String s) {
		return (s + "\0".repeat(30)).substring(0, 30);
	}

	// --- driving the gallery

	/** The row of the news list that shows this folder or title, or null. */
	static View news(ListView l, String what) {
		// Only NewsElem items are compared, by title or album name. The row is built through the
		// adapter's getView, not taken from the list's children, so a row off screen is found too.
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (l.getAdapter().getItem(i) instanceof it.ixdevex.timcloud.beans.NewsElem) {
				it.ixdevex.timcloud.beans.NewsElem e = (it.ixdevex.timcloud.beans.NewsElem) l.getAdapter().getItem(i);
				if (what.equals(e.getTitolo()) || what.equals(e.getNomealbum()))
					return l.getAdapter().getView(i, null, l);
			}
		return null;
	}

	/** The message of the alert on screen, if one shows. */
	String message() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Gives null when there is no alert or it is not showing, so run.await can poll for a
		// confirmation.
		return d != null && d.isShowing() ? String.valueOf(shadowOf(d).getMessage()) : null;
	}

	/** "Si" on the alert on screen. */
	void yes() {
		// Presses the positive button of the latest alert, then lets the looper run its result.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run.idle();
	}

	/** Ticks (or unticks) the row of the current screen's list that shows this label. */
	void tick(String label) {
		// Finds the row by its label, giving -1 if the label is absent, and clicks the checkbox of
		// a row view freshly built by the adapter.
		int row = rows(run.current.findViewById(R.id.listView1)).indexOf(label);
		ListView l = (ListView) run.current.findViewById(R.id.listView1);
		l.getAdapter().getView(row, null, l).findViewById(R.id.checkBox1).performClick();
		run.idle();
	}

	/** Whether each row of the current screen's list is ticked. */
	List<Boolean> ticks() {
		// Reads freshly built row views, so the result reflects the adapter's state rather than
		// what is drawn.
		ListView l = (ListView) run.current.findViewById(R.id.listView1);
		List<Boolean> out = new ArrayList<>();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			out.add(((android.widget.CheckBox) l.getAdapter().getView(i, null, l).findViewById(R.id.checkBox1)).isChecked());
		return out;
	}

	/** The save button of the action bar; back to the previous screen if this one closes. */
	void save() {
		// After menu_salva, a screen that finishes hands over to the previous one. A refused save
		// keeps run.current where it is.
		shadowOf(run.current).clickMenuItem(R.id.menu_salva);
		run.idle();
		if (run.current.isFinishing())
			run.follow();
	}

	/** A user on the server, signed in there: {token, id}. */
	String[] user(String number) throws Exception {
		// addUser gives the new user's id; the token comes from logging in with PW.
		String id = run.server.addUser(number, PW);
		return new String[] { token(run, number, PW), id };
	}

	/** A user who is my friend. */
	String[] friend(String number) throws Exception {
		String[] u = user(number);
		call(run, u[0], "friend/requestFriendship", "idContatto", run.server.addUser(ME, PW));
		call(run, t, "friend/requestFriendship", "idContatto", u[1]);
		return u;
	}

	/** Waits for the likers' dialog; its rows. */
	String likers() {
		// The likers dialog is recognized by its my_like_layout, and it must be showing.
		run.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.my_like_layout) != null);
		return String.join("|", rows());
	}

	/** Presses my own vote in the likers' dialog. */
	void myVote() {
		// In the likers dialog, button1 is my own vote.
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		run.idle();
	}

	/** The back key on the current screen; a screen that closes is destroyed as the system does. */
	void back() {
		// The current screen is kept before pressing back, because follow() changes run.current.
		Activity a = run.current;
		a.onBackPressed();
		run.idle();
		if (a.isFinishing()) {
			// The finishing screen is destroyed through Instrumentation so its onDestroy runs;
			// follow() then moves to the screen beneath.
			new android.app.Instrumentation().callActivityOnDestroy(a);
			run.follow();
		}
	}

	/** The labels of the detail's bottom bar. */
	String barButtons() {
		// The visible, non-empty labels joined by a bar, for example Condividi|Modifica|Altro.
		return text(run.current.findViewById(R.id.ll_gallery_bottom_bar_container));
	}

	/** Presses a button of the detail's bottom bar, and the entry of its popup that holds item. */
	void bar(String button, String item) {
		// Bar buttons are matched with contains, popup entries with startsWith; the popup read is
		// the app's latest popup window.
		ViewGroup bar = (ViewGroup) run.current.findViewById(R.id.ll_gallery_bottom_bar_container);
		for (int i = 0; i < bar.getChildCount(); i++)
			if (text(bar.getChildAt(i)).contains(button)) {
				bar.getChildAt(i).performClick();
				run.idle();
				if (item == null)
					return;
				ViewGroup items = (ViewGroup) shadowOf(run.app).getLatestPopupWindow().getContentView();
				for (int k = 0; k < items.getChildCount(); k++)
					if (text(items.getChildAt(k)).startsWith(item)) {
						items.getChildAt(k).performClick();
						run.idle();
						return;
					}
				// The error lists the popup's entries, and the one below lists the bar's buttons.
				throw new AssertionError(item + " not in " + text(items));
			}
		throw new AssertionError(button + " not in " + text(bar));
	}

	/** The texts shown in v, joined by "|". */
	public static String text(View v) {
		// A TextView, buttons included, gives its own text even when hidden. A group gives the
		// texts of its visible, non-empty children, found recursively, and any other view gives an
		// empty string.
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		List<String> l = new ArrayList<>();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (((ViewGroup) v).getChildAt(i).getVisibility() == View.VISIBLE && !text(((ViewGroup) v).getChildAt(i)).isEmpty())
				l.add(text(((ViewGroup) v).getChildAt(i)));
		return String.join("|", l);
	}

	/** Signs in as a user who went through the first-run wizard before; the main screen. */
	Activity signIn() {
		// first_start false and wizard_complete true skip the first-run screens; commit() writes
		// them before sign-in reads them.
		run.app.getSharedPreferences("timcloud_prefs", 0).edit().putBoolean("first_start", false).putBoolean("wizard_complete", true).commit();
		Activity main = run.signIn(ME, PW);
		// The no-memory-card alert, if shown, would otherwise stay over the main screen.
		closeNoCardAlert(run);
		return main;
	}

	/** Signs in and opens MY CLOUD's photo (0) or video (1) tile; says "not now" to the import offer. */
	Activity openMyGallery(int tile) {
		Activity main = signIn();
		GridView tiles = (GridView) main.findViewById(R.id.gridView1);
		// The tile is picked by its child index in MY CLOUD's grid.
		tiles.getChildAt(tile).performClick();
		Activity grid = run.next();
		assertTrue(grid instanceof ImageGridActivity);
		notNow();
		// Waits for at least one cell, so an empty gallery would never pass this wait.
		run.await(() -> grid().getAdapter().getCount() > 0);
		return grid;
	}

	/** "Not now" to the offer to import the phone's photos or videos. */
	void notNow() {
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// Checks that the latest alert is the import offer, by its negative button's text, before
		// pressing it.
		assertEquals(str(R.string.media_not_now), offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		run.idle();
	}

	/** The first start without a memory card says so, once: the user closes the alert. */
	public static void closeNoCardAlert(AppRun run) {
		// Every shown dialog is checked; only a still-showing alert with the memory-card message
		// is closed. Without one, nothing is clicked.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog
					&& run.app.getString(R.string.tabapp_sdcard_error).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		run.idle();
	}

	GridView grid() {
		// The gallery grid of the current screen, or null on a screen without one.
		return (GridView) run.current.findViewById(R.id.gridView);
	}

	List<String> folderNames() {
		// Cells that aren't folders are listed as - so positions still match.
		List<String> l = new ArrayList<>();
		for (int i = 0; i < grid().getAdapter().getCount(); i++)
			l.add(grid().getAdapter().getItem(i) instanceof DirectoryElem ? ((DirectoryElem) grid().getAdapter().getItem(i)).getNomeAlbum() : "-");
		return l;
	}

	void tap(int pos) {
		GridView g = grid();
		// getChildAt(pos) is a child index, which matches the adapter position only while the grid
		// shows from its first item; the item id comes from the grid.
		g.performItemClick(g.getChildAt(pos), pos, g.getItemIdAtPosition(pos));
		run.idle();
	}

	void longPress(int pos) {
		GridView g = grid();
		// Calls the grid's long-click listener directly and passes pos as the id; its return value
		// is ignored.
		g.getOnItemLongClickListener().onItemLongClick(g, g.getChildAt(pos), pos, pos);
		run.idle();
	}

	/** The actions that the long-press menu of the grid's cell offers. */
	List<String> menu(int pos) {
		// Opens the menu and reads each row's tag, a MENU_ACTION_TYPE, as its name. The dialog is
		// then dismissed, so a later choose() needs a new longPress.
		longPress(pos);
		List<String> out = new ArrayList<>();
		ListView l = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			out.add(String.valueOf(l.getAdapter().getView(i, null, l).getTag()));
		ShadowDialog.getLatestDialog().dismiss();
		return out;
	}

	void choose(MENU_ACTION_TYPE type) {
		ListView l = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			View v = l.getAdapter().getView(i, null, l);
			// The tag is compared by identity, which holds for enum constants.
			if (v.getTag() == type) {
				l.performItemClick(v, i, i);
				run.idle();
				return;
			}
		}
		throw new AssertionError(type + " not offered");
	}

	/** The rows of the list dialog on screen. */
	List<String> rows() {
		Dialog d = ShadowDialog.getLatestDialog();
		// No dialog yet gives an empty list, so this can be polled inside run.await.
		return rows(d == null ? null : d.findViewById(R.id.listView1));
	}

	/** The texts of a list's rows. */
	List<String> rows(View list) {
		List<String> out = new ArrayList<>();
		ListView l = (ListView) list;
		for (int i = 0; l != null && i < l.getAdapter().getCount(); i++) {
			View v = l.getAdapter().getView(i, null, l);
			// A row's text comes from its textView1 when present, otherwise from all its visible
			// texts.
			out.add(v.findViewById(R.id.textView1) != null ? text(v.findViewById(R.id.textView1)) : text(v));
		}
		return out;
	}

	void pick(String row) {
		// The row must be listed: indexOf gives -1 for a missing one.
		pick(rows().indexOf(row));
	}

	void pick(int row) {
		ListView l = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
		// Clicking through the ListView runs its item click listener as a tap would.
		l.performItemClick(l.getAdapter().getView(row, null, l), row, row);
		run.idle();
	}

	/** Types into the name dialog on screen (null: as it is) and presses Ok. */
	void ok(String text) {
		AlertDialog d = null;
		// The last showing dialog with editText1 wins. With none, d stays null and the call fails.
		for (Dialog k : ShadowDialog.getShownDialogs())
			if (k.isShowing() && k.findViewById(R.id.editText1) != null)
				d = (AlertDialog) k;
		if (text != null)
			((EditText) d.findViewById(R.id.editText1)).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run.idle();
	}

	/** The message of the alert on screen. */
	String alert() {
		// ProgressDialog is an AlertDialog too, so it is excluded; otherwise a loading dialog
		// would be read as the answer.
		run.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String m = String.valueOf(shadowOf(d).getMessage());
		// Dismissed, so the next alert() waits for a newer alert.
		d.dismiss();
		return m;
	}

	/** Does r and waits for the toast it brings. */
	String toast(Runnable r) {
		// Reset first so an earlier step's toast cannot satisfy the wait. If r shows several
		// toasts, the text of the latest one is returned.
		ShadowToast.reset();
		r.run();
		run.await(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	String str(int id) {
		return run.app.getString(id);
	}

	// --- the data on the server

	String newFolder(String name, String type) throws Exception {
		// Creates the folder as me and returns the idRaccolta of the server's reply.
		return text(call(run, t, "ContentSrv/newCollection", "nomeRaccolta", name, "tipoContenuti", type), "idRaccolta");
	}

	/** A field of one of my contents as the server lists it now (null once it's gone). */
	String item(String id, String tag) throws Exception {
		// Scans my image folders, then my video folders, and each folder's items, matching
		// idContenuto. This costs one call per folder plus one per type.
		for (String type : new String[] { "i", "v" })
			for (String coll : all(list(t, "ContentSrv/getCollectionByUser", "tipoContenuto", type, "public", "N"), "idRaccolta")) {
				Document d = call(run, t, "ContentSrv/getItemListByCollection", "idRaccolta", coll, "tipoContenuto", type);
				NodeList l = d.getElementsByTagName("contenuto");
				for (int i = 0; i < l.getLength(); i++) {
					org.w3c.dom.Element e = (org.w3c.dom.Element) l.item(i);
					// For the matching content, a missing tag gives null, just as a content that
					// is gone does.
					if (id.equals(e.getElementsByTagName("idContenuto").item(0).getTextContent()))
						return e.getElementsByTagName(tag).getLength() == 0 ? null : e.getElementsByTagName(tag).item(0).getTextContent();
				}
			}
		return null;
	}

	Document list(String token, String service, String... kv) throws Exception {
		// The same call as call(), with this test's run.
		return call(run, token, service, kv);
	}

	// --- a user's calls, shaped as the app's tasks send them

	static String cloud(AppRun run) {
		// The base address of the local server on loopback at its port; every other URL is built
		// on it.
		return "http://127.0.0.1:" + run.server.port() + "/TimMobileCloudWs/";
	}

	public static String token(AppRun run, String number, String password) throws Exception {
		// Logs in at the login resource, which has no token in its path. Returns the token tag, or
		// null if the reply has none.
		return text(post(cloud(run) + "resources/UserSrv/login", "username", number, "password", password, "clientVersion", "1",
				"clientAuthentication", "x"), "token");
	}

	public static Document call(AppRun run, String token, String service, String... kv) throws Exception {
		// The token goes both in the path and as the first form field, with the given pairs after
		// it.
		String[] all = new String[kv.length + 2];
		all[0] = "token";
		all[1] = token;
		System.arraycopy(kv, 0, all, 2, kv.length);
		return post(cloud(run) + token + "/resources/" + service, all);
	}

	static Document post(String url, String... kv) throws Exception {
		StringBuilder b = new StringBuilder();
		// kv alternates keys and values. An odd length fails at kv[i + 1], and no pairs give an
		// empty body. For example, token abc and idContenuto 5 give token=abc&idContenuto=5.
		for (int i = 0; i < kv.length; i += 2)
			b.append(i == 0 ? "" : "&").append(URLEncoder.encode(kv[i], "UTF-8")).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		return send(url, "application/x-www-form-urlencoded", b.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Uploads a picture (for a .png name) or some bytes as UploadTask sends it; returns its id. */
	public static String upload(AppRun run, String token, String name, String coll, String vis) throws Exception {
		// With no bytes given, the content is chosen by the file name.
		return upload(run, token, name, coll, vis, null);
	}

	public static String upload(AppRun run, String token, String name, String coll, String vis, byte[] data) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Form fields: token, visibility, folder id (0 is the default folder) and the cover flag
		// N.
		String[] kv = { "token", token, "visibilita", vis, "idRaccolta", coll, "isCopertina", "N" };
		for (int i = 0; i < kv.length; i += 2)
			b.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + kv[i] + "\"\r\n\r\n" + kv[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		b.write(("--XyZ\r\nContent-Disposition: form-data; name=\"contenuto\"; filename=\"" + name
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		// Given bytes win. Otherwise a .png name gets a 320x240 PNG of a new, all-black image, and
		// any other name the bytes of the word video.
		if (data != null)
			b.write(data);
		else if (name.endsWith(".png"))
			ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", b);
		else
			b.write("video".getBytes(StandardCharsets.UTF_8));
		// The closing boundary --XyZ-- ends the body.
		b.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		return text(send(cloud(run) + token + "/resources/uploadContent", "multipart/form-data; boundary=XyZ", b.toByteArray()), "idContenuto");
	}

	private static Document send(String url, String type, byte[] body) throws Exception {
		// setDoOutput makes the request a POST, and the body is written before the reply is read.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", type);
		c.getOutputStream().write(body);
		// getInputStream throws an IOException for an HTTP error status, which fails the test;
		// otherwise the reply is parsed as XML.
		try (InputStream in = c.getInputStream()) {
			return DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().parse(in);
		}
	}

	public static String text(Document d, String tag) {
		NodeList l = d.getElementsByTagName(tag);
		// The first element with this tag at any depth, or null when there is none.
		return l.getLength() == 0 ? null : l.item(0).getTextContent();
	}

	public static List<String> all(Document d, String tag) {
		List<String> out = new ArrayList<>();
		NodeList l = d.getElementsByTagName(tag);
		// Every element with this tag, in document order.
		for (int i = 0; i < l.getLength(); i++)
			out.add(l.item(i).getTextContent());
		return out;
	}
}
