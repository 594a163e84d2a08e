package it.ixdevex.timcloud.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import it.ixdevex.timcloud.AppRun;
import it.ixdevex.timcloud.AudioPlaylistActivity;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.RealTabHost;
import it.ixdevex.timcloud.SingleDocCollectionActivity;
import it.ixdevex.timcloud.SingleFriendActivity;
import it.ixdevex.timcloud.TabApp;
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

		// two photos in one folder: the folder opens
		click(row(news, "cane.png"), R.id.nome_album);
		assertEquals(ImageGridActivity.class, run.next().getClass());
		back();
		// one photo: its cover opens the photo
		click(row(news, "mare.png"), R.id.thumbCover);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Activity photo = run.next();
		assertEquals(ImageDetailActivity.class, photo.getClass());
		assertTrue(photo.getIntent().getExtras().toString().contains("extra_contentid_detail=" + sea));
		back();
		click(row(news, "film.mp4"), R.id.nome_album);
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
		assertTrue(run.screenText(), run.screenText().contains("Bruno"));
	}

	/** Signs Anna in and closes the first-start wizard that the main screen opens over itself. */
	TabApp home() {
		TabApp tab = (TabApp) run.signIn(PerMeJobsTest.A, "11111111");
		shadowOf(tab).getNextStartedActivityForResult();
		shadowOf(tab).getNextStartedActivity();
		return tab;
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

	void click(View row, int id) {
		row.findViewById(id).performClick();
		run.idle();
	}

	void back() {
		run.current.finish();
		run.follow();
		run.idle();
	}
}
