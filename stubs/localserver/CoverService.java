/*
 * Local stand-in server for the app's web services: the album-cover lookup that SeekACover makes
 * (GET /cd/<album or artist>), a search over the covers the server holds, those of the music
 * collections shared with others whose name, or whose songs' album, artist or title, holds the
 * words. The page has the layout SeekACover's XPath reads; the pictures are served without a token
 * under /cd/img/.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import localserver.Store.Coll;
import localserver.Store.Item;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class CoverService {

	private final LocalServer s;

	CoverService(LocalServer s) {
		this.s = s;
	}

	void serve(HttpExchange ex, String rest) throws IOException {
		if (rest.startsWith("img/")) {
			String path = "/" + rest.substring(4);
			boolean held;
			synchronized (s) {
				held = covers("").contains(path);
			}
			if (held)
				ContentService.file(ex, s.db.file(path));
			else
				LocalServer.send(ex, 404, "text/plain", "Non trovato".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String q = URLDecoder.decode(rest, StandardCharsets.UTF_8).trim();
		Set<String> found;
		synchronized (s) {
			found = covers(q.toLowerCase());
		}
		StringBuilder b = new StringBuilder("<html><head><title>Copertine</title></head><body><div>Copertine per "
				+ LocalServer.Xml.esc(q) + "</div><div><div><div>" + found.size() + " risultati</div><div><div><ul>");
		for (String p : found)
			b.append("<li><img src=\"http://").append(ex.getRequestHeaders().getFirst("Host")).append("/cd/img").append(p).append("\"/></li>");
		b.append("</ul></div></div></div></div></body></html>");
		LocalServer.send(ex, 200, "text/html; charset=UTF-8", b.toString().getBytes(StandardCharsets.UTF_8));
	}

	private Set<String> covers(String q) {
		Set<String> out = new LinkedHashSet<>();
		for (Coll c : s.db.colls.values()) {
			if (!c.type.equals("a") || c.cover == null || c.gift)
				continue;
			List<Item> l = s.db.itemsOf(c);
			boolean shared = !c.vis.equals("P") || l.stream().anyMatch(i -> !i.vis.equals("P"));
			if (shared && (has(c.name, q) || l.stream().anyMatch(i -> has(i.album, q) || has(i.artist, q) || has(i.song, q))))
				out.add(c.cover);
		}
		return out;
	}

	private static boolean has(String v, String q) {
		return v != null && v.toLowerCase().contains(q);
	}
}
