/*
 * Renames a circle on the cloud service in the background and reports the result to a Handler
 * through one shared Message. doInBackground posts the token, circle id and new name, retrying
 * only when the request call itself throws. readResult parses the XML reply, and fillMessage
 * copies its result into the message. onPostExecute delivers the Message to the handler with arg1
 * set to 1 and obj holding the server's description on success, or arg1 set to 0 and obj holding
 * an error text.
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

public class RenameCircleTask extends UserTask<Void, Void, Void> {

	private Handler handler = null;
    /**
     * Shared across the task's steps and read by the handler once onPostExecute runs.
     */
    private Message msg = new Message(); 
	private Context context;
	private String token;

	private String idCerchia;
	private String newName;
	
	public RenameCircleTask(Handler handler, Context context, String idCerchia, String name) {
		this.handler = handler;
		this.context = context;
		this.token = "";
		try {
			// On failure the token stays empty, and the URL and form are still built with it.
			this.token = AuthenticationProxy.getSimpleToken();
		} catch (AuthenticationException e)	{
			Utils.logError("Errore durante il reperimento del token", e);
		}
		this.idCerchia = idCerchia;
		this.newName = name;
	}
	
	@Override
	public Void doInBackground(Void... params) {

		int timesTried = 1;

		String url = Utils.cloudBaseUrlHttps() + token + "/resources/CircleSrv/renameCircle";

		if ("Esercizio".equalsIgnoreCase("Collaudo")) {
			// ambiente di collaudo: http al posto di https
			url = url.replaceFirst("https:", "http:");
		}
		// A null idCerchia or newName makes Hashtable.put throw here, outside the retry loop's
		// handlers.
		Dictionary<String, String> filesToUpload = new Hashtable<String, String>();
		
		filesToUpload.put("token", token);
		filesToUpload.put("idCerchia", idCerchia);
		filesToUpload.put("nuovoNomeCerchia", newName);
			
		int responseCode = -1;
		InputStream is = null;
		
		// Three attempts at most. A 2 s pause follows each thrown exception, but the check at the
		// loop's end breaks out as soon as a status code was read. A parse failure after a 200
		// therefore is not retried.
		while (timesTried <= 3){
			try {
				HttpResponse response = DownloadManager.downloadWithPostSync(url, filesToUpload, LoginTask.gzippedPostContentTypeHeader, null);
				responseCode = response.getStatusLine().getStatusCode();
				if (responseCode == 200) {
					HttpEntity entity = response.getEntity();
					is = entity.getContent();
					String newid = readResult(is);
					fillMessage(newid);
					break;
				} else {
					this.msg.arg1 = 0;
					this.msg.obj = context.getString(R.string.getalbumbyusertask_dati_non_disponibili);
					break;
				}
			} catch(IOException t) {
				Utils.log("error" + t.toString());
				msg.arg1 = 0;
				msg.obj  = context.getString(R.string.getalbumbyusertask_errore_rete);
				SystemClock.sleep(2000);
				timesTried++;
			} catch (Exception e) {
				Utils.log("error" + e.toString());
				msg.arg1 = 0;
				msg.obj  = context.getString(R.string.getalbumbyusertask_dati_non_disponibili);
				SystemClock.sleep(2000);
				timesTried++;
			} finally {
				try {
					is.close();
				} catch (Exception e) {

				}
			}
			if (responseCode >= 0) 
				break;
		}
		
		return null;
	}
	
	@Override
	public void onPreExecute() {
		Utils.log("rename circle Task init");
		super.onPreExecute();
	}

	@Override
	public void onPostExecute(Void v) {
		// The Message goes straight to handleMessage, not through the handler's queue.
		handler.handleMessage(msg);
		Utils.log("rename circle Task end");
		super.onPostExecute(v);
	}

	@Override
	public void onCancelled() {
		Utils.log("rename circle Task cancelled");
		super.onCancelled();
	}

	/**
	 * Returns the response description on success, or null after storing the error text in msg. A
	 * missing result element or responseCode attribute throws to doInBackground.
	 */
	private String readResult(InputStream is) throws Exception {
		try {
	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        try {
	        	// blocca DOCTYPE ed entità esterne
	        	dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        } catch (ParserConfigurationException e) {
	        	Utils.log("disallow-doctype-decl non supportato");
	        }
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        Document doc = db.parse(is);

	        doc.getDocumentElement().normalize();
	        
	        // controllo dei responseCode
			String responseCode = doc.getElementsByTagName("result").item(0).getAttributes().getNamedItem("responseCode").getNodeValue();		
			Utils.log("renameCircle, responseCode = " + responseCode);
			
			Node nValue;
			if (responseCode.equals("0")) {
				try {
					nValue = (doc.getElementsByTagName("responseDescription").item(0).getChildNodes().item(0));
					msg.obj = nValue.getNodeValue(); 
				} catch (Exception e) {// l'elemento responseDescription può non essere presente
					msg.obj = "";
				}
				// An empty description still counts as success, because fillMessage only tests for
				// null.
				return (String) msg.obj;
			} else {
				msg.arg1 = 0;
				msg.obj = AsyncTaskUtils.getResponseDescription(doc);
				// For these three codes, token-expiry handling is posted to the main looper while
				// this method returns null straight away.
				if(responseCode.equals("-10") || responseCode.equals("-2") || responseCode.equals("-4"))	{
					Handler h = new Handler(Looper.getMainLooper());
	    			h.post(new Runnable() {
	    				@Override
	    				public void run() {
	    					DownloadManager.setContext(context);
	    					DownloadManager.manageTokenExpired();
	    				}
	    			});
				}
				return null;
			} 
	        
		} catch (Exception e) {
			throw e;
		}

	}

	private void fillMessage(String newid) {
		// Success stores the description again in obj. On null, obj keeps the error text already
		// set.
		if (newid != null) {
			this.msg.arg1 = 1;
			this.msg.obj = newid;
		} else {
			this.msg.arg1 = 0;
		}
	}
}
