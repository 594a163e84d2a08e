/*
 * Picks a random image from the cached image list, loads it at up to 1024 by 1024 using its
 * thumbnail id and rotates it by its stored orientation. It returns null if the list has no ids or
 * if loading fails, including on out-of-memory.
 */
package com.lanbetec.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;

import com.lanbetec.cache.CacheService;
import com.lanbetec.cache.ImageList;
import com.lanbetec.media.UriTexture;
import com.lanbetec.media.Util;

import java.io.IOException;
import java.net.URISyntaxException;

public class RandomDataSource implements Slideshow.DataSource {

	@Override
	public Bitmap getBitmapForIndex(Context context, int currentSlideshowCounter) {
		Bitmap retVal = null;
		ImageList lista = CacheService.getImageList(context);
		if(lista.ids!=null) {
			double d = Math.random();
			// Math.random() is below 1, so the index stays under the array length: with 10 ids,
			// 0.999 gives index 9.
			int i = (int)(d*lista.ids.length);
			// ids, thumbids and orientation are read with the same index, so they are parallel
			// arrays.
			long idThumb = lista.thumbids[i];
			String uri = CacheService.BASE_CONTENT_STRING_IMAGES + lista.ids[i];
			int width = 1024;
			int height = 1024;
			try {
				retVal= UriTexture.createFromUri(context,uri,width,height,idThumb,null);
				if(retVal!=null)
						retVal = Util.rotate(retVal,lista.orientation[i]);
			}catch(OutOfMemoryError e){

			} catch(IOException e) {
				//if there's some problem we're done
			} catch(URISyntaxException e) {
				//if there's some problem we're done
			}
		}
		return retVal;
	}	
}
