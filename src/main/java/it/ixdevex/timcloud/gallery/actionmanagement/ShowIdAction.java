/*
 * Builds a Result carrying the id of a file or directory element, entirely locally, with no remote
 * step and nothing to invalidate.
 */
package it.ixdevex.timcloud.gallery.actionmanagement;

import android.content.Context;

import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.util.Utils;

public class ShowIdAction extends Action {

	private static final String ID_CONTENUTO = "Id contenuto: ";

	private Object mElement;

	public static final String TAG = ShowIdAction.class.getSimpleName();

	public ShowIdAction(Object element) {
		this.mElement = element;
		actionTypeCode = 3;
	}

	@Override
	public boolean doRemoteAction() {
		return false;
	}

	@Override
	public void doInvalidate(Context context) {
	}

	@Override
	public Result doLocalAction(Object... args) {
		Utils.log("action_tag", TAG + " - doLocalAction()");
		Result res = new Result();
		res.setEsito(Result.Esito.SUCCESS);

		if (FileElem.class.isInstance(mElement)) {
			FileElem tmp = (FileElem) this.mElement;
			res.setMessage(ID_CONTENUTO + tmp.getContentNumber());
		} else if (DirectoryElem.class.isInstance(mElement)) {
			DirectoryElem tmp = (DirectoryElem) this.mElement;
			res.setMessage(ID_CONTENUTO + tmp.getIdDir());
		}
		return res;
	}
}
