package it.ixdevex.timcloud.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import it.ixdevex.timcloud.AppRun;
import it.ixdevex.timcloud.AudioPlaylistActivity;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.RealTabHost;
import it.ixdevex.timcloud.SingleDocCollectionActivity;
import it.ixdevex.timcloud.SingleFriendActivity;
import it.ixdevex.timcloud.TabApp;
import it.ixdevex.timcloud.WhatsNewUserStatusActivity;
import it.ixdevex.timcloud.beans.NewsElem;
import it.ixdevex.timcloud.fragment.PerMeJobsTest.Peer;
import it.ixdevex.timcloud.gallery.ui.ImageDetailActivity;
import it.ixdevex.timcloud.gallery.ui.ImageGridActivity;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;

/** NEWS jobs (I1-I3): what Bruno posts reaches Anna's news, where she opens, likes and asks for it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { RealTabHost.class, RealTabHost.Spec.class })
public class NewsJobsTest {

	AppRun run;
	Peer a, b;

	@Before
	public void setUp() throws Exception {
		run = new AppRun();
		run.server.addUser(PerMeJobsTest.A, "11111111");
		run.server.addUser(PerMeJobsTest.B, "22222222");
		a = new Peer(run, PerMeJobsTest.A, "11111111");
		b = new Peer(run, PerMeJobsTest.B, "22222222");
		a.befriend(b);
		a.call("UserSrv/userDataUpdate", "nome", "Anna");
		b.call("UserSrv/userDataUpdate", "nome", "Bruno");
	}

	@After
	public void tearDown() {
		run.close();
	}

	/**
	 * I1: Bruno posts photos, a video, a song and a document; Anna reads them in NEWS and opens each
	 * one, and Bruno's page from his name.
	 */
	@Test
	public void readNewsAndOpenWhatWasShared() throws Exception {
		b.upload("gatto.png", Peer.png(), "visibilita", "A");
		b.upload("cane.png", Peer.png(), "visibilita", "A");
		b.upload("film.mp4", "v".getBytes(), "visibilita", "A");
		String trip = Peer.text(b.call("ContentSrv/newCollection", "nomeRaccolta", "Vacanze", "tipoContenuti", "i"), "idRaccolta");
		String sea = b.upload("mare.png", Peer.png(), "visibilita", "A", "idRaccolta", trip);
		b.upload("canzone.mp3", "x".getBytes(), "visibilita", "A");
		b.upload("lettera.pdf", "%PDF".getBytes(), "visibilita", "A");
		b.upload("segreto.png", Peer.png(), "visibilita", "P");
		TabApp tab = home();
		ListView news = news(tab, 5);

		// the video's folder opens first: the gallery shows the last folder's items until the new
		// ones come, and a grid switching between photos and videos can't reuse its cells
		click(row(news, "film.mp4"), R.id.nome_album);
		assertEquals(ImageGridActivity.class, run.next().getClass());
		back();
		// one photo: its cover opens the photo
		click(row(news, "mare.png"), R.id.thumbCover);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Activity photo = run.next();
		assertEquals(ImageDetailActivity.class, photo.getClass());
		assertTrue(photo.getIntent().getExtras().toString().contains("extra_contentid_detail=" + sea));
		back();
		// two photos in one folder: the folder opens
		click(row(news, "cane.png"), R.id.nome_album);
		assertEquals(ImageGridActivity.class, run.next().getClass());
		back();
		click(row(news, "canzone.mp3"), R.id.nomeAlbumMusica);
		Activity songs = run.next();
		assertEquals(AudioPlaylistActivity.class, songs.getClass());
		assertEquals(List.of(b.id, true), List.of(songs.getIntent().getStringExtra("userId"), songs.getIntent().getBooleanExtra("fromWhatsNew", false)));
		back();
		click(row(news, "lettera"), R.id.nome_album);
		Activity docs = run.next();
		assertEquals(SingleDocCollectionActivity.class, docs.getClass());
		run.await(() -> run.screenText().contains("lettera"));
		back();
		click(row(news, "lettera"), R.id.nome_contatto_fullsize);
		assertEquals(SingleFriendActivity.class, run.next().getClass());
		assertTrue(run.screenText(), run.screenText().startsWith("BRUNO\n"));
	}

	/**
	 * I2: Bruno changes his status and Carla, a friend of his only, likes it; Anna opens it from
	 * NEWS, likes it too, sees who likes it (tapping herself does nothing), asks Carla's
	 * friendship, and finds nobody who dislikes it.
	 */
	@Test
	public void seeAStatusAndItsLikes() throws Exception {
		run.server.addUser("3333333333", "33333333");
		Peer c = new Peer(run, "3333333333", "33333333");
		c.call("UserSrv/userDataUpdate", "nome", "Carla");
		c.befriend(b);
		b.call("UserSrv/userDataUpdate", "status", "Al mare");
		c.call("ContentSrv/iLikeIt", "idContatto", b.id);
		TabApp tab = home();
		ListView news = news(tab, 1);

		row(news, "Al mare").performClick();
		Activity status = run.next();
		assertEquals(WhatsNewUserStatusActivity.class, status.getClass());
		run.await(() -> "1".equals(text(status, R.id.like_text)));
		assertEquals(List.of("Al mare", "0"), List.of(text(status, R.id.status_description), text(status, R.id.nolike_text)));

		run.click(R.id.like_text);
		run.await(() -> PerMeJobsTest.dialogItems() == 1);
		assertTrue(PerMeJobsTest.dialogText(), PerMeJobsTest.dialogText().startsWith("A chi piace\nCarla \n"));
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		run.await(() -> "2".equals(text(status, R.id.like_text)));
		assertEquals("Operazione completata", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(c.id, a.id), Peer.all(b.call("ContentSrv/getFeeds", "feed", "Y", "idContatto", b.id), "idUtente"));
		assertEquals("2", Peer.text(b.call("ForMeSrv/getContentsForMe", "filtro", "L"), "numeroTotaleLike"));

		run.click(R.id.like_text);
		run.await(() -> PerMeJobsTest.dialogItems() == 2);
		ListView likers = PerMeJobsTest.dialogList();
		likers.performItemClick(null, 1, 1);
		run.idle();
		assertEquals(likers, PerMeJobsTest.dialogList());
		likers.performItemClick(null, 0, 0);
		run.idle();
		assertTrue(PerMeJobsTest.dialogText(), PerMeJobsTest.dialogText().matches("(?s).*Carla +non è ancora iscritto.*"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run.await(() -> "Richiesta inviata".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Q", Peer.text(c.call("UserSrv/getContactsExtended"), "stato"));

		ShadowDialog.getLatestDialog().dismiss();
		run.click(R.id.nolike_text);
		run.await(() -> PerMeJobsTest.dialogText().equals("A chi non piace\nNon mi piace\nNessuno ha detto che non gli piace\n"));
	}

	/**
	 * I3: from NEWS Anna wants Bruno's two new photos (the whole folder) and his song; the video he
	 * stopped sharing meanwhile can't be had, and a document offers no such choice.
	 */
	@Test
	public void wantAFriendsContent() throws Exception {
		b.upload("gatto.png", Peer.png(), "visibilita", "A");
		b.upload("cane.png", Peer.png(), "visibilita", "A");
		String song = b.upload("canzone.mp3", "x".getBytes(), "visibilita", "A");
		String film = b.upload("film.mp4", "v".getBytes(), "visibilita", "A");
		b.upload("lettera.pdf", "%PDF".getBytes(), "visibilita", "A");
		TabApp tab = home();
		ListView news = news(tab, 4);
		b.call("ContentSrv/setContentVisibility", "idContenuto", film, "visibilita", "P");

		for (String what : new String[] { "cane.png", "canzone.mp3" }) {
			assertTrue(row(news, what).findViewById(R.id.thumbCover).performLongClick());
			run.idle();
			assertEquals("Scegli un'operazione\nLo voglio\n", PerMeJobsTest.dialogText());
			PerMeJobsTest.dialogList().performItemClick(null, 0, 0);
			run.await(() -> "Operazione completata".equals(ShadowToast.getTextOfLatestToast()));
			ShadowToast.reset();
		}
		Document asked = b.call("ForMeSrv/getContentsForMe", "filtro", "V");
		assertEquals(List.of("A", "RI"), Peer.all(asked, "tipoContenuto"));
		assertEquals(List.of(song), Peer.all(asked, "idContenuto"));
		assertEquals(List.of(a.id, a.id), Peer.all(asked, "idContatto"));

		row(news, "film.mp4").findViewById(R.id.thumbCover).performLongClick();
		PerMeJobsTest.dialogList().performItemClick(null, 0, 0);
		run.await(() -> PerMeJobsTest.dialogText().equals("Attenzione\nContenuto non disponibile\nOk\n"));
		assertEquals(2, Peer.all(b.call("ForMeSrv/getContentsForMe", "filtro", "V"), "perMe").size());
		assertFalse(row(news, "lettera").findViewById(R.id.thumbCover).performLongClick());
	}

	/**
	 * The news come 20 at a time, the next ones when the list is scrolled to its end, under a header
	 * of the last three, whose pictures open what they show.
	 */
	@Test
	public void newsPageUnderAHeaderOfTheLastThree() throws Exception {
		for (int i = 1; i <= 22; i++)
			b.upload("foto" + i + ".png", Peer.png(), "visibilita", "A", "idRaccolta",
					Peer.text(b.call("ContentSrv/newCollection", "nomeRaccolta", "Album " + i, "tipoContenuti", "i"), "idRaccolta"));
		TabApp tab = home();
		ListView news = news(tab, 20);
		assertEquals(1, news.getHeaderViewsCount());
		View header = news.getAdapter().getView(0, null, news);
		assertEquals("Bruno  ha caricato una foto\n", PerMeJobsTest.texts(header.findViewById(R.id.lastnewtext1), new StringBuilder()).toString());
		news.setSelection(news.getAdapter().getCount() - 1);
		run.await(() -> PerMeJobsTest.count(news) == 22);

		// the header numbers its pictures 0, 1, 2
		header.findViewById(1).performClick();
		Activity photo = run.next();
		assertEquals(ImageDetailActivity.class, photo.getClass());
		assertTrue(photo.getIntent().getExtras().toString(), photo.getIntent().getExtras().toString().contains("Album 21"));
	}

	/**
	 * Opening NEWS clears its counter on the server; a post whose only content is gone leaves
	 * nothing to show, and the tab says so.
	 */
	@Test
	public void newsOfWhatIsGoneAreNotShown() throws Exception {
		b.call("ContentSrv/deleteItem", "idContenuto", b.upload("gatto.png", Peer.png(), "visibilita", "A"));
		assertEquals("1", Peer.text(a.call("UserSrv/getCounters"), "whatsNewCounter"));
		TabApp tab = home();
		tab.getmTabHost().getTabWidget().getChildTabViewAt(2).performClick();
		TextView empty = (TextView) tab.findViewById(R.id.whatsnewempty);
		run.await(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals("Nessuna novità", empty.getText().toString());
		assertEquals(View.GONE, tab.findViewById(R.id.newsList).getVisibility());
		assertEquals("0", Peer.text(a.call("UserSrv/getCounters"), "whatsNewCounter"));
	}

	/** A row that showed a photo, reused for Bruno's new profile photo, offers nothing on a long press. */
	@Test
	public void aReusedRowOfANewProfilePhotoOffersNothingOnLongPress() throws Exception {
		b.upload("gatto.png", Peer.png(), "visibilita", "A");
		b.newPhoto();
		ListView news = news(home(), 2);
		View row = row(news, "gatto.png");
		news.getAdapter().getView(at(news, "F"), row, news);
		assertFalse(row.findViewById(R.id.thumbCover).performLongClick());
	}

	/** A row that showed a video, reused for a photo that comes without its count, no longer marks a video. */
	@Test
	public void aReusedRowShowsAPostThatComesWithoutItsCount() throws Exception {
		b.upload("gatto.png", Peer.png(), "visibilita", "A");
		b.upload("film.mp4", "v".getBytes(), "visibilita", "A");
		ListView news = news(home(), 2);
		View row = row(news, "film.mp4");
		assertEquals(View.VISIBLE, row.findViewById(R.id.video_overlay).getVisibility());
		((NewsElem) news.getAdapter().getItem(at(news, "gatto.png"))).setNumeroContenuti(null);
		news.getAdapter().getView(at(news, "gatto.png"), row, news);
		assertEquals(View.GONE, row.findViewById(R.id.video_overlay).getVisibility());
	}

	/** A news that comes without its event type still tells when it was posted. */
	@Test
	public void aNewsWithoutItsEventTypeTellsItsTime() throws Exception {
		b.upload("gatto.png", Peer.png(), "visibilita", "A");
		ListView news = news(home(), 1);
		((NewsElem) news.getAdapter().getItem(at(news, "gatto.png"))).setTipoEvento(null);
		assertEquals("pochi secondi fa", ((TextView) row(news, "gatto.png").findViewById(R.id.tempo_fa)).getText().toString());
	}

	/** A tap on the folder of a news that comes without its event type opens the folder. */
	@Test
	public void aNewsWithoutItsEventTypeOpensItsFolder() throws Exception {
		b.upload("gatto.png", Peer.png(), "visibilita", "A");
		ListView news = news(home(), 1);
		((NewsElem) news.getAdapter().getItem(at(news, "gatto.png"))).setTipoEvento(null);
		click(row(news, "gatto.png"), R.id.nome_album);
		assertEquals(ImageGridActivity.class, run.next().getClass());
	}

	/** A long press on a news that comes without its event type offers to want it. */
	@Test
	public void aNewsWithoutItsEventTypeIsWantedOnLongPress() throws Exception {
		b.upload("gatto.png", Peer.png(), "visibilita", "A");
		ListView news = news(home(), 1);
		((NewsElem) news.getAdapter().getItem(at(news, "gatto.png"))).setTipoEvento(null);
		assertTrue(row(news, "gatto.png").findViewById(R.id.thumbCover).performLongClick());
		run.idle();
		assertEquals("Scegli un'operazione\nLo voglio\n", PerMeJobsTest.dialogText());
	}

	/** The header of the last three, refreshed, still tells of a news that comes without its event type. */
	@Test
	public void theHeaderTellsOfANewsWithoutItsEventType() throws Exception {
		ListView news = newsOfThree();
		View header = news.getAdapter().getView(0, null, news);
		((NewsElem) news.getAdapter().getItem(1)).setTipoEvento(null);
		((WhatsNewFragment.HeaderLastEvent) header).refreshLastElementPreview();
		assertEquals("Bruno  ha caricato una foto\n", PerMeJobsTest.texts(header.findViewById(R.id.lastnewtext1), new StringBuilder()).toString());
	}

	/** The header of the last three, refreshed, still tells who posted a news that comes without its count. */
	@Test
	public void theHeaderTellsOfANewsWithoutItsCount() throws Exception {
		ListView news = newsOfThree();
		View header = news.getAdapter().getView(0, null, news);
		((NewsElem) news.getAdapter().getItem(1)).setNumeroContenuti(null);
		((WhatsNewFragment.HeaderLastEvent) header).refreshLastElementPreview();
		assertTrue(((TextView) header.findViewById(R.id.lastnewtext1)).getText().toString().startsWith("Bruno "));
	}

	/** Bruno posts three photos, each in its own folder; NEWS shows them under a header of the three. */
	ListView newsOfThree() throws Exception {
		for (int i = 1; i <= 3; i++)
			b.upload("foto" + i + ".png", Peer.png(), "visibilita", "A", "idRaccolta",
					Peer.text(b.call("ContentSrv/newCollection", "nomeRaccolta", "Album " + i, "tipoContenuti", "i"), "idRaccolta"));
		ListView news = news(home(), 3);
		assertEquals(1, news.getHeaderViewsCount());
		return news;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	TabApp home() {
		return PerMeJobsTest.home(run);
	}

	/** Opens the NEWS tab as a user taps it; waits for n rows. */
	ListView news(TabApp tab, int n) {
		tab.getmTabHost().getTabWidget().getChildTabViewAt(2).performClick();
		ListView news = (ListView) tab.findViewById(R.id.newsList);
		run.await(() -> news.getAdapter() != null && PerMeJobsTest.count(news) == n);
		return news;
	}

	/** The row showing the news with this title (or folder name, or status). */
	static View row(ListView l, String what) {
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (l.getAdapter().getItem(i) instanceof NewsElem) {
				NewsElem e = (NewsElem) l.getAdapter().getItem(i);
				if (what.equals(e.getTitolo()) || what.equals(e.getNomealbum()) || what.equals(e.getStatus()))
					return l.getAdapter().getView(i, null, l);
			}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (l.getAdapter().getItem(i) instanceof NewsElem)
				sb.append(((NewsElem) l.getAdapter().getItem(i)).getTitolo()).append("|").append(((NewsElem) l.getAdapter().getItem(i)).getNomealbum()).append(", ");
		throw new AssertionError("no news " + what + " in " + sb);
	}

	/** The position of the news with this title or of this event type. */
	static int at(ListView l, String what) {
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (l.getAdapter().getItem(i) instanceof NewsElem
					&& (what.equals(((NewsElem) l.getAdapter().getItem(i)).getTitolo()) || what.equals(((NewsElem) l.getAdapter().getItem(i)).getTipoEvento())))
				return i;
		throw new AssertionError("no news " + what);
	}

	void click(View row, int id) {
		row.findViewById(id).performClick();
		run.idle();
	}

	void back() {
		PerMeJobsTest.back(run);
	}
}
