/*
 * Sends a give request for one item or collection through GiveItemTask, optionally addressed to
 * lists of friends and circles, and maps the reply to onSuccess or onError. It has no local effect
 * and no cache to invalidate.
 */
package it.ixdevex.timcloud.gallery.actionmanagement;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import it.ixdevex.timcloud.task.GiveItemTask;
import it.ixdevex.timcloud.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GiveItemAction extends Action{

	public static final int GIVE_CODE = 0;
	public static final String TAG = GiveItemAction.class.getSimpleName();
	
	private String mIdContent;
	private String mType;
	
	private boolean isCollection;
	private ArrayList<String> mAmici;
	private ArrayList<String> mGruppi;
	
	private WeakReference<Context> mContextRef;
	
	public GiveItemAction(Context c, String idContent, boolean isCollection, String type){
		// Passes null for both lists, so the task runs without friends and circles.
		this(c, idContent, isCollection, type, null, null);
	}
	
	public GiveItemAction(Context c, String idContent, boolean isCollection, String type, ArrayList<String> friendsList, ArrayList<String> circlesList){
		
		mContextRef = new WeakReference<Context>(c);

		mIdContent = idContent;
		mType = type;
		this.isCollection = isCollection;
		mAmici = friendsList;
		mGruppi = circlesList;
		actionTypeCode = 18;
		
		Utils.log("action_tag", TAG + "idContenuto: " + mIdContent + " type: " + mType + " isCollection: " + this.isCollection);

	}

	@Override
	public void doInvalidate(Context c) {
		
	}

	@Override
	public boolean doRemoteAction() {
		Utils.log("action_tag", TAG + " - doRemoteAction()");
		
		Context c = mContextRef.get();
		
		if (c != null){
			GiveItemTask task = new GiveItemTask(responseHandler, c, mIdContent, null, isCollection, mType);
			// Both lists must be non-null to be applied; if only one is given, neither is passed
			// to the task.
			if (mAmici != null && mGruppi != null){
				task.setFriendsAndCircles(mAmici, mGruppi);
			}
			task.execute();
		}
		
		// Returns true whether or not the Context was still alive to start the task.
		return true;
	}

	@Override
	public Result doLocalAction(Object... params) {
		
		return null;
	}
	
	private Handler responseHandler = new Handler(){ 
		@Override
		public void handleMessage(Message msg){ 
			
			Context context = mContextRef.get();
			
			// arg1 0 carries a String error in obj, 1 means the item was given, and any other
			// value becomes the generic "Errore".
			if (msg.arg1 == 0){ 
				Utils.log("action_tag", TAG + " - Risposta: errore -> " + (String) msg.obj); 
				onError((String) msg.obj);
			}
			else if (msg.arg1 == 1){
				Utils.log("action_tag", TAG + " - Risposta: successo -> Elemento regalato"); 
				onSuccess(context, "Elemento regalato");
			} 
			else { 
				Utils.log("action_tag", TAG + " - Risposta: errore");
				onError("Errore"); 
			} 
		} 
	};
	
}
