/*
 * JUnit tests that start a LocalServer with one user before each test, drive it through Calls as
 * the app would, and stop it afterwards, so no state carries over between tests. They check
 * response codes and XML fields against the server's own view, such as the user bound to a token.
 * The cover test also reads the HTML cover page with HtmlCleaner and an XPath.
 */
package localserver;

import static localserver.Calls.all;
import static localserver.Calls.code;
import static localserver.Calls.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.http.HttpResponse;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

/** Part 1 of the local server: sign-in, uploads, lists, rename, delete, media files, cover lookup. */
public class CloudServerTest {

	private LocalServer server;
	private Calls c;

	@Before
	public void start() {
		server = LocalServer.start(0);
		server.addUser("3331111111", "12345678");
		c = new Calls(server);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void signInChecksThePasswordAndTokensExpire() throws Exception {
		// A wrong password gives -3; below, an unknown token gives -10, while an expired one gives
		// -2.
		assertEquals(-3, code(c.login("3331111111", "00000000")));
		Document d = c.login("3331111111", "12345678");
		assertEquals("3331111111", server.userForToken(text(d, "token")));
		assertEquals(c.cloud + "content/", text(d, "defaultBaseUrl"));
		assertEquals(0, code(c.call(text(d, "token"), "UserSrv/getCounters")));
		assertEquals(-10, code(c.call("sconosciuto", "UserSrv/getCounters")));
		// With tokenMillis at -1, every token issued afterwards is already expired, so old is
		// refused and no longer maps to a user.
		server.tokenMillis = -1;
		String old = c.token("3331111111", "12345678");
		assertEquals(-2, code(c.call(old, "UserSrv/getCounters")));
		assertNull(server.userForToken(old));
	}

	@Test
	public void registrationAndMobileLogin() throws Exception {
		assertEquals(0, code(c.post(c.cloud + "resources/UserSrv/register", "username", "3339999999", "password", "11223344", "clientVersion", "1")));
		assertTrue(server.checkPassword("3339999999", "11223344"));
		// deviceNumber fails with -1 until the server is given the line the request comes from.
		assertEquals(-1, code(c.post(c.cloud + "resources/UserSrv/deviceNumber", "clientVersion", "1")));
		server.line = "3339999999";
		assertEquals("3339999999", text(c.post(c.cloud + "resources/UserSrv/deviceNumber", "clientVersion", "1"), "msisdn"));
		// sent as UserIdentificationTask does, with HttpURLConnection: success is a 303 without Location
		HttpURLConnection u = (HttpURLConnection) new URL(c.cloud + "resources/UserSrv/userIdentification").openConnection();
		u.setDoOutput(true);
		u.getOutputStream().write("clientVersion=1&clientAuthentication=x".getBytes(StandardCharsets.UTF_8));
		assertEquals(303, u.getResponseCode());
		String body = new String(u.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Cuts the nonce out of the XML body; with no match replaceAll would return the whole body
		// unchanged.
		String nonce = body.replaceAll(".*<nonce>([^<]*)</nonce>.*", "$1");
		Document first = c.post(c.cloud + "resources/UserSrv/userFirstLogin", "nonce", nonce, "clientVersion", "1");
		assertEquals("3339999999", server.userForToken(text(first, "token")));
		// A nonce works once: a second first-login with it gives -102.
		assertEquals(-102, code(c.post(c.cloud + "resources/UserSrv/userFirstLogin", "nonce", nonce, "clientVersion", "1")));
		// The userHash from the first login signs the same user in later, so both answers carry
		// one idUtente.
		Document later = c.post(c.cloud + "resources/UserSrv/userLogin", "userHash", text(first, "userHash"), "clientVersion", "1");
		assertEquals(text(first, "idUtente"), text(later, "idUtente"));
	}

	@Test
	public void uploadListRenameAndDelete() throws Exception {
		Document login = c.login("3331111111", "12345678");
		String t = text(login, "token"), media = text(login, "defaultBaseUrl") + t;
		List<String> opids = all(c.call(t, "OperSrv/getOpidList"), "OPID");
		// getOpidList hands out 21 operation ids; the first tags the upload below.
		assertEquals(21, opids.size());
		byte[] png = Calls.png(400, 300);
		String[] fields = { "visibilita", "P", "idRaccolta", "0", "isCopertina", "N", "OPID", opids.get(0) };
		Document up = c.upload(t, "mare.png", png, fields);
		// Used storage equals the one file's size after the first upload.
		assertEquals(String.valueOf(png.length), text(up, "quotaStorage"));
		// the same operation id again stores nothing twice, and verifyOpid gives back its answer
		assertEquals(text(up, "idContenuto"), text(c.upload(t, "mare.png", png, fields), "idContenuto"));
		Document verify = c.call(t, "OperSrv/verifyOpid", "OPID", opids.get(0));
		assertEquals("2", text(verify, "opStatus"));
		// verifyOpid reports opStatus 2 with two result elements for the finished upload.
		assertEquals(2, verify.getElementsByTagName("result").getLength());

		String[] list = { "tipoContenuto", "i", "tipoOrdinamento", "d", "limitFrom", "0", "limitTo", "100", "public", "N" };
		String coll = text(c.call(t, "ContentSrv/getCollectionByUser", list), "idRaccolta");
		Document items = c.call(t, "ContentSrv/getItemListByCollection", "idRaccolta", coll, "tipoContenuto", "i", "limitTo", "200", "public", "N");
		assertEquals(List.of("mare.png"), all(items, "titolo"));

		// Media URLs are defaultBaseUrl, then the token, then the item's relative path.
		HttpResponse thumb = c.get(media + text(items, "thumbnail"), null);
		assertEquals("image/jpeg", thumb.getFirstHeader("Content-Type").getValue());
		// The 400 by 300 PNG comes back as a JPEG thumbnail 240 pixels wide.
		assertEquals(240, ImageIO.read(new ByteArrayInputStream(Calls.body(thumb))).getWidth());
		// bytes=0-9 is inclusive, so the 206 answer holds the first 10 bytes.
		HttpResponse part = c.get(media + text(items, "uri"), "bytes=0-9");
		assertEquals(206, part.getStatusLine().getStatusCode());
		assertArrayEquals(Arrays.copyOf(png, 10), Calls.body(part));
		// A wrong token in the media path gives 401.
		assertEquals(401, c.get(text(login, "defaultBaseUrl") + "scaduto" + text(items, "uri"), null).getStatusLine().getStatusCode());

		String id = text(up, "idContenuto");
		assertEquals(0, code(c.call(t, "ContentSrv/renameItem", "idContenuto", id, "nome", "spiaggia.png")));
		assertEquals("spiaggia.png", text(c.call(t, "ContentSrv/getItemListByCollection", "idRaccolta", coll, "tipoContenuto", "i"), "titolo"));
		assertEquals(0, code(c.call(t, "ContentSrv/deleteItem", "idContenuto", id)));
		// After the delete the collection is empty, used storage is back to 0, and renaming the
		// removed item gives -13.
		assertEquals(0, all(c.call(t, "ContentSrv/getItemListByCollection", "idRaccolta", coll), "contenuto").size());
		assertEquals("0", text(c.call(t, "UserSrv/getStorageQuota"), "quotaStorage"));
		assertEquals(-13, code(c.call(t, "ContentSrv/renameItem", "idContenuto", id, "nome", "altro.png")));
	}

	@Test
	public void coverLookupFindsTheCoversOfSharedAlbums() throws Exception {
		String t = c.token("3331111111", "12345678");
		String album = text(c.call(t, "ContentSrv/newCollection", "nomeRaccolta", "Estate", "tipoContenuti", "a"), "idRaccolta");
		byte[] song = new byte[300];
		// The ID3v1 block is the last 128 bytes: TAG, then 30-byte title, artist and album fields;
		// the year, comment and genre bytes stay zero.
		byte[] tag = ("TAG" + pad("Onda") + pad("Mina") + pad("Estate")).getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(tag, 0, song, 300 - 128, tag.length);
		c.upload(t, "onda.mp3", song, "visibilita", "A", "idRaccolta", album, "isCopertina", "N");
		// Uploading with isCopertina Y makes this image the album's cover, which the collection
		// list then reports.
		String cover = text(c.upload(t, "copertina.png", Calls.png(800, 800), "visibilita", "P", "idRaccolta", album, "isCopertina", "Y"), "url");
		assertEquals(cover, text(c.call(t, "ContentSrv/getCollectionByUser", "tipoContenuto", "a", "public", "N"), "copertina"));

		// read as SeekACover reads the page
		String base = c.cloud.replace("/TimMobileCloudWs/", "/cd/");
		// The cover page sits beside the cloud service, at /cd/ plus the artist's name, and each
		// li image on it is a cover found.
		Object[] imgs = new HtmlCleaner().clean(new String(Calls.body(c.get(base + "Mina", null)), StandardCharsets.UTF_8))
				.evaluateXPath("/body/div[2]/div/div[2]/div/ul/li[*]/img");
		assertEquals(1, imgs.length);
		HttpResponse img = c.get(((TagNode) imgs[0]).getAttributeByName("src"), null);
		// The 800 by 800 cover is served 600 pixels wide.
		assertEquals(600, ImageIO.read(new ByteArrayInputStream(Calls.body(img))).getWidth());
		// An artist with no album gives a page with no images.
		assertEquals(0, new HtmlCleaner().clean(new String(Calls.body(c.get(base + "Nessuno", null)), StandardCharsets.UTF_8))
				.evaluateXPath("/body/div[2]/div/div[2]/div/ul/li[*]/img").length);
	}

	private static String pad(String s) {
		// Pads with NULs and cuts to exactly 30 characters, the ID3v1 field width: "Mina" gets 26
		// NULs.
		return (s + "\0".repeat(30)).substring(0, 30);
	}
}
