package com.example.android.actionbarcompat;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * Title, icons, home button and items of the activity's action bar. The home icon is the button
 * on the left (e.g. back), the title icon the one beside the title. An item's visibility is kept
 * per id, like a view's, and applied to the options menu now and each time it is prepared again.
 */
public class ActionBarHelper {

	private final Activity mActivity;
	private final SparseIntArray mVisibility = new SparseIntArray();
	private Menu mMenu;

	ActionBarHelper(Activity activity) {
		mActivity = activity;
	}

	private ActionBar bar() {
		return mActivity.getActionBar();
	}

	public void setTitle(String title) {
		bar().setTitle(title);
	}

	public String getTitle() {
		CharSequence title = bar().getTitle();
		return title == null ? null : title.toString();
	}

	public void setTitleIcon(Drawable icon) {
		bar().setIcon(icon);
	}

	public void setHomeIcon(Drawable icon) {
		bar().setHomeAsUpIndicator(icon);
		bar().setDisplayHomeAsUpEnabled(true);
	}

	public void setHomeButtonVisible(boolean visible) {
		bar().setDisplayShowHomeEnabled(visible);
		bar().setHomeButtonEnabled(visible);
	}

	public void setActionBarItemVisibility(int id, int visibility) {
		mVisibility.put(id, visibility);
		if (mMenu != null)
			apply(id);
	}

	void setMenu(Menu menu) {
		mMenu = menu;
		for (int i = 0; i < mVisibility.size(); i++)
			apply(mVisibility.keyAt(i));
	}

	private void apply(int id) {
		MenuItem item = mMenu.findItem(id);
		if (item != null)
			item.setVisible(mVisibility.get(id) == View.VISIBLE);
	}
}
