/*
 * Local stand-in server for the app's web services: friend (requests, acceptance, revocation),
 * CircleSrv (groups of friends and the groups or friends a content is shared with) and the
 * invitations (by number or e-mail, the personal link, the invited users with their bonus state).
 */
package localserver;

import localserver.LocalServer.Fail;
import localserver.LocalServer.Req;
import localserver.LocalServer.Xml;
import localserver.Store.Circle;
import localserver.Store.Item;
import localserver.Store.User;

final class FriendService {

	private static final long MONTH = 30L * 24 * 3600 * 1000;

	private final Store db;

	FriendService(LocalServer s) {
		db = s.db;
		s.on("friend/requestFriendship", this::request);
		s.on("friend/revokeFriendship", (r, x) -> {
			User o = db.users.get(r.p("idContatto"));
			if (o == null || !r.user.rel.containsKey(o.id))
				throw new Fail(-100, "Nessuna amicizia o richiesta con questo utente");
			db.unfriend(r.user, o);
		});
		String c = "CircleSrv/";
		s.on(c + "createCircle", (r, x) -> {
			Circle k = new Circle();
			k.id = db.id();
			k.owner = r.user.id;
			k.name = name(r, "nomeCerchia");
			db.circles.put(k.id, k);
		});
		s.on(c + "renameCircle", (r, x) -> circle(r, "idCerchia").name = name(r, "nuovoNomeCerchia"));
		s.on(c + "deleteCircle", (r, x) -> db.circles.remove(circle(r, "idCerchia").id));
		s.on(c + "addUserToCircle", (r, x) -> {
			Circle k = circle(r, "idCerchia");
			for (String id : r.all("contatto")) {
				if (!db.friends(r.user, id))
					throw new Fail(-1, "Si possono aggiungere al gruppo solo gli amici");
				if (!k.members.contains(id))
					k.members.add(id);
			}
		});
		s.on(c + "removeUserFromCircle", (r, x) -> circle(r, "idCerchia").members.remove(r.p("idContatto")));
		s.on(c + "moveUserToCircle", (r, x) -> {
			Circle from = circle(r, "oldIdCerchia"), to = circle(r, "newIdCerchia");
			for (String id : r.all("idContatto"))
				if (from.members.remove(id) && !to.members.contains(id))
					to.members.add(id);
		});
		s.on(c + "getCircles", (r, x) -> {
			for (Circle k : db.circles.values())
				if (k.owner.equals(r.user.id))
					circle(x, k, true);
		});
		s.on(c + "getCirclesByContent", (r, x) -> {
			for (String id : mine(r).circles)
				if (db.circles.containsKey(id))
					circle(x, db.circles.get(id), false);
		});
		s.on(c + "getFriendsByContent", (r, x) -> {
			for (String id : mine(r).users) {
				User o = db.users.get(id);
				if (o == null)
					continue;
				x.open("friendsByContent").el("idContatto", o.id).el("username", o.number);
				ContentService.person(x, o, r.user);
				x.close("friendsByContent");
			}
		});
		s.on("inviteUser", this::invite);
		s.on("inviteGeneral", (r, x) -> x.el("link", r.base() + LocalServer.ROOT + "invite/" + r.user.id));
		s.on("UserSrv/getInvitedUsers", this::invited);
	}

	/** Asks a user for friendship, or accepts the request that user made. */
	private void request(Req r, Xml x) {
		User o = db.users.get(r.p("idContatto"));
		if (o == null || o == r.user)
			throw new Fail(-1, "Utente non trovato");
		String st = r.user.rel.get(o.id);
		if ("Q".equals(st)) {
			r.user.rel.put(o.id, "A");
			o.rel.put(r.user.id, "A");
		} else if (st == null) {
			r.user.rel.put(o.id, "P");
			o.rel.put(r.user.id, "Q");
			db.count(o.id, 'F');
		}
	}

	private String name(Req r, String field) {
		String n = r.p(field) == null ? "" : r.p(field).trim();
		if (n.isEmpty())
			throw new Fail(-1, "Il nome del gruppo e' obbligatorio");
		for (Circle k : db.circles.values())
			if (k.owner.equals(r.user.id) && k.name.equalsIgnoreCase(n))
				throw new Fail(-1, "Esiste gia' un gruppo con questo nome");
		return n;
	}

	private Circle circle(Req r, String field) {
		Circle k = db.circles.get(r.p(field));
		if (k == null || !k.owner.equals(r.user.id))
			throw new Fail(-1, "Gruppo non trovato");
		return k;
	}

	private void circle(Xml x, Circle k, boolean members) {
		x.open("listaCerchie").el("idCerchia", k.id).el("nomeCerchia", k.name).el("tipoCerchia", "U")
				.el("eliminabile", "Y").el("numContatti", k.members.size());
		if (members)
			for (String m : k.members)
				x.el("listaContatti", m);
		x.close("listaCerchie");
	}

	private Item mine(Req r) {
		Item i = db.items.get(r.p("idContenuto"));
		if (i == null || !i.owner.equals(r.user.id))
			throw new Fail(-13, "Contenuto non disponibile");
		return i;
	}

	private static String key(String contact) {
		return contact.contains("@") ? contact.trim().toLowerCase() : Store.norm(contact);
	}

	/** Invites a number or an e-mail address that isn't a user yet. */
	private void invite(Req r, Xml x) {
		String k = key(String.valueOf(r.p("contatto")));
		if (k.isEmpty() || k.equals("null"))
			throw new Fail(-1, "Contatto non valido");
		if (!k.contains("@") && db.byNumber(k) != null)
			throw new Fail(-100, "Il contatto e' gia' un utente");
		for (Store.Invite i : db.invites)
			if (i.from.equals(r.user.id) && key(i.number).equals(k))
				throw new Fail(-101, "Contatto gia' invitato");
		Store.Invite i = new Store.Invite();
		i.from = r.user.id;
		i.number = k;
		db.invites.add(i);
	}

	/** The people the user invited: A accepted (the bonus counts), P pending, S expired. */
	private void invited(Req r, Xml x) {
		x.code = 101;
		x.text = "Nessun invito";
		for (Store.Invite i : db.invites) {
			if (!i.from.equals(r.user.id))
				continue;
			x.code = 0;
			x.text = "OK";
			User o = i.number.contains("@") ? null : db.byNumber(i.number);
			String[] b = r.user.book.get(i.number);
			x.open("contatto").el("username", i.number);
			if (o != null)
				ContentService.person(x, o, r.user);
			else if (b != null)
				x.el("nomeContatto", b[0]).el("cognomeContatto", b[1]);
			x.el("statoInvito", i.state.equals("P") && System.currentTimeMillis() - i.time > MONTH ? "S" : i.state).close("contatto");
		}
	}
}
