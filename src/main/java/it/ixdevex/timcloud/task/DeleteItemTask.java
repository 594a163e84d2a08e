/*
 * Deletes one element or one whole collection on the cloud service by POSTing its id to the
 * deleteItem endpoint, and reports the outcome to the caller's Handler. The constructor captures
 * the token and id, doInBackground runs up to three attempts and fills the shared msg, and
 * readResult and fillMessage turn the XML reply into msg.arg1 (1 = done, 0 = failed), msg.arg2 and
 * msg.obj. onPostExecute then hands that same msg to the handler.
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
import org.apache.http.HttpStatus;
import org.w3c.dom.Document;

/**
 * Implements the task for the deletion of an element of a collection
 */
public class DeleteItemTask extends UserTask<Void,Void,Void>{
	
	/**
	 * Server result codes that fillMessage treats as completed (arg1 = 1) while copying the code
	 * into msg.arg2, so the handler can tell the element or collection was already unavailable.
	 */
	public static final int ELEMENTO_NON_DISPONIBILE_ERROR = -13;			//elemento della raccolta non disponibile
	public static final int RACCOLTA_NON_DISPONIBILE_ERROR = -15;			//dati raccolta non disponibili
	
	private Handler handler = null;
	/**
	 * One Message is reused across all attempts; whatever the last attempt wrote is what
	 * onPostExecute delivers.
	 */
	private Message msg = new Message();
	private Context context;
	private String token;
	private String currentId;
	private boolean isCollection;
		
	/**
	 * The token is fetched once here; on AuthenticationException it stays "" and is still used in
	 * the URL path and the token parameter. A null contentId becomes "" because Hashtable rejects
	 * null values.
	 */
	public DeleteItemTask(Handler handler,Context context,String contentId,boolean isCollection){
		this.handler = handler;
		this.context=context;
		token = "";
        try {
            token = AuthenticationProxy.getSimpleToken();
        }catch (AuthenticationException e){
            Utils.logError("Errore durante il reperimento del token",e);
        }
		currentId=contentId;
		if (currentId==null)
			currentId="";
		this.isCollection=isCollection;
		
	}

	
	@Override
	public Void doInBackground(Void... params) {
        // The token goes both into the URL path and into the POST parameters.
        String url=Utils.cloudBaseUrlHttps()+token+"/resources/ContentSrv/deleteItem";
	     if("Esercizio".equalsIgnoreCase("Collaudo"))
	    	 url=url.replaceFirst("https:", "http:");
		Dictionary<String, String> urlParameters = new Hashtable<String, String>();
		urlParameters.put("token", token);
		// The same id is sent as idRaccolta for a collection or as idContenuto for a single
		// element.
		if (isCollection)
			urlParameters.put("idRaccolta", currentId);
		else
			urlParameters.put("idContenuto", currentId);
		
		InputStream is = null;
		String recData;
		int responseCode=-1;
		// Attempt counter; only the exception branches advance it.
		int tentativi=1;
		
		while (tentativi<=3){
					
			try {
				// Any exception thrown here or while parsing the body, including a reply without a
				// result element, lands in the catch blocks below and counts as a failed attempt.
				HttpResponse resp=DownloadManager.downloadWithPostSync(url, urlParameters, LoginTask.gzippedPostContentTypeHeader,null);
				responseCode = resp.getStatusLine().getStatusCode();
				if(responseCode == HttpStatus.SC_OK){
					HttpEntity ent = resp.getEntity();
					is = ent.getContent();
					recData=readResult(is);
					fillMessage(recData);
				}else{
					msg.arg1=0;
					msg.obj=context.getString(R.string.generic_action_error);
				}
			}catch (IOException e) {
				Utils.log("error"+e.toString());
				msg.arg1=0;
				msg.obj=context.getString(R.string.generic_action_errore_rete);
				// Waits two seconds before the next attempt, so three failures cost about six
				// seconds.
				SystemClock.sleep(2000L);
				tentativi++;
			} catch (Exception e) {
				Utils.log("error"+e.toString());
				msg.arg1=0;
				msg.obj=context.getString(R.string.generic_action_error);
				SystemClock.sleep(2000L);
				tentativi++;
			} finally{
				try {
					is.close();
				} catch (Exception e) {}
			}
			
			// Any HTTP status ends the loop, because responseCode then holds that status. Example:
			// an IOException on attempt 1 raises tentativi to 2, a 500 on attempt 2 sets
			// responseCode = 500 and exits with generic_action_error in msg.
			if(responseCode>=0)
				break;
			
			if(tentativi>3)
				break;
		}
		
		return null;
	}
    
	
	@Override
	public void onPreExecute() {
		Utils.log("deleteItem Task init");
		super.onPreExecute();
	}

