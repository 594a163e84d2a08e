/*
 * Shares a gallery item by email: the content's sharing link is built and put into an HTML message
 * that is handed to the system mail chooser. The visibility string given at construction picks the
 * path. With "F" the mail is built and launched at once. With "A" a loading dialog is shown and a
 * SetVisibilityTask runs first; its handler builds the same mail on success or shows a toast on
 * failure. A null or "P" visibility shows an alert instead. There is no remote step, so all the
 * work happens in doLocalAction, and the Context is held weakly and re-read at each use.
 */
package it.ixdevex.timcloud.gallery.actionmanagement;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.widget.Toast;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.beans.FbUser;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.task.SetVisibilityTask;
import it.ixdevex.timcloud.util.Utils;

import java.lang.ref.WeakReference;

public class MailAction extends Action {
	public static final String TAG = MailAction.class.getSimpleName();
	/**
	 * Held weakly so a pending action or handler does not keep the Activity alive. Each method
	 * re-reads it and does nothing if it has been collected.
	 */
	private WeakReference<Context> mContextRef;
	/** Id del Contenuto */
	private String mIdContent;
	/** Descrizione del contenuto */
	private String mDescription;
	/** Visibilità del contenuto */
	private String mVisibility;
	/** Tipo di elemento */
	private String mType;
	/** Dialog di caricamento */
	private ProgressDialog loadingDialog;
	/** Indica se è un video */
	private boolean isVideo;
	
	public MailAction(Context context, String idFile, String description, String visibility, String type) {
		mContextRef = new WeakReference<Context>(context);
		mIdContent = idFile;
		mDescription = description;
		mVisibility = visibility;
		mType = type;
		// The type must be non-null, or the constructor throws. Only "v" counts as video and
		// selects the video subject, description and link strings; every other value uses the
		// photo strings.
		isVideo = mType.equals("v");
		actionTypeCode = 22;
		Utils.log("action_tag", TAG + "idContenuto: " + mIdContent + " descrizione: " + mDescription + " visibility: " + mVisibility + " type: " + mType);
	}
	
	@Override
	public void doInvalidate(Context context) {
	}
	
	@Override
	public boolean doRemoteAction() {
		// Returns false because there is no server call.
		return false;
	}
	
