/*
 * Builds multi-line debug logs of HTTP requests and responses and writes them through Utils.log
 * under the TAG_NET tag. The public logNet methods each reset a shared static StringBuffer and
 * UUID prefix. They then call private helpers that append headers, reflected HttpParams fields and
 * parameters into that buffer, so the helpers only work after one of those entry points has set
 * the shared state. Both entry points are synchronized on the class, so concurrent calls do not
 * interleave in the shared buffer.
 */
package it.ixdevex.timcloud.util.logger;

import it.ixdevex.timcloud.gallery.util.GalleryUtils;
import it.ixdevex.timcloud.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.params.HttpParams;

public class Logger {
	/**
	 * constant value that define the enabling to HTTP logging for debugging
	 */
	public static final boolean IS_LOGGING_ENABLED = true;
	/* constant strings used to build the log of the http methods */
	private static final String URL = "Url: \n";
	private static final String SPACE = " ";
	private static final String NEW_LINE = "\n";
	/**
	 * Per-call prefix made of the UUID text plus a space, put before every appended line so the
	 * lines of one exchange can be matched; the helpers and their error logs read it, so it holds
	 * the value from the latest call.
	 */
	private static String UUID_LOG;
	private static final String PARAMS = "Params: \n";
	private static final String HTTP_PARAMS = "HttpParams: \n";
	private static final String HTTP_HEADER = "HttpHeader: \n";
	private static final String TAG_NET = "TAG_NET";
	private static final String BODY = "Body: \n";
	private static final String CONTENT = "Content: \n";
	private static final String STATUS_CODE = "Status code: \n";
	private static final String REQUEST = "-REQUEST-\n";
	private static final String RESPONSE = "-RESPONSE-\n";
	/**
	 * Shared log text: replaced with a fresh buffer at the start of each logNet call, then filled
	 * by the private helpers before being logged.
	 */
	private static StringBuffer buffer;

	/**
	 * Static method that writes in the internal StringBuffer a logging that
	 * contain a summary of HttpRequest
	 * 
	 * @param url
	 * @param httpParams
	 * @param httpHeaders
	 * @param params
	 * @param body
	 * @param log
	 */
	public synchronized static void logNetRequest(String url,
			HttpParams httpParams, Header[] httpHeaders,
			Dictionary<String, String> params, String body, UUID log) {
		buffer = new StringBuffer();
		UUID_LOG = log + SPACE;
		buffer.append(UUID_LOG + REQUEST);
		buffer.append(UUID_LOG + URL);
		buffer.append(UUID_LOG + url + NEW_LINE);

		buffer.append(UUID_LOG + HTTP_HEADER);
		logHttpHeaders(httpHeaders);

		buffer.append(UUID_LOG + HTTP_PARAMS);
		logHttpParams(httpParams);

		buffer.append(UUID_LOG + PARAMS);
		LogParams(params);

		buffer.append(UUID_LOG + BODY);
		// A null body still appends the prefix, so the section ends with the prefix alone; the
		// body line gets no trailing newline.
		buffer.append(body == null ? ""+UUID_LOG : UUID_LOG + body);

		Utils.log(TAG_NET, buffer.toString());

	}

	/**
	 * Static method that writes in the internal StringBuffer a logging that
	 * contain a summary of HttpResponse
	 * 
	 * Note that for media content the body of the response is not logged
	 * because of the big amount of data
	 * 
	 * @param response
	 * @param stream
	 * @param url
	 * @param log
	 */
	public synchronized static String logNetResponse(HttpResponse response,
			InputStream stream, String url, UUID log){
		// Stays null, and the stream is neither read nor closed, when response is null.
		String strStream = null;
		buffer = new StringBuffer();
		UUID_LOG = log + SPACE;
		if (response != null) {
			try {
				// Reading the stream to its end also closes it, so callers get the body through
				// the return value rather than from the stream.
				strStream = convertStreamIntoString(stream);
				Header[] headers = response.getAllHeaders();
				HttpParams aux = response.getParams();
				int code = response.getStatusLine().getStatusCode();
				buffer.append(UUID_LOG + RESPONSE);
				buffer.append(UUID_LOG + URL);
				buffer.append(UUID_LOG + url + NEW_LINE);
				
				buffer.append(UUID_LOG + STATUS_CODE);
				buffer.append(UUID_LOG + code + NEW_LINE);
				
				buffer.append(UUID_LOG + HTTP_HEADER);
				logHttpHeaders(headers);
				
				buffer.append(UUID_LOG + HTTP_PARAMS);
				logHttpParams(aux);

				// URLs under the gallery base URL skip the content section, keeping media payloads
				// out of the log; other bodies are flattened to one line by cleanMessage.
				if (!isMedia(url)) {
					buffer.append(UUID_LOG + CONTENT);
					buffer.append(UUID_LOG + cleanMessage(strStream));
				}

				Utils.log(TAG_NET, buffer.toString());
			} catch (IllegalStateException e) {
				Utils.logError(TAG_NET,UUID_LOG +e.getMessage(),e);
			}

		}
		return strStream;

	}

