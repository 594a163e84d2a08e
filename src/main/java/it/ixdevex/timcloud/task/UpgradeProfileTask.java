/*
 * Asks the cloud service to upgrade the user's profile, posting the token and the client version,
 * and reports whether the server accepted it. doInBackground sends the request with up to 3 tries
 * and hands a 200 response to readResult. readResult reads the responseCode attribute of the first
 * result element and lets fillMessage translate it into the shared msg. onPreExecute sets the
 * downloader timeout to 3, and onPostExecute sets it to 1 before passing msg to the handler. Some
 * failure codes also start the downloader's expired-token handling on the main thread.
 */
package it.ixdevex.timcloud.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.task.utils.AsyncTaskUtils;
import it.ixdevex.timcloud.util.UserTask;
import it.ixdevex.timcloud.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class UpgradeProfileTask extends	UserTask<Void, Void, Void> {

	private Handler handler = null;
	/**
	 * Result for the handler: arg1 1 with the code text on success, or 0 with an error text
	 * otherwise.
	 */
	private Message msg = new Message();
	private Context context;
	private String token;

	/**
	 * Costruttore di classe
	 * 
	 * @param handler	- handler sul quale pubblicare il risultato
	 * @param con	- Context di riferimento
	 * 
	 */

	public UpgradeProfileTask(Handler handler, Context con) {
		super();
		this.handler = handler;
		this.context = con;
		this.token = "";
		try {
			this.token = AuthenticationProxy.getSimpleToken();
		} catch (AuthenticationException e) {
			Utils.logError("Errore durante il reperimento del token", e);
		}
	}

	@Override
	public Void doInBackground(Void... unused) {
		String url = Utils.cloudBaseUrlHttps() + token + "/resources/UserSrv/upgradeProfile";
		if ("Esercizio".equalsIgnoreCase("Collaudo"))
			url = url.replaceFirst("https:", "http:");
		
		Dictionary<String, String > params_values = new Hashtable<String, String>();
		params_values.put("token", token);
		params_values.put("clientVersion", Utils.CLIENT_VERSION);
		
		// Only an exception thrown before a status code is read causes another try; at most 3
		// tries are made, 2 seconds apart.
		int res = -1;
		int numberTry = 1;
		InputStream is = null;
		do {
			try {
				HttpResponse result = DownloadManager.downloadWithPostSync(url, params_values, LoginTask.gzippedPostContentTypeHeader, null);
				res = result.getStatusLine().getStatusCode();
				// A non-200 response stops at once with the generic error.
				if (res == 200) {
					HttpEntity entity = result.getEntity();
					is = entity.getContent();
					readResult(is);
				} else  {
					msg.arg1 = 0;
					msg.obj = context.getString(R.string.generic_action_error);
					return null;
				}
			} catch (IOException ioe) {
				Utils.log("error" + ioe.toString());
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.generic_action_errore_rete);
				SystemClock.sleep(2000);
				numberTry++;
			} catch (Exception e) {
				Utils.log("error" + e.toString());
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.generic_action_error);
				SystemClock.sleep(2000);
				numberTry++;
			} finally {
				try {
					is.close();
				} catch (Exception e) {
				}
			}

			// A status code ends the loop even when parsing the body failed.
			if (res >= 0)
				break;
		} while (numberTry <= 3);
		
		return null;
	}

	@Override
	public void onPreExecute() {
		Utils.log("upgradeProfile Task init");
		// Set before doInBackground makes its request; the value goes to DownloadManager as it is.
		DownloadManager.changeTimeout(3);
		super.onPreExecute();
	}

	@Override
	public void onPostExecute(final Void unused) {
		// Set back before the handler runs.
		DownloadManager.changeTimeout(1);
		handler.handleMessage(msg);
		Utils.log("upgradeProfile Task end");
		super.onPostExecute(unused);
	}

	@Override
	public void onCancelled() {
		Utils.log("upgradeProfile Task cancelled");
		super.onCancelled();
	}

	private String readResult(InputStream inputStream) throws Exception {
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			try {
				// entita' esterne disattivate dove il parser lo consente
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
			}
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse (inputStream);
			doc.getDocumentElement().normalize();

			// Only the first result element's responseCode is read; a missing element or attribute
			// throws, and doInBackground reports it as the generic error.
			NodeList nl1 = doc.getElementsByTagName("result");
			NamedNodeMap attrList = nl1.item(0).getAttributes();
			String responseCode = attrList.getNamedItem("responseCode").getNodeValue();
			
			Utils.log("upgradeProfile, responseCode = " + responseCode);
			fillMessage(responseCode, doc);
			return responseCode;
		} catch (Exception e) {
			throw e;
		}
	}

	private void fillMessage(String msg2, Document doc) {
		if (msg2 != null) {
			// Only the exact string "0" counts as success; any other code, for example "-1", gives
			// arg1 0 and the server's description.
			if (msg2.equals("0")) {
				msg.arg1 = 1;
				msg.obj = msg2;
			} else {
				msg.arg1 = 0;
				msg.obj = AsyncTaskUtils.getResponseDescription(doc);
				// These three codes also start the expired-token handling. Posting to a Handler on
				// the main Looper runs it on the main thread, since fillMessage is reached from
				// doInBackground.
				if (msg2.equals("-10") || msg2.equals("-2") || msg2.equals("-4")) {
					Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable() {
						@Override
						public void run() {
							DownloadManager.setContext(context);
							DownloadManager.manageTokenExpired();
						}
					});
				}
			}
		} else {
			// Reached when the responseCode attribute has no value.
			msg.arg1 = 0;
			msg.obj = context.getString(R.string.operation_error);
		}
	}
}
