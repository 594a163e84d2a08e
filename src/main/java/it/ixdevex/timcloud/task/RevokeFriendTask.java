/*
 * Asks the cloud service to end the friendship with one contact and reports the outcome, either to
 * a caller's Handler or with a toast and a contact-list refresh. Each constructor reads the auth
 * token and user id at once through initToken, so the token is fixed before execution.
 * doInBackground posts the token and contact id, reads the responseCode attribute of the first
 * result element in the XML reply, and fills the shared Message msg; onPostExecute then hands that
 * Message on. In msg, arg1 is 1 for success with obj holding the contact, and 0 for failure with
 * obj holding a text to show.
 */
package it.ixdevex.timcloud.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.widget.Toast;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.model.TokenInfo;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.NotificheContactElem;
import it.ixdevex.timcloud.data.ContactSingleton;
import it.ixdevex.timcloud.fragment.FriendsFragment;
import it.ixdevex.timcloud.task.utils.AsyncTaskUtils;
import it.ixdevex.timcloud.util.UserTask;
import it.ixdevex.timcloud.util.Utils;

import java.io.IOException;
import java.io.InputStream;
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

public class RevokeFriendTask extends UserTask<Void, Void, Void> {

    private Context context = null;
    private String token = null;
    private Handler handler = null;
    /**
     * Written in doInBackground and read in onPostExecute; it is built directly and passed to
     * handleMessage without being sent, and only the last assignment before the task ends counts.
     */
    private Message msg = new Message();
    private String idUtente = null;
    private NotificheContactElem contatto;
    /**
     * When true and no handler is given, a success triggers a forced contact cache refresh through
     * ffragment.
     */
    private boolean forceListUpdate;
    /**
     * Only the third constructor sets it; the other two leave it null.
     */
    private FriendsFragment ffragment;

    /**
     * Handler variant: the result goes only to handler.handleMessage, and forceListUpdate stays
     * false.
     */
    public RevokeFriendTask(Handler handler, NotificheContactElem contatto, Context context) {
        this.handler = handler;
        this.contatto = contatto;
        this.context = context;
        ffragment = null;
        forceListUpdate = false;
        initToken();
    }

    /**
     * No-handler variant that reports through toasts; ffragment stays null here.
     */
    public RevokeFriendTask(NotificheContactElem contatto, Context context,
                            boolean forceListUpdate) {
        this.handler = null;
        this.contatto = contatto;
        this.context = context;
        ffragment = null;
        this.forceListUpdate = forceListUpdate;
        initToken();
    }

    /**
     * The context comes from the fragment's activity, so the fragment must already be attached for
     * the string lookups and toasts to work.
     */
    public RevokeFriendTask(NotificheContactElem contatto, FriendsFragment ffragment,
                            boolean forceListUpdate) {
        this.handler = null;
        this.contatto = contatto;
        this.ffragment = ffragment;
        context = ffragment.getActivity();
        this.forceListUpdate = forceListUpdate;
        initToken();
    }

    /**
     * Fills idUtente from the token only while it is still empty. On AuthenticationException the
     * error is logged and token stays the empty string, so the request is still sent with an empty
     * token both in the URL path and as a parameter.
     */
    private void initToken() {
        token = "";

        try {
            TokenInfo tokenInfo = AuthenticationProxy.getInstance().getToken();
            token = tokenInfo.getToken();
            if (idUtente == null || idUtente.trim().length() <= 0) {
                idUtente = tokenInfo.getUserId();
            }
        } catch (AuthenticationException e) {
            Utils.logError("Errore durante il reperimento del token", e);
        }
    }

