/*
 * Runs the phonebook's profile, backup, restore and sync operations one at a time from a bounded
 * queue, each as a background task that reports back through a Message to its own Handler. A
 * single shared instance holds the queue, the running operation and a few flags, and callers add
 * operations and then call execNextOperation to start them. Every handler clears mCurrentOperation
 * and ends in onOperationFinished, which either starts the next queued operation or, on failure,
 * empties the queue, resets sync state in SharedPrefs and may switch the profile back to manual. A
 * successful sync starts a profile fetch, and sometimes a restore, outside the queue, and queued
 * work waits until both report back. Persistent state such as sync type, task in progress and
 * backup details lives in SharedPrefs, and observers are told of each finished operation.
 */
package it.ixdevex.timphonebook;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.beans.FbUser;
import it.ixdevex.timcloud.contact.IContactService;
import it.ixdevex.timcloud.util.UserTask;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timphonebook.contact.ContactDbAdapter;
import it.ixdevex.timphonebook.contact.objects.Contact;
import it.ixdevex.timphonebook.data.BackupInfo;
import it.ixdevex.timphonebook.data.ProfileInfo;
import it.ixdevex.timphonebook.task.BackupTask;
import it.ixdevex.timphonebook.task.CopyDbTask;
import it.ixdevex.timphonebook.task.GetProfileTask;
import it.ixdevex.timphonebook.task.RestoreTask;
import it.ixdevex.timphonebook.task.SetProfileTask;
import it.ixdevex.timphonebook.task.SyncDbTask;
import it.ixdevex.timphonebook.utils.AlarmUtils;
import it.ixdevex.timphonebook.utils.DeviceUtils;
import it.ixdevex.timphonebook.utils.PhonebookAccountInfos;
import it.ixdevex.timphonebook.utils.SharedApplication;
import it.ixdevex.timphonebook.utils.SharedPrefs;
import it.ixdevex.timphonebook.utils.SynchUtils;
import it.ixdevex.timphonebook.utils.TaskUtils;
import it.ixdevex.timphonebook.utils.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

public class PhonebookManager {

	/**
	 * Lazily created by getInstance and never cleared here, so every caller shares one queue, one
	 * observer list and one set of flags.
	 */
	private static PhonebookManager sInstance;
	/**
	 * Prefix for the log lines written through Utils.logPB.
	 */
	private static String TAG = PhonebookManager.class.getSimpleName() + " - ";
	/**
	 * Capacity of mOperations: once 100 operations are queued, put() in addOperation waits until
	 * one is taken.
	 */
	private static int QUEUE_MAX_SIZE = 100;
	/**
	 * Upper bound on attempts in initPhonebookAccount; the counter starts at 1 and the loop stops
	 * after it passes 5, so at most five attempts.
	 */
	private static int INIT_ACCOUNT_RETRIES = 5;
	/**
	 * Set by notifyUserAboutConnectionLimitation before it wakes a waiting task, and read by that
	 * task through getCancelTask to decide whether to stop.
	 */
	private static boolean cancelTask = false;
	/**
	 * Set to syncCanceledManually when the user presses "Annulla", or to syncCanceledAutomatically
	 * when the dialog cannot be shown on mobile data with more than 500 thumbnails.
	 */
	public static String identifyHowSyncWasCanceled = "";
	public static String syncCanceledManually = "syncCanceledManually";
	public static String syncCanceledAutomatically = "syncCanceledAutomatically";
	/**
	 * The task-state strings below are stored under "currentTaskInProgress" and are also sent as
	 * broadcast actions by setCurrentTaskOperation.
	 */
	public static String SYNC_IN_PROGRESS = "syncInProgress";
	public static String BACKUP_IN_PROGRESS = "backupInProgress";
	public static String RESTORE_IN_PROGRESS = "restoreInProgress";
	public static String NO_TASK_IN_PROGRESS = "noTaskInProgress";
	/**
	 * 60 * 60 * 1000 = 3,600,000 ms, the age after which isCurrentTaskOperationValid treats a
	 * recorded task as stale.
	 */
	private static long MILLIS_PER_HOUR = 60 * 60 * 1000;

	/**
	 * Kept so that isCopyingDatabase and getCopyDbTask can report on the copy started by
	 * initPhonebookDatabase.
	 */
	private CopyDbTask mCopyDbTask;
	/**
	 * Opened and closed around each sync result in SyncHandler, only to reset the export column.
	 */
	private ContactDbAdapter mDbAdapter;
	/**
	 * Stored by initialize, cleared by reset and otherwise only handed out by getRemoteService.
	 */
	private IContactService mRemoteService;
	private Context mContext;
	/**
	 * Only the task started by execGetProfile is kept; the profile fetch that follows a sync is
	 * not stored, so isLoadingProfile does not see it.
	 */
	private GetProfileTask mGetProfileTask;
	/**
	 * Supplied from outside and dismissed by handleProgressDialog after the database copy or any
	 * operation finishes.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Non-null from the moment execNextOperation takes an operation until its handler runs; while
	 * set, no other queued operation starts.
	 */
	private PhonebookOperation mCurrentOperation;
	/**
	 * Latest profile saved by saveProfileInfo; getBackupList and getContactsCountFromServer return
	 * null or -1 until one arrives.
	 */
	private ProfileInfo mProfileInfo;
	/**
	 * Plain list in add order; the same observer can be added twice and is then notified twice.
	 */
	private ArrayList<PhonebookManagerObserver> mObservers;
	/**
	 * FIFO queue of pending operations; it is emptied whenever an operation fails.
	 */
	private ArrayBlockingQueue<PhonebookOperation> mOperations;

	/**
	 * Guards initialize so that its setup runs once until reset is called.
	 */
	private boolean mInitialized = false;
	/**
	 * When true, execNextOperation starts nothing, but operations started directly through the
	 * exec methods still run.
	 */
	private boolean mOperationsBlocked = false;
	/**
	 * Set when the server answers GetProfile with -27 ("NEW USER") and cleared by a saved profile;
	 * it changes how BackupHandler and the failure path in onOperationFinished behave.
	 */
	private boolean mUserNotInitialized = false;
	/**
	 * When true, a failed sync also removes "deviceSyncTag"; SyncHandler clears it after every
	 * sync result and onOperationFinished clears it after any failure.
	 */
	private boolean mIgnoreForceReset = false;
	/** True while the set-profile back to manual after a failure runs. */
	private boolean mResettingToManual = false;
	/** Restore and profile fetch that a successful sync started and that have not ended yet. */
	private int mSyncFollowUps = 0;

