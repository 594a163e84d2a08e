/*
 * Suggests a content item or collection to others. doRemoteAction starts SuggestItemTask,
 * optionally with chosen friends and circles, and responseHandler turns the reply into onSuccess
 * or onError. Nothing is done locally or invalidated, and if the Context has been collected no
 * task is started.
 */
package it.ixdevex.timcloud.gallery.actionmanagement;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import it.ixdevex.timcloud.task.SuggestItemTask;
import it.ixdevex.timcloud.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SuggestItemAction extends Action {
	public static final String TAG = SuggestItemAction.class.getSimpleName();

	public static final int SUGGEST_CODE = 1;

	private WeakReference<Context> mContextRef;

	private String mIdContent;

	private String mType;

	private boolean isCollection;

	private ArrayList<String> mAmici;

	private ArrayList<String> mGruppi;

	public SuggestItemAction(Context context, String idContent,
			boolean isCollection, String type) {
		// Passes null for both lists, so the task is started without setFriendsAndCircles being
		// called.
		this(context, idContent, isCollection, type, null, null);
	}

	public SuggestItemAction(Context context, String idContent,
			boolean isCollection, String type, ArrayList<String> amici,
			ArrayList<String> gruppi) {
		mContextRef = new WeakReference<Context>(context);
		mIdContent = idContent;
		mType = type;
		this.isCollection = isCollection;
		mAmici = amici;
		mGruppi = gruppi;
		actionTypeCode = 19;

		Utils.log("action_tag", TAG + "idContent: " + idContent + " type: " + type);
	}

	@Override
	public boolean doRemoteAction() {
		Utils.log("action_tag", TAG + " - doRemoteAction()");

		Context context = mContextRef.get();
		if (context != null) {
			SuggestItemTask task = new SuggestItemTask(responseHandler,
					context, mIdContent, null, this.isCollection, this.mType);
			// Both lists must be non-null; if only one is given, neither is passed to the task.
			if (mAmici != null && mGruppi != null) {
				task.setFriendsAndCircles(mAmici, mGruppi);
			}

			task.execute();
		}

		// true is returned even when no task was started.
		return true;
	}

	@Override
	public Result doLocalAction(Object... args) {
		return null;
	}

	private Handler responseHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Read before branching, so it may be null by the time onSuccess receives it. arg1 1
			// means success, 0 forwards msg.obj as the error, and other values give "Errore".
			Context tmpContext = mContextRef.get();

			if (msg.arg1 == 0) {
				Utils.log("action_tag", TAG + " - Risposta: errore -> " + (String) msg.obj);
				onError((String) msg.obj);
			} else if (msg.arg1 == 1) {
				Utils.log("action_tag", TAG + " - Risposta: successo -> Elemento consigliato");
				onSuccess(tmpContext, "Elemento consigliato");
			} else {
				Utils.log("action_tag", TAG + " - Risposta: errore");
				onError("Errore");
			}
		}
	};

	@Override
	public void doInvalidate(Context context) {
	}
}
