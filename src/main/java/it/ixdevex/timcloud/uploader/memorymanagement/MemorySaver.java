/*
 * Process-wide singleton that frees memory on demand. clearMemory empties the gallery image
 * singleton's cache and the gallery ImageCache, then calls clearMemory on every registered
 * listener still reachable, then asks the VM to collect. Listeners are held through weak
 * references, so registering does not keep them alive. The decode factories in this package call
 * it between out-of-memory retries.
 */
package it.ixdevex.timcloud.uploader.memorymanagement;

import it.ixdevex.timcloud.TIMCloudApplication;
import it.ixdevex.timcloud.data.GalleryImageSingleton;
import it.ixdevex.timcloud.gallery.util.ImageCache;
import it.ixdevex.timcloud.util.Utils;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class MemorySaver {
	
	private final static String LOG_TAG = "MemorySaver";
	
	/**
	 * The set is synchronized, but iterating it still needs an explicit lock on the set itself,
	 * which removeListener and executeNotify take. WeakReference keeps identity equality, so
	 * adding the same listener twice stores two entries.
	 */
	private Set<WeakReference<ClearMemoryCallBack>> mListeners = Collections.synchronizedSet(new HashSet<WeakReference<ClearMemoryCallBack>>());
	private static MemorySaver sInstance = new MemorySaver();
	
	private MemorySaver(){
	}
	
	public static MemorySaver getInstance(){
		return sInstance;
	}
	
	public void addListener(ClearMemoryCallBack listener){
		Utils.log(LOG_TAG, "Listener added: " + listener.toString());
		mListeners.add(new WeakReference<ClearMemoryCallBack>(listener));
	}
	
	public void removeListener(ClearMemoryCallBack listener){
		// Removes every entry that points to listener, so a listener added twice is fully removed
		// in one call.
		synchronized (mListeners) {
			Iterator<WeakReference<ClearMemoryCallBack>> iterator = mListeners.iterator();
			while (iterator.hasNext()) {
				WeakReference<ClearMemoryCallBack> _listener = iterator.next();
				if(listener == _listener.get()){
					iterator.remove();
					Utils.log(LOG_TAG, "Listener removed: " + listener.toString());
				}
			}
		}
	}
	
	private void notifyListeners(){
		executeNotify();
	}
	
	private void executeNotify(){
		synchronized (mListeners) {
			Iterator<WeakReference<ClearMemoryCallBack>> listenerIterator = mListeners.iterator();
			while (listenerIterator.hasNext()) {
				WeakReference<ClearMemoryCallBack> listenerRef = listenerIterator.next();
				ClearMemoryCallBack listener = listenerRef.get();
				if (listener != null) {
					Utils.log(LOG_TAG, "Listener notified: " + listener.toString());
					listener.clearMemory();
				}else{
					// drop references whose listener has been garbage collected
					listenerIterator.remove();
				}
			}
		}
	}
	
	public void clearMemory(){
		Utils.log(LOG_TAG, "clearMemory - Start");
		
		clearGalleryImageSingleton();
		clearGalleryImageCache();
		notifyListeners();
		
		// Only a hint to the VM; no collection is guaranteed.
		System.gc();
	}
	
	// region MemorySaver methods
	private static void clearGalleryImageSingleton(){
		Utils.log(LOG_TAG, "clearGalleryImageSingleton - Start");
		GalleryImageSingleton.getInstance().clearImageCache();
		Utils.log(LOG_TAG, "clearGalleryImageSingleton - End");
	}
		
	private static void clearGalleryImageCache(){
		Utils.log(LOG_TAG, "clearGalleryImageCache - Start");
		ImageCache.getCacheInstance(TIMCloudApplication.getApplicationCtx()).clearCache();
		Utils.log(LOG_TAG, "clearGalleryImageCache - End");
	}
	// endregion

}
