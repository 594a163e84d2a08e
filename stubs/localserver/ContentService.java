/*
 * Local stand-in server for the app's web services: ContentSrv (collections and contents: lists,
 * last uploads, loved, likes and their feeds, comments, rename, move, delete, new collection,
 * visibility, cover, rotation, the friends' news) and the media files under content/ (bytes,
 * Content-Type, Range; never 304), with the public thumbnails and sharing pages.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import localserver.LocalServer.Fail;
import localserver.LocalServer.Req;
import localserver.LocalServer.Xml;
import localserver.Store.Coll;
import localserver.Store.Event;
import localserver.Store.Item;
import localserver.Store.User;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.imageio.ImageIO;

final class ContentService {

	private final LocalServer s;
	private final Store db;

	ContentService(LocalServer s) {
		this.s = s;
		db = s.db;
		String c = "ContentSrv/";
		s.on(c + "getCollectionByUser", this::collections);
		s.on(c + "getItemListByCollection", this::itemList);
		s.on(c + "getLastUploadedContents", this::lastUploads);
		s.on(c + "getLovedContents", this::loved);
		s.on(c + "loveContent", (r, x) -> {
			Item i = item(r, false);
			if (!r.user.loved.remove(i.id))
				r.user.loved.add(i.id);
		});
		s.on(c + "iLikeIt", (r, x) -> like(r, x, "L"));
		s.on(c + "iDoNotLikeIt", (r, x) -> like(r, x, "N"));
		s.on(c + "getFeeds", this::feeds);
		s.on(c + "commentItem", (r, x) -> {
			Store.Shared t = target(r, true);
			if (t instanceof Coll)
				((Coll) t).descr = r.p("descrizione");
			else
				((Item) t).descr = r.p("descrizione");
		});
		s.on(c + "renameItem", this::rename);
		s.on(c + "deleteItem", (r, x) -> {
			Store.Shared t = target(r, true);
			if (t instanceof Coll)
				db.remove((Coll) t);
			else
				db.remove((Item) t);
		});
		s.on(c + "moveContent", this::move);
		s.on(c + "newCollection", this::newCollection);
		s.on(c + "changeCollectionType", (r, x) -> {
			Coll k = coll(r, r.p("idRaccolta"), true);
			k.gift = k.main = false;
			db.notes.removeIf(n -> n.ev.equals("M") && k.id.equals(n.coll));
		});
		s.on(c + "setCollectionVisibility", this::visibility);
		s.on(c + "setContentVisibility", this::visibility);
		s.on(c + "setDefaultContent", (r, x) -> {
			Item i = item(r, true);
			Coll k = "0".equals(r.p("idRaccolta")) ? db.own(r.user, i.type, false) : coll(r, r.p("idRaccolta"), true);
			if (i.thumb == null)
				throw new Fail(-103, "Il contenuto non ha un'immagine");
			k.cover = i.thumb;
		});
		s.on(c + "rotateImage", this::rotate);
		s.on(c + "getNotifyContentPublication", this::news);
	}

	// --- lookups

	private User owner(Req r) {
		String id = r.p("idUtente");
		User u = id == null || id.isEmpty() ? r.user : db.users.get(id);
		if (u == null)
			throw new Fail(-1, "Utente non trovato");
		return u;
	}

	Item item(Req r, boolean mine) {
		Item i = db.items.get(r.p("idContenuto"));
		if (i == null || !(mine ? i.owner.equals(r.user.id) : db.sees(r.user, i)))
			throw new Fail(-13, "Contenuto non disponibile");
		return i;
	}

	/** A collection by id; "0" is the caller's default one of the kind asked (tipoContenuto or tipoContenuti). */
	Coll coll(Req r, String id, boolean mine) {
		String t = String.valueOf(r.p("tipoContenuto") != null ? r.p("tipoContenuto") : r.p("tipoContenuti")).toLowerCase();
		Coll c = "0".equals(id) && t.matches("[ivad]") ? db.own(r.user, t, false) : db.colls.get(id);
		if (c == null || !(mine ? c.owner.equals(r.user.id) : db.seesColl(r.user, c)))
			throw new Fail(-15, "Raccolta non disponibile");
		return c;
	}

	/** The collection (idRaccolta) or else the content (idContenuto) that a call names. */
	Store.Shared target(Req r, boolean mine) {
		String k = r.p("idRaccolta");
		return k != null && !k.isEmpty() ? coll(r, k, mine) : item(r, mine);
	}

	/** A collection's id as v sees it: "0" for v's own default collection of its kind (the login's idRaccoltaDefault). */
	static String id(Coll c, User v) {
		return c.main && !c.gift && c.owner.equals(v.id) ? "0" : c.id;
	}

	static <T extends Store.Shared> List<T> page(Req r, List<T> l, Function<T, String> name, int max) {
		if ("t".equalsIgnoreCase(r.p("tipoOrdinamento")))
			l.sort(Comparator.comparing(t -> name.apply(t).toLowerCase()));
		else
			l.sort(Comparator.comparingLong((T t) -> t.modified).thenComparingLong(t -> Long.parseLong(t.id)).reversed());
		int from = Math.min(Math.max(r.num("limitFrom", 0), 0), l.size());
		return l.subList(from, Math.min(Math.max(from, r.num("limitTo", max)), l.size()));
	}

	// --- answers

	static void person(Xml x, User u, User v) {
		String[] b = v.book.get(Store.norm(u.number));
		x.el("nome", u.nome).el("cognome", u.cognome).el("nomeContatto", b == null ? null : b[0])
				.el("cognomeContatto", b == null ? null : b[1]).el("fotoUtente", u.photo).el("fotoUtenteSd", u.photo).el("fotoUtenteHd", u.photo);
	}

	void item(Xml x, String tag, Item i, User v) {
		Coll c = db.colls.get(i.coll);
		x.open(tag).el("idContenuto", i.id).el("titolo", i.title).el("uri", i.file).el("uriHd", i.file).el("uri_original", i.file)
				.el("descrizione", i.descr).el("description", i.descr).el("tipoContenuto", i.type)
				.el("thumbnail", i.thumb).el("thumbnailSd", i.thumb).el("thumbnailHd", i.thumb)
				.el("dataModifica", Store.date(i.modified)).el("dateOriginalExif", Store.date(i.created)).el("visibilita", i.vis)
				.el("like", Store.votes(i.votes, "L")).el("likeNot", Store.votes(i.votes, "N")).el("utente", i.owner)
				.el("idRaccolta", id(c, v)).el("nomeRaccolta", c.name).el("flgLoved", v.loved.contains(i.id) ? "Y" : "N")
				.el("isConverted", "Y").el("c", i.c);
		if (i.type.equals("a"))
			x.el("titoloSong", i.song).el("albumSong", i.album).el("artista", i.artist).el("genere", i.genre)
					.el("bitrate", "0 kbps").el("durata", "0:00:00");
		x.close(tag);
	}

	void coll(Xml x, Coll c, User v) {
		String cover = db.cover(c, v);
		x.open("raccolta").el("idRaccolta", id(c, v)).el("nomeRaccolta", c.name).el("descrizione", c.descr)
				.el("copertina", cover).el("copertinaSd", cover).el("copertinaHd", cover)
				.el("dataCreazione", Store.date(c.created)).el("dataModifica", Store.date(c.modified)).el("idUtente", c.owner)
				.el("visibilita", c.vis).el("like", Store.votes(c.votes, "L")).el("likeNot", Store.votes(c.votes, "N"))
				.close("raccolta");
	}

	/** The contents of a collection (or of all) that v may see, of a kind. */
	List<Item> visible(User v, User owner, Coll c, String type) {
		List<Item> l = new ArrayList<>();
		for (Item i : db.items.values())
			if ((c == null ? i.owner.equals(owner.id) && !db.colls.get(i.coll).gift : i.coll.equals(c.id))
					&& Store.ofType(i.type, type) && db.sees(v, i))
				l.add(i);
		return l;
	}

	// --- calls

	private void collections(Req r, Xml x) {
		User o = owner(r);
		List<Coll> l = new ArrayList<>();
		for (Coll c : db.colls.values())
			if (c.owner.equals(o.id) && !c.gift && Store.ofType(c.type, r.p("tipoContenuto"))
					&& (o == r.user && "Y".equals(r.p("raccolteVuote")) || !visible(r.user, o, c, null).isEmpty()))
				l.add(c);
		for (Coll c : page(r, l, k -> k.name, 100))
			coll(x, c, r.user);
	}

	private void itemList(Req r, Xml x) {
		Coll c = coll(r, r.p("idRaccolta"), false);
		x.el("likeCnt", Store.votes(c.votes, "L")).el("likeNotCnt", Store.votes(c.votes, "N"));
		for (Item i : page(r, visible(r.user, null, c, r.p("tipoContenuto")), k -> k.title, 200))
			item(x, "contenuto", i, r.user);
	}

	/** Rows C: the user's latest contents of each kind; for oneself, also the for-me news since timestamp. */
	private void lastUploads(Req r, Xml x) throws Exception {
		User o = owner(r);
		for (String t : new String[] { "i", "v", "a", "d" }) {
			List<Item> l = visible(r.user, o, null, t);
			l.sort(Comparator.comparingLong((Item i) -> i.modified).thenComparingLong(i -> Long.parseLong(i.id)).reversed());
			for (Item i : l.subList(0, Math.min(l.size(), r.num("numeroOggetti", 3))))
				lastRow(x, i, "C", null, null, r.user);
		}
		if (o != r.user)
			return;
		String ts = r.p("timestamp");
		long since = ts == null ? 0 : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(ts).getTime();
		// the news newest first: the client takes the first one for the newest
		List<Store.Note> news = new ArrayList<>(db.notes);
		java.util.Collections.reverse(news);
		for (Store.Note n : news)
			if (n.to.equals(o.id) && n.time > since) {
				Item i = n.item == null ? null : db.items.get(n.item);
				if (i != null)
					lastRow(x, i, n.ev, n.from, n.id, r.user);
				else if (n.coll != null && db.colls.containsKey(n.coll)) {
					Coll c = db.colls.get(n.coll);
					x.open("ultimoContenuto").el("titolo", c.name).el("tipoContenuto", c.type).el("idRaccolta", c.id)
							.el("nomeRaccolta", c.name).el("copertinaRaccolta", db.cover(c, r.user)).el("dataModifica", Store.date(n.time))
							.el("tipoRiga", n.ev).el("idUtenteMitt", n.from).el("idNotifica", n.id).close("ultimoContenuto");
				}
			}
	}

	private void lastRow(Xml x, Item i, String row, String from, String note, User v) {
		Coll c = db.colls.get(i.coll);
		String cover = db.cover(c, db.users.get(i.owner));
		x.open("ultimoContenuto").el("titolo", i.title).el("uri", i.file).el("uri_original", i.file).el("description", i.descr)
				.el("tipoContenuto", i.type).el("thumbnail", i.thumb).el("thumbnailSd", i.thumb).el("thumbnailHd", i.thumb)
				.el("nomeRaccolta", c.name).el("idRaccolta", id(c, v)).el("copertinaRaccolta", cover).el("copertinaRaccoltaSd", cover)
				.el("copertinaRaccoltaHd", cover).el("dataModifica", Store.date(i.modified)).el("tipoRiga", row)
				.el("idUtenteMitt", from).el("c", i.c).el("idNotifica", note).close("ultimoContenuto");
	}

	private void loved(Req r, Xml x) {
		List<Item> l = new ArrayList<>();
		for (String id : r.user.loved) {
			Item i = db.items.get(id);
			if (i != null && db.sees(r.user, i) && Store.ofType(i.type, r.p("tipoContenuto")))
				l.add(i);
		}
		for (Item i : page(r, l, k -> k.title, 200))
			item(x, "contenuto", i, r.user);
	}

	/** The votes on a status (idContatto), a collection or a content, with their owner. */
	private Object[] voted(Req r) {
		String u = r.p("idContatto");
		if (u != null && !u.isEmpty()) {
			User o = db.users.get(u);
			if (o == null)
				throw new Fail(-1, "Utente non trovato");
			return new Object[] { o.votes, o, null };
		}
		Store.Shared t = target(r, false);
		return new Object[] { t.votes, db.users.get(t.owner), t };
	}

	/** 0 a new vote, 1 the same vote taken back, 2 switched from the opposite one. */
	@SuppressWarnings("unchecked")
	private void like(Req r, Xml x, String g) {
		Object[] v = voted(r);
		Map<String, Store.Vote> votes = (Map<String, Store.Vote>) v[0];
		User owner = (User) v[1];
		Store.Vote old = votes.get(r.user.id);
		if (old != null && old.g().equals(g)) {
			votes.remove(r.user.id);
			x.code = 1;
			return;
		}
		votes.put(r.user.id, new Store.Vote(g, System.currentTimeMillis()));
		x.code = old == null ? 0 : 2;
		Item i = v[2] instanceof Item ? (Item) v[2] : null;
		Coll c = v[2] instanceof Coll ? (Coll) v[2] : i != null ? db.colls.get(i.coll) : null;
		if (owner != r.user)
			db.note(owner, r.user, g, i, i == null ? c : null);
		db.news(r.user, g, owner.id, c == null ? null : c.id, i == null ? null : i.id);
	}

	@SuppressWarnings("unchecked")
	private void feeds(Req r, Xml x) {
		String g = "Y".equalsIgnoreCase(r.p("feed")) ? "L" : "N";
		((Map<String, Store.Vote>) voted(r)[0]).forEach((id, v) -> {
			User u = db.users.get(id);
			if (!v.g().equals(g))
				return;
			x.open("contattoLike").el("idUtente", u.id);
			person(x, u, r.user);
			x.el("telContatto", u.number).el("dataGiudizio", Store.date(v.time())).el("giudizio", g)
					.el("stato", db.rel(r.user, u)).close("contattoLike");
		});
	}

	private void rename(Req r, Xml x) {
		String n = r.p("nome");
		if (n == null || n.trim().isEmpty())
			throw new Fail(-1, "Il nome non puo' essere vuoto");
		Store.Shared t = target(r, true);
		if (t instanceof Coll)
			((Coll) t).name = n.trim();
		else
			((Item) t).title = n.trim();
		t.modified = System.currentTimeMillis();
	}

	/** Moves a content into one of the caller's collections ("0": the default one); a gift is so kept. */
	private void move(Req r, Xml x) {
		Item i = item(r, true);
		String k = r.p("idRaccolta");
		Coll to = "0".equals(k) ? db.own(r.user, i.type, false) : coll(r, k, true);
		i.coll = to.id;
		to.modified = System.currentTimeMillis();
		db.notes.removeIf(n -> n.ev.equals("M") && i.id.equals(n.item));
	}

	/** Creates a collection, or finds the caller's one with that name and kind. */
	private void newCollection(Req r, Xml x) {
		String name = r.p("nomeRaccolta") == null || r.p("nomeRaccolta").trim().isEmpty() ? "Nuova raccolta" : r.p("nomeRaccolta").trim();
		String type = r.p("tipoContenuti") == null ? "i" : r.p("tipoContenuti").toLowerCase();
		Coll c = null;
		for (Coll k : db.colls.values())
			if (k.owner.equals(r.user.id) && !k.gift && k.type.equals(type) && k.name.equalsIgnoreCase(name))
				c = k;
		if (c == null) {
			c = db.newColl(r.user, name, type);
			c.descr = r.p("descrizioneRaccolta");
		}
		String cover = db.cover(c, r.user);
		x.el("idRaccolta", c.id).el("copertina", cover == null ? "" : cover);
	}

	/** P private, A friends (only those listed when overwrite=Y), F public; a collection's contents follow it. */
	private void visibility(Req r, Xml x) {
		String v = r.p("visibilita");
		if (v == null || !"PAF".contains(v) || v.length() != 1)
			throw new Fail(-1, "Visibilita' non valida");
		Store.Shared t = target(r, true);
		List<Store.Shared> all = new ArrayList<>(List.of(t));
		if (t instanceof Coll)
			all.addAll(db.itemsOf((Coll) t));
		for (Store.Shared s : all) {
			s.vis = v;
			s.users.clear();
			s.circles.clear();
			if ("Y".equals(r.p("overwrite"))) {
				s.users.addAll(r.all("contatto"));
				s.circles.addAll(r.all("cerchia"));
			}
		}
	}

	private void rotate(Req r, Xml x) throws IOException {
		Item i = item(r, true);
		BufferedImage img = i.type.equals("i") ? ImageIO.read(db.file(i.file)) : null;
		if (img == null)
			throw new Fail(-103, "Formato non supportato");
		int q = Math.floorMod(r.num("angolo", 90) / 90, 4);
		if (q != 0) {
			AffineTransform t = new AffineTransform();
			t.translate(q == 2 ? img.getWidth() : q == 1 ? img.getHeight() : 0, q == 2 ? img.getHeight() : q == 3 ? img.getWidth() : 0);
			t.quadrantRotate(q);
			BufferedImage out = new AffineTransformOp(t, AffineTransformOp.TYPE_NEAREST_NEIGHBOR).filter(UploadService.rgb(img), null);
			String old = i.file, oldThumb = i.thumb;
			i.file = UploadService.picture(db, i.owner, out, 0);
			i.thumb = UploadService.picture(db, i.owner, out, UploadService.THUMB);
			i.size = db.file(i.file).length();
			for (String f : new String[] { old, oldThumb })
				if (db.items.values().stream().noneMatch(o -> f.equals(o.file) || f.equals(o.thumb)))
					db.file(f).delete();
		}
		x.el("url", i.file).el("thumbnail", i.thumb).el("thumbnailSd", i.thumb).el("thumbnailHd", i.thumb);
	}

	/** The friends' news: publications, status and photo changes, likes; newest first. */
	private void news(Req r, Xml x) {
		User v = r.user;
		List<Event> l = new ArrayList<>();
		for (int k = db.events.size() - 1; k >= 0; k--) {
			Event e = db.events.get(k);
			if (!e.actor.equals(v.id) && (db.friends(v, e.actor) || v.id.equals(e.owner)) && shown(e, v) != null)
				l.add(e);
		}
		int from = Math.min(Math.max(r.num("limitFrom", 0), 0), l.size());
		for (Event e : l.subList(from, Math.min(Math.max(from, r.num("limitTo", 20)), l.size())))
			event(x, e, v);
	}

	/** The contents of a news entry that v may see, newest first; null when it has nothing left to show. */
	private List<Item> shown(Event e, User v) {
		List<Item> l = new ArrayList<>();
		for (String id : e.items)
			if (db.items.containsKey(id) && db.sees(v, db.items.get(id)))
				l.add(0, db.items.get(id));
		boolean ok = e.ev.equals("P") ? !l.isEmpty() : !e.items.isEmpty() ? !l.isEmpty()
				: e.coll == null || db.colls.containsKey(e.coll) && db.seesColl(v, db.colls.get(e.coll));
		return ok ? l : null;
	}

	private void event(Xml x, Event e, User v) {
		User a = db.users.get(e.actor), o = db.users.get(e.owner);
		List<Item> l = shown(e, v);
		Coll c = e.coll == null ? null : db.colls.get(e.coll);
		boolean vote = e.ev.equals("L") || e.ev.equals("N");
		Store.Shared target = e.ev.equals("P") ? l.size() == 1 ? l.get(0) : c : vote ? !l.isEmpty() ? l.get(0) : c : null;
		Map<String, Store.Vote> votes = target != null ? target.votes : o.votes;
		String type = !l.isEmpty() ? l.get(0).type : c != null ? c.type : null;
		x.open("notifica").el("tipoEvento", e.ev).el("timestamp", Store.date(e.time)).el("idUtente", e.owner)
				.el("tipoOggetto", type == null ? "s" : l.size() == 1 && (e.ev.equals("P") || vote) ? type : "r" + type)
				.el("tipoContenuto", type).el("contatto", (vote ? o : a).number);
		person(x, vote ? o : a, v);
		x.el("status", (vote ? o : a).status);
		if (!vote)
			x.el("idUtenteMitt", a.id);
		if (c != null) {
			String cover = db.cover(c, v);
			x.el("idRaccolta", c.id).el("nomeRaccolta", c.name).el("descrizioneRaccolta", c.descr)
					.el("thumbnail", cover).el("thumbnailSd", cover).el("thumbnailHd", cover);
		}
		if (!l.isEmpty())
			x.el("idContenuto", l.get(0).id).el("titolo", l.get(0).title).el("descrizioneContenuto", l.get(0).descr);
		for (int k = 0; k < Math.min(3, l.size()); k++) {
			String n = "thumbnailContenuto" + (k == 0 ? "" : k), t = l.get(k).thumb;
			x.el(n, t).el(n + "Sd", t).el(n + "Hd", t);
		}
		x.el("numeroContenuti", e.ev.equals("P") ? l.size() : 1)
				.el("numeroTotaleLike", Store.votes(votes, "L")).el("numeroTotaleDontLike", Store.votes(votes, "N"));
		if (vote) {
			String tag = e.ev.equals("L") ? "utenteLike" : "utenteDontLike";
			x.open(tag).el("idUtente", a.id);
			person(x, a, v);
			x.close(tag);
		}
		x.close("notifica");
	}

	// --- files

	/** A media file: the token must be valid (else 401); Range is honoured. */
	void media(HttpExchange ex, boolean allowed, String path) throws IOException {
		File f = db.file(path);
		if (!allowed)
			LocalServer.send(ex, 401, "text/plain", "Token non valido".getBytes(StandardCharsets.UTF_8));
		else if (path.contains("..") || !f.isFile())
			LocalServer.send(ex, 404, "text/plain", "Non trovato".getBytes(StandardCharsets.UTF_8));
		else
			file(ex, f);
	}

	static void file(HttpExchange ex, File f) throws IOException {
		long len = f.length(), a = 0, b = len - 1;
		int st = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] p = range.substring(6).split(",")[0].trim().split("-", 2);
			if (p[0].isEmpty())
				a = Math.max(0, len - Long.parseLong(p[1]));
			else {
				a = Long.parseLong(p[0]);
				if (p.length > 1 && !p[1].isEmpty())
					b = Math.min(b, Long.parseLong(p[1]));
			}
			if (a > b) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
				LocalServer.send(ex, 416, "text/plain", "Intervallo non valido".getBytes(StandardCharsets.UTF_8));
				return;
			}
			st = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + a + "-" + b + "/" + len);
		}
		String type = URLConnection.guessContentTypeFromName(f.getName());
		ex.getResponseHeaders().set("Content-Type", type != null ? type : f.getName().endsWith(".3gp") ? "video/3gpp" : "application/octet-stream");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(st, len == 0 || head ? -1 : b - a + 1);
		try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream o = ex.getResponseBody()) {
			in.seek(a);
			byte[] buf = new byte[65536];
			for (long left = head ? 0 : b - a + 1; left > 0;) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, left));
				if (n < 0)
					break;
				o.write(buf, 0, n);
				left -= n;
			}
		}
	}

	/** public/<path>: a public content's file or thumbnail; share/<id or code>: its sharing page. */
	void shared(HttpExchange ex, String rest) throws IOException {
		boolean page = rest.startsWith("share/");
		// the app joins the base and a path that starts with "/": public//1/2.jpg
		String key = rest.substring(page ? 6 : 7).replaceFirst("^/+", "");
		Item found = null;
		synchronized (s) {
			for (Item i : db.items.values())
				if (page ? !i.vis.equals("P") && (key.equals(i.id) || key.equals(i.c))
						: i.vis.equals("F") && (("/" + key).equals(i.thumb) || ("/" + key).equals(i.file)))
					found = i;
		}
		if (found == null)
			LocalServer.send(ex, 404, "text/plain", "Non disponibile".getBytes(StandardCharsets.UTF_8));
		else if (!page)
			file(ex, db.file("/" + key));
		else
			LocalServer.send(ex, 200, "text/html; charset=UTF-8", ("<html><body><h1>" + Xml.esc(found.title) + "</h1>"
					+ (found.thumb != null && found.vis.equals("F") ? "<img src=\"../public" + found.thumb + "\"/>" : "")
					+ "<p>" + Xml.esc(found.descr == null ? "" : found.descr) + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
	}
}
