/* Stand-in for the TwitterSession of the TwitterApp helper: the access token in the preferences. */
package com.twitter.android;

import android.content.Context;
import android.content.SharedPreferences;

public class TwitterSession {

	private final SharedPreferences mPrefs;

	public TwitterSession(Context context) {
		mPrefs = context.getSharedPreferences("twitter_session", Context.MODE_PRIVATE);
	}

	void storeAccessToken(String token, String username) {
		mPrefs.edit().putString("auth_key", token).putString("user_name", username).commit();
	}

	public void resetAccessToken() {
		mPrefs.edit().remove("auth_key").remove("user_name").commit();
	}

	String getAccessToken() {
		return mPrefs.getString("auth_key", null);
	}

	String getUsername() {
		return mPrefs.getString("user_name", null);
	}
}
