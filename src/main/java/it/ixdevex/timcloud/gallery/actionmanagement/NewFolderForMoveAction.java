/*
 * Asks the user for a new folder name through a dialog, creates that folder on the server, and
 * reports the ids needed for a later move. doRemoteAction shows the dialog. The Ok button
 * validates the name and starts a NewCollectionTask, whose handler reports success with a
 * NewFolderForMoveActionResult or reports the task's error. The flag isResponseHandled connects
 * these parts: the dismiss listener ends the action with onError only when no outcome has been
 * reported and no task has been started. doLocalAction does nothing.
 */
package it.ixdevex.timcloud.gallery.actionmanagement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.gallery.util.GalleryUtils;
import it.ixdevex.timcloud.task.NewCollectionTask;
import it.ixdevex.timcloud.util.Utils;

import java.lang.ref.WeakReference;

public class NewFolderForMoveAction extends Action {
	public static final String TAG = NewFolderForMoveAction.class.getSimpleName();	
	/** Oggetto Context dell'activity o del service chiamante */
	private WeakReference<Context> mContextRef;
	/** Id dell'elemento da spostare */
	private String mIdContent;
	/** Id della collection di origine */
	private String mIdOriginFolder;
	/** Tipo di elemento */
	private String mType;
	/**
	 * This is set on every path that reports an outcome or starts the creation task. The dismiss
	 * listener reports a generic error only while it is still false.
	 */
	private boolean isResponseHandled = false;
	
	/**
	 * Passed to onSuccess, this holds the origin folder, the newly created destination folder and
	 * the content id. These are the same three ids that the MoveAction constructor takes.
	 */
	public static class NewFolderForMoveActionResult{
		private String idOriginFolder;
		private String idDestinationFolder;
		private String idContentToMove;
		
		public NewFolderForMoveActionResult(String idOriginFolder, String idDestinationFolder, String idContentToMove){
			this.idOriginFolder = idOriginFolder;
			this.idDestinationFolder = idDestinationFolder;
			this.idContentToMove = idContentToMove;
		}
		
		public String getIdOriginFolder(){
			return idOriginFolder;
		}
		
		public String getIdDestinationFolder(){
			return idDestinationFolder;
		}
		
		public String getIdContentToMove(){
			return idContentToMove;
		}
	}

	public String getIdContentToMove(){
		return mIdContent;
	}
	
	public NewFolderForMoveAction(Context context, String idContent, String idOriginFolder, String type){
		this.mContextRef = new WeakReference<Context>(context);
		this.mIdContent = idContent;
		this.mType = type;
		this.mIdOriginFolder = idOriginFolder;
		actionTypeCode = 14;
		Utils.log("action_tag", "idContent: " + mIdContent + " type:" + mType + " idOriginFolder: " + mIdOriginFolder);
	}
	
	@Override
	public void doInvalidate(Context context) {
		// Invalida la lista delle cartelle
		if(context != null){
			Utils.log("action_tag", TAG + " - Invalidate getCollectionByUser");
			GalleryUtils.invalidateGetCollectionByUser(context);
		}
	}

	@Override
	public boolean doRemoteAction() {
		Utils.log("action_tag", TAG + " - doRemoteAction()");
		
		final Context context = mContextRef.get();

		if(context != null){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(R.layout.dialog_upload, null);
					
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(layout);
			
			final AlertDialog alertDialog = builder.create();
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Any dismissal that happens before an outcome has been recorded or the
					// creation task has started ends the action with onError().
					if(!isResponseHandled){
						// Se non ho ancora risposto concludo con errore
						Utils.log("action_tag", TAG + " - Risposta: errore");
						onError();
					}
				}
			});
			
			alertDialog.setTitle(context.getString(R.string.uploadactivity_newfolder_txt));
			// AlertDialog dismisses itself after this listener returns, so every branch below sets
			// isResponseHandled before returning. Otherwise the dismiss listener would add a
			// second, generic error.
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", 
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							//Controllo che sia stato inserito il nome

							EditText nome = (EditText)layout.findViewById(R.id.editText1);
							Editable val = nome.getText();
							

							String message;
							AlertDialog.Builder builder = new AlertDialog.Builder(context);

							// The checks use the trimmed text, in this order: empty, longer than
							// 50 characters, reserved name. For example "   " fails as empty, and
							// a 51-character name fails as too long.
							if(val.toString().trim().length() == 0 ){
								message = context.getString(R.string.genereic_no_name_insert);
								isResponseHandled = true;
								Utils.log("action_tag", TAG + " - Risposta: errore -> " + message);
								onError(message);
							}
							else if (val.toString().trim().length() > 50) {
								message = context.getString(R.string.genereic_name_too_long);
								isResponseHandled = true;
								Utils.log("action_tag", TAG + " - Risposta: errore -> " + message);
								onError(message);
							}
							else if(val.toString().trim().toUpperCase().equals(context.getString(R.string.default_foto_name))	|| 
									val.toString().trim().toUpperCase().equals(context.getString(R.string.default_video_name))	|| 
									val.toString().trim().toUpperCase().equals(context.getString(R.string.default_music_name))) {
								message = context.getString(R.string.genereic_foldername_pref_error);
								isResponseHandled = true;
								Utils.log("action_tag", TAG + " - Risposta: errore -> " + message);
								onError(message);
							}
							else if (val != null && val.toString().trim().length() > 0) {
									// The name sent to the task is the untrimmed text, so
									// surrounding spaces are kept.
									String folderName = nome.getText().toString();
									
									// handler per la risposta
									Handler responseHandler = new Handler(){
						        		
						                @Override
						                public void handleMessage(Message msg) {
						        			
						                	// ho ricevuto la risposta dalla creazione della cartella
						                	if(msg.arg1 == 1){
						                		String idDestinationFolder = (String)msg.obj;
						                		NewFolderForMoveActionResult nffma = new NewFolderForMoveActionResult(mIdOriginFolder, idDestinationFolder, mIdContent);
						                		isResponseHandled = true;
						                		Utils.log("action_tag", TAG + " - Risposta: successo -> Folder per lo spostamento creata con id: " + idDestinationFolder);
						                		onSuccess(context, nffma, "");
						                	}
						                	else{
						                		isResponseHandled = true;
						                		Utils.log("action_tag", TAG + " - Risposta: errore -> " + (String)msg.obj);
						                		onError((String)msg.obj);
						                	}
						                }
						        	};

									// new collection task con descrizione vuota
									NewCollectionTask newTask = new NewCollectionTask(responseHandler, context, folderName, "", mType);
									// The flag is set before execute because the dialog closes
									// right after this click. The outcome then comes only from
									// responseHandler.
									isResponseHandled = true;
									newTask.execute();  
								}
							}
						});
			
			alertDialog.show();
		}
		
		return true;
	}

	@Override
	public Result doLocalAction(Object... params) {
		// Returns null; there is no local step.
		return null;
	}

}
