/*
 * Sends one modifyProfile POST to the cloud service with the client version, the profile id and
 * the current token, then reports the outcome to a Handler as a single Message. The constructor
 * fetches the token. doInBackground builds the request, parses the XML reply with readResult, and
 * fillMessage fills the shared msg field: arg1 is 1 on success, or 0 with a description. Reply
 * codes -2, -4 and -10 refresh the token through handleTokenExpired. The DownloadManager timeout
 * is set to 3 before the run and to 1 after it, when onPostExecute hands msg to the Handler.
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

public class ModifyProfileTask extends UserTask<Void, Void, Void> {

    public static final String LOG_TAG = "ModifyProfile";
    private Handler handler = null;
    /**
     * One Message is shared by every path of the task, and each step overwrites arg1 and obj, so
     * onPostExecute delivers whatever the last step wrote.
     */
    private Message msg = new Message();
    public static final int MAX_RETRY = 1;
    private String token;
    private String idOfferta;
    private Context context;

    public ModifyProfileTask(Handler handler, Context context, String idOfferta) {
        this.handler = handler;

        this.context = context;

        this.idOfferta = idOfferta;

        // It starts empty, so if the token lookup fails the request still goes out with "" in both
        // the URL path and the token parameter.
        token = "";
        try {
            token = AuthenticationProxy.getSimpleToken();
        } catch (AuthenticationException e) {
            Utils.logError("Errore durante il reperimento del token", e);
        }
    }

    @Override
    public Void doInBackground(Void... params) {
        // Hashtable rejects null values, so idOfferta must be non-null or put throws
        // NullPointerException before any request is made.
        Dictionary<String, String> requestParams = new Hashtable<String, String>();
        requestParams.put("clientVersion", Utils.CLIENT_VERSION);
        requestParams.put("idProfile", idOfferta);
        int tentativi = 1;
        long sleep;
        String messaggio;
        int responseCode = -1;
        InputStream is = null;
        // The counter rises on an exception or on reply -2 or -4. With MAX_RETRY 1, a network
        // failure sleeps 2 s, sets tentativi to 2 and takes the continue, and the test 2 <= 1 then
        // ends the loop. An HTTP status other than 200, or any other reply code, reaches the final
        // break instead.
        while (tentativi <= MAX_RETRY) {
            messaggio = null;
            // The token is put again on each pass, and the URL is rebuilt from it, because
            // handleTokenExpired may have replaced the token during the previous pass.
            requestParams.put("token", token);
            String url = Utils.cloudBaseUrlHttps() + token + "/resources/UserSrv/modifyProfile";
            if ("Esercizio".equalsIgnoreCase("Collaudo")) {
                url = url.replaceFirst("https:", "http:");
            }
            try {
                // The request runs synchronously on the background thread and uses LoginTask's
                // form content-type header.
                HttpResponse response = DownloadManager.downloadWithPostSync(url, requestParams, LoginTask.postContentTypeHeader, null);
                responseCode = response.getStatusLine().getStatusCode();
                if (responseCode == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    is = entity.getContent();
                    messaggio = readResult(is);
                } else {
                    // An HTTP error leaves messaggio null, so the loop ends at the final break
                    // with this generic error.
                    msg.arg1 = 0;
                    msg.obj = context.getString(R.string.generic_action_error);
                }

            } catch (IOException ioe) {
                Utils.logError(LOG_TAG, "IOException: msg:" + ioe.getMessage() + " cause:" + ioe.getCause(), ioe);
                msg.arg1 = 0;
                msg.obj = context.getString(R.string.generic_action_errore_rete);
                sleep = 2000;
                SystemClock.sleep(sleep);
                tentativi++;
            } catch (Exception e) {
                Utils.logError(LOG_TAG, "Exception: msg:" + e.getMessage() + " cause:" + e.getCause(), e);
                msg.arg1 = 0;
                msg.obj = context.getString(R.string.generic_action_error);
                sleep = 2000;
                SystemClock.sleep(sleep);
                tentativi++;
            } finally {
                // is can still be null here, after a non-200 reply or an early failure, and the
                // empty catch covers that case and close errors alike.
                try {
                    is.close();
                } catch (Exception e) {
                }
            }

            if (tentativi > 3) {
                break;
            }

            // A negative code means only an exception occurred and no HTTP status was read, so the
            // pass is repeated if the counter allows.
            if (responseCode < 0) {
                continue;
            }

            // fillMessage has already refreshed the token for -2 and -4, so another pass would use
            // the new one; -10 also refreshes but falls through to break.
            if ("-2".equals(messaggio) || "-4".equals(messaggio)) {
                tentativi++;
                continue;
            }

            break;
        }

        return null;
    }

    @Override
    public void onPreExecute() {

        Utils.log("modifyProfile Task init");
        DownloadManager.changeTimeout(3);

        super.onPreExecute();
    }

    @Override
    public void onPostExecute(Void result) {

        DownloadManager.changeTimeout(1);
        // handleMessage is called directly rather than through sendMessage, so the handler
        // processes msg synchronously on the current thread.
        handler.handleMessage(msg);
        Utils.log("modifyProfile Task end");
        super.onPostExecute(result);
    }

    @Override
    public void onCancelled() {

        Utils.log("modifyProfile Task cancelled");
        super.onCancelled();
    }

    /**
     * Parses the body as XML and returns the responseCode attribute of the first result element. A
     * missing element or attribute throws NullPointerException, which doInBackground handles as a
     * generic error with a 2 s pause.
     */
    private String readResult(InputStream is) throws Exception {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Refuse DTDs so the response cannot pull in external entities.
            try {
                // If the parser does not recognise this feature, the fallback still stops entity
                // references from being expanded.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException pce) {
                dbf.setExpandEntityReferences(false);
            }

            DocumentBuilder db = dbf.newDocumentBuilder();

            Document doc = db.parse(is);

            doc.getDocumentElement().normalize();

            String responseCode = doc.getElementsByTagName("result").item(0).getAttributes().getNamedItem("responseCode").getNodeValue();

            Utils.log("modifyProfile, responseCode = " + responseCode);

            fillMessage(responseCode, doc);

            return responseCode;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * "0" gives arg1 1 with obj "0". Any other code gives arg1 0 with the server's description,
     * and a null code gives arg1 0 with the operation_error string.
     */
    private void fillMessage(String resMsg, Document doc) {
        if (resMsg != null) {
            if (resMsg.equals("0")) {
                msg.arg1 = 1;
                msg.obj = resMsg;

            } else {
                msg.arg1 = 0;
                msg.obj = AsyncTaskUtils.getResponseDescription(doc);
                if (resMsg.equals("-2") || resMsg.equals("-4") || resMsg.equals("-10")) {
                    handleTokenExpired();
                }
            }
        } else {
            msg.arg1 = 0;
            msg.obj = context.getString(R.string.operation_error);

        }
    }

    /**
     * Refreshes the current token through AuthenticationProxy and stores the new one for the next
     * pass of doInBackground. If the refresh fails, the old token is kept and the error is only
     * logged.
     */
    protected void handleTokenExpired() {
        try {
            TokenInfo tokenInfo = AuthenticationProxy.getInstance().refresh(token, null, true);
            token = tokenInfo.getToken();
            Utils.log("ModifyProfile>>>> handleTokenExpired New TOKEN received");
        } catch (AuthenticationException e) {
            Utils.logError("Errore durante il reperimento del token", e);

        }
    }
}
