/*
 * Runs the phonebook contact sync and reports its outcome. The status is persisted in SharedPrefs,
 * broadcast, and shown as a notification. handleSynchCall picks a path from stored flags. The
 * local-only path refreshes the temp sync table. Otherwise it checks connectivity and whether a
 * first sync was done, then starts SyncDbTask, whose result message reaches an anonymous Handler
 * that maps it to a status code through setSyncStatus. When the server has set FORCE_RESET, that
 * handler starts a RestoreTask instead, and RestoreHandler finishes it. The shared
 * isEnteredRestore field tells the sync handler not to reset the task operation while the restore
 * is running.
 */
package it.ixdevex.timphonebook.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.contact.ContactContentObserver;
import it.ixdevex.timcloud.notifications.DeletePhonebookNotificationReceiver;
import it.ixdevex.timcloud.notifications.SyncRubricaNotificationActivity;
import it.ixdevex.timcloud.util.NetworkTypeConnection;
import it.ixdevex.timcloud.util.NotificationUtil;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timphonebook.PhonebookManager;
import it.ixdevex.timphonebook.contact.ContactDbAdapter;
import it.ixdevex.timphonebook.contact.LocalDatabaseContacts;
import it.ixdevex.timphonebook.contact.LocalDatabaseSyncHandler;
import it.ixdevex.timphonebook.contact.objects.Contact;
import it.ixdevex.timphonebook.task.RestoreTask;
import it.ixdevex.timphonebook.task.SyncDbTask;

import java.util.ArrayList;
import java.util.Map;

public class SynchUtils {
	
        private static String TAG = SynchUtils.class.getSimpleName() + " - ";
	
	/**
	 * Status codes are kept as strings because they are stored under "sync_rubrica_status" and
	 * also used as broadcast Intent actions in setSyncStatus.
	 */
	public static final String SYNC_SUCCESSFULLY_FINISHED = "0";
	public static final String SYNC_FINISHED_WITH_WARNINGS = "1";		
	public static final String SYNC_FAILED = "2";
	public static final String SYNC_IN_PROGRESS = "3";
	
	public static final String SYNC_FAILED_FIRST_NEEDED = "4";
	public static final String SYNC_FAILED_LOW_BATTERY = "5";
	public static final String SYNC_FAILED_3G_CONNECTION = "6";
	public static final String SYNC_FAILED_FOR_INACTIVE_USER_STATE = "7";
	
	/**
	 * Notification types accepted by postNotification; any other value makes it return without
	 * posting.
	 */
	public static final int SYNC_STATUS = 10;
	public static final int BACKUP_STATUS = 20;
	
	/**
	 * Written by setSyncStatus, but getSyncStatus reads the persisted preference, not this field.
	 */
	private String syncStatus = null;
	/**
	 * Set to true just before a force-reset RestoreTask starts, and cleared by RestoreHandler when
	 * that task reports back.
	 */
	private boolean isEnteredRestore = false;
	
	private Context mContext;
	private Notification notification;
	private NotificationManager notificationManager;
	private ContactDbAdapter mDbAdapter;
	private LocalDatabaseContacts ldc;
	
	private static SynchUtils sInstance;
	
    /**
     * Needs SharedApplication.INSTANCE to be set up already, because the application context is
     * taken from it here.
     */
    protected SynchUtils() {
    	mContext = SharedApplication.INSTANCE.getApplicationContext();
	    mDbAdapter = new ContactDbAdapter(mContext);        	
		ldc = new LocalDatabaseContacts(mContext);
    }
    
