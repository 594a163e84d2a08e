package com.example.android.actionbarcompat;

import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.view.Window;

/**
 * Base activity with an action bar, driven through {@link ActionBarHelper}. Each time the options
 * menu is prepared, the helper gets it, so the item visibility it holds is applied to it.
 */
public abstract class ActionBarActivity extends FragmentActivity {

	final ActionBarHelper mActionBarHelper = new ActionBarHelper(this);

	public ActionBarHelper getActionBarHelper() {
		return mActionBarHelper;
	}

	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		boolean show = super.onPreparePanel(featureId, view, menu);
		if (featureId == Window.FEATURE_OPTIONS_PANEL)
			mActionBarHelper.setMenu(menu);
		return show;
	}
}
