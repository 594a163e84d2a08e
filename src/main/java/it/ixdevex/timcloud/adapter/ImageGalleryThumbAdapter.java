/*
 * Gives each FileElem its own thumbnail view. getView ignores convertView and returns the view the
 * item holds, asking the item to load it on the first request. The list is the same reference
 * handed to ArrayAdapter, so both see the same items.
 */
package it.ixdevex.timcloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;

public class ImageGalleryThumbAdapter extends ArrayAdapter<FileElem> {

	private ArrayList<FileElem> items;
	private View[] mViewCache;
	

	public ImageGalleryThumbAdapter(Context context, int textViewResourceId, ArrayList<FileElem> items) {
		super(context, textViewResourceId, items);
		this.items = items;
		// The list must be non-null here, because its size is logged.
		Utils.log("itelx:" + items.size());
		
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		FileElem v = items.get(position);
		
		// the thumbnail view is created lazily and reused
		if(v.getThumb() == null)
			v.loadThumb();
		
		return v.getThumb();

	}

	
}
