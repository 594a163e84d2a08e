/*
 * Asks the server to abort a sync for a token and session: launchAbortSync builds the URL and post
 * parameters, abortSync posts them with retries, and handleAbortSyncResponse reads the body
 * through parseFirstJSON. The result is "exitAbort" when the JSON responseCode is "0", the
 * responseDesc text for other codes, and null when no 200 reply is read or reading fails.
 * parseFirstJSON passes the description back through the responseToSend field, so parsing and
 * reading must run on the same instance in that order.
 */
package it.ixdevex.timphonebook.task;

import android.os.SystemClock;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timphonebook.Config;
import it.ixdevex.timphonebook.utils.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Hashtable;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class AbortSync
{ 
  private static final int MAX_REQUEST_RETRIES = 3;
  private static final int REQUEST_RETRIES_SLEEP = 2000;

  private String responseToSend = null;
  private String exitAbort = "exitAbort";

  public AbortSync() {}

  private String abortSync(String url, Dictionary<String, String> params, Header[] headers, HttpParams parameters)
  {
    String response = null;
    // The loop repeats only while no HTTP status was obtained, so any status, even an error one,
    // ends it. Example: three exceptions in a row leave retries at 4 and return null after three
    // 2-second sleeps.
    int retries = 1;
    int statusCode = -1;
    InputStream inputStream = null;

    do
    {
      try
      {
        HttpResponse res = null;
        res = DownloadManager.downloadWithPostSync(url, params, headers, null);
        
        statusCode = res.getStatusLine().getStatusCode();
        
        // Non-200 replies are not read, so the method returns null for them.
        if (statusCode == HttpStatus.SC_OK)
        {
          HttpEntity entity = res.getEntity();
          inputStream = entity.getContent();   
          response = handleAbortSyncResponse(inputStream);                   
        }
      }
      catch (IOException e)
      {
        Utils.logPB("doPostSync: error " + e.toString());
        SystemClock.sleep(REQUEST_RETRIES_SLEEP);
        retries++;
      }
      catch (Exception e)
      {
        Utils.logPB("doPostSync: error " + e.toString());
        SystemClock.sleep(REQUEST_RETRIES_SLEEP);
        retries++;
      }
      finally
      {
        try{inputStream.close();}catch(Exception e){}            
      }      
    }
    while ((statusCode < 0) && (retries <= MAX_REQUEST_RETRIES) && !((response != null) && (response.equals(exitAbort))));
        
    return response;
  }
 
  public String launchAbortSync(String token, String sessionId, Header[] headers)
  {        
    String url = Config.getAbortSyncUrl(token);
    
    Utils.logPB("REQUEST: " + url);  
    
    Dictionary<String, String> params = new Hashtable<String,String>();
    params.put("token", token);
    params.put("sessionId", sessionId);
        
    Utils.logPB("ABORT SYNC REQUEST PARAMS - TOKEN: ***");
    Utils.logPB("ABORT SYNC REQUEST PARAMS - SESSIONID: ***");
      
    String response = abortSync(url, params, headers, null);
    
    return response;
  }

  /**
   * Any read or JSON error is printed and leaves the result null.
   */
  private String handleAbortSyncResponse(InputStream inputStream)
  {
    String responseToDisplay = null;        
    
    if(inputStream != null)
    {
      try
      {
        String jsonStr = IOUtils.toString(inputStream);
        Utils.logPB("JSON response from AbortSync:" + jsonStr);  

        String successMessage = parseFirstJSON(jsonStr);

        if(successMessage.equals(exitAbort))
          responseToDisplay = exitAbort;
        else
          responseToDisplay = responseToSend;         
      }
      catch (Exception e)
      {        
        e.printStackTrace();
      }    
    }
    
    return responseToDisplay;   
  }
  
  private String parseFirstJSON(String jsonStr) throws Exception
  {
    String successMessage = null;

    JSONObject json = new JSONObject(jsonStr);
    // optString returns "" for a missing key, so a reply with no responseCode counts as a failure
    // and yields its description, or "".
    String responseCode = json.optString("responseCode");
    String description = json.optString("responseDesc");		                
    
    if(responseCode.equals("0"))
      successMessage = exitAbort;
    else
    {
      responseToSend = description;
      successMessage = responseToSend;
    }       

    return successMessage;
  }
}
