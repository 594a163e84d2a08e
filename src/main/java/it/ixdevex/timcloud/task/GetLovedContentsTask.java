/*
 * Loads the list of contents the user has marked as loved, from a cached XML file when allowed and
 * fresh, otherwise from the content service with up to three attempts. It hands the parsed
 * FileElem list, or an error text, to the caller's handler. The constructor fetches the token, and
 * doInBackground builds the POST parameters, tries the cache and falls back to the network.
 * readAndFill and readResult parse a stream and write the outcome into the single msg field, which
 * onPostExecute sends on the main looper. Every step overwrites msg, so the last step to run
 * decides what the caller receives.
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
import it.ixdevex.timcloud.beans.FileElem;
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Task che recupera i contenuti "amati" dall'utente di un tipo (i, v, a, d, o m per tutti).
 * Il Message ha arg1 1 e in obj l'ArrayList<FileElem> (anche vuota), oppure arg1 0 e in obj il
 * testo dell'errore; arg2 dice la provenienza: 0 cache, 1 rete, 2 cache scaduta mostrata prima
 * dell'aggiornamento.
 */
public class GetLovedContentsTask extends UserTask<Void, Void, Void> {

	private Handler handler;
	private Context context;
	private String token;
	private String tipo;
	private String ordinamento;
	private boolean useCache;
	/**
	 * Shared by every step and sent only once, in onPostExecute; a result that must reach the
	 * handler earlier goes out through a copy.
	 */
	private Message msg = new Message();

	public GetLovedContentsTask(Handler handler, Context context, String tipo, String ordinamento, boolean useCache) {
		this.handler = handler;
		this.context = context;
		this.tipo = tipo;
		this.ordinamento = ordinamento;
		this.useCache = useCache;
		// Starts non-null so the request parameters can always be built, because Hashtable.put
		// rejects null values even when the token lookup fails.
		token = "";
		try {
			// Runs in the constructor, on the thread that creates the task, not in the background.
			token = AuthenticationProxy.getSimpleToken();
		} catch (AuthenticationException e) {
			Utils.logError("Errore durante il reperimento del token", e);
		}
	}

	@Override
	public Void doInBackground(Void... params) {
		String serverUrl = "/resources/ContentSrv/getLovedContents";
		// Stessi parametri, nello stesso ordine, delle invalidazioni della cache
		Dictionary<String, String> requestParams = new Hashtable<String, String>();
		requestParams.put("token", token);
		requestParams.put("tipoContenuto", tipo);
		requestParams.put("tipoOrdinamento", ordinamento);
		requestParams.put("limitFrom", "0");
		// Only entries 0 to 200 are requested, and nothing here asks for further pages.
		requestParams.put("limitTo", "200");
		requestParams.put("metadata", "Y");

		File content = null;
		if (useCache) {
			try {
				content = DownloadManager.getContentFromCacheNullIfAnyOrExpiredForPost(serverUrl, requestParams, 60000L);
				SharedPreferences settings = context.getSharedPreferences("timcloud_prefs", 0);
				// Compared with millisecond timestamps, with a default of 60000: a file written
				// 90000 ms ago is stale because 90000 exceeds 60000, so it is shown at once and
				// then refreshed from the network.
				if (content != null && content.lastModified() < System.currentTimeMillis() - settings.getLong("fileAgeXmlSeconds", 60000L)) {
					// copia vecchia: la si mostra subito, poi si scarica quella nuova
					readAndFill(new FileInputStream(content));
					// A new Message is needed because msg is sent again at the end and a Message
					// cannot be queued twice; arg2 2 marks this early delivery.
					Message mex = new Message();
					mex.arg1 = msg.arg1;
					mex.arg2 = 2;
					mex.obj = msg.obj;
					handler.sendMessage(mex);
					// Clearing content makes the code below skip the cache branch and go to the
					// network.
					content = null;
				}
			} catch (Exception e) {
				// Any failure while reading the cache, including a stale copy that will not parse,
				// falls through to the network instead of reporting an error.
				content = null;
			}
		}

		if (content != null) {
			try {
				// A fresh file that cannot be parsed is reported as unavailable data, with no
				// network attempt.
				readAndFill(new FileInputStream(content));
			} catch (Exception e) {
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.getitemalbumtask_dati_non_disponibili);
			}
			msg.arg2 = 0;
			return null;
		}

