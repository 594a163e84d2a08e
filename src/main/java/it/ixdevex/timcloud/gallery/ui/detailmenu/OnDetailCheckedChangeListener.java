/*
 * Turns a view into a toggle for a QuickAction popup: each click flips the view's selected state,
 * then shows the popup on it or dismisses it.
 */
package it.ixdevex.timcloud.gallery.ui.detailmenu;

import android.view.View;

public class OnDetailCheckedChangeListener implements View.OnClickListener {

	private QuickAction mQuickAction;
	private OnDetailActionItemListener mDetailActionItemListener;
	
	public OnDetailCheckedChangeListener(QuickAction quickAction, OnDetailActionItemListener detailActionItemListener) {
		super();
		this.mQuickAction = quickAction;
		this.mDetailActionItemListener = detailActionItemListener;
	}

	@Override
	public void onClick(View v) {
		v.setSelected(!v.isSelected());
		handleClick(v);
	}
	
	/**
	 * Acts on the current selected state without flipping it. On deselect the popup is dismissed
	 * before the listener closes and starts the fade timer.
	 */
	public void handleClick(View v) {
		if(v.isSelected()){
			mDetailActionItemListener.openQuickAction(v);
			mQuickAction.show(v);
		}else{
			mQuickAction.dismiss();
			mDetailActionItemListener.closeQuickAction();
			mDetailActionItemListener.startTimerFadingOutEffect();
		}
	}
}
