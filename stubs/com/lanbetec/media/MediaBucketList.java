/* Stand-in for com.lanbetec.media.MediaBucketList of the 3-D gallery: what a selection holds. */
package com.lanbetec.media;

import java.util.ArrayList;

public class MediaBucketList {

	public static MediaItem getFirstItemSelection(ArrayList<MediaBucket> buckets) {
		if (buckets != null)
			for (MediaBucket bucket : buckets)
				if (bucket.mediaItems != null && bucket.mediaItems.size() > 0)
					return bucket.mediaItems.get(0);
		return null;
	}

	public static MediaSet getFirstSetSelection(ArrayList<MediaBucket> buckets) {
		if (buckets != null)
			for (MediaBucket bucket : buckets)
				if (bucket.mediaItems == null || bucket.mediaItems.isEmpty())
					return bucket.mediaSet;
		return null;
	}
}
