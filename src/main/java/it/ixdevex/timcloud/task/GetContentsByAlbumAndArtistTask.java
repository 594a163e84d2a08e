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
import it.ixdevex.timcloud.authentication.model.TokenInfo;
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

/**
 * {@link UserTask} utilizzata per il reperimento dei contenuti, sulla base di una coppia (album,artista), 
 * tramite il web service.
 */

public class GetContentsByAlbumAndArtistTask extends UserTask<Void, Void, Void> {
	
	private Handler handler;// indirizzo dell'handler (utilizzato per il scambio messaggi con la UI)
	private Context context;
	private Message msg=new Message();
	private boolean useCache;
	private String token;
	private String myId;
	private String idUser;
	private String album;
	private String artist;

	private String publicVal;

	/**
	 *  Costruttore della task per il reperimento dei contenuti dell'album
	 * 
	 * @param incomingHandler handler alla UI per i messaggi
	 * @param userContext context
	 * @param idUser identificativo utente
	 * @param album parametro per la ricerca
	 * @param artist parametro per la ricerca
	 */
	public GetContentsByAlbumAndArtistTask(Handler incomingHandler, Context userContext, String idUser, String album, String artist, boolean useCache) {
		handler=incomingHandler; // salvataggio dell'handler per messaggi alla UI
		context=userContext; // salvataggio del context
		this.album = album;
		this.idUser = idUser;
		// If the token cannot be obtained, myId keeps this fallback value and token stays empty,
		// and the request is still sent.
		this.myId=AuthenticationProxy.getSimpleUserId("");
		this.token="";
		try {
			TokenInfo tokenInfo = AuthenticationProxy.getInstance().getToken();
			myId = tokenInfo.getUserId();   //ottiene l'userId
			token=tokenInfo.getToken();
		} catch (AuthenticationException e) {
			Utils.logError("Errore durante il reperimento del token", e);
		}
		this.artist = artist;
		// Hashtable rejects null values, so artist is always stored as a string. idUser is only
		// added when it is non-null for the same reason.
		if(this.artist==null){
			this.artist="";
		}
		
		this.useCache=useCache;
	}
	
