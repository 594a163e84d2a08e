/*
 * Sets or clears the description of one item or collection. The remote task sends the change, and
 * its reply on responseHandler leads to onSuccess, which invalidates cached lists and then writes
 * the same comment into GalleryDataProvider. A null comment is treated as a removal in the success
 * message. The context is held weakly, so each step first checks that it is still alive.
 */
package it.ixdevex.timcloud.gallery.actionmanagement;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import it.ixdevex.timcloud.gallery.provider.GalleryDataProvider;
import it.ixdevex.timcloud.gallery.util.GalleryUtils;
import it.ixdevex.timcloud.task.CommentItemTask;
import it.ixdevex.timcloud.util.Utils;

import java.lang.ref.WeakReference;

public class CommentAction extends Action {
	
	public static final String TAG = CommentAction.class.getSimpleName();
	
	private WeakReference<Context> mContextRef;
	private String mIdContent;
	private String mNewComment;
	private boolean isCollection;

	
	private Handler responseHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Context context;
			// An arg1 of 0 is a failure with the message in obj; any other value is a success.
			if(msg.arg1 == 0){
				Utils.log(ACTION_TAG, TAG + " - Risposta: errore -> "+ (String)msg.obj);
				onError((String)msg.obj);
			}else{
				context = mContextRef.get();
				// When the context has been collected, no success callback is made.
				if(context!=null){
					if(mNewComment!=null){
						Utils.log(ACTION_TAG, TAG + " - Risposta: successo -> Descrizione inserita");
						onSuccess(context, "Descrizione inserita");
					}else{
						Utils.log(ACTION_TAG, TAG + " - Risposta: successo -> Descrizione rimossa");
						onSuccess(context, "Descrizione rimossa");
					}
				}
			}
		}
	};

	
	public CommentAction(Context c, String idContent,boolean isCollection, String newComment){
		mIdContent=idContent;
		this.isCollection=isCollection;
		mNewComment=newComment;
		mContextRef = new WeakReference<Context>(c);
		actionTypeCode=COMMENT_ACTION_CODE;
		Utils.log(ACTION_TAG, TAG + "idContent: " + mIdContent + "isCollection: "+ isCollection + "commento: " + mNewComment);

	}
	
	
	
	@Override
	public boolean doRemoteAction() {
		Utils.log(ACTION_TAG, TAG + " - doRemoteAction()");
		Context context=mContextRef.get();
		if(context!=null) {
			CommentItemTask commentItemTask = new CommentItemTask(responseHandler, context, mIdContent,isCollection, mNewComment);
	        commentItemTask.execute();
		}
		// Always returns true, so execute() waits for responseHandler instead of running the local
		// step; if the context is gone, no task is started.
		return true;
	}

	@Override
	public Result doLocalAction(Object... args) {
		Utils.log(ACTION_TAG, TAG + " - doLocalAction()");
		
		Context context=mContextRef.get();
		if(context!=null){		
			GalleryDataProvider dataprovider=
					GalleryDataProvider.getInstance(context);
			
			dataprovider.setComment(isCollection,mIdContent,mNewComment);
		}
		return null;
	}

	@Override
	public void doInvalidate(Context c) {
		GalleryDataProvider dataprovider=
				GalleryDataProvider.getInstance(c);
		String idContainer;
		// Commenting a collection changes both its own item list and the user's collection list.
		// Commenting an item only changes the list of the folder currently open in the data
		// provider.
		if(isCollection){
			idContainer=mIdContent;
			Utils.log(ACTION_TAG, TAG + " - Invalidate ListAlbum id: "+idContainer);
			GalleryUtils.invalidateItemListAlbum(c, idContainer);
			Utils.log(ACTION_TAG,TAG+" - Invalidate getCollectionByUser");
			GalleryUtils.invalidateGetCollectionByUser(c);
		}else{
			idContainer=dataprovider.getContainer().getFolderId();
			Utils.log(ACTION_TAG, TAG + " - Invalidate ListAlbum id: "+idContainer);
			GalleryUtils.invalidateItemListAlbum(c, idContainer);

		}

	}

}
