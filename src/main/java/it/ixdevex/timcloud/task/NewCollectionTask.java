/*
 * Sends a create-collection request to the cloud service in the background and reports the outcome
 * to a Handler through one shared Message. doInBackground builds the POST form from the token and
 * the optional name, description and content type, then makes up to three attempts. readResult
 * parses the XML reply, and fillMessage turns the returned id into message fields. onPostExecute
 * then hands the filled Message to the handler: arg1 is 1 with obj holding the new id on success,
 * or 0 with obj holding an error text, while arg2 becomes 1 when the reply carries a non-empty
 * cover URL.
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
import org.w3c.dom.NodeList;

public class NewCollectionTask extends UserTask<Void, Void, Void> {

	private Handler handler = null;
    /**
     * Written by doInBackground, readResult and fillMessage in turn, then read by the handler. A
     * field set by an earlier step stays unless a later step overwrites it.
     */
    private Message msg = new Message(); 
	private Context context;
	private String token;

	private String name;
	private String description;
	private String tipo;
	
	public NewCollectionTask(Handler handler, Context context, String name, String description, String tipo) {
		this.handler = handler;
		this.context = context;
		// The token is read once here. If reading it fails, it stays empty and the request is
		// still sent with it in both the URL path and the form.
		this.token = "";
		try {
			this.token = AuthenticationProxy.getSimpleToken();
		} catch (AuthenticationException e)	{
			Utils.logError("Errore durante il reperimento del token", e);
		}
		this.name = name;
		this.tipo = tipo;
		this.description = description;
	}
	
	@Override
	public Void doInBackground(Void... params) {

		int timesTried = 1;

		String url = Utils.cloudBaseUrlHttps() + token + "/resources/ContentSrv/newCollection";

		if ("Esercizio".equalsIgnoreCase("Collaudo")) {
			// ambiente di collaudo: http al posto di https
			url = url.replaceFirst("https:", "http:");
		}
		// Null fields are left out because Hashtable throws on a null value. The token is added
		// unconditionally.
		Dictionary<String, String> filesToUpload = new Hashtable<String, String>();
		
		filesToUpload.put("token", token);
		if (name != null)
				filesToUpload.put("nomeRaccolta", name);
		if (description != null)
			filesToUpload.put("descrizioneRaccolta", description);
		if (tipo != null)
			filesToUpload.put("tipoContenuti", tipo);
			
		int responseCode = -1;
		InputStream is = null;
		
		// Only an exception thrown before the status code is read leads to another attempt. Once
		// responseCode holds a status, the check at the loop's end stops it even if parsing
		// failed. For example, two network failures followed by a success mean attempts 1 and 2
		// each sleep 2 s, and attempt 3 parses the reply.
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
		Utils.log("new collection Task init");
		super.onPreExecute();
	}

	@Override
	public void onPostExecute(Void v) {
		// handleMessage is called directly instead of sendMessage, so the Message is never queued
		// and the handler runs on whichever thread calls onPostExecute.
		handler.handleMessage(msg);
		Utils.log("new collection Task end");
		super.onPostExecute(v);
	}

	@Override
	public void onCancelled() {
		Utils.log("get album by user Task cancelled");
		super.onCancelled();
	}

	/**
	 * Returns the new collection id when the responseCode attribute of the first result element is
	 * "0". Otherwise it writes the server's error description into msg and returns null. It throws
	 * when the reply lacks a result, copertina or idRaccolta element.
	 */
	private String readResult(InputStream is) throws Exception {
		try {
	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        try {
	        	// blocca DOCTYPE ed entità esterne
	        	dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        } catch (ParserConfigurationException e) {
	        	// Without this feature, parsing continues with the factory defaults.
	        	Utils.log("disallow-doctype-decl non supportato");
	        }
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        Document doc = db.parse(is);

	        doc.getDocumentElement().normalize();
	        
	        // controllo dei responseCode
			String responseCode = doc.getElementsByTagName("result").item(0).getAttributes().getNamedItem("responseCode").getNodeValue();		
			Utils.log("NewCollection, responseCode = " + responseCode);
			
			NodeList returnItemsCop;
			Node nValue;
			String idRaccolta;
			if (!responseCode.equals("0")) {
				msg.arg1 = 0;
				msg.obj = AsyncTaskUtils.getResponseDescription(doc);
				// These three codes also start token-expiry handling. That work is posted to the
				// main looper, so DownloadManager runs it there while this call returns null at
				// once.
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
				// fillMessage(null) then keeps arg1 at 0 and leaves the description in obj.
				return null;
			} else {

				returnItemsCop = doc.getElementsByTagName("copertina").item(0).getChildNodes();
				if(returnItemsCop != null){
					nValue = returnItemsCop.item(0); 
					if(nValue != null){
						String urlCopertina = nValue.getNodeValue();
						if(!Utils.isEmptyString(urlCopertina)){
							// arg2 is only set here and never cleared, so a later failure can
							// still leave it at 1.
							msg.arg2 = 1;
						}
					}
				}
	        
	        // new id
	        idRaccolta  = doc.getElementsByTagName("idRaccolta").item(0).getChildNodes().item(0).getNodeValue();
			}
	        
	        return idRaccolta;
		} catch (Exception e) {
			throw e;
		}

	}

	private void fillMessage(String newid) {
		// A non-null id marks success. On null, obj keeps whatever readResult or doInBackground
		// stored.
		if (newid != null) {
			this.msg.arg1 = 1;
			this.msg.obj = newid;
		} else {
			this.msg.arg1 = 0;
		}
	}
}
