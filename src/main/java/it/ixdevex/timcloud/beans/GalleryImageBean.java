/*
 * Pairs an image URL with its Drawable; both are set once in the constructor and are only read
 * afterward.
 */
package it.ixdevex.timcloud.beans;

import android.graphics.drawable.Drawable;

public class GalleryImageBean {

	private String url;
	private Drawable drawable;
	
	public GalleryImageBean(String url, Drawable img) {
		super();
		this.url = url;
		this.drawable = img;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public String getUrl() {
		return url;
	}

}
