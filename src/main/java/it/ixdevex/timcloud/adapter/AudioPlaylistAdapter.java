/*
 * Feeds a list of FileElem entries to an audio list, building each row as an AudioPlaylistRow that
 * is given its position and whether the list is a playlist.
 */
package it.ixdevex.timcloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timcloud.view.AudioPlaylistRow;

import java.util.ArrayList;

public class AudioPlaylistAdapter extends ArrayAdapter<FileElem> {

	/**
	 * getView, getCount and getItem all read this field, so after setData all three follow the new
	 * list.
	 */
	private ArrayList<FileElem> items;
	private Context context;
	private boolean isPlaylist;
	public ArrayList<FileElem> getItemz() {
		return items;
	}

	public AudioPlaylistAdapter(Context context, int textViewResourceId, ArrayList<FileElem> items,boolean isPlaylist) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.context=context;
		this.isPlaylist = isPlaylist;
		Utils.log("itelx:"+items.size());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		FileElem v = items.get(position);
	    // A new row is built on every call and convertView is never reused.
	    AudioPlaylistRow apr = new AudioPlaylistRow(context, v,position,isPlaylist);  	
		return apr;
	}

	public void setData(ArrayList<FileElem> list) {
		items = list;		
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public FileElem getItem(int position) {
		return items.get(position);
	}
}
