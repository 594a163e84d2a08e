/*
 * On each scheduled alarm, stores the date of the next sync and then starts a SyncDbTask, but only
 * when the device is connected, the first sync is done and the sync status is not "3". syncHandler
 * maps the task's arg1 to a status string through SynchUtils and may start a RestoreTask when
 * forceReset is "y". It then resets the export column and clears the running flags. RestoreHandler
 * reports that restore and decides the final status. The two handlers share isEnteredRestore.
 */
package it.ixdevex.timphonebook.task.alarmmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.contact.ContactContentObserver;
import it.ixdevex.timcloud.util.NetworkTypeConnection;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timphonebook.Config;
import it.ixdevex.timphonebook.PhonebookManager;
import it.ixdevex.timphonebook.contact.ContactDbAdapter;
import it.ixdevex.timphonebook.contact.LocalDatabaseContacts;
import it.ixdevex.timphonebook.contact.objects.Contact;
import it.ixdevex.timphonebook.task.RestoreTask;
import it.ixdevex.timphonebook.task.SyncDbTask;
import it.ixdevex.timphonebook.utils.AlarmUtils;
import it.ixdevex.timphonebook.utils.DeviceUtils;
import it.ixdevex.timphonebook.utils.SharedPrefs;
import it.ixdevex.timphonebook.utils.SynchUtils;
import it.ixdevex.timphonebook.utils.TaskUtils;
import it.ixdevex.timphonebook.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public class SyncTaskAlarmReceiver extends BroadcastReceiver {
	
	private Context 				mContext;
	private LocalDatabaseContacts 	ldc;
	private ContactDbAdapter		mDbAdapter;
	/**
	 * Set by syncHandler just before a forced restore starts, so that its tail leaves the current
	 * operation as a sync; RestoreHandler clears it.
	 */
	private boolean                 isEnteredRestore = false;

	@Override
	public void onReceive(Context context, Intent intent) {

		mContext = context;
		mDbAdapter = new ContactDbAdapter(mContext);
		ldc = new LocalDatabaseContacts(context);

		Utils.logPB("SyncTaskAlarmReceiver: ---------- onReceive");

		try {

			//Calculates the next alarm and stores its date
			long intervalLong = AlarmUtils.calculateSyncInterval();
			// Example: an interval of 3,600,000 ms stores a date one hour after now, formatted
			// with Config.ALARM_DATE_FORMAT.
			long next = System.currentTimeMillis() + intervalLong;
			SimpleDateFormat sdf = Config.ALARM_DATE_FORMAT;
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(next);
			String nextAlarmString = sdf.format(calendar.getTime());
			SharedPrefs.getInstance().setString("next_sync_schedule", nextAlarmString);
			
			// Stored as a string, and a missing key reads as "false", so the scheduled sync is
			// skipped until the first sync is recorded.
			String firstSyncJustDid = SharedPrefs.getInstance().getString("FirstSyncDone", "false");
			
			boolean needToNotifyFirstSync = SharedPrefs.getInstance().getBoolean("needToNotifyFirstSyncAtLogin",true);

			NetworkTypeConnection ntc = new NetworkTypeConnection();
			ntc.setContext(mContext);
			
			// With no connection, the status becomes "2" and no task starts.
			if(!ntc.isConnected()){
				SynchUtils.getInstance().setSyncStatus("2");
				ContactContentObserver.setSyncRunning(false);
				Utils.logPB("SYNC ALARM RECEIVER: NO CONNECTION AVAILABLE");
			}else{
			
				//If the first sync has not been done yet, don't start the scheduled sync
				if (firstSyncJustDid.equals("false")) {
					
					// Status "4" reports a missing first sync; when no notice is wanted, the flag
					// is set back to true so the next alarm notifies.
					if(needToNotifyFirstSync){
						SynchUtils.getInstance().setSyncStatus("4");
						ContactContentObserver.setSyncRunning(false);
						Utils.logPB("SYNC ALARM RECEIVER: NO FIRST SYNC DONE");
					}else{
						ContactContentObserver.setSyncRunning(false);
						SharedPrefs.getInstance().setBoolean("needToNotifyFirstSyncAtLogin",true);
						Utils.logPB("SYNC ALARM RECEIVER: NO FIRST SYNC DONE - NO NEED TO NOTIFY");
					}
					
				} else {
					// Receives the SyncDbTask result in arg1: 0 is success, 1 a reported failure,
					// 7 its own status, and any other value a generic error.
					Handler syncHandler = new 	Handler() {
						@Override
						public void handleMessage(Message msg) {
							
							String msgTxt;
							
							switch (msg.arg1) {
								case 0: // Sync

									// A "true" conflict flag with a non-null conflict list gives
									// status "1" and a message with the count; for example, 3
									// conflicts puts "3" into the sync_success_warning text.
									String isConflictFromDb = SharedPrefs.getInstance().getString("conflict", "false");
									if (isConflictFromDb != null && isConflictFromDb.equals("true")) {
										ArrayList<Map<String, Contact>> conflicts = TaskUtils.getInstance().getConflicts();
										if (conflicts != null) {
											SynchUtils.getInstance().setSyncStatus("1");
											Integer nConflicts = conflicts.size();
											msgTxt = mContext.getString(R.string.sync_success_warning, nConflicts.toString());
											SharedPrefs.getInstance().setBoolean("conflict", false);
											SharedPrefs.getInstance().setString("conflict", "false");
										} else {
											SynchUtils.getInstance().setSyncStatus("0");
											msgTxt = mContext.getString(R.string.sync_success);	
										}
									} else {
										msgTxt = mContext.getString(R.string.sync_success);	
										
										//check if force reset is needed as soon as sync is successfully done
										String checkIfIsForceRestoreNeededFromDb = SharedPrefs.getInstance().getString("forceReset", "n");
										
										Utils.logPB("IS FORCE RESTORE NEEDED: ---------- " + checkIfIsForceRestoreNeededFromDb);
										
										//a forced reset runs a restore and marks the sync as not needed
										if(checkIfIsForceRestoreNeededFromDb != null && checkIfIsForceRestoreNeededFromDb.equals("y")){

											// A forced reset marks the sync as not needed and
											// starts a restore with "s" and the device id; status
											// "0" is then left to RestoreHandler.
											String imei = DeviceUtils.getDeviceId();
											
											SharedPrefs.getInstance().setString("isSyncNeeded", "false");
											
											Utils.logPB("SYNC_NEEDED = false");
											
											isEnteredRestore = true; 
											
											RestoreHandler handler = new RestoreHandler();
											RestoreTask restoreTask = new RestoreTask(handler, mContext);
											restoreTask.execute(new String[] {"s",imei});
											
										} else {
											SynchUtils.getInstance().setSyncStatus("0");
										}
									}
									
									break;
								// msg.obj must be a String or null, given the cast. A low-battery
								// message gives status "5", a manual or automatic cancel leaves
								// the status unchanged, and anything else gives "2".
								case 1:
									PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);
									msgTxt = (String)msg.obj;
									if(msg.obj != null && msg.obj.equals(mContext.getString(R.string.sync_rubrica_failed_low_battery))){
										SynchUtils.getInstance().setSyncStatus("5");
									}else{
										if(msg.obj != null && (msg.obj.equals(PhonebookManager.syncCanceledManually) || msg.obj.equals(PhonebookManager.syncCanceledAutomatically))){
											//canceled syncs leave the status unchanged
										}else{
											SynchUtils.getInstance().setSyncStatus("2");
										}
									}
									
									break;
								case 7:
									Utils.logPB("SyncTaskAlarmReceiver - SyncHandler - stato disattivo,operazione fallita, set sync status");
									PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);
									msgTxt = (String)msg.obj;
									SynchUtils.getInstance().setSyncStatus("7");
									break;
								// Same low-battery check as case 1, but the logged text is always
								// the generic one.
								default: // Error
									PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);
									if(msg.obj != null && msg.obj.equals(mContext.getString(R.string.sync_rubrica_failed_low_battery))){
										SynchUtils.getInstance().setSyncStatus("5");
									}else{
										SynchUtils.getInstance().setSyncStatus("2");
									}
									msgTxt =  "Sync failed";
									break;
							} 

							// Opens the database only if needed, resets the export column to "0",
							// then closes it again, whatever the result was.
							if (!mDbAdapter.isDbOpen()) {
								mDbAdapter.open();
							}
							
							//reset the export column to '0'
							mDbAdapter.updateExportColumn("0");
							
							if (mDbAdapter.isDbOpen()) {
								mDbAdapter.close();
							}
							
							Utils.logPB("before set sync running");
							
							// Skipped while a forced restore is running, so the operation stays in
							// progress until RestoreHandler clears it.
							if(!isEnteredRestore){
								PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);
							}
							
							ContactContentObserver.setSyncRunning(false);
							Utils.logPB(msgTxt);		
						}
					};
					
					// Status "3" blocks a new sync, while a null status allows one.
					if(SynchUtils.getInstance().getSyncStatus() == null || !SynchUtils.getInstance().getSyncStatus().equals("3")){
						PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.SYNC_IN_PROGRESS);
						Boolean sendAll = false;
						Boolean deleteAllServer = false;
						Toast.makeText(context, "Partita sync schedulata", Toast.LENGTH_SHORT).show();
						// Both flags are false, so the task is started without its send-all and
						// delete-all-on-server options.
						new SyncDbTask(syncHandler, mContext, sendAll, deleteAllServer).execute();
					}
	 
				}	
			}

		} catch(Exception e) {
			// Any exception in the steps above sets status "2" and clears the current operation.
			SynchUtils.getInstance().setSyncStatus("2");
			PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);
			e.printStackTrace();
		} finally {
			// Runs on every alarm: closes the database if it is open, calls
			// getNumberOfContactsWithPhoto and drops its result, and clears the sync-running flag
			// even when a task has just started.
			if (mDbAdapter.isDbOpen()) {
				mDbAdapter.close();
			}
			
			ldc.getNumberOfContactsWithPhoto();
			ContactContentObserver.setSyncRunning(false);
		}
	}
	
	/**
	 * Handles the forced restore started by syncHandler. It first clears isEnteredRestore, the
	 * current operation and the running flag, then chooses the log text and status from arg1 and
	 * from forceReset.
	 */
	private class RestoreHandler extends Handler {

		@Override
		public void handleMessage(Message msg){
			String msgTxt;
			
			isEnteredRestore = false;
			
			PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);
			ContactContentObserver.setSyncRunning(false);

			String checkIfIsForceRestoreNeededFromDb = SharedPrefs.getInstance().getString("forceReset", "n");
			Utils.logPB("IS FORCE RESTORE NEEDED: ---------- " + checkIfIsForceRestoreNeededFromDb);
			
			// On success, a forceReset other than "n" gives status "0" and resets forceReset to
			// "n". A value of "n" or a null value only logs a restore success.
			if(msg.arg1 == 0) {
				if(checkIfIsForceRestoreNeededFromDb != null && !checkIfIsForceRestoreNeededFromDb.equals("n")){
					if(checkIfIsForceRestoreNeededFromDb != null && checkIfIsForceRestoreNeededFromDb.equals("n")){
						msgTxt = 	"Restore SUCCESS";
					} else {
						msgTxt =  "Sync SUCCESS after ForceReset";
						SynchUtils.getInstance().setSyncStatus("0");
						SharedPrefs.getInstance().setString("forceReset", "n");
						SharedPrefs.getInstance().setString("forceReset", "n");
					}
				} else {
					msgTxt = 	"Restore SUCCESS";
				}
				
			} else {
				if(msg.arg1 == 7){
					Utils.logPB("SyncTaskAlarmReceiver - RestoreHandler, utente disattivo, set stato sync status ");
					msgTxt = (String)msg.obj;
					SynchUtils.getInstance().setSyncStatus("7");
					PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);
				}else{
					
				// On other failures, the status becomes "2" only when forceReset is set and not
				// "n"; an "n" or null value only logs the error.
				if(checkIfIsForceRestoreNeededFromDb != null && checkIfIsForceRestoreNeededFromDb.equals("n")){
					msgTxt = Utilities.formatErrorMessage("Restore", msg);
				} else {
					if(checkIfIsForceRestoreNeededFromDb != null && !checkIfIsForceRestoreNeededFromDb.equals("n")){
						msgTxt = Utilities.formatErrorMessage("Sync", msg);
						SynchUtils.getInstance().setSyncStatus("2");
					}else{
						msgTxt = Utilities.formatErrorMessage("Restore", msg);
					}
				}
				
			}
				
			}
			
			Utils.logPB(msgTxt);
			
		}
	}
}
