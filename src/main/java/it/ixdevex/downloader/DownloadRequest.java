/*
 * Runs a plain network request as a background task through DownloadRequestPrivate and hands the
 * HttpResponse, not a cache file, to the listener's downloadFinished.
 */
package it.ixdevex.downloader;

import org.apache.http.Header;
import org.apache.http.params.HttpParams;

class DownloadRequest extends DownloadUserTask<Void, Void, DownloadRequest.RequestResult> implements RequestInterface {

	enum RequestResult {
		GENERIC_ERROR,
		NETWORK_IO_ERROR,
		ERROR_RECEIVED,
		RESPONSE_RECEIVED,
		TOKEN_EXPIRED,
		SOCKET_TIMEOUT
	
	}

	private DownloadRequestPrivate req;
	private DownloaderListenerInterface listener;

	public DownloadRequest(String url, Header[] httpHeaders, HttpParams httpParams, DownloaderListenerInterface listener, boolean isContent) {
		req = new DownloadRequestPrivate(url, httpHeaders, httpParams, isContent);
		this.listener = listener;
	}

	public DownloadRequest(String url, String body, Header[] httpHeaders, HttpParams httpParams, DownloaderListenerInterface listener, boolean isContent) {
		req = new DownloadRequestPrivate(url, body, httpHeaders, httpParams, isContent);
		this.listener = listener;
	}



	@Override
	public RequestResult doInBackground(Void... params) {

		return req.getFromNetwork();
	}

	@Override
	public void onPostExecute(RequestResult result) {


		// Listener exceptions are swallowed so that super.onPostExecute still runs.
		try {
			switch (result) {
			case NETWORK_IO_ERROR:				
				listener.networkError(req.getUrl());
				break;
			case RESPONSE_RECEIVED:				
				listener.downloadFinished(req.getUrl(), req.getResponse());				
				break;
			// GENERIC_ERROR, ERROR_RECEIVED, TOKEN_EXPIRED and SOCKET_TIMEOUT all land here, so a
			// timeout is reported as downloadFailed, not networkError.
			default:				
				listener.downloadFailed(req.getUrl());			
				break;
			}
		} catch (Exception e) {
		}

		super.onPostExecute(result);
	}

	@Override
	public void onCancelled() {
		req.abort();
		super.onCancelled();
	}

	/**
	 * Cancels the task with interruption; onCancelled then aborts the underlying HTTP request.
	 */
	@Override
	public void abort() {
		try {
			this.cancel(true);
		} catch (Exception e) {
		}

	}
}
