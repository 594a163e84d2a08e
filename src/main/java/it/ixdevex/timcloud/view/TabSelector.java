/*
 * Row of buttons used as tabs, built once by setTabList from a list of names. The selected tab is
 * drawn wider and each other tab narrower. Clicks, setCurrentTab and performClickAndHide recompute
 * every width from display[0] of Utils.getDisplayMeasure, the tab count and diffVal. Clicks reach
 * the OnSelectedTabListener only while the isEnabled flag is set; performClick and
 * performClickAndHide call it regardless.
 */
package it.ixdevex.timcloud.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;

public class TabSelector extends LinearLayout {
       
	int diffVal;
	boolean isEnabled;
	private ArrayList<String> tabList;
	private OnSelectedTabListener tabListener;
	
	public TabSelector(Context context, int diff) {
        super(context);
        setOrientation(HORIZONTAL);
        diffVal = diff;
        isEnabled = true;
	}
	
	public void setTabListener(OnSelectedTabListener listen) {
		tabListener = listen;
	}
	
	public OnSelectedTabListener getTabListener() {
		return tabListener;
	}
	
	/**
	 * The list must not be empty, because the width divides by its size. Calling this again
	 * appends a second set of buttons, since existing children are not removed.
	 */
	public void setTabList(ArrayList<String> list) {
		tabList = list;
		final int[] display = Utils.getDisplayMeasure(getContext());
		int count = list.size();
		final int singleWidth = display[0] / count;
		final int diff = diffVal * (count-1);
		for (int i=0; i<count; i++)	{
			Button b = new Button(getContext());
			
			// With display[0] 480, three tabs and diffVal 10: singleWidth is 160 and diff is 20.
			// The selected tab gets 180 and the others 160 minus 10 minus 2, which is 148. Tab 0
			// starts selected.
			int w = singleWidth - diffVal - 2;
			if (i == 0) 
				w = singleWidth + diff;
			LayoutParams ps = new LayoutParams(w , LayoutParams.WRAP_CONTENT);
			ps.setMargins(2, 4, 0, 4);
			b.setLayoutParams(ps);
			addView(b);
			
			b.setTag(new Integer(i));
			// A final copy of i is needed so the anonymous listener can capture it; the Integer
			// tag holds the same index.
			final int index = i;
			b.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// Uses the singleWidth and diff captured when the buttons were built, and
					// calls the listener before widening the clicked tab. The listener must
					// already be set.
					if (isEnabled) {
						tabListener.onTabSelected(v, index);
						for (int j=0; j<getChildCount(); j++)	{
							Button but = (Button)getChildAt(j);
							int wi = singleWidth - diffVal - 2;
							if (j == index) 
								wi = singleWidth + diff;
							LayoutParams ps = new LayoutParams(wi , LayoutParams.WRAP_CONTENT);
					        ps.setMargins(2, 4, 0, 4);
					        but.setLayoutParams(ps);
						}
					}
				}
			});
			b.setText(list.get(i));
			b.setTextColor(0xFFFFFFFF);
			b.setShadowLayer((float)0.6, 1, 1, 0xff000000);
			b.setGravity(Gravity.LEFT);
			// Three tabs or fewer get 12 or 14 dip text, and four or more get 10 or 12; the
			// smaller size in each pair is for small screens.
			if (count < 4)	{
				if ((getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_SMALL) {
					b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				} else {
					b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				}
			 } else {
				 if ((getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_SMALL) {
	    				b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		    			} else {
		    				b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		    			}
			 }
			int resId;
			// Colours depend on position only up to index 2. From index 3 on, a tab named exactly
			// "DOCS" is grey and any other is red. getIdentifier returns 0 when no drawable has
			// that name.
			switch(i)	{
				case 0:
					resId = getContext().getResources().getIdentifier("pink_bar_menu", "drawable", getContext().getPackageName());
					break;
				case 1:
					resId = getContext().getResources().getIdentifier("green_bar_menu", "drawable", getContext().getPackageName());
					break;
				case 2:
					resId = getContext().getResources().getIdentifier("blu_bar_menu", "drawable", getContext().getPackageName());
					break;
				default:
					if (list.get(i).equals("DOCS"))	{
						resId = getContext().getResources().getIdentifier("grey_bar_menu", "drawable", getContext().getPackageName());
					} else	{
					resId = getContext().getResources().getIdentifier("red_bar_menu", "drawable", getContext().getPackageName());
					}
					break;
			}
			b.setBackgroundResource(resId);
		}	
	}
	
	public ArrayList<String> getTabList() {
		return tabList;
	}
	
	/**
	 * Needs setTabList first, because tabList supplies the count. The display is measured again,
	 * so widths follow the current screen.
	 */
	public void setCurrentTab(int tab) {
		final int[] display = Utils.getDisplayMeasure(getContext());
		int count = tabList.size();
		final int singleWidth = display[0] / count;
		final int diff = diffVal * (count-1);
		for (int j=0; j<getChildCount(); j++)	{
			Button but = (Button)getChildAt(j);
			int wi = singleWidth - diffVal - 2;
			if (j == tab) 
				wi = singleWidth + diff;
			LayoutParams ps = new LayoutParams(wi , LayoutParams.WRAP_CONTENT);
	        ps.setMargins(2, 4, 0, 4);
	        but.setLayoutParams(ps);
		}
	}
	
	
	/**
	 * Only sets the flag the click handlers check; the superclass is not called, so the view's own
	 * enabled state does not change.
	 */
	public void setEnabled(boolean flag) {
		isEnabled = flag;
	}
	
	/**
	 * Leaves only the chosen tab visible at selected width, then notifies the listener with a null
	 * view.
	 */
	public void performClickAndHide(int index) {
		setCurrentTab(index);
		for (int i=0; i<getChildCount(); i++)	{
			if (i != index)	{
				((Button)getChildAt(i)).setVisibility(View.GONE);
			}
		}
		
		tabListener.onTabSelected(null, index);
	}
	
	public void performClick(int index) {
		tabListener.onTabSelected(null, index);
	}
	
}
