/* Stand-in for com.lanbetec.media.MediaItem of the 3-D gallery: one picture or video. */
package com.lanbetec.media;

public class MediaItem {

	public long mId;
	public String mGuid;
	public String mCaption;
	public String mDescription;
	public String mMimeType;
	public String mContentUri;
	public String mThumbnailUri;
	public String mScreennailUri;
	public String mUriHD;
	public String mFilePath;
	public String mRole;
	public String mUserId;
	public String mConvertState;
	public long mDateTakenInMs;
	public boolean mRotated;
	public boolean mLoved;
	public int iLike;
	public int iNotLike;
	/** 0 a picture, 1 a video. */
	public int mMediaType;
	public MediaSet mParentMediaSet;

	public void setMediaType(int mediaType) {
		mMediaType = mediaType;
	}
}
