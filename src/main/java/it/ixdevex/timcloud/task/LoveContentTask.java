/*
 * Sends a "love" action for one content id to the cloud ContentSrv service and reports the result
 * to a Handler through one Message. The constructor fetches a token from AuthenticationProxy,
 * keeping "" if that fails. doInBackground puts the token in both the URL path and the form
 * fields, posts them with the id and hands a 200 reply to readResult. fillMessage turns the parsed
 * code into arg1 and obj, and for certain codes schedules token renewal on the main looper.
 * onPostExecute then delivers the Message.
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

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LoveContentTask extends UserTask<Void, Void, Void> {

	private Handler handler = null;
	private String token;
	private String currentId;
	private Message msg = new Message();
	private Context context;

	/**
	 * The token is read here, when the task is built, not when it runs.
	 */
	public LoveContentTask(Handler handler, Context context, String idContent) {
		this.handler = handler;
		this.context = context;
		
		token = "";
		try {
			token = AuthenticationProxy.getSimpleToken();
		} catch (AuthenticationException e) {
			Utils.logError("Errore durante il reperimento del token", e);
		}
		
		this.currentId = idContent;
	}

	@Override
	public Void doInBackground(Void... Void) {
		String postAddress;

		postAddress = Utils.cloudBaseUrlHttps() + token + "/resources/ContentSrv/loveContent";

		if("Esercizio".equalsIgnoreCase("Collaudo")) {
			postAddress = postAddress.replaceFirst("https:", "http:"); 
		}
		
		Dictionary<String, String> pars = new Hashtable<String, String>();
		pars.put("token", token);
		// A null id is sent as an empty idContenuto field.
		if(currentId == null) currentId = "";
		pars.put("idContenuto", currentId);

		int tries = 1;
		int maxtries = 3;
		InputStream is = null;
		while (tries <= maxtries) {
			// Reset on every attempt, so it stays -1 only when an exception comes before the
			// status is read; any HTTP status, or a fourth try, ends the loop.
			int responseCode = -1;
			try {
				HttpResponse response = DownloadManager.downloadWithPostSync(postAddress, pars,LoginTask.gzippedPostContentTypeHeader, null);
				responseCode = response.getStatusLine().getStatusCode();
				
				if(responseCode == HttpStatus.SC_OK) {
					is = response.getEntity().getContent();
					readResult(is);
				} else {
					msg.arg1 = 0;
					msg.obj = context.getString(R.string.generic_action_error);
				}
				
			} catch (IOException e) {
				// Handle error
				Utils.log("error"+e.toString());
				 msg.arg1 = 0;
				 msg.obj = context.getString(R.string.generic_action_errore_rete);
				// Wait a bit before retrying
				SystemClock.sleep(2000);
				tries++;
				
			} catch (Exception e) {
				// Handle error
				Utils.log("error"+e.toString());
				 msg.arg1 = 0;
				 msg.obj = context.getString(R.string.generic_action_error);
				// Wait a bit before retrying
				SystemClock.sleep(2000);
				tries++;
			} finally {
				try {
					is.close();
				} catch (Exception ex) {
				}
			} 
			if(responseCode >= 0 || tries > 3) {
				break;
			}
		}
		return null;
	}

	@Override
	public void onPreExecute() {
		Utils.log("loveContent Task init");
		super.onPreExecute();
	}

	@Override
	public void onPostExecute(Void res) {
		// Runs the handler synchronously inside onPostExecute; the handler passed to the
		// constructor must be non-null.
		handler.handleMessage(msg);
		Utils.log("loveContent Task end");
		super.onPostExecute(res);
	}

	@Override
	public void onCancelled() {
		Utils.log("loveContent Task cancelled");
		super.onCancelled();
	}

	/**
	 * Failures (no result element, no responseCode attribute, bad XML) are rethrown to
	 * doInBackground, which sets the generic error.
	 */
	private String readResult(InputStream fis) throws Exception {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// il parser non supporta la feature
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(fis);
			doc.getDocumentElement().normalize();

			NodeList resultList = doc.getElementsByTagName("result");
			Node firstResultNode = resultList.item(0);
			NamedNodeMap attributes = firstResultNode.getAttributes();
			Node resultAttr = attributes.getNamedItem("responseCode");
			String resMsg = resultAttr.getNodeValue();
			
			Utils.log("LoveContent, responseCode = "+resMsg);

			fillMessage(resMsg, doc);
			return resMsg;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * "0" means success: arg1=1 and obj="0". Any other code gives arg1=0 and the server's
	 * description from the reply; null gives the operation error text.
	 */
	private void fillMessage(String res, Document doc) {
		if (res == null) {
			msg.arg1 = 0;
			msg.obj = context.getString(R.string.operation_error);
		} else {
			if (res.equals("0")) {
				msg.arg1 = 1; // true = 1 false 0
				msg.obj = res;
			} else {
				msg.arg1 = 0;
				msg.obj = AsyncTaskUtils.getResponseDescription(doc);
				
				// se token sconosciuto, scaduto o non valido, richiedi di nuovo il token
				if (res.equals("-10") || res.equals("-2") || res.equals("-4")) {
					// The renewal is posted to the main looper, so it runs on the main thread
					// after this background call has returned.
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
		}
	}
}
