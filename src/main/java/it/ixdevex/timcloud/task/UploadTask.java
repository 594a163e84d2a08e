/*
 * Uploads one local file to the cloud storage service as a background UserTask and reports the
 * outcome to a caller-supplied Handler through one shared Message. The constructor reads the file
 * size, the default collection and a token. doInBackground then runs doFileUpload, which builds
 * the form parameters, fetches a fresh token and operation id for each attempt, sends the file
 * through DownloadManager and parses the XML reply. Transient failures are retried, invalid-token
 * replies renew the token, and a socket timeout falls back to polling VerifyOpidTask with the same
 * operation id. On success the listing caches are invalidated and, when requested, the content is
 * posted to Facebook and Twitter through postContentHandler and mHandler, while byte counts arrive
 * through wroteBytes as progress.
 */
package it.ixdevex.timcloud.task;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.twitter.android.TwitterApp;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.downloader.util.InputStreamListenerInterface;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.model.TokenInfo;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.FbUser;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.exceptions.TokenNotValidException;
import it.ixdevex.timcloud.facebook.FbPublishMedia;
import it.ixdevex.timcloud.facebook.SessionStore;
import it.ixdevex.timcloud.operationid.OperationIdException;
import it.ixdevex.timcloud.operationid.OperationIdManager;
import it.ixdevex.timcloud.task.utils.AsyncTaskUtils;
import it.ixdevex.timcloud.util.UserTask;
import it.ixdevex.timcloud.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Takes no input and returns no result; the progress values are upload percentages. As the stream
 * listener it receives byte counts from DownloadManager.uploadFile while the file is being sent.
 */
public class UploadTask extends UserTask<Void, Integer, Void> implements InputStreamListenerInterface {

    /**
     * Values sent as the visibilita parameter. Only PUBLIC_FB_VISIBILITY is tested here: together
     * with publish it makes the success path read idContenuto and url and start the social
     * posting.
     */
    public static final String PUBLIC_FB_VISIBILITY = "F";
    public static final String PRIVATE_VISIBILITY = "P";
    public static final String PUBLIC_VISIBILITY = "A";
    private Activity activity;
    private Context context;
    private String fileToUpload;
    /**
     * Size in bytes, read once at construction; wroteBytes divides by it to turn written bytes
     * into a percentage.
     */
    private long fileLength;
    private String tipo;
    private boolean publish;
    private TextView progress;
    private String idUser;
    private String token;
    private String nomeDirectory;
    private String descrDirectory;
    private String visibility;
    private boolean isCopertina;
    private String defaultCollectionId;
    private boolean notSupportedError;
    /**
     * Upload endpoint with the current token embedded in its path; initRequestFromCurrentToken
     * rebuilds it before every attempt.
     */
    String urlString;
    private boolean isDocument = false;
    private String circleId;
    private String contattoId;
    /**
     * Filled from a successful reply and read later by postContentHandler, which runs on its own
     * Looper thread.
     */
    private String idContenuto = "";
    private String urlContenuto = "";
    private boolean publishToFb = false;
    private boolean publishToTw = false;
    /**
     * Request identifier passed to DownloadManager.uploadFile and reused by onCancelled to cancel
     * that same request, so setUploadProg must be called before execute.
     */
    private int uploadProg = 0;
    /**
     * Set by each attempt when the reply is missing, unparsable or carries a retryable code; it
     * makes the attempt loop sleep and count one more try.
     */
    private boolean retry = false;

    /**
     * Limits: at most 3 upload attempts, and after a timeout at most 3 verify calls each preceded
     * by a 30 s wait, so one timed-out attempt can block for about 90 s plus the verify calls.
     */
    private static final int MAX_RETRY_COUNT = 3;
    private static final int MAX_AUTH_COUNT = 3;
    private static final long RETRY_SLEEP_MILLIS = 1000;
    private static final int VERIFY_OPID_SLEEP_MILLIS = 30000;
    private static final int MAX_VERIFY_OPID_COUNT = 3;
    public static final String LOG_TAG = "Uploader";

    private static final String FB_APP_ID = "YOUR_FACEBOOK_APP_ID";

    /**
     * Attempt counters kept in fields so they persist across the nested loops of doFileUpload;
     * only the verify counter is reset per attempt.
     */
    private int mCurrentRetryCount = 0;
    private int mCurrentAutenticationCount = 0;
    private int mCurrentVerifyOpIdCount = 0;

    private Handler handler;
    /**
     * Last reported percentage, written by wroteBytes and read by cancel, both under progressoLock
     * so a cancel cannot race a 100% report.
     */
    private int uploadProgress;
    private Object progressoLock = new Object();

