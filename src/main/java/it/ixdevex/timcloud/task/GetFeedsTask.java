/*
 * Calls the getFeeds service in the background and hands the outcome to the caller's Handler as a
 * single Message. The constructor fetches the token, doInBackground builds the POST parameters and
 * retries the request, readResult parses the XML reply into FeedsElem objects, and fillMessage
 * turns that list into the Message fields. The Message is shared state: readResult may already
 * write an error into it, and fillMessage keeps that text. onPostExecute then sends the Message on
 * the Handler's thread.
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

public class GetFeedsTask extends UserTask<Void, Void, Void> {
	/**
	 * One Message for the whole task, filled in during doInBackground and sent once in
	 * onPostExecute. arg1 is 0 for an error (a string in obj), 1 for a non-empty FeedsElem list in
	 * obj, and 2 for an empty result.
	 */
	private Message msg = new Message();
	private Handler handler;
	private String token;
	private Context context;
	private String contactId;
	private String feed;
	private String currentId;
	private boolean isCollection;
	
	/**
	 * Used for a content or a collection: isCollection picks which request parameter carries
	 * contentId. contactId stays null, and doInBackground relies on that to take this branch.
	 */
	public GetFeedsTask(Handler handler, Context context, String contentId, String feed, boolean isCollection) {
		this.handler = handler;
		this.context = context;
		initToken();
		this.isCollection = isCollection;
		currentId = contentId;
		this.feed = feed;
	}

	/**
	 * Used for a contact: isCollection stays false and currentId stays null, because a non-null
	 * contactId overrides both in doInBackground.
	 */
	public GetFeedsTask(Handler handler, Context context, String contactId, String feed) {
		this.handler = handler;
		this.context = context;
		initToken();
		this.contactId = contactId;
		this.feed = feed;
	}

	/**
	 * token is set to an empty string first, so a failed authentication still leaves a non-null
	 * value for the URL path and the "token" parameter.
	 */
	private void initToken() {
		token = "";
		try {
			token = AuthenticationProxy.getSimpleToken();
		} catch (AuthenticationException e) {
			Utils.logError("Errore durante il reperimento del token", e);
		}
	}
	
	@Override
	public Void doInBackground(Void... params) 
	{
		// The token goes both into the URL path and into the POST parameters.
		String server_url = Utils.cloudBaseUrlHttps() + token + "/resources/ContentSrv/getFeeds";
		if ("Esercizio".equalsIgnoreCase("Collaudo")) { // in collaudo la chiamata va fatta in HTTP
			server_url = server_url.replaceFirst("https:", "http:");
		}
		Dictionary<String, String> requestParams = new Hashtable<String, String>();
	
		requestParams.put("token", token);
		requestParams.put("feed", feed);
		// Only one id parameter is ever sent. A non-null contactId wins; otherwise currentId, or
		// an empty string if it is null, goes out as idRaccolta or idContenuto.
		if (contactId == null){
			if (currentId == null) {
				currentId = "";
			}			
			if (isCollection) {
				requestParams.put("idRaccolta", currentId);				
			} else {
				requestParams.put("idContenuto", currentId);
			}
		} else {
			requestParams.put("idContatto", contactId);
		}
		// At most three attempts. statusCode stays -1 until a response actually arrives, and the
		// check after the try block uses that to decide whether to retry.
		int errCounter = 1;
		int statusCode = -1;
		InputStream is = null;
		while(errCounter <= 3)
		{
			try
			{
				HttpResponse result = DownloadManager
				.downloadWithPostSync(server_url, requestParams,
						LoginTask.gzippedPostContentTypeHeader,
						null);
				statusCode = result.getStatusLine().getStatusCode();
			 
				// A non-200 status ends the loop at once with no retry, because the server did
				// answer.
				if( statusCode != 200 ) 
				{
					msg.arg1 = 0;
					msg.obj = context.getString(R.string.generic_action_error);
					break;
				}
			    
				HttpEntity entity = result.getEntity();
				is = entity.getContent();
			 
				// If parsing throws, statusCode is already 200, so the generic catch records the
				// error and the check below stops the loop without another attempt.
				List<FeedsElem> resMsg = readResult(is); //parsing della risposta
				fillMessage(resMsg); 	
				break;
				
			}
			catch (IOException e)
			{
				Utils.log("error" + e.toString());
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.generic_action_errore_rete);
				//restituisce un messaggio e nel caso in cui ci sia un'errore
				SystemClock.sleep(2000);
			}
			catch (Exception e)
			{
				Utils.log("error" + e.toString());
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.generic_action_error);
				SystemClock.sleep(2000);
			}
			finally
			{
				// The empty catch also absorbs the case where the request failed before is was
				// assigned.
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			
			// Example: the first call throws IOException before any status is read, so statusCode
			// is still -1, errCounter goes to 2, and the loop runs again after the 2-second sleep.
			// After the third failure errCounter becomes 4 and the while condition ends the loop.
			if( statusCode >= 0 || errCounter > 3){
				break;
			}
			else
			{
				errCounter++;
			}
		}
		return null;
	}
	
	@Override
	public void onPreExecute() {
		Utils.log("getFeedsTask init");
		super.onPreExecute();
	}

	@Override
	public void onPostExecute(Void result) {
		// Sends whatever doInBackground left in msg, including the last error text after all
		// retries fail.
		handler.sendMessage(msg);
		Utils.log("getFeedsTask end");
		super.onPostExecute(result);
	}

	@Override
	public void onCancelled() {
		Utils.log("getFeedsTask cancelled");
		super.onCancelled();
	}

	/**
	 * A null list means readResult saw a non-zero responseCode. msg.obj is only overwritten when
	 * empty, so the server's own description set in readResult is kept over the generic text.
	 */
	private void fillMessage(List<FeedsElem> resMsg)
	{
		if(resMsg != null)
		{
			if( resMsg.size() == 0 )
			{
				msg.arg1 = 2;
			}
			else
			{
				msg.arg1 = 1;
				msg.obj = resMsg;
			}
		}
		else
		{
			Utils.log("getcontentformetask: dati_non_disponibili");
			msg.arg1 = 0;
			if(msg.obj == null)
			{
				msg.obj = context.getString(R.string.getcontentformetask_dati_non_disponibili);
			}
			//rappresenta l' errore nel momemto in cui i
			//dati provenienti dal server non sono disponibili
		}
	}
	
	/**
	 * Returns null when responseCode is not "0", after writing the error into msg. It returns a
	 * list, possibly empty, when the code is "0".
	 */
	private List<FeedsElem> readResult(InputStream is) throws Exception
	{
		try
		{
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
		 
			// If the reply has no result element or no responseCode attribute, this throws a
			// NullPointerException, which doInBackground reports as a generic error.
			NamedNodeMap attributes = doc.getElementsByTagName("result").item(0).getAttributes();
			String code = attributes.getNamedItem("responseCode").getNodeValue();
			Utils.log("GetFeeds, responseCode = " + code);
			
			List<FeedsElem> res = null;
			if(!code.equals("0"))
			{
				msg.arg1 = 0;
				msg.obj = AsyncTaskUtils.getResponseDescription(doc);
				
				// These three codes trigger DownloadManager's token-expired handling, posted to
				// the main looper so it runs there instead of on the background thread.
				if (code.equals("-10") || code.equals("-2") || code.equals("-4")) {
					Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable() {
						public void run() {
							DownloadManager.setContext(context);
							DownloadManager.manageTokenExpired();
						}
					});
				}
			}
			else
			{
				res = new ArrayList<FeedsElem>();
				NodeList returnItems = doc.getElementsByTagName("contattoLike");
			 	 
				int size = returnItems.getLength();
			 
			 
				// Each contattoLike element becomes one FeedsElem. Child tags are matched
				// case-insensitively, and unknown tags are ignored.
				for(int i=0; i<size; i++) {
				 
					FeedsElem newElem = new FeedsElem(context);
					
					NodeList myItems = returnItems.item(i).getChildNodes();
					String fotoUtenteSd = null;
					String fotoUtenteHd = null;
					String fotoUtente = null;
					for(int k=0; k<myItems.getLength(); k++) {
						Node el = myItems.item(k);
						// Empty elements are skipped and leave that field unset. The value taken
						// is the first child's node value, which is the element's text.
						if( el.getChildNodes().getLength() > 0 ) {
							String val = el.getChildNodes().item(0).getNodeValue(); 
							Utils.log("FeedsElem name:" + el.getNodeName() + " -val:" + val);
										   
							//GetFeeds 
							if(el.getNodeName().equalsIgnoreCase("telContatto")) {
								newElem.setTelContatto(val);
							}else if(el.getNodeName().equalsIgnoreCase("cognome")) {
								newElem.setCognome(val);
							}else if (el.getNodeName().equalsIgnoreCase("dataGiudizio")){
								newElem.setDataGiudizio(val);
							}
							else if (el.getNodeName().equalsIgnoreCase("fotoUtente")){
								fotoUtente = val;
							}else if (el.getNodeName().equalsIgnoreCase("fotoUtenteSd")){
								fotoUtenteSd = val;
							}else if (el.getNodeName().equalsIgnoreCase("fotoUtenteHd")){
								fotoUtenteHd = val;
							}else if (el.getNodeName().equalsIgnoreCase("idUtente")){
								newElem.setIdUtente(val);
							}else if (el.getNodeName().equalsIgnoreCase("nome")){
								newElem.setNome(val);
							}else if (el.getNodeName().equalsIgnoreCase("giudizio")){
								newElem.setGiudizio(val);
							}else if (el.getNodeName().equalsIgnoreCase("stato")){
								newElem.setStato(val);
							}else if (el.getNodeName().equalsIgnoreCase("nomeContatto")){
								newElem.setNomeContatto(val);
							}else if (el.getNodeName().equalsIgnoreCase("cognomeContatto")){
								newElem.setCognomeContatto(val);
							}
						}
					}

					// The three photo variants are gathered first and combined only after every
					// child has been read, because the server may send them in any order or leave
					// some out.
					newElem.setFotoUtente(Utils.getFotoAmiciHD(fotoUtente, fotoUtenteSd, fotoUtenteHd));
					
					res.add(newElem);
				}	
				Utils.log("getFeedsTask: parsing end");
			}
			
			return res;
		}
		catch (Exception e) {
			throw e;
		}
	}
}
