/*
 * Posts the trimmed username and password, a client version and a SHA-1 digest of the three to the
 * SIM-list service. It then parses the XML reply and reports the outcome to a Handler through one
 * Message. doInBackground runs the request; getSimList turns a 200 body into a list while storing
 * credentials and the list; fillMessage folds that list, or its absence, into the message. The
 * Message is shared by all these steps and delivered only in onPostExecute, so the last values
 * written to arg1, what and obj are what the handler sees.
 */
package it.ixdevex.timcloud.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.TIMCloudApplication;
import it.ixdevex.timcloud.contact.ContactDbAdapter;
import it.ixdevex.timcloud.task.utils.AsyncTaskUtils;
import it.ixdevex.timcloud.util.UserTask;
import it.ixdevex.timcloud.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;
import org.w3c.dom.Document;

public class UserSIMTask extends UserTask<Void, Void, Void> {
	
	public static final String LOG_TAG = "UserSIMTask";
	public static final String REMOTE_METHOD_KEY = "remote_method";
	private boolean doRetry;
	private boolean refreshToken;
	private String username;
	private String password;
	private Context context;
	/**
	 * Filled in place by doInBackground, getSimList and fillMessage. arg1 is 1 on success and 0 on
	 * failure, what carries the server's responseCode, and obj holds the SIM list or an error
	 * text.
	 */
	private Message msg = new Message();
	private Handler handler = null;

    /**
     * Filled by the static block below. The gzipped variants reuse the same Content-Type header
     * object at index 0 and add a single Accept-Encoding: gzip header at index 1.
     */
    public static final Header[] xmlContentTypeHeader = new Header[1];
    public static final Header[] gzippedXmlContentTypeHeader = new Header[2];
    public static final Header[] postContentTypeHeader = new Header[1];
    public static final Header[] gzippedPostContentTypeHeader = new Header[2];

	static {
		xmlContentTypeHeader[0] = new BasicHeader("Content-Type", "text/xml; charset=UTF-8");
		gzippedXmlContentTypeHeader[1] = new BasicHeader("Accept-Encoding", "gzip");
		gzippedXmlContentTypeHeader[0] = xmlContentTypeHeader[0];
		postContentTypeHeader[0]= new BasicHeader("Content-Type", "application/x-www-form-urlencoded");
		gzippedPostContentTypeHeader[0] = postContentTypeHeader[0];
		gzippedPostContentTypeHeader[1] = gzippedXmlContentTypeHeader[1];
	}
	
	public UserSIMTask(Handler handler, String username, String password, Context context) {
		this.handler = handler;
		this.context = context;
		// Null credentials become empty strings, so the emptiness check in doInBackground rejects
		// them without a NullPointerException.
		this.username = null != username ? username.trim() : "";
		this.password = null != password ? password.trim() : "";
		this.doRetry = false;
		this.refreshToken = false;
	}

	@Override
	public Void doInBackground(Void... params) {
		Utils.log(LOG_TAG, " recupero la lista delle sim per username: "+username);
		InputStream is = null;
		
		// Falls back to the application context so the string resources and preferences used below
		// still resolve when the caller passed null.
		if (context == null)
			context = Utils.appContext;
		
		// A blank username or password ends the task before any network call, leaving arg1 = 0 and
		// the generic error text, or an empty string when there is no context.
		if(   this.username.trim().length()==0
		   || this.password.trim().length()==0)  {
			
			msg.arg1 = 0;
			if (context != null)
				msg.obj = context.getString(R.string.logintask_errore_generico);
			else
				msg.obj = "";
			
			return null;
		}
		
	
		
		// The loop returns after any pass that records a response code or pushes the counter past
		// 3. Starting at 3 therefore allows exactly one attempt; starting at 1 would allow up to
		// three, and only when connection-level failures occur.
		int timesTried = 3;
		if (doRetry)
			timesTried = 1;
		
		int responseCode = -1;

        Dictionary<String, String> requestParams = new Hashtable<String, String>();

        requestParams.put("username", this.username);
        requestParams.put("password", this.password);
        requestParams.put("clientVersion", Utils.CLIENT_VERSION);

        // Example: for username "mario" and password "pw", the digest covers "mariopw" followed by
        // Utils.CLIENT_VERSION, all three of which are also sent in plain form.
        String auth_message = Utils.getSha1(this.username + this.password + Utils.CLIENT_VERSION);
        requestParams.put("clientAuthentication", auth_message);

		if (refreshToken) {
			requestParams.put("refreshToken", "Y");
		}

		while (timesTried <= 3) {

            try {

                String webserviceSIMListAddress = Utils.webServiceDCAUrl();
                if ("Esercizio".equalsIgnoreCase("Collaudo"))
                    webserviceSIMListAddress = webserviceSIMListAddress.replaceFirst("https:", "http:");
                Utils.log(LOG_TAG,"Login URL="+webserviceSIMListAddress);
                HttpResponse response = DownloadManager.downloadWithPostSync(webserviceSIMListAddress, requestParams, null, null);
                responseCode = response.getStatusLine().getStatusCode();
                if (responseCode == 200) {
                    Utils.log(LOG_TAG,"DownloadManager returned 200");
                    is = response.getEntity().getContent();
                    // getSimList returns null on a negative responseCode or a swallowed parsing
                    // failure, and fillMessage then reports an error. On success fillMessage
                    // replaces the string obj set by getSimList with the ArrayList itself.
                    ArrayList<String> simList = getSimList(is);
                    fillMessage(simList);
                } else {
                    Utils.log("GetStatusCode = "+ responseCode);
                    timesTried++;
                    fillMessage(null);
                }
            } catch (IOException ioe) {
                Utils.logError(LOG_TAG, "Errore IO timesTried = " + timesTried, ioe);
                msg.arg1 = 0;
                msg.obj = context.getString(R.string.logintask_errore_rete);
                Utils.log("LoginTask: download for "+ Utils.webServiceUrl() + " failed (attempt " + timesTried + ")");
                SystemClock.sleep(2000L);
                timesTried++;

            } catch (Exception e) {
                // Also reached when the reply lacks a result element or a responseCode attribute,
                // because the chained lookups in getSimList then throw.
                Utils.logError(LOG_TAG, "Errore Exception timesTried = " + timesTried, e);
                msg.arg1 = 0;
                if (context != null)
                    msg.obj = context.getString(R.string.logintask_errore_generico);
                Utils.log("LoginTask: download for "+ Utils.webServiceUrl() + " failed (attempt " + timesTried + ")");
                SystemClock.sleep(2000L);
                timesTried++;

            } catch (Error e) {
                Utils.logError(LOG_TAG, "Errore Error timesTried = " + timesTried, e);
                Utils.log("LoginTask error " + e.toString());
                msg.arg1 = 0;
                if (context != null)
                    msg.obj = context.getString(R.string.logintask_errore_generico);

                Utils.log("LoginTask: download for "+ Utils.webServiceUrl() + " failed (attempt " + timesTried + ")");
                SystemClock.sleep(2000L);
                timesTried++;

            } finally {
                Utils.log("LoginTask try to close inputstream");
                // If no body was opened, is is still null and close throws; the empty catch
                // absorbs that as well as real close failures.
                try {
                    is.close();
                } catch (Exception e) {
                }
            }

			if (responseCode >= 0 || timesTried > 3)
				return null;
		}
		return null;
	}

