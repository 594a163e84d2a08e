/* Stand-in for com.facebook.android.Util of the old Facebook Android SDK (only clearCookies). */
package com.facebook.android;

import android.content.Context;
import android.webkit.CookieManager;

public final class Util {

	/** Drops the cookies of the web sign-in, as the SDK did on logout. */
	public static void clearCookies(Context context) {
		// The context goes unused here; the SDK's version passed it to
		// CookieSyncManager.createInstance before clearing.
		CookieManager.getInstance().removeAllCookies(null);
	}
}