	public synchronized static void logException(UUID trim, String message,
			Exception e) {
		Utils.logError(TAG_NET, trim + SPACE + e.getMessage(), e);
	}

	public synchronized static void logError(UUID id, String message, Error e) {
		Utils.logError(TAG_NET, id + SPACE + e.getMessage(), e);

	}

	/**
	 * Logging reads and closes the content stream, so the entity is first replaced with a
	 * BufferedHttpEntity held in memory; later code can call getContent again and read the body
	 * from the start. Returns the same response object.
	 */
	public static HttpResponse logBufferedResponse(String newurl,
			HttpResponse response, UUID id) throws IOException {
		HttpEntity entity = response.getEntity();
		BufferedHttpEntity buffEntity = new BufferedHttpEntity(entity);
		response.setEntity(buffEntity);
		logNetResponse(response, buffEntity.getContent(), newurl, id);
		return response;
	}

	/**
	 * Appends one "key: value" line per entry in the order of the keys enumeration; null params
	 * add nothing.
	 */
	private static void LogParams(Dictionary<String, String> params) {
		Enumeration<String> keys;
		if (params != null) {
			keys = params.keys();
			String key;
			String value;
			while (keys.hasMoreElements()) {
				key = keys.nextElement();
				value = params.get(key);
				buffer.append(UUID_LOG + key + ": " + value + NEW_LINE);
			}
		}
	}

	/**
	 * Static method that writes in the internal StringBuffer a logging that
	 * contain the HttpHeaders information
	 * 
	 * @param headers
	 */
	private static void logHttpHeaders(Header[] headers) {
		if (headers != null) {
			for (int i = 0; i < headers.length; i++) {
				buffer.append(UUID_LOG + headers[i].getName() + ": "
						+ headers[i].getValue() + NEW_LINE);
			}
		}
	}

	/**
	 * Static method that convert the Stream into a String
	 * 
	 * @param is
	 * @return
	 */
	private static String convertStreamIntoString(InputStream is)
			{
		// Converting the stream into string
		final char[] buffer = new char[1024];
		// The local char array hides the static buffer field, so nothing here touches the log
		// text. Decodes UTF-8 in 1024-char chunks until read returns -1; on IOException the text
		// read so far is returned, and the stream is always closed.
		final StringBuilder out = new StringBuilder();

		try {
			final Reader in = new InputStreamReader(is, "UTF-8");
			for (;;) {
				int rsz;
				rsz = in.read(buffer, 0, buffer.length);

				if (rsz < 0){
					break;
				}
				out.append(buffer, 0, rsz);
			}
		} catch (IOException e) {
			Utils.logError(TAG_NET,UUID_LOG +e.getMessage(),e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				Utils.logError(TAG_NET,UUID_LOG +e.getMessage(),e);
			}
				
		}
			
		return out.toString();
	}

	/**
	 * print the http parameter of a http method
	 * 
	 * @param httpParams
	 */
	private static void logHttpParams(HttpParams httpParams) {
		// Lists only fields declared by the runtime class of the params, not inherited ones,
		// forcing access to private fields and appending "name: value" for each; a field that
		// fails is logged and the loop moves on.
		Class<? extends HttpParams> clazz;
		Field[] fields;
		if (httpParams != null) {
			clazz = httpParams.getClass();
			fields = clazz.getDeclaredFields();

			for (int i = 0; i < fields.length; i++) {
				fields[i].setAccessible(true);

				try {
					buffer.append(UUID_LOG + fields[i].getName() + ": "
							+ fields[i].get(httpParams) + NEW_LINE);
				} catch (IllegalArgumentException e) {
					Utils.logError(TAG_NET,UUID_LOG +e.getMessage(),e);
				} catch (IllegalAccessException e) {
					Utils.logError(TAG_NET,UUID_LOG +e.getMessage(),e);
				}
			}
		}
	}

	/**
	 * Clean the message, removing the line breaks for the log
	 * 
	 * @param content
	 * @return
	 */
	private static String cleanMessage(String content) {
		// replaceAll treats the pattern as a regex that matches line feeds, so "a\nb" becomes
		// "ab"; carriage returns stay, and null yields an empty string.
		return content != null ? content.replaceAll("\n", "") : "";
	}

	public static UUID generateUUID() {
		return UUID.randomUUID();
	}
	
	/**
	 * True only when a default gallery base URL exists and url starts with it; any exception,
	 * including one from a null url, is logged and yields false.
	 */
	private static boolean isMedia(String url) {
		boolean result=false;
		try {
			if(GalleryUtils.getDefaultBaseUrl()!=null){
				result=url.startsWith(GalleryUtils.getDefaultBaseUrl());
			}
		}catch(NullPointerException e){
			Utils.logError("Errore nel capire se si tratta di un file multimediale", e);

		} catch (Exception e) {
			Utils.logError("Errore nel capire se si tratta di un file multimediale", e);
		}
		return result;

	}

}
