/*
 * Wraps ViewPager with a switch for paging: while the flag is false, touch handling and
 * interception both return false, so no swipe changes the page.
 */
package it.ixdevex.timcloud.gallery.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.io.Serializable;

/**
 * 
 * Extend ViewPager for the gallery
 * 
 */
public class GalleryPager extends ViewPager implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Starts true, so paging works until setPagerEnabled(false) is called.
	 */
	private boolean isEnabled = true;

	public GalleryPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
 
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return this.isEnabled ? super.onTouchEvent(event) : false;
	}
 
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning false here lets child views keep the gesture.
		return this.isEnabled ? super.onInterceptTouchEvent(event) : false;
	}
 
	/*
	 * Function to enable/disable the ViewPager
	 */
	public void setPagerEnabled(boolean enabled) {
		this.isEnabled = enabled;
	}
	
	public boolean getPagerEnabled() {
		return isEnabled;
	}
}
