/*
 * Static helpers and process-wide state for the app: logging, server addresses, session flags,
 * display and bitmap utilities, and reading of the login XML. Every server address goes through
 * serverUrl, so the timcloud.server system property can redirect it. parseLoginResponse copies the
 * login Document into the caller's SharedPreferences editor, the contacts DB and this class's
 * base-URL fields, which later callers read through the getters. Several methods read the static
 * density or appContext, so those must be assigned before such calls.
 */
package it.ixdevex.timcloud.util;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import it.ixdevex.persistentlog.PersistentLog;
import it.ixdevex.timcloud.beans.CircleElem;
import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.beans.FbUser;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.contact.ContactDbAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Funzioni di utilita' statiche dell'app: log, indirizzi dei server, stato della sessione
 * dell'utente nel processo, misure del display, bitmap, lettura della risposta di login.
 */
public class Utils {

	private static final String TAG = "timcloud";
	private static final String TAG_PB = "timphonebook";

	/** Versione del protocollo inviata ai servizi; AppStart ne sostituisce l'ultimo segmento. */
	public static String CLIENT_VERSION = "1.4.0";
	public static boolean isNewServer = true;
	public static final FbUser.USER_STATE DEFAULT_USER_STATE = FbUser.USER_STATE.ACTIVE;
	/**
	 * Must be assigned before getDocImageByUrl runs, since that method loads its icon through this
	 * context and takes no Context parameter.
	 */
	public static Context appContext;
	public static boolean disableContactExport = false;
	/**
	 * Read by pickForDensity, getHomeThumbF and getFakePhoto; until something assigns it, they
	 * choose and size as for density 1.
	 */
	public static float density = 1f;

	private static String server = "Esercizio";
	/**
	 * Empty strings until parseLoginResponse or the setters below fill them; held only in memory.
	 */
	private static String contentBaseUrl = "";
	private static String facebookBaseUrl = "";
	private static String sharingUrl = "";

	/**
	 * Shared across the process through the paired getters and setters below; each setter stores
	 * the given reference as it is.
	 */
	private static boolean offlineMode;
	private static boolean offlineErrorShown;
	private static boolean perMeRefresh;
	private static boolean tabPageActive;
	private static boolean fbPermission;
	private static boolean twitterPermission;
	private static ContactElem currentFriend;
	private static List<CircleElem> circleData;
	private static ArrayList<DirectoryElem> directoryData;
	private static HashMap<String, ArrayList<FileElem>> musicSearchMap;
	private static FileElem widgetFile;
	private static int homeThumbW;
	private static int homeThumbH;

	/** Preferenza (timcloud_prefs) ed elemento della risposta di login da cui si legge. */
	private static final String[] LOGIN_STRINGS = { "nome", "nome", "cognome", "cognome",
			"status", "status", "userLastModify", "dataModifica", "profile_type", "tipoProfilo",
			"defaultBaseUrl", "defaultBaseUrl", "facebookBaseUrl", "facebookBaseUrl",
			"sharingUrl", "sharingUrl", "inactive_message_after_login", "inactive_message_after_login",
			"days_to_include_within_inactive_message", "days_to_include_within_inactive_message",
			"inactive_message_for_blocking", "inactive_message_for_blocking" };

	// ---------------------------------------------------------------- log

	public static void log(String msg) {
		// String.valueOf turns a null message into the text null before it reaches Log, in every
		// logging helper here.
		Log.d(TAG, String.valueOf(msg));
	}

