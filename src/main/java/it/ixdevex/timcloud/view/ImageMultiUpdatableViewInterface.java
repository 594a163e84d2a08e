/*
 * Views that take an image by index and URL, or a contact photo by URL.
 */
package it.ixdevex.timcloud.view;

import android.graphics.Bitmap;

public interface ImageMultiUpdatableViewInterface {

	public void updateImage(Bitmap photo, int idx, String url);
	public void updateContact(Bitmap photoContatto, String url);
	public void invalidate();
}
