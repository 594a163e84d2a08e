/*
 * Saves, restores and clears the Facebook access token and its expiry in the private preferences
 * file "facebook-session". save and restore use the same two keys, so a restore gives back what
 * the last save stored.
 */
package it.ixdevex.timcloud.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * Conserva nelle preferenze il token di accesso a Facebook e la sua scadenza.
 */
public class SessionStore {

	private static final String KEY = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";

	public static boolean save(Facebook session, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, session.getAccessToken());
		editor.putLong(EXPIRES, session.getAccessExpires());
		// commit writes synchronously and its result is returned, so false means the token was not
		// stored.
		return editor.commit();
	}

	/**
	 * Rimette nell'oggetto Facebook la sessione salvata; true se e' ancora valida.
	 */
	public static boolean restore(Facebook session, Context context) {
		SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		// With nothing saved, the token is null and the expiry 0, and isSessionValid decides on
		// those values.
		session.setAccessToken(prefs.getString(TOKEN, null));
		session.setAccessExpires(prefs.getLong(EXPIRES, 0));
		return session.isSessionValid();
	}

	public static void clear(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		// Only this preferences file is cleared, so the token and the expiry always go together.
		editor.clear();
		editor.commit();
	}
}
