package it.ixdevex.timcloud.util;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.UserDataActivity;

/** Classe con alcuni metodi e costanti a supporto della gestione dei risultati */
public class ResultManagement {
    /** Id dell'offerta FREE_BASE. */
    public static final String ID_OFFERTA_FREE = "Free_Base";
    /** Id dell'offerta STORAGE_10GB. */
    public static final String ID_OFFERTA_10GB = "Premium";
    /** Id dell'offerta STORAGE_200GB. */
    public static final String ID_OFFERTA_200GB = "Premium_200GB";

    /** Tag di log. */
    public static final String TAG_CONTROLLO_STORAGE = "CONTROLLO_STORAGE";

	public static final String TAG_OFFERTE = "OFFERTE";


    /** Verifica l'id offerta per la visualizzare le offerta. 
     * @param idOfferta
     * @return boolean effettuato il controllo.
     */
    public static boolean checkIdOfferta(String idOfferta) {
    	// equals is called on the constants, so a null id is allowed and returns false like any
    	// unknown id.
    	return (ID_OFFERTA_200GB.equals(idOfferta)
    				|| ID_OFFERTA_10GB.equals(idOfferta) 
			  		|| ID_OFFERTA_FREE.equals(idOfferta)); 
		}

    
    /** Recupera la descrizione dell'offerta.
     * @param idOfferta
     * @param context
     * @return String descrizione offerta.
     */
    public static String setDescrizioneOfferta(String idOfferta, Context context) {
    	// A null or unknown id leaves the description null.
    	String descrizione = null;
    	Resources res = context.getResources();

    	if(ID_OFFERTA_200GB.equals(idOfferta))
    		descrizione = res.getString(R.string.offerta_storage_200gb);
			else if(ID_OFFERTA_10GB.equals(idOfferta))
				descrizione = res.getString(R.string.offerta_storage_10gb);
    		else if (ID_OFFERTA_FREE.equals(idOfferta))
    			descrizione = res.getString(R.string.offerta_storage_free);

    	return descrizione;
		}

    /** Recupera il titolo dell'offerta.
     * @param idOfferta
     * @param context
     * @return String titolo offerta.
     */
    public static String setTitoloOfferta(String idOfferta, Context context) {
    	// A null or unknown id leaves the title null.
    	String titolo = null;
    	Resources res = context.getResources();

    	if(ID_OFFERTA_200GB.equals(idOfferta))
    		titolo = res.getString(R.string.offerta_200gb_titolo);
    	else if(ID_OFFERTA_10GB.equals(idOfferta))
    		titolo = res.getString(R.string.offerta_10gb_titolo);
    	else if (ID_OFFERTA_FREE.equals(idOfferta))
    		titolo = res.getString(R.string.offerta_free_titolo);

    	return titolo;
    }

    /** Metodo di supporto per popolare le stringhe e la direzione immagine da visualizzare nella pagina di descrizione dell'offerta
     * 
     * @param context			l'istanza del context, solitamente l'activity in corso
     * @param idOfferta			l'id dell'offerta, si deve usare una delle costanti di riferimento all'interno di questa classe...
     * @param titolo			lo StringBuilder da accettare per il titolo della pagina
     * @param descrizione		lo StringBuilder da accettare per la descrizione della pagina
     * @param pageDisclaimer	lo StringBuilder da accettare per il link all'interno per il disclaimer sulla pagina
     * @param image				lo StringBuilder da accettare che conterrà la direzione drawable dell'immagine in riferimento al tipo pacchetto
     */
    public static void loadOfferDescPage(Context context, String idOfferta, StringBuilder titolo,
			StringBuilder descrizione, StringBuilder pageDisclaimer, StringBuilder image) {
			Resources res = context.getResources();

			// Appends rather than replaces, so callers should pass empty builders. An unknown id
			// leaves all four untouched. image receives the drawable resource id as decimal text.
			if(ResultManagement.ID_OFFERTA_200GB.equals(idOfferta)){
				titolo.append(res.getString(R.string.offerta_200gb_titolo));
				descrizione.append(res.getString(R.string.offerta_200gb_descrizione));
				image.append(R.drawable.premium_specchietto_200gb);
				pageDisclaimer.append("file:///android_asset/premium200.html");
			}else{
				if(ResultManagement.ID_OFFERTA_10GB.equals(idOfferta)){
					titolo.append(res.getString(R.string.offerta_10gb_titolo));
					descrizione.append(res.getString(R.string.offerta_10gb_descrizione));
					image.append(R.drawable.premium_specchietto);
					pageDisclaimer.append("file:///android_asset/premium10.html");
				}else{
					if(ResultManagement.ID_OFFERTA_FREE.equals(idOfferta)){
						titolo.append(res.getString(R.string.offerta_free_titolo));
						descrizione.append(res.getString(R.string.offerta_free_descrizione));
						image.append(R.drawable.free_specchietto);
						pageDisclaimer.append("file:///android_asset/free.html");				
					}
				}
			}
		}

