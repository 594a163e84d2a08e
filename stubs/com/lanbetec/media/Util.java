/* Stand-in for com.lanbetec.media.Util of the 3-D gallery (only rotate). */
package com.lanbetec.media;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class Util {

	public static Bitmap rotate(Bitmap b, int degrees) {
		if (degrees == 0 || b == null)
			return b;
		Matrix m = new Matrix();
		m.setRotate(degrees, b.getWidth() / 2f, b.getHeight() / 2f);
		return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
	}
}
