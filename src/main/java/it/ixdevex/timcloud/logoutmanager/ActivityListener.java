/*
 * Keeps one process-wide, synchronized list of weak references to registered activities so they
 * can all be finished at once. The weak references mean the list does not keep them alive.
 * getInstance creates the instance lazily. Activities register and unregister themselves, and
 * destroyAllActivity finishes each one still alive and empties the list.
 */
package it.ixdevex.timcloud.logoutmanager;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ActivityListener {
	
	private static ActivityListener instance = null;
	private List<WeakReference<Activity>> activityList = null;
	
		
	public static synchronized ActivityListener getInstance() {
		if (instance == null) {
			instance = new ActivityListener();
		}
		return instance;
	}
	
	private ActivityListener() {
		activityList = new ArrayList<WeakReference<Activity>>();
	}
	
	public synchronized void addListener (Activity act) {
		activityList.add(new WeakReference<Activity>(act));
	}
	
	public synchronized void removeListener(Activity act) {
		// Walks backwards so removing by index skips nothing. It also drops references already
		// collected and every duplicate of the activity.
		for(int i = activityList.size() - 1; i >= 0 ; i--) {
			WeakReference<Activity> actRef =activityList.get(i);
			Activity currentActivity = actRef.get();
			if (currentActivity == null || currentActivity.equals(act)) {
				activityList.remove(i);
			}
		}
	}
	
	public synchronized void destroyAllActivity() {
		for(int i = activityList.size() - 1; i >= 0 ; i--) {
			WeakReference<Activity> actRef =activityList.get(i);
			Activity currentActivity = actRef.get();
			if (currentActivity != null){
				currentActivity.finish();
			}
			// Removed even when already collected, so the list is empty afterwards.
			activityList.remove(i);
		}
		
	}

}
