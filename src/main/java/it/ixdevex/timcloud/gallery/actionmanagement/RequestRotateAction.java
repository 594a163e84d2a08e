/*
 * Offers a choice of rotation for an image and runs a RotateAction with the chosen angle through
 * ActionManager. doLocalAction shows a three-entry list dialog; picking an entry maps it to a
 * degree string and passes it on with the item id and the image and thumbnail URIs. There is no
 * remote stage or invalidation, as the RotateAction does the work.
 */
package it.ixdevex.timcloud.gallery.actionmanagement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.gallery.actionmanagement.exception.NoTwoOrMoreActionsExceptions;
import it.ixdevex.timcloud.util.Utils;

import java.lang.ref.WeakReference;

public class RequestRotateAction extends Action {

	private boolean mIsCollection;
	private String mIdContent;
	private String mImageUri;
	private String mThumbUri;
	private WeakReference<Context> mContextRef;
	private static String TAG = "RequestRotateAction";
	
	public RequestRotateAction(Context context, boolean isCollection, String idContent, String imageUri, String thumbUri) {
		mIsCollection = isCollection;
		mIdContent = idContent;
		mImageUri = imageUri;
		mThumbUri = thumbUri;
		mContextRef = new WeakReference<Context>(context);		
		actionTypeCode = 4;
		Utils.log("action_tag", TAG + "idContent: " + mIdContent + " imageUri: " + mImageUri);
	}
	
	@Override
	public boolean doRemoteAction() {
		// No task is started; the choice dialog is the only step.
		return false;
	}

	@Override
	public Result doLocalAction(Object... args) {
		Utils.log("action_tag", TAG + " - doLocalAction()");
		final Context context = mContextRef.get();
		if(context != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// The order matters: onClick maps index 0 to right, 1 to left and 2 to a half turn.
			final String [] items = new String[]{context.getString(R.string.rotate_item_right), 
					context.getString(R.string.rotate_item_left),
					context.getString(R.string.rotate_item_180)};
			builder.setTitle(context.getString(R.string.rotate_item));
			
			builder.setItems(items, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int pos) {
					// Angles are sent as strings; right is 90 and left is 270, e.g. the second
					// entry sends "270". The "0" start value is kept only for an index outside 0
					// to 2.
					String rotationDegree = "0";
					if(pos == 0) {
						rotationDegree = "90";
					} else if(pos == 1) {
						rotationDegree = "270";
					} else if(pos == 2) {
						rotationDegree = "180";
					}
					
					ActionManager manager = ActionManager.getInstance();
					try {
						Utils.log("action_tag", TAG + "Lancio la rotate action");
						RotateAction mRotateAction = new RotateAction(context, mIsCollection, mIdContent, 
								mImageUri, mThumbUri, rotationDegree);
						// May throw NoTwoOrMoreActionsExceptions, whose message is then logged and
						// shown to the user.
						manager.executeAction(mRotateAction);
					} catch(NoTwoOrMoreActionsExceptions ntwe) {
						Utils.logError(TAG, ntwe.getMessage(), ntwe);
						ActionManager.showError(context, ntwe.getMessage());
					}
				}
			});
			builder.show();
		}
		// Returns no Result; the RotateAction is started from the list listener.
		return null;
	}

	@Override
	public void doInvalidate(Context context) {
	}

}