	/**
	 * Protected so that only getInstance, or a subclass, creates the instance; it takes the
	 * application context so that it does not hold an Activity.
	 */
	protected PhonebookManager() {
		mContext = SharedApplication.INSTANCE.getApplicationContext();
		mOperations = new ArrayBlockingQueue<PhonebookOperation>(QUEUE_MAX_SIZE);
		mObservers = new ArrayList<PhonebookManagerObserver>();
		mDbAdapter = new ContactDbAdapter(mContext);
	}

	/**
	 * Synchronized so that two threads asking at once still get the same instance.
	 */
	public static synchronized PhonebookManager getInstance() {
		if (sInstance == null) {
			sInstance = new PhonebookManager();
		}

		return sInstance;
	}

	/**
	 * The service is stored only on the first call after creation or reset; later calls just log.
	 * The account is read before the database copy and the profile fetch, and the fetch runs
	 * directly rather than through the queue.
	 */
	public void initialize(IContactService service) {
		Utils.logPB(TAG + "INITIALIZED: " + mInitialized + " - SERVICE: " + (service != null));
		if (!mInitialized) {
			mInitialized = true;
			mRemoteService = service;
			initPhonebookAccount();
			initPhonebookDatabase();
			execGetProfile();
		}
	}
	
	/**
	 * Read by the task that notifyUserAboutConnectionLimitation wakes; the value stays until the
	 * next call to that method resets it to false.
	 */
	public static boolean getCancelTask() {
		return cancelTask;
	}

	/**
	 * Only re-arms initialize and drops the service; the queue, the observers and any running task
	 * are left as they are.
	 */
	public void reset() {
		if (mInitialized) {
			mInitialized = false;
			mRemoteService = null;
		}
	}

