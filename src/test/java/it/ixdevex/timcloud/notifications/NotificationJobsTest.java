package it.ixdevex.timcloud.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import it.ixdevex.timcloud.AppRun;
import it.ixdevex.timcloud.RealTabHost;
import it.ixdevex.timcloud.TabApp;
import it.ixdevex.timcloud.contact.ContactService;
import it.ixdevex.timphonebook.DeviceContacts;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Document;

/** The notifications of friends and PER ME: ContactService's polling that posts them, tapping and dismissing them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.Spec.class })
public class NotificationJobsTest {

	private final AppRun run = new AppRun();
	private ContactService polling;

	@After
	public void close() {
		if (polling != null)
			polling.onDestroy();
		run.close();
	}

	/** A call to the server shaped as the app's tasks send it, for another user. */
	private Document call(String token, String service, String... kv) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + run.server.port() + "/TimMobileCloudWs/"
					+ (token == null ? "" : token + "/") + "resources/" + service).openConnection();
			StringBuilder b = new StringBuilder("token=" + token);
			for (int i = 0; i < kv.length; i += 2)
				b.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream o = c.getOutputStream()) {
				o.write(b.toString().getBytes("UTF-8"));
			}
			try (InputStream in = c.getInputStream()) {
				return DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().parse(in);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static String text(Document d, String tag) {
		return d.getElementsByTagName(tag).getLength() == 0 ? null : d.getElementsByTagName(tag).item(0).getTextContent();
	}

	/** Registers a user on the server and signs in there; returns {token, id}. */
	private String[] user(String number, String password) {
		run.server.addUser(number, password);
		Document d = call(null, "UserSrv/login", "username", number, "password", password, "clientVersion", "1", "clientAuthentication", "x");
		return new String[] { text(d, "token"), text(d, "idUtente") };
	}

	/** A contact in the phone's address book. */
	private void contact(String given, String family, String phone) throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.AGGREGATION_MODE, 0).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.GIVEN_NAME, given)
				.withValue(StructuredName.FAMILY_NAME, family).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, phone).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
		run.app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	}

	/** Signs Anna in; returns the main screen. */
	private Activity signIn() {
		Activity main = run.signIn("3331111111", "11111111");
		while (!(main instanceof TabApp))
			main = run.next();
		return main;
	}

	/** Starts the polling service as the main screen asks for it. */
	private ContactService startPolling() {
		Intent start = shadowOf(run.app).getNextStartedService();
		while (start != null && !start.getComponent().getClassName().equals(ContactService.class.getName()))
			start = shadowOf(run.app).getNextStartedService();
		polling = Robolectric.buildService(ContactService.class, start).create().startCommand(0, 1).get();
		return polling;
	}

	@Test
	public void pollingPostsFriendAndPerMeNotifications() throws Exception {
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		String[] bruno = user("3332222222", "22222222");
		user("3475555555", "55555555");
		String[] anna = user("3331111111", "11111111");
		call(bruno[0], "friend/requestFriendship", "idContatto", anna[1]);
		call(anna[0], "friend/requestFriendship", "idContatto", bruno[1]);
		contact("Elena", "Verdi", "347 555 5555");
		signIn();
		NotificationManager nm = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
		startPolling();
		run.await(() -> shadowOf(nm).getNotification(10002) != null);
		Notification n = shadowOf(nm).getNotification(10002);
		System.out.println(shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText());
	}
}
