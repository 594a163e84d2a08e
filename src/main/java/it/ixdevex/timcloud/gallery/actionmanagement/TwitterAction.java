/*
 * Shares a content item on Twitter entirely in the local step, with no remote step and no
 * invalidation. doLocalAction shows a loading dialog, copies the content data into the twitter*
 * fields that the posting thread reads, and branches on visibility. "F" goes straight to
 * performPostingTwitter, "A" first runs SetVisibilityTask whose reply reaches
 * postContentTwitterHandler, and null or "P" shows an error alert. performPostingTwitter either
 * asks for confirmation and posts on a background thread, or starts authorization and continues
 * from galleryListenerTw. The loading dialog is dismissed before a confirmation, an error toast or
 * the posting result is shown.
 */
package it.ixdevex.timcloud.gallery.actionmanagement;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.twitter.android.TwitterApp;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.task.SetVisibilityTask;
import it.ixdevex.timcloud.util.Utils;

import java.lang.ref.WeakReference;

public class TwitterAction extends Action {

	public static final String TAG = TwitterAction.class.getSimpleName();

	private WeakReference<Context> mContextRef;

	/**
	 * At most one progress dialog is tracked here; showLoading replaces it and dismissLoading
	 * clears it to null.
	 */
	private ProgressDialog loadingDialog;

	private TwitterApp mTwitter;

	/**
	 * The four twitter* fields are set by doLocalAction and read later by the posting thread, so
	 * they must be filled before performPostingTwitter runs.
	 */
	private String twitterContentId;

	private String twitterDescription;

	private String twitterPostingType;

	private String twitterPostingUrl;

	private String mContentId;

	private String mContentUrl;

	private String mContentThumbUrl;

	private String mVisibility;

	private String mDescription;

	private String mType;

	public TwitterAction(Context context, String contentId, String contentUrl,
			String contentThumbUrl, String description, String visibility,
			String type) {

		mContextRef = new WeakReference<Context>(context);
		mContentId = contentId;
		mContentUrl = contentUrl;
		mContentThumbUrl = contentThumbUrl;
		mVisibility = visibility;
		mDescription = description;
		mType = type;
		actionTypeCode = 21;
	}

	@Override
	public void doInvalidate(Context context) {

	}

	@Override
	public boolean doRemoteAction() {
		return false;
	}

	@Override
	public Result doLocalAction(Object... args) {
		Utils.log("action_tag", TAG + " - doLocalAction()");
		Context context = mContextRef.get();
		if (context != null) {
			showLoading();
			String contentId = mContentId;
			String contentUrl = mContentUrl;
			String visibility = mVisibility;
			twitterContentId = contentId;
			twitterDescription = mDescription;

			Utils.log("action_tag", TAG + " - doLocalAction() contentId = " + contentId);
			Utils.log("action_tag", TAG + " - doLocalAction() contentUrl = " + contentUrl);
			Utils.log("action_tag", TAG + " - doLocalAction() visibility = " + visibility);
			Utils.log("action_tag", TAG + " - doLocalAction() tipo = " + mType);

			twitterPostingType = mType;

			// twitterPostingUrl is assigned only in this branch, as the sharing base URL plus the
			// content id; for example, id 42 appends 42 to Utils.getSharingUrl().
			if (visibility != null && !visibility.equals("P")) {
				twitterPostingUrl = Utils.getSharingUrl() + contentId;

				Utils.log("action_tag", TAG + " - doLocalAction()  twitterPostingUrl = " + twitterPostingUrl);

				if (visibility.equals("F")) {
					mTwitter = new TwitterApp(context);
					performPostingTwitter();

				} else if (visibility.equals("A")) {

					// the content is made visible to friends before posting it
					SetVisibilityTask task = new SetVisibilityTask(postContentTwitterHandler, context,
							contentId, "F", false, twitterPostingType);
					task.execute();

				}

			} else {

				// Null and "P" land here: the loading dialog is dismissed before the
				// twitter_private_content_error alert is shown.
				String mex = context.getString(R.string.twitter_private_content_error);
				AlertDialog.Builder builderAlert = new AlertDialog.Builder(context);
				builderAlert.setTitle("Attenzione");
				builderAlert.setMessage(mex);
				builderAlert.setPositiveButton("Ok", null);
				dismissLoading();
				builderAlert.show();

				Utils.log("action_tag", TAG + " errore: Non \u00e8 possibile condividere su twitter un contenuto privato");

			}
		}
		// Always returns null; results are reported only through dialogs and toasts.
		return null;
	}

