/*
 * Local stand-in server for the app's web services, on the JDK's com.sun.net.httpserver: the cloud
 * under /TimMobileCloudWs/, the album-cover lookup under /cd/ and the address book under
 * /timAddressBook-ws/. This class starts and stops it, routes the calls, writes the XML envelope and
 * keeps the users and their tokens; each service area is a class beside it.
 * Run: java -cp <classes and libraries> localserver.LocalServer [port=8089] [number:password ...]
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalServer {

	static final String ROOT = "/TimMobileCloudWs/";

	/** One call: its form fields or parts, its raw body, the caller once signed in. */
	static final class Req {
		final HttpExchange ex;
		final Map<String, List<String>> form = new HashMap<>();
		final Map<String, String> fileNames = new HashMap<>();
		final Map<String, byte[]> files = new HashMap<>();
		byte[] body;
		String token;
		Store.User user;

		Req(HttpExchange ex) {
			this.ex = ex;
		}

		String p(String k) {
			List<String> l = form.get(k);
			return l == null || l.isEmpty() ? null : l.get(0);
		}

		/** The values of a field sent repeated or joined with '*'. */
		List<String> all(String k) {
			List<String> out = new ArrayList<>();
			for (String v : form.getOrDefault(k, List.of()))
				for (String s : v.split("\\*"))
					if (!s.isEmpty())
						out.add(s);
			return out;
		}

		int num(String k, int def) {
			try {
				return Integer.parseInt(p(k).trim());
			} catch (Exception e) {
				return def;
			}
		}

		/** scheme://host:port as the caller reached this server. */
		String base() {
			return "http://" + ex.getRequestHeaders().getFirst("Host");
		}

		void add(String k, String v) {
			form.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
		}
	}

	/** A service answer other than success: its responseCode and text. */
	static final class Fail extends RuntimeException {
		final int code;

		Fail(int code, String text) {
			super(text);
			this.code = code;
		}
	}

	/** The answer of a call: the envelope with its payload elements, flat under result. */
	static final class Xml {
		int status = 200, code = 0;
		String text = "OK", attrs = "";
		/** A web page to send instead of the envelope. */
		String page;
		final StringBuilder b = new StringBuilder();

		Xml el(String tag, Object v) {
			if (v != null)
				b.append('<').append(tag).append('>').append(esc(v)).append("</").append(tag).append('>');
			return this;
		}

		Xml raw(String xml) {
			b.append(xml);
			return this;
		}

		Xml open(String tag) {
			b.append('<').append(tag).append('>');
			return this;
		}

		Xml close(String tag) {
			b.append("</").append(tag).append('>');
			return this;
		}

		String doc() {
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result responseCode=\"" + code + "\"" + attrs
					+ "><responseDescription lang=\"it\">" + esc(text) + "</responseDescription>" + b + "</result>";
		}

		static String esc(Object o) {
			return o.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}
	}

	interface Op {
		void run(Req r, Xml x) throws Exception;
	}

	record Token(String user, long end) {}

	final Store db;
	/** Token lifetime in ms, as the login answer announces it. */
	public long tokenMillis = 3600000;
	/** The login methods that authConf announces (000 number and password, 010 operator login). */
	public String authCode = "000";
	/** The number of the mobile line the device is on; null on Wi-Fi, where it can't be identified. */
	public String line;
	/** Clients older than this version are refused with -20 (update needed); null accepts all. */
	public String minClientVersion;

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Map<String, Op> ops = new HashMap<>();
	private final Set<String> open = new HashSet<>();
	private final Map<String, Token> tokens = new HashMap<>();
	final Map<String, String> nonces = new HashMap<>();
	final ContentService content;
	private final CoverService covers;
	final PhonebookService phonebook;

	private LocalServer(int port) throws IOException {
		db = new Store(Files.createTempDirectory("localserver").toFile());
		// the app's pool keeps idle connections as long as it likes and checks none before use: keep them open a day
		System.setProperty("sun.net.httpserver.idleInterval", "86400");
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.setExecutor(pool);
		new SignIn(this);
		content = new ContentService(this);
		new UploadService(this);
		new UserService(this);
		new FriendService(this);
		new ForMeService(this);
		new SearchService(this);
		covers = new CoverService(this);
		http.createContext("/", this::serve);
		http.createContext("/timAddressBook-ws/", phonebook = new PhonebookService(this));
	}

	public static LocalServer start(int port) {
		try {
			LocalServer s = new LocalServer(port);
			s.http.start();
			return s;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdown();
	}

	/** The number of the user signed in with this token, or null when it is unknown or expired. */
	public synchronized String userForToken(String token) {
		Token t = token == null ? null : tokens.get(token);
		return t == null || t.end < System.currentTimeMillis() ? null : db.users.get(t.user).number;
	}

	public synchronized boolean checkPassword(String user, String password) {
		Store.User u = db.byNumber(user);
		return u != null && u.password.equals(password);
	}

	/** Registers a user, or sets the password of a known one; returns the user's id. */
	public synchronized String addUser(String number, String password) {
		Store.User u = user(number);
		u.password = password;
		return u.id;
	}

	/** Marks a purchase as paid: only then does the billing stand-in let the user upgrade. */
	public synchronized void markPaid(String user) {
		db.byNumber(user).paid = true;
	}

	/** Puts an account in the inactive state, or back: an inactive user's uploads are refused (-120). */
	public synchronized void setInactive(String user, boolean inactive) {
		db.byNumber(user).inactive = inactive;
	}

	/** Gives an operator account one more SIM: a line with a user of its own, reached by the account's login. */
	public synchronized void addSim(String account, String sim) {
		db.byNumber(account).sims.add(user(sim).number);
	}

	Store.User user(String number) {
		Store.User u = db.byNumber(number);
		if (u == null) {
			u = new Store.User();
			u.id = db.id();
			u.number = number;
			u.hash = UUID.randomUUID().toString();
			db.users.put(u.id, u);
		}
		return u;
	}

	/** Registers a service call, e.g. "ContentSrv/renameItem"; signedOut for the sign-in calls. */
	void on(String name, Op op, boolean signedOut) {
		ops.put(name, op);
		if (signedOut)
			open.add(name);
	}

	void on(String name, Op op) {
		on(name, op, false);
	}

	String newToken(Store.User u) {
		String t = UUID.randomUUID().toString().replace("-", "");
		tokens.put(t, new Token(u.id, System.currentTimeMillis() + tokenMillis));
		return t;
	}

	private Store.User signedIn(String t) {
		if (t == null || t.isEmpty())
			throw new Fail(-4, "Token assente");
		Token k = tokens.get(t);
		if (k == null)
			throw new Fail(-10, "Token non riconosciuto");
		if (k.end < System.currentTimeMillis())
			throw new Fail(-2, "Token scaduto");
		return db.users.get(k.user);
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			if (path.startsWith(ROOT + "content/")) {
				String[] p = path.substring(ROOT.length() + 8).split("/", 2);
				content.media(ex, userForToken(p[0]) != null, "/" + (p.length > 1 ? p[1] : ""));
				return;
			}
			if (path.startsWith("/cd/")) {
				covers.serve(ex, path.substring(4));
				return;
			}
			if (path.startsWith(ROOT + "public/") || path.startsWith(ROOT + "share/")) {
				content.shared(ex, path.substring(ROOT.length()));
				return;
			}
			int i = path.indexOf("/resources/");
			Op op = path.startsWith(ROOT) && i >= ROOT.length() - 1 ? ops.get(path.substring(i + 11)) : null;
			if (op == null) {
				send(ex, 404, "text/plain", "Non trovato".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Req r = read(ex);
			r.token = i >= ROOT.length() ? URLDecoder.decode(path.substring(ROOT.length(), i), StandardCharsets.UTF_8) : "";
			if (r.token.isEmpty() && r.p("token") != null)
				r.token = r.p("token");
			Xml x = new Xml();
			synchronized (this) {
				try {
					if (!open.contains(path.substring(i + 11)))
						r.user = signedIn(r.token);
					op.run(r, x);
				} catch (Fail f) {
					x = new Xml();
					x.code = f.code;
					x.text = f.getMessage();
				} catch (Exception e) {
					e.printStackTrace();
					x = new Xml();
					x.code = -1;
					x.text = "Errore del server: " + e;
				}
			}
			send(ex, x.status, x.page != null ? "text/html; charset=UTF-8" : "text/xml; charset=UTF-8",
					(x.page != null ? x.page : x.doc()).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(body);
		}
	}

	/** Reads the body: multipart parts, a form (whatever its Content-Type says), or raw XML. */
	private static Req read(HttpExchange ex) throws IOException {
		Req r = new Req(ex);
		r.body = ex.getRequestBody().readAllBytes();
		String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
		if (ct.toLowerCase().startsWith("multipart/") && m.find())
			parts(r, m.group(1));
		else if (r.body.length > 0 && r.body[0] != '<')
			for (String kv : new String(r.body, StandardCharsets.UTF_8).split("&")) {
				String[] p = kv.split("=", 2);
				if (!p[0].isEmpty())
					r.add(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
			}
		return r;
	}

	/** multipart/form-data as httpmime sends it: text parts become fields, parts with a filename files. */
	private static void parts(Req r, String boundary) {
		byte[] b = r.body, sep = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int i = find(b, Arrays.copyOfRange(sep, 2, sep.length), 0);
		while (i >= 0) {
			int start = i + sep.length - 2;
			int head = find(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (b.length < start + 2 || b[start] == '-' || head < 0)
				return;
			int end = find(b, sep, head);
			String h = new String(b, start, head - start, StandardCharsets.ISO_8859_1);
			byte[] data = Arrays.copyOfRange(b, head + 4, end < 0 ? b.length : end);
			Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(h), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(h);
			if (name.find() && file.find()) {
				r.fileNames.put(name.group(1), file.group(1));
				r.files.put(name.group(1), data);
			} else if (name.find(0))
				r.add(name.group(1), new String(data, StandardCharsets.UTF_8));
			i = end < 0 ? -1 : end + 2;
		}
	}

	private static int find(byte[] b, byte[] what, int from) {
		outer: for (int i = Math.max(from, 0); i <= b.length - what.length; i++) {
			for (int k = 0; k < what.length; k++)
				if (b[i + k] != what[k])
					continue outer;
			return i;
		}
		return -1;
	}

	/** Starts the server: "port=N" (8089 by default) and the users it knows as number:password. */
	public static void main(String[] args) {
		int port = 8089;
		List<String[]> users = new ArrayList<>();
		for (String a : args)
			if (a.startsWith("port="))
				port = Integer.parseInt(a.substring(5));
			else if (a.contains(":"))
				users.add(a.split(":", 2));
		LocalServer s = start(port);
		for (String[] u : users)
			s.addUser(u[0], u[1]);
		System.out.println("localserver on http://127.0.0.1:" + s.port() + "/ with " + users.size() + " users, data in " + s.db.dir);
	}
}
