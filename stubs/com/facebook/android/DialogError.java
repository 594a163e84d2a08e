/* Stand-in for com.facebook.android.DialogError of the old Facebook Android SDK. */
package com.facebook.android;

public class DialogError extends Throwable {

	/**
	 * errorCode and failingUrl are dropped here, whereas the SDK's DialogError keeps them for its
	 * getters.
	 */
	public DialogError(String message, int errorCode, String failingUrl) {
		super(message);
	}
}
