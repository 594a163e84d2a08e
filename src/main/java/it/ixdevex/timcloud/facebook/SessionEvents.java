/*
 * Keeps one process-wide list of AuthListener objects and hands each of them the outcome when
 * onLoginSuccess or onLoginError is called, in the order they were added.
 */
package it.ixdevex.timcloud.facebook;

import java.util.LinkedList;

/**
 * Avvisa chi si e' registrato dell'esito del login a Facebook.
 */
public class SessionEvents {

	/**
	 * Static, so registrations last until removed or cleared; a listener added twice is called
	 * twice, and remove takes out only its first entry.
	 */
	private static LinkedList<AuthListener> mAuthListeners = new LinkedList<AuthListener>();

	public static void addAuthListener(AuthListener listener) {
		mAuthListeners.add(listener);
	}

	public static void removeAuthListener(AuthListener listener) {
		mAuthListeners.remove(listener);
	}

	public static void removeAllAuthListeners() {
		mAuthListeners.clear();
	}

	public static void onLoginSuccess() {
		// copia: un listener puo' registrarne o toglierne altri
		for (AuthListener listener : new LinkedList<AuthListener>(mAuthListeners))
			listener.onAuthSucceed();
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : new LinkedList<AuthListener>(mAuthListeners))
			listener.onAuthFail(error);
	}

	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	public interface LogoutListener {
		void onLogoutBegin();

		void onLogoutFinish();
	}
}
