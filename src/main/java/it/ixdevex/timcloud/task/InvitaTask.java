/*
 * Sends one invitation for a single contact to the cloud inviteUser service and reports the
 * outcome to a Handler supplied by the caller. The constructor reads the session token up front.
 * onPreExecute raises the downloader timeout. doInBackground posts the token and contact, parses
 * the XML reply and fills the shared msg. onPostExecute restores the timeout and hands msg to the
 * handler. msg.arg1 is 1 when the response code is zero and 0 otherwise, and msg.obj may hold a
 * text for the user.
 */
package it.ixdevex.timcloud.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.model.TokenInfo;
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

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;

/**
 * Task utilizzato per l'invio di un invito a un contatto
 */
public class InvitaTask extends UserTask<Void, Void, Void> {

	/**
	 * Single message filled in doInBackground and delivered in onPostExecute; every outcome sets
	 * arg1 on it, so the handler reads the result only from this object.
	 */
	private Message msg = new Message();
	private Handler handler;
	private String nr, token, idUtente;
	private Context context;

	public InvitaTask(Handler handler, String nr, Context ctx) {
		this.handler = handler;
		// A null contact becomes an empty string, so nr is never null when it is put into the
		// Hashtable, which rejects null values.
		this.nr = nr != null ? nr.trim() : "";
		this.context = ctx;
		token = "";

		try {
			// The token is fetched here, on the thread that builds the task; if authentication
			// fails it stays empty and the request is still sent with it.
			TokenInfo ti = AuthenticationProxy.getInstance().getToken();
			token = ti.getToken();
			if (idUtente == null || idUtente.trim().length() <= 0)
				idUtente = ti.getUserId();
		} catch (AuthenticationException ae) {
			Utils.logError("Errore durante il reperimento del token", ae);
		}
	}

	@Override
	public Void doInBackground(Void... arg0) {
		HttpResponse response = null;
		String server_url;

		server_url = Utils.cloudBaseUrlHttps() + token + "/resources/inviteUser";
		// The two literals differ, so this test is false and the https URL is kept.
		if ("Esercizio".equalsIgnoreCase("Collaudo"))
			server_url = server_url.replaceFirst("https:", "http:");

		InputStream is = null;
		int tries = 1;
		int statusCode = -1;
		DocumentBuilderFactory dbf;
		DocumentBuilder db;
		Document doc = null;

		try {
			Dictionary<String, String> reqPars = new Hashtable<String, String>();
			reqPars.put("token", token);
			reqPars.put("contatto", nr);
			response = DownloadManager.downloadWithPostSync(server_url, reqPars, LoginTask.postContentTypeHeader, null);
			statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				is = response.getEntity().getContent();

				dbf = DocumentBuilderFactory.newInstance();
				db = dbf.newDocumentBuilder();
				doc = db.parse(is);
				doc.getDocumentElement().normalize();
				// Reads responseCode from the first result element; a body without that element or
				// attribute throws and ends in the generic catch with arg1 0.
				String responseCode = doc.getElementsByTagName("result").item(0).getAttributes()
						.getNamedItem("responseCode").getNodeValue();
				Utils.log("InviteFriend - risposta server:" + responseCode);
				if (responseCode.trim().equals("0")) {
					msg.arg1 = 1;
					msg.obj = context.getString(R.string.request_send);
				} else {
					msg.arg1 = 0;
					msg.obj = AsyncTaskUtils.getResponseDescription(doc);
					// These three codes trigger token-expiry handling on top of the error message
					// already set.
					if (responseCode.equals("-10") || responseCode.equals("-2")
							 ||  responseCode.equals("-4")) {
						// se il token non è più valido
						Handler handler = new Handler(Looper.getMainLooper());
						// The local handler is bound to the main looper and shadows the field, so
						// expiry handling is posted to the main thread and the caller's handler is
						// not involved.
						handler.post(new Runnable() {
							@Override
							public void run() {
								DownloadManager.setContext(context);
								DownloadManager.manageTokenExpired();
							}
						});
					}
				}
			} else {
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.invitatask_errore_rete);
			}
		} catch (IOException ioe) {
			Utils.log("error" + ioe.toString());
			msg.arg1 = 0;
			msg.obj = context.getString(R.string.invitatask_errore_rete);
			tries++;
		} catch (Exception e) {
			Utils.log("error" + e.toString());
			msg.arg1 = 0;
			tries++;
		} finally {
			try {
				// The stream is only opened on status 200; the empty catch absorbs any failure
				// from closing, including when it was never opened.
				is.close();
			} catch (Exception ee) {
			}
			;
		}
		return null;
	}

	@Override
	public void onPreExecute() {
		Utils.log("invita Task init");
		// Raises the downloader timeout setting to 4 for this call; onPostExecute puts it back to
		// 1, so the two calls must stay paired.
		DownloadManager.changeTimeout(4);
		super.onPreExecute();
	}

	@Override
	public void onPostExecute(Void result) {
		DownloadManager.changeTimeout(1);
		// handleMessage is called directly rather than queued, so the handler processes msg
		// synchronously inside this callback.
		handler.handleMessage(msg);
		Utils.log("invita Task end");
		super.onPostExecute(result);
	}

	@Override
	public void onCancelled() {
		Utils.log("invita Task cancelled");
		super.onCancelled();
	}

}
