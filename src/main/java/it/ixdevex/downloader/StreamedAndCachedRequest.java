/*
 * Runs a GET request as a background task and caches the response in two files with the same
 * url-hash name. The status line and headers go under a headers directory. The body goes under a
 * contents directory, and the listener gets the running byte total. doInBackground returns a
 * RequestResult, which onPostExecute turns into cache invalidation and listener calls. The
 * request, the response and the cacheWorking and downloadCompleted flags are shared with
 * onPostExecute, onCancelled and abort.
 */
package it.ixdevex.downloader;

import android.os.Environment;

import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.io.HttpResponseWriter;
import org.apache.http.message.BasicLineFormatter;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * Classe che si occupa di effettuare la richiesta GET al server e recuperare il
 * relativo header di risposta durante il download di un media, e memorizzarlo
 * in cache
 * 
 */
class StreamedAndCachedRequest extends DownloadUserTask<Void, Void, StreamedAndCachedRequest.RequestResult> implements RequestInterface {

	/**
	 * Url all'interno della richiesta
	 */
	private String url;
	/**
	 * Parametri dell'header
	 */
	private Header[] httpHeaders;
	/**
	 * Parametri addizionali
	 */
	private HttpParams httpParams;
	/**
	 * Percorso del file di cache
	 */
	private String cacheFileName;
	/**
	 * Listener predisposto a ricevere eventi dal download
	 */
	private DownloaderListenerInterface listener;
	/**
	 * Oggetto che contiene la response del server
	 */
	private HttpResponse response;
	/**
	 * Stato del completamento del download
	 */
	private boolean downloadCompleted;
	/**
	 * Flag che indica il corretto funzionamento della cache
	 */
	private boolean cacheWorking;
	/**
	 * Base url aggiuntiva per effettuare la richiesta
	 */
	private String audioBaseUrl;

	/**
	 * Oggetto che conterrà la richiesta GET da effettuare con HTTP
	 */
	private HttpGet request;

	/**
	 * Both flags start false; cacheFileName stays unset until the download writes its cache files.
	 */
	public StreamedAndCachedRequest(String url, Header[] httpHeaders, HttpParams httpParams, DownloaderListenerInterface listener, String audioBaseUrl) {
		super();
		this.url = url;
		this.httpHeaders = httpHeaders;
		this.httpParams = httpParams;
		this.listener = listener;
		this.audioBaseUrl = audioBaseUrl;
		this.cacheWorking = false;
		this.downloadCompleted = false;
	}

	@Override
	public RequestResult doInBackground(Void... params) {
		return getFromNetworkAndCache();
	}

