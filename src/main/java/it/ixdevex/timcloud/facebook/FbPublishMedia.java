/*
 * Publishes media links to Facebook in two ways: init posts a link straight to the user's own feed
 * through AsyncFacebookRunner, while initInvita opens feed dialogs, one per friend id and
 * optionally one more for the user's own wall. Both need a valid session and a non-null url, and
 * otherwise only log. The inner listeners turn the outcome into a toast, using the App helper when
 * the context is an Activity and posting to the main looper when it is not. The fields are
 * overwritten by each init call and read later by the listeners, so calling init again changes
 * what still-pending listeners use.
 */
package it.ixdevex.timcloud.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.lanbetec.app.App;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.gallery.actionmanagement.FacebookAction;
import it.ixdevex.timcloud.util.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

/**
 * Classe per gestire la pubblicazione di un contenuti
 */
public class FbPublishMedia {

	/**
	 * Set by init or initInvita; the listeners depend on these being assigned before they are
	 * constructed.
	 */
	private Facebook mFb;
	private Context mContext;
	/**
	 * Only created for Activity contexts; otherwise it stays null or keeps the value from an
	 * earlier call, so every use is guarded by the same instanceof Activity check.
	 */
	private App mApp;
	/**
	 * Chooses how ShareLinkListener.onComplete shows its toast; initInvita never sets it.
	 */
	private boolean upload; 
	
	public FbPublishMedia(){
		
	}

	/**
	 *Funzione per inizializzare i parametri appropriati per permettere la pubblicazione di contenuti
	 *attraverso le API di Facebook, viene creata la richiesta di condivisione
	 */
	public void init(Context c, Facebook fb, String key, String url, String urlThumb, String tipo, String descr, boolean upload) {

		// The Activity check here matches the check the listeners make before calling
		// mApp.showToast.
		if (c instanceof Activity)
			mApp = new App(c);
		mFb = fb;
		mContext = c;
		this.upload = upload;

		if (mFb.isSessionValid() && url != null ) {
			
			Utils.log("action_tag", FacebookAction.TAG + "Fb sessione valida pusblish:"+url);

			String titolo = "TIM Cloud";
			String messaggio = "Il mio ultimo contenuto multimediale";
			// tipo must be non-null because equalsIgnoreCase is called on it. Any value other than
			// i, v, a or d, in either case, keeps the generic message.
			if (tipo.equalsIgnoreCase("i"))
				messaggio = "Guarda questa foto su TIM Cloud";
			else if (tipo.equalsIgnoreCase("v"))
				messaggio = "Guarda questo video su TIM Cloud";
			else if (tipo.equalsIgnoreCase("a"))
				messaggio = "Ascolta questa canzone su TIM Cloud";
			else if (tipo.equalsIgnoreCase("d"))
				messaggio = "Guarda questo documento su TIM Cloud";

			// Double quotes become single quotes and newlines become spaces: for example, a
			// description of say "hi" followed by a newline and bye gives the suffix [say 'hi'
			// bye].
			if (descr != null && descr.trim().length() > 0)
				messaggio += " [" + descr.replaceAll("\"", "'").replaceAll("\n", " ") + "]";

			Bundle params = new Bundle();
			params.putString("name", titolo);
			params.putString("link", url);
			params.putString("description", messaggio);
			params.putString("picture", urlThumb);

			//declare object to execute the request to facebook and execute the request
			AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(mFb);
			// The POST runs off the calling thread, and ShareLinkListener receives the result with
			// a null state.
			mAsyncRunner.request("me/feed", params, "POST", new ShareLinkListener(), null);
		} else {
			Utils.log("action_tag", FacebookAction.TAG + " no fb publish, not loged in or url=null");
		}
	}
	
	
	/**
	 *Funzione per inizializzare i parametri appropriati per permettere la pubblicazione di contenuti
	 *attraverso le API di Facebook, viene creata la richiesta direttamente di condivisione
	 *all'utente
	 */
	public void initInvita(Context c, Facebook fb, String url, String urlThumb, String descr, ArrayList<String> friends, boolean autonomamente) {

		if (c instanceof Activity)
			mApp = new App(c);
		mFb = fb;
		mContext = c;

		if (mFb.isSessionValid() && url != null ) {
			
			Utils.log("action_tag", FacebookAction.TAG + " Fb sessione valida pusblish:"+url);

			// Stays empty when descr is null or blank, so the dialog shows no description.
			String messaggio = "";

			if (descr != null && descr.trim().length() > 0)
				messaggio = descr.replaceAll("\"", "'").replaceAll("\n", " ");

			Bundle params = new Bundle();
			params.putString("method", "feed");

			params.putString("description", messaggio);
			params.putString("name", "Clicca qui");
			params.putString("link", url);

			//one feed dialog for each friend
			if (friends != null) {
				// The same Bundle is reused, and "to" is overwritten before each dialog, so each
				// friend gets a separate dialog addressed only to them.
				for (int i = 0; i < friends.size(); i++) {
					String mFriendId = friends.get(i);
					params.putString("to", mFriendId);
					mFb.dialog(c, "feed", params, new DialogListener());
				}
			}

			//feed dialog for the user's own wall
			if (autonomamente) {
				// A fresh Bundle is used because params still holds the last friend's "to" entry;
				// without "to", the dialog does not address a friend.
				Bundle params2 = new Bundle();
				params2.putString("method", "feed");

				params2.putString("description", messaggio);
				params2.putString("name", "Clicca qui");
				params2.putString("link", url);

				mFb.dialog(c, "feed", params2, new DialogListener());
			}

		} else {
			Utils.log("action_tag", FacebookAction.TAG + " no fb publish, not loged in or url=null");
		}
	}