		// Fino a 3 tentativi a 2 secondi di distanza, solo per gli errori di rete
		for (int tentativi = 1; tentativi <= 3; tentativi++) {
			// Set on each attempt so a network outcome never keeps the cache origin, even after a
			// stale copy has filled msg.
			msg.arg2 = 1;
			try {
				if (DownloadManager.isCacheAvailable()) {
					// With a cache available the response is stored to a file first and parsed
					// from that file; without one the HTTP body is parsed directly.
					File resFile = DownloadManager.downloadAndCacheWithPostSync(serverUrl, requestParams, LoginTask.gzippedPostContentTypeHeader, null);
					readAndFill(new FileInputStream(resFile));
				} else {
					HttpResponse response = DownloadManager.downloadWithPostSync(serverUrl, requestParams, LoginTask.gzippedPostContentTypeHeader, null);
					// A status other than 200 records the error, and the return below ends the
					// task without another attempt.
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
		Utils.log("get loved contents Task init");
		super.onPreExecute();
	}

	@Override
	public void onPostExecute(Void result) {
		// Runs on the main looper; when the task was cancelled UserTask calls onCancelled instead,
		// and no message is sent.
		handler.sendMessage(msg);
		Utils.log("get loved contents Task end");
		super.onPostExecute(result);
	}

	@Override
	public void onCancelled() {
		Utils.log("get loved contents Task cancelled");
		super.onCancelled();
	}

	/**
	 * A parsed list, even an empty one, becomes success and a null becomes failure. The stream is
	 * closed on every path, including when parsing throws, and the exception still reaches the
	 * caller.
	 */
	private void readAndFill(InputStream is) throws Exception {
		try {
			ArrayList<FileElem> res = readResult(is);
			if (res != null) {
				msg.arg1 = 1;
				msg.obj = res;
			} else {
				msg.arg1 = 0;
				// readResult has already stored the server's description in obj, so the generic
				// text is used only when that description was null.
				if (msg.obj == null)
					msg.obj = context.getString(R.string.generic_content_not_available);
			}
		} finally {
			is.close();
		}
	}

	/**
	 * Legge i <contenuto> della risposta; null se responseCode non e' 0 (la descrizione va in obj).
	 */
	private ArrayList<FileElem> readResult(InputStream is) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// Refuses documents with a DOCTYPE; a parser that does not know the feature throws,
			// and that case is ignored so parsing goes on without it.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
		}
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(is);
		// Merges adjacent text nodes, so reading an element's first child below yields its whole
		// text.
		doc.getDocumentElement().normalize();

		// A response without a result element or without responseCode throws here, and the callers
		// treat it as unreadable data.
		Node resultNode = doc.getElementsByTagName("result").item(0);
		String responseCode = resultNode.getAttributes().getNamedItem("responseCode").getNodeValue();
		Utils.log("GetLovedContents, responseCode = " + responseCode);
		if (!responseCode.equals("0")) {
			msg.obj = AsyncTaskUtils.getResponseDescription(doc);
			// These three codes also trigger the token-expired handling, posted so that it runs on
			// the main looper rather than on this background thread.
			if (responseCode.equals("-10") || responseCode.equals("-2") || responseCode.equals("-4")) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						DownloadManager.setContext(context);
						DownloadManager.manageTokenExpired();
					}
				});
			}
			// Null tells readAndFill to report failure with the description just stored.
			return null;
		}

		ArrayList<FileElem> res = new ArrayList<FileElem>();
		NodeList rootNL = doc.getElementsByTagName("contenuto");
		for (int i = 0; i < rootNL.getLength(); i++) {
			FileElem newElem = new FileElem(context);
			// sono tutti contenuti amati
			newElem.setLoved(true);
			// The three thumbnail variants are collected first because the choice needs all of
			// them, whatever order the tags arrive in.
			String thumb = null, thumbSd = null, thumbHd = null;
			NodeList myItems = rootNL.item(i).getChildNodes();
			for (int k = 0; k < myItems.getLength(); k++) {
				Node el = myItems.item(k);
				// Elements without children carry no text and are skipped, so those fields keep
				// FileElem's defaults.
				if (el.getChildNodes().getLength() == 0)
					continue;
				String name = el.getNodeName();
				String val = el.getChildNodes().item(0).getNodeValue();
				// Tag names are compared ignoring case and unknown tags are ignored; a like or
				// likeNot value that is not an integer throws and fails the whole response.
				if (name.equalsIgnoreCase("titolo"))
					newElem.setTitle(val);
				else if (name.equalsIgnoreCase("uri"))
					newElem.setLink(val);
				else if (name.equalsIgnoreCase("uriHd"))
					newElem.setUriHD(val);
				else if (name.equalsIgnoreCase("uri_original"))
					newElem.setLink_original(val);
				else if (name.equalsIgnoreCase("descrizione"))
					newElem.setDescription(val);
				else if (name.equalsIgnoreCase("tipoContenuto"))
					newElem.setType(val);
				else if (name.equalsIgnoreCase("maps"))
					newElem.setMaps(val);
				else if (name.equalsIgnoreCase("thumbnail"))
					thumb = val;
				else if (name.equalsIgnoreCase("thumbnailSd"))
					thumbSd = val;
				else if (name.equalsIgnoreCase("thumbnailHd"))
					thumbHd = val;
				else if (name.equalsIgnoreCase("idContenuto"))
					newElem.setContentNumber(val);
				else if (name.equalsIgnoreCase("c"))
					newElem.setC(val);
				else if (name.equalsIgnoreCase("dataModifica"))
					newElem.setDate(val);
				else if (name.equalsIgnoreCase("dateOriginalExif"))
					newElem.setDateOriginal(val);
				else if (name.equalsIgnoreCase("titoloSong"))
					newElem.setTitoloSong(val);
				else if (name.equalsIgnoreCase("albumSong"))
					newElem.setAlbumTitle(val);
				else if (name.equalsIgnoreCase("artista"))
					newElem.setArtista(val);
				else if (name.equalsIgnoreCase("genere"))
					newElem.setGenere(val);
				else if (name.equalsIgnoreCase("bitrate"))
					newElem.setBitrate(val);
				else if (name.equalsIgnoreCase("durata"))
					newElem.setDurata(val);
				else if (name.equalsIgnoreCase("visibilita"))
					newElem.setVisibility(val);
				else if (name.equalsIgnoreCase("like"))
					newElem.setLike(Integer.parseInt(val));
				else if (name.equalsIgnoreCase("likeNot"))
					newElem.setNotLike(Integer.parseInt(val));
				else if (name.equalsIgnoreCase("utente")) {
					newElem.setContentType(val);
					newElem.setUserId(val);
				} else if (name.equalsIgnoreCase("isConverted"))
					newElem.setConvertedState(val);
				else if (name.equalsIgnoreCase("idRaccolta"))
					newElem.setIdRaccolta(val);
			}
			// Utils.getThumbsHD picks the variant suited to the screen density.
			newElem.setThumbnail(Utils.getThumbsHD(thumb, thumbSd, thumbHd));
			res.add(newElem);
		}
		return res;
	}
}
