/*
 * Keeps one process-wide gallery list with the key it was loaded for, and runs a state machine
 * over ProviderState while a GalleryDAO fetches data. loadData and refresh move the state to
 * LOADING or REFRESHING and start a DAO built with this provider as its callback. That DAO reports
 * back through saveData, error or readyError, which settle the state on READY, READY_ERROR or
 * ERROR. Local edits such as likes, renames, deletions, visibility, comments and loved flags
 * change the in-memory elements in place and then settle the state. Each transition is pushed
 * synchronously to weakly held listeners. Where both locks are nested, mCurrentStateLock is taken
 * before mDataLock, and the list and key can be saved to and restored from SharedPreferences as
 * Gson JSON.
 */
package it.ixdevex.timcloud.gallery.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import it.ixdevex.timcloud.TIMCloudApplication;
import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.gallery.provider.dao.GalleryDAO;
import it.ixdevex.timcloud.gallery.provider.dao.GalleryDAOFactory;
import it.ixdevex.timcloud.gallery.util.GalleryUtils;
import it.ixdevex.timcloud.gallery.util.GenericGalleryElement;
import it.ixdevex.timcloud.gallery.util.KeyObj;
import it.ixdevex.timcloud.util.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Singleton: getInstance builds the one instance lazily, and close drops it so the next
 * getInstance starts from fresh state.
 */
public class GalleryDataProvider {

	/**
	 * Transitions: loadData sends any state to LOADING; saveData takes LOADING or REFRESHING to
	 * READY; error takes LOADING to ERROR and REFRESHING to READY_ERROR; refresh takes READY or
	 * READY_ERROR to REFRESHING and ERROR to LOADING; reset returns to CREATED.
	 */
	public enum ProviderState {
		CREATED,
		LOADING,
		READY,				// data e' disponibile
		READY_ERROR,		// data e' disponibile ma ci sono stati errori in accesso o in altro in operazioni
		REFRESHING,			// con il refresh non si perdono i dati
		ERROR,				// in caso di errore nel caricamento o altro non ci sono dati
	}
	
	private static final String TAG = "GalleryDataProvider";
	
	/**
	 * Set from getApplicationContext, so the long-lived singleton holds the application context
	 * rather than whatever component was passed to getInstance.
	 */
	private Context mCtx;
	/**
	 * Key of the data held or being loaded; loadData compares against it with equals to skip a
	 * reload of the same key, and collection like counts are kept on it.
	 */
	private KeyObj mDataKey;
	/**
	 * Guarded by mDataLock; null means nothing is loaded yet, and saveData replaces the whole list
	 * rather than merging.
	 */
	private List<GenericGalleryElement> mData;
	/**
	 * Last error object given to error or readyError; saveData and refresh clear it before doing
	 * anything else.
	 */
	private Object mError;
	
	/**
	 * Only this DAO may deliver data: saveData compares the caller against it by identity, so
	 * results from a replaced DAO are dropped.
	 */
	private GalleryDAO mGalleryDAO;
	
	private Handler mMainHandler;
	private Throwable mException;
	
	private String mOwnerId;
	private String mGalleryOriginalType; // i v
	private String mGallerySpecificType; // i (is li ri si)  v (lv rv sv)
	private GalleryUtils.MODALITA mModalita;
	private String mOrdinamento;
	
	/**
	 * Weak references let a listener be garbage collected without an explicit removeListener;
	 * cleared entries are purged during notification.
	 */
	private Set<WeakReference<GalleryDataProviderListener>> mListeners;
	
	/**
	 * Guards mCurrentState; the transitions of the state machine run while holding it.
	 */
	private Object mCurrentStateLock = new Object();
	/**
	 * Guards mData and mDataKey; when both locks are needed, it is taken inside mCurrentStateLock.
	 */
	private Object mDataLock = new Object();
	private ProviderState mCurrentState;
	
	// private constructor for Singleton pattern 
	private GalleryDataProvider(Context ctx) {
		super();

		mCurrentState = ProviderState.CREATED;
		// A synchronized set makes single calls atomic, but iterating it requires holding the
		// set's own monitor, as removeListener and executeNotify do.
		mListeners = Collections.synchronizedSet(new HashSet<WeakReference<GalleryDataProviderListener>>());
		mCtx = ctx.getApplicationContext();
		// Handler bound to the main thread's looper of the application context.
		mMainHandler = new Handler(mCtx.getMainLooper());
	}
	
/* Metodi setter e getter delle variabili
/-----------------------------------------------------------------------------*/
	public boolean isDataEmpty() {
		// A list that was never loaded counts as empty, same as a loaded list with zero elements.
		return mData != null ? mData.isEmpty() : true;
	}
	
	public Object getError() {
		return mError;
	}

	private void resetError() {
		mError = null;
	}

	public String getGalleryOriginalType() {
		return mGalleryOriginalType;
	}

	public String getGallerySpecificType() {
		return mGallerySpecificType;
	}

