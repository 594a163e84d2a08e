/*
 * Sends a comment on a content item or a collection to the cloud service and reports the outcome
 * to a Handler. The constructor fetches the auth token and stores the inputs. doInBackground
 * builds the POST parameters, sends the request and passes the XML body to readResult, which puts
 * the text into the shared Message; fillMessage then sets the success flag. onPostExecute delivers
 * that same Message to the caller's Handler.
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
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class CommentItemTask extends UserTask<Void, Void, Void> {

	private Handler handler = null;
	/**
	 * Filled in step by step during doInBackground and delivered whole in onPostExecute: arg1 is 1
	 * for success and 0 for failure, and obj holds the text to show.
	 */
	private Message msg = new Message();

	private String token;
	private Context context;
	private String currentId;
	private boolean isCollection;
	private String description;


	public CommentItemTask(Handler handler, Context context, String contentId, boolean isCollection, String descr) {

		this.handler = handler;
		this.context = context;

		// If fetching the token fails, the token stays empty but still goes into the URL and the
		// parameters, so the request is sent anyway and the server's reply decides the outcome.
		token = "";
		try {
			token = AuthenticationProxy.getSimpleToken();
		} catch (AuthenticationException e) {
			Utils.logError("Errore durante il reperimento del token", e);
		}
		currentId = contentId;
		// A null id becomes empty because Hashtable rejects null values, so put would otherwise
		// throw before any request is made.
		if (currentId == null)
			currentId = "";
		this.isCollection = isCollection;
		this.description = descr;
	}


	@Override
	public Void doInBackground(Void... arg0) {
		String url = Utils.cloudBaseUrlHttps() + token + "/resources/ContentSrv/commentItem";

		if ("Esercizio".equalsIgnoreCase("Collaudo")) {
			url = url.replaceFirst("https:", "http:");
		}

		Dictionary<String, String> requestParams = new Hashtable<String, String>();
		requestParams.put("token", token);

		if (isCollection) {
			requestParams.put("idRaccolta", currentId);
		} else {
			requestParams.put("idContenuto", currentId);
		}
		
		// The description is optional and is left out when null, again because Hashtable cannot
		// hold null.
		if(description != null){
			requestParams.put("descrizione", description);
		}

		int responseCode = -1;
		InputStream is = null;
		// Starting the counter at 3 gives a single attempt: an exception raises it to 4, and the
		// check at the end of the loop stops it.
		int timesTried = 3;
		while (timesTried <= 3) {
			try {
				HttpResponse response = DownloadManager.downloadWithPostSync(url, requestParams, LoginTask.gzippedPostContentTypeHeader, null);
				responseCode = response.getStatusLine().getStatusCode();
				if (responseCode == 200) {
					HttpEntity ht = response.getEntity();
					is = ht.getContent();

					String val = readResult(is);
					fillMessage(val);
					break;
				} else {
					msg.arg1 = 0;
					msg.obj = context.getString(R.string.generic_action_error);
				}
			} catch (IOException e) {
				Utils.log("error" + e.toString());
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.generic_action_errore_rete);
				SystemClock.sleep(2000);
				timesTried++;
			} catch (Exception e) {
				Utils.log("error" + e.toString());
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.generic_action_error);
				SystemClock.sleep(2000);
				timesTried++;
			} finally {
				try {
					is.close();
				} catch (Exception e) {
				}
			}

			// The loop ends once an HTTP status has been read, so a non-200 reply is not resent;
			// only a failure before any status arrives leaves responseCode at -1.
			if (responseCode >= 0 || timesTried > 3)
				break;
		}

		return null;
	}


	@Override
	public void onPreExecute() {
		Utils.log("comment item Task init");
		super.onPreExecute();
	}


	@Override
	public void onPostExecute(Void res) {
		// handleMessage is called directly rather than the message being posted, so the handler
		// runs inside this callback with whatever msg holds, including error text set in the loop.
		handler.handleMessage(msg);
		Utils.log("comment item Task end");
		super.onPostExecute(res);
	}


	@Override
	public void onCancelled() {
		Utils.log("comment item Task cancelled");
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
			Utils.log("commentItem, responseCode = " + responseCode);
			int resp = Integer.valueOf(responseCode);

			// Any non-negative code counts as success, for example "0" or "3"; "-4" goes to the
			// error branch.
			if (resp >= 0) {
				try {
					Node nValue = doc.getElementsByTagName("responseDescription").item(0).getChildNodes().item(0);

					// Uses the text of the first responseDescription; if that element or its text
					// node is missing, the lookup throws and an empty string is used instead.
					msg.obj = nValue.getNodeValue();
				} catch (Exception e) {
					msg.obj = "";
				}
			} else {
				msg.arg1 = 0;
				msg.obj = AsyncTaskUtils.getResponseDescription(doc);

				// in caso di token scaduto deve rieffettuare l'autenticazione
				if (responseCode.equals("-10") || responseCode.equals("-2") || responseCode.equals("-4")) {
					// The token-expiry handling is posted to a Handler on the main Looper, so it
					// runs on the main thread instead of the thread parsing the reply, and it does
					// not change this task's result.
					Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable() {
						public void run() {
							DownloadManager.setContext(context);
							DownloadManager.manageTokenExpired();
						}
					});
				}

				// Clearing the code makes the method return null, which fillMessage turns into
				// arg1 = 0 while obj keeps the server's description.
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

		// readResult has already set obj, so only the flag is set here: a non-null result means
		// success.
		if (resMsg != null) {
			msg.arg1 = 1;
		} else {
			msg.arg1 = 0;
		}
	}

}
