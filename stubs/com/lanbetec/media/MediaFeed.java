/* Stand-in for com.lanbetec.media.MediaFeed of the 3-D gallery: the albums its data sources load. */
package com.lanbetec.media;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class MediaFeed {

	private final ArrayList<MediaSet> mMediaSets = new ArrayList<MediaSet>();

	public synchronized MediaSet addMediaSet(long setId, DataSource dataSource) {
		MediaSet set = new MediaSet();
		set.mId = setId;
		set.mDataSource = dataSource;
		mMediaSets.add(set);
		return set;
	}

	public synchronized MediaSet getMediaSet(long setId) {
		for (MediaSet set : mMediaSets)
			if (set.mId == setId)
				return set;
		return null;
	}

	public ArrayList<MediaSet> getMediaSets() {
		return mMediaSets;
	}

	public synchronized MediaSet getSetForSlot(int slot) {
		return slot >= 0 && slot < mMediaSets.size() ? mMediaSets.get(slot) : null;
	}

	public void addItemToMediaSet(MediaItem item, MediaSet mediaSet, boolean isCover) {
		item.mParentMediaSet = mediaSet;
		mediaSet.addItem(item, isCover);
	}

	/** Loads the albums and their items again from their data sources. */
	public void refresh() {
		LinkedHashSet<DataSource> sources = new LinkedHashSet<DataSource>();
		synchronized (this) {
			for (MediaSet set : mMediaSets)
				if (set.mDataSource != null)
					sources.add(set.mDataSource);
		}
		for (DataSource source : sources)
			source.loadMediaSets(this);
		ArrayList<MediaSet> sets;
		synchronized (this) {
			sets = new ArrayList<MediaSet>(mMediaSets);
		}
		for (MediaSet set : sets)
			if (set.mDataSource != null)
				set.mDataSource.loadItemsForSet(this, set, 0, Integer.MAX_VALUE);
	}
}
