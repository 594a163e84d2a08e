/*
 * Performs one HTTP request, stores the response headers and body as files in an on-disk cache,
 * and reports the outcome as a CachedRequest.RequestResult. One of the constructors records the
 * URL, headers, parameters and payload, and getFromNetworkAndCache then chooses GET or POST, adds
 * the ETag of any cached headers, runs the request through DownloadManager.sClient and maps the
 * status code to a result. Headers are written under cache/headers/ and the body under
 * cache/contents/, both with the same name "cache_<hash>.<extension>", on external storage when an
 * SD card is present and otherwise under CacheManagerConfiguration.noSDCacheDirectory. After a
 * call, getCacheFile and getCacheFileName point at the cached body, and closeStream or abort can
 * cut an in-flight transfer short.
 */
package it.ixdevex.downloader;

import android.os.Environment;

import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.util.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;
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
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.io.HttpResponseParser;
import org.apache.http.impl.io.HttpResponseWriter;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicLineFormatter;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * Holds the state of a single request; the fields are filled by getFromNetworkAndCache and read
 * afterwards by the accessors, so an instance is not meant to be shared across threads.
 */
class CachedRequestPrivate {

    private final static String LOG_TAG = "CachedRequestPrivate";
    /**
     * body is a raw UTF-8 POST payload; it is set to null once it has been turned into an entity.
     */
    private String url, body;
    /**
     * Built on each getFromNetworkAndCache call; closeStream and abort act on whichever request
     * was built last.
     */
    private HttpRequestBase request;
    /**
     * Non-null params make the request a form-encoded POST, and the download token is written into
     * this same dictionary before sending.
     */
    private Dictionary<String, String> params;
    private Header[] httpHeaders;
    private HttpParams httpParams;
    private HttpResponse response;
    /**
     * Wraps the response body stream; closeStream closes it to stop a copy that is still running.
     */
    private SessionInputBufferMockup sessionInputBuffer;
    /**
     * extension is the cache file suffix, "cah" when none is given; cacheFileName is a bare name
     * at first and becomes a full path once the contents folder is known.
     */
    private String cacheFileName = null, extension;
    private File cacheFile;
    private boolean isContent;
    /**
     * Becomes true only after the response headers have been written to a cache file.
     */
    private boolean cacheWorking;
    /**
     * Ties the request log, the buffered response log and the exception logs together; it stays
     * null if a failure happens before the request is logged.
     */
    private UUID uuid;
    private HttpEntity entity;

    /**
     * Builds a new CachedRequestPrivate, which handles a single response to an HTTP request
     *
     * @param url         Url of request
     * @param httpHeaders HTTP Headers for request
     * @param isContent   True if this is downloading a content, false if not
     */
    public CachedRequestPrivate(String url,
                                Header[] httpHeaders,
                                HttpParams httpParams,
                                boolean isContent) {
        // Base constructor: params, body, entity and extension stay null, so a request built only
        // here is sent as a GET.
        this.url = url;
        this.httpHeaders = httpHeaders;
        this.httpParams = httpParams;
        this.isContent = isContent;

    }

    /**
     * Builds a new CachedRequestPrivate, which handles a single response to an HTTP request
     *
     * @param url         Url of request
     * @param params      Parameters for HTTP POST method. If null, it is a GET request
     * @param httpHeaders HTTP Headers for request
     * @param isContent   True if this is downloading a content, false if not
     */
    public CachedRequestPrivate(String url,
                                Dictionary<String, String> params,
                                Header[] httpHeaders,
                                HttpParams httpParams,
                                boolean isContent) {
        // Stores params after delegating, so a non-null dictionary turns the request into a form
        // POST.
        this(url, httpHeaders, httpParams, isContent);
        this.params = params;
    }

