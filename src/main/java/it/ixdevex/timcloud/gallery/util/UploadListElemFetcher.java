/*
 * Produces thumbnails for upload-list entries. The inherited worker machinery calls processBitmap
 * on a background task, passing the media id as a string and the task that carries the entry. Type
 * "i" gives an image thumbnail scaled to the fetcher's size, and type "v" gives a MediaStore mini
 * video thumbnail. Any other type, or data that is not a string, yields null.
 */
package it.ixdevex.timcloud.gallery.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;

import it.ixdevex.timcloud.beans.UploadListElem;
import it.ixdevex.timcloud.util.Utils;

public class UploadListElemFetcher extends ImageFetcher {
	
	public static final String TAG = "UploadListElemFetcher";
	
	private int mImageWidth;
	private int mImageHeight;
	private Context mContext;
	

	public UploadListElemFetcher(Context context, int imageWidth,
			int imageHeight) {
		super(context, imageWidth, imageHeight);
		
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
		mContext = context;
	}
	@Override
	protected ImageWorker.BitmapWorkerTask getWorkerTask(View imageView, ItemType itemType,
			GenericGalleryElement genericGalleryElement) {

		return new ImageWorker.BitmapWorkerTask(imageView, itemType,
				genericGalleryElement);
	}
	
	@Override
	protected Bitmap processBitmap(Object data, ImageWorker.BitmapWorkerTask mBackgroundWorker) {

		Bitmap thumb = null;
		// data is the media id as a string
		int id = -1;
		if (data instanceof String) {
			// Integer.valueOf throws NumberFormatException on non-numeric text; the string "-1" is
			// handled the same way as no id.
			id = Integer.valueOf((String) data);
		}

		if (id != -1) {

			// The cast requires the task's data to be an UploadListElem, because the id alone does
			// not say whether it is an image or a video.
			UploadListElem elem = (UploadListElem)mBackgroundWorker.data;
			String type =  elem.getType();
			if ("i".equals(type)) {
				thumb = Utils.getThumbnailForImageIdByScaling(mContext, id,
						false, null, mImageWidth, mImageHeight);
			} else if ("v".equals(type)) {
				// The size here comes from MINI_KIND, not from mImageWidth and mImageHeight.
				thumb = MediaStore.Video.Thumbnails.getThumbnail(
						mContext.getApplicationContext().getContentResolver(),
						id, MediaStore.Video.Thumbnails.MINI_KIND, null);
			} 
		}
		return thumb;
	}

	/**
	 * Static generator for an upload list element
	 * 
	 * @param imageId
	 * @param type
	 * @return
	 */
	public static UploadListElem generateUploadListElem(
			Integer imageId, String type) {
		UploadListElem elem = new UploadListElem();
		elem.setType(type);
		elem.setImageId(imageId);
		return elem;
	}
	
}
