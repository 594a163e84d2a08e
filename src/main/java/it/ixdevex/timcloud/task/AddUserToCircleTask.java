/*
 * Sends the user's token, a circle id and a contact list as a POST to the CircleSrv
 * addUserToCircle endpoint in the background, then reports the outcome to the caller's Handler.
 * doInBackground sends the request and passes the XML reply through readResult and then
 * fillMessage, which together fill the shared msg field. onPostExecute then hands that single
 * Message straight to handler.handleMessage. msg.arg1 is 1 on success, with the circle id in its
 * data Bundle, and 0 otherwise. msg.obj carries the server's description text or a localized error
 * string.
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

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AddUserToCircleTask extends UserTask<Void, Void, Void> {
	private Handler handler = null;
	/**
	 * One Message is reused across all attempts, so whatever the last attempt wrote is what
	 * onPostExecute delivers.
	 */
	private Message msg = new Message();
	private Context context;
    private String idCerchia,token,listaContatti;
    
    public AddUserToCircleTask(Handler handler, Context context, String idCerchia, String lista) {
        super();       
        this.handler = handler;
        this.context = context;
        
        token = "";
        
        // The token is fetched once, at construction; if that fails it stays empty and the request
        // is still built with it.
        try {
			token = AuthenticationProxy.getSimpleToken();
		} catch (AuthenticationException e) {
			Utils.logError("Errore durante il reperimento del token", e);		
		}
        this.idCerchia = idCerchia;
        this.listaContatti = lista;
    }
    
	@Override
    public Void doInBackground(Void... params) {
    	// The token goes into the URL path and is also sent again as a POST field.
    	String url = Utils.cloudBaseUrlHttps() + token + "/resources/CircleSrv/addUserToCircle";
    	
    	if ("Esercizio".equalsIgnoreCase("Collaudo"))
    		url= url.replaceFirst("https:", "http:");
    	
    	HttpResponse response;
    	InputStream dataEntity = null;
    	Dictionary <String,String> postData;
    	int status_code = -1;
    	// counter starts at 1 and is raised only in the catch blocks, which allows at most three
    	// attempts.
    	int counter = 1;
    	do{
    		try {
    			postData = new Hashtable<String,String>();
    			postData.put("token", token);
    			postData.put("idCerchia", idCerchia);
    			postData.put("contatto", listaContatti);
    			
    			Header[] contentType = LoginTask.gzippedPostContentTypeHeader;

    			response = DownloadManager.downloadWithPostSync(url, postData, contentType, null);
    			status_code = response.getStatusLine().getStatusCode();  
    			if ( status_code == 200 ){
    				HttpEntity responseentity = response.getEntity();
    				dataEntity = responseentity.getContent();
    				
    				
    				// readResult returns "0" only for a success reply and null for any other
    				// responseCode; fillMessage turns that into arg1 1 or 0.
    				String resMex = readResult(dataEntity);
    				fillMessage(resMex);
    				
    				
    			} else {
    				msg.arg1 = 0;
    				msg.obj = context.getString(R.string.getalbumbyusertask_dati_non_disponibili);   
    			}
    			
    		}
    		catch (IOException e) {
    			Utils.log("error" + e.toString());
    			msg.arg1 = 0;
    			msg.obj = context.getString(R.string.getalbumbyusertask_errore_rete);
    			SystemClock.sleep(2000);
    			counter++;
    		}
    		catch (Exception e){
    			Utils.log("error" + e.toString());
    			msg.arg1 = 0;
    			msg.obj = context.getString(R.string.getalbumbyusertask_dati_non_disponibili);
    			SystemClock.sleep(2000);
    			counter++;
    		} finally { 
    			// Runs after every attempt; if no stream was opened or closing fails, the
    			// exception is ignored.
    			try {dataEntity.close();} catch (Exception e) {}; 
    		}
    	} while (status_code<0 && counter<=3);
		return null;    	
    }
    
    @Override
    public void onPreExecute() {
    	Utils.log("add user to circle Task init");
    	super.onPreExecute();
    }
    
    @Override
    public void onPostExecute(Void result) {
    	handler.handleMessage(msg);
    	Utils.log("add user to circle Task end");
    	super.onPostExecute(result);
    }
    
    @Override
    public void onCancelled() {
    	Utils.log("add user to circle Task cancelled");
    	super.onCancelled();
    }
    
	/**
	 * Parses the XML body and reads the responseCode attribute of the first result element.
	 * Besides returning a value it writes msg.obj: on success the first text node of
	 * responseDescription, or "" when that is absent, and for errors the description from
	 * AsyncTaskUtils. A reply without a result element or responseCode attribute throws, and
	 * doInBackground then reports data not available.
	 */
	private String readResult(InputStream dataEntity) throws Exception{
		
		try{
			
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    // no DOCTYPE declarations (external entities) in the server response
		    try {
		    	dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		    } catch (ParserConfigurationException e) {
		    	// feature not supported by this parser
		    }
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    Document doc = db.parse(dataEntity);
		    doc.getDocumentElement().normalize();
		    
		    NodeList listOfCircles = doc.getElementsByTagName("result");

			NamedNodeMap attributes = listOfCircles.item(0).getAttributes(); 
			
			Node resultCode = attributes.getNamedItem("responseCode");
			String responseCode = resultCode.getNodeValue();
			Utils.log("add user to Circle, responseCode = "+responseCode);
			if(responseCode.equals("0")) {
				   try {
					   // prova a recuperare responseDescription (dovrebbe essere = risposta OK del server)
					   Node nValue = doc.getElementsByTagName("responseDescription").item(0).getChildNodes().item(0);
					   msg.obj=nValue.getNodeValue();					    
				   } catch (Exception e) {
					   msg.obj="";
				   }
			}else{
				msg.obj = AsyncTaskUtils.getResponseDescription(doc);
				// Codes -10, -2 and -4 trigger the downloader's token-expired handling, which is
				// posted to the main looper rather than run here inside doInBackground.
				if(responseCode.equals("-10") || responseCode.equals("-2") || responseCode.equals("-4")){
					msg.arg1 = 0;
					Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable() {
						
						public void run() {
							DownloadManager.setContext(context);
							DownloadManager.manageTokenExpired();
						}
					});
				}
				// Nulling the code makes fillMessage report failure for every non-zero reply.
				responseCode = null;
			}
			
			return responseCode;
		}catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * Turns readResult's value into the outcome flag. On success the circle id is attached under
	 * key "id" so the receiver knows which circle changed, while msg.obj keeps what readResult
	 * set.
	 */
	private void fillMessage(String resMsg){
	  	
			if (resMsg != null)	{
				msg.arg1 = 1;

				Bundle b = new Bundle();
				b.putString("id", idCerchia);
				msg.setData(b);				

			} else
				msg.arg1 = 0;			
	}

	
}
