/* Stand-in for com.lanbetec.media.GridLayer, a layer of the 3-D gallery's renderer, which is not rebuilt: it draws nothing. */
package com.lanbetec.media;

import android.content.Context;
import android.graphics.Bitmap;

public class GridLayer {

	public GridLayer(Context context, int itemWidth, int itemHeight, GridLayoutInterface layoutInterface,
			RenderView view, String userId, boolean background, boolean random, boolean search) {
	}

	public void setBgBitmap(Bitmap bitmap, String url) {
	}

	public void shutdown() {
	}
}