    /**
     * Builds a new CachedRequestPrivate, which handles a single response to an HTTP request
     *
     * @param url         Url of request
     * @param params      Not used
     * @param httpHeaders HTTP Headers for request
     * @param isContent   True if this is downloading a content, false if not
     * @param ext         Extension to use for cache file
     */
    public CachedRequestPrivate(String url,
                                Dictionary<String, String> params,
                                Header[] httpHeaders,
                                HttpParams httpParams,
                                boolean isContent, String ext) {
        // params is accepted but never stored, so this form always produces a GET unless other
        // fields are set later.
        this(url, httpHeaders, httpParams, isContent);
        extension = ext;
    }

    /**
     * Builds a new CachedRequestPrivate, which handles a single response to an HTTP request
     *
     * @param url         Url of request
     * @param body        body for HTTP POST method.
     * @param params      Parameters for HTTP POST method. If null, it is a GET request
     * @param httpHeaders HTTP Headers for request
     * @param isContent   True if this is downloading a content, false if not
     */
    public CachedRequestPrivate(String url, String body,
                                Dictionary<String, String> params,
                                Header[] httpHeaders,
                                HttpParams httpParams,
                                boolean isContent) {
        // When params is non-null as well, the form POST wins and body is ignored, because params
        // are checked first.
        this(url, params, httpHeaders, httpParams, isContent);
        this.body = body;
    }

    /**
     * Builds a new CachedRequestPrivate, which handles a single response to an HTTP request
     *
     * @param url         Url of request
     * @param params      Parameters for HTTP POST method. If null, it is a GET request
     * @param httpHeaders HTTP Headers for request
     * @param isContent   True if this is downloading a content, false if not
     */
    public CachedRequestPrivate(String url, HttpEntity entity, Dictionary<String, String> params,
                                Header[] httpHeaders,
                                HttpParams httpParams,
                                boolean isContent) {
        // The entity is sent as-is in a POST, but only when params is null.
        this(url, params, httpHeaders, httpParams, isContent);
        this.entity = entity;
    }

    /**
     * Builds a new CachedRequestPrivate, which handles a single response to an HTTP request
     *
     * @param url         Url of request
     * @param httpHeaders HTTP Headers for request
     * @param isContent   True if this is downloading a content, false if not
     * @param extension   Extension to use for cache file
     */
    public CachedRequestPrivate(String url,
                                Header[] httpHeaders,
                                HttpParams httpParams,
                                boolean isContent, String extension) {
        // The cast picks the params overload with null, which leaves the request a GET with a
        // custom cache extension.
        this(url, (Dictionary<String, String>) null, httpHeaders, httpParams, isContent);
        this.extension = extension;
    }


