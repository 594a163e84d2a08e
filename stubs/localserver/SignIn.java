/*
 * Local stand-in server for the app's web services: sign-in. A plain stand-in over the users the
 * server knows (given at start or registered here): login method choice, number and password login
 * and its refresh, the SIM list and operator (DCA) login, the line's number lookup, the mobile
 * identification with its nonce, first and later mobile logins by userHash, registration, the web
 * account's login page and its one-time ticket, and the client-version check (-20).
 */
package localserver;

import localserver.LocalServer.Fail;
import localserver.LocalServer.Req;
import localserver.LocalServer.Xml;

import java.util.UUID;

final class SignIn {

	private final LocalServer s;

	SignIn(LocalServer s) {
		this.s = s;
		s.on("UserSrv/authConf", (r, x) -> x.attrs = " authCode=\"" + s.authCode + "\"", true);
		s.on("UserSrv/login", (r, x) -> login(r, x, line(account(r))), true);
		s.on("UserSrv/loginDCA", this::dca, true);
		s.on("UserSrv/deviceNumber", this::number, true);
		s.on("UserSrv/userIdentification", this::identify, true);
		s.on("UserSrv/userFirstLogin", this::firstLogin, true);
		s.on("UserSrv/userLogin", (r, x) -> login(r, x, byHash(r.p("userHash"))), true);
		s.on("UserSrv/register", this::register, true);
		s.on("UserSrv/timPersonal", (r, x) -> x.page = page(""), true);
		s.on("UserSrv/timPersonalAccess", this::webAccess, true);
		s.on("UserSrv/loginTimPersonal", (r, x) -> {
			String number = s.nonces.remove(String.valueOf(r.ex.getRequestURI().getQuery()).replaceFirst(".*ticket=", ""));
			if (number == null)
				throw new Fail(-102, "Accesso web scaduto");
			login(r, x, s.db.byNumber(number));
		}, true);
	}

	/** -20 when the client is older than the server's minClientVersion. */
	private void version(Req r) {
		String[] a = String.valueOf(r.p("clientVersion")).split("\\."), b = s.minClientVersion == null ? new String[0] : s.minClientVersion.split("\\.");
		for (int i = 0; i < b.length; i++) {
			int d = (i < a.length && a[i].matches("\\d+") ? Integer.parseInt(a[i]) : 0) - Integer.parseInt(b[i]);
			if (d > 0)
				return;
			if (d < 0)
				throw new Fail(-20, "Questa versione dell'app non è più supportata: aggiornala dallo store");
		}
	}

	/** The user of the SIM chosen at the operator account's last login, else the account's own. */
	private Store.User line(Store.User u) {
		return u.sim == null ? u : s.db.byNumber(u.sim);
	}

	/** The web account's login page, with an error line. */
	private static String page(String error) {
		return "<html><body><h3>Accedi con il tuo account web</h3><p>" + Xml.esc(error) + "</p><form method=\"post\" action=\"timPersonalAccess\">"
				+ "<input name=\"username\" placeholder=\"Numero\"><input name=\"password\" type=\"password\" placeholder=\"Password\">"
				+ "<input type=\"submit\" value=\"Accedi\"></form></body></html>";
	}

	/** The page's form: right credentials lead to the final address, with a one-time ticket. */
	private void webAccess(Req r, Xml x) {
		Store.User u = s.db.byNumber(r.p("username"));
		if (u == null || u.password == null || !u.password.equals(String.valueOf(r.p("password")).trim())) {
			x.page = page("Numero o password non corretti");
			return;
		}
		String t = UUID.randomUUID().toString();
		s.nonces.put(t, u.number);
		r.ex.getResponseHeaders().set("Location", r.base() + LocalServer.ROOT + "resources/UserSrv/loginTimPersonal?ticket=" + t);
		x.status = 303;
		x.page = "";
	}

	private Store.User account(Req r) {
		Store.User u = s.db.byNumber(r.p("username"));
		if (u == null || u.password == null || !u.password.equals(String.valueOf(r.p("password")).trim()))
			throw new Fail(-3, "Numero o password non corretti");
		return u;
	}

