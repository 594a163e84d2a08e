/*
 * Wraps each BitmapFactory decode overload so that running out of memory triggers cleanup and a
 * retry instead of failing at once. Every public method captures its arguments in an anonymous
 * BitmapRetriever and hands it to getBitmap. getBitmap runs the decode and, on OutOfMemoryError,
 * calls MemorySaver.clearMemory and tries again, up to MAX_RETRY attempts in all. Results pass
 * back unchanged, including the null BitmapFactory returns for undecodable input.
 */
package it.ixdevex.timcloud.uploader.memorymanagement;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.TypedValue;

import it.ixdevex.timcloud.util.Utils;

import java.io.FileDescriptor;
import java.io.InputStream;

public class TimCloudBitmapFactory {

	private final static String LOG_TAG = "TimCloudBitmapFactory";
	/**
	 * Total decode attempts, not extra retries: with 3, a decode is tried three times with two
	 * cleanups between them.
	 */
	private final static int MAX_RETRY = 3;
	
	/**
	 * Defers the actual decode so getBitmap can run it again after freeing memory; the captured
	 * final arguments are reused unchanged on each attempt.
	 */
	private interface BitmapRetriever {
		public Bitmap getBitmap();
	}
	
	/**
	 * @see BitmapFactory#decodeByteArray(byte[], int, int, android.graphics.BitmapFactory.Options)
	 */
	public static Bitmap decodeByteArray (
			final byte[] data,
			final int offset,
			final int length,
			final BitmapFactory.Options opts) {

		BitmapRetriever bitmapRetriever = new BitmapRetriever() {

			@Override
			public Bitmap getBitmap() {
				return BitmapFactory.decodeByteArray(data, offset, length, opts);
			}
		};

		return getBitmap(bitmapRetriever);
	}

	/**
	 * @see BitmapFactory#decodeByteArray(byte[], int, int)
	 */
	public static Bitmap decodeByteArray (final byte[] data, final int offset, final int length) {

		BitmapRetriever bitmapRetriever = new BitmapRetriever() {

			@Override
			public Bitmap getBitmap() {
				return BitmapFactory.decodeByteArray(data, offset, length);
			}
		};

		return getBitmap(bitmapRetriever);
	}

	/**
	 * 
	 * @see BitmapFactory#decodeFile(String)
	 */
	public static Bitmap decodeFile (final String pathName) {

		BitmapRetriever bitmapRetriever = new BitmapRetriever() {

			@Override
			public Bitmap getBitmap() {
				return BitmapFactory.decodeFile(pathName);
			}
		};

		return getBitmap(bitmapRetriever);
	}

	/**
	 * 
	 * @see BitmapFactory#decodeFile(String, android.graphics.BitmapFactory.Options)
	 */
	public static Bitmap decodeFile (final String pathName, final BitmapFactory.Options opts) {

		BitmapRetriever bitmapRetriever = new BitmapRetriever() {

			@Override
			public Bitmap getBitmap() {
				return BitmapFactory.decodeFile(pathName, opts);
			}
		};

		return getBitmap(bitmapRetriever);
	}

	/**
	 * @see BitmapFactory#decodeFileDescriptor(FileDescriptor)
	 */
	public static Bitmap decodeFileDescriptor (final FileDescriptor fd) {

		BitmapRetriever bitmapRetriever = new BitmapRetriever() {

			@Override
			public Bitmap getBitmap() {
				return BitmapFactory.decodeFileDescriptor(fd);
			}
		};

		return getBitmap(bitmapRetriever);
	}

	/**
	 * @see BitmapFactory#decodeFileDescriptor(FileDescriptor, Rect, android.graphics.BitmapFactory.Options)
	 */
	public static Bitmap decodeFileDescriptor (final FileDescriptor fd, final Rect outPadding, final BitmapFactory.Options opts) {

		BitmapRetriever bitmapRetriever = new BitmapRetriever() {

			@Override
			public Bitmap getBitmap() {
				return BitmapFactory.decodeFileDescriptor(fd, outPadding, opts);
			}
		};

		return getBitmap(bitmapRetriever);
	}