	private void fillMessage(ArrayList<String> simList)
	{
		if(null!=simList)
		{
			msg.arg1 = 1;
			msg.obj =  simList;
		}
		else
		{
			msg.arg1 = 0;
			// Keeps an error text already in obj, such as the server description set for a
			// negative code, and falls back to the generic text only when obj is empty.
			msg.obj = msg.obj!=null? msg.obj : context.getString(R.string.logintask_errore_generico);
		}
	}
	@Override
	public void onPreExecute() {
		Utils.log("Login Task init");
		DownloadManager.changeTimeout(4);
		super.onPreExecute();
	}

	@Override
	public void onPostExecute(Void result) {
		DownloadManager.changeTimeout(1);
		// handleMessage is called directly rather than through sendMessage, so the handler runs
		// inside this callback with the shared Message.
		if (handler != null)
			handler.handleMessage(msg);
		Utils.log("Login Task end");
		super.onPostExecute(result);
	}

	@Override
	public void onCancelled() {
		Utils.log("Login Task cancelled");
		super.onCancelled();
	}
	
	private ArrayList<String> getSimList(InputStream is) throws Exception{
		
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// the platform parser does not support this feature
		}
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(is);
		doc.getDocumentElement().normalize();
		// The editor is passed to the response parser and always committed in the finally block,
		// even if parsing fails partway.
		SharedPreferences settings = context.getSharedPreferences("timcloud_prefs", 0);
		SharedPreferences.Editor settingsEditor = settings.edit();
		String responseCode = doc.getElementsByTagName("result").item(0).getAttributes().getNamedItem("responseCode").getNodeValue();
		Utils.log(LOG_TAG, "LoginTask - responseCode="+responseCode);
		ArrayList<String> simList = null;
		// A non-numeric code throws NumberFormatException here, which doInBackground reports as a
		// generic error.
		msg.what = Integer.valueOf(responseCode);
		if(msg.what >=0){
			ContactDbAdapter cda =  new ContactDbAdapter(context);
			try {
				cda.open();

				simList = Utils.parseLoginDCAResponse(
						context, 
						doc, 
						settingsEditor,
						msg, 
						cda);
				// Any exception in this block is swallowed. If the parser itself failed, simList
				// stays null and the caller reports an error.
				cda.putPreference("username",username);
				cda.putPreference("password",password);
				cda.putPreference("simList",Utils.convertToString(simList));
				
				TIMCloudApplication.getInstance().unsetSelectedPhoneNumber();
				
				
				msg.obj = Utils.convertToString(simList);
				

			} 
			catch (Exception e) {
			} 
			finally{

				if (settingsEditor != null)
					settingsEditor.commit();
				try
				{
					
					// Closes only an adapter whose open succeeded.
					if (cda.isDbOpen())
						cda.close();
				}
				catch(Exception e)
				{
				
				}
			}
		}
		else
		{
			String responseDescrption=AsyncTaskUtils.getResponseDescription(doc);			
			msg.obj = responseDescrption;
			Utils.log("logintask return desc error: "+responseDescrption);

		}
		return simList;
	}
}
