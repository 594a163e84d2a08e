/*
 * Fetches a user's collections from the getCollectionByUser POST endpoint, parses the XML reply
 * into DirectoryElem objects and reports the outcome through one Message sent to the caller's
 * Handler. The constructor resolves the caller's own id and token. doInBackground then picks a
 * source: a fresh cached copy, a stale copy followed by a network refresh, or the network with up
 * to three attempts. readResult and fillMessage write into the shared msg field, which
 * onPostExecute delivers. arg1 is 1 for success and 0 for failure, and arg2 marks the source: 0
 * fresh cache, 1 network, 2 early stale-cache preview.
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
import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.task.utils.AsyncTaskUtils;
import it.ixdevex.timcloud.util.UserTask;
import it.ixdevex.timcloud.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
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

public class GetCollectionByUserTask extends UserTask<Void, Void,Void>{
	private Handler handler = null;
	/**
	 * A single message filled in over the whole run and sent once in onPostExecute; each path of
	 * doInBackground overwrites its fields.
	 */
	private Message msg=new Message();
	private String tipo;
	private String ordinamento;
	private String idUser;
	private String myId;
	private String token;
	private Context context;

	/**
	 * Paging window sent as limitFrom and limitTo; nothing here changes it from 0 to 100.
	 */
	private int from=0;
	private int to=100;



	boolean useCache;



	private String privacy;

	/**
	 * When true, doInBackground adds raccolteVuote=Y to the request; it must be set after
	 * construction and before the task runs, because the constructor resets it to false.
	 */
	public boolean raccolteVuote;

	public GetCollectionByUserTask(Handler handler, Context context, String idUser,String type, String ordinamento, boolean useCache){
		this.handler=handler;
		this.context=context;
		this.idUser=idUser;

		// Fallback id used when no token can be obtained; the token then stays empty and the
		// request is still sent.
		myId =AuthenticationProxy.getSimpleUserId("");
		token="";
		try{
			TokenInfo tokenInfo=AuthenticationProxy.getInstance().getToken();
			myId =tokenInfo.getUserId();
			token=tokenInfo.getToken();
		}
		catch(AuthenticationException e){
			Utils.logError("Errore durante il reperimento del token", e);
		}
		this.tipo=type;
		this.ordinamento=ordinamento;

		// A null idUser means the caller's own collections, which later turns the request private
		// ("N").
		if(idUser==null)
			this.idUser =myId;
		else
			this.idUser =idUser;
		this.useCache= useCache;

		privacy=null;
		raccolteVuote=false;
	}

	/**
	 * A non-null privacy replaces the computed public flag and also suppresses the stale-cache
	 * preview message.
	 */
	public GetCollectionByUserTask(Handler handler, Context context, String idUser,String type, String ordinamento, boolean useCache, String privacy){
		this(handler,context,idUser,type,ordinamento,useCache);
		this.privacy=privacy;
	}

    @Override
	public Void doInBackground(Void... params) {

		Utils.log("Gallery","GetCollectionByUserTask - Start");

		String url="/resources/ContentSrv/getCollectionByUser";

		Utils.log("idUtente="+idUser);



		if(idUser==null)
			idUser="";

		if(myId==null)
			myId="";

		String isPublic="Y";


		// Own collections ask for public=N and anyone else's for public=Y; for example, idUser
		// "42" with myId "42" gives N.
		if(idUser.compareTo(myId)==0)
			isPublic="N";

		if(privacy!=null)
			isPublic=privacy;



		Dictionary<String, String> params_ = new Hashtable<String, String>();

		params_.put("idUtente", idUser);
		params_.put("token", token);
		params_.put("tipoContenuto", tipo);
		params_.put("tipoOrdinamento", ordinamento);

		params_.put("limitFrom", Integer.toString(from));
		params_.put("limitTo", Integer.toString(to));

		params_.put("public", isPublic);
		if(raccolteVuote)
			params_.put("raccolteVuote", "Y");


		File file=null;

		try{
			// The cache lookup is given a 60000 ms limit.
			if(useCache)
				file=DownloadManager.getContentFromCacheNullIfAnyOrExpiredForPost(url, params_, 1000*60);

			if(file!=null){
				long actualTime = System.currentTimeMillis();
				long lastModTime = file.lastModified();
				SharedPreferences preferences=context.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
				// The stored value is compared with millisecond timestamps, so the default of
				// 1000*60 means one minute.
				long ageMilliseconds=preferences.getLong("fileAgeXmlSeconds", 1000*60);
				// a stale cached copy is delivered first, then refreshed from the server
				if (lastModTime < (actualTime-ageMilliseconds)){
					FileInputStream fi = new FileInputStream(file);
					List<DirectoryElem> resMsg=readResult(fi);
					fillMessage(resMsg);

					if(privacy==null){
						// A new Message is built because msg is sent again in onPostExecute, and
						// an Android Message cannot be enqueued twice; arg2=2 tells the handler
						// this is the early stale result.
						Message mex=new Message();
						mex.arg1=this.msg.arg1;
						mex.obj=this.msg.obj;
						mex.arg2=2;
						mex.setData(this.msg.getData());
						handler.sendMessage(mex);
					}
					// Clearing file forces the network branch below.
					file=null;
				}
			}
		}
		catch(Exception e){
			// Any failure while reading the cache falls through to the network.
			file=null;
		}


		if(file==null){


		// Only a statusCode of -1, left by an exception, repeats the loop; each failed attempt
		// sleeps 2 s, and the third attempt ends it.
		for(int tries=1; ; tries++){



			InputStream is = null;
			int statusCode=-1;
			if(DownloadManager.isCacheAvailable()){
				FileInputStream fi = null;
				try {
					// Downloads and stores the response, then parses the stored file. A server
					// error reply still sets statusCode to 0, so it is not retried; only a thrown
					// exception is.
					file=DownloadManager.downloadAndCacheWithPostSync(url, params_, LoginTask.gzippedPostContentTypeHeader, null);
					fi = new FileInputStream(file);
					List<DirectoryElem> resMsg=readResult(fi);
					fillMessage(resMsg);
					statusCode=0; //only codes>=0 will exit the loop
					msg.arg2=1;
				}catch (IOException e) {
					Utils.log("error"+e.toString());
					msg.arg1=0;
					msg.arg2=1;
					msg.obj=context.getString(R.string.getalbumbyusertask_errore_rete);
					SystemClock.sleep(2000);
				}
				catch (Exception e) {
					Utils.log("error"+e.toString());
					msg.arg1=0;
					msg.arg2=1;
					msg.obj=context.getString(R.string.getalbumbyusertask_dati_non_disponibili);
					SystemClock.sleep(2000);
				}
				finally {
					try{ fi.close(); }catch(Exception bleach){;}
				}
			}else
				try
				{
					// Without a cache the reply is parsed straight from the entity stream. Any
					// status other than 200 is reported once and ends the loop, since it is
					// non-negative.
					HttpResponse response= DownloadManager.downloadWithPostSync(url, params_, LoginTask.gzippedPostContentTypeHeader, null);
					statusCode=response.getStatusLine().getStatusCode();
					if(statusCode==200)
					{



						HttpEntity entity=response.getEntity();
						is=entity.getContent();

						List<DirectoryElem> resMsg=readResult(is);
						fillMessage(resMsg);


					}
					else{
						msg.arg1=0;
						msg.arg2=1;
						msg.obj=context.getString(R.string.getalbumbyusertask_dati_non_disponibili);
						SystemClock.sleep(2000);
					}


				}
				catch (IOException e) {
					Utils.log("error"+e.toString());
					msg.arg1=0;
					msg.arg2=1;
					msg.obj=context.getString(R.string.getalbumbyusertask_errore_rete);
					SystemClock.sleep(2000);
				}
				catch (Exception e) {
					Utils.log("error"+e.toString());
					msg.arg1=0;
					msg.arg2=1;
					msg.obj=context.getString(R.string.getalbumbyusertask_dati_non_disponibili);
					SystemClock.sleep(2000);
				}
				finally{
					try{ is.close(); }catch(Exception bleach){;}
				}

			// For example, IOExceptions on tries 1 and 2 and success on try 3 exit with the
			// network result; three exceptions leave the last error text in msg.
			if(statusCode>=0 || tries>=3) //zero or positive status codes will exit loop
				break;

		}

		}
		else{
			// Fresh cache hit: parsed without contacting the server, with arg2=0.
			FileInputStream fi = null;
			try {
				fi = new FileInputStream(file);
				List<DirectoryElem> resMsg=readResult(fi);
				fillMessage(resMsg);
				msg.arg2=0;
			}catch (Exception e) {
				msg.arg1=0;
				msg.arg2=0;
				msg.obj=context.getString(R.string.getalbumbyusertask_dati_non_disponibili);
			}
			finally {
				try{ fi.close(); }catch(Exception bleach){;}
			}
		}

		return null;
	}

    @Override
	public void onPreExecute() {
		Utils.log("get album by user Task init");
		super.onPreExecute();
	}

	
	@Override
	public void onPostExecute(Void result) {
		// Delivers the final result; after a stale preview, this is the second message the handler
		// receives.
		handler.sendMessage(msg);

		Utils.log("get album by user Task end");
		super.onPostExecute(result);
	}

    @Override
	public void onCancelled() {
		Utils.log("get album by user Task cancelled");
		super.onCancelled();
	}


	/**
	 * Returns the parsed collections, or null when the first result element's responseCode is not
	 * "0". In that case msg.arg1 and msg.obj already hold the server's description, which
	 * fillMessage keeps. Parse errors and a missing result element are rethrown to doInBackground.
	 */
	private List<DirectoryElem> readResult(InputStream in) throws Exception{
		List<DirectoryElem> res= new ArrayList<DirectoryElem>();
		try{
			DocumentBuilderFactory dbf= DocumentBuilderFactory.newInstance();
			try{
				// Refusing DOCTYPE declarations blocks external entity expansion; parsers that
				// lack the feature carry on without it.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}catch(ParserConfigurationException e){
				// feature not supported by this parser
			}
			DocumentBuilder db= dbf.newDocumentBuilder();
			Document doc=db.parse(in);
			doc.getDocumentElement().normalize();
			NodeList dirs=doc.getElementsByTagName("result");
			NamedNodeMap nnm=dirs.item(0).getAttributes();
			String responseCode=nnm.getNamedItem("responseCode").getNodeValue(); //$NON-NLS-1$
			Utils.log("GetCollectionByUser, responseCode = "+responseCode); //$NON-NLS-1$
			if(!responseCode.equals("0")) //$NON-NLS-1$
			{
				this.msg.arg1=0;
				this.msg.obj=AsyncTaskUtils.getResponseDescription(doc);
				// These three codes trigger token-expiry handling, posted to the main looper
				// because readResult is called from doInBackground.
				if(responseCode.equals("-10")||responseCode.equals("-2")||responseCode.equals("-4")){ //$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$
					Handler h=new Handler(Looper.getMainLooper());
					h.post(new Runnable() {
						@Override
						public void run() {
							DownloadManager.setContext(context);
							DownloadManager.manageTokenExpired();
						}
					});
				}
				return null;
			}else
			{
				DirectoryElem newElem=null;
				NodeList returnItems= doc.getElementsByTagName("raccolta"); //$NON-NLS-1$
				for(int i=0;i<returnItems.getLength();i++)
				{
					Utils.log("dir nr:"+i);
					newElem= new DirectoryElem(context);
					newElem.setType(tipo);
					String val=null;
					Node el=null;
					NodeList myItems= returnItems.item(i).getChildNodes();
					
					String copertSd=null;
					String copertStd=null;
					String copertHd=null;
					
					// Only children that have content are read, and only their first child's
					// value, so empty tags leave the element's defaults.
					for(int k=0;k<myItems.getLength();k++)
					{
						el=myItems.item(k);
						try{
							if(el.getChildNodes().getLength()>0)
							{
								val=el.getChildNodes().item(0).getNodeValue();
		
								if(el.getNodeName().equalsIgnoreCase("nomeRaccolta")) //$NON-NLS-1$
									newElem.setNomeAlbum(val);
								
								else if(el.getNodeName().equalsIgnoreCase("copertina")) //$NON-NLS-1$
									copertStd=val;
								
								else if(el.getNodeName().equalsIgnoreCase("copertinaSd")) //$NON-NLS-1$
									copertSd=val;
								
								else if(el.getNodeName().equalsIgnoreCase("copertinaHd")) //$NON-NLS-1$ 
									copertHd=val;
								
								else if(el.getNodeName().equalsIgnoreCase("descrizione")) //$NON-NLS-1$
									newElem.setDescription(val);
								
								else if(el.getNodeName().equalsIgnoreCase("dataCreazione")) //$NON-NLS-1$
									newElem.setDataCreazione(val);
								
								else if(el.getNodeName().equalsIgnoreCase("dataModifica")) //$NON-NLS-1$
									newElem.setData(val);
								
								else if(el.getNodeName().equalsIgnoreCase("nomeRaccolta")) //$NON-NLS-1$
									newElem.setTitle(val);
								
								else if(el.getNodeName().equalsIgnoreCase("idRaccolta")) //$NON-NLS-1$
									newElem.setIdDir(val);
								
								else if(el.getNodeName().equalsIgnoreCase("idUtente")) //$NON-NLS-1$
									newElem.setUserId(val);

								else if(el.getNodeName().equalsIgnoreCase("visibilita")){ //$NON-NLS-1$
									// When Utils.isNewServer is false, visibility is set to "A"
									// whatever the reply says.
									if(Utils.isNewServer)
										newElem.setVisibilita(val);
									else
										newElem.setVisibilita("A"); //$NON-NLS-1$
								}

								else if(el.getNodeName().equalsIgnoreCase("like")) //$NON-NLS-1$
									newElem.setLike(Integer.parseInt(val));
								
								else if(el.getNodeName().equalsIgnoreCase("likeNot")) //$NON-NLS-1$
									newElem.setNotLike(Integer.parseInt(val));
							}
						}catch(Exception e){
							// A failure on one field, such as a non-numeric like count, skips that
							// field but keeps the collection.
							e.printStackTrace();
						}
						
					}
					// The cover URL is chosen from the three cover variants collected above, and
					// any of them may still be null.
					newElem.setThumbnailUrl(Utils.getThumbsHD(copertStd, copertSd, copertHd));
					
					res.add(newElem);
				}

			}

		}
		catch(Exception e){
			throw e;
		}

		return res;

	}
	
	/**
	 * On success, stores the list with a Bundle carrying the content type. On null, keeps any
	 * error text readResult already set, otherwise uses the generic not-available string.
	 */
	private void fillMessage(List<DirectoryElem> resMsg){
		if(resMsg!=null)
		{
			msg.arg1=1;
			msg.obj=resMsg;
			
			Bundle dataReturn=new Bundle();
			dataReturn.putString("type",tipo); //$NON-NLS-1$
			this.msg.setData(dataReturn);
		}
		else
		{
			msg.arg1=0;
			msg.obj= (msg.obj!=null ? msg.obj : context.getString(R.string.generic_content_not_available));
		}
	}
}
