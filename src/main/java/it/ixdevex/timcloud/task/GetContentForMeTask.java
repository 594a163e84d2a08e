/*
 * Loads one page of Per Me notifications from the download cache when possible and from the
 * network otherwise, reporting through a Message sent in onPostExecute. doInBackground builds the
 * POST parameters and tab index, then serves a recent cache file (arg2 0), or sends a stale one at
 * once in its own message (arg2 2) and downloads (arg2 1). readAndFill turns a stream into arg1
 * and obj through readResult, which parses the XML into ForMeElem objects and handles token
 * errors. The shared msg field carries the result between these steps.
 */
package it.ixdevex.timcloud.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.ForMeElem;
import it.ixdevex.timcloud.task.utils.AsyncTaskUtils;
import it.ixdevex.timcloud.util.UserTask;
import it.ixdevex.timcloud.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Task che recupera una pagina [from, to) di "Per Me": regali (filtro "M"), richieste ("V"), like e
 * consigli ("L"), o tutto (filtro null). Il Message ha arg1 1 e in obj l'ArrayList<ForMeElem>,
 * arg1 2 se non ci sono elementi, arg1 0 e in obj il testo dell'errore; nei dati "index" e' la
 * scheda del filtro (0, 1, 2). arg2 dice la provenienza: 0 cache, 1 rete, 2 cache scaduta mostrata
 * prima dell'aggiornamento.
 */
public class GetContentForMeTask extends UserTask<Void, Void, Void> {

	private Handler handler;
	private Context context;
	private String token;
	private String from;
	private String to;
	private String filtro;
	/**
	 * True by default; setUseCache(false) skips both cache paths and always downloads.
	 */
	private boolean useCache = true;
	/**
	 * Written by doInBackground, readAndFill and readResult and sent once at the end; the
	 * stale-cache message copies from it.
	 */
	private Message msg = new Message();