	/**
	 * Splits a gallery code into the base media kind and the specific variant, for example "lv"
	 * gives original "v" and specific "lv", while "i" gives "i" for both. galleryType must be
	 * non-null, since equals is called on it.
	 */
	private void setGalleryType(String galleryType) {
		if (galleryType.equals("i")){
			mGalleryOriginalType = "i";
			mGallerySpecificType = "i";
		} else if (galleryType.equals("v")) {
			mGalleryOriginalType = "v";
			mGallerySpecificType = "v";
		} else if (galleryType.equals("is")) {
			mGalleryOriginalType = "i";
			mGallerySpecificType = "is";
		} else if (galleryType.equals("li")) {
			mGalleryOriginalType = "i";
			mGallerySpecificType = "li";
		} else if (galleryType.equals("lv")) {
			mGalleryOriginalType = "v";
			mGallerySpecificType = "lv";
		} else if (galleryType.equals("ri")) {
			mGalleryOriginalType = "i";
			mGallerySpecificType = "ri";
		} else if (galleryType.equals("rv")) {
			mGalleryOriginalType = "v";
			mGallerySpecificType = "rv";
		} else if (galleryType.equals("si")) {
			mGalleryOriginalType = "i";
			mGallerySpecificType = "si";
		} else if (galleryType.equals("sv")) {
			mGalleryOriginalType = "v";
			mGallerySpecificType = "sv";
		} else {
			mGalleryOriginalType = "Non inizializzato";
			mGallerySpecificType = "Non inizializzato";
		}
	}

	public String getOrdinamento() {
		return mOrdinamento;
	}

	public String getOwnerId() {
		return mOwnerId;
	}

	public GalleryUtils.MODALITA getModalita() {
		return mModalita;
	}
	
/* Metodo getInstance(Context ctx) di GalleryDataProvider: crea una nuova istanza
 * dell'oggetto se non e' stata ancora creata
 * @return istanza dell'oggetto GalleryDataProvider
/-----------------------------------------------------------------------------*/
	private static GalleryDataProvider instance;
	/**
	 * ctx is used only when the instance is first created; later calls return the existing object
	 * and ignore the argument.
	 */
	public static GalleryDataProvider getInstance(Context ctx) {
		if (instance == null) {
			instance = new GalleryDataProvider(ctx);
		}
		
		return instance;
	}
	
	public static GalleryDataProvider getInstance() {
		return getInstance(TIMCloudApplication.getApplicationCtx());
	}
	
	/**
	 * Only sets descriptive fields; it does not touch state or data, and a later loadData
	 * overwrites all four from the key through updateCurrentData.
	 */
	public void initGalleryDataProvider(String pOwnerId, String pOrdinamento, String pGalleryType, GalleryUtils.MODALITA pModalita) {
		mOwnerId = pOwnerId;
		setGalleryType(pGalleryType);
		mOrdinamento = pOrdinamento;
		mModalita = pModalita;
	}
	
/* Resetta i dati caricati a null e cancella la persistenza
/-----------------------------------------------------------------------------*/
	public void reset() {
		synchronized (mDataLock) {
			mData = null;
			mDataKey = null;
		}
		
		changeCurrentState(ProviderState.CREATED);
		clearPersistence();
	}
	
	/**
	 * Only clears the static reference and stored entries; this object's listeners, DAO and data
	 * stay as they were for anyone still holding it.
	 */
	public void close() {
		instance = null;
		
		clearPersistence();
	}
	
	public static boolean isClosed() {
		return instance == null;
	}
	
/* Costruttore del MODAL CONTROLLER privato per Singleton PATTERN.
/-----------------------------------------------------------------------------*/
	private GalleryDataProvider() {
		this(TIMCloudApplication.getApplicationCtx());
	}
	
	// centralizza tutti i cambiamenti di stato
	private void changeCurrentState(ProviderState newState) {
		synchronized (mCurrentStateLock) {
			ProviderState oldState = mCurrentState;
			mCurrentState = newState;			
			notifyListeners(oldState, newState);
		}
	}
	
	private ProviderState getCurrentState() {
		synchronized (mCurrentStateLock) {
			return mCurrentState;
		}
	}
	
	// dopo una modifica locale: READY, ma un caricamento in corso resta in attesa del suo DAO
	private void changeStateAfterLocalEdit() {
		synchronized (mCurrentStateLock) {
			boolean pending = mCurrentState == ProviderState.LOADING || mCurrentState == ProviderState.REFRESHING;
			changeCurrentState(pending ? mCurrentState : ProviderState.READY);
		}
	}

/* Metodi del MODAL CONTROLLER.
/-----------------------------------------------------------------------------*/	
	public void loadData(final KeyObj dataKey) throws GalleryProviderException {
		
		Utils.log(TAG, "loadData() - pre stateLock");
		
		synchronized (mCurrentStateLock) {
			
			Utils.log(TAG, "loadData() - pre mDataLock");
			
			synchronized (mDataLock) {
				
				if (dataKey != null && !dataKey.equals(mDataKey)) {
					Utils.log(TAG, "loadData() - cambio di chiave");
					
					// True for every current state, so a key change always starts a new DAO, even
					// in the middle of another load.
					if (manageStateChangeForLoadData()) {
						startNewDAO(dataKey);
						// Runs after the DAO starts; if the DAO has already delivered and the
						// state is READY, the fresh list is kept and only the key fields are
						// rewritten.
						updateCurrentData(dataKey);
					}
				}
			}
		}
	}
	
