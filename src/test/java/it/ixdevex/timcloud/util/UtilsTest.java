/*
 * Checks two Utils entry points under Robolectric. The first parses a login XML result into a DOM
 * document and passes it, with a preferences editor and an open contacts database, to
 * parseLoginResponse. It then reads back what that call wrote: the user id in the database, the
 * session values in the preferences, and the two base addresses that Utils keeps statically. The
 * second shows that the timcloud.server system property swaps the scheme, host and port of
 * web-service addresses and keeps their path.
 */
package it.ixdevex.timcloud.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;

import it.ixdevex.timcloud.contact.ContactDbAdapter;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	/** The login payload (server-api.md 1.11) becomes the session: prefs, contacts DB and base URLs. */
	@Test
	public void loginResponseBecomesTheSessionState() throws Exception {
		String xml = "<result responseCode=\"0\"><responseDescription>OK</responseDescription>"
				+ "<idUtente>44</idUtente><token>abc</token><tokenDuration>3600000</tokenDuration>"
				+ "<tipoProfilo>PREMIUM</tipoProfilo><likeStatusCnt>3</likeStatusCnt>"
				+ "<defaultBaseUrl>http://127.0.0.1:8089/TimMobileCloudWs/content/</defaultBaseUrl>"
				+ "<sharingUrl>http://127.0.0.1:8089/s/</sharingUrl></result>";
		// The UTF-8 bytes are parsed into a DOM Document, the form parseLoginResponse takes.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = context.getSharedPreferences("timcloud_prefs", 0);
		SharedPreferences.Editor editor = prefs.edit();
		ContactDbAdapter db = new ContactDbAdapter(context);
		db.open();

		assertEquals("44", Utils.parseLoginResponse(context, doc, editor, new Message(), db));
		// The checks below read through prefs, so the values staged on the editor are committed
		// first.
		editor.commit();

		assertEquals("44", db.getPreference("id_user"));
		// The database is closed as soon as its one checked value is read; the remaining checks
		// use the preferences and the Utils statics.
		db.close();
		assertEquals("abc", prefs.getString("token", null));
		assertEquals(3600000, prefs.getInt("tokenDuration", 0));
		// The login time comes from the clock, so only a positive value is required.
		assertTrue(prefs.getLong("loginTime", 0) > 0);
		assertEquals("PREMIUM", prefs.getString("profile_type", null));
		assertEquals(3, prefs.getInt("like_status_count", 0));
		// defaultCollectionID is not in the XML, so this 0 is a value the call sets by itself.
		assertEquals("0", prefs.getString("defaultCollectionID", null));
		assertEquals(Utils.DEFAULT_USER_STATE.toString(), prefs.getString("user_state", null));
		assertEquals("http://127.0.0.1:8089/TimMobileCloudWs/content/", Utils.getContentBaseUrl());
		assertEquals("http://127.0.0.1:8089/s/", Utils.getSharingUrl());
	}

	/** The timcloud.server setting replaces scheme://host[:port] of the named addresses. */
	@Test
	public void serverSettingReplacesTheNamedHost() {
		// The property is process-wide, so its earlier value is saved and restored in finally,
		// even when an assertion fails.
		String saved = System.getProperty("timcloud.server");
		try {
			// With the property cleared, the address keeps its built-in host.
			System.clearProperty("timcloud.server");
			assertEquals("https://cloud.example/TimMobileCloudWs/resources/UserSrv/login", Utils.webServiceUrl());
			System.setProperty("timcloud.server", "http://127.0.0.1:8089");
			assertEquals("http://127.0.0.1:8089/TimMobileCloudWs/resources/UserSrv/login", Utils.webServiceUrl());
			// The override applies to any address given to serverUrl, not only the login one: the
			// host part changes and the /cd/ path stays.
			assertEquals("http://127.0.0.1:8089/cd/", Utils.serverUrl("http://www.seekacover.com/cd/"));
		} finally {
			if (saved != null) {
				System.setProperty("timcloud.server", saved);
			} else {
				System.clearProperty("timcloud.server");
			}
		}
	}
}
