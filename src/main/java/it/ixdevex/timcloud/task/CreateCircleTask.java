/*
 * Asks the cloud service to create a circle with a given name and reports the outcome to a Handler
 * through one shared Message. The constructor fetches the auth token. doInBackground posts the
 * name and hands a 200 reply to readResult, which puts the server's description into the Message,
 * and fillMessage sets the success flag from readResult's return value. onPostExecute passes the
 * Message to the Handler.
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
import java.net.HttpURLConnection;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class CreateCircleTask extends UserTask<Void, Void, Void> {

	private Handler handler = null;
	/**
	 * Shared between the background work and onPostExecute: arg1 is 1 for success and 0 for
	 * failure, and obj holds the text for the user.
	 */
	private Message msg = new Message();

	private String token;
	private Context context;
	private String name;


	public CreateCircleTask(Handler handler, Context context, String name) {

		this.handler = handler;
		this.context = context;

		// If fetching the token fails it stays empty, and the request is still sent with that
		// empty value in both the URL and the parameters.
		token = "";
		try {
			token = AuthenticationProxy.getSimpleToken();
		} catch (AuthenticationException e) {
			Utils.logError("Errore durante il reperimento del token", e);
		}
		this.name = name;
	}


	@Override
	public Void doInBackground(Void... arg0) {
		String url = Utils.cloudBaseUrlHttps() + token + "/resources/CircleSrv/createCircle";

		if ("Esercizio".equalsIgnoreCase("Collaudo")) {
			url = url.replaceFirst("https:", "http:");
		}

		Dictionary<String, String> requestParams = new Hashtable<String, String>();
		requestParams.put("token", token);

		// name must not be null: Hashtable.put throws NullPointerException on a null value, and
		// this put is outside the try, so the exception would escape doInBackground.
		requestParams.put("nomeCerchia", name);

		int responseCode = -1;
		// Allows up to three attempts with a two-second pause after each failure; a retry happens
		// only when an exception is thrown before responseCode is set.
		int timesTried = 1;
		InputStream is = null;
		while (timesTried <= 3) {
			try {
				HttpResponse response = DownloadManager.downloadWithPostSync(url, requestParams, LoginTask.gzippedPostContentTypeHeader, null);
				responseCode = response.getStatusLine().getStatusCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					HttpEntity ht = response.getEntity();
					is = ht.getContent();

					String newId = readResult(is);
					fillMessage(newId);
					break;
				} else {
					msg.arg1 = 0;
					msg.obj = context.getString(R.string.getalbumbyusertask_dati_non_disponibili);
				}
			} catch (IOException e) {
				Utils.log("error" + e.toString());
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.getalbumbyusertask_errore_rete);
				SystemClock.sleep(2000);
				timesTried++;
			} catch (Exception e) {
				Utils.log("error" + e.toString());
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.getalbumbyusertask_dati_non_disponibili);
				SystemClock.sleep(2000);
				timesTried++;
			} finally {
				try {
					is.close();
				} catch (Exception e) {
				}
			}

			// Any status read from the server ends the loop, so a non-200 reply leaves the "data
			// not available" text and is not resent.
			if (responseCode >= 0 || timesTried > 3)
				break;
		}

		return null;
	}


	@Override
	public void onPreExecute() {
		Utils.log("create circle Task init");
		super.onPreExecute();
	}


	@Override
	public void onPostExecute(Void res) {
		// Called directly, so the handler runs synchronously here with the final msg, either the
		// parsed outcome or the last error text.
		handler.handleMessage(msg);
		Utils.log("create circle Task end");
		super.onPostExecute(res);
	}


	@Override
	public void onCancelled() {
		Utils.log("create circle Task cancelled");
		super.onCancelled();
	}


	/**
	 * Legge l'esito dalla risposta xml del webservice e aggiorna il messaggio.
	 * 
	 * @param i
	 *            : xml di risposta del webservice.
	 * @return il responseCode se l'esito e' positivo, null altrimenti.
	 */
	private String readResult(InputStream i) throws Exception {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// feature non supportata dal parser
			}
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(i);
			doc.getDocumentElement().normalize();
			// Leggo l'esito del web service
			String responseCode = doc.getElementsByTagName("result").item(0).getAttributes().getNamedItem("responseCode").getNodeValue();
			Utils.log("createCircle, responseCode = " + responseCode);

			// Only the exact string "0" is success here; any other code, including a positive one,
			// goes to the error branch.
			if (responseCode.equals("0")) {
				try {
					Node nValue = doc.getElementsByTagName("responseDescription").item(0).getChildNodes().item(0);

					// The first responseDescription's text becomes the message; a missing element
					// or text node throws, and an empty string is used instead.
					msg.obj = nValue.getNodeValue();
				} catch (Exception e) {
					msg.obj = "";
				}
			} else {
				msg.arg1 = 0;
				msg.obj = AsyncTaskUtils.getResponseDescription(doc);

				// in caso di token scaduto deve rieffettuare l'autenticazione
				if (responseCode.equals("-10") || responseCode.equals("-2") || responseCode.equals("-4")) {
					// Token-expiry handling is posted to the main Looper so it runs on the main
					// thread, apart from this task's own result.
					Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable() {
						public void run() {
							DownloadManager.setContext(context);
							DownloadManager.manageTokenExpired();
						}
					});
				}

				// A null return tells fillMessage to set arg1 = 0; on success the method returns
				// the code "0", which is non-null.
				responseCode = null;
			}
			return responseCode;
		} catch (Exception e) {
			throw e;
		}
	}


	/**
	 * Imposta l'esito nel messaggio da inviare all'handler.
	 */
	private void fillMessage(String resMsg) {

		// Only the flag is set; obj already holds the description or the error text from
		// readResult.
		if (resMsg != null) {
			msg.arg1 = 1;
		} else {
			msg.arg1 = 0;
		}
	}
}
