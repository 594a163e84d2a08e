/*
 * Sends a giveItem request to the cloud ForMeSrv service for one content or one collection,
 * addressed to user and circle ids, and reports the outcome to a Handler through one Message. The
 * constructor captures the token and the ids. If setFriendsAndCircles is used, it must run before
 * execution, because doInBackground reads userId and circleId when it builds the POST parameters.
 * A 200 body goes to readResult, which returns the XML responseCode and records server errors in
 * msg. fillMessage then maps that code either to a success text or to a token-expiry action posted
 * to the main looper.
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
import it.ixdevex.timcloud.task.utils.AsyncTaskUtils;
import it.ixdevex.timcloud.util.UserTask;
import it.ixdevex.timcloud.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.w3c.dom.Document;

/**
 * GiveItemTask - classe per effettuare una chiamata ai servizi cloud
 * per l'azione giveItem.
 *
 */
public class GiveItemTask extends UserTask<Void,Void, Void> {
		
	private Context context;
	private String currentId;
	private String userId;
	private String token; 
	private boolean isCollection;
	private String type;
	private Handler handler = null;
	/**
	 * Filled by doInBackground, readResult and fillMessage, then handed straight to
	 * handler.handleMessage in onPostExecute; a new Message starts with arg1 0 and obj null.
	 */
	private Message msg = new Message();
	private String circleId;
	
	/**
	 * Metodo costruttore.
	 * 
	 * @param handler
	 * @param context
	 * @param contentId
	 * @param userId
	 * @param isCollection
	 * @param type
	 */
	public GiveItemTask(Handler handler, Context context, String contentId, String userId, boolean isCollection, String type)
	{
		this.handler = handler;
		this.context = context;
		this.token = "";

        try {
			token = AuthenticationProxy.getSimpleToken();
		} catch (AuthenticationException e) {
			Utils.logError("Errore durante il reperimento del token", e);
		}
		
		this.currentId = contentId;
		// Set to an empty string because it is later put into a Hashtable, which throws
		// NullPointerException for null values; type has no such guard, so it must be non-null
		// when isCollection is true.
		if(currentId == null)
			currentId = "";
		
		this.userId = userId;
		
		this.isCollection = isCollection;
		this.type = type;
		// Stays null unless setFriendsAndCircles receives a non-empty circle list; only then is
		// idCerchia sent.
		circleId = null;
		
	}
	
	@Override
    public Void doInBackground(Void... params) {

		// codice HTTP ritornato dalla chiamata
		int responseCode = -1;

		// contatore dei tentativi
		int t = 3;

		InputStream is = null;

		// Costruzione della url
		String urlAutenticazione = Utils.cloudBaseUrlHttps() + token + "/resources/ForMeSrv/giveItem";

		// modifica url in caso di ambiente di test
		if ("Esercizio".equalsIgnoreCase("Collaudo"))  {
			urlAutenticazione = urlAutenticazione.replaceFirst("https:", "http:");
		}

		Dictionary<String, String> requestParams = new Hashtable<String, String>();

		requestParams.put("token", token);

		if(isCollection)
		{
    		requestParams.put("idRaccolta", currentId);
    		requestParams.put("tipoContenuti", type);
		}
		else
    		requestParams.put("idContenuto", currentId);
    		
    	
    	// userId and circleId may be null, and are then left out of the request.
    	if(userId != null)
    		requestParams.put("idUtente", userId);
    	
    	if(circleId != null)
    		requestParams.put("idCerchia", circleId);
		
		// invoca il servizio, ritentando in caso di errore finché il contatore lo consente
		while(t <= 3) {
			try {
				HttpResponse resp = DownloadManager.downloadWithPostSync(urlAutenticazione, requestParams,
						LoginTask.gzippedPostContentTypeHeader, null);
				responseCode = resp.getStatusLine().getStatusCode();

				if (responseCode == 200) {
					HttpEntity entity = resp.getEntity();
					is = entity.getContent();

					String res = readResult(is);
					fillMessage(res);
				} else {
					// Any status other than 200 ends the loop with the generic action error,
					// because responseCode is then non-negative.
					msg.arg1 = 0;
					msg.obj = context.getString(R.string.generic_action_error);
				}

			} catch (IOException ioE) {
				Utils.log("error" + ioE.toString());
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.generic_action_errore_rete);
				SystemClock.sleep(2*1000);
				t += 1;
			} catch (Exception e) {
				Utils.log("error" + e.toString());
				msg.arg1 = 0;
				msg.obj = context.getString(R.string.generic_action_error);
				SystemClock.sleep(2*1000);
				t += 1;
			} finally {
				try {
					// is is null when no 200 body was opened; close then throws, and the empty
					// catch absorbs it.
					is.close();
				} catch (Exception e1) {
				}

			}

			if (responseCode >= 0)
				break;
		}
    	
