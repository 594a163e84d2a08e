/*
 * Changes the visibility of either a single content item or a whole collection on the cloud
 * service, and reports the outcome to a Handler through a shared Message. The caller can
 * optionally call setFriendsAndCircles before execution, which adds the contatto, cerchia and
 * overwrite parameters. doInBackground picks the endpoint and id parameter from isCollection,
 * posts up to three times while no HTTP status has been received, and on HTTP 200 lets readResult
 * and fillMessage translate the XML responseCode into msg. onPostExecute passes msg to the
 * handler, and codes -10, -2 and -4 also post DownloadManager's token-expiry handling to the main
 * looper.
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

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.w3c.dom.Document;

public class SetVisibilityTask extends
        UserTask<Void, Void, Void> {

    private Context context = null;
    private Handler handler = null;
    
    // std for normal case else error messages
    private Message msg = new Message();
    
    // http param
    private String visibility;
    private String token;
    private String currentId;
    /**
     * overwrite, amici and gruppi remain null unless setFriendsAndCircles has filled them, and the
     * request includes only the ones that are non-null.
     */
    private String overwrite;
    private String amici;
    private String gruppi;
    /**
     * Chooses both the endpoint and the parameter names: collections send idRaccolta plus
     * tipoContenuti, single items send idContenuto.
     */
    private boolean isCollection;
    private String type;
    
    /**
     * A null contentId is replaced by an empty string because a Hashtable value cannot be null and
     * it is later put into params.
     */
    public SetVisibilityTask(Handler aHandler, Context currentCtx, String contentId, String visibility,boolean isCollection, String type) {
        this.handler = aHandler;
        this.context = currentCtx;
        token = "";
        try {
            this.token = AuthenticationProxy.getSimpleToken();
        } catch (AuthenticationException e1) {
            Utils.logError("Errore durante il reperimento del token", e1);          
        }
        this.currentId = contentId;
        if(currentId == null)
            this.currentId = "";
        this.visibility = visibility;
        this.isCollection = isCollection;
        this.type = type;
    }

    /**
     * Reads the optional fields as they are at run time, so setFriendsAndCircles must be called
     * before the task starts for them to be sent.
     */
    @Override
    public Void doInBackground(Void... args) {
        HttpResponse response;
        InputStream is = null;
        HttpEntity entity = null;
        int responseCode = -1, times = 3;
        
        String url;
        if(isCollection)
            url = Utils.cloudBaseUrlHttps()  + token + "/resources/ContentSrv/setCollectionVisibility";
        else
            url = Utils.cloudBaseUrlHttps()  + token + "/resources/ContentSrv/setContentVisibility";
    
        if ("Esercizio".equalsIgnoreCase("Collaudo"))
            url = url.replaceFirst("https:", "http:");

        final Header[] header = LoginTask.gzippedPostContentTypeHeader;

        Dictionary<String, String> params = new Hashtable<String, String>();
        params.put("token", token);
        // type is sent as tipoContenuti only for collections and is ignored for single content
        // items.
        if(isCollection) {
            params.put("idRaccolta", currentId);
            params.put("tipoContenuti", type);
        }
        else
            params.put("idContenuto", currentId);
        
        params.put("visibilita", visibility);
        
        // These null checks are needed because Hashtable.put rejects null values with a
        // NullPointerException.
        if(this.overwrite != null)
            params.put("overwrite", overwrite);
        
        if(this.amici != null)
            params.put("contatto", amici);
        
        if(this.gruppi != null)
            params.put("cerchia", gruppi);
        
        // Example: an IOException on the first post sets times from 3 to 2 and sleeps 2 seconds.
        // If the next post then returns any HTTP status, responseCode becomes non-negative and the
        // loop ends without a third try.
        while (times > 0 && responseCode < 0) {
            try {
                response = DownloadManager.downloadWithPostSync(url, params,
                        header, null);
                responseCode = response.getStatusLine().getStatusCode();
                if (responseCode == 200) {
                    entity = response.getEntity();
                    is = entity.getContent();
                    // Parsing errors thrown from readResult fall into the generic Exception
                    // branch, which decrements times, but the loop still stops because a status
                    // was already read.
                    readResult(is);
                } else {
                    msg.arg1 = 0;
                    msg.obj = context
                            .getString(R.string.generic_action_error);
                }
    
            } catch (IOException e) {
                // Handle the IO exception
                Utils.log("error" + e.toString());
                msg.arg1 = 0;
                msg.obj = context.getString(R.string.generic_action_errore_rete);
                SystemClock.sleep(2000);
                --times;
            } catch (Exception e) {
                Utils.log("error" + e.toString());
                msg.arg1 = 0;
                msg.obj = context.getString(R.string.generic_action_error);
                SystemClock.sleep(2000);
                --times;
            } finally {
                // Closes the body in every outcome, and exceptions from close are discarded so
                // that the message set above is kept.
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
        Utils.log("set visibility Task init");
        super.onPreExecute();
    }

    @Override
    public void onPostExecute(Void result) {
        // Calls handleMessage directly with msg, so it runs synchronously on the same thread as
        // onPostExecute.
        handler.handleMessage(msg);
        Utils.log("set visibility Task end");
        super.onPostExecute(result);
    }

    @Override
    public void onCancelled() {
        Utils.log("set visibility Task cancelled");
        super.onCancelled();
    }
     
    /**
     * Parses the XML and takes the responseCode attribute from the first result element. Any
     * failure, including a missing element, is rethrown for doInBackground to report.
     */
    private String readResult(InputStream is) throws Exception {
        
            try {
                DocumentBuilderFactory dbf;
                DocumentBuilder db;
                Document doc;
                
                dbf = DocumentBuilderFactory.newInstance();
                try {
                    // External general and parameter entities are turned off when supported, so
                    // entity references in the reply are not resolved from outside sources.
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException e) {
                    // the parser does not support these features
                }
                db = dbf.newDocumentBuilder();
                doc = db.parse(is);
                
               
                doc.getDocumentElement().normalize();
                
                String responseCode = doc.getElementsByTagName("result").item(0).getAttributes()
                                .getNamedItem("responseCode").getNodeValue();
                
                Utils.log("setVisibility, responseCode = " + responseCode);
    
                
                fillMessage(responseCode, doc);
                return responseCode;
            } catch (Exception e) {
                throw e;
            }
        
        
    }
    
    
    /**
     * "0" sets arg1 = 1 with the code as obj. Other codes set arg1 = 0 with the server
     * description, and a null code sets only arg1 = 0.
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
                    // Expired-token codes run DownloadManager's recovery on the main looper, after
                    // the context has been set on it.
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
            msg.arg1 = 0;
            
        }
        
    }

    /**
     * Joins each list with "*" as separator, for example ["a","b","c"] becomes "a*b*c". An empty
     * list leaves its field unchanged, so from a fresh task it stays null and its parameter is not
     * sent.
     */
    public void setFriendsAndCircles(ArrayList<String> amiciList, ArrayList<String> gruppiList) {
        int i;
        // The field is initialised to an empty string first, because appending to null would
        // produce the text "null".
        if(amiciList.size() > 0)
            amici = "";
        for(i = 0;i<amiciList.size();i++) {
            amici += amiciList.get(i);
            if(i != amiciList.size()-1)
                amici += "*";
        }
        
        if(gruppiList.size() > 0)
            gruppi = "";
        for(i = 0;i<gruppiList.size();i++) {
            gruppi += gruppiList.get(i);
            if(i != gruppiList.size()-1)
                gruppi += "*";
        }
        
        // overwrite is set to "Y" when at least one of the two lists was non-empty.
        if(amici != null || gruppi != null)
            overwrite = "Y";
        
    }


}
