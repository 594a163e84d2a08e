/*
 * Asks the user for a new name for an item or collection and, when the entry passes its checks,
 * runs a RenameAction through ActionManager. doLocalAction builds the dialog from the upload
 * layout, prefilled with the current name; the Ok listener validates the entry and the TextWatcher
 * disables Ok while the field is empty. No remote work or invalidation happens here, since the
 * RenameAction carries out the change.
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

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.gallery.actionmanagement.exception.NoTwoOrMoreActionsExceptions;
import it.ixdevex.timcloud.util.Utils;

import java.lang.ref.WeakReference;

public class RequestRenameAction extends Action {
	
	private WeakReference<Context> mContextRef;
	private String mCurrentName;
	private String mIdContent;
	private boolean isCollection;
	private static String TAG = "RequestRenameAction";
	
	public RequestRenameAction(Context context, boolean isCollection, String idContent, String currentName) {
		this.isCollection = isCollection;
		mIdContent = idContent;
		mCurrentName = currentName;
		mContextRef = new WeakReference<Context>(context);
		actionTypeCode = 10;
		Utils.log("action_tag", TAG + "idContent: " + mIdContent + " currentName: " + mCurrentName);
	}
	
	@Override
	public Result doLocalAction(Object ... objects) {
		Utils.log("action_tag", TAG + " - doLocalAction()");
		final Context context = mContextRef.get();
		if(context != null) {
			LayoutInflater inflater = (LayoutInflater)context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(R.layout.dialog_upload, null);
			final EditText nome = (EditText) layout.findViewById(R.id.editText1);
			// Set before the watcher is added, so it does not fire while the dialog's buttons do
			// not exist yet.
			nome.setText(mCurrentName);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(layout);
			final AlertDialog alertDialog = builder.create();
			alertDialog.setTitle(context.getString(R.string.rename_item));
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Accepted only if the trimmed text has 1 to 50 characters and differs from
					// the current name, e.g. "Beach " against "Beach" counts as unchanged; an
					// accepted name goes to the RenameAction untrimmed.
					Editable val = nome.getText();
					// names are limited to 50 characters
					if (val!=null && val.toString().trim().length() >0 && val.toString().trim().length() <= 50 && !mCurrentName.equals(val.toString().trim())){
						String newName = nome.getText().toString();
						ActionManager actionManager = ActionManager.getInstance();
						try {
							Utils.log("action_tag", TAG + "Lancio la rename action");
							actionManager.executeAction(new RenameAction(context, isCollection, mIdContent, newName));
						} catch(NoTwoOrMoreActionsExceptions ntwe) {
							Utils.logError(TAG, ntwe.getMessage(), ntwe);
							ActionManager.showError(context, ntwe.getMessage());
						}
					} else {
						// Failed checks are told apart in order: an unchanged name just closes the
						// dialog, a blank one warns that no name was given, and what remains is
						// over 50 characters and warns about length.
						AlertDialog.Builder builderName = new AlertDialog.Builder(context);
						if (mCurrentName.equals(val.toString().trim())){
							alertDialog.cancel();
						}else if (val.toString().trim().length() == 0){
							builderName.setTitle("Attenzione").setMessage(R.string.genereic_no_name_insert)
									.setPositiveButton("Ok", null);
							builderName.show();
						}else{
							builderName.setTitle("Attenzione").setMessage(R.string.genereic_name_too_long)
							.setPositiveButton("Ok", null);
							builderName.show();
						}
					}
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
					// Uses the raw length, so spaces alone enable Ok; the trimmed check on click
					// still rejects them.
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
			
			// Ok starts enabled because the field is prefilled; the watcher changes it only after
			// the first edit.
			alertDialog.show();
		}
		// Returns no Result; the rename is started later from the Ok listener.
		return null;

	}

	@Override
	public boolean doRemoteAction() {
		// No task is started; the dialog is the only step of this action.
		return false;
	}

	@Override
	public void doInvalidate(Context context) {
	}

}
