/*
 * Local stand-in server for the app's web services: ForMeSrv. Between friends: give (a copy lands in
 * each recipient's space as a gift, M), suggest (C) and request (V) a content or collection; the
 * for-me list (with the likes and dislikes, L and N, on one's own items and status) and its deletion.
 */
package localserver;

import localserver.LocalServer.Fail;
import localserver.LocalServer.Req;
import localserver.LocalServer.Xml;
import localserver.Store.Coll;
import localserver.Store.Item;
import localserver.Store.Note;
import localserver.Store.User;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

final class ForMeService {

	private final Store db;
	private final ContentService content;

	ForMeService(LocalServer s) {
		db = s.db;
		content = s.content;
		String f = "ForMeSrv/";
		s.on(f + "getContentsForMe", this::list);
		s.on(f + "giveItem", this::give);
		s.on(f + "suggestItem", (r, x) -> {
			Store.Shared t = content.target(r, false);
			for (User u : recipients(r))
				db.note(u, r.user, "C", t instanceof Item ? (Item) t : null, t instanceof Coll ? (Coll) t : null);
		});
		s.on(f + "requestItem", (r, x) -> {
			Store.Shared t = content.target(r, false);
			if (t.owner.equals(r.user.id))
				throw new Fail(-1, "Il contenuto e' gia' tuo");
			db.note(db.users.get(t.owner), r.user, "V", t instanceof Item ? (Item) t : null, t instanceof Coll ? (Coll) t : null);
		});
		s.on(f + "deleteNotification", (r, x) -> {
			Note d = db.notes.stream().filter(n -> n.id.equals(r.p("idNotifica")) && n.to.equals(r.user.id)).findFirst().orElse(null);
			if (d == null)
				throw new Fail(-1, "Notifica non trovata");
			// a likes row stands for all the likes and dislikes of its item
			db.notes.removeIf(n -> n == d || "LN".contains(d.ev) && "LN".contains(n.ev) && n.to.equals(d.to) && same(n, d));
		});
	}

	/** The friends named (idUtente) and those in the caller's groups named (idCerchia); neither: all the friends. */
	private Set<User> recipients(Req r) {
		Set<String> ids = new LinkedHashSet<>(r.all("idUtente").isEmpty() && r.all("idCerchia").isEmpty() ? db.friendsOf(r.user) : r.all("idUtente"));
		for (String c : r.all("idCerchia"))
			if (db.circles.containsKey(c) && db.circles.get(c).owner.equals(r.user.id))
				ids.addAll(db.circles.get(c).members);
		Set<User> out = new LinkedHashSet<>();
		for (String id : ids)
			if (db.friends(r.user, id))
				out.add(db.users.get(id));
		if (out.isEmpty())
			throw new Fail(-1, "Nessun amico a cui inviarlo");
		return out;
	}

	/** Copies the content, or the collection with the contents the giver sees, into each recipient's space. */
	private void give(Req r, Xml x) {
		Store.Shared t = content.target(r, false);
		List<Item> l = t instanceof Item ? List.of((Item) t) : content.visible(r.user, null, (Coll) t, null);
		long size = l.stream().mapToLong(i -> i.size).sum();
		Set<User> to = recipients(r);
		for (User u : to)
			if (db.used(u) + size > db.max(u))
				throw new Fail(-101, "Spazio esaurito per " + u.number);
		for (User u : to) {
			Coll c;
			if (t instanceof Coll) {
				Coll src = (Coll) t;
				c = db.newColl(u, src.name, src.type);
				c.gift = true;
				c.descr = src.descr;
				c.cover = src.cover;
			} else
				c = db.own(u, ((Item) t).type, true);
			Item last = null;
			for (Item i : l)
				last = copy(i, u, c);
			db.note(u, r.user, "M", t instanceof Item ? last : null, t instanceof Coll ? c : null);
		}
	}

	private Item copy(Item i, User to, Coll c) {
		Item k = new Item();
		k.id = db.id();
		k.owner = to.id;
		k.coll = c.id;
		k.type = i.type;
		k.title = i.title;
		k.file = i.file;
		k.thumb = i.thumb;
		k.descr = i.descr;
		k.song = i.song;
		k.album = i.album;
		k.artist = i.artist;
		k.genre = i.genre;
		k.size = i.size;
		k.c = UUID.randomUUID().toString().substring(0, 8);
		db.items.put(k.id, k);
		return k;
	}

	static boolean same(Note a, Note b) {
		return java.util.Objects.equals(a.item, b.item) && java.util.Objects.equals(a.coll, b.coll);
	}

	/** The newest note of kind ev (else n itself) among the likes and dislikes to u of n's item. */
	private Note latest(User u, Note n, String ev) {
		Note out = n;
		for (Note k : db.notes)
			if (k.to.equals(u.id) && k.ev.equals(ev) && same(k, n))
				out = k;
		return out;
	}

	/** The caller's for-me entries, newest first; filtro M gifts, V requests, L suggestions and likes. */
	private void list(Req r, Xml x) {
		String f = r.p("filtro");
		List<Note> l = new ArrayList<>();
		for (Note n : db.notes)
			if (n.to.equals(r.user.id) && (f == null || f.isEmpty() || f.equals(n.ev) || f.equals("L") && "CLN".contains(n.ev)))
				l.add(0, n);
		// the likes and dislikes (L/N) of an item, a collection or the status make one row, the newest
		List<Note> votes = new ArrayList<>();
		l.removeIf(n -> "LN".contains(n.ev) && (votes.stream().anyMatch(v -> same(v, n)) || !votes.add(n)));
		int from = Math.min(Math.max(r.num("limitFrom", 0), 0), l.size());
		for (Note n : l.subList(from, Math.min(Math.max(from, r.num("limitTo", 20)), l.size()))) {
			Item i = n.item == null ? null : db.items.get(n.item);
			Coll c = db.colls.get(i != null ? i.coll : n.coll);
			Note like = "LN".contains(n.ev) ? latest(r.user, n, "L") : null, dislike = like != null ? latest(r.user, n, "N") : null;
			User u = db.users.get(like != null && like.ev.equals("L") ? like.from : n.from);
			Store.Shared t = i != null ? i : c;
			// neither content nor collection: a like on the caller's status (S)
			x.open("perMe").el("idNotifica", n.id).el("tipoEvento", like != null ? "L/N" : n.ev)
					.el("tipoContenuto", i != null ? i.type.toUpperCase() : c != null ? "R" + c.type.toUpperCase() : "S")
					.el("idContenuto", i == null ? null : i.id).el("idRaccolta", c == null ? null : c.id)
					.el("titolo", i != null ? i.title : c != null ? c.name : r.user.status).el("nomeRaccolta", c == null ? null : c.name)
					.el("uri", i == null ? null : i.file).el("thumbnail", i != null ? i.thumb : c == null ? null : db.cover(c, r.user))
					.el("dataModifica", Store.date(n.time)).el("idContatto", u.id).el("contatto", u.number).el("nickname", u.nickname);
			ContentService.person(x, u, r.user);
			if (dislike != null && dislike.ev.equals("N")) {
				x.open("utenteDontLike").el("idUtente", dislike.from);
				ContentService.person(x, db.users.get(dislike.from), r.user);
				x.close("utenteDontLike");
			}
			x.el("dimRaccolta", c == null ? 0 : db.itemsOf(c).size()).el("numeroTotaleLike", Store.votes(t == null ? r.user.votes : t.votes, "L"))
					.el("numeroTotaleDontLike", Store.votes(t == null ? r.user.votes : t.votes, "N")).close("perMe");
		}
	}
}
