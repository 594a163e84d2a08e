/*
 * Callbacks for request outcomes: CachedRequest reports a cache file name and DownloadRequest
 * reports an HttpResponse, while failures go to networkError or downloadFailed.
 */
package it.ixdevex.downloader;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public interface DownloaderListenerInterface {
	
	public void downloadFinished(String url, String cacheFile);
	public void downloadFinished(String url, HttpResponse response);
	public void downloadSuccess(Header[] headers);
	public void networkError(String url);
	public void downloadFailed(String url);
	public void bytesArrived(String url, long arrived);
}
