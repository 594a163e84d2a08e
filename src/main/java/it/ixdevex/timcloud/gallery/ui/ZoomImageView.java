/*
 * Zooms the gallery image with its own Matrix. The first zoom copies the matrix that FIT_CENTER
 * produced and switches to the MATRIX scale type; after that, pinch, double tap and drag post
 * changes to mMatrix, and applyMatrix keeps the picture in bounds. mScale tracks zoom relative to
 * the fitted picture, clamped from 1 to MAX_SCALE, and decides whether the GalleryPager may page.
 * Pager and observer are optional, and zoom works without them.
 */
package it.ixdevex.timcloud.gallery.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView del dettaglio che si ingrandisce con il pizzico o il doppio tocco e si sposta col dito
 * quando e' ingrandita. Finche' e' ingrandita il pager non scorre; il tocco singolo va
 * all'osservatore (mostra/nasconde le barre).
 */
public class ZoomImageView extends ImageView {

	private static final float MAX_SCALE = 4f;
	private static final float DOUBLE_TAP_SCALE = 2.5f;

	private GalleryPager mPager;
	private ISingleTapObserver mSingleTapObserver;
	private final Matrix mMatrix = new Matrix();
	/** Ingrandimento rispetto all'immagine adattata alla view. */
	private float mScale = 1f;
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;

	public ZoomImageView(Context context) {
		this(context, null);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mSingleTapObserver != null)
					mSingleTapObserver.singleTap();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// When zoomed, the factor 1/mScale returns to scale 1 (3 × 1/3); at scale 1 it
				// zooms to 2.5 around the tapped point.
				zoom(mScale > 1f ? 1f / mScale : DOUBLE_TAP_SCALE, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// At scale 1 drags are not handled here, though onTouchEvent still consumes the
				// event.
				if (mScale <= 1f)
					return false;
				mMatrix.postTranslate(-dx, -dy);
				applyMatrix();
				return true;
			}
		});
	}

	public void setPager(GalleryPager pager) {
		mPager = pager;
	}

	public void setSingleTapObserver(ISingleTapObserver observer) {
		mSingleTapObserver = observer;
	}

	/**
	 * Una nuova immagine riparte non ingrandita.
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		mScale = 1f;
		// Going back to FIT_CENTER makes the next zoom copy a freshly fitted matrix instead of
		// reusing the old image's mMatrix.
		setScaleType(ScaleType.FIT_CENTER);
		super.setImageDrawable(drawable);
		if (mPager != null)
			mPager.setPagerEnabled(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		// Always true, so this view gets the whole gesture; paging is controlled through
		// setPagerEnabled, not by declining events.
		return true;
	}

	private void zoom(float factor, float focusX, float focusY) {
		if (getDrawable() == null)
			return;
		// Clamped: at mScale 3 a pinch factor of 2 asks for 6, which is cut to 4, and postScale
		// then applies 4/3. The relative factor keeps mMatrix and mScale in step.
		float scale = Math.max(1f, Math.min(MAX_SCALE, mScale * factor));
		if (getScaleType() != ScaleType.MATRIX) {
			// si parte dalla matrice con cui l'ImageView adatta l'immagine
			mMatrix.set(getImageMatrix());
			setScaleType(ScaleType.MATRIX);
		}
		mMatrix.postScale(scale / mScale, scale / mScale, focusX, focusY);
		mScale = scale;
		applyMatrix();
		if (mPager != null)
			mPager.setPagerEnabled(mScale <= 1f);
	}

	/**
	 * Tiene l'immagine dentro la view (centrata sul lato piu' corto della view).
	 */
	private void applyMatrix() {
		Drawable d = getDrawable();
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		// Maps the drawable's bounds into view coordinates, then shifts each axis by the
		// correction from limit.
		mMatrix.mapRect(r);
		mMatrix.postTranslate(limit(r.left, r.right, getWidth()), limit(r.top, r.bottom, getHeight()));
		setImageMatrix(mMatrix);
	}

	private static float limit(float start, float end, int size) {
		// Content no larger than the view is centred: size 100, start 10, end 60 gives
		// (100-60-10)/2 = 15, which moves it to 25..75. Larger content closes a gap at the start,
		// otherwise a gap at the end, otherwise stays put.
		if (end - start <= size)
			return (size - end - start) / 2f;
		if (start > 0)
			return -start;
		return end < size ? size - end : 0;
	}
}
