/*
 * Toggles a don't-like mark on an item or collection. LikeNotLikeTask sends the request with
 * ISLIKE set to false, and the reply code tells whether the mark was added, removed or switched
 * from a like. That code is passed through onSuccess as the single local argument, so
 * doLocalAction can apply the same change to GalleryDataProvider after the container's cached list
 * has been invalidated.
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

public class DontLikeAction extends Action {
	
	public static final String TAG = DontLikeAction.class.getSimpleName();
	
	/**
	 * Reply codes carried in msg.arg1, reused as the argument passed to doLocalAction.
	 */
	private static final int NEW_DONT_LIKE=1;
	private static final int REMOVE_DONT_LIKE=2;
	private static final int SWITCH_DONT_LIKE=3;
	
	private WeakReference<Context> mContextRef;
	private boolean isCollection;
	private String mIdContenuto,mIdContainer;
	private final boolean ISLIKE=false;

	public DontLikeAction(Context c, String idContenuto,String idContainer,boolean
			isCollection){
		mContextRef = new WeakReference<Context>(c);
		this.isCollection=isCollection;
		mIdContenuto = idContenuto;
		mActionManager=ActionManager.getInstance();
	    mIdContainer=idContainer;
	    actionTypeCode=DONT_LIKE_ACTION_CODE;
	    Utils.log(ACTION_TAG, TAG + "idContenuto: " + mIdContenuto + " isCollection: "+this.isCollection);

	}
	

	@Override
	public boolean doRemoteAction() {
		Utils.log(ACTION_TAG, TAG + " - doRemoteAction()");
		Context context=mContextRef.get();
		if(context!=null) {
			LikeNotLikeTask dontlikeTask = 
	    		   						new LikeNotLikeTask(responseHandler, context, mIdContenuto,ISLIKE,isCollection);	   						
			dontlikeTask.execute();
		}
		return true;
		
	}

	@Override
	public Result doLocalAction(Object... args) {
		Utils.log(ACTION_TAG, TAG + " - doLocalAction()");
		Context context=mContextRef.get();
		if(context!=null){	
			// args[0] must be an Integer holding one of the three codes. For example, a reply of 3
			// arrives here as 3, which leaves removeDontLike false and sets insDontLikeERimLike
			// true. Any other value leaves both flags false, the same as 1.
			int tipoAggiornamento=(Integer)args[0];
			boolean removeDontLike=false;
			boolean insDontLikeERimLike=false;
			if(tipoAggiornamento==NEW_DONT_LIKE)
				removeDontLike=false;
			else if(tipoAggiornamento==REMOVE_DONT_LIKE)
				removeDontLike=true;
			else if(tipoAggiornamento==SWITCH_DONT_LIKE)
				insDontLikeERimLike=true;
			
			GalleryDataProvider dataprovider=
					GalleryDataProvider.getInstance(context);
			
			dataprovider.setDontLikeOnContent(mIdContenuto,isCollection,removeDontLike,insDontLikeERimLike);
		}
		return null;
		
	}
	
	@Override
	public void doInvalidate(Context c) {
		// A null context, which can happen when the weak reference was cleared before the reply,
		// skips invalidation.
		if(c!=null){
			Utils.log(ACTION_TAG,TAG+" - Invalidate ListAlbum id: "+mIdContainer);
			GalleryUtils.invalidateItemListAlbum(c, mIdContainer);
		}
	}

	
	
	/**
	 * Initialised with the other fields before the constructor body runs, so it is ready when
	 * doRemoteAction passes it to the task.
	 */
	private Handler responseHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Context context = mContextRef.get();
			if(msg.arg1 == 0){
				Utils.log(ACTION_TAG, TAG + " - Risposta: errore -> "+ (String)msg.obj);
				onError((String)msg.obj);
			}else if(msg.arg1 == NEW_DONT_LIKE){
				Utils.log(ACTION_TAG, TAG + " - Risposta: successo -> Don't like eseguito");
				onSuccess(context, "DONT Like eseguito!",NEW_DONT_LIKE);
			}else if(msg.arg1 == REMOVE_DONT_LIKE){
				Utils.log(ACTION_TAG, TAG + " - Risposta: successo -> Don't like rimosso");
				onSuccess(context, "DONT Like rimosso!",REMOVE_DONT_LIKE);
			}else if(msg.arg1 == SWITCH_DONT_LIKE){
				Utils.log(ACTION_TAG, TAG + " - Risposta: successo -> Don't like switchato");
				onSuccess(context, "DONT Like eseguito!",SWITCH_DONT_LIKE);
			}else {
				Utils.log(ACTION_TAG, TAG + " - Risposta: errore");
				onError("Errore");
			}
		}
	};

}
