/* Stand-in for com.lanbetec.cache.CacheService of the 3-D gallery: the list of the device's images. */
package com.lanbetec.cache;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

public class CacheService {

	public static final String BASE_CONTENT_STRING_IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/";

	public static ImageList getImageList(Context context) {
		ImageList list = new ImageList();
		Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION }, null, null, null);
		if (c != null) {
			try {
				int n = c.getCount();
				if (n > 0) {
					list.ids = new long[n];
					list.thumbids = new long[n];
					list.orientation = new int[n];
					for (int i = 0; c.moveToNext(); i++) {
						list.ids[i] = list.thumbids[i] = c.getLong(0);
						list.orientation[i] = c.getInt(1);
					}
				}
			} finally {
				c.close();
			}
		}
		return list;
	}
}
