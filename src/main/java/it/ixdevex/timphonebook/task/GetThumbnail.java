/*
 * Downloads a thumbnail by id with a POST request and returns it as a map with the "message" and
 * "photo" keys. getThumbnailFromId builds the parameters and calls getThumbnail, which retries the
 * request while exceptions keep it from reading an HTTP status. The multipart body then goes
 * through handleThumbnailResponse, readFirstJson and parseFirstJSON, which read the JSON part and
 * store its code in the responseCode field. The photo is null unless the status is 200 and the
 * JSON code is "0".
 */
package it.ixdevex.timphonebook.task;

import android.content.Context;
import android.os.Message;
import android.os.SystemClock;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timphonebook.Config;
import it.ixdevex.timphonebook.utils.TaskUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class GetThumbnail  {
	private Context 			mContext;
	
	private Message 			mMessage;

	private String 				sessionIdLocal;
	
	/**
	 * Pause in milliseconds after each caught exception; with MAX_REQUEST_RETRIES at 3, a request
	 * that always throws makes three attempts and sleeps about 6 seconds in all.
	 */
	private static final int REQUEST_RETRIES_SLEEP = 2000;
	private static final int MAX_REQUEST_RETRIES = 3;

	/**
	 * Server code from the JSON part, written only by parseFirstJSON; getThumbnail keeps the HTTP
	 * status in a local variable of the same name.
	 */
	private int responseCode = 0;
	
	public GetThumbnail(Context pContext) {
		mContext= pContext;
		mMessage = new Message();
	}
	
	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	/**
	 * Loops only while no HTTP status has been read: an exception before the status line leaves
	 * the local code at -1 and retries, while any status, 200 or not, ends the loop. The download
	 * timeout is set to 4 for the request and back to 1 on return. Example: three IOExceptions
	 * move timesTried to 2, 3 and 4, and the check then fails and the method returns null.
	 */
	private byte[] getThumbnail(String url, Dictionary<String, String> params, Header[] httpHeaders, HttpParams httpParams) {
		byte[] imageByteArray = null;
		HttpResponse response = null;
		int responseCode = -1;
		InputStream is = null;
		int timesTried = 1;

		DownloadManager.changeTimeout(4);
		
		while (timesTried <= MAX_REQUEST_RETRIES) {
			try {
				response = DownloadManager.downloadWithPostSync(url, params, httpHeaders, null);

				responseCode = response.getStatusLine().getStatusCode();
				
				if (responseCode == 200) {
					is = response.getEntity().getContent();
					// Bytes come back only on this branch; a non-200 status returns the initial
					// null at once.
					Header contentType = response.getEntity().getContentType();
					imageByteArray = handleThumbnailResponse(is, contentType);
				} 

			} catch(IOException e) {
				Utils.logPB("doPostSync: error " + e.toString());
				SystemClock.sleep(REQUEST_RETRIES_SLEEP);
				timesTried++;
			} catch (Exception e) {
				Utils.logPB("doPostSync: error " + e.toString());
				SystemClock.sleep(REQUEST_RETRIES_SLEEP);
				timesTried++;
			} finally {
				try {
					is.close();
				} catch (Exception ex) {}
			}
			
			if (responseCode < 0 && timesTried <= MAX_REQUEST_RETRIES) {
				continue;
			} else {
				DownloadManager.changeTimeout(1);
				return imageByteArray;
			}
		}
		
		DownloadManager.changeTimeout(1);
		return imageByteArray;
	}

	private byte[] handleThumbnailResponse(InputStream inputStream, Header contentType) {
		// The body is read as multipart: a "response" part holding JSON and a "thumbnail" part
		// holding the image bytes.
		Map<String,byte[]> parsedValues = TaskUtils.getValuesFromParsedMultipart(inputStream, contentType);
		
		byte[] photo = null;

		byte[] responseFirst = parsedValues.get("response");

		boolean responseCodeFirstJson = false;
		responseCodeFirstJson = readFirstJson(responseFirst);

		if (responseCodeFirstJson == true) {
			photo = parsedValues.get("thumbnail");
		} 
		
		return photo;
	}
	
	public Map<String, Object> getThumbnailFromId(String thumbnailId, String token, String sessionId, boolean isLast, Header[] POST_CONTENT_TYPE_HEADER) {
		
		Map<String, Object> result = new HashMap<String, Object>();
		
		String url = Config.getGetThumbnailUrl(token);
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("token", token);
		params.put("sessionId", sessionId);
		params.put("thumbnailId", thumbnailId);
		params.put("isLast", (isLast?"y":"n"));
		
		// Set before the request, so parseFirstJSON takes the server's session id only when the
		// caller passed null.
		this.sessionIdLocal = sessionId;
		
		GenericTask.logRequest("GetThumbnail", url, params);
			
		byte[] photo = getThumbnail(url, params, POST_CONTENT_TYPE_HEADER, null);

		// This is the Message created in the constructor; this class sets none of its fields.
		result.put("message", mMessage);
		result.put("photo", photo);
		
		return result;
	}
	
	/** Reads the JSON part of the multipart response.
	 * @param bytesArray
	 * @return true if the response code in the JSON part is "0"
	 */
	private boolean readFirstJson(byte[] bytesArray){
		// A null array, as when the "response" part is missing, throws here outside the try, so
		// getThumbnail's catch takes over and returns null because the status was already read.
		String msg = new String(bytesArray);
    	boolean result = false;
    	
    	try {
    		if(parseFirstJSON(msg)) {
    			result = true;
    		} 
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
   	
    	return result;
	}

	
	/**
	 * Parses the JSON response: stores the response code and, if not yet known, the session id.
	 * @param myString
	 * @return true if the response code is "0"
	 * @throws Exception 
	 */
	private boolean parseFirstJSON(String myString) throws Exception {
		boolean responseCodeFirstJson = false;
		JSONObject getProfileJSON = new JSONObject(myString);
    	
    	String appCode = getProfileJSON.optString("responseCode");
    	
    	@SuppressWarnings("unused")
		String appDesc = getProfileJSON.optString("responseDesc");
    	
    	if(sessionIdLocal==null){
    		sessionIdLocal = getProfileJSON.optString("sessionId");
    	}

    	// Any other code goes through parseInt, so a missing code (optString gives an empty
    	// string) throws NumberFormatException, which readFirstJson catches and reports as false.
    	if(appCode.equals("0")){
    		responseCode=0;
    		responseCodeFirstJson = true;
    	}else{
    		responseCode = Integer.parseInt(appCode);
    	}
    	
    	return responseCodeFirstJson;
    }
}
