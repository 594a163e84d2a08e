/* Stand-in for com.lanbetec.media.MediaBucket of the 3-D gallery: a selection in one album. */
package com.lanbetec.media;

import java.util.ArrayList;

public class MediaBucket {

	public MediaSet mediaSet;
	/** null or empty when the album itself is selected. */
	public ArrayList<MediaItem> mediaItems;
}
