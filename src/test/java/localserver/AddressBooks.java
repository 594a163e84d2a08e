/*
 * Reads the address-book state kept by the local server's phonebook service and db, and acts as a
 * second device of the same user by sending real HTTP calls to the running server. Contact strings
 * become JSON through contact(), and every call goes through post(), which writes a multipart body
 * by hand and gzips any contact list. sync opens a session with lock, then sends updateContacts
 * under it, turning deletions into server ids by looking names up in the current sync copy.
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;


/**
 * The address books that the stand-in holds, for the tests' checks, and another device of the
 * same user, which backs up or syncs with the calls shaped as the app's tasks send them.
 * A contact is "First Last [number]"; in a sync, "-First Last" deletes it.
 */
public final class AddressBooks {

	/** The names in the user's sync copy; null for a user without one. */
	public static List<String> copy(LocalServer s, String user) {
		PhonebookService.Book b = s.phonebook.books.get(user);
		if (b == null)
			return null;
		List<String> names = new ArrayList<>();
		// Only entries that carry a first-name are listed; the rest are skipped, so the list can
		// be shorter than the stored map.
		for (JsonObject c : b.contacts.values())
			if (c.has("first-name"))
				names.add(name(c));
		return names;
	}

	/** Each device's backup, by device id: its name, then its contacts' names. */
	public static Map<String, List<String>> backups(LocalServer s, String user) {
		Map<String, List<String>> all = new LinkedHashMap<>();
		// The user must already have a book here; the LinkedHashMap keeps the backups in the order
		// the service's map yields them.
		for (Map.Entry<String, PhonebookService.Backup> e : s.phonebook.books.get(user).backups.entrySet()) {
			List<String> names = new ArrayList<>();
			names.add(e.getValue().name);
			for (JsonElement c : e.getValue().contacts)
				names.add(name(c.getAsJsonObject()));
			all.put(e.getKey(), names);
		}
		return all;
	}

	/** The user's sync type and the revision of the sync copy; null for a user without a profile. */
	public static String profile(LocalServer s, String user) {
		PhonebookService.Book b = s.phonebook.books.get(user);
		return b == null ? null : b.syncType + " " + b.rev;
	}

	/** The numbers of the user's address book that the cloud keeps for friend matching. */
	public static java.util.Set<String> numbers(LocalServer s, String user) {
		synchronized (s) {
			// The keys are copied into a sorted TreeSet while the lock is held, so callers get a
			// snapshot in number order.
			return new java.util.TreeSet<>(s.db.byNumber(user).book.keySet());
		}
	}

	private static String name(JsonObject c) {
		// Both fields must be present: a contact without last-name makes get return null and this
		// call throw.
		return c.get("first-name").getAsString() + " " + c.get("last-name").getAsString();
	}

	/** Another device backs up these contacts (backupContacts). */
	public static void backup(LocalServer s, String user, String device, String... contacts) throws Exception {
		// A fresh token is issued on each call, so no earlier sign-in is needed.
		String token = s.newToken(s.db.byNumber(user));
		JsonArray list = new JsonArray();
		for (String c : contacts)
			list.add(contact(c));
		post(s, token, "backupContacts", "token", token, "deviceId", device, "deviceBrand", "Altro", "deviceModel", "Telefono", "backupName", "Backup " + device, "contactList", list);
	}

	/** Another device syncs: getContactsChanges from the start, then updateContacts with these adds and deletes. */
	public static void sync(LocalServer s, String user, String device, String... contacts) throws Exception {
		String token = s.newToken(s.db.byNumber(user));
		String session = lock(s, user, device);
		JsonArray list = new JsonArray();
		for (String c : contacts) {
			if (!c.startsWith("-")) {
				list.add(contact(c));
				continue;
			}
			// Every sync-copy contact whose full name matches is hidden, so two contacts with the
			// same name both go; a name that is not found adds nothing to the list.
			for (Map.Entry<String, JsonObject> e : s.phonebook.books.get(user).contacts.entrySet())
				if (e.getValue().has("first-name") && name(e.getValue()).equals(c.substring(1))) {
					JsonObject gone = new JsonObject();
					gone.addProperty("srv-id", e.getKey());
					gone.addProperty("hidden", "y");
					list.add(gone);
				}
		}
		post(s, token, "updateContacts", "token", token, "sessionId", session, "isChanged", "y", "contactList", list);
	}

	/** Another device starts a sync (getContactsChanges) and holds the address book; returns the session. */
	public static String lock(LocalServer s, String user, String device) throws Exception {
		String token = s.newToken(s.db.byNumber(user));
		// The sessionId is cut out of the raw answer with a regex rather than parsed; if the
		// answer holds none, group(1) throws IllegalStateException.
		Matcher m = Pattern.compile("\"sessionId\":\"([^\"]+)\"").matcher(post(s, token, "getContactsChanges", "token", token, "callingDeviceId", device, "syncTag", "0"));
		m.find();
		return m.group(1);
	}

	private static JsonObject contact(String c) {
		// Words are split on single spaces: "Anna Rossi 3331111111" gives first Anna, last Rossi
		// and one mobile phone; words past the third are ignored, and a one-word string throws.
		String[] w = c.split(" ");
		JsonObject o = new JsonObject();
		o.addProperty("src", "phone");
		o.addProperty("hidden", "n");
		o.addProperty("first-name", w[0]);
		o.addProperty("last-name", w[1]);
		if (w.length > 2) {
			JsonObject p = new JsonObject();
			p.addProperty("value", w[2]);
			p.addProperty("type", "mobile");
			JsonArray phones = new JsonArray();
			phones.add(p);
			o.add("phone", phones);
		}
		return o;
	}

	/** A multipart call, as UploaderPhonebook sends it (the contact list gzipped). */
	private static String post(LocalServer s, String token, String service, Object... kv) throws Exception {
		// kv alternates part names and values, each value a String or a JsonArray; the token goes
		// in the path here and in the form through the callers.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + s.port() + "/timAddressBook-ws/" + token + "/resources/UserSrv/" + service).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xyz");
		try (OutputStream out = c.getOutputStream()) {
			for (int i = 0; i < kv.length; i += 2) {
				out.write(("--xyz\r\nContent-Disposition: form-data; name=\"" + kv[i] + "\"\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				if (kv[i + 1] instanceof JsonArray) {
					// A JsonArray is wrapped as {"phonebook":{"contact-list":[...]}} and gzipped;
					// closing the GZIPOutputStream first writes its trailer, without which the
					// bytes taken next would be an incomplete stream.
					JsonObject book = new JsonObject(), cl = new JsonObject();
					cl.add("contact-list", (JsonArray) kv[i + 1]);
					book.add("phonebook", cl);
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					try (GZIPOutputStream gz = new GZIPOutputStream(b)) {
						gz.write(book.toString().getBytes(StandardCharsets.UTF_8));
					}
					out.write(b.toByteArray());
				} else {
					out.write(((String) kv[i + 1]).getBytes(StandardCharsets.UTF_8));
				}
				out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
			}
			// The closing boundary ends the body, and closing the stream before getInputStream
			// sends the request complete.
			out.write("--xyz--\r\n".getBytes(StandardCharsets.US_ASCII));
		}
		try (InputStream in = c.getInputStream()) {
			// ISO-8859-1 maps each byte to one char, so the ASCII regex in lock works whatever
			// bytes come back.
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}
}
