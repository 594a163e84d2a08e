/*
 * Sends a phonebook sync as one multipart POST and hands back the response stream. uploadPhonebook
 * adds every request parameter as a text part, the contact JSON gzipped into a "contactList" part,
 * and one thumbnail part per contact id, named by that contact's photo hash. It then posts the
 * request with expect-continue and a 120-second socket timeout. A 200 reply returns the response
 * body stream. Any other status stores the code under "errorCode" in shared preferences and
 * returns null, and every failure also returns null. The last POST is kept in a static field so
 * that cancelRequest can abort it.
 */
package it.ixdevex.timphonebook.downloader;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.downloader.util.InputStreamListenerInterface;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timphonebook.contact.LocalDatabaseHandler;
import it.ixdevex.timphonebook.utils.SharedApplication;
import it.ixdevex.timphonebook.utils.SharedPrefs;
import it.ixdevex.timphonebook.utils.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

public class UploaderPhonebook {

	/**
	 * Static, but assigned in the constructor, so it exists only after getInstance has run once.
	 */
	private static LocalDatabaseHandler localDatabaseHandler;
	/**
	 * Replaced by each uploadPhonebook call, so cancelRequest reaches only the most recent POST.
	 */
	private static HttpPost post;
	/**
	 * volatile so that the double-checked lock in getInstance publishes a fully built instance.
	 */
	private static volatile UploaderPhonebook instance = null;
	/**
	 * Keyed by url + "/" + file, as cancelRequestMulti builds the key.
	 */
	private static HashMap<String, HttpPost> postMultiUpload = new HashMap<String, HttpPost>();


	/**
	 * Relies on SharedApplication.INSTANCE already holding the application context.
	 */
	protected UploaderPhonebook() {
		localDatabaseHandler = new LocalDatabaseHandler(SharedApplication.INSTANCE.getApplicationContext());
	}

	/**************************************************************************************************
	 * Method for thread instantiation. Double check to avoid thread syncronization.
	 * @return UploaderPhonebook instance
	 **************************************************************************************************/
	public static UploaderPhonebook getInstance() {
		// The outer check avoids locking once the instance exists; the inner one stops two threads
		// that both passed the outer check from creating two instances.
		if (instance == null) {
			synchronized (UploaderPhonebook.class) {
				if(instance == null){
					instance = new UploaderPhonebook();
				}
			}
		}

		return instance;
	}

	public InputStream uploadPhonebook(String requestAddress, Dictionary<String, String> requestParams, String sb, String[] idsArray, InputStreamListenerInterface mListener) {

		HttpResponse response = null;
		HttpEntity r_entity = null;
		InputStream is = null;

		try {
			MultipartEntity reqEntity = new MultipartEntity();

			if (requestParams != null) {
				Enumeration<String> keys = requestParams.keys();
				while (keys.hasMoreElements()) {
					// A parameter that fails is logged and skipped, so the remaining parameters
					// still go into the request.
					try {
						String key = keys.nextElement();
						String val = requestParams.get(key);
						try {
							reqEntity.addPart(key, new StringBody(val));
						} catch (UnsupportedEncodingException e) {
							Utils.errorPB("uploadPhonebook() - Exception during adding Dictionary params into Entity", e);
						}
					} catch (Exception e) {
						Utils.errorPB("uploadPhonebook() - Exception during adding Dictionary params into Entity", e);
					}
				}
			}
			Utils.logPB("Starting compression json");
			byte[] jsonZipped = null;
			// A null sb, or a compression failure, leaves out the contactList part while the
			// request is still sent.
			if (sb != null) {
				try {
					jsonZipped = Utilities.compressUsingGZip(sb);
					JSONBody body =  new JSONBody(jsonZipped, mListener);
					if (body != null) {
						reqEntity.addPart("contactList", body);
					}
				} catch (IOException e) {
					Utils.errorPB("uploadPhonebook() - Exception while compressing JSON ", e);
				}
			}
			if (jsonZipped != null) {
				Utils.logPB("Compressed json size: " + jsonZipped.length);
			}

			if (idsArray != null) {
				for (int i = 0; i < idsArray.length; i++) {
					// Each part is named by the contact's photo hash, and its bytes are read only
					// when the entity is written.
					reqEntity.addPart(localDatabaseHandler.getPhotoHashOfContact(idsArray[i]), new ThumbnailBody(idsArray[i], mListener, localDatabaseHandler));
				}

				Utils.logPB("ADDED N° " + idsArray.length + " IMAGES TO MULTIPART");
			}

			post = new HttpPost(requestAddress);
			post.setEntity(reqEntity);
			HttpParams p = post.getParams(); // Parametri della connessione
			// Expect-continue lets the server refuse the request before the photo parts are sent;
			// SO_TIMEOUT is 120000 ms, that is two minutes without data.
			p.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, true);
			p.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 120000); 
			HttpClient httpClient = DownloadManager.generateTIMCloudHttpClient();
			Utils.logPB("Before execute request");
			response = httpClient.execute(post);
			Utils.logPB("uploadPhonebook HttpResponse: " + response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == 200) {
				r_entity = response.getEntity();
				// A failure while reading the response headers is only logged; the body stream is
				// still returned below.
				try {
					String responseString = null;
					Header contentTypeHeader = r_entity.getContentType(); 
					HeaderElement values[] = contentTypeHeader.getElements(); 
					for (int i = 0; values != null && i < values.length; i++) { 
						HeaderElement element = values[i]; 
						if (element.getName().equalsIgnoreCase("charset")) { 
							responseString = element.getValue(); 
						} 
					}

					int len = (int) r_entity.getContentLength();

				} catch(Exception e) {
					Utils.logPB("Exception: " + e.getMessage());
					Utils.errorPB("Errore while reading response header", e);
				}
				is = r_entity.getContent();

			} else {
				is = null;
				Utils.logPB("Uploader HttpResponse code is " + response.getStatusLine().getStatusCode());
				// null is also returned on exceptions, so this stored code is what tells a non-200
				// reply apart from a failure.
				SharedPrefs.getInstance().setInt("errorCode", response.getStatusLine().getStatusCode());

			}
		} catch (ClientProtocolException cpe) {
			// Every failure is logged and turned into a null return; nothing is thrown to the
			// caller.
			Utils.errorPB("Exception while sending message", cpe);
			is = null;
		} catch (IOException ioe) {
			Utils.errorPB("Exception while sending message", ioe);
			is = null;
		} catch (Exception e) {
			Utils.errorPB("Exception while sending message", e);
			is = null;
		} catch (Error e) {
			Utils.errorPB("Error while sending message", e);
			is = null;
		}

		return is;
	}

	public static void cancelRequest() {
		// Aborts the POST kept from the latest upload; before the first upload nothing happens.
		if (post != null) {
			post.abort();
		}
	}

	public static void cancelRequestMulti(String url, String file) {
		// For example, url "base" and file "a.jpg" give the key "base/a.jpg". The entry is aborted
		// and then removed, and an unknown key is ignored.
		String postKey = url + "/" + file;
		HttpPost postToDelete = postMultiUpload.get(postKey);
		if (postToDelete != null) {
			postToDelete.abort();
			postMultiUpload.remove(postKey);
		}
	}

}