    public UploadTask(Handler handler, Activity activity, Context context, String fileToUpload, String idUser, String tipo,
            boolean publish, TextView progress, String nomeDirectory, String descrizione, String visibility) {
        this.handler = handler;
        this.activity = activity;
        this.context = context;
        this.fileToUpload = fileToUpload;
        // new File throws on a null path, which is caught and leaves the length at 0; File.length
        // also gives 0 for a missing file.
        File tmp = null;
        try {
            tmp = new File(this.fileToUpload);
        } catch (Exception e) {
            tmp = null;
        }
        if (tmp != null) {
            this.fileLength = tmp.length();
        } else {
            this.fileLength = 0L;
        }
        this.tipo = tipo;
        this.publish = publish;
        this.progress = progress;
        this.nomeDirectory = nomeDirectory;
        this.descrDirectory = descrizione;
        this.visibility = visibility;
        this.isCopertina = false;
        // The stored default collection, or "0" when none is stored, is sent as idRaccolta
        // whenever nomeDirectory is null.
        SharedPreferences preferences = context.getSharedPreferences("timcloud_prefs", Activity.MODE_PRIVATE);
        defaultCollectionId = preferences.getString("defaultCollectionID", "0");

        // Must run before urlString is built on the next lines, because the token becomes part of
        // the URL path.
        initToken();

        notSupportedError = false;

        urlString = Utils.cloudBaseUrlHttps() + this.token + "/resources/uploadContent";
    }

    /**
     * Same setup as the constructor above, except that isCopertina is taken from the caller: it
     * sets the isCopertina parameter to Y and makes a successful reply return its url in msg.obj.
     */
    public UploadTask(Handler handler, Activity activity, Context context, String fileToUpload, String idUser, String tipo,
            boolean publish, TextView progress, String nomeDirectory, String descrizione, String visibility, boolean isCopertina) {
        this.handler = handler;
        this.activity = activity;
        this.context = context;
        this.fileToUpload = fileToUpload;
        File tmp = null;
        try {
            tmp = new File(this.fileToUpload);
        } catch (Exception e) {
            tmp = null;
        }
        if (tmp != null) {
            this.fileLength = tmp.length();
        } else {
            this.fileLength = 0L;
        }
        this.tipo = tipo;
        this.publish = publish;
        this.progress = progress;
        this.nomeDirectory = nomeDirectory;
        this.descrDirectory = descrizione;
        this.visibility = visibility;
        this.isCopertina = isCopertina;
        SharedPreferences preferences = context.getSharedPreferences("timcloud_prefs", Activity.MODE_PRIVATE);
        defaultCollectionId = preferences.getString("defaultCollectionID", "0");

        initToken();
        notSupportedError = false;

        urlString = Utils.cloudBaseUrlHttps() + this.token + "/resources/uploadContent";
    }

    /**
     * Reads the token through AuthenticationProxy; if the idUser field is empty it takes the user
     * id from the token, otherwise it keeps the trimmed value. On AuthenticationException the
     * token stays "".
     */
    private void initToken() {
        token = "";
        try {
            TokenInfo tokenInfo = AuthenticationProxy.getInstance().getToken();
            this.token = tokenInfo.getToken();
            if ((idUser == null) || (idUser.trim().length() <= 0)) {
                this.idUser = tokenInfo.getUserId();
            } else {
                this.idUser = idUser.trim();
            }
        } catch (AuthenticationException e) {
            Utils.logError("Errore durante il reperimento del token", e);
        }
    }

    /**
     * Call before execute; when true the request carries isDocument=Y, otherwise the parameter is
     * left out.
     */
    public void setIsDocument(boolean isDocument) {
        this.isDocument = isDocument;
    }

    /**
     * Single result carrier written on the background thread and handed over in onPostExecute:
     * arg1 is 1 for success and 0 for failure, arg2 carries a server or local code, and obj
     * carries a text or the cover url.
     */
    private Message msg = new Message();

    /**
     * Inactive users skip the upload entirely. After doFileUpload the outcome sets arg1 again,
     * overriding any arg1 the upload path wrote, while arg2 and obj keep what that path set.
     */
    @Override
    public Void doInBackground(Void... params) {
        if (FbUser.isUserInInactiveState()) {
            createMsgForInactiveUser();
        } else {
            boolean doFileUpload = doFileUpload();
            if (doFileUpload) {
                msg.arg1 = 1;
                // Runs only after a successful upload, so the listings read next include the new
                // item.
                invalidateCache();
            } else {
                msg.arg1 = 0;
            }
        }
        return null;
    }

    /**
     * Builds the failure result with arg2 -120 and the profile's blocking text. It is used both
     * here and when OperationIdManager reports error code 7.
     */
    private void createMsgForInactiveUser() {
        Utils.log(LOG_TAG, "UploadTask - doInBackground() - l'utente e' disatt" +
                "ivoskippato l'upload del file = " + fileToUpload);
        Utils.log("UserState", "UploadTask - doInBackground() - l'utente e' disattivos" +
                "kippato l'upload del file = " + fileToUpload);
        msg.arg1 = 0;
        msg.arg2 = -120;
        msg.obj = MediaPlayerSingleton.getInstance().getProfileUser().getInactiveMessageForBlocking();
    }

