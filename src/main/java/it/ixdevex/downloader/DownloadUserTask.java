package it.ixdevex.downloader;

import it.ixdevex.timcloud.util.UserTask;

/**
 * Base of the downloader's requests (CachedRequest, DownloadRequest, StreamedAndCachedRequest):
 * the app's UserTask, so a request runs its network work in the background and reports to its
 * listener on the main looper.
 */
public abstract class DownloadUserTask<Params, Progress, Result> extends UserTask<Params, Progress, Result> {
}
