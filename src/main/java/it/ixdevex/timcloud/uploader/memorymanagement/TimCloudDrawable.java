/*
 * Applies the same out-of-memory retry wrapper as TimCloudBitmapFactory to the Drawable factory
 * methods. Each public method wraps its Drawable.createFrom call in a DrawableRetriever and passes
 * it to getDrawable. getDrawable retries up to MAX_RETRY attempts, calling MemorySaver.clearMemory
 * between failed attempts and rethrowing the last OutOfMemoryError. A null returned by Drawable
 * for unreadable input is passed through without a retry.
 */
package it.ixdevex.timcloud.uploader.memorymanagement;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import it.ixdevex.timcloud.util.Utils;

import java.io.InputStream;

public class TimCloudDrawable {

	private final static String LOG_TAG = "TimCloudDrawable";
	/**
	 * Counts total attempts, three here, with a memory cleanup after each of the first two
	 * failures.
	 */
	private final static int MAX_RETRY = 3;

	/**
	 * Defers creation so getDrawable can run the same captured call again after memory has been
	 * freed.
	 */
	private interface DrawableRetriever {
		public Drawable getDrawable();
	}

	/**
	 * @see Drawable#createFromPath(String)
	 */
	public static Drawable createFromPath (final String pathName) {

		DrawableRetriever drawableRetriever = new DrawableRetriever() {

			@Override
			public Drawable getDrawable() {
				return Drawable.createFromPath(pathName);
			}
		};

		return getDrawable(drawableRetriever);
	}

	/**
	 * @see Drawable#createFromResourceStream(Resources, TypedValue, InputStream, String, android.graphics.BitmapFactory.Options)
	 */
	public static Drawable createFromResourceStream (final Resources res, final TypedValue value, final InputStream is, final String srcName,
			final BitmapFactory.Options opts) {

		DrawableRetriever drawableRetriever = new DrawableRetriever() {

			@Override
			public Drawable getDrawable() {
				return Drawable.createFromResourceStream(res, value, is, srcName, opts);
			}
		};

		return getDrawable(drawableRetriever);
	}

	/**
	 * @see Drawable#createFromResourceStream(Resources, TypedValue, InputStream, String)
	 */
	public static Drawable createFromResourceStream (final Resources res, final TypedValue value, final InputStream is, final String srcName) {

		DrawableRetriever drawableRetriever = new DrawableRetriever() {

			@Override
			public Drawable getDrawable() {
				return Drawable.createFromResourceStream(res, value, is, srcName);
			}
		};

		return getDrawable(drawableRetriever);
	}

	/**
	 * @see Drawable#createFromStream(InputStream, String)
	 */
	public static Drawable createFromStream (final InputStream is, final String srcName) {

		DrawableRetriever drawableRetriever = new DrawableRetriever() {

			@Override
			public Drawable getDrawable() {
				return Drawable.createFromStream(is, srcName);
			}
		};

		return getDrawable(drawableRetriever);
	}

	/**
	 * Only OutOfMemoryError triggers a retry. After the third failure the loop rethrows instead of
	 * falling through, so a returned null always comes from the Drawable call itself.
	 */
	private static Drawable getDrawable(DrawableRetriever bitmapRetriever){
		Drawable result = null;
		int retryCount = 0;
		while(retryCount < MAX_RETRY){
			try{

				result = bitmapRetriever.getDrawable();
				break;

			}catch(OutOfMemoryError oue){
				Utils.logError(LOG_TAG, "Out of memory error while creating drawable at retry " + retryCount, oue);
				retryCount ++;

				if(retryCount >= MAX_RETRY){
					Utils.log(LOG_TAG, "Retry count finished - Exception to upper layer");
					throw oue;
				}else{
					Utils.log(LOG_TAG, "Calling MemorySaver");
					// Runs synchronously: gallery caches and all MemorySaver listeners are cleared
					// on this thread before the next attempt.
					MemorySaver.getInstance().clearMemory();
					Utils.log(LOG_TAG, "MemorySaver called");
				}
			}
		}

		return result;
	}

}