	/**
	 * @see BitmapFactory#decodeResource(Resources, int, android.graphics.BitmapFactory.Options)
	 */
	public static Bitmap decodeResource (final Resources res, final int id, final BitmapFactory.Options opts) {

		BitmapRetriever bitmapRetriever = new BitmapRetriever() {

			@Override
			public Bitmap getBitmap() {
				return BitmapFactory.decodeResource(res, id, opts);
			}
		};

		return getBitmap(bitmapRetriever);
	}

	/**
	 * @see BitmapFactory#decodeResource(Resources, int)
	 */
	public static Bitmap decodeResource (final Resources res, final int id) {

		BitmapRetriever bitmapRetriever = new BitmapRetriever() {

			@Override
			public Bitmap getBitmap() {
				return BitmapFactory.decodeResource(res, id);
			}
		};

		return getBitmap(bitmapRetriever);
	}

	/**
	 * @see BitmapFactory#decodeResourceStream(Resources, TypedValue, InputStream, Rect, android.graphics.BitmapFactory.Options)
	 */
	public static Bitmap decodeResourceStream (final Resources res, final TypedValue value, final InputStream is, final Rect pad,
			final BitmapFactory.Options opts) {

		BitmapRetriever bitmapRetriever = new BitmapRetriever() {

			@Override
			public Bitmap getBitmap() {
				return BitmapFactory.decodeResourceStream(res, value, is, pad, opts);
			}
		};

		return getBitmap(bitmapRetriever);
	}

	/**
	 * @see BitmapFactory#decodeStream(InputStream)
	 */
	public static Bitmap decodeStream (final InputStream is) {

		BitmapRetriever bitmapRetriever = new BitmapRetriever() {

			@Override
			public Bitmap getBitmap() {
				return BitmapFactory.decodeStream(is);
			}
		};

		return getBitmap(bitmapRetriever);
	}

	/**
	 * @see BitmapFactory#decodeStream(InputStream, Rect, android.graphics.BitmapFactory.Options)
	 */
	public static Bitmap decodeStream (final InputStream is, final Rect outPadding, final BitmapFactory.Options opts) {

		BitmapRetriever bitmapRetriever = new BitmapRetriever() {

			@Override
			public Bitmap getBitmap() {
				return BitmapFactory.decodeStream(is, outPadding, opts);
			}
		};

		return getBitmap(bitmapRetriever);
	}

	/**
	 * With MAX_RETRY 3: the attempt at retryCount 0 fails, the count becomes 1 and memory is
	 * cleared; the attempt at 1 fails, the count becomes 2 and memory is cleared again; the
	 * attempt at 2 fails, the count becomes 3 and the same error is rethrown. A successful attempt
	 * breaks out at once. Only OutOfMemoryError is caught; other errors and runtime exceptions
	 * from the decode propagate on the first attempt.
	 */
	private static Bitmap getBitmap(BitmapRetriever bitmapRetriever){
		Bitmap result = null;
		int retryCount = 0;
		while(retryCount < MAX_RETRY){
			try{

				result = bitmapRetriever.getBitmap();
				break;

			}catch(OutOfMemoryError oue){
				Utils.logError(LOG_TAG, "Out of memory error while decoding bitmap at retry " + retryCount, oue);
				retryCount ++;

				// Rethrowing here, rather than letting the loop end, keeps exhausted retries from
				// ever being reported as a null result.
				if(retryCount >= MAX_RETRY){
					Utils.log(LOG_TAG, "Retry count finished - Exception to upper layer");
					throw oue;
				}else{
					Utils.log(LOG_TAG, "Calling MemorySaver");
					// Clears the shared gallery caches and runs every MemorySaver listener
					// synchronously on this decoding thread before the next attempt.
					MemorySaver.getInstance().clearMemory();
					Utils.log(LOG_TAG, "MemorySaver called");
				}
			}
		}

		return result;
	}

}
