package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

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
		for (JsonObject c : b.contacts.values())
			if (c.has("first-name"))
				names.add(name(c));
		return names;
	}

	/** Each device's backup, by device id: its name, then its contacts' names. */
	public static Map<String, List<String>> backups(LocalServer s, String user) {
		Map<String, List<String>> all = new LinkedHashMap<>();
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

	private static String name(JsonObject c) {
		return c.get("first-name").getAsString() + " " + c.get("last-name").getAsString();
	}

	/** Another device backs up these contacts (backupContacts). */
	public static void backup(LocalServer s, String user, String password, String device, String... contacts) throws Exception {
		String token = new Calls(s).token(user, password);
		JsonArray list = new JsonArray();
		for (String c : contacts)
			list.add(contact(c));
		post(s, token, "backupContacts", "token", token, "deviceId", device, "deviceBrand", "Altro", "deviceModel", "Telefono", "backupName", "Backup " + device, "contactList", list);
	}

	/** Another device syncs: getContactsChanges from the start, then updateContacts with these adds and deletes. */
	public static void sync(LocalServer s, String user, String password, String device, String... contacts) throws Exception {
		String token = new Calls(s).token(user, password);
		String r = post(s, token, "getContactsChanges", "token", token, "callingDeviceId", device, "syncTag", "0");
		Matcher m = Pattern.compile("\"sessionId\":\"([^\"]+)\"").matcher(r);
		m.find();
		JsonArray list = new JsonArray();
		for (String c : contacts) {
			if (!c.startsWith("-")) {
				list.add(contact(c));
				continue;
			}
			for (Map.Entry<String, JsonObject> e : s.phonebook.books.get(user).contacts.entrySet())
				if (e.getValue().has("first-name") && name(e.getValue()).equals(c.substring(1))) {
					JsonObject gone = new JsonObject();
					gone.addProperty("srv-id", e.getKey());
					gone.addProperty("hidden", "y");
					list.add(gone);
				}
		}
		post(s, token, "updateContacts", "token", token, "sessionId", m.group(1), "isChanged", "y", "contactList", list);
	}

	private static JsonObject contact(String c) {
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

	/** A multipart call when a contact list goes with it (as UploaderPhonebook sends it), else a form. */
	@SuppressWarnings("deprecation")
	private static String post(LocalServer s, String token, String service, Object... kv) throws Exception {
		HttpPost p = new HttpPost("http://127.0.0.1:" + s.port() + "/timAddressBook-ws/" + token + "/resources/UserSrv/" + service);
		MultipartEntity e = new MultipartEntity();
		for (int i = 0; i < kv.length; i += 2) {
			if (kv[i + 1] instanceof JsonArray) {
				JsonObject book = new JsonObject(), cl = new JsonObject();
				cl.add("contact-list", (JsonArray) kv[i + 1]);
				book.add("phonebook", cl);
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				try (GZIPOutputStream gz = new GZIPOutputStream(b)) {
					gz.write(book.toString().getBytes(StandardCharsets.UTF_8));
				}
				e.addPart((String) kv[i], new ByteArrayBody(b.toByteArray(), "application/zip", null));
			} else {
				e.addPart((String) kv[i], new StringBody((String) kv[i + 1]));
			}
		}
		p.setEntity(e);
		return new String(EntityUtils.toByteArray(HttpClients.createDefault().execute(p).getEntity()), StandardCharsets.ISO_8859_1);
	}
}
