/* Stand-in for com.lanbetec.media.AdaptiveBackgroundTexture of the 3-D gallery: a picture blurred into a background. */
package com.lanbetec.media;

import android.graphics.Bitmap;

public class AdaptiveBackgroundTexture {

	private final Bitmap mSource;
	private final int mWidth;
	private final int mHeight;

	public AdaptiveBackgroundTexture(Bitmap source, int width, int height) {
		mSource = source;
		mWidth = width;
		mHeight = height;
	}

	/** The picture scaled down to a sixteenth and back up to width x height, so it comes out blurred. */
	public Bitmap load(RenderView view) {
		Bitmap small = Bitmap.createScaledBitmap(mSource, Math.max(1, mWidth / 16), Math.max(1, mHeight / 16), true);
		return Bitmap.createScaledBitmap(small, mWidth, mHeight, true);
	}
}