	public static void log(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void logz(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void logError(String msg, Throwable t) {
		Log.e(TAG, String.valueOf(msg), t);
	}

	public static void logError(String tag, String msg, Throwable t) {
		Log.e(tag, String.valueOf(msg), t);
	}

	public static void logWarn(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void logWarn(String tag, String msg, Throwable t) {
		Log.w(tag, String.valueOf(msg), t);
	}

	/** Log della rubrica: va anche nel log persistente. */
	public static void logPB(String msg) {
		Log.d(TAG_PB, String.valueOf(msg));
		PersistentLog.logPB(msg);
	}

	public static void errorPB(String msg) {
		Log.e(TAG_PB, String.valueOf(msg));
		PersistentLog.errorPB(msg);
	}

	public static void errorPB(String msg, Throwable t) {
		Log.e(TAG_PB, String.valueOf(msg), t);
		PersistentLog.logError(TAG_PB, msg, t);
	}

	// ---------------------------------------------------------------- server

	/**
	 * The address as named, with its scheme://host[:port] replaced by the system property
	 * timcloud.server when that is set.
	 */
	public static String serverUrl(String named) {
		String s = System.getProperty("timcloud.server");
		if (named == null || s == null || s.length() == 0) {
			return named;
		}
		return named.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/]*",
				Matcher.quoteReplacement(s.replaceAll("/+$", "")));
	}

	public static String cloudBaseUrlHttps() {
		return serverUrl("https://cloud.example/TimMobileCloudWs/");
	}

	public static String cloudBaseUrl() {
		return serverUrl("http://cloud.example/TimMobileCloudWs/");
	}

	public static String webServiceUrl() {
		return cloudBaseUrlHttps() + "resources/UserSrv/login";
	}

	public static String webServiceDCAUrl() {
		return cloudBaseUrlHttps() + "resources/UserSrv/loginDCA";
	}

	public static String webServiceAuthconfUrl() {
		return cloudBaseUrlHttps() + "resources/UserSrv/authConf";
	}

	public static String webServiceDeviceNumber() {
		return cloudBaseUrlHttps() + "resources/UserSrv/deviceNumber";
	}

	public static String webServiceUserIdentification() {
		return cloudBaseUrlHttps() + "resources/UserSrv/userIdentification";
	}

	public static String webServiceUserFirstLogin() {
		return cloudBaseUrlHttps() + "resources/UserSrv/userFirstLogin";
	}

	public static String webServiceUserLogin() {
		return cloudBaseUrlHttps() + "resources/UserSrv/userLogin";
	}

	public static String webServiceRegisterUrl() {
		return cloudBaseUrlHttps() + "resources/UserSrv/register";
	}

	/** Ambiente scelto in AppStart (prefs_server); Config ne ricava quello della rubrica. */
	public static String getServer() {
		return server;
	}

	public static void setServer(String s) {
		server = s;
	}

	public static String getContentBaseUrl() {
		return contentBaseUrl;
	}

	public static void setContentBaseUrl(String url) {
		contentBaseUrl = url;
	}

	public static String getFacebookBaseUrl() {
		return facebookBaseUrl;
	}

	public static void setFacebookBaseUrl(String url) {
		facebookBaseUrl = url;
	}

	public static String getSharingUrl() {
		return sharingUrl;
	}

	public static void setSharingUrl(String url) {
		sharingUrl = url;
	}

	/** Foto di un amico nella variante (std, Sd, Hd) adatta alla densita' dello schermo. */
	public static String getFotoAmiciHD(String std, String sd, String hd) {
		return pickForDensity(std, sd, hd);
	}

	public static String getThumbsHD(String std, String sd, String hd) {
		return pickForDensity(std, sd, hd);
	}

	private static String pickForDensity(String std, String sd, String hd) {
		// Density 2 or more prefers hd, sd, std; from 1.5 sd, std, hd; below that std, sd, hd.
		// Example: density 1.5 with sd blank and std a.jpg returns a.jpg, since blank strings are
		// skipped.
		String[] order = density >= 2f ? new String[] { hd, sd, std }
				: density >= 1.5f ? new String[] { sd, std, hd } : new String[] { std, sd, hd };
		for (String s : order) {
			if (!isEmptyString(s)) {
				return s;
			}
		}
		// When all three are blank or null, std comes back unchanged, possibly null or blank
		// itself.
		return std;
	}

	// ---------------------------------------------------------------- stato della sessione

	public static boolean isOfflineMode() {
		return offlineMode;
	}

	public static void setOfflineMode(boolean b) {
		offlineMode = b;
	}

	public static boolean isOfflineErrorShown() {
		return offlineErrorShown;
	}

	public static void setOfflineErrorShown(boolean b) {
		offlineErrorShown = b;
	}

	public static boolean isPerMeRefresh() {
		return perMeRefresh;
	}

	public static void setPerMeRefresh(boolean b) {
		perMeRefresh = b;
	}

	public static boolean isTabPageActive() {
		return tabPageActive;
	}

	public static void setTabPageActive(boolean b) {
		tabPageActive = b;
	}

	public static boolean isFbPermission() {
		return fbPermission;
	}

	public static void setFbPermission(boolean b) {
		fbPermission = b;
	}

	public static boolean isTwitterPermission() {
		return twitterPermission;
	}

	public static void setTwitterPermission(boolean b) {
		twitterPermission = b;
	}

	public static ContactElem getCurrentFriend() {
		return currentFriend;
	}

	public static void setCurrentFriend(ContactElem friend) {
		currentFriend = friend;
	}

	public static List<CircleElem> getCircleData() {
		return circleData;
	}

	public static void setCircleData(List<CircleElem> data) {
		circleData = data;
	}

	public static ArrayList<DirectoryElem> getDirectoryData() {
		return directoryData;
	}

	public static void setDirectoryData(ArrayList<DirectoryElem> data) {
		directoryData = data;
	}

	public static HashMap<String, ArrayList<FileElem>> getMusicSearchMap() {
		return musicSearchMap;
	}

	public static void setMusicSearchMap(HashMap<String, ArrayList<FileElem>> map) {
		musicSearchMap = map;
	}

	public static FileElem getWidgetFile() {
		return widgetFile;
	}

	public static void setWidgetFile(FileElem file) {
		widgetFile = file;
	}

	public static void setHomeThumbSize(int w, int h) {
		homeThumbW = w;
		homeThumbH = h;
	}

	public static int getHomeThumbW() {
		return homeThumbW;
	}

	public static int getHomeThumbH() {
		return homeThumbH;
	}

	/** Spessore in px della cornice delle miniature della home. */
	public static int getHomeThumbF() {
		// Three dp rounded, never below 1 px: density 0.75 gives round(2.25)=2, density 0.1 gives
		// round(0.3)=0, raised to 1.
		return Math.max(1, Math.round(3 * density));
	}

	// ---------------------------------------------------------------- display

	/** {larghezza, altezza} in px del display. */
	public static int[] getDisplayMeasure(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	/** Schermo grande: almeno 600dp sul lato corto, o dimensione LARGE/XLARGE. */
	public static boolean isTablet(Context context) {
		Configuration c = context.getResources().getConfiguration();
		// Size constants grow from SMALL to XLARGE, so comparing the masked value with LARGE
		// covers LARGE and XLARGE; an undefined smallestScreenWidthDp (0) falls through to that
		// check.
		return c.smallestScreenWidthDp >= 600
				|| (c.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isHoneycomb() {
		return Build.VERSION.SDK_INT >= 11;
	}

	// ---------------------------------------------------------------- bitmap e animazioni

	public static Bitmap resizeBitmap(Bitmap bitmap, int w, int h) {
		// Stretches to exactly w x h without keeping proportions; null gives null.
		return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	/** Ritaglio centrale con le proporzioni di w x h, poi scala a w x h. */
	public static Bitmap resizeBitmapUpload(Bitmap bitmap, int w, int h) {
		if (bitmap == null) {
			return null;
		}
		int bw = bitmap.getWidth(), bh = bitmap.getHeight();
		// The larger ratio makes the crop fill the target on both sides. Example: 400x300 to
		// 100x100 gives scale max(0.25, 0.333)=0.333 and a 300x300 crop, clamped to the source by
		// min.
		float scale = Math.max((float) w / bw, (float) h / bh);
		int cw = Math.min(bw, Math.round(w / scale)), ch = Math.min(bh, Math.round(h / scale));
		// Offsets center the crop: 50 from the left and 0 from the top in the example, then it is
		// scaled to w x h.
		Bitmap crop = Bitmap.createBitmap(bitmap, (bw - cw) / 2, (bh - ch) / 2, cw, ch);
		return Bitmap.createScaledBitmap(crop, w, h, true);
	}

	public static Bitmap resizeBitmapWidget(Bitmap bitmap, int w, int h) {
		return resizeBitmapUpload(bitmap, w, h);
	}

	public static Drawable resizeDrawableMusic(Context context, Drawable d) {
		// 48 dp in px from the context's own metrics, not the static density: 96 px at density 2.
		int s = Math.round(48 * context.getResources().getDisplayMetrics().density);
		// A drawable without a bitmap is first rendered at s x s so it can be scaled like the
		// others.
		Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : draw(d, s, s);
		return new BitmapDrawable(context.getResources(), resizeBitmap(b, s, s));
	}

	public static Bitmap loadDefaultUserPhoto(Context context) {
		return bitmapOf(context, "mycloud_avatar_image");
	}

	public static Bitmap loadDefaultContactPhoto(Context context) {
		return bitmapOf(context, "whatsnew_avatar_placeholder");
	}

	/** Icona del documento secondo l'estensione dell'url. */
	public static Bitmap getDocImageByUrl(String url) {
		// Query and fragment are cut first, so a/Report.PDF?x=1 gives a/Report.PDF; a null url
		// gives the empty string.
		String ext = url == null ? "" : url.replaceAll("[?#].*$", "");
		// With no dot lastIndexOf returns -1, so the whole string is kept; Locale.US makes the
		// lowering independent of the device language. The example becomes pdf.
		ext = ext.substring(ext.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		// pdf, zip, rar and apk are drawable names in their own right; doc, xls and ppt also catch
		// longer extensions such as docx; anything else maps to file.
		String name = ext.matches("jpe?g|png|gif|bmp") ? "immagine"
				: ext.matches("mp4|3gp|avi|mov|mkv") ? "video"
				: ext.matches("mp3|wav|aac|m4a|ogg") ? "audio"
				: ext.matches("html?") ? "html"
				: ext.matches("pdf|zip|rar|apk") ? ext
				: ext.startsWith("doc") ? "doc"
				: ext.startsWith("xls") ? "xls"
				: ext.startsWith("ppt") ? "ppt" : "file";
		return bitmapOf(appContext, name);
	}

	/** Foto finta di un contatto senza foto: colore ricavato dal numero e le sue ultime cifre. */
	public static Bitmap getFakePhoto(Context context, String phoneNumber) {
		int size = Math.round(72 * density);
		// Only digits are kept: +39 333 12 becomes 3933312, and null becomes an empty string.
		String n = phoneNumber == null ? "" : phoneNumber.replaceAll("[^0-9]", "");
		Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		// Masking the sign bit keeps the hash non-negative before modulo 360, so the hue is 0 to
		// 359 and the same digits always give the same colour.
		c.drawColor(Color.HSVToColor(new float[] { (n.hashCode() & 0x7fffffff) % 360, 0.4f, 0.8f }));
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.WHITE);
		p.setTextSize(size / 3f);
		p.setTextAlign(Paint.Align.CENTER);
		// Shows the last two digits, 12 in that example, or all of them when there are two or
		// fewer.
		c.drawText(n.length() > 2 ? n.substring(n.length() - 2) : n, size / 2f, size * 0.6f, p);
		return b;
	}

	/** Drawable di sfondo sfocato scelto a caso (blurred_bg_1..3). */
	public static int getRandomBlurredBg(Resources res, String packageName) {
		return randomBackground(res, packageName, "blurred_bg_", 3);
	}

	public static int getRandomBlurredMusicBg(Resources res, String packageName) {
		return randomBackground(res, packageName, "blurred_music_bg_", 2);
	}

	private static int randomBackground(Resources res, String packageName, String prefix, int count) {
		// nextInt(count) gives 0 to count-1, so the name ends in 1 to count, e.g. blurred_bg_1 to
		// blurred_bg_3.
		int id = res.getIdentifier(prefix + (1 + new Random().nextInt(count)), "drawable", packageName);
		// getIdentifier returns 0 for a name with no resource, in which case
		// default_background_list is used.
		return id != 0 ? id : res.getIdentifier("default_background_list", "drawable", packageName);
	}

	/** Stacca i drawable dall'albero delle view per liberare le bitmap. */
	public static void unbindDrawables(View view) {
		if (view == null) {
			return;
		}
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindDrawables(group.getChildAt(i));
			}
			// AdapterView throws UnsupportedOperationException from removeAllViews, so its
			// children stay attached and only their drawables are unbound.
			if (!(view instanceof AdapterView)) {
				group.removeAllViews();
			}
		}
	}

	/** Animazione "pressione" di una copertina: si rimpicciolisce e torna com'era. */
	public static AnimatorSet getCoverAnimation(ImageView cover) {
		return pressAnimation(cover);
	}

	public static AnimatorSet getCointainerCoverAnimation(ViewParent container) {
		return pressAnimation(container);
	}

	private static AnimatorSet pressAnimation(Object target) {
		AnimatorSet set = new AnimatorSet();
		// Both axes go from 1 to 0.9 and back to 1 together, over 200 ms in all.
		set.playTogether(ObjectAnimator.ofFloat(target, "scaleX", 1f, 0.9f, 1f),
				ObjectAnimator.ofFloat(target, "scaleY", 1f, 0.9f, 1f));
		set.setDuration(200);
		return set;
	}

	public static Bitmap getThumbnailForImageIdByScaling(Context context, int imageId, boolean internal) {
		return getThumbnailForImageIdByScaling(context, imageId, internal, null, 160, 160);
	}

	/**
	 * Immagine della MediaStore (memoria interna o esterna) decodificata con il sottocampionamento
	 * piu' grande che la lascia almeno di w x h.
	 */
	public static Bitmap getThumbnailForImageIdByScaling(Context context, int imageId, boolean internal,
			BitmapFactory.Options options, int w, int h) {
		android.net.Uri uri = ContentUris.withAppendedId(internal ? MediaStore.Images.Media.INTERNAL_CONTENT_URI
				: MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
		InputStream is = null;
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			is = context.getContentResolver().openInputStream(uri);
			// This pass reads only the image size and returns no pixels; the stream is then
			// consumed, so a second one is opened for the real decode.
			BitmapFactory.decodeStream(is, null, bounds);
			is.close();
			int sample = 1;
			// Doubles the sample while one more halving still leaves both sides at least w and h:
			// 1000x800 with 160x160 goes 1, 2 (500x400), 4 (250x200), and stops since 125 < 160. A
			// zero or negative w or h keeps 1.
			while (w > 0 && h > 0 && bounds.outWidth / (sample * 2) >= w && bounds.outHeight / (sample * 2) >= h) {
				sample *= 2;
			}
			if (options == null) {
				options = new BitmapFactory.Options();
			}
			// A larger inSampleSize already in the caller's options wins over the computed one.
			options.inSampleSize = Math.max(options.inSampleSize, sample);
			is = context.getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(is, null, options);
		} catch (Exception e) {
			// Any failure, such as a missing image, is logged with its URI and gives null.
			logError("getThumbnailForImageIdByScaling " + uri, e);
			return null;
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
	}

	private static Bitmap bitmapOf(Context context, String drawableName) {
		Resources res = context.getResources();
		Drawable d = res.getDrawable(res.getIdentifier(drawableName, "drawable", context.getPackageName()));
		// Drawables without an intrinsic size, such as a colour that reports -1, are drawn at 96
		// px on that side.
		return draw(d, d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 96,
				d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 96);
	}

	private static Bitmap draw(Drawable d, int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		d.setBounds(0, 0, w, h);
		d.draw(new Canvas(b));
		return b;
	}

	// ---------------------------------------------------------------- login e conversioni

	/**
	 * Reads the login payload (server-api.md 1.11) into the session: timcloud_prefs through the
	 * editor, id_user (and fileAgeXmlSeconds) in the contacts DB, the content, Facebook and
	 * sharing base URLs here. Returns the user id, null when the payload has none.
	 */
	public static String parseLoginResponse(Context context, Document doc, SharedPreferences.Editor editor,
			Message msg, ContactDbAdapter db) {
		// A missing, empty or whitespace-only idUtente returns null before anything reaches the
		// editor, the DB or the URL fields.
		String userId = xmlValue(doc, "idUtente");
		if (isEmptyString(userId)) {
			return null;
		}
		userId = userId.trim();
		// Absent counters become 0; a present value that is not an integer throws
		// NumberFormatException out of the method.
		int duration = toInt(xmlValue(doc, "tokenDuration"));
		int likes = toInt(xmlValue(doc, "likeStatusCnt"));
		int notLikes = toInt(xmlValue(doc, "likeNotStatusCnt"));
		editor.putString("id_user", userId);
		db.putPreference("id_user", userId);
		editor.putString("token", xmlValue(doc, "token"));
		editor.putLong("loginTime", System.currentTimeMillis());
		editor.putInt("tokenDuration", duration);
		editor.putInt("like_status_count", likes);
		editor.putInt("notlike_status_count", notLikes);
		// The photo URL is picked by density among the three sizes sent, or empty when none is.
		editor.putString("userPhotoUrl", nvl(getFotoAmiciHD(xmlValue(doc, "fotoUtente"),
				xmlValue(doc, "fotoUtenteSd"), xmlValue(doc, "fotoUtenteHd"))));
		// LOGIN_STRINGS holds pairs: even index the preference key, odd index the element read, so
		// userLastModify is filled from dataModifica and profile_type from tipoProfilo; an absent
		// element stores an empty string.
		for (int i = 0; i < LOGIN_STRINGS.length; i += 2) {
			editor.putString(LOGIN_STRINGS[i], nvl(xmlValue(doc, LOGIN_STRINGS[i + 1])));
		}
		String collection = xmlValue(doc, "idRaccoltaDefault");
		editor.putString("defaultCollectionID", isEmptyString(collection) ? "0" : collection);
		String state = xmlValue(doc, "user_state");
		// Only a null from xmlValue, meaning no element or no text, falls back to ACTIVE;
		// whitespace-only text is stored as read.
		editor.putString("user_state", state != null ? state : DEFAULT_USER_STATE.toString());
		// Held only in memory, unlike the same three values stored in the editor through
		// LOGIN_STRINGS.
		setContentBaseUrl(nvl(xmlValue(doc, "defaultBaseUrl")));
		setFacebookBaseUrl(nvl(xmlValue(doc, "facebookBaseUrl")));
		setSharingUrl(nvl(xmlValue(doc, "sharingUrl")));

		// configurazione facoltativa
		String v = xmlValue(doc, "fileAgeXmlSeconds");
		if (v != null) {
			// Trimmed before parsing; a non-number throws NumberFormatException after the earlier
			// values already sit in the editor, which this method never commits.
			editor.putLong("fileAgeXmlSeconds", Long.parseLong(v.trim()));
			db.putPreference("fileAgeXmlSeconds", v.trim());
		}
		v = xmlValue(doc, "notificationPollingPeriod");
		if (v != null) {
			editor.putLong("notificationPollingPeriod", Long.parseLong(v.trim()));
		}
		for (String key : new String[] { "noPollingFrom", "noPollingTo" }) {
			v = xmlValue(doc, key);
			if (v != null) {
				editor.putString(key, v);
			}
		}
		return userId;
	}

	/** Numeri delle SIM dell'account (un elemento sim per numero) dalla risposta del login DCA. */
	public static ArrayList<String> parseLoginDCAResponse(Context context, Document doc,
			SharedPreferences.Editor editor, Message msg, ContactDbAdapter db) {
		// Each sim element gives its first child's text, trimmed; blank or empty ones are skipped
		// and duplicates kept, so <sim> 333 </sim><sim/> gives [333].
		ArrayList<String> sims = new ArrayList<String>();
		NodeList list = doc.getElementsByTagName("sim");
		for (int i = 0; i < list.getLength(); i++) {
			Node text = list.item(i).getFirstChild();
			if (text != null && !isEmptyString(text.getNodeValue())) {
				sims.add(text.getNodeValue().trim());
			}
		}
		return sims;
	}

	private static String xmlValue(Document doc, String tag) {
		// Takes the first element with this tag anywhere in the document, whatever its parent.
		NodeList list = doc.getElementsByTagName(tag);
		Node text = list.getLength() > 0 ? list.item(0).getFirstChild() : null;
		// null when the tag is absent, the element has no child, or its first child is an element,
		// whose node value is null; text comes back untrimmed.
		return text != null ? text.getNodeValue() : null;
	}

	private static int toInt(String s) {
		// null means 0; otherwise the value is trimmed and a non-integer throws
		// NumberFormatException.
		return s == null ? 0 : Integer.parseInt(s.trim());
	}

	private static String nvl(String s) {
		return s != null ? s : "";
	}

	/** SHA-1 esadecimale (minuscolo) dei byte UTF-8 della stringa. */
	public static String getSha1(String s) {
		try {
			// The 20-byte digest becomes 40 lowercase hex characters, two per byte.
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Any exception, a null input included, is logged and gives an empty string.
			logError("getSha1", e);
			return "";
		}
	}

	/** Elenco di numeri in una stringa separata da virgole (preferenza simList); convertToArray e' l'inversa. */
	public static String convertToString(ArrayList<String> list) {
		StringBuilder sb = new StringBuilder();
		if (list != null) {
			for (String s : list) {
				// Commas go between items only: [333, 334] gives 333,334, and an empty or null
				// list gives an empty string.
				sb.append(sb.length() > 0 ? "," : "").append(s);
			}
		}
		return sb.toString();
	}

	public static ArrayList<String> convertToArray(String s) {
		// split drops trailing empty parts, so 333,334, gives [333, 334], while an empty string
		// gives a one-element list; null throws.
		return new ArrayList<String>(Arrays.asList(s.split(",")));
	}

	// ---------------------------------------------------------------- stringhe, date, dimensioni

	public static boolean isEmptyString(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static String getDataTimeHour() {
		return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY).format(new Date());
	}

	/** "x minuti/ore/giorni fa" da una data del server (yyyy-MM-dd'T'HH:mm:ssZ). */
	public static String getTimeStringFromUpload(String timestamp) {
		try {
			// Replacing T with a space lets the space-separated pattern parse the server form; Z
			// expects an offset such as +0100 right after the seconds.
			Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US).parse(timestamp.replace("T", " "));
			// Whole minutes since the upload; a time in the future gives a negative count, which
			// lands in the first branch.
			long min = (System.currentTimeMillis() - d.getTime()) / 60000;
			long hours = min / 60, days = hours / 24;
			// Example: 90 minutes gives hours 1, so 1 ora fa; 2000 minutes gives 33 hours, days 1,
			// so 1 giorno fa. From 30 days on the plain date is returned.
			if (min < 1) {
				return "pochi secondi fa";
			} else if (min < 60) {
				return min == 1 ? "1 minuto fa" : min + " minuti fa";
			} else if (hours < 24) {
				return hours == 1 ? "1 ora fa" : hours + " ore fa";
			} else if (days < 30) {
				return days == 1 ? "1 giorno fa" : days + " giorni fa";
			}
			return new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY).format(d);
		} catch (Exception e) {
			return "";
		}
	}

	public static String readableFileSize(long size) {
		if (size <= 0) {
			return "0 B";
		}
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		// group counts whole 1024 steps: 1536 gives log10(1536)/log10(1024), about 1.06, so group
		// 1 and 1536/1024 = 1.5 KB.
		int group = (int) (Math.log10(size) / Math.log10(1024));
		// DecimalFormat uses the default locale, so the decimal mark follows the device language;
		// at most one decimal is shown.
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
	}

	/** Dimensione in byte di un contenuto Per Me; vuota se sconosciuta (negativa). */
	public static String dimToString(int size) {
		return size < 0 ? "" : readableFileSize(size);
	}

	/** mm:ss (h:mm:ss oltre l'ora) da millisecondi. */
	public static String milisecToSting(int millis) {
		int s = millis / 1000;
		// Example: 3725000 ms is 3725 s, shown 1:02:05; 65000 ms shows 01:05; fractions of a
		// second are dropped.
		return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
				: String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
	}

	/** Copies a stream into a file, as a picked image without a file path is kept, and closes both. */
	public static void copy(InputStream in, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int read;
			// Copies in 8 KB chunks until read reports end of stream (-1) or returns 0.
			while ((read = in.read(buffer)) > 0)
				out.write(buffer, 0, read);
		} finally {
			// Both streams are closed even when copying fails, so the caller must not reuse the
			// input stream.
			in.close();
			out.close();
		}
	}
}
