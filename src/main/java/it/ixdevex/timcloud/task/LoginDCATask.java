/*
 * Runs the DCA login on a background task and reports the outcome to a Handler through one shared
 * Message. It posts the trimmed credentials, the client version, an optional selected phone
 * number, a check value over the credentials and an optional refresh flag. doInBackground sends
 * the request and reads arg1 from getUserId's result. getUserId parses the XML, records the
 * response code in msg.what and, on success, lets Utils.parseLoginResponse fill preferences and
 * the contact database. onPostExecute restores the DownloadManager timeout and hands msg over.
 * Callers get arg1 1 with the account id, 0 with an error text, or a negative value.
 */
package it.ixdevex.timcloud.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.AppStart;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.TIMCloudApplication;
import it.ixdevex.timcloud.contact.ContactDbAdapter;
import it.ixdevex.timcloud.task.utils.AsyncTaskUtils;
import it.ixdevex.timcloud.util.NotificationUtil;
import it.ixdevex.timcloud.util.UserTask;
import it.ixdevex.timcloud.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class LoginDCATask extends UserTask<Void, Void, Void> {
	public static final String LOG_TAG = "login";

	public static final String REMOTE_METHOD_KEY = "remote_method";

	public static final Header[] xmlContentTypeHeader = new Header[1];
	public static final Header[] gzippedXmlContentTypeHeader = new Header[2];
	public static final Header[] postContentTypeHeader = new Header[1];
	public static final Header[] gzippedPostContentTypeHeader = new Header[2];
	static {
		xmlContentTypeHeader[0] = new BasicHeader(HTTP.CONTENT_TYPE,
                "text/xml; charset=UTF-8");
		Header accepEncoding = new BasicHeader("Accept-Encoding", "gzip");

		gzippedXmlContentTypeHeader[0] = xmlContentTypeHeader[0];
		gzippedXmlContentTypeHeader[1] = accepEncoding;

		postContentTypeHeader[0] = new BasicHeader(HTTP.CONTENT_TYPE,
				URLEncodedUtils.CONTENT_TYPE);
		gzippedPostContentTypeHeader[0] = postContentTypeHeader[0];
		gzippedPostContentTypeHeader[1] = gzippedXmlContentTypeHeader[1];
	}

	/**
	 * Filled by doInBackground, getUserId, fillMessage and parseLoginResponse; onPostExecute
	 * delivers this same instance, so values from earlier attempts persist.
	 */
	private Message msg = new Message();

	private Handler handler;

	private Context context;

	private boolean doRetry;
	
	private boolean refreshToken;

	private String password;

	private String username;

	/**
	 * Null credentials become empty strings and others are trimmed, so doInBackground can test
	 * emptiness without null checks; refresh adds refreshToken=Y to the request.
	 */
	public LoginDCATask(Handler hand, String user, String pass, Context contextFrom, boolean retry, boolean refresh) {
		super();
		this.handler = hand;
		this.context = contextFrom;
		this.username = user != null ? user.trim() : "";
		this.password = pass != null ? pass.trim() : "";
		this.doRetry = retry;
		this.refreshToken = refresh;
	}

	@Override
	public Void doInBackground(Void... params) {

		Utils.log(LOG_TAG, " tenta login DCA per username: " + this.username);
		InputStream is = null;
		if (context == null)
			context = Utils.appContext;
		// Blank credentials end the task before any request: arg1 0 and the generic error, or an
		// empty string when no context is available.
		if (this.username.trim().length() == 0 || this.password.trim().length() == 0) {
			msg.arg1 = 0;
			if (context != null)
				msg.obj = context.getString(R.string.logintask_errore_generico);
			else
				msg.obj = "";
			return null;
		}
		// Attempts run while times <= 3: one attempt from 3, up to three from 1 when doRetry is
		// set.
		int times = 3;
		if (doRetry)
			times = 1;
		int statusCode = -1;
		
		Dictionary<String, String> dict = new Hashtable<String, String> ();
		dict.put("username", username);
		dict.put("password", password);
		// phoneNumber is sent only when the application reports a selected number.
		if(TIMCloudApplication.getInstance().isSelectedPhoneNumber())
			dict.put("phoneNumber",	TIMCloudApplication.getInstance().getSelectedPhoneNumber());
		dict.put("clientVersion", Utils.CLIENT_VERSION);
		
		// Check value from Utils.getSha1 over username, password and client version joined with no
		// separator; computed once and reused by every attempt.
		String st = Utils.getSha1(username + password + Utils.CLIENT_VERSION);
		
		dict.put("clientAuthentication", st);
		
		if(refreshToken)
			dict.put("refreshToken", "Y");
		
		
		while (times <= 3) {
			try {
				String target = Utils.webServiceDCAUrl();
				if("Esercizio".equalsIgnoreCase("Collaudo"))
					target = target.replaceFirst("https:", "http:");
				Utils.log(LOG_TAG, "Login URL=" + target);
				HttpResponse response = DownloadManager.downloadWithPostSync(
						target, dict, null, null);
				// A read status makes statusCode non-negative, which ends the loop after finally,
				// so only failures before any response are retried.
				statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					Utils.log(LOG_TAG, "DownloadManager returned 200");
					is = response.getEntity().getContent();
					// getUserId returns the account id on success, the server's response code
					// string on a negative code, or null if login parsing did not complete.
					String ret = getUserId(is);// ritorna accountId oppure un
												// parseInt dell'errore
					int retInt = -1;
					try {
						retInt = Integer.parseInt(ret);
					} catch (Exception ex) {
					}
					
					// Only a value parsing as a non-negative integer reaches fillMessage; null or
					// non-numeric input keeps retInt at -1. E.g. "12345" gives arg1 1 and obj
					// "12345", "-5" gives arg1 -5 with obj the description stored by getUserId,
					// and null gives arg1 -1.
					if (retInt < 0) {
						msg.arg1 = retInt;
					} else {
						fillMessage(ret);
					}
					break;
				} else {
					Utils.log("GetStatusCode = " + statusCode);
					times++;
					// Non-200 reply: arg1 0, keeping any stored error text or else the generic
					// one.
					fillMessage(null);
				}
			} catch (IOException e) {
				Utils.logError(LOG_TAG, "Errore IO timesTried = " + times, e);
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.logintask_errore_rete);
				Utils.log("LoginTask: download for " + Utils.webServiceUrl()
						+ " failed (attempt " + times + ")");
				times++;
				SystemClock.sleep(2000);
			} catch (Exception ex) {
				Utils.logError(LOG_TAG,
						"Errore Exception timesTried = " + times, ex);
				msg.arg1 = 0;
				if (context != null)
					msg.obj = context
							.getString(R.string.logintask_errore_generico);
				Utils.log("LoginTask: download for " + Utils.webServiceUrl()
						+ " failed (attempt " + times + ")");
				times++;
				SystemClock.sleep(2000);
			} catch (Error er) {
				Utils.logError(LOG_TAG, "Errore Error timesTried = " + times, er);
				Utils.log("LoginTask error " + er.toString());
				msg.arg1 = 0;
				if (context != null)
					msg.obj = context
							.getString(R.string.logintask_errore_generico);
				Utils.log("LoginTask: download for " + Utils.webServiceUrl()
						+ " failed (attempt " + times + ")");
				times++;
				SystemClock.sleep(2000);
			} finally {
				Utils.log("LoginTask try to close inputstream");
				try {
					// is is null unless a 200 body was opened; the empty catch absorbs the failed
					// close then.
					is.close();
				} catch (Exception e) {}
			}
			if (statusCode >= 0)
				break;

			if (times > 3)
				break;
		}
		return null;

	}

	/**
	 * Non-blank input is the account id: arg1 1 and obj trimmed. Otherwise arg1 0 and obj keeps
	 * earlier text, defaulting to the generic error.
	 */
	private void fillMessage(String ret) {
		if (ret != null && ret.trim().length() > 0) {
			msg.arg1 = 1;
			msg.obj = ret.trim();// accountId
			return;
		}

		msg.arg1 = 0;
		msg.obj = msg.obj != null ? msg.obj : context
				.getString(R.string.logintask_errore_generico);
	}

	@Override
	public void onPreExecute() {
		Utils.log("Login Task init");
		// Paired with changeTimeout(1) in onPostExecute; both must stay together.
		DownloadManager.changeTimeout(4);

		super.onPreExecute();
	}

	@Override
	public void onPostExecute(final Void unused) {
		DownloadManager.changeTimeout(1);
		// Called directly rather than sent, so the handler code runs on the thread executing
		// onPostExecute.
		if (handler != null)
			handler.handleMessage(msg);
		Utils.log("Login Task end");		
		super.onPostExecute(unused);
	}

	@Override
	public void onCancelled() {
		Utils.log("Login Task cancelled");		
		super.onCancelled();
	}

	/**
	 * Reads responseCode from the first result element; Integer.valueOf throws on a non-numeric
	 * code, and doInBackground catches that after the status was read, so no retry occurs.
	 */
	private String getUserId(InputStream is) throws Exception {

		Document doc;

		DocumentBuilderFactory dbf;
		DocumentBuilder db;

		dbf = DocumentBuilderFactory.newInstance();
		db = dbf.newDocumentBuilder();

		doc = db.parse(is);
		doc.getDocumentElement().normalize();

		SharedPreferences settings = context.getSharedPreferences(
				"timcloud_prefs",
				Context.MODE_PRIVATE);
		// Passed to parseLoginResponse and committed in finally even when parsing throws, so edits
		// made before a failure are saved.
		SharedPreferences.Editor editor = settings.edit();

		String userId = null;

		NodeList nodeList;
		nodeList = doc.getElementsByTagName("result");
		String ret = nodeList.item(0).getAttributes()
				.getNamedItem("responseCode").getNodeValue();
		Utils.log(LOG_TAG, "LoginTask - responseCode=" + ret);
		int retInt = Integer.valueOf(ret);
		
		// what always carries the raw response code, independent of arg1.
		msg.what = retInt;// responseCode
		if (retInt >= 0) {
			// controllo login e creo/apro db utente
			ContactDbAdapter adapter = new ContactDbAdapter(context);
			try {
				// Exceptions from opening, parsing or storing credentials are swallowed; if one
				// occurs before parseLoginResponse returns, userId stays null and doInBackground
				// reports arg1 -1.
				adapter.open();
				userId = Utils.parseLoginResponse(context, doc, editor, msg,
						adapter);
				// salvo username\password
				adapter.putPreference("username", this.username);
				adapter.putPreference("password", this.password);
			} catch (Exception ex) {

			} finally {
				if (editor != null)
					editor.commit();
				try {
					// Closes only when open, since open itself may have failed.
					if (adapter.isDbOpen())
						adapter.close();
				} catch (Exception ex) {
				}
			}
			ret = userId;
		} else {
			// On a negative code the description becomes obj and the code string is returned for
			// doInBackground to copy into arg1.
			String desc = AsyncTaskUtils.getResponseDescription(doc);
			msg.obj = desc;
			Utils.log("logintask return desc error: " + desc);
		}
		return ret;
	}

	private void manageEmptyLogin(int ret) {
		ContactDbAdapter adapter = new ContactDbAdapter(context);
		try {
			adapter.open();
			// reset username\password
			adapter.removePreference("username");
			adapter.removePreference("password");
			adapter.removePreference("token");
		} catch (Exception ex) {
		} finally {
			try {
				adapter.close();
			} catch (Exception ex) {
			}
		}
		try {
			SharedPreferences settings = context.getSharedPreferences(
					"timcloud_prefs",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = settings.edit();
			edit.remove("username"); // username
			edit.remove("password"); // password
			edit.remove("token"); // token
			edit.commit();
		} catch (Exception ex) {
		}

		try {

			long when = System.currentTimeMillis();
			Intent notificationIntent;
			// -20: versione non supportata, rimanda allo store
			if (ret == -20) {
				notificationIntent = new Intent(
						"android.intent.action.VIEW",
						Uri.parse("market://details?id=it.ixdevex.timcloud"));
				notificationIntent
						.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
								| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			} else {
				notificationIntent = new Intent(context, AppStart.class);
			}
			notificationIntent.putExtra("isFromNotification", true);

			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					notificationIntent, 0);

			String testo;
			if (ret == -20) {
				testo = context.getString(R.string.logintask_unsupported_version);
			} else {
				testo = context.getString(R.string.logintask_username_logged_out);
			}

			Notification notification = NotificationUtil.createNotification(
					context, contentIntent,
					context.getString(R.string.app_name) + " - Attenzione!",
					testo, R.drawable.ic_launcher);

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(
					10000, notification);

			// Spengo tutti i servizi connessi
			Intent serviceIntent = new Intent();
			serviceIntent.setClassName("it.ixdevex.timcloud",
					"it.ixdevex.timcloud.contact.ContactService");
			context.stopService(serviceIntent);

			serviceIntent = new Intent();
			serviceIntent
					.setClassName("it.ixdevex.timcloud",
							"it.ixdevex.timcloud.synchro.SynchroService");
			context.stopService(serviceIntent);

			serviceIntent = new Intent();
			serviceIntent
					.setClassName("it.ixdevex.timcloud",
							"it.ixdevex.timcloud.mediaimport.MediaImportService");
			context.stopService(serviceIntent);

			serviceIntent = new Intent();
			serviceIntent
					.setClassName("it.ixdevex.timcloud",
							"it.ixdevex.timcloud.uploader.UploadService");
			context.stopService(serviceIntent);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
