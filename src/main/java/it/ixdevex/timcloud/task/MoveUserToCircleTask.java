/*
 * Moves one contact from an old circle to a new one with a moveUserToCircle POST and reports the
 * result to a Handler through the shared msg. doInBackground retries up to three times until an
 * HTTP status arrives. On a 200 reply, readResult parses the XML, writes the description text into
 * msg.obj and returns "0" or null, and fillMessage turns that into arg1 1 or 0. Codes -10, -2 and
 * -4 schedule DownloadManager's token-expiry handling on the main thread. onPostExecute calls
 * handleMessage directly.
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
import org.w3c.dom.Node;

public class MoveUserToCircleTask extends UserTask<Void, Void, Void> {

    // Answer handler.
    private Handler handler = null;

    // Asynchronous response.
    private Message msg = new Message();
    private String token;
    private String idCerchiaNew;
    private String idCerchiaOld;
    private String contatto;
    private Context context;

    /**
     * lista is stored as the contact id. It and both circle ids must be non-null, because they go
     * into a Hashtable, which rejects null values.
     */
    public MoveUserToCircleTask(Handler handler, Context context, String idCerchiaOld, String idCerchiaNew, String lista) {
        this.handler = handler;

        this.context = context;

        token = "";
        try {
            token = AuthenticationProxy.getSimpleToken();
        } catch (AuthenticationException e) {
            Utils.logError("Errore durante il reperimento del token", e);
        }
        this.idCerchiaNew = idCerchiaNew;
        this.idCerchiaOld = idCerchiaOld;
        this.contatto = lista;
    }

    @Override
    public Void doInBackground(Void... params) {

        // The URL is built once with the constructor's token, and no pass refreshes it.
        String url = Utils.cloudBaseUrlHttps() + token + "/resources/CircleSrv/moveUserToCircle";
        if ("Esercizio".equalsIgnoreCase("Collaudo")) {
            url = url.replaceFirst("https:", "http:");
        }
        Dictionary<String, String> requestParams = new Hashtable<String, String>();
        requestParams.put("token", token);
        requestParams.put("oldIdCerchia", idCerchiaOld);
        requestParams.put("newIdCerchia", idCerchiaNew);
        requestParams.put("idContatto", contatto);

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

                    // This holds "0" on success or null for any other reply code. readResult has
                    // already set msg.obj, so fillMessage only sets arg1.
                    String mNewId = readResult(is);

                    fillMessage(mNewId);

                } else {
                    // A non-200 status ends the loop with this message and no retry.
                    msg.arg1 = 0;
                    msg.obj = context.getString(R.string.getalbumbyusertask_dati_non_disponibili);

                }

            } catch (IOException ioe) {
                Utils.log("error" + ioe.toString());
                msg.arg1 = 0;
                msg.obj = context.getString(R.string.getalbumbyusertask_errore_rete);
                long sleep = 2000;
                SystemClock.sleep(sleep);
            } catch (Exception e) {
                Utils.log("error" + e.toString());
                msg.arg1 = 0;
                msg.obj = context.getString(R.string.getalbumbyusertask_dati_non_disponibili);
                long sleep = 2000;
                SystemClock.sleep(sleep);

            } finally {
                try {
                    // is is null when no 200 body was opened, and the empty catch covers that case
                    // and close failures.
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

        Utils.log("move user to circle Task init");

        super.onPreExecute();
    }

    @Override
    public void onPostExecute(Void result) {

        handler.handleMessage(msg);
        Utils.log("move user to circle Task end");
        super.onPostExecute(result);
    }

    @Override
    public void onCancelled() {

        Utils.log("move user to circle Task cancelled");
        super.onCancelled();
    }

    /**
     * Reads the responseCode attribute of the first result element. If it is missing, the
     * exception reaches doInBackground's generic branch.
     */
    private String readResult(InputStream is) throws Exception {

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Refuse DTDs so the response cannot pull in external entities.
            try {
                // If the parser lacks this feature, entity expansion is disabled instead.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException pce) {
                dbf.setExpandEntityReferences(false);
            }

            DocumentBuilder db = dbf.newDocumentBuilder();

            Document doc = db.parse(is);

            doc.getDocumentElement().normalize();

            String responseCode = doc.getElementsByTagName("result").item(0).getAttributes().getNamedItem("responseCode").getNodeValue();

            Utils.log("move user to Circle, responseCode = " + responseCode);

            // On success, msg.obj gets the text of the first child of the first
            // responseDescription element, or "" if either is absent. arg1 is left for fillMessage
            // to set.
            if (responseCode.equals("0")) {
                try {
                    Node nValue = doc.getElementsByTagName("responseDescription").item(0).getChildNodes().item(0);
                    msg.obj = nValue.getNodeValue();
                } catch (Exception e) {
                    msg.obj = "";
                }
            } else {
                msg.arg1 = 0;
                msg.obj = AsyncTaskUtils.getResponseDescription(doc);
                if (responseCode.equals("-10") || responseCode.equals("-2") || responseCode.equals("-4")) {
                    // This is posted to the main looper, so DownloadManager's token-expiry
                    // handling runs on the main thread, and the move is not retried.
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable() {

                        @Override
                        public void run() {
                            DownloadManager.setContext(context);
                            DownloadManager.manageTokenExpired();
                        }
                    });
                }
                // Nulling the code makes fillMessage set arg1 to 0 for every non-zero reply.
                responseCode = null;
            }

            return responseCode;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Only arg1 is set here, since readResult has already written obj.
     */
    private void fillMessage(String resMsg) {
        if (resMsg != null) {
            msg.arg1 = 1;

        } else {
            msg.arg1 = 0;
        }
    }
}