	/**
	 * A null operation is ignored. If the thread is interrupted while waiting for space in a full
	 * queue, the operation is dropped and only the stack trace is printed.
	 */
	public void addOperation(PhonebookOperation operation) {
		if (operation != null) {
			try {
				Utils.logPB(TAG + "adding " + operation.toString());
				mOperations.put(operation);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Drops every pending operation but leaves the running one alone.
	 */
	public void clearOperations() {
		Utils.logPB(TAG + "clearOperations");
		mOperations.clear();
	}

	/**
	 * Starts at most one operation. This needs a queued operation, no block, and nothing already
	 * running, including what a sync started. take() follows the size check, so it does not wait.
	 */
	public void execNextOperation() {

		if (mOperations.size() > 0 && !mOperationsBlocked && mCurrentOperation == null && mSyncFollowUps == 0) {

			try {
				mCurrentOperation = mOperations.take();

				// Each branch starts one background task; its handler later clears
				// mCurrentOperation and calls onOperationFinished, which is what moves the queue
				// forward.
				switch (mCurrentOperation.mType) {
				case GET_PROFILE:
					Utils.logPB(TAG + "execNextOperation > GetProfile");
					execGetProfile();
					break;
				case SET_PROFILE:
					Utils.logPB(TAG + "execNextOperation > SetProfile");
					execSetProfile(mCurrentOperation.mArg);
					break;
				case BACKUP:
					Utils.logPB(TAG + "execNextOperation > GetBackup");
					execBackup(mCurrentOperation.mArg);
					break;
				case RESTORE:
					Utils.logPB(TAG + "execNextOperation > Restore");
					execRestore(mCurrentOperation.mArg, mCurrentOperation.mExtraArg);
					break;
				case SYNC:
					Utils.logPB(TAG + "execNextOperation > Sync");
					// Both flags travel in the operation as strings; Boolean.parseBoolean returns
					// true only for "true" in any case, so null or any other text gives false.
					execSync(Boolean.parseBoolean(mCurrentOperation.mArg), Boolean.parseBoolean(mCurrentOperation.mExtraArg));
					break;
				default:
					// An unhandled type leaves mCurrentOperation set with no task to clear it, so
					// later calls report operations as already running.
					Utils.errorPB(TAG + "execNextOperation OPERATION NOT HANDLED");
					break;
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		} else if (mCurrentOperation != null || mSyncFollowUps > 0) {
			Utils.logPB(TAG + "execNextOperation OPERATIONS ALREADY RUNNING");
		} else if (mOperationsBlocked) {
			Utils.logPB(TAG + "execNextOperation OPERATIONS BLOCKED");
		} else {
			Utils.logPB(TAG + "execNextOperation NO OPERATIONS FOUND");
		}
	}

	/**
	 * Reports NOOP when nothing started from the queue is running, including while a sync's
	 * follow-up tasks run.
	 */
	public PhonebookOperation.OperationType getCurrentOperationType() {
		return mCurrentOperation != null ? mCurrentOperation.mType : PhonebookOperation.OperationType.NOOP;
	}

	public void addObserver(PhonebookManagerObserver observer) {
		mObservers.add(observer);
	}

	/**
	 * remove() deletes one match per call, so the loop runs until every copy added by repeated
	 * addObserver calls is gone.
	 */
	public void removeObserver(PhonebookManagerObserver observer) {
		while (mObservers.remove(observer))
			;
	}

	/**
	 * True from execGetProfile until that task finishes; false if no fetch was ever started this
	 * way.
	 */
	public boolean isLoadingProfile() {
		return mGetProfileTask != null && mGetProfileTask.getStatus() != UserTask.Status.FINISHED;
	}

	/**
	 * True only while the copy started by initPhonebookDatabase in this process is running.
	 */
	public boolean isCopyingDatabase() {
		return mCopyDbTask != null && mCopyDbTask.getStatus() != AsyncTask.Status.FINISHED;
	}

	/**
	 * The dialog is dismissed and the reference dropped the next time an operation or the database
	 * copy finishes.
	 */
	public void setProgressDialog(ProgressDialog progressDialog) {
		mProgressDialog = progressDialog;
	}

	public void setIgnoreForceReset(boolean ignore) {
		mIgnoreForceReset = ignore;
	}

	public boolean getIgnoreForceReset() {
		return mIgnoreForceReset;
	}

	/**
	 * Affects only queued operations; a running one still completes and its handler's call to
	 * execNextOperation then does nothing.
	 */
	public void setOperationsBlocked(boolean blocked) {
		mOperationsBlocked = blocked;
	}

	public boolean getOperationsBlocked() {
		return mOperationsBlocked;
	}

	public IContactService getRemoteService() {
		return mRemoteService;
	}

	// ----------------------------------------------------------------------------------
	// Utility methods
	// ----------------------------------------------------------------------------------

	public void initPhonebookAccount() {
		// Recupera dalle shared prefs le preferenze relative all'account della
		// rubrica
		String accountName = SharedPrefs.getInstance().getString("accountName");
		// Both values are read up front so that the loop condition sees what is stored after each
		// attempt.
		String accountType = SharedPrefs.getInstance().getString("accountType");

		// Counts attempts from 1, so the loop condition allows five at most; the loop always runs
		// once, overwriting any stored values.
		int retriesDone = 1;

		// Ritenta finche' nome e tipo dell'account non sono valorizzati
		do {
			Utils.logPB(TAG + "initPhonebookAccount attempt: " + retriesDone);

			// Recupera le info dell'account
			Account account = PhonebookAccountInfos.getPhonebookInfos();

			Utils.logPB(TAG + "initPhonebookAccount() account = " + account);

			// Salva le info dell'account
			String accountNameToUse;
			// A missing name or type is stored as the text "null", so the prefs key always gets a
			// value after an attempt.
			if (account.name != null) {
				accountNameToUse = account.name;
			} else {
				accountNameToUse = "null";
			}
			String accountTypeToUse;
			if (account.type != null) {
				accountTypeToUse = account.type;
			} else {
				accountTypeToUse = "null";
			}

			Utils.logPB(TAG + "initPhonebookAccount() name = " + accountNameToUse);
			Utils.logPB(TAG + "initPhonebookAccount() type = " + accountTypeToUse);

			SharedPrefs.getInstance().setString("accountName", accountNameToUse);
			SharedPrefs.getInstance().setString("accountType", accountTypeToUse);

			// Recupera dalle shared prefs le preferenze relative all'account
			// della rubrica
			accountName = SharedPrefs.getInstance().getString("accountName");
			accountType = SharedPrefs.getInstance().getString("accountType");

			retriesDone++;

		} while ((!Utilities.hasValue(accountName) || !Utilities.hasValue(accountType)) && retriesDone <= INIT_ACCOUNT_RETRIES);

		Utils.logPB("===== USING accountName: " + SharedPrefs.getInstance().getString("accountName"));
		Utils.logPB("===== USING accountType: " + SharedPrefs.getInstance().getString("accountType"));

	}

	public void initPhonebookDatabase() {

		// Controlla se è stata effettuata la copia del database
		boolean databaseAlreadyCopied = SharedPrefs.getInstance().getBoolean("databaseReady");

		if (!databaseAlreadyCopied) {
			// A Handler built without a Looper is bound to the creating thread's Looper, so these
			// callbacks run on the thread that called initialize.
			Handler copyDbHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// arg1 0 means the copy succeeded and queued operations may start; 1 means it
					// failed and the queue stays idle. The dialog is dismissed in both cases.
					if (msg.arg1 == 0) {
						showMessage("CopyDbTask SUCCESS");
						execNextOperation();
					} else if (msg.arg1 == 1) {
						showMessage("CopyDbTask FAILURE");
					}

					handleProgressDialog();
				}
			};

			Context context = SharedApplication.INSTANCE.getApplicationContext();
			mCopyDbTask = new CopyDbTask(copyDbHandler, context);
			mCopyDbTask.execute();
		}
	}

	/**
	 * Active covers "au" and the two recurring types; "rw" and "rm" also get a weekly or monthly
	 * alarm in SetProfileHandler.
	 */
	public boolean isSyncActive() {
		String syncType = SharedPrefs.getInstance().getString("syncType");
		return syncType.equals("au") || syncType.equals("rw")
				|| syncType.equals("rm");
	}

	/**
	 * Used by SetProfileHandler right after it stores the new type, to decide whether to schedule
	 * or cancel the sync alarm.
	 */
	public boolean isSyncRecurring() {
		String syncType = SharedPrefs.getInstance().getString("syncType");
		return syncType.equals("rw") || syncType.equals("rm");
	}

	public boolean isUserInitialized() {
		return !mUserNotInitialized;
	}

	/**
	 * True once saveProfileInfo has stored a backup date for this device.
	 */
	public boolean hasUserBackup() {
		String backupDate = SharedPrefs.getInstance().getString("backupDate");

		return Utilities.hasValue(backupDate);
	}

	public boolean isContactDatabaseReady() {
		Utils.logPB("DATABASE READY: " + SharedPrefs.getInstance().getBoolean("databaseReady"));
		return SharedPrefs.getInstance().getBoolean("databaseReady");
	}

	/**
	 * With no stored value it runs the account lookup once and returns what that stores, which can
	 * be the text "null".
	 */
	public String getAccountName() {
		String accountName = SharedPrefs.getInstance().getString("accountName", null);
		if (accountName == null) {
			initPhonebookAccount();
			accountName = SharedPrefs.getInstance().getString("accountName", null);
		}

		return accountName;
	}

	public String getAccountType() {
		String accountType = SharedPrefs.getInstance().getString("accountType", null);
		if (accountType == null) {
			initPhonebookAccount();
			accountType = SharedPrefs.getInstance().getString("accountType", null);
		}

		return accountType;
	}

	/**
	 * With no stored value the current time is written first, so the first call reports now.
	 */
	public String getLastSyncTime() {
		String returnValue = SharedPrefs.getInstance().getString("lastSyncTime");

		if (returnValue == null || returnValue.equals("")) {
			setLastSyncTime();
			returnValue = SharedPrefs.getInstance().getString("lastSyncTime");
		}

		return returnValue;
	}

	/**
	 * Returns 0 when the stored text does not match Config.CLIENT_DATE_FORMAT; the parse error is
	 * only printed.
	 */
	public long getLastSyncTimeInMillis() {

		String lastSyncTime = getLastSyncTime();
		long returnValue = 0L;
		Date dateLastSync = null;

		try {
			dateLastSync = Config.CLIENT_DATE_FORMAT.parse(lastSyncTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		if (dateLastSync != null) {
			returnValue = dateLastSync.getTime();
		}

		return returnValue;
	}

	/**
	 * Stores the current time as text in Config.CLIENT_DATE_FORMAT, the same format
	 * getLastSyncTimeInMillis parses.
	 */
	public void setLastSyncTime() {
		Date now = Calendar.getInstance().getTime();
		String lastSyncTime = Config.CLIENT_DATE_FORMAT.format(now);

		SharedPrefs.getInstance().setString("lastSyncTime", lastSyncTime);
	}

	/**
	 * Every call restarts the clock read by isCurrentTaskOperationValid, so setting
	 * NO_TASK_IN_PROGRESS also stores a fresh start time.
	 */
	public void setCurrentTaskOperation(String currentOperation) {
		long now = System.currentTimeMillis();
		String stringNow = String.valueOf(now);
		SharedPrefs.getInstance().setString("currentTaskInProgress", currentOperation);
		SharedPrefs.getInstance().setString("startTimeTaskInProgress", stringNow);
		// l'allarme di OperationsAlarmReceiver libera l'operazione se non finisce entro 90 minuti
		if (currentOperation.equals(NO_TASK_IN_PROGRESS))
			AlarmUtils.cancelOperationAlarm();
		else
			AlarmUtils.launchOperationAlarm();

		// The broadcast action is the task string itself, so receivers filter on values such as
		// "syncInProgress" or "noTaskInProgress".
		Intent status = new Intent();
		status.setAction(currentOperation);
		mContext.sendBroadcast(status);
	}

	/**
	 * Defaults to NO_TASK_IN_PROGRESS when nothing has been stored or after
	 * isCurrentTaskOperationValid has removed the entry.
	 */
	public String getCurrentTaskOperation() {

		return SharedPrefs.getInstance().getString("currentTaskInProgress", NO_TASK_IN_PROGRESS);
	}

	/**
	 * "0" is the default when no task was ever recorded, which isCurrentTaskOperationValid reads
	 * as "no start time".
	 */
	private long getStartTimeCurrentTaskOperation() {
		String stringValue = SharedPrefs.getInstance().getString("startTimeTaskInProgress", "0");
		return Long.parseLong(stringValue);
	}

	/**
	 * Example: start stored as 1,000,000 and now 4,700,000; 4,700,000 > 1,000,000 + 3,600,000, so
	 * the task is reported invalid and its prefs are removed. The start time is kept, so later
	 * calls also return false until setCurrentTaskOperation stores a new one.
	 */
	public boolean isCurrentTaskOperationValid() {
		boolean isValid = true;

		long now = System.currentTimeMillis();
		long startTimeLastOperation = getStartTimeCurrentTaskOperation();

		if (startTimeLastOperation != 0) {

			// e' passata un'ora dall'avvio dell'operazione
			// potrebbe essere andato in crash
			if (now > (startTimeLastOperation + MILLIS_PER_HOUR)) {
				isValid = false;
				SharedPrefs.getInstance().removeString("currentTaskInProgress");
				SharedPrefs.getInstance().removeString("sync_rubrica_status");
			}
		}

		return isValid;
	}

	/**
	 * Null until a profile has been saved, otherwise whatever list the server sent.
	 */
	public BackupInfo[] getBackupList() {
		return mProfileInfo != null ? mProfileInfo.backupList : null;
	}

	/**
	 * -1 means no profile has been saved yet, which keeps it apart from a real count of 0.
	 */
	public int getContactsCountFromServer() {
		return mProfileInfo != null ? mProfileInfo.syncContacts : -1;
	}

	// ----------------------------------------------------------------------------------
	// Exec methods
	// ----------------------------------------------------------------------------------

	public void execGetProfile() {
		Utils.logPB(TAG + "=============");
		Utils.logPB(TAG + "execGetProfile");
		Utils.logPB(TAG + "=============");

		// Each call builds a new handler and task; the task is kept in mGetProfileTask so
		// isLoadingProfile can follow it.
		GetProfileHandler handler = new GetProfileHandler();
		mGetProfileTask = (GetProfileTask) new GetProfileTask(handler, mContext).execute();
	}

	public void execSetProfile(String syncType) {
		Utils.logPB(TAG + "=============");
		Utils.logPB(TAG + "execSetProfile");
		Utils.logPB(TAG + "=============");

		// The requested type is not written to SharedPrefs here; SetProfileHandler stores the type
		// the task echoes back on success.
		SetProfileHandler handler = new SetProfileHandler();
		new SetProfileTask(handler, mContext).execute(syncType);
	}

	public void execBackup(String backupName) {
		Utils.logPB(TAG + "=============");
		Utils.logPB(TAG + "execBackup");
		Utils.logPB(TAG + "=============");

		// Unlike the profile fetch, the backup, restore and sync tasks are not kept, so their
		// progress is known only through their handlers.
		BackupHandler handler = new BackupHandler();
		new BackupTask(handler, mContext).execute(backupName);
	}

	public void execRestore(String restoreType, String imei) {
		Utils.logPB(TAG + "=============");
		Utils.logPB(TAG + "execRestore");
		Utils.logPB(TAG + "=============");

		RestoreHandler handler = new RestoreHandler();
		// Both values go to the task unchanged; SyncHandler uses the same task with "s" and the
		// device id for a forced restore.
		new RestoreTask(handler, mContext).execute(restoreType, imei);
	}

	public void execSync(boolean sendAllClient, boolean deleteAllServer) {
		Utils.logPB(TAG + "=============");
		Utils.logPB(TAG + "execSync");
		Utils.logPB(TAG + "=============");

		SyncHandler handler = new SyncHandler();
		// The two flags reach the task unchanged; this method does not read them.
		new SyncDbTask(handler, mContext, sendAllClient, deleteAllServer).execute();
	}

	/**
	 * A null profile is only logged and nothing stored changes, so an earlier profile stays in
	 * use.
	 */
	public void saveProfileInfo(ProfileInfo profileInfo) {
		if (profileInfo == null) {
			Utils.errorPB(TAG + "saveProfileInfo PROFILE IS NULL");
		} else {

			mProfileInfo = profileInfo;
			// Reached only with a non-null profile, so this always clears the new-user flag.
			mUserNotInitialized = mProfileInfo == null;

			SharedPrefs.getInstance().setString("syncType", mProfileInfo.syncType);
			SharedPrefs.getInstance().setString("lastSyncDate", mProfileInfo.getLastSyncDateAsString());
			SharedPrefs.getInstance().setString("serverSyncTag", mProfileInfo.serverSyncTag);

			// Salva nome, data e dimensione del backup di questo dispositivo
			if (mProfileInfo != null && mProfileInfo.backupList != null) {

				// Only backups whose deviceId matches this device, ignoring case, are stored; if
				// several match, the last one in the list wins.
				String imei = DeviceUtils.getDeviceId();

				for (int i = 0; i < mProfileInfo.backupList.length; i++) {
					BackupInfo backup = mProfileInfo.backupList[i];
					if (backup.deviceId.equalsIgnoreCase(imei)) {
						SharedPrefs.getInstance().setString("backupName", backup.backupName);
						SharedPrefs.getInstance().setString("backupDate", backup.getBackupDateAsString());
						SharedPrefs.getInstance().setString("backupSize", "" + backup.backupSize);
					}
				}
			}
		}
	}

	/**
	 * The date text is parsed only to check it; the alarm starts from the current time with the
	 * interval from AlarmUtils. If either argument is null, or parsing fails, no alarm is set and
	 * "next_sync_schedule" is unchanged.
	 */
	public void setAlarmForSync(String intervalString, String dateOfAlarm) throws RemoteException {
		Utils.logPB("EXEC ALARM: ---------- INTERFACE CONTENT OBSERVER");

		Calendar cal;
		if (intervalString != null && dateOfAlarm != null) {
			try {
				SimpleDateFormat sdf = Config.ALARM_DATE_FORMAT;
				Date date = sdf.parse(dateOfAlarm);
				cal = Calendar.getInstance();
				cal.setTime(date);
				long intervalLong = AlarmUtils.calculateSyncInterval();
				Utils.logPB("EXEC ALARM: ---------- INTERFACE CONTENT OBSERVER 2");
				AlarmUtils.launchSyncAlarm(mContext.getApplicationContext(), System.currentTimeMillis(), intervalLong);
				SharedPrefs.getInstance().setString("next_sync_schedule", dateOfAlarm);
			} catch (android.net.ParseException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public CopyDbTask getCopyDbTask() {
		return mCopyDbTask;
	}

	// ----------------------------------------------------------------------------------
	// Private helpers
	// ----------------------------------------------------------------------------------

	private void handleProgressDialog() {
		// A dialog that is not showing stays referenced, so a later finish can still dismiss it.
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
	}

	private void showMessage(String message) {
		Utils.logPB(TAG + message);
	}

	/**
	 * Indexed loop over the live list in add order; each observer gets the type and the success
	 * flag.
	 */
	private void notifyAllObservers(PhonebookOperation.OperationType type, boolean success) {
		for (int i = 0; i < mObservers.size(); i++)
			mObservers.get(i).handleOperationDone(type, success);
	}

	/**
	 * Every handler ends here. Success starts the next queued operation; failure drops the queue,
	 * frees the task slot, marks first sync as not done and may switch the user to manual.
	 */
	private void onOperationFinished(PhonebookOperation.OperationType opType, String messageText, boolean success) {
		Utils.logPB("onOperationFinished - opType = " + opType + ", messageText = " + messageText + ", success = " + success);
		// A failed reset to manual is not retried.
		boolean resetFailed = opType == PhonebookOperation.OperationType.SET_PROFILE && mResettingToManual;
		// Any finished SET_PROFILE ends a reset in progress, so the flag can only make the very
		// next result count as the reset's outcome.
		if (opType == PhonebookOperation.OperationType.SET_PROFILE)
			mResettingToManual = false;
		showMessage(messageText);
		notifyAllObservers(opType, success);
		handleProgressDialog();

		if (success) {
			Utils.logPB("onOperationFinished - Success -> Eseguo la prossima operazione");
			execNextOperation();
		} else {
			Utils.logPB("onOperationFinished - Errore -> Cancello le operazioni");
			// The queue is emptied before the reset starts, so a successful reset does not run
			// work queued for the failed flow.
			clearOperations();
			Utils.logPB("onOperationFinished - Errore -> Metto il NO_TASK_IN_PROGRESS");
			setCurrentTaskOperation(NO_TASK_IN_PROGRESS);
			Utils.logPB("onOperationFinished - Errore -> Setto le SharedPrefs");
			SharedPrefs.getInstance().setBoolean("needToNotifyFirstSyncAtLogin", true);
			SharedPrefs.getInstance().setString("FirstSyncDone", "false");
			SharedPrefs.getInstance().removeString("deviceSyncTag");
			PhonebookManager.getInstance().setIgnoreForceReset(false);	

			// Ripristina l'utente alla modalita' manuale
			if (!mUserNotInitialized && !FbUser.isUserInInactiveState()) {
				String syncType = SharedPrefs.getInstance().getString("syncType");
				if (!resetFailed && !syncType.equals("ma")) {
					mResettingToManual = true;
					execSetProfile("ma");
				}
			}
		}
	}

	/**
	 * Handles the result of a queued sync. arg1 0 is success, 1 and other unlisted values are
	 * failures with different status codes, and 7 writes status "7"; only 0 counts as success.
	 */
	private class SyncHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			mCurrentOperation = null;
			boolean success = msg.arg1 == 0;
			String messageText;
			// Read before the switch so the success branch can tell whether this is the first
			// completed sync.
			String firstSyncJustDid = SharedPrefs.getInstance().getString("FirstSyncDone", "false");

			switch (msg.arg1) {
			case 1:
				// With no text in msg.obj the generic error string is shown; the low-battery text
				// picks status "5", anything else "2".
				if (msg.obj == null) {
					messageText = mContext.getString(R.string.generic_action_error);
				} else {
					messageText = (String) msg.obj;
				}
				if (msg.obj != null && (msg.obj.equals(mContext.getString(R.string.sync_rubrica_failed_low_battery)))) {
					SynchUtils.getInstance().setSyncStatus("5");
				} else {
					SynchUtils.getInstance().setSyncStatus("2");
				}
				if (PhonebookManager.getInstance().getIgnoreForceReset()) {
					SharedPrefs.getInstance().removeString("deviceSyncTag");
				}
				break;

			case 0:
				// The task slot is freed before the follow-up fetch and restore start, so those
				// run with no task recorded.
				setCurrentTaskOperation(NO_TASK_IN_PROGRESS);

				// Setta il flag per autorizzare al download di tutti i
				// contatti
				SharedPrefs.getInstance().setString("isSyncNeeded", "true");

				// Scrive FirstSync = true nelle sharedPrefs
				if (firstSyncJustDid == null || firstSyncJustDid.equals("false")) {
					SharedPrefs.getInstance().setString("FirstSyncDone", "true");
				}

				// Controlla se ci sono dei conflitti
				String isConflictFromDb = SharedPrefs.getInstance().getString("conflict", "false");
				Utils.logPB("CONFLICT = false");
				if (isConflictFromDb != null && isConflictFromDb.equals("true")) {
					// Example: three stored conflicts give status "1" and sync_success_warning
					// filled with "3". If no list comes back, status "0" and the plain success
					// text are used.
					ArrayList<Map<String, Contact>> conflictListMap = TaskUtils.getInstance().getConflicts();
					if (conflictListMap != null) {
						SynchUtils.getInstance().setSyncStatus("1");
						Integer nConflicts = conflictListMap.size();
						messageText = mContext.getString(R.string.sync_success_warning, nConflicts.toString());
						SharedPrefs.getInstance().setString("conflict", "false");
						SharedPrefs.getInstance().setString("conflict", "false");
						Utils.logPB("CONFLICT = false");
					} else {
						SynchUtils.getInstance().setSyncStatus("0");
						messageText = mContext.getString(R.string.sync_success);
					}
				} else {
					messageText = mContext.getString(R.string.sync_success_message);
					String checkIfIsForceRestoreNeeded = SharedPrefs.getInstance().getString("forceReset", "n");
					Utils.logPB("IS FORCE RESTORE NEEDED: ---------- " + checkIfIsForceRestoreNeeded);
					String checkIfIsForceRestoreNeededFromDb = SharedPrefs.getInstance().getString("forceReset", "n");
					// When forceReset is "y", a restore of type "s" starts straight away, outside
					// the queue, so mCurrentOperation stays null while it runs; the next queued
					// operation waits for it. RestoreHandler then sets forceReset back to "n".
					if (checkIfIsForceRestoreNeededFromDb != null && checkIfIsForceRestoreNeededFromDb.equals("y")) {
						String imei = DeviceUtils.getDeviceId();
						RestoreHandler handler = new RestoreHandler();
						// Counted before the task starts, so a call to execNextOperation that
						// comes in first still sees the follow-up.
						mSyncFollowUps++;
						new RestoreTask(handler, mContext).execute("s", imei);
					} else {
						SynchUtils.getInstance().setSyncStatus("0");
					}
				}
				// A profile refresh is started after every successful sync, without waiting for
				// any restore started above. The next queued operation waits for both.
				GetProfileHandler handler = new GetProfileHandler();
				// With a forced restore this makes the count 2, so the queue waits for both
				// handlers before it moves on.
				mSyncFollowUps++;
				new GetProfileTask(handler, mContext.getApplicationContext()).execute();
				break;

			// Placed before case 7 in the source, but Java still sends arg1 7 to its own case;
			// default takes every other value except 0 and 1.
			default:
				setCurrentTaskOperation(NO_TASK_IN_PROGRESS);
				if (msg.obj != null && (msg.obj.equals(mContext.getString(R.string.sync_rubrica_failed_low_battery)))) {
					SynchUtils.getInstance().setSyncStatus("5");
				} else {
					SynchUtils.getInstance().setSyncStatus("2");
				}
				messageText = mContext.getString(R.string.generic_action_error);
				if (PhonebookManager.getInstance().getIgnoreForceReset()) {
					SharedPrefs.getInstance().removeString("deviceSyncTag");
				}
				break;

			// Caso utente disattivo
			case 7:
				Utils.logPB("PhonebookManager - SyncHandler - stato disattivo,operazione fallita, set sync status");
				PhonebookManager.getInstance().setCurrentTaskOperation(NO_TASK_IN_PROGRESS);
				messageText = (String) msg.obj;
				SynchUtils.getInstance().setSyncStatus("7");
				break;

			}

			// Runs for every result, success or failure: the database is opened if needed, the
			// export column set to "0", and closed again.
			if (!mDbAdapter.isDbOpen()) {
				mDbAdapter.open();
			}
			mDbAdapter.updateExportColumn("0");
			if (mDbAdapter.isDbOpen()) {
				mDbAdapter.close();
			}

			// Cleared after the switch, so the failure branches above still see it when they
			// decide to drop "deviceSyncTag".
			if (PhonebookManager.this.getIgnoreForceReset()) {
				PhonebookManager.this.setIgnoreForceReset(false);

			}
			onOperationFinished(PhonebookOperation.OperationType.SYNC, messageText, success);
		}
	}

	/**
	 * Handles a restore, whether it was queued or started after a sync with forceReset "y"; the
	 * "forceReset" value tells the two apart when choosing the message and status.
	 */
	private class RestoreHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			mCurrentOperation = null;
			// While a sync's restore or profile fetch runs, no queued operation does: this is one of
			// them.
			if (mSyncFollowUps > 0)
				mSyncFollowUps--;
			boolean success = msg.arg1 == 0;
			SharedPrefs prefs = SharedPrefs.getInstance();
			String messageText;
			// When forceReset is anything but "n", the result belongs to a sync-started restore:
			// success writes status "0" and sets forceReset back to "n"; failure writes status "2"
			// unless the text is the low-battery one.
			String checkIfIsForceRestoreNeededFromDb = SharedPrefs.getInstance().getString("forceReset", "n");
			String firstSyncJustDid = SharedPrefs.getInstance().getString("FirstSyncDone", "false");
			Utils.log("FIRST_SYNC_JUST_DID from prefs = " + firstSyncJustDid);
			if (msg.arg1 == 0) {
				setCurrentTaskOperation(NO_TASK_IN_PROGRESS);
				if (checkIfIsForceRestoreNeededFromDb != null && checkIfIsForceRestoreNeededFromDb.equals("n")) {
					messageText = "Restore SUCCESS";
				} else if (checkIfIsForceRestoreNeededFromDb != null && !checkIfIsForceRestoreNeededFromDb.equals("n")) {
					messageText = "Sync SUCCESS after ForceReset";
					SynchUtils.getInstance().setSyncStatus("0");
					prefs.setString("forceReset", "n");
				} else {
					messageText = "Restore SUCCESS";
				}
				// A successful restore also counts as the first completed sync, as in SyncHandler.
				if (firstSyncJustDid == null || firstSyncJustDid.equals("false")) {
					firstSyncJustDid = "true";
					SharedPrefs.getInstance().setString("FirstSyncDone", firstSyncJustDid);
					Utils.log("FIRST_SYNC_JUST_DID = " + firstSyncJustDid);
				}
			} else if (msg.arg1 == 7){
				Utils.logPB("PhonebookManager - RestoreHandler, utente disattivo, set stato sync status ");
				messageText = (String) msg.obj;
				SynchUtils.getInstance().setSyncStatus("7");
				PhonebookManager.getInstance().setCurrentTaskOperation(NO_TASK_IN_PROGRESS);
			} else {
				if (checkIfIsForceRestoreNeededFromDb != null && checkIfIsForceRestoreNeededFromDb.equals("n")) {
					messageText = (String) msg.obj;
				} else if (checkIfIsForceRestoreNeededFromDb != null && !checkIfIsForceRestoreNeededFromDb.equals("n")) {
					messageText = (String) msg.obj;
					if (msg.obj==null || msg.obj!=null && !(msg.obj.equals(mContext.getString(R.string.sync_rubrica_failed_low_battery)))) {
						SynchUtils.getInstance().setSyncStatus("2");	
					}
				} else {
					messageText = (String) msg.obj;
				}
				// The low-battery text always wins with status "5", after any status written just
				// above.
				if (msg.obj != null && (msg.obj.equals(mContext.getString(R.string.sync_rubrica_failed_low_battery)))) {
					SynchUtils.getInstance().setSyncStatus("5");
				} 
			}
			onOperationFinished(PhonebookOperation.OperationType.RESTORE, messageText, success);
		}
	}

	/**
	 * Handles a backup result; only arg1 0 is success, and for a new user a successful backup also
	 * counts as the first completed sync.
	 */
	private class BackupHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			Utils.logPB("BackupHandler() - handleMessage");
			mCurrentOperation = null;
			// For a new user the task slot is freed at once, whatever the result; for other users
			// it is freed by onOperationFinished only on failure.
			if (mUserNotInitialized) {
				PhonebookManager.getInstance().setCurrentTaskOperation(NO_TASK_IN_PROGRESS);
			}
			boolean success = msg.arg1 == 0;
			Utils.logPB("BackupHandler() - handleMessage success = " + success);
			String messageText;
			if (msg.arg1 == 0) {
				messageText = "Backup SUCCESS";
				Utils.logPB("BackupHandler() - handleMessage -BAckup effettuato con successo ");
				if (mUserNotInitialized) {
					SharedPrefs.getInstance().setString("FirstSyncDone", "true");
					SharedPrefs.getInstance().setString("sync_rubrica_status", "0");
					setLastSyncTime();
				}
			} else if (msg.arg1 == 7) {
				messageText = (String) msg.obj;
				Utils.logPB("PhonebookManager - BackupHandler - arrivato il messaggio nell'handler, scrittura synchstatus SYNC_FAILED_FOR_INACTIVE_USER_STATE");
				SynchUtils.getInstance().setSyncStatus("7");
			} else {
				// Utilities.formatErrorMessage builds the text from the message; only the
				// low-battery text also changes the sync status.
				messageText = Utilities.formatErrorMessage("Backup", msg);
				Utils.logPB("BackupHandler() - handleMessage -errore nel backup - messaggio: " + messageText);
				if (msg.obj != null && (msg.obj.equals(mContext.getString(R.string.sync_rubrica_failed_low_battery)))) {
					SynchUtils.getInstance().setSyncStatus("5");
				}
			}

			onOperationFinished(PhonebookOperation.OperationType.BACKUP, messageText, success);
		}
	}

	/**
	 * Handles a profile change; on success the type echoed in msg.obj becomes the stored syncType
	 * and drives the sync alarm.
	 */
	private class SetProfileHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			mCurrentOperation = null;
			boolean success = msg.arg1 == 0;
			String messageText;
			if (msg.arg1 == 0) {
				SharedPrefs.getInstance().setString("syncType", (String) msg.obj);
				messageText = "SetProfile SUCCESS - [" + SharedPrefs.getInstance().getString("syncType") + "]";

				Intent syncType = new Intent();
				// The broadcast action is the new type itself, for example "rw", so receivers
				// filter on the type strings.
				syncType.setAction((String) msg.obj);
				mContext.sendBroadcast(syncType);

				// Example for "rw": today plus 7 days, formatted with Config.ALARM_DATE_FORMAT,
				// goes to setAlarmForSync; "rm" adds one month instead. Non-recurring types cancel
				// the alarm.
				if (isSyncRecurring()) {
					String strdate = null;
					if (msg.obj.equals("rw")) {

						Calendar weekCal = Calendar.getInstance();
						weekCal.add(Calendar.DAY_OF_YEAR, 7);

						SimpleDateFormat sdf = Config.ALARM_DATE_FORMAT;
						if (weekCal != null) {
							strdate = sdf.format(weekCal.getTime());
						}
						Utils.logPB("SET ALARM: ---------- WEEKLY");

						try {
							setAlarmForSync("rw", strdate);
						} catch (RemoteException re) {
							re.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					if (msg.obj.equals("rm")) {

						Calendar monthCal = Calendar.getInstance();
						monthCal.add(Calendar.MONTH, 1);

						SimpleDateFormat sdf = Config.ALARM_DATE_FORMAT;
						if (monthCal != null) {
							strdate = sdf.format(monthCal.getTime());
						}
						Utils.logPB("SET ALARM: ---------- MONTHLY");

						try {
							setAlarmForSync("rm", strdate);
						} catch (RemoteException re) {
							re.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				} else {
					AlarmUtils.cancelSyncAlarm();
				}

			} else if (msg.arg1 == -27) {
				messageText = "SetProfile NEW USER";
			} else if (msg.arg1 == -120) {
				messageText = (String) msg.obj;
				Utils.logPB("PhonebookManager - SetProfileHandler - arrivato il messaggio nell'handler, scrittura synchstatus SYNC_FAILED_FOR_INACTIVE_USER_STATE");
				SynchUtils.getInstance().setSyncStatus("7");
			} else {
				messageText = Utilities.formatErrorMessage("SetProfile", msg);
			}

			onOperationFinished(PhonebookOperation.OperationType.SET_PROFILE, messageText, success);
		}
	}

	/**
	 * Handles every profile fetch, whether started by initialize, by the queue or after a sync.
	 */
	private class GetProfileHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			mCurrentOperation = null;
			// A fetch after a sync adds to mSyncFollowUps, and this handles the result, so the
			// count goes down here; it never goes below zero.
			if (mSyncFollowUps > 0)
				mSyncFollowUps--;
			// -27 marks a new user and is treated as success, so a first-time user keeps the queue
			// running and does not trigger the reset to manual.
			boolean success = msg.arg1 == 0 || msg.arg1 == -27;
			String messageText;
			if (msg.arg1 == 0) {
				saveProfileInfo((ProfileInfo) msg.obj);
				messageText = "GetProfile SUCCESS - [" + SharedPrefs.getInstance().getString("syncType") + "]";
			} else if (msg.arg1 == -27) {
				mUserNotInitialized = true;
				messageText = "GetProfile NEW USER";
			} else {
				messageText = Utilities.formatErrorMessage("GetProfile", msg);
			}

			onOperationFinished(PhonebookOperation.OperationType.GET_PROFILE, messageText, success);
		}
	}

	/**
	 * Wakes a task waiting on its own monitor, with cancelTask telling it whether to stop.
	 * Example: 300 thumbnails on Wi-Fi continue at once; 300 on "3g Connection" exceed 150 and
	 * bring up a dialog; 600 on any connection bring up a dialog.
	 */
	public static void notifyUserAboutConnectionLimitation(final UserTask<?, ?, ?> task, final Context context, int numberOfThumbnailsInPhone) {
		
		// Reset first, so a cancel from an earlier call does not carry over.
		cancelTask = false;

		if (numberOfThumbnailsInPhone <= 500 && (!DeviceUtils.getDeviceConnection(context).equals("3g Connection") || numberOfThumbnailsInPhone <= 150)) {
			// notify() must be called while holding the task's monitor, hence the synchronized
			// blocks around each wake-up here.
			synchronized (task) {
				Utils.logPB("Sveglio il Task senza bisogna della scelta");
				task.notify();
			}

		} else {

			try {

				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				builder.setTitle("Attenzione");

				// messaggio e bottoni
				if (DeviceUtils.getDeviceConnection(context).equals("3g Connection") && numberOfThumbnailsInPhone > 500) {
					builder.setMessage(context.getString(R.string.mobile_connected_but_too_big));

					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							synchronized (task) {
								cancelTask = true;
								Utils.logPB("Sveglio il Task dopo avergli proposto la scelta");
								task.notify();
							}
						}
					});

				} else {
					// The message depends on whether the task recorded in SharedPrefs is a backup.
					if (getInstance().getCurrentTaskOperation().equals(BACKUP_IN_PROGRESS)) {
						builder.setMessage(context.getString(R.string.wifi_connected_but_too_big_backup));
					} else {
						builder.setMessage(context.getString(R.string.wifi_connected_but_too_big_sync));
					}

					builder.setPositiveButton("Procedi", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							synchronized (task) {
								Utils.logPB("Sveglio il Task dopo avergli proposto la scelta");
								task.notify();
							}
						}
					});

					builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							synchronized (task) {
								identifyHowSyncWasCanceled = syncCanceledManually;
								cancelTask = true;
								Utils.logPB("Sveglio il Task dopo avergli proposto la scelta");
								task.notify();
							}
						}
					});
				}

				// creazione dialog
				AlertDialog alert = builder.create();

				try {

					// If show() fails, for example because the context cannot host a dialog, the
					// new exception sends control to the outer catch below.
					alert.show();

				} catch (Exception e) {

					// Il dialog non puo' essere mostrato: rilancia l'eccezione
					// per gestirla come esecuzione in background
					throw new Exception();
				}
			} catch (Exception e1) {

				// esecuzione in background, annullare la sincronizzazione
				if (DeviceUtils.getDeviceConnection(context).equals("3g Connection") && numberOfThumbnailsInPhone > 500) {

					synchronized (task) {
						
						// A backup posts a notification with the same warning; any other task is
						// marked as cancelled automatically and writes status "6". Both stop the
						// task.
						if (getInstance().getCurrentTaskOperation().equals(BACKUP_IN_PROGRESS)) {
							SynchUtils.getInstance().postNotification(20, context.getString(R.string.mobile_connected_but_too_big), true);
						} else {
							identifyHowSyncWasCanceled = syncCanceledAutomatically;
							SynchUtils.getInstance().setSyncStatus("6");
						}

						cancelTask = true;
						Utils.logPB("Sveglio il Task in background, ma lo cancello");
						task.notify();

					}

				} else {

					// esecuzione in background, svegliare il task e farlo
					// proseguire
					synchronized (task) {
						// Any other failure to show the dialog lets the task continue as if the
						// user had chosen to go ahead.
						Utils.logPB("Sveglio il Task in background e lo faccio proseguire");
						task.notify();
					}

				}

			}
		}

	}
}
