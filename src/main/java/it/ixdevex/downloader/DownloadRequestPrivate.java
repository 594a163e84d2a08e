/*
 * Builds one HTTP request from whichever payload a constructor set and executes it on the shared
 * DownloadManager client. The status code is classified into a DownloadRequest.RequestResult. The
 * request and response stay in fields, so abort can stop the call and getResponse can hand the
 * response out afterwards.
 */
package it.ixdevex.downloader;

import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.util.logger.Logger;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;

class DownloadRequestPrivate {

	/**
	 * Generated just before execution so the request log, response log and exception log share one
	 * id; it is still null if a failure happens earlier.
	 */
	private UUID uuid; 
	/**
	 * Null until getFromNetwork builds it; abort's swallowed exception covers a call made before
	 * that.
	 */
	private HttpRequestBase request;
	private HttpResponse response;
	private String url;
	private Header[] httpHeaders;
	private HttpParams httpParams;
	private Dictionary<String, String> params;
	private Map<String, ArrayList<String>> paramsAL;
	private HttpEntity entity;
	private String body;

	private boolean isContent;
	private static final String LOG_TAG = "DownloadRequest";

	public DownloadRequestPrivate(String url, Header[] httpHeaders, HttpParams httpParams, boolean isContent) {

		this.url = url;
		this.httpHeaders = httpHeaders;
		this.httpParams = httpParams;
		this.isContent = isContent;

	}

	/**
	 * Each payload constructor chains to the base one and sets one payload. getFromNetwork uses
	 * the first set in the order body, entity, params, paramsAL, and falls back to a GET.
	 */
	public DownloadRequestPrivate(String url, Dictionary<String, String> params, Header[] httpHeaders, HttpParams httpParams, boolean isContent ) {

		this(url, httpHeaders, httpParams, isContent);
		this.params = params;

	}
	
	public DownloadRequestPrivate(String url, Map<String, ArrayList<String>> params, Header[] httpHeaders, HttpParams httpParams, boolean isContent ) {

		this(url, httpHeaders, httpParams, isContent);
		this.paramsAL = params;

	}
	

	public DownloadRequestPrivate(String url, HttpEntity entity, Header[] httpHeaders, HttpParams httpParams, boolean isContent ) {

		this(url, httpHeaders, httpParams, isContent);
		this.entity = entity;
	}

	public DownloadRequestPrivate(String url, String body, Header[] httpHeaders, HttpParams httpParams, boolean isContent ){
		this(url, httpHeaders, httpParams, isContent);
		this.body = body;
	}



