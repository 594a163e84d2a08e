/*
 * Sends a requestItem call to the ForMeSrv service for either a collection or a single content,
 * and reports the outcome to the caller's Handler through a single Message. The constructor
 * fetches the token, onPreExecute raises the timeout on the shared DownloadManager, and
 * doInBackground makes one POST whose XML reply readResult and fillMessage turn into the Message.
 * onPostExecute sets the timeout to 1 before handing the Message to the handler. On success the
 * text is a string resource chosen by whether a collection or a content was sent.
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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RequestItemTask extends UserTask<Void, Void, Void> {

	private String token;
	private Handler handler = null;
	private Message msg = new Message();
	private String currentId;
	private Context context;
	private String type;
	private boolean isCollection;

	public RequestItemTask(Handler h, Context c, String id, boolean isColl, String type){
		handler = h;
		context = c;
		this.type = type;
		this.token = "";
		try {
			// A failed token lookup is only logged; the empty token is then used in the URL and
			// the body.
			token = AuthenticationProxy.getSimpleToken();
		} catch (AuthenticationException e) {
			Utils.logError("Errore durante il reperimento del token", e);
		}
		// The id may still be null here; doInBackground replaces null with an empty string before
		// building the parameters.
		currentId = id;
		isCollection = isColl;
	}

	@Override
	public Void doInBackground(Void... params) 
	{
		String server_url = Utils.cloudBaseUrlHttps() + token + "/resources/ForMeSrv/requestItem";
		if("Esercizio".equalsIgnoreCase("Collaudo")){
			server_url = server_url.replaceFirst("https:", "http:");
		}
		Dictionary<String, String> downloaderDictionary = new Hashtable<String, String>();
		downloaderDictionary.put("token", token);
		if (currentId==null)
			currentId = "";
		// For collections the type goes out as tipoContenuti and must not be null, because
		// Hashtable refuses null values and this put sits outside the try block.
		if (isCollection) {
			downloaderDictionary.put("idRaccolta", currentId);
			downloaderDictionary.put("tipoContenuti", type);
		} else {
		    downloaderDictionary.put("idContenuto", currentId);
		}
		
		// status stays -1 until a response arrives; because try_counter starts at 3, the loop
		// condition fails after the first pass whatever the outcome.
		int status=-1;
		int num_tries = 3;
		// Starts at the limit, so the request is sent only once
		int try_counter = 3;
		InputStream is = null;

		do {
			try {
				HttpResponse ist = DownloadManager.downloadWithPostSync(
						server_url, downloaderDictionary, 
						LoginTask.gzippedPostContentTypeHeader, null);
				status = ist.getStatusLine().getStatusCode();
				if (status == 200) {
					HttpEntity hEntity = ist.getEntity();
					is = hEntity.getContent();
					readResult(is);
				} else {
					// A non-200 reply reports that the data is unavailable, not a generic action
					// error.
					msg.arg1 = 0;  
					msg.obj = context.getString(R.string.getalbumbyusertask_dati_non_disponibili);
				}
			} catch (IOException e) {
				Utils.log("error" + e.toString());
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.getalbumbyusertask_errore_rete);
				SystemClock.sleep(2000);
			} catch (Exception e) {
				Utils.log("error" + e.toString());
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.getalbumbyusertask_dati_non_disponibili);
				SystemClock.sleep(2000);
			} finally {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			try_counter += 1;
		} while (status < 0 && try_counter <= num_tries);
		return null;
	}

	@Override
	public void onPreExecute() {
		Utils.log("request item Task init");
		// The timeout is set on the shared DownloadManager, so it affects every request made
		// through DownloadManager until onPostExecute sets it back to 1.
		DownloadManager.changeTimeout(6);
		super.onPreExecute();
	}

	@Override
	public void onPostExecute(Void result) {
		// The timeout is reset before the handler runs, so a request started from the handler
		// already sees the value 1.
		DownloadManager.changeTimeout(1);
		// Called directly, so the handler runs inside onPostExecute instead of receiving a queued
		// message.
		handler.handleMessage(msg);
		Utils.log("request item Task end");
		super.onPostExecute(result);
	}
	
	@Override
	public void onCancelled() {
		Utils.log("request item Task cancelled");
		super.onCancelled();
	}

	/**
	 * Reads the responseCode attribute of the first result element and passes it to fillMessage. A
	 * reply without that element or attribute throws, and doInBackground reports it as data
	 * unavailable.
	 */
	private String readResult(InputStream is) throws Exception {
		String resMsg = null;
		Document doc = null; 
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Refuse DOCTYPE declarations where the parser supports it
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(is);
			doc.getDocumentElement().normalize();
			NodeList resList = doc.getElementsByTagName("result");
			Node n = resList.item(0);
			NamedNodeMap nnm = n.getAttributes();
			Node nCode = nnm.getNamedItem("responseCode");
			resMsg = nCode.getNodeValue();
			Utils.log("RequestItem, responseCode = " + resMsg);
			fillMessage(resMsg, doc); 
		}
		catch(Exception e)
		{
			throw e;
		}
		return resMsg;
	}

	private void fillMessage(String resMsg, Document doc) {
		if (resMsg != null) {
			// On "0", obj carries a string resource chosen by isCollection instead of the code
			// itself.
			if (resMsg.equals("0")) {
				msg.arg1 = 1;
				if (isCollection)
					msg.obj = context.getString(R.string.requestitemtask_collection_required);
				else
					msg.obj = context.getString(R.string.requestitemtask_content_required);
			} else {
				msg.arg1 = 0;
				// Any non-zero code reports the server's own description, taken from the document
				// by AsyncTaskUtils.
				msg.obj = AsyncTaskUtils.getResponseDescription(doc);
				// Codes -10, -2 and -4 also trigger DownloadManager.manageTokenExpired, which is
				// posted to the main looper because this code runs inside doInBackground.
				if (resMsg.equals("-10") || resMsg.equals("-2") || resMsg.equals("-4")) {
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
			msg.arg1 = 0;
			msg.obj = context.getString(R.string.operation_error);
		}
	}
}
