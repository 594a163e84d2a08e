package it.ixdevex.downloader;

import android.content.Context;
import android.os.Environment;

import it.ixdevex.downloader.util.InputStreamListenerInterface;
import it.ixdevex.downloader.util.Utils;
import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.contact.ContactDbAdapter;
import it.ixdevex.timcloud.data.GalleryImageSingleton;
import it.ixdevex.timcloud.exceptions.TokenNotValidException;
import it.ixdevex.timphonebook.downloader.UploaderPhonebook;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * A manager scheduling downloads and caching them.<br><br>
 * All the requests to any url remote resource are handled by this manager.
 */
public class DownloadManager {

	/**
	 * Object to handle the deletion of the expired cached files delaying it.
	 */
	private static final ScheduledExecutorService scheduler = Executors
			.newSingleThreadScheduledExecutor();
	private static ScheduledFuture<?> timeHandle = null;

	/**
	 * Default http parameters.
	 */
	private static HttpParams params = new BasicHttpParams();
	public static final DefaultHttpClient sClient;
    private static Context mContext;
    
    public static String getToken() throws AuthenticationException{
    	return AuthenticationProxy.getSimpleToken();
    }
    
    /**
     * Must run before any cache lookup without SD and before controlSD, because both depend on
     * mContext or on noSDCacheDirectory set here.
     */
    public static void setContext(Context ctx){
    	mContext = ctx;
		// The contact database is opened read-only and closed at once. Any open failure is
		// ignored, and close is always attempted.
		ContactDbAdapter pBookDb = new ContactDbAdapter(mContext);
		try{
			pBookDb.openReadOnly();
		}
		catch (Exception ec){
			// ignored, the adapter is closed below
		}
		finally{
			try{pBookDb.close();}catch (Exception e){}
		}
		File f = mContext.getFilesDir();
		// The app's internal files directory becomes the cache root used when external storage is
		// missing.
		CacheManagerConfiguration.noSDCacheDirectory = f.getAbsolutePath();
    }
	
	// Sets up the http part of the service from the apache library.
	static {
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpProtocolParams.setUserAgent(params, "Default_User_Agent");
		// Stale checking is off, so a connection closed by the server is only detected when a
		// request on it fails.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);

		// Connect and read timeouts start at 5000 ms. changeTimeout scales them from this base.
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 5000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);

		// The pool allows up to 30 connections per route and 30 in total.
		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(30);
		params.setParameter("http.conn-manager.max-per-route",
				connPerRoute);
		params.setParameter("http.conn-manager.max-total",
				new Integer(30));
		params.setParameter("http.conn-manager.timeout",
				CacheManagerConfiguration.POOLED_CONNECTION_TIMEOUT_WAIT);

		HttpClientParams.setRedirecting(params, true);

		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		sslSocketFactory
				.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

