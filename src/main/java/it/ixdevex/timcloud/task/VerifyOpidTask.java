/*
 * Asks the verifyOpid service for the processing state of one operation id and reports it to a
 * Handler through a single Message. doInBackground posts the OPID with the current token.
 * readResult parses the reply and maps the server's opStatus 0, 1, 2 to the message codes 1, 2, 3.
 * For a finished operation it puts the serialized opResponse payload in obj as an InputStream.
 * When the server signals an expired token, by HTTP status or by result code, the token is
 * regenerated and the request repeated.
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
import it.ixdevex.timcloud.exceptions.TokenNotValidException;
import it.ixdevex.timcloud.task.utils.AsyncTaskUtils;
import it.ixdevex.timcloud.util.UserTask;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timphonebook.utils.io.ByteArrayOutputStream;
import it.ixdevex.timphonebook.utils.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * Asynctask that verifies the processing status of an operation id
 *
 */
public class VerifyOpidTask extends UserTask<Void, Void, Message>{

	/**
	 * Used both in the request path and as a form parameter. It stays "" if the constructor could
	 * not obtain it, and doInBackground replaces it after a regeneration.
	 */
	private String token;	
	private Handler handler = null;
	private String opId;
	private Message msg = new Message();
	private Context context;
	
	public static final int MSG_ERROR = 0;
	public static final int MSG_OP_STATUS_OP_ID_NON_ASSOCIATO = 1;
	public static final int MSG_OP_STATUS_ELABORAZIONE_IN_CORSO = 2;
	public static final int MSG_OP_STATUS_TERMINATA = 3;

	private static final String TAG_OP_STATUS = "opStatus";
	private static final String TAG_OP_RESPONSE = "opResponse";

	/**
	 * Server opStatus values; readResult maps each one to the MSG_OP_STATUS_ constant one higher.
	 */
	private static final int RESPONSE_OP_STATUS_OP_ID_NON_ASSOCIATO = 0;
	private static final int RESPONSE_OP_STATUS_ELABORAZIONE_IN_CORSO = 1;
	private static final int RESPONSE_OP_STATUS_TERMINATA = 2;

	public VerifyOpidTask(Handler handler, Context context, String opId) {
		super();
		this.handler = handler;
		this.context = context;
		
		this.token = "";
		try {
			this.token = AuthenticationProxy.getSimpleToken();
		} catch (AuthenticationException e) {
			Utils.logError("VerifyOpidTask - Errore durante il reperimento del token", e);
		}
		
		this.opId = opId;
	}
	
	private String initRequestAndGenerateUrl(Dictionary<String, String> requestParams){
		String serviceUrl = Utils.cloudBaseUrlHttps() + token + "/resources/OperSrv/verifyOpid";
		if("Esercizio".equalsIgnoreCase("Collaudo"))
			serviceUrl = serviceUrl.replaceFirst("https:", "http:");

		// Imposto il token da passare a ogni richiesta
		if(requestParams != null)
			requestParams.put("token", token);
		
		// Masks the token with *** in the log. The length check avoids replace(""), which would
		// insert the mask between every character.
		Utils.log("VerifyOpidTask - Sto per invocare la url = "
				+ (token != null && token.length() > 0 ? serviceUrl.replace(token, "***") : serviceUrl));

		return serviceUrl;
	}
	
