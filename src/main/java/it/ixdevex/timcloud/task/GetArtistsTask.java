/*
 * Fetches a user's artist list as XML from the getArtists service in the background and reports it
 * to a Handler as a Message whose arg1 is 0 for an error, 1 for a list in obj, or 2 for no
 * results. The constructor captures the session token and the caller's own user id. doInBackground
 * tries a cached response first, then up to three network attempts, and readResult and fillMessage
 * update the shared msg field as they go. onPostExecute sends that msg, and a cached file older
 * than the configured age is also sent early as a copy before the network refresh.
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
import it.ixdevex.timcloud.authentication.model.TokenInfo;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.task.utils.AsyncTaskUtils;
import it.ixdevex.timcloud.util.UserTask;
import it.ixdevex.timcloud.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Takes no parameters and returns nothing; all output travels through msg and the handler.
 */
public class GetArtistsTask extends UserTask<Void, Void, Void> {

    /**
     * Single result shared by every step: each attempt overwrites arg1 and obj in place, so
     * whatever the last step left is what onPostExecute sends.
     */
    private Message msg = new Message();
    private Handler handler;
    private Context context;
    /**
     * Whose artists to fetch; null leaves out the idUtente parameter.
     */
    private String idUser= "";
    private String token= "";
    /**
     * Caller's own id, compared with idUser to choose the public flag.
     */
    private String myId="";
    private boolean useCache;

    public GetArtistsTask(Handler handler, Context context, String idUser)
    {
        this.handler=handler;
        this.context=context;
        this.idUser=idUser;
        token= "";
        // Fallback values used when no token can be obtained: the token stays empty and myId keeps
        // this value, and the request is still made.
        myId= AuthenticationProxy.getSimpleUserId("");
        try {
            TokenInfo tokenInfo = AuthenticationProxy.getInstance().getToken();
            token = tokenInfo.getToken();
            myId = tokenInfo.getUserId();
        } catch (AuthenticationException e) {
            Utils.logError("Errore durante il reperimento del token",e);
        }

        // Cache lookup is on by default; the four-argument constructor can switch off only this
        // lookup.
        useCache=true;
    }

    public GetArtistsTask(Handler handler, Context context, String idUser, boolean useCache)
    {
        this(handler, context, idUser);
        this.useCache=useCache;
    }