	@Override
	public void onPostExecute(Void result) {
		
		// handleMessage is called directly instead of being queued, so the handler runs
		// synchronously on the thread running onPostExecute.
		handler.handleMessage(msg);
		
		Utils.log("deleteItem Task end");
		super.onPostExecute(result);
	}
	
	
	@Override
	public void onCancelled() {
		Utils.log("deleteItem Task cancelled");
		super.onCancelled();
	}
	
	
	/*
	 * Returns the call result
	 */
	private String readResult(InputStream is) throws Exception{
		// Reads the responseCode attribute of the first result element. Any code other than "0"
		// already marks msg as failed with the server's description, which fillMessage may then
		// keep or override.
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// Rejects DOCTYPE declarations; if the parser lacks this feature the exception is
				// swallowed and parsing continues without it.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				//feature non supportata dal parser in uso
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document dom = db.parse(is);
			dom.getDocumentElement().normalize();
			
			String responseCode = dom.getElementsByTagName("result").item(0).getAttributes().getNamedItem("responseCode").getNodeValue();
			Utils.log("deleteItem, responseCode = " + responseCode);
			
			if(responseCode==null || !responseCode.equals("0")){
				msg.arg1 = 0;
				msg.obj = AsyncTaskUtils.getResponseDescription(dom);
			}			
			
			return responseCode;
		}catch (Exception e){
			throw e;
		}
	}
	
	
	/**
	 * Maps the code from readResult onto msg. Codes not matched here keep the arg1 = 0 and
	 * description that readResult set.
	 */
	private void fillMessage(String resMsg) {
		if(resMsg!=null){
			if(resMsg.equals("0")){
				msg.arg1 = 1;
				msg.obj = resMsg;
			}
			else if(resMsg.equals("-10") || resMsg.equals("-2") || resMsg.equals("-4")){
				//token non valido: la gestione viene delegata al download manager sul thread principale
				Handler mHandler = new Handler(Looper.getMainLooper());
		        mHandler.post(new Runnable() {
		            @Override
		            public void run() {
		            	DownloadManager.setContext(context);
		                DownloadManager.manageTokenExpired();
		            }
		        });
			}else if(resMsg.equals(""+ELEMENTO_NON_DISPONIBILE_ERROR)){
				// Example: code "-13" gives arg1 = 1, arg2 = -13, and obj is the server
				// description, or operation_error if readResult produced none.
				msg.arg1 = 1;
				msg.arg2 = ELEMENTO_NON_DISPONIBILE_ERROR;
				msg.obj = (msg.obj!=null)?msg.obj:context.getString(R.string.operation_error);
			}else if(resMsg.equals(""+RACCOLTA_NON_DISPONIBILE_ERROR)){
				msg.arg1 = 1;
				msg.arg2 = RACCOLTA_NON_DISPONIBILE_ERROR;
				msg.obj = (msg.obj!=null)?msg.obj:context.getString(R.string.operation_error);
			}
		}else{
			// With no code, msg fails, keeping any earlier text or falling back to
			// operation_error.
			msg.arg1=0;
			msg.obj = (msg.obj!=null)?msg.obj:context.getString(R.string.operation_error);
		}
	}



}