    /**
     * Lazy singleton; synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized SynchUtils getInstance() {
    	
    	if (sInstance == null)
    		sInstance = new SynchUtils();
    	
    	return sInstance;
    }
    
	public void handleSynchCall() {
    	
    	try {    		
    		
    		Utils.logPB(TAG+"===============");
			Utils.logPB(TAG+"handleSynchCall");
			Utils.logPB(TAG+"===============");
			
    		LocalDatabaseSyncHandler ldsh = new LocalDatabaseSyncHandler(mContext);
    		
    		// A null sync type makes the equals call below throw, which ends in the catch block
    		// with SYNC_FAILED.
    		String synchType = SharedPrefs.getInstance().getString(Tags.SYNC_TYPE);
    		boolean fromNotification = SharedPrefs.getInstance().getBoolean("fromNotification");
    		boolean fromSyncAdapterManualCall = SharedPrefs.getInstance().getBoolean("fromSyncAdapterManualCall");
    		
    		if (mDbAdapter == null)
    			mDbAdapter = new ContactDbAdapter(mContext);
    		
    		// Stored as a string: any value other than "false" counts as a completed first sync.
    		String firstSyncJustDid = SharedPrefs.getInstance().getString("FirstSyncDone", "false");
    		boolean needToNotifyFirstSync = SharedPrefs.getInstance().getBoolean("needToNotifyFirstSyncAtLogin", true);
    		
			Utils.logPB("SYNCUTILS SYNC TYPE BEFORE CHOOSING: " + synchType);
    		
    		// The full sync runs only for automatic syncs or when one of the two one-shot trigger
    		// flags is set. Every other call only refreshes local data.
    		if ( (!synchType.equals(Tags.SYNC_TYPE_AUTOMATIC)) &&
    				(!fromNotification) &&
    				(!fromSyncAdapterManualCall) ) {
    			
    			// Not an automatic or user-requested sync: only refresh the temporary sync table
    			if (!ContactContentObserver.isLockSecondPass()) {
    				// The lock is taken before the refresh so that a later call sees it and skips
    				// the refresh. This method never releases it.
    				ContactContentObserver.setLockSecondPass(true);
    				Utils.logPB("before set sync running - only update Temp Sync Table");
    				String fromWhere = "fromBackup";
    				
	    			if (!mDbAdapter.isDbOpen())
	    				mDbAdapter.open();
	    			
	    			// The temp table is emptied and the adapter closed before
	    			// LocalDatabaseSyncHandler writes its update tagged "fromBackup".
	    			mDbAdapter.cleanSyncTempTable();
	    			
	    			mDbAdapter.close();
	    			
    				ldsh.writeUpdatedApplicationDb(fromWhere);
    			}
    			
    			
    			SharedPrefs.getInstance().setBoolean("waitOperationsInProgress", false);
	    	
    			ContactContentObserver.setSyncRunning(false);
    		}
    		else {
    			
    			// The trigger flags are consumed here, so a later call without a new trigger takes
    			// the local-only path.
    			if (fromNotification)
    				SharedPrefs.getInstance().removeString("fromNotification");
    			
    			if (fromSyncAdapterManualCall)
    				SharedPrefs.getInstance().removeString("fromSyncAdapterManualCall");
    			
	    		NetworkTypeConnection ntc = new NetworkTypeConnection();
	    		ntc.setContext(mContext);
	    		
	    		// With no connection, nothing is sent. The status becomes SYNC_FAILED, which also
	    		// posts the failure notification.
	    		if (!ntc.isConnected()) {
	    			
    				ContactContentObserver.setSyncRunning(false);
	    			
	    			setSyncStatus(SYNC_FAILED);
	        		
	    			Utils.logPB("SYNCUTILS NO CONNECTION AVAILABLE");
	    		}
	    		else {
	        		
	    			if (firstSyncJustDid.equals("false")) {
	    				
	    				boolean wizardCompleted = SharedPrefs.getInstance().getBoolean("wizard_complete", false);
	    				
	    				// While the wizard is incomplete, no status is set and no notification is
	    				// posted. The finally block still clears the running flag.
	    				if (wizardCompleted) {
    		                if (needToNotifyFirstSync) {
    		                	
		                    	// Blocks the calling thread for two seconds before reporting.
		                    	SystemClock.sleep(2000);
    		                	
		    	    			ContactContentObserver.setSyncRunning(false);
		    	    			
    		                	setSyncStatus(SYNC_FAILED_FIRST_NEEDED);
    		                	
    		                	Utils.logPB("SYNCUTILS NO FIRST SYNC DONE");
    		                } 
    		                else {
    		                	
		                    	SystemClock.sleep(2000);
		                    	
		                    	ContactContentObserver.setSyncRunning(false);
		                    	
		                    	// Re-arms the flag, so the next call in the same state posts the
		                    	// "first sync needed" status.
		                    	SharedPrefs.getInstance().setBoolean("needToNotifyFirstSyncAtLogin", true);
		                    	
    		                	Utils.logPB("SYNCUTILS NO FIRST SYNC DONE - NO NEED TO NOTIFY");
    		                }
	    				}
	    				else {
	                    	
	                    	Utils.logPB("WIZARD ANCORA VISIBLE, NON FACCIO NULLA");
	    					
	    				}
	    			}
	    			else {	
	    				
	    				// The no-argument Handler binds to the calling thread's Looper, so this
	    				// method must run on a thread that has one. Otherwise the constructor
	    				// throws, and the catch block records SYNC_FAILED. arg1 carries the
	    				// outcome: 0 means success, 1 a failure described by obj, 7 an inactive
	    				// user, and any other value a failure.
	    				Handler syncHandler = new Handler() {
	    					
	    		            @Override
	    		            public void handleMessage(Message message) {
	    		            	
	    		            	String msgTxt = "";
	    		            	
	    		                switch (message.arg1) {
	    		                
	    		                case 0:
	    		                	
	    		                	String isConflictFromDb = SharedPrefs.getInstance().getString("conflict", "false");
	    		                	
	    		                	// A stored conflict turns success into a warning carrying the
	    		                	// conflict count. For example, 3 conflicts format
	    		                	// sync_success_warning with "3".
	    		                	if((isConflictFromDb != null) && (isConflictFromDb.equals("true"))) {
	    		                		ArrayList<Map<String,Contact>> conflicts = TaskUtils.getInstance().getConflicts();
	    		                		if (conflicts != null) {
	    		                			setSyncStatus(SYNC_FINISHED_WITH_WARNINGS);
	    		                			
	    		                			Integer nConflicts = conflicts.size();
	    		                			
	    		                			msgTxt = mContext.getString(R.string.sync_success_warning, nConflicts.toString());
	    		                			
		    		                		SharedPrefs.getInstance().setBoolean("conflict", false);
		    		                		SharedPrefs.getInstance().setString("conflict", "false");
	    		                							                		
		    		                	} else {
		    		                		setSyncStatus(SYNC_SUCCESSFULLY_FINISHED);
		    		                		
		    		                		msgTxt = mContext.getString(R.string.sync_success);
		    		                	}
	    		                	} else {		    		                		
	    		                		msgTxt = mContext.getString(R.string.sync_success);
	    		                		
										String checkIfIsForceRestoreNeededFromDb = SharedPrefs.getInstance().getString(Tags.FORCE_RESET, "n");
	    		                		
										Utils.logPB("IS FORCE RESTORE NEEDED: ---------- " + checkIfIsForceRestoreNeededFromDb);
	    		    					// Only the exact value "y" triggers the restore. In that
	    		    					// case the success status is set later by RestoreHandler,
	    		    					// not here.
	    		    					if ( checkIfIsForceRestoreNeededFromDb != null &&  checkIfIsForceRestoreNeededFromDb.equals("y")) {
	    		    						
	    		    						// Server requested a forced reset: restore contacts from the sync data
	    		    						String imei = DeviceUtils.getDeviceId();
											SharedPrefs.getInstance().setString("isSyncNeeded", "false");
											Utils.logPB("SYNC_NEEDED = false");

											// Must be set before the task starts, so that the end
											// of this handler does not reset the task operation
											// while the restore is running.
											isEnteredRestore = true;
											RestoreHandler handler = new RestoreHandler();
		                	        		new RestoreTask(handler, mContext).execute(Tags.RESTORE_TYPE_FROM_SYNC, imei);
		                	        		
	    		    					}
	    		    					else {

											setSyncStatus(SYNC_SUCCESSFULLY_FINISHED);

	    		    					}	    		                		
	    		                	}
	    		                	
	    		                	break;
	    		                	
	    		                case 1:
	    		                
	    		                	PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);
	    		                	
	    		                	msgTxt = (String) message.obj;
	    		                    
		    		                // The failure cause is found by comparing the message text
		    		                // with the low-battery resource string. The two cancel
		    		                // messages leave the stored status unchanged.
		    		                if (message.obj != null && message.obj.equals(mContext.getString(R.string.sync_rubrica_failed_low_battery))) {
		    		                	setSyncStatus(SYNC_FAILED_LOW_BATTERY);
		    		                	
		    		                }							    		                
		    		                else if (message.obj != null && (message.obj.equals(PhonebookManager.syncCanceledManually) ||
		    		                		message.obj.equals(PhonebookManager.syncCanceledAutomatically))) {
										// Canceled sync: the status is left unchanged
		    		                }							    		                
		    		                else {
		    		                	setSyncStatus(SYNC_FAILED);
		    		                }
	    		                    
	    		                	break;
	    		                	
	    		                case 7:

	    		                	Utils.logPB("SynchUtils - syncHandler, operazione fallita, stato utente disattivo");
	    		                	
		    		                setSyncStatus(SYNC_FAILED_FOR_INACTIVE_USER_STATE);
		    		                
		    		                PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);
	    		                	
		    		                msgTxt = mContext.getString(R.string.sync_rubrica_failed_for_inactive_user_state);
		    		                
	    		                	break;
	    		                	
	    		                default:
	    		                	
	    		                	if (message.obj != null && message.obj.equals(mContext.getString(R.string.sync_rubrica_failed_low_battery))) {
	    		                		setSyncStatus(SYNC_FAILED_LOW_BATTERY); 
	    		                	}							    		                
	    		                	else {
	    		                		setSyncStatus(SYNC_FAILED);
	    		                	}
	    		                	
	    		                	msgTxt = "Sync failed";
	    		                    
	    		                	PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);
	    		                
	    		                	break;
	    		                }
	    		                
	    		                // Runs after every outcome: the adapter is opened only if closed,
	    		                // the export column is reset to "0", and the adapter is closed
	    		                // again.
	    		                if (!mDbAdapter.isDbOpen())
	    		                	mDbAdapter.open();
	    		                mDbAdapter.updateExportColumn("0");
	    		                if (mDbAdapter.isDbOpen())
	    		                	mDbAdapter.close();
	    		                
	    		                Utils.logPB("before set sync running");

	    		                // Only the task-operation reset depends on the flag. The running
	    		                // flag below is cleared on every message.
	    		                if ( !isEnteredRestore )
	    		                	PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);
    		                	ContactContentObserver.setSyncRunning(false);
	    		               
	    		                Utils.logPB(msgTxt);
	    		            }
	    				};

	    				Boolean sendAll = false;
	    				
	    				Boolean deleteAllServer = false;
	    				
	    				// Reads the persisted status. If a sync is already marked in progress,
	    				// nothing is started. The finally block still runs on this return.
	    				if (getSyncStatus() != null && getSyncStatus().equals(SYNC_IN_PROGRESS))
					   		return;
	    					
	    				// Marks the task operation before execution, so every handler branch and
	    				// the catch blocks reset it to NO_TASK_IN_PROGRESS.
	    				PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.SYNC_IN_PROGRESS);

	    				new SyncDbTask(syncHandler, mContext, sendAll, deleteAllServer).execute();
	    				
	    			}
	    		}
    		}
    		
    	}
    	catch (Exception e) {    		
    		Utils.errorPB("Exception during handleSynchCall()", e);
    		PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);
    		setSyncStatus(SYNC_FAILED);
    	}
    	catch (Error e) {    		
    		Utils.errorPB("Error during handleSynchCall()", e);
    		PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);
    		setSyncStatus(SYNC_FAILED);
    	}
    	finally {
			ldc.getNumberOfContactsWithPhoto();
			// Runs on every exit, including the early return and right after SyncDbTask has only
			// been started.
			ContactContentObserver.setSyncRunning(false);
		}
    }
	
	public String getSyncStatus() {
		
		// Returns the persisted code, so the status survives process restarts. It is null if no
		// status has been set yet.
		String syncStatusFromDb = SharedPrefs.getInstance().getString("sync_rubrica_status", null);
		return syncStatusFromDb;
		
	}
    
    public void setSyncStatus(String syncStatus) {
    	
		this.syncStatus = syncStatus;
		
		Utils.logPB("syncRubricaIntentReceiver IN SET" + syncStatus);
		
		// A null status only updates the field. Nothing is stored, broadcast or notified.
		if (syncStatus != null) {
			
			SharedPrefs.getInstance().setString("sync_rubrica_status", syncStatus);
			// Each new status marks itself as not yet checked.
			SharedPrefs.getInstance().setString("sync_rubrica_status_checked", "false");
			
			// Broadcast the new status, using the status code as the action
			Intent status = new Intent();				
			// Receivers filter on the code itself. For example, a failed sync broadcasts the
			// action "2".
			status.setAction(syncStatus);
			mContext.sendBroadcast(status);
			
			// An in-progress status is stored and broadcast but never shown as a notification.
			if (!syncStatus.equalsIgnoreCase(SYNC_IN_PROGRESS)) {
				
				if (syncStatus.equalsIgnoreCase(SYNC_FAILED_FIRST_NEEDED)) {				
					
					postNotification(SYNC_STATUS, mContext.getString(R.string.sync_rubrica_notif_failed_first_needed), true);
					
				} else if (syncStatus.equalsIgnoreCase(SYNC_FAILED_LOW_BATTERY)) {
					
					postNotification(SYNC_STATUS, mContext.getString(R.string.sync_rubrica_failed_low_battery), true);
					
				} else if (syncStatus.equalsIgnoreCase(SYNC_FAILED_3G_CONNECTION)) {
					
					postNotification(SYNC_STATUS, mContext.getString(R.string.mobile_connected_but_too_big), true);
					
				} else if (syncStatus.equalsIgnoreCase(SYNC_FAILED_FOR_INACTIVE_USER_STATE)) {
					
					postNotification(SYNC_STATUS, mContext.getString(R.string.sync_rubrica_failed_for_inactive_user_state), true);
					
				} else if(syncStatus.equalsIgnoreCase(SYNC_FAILED)) {
					
					postNotification(SYNC_STATUS, mContext.getString(R.string.sync_rubrica_notif_failed), true);
					
				} else if(syncStatus.equalsIgnoreCase(SYNC_SUCCESSFULLY_FINISHED)) {
					
					// Success first removes any earlier notification. It then posts a summary only
					// if at least one counter from the last sync is non-null and not "0".
					deleteNotification();
					
					String addedContacts = SharedPrefs.getInstance().getString("addedLastSync", null);
					String editedContacts = SharedPrefs.getInstance().getString("editedLastSync", null);
					String deletedContacts = SharedPrefs.getInstance().getString("deletedLastSync", null);
					if ( (addedContacts != null && !addedContacts.equals("0") ||
						  (editedContacts != null && !editedContacts.equals("0") ||
						  (deletedContacts != null && !deletedContacts.equals("0"))))) {
							
							String finalAdded = "";
							String finalEdited = "";
							String finalDeleted = "";
							
							if (addedContacts == null)
								addedContacts = "0";
							if (editedContacts == null)
								editedContacts = "0";
							if (deletedContacts == null)
								deletedContacts = "0";
							
							boolean virgola = false;
							// Parts are joined with commas and no spaces. For example, added "3",
							// edited "0" and deleted "2" give "3 Nuovi contatti,2 eliminati". A
							// counter that is not a number makes new Integer throw out of this
							// method.
							if (new Integer(addedContacts) > 0) {
								finalAdded = addedContacts + " Nuovi contatti";
								virgola = true;
							}
							if (new Integer(editedContacts) > 0) {
								if (virgola)
									finalEdited = ",";
								finalEdited = finalEdited + editedContacts + " modificati";
								virgola = true;
							}
							if (new Integer(deletedContacts) > 0) {
								if (virgola)
									finalDeleted = ",";
								finalDeleted = finalDeleted + deletedContacts + " eliminati";
							}
						
							postNotification(SYNC_STATUS, 
									mContext.getString(R.string.sync_rubrica_notif_success) +
										finalAdded + 
										finalEdited +  
										finalDeleted,
									true);
					}
							
				} else if(syncStatus.equalsIgnoreCase(SYNC_FINISHED_WITH_WARNINGS)) {
					
					postNotification(SYNC_STATUS, 
							mContext.getString(R.string.sync_rubrica_notif_warning),
							true);
				} 
					
			}
		}
	}
    
    /**
     * Both types post under the same id with the same target activity; only the title differs. A
     * new post therefore replaces the shown one, and deleteNotification removes either.
     */
    public void postNotification(int type, String contentText, boolean sound) {
    	
    	Utils.logPB("SynchUtils postNotification");
		
    	CharSequence contentTitle;
		int notificationId;    	
		Intent notificationIntent;
    	int icon_id = R.drawable.generica_not_icn;

    	if(type == SYNC_STATUS){
			Utils.logPB("SynchUtils postNotification: Notifica Status");
			
			contentTitle = mContext.getApplicationContext().getString(R.string.syncutils_rubrica_notify_title);
			notificationId = 10004;
    		notificationIntent = new Intent(mContext.getApplicationContext(), SyncRubricaNotificationActivity.class);
    		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
    	} else {
			if(type == BACKUP_STATUS){
				Utils.logPB("SynchUtils postNotification: Notifica Status");
				contentTitle = mContext.getApplicationContext().getString(R.string.syncutils_rubricaBackup_notify_title);
				notificationId = 10004;
				notificationIntent = new Intent(mContext.getApplicationContext(), SyncRubricaNotificationActivity.class);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			} else {
				Utils.logPB("SynchUtils postNotification: tipo Notifica non attivo");
				return;
			}
    	}
    	
		PhonebookManager.getInstance().getLastSyncTimeInMillis();		
    	
    	// Request code 0 and flags 0 mean every post reuses the same PendingIntent slot for this
    	// activity intent.
    	PendingIntent contentIntent = PendingIntent.getActivity(mContext.getApplicationContext(), 0, notificationIntent, 0);

		notification = NotificationUtil.createNotification(mContext.getApplicationContext(), contentIntent, contentTitle.toString(), contentText, icon_id);
		// cancellata dall'utente: DeletePhonebookNotificationReceiver toglie la notifica in sospeso
		notification.deleteIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), 0, new Intent(mContext.getApplicationContext(), DeletePhonebookNotificationReceiver.class), 0);

		// The manager is fetched lazily and cached in the field. deleteNotification uses the same
		// cache.
		if (notificationManager == null)
			notificationManager = (NotificationManager) mContext.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationId, notification);
		
		
		if(type == SYNC_STATUS || type == BACKUP_STATUS){			
			// Records that a phonebook notification is showing; deleteNotification clears this
			// flag.
			SharedPrefs.getInstance().setBoolean("PendingNotificaRubrica", true);
		}
    }
    
    /**
     * Cancels the shared sync/backup notification id and drops the pending flag, whether or not a
     * notification is shown.
     */
    public void deleteNotification() {
    	
    	Utils.logPB("SynchUtils deleteNotification");
		int notificationId = 10004;

		if (notificationManager == null)
			notificationManager = (NotificationManager) mContext.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationId);
			
		SharedPrefs.getInstance().removeString("PendingNotificaRubrica");
		
    }
    
    /**
     * Increments an int counter stored under the status code as key. Any failure is logged and not
     * propagated.
     */
    private void updateTotalSyncSummaryCount(String syncStatus) {
		
		try {
			
			int count = SharedPrefs.getInstance().getInt(syncStatus);
			
			count++;
			
			SharedPrefs.getInstance().setInt(syncStatus, count);
			
		}
		catch(Exception e) {
			Utils.errorPB("updateTotalSyncSummaryCount - syncStatus = " + syncStatus, e);
		}
	}

    /**
     * Receives the RestoreTask result. Every message first clears the restore flag, the task
     * operation and the running flag. It then sets a sync status only when the restore was a force
     * reset.
     */
    private class RestoreHandler extends Handler {
    	
        @Override
        public void handleMessage(Message message) {
        	
        	String msgTxt = "";
			isEnteredRestore = false;

            PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);
    		ContactContentObserver.setSyncRunning(false);
    		
			// Read before the switch, because the success branch resets it to "n" only after this
			// check.
			String checkIfIsForceRestoreNeededFromDb = SharedPrefs.getInstance().getString(Tags.FORCE_RESET, "n");
    		
			Utils.logPB("IS FORCE RESTORE NEEDED: ---------- " + checkIfIsForceRestoreNeededFromDb);
    		
            switch (message.arg1) {
            
            case 0:
            	
            	// A plain restore with no force reset only logs the result and sets no sync
            	// status.
            	if ( checkIfIsForceRestoreNeededFromDb == null || checkIfIsForceRestoreNeededFromDb.equals("n")) {
					msgTxt = "Restore SUCCESS";
				}
				else {
					msgTxt = "Sync SUCCESS after ForceReset"; 
					setSyncStatus(SYNC_SUCCESSFULLY_FINISHED);

                	SharedPrefs.getInstance().setString(Tags.FORCE_RESET, "n");
                	SharedPrefs.getInstance().setString(Tags.FORCE_RESET, "n");
				}
            	
            	break;
            	
            case 7:
            	
            	Utils.logPB("SynchUtils - RestoreHandler, utente disattivo, set stato sync status ");
            	
            	msgTxt = (String) message.obj;
            	setSyncStatus(SYNC_FAILED_FOR_INACTIVE_USER_STATE);
            					                
            	PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);
            	
            	break;
            	
            default:
            	
            	// A failed plain restore sets no status; only a force-reset failure becomes
            	// SYNC_FAILED.
            	if ( checkIfIsForceRestoreNeededFromDb == null || checkIfIsForceRestoreNeededFromDb.equals("n")) {
					msgTxt = Utilities.formatErrorMessage("Restore", message);
				}
				else {
					setSyncStatus(SYNC_FAILED);
					
					msgTxt = Utilities.formatErrorMessage("Sync", message);
				}
            }
            
    		Utils.logPB(msgTxt);
        }
    }
}
