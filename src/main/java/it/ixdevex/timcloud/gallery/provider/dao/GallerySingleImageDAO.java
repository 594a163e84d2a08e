package it.ixdevex.timcloud.gallery.provider.dao;

import android.content.Context;

import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.gallery.provider.GalleryDataProvider;
import it.ixdevex.timcloud.gallery.util.GenericGalleryElement;
import it.ixdevex.timcloud.gallery.util.KeyObj;
import it.ixdevex.timcloud.task.GetItemListAlbumTask;
import it.ixdevex.timcloud.util.Utils;

import java.util.List;

/**
 * DAO che implementa la logica di accesso ai dati caso "shared image"
 * 
 */
public class GallerySingleImageDAO extends GalleryImageVideoDAO {

	/**
	 * Log tag
	 */
	private static final String LOG_TAG = "GallerySingleImageDAO";

	/**
	 * Id del contenuto "shared image"
	 */
	private String mIdContent;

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
	public GallerySingleImageDAO(Context pCtx, KeyObj pKey,
			GalleryDataProvider pGalleryDataProvider) {
		super(pCtx, pKey, pGalleryDataProvider);
		// This id is compared with each element's content number in searchElem.
		mIdContent = pKey.getIdContentSingleImage();
	}

	/**
	 * Reperimento dell'elemento FileElem relativo al contenuto specifico (e
	 * unico) di riferimento
	 * 
	 * @param pData
	 *            Dati reperiti dalla richiesta lato backend
	 * @return Il solo oggetto FileElem relativo all'immagine, o null se assente
	 */
	private FileElem searchElem(List<GenericGalleryElement> pData) {
		for (GenericGalleryElement el : pData) {
			// Every element must be a FileElem, or the cast throws ClassCastException.
			FileElem fe = (FileElem) el;
			// The first matching element wins; null is returned when none matches.
			if (fe.getContentNumber().equals(mIdContent)) {
				return fe;
			}
		}
		return null;
	}

	/******************************
	 * GESTIONE SALVATAGGIO DATI ********
	 ******************************/

	@Override
	protected void saveData(List<GenericGalleryElement> data) {
		// Sostituzione del dato restituito dal backend con il solo oggetto
		// FileElem relativo all'immagine di riferimento
		FileElem elem = searchElem(data);
		// The list is changed in place, so it must be mutable, and the caller then holds the
		// single-element list.
		data.clear();
		data.add(elem);
		super.saveData(data);
	}

	/**************************************
	 * GESTIONE CARICAMENTO DATI DA BACKEND *
	 **************************************/

	@Override
	protected void getAlbumItems(KeyObj keyObj) {
		Utils.log(LOG_TAG, "getAlbumItems - Start - keyObj = " + keyObj);
		// Reperimento delle sole immagini dell'album di appartenenza
		String ownerId = keyObj.getOwnerId();
		String folderId = keyObj.getFolderId();
		// Only images are requested from the album, whatever the key type, so the target content
		// must be an image.
		String tipo = "i";
		String ordinamento = keyObj.getOrdinamento();
		GetItemListAlbumTask mCollectionTask = new GetItemListAlbumTask(
				mCollectionHandler, mCtx, ownerId, tipo, ordinamento, folderId);
		mCollectionTask.execute();
	}
}
