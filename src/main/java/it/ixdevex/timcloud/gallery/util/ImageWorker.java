/*
 * Base class that loads a gallery element's image into a view, answering from ImageCache when
 * possible and otherwise starting a BitmapWorkerTask on the thread pool. The ImageView holds an
 * AsyncDrawable pointing at its current task, and a task only writes its result if it is still the
 * one bound, so recycled views never show stale images. All tasks share one pause lock:
 * setPauseWork(true) makes new work wait before decoding and setPauseWork(false) or
 * setExitTasksEarly releases it. Subclasses supply the task and processBitmap, which runs on a
 * background thread.
 */
package it.ixdevex.timcloud.gallery.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Carica in modo asincrono l'immagine di un elemento della galleria in una ImageView, o in un
 * contenitore con una ImageView e una ProgressBar. Il task e' legato alla ImageView tramite un
 * AsyncDrawable, cosi' una view riciclata annulla il caricamento precedente.
 */
public abstract class ImageWorker {

	private static final int FADE_IN_TIME = 200;

	/**
	 * Stays null, and caching is skipped, until useImageCache is called.
	 */
	protected ImageCache mImageCache;
	protected Resources mResources;
	protected boolean mExitTasksEarly = false;
	private Bitmap mLoadingBitmap;
	private boolean mFadeInBitmap = true;
	private boolean mPauseWork = false;
	private final Object mPauseWorkLock = new Object();
	/**
	 * Tracks started tasks so cancelAllActiveTasks can reach them; tasks remove themselves on
	 * completion or cancellation.
	 */
	private final Set<BitmapWorkerTask> mActiveTasks = Collections.synchronizedSet(new HashSet<BitmapWorkerTask>());

	protected ImageWorker(Context context) {
		mResources = context.getResources();
	}

	/**
	 * Mostra l'immagine di tipo type dell'elemento: subito se e' in memoria, altrimenti con un task.
	 */
	public void loadImage(View view, GenericGalleryElement elem, ItemType type) {
		// The view must be or contain an ImageView; otherwise the calls below throw.
		ImageView imageView = find(view, ImageView.class);
		String url = elem.getImageUrl(type);
		BitmapDrawable value = mImageCache != null ? mImageCache.getBitmapFromMemCache(url) : null;
		if (value != null) {
			// Cancels any download still bound to this view so its work is not wasted before the
			// drawable is replaced.
			cancelWork(imageView);
			imageView.setImageDrawable(value);
			showProgress(view, false);
		} else if (cancelPotentialWork(url, imageView)) {
			BitmapWorkerTask task = getWorkerTask(view, type, elem);
			// Binding the task through the placeholder must happen before execution, because the
			// task's checks for its attached view look for it there.
			imageView.setImageDrawable(new AsyncDrawable(mResources, mLoadingBitmap, task));
			showProgress(view, true);
			// Runs on the UI thread before the task starts, so subclass preparation is complete
			// when doInBackground runs.
			task.preprocessData(elem);
			mActiveTasks.add(task);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	protected abstract BitmapWorkerTask getWorkerTask(View view, ItemType type, GenericGalleryElement elem);

	/**
	 * Produce la bitmap per data (l'indirizzo dell'immagine), nel thread del task.
	 */
	protected abstract Bitmap processBitmap(Object data, BitmapWorkerTask task);

	public void setLoadingImage(int resId) {
		mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
	}

	public void useImageCache(Context context) {
		mImageCache = ImageCache.getCacheInstance(context);
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
		// Also resumes paused tasks, so they wake up, see the exit flag and return without
		// decoding.
		setPauseWork(false);
	}

	/**
	 * Mette in attesa i task (ad esempio mentre la griglia scorre).
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork)
				mPauseWorkLock.notifyAll();
		}
	}

	/**
	 * Le immagini scaricate sono gia' su disco nella cache del DownloadManager: nulla da scrivere.
	 */
	public void flushCache() {
	}

	public void cancelAllActiveTasks() {
		// Iterates a copy, since iterating a synchronizedSet directly requires holding its lock.
		for (BitmapWorkerTask task : new ArrayList<BitmapWorkerTask>(mActiveTasks))
			task.cancel(true);
		mActiveTasks.clear();
	}

	public static void cancelWork(ImageView imageView) {
		BitmapWorkerTask task = getBitmapWorkerTask(imageView);
		if (task != null)
			task.cancel(true);
	}

	/**
	 * false se la view sta gia' caricando lo stesso indirizzo; altrimenti annulla il task vecchio.
	 */
	private static boolean cancelPotentialWork(String url, ImageView imageView) {
		BitmapWorkerTask task = getBitmapWorkerTask(imageView);
		if (task != null) {
			// The running URL is recomputed from the task's own element and type and compared with
			// the new one.
			String taskUrl = task.mElem.getImageUrl(task.mType);
			if (taskUrl != null && taskUrl.equals(url))
				return false;
			task.cancel(true);
		}
		return true;
	}

	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null && imageView.getDrawable() instanceof AsyncDrawable)
			return ((AsyncDrawable) imageView.getDrawable()).getBitmapWorkerTask();
		return null;
	}

