/*
 * Sets a content item as the cover of a collection. startSetCoverAction wraps the ids in a
 * SetCoverAction and hands it to an ActionManager; if executeAction throws
 * NoTwoOrMoreActionsExceptions, it shows that exception's message instead. The remote step runs
 * SetDefaultContentTask, and its reply on responseHandler becomes onSuccess with a fixed message
 * or onError. There is no local step, and doInvalidate clears only the per-user collection list.
 * showCoverVisibilityAlert is a separate helper that only shows and logs a warning dialog.
 */
package it.ixdevex.timcloud.gallery.actionmanagement;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.gallery.actionmanagement.exception.NoTwoOrMoreActionsExceptions;
import it.ixdevex.timcloud.gallery.util.GalleryUtils;
import it.ixdevex.timcloud.task.SetDefaultContentTask;
import it.ixdevex.timcloud.util.Utils;

import java.lang.ref.WeakReference;

public class SetCoverAction extends Action {

	protected static final String COPERTINA_IMPOSTATA = "Copertina impostata";

	private static final String TAG = "SetCoverAction";

	private WeakReference<Context> mContextRef;

	private String mIdCollection;

	private String mIdContent;

	public SetCoverAction(Context context, String idContent,
			String idCollection) {

		mIdContent = idContent;
		mIdCollection = idCollection;
		mContextRef = new WeakReference<Context>(context);
		actionTypeCode = 7;

		Utils.log("action_tag", TAG + "idContent: " + idContent + " idCollection: " + idCollection);
	}

	/**
	 * Shows the set_private_cover_error text with a single Ok button that just closes the dialog;
	 * it starts no action.
	 */
	public static void showCoverVisibilityAlert(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Attenzione");
		builder.setMessage(context.getString(R.string.set_private_cover_error));
		builder.setPositiveButton("Ok", null);
		builder.show();
		Utils.log("action_tag", TAG + " - Risposta: non e' possibile settare come copertina un'immagine privata per una raccolta pubblica");
	}

	public static void startSetCoverAction(Context context, ActionManager manager,
			String idContent, String idCollection) {
		SetCoverAction cover = new SetCoverAction(context, idContent, idCollection);

		try {
			manager.executeAction(cover);
		} catch (NoTwoOrMoreActionsExceptions e) {
			Utils.logError(TAG, e.getMessage(), e);
			ActionManager.showError(context, e.getMessage());
		}
	}

	@Override
	public void doInvalidate(Context context) {
		Utils.log("action_tag", TAG + " - Invalidate getCollectionByUser");
		GalleryUtils.invalidateGetCollectionByUser(context);
	}

	@Override
	public boolean doRemoteAction() {
		Utils.log("action_tag", TAG + " - doRemoteAction()");
		Context context = mContextRef.get();
		if (context != null) {
			SetDefaultContentTask t = new SetDefaultContentTask(
					responseHandler, context, mIdContent, mIdCollection);
			t.execute();
		}
		return true;
	}

	@Override
	public Result doLocalAction(Object... args) {
		return null;
	}

	/**
	 * Bound to the Looper of the constructing thread. arg1 1 reports COPERTINA_IMPOSTATA whatever
	 * msg.obj holds, 0 forwards msg.obj as the error, and any other value reports "Errore".
	 */
	private Handler responseHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 0) {
				Utils.log("action_tag", TAG + " - Risposta: errore -> " + (String) msg.obj);
				onError((String) msg.obj);
			} else if (msg.arg1 == 1) {
				Context tmpContext = mContextRef.get();
				Utils.log("action_tag", TAG + " - Risposta: successo -> " + COPERTINA_IMPOSTATA);
				onSuccess(tmpContext, COPERTINA_IMPOSTATA);
			} else {
				Utils.log("action_tag", TAG + " - Risposta: errore");
				onError("Errore");
			}
		}
	};
}
