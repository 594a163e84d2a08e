/*
 * Views that take a single image, or a contact photo, as a bitmap.
 */
package it.ixdevex.timcloud.view;

import android.graphics.Bitmap;

public interface ImageUpdatableViewInterface {

	public void updateImage(Bitmap photo);
	public void updateContact(Bitmap photoContatto);
	public void invalidate();
}
