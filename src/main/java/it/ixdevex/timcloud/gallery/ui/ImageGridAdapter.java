/*
 * Feeds a GridView with gallery elements from a GalleryDataProvider, placing mNumColumns
 * placeholder positions ahead of them, each as tall as the action bar. Each position maps to one
 * of three view types (placeholder, directory, file). File elements are split again into photo and
 * video layouts by their type string, and each layout reuses a holder of child views stored in the
 * view's tag. Element containers stay invisible until setItemHeight builds the shared cover layout
 * params; after that every cover is sized to that height and the ImageFetcher loads a thumbnail or
 * a folder cover into it. ImageGridFragment calls setNumColumns and setItemHeight from a layout
 * listener once the grid width is known.
 */
package it.ixdevex.timcloud.gallery.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.gallery.provider.GalleryDataProvider;
import it.ixdevex.timcloud.gallery.util.GenericGalleryElement;
import it.ixdevex.timcloud.gallery.util.ImageFetcher;
import it.ixdevex.timcloud.gallery.util.ItemType;

public class ImageGridAdapter extends BaseAdapter{

	/**
	 * These values must stay within 0 to NUMBER_OF_VIEWS - 1, because AdapterView uses
	 * getItemViewType as an index into recycler bins sized by getViewTypeCount.
	 */
	private final int FILE_ELEM_VIEW = 0;
	private final int FAKE_VIEW = 1;
	private final int DIRECTORY_VIEW = 2;
	
	private final int NUMBER_OF_VIEWS = 3;
	
	private final Context mContext;
    private ImageFetcher mImageFetcher;
    private GalleryDataProvider mGalleryProvider;
    /**
     * Stays 0 until setItemHeight runs, and is compared there to skip rebuilding params for an
     * unchanged height.
     */
    private int mItemHeight = 0;
    private int mNumColumns = 0;
    
    /**
     * Placeholder height in pixels; it stays 0 if the theme does not resolve actionBarSize.
     */
    private int mActionBarHeight = 0;
    /**
     * Null until setItemHeight runs; checkParams treats null as the signal to keep element
     * containers invisible.
     */
    private RelativeLayout.LayoutParams mImageViewLayoutParams;
    
    private LayoutInflater mLayoutInflater;
    
