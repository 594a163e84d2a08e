/*
 * Shares one gallery content item on Facebook after the user confirms. doLocalAction shows a
 * progress dialog and refuses content whose visibility is "P". Otherwise it builds the sharing and
 * thumbnail URLs into the facebook* fields and restores the saved Facebook session. For "F" it
 * posts straight away; for "A" it first runs SetVisibilityTask to set "F" and continues from
 * postContentFacebookHandler. performPostingFacebook posts when the session is valid, or starts a
 * login whose success callback posts, and post asks for confirmation before handing the facebook*
 * fields to FbPublishMedia.
 */
package it.ixdevex.timcloud.gallery.actionmanagement;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.facebook.android.Facebook;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.facebook.FbLoginAction;
import it.ixdevex.timcloud.facebook.FbPublishMedia;
import it.ixdevex.timcloud.facebook.SessionEvents;
import it.ixdevex.timcloud.facebook.SessionStore;
import it.ixdevex.timcloud.task.SetVisibilityTask;
import it.ixdevex.timcloud.util.Utils;

import java.lang.ref.WeakReference;

public class FacebookAction extends Action {

	public static final String TAG = FacebookAction.class.getSimpleName();
	
	/**
	 * Constructor inputs, read only by doLocalAction.
	 */
	private String mContentId;
	private String mSharingId;
	private String mContentUrl;
	private String mContentThumbUrl;
	private String mVisibility;
	private String mDescription;
	private String mType;
	
	/**
	 * Values for the publish call, filled in by doLocalAction and read later by the confirm button
	 * in post, so they must be set before any path reaches post.
	 */
	private String facebookContentId; 
	private String facebookPostingUrl;
	private String facebookPostingThumbUrl;
	private String facebookDescription;
	private String facebookPostingType;
	
	/**
	 * Created and session-restored in doLocalAction; performPostingFacebook dereferences it, so it
	 * must run only after doLocalAction took a non-"P" branch.
	 */
	private Facebook mFacebook;
	private GalleryAuthListener galleryListener;
	
	/**
	 * Progress dialog shared by showLoading, dismissLoading and post; null once dismissed.
	 */
	ProgressDialog loadingDialog;

	/**
	 * Weak so the action does not keep the Context alive; each entry point re-reads it and does
	 * nothing if it has been collected.
	 */
	private WeakReference<Context> mContextRef;

	public FacebookAction(Context context, String contentId, String sharingId, String contentUrl, String contentThumbUrl, String description,String visibility, String type){
		mContextRef = new WeakReference<Context>(context);
		mContentId = contentId;
		mSharingId = sharingId;
		mContentUrl = contentUrl;
		mContentThumbUrl = contentThumbUrl;
		mVisibility = visibility;
		mDescription = description;
		mType = type;
		
		actionTypeCode = 20;
	}

	@Override
	public void doInvalidate(Context c) {
		
	}

	@Override
	public boolean doRemoteAction() {
		return false;
	}

	@Override
	public Result doLocalAction(Object... params) {
		Utils.log("action_tag", TAG + " - doLocalAction()");
		
		Context c = mContextRef.get();
		
		if (c != null){
			
			showLoading();
			
			String contentId = mContentId;
			String sharingId = mSharingId;
			String contentUrl = mContentUrl;
			String contentThumbUrl = mContentThumbUrl;
			String visibility = mVisibility;
			
			facebookContentId = contentId;
			facebookDescription = mDescription;
			
			Utils.log("action_tag", TAG + " - doLocalAction() contentId = " + contentId);
			Utils.log("action_tag", TAG + " - doLocalAction() c = " + sharingId);
			Utils.log("action_tag", TAG + " - doLocalAction() contentUrl = " + contentUrl);
			Utils.log("action_tag", TAG + " - doLocalAction() contentThumbUrl = " + contentThumbUrl);
			Utils.log("action_tag", TAG + " - doLocalAction() visibility = " + visibility);
			Utils.log("action_tag", TAG + " - doLocalAction() tipo = " + mType);
			
			facebookPostingType = mType;

			// Private ("P") content cannot be shared on Facebook
			if (visibility != null && !visibility.equals("P")){
				
				// Example: with sharingId "abc" the posting URL is Utils.getSharingUrl() followed
				// by "abc"; the thumbnail URL likewise appends contentThumbUrl to
				// Utils.getFacebookBaseUrl().
				facebookPostingUrl = Utils.getSharingUrl() + sharingId;
				
				facebookPostingThumbUrl = Utils.getFacebookBaseUrl() + contentThumbUrl;
				
				Utils.log("action_tag", TAG + " - doLocalAction() facebookPostingUrl = " + facebookPostingUrl);
				Utils.log("action_tag", TAG + " - doLocalAction() facebookPostingThumbUrl = " + facebookPostingThumbUrl);
				mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
				// Restores the stored session so performPostingFacebook can check isSessionValid
				// without a fresh login.
				SessionStore.restore(mFacebook, c);
				
				if (visibility.equals("F")){
					performPostingFacebook();
				} else if (visibility.equals("A")){
					// The visibility is changed to "F" first; posting continues in postContentFacebookHandler
					SetVisibilityTask postContentFacebook = new SetVisibilityTask(postContentFacebookHandler, c, contentId, "F", false, facebookPostingType);
					postContentFacebook.execute();
				}
			} else {
				
				// The loading dialog shown above is closed before the alert so the two are not
				// stacked.
				dismissLoading();
				
				String mex = c.getString(R.string.facebook_private_content_error);
				AlertDialog.Builder builder = new AlertDialog.Builder(c);
				builder.setTitle("Attenzione");
				builder.setMessage(mex);
				builder.setPositiveButton("Ok", null);
				
				builder.show();
				
				Utils.log("action_tag", TAG + " errore: Non è possibile condividere su Facebook un contenuto privato");
				
			}
			
		}
		
		// Returns null on every path; the outcome is reported only through dialogs, toasts and the
		// Facebook flow.
		return null;
	}

