/*
 * Loads either a user's collections or one album's items from the web services and hands them to
 * the GalleryDataProvider. loadData picks by key: a fake key starts GetCollectionByUserTask,
 * answered on mRaccolteHandler, and any other starts GetItemListAlbumTask, answered on
 * mCollectionHandler. Both handlers send errors to error() and fresh data to saveData(), and drop
 * replies from expired cache. The provider is held weakly, so late replies are only logged.
 */
package it.ixdevex.timcloud.gallery.provider.dao;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.gallery.provider.GalleryDataProvider;
import it.ixdevex.timcloud.gallery.util.GenericGalleryElement;
import it.ixdevex.timcloud.gallery.util.KeyObj;
import it.ixdevex.timcloud.task.GetCollectionByUserTask;
import it.ixdevex.timcloud.task.GetItemListAlbumTask;
import it.ixdevex.timcloud.util.Utils;

import java.lang.ref.WeakReference;
import java.util.List;

public class GalleryImageVideoDAO implements GalleryDAO{
	
	/*DEBUG*/  private static final String LOG_TAG = "GalleryImageVideoDAO";
	
	/**
	 * Handler specifico per la risposta del task
	 * che recupera le collection
	 */
	protected Handler mCollectionHandler = new Handler(){
		
		public void handleMessage(Message message) {
			Utils.log(LOG_TAG,"mCollectionHandler - handleMessage() - Start");
			
			switch (message.arg1) {
				
				case 0: {
					Utils.log(LOG_TAG,"mCollectionHandler - handleMessage() - KO - Errore");
					error(message.obj);
					break;
				}
				// arg1 values 1 and 2 are handled the same way here.
				case 1:
				case 2: {
					
					//arg2 == 2 indica una risposta proveniente da cache scaduta
					if(message.arg2 != 2){
						Utils.log(LOG_TAG,"mCollectionHandler - handleMessage() - OK - non proveniente da cache scaduta");
						//La risposta e' positiva
						@SuppressWarnings("unchecked")
						List<GenericGalleryElement> galleryData = (List<GenericGalleryElement>) message.obj;
						
						GalleryDataProvider galleryDataProvider = mGalleryDataProviderRef.get();
						
						Utils.log(LOG_TAG,"mCollectionHandler - handleMessage() - provider = "+galleryDataProvider);
						
						//N.B. Parser della risposta
						Bundle mObtainedDataBundle = message.getData();
						
						// Missing counts default to "0", and a non-numeric value makes
						// Integer.valueOf throw NumberFormatException. Example: likeCnt "7" with
						// likeNotCnt absent gives counts 7 and 0.
						String likeCnt = mObtainedDataBundle.getString(BUNDLE_LIKE_CNT);
						String likeNotCnt = mObtainedDataBundle.getString(BUNDLE_LIKE_NOT_CNT);
						
						if(likeCnt ==null){
							likeCnt = "0";
						}
						
						if(likeNotCnt ==null){
							likeNotCnt = "0";
						}

						// Counts are set on mKey before saveData, so the provider gets a key that
						// already carries them.
						mKey.setLikeCount(Integer.valueOf(likeCnt));
						mKey.setDontLikeCount(Integer.valueOf(likeNotCnt));
						
						//assegno sempre il valore al provider.
						saveData(galleryData);
						
						break;
					}
					
					// When arg2 is 2 the provider gets neither data nor an error for this reply.
					Utils.log(LOG_TAG,"mCollectionHandler - handleMessage() - OK - proveniente da cache scaduta");
					
					//La risposta e' positiva ma proveniente 
					//da una chiamata espirata
					//Non facciamo nulla!
					
					break;
				}
				
				// Any other arg1 is only logged; the provider is not notified.
				default:
					Utils.logWarn(LOG_TAG, "Errore in fase di caricamento delle collection");
					break;
			}
		};
		
	};
	
	
	private static final String BUNDLE_LIKE_NOT_CNT = "likeNotCnt";
	private static final String BUNDLE_LIKE_CNT = "likeCnt";

