/*
 * Fetches the user's storage quota and bonus figures from the UserSrv getStorageQuota endpoint in
 * the background. The reply is stored in SharedPreferences and then delivered to a Handler.
 * doInBackground posts the token, retrying on failure, and readResult parses the XML reply. That
 * step saves the raw storage values plus formatted bonus strings and builds a single-element
 * BonusQuota list. fillMessage puts either that list (arg1 1) or the server's error description
 * (arg1 0) into the shared Message, which onPostExecute passes to the Handler when one was given.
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
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.BonusQuota;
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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Task da eseguire in maniera asincrona per recuperare dal servizio
 * del cloud-disk l'informazione sulla quantità attuale di spazio sul disco
 */
public class UpdateBonusTask extends UserTask<Void, Void, Void> {

	private Handler handler = null;
	/**
	 * Written during doInBackground and read in onPostExecute. obj holds either an ArrayList of
	 * BonusQuota or a String, depending on arg1.
	 */
	private Message msg = new Message();
	private Context context;
	private String token;

	/**
	 * The token is taken once here. If authentication fails, it stays empty and the request is
	 * still sent.
	 */
	@SuppressWarnings("static-access")
	public UpdateBonusTask(Handler handler_send, Context viewContext) {
		super();
		handler = handler_send;
		context = viewContext;

		token = "";
		try
		{
			token = AuthenticationProxy.getSimpleToken();
		}
		catch (AuthenticationException ae){
			Utils.logError("Errore durante il reperimento del token", ae);
		}
	}

