/*
 * Registers a device push token with the cloud service in one POST and reports the outcome to a
 * Handler supplied by the caller. The constructor fetches the session token up front.
 * doInBackground builds the URL and form parameters, posts them, and on HTTP 200 passes the body
 * to readResult, which parses the XML and has fillMessage fill the shared msg field. Every failure
 * path also writes into msg, and onPostExecute delivers whatever was written last. For server
 * codes -10, -4 and -2, a token-expiry routine is also posted to the main looper.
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

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.w3c.dom.Document;

public class SendIOSTokenTask extends
		UserTask<Void, Void, Void> {

	private Context context = null;
	private Handler handler = null;
	
	// std for normal case else error messages
	private Message msg = new Message();
	
	// http param
	private String registrationId;
	private String identifier;
	private String statusEnabled;
	/**
	 * Session token. If AuthenticationProxy fails it stays empty, so both the URL path segment and
	 * the token parameter are empty strings.
	 */
	private String token;
	
	/**
	 * The token is fetched here, so a failed lookup is only logged and the task still runs with
	 * the empty token.
	 */
	public SendIOSTokenTask(Handler aHandler, Context currentCtx, String registrationId,String identifier,String statusEnabled) {
		this.handler = aHandler;
		this.context = currentCtx;
		this.statusEnabled = statusEnabled;
		token = "";
		try {
			this.token = AuthenticationProxy.getSimpleToken();
		} catch (AuthenticationException e1) {
			Utils.logError("Errore durante il reperimento del token", e1);			
		}
		this.registrationId = registrationId;
		this.identifier = identifier;
	}


	/**
	 * Makes at most one POST because times starts at 1. The outcome is not returned; it is left in
	 * msg for onPostExecute.
	 */
	@Override
	public Void doInBackground(Void... args) {
	    HttpResponse response;
	    InputStream is = null;
	    HttpEntity entity = null;
	    // a single attempt is made
	    int responseCode = -1, times = 1;
	    
	    // The token is placed in the path and is also sent again as a form parameter.
	    String url = Utils.cloudBaseUrlHttps() + token + "/resources/UserSrv/sendiOsToken";
	    if ("Esercizio".equalsIgnoreCase("Collaudo"))
	    	url = url.replaceFirst("https:", "http:");
	    
		final Header[] header = LoginTask.gzippedPostContentTypeHeader;
	
		Dictionary<String, String> params = new Hashtable<String, String>();
		params.put("token", token);
		params.put("iOsToken", registrationId);
		params.put("udid", identifier);
		params.put("notifiche", statusEnabled);
		
		// These three notification settings are sent as fixed values, whatever the caller passes.
		params.put("notifichePerMe", "3");
		params.put("notificheWhatsNew", "5");
		params.put("notificheFriends", "3");
		    
		// Runs only while no HTTP status has been read and attempts remain. With times = 1, a
		// thrown IOException drops times to 0, so the loop ends after the 2-second sleep.
		while (times > 0 && responseCode < 0) {
			try {
				response = DownloadManager.downloadWithPostSync(url, params,
						header, null);
				// Once a status has been read, responseCode is non-negative, so the loop stops
				// even if the parsing below throws.
				responseCode = response.getStatusLine().getStatusCode();
				if (responseCode == 200) {
					entity = response.getEntity();
					is = entity.getContent();
					readResult(is);
				} else {
					msg.arg1 = 0;
					msg.obj = context
							.getString(R.string.generic_action_error);
				}
	
			} catch (IOException e) {
				// Handle the IO exception
				Utils.log("error" + e.toString());
				// Network failures get a different message string from other exceptions, so the
				// handler can show which kind of error happened.
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.generic_action_errore_rete);
				SystemClock.sleep(2000);
				--times;
			} catch (Exception e) {
				Utils.log("error" + e.toString());
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.generic_action_error);
				SystemClock.sleep(2000);
				--times;
			} finally {
				// Closes the response stream in every outcome. A failure while closing is
				// swallowed so that it cannot overwrite the message already set.
				if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
				}
			}
			if (responseCode >= 0)
				break;
		}
	
		return null;
	}

	@Override
	public void onPreExecute() {
		Utils.log("send ios token Task init");
		super.onPreExecute();
	}

	@Override
	public void onPostExecute(Void result) {
		// handleMessage is called directly with msg rather than queued, so it runs on the same
		// thread as onPostExecute.
		handler.handleMessage(msg);
		Utils.log("send ios token Task end");
		super.onPostExecute(result);
	}

	@Override
	public void onCancelled() {
		Utils.log("send ios token Task cancelled");
		super.onCancelled();
	}
	 

	/**
	 * Parses the body as DOM and reads the responseCode attribute of the first result element. A
	 * missing element or attribute throws, and doInBackground turns that into the generic error
	 * message.
	 */
	private String readResult(InputStream is) throws Exception {
	
			try {
				DocumentBuilderFactory dbf;
			    DocumentBuilder db;
			    Document doc;
			    
	        	dbf = DocumentBuilderFactory.newInstance();
	        	try {
	        		// External general and parameter entities are disabled so the parser does not
	        		// fetch outside resources named in the response. Parsers that lack these
	        		// features are still used without them.
	        		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        	} catch (ParserConfigurationException e) {
	        		// the parser does not support these features
	        	}
	            db = dbf.newDocumentBuilder();
	            doc = db.parse(is);
	            
	           
	            doc.getDocumentElement().normalize();
			    
			    String responseCode = doc.getElementsByTagName("result").item(0).getAttributes()
			                    .getNamedItem("responseCode").getNodeValue();
			    
			    Utils.log("send ios token, responseCode = " + responseCode);
	
			    fillMessage(responseCode, doc);
			    return responseCode;
			} catch (Exception e) {
				throw e;
			}
	    
		
	}
	
	
	/**
	 * Maps the server code onto msg: "0" sets arg1 = 1 and arg2 = 0, and any other code sets arg1
	 * = 0 with the description taken from the document.
	 */
	private void fillMessage(String resCode, Document doc) {
		if(resCode != null ) {
			// OK
			if(resCode.equals("0")) {
				msg.arg1 = 1;
				msg.arg2 = 0;
                msg.obj = context.getString(R.string.rotateImagetask_required);
			}
			else {
				msg.arg1 = 0;
				msg.obj = AsyncTaskUtils.getResponseDescription(doc);
                if(resCode.equals("-10") || resCode.equals("-4") || resCode.equals("-2")){
                	// Codes -10, -4 and -2 also trigger DownloadManager's token-expiry handling,
                	// posted to the main looper, and the context is set on DownloadManager
                	// immediately before that call.
                	Handler h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable(){
                        
                        @Override
                        public void run() {
                        	DownloadManager.setContext(context);
                            DownloadManager.manageTokenExpired();
                            
                        }}
                    );
                }
					
			}
		}
		else {
			msg.arg1 = 0;
			msg.obj = context.getString(R.string.operation_error);
			
		}
		
	}


}
