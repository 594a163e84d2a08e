/*
 * Lists friend notification entries where each element is already a View, so the adapter returns
 * the element itself as its row.
 */
package it.ixdevex.timcloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import it.ixdevex.timcloud.beans.NotificheContactElem;

import java.util.List;

/**
 * Lista delle notifiche di amicizia: ogni riga e' la NotificheContactElem stessa, che ha gia' i
 * suoi dati e i suoi pulsanti.
 */
public class NotificheListAdapter extends ArrayAdapter<NotificheContactElem> {

	public NotificheListAdapter(Context context, int resource, List<NotificheContactElem> objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The element at that position is the row, so convertView is never reused and no row
		// layout is inflated here.
		return getItem(position);
	}
}
