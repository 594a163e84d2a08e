/*
 * Fetches the list of contents in one collection for a user from the server, parses the XML reply
 * into FileElem objects and reports the outcome to a Handler through one shared Message. The
 * constructors resolve the caller's id and token and pick the target user. doInBackground builds
 * the POST parameters and tries a cached reply first, then the network with up to three attempts.
 * Every path runs the stream through readResult and then fillMessage, which write into the msg
 * field; onPostExecute sends msg, so it must be complete when the background step returns. A stale
 * cached reply is also sent at once as a separate message before the network fetch.
 */
package it.ixdevex.timcloud.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.model.TokenInfo;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.task.utils.AsyncTaskUtils;
import it.ixdevex.timcloud.util.UserTask;
import it.ixdevex.timcloud.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Task to get album items of a specific creator
 */
public class GetItemListAlbumTask extends UserTask<Void, Void, Void> {

    /**
     * Receives the stale-cache message during the background step and the final msg in
     * onPostExecute.
     */
    private Handler handler;
    private Context context;

    private String ordinamento;
    private String idDir;
    private String token;
    private String tipo;
    private String myId;
    private String idUser;
    private String url;
    /**
     * Sent as limitFrom/limitTo, so at most the range 0 to 200 is requested.
     */
    private int from = 0;
    private int to = 200;
    /**
     * Only the first constructor sets this to true. The URL constructor leaves the default false,
     * and the boolean constructor overrides the value after chaining.
     */
    private boolean useCache;
    /**
     * Both like counters are set by readResult from the reply and copied into the Bundle by
     * fillMessage, so readResult must run before fillMessage.
     */
    private String likeCnt;
    private String likeNotCnt;

    /**
     * Filled by readResult and fillMessage or by the error branches, and sent once in
     * onPostExecute; arg1 is 0 for error, 1 for items and 2 for an empty list, and arg2 is 0 for
     * cache, 1 for network and 2 for a stale cache.
     */
    private Message msg = new Message(); //message to send to Handler when Task completes

    /**
     * Starts from the simple user id and an empty token, then replaces both from the token info
     * when it is available; an authentication failure is only logged, so the request proceeds with
     * the fallback values.
     */
    public GetItemListAlbumTask(Handler handler, Context ctx,
                                String idU, String tipo, String ordinamento,
                                String idDir) {
        this.handler = handler;
        this.context = ctx;
        this.idDir = idDir;

        myId = AuthenticationProxy.getSimpleUserId("");
        token = "";
        try {
            TokenInfo tokenInfo = AuthenticationProxy.getInstance().getToken();
            myId = tokenInfo.getUserId();
            token = tokenInfo.getToken();
        } catch (AuthenticationException e) {
            Utils.logError("Errore durante il reperimento del token", e);
        }
        // The token goes into a Hashtable in doInBackground, which rejects null values, so null is
        // turned into an empty string.
        if (token == null) token = "";
        this.tipo = tipo;
        this.ordinamento = ordinamento;

        // A blank idU such as "  " falls back to the caller's own id, which later makes the
        // request non-public.
        if (idU != null && idU.trim().length() > 0) {
            idUser = idU.trim();
        } else
            idUser = myId;

        // A null url selects the default endpoint and the full parameter set.
        url = null;
        useCache = true;
    }

    /**
     * With a custom url no token is fetched, and doInBackground posts no parameters and bypasses
     * the cache.
     */
    public GetItemListAlbumTask(Handler handler, Context ctx,
                                String idU, String tipo, String ordinamento,
                                String idDir, String url) {
        this.handler = handler;
        this.context = ctx;
        this.idDir = idDir;

        context.getSharedPreferences("timcloud_prefs", 0);
        myId = AuthenticationProxy.getSimpleUserId("");

        this.tipo = tipo;
        this.ordinamento = ordinamento;

        // Unlike the first constructor, the fallback here is the simple user id, and myId is never
        // replaced from the token.
        if (idU != null && idU.trim().length() > 0) {
            idUser = idU.trim();
        } else
            idUser = AuthenticationProxy.getSimpleUserId("");
        this.url = url;
    }

    public GetItemListAlbumTask(Handler handler, Context ctx,
                                String idU, String tipo, String ordinamento,
                                String idDir, boolean useCache) {
        // Chains to the first constructor so token and user resolution are shared, then overrides
        // its cache flag.
        this(handler, ctx,
                idU, tipo, ordinamento,
                idDir);
        this.useCache = useCache;
    }