	/**
	 * Clears the data so callers see an empty gallery until the new DAO delivers results, unless
	 * the DAO has already delivered them. The owner, type, mode and order are taken from the key.
	 */
	private void updateCurrentData(KeyObj pKey) {
		synchronized (mDataLock) {
			if (mCurrentState != ProviderState.READY) {
				mData = null;
			}
			mDataKey = pKey;
			
			mOwnerId = pKey.getOwnerId();
			setGalleryType(pKey.getTipo());
			mModalita = pKey.getModalita();
			mOrdinamento = pKey.getOrdinamento();
		}
	}
	
	/**
	 * The factory receives this provider as the DAO's callback target. If the factory throws, the
	 * previous DAO is neither cancelled nor replaced.
	 */
	private void startNewDAO(KeyObj pKey) throws GalleryProviderException {
		Utils.log(TAG, "loadData() - initDAO");
		
		final GalleryDAO galleryDAO = GalleryDAOFactory.getGalleryDAO(mCtx, pKey, this);
		
		if (mGalleryDAO != null) {
			// The old DAO is cancelled before the field is swapped; any late result it still sends
			// is rejected by the identity check in saveData.
			mGalleryDAO.cancelLoading();
		}
		
		mGalleryDAO = galleryDAO;
		
		mGalleryDAO.loadData(pKey);
	}
	
    /**
     * Callback from a DAO with loaded data. The error is cleared before the locks are taken, and
     * data is accepted only from the current DAO and only while LOADING or REFRESHING.
     */
    public void saveData(GalleryDAO dao, KeyObj dataKey, List<GenericGalleryElement> data) {
        Utils.log(TAG, "saveData() - pre stateLock");
        
        resetError();
        
        synchronized (mCurrentStateLock) { 
        	Utils.log(TAG, "saveData() - pre dataLock");
            
            synchronized (mDataLock) {
            	Utils.log(TAG, "saveData() - post dataLock");
                
                // i dati vengono accettati solo dal dao corrente
                if (dao==mGalleryDAO){
                Utils.log(TAG, "saveData() - Key uguali!!!");
                
                List<GenericGalleryElement> oldData = mData;
                
                // The new list and key are installed before the transition, so listeners woken by
                // the move to READY already read the new data.
                mData = data;
                mDataKey = dataKey;
                
                try {
                	Utils.log(TAG, "saveData() - pre change state");
                	manageStateChangeForSaveData();                    
                }
                catch (GalleryProviderIllegalStateException ise) {
                    
                	Utils.logWarn(TAG, 
                            "Impossibile caricare i dati nello stato " + mCurrentState  +
                            "; i dati precedenti verranno ripristinati", ise);
                    
                    // The transition was refused, so the list that was showing is put back.
                    mData = oldData;
                }}else{
                	// Il dao corrente non e' cosistente con quello richiesto, non faccio nulla
            		Utils.log(TAG, "saveData() - DAO diversi");
            	}
            }
        }
        
        Utils.log(TAG, "saveData() - End");
    }
    
    /**
     * DAO callback for a failed load. From REFRESHING the old data stays and the state becomes
     * READY_ERROR; from LOADING it becomes ERROR. In any other state only a warning is logged, but
     * mError is still replaced.
     */
    public void error(Object error) {
        
        synchronized (mCurrentStateLock) {
            
            try {
                mError = error;
                switch (mCurrentState) {
                    case REFRESHING:
                        manageStateChangeForReadyError();
                        break;
                    case LOADING:
						manageStateChangeForError();
						break;
					default:
						throw new GalleryProviderIllegalStateException("Impossibile essere nello stato: " + mCurrentState);
                }
            }
            catch (GalleryProviderIllegalStateException ise) {
                Utils.logWarn(TAG, "Impossibile settare lo stato " 
                        + mCurrentState, ise);
            }
        }
    }
    
    /**
     * Valid only from REFRESHING, which moves to READY_ERROR; in any other state the state stays
     * as it is and only mError changes.
     */
    public void readyError(Object error) {
        
        synchronized (mCurrentStateLock) {
            
            try {
                mError = error;
                manageStateChangeForReadyError();
            }
            catch (GalleryProviderIllegalStateException ise) {
                Utils.logWarn(TAG, "Impossibile settare lo stato " 
                        + mCurrentState, ise);
            }
        }
    }
    
    /**
     * Reloads the current key, and throws GalleryProviderException when no key exists. The
     * GalleryUtils invalidation runs before the state check, so it happens even when a load is
     * already running and no new DAO is started.
     */
    public void refresh() throws GalleryProviderException {
    	resetError();
        
        synchronized (mCurrentStateLock) {
            synchronized (mDataLock) {
            	
            	if (mDataKey != null) {
            		// A fake key invalidates the user's collection list; a real key invalidates
            		// the item list of the album with its folder id.
            		boolean isGalleryOfAlbum = mDataKey.isKeyFake();
            		
            		if (isGalleryOfAlbum) {
            			
            			GalleryUtils.invalidateGetCollectionByUser(mCtx);
            		} else {
            			
            			String idCollection = mDataKey.getFolderId(); 
            			GalleryUtils.invalidateItemListAlbum(mCtx, idCollection);
            		}
                    
                    // False while LOADING or REFRESHING, so the running DAO is left to finish
                    // instead of being restarted.
                    if (manageStateChangeForRefresh()) {
                    	
                    	startNewDAO(mDataKey);
                    }
            	} else {
            		throw new GalleryProviderException("Impossibile reperire i dati");
            	}
            }
        }
    }
    
