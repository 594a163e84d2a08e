/*
 * Tablet tile showing a title and one or two pictures for a FileElem, with the pictures taken from
 * GalleryImageSingleton. setData picks URLs by type, registers as an observer and sets count to
 * the number of pictures still awaited. Pictures already cached are applied at once; later ones
 * arrive through update. Each applied picture lowers count, and the tile deregisters when count
 * reaches zero. setType must come before setData, because the URL choice and the count depend on
 * it.
 */
package it.ixdevex.timcloud.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.beans.GalleryImageBean;
import it.ixdevex.timcloud.data.GalleryImageSingleton;

import java.util.Observable;
import java.util.Observer;

public class TabletMyCloudView extends LinearLayout implements Observer {
	public static final int TYPE_DOC = 0;
	public static final int TYPE_PHOTO1 = 1;
	public static final int TYPE_PHOTO2 = 2;
	public static final int TYPE_VIDEO = 3;
	public static final int TYPE_MUSIC = 4;
	private ImageView iv1;
	private ImageView iv2;
	private String url1;
	private String url2;
	private int type;
	private int count = 0;

	public TabletMyCloudView(Context context) {
		super(context);
	}

	public TabletMyCloudView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabletMyCloudView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Null drawables are skipped without touching count. url1 is tested first, so a key equal to
	 * both URLs fills only iv1. The drawable must be a BitmapDrawable for the cast.
	 */
	public void update(Observable observable, Object data) {
		GalleryImageBean bean = (GalleryImageBean) data;
		String key = bean.getUrl();
		Drawable d = bean.getDrawable();
		if (d == null)
			return;
		if (key != null && key.equals(url1)) {
			Bitmap b = ((BitmapDrawable) d).getBitmap();
			iv1.setImageBitmap(b);
			count--;
			if(count == 0)
				GalleryImageSingleton.getInstance().deleteObserver(this);
		} else if (key != null && key.equals(url2)) {
			Bitmap b = ((BitmapDrawable) d).getBitmap();
			iv2.setImageBitmap(b);
			count--;
			if(count == 0)
				GalleryImageSingleton.getInstance().deleteObserver(this);
		}
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setData(FileElem item) {
		if (item != null) {
			String tit = item.getAlbumTitle();
			TextView info = (TextView) findViewById(R.id.commento);
			// Capitalises the first letter, so "holiday" becomes "Holiday"; the title needs at
			// least one character.
			info.setText(tit.substring(0, 1).toUpperCase() + tit.substring(1));
			iv1 = (ImageView) findViewById(R.id.picture_1);
			iv2 = (ImageView) findViewById(R.id.picture_2);

			if (type != TYPE_MUSIC) {
				url1 = item.getThumbnail();
			} else {
				// The default album uses a bundled drawable and leaves url1 null, so no picture is
				// awaited for it.
				if(tit != null && tit.equalsIgnoreCase(getContext().getString(R.string.default_music_name)))	{
					iv1.setImageResource(R.drawable.music_thumb_default);
					url1 = null;
				}	else
					url1 = item.getAlbumThumb();
			}
			if (type == TYPE_PHOTO1 || type == TYPE_PHOTO2)
				url2 = item.getAlbumThumb();

			GalleryImageSingleton.getInstance().addObserver(this);
			// The two photo types wait for two pictures when their URLs differ; all other types
			// wait for one. An unset url1 is not awaited.
			if (type > TYPE_DOC && type < TYPE_VIDEO && url2 != null && !url2.equals(url1))
				count = 2;
			else
				count = 1;
			// Example: TYPE_PHOTO1 with distinct URLs "x" and "y" starts at 2. If "x" is already
			// cached, count drops to 1 below, and the update for "y" brings it to 0 and
			// deregisters.
			if (url1 == null && --count == 0)
				GalleryImageSingleton.getInstance().deleteObserver(this);
			Drawable d1 = GalleryImageSingleton.getInstance().getCover(url1);
			if (d1 != null) {
				Bitmap b = ((BitmapDrawable) d1).getBitmap();
				iv1.setImageBitmap(b);
				count--;
				if(count == 0)
					GalleryImageSingleton.getInstance().deleteObserver(this);
			}
			// A url2 equal to url1 was not counted, so it is not looked up again.
			if (url2 != null && !url2.equals(url1)) {
				Drawable d2 = GalleryImageSingleton.getInstance().getCover(url2);
				if (d2 != null) {
					Bitmap b = ((BitmapDrawable) d2).getBitmap();
					iv2.setImageBitmap(b);
					count--;
					if(count == 0)
						GalleryImageSingleton.getInstance().deleteObserver(this);
				}
			}
		} else {
			((TextView) findViewById(R.id.commento)).setText("");
			// A null item clears the tile. picture_2 can be missing from the inflated layout, in
			// which case findViewById gives null, hence the check.
			iv1 = (ImageView) findViewById(R.id.picture_1);
			iv1.setImageResource(android.R.color.transparent);
			iv2 = (ImageView) findViewById(R.id.picture_2);
			if (iv2 != null)
				iv2.setImageResource(android.R.color.transparent);
		}
	}
}
