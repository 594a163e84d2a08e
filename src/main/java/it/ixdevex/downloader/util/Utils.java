package it.ixdevex.downloader.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * File helpers of the HTTP cache: storage check, cache files oldest first, their total size.
 */
public class Utils {

	private static final String TAG = "Downloader";

	/**
	 * @param log true to write the storage state to the log
	 * @return true when external storage is mounted for reading and writing
	 */
	public static boolean isSdPresent(boolean log) {
		String state = Environment.getExternalStorageState();
		if (log) {
			Log.d(TAG, "external storage: " + state);
		}
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Files of the directory, least recently modified first, so the cache can drop them in that
	 * order. A missing directory gives null.
	 */
	public static File[] getSortDirectoryFiles(File directory) {
		File[] files = directory.listFiles();
		if (files != null) {
			Arrays.sort(files, new Comparator<File>() {
				public int compare(File f1, File f2) {
					long m1 = f1.lastModified();
					long m2 = f2.lastModified();
					return m1 < m2 ? -1 : (m1 == m2 ? 0 : 1);
				}
			});
		}
		return files;
	}

	/**
	 * Total length in bytes of the files; null counts as 0.
	 */
	public static long calculateSize(File[] files) {
		long size = 0;
		if (files != null) {
			for (File f : files) {
				size += f.length();
			}
		}
		return size;
	}
}
