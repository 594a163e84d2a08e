/*
 * Receives the tab index and the clicked button, or null when selection is programmatic.
 */
package it.ixdevex.timcloud.view;

import android.view.View;

public interface OnSelectedTabListener {
	public void onTabSelected(View v, int index);
}