	@Override
	public Message doInBackground(Void... params) {
		Dictionary<String, String> requestParams = new Hashtable<String, String>();
		requestParams.put("OPID", this.opId);
		
		int tentativo = 1; // Faccio max 3 tentativi
		int responseCode = -1;
		String serviceBaseUrl = null;

		InputStream is = null;

		while (tentativo <= 3) {
			// Rebuilt on every pass, so a token regenerated in the previous pass is used in both
			// the URL path and the token parameter, which put overwrites.
			serviceBaseUrl = initRequestAndGenerateUrl(requestParams);
			try {
				HttpResponse response = DownloadManager
						.downloadWithPostSync(serviceBaseUrl, requestParams,
								LoginTask.gzippedPostContentTypeHeader, null);
				responseCode = response.getStatusLine().getStatusCode();
				if (responseCode == 200) {
					HttpEntity httpEntity = response.getEntity();
					is = httpEntity.getContent();
					readResult(is);
				} else {
					// An expiry status becomes TokenNotValidException, so it shares the
					// regeneration path with an expiry code that readResult finds inside the XML.
					if(DownloadManager.isHttpCodeForTokenExpired(responseCode)){
						throw new TokenNotValidException("Token non valido ricevuto dal server il codice http "+responseCode);
					}
					
					// Other statuses record an error and, since responseCode is now non-negative,
					// end the task after this pass.
					msg.arg1 = MSG_ERROR;
					msg.obj = context.getString(R.string.getopidlist_task_errore_rete);
				}
			} catch (TokenNotValidException tve) {
				Utils.logError("VerifyOpidTask - token error", tve);
				
				try {
					// On success, continue skips the exit check and the pause, so the next pass
					// runs at once. Example: expiry on passes 1, 2 and 3 raises the counter to 4,
					// the while condition fails, and the network error is returned.
					TokenInfo tokenInfo = AuthenticationProxy.getInstance().getToken(null, true);
					token = tokenInfo.getToken();
					msg.arg1 = MSG_ERROR;
					msg.obj = context.getString(R.string.getopidlist_task_errore_rete);
					tentativo++;
					// token regenerated: retry the request
					continue;
				} catch (AuthenticationException e) {
					// The recorded HTTP code is non-negative, so a failed regeneration ends the
					// task after this pass.
					Utils.logError("VerifyOpidTask - errore durante la rigenerazione del toke", e);
					msg.arg1 = MSG_ERROR;
					msg.obj = context.getString(R.string.getopidlist_task_errore_rete);
					SystemClock.sleep(2000L);
					tentativo++;
				}
			} catch (IOException ioe) {
				// A connection failure before any response leaves responseCode at -1, unless an
				// earlier pass recorded one. The loop then retries after the pause until the
				// counter passes 3.
				Utils.logError("VerifyOpidTask - ioError", ioe);
				msg.arg1 = MSG_ERROR;
				msg.obj = context.getString(R.string.getopidlist_task_errore_rete);
				SystemClock.sleep(2000L);
				tentativo++;
			} catch (Exception e) {
				// Also receives parse failures wrapped by readResult, including a finished status
				// without opResponse; the recorded 200 then ends the task.
				Utils.logError("VerifyOpidTask - error", e);
				msg.arg1 = MSG_ERROR;
				msg.obj = context.getString(R.string.getopidlist_task_errore_rete);
				SystemClock.sleep(2000L);
				tentativo++;
			} finally {
				try {
					// is is null if no body was opened, and after a token retry it may still hold
					// the previous pass's stream; close failures are ignored.
					is.close();
				} catch (Exception e) {
				}
			}

			if (responseCode >= 0 || tentativo > 3) {
				return msg;
			}
		}
		
		
		return msg;
	}

	@Override
	public void onPreExecute() {
		Utils.log("VerifyOpidTask init");

		super.onPreExecute();
	}

	@Override
	public void onPostExecute(Message result) {
		if (handler != null){
			// Passes the shared field, the same object doInBackground returned, and handleMessage
			// runs synchronously rather than being queued.
			handler.handleMessage(msg);
		}  
		Utils.log("VerifyOpidTask end");
		super.onPostExecute(result);
	}

	@Override
	public void onCancelled() {
		Utils.log("VerifyOpidTask cancelled");
		super.onCancelled();
	}
	
