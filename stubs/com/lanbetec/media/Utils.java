/* Stand-in for com.lanbetec.media.Utils of the 3-D gallery (only playVideo). */
package com.lanbetec.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Utils {

	/** Opens the video in the device's player. */
	public static void playVideo(Context context, String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(uri), "video/*");
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
