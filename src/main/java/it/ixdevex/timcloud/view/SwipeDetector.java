/*
 * Records where a touch went down and flags a swipe once the finger has moved sideways beyond a
 * density-scaled threshold. The item-click handler reads the flag afterwards through
 * swipeDetected(), which works because the listener never consumes an event.
 */
package it.ixdevex.timcloud.view;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener of a list: it tells the item-click handler whether the gesture that ended in the
 * click was a horizontal swipe (the swipe deletes the item instead of opening it).
 */
public class SwipeDetector implements View.OnTouchListener {

	/** minimum horizontal distance of a swipe, in dp */
	private static final int MIN_DISTANCE = 100;

	private float downX;
	private float downY;
	private boolean swipeDetected;

	public boolean swipeDetected() {
		return swipeDetected;
	}

	/**
	 * A swipe moves farther than MIN_DISTANCE sideways and more sideways than up or down. Returns
	 * false, so the list still scrolls and handles the click.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			// Each new gesture clears the flag, so a swipe from an earlier touch does not carry
			// over to the next click.
			swipeDetected = false;
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			float deltaX = event.getX() - downX;
			float deltaY = event.getY() - downY;
			// Converts dp to pixels: at density 2.0 the threshold is 200 px.
			float min = MIN_DISTANCE * v.getResources().getDisplayMetrics().density;
			if (Math.abs(deltaX) > min && Math.abs(deltaX) > Math.abs(deltaY)) {
				// Once set, the flag stays true until the next ACTION_DOWN, even if the finger
				// moves back.
				swipeDetected = true;
			}
			break;
		}
		return false;
	}
}
