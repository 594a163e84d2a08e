/*
 * Fetches a user's most recently uploaded contents from the ContentSrv service and reports them to
 * a Handler as a Message. The constructor resolves the token and the target user and opens the
 * contact database. doInBackground then reads a cached response or posts the request with up to
 * three attempts, and readResult parses the XML into FileElem objects. fillMessage turns the
 * parsed list into the msg codes, and onPostExecute closes the database and hands msg to the
 * handler. The msg and adapter fields are shared by every step, and the adapter must stay open
 * from the constructor until onPostExecute.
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
import it.ixdevex.timcloud.authentication.model.TokenInfo;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.contact.ContactDbAdapter;
import it.ixdevex.timcloud.task.utils.AsyncTaskUtils;
import it.ixdevex.timcloud.util.UserTask;
import it.ixdevex.timcloud.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * msg.arg1 ends as 0 for an error (obj holds the text), 1 for a non-empty list (obj holds it) or 2
 * for a successful empty reply. msg.arg2 is 0 when served from a fresh cache and 1 after a network
 * attempt; 2 marks only the interim stale-cache copy.
 */
public class GetLastUploadTask extends UserTask<Void, Void, Void> {
	
	private static final String LOG_TAG = "GetLastUploadTask";
	SharedPreferences prefs;
	private String token;
	private String myId;
	/**
	 * The user whose uploads are requested: the trimmed userId, or the caller's own id when userId
	 * is null or blank.
	 */
	private String idUser;
	private String numContent;
	
	/**
	 * Built once and filled in place by readResult, fillMessage and doInBackground, so its fields
	 * hold whatever the last attempt left.
	 */
	private Message msg;
	private Handler handler;
	private Context context;
	private boolean useCache;
	/**
	 * Lower bound sent to the server, kept in the database preference "timestamp" between runs.
	 */
	private String timestamp;
	/**
	 * Opened in the constructor and closed in onPostExecute; doInBackground writes the timestamp
	 * through it, so it must still be open then.
	 */
	private ContactDbAdapter adapter;
	
	public GetLastUploadTask(Handler handler, Context ctx, String userId, String numContent) {
		this.msg = new Message();
		
		this.handler = handler;
		this.context = ctx;
		this.numContent = numContent;
		// Fallback id used when the token lookup below throws; in that case token stays null.
		this.myId = AuthenticationProxy.getSimpleUserId("");
		try {
			TokenInfo tkinfo = AuthenticationProxy.getInstance().getToken();
			token = tkinfo.getToken();
			myId = tkinfo.getUserId();
		} catch (AuthenticationException e) {
			Utils.logError("Errore durante il reperimento del token", e);
		}
		adapter = new ContactDbAdapter(ctx);
		// A failure to open the database or read the preference is swallowed, leaving timestamp
		// null so doInBackground creates a default.
		try{
			adapter.open();
			timestamp = adapter.getPreference("timestamp");
		}catch (Exception e) {
			
		}
		
		prefs = ctx.getSharedPreferences("timcloud_prefs", 0); //Creo il file preferences
		
		if (userId != null && userId.trim().length() > 0) {
			this.idUser = userId.trim();
		} else {
			this.idUser = myId;
		}
		
		// Plain requests always go to the network; only the five-argument constructor can turn the
		// cache on.
		this.useCache = false;
	}
	
