/*
 * Marks or unmarks one content item as loved. doLocalAction updates GalleryDataProvider according
 * to the isLoved flag, and doRemoteAction sends LoveContentTask with only the content id. The
 * reply becomes onSuccess with a localized message, or onError. doInvalidate clears the loved
 * cache and the parent folder's album list.
 */
package it.ixdevex.timcloud.gallery.actionmanagement;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.gallery.provider.GalleryDataProvider;
import it.ixdevex.timcloud.gallery.util.GalleryUtils;
import it.ixdevex.timcloud.task.LoveContentTask;
import it.ixdevex.timcloud.util.Utils;

import java.lang.ref.WeakReference;

public class LoveAction extends Action {

	public static final String TAG = LoveAction.class.getSimpleName();
	
	private String mIdContent;
	/**
	 * Folder whose album list doInvalidate clears.
	 */
	private String mParentFolder;
	
	/**
	 * Chooses loveItem or unLoveItem locally and picks the success text; it is not passed to the
	 * remote task.
	 */
	private boolean isLoved;
	
	private WeakReference<Context> mContextRef;
	
	public LoveAction(Context c, String idContent, boolean isLoved, String parentFolder){
		mContextRef = new WeakReference<Context>(c);
		this.isLoved = isLoved;
		mIdContent = idContent;
		mParentFolder = parentFolder;
		actionTypeCode = 23;
		
		Utils.log("action_tag", TAG + "idContent: " + mIdContent + " love: " + this.isLoved);
	}
	
	@Override
	public void doInvalidate(Context c) {
		if (c != null) {
			Utils.log("action_tag", TAG + " - Invalidate loved cache");
			GalleryUtils.invalidateLovedCache(c);
			Utils.log("action_tag", TAG + " - Invalidate ListAlbum id: " + mParentFolder);
			GalleryUtils.invalidateItemListAlbum(c, mParentFolder);
		}
	}

	@Override
	public boolean doRemoteAction() {
		Utils.log("action_tag", TAG + " - doRemoteAction()");

		Context c = mContextRef.get();
		
		if (c != null){
			LoveContentTask task = new LoveContentTask(responseHandler, c, mIdContent);
			task.execute();
		}
		// Returns true even if the Context was gone and no task started.
		return true;
	}

	@Override
	public Result doLocalAction(Object... params) {
		Utils.log("action_tag", TAG + " - doLocalAction()");

		Context c = mContextRef.get();
		
		if (c != null){
			GalleryDataProvider gdp = GalleryDataProvider.getInstance(c);
			if (isLoved) {
				gdp.loveItem(mIdContent);
			}
			else {
				gdp.unLoveItem(mIdContent);
			}
		}
		
		return null;
	}

	Handler responseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Context context = mContextRef.get();
			
			// arg1 1 is success, and if the Context has been collected the success message is
			// null; arg1 0 carries a String error in obj; any other value is a generic error.
			if (msg.arg1 == 1) {
				String messageToReturn;
				if (context == null)
					messageToReturn = null;
				else if (isLoved)
					messageToReturn = context.getResources().getString(
							R.string.loving_item);
				else
					messageToReturn = context.getResources().getString(
							R.string.unloving_item);
				Utils.log("action_tag", TAG
						+ " - Risposta: successo -> " + messageToReturn);
				onSuccess(context, messageToReturn);
			} else if (msg.arg1 == 0) {
				Utils.log("action_tag", TAG
						+ " - Risposta: errore -> " + (String) msg.obj);
				onError((String) msg.obj);
			} else {
				Utils.log("action_tag", TAG + " - Risposta: errore");
				onError("Errore");
			}
		}
	};
}
