/*
 * Asks the user for a description of an item or collection and passes it on to a CommentAction.
 * doLocalAction builds a dialog from the upload layout, prefilled with the old comment when there
 * is one. Only Ok with non-blank text runs the CommentAction through ActionManager; blank input
 * shows a warning instead. There is no remote stage and nothing to invalidate here, since the
 * change itself is left to the CommentAction.
 */
package it.ixdevex.timcloud.gallery.actionmanagement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.gallery.actionmanagement.exception.NoTwoOrMoreActionsExceptions;
import it.ixdevex.timcloud.util.Utils;

import java.lang.ref.WeakReference;

public class RequestCommentAction extends Action {

	private String mIdContent;
	private boolean isCollection;
	private String mOldComment;
	private WeakReference<Context> mContextRef;
	private static String TAG = "RequestCommentAction";
	
	public RequestCommentAction(Context context, String idContent, boolean isCol, String oldComment) {
		mIdContent = idContent;
		mOldComment = oldComment;
		isCollection = isCol;
		mContextRef = new WeakReference<Context>(context);
		actionTypeCode = 16;
		Utils.log("action_tag", TAG + "idContent: " + mIdContent + " oldComment: " + mOldComment);
	}
		
	@Override
	public boolean doRemoteAction() {
		// No task is started; the only work of this action is the dialog shown by doLocalAction.
		return false;
	}

	@Override
	public Result doLocalAction(Object... args) {
		Utils.log("action_tag", TAG + " - doLocalAction()");
		final Context context = mContextRef.get();
		if(context != null) {
			LayoutInflater inflater = (LayoutInflater)context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(R.layout.dialog_upload, null);
			final EditText nome = (EditText) layout.findViewById(R.id.editText1);
			// setText runs before the TextWatcher is added, so it does not trigger the watcher
			// while the dialog's buttons do not exist yet.
			if(mOldComment != null) {
				nome.setText(mOldComment);
			}
			nome.setHint("Inserisci descrizione");
			TextView descrizione = (TextView) layout.findViewById(R.id.TextView01);
			// The layout's extra TextView is hidden so only the edit field shows.
			descrizione.setVisibility(View.GONE);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(layout);
			final AlertDialog alertDialog = builder.create();
			alertDialog.setTitle(context.getString(R.string.comment_item));
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Editable val = nome.getText();
					// The check trims, so spaces alone count as empty, but the CommentAction gets
					// the text as typed, e.g. "  hi " keeps its spaces.
					if (val!=null && val.toString().trim().length() >0){
						String newName = nome.getText().toString();
						CommentAction commentAction = new CommentAction(context, mIdContent, isCollection, newName);
						try {
							Utils.log("action_tag", TAG + "Lancio la commentAction");
							ActionManager actionManager = ActionManager.getInstance();
							// executeAction may refuse with NoTwoOrMoreActionsExceptions; its
							// message is then logged and shown through ActionManager.showError.
							actionManager.executeAction(commentAction);
						} catch(NoTwoOrMoreActionsExceptions ntwe) {
							Utils.logError(TAG, ntwe.getMessage(), ntwe);
							ActionManager.showError(context, ntwe.getMessage());
						}
					} else {
						AlertDialog.Builder builderName = new AlertDialog.Builder(context);
						builderName.setTitle("Attenzione").setMessage(R.string.genereic_no_name_insert)
									.setPositiveButton("Ok", null);
						builderName.show();
					}
					// Dismisses in both branches, so after a blank entry the warning dialog is
					// left in place of the input dialog.
					dialog.dismiss();
				}
			});
			
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Annulla", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					alertDialog.cancel();
				}
			});
			
			// Listener added to check that the upload name length is correct (>0)
			nome.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Uses the raw length, so a lone space enables Ok; the trimmed check on click
					// still rejects it.
					if(nome.getText().length() > 0) {
						alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					} else {
						alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					} 
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			
			alertDialog.show();
			// Done after show() because AlertDialog creates its buttons only then; with a previous
			// comment Ok stays enabled so the text can be kept or edited.
			if(mOldComment == null) /*non c'era un commento*/{
				alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			}
		}
		// Returns no Result; the follow-up happens in the button listeners.
		return null;
	}
	
	@Override
	public void doInvalidate(Context context) {
	}

}
