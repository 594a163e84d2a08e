/*
 * Mirrors the device's mobile phone contacts into a local database through ContactDbAdapter and
 * reacts to changes in the contacts provider. onChange hops to the main thread and either starts a
 * checker pass at once or, when the isSyncNeeded preference is "true" or empty, debounces bursts
 * of changes with a Timer. A pass runs startChecker on a worker thread guarded by checkRunning: it
 * may post SynchUtils.handleSynchCall to the main thread, then copies phone contacts with
 * copyContacts(true) and diffs them in checkContactTables, flagging update_available and
 * cacheToUpdate in the servicePreferences file. Most other public methods delegate to the adapter,
 * reopening it first if it is null or closed. openDB should run before a pass so personalNumber is
 * loaded and the user's own number is skipped.
 */
package it.ixdevex.timcloud.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timphonebook.utils.SharedPrefs;
import it.ixdevex.timphonebook.utils.SynchUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class ContactContentObserver extends ContentObserver
{
	final static String TAG = ContactContentObserver.class.getSimpleName();
	Context context = null;
	/**
	 * Set while a startChecker worker thread is alive, so mySynch starts only one checker thread
	 * at a time; cleared when a pass ends with no rerun request or when the thread catches an
	 * exception.
	 */
	boolean checkRunning = false;
	/**
	 * Requests one more checker pass: set by mySynch when a pass is already running and by
	 * startChecker after its 30-second back-off; startChecker reads it at the end and recurses
	 * instead of finishing.
	 */
	boolean restartChecker = false;
	boolean isPrepared=false;
	/**
	 * The user's own normalized number, loaded by openDB or setPersonalNumber; matching numbers
	 * are neither copied nor exported. Until one of those runs it is null, and equals(null) is
	 * false, so nothing is excluded.
	 */
	private String personalNumber;	
	/**
	 * Static so every observer instance sees it; startChecker sets it before posting the sync and
	 * skips the whole sync decision while it is true.
	 */
	private static boolean isSyncRunning = false;
    /**
     * Static flag reset to false after each mySynch started from onChange; other code reads and
     * sets it through the static accessors.
     */
    private static boolean lockSecondPass = false;
    

	ContactDbAdapter contactDbAdapter;
	private Pattern p;
	
	//Timer per evitare che un secondo update sia iniziato mentre un primo update è ancora nel timer
	private TimerTask timerTask = null;
    /**
     * Replaced with a fresh Timer whenever a debounce starts, because a cancelled java.util.Timer
     * cannot schedule new tasks.
     */
    private Timer timer = new Timer();
    /**
     * Counts onChange calls that arrive while the debounce task is pending; each timer tick that
     * finds it non-zero resets it, and the sync starts only on a tick that finds it at zero.
     */
    private int countObserverCalls = 0;
    /**
     * Last value read from the isSyncNeeded shared preference in onChange; startChecker uses its
     * own local of the same name.
     */
    String isSyncNeeded;
    /**
     * Main-thread handler used to move onChange work off the thread that delivers the
     * notification.
     */
    final Handler _handler =  new Handler(Looper.getMainLooper());
    

	public ContactContentObserver(Context context) {
		// No handler is passed, so the platform calls onChange directly on the thread that
		// dispatches the notification; onChange then posts its work to _handler.
		super(null);
		this.context = context;
		contactDbAdapter = new ContactDbAdapter(context); 
		// Matches any single non-digit character; normalize deletes every match.
		p = Pattern.compile("[^0-9]");
		// Logs null here because personalNumber is only set later by openDB or setPersonalNumber.
		Utils.log("---//--- username: " + personalNumber);
	}
	
	/**
	 * Returning true asks to receive notifications for changes made through the cursor this
	 * observer is registered with as well.
	 */
	public boolean deliverSelfNotifications() { 
     return true; 
    } 
	
	/**
	 * Override onChange with our own code to do something when the content changes.
	 * 
	 * @param selfChange
	 *            boolean
	 */
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);

		Utils.log("---//--- onChange selfChange: " + selfChange);
		Utils.logPB("---//--- onChange selfChange: " + selfChange);
		
		//incapsulo la chiamata per avere un collegamento al thread UI
		_handler.post(new Runnable() { 		    	                    
  		    @Override
  		    public void run() { 
  		    	// lancio un Timer di avvio sincronizzazione
  		    	
				SharedPrefs.getInstance().setBoolean("waitOperationsInProgress", true);
  		    	
  		    	isSyncNeeded = SharedPrefs.getInstance().getString("isSyncNeeded");
  		    	
  		    	// An empty value counts as needing a sync and takes the debounced path; any other
  		    	// value runs mySynch immediately.
  		    	if(isSyncNeeded.equals("true") || isSyncNeeded.equals("")){
  		    	// Only one debounce task exists at a time; later changes only bump
  		    	// countObserverCalls.
  		    	if (timerTask == null) {
	  		        timer = new Timer();
	  		        Utils.logPB("---//--- onChange selfChange: Lanciato Timer");
	  		        timerTask = new TimerTask() {  
			            public void run() {
			            	// Runs on the Timer's own thread, not on the main thread.
			            	if (countObserverCalls == 0) {
				            	Utils.logPB("---//--- onChange selfChange: Cancellato Timer");
			            		// Cancelling from inside the task stops further ticks; clearing
			            		// timerTask lets the next onChange schedule a new Timer.
			            		timer.cancel();
				                timerTask = null;
				                
				                mySynch();
				                lockSecondPass = false;
				                
			            	} else {
			            		Utils.logPB("---//--- onChange selfChange: Observer counter = 0");
			            		countObserverCalls = 0;
			            	}
			            }
	  		        };
		          // First tick 15 s after the change, then every 10 s. Example: changes at 0 s and
		          // 5 s leave the count at 1; the tick at 15 s resets it to 0, and the tick at 25
		          // s finds 0 and runs mySynch.
		          timer.schedule(timerTask, 15000, 10000);//start: 15 secondi dopo onChange          
  		    	
  		    } else {
  		    	countObserverCalls++;
  		    	Utils.logPB("---//--- onChange selfChange: C'\u00e8 gia un timer attivo");
  		    }
  		    	} else {
  		    		// Sync not flagged as needed: run the checker right away without debounce.
  		    		mySynch();
  		    		lockSecondPass = false;
  		    	}
  		    }
  		});

	}
	
	/**
	 * Synchronized so the check-and-set of checkRunning is atomic between its callers on the main
	 * thread and on the Timer thread. If a checker is already running, it only requests one more
	 * pass through restartChecker instead of starting a second thread.
	 */
	@SuppressWarnings("unused")
	private synchronized void mySynch(){
		Utils.log("---//--- mySynch");
	
		if (!checkRunning) {
			checkRunning = true;
			Thread tChecker = new Thread() {
				public void run() {
					try {
						startChecker();
					} catch (Exception e) {
						e.printStackTrace();
						// Clears the guard on failure so a later change can start a new checker;
						// restartChecker keeps whatever value it had.
						checkRunning = false;
					}
				}
			};

			tChecker.start();
		} else {
			restartChecker = true;
		}
	}

	/**
	 * Runs one checker pass on the worker thread and, when restartChecker was set during it, runs
	 * another before clearing checkRunning. The contact copy and table diff run on every pass that
	 * does not throw, whether or not a sync is started.
	 */
	@SuppressWarnings({ "deprecation", "unused" })
	private void startChecker() throws Exception {
		// Cleared first so only requests made during this pass trigger a rerun.
		restartChecker = false;
		Utils.log("Start checker");
		Utils.logPB("Start checker");
		
		Utils.logPB("isSyncRunning= " + isSyncRunning);
		
		String isSyncNeeded = null;
		String firstSyncJustDid = null; //Utilizzo firstSyncDone
		
		if (!isSyncRunning) {
			
			try {
				// Both default to "false"; if reading fails, isSyncNeeded falls back to "false".
				isSyncNeeded = SharedPrefs.getInstance().getString("isSyncNeeded","false");
				firstSyncJustDid = SharedPrefs.getInstance().getString("FirstSyncDone","false");
			} catch (Exception e) {
				isSyncNeeded = "false";
				e.printStackTrace();
			}
		
			Utils.logPB("BEFORE AUTO SYNC: isSyncNeeded " + isSyncNeeded);
			Utils.logPB("BEFORE AUTO SYNC: firstSyncJustDid " + firstSyncJustDid);
			
			//devo guardare se la prima sync è stata già fatta
			if (!isSyncNeeded.equals("true") && !firstSyncJustDid.equals("false")) {
				// No sync flagged and FirstSyncDone is anything but "false": nothing to send, so
				// the wait flag set in onChange is cleared.
				SharedPrefs.getInstance().setBoolean("waitOperationsInProgress", false);
			}
			else if (!SharedPrefs.getInstance().getString("sync_rubrica_status").equals("3")){
				Utils.logPB("startChecker - Starting sync");
				setSyncRunning(true);
		        Handler handler =  new Handler(Looper.getMainLooper());
		        handler.post(new Runnable() {		    	                    
		    		    @Override
		    		    public void run() { 
		    		    	// Posted to the main thread; the worker thread goes on with the copy
		    		    	// and diff without waiting for it.
		    		    	SynchUtils.getInstance().handleSynchCall();
		    		    }
		    		}
		    		);
			}
			else {
					// Will happen if you are doing a sync while another one is currently running
					// or if for some reason the sync running flag is not correct
					Utils.logPB("startChecker - NOT Starting sync because another one is running");
					// The 30-second sleep blocks only this worker thread; restartChecker then
					// repeats the pass, so while isSyncNeeded stays other than "false" and this
					// branch is reached, the check recurs about every 30 s.
					if (!SharedPrefs.getInstance().getString("isSyncNeeded").equals("false") ) {
						// Add a pause so not to hog the processor
						SystemClock.sleep(30000);
					    restartChecker = true;
					}		
			}
		}
		Utils.logPB("SYNC_NEEDED IN OBSERVER = "+isSyncNeeded);
		// The copy must come first because checkContactTables diffs against the rows copyContacts
		// just wrote and ends by erasing the table named temp.
		copyContacts(true);
		checkContactTables();
		
		Utils.log("RUBRICA: ContactContentObserver.startChecker");
		
		// Recursion, not a loop: each rerun adds a stack frame, and checkRunning stays true until
		// a pass ends with no rerun request.
		if (restartChecker)
			startChecker();
		else
			checkRunning = false;
		
	}
	
	/**
	 * Reads every contact with a phone number from the contacts provider and stores each of its
	 * numbers that normalizes to an Italian mobile number other than the user's own: into the
	 * temporary table when temp is true, into the main contacts table otherwise, with the last
	 * column set to 0. Three queries are nested per number: contacts, the contact's phone rows,
	 * and its structured-name row. Every cursor is closed in a finally block even when a query or
	 * insert throws.
	 */
	public void copyContacts(boolean temp) throws Exception {
		Utils.log("---//--- copyContacts temp: " + temp);
		
		// Creates and opens a fresh adapter if none exists or its database is closed, for example
		// after closeDB; the same guard recurs in most public methods.
		if (contactDbAdapter == null || !contactDbAdapter.isDbOpen()) {
			contactDbAdapter = new ContactDbAdapter(context); 	
			contactDbAdapter.open();
		} 
		
		Cursor cur = null;
		try { 
			ContentResolver cr = context.getContentResolver(); 
			cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

			if (cur != null && cur.getCount() > 0) {
				while (cur.moveToNext()) {
					String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
					// HAS_PHONE_NUMBER is read as text and parsed; contacts with 0 are skipped
					// without querying phones.
					if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
						Cursor pCur = null;
						try {
							pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,  
									"contact_id=?", new String[]{id}, null);
							// A contact can have several phone rows; each one is stored as its own
							// row.
							while (pCur != null && pCur.moveToNext()) {
								String number = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
								String numberNormalized = normalize(number);
								String display_name = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
								// These stay empty when the contact has no structured-name row.
								String nome = "";
								String cognome = "";

								//Recupero nome e cognome
								final String[] projection = new String[] {
										ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
										ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME};
								final String where = ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
								final String[] whereParameters = new String[]{id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
								Cursor nameCur = null;

								try {
									nameCur = cr.query(ContactsContract.Data.CONTENT_URI, projection, where, whereParameters, null);
									if (nameCur != null) {
										// Only the first structured-name row is used; GIVEN_NAME
										// or FAMILY_NAME can still come back null.
										if (nameCur.moveToFirst()) {

											nome = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
											cognome = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
										}
									}

								} finally {
									if (nameCur != null) {
										nameCur.close();
									}
								}

								// Example: a stored "+39 333 123 4567" normalizes to "3331234567",
								// ten digits starting with 3, so it is kept unless it equals
								// personalNumber.
								if (!numberNormalized.equals(personalNumber) && isMobileNumIT(numberNormalized)) { 									

									if (temp) {									
										contactDbAdapter.insertTmpContact(id, number, numberNormalized, display_name, nome, cognome, 0);
									} else {
										contactDbAdapter.insertContact(id, number, numberNormalized, display_name, nome, cognome, 0);
									}
								}
							}
						} finally {
							if (pCur != null)
								pCur.close();
						}
					}
				}
			}
		} finally {
			if (cur != null)
				cur.close();
		}
	}

	/**
	 * Accepts 8 to 11 digits starting with 3: "3331234567" passes, while "0612345678" (starts with
	 * 0) and "333123" (six digits) fail. Numbers left with a 00 foreign prefix fail because they
	 * start with 0.
	 */
	private boolean isMobileNumIT(String norm_num) {
		return (norm_num.length() >= 8 && norm_num.length() <= 11) && (norm_num.startsWith("3"));
	}

	/**
	 * Drops an Italian country prefix (0039 or +39), rewrites any other leading + as 00, then
	 * deletes every non-digit. Prefixes are matched on the raw string, so they must be the very
	 * first characters. Example: "+44 12 3456" becomes "0044 12 3456" and then "0044123456";
	 * "0039-333-1234567" becomes "3331234567".
	 */
	private String normalize(String number) {

		if (number.startsWith("0039")) {
			number = number.substring(4);
		}
		else if (number.startsWith("+39")) {
			number = number.substring(3);
		}
		else if (number.startsWith("+")) {
			number = "00" + number.substring(1);
		}
		
		String numberNormalized = p.matcher(number).replaceAll("");

		return numberNormalized;
	}
	
	/**
	 * Returns how many rows fetchAllContacts yields, or 0 when it returns null; the cursor is used
	 * only for its count and closed at once.
	 */
	public int count() {

		if (contactDbAdapter == null || !contactDbAdapter.isDbOpen()) {
			contactDbAdapter = new ContactDbAdapter(context); 	
			contactDbAdapter.open();
		} 
		
		int count = 0;
		Cursor cur = null;

		try {
			cur = contactDbAdapter.fetchAllContacts();
			if (cur != null)
				count = cur.getCount();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		return count;
	}
	
	/**
	 * Unlike most methods here, these erase calls use the adapter as is, without the null or
	 * isDbOpen guard.
	 */
	public void eraseTables() throws Exception { 
		contactDbAdapter.eraseTables();
	}
	
	public void eraseTableCache() { 
		contactDbAdapter.eraseTableCache();
	}

	public void eraseNotifTable() { 
		contactDbAdapter.eraseNotifTable();
	}
	
	public void erasePrefsTable() { 
		contactDbAdapter.erasePrefsTable();
	}
	
	/**
	 * Applies five passes over adapter queries in fixed order: rows to delete by id, rows to
	 * delete by name, rows whose name changed, new rows, and new rows by name. Updates and inserts
	 * are written with flag 1, whereas copyContacts writes 0. Any pass that finds rows sets both
	 * update_available and cacheToUpdate to true; a pass that finds nothing leaves them unchanged,
	 * so this method never sets them to false.
	 */
	public void checkContactTables() throws Exception {
		Utils.log("---//--- checkContactTables ");
		
		if (contactDbAdapter == null || !contactDbAdapter.isDbOpen()) {
			contactDbAdapter = new ContactDbAdapter(context); 	
			contactDbAdapter.open();
		} 
		
		Cursor cur = null;
		
		//CHECK CONTACTS DELETED
		try {
			cur = contactDbAdapter.getDeletedContacts();
			if (cur != null && cur.getCount() > 0) {

				Utils.log("---//--- contatti eliminati: " + cur.getCount());
				do {
					// Deletion goes by the local row _ID, not by CONTACT_ID; the other columns are
					// read only for the log.
					int id = cur.getInt(cur.getColumnIndex("_ID"));
					Utils.log("---//--- Eliminato ID: " + id + " phone: " + cur.getString(cur.getColumnIndex("PHONE_NUMBER")) + " phone_normalized: " + cur.getString(cur.getColumnIndex("PHONE_NUMBER_NORMALIZED"))+ " contact_id: " + cur.getString(cur.getColumnIndex("CONTACT_ID")));
					contactDbAdapter.deleteContact(id);
				} while (cur.moveToNext());
				
				setUpdateAvailable(true);
				setCacheToUpdate(true);
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		
		try {
			cur = contactDbAdapter.getDeletedContactsByName();
			if (cur != null && cur.getCount() > 0) {

				Utils.log("---//--- contatti eliminati: " + cur.getCount());
				do {
					int id = cur.getInt(cur.getColumnIndex("_ID"));
					Utils.log("---//--- Eliminato ID: " + id + " phone: " + cur.getString(cur.getColumnIndex("PHONE_NUMBER")) + " phone_normalized: " + cur.getString(cur.getColumnIndex("PHONE_NUMBER_NORMALIZED"))+ " contact_id: " + cur.getString(cur.getColumnIndex("CONTACT_ID")));
					contactDbAdapter.deleteContact(id);
				} while (cur.moveToNext());
				
				setUpdateAvailable(true);
				setCacheToUpdate(true);
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		
		try {
			// Each changed row is rewritten through updateContactName with its contact id, number,
			// normalized number and new names; oldDisplayName is only logged.
			cur = contactDbAdapter.getNameChangedContacts();
			if (cur != null && cur.getCount() > 0) {

				Utils.log("---//--- Nomi Contatti cambiati: " + cur.getCount());
				do {
					String phone = cur.getString(cur.getColumnIndex("PHONE_NUMBER"));
					String phone_norm = cur.getString(cur.getColumnIndex("PHONE_NUMBER_NORMALIZED"));
					String contactID = cur.getString(cur.getColumnIndex("CONTACT_ID"));
					String display_name = cur.getString(cur.getColumnIndex("DISPLAY_NAME"));
					String nome = cur.getString(cur.getColumnIndex("NOME"));
					String cognome = cur.getString(cur.getColumnIndex("COGNOME"));
					String oldDisplayName = cur.getString(cur.getColumnIndex("oldDisplayName"));

					Utils.log("---//--- Nome Cambiato phone: " + phone + " phone_normalized: " + phone_norm + " contact_id: " + contactID + " oldDisplayName:" +  oldDisplayName + "DisplayName: " + display_name);
					contactDbAdapter.updateContactName(contactID, phone, phone_norm, display_name, nome, cognome, 1);
				} while (cur.moveToNext());
				
				setUpdateAvailable(true);
				setCacheToUpdate(true);
			}
		} finally {
			if (cur != null)
				cur.close();
		}

		//CHECK NEW CONTACTS
		try {
			cur = contactDbAdapter.getNewContacts();
			if (cur != null && cur.getCount() > 0) {

				Utils.log("---//--- Nuovi contatti: " + cur.getCount());
				do {
					String phone = cur.getString(cur.getColumnIndex("PHONE_NUMBER"));
					String phone_norm = cur.getString(cur.getColumnIndex("PHONE_NUMBER_NORMALIZED"));
					String contactID = cur.getString(cur.getColumnIndex("CONTACT_ID"));
					String display_name = cur.getString(cur.getColumnIndex("DISPLAY_NAME"));
					String nome = cur.getString(cur.getColumnIndex("NOME"));
					String cognome = cur.getString(cur.getColumnIndex("COGNOME"));

					Utils.log("---//--- Nuovo phone: " + phone + " phone_normalized: " + phone_norm + " contact_id: " + contactID);
					contactDbAdapter.insertContact(contactID, phone, phone_norm, display_name, nome, cognome, 1);
				} while (cur.moveToNext());
				
				setUpdateAvailable(true);
				setCacheToUpdate(true);
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		
		
		//CHECK NEW CONTACTS BY NAME
		try {
			cur = contactDbAdapter.getNewContactsByName();
			if (cur != null && cur.getCount() > 0) {

				Utils.log("---//--- Nuovi contatti: " + cur.getCount());
				do {
					String phone = cur.getString(cur.getColumnIndex("PHONE_NUMBER"));
					String phone_norm = cur.getString(cur.getColumnIndex("PHONE_NUMBER_NORMALIZED"));
					String contactID = cur.getString(cur.getColumnIndex("CONTACT_ID"));
					String display_name = cur.getString(cur.getColumnIndex("DISPLAY_NAME"));
					String nome = cur.getString(cur.getColumnIndex("NOME"));
					String cognome = cur.getString(cur.getColumnIndex("COGNOME"));

					Utils.log("---//--- Nuovo phone: " + phone + " phone_normalized: " + phone_norm + " contact_id: " + contactID);
					contactDbAdapter.insertContact(contactID, phone, phone_norm, display_name, nome, cognome, 1);
				} while (cur.moveToNext());
				
				setUpdateAvailable(true);
				setCacheToUpdate(true);
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		
		
	
		// Reached only after all five passes succeed; an exception in any pass leaves the temp
		// rows in place.
		contactDbAdapter.eraseTable("temp");
	}

	/**
	 * Methods with the null or isDbOpen guard open a new adapter when they later find the database
	 * closed.
	 */
	public void closeDB(){
		Utils.log("ContactContentObserver - closeDB");
		contactDbAdapter.close();
	}

	/**
	 * Opens the existing adapter and loads personalNumber from the stored "username" preference,
	 * using an empty string when it is absent.
	 */
	public void openDB(){
		Utils.log("ContactContentObserver - openDB");
		contactDbAdapter.open();
		 
		personalNumber = contactDbAdapter.getPreference("username");
		if (personalNumber == null) personalNumber = "";
	}
	
	public boolean isUpdateAvailable(){
		
		Utils.log("ContactContentObserver - isUpdateAvailable");
		// update_available lives in the private servicePreferences file and defaults to false.
		SharedPreferences preferences = context.getSharedPreferences("servicePreferences", Context.MODE_PRIVATE);
		return preferences.getBoolean("update_available", false);
	}
	
	public void setUpdateAvailable(boolean updateAvailable) throws Exception {
		
		Utils.log("ContactContentObserver - setUpdateAvailable=" + updateAvailable);
		SharedPreferences preferences = context.getSharedPreferences("servicePreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("update_available", updateAvailable);
		// commit writes synchronously on the caller's thread, which is the checker worker when
		// called from checkContactTables.
		editor.commit();
	}
	
	public boolean isCacheToUpdate(){
		SharedPreferences preferences = context.getSharedPreferences("servicePreferences", Context.MODE_PRIVATE);
		// Defaults to true, so before anything is written the cache counts as needing an update.
		return preferences.getBoolean("cacheToUpdate", true);
	}
	
	public void setCacheToUpdate(boolean forceUpdate){
		SharedPreferences preferences = context.getSharedPreferences("servicePreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("cacheToUpdate", forceUpdate);
		editor.commit();
	}

	public Cursor fetchAllCachedContacts() {
		
		if (contactDbAdapter == null || !contactDbAdapter.isDbOpen()) {
			contactDbAdapter = new ContactDbAdapter(context); 	
			contactDbAdapter.open();
		} 
		
		return contactDbAdapter.fetchAllCachedContacts();
	}

	public long insertCacheContact(String contact_id, String phone_normalized, String stato, String userStatus, String photoUrl, String nome, boolean tmp) {
		// Guards only on isDbOpen, not on a null adapter.
		if (!contactDbAdapter.isDbOpen()) {
			contactDbAdapter = new ContactDbAdapter(context); 	
			contactDbAdapter.open();
		}
       
		return contactDbAdapter.insertCacheContact(contact_id, phone_normalized, stato, userStatus, photoUrl, nome, tmp);
	}

	public String getIdContact(String number) {
		if (contactDbAdapter == null || !contactDbAdapter.isDbOpen()) {
			contactDbAdapter = new ContactDbAdapter(context); 	
			contactDbAdapter.open();
		} 
		
		return contactDbAdapter.getIdContact(number);
	}

	/**
	 * Replaces the number loaded by openDB; it applies to the next copy and the next export.
	 */
	public void setPersonalNumber(String number) {
		personalNumber = number;	
		Utils.log("---//--- setPersonalNumber: " + personalNumber);
	}

	public boolean isIgnored(String number) {

		if (contactDbAdapter == null || !contactDbAdapter.isDbOpen()) {
			contactDbAdapter = new ContactDbAdapter(context); 	
			contactDbAdapter.open();
		} 

		boolean ignored = contactDbAdapter.fetchContactIgnored(number);
		Utils.log("ContactContentObserver: id " + number + " isIgnored=" + ignored);
		return ignored;
	}
	
	public boolean setIgnored(String number, int ignored) {

		if (contactDbAdapter == null || !contactDbAdapter.isDbOpen()) {
			contactDbAdapter = new ContactDbAdapter(context); 	
			contactDbAdapter.open();
		} 

		return contactDbAdapter.updateIgnored(number);
	}
	
	public boolean setContactId(String number, String contactId, String disp_name) {

		if (contactDbAdapter == null || !contactDbAdapter.isDbOpen()) {
			contactDbAdapter = new ContactDbAdapter(context); 	
			contactDbAdapter.open();
		} 

		return contactDbAdapter.updateContactId(number, contactId, disp_name);
	}

	
	public void resetIgnored() {
		if (contactDbAdapter == null || !contactDbAdapter.isDbOpen()) {
			contactDbAdapter = new ContactDbAdapter(context); 	
			contactDbAdapter.open();
		} 

		contactDbAdapter.resetTableIgnored();
	}

	public boolean updateCachedContactNewNotif(String contact_id, String number, String isNew,  String statoSrv, boolean force) {

		if (contactDbAdapter == null || !contactDbAdapter.isDbOpen()) {
			contactDbAdapter = new ContactDbAdapter(context); 	
			contactDbAdapter.open();
		} 

		return contactDbAdapter.updateCachedContactNewNotif(contact_id, number, isNew, statoSrv, force);

	}



	
	/**
	 * Builds an updateContactsRequest XML string: the token element, then one contatto element per
	 * row holding nome, cognome and numero. forceImport picks all stored contacts; otherwise only
	 * the adapter's to-export set is used. Returns null when no rows are found or when building
	 * throws.
	 */
	public String writeXmlContacts(String userId, boolean forceImport, String token) {
		if (contactDbAdapter == null || !contactDbAdapter.isDbOpen()) {
			contactDbAdapter = new ContactDbAdapter(context); 	
			contactDbAdapter.open();
		} 
		
		Cursor cur = null;
		String retString = null;
		
		try {	
			if (forceImport)
				cur = contactDbAdapter.fetchAllContacts();
			else
				cur = contactDbAdapter.fetchAllContactsToExport();
			
			int numContactsDB = cur.getCount();
			Utils.log("writeXmlContacts: retrieved num=" + numContactsDB + " from DB");
			
			if (cur != null && numContactsDB > 0) {
				Utils.log("---//--- getContactsList: " + cur.getCount());

				try {							
					retString = "<updateContactsRequest>" + "<token>" + token + "</token>";

					while (cur.moveToNext()) {
						String phone_norm, contact_id, nome, cognome;

						phone_norm = cur.getString(cur.getColumnIndex("PHONE_NUMBER_NORMALIZED"));
						contact_id = cur.getString(cur.getColumnIndex("CONTACT_ID"));

						// The user's own number is left out and is not marked as exported.
						if (!phone_norm.equals(personalNumber)) {

							nome = cur.getString(cur.getColumnIndex("NOME"));
							cognome = cur.getString(cur.getColumnIndex("COGNOME"));

							// Null names become empty elements instead of the text null.
							if (nome == null) nome = "";
							if (cognome == null) cognome = "";

							StringBuffer buffer = new StringBuffer();

							buffer.append("<contatto>");

							// i nomi vengono codificati per non rompere l'XML
							buffer.append("<nome>");
							// htmlEncode escapes characters such as & and <, so the name "A & B"
							// is written as "A &amp; B".
							buffer.append(TextUtils.htmlEncode(nome));
							buffer.append("</nome>");

							buffer.append("<cognome>");
							buffer.append(TextUtils.htmlEncode(cognome));
							buffer.append("</cognome>");

							buffer.append("<numero>");
							buffer.append(phone_norm);
							buffer.append("</numero>");

							buffer.append("</contatto>");

							retString += buffer.toString();
							
							// Each row is marked with "0" as it is appended, so rows already
							// marked stay marked even if a later row throws and null is returned.
							if (contactDbAdapter.updateContactToExport(phone_norm, contact_id, "0")) {}
						} else {
							Utils.log("scartato numero personale " + phone_norm);
						}
					}

					retString += "</updateContactsRequest>";

				} catch (Exception e) {
					e.printStackTrace();
					retString = null;
				}
			}
		} finally {

			if (cur != null)
				cur.close();
		}
			
		return retString;	
	}

	
	public boolean deleteCacheContact(String phone_normalized) {
		if (contactDbAdapter == null || !contactDbAdapter.isDbOpen()) {
			contactDbAdapter = new ContactDbAdapter(context); 	
			contactDbAdapter.open();
		} 
		
		return contactDbAdapter.deleteCacheContact(phone_normalized);
	}

	/**
	 * These preference methods go through the adapter's database, not the servicePreferences
	 * SharedPreferences file used above.
	 */
	public boolean putPreference(String key, String value) {
		if (contactDbAdapter == null || !contactDbAdapter.isDbOpen()) {
			contactDbAdapter = new ContactDbAdapter(context); 	
			contactDbAdapter.open();
		} 
		
		return contactDbAdapter.putPreference(key, value);	
	}
	
	public String getPreference(String key) {
		if (contactDbAdapter == null || !contactDbAdapter.isDbOpen()) {
			contactDbAdapter = new ContactDbAdapter(context); 	
			contactDbAdapter.open();
		} 
		
		return contactDbAdapter.getPreference(key);		
	}

	public void removePreference(String key) {
		
		if (contactDbAdapter == null || !contactDbAdapter.isDbOpen()) {
			contactDbAdapter = new ContactDbAdapter(context); 	
			contactDbAdapter.open();
		} 
		
		contactDbAdapter.removePreference(key);
	}
	
	public void eraseTableTmpCache() {
		if (contactDbAdapter == null || !contactDbAdapter.isDbOpen()) {
			contactDbAdapter = new ContactDbAdapter(context); 	
			contactDbAdapter.open();
		} 
		
		contactDbAdapter.eraseTableTmpCache();
	}
	
	@SuppressWarnings("unused")
	public void logDatabase(String tag) {
		Log.d(TAG, "---//--- DATABASE DUMP " + tag);

		Cursor cur = null;

		try {
			cur = contactDbAdapter.fetchAllContacts();
			while (cur != null && cur.moveToNext()) {
				String phone_norm = cur.getString(cur.getColumnIndex("PHONE_NUMBER_NORMALIZED"));
				String contactID = cur.getString(cur.getColumnIndex("CONTACT_ID"));
				String phone = cur.getString(cur.getColumnIndex("PHONE_NUMBER"));
				String display_name = cur.getString(cur.getColumnIndex("DISPLAY_NAME"));
				String nome = cur.getString(cur.getColumnIndex("NOME"));
				String cognome = cur.getString(cur.getColumnIndex("COGNOME"));
			}
		} finally {
			if (cur != null)
				cur.close();
		}

		try {
			cur = contactDbAdapter.fetchAllTmpContacts();
			while (cur.moveToNext()) {
				String phone_norm = cur.getString(cur.getColumnIndex("PHONE_NUMBER_NORMALIZED"));
				String contactID = cur.getString(cur.getColumnIndex("CONTACT_ID"));
				String phone = cur.getString(cur.getColumnIndex("PHONE_NUMBER"));
				String display_name = cur.getString(cur.getColumnIndex("DISPLAY_NAME"));
				String nome = cur.getString(cur.getColumnIndex("NOME"));
				String cognome = cur.getString(cur.getColumnIndex("COGNOME"));
			}
		} finally {
			if (cur != null)
				cur.close();
		}
	}

	/**
	 * Closes the adapter if it is still open when the observer is garbage-collected; any
	 * Throwable, including one from super.finalize, is only printed.
	 */
	protected void finalize() 
	{
		try {
			if (contactDbAdapter != null && contactDbAdapter.isDbOpen()) {
				contactDbAdapter.close();
			}
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

    public static boolean isLockSecondPass() {
        return lockSecondPass;
    }

    public static void setLockSecondPass(boolean lockSecondPass) {
        ContactContentObserver.lockSecondPass = lockSecondPass;
    }
    
    public static void setSyncRunning(boolean isSyncRunningTmp) {
    	// Logs the previous value, since the assignment comes after this call.
    	Utils.log("setSyncRunning " + isSyncRunning);
		isSyncRunning = isSyncRunningTmp;
	}

	public static boolean isSyncRunning() {
		return isSyncRunning;
	}

	public boolean isRestartChecker() {
		return restartChecker;
	}

	public void setRestartChecker(boolean restartChecker) {
		this.restartChecker = restartChecker;
	}
}
