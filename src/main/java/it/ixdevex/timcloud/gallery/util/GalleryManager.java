/*
 * Keeps a stack of visited gallery folders and a map from reference names to data listeners, and
 * drives the shared GalleryDataProvider from them. A push records a key with its reference name,
 * makes that name's listener the provider's only listener and loads the key. A pop returns to the
 * entry below and reloads it, and emptying the stack releases caches and closes the provider.
 * updateReference must run for a name before a push or pop reaches it, or the lookup yields null.
 * The stack can be saved to and restored from SharedPreferences as JSON, and checkMemorySession
 * compares the two copies.
 */
package it.ixdevex.timcloud.gallery.util;

import android.app.Activity;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import it.ixdevex.timcloud.TIMCloudApplication;
import it.ixdevex.timcloud.beans.DirectoryElem;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.gallery.provider.GalleryDataProvider;
import it.ixdevex.timcloud.gallery.provider.GalleryProviderException;
import it.ixdevex.timcloud.util.Utils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Stack;

public class GalleryManager {

	private static final String STATE_GALLERY_MANAGER_DATA_KEY = "galleryStack";
	private static final String TAG = "ImageGalleryManager";

	/**
	 * Results of checkMemorySession: 0 when memory and stored stacks match, 1 when memory is
	 * larger or nothing is stored but memory is not empty, 2 otherwise (including equal sizes with
	 * different entries).
	 */
	public static int STACK_COERENTE_CON_PERSISTENZA							= 0;
	public static int STACK_INCOERENTE_CON_PERSISTENZA_SIZE_MEMORIA_MAGGIORE 	= 1;
	public static int STACK_INCOERENTE_CON_PERSISTENZA_SIZE_MEMORIA_MINORE 		= 2;

	/**
	 * The top is the current folder, and each entry pairs its key with the name used to look up
	 * its listener in mReferencesMap.
	 */
	private Stack<HistoryStackObject> historyStack; 
	private HashMap<String, GalleryDataProvider.GalleryDataProviderListener> mReferencesMap;

	private static GalleryManager instance = null;

	private GalleryManager(){
		if(historyStack == null){
			historyStack = new Stack<HistoryStackObject>();
			mReferencesMap = new HashMap<String, GalleryDataProvider.GalleryDataProviderListener>();
		}
	}

	/**
	 * Created on first call; later calls return the same object and its stack.
	 */
	public static GalleryManager getInstance(){
		if(instance == null)
			instance =  new GalleryManager();
		return instance;
	}

	public boolean isFolderStackEmpty(){
		return historyStack.isEmpty();
	}

	/**
	 * Pops two entries, the current folder and its parent, so the parent is no longer on the stack
	 * when returned; needs at least two entries (see hasParentFolder), else Stack throws
	 * EmptyStackException.
	 */
	public KeyObj getParentFolder(){
		// rimuove l'elemento corrente
		historyStack.pop();
		// recupera la cartella precedente rimuovendola dallo stack
		HistoryStackObject hso = historyStack.pop();
		return hso.getKeyObj();
	}

	public boolean hasParentFolder(){
		return historyStack.size() > 1;
	}

	private void clear(){
		historyStack.clear();
		mReferencesMap.clear();
		clearPersistence();
	}


	/**
	 * Reads the top without removing it; null on an empty stack.
	 */
	public KeyObj getLastVisitedFolder(){
		KeyObj result = null;
		if(!historyStack.isEmpty()){
			HistoryStackObject hso = historyStack.peek();
			if(hso!=null)
				result = hso.getKeyObj();
		}
		return result;
	}

	public void push(KeyObj key, String logicalListenerReference) throws GalleryProviderException{
		push(key, logicalListenerReference, true);
	}

	/**
	 * On an empty stack the provider is first set up from the key's owner, ordering, type and
	 * mode. With updateHistory false the key is loaded without adding an entry. The listener is
	 * registered before loadData so the load's callbacks reach it.
	 */
	public void push(KeyObj key, String logicalListenerReference, boolean updateHistory)
			throws GalleryProviderException{
		GalleryDataProvider gdp = getDataProvider();
		if(historyStack.isEmpty()){
			gdp.initGalleryDataProvider(
					key.getOwnerId(), 
					key.getOrdinamento(), 
					key.getTipo(), 
					key.getModalita());
		}

		if(updateHistory){
			HistoryStackObject hso = new HistoryStackObject(key, logicalListenerReference);
			historyStack.add(hso);
		}

		registerListener(logicalListenerReference);
		gdp.loadData(key);
		
		Utils.log(TAG, "Key pushed: " + key + "; logicalReference = " + logicalListenerReference);
	}

	private GalleryDataProvider getDataProvider() {
		return GalleryDataProvider.getInstance(TIMCloudApplication.getApplicationCtx());
	}

	public KeyObj pop() throws GalleryProviderException{
		return pop(false);
	}
	
	/**
	 * Does nothing and returns null on an empty stack. With isRotating true only the top is
	 * removed and nothing is reloaded or released; otherwise the new top is reloaded with its
	 * listener, or, if the stack is now empty, every resource is released.
	 */
	public KeyObj pop(boolean isRotating) throws GalleryProviderException{
		KeyObj keyObj = null;
		if(!historyStack.isEmpty()){
			// remove the current element
			HistoryStackObject deletedItem = historyStack.pop();
			keyObj = deletedItem.getKeyObj();
			
			// load mData of the new top element and register its associated listener
			if(!isRotating){
				if(!historyStack.isEmpty()){
					HistoryStackObject lastItem = historyStack.peek();
					GalleryDataProvider gdp =  getDataProvider();
					registerListener(lastItem.getLogicalListenerReference());
					gdp.loadData(lastItem.getKeyObj());
				}else{
					clearResources();
				}
			}
		}
		Utils.log(TAG, "pop Key removed: " + keyObj);
		return keyObj;
	}

