/*
 * Runs a login request in the background, reads the XML reply and reports the outcome to a Handler
 * through a single Message that every step writes into. doInBackground posts clientVersion, plus
 * refreshToken=Y when asked, to the given URL. It hands a 200 reply to getUserId, which records
 * msg.what, stores login data through Utils.parseLoginResponse into shared preferences and the
 * contact database, and returns either the user id or the negative code. fillMessage and the catch
 * blocks set arg1 and obj, and onPostExecute passes the Message to the handler. onPreExecute
 * raises the DownloadManager timeout and onPostExecute sets it back to 1, so the two bracket every
 * run.
 */
package it.ixdevex.timcloud.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.AppStart;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.contact.ContactDbAdapter;
import it.ixdevex.timcloud.task.utils.AsyncTaskUtils;
import it.ixdevex.timcloud.util.NotificationUtil;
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
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LoginTimPersonalTask extends UserTask<Void, Void, Void> {

	/**
	 * Receives msg in onPostExecute; may be null, in which case the result is dropped.
	 */
	private Handler handler;
	/**
	 * One Message per task; arg1, obj and what keep values from earlier attempts, so fillMessage
	 * can reuse an error text already stored in obj.
	 */
	private Message msg = new Message();
	private String url;
	private Context context;
	private boolean doRetry;
	private boolean refreshToken;

	/**
	 * Content-Type header sets that callers pass to DownloadManager; each array is built from
	 * elements of the ones declared above it, so this declaration order must be kept.
	 */
	public static final Header[] xmlContentTypeHeader = {
			new BasicHeader("Content-Type", "text/xml; charset=UTF-8")
	};

	public static final Header[] gzippedXmlContentTypeHeader = {
			xmlContentTypeHeader[0],
			new BasicHeader("Accept-Encoding", "gzip")
	};

	public static final Header[] postContentTypeHeader = {
			new BasicHeader("Content-Type","application/x-www-form-urlencoded")
	};

	/**
	 * Reuses the form Content-Type and the Accept-Encoding header from
	 * gzippedXmlContentTypeHeader, giving two headers.
	 */
	public static final Header[] gzippedPostContentTypeHeader = {
			postContentTypeHeader[0],
			gzippedXmlContentTypeHeader[1]
	};

	public static final String LOG_TAG = "login";
	
	public static final String REMOTE_METHOD_KEY = "remote_method";
	
	/**
	 * A null URL becomes "", and any other URL is trimmed, so doInBackground never sees null.
	 */
	public LoginTimPersonalTask(Handler handler, String url, Context ctx, boolean retry, boolean refreshToken) {
		this.handler = handler;
		this.context = ctx;
		if (url != null)
			this.url = url.trim();
		else
			this.url = "";
		
		this.doRetry = retry;
		this.refreshToken = refreshToken;
	}

	/**
	 * The loop ends as soon as any HTTP status is read, because responseCode keeps that value;
	 * only exceptions thrown before the status is known lead to another attempt. Example with
	 * retry: tries=1, an IOException makes it 2 and the loop repeats, up to a third attempt.
	 * Without retry: tries=3, one failure makes it 4 and the loop stops.
	 */
	@Override
	public Void doInBackground(Void... Void) {
		Utils.log(LOG_TAG, " tenta login per username:" + url);
		int maxtries = 3;
		int tries = maxtries;
		InputStream is = null;
		// Falls back to the application context so that getString and getUserId have a context.
		if (context == null) {
			context = Utils.appContext;
		}
		int responseCode = -1;
		// con retry si fanno fino a maxtries tentativi, altrimenti uno solo
		if (doRetry) 
			tries = 1; 

		Dictionary<String, String> pars = new Hashtable<String, String>();
		pars.put("clientVersion",Utils.CLIENT_VERSION);
		if(refreshToken) {
			pars.put("refreshToken","Y");
		}
		while (tries <= maxtries) {
			try {
				String url = this.url;
				if("Esercizio".equalsIgnoreCase("Collaudo")) {
					url = url.replaceFirst("https:", "http:"); 
				}

				Utils.log(LOG_TAG, "Login URL="+url);
				
				// Sent with no extra headers, unlike the static header sets above.
				HttpResponse response = DownloadManager.downloadWithPostSync(url, pars,null, null);
				responseCode = response.getStatusLine().getStatusCode();
				if(responseCode == HttpStatus.SC_OK) {
					Utils.log(LOG_TAG, "DownloadManager returned 200");
					is = response.getEntity().getContent();
					String userId = getUserId(is);
					// mappatura di ritorno dal server
					int ret = -1;
					// A null or non-numeric user id leaves ret at -1; a negative code such as
					// "-20" becomes ret=-20 and goes to arg1 as is, with obj already set by
					// getUserId.
					try {ret = Integer.parseInt(userId);} catch (Exception e){}
					if (ret < 0){
						msg.arg1 = ret;
					} else {
						fillMessage(userId);
					}
				} else {
					// A non-200 status is not retried, since responseCode is now non-negative;
					// fillMessage(null) sets arg1=0 and keeps any earlier error text.
					Utils.log("GetStatusCode = "+responseCode);
					tries++;
					fillMessage( null);
				}
			} catch (IOException ioe) {
				Utils.logError(LOG_TAG, "Errore IO timesTried = "+tries, ioe);
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.logintask_errore_rete);
				Utils.log("LoginTask: download for "+Utils.webServiceUrl()+" failed "+"(attempt "+tries+")");
				
				// Wait a bit before retrying
				SystemClock.sleep(2000);
				tries++;
			} catch (java.lang.Exception ex) {
				Utils.logError(LOG_TAG, "Errore Exception timesTried = "+tries, ex);
				msg.arg1 = 0;
				if (context != null) {
					msg.obj = context.getString(R.string.logintask_errore_generico);
				}
				Utils.log("LoginTask: download for "+Utils.webServiceUrl()+" failed "+"(attempt "+tries+")");
				
				// Wait a bit before retrying
				SystemClock.sleep(2000);
				tries++;
				
			} catch(Error err){
				Utils.logError(LOG_TAG, "Errore Error timesTried = "+tries, err);
				Utils.log("LoginTask error "+ err.toString());
				msg.arg1 = 0;
				if (context != null) {
					msg.obj = context.getString(R.string.logintask_errore_generico);
				}
				Utils.log("LoginTask: download for "+Utils.webServiceUrl()+" failed "+"(attempt "+tries+")");
				
				// Wait a bit before retrying
				SystemClock.sleep(2000);
				tries++;
			} finally {
				// When no body was obtained, is is null and close throws, which the empty catch
				// absorbs.
				Utils.log("LoginTask try to close inputstream");
				try {
					is.close();
				} catch (Exception ex) {
				}
			} 
			if(responseCode >= 0 || tries > 3) {
				break;
			}
		}
		return null;
	}

	/**
	 * A non-blank result gives arg1=1 and the trimmed id in obj; otherwise arg1=0 and obj keeps a
	 * previous message, or gets the generic error text.
	 */
	private void fillMessage(String result) {
		if (result != null && result.trim().length() > 0) { // c'e il userid
			msg.arg1 = 1;
			msg.obj = result.trim();
		} else {
			msg.arg1 = 0;
			msg.obj = msg.obj != null ? msg.obj : context.getString(R.string.logintask_errore_generico);
		}
	}

	@Override
	public void onPreExecute() {
		Utils.log("Login Task init");
		DownloadManager.changeTimeout(4);
		super.onPreExecute();
	}

	@Override
	public void onPostExecute(Void res) {
		DownloadManager.changeTimeout(1);
		if(handler!=null) {
			handler.handleMessage(msg);
		}
		
		Utils.log("Login Task end");
		super.onPostExecute(res);
	}

	@Override
	public void onCancelled() {
		Utils.log("Login Task cancelled");
		super.onCancelled();
	}

	/**
	 * Expects a result element whose responseCode attribute holds an integer; a missing node or
	 * attribute throws a NullPointerException out to doInBackground.
	 */
	private String getUserId(InputStream fis) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// A document declaring a DOCTYPE is rejected when the parser supports this feature;
			// otherwise parsing continues without it.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// il parser non supporta la feature
		}
		DocumentBuilder db = dbf.newDocumentBuilder();

		Document doc = db.parse(fis);
		doc.getDocumentElement().normalize();

		SharedPreferences pref = context.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		String newUserId = null;
		NodeList resultList = doc.getElementsByTagName("result");
		Node firstResultNode = resultList.item(0);
		NamedNodeMap attributes = firstResultNode.getAttributes();
		Node resultAttr = attributes.getNamedItem("responseCode");
		String res = resultAttr.getNodeValue();

		Utils.log(LOG_TAG, "LoginTask - responseCode="+res);
		
		int responseCode = Integer.valueOf(res);
		// msg.what carries the server code for every parsed reply, success or error.
		msg.what = responseCode;

		// con responseCode >= 0 si restituisce lo userid, altrimenti il responseCode
		if (responseCode >= 0) {
			ContactDbAdapter dbAdapter = new ContactDbAdapter(context);
			try {
				dbAdapter.open();
				
				// parseLoginResponse receives msg and the editor as well, so it can write into
				// both; any exception leaves newUserId null.
				newUserId = Utils.parseLoginResponse(context, doc, editor, msg, dbAdapter);
			} catch(Exception ex) {	
				// errore ignorato, lo userid resta null
			} finally {
				// Commits whatever was placed in the editor, even when parsing failed partway.
				if (editor != null) {
					editor.commit();	
				}
				try {
					 if(dbAdapter.isDbOpen()) {
				        	dbAdapter.close();
				      }
				} catch (Exception e) {
				}
			}
			// On success the caller gets the user id; on error it gets the negative code string
			// unchanged.
			res = newUserId;
		} else {
			String error = AsyncTaskUtils.getResponseDescription(doc);
			msg.obj = error;

			Utils.log("logintask return desc error: " + error);
		}
		return res;
	}


	@SuppressWarnings("unused")
	private void manageEmptyLogin(int ret) {
    	ContactDbAdapter dbadapter = new ContactDbAdapter(context);
    	 
    	try {
			dbadapter.open();
			dbadapter.removePreference("username");
			dbadapter.removePreference("password");
			dbadapter.removePreference("token");
    	} catch (Exception e) {
    	} finally {
    		try {
        		dbadapter.close();
        	} catch (Exception e) {
        	}
    	}
		try {
			
			SharedPreferences pref = context.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.remove("username");
			editor.remove("password");
			editor.remove("token");
			editor.commit();
		} catch (Exception e) {
			
		}
		
		try {
		
			// logout
        	long when = System.currentTimeMillis();
		    PendingIntent contentIntent;
		    Intent notificationIntent;
		    // Code -20 opens the store page and shows the unsupported-version text; any other code
		    // opens AppStart and shows the logged-out text.
		    if(ret== -20){
		    	notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=it.ixdevex.timcloud"));
		    	notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		    } else {
		    	notificationIntent = new Intent(context, AppStart.class);
		    }
		    notificationIntent.putExtra("isFromNotification", true);
		    contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		    // A fixed ID, so a later notification replaces this one rather than adding another.
		    int notifyID = 10000;
		    
		    String text = "";
		    if(ret== -20){
		    	 text = context.getString(R.string.logintask_unsupported_version);
		    }else{
		    	 text = context.getString(R.string.logintask_username_logged_out);
		    }
			Notification notification = NotificationUtil.createNotification(context,
		    		contentIntent, 
		                context.getString(R.string.app_name) + " - Attenzione!",
		                text, R.drawable.ic_launcher);
		    
		    NotificationManager mNotificationManager =
		            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		       mNotificationManager.notify(notifyID, notification);
        	
	     // Stop ContactService
	        Intent contactServiceIntent = new Intent();
	        contactServiceIntent.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.contact.ContactService");
	        context.stopService(contactServiceIntent);
	        // Stop Synchro
	        Intent localContentObserverService = new Intent();
	        localContentObserverService.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.synchro.SynchroService");
	        context.stopService(localContentObserverService);
	        
	        // Stop MediaImportService
	        Intent mediaImportServiceIntent = new Intent();
	        mediaImportServiceIntent.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.mediaimport.MediaImportService");
	        context.stopService(mediaImportServiceIntent);
	        
	        //Stop UploadService
	        Intent uploadServiceIntent = new Intent();
	        uploadServiceIntent.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.uploader.UploadService");
	        context.stopService(uploadServiceIntent);
		
		} catch (Exception e1) {
			
			e1.printStackTrace();
		}
	}
}
