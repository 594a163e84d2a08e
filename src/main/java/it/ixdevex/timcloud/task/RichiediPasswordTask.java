/*
 * Sends a phone number to the registration web service to request a password and reports the
 * result to a Handler. doInBackground posts the trimmed number with an empty nickname and the
 * client version, then manageResponse parses the XML reply and fillMessage fills the shared
 * Message msg; onPostExecute hands msg to the handler. In msg, arg1 is 1 when the service answers
 * code "0" and 0 otherwise, and obj holds the code or a text to show.
 */
package it.ixdevex.timcloud.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.task.utils.AsyncTaskUtils;
import it.ixdevex.timcloud.util.UserTask;
import it.ixdevex.timcloud.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * a async task for password request.
 */
public class RichiediPasswordTask extends UserTask<Void, Void, Void> {
    private Handler handler = null;

    /**
     * The phone number as sent to the service; never null, since the constructor turns null into
     * the empty string.
     */
    private String nr = null;

    /**
     * Written in the background and delivered in onPostExecute; only the last assignment counts.
     */
    private Message msg = new Message();

    private Context context = null;

    /**
     * handler must not be null, because onPostExecute calls it without a check.
     */
    public RichiediPasswordTask(Handler handler, String nr, Context context) {
        this.handler = handler;
        this.nr = nr != null ? nr.trim() : "";
        this.context = context;
    }

    @Override
    public Void doInBackground(Void... params) {
        HttpResponse response = null;
        InputStream is = null;
        InputStreamReader isReader = null;
        BufferedReader br = null;

        try {

            Dictionary<String, String> parameters;
            parameters = new Hashtable<String, String>();
            parameters.put("tel", nr);
            parameters.put("nickname", "");
            parameters.put("clientVersion", Utils.CLIENT_VERSION);

            String serverBaseUrl = Utils.webServiceRegisterUrl();
            if ("Esercizio".equalsIgnoreCase("Collaudo")) {
                serverBaseUrl = serverBaseUrl.replaceFirst("https:", "http:");
            }

            // Single blocking POST without a content type header; there is no retry, so one
            // network error ends the task.
            response = DownloadManager.downloadWithPostSync(serverBaseUrl,
                    parameters, null, null);
            if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                HttpEntity httpEntity = response.getEntity();
                is = httpEntity.getContent();
                manageResponse(is);

            } else {
                // A non-200 status is reported as a registration error without reading the body.
                msg.arg1 = 0;
                msg.obj = context.getString(R.string.richiedipasswordtask_errore_registrazione);
            }
        } catch (IOException e) {
            // Network failures get their own text; any other failure, such as a parse error, gets
            // the technical text below.
            Utils.log("error" + e.toString());
            msg.arg1 = 0;
            msg.obj = context.getString(R.string.richiedipasswordtask_errore_rete);
        } catch (Exception e) {
            // Also reached when the reply lacks a result element or responseCode attribute, since
            // the null dereference in manageResponse throws here.
            Utils.log("error" + e.toString());
            msg.arg1 = 0;
            msg.obj = context.getString(R.string.richiedipasswordtask_errore_tecnico);
        } finally {
            // Each close is tried on its own so that a null reference or a failure does not skip
            // the others; errors are ignored.
            try {
                br.close();
            } catch (Exception e) {
            }
            try {
                isReader.close();
            } catch (Exception e) {
            }
            try {
                is.close();
            } catch (Exception e) {
            }
        }
        return null;
    }

    @Override
    public void onPreExecute() {
        Utils.log("richiedi password Task init");
        super.onPreExecute();
    }

    @Override
    public void onPostExecute(Void result) {
        // Calls handleMessage directly on this callback's thread rather than queuing the message.
        handler.handleMessage(msg);
        Utils.log("richiedi password Task end");
        super.onPostExecute(result);
    }

    @Override
    public void onCancelled() {
        Utils.log("richiedi password Task cancelled");
        super.onCancelled();
    }

    /**
     * Parses the body into a DOM, reads the responseCode attribute of the first result element and
     * lets fillMessage set msg; the returned value is the raw attribute text.
     */
    private String manageResponse(InputStream is) throws Exception {
        // Create the builder and parse the XML file.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(is);
        doc.getDocumentElement().normalize();
        NodeList nodelistResult = doc.getElementsByTagName("result");

        Node result = nodelistResult.item(0);
        NamedNodeMap att = result.getAttributes();

        Node codeNode = att.getNamedItem("responseCode");

        // Parse the response message code.
        String responseMessageCode = codeNode.getNodeValue();
        fillMessage(responseMessageCode, doc);
        return responseMessageCode;
    }

    /**
     * Only "0" counts as success, and then obj holds the code itself rather than a text; any other
     * code yields the description taken from the reply document.
     */
    private void fillMessage(String responseMessageCode, Document doc) {
        if (responseMessageCode.equalsIgnoreCase("0")) {
            msg.arg1 = 1;
            msg.obj = responseMessageCode;
        } else {
            msg.arg1 = 0;
            msg.obj = AsyncTaskUtils.getResponseDescription(doc);
        }
    }
}
