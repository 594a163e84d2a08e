package it.ixdevex.timcloud.gallery.provider.dao;

import it.ixdevex.timcloud.gallery.util.KeyObj;

/**
 * Il compito di questo DAO e' di occuparsi 
 * della chiamata ai web services, recuperare 
 * i dati e fornirli al provider che si occupera'
 * di gestirli.
 * 
 * A seconda della chiave ricevuta verra' 
 * effettuato un tipo di caricamento specifico
 * di conseguenza in base al tipo di chiave
 * occorre costruire il DAO corretto che si 
 * occupera' di quel determinato tipo di chiave
 *
 */
public interface GalleryDAO {
	/**
	 * Effettua il caricamento dei dati in base alla chiave
	 * che si occupera' di determinare la specificità del 
	 * caricamento.
	 * 
	 * A seconda del tipo di chiave e del dao corretto viene
	 * effettuato un webservice specifico.
	 * 
	 * I dati caricati vengono poi passsati al Provider
	 * mediante una Handler
	 *
	 */
	public void loadData(KeyObj key);
	
	
	/**
	 * Effettua la cancellazione di tutte le eventuali
	 * chiamate di caricamenti dalla rete o di altra natura.
	 */
	public void cancelLoading();
}
