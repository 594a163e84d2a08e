/*
 * Asks the cloud service's CircleSrv/getCirclesByContent endpoint which circles a given content
 * item belongs to, on a background thread, and hands the parsed CircleElem list to a Handler. The
 * constructor takes the token and content id. doInBackground posts them with up to three attempts
 * and passes a 200 body to readResult, which may write a server error into the shared Message;
 * fillMessage then sets the final code. onPostExecute delivers the Message with arg1 1 and the
 * list in obj, or arg1 0 on any failure.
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
import it.ixdevex.timcloud.beans.CircleElem;
import it.ixdevex.timcloud.task.utils.AsyncTaskUtils;
import it.ixdevex.timcloud.util.UserTask;
import it.ixdevex.timcloud.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetCirclesByContentTask extends UserTask<Void, Void, Void> {

	private Handler handler=null;
    private Message msg = new Message();
	
    private Context context;
	private String token;
	private String contentId;
	
	/**
	 * The token is read once here; on AuthenticationException it stays an empty string and the
	 * request still goes out with it.
	 */
	public GetCirclesByContentTask(Handler handler, Context context, String contentId){
		this.handler = handler;
		this.context = context;
		
        token = "";
        try
        {
        	token = AuthenticationProxy.getSimpleToken();
        }
        catch (AuthenticationException e)
        {
            Utils.logError("Errore durante il reperimento del token", e);
        }
        
        this.contentId = contentId;
	}

	@Override
    public Void doInBackground(Void... voids) {

        // The token is placed in the URL path and also sent as a parameter.
        String server_url = Utils.cloudBaseUrlHttps() + this.token + "/resources/CircleSrv/getCirclesByContent";
        
        // Aggiustamento per l'ambiente di esercizio
        if ("Esercizio".equalsIgnoreCase("Collaudo")) {
        	server_url = server_url.replaceFirst("https:", "http:");
        }
        
        Dictionary<String, String> requestParams = new Hashtable<String, String>();
        requestParams.put("token", this.token);
        // Hashtable rejects null values, so a null contentId makes put throw here, outside the
        // retry handling.
        requestParams.put("idContenuto", contentId);

        // Ripeto fino a 3 volte la request finché non ricevo una risposta dal server
        int numTentativi = 1;
        InputStream is = null;
        int responseCode = -1;

        // Only exceptions thrown before a status code is read keep responseCode at -1 and trigger
        // another attempt. Any received HTTP status ends the loop, so at most three requests are
        // made, two seconds apart.
        while (responseCode < 0 && numTentativi <= 3) {
        	try {
        		
        		final HttpResponse httpResp = DownloadManager.downloadWithPostSync(server_url, requestParams, LoginTask.gzippedPostContentTypeHeader, null);
        		responseCode = httpResp.getStatusLine().getStatusCode();
        		
        		if (responseCode == 200) {
        			final HttpEntity entity = httpResp.getEntity();
                    is = entity.getContent();
                    List<CircleElem> res = readResult(is);
                    fillMessage(res);
        		}
        		else {
        			// Non-200 statuses get the same "data not available" text as parse failures.
        			msg.arg1 = 0;
        			msg.obj = context.getString( R.string.getalbumbyusertask_dati_non_disponibili);
        		}
             } 
             catch (IOException e2) {
                 // Errore di rete
                 Utils.log("error" + e2.toString());
                 numTentativi++;
                 msg.arg1 = 0;
                 msg.obj = context.getString( R.string.getalbumbyusertask_errore_rete);
                 SystemClock.sleep(2000);
             } 
             catch (Exception e) {
                 Utils.log("error" + e.toString());
                 numTentativi++;
                 msg.arg1 = 0;
                 msg.obj = context.getString( R.string.getalbumbyusertask_dati_non_disponibili);
                 SystemClock.sleep(2000);
             }
             finally {
                 // Closing runs after each attempt whether or not a stream was opened; any
                 // exception from close is ignored.
                 try {
                     is.close();
                 } 
                 catch (Exception e2) {}
             }	
	    }
        
		return null;
	}
	
	 public void onPreExecute() {
         Utils.log("get circlesByContent Task init");
         super.onPreExecute();
      }

      public void onPostExecute(Void result) {
    	  // Calls handleMessage directly instead of queuing the Message, so the handler runs
    	  // synchronously inside onPostExecute.
    	  handler.handleMessage(msg);
          Utils.log("get circlesByContent Task end");
          super.onPostExecute(result);
      }

      public void onCancelled() {
         Utils.log("get circlesByContent Task cancelled");
         super.onCancelled();
      }
       
      /**
       * Returns the parsed circles when the server code is "0" and at least one listaCerchie
       * element exists. In every other case it returns null, and for non-zero codes it also puts
       * the server's responseDescription in msg.obj.
       */
      private List<CircleElem> readResult(InputStream is) throws Exception {

     Document doc = null;
     List<CircleElem> res = null;
    
    try {
   	// Recupero il documento
       //ottengo un'istanza del parser
       DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
       DocumentBuilder db = dbf.newDocumentBuilder();

       // Elaboro la risposta
       doc = db.parse(is);
       doc.getDocumentElement().normalize();
       
       String responseCode = "-99";
       Node id_root = doc.getElementsByTagName("result").item(0);
       NamedNodeMap attributes = id_root.getAttributes();
       responseCode = attributes.getNamedItem("responseCode").getNodeValue();
       
       Utils.log("getCirclesByContent, responseCode = " + responseCode);
       
       if (responseCode.equals("0")){
     	   
     	   res = null;
     	   NodeList returnItems = doc.getElementsByTagName("listaCerchie");
           int size = returnItems.getLength();//lunghezza della lista di nodi
           // The list is created only when there are items, so a "0" reply with no circles returns
           // null and fillMessage reports it as an error (arg1 = 0).
           if (size > 0)
        	   res = new ArrayList<CircleElem>();
        	
           for (int i=0;i<size;i++) {
           	CircleElem newContact=new CircleElem();
                   
               NodeList myItems = returnItems.item(i).getChildNodes();
               
               // The contact list is always set to this empty list; the parser never reads
               // individual contacts.
               List<String> friendList = new ArrayList<String>();
               
               for (int k=0;k<myItems.getLength();k++) {
                       Node el = myItems.item(k);
                       // Elements without child nodes, both empty tags and whitespace text, are
                       // skipped, so those fields keep the bean's defaults.
                       if (el.getChildNodes().getLength()>0) {
                               String val  = el.getChildNodes().item(0).getNodeValue();

                               if (el.getNodeName().equalsIgnoreCase("idCerchia")){
                            	   newContact.setIdCerchia(val);
                               }
                               else if (el.getNodeName().equalsIgnoreCase("nomeCerchia")){
                            	   newContact.setNomeCerchia(val);
                               }
                               else if (el.getNodeName().equalsIgnoreCase("tipoCerchia")){
                            	   newContact.setTipoCerchia(val);
                               }
                               else if (el.getNodeName().equalsIgnoreCase("eliminabile")){
                            	   newContact.setEliminabile(val);
                               }
                               else if (el.getNodeName().equalsIgnoreCase("numContatti")){
                            	   try {
	                            	   // A non-numeric count such as "abc" makes Integer.valueOf
	                            	   // throw, and the circle then records 0 contacts instead of
	                            	   // failing the whole parse.
	                            	   int numContatti = Integer.valueOf(val);
	                            	   newContact.setNumContatti(numContatti);
                            	   }
                            	   catch(Exception e){
                            		   newContact.setNumContatti(0);
                            	   }
                               }
                               
                       }
               }
               newContact.setListaContatti(friendList);
               res.add(newContact);
           }
       }
       else {
           msg.arg1 = 0;
           msg.obj = AsyncTaskUtils.getResponseDescription(doc);
           
           // These three codes trigger token-expiry handling, posted to the main looper since this
           // code runs on the background thread.
           if (responseCode.equals("-10") || responseCode.equals("-2") || responseCode.equals("-4")) {
        	   // Se ho ricevuto uno di questi errori devo gestire scadenza token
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
   catch (Exception e) {
       throw e;
   }
       
   return res;
}
    
    /**
     * A null list sets arg1 = 0 but leaves obj untouched, so a server description stored by
     * readResult reaches the handler; with no such text obj stays null.
     */
    private void fillMessage(List<CircleElem> list){
		if (list != null){
		    msg.arg1 = 1;
		    msg.obj = list;
		}
		else {
		    msg.arg1 = 0;
		}
	}
}
