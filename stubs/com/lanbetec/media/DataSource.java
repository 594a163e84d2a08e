/* Stand-in for com.lanbetec.media.DataSource of the 3-D gallery: what fills a MediaFeed. */
package com.lanbetec.media;

public interface DataSource {

	void loadMediaSets(MediaFeed feed);

	void loadItemsForSet(MediaFeed feed, MediaSet parentSet, int rangeStart, int rangeEnd);

	void manageRotateItemOnServer(boolean isCollection, String contentId, String imageUri, String thumbnailUri, String collectionId);
}
