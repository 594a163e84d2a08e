/*
 * Rotates an image on the server. doLocalAction flags the rotation on the shared
 * GalleryDataProvider, and doRemoteAction starts RotateImageTask. The task replies through
 * responseHandler, which drops stale image caches and then calls the inherited onSuccess or
 * onError. doInvalidate clears the album list of the provider's current folder, the per-user
 * collection list and the loved cache. The Context is held weakly, so each step first checks that
 * it is still alive.
 */
package it.ixdevex.timcloud.gallery.actionmanagement;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.gallery.provider.GalleryDataProvider;
import it.ixdevex.timcloud.gallery.util.GalleryUtils;
import it.ixdevex.timcloud.task.RotateImageTask;
import it.ixdevex.timcloud.util.Utils;

import java.lang.ref.WeakReference;

public class RotateAction extends Action {

	protected static final String TAG = RotateAction.class.getSimpleName();

	private String mImageUri;

	private String mThumbUri;

	/**
	 * Weak, so the action does not keep the Context from being collected; once it is gone, the
	 * local and remote steps do nothing.
	 */
	private WeakReference<Context> mContextRef;

	private String mIdContent;

	private String mRotationDegree;

	private boolean mIsCollection;

	public RotateAction(Context context, boolean isCollection, String idContent,
			String uri, String thumb, String degree) {

		mIsCollection = isCollection;
		mIdContent = idContent;
		mImageUri = uri;
		mThumbUri = thumb;
		mContextRef = new WeakReference<Context>(context);
		mRotationDegree = degree;
		actionTypeCode = 5;

		Utils.log("action_tag", TAG + "idContent: " + idContent + " imageUri: " + mImageUri);
	}

	@Override
	public boolean doRemoteAction() {
		Utils.log("action_tag", TAG + " - doRemoteAction()");
		Context context = mContextRef.get();
		if (context != null) {
			RotateImageTask rotateTask = new RotateImageTask(responseHandler,
					context, mIdContent, mRotationDegree, mThumbUri, mImageUri);
			rotateTask.execute();
		}
		return true;
	}

	@Override
	public Result doLocalAction(Object... args) {
		Utils.log("action_tag", TAG + " - doLocalAction()");
		Context context = mContextRef.get();
		if (context != null) {
			GalleryDataProvider provider = GalleryDataProvider.getInstance(context);

			provider.setRotate();
		}
		return null;
	}

	@Override
	public void doInvalidate(Context context) {
		GalleryDataProvider provider = GalleryDataProvider
				.getInstance(context);
		Utils.log("action_tag", TAG + " - Invalidate ListAlbum id: "
				+ provider.getContainer().getFolderId());
		GalleryUtils.invalidateItemListAlbum(context, provider
				.getContainer().getFolderId());

		Utils.log("action_tag", TAG + " - Invalidate getCollectionByUser");
		GalleryUtils.invalidateGetCollectionByUser(context);

		Utils.log("action_tag", TAG + " - Invalidate loved cache");
		GalleryUtils.invalidateLovedCache(context);
	}

	/**
	 * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
	 * constructs the action, and that thread must have one. arg1 0 passes msg.obj on as the error
	 * text, 1 means success, and any other value reports the fixed text "Errore".
	 */
	private Handler responseHandler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.arg1 == 0) {
				Utils.log("action_tag", TAG + " - Risposta: errore -> " + (String) msg.obj);
				onError((String) msg.obj);
			} else if (msg.arg1 == 1) {
				Context tmpContext = mContextRef.get();

				Utils.log("RotateAction - Handler, OK");

				try {
					// arg2 tells which URLs changed after the rotation, so only stale caches are dropped
					switch (msg.arg2) {
					// Both URLs kept their address, so both cached copies must be fetched again;
					// an arg2 outside 0 to 2 invalidates nothing but still reaches onSuccess.
					case 0:
						Utils.log("RotateImage: no url changed -> invalidate cache");
						Utils.log("RotateAction - Handler, no url changed -> invalidate cache");
						DownloadManager.invalidateCacheForUrl(mImageUri, null);
						DownloadManager.invalidateCacheForUrl(mThumbUri, null);
						break;
					case 1:
						Utils.log("RotateImage: thumb url changed -> refresh only image cache");
						Utils.log("RotateAction - Handler, thumb url changed -> refresh only image cache");
						DownloadManager.invalidateCacheForUrl(mImageUri, null);
						break;
					case 2:
						Utils.log("RotateImage: image url changed -> refresh only thumb cache");
						Utils.log("RotateAction - Handler, image url changed -> refresh only thumb cache");
						DownloadManager.invalidateCacheForUrl(mThumbUri, null);
						break;
					}
				} catch (Exception e) {
					Utils.logError("action_tag", TAG + e.getMessage(), e);
				}

				Utils.log("action_tag", TAG + " - Risposta: successo -> Immagine ruotata");
				// tmpContext may be null here if the Context was collected while the task ran;
				// msg.obj is passed on as the success text.
				onSuccess(tmpContext, (String) msg.obj);
			} else {
				Utils.log("action_tag", TAG + " - Risposta: errore");
				onError("Errore");
			}
		}
	};

}