	/** The login answer that the app's parseLoginResponse reads. */
	void login(Req r, Xml x, Store.User u) {
		version(r);
		String base = r.base() + LocalServer.ROOT;
		x.el("idUtente", u.id).el("token", s.newToken(u)).el("tokenDuration", s.tokenMillis)
				.el("nome", u.nome).el("cognome", u.cognome).el("nickname", u.nickname).el("status", u.status)
				.el("fotoUtente", u.photo).el("fotoUtenteSd", u.photo).el("fotoUtenteHd", u.photo)
				.el("dataModifica", Store.date(u.modified)).el("tipoProfilo", u.offer.equals("Free_Base") ? "FREE" : "PREMIUM")
				.el("likeStatusCnt", Store.votes(u.votes, "L")).el("likeNotStatusCnt", Store.votes(u.votes, "N"))
				.el("defaultBaseUrl", base + "content/").el("facebookBaseUrl", base + "public/").el("sharingUrl", base + "share/")
				.el("idRaccoltaDefault", "0").el("user_state", u.inactive ? "INACTIVE" : "ACTIVE")
				.el("inactive_message_after_login", u.inactive ? "Il tuo account è disattivo: riattivalo entro <x> giorni per non perdere i tuoi contenuti." : null)
				.el("days_to_include_within_inactive_message", u.inactive ? 30 : null)
				.el("inactive_message_for_blocking", u.inactive ? "Il tuo account è disattivo: riattivalo per caricare nuovi contenuti." : null);
	}

	/** Without phoneNumber: the account's SIMs and a login on it; with one, a login on that SIM's line. */
	private void dca(Req r, Xml x) {
		Store.User u = account(r);
		String sim = r.p("phoneNumber");
		u.sim = null;
		if (sim == null || sim.isEmpty()) {
			x.el("sim", u.number);
			for (String n : u.sims)
				x.el("sim", n);
		} else if (!Store.norm(sim).equals(Store.norm(u.number))) {
			if (u.sims.stream().noneMatch(n -> Store.norm(n).equals(Store.norm(sim))))
				throw new Fail(-3, "SIM non associata all'account");
			u.sim = sim;
		}
		login(r, x, line(u));
	}

	private void number(Req r, Xml x) {
		if (s.line == null)
			throw new Fail(-1, "Numero non identificabile su questa connessione");
		x.el("msisdn", s.line);
	}

	/** Success is HTTP 303 without Location, carrying the line's number and a one-time nonce. */
	private void identify(Req r, Xml x) {
		number(r, x);
		String nonce = UUID.randomUUID().toString();
		s.nonces.put(nonce, s.line);
		x.el("nonce", nonce);
		x.status = 303;
	}

	private void firstLogin(Req r, Xml x) {
		String number = s.nonces.remove(String.valueOf(r.p("nonce")));
		if (number == null)
			throw new Fail(-102, "Identificazione scaduta");
		Store.User u = s.db.byNumber(number);
		if (u == null)
			throw new Fail(-101, "Utente non registrato");
		x.el("userHash", u.hash);
		login(r, x, u);
	}

	private Store.User byHash(String hash) {
		for (Store.User u : s.db.users.values())
			if (u.hash.equals(hash))
				return u;
		throw new Fail(-101, "Utente non riconosciuto");
	}

	/** Creates the account or sets its password; invitations to the number count as accepted. */
	private void register(Req r, Xml x) {
		String n = r.p("username"), pw = r.p("password");
		if (Store.norm(n).isEmpty() || pw == null || pw.trim().isEmpty())
			throw new Fail(-1, "Numero e password sono obbligatori");
		Store.User u = s.user(n);
		u.password = pw.trim();
		for (Store.User o : s.db.users.values())
			if (o.book.containsKey(Store.norm(n)) && o != u && o.matched.add(u.id))
				s.db.count(o.id, 'R');
		for (Store.Invite i : s.db.invites)
			if (Store.norm(i.number).equals(Store.norm(n)))
				i.state = "A";
		x.text = "Registrazione completata";
	}
}