    /** Metodo di supporto per verificare se, effettivamente, lo spazio sta per finire, controllando anche ulteriori informazioni tra cui la sua 
     * storia con dei controlli su dati precedenti
     * 
     * @param actualStorage		lo spazio usato correntemente
     * @param maxStorage		lo spazio totale di riferimento
     * @param oldStorage		lo spazio vecchio di riferimento, per valutare se quello corrente risulta essere migliorato
     * @param prefs				l'istanza delle preference per la sessione utente
     */    
    public static boolean checkStorage80ThresholdForMessage(String actualStorage, String maxStorage, String oldStorage,
			SharedPreferences prefs) {
    	boolean result = false;
    	Utils.log("###STORAGE: max" + maxStorage);
    	try {
    		// Both values are parsed before anything is stored, so unparsable input leaves the
    		// saved value alone and the empty catch returns false.
    		long old = Long.valueOf(oldStorage);
    		long tot = Long.valueOf(actualStorage);
    		// The current value becomes the next oldStorage before the comparison. A warning can
    		// therefore fire only on the call where usage grew; a repeat call with the same value
    		// returns false.
    		SharedPreferences.Editor ed = prefs.edit();
    		ed.putString("oldStorage", actualStorage);
    		ed.commit();
    		if (tot <= old) {
    			Utils.log(TAG_CONTROLLO_STORAGE, "Skippato messaggio per vecchia quota storage non incrementata.");
    		} else {    		
    			result = checkStorage80Threshold(actualStorage, maxStorage, prefs);
    		}
    	} catch (Exception e) {}
    	return result;    	
    }
    
    /** Metodo di supporto per verificare se lo spazio sta per finire
     * 
     * @param actualStorage		lo spazio usato correntemente
     * @param maxStorage		lo spazio totale di riferimento
     * @param prefs				l'istanza delle preference per la sessione utente    
     * */
    public static boolean checkStorage80Threshold(String actualStorage, String maxStorage, SharedPreferences prefs) {
		boolean result = false;
		Utils.log("###STORAGE: max" + maxStorage);
		try {
			long tot = Long.valueOf(actualStorage);
			long max = Long.valueOf(maxStorage);
			// Byte counts are converted to MB. Example: max 10737418240 and used 9663676416 give
			// 1024 MB free of 10240, i.e. 10%. maxInMB comes from long division, so any fraction
			// of a MB is dropped.
			float residuo = (max - tot) / (1024*1024f);
			float maxInMB = max / (1024*1024);
			float residuoPerc = residuo / maxInMB * 100;
			Utils.log("###STORAGE RESIDUO: residuo: " + residuo + " residuo percentuale: " + residuoPerc);
			// residuo % oltre l'80%
			if (residuoPerc < 20) {
				Utils.log(ResultManagement.TAG_CONTROLLO_STORAGE,"Siamo oltre l'80%.");
				result = true;
			}
		} catch (Exception e) {}
		return result;
	}
    
