/*
 * Resolves a remote URL to a local file path, using the download cache first and downloading with
 * caching otherwise, then passes the path or an error text to the caller's Handler. doInBackground
 * makes up to three attempts and fills the shared msg, and onPostExecute delivers it.
 */
package it.ixdevex.timcloud.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.webkit.MimeTypeMap;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.util.UserTask;
import it.ixdevex.timcloud.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.w3c.dom.Document;

/**
 * Implements the DownloadGenericFileTask task 
 * 
 */
public class DownloadGenericFileTask extends UserTask<Void,Void,Void>{
	
	private Handler handler = null;
	/**
	 * Single Message shared by all attempts; on success obj is the local file's absolute path.
	 */
	private Message msg = new Message();
	private Context context;
	private String url;
	
	public DownloadGenericFileTask(Handler handler,Context context,String url){
		this.handler = handler;
		this.context=context;
		this.url=url;
		
	}

	
	@Override
	public Void doInBackground(Void... params) {
		
		InputStream is = null;
		// Set to 0 only when a file is obtained; it stays -1 while attempts fail, which keeps the
		// loop going.
		int responseCode=-1;
		int tentativi=1;
		
		while (tentativi<=3){
					
			try {
				
		        // The extension guessed from the URL is passed along to find a cached copy; a hit
		        // skips the network entirely.
		        File f=DownloadManager.getContentFromCacheNullIfAny(url, MimeTypeMap.getFileExtensionFromUrl(url));
		        if(f!=null){
		        	msg.arg1=1;
	        		msg.obj=f.getAbsolutePath();
	        		responseCode=0;
		        }else{
		        	Header[] headers=new Header[1];
		        	Header h = new BasicHeader("Accept", "*/*");
		        	headers[0]=h;
		        	f=DownloadManager.downloadAndCacheSync(url, headers, null, MimeTypeMap.getFileExtensionFromUrl(url));
		        	if(f!=null){
		        		msg.arg1=1;
		        		msg.obj=f.getAbsolutePath();
		        		responseCode=0;
		        	}else{		        		
		        		msg.arg1=0;
						msg.obj=context.getString(R.string.getalbumbyusertask_dati_non_disponibili);
						// A download that returns no file counts as a failed attempt but retries
						// immediately, without the two-second pause used for exceptions.
						tentativi++;
		        	}		        	
	        	}
		        
			}catch (IOException e) {
				Utils.log("error"+e.toString());
				msg.arg1=0;
				msg.obj=context.getString(R.string.getalbumbyusertask_errore_rete);
				// Waits two seconds before retrying after a network error.
				SystemClock.sleep(2000L);
				tentativi++;
			} catch (Exception e) {
				Utils.log("error"+e.toString());
				e.printStackTrace();
				msg.arg1=0;
				msg.obj=context.getString(R.string.getalbumbyusertask_dati_non_disponibili);
				SystemClock.sleep(2000L);
				tentativi++;
			} finally{
				try {
					is.close();
				} catch (Exception e) {}
			}
			
			// Example: null download, then IOException, then a file leaves responseCode = 0 and
			// msg carrying the path after three attempts.
			if(responseCode>=0)
				break;
			
			if(tentativi>3)
				break;
		}
		
		return null;
	}
    
	
	@Override
	public void onPreExecute() {
		Utils.log("changeCollectionType Task init");
		super.onPreExecute();
	}

	@Override
	public void onPostExecute(Void result) {
		
		// The handler receives the shared msg synchronously.
		handler.handleMessage(msg);
		
		Utils.log("changeCollectionType Task end");
		super.onPostExecute(result);
	}
	
	
	@Override
	public void onCancelled() {
		Utils.log("changeCollectionType Task cancelled");
		super.onCancelled();
	}
	
	
	/*
	 * Returns the call result
	 */
	private String readResult(InputStream is) throws Exception{
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document dom = db.parse(is);
			dom.getDocumentElement().normalize();
			
			String responseCode = dom.getElementsByTagName("result").item(0).getAttributes().getNamedItem("responseCode").getNodeValue();
			Utils.log("deleteNotification, responseCode = " + responseCode);
			
			return responseCode;
		}catch (Exception e){
			throw e;
		}
	}
	

}
