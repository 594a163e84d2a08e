package it.ixdevex.timcloud.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;

import it.ixdevex.timcloud.TabApp;
import it.ixdevex.timcloud.beans.ContactElem;
import it.ixdevex.timcloud.beans.MinContactElem;
import it.ixdevex.timcloud.beans.MinContactElemData;
import it.ixdevex.timcloud.beans.NotificheContactElem;
import it.ixdevex.timcloud.contact.ContactDbAdapter;
import it.ixdevex.timcloud.contact.ContactService;
import it.ixdevex.timcloud.contact.IContactService;
import it.ixdevex.timcloud.fragment.FriendsFragment;
import it.ixdevex.timcloud.tablet.Friend;
import it.ixdevex.timcloud.tablet.TIMCloudActivity;
import it.ixdevex.timcloud.task.GetFriendsTask;
import it.ixdevex.timcloud.task.ImportRubricaTask2;
import it.ixdevex.timcloud.uploader.memorymanagement.TimCloudBitmapFactory;
import it.ixdevex.timcloud.util.NetworkTypeConnection;
import it.ixdevex.timcloud.util.Utils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Singleton principale per la gestione degli amici e delle notifiche dell'utente
 * @see it.ixdevex.timcloud.contact.ContactService
 */
@SuppressLint("NewApi")
public final class ContactSingleton {

	//fragment e service per cui lo stesso singleton e' usato
	private FriendsFragment fragment = null;
	
	/**
	 * Host set by the Friend overload of setContext; both loadInitialData overloads clear it, so
	 * later host checks fall through to the service or activity contexts.
	 */
	private Friend friend = null; //usabile solo con l'app del Tablet
	
	/**
	 * Host set by the ContactService overload of setContext; no method in this class resets it, so
	 * once set it keeps winning the host checks that come after fragment and friend.
	 */
	private ContactService service = null;
	
	/**
	 * Set only by loadInitialData(TabApp) and cleared by the TIMCloudActivity overload; when
	 * present its updateNewNotificheNumber is called each time the notification list is validated,
	 * and it is the last-resort context in initData, createData and getContact.
	 */
	private TabApp contextTB = null;
	
	/**
	 * Set by loadInitialData(TIMCloudActivity); the TabApp overload does not clear it, so after
	 * both overloads have run, initData and createData still prefer this activity over contextTB.
	 */
	private TIMCloudActivity contextTablet = null; //usabile solo con l'app del Tablet
	
	/**
	 * Fallback context used only by initDataFromCache and createDataFromCache when no other host
	 * is set; it must be provided through setWidgetContext before a cache load without hosts.
	 */
	private Context widgetContext = null;
	
	/**
	 * Last GetFriendsTask started by initData; cancelInitData cancels it while isUpdatingData is
	 * still true.
	 */
	private GetFriendsTask task = null;
	
	//tiene traccia se e' running l'import della rubrica
	private boolean importRubricaRunning = false;
	
	//lista degli amici
	private ArrayList<ContactElem> data = new ArrayList<ContactElem>();
	
	//notifiche visualizzate 
	private ArrayList<NotificheContactElem> notifiche = new ArrayList<NotificheContactElem>();
	
	//MAX Potential FRIENDS (status R)
	private int MAX_NOTIF_R = 60;
	
	//MAX FRIEND REQUESTS (status Q)
	private int MAX_NOTIF_Q = 20;
	
	//MAX FRIEND PENDING (status P)
	private int MAX_NOTIF_P = 20;
	
	//singleton
	private static volatile ContactSingleton instance = null;
	
	//indica che il flag per forzare il reset degli ignored e' attivato - solo per uso interno
	private boolean forceResetIgnored = false;
	
	//servizio remoto
	private IContactService remoteService;
	
	//db
	private ContactDbAdapter contactDbAdapter;
	
	//indica se la lista di contatti visualizzata deve essere aggiornata
	private boolean isFriendsListToUpdate = false;
	
	//indica il primo accesso al singleton
	private boolean firstAccess = false;
	
	//indicano che nella lista gli elementi sono stati validati
	private boolean validatedData = false;
	/**
	 * Set true whenever createData or createDataFromCache replaces the notification list; setting
	 * it true also refreshes the TabApp notification counter, see setValidatedNotif.
	 */
	private boolean validatedNotif = false;
	
	//indica se il thread per l'aggiornamento dei dati relativi agli amici sta' aggiornando
	private boolean isUpdatingData = false;
	
	//indica che bisogna forzare l'aggiornamento della cache
	private boolean forceUpdateCache = false;

	/**
	 * Private so that getInstance is the only place an instance is built.
	 */
	private ContactSingleton(){
		
		
	}
	
	/**
	 * The first call builds the instance and primes its flags; every later call only refreshes
	 * importRubricaRunning from ImportRubricaTask2, so that snapshot is only as fresh as the last
	 * getInstance call.
	 */
	public static synchronized ContactSingleton getInstance(){
		

		if(instance == null) {
			//non esiste nessuna istanza di ContactSingleton nel sistema
			synchronized(ContactSingleton.class) {
				
				instance = new ContactSingleton();
				
				Utils.log("ContactSingleton New Instance");
				
				// On a fresh instance remoteService is still null, so this sets only the local
				// flag; it makes the first setContext or loadInitialData go to the server instead
				// of the cache.
				instance.setForceUpdateCache(true);
				
				instance.importRubricaRunning = ImportRubricaTask2.isRunning();
				
				instance.setUpdatingData(false);
				
				instance.setFriendsListToUpdate(false);
				
				// firstAccess is only read and written through its accessors; nothing else in this
				// class changes it after this point.
				instance.firstAccess = true;
				
				instance.setValidatedData(false);
				
				instance.setValidatedNotif(false);
				
			}
		
		} else {
			//esiste un'istanza - aggiorna solo lo stato relativo all'importazione della rubrica
			instance.importRubricaRunning = ImportRubricaTask2.isRunning();
		}

		return instance;
        
    }
	
	/**
	 * Empties both lists in place, so references already handed out by getData or getNotichiche
	 * become empty too; the validated flags are left as they are.
	 */
	public void clearContactsCache(){
		synchronized(data){
			data.clear();
		}
		
		synchronized(notifiche){
			notifiche.clear();
		}
	}
	
	//ritorna la lista degli amici
	public ArrayList<ContactElem> getData(){
		
		// Returns the live list, not a copy; a caller keeps the same object until createData,
		// createDataFromCache or updateDataById swaps the field.
		synchronized(data){
			return data;
		}
		
	}

	//deve forzare l'aggiornamento della lista di amici del fragment
	public void forceUpdateFriendsList() {
		// The fragment check and the friend check are independent; the trailing else binds only to
		// the friend condition, so the service's receivedItems runs whenever the friend test
		// fails, even if the fragment branch already redrew. Example: fragment visible, friend
		// null, service set, then both fragment.setListViewData and service.receivedItems run.
		if(fragment != null && fragment.isFFVisible()){
	        //sono nel tab Friends
			if(isFriendsListToUpdate()){
				//bisogna aggiornare la lista di amici
				Utils.log("ContactSingleton: forceUpdateFriendsList-> fragment <> NULL");
				// A redraw needs both an idle address-book import and a list that some rebuild has
				// marked validated; otherwise the flag stays set and the redraw waits for a later
				// call.
				if(!ImportRubricaTask2.isRunning() && isValidatedData()){
					fragment.setListViewData(true);
				}
			}	
		}
		
		if(friend != null && friend.isFFVisible() && isFriendsListToUpdate()){
	        //sono nel tab Friends e bisogna aggiornare la lista di amici
			Utils.log("ContactSingleton: forceUpdateFriendsList-> fragment <> NULL");
			if(!ImportRubricaTask2.isRunning() && isValidatedData()){
				friend.setListViewData(true);
			}
		} 
		
		else if(service != null){
			Utils.log("ContactSingleton: forceUpdateFriendsList-> fragment IS NULL...try service");
			service.receivedItems();
		}
		
	}
	
