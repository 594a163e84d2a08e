/*
 * Deletes one item or collection on the server and, once the server confirms, removes it from
 * GalleryDataProvider and drops the cached listings that could still show it. doRemoteAction
 * starts DeleteItemTask, and its reply on responseHandler becomes onSuccess or onError. onSuccess
 * runs doInvalidate before doLocalAction.
 */
package it.ixdevex.timcloud.gallery.actionmanagement;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import it.ixdevex.timcloud.gallery.provider.GalleryDataProvider;
import it.ixdevex.timcloud.gallery.util.GalleryUtils;
import it.ixdevex.timcloud.gallery.util.KeyObj;
import it.ixdevex.timcloud.task.DeleteItemTask;
import it.ixdevex.timcloud.util.Utils;

import java.lang.ref.WeakReference;

public class DeleteAction extends Action {
	
	public static final String TAG = DeleteAction.class.getSimpleName();

	private WeakReference<Context> mContextRef;
	private String mIdContenuto;
	private boolean isCollection;

	
	private Handler responseHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Context context = mContextRef.get();
			// An arg1 of 1, -13 or -15 counts as success, so an element the server reports as
			// already gone is still removed locally; arg2 only chooses an extra log line.
			if(msg.arg1 == 1 || msg.arg1==-13 || msg.arg1==-15){
				if(msg.arg2 == -13)
					Utils.log(ACTION_TAG, TAG + "E' arrivato un -13, elemento gia' eliminato");
				else if(msg.arg2 == -15)
					Utils.log(ACTION_TAG, TAG + "E' arrivato un -15, raccolta gia' eliminata");

				Utils.log(ACTION_TAG, TAG + " - Risposta: successo -> Elemento eliminato con id: "+mIdContenuto);
				onSuccess(context, "Elemento eliminato");
			} else if(msg.arg1 == 0){
				Utils.log(ACTION_TAG, TAG + " - Risposta: errore -> "+ (String)msg.obj);
				onError((String)msg.obj);
			}else {
				Utils.log(ACTION_TAG, TAG + " - Risposta: errore");
				onError("Errore");
			}
		}
	};

	public DeleteAction(Context c, String idContenuto, boolean isCollection){
		mContextRef = new WeakReference<Context>(c);
		mIdContenuto = idContenuto;
		this.isCollection=isCollection;
		actionTypeCode=DELETE_ACTION_CODE;
		Utils.log(ACTION_TAG, TAG + "idContenuto: " + mIdContenuto + "isCollection: "+ this.isCollection);
	}
	
	@Override
	public void doInvalidate(Context c) {
		GalleryDataProvider dataprovider=
				GalleryDataProvider.getInstance(c);
		// The caches refreshed are the user's collections, the folder currently open, the loved
		// list and the storage quota, since a deletion can change each of them.
		KeyObj contenitore=dataprovider.getContainer();
		
		//invalido getCollectionByUser
		Utils.log(ACTION_TAG, TAG + " - Invalidate getCollectionByUser");
		GalleryUtils.invalidateGetCollectionByUser(c);
		
		//invalido cartella in cui sono
		String idCollection=contenitore.getFolderId();
		Utils.log(ACTION_TAG, TAG + " - Invalidate ListAlbum id: "+idCollection);
		GalleryUtils.invalidateItemListAlbum(c, idCollection);
		
		//invalido loved
		Utils.log(ACTION_TAG, TAG + " - Invalidate LovedCache");
		GalleryUtils.invalidateLovedCache(c);
		
		//invalido space used
		Utils.log(ACTION_TAG, TAG + " - Invalidate GetStorageQuota");
		GalleryUtils.invalidateGetStorageQuota(c);

	}


	@Override
	public boolean doRemoteAction() {
		Utils.log(ACTION_TAG, TAG + " - doRemoteAction()");
		Context context=mContextRef.get();
		if(context!=null) {
			DeleteItemTask deleteItemTask = new DeleteItemTask(responseHandler, context, mIdContenuto,isCollection);
	        deleteItemTask.execute();
		}
		// Returning true defers the local delete until the server replies; no task is started when
		// the context is already gone.
		return true;
	}

	@Override
	public Result doLocalAction(Object... args) {
		Utils.log(ACTION_TAG, TAG + " - doLocalAction()");
		Context context=mContextRef.get();
		if(context!=null){		
			GalleryDataProvider dataprovider=
					GalleryDataProvider.getInstance(context);
			
			dataprovider.deleteItem(mIdContenuto,isCollection);
		}
		return null;
	}

}