	/**
	 *  Costruttore della task per il reperimento dei contenuti dell'album
	 * 
	 * @param incomingHandler handler alla UI per i messaggi
	 * @param userContext context
	 * @param idUser identificativo utente
	 * @param album parametro per la ricerca
	 * @param artist parametro per la ricerca
	 * @param publicVal parametro per la visibilita'
	 */
	public GetContentsByAlbumAndArtistTask(Handler incomingHandler, Context userContext, String idUser, String album, String artist, boolean useCache, String publicVal) {
		this(incomingHandler,userContext,idUser,album,artist, useCache);
		this.publicVal = publicVal;
	}

	
	/**
	 * Metodo eseguito nel nuovo thread per la richiesta e il reperimento dei contenuti.
	 * Compone ed invia la richiesta al web service con il token di autenticazione.
	 * Il risultato della chiamata viene preparato nel messaggio inviato alla UI.
	 * 
	 * @see it.ixdevex.timcloud.util.UserTask#doInBackground(Params[])
	 */
	@Override
	public Void doInBackground(Void... params) {	
		String server_url="";		
		
			String isPublic="Y";
			// Content is requested as non-public only when the target user is the logged-in one.
			// An explicit publicVal always overrides this choice.
			if(idUser!=null && idUser.compareTo(myId)==0){
				isPublic="N";
			}
			
			if(this.publicVal!=null){
				isPublic = this.publicVal;
			}
			
			server_url="/resources/SearchSrv/";			
			
			//parametri della chiamata
			Dictionary <String, String> par=new Hashtable <String, String>();

				// With no album, the artist-only endpoint is called and the "album" parameter is
				// left out.
				if(album==null){// album null
					
					par.put("token", token);
					if(idUser!=null){
						par.put("idUtente", idUser);
					}			
					par.put("public", isPublic);
					par.put("artista", artist);
					server_url+="getContentsByArtist";
					
				} else {
					
					par.put("token", token);
					if(idUser!=null){
						par.put("idUtente", idUser);
					}	
					par.put("album", album);
					par.put("public", isPublic);
					par.put("artista", artist);
					server_url+="getContentsByAlbumAndArtist";
					
				}
				
				Utils.log("Album&Artist: album="+this.album+" artista="+artist+" url="+server_url);

			// controllo se ce un file in cache
			File  fileInCache=null;
			try {
				fileInCache=DownloadManager.getContentFromCacheNullIfAnyOrExpiredForPost(server_url, par, 60 * 1000L); 
				if (fileInCache!=null){
					long currentTime=System.currentTimeMillis();
					long creationTime=fileInCache.lastModified();

					SharedPreferences prefs = context.getSharedPreferences(
							"timcloud_prefs", Context.MODE_PRIVATE);
					long validTime = prefs.getLong("fileAgeXmlSeconds", 60 * 1000L); 
					// File piu' vecchio del TTL configurato: non e' piu' valido
					if(creationTime < (currentTime - validTime))
					{
						// prima aggiorno se posso la UI perche' il nodo precedente e' stato svuotato e quindi mostro qualcosa di vuoto
						// senza pero' chiudere la progress bar
						if(useCache){
							FileInputStream myFile=new FileInputStream(fileInCache);

							// file trovato
							List<FileElem> resMsg=readResult(myFile);
							fillMessage(resMsg);

							//Send message to the UI
							Message mex = new Message();
							mex.arg1 = msg.arg1; 
							mex.arg2 = 0; 
							mex.obj = msg.obj;
							handler.sendMessage(mex);
						}
						fileInCache=null;
					}
				}
			}catch(Exception e){
				// Any failure while checking or reading the cache falls through to a network
				// download instead of ending the task.
				fileInCache=null;
			}

			// nessun file valido in cache: scarico
			if(fileInCache==null){

				// Up to three attempts, with a 2 s pause after each exception, so about 6 s of
				// sleeping in the worst case. error stays -1 after an exception, so the loop
				// continues; success sets it to 0 or 200.
				int times=1;
				int error=-1;
				while(times<=3)  // tre tentativi di richiesta
				{
					
					if(DownloadManager.isCacheAvailable()){							
						FileInputStream file=null;
						try 
						{	
							File dir=DownloadManager.downloadAndCacheWithPostSync(server_url, par, LoginTask.gzippedPostContentTypeHeader, null);

							file=new FileInputStream(dir);
							//parsing string xml e creazione file
							List<FileElem> resMsg=readResult(file);

							//fill handler message
							fillMessage(resMsg);
							msg.arg2=1;
							error=0;
							break;
						}catch(IOException e){
							Utils.log("error"+e.toString());
							//server timCloud non disponibile
							msg.arg1=0;
							msg.arg2=1;
							msg.obj=context.getString(R.string.generic_network_error);
							SystemClock.sleep(2000L);
							times++;
						}
						catch(Exception e){
							Utils.log("error"+e.toString());
							//server timCloud non disponibile
							msg.arg1=0;
							msg.arg2=1;
							msg.obj=context.getString(R.string.generic_service_not_available);
							SystemClock.sleep(2000L);
							times++;
						}
						finally{
							try {
								if(file!=null)
								{
									file.close();
								}
							} catch (Exception e) {

							}
						}
						
						
					}else{
						
						// se non c'e' la cache crea un direct download e lo mette in memoria
						InputStream in=null;
						try 
						{	
							HttpResponse resp= DownloadManager.downloadWithPostSync(server_url, par, LoginTask.gzippedPostContentTypeHeader,null);	

							// A status other than 200 leaves error >= 0, so the check at the end
							// of the loop stops without retrying.
							error=resp.getStatusLine().getStatusCode();
							if (error==200){
								HttpEntity httpEntity=resp.getEntity();
								in=httpEntity.getContent();

								//parsing string xml e creazione file
								List<FileElem> resMsg=readResult(in);

								//fill handler message
								fillMessage(resMsg);
								break;
							}
							else
							{
								// in caso di risposta diversa da 200 segnala il servizio non disponibile
								// e non ripete la chiamata
								msg.arg1=0;
								msg.arg2=1;
								msg.obj=context.getString(R.string.generic_service_not_available);
							}

						}catch(IOException e){
							Utils.log("error"+e.toString());
							//server timCloud non disponibile
							msg.arg1=0;
							msg.arg2=1;
							msg.obj=context.getString(R.string.generic_network_error);
							SystemClock.sleep(2000L);
							times++;
						}
						catch(Exception e){
							Utils.log("error"+e.toString());
							//server timCloud non disponibile
							msg.arg1=0;
							msg.arg2=1;
							msg.obj=context.getString(R.string.generic_service_not_available);
							SystemClock.sleep(2000L);
							times++;
						}
						finally{
							try {
								if(in!=null)
								{
									in.close();
								}
							} catch (Exception e) {

							}
							
						}
						
					}
					
					// This stops after success, after a non-200 status, or after the third failed
					// attempt.
					if(error>=0 || times>3)
					{
						break;
					}
				}
							
					
			} // chiudo la if in cui non aveo trovato un file in cache valido
			
			else
			{
				// file già scaricato e disponibile in cache
				// lo leggo
				FileInputStream file=null;
				try 
				{		
					file=new FileInputStream(fileInCache);
					List<FileElem> resMsg=readResult(file);
					fillMessage(resMsg);
					// This replaces the arg2=1 set by fillMessage for content read from a
					// still-valid cache file.
					msg.arg2=0;
					
				}catch(Exception e){
					msg.arg1=0;
					msg.arg2=0;
					msg.obj=context.getString(R.string.generic_service_not_available);
				}
				finally {
					try {
						if(file!=null)
						{
							file.close();
						}
					} catch (Exception e) {

					}
				}
				
			} // chiudo altra la if in cui aveo trovato il file in cache gia' disponibile
		return null;
	}

