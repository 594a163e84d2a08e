/*
 * A horizontal, centered menu entry that shows an icon followed by a white text label on the
 * gallery toggle selector background.
 */
package it.ixdevex.timcloud.gallery.ui.detailmenu;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.ixdevex.timcloud.R;

public class MenuView extends LinearLayout{

	public MenuView(Context context, String label, int refIdIcon) {
		super(context);
		init(context, label, refIdIcon);
	}

	private void init(Context ctx, final String label, final int refIdIcon) {

		TextView tvLabel = new TextView(ctx);
		tvLabel.setTextColor(Color.WHITE);
		tvLabel.setText(label);

		ImageView ivIcon = new ImageView(ctx);
		ivIcon.setImageResource(refIdIcon);

		// The icon is added first so it sits left of the label.
		this.addView(ivIcon);
		this.addView(tvLabel);

		this.setBackgroundResource(R.drawable.gallery_toggle_selector);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER);
	}
}
