/*
 * Checks whether the in-memory gallery session is still usable, and saves or restores the
 * gallery's browsing state. saveState copies the provider's types, sort order, owner and mode into
 * a private SharedPreferences file. It lets GalleryManager add its own data to the same editor and
 * commits once. restoreState reads those keys back, reinitialises the provider, then lets
 * GalleryManager reload from the same preferences. Both use the application Context and the
 * provider singleton.
 */
package it.ixdevex.timcloud.gallery.provider;

import android.content.Context;
import android.content.SharedPreferences;

import it.ixdevex.timcloud.TIMCloudApplication;
import it.ixdevex.timcloud.gallery.util.GalleryManager;
import it.ixdevex.timcloud.gallery.util.GalleryUtils;
import it.ixdevex.timcloud.util.Utils;

public class GalleryIntegrityChecker {
	
	public static final String TAG = "ripristino";
	
	/**
	 * Effettua un controllo sullo stato del provider per verificare se 
	 * è possibile continuare ad utilizzarlo
	 * 
	 * @return
	 */
	public static int integrityCheck(){
		// The code comes unchanged from GalleryManager.checkMemorySession; this layer only logs
		// it.
		int result = check();
		
		Utils.log(TAG, " - integrityCheck() = " + result);
		return result;
	}
	
	private static int check(){
		return GalleryManager.getInstance().checkMemorySession();
	}
	
	
	//NOTA per salvare gli state preferenceserve fare un commit
	
	public static final String STATE_SHARED_PREFERENCES = "state_shared_preferences";
	/**
	 * Keys inside the STATE_SHARED_PREFERENCES file; saveState and restoreState must use the same
	 * names, or restored values come back null.
	 */
	public static final String STATE_ORIGINALTYPE = "state_originaltype"; 
	public static final String STATE_SPECIFICTYPE = "state_specifictype"; 
	public static final String STATE_ORDINAMENTO = "state_ordinamento"; 
	public static final String STATE_OWNERID = "state_ownerid"; 
	public static final String STATE_MODALITA = "state_modalita";
	
	public static void saveState(){
		Utils.log(TAG, " - saveState()");
		
		Context context = TIMCloudApplication.getApplicationCtx();
		SharedPreferences prefs = context.getSharedPreferences(STATE_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		
	    GalleryDataProvider galleryDataProvider = getDataProvider();
		
		String originalType = galleryDataProvider.getGalleryOriginalType();
		String specificType = galleryDataProvider.getGallerySpecificType();
		String ordinamento = galleryDataProvider.getOrdinamento();
		String ownerId = galleryDataProvider.getOwnerId();
		GalleryUtils.MODALITA modalita = galleryDataProvider.getModalita(); 
		// One editor gathers these fields and GalleryManager's data, so a single commit writes
		// them together.
		SharedPreferences.Editor editor = prefs.edit();
		
		Utils.log(TAG, " - saveState() originalType = " + originalType);
		editor.putString(STATE_ORIGINALTYPE, originalType);
		
		Utils.log(TAG, " - saveState() specificType = " + specificType);
		editor.putString(STATE_SPECIFICTYPE, specificType);
		
		Utils.log(TAG, " - saveState() ordinamento = " + ordinamento);
		editor.putString(STATE_ORDINAMENTO, ordinamento);
		
		Utils.log(TAG, " - saveState() ownerId = " + ownerId);
		editor.putString(STATE_OWNERID, ownerId);
		
		Utils.log(TAG, " - saveState() modalita = " + modalita.toString());
		editor.putString(STATE_MODALITA, modalita.toString());
		
		Utils.log(TAG, " - saveState(), salvataggio ");
		// Must run before commit, or GalleryManager's entries would stay in the uncommitted
		// editor.
		GalleryManager.getInstance().saveDataOnPersistence(editor);
		
		//NOTA!!! FORSE E' MEGLIO CHE IL COMMIT LO FACCIA CHI LO CHIAMA
		//PERCHE' POTREBBE ACCADERE CHE DEVO AGGIUNGERE DATI AL SALVATAGGIO
		editor.commit();
		
	}
	
	public static void restoreState(){
		Utils.log(TAG, " - restoreState()");
		Context context = TIMCloudApplication.getApplicationCtx();
		SharedPreferences prefs = context.getSharedPreferences(STATE_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		
	    GalleryDataProvider galleryDataProvider = getDataProvider();
		
		//Recuperiamo i dati
		String originalType = prefs.getString(STATE_ORIGINALTYPE, null);
		Utils.log(TAG, " - restoreState() originalType = " + originalType);
		String specificType = prefs.getString(STATE_SPECIFICTYPE, null);
		Utils.log(TAG, " - restoreState() specificType = " + specificType);
		String ordinamento = prefs.getString(STATE_ORDINAMENTO, null);
		Utils.log(TAG, " - restoreState() ordinamento = " + ordinamento);
		String ownerId = prefs.getString(STATE_OWNERID, null);
		Utils.log(TAG, " - restoreState() ownerId = " + ownerId);
		String strModalita = prefs.getString(STATE_MODALITA, null);
		Utils.log(TAG, " - restoreState() modalita = " + strModalita);
		// Every read defaults to null if saveState never ran. Enum.valueOf throws
		// NullPointerException on a null name and IllegalArgumentException on an unknown one, so a
		// prior saveState is required.
		GalleryUtils.MODALITA modalita = GalleryUtils.MODALITA.valueOf(strModalita);
		
		Utils.log(TAG, " - restoreState() inizializzo il provider");
		galleryDataProvider.initGalleryDataProvider(ownerId, ordinamento, specificType, modalita);
		
		GalleryManager.getInstance().loadDataFromPersistence(prefs);
	}
	
	
	
	/**
	 * Gets the provider singleton through the application Context, so no Activity is needed.
	 */
	private static GalleryDataProvider getDataProvider(){
		Context context = TIMCloudApplication.getApplicationCtx();
		GalleryDataProvider galleryDataProvider = GalleryDataProvider.getInstance(context);
		return galleryDataProvider;
		
	}
	


}
