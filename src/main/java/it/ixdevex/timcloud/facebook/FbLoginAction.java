package it.ixdevex.timcloud.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import it.ixdevex.timcloud.beans.FbUser;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.util.Utils;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Classe per gestire il login all'applicazione facebook
 * 
 */
public class FbLoginAction {

	private SessionListener mSessionListener = new SessionListener();
	private Facebook mFb;
	private Activity mActivity;
	private String[] mPermissions;

	public FbLoginAction(){
		this.mPermissions = new String [] { "publish_actions","user_posts","user_status", "public_profile", "user_friends", "email"};
	}
	
	public void init(Activity activity, Facebook fb, boolean forceAppear) {
		init(activity, fb, new String[0], forceAppear);
	}

	public void init(Activity activity, Facebook fb, String[] permissions, boolean forceAppear) {
		mActivity = activity;
		mFb = fb;
		// Registered before any authorize call so that a successful login reaches this instance's
		// SessionListener, which saves the session and loads the user, and removes itself once the
		// login answers.
		SessionEvents.addAuthListener(mSessionListener);
		if (mFb.isSessionValid()) {
			Utils.log("Fb sessione valida");
			getUser();
		} else {
			// The login dialog opens by itself only on the first start with no valid session.
			// After that it opens only when forceAppear is true. The flag lives in this Activity's
			// own preferences.
			SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
			boolean isFirstStart = prefs.getBoolean("firstStart", true);
			if (isFirstStart == true) {
				mFb.authorize(mActivity, mPermissions, new LoginDialogListener());
				SharedPreferences.Editor edit = prefs.edit();
				// The flag is cleared right after authorize starts, whatever the login result, so
				// a cancelled first login will not reopen the dialog on the next start.
				edit.putBoolean("firstStart", false);
				edit.commit();
			} else {
				if (forceAppear == true) {
					mFb.authorize(mActivity, mPermissions, new LoginDialogListener());
				}
			}

		}
	}

	/**
	 * Metodo che salva in memoria l'utente sul quale mi sono loggato 
	 */
	private void getUser() {
		
		// The Graph requests block, so they run in an AsyncTask off the main thread.
		GetFbUserTask userTask = new GetFbUserTask();
		userTask.execute(new Void[0]);
	}

	
	class GetFbUserTask extends AsyncTask<Void, Void, FbUser> {
		
		public GetFbUserTask(){
		}
		
		@Override
		protected FbUser doInBackground(Void... o) {

			// This stays null if either request fails, and onPostExecute then passes null to the
			// singleton.
			FbUser user = null;

			String response = null;
			String feed = null;

			try {
				//request to graph facebook to obtain user and his data
				response = mFb.request("me");
				feed = mFb.request("me/feed");
				user = new FbUser(mActivity, response, feed); //create the object user with the previous json data 
				Utils.log("user fb caricato id:" + user.getId());

			} catch (MalformedURLException e) {
				Utils.logError("Error during creating FBUser", e);
			} catch (IOException e) {
				Utils.logError("Error during creating FBUser", e);
			}
			return user;
		}

		@Override
		protected void onPostExecute(FbUser user) {
			MediaPlayerSingleton mp = MediaPlayerSingleton.getInstance();
			mp.setUser(user); //pass the user to the singleton
		}
	}

	/**
	 * Classe interna di supporto per la ricezione di eventi di login
	 */
	private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {

		public void onAuthSucceed() {
			Utils.log("SessionListener onAuthSucceed");
			SessionEvents.removeAuthListener(this);
			// The session is stored before fetching the user, so the saved token matches the one
			// used for the requests.
			SessionStore.save(mFb, mActivity);
			getUser();

		}

		public void onAuthFail(String error) {
			Utils.log("SessionListener onAuthFail");
			SessionEvents.removeAuthListener(this);
		}

		public void onLogoutBegin() {
			Utils.log("SessionListener onLogoutBegin");
		}

		public void onLogoutFinish() {
			Utils.log("SessionListener onLogoutFinish");
		}
	};

	/**
	 * Classe interna di supporto per la ricezione di eventi di login(Implementa listener di facebook)
	 */
	private final class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			Utils.log("LoginDialogListener onComplete");
			// Results are forwarded through SessionEvents rather than handled here, so every
			// registered AuthListener is notified.
			SessionEvents.onLoginSuccess();
		}

		public void onFacebookError(FacebookError error) {
			Utils.log("LoginDialogListener onFacebookError");
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onError(DialogError error) {
			Utils.log("LoginDialogListener onError");
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onCancel() {
			Utils.log("LoginDialogListener onCancel");
			// A cancelled login is reported as a login error.
			SessionEvents.onLoginError("Action Canceled");
		}
	}
}
