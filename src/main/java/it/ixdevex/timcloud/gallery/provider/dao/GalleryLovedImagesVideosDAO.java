package it.ixdevex.timcloud.gallery.provider.dao;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import it.ixdevex.timcloud.gallery.provider.GalleryDataProvider;
import it.ixdevex.timcloud.gallery.util.GenericGalleryElement;
import it.ixdevex.timcloud.gallery.util.KeyObj;
import it.ixdevex.timcloud.task.GetLovedContentsTask;
import it.ixdevex.timcloud.util.Utils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * DAO che implementa la logica di accesso ai dati di tipo "immagine" all'interno
 * dei loved
 *
 */
public class GalleryLovedImagesVideosDAO extends GalleryImageVideoDAO {

	/**
	 * Log tag
	 */
	private static final String LOG_TAG = "GalleryLovedImagesVideosDAO";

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
	 * Tipo loved
	 */
	private String mTipoLoved;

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
	public GalleryLovedImagesVideosDAO(Context pCtx, KeyObj pKey,
			GalleryDataProvider pGalleryDataProvider) {
		super(pCtx, pKey, pGalleryDataProvider);
		mCtx = pCtx;
		mKey = pKey;
		// A weak reference lets the provider be collected while a task is still running; late
		// results are then dropped at the null check below.
		mGalleryDataProviderRef = new WeakReference<GalleryDataProvider>(
				pGalleryDataProvider);
		// Must run after mKey is assigned, because getTipoLoved reads mKey.
		mTipoLoved = getTipoLoved();
	}

	/**
	 * Reperimento tipo loved da forzare nella richiesta di elenco contenuti
	 * loved
	 * 
	 * @return Tipo loved (immagini o video)
	 */
	private String getTipoLoved() {
		// The key type must not be null, or equals throws NullPointerException.
		String tipo = mKey.getTipo();
		// "li" becomes "i" and "lv" becomes "v"; any other type is passed through unchanged.
		if (tipo.equals("li")) {
			tipo = "i";
		} else if (tipo.equals("lv")) {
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
		getLoved(keyObj);
	}

	@Override
	public void cancelLoading() {
		// TODO Implementare logica di cancellazione caricamento
	}

	/**
	 * Reperimento elenco contenuti loved
	 * 
	 * @param keyObj
	 *            Chiave alla base del reperimento dati
	 */
	private void getLoved(KeyObj keyObj) {
		GetLovedContentsTask mCollectionTask = new GetLovedContentsTask(
				mCollectionHandler, mCtx, mTipoLoved, keyObj.getOrdinamento(),
				true);
		mCollectionTask.execute();
	}

	/**************************
	 * GESTIONE HANDLER TASKS *
	 *************************/

	private Handler mCollectionHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			Utils.log(LOG_TAG, "mCollectionHandler - handleMessage() - Start");

			// arg1 0 means error, 1 and 2 mean success, and any other value is only logged.
			switch (msg.arg1) {
			case 0:
				Utils.log(LOG_TAG,
						"mCollectionHandler - handleMessage() - KO - Errore");
				GalleryLovedImagesVideosDAO.this.error(msg.obj);
				break;
			case 1:
			case 2:
				// arg2 == 2: risposta proveniente da cache scaduta
				if (msg.arg2 != 2) {
					Utils.log(
							LOG_TAG,
							"mCollectionHandler - handleMessage() - OK - non proveniente da cache scaduta");
					List<GenericGalleryElement> data = (List<GenericGalleryElement>) msg.obj;
					GalleryDataProvider provider = mGalleryDataProviderRef
							.get();
					Utils.log(LOG_TAG,
							"mCollectionHandler - handleMessage() - provider = "
									+ provider);
					if (provider != null) {
						Utils.log(
								LOG_TAG,
								"mCollectionHandler - handleMessage() - pre provider.saveData()");
						// Data is saved under mKey, the key given at construction, not the keyObj
						// passed to loadData.
						provider.saveData(GalleryLovedImagesVideosDAO.this,
								mKey, data);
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
}
