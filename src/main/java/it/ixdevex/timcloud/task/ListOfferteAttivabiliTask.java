/*
 * Fetches the list of offers that can be activated from the cloud service and delivers it to a
 * Handler. doInBackground posts the token up to MAX_RETRY times. fillListaOfferte parses each XML
 * reply into Offerta objects and reports whether the loop may stop. listOfferte and responseError
 * are written during parsing, and createMessage reads them in onPostExecute to choose the message.
 * Codes -2 and -4 refresh the token before the next attempt.
 */
package it.ixdevex.timcloud.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.model.TokenInfo;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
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
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ListOfferteAttivabiliTask extends AsyncTask<Void, Void, Void> {
	public static final String LOG_TAG = "ListOfferteAttivabili";

	/**
	 * Sent as arg1 when the server answered successfully but listed no offers.
	 */
	public static final int NESSUNA_OFFERTA = 1000;

	private Handler handler;
	private String token;
	private Context mContext;
	private List<Offerta> listOfferte;
	private Message msg = new Message();
	/**
	 * Counts attempts starting at 1; the loop runs while it is at most MAX_RETRY, giving three
	 * tries.
	 */
	private int retry = 1;
	private String titoloResponseDescError;
	private String responseError;
	private int retryCount;
	private String mToken;

	private static final int MAX_RETRY = 3;

	// TAGS XML
	private static final String TAG_XML_OFFERTA = "offerte";
	private static final String TAG_XML_IDOFFERTA = "idOfferta";
	private static final String TAG_XML_MAXQUOTA = "maxQuota";
	private static final String TAG_XML_TIPOPROFILO = "tipoProfilo";

	public ListOfferteAttivabiliTask(Context context, Handler handler) {
		this.mContext = context;
		this.handler = handler;

		this.token = "";
		try {
			this.token = AuthenticationProxy.getSimpleToken();
		} catch (AuthenticationException e) {
			Utils.logError("Errore durante il reperimento del token", e);
		}

		// Prefixed to the server's description when an error message is built.
		titoloResponseDescError = mContext.getResources().getString(R.string.errore_titolo_ricezione_offerte);
	}

	@Override
	protected Void doInBackground(Void... params) {
		Utils.log(ListOfferteAttivabiliTask.class.getSimpleName() + "-doInBackground() Avviato");

		Dictionary<String, String> postParams = new Hashtable<String, String>();

		InputStream is = null;
		while (retry <= MAX_RETRY) {

			try {
				// The token parameter and the URL are rebuilt on every attempt, so a token
				// replaced by handleTokenExpired is used on the next try.
				postParams.put("token", token);
				String baseURLChiamataWS = Utils.cloudBaseUrlHttps() + token
						+ "/resources/OffertaSrv/listOfferteAttivabili";
				String serverInEsercizio = "Esercizio";
				if (serverInEsercizio.equalsIgnoreCase("Collaudo"))
					baseURLChiamataWS = baseURLChiamataWS.replaceFirst(
							"https:", "http:");

				HttpResponse response = DownloadManager.downloadWithPostSync(
						baseURLChiamataWS, postParams,
						LoginTask.postContentTypeHeader, null);

				int resCode = response.getStatusLine().getStatusCode();
				if (resCode == 200) {

					HttpEntity responseEntity = response.getEntity();
					is = responseEntity.getContent();

					// false means retry (codes -1, -2 and -4); true means stop, including for
					// other negative codes, which leave listOfferte null.
					boolean espResp = fillListaOfferte(is);

					if (!espResp) {
						msg.arg1 = 0;
						retry++;
					} else {
						break;
					}

				} else {
					// Unlike a parse failure, a non-200 status here also counts as a retry;
					// attempts follow one another with no pause.
					msg.arg1 = 0;
					responseError = mContext
							.getString(R.string.generic_action_error);
					retry++;
				}
			} catch (IOException e) {
				msg.arg1 = 0;
				responseError = mContext
						.getString(R.string.errore_rete_ricezione_offerte);

				Utils.logError(
						LOG_TAG,
						"IOException: msg:" + e.getMessage() + " cause:"
								+ e.getCause(), e);
				retry++;
			} catch (Exception e) {
				msg.arg1 = 0;
				responseError = mContext
						.getString(R.string.errore_ricezione_offerte);

				Utils.logError(
						LOG_TAG,
						"Exception: msg:" + e.getMessage() + " cause:"
								+ e.getCause(), e);
				retry++;
			} finally {
				try {
					is.close();
				} catch (Exception e) {
				}
			}

		}

		Utils.log("XXX ListOfferteAttivabiliTask - doInBackground - stop");
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		Utils.log("XXX ListOfferteAttivabiliTask - onPost - start");


		// Nothing is sent if the task was cancelled or no handler was given.
		if ((handler != null) && (!isCancelled())) {
			Utils.log("XXX ListOfferteAttivabiliTask - onPost - mando messaggio");
			createMessage();
			handler.sendMessage(msg);
		}
		else
			Utils.log("XXX ListOfferteAttivabiliTask - onPost - NON mando messaggio");

		super.onPostExecute(result);
	}

	/**
	 * Non-empty list: arg1 1 with the list as obj. Empty list: arg1 NESSUNA_OFFERTA and obj is not
	 * set. Null list: arg1 0 with an error text, for example titoloResponseDescError followed by
	 * the server's responseDescription.
	 */
	private void createMessage() {
		if (listOfferte != null && listOfferte.size() > 0) {
			msg.arg1 = 1;
			msg.obj = listOfferte;
		} else if (listOfferte != null && listOfferte.isEmpty()) {
			msg.arg1 = NESSUNA_OFFERTA;
		} else {
			msg.arg1 = 0;
			msg.obj = responseError == null ? mContext
					.getString(R.string.errore_ricezione_offerte)
					: titoloResponseDescError + responseError;
		}
	}

	/**
	 * Stores responseDescription for any code, and for a code of zero or more rebuilds listOfferte
	 * from every offerte element. Any parsing failure, including a missing tag or a maxQuota that
	 * is not a number, sets listOfferte to null before rethrowing.
	 */
	private boolean fillListaOfferte(InputStream is) throws Exception {
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			try {
				// reject DOCTYPE declarations where the parser supports it
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				Utils.log("disallow-doctype-decl not supported");
			}
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(is);
			doc.getDocumentElement().normalize();

			NodeList nList = doc.getElementsByTagName("result");
			Element eElement = (Element) nList.item(0);

			NamedNodeMap mapAttributi = eElement.getAttributes();
			Node nodeResponseCode = mapAttributi.getNamedItem("responseCode");
			String responseCode = nodeResponseCode.getNodeValue();
			responseError = eElement.getElementsByTagName("responseDescription").item(0).getChildNodes().item(0).getNodeValue();
			Utils.log(LOG_TAG + " - responseCode=" + responseCode);

			int resCode = Integer.valueOf(responseCode);
			if (resCode >= 0) {
				listOfferte = new ArrayList<Offerta>();

				NodeList lista = eElement.getElementsByTagName(TAG_XML_OFFERTA);
				int size = lista.getLength();

				for (int i = 0; i < size; i++) {
					Offerta oferta = new Offerta();

					Node nNode = lista.item(i);
					Element eElem = (Element) nNode;

					oferta.setIdOfferta(getTagValue(TAG_XML_IDOFFERTA, eElem));
					oferta.setMaxQuota(Long.parseLong(getTagValue(TAG_XML_MAXQUOTA, eElem)));
					oferta.setTipoProfilo(getTagValue(TAG_XML_TIPOPROFILO, eElem));

					listOfferte.add(oferta);
				}
			} else {
				// After the refresh, returning false makes doInBackground try again with the new
				// token.
				if (resCode == -2 || resCode == -4) {
					this.handleTokenExpired();
					return false;
				}

				if (resCode == -1) {
					return false;
				}
			}

		} catch (Exception e) {
			listOfferte = null;
			throw e;
		}

		return true;
	}

	/**
	 * If the refresh fails, the error is logged and the old token is kept for the remaining
	 * attempts.
	 */
	protected void handleTokenExpired() {
		try {
			AuthenticationProxy auth = AuthenticationProxy.getInstance();
			TokenInfo tnew = auth.refresh(token, null, true);
			token = tnew.getToken();
			Utils.log("ListOfferteAttivabili>>>> handleTokenExpired New TOKEN received");

		} catch (AuthenticationException e) {
			Utils.logError("Errore durante il reperimento del token", e);
		}
	}

	/**
	 * Returns the value of the first child node of the first descendant named sTag, that is, the
	 * text of an element such as idOfferta. A missing tag throws instead of returning null.
	 */
	private static String getTagValue(String sTag, Element eElement) {
		NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();

		Node nValue = nlList.item(0);

		return nValue.getNodeValue();
	}

	/**
	 * A single offer parsed from the reply. It is Serializable, and a list of these travels in
	 * msg.obj.
	 */
	public static class Offerta implements Serializable
	{
		private String idOfferta;
		private long maxQuota;
		private String tipoProfilo;

		public String getTipoProfilo() {
			return tipoProfilo;
		}
		public void setTipoProfilo(String tipoProfilo) {
			this.tipoProfilo = tipoProfilo;
		}
		public long getMaxQuota() {
			return maxQuota;
		}
		public void setMaxQuota(long maxQuota) {
			this.maxQuota = maxQuota;
		}
		public String getIdOfferta() {
			return idOfferta;
		}
		public void setIdOfferta(String idOfferta) {
			this.idOfferta = idOfferta;
		}
	}
}
