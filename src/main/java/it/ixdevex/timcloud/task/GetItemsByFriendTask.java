/*
 * Fetches a user's shared contents from the cloud search service in the background and hands the
 * outcome to a Handler. The constructor captures the current token and user id. doInBackground
 * posts the search form, retrying when the request fails before a status code is read. readResult
 * parses the XML reply into FileElem objects, and fillMessage records the outcome in the shared
 * msg, which onPostExecute then delivers to the handler. msg.arg1 is 1 with the list in obj, 2 for
 * an empty result, and 0 with an error string in obj.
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
import it.ixdevex.timcloud.authentication.model.TokenInfo;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.FileElem;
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

public class GetItemsByFriendTask extends UserTask<Void, Void, Void> {
	
	/**
	 * One message is filled across attempts and delivered once after the background work; later
	 * writes overwrite earlier ones, so the last attempt's outcome is what the handler sees.
	 */
	private Message msg = new Message(); 
	private Handler handler;
	private Context context;
	private String numContenuti;	
	private String token;
	private String myId;
	private String idUser;
	private String tipo;
	
	
	public GetItemsByFriendTask(Handler handler, Context context, String idUser, String tipo, String numContenuti) {	
		this.handler = handler;
		this.context = context;		
		this.numContenuti = numContenuti;	
		this.idUser = idUser;
		// Fallback user id, kept if reading the token throws; on success both myId and token are
		// replaced from the TokenInfo.
		myId = AuthenticationProxy.getSimpleUserId("");
		token = "";
		try {
			TokenInfo tokenInfo = AuthenticationProxy.getInstance().getToken();
			myId = tokenInfo.getUserId();
			token = tokenInfo.getToken();
		} catch (AuthenticationException e) {
			Utils.logError("Errore durante il reperimento del token", e);
		}
		 
		// Normalised to empty so the URL concatenation and the Hashtable put below never receive
		// null.
		if(token==null)
			token = "";
		this.tipo = tipo;
	}

	@Override
	public Void doInBackground(Void... params) {
		
		String server_url= Utils.cloudBaseUrlHttps()+token+"/resources/SearchSrv/getItemsByFriends";
		if("Esercizio".equalsIgnoreCase("Collaudo"))
			server_url = server_url.replaceFirst("https:","http:");
		
		
		String isPublic="Y";
		// Own contents are requested with public=N, and anyone else's or an unspecified user with
		// public=Y; for example, idUser equal to myId gives N.
		if(idUser!=null && idUser.compareTo(myId) == 0)
			isPublic="N";
		

		// Hashtable rejects null values, so tipo and numContenuti must be non-null or put throws
		// NullPointerException; idUser is the only optional field and is simply omitted when null.
		Dictionary<String, String> dictionary = new Hashtable<String, String>();
		HttpResponse response;
		InputStream is = null;
		
		dictionary.put("token", token);
		if(idUser!=null)
			dictionary.put("idUtente", idUser);
		
		dictionary.put("tipoContenuto",tipo);
		dictionary.put("public",isPublic);
		dictionary.put("numContenuti",numContenuti);
		int count=1;
		// Stays -1 until a status line is read, so the loop condition can tell a transport failure
		// from any server answer.
		int returnCode=-1;
		// retry up to three times while no HTTP response has been received
		do{
			try {
			    response = DownloadManager.downloadWithPostSync(server_url, dictionary,LoginTask.gzippedPostContentTypeHeader, null);
				
			    returnCode =  response.getStatusLine().getStatusCode();
				if (returnCode == 200) {
					HttpEntity entity = response.getEntity();
				    is = entity.getContent();
				    
				    List<FileElem> resMsg=readResult(is);
				    
				    fillMessage(resMsg);
					
				}else{	
					// Any non-200 status ends the loop at once without retrying.
					msg.arg1=0;
					msg.obj=context.getString(R.string.generic_content_not_available);					
				}

			} catch (java.io.IOException e) {
				// Only failures before the status code is known cause a retry: if a 200 reply
				// fails later, returnCode is already set and the loop exits after this attempt.
				// There are at most three attempts, two seconds apart.
				Utils.log("error"+ e.toString());
				msg.arg1=0;
				msg.obj=context.getString(R.string.generic_network_error);		
				SystemClock.sleep(2000);
				count++;
			 	
			}catch(Exception e){
				// Also catches parse errors thrown out of readResult, such as a missing result
				// element or a non-numeric like count.
				Utils.log("error"+ e.toString());
				msg.arg1=0;
				msg.obj=context.getString(R.string.generic_content_not_available);	
				SystemClock.sleep(2000);
				count++;
				
			}finally{
				// Closes each attempt's stream whatever the outcome; errors from close are
				// ignored.
				try{
					if(is != null)
						is.close();
				}catch(Exception e){}
			}			
		}while((returnCode<0) && (count <= 3));

		return null;
	}
	@Override
	public void onPreExecute() {
		Utils.log("get item friend Task init");
		super.onPreExecute();
	}

	@Override
	public void onPostExecute(Void result) {
		// Calls handleMessage directly instead of sending msg, so the handler runs synchronously
		// inside this callback rather than being queued.
		handler.handleMessage(msg);
		Utils.log("get item friend Task end");
		super.onPostExecute(result);
	}
	
	@Override
	public void onCancelled() {
		Utils.log("get item friend Task cancelled");
		super.onCancelled();
	}
	
	private void fillMessage(List<FileElem> resMsg){
		// A null list means readResult met a server error and already stored its description in
		// msg.obj, which is kept; a generic text is used only if obj is still empty.
		if(resMsg != null){
			// arg1 2 signals a successful reply that contained no contenuto elements.
			if(resMsg.size() == 0){
				msg.arg1 = 2;
			}else{
				msg.arg1 = 1;
				msg.obj = resMsg;
			}
		}else{
			msg.arg1 = 0;
			msg.obj = (msg.obj != null) ? msg.obj : context.getString(R.string.generic_content_not_available);
			
		}
	}
	
	private List<FileElem> readResult(InputStream is) throws Exception{
		List<FileElem> res=new ArrayList<FileElem>();
			  
        try{           
            DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
            // reject DOCTYPE declarations where the parser supports it
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder db=dbf.newDocumentBuilder();
            Document doc=db.parse(is);
            
            doc.getDocumentElement().normalize();
           	          
            
            // The first result element carries responseCode. If that element is absent, item(0) is
            // null and the call throws, which doInBackground reports as content not available.
            NamedNodeMap map = doc.getElementsByTagName("result").item(0).getAttributes();
            String responseCode =map.getNamedItem("responseCode").getNodeValue();
            Utils.log("GetItemsByFriend, responseCode = "+responseCode);
            if(!responseCode.equals("0")){
          	  msg.arg1=0;
          	  msg.obj =  AsyncTaskUtils.getResponseDescription(doc);
          	  // These codes start the expired-token handling. It is posted to the main looper
          	  // because this code runs on the background thread, and DownloadManager needs its
          	  // context set before manageTokenExpired runs.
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
          	  // Returning null rather than an empty list lets fillMessage keep the description set
          	  // above.
          	  return null;
            }
            
            NodeList returnItems= doc.getElementsByTagName("contenuto"); 
            for (int i=0; i<returnItems.getLength();i++){
            	Utils.log("dir nr:"+i);
            	FileElem newElem = new FileElem(context);
           	 // Each contenuto's child elements are matched by name, case-insensitively; names not
           	 // listed are ignored.
           	 NodeList myItems=returnItems.item(i).getChildNodes();
           	 String thumb=null, thumbSd=null, thumbHd=null;
           	   	 
           	 for(int k=0; k<myItems.getLength(); k++){
           		Node el=myItems.item(k);
           		// Only children with content are read, which skips empty elements and the
           		// whitespace text nodes between elements; the value is the text of the first
           		// child.
           		if(el.getChildNodes().getLength()>0){
           			String val=el.getChildNodes().item(0).getNodeValue();
           			Utils.log("el name:"+el.getNodeName()+"-val:"+val);
           			if(el.getNodeName().equalsIgnoreCase("titolo"))
       	            	 newElem.setTitle(val);
       	             else if(el.getNodeName().equalsIgnoreCase("uri"))
       	            	 newElem.setLink(val);
       	             else if(el.getNodeName().equalsIgnoreCase("uriHd"))
       	            	 newElem.setUriHD(val);
       	             else if(el.getNodeName().equalsIgnoreCase("uri_original"))
          	        	 newElem.setLink_original(val);
       	             else if(el.getNodeName().equalsIgnoreCase("description"))
       	            	newElem.setDescription(val);
       	             else if(el.getNodeName().equalsIgnoreCase("tipoContenuto"))
       	            	newElem.setType(val);
       	             else if(el.getNodeName().equalsIgnoreCase("maps"))
          	        	 newElem.setMaps(val);
       	             else if(el.getNodeName().equalsIgnoreCase("thumbnail"))
          	        	 thumb=val;
       	             else if(el.getNodeName().equalsIgnoreCase("thumbnailSd"))
          	        	 thumbSd=val;
       	             else if(el.getNodeName().equalsIgnoreCase("thumbnailHd"))
          	        	 thumbHd=val;
       	             else if(el.getNodeName().equalsIgnoreCase("idContenuto"))
          	        	 newElem.setContentNumber(val);
          	         else if(el.getNodeName().equalsIgnoreCase("dataModifica"))
          	        	 newElem.setDate(val);
          	         else if(el.getNodeName().equalsIgnoreCase("dateOriginalExif"))
          	        	newElem.setDateOriginal(val);
          	         else if(el.getNodeName().equalsIgnoreCase("titoloSong"))
          	        	newElem.setTitoloSong(val);
          	         else if(el.getNodeName().equalsIgnoreCase("bitrate"))
          	        	newElem.setBitrate(val);
          	         else if(el.getNodeName().equalsIgnoreCase("durata"))
          	        	newElem.setDurata(val);
          	         else if(el.getNodeName().equalsIgnoreCase("artista"))
          	        	newElem.setArtista(val);
          	         else if(el.getNodeName().equalsIgnoreCase("genere"))
          	        	newElem.setGenere(val);
          	         else if(el.getNodeName().equalsIgnoreCase("visibilita"))
          	        	newElem.setVisibility(val);
          	         else if(el.getNodeName().equalsIgnoreCase("like")){
          	        	 // parseInt throws on a non-numeric count, which aborts the whole parse
          	        	 // rather than just this item.
          	        	 int num=Integer.parseInt(val);
          	        	 newElem.setLike(num);
          	        }else if(el.getNodeName().equalsIgnoreCase("likeNot")){
          	        	 int num=Integer.parseInt(val);
          	        	 newElem.setNotLike(num);
          	         } else if(el.getNodeName().equalsIgnoreCase("utente")){
          	        	// The utente value fills both the content type and the user id.
          	        	newElem.setContentType(val);
          	        	newElem.setUserId(val);
          	         }else if(el.getNodeName().equalsIgnoreCase("albumSong"))
        	        	newElem.setAlbumTitle(val);
          	         else if(el.getNodeName().equalsIgnoreCase("isConverted")){
          	        	newElem.setConvertedState(val);
          	         }else if(el.getNodeName().equalsIgnoreCase("nomeRaccolta")){
          	        	newElem.setAlbumName(val);
       	        	}else if(el.getNodeName().equalsIgnoreCase("idRaccolta")){
       	        		newElem.setTipoRiga(val);
          	         }
          	         else if(el.getNodeName().equalsIgnoreCase("flgLoved")){
       	        		// Only an exact "Y" marks the item loved; any other value clears the flag.
       	        		if(val.equals("Y")){
       	        			newElem.setLoved(true);
       	        		}else
       	        			newElem.setLoved(false);
       	        	}

          		}
           	 }
           	 // The three thumbnail variants are gathered during the scan and combined only after
           	 // all children are read, so their order in the XML does not matter.
           	 newElem.setThumbnail(Utils.getThumbsHD(thumb, thumbSd, thumbHd));
           	 res.add(newElem);
            }

           
		} catch (Exception e){
			throw e;
		}
		
		return res;
	}
}
