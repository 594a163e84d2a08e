/*
 * An ImageView that shows one cover image, center-cropped, from the shared GalleryImageSingleton.
 * Only the URL constructor starts loading; the one-argument constructor leaves the view empty.
 */
package it.ixdevex.timcloud.beans;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import it.ixdevex.timcloud.data.GalleryImageSingleton;

import java.util.Observable;
import java.util.Observer;

public class CoverElem extends ImageView implements Observer{

	private String coverUrl;

	public CoverElem(Context context) {
		super(context);
	}

	public CoverElem(Context context, String url) {
		this(context);
		this.coverUrl = url;
		this.downloadUrl();
	}

	private void downloadUrl() {
		setScaleType(ScaleType.CENTER_CROP);
		// Registering before asking means no download can finish unseen; a cover returned at once
		// ends the registration, otherwise update() waits for the matching URL, unregisters and
		// shows that drawable.
		GalleryImageSingleton.getInstance().addObserver(this);
		Drawable draw = GalleryImageSingleton.getInstance().getCover(coverUrl);
		if (draw != null) {
			GalleryImageSingleton.getInstance().deleteObserver(this);
			setImageDrawable(draw);
		}

	}


	@Override
	public void update(Observable observable, Object data) {
		GalleryImageBean obj = (GalleryImageBean) data;
		if (obj.getUrl().equals(coverUrl)) {
			GalleryImageSingleton.getInstance().deleteObserver(this);
			Drawable draw = obj.getDrawable();
			setImageDrawable(draw);
		}

	}

	public String getCoverUrl() {
		return coverUrl;
	}
}
