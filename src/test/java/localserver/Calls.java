/*
 * Drives the local server over HTTP with Apache HttpClient, building requests the way the app's
 * tasks do and parsing every answer as an XML Document. login and call post url-encoded forms
 * through post; xml sends a raw body and upload a multipart one. The static helpers then read
 * responseCode and tag texts out of the parsed reply. One client instance serves all calls made
 * through a Calls object.
 */
package localserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Calls to the local server shaped as the app's tasks send them: form POSTs to {cloud}{token}/resources/...
 * with the token also in the form, and httpmime multipart uploads with the file part last.
 */
final class Calls {

	/**
	 * The base URL is built from the server's port and ends in a slash, so service paths are
	 * appended directly.
	 */
	final String cloud;
	private final CloseableHttpClient http = HttpClients.createDefault();

	Calls(LocalServer s) {
		cloud = "http://127.0.0.1:" + s.port() + "/TimMobileCloudWs/";
	}

	Document login(String user, String password) throws Exception {
		// Login goes to the path without a token, as none exists yet.
		return post(cloud + "resources/UserSrv/login", "username", user, "password", password, "clientVersion", "1", "clientAuthentication", "x");
	}

	String token(String user, String password) throws Exception {
		return text(login(user, password), "token");
	}

	Document call(String token, String service, String... kv) throws Exception {
		// The token pair is put first, so kv must hold name-value pairs: call(t, "X", "a", "1")
		// posts token=t&a=1 to {cloud}t/resources/X.
		String[] all = new String[kv.length + 2];
		all[0] = "token";
		all[1] = token;
		System.arraycopy(kv, 0, all, 2, kv.length);
		return post(cloud + token + "/resources/" + service, all);
	}

	Document post(String url, String... kv) throws Exception {
		HttpPost p = new HttpPost(url);
		List<BasicNameValuePair> l = new ArrayList<>();
		for (int i = 0; i < kv.length; i += 2)
			l.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		p.addHeader("Content-Type", "application/x-www-form-urlencoded");
		p.setEntity(new UrlEncodedFormEntity(l, "UTF-8"));
		return parse(http.execute(p));
	}

	/** A raw XML body, as ExportPhonebook sends the address book. */
	Document xml(String token, String service, String body) throws Exception {
		// Only the path carries the token here; the body must include it itself where the service
		// reads it.
		HttpPost p = new HttpPost(cloud + token + "/resources/" + service);
		StringEntity e = new StringEntity(body, "UTF-8");
		e.setContentType("text/xml");
		p.setEntity(e);
		return parse(http.execute(p));
	}

	@SuppressWarnings("deprecation")
	Document upload(String token, String name, byte[] data, String... kv) throws Exception {
		HttpPost p = new HttpPost(cloud + token + "/resources/uploadContent");
		MultipartEntity e = new MultipartEntity();
		e.addPart("token", new StringBody(token));
		for (int i = 0; i < kv.length; i += 2)
			e.addPart(kv[i], new StringBody(kv[i + 1]));
		// The file part is added last, after the token and the fields, keeping the order the app
		// sends.
		e.addPart("contenuto", new ByteArrayBody(data, name));
		p.setEntity(e);
		// This makes the request carry an Expect: 100-continue header, so the server sees it
		// before the body.
		p.getParams().setBooleanParameter("http.protocol.expect-continue", true);
		return parse(http.execute(p));
	}

	HttpResponse get(String url, String range) throws Exception {
		HttpGet g = new HttpGet(url);
		if (range != null)
			g.addHeader("Range", range);
		// The raw response comes back with its body unread, for status, headers and body to be
		// checked.
		return http.execute(g);
	}

	private static Document parse(HttpResponse r) throws Exception {
		try (InputStream in = r.getEntity().getContent()) {
			// Every answer, whatever its status, must be XML, or parse throws.
			return DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().parse(in);
		}
	}

	static int code(Document d) {
		// A root without responseCode gives an empty string and a NumberFormatException.
		return Integer.parseInt(d.getDocumentElement().getAttribute("responseCode"));
	}

	static String text(Document d, String tag) {
		NodeList l = d.getElementsByTagName(tag);
		// Takes the first element with this tag anywhere in the document, or null when there is
		// none.
		return l.getLength() == 0 ? null : l.item(0).getTextContent();
	}

	static List<String> all(Document d, String tag) {
		List<String> out = new ArrayList<>();
		NodeList l = d.getElementsByTagName(tag);
		for (int i = 0; i < l.getLength(); i++)
			out.add(l.item(i).getTextContent());
		return out;
	}

	static byte[] body(HttpResponse r) throws Exception {
		return EntityUtils.toByteArray(r.getEntity());
	}

	static byte[] png(int w, int h) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// A new BufferedImage has all pixels zero, so this is a black w by h PNG.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", b);
		return b.toByteArray();
	}
}
