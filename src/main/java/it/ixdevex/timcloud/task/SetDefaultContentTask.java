/*
 * Asks the cloud service to make one content item the default of a collection, and reports the
 * result to a Handler through a shared Message. The session token is fetched in the constructor
 * and used both in the URL path and as a form parameter. doInBackground posts up to three times,
 * retrying only when no HTTP status comes back. On HTTP 200, readResult parses the XML reply and
 * fillMessage turns the server responseCode into arg1 and obj. onPostExecute hands that Message to
 * the handler, and for expired-token codes a recovery routine is also posted to the main looper.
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

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.w3c.dom.Document;

public class SetDefaultContentTask extends
        UserTask<Void, Void, Void> {

    private Context context = null;
    private Handler handler = null;
    
    // std for normal case else error messages
    private Message msg = new Message();
    
    // http param
    private String collectionId;
    /**
     * Stays empty when AuthenticationProxy throws, so the request is then sent with an empty token
     * segment and parameter.
     */
    private String token;
    private String currentId;
    
    /**
     * contentId is stored as currentId and sent as idContenuto, while collectionId is sent as
     * idRaccolta.
     */
    public SetDefaultContentTask(Handler aHandler, Context currentCtx, String contentId,String collectionId) {
        this.handler = aHandler;
        this.context = currentCtx;
        this.collectionId = collectionId;
        token = "";
        try {
            this.token = AuthenticationProxy.getSimpleToken();
        } catch (AuthenticationException e1) {
            Utils.logError("Errore durante il reperimento del token", e1);          
        }
        this.currentId = contentId;
       
       
    }

    /**
     * Returns nothing. The caller only learns the result through msg, which every branch below
     * overwrites, so the last attempt decides what is delivered.
     */
    @Override
    public Void doInBackground(Void... args) {
        HttpResponse response;
        InputStream is = null;
        HttpEntity entity = null;
        int responseCode = -1, times = 3;
        
        String url = Utils.cloudBaseUrlHttps()  + token + "/resources/ContentSrv/setDefaultContent";
        if ("Esercizio".equalsIgnoreCase("Collaudo"))
            url = url.replaceFirst("https:", "http:");

        final Header[] header = LoginTask.gzippedPostContentTypeHeader;

        Dictionary<String, String> params = new Hashtable<String, String>();
        params.put("token", token);
        params.put("idRaccolta", collectionId);
        params.put("idContenuto", currentId);
        
        // Example: if the first two posts throw IOException, times goes 3 to 2 to 1 with two
        // 2-second sleeps, and a third post that returns 200 ends the loop. If all three throw,
        // times reaches 0 and msg holds the network error text.
        while (times > 0 && responseCode < 0) {
            try {
                response = DownloadManager.downloadWithPostSync(url, params,
                        header, null);
                // Any status, even a non-200 one, makes responseCode non-negative, so an HTTP
                // error is reported once and never retried.
                responseCode = response.getStatusLine().getStatusCode();
                if (responseCode == 200) {
                    entity = response.getEntity();
                    is = entity.getContent();
                    readResult(is);
                } else {
                    // A non-200 status is reported with the same "data unavailable" text used for
                    // non-network exceptions.
                    msg.arg1 = 0;
                    msg.obj = context
                            .getString(R.string.getalbumbyusertask_dati_non_disponibili);
                }
    
            } catch (IOException e) {
                // Handle the IO exception
                Utils.log("error" + e.toString());
                msg.arg1 = 0;
                msg.obj = context.getString(R.string.getalbumbyusertask_errore_rete);
                SystemClock.sleep(2000);
                --times;
            } catch (Exception e) {
                Utils.log("error" + e.toString());
                msg.arg1 = 0;
                msg.obj = context.getString(R.string.getalbumbyusertask_dati_non_disponibili);
                SystemClock.sleep(2000);
                --times;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }
            }
            if (responseCode >= 0)
                break;
        }
    
        return null;
    }

    @Override
    public void onPreExecute() {
        Utils.log("setDefaultContent Task init");
        super.onPreExecute();
    }

    @Override
    public void onPostExecute(Void result) {
        // Delivers msg by calling handleMessage directly, not by queuing it on the handler.
        handler.handleMessage(msg);
        Utils.log("setDefaultContent Task end");
        super.onPostExecute(result);
    }

    @Override
    public void onCancelled() {
        Utils.log("setDefaultContent Task cancelled");
        super.onCancelled();
    }
     

    /**
     * Builds a DOM from the reply and reads the responseCode attribute of the first result
     * element. Any parse or lookup failure is rethrown to doInBackground, which maps it to the
     * generic error text.
     */
    private String readResult(InputStream is) throws Exception {
    
            try {
                DocumentBuilderFactory dbf;
                DocumentBuilder db;
                Document doc;
                
                dbf = DocumentBuilderFactory.newInstance();
                try {
                    // Disables external general and parameter entities where the parser supports
                    // it. A ParserConfigurationException just means the features are unavailable
                    // and parsing continues.
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException e) {
                    // the parser does not support these features
                }
                db = dbf.newDocumentBuilder();
                doc = db.parse(is);
                
               
                doc.getDocumentElement().normalize();
                
                // A reply without a result element or without the attribute throws
                // NullPointerException here, which is caught as a generic Exception by the caller.
                String responseCode = doc.getElementsByTagName("result").item(0).getAttributes()
                                .getNamedItem("responseCode").getNodeValue();
                
                Utils.log("moveContent, responseCode = " + responseCode);
    
                
                fillMessage(responseCode, doc);
                return responseCode;
            } catch (Exception e) {
                throw e;
            }
        
        
    }
    
    
    /**
     * On "0", arg1 = 1 and obj holds the code string itself. Otherwise arg1 = 0 and obj holds the
     * server's description.
     */
    private void fillMessage(String resCode, Document doc) {
        if(resCode != null ) {
            // OK
            if(resCode.equals("0")) {
                msg.arg1 = 1;
                msg.obj = resCode;
            }
            else {
                msg.arg1 = 0;
                msg.obj = AsyncTaskUtils.getResponseDescription(doc);
                if(resCode.equals("-10") || resCode.equals("-2") || resCode.equals("-4")) {
                    // For codes -10, -2 and -4, DownloadManager is given the context and told the
                    // token expired, on the main looper rather than the task's own thread.
                    Handler h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable(){
                        
                        @Override
                        public void run() {
                            DownloadManager.setContext(context);
                            DownloadManager.manageTokenExpired();                        
                        }}
                    );
                }
                    
            }
        }
        else {
            // With no code at all, the generic operation error text is shown.
            msg.arg1 = 0;
            msg.obj = context.getString(R.string.operation_error);
            
        }
        
    }


}
