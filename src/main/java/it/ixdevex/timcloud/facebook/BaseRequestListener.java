/*
 * Gives Facebook request listeners one shared error path. Every failure callback logs the message
 * and the exception under the tag "Facebook" and does nothing else, so the state object is ignored
 * and nothing further happens unless a subclass overrides the callback.
 */
package it.ixdevex.timcloud.facebook;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import it.ixdevex.timcloud.util.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * RequestListener che si limita a registrare gli errori; le sottoclassi gestiscono onComplete.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

	private static final String TAG = "Facebook";

	public void onFacebookError(FacebookError e, Object state) {
		Utils.logError(TAG, e.getMessage(), e);
	}

	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		Utils.logError(TAG, e.getMessage(), e);
	}

	public void onIOException(IOException e, Object state) {
		Utils.logError(TAG, e.getMessage(), e);
	}

	public void onMalformedURLException(MalformedURLException e, Object state) {
		Utils.logError(TAG, e.getMessage(), e);
	}
}
