package it.ixdevex.timcloud.util;

import android.content.Context;

import it.ixdevex.timcloud.R;

/**
 * Classe utilizzata per avere un punto centralizzato per aaccedere a delle risorse di testo strutturati/ variabili da usare nell'applicazione
 *
 */
public class ContextResources {
	
	/**
	 * Ids accepted by getString; each one maps to a single string resource.
	 */
	public static final int GENERIC_ERROR = 0;

	public static final int GENERIC_ERROR_NETWORK = 1;
	
	

	/**
	 * Metodo statico per ottenere la stringa selezionata per l'id di riferimento
	 * @param context
	 * @param id
	 * @return
	 */
	public static String getString(Context context,int id){
		// An id matching neither case leaves this null, and null is what the caller gets back.
		String result = null;
		switch (id) {
		case GENERIC_ERROR:
			result = context.getString(R.string.generic_action_error);
			break;
		case GENERIC_ERROR_NETWORK:
			result = context.getString(R.string.generic_action_errore_rete);
			break;
		}
		
		return result;
	}
	
}