	/**
	 * classe che implementa il listener delle richieste effettuate
	 * la stringa toasgmsg contiene un eventuale messaggio di errore
	 */
	class ShareLinkListener implements AsyncFacebookRunner.RequestListener {
		/**
		 * Starts as the error text and is evaluated when the listener is built, so mContext must
		 * already be set, as init does before creating it.
		 */
		String toastMsg = mContext.getString(R.string.facebook_pubblication_error);

		//action executed when the request to facebook completes
		@Override
		public void onComplete(final String response, final Object state) {
			Utils.log("action_tag", FacebookAction.TAG + " onComplete:"+response + " - state:"+state);
			// Success is judged only by the absence of the substring "error" anywhere in the raw
			// response text.
			if (!response.contains("error"))
				toastMsg = mContext.getString(R.string.facebook_pubblication_success);

			// When upload is false and the context is not an Activity, no toast is shown at all.
			// When upload is true, the toast is always posted to the main looper, even for an
			// Activity.
			if (upload == false) {
				if (mContext instanceof Activity)
					mApp.showToast(toastMsg, Toast.LENGTH_SHORT);
			} else {
				// Posting to the main looper lets the Toast be shown whatever thread delivers the
				// callback.
				Handler handler = new Handler(Looper.getMainLooper());

				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, toastMsg, Toast.LENGTH_SHORT).show();

					}
				});
			}
		}

		@Override
		public void onIOException(IOException e, Object state) {
			Utils.log("action_tag", FacebookAction.TAG + " onIOException:"+e + " - state:"+state);
			// The failure callbacks always show the error text, because only onComplete ever
			// replaces toastMsg.
			if (mContext instanceof Activity)
				mApp.showToast(toastMsg, Toast.LENGTH_SHORT);
			else {
				Handler handler = new Handler(Looper.getMainLooper());

				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, toastMsg, Toast.LENGTH_SHORT).show();

					}
				});
			}
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e, Object state) {
			Utils.log("action_tag", FacebookAction.TAG + " onFileNotFoundException:"+e + " - state:"+state);
			if (mContext instanceof Activity)
				mApp.showToast(toastMsg, Toast.LENGTH_SHORT);
			else {
				Handler handler = new Handler(Looper.getMainLooper());

				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, toastMsg, Toast.LENGTH_SHORT).show();

					}
				});
			}
		}

		@Override
		public void onMalformedURLException(MalformedURLException e, Object state) {
			Utils.log("action_tag", FacebookAction.TAG + " onMalformedURLException:"+e + " - state:"+state);
			if (mContext instanceof Activity)
				mApp.showToast(toastMsg, Toast.LENGTH_SHORT);
			else {
				Handler handler = new Handler(Looper.getMainLooper());

				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, toastMsg, Toast.LENGTH_SHORT).show();

					}
				});
			}
		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {
			Utils.log("action_tag", FacebookAction.TAG + " onFacebookError:"+e + " - state:"+state);
			if (mContext instanceof Activity)
				mApp.showToast(toastMsg, Toast.LENGTH_SHORT);
			else {
				Handler handler = new Handler(Looper.getMainLooper());

				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, toastMsg, Toast.LENGTH_SHORT).show();

					}
				});
			}
		}
	}

	/**
	 * classe per gestire il listener della dialog
	 * la stringa toasgmsg contiene un eventuale messaggio di errore
	 */
	class DialogListener implements Facebook.DialogListener {
		/**
		 * Only the error text is ever used, since dialog success shows nothing.
		 */
		String toastMsg = mContext.getString(R.string.facebook_pubblication_error);

		@Override
		public void onComplete(Bundle values) {
		}

		@Override
		public void onFacebookError(FacebookError e) {
			Utils.log("action_tag", FacebookAction.TAG + " onFacebookError:"+e);
			if (mContext instanceof Activity)
				mApp.showToast(toastMsg, Toast.LENGTH_SHORT);
			else {
				Handler handler = new Handler(Looper.getMainLooper());

				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, toastMsg, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}

		@Override
		public void onError(DialogError e) {
			Utils.log("action_tag", FacebookAction.TAG + " onError:"+e);
			if (mContext instanceof Activity)
				mApp.showToast(toastMsg, Toast.LENGTH_SHORT);
			else {
				Handler handler = new Handler(Looper.getMainLooper());

				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, toastMsg, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}

		@Override
		public void onCancel() {
			// A cancelled dialog shows a toast only for Activity contexts; otherwise nothing is
			// shown.
			if (mContext instanceof Activity)
				mApp.showToast("Richiesta cancellata", Toast.LENGTH_SHORT);
		}
	}
}
