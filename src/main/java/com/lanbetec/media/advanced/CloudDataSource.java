/*
 * Feeds cloud albums and their items into a MediaFeed, and keeps a local cache of album
 * descriptors (data) and per-album item lists (itemsData) in step with what the user does. In
 * multi-album mode, loadData moves the default album to the front and starts one
 * GetItemListAlbumTask per album on a background thread. listItemsHandler stores each reply under
 * its album key and asks the Gallery to update once every album has an entry; once the counted
 * replies reach the album count, it reloads items for every slot. In single-album mode, one ready
 * list from MediaPlayerSingleton is stored under mSingleAlbumId and no request is made.
 * loadMediaSets and loadItemsForSet turn DirectoryElem and FileElem into MediaSet and MediaItem,
 * and performOperation forwards menu actions to the Gallery. The item* callbacks patch the cached
 * lists and invalidate cached server responses through DownloadManager.
 */
package com.lanbetec.media.advanced;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.lanbetec.app.App;
import com.lanbetec.media.DataSource;
import com.lanbetec.media.DiskCache;
import com.lanbetec.media.Gallery;
import com.lanbetec.media.MediaBucket;
import com.lanbetec.media.MediaBucketList;
import com.lanbetec.media.MediaFeed;
import com.lanbetec.media.MediaItem;
import com.lanbetec.media.MediaSet;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.beans.GalleryImageBean;
import it.ixdevex.timcloud.data.GalleryImageSingleton;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.task.GetItemListAlbumTask;
import it.ixdevex.timcloud.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as a DataSource for the feed and as an Observer of GalleryImageSingleton, which saving an
 * image that is not yet loaded relies on.
 */
public class CloudDataSource implements DataSource, Observer {

	/**
	 * Set to false in the constructor and final, so isSingleImage always reports false.
	 */
	private final boolean mSingleUri;
	private Gallery mContext;
	private boolean mIsVideo;
	/**
	 * Chooses between two modes. When true, one list is stored under mSingleAlbumId and shown as a
	 * single set. When false, one request is made per album and each album becomes its own set.
	 */
	private boolean isSingleAlbumSource;
	/**
	 * Album descriptors, with the default album moved to index 0. It is replaced by loadData,
	 * albumHandler and updateMediaSets, and refresh and loadMediaSets lock on whichever list
	 * object it holds at the time.
	 */
	private ArrayList<DirectoryElem> data;
	private String mUserId;
	/**
	 * Maps an album id (DirectoryElem.getIdDir, which is also each set's mEditUri) to that album's
	 * items. Some paths lock on it, and listItemsHandler compares its size with data.size() to
	 * tell when every album has answered.
	 */
	private Map<String, List<FileElem>> itemsData = new HashMap<String, List<FileElem>>();
	/**
	 * The last feed handed in by loadItemsForSet, loadMediaSets or refresh; listItemsHandler and
	 * refreshSets only act when it is non-null.
	 */
	private MediaFeed mMediaFeed;

	public static final String CLOUD_URI_ALL_MEDIA = "http://cloud.example/TimMobileCloudWs/resources/ContentSrv/getAlbumByUser";

	/**
	 * Always the shared static cache, so every instance reads and writes the same thumbnail store.
	 */
	private final DiskCache mDiskCache;

	public static final DiskCache sThumbnailCache = new DiskCache("cloud-image-thumbs");

	/**
	 * Parses the upload date once each 'T' has been replaced by a space, so the ISO-style
	 * date-time with a numeric zone offset fits the pattern yyyy-MM-dd HH:mm:ssZ.
	 */
	private SimpleDateFormat dateFormat;
	/**
	 * Parses the original capture date, written with colons between the date fields; it is
	 * preferred over the upload date whenever present.
	 */
	private SimpleDateFormat dateFormatOriginal;

	/**
	 * Counts listItemsHandler replies with arg2 == 1 since the last loadData. Once it equals
	 * data.size(), item loading for every slot starts.
	 */
	int count;
	int errorCount;

	/**
	 * Album id of the last item or album acted on. It is set by performOperation (delete, cover),
	 * updateVisibility, manageLike and manageRotateItemOnServer, and itemRemoved and updateCover
	 * read it to know which list to edit.
	 */
	public String collectionId;
	/**
	 * The content number whose MediaItem gets mRotated = true the next time items are built; every
	 * other item is built unrotated.
	 */
	public String lastRotationItemId;

	/**
	 * Stores the mode flags, then loads the album list straight away. mSingleAlbumId is still null
	 * here, so in single-album mode the list lands under the null key until setSingleAlbumId is
	 * called and loadData runs again.
	 */
	public CloudDataSource(Gallery context, String uri, boolean flattenAllItems, String userId, boolean randomSource, boolean isVideo) {
		mContext = context;
		mUserId = userId;

		count = 0;
		lastRotationItemId = null;
		
		mSingleUri = false;
		isFromSearch = false;
		mDiskCache = sThumbnailCache;
		mIsVideo = isVideo;
		// randomSource is what selects single-album mode; it must be set before the loadData call
		// below, which branches on it.
		this.isSingleAlbumSource = randomSource;

		String format = "yyyy-MM-dd HH:mm:ssZ";
		dateFormat = new SimpleDateFormat(format);

		String formatOriginal = "yyyy:MM:dd HH:mm:ss";
		dateFormatOriginal = new SimpleDateFormat(formatOriginal);

		// Whatever Utils.getDirectoryData returns is handed to loadData, which replaces a null
		// result with an empty list in multi-album mode.
		ArrayList<DirectoryElem> currData = Utils.getDirectoryData();
		loadData(currData);
	}
	
	/**
	 * Takes effect only for later loadData, loadItemsForSet and loadMediaSets calls; data already
	 * loaded is left as it is.
	 */
	public void setSingleAlbumSource(boolean isSingleAlbum) {
		isSingleAlbumSource = isSingleAlbum;
	}

	/**
	 * Kept as strings and parsed with Integer.parseInt by loadMediaSets and the getters, so a
	 * non-numeric value throws NumberFormatException there.
	 */
	private String likeCnt;
	private String likeNotCnt;

