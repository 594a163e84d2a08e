/*
 * Local stand-in server for the app's web services: uploadContent (multipart: stores the file, its
 * thumbnail and its collection, keeps the quota, sets an album cover) and OperSrv (the operation ids
 * that make an upload happen once, and the check of an upload's outcome by its id); both refuse an
 * inactive account (-120).
 */
package localserver;

import localserver.LocalServer.Fail;
import localserver.LocalServer.Req;
import localserver.LocalServer.Xml;
import localserver.Store.Coll;
import localserver.Store.Item;
import localserver.Store.User;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import javax.imageio.ImageIO;

final class UploadService {

	static final int THUMB = 240, COVER = 600;
	/** The first ID3v1 genres, by their number in the tag. */
	private static final String[] GENRES = ("Blues,Classic Rock,Country,Dance,Disco,Funk,Grunge,Hip-Hop,Jazz,Metal,New Age,Oldies,"
			+ "Other,Pop,R&B,Rap,Reggae,Rock,Techno,Industrial,Alternative,Ska,Death Metal,Pranks,Soundtrack,Euro-Techno,Ambient,"
			+ "Trip-Hop,Vocal,Jazz+Funk,Fusion,Trance").split(",");
	private static final String OK = "<result responseCode=\"0\"><responseDescription lang=\"it\">OK</responseDescription>";

	private final Store db;

	UploadService(LocalServer s) {
		db = s.db;
		s.on("uploadContent", this::upload);
		s.on("OperSrv/getOpidList", (r, x) -> {
			active(r.user);
			for (int k = 0; k < 21; k++) {
				String id = UUID.randomUUID().toString();
				r.user.opids.add(id);
				x.el("OPID", id);
			}
		});
		s.on("OperSrv/verifyOpid", (r, x) -> {
			String done = r.user.done.get(String.valueOf(r.p("OPID")));
			x.el("opStatus", done == null ? 0 : 2);
			if (done != null)
				x.open("opResponse").raw(OK + done + "</result>").close("opResponse");
		});
	}

	private void upload(Req r, Xml x) throws IOException {
		User u = r.user;
		active(u);
		String opid = r.p("OPID");
		if (opid != null && u.done.containsKey(opid)) {
			x.raw(u.done.get(opid));
			return;
		}
		if (opid != null && !u.opids.contains(opid))
			throw new Fail(-108, "Identificativo di operazione non valido");
		byte[] data = r.files.get("contenuto");
		String name = r.fileNames.getOrDefault("contenuto", "file");
		if (data == null)
			throw new Fail(-1, "Nessun file ricevuto");
		String k = r.p("idRaccolta");
		Coll to = k == null || k.isEmpty() || k.equals("0") ? null : db.colls.get(k);
		if (to != null && !to.owner.equals(u.id) || to == null && k != null && !k.isEmpty() && !k.equals("0"))
			throw new Fail(-15, "Raccolta non disponibile");
		String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
		if ("Y".equals(r.p("isCopertina"))) {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
			if (to == null || img == null)
				throw new Fail(img == null ? -103 : -15, img == null ? "Formato non supportato" : "Raccolta non disponibile");
			to.cover = picture(db, u.id, img, COVER);
			x.el("quotaStorage", db.used(u)).el("url", to.cover);
			return;
		}
		String type = "Y".equals(r.p("isDocument")) ? "d" : to != null ? to.type : kind(ext);
		if (db.used(u) + data.length > db.max(u))
			throw new Fail(-101, "Spazio di archiviazione esaurito");
		if (to == null)
			to = db.own(u, type, false);
		Item i = new Item();
		i.id = db.id();
		i.owner = u.id;
		i.coll = to.id;
		i.type = type;
		// a document's title leaves out the extension, which the app adds from its address
		i.title = type.equals("d") && !ext.isEmpty() ? name.substring(0, name.length() - ext.length() - 1) : name;
		i.descr = r.p("descrizione");
		i.vis = r.p("visibilita") != null && r.p("visibilita").matches("[PAF]") ? r.p("visibilita") : "P";
		i.users.addAll(r.all("contatto"));
		i.circles.addAll(r.all("cerchia"));
		i.c = UUID.randomUUID().toString().substring(0, 8);
		i.size = data.length;
		i.file = "/" + u.id + "/" + i.id + (ext.isEmpty() ? "" : "." + ext);
		File f = db.file(i.file);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		BufferedImage img = type.equals("i") ? ImageIO.read(f) : null;
		if (img != null)
			i.thumb = picture(db, u.id, img, THUMB);
		if (type.equals("a"))
			tags(i, data);
		db.items.put(i.id, i);
		to.modified = i.created;
		if (!i.vis.equals("P"))
			db.news(u, "P", u.id, to.id, i.id);
		x.el("quotaStorage", db.used(u)).el("idContenuto", i.id).el("url", i.file).el("thumbnail", i.thumb);
		if (opid != null)
			u.done.put(opid, x.b.toString());
	}

	static void active(User u) {
		if (u.inactive)
			throw new Fail(-120, "Utente disattivo: caricamento non consentito");
	}

	static String kind(String ext) {
		return ext.matches("jpe?g|png|gif|bmp|webp") ? "i" : ext.matches("mp4|3gp|avi|mov|mkv|webm|wmv|m4v") ? "v"
				: ext.matches("mp3|m4a|aac|ogg|wav|flac|amr|wma") ? "a" : "d";
	}

	/** Song title, artist, album and genre from an ID3v1 tag; without one, the file name is the title. */
	static void tags(Item i, byte[] d) {
		int t = d.length - 128;
		i.song = i.title.contains(".") ? i.title.substring(0, i.title.lastIndexOf('.')) : i.title;
		if (t < 0 || d[t] != 'T' || d[t + 1] != 'A' || d[t + 2] != 'G')
			return;
		String[] f = new String[3];
		for (int k = 0; k < 3; k++)
			f[k] = new String(d, t + 3 + 30 * k, 30, StandardCharsets.ISO_8859_1).replace("\0", "").trim();
		i.song = f[0].isEmpty() ? i.song : f[0];
		i.artist = f[1].isEmpty() ? null : f[1];
		i.album = f[2].isEmpty() ? null : f[2];
		int g = d[d.length - 1] & 0xff;
		i.genre = g < GENRES.length ? GENRES[g] : null;
	}

	static BufferedImage rgb(BufferedImage img) {
		return scaled(img, img.getWidth(), img.getHeight());
	}

	private static BufferedImage scaled(BufferedImage img, int w, int h) {
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, w, h, java.awt.Color.WHITE, null);
		g.dispose();
		return out;
	}

	/** Writes a JPEG of the picture, at most max pixels a side (0: as it is); returns its path. */
	static String picture(Store db, String owner, BufferedImage img, int max) throws IOException {
		double f = max <= 0 ? 1 : Math.min(1, (double) max / Math.max(img.getWidth(), img.getHeight()));
		String path = "/" + owner + "/" + db.id() + ".jpg";
		File out = db.file(path);
		out.getParentFile().mkdirs();
		ImageIO.write(scaled(img, Math.max(1, (int) Math.round(img.getWidth() * f)), Math.max(1, (int) Math.round(img.getHeight() * f))), "jpg", out);
		return path;
	}
}
