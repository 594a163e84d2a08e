/*
 * Hosts the gallery grid. onCreate builds one ImageFetcher and one ImageGridAdapter over the
 * GalleryDataProvider, and onCreateView wires the GridView with click, long-click, scroll and
 * layout listeners. The layout listener sizes the cells from the grid width, scrolling pauses
 * image loading during flings, and onResume and onPause switch the fetcher between working and
 * exiting early. A click maps the grid position to a provider element: a directory makes the host
 * ImageGridActivity load that directory's data, a photo opens ImageDetailActivity, and a video is
 * played or a dialog explains why it can't be. The fragment must be attached to an
 * ImageGridActivity, since onAttach casts to it.
 */
package it.ixdevex.timcloud.gallery.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.beans.FbUser;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;
import it.ixdevex.timcloud.gallery.provider.GalleryDataProvider;
import it.ixdevex.timcloud.gallery.provider.GalleryProviderException;
import it.ixdevex.timcloud.gallery.util.GalleryUtils;
import it.ixdevex.timcloud.gallery.util.GenericGalleryElement;
import it.ixdevex.timcloud.gallery.util.ImageFetcher;
import it.ixdevex.timcloud.gallery.util.ItemContextualMenu;
import it.ixdevex.timcloud.gallery.util.KeyObj;
import it.ixdevex.timcloud.util.NetworkTypeConnection;
import it.ixdevex.timcloud.util.Utils;

public class ImageGridFragment extends Fragment implements AdapterView.OnItemClickListener {
    private static final String TAG = "ImageGridFragment";
    private int mImageThumbSize;
    private int mImageThumbSpacing;
    private ImageGridAdapter mAdapter;
    private ImageFetcher mImageFetcher;
    private GridView mGridView;
    
    private GalleryDataProvider mGalleryProvider;
    
    private ImageGridActivity mHostActivity;
    
    public static ImageGridFragment newInstance() {
        ImageGridFragment imageGridFragment = new ImageGridFragment();
        return imageGridFragment;
    }

