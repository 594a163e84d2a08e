/*
 * Base activity that registers itself with the ActivityListener singleton in onCreate and removes
 * itself after onDestroy, so the registry holds instances while they are alive.
 */
package it.ixdevex.timcloud;

import android.app.Activity;
import android.os.Bundle;

import it.ixdevex.timcloud.logoutmanager.ActivityListener;

public class ManagedActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		ActivityListener.getInstance().addListener(this);
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		ActivityListener.getInstance().removeListener(this);
	}
}