	@Override
	public Result doLocalAction(Object... params) {
		Utils.log("action_tag", TAG + " - doLocalAction()");
		
		Context context = mContextRef.get();

		if (context != null) {
			// The same URL is used twice: as the href of the link and as the format argument of
			// the visible link text.
			final String url = Utils.getSharingUrl() + mIdContent;
			// Null or "P" goes to the alert in the else branch. Any other value besides "F" and
			// "A" enters this block but matches neither inner branch, so nothing is sent.
			if (mVisibility != null && !mVisibility.equals("P")) {
				
				// prende il nome utente
				String nomeUser = "";
				// If there is no profile user, the name stays empty and the subject and
				// description are formatted with "". Otherwise the name is first and last name
				// joined by one space.
				FbUser fbUser = MediaPlayerSingleton.getInstance().getProfileUser();
		        if (fbUser != null)
		        	nomeUser = fbUser.getFirst_name() + " " + fbUser.getLast_name();
				
				if (mVisibility.equals("F")) {
					String descr1 = "";
					String emailSubject = "";
					String urlImage = "";
					
					if (isVideo) {
						descr1 = context.getString(R.string.albumlistactivity_share_video_email_descr1,nomeUser);
						emailSubject = context.getString(R.string.albumlistactivity_share_video_email_subject,nomeUser);
						urlImage = context.getString(R.string.albumlistactivity_share_video_email_url, url);
					} else {
						descr1 = context.getString(R.string.albumlistactivity_share_foto_email_descr1,nomeUser);
						emailSubject = context.getString(R.string.albumlistactivity_share_foto_email_subject,nomeUser);
						urlImage = context.getString(R.string.albumlistactivity_share_foto_email_url, url);
					}
					
					// The "message/rfc822" type narrows the chooser to apps that handle email.
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("message/rfc822");
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);

					// controllo preferences
					SharedPreferences preferences = context.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
					String minBonusQuotaS = preferences.getString( "single_bonus_s" , "512 MB");
					String maxBonusQuotaS = preferences.getString( "max_bonus_s" , "10 GB");
					
					// The markup is converted by Html.fromHtml before it goes into EXTRA_TEXT, so
					// the mail app receives styled text, not raw tags.
					StringBuffer extraText = new StringBuffer();
					extraText.append("<html><body>");
					extraText.append("<font size=\"+16\" color=\"#024484\" face=\"sans-serif\">");
					extraText.append(descr1);
					extraText.append(" <a href=\""+url+"\"><b>" + urlImage + "</b></a><br/>");
					extraText.append("</font>");
					extraText.append("<font color=\"red\"> <b>" + context.getString(R.string.invitaactivity_msg_invito_email_1_02_13)+"</b></font>");
					extraText.append("<font size=\"+16\" color=\"#024484\" face=\"sans-serif\">");
					extraText.append( " " + context.getString(R.string.albumlistactivity_share_video_email_descr2)+ " <b>"+context.getString(R.string.invitaactivity_msg_invito_email_3_13)+"</b> " + context.getString(R.string.invitaactivity_msg_invito_email_4_13)+" <b>"+context.getString(R.string.invitaactivity_msg_invito_email_5_13)+"</b> " + context.getString(R.string.invitaactivity_msg_invito_email_6_13)+" <b>"+context.getString(R.string.invitaactivity_msg_invito_email_7_13)+"</b> " + context.getString(R.string.invitaactivity_msg_invito_email_8_13)+" " + context.getString(R.string.invitaactivity_msg_invito_email_9_13));
				    extraText.append("<br/><br/><b>"+context.getString(R.string.invitaactivity_msg_invito_email_10_13,maxBonusQuotaS)+"</b> " + context.getString(R.string.invitaactivity_msg_invito_email_11_13)+" <b>"+context.getString(R.string.invitaactivity_msg_invito_email_12_13,minBonusQuotaS)+"</b> " + context.getString(R.string.invitaactivity_msg_invito_email_13_13));
				    extraText.append("</font>");
					extraText.append("</body></html>");
					
					emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(extraText.toString()));
					
					// The chooser lets the user pick the mail app. Its title is the fixed string
					// "Mail".
					context.startActivity(Intent.createChooser(emailIntent, "Mail"));
				  	
				} 
				else if(mVisibility.equals("A")){
					
					// The handler receives the SetVisibilityTask result. arg1 == 1 builds and
					// sends the same mail as the "F" branch, and any other value shows an error
					// toast. It is created on the thread running doLocalAction and runs on that
					// thread's looper.
					Handler sendMailHandler = new Handler(){
						@Override
						public void handleMessage(Message mex) {
							// The loading dialog is closed first so that it is gone on both the
							// success and the error path.
							dismissLoading();
							// The context is fetched again because the handler runs after the task
							// finishes, by which time the caller may have been collected.
							Context context = mContextRef.get();
							
							if(context != null){
								switch (mex.arg1) {
								case 1:
									
									String descr1 = "";
									String emailSubject = "";
									String urlImage = "";
									
						        	// prende il nome utente
									String nomeUser = "";
									FbUser fbUser = MediaPlayerSingleton.getInstance().getProfileUser();
							        if (fbUser != null)
							        	nomeUser = fbUser.getFirst_name() + " " + fbUser.getLast_name();
							        
						        	// This block repeats the "F" branch, so a change to the mail
						        	// content must be made in both places.
						        	if (isVideo) {
										descr1 = context.getString(R.string.albumlistactivity_share_video_email_descr1,nomeUser);
										emailSubject = context.getString(R.string.albumlistactivity_share_video_email_subject,nomeUser);
										urlImage = context.getString(R.string.albumlistactivity_share_video_email_url, url);
									} else {
										descr1 = context.getString(R.string.albumlistactivity_share_foto_email_descr1,nomeUser);
										emailSubject = context.getString(R.string.albumlistactivity_share_foto_email_subject,nomeUser);
										urlImage = context.getString(R.string.albumlistactivity_share_foto_email_url, url);
									}
							
									Intent emailIntent = new Intent(Intent.ACTION_SEND);
									emailIntent.setType("message/rfc822");
									emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
						
									// controllo preferences
									SharedPreferences preferences = context.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
									String minBonusQuotaS = preferences.getString( "single_bonus_s" , "512 MB");
									String maxBonusQuotaS = preferences.getString( "max_bonus_s" , "10 GB");
									
									StringBuffer extraText = new StringBuffer();
									extraText.append("<html><body>");
									extraText.append("<font size=\"+16\" color=\"#024484\" face=\"sans-serif\">");
									extraText.append(descr1);
									extraText.append(" <a href=\""+url+"\"><b>" + urlImage + "</b></a><br/>");
									extraText.append("</font>");
									extraText.append("<font color=\"red\"> <b>" + context.getString(R.string.invitaactivity_msg_invito_email_1_02_13)+"</b></font>");
									extraText.append("<font size=\"+16\" color=\"#024484\" face=\"sans-serif\">");
									extraText.append( " " + context.getString(R.string.albumlistactivity_share_video_email_descr2)+ " <b>"+context.getString(R.string.invitaactivity_msg_invito_email_3_13)+"</b> " + context.getString(R.string.invitaactivity_msg_invito_email_4_13)+" <b>"+context.getString(R.string.invitaactivity_msg_invito_email_5_13)+"</b> " + context.getString(R.string.invitaactivity_msg_invito_email_6_13) + " <b>" + context.getString(R.string.invitaactivity_msg_invito_email_7_13)+"</b> " + context.getString(R.string.invitaactivity_msg_invito_email_8_13)+ " " + context.getString(R.string.invitaactivity_msg_invito_email_9_13));
									extraText.append("<br/><br/><b>"+context.getString(R.string.invitaactivity_msg_invito_email_10_13,maxBonusQuotaS)+"</b> " + context.getString(R.string.invitaactivity_msg_invito_email_11_13)+" <b>"+context.getString(R.string.invitaactivity_msg_invito_email_12_13,minBonusQuotaS)+"</b> " + context.getString(R.string.invitaactivity_msg_invito_email_13_13));
									extraText.append("</font>");
									extraText.append("</body></html>");
									
									emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(extraText.toString()));
									
									Utils.log("action_tag", TAG + "doLocalAction() lancio activity mail");
									context.startActivity(Intent.createChooser(emailIntent, "Mail"));
									break;
			
								default:
									String msgTxt = context.getString(R.string.widgetuploadactivity_upload_ko);
									
									// A non-null obj from the task replaces the default upload
									// error text in the toast.
									if((String)mex.obj != null){
										msgTxt = (String)mex.obj;
									}
									
									Toast.makeText(context, msgTxt, Toast.LENGTH_LONG).show();
									Utils.log("action_tag", TAG + "doLocalAction() errore: " + msgTxt);
									break;
								}
							}
						}
					};
					
					// The dialog is shown before the task starts and closed only by the handler.
					showLoading();
					// The task receives the handler, the content id and "F". The mail is built
					// only after its reply.
					SetVisibilityTask postContentTwitter =  new SetVisibilityTask(sendMailHandler, context, mIdContent, "F", false, "a");
					postContentTwitter.execute();
				}
			}
			else{
				String mex = context.getString(R.string.email_private_content_error);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Attenzione");
				builder.setMessage(mex);
				builder.setPositiveButton("Ok", null);
				
				// Closes any loading dialog left from an earlier showLoading before the alert
				// appears.
				dismissLoading();
				builder.show();
			}
		}
		
		// Always returns null, on every path.
		return null;
	}
	
	/**
	 * Avvia il dialog di caricamento
	 */
	public void showLoading() {
		// A dialog that is already showing is dismissed first, so at most one loading dialog is
		// referenced at a time. The new one is cancelable, so the user can close it before the
		// task answers. Any exception from creating it is printed, not rethrown.
		Context context = mContextRef.get();

		if (context != null) {
			try {
				if ((loadingDialog != null) && (loadingDialog.isShowing())) {
					loadingDialog.dismiss();
				}
						    
				loadingDialog = ProgressDialog.show(context, "", context.getString(R.string.albumlistactivity_loading));
				loadingDialog.setCancelable(true);
				
				Utils.log("action_tag", TAG + "Mail dialog shown");
			} 
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Ferma il dialog di caricamento
	 */
	public void dismissLoading() {
		try {
			if ((loadingDialog != null) && (loadingDialog.isShowing())) {
				loadingDialog.dismiss();
			}
			
			// The field is cleared even when the dialog was not showing, so a later dismissLoading
			// call does nothing.
			loadingDialog = null;
			Utils.log("action_tag", TAG + "Mail dialog dismiss");
		} 
		catch(Exception e) {
			e.printStackTrace();
		}
	}
}
