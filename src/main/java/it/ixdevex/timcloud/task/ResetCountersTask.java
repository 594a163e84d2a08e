/*
 * Resets one named counter through the UserSrv resetCounters service, copies the counter values in
 * the reply into the app's SharedPreferences, and reports success or failure through a single
 * Message. The constructor fetches the token. doInBackground rejects a blank counter name, adds a
 * timestamp from the device clock and posts the request, making up to three attempts. On HTTP 200,
 * readResult parses the XML, stores the counters when the code is "0", and returns whether it was
 * "0"; fillMessage then turns that boolean into arg1. onPostExecute queues the Message on the
 * handler with sendMessage.
 */
package it.ixdevex.timcloud.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.task.utils.AsyncTaskUtils;
import it.ixdevex.timcloud.util.UserTask;
import it.ixdevex.timcloud.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResetCountersTask extends UserTask<Void, Void, Void> {

	private String token;
	private Handler handler = null;
	private Message msg = new Message();
	private Context context;
	/**
	 * Name of the counter sent as the counter parameter; it must not be null, because
	 * doInBackground calls trim on it.
	 */
	private String type;
	
	
	
	public ResetCountersTask(Handler h, Context c, String type){
		handler = h;
		context = c;
		token = "";
		try {
			token = AuthenticationProxy.getSimpleToken();
		} catch (AuthenticationException e) {
			// On failure the token stays empty and is still sent in the URL and body.
			Utils.logError("Errore durante il reperimento del token", e);
		}
		
		this.type = type;
	}

	@Override
	public Void doInBackground(Void... params) 
	{
		String server_url = Utils.cloudBaseUrlHttps() + token + "/resources/UserSrv/resetCounters";
		if("Esercizio".equalsIgnoreCase("Collaudo")){
			server_url = server_url.replaceFirst("https:", "http:");
		}
		
		Dictionary<String, String> downloaderDictionary = new Hashtable<String, String>();
		downloaderDictionary.put("token", token);
		
		// A blank type sends nothing: for example "  " trims to length 0, and the caller gets arg1
		// 0 with the generic error. When the request is sent, the untrimmed value is what goes
		// out.
		if (type.trim().length()!=0) {
			downloaderDictionary.put("counter", type);
			
			long timeMillis = System.currentTimeMillis();
			Date d = new Date(timeMillis);
			// The timestamp uses the device's default time zone and locale, with a 24-hour clock
			// and no zone marker, so the server receives local wall-clock time.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String currentTime = formatter.format(d);
			
			downloaderDictionary.put("timestamp", currentTime);
			
			int status=-1;
			int num_tries = 3;
			// Same retry rule as the comment below: a network failure with no status retries while
			// try_counter is at most 3, so there are at most three attempts and two 2 s pauses
			// before the last failure.
			int try_counter = 1;
			InputStream is = null;

			// Retry only while no HTTP status has been received
			do {
				try {
					HttpResponse ist = DownloadManager.downloadWithPostSync(
							server_url, downloaderDictionary, 
							LoginTask.gzippedPostContentTypeHeader, null);
					status = ist.getStatusLine().getStatusCode();
					if (status == 200) {
						HttpEntity hEntity = ist.getEntity();
						is = hEntity.getContent();
						// When the result is false, readResult has already put the server's
						// description in msg.obj; fillMessage then sets arg1 and adds a fallback
						// text only if obj is still empty.
						boolean res = readResult(is);
						fillMessage(res);
					} else {
						msg.arg1 = 0;  
						msg.obj = context.getString(R.string.generic_action_error);
					}
				} catch (IOException e) {
					Utils.log("error" + e.toString());
					msg.arg1 = 0;
					msg.obj = context.getString(R.string.generic_action_errore_rete);
					SystemClock.sleep(2000);
				} catch (Exception e) {
					Utils.log("error" + e.toString());
					msg.arg1 = 0;
					msg.obj = context.getString(R.string.generic_action_error);
					SystemClock.sleep(2000);
				} finally {
					try {
						is.close();
					} catch (Exception e) {
					}
				}
				try_counter += 1;
			} while (status < 0 && try_counter <= num_tries);
		}
		else {
			msg.arg1 = 0;
			msg.obj = context.getString(R.string.generic_action_error);
		}

		return null;
	}

	@Override
	public void onPreExecute() {
		Utils.log("resetCounters init");
		super.onPreExecute();
	}

	@Override
	public void onPostExecute(Void result) {
		// sendMessage queues msg on the handler's looper, so the caller processes it after
		// onPostExecute returns.
		handler.sendMessage(msg);
		Utils.log("resetCounters end");
		super.onPostExecute(result);
	}
	
	@Override
	public void onCancelled() {
		Utils.log("resetCounters cancelled");
		super.onCancelled();
	}

	/**
	 * On success only arg1 changes and obj is left as it is. On failure an existing obj, normally
	 * the server's description, is kept, and the data-unavailable text is used only when obj is
	 * null.
	 */
	private void fillMessage(boolean ok) {
		if (ok) {
			msg.arg1 = 1;
		} else {
			msg.arg1 = 0;
			msg.obj = msg.obj != null ? msg.obj : context.getString(R.string.getcontentformetask_dati_non_disponibili);
		}
	}

	/**
	 * Returns true only when the responseCode of the first result element is "0". Any other code
	 * fills msg from the server description and returns false, and a missing element or attribute
	 * throws to doInBackground.
	 */
	private boolean readResult(InputStream is) throws Exception {
		String resMsg = null;
		Document doc = null; 
		boolean result = true;
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Refuse DOCTYPE declarations where the parser supports it
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(is);
			doc.getDocumentElement().normalize();
			NodeList resList = doc.getElementsByTagName("result");
			Node n = resList.item(0);
			NamedNodeMap nnm = n.getAttributes();
			Node nCode = nnm.getNamedItem("responseCode");
			resMsg = nCode.getNodeValue();
			Utils.log("resetCounters filtro=" + type + ", responseCode = " + resMsg);
			if (!resMsg.equals("0")) {
				msg.arg1 = 0;
				msg.obj = AsyncTaskUtils.getResponseDescription(doc);
				result = false;
				// For codes -10, -2 and -4 DownloadManager.manageTokenExpired is also run, posted
				// to the main looper because this code runs inside doInBackground.
				if (resMsg.equals("-10") || resMsg.equals("-2") || resMsg.equals("-4")) {
					Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable() {
						@Override
						public void run() {
							DownloadManager.setContext(context);
							DownloadManager.manageTokenExpired();
						}
					});
				}
			} else {
				
				// On success, each counter present in the reply is copied to the private
				// timcloud_prefs store, under a key equal to its tag name.
				SharedPreferences prefs = context.getSharedPreferences("timcloud_prefs", 
						Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				
				NodeList nlList = doc.getElementsByTagName("friendsCounter");
				Node nValue;
				// Each counter is read from the text of its first matching element, and a failure
				// for one counter does not stop the others. For example,
				// <likesCounter>7</likesCounter> stores 7, while <likesCounter/> has no child
				// node, so the null read throws inside the local try and is skipped.
				if (nlList != null && nlList.getLength() > 0) {
					String num;
					try {
						nValue = nlList.item(0).getChildNodes().item(0);
						num = nValue.getNodeValue();
						// An empty or non-numeric value, or one outside the int range, throws
						// NumberFormatException here and leaves that counter's stored value
						// unchanged.
						int temp = Integer.valueOf(num);
						edit.putInt("friendsCounter", temp);
					} catch(Exception e) {
					}
				}
				nlList = doc.getElementsByTagName("givenItemsCounter");
				if (nlList != null && nlList.getLength() > 0) {
					String num;
					try {
						nValue = nlList.item(0).getChildNodes().item(0);
						num = nValue.getNodeValue();
						int temp = Integer.valueOf(num);
						edit.putInt("givenItemsCounter", temp);
					} catch(Exception e) {
					}
				}
				nlList = doc.getElementsByTagName("likesCounter");
				if (nlList != null && nlList.getLength() > 0) {
					String num;
					try {
						nValue = nlList.item(0).getChildNodes().item(0);
						num = nValue.getNodeValue();
						int temp = Integer.valueOf(num);
						edit.putInt("likesCounter", temp);
					} catch(Exception e) {
					}
				}
				nlList = doc.getElementsByTagName("registeredCounter");
				if (nlList != null && nlList.getLength() > 0) {
					String num;
					try {
						nValue = nlList.item(0).getChildNodes().item(0);
						num = nValue.getNodeValue();
						int temp = Integer.valueOf(num);
						edit.putInt("registeredCounter", temp);
					} catch(Exception e) {
					}
				}
				nlList = doc.getElementsByTagName("wantedCounter");
				if (nlList != null && nlList.getLength() > 0) {
					String num;
					try {
						nValue = nlList.item(0).getChildNodes().item(0);
						num = nValue.getNodeValue();
						int temp = Integer.valueOf(num);
						edit.putInt("wantedCounter", temp);
					} catch(Exception e) {
					}
				}
				nlList = doc.getElementsByTagName("whatsNewCounter");
				if (nlList != null && nlList.getLength() > 0) {
					String num;
					try {
						nValue = nlList.item(0).getChildNodes().item(0);
						num = nValue.getNodeValue();
						int temp = Integer.valueOf(num);
						edit.putInt("whatsNewCounter", temp);
					} catch(Exception e) {
					}
				}
				
				// commit writes every put value in one synchronous write; counters missing from
				// the reply keep their previous values.
				edit.commit();
			}
		}
		catch(Exception e)
		{
			throw e;
		}
		return result;
	}
}
