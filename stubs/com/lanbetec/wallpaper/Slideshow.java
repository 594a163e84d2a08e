/* Stand-in for com.lanbetec.wallpaper.Slideshow of the 3-D gallery: only its source of pictures. */
package com.lanbetec.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;

public class Slideshow {

	public interface DataSource {
		Bitmap getBitmapForIndex(Context context, int currentSlideshowCounter);
	}
}