	public GetLastUploadTask(Handler handler, Context ctx, String userId, String numContent,
			boolean useCache) {
			this(handler, ctx, userId, numContent);
			this.useCache = useCache;
	}
	
	
	@Override
	public Void doInBackground(Void... voids) {
		
		Utils.log(LOG_TAG, "doInBackground myId = " + this.myId + "; idUser = " + this.idUser );
		// With no user id the task does nothing, and onPostExecute delivers msg with arg1 at 0 and
		// obj null.
		if(idUser!=null){
			String serverPart = "/resources/ContentSrv/getLastUploadedContents";
			
			String isPublic = "Y";
			// Asking for one's own uploads sends public=N; any other user's uploads are requested
			// with public=Y.
			if(idUser != null && idUser.compareTo(myId) == 0){   
				isPublic = "N";
			}
			
			Dictionary<String,String> params = new Hashtable<String,String>();
			params.put("idUtente", idUser);
			params.put("token", token);
			params.put("numeroOggetti", numContent);
			params.put("public", isPublic);
			params.put("metadata", "N");
			if (timestamp == null) {				
				// inizializza il timestamp a 2 settimane fa
				long mSec = System.currentTimeMillis()-(1000*60*60*24*14) ; 
		    	Date currentTime = new Date(mSec);
		    	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    	timestamp = simpleDateFormat.format(currentTime);
				adapter.putPreference("timestamp", timestamp);			
			}
			params.put("timestamp", timestamp);

			Utils.log("Last Upload task - url="+serverPart + " timestamp = " + timestamp);
			
			InputStream inputStream = null;
			//verifica preliminare se la cache esiste
			File file = null;
			try {
				 // The cache lookup discards entries older than 60000 ms, so file is non-null only
				 // for a cached reply at most a minute old.
				 if (useCache)
				     file = DownloadManager.getContentFromCacheNullIfAnyOrExpiredForPost(serverPart, params, 60000L); //discard if older than		
				if(file != null) {
					long now = System.currentTimeMillis();
					// The preference value is parsed and compared directly against millisecond
					// times; when it is missing or not a number the limit stays 60000.
					String fileAge = adapter.getPreference("fileAgeXmlSeconds");
					long maxFileAge = 60000L;
					try {
						maxFileAge = Long.parseLong(fileAge);
					} catch (Exception e) {
					}
					//stale cache: show it now, then refresh from the network
					if(file.lastModified() < now - maxFileAge) {
						
						InputStream targetStream = null;
						try {
								targetStream = new FileInputStream(file);
								List<FileElem> bufferedList = readResult(targetStream);
								fillMessage(bufferedList); 
			
								//send message with undisturbed flag
								Message copyMsg = new Message();
								copyMsg.arg1 = msg.arg1;
								copyMsg.obj = msg.obj;
								copyMsg.arg2 = 2;
								copyMsg.setData(msg.getData());
								handler.sendMessage(copyMsg);
							}
							catch (Exception e)
							{
						}
						finally 
						{
							try{
								targetStream.close();
							}catch(Exception e){
							}
						}
						file = null;	
					}
				}
			} catch (Exception e) {
				// Any failure in the cache check falls back to a network fetch.
				file = null;
			}
			if (file == null) {
				int retryes = 1;
				int result=-1;
				// Each pass tries once; a non-negative result ends the loop. Example: an
				// IOException on attempt 1 leaves result at -1 and retryes at 2, attempt 2
				// succeeds with result 0, and the loop stops. Three failures stop it with msg
				// holding the last error.
				while(retryes <= 3){ //il ciclo gestisce lo scadere del token
					//in caso di scadenza token carico il token ritornato dall'authentication proxy
					try{
					  // The token is fetched again before each attempt so a token renewed after an
					  // expiry is used by the retry.
					  token = AuthenticationProxy.getSimpleToken();
					}catch(AuthenticationException e){
						Utils.logError("Errore durante il reperimento del token", e);
					}
					//aggiungo il token ai parametri della richiesta
					params.put("token", token);

					//Fetch from http and save as cache
					if(DownloadManager.isCacheAvailable()) {
						InputStream targetStream = null;
						try {
							// On this path the reply is stored in the download cache before
							// parsing, so a later useCache run can read it.
							file = DownloadManager.downloadAndCacheWithPostSync(serverPart, 
											params, LoginTask.gzippedPostContentTypeHeader,null);
							targetStream = new FileInputStream(file);
							List<FileElem> bufferedList = readResult(targetStream);
							fillMessage(bufferedList); 
							// Setting result to 0 is what stops the retry loop after a successful
							// parse.
							result = 0;
							msg.arg2 = 1;
						} catch(IOException ioe) {
							Utils.log("error" + ioe.toString());
							msg.arg1 = 0;
							msg.arg2 = 1;
							msg.obj = context.getString(R.string.getitemalbumtask_errore_rete);
							// Both exception branches wait two seconds and count an attempt;
							// result stays negative so the loop runs again.
							SystemClock.sleep(2000); //rilancia dopo 2 sec la richiesta
							retryes = retryes+1;
						} catch(Exception e) {
							Utils.log("error" + e.toString());
							msg.arg1 = 0;
							msg.arg2 = 1;
							msg.obj = context.getString(R.string.getitemalbumtask_dati_non_disponibili);
							SystemClock.sleep(2000); //rilancia dopo 2 sec la richiesta						
							retryes = retryes+1;
						} finally {
							try{
								targetStream.close();
							}catch(Exception e){
							}
						}
					}
					else {
						//****************
						//DO it yourself
						//****************
						try {
							HttpResponse response = DownloadManager.downloadWithPostSync(serverPart, 
											params, LoginTask.gzippedPostContentTypeHeader,null);
							// Any HTTP status is non-negative, so a non-200 reply ends the loop
							// without a retry, leaving the "data not available" text in msg.
							result = response.getStatusLine().getStatusCode();
							if (result == 200) {
								inputStream = response.getEntity().getContent();
								List<FileElem> bufferedList = readResult(inputStream);
								fillMessage(bufferedList); 
								//send message with disturbed flag		
								msg.arg2 = 1;
							} else {
								// TODO gestire in modo opportuno i codici di risposta -10 e -2 (token scaduto)    						
								msg.arg1 = 0;
								msg.arg2 = 1;
								msg.obj = context.getString(R.string.getitemalbumtask_dati_non_disponibili);
							}
						} catch(IOException ioe) {
							Utils.log("error" + ioe.toString());
							msg.arg1 = 0;
							msg.arg2 = 1;
							msg.obj = context.getString(R.string.getitemalbumtask_errore_rete);
							SystemClock.sleep(2000); //rilancia dopo 2 sec la richiesta
							retryes = retryes+1;
						} catch(Exception e) {
							Utils.log("error" + e.toString());
							msg.arg1 = 0;
							msg.arg2 = 1;
							msg.obj = context.getString(R.string.getitemalbumtask_dati_non_disponibili);
							SystemClock.sleep(2000); //rilancia dopo 2 sec la richiesta						
							retryes = retryes+1;
						} finally {
							try{
								inputStream.close();
							}catch(Exception e){
							}
						}
					}  //end false cache

					// Forcing retryes past 3 is what makes the while condition fail after a
					// success.
					if(result >= 0 || retryes > 3){
						retryes = 4;
					} 
				}  //while
			}
			else {
				// Fresh cache: parsed once with no network call, and arg2 = 0 marks it as cached.
				FileInputStream targetStream = null;
				//Use cache right now
				try {
					try {
						targetStream = new FileInputStream(file);
						List<FileElem> bufferedList = readResult(targetStream);
						fillMessage(bufferedList); 
						msg.arg2 = 0;
					} catch(Exception e) {
						msg.arg1 = 0;
						msg.arg2 = 0;
						msg.obj = context.getString(R.string.getitemalbumtask_dati_non_disponibili);
					}
				} finally {
					try {
							targetStream.close();
					} catch(Exception e) {
					}
				}
			}	
		}	
		return null;
	}
	@Override
	public void onPreExecute(){
		Utils.log("get notify upload Task init");
		super.onPreExecute();
	}
	@Override
	public void onPostExecute(Void result){
		
		try{
			if(adapter.isDbOpen())
				adapter.close();
		}catch (Exception e) {
		}		
		
		// msg is handed over by a direct handleMessage call, so it arrives after any stale-cache
		// copy that was sent earlier through sendMessage.
		handler.handleMessage(msg);
		Utils.log("get notify upload Task end");
		super.onPostExecute(result);
	}
	@Override
	public void onCancelled(){
		Utils.log("get notify upload Task cancelled");
		super.onCancelled();
	}
	
