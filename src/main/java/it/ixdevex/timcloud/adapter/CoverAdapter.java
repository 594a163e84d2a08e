package it.ixdevex.timcloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import it.ixdevex.timcloud.beans.CoverElem;

import java.util.List;

/**
 * Griglia delle copertine proposte per un album: una CoverElem quadrata per indirizzo.
 */
public class CoverAdapter extends BaseAdapter {

	private List<String> mCovers;
	private Context mContext;
	private int mWidth;

	public CoverAdapter(List<String> covers, Context context, int width) {
		mCovers = covers;
		mContext = context;
		mWidth = width;
	}

	@Override
	public int getCount() {
		return mCovers.size();
	}

	@Override
	public Object getItem(int position) {
		return mCovers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * La view e' la CoverElem stessa: chi tocca una cella ne legge l'indirizzo.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String url = mCovers.get(position);
		if (convertView instanceof CoverElem && url.equals(((CoverElem) convertView).getCoverUrl()))
			return convertView;
		CoverElem cover = new CoverElem(mContext, url);
		cover.setLayoutParams(new AbsListView.LayoutParams(mWidth, mWidth));
		return cover;
	}
}
