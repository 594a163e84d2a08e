/* Stand-in for com.lanbetec.media.RenderView, the 3-D gallery's GL view. The renderer is not rebuilt: it draws nothing. */
package com.lanbetec.media;

import android.content.Context;
import android.view.View;

public class RenderView extends View {

	public RenderView(Context context) {
		super(context);
	}

	public void setRootLayer(GridLayer layer) {
	}

	public void requestRender() {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void shutdown() {
	}
}
