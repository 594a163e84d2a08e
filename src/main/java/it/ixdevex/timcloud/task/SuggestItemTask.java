/*
 * Sends a suggestion of a content item or a collection to users and circles through the ForMeSrv
 * suggestItem endpoint as a background task, then reports the result to a caller-supplied Handler.
 * The constructor fixes the token and the item, and setFriendsAndCircles may then replace the
 * recipient lists before execution. doInBackground posts these values and passes the XML reply
 * through readResult and fillMessage, which fill the shared Message. onPostExecute hands that
 * Message to the Handler, with arg1 1 for success or 0 for failure and a display string in obj.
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
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.w3c.dom.Document;

public class SuggestItemTask  extends UserTask<Void, Void, Void>{

	/**
	 * Read once in the constructor and used both in the URL path and as the "token" POST
	 * parameter.
	 */
	private String token;

	private Handler handler = null;
	/**
	 * Filled on the background thread by doInBackground and fillMessage, and read only in
	 * onPostExecute, so the last write before the task ends is what the Handler sees.
	 */
	private Message msg = new Message();
	private Context c;

	/**
	 * Holds one user id from the constructor, or a "*"-joined list after setFriendsAndCircles, and
	 * is sent as "idUtente".
	 */
	private String userId;
	private String circleId;
	private String currentId;
	private String type; //usato solo se si sta consigliando una raccolta
	private boolean isCollection;


	/**
	 * If AuthenticationException is thrown, the error is logged and token stays empty, and the
	 * request is still built with it. circleId starts null, so "idCerchia" is sent only after
	 * setFriendsAndCircles receives a non-empty circle list.
	 */
	@SuppressWarnings("static-access")
	public SuggestItemTask(Handler hndlr,Context ctx,String idContenuto, String cerchia, boolean isCollez, String tipo) {
		super();
		handler = hndlr;
		c = ctx;
		type = tipo;
		token = "";
			try
			{
				token = AuthenticationProxy.getSimpleToken();
			}
			catch (AuthenticationException ae)
			{
				Utils.logError("Errore durante il reperimento del token", ae);
			}
		currentId = idContenuto;
		userId = cerchia;
		isCollection = isCollez;
		circleId = null;
	}

	/**
	 * Builds the POST parameters and sends them synchronously, so it must run off the main thread.
	 * With numTry starting at 3, a failure raises it to 4 and ends the loop, while any HTTP status
	 * ends it through the code check below.
	 */
	@Override
	public Void doInBackground(Void... value) {

		String inviaConsiglio = Utils.cloudBaseUrlHttps() + token + "/resources/ForMeSrv/suggestItem";
		// l'ambiente di esercizio usa sempre https
		if("Esercizio".equalsIgnoreCase("Collaudo"))
		{
			inviaConsiglio = inviaConsiglio.replaceFirst("https:", "http:");
		}
		Dictionary<String,String> parameterDic = new Hashtable<String,String>();
    	parameterDic.put("token",token);
    	if(currentId!=null)
    	{
    		// A collection is sent as "idRaccolta" together with its content type. A single item
    		// is sent only as "idContenuto". If currentId is null, neither key is sent.
    		if(isCollection)
    		{
    			parameterDic.put("idRaccolta",currentId);
    			parameterDic.put("tipoContenuti",type);
    		}
    		else
    		{
    			parameterDic.put("idContenuto",currentId);
    		}
    	}
    	if(userId!=null)
    	{
    		parameterDic.put("idUtente", userId);
    	}
    	if(circleId != null)
    	{
    		parameterDic.put("idCerchia",circleId);
    	}
    	HttpEntity entity = null;
    	InputStream instream = null;
    	HttpResponse response = null;
    	int numTry = 3;
    	int code = -1;
    	do{
			try{
				response = DownloadManager.downloadWithPostSync(inviaConsiglio, parameterDic, LoginTask.gzippedPostContentTypeHeader,null);
				code = response.getStatusLine().getStatusCode();
		    	if (code == 200)
		    	{
		    		entity = response.getEntity();
			    	instream = entity.getContent();
			    	readResult(instream);
		    	}
		    	else
		    	{
		    		msg.arg1 = 0;
    				msg.obj = c.getString(R.string.generic_action_error);
		    	}
			}
			catch (IOException e) {
				Utils.log("error" + e.toString());
				msg.arg1 = 0;
				msg.obj = c.getString(R.string.generic_action_errore_rete);
				SystemClock.sleep(2000);
				numTry++;
			}
			catch (Exception e) {
				Utils.log("error" + e.toString());
				msg.arg1 = 0;
				msg.obj = c.getString(R.string.generic_action_error);
				SystemClock.sleep(2000);
				numTry++;
			}
			finally{
				try
				{
					instream.close();
				}
				catch (Exception e) {

				}
			}
			// code is set as soon as a status line arrives, so even a non-200 reply or a parse
			// failure after that point ends the loop.
			if(code>=0)
			{
				break;
			}
    	}while(numTry<=3);
		return null;
	}

	@Override
	public void onPreExecute() {
		Utils.log("suggest item Task init");
		super.onPreExecute();
	}

	/**
	 * handleMessage is called directly rather than queued, so it runs synchronously in
	 * onPostExecute with whatever msg holds at that moment.
	 */
	@Override
	public void onPostExecute(Void aVoid) {
		handler.handleMessage(msg);
		Utils.log("suggest item Task end");
		super.onPostExecute(aVoid);
	}

	@Override
	public void onCancelled() {
		Utils.log("suggest item Task cancelled");
		super.onCancelled();
	}

	/**
	 * Only the responseCode attribute of the first "result" element is read. A missing element or
	 * attribute throws, and doInBackground then reports the generic error.
	 */
	private String readResult(InputStream in) throws Exception{

		try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (ParserConfigurationException pce) {
				// funzionalità non supportata dal parser
			}
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document doc = db.parse(in);
			doc.getDocumentElement().normalize();

			String respCode = doc.getElementsByTagName("result").item(0).getAttributes().getNamedItem("responseCode").getNodeValue();

			Utils.log("SuggestItem, responseCode = "+ respCode);

			fillMessage(respCode,doc);
			return respCode;
		}
		catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Response code "0" is the only success case, and it picks a collection or content string from
	 * isCollection. Any other code takes its text from the response document.
	 */
	private void fillMessage(String respTmp, Document doc)
	{
		if(respTmp!=null)
		{
			if(respTmp.equals("0"))
			{
				msg.arg1 = 1;
				if(isCollection)
				{
					msg.obj = c.getString(R.string.suggestitemtask_collection_required);
				}
				else
				{
					msg.obj = c.getString(R.string.suggestitemtask_content_required);
				}
			}
			else
			{
				msg.arg1 = 0;
				msg.obj = AsyncTaskUtils.getResponseDescription(doc);
				// These three codes mean the token is no longer usable. fillMessage runs on the
				// background thread, so the expiry handling is posted to the main looper.
				if(respTmp.equals("-10") || respTmp.equals("-2") || respTmp.equals("-4"))
				{
					Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable() {
			            @Override
			            public void run() {
			            	DownloadManager.setContext(c);
			    			DownloadManager.manageTokenExpired();
			            }
			        });
				}
			}
		}
		else
		{
			msg.arg1 = 0;
			msg.obj = c.getString(R.string.operation_error);
		}
	}

	/**
	 * Joins each non-empty list with "*", so ["a","b","c"] gives "a*b*c". An empty list leaves the
	 * previous value unchanged, keeping the constructor's userId or a null circleId. Call this
	 * before execution, because doInBackground reads both fields.
	 */
	public void setFriendsAndCircles(ArrayList<String> amici, ArrayList<String> cerchie)
	{
		if(amici.size()>0)
		{
			userId = "";
		}
		for(int i = 0; i<amici.size();i++)
		{
			userId+=amici.get(i);
			if(i!=amici.size()-1)
			{
				userId+="*";
			}
		}
		if(cerchie.size()>0)
		{
			circleId = "";
		}
		for(int i = 0; i<cerchie.size();i++)
		{
			circleId+=cerchie.get(i);
			if(i!=cerchie.size()-1)
			{
				circleId+="*";
			}
		}
	}

}
