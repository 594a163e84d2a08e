/*
 * Queues a remote feeds request for one content item or collection, carrying a Y/N like flag, and
 * reports the task's reply through onSuccess or onError. No local data is changed, so
 * doLocalAction returns null and doInvalidate does nothing.
 */
package it.ixdevex.timcloud.gallery.actionmanagement;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import it.ixdevex.timcloud.task.GetFeedsTask;
import it.ixdevex.timcloud.util.Utils;

import java.lang.ref.WeakReference;

public class FeedsAction extends Action{
	
	public static final String TAG = FeedsAction.class.getSimpleName();
	
	private static final String LIKE = "Y";
	private static final String NOT_LIKE = "N";
	
	
	private String mIdContenuto;
	private String mLike;
	private String mIdContainer;
	
	private boolean isLike;
	private boolean isCollection;
	
	private WeakReference<Context> mContextRef;
	
	

	public FeedsAction(Context c, String idContenuto, String idContainer, boolean like, boolean isCollection){
		
		mContextRef = new WeakReference<Context>(c);

		mIdContenuto = idContenuto;
		isLike = like;
		// Stored both as the boolean and as the "Y"/"N" string that GetFeedsTask receives; for
		// example true becomes "Y".
		mLike = like ? LIKE : NOT_LIKE;
		this.isCollection = isCollection;
		mActionManager = ActionManager.getInstance();
		mIdContainer = idContainer;
		actionTypeCode = 0;
		
		Utils.log("action_tag", TAG + "idContenuto: " + mIdContenuto + " like: " + like + " isCollection: " + isCollection);

	}
	
	@Override
	public boolean doRemoteAction() {
		
		Utils.log("action_tag", TAG + " - doRemoteAction()");
		
		Context c = mContextRef.get();
		
		if (c != null){
			GetFeedsTask task = new GetFeedsTask(responseHandler, c, mIdContenuto, mLike, isCollection);
			task.execute();
		}

		// Returns true even when the Context is gone and no task was started.
		return true;
	}

	@Override
	public Result doLocalAction(Object... params) {
		
		return null;
	}
	
	private Handler responseHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg){
			Result res = new Result();
			Context context = mContextRef.get();
			
			// arg1 0 is an error with a String message in obj, 1 and 2 are both success and pass
			// the whole Message on to onSuccess, and any other value is a generic error.
			if (msg.arg1 == 0){
				Utils.log("action_tag", TAG + " - Risposta: errore -> " + (String) msg.obj);
				onError((String) msg.obj);
			}
			else if ((msg.arg1 == 1) || (msg.arg1 == 2)){
				Utils.log("action_tag", TAG + " - Risposta: successo -> Feeds ricevuti");
				onSuccess(context,msg,  "");
			}
			else{
				Utils.log("action_tag", TAG + " - Risposta: errore");
				onError("Errore");
			}
		}
	};
	
	public String getIdContenuto(){
		return mIdContenuto;
	}
	
	public String getLike(){
		return mLike;
	}
	
	public boolean isCollection (){
		return isCollection;
	}
	
	public boolean isLike (){
		return isLike;
	}
	
	/**
	 * The container id is only stored and exposed here; nothing in this class reads it.
	 */
	public String getIdContainer(){
		return mIdContainer;
	}
	
	@Override
	public void doInvalidate(Context c){}

}
