/*
 * Moves one content item from an origin folder to a destination folder. doLocalAction applies the
 * move in the local GalleryDataProvider, and doRemoteAction starts a MoveContentTask. The task
 * replies to responseHandler, which maps the reply to the inherited onSuccess or onError.
 * doInvalidate then invalidates the folder list and the item lists of both folders.
 */
package it.ixdevex.timcloud.gallery.actionmanagement;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import it.ixdevex.timcloud.gallery.provider.GalleryDataProvider;
import it.ixdevex.timcloud.gallery.util.GalleryUtils;
import it.ixdevex.timcloud.task.MoveContentTask;
import it.ixdevex.timcloud.util.Utils;

import java.lang.ref.WeakReference;

public class MoveAction extends Action {
	public static final String TAG = MoveAction.class.getSimpleName();
	
	private WeakReference<Context> mContextRef;
	private String mIdDestinationFolder;
	private String mIdContent;
	private String mOriginFolder;
	
	public MoveAction(Context context, String idContent, String idOriginFolder, String idDestinationFolder){
		mContextRef = new WeakReference<Context>(context);
		mIdContent = idContent;
		mIdDestinationFolder = idDestinationFolder;
		mOriginFolder = idOriginFolder;
		actionTypeCode = 13;
		Utils.log("action_tag", TAG + "idContent: " + mIdContent + " idDestinationFolder: " + mIdDestinationFolder + " mOriginFolder: " + mOriginFolder);
	}
	
	/**
	 * The handler is created when the action is constructed, so it runs on that thread's looper.
	 * arg1 0 reports msg.obj as the error, arg1 1 reports success, and any other value reports the
	 * fixed text "Errore".
	 */
	private Handler responseHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Context context = mContextRef.get();
        	
        	if(msg.arg1 == 0){
        		// ERRORE
        		Utils.log("action_tag", TAG + " - Risposta: errore -> " + (String) msg.obj);
        		onError((String)msg.obj);
        	}
        	else if(msg.arg1 == 1){
        		// SUCCESSO
        		Utils.log("action_tag", TAG + " - Risposta: successo -> Elemento spostato");
        		// The context may be null here if it was collected while the task ran.
        		onSuccess(context, "Elemento spostato");
        	}
        	else{
        		// ERRORE
        		Utils.log("action_tag", TAG + " - Risposta: errore");
				onError("Errore");
			}
		}
	};
	
	/**
	 * The folder list and the item lists of both folders are invalidated so that they reload with
	 * the item in its new place.
	 */
	@Override
	public void doInvalidate(Context context) {
		// Invalida la lista delle cartelle, la cartella di destinazione e quella di partenza
		if(context != null){
			Utils.log("action_tag", TAG + " - Invalidate getCollectionByUser");
			GalleryUtils.invalidateGetCollectionByUser(context);
			Utils.log("action_tag", TAG + " - Invalidate ListAlbum id: " + mIdDestinationFolder);
			GalleryUtils.invalidateItemListAlbum(context, mIdDestinationFolder);
			Utils.log("action_tag", TAG + " - Invalidate ListAlbum id: " + mOriginFolder);
			GalleryUtils.invalidateItemListAlbum(context, mOriginFolder);
		}
	}

	@Override
	public boolean doRemoteAction() {
		Utils.log("action_tag", TAG + " - doRemoteAction()");
		
		Context context = mContextRef.get();

		if(context != null){
			// If the context is gone, no task is started and true is still returned.
			MoveContentTask moveContentTask = new MoveContentTask(responseHandler, context, mIdContent, mIdDestinationFolder);
			moveContentTask.execute();
		}
		
		return true;
	}

	@Override
	public Result doLocalAction(Object... params) {
		Utils.log("action_tag", TAG + " - doLocalAction()");
		
		Context context = mContextRef.get();
		
		if(context != null){
			GalleryDataProvider dataProviderMove = GalleryDataProvider.getInstance(context);
			// Only the content id is passed; the local move is given no destination folder.
			dataProviderMove.moveItem(mIdContent);
		}
		 
		return null;
	}

}
