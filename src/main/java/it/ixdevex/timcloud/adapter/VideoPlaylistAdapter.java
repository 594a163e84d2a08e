/*
 * Supplies playlist rows from the list of file elements given to the constructor, where each row
 * is the element's own thumbnail view rather than an inflated layout; getItemz returns that same
 * list.
 */
package it.ixdevex.timcloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;

public class VideoPlaylistAdapter extends ArrayAdapter<FileElem> {

	private ArrayList<FileElem> items;
	private Context context;

	public ArrayList<FileElem> getItemz() {
		return items;
	}

	public VideoPlaylistAdapter(Context context, int textViewResourceId,
			ArrayList<FileElem> items) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.context = context;
		Utils.log("itelx:" + items.size());

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FileElem v = items.get(position);
		
		// When the element has no thumbnail yet it is loaded first; the element's thumbnail is
		// what gets returned, and convertView is never used.
		if(v.getThumb()==null)
			v.loadThumb();
		
		return v.getThumb();
	}

}
