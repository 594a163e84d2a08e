/*
 * Stand-in for com.lanbetec.media.Gallery, the 3-D gallery's screen. The renderer is not rebuilt:
 * the screen holds an empty RenderView, and the actions that CloudDataSource hands to it (delete,
 * rename, move, cover, share, comment, love, e-mail, give, like, ask, rotate) would open the
 * gallery's own dialogs, which are not rebuilt either.
 */
package com.lanbetec.media;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lanbetec.app.App;

public class Gallery extends Activity {

	public Handler visibilityHandler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new App(this);
		setContentView(new RenderView(this));
	}

	@Override
	protected void onDestroy() {
		App.get(this).shutdown();
		super.onDestroy();
	}

	public void updateGallery() {
	}

	public void manageDeleteItem(boolean isCollection, String contentId) {
	}

	public void manageRenameItem(boolean isCollection, String contentId, String currName) {
	}

	public void manageMoveItem(String contentId) {
	}

	public void manageSetCollectionCover(String contentId, String collectionId) {
	}

	public void showCoverVisibilityAlert() {
	}

	public void manageShowID(String contentId) {
	}

	public void manageShareFacebook(MediaItem item) {
	}

	public void manageShareTwitter(MediaItem item) {
	}

	public void manageCommentItem(boolean isCollection, String contentId, String comment) {
	}

	public void manageShowComment(String comment) {
	}

	public void manageRemoveComment(boolean isCollection, String contentId) {
	}

	public void manageLoved(String contentId, boolean loved, String collectionId) {
	}

	public void manageEmail(String contentId, String comment, String visibility) {
	}

	public void manageGiveItem(boolean isCollection, String contentId, int nStar) {
	}

	public void manageLike(String contentId, boolean like, boolean isCollection, boolean isGallery) {
	}

	public void manageRequestItem(boolean isCollection, String contentId) {
	}

	public void manageRotateItemOnServer(boolean isCollection, String contentId, String imageUri, String thumbnailUri) {
	}
}
