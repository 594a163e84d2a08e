/*
 * Runs a content search against the remote search service on a background thread and delivers the
 * parsed result to a Handler as a single Message. The request is first looked up in the download
 * cache: a fresh copy is parsed directly, while a stale one can be shown at once before a new
 * download. Downloads go through the cache when it is available, or straight over HTTP otherwise,
 * with up to three attempts. The XML reply is turned into a list of file or collection beans by
 * the reader chosen by the search type, and the shared msg field is filled during the background
 * work and sent in onPostExecute.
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
import it.ixdevex.timcloud.authentication.model.TokenInfo;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.DirectoryElem;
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
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SearchTask extends UserTask<Void, Void, Void> {
	
	/**
	 * Values written to msg.arg2 to tell the receiver where the result came from; fillMessage sets
	 * 1 as well, so FROM_DOWNLOAD matches what a successful parse leaves behind.
	 */
	public static final int FROM_CACHE = 0;
	public static final int FROM_DOWNLOAD = 1;
	public static final int FROM_CACHE_AND_DOWNLOAD = 2;
	

	private Handler handler;
	private Context context;
	private String tipo;
	private String nomeMetadato;
	private String idUser;
	private String token;
	private String myId;
	private String searchString;
	/**
	 * Paging window sent as limitFrom/limitTo; no shown code changes it, so every request asks for
	 * 0 to 100.
	 */
	private int from = 0;
	private int to = 100;
	private String ricerca;
	private boolean useCache;
	/**
	 * Shared between the background work and onPostExecute: every branch of doInBackground writes
	 * its outcome here and onPostExecute sends it once.
	 */
	private Message msg = new Message();
	/**
	 * When non-null, overrides the computed "public" request flag.
	 */
	private String publicVal;
	
	/**
	 * If fetching the token throws AuthenticationException, the error is logged and the task keeps
	 * the simple user id and an empty token, so the search still runs. tipoContenuto, tipoRicerca,
	 * key and md must be non-null, because doInBackground puts them into a Hashtable, which
	 * rejects null values.
	 */
	public SearchTask(Handler ha, Context c, String sku, String tipoContenuto, String tipoRicerca, String key, String md, boolean us){
		this.handler = ha;
		context = c;
		searchString = key;
		nomeMetadato = md;
		myId = AuthenticationProxy.getSimpleUserId("");
        token = "";
		try {
			TokenInfo tokenInfo = AuthenticationProxy.getInstance().getToken();
			myId = tokenInfo.getUserId();
			token = tokenInfo.getToken();
		} catch (AuthenticationException e) {
			Utils.logError("Errore durante il reperimento del token", e);
		}
		tipo = tipoContenuto;
		ricerca = tipoRicerca;
		idUser = sku;
		this.useCache = us;
	}
	
	/**
	 * Same as the main constructor, but also fixes the "public" flag sent with the request.
	 */
	public SearchTask(Handler ha, Context c, String sku, String tipoContenuto, String tipoRicerca, String key, String md, boolean us, String onlySharedContent){
		this(ha, c, sku, tipoContenuto, tipoRicerca, key, md, us);
		this.publicVal = onlySharedContent;
		
	}

    public void setPublicVal(String publicVal) {
        this.publicVal = publicVal;
    }

	@Override
	public Void doInBackground(Void... params) {


		String server_url = "/resources/SearchSrv/searchByString";
		String publ = "Y";
                
		// Searching someone else's content sends "Y"; when the requested user is the logged-in
		// user, "N" is sent instead.
		if(idUser!=null && idUser.compareTo(myId)==0)
			publ = "N";

		if(publicVal!=null) {
            publ = publicVal;
        }
			
		// idUser is the only value guarded against null here, because a Hashtable throws
		// NullPointerException on a null value.
		Dictionary<String, String> params_getFolder = new Hashtable<String, String>();
		params_getFolder.put("token", token);
		if(idUser != null)
			params_getFolder.put("idUtente", idUser);
		params_getFolder.put("tipoContenuto", tipo);
		params_getFolder.put("tipoRicerca", ricerca);
		params_getFolder.put("limitFrom",from+"");
		params_getFolder.put("limitTo", to+"");
		params_getFolder.put("public",publ);
		params_getFolder.put("nomeMetadato",nomeMetadato);
		params_getFolder.put("valoreMetadato", searchString);

		InputStream in_stream = null;

        Message msgTmp;
		
		boolean cacheAvailable = DownloadManager.isCacheAvailable();
		
		File fromCache = null;

        try {
			// Any exception from the cache lookup lands in the catch below and simply forces a
			// download.
			fromCache = DownloadManager.getContentFromCacheNullIfAnyOrExpiredForPost(server_url, params_getFolder, 300000L);
			if(fromCache != null){
                long datetime = System.currentTimeMillis();
				long lastModified = fromCache.lastModified();
                
                SharedPreferences settings = context.getSharedPreferences("timcloud_prefs", 0);
                // The stored age is compared with millisecond timestamps. With the default 60000
                // and now = 1,000,000, a copy modified at 930,000 is older than 940,000 and so is
                // treated as stale.
                long fileAgeXmlSecondsLong = settings.getLong( "fileAgeXmlSeconds", 60*1000 );
				
				// cached copy is older than the configured age: optionally show it now, then download again
				if(lastModified < datetime  - fileAgeXmlSecondsLong){
					if(useCache){
						
						in_stream = new FileInputStream(fromCache);								
						readResult(in_stream);
						// A copy is sent instead of msg itself, because msg is sent again in
						// onPostExecute and Android refuses to send a Message that is already in
						// use. arg2 = 2 equals FROM_CACHE_AND_DOWNLOAD and marks this as an
						// interim result.
						msgTmp = new Message();
						msgTmp.arg1 = this.msg.arg1;
						msgTmp.obj = this.msg.obj;
						msgTmp.arg2 = 2;
						handler.sendMessage(msgTmp);
					}
					// Clearing the file makes the code below download again even though a copy was
					// just shown.
					fromCache = null;
				}
			}
		} catch (Exception e) {
			// A failure while checking or reading the cache is not reported; the task falls
			// through to a download.
			fromCache = null;
		}
		
		// Only a cached copy younger than the configured age reaches this branch, and the task
		// returns without touching the network.
		if(fromCache != null){
			try {
				in_stream = new FileInputStream(fromCache);								
				readResult(in_stream);
				// Overwrites the arg2 = 1 set by fillMessage so the receiver knows no download
				// happened.
				msg.arg2 = FROM_CACHE;

			}catch (Exception e) {
				msg.arg1 = 0;
				msg.arg2 = 0;
				msg.obj = context.getString(R.string.generic_service_not_available);
			}finally{
				try{in_stream.close();}catch(Exception e){}
			}
			return null;
		}else{

            
			// Counts attempts starting at 1 and is raised only on failure. Three failures give 2,
			// 3 and 4, and the loop stops once it exceeds 3, so at most three requests are made,
			// each failure followed by a 2 second pause.
			int tentativi_fatti = 1;
            int statusCode = -1;
	
			do{
				// Reset on each pass so that only a pass that finishes (0 here, or an HTTP status
				// below) ends the loop.
				statusCode = -1;
				
				if(cacheAvailable){

					File file = null;
					FileInputStream fis = null;
					
					try {
						// statusCode becomes 0 only after readResult returns, so a parse error in
						// this branch is retried like a network error.
						file = DownloadManager.downloadAndCacheWithPostSync(server_url, params_getFolder, LoginTask.gzippedPostContentTypeHeader, null);
						
						fis = new FileInputStream(file);
						readResult(fis);
		            	msg.arg2 = FROM_DOWNLOAD;
		            	statusCode = 0;
						
					} catch (IOException e) {
						Utils.log("error"+e.toString());
		            	msg.arg1 = 0;
		            	msg.arg2 = 1;
		            	msg.obj = context.getString(R.string.generic_network_error);
						SystemClock.sleep(2000);
						tentativi_fatti++;
					} catch(Exception e){
						Utils.log("error"+e.toString());
		            	msg.arg1 = 0;
		            	msg.arg2 = 1;
		            	msg.obj = context.getString(R.string.generic_service_not_available);
						SystemClock.sleep(2000);
						tentativi_fatti++;
					}finally{
						try{fis.close();}catch(Exception e){}
					}
				}else{
					HttpResponse response = null;
					try {
						response = DownloadManager.downloadWithPostSync(server_url, params_getFolder, LoginTask.gzippedPostContentTypeHeader, null);
						statusCode = response.getStatusLine().getStatusCode();
					   // statusCode already holds the HTTP status here, so a non-200 reply or a
					   // parse error after a 200 ends the loop without a retry.
					   if(statusCode == 200){
						   HttpEntity r_entity = response.getEntity();
						   in_stream = r_entity.getContent();
						   readResult(in_stream);
					   }else {
		            	   // The error text set here replaces any result, and arg1 = 0 marks the
		            	   // failure for the receiver.
		            	   msg.arg1 = 0;
		            	   msg.arg2 = 1;
		            	   msg.obj = context.getString(R.string.generic_service_not_available);
					   }
				  } catch (IOException e) {
					  Utils.log("error"+e.toString());
					  msg.arg1 = 0;
	            	  msg.obj = context.getString(R.string.generic_network_error);
					  SystemClock.sleep(2000);
					  tentativi_fatti++;
				  } catch(Exception e){
					  Utils.log("error"+e.toString());
	            	   msg.arg1 = 0;
	            	   msg.arg2 = 1;
	            	   msg.obj = context.getString(R.string.generic_service_not_available);
					  SystemClock.sleep(2000);
					  tentativi_fatti++;
				  }finally{
					  try{in_stream.close();}catch(Exception e){}
				  }
				}
			}while(statusCode < 0 && tentativi_fatti <=3);		
		}
		
		return null;
		
	}

	@Override
	public void onPreExecute()
    {
		Utils.log("search Task init");
        super.onPreExecute();
    }
	
	@Override
	public void onPostExecute(Void arg) {
		 
        // Sends whatever state doInBackground left in msg, whether a result, an error text, or
        // nothing at all if no branch wrote to it.
        this.handler.sendMessage(this.msg);
        Utils.log("search Task end");
        super.onPostExecute(arg);
    }

	@Override
	public void onCancelled()
    {
		Utils.log("search Task cancelled");
        super.onCancelled();
    }
	
	/**
	 * Encodes the outcome in arg1: 1 for a non-empty list, 2 for an empty one, and 0 for a null
	 * list. In the last case obj takes the response description from the document, or the generic
	 * "service not available" text when there is none. arg2 is set to 1 for every case.
	 */
	private void fillMessage(List resMsg, Document doc){
		if(resMsg != null){
    		if(resMsg.size() == 0){
            	this.msg.arg1 = 2;
            	this.msg.obj = resMsg;
    		}else{
            	this.msg.arg1 = 1;
            	this.msg.obj = resMsg;
    		}
        }else{
        	this.msg.arg1 = 0;
        	String res = AsyncTaskUtils.getResponseDescription(doc);
        	this.msg.obj = ((res == null) ? context.getString(R.string.generic_service_not_available) : res);
        }
        
        this.msg.arg2 = 1;
	}
	
	/**
	 * Any parse or reader exception is rethrown to doInBackground, which turns it into an error
	 * message or a retry.
	 */
	private void readResult(InputStream is) throws Exception {
		
		DocumentBuilderFactory dbf;
		DocumentBuilder db;
		Document doc;
		try {
			dbf = DocumentBuilderFactory.newInstance();
			// external entities are never resolved from the server response
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			db = dbf.newDocumentBuilder();
			doc = db.parse(is);
			doc.getDocumentElement().normalize();
			// The response code is only logged; if the document has no result element with that
			// attribute, a NullPointerException aborts parsing.
			String responseCode = doc.getElementsByTagName("result").item(0).getAttributes().getNamedItem("responseCode").getNodeValue();
			Utils.log("SearchTask, responseCode = " + responseCode);
			String key;
			// The search type decides both the element tag to collect and the reader. Any value
			// other than A, R or C runs no reader and leaves msg unchanged.
			if(ricerca.equalsIgnoreCase("A")){
				key = "album";
				readAlbums(doc, key);
			}else if(ricerca.equalsIgnoreCase("R")){
				key = "raccolta";
				readCollections(doc, key);
			}else if(ricerca.equalsIgnoreCase("C")){
				key= "contenuto";
				readItems(doc, key);
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
		/**
		 * Builds one FileElem per element named key, reading each child element's first child node
		 * as its text value.
		 */
		private void readItems(Document doc, String key){
		List<FileElem> res = new ArrayList<FileElem>();
		
		NodeList returnItems = doc.getElementsByTagName(key);
		
		for(int i=0 ; i<returnItems.getLength() ; i++){	
			
			Utils.log("search item nr:" + i);
			//creo l'elemento
			FileElem newElem = new FileElem(context);
			NodeList myItems = returnItems.item(i).getChildNodes();
			String thumb = null;
			String thumbSd = null;
			String thumbHd = null;
			for(int k=0 ; k<myItems.getLength() ; k++){
				Node el = myItems.item(k);
				
				
						// Children with no child nodes, such as whitespace text between elements
						// or empty tags, are skipped.
						if(el.getChildNodes().getLength()>0) {
							String val = el.getChildNodes().item(0).getNodeValue();
							if(el.getNodeName().equalsIgnoreCase("titolo")){
								newElem.setTitle(val);
							} else if(el.getNodeName().equalsIgnoreCase("uri")){
								newElem.setLink(val);
							}	else if(el.getNodeName().equalsIgnoreCase("uriHd")){
								newElem.setUriHD(val);
							}else if(el.getNodeName().equalsIgnoreCase("uri_original")){
								newElem.setLink_original(val);
							}else if(el.getNodeName().equalsIgnoreCase("description")){
								newElem.setDescription(val);
							}else if(el.getNodeName().equalsIgnoreCase("tipoContenuto")){
								newElem.setType(val);
							}else if(el.getNodeName().equalsIgnoreCase("maps")){
								newElem.setMaps(val);
							}else if(el.getNodeName().equalsIgnoreCase("thumbnail")){
								thumb = val;
							}else if(el.getNodeName().equalsIgnoreCase("thumbnailSd")){
								thumbSd = val;
							}else if(el.getNodeName().equalsIgnoreCase("thumbnailHd")){
								thumbHd = val;
							}else if(el.getNodeName().equalsIgnoreCase("idContenuto")){
								newElem.setContentNumber(val);
							}else if(el.getNodeName().equalsIgnoreCase("dataModifica")){
								newElem.setDate(val);
							}else if(el.getNodeName().equalsIgnoreCase("dateOriginalExif")){
								newElem.setDateOriginal(val);
							}else if(el.getNodeName().equalsIgnoreCase("titoloSong")){
								newElem.setTitoloSong(val);
							} else if(el.getNodeName().equalsIgnoreCase("albumSong")){
								newElem.setAlbumTitle(val);
							} else if(el.getNodeName().equalsIgnoreCase("bitrate")){
								newElem.setBitrate(val);
							} else if(el.getNodeName().equalsIgnoreCase("durata")){
								newElem.setDurata(val);
							} else if(el.getNodeName().equalsIgnoreCase("artista")){
								newElem.setArtista(val);
							} else if(el.getNodeName().equalsIgnoreCase("genere")){
								newElem.setGenere(val);
							} else if(el.getNodeName().equalsIgnoreCase("visibilita")){
								newElem.setVisibility(val);
							} else if(el.getNodeName().equalsIgnoreCase("like")){
								// A non-numeric value here throws NumberFormatException, which is
								// not caught and fails the whole parse.
								int num = Integer.parseInt(val);
								newElem.setLike(num);
							} else if(el.getNodeName().equalsIgnoreCase("likeNot")){
								int num = Integer.parseInt(val);
								newElem.setNotLike(num);
							} else if(el.getNodeName().equalsIgnoreCase("utente")){
								// The user value is stored both as content type and as user id.
								newElem.setContentType(val);
								newElem.setUserId(val);
							} else if(el.getNodeName().equalsIgnoreCase("flgLoved")){
								// Only an exact "Y" marks the item as loved; any other value
								// clears it.
								if(val.equals("Y"))
									newElem.setLoved(true);
								else
									newElem.setLoved(false);
							} else if(el.getNodeName().equalsIgnoreCase("idRaccolta")){
								newElem.setIdRaccolta(val);
							}
						}
			}
				
			// The three thumbnail variants are gathered first and combined once the whole element
			// has been read, so the order of the children does not matter.
			newElem.setThumbnail(Utils.getThumbsHD(thumb, thumbSd, thumbHd));
			
			res.add(newElem);
		}
		
		fillMessage(res, doc);
	}
	
	
	/**
	 * Like readItems, but builds DirectoryElem beans for collections and tags each one with the
	 * content type of the request.
	 */
	private void readCollections(Document doc, String key){
		
		List<DirectoryElem> res = new ArrayList<DirectoryElem>();
		
		NodeList returnItems = doc.getElementsByTagName(key);
		
		for(int i=0 ; i<returnItems.getLength() ; i++){	
			
			Utils.log("search collection nr:" + i);
			//creo l'elemento
			DirectoryElem newElem = new DirectoryElem(context);
			newElem.setType(tipo);
			NodeList myItems = returnItems.item(i).getChildNodes();
			String cop = null;
			String copSd = null;
			String copHd = null;
			
			for(int k=0 ; k<myItems.getLength() ; k++){
				Node el = myItems.item(k);
				// A failing child is logged and skipped, so one bad field does not lose the rest
				// of the collection.
				try{
					if(el.getChildNodes().getLength()>0) {
						String val = el.getChildNodes().item(0).getNodeValue();
						if(el.getNodeName().equalsIgnoreCase("nomeRaccolta")){
							newElem.setNomeAlbum(val);
						} else if(el.getNodeName().equalsIgnoreCase("copertina")){
							cop = val;
						} else if(el.getNodeName().equalsIgnoreCase("copertinaSd")){
							copSd = val;
					} else if(el.getNodeName().equalsIgnoreCase("copertinaHd")){
							copHd = val;
						} else if(el.getNodeName().equalsIgnoreCase("descrizione")){
							newElem.setDescription(val);
						} else if(el.getNodeName().equalsIgnoreCase("dataCreazione")){
							newElem.setDataCreazione(val);
						} else if(el.getNodeName().equalsIgnoreCase("dataModifica")){
							newElem.setData(val);
						} else if(el.getNodeName().equalsIgnoreCase("nomeRaccolta")){
							newElem.setTitle(val);
						} else if(el.getNodeName().equalsIgnoreCase("idRaccolta")){
							newElem.setIdDir(val);
						} else if(el.getNodeName().equalsIgnoreCase("idUtente")){
							newElem.setUserId(val);
						} else if(el.getNodeName().equalsIgnoreCase("visibilita")){
							newElem.setVisibilita(val);
						}
					}
					
				} catch(Exception e){
					e.printStackTrace();
				}
			}
			
			newElem.setThumbnailUrl(Utils.getThumbsHD(cop, copSd, copHd));
			
			res.add(newElem);
		}
		
		fillMessage(res, doc);
	}
	/**
	 * Reads only the album name and artist of each album element into a FileElem, storing the
	 * album name in the song title field.
	 */
	private void readAlbums(Document doc, String key){
		
		List<FileElem> res = new ArrayList<FileElem>();
		
		NodeList returnItems = doc.getElementsByTagName(key);
		
		for(int i=0 ; i<returnItems.getLength() ; i++){	
			
			Utils.log("search item nr:" + i);
			//creo l'elemento
			FileElem newElem = new FileElem(context);
			NodeList myItems = returnItems.item(i).getChildNodes();
			
			for(int k=0 ; k<myItems.getLength() ; k++){
				Node el = myItems.item(k);
						// An albumSong element without any text falls to the else branch below;
						// whitespace text nodes there are named "#text", so they never match.
						if(el.getChildNodes().getLength()>0) {
							String val = el.getChildNodes().item(0).getNodeValue();
							if(el.getNodeName().equalsIgnoreCase("albumSong")){
								newElem.setTitoloSong(val);
							} else if(el.getNodeName().equalsIgnoreCase("artista")){
								newElem.setArtista(val);
							}
						}
						else
						{
							// empty album name: use the local "unknown album" label
							if((el.getNodeName() != null) && (el.getNodeName().equalsIgnoreCase("albumSong")))
							{
								newElem.setTitoloSong(context.getString(R.string.unknown_album));
							}
						}
			}
				
			res.add(newElem);
		}
		
		fillMessage(res, doc);
	}
	
}
