/*
 * Shows a thumbnail cell for one gallery item: a spinner at first, then a cover drawn onto a frame
 * chosen by the type code. The cover comes from GalleryImageSingleton in one of two ways. It is
 * read with getCover when the view attaches, or it arrives later through update as a
 * GalleryImageBean whose URL matches pathUrl. The amObserving flag is shared by the attach,
 * detach, update and finalize callbacks and decides whether the view is registered with the store.
 * It only ever goes from true to false, so once a cover is applied the view never registers again.
 * prepareThumbImg builds the picture and falls back to loadDefaultImg.
 */
package it.ixdevex.timcloud.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.beans.GalleryImageBean;
import it.ixdevex.timcloud.data.GalleryImageSingleton;
import it.ixdevex.timcloud.uploader.memorymanagement.TimCloudBitmapFactory;
import it.ixdevex.timcloud.util.Utils;

import java.util.Observable;
import java.util.Observer;

public class FileThumb extends FrameLayout implements Observer {
	
	private ImageView img;
	private ProgressBar loading;
	private Context context;
	private String pathUrl;
	private String type;
	/**
	 * True until the cover is applied. While it is true and the thumb is attached to a window, the
	 * thumb is registered with the gallery store.
	 */
	boolean amObserving = true;
		
	/**
	 * path is the key compared, ignoring case, against the URLs of published covers; _type is
	 * matched case-insensitively against "i", "a", "v" and "m", and any other code leaves the
	 * container with its inflated layout parameters.
	 */
	public FileThumb(Context context, String path, String _type) {
        super(context);
        Utils.logz(">>>>> new thumb pathUrl:"+path+" - type:"+_type);
        
        this.context = context;
        this.pathUrl = path;
        this.type = _type;
        
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	inflater.inflate(R.layout.file_thumb, this);
    	// Registration with the gallery store happens only while attached to a window.
    	
    	img = (ImageView)findViewById(R.id.imageThumb);
    	loading = (ProgressBar)findViewById(R.id.progressBar);
    	FrameLayout thumbContainer = (FrameLayout)findViewById(R.id.thumbContainer);
    	if (type.equalsIgnoreCase("i")) {
    		// Sizes are raw pixels, not dips: 111 by 133 for "i", 130 by 114 for "a", and 130 by
    		// 99 for both "v" and "m", the same sizes that prepareThumbImg and loadDefaultImg give
    		// the image.
    		thumbContainer.setLayoutParams(new LayoutParams(111, 133));
    	} else if (type.equalsIgnoreCase("a"))	{
    		thumbContainer.setLayoutParams(new LayoutParams(130, 114));
    	} else if (type.equalsIgnoreCase("v"))	{
    		thumbContainer.setLayoutParams(new LayoutParams(130, 99));
    	} else if (type.equalsIgnoreCase("m"))	{
    		thumbContainer.setLayoutParams(new LayoutParams(130, 99));
    	}
    	
    	// The spinner stays up and the image stays hidden until the cover is found once the thumb
    	// is attached, or update delivers it.
    	loading.setIndeterminate(true);
    	img.setVisibility(View.GONE);
	}
	
	
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (amObserving) {
			// Registering before the cache lookup means that a cover published right after
			// getCover returns null is still delivered through update and not missed.
			GalleryImageSingleton.getInstance().addObserver(this);
			Drawable imgData = GalleryImageSingleton.getInstance().getCover(pathUrl);
			if (imgData != null) {
				// The cover is already cached, so observing stops at once; otherwise a later
				// notification for the same URL would build the image a second time.
				GalleryImageSingleton.getInstance().deleteObserver(this);
				amObserving = false;
				prepareThumbImg(imgData);
				loading.setVisibility(View.GONE);
				img.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Only a thumb still waiting for its cover is registered; after a cover has been applied
		// there is nothing to remove.
		if (amObserving) {
			GalleryImageSingleton.getInstance().deleteObserver(this);
		}
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void finalize() throws Throwable	{
		Utils.log(">> ImageGalleryThumb finalize e remove observer per :"+pathUrl);
		if (amObserving)	{
			GalleryImageSingleton.getInstance().deleteObserver(this);
			amObserving = false;
		}
		super.finalize();	
	}
	
	/**
	 * Runs for every cover the store publishes, so data must be a GalleryImageBean or the cast
	 * throws. Beans for other URLs are ignored, which lets many thumbs share one store. Removing
	 * itself during notification is allowed because java.util.Observable notifies from a snapshot
	 * of its observers.
	 */
	public void update(Observable observable, Object data) {
		Utils.log(">> ImageGalleryThumb update observer per :"+pathUrl);
		GalleryImageBean elem = (GalleryImageBean) data;
		if (elem.getUrl().equalsIgnoreCase(pathUrl)) {
			Drawable dataz = elem.getDrawable();
	        Utils.logz(">> update per :"+elem.getUrl()+" - drawable:"+dataz);
	        prepareThumbImg(elem.getDrawable());
	        GalleryImageSingleton.getInstance().deleteObserver(this);
	        loading.setVisibility(View.GONE);
			img.setVisibility(View.VISIBLE);
			amObserving = false;
		}
	}
	
	/**
	 * Fallback picture for each type code. For "i" the frame resource is scaled to 111 by 133; the
	 * other codes use their resource at its own size inside fixed layout params. An unknown code
	 * sets nothing, so the image stays empty.
	 */
	private void loadDefaultImg()	{
		Bitmap res = null;
		if (type.equalsIgnoreCase("i")) {
			res = TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.foto_grid_bg);
			img.setImageBitmap(Bitmap.createScaledBitmap(res, 111, 133, true));
        	img.setLayoutParams(new LayoutParams(111, 133));
		} else if (type.equalsIgnoreCase("a"))	{
			res = TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.dir_audio);
			img.setImageBitmap(res);
        	img.setLayoutParams(new LayoutParams(130, 114));
		} else	if (type.equalsIgnoreCase("v"))	{
			res = TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.video_thumb_file);
			img.setLayoutParams(new LayoutParams(130, 99));
			img.setImageBitmap(res);
		} else	if (type.equalsIgnoreCase("m"))	{
			res = TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.dir_tutto);
			img.setImageBitmap(res);
			img.setLayoutParams(new LayoutParams(130, 99));
		}
	}
	
	/**
	 * A null cover, an unknown type code, or any exception while composing all end in
	 * loadDefaultImg. One such exception is a drawable that is not a BitmapDrawable, which fails
	 * the cast.
	 */
	private void prepareThumbImg(Drawable coverImage) {
		Utils.log(" prepareThumbImg  per coverImage:"+coverImage);
		
		float density  = context.getResources().getDisplayMetrics().density;
		
		try	{
 	        if (coverImage != null) {
 	        	Bitmap bm = ((BitmapDrawable)coverImage).getBitmap();
 	        	if (type.equalsIgnoreCase("i")) {
 	        		Utils.logz(" crea thumb per img ");
 	        		Bitmap back = TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.foto_grid_bg);
 	        		Bitmap pick = Utils.resizeBitmap(bm, 108, 108);
 	        		Bitmap finalBitmap = Bitmap.createBitmap(111, 133, Config.ARGB_8888);
 					Canvas kanvasi = new Canvas(finalBitmap);
 					kanvasi.drawBitmap(back, 0, 0, null);
 					// Source and destination rects are both 89 by 108, so there is no scaling: the
 					// left 89 columns of the 108 by 108 picture are copied to x 11 to 100, y 13 to
 					// 121 of the 111 by 133 frame.
 					kanvasi.drawBitmap(pick, new Rect(0, 0, 89, 108), new Rect(11, 13, 100, 121), null);
 					img.setImageBitmap(finalBitmap);
 					img.setLayoutParams(new LayoutParams(111, 133));
 	        	} else if (type.equalsIgnoreCase("a"))	{
 	        		Utils.log(" crea thumb per audio ");
 	        		Bitmap back = TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.album_thumb);
 	        		Bitmap pick = Utils.resizeBitmap(bm, 82, 81);
 	        		Bitmap finalBitmap = Bitmap.createBitmap(106, 93, Config.ARGB_8888);
 					Canvas kanvasi = new Canvas(finalBitmap);
 					kanvasi.drawBitmap(back, 0, 0, null);
 					// The 82 by 81 picture sits at x 15 to 97, y 5 to 86 on the 106 by 93 canvas,
 					// over the frame resource drawn at the origin.
 					kanvasi.drawBitmap(pick, 15, 5, null);
 					
 					// Small screens get a 65 by 57 image. Screens no larger than normal with
 					// density at most 1 get a 98 by 86 bitmap in a 130 by 114 slot. All other
 					// screens get a full 130 by 114 image.
 					if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_SMALL) {
 						 img.setImageBitmap(Bitmap.createScaledBitmap(finalBitmap, 65, 57, true));
 	 		        	 img.setLayoutParams(new LayoutParams(65, 57));
 					 } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL
 					 				&& density <= 1)	{
 						img.setImageBitmap(Bitmap.createScaledBitmap(finalBitmap, 98, 86, true));
 	 		        	img.setLayoutParams(new LayoutParams(130, 114));
 					} else {
 						img.setImageBitmap(Bitmap.createScaledBitmap(finalBitmap, 130, 114, true));
 						img.setLayoutParams(new LayoutParams(130, 114));
 					}
 	        		 
 	        	} else	if (type.equalsIgnoreCase("v"))	{
 	        		Utils.logz(" crea thumb per video");
 	        		Bitmap back = TimCloudBitmapFactory.decodeResource(context.getResources(), R.drawable.video_thumb_file);
 	        		Bitmap pick = Utils.resizeBitmap(bm, 98, 54);
 	        		Bitmap finalBitmap = Bitmap.createBitmap(108, 82, Config.ARGB_8888);
 					Canvas kanvasi = new Canvas(finalBitmap);
 					kanvasi.drawBitmap(back, 0, 0, null);
 					// The 98 by 54 picture covers x 5 to 103, y 15 to 69 of the 108 by 82 canvas,
 					// and the result is then scaled up to 130 by 99.
 					kanvasi.drawBitmap(pick, 5, 15, null);
 					img.setImageBitmap(Bitmap.createScaledBitmap(finalBitmap, 130, 99, true));
 					img.setLayoutParams(new LayoutParams(130, 99));
 	        	} else {
 	        		loadDefaultImg();
 	        	}
 	        } else {
 	        	loadDefaultImg();
 	        }
 	    } catch (Exception e)	{
 	    	loadDefaultImg();    
 	    }
 	}
	 

}