	/**
	 * Resets the item cache and repopulates it for the current mode. In multi-album mode the
	 * results arrive later through listItemsHandler, so itemsData is empty when this method
	 * returns.
	 */
	public void loadData(ArrayList<DirectoryElem> currData) {
		errorCount = 0;
		itemsData.clear();

		SharedPreferences prefs = mContext.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
		String defaultId = prefs.getString("defaultCollectionID", "");
		String myId = prefs.getString("id_user", "");
		// For the signed-in user's own albums, the default album is found by the saved default
		// collection id. For anyone else's albums, it is found by a case-insensitive match against
		// the default folder name.
		boolean isMine = myId.equals(mUserId) ? true : false;
		String defName = mContext.getString(R.string.default_folder_name);
		if(!isSingleAlbumSource) {
			this.data = currData;
			if (data == null) {
				data = new ArrayList<DirectoryElem>();
			}

			// sposta al primo posto l'elemento di default
			int index = -1;
			for (int i = 0; i < data.size(); i++) {
				DirectoryElem elem = data.get(i);
				if (isMine) {
					if (defaultId.equals(elem.getIdDir())) {
						index = i;
						break;
					}
				} else {
					if (defName.equalsIgnoreCase(elem.getNomeAlbum())) {
						index = i;
						break;
					}
				}
			}
			// Removing and reinserting at 0 keeps the relative order of the others: with the
			// default at index 3 of 5, elements 0 to 2 shift to 1 to 3 and element 4 stays put.
			DirectoryElem defaultDir = null;
			if (index >= 0) {
				defaultDir = data.remove(index);
				defaultDir.setNomeAlbum(mContext.getString(R.string.default_foto_name));
				data.add(0, defaultDir);
			}
			// "i" or "v" is passed to every request as the content type. For videos, the default
			// album's display name is overwritten with the video label after the photo label was
			// set above.
			String type = "i";
			if (mIsVideo) {
				type = "v";
				if (defaultDir != null) {
					defaultDir.setNomeAlbum(mContext.getString(R.string.default_video_name));
				}
			}

			// effettua le singole richieste
			count = 0;
			final String okType = type;
			// Requests are fired from a separate thread. From the twelfth album on (index 11 and
			// above), each one is followed by a one-second pause, so 15 albums add four seconds.
			// An exception on one album is swallowed so the remaining albums are still requested.
			// Replies go to listItemsHandler, which runs on the Looper of the thread that built
			// this object.
			Thread thread = new Thread(new Runnable() {

				public void run() {
					for (int i = 0; i < data.size(); i++) {
						DirectoryElem elem = data.get(i);
						GetItemListAlbumTask getDirList = new GetItemListAlbumTask(listItemsHandler, mContext.getApplicationContext(), mUserId, okType, "d", elem.getIdDir());
						try {
							getDirList.execute();
							if (i > 10) {
								Thread.sleep(1000);
							}
						} catch (Exception e) {

						}
					}
				}
			});
			thread.start();
		} else {
			// Single-album mode takes its ready list from MediaPlayerSingleton by media type and
			// makes no network request; the list is stored under mSingleAlbumId.
			List<FileElem> currList;
			if(mIsVideo) {
				currList = MediaPlayerSingleton.getInstance().getVideoPlaylist();
			}
			else {
				currList = MediaPlayerSingleton.getInstance().getImageGallery();
			}
			itemsData.put(mSingleAlbumId, currList);
		}
	}

	public boolean isSingleImage() {
		return mSingleUri;
	}

	public String[] getDatabaseUris() {
		return null;
	}

	public DiskCache getThumbnailCache() {
		return mDiskCache;
	}

