/*
 * Asks the cloud service to rotate one stored image by a given angle and tells a Handler whether
 * it worked and which of the image and thumbnail addresses changed. The constructor reads the
 * token at once; doInBackground posts token, content id and angle, then readResult parses the XML
 * reply, compares the returned addresses with the ones the caller passed in, and turns the result
 * into an internal code that fillMessage maps onto the shared Message msg. arg1 is 1 on success
 * and 0 on failure; on success arg2 is a two-bit flag with 1 for a changed thumbnail and 2 for a
 * changed image.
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
import java.net.HttpURLConnection;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RotateImageTask extends UserTask<Void, Void, Void>{
	
	private Handler handler = null;
	private Message msg = new Message();
	private Context context = null;
	private String token;
	/**
	 * Content id sent as idContenuto; never null after construction.
	 */
	private String currentId;
	/**
	 * Sent unchanged as the angolo parameter; no range is checked here.
	 */
	private String rotationAngle;
	/**
	 * The addresses the caller already has; readResult compares the server's new ones with these,
	 * ignoring case.
	 */
	private String thumbUri;
	private String imageUri;
	
	/**
	 * If no token can be obtained it stays the empty string and the request is still sent with it.
	 */
	public RotateImageTask(Handler handler, Context context, String contentId, String rotationAngle, String thumbUri, String imageUri){
		this.handler = handler;
		this.context=context;
		token = "";
		try {
			token = AuthenticationProxy.getSimpleToken();
		} catch (AuthenticationException e) {
			Utils.logError("Errore durante il reperimento del token", e);
		}
		currentId=contentId;
		if(currentId==null)
			currentId="";

		this.rotationAngle = rotationAngle;
		this.thumbUri = thumbUri;
		this.imageUri = imageUri;
		
	}

	@Override
	public Void doInBackground(Void... params) {
		InputStream is = null;
        boolean retry = true;
        // Starts at three, so the first failure raises it to four and the check in the catch
        // blocks ends the loop: a single attempt is made.
        int retries = 3;
        int responseCode = -1;

		// The token goes into the URL path and again into the POST parameters.
		String serverBaseUrl = Utils.cloudBaseUrlHttps()+ token + "/resources/ContentSrv/rotateImage";

		if ("Esercizio".equalsIgnoreCase("Collaudo")) {
	        serverBaseUrl = serverBaseUrl.replaceFirst("https:", "http:");
	    }
		
		// Built once before the loop, so every attempt sends the same values.
		Dictionary<String, String> parameters;
		parameters = new Hashtable<String, String>();
		parameters.put("token", token);
		parameters.put("idContenuto", currentId);
		Utils.log("RotateImage, idContenuto = " + currentId);
		parameters.put("angolo", rotationAngle);
		while (retry) {
			try {
				// POST with the gzipped content type header.
				HttpResponse response = DownloadManager.downloadWithPostSync(serverBaseUrl,
						parameters, LoginTask.gzippedPostContentTypeHeader, null);
				responseCode = response.getStatusLine().getStatusCode();

				if (responseCode == HttpURLConnection.HTTP_OK) {
					HttpEntity httpEntity = response.getEntity();
					is = httpEntity.getContent();
					readResult(is);
				} else {
					// A non-200 status is a failure with the generic text; the body is not read.
					msg.arg1 = 0;
					msg.obj = context.getString(R.string.generic_action_error);
				}
				retry = false;
			} catch (IOException e) {
				Utils.log("error" + e.toString());
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.generic_action_errore_rete);
				SystemClock.sleep(2000);
				// Pauses two seconds before deciding; another attempt also requires that no status
				// code was received.
				retry = ((++retries) <= 3 && responseCode < 0);
			} catch (Exception ex) {
				Utils.log("error" + ex.toString());
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.generic_action_error);
				SystemClock.sleep(2000);
				retry = ((++retries) <= 3 && responseCode < 0);
			} finally {
				try {
					// is may be null when no body was read; the exception from that or from close
					// is ignored.
					is.close();
				} catch (Exception ignore) {}
			}
		}
		
		return null;
	}

	@Override
	public void onPreExecute() {
		Utils.log("rotate image Task init");
		super.onPreExecute();
	}

	@Override
	public void onPostExecute(Void result) {
		// handler must be non-null; the message is handed over directly on this thread.
		handler.handleMessage(msg);
		Utils.log("rotate image Task end");
		super.onPostExecute(result);
	}

	@Override
	public void onCancelled() {
		Utils.log("rotate image Task cancelled");
		super.onCancelled();
		
	}	
	
	/**
	 * Returns the final code: "0" becomes "011" when both addresses changed, "010" for the image
	 * only, "001" for the thumbnail only, and other codes pass through unchanged. Any parse
	 * exception is rethrown to the generic catch in doInBackground.
	 */
	private String readResult(InputStream is) throws Exception {
    	boolean thumbUrlModified = false;
    	boolean imgUrlModified = false;
        try {
            // Create the builder and parse the XML file.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(is);
            doc.getDocumentElement().normalize();
            NodeList nodelistResult = doc.getElementsByTagName("result");
            Node result = nodelistResult.item(0);
            NamedNodeMap att = result.getAttributes();

            Node codeNode = att.getNamedItem("responseCode");

            // Parse the response message code.
            String responseMessageCode = codeNode.getNodeValue();
            Utils.log("RotateImage, responseCode = " + responseMessageCode);
            if (responseMessageCode.equals("0")) {
            	// Reading the new addresses is best effort: a missing url, thumbnail, thumbnailSd
            	// or thumbnailHd element throws inside this block before any flag is set, so both
            	// flags stay false and the code stays "0".
            	try{
            		NodeList urlNodeList = doc.getElementsByTagName("url");
	                Node urlNode = urlNodeList.item(0);
	                Node urlNodeValue = urlNode.getFirstChild();
	                String newUrl = urlNodeValue.getNodeValue(); 
	                Utils.log("RotateImage, newUrl = " + newUrl);

	                NodeList thumbUrlNodeList = doc.getElementsByTagName("thumbnail");
	                Node thumbUrlNode = thumbUrlNodeList.item(0);
	                Node thumbUrlNodeValue = thumbUrlNode.getFirstChild();
	                String newThumbUrlStd = thumbUrlNodeValue.getNodeValue();
					thumbUrlNodeList = doc.getElementsByTagName("thumbnailSd");
					String newThumbUrlSd = thumbUrlNodeList.item(0).getFirstChild().getNodeValue();
					thumbUrlNodeList = doc.getElementsByTagName("thumbnailHd");
					String newThumbUrlHd = thumbUrlNodeList.item(0).getFirstChild().getNodeValue();

					// Utils.getThumbsHD chooses one of the three thumbnail addresses, and that
					// choice is the one compared with thumbUri.
					String newThumbUrl = Utils.getThumbsHD(newThumbUrlStd, newThumbUrlSd, newThumbUrlHd);
	                if (newUrl != null || newThumbUrl != null) {
	    				if (newUrl == null && newThumbUrl != null) {
	    					// equalsIgnoreCase returns false for a null argument, so with no known
	    					// thumbUri or imageUri any returned address counts as changed.
	    					if (!newThumbUrl.equalsIgnoreCase(thumbUri)) { // la thumbUrl e' stata modificata
	    						thumbUrlModified = true;
	    					}
	    				} else if (newUrl != null && newThumbUrl == null) {
	    					if (!newUrl.equalsIgnoreCase(imageUri)) { // la url e' stata modificata
	    						imgUrlModified = true;
	    					}
	    				} else if (newUrl != null && newThumbUrl != null) {
	    					if (!newUrl.equalsIgnoreCase(imageUri)) { // la url e' stata modificata
	    						imgUrlModified = true;
	    					}
	    					if (!newThumbUrl.equalsIgnoreCase(thumbUri)) { // la thumbUrl e' stata modificata
	    						thumbUrlModified = true;
	    					}
						}
	    			}
            	}
            	catch(Exception ex){
            		// do nothing
            	}
            	// Example: the image address differs and the thumbnail is the same, so only
            	// imgUrlModified is true, giving "010", which fillMessage turns into arg2 = 2.
            	if(imgUrlModified && thumbUrlModified)
            		responseMessageCode = "011";
				else if (imgUrlModified) {
					responseMessageCode = "010";
				}
				else if (thumbUrlModified) {
					responseMessageCode = "001";
				}
            }
            fillMessage(responseMessageCode, doc);
            return responseMessageCode;
        } catch (Exception ex) {
            throw ex;
        }    	
    }	
	/**
	 * All four success codes share arg1 = 1 and the same text and differ only in arg2 (0, 1, 2,
	 * 3); any other code is a failure with the reply's description.
	 */
	private void fillMessage(String responseMessageCode, Document doc) {
    	if(responseMessageCode != null){
	        if (responseMessageCode.equals("0")) { // nessuna url modificata
	        	msg.arg1 = 1;
				msg.arg2 = 0;
	        	msg.obj = context.getString(R.string.rotateImagetask_required);
	        } else if(responseMessageCode.equals("001")) { // solo sistemata la rotazione nel thumb
				msg.arg1 = 1;
				msg.arg2 = 1;
				msg.obj = context.getString(R.string.rotateImagetask_required);
			} else if(responseMessageCode.equals("010")) { // solo sistemata la rotazione nel campo immagine
				msg.arg1 = 1;
				msg.arg2 = 2;
				msg.obj = context.getString(R.string.rotateImagetask_required);
			} else if(responseMessageCode.equals("011")) { // sistemata la rotazione sia nell'immagine sia nel thumb
				msg.arg1 = 1;
				msg.arg2 = 3;
				msg.obj = context.getString(R.string.rotateImagetask_required);
			} else {
	        	msg.arg1 = 0;
	            msg.obj = AsyncTaskUtils.getResponseDescription(doc);
				// These codes are handled as an expired token; the handling is posted to the main
				// Looper so it runs on the main thread with this task's context.
				if (responseMessageCode.equals("-10") || responseMessageCode.equals("-4") || responseMessageCode.equals("-2")) {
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
    	}else {
    		// A null code is reported with the generic operation error text.
    		msg.arg1 = 0;
			msg.obj = context.getString(R.string.operation_error);
		}
    }	
}