	/**
	 * A null list means readResult saw an expired token: arg1 becomes 0 and any earlier message
	 * text is kept, else a default one is set. A non-empty list sets arg1 to 1 even if the
	 * response code was not 0.
	 */
	private void fillMessage(List<FileElem> buffered) {
		if (buffered != null) {
			// readResult has already set arg1 to 0 or 2 on this path, so an empty list keeps an
			// error (0) and otherwise reports 2.
			if(buffered.size() == 0) {
				if(msg.arg1 != 0)
					msg.arg1 = 2;
			} else {
				msg.arg1 = 1;
				msg.obj = buffered;
			}
		} else { 
			msg.arg1 = 0;
			msg.obj = msg.obj != null?msg.obj:
				context.getString(R.string.getitemalbumtask_dati_non_disponibili);
		}
	}
	
	/**
	 * Reads the responseCode attribute of the first "result" element, then builds one FileElem per
	 * "ultimoContenuto" element. It returns null for an expired token and sets msg.arg1 as a side
	 * effect.
	 */
	private List<FileElem> readResult(InputStream inputStream) throws Exception{
		List<FileElem> res = new ArrayList<FileElem>();
		try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// reject DOCTYPE declarations where the parser supports it
			try {
				// Parsers that do not know this feature throw, which is ignored, and parsing goes
				// on without the restriction.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception e) {
			}
		    DocumentBuilder db;
		    db = dbf.newDocumentBuilder();
		    Document doc = db.parse(inputStream);
	        doc.getDocumentElement().normalize();
	
			NodeList nl = doc.getElementsByTagName("result");
			Node nodo3 = nl.item(0);
			NamedNodeMap nnm3 = nodo3.getAttributes();
	    	// A missing "result" element or responseCode attribute throws here, and the exception
	    	// reaches the caller's catch blocks.
	    	String responseCode = nnm3.getNamedItem("responseCode").getNodeValue();
	    	Utils.log("LastUpload - responseCode="+responseCode);
	    	
	        //controlla i codici di risposta -10, -2 o -4 (token scaduto)
	        if (responseCode != null && 
	        		(responseCode.equals("-10") || responseCode.equals("-2") || responseCode.equals("-4"))){
	        	//la comunicazione di token scaduto deve avvenire sul main thread
	        	Handler h = new Handler(Looper.getMainLooper());
	    	        // The expiry handling runs later on the main looper; this method returns null
	    	        // right away and does not wait for it.
	    	        h.post(new Runnable() {
	    	            @Override
	    	            public void run() {
	    	    	        //context viene passato al download manager che in caso di token scaduto lo utilizzera 
	    	    	        //per ottenere il token dall' AuthenticationProxy
	    	    	        DownloadManager.setContext(context);
	    	                DownloadManager.manageTokenExpired(); 
	    	            }
	    	        });	        	
	        	
	    		res = null;
	        }else{
	
	        	// la response code deve essere 0 (comunicazione andata a buon fine)
	        	if (responseCode == null || !responseCode.equals("0")){
		    		// A non-zero code still lets the elements below be parsed; fillMessage keeps
		    		// this error only if the list comes out empty.
		    		msg.arg1 = 0;
		            msg.obj = AsyncTaskUtils.getResponseDescription(doc);
		    	}
		    	else
		    		msg.arg1 = 2;
	        	
	        	// Children are matched by case-insensitive element name. "idUtenteMitt" goes to
	        	// setContentNumber and "idNotifica" to setContentType.
	        	NodeList returnItems = doc.getElementsByTagName("ultimoContenuto");
	        	for(int i=0;i<returnItems.getLength(); i++){
	        		Utils.log("dir nr:"+i);
	        		FileElem newElem = new FileElem(context);
	        		
	        		NodeList myItems = returnItems.item(i).getChildNodes();
	        		String thumb = null;
	    			String thumbSd = null;
	    			String thumbHd = null;
	    			
	    			String copRac = null;
	    			String copRacSd = null;
	    			String copRacHd = null;
	        		for(int k=0; k<myItems.getLength(); k++){
	        			Node el = myItems.item(k);    			
	        			// Only children that have a child node are read, and only that first
	        			// child's value is used, so empty elements leave the field unset.
	        			if(el.getChildNodes().getLength()>0){
		        			String val = el.getChildNodes().item(0).getNodeValue();
		        			if(el.getNodeName().equalsIgnoreCase("titolo")){
		        				newElem.setTitle(val);
		        			}
		        			else
		        			if(el.getNodeName().equalsIgnoreCase("uri")){
		        				newElem.setLink(val);
		        			}
		        			else
		        			if(el.getNodeName().equalsIgnoreCase("uri_original")){
		        				newElem.setLink_original(val);
		        			}
		        			else
		        			if(el.getNodeName().equalsIgnoreCase("description")){
		        				newElem.setDescription(val);
		        			}else
		        			if(el.getNodeName().equalsIgnoreCase("tipoContenuto")){
		        				newElem.setType(val.toLowerCase());
		        			}else		        			
		        			if(el.getNodeName().equalsIgnoreCase("maps")){
		        				newElem.setMaps(val);
		        			}
		        			// This starts a new if chain, as do thumbnailHd and idUtenteMitt
		        			// below. Since each element name is distinct, each child still reaches
		        			// at most one branch.
		        			if(el.getNodeName().equalsIgnoreCase("thumbnail")){
		        				thumb = val;
		        			}
		        			if(el.getNodeName().equalsIgnoreCase("thumbnailSd")){
		        				thumbSd = val;
		        			}
		        			if(el.getNodeName().equalsIgnoreCase("thumbnailHd")){
		        				thumbHd = val;
		        			}else
		        			if(el.getNodeName().equalsIgnoreCase("nomeRaccolta")){
		        				newElem.setAlbumTitle(val);
		        			}else
		        			if(el.getNodeName().equalsIgnoreCase("idRaccolta")){
		        				// Both "maps" and "idRaccolta" call setMaps, so whichever comes
		        				// later in the element's children wins.
		        				newElem.setMaps(val);
		        			}
		        			else
		        			if(el.getNodeName().equalsIgnoreCase("copertinaRaccolta")){
		        				copRac = val;
		        			}else
		        			if(el.getNodeName().equalsIgnoreCase("copertinaRaccoltaSd")){
		        				copRacSd = val;
		        			}else
		        			if(el.getNodeName().equalsIgnoreCase("copertinaRaccoltaHd")){
		        				copRacHd = val;
		        			}else		        			
		        			if(el.getNodeName().equalsIgnoreCase("dataModifica")){
		        				newElem.setDate(val);
		        			}else
		        			if(el.getNodeName().equalsIgnoreCase("tipoRiga")) {
		        				newElem.setTipoRiga(val);
		        			}
		        			if(el.getNodeName().equalsIgnoreCase("idUtenteMitt")){
		        				newElem.setContentNumber(val);
		        			}else
		        		    if (el.getNodeName().equalsIgnoreCase("c")){
		        		    	newElem.setC(val);
		        		    }else	
		        		    if(el.getNodeName().equalsIgnoreCase("idNotifica")){
		        			   newElem.setContentType(val);
		        		    }
	        			}
	        		}
	        		// The three thumbnail variants, each possibly null, are combined by
	        		// Utils.getThumbsHD after all children are read, and the album cover variants
	        		// likewise.
	        		newElem.setThumbnail(Utils.getThumbsHD(thumb, thumbSd, thumbHd));
	        		newElem.setAlbumThumb(Utils.getThumbsHD(copRac, copRacSd, copRacHd));
	        		res.add(newElem);
	        	}
		    }
		}catch (Exception e) {
			throw e;
		}
	return res;
	}
}
