/*
 * Asks the cloud service to delete a circle by its id and reports the outcome to a Handler through
 * one shared Message. The constructor fetches the auth token. doInBackground posts the id and
 * hands a 200 reply to readResult, which returns the server's description on success and null on
 * failure; fillMessage turns that into the flag and text. onPostExecute delivers the Message.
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

public class DeleteCircleTask extends UserTask<Void, Void, Void> {

	private Handler handler = null;
	/**
	 * Written during the background work and read in onPostExecute: arg1 is 1 for success and 0
	 * for failure, and obj holds the text for the user.
	 */
	private Message msg = new Message();

	private String token;
	private Context context;
	private String idCerchia;


	public DeleteCircleTask(Handler handler, Context context, String idCerchia) {

		this.handler = handler;
		this.context = context;

		// Stays empty if fetching the token fails; the request still goes out with the empty value
		// in both the URL and the parameters.
		token = "";
		try {
			token = AuthenticationProxy.getSimpleToken();
		} catch (AuthenticationException e) {
			Utils.logError("Errore durante il reperimento del token", e);
		}
		this.idCerchia = idCerchia;
	}


	@Override
	public Void doInBackground(Void... arg0) {
		String url = Utils.cloudBaseUrlHttps() + token + "/resources/CircleSrv/deleteCircle";

		if ("Esercizio".equalsIgnoreCase("Collaudo")) {
			url = url.replaceFirst("https:", "http:");
		}

		Dictionary<String, String> requestParams = new Hashtable<String, String>();
		requestParams.put("token", token);

		// idCerchia must not be null, because Hashtable.put throws NullPointerException on a null
		// value and this call is outside the try.
		requestParams.put("idCerchia", idCerchia);

		int responseCode = -1;
		// Up to three attempts, each failure followed by a two-second pause; only an exception
		// before any status is read causes another round.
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

			// Once a status has been read the loop stops, so a non-200 reply is not retried and
			// keeps the "data not available" text.
			if (responseCode >= 0 || timesTried > 3)
				break;
		}

		return null;
	}


	@Override
	public void onPreExecute() {
		Utils.log("delete circle Task init");
		super.onPreExecute();
	}


	@Override
	public void onPostExecute(Void res) {
		// Invoked directly, so the handler runs synchronously with the final msg.
		handler.handleMessage(msg);
		Utils.log("delete circle Task end");
		super.onPostExecute(res);
	}


	@Override
	public void onCancelled() {
		Utils.log("delete circle Task cancelled");
		super.onCancelled();
	}


	/**
	 * Legge l'esito dalla risposta xml del webservice e aggiorna il messaggio.
	 * 
	 * @param i
	 *            : xml di risposta del webservice.
	 * @return la descrizione della risposta se l'esito e' positivo, null
	 *         altrimenti.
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
			Utils.log("deleteCircle, responseCode = " + responseCode);

			String obj;
			// Success requires the exact code "0"; every other value is treated as an error.
			if (responseCode.equals("0")) {
				try {
					Node nValue = doc.getElementsByTagName("responseDescription").item(0).getChildNodes().item(0);

					msg.obj = nValue.getNodeValue();
				} catch (Exception e) {
					msg.obj = "";
				}
				// Reads back the text just stored, so the return value is the description,
				// possibly empty; an empty string is still non-null and counts as success in
				// fillMessage.
				obj = (String) msg.obj;
			} else {
				msg.arg1 = 0;
				msg.obj = AsyncTaskUtils.getResponseDescription(doc);

				// in caso di token scaduto deve rieffettuare l'autenticazione
				if (responseCode.equals("-10") || responseCode.equals("-2") || responseCode.equals("-4")) {
					// Posted to the main Looper so the token-expiry handling runs on the main
					// thread; it does not change this task's result.
					Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable() {
						public void run() {
							DownloadManager.setContext(context);
							DownloadManager.manageTokenExpired();
						}
					});
				}

				// A null return makes fillMessage set arg1 = 0, while obj keeps the server's error
				// description.
				obj = null;
			}
			return obj;
		} catch (Exception e) {
			throw e;
		}
	}


	/**
	 * Imposta l'esito nel messaggio da inviare all'handler.
	 */
	private void fillMessage(String resMsg) {

		if (resMsg != null) {
			msg.arg1 = 1;
			// Sets obj again to the same description readResult stored, so the handler gets arg1 =
			// 1 and that text.
			msg.obj = resMsg;
		} else {
			msg.arg1 = 0;
		}
	}
}
