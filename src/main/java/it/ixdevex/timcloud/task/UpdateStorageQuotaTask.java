/*
 * Fetches the user's storage usage and limit from the cloud service on a background thread. It
 * stores both raw byte counts in the timcloud_prefs preferences and turns the free space into a
 * short KB, MB or GB label. doInBackground posts the token and hands a 200 response to readResult,
 * which parses the XML and calls fillMessage. Every path writes its outcome into the shared msg
 * field, with arg1 1 for success and 0 for failure. onPostExecute then passes that msg to the
 * handler, so the handler only sees a result once doInBackground has finished.
 */
package it.ixdevex.timcloud.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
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
import java.util.Dictionary;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * UpdateStorageQuotaTask
 * 
 * Task di aggiornamento storage 
 * 
 */

public class UpdateStorageQuotaTask extends	UserTask<Void, Void, Void> {

	/**
	 * Receives msg in onPostExecute through a direct handleMessage call, not through its message
	 * queue.
	 */
	private Handler handler = null;
	/**
	 * The one result message, written by doInBackground, readResult and fillMessage; whatever was
	 * written last before onPostExecute is what the handler gets.
	 */
	private Message msg = new Message();
	private Context context;
	private String token;

	/**
	 * Costruttore di classe
	 * 
	 * @param handler	- handler sul quale pubblicare il risultato
	 * @param con	- Context di riferimento
	 * 
	 */
	public UpdateStorageQuotaTask(Handler handler, Context con) {
		super();
		this.handler = handler;
		this.context = con;
		// Starts empty so that, if getSimpleToken throws, the URL and the token parameter are
		// built with an empty token rather than null.
		this.token = "";

		try {
			this.token = AuthenticationProxy.getSimpleToken();
		} catch (AuthenticationException e) {
			Utils.logError("Errore durante il reperimento del token", e);
		}
	}

	/*
	 * Metodo per la gestione della Task
	 */
	@Override
	public Void doInBackground(Void... unused) {
		String url = Utils.cloudBaseUrlHttps() + token + "/resources/UserSrv/getStorageQuota";
		if ("Esercizio".equalsIgnoreCase("Collaudo"))
			url = url.replaceFirst("https:", "http:");
		
		Dictionary<String, String > params_values = new Hashtable<String, String>();
		params_values.put("token", token);
		
		// res stays -1 until a status code is read, and the loop ends as soon as it is set. Only a
		// failure before the status line is obtained leads to another try, with at most 3 tries in
		// all.
		int res = -1;
		int numberTry = 1;
		InputStream is = null;
		do {
			try {
				HttpResponse result = DownloadManager.downloadWithPostSync(url, params_values, LoginTask.gzippedPostContentTypeHeader, null);
				res = result.getStatusLine().getStatusCode();
				// Any status other than 200 ends the task at once, without retrying.
				if (res == 200) {
					HttpEntity entity = result.getEntity();
					is = entity.getContent();
					readResult(is);
				} else  {
					msg.arg1 = 0;
					msg.obj = context.getString(R.string.generic_action_error);
					return null;
				}
			} catch (IOException ioe) {
				Utils.log("error" + ioe.toString());
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.generic_action_errore_rete);
				// Waits 2 seconds before the next try; if all 3 tries fail this way, msg keeps the
				// network error.
				SystemClock.sleep(2000);
				numberTry++;
			} catch (Exception e) {
				Utils.log("error" + e.toString());
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.generic_action_error);
				SystemClock.sleep(2000);
				numberTry++;
			} finally {
				try {
					is.close();
				} catch (Exception e) {
				}
			}

			// Once a status code was read, a later failure inside readResult still ends the loop,
			// leaving the generic error in msg.
			if (res >= 0)
				break;
		} while (numberTry <= 3);
		
		return null;
	}

	/*
	 * Log di inizio
	 */
	@Override
	public void onPreExecute() {
		Utils.log("get storage quota Task init");
		super.onPreExecute();
	}

	/*
	 * Invio del risultato all'handler
	 */
	@Override
	public void onPostExecute(final Void unused) {
		handler.handleMessage(msg);
		Utils.log("get storage quota Task end");
		super.onPostExecute(unused);
	}

	/*
	 * Log di annullamento
	 */
	@Override
	public void onCancelled() {
		Utils.log("get storage quota Task cancelled");
		super.onCancelled();
	}

	/*
	 * Lettura dell'xml di risposta
	 */
	private String readResult(InputStream inputStream) throws Exception {
		// Stays null when responseCode is negative, which makes fillMessage report the server's
		// description instead of a size.
		String quotaLeft = null;
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		try {
			// entita' esterne disattivate dove il parser lo consente
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
		}
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		Document doc = docBuilder.parse (inputStream);
		doc.getDocumentElement().normalize();
		
		SharedPreferences prefs = context.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		NodeList nl1 = doc.getElementsByTagName("result");
		NamedNodeMap attrList = nl1.item(0).getAttributes();
		String responseCode = attrList.getNamedItem("responseCode").getNodeValue();
		
		Utils.log("UpdateStorageQuota - responseCode="+responseCode);

		// A non-numeric responseCode throws NumberFormatException, which doInBackground reports as
		// the generic error.
		int code = Integer.valueOf(responseCode);
		if (code >= 0) {
			NodeList nlList = doc.getElementsByTagName("quotaStorage").item(0).getChildNodes();
			Node nValue = nlList.item(0);
			String storage = nValue.getNodeValue();
			// Parsed to long only to compute the free space; the preferences keep the original
			// strings.
			long storageByte = Long.valueOf(storage);
			editor.putString("storage", storage);
			
			nlList = doc.getElementsByTagName("quotaMax").item(0).getChildNodes();
			nValue = nlList.item(0);
			String maxStorage = nValue.getNodeValue();
			long maxStorageByte = Long.valueOf(maxStorage);
			editor.putString("maxstorage", maxStorage);
			
			Utils.log("###STORAGE: max" + maxStorage);
			// Commits before the free space is computed, so the stored values are kept even if the
			// label step fails.
			editor.commit();

			// spazio libero in MB
			float storageOk = ((float) (maxStorageByte - storageByte)) / 1048576f;
			
			// Below 1 the label is in KB: 524288 free bytes give 0.5 and "512 KB". Above 1000 it
			// is in GB with two decimals, so 1024.0 becomes "1.00 GB", using the default locale's
			// decimal separator. Exactly 1, exactly 1000 and everything in between give whole MB.
			if (storageOk < 1) {
				quotaLeft = Integer.toString((int) (storageOk * 1024)) + " KB";
			}
			else if ( storageOk > 1000) {
				storageOk = storageOk / 1024f;
				quotaLeft = String.format("%.2f GB", storageOk);
			} else {
				quotaLeft = Integer.toString((int) storageOk) + " MB";
			}
			Utils.log("UpdateStorageQuota: quotaLeft="+quotaLeft);
			
		}

		fillMessage(quotaLeft, doc);
		return quotaLeft;
	}

	private void fillMessage(String msg2, Document doc) {
		// A null or blank label means no quota was computed, so the failure text is taken from the
		// response document.
		if (msg2 == null || msg2.trim().length() == 0) {
			msg.arg1 = 0;
			msg.obj = AsyncTaskUtils.getResponseDescription(doc);
		} else {
			msg.arg1 = 1;
			msg.obj = msg2.trim();
		}
	}
}
