/*
 * Fetches the current user's invited contacts from the cloud service's UserSrv/getInvitedUsers
 * endpoint on a background thread, parses the XML reply into BonusElem objects and reports the
 * outcome to a Handler. The constructor obtains the token. doInBackground posts the request with
 * up to three attempts, readResult parses the reply, and fillMessage turns the result into fields
 * of one shared Message. Parsing may also write an error description into that same Message.
 * onPostExecute then sends the Message on the calling side. The Message codes arg1 as 0 for error,
 * 1 for data (list in obj, count of accepted invitations in arg2) and 2 for an empty list.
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
import it.ixdevex.timcloud.beans.BonusElem;
import it.ixdevex.timcloud.task.utils.AsyncTaskUtils;
import it.ixdevex.timcloud.util.UserTask;
import it.ixdevex.timcloud.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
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

public class GetBonusTask extends UserTask<Void, Void, Void>{
	private Handler handler;
	private Context context;
	/**
	 * Single Message reused by every attempt and by both parsing and fillMessage; whatever the
	 * last step wrote is what onPostExecute delivers, so later writes override earlier error
	 * texts.
	 */
	private Message msg = new Message();;
	private String token;
	/**
	 * Count of contacts whose statoInvito equals "A" ignoring case, reset at each successful parse
	 * and copied into msg.arg2 only when the list is non-empty.
	 */
	private int numValidBonus;
	
	/**
	 * The token is fetched synchronously here, so it is fixed before execute; if
	 * AuthenticationProxy throws, the error is only logged and the token stays an empty string,
	 * which then goes into both the URL and the request parameters.
	 */
	public GetBonusTask(Handler handler, Context context){
		this.handler = handler;
		this.context = context;
		token = "";
        try {
        	token = AuthenticationProxy.getSimpleToken();
        }catch (AuthenticationException e) {
            Utils.logError("Errore durante il reperimento del token", e);
        }		
	}
	

	@Override
    public Void doInBackground(Void... voids) {
        // The token is embedded in the path as well as sent as a POST parameter.
        String server_url = Utils.cloudBaseUrlHttps() + this.token + "/resources/UserSrv/getInvitedUsers";
        
        // Aggiustamento per l'ambiente di esercizio
        if ("Esercizio".equalsIgnoreCase("Collaudo")) {
        	server_url = server_url.replaceFirst("https:", "http:");
        }
        
		Dictionary<String, String> requestParams = new Hashtable<String, String>();
        requestParams.put("token", this.token);

        // Ripeto fino a 3 volte la request finché non ricevo una risposta dal server
        int numTentativi = 1;
        InputStream is = null;
        int responseCode = -1;

        // responseCode stays -1 only when an exception is thrown before the status line is read,
        // so only such failures cause a retry. Any HTTP status, even 500, ends the loop after one
        // pass. With three network failures numTentativi goes 1, 2, 3, 4, the loop exits, and msg
        // keeps the network-error text from the last attempt.
        while (responseCode < 0 && numTentativi <= 3) {
        	try {
        		
        		final HttpResponse httpResp = DownloadManager.downloadWithPostSync(server_url, requestParams, LoginTask.gzippedPostContentTypeHeader, null);
        		responseCode = httpResp.getStatusLine().getStatusCode();
        		
        		// Only HTTP 200 is parsed; the server's own result code inside the XML is checked
        		// separately by readResult.
        		if (responseCode == 200) {
        			final HttpEntity entity = httpResp.getEntity();
                    is = entity.getContent();
                    List<BonusElem> res = readResult(is);
                    fillMessage(res);
        		}
        		else {
        			// A non-200 status is final (the loop ends because the code is positive), so
        			// this generic error is what the handler receives.
        			msg.arg1 = 0;
        			msg.obj = context.getString( R.string.generic_action_error);
        		}
             } 
             catch (IOException e2) {
                 // Errore di rete
                 Utils.log("error" + e2.toString());
                 // Counting the attempt and pausing two seconds happens only on exceptions. A
                 // parse failure after a 200 also lands in the catch below, but the loop still
                 // stops because responseCode is already 200.
                 numTentativi++;
                 msg.arg1 = 0;
                 msg.obj = context.getString( R.string.generic_action_errore_rete);
                 SystemClock.sleep(2000);
             } 
             catch (Exception e) {
                 Utils.log("error" + e.toString());
                 numTentativi++;
                 msg.arg1 = 0;
                 msg.obj = context.getString( R.string.generic_action_error);
                 SystemClock.sleep(2000);
             }
             finally {
                 // Closing is attempted after every attempt, including those where no stream was
                 // obtained; any exception from close is ignored.
                 try {
                     is.close();
                 } 
                 catch (Exception e2) {}
             }	
	    }
        
		return null;
	}

	 public void onPreExecute() {
        Utils.log("getBonusTask init");
        super.onPreExecute();
     }

     /**
      * Runs after doInBackground, so msg is complete by now; exceptions while sending or logging
      * are swallowed so that super.onPostExecute still runs.
      */
     public void onPostExecute(Void result) {
    	 try {
    		 if (handler != null)
    			 handler.sendMessage(msg);
    	     Utils.log("getBonusTask end");
    	 }
    	 catch(Exception e){}
         super.onPostExecute(result);
     }

     public void onCancelled() {
         Utils.log("getBonusTask cancelled");
         super.onCancelled();
     }

	/**
	 * Maps the parsed list onto msg. An empty list gives arg1 = 2, a non-empty one gives arg1 = 1
	 * with the list and the valid-bonus count. A null list, from a server error code, gives arg1 =
	 * 0.
	 */
	private void fillMessage(List<BonusElem> resMsg){
        if (resMsg != null){
         
    	   if (resMsg.size() == 0){
    	     msg.arg1=2;
    	   }
    	   else {
    		  msg.arg1=1;
    		  msg.obj=resMsg;
              msg.arg2 = numValidBonus;
    	   }
        }
        else {
           Utils.log("getcontentformetask: dati_non_disponibili");
           msg.arg1=0;
           // Keeps an existing obj because readResult may already have stored the server's
           // responseDescription there; the generic "data not available" text is used only when
           // nothing was set.
           msg.obj=msg.obj != null ? msg.obj : context.getString( R.string.getcontentformetask_dati_non_disponibili);
        }
	}
	
	/**
	 * Builds a fixed sample reply in memory: a result root with responseCode "0", ten contatto
	 * elements with mixed statoInvito values and some empty fields, and a responseDescription. It
	 * is returned as a UTF-8 byte stream shaped like the body readResult expects.
	 */
	private static InputStream getTestIS() {
		String finalXML = "";
		InputStream is = null;
		StringBuffer cabBuffer = new StringBuffer();
		
		
	
	cabBuffer.append("<result responseCode=\"0\">");

	cabBuffer.append("<contatto><cognome>Bianchi</cognome><cognomeContatto>Bianchi</cognomeContatto><fotoUtente>/44/usersImagesDir/44/ab884814dc106cf82dafab382b581cfc.jpg</fotoUtente><fotoUtenteHd>/44/usersImagesDir/44/ab884814dc106cf82dafab382b581cfc.jpg</fotoUtenteHd><fotoUtenteSd>/44/usersImagesDir/44/ab884814dc106cf82dafab382b581cfc.jpg</fotoUtenteSd><nome>Marco</nome><nomeContatto>Marco</nomeContatto><statoInvito>A</statoInvito><username>3330000001</username></contatto>");
	cabBuffer.append("<contatto><cognome>Verdi</cognome><cognomeContatto>Verdi</cognomeContatto><fotoUtente>/60/usersImagesDir/60/94a55ebe47addb252b14010ba339362d.jpg</fotoUtente><fotoUtenteHd>/60/usersImagesDir/60/94a55ebe47addb252b14010ba339362d.jpg</fotoUtenteHd><fotoUtenteSd>/60/usersImagesDir/60/94a55ebe47addb252b14010ba339362d.jpg</fotoUtenteSd><nome>Paolo</nome><nomeContatto>Paolo</nomeContatto><statoInvito>I</statoInvito><username>3330000002</username></contatto>");
	cabBuffer.append("<contatto><cognome>Neri</cognome><cognomeContatto>Neri</cognomeContatto><fotoUtente>/36/usersImagesDir/36/304b1767ac974e3a08feaf57acdc3ede.jpg</fotoUtente><fotoUtenteHd>/36/usersImagesDir/36/304b1767ac974e3a08feaf57acdc3ede.jpg</fotoUtenteHd><fotoUtenteSd>/36/usersImagesDir/36/304b1767ac974e3a08feaf57acdc3ede.jpg</fotoUtenteSd><nome></nome><nomeContatto></nomeContatto><statoInvito>P</statoInvito><username>3330000002</username></contatto>");
	cabBuffer.append("<contatto><cognome>Gialli</cognome><cognomeContatto></cognomeContatto><fotoUtente></fotoUtente><fotoUtenteHd></fotoUtenteHd><fotoUtenteSd></fotoUtenteSd><nome></nome><nomeContatto></nomeContatto><statoInvito>A</statoInvito><username>3330000002</username></contatto>");
	cabBuffer.append("<contatto><cognome>Gialli</cognome><cognomeContatto></cognomeContatto><fotoUtente></fotoUtente><fotoUtenteHd></fotoUtenteHd><fotoUtenteSd></fotoUtenteSd><nome></nome><nomeContatto></nomeContatto><statoInvito>A</statoInvito><username>3330000002</username></contatto>");
	cabBuffer.append("<contatto><cognome>Gialli</cognome><cognomeContatto></cognomeContatto><fotoUtente></fotoUtente><fotoUtenteHd></fotoUtenteHd><fotoUtenteSd></fotoUtenteSd><nome></nome><nomeContatto></nomeContatto><statoInvito>A</statoInvito><username>3330000002</username></contatto>");
	cabBuffer.append("<contatto><cognome>Gialli</cognome><cognomeContatto></cognomeContatto><fotoUtente></fotoUtente><fotoUtenteHd></fotoUtenteHd><fotoUtenteSd></fotoUtenteSd><nome></nome><nomeContatto></nomeContatto><statoInvito>A</statoInvito><username>3330000002</username></contatto>");
	cabBuffer.append("<contatto><cognome>Gialli</cognome><cognomeContatto></cognomeContatto><fotoUtente></fotoUtente><fotoUtenteHd></fotoUtenteHd><fotoUtenteSd></fotoUtenteSd><nome></nome><nomeContatto></nomeContatto><statoInvito>A</statoInvito><username>3330000002</username></contatto>");
	cabBuffer.append("<contatto><cognome></cognome><cognomeContatto></cognomeContatto><fotoUtente></fotoUtente><fotoUtenteHd></fotoUtenteHd><fotoUtenteSd></fotoUtenteSd><nome>Franco</nome><nomeContatto>Franco</nomeContatto><statoInvito>A</statoInvito><username>3330000002</username></contatto>");
	cabBuffer.append("<contatto><cognome></cognome><cognomeContatto></cognomeContatto><fotoUtente></fotoUtente><fotoUtenteHd></fotoUtenteHd><fotoUtenteSd></fotoUtenteSd><nome>Anna</nome><nomeContatto>Anna</nomeContatto><statoInvito>A</statoInvito><username>3330000002</username></contatto>");
	cabBuffer.append("<contatto><cognome>Viola</cognome><cognomeContatto>Viola</cognomeContatto><fotoUtente>/49/usersImagesDir/49/d8b5804a4e5830e11c7782d73b98b6b0.jpg</fotoUtente><fotoUtenteHd>/49/usersImagesDir/49/d8b5804a4e5830e11c7782d73b98b6b0.jpg</fotoUtenteHd><fotoUtenteSd>/49/usersImagesDir/49/d8b5804a4e5830e11c7782d73b98b6b0.jpg</fotoUtenteSd><nome>Giorgio</nome><nomeContatto>Giorgio</nomeContatto><statoInvito>S</statoInvito><username>3330000002</username></contatto>");
	
	cabBuffer.append("<responseDescription lang=\"it\">Sono stati trovati utenti che mi hanno fatto guadagnare un bonus</responseDescription></result>");
	
	finalXML += cabBuffer.toString();
	
	// UTF-8 is always supported by the platform, so the catch is not expected to run; if it did,
	// null would be returned.
	try {
		is = new ByteArrayInputStream(finalXML.getBytes("UTF-8"));
	} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	}
	
	return is;
	
}
	
	 /**
	  * Parses the reply body into BonusElem objects. It returns a filled list for code "0", an
	  * empty list for code "101", and null for every other code. In every non-"0" case it also
	  * sets msg to an error carrying the server description.
	  */
	 private List<BonusElem> readResult(InputStream is) throws Exception {

		 Document doc = null;
		 List<BonusElem> res = null;
         
         try {
        	// Recupero il documento
            //ottengo un'istanza del parser
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();

            // Elaboro la risposta
            doc = db.parse(is);
            doc.getDocumentElement().normalize();
            
            String responseCode = "-99";
            // Assumes a result element carrying a responseCode attribute; if either is missing,
            // the resulting exception propagates to doInBackground's generic handler.
            Node id_root = doc.getElementsByTagName("result").item(0);
            NamedNodeMap attributes = id_root.getAttributes();
            responseCode = attributes.getNamedItem("responseCode").getNodeValue();
            
            Utils.log("GetFeeds, responseCode = " + responseCode);
            
            if (!responseCode.equals("0")){
               msg.arg1 = 0;
               msg.obj = AsyncTaskUtils.getResponseDescription(doc);
               
               // These three codes are treated as an expired token. Expiry handling is posted to
               // the main looper because this method runs on the background thread.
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
               else if (responseCode.equals("101")){
                  // Code "101" yields an empty list, which fillMessage turns into arg1 = 2,
                  // overriding the error set just above.
                  res = new ArrayList<BonusElem>();
               }
            }
            else {
                res = new ArrayList<BonusElem>();
                    
                NodeList returnItems = doc.getElementsByTagName("contatto");
                int size = returnItems.getLength();//lunghezza della lista di nodi
                // Reset before counting so each parse starts from zero. For contacts with
                // statoInvito A, I, A the count ends at 2.
                numValidBonus = 0;
                for (int i=0;i<size;i++) {
                			 BonusElem newElem = new BonusElem(context);                     
                             NodeList myItems = returnItems.item(i).getChildNodes();
                             String fotoSd=null,fotoHd=null,fotoStd=null;
                             for (int k=0;k<myItems.getLength();k++) {
                                     Node el = myItems.item(k);
                                     // Only children that have content are read; an empty element
                                     // such as <nome></nome> is skipped, so its setter is never
                                     // called and the bean keeps its default. Whitespace text
                                     // nodes between elements also fall out here.
                                     if (el.getChildNodes().getLength()>0) {
                                             // Takes the value of the first child node only, the
                                             // element's text.
                                             String val  = el.getChildNodes().item(0).getNodeValue();
                                             Utils.log("FeedsElem name:"+el.getNodeName()+" -val:"+val);
                                             if (el.getNodeName().equalsIgnoreCase("cognome")) {
                                            	 newElem.setCognome(val);
                                             }	
                                             else if (el.getNodeName().equalsIgnoreCase("fotoUtente")) {
                                            	 fotoStd = val;
                                             }
                                             else if (el.getNodeName().equalsIgnoreCase("fotoUtenteSd")){
                                            	 fotoSd = val; 
            	                             }
            	                             else if (el.getNodeName().equalsIgnoreCase("fotoUtenteHd")){
            	                            	 fotoHd = val;
            	                             }
            	                             else if (el.getNodeName().equalsIgnoreCase("username")) {
                                                 newElem.setIdUtente(val);        //contiene il numero di telefono
                                             }
            	                             else if (el.getNodeName().equalsIgnoreCase("nome")) {
            	                            	 newElem.setNome(val);
            	                             }
            	                             else if (el.getNodeName().equalsIgnoreCase("nomeContatto")) {
            	                            	 newElem.setNomeContatto(val);
            	                             }
            	                             else if (el.getNodeName().equalsIgnoreCase("cognomeContatto")) {
            	                            	 newElem.setCognomeContatto(val);
            	                             }
            	                             else if (el.getNodeName().equalsIgnoreCase("statoInvito")) {
            	                            	 newElem.setStatoInvito(val);
            	                            	 // Only statoInvito "A", compared without case,
            	                            	 // counts as a valid bonus.
            	                            	 if (val.equalsIgnoreCase("A"))
            	                            		 numValidBonus++;
            	                             }
                                     }	
                             }
                             // The three photo paths are collected first and combined once per
                             // contact, since they arrive as separate elements in any order; a
                             // missing or empty one is passed as null.
                             newElem.setFotoUtente(Utils.getFotoAmiciHD(fotoStd, fotoSd, fotoHd));
                             
                             res.add(newElem);	
                }
                 
                Utils.log("getBonusTask: parsing end");
            }
        } 
        catch (Exception e) {
            // Rethrown unchanged so that doInBackground decides between the network and generic
            // error messages.
            throw e;
        }
            
        return res;
    }
}
