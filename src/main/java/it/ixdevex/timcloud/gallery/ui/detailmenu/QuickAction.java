/*
 * Builds a popup window from a LinearLayout of rows, one per ActionItem, and shows it with its
 * bottom edge on the top edge of an anchor view. Each row's click handler reads the current
 * listener when the click happens, so the listener can be set before or after items are added. The
 * caller must call dismiss to close the window; nothing in this class closes it after a selection.
 */
package it.ixdevex.timcloud.gallery.ui.detailmenu;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Menu a comparsa con le ActionItem, aperto sopra il pulsante della barra che lo ancora. Lo apre e
 * lo chiude il pulsante stesso (OnDetailCheckedChangeListener).
 */
public class QuickAction {

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	/**
	 * Riceve la voce scelta; e' anche il listener dei pulsanti della barra.
	 */
	public interface OnActionItemClickListener extends View.OnClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final Context mContext;
	private final LinearLayout mItems;
	private final PopupWindow mWindow;
	private OnActionItemClickListener mListener;

	public QuickAction(Context context, int orientation) {
		mContext = context;
		mItems = new LinearLayout(context);
		mItems.setOrientation(orientation == HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		mItems.setBackgroundColor(Color.rgb(47, 47, 47));
		mWindow = new PopupWindow(mItems, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void addActionItem(final ActionItem item) {
		// The row count before adding is the new row's index, so items are numbered 0, 1, 2… in
		// insertion order and that index is what onItemClick receives as pos.
		final int pos = mItems.getChildCount();
		LinearLayout row = new LinearLayout(mContext);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(16, 12, 24, 12);
		ImageView icon = new ImageView(mContext);
		icon.setImageDrawable(item.getIcon());
		TextView title = new TextView(mContext);
		title.setTextColor(Color.WHITE);
		title.setText(item.getTitle());
		title.setPadding(12, 0, 0, 0);
		row.addView(icon);
		row.addView(title);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener registered, clicks on a row do nothing.
				if (mListener != null)
					mListener.onItemClick(QuickAction.this, pos, item.getActionId());
			}
		});
		mItems.addView(row);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	/**
	 * Apre il menu appena sopra anchor.
	 */
	public void show(View anchor) {
		// The content has not been laid out yet, so it is measured with no constraints to learn
		// its height before placing the window.
		mItems.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		// Y is the anchor's top minus the menu height: for an anchor at y=800 and a menu 300 px
		// tall, the window opens at y=500 and ends exactly on the anchor.
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0], location[1] - mItems.getMeasuredHeight());
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
