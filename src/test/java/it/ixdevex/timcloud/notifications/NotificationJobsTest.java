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
import it.ixdevex.timcloud.R;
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
import java.util.List;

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

	/** Signs Anna in; returns the main screen once its start is over. */
	private Activity signIn() {
		Activity main = run.signIn("3331111111", "11111111");
		while (!(main instanceof TabApp) || main.isFinishing())
			main = run.next();
		run.awaitStart((TabApp) main);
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

	/** A photo a user uploads, sent as multipart as UploadTask sends it; returns its id. */
	private String upload(String token, String name) throws Exception {
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		String[] kv = { "token", token, "visibilita", "A", "idRaccolta", "0", "isCopertina", "N" };
		for (int i = 0; i < kv.length; i += 2)
			body.write(("--b0\r\nContent-Disposition: form-data; name=\"" + kv[i] + "\"\r\n\r\n" + kv[i + 1] + "\r\n").getBytes("UTF-8"));
		body.write(("--b0\r\nContent-Disposition: form-data; name=\"contenuto\"; filename=\"" + name
				+ "\"\r\nContent-Type: image/png\r\n\r\n").getBytes("UTF-8"));
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", body);
		body.write("\r\n--b0--\r\n".getBytes("UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + run.server.port() + "/TimMobileCloudWs/" + token
				+ "/resources/uploadContent").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
		try (OutputStream o = c.getOutputStream()) {
			o.write(body.toByteArray());
		}
		try (InputStream in = c.getInputStream()) {
			return text(DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().parse(in), "idContenuto");
		}
	}

	/** Anna's friend Bruno; returns {Bruno's token, Anna's id}. */
	private String[] friend() throws Exception {
		String[] bruno = user("3332222222", "22222222"), anna = user("3331111111", "11111111");
		call(bruno[0], "friend/requestFriendship", "idContatto", anna[1]);
		call(anna[0], "friend/requestFriendship", "idContatto", bruno[1]);
		return new String[] { bruno[0], anna[1] };
	}

	/** Bruno gives Anna a photo. */
	private void gift(String[] friend) throws Exception {
		call(friend[0], "ForMeSrv/giveItem", "idContenuto", upload(friend[0], "mare.png"), "idUtente", friend[1]);
	}

	@Test
	public void pollingPostsFriendAndPerMeNotifications() throws Exception {
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		String[] bruno = friend();
		contact("Elena", "Verdi", "347 555 5555");
		signIn();
		// after Anna has seen her home page, Elena, in her address book, joins the cloud and Bruno sends a gift
		run.awaitLong(() -> texts(run.current.getWindow().getDecorView()).contains(run.app.getString(R.string.no_photo_uploaded_txt)));
		user("3475555555", "55555555");
		gift(bruno);
		NotificationManager nm = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
		startPolling();
		run.await(() -> shadowOf(nm).getNotification(10002) != null);
		run.await(() -> shadowOf(nm).getNotification(20002) != null);
		Notification friends = shadowOf(nm).getNotification(10002), perMe = shadowOf(nm).getNotification(20002);
		assertEquals(run.app.getString(R.string.contact_service_one_notify), shadowOf(friends).getContentText());
		assertEquals(FriendsNotificationActivity.class.getName(), shadowOf(friends.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(run.app.getString(R.string.contact_service_new_content_txt) + " 3332222222", shadowOf(perMe).getContentText());
		assertEquals(PerMeNotificationActivity.class.getName(), shadowOf(perMe.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("true", ContactService.contentObserver.getPreference("PendingNotificaFriends"));
		// dismissing the friends' notification drops its pending mark
		friends.deleteIntent.send();
		run.idle();
		assertEquals(null, ContactService.contentObserver.getPreference("PendingNotificaFriends"));
		// when the screen turns on, what is still pending is posted again
		nm.cancelAll();
		run.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		run.idle();
		assertEquals(run.app.getString(R.string.contact_service_generic_txt), shadowOf(shadowOf(nm).getNotification(20002)).getContentText());
		assertEquals(null, shadowOf(nm).getNotification(10002));
	}

	/** A contact picked on the friends' notifications screen leaves no closed cursor for the screen to requery when it comes back. */
	@Test
	public void inviteAPickedContact() throws Exception {
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		contact("Elena", "Verdi", "347 555 5555");
		Activity screen = run.start(it.ixdevex.timcloud.NotificheActivity.class, null);
		shadowOf(screen).callOnActivityResult(101, Activity.RESULT_OK,
				new Intent().setData(android.content.ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 1)));
		android.app.Dialog inviting = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		run.await(() -> !inviting.isShowing());
		for (android.database.Cursor c : shadowOf(screen).getManagedCursors())
			assertTrue(!c.isClosed());
	}

	/** The poll leaves the quiet hours alone: no friends are fetched then (a poll notes when it fetched them). */
	@Test
	public void pollingKeepsQuietHours() throws Exception {
		friend();
		signIn();
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:00:00Z");
		long now = System.currentTimeMillis(), hour = 3600000L;
		android.content.SharedPreferences sp = run.app.getSharedPreferences(ContactService.SERVICE_PREFS, Context.MODE_PRIVATE);
		Intent quiet = new Intent(run.app, ContactService.class).putExtra("notificationPollingPeriod", hour)
				.putExtra("noPollingFrom", f.format(now)).putExtra("noPollingTo", f.format(now + hour));
		polling = Robolectric.buildService(ContactService.class, quiet).create().startCommand(0, 1).get();
		Thread.sleep(1000);
		run.idle();
		assertEquals(0, sp.getLong("lastPollingTime", 0));
		polling.onStartCommand(quiet.putExtra("noPollingFrom", f.format(now + hour)).putExtra("noPollingTo", f.format(now + 2 * hour)), 0, 2);
		run.await(() -> sp.getLong("lastPollingTime", 0) > 0);
	}

	/** Taps a notification whose intent opens this trampoline, as the service builds it. */
	private Activity tap(Class<? extends Activity> trampoline) {
		Intent i = new Intent(run.app, trampoline).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return run.start(trampoline, i);
	}

	/** The app's process as the system lists it, in the foreground or in the background. */
	private void process(int importance) {
		android.app.ActivityManager.RunningAppProcessInfo p = new android.app.ActivityManager.RunningAppProcessInfo("it.ixdevex.timcloud", 1, null);
		p.importance = importance;
		shadowOf((android.app.ActivityManager) run.app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(java.util.List.of(p));
	}

	/** The screen the user ends on after a tap: the same main screen, open on this tab, and no other started. */
	private void endsOn(TabApp main, int tab) {
		TabApp again = (TabApp) run.next();
		assertEquals(List.of(main, false, tab), List.of(again, again.isFinishing(), again.getmTabHost().getCurrentTab()));
		assertEquals(null, shadowOf(run.app).getNextStartedActivity());
	}

	@Test
	public void tapAFriendsNotification() throws Exception {
		process(android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		// signed out: the polling stops and no screen opens
		assertTrue(tap(FriendsNotificationActivity.class).isFinishing());
		assertEquals(ContactService.class.getName(), shadowOf(run.app).getNextStoppedService().getComponent().getClassName());
		assertEquals(null, shadowOf(run.app).getNextStartedActivity());
		friend();
		TabApp main = (TabApp) signIn();
		shadowOf(run.app).clearNextStartedActivities();
		main.getmTabHost().setCurrentTab(0);
		// the app in the foreground: its main screen comes back on FRIENDS
		tap(FriendsNotificationActivity.class);
		endsOn(main, 3);
		assertEquals(null, new it.ixdevex.timcloud.contact.ContactDbAdapter(run.app).open().getPreference("CallFromNotificaFriends"));
		// the app in the background: it starts again from AppStart
		process(android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
		tap(FriendsNotificationActivity.class);
		assertEquals(it.ixdevex.timcloud.AppStart.class.getName(), shadowOf(run.app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tapAPerMeNotification() throws Exception {
		process(android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		friend();
		TabApp main = (TabApp) signIn();
		shadowOf(run.app).clearNextStartedActivities();
		main.getmTabHost().setCurrentTab(3);
		tap(PerMeNotificationActivity.class);
		endsOn(main, 1);
		assertEquals(null, new it.ixdevex.timcloud.contact.ContactDbAdapter(run.app).open().getPreference("CallFromNotificaPerMe"));
	}

	/** The texts of the views shown in this tree. */
	private static String texts(android.view.View v) {
		if (v.getVisibility() != android.view.View.VISIBLE)
			return "";
		String s = v instanceof android.widget.TextView ? ((android.widget.TextView) v).getText() + "\n" : "";
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				s += texts(((android.view.ViewGroup) v).getChildAt(i));
		return s;
	}
}