	public void showLoading(){
    	Context c = mContextRef.get();
    	
    	if (c != null){
    		// Any exception while showing the dialog is printed and swallowed, so a failing
    		// Context does not stop the action.
    		try{
        		// A dialog still open from an earlier call is dismissed first, so this instance
        		// never leaves an older one on screen.
        		if(loadingDialog!=null && loadingDialog.isShowing()){
        			loadingDialog.dismiss();
        		}
        		loadingDialog = ProgressDialog.show(c, "", c.getString(R.string.albumlistactivity_loading));
        		loadingDialog.setCancelable(true);
        		Utils.log("action_tag", TAG + " - showLoading() Social network dialog shown");
        		
        	}catch(Exception e){
        		e.printStackTrace();
        	}
    	}
		
	}
	
	public void dismissLoading(){
		
		try{
			if(loadingDialog!=null && loadingDialog.isShowing()){
				loadingDialog.dismiss();
			}
			// Cleared so a later isShowing check does not touch a stale dialog; calling this twice
			// is harmless.
			loadingDialog = null;
			Utils.log("action_tag", TAG + " - dismissLoading() Social network dialog dismiss");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * creates this action. It receives the SetVisibilityTask result: arg1 of 1 continues to
	 * performPostingFacebook, and any other value shows an error toast.
	 */
	Handler postContentFacebookHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch (msg.arg1){
			case 1:
				performPostingFacebook();
				break;
			default:
				Utils.log("action_tag", TAG + " - Risposta -> errore postContent");

 				Context c = mContextRef.get();
 				
 				if (c != null){
 					String msgTxt = c.getString(R.string.widgetuploadactivity_upload_ko);
 					// msg.obj must be a String or null; null keeps the default upload-failure
 					// text.
 					if((String)msg.obj!=null){
 						msgTxt = (String)msg.obj;
 					}
					dismissLoading();
					Toast.makeText(c, msgTxt, Toast.LENGTH_LONG).show();
					Utils.log("action_tag", TAG + " - errore: " + msgTxt);
 				}
				break;
			}
		}
	};

	/**
	 * Login callback registered by performPostingFacebook; success continues straight to post,
	 * failure is only logged.
	 */
	class GalleryAuthListener implements SessionEvents.AuthListener {

        public void onAuthSucceed() {
        	Context c = mContextRef.get();
        	
        	if (c != null){
            	Utils.log("action_tag", TAG + " - onAuthSucceed() Facebook login ok:You have logged in! ");
            	
            	post(c);
        	}
        }

        public void onAuthFail(String error) {
        	Utils.log("action_tag", TAG + " - onAuthFail() Facebook Login Failed: " + error);
        }

	}
	
	private void performPostingFacebook(){
		
		Context c = mContextRef.get();
		
		if (c != null){
    		
			// mFacebook was set in doLocalAction before either path that reaches here.
			if (mFacebook.isSessionValid()) {
				Utils.log("action_tag", TAG + " - performPostingFacebook() Sessione valida, si procede con il post");
				post(c);
			} else {
				Utils.log("action_tag", TAG + " - performPostingFacebook() Sessione NON valida, si procede con il login");
				galleryListener = new GalleryAuthListener();
				SessionEvents.removeAllAuthListeners();
				SessionEvents.addAuthListener(galleryListener);
				        
				FbLoginAction login = new FbLoginAction();
				
				// The cast requires the Context to be an Activity; any other Context type throws
				// ClassCastException here.
				login.init((Activity)c, mFacebook, true);
			}
		}
	}
	
	private void post(final Context context){
		
		// Both buttons close the dialog; only "Si" publishes, passing the facebook* fields
		// captured by doLocalAction.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Facebook");
		builder.setMessage("Vuoi pubblicare il tuo contenuto?");
		
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				
			}
		});
		
		builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				
				FbPublishMedia fbPub = new FbPublishMedia();
				fbPub.init(context, mFacebook, facebookContentId, facebookPostingUrl, facebookPostingThumbUrl, facebookPostingType, facebookDescription, false);
			}
		});
		
		try{
			// The progress dialog is closed here, just before the question appears, whether post
			// was reached directly or through the login callback.
			dismissLoading();
			builder.show();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
	}



}
