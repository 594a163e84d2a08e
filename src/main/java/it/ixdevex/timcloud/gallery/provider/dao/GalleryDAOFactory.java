package it.ixdevex.timcloud.gallery.provider.dao;

import android.content.Context;

import it.ixdevex.timcloud.gallery.provider.GalleryDataProvider;
import it.ixdevex.timcloud.gallery.provider.GalleryProviderException;
import it.ixdevex.timcloud.gallery.util.KeyObj;

/**
 * 
 * Costruisce il DAO corretto in base
 * al tipo di chiave ricevuto
 *
 */
public class GalleryDAOFactory {
	
	/**
	 * Restituisce il DAO corretto in base al tipo di chiave
	 * passata
	 * 
	 * @param dataKey
	 * @return
	 * @throws GalleryProviderException : se non c'e' un dao valido, quando la chiave e' null o quando la chiave non e' 
	 * 									  supportata
	 */
	public static GalleryDAO getGalleryDAO(Context pCtx,KeyObj dataKey,GalleryDataProvider pGalleryDataProvider) throws GalleryProviderException{
		
		// A null key or type is rejected here. The string comparisons below would otherwise throw
		// NullPointerException.
		if(dataKey == null || dataKey.getTipo() == null){
			throw new GalleryProviderException("dataKey is null");
		}
		
		GalleryDAO tmpDAO = null;
		
		// Mapping: "i"/"v" regular, "li"/"lv" loved, "is" single image, "ri"/"rv" random,
		// "si"/"sv" search. Matches are exact and case-sensitive. Any other type throws, so null
		// is never returned.
		if(regularCollections(dataKey)){
			tmpDAO = new GalleryImageVideoDAO(pCtx,dataKey,pGalleryDataProvider);
			
		}else if(lovedCollections(dataKey)){
			tmpDAO = new GalleryLovedImagesVideosDAO(pCtx,dataKey,pGalleryDataProvider);
			
		}else if(singleImage(dataKey)){
			tmpDAO = new GallerySingleImageDAO(pCtx,dataKey,pGalleryDataProvider);
			
		}else if (random(dataKey)) {
			tmpDAO = new GalleryImageVideoRandomDAO(pCtx,dataKey, pGalleryDataProvider);
			
		}else if(search(dataKey)){
			tmpDAO = new GallerySearchDAO(pCtx,dataKey,pGalleryDataProvider);
		} else {
			throw new GalleryProviderException("\""+dataKey.getTipo()+"\" not supported");
		}
		
		
		return tmpDAO;
	}
	
	/**
	 * Check se e' un oggetto cercato
	 * @param dataKey
	 * @return
	 */
	private static boolean search (KeyObj dataKey){
		return dataKey.getTipo().equals("si") || dataKey.getTipo().equals("sv");
	}
	
	/**
	 * Check se e' un oggetto random
	 * @param dataKey
	 * @return
	 */
	private static boolean random(KeyObj dataKey){
		return dataKey.getTipo().equals("ri") || dataKey.getTipo().equals("rv");
	}
	
	/**
	 * Check se e' la collection dei preferiti
	 * @param dataKey
	 * @return
	 */
	private static boolean lovedCollections(KeyObj dataKey){
		return dataKey.getTipo().equals("li") || dataKey.getTipo().equals("lv");
	} 
	
	/**
	 * Check se e' una collection
	 * @param dataKey
	 * @return
	 */
	private static boolean regularCollections(KeyObj dataKey){
		return dataKey.getTipo().equals("i") || dataKey.getTipo().equals("v");
	}
	
	private static boolean singleImage(KeyObj dataKey){
		return dataKey.getTipo().equals("is");
	}
}
