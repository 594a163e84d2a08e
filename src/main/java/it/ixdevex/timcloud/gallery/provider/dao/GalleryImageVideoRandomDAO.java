package it.ixdevex.timcloud.gallery.provider.dao;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import it.ixdevex.timcloud.gallery.provider.GalleryDataProvider;
import it.ixdevex.timcloud.gallery.util.GenericGalleryElement;
import it.ixdevex.timcloud.gallery.util.KeyObj;
import it.ixdevex.timcloud.task.GetItemsByFriendTask;
import it.ixdevex.timcloud.util.Utils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * DAO che si occupa di recuperare le collection
 * con caricamento random
 *
 */
public class GalleryImageVideoRandomDAO extends GalleryImageVideoDAO{
	
	/*DEBUG*/  private static final String LOG_TAG = "GalleryImageVideoDAO";
	
	/**
	 * Handler specifico per la risposta del task
	 * che recupera le collection
	 */
	private Handler mCollectionHandler = new Handler(){
		
		// This private field hides the parent's protected mCollectionHandler, so loadData below
		// uses this one. It does not read like counts, and it stores data only while the provider
		// is alive.
		public void handleMessage(Message message) {
			Utils.log(LOG_TAG,"mCollectionHandler - handleMessage() - Start");
			
			switch (message.arg1) {
			case 0:{
				Utils.log(LOG_TAG,"mCollectionHandler - handleMessage() - KO - Errore");
				error(message.obj);
				break;
			}
			case 1:
			case 2:{
				
				//arg2 == 2 indica una risposta proveniente da cache scaduta
				if(message.arg2 != 2){
					Utils.log(LOG_TAG,"mCollectionHandler - handleMessage() - OK - non proveniente da cache scaduta");
					//La risposta e' positiva
					@SuppressWarnings("unchecked")
					List<GenericGalleryElement> galleryData = (List<GenericGalleryElement>) message.obj;
					
					GalleryDataProvider galleryDataProvider = mGalleryDataProviderRef.get();
					
					Utils.log(LOG_TAG,"mCollectionHandler - handleMessage() - provider = "+galleryDataProvider);
					//assegno sempre il valore al provider.
					if(galleryDataProvider != null){
						Utils.log(LOG_TAG,"mCollectionHandler - handleMessage() - pre provider.saveData()");
						galleryDataProvider.saveData(GalleryImageVideoRandomDAO.this, mKey, galleryData);
					}
					
					break;
				}
				
				Utils.log(LOG_TAG,"mCollectionHandler - handleMessage() - OK - proveniente da cache scaduta");
				
				//La risposta e' positiva ma proveniente 
				//da una chiamata espirata
				//Non facciamo nulla!
				
				break;
			}
			
			default:
				Utils.logWarn(LOG_TAG, "Errore in fase di caricamento delle collection");
				break;
			}
		};

		
	};
	
	/**
	 * The parent's key and provider reference are private, so this class keeps its own copies.
	 * They are set to the same values in the constructor.
	 */
	private WeakReference<GalleryDataProvider> mGalleryDataProviderRef;
	private KeyObj mKey;
	
	public GalleryImageVideoRandomDAO(Context pCtx,KeyObj pKey, GalleryDataProvider pGalleryDataProvider){
		super(pCtx,pKey,pGalleryDataProvider);
		mKey = pKey;
		mGalleryDataProviderRef = new WeakReference<GalleryDataProvider>(pGalleryDataProvider);

	}
	
	@Override
	public void loadData(KeyObj key) {
		
		// Always asks for "20" items with a null owner. The key's folder and ordering are not
		// used.
		GetItemsByFriendTask task = new GetItemsByFriendTask(mCollectionHandler, mCtx, null, getTipoRandom(key), "20");
		task.execute();
	}
	
	/**
	 * Converte i parametri della collection nei parametri
	 * corretti di vero contenuto
	 * 
	 * @param pKey
	 * @return
	 */
	private String getTipoRandom(KeyObj pKey){
		
		// "ri" becomes "i" and "rv" becomes "v". Any other type passes through unchanged, though
		// the factory only routes "ri" and "rv" here.
		String keyTipo = pKey.getTipo();
		
		String tipo = keyTipo;
		
		if(keyTipo.equals("ri")){
			tipo = "i";
			
		}else if(keyTipo.equals("rv")){
			tipo = "v";
		}
		
		return tipo;
	}

}
