/*
 * Stand-in for com.lanbetec.app.App, the runtime of the 3-D gallery renderer: one per Context,
 * with the screen density and a handler on the main thread for toasts and callbacks.
 */
package com.lanbetec.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.HashMap;

public class App {

	public static float PIXEL_DENSITY = 1.0f;

	private static final HashMap<Context, App> sInstances = new HashMap<Context, App>();

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public App(Context context) {
		mContext = context;
		PIXEL_DENSITY = context.getResources().getDisplayMetrics().density;
		synchronized (sInstances) {
			sInstances.put(context, this);
		}
	}

	public static App get(Context context) {
		synchronized (sInstances) {
			return sInstances.get(context);
		}
	}

	public Handler getHandler() {
		return mHandler;
	}

	public void showToast(final String text, final int duration) {
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(mContext, text, duration).show();
			}
		});
	}

	public void shutdown() {
		synchronized (sInstances) {
			sInstances.remove(mContext);
		}
	}
}
