/*
 * Fetches the user's circles by POST and reports through one Message sent to the handler in
 * onPostExecute. doInBackground makes one attempt, or up to three two seconds apart when retry is
 * set, and readResult parses the XML into CircleElem objects. Both write arg1 and obj of the
 * shared msg field, so the handler gets what the last attempt left. Response codes -10, -2 and -4
 * also post DownloadManager's expired-token handling to the main looper.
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
import it.ixdevex.timcloud.beans.CircleElem;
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

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Task che recupera tutte le cerchie dell'utente con i loro membri. Il Message ha arg1 1 e in obj
 * la List<CircleElem> (anche vuota), oppure arg1 0 e in obj il testo dell'errore.
 */
public class GetCirclesTask extends UserTask<Void, Void, Void> {

	private Handler handler;
	private Context context;
	private String token;
	/** Con retry fino a 3 tentativi in caso di errore di rete, altrimenti uno solo. */
	private boolean retry;
	/**
	 * Filled by doInBackground and readResult across attempts and sent once in onPostExecute.
	 */
	private Message msg = new Message();

	public GetCirclesTask(Handler handler, Context context) {
		this(handler, context, false);
	}

	public GetCirclesTask(Handler handler, Context context, boolean retry) {
		this.handler = handler;
		this.context = context;
		this.retry = retry;
		// Stays empty if getSimpleToken throws; the error is only logged and the request is still
		// built with the empty token.
		token = "";
		try {
			token = AuthenticationProxy.getSimpleToken();
		} catch (AuthenticationException e) {
			Utils.logError("Errore durante il reperimento del token", e);
		}
	}

	@Override
	public Void doInBackground(Void... voids) {
		// The token goes both into the URL path and into the POST parameters.
		String serverUrl = Utils.cloudBaseUrlHttps() + token + "/resources/CircleSrv/getCircles";

		Dictionary<String, String> requestParams = new Hashtable<String, String>();
		requestParams.put("token", token);

		int maxTentativi = retry ? 3 : 1;
		// Any response, including non-200 or a server error code, ends the loop with return; only
		// an exception leads to another attempt.
		for (int tentativi = 1; tentativi <= maxTentativi; tentativi++) {
			InputStream is = null;
			try {
				HttpResponse response = DownloadManager.downloadWithPostSync(serverUrl, requestParams, LoginTask.gzippedPostContentTypeHeader, null);
				if (response.getStatusLine().getStatusCode() == 200) {
					is = response.getEntity().getContent();
					List<CircleElem> res = readResult(is);
					msg.arg1 = res != null ? 1 : 0;
					// On null, obj keeps the server description readResult stored, falling back to
					// the generic text when it is null: a responseCode of -4 with a description
					// gives arg1 0 and that description.
					msg.obj = res != null ? res : msg.obj != null ? msg.obj : context.getString(R.string.getalbumbyusertask_dati_non_disponibili);
				} else {
					msg.arg1 = 0;
					msg.obj = context.getString(R.string.getalbumbyusertask_dati_non_disponibili);
				}
				return null;
			} catch (IOException e) {
				Utils.log("error" + e.toString());
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.getalbumbyusertask_errore_rete);
			} catch (Exception e) {
				Utils.log("error" + e.toString());
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.getalbumbyusertask_dati_non_disponibili);
			} finally {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			// No sleep after the last attempt, so a single-attempt task never waits.
			if (tentativi < maxTentativi)
				SystemClock.sleep(2000);
		}
		return null;
	}

	@Override
	public void onPreExecute() {
		Utils.log("get circles Task init");
		super.onPreExecute();
	}

	@Override
	public void onPostExecute(Void result) {
		// Delivers whatever doInBackground left in msg; onCancelled sends nothing.
		handler.sendMessage(msg);
		Utils.log("get circles Task end");
		super.onPostExecute(result);
	}

	@Override
	public void onCancelled() {
		Utils.log("get circles Task cancelled");
		super.onCancelled();
	}

	/**
	 * Una <listaCerchie> per cerchia (come getCirclesByContent) con, per ogni membro, un
	 * <listaContatti> che contiene il suo id. null se responseCode non e' 0 (la descrizione va in
	 * obj).
	 */
	private List<CircleElem> readResult(InputStream is) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// The feature rejects documents containing a DOCTYPE; a parser without it throws
			// ParserConfigurationException, which is ignored so parsing goes on with defaults.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
		}
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(is);
		doc.getDocumentElement().normalize();

		Node resultNode = doc.getElementsByTagName("result").item(0);
		// A missing result element or responseCode attribute throws NullPointerException, which
		// doInBackground reports as data not available.
		String responseCode = resultNode.getAttributes().getNamedItem("responseCode").getNodeValue();
		Utils.log("getCircles, responseCode = " + responseCode);
		if (!responseCode.equals("0")) {
			msg.obj = AsyncTaskUtils.getResponseDescription(doc);
			// For these three codes the expired-token handling is posted to the main looper, and
			// null is still returned.
			if (responseCode.equals("-10") || responseCode.equals("-2") || responseCode.equals("-4")) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						DownloadManager.setContext(context);
						DownloadManager.manageTokenExpired();
					}
				});
			}
			return null;
		}

		List<CircleElem> res = new ArrayList<CircleElem>();
		NodeList circles = doc.getElementsByTagName("listaCerchie");
		for (int i = 0; i < circles.getLength(); i++) {
			CircleElem circle = new CircleElem();
			List<String> members = new ArrayList<String>();
			NodeList fields = circles.item(i).getChildNodes();
			for (int k = 0; k < fields.getLength(); k++) {
				Node el = fields.item(k);
				// Text nodes and empty elements are skipped, so an empty field leaves its setter
				// uncalled.
				if (!(el instanceof Element) || el.getChildNodes().getLength() == 0)
					continue;
				String name = el.getNodeName();
				String val = el.getTextContent().trim();
				// Names match case-insensitively and unknown ones are ignored; a non-numeric
				// numContatti makes parseInt throw, failing that attempt as data not available.
				if (name.equalsIgnoreCase("idCerchia"))
					circle.setIdCerchia(val);
				else if (name.equalsIgnoreCase("nomeCerchia"))
					circle.setNomeCerchia(val);
				else if (name.equalsIgnoreCase("tipoCerchia"))
					circle.setTipoCerchia(val);
				else if (name.equalsIgnoreCase("eliminabile"))
					circle.setEliminabile(val);
				else if (name.equalsIgnoreCase("numContatti"))
					circle.setNumContatti(Integer.parseInt(val));
				else if (name.equalsIgnoreCase("listaContatti"))
					members.add(val);
			}
			// Every listaContatti adds one trimmed member id in document order; a circle without
			// any gets an empty list, not null.
			circle.setListaContatti(members);
			res.add(circle);
		}
		return res;
	}
}
