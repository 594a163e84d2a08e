/*
 * Stand-in for com.lanbetec.media.DiskCache of the 3-D gallery: a named folder of the app's
 * cache on external storage ("" names the whole cache).
 */
package com.lanbetec.media;

import android.os.Environment;

import java.io.File;

public class DiskCache {

	private final String mName;

	public DiskCache(String name) {
		mName = name;
	}

	public void deleteAll() {
		delete(new File(Environment.getExternalStorageDirectory(), "Android/data/it.ixdevex.timcloud/cache/" + mName));
	}

	private static void delete(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				delete(f);
				f.delete();
			}
		}
	}
}