    /**
     * Returns true when the server accepted the file or when a timed-out upload could not be
     * confirmed by verify; returns false on unrecoverable errors, and sets msg on both paths.
     */
    private boolean doFileUpload() {
        // sostituiamo il protocollo https con http (solo in collaudo)
        String headerEnvironment = "Esercizio";
        if (headerEnvironment.equalsIgnoreCase("Collaudo"))
            urlString = this.urlString.replaceFirst("https:", "http:");

        // Hashtable rejects null values, so the optional fields below are only put when they are
        // set.
        Dictionary<String, String> parameters = new Hashtable<String, String>();
        parameters.put("token", this.token);
        if (descrDirectory != null)
            parameters.put("descrizione", this.descrDirectory);

        parameters.put("visibilita", this.visibility);
        // Falls back to the default collection read at construction.
        if (nomeDirectory == null)
            parameters.put("idRaccolta", this.defaultCollectionId);
        else
            parameters.put("idRaccolta", this.nomeDirectory);

        if (isCopertina)
            parameters.put("isCopertina", "Y");
        else
            parameters.put("isCopertina", "N");

        // circleId and contattoId are only non-null after setFriendsAndCircles received a
        // non-empty list.
        if (circleId != null) {
            Utils.log(
                    LOG_TAG,
                    UploadTask.class.getSimpleName()
                            + " - circleId = "
                            + circleId);
            parameters.put("cerchia", circleId);
        }
        if (contattoId != null)
            parameters.put("contatto", contattoId);
        if (isDocument)
            parameters.put("isDocument", "Y");

        // variabile per la gestione del token non valido
        TokenNotValidException tokenNotValidException = null;
        String responseCode = "1000";

        // accedo al while fin quando non ho avuto il numero massimo di tentativi oppure ho ottenuto un risultato
        while (mCurrentAutenticationCount <= MAX_AUTH_COUNT) {
            try {
                // mCurrentRetryCount is not reset when the token is renewed, so the 3 attempts are
                // shared across all authentication passes.
                while (mCurrentRetryCount < MAX_RETRY_COUNT) {
                    // A fresh token for every attempt, so a token renewed after an invalid-token
                    // reply is picked up.
                    initRequestFromCurrentToken(parameters);

                    // Clears the previous attempt's result, so after the attempts run out msg
                    // holds only what the last attempt wrote.
                    msg.arg1 = 0;
                    msg.arg2 = 0;
                    msg.obj = null;
                    // Each upload attempt gets its own budget of verify calls.
                    mCurrentVerifyOpIdCount = 0;

                    // devo generare un opid per la chiamata verso i servizi cloud se non riesco a generarlo interrompo l'operazione
                    String opId = null;
                    try {
                        // The operation id lets a timed-out upload be queried later through
                        // VerifyOpidTask; without it the upload is not attempted.
                        opId = OperationIdManager.getInstance().getOpId();
                    } catch (OperationIdException e) {
                        // The code treats error code 7 as the inactive-user state and reports it
                        // with that message; any other failure is reported as a network error.
                        if (e.getErrorCode() == 7) {
                            Utils.log(
                                    LOG_TAG,
                                    UploadTask.class.getSimpleName()
                                            + " - (STATO UTENTE DISATTIVO) Upload fallito perche' \u00e8 impossibile reperire l'operationId");
                            createMsgForInactiveUser();
                        } else {
                            Utils.log(
                                    LOG_TAG,
                                    UploadTask.class.getSimpleName()
                                            + " - Upload fallito perche' \u00e8 impossibile reperire l'operationId");
                            msg.obj = context.getString(R.string.upload_network_error);
                        }
                        return false;
                    } catch (Exception e) {
                        Utils.log(
                                LOG_TAG,
                                UploadTask.class.getSimpleName()
                                        + " - Upload fallito perche' \u00e8 impossibile reperire l'operationId");
                        msg.obj = context.getString(R.string.upload_network_error);
                        return false;
                    }

                    // Replaces the previous attempt's id, so every attempt is sent under a new
                    // operation id.
                    parameters.put("OPID", opId);

                    // inizializzo la variabile retry a false per la gestione del nuovo tentativo di inoltro della richiesta
                    retry = false;
                    Utils.log(
                            LOG_TAG,
                            "Upload file="
                                    + fileToUpload
                                    + " actualRetryCount = "
                                    + mCurrentRetryCount);
                    InputStream res = null;
                    try {
                        long startUpload = System.currentTimeMillis();
                        // Blocks until the reply stream is returned; bytes written are reported
                        // back through wroteBytes, and uploadProg tags the request so onCancelled
                        // can stop it.
                        res = DownloadManager.uploadFile(urlString, parameters, "contenuto", fileToUpload, this, uploadProg);
                        long stopUpload = System.currentTimeMillis();
                        Utils.log(LOG_TAG, "STOP UPLOAD millis = " + ((stopUpload - startUpload) / 1000f) + " sec");
                    } catch (SocketTimeoutException e) {
                        Utils.log(
                                LOG_TAG,
                                UploadTask.class.getSimpleName()
                                        + " - Upload fallito per problemi di rete, SOCKETTIMEOUT, provo il meccanismo di verify per il file: "
                                        + fileToUpload);
                        // usiamo il meccanismo dell'attesa prima di richiamare la verify
                        while (mCurrentVerifyOpIdCount < MAX_VERIFY_OPID_COUNT) {
                            try {
                                Thread.sleep(VERIFY_OPID_SLEEP_MILLIS);
                            } catch (InterruptedException e1) {
                                Utils.logError(
                                        LOG_TAG,
                                        UploadTask.class.getSimpleName()
                                                + " - Errore mentre attendevo per riprovare il verify",
                                        e1);
                                Utils.log(
                                        LOG_TAG,
                                        UploadTask.class.getSimpleName()
                                                + " - Upload fallito per annullamento manuale, esco subito file: "
                                                + fileToUpload);
                                msg.obj = context.getString(R.string.upload_network_error);
                                return false;
                            }
                            // invocazione della verify, se l'operazione e' ancora in corso la verify viene ripetuta
                            VerifyOpidTask verifyTask = new VerifyOpidTask(null, context, opId);
                            verifyTask.execute();

                            // This local msg shadows the result field; the verify result stays
                            // local, and the field is only touched again after the loop.
                            Message msg = null;
                            try {
                                msg = verifyTask.get();
                            } catch (Exception e1) {
                                Utils.log(
                                        LOG_TAG,
                                        UploadTask.class.getSimpleName()
                                                + " - Errore durante l'attesa di verificare l'esito dell'operazione");
                            }
                            boolean retryVerifyOpId = false;
                            // A failed get leaves msg null, which is handled like code 0 and
                            // retried.
                            int resultCode = (msg != null) ? msg.arg1 : 0;
                            switch (resultCode) {
                            case 0: // errore nella chiamata
                                Utils.log(
                                        LOG_TAG,
                                        UploadTask.class.getSimpleName()
                                                + " - Errore durante la chiamata alla verify, riprovo la verify");
                                retryVerifyOpId = true;
                                break;
                            case 1: // opId libero
                                Utils.log(
                                        LOG_TAG,
                                        UploadTask.class.getSimpleName()
                                                + " - L'opID "
                                                + opId
                                                + " non risulta associato a nessuna operazione puo' essere riutilizzato");
                                // res stays null, so the attempt falls through to the null-stream
                                // branch and retries with a new operation id.
                                retryVerifyOpId = false;
                                break;
                            case 2: // elaborazione in corso
                                Utils.log(
                                        LOG_TAG,
                                        UploadTask.class.getSimpleName()
                                                + " - Elaborazione in corso, riprovo la verify");
                                retryVerifyOpId = true;
                                break;
                            case 3: // elaborazione terminata
                                Utils.log(
                                        LOG_TAG,
                                        UploadTask.class.getSimpleName()
                                                + " - Elaborazione terminata, estraggo la risposta dal server e continuo l'analisi");
                                retryVerifyOpId = false;
                                // The stored server reply is parsed below exactly like a direct
                                // upload reply.
                                res = (InputStream) msg.obj;
                                break;
                            default:
                                break;
                            }

                            if (!retryVerifyOpId)
                                break;

                            mCurrentVerifyOpIdCount++;
                        }

                        // se dopo tutti i tentativi di verify non sono riuscito a ottenere la risposta, l'upload viene
                        // considerato comunque inviato
                        if ((mCurrentVerifyOpIdCount == MAX_VERIFY_OPID_COUNT) && (res == null)) {
                            Utils.log(
                                    LOG_TAG,
                                    UploadTask.class.getSimpleName()
                                            + " - Non e' stato possibile recuperare la risposta dal server tramite la verify");
                            msg.arg1 = 1;
                            msg.arg2 = -1;
                            msg.obj = context.getString(R.string.upload_network_error);
                            return true;
                        }
                    } catch (IOException e) {
                        Utils.log(
                                LOG_TAG,
                                UploadTask.class.getSimpleName()
                                        + " - Upload fallito per annullamento manuale, esco subito file: "
                                        + fileToUpload);
                        msg.obj = context.getString(R.string.upload_network_error);
                        return false;
                    }
                    // A null stream, from the transfer or from a verify that found the opId free,
                    // counts as a failed attempt.
                    if (res == null) {
                        Utils.log(
                                LOG_TAG,
                                UploadTask.class.getSimpleName()
                                        + " - Upload fallito per problemi di rete, al tentativo: "
                                        + mCurrentRetryCount
                                        + " file: "
                                        + fileToUpload);
                        retry = true;
                    } else {
                        try {
                            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                            // Entity references are left unexpanded while the reply is parsed.
                            dbf.setExpandEntityReferences(false);
                            DocumentBuilder db = dbf.newDocumentBuilder();
                            Document doc = db.parse(res);

                            doc.getDocumentElement().normalize();
                            // accedere al primo tag <result>
                            responseCode = doc.getElementsByTagName("result").item(0).getAttributes()
                                    .getNamedItem("responseCode").getNodeValue();
                            Utils.log(
                                    LOG_TAG,
                                    "UploadTask, responseCode = " + responseCode);
                            int response = Integer.valueOf(responseCode).intValue();
                            // Negative codes are errors, 0 is success, and a positive code is
                            // success with a warning.
                            if (response < 0) {
                                // Sets arg2 to the code and obj to the server's description, so if
                                // the attempts run out after this one, that text stays in msg.
                                fillErrorMessage(responseCode, doc);

                                // per questi errori riprovo l'upload (dopo aver rinnovato il token)
                                int risposta = Integer.parseInt(responseCode);
                                // These codes, and -115 below, make the attempt count as failed
                                // and be repeated after the 1 s delay.
                                if (risposta == -1
                                        || risposta == -104
                                        || risposta == -105
                                        || risposta == -106
                                        || risposta == -107
                                        || risposta == -113) {
                                    Utils.log(
                                            LOG_TAG,
                                            UploadTask.class.getSimpleName()
                                                    + " - Upload fallito, al tentativo: "
                                                    + mCurrentRetryCount
                                                    + " file: "
                                                    + fileToUpload);
                                    retry = true;
                                } else if (risposta == -115) {
                                    retry = true;
                                } else if (risposta == -10 || risposta == -2 || risposta == -4) {
                                    // This are the errors for a invalid token
                                    // we throw a TokenNotValidException
                                    throw new TokenNotValidException("Token non valido per la richiesta relativa a "
                                            + fileToUpload);
                                } else {
                                    // le callback restituiscono errore, inutile tentare il retry o cmq azioni successive
                                    return false;
                                }
                            } else {
                                responseCode = "0";
                                // The text of the first quotaStorage element is saved as the
                                // storage preference.
                                NodeList nlList = doc.getElementsByTagName("quotaStorage").item(0).getChildNodes();
                                Node nValue = nlList.item(0);
                                // storage
                                SharedPreferences preferences = context.getSharedPreferences("timcloud_prefs", Activity.MODE_PRIVATE);
                                SharedPreferences.Editor prefEdit = preferences.edit();
                                prefEdit.putString("storage", nValue.getNodeValue());
                                prefEdit.commit();
                                // A positive code still returns true, but with the warning text as
                                // obj.
                                if (response > 0) {
                                    msg.obj = context.getString(R.string.upload_warning_txt);
                                } else {
                                    msg.obj = null;
                                }
                                // Social posting needs both the publish flag and the F visibility;
                                // visibility must be non-null to reach equals here.
                                if (publish && visibility.equals(PUBLIC_FB_VISIBILITY)) {
                                    try {
                                        nlList = doc.getElementsByTagName("idContenuto").item(0).getChildNodes();
                                        idContenuto = nlList.item(0).getNodeValue();
                                        nlList = doc.getElementsByTagName("url").item(0).getChildNodes();
                                        nValue = nlList.item(0);
                                        // A leading slash is dropped, so "/a/b.jpg" becomes
                                        // "a/b.jpg" before postContentHandler appends it to
                                        // FACEBOOKBASEURL.
                                        if (nValue.getNodeValue().startsWith("/"))
                                            urlContenuto = nValue.getNodeValue().substring(1);
                                        else
                                            urlContenuto = nValue.getNodeValue();
                                        // A new local Message goes to postContentHandler, whose
                                        // thread does the posting. If extraction fails, the catch
                                        // writes to the result field, and doInBackground still
                                        // sets arg1 to 1 because true is returned.
                                        Message msg = new Message();
                                        msg.arg1 = 1;
                                        postContentHandler.sendMessage(msg);
                                    } catch (Exception e) {
                                        msg.arg1 = 0;
                                        msg.obj = context.getString(R.string.generic_operation_not_complete);
                                    }
                                } else if (isCopertina) {
                                    try {
                                        nlList = doc.getElementsByTagName("url").item(0).getChildNodes();
                                        urlContenuto = nlList.item(0).getNodeValue();
                                        msg.obj = urlContenuto;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                Utils.log(LOG_TAG, UploadTask.class.getSimpleName() + " - Upload OK, al tentativo: "
                                        + mCurrentRetryCount + " file: " + fileToUpload);

                                return true;
                            }
                        } catch (TokenNotValidException e) {
                            throw e;
                        } catch (Exception e) {
                            retry = true;
                        } finally {
                            try {
                                // res is non-null on this branch, so closing is always attempted.
                                res.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                    // Every failed attempt raises the retry count, resets the authentication count
                    // and waits 1 s.
                    if (retry) {
                        newUploadRetry();
                    }
                }
            } catch (TokenNotValidException e) {
                tokenNotValidException = e;
            }

            // Handle token problems
            if (tokenNotValidException != null) {
                Utils.log(LOG_TAG, "Errore di autenticazione con numero di tentativi: " + mCurrentRetryCount
                        + " e tentativi di autenticazione " + mCurrentAutenticationCount
                        + "; file: " + fileToUpload);
                mCurrentAutenticationCount++;
                // Passes the rejected token to DownloadManager before the next pass fetches a new
                // one through initRequestFromCurrentToken.
                DownloadManager.manageTokenExpired(token, true);
                tokenNotValidException = null;
            } else {
                // No token problem means the attempt loop ended because its attempts ran out.
                break;
            }
        }

        // Se sono finiti i tentativi effettivi di upload, viene gestito l'errore
        Utils.log(UploadTask.class.getSimpleName() + " - Upload fallito, STOP al tentativo: "
                + mCurrentRetryCount + " e tentativi di autenticazione " + mCurrentAutenticationCount + "; file: "
                + fileToUpload);
        // With a null document only arg1 is forced to 0, and obj keeps any text the last attempt
        // left, falling back to the generic message.
        fillErrorMessage(responseCode, null);

        return false;
    }

    /**
     * Refreshes the token, the URL built from it and the token parameter together, so all three
     * agree for the coming attempt; on failure the token is "".
     */
    private void initRequestFromCurrentToken(Dictionary<String, String> parameters) {
        token = "";
        try {
            token = AuthenticationProxy.getSimpleToken();
        } catch (AuthenticationException e) {
            Utils.logError("Errore durante il reperimento del token", e);
        }
        urlString = Utils.cloudBaseUrlHttps() + this.token + "/resources/uploadContent";
        // sostituiamo il protocollo https con http (solo in collaudo)
        if ("Esercizio".equalsIgnoreCase("Collaudo"))
            urlString = this.urlString.replaceFirst("https:", "http:");

        parameters.put("token", this.token);
    }

    private void newUploadRetry() {
        incrementCurrentRetryCount();
        addDelay();
    }

    private void incrementCurrentRetryCount() {
        mCurrentRetryCount++;
        // Resetting this gives each new upload attempt a full set of token renewals again.
        mCurrentAutenticationCount = 0;
    }

    /**
     * An interrupt only shortens the wait; the retry still happens.
     */
    private void addDelay() {
        try {
            Thread.sleep(RETRY_SLEEP_MILLIS);
        } catch (InterruptedException ie) {
            Utils.log(
                    "InterruptedException: msg:" + ie.getMessage() + " cause:" + ie.getCause());
            ie.printStackTrace();
        }
    }

    /**
     * Effettuo il riempimento del messaggio di errore da passare al metodo onPostExecute, considerando se esiste o meno anche un file xml con le
     * indicazioni di errore da parte della callback.
     */
    private void fillErrorMessage(String resMsg, Document doc) {
        if (doc != null) {
            if (resMsg != null) {
                // si è verificato un errore da parte della callback
                String res = resMsg;
                if (res != null && res.length() > 0) {
                    // For example "-104" puts -104 in arg2; an empty string leaves arg2 unchanged.
                    msg.arg2 = Integer.parseInt(res);
                }
                msg.arg1 = 0;
                msg.obj = AsyncTaskUtils.getResponseDescription(doc);
            } else {
                msg.arg1 = 0;
                msg.obj = context.getString(R.string.generic_operation_not_complete);
            }
        } else {
            // Nessun errore da parte della callback se il messaggio di ritorno non è stato già riempito con un messaggio di errore
            // eseguiamo l'assegnazione del messaggio generico di errore
            msg.arg1 = 0;
            // Keeps a more specific text set earlier, such as a server description or the verify
            // failure text.
            if (msg.obj == null) {
                msg.obj = context.getString(R.string.generic_operation_not_complete);
            }
        }
    }

    /**
     * When true, Facebook posting happens even without the stored permission; it only takes effect
     * on the publish path.
     */
    public void setPublicToFb(boolean bol) {
        publishToFb = bol;
    }

    /**
     * Same as setPublicToFb, for Twitter.
     */
    public void setPublicToTw(boolean bol) {
        publishToTw = bol;
    }

    /**
     * Must be set before execute so that the upload and its cancellation use the same identifier.
     */
    public void setUploadProg(int uploadThread) {
        this.uploadProg = uploadThread;
    }

    @Override
    public void onPreExecute() {
        Utils.log("upload init");
        if (progress != null) {
            if (activity == null) {
                progress.setText("0");
            } else {
                progress.setText("0 %");
            }
        }
        super.onPreExecute();
    }

    // Handler per la pubblicazione del contenuto caricato su Facebook e Twitter.
    Handler postContentHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
            case 1: // success
                Utils.log(">>>> posContent ok");
                String urlPosting;
                String urlThumb = "";
                // Setto parametri per pubblicazione
                SharedPreferences preferences = context.getSharedPreferences("timcloud_prefs", Activity.MODE_PRIVATE);
                // A missing cached sharing URL is loaded from preferences and cached for later
                // calls; both branches then build the same posting URL.
                String ipPosting = Utils.getSharingUrl();
                if (ipPosting == null) {
                    ipPosting = preferences.getString("sharingUrl", "");
                    Utils.setSharingUrl(ipPosting);
                    // The posting link is the sharing base followed directly by the content id,
                    // and the thumbnail is FACEBOOKBASEURL followed by the url from the reply.
                    urlPosting = Utils.getSharingUrl() + idContenuto;
                    urlThumb = preferences.getString("FACEBOOKBASEURL", "")
                            + urlContenuto;
                } else {
                    urlPosting = Utils.getSharingUrl() + idContenuto;
                    urlThumb = preferences.getString("FACEBOOKBASEURL", "")
                            + urlContenuto;
                }
                Utils.log("urlPosting =" + urlPosting);

                Utils.log("Facebook permission =" + Utils.isFbPermission());
                Utils.log("Twitter permission =" + Utils.isTwitterPermission());
                // Posts when the stored permission or the caller's publishToFb flag allows it.
                if (Utils.isFbPermission() || publishToFb) {
                    Facebook mFacebook = null;
                    if (FB_APP_ID == null) {
                        String fbAppId = preferences.getString("FB_APP_ID", "");
                        mFacebook = new Facebook(fbAppId);
                    } else {
                        mFacebook = new Facebook(FB_APP_ID);
                    }

                    // Loads the saved session into the Facebook object before FbPublishMedia uses
                    // it.
                    SessionStore.restore(mFacebook, context);
                    FbPublishMedia fbPub = new FbPublishMedia();
                    // Uses the activity when one was given, otherwise the plain context.
                    if (activity != null) {
                        fbPub.init(activity, mFacebook, idContenuto,
                                urlPosting, urlThumb, tipo, descrDirectory, true);
                    } else {
                        fbPub.init(context, mFacebook, idContenuto,
                                urlPosting, urlThumb, tipo, descrDirectory, true);
                    }

                }

                // The Twitter call runs on its own thread so this handler's thread is not blocked;
                // the outcome comes back through mHandler.
                if (Utils.isTwitterPermission() || publishToTw) {
                    final TwitterApp mTwitter = new TwitterApp(context);
                    final String postingUrlForThread = urlPosting;
                    Thread twpostcontent = new Thread() {
                        @Override
                        public void run() {
                            // 0 means posted and 1 means failed; 2 is set when the failure message
                            // contains "403".
                            int what = 0;
                            try {
                                mTwitter.updateStatus(idContenuto, tipo, postingUrlForThread, descrDirectory);
                            } catch (Exception ex) {
                                what = 1;
                                Utils.log("Exception = " + ex.getMessage());
                                // Twitter says the tweet is duplicated
                                if (ex.getMessage().contains("403")) {
                                    what = 2;
                                }
                            }
                            // Reports the code as the what field, which mHandler maps to a toast.
                            mHandler.sendMessage(mHandler.obtainMessage(what));

                        }
                    };
                    twpostcontent.start();
                }

                break;
            // Shows msg.obj when a text is attached, otherwise the generic upload failure text.
            default: // fail
                Utils.log(">>>> errore postContent");

                String msgTxt = context.getString(R.string.widgetuploadactivity_upload_ko);
                if (((String) msg.obj) != null)
                    msgTxt = (String) msg.obj;
                Toast.makeText(context, msgTxt, Toast.LENGTH_LONG).show();
                break;
            }
        }
    };

    // messaggi di ritorno dal tread dei tweet
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String txt = "";
            if (msg.what == 0) {
                txt = context.getString(R.string.twitter_pubblication_success);
                Toast.makeText(context, txt, Toast.LENGTH_SHORT).show();

            } else if (msg.what == 1) {
                txt = context.getString(R.string.twitter_pubblication_error);
                Toast.makeText(context, txt, Toast.LENGTH_SHORT).show();
            } else if (msg.what == 2) {
                txt = context.getString(R.string.twitter_pubblication_duplicate);
                Toast.makeText(context, txt, Toast.LENGTH_SHORT).show();
            }

            Utils.log(txt);
        }

    };