	public ImageGridAdapter(Context context, ImageFetcher fetcher, GalleryDataProvider galleryProvider)
    {
    	mContext = context;
    	
    	TypedValue tv = new TypedValue();
    	
	    // With resolveRefs true the resolved dimension lands in tv.data, and
	    // complexToDimensionPixelSize converts it to pixels, e.g. 56dp at density 3.0 gives 168px.
	    if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
	    	mActionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,context.getResources().getDisplayMetrics());
        }
       
	    mImageFetcher = fetcher;
        mGalleryProvider = galleryProvider;
        mLayoutInflater = LayoutInflater.from(mContext);
    }
	
	@Override
	public int getCount() {
		// Provider count plus placeholders, e.g. 20 elements with mNumColumns 4 gives 24
		// positions; a null provider gives an empty grid.
		return (mGalleryProvider != null) ? 
				mGalleryProvider.getCount() + mNumColumns : 0;
	}

	@Override
	public GenericGalleryElement getItem(int position) {
		// Placeholder positions have no element and return null; the rest shift back by
		// mNumColumns, so position 4 with 4 columns is provider item 0.
		return (position < mNumColumns) ? 
                null : mGalleryProvider.getItem(position - mNumColumns);
	}

	@Override
	public long getItemId(int position) {
		// Real elements get their provider index as id, which the fragment forwards as the image
		// index to the detail screen; all placeholders share id 0.
		return (position < mNumColumns) ?
                0 : position - mNumColumns;
	}
	

	@Override
	public int getViewTypeCount() {
		return NUMBER_OF_VIEWS;
	}

	@Override
	public int getItemViewType(int position) {
		// The default also covers an element that is neither a DirectoryElem nor a FileElem, which
		// is then drawn as an empty placeholder.
		int viewType = FAKE_VIEW;
        if (position >= mNumColumns) {
            Class<DirectoryElem> directoryClass = DirectoryElem.class;
            GenericGalleryElement elem = getItem(position);
            if (directoryClass.isInstance(elem))
            	viewType = DIRECTORY_VIEW;
            else if (FileElem.class.isInstance(elem))
            	viewType = FILE_ELEM_VIEW;
        }
        return viewType;
	}

	@Override
    public boolean hasStableIds() {
        return true;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		int viewType = getItemViewType(position);
		
		// Within FILE_ELEM_VIEW the element's type string picks the layout: "i" for a photo, "v"
		// for a video.
		switch (viewType) {
		case FILE_ELEM_VIEW:{
			GenericGalleryElement genericGalleryElement = getItem(position);
			String type = genericGalleryElement.getType();
			 
			if (type.equals("i")){
				convertView = generateImageElemView(convertView, genericGalleryElement);
		    }else if (type.equals("v")){
		    	convertView = generateVideoElemView(convertView, genericGalleryElement);
		    }
			}
			break;
		
		case FAKE_VIEW:
			convertView = generateFakeView(convertView);
			break;
			
		case DIRECTORY_VIEW: {
			GenericGalleryElement genericGalleryElement = getItem(position);
			convertView = generateDirectoryView(convertView, genericGalleryElement);
			}
			break;
		}
		
		return convertView;
	}
	
	private View generateFakeView(View convertView){
		if (convertView == null)
            convertView = new View(mContext);
        
        // Params are set again on every call, so a recycled placeholder always takes the current
        // action bar height.
        convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
                mActionBarHeight));
        
        return convertView;
	}
	
	
	private class VideoViewHolder{
		ViewGroup vgContainer;
		ImageView ivCover;
		ImageView ivLock;
		ImageView ivLove;
	}
	
	private View generateVideoElemView(View convertView, GenericGalleryElement elem){
		FileElem fileElem = (FileElem) elem;
		VideoViewHolder videoViewHolder;
		
		// Photos and videos share one view type, so the recycler can hand over a photo view here;
		// the tag check inflates a fresh view instead of failing the cast below.
		if(convertView == null || !(convertView.getTag() instanceof VideoViewHolder)){
			videoViewHolder = new VideoViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.gallery_grid_video_element, null);
			
			videoViewHolder.vgContainer = (ViewGroup) convertView.findViewById(R.id.gallery_video_container);
			
			videoViewHolder.ivCover = (ImageView) convertView.findViewById(R.id.iv_gallery_video_thumbnail);
			videoViewHolder.ivLock = (ImageView) convertView.findViewById(R.id.iv_gallery_privacy_lock);
			videoViewHolder.ivLove = (ImageView) convertView.findViewById(R.id.iv_gallery_love);
			
			convertView.setTag(videoViewHolder);
		}else{
			// Photos share this view type, so only a recycled view tagged with a
			// VideoViewHolder reaches this branch.
			videoViewHolder = (VideoViewHolder) convertView.getTag();
		}
		
		// The container is hidden until an item height exists, and the cover is sized only once
		// the params are there.
		checkParams(videoViewHolder.vgContainer);
		if(mImageViewLayoutParams != null){
        	videoViewHolder.ivCover.setLayoutParams(mImageViewLayoutParams);
        }
		
		String visibilita = fileElem.getVisibility();
		setLockVisibility(videoViewHolder.ivLock, visibilita);
		
		boolean isLoved = fileElem.isLoved();
		setLovedVisibility(videoViewHolder.ivLove, isLoved);
		
		// Visibility and icons are set before the load is requested, so the fetcher's placeholder
		// image appears in an already laid-out cell.
		mImageFetcher.loadImage(videoViewHolder.ivCover, elem, ItemType.THUMBNAIL);
		return convertView;
	}
	
	
	private class ImageViewHolder{
		ViewGroup vgContainer;
		ImageView ivCover;
		ImageView ivLock;
		ImageView ivLove;
	}
	
	private View generateImageElemView(View convertView, GenericGalleryElement elem){
		FileElem fileElem = (FileElem) elem;
		ImageViewHolder imageViewHolder;
		if(convertView == null || !(convertView.getTag() instanceof ImageViewHolder)){
			imageViewHolder = new ImageViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.gallery_grid_image_element, null);
			
			imageViewHolder.vgContainer = (ViewGroup) convertView.findViewById(R.id.gallery_image_container);
			
			imageViewHolder.ivCover = (ImageView) convertView.findViewById(R.id.iv_gallery_recycling_image);
			imageViewHolder.ivLock = (ImageView) convertView.findViewById(R.id.iv_gallery_privacy_lock);
			imageViewHolder.ivLove = (ImageView) convertView.findViewById(R.id.iv_gallery_love);
			
			convertView.setTag(imageViewHolder);
		}else{
			// Videos share this view type, so only a view tagged with an ImageViewHolder gets here.
			imageViewHolder = (ImageViewHolder) convertView.getTag();
		}
		
		checkParams(imageViewHolder.vgContainer);
		if(mImageViewLayoutParams != null){
			imageViewHolder.ivCover.setLayoutParams(mImageViewLayoutParams);
        }
		
		String visibilita = fileElem.getVisibility();
		setLockVisibility(imageViewHolder.ivLock, visibilita);
		
		boolean isLoved = fileElem.isLoved();
		setLovedVisibility(imageViewHolder.ivLove, isLoved);
		
		ImageView imageView = imageViewHolder.ivCover;
		mImageFetcher.loadImage(imageView, elem, ItemType.THUMBNAIL);
		
		return convertView;
	}
	
	private class DirectoryViewHolder{
		TextView tvNomeCartella;
		ImageView ivCover;
		ImageView ivLock;
		ViewGroup vgContainer;
	}
	
	
	private View generateDirectoryView(View convertView, GenericGalleryElement elem){
		DirectoryElem directoryElem = (DirectoryElem) elem;
		
		DirectoryViewHolder directoryViewHolder; 
		// Directories have their own view type, so a recycled view here carries the
		// DirectoryViewHolder tag set below.
		if(convertView == null){
			directoryViewHolder = new DirectoryViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.gallery_grid_folder, null);
			directoryViewHolder.tvNomeCartella = (TextView) convertView.findViewById(R.id.tv_gallery_nome_cartella);
			directoryViewHolder.ivCover = (ImageView) convertView.findViewById(R.id.iv_gallery_cover);
			directoryViewHolder.ivLock = (ImageView) convertView.findViewById(R.id.iv_gallery_privacy_lock);
			directoryViewHolder.vgContainer = (ViewGroup) convertView.findViewById(R.id.gallery_folder_container);
			
			convertView.setTag(directoryViewHolder);
		}else{
			directoryViewHolder = (DirectoryViewHolder) convertView.getTag();
		}
		
		checkParams(directoryViewHolder.vgContainer);
		if(mImageViewLayoutParams != null){
			directoryViewHolder.ivCover.setLayoutParams(mImageViewLayoutParams);
		}
		
		directoryViewHolder.tvNomeCartella.setText(directoryElem.getNomeAlbum());
		
		String visibilita = directoryElem.getVisibilita();
		setLockVisibility(directoryViewHolder.ivLock, visibilita);
		
		// COVER asks for the album's cover image rather than a file thumbnail.
		mImageFetcher.loadImage(directoryViewHolder.ivCover, elem, ItemType.COVER);
		
		return convertView;
	}
	
	/**
	 * Applies one rule to every given view: INVISIBLE while the params are null, so the view keeps
	 * its space, and VISIBLE once they exist.
	 */
	private void checkParams(View ... views){
		boolean isLpNull = (mImageViewLayoutParams == null) ? true : false;
			
		for(View v : views){
			if (isLpNull)
				v.setVisibility(View.INVISIBLE);
			else
				v.setVisibility(View.VISIBLE);	
		}
	}
	
	/**
	 * "P" shows the lock and "A" hides it; any other value, null included, leaves the icon as it
	 * was, which on a recycled view is the previous item's state.
	 */
	private void setLockVisibility(ImageView ivLock, String visibilita){
		if("P".equals(visibilita)){
			ivLock.setVisibility(View.VISIBLE);
		}else if ("A".equals(visibilita)){
			ivLock.setVisibility(View.GONE);
		}
	}
	
	private void setLovedVisibility(ImageView ivLove, boolean isLoved){
		if(isLoved){
			ivLove.setVisibility(View.VISIBLE);
		}else{
			ivLove.setVisibility(View.GONE);
		}
	}
	
	 /**
	  * Builds fill-width params of this height that are shared by every cover view, passes the
	  * size to the fetcher, and refreshes the grid so existing cells are resized. An unchanged
	  * height returns early, so repeated layout passes don't trigger refreshes.
	  */
	 public void setItemHeight(int height) {
	        if (height == mItemHeight) {
	            return;
	        }
	        mItemHeight = height;
	        mImageViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, mItemHeight);
	        
	        mImageFetcher.setImageSize(height);
	        
	        notifyDataSetChanged();
	    }

	    public void setNumColumns(int numColumns) {
	        mNumColumns = 0;
	    }

	    public int getNumColumns() {
	        return mNumColumns;
	    }
}