	/**
	 * Receives the posting thread's result as msg.what, so the toasts and the dialog dismissal run
	 * on this Handler's thread instead of the worker. 0 shows success, 1 shows failure, and 2
	 * shows the twitter_pubblication_duplicate text. With no live Context nothing happens, not
	 * even the dismissal.
	 */
	private Handler twitterPostingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Context tmpContext = mContextRef.get();
			if (tmpContext != null) {
				String toastText = "";
				if (msg.what == 0) {
					toastText = tmpContext.getString(R.string.twitter_pubblication_success);
					Toast.makeText(tmpContext, toastText, Toast.LENGTH_SHORT).show();

				} else if (msg.what == 1) {
					toastText = tmpContext.getString(R.string.twitter_pubblication_error);
					Toast.makeText(tmpContext, toastText, Toast.LENGTH_SHORT).show();

				} else if (msg.what == 2) {
					toastText = tmpContext.getString(R.string.twitter_pubblication_duplicate);
					Toast.makeText(tmpContext, toastText, Toast.LENGTH_SHORT).show();
				}
				dismissLoading();
				Utils.log(toastText);
				Utils.log("action_tag", TAG + " - Risposta twitter : " + toastText);
			}
		}
	};

	/**
	 * Gets the SetVisibilityTask reply. arg1 1 creates the TwitterApp and posts. Any other value
	 * dismisses the loading dialog and toasts msg.obj, or the widgetuploadactivity_upload_ko
	 * string when obj is null. Any exception is swallowed.
	 */
	Handler postContentTwitterHandler = new Handler() {

		public void handleMessage(Message message) {

			try {

				Context tmpContext = mContextRef.get();

				if (tmpContext != null) {
					switch (message.arg1) {
					case 1:
						mTwitter = new TwitterApp(tmpContext);
						performPostingTwitter();
						break;
					default:
						Utils.log("action_tag", TAG + " errore postContent");
						String msgTxt = tmpContext.getString(R.string.widgetuploadactivity_upload_ko);
						if ((String) message.obj != null) {
							msgTxt = (String) message.obj;
						}
						dismissLoading();
						Toast.makeText(tmpContext, msgTxt, Toast.LENGTH_LONG).show();
						Utils.log("action_tag", TAG + " errore: " + msgTxt);
						break;
					}
				}
			} catch (Exception e) {
			}

		}
	};

	private void performPostingTwitter() {
		// Without an access token the user is sent through authorize, and galleryListenerTw
		// repeats the confirmation flow once login completes.
		if (mTwitter.hasAccessToken()) {

			Context context = mContextRef.get();
			if (context != null) {
				Utils.log("action_tag", TAG + " - performPostingTwitter() Sessione valida, si procede con il post");

				final AlertDialog.Builder builder = new AlertDialog.Builder(context);

				builder.setTitle("Twitter");
				builder.setMessage("Vuoi pubblicare il tuo contenuto?");

				// Choosing No only closes the dialog; the loading dialog has already been
				// dismissed.
				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {

					}
				});

				builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {

						// updateStatus runs off the calling thread; the outcome goes back through
						// twitterPostingHandler.
						new Thread() {
							@Override
							public void run() {
								int what = 0;
								try {
									mTwitter.updateStatus(twitterContentId, twitterPostingType, twitterPostingUrl, twitterDescription);

								} catch (final Exception ex) {
									what = 1;
									Utils.log("Exception = " + ex.getMessage());
									// An exception whose message contains "403" is reported as 2
									// instead of 1; for example, a message "403: Forbidden" yields
									// 2.
									if (ex.getMessage() != null && ex.getMessage().contains("403")) {
										what = 2;
									}

								}
								twitterPostingHandler.sendMessage(twitterPostingHandler
										.obtainMessage(what));
							}
						}.start();
					}
				});

				try {
					// The loading dialog is closed before the confirmation shows; a failure to
					// show is printed and ignored.
					dismissLoading();
					builder.show();

				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			Utils.log("action_tag", TAG + " - performPostingTwitter() Sessione NON valida, si procede con il login");
			mTwitter.setListener(galleryListenerTw);
			mTwitter.authorize();
		}
	}

	/**
	 * Login callback. onComplete shows the same confirmation and posting thread as
	 * performPostingTwitter. onError dismisses the loading dialog and toasts the publication
	 * error.
	 */
	private final TwitterApp.TwDialogListener galleryListenerTw = new TwitterApp.TwDialogListener() {
		@Override
		public void onComplete(final String value) {
			Utils.log("action_tag", TAG + "Twitter login ok:You have logged in! ");
			Context context = mContextRef.get();
			if (context != null) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Twitter");
				builder.setMessage("Vuoi pubblicare il tuo contenuto?");

				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {

					}
				});

				builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						new Thread() {
							@Override
							public void run() {
								int what = 0;
								try {
									mTwitter.updateStatus(twitterContentId, twitterPostingType, twitterPostingUrl, twitterDescription);

								} catch (final Exception ex) {
									what = 1;
									Utils.log("action_tag", TAG + "Exception = " + ex.getMessage());
									if (ex.getMessage() != null && ex.getMessage().contains("403")) {
										what = 2;
									}

								}
								twitterPostingHandler.sendMessage(twitterPostingHandler
										.obtainMessage(what));
							}
						}.start();
					}
				});

				try {
					dismissLoading();
					builder.show();

				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onError(final String value) {
			try {
				Context context = mContextRef.get();
				if (context != null) {
					dismissLoading();
					Utils.log("action_tag", TAG + " Twitter Login Failed: " + value);
					String msg = context.getString(R.string.twitter_pubblication_error);
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Any dialog still showing is dismissed first, so the field never loses track of a visible
	 * one. The new dialog is cancelable, and exceptions are printed and swallowed.
	 */
	public void showLoading() {

		try {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			Context context = mContextRef.get();
			if (context != null) {
				loadingDialog = ProgressDialog.show(context, "", context.getString(R.string.albumlistactivity_loading));
				loadingDialog.setCancelable(true);
				Utils.log("action_tag", TAG + " - doLocalAction() Social network dialog shown");
			}

		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Can be called when nothing is showing; the field is set to null either way, and exceptions
	 * are printed and swallowed.
	 */
	public void dismissLoading() {
		try {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			loadingDialog = null;
			Utils.log("action_tag", TAG + " - doLocalAction()  Social network dialog dismiss");
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
}