	/**
	 * Builds one MediaItem per cached FileElem for parentSet. Single-album mode appends without
	 * clearing the set. Multi-album mode looks up the set's mEditUri, clears the set and rebuilds
	 * it, or adds a placeholder for an empty album. rangeStart and rangeEnd do not limit how many
	 * items are added.
	 */
	public void loadItemsForSet(MediaFeed feed, MediaSet parentSet, int rangeStart, int rangeEnd) {

		mMediaFeed = feed;
		
		if(isSingleAlbumSource) {
			
			List<FileElem> currList = itemsData.get(mSingleAlbumId);
			// A missing or empty single-album list adds nothing and leaves the set unchanged.
			if (currList != null && currList.size() > 0) {
				parentSet.setNumExpectedItems(currList.size());

				// The set's minimum timestamp comes from the first element only, and only while no
				// items are recorded as loaded. A parse failure is printed and leaves
				// mMinTimestamp as it was.
				if (parentSet.mNumItemsLoaded == 0) {
					Date date = null;
					try {
						String dateTime = currList.get(0).getDateOriginal();
						if (dateTime == null) {
							dateTime = currList.get(0).getDate();
							date = dateFormat.parse(dateTime.replace("T", " "));
						} else {
							date = dateFormatOriginal.parse(dateTime);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					if (date != null) {
						parentSet.mMinTimestamp = date.getTime();
					}
				}

				for (int i = 0; i < currList.size(); i++) {
					FileElem feedElem = currList.get(i);
					MediaItem item = new MediaItem();

					// The content number must be numeric: Long.parseLong throws
					// NumberFormatException, which is not caught here and ends the whole loop.
					item.mId = Long.parseLong(feedElem.getContentNumber());
					Utils.log("CloudDataSource: item id=" + item.mId + " url=" + feedElem.getThumbnail());

					item.mMimeType = feedElem.getContentType();
					try {
						Date date;
						// Same date choice as for the set timestamp. If parsing fails,
						// mDateTakenInMs keeps its default and the item is still added.
						String dateTime = feedElem.getDateOriginal();
						if (dateTime == null) {
							dateTime = currList.get(i).getDate();
							date = dateFormat.parse(dateTime.replace("T", " "));
						} else {
							date = dateFormatOriginal.parse(dateTime);
						}
						item.mDateTakenInMs = date.getTime();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					item.mThumbnailUri = feedElem.getThumbnail();
					item.mScreennailUri = feedElem.getLink();
					item.mContentUri = feedElem.getLink();
					item.mUriHD = feedElem.getUriHD();
					item.mCaption = feedElem.getTitle();
					item.mDescription = feedElem.getDescription();
					item.mFilePath = item.mContentUri;
					item.mGuid = feedElem.getContentNumber();

					// Only the item whose content number matches lastRotationItemId is flagged as
					// rotated.
					if (lastRotationItemId != null && lastRotationItemId.equals(feedElem.getContentNumber())) {
						item.mRotated = true;
					} else {
						item.mRotated = false;
					}

					item.mRole = feedElem.getVisibility();
					item.iLike = feedElem.getLike();
					item.iNotLike = feedElem.getNotLike();
					item.mUserId = feedElem.getContentType();
					item.mConvertState = feedElem.getConvertedState();
					item.mLoved = feedElem.isLoved();

					// 1 = video, 0 = image
					if (mIsVideo) {
						item.setMediaType(1);
						item.mMimeType = "video/*";
					} else {
						item.setMediaType(0);
						item.mMimeType = "image/*";
					}
					// Items are never marked as cover in single-album mode, because there is no
					// album thumbnail to compare against.
					feed.addItemToMediaSet(item, parentSet, false);
				}
			}
		} else {
			Utils.log("CloudDataSource-loadItemsForSet");
			// Locks the same map that listItemsHandler writes into, so a reply cannot be stored
			// while this set is being rebuilt from it.
			synchronized (itemsData) {
				if(parentSet != null) {
					String currEditUri = parentSet.mEditUri;

					List<FileElem> currList = itemsData.get(currEditUri);
					if (currList != null && currList.size() > 0) {
						// Clearing first means repeated loads of the same album replace its items
						// instead of appending duplicates.
						parentSet.clear();
						parentSet.setNumExpectedItems(currList.size());

						if (parentSet.mNumItemsLoaded == 0) {
							Date date = null;
							try {
								String dateTime = currList.get(0).getDateOriginal();
								if (dateTime == null) {
									dateTime = currList.get(0).getDate();
									date = dateFormat.parse(dateTime.replace("T", " "));
								} else {
									date = dateFormatOriginal.parse(dateTime);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							if (date != null) {
								parentSet.mMinTimestamp = date.getTime();
							}
						}

						for (int i = 0; i < currList.size(); i++) {
							FileElem feedElem = currList.get(i);
							MediaItem item = new MediaItem();

							item.mId = Long.parseLong(feedElem.getContentNumber());

							try {
								Date date;
								String dateTime = feedElem.getDateOriginal();
								if (dateTime == null) {
									dateTime = currList.get(i).getDate();
									date = dateFormat.parse(dateTime.replace("T", " "));
								} else {
									date = dateFormatOriginal.parse(dateTime);
								}
								item.mDateTakenInMs = date.getTime();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							boolean isCover = false;
							item.mThumbnailUri = feedElem.getThumbnail();
							// An item becomes the album cover when its thumbnail URL is exactly
							// the album's mThumbUri, which loadMediaSets copied from the
							// DirectoryElem thumbnail.
							if (parentSet.mThumbUri != null && parentSet.mThumbUri.equals(item.mThumbnailUri)) {
								isCover = true;
							}
							item.mScreennailUri = feedElem.getLink();
							item.mContentUri = feedElem.getLink();
							item.mCaption = feedElem.getTitle();
							item.mUriHD = feedElem.getUriHD();
							item.mDescription = feedElem.getDescription();
							item.mFilePath = item.mContentUri;
							item.mGuid = feedElem.getContentNumber();

							if (lastRotationItemId != null && lastRotationItemId.equals(feedElem.getContentNumber())) {
								item.mRotated = true;
							} else {
								item.mRotated = false;
							}

							item.mRole = feedElem.getVisibility();
							item.iLike = feedElem.getLike();
							item.iNotLike = feedElem.getNotLike();
							item.mUserId = feedElem.getContentType();
							item.mConvertState = feedElem.getConvertedState();
							item.mLoved = feedElem.isLoved();
							// 1 = video, 0 = image
							if (mIsVideo) {
								item.setMediaType(1);
								item.mMimeType = "video/*";
							} else {
								item.setMediaType(0);
								item.mMimeType = "image/*";
							}
							feed.addItemToMediaSet(item, parentSet, isCover);
						}
						// Recording the full count makes later calls skip the minimum-timestamp
						// step above.
						parentSet.mNumItemsLoaded = currList.size();
					} else {
						// An album with no cached items gets one placeholder showing the album
						// thumbnail. Its id is the thumbnail's hashCode, or -1 without a
						// thumbnail. The getNumItems check stops repeat calls from adding a second
						// placeholder.
						if (parentSet.getNumItems() == 0) {
							// empty set situation
							MediaItem item = new MediaItem();
							item.mThumbnailUri = parentSet.mThumbUri;
							item.mContentUri = item.mThumbnailUri;
							item.mFilePath = "";
							parentSet.setNumExpectedItems(1);
							if (item.mThumbnailUri != null) {
								item.mId = item.mThumbnailUri.hashCode();
							} else {
								item.mId = -1;
							}
							feed.addItemToMediaSet(item, parentSet, false);
						}
					}
				}
			} 	
		}
	}

	/**
	 * In single-album mode, selects the search-result titles instead of the random or home titles.
	 */
	public boolean isFromSearch;
	
	/**
	 * Key of the single-album list in itemsData. It is also set as the set's mEditUri and
	 * overrides the albumId passed to getItemFromId.
	 */
	public String mSingleAlbumId;

	/**
	 * Creates or updates MediaSets for the feed. In single-album mode there is one set with a
	 * fixed id. Otherwise there is one set per album, whose id is the numeric album id, so a
	 * non-numeric id throws NumberFormatException.
	 */
	public void loadMediaSets(MediaFeed feed) {
		mMediaFeed = feed;

		if(isSingleAlbumSource) {
			
			// Hashing a constant string gives the same id on every call, so repeat calls find and
			// reuse the existing set instead of adding another one.
			long timeId = "random".hashCode();
			MediaSet set = feed.getMediaSet(timeId);
			if (set == null) {
				set = feed.addMediaSet(0L, this);
			}
			set.mIsLocal = false;
			set.mId = timeId;
			// Title precedence, from lowest to highest: search titles when isFromSearch; otherwise
			// random titles for user "0" and home titles for anyone else. A non-blank albumName
			// intent extra overrides all of these.
			if(isFromSearch) {
				if (mIsVideo) {
					set.mName = mContext.getString(R.string.search_video_result);
				} else {
					set.mName = mContext.getString(R.string.search_photo_result);
				}
			} else {
				set.mEditUri = mSingleAlbumId;
				if(mUserId != null && mUserId.equals("0")) {
					if (mIsVideo) {
						set.mName = mContext.getString(R.string.imagegalleryactivity_video_random);
					} else {
						set.mName = mContext.getString(R.string.imagegalleryactivity_foto_random);
					}
				} else {
					if (mIsVideo) {
						set.mName = mContext.getString(R.string.home_video_title);
					} else {
						set.mName = mContext.getString(R.string.home_foto_title);
					}
				}
			}
			
			String newTitle = mContext.getIntent().getStringExtra("albumName");
			if(newTitle != null && newTitle.trim().length() > 0) {
				set.mName = newTitle;
			}
			set.generateTitle(true);
			set.mSyncPending = true;
			// Like counts are applied only when both strings have been given through
			// setLikeCounts.
			if(likeCnt != null && likeNotCnt != null) {
				set.mLike = Integer.parseInt(likeCnt);
				set.mNotLike = Integer.parseInt(likeNotCnt);
			}
			
		} else {
			Utils.log("CloudDataSource-loadMediaSet");		
			if(data != null) {
				synchronized(data) {
					for (int i = 0; i < data.size(); i++) {
						DirectoryElem elem = data.get(i);
						long timeId = Long.parseLong(elem.getIdDir());
						MediaSet set = feed.getMediaSet(timeId);
						// Name, edit key and thumbnail are set only when the set is first created.
						// Owner, visibility, likes and description below are refreshed on every
						// call.
						if (set == null) {
							set = feed.addMediaSet(timeId, this);
							set.mName = elem.getNomeAlbumNormalized();
							set.mEditUri = elem.getIdDir();
							set.mThumbUri = elem.getThumbnailUrl();
							set.generateTitle(true);
						}
						set.mIsLocal = false;
						set.mSyncPending = false;
						
						set.mUserId = elem.getUserId();
						set.visibility = elem.getVisibilita();
						set.mLike = elem.getLike();
						set.mNotLike = elem.getNotLike();
						set.mDescription = elem.getDescription();
					}
				}
			}
		}
	}

	/**
	 * Routes a menu operation code to the matching Gallery action, using the first selected item
	 * or, when there is none, the first selected set. Every path returns false. Codes missing from
	 * the switch do nothing.
	 */
	public boolean performOperation(int operation, ArrayList<MediaBucket> targetBucketList, Object data) {

		Utils.log("CloudDataSource: performOperation --> " + operation);

		// For every operation code, an activity started with the "loved" extra gets this result
		// code set.
		if (mContext.getIntent().getBooleanExtra("loved", false)) {
			mContext.setResult(4362);
		}

		switch (operation) {
			case 0: { // delete

				boolean isCollection = false;
				String contentId;

				MediaItem item = MediaBucketList.getFirstItemSelection(targetBucketList);
				if (item == null) {
					MediaSet set = MediaBucketList.getFirstSetSelection(targetBucketList);
					if (set != null) {
						isCollection = true;
					} else {
						return false;
					}
					contentId = set.mEditUri;
				} else {
					contentId = item.mGuid;
					if (isCollection) {
						contentId = item.mParentMediaSet.mEditUri;
					}
				}

				mContext.manageDeleteItem(isCollection, contentId);
				if (!isCollection) {
					// After an item delete, remembers which album held it so that itemRemoved can
					// edit that album's list when the deletion is confirmed.
					collectionId = getCollectionId(contentId);
				}
			}
				break;
			case 3: { // rename
				boolean isCollection = false;
				String contentId;
				String currName;

				MediaItem item = MediaBucketList.getFirstItemSelection(targetBucketList);
				if (item == null) {
					MediaSet set = MediaBucketList.getFirstSetSelection(targetBucketList);
					if (set != null) {
						isCollection = true;
					} else {
						return false;
					}
					contentId = set.mEditUri;
					currName = set.mName;
				} else {
					contentId = item.mGuid;
					if (isCollection) {
						contentId = item.mParentMediaSet.mEditUri;
					}
					currName = item.mCaption;
				}
				Utils.log("Operation: contentId=" + contentId);
				mContext.manageRenameItem(isCollection, contentId, currName);
			}
				break;
			case 4: { // move
				MediaItem item = MediaBucketList.getFirstItemSelection(targetBucketList);
				if(item != null) {
					String contentId = item.mGuid;
					mContext.manageMoveItem(contentId);
				}
			}
				break;
			case 6: { // set collection cover
				MediaItem item = MediaBucketList.getFirstItemSelection(targetBucketList);
				if(item != null) {
					String contentId = item.mGuid;
					String currCollection = item.mParentMediaSet.mEditUri;
					collectionId = currCollection;
					// When the item's role is "P" but the album's visibility is not "P", an alert
					// is shown instead of setting the cover. Every other combination sets the
					// cover.
					if(item.mRole.equals("P")) {
						if(item.mParentMediaSet.visibility.equals("P")) {
							mContext.manageSetCollectionCover(contentId, currCollection);
						} else {
							mContext.showCoverVisibilityAlert();
						}
					} else {
						mContext.manageSetCollectionCover(contentId, currCollection);
					}
				}
			}
				break;
			case 5: { // show id
				String contentId;
				
				MediaItem item = MediaBucketList.getFirstItemSelection(targetBucketList);
				if (item == null) {
					MediaSet set = MediaBucketList.getFirstSetSelection(targetBucketList);
					if (set == null) {
						return false;
					}
					contentId = set.mEditUri;
				} else {
					contentId = item.mGuid;
				}
				mContext.manageShowID(contentId);
			}
				break;
			case 7: { // share on Facebook
				MediaItem item = MediaBucketList.getFirstItemSelection(targetBucketList);
				if (item != null) {
					mContext.manageShareFacebook(item);
				}
			}
				break;
			case 8: { // share on Twitter
				MediaItem item = MediaBucketList.getFirstItemSelection(targetBucketList);
				if (item != null) {
					mContext.manageShareTwitter(item);
				}
			}
				break;
			case 9: { // save to the device gallery
				MediaItem item = MediaBucketList.getFirstItemSelection(targetBucketList);
				if (item == null) {
					App.get(mContext).getHandler().post(new Runnable() {
						public void run() {
							Toast.makeText(mContext, mContext.getString(R.string.generic_operation_not_complete), Toast.LENGTH_LONG).show();
						}
					});
				} else {
					// The observer is registered before the cache lookup. If the drawable is
					// already cached, the observer is removed and the image is saved at once;
					// otherwise update() saves it when the singleton reports this URL.
					GalleryImageSingleton.getInstance().addObserver(this);
					exportUri = item.mContentUri;
					exportName = item.mCaption;
					Drawable drawCover = GalleryImageSingleton.getInstance().getCover(item.mContentUri);
					if (drawCover != null) {
						GalleryImageSingleton.getInstance().deleteObserver(this);
						BitmapDrawable draw = (BitmapDrawable) drawCover;
						Bitmap bitmap = draw.getBitmap();
						addImageToGallery(bitmap, item.mCaption);
					}
				}
			}
				break;
			case 10: { // comment
				boolean isCollection = false;
				String contentId;
				String currComment;

				MediaItem item = MediaBucketList.getFirstItemSelection(targetBucketList);
				if (item == null) {
					MediaSet set = MediaBucketList.getFirstSetSelection(targetBucketList);
					if (set != null) {
						isCollection = true;
					} else {
						return false;
					}
					contentId = set.mEditUri;
					currComment = set.mDescription;
				} else {
					contentId = item.mGuid;
					if (isCollection) {
						contentId = item.mParentMediaSet.mEditUri;
					}
					currComment = item.mDescription;
				}
				Utils.log("Operation: contentId=" + contentId);
				mContext.manageCommentItem(isCollection, contentId, currComment);
			}
				break;
			case 11: { // show comment
				String comment = null;
				MediaItem item = MediaBucketList.getFirstItemSelection(targetBucketList);
				if (item == null) {
					MediaSet set = MediaBucketList.getFirstSetSelection(targetBucketList);
					if (set != null) {
						comment = set.mDescription;
					} else {
						return false;
					}
				} else {
					comment = item.mDescription;
				}
				
				mContext.manageShowComment(comment);
			}
				break;
			case 12: { // remove comment
				boolean isCollection = false;
				String contentId;

				MediaItem item = MediaBucketList.getFirstItemSelection(targetBucketList);
				if (item == null) {
					MediaSet set = MediaBucketList.getFirstSetSelection(targetBucketList);
					if (set != null) {
						isCollection = true;
					} else {
						return false;
					}
					contentId = set.mEditUri;
				} else {
					contentId = item.mGuid;
					if (isCollection) {
						contentId = item.mParentMediaSet.mEditUri;
					}
				}
				Utils.log("Operation: contentId=" + contentId);
				mContext.manageRemoveComment(isCollection, contentId);
			}
				break;
			// This case has no braces, so item is declared at switch scope. That is why cases 14
			// and 15 assign it instead of declaring their own.
			case 13: // love
				MediaItem item = MediaBucketList.getFirstItemSelection(targetBucketList);
				if (item != null) {
					String contentId = item.mGuid;
					// An item without a parent set passes a null album id to manageLoved.
					String collId = item.mParentMediaSet == null ? null : item.mParentMediaSet.mEditUri;
					mContext.manageLoved(contentId,true, collId);
				}
				break;
			case 14: // remove love
				item = MediaBucketList.getFirstItemSelection(targetBucketList);
				if (item != null) {
					String contentId = item.mGuid;
					mContext.manageLoved(contentId,false, null);
				}
				break;
			case 15: // e-mail
				item = MediaBucketList.getFirstItemSelection(targetBucketList);
				if (item != null) {
					String contentId = item.mGuid;
					String comment = item.mDescription;
					String visibility = item.mRole;
					mContext.manageEmail(contentId, comment, visibility);
				}
				break;
			default:
				break;
		}

		return false;
	}

	/**
	 * Rebinds every set that is backed by any CloudDataSource to this instance and refreshes it.
	 * It does nothing while data is null.
	 */
	public void refresh(MediaFeed feed, String[] databaseUris) {
		Utils.log("CloudDataSource-refresh");
		mMediaFeed = feed;
		
		if(data != null) {
			synchronized(data) {
				
				ArrayList<MediaSet> mediaSets = feed.getMediaSets();
				int numMediaSets = mediaSets.size();
				for (int i = 0; i < numMediaSets; i++) {
					MediaSet set = mediaSets.get(i);
					DataSource mDataSource = set.mDataSource;
					if (mDataSource instanceof CloudDataSource) {
						set.mDataSource = this;
						set.refresh();
					}
				}
			}
		}
	}

	public void shutdown() {
	}

	/**
	 * Sends arg1 0 for an album and 1 for an item, with obj joining id and value by '*': id "42"
	 * and value "V" become "42*V".
	 */
	public void updateVisibility(boolean isCollection, String contentId, String newVal) {
		Message mex = new Message();

		if (isCollection) {
			mex.arg1 = 0;
		} else {
			mex.arg1 = 1;
		}
		mex.obj = contentId + "*" + newVal;
		mContext.visibilityHandler.sendMessage(mex);

		if (!isCollection) {
			collectionId = getCollectionId(contentId);
		}
	}

	public void giveItem(boolean isCollection, String contentId, int nStar) {
		mContext.manageGiveItem(isCollection, contentId, nStar);
	}
	
	public void setIsVideo(boolean value) {
		mIsVideo = value;
	}

	/**
	 * For an album, the album id itself is remembered; for an item, the album that contains it is
	 * looked up in the cache.
	 */
	public void manageLike(String contentId, boolean like, boolean isCollection, boolean isGallery) {

		mContext.manageLike(contentId, like, isCollection, isGallery);

		if (isCollection) {
			collectionId = contentId;
		} else {
			collectionId = getCollectionId(contentId);
		}
	}

	public void requestItem(boolean isCollection, String contentId) {
		mContext.manageRequestItem(isCollection, contentId);
	}

	/**
	 * Replaces the album list with the received one and requests each album's items. It always
	 * uses content type "i", whatever mIsVideo is.
	 */
	Handler albumHandler = new Handler() {
		@Override
		public void handleMessage(Message mex) {
			// 0: errore
			// 1: lista correttamente scaricata
			if (mex.arg1 == 1) {
				data = (ArrayList<DirectoryElem>) mex.obj;

				for (int i = 0; i < data.size(); i++) {
					DirectoryElem item = data.get(i);
					GetItemListAlbumTask getDirList = new GetItemListAlbumTask(listItemsHandler, mContext.getApplicationContext(), mUserId, "i", "d",
							item.getIdDir());
					getDirList.execute();
				}
			}
		}
	};

	/**
	 * Synchronized on the handler itself. Any reply with arg2 == 1 counts toward count, whatever
	 * its arg1, so failed replies count too.
	 */
	Handler listItemsHandler = new Handler() {
		synchronized public void handleMessage(Message mex) {
			// 0: errore
			// 1: lista correttamente scaricata
			if (mex.arg1 == 1) {
				if (mex.arg2 == 1) {
					count++;
				}

				List<FileElem> currData = (List<FileElem>) mex.obj;
				// The album id comes from the message's "key" extra; without a Bundle the list is
				// stored under "".
				String key = "";
				if (mex.getData() != null) {
					key = mex.getData().getString("key");
				}

				synchronized (itemsData) {
					itemsData.put(key, currData);
				}
				// The Gallery refreshes once there is one entry per album. With four albums that
				// means four distinct keys; a repeated key overwrites its entry and does not grow
				// the map.
				if (itemsData.size() == data.size()) {
					mContext.updateGallery();
				}
			} else if (mex.arg1 == 2) {
				// raccolta vuota
				if (mex.arg2 == 1) {
					count++;
				}
				
				List<FileElem> currData = (List<FileElem>) mex.obj;
				String key = "";
				if (mex.getData() != null) {
					key = mex.getData().getString("key");
				}

				synchronized (itemsData) {
					itemsData.put(key, currData);
				}
				if (itemsData.size() == data.size()) {
					mContext.updateGallery();
				}
				
				Utils.log("CloudDataSource - empty collection: ID = " + key);
			} else {
				if (mex.arg2 == 1) {
					count++;
				}
				// A failed reply stores nothing, so the map cannot reach the album count on its
				// account.
				if (itemsData.size() == data.size()) {
					mContext.updateGallery();
				}
			}

			// When every album's reply has been counted, items for slots 0 to count-1 are rebuilt
			// on a new thread, so the handler's thread does not do that work.
			if (count == data.size() && mMediaFeed != null) {
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						for (int i = 0; i < count; i++) {
							MediaSet parentSet = mMediaFeed.getSetForSlot(i);
							loadItemsForSet(mMediaFeed, parentSet, 0, 100);
						}
					}
				});
				thread.start();

			}
		}
	};

	/**
	 * Updates the cached title and then invalidates the matching cached server list, so the next
	 * fetch returns the new name. isPublic is "N" when browsing one's own content and "Y"
	 * otherwise.
	 */
	public void itemRenamed(String contentId, boolean isCollection, String value) {
		SharedPreferences prefs = mContext.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
		String token = prefs.getString("token", "");
		String myId = prefs.getString("id_user", "");

		String tipo = "i";
		if (mIsVideo) {
			tipo = "v";
		}
		String isPublic = "Y";
		if (mUserId.compareTo(myId) == 0) {
			isPublic = "N";
		}
		
		// For an album, the title and the album name are both changed, and the cached album list
		// (limit 0 to 100) is invalidated. Nothing happens while data is null.
		if (isCollection) {
			if (data != null) {
				for (int i = 0; i < data.size(); i++) {
					DirectoryElem item = data.get(i);
					if (contentId.equals(item.getIdDir())) {
						item.setTitle(value);
						item.setNomeAlbum(value);
						break;
					}
				}

				String url = "/resources/ContentSrv/getCollectionByUser";
				Dictionary<String, String> params = new Hashtable<String, String>();
				params.put("idUtente", mUserId);
				params.put("token", token);
				params.put("tipoContenuto", tipo);
				params.put("tipoOrdinamento", "d");
				params.put("limitFrom", "0");
				params.put("limitTo", "100");
				params.put("public", isPublic);

				try {
					DownloadManager.invalidateCacheForUrl(url, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			// The search stops at the first match. If no item matches, key ends as the last key
			// visited, or "" when the map is empty, and that album's list is invalidated.
			Iterator<String> it = itemsData.keySet().iterator();
			String key = "";
			String idItem;
			boolean trovato = false;

			while (!trovato && it.hasNext()) {
				key = it.next();
				List<FileElem> currList = itemsData.get(key);

				for (int i = 0; i < currList.size(); i++) {
					FileElem item = currList.get(i);
					idItem = item.getContentNumber();
					if (contentId.equals(idItem)) {
						item.setTitle(value);
						trovato = true;
						break;
					}
				}
			}

			String url = "/resources/ContentSrv/getItemListByCollection";
			Dictionary<String, String> params = new Hashtable<String, String>();
			params.put("idRaccolta", key);
			params.put("token", token);
			params.put("idUtente", mUserId);
			params.put("tipoContenuto", tipo);
			params.put("tipoOrdinamento", "d");
			params.put("limitFrom", "0");
			params.put("limitTo", "200");
			params.put("public", isPublic);
			params.put("metadata", "Y");
			try {
				DownloadManager.invalidateCacheForUrl(url, params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same steps as itemRenamed, but it changes the description of the album or item instead of
	 * the title.
	 */
	public void itemCommented(String contentId, boolean isCollection, String value) {
		SharedPreferences prefs = mContext.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
		String token = prefs.getString("token", "");
		String myId = prefs.getString("id_user", "");

		String tipo = "i";
		if (mIsVideo) {
			tipo = "v";
		}
		String isPublic = "Y";
		if (mUserId.compareTo(myId) == 0) {
			isPublic = "N";
		}
		
		if (isCollection) {
			if (data != null) {
				for (int i = 0; i < data.size(); i++) {
					DirectoryElem item = data.get(i);
					if (contentId.equals(item.getIdDir())) {
						item.setDescription(value);
						break;
					}
				}

				String url = "/resources/ContentSrv/getCollectionByUser";
				Dictionary<String, String> params = new Hashtable<String, String>();
				params.put("idUtente", mUserId);
				params.put("token", token);
				params.put("tipoContenuto", tipo);
				params.put("tipoOrdinamento", "d");
				params.put("limitFrom", "0");
				params.put("limitTo", "100");
				params.put("public", isPublic);

				try {
					DownloadManager.invalidateCacheForUrl(url, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			Iterator<String> it = itemsData.keySet().iterator();
			String key = "";
			String idItem;
			boolean trovato = false;

			while (!trovato && it.hasNext()) {
				key = it.next();
				List<FileElem> currList = itemsData.get(key);

				for (int i = 0; i < currList.size(); i++) {
					FileElem item = currList.get(i);
					idItem = item.getContentNumber();
					if (contentId.equals(idItem)) {
						item.setDescription(value);
						trovato = true;
						break;
					}
				}
			}

			String url = "/resources/ContentSrv/getItemListByCollection";
			Dictionary<String, String> params = new Hashtable<String, String>();
			params.put("idRaccolta", key);
			params.put("token", token);
			params.put("idUtente", mUserId);
			params.put("tipoContenuto", tipo);
			params.put("tipoOrdinamento", "d");
			params.put("limitFrom", "0");
			params.put("limitTo", "200");
			params.put("public", isPublic);
			params.put("metadata", "Y");
			try {
				DownloadManager.invalidateCacheForUrl(url, params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Moves a cached item from its source album's list to the target album's list. It then
	 * invalidates the album list, the source list and the target list.
	 */
	public void itemMoved(String contentId, String collectionId) {
		FileElem currFile = null;

		Iterator<String> it = itemsData.keySet().iterator();
		String key = "";
		String idItem;
		boolean trovato = false;

		while (!trovato && it.hasNext()) {
			key = it.next();
			List<FileElem> currList = itemsData.get(key);
							
			if(currList != null) {
				for (int i = 0; i < currList.size(); i++) {
					FileElem item = currList.get(i);
					idItem = item.getContentNumber();
					if (contentId.equals(idItem)) {
						currFile = item;
						// Removing inside the loop is followed immediately by break, so the loop
						// never continues over the shortened list.
						currList.remove(item);
						trovato = true;
						break;
					}
				}
			}
		}
		
		// An id that is not cached ends the method with no cache invalidation.
		if (currFile == null) {
			Utils.log("Move item: currFile null");
			return;
		}

		DirectoryElem curr = null;
		if (data != null) {
			for (int i = 0; i < data.size(); i++) {
				DirectoryElem item = data.get(i);
				if (collectionId.equals(item.getIdDir())) {
					curr = item;
					break;
				}
			}
			// The item is appended only when the target album is known and already has a cached
			// list. Otherwise it stays removed from its source list without being added anywhere.
			if (curr != null) {
				List<FileElem> currList = itemsData.get(curr.getIdDir());
				if (currList != null) {
					currList.add(currFile);
				}
			}

			SharedPreferences prefs = mContext.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
			String token = prefs.getString("token", "");
			String myId = prefs.getString("id_user", "");
			String tipo = "i";
			if (mIsVideo) {
				tipo = "v";
			}
			String isPublic = "Y";
			if (mUserId.compareTo(myId) == 0) {
				isPublic = "N";
			}

			String url = "/resources/ContentSrv/getCollectionByUser";
			Dictionary<String, String> params = new Hashtable<String, String>();
			params.put("idUtente", mUserId);
			params.put("token", token);
			params.put("tipoContenuto", tipo);
			params.put("tipoOrdinamento", "d");
			params.put("limitFrom", "0");
			params.put("limitTo", "100");
			params.put("public", isPublic);

			String url2 = "/resources/ContentSrv/getItemListByCollection";
			Dictionary<String, String> params2 = new Hashtable<String, String>();
			params2.put("idRaccolta", key);
			params2.put("token", token);
			params2.put("idUtente", mUserId);
			params2.put("tipoContenuto", tipo);
			params2.put("tipoOrdinamento", "d");
			params2.put("limitFrom", "0");
			params2.put("limitTo", "200");
			params2.put("public", isPublic);
			params2.put("metadata", "Y");
			try {
				DownloadManager.invalidateCacheForUrl(url, params);
			} catch (Exception e) {
				e.printStackTrace();
			}

			Utils.log("Move item: id raccolta=" + key);

			try {
				DownloadManager.invalidateCacheForUrl(url2, params2);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// params2 is reused with only the album id swapped, so the target list is invalidated
			// with the same remaining parameters as the source list.
			if (curr != null) {
				try {
					params2.put("idRaccolta", curr.getIdDir());
					DownloadManager.invalidateCacheForUrl(url2, params2);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Adds val to an item's like or dislike count, or to an album's counts when no item matches. A
	 * val of -1 undoes one vote.
	 */
	public void likeNumberChanged(String contentId, boolean like, final int val) {
		SharedPreferences prefs = mContext.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
		String token = prefs.getString("token", "");
		String myId = prefs.getString("id_user", "");
		String tipo = "i";
		if (mIsVideo) {
			tipo = "v";
		}
		String isPublic = "Y";
		if (mUserId.compareTo(myId) == 0) {
			isPublic = "N";
		}

		Iterator<String> it = itemsData.keySet().iterator();
		boolean trovato = false;
		String currKey = "";

		while (!trovato && it.hasNext()) {
			currKey = it.next();
			List<FileElem> currList = itemsData.get(currKey);

			for (int i = 0; i < currList.size(); i++) {
				FileElem file = currList.get(i);
				if (contentId.equals(file.getContentNumber())) {
					if (like) {
						file.setLike(file.getLike() + val);
					} else {
						file.setNotLike(file.getNotLike() + val);
					}
					trovato = true;
					break;
				}
			}
		}

		// Albums are checked only when no item matched, and every album with that id is updated.
		if (!trovato) {
			if (data != null) {
				for (int i = 0; i < data.size(); i++) {
					DirectoryElem elem = data.get(i);
					if (contentId.equals(elem.getIdDir())) {
						if (like) {
							elem.setLike(elem.getLike() + val);
						} else {
							elem.setNotLike(elem.getNotLike() + val);
						}
					}
				}
			}
		}

		// currKey is the album where the item was found. When only an album matched, it is the
		// last key visited instead.
		String url2 = "/resources/ContentSrv/getItemListByCollection";
		Dictionary<String, String> params2 = new Hashtable<String, String>();
		params2.put("idRaccolta", currKey);
		params2.put("token", token);
		params2.put("idUtente", mUserId);
		params2.put("tipoContenuto", tipo);
		params2.put("tipoOrdinamento", "d");
		params2.put("limitFrom", "0");
		params2.put("limitTo", "200");
		params2.put("public", isPublic);
		params2.put("metadata", "Y");

		try {
			DownloadManager.invalidateCacheForUrl(url2, params2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the key of the album whose cached list contains the content number. Returns "" for a
	 * null id, for no match, or as soon as a null list is met. HashMap iteration order decides
	 * whether that null list is reached before the match.
	 */
	private String getCollectionId(String contentId) {

		if (contentId != null) {
			Iterator<String> it = itemsData.keySet().iterator();
			String key, idItem;

			while (it.hasNext()) {
				key = it.next();
				List<FileElem> currList = itemsData.get(key);

				if(currList == null) {
					return "";
				}
				
				for (int i = 0; i < currList.size(); i++) {
					FileElem item = currList.get(i);
					idItem = item.getContentNumber();
					if (contentId.equals(idItem)) {
						return key;
					}
				}
			}
		}
		return "";
	}

	/**
	 * Returns the live list itself, so callers that change it change this source's album list.
	 */
	public ArrayList<DirectoryElem> getDirectoryData() {
		return data;
	}

	/**
	 * For an album, sets its visibility and the visibility of every cached item in it, but only
	 * while data is non-null. For an item, only the first match is changed.
	 */
	public void visibilityChanged(String contentId, boolean isCollection, String value) {
		if (isCollection) {
			if (data != null) {
				for (int i = 0; i < data.size(); i++) {
					DirectoryElem elem = data.get(i);
					if (contentId.equals(elem.getIdDir())) {
						elem.setVisibilita(value);
						break;
					}
				}

				List<FileElem> currList = itemsData.get(contentId);
				// aggiorna la visibilità dei singoli elementi
				for (int i = 0; currList != null && i < currList.size(); i++) {
					FileElem file = currList.get(i);
					file.setVisibility(value);
				}
			}
		} else {
			// aggiorna la visibilità dell'elemento
			Iterator<String> it = itemsData.keySet().iterator();
			boolean trovato = false;
			String key;

			while (!trovato && it.hasNext()) {
				key = it.next();
				List<FileElem> currList = itemsData.get(key);

				for (int i = 0; i < currList.size(); i++) {
					FileElem item = currList.get(i);
					if (contentId.equals(item.getContentNumber())) {
						item.setVisibility(value);
						trovato = true;
						break;
					}
				}
			}
		}
	}

	public void refreshSets() {
		if (mMediaFeed != null) {
			mMediaFeed.refresh();
		}
	}

	/**
	 * Copies the incoming list so that moving the default album to the front does not reorder the
	 * caller's list. Sets are then rebuilt on a new thread; items are not requested again.
	 */
	public void updateMediaSets(ArrayList<DirectoryElem> value) {
		this.data = new ArrayList<DirectoryElem>(value);

		SharedPreferences prefs = mContext.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
		String defaultId = prefs.getString("defaultCollectionID", "");
		String myId = prefs.getString("id_user", "");
		boolean isMine = myId.equals(mUserId) ? true : false;
		String defName = mContext.getString(R.string.default_folder_name);

		// sposta al primo posto l'elemento di default
		int index = -1;
		for (int i = 0; i < data.size(); i++) {
			DirectoryElem elem = data.get(i);
			if (isMine) {
				if (defaultId.equals(elem.getIdDir())) {
					index = i;
					break;
				}
			} else {
				if (defName.equalsIgnoreCase(elem.getNomeAlbum())) {
					index = i;
					break;
				}
			}
		}
		DirectoryElem defaultDir = null;
		if (index >= 0) {
			defaultDir = data.remove(index);

			// As in loadData, the photo label is applied first and replaced with the video label
			// when mIsVideo is set.
			defaultDir.setNomeAlbum(mContext.getString(R.string.default_foto_name));
			data.add(0, defaultDir);
		}

		if (mIsVideo && defaultDir != null) {
			defaultDir.setNomeAlbum(mContext.getString(R.string.default_video_name));
		}

		if (mMediaFeed != null) {
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					loadMediaSets(mMediaFeed);
				}
			});
			t.start();
		}
	}

	/**
	 * Relies on collectionId from an earlier delete. Returns true only when the album becomes
	 * empty and is dropped. An album with one item loses that item, its map entry and its
	 * descriptor, and the Gallery updates; removing from a larger album returns false.
	 */
	public boolean itemRemoved(String contentId) {
		boolean removed = false;
		if (contentId != null && collectionId != null) {

			List<FileElem> list = itemsData.get(collectionId);

			if (list != null) {

				int index = -1;

				for (int i = 0; i < list.size(); i++) {
					FileElem elem = list.get(i);
					if (contentId.equals(elem.getContentNumber())) {
						index = i;
						break;
					}
				}

				if (index != -1) {
					list.remove(index);
				}

				if (list.size() == 0) {
					itemsData.remove(collectionId);

					// rimuovi la raccolta vuota
					if (data != null) {
						index = -1;
						for (int i = 0; i < data.size(); i++) {
							DirectoryElem elem = data.get(i);
							if (collectionId.equals(elem.getIdDir())) {
								index = i;
								break;
							}
						}

						if (index != -1) {
							data.remove(index);
						}
					}

					mContext.updateGallery();

					removed = true;
				}
			}
		}
		return removed;
	}

	private String exportUri;
	private String exportName;

	/**
	 * GalleryImageSingleton notifications carry a GalleryImageBean. Only the URL waiting to be
	 * exported triggers unregistering and saving, so images that other parts of the app load are
	 * ignored.
	 */
	public void update(Observable observable, Object data) {
		GalleryImageBean bean = (GalleryImageBean) data;
		if (exportUri != null && exportUri.equals(bean.getUrl())) {
			GalleryImageSingleton.getInstance().deleteObserver(this);
			BitmapDrawable draw = (BitmapDrawable) bean.getDrawable();
			Bitmap bitmap = draw.getBitmap();
			addImageToGallery(bitmap, exportName);
		}

	}

	/**
	 * Asks the media scanner to index one saved file so it shows up in the system gallery. A toast
	 * is posted on the App handler when the scan fails or completes.
	 */
	private class SDCardScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {
		private MediaScannerConnection connection;
		private String path;

		public SDCardScannerClient(String path) {
			this.path = path;
		}

		/**
		 * Must be called before connect(): onMediaScannerConnected uses this field to start the
		 * scan.
		 */
		public void setConnection(MediaScannerConnection connection) {
			this.connection = connection;
		}

		@Override
		public void onMediaScannerConnected() {
			try {
				this.connection.scanFile(path, "image/*");
			} catch (Exception e) {
				App.get(mContext).getHandler().post(new Runnable() {
					public void run() {
						Toast.makeText(mContext, mContext.getString(R.string.generic_operation_not_complete), Toast.LENGTH_LONG).show();
					}
				});
			}

		}

		@Override
		public void onScanCompleted(String scannedPath, Uri uri) {
			App.get(mContext).getHandler().post(new Runnable() {
				public void run() {
					Toast.makeText(mContext, mContext.getString(R.string.operation_success), Toast.LENGTH_LONG).show();
				}
			});
		}

	}

	/**
	 * Saves the bitmap as name.jpg in a folder named after the app, under external storage when an
	 * SD card is present and at the filesystem root otherwise. Returns true on failure and false
	 * on success.
	 */
	private boolean addImageToGallery(final Bitmap bitmap, final String name) {

		String dirContents = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + mContext.getString(R.string.app_name)
				+ "/";
		String dirContentsNoSD = "/" + mContext.getString(R.string.app_name) + "/";

		java.io.File dir;

		if (it.ixdevex.downloader.util.Utils.isSdPresent(false)) {
			dir = new java.io.File(dirContents);
		} else {
			dir = new java.io.File(dirContentsNoSD);
		}

		if (!dir.exists()) {
			// mkdir creates only the last directory level, so a missing parent makes the file
			// write below fail.
			dir.mkdir();
		}

		boolean error = false;

		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Quality 100 asks for the least lossy JPEG. The whole image is encoded in memory
			// before the file is opened.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

			java.io.File f = new java.io.File(dir.getAbsolutePath() + "/" + name + ".jpg");
			// A name that resolves outside the folder is rejected: "../x" gives a canonical path
			// outside dir, which throws and ends with the error toast.
			if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + java.io.File.separator)) {
				throw new java.io.IOException("Invalid file name: " + name);
			}
			f.createNewFile();

			FileOutputStream fo = new FileOutputStream(f);
			fo.write(bytes.toByteArray());
			fo.close();

			// The media scan is started only when external storage is present.
			if (it.ixdevex.downloader.util.Utils.isSdPresent(false)) {
				SDCardScannerClient client = new SDCardScannerClient(f.getAbsolutePath());
				MediaScannerConnection connection = new MediaScannerConnection(mContext, client);
				client.setConnection(connection);
				connection.connect();
			} else {
				App.get(mContext).getHandler().post(new Runnable() {
					public void run() {
						Toast.makeText(mContext, mContext.getString(R.string.generic_operation_not_complete), Toast.LENGTH_LONG).show();
					}
				});
			}
		} catch (Exception e) {
			error = true;
		}

		if (error) {
			final String message = mContext.getString(R.string.generic_operation_not_complete);
			App.get(mContext).getHandler().post(new Runnable() {
				public void run() {
					Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
				}
			});
		}

		return error;
	}

	/**
	 * Remembers the album so later cover and removal updates know which list to use, then forwards
	 * the rotation to the Gallery.
	 */
	@Override
	public void manageRotateItemOnServer(boolean isCollection, String contentId, String imageUri, String thumbnailUri,String collectionId) {
		this.collectionId = collectionId;
		mContext.manageRotateItemOnServer(isCollection, contentId, imageUri, thumbnailUri);
	}

	public void setLastRotateId(String value) {
		lastRotationItemId = value;
	}

	/**
	 * Copies the chosen item's thumbnail to the album held in collectionId. Nothing changes when
	 * that album or the item is not cached.
	 */
	public void updateCover(String contentId) {
		String thumbUrl = null;
		List<FileElem> currCollection = itemsData.get(collectionId);
		if(currCollection != null) {
			for(int i = 0; i < currCollection.size(); i++) {
				FileElem item = currCollection.get(i);
				if(item.getContentNumber().equals(contentId)) {
					thumbUrl = item.getThumbnail();
					break;
				}
			}
		}
		
		if (thumbUrl != null && data != null) {
			for (int i = 0; i < data.size(); i++) {
				DirectoryElem item = data.get(i);
				if (item.getIdDir().equals(collectionId)) {
					item.setThumbnailUrl(thumbUrl);
					break;
				}
			}
		}		
	}

	public void setSingleAlbumId(String id) {
		this.mSingleAlbumId = id;
	}

	/**
	 * Empties both caches in place, so anything holding the list returned by getDirectoryData sees
	 * it empty too.
	 */
	public void clear() {
		if(data != null) {
			data.clear();
		}
		
		if(itemsData != null) {
			itemsData.clear();
		}
	}
	
	public void setLikeCounts(String likeCnt, String likeNotCnt) {
		this.likeCnt = likeCnt;
		this.likeNotCnt = likeNotCnt;
	}
	
	public int getLikeCnt() {
		return likeCnt == null ? 0 : Integer.parseInt(likeCnt);
	}
	public int getLikeNotCnt() {
		return likeNotCnt == null ? 0 : Integer.parseInt(likeNotCnt);
	}
	
	/**
	 * In single-album mode the albumId argument is ignored and the single list is searched.
	 * Returns null when the album or item is not cached.
	 */
	public FileElem getItemFromId(String currentItemId, String albumId) {
		
		FileElem ret = null;
		
		if(isSingleAlbumSource) {
			albumId = mSingleAlbumId;
		}
		
		if(albumId != null) {
			List<FileElem> currCollection = itemsData.get(albumId);
			if(currCollection != null) {
				for(int i = 0; i < currCollection.size(); i++) {
					FileElem item = currCollection.get(i);
					if(item.getContentNumber().equals(currentItemId)) {
						ret = item;
						break;
					}
				}
			}
		}
		
		return ret;
	}

	/**
	 * Sets the loved flag on the first cached item with that content number, then invalidates the
	 * cached list of the album where the search stopped.
	 */
	public void itemLoved(String contentId, boolean loved) {
		Iterator<String> it = itemsData.keySet().iterator();
		String idItem;
		
		boolean trovato = false;
		String currKey = "";

		while (!trovato && it.hasNext()) {
			currKey = it.next();
			List<FileElem> currList = itemsData.get(currKey);

			for (int i = 0; i < currList.size(); i++) {
				FileElem item = currList.get(i);
				idItem = item.getContentNumber();
				if (contentId.equals(idItem)) {
					item.setLoved(loved);
					trovato = true;
					break;
				}
			}
		}

		SharedPreferences prefs = mContext.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
		String token = prefs.getString("token", "");
		String myId = prefs.getString("id_user", "");

		String tipo = "i";
		if (mIsVideo) {
			tipo = "v";
		}
		String isPublic = "Y";
		if (mUserId.compareTo(myId) == 0) {
			isPublic = "N";
		}
		String url2 = "/resources/ContentSrv/getItemListByCollection";
		Dictionary<String, String> params2 = new Hashtable<String, String>();
		params2.put("idRaccolta", currKey);
		params2.put("token", token);
		params2.put("idUtente", mUserId);
		params2.put("tipoContenuto", tipo);
		params2.put("tipoOrdinamento", "d");
		params2.put("limitFrom", "0");
		params2.put("limitTo", "200");
		params2.put("public", isPublic);
		params2.put("metadata", "Y");
			
		try {
			DownloadManager.invalidateCacheForUrl(url2, params2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