	/**
	 * Handler specifico per la risposta del task
	 * che recupera le raccolte
	 */
	private Handler mRaccolteHandler = new Handler(){
		
		// Unlike mCollectionHandler, only arg1 1 means success and no like counts are read; other
		// nonzero values are ignored silently.
		public void handleMessage(Message message) {
			switch (message.arg1) {
			case 0:{
				Utils.log(LOG_TAG,"mRaccolteHandler - handleMessage() - KO - Errore");
				error(message.obj);
				break;
			}
			case 1:{
				
				//arg2 == 2 indica una risposta proveniente da cache scaduta
				if(message.arg2 != 2){
					//La risposta e' positiva
					@SuppressWarnings("unchecked")
					List<GenericGalleryElement> galleryData = (List<GenericGalleryElement>) message.obj;
					Utils.log(LOG_TAG,"mRaccolteHandler - handleMessage() - OK - non proveniente da cache scaduta");
					Utils.log(LOG_TAG,"mRaccolteHandler - RACCOLTE RICEVUTE:"+galleryData.size());
					saveData(galleryData);
					
					break;
				}
				
				//La risposta e' positiva ma proveniente 
				//da una chiamata espirata
				
				Utils.log(LOG_TAG,"mRaccolteHandler - handleMessage() - OK - proveniente da cache scaduta");
				//Non facciamo nulla!
				
				break;
			}
			
			default:
				break;
			}

			
		};
		
	};
	private WeakReference<GalleryDataProvider> mGalleryDataProviderRef;
	protected Context mCtx;
	/**
	 * Key from construction; replies are always saved under it, even if loadData received a
	 * different key.
	 */
	private KeyObj mKey;
	
	public GalleryImageVideoDAO(Context pCtx,KeyObj pKey, GalleryDataProvider pGalleryDataProvider){
		super();
		mCtx = pCtx;
		mKey = pKey;
		mGalleryDataProviderRef = new WeakReference<GalleryDataProvider>(pGalleryDataProvider);
	}
	
	/**
	 * Crea un FileElem fittizio di tipo immagine.
	 */
	protected FileElem createFakesFileElem(){
		// Placeholder image element: type "i", not loved, visibility "A", with a fixed thumbnail
		// path.
		FileElem fakeElem = new FileElem(mCtx);
		fakeElem.setThumbnail("/56/56852/366379/7fffc6439b6d48d8a6db397e36d65xxxxd3a.jpg");;
		fakeElem.setType("i");
		fakeElem.setLoved(false);
		fakeElem.setVisibility("A");
		
		return fakeElem;
	}
	
	@Override
	public void loadData(KeyObj key) {
		Utils.log(LOG_TAG,"loadData - Start - keyObj = "+key);
		// A fake key requests the owner's collections; any other key requests the items of its
		// folder.
		if(key.isKeyFake()){
			getAlbums(key);
		}else{
			getAlbumItems(key);
		}
		
	}
	
	protected void getAlbumItems(KeyObj key){
		Utils.log(LOG_TAG,"getAlbumItems - Start - keyObj = "+key);

		String ownerId = key.getOwnerId();

		String idFolder = key.getFolderId();

		String tipo = key.getTipo();

		String ordinamento = key.getOrdinamento();

		// Ricerco gli elementi dell'album
		GetItemListAlbumTask task = new GetItemListAlbumTask(mCollectionHandler, mCtx, ownerId,
				tipo, ordinamento, idFolder);
		
		task.execute();
	}
	
	/**
	 * Carica le raccolte
	 */
	private void getAlbums(KeyObj key){
		Utils.log(LOG_TAG,"getAlbums - Start - keyObj = "+key);
		
		String userId = key.getOwnerId();

		String specificType = key.getTipo();

		String ordinamento = key.getOrdinamento();

		GetCollectionByUserTask importTask = new GetCollectionByUserTask(mRaccolteHandler, mCtx, userId,
				specificType, ordinamento,true);

		importTask.execute();
	}
	

	@Override
	public void cancelLoading() {
		
		
	}
	
	/**
	 * The provider learns which DAO and key the data belongs to; if the provider has been garbage
	 * collected, the data is dropped after a log line.
	 */
	protected void saveData(List<GenericGalleryElement> data){
		
		//Chiedo al provider di voler salvare i miei dati
		GalleryDataProvider provider  = mGalleryDataProviderRef.get();
		if(provider != null){
			provider.saveData(this, mKey, data);
		}else{
			Utils.log(LOG_TAG, "saveData() - Provider non piu' presente");
		}
	}
	
	/**
	 * err is whatever the task put in message.obj, passed on unchanged.
	 */
	protected void error(Object err){
		//Comunico l'errore al provider
		GalleryDataProvider provider  = mGalleryDataProviderRef.get();
		if(provider != null){
			provider.error(err);
		}else{
			Utils.log(LOG_TAG, "error() - Provider non piu' presente");
		}
	}

}
