/*
 * Asks the ContentSrv changeCollectionType endpoint to change the type of one collection,
 * identified by the id given to the constructor, and reports the result through a Handler.
 * doInBackground posts the token and id, and readResult parses the XML reply and records any error
 * description in msg. fillMessage then sets the success flag or starts token-expiry handling.
 * onPostExecute delivers msg to handler.handleMessage; on success msg.arg1 is 1 and msg.obj is the
 * string "0".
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

public class ChangeCollectionTypeTask extends UserTask<Void, Void, Void> {
	private Handler handler = null;
	private Message msg = new Message();
	private Context context;
    private String currentId,token;
	
    public ChangeCollectionTypeTask(Handler handler,Context context,String contentId){
    	super();
    	this.handler=handler;
    	this.context = context;
    	
    	token = "";
        
        try {
			// If the token cannot be fetched it stays empty and the request is still sent with it.
			token = AuthenticationProxy.getSimpleToken();
		} catch (AuthenticationException e) {
			Utils.logError("Errore durante il reperimento del token", e);		
		}
        
        // contentId is sent to the server as the idRaccolta POST field.
        this.currentId = contentId;
    }
    
    @Override
    public Void doInBackground(Void... params) {
    	
		  String url = Utils.cloudBaseUrlHttps() + token + "/resources/ContentSrv/changeCollectionType";
		  
		  if ("Esercizio".equalsIgnoreCase("Collaudo"))
			  	url= url.replaceFirst("https:", "http:");
		  
		  HttpResponse response;      
		  InputStream dataEntity = null;
		  Dictionary <String,String> postData;
		  int status_code = -1;
		  // counter is raised only in the catch blocks, which allows at most three attempts.
		  int counter = 1;  		
		  do{
			  try {
			      
				  postData = new Hashtable<String,String>();
				  postData.put("token", token);
				  postData.put("idRaccolta", currentId);
				  
				  response = DownloadManager.downloadWithPostSync(url, postData, LoginTask.gzippedPostContentTypeHeader, null);
				  
				  status_code = response.getStatusLine().getStatusCode();
				  
				  if ( status_code == 200 ) {
				       
					  HttpEntity responseentity = response.getEntity();
					  dataEntity = responseentity.getContent();                
					  
					  // This readResult returns the raw code for every reply, so fillMessage can
					  // tell success from session expiry.
					  String resMex = readResult(dataEntity);
					  fillMessage(resMex);
				  }   
		  
				  else {
					  msg.arg1 = 0;
					  msg.obj = context.getString(R.string.getalbumbyusertask_dati_non_disponibili);
				  }
		  
			  }
			  catch (IOException e){
				  Utils.log("error" + e.toString());
				  msg.arg1 = 0;
				  msg.obj = context.getString(R.string.getalbumbyusertask_errore_rete);
				  SystemClock.sleep(2000);
				  counter++;
			  }
			  catch (Exception e){
				  Utils.log("error" + e.toString());
					e.printStackTrace();
				  msg.arg1 = 0;
				  msg.obj = context.getString(R.string.getalbumbyusertask_dati_non_disponibili);
				  SystemClock.sleep(2000);
				  counter++;
			  }
			  finally { try {dataEntity.close();} catch (Exception e) {} }
		  }
		  while (status_code<0 && counter<=3);
		
		return null;
    }
	 
    @Override
    public void onPreExecute() {
    	Utils.log("changeCollectionType Task init");
    	super.onPreExecute();
    }
    
    @Override
    public void onPostExecute(Void result) {
    	handler.handleMessage(msg);
    	Utils.log("changeCollectionType Task end");
    	super.onPostExecute(result);
    }
    
    @Override
    public void onCancelled() {
    	Utils.log("changeCollectionType Task cancelled");
    	super.onCancelled();
    }
    
	/**
	 * Reads the responseCode attribute of the first result element. For any code other than "0" it
	 * sets arg1 to 0 and msg.obj to the server description, then returns the code unchanged. A
	 * reply without a result element or attribute throws, and doInBackground reports data not
	 * available.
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
			Utils.log("deleteNotification, responseCode = "+responseCode);
			if(responseCode == null || !responseCode.equals("0")) {
				msg.arg1 = 0;
				msg.obj = AsyncTaskUtils.getResponseDescription(doc);
			}
			
			return responseCode;
		}catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * Example: code "-2" arrives with arg1 already 0 and the description set, so only the
	 * token-expired handling is posted. Code "5" changes nothing further. A null code gives the
	 * generic operation_error text.
	 */
	private void fillMessage(String resMsg){
	  	
			if (resMsg != null)	{
				if(resMsg.equals("0")){
					msg.arg1 = 1;
					msg.obj = resMsg;
				}else{
					if(resMsg.equals("-10") || resMsg.equals("-2") || resMsg.equals("-4")){
						// Codes -10, -2 and -4 post the downloader's token-expired handling to the
						// main looper rather than running it on the calling thread.
						Handler h = new Handler(Looper.getMainLooper());
						h.post(new Runnable() {
							
							public void run() {
								DownloadManager.setContext(context);
								DownloadManager.manageTokenExpired();
							}
						});
					}
				}
			} else{
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.operation_error);
			}
	}
}
