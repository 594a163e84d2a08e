/*
 * Supplies one row per directory element from the list handed to the constructor, building a new
 * MusicGalleryView for every position instead of reusing convertView; the same list backs the base
 * ArrayAdapter, so the row count follows that list.
 */
package it.ixdevex.timcloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.MusicGalleryView;

import java.util.ArrayList;

public class MusicListAdapter extends ArrayAdapter<DirectoryElem> {

	private ArrayList<DirectoryElem> items;
	private Context context;
	
	public MusicListAdapter(Context context, int textViewResourceId,ArrayList<DirectoryElem> items) {
		super(context, textViewResourceId,items);
		this.items=items;
		this.context=context;
		Utils.log("itelx:"+items.size());
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DirectoryElem elem=items.get(position);
		MusicGalleryView v=new MusicGalleryView(context,elem);
		return v;
	}

}