    @Override
    public void onPostExecute(Void r) {
        // Calls handleMessage directly instead of sending, so the caller's handler gets this exact
        // Message at once, on the thread running onPostExecute.
        handler.handleMessage(msg);
        Utils.log("upload end");
        super.onPostExecute(r);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // solo se non si e' arrivati all'upload completo, si puo annullare
        synchronized (progressoLock) {
            boolean cancel = false;
            if (uploadProgress < 100) {
                cancel = super.cancel(mayInterruptIfRunning);
            }
            return cancel;
        }
    }

    @Override
    public void onCancelled() {
        // Stops the transfer that was started under the same uploadProg identifier.
        DownloadManager.cancelRequestMulti(uploadProg);
        super.onCancelled();
    }

    @Override
    public void onProgressUpdate(Integer... progress) {
        // Without an activity only the number is shown, otherwise "n %".
        if (this.progress != null) {
            if (activity == null) {
                this.progress.setText("" + progress[0]);
            } else {
                this.progress.setText(progress[0] + " %");
            }
        }
        super.onProgressUpdate(progress);
    }

    @Override
    public void wroteBytes(long numBytesWritten) {
        synchronized (progressoLock) {
            // The product is taken in long before dividing: 5,000,000 of 20,000,000 bytes gives
            // 500,000,000 / 20,000,000 = 25.
            int perc = (int) ((numBytesWritten * 100) / fileLength);
            uploadProgress = perc;
            publishProgress(uploadProgress);
        }
    }