    /**
     * Returns 0 when no data is loaded; the size is read under mDataLock so it matches one list
     * instance.
     */
    public int getCount() {
    	int result = 0;
    	
    	synchronized (mDataLock) {
    		result = mData != null ? mData.size() : 0;
    	}
    	
    	return result;
    }

    /**
     * Returns null when no data is loaded; an index outside the list throws
     * IndexOutOfBoundsException from List.get.
     */
    public GenericGalleryElement getItem(int index) {
    	GenericGalleryElement result = null;
    	
    	synchronized (mDataLock) {
    		result = mData != null ? mData.get(index) : null;
    	}
    	
    	return result;
    }
/*---------------------------------------------------------------------------*/    
    
    // return 'false' se non va eseguita alcuna azione
    private boolean manageStateChangeForSaveData() throws GalleryProviderIllegalStateException {
        
    	boolean result = true;
        
        switch (mCurrentState) {
            case REFRESHING:
            	changeCurrentState(ProviderState.READY);
                break;
            case LOADING:
            	changeCurrentState(ProviderState.READY);
                break;
            case CREATED:
            case READY:
            case READY_ERROR:
            case ERROR:
                throw new GalleryProviderIllegalStateException(
                        "Non e' possibile salvare una nuova versione dei dati "
                      + "nello stato: " + mCurrentState);
            // Reached only if a constant is added to ProviderState without a case here.
            default:
                throw new GalleryProviderIllegalStateException(
                        "Lo stato: " + mCurrentState + " non e' supportato");
        }
        
        return result;
    }
    
    /**
     * Only REFRESHING can end with errors while keeping data; every other state throws, and the
     * callers catch and log it.
     */
    private void manageStateChangeForReadyError() throws GalleryProviderIllegalStateException {
    	switch (mCurrentState) {
	        case REFRESHING:
	            changeCurrentState(ProviderState.READY_ERROR);
	            break;
	        case LOADING:
	        case CREATED:
	        case READY:
	        case READY_ERROR:
	        case ERROR:
	        	throw new GalleryProviderIllegalStateException(
            				"Non e' possibile salvare una nuova versione dei dati "
                    	  + "nello stato: " + mCurrentState);
	        default:
	            throw new GalleryProviderIllegalStateException(
	                    "Lo stato: " + mCurrentState + " non e' supportato");
    	}
    }
    
    // return 'false' se non va eseguita alcuna azione
    private boolean manageStateChangeForError() throws GalleryProviderIllegalStateException {
        
        boolean result = false;
        
        switch (mCurrentState) {
        case LOADING:
            changeCurrentState(ProviderState.ERROR);
            break;
    	case REFRESHING:
        case CREATED:
        case READY:
        case READY_ERROR:
        case ERROR:
            throw new GalleryProviderIllegalStateException(
            			"Non e' possibile salvare una nuova versione dei dati "
                	  + "nello stato: " + mCurrentState);
        default:
            throw new GalleryProviderIllegalStateException(
                    "Lo stato: " + mCurrentState + " non e' supportato");
        }
        
        return result;
    }
    
    // return 'false' se non va eseguita alcuna azione
    private boolean manageStateChangeForRefresh() throws GalleryProviderException {
    	
        boolean result = true;
        
        switch (mCurrentState) {
            case REFRESHING:
				result = false;
				break;
            case LOADING:
            	result = false;
                break;
            case CREATED:
            	throw new GalleryProviderIllegalStateException("Non e' possibile refreshare i dati nello stato: " + mCurrentState);
            case READY:
            case READY_ERROR:
                changeCurrentState(ProviderState.REFRESHING);
                break;
            case ERROR:
                // With no usable data, a refresh counts as a fresh load rather than a refresh.
                changeCurrentState(ProviderState.LOADING);                
                break;
            default:
                throw new GalleryProviderIllegalStateException(
                        "Lo stato: " + mCurrentState + " non e' supportato");
        }
        return result;
    }
    
    // return 'false' se non va eseguita alcuna azione
    private boolean manageStateChangeForLoadData() throws GalleryProviderException {
        
        boolean result = true;
        
        switch (mCurrentState) {
            case REFRESHING:
            case LOADING:
            case CREATED:
            case READY:
            case READY_ERROR:
            case ERROR:
                changeCurrentState(ProviderState.LOADING);
                break;
            default:
                throw new GalleryProviderIllegalStateException(
                        "Lo stato: " + mCurrentState + " non e' supportato");
        }
        
        return result;
    }
/* Metodi del MODAL CONTROLLER per LISTENERS
/-----------------------------------------------------------------------------*/    
    public void addListener(GalleryDataProviderListener listener) {
    	if (listener != null) {
    		Utils.log(TAG, "Listener added: "+listener.toString());
    		mListeners.add(new WeakReference<GalleryDataProvider.GalleryDataProviderListener>(listener));
	        // notifica subito lo stato corrente al nuovo listener
	        ProviderState currentState = getCurrentState();
	        listener.notifyStateChanged(currentState, currentState);
    	} else {
    		Utils.log(TAG, "Listener = null");
    	}
    }
    
