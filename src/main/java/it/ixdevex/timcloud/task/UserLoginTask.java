/*
 * Logs in with a stored user hash against the login web service in the background and reports the
 * outcome to a Handler through a single Message. doInBackground posts the hash, the client version
 * and a SHA-1 of both, retries on transport errors, parses the XML reply in getIdUser and fills
 * msg. onPostExecute then hands msg to the handler. A blank hash instead wipes the stored hash and
 * token, shows a notification, stops the app's background services and ends the process. In msg,
 * arg1 1 with obj the user id means success; arg1 0 or a negative server code means failure, with
 * obj an error text.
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
import org.apache.http.message.BasicHeader;
import org.w3c.dom.Document;

public class UserLoginTask extends UserTask<Void, Void, Void> {

	private String userHash;
	private Handler handler;
	private Context context;
	/**
	 * Single result message, filled step by step by doInBackground, fillMessage and getIdUser and
	 * handed to the handler in onPostExecute; later writes overwrite earlier ones, so the last
	 * attempt decides what the handler sees.
	 */
	private Message msg;
	private boolean doRetry;
	private boolean controlResponseCode;

	public static final String LOG_TAG = "login";

	public static final Header[] xmlContentTypeHeader = new Header[1];
	public static final Header[] gzippedXmlContentTypeHeader = new Header[2];
	public static final Header[] postContentTypeHeader = new Header[1];
	public static final Header[] gzippedPostContentTypeHeader = new Header[2];

	public UserLoginTask(
			Handler handler,
			Context context,
			String userHash,
			boolean doRetry,
			boolean controlResponseCode) {
		// The shared static header arrays are rebuilt with the same values on every construction.
		xmlContentTypeHeader[0] = new BasicHeader("Content-Type", "text/xml; charset=UTF-8");

		gzippedXmlContentTypeHeader[0] = xmlContentTypeHeader[0];
		gzippedXmlContentTypeHeader[1] = new BasicHeader(
				"Accept-Encoding", "gzip");

		postContentTypeHeader[0] = new BasicHeader("Content-Type",
				"application/x-www-form-urlencoded");
		gzippedPostContentTypeHeader[0] = postContentTypeHeader[0];
		gzippedPostContentTypeHeader[1] = gzippedXmlContentTypeHeader[1];

		msg = new Message();
		this.handler = handler;
		this.context = context;
		this.userHash = userHash;
		this.controlResponseCode = controlResponseCode;
		this.doRetry = doRetry;
	}

	@Override
	public Void doInBackground(Void... params) {
		Utils.log("UserLoginTask - Recupero userHash");
		int responseCode;
		if (context == null) {
			context = Utils.appContext;
		}
		int timesTried = 0;
		InputStream is = null;
		Utils.log("URL=" + Utils.webServiceUserLogin());
		if (userHash == null) {
			userHash = "";
		}
		// A missing or blank hash is treated as a logged-out user; manageEmptyLogin ends the
		// process, so the return below is not expected to be reached.
		if (userHash.trim().length() == 0) {
			msg.arg1 = 0;
			if (context != null) {
				msg.obj = context.getString(R.string.logintask_errore_generico);
			} else {
				msg.obj = "";
			}
			manageEmptyLogin(0);
			return null;
		} else {
			// with retry up to three attempts, otherwise a single one
			if (doRetry) {
				// timesTried is the next attempt number and the loop runs while it is at most 3:
				// starting at 1 gives attempts 1, 2 and 3, starting at 3 gives only one.
				timesTried = 1;
			} else {
				timesTried = 3;
			}
			responseCode = -1;
			Dictionary<String, String> data = new Hashtable<String, String>();
			data.put("userHash", userHash);
			data.put("clientVersion", Utils.CLIENT_VERSION);
			// clientAuthentication is the SHA-1 of the hash followed by the client version, the
			// same two values sent in the other fields.
			String auth = Utils.getSha1(userHash + Utils.CLIENT_VERSION);
			data.put("clientAuthentication", auth);
			while (timesTried <= 3) {
				try {
					HttpResponse response =
							DownloadManager.downloadWithPostSync(Utils.webServiceUserLogin(), data, null, null);
					responseCode = response.getStatusLine().getStatusCode();
					if (responseCode == 200) {
						Utils.log("login", "UserLoginTask - DownloadManager returned 200");
						is = response.getEntity().getContent();
						String id = getIdUser(is);
						fillMessage(id);
					} else {
						Utils.log("login", "UserLoginTask - GetStatusCode = " + responseCode);
						msg.arg1 = 0;
						msg.obj = context.getString(R.string.logintask_errore_generico);
					}
				} catch (IOException e) {
					Utils.logError("login", "UserLoginTask timeTried =  " + timesTried, e);
					msg.arg1 = 0;
					msg.obj = context.getString(R.string.logintask_errore_rete);
					// Pauses two seconds before the next attempt; the pause also happens after the
					// last attempt.
					SystemClock.sleep(2000);
				} catch (Exception e) {
					Utils.logError("login", "UserLoginTask  timeTried =  " + timesTried, e);
					msg.arg1 = 0;
					msg.obj = context.getString(R.string.logintask_errore_generico);
					SystemClock.sleep(2000);
				} finally {
					timesTried++;
					Utils.log("UserLoginTask try to close inputstream");
					try {
						// is is still null when the request failed before a body was read; the
						// resulting exception is swallowed here.
						is.close();
					} catch (Exception e) {}
				}
				// responseCode stays -1 only when the request threw before a status was read; any
				// status, even an error one, ends the loop. Example with retry: two IOExceptions
				// then a 500 give attempts 1, 2 and 3, and the task returns after the third with
				// the generic error set.
				if (responseCode >= 0 || timesTried > 3) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Only a non-blank id marks success; otherwise msg keeps whatever getIdUser or
	 * parseLoginResponse already put there.
	 */
	private void fillMessage(String id) {
		if (id != null && id.trim().length() > 0) {
			msg.arg1 = 1;
			id = id.trim();
			msg.obj = id;
		}
	}

	@Override
	public void onPreExecute() {
		Utils.log("UserLoginTask init");
		// The DownloadManager timeout is raised to 4 for the login and set back to 1 in
		// onPostExecute.
		DownloadManager.changeTimeout(4);
		super.onPreExecute();
	}

	@Override
	public void onPostExecute(Void unused) {
		DownloadManager.changeTimeout(1);
		if (handler != null) {
			// handleMessage is called directly rather than queued with sendMessage, so the handler
			// runs synchronously in the thread running onPostExecute.
			handler.handleMessage(msg);
		}
		Utils.log("UserLoginTask end");
		super.onPostExecute(unused);
	}

	@Override
	public void onCancelled() {
		Utils.log("UserLoginTask cancelled");
		super.onCancelled();
	}

	private String getIdUser(InputStream user) throws Exception {
		// save user info
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(user);
		doc.getDocumentElement().normalize();
		// Expects a result element with a responseCode attribute; if either is missing this throws
		// and doInBackground reports the generic error.
		String responseCode = doc.getElementsByTagName("result").item(0).getAttributes()
				.getNamedItem("responseCode").getNodeValue();
		Utils.log("UserLoginTask - responseCode=" + responseCode);
		String id = null;
		int response = -1;
		try {
			// A non-numeric code is mapped to -1 so it takes the error branch below.
			response = Integer.valueOf(responseCode);
		} catch (Exception e) {
			response = -1;
		}
		// msg.what carries the server's own code, separate from the HTTP status and from arg1.
		msg.what = response;
		SharedPreferences settings = context.getSharedPreferences("timcloud_prefs", 0);
		SharedPreferences.Editor settingsEditor = settings.edit();
		if (response >= 0) {
			ContactDbAdapter _dbRubrica = new ContactDbAdapter(context);
			try {
				_dbRubrica.open();
				// parseLoginResponse gets the editor, msg and the open contact database, so it may
				// both store settings and overwrite msg; its failures are ignored, leaving id
				// null.
				id = Utils.parseLoginResponse(context, doc, settingsEditor, msg, _dbRubrica);
			} catch (Exception e) {} finally {
				if (settingsEditor != null) {
					// Commits whatever the parse stored, even if it failed partway.
					settingsEditor.commit();
				}
				try {
					if (_dbRubrica.isDbOpen()) {
						_dbRubrica.close();
					}
				} catch (Exception e) {}
			}
		} else {
			id = null;
			String desErrrore = AsyncTaskUtils.getResponseDescription(doc);
			// For a negative server code, arg1 is that code and obj its description; for example,
			// responseCode -5 gives arg1 -5.
			msg.arg1 = response;
			msg.obj = desErrrore;
			Utils.log("userLoginTask return desc error: " + desErrrore);
		}
		return id;
	}

	private void manageEmptyLogin(int response) {
		// Credentials are removed from both the contact database preferences and the shared
		// preferences, each step ignoring its own failure so the next still runs.
		ContactDbAdapter _dbRubrica = new ContactDbAdapter(context);
		try {
			_dbRubrica.open();
			_dbRubrica.removePreference("user_hash");
			_dbRubrica.removePreference("token");
		} catch (Exception e) {} finally {
			try {
				_dbRubrica.close();
			} catch (Exception e) {}
		}
		// settings
		try {
			SharedPreferences settings = context.getSharedPreferences("timcloud_prefs", 0);
			SharedPreferences.Editor settingsEditor = settings.edit();
			settingsEditor.remove("user_hash");
			settingsEditor.remove("token");
			settingsEditor.commit();
		} catch (Exception e) {}

		try {
			String message;
			long when = System.currentTimeMillis();

			Intent notificationIntent = null;
			if (response == -20) {
				notificationIntent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("market://details?id=it.ixdevex.timcloud"));

				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
						| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			} else {
				notificationIntent = new Intent(context, AppStart.class);
			}
			notificationIntent.putExtra("isFromNotification", true);
			PendingIntent contentIntent =
					PendingIntent.getActivity(context, 0, notificationIntent, 0);
			if (response == -20) {
				message = context.getString(R.string.logintask_unsupported_version);
			} else {
				message = context.getString(R.string.logintask_username_logged_out);
			}
			Notification notification =
					NotificationUtil.createNotification(
							context,
							contentIntent,
							context.getString(R.string.app_name) + " - Attenzione!",
							message,
							R.drawable.ic_launcher);

			NotificationManager notificationManager =
					(NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
			// The fixed id 10000 means a newer notification from here replaces an older one
			// instead of stacking.
			notificationManager.notify(10000, notification);

			Intent intent = new Intent();

			// Stops four of the app's background services by explicit class name before the
			// process ends.
			intent.setClassName("it.ixdevex.timcloud",
					"it.ixdevex.timcloud.contact.ContactService");
			context.stopService(intent);
			intent = new Intent();
			intent.setClassName("it.ixdevex.timcloud",
					"it.ixdevex.timcloud.synchro.SynchroService");
			context.stopService(intent);

			intent = new Intent();
			intent.setClassName("it.ixdevex.timcloud",
					"it.ixdevex.timcloud.mediaimport.MediaImportService");
			context.stopService(intent);

			intent = new Intent();
			intent.setClassName("it.ixdevex.timcloud",
					"it.ixdevex.timcloud.uploader.UploadService");
			context.stopService(intent);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Runs in finally, so the process ends even when the notification or service steps
				// threw.
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(10);
			} catch (Exception ignore) {}
		}
	}
}