	/**
	 * Metodo per l'esecuzione in background del task
	 */
	@Override
	public Void doInBackground(Void... value) {
		String updateStorageUrl = Utils.cloudBaseUrlHttps()+token+"/resources/UserSrv/getStorageQuota";
		// l'ambiente di esercizio usa sempre https
		if("Esercizio".equalsIgnoreCase("Collaudo"))
		{
			updateStorageUrl = updateStorageUrl.replaceFirst("https:", "http:");
		}
		HttpEntity entity = null;
    	Dictionary<String,String> parameterDic = new Hashtable<String,String>();
    	parameterDic.put("token",token);
    	
    	// Each exception raises numTry and waits 2 seconds. Three consecutive exceptions before a
    	// status arrives take numTry from 1 to 4 and end the loop, so at most three attempts are
    	// made.
    	int numTry = 1;
    	int code = -1;
    	InputStream instream = null;
    	HttpResponse response = null;
    	do{
    		try
	    	{
	    		response = DownloadManager.downloadWithPostSync(updateStorageUrl, parameterDic, LoginTask.gzippedPostContentTypeHeader,null);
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
					msg.obj = context.getString(R.string.generic_action_error); 
		    	}
		    }
	    	catch (IOException e) {
	    		Utils.log("error" + e.toString());
	    		msg.arg1 = 0;
	    		msg.obj = context.getString(R.string.generic_action_errore_rete);
	    		SystemClock.sleep(2000);
	    		numTry++;
	    	}
	    	catch (Exception e) {
	    		Utils.log("error" + e.toString());
	    		msg.arg1 = 0;
	    		msg.obj = context.getString(R.string.generic_action_error);
	    		SystemClock.sleep(2000);
	    		numTry++;
	    	}
	    	finally{
	    		try{
	    			instream.close();
	    		}
	    		catch (Exception ex) {
				}
	    	}
    		// Any HTTP status, even a non-200 one or one followed by a parse error, stops further
    		// attempts.
    		if(code>=0)
			{
				break;
			}
    	}while(numTry<=3);
		return null;
	}
	
	/**
	 * Reads the stream to its end in 4096-byte chunks and decodes each chunk separately with the
	 * platform default charset.
	 */
	public static String ReadInputStream(InputStream in)
	    throws java.io.IOException {

	    StringBuffer stream = new StringBuffer();
	    byte[] b = new byte[4096];
	    for (int n; (n = in.read(b)) != -1;) {
	        stream.append(new String(b, 0, n));
	    }
	    return stream.toString();
	}

	/**
	 * Metodo eseguito prima del metodo doInBackground
	 */
	@Override
	public void onPreExecute() {
		Utils.log("get storage quota Task init");
		super.onPreExecute();
	}

	/**
	 * Metodo eseguito dopo il metodo doInBackground
	 */
	@Override
	public void onPostExecute(Void aVoid) {
		try {
			// The Handler is optional here, and any exception thrown while handling the message is
			// swallowed so the task still completes.
			if(handler!=null)
			{
				handler.handleMessage(msg);
			}
			Utils.log("get storage quota Task end");
		}
		catch (Exception e) {
		}
		super.onPostExecute(aVoid);
	}

	/**
	 * Metodo eseguito alla cancellazione del task
	 */
	@Override
	public void onCancelled() {
		Utils.log("get storage quota Task cancelled");
		super.onCancelled();
	}

	/**
	 * Metodo eseguito per la lettura e validazione della stringa di risposta
	 * @param in
	 * @return lista con le informazioni sui bonus, null se la risposta indica un errore
	 */
	private ArrayList<BonusQuota> readResult(InputStream in) throws Exception{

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

		// The editor writes into the app's private "timcloud_prefs" file, and each group of values
		// below is committed as it is parsed.
		SharedPreferences setting = context.getSharedPreferences("timcloud_prefs",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();

		NodeList nl = doc.getElementsByTagName("result");
		NamedNodeMap nnm = nl.item(0).getAttributes();
		String respCode = nnm.getNamedItem("responseCode").getNodeValue();

		Utils.log("UpdateStorageQuota - responseCode="+ respCode);

		ArrayList<BonusQuota> bonusQuota = null;
		// A non-numeric code throws NumberFormatException, which doInBackground reports as a
		// generic error. A negative code skips all parsing, so bonusQuota stays null and
		// fillMessage reports the server's description.
		int responseCode = Integer.valueOf(respCode);
		if(responseCode>=0){

			bonusQuota = new ArrayList<BonusQuota>();
			BonusQuota bonusEl = new BonusQuota(context);

			NodeList nList = doc.getElementsByTagName("quotaStorage");
			nList = nList.item(0).getChildNodes();
			Node nValue = nList.item(0);
			String s = nValue.getNodeValue();
			// Parsing before putString means a non-numeric storage value throws before anything is
			// written. The value is stored as the original string.
			long ls = Long.valueOf(s);
			editor.putString("storage", s);

			nList = doc.getElementsByTagName("quotaMax");
			nList = nList.item(0).getChildNodes();
			s = nList.item(0).getNodeValue();
			ls = Long.valueOf(s);
			editor.putString("maxstorage",s);

			Utils.log("###STORAGE: max"+s);
			editor.commit();

			nList = doc.getElementsByTagName("bonus");
			nList = nList.item(0).getChildNodes();
			s = nList.item(0).getNodeValue();
			long L_singoloBonus = (long) Long.valueOf(s);
			// Converts bytes to megabytes, so 524288000 bytes gives 500.0 MB.
			float ldS = (float) L_singoloBonus / (1024*1024);
			
			float singoloBonusN = ldS;
			bonusEl.setBonusSingoloN(singoloBonusN);
			
			String singoloBonusS = "";
			// Values over 1000 MB are shown in GB with two decimals in the default locale's
			// format. For example, 1073741824 bytes is 1024 MB and becomes "1.00 GB", while 500 MB
			// stays "500 MB" with its decimals truncated.
			if(singoloBonusN > 1000)
			{
				singoloBonusN = singoloBonusN / 1024;
				singoloBonusS = String.format("%.2f GB", singoloBonusN);
			}
			else
			{
				singoloBonusS = Integer.toString((int)singoloBonusN) + " MB";
			}
			Utils.log("UpdateBonusQuota: singoloBonus="+ singoloBonusS);
			
			bonusEl.setBonusSingoloS(singoloBonusS.trim());
			
			editor.putFloat("single_bonus_n", singoloBonusN);
			editor.putString("single_bonus_s",singoloBonusS);
			editor.commit();
			
			nList = doc.getElementsByTagName("maxBonus");
			nList = nList.item(0).getChildNodes();
			s = nList.item(0).getNodeValue();
			// One GiB (1073741824 bytes, which fits in an int) is added to the server value. A
			// reply of 2147483648 therefore gives 3221225472 bytes, which is 3072 MB and is shown
			// as "3.00 GB".
			long maxBonusL = (long) Long.valueOf(s) + (1024*1024*1024);
			float maxBonusN = (float) maxBonusL / (1024*1024);
			bonusEl.setBonusMaxN(maxBonusN);
			
			String maxBonus = "";
			if(maxBonusN > 1000)
			{
				maxBonusN = maxBonusN / 1024;
				maxBonus = String.format("%.2f GB", maxBonusN);
			}
			else
			{
				maxBonus = Integer.toString((int)maxBonusN) + " MB";
			}
			Utils.log("UpdateBonusQuota: maxBonus="+ maxBonus);
			
			bonusEl.setBonusMaxS(maxBonus.trim());
			
			editor.putFloat("single_bonus_n", maxBonusN);
			editor.putString("max_bonus_s",maxBonus);
			editor.commit();
			
			nList = doc.getElementsByTagName("quotaBonus");
			nList = nList.item(0).getChildNodes();
			s = nList.item(0).getNodeValue();
			long L_quota = (long) Long.valueOf(s);
			float ldQ = (float) L_quota / (1024*1024);
			
			float bonusTotaleN = ldQ;
			bonusEl.setBonusTotaleN(bonusTotaleN);
			
			String bonusTotaleS = "";
			if(bonusTotaleN > 1000)
			{
				bonusTotaleN = bonusTotaleN / 1024;
				bonusTotaleS = String.format("%.2f GB", bonusTotaleN);
			}
			else
			{
				bonusTotaleS = Integer.toString((int)bonusTotaleN) + " MB";
			}
			Utils.log("UpdateBonusQuota: quotaBonus="+ bonusTotaleS);
			
			bonusEl.setBonusTotaleS(bonusTotaleS.trim());
			
			editor.putFloat("single_bonus_n", bonusTotaleN);
			editor.putString("total_bonus_s",bonusTotaleS);
			editor.commit();
			
			// The list always holds exactly one element on this path, which is what fillMessage
			// checks for success.
			bonusQuota.add(0, bonusEl);

		}

		fillMessage(bonusQuota,doc);
		return bonusQuota ;
	}

	/**
	 * A null or empty list counts as failure. The text then comes from the response document
	 * rather than from a local string.
	 */
	private void fillMessage(ArrayList<BonusQuota> bonusQuota, Document doc)
	{
		if(bonusQuota!=null && bonusQuota.size()>0)
		{
			msg.arg1 = 1;
			msg.obj = bonusQuota;
		}
		else
		{
			msg.arg1 = 0;
			msg.obj = AsyncTaskUtils.getResponseDescription(doc);
		}
	}
}
