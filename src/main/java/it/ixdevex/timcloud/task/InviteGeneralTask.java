/*
 * Asks the cloud inviteGeneral service for an invitation link and passes it to a Handler. The
 * constructor reads the token. doInBackground posts it and retries only while no HTTP status has
 * been obtained. It hands the response stream to readResult, which parses the XML and extracts the
 * link, and fillMessage turns that into msg. readResult also writes msg directly for non-zero
 * response codes and schedules token-expiry handling. onPostExecute queues msg on the handler:
 * arg1 is 1 with the link in obj on success, and 0 with an error text otherwise.
 */
package it.ixdevex.timcloud.task;

import android.content.Context;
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
import java.util.Dictionary;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InviteGeneralTask extends UserTask<Void, Void, Void> {

	private Message msg = new Message();
	private Handler handler;
	private String token;
	private Context context;
	private int numValidBonus;

	public InviteGeneralTask(Handler handler, Context c) {
		super();
		this.handler = handler;
		this.context = c;
		token = "";
		try {
			// getSimpleToken yields the token string; on failure token stays empty and is still
			// placed in the URL.
			token = AuthenticationProxy.getSimpleToken();
		} catch (AuthenticationException ae) {
			Utils.logError("Errore durante il reperimento del token", ae);
		}
	}

	/*
	 * Richiede al server il link di invito, ripetendo la richiesta fino a tre
	 * volte se non si ottiene alcuna risposta
	 */
	@Override
	public Void doInBackground(Void... arg0) {

		String server_url;

		server_url = Utils.cloudBaseUrlHttps() + token + "/resources/inviteGeneral";
		if ("Esercizio".equalsIgnoreCase("Collaudo"))
			server_url = server_url.replaceFirst("https:", "http:");

		Dictionary<String, String> reqPars = new Hashtable<String, String>();
		reqPars.put("token", token);

		HttpResponse response = null;
		// Worked case: three failures before any status code leave statusCode at -1 and raise
		// tries to 2, 3 and then 4. The loop then ends with the last error text in msg after about
		// 6 seconds of sleeps.
		int max_tries = 3, tries = 1;
		int statusCode = -1;
		InputStream is = null;

		while (tries <= max_tries) {
			try {
				response = DownloadManager.downloadWithPostSync(server_url, reqPars,
						LoginTask.gzippedPostContentTypeHeader, null);
				statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == 200) {
					HttpEntity he = response.getEntity();
					is = he.getContent();
					String result = readResult(is);
					fillMessage(result);
				} else {
					msg.arg1 = 0;
					msg.obj = context.getString(R.string.generic_action_error);
				}
				// Any response obtained, 200 or not, ends the loop; the finally block still runs
				// before leaving.
				break;
			} catch (IOException ioe) {
				Utils.log("error" + ioe.toString());
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.generic_action_errore_rete);
				// Pause before the next attempt; it also runs after the last failed attempt.
				SystemClock.sleep(2000L);
				tries++;
			} catch (Exception e) {
				Utils.log("error" + e.toString());
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.generic_action_error);
				SystemClock.sleep(2000L);
				tries++;
			} finally {
				try {
					// The stream is opened only on a 200 response; the empty catch absorbs any
					// close failure, including when it was never opened.
					is.close();
				} catch (Exception ee) {
				}
				;
			}
			// A status code of 0 or more means the server answered, so an exception thrown while
			// reading a 200 body ends the loop instead of repeating the request.
			if (statusCode >= 0 || tries > max_tries) {
				break;
			}
		}

		return null;
	}

	@Override
	public void onPreExecute() {
		Utils.log("inviteGeneralTask init");
		super.onPreExecute();
	}

	@Override
	public void onPostExecute(Void result) {
		if(handler != null)
			handler.sendMessage(msg);
		Utils.log("inviteGeneralTask end");
		super.onPostExecute(result);
	}

	@Override
	public void onCancelled() {
		Utils.log("inviteGeneralTask cancelled");
		super.onCancelled();
	}

	/**
	 * A null result covers both a non-zero response code and a link count other than one. msg.obj
	 * keeps any text already set, such as the server description from readResult, and the
	 * not-available string is used only when none was set.
	 */
	private void fillMessage(String result) {
		if (result != null) {
			msg.arg1 = 1;
			msg.obj = result;
		} else {
			Utils.log("getcontentformetask: dati_non_disponibili");
			msg.arg1 = 0;
			msg.obj = msg.obj != null ? msg.obj : context
					.getString(R.string.getcontentformetask_dati_non_disponibili);
		}
	}
	
	/**
	 * Returns the first child's text of the link element only when the document holds exactly one
	 * link element, otherwise null; for a non-zero responseCode it sets msg itself and returns
	 * null. A missing result element or attribute throws, and the caller then stops retrying
	 * because statusCode is already set.
	 */
	private String readResult(InputStream is) throws Exception {
		try {
			String res = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(is);
			doc.getDocumentElement().normalize();
			String responseCode = doc.getElementsByTagName("result").item(0)
					.getAttributes().getNamedItem("responseCode")
					.getNodeValue();
			Utils.log("GetFeeds, responseCode = " + responseCode);
			if (!responseCode.equals("0")) {
				msg.arg1 = 0;
				msg.obj = AsyncTaskUtils.getResponseDescription(doc);
				// These three codes also schedule token-expiry handling, besides the error
				// description set above.
				if (responseCode.equals("-10") || responseCode.equals("-2")
						|| responseCode.equals("-4")) {
					// se il token non è più valido
					Handler handler = new Handler(Looper.getMainLooper());
					// This handler is bound to the main looper and shadows the field, so the
					// expiry handling runs on the main thread and not through the caller's
					// handler.
					handler.post(new Runnable() {
						@Override
						public void run() {
							DownloadManager.setContext(context);
							DownloadManager.manageTokenExpired();
						}
					});
				}
			} else {
				NodeList returnItems = doc
						.getElementsByTagName("link");
				if (returnItems.getLength() == 1) {
					Node el = returnItems.item(0);
					// A link element with no child node makes item(0) return null, so this throws
					// and is handled like any other parse failure.
					String val = el.getChildNodes().item(0).getNodeValue();
					res = val;
				}
				Utils.log("inviteGeneralTask: parsing end");
			}
			return res;
		} catch (Exception e) {
			throw e;
		}
	}
}
