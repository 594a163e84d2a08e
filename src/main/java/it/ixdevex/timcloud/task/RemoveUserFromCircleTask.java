/*
 * Asks the cloud service in the background to remove a contact from a circle and reports the
 * result to a Handler through one shared Message. doInBackground posts the token, circle id and
 * contact id, making another attempt only when the request itself fails. readResult reads the XML
 * reply, fillMessage marks success, and onPostExecute passes the Message to the handler. On
 * success arg1 is 1, obj holds the server's description or an empty string, and the data Bundle
 * carries the circle id under "id". Otherwise arg1 is 0 and obj holds an error text.
 */
package it.ixdevex.timcloud.task;

import android.content.Context;
import android.os.Bundle;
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

public class RemoveUserFromCircleTask extends UserTask<Void, Void, Void> {

	private Handler handler = null;
    /**
     * Filled during doInBackground and handed to the handler afterwards, so readResult's obj
     * survives into the final message.
     */
    private Message msg = new Message(); 
	private Context context;
	private String token;
	private String idCerchia;
	private String idContatto;
    
	public RemoveUserFromCircleTask(Handler handler, Context context, String idCerchia, String idContatto) {
		this.handler = handler;
		this.context = context;
		this.token = "";
		try {
			// If getting the token fails, it stays empty and the request is still sent with that
			// token.
			this.token = AuthenticationProxy.getSimpleToken();
		} catch (AuthenticationException e)	{
			Utils.logError("Errore durante il reperimento del token", e);
		}
		this.idCerchia = idCerchia;
		this.idContatto = idContatto;
	}
	
	@Override
	public Void doInBackground(Void... params) {

		int timesTried = 1;

		String url = Utils.cloudBaseUrlHttps() + token + "/resources/CircleSrv/removeUserFromCircle";

		if ("Esercizio".equalsIgnoreCase("Collaudo")) {
			// ambiente di collaudo: http al posto di https
			url = url.replaceFirst("https:", "http:");
		}
		
		// Hashtable throws for a null value, so a null idCerchia or idContatto fails here, before
		// the loop and outside its catch blocks.
		Dictionary<String, String> filesToUpload = new Hashtable<String, String>();
		
		filesToUpload.put("token", token);
		filesToUpload.put("idCerchia", idCerchia);
		filesToUpload.put("idContatto", idContatto);
			
		int responseCode = -1;
		InputStream is = null;
		
		// Up to three attempts. The responseCode check at the loop's end stops it as soon as any
		// HTTP status has been read, so only failures inside the request call are retried, each
		// after a 2 s pause.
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
		Utils.log("remove user from circle Task init");
		super.onPreExecute();
	}

	@Override
	public void onPostExecute(Void v) {
		// The handler is invoked synchronously rather than through its queue.
		handler.handleMessage(msg);
		Utils.log("remove user from circle Task end");
		super.onPostExecute(v);
	}

	@Override
	public void onCancelled() {
		Utils.log("remove user from circle Task cancelled");
		super.onCancelled();
	}

	/**
	 * Returns the string "0" on success, only as a non-null marker for fillMessage, or null after
	 * storing the error description in msg. It throws if the reply has no result element with a
	 * responseCode attribute.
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
			Utils.log("removeUserFromCircle, responseCode = " + responseCode);
			
			Node nValue;
			if (responseCode.equals("0")) {
				try {
					nValue = (doc.getElementsByTagName("responseDescription").item(0).getChildNodes().item(0));
					// On success, obj carries the server's description text for the handler.
					msg.obj = nValue.getNodeValue();
				} catch (Exception e) {// l'elemento responseDescription può non essere presente
					msg.obj = "";
				}
			} else {
				msg.arg1 = 0;
				msg.obj = AsyncTaskUtils.getResponseDescription(doc);
				// Codes -10, -2 and -4 also trigger token-expiry handling, posted to the main
				// looper so it runs there rather than on this background thread.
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
	        return responseCode;	
		} catch (Exception e) {
			throw e;
		}

	}

	private void fillMessage(String newid) {
		if (newid != null) {
			this.msg.arg1 = 1;
			// The Bundle returns the circle id given to the constructor, not the value passed in.
			Bundle bundle = new Bundle();
			bundle.putString("id", idCerchia);
			msg.setData(bundle);
		} else {
			// On failure, obj keeps the error text set earlier.
			this.msg.arg1 = 0;
		}
	}
}
