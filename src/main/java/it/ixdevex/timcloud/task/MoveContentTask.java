/*
 * Moves one content item into a collection with a moveContent POST, retrying up to three times
 * while no HTTP status comes back. The constructor captures the token and ids, and doInBackground
 * sends the request. A 200 reply goes to readResult, which parses the XML and passes the code to
 * fillMessage to fill the shared msg. On codes -10, -2 and -4, DownloadManager's token-expiry
 * handling is scheduled on the main thread instead of retrying. onPostExecute passes msg straight
 * to the Handler's handleMessage.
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
import java.util.Dictionary;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.w3c.dom.Document;

public class MoveContentTask extends UserTask<Void, Void, Void> {

    // Answer handler.
    private Handler handler = null;

    // Asynchronous response.
    private Message msg = new Message();
    private String token;
    private String currentId;
    private String collectionId;
    private Context context;

    /**
     * contentId may be null and is then sent as "", but collectionId must be non-null because
     * Hashtable.put rejects null values.
     */
    public MoveContentTask(Handler handler, Context context, String contentId, String collectionId) {
        this.handler = handler;

        this.context = context;

        this.collectionId = collectionId;

        token = "";
        try {
            token = AuthenticationProxy.getSimpleToken();
        } catch (AuthenticationException e) {
            Utils.logError("Errore durante il reperimento del token", e);
        }

        currentId = contentId;
    }

    @Override
    public Void doInBackground(Void... params) {

        // The URL and parameters are built once, so every pass uses the token captured in the
        // constructor.
        String url = Utils.cloudBaseUrlHttps() + token + "/resources/ContentSrv/moveContent";
        if ("Esercizio".equalsIgnoreCase("Collaudo")) {
            url = url.replaceFirst("https:", "http:");
        }
        Dictionary<String, String> requestParams = new Hashtable<String, String>();
        requestParams.put("token", token);
        requestParams.put("idRaccolta", collectionId);

        // Hashtable throws NullPointerException on a null value, so a missing content id is sent
        // as an empty string.
        if (currentId == null) {
            currentId = "";
        }
        requestParams.put("idContenuto", currentId);

        int nTry = 1;
        InputStream is = null;
        int responseCode = -1;
        // Try until succeeds or expire possibilities!
        while (nTry <= 3) {
            try {
                HttpResponse response = DownloadManager.downloadWithPostSync(url, requestParams, LoginTask.gzippedPostContentTypeHeader, null);
                responseCode = response.getStatusLine().getStatusCode();
                if (responseCode == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    is = entity.getContent();
                    // The returned code is not used, because readResult has already written msg
                    // through fillMessage.
                    readResult(is);

                } else {
                    msg.arg1 = 0;
                    msg.obj = context.getString(R.string.generic_action_error);

                }

            } catch (IOException ioe) {
                Utils.log("error" + ioe.toString());
                msg.arg1 = 0;
                msg.obj = context.getString(R.string.generic_action_errore_rete);
                long sleep = 2000;
                SystemClock.sleep(sleep);
            } catch (Exception e) {
                Utils.log("error" + e.toString());
                msg.arg1 = 0;
                msg.obj = context.getString(R.string.generic_action_error);
                long sleep = 2000;
                SystemClock.sleep(sleep);

            } finally {
                // is is null when no 200 body was opened, and the empty catch covers that case as
                // well as close failures.
                try {
                    is.close();
                } catch (Exception e) {
                }
            }

            // Increase the number of tries.
            nTry++;

            if (responseCode >= 0) {
                break;
            }

        } // Loop until succeeds or expire possibilities!

        return null;
    }

    @Override
    public void onPreExecute() {

        Utils.log("moveContent Task init");

        super.onPreExecute();
    }

    @Override
    public void onPostExecute(Void result) {

        handler.handleMessage(msg);
        Utils.log("moveContent Task end");
        super.onPostExecute(result);
    }

    @Override
    public void onCancelled() {

        Utils.log("moveContent Task cancelled");
        super.onCancelled();
    }

    /**
     * Fills msg, then returns the responseCode attribute of the first result element. A reply
     * without that element or attribute throws, which ends in doInBackground's generic-error
     * branch with a 2 s pause.
     */
    private String readResult(InputStream is) throws Exception {

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Refuse DTDs so the response cannot pull in external entities.
            try {
                // If the parser lacks this feature, entity expansion is switched off instead.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException pce) {
                dbf.setExpandEntityReferences(false);
            }

            DocumentBuilder db = dbf.newDocumentBuilder();

            Document doc = db.parse(is);

            doc.getDocumentElement().normalize();

            String responseCode = doc.getElementsByTagName("result").item(0).getAttributes().getNamedItem("responseCode").getNodeValue();

            Utils.log("moveContent, responseCode = " + responseCode);

            fillMessage(responseCode, doc);

            return responseCode;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * "0" sets arg1 1 and obj "0", and other codes set arg1 0 with the server's description. A
     * null code sets arg1 0 with operation_error.
     */
    private void fillMessage(String resMsg, Document doc) {
        if (resMsg != null) {
            if (resMsg.equals("0")) {
                msg.arg1 = 1;
                msg.obj = resMsg;

            } else {
                msg.arg1 = 0;
                msg.obj = AsyncTaskUtils.getResponseDescription(doc);
                if (resMsg.equals("-10") || resMsg.equals("-2") || resMsg.equals("-4")) {
                    // This is posted to the main looper, so setContext and manageTokenExpired run
                    // on the main thread, apart from this background call. The move request itself
                    // is not repeated.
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
        } else {
            msg.arg1 = 0;
            msg.obj = context.getString(R.string.operation_error);

        }
    }
}
