/*
 * Concrete ImageWorker whose processBitmap turns an image URL into a Bitmap scaled down near a
 * target size. A download first looks for a file already in the DownloadManager cache, then
 * downloads into that cache, and only falls back to an uncached HTTP request if no file results.
 * Decoding takes two passes, one reading just the bounds to pick a power-of-two sample size and
 * one decoding at that size. downloadImage runs the same pipeline outside any view and reports to
 * the listener given to the constructor.
 */
package it.ixdevex.timcloud.gallery.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.util.Utils;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * ImageWorker che scarica dal server le miniature e le immagini della galleria tramite il
 * DownloadManager (gli indirizzi relativi diventano base dei contenuti + token + percorso) e le
 * decodifica ridotte alla dimensione richiesta.
 */
public class ImageFetcher extends ImageWorker {

	private static final String TAG = "ImageFetcher";

	/**
	 * Target size for downscaling; zero or negative in either dimension turns sampling off.
	 */
	protected int mImageWidth;
	protected int mImageHeight;
	/**
	 * Set only by the three-argument constructor and used only by downloadImage.
	 */
	private IDownloadFetcherListener mDownloadListener;

	public ImageFetcher(Context context, int imageWidth, int imageHeight) {
		super(context);
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
	}

	public ImageFetcher(Context context, int imageSize) {
		this(context, imageSize, imageSize);
	}

	public ImageFetcher(Context context, int imageSize, IDownloadFetcherListener listener) {
		this(context, imageSize);
		mDownloadListener = listener;
	}

	public void setImageSize(int size) {
		mImageWidth = size;
		// Affects only decodes started after the call.
		mImageHeight = size;
	}

	@Override
	protected BitmapWorkerTask getWorkerTask(View view, ItemType type, GenericGalleryElement elem) {
		return new BitmapWorkerTask(view, type, elem);
	}

	@Override
	protected Bitmap processBitmap(Object data, BitmapWorkerTask task) {
		// The data is the URL string that BitmapWorkerTask.doInBackground passes in.
		return downloadBitmap((String) data);
	}

	/**
	 * Scarica l'immagine intera dell'elemento e la passa al listener del costruttore.
	 */
	public void downloadImage(final FileElem elem) {
		// Runs on the shared thread pool so it is not queued behind the serial AsyncTask executor;
		// the result is delivered on the UI thread.
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				String url = elem.getImageUrl(ItemType.DETAIL);
				// No task is passed, so nothing here checks for pause or cancellation.
				return url == null ? null : processBitmap(url, null);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null)
					mDownloadListener.imageRetrieved(bitmap);
				else
					mDownloadListener.errorImageDownload();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Prima la copia nella cache del DownloadManager, poi la rete (salvando in cache se c'e').
	 */
	private Bitmap downloadBitmap(String url) {
		try {
			File file = DownloadManager.getContentFromCacheNullIfAny(url);
			if (file == null && DownloadManager.isCacheAvailable())
				file = DownloadManager.downloadAndCacheSync(url, null, null, null);
			if (file != null)
				return decode(file.getAbsolutePath(), null);
			HttpResponse response = DownloadManager.downloadSync(url, null, null);
			// Any status other than 200 gives null; any exception is caught below and also gives
			// null.
			if (response.getStatusLine().getStatusCode() == 200)
				return decode(null, EntityUtils.toByteArray(response.getEntity()));
		} catch (Exception e) {
			Utils.logError(TAG, "Errore nel download di " + url, e);
		}
		return null;
	}

	/**
	 * Decodifica dal file o dai byte, campionando in modo che l'immagine resti almeno grande
	 * quanto la dimensione richiesta.
	 */
	private Bitmap decode(String path, byte[] bytes) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(path, bytes, options);
		int sample = 1;
		// Doubles the sample while halving again would stay at or above the target. Example:
		// 4000×3000 to 500×500 passes at 2 (2000×1500) and 4 (1000×750), fails at 8 (500×375 < 500
		// high), so sample is 4 and the output is 1000×750.
		while (mImageWidth > 0 && mImageHeight > 0 && options.outWidth / (sample * 2) >= mImageWidth
				&& options.outHeight / (sample * 2) >= mImageHeight)
			sample *= 2;
		options.inSampleSize = sample;
		options.inJustDecodeBounds = false;
		return decode(path, bytes, options);
	}

	private static Bitmap decode(String path, byte[] bytes, BitmapFactory.Options options) {
		// Exactly one source is used: the file path when set, otherwise the byte array.
		return path != null ? BitmapFactory.decodeFile(path, options)
				: BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}
}