	//imposta il fragment e il servizio remoto
	public void setContext(FriendsFragment context,IContactService svc){
		
		// Attaching a fragment does not clear friend, service or the activity contexts, so the
		// host checks elsewhere see fragment first but keep the others as fallbacks.
		this.fragment = context;
		this.remoteService = svc;
		
		Utils.log("FriendsActivity setContext");
		
		try{
			//apro il db
			if((contactDbAdapter == null) || (!contactDbAdapter.isDbOpen())){
				// The adapter is rebuilt only when missing or closed; getActivity returns null on
				// a detached fragment, and the resulting exception lands in the outer catch, which
				// closes the database.
				contactDbAdapter = new ContactDbAdapter(fragment.getActivity().getApplicationContext());
				openDB();
			}	
			
			// A resetIgnored call made while no remote service was bound leaves this flag set; now
			// that svc is stored, the reset is retried here.
			if(isForceResetIgnored()){
				//reset degli Ignored
				try{
					resetIgnored();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}  
			
			// isForceUpdateCache checks the local flag first and then asks the remote service, so
			// a flag set by another process still forces a server load.
			if(isForceUpdateCache()){
				//la cache deve essere aggiornata
				Utils.log("CACHE must be Updated");
				Utils.log("FriendsFragment setContext CACHE must be Updated");
				
				try{
					// true is passed on to GetFriendsTask as its forceUpdateList argument; if
					// starting the task throws, the cache is loaded instead and the list redrawn
					// directly.
					initData(true);
				}catch (Exception e) {
					e.printStackTrace();
					
					//prendo i dati dalla cache
					initDataFromCache();
					
					// The redraw runs on the calling thread here, unlike the posted redraws in
					// initDataFromCache, so this path assumes setContext is called from the UI
					// thread.
					if(fragment != null && fragment.isFFVisible() && !ImportRubricaTask2.isRunning() && isValidatedData()){
				        //aggiorno la lista
						fragment.setListViewData(true);
				        
					}
					
				}
				
				
			} else {
				Utils.log("USE Contacts Data in CACHE");
				Utils.log("FriendsFragment setContext USE data in CACHE");
				//dalla cache recupero i dati sugli amici
				initDataFromCache();
			}
			
		} catch (Exception e) {
			// Any failure above, including one from openDB or initDataFromCache, closes the
			// adapter; the next method that needs it reopens it because they all test isDbOpen
			// first.
			e.printStackTrace();
			if((contactDbAdapter != null) && (contactDbAdapter.isDbOpen())){
				contactDbAdapter.close();
			}
		}
		
	}
	
	/**
	 * Same sequence as the fragment overload, with the tablet Friend as the host for context and
	 * redraws.
	 */
	public void setContext(Friend context,IContactService svc){
		
		this.friend = context;
		this.remoteService = svc;
		
		Utils.log("FriendsActivity setContext");
		
		try{
			//apro il db
			if((contactDbAdapter == null) || (!contactDbAdapter.isDbOpen())){
				contactDbAdapter = new ContactDbAdapter(friend.getActivity().getApplicationContext());
				openDB();
			}	
			
			if(isForceResetIgnored()){
				//reset degli Ignored
				try{
					resetIgnored();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}  
			
			if(isForceUpdateCache()){
				//la cache deve essere aggiornata
				Utils.log("CACHE must be Updated");
				Utils.log("FriendsFragment setContext CACHE must be Updated");
				
				try{
					initData(true);
				}catch (Exception e) {
					e.printStackTrace();
					
					//prendo i dati dalla cache
					initDataFromCache();
					
					if(friend != null && friend.isFFVisible() && !ImportRubricaTask2.isRunning() && isValidatedData()){
				        //aggiorno la lista
						friend.setListViewData(true);
				        
					}
					
				}
				
				
			} else {
				Utils.log("USE Contacts Data in CACHE");
				Utils.log("FriendsFragment setContext USE data in CACHE");
				//dalla cache recupero i dati sugli amici
				initDataFromCache();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			if((contactDbAdapter != null) && (contactDbAdapter.isDbOpen())){
				contactDbAdapter.close();
			}
		}
		
	}
	
	
	//dal service chiamo questo metodo per impostare il service remoto
	public void setContext(ContactService context,IContactService svc){
		
		// Unlike the fragment overloads, a failure of initData here is not followed by a cache
		// load; it goes to the outer catch and only closes the database.
		this.service = context;
		this.remoteService = svc;
		
		Utils.log("ContactService setContext");
		
		try{
			//apro il db
			if((contactDbAdapter == null) || (!contactDbAdapter.isDbOpen())){
				contactDbAdapter = new ContactDbAdapter(context.getApplicationContext());
				openDB();
			}
			
			if(isForceResetIgnored()){
				//reset degli Ignored
				try{
					resetIgnored();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if(isForceUpdateCache()){
				//la cache deve essere aggiornata
				Utils.log("CACHE must be Updated");
				// false means GetFriendsTask is not asked to force a list update when started from
				// the service.
				initData(false);
			} else {
				
				Utils.log("USE Contacts Data in CACHE");
				
				//dalla cache recupero i dati sugli amici
				initDataFromCache();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			if((contactDbAdapter != null) && (contactDbAdapter.isDbOpen())){
				contactDbAdapter.close();
			}
		}
		
	}
	

	//dal tabapp chiamo questo metodo per impostare il service remoto 
	public void loadInitialData(TabApp context,IContactService svc){
		//utilizzato nel caso delle activity
		
		this.fragment = null;
		
		this.friend = null;
		
		this.contextTB = context;
		
		this.remoteService = svc;
		try{
			// When no service binding was passed in, one is started and the current remote
			// reference is read back; everything below tolerates a null remoteService only where
			// it checks for it.
			if(svc == null){
				//il servizio remoto non e' ancora inizializzato
				context.bindService();
				this.remoteService = context.getRemoteService();
			}
			
			Utils.log("ContactSingleton - loadInitialData");
			
			//apro il db se ancora non lo e'
			if((contactDbAdapter == null) || (!contactDbAdapter.isDbOpen())){
				contactDbAdapter = new ContactDbAdapter(context.getApplicationContext());
				openDB();
			}
			
			//devo capire se usare i dati in cache
			String existCache = contactDbAdapter.getPreference("existsCache");
			// The cache is used only when the existsCache preference has been written (createData
			// writes it after a successful cache rewrite) and no forced update is pending.
			if((existCache != null) && (!isForceUpdateCache())){
				Utils.log("USE Contacts Data in CACHE");
				Utils.log("ContactSingleton - loadInitialData  from Cache");
				//devo usare i dati amici dalla cache
				initDataFromCache();
				
			} else{
				Utils.log("update CACHE from remote server");
				Utils.log("ContactSingleton - loadInitialData  from remote server");
				//chiedo al server la lista aggiornata degli amici
				initData(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if((contactDbAdapter != null) && (contactDbAdapter.isDbOpen())){
				contactDbAdapter.close();
			}
		}

	}
	
	//caricamento iniziale dei dati
	public void loadInitialData(TIMCloudActivity context,IContactService svc){
		//utilizzato nel caso delle activity

		this.fragment = null;
		
		this.friend = null;
		
		// Clearing contextTB stops the TabApp notification counter refresh and makes contextTablet
		// the host, since fragment and friend are cleared too.
		this.contextTB = null;
		
		this.contextTablet = context;
		
		this.remoteService = svc;
		try{
			if(svc == null){
				//il servizio remoto non e' ancora inizializzato
				context.bindService();
				this.remoteService = context.getRemoteService();
			}
			
			Utils.log("ContactSingleton - loadInitialData");
			
			//apro il db se ancora non lo e'
			if((contactDbAdapter == null) || (!contactDbAdapter.isDbOpen())){
				contactDbAdapter = new ContactDbAdapter(context.getApplicationContext());
				openDB();
			}
			
			//devo capire se usare i dati in cache
			String existCache = contactDbAdapter.getPreference("existsCache");
			if((existCache != null) && (!isForceUpdateCache())){
				Utils.log("USE Contacts Data in CACHE");
				Utils.log("ContactSingleton - loadInitialData  from Cache");
				//devo usare i dati amici dalla cache
				initDataFromCache();
				
			} else{
				Utils.log("update CACHE from remote server");
				Utils.log("ContactSingleton - loadInitialData  from remote server");
				//chiedo al server la lista aggiornata degli amici
				initData(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if((contactDbAdapter != null) && (contactDbAdapter.isDbOpen())){
				contactDbAdapter.close();
			}
		}

	}
	
	//inizializza i dati 
	public void initData(boolean forceUpdateList){
		
		Utils.log("ContactSingleton - initData");
		
		//chiamo il server ed aggiorno la cache
		if(!instance.isUpdatingData()){
			//non c'e' un thread di update in esecuzione
			
			Utils.log("ContactSingleton - initData - isUpdatingData is False, proceed with GetFriendsTask");
			
			//verifico se sono connesso
		    NetworkTypeConnection ntc = new NetworkTypeConnection();
		    
			// A fragment that is hidden or has updates disabled (see notifyFFError) is skipped,
			// and the chain falls through to friend, service, contextTablet and finally contextTB.
			// Example: a hidden fragment with service set starts the task from the service
			// context.
			if((fragment != null) && (fragment.isFFVisible()) && (!fragment.isDisableUpdate())){
				//l'update mi e' permesso - controllo connessione
			    ntc.setContext(fragment.getActivity());
			    // When offline no task starts, isUpdatingData stays false and no callback follows,
			    // so the displayed list stays as it was.
			    if(ntc.isConnected()){
			    	
			    	instance.setUpdatingData(true);
			    	
			    	Utils.log("ContactSingleton - initData calling GetFriendsTask from FriendsActivity");
			    	
			    	// The task gets the application context, not the activity, so it does not hold
			    	// the fragment's activity.
			    	GetFriendsTask getFriendsTask = new GetFriendsTask(fragment.getActivity().getApplicationContext(),null,forceUpdateList);
			    	getFriendsTask.execute();
			    	
			    	task = getFriendsTask;
			    	
			    }
				
			}
			
			else if((friend != null) && (friend.isFFVisible())){
				
				//controllo connessione
			    ntc.setContext(friend.getActivity());
			    if(ntc.isConnected()){
			    	
			    	instance.setUpdatingData(true);
			    	
			    	Utils.log("ContactSingleton - initData calling GetFriendsTask from Friend in tablet");
			    	
			    	GetFriendsTask getFriendsTask = new GetFriendsTask(friend.getActivity().getApplicationContext(),null,forceUpdateList);
			    	getFriendsTask.execute();
			    	
			    	task = getFriendsTask;
			    	
			    }
				
			} 
			
			else if(service != null){
				//il dato e' stato creato dal ContactService
				
				ntc.setContext(service);
			    if(ntc.isConnected()){
			    	
			    	instance.setUpdatingData(true);
			    	
			    	Utils.log("ContactSingleton - initData calling GetFriendsTask from Service");
			    	
			    	GetFriendsTask getFriendsTask = new GetFriendsTask(service.getApplicationContext(),null,forceUpdateList);
			    	getFriendsTask.execute();
			    	
			    	task = getFriendsTask;
			    	
			    }
			} else if(contextTablet != null) {
			    
			    ntc.setContext(contextTablet);
			    if(ntc.isConnected()){
			    	instance.setUpdatingData(true);
			    	
			    	Utils.log("ContactSingleton - initData calling GetFriendsTask from TABAPP");
			    	
			    	GetFriendsTask getFriendsTask = new GetFriendsTask(contextTablet.getApplicationContext(),null,forceUpdateList);
			    	getFriendsTask.execute();
			    	
			    	task = getFriendsTask;
			    
			    }
			    
			} else {
			    
			    // The last branch assumes contextTB is set when no other host is; it is the only
			    // host checked without a null test.
			    ntc.setContext(contextTB);
			    if(ntc.isConnected()){
			    	
			    	instance.setUpdatingData(true);
			    	
			    	Utils.log("ContactSingleton - initData calling GetFriendsTask from TABAPP");
					
			    	GetFriendsTask getFriendsTask = new GetFriendsTask(contextTB.getApplicationContext(),null,forceUpdateList);
			    	getFriendsTask.execute();
			    	
			    	task = getFriendsTask;
			    
			    }
			    
			}
			
		} else {
			//un altro thread di update e' gia' in esecuzione - uso i dati gia' presenti
			Utils.log("ContactSingleton - initData not available...use CACHE");
			// With a task already running, the current list is redrawn from what is already held,
			// on the calling thread, provided it has been validated and no import runs.
			if((fragment != null) && (fragment.isFFVisible()) && (isValidatedData()) && (!ImportRubricaTask2.isRunning())){
				//aggiorno la lista
				fragment.setListViewData(true);
			}else if((friend != null) && (friend.isFFVisible()) && (isValidatedData()) && (!ImportRubricaTask2.isRunning())){
				//aggiorno la lista
				friend.setListViewData(true);
			}
			
		}
	}
	
	/**
	 * Cancels only when a task exists and the update flag is still true; isUpdatingData is not
	 * reset here.
	 */
	public void cancelInitData(){
		Utils.log("ContactSingleton - cancelInitData");
		
		//annullo l'update dati amici
		synchronized(Boolean.valueOf(instance.isUpdatingData())){
			if(task != null){
				if(instance.isUpdatingData()){
					// cancel(true) lets the running task be interrupted.
					task.cancel(true);
				}
			}	
		}
		

	}
	
	//inizializza i dati recuperandoli dalla cache
	public void initDataFromCache(){
		
		Utils.log("ContactSingleton - initDataFromCache");
		
		try{
			//apro il db se ancora non lo e'
			if((contactDbAdapter == null) || (!contactDbAdapter.isDbOpen())){
				// When the adapter must be reopened here, the service context is used if present,
				// otherwise widgetContext; fragment and activity contexts are not considered.
				if(service != null){
					contactDbAdapter = new ContactDbAdapter(this.service.getApplicationContext());
				} else {
					contactDbAdapter = new ContactDbAdapter(this.widgetContext);
				}
				
				openDB();
			}
			
			// loadContactsFromCache swallows its own errors and returns what it read, so
			// createDataFromCache always gets a list, possibly empty.
			List<MinContactElem> elems = loadContactsFromCache();
			
			//carica la lista dei contatti
			createDataFromCache(elems);
			
			Utils.log("ContactSingleton - initDataFromCache size="+elems.size());
		} catch(Exception e){
			
			//aggiorno la lista
			if((fragment != null) && (fragment.isFFVisible()) && (isValidatedData())){
				Runnable runSetListVuota = new Runnable() {
					
					@Override
					public void run() {
						fragment.setListViewData(true);
					}
				};
				
				fragment.getActivity().runOnUiThread(runSetListVuota);
			} else if((friend != null) && (friend.isFFVisible()) && (isValidatedData())){
				Runnable runSetListVuota = new Runnable() {
					
					@Override
					public void run() {
						friend.setListViewData(true);
					}
				};
				
				friend.getActivity().runOnUiThread(runSetListVuota);
			}
			
			Utils.log(">> errore e:"+e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true when fetchCacheContact finds no row matching the whole tuple of id, phone,
	 * status, user status, photo URL and name, so a changed field counts the same as a new
	 * contact.
	 */
	public boolean checkCacheFriendsUpdated(String id, String phone, String stato, String status, String photoUrl, String nome){
		
		Utils.log("ContactSingleton - checkCacheFriendsUpdated");
		
		boolean changed = false;
		
		Utils.log("CHECK FRIENDS: inserted row in tmpcachetable: id="+id+",phone="+phone+",stato="+stato+",us_stato="+status+",photoUrl="+photoUrl+",nome="+nome);
		
		// Uses the local adapter directly, so it must already be open; createData opens it before
		// calling this.
		if(!(contactDbAdapter.fetchCacheContact(id, phone, stato, status, photoUrl, nome))){
			//non c'e' nessuna row che fa riferimento a questo contatto - quindi e' un nuovo amico
			Utils.log("CHECK FRIENDS: inserito un nuovo amico in TMPCACHE");
			changed = true;
		} else {
			Utils.log("CHECK FRIENDS: inserito un vecchio amico in TMPCACHE");
		}
		
		return changed;
	}
	
	//recupero i contatti dalla cache
	public List<MinContactElem> loadContactsFromCache(){
		
		// Reads the cache table row by row into plain MinContactElem values and attaches each
		// one's new-notification flag from the notification table.
		Utils.log("ContactSingleton - loadContactsFromCache");
		
		Cursor cur = null,notif = null;
		
		List<MinContactElem> elemsCached = new ArrayList<MinContactElem>();
		
		try{
			
			//apro il db solo se ancora non lo e'
			if((contactDbAdapter == null) || (!contactDbAdapter.isDbOpen())){
				// This reopen uses the service context with no fallback; without a service the
				// exception is caught below and an empty list is returned.
				contactDbAdapter = new ContactDbAdapter(service.getApplicationContext());
				
				openDB();
			}
			
			//recupero tutti i contatti presenti in cache
			cur = fetchAllCachedContacts();
			
			if(cur != null){
				// Only the first row seen for each CONTACT_ID is kept. Example: two rows with id 7
				// and different status give one element carrying the first row's values.
				HashMap<String,String> idMap = new HashMap<String, String>();
				
	    		while (cur.moveToNext()) {	
    				//mi evito di inserire dei duplicati
    				
    				String id = cur.getString(cur.getColumnIndex("CONTACT_ID"));
    				
    				if(!idMap.containsKey(id)){
    					idMap.put(id, id);
    					
    					//recupero i valori delle colonne del contatto
    					String phone = cur.getString(cur.getColumnIndex("PHONE_NUMBER_NORMALIZED"));
    					String stato = cur.getString(cur.getColumnIndex("STATO"));
    					String userStatus = cur.getString(cur.getColumnIndex("USER_STATUS"));
    					String nome = cur.getString(cur.getColumnIndex("NOME"));
    					String photoUrl = cur.getString(cur.getColumnIndex("PHOTOURL"));
    					
    					Utils.log("RETRIEVED from CACHE: phone: "+phone+" id="+id+" nome: "+nome+" stato: "+stato);
    					
    					MinContactElem newElem = new MinContactElem();
    					newElem.setIdUser(id);
    					newElem.setPhoneNr(phone);
    					newElem.setNome(nome);
    					newElem.setStato(stato);
    					newElem.setUserStatus(userStatus);
    					newElem.setFotoUtenteUrl(photoUrl);                                                     
    					
    					//recupero i dati relativi alle notifiche
    					notif = fetchNotifica(phone);
    					
    					boolean isNewNotif = false;
    		    		
    		    		if((notif != null) && (notif.getCount()>0)){
    		    			//ho una notifica
    		    			String newNotif = notif.getString(notif.getColumnIndex("NEW_NOTIF"));
    		    			
    		    			Utils.log("NOTIFICA from CACHE: phone: "+phone+" nome: "+nome+" stato: "+newNotif);
    		    			
    		    			// Only a stored value equal to Y, in any case, marks the contact as a
    		    			// new notification; any other value or a missing row leaves it false.
    		    			if((newNotif.equalsIgnoreCase("Y"))){
    		    				//e' una nuova notifica
    		    				isNewNotif = true;
    		    			
    		    			} else {
    		    				//non e' una nuova notifica
    		    				isNewNotif = false;
    		    			
    		    			}
    					}
    					
    					if(notif != null){
    						notif.close();
    					}
    					
    					newElem.setIsNewNotif(isNewNotif);
    					
    					elemsCached.add(newElem);
    				}
	    		}
			}
			
			Utils.log("Retrieved "+elemsCached.size()+" contacts from CACHE");
						
		} catch(Exception e){
			
			//aggiorno la lista
			if((fragment != null) && (fragment.isFFVisible()) && (isValidatedData())){
				
				Runnable runSetListVuota = new Runnable() {
					
					@Override
					public void run() {
						fragment.setListViewData(true);
					}
				};
				fragment.getActivity().runOnUiThread(runSetListVuota);
			} 
			
			if((friend != null) && (friend.isFFVisible()) && (isValidatedData())){
				
				Runnable runSetListVuota = new Runnable() {
					
					@Override
					public void run() {
						friend.setListViewData(true);
					}
				};
				friend.getActivity().runOnUiThread(runSetListVuota);
			} 
			
			Utils.log(">> errore e:"+e);
			e.printStackTrace();
		}
		finally{
			if(cur != null){
				if(!cur.isClosed()){
					cur.close();
				}
				
			}
			
			if(notif != null){
				if(!notif.isClosed()){
					notif.close();
				}
				
			}
		}
		
		return elemsCached;
		
	}
	
	//crea le liste di amici e notifiche a partire dai dati ricevuti dal server
	//newData - lista di contatti
	//ctx - contesto usato per aprire il db
	public void createData(List<MinContactElem> newData,Context ctx) {
		
		Utils.log("ContactSingleton - createData");
		
		ArrayList<ContactElem> dataTmp = new ArrayList<ContactElem>();
		ArrayList<NotificheContactElem> notificheTmp = new ArrayList<NotificheContactElem>();
		
		List<String> ids_names = new ArrayList<String>();
		
		//indica se la lista degli amici e' cambiata (nuovi elementi oppure elementi modificati)
		boolean recreateCacheTable = false;
		
		//mi serve per capire se sono andato in errore
		boolean errorCreateData = false;
		
		// prevCount is the size of the current friends list, used later to detect a change in
		// count.
		int prevCount = 0;
		
		synchronized(data){
			prevCount = data.size();
		}
		
		// An empty previous list is mapped to -1 so that a rebuild with zero friends still counts
		// as changed. Example: 0 before and 0 now gives 0 != -1, so recreateCacheTable becomes
		// true and the empty list is stored and validated.
		if(prevCount == 0){
			prevCount = -1;
		}
		
		try {
			
			Utils.log("ContactSingleton - createData , sizeTotale="+newData.size());
			
			//apro il db se ancora non lo e'
			if((contactDbAdapter == null) || (!contactDbAdapter.isDbOpen())){
				contactDbAdapter = new ContactDbAdapter(ctx);
				openDB();
			}
			
			// Per-status counters: match (R), requests (Q) and pending (P) enforce the caps, and
			// all four are sent to the remote service through updateCounters.
			int notifiche_match = 0;
			int notifiche_richieste = 0;
			int notifiche_pending = 0;
			int notifiche_amici = 0;
				
				// The exceeded flags are reset on the fragment only; other hosts get no signal
				// when a cap is hit.
				if(fragment != null){
					fragment.setMax_notifiche_exceeded(false);
					fragment.setMax_richieste_amicizia_exceeded(false);	
				}
				
				// The temporary cache table is emptied first, since every accepted contact of this
				// run is inserted into it and later copied over the main cache.
				eraseTableTmpCache();
				
				markIncoming:
				for(int i =0; i<newData.size(); i++){
					
					String currStato = newData.get(i).getStato();
					
					boolean elementToElaborate = true;
					
					// Caps are checked before getContact, using counts of elements already
					// accepted. Example: once 60 R elements have been kept, every later R element
					// is skipped and the fragment is told the cap was exceeded.
					if(currStato.equalsIgnoreCase("R")){
						//match
						if(notifiche_match>=MAX_NOTIF_R){
							elementToElaborate = false;
							
							if(fragment != null){
								fragment.setMax_notifiche_exceeded(true);	
							}
							
						}
						
					} else if(currStato.equalsIgnoreCase("Q")){
						//richieste
						if(notifiche_richieste>=MAX_NOTIF_Q){
							elementToElaborate = false;
							
							if(fragment != null){
								fragment.setMax_richieste_amicizia_exceeded(true);	
							}
							
						}
					}
					
					else if(currStato.equalsIgnoreCase("P")){
						//pending
						if(notifiche_pending>=MAX_NOTIF_P){
							// Pending elements beyond MAX_NOTIF_P are skipped too, without any
							// flag on the fragment.
							elementToElaborate = false;
						}
					}
					
					Utils.log("createData: Gruppo="+currStato+" elementToElaborate="+elementToElaborate);
					
					if(!elementToElaborate){
						//scarto questo elemento
						Utils.log("createData: elemento scartato - gruppo "+currStato);
						continue markIncoming;
					}
				
					MinContactElem nr = newData.get(i);
					// getContact returns null for contacts to drop (unknown status, R not in the
					// address book, ignored R, or no name), and those leave no trace in lists,
					// counters or cache; it may also throw, which ends the whole rebuild in the
					// outer catch.
					final MinContactElemData newElem = getContact(nr);
					
					if(newElem != null){
						//contatto valido
						
						if(newData.get(i).getStato().equalsIgnoreCase("A")){
							//il contatto e' un amico
							
							if(fragment != null){
								
								// run() is invoked directly, not posted, so each ContactElem is
								// built on the calling thread and added to dataTmp in input order.
								Runnable runSetData = new Runnable() {
									
									@Override
									public void run() {
										final ContactElem friend = new ContactElem(fragment.getActivity().getApplicationContext());
										friend.setData(newElem.getNome(), newElem.getDesc(), newElem.getNrTel(),
												newElem.getIdUser(), newElem.getUserStatus(),newElem.getPhotoUrl());
										
										//inserisco i dati sulla Lista delle circles e sui likes
										friend.setCircleList(newElem.getCircleList());
										friend.setLikeCount(newElem.getLikeCount());
										friend.setNotLikeCount(newElem.getNotLikeCount());
										
										dataTmp.add(friend);
									}
								};
								
								runSetData.run();
								
								
							} else if(friend != null) {
								Runnable runSetData = new Runnable() {
									
									@Override
									public void run() {
										// Qualified with ContactSingleton.this because in the
										// other branches a local named friend shadows the field.
										final ContactElem friend1 = new ContactElem(ContactSingleton.this.friend.getActivity().getApplicationContext());
										friend1.setData(newElem.getNome(), newElem.getDesc(), newElem.getNrTel(),
												newElem.getIdUser(), newElem.getUserStatus(),newElem.getPhotoUrl());
										
										//inserisco i dati sulla Lista delle circles e sui likes
										friend1.setCircleList(newElem.getCircleList());
										friend1.setLikeCount(newElem.getLikeCount());
										friend1.setNotLikeCount(newElem.getNotLikeCount());
										
										dataTmp.add(friend1);
									}
								};
								
								runSetData.run();
							} 
							
							else if(service != null) {
								Runnable runSetData = new Runnable() {
									
									@Override
									public void run() {
										final ContactElem friend = new ContactElem(service.getApplicationContext());
										friend.setData(newElem.getNome(), newElem.getDesc(), newElem.getNrTel(),
												newElem.getIdUser(), newElem.getUserStatus(),newElem.getPhotoUrl());
										
										//inserisco i dati sulla Lista delle circles e sui likes
										friend.setCircleList(newElem.getCircleList());
										friend.setLikeCount(newElem.getLikeCount());
										friend.setNotLikeCount(newElem.getNotLikeCount());
										
										dataTmp.add(friend);
									}
								};
								
								runSetData.run();
							} 
							else if(contextTablet != null) {
								Runnable runSetData = new Runnable() {
									
									@Override
									public void run() {
										final ContactElem friend = new ContactElem(contextTablet.getApplicationContext());
										friend.setData(newElem.getNome(), newElem.getDesc(), newElem.getNrTel(),
												newElem.getIdUser(), newElem.getUserStatus(),newElem.getPhotoUrl());
										
										//inserisco i dati sulla Lista delle circles e sui likes
										friend.setCircleList(newElem.getCircleList());
										friend.setLikeCount(newElem.getLikeCount());
										friend.setNotLikeCount(newElem.getNotLikeCount());
										
										dataTmp.add(friend);
									}
								};
								
								runSetData.run();
							}		
							else {
								//TabApp
								Runnable runSetData = new Runnable() {
									
									@Override
									public void run() {
										final ContactElem friend = new ContactElem(contextTB.getApplicationContext());
										friend.setData(newElem.getNome(), newElem.getDesc(), newElem.getNrTel(),
												newElem.getIdUser(), newElem.getUserStatus(),newElem.getPhotoUrl());
										
										//inserisco i dati sulla Lista delle circles e sui likes
										friend.setCircleList(newElem.getCircleList());
										friend.setLikeCount(newElem.getLikeCount());
										friend.setNotLikeCount(newElem.getNotLikeCount());
										
										dataTmp.add(friend);
									}
								};
								
								runSetData.run();
							}
							
							//inserisco le righe del file: userid, nome e url della foto
							ids_names.add(newElem.getIdUser()+"*"+newElem.getNome()+"*"+newElem.getPhotoUrl());
							
							notifiche_amici++;
							
							//inserisco il contatto nella tabella temporanea della cache
							long rowId = insertCacheContact(newElem.getIdUser(),newElem.getNrTel(),newElem.getStato(),newElem.getUserStatus(),
									newElem.getPhotoUrl(),newElem.getNome(),true);
							
							// A negative row id means the insert failed or no remote service is
							// bound; the contact then stays in the in-memory list but is not used
							// for change detection.
							if(rowId >= 0){
								Utils.log("Row inserted in CACHETABLE: "+newElem.getNrTel()+","+newElem.getNome());
								
								// Change detection stops at the first true result, so later rows
								// are not compared.
								if(!recreateCacheTable){
									boolean result = checkCacheFriendsUpdated(newElem.getIdUser(),newElem.getNrTel(),newElem.getStato(),newElem.getUserStatus(),
											newElem.getPhotoUrl(),newElem.getNome());
									
									recreateCacheTable = result;
								}
								
							} else {
								Utils.log("Problems inserting row in CACHETABLE: "+newElem.getNrTel()+","+newElem.getNome());
							}
							
							
						} 
						else {
							//sono una notifica - puo essere un potenziale amico oppure una richiesta amicizia oppure una richiesta in attesa
							
							Utils.log(">>>> elem status:"+newElem.getStato()+" e' una notifica");
							
							try{
								
								// Notification elements are built with the decoded photo bitmap,
								// unlike cached ones, and each one's new flag comes from the
								// remote update below.
								if(fragment != null){
									
									Runnable runSetData = new Runnable() {
										
										@Override
										public void run() {
											final NotificheContactElem friendNotif = new NotificheContactElem(fragment.getActivity().getApplicationContext());
											
											friendNotif.setData(newElem.getNome(), newElem.getDesc(), newElem.getNrTel(), 
													newElem.getPhotoBitmap(),newElem.getIdUser(),newElem.getStato(),false,newElem.getPhotoUrl());
											
											notificheTmp.add(friendNotif);
											
											try {
												// The remote call stores N for this contact; a true
												// result marks the notification as new and false as
												// already seen, and an exception leaves the default
												// set by setData.
												if(updateCachedContactNewNotif(newElem.getIdUser(),newElem.getNrTel(),"N",newElem.getStato(),false)){
													Utils.log("Row updated in NOTIFTABLE: "+newElem.getNrTel()+","+newElem.getNome());
													
													friendNotif.setNew(true);
													
												} else {
													Utils.log("Nothing modified in NOTIFTABLE: "+newElem.getNrTel()+","+newElem.getNome());
													
													friendNotif.setNew(false);
													
												}
												
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									};
									
									runSetData.run();
									
									
								} else if(friend != null){
									
									Runnable runSetData = new Runnable() {
										
										@Override
										public void run() {
											final NotificheContactElem friendNotif = new NotificheContactElem(friend.getActivity().getApplicationContext());
											
											friendNotif.setData(newElem.getNome(), newElem.getDesc(), newElem.getNrTel(), 
													newElem.getPhotoBitmap(),newElem.getIdUser(),newElem.getStato(),false,newElem.getPhotoUrl());
											
											notificheTmp.add(friendNotif);
											
											try {
												if(updateCachedContactNewNotif(newElem.getIdUser(),newElem.getNrTel(),"N",newElem.getStato(),false)){
													Utils.log("Row updated in NOTIFTABLE: "+newElem.getNrTel()+","+newElem.getNome());
													
													friendNotif.setNew(true);
													
												} else {
													Utils.log("Nothing modified in NOTIFTABLE: "+newElem.getNrTel()+","+newElem.getNome());
													
													friendNotif.setNew(false);
													
												}
												
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									};
									
									runSetData.run();
									
									
								} else if(service != null){
									
									Runnable runSetData = new Runnable() {
										
										@Override
										public void run() {
											final NotificheContactElem friendNotif = new NotificheContactElem(service.getApplicationContext());
											
											friendNotif.setData(newElem.getNome(), newElem.getDesc(), newElem.getNrTel(), 
													newElem.getPhotoBitmap(),newElem.getIdUser(),newElem.getStato(),false,newElem.getPhotoUrl());
											
											notificheTmp.add(friendNotif);
											
											try {
												if(updateCachedContactNewNotif(newElem.getIdUser(),newElem.getNrTel(),"N",newElem.getStato(),false)){
													Utils.log("Row updated in NOTIFTABLE: "+newElem.getNrTel()+","+newElem.getNome());
													
													friendNotif.setNew(true);
													
												} else {
													Utils.log("Nothing modified in NOTIFTABLE: "+newElem.getNrTel()+","+newElem.getNome());
													
													friendNotif.setNew(false);
													
												}
												
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									};
									
									runSetData.run();
									
								} else if(contextTablet != null){
									
									Runnable runSetData = new Runnable() {
										
										@Override
										public void run() {
											final NotificheContactElem friendNotif = new NotificheContactElem(contextTablet.getApplicationContext());
											
											friendNotif.setData(newElem.getNome(), newElem.getDesc(), newElem.getNrTel(), 
													newElem.getPhotoBitmap(),newElem.getIdUser(),newElem.getStato(),false,newElem.getPhotoUrl());
											
											notificheTmp.add(friendNotif);
											
											try {
												if(updateCachedContactNewNotif(newElem.getIdUser(),newElem.getNrTel(),"N",newElem.getStato(),false)){
													Utils.log("Row updated in NOTIFTABLE: "+newElem.getNrTel()+","+newElem.getNome());
													
													friendNotif.setNew(true);
													
												} else {
													Utils.log("Nothing modified in NOTIFTABLE: "+newElem.getNrTel()+","+newElem.getNome());
													
													friendNotif.setNew(false);
													
												}
												
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									};
									
									runSetData.run();
									
									
								} else {
									
									Runnable runSetData = new Runnable() {
										
										@Override
										public void run() {
											final NotificheContactElem friendNotif = new NotificheContactElem(contextTB.getApplicationContext());
											
											friendNotif.setData(newElem.getNome(), newElem.getDesc(), newElem.getNrTel(), 
													newElem.getPhotoBitmap(),newElem.getIdUser(),newElem.getStato(),false,newElem.getPhotoUrl());
											
											notificheTmp.add(friendNotif);
											
											try {
												if(updateCachedContactNewNotif(newElem.getIdUser(),newElem.getNrTel(),"N",newElem.getStato(),false)){
													Utils.log("Row updated in NOTIFTABLE: "+newElem.getNrTel()+","+newElem.getNome());
													
													friendNotif.setNew(true);
													
												} else {
													Utils.log("Nothing modified in NOTIFTABLE: "+newElem.getNrTel()+","+newElem.getNome());
													
													friendNotif.setNew(false);
													
												}
												
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									};
									
									runSetData.run();
									
									
								}
								
								//inserisco il contatto nella tabella temporanea della cache
								long rowId = insertCacheContact(newElem.getIdUser(),newElem.getNrTel(),newElem.getStato(),newElem.getUserStatus(),
										newElem.getPhotoUrl(),newElem.getNome(),true);
								
								if(rowId >= 0){
									Utils.log("Row inserted in CACHETABLE: "+newElem.getNrTel()+","+newElem.getNome());
									
									if(!recreateCacheTable){
										boolean result = checkCacheFriendsUpdated(newElem.getIdUser(),newElem.getNrTel(),newElem.getStato(),newElem.getUserStatus(),
												newElem.getPhotoUrl(),newElem.getNome());
										
										recreateCacheTable = result;
									}
									
								} else {
									Utils.log("Problems inserting row in CACHETABLE: "+newElem.getNrTel()+","+newElem.getNome());
								}
								
								Utils.log("Il contatto va aggiunto o modificato nella tabella delle Notifiche");
								
								// The cap counters rise only after the element was built and
								// inserted without an exception, so the caps count accepted
								// notifications, not incoming ones.
								if(currStato.equalsIgnoreCase("R")){
									//potenziale amico
									notifiche_match++;
									
								} else if(currStato.equalsIgnoreCase("Q")){
									//richiesta amicizia
									notifiche_richieste++;
									
								} else if(currStato.equalsIgnoreCase("P")){
									//richiesta pending
									notifiche_pending++;
									
								}
								
							}catch (Exception e) {
								Utils.log("non riesco a capire se questo user e' ignored o no");
								e.printStackTrace();
							}
							
						}
						
					}
					
				}
				
				Utils.log("ContactSingleton - createData , elementi elaborati="+newData.size());
				Utils.log("ContactSingleton - createData , FRIENDS="+dataTmp.size());
				Utils.log("ContactSingleton - createData , NOTIFICHE="+notificheTmp.size());
				
	        	// Counters are sent in the order friends, requests, pending, matches; without a
	        	// remote service they are only logged.
	        	if(remoteService != null){
	        		remoteService.updateCounters(notifiche_amici, notifiche_richieste, notifiche_pending, notifiche_match);
	        	} else{
	        		
	        		Utils.log("RemoteService Not Available");
	        		
	        		Utils.log("ContactSingleton: RemoteService Not Available");
	        	}

		} catch (Exception e) {
			
			Utils.logError("createData: errore nella lista user:"+e,e);
			e.printStackTrace();
			
			// Any error outside the per-notification try abandons the rebuild: both in-memory
			// lists stay as they were and the force flag makes the next attach load from the
			// server.
			setForceUpdateCache(true);
			
			errorCreateData = true;
			
		}
		
		
		
		if(!errorCreateData){
			
			
			// The old list is cleared before the field is swapped, so a list obtained earlier from
			// getNotichiche becomes empty rather than stale.
			synchronized(notifiche){
				notifiche.clear();
				notifiche = notificheTmp;
        		
        		setValidatedNotif(true);
			}
			
			if(notifiche.size()>0){
				if(contextTB != null){
					contextTB.updateNewNotificheNumber();
				}
			}
			
			// A change in the number of friends forces the cache rewrite even when every remaining
			// row matched the cache.
			if(dataTmp.size()!=prevCount){
				//se c'e' stata una variazione nel numero di elementi - riscrivo la tabella della cache
				recreateCacheTable = true;
			}
			
			// Zero friends with no detected change leaves the current friends list and the main
			// cache table untouched, only emptying the temporary table.
			if((dataTmp.size() == 0) && (!recreateCacheTable)){
				Utils.log("CreateData: no friends found (or notif changed)");
				
				//pulisco la tabella TMP_CACHE_CONTACT_TABLE
				eraseTableTmpCache();
			} else {
				//sono stati trovati amici
				
				Utils.log("CreateData: friends found");
				
				synchronized(data){
					// Only the reference is swapped: anyone still holding the list from an earlier
					// getData call keeps the previous friends.
					data = dataTmp;
        			
        			setValidatedData(true);
				}
				
        		boolean test = false;
        		
        		// An empty adapter on the fragment forces a redraw even when the data did not
        		// change.
        		if((fragment != null) && (fragment.getAdapterCount() == 0)){
        			test = true;
        		}
        		
				if((recreateCacheTable) || (test)){
					//la lista degli amici e' cambiata oppure l'adapter e' vuoto
					Utils.log("CreateData: friends list Must be UPDATED");
					
					// forceUpdateFriendsList reads this flag to decide whether to redraw.
					instance.setFriendsListToUpdate(true);
				}  else {
					Utils.log("CreateData: friends list NOT Changed");
					
					instance.setFriendsListToUpdate(false);
				}
				
				//elimino la tabella CACHE_CONTACT_TABLE della cache
				eraseCacheTable();
				
				//copio la tabella TMP_CACHE_CONTACT_TABLE in CACHE_CONTACT_TABLE
				copyTmpCacheToCache();
				
				//inserisco la preferenza che indica che la cache e' enabled
				try {
					// Writes the preference that loadInitialData checks before trusting the cache;
					// with no remote service the exception is caught and the preference is not
					// written.
					remoteService.putPreference("existsCache", "true");
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				//pulisco la tabella TMP_CACHE_CONTACT_TABLE
				eraseTableTmpCache();
				
				//salvo un backup delle informazioni in un text file interno
				FileOutputStream fOut;
				// The backup file is picked by the same host order as elsewhere; MODE_PRIVATE
				// replaces the previous file on each successful rebuild.
				try {
					
					if(fragment != null){
						fOut = fragment.getActivity().openFileOutput("friendfile.txt",Context.MODE_PRIVATE);
					} else if(friend != null){
						fOut = friend.getActivity().openFileOutput("friendfile.txt",Context.MODE_PRIVATE);
					}
					
					else if(service != null) {
						fOut = service.openFileOutput("friendfile.txt",Context.MODE_PRIVATE);
					} else if(contextTablet != null) {
						fOut = contextTablet.openFileOutput("friendfile.txt",Context.MODE_PRIVATE);
					}
					else{
						//tabApp
						fOut = contextTB.openFileOutput("friendfile.txt",Context.MODE_PRIVATE);
					}
					
				    OutputStreamWriter osw = new OutputStreamWriter(fOut); 
			        
				    // Write the string to the file
				    for(int i=0; i<ids_names.size();i++){
				    	osw.write(ids_names.get(i)+"\n");
				    }
				    
				    
				    // The writer is closed only when no exception occurs; a write error skips
				    // flush and close and is only printed.
				    osw.flush();
				    osw.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			
			}
			
			
		} else {
			//c'e' stato un errore durante l'update
			
			Utils.log("CreateData: problem updating friends data");
			
			//pulisco la tabella TMP_CACHE_CONTACT_TABLE
			eraseTableTmpCache();
		}
	}
	
	//crea le liste di amici e notifiche a partire dai dati in cache
	//newData - lista di contatti
	public void createDataFromCache(List<MinContactElem> newData) {
		
		// Builds lists from cache elements without any address-book lookup, caps or remote calls,
		// so it is cheap enough for startup and fallback paths.
		Utils.log("ContactSingleton - createDataFromCache");
		
		ArrayList<ContactElem> dataTmp = new ArrayList<ContactElem>();
		ArrayList<NotificheContactElem> notificheTmp = new ArrayList<NotificheContactElem>();
		
		//mi serve per capire se sono andato in errore
		boolean errorCreateDataFromCache = false;
		
		try {
			Utils.log("ContactSingleton - createDataFromCache , size="+newData.size());
																	                         											          	
								int notifiche_match = 0;
								int notifiche_richieste = 0;
								int notifiche_pending = 0;
								
								for(int i =0; i<newData.size(); i++){
								
									MinContactElem newElem = newData.get(i);
									
									String currStato = newData.get(i).getStato();
									
									// Anything not A becomes a notification, including statuses
									// other than R, Q or P, which are kept but counted in no
									// counter.
									if(currStato.equalsIgnoreCase("A")){
										//il contatto e' un amico
										if(newElem != null){
											  MinContactElem nr = newElem;
											  
											  Utils.logz(">>>> elem status"+newElem.getStato());
											  
												ContactElem friend1;
												
											  // The context order here differs from createData:
											  // fragment, friend, contextTB, contextTablet,
											  // service, then widgetContext.
											  if(fragment != null){
												  friend1 = new ContactElem(fragment.getActivity().getApplicationContext());
												  
											  } else if(friend != null){
												  friend1 = new ContactElem(friend.getActivity().getApplicationContext());
											  }
											  
											  else if(contextTB != null){
												  friend1 = new ContactElem(contextTB.getApplicationContext());
											  } 
											  
											  else if(contextTablet != null){
												  friend1 = new ContactElem(contextTablet.getApplicationContext());
											  } 
											  
											  else if(service != null){
												  friend1 = new ContactElem(service.getApplicationContext());
											  
											  } else {
												  friend1 = new ContactElem(widgetContext);
											  }
											  
											  
											  // The phone number fills both the description and
											  // the number, since the cache row has no separate
											  // description.
											  friend1.setData(nr.getNome(),nr.getPhoneNr(),nr.getPhoneNr(), nr.getIdUser(),nr.getUserStatus(), nr.getFotoUtenteUrl());
											  
											  dataTmp.add(friend1);
											  
											  
											}
										} 
										else {
											//sono una notifica
											if(newElem != null){
												MinContactElem nr = newElem;
												
												Utils.log(">>>> elem status:"+newElem.getStato()+" e' una notifica");
												
											    NotificheContactElem notif;
												
												if(fragment != null){
													notif = new NotificheContactElem(fragment.getActivity().getApplicationContext());
													
												} else if(friend != null){
													notif = new NotificheContactElem(friend.getActivity().getApplicationContext());
												}
												else if(contextTB != null){
													notif = new NotificheContactElem(contextTB.getApplicationContext());
												} else if(contextTablet != null){
													notif = new NotificheContactElem(contextTablet.getApplicationContext());
												} 
												else if(service != null){
													notif = new NotificheContactElem(service.getApplicationContext());
												} else {
													notif = new NotificheContactElem(widgetContext);
												}
												
												// Cached notifications carry no decoded bitmap, only
												// the photo URL.
												notif.setData(nr.getNome(),nr.getPhoneNr(),nr.getPhoneNr(), null, nr.getIdUser(),nr.getStato(),false,nr.getFotoUtenteUrl());
												
												// The new flag comes from the notification table
												// lookup done in loadContactsFromCache.
												notif.setNew(nr.getIsNewNotif()); 
												
												//aggiunge l'elemento
												notificheTmp.add(notif);
												
												
												
												if(currStato.equalsIgnoreCase("R")){
													//potenziale amico
													notifiche_match++;
													
												} else if(currStato.equalsIgnoreCase("Q")){
													//richiesta amicizia
													notifiche_richieste++;
													
												} else if(currStato.equalsIgnoreCase("P")){
													//richiesta pending
													notifiche_pending++;
													
												}
												
											}
										}
															
								}
								
								Utils.log("ContactSingleton - createDataFromCache , elaborated "+newData.size()+"elements");
								Utils.log("ContactSingleton - createDataFromCache , FRIENDS="+dataTmp.size());
								Utils.log("ContactSingleton - createDataFromCache , NOTIFICHE="+notificheTmp.size());
								
								

		} catch (Exception e) {
			
			Utils.log("errore nella lista user:"+e);
			e.printStackTrace();
			
			setForceUpdateCache(true);
			
			errorCreateDataFromCache = true;
			
		}
		
		if(!errorCreateDataFromCache){
		
			// An empty result keeps the previous notification list and its validated flag rather
			// than clearing them.
			if(notificheTmp.size() == 0){
				
				Utils.log("ContactSingleton - createDataFromCache NO notifiche");
				
			} else {
				
				Utils.log("ContactSingleton - createDataFromCache notifiche updated");
				
				//setto le notifiche prese dalla cache nella lista delle notifiche principale
				synchronized(notifiche){
					notifiche.clear();
					notifiche = notificheTmp;
					
					setValidatedNotif(true);
				}
				
				if(notifiche.size()>0){
					if(contextTB != null){
						contextTB.updateNewNotificheNumber();
					}
				}
			}
			
			//riempio la lista degli amici con gli amici recuperati dalla cache
			if(dataTmp.size() == 0){
				
				Utils.log("ContactSingleton - createDataFromCache NO Data");
				
			} else {	
				
				Utils.log("ContactSingleton - createDataFromCache DATA updated");
				
				//sostituisco i vecchi amici nella lista
				synchronized(data){
					data = dataTmp;
					
					setValidatedData(true);
				}
			}
			
			//aggiorno la lista se la finestra e' visibile
			if((fragment != null) && (fragment.isFFVisible()) && (!ImportRubricaTask2.isRunning())){
				Utils.log("ContactSingleton - createDataFromCache: FriendsFragment is visible...must update layout");
				
				Runnable runSetList = new Runnable() {
					
					@Override
					public void run() {
						if(isValidatedData()){
							fragment.setListViewData(true);
						}
					}
				};
				
				fragment.getActivity().runOnUiThread(runSetList);
			} else if((friend != null) && (friend.isFFVisible()) && (!ImportRubricaTask2.isRunning())){
				Utils.log("ContactSingleton - createDataFromCache: FriendsFragment is visible...must update layout");
				
				Runnable runSetList = new Runnable() {
					
					@Override
					public void run() {
						if(isValidatedData()){
							friend.setListViewData(true);
						}
					}
				};
				
				friend.getActivity().runOnUiThread(runSetList);
			}
		
		} else {
			Utils.log("ContactSingleton Error - createDataFromCache NO Data");
		}		
	}
	
	//recupera i dati del contatto dalla rubrica oppure, se non presente, dai dati ricevuti dal server
	//ritorna null se il contatto non va considerato
	private MinContactElemData getContact(MinContactElem nr) throws RemoteException {
		
		Utils.log("ContactSingleton - getContact");
		
		//dati in base al numero di telefono
	    String nome;
	    String nrTel;
	    String desc;
	    Bitmap photoBitmap; //foto reale
	    
	    boolean trovato = false;
	    
	    Cursor cur = null,photo = null;
	    
	    Utils.log("query per:"+nr.getPhoneNr());
	    
	    // Circle and like values are copied from the input before any lookup, so they are set even
	    // when the address book has no match.
	    MinContactElemData cont = new MinContactElemData();

	    nome = null;
	    nrTel = nr.getPhoneNr();
	    desc = null;
	    photoBitmap = null;
	    
	    //reimposto la lista circle e la lista likes
	    cont.setCircleList(nr.getCircleList());
	    
	    cont.setLikeCount(nr.getLikeCount());
	    cont.setNotLikeCount(nr.getNotLikeCount());
	    
		try{
			
			Utils.log("CONTATTO (nome-cognome): "+nrTel+"," + nr.getNome() + "," + nr.getCognome());
			Utils.log("CONTATTO (nomeContatto-cognomeContatto): "+nr.getNomeContatto()+"," + nr.getCognomeContatto());
			
			//recupero l'id del contatto in rubrica dato il numero di telefono
		    String rawContactId = remoteService.getIdContact(nrTel);
		    
		    // Context for the content resolver by the usual order: fragment activity, friend
		    // activity, service, tablet activity, TabApp.
		    Context currContext = null;
		    
		    if(fragment != null){
			    currContext = fragment.getActivity();
			} else if(friend != null){
				currContext = friend.getActivity();
			}
		    
			else if(service != null){
				currContext = service;
			} else if(contextTablet != null){
				currContext = contextTablet;
			} else {
				currContext = contextTB;
			}
		    
		    cur = currContext.getContentResolver().query(
		    		ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				    new String[] { 
					Phone.DISPLAY_NAME,
					Phone.PHOTO_ID, 
					},
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
	                    new String[] {rawContactId}, null
	                    );
		    
		    
		    if (cur != null) { 
		    	    
		    	// Only the first matching phone row is used for name and photo id, even if the
		    	// contact has several numbers.
		    	if (cur.moveToFirst()) { 
		    		
		    		trovato = true;
		      	
		      	//trovato - recupero il nome del contatto
		      	nome = cur.getString(cur.getColumnIndex(Phone.DISPLAY_NAME));
		      	
		      	desc = nr.getPhoneNr();
		      	
		      	String photo_id = cur.getString(cur.getColumnIndex(Phone.PHOTO_ID));
		      	// A photo id leads to a second query on the Data table by row id; when no photo
		      	// row or no photo id exists, a generated bitmap based on the phone number is used
		      	// instead.
		      	if (photo_id != null) 
		      	{
		      		//foto trovata
		      		photo = currContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
		      							new String[] { Photo.PHOTO },
		      							ContactsContract.Data._ID + "=?", 
		      							new String[] {photo_id}, 
		      							null);
		      		
		      		Utils.log(">>>>>>>name:"+nome+"- nr photos:"+photo.getCount());
		      		
		      		if (photo != null && photo.moveToFirst()) { 
		      				byte[] photoBlob = photo.getBlob(photo.getColumnIndex(Photo.PHOTO));
		      				// The raw photo blob is decoded through the app's bitmap factory over
		      				// its full length.
		      				photoBitmap = TimCloudBitmapFactory.decodeByteArray(photoBlob, 0, photoBlob.length); 
		      				
		      				Utils.log(">>>>>>>photoBlob:"+photoBlob);
		      				Utils.log(">>>>>>>photoBitmap:"+photoBitmap);
		      		} 
		      		
		      		else {
		      			//la foto non esiste - creo una foto fasulla in base al nr di telefono
		      			if(fragment != null){
		      				photoBitmap = Utils.getFakePhoto(fragment.getActivity(), nr.getPhoneNr());
		      			} else if(friend != null){
		      				photoBitmap = Utils.getFakePhoto(friend.getActivity(), nr.getPhoneNr());
		      			} else if(service != null){
		      				photoBitmap = Utils.getFakePhoto(service, nr.getPhoneNr());
		      			} else if(contextTablet != null) {
		      				photoBitmap = Utils.getFakePhoto(contextTablet, nr.getPhoneNr());
		      			} else {
		      				photoBitmap = Utils.getFakePhoto(contextTB, nr.getPhoneNr());
		      			}
		      			
		      		}
		      		
		      		// Closed here on the normal path; the finally block checks isClosed before
		      		// closing again.
		      		if(photo != null){
		      			photo.close();
		      			photo.deactivate();
		      		}
		    	
		          } else {
		        	  //la foto non esiste - creo una foto fasulla in base al nr di telefono
		        	  if(fragment != null){
		  					photoBitmap = Utils.getFakePhoto(fragment.getActivity(), nr.getPhoneNr());
		  			  } else if(friend != null){
		  				    photoBitmap = Utils.getFakePhoto(friend.getActivity(), nr.getPhoneNr());
		  			  } else if(service != null){
		  					photoBitmap = Utils.getFakePhoto(service, nr.getPhoneNr());
		  			  } else if(contextTablet != null) {
		  				    photoBitmap = Utils.getFakePhoto(contextTablet, nr.getPhoneNr());
		  			  } else {
		  					photoBitmap = Utils.getFakePhoto(contextTB, nr.getPhoneNr());
		  			  }

		          }
		      } 
		      
		      cur.close();
		      cur.deactivate();
		    	
			} 
		    
		    // Outside the address book the name is built from the contact-name fields, skipping
		    // the literal string null, then from the plain name fields, then falls back to the
		    // phone number. Example: given name Lia and surname field null yields Lia.
		    if(!trovato){
		    	//contatto non presente in rubrica - uso i dati ricevuti dal server
		    	if(nr.getStato().equalsIgnoreCase("A")){
		    		Utils.log("Contatto NON trovato in rubrica -> AMICO");
		    		Utils.log("CONTATTO (nome-cognome): "+nrTel+"," + nr.getNome() + "," + nr.getCognome());
		    		Utils.log("CONTATTO (nomeContatto-cognomeContatto): "+nr.getNomeContatto()+"," + nr.getCognomeContatto());
		    		Utils.log(">> statuss:"+nr.getStato());
		    		Utils.log(">> photourl:"+nr.getFotoUtenteUrl());
		    		
		    		nome = null;
		    		if((nr.getNomeContatto() != null) && (!nr.getNomeContatto().equalsIgnoreCase("null"))){
		    			nome = nr.getNomeContatto()+" ";
		    		}
		    		if((nr.getCognomeContatto() != null) && (!nr.getCognomeContatto().equalsIgnoreCase("null"))){
		    			nome = (nome != null ? nome : "")+nr.getCognomeContatto();
		    		}
		    		if(nome != null){
		    			nome = nome.trim();
		    		} else {
		    			if(nr.getNome() != null){
		    				nome = nr.getNome()+" ";
		    			}
		    			if(nr.getCognome() != null){
		    				nome = (nome != null ? nome : "")+nr.getCognome();
		    			}
		    			if(nome != null){
		    				nome = nome.trim();
		    			}
		    		}
		    		
		    		desc = nrTel;
		    		
		    		if((nome == null) || (nome.length() < 1)){
		    			nome = nr.getPhoneNr();
		    		}
		    		
		    	} else if(nr.getStato().equalsIgnoreCase("Q")){
		    		Utils.log("Contatto NON trovato in rubrica -> RICHIEDE AMICIZIA");
		    		Utils.log("CONTATTO: "+nrTel+"," + nr.getNome() + "," + nr.getCognome());
		    		Utils.log(">> statuss:"+nr.getStato());
		    		Utils.log(">> photourl:"+nr.getFotoUtenteUrl());
		    		
		    		nome = null;
		    		if((nr.getNomeContatto() != null) && (!nr.getNomeContatto().equalsIgnoreCase("null"))){
		    			nome = nr.getNomeContatto()+" ";
		    		}
		    		if((nr.getCognomeContatto() != null) && (!nr.getCognomeContatto().equalsIgnoreCase("null"))){
		    			nome = (nome != null ? nome : "")+nr.getCognomeContatto();
		    		}
		    		if(nome != null){
		    			nome = nome.trim();
		    		} else {
		    			if(nr.getNome() != null){
		    				nome = nr.getNome()+" ";
		    			}
		    			if(nr.getCognome() != null){
		    				nome = (nome != null ? nome : "")+nr.getCognome();
		    			}
		    			if(nome != null){
		    				nome = nome.trim();
		    			}
		    		}
		    		
		    		desc = nrTel;
		    		
		    		if((nome == null) || (nome.length() < 1)){
		    			nome = nr.getPhoneNr();
		    		}
		    		
		    	} else if(nr.getStato().equalsIgnoreCase("P")){
		    		Utils.log("Contatto NON trovato in rubrica -> INVITATO in ATTESA di risposta");
		    		Utils.log("CONTATTO: "+nrTel+"," + nr.getNome() + "," + nr.getCognome());
		    		Utils.log(">> statuss:"+nr.getStato());
		    		Utils.log(">> photourl:"+nr.getFotoUtenteUrl());
		    		
		    		nome = null;
		    		if((nr.getNomeContatto() != null) && (!nr.getNomeContatto().equalsIgnoreCase("null"))){
		    			nome = nr.getNomeContatto()+" ";
		    		}
		    		if((nr.getCognomeContatto() != null) && (!nr.getCognomeContatto().equalsIgnoreCase("null"))){
		    			nome = (nome != null ? nome : "")+nr.getCognomeContatto();
		    		}
		    		if(nome != null){
		    			nome = nome.trim();
		    		} else {
		    			if(nr.getNome() != null){
		    				nome = nr.getNome()+" ";
		    			}
		    			if(nr.getCognome() != null){
		    				nome = (nome != null ? nome : "")+nr.getCognome();
		    			}
		    			if(nome != null){
		    				nome = nome.trim();
		    			}
		    		}
		    		
		    		desc = nrTel;
		    		
		    		if((nome == null) || (nome.length() < 1)){
		    			nome = nr.getPhoneNr();
		    		}
		    		
		    	} else if(nr.getStato().equalsIgnoreCase("R")){
		    		Utils.log("Contatto NON trovato in rubrica -> Potenziale AMICO SCARTATO");
		    		return null;
		    	} else {
		    		Utils.log("Contatto:"+nrTel+" Erroneamente attribuito dal server");
		    		return null;
		    	}
		    }
		   
		} catch (NullPointerException npe) {
		     Utils.log("Il contatto non e' presente nel db");
		     npe.printStackTrace();
		     throw new NullPointerException();
		} catch (SQLiteException sqle) {
		     Utils.log("Il contatto non e' presente nel db");
		     sqle.printStackTrace();
		     throw new SQLiteException();
		} catch (RemoteException re) {
		     Utils.log("Il servizio remoto non e' attivo");
		     re.printStackTrace();
		}
		 finally{
			 if (cur != null){
				 if(!cur.isClosed()){
					 cur.close();
				 }
			 }
			 
			 if(photo != null){
				 if(!photo.isClosed()){
					 photo.close();
				 }
				 
			 }
			 
			 
		 }

		//verifico che il contatto abbia un nome
		if((nome != null) && (nome.length() > 0)){
			
			//inizializzo i dati di ContactElem in base ai dati del contatto
			cont.setData(nome, desc, nrTel, photoBitmap, nr.getIdUser(),nr.getStato(),nr.getUserStatus(),nr.getFotoUtenteUrl());
			
		    // Found contacts are returned for A, Q and P; an R contact is returned only when
		    // isIgnored says it was not ignored.
		    if(trovato){
				Utils.log("Contatto TROVATO in rubrica");
				if(nr.getStato().equalsIgnoreCase("A")){
					Utils.log("Contatto AMICO");
					return cont;
				} else if(nr.getStato().equalsIgnoreCase("Q")){
					Utils.log("Contatto RICHIEDE AMICIZIA");
					return cont;
				} else if(nr.getStato().equalsIgnoreCase("P")){
					Utils.log("Contatto INVITATO in ATTESA di risposta");
					return cont;
				} else if(nr.getStato().equalsIgnoreCase("R")){
					//solo se il contatto non e' stato ignorato
					Utils.log("Contatto POTENZIALE AMICO");
					
					//controllo che questo contatto non sia stato ignorato
					if(isIgnored(nr.getPhoneNr())){
						//contatto ignorato - lo escludo dai potenziali amici
						Utils.log("getContact: contact nr "+nr.getPhoneNr()+" must be ignored");
						cont = null;
					}
					
					return cont;
				}
				
		    } else {
		    		Utils.log("Contatto NON trovato in rubrica");
		    		if(nr.getStato().equalsIgnoreCase("A")){
						Utils.log("Contatto AMICO");
						return cont;
					} else if(nr.getStato().equalsIgnoreCase("Q")){
						Utils.log("Contatto RICHIEDE AMICIZIA");
						return cont;
					} else if(nr.getStato().equalsIgnoreCase("R")){
						Utils.log("Contatto POTENZIALE AMICO");
						
						//controllo che questo contatto non sia stato ignorato
						if(isIgnored(nr.getPhoneNr())){
							//contatto ignorato - lo escludo dai potenziali amici
							Utils.log("getContact: contact nr "+nr.getPhoneNr()+" must be ignored");
							cont = null;
						}
						
						return cont;
					} else if(nr.getStato().equalsIgnoreCase("P")){
						Utils.log("Contatto INVITATO in ATTESA di risposta");
						return cont;
					}
		    }
		    
		    // Reached only for a status other than A, Q, P or R.
		    return null;
			
		}

		return null;
	}
	
	/**
	 * Returns the live notification list, which createData and createDataFromCache clear before
	 * replacing.
	 */
	public ArrayList<NotificheContactElem> getNotichiche(){
		synchronized(notifiche){
			return notifiche;
		}
	}
	
	/**
	 * Replaces the reference only; the validated flag and the TabApp counter are not touched.
	 */
	public void setNotichiche(ArrayList<NotificheContactElem> notichiche){
		synchronized(notifiche){
			notifiche = notichiche;
		}
	}
	
	/**
	 * Clears both lists in place and closes the database but keeps the instance and its flags;
	 * methods that find the adapter closed reopen it.
	 */
	public synchronized void destroy(){
		data.clear();
		notifiche.clear();
		closeDB();
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Goes through getInstance, so it resets the flags on whichever instance the static field
		// holds.
		getInstance().setValidatedData(false);
		getInstance().setValidatedNotif(false);
		super.finalize();
		closeDB();
	}
	
	/**
	 * Maps true to 1 and false to 0 for the remote call; any failure, including a missing remote
	 * service, is only logged.
	 */
	public void setIgnored(String nrUser,boolean val){
		//imposta il flag ignored del contatto
		
		int newVal = 0;
		
		if(val){
			newVal = 1;
		}
		
		try {
			if(remoteService.setIgnored(nrUser,newVal)){
				
				Utils.log("ContactSingleton - setIgnored ("+nrUser+","+newVal+") eseguita");
			} else {
				
				Utils.log("ContactSingleton - setIgnored ("+nrUser+","+newVal+") non eseguita");
			}
    		
		} catch (Exception e) {
			
			Utils.log("non riesco fare set ignored per nr:"+nrUser+" - ignored:"+val);
			
		}

	}
	
	/**
	 * Answers false when no remote service is bound or the call fails, so ignored R contacts then
	 * show up as potential friends.
	 */
	public boolean isIgnored(String number){
		//controlla se il contatto e' stato Ignored
		boolean ignored = false;
		
		try {
			if(remoteService != null){
				synchronized(Boolean.valueOf(ignored)){
					ignored = remoteService.isIgnored(number);	
				}	
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Utils.log("ContactSingleton: user "+number+" isIgnored="+ignored);
		
		return ignored;
	}
	
	/**
	 * Only the fragment or, failing that, the friend host is asked to refresh, after the force
	 * flag is set so the reload goes to the server.
	 */
	public void refreshContacts(){
		//forza l'aggiornamento dei contatti
		
        if(fragment != null){
        	FriendsFragment tabx = fragment;
			
	        if(tabx != null){
	        	try{
	        		//puo' generare una NPE perche' questa fragment e' gia' stata uccisa
	        		instance.setForceUpdateCache(true);
	        		// Exceptions are swallowed because the fragment may already have been
	        		// destroyed.
	        		fragment.refreshContacts();	
	        	}catch (Exception e) {
				}
	        }
	        
        } else  if(friend != null){
        	Friend tabx = friend;
			
	        if(tabx != null){
	        	try{
	        		//puo' generare una NPE perche' questa fragment e' gia' stata uccisa
	        		instance.setForceUpdateCache(true);
	        		friend.refreshContacts();	
	        	}catch (Exception e) {
				}
	        }
	        
        } else {
        	Utils.log("No need to refreshContacts");
        }
		
	}
	
	/**
	 * With no remote service the reset is deferred through forceResetIgnored, which the setContext
	 * overloads check; loadInitialData does not.
	 */
	public void resetIgnored(){
		//resetta tutte le liste di amici ignorati
		if(remoteService != null){
			
			Utils.log("---//--- resetIgnored");
			
			setForceResetIgnored(false);
			
			try {
				remoteService.resetIgnored();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			
			setForceResetIgnored(true);
		}
	}
	
	/**
	 * Same remote reset without the deferral: with no remote service nothing happens and nothing
	 * is remembered.
	 */
	public void localResetIgnored(){
		//resetta tutte le liste di amici ignorati
		if(remoteService != null){
			
			try {
				remoteService.resetIgnored();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Removal relies on the element's equals.
	 */
	public void removeNotifica(NotificheContactElem el){
		
		synchronized(notifiche){
			notifiche.remove(el);
		}
		
	}
	
	/**
	 * The early return avoids synchronizing on a null adapter.
	 */
	public void closeDB(){
		//chiude l'accesso al database
		
		if(contactDbAdapter == null){
			return;
		}
		
		synchronized(contactDbAdapter){
			if((contactDbAdapter != null)  && contactDbAdapter.isDbOpen()){
				contactDbAdapter.close();
			}	
		}
	}
	
	/**
	 * Opens read-only, since writes go through the remote service; failures are swallowed, leaving
	 * isDbOpen false so the next caller retries.
	 */
	public void openDB(){
		//apre l'accesso al database in sola lettura
		try{
			contactDbAdapter.openReadOnly();
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Each erase helper is a no-op without a remote service and only prints a RemoteException.
	 */
	public void eraseCacheTable(){
		//eliminazione di tutti i contatti dalla cache
		
		if(remoteService != null){
			try {
				Utils.log("ContactSingleton - eraseCacheTable");
				
				remoteService.eraseTableCache();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public void eraseNotifTable(){
		//eliminazione di tutte le notifiche
		
		if(remoteService != null){
			try {
				remoteService.eraseNotifTable();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public void erasePrefsTable(){
		//eliminazione di tutte le preferenze
		
		if(remoteService != null){
			try {
				remoteService.erasePrefsTable();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	
	public void eraseTableTmpCache(){
		//eliminazione di tutti i contatti dalla cache temporanea
		
		if(remoteService != null){
			try {
				Utils.log("ContactSingleton - eraseTMPCacheTable");
				
				remoteService.eraseTableTmpCache();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * The fetch helpers read the local adapter directly and assume it has been created and opened;
	 * callers close the returned cursors.
	 */
	public Cursor fetchAllCachedContacts(){
		//ritorna tutti i contatti presenti nella cache
		return contactDbAdapter.fetchAllCachedContacts();
	}
	
	public Cursor fetchAllTmpCachedContacts(){
		//ritorna tutti i contatti TEMPORANEI presenti nella tabella
		return contactDbAdapter.fetchAllTmpCachedContacts();
	}

	
	public Cursor fetchAllNotif(){
		//ritorna tutte le notifiche
		return contactDbAdapter.fetchAllNotif();
	}
	
	public Cursor fetchNotifica(String phone){
		//ritorna la notifica relativa al numero di telefono
		return contactDbAdapter.fetchNotifica(phone);
	}
	
	/**
	 * Returns -1 when no remote service is bound or the call fails; createData passes true and
	 * copyTmpCacheToCache passes false, and the remote side decides what that flag does.
	 */
	public long insertCacheContact(String id, String phoneNr, String stato, String user_status, String fotoUtenteUrl, String nome, boolean insertNotif){
		
		if(remoteService != null){
			try {
				return remoteService.insertCacheContact(id, phoneNr, stato, user_status, fotoUtenteUrl, nome, insertNotif);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return -1;
		
	}
	
	public boolean deleteCacheContact(String phoneNr){
		//elimina dalla cache il contatto selezionato passando il suo PHONE_NUMBER_NORMALIZED
		
		if(remoteService != null){
			try {
				return remoteService.deleteCacheContact(phoneNr);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	/**
	 * Copia i contatti della tabella temporanea nella cache
	 * @return sempre true
	 */  
	public boolean copyTmpCacheToCache(){
			
			Cursor cur = null;
			// Counts the rows read from the temporary table, not the rows written, so the log
			// shows the full count even if inserts fail.
			long readedLines = 0;
	              
	        try{
				cur = fetchAllTmpCachedContacts();
				
				if(cur != null){
					readedLines = cur.getCount();
				}
				
	    		while ((cur != null) && (cur.moveToNext())) {
	    			String id = cur.getString(cur.getColumnIndex("CONTACT_ID"));
	    			String phone = cur.getString(cur.getColumnIndex("PHONE_NUMBER_NORMALIZED"));
	    			String stato = cur.getString(cur.getColumnIndex("STATO"));
	    			String userStatus = cur.getString(cur.getColumnIndex("USER_STATUS"));
					String photoUrl = cur.getString(cur.getColumnIndex("PHOTOURL"));
	    			String nome = cur.getString(cur.getColumnIndex("NOME"));
	    			
	    			// A failed insert is only logged and the copy goes on with the next row.
	    			if(insertCacheContact(id, phone, stato, userStatus, photoUrl, nome,false) < 0){
			    		Utils.log("copyTmpCacheToCache: - something's gone wrong!");
			    	}
    	    		
		    	}
				
			}  catch (SQLiteException se) {
			     se.printStackTrace();
			}  catch (Exception e) {
				e.printStackTrace();
				
			} finally{
				if(cur != null){
					cur.close();
				}
			}
			
		Utils.log("copyTmpCacheToCache: copied "+readedLines+" rows");
		
        
		return true;
	}
	
	/**
	 * True only when the cache cursor has at least one row; any error gives false.
	 */
	public boolean existCacheFriends() {
		//controlla se esiste una cache di friends
		
		Cursor cursor = null;
		
		try {
			cursor = fetchAllCachedContacts();
			
			if(cursor != null){
				
				if(cursor.getCount()>0){
					//ho dei Friends in cache
					return true;
				}
								
			}
			
			
		}  catch (SQLiteException se) {
		     se.printStackTrace();
		}  catch (Exception e) {
			e.printStackTrace();
			
		} finally{
			if(cursor != null){
				cursor.close();
			}
			
		}
		
		return false;
	}
	
	//serve per capire se la cache deve essere aggiornata
	public boolean isForceUpdateCache(){
		
		// A local true short-circuits; otherwise the remote service's stored flag decides, and
		// with no service or a failed call the answer is false.
		if(this.forceUpdateCache){
			Utils.log("isForceUpdateCache true");
			
			return forceUpdateCache;
		} else {
			if(remoteService != null){
				try {
					boolean updateCache = remoteService.isCacheToUpdate();
					
					Utils.log("isForceUpdateCache PROPS="+updateCache);
					
					return updateCache;
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			} 
			
			Utils.log("isForceUpdateCache FALSE");
			
			return false;
		}
		
	}
	
	//setta il flag che dice di forzare la cache da aggiornare
	public void setForceUpdateCache(boolean update){
		
		// The flag is also mirrored to the remote service, so it survives a new instance and is
		// seen by isForceUpdateCache there.
		Utils.log("setForceUpdateCache="+update);
		
		synchronized(Boolean.valueOf(this.forceUpdateCache)){
			this.forceUpdateCache = update;
		}
		
		if(remoteService != null){
			try {
				remoteService.setCacheToUpdate(update);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} 
	}
	
	/**
	 * Errors from the remote call propagate to the caller; without a remote service it answers
	 * false, so the notification is shown as not new.
	 */
	public boolean updateCachedContactNewNotif(String id,String telNumber,String value,String statoSrv,boolean changeGroup) throws Exception{
		//aggiorna lo stato di notifica del contatto
		//@param id - id del contatto
		//@param value - valore dello stato di notifica del contatto
		
		boolean changed = false;
		
		if(remoteService != null){
			Utils.log("updateCachedContactNotif to FALSE");
			
			changed = remoteService.updateCachedContactNewNotif(id, telNumber, value, statoSrv, changeGroup);
		} else {
			Utils.log("updateCachedContactNotif: remoteService not available");
		}
		
		return changed;
	}
	
	/**
	 * Debug dump of the cache table; unlike the other readers it catches nothing, so a database
	 * error reaches the caller after the cursor is closed.
	 */
	public synchronized void logDatabaseCache(){
		//visualizza tutta la tabella della cache - serve per debugging
		
		Utils.log("DATABASE DUMP CACHE TABLE");
		
		String id,phone,stato,user_status,photourl,nome;
		
		Cursor cur = null;
		
		
		try{
			
			cur = fetchAllCachedContacts();
			
			while ((cur != null) && (cur.moveToNext())) {
				id = cur.getString(cur.getColumnIndex("CONTACT_ID"));
				phone = cur.getString(cur.getColumnIndex("PHONE_NUMBER_NORMALIZED"));
				stato = cur.getString(cur.getColumnIndex("STATO"));
				user_status = cur.getString(cur.getColumnIndex("USER_STATUS"));
				photourl = cur.getString(cur.getColumnIndex("PHOTOURL"));
				nome = cur.getString(cur.getColumnIndex("NOME"));
				
				Utils.log(" id="+id+" phone="+phone+" stato="+stato+" user_status="+user_status+" photourl="+photourl+" nome="+nome);
					
			}
		} finally{	
			if(cur != null){
				cur.close();
			}
			
		}
		
	}
	
	public boolean isUpdatingData() {
		return isUpdatingData;
	}

	/**
	 * Set true by initData before starting a task; must be set false when the task ends for
	 * initData to start another.
	 */
	public void setUpdatingData(boolean isUpdatingData) {
		synchronized(Boolean.valueOf(this.isUpdatingData)){
			Utils.log("(notifyService) setUpdatingData="+isUpdatingData);
			
			this.isUpdatingData = isUpdatingData;
		}
		
	}

	public boolean isFriendsListToUpdate() {
		return isFriendsListToUpdate;
	}

	public void setFriendsListToUpdate(boolean isFriendsListToUpdate) {
		synchronized(Boolean.valueOf(this.isFriendsListToUpdate)){
			this.isFriendsListToUpdate = isFriendsListToUpdate;
		}
		
	}

	/**
	 * Disabling updates on the fragment makes later initData calls skip it until the flag is
	 * cleared elsewhere.
	 */
	public void notifyFFError() {
		
		//aggiornare interfaccia grafica se la finestra e' visibile
		Utils.log("notifyFFError");
		
		if(fragment != null) {
			
			fragment.setDisableUpdate(true);
	        
	        // The cache is loaded only when nothing has been validated yet, so a list already
	        // shown after an error is left as it is.
	        if((fragment != null) && (fragment.isFFVisible()) && (!ImportRubricaTask2.isRunning()) && (!isValidatedData())){
	        	
	        	Utils.log("notifyService(null): FriendsFragment is visible...must update layout");
	        	
	        	//prendo i dati dalla cache
				initDataFromCache();
	        	
	        	Runnable runSetList = new Runnable() {
					
					@Override
					public void run() {
						if(getInstance().isValidatedData()){
							fragment.setListViewData(true);
						}
					}
				};
				
				fragment.getActivity().runOnUiThread(runSetList);
	        }
			
		} else  if((friend != null) && (friend.isFFVisible()) && (!ImportRubricaTask2.isRunning()) && (!isValidatedData())){
	        
	        Utils.log("notifyService(null): FriendsFragment is visible...must update layout");
			
			//prendo i dati dalla cache
	    	initDataFromCache();
	    	
	    	//aggiorno l'interfaccia grafica
	    	Runnable runSetList = new Runnable() {
			
				@Override
				public void run() {
					if(getInstance().isValidatedData()){
						friend.setListViewData(true);
					}
				}
			};
			
			friend.getActivity().runOnUiThread(runSetList);
        }
		
		
	}
	
	//notifica l'esito dell'aggiornamento dei contatti
	public void notifyService(boolean worked) {
		
		//aggiornare interfaccia grafica se la finestra e' visibile
		Utils.log("notifyService");
		
		// With a service host the outcome is first reported to it, then the TabApp counter and
		// visible list are refreshed; on failure the cache is loaded only if no validated data
		// exists yet.
		if(service != null) {
			
			if(worked){
				Utils.log("notifyService - receivedItems");
				
				// receivedItems is called before the UI refresh, whatever the state of the lists.
				service.receivedItems();
				
				if(contextTB != null){
					Utils.log("notifyService calling updateNewNotificheNumber - contextTB");
					
					contextTB.updateNewNotificheNumber();
				} else {
					Utils.log("notifyService - contextTB is null");
				}
				
		        if((fragment != null) && (fragment.isFFVisible()) && (!ImportRubricaTask2.isRunning()) && (isValidatedData())){
		        	
		        	Utils.log("notifyService: FriendsFragment is visible...must update layout");
		        	
		        	Runnable runSetList = new Runnable() {
						
						@Override
						public void run() {
							fragment.setListViewData(true);
						}
					};
					
					fragment.getActivity().runOnUiThread(runSetList);
		        	
		        } else  if((friend != null) && (friend.isFFVisible()) && (!ImportRubricaTask2.isRunning()) && (isValidatedData())){
		        	Utils.log("notifyService: FriendsFragment is visible...must update layout");
		        	
		        	Runnable runSetList = new Runnable() {
						
						@Override
						public void run() {
							friend.setListViewData(true);
						}
					};
					
					friend.getActivity().runOnUiThread(runSetList);
		        }
			} else {
				//update di contatti non riuscito
				Utils.log("notifyService - receivedNoItems");
				
				service.receivedNoItems();
				
				if((fragment != null) && (fragment.isFFVisible()) && (!ImportRubricaTask2.isRunning()) && (!isValidatedData())){
		        	
		        	Utils.log("notifyService(null): FriendsFragment is visible...must update layout");
		        	
		        	//prendo i dati dalla cache
			    	initDataFromCache();
			    	
		        	//aggiorno l'interfaccia grafica
		        	Runnable runSetList = new Runnable() {
						
						@Override
						public void run() {
							if(getInstance().isValidatedData()){
								fragment.setListViewData(true);
							}
						}
					};
					
					fragment.getActivity().runOnUiThread(runSetList);
		        	
		        } else  if((friend != null) && (friend.isFFVisible()) && (!ImportRubricaTask2.isRunning()) && (!isValidatedData())){
			        
			        Utils.log("notifyService(null): FriendsFragment is visible...must update layout");
					
			        //prendo i dati dalla cache
			        initDataFromCache();
			    	
			    	//aggiorno l'interfaccia grafica
			    	Runnable runSetList = new Runnable() {
					
						@Override
						public void run() {
							if(getInstance().isValidatedData()){
								friend.setListViewData(true);
							}
						}
					};
					
					friend.getActivity().runOnUiThread(runSetList);
		        }
				
			}
			
		} else {
			
			Utils.log("notifyService - service is null");
			
			// Without a service host the same refreshes run, but no receivedItems or
			// receivedNoItems report is made.
			if(worked){
				Utils.log("notifyService - receivedItems");
				
				if(contextTB != null){
					Utils.log("notifyService calling updateNewNotificheNumber - contextTB");
					
					contextTB.updateNewNotificheNumber();
				} else {
					Utils.log("notifyService - contextTB is null");
				}
		        if((fragment != null) && (fragment.isFFVisible()) && (!ImportRubricaTask2.isRunning()) && (isValidatedData())){
		        	
		        	Utils.log("notifyService: FriendsFragment is visible...must update layout");
		        	
		        	Runnable runSetList = new Runnable() {
						
						@Override
						public void run() {
							fragment.setListViewData(true);
						}
					};
					
					fragment.getActivity().runOnUiThread(runSetList);
		        	
		        } else  if((friend != null) && (friend.isFFVisible()) && (!ImportRubricaTask2.isRunning()) && (isValidatedData())){
		        	Utils.log("notifyService: FriendsFragment is visible...must update layout");
		        	
		        	Runnable runSetList = new Runnable() {
						
						@Override
						public void run() {
							friend.setListViewData(true);
						}
					};
					
					friend.getActivity().runOnUiThread(runSetList);
		        }
			} else {
				//update di contatti non riuscito
				if((fragment != null) && (fragment.isFFVisible()) && (!ImportRubricaTask2.isRunning()) && (!isValidatedData())){
		        	
		        	Utils.log("notifyService(null): FriendsFragment is visible...must update layout");
		        	
		        	//prendo i dati dalla cache
		        	initDataFromCache();
		    		
		    		//aggiorno l'interfaccia grafica
		    		Runnable runSetList = new Runnable() {
						
						@Override
						public void run() {
							if(getInstance().isValidatedData()){
								fragment.setListViewData(true);
							}
						}
					};
					
					fragment.getActivity().runOnUiThread(runSetList);
		        } else  if((friend != null) && (friend.isFFVisible()) && (!ImportRubricaTask2.isRunning()) && (isValidatedData())){
		        	Utils.log("notifyService: FriendsFragment is visible...must update layout");
		        	
		        	//prendo i dati dalla cache
		        	initDataFromCache();
		    		
		    		//aggiorno l'interfaccia grafica
		    		Runnable runSetList = new Runnable() {
						
						@Override
						public void run() {
							if(getInstance().isValidatedData()){
								friend.setListViewData(true);
							}
						}
					};
					
					friend.getActivity().runOnUiThread(runSetList);
		        }
				
			}
			
		}
		
		
	}

	/**
	 * Private pair used only by resetIgnored and the setContext overloads.
	 */
	private boolean isForceResetIgnored() {
		return forceResetIgnored;
	}

	private void setForceResetIgnored(boolean forceResetIgnored) {
		synchronized(Boolean.valueOf(this.forceResetIgnored)){
			this.forceResetIgnored = forceResetIgnored;
		}
	}
	
	/**
	 * Returns an empty string when no remote service is bound, and keeps it when the call throws.
	 */
	public String getContactIdByPhoneNumber(String phoneNumber){
		String contactId = "";
			
		if(remoteService != null){
			try{
				contactId = remoteService.getIdContact(phoneNumber);
			} catch (Exception e) {
				e.printStackTrace();
				
			}
			Utils.log("Returning contactId = "+contactId);
		}
		
		
		return contactId;
		
	}

	public boolean isFirstAccess() {
		return firstAccess;
	}

	public void setFirstAccess(boolean firstAccess) {
		this.firstAccess = firstAccess;
	}

	/**
	 * Read by every list redraw in this class; it turns true only when a rebuild stores a new
	 * friends list.
	 */
	public boolean isValidatedData() {
		return validatedData;
	}

	public void setValidatedData(boolean validatedData) {
		this.validatedData = validatedData;
	}

	public boolean isValidatedNotif() {
		return validatedNotif;
	}


	public void setValidatedNotif(boolean validatedNotif) {
		this.validatedNotif = validatedNotif;
		
		// Setting true refreshes the TabApp notification counter when a TabApp host is attached;
		// false does nothing more.
		if(validatedNotif){
			if(contextTB != null){
				Utils.log("notifyService calling updateNewNotificheNumber - contextTB");
				contextTB.updateNewNotificheNumber();
			}	
		}
		
	}
	
	
	
	
	/**
	 * Rebuilds every friend whose id matches, ignoring case, with the new photo URL while keeping
	 * name, description, number, status, circles and likes, then swaps the list in.
	 */
	public void updateDataById(String userId, final String newPhotoUrl){
		/*
		 * Aggiorna la foto di un contatto
		 * 
		 * */
		
		Utils.log("ContactSingleton - updateDataById");
		
		// Works on a copy so the shown list is not changed element by element during the loop.
		ArrayList<ContactElem> dataTmp = new ArrayList<ContactElem>(data);
		
		try {

			Utils.log("ContactSingleton - updateDataById , UserID="+userId+", newPhotoPath="+newPhotoUrl);
				
				for(int i=0; i< dataTmp.size(); i++){
					boolean elementToElaborate = false;
					
					final ContactElem currEl = dataTmp.get(i);
					final int currIndex = i;
					String currId = currEl.getIdUser();
					
					// A null id on any element throws here; the catch sets the force flag and the
					// partly updated copy is still swapped in below.
					if(currId.equalsIgnoreCase(userId)){
						elementToElaborate = true;	
					}
					
					if(elementToElaborate){
						
						//trovato l'elemento lo modifico
						if(fragment != null){
							// Host order here is only fragment, service, then contextTB; a tablet
							// Friend or TIMCloudActivity host falls to the contextTB branch.
							Runnable runSetData = new Runnable() {
								
								@Override
								public void run() {
									final ContactElem friend = new ContactElem(fragment.getActivity().getApplicationContext());
									friend.setData(currEl.getNome(), currEl.getDesc(), currEl.getPhoneNr(),
											currEl.getIdUser(), currEl.getStatus(), newPhotoUrl);
									
									//inserisco i dati sulla Lista delle circles e sui likes
									friend.setCircleList(currEl.getCircleList());
									friend.setLikeCount(currEl.getLikeCount());
									friend.setNotLikeCount(currEl.getNotLikeCount());
									
									dataTmp.set(currIndex,friend);
								}
							};
							
							runSetData.run();
							
						} else if(service != null){
							Runnable runSetData = new Runnable() {
								
								@Override
								public void run() {
									final ContactElem friend = new ContactElem(service.getApplicationContext());
									friend.setData(currEl.getNome(), currEl.getDesc(), currEl.getPhoneNr(),
											currEl.getIdUser(), currEl.getStatus(), newPhotoUrl);
									
									//inserisco i dati sulla Lista delle circles e sui likes
									friend.setCircleList(currEl.getCircleList());
									friend.setLikeCount(currEl.getLikeCount());
									friend.setNotLikeCount(currEl.getNotLikeCount());
									
									dataTmp.set(currIndex,friend);
								}
							};
							
							runSetData.run();
						} 
						
						else {
							
							Runnable runSetData = new Runnable() {
								
								@Override
								public void run() {
									final ContactElem friend = new ContactElem(contextTB.getApplicationContext());
									friend.setData(currEl.getNome(), currEl.getDesc(), currEl.getPhoneNr(),
											currEl.getIdUser(), currEl.getStatus(), newPhotoUrl);
									
									//inserisco i dati sulla Lista delle circles e sui likes
									friend.setCircleList(currEl.getCircleList());
									friend.setLikeCount(currEl.getLikeCount());
									friend.setNotLikeCount(currEl.getNotLikeCount());
									
									dataTmp.set(currIndex,friend);
								}
							};
							
							runSetData.run();
						}		
					
						// Each match also forces the next load to refresh the cache from the
						// server.
						setForceUpdateCache(true);
						
					} else {
						Utils.log("updateDataById: elemento scartato - ID "+currId);
					}
					
				}

		} catch (Exception e) {
			
			Utils.log("updateDataById: errore nella lista user:"+e);
			e.printStackTrace();
			
			setForceUpdateCache(true);
			
		} 
		
		// The old list is cleared before the swap, so earlier getData holders see an empty list.
		synchronized(data){
			data.clear();
			data = dataTmp;
		}
		
	}

	/**
	 * Needed before a cache load when no fragment, friend, service or activity is attached, since
	 * widgetContext is then the only context available.
	 */
	public void setWidgetContext(Context widgetContext) {
		
		this.widgetContext = widgetContext;
		
	}
	
}
