/*
 * Local stand-in server for the app's web services: UserSrv (the people related to the user, the
 * address book for friend matching, counters, storage quota, profile and photo, push registration)
 * and the offers with the profile upgrade. The upgrade is a purchase: this billing stand-in answers
 * unpaid unless a test has marked the user as paid (LocalServer.markPaid).
 */
package localserver;

import localserver.LocalServer.Fail;
import localserver.LocalServer.Req;
import localserver.LocalServer.Xml;
import localserver.Store.User;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class UserService {

	private static final String COUNTERS = "FfriendsCounter MgivenItemsCounter LlikesCounter RregisteredCounter VwantedCounter WwhatsNewCounter";

	private final Store db;

	UserService(LocalServer s) {
		db = s.db;
		String u = "UserSrv/";
		s.on(u + "getContactsExtended", this::contacts);
		s.on(u + "updateContactsExtended", this::addressBook);
		s.on(u + "getCounters", (r, x) -> counters(r.user, x));
		s.on(u + "resetCounters", (r, x) -> {
			if (r.p("counter") != null && !r.p("counter").isEmpty())
				r.user.counters.remove(r.p("counter").charAt(0));
			counters(r.user, x);
		});
		s.on(u + "getStorageQuota", (r, x) -> x.el("quotaStorage", db.used(r.user)).el("quotaMax", db.max(r.user))
				.el("bonus", Store.BONUS).el("maxBonus", Store.MAX_BONUS).el("quotaBonus", db.bonus(r.user)));
		s.on(u + "userDataUpdate", this::profile);
		s.on(u + "sendiOsToken", (r, x) -> r.user.device = "Y".equals(r.p("notifiche")) ? r.p("iOsToken") : null);
		s.on(u + "modifyProfile", (r, x) -> offer(r.user, r.p("idProfile")));
		s.on(u + "upgradeProfile", (r, x) -> offer(r.user, "Premium"));
		s.on("OffertaSrv/listOfferteAttivabili", (r, x) -> {
			for (Map.Entry<String, Long> o : Store.OFFERS.entrySet())
				if (!o.getKey().equals(r.user.offer))
					x.open("offerte").el("idOfferta", o.getKey()).el("maxQuota", o.getValue())
							.el("tipoProfilo", o.getKey().equals("Free_Base") ? "FREE" : "PREMIUM").close("offerte");
		});
	}

	/** Friends (A), requests both ways (Q, P) and registered users in the address book (R). */
	private void contacts(Req r, Xml x) {
		User v = r.user;
		for (User o : db.users.values()) {
			String st = db.rel(v, o);
			if (st == null)
				continue;
			x.open("contatto").el("idContatto", o.id).el("telContatto", o.number).el("stato", st)
					.el("status", o.status).el("nickname", o.nickname);
			ContentService.person(x, o, v);
			x.el("likeStatusCnt", Store.votes(o.votes, "L")).el("likeNotStatusCnt", Store.votes(o.votes, "N"));
			for (Store.Circle c : db.circles.values())
				if (c.owner.equals(v.id) && c.members.contains(o.id))
					x.open("cerchiaContatto").el("idCerchia", c.id).el("nomeCerchia", c.name).close("cerchiaContatto");
			x.close("contatto");
		}
	}

	/** Stores the address book sent as XML; each registered user newly found in it counts once (R). */
	private void addressBook(Req r, Xml x) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		NodeList l = f.newDocumentBuilder().parse(new ByteArrayInputStream(r.body)).getElementsByTagName("contatto");
		for (int k = 0; k < l.getLength(); k++) {
			Element e = (Element) l.item(k);
			String n = Store.norm(text(e, "numero"));
			if (!n.isEmpty())
				r.user.book.put(n, new String[] { text(e, "nome"), text(e, "cognome") });
		}
		for (User o : db.users.values())
			if ("R".equals(db.rel(r.user, o)) && r.user.matched.add(o.id))
				db.count(r.user.id, 'R');
	}

	private static String text(Element e, String tag) {
		NodeList l = e.getElementsByTagName(tag);
		return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
	}

	private void counters(User u, Xml x) {
		for (String c : COUNTERS.split(" "))
			x.el(c.substring(1), u.counters.getOrDefault(c.charAt(0), 0));
	}

	private void profile(Req r, Xml x) throws Exception {
		User u = r.user;
		u.nome = r.p("nome") != null ? r.p("nome") : u.nome;
		u.cognome = r.p("cognome") != null ? r.p("cognome") : u.cognome;
		u.nickname = r.p("nickname") != null ? r.p("nickname") : u.nickname;
		if (r.p("status") != null && !r.p("status").equals(u.status)) {
			u.status = r.p("status");
			u.votes.clear();
			db.news(u, "S", u.id, null, null);
		}
		if (r.files.containsKey("image")) {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(r.files.get("image")));
			if (img == null)
				throw new Fail(-103, "Formato dell'immagine non supportato");
			u.photo = UploadService.picture(db, u.id, img, UploadService.COVER);
			db.news(u, "F", u.id, null, null);
		}
		u.modified = System.currentTimeMillis();
		x.el("fotoUtente", u.photo).el("fotoUtenteSd", u.photo).el("fotoUtenteHd", u.photo);
	}

	/** Activates an offer; a paying one only once the purchase is paid. */
	private void offer(User u, String id) {
		Long q = id == null ? null : Store.OFFERS.get(id);
		if (q == null)
			throw new Fail(-1, "Offerta non disponibile");
		if (!id.equals("Free_Base") && !u.paid)
			throw new Fail(-30, "Pagamento non effettuato: l'offerta non e' stata attivata");
		if (db.used(u) > q + db.bonus(u))
			throw new Fail(-101, "Lo spazio occupato supera quello dell'offerta");
		u.offer = id;
	}
}
