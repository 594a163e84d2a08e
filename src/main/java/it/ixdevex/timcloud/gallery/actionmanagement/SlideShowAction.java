/*
 * An action with no remote step and nothing to invalidate, whose local step returns a Result with
 * all fields null.
 */
package it.ixdevex.timcloud.gallery.actionmanagement;

import android.content.Context;

public class SlideShowAction extends Action {

	public SlideShowAction() {
		actionTypeCode = 6;
	}

	@Override
	public boolean doRemoteAction() {
		return false;
	}

	@Override
	public Result doLocalAction(Object... args) {
		return new Result();
	}

	@Override
	public void doInvalidate(Context context) {
	}

}
