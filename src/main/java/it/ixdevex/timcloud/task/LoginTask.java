/*
 * Logs in to the web service on a background thread and reports the result to a Handler through
 * one Message that the task fills in step by step. The constructor stores trimmed credentials and
 * flags, and onPreExecute raises the DownloadManager timeout. doInBackground posts the credentials
 * and parses the XML reply through getUserId and fillMessage. onPostExecute restores the timeout
 * and passes the Message to the handler. In the Message, what holds the server response code, arg1
 * holds 1 on success, 0 on failure or a negative code, and obj holds the user id or an error text.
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

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;
import org.w3c.dom.Document;

public class LoginTask extends UserTask<Void, Void, Void> {

	private Context context = null;
	private Handler handler = null;

	public static final Header[] xmlContentTypeHeader = { new BasicHeader(
			"Content-Type", "text/xml; charset=UTF-8") };

	/**
	 * Reuses the XML Content-Type header and adds a gzip Accept-Encoding header, so the two arrays
	 * share the same first element.
	 */
	public static final Header gzippedXmlContentTypeHeader[] = { xmlContentTypeHeader[0],
			new BasicHeader("Accept-Encoding", "gzip") };
	
	public static final Header[] postContentTypeHeader = { new BasicHeader(
			"Content-Type", "application/x-www-form-urlencoded") };

	/**
	 * Pairs the form-encoded Content-Type header with the gzip Accept-Encoding header taken from
	 * gzippedXmlContentTypeHeader.
	 */
	public static final Header gzippedPostContentTypeHeader[] = { postContentTypeHeader[0],
		gzippedXmlContentTypeHeader[1] };
	
	private String username = null;
	private String password = null;
	private boolean doRetry = false;

	private boolean refreshToken = false;

	/**
	 * The single result carrier: doInBackground writes to it and onPostExecute delivers it, so
	 * every exit path must leave arg1 and obj set.
	 */
	private Message msg = new Message();

	public static final String LOG_TAG = "login";
	public static final String REMOTE_METHOD_KEY = "remote_method";

	/**
	 * A null username or password becomes an empty string here, so doInBackground never sees null
	 * and rejects the login through its empty check instead.
	 */
	public LoginTask(Handler handler, String username, String password, Context context, boolean doRetry, boolean refreshToken){
		 this.handler = handler;
		 this.context = context;
		 this.username = (username!=null)?username.trim():"";
		 this.password = (password!=null)?password.trim():"";

		 this.doRetry = doRetry;
		 this.refreshToken = refreshToken;
	}

	@Override
	public Void doInBackground(Void... params) {
		Utils.log(LOG_TAG, " tenta login per username:"+username);

		InputStream is = null;


		if(context == null){
			context = Utils.appContext;
		}
		
		// Empty credentials skip the network call entirely, leaving arg1 at 0 and obj set to the
		// generic error, or to an empty string when no context is available.
		if((username.trim().length() == 0) || (password.trim().length() == 0)){

			msg.arg1 = 0;

			if(context!=null)
				msg.obj = context.getString(R.string.logintask_errore_generico);
			else
				msg.obj = "";

			return null;
		}

		// With doRetry true the loop can run for retry values 1, 2 and 3, so up to three attempts;
		// otherwise it starts at 3 and makes a single attempt.
		int retry = doRetry ? 1 : 3;
		int code = -1;



		Dictionary<String,String> params2 = new Hashtable<String,String>();
		params2.put("username", username);
		params2.put("password", password);
		params2.put("clientVersion", Utils.CLIENT_VERSION);

		// The server receives the value Utils.getSha1 returns for username, password and client
		// version joined in that order, alongside the same three plain values.
		String clientAuthentication = Utils.getSha1(username+password+Utils.CLIENT_VERSION);

		params2.put("clientAuthentication", clientAuthentication);
		if(refreshToken){
			params2.put("refreshToken", "Y");
		}
		// Only a failure before a status code is read (code still -1) leads to another pass. Any
		// received status, even a non-200 status or a parse failure after a 200, sets code and
		// breaks at the bottom.
		while (retry <= 3) {
			try {

				String url = Utils.webServiceUrl();

				if("Esercizio".equalsIgnoreCase("Collaudo"))
				{
					url = url.replaceFirst("https:", "http:");
				}

			
				
				Utils.log(LOG_TAG, "Login URL="+url);

				HttpResponse res = DownloadManager.downloadWithPostSync(url, params2, null, null);

				code = res.getStatusLine().getStatusCode();

				if (code == HttpStatus.SC_OK) {
					Utils.log(LOG_TAG, "DownloadManager returned 200");
					is = res.getEntity().getContent();

					// getUserId returns the user id on success or the negative response code
					// string. If the text is not an integer (for example null when
					// parseLoginResponse failed), idUser falls back to -1 and arg1 becomes -1.
					String ret = getUserId(is);
					int idUser = -1;
					try{
						idUser = Integer.parseInt(ret);
					}catch(Exception e){
						idUser = -1;
					}
					if (idUser < 0) {

						msg.arg1 = idUser;

					} else {

						fillMessage(ret);

					}

					break;
				}else{
					Utils.log("GetStatusCode = " + code);
					retry++;
					fillMessage(null);
				}

			}catch (IOException ioe) {
				// These handlers overwrite arg1 and obj on each failed attempt, so the Message
				// keeps the error from the last attempt, and each one waits two seconds before the
				// next pass.
				Utils.logError(LOG_TAG, "Errore IO timesTried = " + retry, ioe);
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.logintask_errore_rete);
				Utils.log("LoginTask: download for " + Utils.webServiceUrl() + " failed (attempt " + retry + ")");
				SystemClock.sleep(2000);
			}catch (Exception e) {
				Utils.logError(LOG_TAG, "Errore Exception timesTried = " + retry, e);

				msg.arg1 = 0;
				if(context != null){
					msg.obj = context.getString(R.string.logintask_errore_generico);
				}

				Utils.log("LoginTask: download for " + Utils.webServiceUrl()
						+ " failed (attempt " + retry + ")");
				SystemClock.sleep(2000);

			}catch (Error e) {
				Utils.logError(LOG_TAG, "Errore Error timesTried = " + retry, e);

				Utils.log("LoginTask error "+e.toString());
				msg.arg1 = 0;
				if(context != null){
					msg.obj = context.getString(R.string.logintask_errore_generico);
				}

				Utils.log("LoginTask: download for " + Utils.webServiceUrl() + " failed (attempt " + retry + ")");
				SystemClock.sleep(2000);	
			}finally{
				Utils.log("LoginTask try to close inputstream");
				try{
					is.close();
				}catch(Exception e){
				}
			}

			// Example: an IOException on the first attempt with doRetry true leaves code at -1, so
			// retry goes 1→2 in this block and the request is sent again.
			if(code < 0){
				retry++;
			}else{
				break;
			}

		}


		return null;

	} 

	private void fillMessage(String ret) {

		// On failure, an error text already in obj (such as a network error from an earlier
		// attempt) is kept, and the generic text is used only when obj is empty.
		if ((ret == null) ||  (ret.trim().length() <= 0)) {

			msg.arg1 = 0;

			msg.obj = (msg.obj!=null)?msg.obj:context.getString(R.string.logintask_errore_generico);

		} else {
			msg.arg1 = 1;
			msg.obj = ret.trim();
		}

	}

	@Override
	public void onPreExecute(){
		Utils.log("Login Task init");
		// Raises the download timeout only while this task runs; onPostExecute sets it back to 1.
		DownloadManager.changeTimeout(4);
		super.onPreExecute();
	}

	@Override
	public void onPostExecute(Void a){
		DownloadManager.changeTimeout(1);
		if(handler!=null){
			// Calls handleMessage directly on the thread running onPostExecute rather than posting
			// to the handler's queue, so the handler gets this Message object itself.
			handler.handleMessage(msg);
		}
		Utils.log("Login Task end");
		super.onPostExecute(a);
	}

	@Override
	public void onCancelled(){
		Utils.log("Login Task cancelled");
		super.onCancelled();
	}

	/**
	 * Reads the responseCode attribute of the first result element and stores it in msg.what. A
	 * non-numeric value throws, which doInBackground catches as a generic error after code is
	 * already 200.
	 */
	private String getUserId(InputStream inputStream) throws Exception{

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		DocumentBuilder db = dbf.newDocumentBuilder();

		Document doc = db.parse(inputStream);

		doc.getDocumentElement().normalize();

		SharedPreferences prefs = context.getSharedPreferences("timcloud_prefs", 0);

		SharedPreferences.Editor e = prefs.edit();

		String responseCode = doc.getElementsByTagName("result").item(0).getAttributes().getNamedItem("responseCode").getNodeValue();
		Utils.log("login", "LoginTask - responseCode="+responseCode);
		int ret = Integer.valueOf(responseCode);

		msg.what = ret;

		if (ret >= 0) {

			ContactDbAdapter db2 = new ContactDbAdapter(context);

			String userId = null;

			try {

				db2.open();

				// parseLoginResponse receives the preferences editor, the Message and the open
				// database. The username and password are stored only if it returns without
				// throwing, because an exception jumps past the two put calls.
				userId = Utils.parseLoginResponse(context, doc, e, msg, db2);

				//SALVO I DATI DI AUTENTICAZIONE SOLO SE NON ABBIAMO FLUSSI DI ERRORE
				db2.putPreference("username", username);
				db2.putPreference("password", password);

			}catch(Exception ex){

			}finally{

				// The editor is committed even when parsing failed, so any values
				// parseLoginResponse already wrote to it are saved.
				if(e!=null){
					e.commit();
				}
				try{
					if(db2.isDbOpen()){
						db2.close();
					}

				}catch(Exception e2){


				}

			}

			// On success the returned string becomes the parsed user id, which may be null if
			// parsing threw.
			responseCode = userId;

		}else{
			// For negative codes, obj carries the server's description, and fillMessage is never
			// reached because doInBackground sets only arg1 for negative ids.
			String responseDescrption = AsyncTaskUtils.getResponseDescription(doc);

			msg.obj = responseDescrption;

			Utils.log("logintask return desc error: " + responseDescrption);

		}

		return responseCode;
	}

	/**
	 * Clears the stored credentials and token from both the database and the shared preferences,
	 * shows a notification and stops four background services by explicit class name. Each stage
	 * has its own try block, so a failure in one does not stop the next.
	 */
	private void manageEmptyLogin(int ret){

		ContactDbAdapter db = new ContactDbAdapter(context);

		try{

			db.open();

			db.removePreference("username");
			db.removePreference("password");
			db.removePreference("token");


		}catch(Exception e){

		}finally{
			try{
				db.close();
			}catch(Exception exc){

			}
		}

		try{
			SharedPreferences prefs = context.getSharedPreferences("timcloud_prefs", 0);

			SharedPreferences.Editor ed = prefs.edit();
			ed.remove("username");
			ed.remove("password");
			ed.remove("token");
			ed.commit();

		}catch(Exception e2){

		}

		try{
			Intent intent;
			long when = System.currentTimeMillis();
			// A ret of -20 makes the notification open the market details page with the
			// unsupported-version text. Any other value opens AppStart with the logged-out text.
			if(ret == -20){
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=it.ixdevex.timcloud"));
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
						Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			}else{
				intent = new Intent(context,AppStart.class);
			}

			intent.putExtra("isFromNotification", true);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
					0);
			String message = "";

			if(ret == -20){
				message = context.getString(R.string.logintask_unsupported_version);
			}else{
				message = context.getString(R.string.logintask_username_logged_out);
			}

			Notification notification = NotificationUtil.createNotification(context, contentIntent, 
					context.getString(R.string.app_name)+" - Attenzione!", message,
					R.drawable.ic_launcher);

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			notificationManager.notify(10000, notification);

			Intent intentServizio = new Intent();
			intentServizio.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.contact.ContactService");

			context.stopService(intentServizio);


			Intent intentServizio1 = new Intent();
			intentServizio1.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.synchro.SynchroService");

			context.stopService(intentServizio1);
			
			Intent intentMediaImportService = new Intent();
			intentMediaImportService.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.mediaimport.MediaImportService");

			context.stopService(intentMediaImportService);			

			Intent intentServizio2 = new Intent();
			intentServizio2.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.uploader.UploadService");

			context.stopService(intentServizio2);

		}catch(Exception e2){
			e2.printStackTrace();
		}

	}

}
