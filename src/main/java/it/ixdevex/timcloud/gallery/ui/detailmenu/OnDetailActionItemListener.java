/*
 * Detail-screen callbacks for opening, closing and fading the quick-action menu, plus item clicks.
 */
package it.ixdevex.timcloud.gallery.ui.detailmenu;

import android.view.View;

public interface OnDetailActionItemListener extends QuickAction.OnActionItemClickListener {

	void startTimerFadingOutEffect();
	void closeQuickAction();
	void openQuickAction(View anchorView);
}
