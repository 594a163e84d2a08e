/*
 * Image view that meets ImageUpdatableViewInterface by showing each delivered photo directly.
 * Contact photos are not shown.
 */
package it.ixdevex.timcloud.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import it.ixdevex.timcloud.beans.DirectoryElem;

public class UpdatableImageView extends ImageView implements ImageUpdatableViewInterface {

	
	public UpdatableImageView(Context context, DirectoryElem dir) {
	        super(context);
	}

	public UpdatableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public UpdatableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Replaces the displayed bitmap with the delivered one.
	 */
	@Override
	public void updateImage(Bitmap photo) {
		setImageBitmap(photo);
	}

	@Override
	public void updateContact(Bitmap photoContatto) {
	}

}
