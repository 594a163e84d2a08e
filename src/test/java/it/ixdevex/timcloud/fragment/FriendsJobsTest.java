/*
 * Robolectric tests of the friends tab, run against the AppRun's local test server. Helpers set up
 * the other side directly over HTTP: call posts form-encoded requests and parses the XML reply,
 * user and befriend create accounts and two-way friend requests, and upload posts a multipart
 * photo. friendsOf then signs the main user in through the app and opens tab 3. Tests drive rows,
 * long-press menus and dialogs through tap, group, choose, name and tick. They check the outcome
 * both in the app's lists and by reading the server back through call.
 */
package it.ixdevex.timcloud.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;

import it.ixdevex.timcloud.AppRun;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.RealTabHost;
import it.ixdevex.timcloud.SingleFriendActivity;
import it.ixdevex.timcloud.gallery.ui.ImageGridActivity;
import it.ixdevex.timcloud.TabApp;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Document;

/** Jobs of the FRIENDS tab: friends and groups, a friend's cloud, quick actions, groups, invitations. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.Spec.class })
public class FriendsJobsTest {

	// JUnit 4 builds a new test instance for every test method, so each test gets its own AppRun,
	// released by close after it.
	private final AppRun run = new AppRun();

	/** The groups of an earlier test are gone with its process. */
	@Before
	public void start() {
		// The circle cache is a static on Utils, so it outlives a test. Without this reset, groups
		// from one test would show in circleNames and the row counts of the next.
		it.ixdevex.timcloud.util.Utils.setCircleData(new java.util.ArrayList<>());
	}

	@After
	public void close() {
		run.close();
	}

	/** A call to the server shaped as the app's tasks send it, for the other user. */
	private Document call(String token, String service, String... kv) {
		try {
			// A non-null token becomes a path segment before resources/; a null token, as in the
			// login call, leaves the segment out.
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + run.server.port() + "/TimMobileCloudWs/"
					+ (token == null ? "" : token + "/") + "resources/" + service).openConnection();
			// The body always starts with token=, and string concatenation writes the text null
			// for a null token. kv holds name, value pairs in order, and only the values are
			// URL-encoded. For example, createCircle with Famiglia posts
			// token=t&nomeCerchia=Famiglia.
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
			// Any I/O failure, HTTP error status or XML parse error becomes an AssertionError. The
			// test fails there, and lambdas passed to run.await need not declare checked
			// exceptions.
			throw new AssertionError(e);
		}
	}

	/** The dialog on screen, the latest shown that still shows, leaving aside the progress ones that come and go. */
	private static android.app.Dialog shown() {
		// Scans from the newest shown dialog back to the oldest. The first one still showing that
		// is not a ProgressDialog wins; the result is null when none is up.
		List<android.app.Dialog> l = ShadowDialog.getShownDialogs();
		for (int i = l.size() - 1; i >= 0; i--)
			if (l.get(i).isShowing() && !(l.get(i) instanceof android.app.ProgressDialog))
				return l.get(i);
		return null;
	}

	/** Waits for a dialog on screen that holds the view with this id. */
	private void awaitDialog(int id) {
		// Holds only when the topmost non-progress dialog contains the id, so an older dialog
		// still open without that view keeps the wait going.
		run.await(() -> shown() != null && shown().findViewById(id) != null);
	}

	/** The texts of the dialog on screen. */
	private static String dialogText() {
		StringBuilder sb = new StringBuilder();
		// Starting at the decor view collects the title, message, list rows and buttons alike.
		texts(shown().getWindow().getDecorView(), sb);
		return sb.toString();
	}

	// Depth-first walk. A hidden view is skipped together with its whole subtree. Any TextView,
	// which includes Buttons and EditTexts, adds its text. An AdapterView adds the string form of
	// each adapter item instead of walking its children, so rows not laid out are still included.
	private static void texts(android.view.View v, StringBuilder sb) {
		if (v.getVisibility() != android.view.View.VISIBLE)
			return;
		if (v instanceof android.widget.TextView)
			sb.append(((android.widget.TextView) v).getText()).append('\n');
		if (v instanceof android.widget.AdapterView)
			for (int i = 0; i < ((android.widget.AdapterView<?>) v).getCount(); i++)
				sb.append(((android.widget.AdapterView<?>) v).getItemAtPosition(i)).append('\n');
		else if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				texts(((android.view.ViewGroup) v).getChildAt(i), sb);
	}

	// Returns the text of the first element with the tag, or null when the reply has none; state
	// depends on that null.
	private static String text(Document d, String tag) {
		return d.getElementsByTagName(tag).getLength() == 0 ? null : d.getElementsByTagName(tag).item(0).getTextContent();
	}

	/** Signs a user in on the server alone; returns {token, id}. */
	private String[] user(String number, String password) throws Exception {
		// The account is added on the server before the login call. createAGroup calls this again
		// for a number that befriend already registered, only to obtain its token.
		run.server.addUser(number, password);
		Document d = call(null, "UserSrv/login", "username", number, "password", password, "clientVersion", "1", "clientAuthentication", "x");
		return new String[] { text(d, "token"), text(d, "idUtente") };
	}

	/** A photo the other user uploads, shared with friends, sent as multipart as UploadTask sends it. */
	private void upload(String token, String name) throws Exception {
		// A 40x30 RGB image, written below as PNG, makes up the file part.
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		// Plain form fields, as name, value pairs, written as parts ahead of the file. Their
		// values are the same for every upload.
		String[] kv = { "token", token, "visibilita", "A", "idRaccolta", "0", "isCopertina", "N" };
		for (int i = 0; i < kv.length; i += 2)
			body.write(("--b0\r\nContent-Disposition: form-data; name=\"" + kv[i] + "\"\r\n\r\n" + kv[i + 1] + "\r\n").getBytes("UTF-8"));
		body.write(("--b0\r\nContent-Disposition: form-data; name=\"contenuto\"; filename=\"" + name
				+ "\"\r\nContent-Type: image/png\r\n\r\n").getBytes("UTF-8"));
		javax.imageio.ImageIO.write(img, "png", body);
		// The closing boundary ends in --, which marks the end of the multipart body.
		body.write("\r\n--b0--\r\n".getBytes("UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + run.server.port() + "/TimMobileCloudWs/" + token
				+ "/resources/uploadContent").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
		try (OutputStream o = c.getOutputStream()) {
			o.write(body.toByteArray());
		}
		// Reading the reply sends the request and waits for it. An error status throws here and
		// fails the test.
		c.getInputStream().close();
	}

	/** Makes Anna friends with each other user; returns her token. */
	private String befriend(String[]... others) throws Exception {
		// befriend can run more than once in a test (browseFriendsAndGroups adds a friend later).
		// Each run calls user for the same number and returns the token it gives.
		String[] anna = user("3331111111", "11111111");
		for (String[] o : others) {
			// Both sides send a request. answerFriendRequests shows that a request from one side
			// only is listed as pending, so both calls are needed before the app lists the pair as
			// friends.
			call(o[0], "friend/requestFriendship", "idContatto", anna[1]);
			call(anna[0], "friend/requestFriendship", "idContatto", o[1]);
		}
		return anna[0];
	}

	/** Makes Anna friends with each other user, signs her in and shows the FRIENDS tab. */
	private ListView friendsOf(String[]... others) throws Exception {
		befriend(others);
		// The same number and password befriend used, so the app signs into the account that holds
		// the friendships.
		TabApp main = (TabApp) run.signIn("3331111111", "11111111");
		// the first-run wizard is left aside
		shadowOf(run.app).clearNextStartedActivities();
		run.awaitStart(main);
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		// Tab 3 is the friends tab; its list and its no-contacts layout are both taken from the
		// main activity.
		ListView list = (ListView) main.findViewById(R.id.contactList);
		android.view.View none = main.findViewById(R.id.noContactsLayout);
		// The && binds tighter than ||, so the wait ends when the list has rows. With no friends
		// passed, it can also end when the no-contacts layout becomes visible.
		run.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
				|| others.length == 0 && none.getVisibility() == android.view.View.VISIBLE);
		return list;
	}

	/** Taps the row of this friend, or long-presses it. */
	private void tap(ListView list, String name, boolean longPress) {
		// A row is matched on the string form of its adapter item. A friend in the address book is
		// found by name; otherwise by phone number.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				// The row view is built by the adapter rather than taken from the list's children,
				// so rows scrolled off screen can still be tapped.
				android.view.View v = list.getAdapter().getView(i, null, list);
				// The long-press listener is called directly. Both paths pass the position i as
				// the id too.
				if (longPress)
					list.getOnItemLongClickListener().onItemLongClick(list, v, i, i);
				else
					list.performItemClick(v, i, i);
				run.idle();
				return;
			}
		throw new AssertionError(name + " not in the list");
	}

	@Test
	public void openAFriendsCloud() throws Exception {
		// Puts DeviceContacts behind the contacts authority, so contact() and the app use the same
		// address book.
		org.robolectric.Robolectric.setupContentProvider(it.ixdevex.timphonebook.DeviceContacts.class, android.provider.ContactsContract.AUTHORITY);
		// Only the first friend goes into the address book. The second is known by number alone,
		// which the end of this test relies on.
		contact("Bruno", "3332222222");
		// Both friends are registered before the upload, so the first can post photos under his
		// own token.
		String[] bruno = user("3332222222", "22222222"), carla = user("3333333333", "33333333");
		upload(bruno[0], "mare.png");
		upload(bruno[0], "monti.png");
		ListView list = friendsOf(bruno, carla);
		// the names come from the address book once it has been read; a list fetched before keeps its friends
		List<it.ixdevex.timcloud.beans.ContactElem> before = it.ixdevex.timcloud.data.ContactSingleton.getInstance().getData();
		shadowOf(run.current).clickMenuItem(R.id.menu_refresh);
		// The wait needs the name on a row and a different list object in ContactSingleton. The
		// earlier object must still hold both friends, as the next assertion checks.
		run.await(() -> rows(list).contains("Bruno") && it.ixdevex.timcloud.data.ContactSingleton.getInstance().getData() != before);
		assertEquals(2, before.size());
		tap(list, "Bruno", false);
		Activity friend = run.next();
		assertTrue(friend instanceof SingleFriendActivity);
		GridView grid = (GridView) friend.findViewById(R.id.gridView1);
		run.await(() -> run.screenText().contains("Nessun video condiviso"));
		// The friend's screen text is expected to begin with the name in upper case.
		assertTrue(run.screenText().startsWith("BRUNO"));
		// the photos tile opens the friend's photos in the gallery
		run.idle();
		// Grid tile 0 is the photos tile. Its click is checked through the intent the shadow
		// recorded, so the gallery is never actually launched.
		grid.getAdapter().getView(0, null, grid).performClick();
		Intent gallery = shadowOf(friend).getNextStartedActivity();
		assertEquals(ImageGridActivity.class.getName(), gallery.getComponent().getClassName());
		// call and SMS go to the friend's number
		run.click(R.id.button1);
		Intent call = shadowOf(friend).getNextStartedActivity();
		// Call and SMS use the number as the server holds it, with no spaces: tel:3332222222 and
		// sms:3332222222.
		assertEquals(List.of(Intent.ACTION_CALL, "tel:3332222222"), List.of(call.getAction(), call.getDataString()));
		run.click(R.id.button2);
		assertEquals("sms:3332222222", shadowOf(friend).getNextStartedActivity().getDataString());
		// I like Bruno's status: the likers' list, then my like
		run.click(R.id.like_text);
		// The like first opens a dialog listing likers, empty at this point; the dialog's button1
		// then adds the user's own like.
		awaitDialog(R.id.my_like_layout);
		assertTrue(dialogText().contains(friend.getString(R.string.list_like_empty)));
		shown().findViewById(R.id.button1).performClick();
		// The like is confirmed on the server. The friend's feed, read with his own token, must
		// name the signed-in user's number as telContatto.
		run.await(() -> "3331111111".equals(text(call(bruno[0], "ContentSrv/getFeeds", "idContatto", bruno[1], "feed", "Y"), "telContatto")));
		run.idle();
		// Finishing the friend's screen and following returns to the tabs, where the list can be
		// tapped again.
		friend.finish();
		run.follow();
		// a friend who shares nothing, and is not in the address book: no e-mail to write to
		tap(list, "3333333333", false);
		// With no address-book entry, the second friend's row is tapped by its bare number.
		Activity carlas = run.next();
		run.await(() -> run.screenText().contains("Nessuna foto condivisa"));
		assertEquals(android.view.View.GONE, carlas.findViewById(R.id.button3).getVisibility());
	}

	/** The friend shown in the list under this name. */
	private static it.ixdevex.timcloud.beans.ContactElem row(ListView list, String name) {
		// Returns the adapter's own ContactElem, so callers see the circle list the app keeps on
		// that row.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(String.valueOf(list.getAdapter().getItem(i))))
				return (it.ixdevex.timcloud.beans.ContactElem) list.getAdapter().getItem(i);
		throw new AssertionError(name + " not in the list");
	}

	/** Picks the row at pos in the list of the dialog on screen. */
	private void choose(int pos) {
		// The dialog on screen must hold a listView1; pos indexes its adapter, so each menu
		// position follows the app's menu order.
		ListView lv = (ListView) shown().findViewById(R.id.listView1);
		// The click goes through an adapter-built view, with pos passed as both position and id.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		run.idle();
	}

	/** The ids of the members of Anna's groups, by group name. */
	private java.util.Map<String, List<String>> groups(String token) {
		// Maps each group name to its members' ids. A TreeMap keeps the names sorted; comparing it
		// with Map.of does not depend on that order.
		java.util.Map<String, List<String>> out = new java.util.TreeMap<>();
		// Each listaCerchie element holds one nomeCerchia and one listaContatti per member, read
		// in document order.
		org.w3c.dom.NodeList l = call(token, "CircleSrv/getCircles").getElementsByTagName("listaCerchie");
		for (int i = 0; i < l.getLength(); i++) {
			org.w3c.dom.Element e = (org.w3c.dom.Element) l.item(i);
			List<String> m = new java.util.ArrayList<>();
			for (int k = 0; k < e.getElementsByTagName("listaContatti").getLength(); k++)
				m.add(e.getElementsByTagName("listaContatti").item(k).getTextContent());
			// If two groups share a name, only the last one's members are kept.
			out.put(e.getElementsByTagName("nomeCerchia").item(0).getTextContent(), m);
		}
		return out;
	}

	@Test
	public void quickActionsOnAFriend() throws Exception {
		org.robolectric.Robolectric.setupContentProvider(it.ixdevex.timphonebook.DeviceContacts.class, android.provider.ContactsContract.AUTHORITY);
		// Only the second friend is in the address book, so the first keeps his number as row
		// text.
		contact("Carla", "3333333333");
		String[] bruno = user("3332222222", "22222222"), carla = user("3333333333", "33333333");
		// The token befriend returns is used to create two groups on the server before the app
		// signs in.
		String a = befriend(bruno, carla);
		call(a, "CircleSrv/createCircle", "nomeCerchia", "Famiglia");
		call(a, "CircleSrv/createCircle", "nomeCerchia", "Lavoro");
		// With no arguments, friendsOf sends no friend requests, but it still calls user for the
		// main account before the app signs in.
		ListView list = friendsOf();
		Activity main = run.current;
		// The wait after this refresh needs the address-book name on a row.
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		run.await(() -> rows(list).contains("Carla"));
		// Long-press menu positions used below: 0 call, 1 SMS, 2 groups, 3 add to or open in the
		// address book, 4 revoke the friendship.
		tap(list, "3332222222", true);
		choose(0);
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(List.of(Intent.ACTION_CALL, "tel:3332222222"), List.of(call.getAction(), call.getDataString()));
		tap(list, "3332222222", true);
		choose(1);
		assertEquals("sms:3332222222", shadowOf(main).getNextStartedActivity().getDataString());
		// not in the phone's address book: the menu offers to add Bruno; Carla's details open instead
		tap(list, "3332222222", true);
		choose(3);
		// A number missing from the address book gets SHOW_OR_CREATE_CONTACT. A friend in the
		// address book gets VIEW on contacts/1, the only contact inserted in this test.
		assertEquals("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", shadowOf(main).getNextStartedActivity().getAction());
		tap(list, "Carla", true);
		choose(3);
		Intent details = shadowOf(main).getNextStartedActivity();
		assertEquals(List.of(Intent.ACTION_VIEW, "content://com.android.contacts/contacts/1"), List.of(details.getAction(), details.getDataString()));
		// groups: tick both, then untick one
		tap(list, "3332222222", true);
		choose(2);
		// The group checklist shows rows in creation order, Famiglia then Lavoro, as the server
		// assertion that follows confirms.
		ListView lv = (ListView) shown().findViewById(R.id.listView1);
		for (int i = 0; i < 2; i++)
			((android.widget.CheckBox) lv.getAdapter().getView(i, null, lv).findViewById(R.id.checkBox1)).setChecked(true);
		((AlertDialog) shown()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits on the row's own circle list before reading the server.
		run.await(() -> row(list, "3332222222").getCircleList().size() == 2);
		assertEquals(java.util.Map.of("Famiglia", List.of(bruno[1]), "Lavoro", List.of(bruno[1])), groups(a));
		tap(list, "3332222222", true);
		choose(2);
		lv = (ListView) shown().findViewById(R.id.listView1);
		// Reopening the dialog must show the saved membership, with Lavoro's box checked.
		android.widget.CheckBox lavoro = (android.widget.CheckBox) lv.getAdapter().getView(1, null, lv).findViewById(R.id.checkBox1);
		assertTrue(lavoro.isChecked());
		lavoro.setChecked(false);
		((AlertDialog) shown()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run.await(() -> row(list, "3332222222").getCircleList().size() == 1);
		// After unticking, the server keeps the group with an empty member list.
		assertTrue(groups(a).get("Lavoro").isEmpty());
		assertEquals(List.of(bruno[1]), groups(a).get("Famiglia"));
		// revoke the friendship, after the confirmation
		tap(list, "Carla", true);
		// Position 4 opens a confirmation; only its positive button sends the revocation.
		choose(4);
		((AlertDialog) shown()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Checked from the other side first: the former friend's contact list on the server
		// becomes empty, and then the row leaves the list.
		run.await(() -> call(carla[0], "UserSrv/getContactsExtended").getElementsByTagName("contatto").getLength() == 0);
		run.await(() -> !rows(list).contains("Carla"));
	}

	/** Types a name in the dialog on screen and presses its positive button. */
	private void name(String text) {
		// The dialog on screen must be an AlertDialog with editText1. The text is set directly,
		// without key events.
		AlertDialog d = (AlertDialog) shown();
		((android.widget.EditText) d.findViewById(R.id.editText1)).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run.idle();
	}

	// Reads the app's circle cache on Utils in its stored order, which the rename check relies on.
	private static List<String> circleNames() {
		List<String> out = new java.util.ArrayList<>();
		for (it.ixdevex.timcloud.beans.CircleElem c : it.ixdevex.timcloud.util.Utils.getCircleData())
			out.add(c.getNomeCerchia());
		return out;
	}

	@Test
	public void createAGroup() throws Exception {
		// friendsOf registers the main user through befriend. The user call after it only fetches
		// a token for that same account.
		ListView list = friendsOf(user("3332222222", "22222222"));
		String anna = user("3331111111", "11111111")[0];
		// Taken before any group exists. Each new group adds exactly one row, so two groups give
		// rows + 2.
		int rows = list.getAdapter().getCount();
		shadowOf(run.current).clickMenuItem(R.id.menu_add_group);
		name("Famiglia");
		run.await(() -> circleNames().equals(List.of("Famiglia")));
		shadowOf(run.current).clickMenuItem(R.id.menu_add_group);
		name("Lavoro");
		run.await(() -> circleNames().size() == 2);
		assertEquals(java.util.Set.of("Famiglia", "Lavoro"), groups(anna).keySet());
		assertEquals(rows + 2, list.getAdapter().getCount());
		// no name: the app asks for one; a name already used: the server's answer is shown
		shadowOf(run.current).clickMenuItem(R.id.menu_add_group);
		// A name of blanks is refused by the app itself, because its message is read right after
		// the click without waiting.
		name("  ");
		assertEquals(run.current.getString(R.string.genereic_no_name_insert), dialogMessage());
		shadowOf(run.current).clickMenuItem(R.id.menu_add_group);
		// A name that differs only in case is rejected by the server. Its message is shown, and
		// the server still holds two groups.
		name("famiglia");
		run.await(() -> "Esiste gia' un gruppo con questo nome".equals(dialogMessage()));
		assertEquals(2, groups(anna).size());
	}

	private static String dialogMessage() {
		// Null when the dialog has no message view, as with list or custom-layout dialogs.
		android.view.View m = shown().findViewById(android.R.id.message);
		return m == null ? null : String.valueOf(((android.widget.TextView) m).getText());
	}

	/** Taps the row of this group, or long-presses it. */
	private void group(ListView list, String name, boolean longPress) {
		// Only CircleElem items are compared, by group name, so a friend row whose text equals a
		// group name is never picked.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof it.ixdevex.timcloud.beans.CircleElem
					&& name.equals(((it.ixdevex.timcloud.beans.CircleElem) list.getAdapter().getItem(i)).getNomeCerchia())) {
				android.view.View v = list.getAdapter().getView(i, null, list);
				if (longPress)
					list.getOnItemLongClickListener().onItemLongClick(list, v, i, i);
				else
					list.performItemClick(v, i, i);
				run.idle();
				return;
			}
		throw new AssertionError(name + " not in the list");
	}

	/** Ticks the rows at these positions in the checklist of the dialog on screen, and presses OK. */
	private void tick(int... rows) {
		// Boxes are only ever checked here, never unchecked. Positions index the adapter, not the
		// visible children.
		ListView lv = (ListView) shown().findViewById(R.id.listView1);
		for (int i : rows)
			((android.widget.CheckBox) lv.getAdapter().getView(i, null, lv).findViewById(R.id.checkBox1)).setChecked(true);
		((AlertDialog) shown()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run.idle();
	}

	/** Anna's token once she is signed in through the app. */
	private String annaToken() throws Exception {
		// Called only after friendsOf, once the app has signed in.
		return it.ixdevex.timcloud.authentication.service.AuthenticationProxy.getSimpleToken();
	}

	@Test
	public void manageAGroupFromTheList() throws Exception {
		String[] bruno = user("3332222222", "22222222"), carla = user("3333333333", "33333333");
		String anna = user("3331111111", "11111111")[0];
		// Both groups exist on the server before sign-in; friendsOf then sends the friend
		// requests.
		call(anna, "CircleSrv/createCircle", "nomeCerchia", "Lavoro");
		call(anna, "CircleSrv/createCircle", "nomeCerchia", "Calcetto");
		ListView list = friendsOf(bruno, carla);
		String a = annaToken();
		// add both friends
		group(list, "Lavoro", true);
		// Group long-press menu positions: 0 add members, 1 rename, 2 delete.
		choose(0);
		tick(0, 1);
		run.await(() -> groups(a).get("Lavoro").size() == 2);
		// Compared as sets, since the server's member order is not fixed by this test.
		assertEquals(java.util.Set.of(bruno[1], carla[1]), new java.util.HashSet<>(groups(a).get("Lavoro")));
		// rename it; an empty name is refused by the app
		group(list, "Lavoro", true);
		choose(1);
		name("");
		assertEquals(run.current.getString(R.string.genereic_no_name_insert), dialogMessage());
		group(list, "Lavoro", true);
		choose(1);
		name("Ufficio");
		// The renamed group keeps its place ahead of Calcetto in the app's cache.
		run.await(() -> circleNames().equals(List.of("Ufficio", "Calcetto")));
		assertTrue(groups(a).containsKey("Ufficio"));
		// delete the other one
		group(list, "Calcetto", true);
		// Delete takes effect with no confirmation dialog to press.
		choose(2);
		run.await(() -> circleNames().equals(List.of("Ufficio")));
		assertEquals(java.util.Set.of("Ufficio"), groups(a).keySet());
	}

	@Test
	public void manageTheMembersOfAGroup() throws Exception {
		String[] bruno = user("3332222222", "22222222"), carla = user("3333333333", "33333333");
		String anna = befriend(bruno, carla);
		call(anna, "CircleSrv/createCircle", "nomeCerchia", "Famiglia");
		call(anna, "CircleSrv/createCircle", "nomeCerchia", "Lavoro");
		// The first idCerchia in the reply is taken as Famiglia, the first group created.
		String famiglia = call(anna, "CircleSrv/getCircles").getElementsByTagName("idCerchia").item(0).getTextContent();
		// Both members are added in one call, their ids joined with *.
		call(anna, "CircleSrv/addUserToCircle", "idCerchia", famiglia, "contatto", bruno[1] + "*" + carla[1]);
		ListView list = friendsOf(bruno, carla);
		String a = annaToken();
		// Both groups must be loaded in the app before a group row is tapped.
		run.await(() -> circleNames().size() == 2);
		// A short tap on a group opens GroupActivity with the group's members.
		group(list, "Famiglia", false);
		Activity g = run.next();
		assertTrue(g instanceof it.ixdevex.timcloud.GroupActivity);
		ListView members = (ListView) g.findViewById(R.id.listView1);
		assertEquals(2, members.getAdapter().getCount());
		// move Bruno to Lavoro
		members.getOnItemLongClickListener().onItemLongClick(members, null, 0, 0);
		// The member's long-press is called with a null view. Menu position 2 moves the member;
		// the group picker that follows uses row 1 for Lavoro. Position 3, used later, removes the
		// member.
		choose(2);
		choose(1);
		// After the move, Famiglia keeps only Carla and Lavoro gains Bruno on the server.
		run.await(() -> members.getAdapter().getCount() == 1);
		assertEquals(List.of(bruno[1]), groups(a).get("Lavoro"));
		assertEquals(List.of(carla[1]), groups(a).get("Famiglia"));
		// remove Carla from Famiglia, then add Bruno back from the menu
		members.getOnItemLongClickListener().onItemLongClick(members, null, 0, 0);
		choose(3);
		run.await(() -> members.getAdapter().getCount() == 0);
		assertTrue(groups(a).get("Famiglia").isEmpty());
		shadowOf(g).clickMenuItem(R.id.menu_add);
		// The add dialog is awaited by its checkbox. With the group now empty, row 0 turns out to
		// be Bruno, as the server check confirms.
		awaitDialog(R.id.checkBox1);
		tick(0);
		run.await(() -> members.getAdapter().getCount() == 1);
		assertEquals(List.of(bruno[1]), groups(a).get("Famiglia"));
		// a member opens the friend's screen
		members.performItemClick(members.getAdapter().getView(0, null, members), 0, 0);
		// Only the recorded intent's class is checked; the friend screen is not opened.
		assertTrue(shadowOf(g).getNextStartedActivity().getComponent().getClassName().endsWith("SingleFriendActivity"));
		// back in the list, the groups are reloaded
		shadowOf(run.app).clearNextStartedActivities();
		g.finish();
		run.follow();
		// The reload shows in the cache: group 0, Famiglia, now holds only Bruno's id.
		run.await(() -> it.ixdevex.timcloud.util.Utils.getCircleData().get(0).getListaContatti().equals(List.of(bruno[1])));
	}

	/** The rows of the FRIENDS list as text: groups by name, then section letters and friends. */
	private static List<String> rows(ListView list) {
		List<String> out = new java.util.ArrayList<>();
		// A null adapter yields an empty list, so this can be polled before the list is filled.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			// Groups give their name and other items their string form. Headers come out empty and
			// sections as a letter, such as 3 for numbers starting with 3.
			out.add(o instanceof it.ixdevex.timcloud.beans.CircleElem ? ((it.ixdevex.timcloud.beans.CircleElem) o).getNomeCerchia() : String.valueOf(o));
		}
		return out;
	}

	/** As drawn, then scrolled down and back: each friend's row on screen is his own and shows his own number. */
	private void ownNumbers(ListView list) {
		// Checks at the start, after scrolling down one list height, and after scrolling back, so
		// reused row views are covered.
		for (int dy : new int[] { 0, list.getHeight(), -list.getHeight() }) {
			list.scrollListBy(dy);
			run.idle();
			for (int i = 0; i < list.getChildCount(); i++)
				if (list.getChildAt(i) instanceof it.ixdevex.timcloud.beans.ContactElem) {
					it.ixdevex.timcloud.beans.ContactElem c = (it.ixdevex.timcloud.beans.ContactElem) list.getChildAt(i);
					assertTrue(c == list.getItemAtPosition(list.getFirstVisiblePosition() + i));
					// The name view used depends on whether contact_first is visible. For these
					// friends, who are not in the address book, either one shows the phone number.
					android.widget.TextView name = (android.widget.TextView) c.findViewById(
							c.findViewById(R.id.contact_first).getVisibility() == android.view.View.VISIBLE ? R.id.nome_contact : R.id.nome_contact_2);
					assertEquals(c.getPhoneNr(), name.getText().toString());
				}
		}
	}

	@Test
	public void browseFriendsAndGroups() throws Exception {
		// The third user is registered now but becomes a friend only later, through befriend.
		String[] bruno = user("3332222222", "22222222"), carla = user("3333333333", "33333333"), dario = user("3474444444", "44444444");
		String anna = befriend(bruno, carla);
		call(anna, "CircleSrv/createCircle", "nomeCerchia", "Famiglia");
		ListView list = friendsOf();
		run.await(() -> rows(list).contains("Famiglia"));
		// Expected order: an empty header, the group, another empty header, section 3, then both
		// friends by number.
		assertEquals(List.of("", "Famiglia", "", "3", "3332222222", "3333333333"), rows(list));
		// a new friend appears on refresh
		befriend(dario);
		// The refresh has to pick up the friendship made after sign-in.
		shadowOf(run.current).clickMenuItem(R.id.menu_refresh);
		run.await(() -> rows(list).contains("3474444444"));
		// a push about friends refreshes the list too, once the refresh before it is over
		befriend(user("3478888888", "88888888"));
		run.await(() -> !it.ixdevex.timcloud.data.ContactSingleton.getInstance().isUpdatingData());
		// A GCM_notification_action broadcast with perMe set to false reloads the list.
		run.app.sendBroadcast(new Intent("GCM_notification_action").putExtra("perMe", false));
		run.await(() -> rows(list).contains("3478888888"));
		ownNumbers(list);
		// offline, the refresh is refused with the app's message
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) run.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app treat the device as offline. The refusal is a toast,
		// read right after the click.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(run.current).clickMenuItem(R.id.menu_refresh);
		assertEquals(run.app.getString(R.string.getfriendstask_errore_rete), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	/** The rows of a tab of the notifications screen, once shown. */
	private ListView tab(Activity notifiche, String tag) {
		// Each tab's fragment is found by its tag, the tab title. Every tab uses the same
		// richiesteContactsList id for its list.
		android.view.View v = ((android.support.v4.app.FragmentActivity) notifiche).getSupportFragmentManager().findFragmentByTag(tag).getView();
		return (ListView) v.findViewById(R.id.richesteContactsList);
	}

	private static List<String> numbers(ListView l) {
		List<String> out = new java.util.ArrayList<>();
		// A null adapter gives an empty list. Items are cast to NotificheContactElem.
		for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++)
			out.add(((it.ixdevex.timcloud.beans.NotificheContactElem) l.getAdapter().getItem(i)).getPhoneNr());
		return out;
	}

	/** The friendship state that the server keeps between Anna and this user, as the user sees it. */
	private String state(String token) {
		// Reads the first stato in the user's contact list. It is null when there is no contact
		// left, as after a refused or withdrawn request. This test file sees A after an acceptance
		// and Q after a new request.
		return text(call(token, "UserSrv/getContactsExtended"), "stato");
	}

	@Test
	public void answerFriendRequests() throws Exception {
		String[] bruno = user("3332222222", "22222222"), carla = user("3333333333", "33333333"), dario = user("3474444444", "44444444");
		String[] anna = user("3331111111", "11111111");
		// Two incoming requests and one outgoing, none answered yet.
		call(bruno[0], "friend/requestFriendship", "idContatto", anna[1]);
		call(carla[0], "friend/requestFriendship", "idContatto", anna[1]);
		call(anna[0], "friend/requestFriendship", "idContatto", dario[1]);
		ListView list = friendsOf();
		TabApp main = (TabApp) run.current;
		android.widget.TextView label = (android.widget.TextView) main.getmTabHost().getTabWidget().getChildTabViewAt(3).findViewById(R.id.tabsText);
		// The tab label counts the two incoming requests.
		run.await(() -> label.getText().toString().equals("FRIENDS (2)"));
		shadowOf(main).clickMenuItem(R.id.menu_new_notif);
		Activity notifiche = run.next();
		assertTrue(notifiche instanceof it.ixdevex.timcloud.NotificheActivityMain);
		// The first action-bar tab shows the same count.
		assertEquals("RICHIESTE (2)", notifiche.getActionBar().getTabAt(0).getText());
		run.await(() -> numbers(tab(notifiche, "RICHIESTE")).size() == 2);
		assertEquals(List.of("3332222222", "3333333333"), numbers(tab(notifiche, "RICHIESTE")));
		// accept Bruno, refuse Carla
		ListView richieste = tab(notifiche, "RICHIESTE");
		((it.ixdevex.timcloud.beans.NotificheContactElem) richieste.getAdapter().getItem(0)).findViewById(R.id.buttonAccetta).performClick();
		// Accepting removes the row from RICHIESTE, and the server marks the friendship A for the
		// requester.
		run.await(() -> numbers(tab(notifiche, "RICHIESTE")).equals(List.of("3333333333")));
		assertEquals("A", state(bruno[0]));
		((it.ixdevex.timcloud.beans.NotificheContactElem) tab(notifiche, "RICHIESTE").getAdapter().getItem(0)).findViewById(R.id.buttonIgnora).performClick();
		// Ignoring deletes the request, so the requester is left with no contact at all.
		run.await(() -> state(carla[0]) == null);
		// the request Anna sent to Dario is pending: she takes it back
		notifiche.getActionBar().setSelectedNavigationItem(2);
		run.idle();
		// Navigation item 2 shows IN SOSPESO, the requests the main user sent.
		run.await(() -> numbers(tab(notifiche, "IN SOSPESO")).equals(List.of("3474444444")));
		((it.ixdevex.timcloud.beans.NotificheContactElem) tab(notifiche, "IN SOSPESO").getAdapter().getItem(0)).findViewById(R.id.buttonIgnora).performClick();
		run.await(() -> state(dario[0]) == null);
		// back in FRIENDS, Bruno is a friend
		shadowOf(run.app).clearNextStartedActivities();
		// The notifications screen is finished and the test follows back to the tabs.
		notifiche.finish();
		run.follow();
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		run.await(() -> rows(list).contains("3332222222"));
		// With no requests left, the label loses its count.
		assertEquals("FRIENDS", label.getText().toString());
	}

	/** Types a number in the invitations' add dialog. */
	private void typeNumber(String number) {
		// Add-dialog positions used by these tests: 0 pick from the address book, 1 all
		// address-book numbers, 2 type a number, 3 e-mail, 4 Facebook.
		run.click(R.id.imgBg);
		choose(2);
		// The number goes into the first EditText found in the dialog's view tree.
		AlertDialog d = (AlertDialog) shown();
		((android.widget.EditText) find(d.getWindow().getDecorView(), android.widget.EditText.class)).setText(number);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run.idle();
	}

	// Pre-order and depth-first: the view itself is tested first, then its children in order.
	// Returns null when nothing matches.
	private static android.view.View find(android.view.View v, Class<?> cls) {
		if (cls.isInstance(v))
			return v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				android.view.View f = find(((android.view.ViewGroup) v).getChildAt(i), cls);
				if (f != null)
					return f;
			}
		return null;
	}

	/** The numbers the server holds as invited by this user. */
	private List<String> invited(String token) {
		List<String> out = new java.util.ArrayList<>();
		// Each username element of the reply is one invited number.
		org.w3c.dom.NodeList l = call(token, "UserSrv/getInvitedUsers").getElementsByTagName("username");
		for (int i = 0; i < l.getLength(); i++)
			out.add(l.item(i).getTextContent());
		return out;
	}

	/** The view is laid out on screen: shown, of some size, inside the window. */
	private static void onScreen(android.view.View v) {
		// Position is relative to the window, and the view must fit wholly inside the root view.
		int[] at = new int[2];
		v.getLocationInWindow(at);
		android.view.View root = v.getRootView();
		assertTrue(v.isShown() && v.getWidth() > 0 && v.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
				&& at[0] + v.getWidth() <= root.getWidth() && at[1] + v.getHeight() <= root.getHeight());
	}

	@Test
	public void invitePeople() throws Exception {
		friendsOf(user("3332222222", "22222222"));
		String anna = annaToken();
		shadowOf(run.current).clickMenuItem(R.id.menu_inviti);
		Activity invita = run.next();
		assertTrue(invita instanceof it.ixdevex.timcloud.InvitaActivity);
		android.widget.LinearLayout listed = (android.widget.LinearLayout) invita.findViewById(R.id.listaInvitati);
		// a friend's number and a number that is not a mobile one are refused
		typeNumber("3332222222");
		// A friend's number is refused with its own message, and nothing is added to the list.
		assertEquals(invita.getString(R.string.invitaactivity_number_already_friend), dialogMessage());
		typeNumber("02 1234");
		assertEquals(invita.getString(R.string.invitaactivity_number_not_valid), dialogMessage());
		assertEquals(0, listed.getChildCount());
		// The +39 prefix and the spaces are stripped, so this number reaches the server as
		// 3475555555.
		typeNumber("+39 347 555 5555");
		typeNumber("3476666666");
		assertEquals(2, listed.getChildCount());
		// the bonus text and the typed numbers show
		onScreen(invita.findViewById(R.id.textView3));
		// Each typed number's row must be laid out inside the window.
		for (int i = 0; i < listed.getChildCount(); i++)
			onScreen(listed.getChildAt(i));
		// Sending is checked in order: both numbers on the server, then the all_ok message.
		shadowOf(invita).clickMenuItem(R.id.menu_invita_action);
		run.await(() -> invited(anna).size() == 2);
		run.await(() -> invita.getString(R.string.invitaactivity_all_ok).equals(dialogMessage()));
		assertEquals(java.util.Set.of("3475555555", "3476666666"), new java.util.HashSet<>(invited(anna)));
	}

	@Test
	public void inviteByMail() throws Exception {
		friendsOf();
		shadowOf(run.current).clickMenuItem(R.id.menu_inviti);
		Activity invita = run.next();
		run.click(R.id.imgBg);
		choose(3);
		// The started intent is a wrapper that carries the mail intent as EXTRA_INTENT, as a
		// chooser does.
		run.await(() -> shadowOf(invita).peekNextStartedActivity() != null);
		Intent mail = shadowOf(invita).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString()
				.contains(invita.getString(R.string.invitaactivity_msg_invito_email_9_13)));
	}

	/** A contact in the phone's address book. */
	private void contact(String given, String phone) throws Exception {
		// One raw contact, with a name row and a phone row, in one batch. Both data rows point
		// back to the raw contact through result index 0.
		java.util.ArrayList<android.content.ContentProviderOperation> ops = new java.util.ArrayList<>();
		ops.add(android.content.ContentProviderOperation.newInsert(android.provider.ContactsContract.RawContacts.CONTENT_URI)
				.withValue(android.provider.ContactsContract.RawContacts.AGGREGATION_MODE, 0).build());
		ops.add(android.content.ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(android.provider.ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(android.provider.ContactsContract.Data.MIMETYPE, android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, given).build());
		ops.add(android.content.ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(android.provider.ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(android.provider.ContactsContract.Data.MIMETYPE, android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
				.withValue(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER, phone).build());
		run.app.getContentResolver().applyBatch(android.provider.ContactsContract.AUTHORITY, ops);
	}

	@Test
	public void peopleYouMayKnow() throws Exception {
		org.robolectric.Robolectric.setupContentProvider(it.ixdevex.timphonebook.DeviceContacts.class, android.provider.ContactsContract.AUTHORITY);
		contact("Elena", "3475555555");
		contact("Franco", "3476666666");
		friendsOf();
		// two people in Anna's address book join the cloud: a refresh shows them
		String[] elena = user("3475555555", "55555555");
		// Both users register after sign-in, so only the refresh can match them against
		// address-book numbers.
		user("3476666666", "66666666");
		android.widget.TextView label = (android.widget.TextView) ((TabApp) run.current).getmTabHost().getTabWidget().getChildTabViewAt(3).findViewById(R.id.tabsText);
		shadowOf(run.current).clickMenuItem(R.id.menu_refresh);
		// With no requests pending, the count in the label is the two new acquaintances.
		run.await(() -> label.getText().toString().equals("FRIENDS (2)"));
		shadowOf(run.current).clickMenuItem(R.id.menu_new_notif);
		Activity n = run.next();
		// no requests, two new acquaintances: their tab opens
		assertEquals(1, ((it.ixdevex.timcloud.NotificheActivityMain) n).getCurrentTab());
		run.await(() -> numbers(tab(n, "CONOSCENTI")).size() == 2);
		assertEquals(List.of("Elena", "Franco"), List.of(((it.ixdevex.timcloud.beans.NotificheContactElem) tab(n, "CONOSCENTI").getAdapter().getItem(0)).getNome(),
				((it.ixdevex.timcloud.beans.NotificheContactElem) tab(n, "CONOSCENTI").getAdapter().getItem(1)).getNome()));
		// ask Elena for friendship, ignore Franco
		((android.view.View) tab(n, "CONOSCENTI").getAdapter().getItem(0)).findViewById(R.id.buttonInvita).performClick();
		// Asking makes the server state Q for the asked user.
		run.await(() -> "Q".equals(state(elena[0])));
		run.await(() -> numbers(tab(n, "CONOSCENTI")).equals(List.of("3476666666")));
		((android.view.View) tab(n, "CONOSCENTI").getAdapter().getItem(0)).findViewById(R.id.buttonIgnora).performClick();
		android.view.View none = ((android.support.v4.app.FragmentActivity) n).getSupportFragmentManager().findFragmentByTag("CONOSCENTI")
				.getView().findViewById(R.id.richieste_empty);
		run.await(() -> none.getVisibility() == android.view.View.VISIBLE);
		// The ignored number is kept in ContactSingleton's ignore list.
		assertTrue(it.ixdevex.timcloud.data.ContactSingleton.getInstance().isIgnored("3476666666"));
	}

	@Test
	public void inviteFacebookFriends() throws Exception {
		// The Facebook class here exposes static FRIENDS and FEED arrays. FRIENDS is filled with
		// three friends, and FEED collects the posts made. Both are emptied in finally, so later
		// tests start with them empty.
		com.facebook.android.Facebook.FRIENDS.put(new org.json.JSONObject().put("id", "101").put("name", "Gino"))
				.put(new org.json.JSONObject().put("id", "102").put("name", "Lia")).put(new org.json.JSONObject().put("id", "103").put("name", "Ugo"));
		try {
			friendsOf();
			shadowOf(run.current).clickMenuItem(R.id.menu_inviti);
			run.next();
			run.click(R.id.imgBg);
			choose(4);
			// after the Facebook login, the friends to invite are chosen: Gino and Ugo, and my own wall
			Activity pick = run.next();
			assertTrue(pick instanceof it.ixdevex.timcloud.facebook.FriendsListFB);
			// The first ListView and first CheckBox in the window are the friend list and the
			// own-wall option.
			ListView people = (ListView) find(pick.getWindow().getDecorView(), ListView.class);
			assertEquals(3, people.getCount());
			// Rows 0 and 2, Gino and Ugo, are checked; Lia is left out.
			people.setItemChecked(0, true);
			people.setItemChecked(2, true);
			((android.widget.CheckBox) find(pick.getWindow().getDecorView(), android.widget.CheckBox.class)).setChecked(true);
			// Every plain Button in the window is clicked in turn.
			for (android.view.View v : buttons(pick.getWindow().getDecorView()))
				v.performClick();
			run.follow();
			run.idle();
			org.json.JSONArray feed = com.facebook.android.Facebook.FEED;
			List<String> to = new java.util.ArrayList<>();
			for (int i = 0; i < feed.length(); i++) {
				// A post with no to field is the own-wall post and is recorded as me. Every post
				// must carry an invite link.
				to.add(feed.getJSONObject(i).optString("to", "me"));
				assertTrue(feed.getJSONObject(i).getString("link").contains("/invite/"));
			}
			// The friends' posts come first, by id, then the wall post.
			assertEquals(List.of("101", "103", "me"), to);
		} finally {
			// Entries are removed from index 0 until each array is empty.
			while (com.facebook.android.Facebook.FRIENDS.length() > 0)
				com.facebook.android.Facebook.FRIENDS.remove(0);
			while (com.facebook.android.Facebook.FEED.length() > 0)
				com.facebook.android.Facebook.FEED.remove(0);
		}
	}

	/** The plain buttons in a view tree (not check boxes). */
	private static List<android.view.View> buttons(android.view.View v) {
		List<android.view.View> out = new java.util.ArrayList<>();
		// An exact class match leaves out subclasses such as CheckBox. AdapterView children are
		// not walked.
		if (v.getClass() == android.widget.Button.class)
			out.add(v);
		if (v instanceof android.view.ViewGroup && !(v instanceof android.widget.AdapterView))
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				out.addAll(buttons(((android.view.ViewGroup) v).getChildAt(i)));
		return out;
	}

	@Test
	public void inviteFromTheAddressBook() throws Exception {
		org.robolectric.Robolectric.setupContentProvider(it.ixdevex.timphonebook.DeviceContacts.class, android.provider.ContactsContract.AUTHORITY);
		// Four address-book entries: a friend, two mobile numbers, and one that the app does not
		// accept, as the final set shows.
		contact("Bruno", "3332222222");
		contact("Gino", "347 101 0101");
		contact("Pino", "06 1234 5678");
		contact("Lia", "+39 348 202 0202");
		friendsOf(user("3332222222", "22222222"));
		String anna = annaToken();
		shadowOf(run.current).clickMenuItem(R.id.menu_inviti);
		Activity invita = run.next();
		// picked from the address book, a friend is refused
		run.click(R.id.imgBg);
		choose(0);
		Intent pick = shadowOf(invita).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick is answered with contacts URI 1, the friend inserted first.
		shadowOf(invita).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(android.net.Uri.withAppendedPath(android.provider.ContactsContract.Contacts.CONTENT_URI, "1")));
		run.idle();
		assertEquals(invita.getString(R.string.invitaactivity_number_already_friend), dialogMessage());
		// all the mobile numbers that are not friends yet
		run.click(R.id.imgBg);
		choose(1);
		android.widget.LinearLayout listed = (android.widget.LinearLayout) invita.findViewById(R.id.listaInvitati);
		// The bulk import lists two numbers, leaving out the friend and the number that is not a
		// mobile one.
		run.await(() -> listed.getChildCount() == 2);
		shadowOf(invita).clickMenuItem(R.id.menu_invita_action);
		run.await(() -> invited(anna).size() == 2);
		// Stored numbers are normalized: 347 101 0101 becomes 3471010101, and +39 348 202 0202
		// becomes 3482020202.
		assertEquals(java.util.Set.of("3471010101", "3482020202"), new java.util.HashSet<>(invited(anna)));
	}
}