    /**
     * Builds the parameter sets for the collection listing and the item listing and asks
     * DownloadManager to drop the cached entries for them; a failure is only printed.
     */
    private void invalidateCache() {
        SharedPreferences preferences = context.getSharedPreferences("timcloud_prefs", Activity.MODE_PRIVATE);
        String urlInvalidation = "/resources/ContentSrv/getCollectionByUser";
        String urlVideoPhotoInvalidation = "/resources/ContentSrv/getItemListByCollection";
        String myId = AuthenticationProxy.getSimpleUserId("");
        String coll;
        // Falls back to the stored default collection, or "" when none is stored.
        if (nomeDirectory == null) {
            coll = preferences.getString("defaultCollectionID", "");
        } else {
            coll = nomeDirectory;
        }
        String isPublic = "N";
        Utils.log(
                "InvalidateCache",
                "myId = "
                        + myId);
        Dictionary<String, String> params = new Hashtable<String, String>();
        params.put("idUtente", myId);
        params.put("token", token);
        params.put("tipoContenuto", tipo);
        params.put("tipoOrdinamento", "d");
        params.put("limitFrom", "0");
        params.put("limitTo", "100");
        params.put("public", isPublic);
        Dictionary<String, String> paramsVideo = new Hashtable<String, String>();
        paramsVideo.put("idRaccolta", coll);
        paramsVideo.put("token", token);
        paramsVideo.put("idUtente", myId);
        paramsVideo.put("tipoContenuto", tipo);
        paramsVideo.put("tipoOrdinamento", "d");
        paramsVideo.put("limitFrom", "0");
        paramsVideo.put("limitTo", "200");
        paramsVideo.put("public", isPublic);
        paramsVideo.put("metadata", "Y");
        try {
            DownloadManager.invalidateCacheForUrl(urlInvalidation, params);
            DownloadManager.invalidateCacheForUrl(urlVideoPhotoInvalidation, paramsVideo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // creo le due stringhe degli id, una per le amicizie e una per i gruppi
    public void setFriendsAndCircles(List<String> amiciList, List<String> gruppiList) {
        // Joins the ids with "*", so ["a","b","c"] becomes "a*b*c".
        if (amiciList != null) {
            // Only a non-empty list replaces the value; an empty list leaves it unchanged, so a
            // null id stays null and the parameter is left out.
            if (amiciList.size() > 0)
                contattoId = "";

            for (int i = 0; i < amiciList.size(); i++) {
                contattoId += amiciList.get(i);
                if (i != (amiciList.size() - 1))
                    contattoId += "*";
            }
        }

        if (gruppiList != null) {
            // Same joining rule for the group ids, sent as the cerchia parameter.
            if (gruppiList.size() > 0)
                circleId = "";

            for (int i = 0; i < gruppiList.size(); i++) {
                circleId += gruppiList.get(i);
                if (i != (gruppiList.size() - 1))
                    circleId += "*";
            }
        }
    }

}
