/* Stand-in for com.facebook.android.FacebookError of the old Facebook Android SDK. */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
