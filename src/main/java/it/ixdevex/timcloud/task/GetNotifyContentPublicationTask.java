/*
 * Fetches one page of publication notifications for a user from a content service, parses the XML
 * reply into NewsElem objects and reports the outcome to a Handler. doInBackground chooses between
 * a cached reply file and a POST download with up to three attempts, and readResult turns
 * whichever stream it gets into the list. The cache, download and parsing paths all write into the
 * single shared msg field, directly or through fillMessage. onPostExecute sends that msg once the
 * background work ends. When an outdated cached copy exists, a separate copy of the message is
 * sent early with that old data while a fresh copy downloads.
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
import it.ixdevex.timcloud.beans.NewsElem;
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

public class GetNotifyContentPublicationTask extends UserTask<Void, Void, Void> {

	private String idUser;
	private Context context;
	private Handler handler;
	private String token;
	/**
	 * When false the cache lookup is skipped and the reply is always downloaded.
	 */
	private boolean useCache = true;
	/**
	 * One-based page number; each page spans 20 items, so page 1 asks for 0 to 20 and page 3 for
	 * 40 to 60.
	 */
	private int numPag = 1;
	/**
	 * Shared result: arg1 is the status (0 error with text in obj, 1 list in obj, 2 empty list)
	 * and arg2 the source (0 fresh cache, 1 network, 2 early stale-cache copy); doInBackground,
	 * fillMessage and readResult all write it and onPostExecute sends it.
	 */
	private Message msg = new Message();

	public GetNotifyContentPublicationTask(Handler handler, Context context, String idUser){
		this.handler = handler;		
		this.context = context;
		this.idUser = idUser;
		// Starting from an empty string means a failed lookup puts "" rather than null into the
		// request parameters; the failure is only logged and the task still runs.
		this.token = "";
		try{
			this.token = AuthenticationProxy.getSimpleToken();			
		}catch(AuthenticationException e){
			Utils.logError("Errore durante il reperimento del token",e);
		}
	}
	
	/**
	 * Takes effect only if called before the task runs, since doInBackground reads numPag to build
	 * limitFrom and limitTo.
	 */
	public void setNumPag(int numPag){
		this.numPag = numPag;
	}
	
	public void setUseCache(boolean useCache){
		this.useCache = useCache;
	}

	@Override
	public Void doInBackground(Void... arg0) {

		String serverUrl ="/resources/ContentSrv/getNotifyContentPublication";

		Dictionary<String, String> requestParams = new Hashtable<String, String>();
		requestParams.put("token", token);
		// Offsets for the requested page: numPag 2 gives from 20 and to 40.
		int from = numPag*20-20;
		int to = numPag*20;
		requestParams.put("limitFrom",Integer.toString(from));		
		requestParams.put("limitTo",Integer.toString(to));

		// Read once before any attempt; it decides whether each download goes through a cache file
		// or reads the raw HTTP response.
		boolean cacheAvailable = DownloadManager.isCacheAvailable();
		FileInputStream inputFileStream = null;
		File fileResult = null;

		if(useCache){
			// Try to read the file from the cache
			try {
				// The lookup is keyed on the URL plus the parameters, so each page and token has
				// its own entry; a null result sends control to the download branch.
				fileResult =  DownloadManager.getContentFromCacheNullIfAnyOrExpiredForPost(serverUrl, requestParams, 60000L);
				if (fileResult != null) {
					long currTime = System.currentTimeMillis();
					long lastModFile = fileResult.lastModified();

					SharedPreferences settings = context.getSharedPreferences("timcloud_prefs", 0);
					long expirationCache = settings.getLong("fileAgeXmlSeconds", 60000L);
					// The preference is compared directly with millisecond times, default 60000;
					// with the default, a file modified 90000 ms ago counts as old, is delivered
					// early below and then downloaded again.
					if (lastModFile < currTime - expirationCache) {
						// Old cached file: send its content right away, then download a fresh copy
						// Read XML to get content list
						inputFileStream = new FileInputStream(fileResult);
						List<NewsElem> resMsg = readResult(inputFileStream);

						// Create the message to send to the handler
						fillMessage(resMsg);				
						// A new Message carries copies of arg1 and obj because msg itself is sent
						// later by onPostExecute; arg2 set to 2 marks this early delivery.
						Message mex = new Message();
						mex.arg1 = msg.arg1;
						mex.arg2 = 2;
						mex.obj = msg.obj;
						handler.sendMessage(mex);

						// Clearing fileResult forces the download branch below even though a
						// cached file exists.
						fileResult = null;					
					}
				}
			} catch (Exception ioe ){
				// Any failure while reading the cache falls through to a download instead of
				// reporting an error.
				fileResult = null;
			}
		}

		if (fileResult == null) {
			Utils.log("---//--- file NON in cache");
			// File not found in the cache
			// Try to download the file with DownloadManager
			InputStream is = null;
			// Up to three attempts with a two-second sleep after each failure; after the third
			// failure msg keeps the error text of the last attempt.
			int maxRetry = 3;
			int currRetry = 1;
			// Stays -1 until an attempt gets a reply; the check at the end of each pass uses it to
			// stop the loop.
			int responseCode = -1;		
			while (currRetry<=maxRetry){
				if (cacheAvailable){
					Utils.log("---//--- Cache disponibile - download...");
					inputFileStream = null;
					try{
						fileResult = DownloadManager.downloadAndCacheWithPostSync(serverUrl, requestParams, LoginTask.gzippedPostContentTypeHeader, null);
						inputFileStream = new FileInputStream(fileResult);
						List<NewsElem> resMsg = readResult(inputFileStream);

						// Create the message to send to the handler
						fillMessage(resMsg);
						// 0 marks success so the loop stops; arg2 1 marks data that came from the
						// network.
						responseCode = 0;
						msg.arg2 = 1;

					} catch( IOException ioe ){
						Utils.log("error"+ioe.toString());
						msg.arg1 = 0;
						msg.arg2 = 1;
						msg.obj = context.getString(R.string.getitemalbumtask_errore_rete);
						SystemClock.sleep(2000);  //Pause for 2 sec
						currRetry++;

					} catch( Exception e ){
						// Parse failures thrown by readResult, such as a missing result element or
						// a non-numeric like count, land here and are retried like network errors.
						Utils.log("error"+e.toString());
						msg.arg1 = 0;
						msg.arg2 = 1;
						msg.obj = context.getString(R.string.getitemalbumtask_dati_non_disponibili);
						SystemClock.sleep(2000);  //Pause for 2 sec
						currRetry++;
					} finally {
						// If the download failed before the stream was opened, close is called on
						// null and the empty catch absorbs the exception.
						try {
							inputFileStream.close();
						} catch (Exception e){}		    	
					}

				}else{
					Utils.log("---//--- Cache non disponibile");
					try{
						// Cache not available: read the response directly
						HttpResponse responseWithPost = DownloadManager.downloadWithPostSync(serverUrl, requestParams, LoginTask.gzippedPostContentTypeHeader, null);
						// Any HTTP status makes responseCode non-negative, so a non-200 reply ends
						// the loop with an error message and no retry.
						responseCode = responseWithPost.getStatusLine().getStatusCode();
						if (responseCode == 200){
							HttpEntity he = responseWithPost.getEntity();
							is = he.getContent();
							List<NewsElem> resMsg = readResult(is);

							// Create the message to send to the handler
							fillMessage(resMsg);					
							msg.arg2 = 1;

						}else{
							msg.arg1 = 0;
							msg.arg2 = 1;
							msg.obj = context.getString(R.string.getitemalbumtask_dati_non_disponibili);
						}

					} catch( IOException ioe ){
						Utils.log("error"+ioe.toString());
						msg.arg1 = 0;
						msg.arg2 = 1;
						msg.obj = context.getString(R.string.getitemalbumtask_errore_rete);
						// Pause for 2 seconds to execute the retry
						SystemClock.sleep(2000);
						currRetry++;
					} catch( Exception e ){
						Utils.log("error"+e.toString());
						msg.arg1 = 0;
						msg.arg2 = 1;
						msg.obj = context.getString(R.string.generic_service_not_available);
						// Pause for 2 seconds to execute the retry
						SystemClock.sleep(2000);
						currRetry++;
					} finally {
						try {
							is.close();
						} catch (Exception e){}	
					}				
				}	
				// Stop once a response code has been obtained
				if (responseCode >= 0){
					break;
				}
			}
		} else {
			Utils.log("---//--- file presente in cache");	

			try {
				// Fresh cache hit: the data is served without any network call and arg2 0 marks
				// that source.
				inputFileStream = new FileInputStream(fileResult);

				// Read XML to get content list
				List<NewsElem> resMsg = readResult(inputFileStream);

				// Create the message to send to the handler
				fillMessage(resMsg);
				msg.arg2 = 0;

			} catch (Exception e) {
				msg.arg1 = 0;
				msg.arg2 = 0;
				msg.obj = context.getString(R.string.generic_service_not_available);
			} finally {
				try {
					inputFileStream.close();
				} catch (Exception e){}				
			}
		}

		return null;
	}

	@Override
	public void onPreExecute() {
		Utils.log("Get NotifyContentPublication Task init");
		super.onPreExecute();
	}

	@Override 
	public void onPostExecute(Void unused) {
		// The single final delivery of msg, after any early copy sent from doInBackground.
		handler.sendMessage(msg);
		Utils.log("Get NotifyContentPublication Task end");
		super.onPostExecute(unused);    	
	}

	@Override
	public void onCancelled() {
		Utils.log("Get NotifyContentPublication Task cancelled");
		super.onCancelled();
	}

	/**
	 * Maps readResult's outcome onto arg1: null means the service reported an error, so obj keeps
	 * the description readResult stored or falls back to a generic text; an empty list gives 2 and
	 * leaves obj as it was; otherwise 1 with the list in obj.
	 */
	private void fillMessage(List<NewsElem> resMsg){

		if (resMsg!=null) {
			// Managing the result
			if (resMsg.size()==0){
				msg.arg1 = 2;
			} else {
				msg.arg1 = 1;
				msg.obj = resMsg;
			}
		} else {
			msg.arg1 = 0;
			msg.obj = (msg.obj!=null?msg.obj:context.getString(R.string.generic_service_not_available)); 
		}    	

	}

	/**
	 * Parses the reply into one NewsElem per notifica element; returns null after writing the
	 * error into msg when the service code is not "0", and lets parse or format errors propagate
	 * to doInBackground.
	 */
	private List<NewsElem> readResult(InputStream is) throws Exception{
		List<NewsElem> res = new ArrayList<NewsElem>();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// Rejects DOCTYPE declarations where the parser supports this feature; a parser
				// without it throws ParserConfigurationException, which is ignored so parsing
				// still goes ahead.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException pce) {
				// feature not supported by this parser
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(is);
			doc.getDocumentElement().normalize();    			

			NodeList itemLst = doc.getElementsByTagName("result");
			// Only the first result element is read; if none exists item is null and the next line
			// throws, which the caller treats as a failure.
			Node item = itemLst.item(0);
			NamedNodeMap attrs = item.getAttributes();

			String responseCode = attrs.getNamedItem("responseCode").getNodeValue();

			if (!responseCode.equals("0")){
				msg.arg1 = 0;
				msg.obj = AsyncTaskUtils.getResponseDescription(doc);
								
				// Error -10 - Session expired (if getting resources / webmedia operation)
				// Error -2  - Session expired
				// Error -4  - Session expired (after new token request, too)
				if (responseCode.equals("-10") || responseCode.equals("-2") || responseCode.equals("-4")){			
					// readResult runs in the background, so the token-expiry handling is posted to
					// the main looper, with the context handed to DownloadManager first.
					Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable(){

						@Override
						public void run() {
							DownloadManager.setContext(context);
							DownloadManager.manageTokenExpired();						
						}});
				}
				
				// null rather than an empty list tells fillMessage this was a service error.
				res = null;
			} else {
				NodeList returnItems = doc.getElementsByTagName("notifica");
				int size = returnItems.getLength();
				// Each notifica element becomes one NewsElem, added in document order.
				for(int i=0; i < size;i++) {
					NewsElem newElem = new NewsElem(context);
					NodeList myItems = returnItems.item(i).getChildNodes();
					Node currNode = null;
					int childSize = myItems.getLength();
					String nomeContatto = "";
					String cognomeContatto = "";
					String thumbCont = null;
					String thumbContSd = null; 
					String thumbContHd = null;
					String thumbCont1 = null;
					String thumbContSd1 = null; 
					String thumbContHd1 = null;
					String thumbCont2 = null;
					String thumbContSd2 = null; 
					String thumbContHd2 = null;
					String fotoUtente = null;
					String fotoUtenteSd = null; 
					String fotoUtenteHd = null;
					String thumb = null; 
					String thumbSd = null; 
					String thumbHd = null;
					// likePresent makes later top-level contact and name fields be ignored once a
					// utenteLike or utenteDontLike element has been seen; utentePresent keeps
					// utenteDontLike from wiping contact data already taken from utenteLike.
					boolean likePresent = false;
					boolean utentePresent = false;
					
					for(int k = 0; k < childSize; k++) {
						currNode = myItems.item(k);    					
						// Only children with content are read, taking the value of their first
						// child node; empty elements leave the matching field at its default.
						if (currNode.getChildNodes().getLength()>0) {
							String name = currNode.getNodeName();
							String val = currNode.getChildNodes().item(0).getNodeValue();

							// Tag names are matched ignoring case.
							if (name.equalsIgnoreCase("contatto")) {
								if (!likePresent){
									newElem.setContatto(val);
								}
							} else if (name.equalsIgnoreCase("descrizioneContenuto")) {
								newElem.setDescrizioneContenuto(val);
							} else if (name.equalsIgnoreCase("descrizioneRaccolta")) {
								newElem.setDescrizioneRaccolta(val);
							} else if (name.equalsIgnoreCase("idRaccolta")) {
								newElem.setIdAlbum(val);
							} else if (name.equalsIgnoreCase("idUtenteMitt")) {
								newElem.setIdUtenteMitt(val);
							} else if (name.equalsIgnoreCase("idUtente")) {
								newElem.setIdProprietario(val);
							} else if (name.equalsIgnoreCase("nomeRaccolta")) {
								newElem.setNomealbum(val);
							} else if (name.equalsIgnoreCase("numeroContenuti")) {
								newElem.setNumeroContenuti(val);
							} else if (name.equalsIgnoreCase("thumbnail")) {
								newElem.setLdThumbUrl(val);
								thumb = val;
							} else if (name.equalsIgnoreCase("thumbnailSd")) {
								thumbSd = val;
							} else if (name.equalsIgnoreCase("thumbnailHd")) {
								thumbHd = val;
							} else if (name.equalsIgnoreCase("tipoEvento")) {
								newElem.setTipoEvento(val);
							} else if (name.equalsIgnoreCase("tipoOggetto")) {
								newElem.setTipoOggetto(val);
							} else if (name.equalsIgnoreCase("tipoContenuto")) {
								newElem.setTipoContenuto(val);
							} else if (name.equalsIgnoreCase("nome")) {
								if (!likePresent){
									nomeContatto = val;
								}
							} else if (name.equalsIgnoreCase("cognome")) {
								if (!likePresent){
									cognomeContatto = val;
								}
							} else if (name.equalsIgnoreCase("timestamp")) {
								newElem.setTimestamp(val);
							} else if (name.equalsIgnoreCase("idContenuto")) {
								newElem.setIdContenuto(val);
							} else if (name.equalsIgnoreCase("titolo")) {
								newElem.setTitolo(val);
							} else if (name.equalsIgnoreCase("thumbnailContenuto")) {
								thumbCont = val;
							} else if (name.equalsIgnoreCase("thumbnailContenutoSd")) {
								thumbContSd = val;
							} else if (name.equalsIgnoreCase("thumbnailContenutoHd")) {
								thumbContHd = val;
							} else if (name.equalsIgnoreCase("thumbnailContenuto1")) {
								thumbCont1 = val;
							} else if (name.equalsIgnoreCase("thumbnailContenuto1Sd")) {
								thumbContSd1 = val;
							} else if (name.equalsIgnoreCase("thumbnailContenuto1Hd")) {
								thumbContHd1 = val;
							} else if (name.equalsIgnoreCase("thumbnailContenuto2")) {
								thumbCont2 = val;
							} else if (name.equalsIgnoreCase("thumbnailContenuto2Sd")) {
								thumbContSd2 = val;
							} else if (name.equalsIgnoreCase("thumbnailContenuto2Hd")) {
								thumbContHd2 = val;
							} else if (name.equalsIgnoreCase("nomeContatto")) {
								if (!likePresent){
									newElem.setNomeContatto(val);
								}
							} else if (name.equalsIgnoreCase("cognomeContatto")) {
								if (!likePresent){
									newElem.setCognomeContatto(val);
								}
							} else if (name.equalsIgnoreCase("numeroTotaleLike")) {
								// Integer.valueOf throws on non-numeric text, which aborts the
								// whole parse, not just this item.
								newElem.setLikeCount(Integer.valueOf(val));
							} else if (name.equalsIgnoreCase("status")) {
								newElem.setStatus(val);
							} else if (name.equalsIgnoreCase("numeroTotaleDontLike")) {
								newElem.setNotLikeCount(Integer.valueOf(val));
							}else if (name.equalsIgnoreCase("fotoUtente")) {  // caso di un amico
								fotoUtente = val;
							} else if (name.equalsIgnoreCase("fotoUtenteSd")) {
								fotoUtenteSd = val;
							} else if (name.equalsIgnoreCase("fotoUtenteHd")) {
								fotoUtenteHd = val;
							} else if (name.equalsIgnoreCase("utenteLike")) {
								// Contact fields read before this element are wiped and later ones
								// skipped, so the liking user's data wins whatever the element
								// order.
								likePresent = true;
								utentePresent = true;
								// The liking user overrides the contact data
								newElem.setNomeContatto(null);
								newElem.setCognomeContatto(null);
								newElem.setContatto(null);
								nomeContatto = "";
								cognomeContatto="";
								NodeList utenteList = currNode.getChildNodes();
								for (int t=0; t<utenteList.getLength(); t++){
									Node currNodeUtente = utenteList.item(t);

									if (currNodeUtente.getChildNodes().getLength()>0){
										String valUtente = currNodeUtente.getChildNodes().item(0).getNodeValue();
										if (currNodeUtente.getNodeName().equalsIgnoreCase("cognome")) {
											cognomeContatto = valUtente;
										} else if (currNodeUtente.getNodeName().equalsIgnoreCase("idUtente")) {
											newElem.setIdUtenteMitt(valUtente);
										} else if (currNodeUtente.getNodeName().equalsIgnoreCase("nome")) {
											nomeContatto = valUtente;
										} else if (currNodeUtente.getNodeName().equalsIgnoreCase("nomeContatto")) {
											newElem.setNomeContatto(valUtente);
										} else if (currNodeUtente.getNodeName().equalsIgnoreCase("cognomeContatto")) {
											newElem.setCognomeContatto(valUtente);
										}
									}
								}
								
							} else if (name.equalsIgnoreCase("utenteDontLike")) {
								likePresent = true;
								// Clears the contact only when no utenteLike came earlier; if
								// utenteLike follows, it clears and replaces the data itself.
								if (!utentePresent) {
									newElem.setNomeContatto(null);
									newElem.setCognomeContatto(null);
									newElem.setContatto(null);
									nomeContatto = "";
									cognomeContatto="";
								}

								// The dont-like user's data goes into separate fields that are
								// used only as fallbacks after the loop.
								NodeList utenteList = currNode.getChildNodes();
								for (int t=0; t<utenteList.getLength(); t++){
									Node currNodeUtente = utenteList.item(t);

									if (currNodeUtente.getChildNodes().getLength()>0){
										String valUtente = currNodeUtente.getChildNodes().item(0).getNodeValue();
										if (currNodeUtente.getNodeName().equalsIgnoreCase("cognome")) {
											newElem.setCognomeDontLike(valUtente);
										} else if (currNodeUtente.getNodeName().equalsIgnoreCase("idUtente")) {
											newElem.setIdContattoDontLike(valUtente);
										} else if (currNodeUtente.getNodeName().equalsIgnoreCase("nome")) {
											newElem.setNomeDontLike(valUtente);
										} else if (currNodeUtente.getNodeName().equalsIgnoreCase("nomeContatto")) {
											newElem.setNomeContattoDontLike(valUtente);
										} else if (currNodeUtente.getNodeName().equalsIgnoreCase("cognomeContatto")) {
											newElem.setCognomeContattoDontLike(valUtente);
										}
									}
								}
								
								
							}
						}
					} 
					
					// Verificare IdUtenteMitt - solo se idUtenteMitt e' == null
					if (newElem.getIdUtenteMitt()==null){
						// When neither the top-level idUtenteMitt nor utenteLike supplied a sender
						// id, the dont-like user's id stands in; it may itself be null.
						newElem.setIdUtenteMitt(newElem.getIdContattoDontLike());
					}
					// Each image has three resolution variants handed to Utils.getThumbsHD, whose
					// result becomes the URL; variants missing from the reply stay null.
					newElem.setThumbnailUrl(Utils.getThumbsHD(thumb, thumbSd, thumbHd));
					newElem.setContentThumbnailUrl(Utils.getThumbsHD(thumbCont, thumbContSd, thumbContHd));
					newElem.setContentThumbnailUrl1(Utils.getThumbsHD(thumbCont1, thumbContSd1, thumbContHd1));
					newElem.setContentThumbnailUrl2(Utils.getThumbsHD(thumbCont2, thumbContSd2, thumbContHd2));
					newElem.setFotoUtente(Utils.getFotoAmiciHD(fotoUtente, fotoUtenteSd, fotoUtenteHd));
					
					// Setting Nome Cognome utente
					// Verificare se nomeContatto != null allora prendere tutto da li
					String nomeContattoNull = "";
					// The element's own nomeContatto and cognomeContatto take precedence whenever
					// either is set; only when both are null are the plain nome and cognome values
					// used. Example: nomeContatto null and cognomeContatto "Z" gives just "Z".
					if (newElem.getNomeContatto()==null && newElem.getCognomeContatto()==null){						
						if (checkNomeCognome(nomeContatto) != null)
							nomeContattoNull = nomeContattoNull + nomeContatto.trim() + " ";
						if (checkNomeCognome(cognomeContatto) != null)
							nomeContattoNull = nomeContattoNull + cognomeContatto.trim();
					} else {
						if (checkNomeCognome(newElem.getNomeContatto()) != null)
							nomeContattoNull = nomeContattoNull + newElem.getNomeContatto().trim() + " ";

						if (checkNomeCognome(newElem.getCognomeContatto()) != null)
							nomeContattoNull = nomeContattoNull + newElem.getCognomeContatto().trim();
					}
					
					// Lo verifico in un secondo momento perche' quello like diventa prioritario se presente
					if (nomeContattoNull.trim().length()==0){
						// Runs only when the steps above produced a blank name, so the liking or
						// contact name always wins over the dont-like user's name.
						if (newElem.getNomeContattoDontLike()==null && newElem.getCognomeContattoDontLike()==null){
							if (checkNomeCognome(newElem.getNomeDontLike()) != null)
								nomeContattoNull = nomeContattoNull + newElem.getNomeDontLike().trim() + " ";

							if (checkNomeCognome(newElem.getCognomeDontLike()) != null)
								nomeContattoNull = nomeContattoNull + newElem.getCognomeDontLike().trim();
						} else {
							if (checkNomeCognome(newElem.getNomeContattoDontLike()) != null)
								nomeContattoNull = nomeContattoNull + newElem.getNomeContattoDontLike().trim() + " ";
							
							if (checkNomeCognome(newElem.getCognomeContattoDontLike()) != null)
								nomeContattoNull = nomeContattoNull + newElem.getCognomeContattoDontLike().trim();							
						}
					}
					// Example: nome " A " and cognome "null" give "A " with a trailing space,
					// since the "null" text is dropped and only the parts are trimmed; with
					// nothing usable the name is "".
					newElem.setNomeCognome(nomeContattoNull);
					
					res.add(newElem);
				}
			}
			
		} catch (Exception ex) {
			throw ex;
		}
		return res;
	}

	/**
	 * Treats the literal text "null", in any case and with surrounding spaces, as missing by
	 * returning null; for example " NULL " returns null, while a real null or any other text is
	 * returned unchanged.
	 */
	private String checkNomeCognome(String check){
		if (check!=null && check.toLowerCase().trim().equals("null")){
			return null;
		} else {
			return check;
		}
	}

}