		// Create an HttpClient with the ThreadSafeClientConnManager.
		// This connection manager must be used if more than one thread will
		// be using the HttpClient.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params,
				schemeRegistry);

		// Every static helper sends through this one pooled client unless a caller builds its own
		// with generateTIMCloudHttpClient.
		sClient = new DefaultHttpClient(cm, params);
		sClient.setReuseStrategy(new DefaultConnectionReuseStrategy());
		sClient
				.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy());

		// Gzip part.
		// The response entity is automatically decompressed by HTTP client if
		// the server returns one and if its content encoding is set
		// correctly.
		sClient.addResponseInterceptor(new HttpResponseInterceptor() {
			public void process(final HttpResponse response,
					final HttpContext context) throws HttpException,
					IOException {
				HttpEntity entity = response.getEntity();
				// When the response is gzip-encoded, the entity is wrapped so that readers get
				// decompressed bytes.
				Header ceheader = entity != null ? entity.getContentEncoding() : null;
				if (ceheader != null && ceheader.getValue().equalsIgnoreCase("gzip")) {
					response.setEntity(new GzipDecompressingEntity(
							entity));
					// The Content-Encoding header is removed after wrapping so that later code
					// does not decompress the content a second time.
					response.removeHeader(ceheader);
				}

			}
		});

	}
	
	/**
	 * Builds a separate client with its own connection pool from a copy of the current default
	 * params. Later changes to the shared params, such as changeTimeout, do not reach a client
	 * that has already been returned.
	 */
	public static DefaultHttpClient generateTIMCloudHttpClient(){
    	HttpParams params = DownloadManager.getDefaultHttpParams();
		// getSocketFactory returns the library's shared default factory, so the hostname verifier
		// set here applies to every user of that instance.
		SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
		sslSocketFactory
				.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

		// Create an HttpClient with the ThreadSafeClientConnManager.
		// This connection manager must be used if more than one thread will
		// be using the HttpClient.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params,
				schemeRegistry);

		DefaultHttpClient  sClient2 = new DefaultHttpClient(cm, params);
		sClient2.setReuseStrategy(new DefaultConnectionReuseStrategy());
		sClient2
				.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy());

		// Gzip part.
		// The response entity is automatically decompressed by HTTP client if
		// the server returns one and if its content encoding is set
		// correctly.
		sClient2.addResponseInterceptor(new HttpResponseInterceptor() {
			public void process(final HttpResponse response,
					final HttpContext context) throws HttpException,
					IOException {
				HttpEntity entity = response.getEntity();
				Header ceheader = entity != null ? entity.getContentEncoding() : null;
				if (ceheader != null && ceheader.getValue().equalsIgnoreCase("gzip")) {
					response.setEntity(new GzipDecompressingEntity(
							entity));
					response.removeHeader(ceheader);
				}

			}
		});
		return sClient2;					
	}
	
	/**
	 * The multiplier scales the 5000 ms base. For example, 3 gives 15000 ms for both connect and
	 * read. 0 disables the timeouts in HttpClient, and multipliers above 429496 overflow int.
	 * Clients already built from a copy of these params keep their old timeouts.
	 */
	public static void changeTimeout(int multiplier){
		HttpConnectionParams.setConnectionTimeout(params, multiplier * 5000);
		HttpConnectionParams.setSoTimeout(params, multiplier * 5000);		
	}

	/**
	 * Private constructor to avoid instantiation.
	 */
	private DownloadManager() {
	}

	/**
	 * Method to retrieve the common http parameters.<br>
	 * (timeouts, user-agent, ecc...).<br>
	 * <br>
	 * 
	 * @see #setDefaultHttpParams(HttpParams)
	 * @see HttpParams
	 * @see org.apache.http.params.HttpConnectionParams
	 * @see org.apache.http.params.HttpProtocolParams
	 * @return a HttpParams object already prepared for the downloader of the
	 *         application
	 */
	public static HttpParams getDefaultHttpParams() {
		// A copy is returned so that callers can adjust it per request without altering the shared
		// parameter set.
		return params.copy();
	}

	/**
	 * Method to set the common http parameters.<br>
	 * <br>
	 * 
	 * @param params
	 *            the common params to set
	 * @see #getDefaultHttpParams()
	 * @see HttpParams
	 * @see org.apache.http.params.HttpConnectionParams
	 * @see org.apache.http.params.HttpProtocolParams
	 */
	public static void setDefaultHttpParams(HttpParams params) {
		// The passed object is stored as is, not copied, so later changes made by the caller also
		// change the defaults.
		DownloadManager.params = params;
		sClient.setParams(params);
	}

	/**
	 * Method to test if the cache directory can be accessed.<br>
	 * <br>
	 * 
	 * 
	 * @return true if the cache directory can be accessed, otherwise returns
	 *         false
	 */
	public static final boolean isCacheAvailable() {
		return Utils.isSdPresent(false);
	}
	
	/**
	 * Method to clear the cache directory.<br>
	 * 
	 */
	public static void clearCache(){		
		// Both the external and the internal cache roots are cleared, whichever is currently in
		// use. Each directory has its own try, so one failure does not stop the others.
		File f = Environment.getExternalStorageDirectory();
		String httpHeadersDirName = f.getAbsolutePath() + 
				"/Android/data/it.ixdevex.timcloud/cache/headers/";
		String httpContentsDirName = f.getAbsolutePath() + 
				"/Android/data/it.ixdevex.timcloud/cache/contents/";
		try {			
			recursiveRemoveDirFiles(new File(httpHeadersDirName));
		} catch (Exception e) {
			
		}
		try {			
			recursiveRemoveDirFiles(new File(httpContentsDirName));
		} catch (Exception e) {

		}
		httpHeadersDirName = CacheManagerConfiguration.noSDCacheDirectory +
				"/Android/data/it.ixdevex.timcloud/cache/headers/";
		httpContentsDirName = CacheManagerConfiguration.noSDCacheDirectory +
				"/Android/data/it.ixdevex.timcloud/cache/contents/";
		try {			
			recursiveRemoveDirFiles(new File(httpHeadersDirName));
		} catch (Exception e) {
			
		}
		try {			
			recursiveRemoveDirFiles(new File(httpContentsDirName));
		} catch (Exception e) {

		}
	}
	
	/**
	 * Method to recursive remove directory and files.<br>
	 * 
	 * @param path The directory 
	 */
	private static void recursiveRemoveDirFiles(File path) throws Exception{
		// list() returns null for a plain file or when the directory cannot be read, and that null
		// is used as the directory test here.
		if(path.list() != null){
			String[] files = path.list();
			for(int i = 0;i<files.length;i++){
				File childFile = new File(path, files[i]);
				if(childFile.list() != null){
					recursiveRemoveDirFiles(childFile);
				}
				else{
					childFile.delete();
				}
			}
		}
		// The directory is deleted last because a non-empty directory cannot be deleted. A failed
		// delete is ignored.
		path.delete();
	}

	// Hook for rewriting the requested urls; currently returns them unchanged.
	private static final String replaceUrl(String url)
	{
		return url;
					
	}
	
	public static File getContentFromCacheNullIfAny(String url) throws Exception {
		url = replaceUrl(url);

		File f;

		try {
			String cacheFileName = "cache_"
					+ calculateHash(url, null);
			cacheFileName = cacheFileName
					+ ".cah";
			String headerCacheFileName;
			String contentCacheFileName;
			String httpHeadersDirName;
			String httpContentsDirName;
			if(Utils.isSdPresent(true)){
				File fd = Environment.getExternalStorageDirectory();
				httpHeadersDirName = fd.getAbsolutePath()
						+ "/Android/data/it.ixdevex.timcloud/cache/headers/";
				httpContentsDirName = fd.getAbsolutePath()
						+ "/Android/data/it.ixdevex.timcloud/cache/contents/";
			}
			else{
				httpHeadersDirName = CacheManagerConfiguration.noSDCacheDirectory
					+ "/Android/data/it.ixdevex.timcloud/cache/headers/";
				httpContentsDirName = CacheManagerConfiguration.noSDCacheDirectory
					+ "/Android/data/it.ixdevex.timcloud/cache/contents/";
			}
			File httpHeadersDir = new File(httpHeadersDirName);
			File httpContentsDir = new File(httpContentsDirName);

			// Checks if the directory exists or tries to create it.
			if (!httpHeadersDir.exists()) {
				// If the cache directories cannot be created, the lookup reports a miss instead of
				// throwing.
				if (!httpHeadersDir.mkdirs()) {
					return null;
				}
			}
			if (!httpContentsDir.exists()) {
				if (!httpContentsDir.mkdirs()) {
					return null;
				}
			}

			headerCacheFileName = httpHeadersDirName + cacheFileName;
			contentCacheFileName = httpContentsDirName + cacheFileName;
			File h = new File(headerCacheFileName);
			f = new File(contentCacheFileName);
			// An entry counts only when both its header file and its content file exist, are
			// readable and are non-empty. These files have the same name in two directories.
			if (!checkFile(h) || !checkFile(f)) {				
				f = null;
			}
		} catch (Exception e) {
			f = null;
		}

		return f;
	}
	
	public static File getContentFromCacheNullIfAny(String url, String extension) throws Exception {
		url = replaceUrl(url);

		File f;

		try {
			String cacheFileName = "cache_"
					+ calculateHash(url, null);
			cacheFileName = cacheFileName
					+ "." + extension;
			String headerCacheFileName;
			String contentCacheFileName;
			String httpHeadersDirName;
			String httpContentsDirName;
			if(Utils.isSdPresent(true)){
				File fd = Environment.getExternalStorageDirectory();
				httpHeadersDirName = fd.getAbsolutePath()
						+ "/Android/data/it.ixdevex.timcloud/cache/headers/";
				httpContentsDirName = fd.getAbsolutePath()
						+ "/Android/data/it.ixdevex.timcloud/cache/contents/";
			}
			else{
				httpHeadersDirName = CacheManagerConfiguration.noSDCacheDirectory
					+ "/Android/data/it.ixdevex.timcloud/cache/headers/";
				httpContentsDirName = CacheManagerConfiguration.noSDCacheDirectory
					+ "/Android/data/it.ixdevex.timcloud/cache/contents/";
			}
			File httpHeadersDir = new File(httpHeadersDirName);
			File httpContentsDir = new File(httpContentsDirName);

			// Checks if the directory exists or tries to create it.
			if (!httpHeadersDir.exists()) {
				if (!httpHeadersDir.mkdirs()) {
					return null;
				}
			}
			if (!httpContentsDir.exists()) {
				if (!httpContentsDir.mkdirs()) {
					return null;
				}
			}

			headerCacheFileName = httpHeadersDirName + cacheFileName;
			contentCacheFileName = httpContentsDirName + cacheFileName;
			File h = new File(headerCacheFileName);
			f = new File(contentCacheFileName);
			if (!checkFile(h) || !checkFile(f)) {				
				f = null;
			}
		} catch (Exception e) {
			f = null;
		}

		return f;
	}
	
	public static File getContentFromCacheNullIfAnyForPost(String url,
			Dictionary<String, String> params) throws Exception {
		url = replaceUrl(url);
		// POST lookups always use external storage and never fall back to noSDCacheDirectory.
		if (!Utils.isSdPresent(true)) {
			throw new CacheNotPresentException();
		}

		File f;

		try {
			String cacheFileName = "cache_"
					+ calculateHash(url, params);
			cacheFileName = cacheFileName
					+ ".cah";
			String headerCacheFileName;
			String contentCacheFileName;

			File fd = Environment.getExternalStorageDirectory();
			String httpHeadersDirName = fd.getAbsolutePath()
					+ "/Android/data/it.ixdevex.timcloud/cache/headers/";
			String httpContentsDirName = fd.getAbsolutePath()
					+ "/Android/data/it.ixdevex.timcloud/cache/contents/";
			File httpHeadersDir = new File(httpHeadersDirName);
			File httpContentsDir = new File(httpContentsDirName);

			// Checks if the directory exists or tries to create it.
			if (!httpHeadersDir.exists()) {
				if (!httpHeadersDir.mkdirs()) {
					return null;
				}
			}
			if (!httpContentsDir.exists()) {
				if (!httpContentsDir.mkdirs()) {
					return null;
				}
			}

			headerCacheFileName = httpHeadersDirName + cacheFileName;
			contentCacheFileName = httpContentsDirName + cacheFileName;
			File h = new File(headerCacheFileName);
			f = new File(contentCacheFileName);
			if (!checkFile(h) || !checkFile(f)) {				
				f = null;
			}
		} catch (Exception e) {
			f = null;
		}

		return f;
	}

	public static File getContentFromCacheNullIfAnyOrExpired(String url,
			long ttlInMilliSeconds) throws Exception {
		// verifica validità temporale
		url = replaceUrl(url);
		// Unlike getContentFromCacheNullIfAny, this method requires external storage and throws
		// CacheNotPresentException instead of using the internal directory.
		if (!Utils.isSdPresent(true)) {
			throw new CacheNotPresentException();
		}

		try {
			// On a cache miss f is null. The exception from lastModified is caught below and also
			// yields null.
			File f = getContentFromCacheNullIfAny(url);
			long lastModified = f.lastModified();
			long now = System.currentTimeMillis();
			// A file is fresh only if it was written less than the TTL ago. With a TTL of 60000, a
			// file written 30 s ago is returned and one written exactly 60 s ago is not. A TTL of
			// 0 treats every file as expired.
			if (lastModified > now - ttlInMilliSeconds) {
				return f;
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static File getContentFromCacheNullIfAnyOrExpiredForPost(
			String url, Dictionary<String, String> params, long ttlInMilliSeconds)
			throws Exception {
		// verifica validità temporale
		url = replaceUrl(url);
		if (!Utils.isSdPresent(true)) {
			throw new CacheNotPresentException();
		}

		File f;

		try {
			String cacheFileName = "cache_"
					+ calculateHash(url, params);
			cacheFileName = cacheFileName
					+ ".cah";
			String headerCacheFileName;
			String contentCacheFileName;

			File fd = Environment.getExternalStorageDirectory();
			String httpHeadersDirName = fd.getAbsolutePath()
					+ "/Android/data/it.ixdevex.timcloud/cache/headers/";
			String httpContentsDirName = fd.getAbsolutePath()
					+ "/Android/data/it.ixdevex.timcloud/cache/contents/";
			File httpHeadersDir = new File(httpHeadersDirName);
			File httpContentsDir = new File(httpContentsDirName);

			// Checks if the directory exists or tries to create it.
			if (!httpHeadersDir.exists()) {
				if (!httpHeadersDir.mkdirs()) {
					return null;
				}
			}
			if (!httpContentsDir.exists()) {
				if (!httpContentsDir.mkdirs()) {
					return null;
				}
			}

			headerCacheFileName = httpHeadersDirName + cacheFileName;
			contentCacheFileName = httpContentsDirName + cacheFileName;
			File h = new File(headerCacheFileName);
			f = new File(contentCacheFileName);
			if (!checkFile(h) || !checkFile(f)) {				
				f = null;
			} else if (f.lastModified() <= System.currentTimeMillis() - ttlInMilliSeconds) {
				f = null;
			}
		} catch (Exception e) {
			f = null;
		}

		return f;
	}

	/**
	 * This only deletes files under external storage. The params must match the ones used when
	 * caching (apart from "token"), or a different key is computed and nothing is removed.
	 */
	public static void invalidateCacheForUrl(String url,
			Dictionary<String, String> requestParams) throws Exception {
		url = replaceUrl(url);
		// Unlike the POST lookups, this method checks storage with isSdPresent(false).
		if (!Utils.isSdPresent(false)) {
			throw new CacheNotPresentException();
		}
		try {
			// retrieving file name from hash url
			String cacheFileName = "cache_"
					+ calculateHash(url, requestParams);
			cacheFileName = cacheFileName
					+ ".cah";
			String headerCacheFileName;
			String contentCacheFileName;

			File fd = Environment.getExternalStorageDirectory();
			String httpHeadersDirName = fd.getAbsolutePath()
					+ "/Android/data/it.ixdevex.timcloud/cache/headers/";
			String httpContentsDirName = fd.getAbsolutePath()
					+ "/Android/data/it.ixdevex.timcloud/cache/contents/";
			headerCacheFileName = httpHeadersDirName + cacheFileName;
			contentCacheFileName = httpContentsDirName + cacheFileName;

			File f = new File(headerCacheFileName);
			File c = new File(contentCacheFileName);

			// removing old cached file
			try {
				f.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				c.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Method called to stream a request and simultaneously cache it.<br>
	 * 1. If in cache is present you can have a copy of the response. <br>
	 * 2. If the request is prepared for streaming you receives from connection.
	 * <br>
	 * 
	 * @param url
	 *            the url of the remote resource
	 * @param httpHeaders
	 *            an array of additional head elements
	 * @param httpParams
	 *            an object with specific http params
	 * @param listener
	 *            the listener when arrives 1. If in cache is present the cache
	 *            copy of the response. 2. If the request is prepared for
	 *            streaming you receives the incoming buffer.
	 * @return the object that offers the cancel method.
	 * @throws Exception
	 */
	public static RequestInterface streamAndCache(String url,
			Header[] httpHeaders, HttpParams httpParams,
			DownloaderListenerInterface listener, String baseUrl) throws Exception {
		url = replaceUrl(url);
		// Streaming also writes to the cache, so it refuses to start when the cache storage is
		// unavailable.
		if (!Utils.isSdPresent(false)) {
			throw new CacheNotPresentException();
		}
		StreamedAndCachedRequest request = new StreamedAndCachedRequest(url,
				httpHeaders, httpParams, listener, baseUrl);
		request.execute();
		return request;
	}

	/**
	 * Method called to download and cache url.<br>
	 * 1. If in cache is present you can have a copy of the response. <br>
	 * 2. If the request is prepared for streaming you receives from connection.
	 * <br>
	 * 
	 * @param url
	 *            the url of the remote resource
	 * @param httpHeaders
	 *            an array of additional head elements
	 * @param httpParams
	 *            an object with specific http params
	 * @param listener
	 *            the listener when arrives 1. If in cache is present the cache
	 *            copy of the response. 2. If the request is prepared for
	 *            streaming you receives the incoming buffer.
	 * @return the object that offers the cancel method.
	 * @throws Exception
	 */
	public static RequestInterface download(String url, Header[] httpHeaders,
			HttpParams httpParams, DownloaderListenerInterface listener) throws Exception {
		url = replaceUrl(url);
		// The token is fetched on every call, even when it is not used, so an
		// AuthenticationException can be thrown for any listener.
		String baseC = AuthenticationProxy.getSimpleToken();
		// The check uses exact class equality, so a subclass of GalleryImageSingleton does not get
		// the content base url and token prefix.
		if((listener != null) && (listener.getClass().equals(GalleryImageSingleton.class)))
		{			
			url = it.ixdevex.timcloud.util.Utils.getContentBaseUrl() + baseC + url;
		}
		DownloadRequest request = new DownloadRequest(url, httpHeaders,
				httpParams, listener, true);
		request.execute();
		return request;
	}

	public static HttpResponse downloadSync(String url, Header[] httpHeaders,
			HttpParams httpParams) throws Exception {
		url = replaceUrl(url);
		DownloadRequestPrivate request = new DownloadRequestPrivate(url,
				httpHeaders, httpParams, true);
		DownloadRequest.RequestResult result = request.getFromNetwork();
		switch (result) {
		case NETWORK_IO_ERROR:
			throw new IOException();
		case RESPONSE_RECEIVED:
			return request.getResponse();
		case TOKEN_EXPIRED:
		{
			manageTokenExpired();
			return request.getResponse();
		}
		default:
			throw new Exception();
		}
	}

	/**
	 * Method called to download and cache url.<br>
	 * 1. If in cache is present you can have a copy of the response. <br>
	 * 2. If the request is prepared for streaming you receives from connection.
	 * <br>
	 * 
	 * @param url
	 *            the url of the remote resource
	 * @param httpHeaders
	 *            an array of additional head elements
	 * @param httpParams
	 *            an object with specific http params
	 * @param listener
	 *            the listener when arrives 1. If in cache is present the cache
	 *            copy of the response. 2. If the request is prepared for
	 *            streaming you receives the incoming buffer.
	 * @return the object that offers the cancel method.
	 * @throws Exception
	 */
	public static RequestInterface downloadWithPost(String url,
			String postParamas, Header[] httpHeaders, HttpParams httpParams,
			DownloaderListenerInterface listener) throws Exception {
		url = replaceUrl(url);
		DownloadRequest request = new DownloadRequest(url, postParamas,
				httpHeaders, httpParams, listener, false);
		request.execute();
		return request;
	}

	public static HttpResponse downloadWithPostSync(String url,
			String postParamas, Header[] httpHeaders, HttpParams httpParams)
			throws Exception {
		url = replaceUrl(url);
		DownloadRequestPrivate request = new DownloadRequestPrivate(url,
				postParamas, httpHeaders, httpParams, false);
		DownloadRequest.RequestResult result = request.getFromNetwork();
		switch (result) {
		case NETWORK_IO_ERROR:
			throw new IOException();
		case RESPONSE_RECEIVED:
			return request.getResponse();
		case TOKEN_EXPIRED:
		{
			manageTokenExpired();
			return request.getResponse();
		}
		default:
			throw new Exception();
		}
	}
	
	public static HttpResponse downloadWithPostSync(String url,
			Dictionary<String, String> params, Header[] httpHeaders,
			HttpParams httpParams) throws Exception {
		url = replaceUrl(url);
		DownloadRequestPrivate request = new DownloadRequestPrivate(url,
				params, httpHeaders, httpParams, false);
		DownloadRequest.RequestResult result = request.getFromNetwork();
		switch (result) {
		case NETWORK_IO_ERROR:
			throw new IOException();
		case RESPONSE_RECEIVED:
			return request.getResponse();
		case TOKEN_EXPIRED:
		{
			manageTokenExpired();
			return request.getResponse();
		}
		// Only this overload reports a socket timeout as SocketTimeoutException. In the other sync
		// methods that result falls into the default branch and becomes a plain Exception.
		case SOCKET_TIMEOUT:
		{
			throw new SocketTimeoutException();
		}
		default:
			throw new Exception();
		}
	}
	
	public static boolean isHttpCodeForTokenExpired(int code){
		// The HTTP statuses 401, 403 and 410 are all treated as an expired token.
		return code == 401 || code == 403 || code == 410;
	}
	
	public static boolean isAppCodeForTokenExpired(int code){
		// These application result codes are treated as an expired token.
		return code == -2 || code == -4 || code == -10;
	}

	public static HttpResponse downloadWithPostSync(String url,
			Map<String, ArrayList<String>> params, Header[] httpHeaders,
			HttpParams httpParams) throws Exception {
		url = replaceUrl(url);
		DownloadRequestPrivate request = new DownloadRequestPrivate(url,
				params, httpHeaders, httpParams, false);
		DownloadRequest.RequestResult result = request.getFromNetwork();
		switch (result) {
		case NETWORK_IO_ERROR:
			throw new IOException();
		case RESPONSE_RECEIVED:
			return request.getResponse();
		case TOKEN_EXPIRED:
		{
			manageTokenExpired();
			return request.getResponse();
		}
		default:
			throw new Exception();
		}
	}

	public static HttpResponse downloadWithPostSync(String url,
			HttpEntity params, Header[] httpHeaders, HttpParams httpParams)
			throws Exception {
		url = replaceUrl(url);
		DownloadRequestPrivate request = new DownloadRequestPrivate(url,
				params, httpHeaders, httpParams, false);
		DownloadRequest.RequestResult result = request.getFromNetwork();
		switch (result) {
		case NETWORK_IO_ERROR:
			throw new IOException();
		case RESPONSE_RECEIVED:
			return request.getResponse();
		case TOKEN_EXPIRED:
		{
			manageTokenExpired();
			return request.getResponse();
		}
		default:
			throw new Exception();
		}
	}

	/**
	 * Method to download and cache the response to the disk.<br>
	 * <br>
	 * The Listener receives a File when finished and an exception can occur
	 * during the process.<br>
	 * <br>
	 * If an error happened the listener receives the exception raised.<br>
	 * 
	 * @param url
	 *            the url of the remote resource to download
	 * @param httpHeaders
	 *            an array of additional head elements
	 * @param httpParams
	 *            an object with specific http params
	 * @param listener
	 *            the object that manage the file (now a temporary one) and the
	 *            error occurred
	 * @return the object that offers the cancel method.
	 * @throws Exception
	 */
	public static RequestInterface downloadAndCache(String url,
			Header[] httpHeaders, HttpParams httpParams,
			DownloaderListenerInterface listener) throws Exception {
		url = replaceUrl(url);
		// Any failure while building or starting the request is swallowed, and null is returned,
		// so callers must check for null. No storage check is made here.
		CachedRequest request = null;
		try {
			request = new CachedRequest(url, httpHeaders, httpParams, listener,
					true);
			request.execute();
		} catch (Exception ex) {
			request = null;
		}

		return request;
	}

	public static RequestInterface downloadAndCache(String url,
			Header[] httpHeaders, HttpParams httpParams,
			DownloaderListenerInterface listener, String originalExtension)
			throws Exception {
		url = replaceUrl(url);
		CachedRequest request = null;
		try {
			request = new CachedRequest(url, httpHeaders, httpParams, listener,
					true, originalExtension);
			request.execute();
		} catch (Exception ex) {
			request = null;
		}
		return request;
	}

	public static File downloadAndCacheSync(String url, Header[] httpHeaders,
			HttpParams httpParams, String originalExtension) throws Exception {
		url = replaceUrl(url);
		if (!Utils.isSdPresent(false)) {
			throw new CacheNotPresentException();
		}
		CachedRequestPrivate request = new CachedRequestPrivate(
				url, null, httpHeaders, httpParams, true, originalExtension);
		CachedRequest.RequestResult result = request.getFromNetworkAndCache();
		switch (result) {
		case NETWORK_IO_ERROR:
			throw new IOException();
		case RESPONSE_RECEIVED:
			return request.getResponse();
		case TOKEN_EXPIRED:
		{
			manageTokenExpired();
			return request.getResponse();
		}
		default:
			throw new Exception();
		}
	}

	public static RequestInterface downloadAndCacheWithPost(String url,
			Dictionary<String, String> params, Header[] httpHeaders,
			HttpParams httpParams, DownloaderListenerInterface listener) throws Exception {
		url = replaceUrl(url);
		if (!Utils.isSdPresent(false)) {
			throw new CacheNotPresentException();
		}
		CachedRequest request = new CachedRequest(url, params, httpHeaders,
				httpParams, listener, false);
		request.execute();
		return request;
	}

	public static RequestInterface downloadAndCacheWithPost(String url,
			HttpEntity params, Dictionary<String, String> paramsForCache,
			Header[] httpHeaders, HttpParams httpParams,
			DownloaderListenerInterface listener) throws Exception {
		url = replaceUrl(url);
		if (!Utils.isSdPresent(false)) {
			throw new CacheNotPresentException();
		}
		CachedRequest request = new CachedRequest(url, params, paramsForCache, httpHeaders,
				httpParams, listener, false);
		request.execute();
		return request;
	}

	/**
	 * Method to download and cache the response to the disk.<br>
	 * <br>
	 * The response is a File.<br>
	 * 
	 * @param url
	 *            the url of the remote resource to download
	 * @param postQueryString
	 *            a map of http fields (in RESTful perspective)
	 * @param params
	 *            the parameters used to build the cache key
	 * @param httpHeaders
	 *            an array of additional head elements
	 * @param httpParams
	 *            an object with specific http params
	 * @return the cached file
	 * @throws Exception
	 */
	public static File downloadAndCacheWithPostSync(String url,
			String postQueryString, Dictionary<String, String> params,
			Header[] httpHeaders, HttpParams httpParams) throws Exception {
		url = replaceUrl(url);

		if (!Utils.isSdPresent(false)) {
			throw new CacheNotPresentException();
		}
		CachedRequestPrivate request = new CachedRequestPrivate(
				url, postQueryString, params, httpHeaders, httpParams, false);
		CachedRequest.RequestResult result = request.getFromNetworkAndCache();
		switch (result) {
		case NETWORK_IO_ERROR:
			throw new IOException();
		case RESPONSE_RECEIVED:
			return request.getResponse();
		case TOKEN_EXPIRED:
		{
			manageTokenExpired();
			return request.getResponse();
		}
		default:
			throw new Exception();
		}
	}
	
	/**
	 * Method to download and cache the response to the disk.<br>
	 * <br>
	 * The response is a File.<br>
	 * 
	 * @param url
	 *            the url of the remote resource to download
	 * @param postParams
	 *            a map of http fields (in RESTful perspective)
	 * @param httpHeaders
	 *            an array of additional head elements
	 * @param httpParams
	 *            an object with specific http params
	 * @return the cached file
	 * @throws Exception
	 */
	public static File downloadAndCacheWithPostSync(String url,
			Dictionary<String, String> postParams, Header[] httpHeaders,
			HttpParams httpParams) throws Exception {
		url = replaceUrl(url);

		if (!Utils.isSdPresent(false)) {
			throw new CacheNotPresentException();
		}
		CachedRequestPrivate request = new CachedRequestPrivate(
				url, postParams, httpHeaders, httpParams, false);
		CachedRequest.RequestResult result = request.getFromNetworkAndCache();
		switch (result) {
		case NETWORK_IO_ERROR:
			throw new IOException();
		case RESPONSE_RECEIVED:
			return request.getResponse();
		case TOKEN_EXPIRED:
		{
			manageTokenExpired();
			return request.getResponse();
		}
		default:
			throw new Exception();
		}
	}
	
	public static InputStream uploadFile(
			String url, 
			Dictionary<String, String> requestParams,
			String mediaType,
			String filePath,
			InputStreamListenerInterface listener) throws IOException, TokenNotValidException{
		return Uploader.upload(url, filePath, mediaType, requestParams, listener);
	}
	
	public static InputStream uploadFile(
			String url, 
			Dictionary<String, String> requestParams,
			String mediaType,
			String filePath,
			InputStreamListenerInterface listener, int prog) throws IOException, TokenNotValidException{
		return Uploader.upload(url, filePath, mediaType, requestParams, listener, prog);
	}
	
	public static InputStream uploadPhonebook(
			String url, 
			Dictionary<String, String> requestParams,
			String jsonString,
			String[] idsArray,
			InputStreamListenerInterface listener){
		// Upload work is delegated to the UploaderPhonebook singleton. No storage or token check
		// is made here.
		return UploaderPhonebook.getInstance().uploadPhonebook(url, requestParams, jsonString, idsArray, listener);
	}
		
	/**
	 * Method to test if the passed file exists and it is a file, it is
	 * accessible and it has a non null length.<br>
	 * 
	 * @param file
	 *            the file to check
	 * @return <code>true</code> if the file exists and it is a file, it can be
	 *         read and it has a non null length, otherwise it returns false
	 */
	private static boolean checkFile(File file) {
		try {
			// Zero-length files are treated as missing, so an empty write is never served from the
			// cache.
			if (file.exists() && file.isFile() && file.canRead()
					&& file.length() > 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Schedules a periodic execution (every 60 seconds) of the manager to
	 * check if there are cached elements to be deleted.
	 */
	public static void startCacheHandle() {
		// The first run starts immediately and then repeats every 60 seconds. Each call schedules
		// another task and replaces timeHandle, so only the latest task can be stopped.
		timeHandle = scheduler.scheduleAtFixedRate(new CacheManager(), 0, 60,
				TimeUnit.SECONDS);
	}

	/**
	 * Stop the deletion of the outdated cache elements.
	 */
	public static void stopCacheHandle() {
		// Throws NullPointerException if startCacheHandle was never called. With cancel(false), a
		// cleanup run that is already in progress finishes.
		timeHandle.cancel(false);
	}

	public static void manageTokenExpired() {
		manageTokenExpired(false);
	}
	public static void manageTokenExpired(boolean synchronous) {
		// A null old token is passed through to the refresh.
		manageTokenExpired(null, synchronous);
	}

	public static void manageTokenExpired(String oldToken, boolean synchronous) {
		// In offline mode no refresh is attempted. Refresh errors are logged, not propagated to
		// the caller.
		if (!it.ixdevex.timcloud.util.Utils.isOfflineMode()) {
			try {
				AuthenticationProxy.getInstance().refresh(oldToken, null, synchronous);
			} catch (AuthenticationException e) {
				it.ixdevex.timcloud.util.Utils.logError("Errore durante il refresh del token", e);
			}
		}
	}



	/**
	 * Canceling all request executed through UploadFile methods
	 **/
	public static void cancelRequest() {
		Uploader.cancelRequest();
	}
	
	public static void cancelRequestMulti(int upId) {
		Uploader.cancelRequestMulti(upId);
	}
	
	public static void controlSD() {

		// This only switches to the internal directory and never switches back when the SD card
		// returns. It needs setContext to have been called first.
		if (!Utils.isSdPresent(true)) {
			File f = mContext.getFilesDir();
			CacheManagerConfiguration.noSDCacheDirectory = f.getAbsolutePath();
		}
	}


	/**
	 * Computes the cache key of an url and its parameters, ignoring the
	 * "token" parameter.
	 */
	public static String calculateHash(String url,
			Dictionary<String, String> params) {
		StringBuffer tohash = new StringBuffer(url);
		String res;
		String res2;
		try {

			if (params != null) {
				Enumeration<String> keys = params.keys();
				while (keys.hasMoreElements()) {
					String key = keys.nextElement();
					String val = params.get(key);
					// The "token" parameter is left out of the key, so requests that differ only
					// by token map to the same cached file and stay valid after a token refresh.
					if(key.equals("token"))continue;
					res = key + "=" + URLEncoder.encode(val, "UTF-8");
					if (tohash.indexOf("?") != -1) {
						tohash.append("?");
					} else {
						tohash.append("&");
					}
					tohash.append(res);
				}
			}
			// The cache key is the decimal String.hashCode of the url plus its encoded parameters,
			// so it may be negative, and the file name becomes, for example, "cache_-1523478.cah".
			// Different urls can share a hash and therefore share a cache file.
			res2 = tohash.toString().hashCode() + "";
		}

		catch (Exception e) {
			// If encoding a value throws, for example on a null value, the key falls back to the
			// hash of whatever was appended before the failure.
			res2 = tohash.toString().hashCode() + "";
		}
		return res2;
	}


}
