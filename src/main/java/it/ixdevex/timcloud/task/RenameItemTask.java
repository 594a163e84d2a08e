/*
 * Renames a cloud item by posting the token, the item id and the new name to the renameItem
 * service, then reports the outcome through a single Message handed to the caller's Handler. The
 * constructor fetches the token and turns a null id into an empty one. doInBackground sends the
 * request, making up to three attempts, and on HTTP 200 readResult parses the XML reply.
 * fillMessage then turns the reply's responseCode into the Message. That Message field is the
 * state the background work shares with onPostExecute, which delivers it with arg1 set to 1 on
 * success or 0 on failure and obj holding the text or code.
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

public class RenameItemTask extends UserTask<Void, Void, Void> {

	private String token;
	private Handler handler = null;
	/**
	 * Written by doInBackground and its helpers and delivered in onPostExecute; each attempt
	 * overwrites arg1 and obj, so the last attempt decides what the caller sees.
	 */
	private Message msg = new Message();
	private String currentId;
	private String newName;
	private Context context;
	private boolean isCollection;

	public RenameItemTask(Handler h, Context c, String id, boolean isColl, String newNameParam){
		handler = h;
		context = c;
		newName = newNameParam;
		this.token = "";
		// If no token can be obtained the error is only logged and the empty string stays, so the
		// request is still sent with an empty token in both the URL and the body.
		try {
			token = AuthenticationProxy.getSimpleToken();
		} catch (AuthenticationException e) {
			Utils.logError("Errore durante il reperimento del token", e);
		}
		currentId = id;
		// Hashtable refuses null values, so a null id is replaced before it is put into the
		// request parameters.
		if (currentId==null)
			currentId = "";
		
		isCollection = isColl;
	}

	@Override
	public Void doInBackground(Void... params) 
	{
		String server_url = Utils.cloudBaseUrlHttps() + token + "/resources/ContentSrv/renameItem";
		if("Esercizio".equalsIgnoreCase("Collaudo")){
			server_url = server_url.replaceFirst("https:", "http:");
		}
		Dictionary<String, String> downloaderDictionary = new Hashtable<String, String>();
		downloaderDictionary.put("token", token);
		// Collections and single contents are told apart only by the name of the parameter that
		// carries the id.
		if (isCollection)
			downloaderDictionary.put("idRaccolta", currentId);
		else
			downloaderDictionary.put("idContenuto", currentId);
		downloaderDictionary.put("nome", newName);
		// -1 means no HTTP response yet; any received status code is positive, so one answer of
		// any kind ends the loop. Example: two network failures and then a 200 run try_counter 1,
		// 2, 3 and make three attempts with two 2 s pauses.
		int status=-1;
		int num_tries = 3;
		int try_counter = 1;
		InputStream is = null;

		// Retry only while no HTTP status has been received
		do {
			try {
				HttpResponse ist = DownloadManager.downloadWithPostSync(
						server_url, downloaderDictionary, 
						LoginTask.gzippedPostContentTypeHeader, null);
				status = ist.getStatusLine().getStatusCode();
				if (status == 200) {
					HttpEntity hEntity = ist.getEntity();
					is = hEntity.getContent();
					// The return value is not used; readResult fills msg itself through
					// fillMessage.
					readResult(is);
				} else {
					msg.arg1 = 0;
					msg.obj = context.getString(R.string.generic_action_error);
				}
			} catch (IOException e) {
				Utils.log("error" + e.toString());
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.generic_action_errore_rete);
				SystemClock.sleep(2000);
			} catch (Exception e) {
				Utils.log("error" + e.toString());
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.generic_action_error);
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
		Utils.log("renameItem Task init");
		super.onPreExecute();
	}

	@Override
	public void onPostExecute(Void result) {
		// handleMessage is called directly instead of sendMessage, so the caller's handler runs
		// inside onPostExecute rather than being queued.
		handler.handleMessage(msg);
		Utils.log("renameItem Task end");
		super.onPostExecute(result);
	}
	
	@Override
	public void onCancelled() {
		Utils.log("renameItem Task cancelled");
		super.onCancelled();
	}

	/**
	 * Parses the reply, reads the responseCode attribute of the first result element and passes it
	 * with the document to fillMessage. A missing element or attribute makes a null dereference
	 * throw, which doInBackground turns into the generic error.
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
			// normalize merges adjacent text nodes so later node values are read as whole strings.
			doc.getDocumentElement().normalize();
			NodeList resList = doc.getElementsByTagName("result");
			Node n = resList.item(0);
			NamedNodeMap nnm = n.getAttributes();
			Node nCode = nnm.getNamedItem("responseCode");
			resMsg = nCode.getNodeValue();
			Utils.log("renameItem, responseCode = " + resMsg);
			fillMessage(resMsg, doc); 
		}
		catch(Exception e)
		{
			throw e;
		}
		return resMsg;
	}

	/**
	 * A code of "0" gives arg1 1 with obj set to "0"; any other code gives arg1 0 with obj set to
	 * the description that AsyncTaskUtils extracts from the document.
	 */
	private void fillMessage(String resMsg, Document doc) {
		if (resMsg != null) {
			if (resMsg.equals("0")) {
				msg.arg1 = 1;
				msg.obj = resMsg;
			} else {
				msg.arg1 = 0;
				msg.obj = AsyncTaskUtils.getResponseDescription(doc);
				// For codes -10, -2 and -4 DownloadManager.manageTokenExpired is also called; it
				// is posted to the main looper because this code runs inside doInBackground.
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