    /**
     * Matches by identity on the referenced listener and scans the whole set, so all duplicate
     * entries for it are removed.
     */
    public void removeListener(GalleryDataProviderListener listener) {
    	synchronized (mListeners) {
	    	Iterator<WeakReference<GalleryDataProviderListener>> iterator = mListeners.iterator();
	    	
	    	while (iterator.hasNext()) {
				WeakReference<GalleryDataProviderListener> _listener = iterator.next();
				
				if (listener == _listener.get()) {
					
					iterator.remove();
					Utils.log(TAG, "Listener removed: "+listener.toString());
				}
			}
    	}
    }
    
    public void removeAllListeners() {
    	synchronized (mListeners) {
    		mListeners.clear();
    		Utils.log(TAG, "All listeners removed, size list: " + mListeners.size());
    	}
    }
    
    // uso del pattern observer 
    private void notifyListeners(final ProviderState oldState, final ProviderState newState) {
        executeNotify(oldState, newState);
    }
    
    /**
     * Runs under the set's monitor and, through changeCurrentState, under the state lock.
     * References already cleared by the collector are dropped while iterating.
     */
    private void executeNotify(ProviderState oldState, ProviderState newState) {
    	synchronized (mListeners) {
	    	Iterator<WeakReference<GalleryDataProviderListener>> listenerIterator = mListeners.iterator();
	    	
	    	while (listenerIterator.hasNext()) {
	    		WeakReference<GalleryDataProviderListener> listenerRef = listenerIterator.next();
                
	    		GalleryDataProviderListener listener = listenerRef.get();
	    		
	    		if (listener != null) {
	    			Utils.log(TAG, "Listener notified: "+listener.toString());
	    			
	    			listener.notifyStateChanged(oldState, newState);
	    		} else {
	    			// listener non piu' referenziato
	    			listenerIterator.remove();
	    		}
	    	}
    	}
    }

/* Interfaccia OBSERVER per ricevere i cambi di stato del MODAL CONTROLLER
/-----------------------------------------------------------------------------*/    
    public interface GalleryDataProviderListener {
		
        public void notifyStateChanged(final ProviderState oldState, final ProviderState newState);
        public void destroy();
	}
    
    /*****APPLICATION CONTROLLER*****/
    public KeyObj getContainer() {
    	return mDataKey;
    }
    
	/**
	 * like=true means an existing like is being removed, so the count drops by 1. Otherwise it
	 * rises by 1. switchLike moves a vote from dislike to like by also lowering the dislike count.
	 * For example, likes 5 and dislikes 2 with like=false and switchLike=true give likes 6 and
	 * dislikes 1. The state ends READY even when the element is not found, unless a load or
	 * refresh is still in progress.
	 */
	public void setLikeOnContent(String contentNumber, boolean isCollection, boolean like, boolean switchLike) {
		
		String logTag = "LikeQuestion";
		Utils.log(logTag, "idContent: " + contentNumber + "isCollection: " + isCollection + "hasToRemove: " + like + "hasToSwitch: " + switchLike);

		synchronized (mCurrentStateLock) {
			synchronized (mDataLock) {
				// Collection counts live on mDataKey, so this branch needs a key to be loaded.
				if (isCollection) {

					int likeCount = mDataKey.getLikeCount();
					Utils.log(logTag, "likeCount pre-modifica: "+likeCount);
					
					mDataKey.setLikeCount(like ? (likeCount - 1) : (likeCount + 1));

					if (switchLike) {

						int dontLikeCount = mDataKey.getDontLikeCount();
						Utils.log(logTag, "dontLikeCount pre-modifica: "+ dontLikeCount);
						
						// Pre-decrement makes the stored value one lower, for example dislikes 2
						// become 1.
						mDataKey.setDontLikeCount(--dontLikeCount);
					}
					
					Utils.log("action_tag", "setLikeOnContent(), like settati alla raccolta. Likes: " + mDataKey.getLikeCount() + " dont likes: " + mDataKey.getDontLikeCount());
				} else {
					//search for FileElem
					FileElem searchedElem = null; 
					
					try {
						// Finds the FileElem whose content number matches, or throws
						// ElementNotFoundException when no list is loaded or nothing matches.
						searchedElem = searchFileElemByContentNumber(contentNumber);

						if (searchedElem != null) {

							int likeCount = searchedElem.getLike();
							Utils.log(logTag, "likeCount pre-modifica: "+likeCount);
							
							searchedElem.setLike(like ? (likeCount - 1) : (likeCount + 1));
							
							if (switchLike) {

								int dontLikeCount = searchedElem.getNotLike();
								Utils.log(logTag, "dontLikeCount pre-modifica: "+dontLikeCount);
								
								int afterUpdate = --dontLikeCount;
								searchedElem.setNotLike(afterUpdate);
							}
						}
						
						Utils.log("action_tag", "setLikeOnContent(), like settati all'elemento. Likes: " +searchedElem.getLike() + " dont likes: " + searchedElem.getNotLike());
					} catch (ElementNotFoundException e) {

						Utils.logError("action_tag", "setLikeOnContent, elemento non trovato", e);
					}
				}
				
				changeStateAfterLocalEdit();
			}
		}
	}
    
