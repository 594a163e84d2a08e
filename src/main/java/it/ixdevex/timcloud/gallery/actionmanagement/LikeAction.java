/*
 * Adds or changes a like on a content item or collection. doRemoteAction sends the request through
 * LikeNotLikeTask, and the reply's arg1 tells whether the like was added, removed or switched;
 * that code goes to onSuccess. doLocalAction applies the same kind of change to
 * GalleryDataProvider from an Integer code in params[0], and doInvalidate clears the cached album
 * list of the containing folder.
 */
package it.ixdevex.timcloud.gallery.actionmanagement;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import it.ixdevex.timcloud.gallery.provider.GalleryDataProvider;
import it.ixdevex.timcloud.gallery.util.GalleryUtils;
import it.ixdevex.timcloud.task.LikeNotLikeTask;
import it.ixdevex.timcloud.util.Utils;

import java.lang.ref.WeakReference;

public class LikeAction extends Action{

	/**
	 * Reply codes from the task, and also the codes doLocalAction reads from params[0].
	 */
	private static final int NEW_LIKE = 1;
	private static final int REMOVE_LIKE = 2;
	private static final int SWITCH_LIKE = 3;
	
	public static final String TAG = LikeAction.class.getSimpleName();

	private String mIdContenuto;
	private String mIdContainer;
	
	/**
	 * Constant true, so every request this action sends is created with the like flag set; the
	 * resulting add, remove or switch comes back in arg1.
	 */
	private final boolean ISLIKE = true;
	private boolean isCollection;
	
	private WeakReference<Context> mContextRef;
	
	public LikeAction(Context c, String idContenuto, String idContainer, boolean isCollection){
		
		mContextRef = new WeakReference<Context>(c);
		
		this.isCollection =isCollection;
		mIdContenuto = idContenuto;
		mIdContainer = idContainer;
		mActionManager = ActionManager.getInstance();
		actionTypeCode = 1;
		
		Utils.log("action_tag", TAG + "idContenuto: " + mIdContenuto + " isCollection: " + this.isCollection);
		
	}
	
	@Override
	public boolean doRemoteAction(){
		
		Utils.log("action_tag", TAG + " - doRemoteAction()");

		Context c = mContextRef.get();
		
		if (c != null){
			LikeNotLikeTask task = new LikeNotLikeTask(responseHandler, c, mIdContenuto, ISLIKE, isCollection);
		    task.execute();
		}
		
		return true;
	}
	
	 @Override
	 public Result doLocalAction(Object... params){
		 
		 Utils.log("action_tag", TAG + " - doLocalAction()");
		 
		 Result res = null;
		 Context c = mContextRef.get();
		 
		 if (c != null){
			 // params must hold an Integer first; an empty array or another type throws. A code
			 // outside 1 to 3 leaves both flags false and is handled like NEW_LIKE.
			 int code = (Integer)params[0];
			 boolean hasToRemove = false;
			 boolean hasToSwitch = false;
			 
			 if (code == NEW_LIKE) {
				 hasToRemove = false;
			 } else if (code == REMOVE_LIKE) {
				 hasToRemove = true;
			 } else if (code == SWITCH_LIKE) {
				 hasToSwitch = true;
			 }
			 
			 GalleryDataProvider galleryDataProvider = GalleryDataProvider.getInstance(c);
			 // Example: code 2 gives hasToRemove true and hasToSwitch false; code 3 gives
			 // hasToRemove false and hasToSwitch true.
			 galleryDataProvider.setLikeOnContent(mIdContenuto, isCollection, hasToRemove, hasToSwitch);
		 }
		 
		 return res;
	 }
	 
		private Handler responseHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Result res = new Result();
				
				Context context = mContextRef.get();
				
				if (msg.arg1 == 0) {
					Utils.log("action_tag", TAG + " - Risposta: errore -> " + (String) msg.obj);
					onError((String) msg.obj);
				} else if (msg.arg1 == NEW_LIKE) {
					Utils.log("action_tag", TAG + " - Risposta: successo -> Like eseguito");
					onSuccess(context, "Like eseguito", Integer.valueOf(NEW_LIKE));
				} else if (msg.arg1 == REMOVE_LIKE) {
					Utils.log("action_tag", TAG + " - Risposta: successo -> Like rimosso");
					onSuccess(context, "Like rimosso", Integer.valueOf(REMOVE_LIKE));
				} else if (msg.arg1 == SWITCH_LIKE) {
					Utils.log("action_tag", TAG + " - Risposta: successo -> Like switchato");
					// A switch reports the same text as a new like but keeps its own code.
					onSuccess(context, "Like eseguito", Integer.valueOf(SWITCH_LIKE));
				} else {
					Utils.log("action_tag", TAG + " - Risposta: errore");
					onError("Errore");
				}
			}
		};

		@Override
		public void doInvalidate(Context context) {
			// A null Context skips invalidation.
			if (context != null){
				Utils.log("action_tag", TAG + " - Invalidate ListAlbum id: " + mIdContainer);
				GalleryUtils.invalidateItemListAlbum(context, mIdContainer);
			}
		}

}
