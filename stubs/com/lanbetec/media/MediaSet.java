/* Stand-in for com.lanbetec.media.MediaSet of the 3-D gallery: an album and its items. */
package com.lanbetec.media;

import java.util.ArrayList;

public class MediaSet {

	public long mId;
	public String mName;
	public String mDescription;
	public String mEditUri;
	public String mThumbUri;
	public String mUserId;
	public String visibility;
	public boolean mIsLocal;
	public boolean mSyncPending;
	public int mLike;
	public int mNotLike;
	public int mNumItemsLoaded;
	public long mMinTimestamp;
	public DataSource mDataSource;

	private int mNumExpectedItems;
	private final ArrayList<MediaItem> mItems = new ArrayList<MediaItem>();

	public void setNumExpectedItems(int numItems) {
		mNumExpectedItems = numItems;
	}

	public int getNumItems() {
		synchronized (mItems) {
			return mItems.size();
		}
	}

	public ArrayList<MediaItem> getItems() {
		synchronized (mItems) {
			return new ArrayList<MediaItem>(mItems);
		}
	}

	/** An item with the id of one already held replaces it; the cover goes first. */
	void addItem(MediaItem item, boolean isCover) {
		synchronized (mItems) {
			for (int i = 0; i < mItems.size(); i++) {
				if (mItems.get(i).mId == item.mId) {
					mItems.remove(i);
					break;
				}
			}
			mItems.add(isCover ? 0 : mItems.size(), item);
		}
	}

	public void clear() {
		synchronized (mItems) {
			mItems.clear();
		}
	}

	/** The items are to be loaded again. */
	public void refresh() {
		mNumItemsLoaded = 0;
	}

	/** The title is drawn by the renderer, which is not rebuilt. */
	public void generateTitle(boolean truncate) {
	}
}