    public ImageGridFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Both pixel sizes set the fetcher's initial image size and the column count computed in
        // the layout listener.
        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);

        mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
        mImageFetcher.setLoadingImage(R.drawable.empty_photo);
        mImageFetcher.useImageCache(getActivity());
        
        // The adapter and onItemClick read this same provider instance, so grid positions and
        // clicked elements agree.
        mGalleryProvider = GalleryDataProvider.getInstance(getActivity());
        mAdapter = new ImageGridAdapter(getActivity(), mImageFetcher, mGalleryProvider);
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	// Throws ClassCastException if the host activity is not an ImageGridActivity.
    	mHostActivity = (ImageGridActivity) activity;
    }
    
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.image_grid_fragment, container, false);
        mGridView = (GridView) v.findViewById(R.id.gridView);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Only a fling pauses the fetcher; any other scroll state resumes it, so
                // thumbnails load once scrolling slows or stops.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    mImageFetcher.setPauseWork(true);
                } else {
                    mImageFetcher.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });

        // Once the GridView has its final width, compute the column width and use it as the
        // item height so the thumbnails come out square.
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (mAdapter.getNumColumns() == 0) {
                            // The division is between ints, so Math.floor has nothing left to
                            // round: a width of 1080 with thumb 200 and spacing 10 gives 1080/210
                            // = 5 columns, then 1080/5 - 10 = 206 px as the column width and item
                            // height.
                            final int numColumns = (int) Math.floor(
                                    mGridView.getWidth() / (mImageThumbSize + mImageThumbSpacing));
                            // Before the grid is measured its width is 0, which gives 0 columns;
                            // skipping that case avoids dividing by zero on the next line.
                            if (numColumns > 0) {
                                final int columnWidth =
                                        (mGridView.getWidth() / numColumns) - mImageThumbSpacing;
                                mAdapter.setNumColumns(numColumns);
                                mAdapter.setItemHeight(columnWidth);
                            }
                        }
                    }
                });
        
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				ItemContextualMenu.showItemContextualMenu(mHostActivity, mHostActivity.getGalleryGridUIManager(), position);				
				// Returning true consumes the long press, so onItemClick does not also fire for
				// it.
				return true;
			}
		});
        
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets the fetcher work again after onPause, and the refresh rebinds visible cells so
        // their thumbnails are requested again.
        mImageFetcher.setExitTasksEarly(false);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The fetcher is unpaused first so that pending tasks can see the exit flag and end, then
        // the cache is flushed.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Subtracts the placeholder count to get the provider index, the same mapping as
        // ImageGridAdapter.getItem; active loads are cancelled before the new screen starts its
        // own requests.
        final GenericGalleryElement elem = mGalleryProvider.getItem(position - mAdapter.getNumColumns());
        
        mImageFetcher.cancelAllActiveTasks();
        
        handleElemClick(v, id, elem);
    }
    
    @SuppressLint("NewApi")
	private void handleElemClick(View v, long id, Object elem){
    	if(DirectoryElem.class.isInstance(elem)){
    		// Opening a directory asks the host to reset the scroll for the new listing; opening a
    		// file keeps the current position.
    		mHostActivity.hasToResetScroll(true);
    		DirectoryElem directoryElem = (DirectoryElem) elem;
    		
    		try {
    			String ordinamento = mGalleryProvider.getOrdinamento();
    			String galleryOriginalType = mGalleryProvider.getGalleryOriginalType();
    			String ownerId = mGalleryProvider.getOwnerId();
    			GalleryUtils.MODALITA modalita = mGalleryProvider.getModalita();
    			
    			// The key combines the directory with the provider's current sort order, original
    			// type, owner and mode, so the new listing keeps that context. If reading them
    			// fails, the error is logged and shown and the current grid stays.
    			KeyObj key = GalleryUtils.createKeyFromDirectory(directoryElem, ownerId, ordinamento, galleryOriginalType, modalita);
    			mHostActivity.loadGalleryData(key);
			} catch (GalleryProviderException e) {
				Utils.logError(TAG, e.getMessage(), e);
				mHostActivity.notifyError("Errore reperimento dati");
			}
    		
    	}else if (FileElem.class.isInstance(elem)){
    		mHostActivity.hasToResetScroll(false);
    		FileElem fileElem = (FileElem) elem;
    		String typeElem = fileElem.getType();
    		 
    		// "i" opens the photo viewer and "v" the video path; any other type does nothing.
    		if (typeElem.equals("i")){
    			launchDetailActivity(v, id);
		    }else if (typeElem.equals("v")){
		    	launchVideoActivity(fileElem);
		    }
    		
    	}
    	
    }

    private void launchVideoActivity(FileElem elem)
	{
    	// "N" must match exactly, while "K" is compared case-insensitively; any other state, null
    	// included, falls through to playback.
    	if("N".equals(elem.getConvertedState())){
    		AlertDialog.Builder builder = new AlertDialog.Builder(mHostActivity);
    		
    		builder.setTitle("Attenzione")
    		.setMessage(mHostActivity.getString(R.string.message_video_not_converted))
			.setPositiveButton("Ok", null);
    		
    		
    		builder.show();
    		
    	}else if ("K".equalsIgnoreCase(elem.getConvertedState())){
    		AlertDialog.Builder builder = new AlertDialog.Builder(mHostActivity);
    		
    		builder.setTitle("Attenzione")
    		.setMessage(mHostActivity.getString(R.string.message_video_converted_error))
			.setPositiveButton("Ok", null);

    		builder.show();
    		
    	}else{
    		String url = elem.getLink();
    		FbUser user = MediaPlayerSingleton.getInstance().getProfileUser();
    		NetworkTypeConnection ntc = new NetworkTypeConnection(mHostActivity);
    		
    		// The HD URL replaces the standard link only when all three hold: a PREMIUM profile
    		// (case-insensitive), a non-null HD URI and a Wi-Fi connection.
    		if(user != null && "PREMIUM".equalsIgnoreCase(user.getProfileType()) 
    				&& elem.getUriHD() != null
    				&& ntc.isWiFiInternetNetwork()){
    			
    			url = elem.getUriHD();
    		}
    		
    		GalleryUtils.playVideo(mHostActivity, url);
        }
	}
    
    
    private void launchDetailActivity(View v, long id){
    	final Intent intent = new Intent(mHostActivity, ImageDetailActivity.class);
    	
        KeyObj key = mGalleryProvider.getContainer();
        String nomeDirectory = key.getNomeDirectory();
        
        intent.putExtra("extra_isfromgrid", true);
        // The id comes from ImageGridAdapter.getItemId, which is the provider index, narrowed to
        // int for the extra.
        intent.putExtra("extra_image", (int) id);
        intent.putExtra("gallery_title", nomeDirectory);
        intent.putExtra("extra_keyobj_detail", key);
        
        // On Jelly Bean and later the detail screen scales up from the clicked cell's bounds
        // through the activity; otherwise it starts through the fragment without animation.
        if (GalleryUtils.hasJellyBean() && v != null) {
            ActivityOptions options =
                    ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
            getActivity().startActivity(intent, options.toBundle());
        } else {
            startActivity(intent);
        }
    }
    
    public void cancellAllTasks(){
    	mImageFetcher.cancelAllActiveTasks();
    }
    
    public void notifyDataSetChanged(boolean hasToResetScroll){
    	// Setting the adapter again makes the grid start from the top; without it, only the
    	// refresh runs and the scroll position is kept.
    	if(hasToResetScroll)
    		mGridView.setAdapter(mAdapter);
    	
    	mAdapter.notifyDataSetChanged();
    }
    
    public void resetScrollGrid(){
    	// Selecting position 0 jumps the grid back to its first position.
    	mGridView.setSelection(0);
    }
}
