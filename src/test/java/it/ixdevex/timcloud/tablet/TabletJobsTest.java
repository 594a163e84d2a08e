package it.ixdevex.timcloud.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.ixdevex.timcloud.AppRun;
import it.ixdevex.timcloud.AudioPlaylistActivity;
import it.ixdevex.timcloud.DocumentActivity;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.SingleDocCollectionActivity;
import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.gallery.ui.ImageGridActivity;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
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
		run.await(() -> text(main, R.id.mycloud_foto_cnt).equals("2 raccolte") && tile(main, R.id.details_photo_1_M1).length() > 0);
		assertEquals(List.of("1 raccolta", "1 raccolta", "1 raccolta"), List.of(text(main, R.id.mycloud_video_cnt),
				text(main, R.id.mycloud_musica_cnt), text(main, R.id.mycloud_documenti_cnt)));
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

		a.upload("mare.png", Peer.png(), "visibilita", "A");
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		run.await(() -> tile(main, R.id.details_photo_1_M1).equals("Generale"));
		assertEquals("Vacanze", tile(main, R.id.details_photo_2_M1));
	}

	@Test
	public void m1Profile() throws Exception {
		Peer a = user(A, "Anna");
		TIMCloudActivity main = home(A);
		shadowOf(main).clickMenuItem(R.id.menu_profile);
		run.idle();
		assertEquals(0, main.getCurrentTab());
		System.out.println("SCREEN " + run.screenText());
		LinearLayout offers = main.findViewById(R.id.ll_offerte_container);
		run.await(() -> offers.getChildCount() > 0);
		System.out.println("SCREEN " + run.screenText());
		((EditText) main.findViewById(R.id.editText2)).setText("Rossi");
		((EditText) main.findViewById(R.id.editText4)).setText("In vacanza");
		main.findViewById(R.id.imageView1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		System.out.println("CAM " + camera.intent + " " + camera.requestCode);
		File out = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		out.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", out);
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
		run.idle();
		main.getActionBar().setSelectedNavigationItem(1);
		run.idle();
		run.await(() -> { try { return a.call("UserSrv/getStorageQuota") != null && Peer.text(login(A), "status") != null && Peer.text(login(A), "status").equals("In vacanza"); } catch (Exception e) { throw new RuntimeException(e); } });
		Document me = login(A);
		System.out.println("ME " + Peer.text(me, "nome") + Peer.text(me, "cognome") + Peer.text(me, "status") + Peer.text(me, "fotoUtente"));
	}

	Document login(String number) throws Exception {
		return Peer.post("http://127.0.0.1:" + run.server.port() + "/TimMobileCloudWs/resources/UserSrv/login", "username", number, "password", PW);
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
