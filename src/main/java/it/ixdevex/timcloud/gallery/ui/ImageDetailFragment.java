package it.ixdevex.timcloud.gallery.ui;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.gallery.util.ImageFetcher;
import it.ixdevex.timcloud.gallery.util.ImageWorker;
import it.ixdevex.timcloud.gallery.util.ItemType;
import it.ixdevex.timcloud.util.Utils;

/**
 * This fragment will populate the children of the ViewPager from {@link ImageDetailActivity}.
 */
public class ImageDetailFragment extends Fragment{
    private static final String LOG_TAG = "ImageDetailFragment";

    private static final String ELEM_INDEX = "elem_index";

    private int mIndex;
    private FileElem mElem;
    private ImageFetcher mImageFetcher;
    
    private ImageDetailActivity mHostActivity;
    
    private ZoomImageView mImageView;
    private ProgressBar mPbLoading;
    private View mViewContainer;

    /**
     * Factory method to generate a new instance of the fragment given an index position to pull data from.
     */
    public static ImageDetailFragment newInstance(int index) {
        final ImageDetailFragment f = new ImageDetailFragment();

        final Bundle args = new Bundle();
        // l'indice contiene la pagina corrente che rappresenta la mia ImageDetailFragment
        args.putInt(ELEM_INDEX, index);
        f.setArguments(args);
        
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an ImageDetailActivity. Any other activity fails this cast.
        mHostActivity = (ImageDetailActivity) activity;
    }
    
    /**
     * Empty constructor, required as per Fragment docs
     */
    public ImageDetailFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recupero l'indice
        mIndex = getArguments() != null ? getArguments().getInt(ELEM_INDEX) : null;
    }

    // Inflates the layout used here
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
       // The element is read from the provider by position, so the index refers to the provider's
       // current order.
       mElem = (FileElem) mHostActivity.getElement(mIndex);
        
       View viewToReturn = null;
       
       // Directory pages get a bare ImageView. mImageView and mPbLoading stay null for them, and
       // if neither branch matches, no view is returned.
       if (DirectoryElem.class.isInstance(mElem)) {
           ImageView directory = new ImageView(getActivity());
           directory.setImageResource(R.drawable.gallery_folder);
           viewToReturn = directory;
       } else if (FileElem.class.isInstance(mElem)) {
           // Inflate the layout for this fragment
           final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
           
           mImageView = (ZoomImageView) v.findViewById(R.id.imageView);
           mViewContainer  = v;
           mPbLoading = (ProgressBar) v.findViewById(R.id.pb_gallery_detail_image);
           viewToReturn = v;
       }
       // Ritorna o una ImageView per la directory o il mViewContainer
       return viewToReturn;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        if (ImageDetailActivity.class.isInstance(getActivity())
        		&& FileElem.class.isInstance(mElem)) {
        	
            GalleryPager pager = ((ImageDetailActivity) getActivity()).getPager();
            // Ora che la View e' stata costruita, do alla ZoomImageView il riferimento al pager
            mImageView.setPager(pager);
        	
        	// The fetcher is the activity's shared instance. The container is passed so the
        	// fetcher can reach both the image and the progress bar.
        	mImageFetcher = ((ImageDetailActivity) getActivity()).getImageFetcher();
        	mImageFetcher.loadImage(mViewContainer, mElem, ItemType.DETAIL);
            mImageView.setSingleTapObserver(mHostActivity);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any pending load for this view and drops the drawable when the fragment is
        // destroyed.
        if (mImageView != null) {
            // Cancello il task relativo a mImageView
            ImageWorker.cancelWork(mImageView);
            // Rimuove eventuale immagine dalla mImageView
            mImageView.setImageDrawable(null);
        }
    }
    
    /**
     * Dissolvenza del placeHolder con l'immagine scaricata 
     */
    public void addImageTransition() {
        // Cross-fades from a placeholder layer to the drawable currently shown. Both layers are in
        // place before the transition starts.
        TransitionDrawable td = 
                new TransitionDrawable(new Drawable[] { 
                        new ColorDrawable(android.R.color.transparent),
                        mImageView.getDrawable() });
        
        mImageView.setImageDrawable(td);
        // The transition takes 500 ms.
        td.startTransition(500);
    }
    
    public void hideProgessBar() {
        mPbLoading.setVisibility(View.GONE);
    }
    
    public void refreshingState() {
        // This does nothing until onActivityCreated has set the fetcher, which only happens for
        // file pages.
        if (mImageFetcher != null) {
            Utils.log(LOG_TAG, "refreshingState() - setting bitmap to null");
            // Rimuovo l'immagine corrente
            mImageView.setImageBitmap(null);
            // Riavvio new download
            mImageFetcher.loadImage(mViewContainer, mElem, ItemType.DETAIL);
        }
    }
   
}
