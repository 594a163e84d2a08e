/*
 * Fetches the list of OPID strings from the cloud OperSrv service and hands the outcome to a
 * Handler through one Message that is built up as the task runs. doInBackground builds the URL and
 * POST parameters with initRequestAndGenerateUrl, posts them, and passes a 200 body to readResult.
 * readResult parses the XML and either returns the OPID values or throws for the expired-token and
 * inactive-user codes. fillMessage then turns the list into the message, and onPostExecute gives
 * it to the handler. In the message, arg1 is the outcome: 1 with the list in obj, 0 with an error
 * text, or 7 for an inactive user.
 */
package it.ixdevex.timcloud.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.model.TokenInfo;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.exceptions.TIMCloudException;
import it.ixdevex.timcloud.exceptions.TokenNotValidException;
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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetOpidListTask extends UserTask<Void,Void, Void> {
	
	private final static String TAG_OP_ID_LIST = "opidList";
	private final static String TAG_OP_ID = "OPID";
	
	private Context context;
	private String token;
	private Handler handler = null;
	/**
	 * Shared by doInBackground, readResult and fillMessage; each step overwrites arg1 and obj, so
	 * whatever was written last before onPostExecute is what the handler sees.
	 */
	private Message msg = new Message();
	
	public GetOpidListTask(Handler handler, Context context)
	{
		this.handler = handler;
		this.context = context;		
        // Starts as an empty string so that the URL and the token parameter still get a value when
        // getSimpleToken fails.
        token = "";
        try {
			token = AuthenticationProxy.getSimpleToken();
		} catch (AuthenticationException e) {
			Utils.logError("GetOpidListTask - Errore durante il reperimento del token", e);
		}
	}
	

	/** Prepara la fase di request e genera l'url da invocare. */
	private String initRequestAndGenerateUrl(Dictionary<String, String> requestParams) {
		// costruisce l'url
		String url = Utils.cloudBaseUrlHttps() + token + "/resources/OperSrv/getOpidList";

		// modifica url in caso di ambiente di test
		if ("Esercizio".equalsIgnoreCase("Collaudo"))  {
			url = url.replaceFirst("https:", "http:");
		}

		// imposta il parametro token se la mappa dei parametri non è nulla
		if (requestParams != null) {
			// Hashtable.put replaces the previous value, so on every pass the dictionary carries
			// the current token, including one refreshed after an expiry.
			requestParams.put("token", token);    		
		}

		// il token non viene scritto nel log
		Utils.log("GetOpidListTask - Sto per invocare la url = " + Utils.cloudBaseUrlHttps() + "***/resources/OperSrv/getOpidList");
		return url;
	}
	
	@Override
    public Void doInBackground(Void... params) {
		// t counts attempts from 1 to 3, while outcode keeps the last HTTP status across passes
		// and is what stops the loop at the bottom.
		int t = 1;
        int outcode = -1;
        InputStream is = null;
		
        List<String> opidList;
        
		// Created once and reused by every attempt; only the token key is ever put into it.
		Dictionary<String, String> myDictionary = new Hashtable<String, String>();
		while(t <= 3) {
			// Costruzione della url
			String requestUrl = initRequestAndGenerateUrl(myDictionary);
		    
		    try {

		    	HttpResponse resp = DownloadManager.downloadWithPostSync(requestUrl, myDictionary, LoginTask.gzippedPostContentTypeHeader, null);
		    	outcode = resp.getStatusLine().getStatusCode();
		    	
		    	if (outcode == 200) {
		    		HttpEntity entity = resp.getEntity();		
		    		is = entity.getContent();		    		
		    		opidList = readResult(is);
		    		fillMessage(opidList);
		    	} else if(DownloadManager.isHttpCodeForTokenExpired(outcode)){
		    		// Skips parsing; the catch below obtains a new token and retries.
		    		throw new TokenNotValidException("Token non valido ricevuto dal server il codice http "+outcode);
		    	   } else {
		    		   msg.arg1 = 0; // errore generico
		    		   msg.obj = context.getString(R.string.getopidlist_task_errore_rete);
		    	}	    	

			} catch (TokenNotValidException err) {
				Utils.logError("GetOpidListTask - token error", err);

				try {
					// The refreshed token replaces the field, and the next pass rebuilds both the
					// URL and the parameters from it. The continue skips the outcode check at the
					// bottom, which would otherwise end the loop, because the expiry status has
					// already set outcode.
					TokenInfo tokenInfo = AuthenticationProxy.getInstance().getToken(null,true);
					token = tokenInfo.getToken();

					// riprova subito con il nuovo token
					t += 1;
					continue;
				} catch (AuthenticationException e) {
					Utils.logError("GetOpidListTask - errore durante la rigenerazione del toke", e);
		    		msg.arg1 = 0; // errore generico
		    	    msg.obj = context.getString(R.string.getopidlist_task_errore_rete);
		    		
					// un po' di pausa prima di riprovare
					SystemClock.sleep(2000);
					t += 1;
				}
			} catch (TIMCloudException tce) {
			    // Code 7 is what readResult raises for responseCode -120; the task gives up at
			    // once without retrying and reports arg1 7.
			    if(tce.getErrorCode() == 7){
			    	Utils.logError("GetOpidListTask - doInBackground - operazione fallita per stato utentedisattivo", tce);
					msg.arg1 = 7;
					msg.obj = context.getString(R.string.uploadmulti_upload_failed_inactive_state);	
				    Utils.log("GetOpidListTask - doInBackground, tenativi bloccati per ricezionestato utente disattivo");
				    
	                try {
	                    // The finally block also runs after this return and closes is a second
	                    // time; any exception from either close is swallowed.
	                    is.close();
	                } catch (Exception e1) {}

		    			return null;
			    } else {
						Utils.logError("GetOpidListTask - error", tce);
			    		msg.arg1 = 0; // errore generico
			    	    msg.obj = context.getString(R.string.getopidlist_task_errore_rete);
			    		
						// un po' di pausa prima di riprovare
						SystemClock.sleep(2000);
						t += 1;
			    }
			} catch (IOException ioE) {
				Utils.logError("GetOpidListTask - ioError", ioE);
	    		msg.arg1 = 0; // errore generico
	    	    msg.obj = context.getString(R.string.getopidlist_task_errore_rete);
	
				// un po' di pausa prima di riprovare
				SystemClock.sleep(2000);
				t += 1;
			} catch (Exception e) {
				Utils.logError("GetOpidListTask - error", e);
	    		msg.arg1 = 0; // errore generico
	    	    msg.obj = context.getString(R.string.getopidlist_task_errore_rete);
	
				// un po' di pausa prima di riprovare
				SystemClock.sleep(2000);
				t += 1;
			} finally {
	            try {
	                // is is null when no 200 body was ever opened; close then throws
	                // NullPointerException, which the empty catch absorbs.
	                is.close();
	            } catch (Exception e1) {}
	
	        }
	    	// Only a pass with no HTTP status at all, such as an IOException during the post,
	    	// leaves outcode at -1 and goes round again. Example: pass 1 throws IOException, waits
	    	// 2 s and sets t to 2; pass 2 gets status 500, which sets outcode to 500, and the loop
	    	// ends with the network error message. Any response ends the loop, even a 200 whose
	    	// body fails to parse.
	    	if (outcode >= 0)
	    		break;
		}
        
        return null;
    }
	
	@Override
    public void onPreExecute(){
		Utils.log("GetOpidListTask init");
        super.onPreExecute();
    }

    @Override
    public void onPostExecute(Void result) {		
		// handleMessage is called directly instead of sending the message, so the handler runs
		// within this callback and sees the fields set during doInBackground.
		handler.handleMessage(msg);
        Utils.log("GetOpidListTask end");
        super.onPostExecute(result);
    }
    
    @Override
    public void onCancelled(){
		Utils.log("GetOpidListTask cancelled");
        super.onCancelled();
    }
    
    /**
     * Returns the OPID values only when responseCode is "0"; for any other code it either returns
     * null after writing the server's description into msg, or throws. TIMCloudException is
     * rethrown unchanged. Every other failure comes out as a generic Exception, including a
     * missing result element (item(0) gives null) or a non-numeric code.
     */
    private List<String> readResult(InputStream is) throws TIMCloudException, Exception {
		List<String> opidList = null;

		try {
			// inizializza il parser dell'xml passato come parametro
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(is);
			doc.getDocumentElement().normalize();

			// estrae primo attributo del risultato che riporta il codice di errore
			String responseCode = doc.getElementsByTagName("result") .item(0).getAttributes().getNamedItem("responseCode").getNodeValue();

			// estrae attributo del risultato che riporta la stringa descritiva del codice di errore
			String responseDescription = AsyncTaskUtils.getResponseDescription(doc);

			Utils.log("GetOpidListTask - responseCode = " + responseCode);
			Utils.log("GetOpidListTask - responseDescription = " + responseDescription);

			if (responseCode.equals("0"))
			{
				// Matches OPID elements anywhere in the document, not only under opidList; an
				// element with no child node, such as an empty OPID tag, is skipped.
				NodeList returnItems = doc.getElementsByTagName(TAG_OP_ID);
				opidList = new ArrayList<String>(returnItems.getLength());			
				Node returnItemNode;
				Node valueNode;
				String opId;
				for (int i = 0; i < returnItems.getLength(); i++)
				{
					returnItemNode = returnItems.item(i);
					valueNode = returnItemNode.getFirstChild();
					if (valueNode != null) {
						opId = valueNode.getNodeValue();
						opidList.add(opId);
					}
				}
			}
			else {
				if (DownloadManager.isAppCodeForTokenExpired(Integer.parseInt(responseCode))) {
					throw new TokenNotValidException("Token non valido ricevuto dal server il responseCode "+responseCode);
				}
				else if(Integer.valueOf(responseCode).intValue() == -120){
					throw new TIMCloudException("Utente disattivo", 7);
				}

				// Other non-zero codes are not raised to the caller: readResult returns null, and
				// fillMessage then keeps arg1 at 0 with this description.
				msg.arg1 = 0; // errore generico
				msg.obj = responseDescription;
			}

		} catch (TIMCloudException tce) {
			throw tce;
		} catch (Exception e) {
			throw new Exception(
					"Errore nel parsing della response", e);
		}

		return opidList;
	}
    
    protected void fillMessage(List<String> opidList){
    	// An empty list counts as a failure: arg1 becomes 0 but obj is left as it was, for example
    	// holding the server description set by readResult, or null.
    	if(opidList!=null && opidList.size()>0)
    	{
    		msg.arg1 = 1;
    		msg.obj = opidList;
    	}
    	else
    		msg.arg1 = 0;// errore generico
    }
}
