/*
 * Runs one background job per instance: execute calls onPreExecute and submits a FutureTask
 * wrapping doInBackground to a shared cached pool. When the future completes, done posts finish to
 * the main looper, which calls onPostExecute or onCancelled and marks the task FINISHED. The
 * cancelled flag, the status and the params array are the state shared between the calling thread,
 * the pool thread and the main looper.
 */
package it.ixdevex.timcloud.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Task asincrono dell'applicazione, sul modello di AsyncTask: onPreExecute gira nel thread che
 * chiama execute, doInBackground su un thread del pool, onProgressUpdate, onPostExecute e
 * onCancelled sul main looper. Un task si esegue una sola volta.
 */
public abstract class UserTask<Params, Progress, Result> {

	/**
	 * PENDING until execute, RUNNING until finish has run its callback, then FINISHED.
	 */
	public enum Status {
		PENDING, RUNNING, FINISHED
	}

	/**
	 * Threads are made on demand: a task may block on another one (UploadTask waits in get() for
	 * VerifyOpidTask), which a fixed-size pool could deadlock.
	 */
	private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "UserTask #" + mCount.getAndIncrement());
			// Daemon threads do not keep the JVM alive once the other threads have ended.
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * Bound to the main looper at construction, so callbacks land there whatever thread created
	 * the task.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final AtomicBoolean mCancelled = new AtomicBoolean();
	private final FutureTask<Result> mFuture;
	/**
	 * Volatile because it is written on the calling thread and the main thread and can be read
	 * from any thread through getStatus.
	 */
	private volatile Status mStatus = Status.PENDING;
	private Params[] mParams;

	public UserTask() {
		mFuture = new FutureTask<Result>(new Callable<Result>() {
			public Result call() throws Exception {
				// Lowers only the priority of the pool thread running this job.
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				return doInBackground(mParams);
			}
		}) {
			@Override
			protected void done() {
				Result result = null;
				try {
					// Does not block, because done runs only after the future has completed.
					result = get();
				} catch (CancellationException e) {
					// finish() calls onCancelled
				} catch (InterruptedException e) {
					// finish() calls onCancelled
				} catch (ExecutionException e) {
					// An exception from doInBackground escapes on the pool thread and finish is
					// never posted, so neither onPostExecute nor onCancelled runs and the status
					// stays RUNNING.
					throw new RuntimeException("Errore durante doInBackground()", e.getCause());
				}
				final Result r = result;
				mHandler.post(new Runnable() {
					public void run() {
						finish(r);
					}
				});
			}
		};
	}

	/**
	 * Starts the task and returns it, so callers can cast back to their subclass.
	 * 
	 * @throws IllegalStateException if the task is running or has already run
	 */
	public final UserTask<Params, Progress, Result> execute(Params... params) {
		// Makes each instance single-use: a second call throws, even after FINISHED.
		if (mStatus != Status.PENDING) {
			throw new IllegalStateException("Il task e' gia' stato eseguito: " + mStatus);
		}
		mStatus = Status.RUNNING;
		// onPreExecute runs before the params are stored and before submission, so it always
		// precedes doInBackground.
		onPreExecute();
		mParams = params;
		sExecutor.execute(mFuture);
		return this;
	}

	public abstract Result doInBackground(Params... params);

	public void onPreExecute() {
	}

	public void onProgressUpdate(Progress... values) {
	}

	public void onPostExecute(Result result) {
	}

	public void onCancelled() {
	}

	/**
	 * Called from doInBackground: the values reach onProgressUpdate on the main looper, unless
	 * the task has been cancelled.
	 */
	protected final void publishProgress(final Progress... values) {
		if (!isCancelled()) {
			mHandler.post(new Runnable() {
				public void run() {
					onProgressUpdate(values);
				}
			});
		}
	}

	/**
	 * After a cancel, onCancelled runs instead of onPostExecute, even when doInBackground had
	 * already finished. Returns false when the background work could not be cancelled.
	 */
	public boolean cancel(boolean mayInterruptIfRunning) {
		// The flag is set before the future is cancelled so that finish, posted from done, already
		// sees it.
		mCancelled.set(true);
		return mFuture.cancel(mayInterruptIfRunning);
	}

	public final boolean isCancelled() {
		return mCancelled.get();
	}

	/**
	 * Waits for doInBackground and returns its result. Must not be called on the main thread.
	 */
	public final Result get() throws InterruptedException, ExecutionException {
		return mFuture.get();
	}

	public final Status getStatus() {
		return mStatus;
	}

	/**
	 * Chooses the callback from the flag alone; FINISHED is set only after the callback returns.
	 */
	private void finish(Result result) {
		if (isCancelled()) {
			onCancelled();
		} else {
			onPostExecute(result);
		}
		mStatus = Status.FINISHED;
	}
}
