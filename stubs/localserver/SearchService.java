/*
 * Local stand-in server for the app's web services: SearchSrv. Searches one's own or the friends'
 * contents by kind and name, artist or genre (as contents, collections or albums), the artists, the
 * songs of an artist or an album, and the items a friend shares.
 */
package localserver;

import localserver.LocalServer.Req;
import localserver.LocalServer.Xml;
import localserver.Store.Coll;
import localserver.Store.Item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

final class SearchService {

	private final Store db;
	private final ContentService content;

	SearchService(LocalServer s) {
		db = s.db;
		content = s.content;
		String k = "SearchSrv/";
		s.on(k + "searchByString", this::search);
		s.on(k + "getArtists", (r, x) -> {
			TreeSet<String> a = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
			for (Item i : pool(r, "a"))
				if (i.artist != null)
					a.add(i.artist);
			a.forEach(n -> x.el("artista", n));
		});
		s.on(k + "getContentsByArtist", (r, x) -> songs(r, x, false));
		s.on(k + "getContentsByAlbumAndArtist", (r, x) -> songs(r, x, true));
		s.on(k + "getItemsByFriends", (r, x) -> {
			List<Item> l = pool(r, r.p("tipoContenuto"));
			Collections.shuffle(l);
			for (Item i : l.subList(0, Math.min(l.size(), r.num("numContenuti", 20))))
				content.item(x, "contenuto", i, r.user);
		});
	}

	/** Whose contents a call looks at: idUtente, else the caller's own (public=N) or all his friends'. */
	private List<String> owners(Req r) {
		String id = r.p("idUtente");
		return id != null && !id.isEmpty() ? List.of(id) : "N".equalsIgnoreCase(r.p("public")) ? List.of(r.user.id) : db.friendsOf(r.user);
	}

	private List<Item> pool(Req r, String type) {
		List<String> o = owners(r);
		List<Item> l = new ArrayList<>();
		for (Item i : db.items.values())
			if (o.contains(i.owner) && !db.colls.get(i.coll).gift && Store.ofType(i.type, type) && db.sees(r.user, i))
				l.add(i);
		return l;
	}

	private static boolean has(String v, String q) {
		return v != null && v.toLowerCase().contains(q);
	}

	/** tipoRicerca C contents, R collections, A albums; nomeMetadato N name, A artist, G genre, ALL any. */
	private void search(Req r, Xml x) {
		String kind = String.valueOf(r.p("tipoRicerca")).toUpperCase(), field = String.valueOf(r.p("nomeMetadato")).toUpperCase();
		String q = r.p("valoreMetadato") == null ? "" : r.p("valoreMetadato").trim().toLowerCase();
		List<Item> hits = new ArrayList<>();
		for (Item i : pool(r, r.p("tipoContenuto"))) {
			boolean m = switch (field) {
				case "N" -> kind.equals("A") ? has(i.album, q) : has(i.title, q) || has(i.song, q);
				case "A" -> has(i.artist, q);
				case "G" -> has(i.genre, q);
				default -> has(i.title, q) || has(i.song, q) || has(i.album, q) || has(i.artist, q) || has(i.genre, q) || has(i.descr, q);
			};
			if (q.isEmpty() || m)
				hits.add(i);
		}
		if (kind.equals("A")) {
			Map<String, String[]> albums = new LinkedHashMap<>();
			for (Item i : hits)
				if (i.album != null)
					albums.putIfAbsent(i.album.toLowerCase() + "\n" + i.artist, new String[] { i.album, i.artist });
			albums.values().forEach(a -> x.open("album").el("albumSong", a[0]).el("artista", a[1]).close("album"));
		} else if (kind.equals("R")) {
			List<Coll> l = new ArrayList<>();
			for (Coll c : db.colls.values())
				if (owners(r).contains(c.owner) && !c.gift && Store.ofType(c.type, r.p("tipoContenuto")) && db.seesColl(r.user, c)
						&& ((field.equals("N") || field.equals("ALL")) && has(c.name, q) || hits.stream().anyMatch(i -> i.coll.equals(c.id))))
					l.add(c);
			for (Coll c : ContentService.page(r, l, c -> c.name, 100))
				content.coll(x, c, r.user);
		} else
			for (Item i : ContentService.page(r, hits, i -> i.title, 100))
				content.item(x, "contenuto", i, r.user);
	}

	/** The songs of an artist (artista, empty for any) and, byAlbum, of an album (album, empty for none). */
	private void songs(Req r, Xml x, boolean byAlbum) {
		String artist = r.p("artista") == null ? "" : r.p("artista"), album = r.p("album") == null ? "" : r.p("album");
		for (Item i : pool(r, "a"))
			if ((artist.isEmpty() || artist.equalsIgnoreCase(i.artist))
					&& (!byAlbum || (album.isEmpty() ? i.album == null : album.equalsIgnoreCase(i.album))))
				content.item(x, "contenuto", i, r.user);
	}
}
