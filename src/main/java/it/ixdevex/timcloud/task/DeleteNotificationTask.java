/*
 * Deletes one notification by POSTing its id to the deleteNotification endpoint, retrying on
 * failure, and reports the result to the caller's Handler. The constructor captures the token and
 * id, doInBackground makes up to three attempts, and readResult plus fillMessage translate the XML
 * reply into msg.arg1 (1 = deleted, 0 = failed) and msg.obj. The same msg instance is shared by
 * every attempt and delivered in onPostExecute.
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

public class DeleteNotificationTask extends UserTask<Void,Void,Void>{
	private Handler handler = null;
	/**
	 * Reused across attempts, so only the values written by the last attempt reach the handler.
	 */
	private Message msg = new Message();
	private Context context;
	private String token;
	private String currentId;
		
	/**
	 * The token is fetched once; if authentication fails it remains "" and is still sent.
	 */
	public DeleteNotificationTask(Handler handler,Context context,String contentId){
		this.handler = handler;
		this.context=context;
		token = "";
        try {
            token = AuthenticationProxy.getSimpleToken();
        }catch (AuthenticationException e){
            Utils.logError("Errore durante il reperimento del token",e);
        }
		currentId=contentId;
		
	}

	
	@Override
	public Void doInBackground(Void... params) {
        // The token appears both in the URL path and as a POST parameter.
        String url=Utils.cloudBaseUrlHttps()+token+"/resources/ForMeSrv/deleteNotification";
		if("Esercizio".equalsIgnoreCase("Collaudo"))
		    url=url.replaceFirst("https:", "http:");
		Dictionary<String, String> urlParameters = new Hashtable<String, String>();
		urlParameters.put("token", token);
		urlParameters.put("idNotifica", currentId);
		
		InputStream is = null;
		String recData;
		int responseCode=-1;
		// Only exceptions increment this; an HTTP reply of any status stops the loop through the
		// responseCode check.
		int tentativi=1;
		
		while (tentativi<=3){
					
			try {
				// Exceptions from the request or from parsing the reply fall into the catch blocks
				// below and count as a failed attempt.
				HttpResponse resp=DownloadManager.downloadWithPostSync(url, urlParameters, LoginTask.gzippedPostContentTypeHeader,null);
				responseCode = resp.getStatusLine().getStatusCode();
				if(responseCode == HttpStatus.SC_OK){
					HttpEntity ent = resp.getEntity();
					is = ent.getContent();
					recData=readResult(is);
					fillMessage(recData);
				}else{
					msg.arg1=0;
					// A non-200 status is reported as service unavailable and is not retried,
					// because responseCode is already non-negative.
					msg.obj=context.getString(R.string.generic_service_not_available);
				}
			}catch (IOException e) {
				Utils.log("error"+e.toString());
				msg.arg1=0;
				msg.obj=context.getString(R.string.generic_network_error);
				// Two-second pause between attempts; three consecutive failures leave
				// generic_network_error or generic_service_not_available in msg.
				SystemClock.sleep(2000L);
				tentativi++;
			} catch (Exception e) {
				Utils.log("error"+e.toString());
				e.printStackTrace();
				msg.arg1=0;
				msg.obj=context.getString(R.string.generic_service_not_available);
				SystemClock.sleep(2000L);
				tentativi++;
			} finally{
				try {
					is.close();
				} catch (Exception e) {}
			}
			
			// Example: IOException, then IOException, then 200 with code "0" gives three attempts
			// and arg1 = 1.
			if(responseCode>=0)
				break;
			
			if(tentativi>3)
				break;
		}
		return null;
	}
    
	
	@Override
	public void onPreExecute() {
		Utils.log("deleteNotification Task init");
		super.onPreExecute();
	}

	@Override
	public void onPostExecute(Void result) {
		
		// Calls the handler synchronously with the shared msg instead of posting it.
		handler.handleMessage(msg);
		
		Utils.log("deleteNotification Task end");
		super.onPostExecute(result);
	}
	
	
	@Override
	public void onCancelled() {
		Utils.log("deleteNotification Task cancelled");
		super.onCancelled();
	}
	
	
	/*
	 * Returns the call result
	 */
	private String readResult(InputStream is) throws Exception{
		// Returns the responseCode attribute of the first result element; for any code other than
		// "0" it marks msg as failed with the server's description before fillMessage runs.
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// DOCTYPE declarations are refused; a parser without this feature simply skips the
				// setting.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				//feature non supportata dal parser in uso
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document dom = db.parse(is);
			dom.getDocumentElement().normalize();
			
			String responseCode = dom.getElementsByTagName("result").item(0).getAttributes().getNamedItem("responseCode").getNodeValue();
			Utils.log("deleteNotification, responseCode = " + responseCode);
			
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
	 * Only "0" turns msg into success, with obj set to "0". Other codes keep the failure that
	 * readResult recorded.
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
			}
		}else{
			// A null code reuses any message already set, or falls back to operation_error.
			msg.arg1=0;
			msg.obj = (msg.obj!=null)?msg.obj:context.getString(R.string.operation_error);
		}
	}

}