	//Downloads the response from the network
	public DownloadRequest.RequestResult getFromNetwork(){

		DownloadRequest.RequestResult result = DownloadRequest.RequestResult.NETWORK_IO_ERROR;
		try {

			String newurl=url;
			// Relative URLs get a base URL and the current token prepended: with isContent, "/x"
			// becomes the content base URL, then the token, then "/x".
			if(!(url.startsWith("http://")||url.startsWith("https://"))){
				if (isContent){
					newurl = Utils.getContentBaseUrl()+DownloadManager.getToken()+url;
				} else {
					if("Esercizio".equalsIgnoreCase("Collaudo")){
						newurl = Utils.cloudBaseUrl()+DownloadManager.getToken()+url;
					}else{
						newurl = Utils.cloudBaseUrlHttps()+DownloadManager.getToken()+url;
					}
				}
			}

			if(body!=null) {
				HttpPost post = new HttpPost(newurl);
				ByteArrayEntity temp = new ByteArrayEntity(body.getBytes(CacheManagerConfiguration.DEFAULT_ENCODING));        
				// Clearing body means the request logger below receives null, and a repeated call
				// on this object no longer takes this branch.
				body = null;
				post.setEntity(temp);
				request = (HttpRequestBase)post;
			} else if(entity!=null) {
				HttpPost post = new HttpPost(newurl);
				post.setEntity(entity);
				request = (HttpRequestBase)post;
			} else if (params!=null) {

				List<NameValuePair> listValues = new ArrayList<NameValuePair>(6);;			
				Enumeration<String> en = params.keys();
				while (en.hasMoreElements()){
					String key = en.nextElement();
					// For these four keys the value is split on "*" into repeated pairs: idUtente
					// "a*b" sends idUtente=a and idUtente=b. A value with no tokens sends nothing
					// for that key.
					if(key.equals("contatto") || key.equals("cerchia") || key.equals("idUtente") || key.equals("idCerchia")) {

						StringTokenizer str = new StringTokenizer(params.get(key),"*");	    				

						while(str.hasMoreTokens()){

							String val = str.nextToken();					
							listValues.add(new BasicNameValuePair(key,val));
						}


					} else
						listValues.add(new BasicNameValuePair(key,params.get(key)));	    			

				}

				HttpPost post = new HttpPost(newurl);
				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(listValues,CacheManagerConfiguration.DEFAULT_ENCODING);        		
				post.setEntity(ent);
				request = (HttpRequestBase)post;

			} else if (paramsAL!=null){
				// Each list entry becomes its own pair, so a key with ["1","2"] sends key=1&key=2,
				// and an empty list sends nothing for that key.
				List<NameValuePair> listValues = new ArrayList<NameValuePair>();
				
				Iterator<String> iter = paramsAL.keySet().iterator();
				while(iter.hasNext()){
					String key = iter.next();
					ArrayList<String> valori = paramsAL.get(key);
					for(int i=0; i<valori.size(); i++){
						String val = valori.get(i);
						listValues.add(new BasicNameValuePair(key,val));
					}
			    	
				}
				
				HttpPost post = new HttpPost(newurl);
				// The same charset as in the params branch is passed here.
				post.setEntity(new UrlEncodedFormEntity(listValues,CacheManagerConfiguration.DEFAULT_ENCODING));
				request = (HttpRequestBase)post;	    		

			} else {
				request = new HttpGet(newurl);
			}

			// addHeader appends, so these headers are added alongside any the client sets itself.
			if(httpHeaders!=null) {
				for (int i=0; i<httpHeaders.length; i++) {
					request.addHeader(httpHeaders[i]);	        		
				}
			}

			if(httpParams!=null) {		    
				request.setParams(httpParams);
			}
			// The uuid must exist before the request is logged, so the response and any exception
			// can be tied back to it.
			uuid = Logger.generateUUID();
			Logger.logNetRequest(newurl, httpParams,httpHeaders, params, body, uuid);
			response = DownloadManager.sClient.execute(request); 
			// The response the logger returns replaces the client's response from here on. The
			// request log got newurl, but this call gets the unprefixed url.
			response = Logger.logBufferedResponse(url, response, uuid);
			int responseCode = response.getStatusLine().getStatusCode();	    	
			// Only 200 counts as success; another 2xx such as 204 becomes ERROR_RECEIVED unless it
			// is a token-expired code.
			if(responseCode==HttpStatus.SC_OK) {	        	
				result = DownloadRequest.RequestResult.RESPONSE_RECEIVED;
			} else if(DownloadManager.isHttpCodeForTokenExpired(responseCode)) { 	
				result = DownloadRequest.RequestResult.TOKEN_EXPIRED;	        	                 
			} else {
				Utils.log("responseCode: "+responseCode);	        	
				result = DownloadRequest.RequestResult.ERROR_RECEIVED;							        	
			}					        	
		} catch (SocketTimeoutException e) { 

			Utils.logError(LOG_TAG, "SocketTimeoutException: msg:" + e.getMessage() + " cause:"+e.getCause(), e);
			Logger.logException(uuid, e.getMessage(), e);
			result = DownloadRequest.RequestResult.SOCKET_TIMEOUT;

		} catch (IOException e) { 

			Utils.logError(LOG_TAG, "IOException: msg:" + e.getMessage() + " cause:"+e.getCause(), e);
			Logger.logException(uuid, e.getMessage(), e);
			result = DownloadRequest.RequestResult.NETWORK_IO_ERROR;

		} catch (Exception e) {			

			Utils.logError(LOG_TAG, "Exception: msg:" + e.getMessage() + " cause:"+e.getCause(), e);
			Logger.logException(uuid, e.getMessage(), e);
			result = DownloadRequest.RequestResult.GENERIC_ERROR;

		}
		return result; 

	}

	/**
	 * Null until a request has been executed successfully.
	 */
	HttpResponse getResponse() {		
		return response;
	}

	String getUrl() {
		return url;
	}

	/**
	 * Any exception is swallowed, including the null request case before getFromNetwork runs.
	 */
	void abort() {
		try {
			request.abort();
		} catch (Exception e) {
		}

	}

}