	/**
	 * Mirror of setLikeOnContent: dontLike=true removes an existing dislike, and switchLike also
	 * lowers the like count. For example, likes 6 and dislikes 1 with dontLike=false and
	 * switchLike=true give dislikes 2 and likes 5.
	 */
	public void setDontLikeOnContent(String contentNumber, boolean isCollection, boolean dontLike, boolean switchLike) {
		
		synchronized (mCurrentStateLock) {
			synchronized (mDataLock) {
				if (isCollection) {

					// Collection counts are read from and written to the current key, which must
					// be set.
					int dontLikeCount = mDataKey.getDontLikeCount();
					mDataKey.setDontLikeCount(dontLike ? (dontLikeCount - 1) : (dontLikeCount + 1));

					if (switchLike) {

						int likeCount = mDataKey.getLikeCount();
						mDataKey.setLikeCount(--likeCount);
					}
					
					Utils.log("action_tag", "setDontLikeOnContent(), dont like settati alla raccolta. Likes: " + mDataKey.getLikeCount() + " dont likes: " + mDataKey.getDontLikeCount());
				} else {
					
					FileElem item = null;
					
					try {
						item = searchFileElemByContentNumber(contentNumber);

						if (item != null) {

							int dontLikeCount = item.getNotLike();
							item.setNotLike(dontLike ? (dontLikeCount - 1) : (dontLikeCount + 1));

							if (switchLike) {

								int likeCount = item.getLike();
								item.setLike(--likeCount);
							}
						} 
						
						Utils.log("action_tag", "setDontLikeOnContent(), dont like settati all'elemento. Likes: " +item.getLike() + " dont likes: " + item.getNotLike());
					} catch (ElementNotFoundException e) {
						
						Utils.logError("action_tag", "setDontLikeOnContent, elemento non trovato", e);
					}
				}
				
				changeStateAfterLocalEdit();
			}
		}
	}
	
	/**
	 * Runs a refresh; a GalleryProviderException from it, for example when no key is loaded, is
	 * logged and not passed on.
	 */
	public void setRotate() {
		try {
			Utils.log("action_tag", "setRotate(), effettuo un refresh");
			
			refresh();
		} catch (GalleryProviderException e) {
			Utils.logError("action_tag", "setRotate() - Errore sul metodo di business", e);
		}
	}
	
	/**
	 * Renames an album when isCollection is true and a file otherwise. A missing element is only
	 * logged, and the state still becomes READY unless a load or refresh is in progress.
	 */
	public void rename(boolean isCollection, String idContent, String newName) {
		synchronized (mCurrentState) {
			synchronized (mDataLock) {
				if (isCollection) {

					DirectoryElem de;
					
					try {
						// Albums are matched by getIdDir, files by getContentNumber; the element
						// is renamed in place in the loaded list.
						de = searchDirectoryElemByContentNumber(idContent);
						de.setNomeAlbum(newName);
						
						Utils.log("action_tag", "rename() elemento rinominato");
					} catch (ElementNotFoundException e) {
						
						Utils.logError("action_tag", "rename, directory non trovata", e);
					}
				} else {
					
					FileElem fe;
					
					try {
						fe = searchFileElemByContentNumber(idContent);
						fe.setTitle(newName);
						
						Utils.log("action_tag", "rename() elemento rinominato");
					} catch (ElementNotFoundException e) {
						
						Utils.logError("action_tag", "rename, elemento non trovato", e);
					}
				}
			}
			changeStateAfterLocalEdit();
		}
	}
	
	/**
	 * -1 means not found: a failed search is logged and leaves index at -1, so nothing is removed.
	 * The state still settles afterwards.
	 */
	public void deleteItem(String idContent, boolean isCollection) {
		synchronized (mCurrentStateLock) {
			synchronized (mDataLock) {
				int index = -1;
				
				if (isCollection) {
					
					try {
						index = searchIndexDirectoryElemByContentNumber(idContent);
					} catch (ElementNotFoundException e) {
						
						Utils.logError("action_tag", "deleteItem, elemento non trovato", e);
					}
				} else {
					try {
						index = searchIndexFileElemByContentNumber(idContent);
					} catch (ElementNotFoundException e) {
						
						Utils.logError("action_tag", "deleteItem, elemento non trovato", e);
					}
				}
				
				if (index != -1) {
					
					// Removes by position, using the index found while the same mDataLock is held,
					// so the list cannot shift in between.
					mData.remove(index);
					
					Utils.log("action_tag", "deleteItem() elemento rimosso con id: " + idContent + " e indice: " + index);
				}
			}
			changeStateAfterLocalEdit();
		}
	}
	
	/**
	 * Looks only at file elements by content number and drops the match from the loaded list;
	 * directories are never matched here.
	 */
	public void moveItem(String idContent) {
		synchronized (mCurrentStateLock) {
			synchronized (mDataLock) {
				
				int index = -1;
				
				try {
					index = searchIndexFileElemByContentNumber(idContent);
				} catch (ElementNotFoundException e) {
					
					Utils.logError("action_tag", "moveItem, elemento non trovato", e);
				}
				
				if (index != -1) {
					
					mData.remove(index);
					
					Utils.log("action_tag", "moveItem() elemento rimosso, dalla lista di elementi, con id: " + idContent + " e indice: " + index);
				}
			}
			changeStateAfterLocalEdit();
		}
	}
	