	public GetContentForMeTask(Handler handler, Context context, String from, String to, String filtro) {
		this.handler = handler;
		this.context = context;
		this.from = from;
		this.to = to;
		this.filtro = filtro;
		token = "";
		try {
			token = AuthenticationProxy.getSimpleToken();
		} catch (AuthenticationException e) {
			Utils.logError("Errore durante il reperimento del token", e);
		}
	}

	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}

	@Override
	public Void doInBackground(Void... params) {
		String serverUrl = "/resources/ForMeSrv/getContentsForMe";
		// Stessi parametri, nello stesso ordine, delle invalidazioni della cache
		Dictionary<String, String> requestParams = new Hashtable<String, String>();
		requestParams.put("token", token);
		requestParams.put("limitFrom", from);
		requestParams.put("limitTo", to);
		if (filtro != null)
			requestParams.put("filtro", filtro);
		Bundle data = new Bundle();
		// index maps the filter to a tab: "M" 0, "V" 1, "L" 2, anything else including null -1;
		// the same Bundle goes on both messages.
		data.putInt("index", "M".equals(filtro) ? 0 : "V".equals(filtro) ? 1 : "L".equals(filtro) ? 2 : -1);
		msg.setData(data);

		File content = null;
		if (useCache) {
			try {
				content = DownloadManager.getContentFromCacheNullIfAnyOrExpiredForPost(serverUrl, requestParams, 60000L);
				SharedPreferences settings = context.getSharedPreferences("timcloud_prefs", 0);
				// fileAgeXmlSeconds is subtracted from a millisecond time, default 60000: a
				// 90-second-old file is sent with arg2 2 and content becomes null so the download
				// below runs, while a 30-second-old file becomes the final answer.
				if (content != null && content.lastModified() < System.currentTimeMillis() - settings.getLong("fileAgeXmlSeconds", 60000L)) {
					// copia vecchia: la si mostra subito, poi si scarica quella nuova
					readAndFill(new FileInputStream(content));
					// A separate Message is needed because msg is sent again in onPostExecute with
					// the fresh data.
					Message mex = new Message();
					mex.arg1 = msg.arg1;
					mex.arg2 = 2;
					mex.obj = msg.obj;
					mex.setData(data);
					handler.sendMessage(mex);
					content = null;
				}
			} catch (Exception e) {
				// Any cache failure, including a stale file that fails to parse before its message
				// is sent, drops to the download path.
				content = null;
			}
		}

		// A parse error on a recent cache file is not retried over the network; it gives arg1 0.
		if (content != null) {
			try {
				readAndFill(new FileInputStream(content));
			} catch (Exception e) {
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.getitemalbumtask_dati_non_disponibili);
			}
			// arg2 0 marks a cache answer even when parsing failed.
			msg.arg2 = 0;
			return null;
		}

		// Fino a 3 tentativi a 2 secondi di distanza, solo per gli errori di rete
		for (int tentativi = 1; tentativi <= 3; tentativi++) {
			// Every exception, not only network ones, leads to another attempt after 2 seconds; a
			// non-200 status or a server error code returns at once.
			msg.arg2 = 1;
			try {
				// With the cache available the response is stored as a file and parsed from there;
				// otherwise the HTTP entity stream is parsed directly and a non-200 status gives
				// data not available.
				if (DownloadManager.isCacheAvailable()) {
					File resFile = DownloadManager.downloadAndCacheWithPostSync(serverUrl, requestParams, LoginTask.gzippedPostContentTypeHeader, null);
					readAndFill(new FileInputStream(resFile));
				} else {
					HttpResponse response = DownloadManager.downloadWithPostSync(serverUrl, requestParams, LoginTask.gzippedPostContentTypeHeader, null);
					if (response.getStatusLine().getStatusCode() == 200) {
						readAndFill(response.getEntity().getContent());
					} else {
						msg.arg1 = 0;
						msg.obj = context.getString(R.string.getitemalbumtask_dati_non_disponibili);
					}
				}
				return null;
			} catch (IOException e) {
				Utils.log("error" + e.toString());
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.getitemalbumtask_errore_rete);
			} catch (Exception e) {
				Utils.log("error" + e.toString());
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.getitemalbumtask_dati_non_disponibili);
			}
			SystemClock.sleep(2000);
		}
		return null;
	}

	@Override
	public void onPreExecute() {
		Utils.log("get content for me Task init");
		super.onPreExecute();
	}

	@Override
	public void onPostExecute(Void result) {
		// Delivers whatever doInBackground left in msg; onCancelled sends nothing.
		handler.sendMessage(msg);
		Utils.log("get content for me Task end");
		super.onPostExecute(result);
	}

	@Override
	public void onCancelled() {
		Utils.log("get content for me Task cancelled");
		super.onCancelled();
	}

	/**
	 * arg1 1 for a non-empty list and 2 for an empty one; on null, arg1 0 with the description
	 * readResult stored, or generic text when there was none. A result holding only
	 * responseDescription gives an empty list and arg1 2. The stream is closed even when parsing
	 * throws.
	 */
	private void readAndFill(InputStream is) throws Exception {
		try {
			ArrayList<ForMeElem> res = readResult(is);
			if (res != null) {
				msg.arg1 = res.size() > 0 ? 1 : 2;
				msg.obj = res;
			} else {
				msg.arg1 = 0;
				if (msg.obj == null)
					msg.obj = context.getString(R.string.generic_content_not_available);
			}
		} finally {
			is.close();
		}
	}

	/**
	 * Ogni elemento figlio di <result> (tranne responseDescription) e' una voce, con un figlio per
	 * campo di ForMeElem; chi ha messo "non mi piace" sta in <utenteDontLike>. null se responseCode
	 * non e' 0 (la descrizione va in obj).
	 */
	private ArrayList<ForMeElem> readResult(InputStream is) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
		}
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(is);
		doc.getDocumentElement().normalize();

		Node resultNode = doc.getElementsByTagName("result").item(0);
		String responseCode = resultNode.getAttributes().getNamedItem("responseCode").getNodeValue();
		Utils.log("GetContentForMe, responseCode = " + responseCode);
		if (!responseCode.equals("0")) {
			// For -10, -2 and -4 the expired-token handling is posted to the main looper, and null
			// is still returned.
			msg.obj = AsyncTaskUtils.getResponseDescription(doc);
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

		ArrayList<ForMeElem> res = new ArrayList<ForMeElem>();
		// Items are read only from direct children of the first result element.
		NodeList items = resultNode.getChildNodes();
		for (int i = 0; i < items.getLength(); i++) {
			Node item = items.item(i);
			// Text nodes and responseDescription are skipped; every other element, whatever its
			// name, becomes a ForMeElem.
			if (!(item instanceof Element) || item.getNodeName().equals("responseDescription"))
				continue;
			ForMeElem newElem = new ForMeElem(context);
			NodeList fields = item.getChildNodes();
			for (int k = 0; k < fields.getLength(); k++) {
				Node el = fields.item(k);
				// val is the first child's raw value, not trimmed; when that child is an element
				// it is null, and utenteDontLike reads its children instead.
				if (el.getChildNodes().getLength() == 0)
					continue;
				String name = el.getNodeName();
				String val = el.getChildNodes().item(0).getNodeValue();
				// Names match case-insensitively and unknown ones are ignored; a non-numeric count
				// makes parseInt throw, failing the whole page as data not available and causing
				// another attempt in the network loop.
				if (name.equalsIgnoreCase("idNotifica"))
					newElem.setIdNotifica(val);
				else if (name.equalsIgnoreCase("tipoEvento"))
					newElem.setTipoEvento(val);
				else if (name.equalsIgnoreCase("tipoContenuto"))
					newElem.setTipoContenuto(val);
				else if (name.equalsIgnoreCase("idContenuto"))
					newElem.setIdContenuto(val);
				else if (name.equalsIgnoreCase("idRaccolta"))
					newElem.setIdRaccolta(val);
				else if (name.equalsIgnoreCase("titolo"))
					newElem.setTitolo(val);
				else if (name.equalsIgnoreCase("nomeRaccolta"))
					newElem.setNomeRaccolta(val);
				else if (name.equalsIgnoreCase("uri"))
					newElem.setUri(val);
				else if (name.equalsIgnoreCase("thumbnail"))
					newElem.setThumbnail(val);
				else if (name.equalsIgnoreCase("dataModifica"))
					newElem.setDataModifica(val);
				else if (name.equalsIgnoreCase("idContatto"))
					newElem.setIdContatto(val);
				else if (name.equalsIgnoreCase("contatto"))
					newElem.setContatto(val);
				else if (name.equalsIgnoreCase("nome"))
					newElem.setNome(val);
				else if (name.equalsIgnoreCase("cognome"))
					newElem.setCognome(val);
				else if (name.equalsIgnoreCase("nickname"))
					newElem.setNickname(val);
				else if (name.equalsIgnoreCase("nomeContatto"))
					newElem.setNomeContatto(val);
				else if (name.equalsIgnoreCase("cognomeContatto"))
					newElem.setCognomeContatto(val);
				else if (name.equalsIgnoreCase("fotoUtente"))
					newElem.setFotoUtente(val);
				else if (name.equalsIgnoreCase("dimContenuto"))
					newElem.setDimContenuto(Integer.parseInt(val));
				else if (name.equalsIgnoreCase("dimRaccolta"))
					newElem.setDimRaccolta(Integer.parseInt(val));
				else if (name.equalsIgnoreCase("numeroTotaleLike"))
					newElem.setLikeCount(Integer.parseInt(val));
				else if (name.equalsIgnoreCase("numeroTotaleDontLike"))
					newElem.setNotLikeCount(Integer.parseInt(val));
				else if (name.equalsIgnoreCase("utenteDontLike"))
					readDontLike(newElem, el.getChildNodes());
			}
			// Items are added in document order and may have fields left unset.
			res.add(newElem);
		}
		return res;
	}

	/**
	 * Each call overwrites the single set of dislike fields, so with several utenteDontLike
	 * elements the last one wins.
	 */
	private void readDontLike(ForMeElem elem, NodeList fields) {
		for (int k = 0; k < fields.getLength(); k++) {
			Node el = fields.item(k);
			if (el.getChildNodes().getLength() == 0)
				continue;
			String name = el.getNodeName();
			String val = el.getChildNodes().item(0).getNodeValue();
			if (name.equalsIgnoreCase("idUtente"))
				elem.setIdContattoDontLike(val);
			else if (name.equalsIgnoreCase("nome"))
				elem.setNomeDontLike(val);
			else if (name.equalsIgnoreCase("cognome"))
				elem.setCognomeDontLike(val);
			else if (name.equalsIgnoreCase("nomeContatto"))
				elem.setNomeContattoDontLike(val);
			else if (name.equalsIgnoreCase("cognomeContatto"))
				elem.setCognomeContattoDontLike(val);
		}
	}
}
