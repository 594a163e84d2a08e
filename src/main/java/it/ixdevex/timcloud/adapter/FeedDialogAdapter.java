package it.ixdevex.timcloud.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.ixdevex.timcloud.beans.FeedsElem;

import java.util.ArrayList;

/**
 * Righe del dialog "Mi piace"/"Non mi piace": foto e nome di chi ha espresso il giudizio. La riga
 * dell'utente loggato e' in grassetto e ha il pulsante che ritira il proprio giudizio (il
 * listener ripete la stessa azione, che sul server fa da interruttore).
 */
public class FeedDialogAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<FeedsElem> mData;
	private String mMyId;
	private View.OnClickListener mListener;

	public FeedDialogAdapter(Context context, ArrayList<FeedsElem> data, String myId, View.OnClickListener listener) {
		mContext = context;
		mData = data;
		mMyId = myId;
		mListener = listener;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FeedsElem elem = mData.get(position);
		LinearLayout row = new LinearLayout(mContext);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(8, 8, 8, 8);

		ImageView photo = new ImageView(mContext);
		photo.setImageBitmap(elem.getFoto());
		// la foto arriva anche dopo: FeedsElem aggiorna la view e ridisegna la lista
		elem.setPhotoViewAndAdapter(photo, this);
		row.addView(photo);

		TextView name = new TextView(mContext);
		name.setTextColor(Color.WHITE);
		name.setPadding(12, 0, 12, 0);
		name.setText(elem.getDisplayName());
		row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		if (mMyId != null && mMyId.equals(elem.getIdUtente())) {
			name.setTypeface(Typeface.DEFAULT_BOLD);
			Button remove = new Button(mContext);
			remove.setText("Rimuovi");
			// il pulsante non deve togliere il tocco alla riga
			remove.setFocusable(false);
			remove.setOnClickListener(mListener);
			row.addView(remove);
		}
		return row;
	}
}
