package it.ixdevex.timcloud.gallery.provider.dao;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import it.ixdevex.timcloud.gallery.provider.GalleryDataProvider;
import it.ixdevex.timcloud.gallery.util.GenericGalleryElement;
import it.ixdevex.timcloud.gallery.util.KeyObj;
import it.ixdevex.timcloud.task.SearchTask;
import it.ixdevex.timcloud.util.Utils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * DAO che implementa la logica di accesso ai dati di tipo "immagine" all'interno
 * dei dati di ricerca
 *
 */
public class GallerySearchDAO implements GalleryDAO {

	/**
	 * Log tag
	 */
	private static final String LOG_TAG = "GallerySearchDAO";

	/**
	 * Context
	 */
	private Context mCtx;

	/**
	 * Chiave alla base del reperimento dati
	 */
	private KeyObj mKey;

	/**
	 * Reference al provider
	 */
	private WeakReference<GalleryDataProvider> mGalleryDataProviderRef;

	/**
	 * Tipo ricerca
	 */
	private String mTipoSearch;

	/**
	 * Costruttore
	 * 
	 * @param pCtx
	 *            Context
	 * @param pKey
	 *            Chiave alla base del reperimento dati
	 * @param pGalleryDataProvider
	 *            Reference al provider
	 */
	public GallerySearchDAO(Context pCtx, KeyObj pKey,
			GalleryDataProvider pGalleryDataProvider) {
		mCtx = pCtx;
		mKey = pKey;
		mGalleryDataProviderRef = new WeakReference<GalleryDataProvider>(
				pGalleryDataProvider);
		// Must run after mKey is assigned, because getTipoSearch reads mKey.
		mTipoSearch = getTipoSearch();
	}

	/**
	 * Reperimento tipo search da forzare nella richiesta di elenco contenuti
	 * search
	 * 
	 * @return Tipo search (immagini o video)
	 */
	private String getTipoSearch() {
		String tipo = mKey.getTipo();
		// "si" becomes "i" and "sv" becomes "v"; any other type is passed through unchanged.
		if (tipo.equals("si")) {
			tipo = "i";
		} else if (tipo.equals("sv")) {
			tipo = "v";
		}
		return tipo;
	}

	/***************************************
	 * GESTIONE CARICAMENTO DATI DA BACKEND *
	 ***************************************/

	@Override
	public void loadData(KeyObj keyObj) {
		Utils.log(LOG_TAG, "loadData - Start - keyObj = " + keyObj);
		getSearch(keyObj);
	}

	@Override
	public void cancelLoading() {
		// TODO Implementare logica di cancellazione caricamento
	}

	/**
	 * Reperimento elenco contenuti search
	 * 
	 * @param keyObj
	 *            Chiave alla base del reperimento dati
	 */
	private void getSearch(KeyObj keyObj) {
		String ownerId = keyObj.getOwnerId();
		// An owner id of "0" is sent as null, so the search is not bound to an owner.
		if (ownerId.equals("0")) {
			ownerId = null;
		}
		String tipoRicerca = keyObj.getTipoRicerca();
		String ricerca = keyObj.getSearchString();
		String tipoMetadata = keyObj.getTipoMetadato();
		boolean isAllFriends = keyObj.isAllFriend();
		SearchTask mSearchTask = new SearchTask(mCollectionHandler, mCtx,
				ownerId, mTipoSearch, tipoRicerca, ricerca, tipoMetadata, false);
		if (isAllFriends) {
			// Must be set before execute, since the task reads it when it runs.
			mSearchTask.setPublicVal("Y");
		}
		mSearchTask.execute();
	}

	/**************************
	 * GESTIONE HANDLER TASKS *
	 *************************/

	/**
	 * Handler dell'esecuzione del task di reperimento elenco elementi
	 * all'interno di una ricerca
	 */
	private Handler mCollectionHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			Utils.log(LOG_TAG, "mCollectionHandler - handleMessage() - Start");
			switch (msg.arg1) {
			case 0:
				Utils.log(LOG_TAG,
						"mCollectionHandler - handleMessage() - KO - Errore");
				// The error is dropped silently if the provider has already been collected.
				GalleryDataProvider provider = mGalleryDataProviderRef.get();
				if (provider != null) {
					GallerySearchDAO.this.error(msg.obj, provider);
				}
				break;
			case 1:
			case 2:
				// arg2 == 2: risposta proveniente da cache scaduta
				if (msg.arg2 != 2) {
					Utils.log(
							LOG_TAG,
							"mCollectionHandler - handleMessage() - OK - non proveniente da cache scaduta");
					List<GenericGalleryElement> data = (List<GenericGalleryElement>) msg.obj;
					// This variable is declared in case 0 but is not initialized when the switch
					// jumps to case 1 or 2, so it is assigned here.
					provider = mGalleryDataProviderRef.get();
					Utils.log(LOG_TAG,
							"mCollectionHandler - handleMessage() - provider = "
									+ provider);
					if (provider != null) {
						Utils.log(
								LOG_TAG,
								"mCollectionHandler - handleMessage() - pre provider.saveData()");
						// Data is saved under mKey, not the keyObj passed to loadData.
						provider.saveData(GallerySearchDAO.this, mKey, data);
					}
				} else {
					Utils.log(LOG_TAG,
							"mCollectionHandler - handleMessage() - OK - proveniente da cache scaduta");
				}
				break;
			default:
				Utils.logWarn(LOG_TAG,
						"Errore in fase di caricamento delle collection");
				// TODO Aggiungere logica di gestione messaggi eccezioni
				break;
			}
		}
	};

	/**
	 * Notifica al provider la gestione del caso di errore ricevuto durante il
	 * caricamento dati lato backend
	 * 
	 * @param error
	 *            Oggetto di errore
	 * @param provider
	 *            Reference al provider
	 */
	protected void error(Object error, GalleryDataProvider provider) {
		// The caller must pass a non-null provider; the handler checks this before calling.
		provider.error(error);
	}
}