	/**
	 * La view stessa se e' del tipo cercato, altrimenti la prima fra i suoi discendenti.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		// Depth-first search in child order, returning the first match; a null view yields null.
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static void showProgress(View view, boolean show) {
		ProgressBar progress = find(view, ProgressBar.class);
		if (progress != null)
			progress.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void setImageDrawable(ImageView imageView, Drawable drawable) {
		if (mFadeInBitmap) {
			// Cross-fades from a first layer into the bitmap over FADE_IN_TIME milliseconds.
			TransitionDrawable td = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(android.R.color.transparent), drawable });
			imageView.setImageDrawable(td);
			td.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageDrawable(drawable);
		}
	}

	/**
	 * Segnaposto che ricorda il task che sta caricando l'immagine della sua ImageView.
	 */
	public static class AsyncDrawable extends BitmapDrawable {
		/**
		 * Weak so the placeholder left in the view does not keep a finished task alive.
		 */
		private final WeakReference<BitmapWorkerTask> mTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
			super(res, bitmap);
			mTaskReference = new WeakReference<BitmapWorkerTask>(task);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return mTaskReference.get();
		}
	}

	/**
	 * Scarica e decodifica l'immagine di un elemento e la mette nella sua view.
	 */
	public class BitmapWorkerTask extends AsyncTask<Void, Void, BitmapDrawable> {
		/** L'elemento caricato (per UploadListElemFetcher un UploadListElem). */
		public Object data;
		/**
		 * Weak so a pending task does not keep a detached view alive; once it is collected the
		 * task sees no attached view and does nothing.
		 */
		private final WeakReference<View> mViewReference;
		private final ItemType mType;
		private final GenericGalleryElement mElem;

		public BitmapWorkerTask(View view, ItemType type, GenericGalleryElement elem) {
			mViewReference = new WeakReference<View>(view);
			mType = type;
			mElem = elem;
			data = elem;
		}

		/**
		 * Preparazione nel thread della UI, prima dell'avvio.
		 */
		protected void preprocessData(GenericGalleryElement elem) {
		}

		@Override
		protected BitmapDrawable doInBackground(Void... params) {
			// Read before waiting so the pause does not delay computing it.
			String url = mElem.getImageUrl(mType);
			synchronized (mPauseWorkLock) {
				// cancel(true) interrupts the thread; the interruption is swallowed, but
				// isCancelled is then true and the loop ends.
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			Bitmap bitmap = null;
			// Each check skips the decode: no URL, cancelled, view rebound to another task, or
			// exiting early.
			if (url != null && !isCancelled() && getAttachedImageView() != null && !mExitTasksEarly)
				bitmap = processBitmap(url, this);
			if (bitmap == null)
				return null;
			BitmapDrawable drawable = new BitmapDrawable(mResources, bitmap);
			if (mImageCache != null)
				mImageCache.addBitmapToCache(url, drawable);
			return drawable;
		}

		@Override
		protected void onPostExecute(BitmapDrawable value) {
			// Removed first so the set does not keep the task when the early return below is
			// taken.
			mActiveTasks.remove(this);
			ImageView imageView = getAttachedImageView();
			if (imageView == null || isCancelled() || mExitTasksEarly)
				return;
			// With no bitmap the loading image stays in place but the progress bar is still
			// hidden.
			if (value != null)
				setImageDrawable(imageView, value);
			showProgress(mViewReference.get(), false);
		}

		@Override
		protected void onCancelled(BitmapDrawable value) {
			mActiveTasks.remove(this);
			synchronized (mPauseWorkLock) {
				// Wakes every task waiting on the pause lock so each re-checks its own state.
				mPauseWorkLock.notifyAll();
			}
		}

		/**
		 * La ImageView della view, se e' ancora legata a questo task.
		 */
		public ImageView getAttachedImageView() {
			ImageView imageView = find(mViewReference.get(), ImageView.class);
			// Identity test: after a view is recycled for another URL, its drawable points at the
			// newer task, so this older task gets null and drops its result.
			return getBitmapWorkerTask(imageView) == this ? imageView : null;
		}
	}

	/**
	 * Esito di un download singolo (downloadImage).
	 */
	public interface IDownloadFetcherListener {
		/**
		 * Called on the UI thread with the decoded image.
		 */
		void imageRetrieved(Bitmap bitmap);

		/**
		 * Called on the UI thread when no image could be produced, including when the element has
		 * no URL.
		 */
		void errorImageDownload();
	}
}
