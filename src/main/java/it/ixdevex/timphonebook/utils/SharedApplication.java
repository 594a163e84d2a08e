/*
 * Single-instance enum that gives code without its own Context access to the application context
 * through TIMCloudApplication.getApplicationCtx().
 */
package it.ixdevex.timphonebook.utils;

import android.app.Activity;
import android.content.Context;

import it.ixdevex.timcloud.TIMCloudApplication;

public enum SharedApplication {
INSTANCE;
	
	private Activity mActivity;
	private Context mContext;
	private String mToastText;
	
	private SharedApplication(){
		mActivity = null;
		mContext = null;
		mToastText = null;
	}
	
	public Context getApplicationContext() {
		return TIMCloudApplication.getApplicationCtx();
	}

}