	@Override
	public void onPreExecute() {
		Utils.log("get content by album&artist Task init");
		super.onPreExecute();
	}

	@Override
	public void onPostExecute(Void result) {
		// msg holds whatever the last path wrote: the parsed list, an error text, or an error from
		// the final failed attempt.
		handler.sendMessage(msg); //Send message to the UI
		Utils.log("get content by album&artist Task end");
		super.onPostExecute(result);
	}

    @Override
    public void onCancelled() {
        Utils.log("get content by album&artist Task cancelled");
        super.onCancelled();
    }
	
	/**
	 * arg1 is 1 for a non-empty list, 2 for an empty list and 0 for an error. On error, a message
	 * already stored in msg.obj is kept and only a missing one is filled in.
	 */
	private void fillMessage(List<FileElem> resMsg) {
		if(resMsg!=null){// not really problem
			if(resMsg.size()==0)
			{
				msg.arg1=2;//list empty
				msg.obj=resMsg;
			}
			else
			{
				msg.arg1=1;
				msg.obj=resMsg;
			}
		}else{
			msg.arg1=0;
			msg.obj=msg.obj!=null?msg.obj:context.getString(R.string.generic_service_not_available);
		}
		msg.arg2=1; // si deve chiudere sempre la dialog qualsiasi sia il risultato
	}
	