	/**
	 * Clears the image caches and closes the disk cache, closes the provider, then empties the
	 * stack, the map and the stored copy.
	 */
	private void clearResources() {
		TIMCloudApplication tcApp = TIMCloudApplication.getInstance();
		boolean closeDiskCache = true;
		GalleryUtils.clearCache(tcApp, closeDiskCache);
		GalleryDataProvider gdp = getDataProvider();
		gdp.close();
		clear();
	}

	/**
	 * Removes every provider listener first, so afterwards only the one mapped to this name is
	 * attached; an unknown name adds null.
	 */
	private void registerListener(String logicalReference){
		GalleryDataProvider gdp = getDataProvider();
		gdp.removeAllListeners();
		GalleryDataProvider.GalleryDataProviderListener listener = mReferencesMap.get(logicalReference);
		gdp.addListener(listener);
	}

	/**
	 * A second call with the same name replaces the earlier listener.
	 */
	public void updateReference(String className, GalleryDataProvider.GalleryDataProviderListener listener){
		mReferencesMap.put(className, listener);
	}

	public void resetSession(){
		// The size is read once because each pop shrinks the stack; only listeners that are
		// Activities get destroy().
		int lenght = historyStack.size();
		for(int i=0;i<lenght;i++){
			HistoryStackObject hso = historyStack.pop();
			String listenerRef = hso.getLogicalListenerReference();
			GalleryDataProvider.GalleryDataProviderListener listener = mReferencesMap.get(listenerRef);
			if(listener instanceof Activity)
				listener.destroy();
		}
		GalleryDataProvider gdp = getDataProvider();
		gdp.reset();
		mReferencesMap.clear();
		clearPersistence();
	}


	/**
	 * Registers the FileElem and DirectoryElem serializers for the JSON; the caller commits the
	 * editor.
	 */
	public void saveDataOnPersistence(SharedPreferences.Editor editor){
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(FileElem.class, FileElem.getSerializer());
		gsonBuilder.registerTypeAdapter(DirectoryElem.class, DirectoryElem.getSerializer());
		Gson gson = gsonBuilder.create();
		String mDataString = gson.toJson(historyStack);
		Utils.log(TAG, "GalleryManager - saveDataOnPersistence() - historyStack = " + historyStack);
		editor.putString(STATE_GALLERY_MANAGER_DATA_KEY, mDataString);
	}

	/**
	 * An empty stored value leaves the in-memory stack as it is; the stored copy is removed either
	 * way, so a restore happens once.
	 */
	public void loadDataFromPersistence(SharedPreferences sp){
		String dataString = sp.getString(STATE_GALLERY_MANAGER_DATA_KEY, "");

		Type type = new TypeToken<Stack<HistoryStackObject>>(){}.getType();
		GsonBuilder gsonBuilder = new GsonBuilder();

		Gson gson = gsonBuilder.create();
		if(!Utils.isEmptyString(dataString)){
			historyStack = gson.fromJson(dataString, type);
			Utils.log(TAG, "GalleryManager - loadDataFromPersistence() - historyStack = " + historyStack);
		}
		clearPersistence();
	}
	
	/**
	 * Compares with Stack.equals, entry by entry through HistoryStackObject.equals. Example: three
	 * entries in memory and two stored gives 1; two in memory and three stored gives 2.
	 */
	public int  checkMemorySession(){

		int status = STACK_COERENTE_CON_PERSISTENZA;
		SharedPreferences sp = TIMCloudApplication.getApplicationCtx().getSharedPreferences("state_shared_preferences", 0);
		String dataString = sp.getString(STATE_GALLERY_MANAGER_DATA_KEY, "");

		Type type = new TypeToken<Stack<HistoryStackObject>>(){}.getType();
		GsonBuilder gsonBuilder = new GsonBuilder();

		Gson gson = gsonBuilder.create();

		Utils.log("ripristino", "memoryStack = " + historyStack);
		if(!Utils.isEmptyString(dataString)){
			Stack<HistoryStackObject> persistenceStack = gson.fromJson(dataString, type);

			Utils.log("ripristino", "persistenceStack = " + persistenceStack);

			if(persistenceStack.equals(historyStack))
				status = STACK_COERENTE_CON_PERSISTENZA;

			else
				if(persistenceStack.size()<historyStack.size())
					status = STACK_INCOERENTE_CON_PERSISTENZA_SIZE_MEMORIA_MAGGIORE;
				else
					status = STACK_INCOERENTE_CON_PERSISTENZA_SIZE_MEMORIA_MINORE;
		}else{
			Utils.log("ripristino", "NO persistenceStack");
			if(historyStack.isEmpty())
				status = STACK_COERENTE_CON_PERSISTENZA;
			else
				status = STACK_INCOERENTE_CON_PERSISTENZA_SIZE_MEMORIA_MAGGIORE;
		}
		return status;
	}
	
	public void clearPersistence(){
		SharedPreferences sp = TIMCloudApplication.getApplicationCtx().getSharedPreferences("state_shared_preferences", 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(STATE_GALLERY_MANAGER_DATA_KEY);
		// commit writes synchronously before returning.
		editor.commit();
	}
}
