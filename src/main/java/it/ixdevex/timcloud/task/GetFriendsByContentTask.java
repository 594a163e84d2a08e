/*
 * Calls the getFriendsByContent service in the background for one content id and delivers the
 * result through the caller's Handler. It follows the same pipeline as the feeds task: token
 * lookup in the constructor, a POST with up to three attempts in doInBackground, XML parsing in
 * readResult, then fillMessage. The shared Message carries the outcome, with arg1 0 for an error
 * string, 1 for a FeedsElem list and 2 for an empty result. onPostExecute sends it.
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
import it.ixdevex.timcloud.beans.FeedsElem;
import it.ixdevex.timcloud.task.utils.AsyncTaskUtils;
import it.ixdevex.timcloud.util.UserTask;
import it.ixdevex.timcloud.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetFriendsByContentTask extends UserTask<Void, Void, Void> {

	/**
	 * The only result carrier. readResult and doInBackground write to it from the background
	 * thread, and onPostExecute sends it afterwards.
	 */
	private Message msg = new Message();
	private Handler handler;
	private String token;
	private Context context;
	private String currentId;

	public GetFriendsByContentTask(Handler handler, Context context,
			String contentId) {
		this.handler = handler;
		this.context = context;
		// Defaults to an empty string so that a failed token lookup still yields a usable, if
		// rejected, URL and parameter.
		token = "";
		try {
			token = AuthenticationProxy.getSimpleToken();
		} catch (AuthenticationException e) {
			Utils.logError("Errore durante il reperimento del token", e);
		}
		currentId = contentId;
	}

	@Override
	public Void doInBackground(Void... params) {
		String server_url = Utils.cloudBaseUrlHttps() + token
				+ "/resources/CircleSrv/getFriendsByContent";
		if ("Esercizio".equalsIgnoreCase("Collaudo")) { // in collaudo la chiamata va fatta in HTTP
			server_url = server_url.replaceFirst("https:", "http:");
		}
		Dictionary<String, String> requestParams = new Hashtable<String, String>();

		requestParams.put("token", token);
		// A missing content id is sent as an empty idContenuto rather than being left out.
		if (currentId == null) {
			currentId = "";
		}
		requestParams.put("idContenuto", currentId);
		// statusCode stays -1 until a response arrives. Only failures that happen before a
		// response cause another try, with a 2-second pause each time.
		int errCounter = 1;
		int statusCode = -1;
		InputStream is = null;
		while (errCounter <= 3) {
			try {
				HttpResponse result = DownloadManager.downloadWithPostSync(
						server_url, requestParams,
						LoginTask.gzippedPostContentTypeHeader, null);
				statusCode = result.getStatusLine().getStatusCode();

				// An HTTP answer other than 200 is reported as a generic error and is not retried.
				if (statusCode != 200) {
					msg.arg1 = 0;
					msg.obj = context
							.getString(R.string.generic_action_error);
					break;
				}

				HttpEntity entity = result.getEntity();
				is = entity.getContent();

				// Parse errors come after statusCode has been set, so they end the loop after a
				// single attempt.
				List<FeedsElem> resMsg = readResult(is); // parsing della
															// risposta
				fillMessage(resMsg);
				break;

			} catch (IOException e) {
				Utils.log("error" + e.toString());
				msg.arg1 = 0;
				msg.obj = context
						.getString(R.string.generic_action_errore_rete);
				// restituisce un messaggio e nel caso in cui ci sia un'errore
				SystemClock.sleep(2000);
			} catch (Exception e) {
				Utils.log("error" + e.toString());
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.generic_action_error);
				SystemClock.sleep(2000);
			} finally {
				try {
					// Also covers is still being null when the request itself failed.
					is.close();
				} catch (Exception e) {
				}
			}

			// Example: two network failures followed by a 200 give errCounter values of 1, 2 and
			// 3, and the third pass parses the reply.
			if (statusCode >= 0 || errCounter > 3) {
				break;
			} else {
				errCounter++;
			}
		}
		return null;
	}

	@Override
	public void onPreExecute() {
		Utils.log("getFriendsByContentTask init");
		super.onPreExecute();
	}

	@Override
	public void onPostExecute(Void result) {
		handler.sendMessage(msg);
		Utils.log("getFriendsByContentTask end");
		super.onPostExecute(result);
	}

	@Override
	public void onCancelled() {
		Utils.log("getFriendsByContentTask cancelled");
		super.onCancelled();
	}

	private void fillMessage(List<FeedsElem> resMsg) {
		// A null list comes only from a non-zero responseCode. The error text readResult already
		// placed in msg.obj is kept, and the fallback string is used only when obj is empty.
		if (resMsg != null) {
			if (resMsg.size() == 0) {
				msg.arg1 = 2;
			} else {
				msg.arg1 = 1;
				msg.obj = resMsg;
			}
		} else {
			Utils.log("getcontentformetask: dati_non_disponibili");
			msg.arg1 = 0;
			if (msg.obj == null) {
				msg.obj = context
						.getString(R.string.getcontentformetask_dati_non_disponibili);
			}
			// rappresenta l' errore nel momemto in cui i
			// dati provenienti dal server non sono disponibili
		}
	}

	private List<FeedsElem> readResult(InputStream is) throws Exception {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// niente entita' esterne nella risposta del server
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// feature non supportata dal parser
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(is);
			doc.getDocumentElement().normalize();

			// A reply with no result element or responseCode attribute throws here and ends up as
			// the generic error in doInBackground.
			NamedNodeMap attributes = doc.getElementsByTagName("result")
					.item(0).getAttributes();
			String code = attributes.getNamedItem("responseCode")
					.getNodeValue();
			Utils.log("GetFriendsByContent, responseCode = " + code);

			List<FeedsElem> res = null;
			if (!code.equals("0")) {
				msg.arg1 = 0;
				msg.obj = AsyncTaskUtils.getResponseDescription(doc);

				// Codes -10, -2 and -4 start DownloadManager's token-expired handling on the main
				// looper, in addition to the error message.
				if (code.equals("-10") || code.equals("-2") || code.equals("-4")) {
					Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable() {
						public void run() {
							DownloadManager.setContext(context);
							DownloadManager.manageTokenExpired();
						}
					});
				}
			} else {
				res = new ArrayList<FeedsElem>();
				NodeList returnItems = doc
						.getElementsByTagName("friendsByContent");

				int size = returnItems.getLength();

				// One FeedsElem per friendsByContent element. Tags are compared
				// case-insensitively, and empty or unrecognized child elements leave fields
				// untouched.
				for (int i = 0; i < size; i++) {

					FeedsElem newElem = new FeedsElem(context);

					NodeList myItems = returnItems.item(i).getChildNodes();

					for (int k = 0; k < myItems.getLength(); k++) {
						Node el = myItems.item(k);
						if (el.getChildNodes().getLength() > 0) {
							String val = el.getChildNodes().item(0)
									.getNodeValue();
							Utils.log("FeedsElem name:" + el.getNodeName()
									+ " -val:" + val);

							if (el.getNodeName().equalsIgnoreCase("cognome")) {
								newElem.setCognome(val);
							} else if (el.getNodeName().equalsIgnoreCase(
									"fotoUtente")) {
								newElem.setFotoUtente(val);
							} else if (el.getNodeName().equalsIgnoreCase(
									"idContatto")) {
								// The idContatto value is stored in the idUtente field, and
								// username further down goes into telContatto, so readers of
								// FeedsElem see the same fields as for feeds.
								newElem.setIdUtente(val);
							} else if (el.getNodeName().equalsIgnoreCase("nome")) {
								newElem.setNome(val);
							} else if (el.getNodeName().equalsIgnoreCase(
									"nomeContatto")) {
								newElem.setNomeContatto(val);
							} else if (el.getNodeName().equalsIgnoreCase(
									"cognomeContatto")) {
								newElem.setCognomeContatto(val);
							} else if (el.getNodeName().equalsIgnoreCase(
									"username")) {
								newElem.setTelContatto(val);
							}

						}
					}

					res.add(newElem);
				}
				Utils.log("getFeedsTask: parsing end");
			}

			// null on a server error code, otherwise a list that is empty when no friendsByContent
			// elements are present.
			return res;
		} catch (Exception e) {
			throw e;
		}
	}
}
