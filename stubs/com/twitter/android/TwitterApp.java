/*
 * Stand-in for the TwitterApp helper (OAuth sign-in through a web dialog, then status updates).
 * No Twitter server is here: authorize signs in as the account below as soon as the main thread
 * is free (the dialog's answer), TwitterSession keeps the access token, and the updates go to the
 * timeline below, where a repeated status is refused with 403 as Twitter refuses it.
 */
package com.twitter.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TwitterApp {

	/** The account that signs in (null until something names it) and the statuses it posted. */
	public static String account;
	public static final List<String> TIMELINE = new ArrayList<String>();

	private final TwitterSession mSession;
	private TwDialogListener mListener;

	public interface TwDialogListener {
		void onComplete(String value);
		void onError(String value);
	}

	public TwitterApp(Context context) {
		mSession = new TwitterSession(context);
	}

	public boolean hasAccessToken() {
		return mSession.getAccessToken() != null;
	}

	public String getUsername() {
		return mSession.getUsername();
	}

	public void setListener(TwDialogListener listener) {
		mListener = listener;
	}

	/** The sign-in dialog answers later, on the main thread, as the real one does. */
	public void authorize() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				mSession.storeAccessToken(UUID.randomUUID().toString(), account);
				mListener.onComplete("");
			}
		});
	}

	public void updateStatus(String contentId, String type, String url, String description) throws Exception {
		post(description != null && description.trim().length() > 0 ? description + " " + url : url);
	}

	public void updateStatusInvita(String url, String description) throws Exception {
		post(description + " " + url);
	}

	private void post(String status) throws Exception {
		if (!hasAccessToken())
			throw new Exception("401: Authentication credentials were missing or incorrect.");
		synchronized (TIMELINE) {
			if (TIMELINE.contains(status))
				throw new Exception("403: Status is a duplicate.");
			TIMELINE.add(status);
		}
	}
}
