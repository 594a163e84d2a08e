package it.ixdevex.timcloud.gallery.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import it.ixdevex.timcloud.util.Utils;

/**
 * Fetcher for the detail view. Before loading, it shows the element's cached thumbnail as a
 * placeholder.
 */
public class DetailFetcher extends ImageFetcher {

	/**
	 * Initialize providing a target image width and height for the processing
	 */
	public DetailFetcher(Context context, int imageWidth, int imageHeight){
		super(context, imageWidth, imageHeight);
	}

	public DetailFetcher(Context context, int imageSize) {
		super(context, imageSize);
	}

	@Override
	protected BitmapWorkerTask getWorkerTask(View view, ItemType type, GenericGalleryElement elem) {
		return new DetailBitmapWorker(view, type, elem);
	}

	private class DetailBitmapWorker extends ImageFetcher.BitmapWorkerTask{

		public DetailBitmapWorker(View view, ItemType type, GenericGalleryElement elem){
			super(view, type, elem);
			Utils.log("ImageDetailBitmapWorker - view = " + view 
					+ "; type = " + type
					+ "; elem = " + elem);
		}

		// Decode image in background.
		@Override
		protected BitmapDrawable doInBackground(Void... params) {
			return super.doInBackground();
		}

		@Override
		protected void preprocessData(GenericGalleryElement elem) {
			// Uses the thumbnail URL rather than the requested type, so a smaller image can appear
			// while the requested one loads.
			String imageUrl = elem.getImageUrl(ItemType.THUMBNAIL);
			if(imageUrl != null){

				BitmapDrawable value = null;
				Bitmap bitmap = null;
				// If memory cache is available, check if the thumbnail is already cached
				if (mImageCache != null && !isCancelled() && getAttachedImageView() != null && !mExitTasksEarly) {
					value = mImageCache.getBitmapFromMemCache(imageUrl);
				}

				if(value != null)
					bitmap = value.getBitmap();
				// Bind an AsyncDrawable holding the cached thumbnail (if any) to the ImageView as placeholder
				AsyncDrawable placeHolderAsyncDrawable = new AsyncDrawable(mResources, bitmap, this);
				ImageView imageView = getAttachedImageView();
				imageView.setImageDrawable(placeHolderAsyncDrawable);
			}
		}


	}

}
