/*
 * Sends a like or dislike for a contact, a content item or a collection to the cloud service in a
 * background task. It reports the outcome through one shared Message that the caller's Handler
 * receives. doInBackground builds the URL and POST parameters and tries the request up to three
 * times. readResult parses the XML reply, and fillMessage turns its responseCode into arg1, obj
 * and arg2. onPreExecute raises the DownloadManager timeout and onPostExecute sets it back before
 * handing the message over.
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
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LikeNotLikeTask extends UserTask<Void, Void, Void> {

    private Handler handler = null;
    /**
     * Only this one Message is used, so each failed attempt or parsed reply overwrites arg1 and
     * obj; the caller sees only the last write.
     */
    private Message msg = new Message();
    private Context context;
    private String token;
    /**
     * Picks the iLikeIt or iDoNotLikeIt endpoint and sets msg.arg2 to -1 or -2 so the receiver can
     * tell the two actions apart.
     */
    private boolean isLike;
    private String currentId;
    private String contactId;
    private boolean isCollection;


    /**
     * Rates a contact: contactId is set, so the request carries idContatto and currentId and
     * isCollection are ignored.
     */
    public LikeNotLikeTask(Handler h, Context appContext, String contactId,
                           boolean isLike) {
        handler = h;
        context = appContext;
        initToken();
        this.isLike = isLike;
        this.contactId = contactId;

    }

    /**
     * Rates a content item or, when isCollection is true, a collection; contactId stays null so
     * currentId is used.
     */
    public LikeNotLikeTask(Handler h, Context appContext, String currentId,
                           boolean isLike, boolean isCollection) {
        handler = h;
        context = appContext;
        initToken();
        this.currentId = currentId;
        this.isLike = isLike;
        this.isCollection = isCollection;
    }
    
    /**
     * If the token cannot be obtained it stays the empty string and the request is still sent with
     * it, both in the URL path and as the token parameter.
     */
    private void initToken() {
        token = "";
        try {
            token = AuthenticationProxy.getSimpleToken();
        } catch (AuthenticationException e) {
            Utils.logError("Errore durante il reperimento del token", e);
        }
    }

    @Override
    public Void doInBackground(Void... params) {
        try {
            // The token is part of the URL path as well as a POST parameter.
            String address = Utils.cloudBaseUrlHttps() + token;
            if (isLike) {
                address += "/resources/ContentSrv/iLikeIt";
            } else {
                address += "/resources/ContentSrv/iDoNotLikeIt";
            }
            
            String serverInEsercizio = "Esercizio";
            if (serverInEsercizio.equalsIgnoreCase("Collaudo"))
                address = address.replaceFirst("https:", "http:");

            
            Dictionary<String, String> params2 = new Hashtable<String, String>();
            params2.put("token", token);

            // A non-null contactId takes precedence; otherwise a null currentId is sent as an
            // empty idRaccolta or idContenuto value.
            if (contactId == null) {
                if (currentId == null)
                    currentId = "";
                if (isCollection) {
                    params2.put("idRaccolta", currentId);
                } else {
                    params2.put("idContenuto", currentId);
                }
            } else {
                params2.put("idContatto", contactId);
            }

            // count only advances in the catch blocks, and res stays -1 until a status code has
            // been read.
            int count = 1;
            int res = -1;
            InputStream is = null;
            while (count <= 3) {
                
            	try {
            		HttpResponse response = DownloadManager.downloadWithPostSync(address, params2,LoginTask.gzippedPostContentTypeHeader,null);
                    res =response.getStatusLine().getStatusCode();
                	// A non-200 status stores a generic error but still sets res to a non-negative
                	// value, so the loop ends without retrying.
                	if(res==200) {
                        HttpEntity responseEntity = response.getEntity();
                   		is= responseEntity.getContent();
                        readResult(is);
	                } else {
	                	msg.arg1 = 0;
	                    msg.obj = context.getString(R.string.generic_action_error);
	                }
                }catch (IOException e) {
                	Utils.log("error" + e.toString());
                	msg.arg1 = 0;
                    msg.obj = context.getString(R.string.generic_action_errore_rete);
                    // The pause before the next attempt applies only when no status code was read.
                    // For example, if readResult throws after a 200, res is already 200 and the
                    // loop stops after this one attempt.
                    SystemClock.sleep(2000);
                    count++;
                } catch (Exception e) {
                	Utils.log("error" + e.toString());
                    msg.arg1 = 0;
                    msg.obj = context.getString(R.string.generic_action_error);
                    SystemClock.sleep(2000);
                    count++;
                } finally {
                	try {is.close();} catch (Exception e) {}
                }


                // Stops after any HTTP response, or after the third failure without one: count
                // goes 1, 2, 3, and reaching 4 exits.
                if ((res >= 0) || (count > 3)) { 
                	break;
                }
            }

            return null;
        }
        catch (Throwable localThrowable) {
            throw localThrowable;
        }
    }

    public void onPreExecute() {
        Utils.log("like Task init");
        // Paired with changeTimeout(1) in onPostExecute, so the higher timeout covers only this
        // task's request.
        DownloadManager.changeTimeout(6);        
        super.onPreExecute();
    }

    public void onPostExecute(Void p) {

        DownloadManager.changeTimeout(1);       
        // handleMessage is called directly, so the receiver's logic runs inside this callback
        // instead of being queued.
        handler.handleMessage(msg);
        Utils.log("like Task end");
        super.onPostExecute(p);
    }

    @Override
    public void onCancelled () {

        Utils.log("like Task cancelled");
        super.onCancelled();
    }


    /**
     * Reads the responseCode attribute of the first result element and passes it to fillMessage. A
     * missing element or attribute throws, and doInBackground's generic catch turns that into a
     * generic error.
     */
    private String readResult(InputStream is) throws Exception {
    	try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            try {
                // reject DOCTYPE declarations where the parser supports it
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                Utils.log("disallow-doctype-decl not supported");
            }
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();        
        	Document doc = dBuilder.parse(is);
        	doc.getDocumentElement().normalize();
        	NodeList nList = doc.getElementsByTagName("result");
        	Node nNode = nList.item(0);
        	NamedNodeMap mapAttributi = nNode.getAttributes();
        	Node nodeResponseCode = mapAttributi.getNamedItem("responseCode");
        	String responseCode = nodeResponseCode.getNodeValue();
        	Utils.log("LikeNotLike, responseCode = "+ responseCode);
        	fillMessage(responseCode, doc);
        	return responseCode;
        	
    	} catch (Exception e) {
    		throw e;
    	}
    }

    /**
     * Maps the server code onto msg: "0" gives arg1 1, "1" gives arg1 2 and "2" gives arg1 3. Any
     * other code gives arg1 0 with the reply's description as obj; for example "-4" yields arg1 0
     * and also triggers the token-expired handling.
     */
    private void fillMessage(String resMsg, Document doc) {
        if (resMsg != null) {
            if (resMsg.equals("0")) {
                msg.arg1 = 1;
                msg.obj = resMsg;
            }
            else if (resMsg.equals("1")) {
                msg.arg1 = 2;
                msg.obj = "0";
            }
            else if (resMsg.equals("2")) {
                msg.arg1 = 3;
                msg.obj = "0";
            }
            else {
                msg.arg1 = 0;
                msg.obj = AsyncTaskUtils.getResponseDescription(doc);

                // The token-expired handling is posted to the main looper instead of being run on
                // the background thread.
                if (resMsg.equals("-10") || (resMsg.equals("-2")) || resMsg.equals("-4")) {
                    final Handler handler2 = new Handler(Looper.getMainLooper());
                    handler2.post(new Runnable() {
                        @Override
                        public void run() {
                            DownloadManager.setContext(context);
                            DownloadManager.manageTokenExpired();
                        }
                    });
                }
            }
        }
        else {
            msg.arg1 = 0;
            msg.obj = context.getString(R.string.operation_error);
        }

        // arg2 is set on every path, including errors, so the receiver always knows which action
        // was attempted.
        if (isLike)
            msg.arg2 = -1;
        else
            msg.arg2 = -2;
    }

}