    @Override
    public Void doInBackground(Void... params) {
        HttpResponse response = null;
        InputStream is = null;
        boolean retry = true;
        // Counts attempts starting at one; with the check in the catch blocks this allows at most
        // three attempts.
        int retries = 1;
        // Stays -1 until a status line is read, which tells the catch blocks whether the failure
        // happened before the server answered.
        int responseCode = -1;

        // The token is part of the URL path as well as being sent as a POST parameter below.
        String serverBaseUrl = Utils.cloudBaseUrlHttps() + token + "/resources/friend/revokeFriendship";

        if ("Esercizio".equalsIgnoreCase("Collaudo")) {
            serverBaseUrl = serverBaseUrl.replaceFirst("https:", "http:");
        }

        // Implementato retry per riprovare in caso di errore su rete
        while (retry) {
            try {
                Dictionary<String, String> parameters;
                parameters = new Hashtable<String, String>();
                parameters.put("token", token);
                parameters.put("idContatto", contatto.getIdUser());

                // Blocking POST; an IOException here, before any status is known, is the case the
                // retry loop repeats.
                response = DownloadManager.downloadWithPostSync(serverBaseUrl,
                        parameters, LoginTask.postContentTypeHeader, null);

                responseCode = response.getStatusLine().getStatusCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    HttpEntity httpEntity = response.getEntity();
                    is = httpEntity.getContent();
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    Document doc = db.parse(is);
                    doc.getDocumentElement().normalize();
                    NodeList nodelistResult = doc.getElementsByTagName("result");

                    // Only the first result element is read; if it or its responseCode attribute
                    // is missing, the resulting NullPointerException goes to the generic catch,
                    // which sets the service-not-available text and, since responseCode is already
                    // 200, does not retry.
                    Node result = nodelistResult.item(0);
                    NamedNodeMap att = result.getAttributes();
                    Node codeNode = att.getNamedItem("responseCode");

                    String responseMessageCode = codeNode.getNodeValue();
                    Utils.log("RevokeFriendTask - risposta server:" + responseMessageCode);
                    // Both "0" and "-100" count as success (for example "-100" still yields arg1 =
                    // 1 with the contact), and a null code also lands in the success branch; any
                    // other code is a failure whose text is the description from the reply
                    // document.
                    if (responseMessageCode != null && !responseMessageCode.trim().equalsIgnoreCase("-100")) {

                        if (responseMessageCode != null && !responseMessageCode.trim().equalsIgnoreCase("0")) {
                            msg.arg1 = 0;
                            msg.obj = AsyncTaskUtils.getResponseDescription(doc);
                            // These three codes are handled as an expired token; the handling is
                            // posted to a Handler on the main Looper so it runs on the main thread
                            // rather than the one running this method.
                            if (responseMessageCode.equals("-10") || responseMessageCode.equals("-2") || responseMessageCode.equals("-4")) {
                                Handler h = new Handler(Looper.getMainLooper());
                                h.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        DownloadManager.setContext(RevokeFriendTask.this.context);
                                        DownloadManager.manageTokenExpired();
                                    }
                                });
                            }
                        } else {
                            msg.arg1 = 1;
                            msg.obj = contatto;
                        }
                    } else {
                        msg.arg1 = 1;
                        msg.obj = contatto;
                    }

                } else {
                    // A non-200 HTTP status is a failure with a fixed text and is not retried.
                    msg.arg1 = 0;
                    msg.obj = context.getString(R.string.revokefriendtask_messaggio_ko);
                    Utils.log("RevokeFriendTask HttpResp=" + response.getStatusLine().getStatusCode());
                }
                // Reached only when no exception was thrown, so any answered request ends the loop
                // whatever its outcome.
                retry = false;
            } catch (IOException e) {
                Utils.log("error" + e.toString());
                msg.arg1 = 0;
                msg.obj = context.getString(R.string.revokefriendtask_errore_rete);
                // Waits two seconds, then continues only while the attempt count stays at or below
                // three and no status code was received. Trace: retries goes 1 to 2 to 3, then 4
                // ends the loop, so at most three attempts, and the last error text stays in msg.
                SystemClock.sleep(2000);
                retry = ((++retries) <= 3 && responseCode < 0);
            } catch (Exception ex) {
                Utils.log("error" + ex.toString());
                msg.arg1 = 0;
                msg.obj = context.getString(R.string.generic_service_not_available);
                SystemClock.sleep(2000);
                retry = ((++retries) <= 3 && responseCode < 0);
            } finally {
                try {
                    // is may still be null or left over from an earlier attempt; any exception
                    // from close is ignored.
                    is.close();
                } catch (Exception ignore) {
                }
            }
        }

        return null;
    }

    @Override
    public void onPreExecute() {
        Utils.log("revoke Task init");
        super.onPreExecute();
    }

    @Override
    public void onPostExecute(Void result) {
        // With a handler, the Message goes straight to handleMessage on this callback's thread
        // instead of being queued, and no toast is shown.
        if (handler != null) {
            handler.handleMessage(msg);
        } else {
            // Any exception in this branch is swallowed, so a failed toast or refresh never stops
            // the task from finishing.
            try {
                // Success with forceListUpdate marks the contact cache stale and asks the fragment
                // to reload; otherwise the text in msg.obj, if present, is shown as a toast.
                if (forceListUpdate && getMessage() == 1) {
                    Toast.makeText(context,
                            context.getString(R.string.friendsactivity_updating_friends),
                            Toast.LENGTH_LONG).show();
                    ContactSingleton.getInstance().setForceUpdateCache(true);
                    ffragment.refreshContacts();
                } else {
                    if ((CharSequence) msg.obj != null && (CharSequence) msg.obj != "") {
                        Toast.makeText(context, (CharSequence) msg.obj, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception ex) {
                // Nessuna azione da eseguire in caso di errore
            }
        }

        Utils.log("revoke Task end with result=" + result);
        super.onPostExecute(result);
    }

    @Override
    public void onCancelled() {
        Utils.log("revoke Task cancelled");
        super.onCancelled();
    }

    /**
     * Reads the success flag from msg, where 1 means the revoke succeeded.
     */
    private synchronized int getMessage() {
        return msg.arg1;
    }

}
