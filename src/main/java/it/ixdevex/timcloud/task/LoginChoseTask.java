/*
 * Fetches an authentication code from the auth-config web service on a background task and hands
 * the outcome to a Handler as a Message. onPreExecute raises the DownloadManager timeout.
 * doInBackground posts the client version, reads the XML reply through getAuthCode and fills the
 * shared msg field. onPostExecute restores the timeout and passes msg to the handler. On success
 * the auth code sits in obj; on failure arg1 is 0 and obj holds a localized error string.
 */
package it.ixdevex.timcloud.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.R;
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

public class LoginChoseTask extends UserTask<Void, Void, Void> {
	public static final String LOG_TAG = "login";

	public static final String REMOTE_METHOD_KEY = "remote_method";

	/**
	 * Static header arrays shared by all instances; each gzip variant reuses the same Content-Type
	 * instance as its plain twin and adds one Accept-Encoding: gzip header.
	 */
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
	 * One Message per task, filled across doInBackground and fillMessage and delivered as-is by
	 * onPostExecute, so text stored by an earlier failed attempt carries into the next.
	 */
	private Message msg = new Message();

	private Handler handler;

	private Context context;

	private boolean doRetry;

	private String password;

	private String username;

	public LoginChoseTask(Handler hand, Context contextFrom, boolean retry) {
		super();
		this.handler = hand;
		this.context = contextFrom;
		this.doRetry = retry;
	}

	@Override
	public Void doInBackground(Void... params) {

		Utils.log(LOG_TAG, " recupera i metodi di autenticazione");
		InputStream is = null;
		if (context == null)
			context = Utils.appContext;
		// Attempts run while times <= 3, so starting at 3 gives one attempt and starting at 1
		// gives up to three, e.g. 1 fails, 2 fails, 3 fails, 4 ends the loop.
		int times = 3;
		if (doRetry)
			times = 1;
		int statusCode = -1;
		
		Dictionary<String, String> dict = new Hashtable<String, String>();
		dict.put("clientVersion", Utils.CLIENT_VERSION);
		while (times <= 3) {
			try {
				String target = Utils.webServiceAuthconfUrl();
				if("Esercizio".equalsIgnoreCase("Collaudo"))
					target = target.replaceFirst("https:", "http:");
				Utils.log(LOG_TAG, "Login URL=" + target);
				HttpResponse response = DownloadManager.downloadWithPostSync(
						target, dict, null, null);
				// Once a status is read statusCode is non-negative and the check after finally
				// ends the loop, so only failures before any response are retried.
				statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					Utils.log(LOG_TAG, "DownloadManager returned 200");
					is = response.getEntity().getContent();
					// A missing result element or authCode attribute throws into the Exception
					// handler after the status was read, so no further attempt follows.
					String authCode = getAuthCode(is);
					msg.obj = authCode;
					break;
				} else {
					Utils.log("GetStatusCode = " + statusCode);
					times++;
					// Keeps any error text already in obj, otherwise the generic one, with arg1 0.
					fillMessage(null);
				}
			} catch (IOException e) {
				Utils.logError(LOG_TAG, "Errore IO timesTried = " + times, e);
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.logintask_errore_rete);
				Utils.log("LoginChoseTask: download for " + Utils.webServiceUrl()
						+ " failed (attempt " + times + ")");
				times++;
				// Waits 2 seconds on the background thread before the next attempt.
				SystemClock.sleep(2000);
			} catch (Exception ex) {
				Utils.logError(LOG_TAG,
						"Errore Exception timesTried = " + times, ex);
				msg.arg1 = 0;
				if (context != null)
					msg.obj = context
							.getString(R.string.logintask_errore_generico);
				Utils.log("LoginChoseTask: download for " + Utils.webServiceUrl()
						+ " failed (attempt " + times + ")");
				times++;
				SystemClock.sleep(2000);
			} catch (Error er) {
				Utils.logError(LOG_TAG, "Errore Error timesTried = " + times, er);
				Utils.log("LoginChoseTask error " + er.toString());
				msg.arg1 = 0;
				if (context != null)
					msg.obj = context
							.getString(R.string.logintask_errore_generico);
				Utils.log("LoginChoseTask: download for " + Utils.webServiceUrl()
						+ " failed (attempt " + times + ")");
				times++;
				SystemClock.sleep(2000);
			} finally {
				Utils.log("LoginChoseTask try to close inputstream");
				try {
					// is stays null unless a 200 body was opened; the empty catch absorbs the
					// failed close in that case.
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
	 * Non-blank input counts as success: arg1 becomes 1 and obj the trimmed text. Otherwise arg1
	 * is 0 and obj keeps whatever an earlier step stored, falling back to the generic error
	 * string.
	 */
	private void fillMessage(String ret) {
		if (ret != null && ret.trim().length() > 0) {
			msg.arg1 = 1;
			msg.obj = ret.trim();
			return;
		}

		msg.arg1 = 0;
		msg.obj = msg.obj != null ? msg.obj : context
				.getString(R.string.logintask_errore_generico);
	}

	@Override
	public void onPreExecute() {
		Utils.log("Login Task init");
		// Raised for the task's duration; onPostExecute sets it back to 1, so the two calls must
		// stay paired.
		DownloadManager.changeTimeout(4);

		super.onPreExecute();
	}

	@Override
	public void onPostExecute(final Void unused) {
		DownloadManager.changeTimeout(1);
		// handleMessage is called directly rather than sent, so the handler code runs on the
		// thread executing onPostExecute.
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
	 * Parses the whole stream as XML and returns the authCode attribute of the first result
	 * element; the caller closes the stream.
	 */
	private String getAuthCode(InputStream is) throws Exception {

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
		settings.edit();

		NodeList nodeList;
		nodeList = doc.getElementsByTagName("result");
		String authCode = nodeList.item(0).getAttributes()
				.getNamedItem("authCode").getNodeValue();
		Utils.log(LOG_TAG, "LoginChoseTask - authCode=" + authCode);

		return authCode;
	}
	
}
