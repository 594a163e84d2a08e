/*
 * Runs a cache-backed download as a background task. doInBackground has CachedRequestPrivate fetch
 * from network and cache, and onPostExecute turns the result into one listener callback. Each
 * constructor only chooses which CachedRequestPrivate form to build, so the request content is
 * fixed at creation. A failure, a cancellation or a cache that isn't working drops the URL's cache
 * entry through DownloadManager.
 */
package it.ixdevex.downloader;

import it.ixdevex.timcloud.util.Utils;

import java.util.Dictionary;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.params.HttpParams;

class CachedRequest extends
		DownloadUserTask<Void, Void, CachedRequest.RequestResult> implements
		RequestInterface {

	enum RequestResult {
		GENERIC_ERROR, NETWORK_IO_ERROR, ERROR_RECEIVED, RESPONSE_RECEIVED, TOKEN_EXPIRED
	}

	private CachedRequestPrivate cachedRequestPrivate;
	private DownloaderListenerInterface listener;
	private static final String LOG_TAG = "CachedRequest";

	public CachedRequest(String url, Header[] httpHeaders,
			HttpParams httpParams, DownloaderListenerInterface listener,
			boolean isContent) {
		cachedRequestPrivate = new CachedRequestPrivate(url, httpHeaders,
				httpParams, isContent);
		this.listener = listener;
	}
	
	public CachedRequest(String url, Header[] httpHeaders,
			HttpParams httpParams, DownloaderListenerInterface listener,
			boolean isContent, String extension) {
		cachedRequestPrivate = new CachedRequestPrivate(url, httpHeaders,
				httpParams, isContent, extension);
		this.listener = listener;
	}

	public CachedRequest(String url, Dictionary<String, String> params,
			Header[] httpHeaders, HttpParams httpParams,
			DownloaderListenerInterface listener, boolean isContent) {
		cachedRequestPrivate = new CachedRequestPrivate(url, params,
				httpHeaders, httpParams, isContent);
		this.listener = listener;

	}

	public CachedRequest(String url, HttpEntity entity,
			Dictionary<String, String> params, Header[] httpHeaders,
			HttpParams httpParams, DownloaderListenerInterface listener,
			boolean isContent) {
		cachedRequestPrivate = new CachedRequestPrivate(url, entity, params,
				httpHeaders, httpParams, isContent);
		this.listener = listener;
	}

	@Override
	public RequestResult doInBackground(Void... params) {

		return cachedRequestPrivate.getFromNetworkAndCache();
	}

	@Override
	public void onPostExecute(RequestResult result) {

		// Runs before the result switch, so even a received response loses its cache entry when
		// the cache isn't working.
		if (!cachedRequestPrivate.isCacheWorking()) {
			try {
				DownloadManager.invalidateCacheForUrl(cachedRequestPrivate
						.getUrl(), null);
			} catch (Exception e) {

			}
		}

		try {
			switch (result) {
			case NETWORK_IO_ERROR:
				DownloadManager.invalidateCacheForUrl(cachedRequestPrivate
						.getUrl(), null);
				listener.networkError(cachedRequestPrivate.getUrl());

				break;
			case RESPONSE_RECEIVED:
				listener.downloadFinished(cachedRequestPrivate.getUrl(),
						cachedRequestPrivate.getCacheFileName());

				break;
			// Covers GENERIC_ERROR, ERROR_RECEIVED and TOKEN_EXPIRED, all reported as
			// downloadFailed.
			default:
				DownloadManager.invalidateCacheForUrl(cachedRequestPrivate
						.getUrl(), null);
				listener.downloadFailed(cachedRequestPrivate.getUrl());

				break;
			}
		} catch (Exception e) {

			// An exception from invalidation or the listener is logged and the streams are closed;
			// super.onPostExecute still runs afterwards.
			Utils.logError(LOG_TAG, "Exception: msg:" + e.getMessage()
					+ " cause:" + e.getCause(), e);
			closeStreams();
		}

		super.onPostExecute(result);
	}

	@Override
	public void onCancelled() {
		try {
			DownloadManager.invalidateCacheForUrl(cachedRequestPrivate
					.getUrl(), null);
		} catch (Exception e) {

		}

		closeStreams();
		super.onCancelled();
	}

	/**
	 * Releases the streams when the object is collected, even if neither abort nor onCancelled
	 * ran.
	 */
	@Override
	protected void finalize() throws Throwable {
		closeStreams();
		super.finalize();
	}

	private void closeStreams() {
		cachedRequestPrivate.closeStream();
	}

	/**
	 * Only closes the streams; unlike DownloadRequest.abort it does not call cancel on the task.
	 */
	@Override
	public void abort() {
		closeStreams();

	}

}
