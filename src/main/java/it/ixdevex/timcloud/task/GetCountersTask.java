/*
 * Fetches the user's activity counters from the cloud service in the background and caches them in
 * the "timcloud_prefs" shared preferences. The constructor gets the session token once.
 * doInBackground posts that token to the getCounters endpoint with up to three tries, readResult
 * parses the XML reply and stores the counters, and fillMessage records the outcome. Every step
 * writes into one shared Message field: arg1 is 1 for success, or 0 with an error text in obj.
 * onPostExecute then sends that Message to the caller's Handler.
 */
package it.ixdevex.timcloud.task;

import android.content.Context;
import android.content.SharedPreferences;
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
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetCountersTask extends UserTask<Void, Void, Void> {

    /**
     * The single result carrier for the whole task; each attempt overwrites arg1/obj, so the
     * values left by the last attempt are what the Handler receives.
     */
    private Message msg = new Message();
    private Handler handler;
    private Context context;
    private String token;

    public GetCountersTask(Handler handler, Context context) {
        this.handler = handler;
        this.context = context;
        token = "";
        // The token is fetched once here, not per attempt; if the proxy throws, token stays the
        // empty string and is still used in the URL and the form.
        try {
            token = AuthenticationProxy.getSimpleToken();
        } catch (AuthenticationException e) {
            Utils.logError("Errore durante il reperimento del token", e);
        }
    }

    @Override
    public void onPreExecute() {
        Utils.log("getCounters init");
        super.onPreExecute();
    }

    @Override
    public void onPostExecute(final Void result) {
        // Posts the Message to the Handler's queue, so the caller sees it asynchronously on the
        // Handler's own thread.
        handler.sendMessage(msg);
        Utils.log("getCounters end");
        super.onPostExecute(result);
    }

    @Override
    public void onCancelled() {
        Utils.log("getCounters cancelled");
        super.onCancelled();
    }

    @Override
    public Void doInBackground(Void... args) {
        String server_url = Utils.cloudBaseUrlHttps() + token + "/resources/UserSrv/getCounters";
        if ("Esercizio".equalsIgnoreCase("Collaudo")) {
            server_url = server_url.replaceFirst("https:", "http:");
        }
        int responseCode = -1;
        InputStream is = null;
        // The same token travels both as a path segment of the URL and as a form field.
        Dictionary<String, String> htPostNewDevice = new Hashtable<String, String>();
        htPostNewDevice.put("token", token);
        int attempt = 1;
        // Example: two IOExceptions and then a 200 give attempts 1 and 2 with 2 s pauses each,
        // then attempt 3 succeeds and the loop breaks; three IOExceptions leave attempt at 4 and
        // the network error text in msg.
        while (attempt <= 3) {
            try {
                HttpResponse response = DownloadManager.downloadWithPostSync(server_url, htPostNewDevice, LoginTask.gzippedPostContentTypeHeader, null);
                responseCode = response.getStatusLine().getStatusCode();
                if (responseCode == 200) {
                    HttpEntity httpEntity = response.getEntity();
                    is = httpEntity.getContent();
                    // A reply whose XML lacks the result element makes readResult throw; the
                    // generic Exception branch below handles it, but responseCode is already 200,
                    // so no retry follows.
                    boolean res = readResult(is);
                    fillMessage(res);
                } else {
                    msg.arg1 = 0;
                    msg.obj = context.getString(R.string.generic_action_error);
                }
            } catch (IOException e) {
                Utils.log("error" + e.toString());
                msg.arg1 = 0;
                msg.obj = context.getString(R.string.generic_action_errore_rete);
                // pausa di 2 secondi
                SystemClock.sleep(2000);
                attempt++;
            } catch (Exception e) {
                Utils.log("error" + e.toString());
                msg.arg1 = 0;
                msg.obj = context.getString(R.string.generic_action_error);
                // pausa di 2 secondi
                SystemClock.sleep(2000);
                attempt++;
            } finally {
                // is is still null when the request failed before a body was read; the empty catch
                // swallows whatever close throws in either case.
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            // Only failures that never produced a status code (responseCode still -1) are retried,
            // and only while the attempt budget of three remains.
            if ((responseCode < 0) && (attempt <= 3)) {
                // tentativo fallito, dobbiamo riprovare
                continue;
            }
            break;
        }

        return null;
    }

    /**
     * On failure it keeps any description readResult already put in obj and falls back to the
     * "data not available" text only when obj is null.
     */
    private void fillMessage(boolean res) {
        if (res) {
            msg.arg1 = 1;
        } else {
            msg.arg1 = 0;
            msg.obj = (msg.obj != null) ? msg.obj : context.getString(R.string.getcontentformetask_dati_non_disponibili);
        }
    }

    /**
     * Returns true only when the result element's responseCode attribute is "0"; parse errors and
     * missing elements propagate as exceptions to doInBackground.
     */
    private boolean readResult(InputStream is) throws Exception {
       boolean result = false;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // Refuses DOCTYPE declarations where the parser supports this feature; a parser
                // that rejects the feature is used with its defaults.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // feature not supported by this parser
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(is);
            doc.getDocumentElement().normalize();

            // Reads the responseCode attribute of the first result element, e.g. <result
            // responseCode="0">.
            String responseCode = doc.getElementsByTagName("result").item(0).getAttributes()
            .getNamedItem("responseCode").getNodeValue();
            Utils.log("getCounters, responseCode = " + responseCode);
            if (!responseCode.equals("0")) {
                msg.arg1 = 0;
                msg.obj = AsyncTaskUtils.getResponseDescription(doc);
                // For these three codes the token-expiry handling is posted to the main looper, so
                // DownloadManager runs it on the UI thread rather than on this background thread.
                if (responseCode.equals("-10") || responseCode.equals("-2") || responseCode.equals("-4")) {
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable() {
                        public void run() {
                             DownloadManager.setContext(context);
                             DownloadManager.manageTokenExpired();
                        }
                     });
                }
            } else {
                result = true;
                // The counters share one editor, and nothing reaches the preferences until the
                // commit below.
                SharedPreferences prefs = context.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                Node nValue = null;
                NodeList nlList = doc.getElementsByTagName("friendsCounter");
                if (nlList != null && nlList.getLength() > 0) {
                    try {
                        // Takes the first text child of the first matching element;
                        // <likesCounter>7</likesCounter> stores 7, while an empty element or text
                        // such as "abc" throws, and the stored value stays as it was.
                        nValue = nlList.item(0).getChildNodes().item(0);
                        edit.putInt("friendsCounter",Integer.valueOf(nValue.getNodeValue()));
                    } catch (Exception e) {
                        // keep DEFAULT VALUE
                    }
                }
                nlList = doc.getElementsByTagName("givenItemsCounter");
                if (nlList != null && nlList.getLength() > 0) {
                    try {
                        nValue = nlList.item(0).getChildNodes().item(0);
                        edit.putInt("givenItemsCounter",Integer.valueOf(nValue.getNodeValue()));
                    } catch (Exception e) {
                        // keep DEFAULT VALUE
                    }
                }
                nlList = doc.getElementsByTagName("likesCounter");
                if (nlList != null && nlList.getLength() > 0) {
                    try {
                        nValue = nlList.item(0).getChildNodes().item(0);
                        edit.putInt("likesCounter",Integer.valueOf(nValue.getNodeValue()));
                    } catch (Exception e) {
                        // keep DEFAULT VALUE
                    }
                }
                nlList = doc.getElementsByTagName("registeredCounter");
                if (nlList != null && nlList.getLength() > 0) {
                    try {
                        nValue = nlList.item(0).getChildNodes().item(0);
                        edit.putInt("registeredCounter",Integer.valueOf(nValue.getNodeValue()));
                    } catch (Exception e) {
                        // keep DEFAULT VALUE
                    }
                }
                nlList = doc.getElementsByTagName("wantedCounter");
                if (nlList != null && nlList.getLength() > 0) {
                    try {
                        nValue = nlList.item(0).getChildNodes().item(0);
                        edit.putInt("wantedCounter",Integer.valueOf(nValue.getNodeValue()));
                    } catch (Exception e) {
                        // keep DEFAULT VALUE
                    }
                }
                nlList = doc.getElementsByTagName("whatsNewCounter");
                if (nlList != null && nlList.getLength() > 0) {
                    try {
                        nValue = nlList.item(0).getChildNodes().item(0);
                        edit.putInt("whatsNewCounter",Integer.valueOf(nValue.getNodeValue()));
                    } catch (Exception e) {
                        // keep DEFAULT VALUE
                    }
                }
                // commit writes synchronously, which suits this background thread; the keys that
                // were put are saved together.
                edit.commit();
            }
        } catch (Exception e) {
            // The exception is rethrown unchanged, so doInBackground maps it to the generic error
            // text.
            throw e;
        }
        return result;
    }
}
