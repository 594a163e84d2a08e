/*
 * Stand-in for com.facebook.android.Facebook of the old Facebook Android SDK (sign-in, Graph
 * requests, dialogs). No Facebook server or login page is here: authorize signs in with a new
 * access token as soon as the main thread is free (the login dialog's answer), and requests answer
 * from the account kept below, which holds only an id until something puts more in (profile
 * fields, friends) and grows with what the app posts.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.UUID;

public class Facebook {

	/** The account that signs in: its "me" object, its friends and its posts, oldest first. */
	public static final JSONObject ME = new JSONObject();
	public static final JSONArray FRIENDS = new JSONArray();
	public static final JSONArray FEED = new JSONArray();

	private static final long TOKEN_LIFE = 60L * 24 * 3600 * 1000;

	private String mAccessToken;
	private long mAccessExpires;

	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	/**
	 * appId is ignored here, whereas the SDK's Facebook keeps it for sign-in and dialogs.
	 */
	public Facebook(String appId) {
	}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	/** The login dialog answers later, on the main thread, as the real one does. */
	public void authorize(Activity activity, String[] permissions, final DialogListener listener) {
		// No login dialog or single sign-on is shown, and activity and permissions are ignored,
		// unlike the SDK.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				signIn(listener);
			}
		});
	}

	private void signIn(DialogListener listener) {
		mAccessToken = UUID.randomUUID().toString();
		mAccessExpires = System.currentTimeMillis() + TOKEN_LIFE;
		try {
			synchronized (ME) {
				if (!ME.has("id"))
					ME.put("id", Long.toString(Math.abs(UUID.randomUUID().getMostSignificantBits() % 1000000000000L)));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in", Long.toString(TOKEN_LIFE / 1000));
		listener.onComplete(values);
	}

	/** authorize completes by itself, so there is no activity result to take. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String logout(Context context) throws MalformedURLException, IOException {
		Util.clearCookies(context);
		mAccessToken = null;
		mAccessExpires = 0;
		// Returns "true" without any server call, whereas the SDK asks the server to expire the
		// session and returns its answer.
		return "true";
	}

	public String request(String graphPath) throws MalformedURLException, IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	/** The Graph paths the app uses: me, me/friends, me/feed (GET, or POST to publish). */
	public String request(String graphPath, Bundle params, String httpMethod) throws MalformedURLException, IOException {
		try {
			if (!isSessionValid())
				return error("OAuthException", "An active access token must be used to query information about the current user.");
			synchronized (ME) {
				if (graphPath.equals("me"))
					return ME.toString();
				if (graphPath.equals("me/friends"))
					return new JSONObject().put("data", FRIENDS).toString();
				if (graphPath.equals("me/feed") && "POST".equals(httpMethod))
					return post(params).toString();
				if (graphPath.equals("me/feed")) {
					JSONArray newestFirst = new JSONArray();
					for (int i = FEED.length() - 1; i >= 0; i--)
						newestFirst.put(FEED.get(i));
					return new JSONObject().put("data", newestFirst).toString();
				}
			}
			// Other paths never reach a server and get this error JSON, whereas the SDK sends any
			// Graph request.
			return error("GraphMethodException", "Unsupported request: " + graphPath);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** The feed dialog publishes at once, on the user's wall or, with "to", on a friend's. */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		if (!isSessionValid()) {
			listener.onFacebookError(new FacebookError("No valid session"));
			return;
		}
		if (!action.equals("feed")) {
			listener.onError(new DialogError("Unsupported dialog: " + action, -1, null));
			return;
		}
		try {
			JSONObject post;
			synchronized (ME) {
				post = post(parameters);
			}
			Bundle values = new Bundle();
			values.putString("post_id", post.getString("id"));
			listener.onComplete(values);
		} catch (JSONException e) {
			listener.onError(new DialogError(e.getMessage(), -1, null));
		}
	}

	private static JSONObject post(Bundle params) throws JSONException {
		String me = ME.optString("id");
		JSONObject post = new JSONObject();
		for (String key : params.keySet())
			if (!key.equals("method") && !key.equals("access_token"))
				post.put(key, String.valueOf(params.get(key)));
		post.put("id", me + "_" + (FEED.length() + 1));
		post.put("from", new JSONObject().put("id", me).put("name", ME.optString("name")));
		post.put("created_time", System.currentTimeMillis() / 1000);
		FEED.put(post);
		return new JSONObject().put("id", post.getString("id"));
	}

	private static String error(String type, String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("type", type).put("message", message)).toString();
	}
}
