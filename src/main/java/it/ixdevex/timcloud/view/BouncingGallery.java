/*
 * A Gallery that pads its adapter with a blank view at each end and pulls the selection back from
 * them, giving an elastic edge. setAdapter wraps any adapter in BounceGalleryAdapter, which shifts
 * real positions up by one, and then selects position 1, the first real item. The item-selected
 * listener installed in init moves any selection that lands on a padding slot back to the nearest
 * real item. Setting another OnItemSelectedListener replaces it and removes that pull-back.
 * onFling swaps the user's speed for a fixed one derived from the screen width, and nearly stops
 * flings that start on the first or last real item.
 */
package it.ixdevex.timcloud.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class BouncingGallery extends Gallery {
	private final static boolean ISLOG = true;
	private static final String TAG = BouncingGallery.class.getSimpleName();
	/**
	 * Fling speed used in place of the user's, applied in the fling's direction; computed once
	 * from the screen width at construction.
	 */
	private float modifiedVelocityX;

	public BouncingGallery(Context context) {
		super(context);
		init();
	}

	public BouncingGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BouncingGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		Display display = ((WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		if (ISLOG) {
			Log.d(TAG, "Width is " + display.getWidth() + " and height is "
					+ display.getHeight());
		}
		// For example, a 480-pixel-wide screen gives 480 * 1.7 = 816 pixels per second.
		modifiedVelocityX = (float) (screenWidth * 1.7);
		this.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				int currentSelection = getSelectedItemPosition();
				if (ISLOG) {
					Log.d(TAG,
							"Selected item is " + getSelectedItemPosition());
				}
				// Positions 0 and count - 1 are the padding slots; landing on either moves the
				// selection to 1 or count - 2, the nearest real item.
				if (currentSelection == 0) {
					if (ISLOG) {
						Log.d(TAG, "Animating to the first item");
					}
					setSelection(1);
				} else {
					int count = getCount();
					if (currentSelection == count - 1) {
						if (ISLOG) {
							Log.d(TAG, "Animating to " + (count - 2));
						}
						setSelection(count - 2);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Only the sign of velocityX is kept; its size is replaced.
		float newVelocityX = velocityX < 0 ? -modifiedVelocityX
				: modifiedVelocityX;
		// getAdapter returns the wrapper here, so 1 and count - 2 are the first and last real
		// items; from them the speed drops to 1 and the gallery barely scrolls.
		if (getSelectedItemPosition() == 1
				|| getSelectedItemPosition() == getAdapter().getCount() - 2) {
			newVelocityX = velocityX < 0 ? -1 : 1;
		}
		if (ISLOG) {
			Log.d(TAG, "Original velocity X was " + velocityX
					+ " & modified velocity is " + newVelocityX);
		}
		return super.onFling(e1, e2, newVelocityX, velocityY);
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		// Because every adapter is wrapped, getAdapter returns the wrapper, whose positions are
		// one higher than the caller's.
		SpinnerAdapter bouncingAdapter = new BounceGalleryAdapter(adapter);
		super.setAdapter(bouncingAdapter);
		// Starts on the first real item rather than on the leading padding.
		setSelection(1);
	}

	/**
	 * Maps positions 1..n to the wrapped adapter's 0..n-1 and answers null, INVALID_ROW_ID and a
	 * blank TextView for positions 0 and n + 1. For a 3-item adapter the count is 5, and position
	 * 2 shows wrapped item 1.
	 */
	class BounceGalleryAdapter extends BaseAdapter {
		private SpinnerAdapter mAdapter;
		private static final int ELASTICITY_DIP = 50;
		private TextView dummyText1;
		private TextView dummyText2;
		private LayoutInflater layoutInflater;

		public BounceGalleryAdapter(SpinnerAdapter adapter) {
			mAdapter = adapter;
		}

		@Override
		public int getCount() {
			return mAdapter.getCount() + 2; // add one empty view to the
											// beginning and end
		}

		@Override
		public Object getItem(int position) {
			if (position == 0 || position == getCount() - 1) {
				return null;
			}
			return mAdapter.getItem(position - 1);
		}

		@Override
		public long getItemId(int position) {
			if (position == 0 || position == getCount() - 1) {
				return AdapterView.INVALID_ROW_ID;
			}
			return mAdapter.getItemId(position - 1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (ISLOG) {
				Log.d(TAG, "Getting view for position:" + position);
			}
			if (layoutInflater == null) {
				layoutInflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			}
			if (position == 0) { // first item is empty
				// Builds the blank padding view the first time it is needed, ELASTICITY_DIP pixels
				// wide and full height, and keeps it in dummyText1.
				if (convertView == null || dummyText1 == null) {
					dummyText1 = new TextView(getContext());
					dummyText1.setLayoutParams(new LayoutParams(ELASTICITY_DIP,
							LayoutParams.FILL_PARENT));
					convertView = dummyText1;
				}
				return convertView;
			} else if (position == getCount() - 1) { // last item is blank again
				if (convertView == null || dummyText2 == null) {
					dummyText2 = new TextView(getContext());
					dummyText2.setLayoutParams(new LayoutParams(ELASTICITY_DIP,
							LayoutParams.FILL_PARENT));
					convertView = dummyText2;
				}
				return convertView;
			} else {
				// Real positions pass through shifted down by one, reusing convertView as the
				// wrapped adapter sees fit.
				return mAdapter.getView(position - 1, convertView, parent);
			}
		}
	}
}