	/**
	 * Metodo privato che scarica il file, lo salva in cache, e ritorna
	 * RequestResult con il risultato dell'operazione
	 */
	private RequestResult getFromNetworkAndCache() {

		FileChannel fileOut = null;
		FileOutputStream cacheStream = null;
		InputStream is = null;
		SessionInputBufferMockup ois = null;

		String newurl = url;

		if(url.startsWith("http://") == false){
			
			if(audioBaseUrl != null){
				newurl = audioBaseUrl + url;
			}
			else{
				try {
					newurl = Utils.getContentBaseUrl() + DownloadManager.getToken() + url;
				} catch (AuthenticationException e) {
					// If the token can't be obtained, the error is logged and the request goes to
					// the url unchanged.
					Utils.logError("Errore durante il reperimento del token, per modificare la url", e);
				}
				
			}
		}
		
		try {
			request = new HttpGet(newurl);

			//Altrimenti se ho memorizzato gli header li metto nella request
			if(httpHeaders != null){
				// Adds the stored headers to the request in array order.
				for (int i = 0; i<httpHeaders.length; i++){
					request.addHeader(httpHeaders[i]);
				}
			}

			if(httpParams != null){
				this.request.setParams(httpParams);
			}
			response = DownloadManager.sClient.execute(request);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {

				// 410, 403 and 401 count as an expired token; any other status but 200, such as
				// 404, gives ERROR_RECEIVED.
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_GONE || response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN || response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED){
					return RequestResult.TOKEN_EXPIRED;
				}
				else
					return RequestResult.ERROR_RECEIVED;
			}
			else{
 
				//download fine scrivo lo header in cache
				try{
					//inserisco in cache l'header
					cacheFileName = "cache_" + DownloadManager.calculateHash(url, null) + ".cah";
					// The headers cache directory is created if missing; failing that throws into
					// the catch below, which marks the cache as not working.
					String dirName = Environment.getExternalStorageDirectory().getAbsolutePath() +
					"/Android/data/it.ixdevex.timcloud/cache/headers/";

					File cacheDir = new File(dirName);
					if (cacheDir.exists() == false){
						if (cacheDir.mkdirs() == false){
							throw new IOException();
						}
					}

					cacheFileName = dirName + cacheFileName;
					File contentoCache = new File(cacheFileName);

					cacheStream = new FileOutputStream(contentoCache);

					SessionOutputBufferMockup obuffer = new SessionOutputBufferMockup(cacheStream);
					// The writer writes the response head (status line and headers), and flush
					// pushes the buffered bytes into the file before it is closed.
					HttpResponseWriter responseWriter = new HttpResponseWriter(obuffer, BasicLineFormatter.DEFAULT, new BasicHttpParams());
					responseWriter.write(response);
					obuffer.flush();
					
					this.cacheWorking = true;
				}
				catch(Exception e){
					this.cacheWorking = false;
				}
				finally{
					// cacheStream may still be null here; the exception from closing is swallowed.
					try { cacheStream.close(); } catch (Exception ex) { }
				}

				// Without the header cache the body is never read: the url's cache is invalidated
				// and GENERIC_ERROR is returned.
				if(this.cacheWorking == false){
					DownloadManager.invalidateCacheForUrl(url, null);
					return RequestResult.GENERIC_ERROR;
				}
				
				// The same url hash names the content file, so header and content files pair by
				// name.
				cacheFileName = "cache_" + DownloadManager.calculateHash(url, null) + ".cah";
				String dirName = Environment.getExternalStorageDirectory().getAbsolutePath() +
				"/Android/data/it.ixdevex.timcloud/cache/contents/";

				File cacheDir = new File(dirName);
				if (cacheDir.exists() == false)
					if (cacheDir.mkdirs() == false)
						return RequestResult.GENERIC_ERROR;

				cacheFileName = dirName + cacheFileName;
				File contentoCache = new File(cacheFileName);

				cacheStream = new FileOutputStream(contentoCache);
				fileOut = cacheStream.getChannel();

				ois =new SessionInputBufferMockup(response.getEntity().getContent(),1024);

				byte[] buffer = new byte[1024];

				ByteBuffer out = ByteBuffer.allocate(buffer.length);

				// scarico il contenuto dalla rete e lo memorizzo in cache
				long totale = 0;
				int len = -1;
				// Each read of len bytes is copied to a new array and put in the ByteBuffer; flip
				// limits the write to len bytes. For example, a read of 300 bytes writes exactly
				// 300 bytes, not the full 1024.
				while ((len = ois.read(buffer)) != -1) {

					totale += len;

					byte[] newBuffer = new byte[len];
					System.arraycopy(buffer, 0, newBuffer, 0, newBuffer.length); 

					out.clear();
					out.put(newBuffer);
					out.flip();
					fileOut.write(out);

					// Gets the running total, e.g. 1024 then 1324 after reads of 1024 and 300
					// bytes.
					listener.bytesArrived(cacheFileName, totale);

				}

				//posso mandare il contenuto dal filecache al player
				this.downloadCompleted = true;
				// The finished file path goes to the listener here, which is why the
				// RESPONSE_RECEIVED case in onPostExecute does nothing.
				listener.downloadFinished(url, cacheFileName);
				return RequestResult.RESPONSE_RECEIVED;
			}
		} catch (IOException e) {
			// Covers failures while executing the request or reading the body; the header cache
			// step has its own catch.
			return RequestResult.NETWORK_IO_ERROR;
		} catch (Exception e) {
			return RequestResult.GENERIC_ERROR;
		} finally {
			// Each close has its own try, so a null or failing resource doesn't stop the others
			// from closing.
			try {
				cacheStream.close();
			} catch (Exception ex) {
			}
			try {
				fileOut.close();
			} catch (Exception ex) {
			}
			try {
				is.close();
			} catch (Exception ex) {
			}
			try {
				ois.closeStream();
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public void onPostExecute(RequestResult result) {

		// cacheWorking is also false for errors before the header cache step, so those results
		// invalidate the cache too.
		if(this.cacheWorking == false){
			try{
				DownloadManager.invalidateCacheForUrl(url, null);
			}
			catch(Exception e){ }
		}

		try {
			switch (result) {
			case TOKEN_EXPIRED:
				// An expired token is reported by passing the raw response to the listener.
				listener.downloadFinished(url, response);
				break;
			case RESPONSE_RECEIVED:
				break;
			case NETWORK_IO_ERROR:
				DownloadManager.invalidateCacheForUrl(url, null);
				listener.networkError(url);
				break;
			default:
				DownloadManager.invalidateCacheForUrl(url, null);
				listener.downloadFailed(url);
				break;
			}
		} catch (Exception e) {
			// If invalidation or a listener call throws, the request is aborted.
			closeStreams();
		}

		super.onPostExecute(result);
	}

	@Override
	public void onCancelled() {
		closeStreams();

		// A partly written cache is invalidated, but a completed download keeps its files.
		if (this.downloadCompleted == false) {
			try {
				DownloadManager.invalidateCacheForUrl(url, null);
			} catch (Exception e) {
			}
		}
		super.onCancelled();
	}

	@Override
	protected void finalize() throws Throwable {
		closeStreams();
		super.finalize();
	}

	/**
	 * Chiude gli stream
	 */
	private void closeStreams() {

		// request is null before doInBackground runs; the resulting exception is swallowed.
		try { request.abort(); } catch (Exception e) { }
	}

	@Override
	public void abort() {
		closeStreams();

		if (this.downloadCompleted == false) {
			try {
				DownloadManager.invalidateCacheForUrl(url, null);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Produced by getFromNetworkAndCache and consumed by onPostExecute's switch.
	 */
	enum RequestResult {
		GENERIC_ERROR,
		NETWORK_IO_ERROR,
		ERROR_RECEIVED,
		RESPONSE_RECEIVED,
		TOKEN_EXPIRED
	}
}
