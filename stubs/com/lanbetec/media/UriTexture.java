/* Stand-in for com.lanbetec.media.UriTexture of the 3-D gallery: a picture decoded from its address, scaled down to fit. */
package com.lanbetec.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

public class UriTexture {

	/**
	 * cacheId and connectionManager are ignored in this stub, unlike the gallery's UriTexture,
	 * which uses them for its disk cache and HTTP connections.
	 */
	public static Bitmap createFromUri(Context context, String uri, int maxResolutionX, int maxResolutionY,
			long cacheId, Object connectionManager) throws IOException, URISyntaxException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(context, uri, options);
		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) >= maxResolutionX
				&& options.outHeight / (options.inSampleSize * 2) >= maxResolutionY)
			options.inSampleSize *= 2;
		options.inJustDecodeBounds = false;
		return decode(context, uri, options);
	}

	private static Bitmap decode(Context context, String uri, BitmapFactory.Options options) throws IOException, URISyntaxException {
		InputStream in = uri.startsWith("http") ? new URI(uri).toURL().openStream()
				: context.getContentResolver().openInputStream(Uri.parse(uri));
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
}
