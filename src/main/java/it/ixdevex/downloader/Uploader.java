/*
 * Sends a multipart POST holding text fields and an optional file, and returns the response body
 * stream only when the server answers 200. Each call stores its request in a shared map under its
 * progress number for the duration of the call, so another thread can abort it through
 * cancelRequestMulti. When that happens, a cancelled flag turns the resulting IOException into a
 * thrown error rather than a null result. Other failures are logged against one UUID per request
 * and yield null, while 401 or 410 raise TokenNotValidException.
 */
package it.ixdevex.downloader;

import it.ixdevex.downloader.util.InputStreamListenerInterface;
import it.ixdevex.timcloud.exceptions.TokenNotValidException;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.util.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.UUID;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

class Uploader {

    public static final String LOG_TAG = "Uploader";

    private static HttpPost post;

    /**
     * Maps the decimal string of prog to the context of the upload in flight, guarded by locking
     * the map itself. Two uploads sharing one prog share one key: the later put replaces the
     * earlier entry, and whichever call finishes first removes it.
     */
    private static HashMap<String, UploaderContext> postMultiUpload = new HashMap<String, UploaderContext>();

    /**
     * Delegates with prog 0, so every upload through this overload is registered under key "0".
     */
    public static InputStream upload(String url, String filename, String paramName, Dictionary<String, String> requestParams, InputStreamListenerInterface listener) throws IOException, TokenNotValidException {
    	return upload(url, filename, paramName, requestParams, listener, 0);
    }

    /**
     * Returns the body stream on 200 and null on other non-token status codes or swallowed
     * failures; throws on 401/410, on socket timeouts and on IOExceptions after cancellation.
     */
    public static InputStream upload(String url, String filename, String paramName, Dictionary<String, String> requestParams, InputStreamListenerInterface listener, int prog) throws TokenNotValidException, IOException{
        InputStream is = null;

        String postKey = Integer.toString(prog);
        try {

            HttpResponse response = null;
            UUID uuid = null;
            UploaderContext context = null;
            try {

                InputStreamBodyNotifier uploadFilePart = null;
                // With a null filename only the text fields are sent.
                if(filename != null){
                	uploadFilePart = new InputStreamBodyNotifier(new File(filename), listener);
                }

            	MultipartEntity reqEntity = new MultipartEntity();

                if(requestParams != null){
	                Enumeration<String> keys = requestParams.keys();

	            	String key = null;
	                String val = null;
	                StringTokenizer tokenizer = null;
	            	while(keys.hasMoreElements()){
	            		key = keys.nextElement();
	            		val = requestParams.get(key);

	            		// Values of these two keys are split on '*' into repeated parts with the
	            		// same name, e.g. "a*b" becomes two parts "a" and "b"; a value with no
	            		// tokens adds no part at all.
	            		if(key.equals("contatto") || key.equals("cerchia"))
	        			{
	        				tokenizer = new StringTokenizer(val,"*");
	        				while (tokenizer.hasMoreTokens())
	        				{
	        					String newval=tokenizer.nextToken();
	        					reqEntity.addPart(key, new StringBody(newval));
	        				}
	            		}else
	            		{
	            			reqEntity.addPart(key, new StringBody(val));
	            		}
	            	}
                }

                // The file part is added after all text fields, so it is the last part of the
                // body.
                if(uploadFilePart != null){
                	reqEntity.addPart(paramName, uploadFilePart);
                }

                // Registered before execute so that cancelRequestMulti can abort the request while
                // execute is still blocking.
                context = new UploaderContext(new HttpPost(url), false);
                synchronized (postMultiUpload) {
                    postMultiUpload.put(postKey, context);
                }

                context.getHttpPost().setEntity(reqEntity);

                HttpParams params = context.getHttpPost().getParams();

                // Expect: 100-continue lets the server refuse the request on its headers before
                // the file body is sent.
                params.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, true);

                // socket timeout di 2 minuti
                params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 120000);

                // One UUID links the request log, the buffered response log and any exception log
                // for this upload.
                uuid = Logger.generateUUID();

                Logger.logNetRequest(url, params, null, requestParams, null, uuid);

                HttpClient client = DownloadManager.generateTIMCloudHttpClient();
                response = client.execute(context.getHttpPost());

                // Get the logs
                response = Logger.logBufferedResponse(url, response, uuid);

                int responseCode = response.getStatusLine().getStatusCode();
				if (responseCode == HttpStatus.SC_OK) {
                    Utils.log(LOG_TAG, "Uploader HttpResponse is OK");

                    HttpEntity entity = response.getEntity();
                    // Header parsing has its own try, so a missing content type is only logged and
                    // the body stream is still returned.
                    try {
                        HeaderElement[] elems = entity.getContentType().getElements();
                        for (int i = 0; elems != null && i < elems.length; i++) {
                            HeaderElement element = elems[i];
                            if (element.getName().equalsIgnoreCase("charset")) {
                                String enc = element.getValue();
                            }
                        }
                        int len = (int)entity.getContentLength();
                    }
                    catch (Exception e) {
                    	Utils.logError(LOG_TAG,"Error during reading response header",e);
                    	Utils.logError(LOG_TAG,"Exception: msg:"+ e.getMessage() +" cause:"+e.getCause(),e);

                        Logger.logException(uuid,e.getMessage(),e);
                    }

                    is = entity.getContent();
                } else if (responseCode == HttpStatus.SC_GONE || responseCode == HttpStatus.SC_UNAUTHORIZED) { //TOKEN NON VALIDO
                	throw new TokenNotValidException("Token non valido per la richiesta relativa a " + filename);
                } else {
                    Utils.log("Uploader HttpResponse code is " + response.getStatusLine().getStatusCode());
                }
            } catch (TokenNotValidException e) {
            	throw e;
            }catch (SocketTimeoutException ste) {
            	Utils.logError(LOG_TAG,"SocketTimeoutExcpetion: msg:" + ste.getMessage() + " cause:" + ste.getCause(),ste);
            	Logger.logException(uuid,ste.getMessage(),ste);

            	throw ste;
            }
            catch (ClientProtocolException cpe) {
            	Utils.logError(LOG_TAG,"ClientProtocolException: msg:" + cpe.getMessage() + " cause:" + cpe.getCause(),cpe);
            	Logger.logException(uuid,cpe.getMessage(),cpe);
            } catch(IOException ioe){
            	Utils.logError(LOG_TAG,"IOException: " + ioe.getMessage(),ioe);
            	Logger.logException(uuid,ioe.getMessage(),ioe);
            	// Aborting the post makes execute fail with an IOException; it is rethrown only
            	// when cancelRequestMulti set the flag, otherwise the call returns null.
            	if(context != null && context.isCancelled())
            		throw ioe;
            } 
            catch (Exception e) {
            	Utils.logError(LOG_TAG,"Exception: " + e.getMessage(),e);
            	Logger.logException(uuid,e.getMessage(),e);
            }