    	return null;
    }
	
	@Override
    public void onPreExecute(){
		Utils.log("give item Task init");
        super.onPreExecute();
    }

    @Override
    public void onPostExecute(Void result) {		
		handler.handleMessage(msg);
        Utils.log("give item Task end");
        super.onPostExecute(result);
    }
    
    @Override
    public void onCancelled(){
		Utils.log("give item Task cancelled");
        super.onCancelled();
    }
    
    /**
     * Parsa l'xml di risposta al servizio e restituisce il responseCode.
     * 
     * @param is		Inputstream dell'xml.
     * @return			responseCode
     * @throws Exception
     */
    private String readResult(InputStream is) throws Exception {
		String responseCode;
		
		try {
			// inizializza il parser dell'xml passato come parametro
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(is);
			doc.getDocumentElement().normalize();
			
			// estrae primo attributo del risultato che riporta il codice di errore
			responseCode = doc.getElementsByTagName("result").item(0).getAttributes().getNamedItem("responseCode").getNodeValue();
			
			Utils.log("GiveItem, responseCode = " + responseCode);
			// Negative codes store the server description, while non-negative codes leave msg for
			// fillMessage. For example, "-4" sets arg1 to 0 here, and fillMessage then also
			// triggers the token-expiry handling.
			if(responseCode == null || Integer.parseInt(responseCode) < 0){
				msg.arg1 = 0; // errore generico
				msg.obj = AsyncTaskUtils.getResponseDescription(doc);
			}

		} catch (Exception e) {
			throw e;
		}
		
		return responseCode;
	}
	
	/**
	 * Compone il messaggio da inviare al'activity chiamante.
	 * 
	 * @param resMsg	Stringa identificativa del risultato della chiamata al servizio.
	 */
	private void fillMessage(String resMsg) {
		if (resMsg != null) {
			// Codes 0, 1 and 2 all count as success, and the text shown depends on whether a
			// collection or a single content was given. Other codes, such as 3, leave msg as
			// readResult left it.
			if (resMsg.equals("0") || resMsg.equals("1") || resMsg.equals("2")) {
				msg.arg1 = 1;
				
				if(isCollection)
		    		msg.obj = context.getString(R.string.giveitemtask_collection_required);
				else
		    		msg.obj = context.getString(R.string.giveitemtask_content_required);		
			}
			else if(resMsg.equals("-10") || resMsg.equals("-2") || resMsg.equals("-4")) {
				// ripristino token
				
				Handler h = new Handler(Looper.getMainLooper());
				
				h.post(new Runnable() {
					
					@Override
					public void run() {
						DownloadManager.setContext(context);
						DownloadManager.manageTokenExpired();
					}
				});
			}
		}
		else {
    		msg.arg1 = 0;// errore generico
    		// Keeps an earlier error text when there is one, and falls back to the generic
    		// operation error otherwise.
    		msg.obj = (msg.obj == null ? context.getString(R.string.operation_error) : msg.obj);
		}
	}
	
	/**
	 * Imposta nei parametri della chiamata al servizio cloud il valore utenti da dare in condivisione (sia 
	 * come amici sia come cerchie). I valori sono stringhe contenenti i rispettivi id separati da "*".
	 * @param amiciList		Lista degli id amici.
	 * @param gruppiList	Lista degli id cerchie.
	 */
	public void setFriendsAndCircles(ArrayList<String> amiciList, ArrayList<String> gruppiList) {
		if (amiciList.size() > 0)
			userId = "";
		for (int i = 0; i < amiciList.size(); i++) {
			userId += amiciList.get(i);
			if (i != amiciList.size() - 1)
				userId += "*";
		}

		if (gruppiList.size() > 0)
			circleId = "";
		for (int i = 0; i < gruppiList.size(); i++) {
			circleId += gruppiList.get(i);
			if (i != gruppiList.size() - 1)
				circleId += "*";
		}
	}
	
}