    @Override
    public Void doInBackground(Void... arg0) {
        String url;
        String useCacheRequest;
        url="/resources/SearchSrv/getArtists";

        // Asking for one's own list sends public=N; any other user, or a null idUser, sends Y.
        if(idUser!=null && idUser.compareTo(myId)==0)
            useCacheRequest="N";
        else
            useCacheRequest="Y";

        // Hashtable refuses null values, which is why idUtente is added only when idUser is
        // present.
        Dictionary<String, String> params=new Hashtable<String, String>();
        params.put("token", token);


        //mi è stato passato un utente
        if(idUser!=null)
            //metto l'id dell'utente da passare alla servlet
            params.put("idUtente", idUser);

        params.put("public", useCacheRequest);

        InputStream is=null;
        int count=1;
        int response=-1;


        File f=null;
        try
        {
            if(useCache)
                f=DownloadManager.getContentFromCacheNullIfAnyOrExpiredForPost(url, params, 1000*60);
            if(f!=null)
            {
                long now=System.currentTimeMillis();
                long fdate=f.lastModified();
                SharedPreferences prefs = context.getSharedPreferences("timcloud_prefs", 0);
                // Worked example with the default 60000 ms: a file modified 90 s ago passes fdate
                // < now-60000 and counts as stale, while one modified 30 s ago is served from
                // cache alone.
                long fileAgeXmlMillis = prefs.getLong("fileAgeXmlSeconds",60000L);
                if(fdate<now-fileAgeXmlMillis)
                {
                    // A stale copy is still shown at once, then refreshed from the network.
                    FileInputStream fos = new FileInputStream(f);
                    List<String> res=readResult(fos);
                    fillMessage(res);
                    // A copy is sent because msg itself is queued later in onPostExecute, and one
                    // Message instance cannot be queued twice.
                    Message m=new Message();
                    m.arg1=msg.arg1;
                    m.obj=msg.obj;
                    handler.sendMessage(m);
                    // Clearing f forces the network refresh below.
                    f=null;
                }
            }
        }
        catch(Exception e)
        {
            // Any failure while reading the cache falls back to the network.
            f=null;
        }
        // Only a fresh cached file reaches here; its result waits in msg for onPostExecute.
        if(f!=null)
        {
            FileInputStream fos = null;
            try {
                fos = new FileInputStream(f);
                List<String> res=readResult(fos);
                fillMessage(res);
            }
            catch (Exception e) {
            	msg.arg1=0;
        		msg.obj=context.getString(R.string.generic_service_not_available);
        	}
            finally
            {
                try{
                    // fos is null if opening failed; the resulting exception is swallowed on
                    // purpose.
                    fos.close();
                }
                catch(Exception e){}
            }
        }
        else
        {
            // Attempts 1 to 3; only exceptions increment count, and each one waits 2 s, so the
            // retries add up to about 6 s of sleep on top of request time.
            while(count<=3)
            {
                try {

                    if(DownloadManager.isCacheAvailable())
                    {
                        FileInputStream fos = null;
                        try {
                            // Downloads and writes the cache in one call; success sets response to
                            // 0 so the loop ends without retrying.
                            f=DownloadManager.downloadAndCacheWithPostSync(url, params, LoginTask.gzippedPostContentTypeHeader, null);
                            fos = new FileInputStream(f);
                            List<String> res=readResult(fos);
                            fillMessage(res);
                            response=0;
                            break;
                        }
                        catch (IOException e) {
                            // These inner catches absorb errors from this branch, so response
                            // stays -1 and the loop tries again.
                            Utils.log("error"+e.toString());
                            msg.arg1=0;
                            msg.obj=context.getString(R.string.generic_network_error);
                            SystemClock.sleep(2000L);
                            count++;
                        }
                        catch (Exception e) {
                            Utils.log("error"+e.toString());
                            msg.arg1=0;
                            msg.obj=context.getString(R.string.generic_service_not_available);
                            SystemClock.sleep(2000L);
                            count++;
                        }
                        finally
                        {
                            try{
                                fos.close();
                            }
                            catch(Exception e){}
                        }

                    }
                    else
                    {
                        // Without a cache the raw response is used and only HTTP 200 is parsed.
                        HttpResponse httpResponse = DownloadManager.downloadWithPostSync(url, params, LoginTask.gzippedPostContentTypeHeader, null);

                        response = httpResponse.getStatusLine().getStatusCode();
                        if(response==HttpURLConnection.HTTP_OK)
                        {
                            HttpEntity entity = httpResponse.getEntity();
                            is = entity.getContent();
                            // The stream is closed by the outer finally after the break.
                            List<String> res=readResult(is);
                            fillMessage(res);
                            break;
                        }
                        else
                        {
                            // A non-200 status records an error without incrementing count;
                            // because response is now at least 0, the check after finally stops
                            // the loop.
                            msg.arg1=0;
                            msg.obj=context.getString(R.string.generic_service_not_available);
                        }
                    }
                } catch (IOException e) {
                    // Failures in the uncached request or its parsing land here and are retried
                    // like those in the cached branch.
                    Utils.log("error"+e.toString());
                    msg.arg1=0;
                    msg.obj=context.getString(R.string.generic_network_error);
                    SystemClock.sleep(2000L);
                    count++;
                }
                catch (Exception e) {
                    Utils.log("error"+e.toString());
                    msg.arg1=0;
                    msg.obj=context.getString(R.string.generic_service_not_available);
                    SystemClock.sleep(2000L);
                    count++;
                }
                finally
                {
                    try{
                        // is stays null until a 200 response arrives; the exception from closing
                        // null is ignored.
                        is.close();
                    }
                    catch(Exception e){}
                }
                // the server answered with a status code: no further attempts
                if(response>=0)
                    break;
            }

        }
        return null;
    }

