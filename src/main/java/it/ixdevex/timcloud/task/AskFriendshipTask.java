/*
 * Sends a friendship request for one contact to the friend/requestFriendship endpoint in the
 * background and reports the result to a Handler. The constructor reads the current token from
 * AuthenticationProxy. doInBackground posts that token with the contact's user id, parses the XML
 * reply inline and fills the msg field, and onPostExecute passes that Message to
 * handler.handleMessage. On success msg.arg1 is 1 and msg.obj is the same NotificheContactElem
 * passed in; otherwise arg1 is 0 and obj holds a server description or an error string. The
 * downloader timeout is raised in onPreExecute and set back in onPostExecute.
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
import it.ixdevex.timcloud.authentication.model.TokenInfo;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.NotificheContactElem;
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

public class AskFriendshipTask extends UserTask<Void, Void, Void> {
	private Handler handler;
	private Context context;
	private Message msg = new Message();
	private NotificheContactElem contatto;
	private String token;
	private String idUtente;
	
	 public AskFriendshipTask(Handler handler, NotificheContactElem contatto, Context context){
		this.handler = handler;
		this.contatto = contatto;
		this.context = context;
		
		token = "";
		
		try {
			// The local TokenInfo shadows the token field, hence the explicit this.token; if
			// retrieval fails the field stays empty.
			TokenInfo token = AuthenticationProxy.getInstance().getToken();
			this.token = token.getToken();
			this.idUtente = token.getUserId();
		} catch (AuthenticationException e) {
			Utils.logError("Errore durante il reperimento del token", e);		
		}
	}
	
	@Override
	public Void doInBackground(Void... params) {
		// metodo per chiedere una amicizia		 
		HttpResponse response = null;
		Dictionary <String,String> postData;
		InputStream risultato = null;
		int counter = 1;
		int status_code = -1;
		String url = Utils.cloudBaseUrlHttps() + token + "/resources/friend/requestFriendship"; 
		
		if ("Esercizio".equalsIgnoreCase("Collaudo"))
			url= url.replaceFirst("https:", "http:");
		do{
		
		  		try {
		  			postData = new Hashtable<String,String>();
		  			postData.put("token", token);
		  			postData.put("idContatto", contatto.getIdUser());
		  			
		  			// Uses the plain post content-type header, whereas the other two tasks here
		  			// send the gzipped one.
		  			response = DownloadManager.downloadWithPostSync(url, postData, LoginTask.postContentTypeHeader, null);
					
			    	status_code = response.getStatusLine().getStatusCode();
			    	
			    	if ( status_code == 200 ){
			    		HttpEntity responseentity = response.getEntity();
			        		    	
	    	        	//lettura del risultato
	    	        	risultato = responseentity.getContent(); 
		
			        	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			        	// no DOCTYPE declarations (external entities) in the server response
			        	try {
			        		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			        	} catch (ParserConfigurationException e) {
			        		// feature not supported by this parser
			        	}
			        	DocumentBuilder db = dbf.newDocumentBuilder();
			        	Document doc = db.parse(risultato);
			        	doc.getDocumentElement().normalize();
			        	
			        	// Only the responseCode attribute of the first result element decides the
			        	// outcome; a missing element or attribute throws into the generic catch
			        	// below.
			        	NodeList listOfMSisdns = doc.getElementsByTagName("result");
			        	NamedNodeMap attributes = listOfMSisdns.item(0).getAttributes();
			        	Node resultCode = attributes.getNamedItem("responseCode");
			        	String responseCode = resultCode.getNodeValue();
			        	Utils.log("AskFriendship - risposta server:"+responseCode);
			        	
			        	// The success test trims the code and ignores case, while the expiry check
			        	// below compares the untrimmed value exactly.
			        	if(responseCode != null && responseCode.trim().equalsIgnoreCase("0")){
			        		msg.arg1 = 1;
							msg.obj = contatto;
						}
			        	else {
			        		msg.arg1 = 0;
			        		msg.obj = AsyncTaskUtils.getResponseDescription(doc);
			        		// Codes -10, -2 and -4 post the token-expired handling to the main
			        		// looper instead of running it inside doInBackground.
			        		if(responseCode != null && (responseCode.equals("-10") || responseCode.equals("-2") || responseCode.equals("-4"))){
								Handler h = new Handler(Looper.getMainLooper());
								h.post(new Runnable() {
									
									public void run() {
										DownloadManager.setContext(context);
										DownloadManager.manageTokenExpired();
									}
								});
							}
			        	}
			    	} else {
			    		// A non-200 status sets status_code, so the loop ends with the generic
			    		// service-unavailable text.
			    		msg.arg1 = 0;
			    		msg.obj = context.getString(R.string.generic_service_not_available);
			    	}
		  	}
	    	catch (IOException e) {
				Utils.log("error" + e.toString());
				msg.arg1 = 0;
		  		msg.obj = context.getString(R.string.askfrindshiptask_errore_rete);
		  		SystemClock.sleep(2000);
		  		counter++;
			}
	    	catch (Exception e){
				Utils.log("error" + e.toString());
				msg.arg1 = 0;
				SystemClock.sleep(2000);
				counter++;
			}
	    	finally { try {risultato.close();} catch (Exception e) {} }
	  	}
	    while (status_code<0 && counter<=3);
		return null;
	}
	
	@Override
    public void onPreExecute() {
    	Utils.log("AskFriendshipTask Task init");
    	// The downloader timeout is set to 4 here and back to 1 in onPostExecute before the
    	// handler runs.
    	DownloadManager.changeTimeout(4);
    	super.onPreExecute();
    }
    
    public void onPostExecute(Void result) {
    	DownloadManager.changeTimeout(1);
    	handler.handleMessage(msg);
    	Utils.log("AskFriendshipTask Task end");
    	super.onPostExecute(result);
    }
    
    @Override
    public void onCancelled() {
    	Utils.log("AskFriendshipTask Task cancelled");
    	super.onCancelled();
    }
}