	private void readResult(InputStream is) throws Exception {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// the platform parser does not support this feature
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(is);
			doc.getDocumentElement().normalize();
			// Throws if there is no result element or responseCode attribute; the generic catch
			// below rewraps that as a parsing error.
			String responseCode = doc.getElementsByTagName("result").item(0)
					.getAttributes().getNamedItem("responseCode").getNodeValue();

			String responseDescription = AsyncTaskUtils.getResponseDescription(doc);

			Utils.log("VerifyOpidTask - responseCode = "+ responseCode);
			Utils.log("VerifyOpidTask - responseDescription = "+ responseDescription);
			
			
			if(responseCode.equals("0")){
				
				String opStatusString = doc.getElementsByTagName(TAG_OP_STATUS)
						.item(0).getFirstChild().getNodeValue();
				
				Utils.log("VerifyOpidTask - opStatusString = "+ opStatusString);
				
				// A non-numeric status becomes a parsing error. A number outside 0 to 2 matches no
				// case and leaves arg1 as it was.
				int opStatus = Integer.parseInt(opStatusString);
				
				switch (opStatus) {
					case RESPONSE_OP_STATUS_OP_ID_NON_ASSOCIATO:
						msg.arg1 = MSG_OP_STATUS_OP_ID_NON_ASSOCIATO;
					break;
					case RESPONSE_OP_STATUS_ELABORAZIONE_IN_CORSO:
						msg.arg1 = MSG_OP_STATUS_ELABORAZIONE_IN_CORSO;
					break;
					case RESPONSE_OP_STATUS_TERMINATA:
						msg.arg1 = MSG_OP_STATUS_TERMINATA;
						NodeList opResponseNodeList = doc.getElementsByTagName(TAG_OP_RESPONSE);
						if(opResponseNodeList.getLength() > 0){
							Node opResponseNode = opResponseNodeList.item(0);
							Utils.log("VerifyOpidTask - Risposta dal server -> numeroFigli = "+opResponseNode.getChildNodes().getLength());
							
							// Only the first element child of opResponse is serialized, and it
							// reaches the handler as an InputStream in obj.
							String textContent = renderXML(opResponseNode);
							
							Utils.log("VerifyOpidTask - Risposta dal server -> textContent = "+textContent);
							msg.obj = IOUtils.toInputStream(textContent);
						}else{
							throw new Exception("VerifyOpidTask - Risposta non coerente -> opStatusString = "+opStatusString+", ma "+TAG_OP_RESPONSE+" non presente");
						}
					break;
				}
			}else{
				// A non-zero code is either a token expiry, rethrown so doInBackground regenerates
				// the token, or an application error whose description becomes obj.
				if(DownloadManager.isAppCodeForTokenExpired(Integer.parseInt(responseCode))){
					throw new TokenNotValidException("Token non valido ricevuto dal server il responseCode "+responseCode);
				}else{
					msg.arg1 = MSG_ERROR;
					msg.obj = responseDescription;
				}
			}

		} catch (TokenNotValidException tve) {
			// Rethrown unwrapped, so doInBackground still sees its type instead of a generic
			// parsing error.
			throw tve;
		} catch (Exception e) {
			throw new Exception("Errore nel parsing della response",e);
		}
	}
	
	/**
	 * Estrapola l'xml della response
	 * */
	private String renderXML(Node node) {

		NodeList childs;
		String xmlString = null;
		if(node != null){
			Element element = null;
			childs = node.getChildNodes();
			// Skips text and whitespace nodes and stops at the first Element child.
			for(int i = 0; i < childs.getLength();i++){
				if (childs.item(i) instanceof org.w3c.dom.Element){
					element = (Element) childs.item(i);
					break;
				}
			}
			if(element != null){
				try {
					TransformerFactory transFactory = TransformerFactory.newInstance();
					Transformer transformer = transFactory.newTransformer();
					DOMSource source = new DOMSource(element);
					ByteArrayOutputStream os=new ByteArrayOutputStream();
					StreamResult result = new StreamResult(os);
					transformer.transform(source, result);
					xmlString = os.toString();
				} catch (Exception ex) {
					Utils.logError("VerifyOpidTask - Errore nell'estrapolazione della response dal server = ",ex);
				}
			}
		}

		// Null when node is null, when it has no element child, or when serialization failed,
		// which is logged.
		return xmlString;
	}

}