	/**
	 * Stores the visibility string on the matching album or file as given; a missing element is
	 * only logged.
	 */
	public void setVisibility(String idContent, String visibilityType, boolean isCollection) {
		synchronized (mCurrentStateLock) {
			synchronized (mDataLock) {
				if (isCollection) {

					try {
						DirectoryElem elem = searchDirectoryElemByContentNumber(idContent);
						elem.setVisibilita(visibilityType);

						Utils.log("action_tag", "setVisibility() visibilita cambiata della raccolta con id: " + idContent + " nuova visibilita': " + visibilityType);
					} catch (ElementNotFoundException e) {
						
						Utils.logError("action_tag", "setVisibility(), directory non trovata", e);
					}
				} else {
					try {
						
						FileElem elem = searchFileElemByContentNumber(idContent);
						elem.setVisibility(visibilityType);

						Utils.log("action_tag", "setVisibility() visibilita cambiata dell'elemento con id: " + idContent + " nuova visibilita': " + visibilityType);
					} catch (ElementNotFoundException e) {
						
						Utils.logError("action_tag", "setVisibility(), fileelem non trovata", e);
					}
				}
			}
			changeStateAfterLocalEdit();
		}
	}
	
	/**
	 * The comment text is stored as the element's description, for albums and files alike.
	 */
	public void setComment(boolean isCollection, String idContent, String newComment) {
		synchronized (mCurrentStateLock) {
			synchronized (mDataLock) {
				if (isCollection) {
					
					try {
						DirectoryElem elem = searchDirectoryElemByContentNumber(idContent);
						elem.setDescription(newComment);

						Utils.log("action_tag", "setComment() descrizione settata sull'elemento con id: " + idContent);
					} catch (ElementNotFoundException e) {
						
						Utils.logError("action_tag", "setComment, directory non trovata", e);
					}
				} else {
					
					try {
						
						FileElem elem = searchFileElemByContentNumber(idContent);
						elem.setDescription(newComment);

						Utils.log("action_tag", "setComment() descrizione settata sull'elemento con id: " + idContent);
					} catch (ElementNotFoundException e) {
						
						Utils.logError("action_tag", "setComment, fileelem non trovata", e);
					}
				}
			}
			changeStateAfterLocalEdit();
		}
	}
	
	/**
	 * Sets the loved flag on the matching file element; the list itself is left unchanged.
	 */
	public void loveItem(String idContent) {
		synchronized (mCurrentStateLock) {
			synchronized (mDataLock) {
				mGalleryOriginalType.equals("v");
				try {
					searchFileElemByContentNumber(idContent).setLoved(true);
					
					Utils.log("action_tag", "loveItem() loved sull'elemento con id: " + idContent);
				} catch (ElementNotFoundException e) {
					
					Utils.logError("action_tag", "loveItem, elemento non trovata", e);
				}
			}
			changeStateAfterLocalEdit();
		}
	}
	
	/**
	 * Clears the loved flag, and in LOVED mode also removes the element, so that view keeps
	 * listing only loved items.
	 */
	public void unLoveItem(String idContent) {
		synchronized (mCurrentStateLock) {
			synchronized (mDataLock) {
				mGalleryOriginalType.equals("v");
				try {
					FileElem item = searchFileElemByContentNumber(idContent);
					item.setLoved(false);
					
					Utils.log("action_tag", "unLoveItem() unloved sull'elemento con id: " + idContent);
					
					if (mModalita==GalleryUtils.MODALITA.LOVED) {
						
						// remove(Object) drops the first element equal to item, which is the same
						// object the search returned.
						mData.remove(item);
						
						Utils.log("action_tag", "unLoveItem() elemento rimosso dagli elementi loved");
					}
				} catch (ElementNotFoundException e) {
					
					Utils.logError("action_tag", "unLoveItem, directory non trovata", e);
				}
			}
			changeStateAfterLocalEdit();
		}
	}
    /*****FINE APPLICATION CONTROLLER*****/
	
	private DirectoryElem searchDirectoryElemByContentNumber(String idContent) throws ElementNotFoundException {
		DirectoryElem result = null;
		
		synchronized (mDataLock) {
			if (mData != null) {
				for (Object obj : mData) {
					if (obj instanceof DirectoryElem) {
						DirectoryElem directoryElem = (DirectoryElem) obj;
						
						if (directoryElem.getIdDir().equals(idContent)) {
							result = directoryElem;
							break;
						}
					}
				}
			}
		}
		
		if (result == null) {
			throw new ElementNotFoundException("Directory non trovata");
		}
		
		return result;
	}
	
	/**
	 * Same scan as searchDirectoryElemByContentNumber but returns the position; a null idContent
	 * throws before any lock is taken.
	 */
	private int searchIndexDirectoryElemByContentNumber(String idContent) throws ElementNotFoundException {
		
		int index = -1;
		
		if (idContent!=null) { 
			synchronized (mDataLock) {
				if (mData != null) {
					for (int i=0; i<mData.size(); i++) {
						Object obj = mData.get(i);
						
						if (obj instanceof DirectoryElem) {
							DirectoryElem directoryElem = (DirectoryElem) obj;
							
							if (directoryElem.getIdDir().equals(idContent)) {
								index = i;
								break;
							}
						}
					}
				}
			}
			
			if (index == -1) {
				throw new ElementNotFoundException("Directory non trovata");
			}
		} else {
			throw new ElementNotFoundException("id Contenuto null");
		}
		
		return index;
	}
	
