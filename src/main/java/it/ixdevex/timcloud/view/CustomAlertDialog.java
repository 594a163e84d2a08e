/*
 * An AlertDialog that, each time it is shown, tints every view under the content frame dark grey.
 * It puts a SRC_ATOP colour filter on the drawables of image views and on the backgrounds of other
 * views. ChildrenIterator flattens the view tree into a list when it is constructed, so it
 * reflects the hierarchy as it stood at show time. The nested Builder creates its dialog up front
 * and forwards the title, message, view, icon and positive-button setters straight to it. Only
 * those overridden setters reach the dialog that create returns.
 */
package it.ixdevex.timcloud.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Iterator;

public class CustomAlertDialog extends AlertDialog {
	
	public CustomAlertDialog(Context context) {
		super(context);
	}
	
	public CustomAlertDialog(Context context, int style) {
		super(context, style);
	}
	
	public void setTint(int tintColor)
	{
	  	// -1 means no tint; it is also the int value of Color.WHITE, so pure white is never
	  	// applied.
	  	if(tintColor != -1)
	  	{
	  		Iterator<View> vi = iterator(android.R.id.content);
	  		
	  		while(vi.hasNext())
	  		{
	  			tintView(vi.next(), tintColor);
	  		}
	  	}
	}
	
	public void show()
	{
		super.show();
		// Tinting runs after super.show() because the content views are looked up by id, and the
		// iterator throws when they are not there yet.
		setTint(Color.rgb(47, 47, 47));
	}
	
	private static void tintView(View v, int tintColor)
	{
		if(v == null)
		{
			return;
		}
		
		PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
		
		if(v instanceof ImageView )
		{	
			final Drawable d = ((ImageView)v).getDrawable();
			
			if(d != null)
			{
				// mutate keeps the filter from spreading to other views that share this drawable's
				// state.
				d.mutate().setColorFilter(tintColor, mode);
			}
		}
		else
		{
			final Drawable d = v.getBackground();
			
			if(d != null)
			{
				d.mutate().setColorFilter(tintColor, mode);
			}
		}
	}
	
	
	/**
	 * Utility method that returns an iterator of the controls and widgets returned
	 *  by the container view indicated.
	 * 
	 * @param res This is the id of the parent ViewGroup of where you will want to iterate.
	 * @return An Iterator of the views available in the ViewGroup specified.
	 */
	public Iterator<View> iterator(int res)
	{     
		// ChildrenIterator throws when no view with this id is found.
		ViewGroup vg = (ViewGroup)findViewById(res);
	
		return new ChildrenIterator<View>(vg);
	}

	/**
	 * Lists descendants depth-first in pre-order, each child before its own children, without the
	 * root itself; for example, a LinearLayout holding a Button comes before the Button.
	 */
	public static class ChildrenIterator<V extends View> implements Iterator<V> {
		ArrayList<V> list;
		private int i;

		public ChildrenIterator(ViewGroup vg) {
			if (vg == null)
				throw new RuntimeException("ChildrenIterator needs a ViewGroup != null to find its children");
			init();
			findChildrenAndAddToList(vg, list);
		}

		private void init() {
			list = new ArrayList<V>();
			i = 0;
		}

		@Override
		public boolean hasNext() {
			return i < list.size();
		}

		@Override
		public V next() {
			return list.get(i++);
		}

		@Override
		public void remove() {
			list.remove(i);
		}

		@SuppressWarnings("unchecked")
		private void findChildrenAndAddToList(ViewGroup root, ArrayList<V> list) {
			for (int i = 0; i < root.getChildCount(); i++) {				
				V v = (V) root.getChildAt(i);
				list.add(v);
				if (v instanceof ViewGroup)
					findChildrenAndAddToList((ViewGroup) v, list);
			}
		}
	}

public static class Builder extends AlertDialog.Builder {

	private CustomAlertDialog dialog;

	public Builder(Context context) {
		super(context);
		dialog = new CustomAlertDialog(context);
	}

	/**
	 * The int goes only to the dialog's theme; the builder's own super call ignores it.
	 */
	public Builder(Context context, int i) {
		super(context);
		dialog = new CustomAlertDialog(context, i);
	}

	/**
	 * Returns the dialog built in the constructor, so repeated calls give the same instance.
	 */
	public CustomAlertDialog create() {
		return dialog;
	}

	public CustomAlertDialog show() {
		dialog.show();
		return dialog;
	}

	@Override
	public Builder setView(View view) {
		dialog.setView(view);
		return this;
	}

	public Builder setMessage(CharSequence charSequence) {
		dialog.setMessage(charSequence);
		return this;
	}

	public Builder setTitle(CharSequence charSequence) {
		dialog.setTitle(charSequence);
		return this;
	}

	public Builder setPositiveButton(CharSequence charSequence, DialogInterface.OnClickListener pListener) {
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, charSequence, pListener);
		return this;
	}
	
	public Builder setIcon(int resId) {
		dialog.setIcon(resId);
		return this;
	}

}
}
