/*
 * Sends a request for one item or collection through a RequestItemTask and reports the reply
 * through responseHandler; there is no local stage and nothing to invalidate. The Context is held
 * weakly, so the task is skipped once it has been collected.
 */
package it.ixdevex.timcloud.gallery.actionmanagement;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import it.ixdevex.timcloud.task.RequestItemTask;
import it.ixdevex.timcloud.util.Utils;

import java.lang.ref.WeakReference;

public class RequestItemAction extends Action {


	public static final String TAG = RequestItemAction.class.getSimpleName();
	private String mIdContent;
	private String mType;
	private boolean isCollection;
	
	/**
	 * Package-private, unlike the other fields; the handler reads it again to report success.
	 */
	WeakReference<Context> mContextRef;
	
	public RequestItemAction(Context context, String idContent, boolean isCollection, String type) {
		mContextRef = new WeakReference<Context>(context);
		mIdContent = idContent;
		this.isCollection = isCollection;
		mType = type;
		actionTypeCode = 24;
		Utils.log("action_tag", TAG + "idContent: " + mIdContent + " type: " + mType + " isCollection: " + this.isCollection);
	}
	
	@Override
	public Result doLocalAction(Object... objects) {
		return null;
	}

	@Override
	public boolean doRemoteAction() {
		Utils.log("action_tag", TAG + " - doRemoteAction()");
		Context context = mContextRef.get();
		if(context != null) {
			RequestItemTask task = new RequestItemTask(responseHandler, context, mIdContent, isCollection, mType);
			task.execute();
		}
		// Returns true even when no task started because the context was gone.
		return true;
	}

	@Override
	public void doInvalidate(Context context) {
	}

	// arg1: 0 = error, 1 = success
	Handler responseHandler = new Handler() {
		// Success is reported only while the context still exists; arg1 0 passes the task's
		// message text to onError, and any other value a generic error.
		@Override
		public void handleMessage(Message msg) {
			
			if(msg.arg1 == 0) {
				Utils.log("action_tag", TAG + " - Risposta: errore -> " + (String)msg.obj);
				onError((String)msg.obj);
			} else if(msg.arg1 == 1) {
				Context context = mContextRef.get();
				if(context != null) {
					Utils.log("action_tag", TAG + " - Risposta: successo -> Elemento richiesto");
					RequestItemAction.this.onSuccess(context, "Elemento richiesto");
				}
			} else {
				Utils.log("action_tag", TAG + " - Risposta: errore");
				onError("Errore");
			}
		}
	};
	
	
}
