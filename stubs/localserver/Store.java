/*
 * Local stand-in server for the app's web services: the data it keeps in memory (users, collections,
 * contents, friends, groups, for-me notifications, news, invitations), with the rules shared by the
 * services (who may see what, quotas, counters). The files live in the server's temporary folder.
 */
package localserver;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {

	static final long GB = 1L << 30;

	static final class User {
		String id, number, password, nome = "", cognome = "", nickname = "", status = "", photo, hash, device;
		String offer = "Free_Base";
		boolean paid, inactive;
		/** Operator (DCA) account: the numbers of its other SIMs, and the one chosen at the last login. */
		final List<String> sims = new ArrayList<>();
		String sim;
		long modified = System.currentTimeMillis();
		// other user id -> A friends, P asked by this user, Q asking this user
		final Map<String, String> rel = new HashMap<>();
		// address book: normalised number -> {nome, cognome}
		final Map<String, String[]> book = new HashMap<>();
		final Set<String> matched = new HashSet<>(), loved = new LinkedHashSet<>(), opids = new HashSet<>();
		final Map<String, String> done = new HashMap<>();
		final Map<String, Vote> votes = new LinkedHashMap<>();
		final Map<Character, Integer> counters = new HashMap<>();
	}

	/** What collections and contents have in common: owner, visibility, share list and likes. */
	static class Shared {
		String id, owner, vis = "P";
		long created = System.currentTimeMillis(), modified = created;
		final Set<String> users = new HashSet<>(), circles = new HashSet<>();
		final Map<String, Vote> votes = new LinkedHashMap<>();
	}

	static final class Coll extends Shared {
		String name, descr, type, cover;
		boolean gift, main;
	}

	static final class Item extends Shared {
		String coll, title, type, file, thumb, descr, c, song, album, artist, genre;
		long size;
	}

	/** A for-me entry: M gift, V request, C suggestion, L or N like or dislike. */
	static final class Note {
		String id, to, from, ev, item, coll;
		long time = System.currentTimeMillis();
	}

	/** A news entry: P publication, S status, F photo, L or N like or dislike. */
	static final class Event {
		String id, actor, ev, owner, coll;
		final List<String> items = new ArrayList<>();
		long time = System.currentTimeMillis();
	}

	static final class Circle {
		String id, owner, name;
		final List<String> members = new ArrayList<>();
	}

	static final class Invite {
		String from, number, state = "P";
		long time = System.currentTimeMillis();
	}

	record Vote(String g, long time) {}

	static final Map<String, Long> OFFERS = Map.of("Free_Base", GB, "Premium", 10 * GB, "Premium_200GB", 200 * GB);
	static final long BONUS = GB / 2, MAX_BONUS = 4 * GB;

	final File dir;
	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Coll> colls = new LinkedHashMap<>();
	final Map<String, Item> items = new LinkedHashMap<>();
	final Map<String, Circle> circles = new LinkedHashMap<>();
	final List<Note> notes = new ArrayList<>();
	final List<Event> events = new ArrayList<>();
	final List<Invite> invites = new ArrayList<>();
	private long seq = 1;

	Store(File dir) {
		this.dir = dir;
	}

	String id() {
		return Long.toString(seq++);
	}

	static String date(long t) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date(t));
	}

	/** Digits only, the last ten: "+39 333 1234567" and "3331234567" are the same number. */
	static String norm(String n) {
		String d = n == null ? "" : n.replaceAll("\\D", "");
		return d.length() > 10 ? d.substring(d.length() - 10) : d;
	}

	User byNumber(String n) {
		String k = norm(n);
		for (User u : users.values())
			if (!k.isEmpty() && norm(u.number).equals(k))
				return u;
		return null;
	}

	/** A, P, Q as kept, R for a registered user in v's address book, else null. */
	String rel(User v, User o) {
		String r = v.rel.get(o.id);
		return r != null || v == o ? r : v.book.containsKey(norm(o.number)) ? "R" : null;
	}

	boolean friends(User v, String other) {
		return "A".equals(v.rel.get(other));
	}

	List<String> friendsOf(User u) {
		List<String> l = new ArrayList<>();
		u.rel.forEach((k, r) -> { if (r.equals("A")) l.add(k); });
		return l;
	}

	boolean sees(User v, Shared s) {
		if (s.owner.equals(v.id))
			return true;
		if (s.vis.equals("F"))
			return true;
		if (!s.vis.equals("A") || !friends(v, s.owner))
			return false;
		if (s.users.isEmpty() && s.circles.isEmpty() || s.users.contains(v.id))
			return true;
		for (String c : s.circles)
			if (circles.containsKey(c) && circles.get(c).members.contains(v.id))
				return true;
		return false;
	}

	/** A collection shows when it or one of its contents may be seen. */
	boolean seesColl(User v, Coll c) {
		if (sees(v, c))
			return true;
		for (Item i : itemsOf(c))
			if (sees(v, i))
				return true;
		return false;
	}

	List<Item> itemsOf(Coll c) {
		List<Item> l = new ArrayList<>();
		for (Item i : items.values())
			if (i.coll.equals(c.id))
				l.add(i);
		return l;
	}

	static int votes(Map<String, Vote> m, String g) {
		int n = 0;
		for (Vote v : m.values())
			n += v.g().equals(g) ? 1 : 0;
		return n;
	}

	static boolean ofType(String type, String wanted) {
		return wanted == null || wanted.isEmpty() || wanted.equalsIgnoreCase("m") || type.equalsIgnoreCase(wanted);
	}

	/** The cover of a collection: the one set, else the newest picture in it that v may see. */
	String cover(Coll c, User v) {
		if (c.cover != null)
			return c.cover;
		String t = null;
		for (Item i : itemsOf(c))
			if (i.thumb != null && sees(v, i))
				t = i.thumb;
		return t;
	}

	/** The user's own collection of a kind: the default one (main) or the one holding single gifts. */
	Coll own(User u, String type, boolean gift) {
		for (Coll c : colls.values())
			if (c.owner.equals(u.id) && c.type.equals(type) && (gift ? c.gift && c.main : c.main && !c.gift))
				return c;
		Coll c = newColl(u, gift ? "Regali" : "Generale", type);
		c.main = true;
		c.gift = gift;
		return c;
	}

	Coll newColl(User u, String name, String type) {
		Coll c = new Coll();
		c.id = id();
		c.owner = u.id;
		c.name = name;
		c.type = type;
		colls.put(c.id, c);
		return c;
	}

	long used(User u) {
		long n = 0;
		for (Item i : items.values())
			if (i.owner.equals(u.id))
				n += i.size;
		return n;
	}

	long bonus(User u) {
		long n = 0;
		for (Invite i : invites)
			if (i.from.equals(u.id) && i.state.equals("A"))
				n += BONUS;
		return Math.min(n, MAX_BONUS);
	}

	long max(User u) {
		return OFFERS.get(u.offer) + bonus(u);
	}

	void count(String user, char counter) {
		User u = users.get(user);
		if (u != null)
			u.counters.merge(counter, 1, Integer::sum);
	}

	File file(String path) {
		return new File(dir, path);
	}

	/** Removes a content, and its files when no other content (a gift's copy) still uses them. */
	void remove(Item i) {
		items.remove(i.id);
		for (String f : new String[] { i.file, i.thumb }) {
			boolean inUse = false;
			for (Item o : items.values())
				inUse |= f != null && (f.equals(o.file) || f.equals(o.thumb));
			if (f != null && !inUse)
				file(f).delete();
		}
		notes.removeIf(n -> i.id.equals(n.item));
	}

	void remove(Coll c) {
		for (Item i : itemsOf(c))
			remove(i);
		colls.remove(c.id);
		notes.removeIf(n -> c.id.equals(n.coll));
	}

	Note note(User to, User from, String ev, Item i, Coll c) {
		Note n = new Note();
		n.id = id();
		n.to = to.id;
		n.from = from.id;
		n.ev = ev;
		n.item = i == null ? null : i.id;
		n.coll = c == null ? null : c.id;
		notes.add(n);
		count(to.id, ev.equals("M") ? 'M' : ev.equals("V") ? 'V' : 'L');
		return n;
	}

	/**
	 * News for the actor's friends. Contents published one after another into the same collection
	 * make one entry.
	 */
	void news(User actor, String ev, String owner, String coll, String item) {
		Event last = events.isEmpty() ? null : events.get(events.size() - 1);
		Event e;
		if (ev.equals("P") && last != null && last.ev.equals("P") && last.actor.equals(actor.id) && coll.equals(last.coll)) {
			e = last;
			e.time = System.currentTimeMillis();
		} else {
			e = new Event();
			e.id = id();
			e.actor = actor.id;
			e.ev = ev;
			e.owner = owner;
			e.coll = coll;
			events.add(e);
		}
		if (item != null)
			e.items.add(item);
		for (String f : friendsOf(actor))
			count(f, 'W');
	}

	/** Ends a friendship or request both ways, and takes each out of the other's groups. */
	void unfriend(User a, User b) {
		a.rel.remove(b.id);
		b.rel.remove(a.id);
		for (Circle c : circles.values())
			if (c.owner.equals(a.id) || c.owner.equals(b.id))
				c.members.removeIf(m -> m.equals(a.id) || m.equals(b.id));
	}
}
