/*
 * Runs the user identification call on a background thread. It posts the client version and its
 * SHA-1 as a hand-built URL-encoded form over HttpURLConnection, and only an HTTP 303 reply is
 * parsed. When that reply's XML carries a non-negative responseCode, the device msisdn and a nonce
 * are stored in shared preferences under deviceNumber and nonce. The outcome goes into one Message
 * that onPostExecute passes to the caller's Handler: arg1 1 means success, and arg1 0 comes with
 * an error text in obj.
 */
package it.ixdevex.timcloud.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.task.utils.AsyncTaskUtils;
import it.ixdevex.timcloud.util.UserTask;
import it.ixdevex.timcloud.util.Utils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class UserIdentificationTask extends UserTask<Void, Void, Void> {
	public static String LOG_TAG = "login";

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
	private boolean doRetry;

	/**
	 * Result Message, written by doInBackground, fillMessage and getUserExist and delivered once
	 * in onPostExecute.
	 */
	private Message msg = new Message();

	public UserIdentificationTask(Handler handler, Context context, boolean retry) {
		this.handler=handler;
		this.context=context;
		doRetry=retry;
	}


	@Override
	public Void doInBackground(Void... params) {
		Utils.log(LOG_TAG, "GetIUserIdentification - Recupero numero telefono del dispositivo e nonce code");
            Utils.log("URL="+Utils.webServiceUserIdentification());

            // without retry a single attempt is made, with retry up to three
            int tryCount;
            int maxTry=3;
            // Worked count: with doRetry false tryCount starts at 3, so the loop body runs once;
            // with doRetry true it runs for tryCount 1, 2 and 3 at most.
            tryCount=maxTry;
            if(doRetry){
                tryCount=1;
            }

            int statusCode=-1;
            Dictionary<String,String> pars = new Hashtable<String,String>();
            pars.put("clientVersion", Utils.CLIENT_VERSION);
            String clientId=Utils.getSha1(Utils.CLIENT_VERSION);
            pars.put("clientAuthentication", clientId);

            while(tryCount<=maxTry){
                HttpURLConnection conn = null;
                DataOutputStream wr = null;
                try {
                    // The request body carries the same two fields as pars, built here as a form
                    // string by hand.
                    String urlParameters = "clientVersion=" + Utils.CLIENT_VERSION +
                                           "&clientAuthentication=" + Utils.getSha1(Utils.CLIENT_VERSION);

                    String url=Utils.webServiceUserIdentification();
                    URL obj = new URL(url);
                    conn = (HttpURLConnection) obj.openConnection();

                    // Fifteen-second connect and read timeouts apply to each attempt on this
                    // connection, separate from the DownloadManager timeout changed in
                    // onPreExecute.
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);


                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches( false );

                    conn.setInstanceFollowRedirects(true);

                    conn.setRequestMethod("POST");
                    conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("charset", "utf-8");
                    // Content-Length is the byte count of the form body written just below.
                    conn.setRequestProperty("Content-Length", "" + Integer.toString(urlParameters.getBytes().length));

                    wr = new DataOutputStream(conn.getOutputStream());
                    wr.writeBytes (urlParameters);
                    wr.flush();

                    // getInputStream is read before the status; for statuses of 400 and above
                    // HttpURLConnection throws an IOException here, so such replies take the
                    // network-error path and count as a failed attempt without setting statusCode.
                    InputStream is = conn.getInputStream();
                    statusCode=conn.getResponseCode();
                    Utils.log(LOG_TAG, "GetIUserIdentification http responsecode: "+statusCode);
                    try {wr.close();}catch (Exception e) { }

                    // Only 303 counts as success; getUserExist returns the responseCode text
                    // rather than the number, so a code of "0" ends with arg1 1 and obj "0". A
                    // negative code returns null, and fillMessage then sets arg1 0 while obj keeps
                    // the server description.
                    if(statusCode==303){
                        String response= getUserExist(is);
                        Utils.log(LOG_TAG, "GetIUserIdentification numero: "+response);
                        fillMessage(response);
                    } else{

                        Utils.log(LOG_TAG, "GetIUserIdentification Messaggio di errore");

                        // Any other status keeps this text in obj, while fillMessage(null) sets
                        // arg1 to 0.
                        msg.obj = context.getString(R.string.loginactivity_failed_3g);

                        fillMessage(null);
                    }
                } catch (IOException e) {
                    Utils.logError(LOG_TAG, "GetIUserIdentification timesTried: " + tryCount, e);
                    msg.arg1 = 0;
                    msg.obj = context.getString(R.string.logintask_errore_rete);
                    // Exceptions leave statusCode at -1, so only the tryCount check below can end
                    // the loop; unlike the first-login task, there is no pause between attempts.
                    tryCount++;

                } catch (Exception e){
                    Utils.logError(LOG_TAG, "GetIUserIdentification timesTried: " + tryCount, e);
                    msg.arg1 = 0;
                    msg.obj = context.getString(R.string.logintask_errore_generico);
                    tryCount++;

                }finally {
                    // The connection is disconnected on every path, including after an exception.
                    if (conn != null) conn.disconnect();
                }
                // Worked example: with retry, three failed attempts raise tryCount to 4 and the
                // loop stops; a reply with any status, accepted or not, stops it at once.
                if (statusCode >= 0 || tryCount > maxTry)
                    break;
            }

        return null;
	}

    /**
     * A null or blank value explicitly sets arg1 to 0, so no earlier success flag can survive a
     * failed parse.
     */
    private void fillMessage(String msisdn) {
        if(msisdn!=null && msisdn.trim().length()>0) {
            msg.arg1=1;
            msg.obj=msisdn.trim();
        } else{
            msg.arg1 = 0;
        }
    }

	@Override
    public void onPreExecute() {
		Utils.log("GetIUserIdentification init");
		DownloadManager.changeTimeout(4);
		super.onPreExecute();
	}

	@Override
	public void onPostExecute(Void v) {
		// Restores the timeout raised in onPreExecute, then delivers msg synchronously to the
		// handler.
		DownloadManager.changeTimeout(1);

		if (handler!=null)
			handler.handleMessage(msg);
		Utils.log("GetIUserIdentification end");
		super.onPostExecute(v);
	}

	@Override
	public void onCancelled() {
		Utils.log("GetIUserIdentification cancelled");
		super.onCancelled();
	}

    /**
     * Parses the reply XML and reads the integer responseCode attribute of the first result
     * element; missing elements or a non-numeric code throw, and doInBackground reports that as a
     * generic error.
     */
    private String getUserExist(InputStream result) throws Exception {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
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

        int rCode = Integer.valueOf(responseCode).intValue();
        Utils.log(LOG_TAG, "GetIUserIdentification api responseCode: "+rCode);
        // For a non-negative code, the first msisdn and nonce elements must each have a text
        // child; otherwise the lookup throws before commit and nothing is saved.
        if (rCode >= 0) {
            SharedPreferences prefs = context.getSharedPreferences("timcloud_prefs", 0);
            SharedPreferences.Editor editor = prefs.edit();
            // desc is a DOM Node, so the log shows the node's string form, which is not
            // necessarily its text.
            Node desc = doc.getElementsByTagName("responseDescription").item(0).getChildNodes().item(0);
            Utils.log(LOG_TAG, "GetIUserIdentification getDeviceNumber() responseDescription: " + desc);
            String msisdn = doc.getElementsByTagName("msisdn").item(0).getChildNodes().item(0).getNodeValue();
            editor.putString("deviceNumber", msisdn);
            Utils.log(LOG_TAG, "GetIUserIdentification - msisdn="+msisdn);

            String nonceString = doc.getElementsByTagName("nonce").item(0).getChildNodes().item(0).getNodeValue();
            editor.putString("nonce", nonceString);
            Utils.log(LOG_TAG, "GetIUserIdentification - nonce=" + nonceString);
            editor.commit();
        } else {
            String description = AsyncTaskUtils.getResponseDescription(doc);
            msg.obj = description;
            Utils.log(LOG_TAG, "GetIUserIdentification return desc error: " + description);
            // Returning null makes doInBackground set arg1 to 0 while obj keeps this description.
            responseCode = null;
        }
        return responseCode;
    }

}