    /**
     * Gets the body from both network and cache.
     *
     * @return Error code
     */
    CachedRequest.RequestResult getFromNetworkAndCache() {

        // Declared outside the try so both finally blocks can close them; a null stream only
        // throws inside the swallowed close.
        InputStream sin = null;
        FileOutputStream fos = null;
        FileChannel ch = null;

        String temp = this.url;

        // Example: with no extension and a hash h, the files are named "cache_h.cah".
        if (extension == null)
            extension = "cah";
        try {
            // The token is put into params before the form entity and the cache hash are built, so
            // it is sent as a form field and calculateHash receives params that already hold it.
            String tmpToken = DownloadManager.getToken();
            if (params != null) {
                params.put("token", tmpToken);
            }

            // Only relative URLs are prefixed. Example: "/list" becomes base + token + "/list",
            // where the base is the content URL when isContent is true and a cloud URL otherwise.
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                if (isContent)
                    temp = Utils.getContentBaseUrl() + tmpToken + url;
                else {
                    // true only when built for the test ("Collaudo") environment
                    if ("Esercizio".equalsIgnoreCase("Collaudo"))
                        temp = (Utils.cloudBaseUrl()) + tmpToken + url;
                    else
                        temp = (Utils.cloudBaseUrlHttps()) + tmpToken + url;
                }

            // Request type, in order of precedence: params give a form POST, then entity gives a
            // POST, then body gives a POST of its UTF-8 bytes, and anything else is a GET.
            if (params != null) {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
                String currKey, currVal;
                for (Enumeration<String> e = params.keys(); e.hasMoreElements(); ) {
                    currKey = e.nextElement();
                    currVal = params.get(currKey);
                    nameValuePairs.add(new BasicNameValuePair(currKey, currVal));
                }

                HttpPost hp = new HttpPost(temp);

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
                hp.setEntity(entity);
                request = hp;

            } else
                if (this.entity != null) {
                    HttpPost hp = new HttpPost(temp);

                    hp.setEntity(this.entity);
                    request = hp;
                } else if (body != null) {
                    HttpEntity entity = new ByteArrayEntity(body.getBytes("UTF-8"));
                    // Clearing body means the log call below receives null and a second call on
                    // this instance would send a GET.
                    this.body = null;
                    HttpPost hp = new HttpPost(temp);

                    hp.setEntity(entity);
                    request = hp;
                } else {
                    request = new HttpGet(temp);
                }

            // For GET requests, send the ETag of the cached headers as If-None-Match
            if (request instanceof HttpGet) {
                InputStream sinCache = null;
                try {
                    // The hash uses the original url, not the expanded temp, so a relative URL
                    // keeps the same cache key whatever the token prefix.
                    String tmpCacheFileName = "cache_" + DownloadManager.calculateHash(this.url, this.params) + "." + extension;
                    String pathCacheFolder;
                    if (it.ixdevex.downloader.util.Utils.isSdPresent(false)) {
                        File externalFilesDir = Environment.getExternalStorageDirectory();

                        pathCacheFolder = externalFilesDir.getAbsolutePath() + "/Android/data/it.ixdevex.timcloud/cache/headers/";
                    } else
                        pathCacheFolder = CacheManagerConfiguration.noSDCacheDirectory + "/Android/data/it.ixdevex.timcloud/cache/headers/";
                    tmpCacheFileName = pathCacheFolder + tmpCacheFileName;
                    sinCache = new FileInputStream(tmpCacheFileName);
                    final SessionInputBufferMockup buffin = new SessionInputBufferMockup(sinCache, 1024);
                    final HttpResponseParser parser = new HttpResponseParser(buffin,
                            BasicLineParser.DEFAULT, new DefaultHttpResponseFactory(), new BasicHttpParams());

                    // Parses the status line and headers of the cached response written by an
                    // earlier 200; the body part of the file is not read.
                    HttpResponse httpResponseOld = (HttpResponse) parser.parse();

                    Header[] headersOld = httpResponseOld.getHeaders("ETag");
                    // With no cache file or no ETag header, an exception is raised here and
                    // swallowed below, and the request goes out without If-None-Match.
                    Header etagOldHeader = headersOld[0];
                    Header ifNoneMatchHeader = new BasicHeader("If-None-Match", etagOldHeader.getValue());
                    request.addHeader(ifNoneMatchHeader);

                } catch (Exception ex) {
                    ex.getMessage();
                } finally {
                    try {
                        // sinCache is null when the open failed; the resulting exception is
                        // ignored.
                        sinCache.close();
                    } catch (Exception ex) {
                    }
                }
            }

            // Caller headers are added after If-None-Match, so both are sent.
            if (httpHeaders != null)
                for (int i = 0; i < httpHeaders.length; i++) {
                    request.addHeader(httpHeaders[i]);
                }

            if (httpParams != null) {
                request.setParams(httpParams);
            }

            //BUFFERED LOG
            uuid = Logger.generateUUID();
            // Sent with the expanded URL, the same uuid and the body, which is already null for a
            // raw-body POST.
            Logger.logNetRequest(temp, httpParams, httpHeaders, params, body, uuid);
            // Any IOException from the network reaches the outer catch and yields
            // NETWORK_IO_ERROR.
            response = DownloadManager.sClient.execute(request);
            // The response is replaced by the one returned from the logger, and all later reads
            // use that replacement.
            response = Logger.logBufferedResponse(temp, response, uuid);

            // 304 means the cached copy is still valid: only cacheFile is pointed at the stored
            // body, without checking that it exists, and nothing is downloaded.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
                // Rebuilds the same name as the header file, but under the contents folder.
                cacheFileName = "cache_" + DownloadManager.calculateHash(url, params) + "." + extension;
                if (it.ixdevex.downloader.util.Utils.isSdPresent(false)) {
                    cacheFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/it.ixdevex.timcloud/cache/contents/" + cacheFileName;
                } else
                    cacheFileName = CacheManagerConfiguration.noSDCacheDirectory + "/Android/data/it.ixdevex.timcloud/cache/contents/" + cacheFileName;
                cacheFile = new File(cacheFileName);
                return CachedRequest.RequestResult.RESPONSE_RECEIVED;
            } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_GONE || response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN || response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                return CachedRequest.RequestResult.TOKEN_EXPIRED;
            }