	/**
	 * Returns the live element, not a copy. The lock is released on return, so callers that change
	 * it hold mDataLock themselves, as every caller here does.
	 */
	public FileElem searchFileElemByContentNumber(String idContent) throws ElementNotFoundException {
		
		FileElem result = null;
		
		synchronized (mDataLock) {
			if (mData != null) {
				for (GenericGalleryElement obj : mData) {
					if (obj instanceof FileElem) {
						FileElem fileElem = (FileElem) obj;
						
						if (fileElem.getContentNumber().equals(idContent)) {
							result = fileElem;
							break;
						}
					}
				}
			}
		}
		
		if (result == null) {
			throw new ElementNotFoundException("Elemento non trovato");
		}
		
		return result;
	}
	
	/**
	 * Position of the first FileElem with a matching content number; null idContent, no list or no
	 * match all throw ElementNotFoundException.
	 */
	public int searchIndexFileElemByContentNumber(String idContent) throws ElementNotFoundException {
		
		int index = -1;
		
		if (idContent!=null) {
			synchronized (mDataLock) {
				if (mData != null) {
					
					for (int i=0; i<mData.size(); i++) {
						Object obj = mData.get(i);
						
						if (obj instanceof FileElem) {
							FileElem fileElem = (FileElem) obj;
							
							if (fileElem.getContentNumber().equals(idContent)) {
								index = i;
								break;
							}
						}
					}
				}
			}
			
			if (index == -1) {
				throw new ElementNotFoundException("Elemento non trovato.");
			}
		} else {
			throw new ElementNotFoundException("idContent uguale a null");
		}
		
		return index;
	}
	
/* Metodi del MODAL CONTROLLER per la PERSISTENZA dei dati
/-----------------------------------------------------------------------------*/  	
	private static final String STATE_PROVIDER_DATA = "state_provider_data";
	private static final String STATE_PROVIDER_DATA_KEY = "state_provider_data_key";
	
	/**
	 * Serializes a snapshot of list and key under both locks, then writes them outside the locks.
	 * The caller owns the editor and must commit or apply it.
	 */
	public void saveDataOnPersistence(SharedPreferences.Editor editor) {
		GsonBuilder gsonBuilder = new GsonBuilder();
		
		// The concrete element classes get their own serializers, while loading reads every
		// element through the GenericGalleryElement deserializer.
		gsonBuilder.registerTypeAdapter(FileElem.class, FileElem.getSerializer());
		gsonBuilder.registerTypeAdapter(DirectoryElem.class, DirectoryElem.getSerializer());
		
        final Gson gson = gsonBuilder.create();
		
        String mDataString;
        String mDataKeyString;
        
        synchronized (mCurrentStateLock) {
			synchronized (mDataLock) {
		        // Gson writes a null list as the JSON text null, not as an empty string.
		        mDataString = gson.toJson(mData);
		        mDataKeyString = gson.toJson(mDataKey);
			}
		}
		
		editor.putString(STATE_PROVIDER_DATA, mDataString);
		
        editor.putString(STATE_PROVIDER_DATA_KEY, mDataKeyString);
	}
	
	/**
	 * Does nothing when no data string is stored. Otherwise it replaces list and key and moves to
	 * READY without starting a DAO, so mGalleryDAO keeps whatever it held.
	 */
	public void loadDataFromPersistence(SharedPreferences pSp) {
		String dataString = pSp.getString(STATE_PROVIDER_DATA, "");
		String keyString = pSp.getString(STATE_PROVIDER_DATA_KEY, "");
		
		// The anonymous TypeToken subclass keeps the generic element type that erasure would drop,
		// so Gson builds a List of GenericGalleryElement.
		Type listType = new TypeToken<List<GenericGalleryElement>>(){}.getType();
		
		GsonBuilder gsonBuilder = new GsonBuilder();
		
		gsonBuilder.registerTypeAdapter(GenericGalleryElement.class, GenericGalleryElement.getDeserializer());
		
        final Gson gson = gsonBuilder.create();
		
		if (!Utils.isEmptyString(dataString)) {

			synchronized (mCurrentStateLock) {
				synchronized (mDataLock) {
					mData = gson.fromJson(dataString, listType);
					mDataKey = gson.fromJson(keyString, KeyObj.class);
				}
				
				changeCurrentState(ProviderState.READY);
			}
		}
	}
	
	/**
	 * Removes both entries from the preferences file named state_shared_preferences; mode 0 is
	 * MODE_PRIVATE, and commit writes synchronously before returning.
	 */
	public void clearPersistence() {
    	SharedPreferences sp= mCtx.getSharedPreferences("state_shared_preferences", 0);
		SharedPreferences.Editor editor = sp.edit();
		
		editor.remove(STATE_PROVIDER_DATA_KEY);
		editor.remove(STATE_PROVIDER_DATA);
		editor.commit();
	}
}
