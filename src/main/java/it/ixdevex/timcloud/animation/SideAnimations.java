/*
 * Builds horizontal page-change slides as new TranslateAnimation objects measured in parent
 * widths, so an incoming and an outgoing slide can run together, such as inFromRightAnimation with
 * outToLeftAnimation for the next page.
 */
package it.ixdevex.timcloud.animation;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Animazioni di scorrimento laterale per il cambio di pagina di ViewFlipper e ViewSwitcher: the
 * new page comes in from one side while the old one leaves by the other.
 */
public class SideAnimations {

	private static final long DURATION = 350;

	public static Animation inFromRightAnimation() {
		return slide(1f, 0f);
	}

	public static Animation outToLeftAnimation() {
		return slide(0f, -1f);
	}

	public static Animation inFromLeftAnimation() {
		return slide(-1f, 0f);
	}

	public static Animation outToRightAnimation() {
		return slide(0f, 1f);
	}

	/** horizontal move, in widths of the parent, from fromX to toX */
	private static Animation slide(float fromX, float toX) {
		// X runs from fromX to toX parent widths, so 1 to 0 starts one full width to the right and
		// ends in place; Y stays 0, and the accelerate interpolator starts slowly and ends fast
		// over 350 ms.
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
				Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
		animation.setDuration(DURATION);
		animation.setInterpolator(new AccelerateInterpolator());
		return animation;
	}
}
