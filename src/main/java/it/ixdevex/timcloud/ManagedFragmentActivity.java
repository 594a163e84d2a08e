/*
 * FragmentActivity counterpart of ManagedActivity: it adds itself to the ActivityListener
 * singleton when created and removes itself after being destroyed.
 */
package it.ixdevex.timcloud;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import it.ixdevex.timcloud.logoutmanager.ActivityListener;

public class ManagedFragmentActivity extends FragmentActivity{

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