    @Override
    public void onPreExecute() {
        Utils.log("get artist Task init");
        super.onPreExecute();
    }

    @Override
    public void onPostExecute(Void result) {


        // Final delivery; in the stale-cache case the handler receives two messages, the cached
        // copy first and then this refreshed result.
        handler.sendMessage(msg);
        Utils.log("get artist Task end");
        super.onPostExecute(result);
    }

    @Override
    public void onCancelled() {

        // Nothing is sent to the handler from here.
        Utils.log("get artist Task cancelled");
        super.onCancelled();
    }

    /**
     * readResult has already set arg1 to 0 or 2. A non-empty list overrides it with 1 and the
     * list, and an empty list turns any non-zero arg1 into 2. Example: responseCode 0 with no
     * artista elements leaves arg1 at 2 and obj unchanged, while a non-zero code with no artists
     * keeps arg1 at 0 and the description.
     */
    private void fillMessage(List<String> res)
    {
        if (res!=null)
        {
            if(res.size()==0) //nessun risultato
            {
                if(msg.arg1!=0)
                    msg.arg1=2;
            }
            else //ho risultati ed elenco
            {
                msg.arg1=1;
                msg.obj=res;
            }
        }
        else //risultati nulli
        {
            // A null result keeps any earlier error text and falls back to the generic message.
            msg.arg1=0;
            //ho già il messaggio
            msg.obj=msg.obj!=null?msg.obj: context.getString(R.string.generic_service_not_available);
        }

    }

    private List<String> readResult(InputStream is) throws Exception
    {
        List<String> res = new ArrayList<String>();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // no external entities in server responses
            try {
                // Disables external entities; if the parser rejects a feature, that failure is
                // ignored and the parser's defaults apply.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {}
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(is);
            doc.getDocumentElement().normalize();
            // Throws if there is no result element or responseCode attribute, and callers record
            // that as an error.
            String ris=doc.getElementsByTagName("result").item(0).getAttributes().getNamedItem("responseCode").getNodeValue();
            Utils.log("GetArtists - response = "+ris);

            //Se il servizio ha restituito TOKEN NOT RECOGNIZED (-10) o TOKEN EXPIRED (-2),
        	//NO TOKEN (-4)necessario chieedere a utente di rifare login.
            if(ris!=null && (ris.equals("-10") || ris.equals("-2") || ris.equals("-4")))
        	{
        		//risposta == -10: TOKEN NOT RECOGNIZED
        		//risposta == -2: TOKEN EXPIRED
        		//risposta == -4: NO TOKEN
        		
        		Handler h = new Handler(Looper.getMainLooper() );
                // readResult runs on the background thread, so the re-login handling is posted to
                // the main looper and sets the context there before calling manageTokenExpired.
                h.post(new Runnable() {						
					@Override
					public void run() {
						//Chiedo a utente di rifare il login
						DownloadManager.setContext(context);
						DownloadManager.manageTokenExpired();	
					}
				});
        	}
            
            // Any code other than "0", the token codes included, records the service's description
            // with arg1 0, yet artists below are still collected.
            if(ris==null || !ris.equals("0")){
                msg.arg1=0;
                msg.obj = AsyncTaskUtils.getResponseDescription(doc);
            }
            else
                msg.arg1=2;

            // Each entry is the text of the first child of an artista element.
            NodeList returnItems = doc.getElementsByTagName("artista");
            for(int i=0; i<returnItems.getLength(); i++){
                Node myItem = returnItems.item(i);
                try{
                    // An empty artista element has no child, so item(0) is null; that entry is
                    // logged and skipped while the rest are kept.
                    String val = myItem.getChildNodes().item(0).getNodeValue();
                    res.add(val);
                    Utils.log("artist: "+val);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }

        }
        catch (Exception e) {
            throw e;
        }
        return res;
    }
}
