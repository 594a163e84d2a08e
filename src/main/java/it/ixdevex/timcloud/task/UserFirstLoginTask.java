/*
 * Runs the first-login call on a background thread. It posts the nonce, the client version and a
 * SHA-1 of the two joined together to the first-login web service. It then parses the XML reply
 * and saves the user hash to shared preferences and to the contact database. doInBackground and
 * getUserId both write into one Message, which onPostExecute hands to the caller's Handler. Its
 * arg1 carries the result: 1 with the trimmed user id in obj, 0 with a localized error text, or 2
 * with the server's description in obj and its code in what.
 */
package it.ixdevex.timcloud.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.contact.ContactDbAdapter;
import it.ixdevex.timcloud.task.utils.AsyncTaskUtils;
import it.ixdevex.timcloud.util.UserTask;
import it.ixdevex.timcloud.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class UserFirstLoginTask extends UserTask<Void, Void, Void> {

	public static final String LOG_TAG = "login";

    /**
     * Header arrays kept as constants; each gzipped variant reuses the first header of its plain
     * array and adds Accept-Encoding gzip.
     */
    public static final Header[] xmlContentTypeHeader = {new BasicHeader("Content-Type", "text/xml; charset=UTF-8")};
    public static final Header[] gzippedXmlContentTypeHeader = {xmlContentTypeHeader[0], new BasicHeader("Accept-Encoding", "gzip")};
    public static final Header[] postContentTypeHeader = {new BasicHeader("Content-Type", "application/x-www-form-urlencoded")};
    public static final Header[] gzippedPostContentTypeHeader = {postContentTypeHeader[0], gzippedXmlContentTypeHeader[1]};

    private Handler handler;
	private Context context;
	private String nonce;
	private boolean doRetry;

	/**
	 * Single result Message, filled in across doInBackground and getUserId and delivered once in
	 * onPostExecute; any field nobody writes keeps its Message default, so arg1 stays 0.
	 */
	private Message msg = new Message();

	public UserFirstLoginTask(Handler handler, Context context, String nonce, boolean retry) {
		this.handler=handler;
		this.context=context;
		this.nonce = nonce;
		doRetry=retry;
	}


	@Override
	public Void doInBackground(Void... voids) {
		Utils.log(LOG_TAG, "UserFirstLogin - Recupero userHash");
        InputStream content=null;
        Utils.log(LOG_TAG, "URL="+Utils.webServiceUserFirstLogin());

        // without retry a single attempt is made, with retry up to three
        int tryCount, maxTry;
        maxTry=3;
        // Worked count: with doRetry false tryCount starts at 3, so the loop body runs once; with
        // doRetry true it starts at 1 and can run for tryCount 1, 2 and 3.
        tryCount=maxTry;
        if(doRetry){
            tryCount=1;
        }

        int statusCode=-1;
        Dictionary<String,String> pars = new Hashtable<String,String>();
        pars.put("nonce", nonce);
        pars.put("clientVersion", Utils.CLIENT_VERSION);
        // The authentication value is the SHA-1 of the nonce followed by the client version, so it
        // changes with every nonce.
        String clientId=Utils.getSha1(nonce + Utils.CLIENT_VERSION);
        pars.put("clientAuthentication", clientId);

        while(tryCount<=maxTry){
            try {
                HttpResponse response = DownloadManager.downloadWithPostSync(Utils.webServiceUserFirstLogin(), pars, null, null);
                statusCode = response.getStatusLine().getStatusCode();

                // A 200 reply ends the loop even if getUserId throws afterwards, because
                // statusCode is already set when the catch block falls through to the status check
                // below.
                if(statusCode==200){
                    Utils.log(LOG_TAG, "UserFirstLogin - DownloadManager returned 200");
                    content = response.getEntity().getContent();
                    String iduser= getUserId(content);
                    // fillMessage only overwrites msg for a non-blank id; otherwise the handler
                    // receives whatever getUserId stored, for example arg1 2 after a negative
                    // responseCode.
                    fillMessage(iduser);

                    break;
                }else{
                    // Any non-200 HTTP status is final: it is reported as a generic error and
                    // never retried.
                    msg.arg1 = 0;
                    msg.obj = context.getString(R.string.logintask_errore_generico);

                    Utils.log(LOG_TAG, "UserFirstLogin - GetStatusCode = "+statusCode);
                    fillMessage(null);
                    break;
                }
            } catch (IOException e) {
                Utils.logError(LOG_TAG, "UserFirstLogin ioerror " + e.getMessage(), e);
                msg.arg1 = 0;
                msg.obj = context.getString(R.string.logintask_errore_rete);

                Utils.log("UserFirstLogin: download for "+Utils.webServiceUserFirstLogin()+" failed (attempt "+tryCount+")");
                // Only exceptions lead to another attempt, two seconds later; statusCode stays -1
                // when the request itself failed, so the check below does not stop the loop.
                SystemClock.sleep(2000);
                tryCount++;
            }
            catch (Exception e){
                Utils.logError(LOG_TAG, "UserFirstLogin error " + e.toString(), e);
                msg.arg1 = 0;
                msg.obj = context.getString(R.string.logintask_errore_generico);

                Utils.log("UserFirstLogin: download for "+Utils.webServiceUserFirstLogin()+" failed (attempt "+tryCount+")");
                SystemClock.sleep(2000);
                tryCount++;
            }finally {
                Utils.log("UserFirstLogin try to close inputstream");
                try{content.close();}catch (Exception e2) { }
            }
            // a status code was received: no further attempts
            if(statusCode>=0){
                break;
            }
        }

        return null;
    }

    private void fillMessage(String iduser) {
        if(iduser!=null && iduser.trim().length()>0) {
            msg.arg1=1;
            msg.obj=iduser.trim();
        }
    }

	@Override
    public void onPreExecute() {
		Utils.log("UserFirstLogin init");
		// Raises the DownloadManager timeout for this call; onPostExecute sets it back to 1.
		DownloadManager.changeTimeout(4);
		super.onPreExecute();
	}

	@Override
	public void onPostExecute(Void v) {
		DownloadManager.changeTimeout(1);

		// handleMessage is called directly rather than posted, so the handler runs synchronously
		// inside onPostExecute.
		if (handler!=null)
			handler.handleMessage(msg);
		Utils.log("UserFirstLogin end");
		super.onPostExecute(v);
	}

	@Override
	public void onCancelled() {
		Utils.log("UserFirstLogin cancelled");
		super.onCancelled();
	}

    /**
     * Parses the reply and reads the integer responseCode attribute of the first result element; a
     * missing element or a non-numeric code throws, and doInBackground reports that as a generic
     * error. A non-negative code stores userHash and returns the id from Utils.parseLoginResponse,
     * while a negative code sets arg1 to 2 and returns null.
     */
    private String getUserId(InputStream result) throws Exception {
        String iduser = null;
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            // Turns off external entity resolution for this parse; if the parser rejects either
            // feature, it keeps its defaults.
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        Document doc = docBuilder.parse(result);
        doc.getDocumentElement().normalize();

        Node resultNode = doc.getElementsByTagName("result").item(0);
        NamedNodeMap nnm = resultNode.getAttributes();
        Node responseCodeNode = nnm.getNamedItem("responseCode");
        String responseCode = responseCodeNode.getNodeValue();
        Utils.log("UserFirstLogin - responseCode="+responseCode);

        int rCode = Integer.valueOf(responseCode).intValue();
        SharedPreferences prefs = context.getSharedPreferences("timcloud_prefs", 0);
        SharedPreferences.Editor editor = prefs.edit();

        if (rCode >= 0) {
            Node userHash = doc.getElementsByTagName("userHash").item(0);
            String userHashVal = userHash.getChildNodes().item(0).getNodeValue();
            editor.putString("user_hash", userHashVal);
            ContactDbAdapter cda = new ContactDbAdapter(context);
            // Errors while opening the database or parsing the login data are swallowed here,
            // leaving iduser null, but the finally block still commits the editor, so user_hash is
            // saved to preferences even then.
            try {
                cda.open();
                iduser = Utils.parseLoginResponse(context, doc, editor, msg, cda);
                cda.putPreference("user_hash", userHashVal);
            } catch (Exception e) {
            } finally {
                if (editor != null) {
                    editor.commit();
                }
                try {
                    if (cda.isDbOpen()) {
                        cda.close();
                    }
                } catch (Exception e) {
                }
            }
        } else {
            String description = AsyncTaskUtils.getResponseDescription(doc);
            msg.arg1 = 2;
            msg.what = rCode;
            msg.obj = description;
            Utils.log("userFirstLogin return desc error: " + description);

        }
        return iduser;
    }
}
