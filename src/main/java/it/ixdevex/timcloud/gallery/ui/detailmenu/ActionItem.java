/*
 * Immutable value holding one popup menu entry: the action id reported back on selection, the
 * title text and the icon that QuickAction draws in the entry's row.
 */
package it.ixdevex.timcloud.gallery.ui.detailmenu;

import android.graphics.drawable.Drawable;

/**
 * Voce di un QuickAction: id dell'azione, titolo e icona.
 */
public class ActionItem {

	private final int mActionId;
	private final String mTitle;
	private final Drawable mIcon;

	public ActionItem(int actionId, String title, Drawable icon) {
		mActionId = actionId;
		mTitle = title;
		mIcon = icon;
	}

	public int getActionId() {
		return mActionId;
	}

	public String getTitle() {
		return mTitle;
	}

	public Drawable getIcon() {
		return mIcon;
	}
}
