/*
 * Stand-in for the address-book web service (timAddressBook-ws) that the app's timphonebook tasks
 * call: <base><token>/resources/UserSrv/<service>. It keeps, in memory and per user, the profile
 * (sync type, last sync), the sync copy of the address book with its revisions, one named backup
 * per device, and the photos by hash. Form calls answer JSON; restore, changes and thumbnails
 * answer multipart (response, contactList = gzip JSON, thumbnail), as the app's TaskUtils reads them.
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.james.mime4j.parser.MimeTokenStream;

public class PhonebookService implements HttpHandler {

	/** The app's Config.SERVER_DATE_FORMAT. */
	private final SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	/** A sync or restore session lives this long without a call; the app refreshes it every 6 minutes. */
	static final long SESSION_MS = 10 * 60 * 1000;
	private static final List<String> MULTIPART = Arrays.asList("restoreContactList", "restoreThumbnail", "getContactsChanges");
	private static final List<String> FIELDS = Arrays.asList("token", "sessionId", "isChanged", "contactList", "deviceId", "deviceBrand", "deviceModel", "backupName");
	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

	private final LocalServer server;
	final Map<String, Book> books = new HashMap<>();

	static class Backup {
		String brand, model, name;
		Date date = new Date();
		JsonArray contacts;
	}

	/** One user's address book. */
	static class Book {
		String syncType = "ma";
		Date lastSync = new Date();
		/** rev: current revision (the syncTag); baseRev: revision at which the copy was last replaced. */
		int rev, baseRev, nextId;
		/** srv-id -> contact, {"srv-id","hidden":"y"} once deleted; revs: revision of its last change. */
		final Map<String, JsonObject> contacts = new LinkedHashMap<>();
		final Map<String, Integer> revs = new HashMap<>();
		final Map<String, Backup> backups = new LinkedHashMap<>();
		final Map<String, byte[]> photos = new HashMap<>();
		final Map<String, Long> restoreSessions = new HashMap<>();
		String lockSession, lockDevice;
		long lockUntil;
	}

	public PhonebookService(LocalServer server) {
		this.server = server;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String[] p = ex.getRequestURI().getPath().split("/");
			if (p.length != 6) {
				send(ex, 404, "text/plain", new byte[0]);
				return;
			}
			String user = server.userForToken(p[2]);
			if (user == null) {
				send(ex, 401, "text/plain", new byte[0]);
				return;
			}
			Map<String, byte[]> out = new LinkedHashMap<>();
			JsonObject r;
			try {
				Map<String, byte[]> in = read(ex);
				synchronized (this) {
					r = call(p[5], user, in, out);
				}
			} catch (Exception e) {
				e.printStackTrace();
				out.clear();
				r = code(-50, "Errore interno del server");
			}
			if (r == null) {
				send(ex, 404, "text/plain", new byte[0]);
			} else if (!MULTIPART.contains(p[5])) {
				send(ex, 200, "application/json; charset=UTF-8", r.toString().getBytes(StandardCharsets.UTF_8));
			} else {
				Map<String, byte[]> parts = new LinkedHashMap<>();
				parts.put("response", r.toString().getBytes(StandardCharsets.UTF_8));
				parts.putAll(out);
				String boundary = "pb" + UUID.randomUUID().toString().replace("-", "");
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				for (Map.Entry<String, byte[]> e : parts.entrySet()) {
					body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
							+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
					body.write(e.getValue());
					body.write("\r\n".getBytes(StandardCharsets.US_ASCII));
				}
				body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
				send(ex, 200, "multipart/form-data; boundary=" + boundary, body.toByteArray());
			}
		} finally {
			ex.close();
		}
	}

	private JsonObject call(String service, String user, Map<String, byte[]> in, Map<String, byte[]> out) throws IOException {
		Book b = books.get(user);
		long now = System.currentTimeMillis();
		if (service.equals("backupContacts"))
			return backup(user, b, in);
		if (!Arrays.asList("getProfile", "setProfile", "restoreContactList", "restoreThumbnail", "getContactsChanges", "updateContacts", "abortSync").contains(service))
			return null;
		if (b == null)
			return code(-27, "Utente non inizializzato");
		switch (service) {
		case "getProfile": {
			JsonObject r = ok();
			r.addProperty("serverSyncTag", String.valueOf(b.rev));
			r.addProperty("syncType", b.syncType);
			r.addProperty("lastSyncDate", date.format(b.lastSync));
			r.addProperty("syncContacts", String.valueOf(visible(b).size()));
			JsonArray list = new JsonArray();
			for (Map.Entry<String, Backup> e : b.backups.entrySet()) {
				Backup k = e.getValue();
				JsonObject o = new JsonObject();
				o.addProperty("deviceId", e.getKey());
				o.addProperty("deviceBrand", k.brand);
				o.addProperty("deviceModel", k.model);
				o.addProperty("backupName", k.name);
				o.addProperty("backupDate", date.format(k.date));
				o.addProperty("backupSize", String.valueOf(k.contacts.size()));
				list.add(o);
			}
			r.add("backupList", list);
			return r;
		}
		case "setProfile":
			b.syncType = s(in, "syncType");
			return ok();
		case "abortSync":
			if (s(in, "sessionId").equals(b.lockSession))
				b.lockSession = null;
			return ok();
		case "restoreThumbnail": {
			String session = s(in, "sessionId");
			if (session.equals(b.lockSession) && b.lockUntil > now) {
				b.lockUntil = now + SESSION_MS;
			} else if (b.restoreSessions.getOrDefault(session, 0L) > now) {
				b.restoreSessions.put(session, now + SESSION_MS);
				if (s(in, "isLast").equals("y"))
					b.restoreSessions.remove(session);
			} else {
				return code(-26, "Sessione scaduta");
			}
			byte[] photo = b.photos.get(s(in, "thumbnailId"));
			if (photo == null)
				return code(-1, "Foto non trovata");
			out.put("thumbnail", photo);
			JsonObject r = ok();
			r.addProperty("sessionId", session);
			return r;
		}
		}
		// The rest touches the sync copy: refused while another device holds the lock.
		String device = s(in, "callingDeviceId");
		if (b.lockSession != null && b.lockUntil > now && !service.equals("updateContacts") && !device.equals(b.lockDevice))
			return code(-25, "Rubrica in uso da un altro dispositivo");
		if (service.equals("restoreContactList")) {
			if (s(in, "restoreType").equals("c")) {
				Backup k = b.backups.get(s(in, "deviceId"));
				if (k == null)
					return code(-1, "Backup non trovato");
				b.contacts.clear();
				b.baseRev = ++b.rev;
				for (JsonElement c : k.contacts)
					put(b, c.getAsJsonObject().deepCopy());
				b.lastSync = new Date();
			}
			String session = UUID.randomUUID().toString();
			b.restoreSessions.put(session, now + SESSION_MS);
			out.put("contactList", phonebook(visible(b)));
			JsonObject r = ok();
			r.addProperty("syncTag", String.valueOf(b.rev));
			r.addProperty("sessionId", session);
			return r;
		}
		if (service.equals("getContactsChanges")) {
			b.lockSession = UUID.randomUUID().toString();
			b.lockDevice = device;
			b.lockUntil = now + SESSION_MS;
			String tag = s(in, "syncTag");
			JsonArray list = new JsonArray();
			boolean reset = false;
			if (tag.equals("") || tag.equals("0")) {
				list = visible(b);
			} else {
				int t = tag.matches("\\d+") ? Integer.parseInt(tag) : -1;
				// A revision from before the copy was replaced (or unknown) can't be brought up to date.
				reset = t < b.baseRev || t > b.rev;
				for (Map.Entry<String, JsonObject> e : b.contacts.entrySet())
					if (!reset && b.revs.get(e.getKey()) > t)
						list.add(e.getValue());
			}
			JsonObject r = ok();
			r.addProperty("isChanged", list.size() > 0 ? "y" : "n");
			r.addProperty("sessionId", b.lockSession);
			r.addProperty("forceReset", reset ? "y" : "n");
			if (list.size() > 0)
				out.put("contactList", phonebook(list));
			return r;
		}
		// updateContacts: only within the session opened by getContactsChanges.
		if (!s(in, "sessionId").equals(b.lockSession) || b.lockUntil <= now)
			return code(-26, "Sessione di sincronizzazione scaduta");
		JsonArray ids = new JsonArray();
		int before = b.rev;
		b.rev++;
		for (Map.Entry<String, byte[]> e : in.entrySet())
			if (!FIELDS.contains(e.getKey()))
				b.photos.put(e.getKey(), e.getValue());
		boolean changed = false;
		if (s(in, "isChanged").equals("y")) {
			for (JsonElement el : contactList(in)) {
				JsonObject c = el.getAsJsonObject();
				String id = str(c, "srv-id");
				if (str(c, "hidden").equals("y")) {
					if (b.contacts.containsKey(id) && !str(b.contacts.get(id), "hidden").equals("y")) {
						JsonObject gone = new JsonObject();
						gone.addProperty("srv-id", id);
						gone.addProperty("hidden", "y");
						b.contacts.put(id, gone);
						b.revs.put(id, b.rev);
						changed = true;
					}
				} else {
					c.addProperty("srv-id", put(b, c.deepCopy()));
					mapping(ids, c);
					changed = true;
				}
			}
		}
		if (!changed)
			b.rev = before;
		b.lockSession = null;
		b.lastSync = new Date();
		JsonObject r = ok();
		r.addProperty("syncTag", String.valueOf(b.rev));
		r.add("phonebook", contactListObject(ids));
		return r;
	}

	/**
	 * Stores the device's named backup (one per device) and its photos. Contacts keep their srv-id
	 * or get a new one. For a user without a profile the backup also becomes the sync copy.
	 */
	private JsonObject backup(String user, Book b, Map<String, byte[]> in) throws IOException {
		boolean first = b == null;
		if (first) {
			b = new Book();
			books.put(user, b);
		}
		Backup k = new Backup();
		k.brand = s(in, "deviceBrand");
		k.model = s(in, "deviceModel");
		k.name = s(in, "backupName");
		k.contacts = new JsonArray();
		JsonArray ids = new JsonArray();
		for (JsonElement el : contactList(in)) {
			JsonObject c = el.getAsJsonObject().deepCopy();
			c.addProperty("srv-id", id(b, str(c, "srv-id")));
			mapping(ids, c);
			c.remove("clt-id");
			k.contacts.add(c);
		}
		b.backups.put(s(in, "deviceId"), k);
		for (Map.Entry<String, byte[]> e : in.entrySet())
			if (!FIELDS.contains(e.getKey()))
				b.photos.put(e.getKey(), e.getValue());
		JsonObject r = ok();
		if (first) {
			b.baseRev = b.rev = 1;
			for (JsonElement c : k.contacts)
				put(b, c.getAsJsonObject().deepCopy());
			r.addProperty("syncTag", "1");
		}
		r.add("phonebook", contactListObject(ids));
		return r;
	}

	/** Stores a contact of the sync copy at the current revision; a new one gets a srv-id. */
	private static String put(Book b, JsonObject c) {
		String id = id(b, str(c, "srv-id"));
		c.addProperty("srv-id", id);
		c.remove("clt-id");
		c.remove("syncTag");
		b.contacts.put(id, c);
		b.revs.put(id, b.rev);
		return id;
	}

	private static JsonArray visible(Book b) {
		JsonArray list = new JsonArray();
		for (JsonObject c : b.contacts.values())
			if (!str(c, "hidden").equals("y"))
				list.add(c);
		return list;
	}

	/** A new srv-id, or the given one (the new ones are kept clear of it). */
	private static String id(Book b, String id) {
		if (id.equals(""))
			return String.valueOf(++b.nextId);
		if (id.matches("\\d{1,9}"))
			b.nextId = Math.max(b.nextId, Integer.parseInt(id));
		return id;
	}

	/** Adds the clt-id/srv-id pair of a contact that the device sent with its own id. */
	private static void mapping(JsonArray ids, JsonObject c) {
		if (str(c, "clt-id").equals(""))
			return;
		JsonObject m = new JsonObject();
		m.addProperty("clt-id", str(c, "clt-id"));
		m.addProperty("srv-id", str(c, "srv-id"));
		ids.add(m);
	}

	private static JsonObject contactListObject(JsonArray list) {
		JsonObject o = new JsonObject();
		o.add("contact-list", list);
		return o;
	}

	private static byte[] phonebook(JsonArray list) throws IOException {
		JsonObject o = new JsonObject();
		o.add("phonebook", contactListObject(list));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
			gz.write(o.toString().getBytes(StandardCharsets.UTF_8));
		}
		return bos.toByteArray();
	}

	private static JsonArray contactList(Map<String, byte[]> in) throws IOException {
		byte[] gz = in.get("contactList");
		if (gz == null)
			return new JsonArray();
		String json = new String(new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes(), StandardCharsets.UTF_8);
		JsonArray list = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("phonebook").getAsJsonArray("contact-list");
		return list == null ? new JsonArray() : list;
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private static String s(Map<String, byte[]> in, String key) {
		byte[] v = in.get(key);
		return v == null ? "" : new String(v, StandardCharsets.UTF_8);
	}

	private static JsonObject ok() {
		return code(0, "OK");
	}

	private static JsonObject code(int code, String desc) {
		JsonObject r = new JsonObject();
		r.addProperty("responseCode", String.valueOf(code));
		r.addProperty("responseDesc", desc);
		return r;
	}

	/** Form fields (urlencoded) or multipart parts, by name. */
	private static Map<String, byte[]> read(HttpExchange ex) throws IOException {
		Map<String, byte[]> in = new LinkedHashMap<>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		InputStream body = ex.getRequestBody();
		if (type != null && type.toLowerCase().startsWith("multipart/")) {
			MimeTokenStream parser = new MimeTokenStream();
			parser.parseHeadless(body, type);
			String name = null;
			try {
				for (int st = parser.getState(); st != MimeTokenStream.T_END_OF_STREAM; st = parser.next()) {
					if (st == MimeTokenStream.T_FIELD && parser.getField().getName().equalsIgnoreCase("Content-Disposition")) {
						Matcher m = NAME.matcher(parser.getField().getBody());
						name = m.find() ? m.group(1) : null;
					} else if (st == MimeTokenStream.T_BODY && name != null) {
						in.put(name, parser.getInputStream().readAllBytes());
					}
				}
			} catch (org.apache.james.mime4j.MimeException e) {
				throw new IOException(e);
			}
		} else {
			for (String pair : new String(body.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					in.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8").getBytes(StandardCharsets.UTF_8));
			}
		}
		return in;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