            catch (Error e){
            	Logger.logError(uuid,e.getMessage(),e);
            	Utils.logError(LOG_TAG,"Error: " + e.getMessage(),e);
            }
        }
        finally {
        	// Runs on every exit path, including thrown exceptions, so a finished upload can no
        	// longer be cancelled by its key.
        	synchronized (postMultiUpload) {
        		postMultiUpload.remove(postKey);
        	}
        }
        return is;
    }

    public static void cancelRequest() {
        if (post != null) {
            post.abort();
        }
    }

    /**
     * Looks the context up under the map lock but aborts outside it. The flag is set before abort
     * so the uploading thread already sees it when its execute fails.
     */
    public static void cancelRequestMulti(int prog){
    	String postKey = Integer.toString(prog);
    	UploaderContext context;
    	synchronized (postMultiUpload) {
    		context = postMultiUpload.get(postKey);
    	}
    	if(context != null)
    	{
        	HttpPost postToDelete = context.getHttpPost();
        	if (postToDelete != null) {
        		context.cancelled = true;
        		postToDelete.abort();
            }
    	}
    }

    /**
     * Pairs a request with its cancelled flag; the flag is volatile because the cancelling thread
     * writes it and the uploading thread reads it.
     */
    private static class UploaderContext{
    	private HttpPost httpPost;
    	private volatile boolean cancelled;

    	private UploaderContext(HttpPost httpPost, boolean isCancelled){
    		this.httpPost = httpPost;
    		this.cancelled = isCancelled;
    	}

    	private HttpPost getHttpPost(){
    		return this.httpPost;
    	}

    	private boolean isCancelled (){
    		return this.cancelled;
    	}
    }
}
