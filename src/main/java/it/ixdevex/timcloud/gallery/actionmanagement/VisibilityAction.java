/*
 * Changes the visibility of one content item or collection. doLocalAction writes the new value
 * into the shared GalleryDataProvider. doRemoteAction starts a SetVisibilityTask whose reply
 * reaches responseHandler and becomes onSuccess or onError. doInvalidate clears the collection
 * list, the affected album listing and, for a loved item, the loved cache. The Context is held
 * weakly, so each step does nothing once it has been collected.
 */
package it.ixdevex.timcloud.gallery.actionmanagement;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.gallery.provider.ElementNotFoundException;
import it.ixdevex.timcloud.gallery.provider.GalleryDataProvider;
import it.ixdevex.timcloud.gallery.util.GalleryUtils;
import it.ixdevex.timcloud.gallery.util.KeyObj;
import it.ixdevex.timcloud.task.SetVisibilityTask;
import it.ixdevex.timcloud.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class VisibilityAction extends Action {

	public static final String TAG = VisibilityAction.class.getSimpleName();
	/**
	 * Weak so a pending action does not keep an Activity alive; every use checks get() for null.
	 */
	private WeakReference<Context> mContextRef;
	private String mIdContent;
	private String mType;
	private String mNewVisibility;
	private boolean isCollection;
	private ArrayList<String> mAmici;
	private ArrayList<String> mGruppi;


	/**
	 * amici and gruppi reach the task only when both are non-null; the five-argument constructor
	 * passes null for both, so no friend or group lists are sent.
	 */
	public VisibilityAction(Context ctx,String idContent,String new_visibility,boolean isCollection,String type,ArrayList<String> amici, ArrayList<String> gruppi){
		mContextRef = new WeakReference<Context>(ctx);
		this.mIdContent =idContent;
		this.mNewVisibility = new_visibility;
		this.isCollection = isCollection;
		this.mType = type;
		mAmici = amici;
		mGruppi = gruppi;

		this.actionTypeCode = 15;

		Utils.log("action_tag",TAG+"idContent: "+this.mIdContent+" type: "+this.mType+" newVisibility: "+this.mNewVisibility);
	}


	public VisibilityAction(Context ctx,String idContent,String new_visibility,boolean isCollection,String type){
		this(ctx, idContent, new_visibility, isCollection, type,null,null);
	}

	@Override
	public void doInvalidate(Context ctx) {

		if(ctx != null){
			String idCollectionToInvalidate = "";
			boolean deveInalidareLaCacheDeiPreferiti = false;

			// For a collection the album to refresh is the collection itself. For an item it is
			// the folder of the provider's current container, and the item's loved flag decides
			// whether the loved cache is stale too. If the item is not found, the loved cache is
			// kept and invalidation continues.
			if(isCollection){
				idCollectionToInvalidate = mIdContent;
				GalleryDataProvider galleryDataProvider = GalleryDataProvider.getInstance(ctx);
			}else{

				GalleryDataProvider galleryDataProvider = GalleryDataProvider.getInstance(ctx);
				KeyObj container = galleryDataProvider.getContainer();
				idCollectionToInvalidate = container.getFolderId();

				try {
					FileElem searchedElem = galleryDataProvider.searchFileElemByContentNumber(mIdContent);
					
					deveInalidareLaCacheDeiPreferiti = searchedElem.isLoved();
				} catch (ElementNotFoundException e) {
					Utils.logError("action_tag",TAG+" Visibility Action, Elemento non trovato per l'invalidazione della love cache",e);
				}
			}

			Utils.log("action_tag",TAG+" - Invalidate getCollectionByUser");
			GalleryUtils.invalidateGetCollectionByUser(ctx);
			
			Utils.log("action_tag",TAG+" - Invalidate ListAlbum id: "+idCollectionToInvalidate);
			
			GalleryUtils.invalidateItemListAlbum(ctx,idCollectionToInvalidate);

			if(deveInalidareLaCacheDeiPreferiti){
				Utils.log("action_tag",TAG+" - Invalidate Loved cache");
				GalleryUtils.invalidateLovedCache(ctx);
			}

		}
	}

	@Override
	public boolean doRemoteAction() {
		Utils.log("action_tag",TAG+" - doRemoteAction()");
		Context ctx = mContextRef.get();
		if(ctx != null){
			SetVisibilityTask task = new SetVisibilityTask(responseHandler, ctx, mIdContent, mNewVisibility, isCollection, mType);
			if(mAmici != null && mGruppi != null ){
				task.setFriendsAndCircles(mAmici,mGruppi);
			}
			task.execute();
		}
		// Returns true even when the Context is gone and no task starts; the real outcome arrives
		// later through responseHandler.
		return true;
	}

	@Override
	public Result doLocalAction(Object... params) {

		Utils.log("action_tag",TAG+" - doLocalAction()");
		Context ctx = mContextRef.get();
		if(ctx != null){
			GalleryDataProvider galleryDataProvider = GalleryDataProvider.getInstance(ctx);
			// Updates the provider's copy directly; no Result is produced, so null is returned.
			galleryDataProvider.setVisibility(mIdContent, mNewVisibility, isCollection);
		}
		return null;
	}



	/**
	 * Built at construction by the no-argument Handler constructor, so it binds to the creating
	 * thread's Looper, which must exist. Any arg1 other than 0 or 1 becomes a generic error, and
	 * onSuccess may receive a null Context.
	 */
	private Handler responseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			WeakReference<Context> contextWR = VisibilityAction.this.mContextRef;
			Context ctx = contextWR.get();

			// arg1: 0 = errore, 1 = successo
			if(msg.arg1 == 0){
				Utils.log("action_tag",TAG+" - Risposta: errore -> "+(String)msg.obj);
				VisibilityAction.this.onError((String)msg.obj);
			}else if(msg.arg1 == 1){
				Utils.log("action_tag",TAG+" - Risposta: successo -> Visibilita' cambiata");
				VisibilityAction.this.onSuccess(ctx,"Visibilita' cambiata");
			}else{
				Utils.log("action_tag",TAG+" - Risposta: errore");
				VisibilityAction.this.onError("Errore");
			}
		}
	};

}