    @Override
    public Void doInBackground(Void... params) {
        // The preferences supply the stale-file age used below.
        SharedPreferences settings = context.getSharedPreferences("timcloud_prefs", 0);
        // Re-resolves the user if the constructor left it null, because the compareTo below needs
        // a non-null value.
        if (idUser == null) idUser = AuthenticationProxy.getSimpleUserId("");

        String server_url;
        if (url == null)
            server_url = "/resources/ContentSrv/getItemListByCollection";
        else
            server_url = url;

        // Requests only public items unless the target user is the caller: "N" for one's own
        // collection, "Y" for anyone else's.
        String isPublic = "Y";
        if (idUser.compareTo(myId) == 0)
            isPublic = "N";
        // A null collection id would make the Hashtable put throw, so it becomes empty.
        if (idDir == null) idDir = "";

        // Parameters are filled only for the default endpoint; a custom url is posted with an
        // empty dictionary.
        Dictionary<String, String> params1 = new Hashtable<String, String>();
        if (url == null) {
            params1.put("idRaccolta", idDir);
            params1.put("token", token);
            params1.put("idUtente", idUser);
            params1.put("tipoContenuto", tipo);
            params1.put("tipoOrdinamento", ordinamento);
            params1.put("limitFrom", "" + from);
            params1.put("limitTo", "" + to);
            params1.put("public", isPublic);
            params1.put("metadata", "Y");
        }

        File content = null;

        // Decides which network path is used: download into the cache and read the file, or read
        // the HTTP entity directly.
        boolean isCache = DownloadManager.isCacheAvailable();
        try {
            // The lookup receives the same endpoint and parameters as the later download, so a
            // cached reply matches only the identical request.
            if (useCache)
                content = DownloadManager.getContentFromCacheNullIfAnyOrExpiredForPost(server_url, params1, 300000L);
            if (content != null) {
                long currTime = System.currentTimeMillis();
                long lastModified = content.lastModified();
                // The preference value is compared directly against millisecond timestamps.
                // Example: now = 1,000,000, expTime = 60,000, file modified at 900,000 < 940,000,
                // so the file counts as stale.
                long expTime = settings.getLong("fileAgeXmlSeconds", 60000L);
                // A stale file is shown right away and then cleared so the network reload still
                // runs. A fresh file keeps content and is read in the final else branch.
                if (lastModified < (currTime - expTime)) {
                    // old content
                    FileInputStream fis = new FileInputStream(content);
                    List<FileElem> resMsg = readResult(fis);
                    fillMessage(resMsg);
                    // A separate Message carries the stale data so that msg stays free for the
                    // final send in onPostExecute; it copies arg1 and obj that fillMessage just
                    // set.
                    Message mex = new Message();
                    mex.arg1 = msg.arg1;
                    mex.arg2 = 2; // from cache expired
                    Bundle dataReturn = new Bundle();
                    dataReturn.putString("key", idDir);
                    mex.setData(dataReturn);
                    mex.obj = msg.obj;
                    handler.sendMessage(mex);
                    content = null;
                }
            }
        } catch (Exception ex) {
            // Any failure while reading the cache falls back to the network.
            content = null;
        }

        // se il parametro url non è null non legge cache
        if (url != null) {
            content = null;
            // Clearing isCache forces the direct-stream branch for custom urls.
            isCache = false;
        }
        if (content == null) {
            // caricamento rete
            int tentativi = 1;
            // status stays -1 only when an attempt ended in an exception; that is the sole
            // condition for another try.
            int status = -1;

            // Each failed attempt sleeps 2 seconds and increments tentativi. Three exceptions in a
            // row give tentativi = 4, the loop stops and the task returns with msg holding the
            // last error text.
            while (tentativi <= 3) {
                if (isCache) {
                    FileInputStream fis = null;
                    try {
                        // The reply is written to the cache and read back from the file, so a
                        // successful fetch also refreshes the cached copy.
                        File resFile = DownloadManager.downloadAndCacheWithPostSync(server_url, params1, LoginTask.gzippedPostContentTypeHeader, null);
                        fis = new FileInputStream(resFile);
                        List<FileElem> resMsg = readResult(fis);
                        fillMessage(resMsg);
                        // Set only after parsing succeeds; a parse exception leaves -1 and
                        // triggers a retry.
                        status = 0;
                        msg.arg2 = 1; // from network
                    } catch (IOException ex) {
                        Utils.log("error" + ex.toString());
                        msg.arg1 = 0;
                        msg.obj = context.getString(R.string.getitemalbumtask_errore_rete);
                        msg.arg2 = 1; // from network
                        SystemClock.sleep(2000);
                        tentativi++;
                    } catch (Exception ex) {
                        Utils.log("error" + ex.toString());
                        msg.arg1 = 0;
                        msg.obj = context.getString(R.string.getitemalbumtask_dati_non_disponibili);
                        msg.arg2 = 1; // from network
                        SystemClock.sleep(2000);
                        tentativi++;
                    } finally {
                        try {
                            if (fis != null) fis.close();
                        } catch (Exception exf) {
                        }
                    }
                } else {
                    InputStream stream = null;
                    try {
                        HttpResponse response = DownloadManager.downloadWithPostSync(server_url, params1, LoginTask.gzippedPostContentTypeHeader, null);
                        // A non-200 status is a final error: status is non-negative, so no retry
                        // follows.
                        status = response.getStatusLine().getStatusCode();
                        if (status == 200) {
                            HttpEntity entity = response.getEntity();
                            stream = entity.getContent();
                            // If parsing throws after a 200, status is already 200, so the catch
                            // counts the attempt but the loop still ends without retrying.
                            List<FileElem> resMsg = readResult(stream);
                            fillMessage(resMsg);
                            msg.arg2 = 1; // from network
                        } else {
                            msg.arg1 = 0;
                            msg.obj = context.getString(R.string.getitemalbumtask_dati_non_disponibili);
                            msg.arg2 = 1; // from network
                        }
                    } catch (IOException ex) {
                        Utils.log("error" + ex.toString());
                        msg.arg1 = 0;
                        msg.obj = context.getString(R.string.getitemalbumtask_errore_rete);
                        msg.arg2 = 1; // from network
                        SystemClock.sleep(2000);
                        tentativi++;
                    } catch (Exception ex) {
                        Utils.log("error" + ex.toString());
                        msg.arg1 = 0;
                        msg.obj = context.getString(R.string.getitemalbumtask_dati_non_disponibili);
                        msg.arg2 = 1; // from network
                        SystemClock.sleep(2000);
                        tentativi++;
                    } finally {
                        try {
                            if (stream != null) stream.close();
                        } catch (Exception exf) {
                        }
                    }
                }
                // Continues only after an exception with attempts left; success and HTTP errors
                // both reach the return.
                if (status < 0 && tentativi <= 3)
                    continue;
                return null;
            }
        } else {
            // A fresh cached file is parsed with no network access, and arg2 = 0 marks it as
            // cache-sourced.
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(content);
                List<FileElem> resMsg = readResult(fis);
                fillMessage(resMsg);
                msg.arg2 = 0; // from cache
            } catch (Exception ex) {
                msg.arg1 = 0;
                msg.obj = context.getString(R.string.getitemalbumtask_dati_non_disponibili);
                msg.arg2 = 0; // from cache
            } finally {
                try {
                    if (fis != null) fis.close();
                } catch (Exception exf) {
                }
            }
        }
        return null;
    }

    @Override
    public void onPreExecute() {
        Utils.log("get item list album Task init");
        super.onPreExecute();
    }

    @Override
    public void onPostExecute(Void result) {
        // Delivers the single result prepared during doInBackground on the thread that runs this
        // callback.
        handler.sendMessage(msg);
        Utils.log("get item list album Task end");
        super.onPostExecute(result);

    }

    @Override
    public void onCancelled() {
        Utils.log("get item list album Task cancelled");
        super.onCancelled();
    }

    /**
     * Maps the parse result to arg1: 2 for an empty list, 1 for a non-empty list and 0 for null.
     * The Bundle always carries the collection id under "key"; the like counters are added only on
     * success.
     */
    private void fillMessage(List<FileElem> resMsg) {
        if (resMsg != null) {
            if (resMsg.size() == 0) {
                msg.arg1 = 2; // operation ended
                msg.obj = resMsg;
                Bundle dataReturn = new Bundle();
                dataReturn.putString("key", idDir);
                dataReturn.putString("likeCnt", likeCnt);
                dataReturn.putString("likeNotCnt", likeNotCnt);
                msg.setData(dataReturn);
            } else {
                msg.arg1 = 1; // operation ended
                msg.obj = resMsg;
                Bundle dataReturn = new Bundle();
                dataReturn.putString("key", idDir);
                dataReturn.putString("likeCnt", likeCnt);
                dataReturn.putString("likeNotCnt", likeNotCnt);
                msg.setData(dataReturn);
            }
        } else {
            msg.arg1 = 0;
            // Keeps the error description that readResult already placed in obj, and uses the
            // generic text only when none was set.
            msg.obj = (msg == null || msg.obj == null) ? context.getString(R.string.generic_content_not_available) : msg.obj; // operation ended with error
            Bundle dataReturn = new Bundle();
            dataReturn.putString("key", idDir);
            msg.setData(dataReturn);
        }
    }

    /**
     * Parses the XML reply, checks the responseCode attribute of the first result element, reads
     * the like counters and converts each contenuto element into a FileElem. It returns null on a
     * non-zero code and otherwise returns a list, sorted when tipo is "a".
     */
    private List<FileElem> readResult(InputStream is) throws Exception {
        Document doc = null;
        try {
            List<FileElem> res = null;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // refuse DTDs and external entities where the parser supports it
            try {
                // Parsers that do not know this feature throw ParserConfigurationException; that
                // is ignored and parsing continues without it.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
            }
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db;
            db = dbf.newDocumentBuilder();

            doc = db.parse(is);
            doc.getDocumentElement().normalize();

            // A reply without a result element or a responseCode attribute throws here, and the
            // exception reaches the caller's catch.
            Node resultNode = doc.getElementsByTagName("result").item(0);
            NamedNodeMap map = resultNode.getAttributes();
            String responseCode = map.getNamedItem("responseCode").getNodeValue();

            Utils.log("GetItemListAlbum, responseCode = " + responseCode);
            // The compare is against the literal "0", so any other string, including an empty one,
            // takes the error branch.
            if (!(responseCode.equals("0"))) {
                // some error occurred
                msg.arg1 = 0;
                // handle code
                msg.obj = AsyncTaskUtils.getResponseDescription(doc);
                // For these three codes the token-expiry handling is posted to a Handler on the
                // main Looper, because this method runs on the background thread.
                if (responseCode.equals("-10") || responseCode.equals("-2") || responseCode.equals("-4")) {

                    Handler h = new Handler(Looper.getMainLooper());

                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            DownloadManager.setContext(context);
                            DownloadManager.manageTokenExpired();
                        }
                    });

                }
                return null;
            } else {

                // Each counter defaults to "0". A tag with no text child throws inside the try and
                // leaves "0" in place. nlList is reused for the child list.
                NodeList nlList = doc.getElementsByTagName("likeCnt");
                likeCnt = "0";
                if (nlList != null && nlList.getLength() > 0) {
                    try {
                        Node likeCntNode = nlList.item(0);
                        nlList = likeCntNode.getChildNodes();
                        likeCnt = nlList.item(0).getNodeValue();
                    } catch (Exception ex) {

                    }
                }

                nlList = doc.getElementsByTagName("likeNotCnt");
                likeNotCnt = "0";
                if (nlList != null && nlList.getLength() > 0) {
                    try {
                        Node likeCntNode = nlList.item(0);
                        nlList = likeCntNode.getChildNodes();
                        likeNotCnt = nlList.item(0).getNodeValue();
                    } catch (Exception ex) {

                    }
                }

                // get contents
                NodeList rootNL = doc.getElementsByTagName("contenuto");
                if (rootNL.getLength() >= 0) {
                    // The list is created even when there are no contenuto elements, so an empty
                    // reply returns an empty list, which fillMessage reports with arg1 = 2.
                    res = new ArrayList<FileElem>();
                }
                for (int i = 0; i < rootNL.getLength(); i++) {
                    Utils.log("dir nr:" + i);
                    FileElem newElem = new FileElem(context);
                    String thumb = null;
                    String thumbSd = null;
                    String thumbHd = null;

                    NodeList myItems = rootNL.item(i).getChildNodes();
                    int numChildren = myItems.getLength();
                    // Only children that have their own child nodes are read, and the value comes
                    // from the first one, e.g. <titolo>Foo</titolo> gives "Foo". A tag that
                    // repeats overwrites the earlier value.
                    for (int k = 0; k < numChildren; k++) {

                        Node el = myItems.item(k);
                        int numChildOfChildren = el.getChildNodes().getLength();
                        if (numChildOfChildren > 0) {
                            // Node names are matched case-insensitively, so "Titolo" and "titolo"
                            // both set the title.
                            String val = el.getChildNodes().item(0).getNodeValue();
                            if (el.getNodeName().equalsIgnoreCase("titolo")) {
                                newElem.setTitle(val);
                            } else if (el.getNodeName().equalsIgnoreCase("uri")) {
                                newElem.setLink(val);
                            } else if (el.getNodeName().equalsIgnoreCase("uriHd")) {
                                newElem.setUriHD(val);
                            } else if (el.getNodeName().equalsIgnoreCase("uri_original")) {
                                newElem.setLink_original(val);
                            } else if (el.getNodeName().equalsIgnoreCase("descrizione")) {
                                newElem.setDescription(val);
                            } else if (el.getNodeName().equalsIgnoreCase("tipoContenuto")) {
                                newElem.setType(val);
                            } else if (el.getNodeName().equalsIgnoreCase("maps")) {
                                newElem.setMaps(val);
                            } else if (el.getNodeName().equalsIgnoreCase("thumbnail")) {
                                thumb = val;
                            } else if (el.getNodeName().equalsIgnoreCase("thumbnailSd")) {
                                thumbSd = val;
                            } else if (el.getNodeName().equalsIgnoreCase("thumbnailHd")) {
                                thumbHd = val;
                            } else if (el.getNodeName().equalsIgnoreCase("idContenuto")) {
                                newElem.setContentNumber(val);
                            } else if (el.getNodeName().equalsIgnoreCase("c")) {
                                newElem.setC(val);
                            } else if (el.getNodeName().equalsIgnoreCase("dataModifica")) {
                                newElem.setDate(val);
                            } else if (el.getNodeName().equalsIgnoreCase("dateOriginalExif")) {
                                newElem.setDateOriginal(val);
                            } else if (el.getNodeName().equalsIgnoreCase("titoloSong")) {
                                newElem.setTitoloSong(val);
                            } else if (el.getNodeName().equalsIgnoreCase("bitrate")) {
                                newElem.setBitrate(val);
                            } else if (el.getNodeName().equalsIgnoreCase("durata")) {
                                newElem.setDurata(val);
                            } else if (el.getNodeName().equalsIgnoreCase("artista")) {
                                newElem.setArtista(val);
                            } else if (el.getNodeName().equalsIgnoreCase("genere")) {
                                newElem.setGenere(val);
                            } else if (el.getNodeName().equalsIgnoreCase("visibilita")) {
                                newElem.setVisibility(val);
                            } else if (el.getNodeName().equalsIgnoreCase("like")) {
                                // A non-numeric like count throws NumberFormatException, which
                                // aborts the whole parse rather than just this item.
                                int num = Integer.parseInt(val);
                                newElem.setLike(num);
                            } else if (el.getNodeName().equalsIgnoreCase("likeNot")) {
                                int num = Integer.parseInt(val);
                                newElem.setNotLike(num);
                            } else if (el.getNodeName().equalsIgnoreCase("utente")) {
                                // The same value is stored as both the content type and the user
                                // id.
                                newElem.setContentType(val);
                                newElem.setUserId(val);
                            } else if (el.getNodeName().equalsIgnoreCase("albumSong")) {
                                newElem.setAlbumTitle(val);
                            } else if (el.getNodeName().equalsIgnoreCase("isConverted")) {
                                newElem.setConvertedState(val);
                            } else if (el.getNodeName().equalsIgnoreCase("idRaccolta")) {
                                newElem.setIdRaccolta(val);
                            } else if (el.getNodeName().equalsIgnoreCase("flgLoved")) {
                                //assign Y flag to loved colum content
                                if (val.equals("Y")) newElem.setLoved(true);
                                else newElem.setLoved(false);


                            }

                        }
                    }
                    // The three thumbnail variants collected in the loop are combined by
                    // Utils.getThumbsHD after all children are read; tags that were absent stay
                    // null.
                    newElem.setThumbnail(Utils.getThumbsHD(thumb, thumbSd, thumbHd));

                    res.add(newElem);

                }

                // Sorting applies only when tipo equals "a" in any case, ordering by normalized
                // title case-insensitively; the server order is kept otherwise.
                if ((res != null) && (tipo.equalsIgnoreCase("a"))) {
                    Collections.sort(res, new Comparator<Object>() {
                        public int compare(Object arg0, Object arg1) {
                            FileElem p1 = (FileElem) arg0;
                            FileElem p2 = (FileElem) arg1;
                            return p1.getTitleNormalized().compareToIgnoreCase(p2.getTitleNormalized());
                        }
                    });
                }

                return res;
            } // else
        } catch (Exception e) {
            // Rethrows unchanged so the caller's catch blocks choose the error text and the retry
            // behaviour.
            throw e;
        }
    }
}