	/**
	 *  Metodo utilizzato per l'interpretazione del documento XML restituito dal web service
	 * 
	 * @return List<{@link FileElem}> lista degli oggetti ottenuti dal web service
	 * @throws Exception errore durante l'interpretazione del documento
	 */
	private List<FileElem> readResult(InputStream is) throws Exception { 
		List<FileElem> res = new ArrayList<FileElem>();
		try 
		{
			//creazione di una factory con opzioni di default
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// disabilita DTD ed entita' esterne, se il parser lo supporta
			try {
				// This rejects any DOCTYPE in the response. If the parser does not support this
				// feature, entity expansion is turned off instead.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				dbf.setExpandEntityReferences(false);
			}
			//creazione di un builder che conterra il parser
			DocumentBuilder db = dbf.newDocumentBuilder();
			//creazione di un document che analizziamo
			Document doc =db.parse(is);
			doc.getDocumentElement().normalize();

			// verifica lo stato del risultato
			NamedNodeMap attrList=doc.getElementsByTagName("result").item(0).getAttributes();
			String responseCode=attrList.getNamedItem("responseCode").getNodeValue();
			Utils.log("GetContentByAlbum&Artist, responseCode = "+responseCode);
			if(!responseCode.equals("0"))
			{
				//abbiamo un errore; scrive il messaggio di errore nella dialog
				msg.arg1=0;
				msg.obj=AsyncTaskUtils.getResponseDescription(doc);

				// In caso di uno dei codici di refresh mandati dal servizio, la gestione del token scaduto
				// viene lanciata nel main thread tramite un Handler sul main looper.
				if(responseCode.equals("-10")||responseCode.equals("-2")||responseCode.equals("-4")){
					Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable() {
						@Override
						public void run() {
							DownloadManager.setContext(context);
							DownloadManager.manageTokenExpired();
						}
					});
				}
				return null;



			}
			//analizzo tutti gli elementi di tipo "contenuto"
			NodeList returnItems=doc.getElementsByTagName("contenuto"); 

			//elaborazione e riempimento della  struttura elementi al lettore	
			for(int i=0;i<returnItems.getLength();i++){
				Utils.log("dir nr:"+i);
				FileElem newElem=new FileElem(context);
				NodeList myItems=returnItems.item(i).getChildNodes();

				String thumb=null;
				String thumbSd=null;
				String thumbHd=null;

				//elaborazione di ogni elemento di contenuto
				for(int k=0;k<myItems.getLength();k++){
					Node el=myItems.item(k);
					// Elements with no children are skipped. The value is taken from the first
					// child node only.
					if(el.getChildNodes().getLength()>0){	
						String val=el.getChildNodes().item(0).getNodeValue();
						if(el.getNodeName().equalsIgnoreCase("titolo"))
						{
							newElem.setTitle(val);
						}
						else if(el.getNodeName().equalsIgnoreCase("uri"))
						{
							newElem.setLink(val);	
						}
						else if(el.getNodeName().equalsIgnoreCase("uriHd"))
						{
							newElem.setUriHD(val);
						}
						else if(el.getNodeName().equalsIgnoreCase("uri_original"))
						{
							newElem.setLink_original(val);
						}
						else if(el.getNodeName().equalsIgnoreCase("albumSong"))
						{
							newElem.setAlbumTitle(val);
						}
						else if(el.getNodeName().equalsIgnoreCase("tipoContenuto"))
						{
							newElem.setType(val);
						}
						else if(el.getNodeName().equalsIgnoreCase("maps"))
						{
							newElem.setMaps(val);
						}
						else if(el.getNodeName().equalsIgnoreCase("thumbnail"))
						{
							thumb=val;
						}
						else if(el.getNodeName().equalsIgnoreCase("thumbnailSd"))
						{
							thumbSd=val;
						}
						else if(el.getNodeName().equalsIgnoreCase("thumbnailHd"))
						{
							thumbHd=val;
						}
						else if(el.getNodeName().equalsIgnoreCase("idContenuto"))
						{
							newElem.setContentNumber(val);
						}
						else if(el.getNodeName().equalsIgnoreCase("dataModifica"))
						{
							newElem.setDate(val);
						} 
						else if(el.getNodeName().equalsIgnoreCase("dateOriginalExif"))
						{
							newElem.setDateOriginal(val);
						}
						else if(el.getNodeName().equalsIgnoreCase("titoloSong"))
						{
							newElem.setTitoloSong(val);
						}
						else if(el.getNodeName().equalsIgnoreCase("bitrate"))
						{
							newElem.setBitrate(val);
						}
						else if(el.getNodeName().equalsIgnoreCase("durata"))
						{
							newElem.setDurata(val);
						}
						else if(el.getNodeName().equalsIgnoreCase("artista"))
						{
							newElem.setArtista(val);
						}
						else if(el.getNodeName().equalsIgnoreCase("genere"))
						{
							newElem.setGenere(val);
						}
						else if(el.getNodeName().equalsIgnoreCase("visibilita"))
						{
							newElem.setVisibility(val);
						}
						/** LIKE & DISLIKE **/
						else if(el.getNodeName().equalsIgnoreCase("like"))
						{
							// A non-numeric count throws NumberFormatException, and that aborts
							// parsing of the whole response.
							int num = Integer.parseInt(val);
							newElem.setLike(num);
						}
						else if(el.getNodeName().equalsIgnoreCase("likeNot"))
						{
							int num = Integer.parseInt(val);
							newElem.setNotLike(num);
						}
						/** LIKE & DISLIKE **/
						else if(el.getNodeName().equalsIgnoreCase("utente"))
						{
							newElem.setContentType(val);
						}
						else if(el.getNodeName().equalsIgnoreCase("isConverted"))
						{
							newElem.setConvertedState(val);
						}

					}
				}
				// Items without albumSong get the localized unknown-album title, so the album
				// title is never left null.
				if(newElem.getAlbumTitle()==null)
				{
					newElem.setAlbumTitle(context.getString(R.string.unknown_album));
				}
				
				// The three thumbnail variants are collected first and resolved once the element
				// is complete, whatever order they appeared in.
				newElem.setThumbnail(Utils.getThumbsHD(thumb,thumbSd,thumbHd));
				res.add(newElem);
			}

			return res;
		} catch (Exception ex) 
		{
			throw ex;
		}
	}//readResult end
}
