/*
 * Renames an item or a collection in two stages: doLocalAction writes the new name at once through
 * GalleryDataProvider, and doRemoteAction starts a RenameItemTask that reports back through
 * responseHandler, which turns the reply into onSuccess or onError. doInvalidate then invalidates
 * either the user's collection list or the album list of the current container. The Context is
 * held weakly, so each step does nothing once it has been collected.
 */
package it.ixdevex.timcloud.gallery.actionmanagement;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import it.ixdevex.timcloud.gallery.provider.GalleryDataProvider;
import it.ixdevex.timcloud.gallery.util.GalleryUtils;
import it.ixdevex.timcloud.gallery.util.KeyObj;
import it.ixdevex.timcloud.task.RenameItemTask;
import it.ixdevex.timcloud.util.Utils;

import java.lang.ref.WeakReference;

public class RenameAction extends Action {

	private String mNewName;
	private String mIdContent;
	/**
	 * Weak so a pending action does not keep an Activity alive; every use checks get() for null.
	 */
	private WeakReference<Context> mContextRef;
	private boolean isCollection;
	public static final String TAG = RenameAction.class.getSimpleName();
	
	public RenameAction(Context context, boolean isCol, String idContent, String newName) {
		super();
		isCollection = isCol;
		mIdContent = idContent;
		mNewName = newName;
		mContextRef = new WeakReference<Context>(context);
		actionTypeCode = 11;
		Utils.log("action_tag", TAG + "idContent: " + mIdContent + " newName: " + mNewName);
		
	}

	@Override
	public Result doLocalAction(Object ... objects) {
		Utils.log("action_tag", TAG + " - doLocalAction()");
		Context context = mContextRef.get();
		if(context != null) {
			GalleryDataProvider gdp = GalleryDataProvider.getInstance(context);
			gdp.rename(isCollection, mIdContent, mNewName);
		}
		return null;
	}

	@Override
	public boolean doRemoteAction() {
		Utils.log("action_tag", TAG + " - doRemoteAction()");
		Context context = mContextRef.get();
		if(context != null) {
			RenameItemTask task = new RenameItemTask(responseHandler, context, mIdContent, isCollection, mNewName);
			task.execute();
		}
		// Reports true even when the context is gone and no task was started.
		return true;
	}

	@Override
	public void doInvalidate(Context context) {
		GalleryDataProvider gdp = GalleryDataProvider.getInstance(context);
		// Read for both branches but only used for items, whose album list is keyed by the
		// container's folder id.
		KeyObj contenitore = gdp.getContainer();
		if(isCollection) {
			Utils.log("action_tag", TAG + " - Invalidate getCollectionByUser");
			GalleryUtils.invalidateGetCollectionByUser(context);
		} else {
			Utils.log("action_tag", TAG + " - Invalidate ListAlbum id: " + contenitore.getFolderId());
			GalleryUtils.invalidateItemListAlbum(context, contenitore.getFolderId());
		}	
	}
	
	// arg1: 0 = error, 1 = success
	private Handler responseHandler = new Handler() {

		// Runs on the Looper of the thread that built this action, since the no-argument Handler
		// binds to it; msg.obj holds the error text when arg1 is 0, and any arg1 other than 0 or 1
		// becomes a generic error.
		@Override
		public void handleMessage(Message msg) {
			
			if(msg.arg1 == 0) {
				Utils.log("action_tag", TAG + " - Risposta: errore -> " + (String)msg.obj);
				onError((String)msg.obj);
			} else if(msg.arg1 == 1)  {
				Context context = mContextRef.get();
				Utils.log("action_tag", TAG + " - Risposta: successo -> Elemento rinominato");
				onSuccess(context, "Elemento rinominato");
			} else {
				Utils.log("action_tag", TAG + " - Risposta: errore");
				onError("Errore");
			}
		}
		
	};
}