    /** 
	 * 
	 * concatena un'interfaccia con i metodi necessari a verificare se mostrare o meno un dialog
	 */
	public static interface ISessionCheck{
		/**
		 * Checked before the offers dialog is built, so nothing is shown on a destroyed activity.
		 */
		public boolean isDestroyed();
		/** setta la eventuale sessione attiva del servizio */
		public void setSession(boolean session);
	}
	
	/** 
	 * Classe per la convalida del messaggio relativo al riempimento spazio storage e l'eventuale avviso per la necessità di qualche offerta disponibile all'utente
	 */
	@SuppressLint("NewApi")
	public static class OfferteHandler extends Handler{
		
		/**
		 * init casts this same object to Context, so the implementer of ISessionCheck must also be
		 * a Context, or construction throws ClassCastException.
		 */
		private ISessionCheck activity = null;
		private boolean isTabletVersion = false;
		// accedo alla actionbar
		private ActionBar actionBar = null;
		//accedo alla tab della userdata
		private ActionBar.Tab tabProfile = null;
		private Context context;

		/** Questo costruttore accoglie l'istanza dell'activity
		 * L'activity dovrà rifarsi all'interfaccia ISessionCheck per consentire di settare se il messaggio non risulta più in uso dalla sessione corrente
		 * */
		public OfferteHandler(ISessionCheck activity) {
			init(activity);
		}
		
		/** Questo costruttore accoglie l'istanza del chiamato
		 * L'activity dovrà rifarsi all'interfaccia ISessionCheck per consentire di settare se il messaggio non risulta più in uso dalla sessione corrente
		 * Accoglie anche l'istanza della actionbar con la tab del profilo, da usare per la tablet version!!!
		 * */
		public OfferteHandler(ISessionCheck activity, ActionBar actionBar, ActionBar.Tab tabProfile) {
			init(activity);
			this.actionBar = actionBar;
			this.tabProfile = tabProfile;
			isTabletVersion = true;
		}
		
		private void init(ISessionCheck activity){
			this.activity = activity;
			this.context = (Context)this.activity;
		}

		
		/**
		 * The handler uses the no-argument Handler constructor, so it runs on the looper of the
		 * thread that built it. Build it on the UI thread so the dialog can be shown.
		 */
		@Override
		public void handleMessage(Message msg) {
			// Dispatch uses arg1, not what. Values other than 0, 1 and 1000 are ignored silently.
			switch (msg.arg1) {
			// errore nella ricezione offerte
			case 0:
				Utils.log(ResultManagement.TAG_OFFERTE, "Errore nella ricezione offerte, non mostro nessun messaggio");
				break;

			// offerte disponibili
			case 1:
				// Only arg1 equal to 1 produces anything visible, and only while a context exists
				// and the activity is not destroyed.
				if (context!=null && !activity.isDestroyed()){					
					Utils.log(ResultManagement.TAG_OFFERTE, "Offerte disponibili per l'utente.");
					//mostra dialog superamento soglia
					showMessage();
				}
				break;
			// nessuna offerta disponibile
			case 1000:
				Utils.log(ResultManagement.TAG_OFFERTE, "Non ci sono offerte disponibili per l'utente, non mostro nessun messaggio");
				break;
			}

		}
		
		// Eventuale message box per la richiesta di pagina info
		private void showMessage() {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setTitle("Attenzione")
			.setMessage(R.string.spazio_in_esaurimento_offerte_ok)
			.setCancelable(true)
			.setPositiveButton("Info",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					// Both buttons set the session flag before acting, so the implementer is told
					// the message was handled whichever button was chosen.
					activity.setSession(true);
					if(isTabletVersion){
						actionBar.selectTab(tabProfile);
					}
					else {
						Intent i = new Intent(context, UserDataActivity.class);
						context.startActivity(i);
					}
				}
			});
			builder.setNegativeButton("Annulla",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, final int id) {
					activity.setSession(true);
					dialog.cancel();
				}
			});
			builder.show();
		}


	}
	
}