            // Any other non-200 status, such as 404 or 500, is reported as ERROR_RECEIVED and
            // nothing is cached.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return CachedRequest.RequestResult.ERROR_RECEIVED;
            }

            // IOExceptions while caching become NETWORK_IO_ERROR here, before the outer handler
            // sees them.
            try {
                // true when the SD card is used, so device memory can serve as fallback
                boolean saveOnDeviceMemory = false;

                //Write headers
                {
                    final SessionOutputBufferMockup buffer;
                    FileOutputStream fosHeader = null;
                    try {
                        // Same name as the file read for the ETag, so the next GET for this url
                        // finds these headers.
                        String tmpCacheFileName = "cache_" + DownloadManager.calculateHash(url, params) + "." + extension;
                        String pathCacheFolder;
                        if (it.ixdevex.downloader.util.Utils.isSdPresent(false)) {
                            File externalFilesDir = Environment.getExternalStorageDirectory();
                            pathCacheFolder = externalFilesDir.getAbsolutePath() + "/Android/data/it.ixdevex.timcloud/cache/headers/";
                            saveOnDeviceMemory = true;
                        } else
                            pathCacheFolder = CacheManagerConfiguration.noSDCacheDirectory + "/Android/data/it.ixdevex.timcloud/cache/headers/";

                        File dirCache = new File(pathCacheFolder);
                        // If the folder can be neither found nor created, cacheWorking keeps its
                        // earlier value and the code below treats the header write as failed.
                        if (dirCache.exists() || dirCache.mkdirs()) {
                            tmpCacheFileName = pathCacheFolder + tmpCacheFileName;

                            File fileHeader = new File(tmpCacheFileName);

                            fosHeader = new FileOutputStream(fileHeader);

                            buffer = new SessionOutputBufferMockup(fosHeader);
                            final HttpResponseWriter writer = new HttpResponseWriter(buffer, BasicLineFormatter.DEFAULT, new BasicHttpParams());
                            // Writes the status line and headers in HTTP wire format, which
                            // HttpResponseParser reads back on the next request.
                            writer.write(response);
                            buffer.flush();
                            cacheWorking = true;
                        }
                    } catch (Exception ex) {
                        // A failed header write is logged and handled by the fallback logic below
                        // instead of ending the call.
                        cacheWorking = false;
                        Utils.logError(LOG_TAG, "Exception: msg:" + ex.getMessage() + " cause:" + ex.getCause(), ex);
                        Logger.logException(uuid, ex.getMessage(), ex);
                    } finally {
                        try {
                            fosHeader.close();
                        } catch (Exception x) {
                        }
                    }
                }

                // Without an SD card there is nowhere else to write, so the stored entry for this
                // url and params is dropped and the call fails.
                if (!cacheWorking) {
                    if (!saveOnDeviceMemory) {
                        DownloadManager.invalidateCacheForUrl(url, params);
                        return CachedRequest.RequestResult.GENERIC_ERROR;
                    } else {
                        // With an SD card, a second header write is tried under the device-memory
                        // cache folder.
                        String pathCacheFolder = CacheManagerConfiguration.noSDCacheDirectory + "/Android/data/it.ixdevex.timcloud/cache/headers/";
                        try {
                            File dirCache = new File(pathCacheFolder);
                            if (dirCache.exists() || dirCache.mkdirs()) {
                                this.cacheFileName = pathCacheFolder + this.cacheFileName;

                                File fileHeader = new File(this.cacheFileName);

                                fos = new FileOutputStream(fileHeader);

                                final SessionOutputBufferMockup buffer = new SessionOutputBufferMockup(fos);
                                final HttpResponseWriter writer = new HttpResponseWriter(buffer, BasicLineFormatter.DEFAULT, new BasicHttpParams());
                                writer.write(response);
                                buffer.flush();
                                cacheWorking = true;
                            }
                        } catch (Exception ex) {
                            Utils.logError(LOG_TAG, "Exception: msg:" + ex.getMessage() + " cause:" + ex.getCause(), ex);
                            Logger.logException(uuid, ex.getMessage(), ex);
                        }
                    }
                }

                // The body is read only after the header handling, so a header failure that
                // returned above leaves the stream unread.
                sin = response.getEntity().getContent();
                this.sessionInputBuffer = new SessionInputBufferMockup(sin, 1024);

                // Resets cacheFileName to the bare name before the contents folder is prefixed.
                this.cacheFileName = "cache_" + DownloadManager.calculateHash(url, params) + "." + extension;
                String pathCacheFolder;
                if (it.ixdevex.downloader.util.Utils.isSdPresent(false)) {
                    pathCacheFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/it.ixdevex.timcloud/cache/contents/";
                } else {
                    pathCacheFolder = CacheManagerConfiguration.noSDCacheDirectory + "/Android/data/it.ixdevex.timcloud/cache/contents/";
                }

                File dir = new File(pathCacheFolder);
                // Normal path: the body is streamed into the contents folder on the preferred
                // storage.
                if (dir.exists() || dir.mkdirs()) {

                    this.cacheFileName = pathCacheFolder + this.cacheFileName;

                    cacheFile = new File(cacheFileName);

                    fos = new FileOutputStream(cacheFile);
                    ch = fos.getChannel();

                    // The ByteBuffer has the same 1024-byte capacity as the read buffer, so each
                    // chunk of at most 1024 bytes always fits.
                    byte[] buffer = new byte[1024];

                    ByteBuffer byteBuffer = ByteBuffer.allocate(buffer.length);

                    int len;
                    // Reads until the wrapped stream returns -1; example: a 2500-byte body arrives
                    // as chunks of 1024, 1024 and 452 bytes, each copied to an exact-length array
                    // and written through the channel.
                    while ((len = this.sessionInputBuffer.read(buffer)) != -1) {
                        byte[] byteArray = new byte[len];
                        System.arraycopy(buffer, 0, byteArray, 0, byteArray.length);
                        byteBuffer.clear();
                        byteBuffer.put(byteArray);
                        byteBuffer.flip();
                        ch.write(byteBuffer);
                    }

                } else if (!saveOnDeviceMemory) {
                    // Reached when the contents folder cannot be created and there is no SD card.
                    Utils.log("#cache - Problem with cache directory");
                    return CachedRequest.RequestResult.GENERIC_ERROR;
                } else {
                    // With an SD card present, the body goes to the device-memory contents folder
                    // instead.
                    pathCacheFolder = CacheManagerConfiguration.noSDCacheDirectory + "/Android/data/it.ixdevex.timcloud/cache/contents/";
                    dir = new File(pathCacheFolder);
                    if (dir.exists() || dir.mkdirs()) {
                        this.cacheFileName = pathCacheFolder + this.cacheFileName;

                        cacheFile = new File(cacheFileName);

                        fos = new FileOutputStream(cacheFile);
                        ch = fos.getChannel();

                        byte[] buffer = new byte[1024];

                        ByteBuffer byteBuffer = ByteBuffer.allocate(buffer.length);

                        int len;
                        while ((len = this.sessionInputBuffer.read(buffer)) != -1) {
                            byte[] byteArray = new byte[len];
                            System.arraycopy(buffer, 0, byteArray, 0, byteArray.length);
                            byteBuffer.clear();
                            byteBuffer.put(byteArray);
                            byteBuffer.flip();
                            ch.write(byteBuffer);
                        }
                    }
                }

                // Also returned when the fallback folder cannot be created, in which case
                // cacheFile stays as it was before.
                return CachedRequest.RequestResult.RESPONSE_RECEIVED;
            } catch (IOException ex) {
                Utils.logError(LOG_TAG, "IOException: msg:" + ex.getMessage() + " cause:" + ex.getCause(), ex);
                Logger.logException(uuid, ex.getMessage(), ex);
                return CachedRequest.RequestResult.NETWORK_IO_ERROR;
            } finally {
                try {
                    // The streams are closed here and again in the outer finally; closing twice or
                    // closing null only throws inside the empty catch.
                    fos.close();
                } catch (Exception x) {
                }

                try {
                    ch.close();
                } catch (Exception x) {
                }

                try {
                    sin.close();
                } catch (Exception x) {
                }
            }

        } catch (IOException e) {
            // Reached mainly through failures before caching starts, such as encoding the form or
            // sending the request.
            Utils.logError(LOG_TAG, "IOException: msg:" + e.getMessage() + " cause:" + e.getCause(), e);
            Logger.logException(uuid, e.getMessage(), e);
            return CachedRequest.RequestResult.NETWORK_IO_ERROR;
        } catch (Exception e) {
            // Any other failure, including runtime exceptions, yields GENERIC_ERROR.
            Utils.logError(LOG_TAG, "Exception: msg:" + e.getMessage() + " cause:" + e.getCause(), e);

            Logger.logException(uuid, e.getMessage(), e);
            return CachedRequest.RequestResult.GENERIC_ERROR;
        } finally {
            try {
                fos.close();
            } catch (Exception x) {
            }

            try {
                ch.close();
            } catch (Exception x) {
            }
            try {
                sin.close();
            } catch (Exception x) {
            }
        }
    }

    /**
     * Reflects only the header write of the latest call; it is false before any call.
     */
    boolean isCacheWorking() {
        return cacheWorking;
    }

    /**
     * @return The URL we're trying to GET
     */
    String getUrl() {
        return url;
    }

    /**
     * @return Filename of cached result
     */
    String getCacheFileName() {
        // A full path after a 200 or 304, a bare name if the contents folder could not be created,
        // and null before any call.
        return cacheFileName;
    }

    /**
     * Points at the stored body after a 200 or 304; the file is not checked for existence.
     */
    File getCacheFile() {
        return cacheFile;
    }

    /**
     * Aborts the HTTP request and then closes the body stream so a copy loop still reading stops;
     * each step's exceptions, including a null request or buffer, are ignored.
     */
    void closeStream() {
        try {
            request.abort();
        } catch (Exception x) {
        }

        try {
            this.sessionInputBuffer.closeStream();
        } catch (Exception x) {
        }
    }

    /**
     * Returns the cached body file, the same as getCacheFile.
     */
    File getResponse() {
        return getCacheFile();
    }

    /**
     * Aborts only the HTTP request; unlike closeStream, the body stream wrapper is left open.
     */
    void abort() {
        try {
            request.abort();
        } catch (Exception ex) {
        }
    }
}
