package it.ixdevex.timcloud.gallery.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import it.ixdevex.timcloud.ManagedFragmentActivity;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.gallery.provider.ElementNotFoundException;
import it.ixdevex.timcloud.gallery.provider.GalleryDataProvider;
import it.ixdevex.timcloud.gallery.provider.GalleryIntegrityChecker;
import it.ixdevex.timcloud.gallery.provider.GalleryProviderException;
import it.ixdevex.timcloud.gallery.util.DetailFetcher;
import it.ixdevex.timcloud.gallery.util.GalleryDetailUIManager;
import it.ixdevex.timcloud.gallery.util.GalleryManager;
import it.ixdevex.timcloud.gallery.util.GalleryUtils;
import it.ixdevex.timcloud.gallery.util.GenericGalleryElement;
import it.ixdevex.timcloud.gallery.util.ImageCache;
import it.ixdevex.timcloud.gallery.util.KeyObj;
import it.ixdevex.timcloud.util.Utils;

/**
 * This activity holds a ViewPager that will allow the user to swipe between sibling image details. 
 * This does not create each of the Fragments but rather relies on ImagePagerAdapter to do so. 
 * The Fragments it creates per view are ImageDetailFragments.
 */
public class ImageDetailActivity extends ManagedFragmentActivity implements
        ISingleTapObserver, ViewPager.OnPageChangeListener,
        GalleryDataProvider.GalleryDataProviderListener {

    /**
     * Key under which this activity registers with GalleryManager. updateReference and push both
     * use it, so the value depends on the runtime class.
     */
    private final String FULL_NAME_CLASS = getClass().getName();

    /**
     * Bundle key for the pager position. It is written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String CURRENT_ITEM = "currentItem";

    public static final String EXTRA_IMAGE = "extra_image";

    private static final String IMAGE_CACHE_DIR = "images";
    public static final String EXTRA_RESET_SESSION = "extra_reset_session";

    private static final String LOG_TAG = "ImageDetailActivity";

    private ImagePagerAdapter mAdapter;
    private GalleryPager mPager;
    private int mExtraCurrentItem;
    private boolean hasToResetGallerySession = false;
    private boolean isDetailActivityClosing;
    public static final String EXTRA_ISFROMGRID = "extra_isfromgrid";

    private KeyObj mKeyObj;
    public static final String GALLERY_TITLE = "gallery_title";
    private DetailFetcher mDetailFetcher;
    private GalleryDataProvider mGalleryDataProvider;
    private String mContentId;
    public static final String EXTRA_CONTENTID_DETAIL = "extra_contentid_detail";
    public static final String EXTRA_KEYOBJ_DETAIL = "extra_keyobj_detail";
    private GalleryManager mGalleryManager;
    private GalleryDetailUIManager mGalleryDetailUIManager;
    private boolean isFromGrid;
    private String mGalleryTitle;
    private ProgressBar mPbLoading;
    private boolean mIsComingFromResetSession;

    private boolean isSlideShowMode;

    /**
     * The pager is not built here. setupPager runs only from notifyStateChanged on READY, so the
     * views and fetcher created below must exist before the provider can report READY.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isComingFromITIntegrityDialogOk = false;

        this.setContentView(R.layout.image_detail_pager);

        mGalleryTitle = getIntent().getStringExtra(GALLERY_TITLE);
        mGalleryManager = GalleryManager.getInstance();
        mGalleryManager.updateReference(FULL_NAME_CLASS, this);

        // keyObj inviatomi (tipo, ordinamento, modalita, ownerId)
        isFromGrid = getIntent().getBooleanExtra(EXTRA_ISFROMGRID, false);
        mContentId = getIntent().getStringExtra(EXTRA_CONTENTID_DETAIL);
        mKeyObj = (KeyObj) getIntent().getSerializableExtra(EXTRA_KEYOBJ_DETAIL);
        // A value from saved state overrides the intent extra. onSaveInstanceState always stores
        // false, so a recreated activity never repeats a reset that the launching intent asked
        // for.
        hasToResetGallerySession = getIntent().getBooleanExtra(
                EXTRA_RESET_SESSION, false);

        // Controlli stati e provider
        if (savedInstanceState != null) {
            // Recupero stato dell'activity in caso di perdita
            hasToResetGallerySession = savedInstanceState
                    .getBoolean(EXTRA_RESET_SESSION);
        }

        // A session reset skips the integrity check and the restore.
        if (hasToResetGallerySession) {
            mGalleryManager.resetSession();
        } else {
            // Check dell'integrita' della Gallery
            int galleryIntegrityCheckCode = GalleryIntegrityChecker
                    .integrityCheck();

            // Se ho qualcosa da ripristinare
            if (galleryIntegrityCheckCode == GalleryManager.STACK_INCOERENTE_CON_PERSISTENZA_SIZE_MEMORIA_MINORE) {
                // In base al codice di stato restituito dalla funzione di check effettuo il ripristino
                Utils.log("ripristino", "Ripristino dati di sessione");

                GalleryIntegrityChecker.restoreState();
                // This flag is passed negated to push below, so push gets false after a restore
                // and true otherwise.
                isComingFromITIntegrityDialogOk = true;
            }
        }
        mGalleryManager.updateReference(FULL_NAME_CLASS, this);

        // Recupero le view delle barre e del commento
        ViewGroup galleryDetailTopBar = (ViewGroup) findViewById(R.id.gallery_fake_actionbar);
        ViewGroup uIBottomBar = (ViewGroup) findViewById(R.id.gallery_bottombar);
        View viewCommento = findViewById(R.id.gallery_comment);

        mPbLoading = (ProgressBar) findViewById(R.id.pb_gallery_detail);

        // Istanzio provider e UI Gallery
        mGalleryDataProvider = GalleryDataProvider.getInstance(this);

        // Outside the grid flow the provider is initialised from mKeyObj. mKeyObj is also
        // dereferenced unconditionally at the UIManager construction, so the intent must carry
        // EXTRA_KEYOBJ_DETAIL.
        if (!isFromGrid)
            GalleryDataProvider.getInstance().initGalleryDataProvider(mKeyObj.getOwnerId(),
                    mKeyObj.getOrdinamento(),
                    mKeyObj.getTipo(),
                    mKeyObj.getModalita());

        mGalleryDetailUIManager = new GalleryDetailUIManager(
                galleryDetailTopBar, uIBottomBar, viewCommento, this,
                mKeyObj.getOwnerId());

        // Per recuperare l'immagine nella migliore risoluzione possibile calcolo larghezza e altezza schermo in pixel 
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // La dimensione richiesta e' la meta' del lato piu' lungo dello schermo
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        // Example: on a 1080x1920 screen, longest is 1920 / 2 = 960.
        int longest = (height > width ? height : width) / 2;

        // Preparo il parametro dimensione cache
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this,
                IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.25f); // Preferisco l'utilizzo di un 25% della memoria per la cache

        // Inizializzo il fetcher immagini
        mDetailFetcher = new DetailFetcher(this,longest);
        mDetailFetcher.useImageCache(this);
        mDetailFetcher.setImageFadeIn(false);

        // Full screen is set after the content view, as a window flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Se ho delle altre informazioni provenienti da savedInstanceState
        // (ciò accade se l'applicazione viene killata da Android in ImageDetailActivity)
        int currentItem = getIntent().getIntExtra(EXTRA_IMAGE, -1);
        // Saved state wins over the intent. With no saved state and no EXTRA_IMAGE (-1),
        // mExtraCurrentItem stays 0.
        if (savedInstanceState == null && currentItem != -1) {
            mExtraCurrentItem = currentItem;
        } else if (savedInstanceState != null) {
            mExtraCurrentItem = savedInstanceState.getInt(CURRENT_ITEM);
        }

        if (!isFromGrid) {
            String contentId = getIntent().getStringExtra(EXTRA_CONTENTID_DETAIL);
            if (savedInstanceState == null && Utils.isEmptyString(contentId)) {
                mContentId = contentId;
            } else if (savedInstanceState != null) {
                // After recreation, the contentId saved by onSaveInstanceState replaces the one
                // from the intent.
                mContentId = savedInstanceState.getString(EXTRA_CONTENTID_DETAIL);
            }
        }

        try {
            // If push fails, only the error state is shown. onCreate still completes, and the
            // pager is never built unless READY arrives.
            mGalleryManager.push(mKeyObj, FULL_NAME_CLASS, !isComingFromITIntegrityDialogOk);
        } catch (GalleryProviderException e) {
            Utils.logError(LOG_TAG, e.getMessage(), e);
            mGalleryDetailUIManager.setErrorState("Errore reperimento dati");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mGalleryDetailUIManager.setCurrentActivity(this);
        // This pairs with onPause. Pending fetch tasks may exit early only while the activity is
        // paused.
        mDetailFetcher.setExitTasksEarly(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGalleryDetailUIManager.removeActionManagerListener();
        mDetailFetcher.setExitTasksEarly(true);
        // The fetcher cache is flushed on every pause, not only on destroy.
        mDetailFetcher.flushCache();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always false, so a restore goes through the integrity check path instead of resetting
        // the session.
        outState.putBoolean(EXTRA_RESET_SESSION, false);
        if (mPager != null) {
            outState.putInt(CURRENT_ITEM, mPager.getCurrentItem());
            // Se non provengo dalla griglia salvo il contentId corrente
            if (!isFromGrid) {
                // Only a FileElem has a content number saved. For any other element the key is
                // absent, and onCreate then reads null for it.
                GenericGalleryElement galleryElem = GalleryDataProvider
                        .getInstance().getItem(mPager.getCurrentItem());
                if (galleryElem instanceof FileElem) {
                    outState.putString(EXTRA_CONTENTID_DETAIL, ((FileElem) galleryElem).getContentNumber());
                }
            }
        } else {
            // Before READY there is no pager, so position 0 is saved.
            outState.putInt(CURRENT_ITEM, 0);
        }

        // The gallery state is persisted on every save, independently of the Bundle.
        GalleryIntegrityChecker.saveState();
    }

    /**
     * Saved values are read in onCreate, so nothing is restored here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Nothing to do
    }

    public DetailFetcher getImageFetcher() {
        return mDetailFetcher;
    }

    public GalleryPager getPager() {
        return mPager;
    }

    @Override
    public void onBackPressed() {
        // Tasks are cancelled and the slideshow stopped before the back navigation. The closing
        // flag makes notifyStateChanged ignore provider updates from this point on.
        mDetailFetcher.cancelAllActiveTasks();
        stopSlideShow();
        isDetailActivityClosing = true;
        super.onBackPressed();
    }

    /**
     * Chiamato quando l'Activity corrente sta per essere distrutta.
     * Se non si arriva da un reset della sessione, rimuove la galleria corrente dallo stack
     * e, se il provider non e' chiuso, salva lo stato.
     */
    @Override
    protected void onDestroy() {
        // pop receives true when the activity is destroyed without finishing, for example on
        // recreation. After destroy() (session reset) there is no pop and no save.
        super.onDestroy();
        stopSlideShow();
        try {
            if (!mIsComingFromResetSession) {
                mGalleryManager.pop(!isFinishing());
                if (!GalleryDataProvider.isClosed())
                    GalleryIntegrityChecker.saveState();
            }

        } catch (GalleryProviderException e) {
            Utils.logError(LOG_TAG, e.getMessage(), e);
            mGalleryDetailUIManager.setErrorState("Errore reperimento dati");
        }

    }

    @Override
    public void singleTap() {
        mGalleryDetailUIManager.handleTapOnUi();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Nothing to do
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
        // Nothing to do
    }

    @Override
    public void onPageSelected(int position) {
        mExtraCurrentItem = position;

        // Reinizializzo la UI se non e' ancora avviata
        if (!mGalleryDetailUIManager.isStarted()) {
            mGalleryDetailUIManager.reInitializeUI(position);
        }

        // For a page already created, instantiateItem returns the existing fragment. That
        // fragment's progress bar is hidden and its image faded in.
        if (isSlideShowMode) {
            // Recupero l'istanza della pagina corrente
            ImageDetailFragment fragment = (ImageDetailFragment) mAdapter.instantiateItem(
                    mPager, position);
            fragment.hideProgessBar();
            fragment.addImageTransition();
        }
    }

    public Object getElement(int index) {
        return GalleryDataProvider.getInstance().getItem(index);
    }

    public Object getCurrentElement() {
        return getElement(mPager.getCurrentItem());
    }

    /**
     * The adapter size is fixed at creation. The pager only sees a new element count when another
     * READY rebuilds the adapter here.
     */
    private void setupPager() {
        final int elemCount = GalleryDataProvider.getInstance().getCount();
        Utils.log(LOG_TAG, "setupPager() - elemCount = " + elemCount);

        this.mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), elemCount);
        Utils.log(LOG_TAG, "setupPager() - post adapter creation");

        this.mPager = (GalleryPager) findViewById(R.id.pager);
        this.mPager.setAdapter(mAdapter);
        // The jump is immediate, without a smooth scroll, to the index computed in
        // notifyStateChanged.
        this.mPager.setCurrentItem(mExtraCurrentItem, false);

        // Lasciamo un margine tra le varie immagini che andiamo a mostrare
        int pageMargin = (int) getResources().getDimension(R.dimen.image_detail_pager_margin);
        this.mPager.setPageMargin(pageMargin);

        // Precarico l'immagine a sinistra e a destra
        this.mPager.setOffscreenPageLimit(1);
        this.mPager.setOnPageChangeListener(this);

        // Marks the UI as not started, so the next onPageSelected calls reInitializeUI.
        this.mGalleryDetailUIManager.setStarted(false);
    }

    /**
     * The main adapter that backs the ViewPager. A subclass of
     * FragmentStatePagerAdapter as there could be a large number of items in the ViewPager and we don't want to retain them all in memory at once but create/destroy them on the fly.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        private final int mSize;

        public ImagePagerAdapter(FragmentManager fm, int size) {
            super(fm);
            mSize = size;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Fragment getItem(int position) {
            return ImageDetailFragment.newInstance(position);
        }
    }

    @Override
    public void notifyStateChanged(GalleryDataProvider.ProviderState oldState,
            GalleryDataProvider.ProviderState newState) {
        Utils.log(LOG_TAG, "notifyStateChanged - oldState = " + oldState + "; newState = "
                + newState);

        // While closing, state changes are only logged. No pager setup or error UI happens.
        if (isDetailActivityClosing) {
            Utils.log(LOG_TAG, "notifyStateChanged - isDetailActivityClosing = "
                    + isDetailActivityClosing);
        } else {
            switch (newState) {
                case READY:
                    Utils.log(LOG_TAG, "notifyStateChanged - case READY");

                    // Se non ci sono elementi l'activity viene chiusa
                    if (!checkNoElements()) {
                        // Se non provengo dalla griglia calcolo l'indice dal contentId
                        if (!isFromGrid) {
                            Utils.log(LOG_TAG, "notifyStateChanged - sto per calcolare l'indice");
                            try {
                                // If the content is not found, a message is shown and
                                // mExtraCurrentItem keeps its previous value.
                                mExtraCurrentItem = GalleryDataProvider.getInstance()
                                        .searchIndexFileElemByContentNumber(mContentId);
                            } catch (ElementNotFoundException e) {
                                Utils.logError("Elemento non trovato", e);
                                GalleryUtils.showErrorMessage(this, R.string.content_not_available);
                            }
                        }

                        // Only an index equal to the count is pulled back by one. Example: count
                        // 5, index 5 becomes 4.
                        if (!checkIndexValidity()) {
                            mExtraCurrentItem--;
                        }

                        Utils.log(LOG_TAG, "notifyStateChanged - pre aggiornamento mGalleryDetailUIManager");

                        // Aggiorno la UI
                        mGalleryDetailUIManager.setReadyState(mGalleryTitle, mExtraCurrentItem);

                        Utils.log(LOG_TAG, "notifyStateChanged - pre setupPager");
                        mPbLoading.setVisibility(View.GONE);
                        // setup dell'adapter, inizializzazione del PagerAdapter per lo scorrimento della galleria
                        setupPager();
                        Utils.log(LOG_TAG, "notifyStateChanged - post setupPager");
                    }

                    break;

                case ERROR:
                    Utils.log(LOG_TAG, "notifyStateChanged - error = "
                            + GalleryDataProvider.getInstance().getError());
                    mGalleryDetailUIManager.setErrorState(GalleryDataProvider.getInstance()
                            .getError());

                    break;

                default:
                    break;
            } // Fine switch
        } // Fine if-else
    }

    /**
     * Chiamato al reset della sessione
     */
    @Override
    public void destroy() {
        // The flag is set before finish, so onDestroy skips pop and saveState.
        this.mIsComingFromResetSession = true;
        finish();
    }

    /**
     * Ritorna false quando l'indice corrente e il numero di elementi coincidono 
     */
    private boolean checkIndexValidity() {
        final int elemCount = GalleryDataProvider.getInstance().getCount();
        return elemCount != mExtraCurrentItem;
    }

    /**
     * Ritorna true se il numero di elementi e 0
     */
    private boolean checkNoElements() {
        int elemCount = GalleryDataProvider.getInstance().getCount();
        if (elemCount == 0) {
            // A side effect: an empty gallery closes the activity, and the caller must not build
            // the pager.
            finish();
            return true;
        }
        return false;
    }

    /**
     * The first post runs at once, so the slideshow advances one page immediately and then every
     * 2000 ms.
     */
    public void startSlideShow() {
        this.isSlideShowMode = true;
        this.mGalleryDetailUIManager.setUiVisibility(false);
        provaHandler.post(runSlideshow);

        // Any touch on the pager stops the slideshow and removes this listener. The touch itself
        // is consumed, so it does not swipe.
        mPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                stopSlideShow();
                v.setOnTouchListener(null);
                return true;
            }
        });
    }

    public void stopSlideShow() {
        // The guard makes repeated calls harmless. This runs from back, destroy, touch and the end
        // of the slideshow.
        if (isSlideShowMode) {
            this.isSlideShowMode = false;
            this.mGalleryDetailUIManager.setUiVisibility(true);
            provaHandler.removeCallbacks(runSlideshow);
        }

    }

    public boolean isSlideShowMode() {
        return isSlideShowMode;
    }

    /**
     * Only the flag changes. No runnable is posted or removed.
     */
    public void setSlideShowMode(boolean isSlideShowMode) {
        this.isSlideShowMode = isSlideShowMode;
    }

    private Handler provaHandler = new Handler() {

    };

    private Runnable runSlideshow = new Runnable() {

        @Override
        public void run() {
            int currentItem = mPager.getCurrentItem();
            int size = GalleryDataProvider.getInstance().getCount();

            // The slideshow ends at the last item without wrapping. Example: size 5, item 4 stops.
            if ((currentItem + 1) < size) {
                mPager.setCurrentItem(mPager.getCurrentItem() + 1, false);
                // Re-posts itself with a 2000 ms interval between pages.
                provaHandler.postDelayed(runSlideshow, 2000);
            } else {
                stopSlideShow();
            }

        }
    };

}
