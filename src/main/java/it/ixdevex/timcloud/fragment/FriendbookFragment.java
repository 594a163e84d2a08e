/*
 * Drives a contact-book screen with a sync-type toggle and chooser, Sync, Backup and Restore
 * buttons, and a count of synced contacts. Each user action first checks connectivity and the
 * shared PhonebookManager operation and task state. It then starts one of SyncDbTask, BackupTask,
 * RestoreTask, GetProfileTask or SetProfileTask, handing it an inner Handler that closes the
 * shared progress dialog, records the outcome in SynchUtils and SharedPrefs, clears the current
 * task and reports the result. First syncs chain tasks: a backup leads to a restore or a sync, and
 * most handlers end by reloading the profile. Broadcast receivers and updateUIComponents keep the
 * widgets in step with that shared state while the fragment is resumed.
 */
package it.ixdevex.timcloud.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.custom.Switcher;
import it.ixdevex.timcloud.util.NetworkTypeConnection;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timphonebook.Config;
import it.ixdevex.timphonebook.PhonebookManager;
import it.ixdevex.timphonebook.PhonebookOperation;
import it.ixdevex.timphonebook.SyncSummary;
import it.ixdevex.timphonebook.contact.ContactDbAdapter;
import it.ixdevex.timphonebook.contact.LocalDatabaseSyncHandler;
import it.ixdevex.timphonebook.contact.objects.Contact;
import it.ixdevex.timphonebook.data.BackupInfo;
import it.ixdevex.timphonebook.data.ProfileInfo;
import it.ixdevex.timphonebook.task.BackupTask;
import it.ixdevex.timphonebook.task.GetProfileTask;
import it.ixdevex.timphonebook.task.RestoreTask;
import it.ixdevex.timphonebook.task.SetProfileTask;
import it.ixdevex.timphonebook.task.SyncDbTask;
import it.ixdevex.timphonebook.utils.AlarmUtils;
import it.ixdevex.timphonebook.utils.DeviceUtils;
import it.ixdevex.timphonebook.utils.DialogUtils;
import it.ixdevex.timphonebook.utils.SharedApplication;
import it.ixdevex.timphonebook.utils.SharedPrefs;
import it.ixdevex.timphonebook.utils.SynchUtils;
import it.ixdevex.timphonebook.utils.TaskUtils;
import it.ixdevex.timphonebook.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public class FriendbookFragment extends Fragment  implements DialogInterface.OnDismissListener {

	/**
	 * Prefix added to log lines so they can be found by class.
	 */
	private static String TAG = FriendbookFragment.class.getSimpleName() + " - ";
	/**
	 * The restore choice dialog puts the sync copy at index 0; every higher index n points to
	 * entry n-1 of the manager's backup list.
	 */
	private static final int RESTORE_FROM_SYNC_IDX = 0;
	/**
	 * Reports whether the device has a connection; it is bound to a context in onCreate before any
	 * listener reads it.
	 */
	private NetworkTypeConnection mNetworkConn;
	/**
	 * The single progress dialog shared by all operations; each new operation overwrites it and
	 * each handler closes whatever it refers to at that moment.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Kept apart from mProgressDialog so that onDismiss can tell the database-copy dialog from the
	 * operation dialogs.
	 */
	private ProgressDialog mProgressDialogCopyingDatabase;

	private ImageView mArrowToSyncSummary;

	private Switcher mToggleSyncAuto;

	private RelativeLayout mLayoutSyncSummary;
	private RelativeLayout mLayoutTaskInProgress;
	private RelativeLayout mLayoutSelectSyncType;
	private LinearLayout mFocusInvisibleLayout;

	private TextView mTaskInProgress;
	private TextView mTaskInProgressDescription;

	private TextView mSyncToggleSideLabel;
	private TextView mSyncChoiceText;
	private TextView mTxtLabelSyncChoice;
	private TextView mSyncSummaryLabel;
	private TextView mSyncSummaryNum;
	private TextView mSyncButtonText;
	private TextView mBackupButtonText;
	private TextView mRestoreButtonText;
	private TextView mLastSyncText;
	private TextView mLastBackupText;

	private ProgressBar mProgressBarTaskStatus;
	private ImageView mButtonSyncSummary;

	private ImageView mButtonSelectSyncType;
	private ImageView mButtonSync;
	private ImageView mButtonBackup;

	private ImageView mButtonRestore;
	/**
	 * Read by EmptyBackupHandler after a first-sync backup succeeds: false restores with "s", true
	 * restores with "c" and sets maintainClient.
	 */
	private boolean restoreFromBackupIsNeeded = false;
	private ContactDbAdapter mDbAdapter;

	private PhonebookManager mPhonebookManager;

	private View mView;
	/**
	 * Holds the last non-zero arg1 from a profile fetch; BackupHandler and the profile handlers
	 * branch on whether it equals -27. Shown code never clears it, so a value stays until another
	 * failure overwrites it.
	 */
	private int mGetProfileErrorCode;
	/**
	 * Each of these strings is used both as a SynchUtils status value and as a broadcast action
	 * that onResume registers for.
	 */
	private String SYNC_SUCCESSFULLY_FINISHED, SYNC_FINISHED_WITH_WARNINGS, SYNC_FAILED, SYNC_IN_PROGRESS, SYNC_FAILED_FIRST_NEEDED, SYNC_FAILED_LOW_BATTERY, SYNC_TYPE_MANUAL;
	/**
	 * Set by GetProfileHandlerBeforeSync on -27; EmptyBackupHandler then treats a successful
	 * backup as a finished sync and clears the flag.
	 */
	private boolean backupWithCopyIntoSync = false;
	/**
	 * Set when a sync ends with conflicts; the next non-zero sync result reads it, shows the
	 * conflicts dialog instead of the error dialog and clears it.
	 */
	private boolean showToastInSync = false;
	/**
	 * True only between onResume and onPause; updateUIComponents does nothing while it is false,
	 * so the call made from onCreateView before the first resume has no effect.
	 */
	private boolean isVisible = false;
	/**
	 * These three flags make sure each receiver is registered once and unregistered only when
	 * registered, since unregistering an unknown receiver throws IllegalArgumentException.
	 */
	private boolean syncRubricaIntentReceiverRegistered = false;
	private boolean syncTypeRubricaIntentReceiverRegistered = false;
	private boolean taskInProgressIntentReceiverRegistered = false;

	/**
	 * The positions 0 to 2 must match the order of SYNC_TYPE_STRINGS, which both the chooser
	 * dialog and the chooser label use.
	 */
	public static final int SYNC_TYPE_AUTOMATIC_IDX = 0;
	public static final int SYNC_TYPE_REPEAT_WEEKLY_IDX = 1;
	public static final int SYNC_TYPE_REPEAT_MONTHLY_IDX = 2;
	/**
	 * Item positions of the first-sync choice dialog, compared against `which` in
	 * FirstSyncButtonListener and FirstBackupInFirstSyncHandler.
	 */
	public static final int FIRST_SYNC_KEEP_CLIENT_IDX = 0;
	public static final int FIRST_SYNC_KEEP_SERVER_IDX = 1;
	public static final int FIRST_SYNC_MERGE_IDX = 2;

	/**
	 * Static and null until onCreateView fills it, so any code that reads it by index must run
	 * after the view is built.
	 */
	private static String[] SYNC_TYPE_STRINGS = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The database adapter uses the application context, so it does not hold the activity;
		// SyncHandler opens and closes it around each export-column reset.
		mPhonebookManager = PhonebookManager.getInstance();
		mDbAdapter = new ContactDbAdapter(getValidContext().getApplicationContext());
		mNetworkConn = new NetworkTypeConnection();
		mNetworkConn.setContext(getValidContext());

		// Sync status
		// Status sync 0=SUCCESS, 1=WARNING, 2= ERROR, 3=in progress, 4= first sync needed, 5=failed sync due to low battery, 6= failed
		// sync due to too big dbs, 7= failed operation due to deactivated profile
		SYNC_SUCCESSFULLY_FINISHED = "0";
		SYNC_FINISHED_WITH_WARNINGS = "1";
		SYNC_FAILED = "2";
		SYNC_IN_PROGRESS = "3";
		SYNC_FAILED_FIRST_NEEDED = "4";
		SYNC_FAILED_LOW_BATTERY = "5";
		// "ma" is both the stored syncType value for the toggle being off and a broadcast action
		// that syncTypeRubricaIntentReceiver handles.
		SYNC_TYPE_MANUAL = "ma";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated without a parent; the returned view is kept in mView, and every
		// widget below is looked up from it.
		mView = inflater.inflate(R.layout.rubrica_main, null);

		// The order of these labels fixes what `which` means in SelectSyncTypeListener: 0 gives
		// "au", 1 gives "rw" and 2 gives "rm".
		SYNC_TYPE_STRINGS = new String[3];
		SYNC_TYPE_STRINGS[0] = getValidContext().getString(R.string.sync_type_automatic);
		SYNC_TYPE_STRINGS[1] = getValidContext().getString(R.string.sync_type_repeat_weekly);
		SYNC_TYPE_STRINGS[2] = getValidContext().getString(R.string.sync_type_repeat_monthly);

		// Captured by the toggle and sync listeners below to read deviceSyncTag when they are
		// clicked.
		SharedPrefs prefs = SharedPrefs.getInstance();

		// Blocking overlay layout
		mFocusInvisibleLayout = (LinearLayout) mView.findViewById(R.id.focusInvisibleLayout);

		// The task-in-progress panel with its bar and texts is shown or hidden by
		// updateUIComponents and taskInProgressIntentReceiver.
		mLayoutTaskInProgress = (RelativeLayout) mView.findViewById(R.id.statoSyncAll);
		mProgressBarTaskStatus = (ProgressBar) mView.findViewById(R.id.progressBar1);
		mTaskInProgress = (TextView) mView.findViewById(R.id.operazioneSync);
		mTaskInProgressDescription = (TextView) mView.findViewById(R.id.descrizioneSync);

		mSyncToggleSideLabel = (TextView) mView.findViewById(R.id.enableSyncToggleTxt);
		mToggleSyncAuto = (Switcher) mView.findViewById(R.id.enableSyncToggle);
		mSyncChoiceText = (TextView) mView.findViewById(R.id.txtLabelSyncChoice);
		mButtonSelectSyncType = (ImageView) mView.findViewById(R.id.imgBgSyncChoice);
		mTxtLabelSyncChoice = (TextView) mView.findViewById(R.id.txtLabelSyncChoice);
		mLayoutSelectSyncType = (RelativeLayout) mView.findViewById(R.id.syncChoiceButton);

		mSyncButtonText = (TextView) mView.findViewById(R.id.imgBgSyncTxt);
		mBackupButtonText = (TextView) mView.findViewById(R.id.imgBgBackupTxt);
		mRestoreButtonText = (TextView) mView.findViewById(R.id.imgBgRestoreTxt);

		mButtonSync = (ImageView) mView.findViewById(R.id.imgBgSync);
		mButtonBackup = (ImageView) mView.findViewById(R.id.imgBgBackup);
		mButtonRestore = (ImageView) mView.findViewById(R.id.imgBgRestore);

		mButtonSyncSummary = (ImageView) mView.findViewById(R.id.imgBgSyncSummary);

		mLayoutSyncSummary = (RelativeLayout) mView.findViewById(R.id.buttonToSyncSummary);
		// The count and its label sit inside the summary layout, so they are looked up from it
		// rather than from the root view.
		mSyncSummaryNum = (TextView) mLayoutSyncSummary.findViewById(R.id.txtNumbSyncSummary);
		mSyncSummaryLabel = (TextView) mLayoutSyncSummary.findViewById(R.id.txtLabelSyncSummary);
		mLastSyncText = (TextView) mView.findViewById(R.id.txtLabelLastSync);
		mArrowToSyncSummary = (ImageView) mView.findViewById(R.id.imgArrowToSyncSummary);

		mLastBackupText = (TextView) mView.findViewById(R.id.lastBackupTextview);

		// Fills the widgets from stored state, but only when isVisible is already true; onResume
		// repeats this.
		updateUIComponents();

		// Tapping the summary image opens the SyncSummary activity; the image is disabled while a
		// task runs.
		mButtonSyncSummary.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent(getValidContext(), SyncSummary.class);
				startActivity(i);
			}
		});

		mToggleSyncAuto.setOnClickListener(new View.OnClickListener() {

			// The click is first forwarded to the Switcher so that its checked state flips before
			// isChecked is read; every busy or refused path below must set it back.
			public void onClick(View v) {
				((Switcher) v).onClick(mToggleSyncAuto);
				PhonebookOperation.OperationType current = PhonebookManager.getInstance().getCurrentOperationType();
				// Because && binds tighter than ||, this branch is taken when the device is
				// connected and the contact database is ready, or when any operation or task is
				// recorded. Otherwise the else branch restores the toggle from prefs and explains
				// the refusal.
				if (mNetworkConn.isConnected() && mPhonebookManager.isContactDatabaseReady() || current != PhonebookOperation.OperationType.NOOP
						|| !PhonebookManager.getInstance().getCurrentTaskOperation().equals(PhonebookManager.NO_TASK_IN_PROGRESS)) {
					// Idle means no operation is running and either no task is recorded or the
					// recorded task is no longer valid; the sync, backup, restore and chooser
					// buttons use the same guard.
					if (current == PhonebookOperation.OperationType.NOOP && (PhonebookManager.getInstance().getCurrentTaskOperation().equals(PhonebookManager.NO_TASK_IN_PROGRESS) || !PhonebookManager
							.getInstance().isCurrentTaskOperationValid())) {
						String syncType;
						if (mToggleSyncAuto.isChecked()) {
							syncType = "au";
						} else {
							syncType = SYNC_TYPE_MANUAL;
						}
						// An empty or null deviceSyncTag marks a device that has not synced yet.
						// For example, turning the toggle on with an empty tag skips the saving
						// dialog, because the first-sync branch below shows its own dialogs, while
						// turning it off always shows it.
						String deviceSyncTag = prefs.getString("deviceSyncTag");
						// No saving dialog when the first automatic sync is about to start its own tasks
						if (!syncType.equalsIgnoreCase("au") || deviceSyncTag != null && !deviceSyncTag.equals("")) {
							mProgressDialog = ProgressDialog.show(getValidContext(), null, getValidContext().getString(R.string.saving_profile_progress), true);
							mProgressDialog.setCancelable(false);
						}
						// SetProfileHandler stores the returned type in prefs on success and sets
						// or cancels the sync alarm.
						SetProfileHandler handler = new SetProfileHandler();
						SetProfileTask task = new SetProfileTask(handler, getValidContext());
						task.execute(syncType);

						// When sync is first enabled the profile save and the first sync run at
						// the same time, and their handlers finish in whatever order the tasks
						// complete.
						if (syncType.equalsIgnoreCase("au") && (deviceSyncTag == null || deviceSyncTag.equals(""))) {
							LocalDatabaseSyncHandler ldsh = new LocalDatabaseSyncHandler(getValidContext());
							// With no contacts on the phone, the sync time is recorded. With no
							// server backup, an empty backup runs and EmptyBackupHandler then
							// restores with "s"; otherwise the "s" restore starts at once.
							if (ldsh.getContactIdsFromPhoneDb().size() == 0) {
								PhonebookManager.getInstance().setLastSyncTime();
								if (!PhonebookManager.getInstance().hasUserBackup()) {
									restoreFromBackupIsNeeded = false;
									String backupName = BackupTask.formatDefaultBackupName();
									PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.SYNC_IN_PROGRESS);
									EmptyBackupHandler emptyBackupHandler = new EmptyBackupHandler();
									BackupTask backupTask = new BackupTask(emptyBackupHandler, getValidContext());
									backupTask.execute(backupName);
								} else {
									String deviceId = DeviceUtils.getDeviceId();
									PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.SYNC_IN_PROGRESS);
									FirstActivationRestoreHandler firstActivationRestoreHandler = new FirstActivationRestoreHandler();
									RestoreTask restoreTask = new RestoreTask(firstActivationRestoreHandler, getValidContext());
									restoreTask.execute("s", deviceId);
								}

							} else {
								// With contacts on the phone but none on the server, the phone
								// contacts are backed up and then restored with "c". When both
								// sides have contacts, the user picks through the first-sync
								// dialog.
								int mTotalContactsFromServer = PhonebookManager.getInstance().getContactsCountFromServer();
								if (mTotalContactsFromServer == 0) {
									mProgressDialog = ProgressDialog.show(getValidContext(), null, getValidContext().getString(R.string.sync_progress),
											true);
									mProgressDialog.setCancelable(true);
									String backupName = BackupTask.formatDefaultBackupName();
									PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.SYNC_IN_PROGRESS);
									SynchUtils.getInstance().setSyncStatus(SYNC_IN_PROGRESS);
									PhonebookManager.getInstance().setLastSyncTime();
									restoreFromBackupIsNeeded = true;
									EmptyBackupHandler emptyBackupHandler = new EmptyBackupHandler();
									BackupTask backupTask = new BackupTask(emptyBackupHandler, getValidContext());
									backupTask.execute(backupName);
								} else {
									FirstSyncButtonListener firstSyncButtonListener = new FirstSyncButtonListener();
									AlertDialog mDialog = DialogUtils.showFirstSyncChoiceDialog(getValidContext(), firstSyncButtonListener);
									// Cancelling the first-sync choice starts a second
									// SetProfileTask with SYNC_TYPE_MANUAL, so the stored type
									// becomes manual once that save succeeds.
									mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

										@Override
										public void onCancel(DialogInterface dialog) {
											mProgressDialog = ProgressDialog.show(getValidContext(), null,
													getValidContext().getString(R.string.saving_profile_progress), true);
											mProgressDialog.setCancelable(false);
											SetProfileTask task = null;
											SetProfileHandler handler = new SetProfileHandler();

											task = new SetProfileTask(handler, getValidContext());
											task.execute(SYNC_TYPE_MANUAL);
										}
									});
									// The listener keeps the dialog so that it can dismiss it when
									// an item is picked.
									firstSyncButtonListener.setDialog(mDialog);
								}
							}
						}
					} else {
						// The operation is refused while busy, so this undoes the flip made at the
						// top of onClick and keeps the toggle matching the stored type.
						if (mToggleSyncAuto.isChecked())
							mToggleSyncAuto.setChecked(false);
						else
							mToggleSyncAuto.setChecked(true);

						if (getValidContext() != null)
							DialogUtils.buildErrorDialog(getValidContext(), getValidContext().getString(R.string.operation_phonebook_warning));
					}
				} else {
					// Offline or database not ready: the toggle is reset from the stored syncType
					// before the matching warning is shown. An uninitialized user also gets the
					// chooser hidden.
					String syncType = SharedPrefs.getInstance().getString("syncType");
					Utils.logPB("SyncType: " + syncType);
					if (!PhonebookManager.getInstance().isUserInitialized()) {
						mLayoutSelectSyncType.setVisibility(View.GONE);
						mToggleSyncAuto.setChecked(false);
						mTxtLabelSyncChoice.setText(SYNC_TYPE_STRINGS[SYNC_TYPE_AUTOMATIC_IDX]);
					} else if (syncType.equals(SYNC_TYPE_MANUAL)) {
						mToggleSyncAuto.setChecked(false);
					} else {
						mToggleSyncAuto.setChecked(true);
					}
					if (!mNetworkConn.isConnected()) {
						if (getValidContext() != null)
							DialogUtils.showNotConnectedDialog(getValidContext());
					} else if (!mPhonebookManager.isContactDatabaseReady()) {
						if (getValidContext() != null)
							DialogUtils.buildErrorDialog(getValidContext(), getValidContext().getString(R.string.copy_phonebook_warning));
					}
				}
			}
		});

		// The chooser opens only when connected, the database is ready and the idle guard passes;
		// the chosen item goes to SelectSyncTypeListener.
		mButtonSelectSyncType.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				PhonebookOperation.OperationType current = PhonebookManager.getInstance().getCurrentOperationType();
				if (!mNetworkConn.isConnected()) {
					DialogUtils.showNotConnectedDialog(getValidContext());
				} else if (!mPhonebookManager.isContactDatabaseReady()) {
					DialogUtils.buildErrorDialog(getValidContext(), getValidContext().getString(R.string.copy_phonebook_warning));
				} else {
					if (current == PhonebookOperation.OperationType.NOOP && (PhonebookManager.getInstance().getCurrentTaskOperation().equals(PhonebookManager.NO_TASK_IN_PROGRESS) || !PhonebookManager
							.getInstance().isCurrentTaskOperationValid())) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getValidContext());
						builder.setTitle(R.string.select_sync_type);
						builder.setItems(SYNC_TYPE_STRINGS, new SelectSyncTypeListener());
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						DialogUtils.buildErrorDialog(getValidContext(), getValidContext().getString(R.string.operation_phonebook_warning));
					}
				}
			}
		});

		mButtonBackup.setOnClickListener(new BackupButtonListener());

		// Restore runs after execButtonPressed and the idle guard, and is refused with a toast
		// while the SynchUtils status equals SYNC_IN_PROGRESS.
		mButtonRestore.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try {
					if (execButtonPressed()) {
						PhonebookOperation.OperationType current = PhonebookManager.getInstance().getCurrentOperationType();
						if (current == PhonebookOperation.OperationType.NOOP
								&& (PhonebookManager.getInstance().getCurrentTaskOperation().equals(PhonebookManager.NO_TASK_IN_PROGRESS) || !PhonebookManager.getInstance()
										.isCurrentTaskOperationValid())) {
							Utils.logPB(SynchUtils.getInstance().getSyncStatus());
							if (SynchUtils.getInstance().getSyncStatus() != null && SynchUtils.getInstance().getSyncStatus().equals(SYNC_IN_PROGRESS)) {
								if (getValidContext() != null) {
									Toast.makeText(getValidContext(), getValidContext().getString(R.string.wait_sync_running), Toast.LENGTH_LONG).show();
								}
							} else {
								DialogUtils.showRestoreChoiceDialog(getValidContext(), new RestoreButtonListener());
							}
						} else {
							DialogUtils.buildErrorDialog(getValidContext(), getValidContext().getString(R.string.operation_phonebook_warning));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		mButtonSync.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The flag is stored before any check, so it is set even when the sync is then
				// refused.
				SharedPrefs.getInstance().setBoolean("syncRequestedByUser", true);
				try {
					if (execButtonPressed()) {
						PhonebookOperation.OperationType current = PhonebookManager.getInstance().getCurrentOperationType();
						if (current == PhonebookOperation.OperationType.NOOP
								&& (PhonebookManager.getInstance().getCurrentTaskOperation().equals(PhonebookManager.NO_TASK_IN_PROGRESS) || !PhonebookManager.getInstance()
										.isCurrentTaskOperationValid())) {
							// Without a loaded profile the profile is fetched first, and
							// GetProfileHandlerBeforeSync then takes the same first-sync or
							// regular-sync decisions as the branches below.
							if (!PhonebookManager.getInstance().isUserInitialized()) {
								Utils.logPB(TAG + "mButtonSync: (mProfileInfo == null)");
								mProgressDialog = ProgressDialog.show(getValidContext(), null, getValidContext().getString(R.string.sync_progress), true);
								mProgressDialog.setCancelable(true);

								GetProfileHandlerBeforeSync handler = new GetProfileHandlerBeforeSync();
								GetProfileTask task = new GetProfileTask(handler, getValidContext().getApplicationContext());
								task.execute();
							} else {
								String deviceSyncTag = prefs.getString("deviceSyncTag");
								Utils.logPB(TAG + "mButtonSync - deviceSyncTag: " + deviceSyncTag);
								// The no-tag path repeats the toggle's first-sync decisions,
								// except that a progress dialog is shown first and the choice
								// dialog has no cancel listener.
								if (!Utilities.hasValue(deviceSyncTag)) {
									LocalDatabaseSyncHandler ldsh = new LocalDatabaseSyncHandler(getValidContext());
									if (ldsh.getContactIdsFromPhoneDb().size() == 0) {
										mProgressDialog = ProgressDialog.show(getValidContext(), null, getValidContext().getString(R.string.sync_progress),
												true);
										mProgressDialog.setCancelable(true);
										PhonebookManager.getInstance().setLastSyncTime();
										if (!PhonebookManager.getInstance().hasUserBackup()) {
											restoreFromBackupIsNeeded = false;
											String backupName = BackupTask.formatDefaultBackupName();
											PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.SYNC_IN_PROGRESS);
											EmptyBackupHandler handler = new EmptyBackupHandler();
											BackupTask task = new BackupTask(handler, getValidContext());
											task.execute(backupName);
										} else {
											String deviceId = DeviceUtils.getDeviceId();
											PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.SYNC_IN_PROGRESS);
											FirstActivationRestoreHandler handler = new FirstActivationRestoreHandler();
											RestoreTask task = new RestoreTask(handler, getValidContext());
											task.execute("s", deviceId);
										}

									} else {
										int mTotalContactsFromServer = PhonebookManager.getInstance().getContactsCountFromServer();
										if (mTotalContactsFromServer == 0) {
											mProgressDialog = ProgressDialog.show(getValidContext(), null,
													getValidContext().getString(R.string.sync_progress), true);
											mProgressDialog.setCancelable(true);
											String backupName = BackupTask.formatDefaultBackupName();
											PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.SYNC_IN_PROGRESS);
											SynchUtils.getInstance().setSyncStatus(SYNC_IN_PROGRESS);
											PhonebookManager.getInstance().setLastSyncTime();
											restoreFromBackupIsNeeded = true;
											EmptyBackupHandler handler = new EmptyBackupHandler();
											BackupTask task = new BackupTask(handler, getValidContext());
											task.execute(backupName);
										} else {
											FirstSyncButtonListener listener = new FirstSyncButtonListener();
											AlertDialog mDialog = DialogUtils.showFirstSyncChoiceDialog(getValidContext(), listener);
											listener.setDialog(mDialog);
										}
									}
								} else {
									// A tag is present, so a regular sync runs with sendAll and
									// deleteAllServer both false, unless SynchUtils already
									// reports a sync in progress.
									Utils.logPB("syncStatus = " + SynchUtils.getInstance().getSyncStatus());
									if (SynchUtils.getInstance().getSyncStatus() != null && SynchUtils.getInstance().getSyncStatus().equals(SYNC_IN_PROGRESS)) {
										if (getValidContext() != null) {
											Toast.makeText(getValidContext(), getValidContext().getString(R.string.sync_already_running), Toast.LENGTH_LONG)
													.show();
										}
									} else {
										Utils.logPB("Sync Task init - " + SynchUtils.getInstance().getSyncStatus());
										Boolean sendAll = false;
										Boolean deleteAllServer = false;
										mProgressDialog = ProgressDialog.show(getValidContext(), null, getValidContext().getString(R.string.sync_progress), true);
										mProgressDialog.setCancelable(true);
										PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.SYNC_IN_PROGRESS);
										SyncHandler handler = new SyncHandler();
										SyncDbTask task = new SyncDbTask(handler, getValidContext(), sendAll, deleteAllServer);
										task.execute();
									}
								}
							}
						} else {
							DialogUtils.buildErrorDialog(getValidContext(), getValidContext().getString(R.string.operation_phonebook_warning));
						}
					}
				} catch (Exception e) {
					// Any exception clears the task and marks the sync failed, so the next UI
					// refresh enables the buttons again.
					PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);
					SynchUtils.getInstance().setSyncStatus(SYNC_FAILED);
					e.printStackTrace();
				}
			}
		});
		return mView;
	}

	/**
	 * Called with the tab's visibility. On show, it either attaches a copy-progress dialog, shows
	 * a dialog for an operation already running, or refreshes the widgets and reloads the profile.
	 * On hide, it closes the copy dialog.
	 */
	public void onTabChanged(boolean isVisible) {

		Utils.logPB(TAG + "onTabChanged: " + isVisible);
		if (isVisible) {
			// The copy dialog is cancelable and handed to PhonebookManager; its dismissal reaches
			// onDismiss, which refreshes the widgets once the database is ready.
			if (PhonebookManager.getInstance().isCopyingDatabase()) {
				mProgressDialogCopyingDatabase = ProgressDialog.show(getValidContext(), null, getValidContext().getString(R.string.copy_phonebook_progress), true,
						true);
				mProgressDialogCopyingDatabase.setOnDismissListener(this);
				PhonebookManager.getInstance().setProgressDialog(mProgressDialogCopyingDatabase);
			} else {
				// checkCurrentPhonebookOperation returns true when an operation is running and has
				// already shown its dialog, so nothing more is done here in that case.
				if (!checkCurrentPhonebookOperation()) {
					updateUIComponents();
					// A dialog is shown again for a task that is still recorded and valid, so
					// returning to the tab shows that task's progress.
					if (PhonebookManager.getInstance().getCurrentTaskOperation().equals(PhonebookManager.BACKUP_IN_PROGRESS)
							&& PhonebookManager.getInstance().isCurrentTaskOperationValid()) {
						mProgressDialog = ProgressDialog.show(getValidContext(), null, getValidContext().getString(R.string.backup_progress), true);
						mProgressDialog.setCancelable(true);
					} else if (PhonebookManager.getInstance().getCurrentTaskOperation().equals(PhonebookManager.RESTORE_IN_PROGRESS)
							&& PhonebookManager.getInstance().isCurrentTaskOperationValid()) {
						mProgressDialog = ProgressDialog.show(getValidContext(), null, getValidContext().getString(R.string.restore_progress), true);
						mProgressDialog.setCancelable(true);
					} else if (PhonebookManager.getInstance().getCurrentTaskOperation().equals(PhonebookManager.SYNC_IN_PROGRESS)
							&& PhonebookManager.getInstance().isCurrentTaskOperationValid()) {
						mProgressDialog = ProgressDialog.show(getValidContext(), null, getValidContext().getString(R.string.sync_progress), true);
						mProgressDialog.setCancelable(true);
					}

					// This check is separate from the chain above: the profile is reloaded only
					// when no task at all is recorded, with a non-cancelable loading dialog.
					if (PhonebookManager.getInstance().getCurrentTaskOperation().equals(PhonebookManager.NO_TASK_IN_PROGRESS)) {
						if (getValidContext() != null) {
							mProgressDialog = ProgressDialog.show(getValidContext(), null, getValidContext().getString(R.string.loading_profile_progress),
									true);
							mProgressDialog.setCancelable(false);
						}
						GetProfileHandler handler = new GetProfileHandler();
						GetProfileTask task = new GetProfileTask(handler, getValidContext());
						task.execute();
					}
				}

			}

		} else {
			// On hide, the copy dialog is closed and detached from the manager, so it is not left
			// showing on another tab.
			if (PhonebookManager.getInstance().isCopyingDatabase()) {
				if (mProgressDialogCopyingDatabase != null) {
					closeDialogWithCatch(mProgressDialogCopyingDatabase);
				}
				PhonebookManager.getInstance().setProgressDialog(null);
			}
		}
	}

	/**
	 * Clearing isVisible stops updateUIComponents, and each receiver is unregistered only when its
	 * flag says it was registered.
	 */
	@Override
	public void onPause() {
		super.onPause();
		isVisible = false;
		Utils.logPB(TAG + "onPause");
		if (syncRubricaIntentReceiverRegistered) {
			getValidContext().unregisterReceiver(syncRubricaIntentReceiver);
			syncRubricaIntentReceiverRegistered = false;
		}
		if (syncTypeRubricaIntentReceiverRegistered) {
			getValidContext().unregisterReceiver(syncTypeRubricaIntentReceiver);
			syncTypeRubricaIntentReceiverRegistered = false;
		}
		if (taskInProgressIntentReceiverRegistered) {
			getValidContext().unregisterReceiver(taskInProgressIntentReceiver);
			taskInProgressIntentReceiverRegistered = false;
		}
	}

	/**
	 * isVisible is set before updateUIComponents so that this refresh actually runs.
	 */
	@Override
	public void onResume() {
		super.onResume();
		isVisible = true;
		updateUIComponents();
		if (!mNetworkConn.isConnected()) {
			DialogUtils.showNotConnectedDialog(getValidContext());
		} else {
			// showFirstChoice is a one-shot request: it is removed before the dialog is shown, so
			// the dialog does not come back on the next resume.
			boolean showFirstChoice = SharedPrefs.getInstance().getBoolean("showFirstChoice");
			if (showFirstChoice) {
				SharedPrefs.getInstance().removeString("showFirstChoice");
				FirstSyncButtonListener listener = new FirstSyncButtonListener();
				AlertDialog mDialog = DialogUtils.showFirstSyncChoiceDialog(getValidContext(), listener);
				listener.setDialog(mDialog);
			}
		}

		// The filter uses the status strings "0" to "5" as action names; the intents are matched
		// by action alone.
		if (!syncRubricaIntentReceiverRegistered) {
			IntentFilter intentToReceiveFilter = new IntentFilter();
			intentToReceiveFilter.addAction(SYNC_SUCCESSFULLY_FINISHED);
			intentToReceiveFilter.addAction(SYNC_FINISHED_WITH_WARNINGS);
			intentToReceiveFilter.addAction(SYNC_FAILED);
			intentToReceiveFilter.addAction(SYNC_IN_PROGRESS);
			intentToReceiveFilter.addAction(SYNC_FAILED_FIRST_NEEDED);
			intentToReceiveFilter.addAction(SYNC_FAILED_LOW_BATTERY);

			// A null permission and a null handler mean any sender is accepted and onReceive runs
			// on the main thread.
			getValidContext().registerReceiver(syncRubricaIntentReceiver, intentToReceiveFilter, null, null);
			syncRubricaIntentReceiverRegistered = true;
		}
		// Listens for the four syncType codes as actions; they are the same values
		// SelectSyncTypeListener and the toggle store.
		if (!syncTypeRubricaIntentReceiverRegistered) {
			IntentFilter intentToReceiveFilter = new IntentFilter();
			intentToReceiveFilter.addAction(SYNC_TYPE_MANUAL);
			intentToReceiveFilter.addAction("au");
			intentToReceiveFilter.addAction("rw");
			intentToReceiveFilter.addAction("rm");

			getValidContext().registerReceiver(syncTypeRubricaIntentReceiver, intentToReceiveFilter, null, null);
			syncTypeRubricaIntentReceiverRegistered = true;
		}
		// Listens for the PhonebookManager task names, so the widgets follow task starts and ends
		// made outside this fragment.
		if (!taskInProgressIntentReceiverRegistered) {
			IntentFilter intentToReceiveFilter = new IntentFilter();
			intentToReceiveFilter.addAction(PhonebookManager.BACKUP_IN_PROGRESS);
			intentToReceiveFilter.addAction(PhonebookManager.RESTORE_IN_PROGRESS);
			intentToReceiveFilter.addAction(PhonebookManager.SYNC_IN_PROGRESS);
			intentToReceiveFilter.addAction(PhonebookManager.NO_TASK_IN_PROGRESS);

			getValidContext().registerReceiver(taskInProgressIntentReceiver, intentToReceiveFilter, null, null);
			taskInProgressIntentReceiverRegistered = true;
		}
	}

	/**
	 * Registered for the sync status actions in onResume and unregistered in onPause.
	 */
	private final BroadcastReceiver syncRubricaIntentReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
		}
	};

	/**
	 * Mirrors a sync-type broadcast in the widgets: "ma" turns the toggle off and hides the
	 * chooser, and any other registered code turns it on and shows the chooser with the matching
	 * label.
	 */
	private final BroadcastReceiver syncTypeRubricaIntentReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			Utils.log("syncTypeRubricaIntentReceiver");
			String operationInProgress = PhonebookManager.getInstance().getCurrentTaskOperation();
			String receivedAction = intent.getAction();
			Utils.log("syncTypeRubricaIntentReceiver" + receivedAction);

			if (receivedAction.equals("ma")) {
				mToggleSyncAuto.setChecked(false);
				// The toggle can be used only when no task is recorded at the moment the broadcast
				// arrives.
				if (operationInProgress.equals(PhonebookManager.NO_TASK_IN_PROGRESS)) {
					mToggleSyncAuto.setEnabled(true);
				} else {
					mToggleSyncAuto.setEnabled(false);
				}
				mLayoutSelectSyncType.setVisibility(View.GONE);
			} else {
				// For "au", "rw" and "rm" the label comes from SYNC_TYPE_STRINGS at indexes 0, 1
				// and 2.
				mToggleSyncAuto.setChecked(true);
				if (operationInProgress.equals(PhonebookManager.NO_TASK_IN_PROGRESS)) {
					mToggleSyncAuto.setEnabled(true);
				} else {
					mToggleSyncAuto.setEnabled(false);
				}
				mLayoutSelectSyncType.setVisibility(View.VISIBLE);
				if (receivedAction.equals("au")) {
					mTxtLabelSyncChoice.setText(SYNC_TYPE_STRINGS[SYNC_TYPE_AUTOMATIC_IDX]);
				} else if (receivedAction.equals("rw")) {
					mTxtLabelSyncChoice.setText(SYNC_TYPE_STRINGS[SYNC_TYPE_REPEAT_WEEKLY_IDX]);
				} else if (receivedAction.equals("rm")) {
					mTxtLabelSyncChoice.setText(SYNC_TYPE_STRINGS[SYNC_TYPE_REPEAT_MONTHLY_IDX]);
				}
			}
			mToggleSyncAuto.invalidate();
			mLayoutSelectSyncType.invalidate();
			mTxtLabelSyncChoice.invalidate();
		}
	};

	/**
	 * Reflects the task state in the widgets. NO_TASK_IN_PROGRESS closes the dialog, restores
	 * full-white text, enables every control and recomputes the contact count. Any other task
	 * shows the progress panel, dims the texts and disables the controls.
	 */
	private final BroadcastReceiver taskInProgressIntentReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			Utils.log("taskInProgressIntentReceiver");
			String receivedAction = intent.getAction();
			Utils.log("taskInProgressIntentReceiver" + receivedAction);
			// This branch repeats updateUIComponents' idle branch and also closes the progress
			// dialog, so a task ended elsewhere still unlocks the screen.
			if (receivedAction.equals(PhonebookManager.NO_TASK_IN_PROGRESS)) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					closeDialogWithCatch(mProgressDialog);
				}
				mLayoutTaskInProgress.setVisibility(View.GONE);
				mSyncButtonText.setTextColor(Color.WHITE);
				mSyncChoiceText.setTextColor(Color.WHITE);
				mBackupButtonText.setTextColor(Color.WHITE);
				mRestoreButtonText.setTextColor(Color.WHITE);
				mSyncToggleSideLabel.setTextColor(Color.WHITE);
				mSyncSummaryLabel.setTextColor(Color.WHITE);
				mLastSyncText.setTextColor(Color.WHITE);
				mArrowToSyncSummary.setVisibility(View.VISIBLE);

				mButtonSync.setEnabled(true);
				mButtonBackup.setEnabled(true);
				mButtonRestore.setEnabled(true);
				mButtonSelectSyncType.setEnabled(true);
				mToggleSyncAuto.setEnabled(true);
				mToggleSyncAuto.setClickable(true);
				mButtonSyncSummary.setEnabled(true);

				// A fresh adapter is opened and closed here instead of sharing mDbAdapter with
				// SyncHandler.
				ContactDbAdapter dbAdapter = new ContactDbAdapter(getValidContext());
				if (!dbAdapter.isDbOpen()) {
					dbAdapter.open();
				}
				int totalSummary = 0;
				// The count stays 0 until FirstSyncDone is "true"; for example, before the first
				// sync the summary shows 0 even when the local table has rows.
				if (SharedPrefs.getInstance().getString("FirstSyncDone", "false").equals("true")) {
					totalSummary = dbAdapter.getTotalContacts();
				}
				dbAdapter.close();

				mSyncSummaryNum.setText("" + totalSummary);
				mSyncSummaryNum.setVisibility(View.VISIBLE);
				mSyncSummaryLabel.setText(getValidContext().getString(R.string.sync_summary));

				String lastSyncDateLocal = PhonebookManager.getInstance().getLastSyncTime();
				if (Utilities.hasValue(lastSyncDateLocal)) {
					// The last-sync text is only replaced when a time is stored; otherwise the
					// earlier text stays.
					String lastDate = "Il " + lastSyncDateLocal;
					if (lastDate != null) {
						mLastSyncText.setText(lastDate);
						mLastSyncText.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// Requesting focus on the overlay layout takes focus away from the disabled
				// controls while the task runs.
				mLayoutTaskInProgress.setVisibility(View.VISIBLE);
				mFocusInvisibleLayout.requestFocus();
				mProgressBarTaskStatus.setVisibility(View.VISIBLE);
				mTaskInProgressDescription.setVisibility(View.VISIBLE);
				if (receivedAction.equals(PhonebookManager.BACKUP_IN_PROGRESS)) {
					mTaskInProgress.setText(getString(R.string.backup_progress));
				} else if (receivedAction.equals(PhonebookManager.RESTORE_IN_PROGRESS)) {
					mTaskInProgress.setText(getString(R.string.restore_progress));
				} else if (receivedAction.equals(PhonebookManager.SYNC_IN_PROGRESS)) {
					mTaskInProgress.setText(getString(R.string.sync_progress));
				}

				mSyncSummaryNum.setText("");
				mSyncSummaryNum.setVisibility(View.GONE);
				mSyncSummaryLabel.setText(context.getString(R.string.profile_progress));

				// An alpha of 80 out of 255 gives about 31% opacity for the button texts, and 128
				// gives about 50% for the chooser text, to show they are inactive.
				mBackupButtonText.setTextColor(Color.argb(80, 255, 255, 255));
				mRestoreButtonText.setTextColor(Color.argb(80, 255, 255, 255));
				mSyncButtonText.setTextColor(Color.argb(80, 255, 255, 255));
				mSyncChoiceText.setTextColor(Color.argb(128, 255, 255, 255));
				mArrowToSyncSummary.setVisibility(View.GONE);

				// Buttons and toggle are disabled and made non-clickable until a
				// NO_TASK_IN_PROGRESS broadcast or a refresh enables them again.
				mButtonSync.setEnabled(false);
				mButtonBackup.setEnabled(false);
				mButtonRestore.setEnabled(false);
				mButtonSelectSyncType.setEnabled(false);
				mToggleSyncAuto.setEnabled(false);
				mToggleSyncAuto.setClickable(false);
				mButtonSyncSummary.setEnabled(false);
			}

			mLayoutTaskInProgress.invalidate();
		}
	};

	/**
	 * The copy dialog refreshes the widgets only when the database is ready. Profile dialogs
	 * dismissed here re-check the running operation, which may show the next operation's dialog,
	 * and then refresh.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		if (dialog == mProgressDialogCopyingDatabase) {
			if (PhonebookManager.getInstance().isContactDatabaseReady()) {
				updateUIComponents();
			}
		} else {
			// A dialog shown by this check gets this fragment as dismiss listener again, so
			// consecutive operations each show their own dialog.
			checkCurrentPhonebookOperation();
			updateUIComponents();
		}
	}

	/**
	 * Shows a progress dialog for the running operation type and hands it to PhonebookManager,
	 * then reports true when any operation other than NOOP is running.
	 */
	private boolean checkCurrentPhonebookOperation() {
		PhonebookOperation.OperationType current = PhonebookManager.getInstance().getCurrentOperationType();
		Utils.logPB(TAG + current);
		// Profile dialogs are non-cancelable and call back onDismiss; backup and restore dialogs
		// can be cancelled and have no dismiss listener.
		if (current == PhonebookOperation.OperationType.GET_PROFILE) {
			mProgressDialog = ProgressDialog.show(getValidContext(), null, getValidContext().getString(R.string.loading_profile_progress), true);
			mProgressDialog.setOnDismissListener(this);
			mProgressDialog.setCancelable(false);
			PhonebookManager.getInstance().setProgressDialog(mProgressDialog);
		} else if (current == PhonebookOperation.OperationType.SET_PROFILE) {
			mProgressDialog = ProgressDialog.show(getValidContext(), null, getValidContext().getString(R.string.saving_profile_progress), true);
			mProgressDialog.setOnDismissListener(this);
			mProgressDialog.setCancelable(false);
			PhonebookManager.getInstance().setProgressDialog(mProgressDialog);
		} else if (current == PhonebookOperation.OperationType.BACKUP) {
			mProgressDialog = ProgressDialog.show(getValidContext(), null, getValidContext().getString(R.string.sync_progress), true);
			mProgressDialog.setCancelable(true);
			PhonebookManager.getInstance().setProgressDialog(mProgressDialog);
		} else if (current == PhonebookOperation.OperationType.RESTORE) {
			mProgressDialog = ProgressDialog.show(getValidContext(), null, getValidContext().getString(R.string.sync_progress), true);
			mProgressDialog.setCancelable(true);
			PhonebookManager.getInstance().setProgressDialog(mProgressDialog);
		}
		// The check is made again after the dialogs are shown, so it reflects the operation type
		// at return time.
		return (mPhonebookManager.getCurrentOperationType() == PhonebookOperation.OperationType.NOOP) ? false : true;
	}

	/**
	 * Writes every widget from stored state: the toggle and chooser from syncType, enabled or
	 * dimmed controls from the current task, and the last backup date, contact count and last sync
	 * time.
	 */
	private void updateUIComponents() {
		// Does nothing while the fragment is not resumed, so handlers that finish while paused
		// leave the widgets unchanged until onResume.
		if (isVisible) {
			SharedPrefs prefs = SharedPrefs.getInstance();
			String syncType = prefs.getString("syncType");
			PhonebookManager.getInstance().isCurrentTaskOperationValid();
			String taskInProgress = PhonebookManager.getInstance().getCurrentTaskOperation();

			// Example: an initialized user with syncType "rw" gets a visible chooser, the toggle
			// on and the label SYNC_TYPE_STRINGS[1]; an uninitialized user always gets the toggle
			// off and the chooser hidden.
			if (!mPhonebookManager.isUserInitialized()) {
				mLayoutSelectSyncType.setVisibility(View.GONE);
				mToggleSyncAuto.setChecked(false);
				mTxtLabelSyncChoice.setText(SYNC_TYPE_STRINGS[SYNC_TYPE_AUTOMATIC_IDX]);
			} else if (syncType.equals(SYNC_TYPE_MANUAL)) {
				mLayoutSelectSyncType.setVisibility(View.GONE);
				mToggleSyncAuto.setChecked(false);
				mTxtLabelSyncChoice.setText(SYNC_TYPE_STRINGS[SYNC_TYPE_AUTOMATIC_IDX]);
			} else {
				mLayoutSelectSyncType.setVisibility(View.VISIBLE);
				mToggleSyncAuto.setChecked(true);
				if (syncType.equals("au")) {
					mTxtLabelSyncChoice.setText(SYNC_TYPE_STRINGS[SYNC_TYPE_AUTOMATIC_IDX]);
				} else if (syncType.equals("rw")) {
					mTxtLabelSyncChoice.setText(SYNC_TYPE_STRINGS[SYNC_TYPE_REPEAT_WEEKLY_IDX]);
				} else if (syncType.equals("rm")) {
					mTxtLabelSyncChoice.setText(SYNC_TYPE_STRINGS[SYNC_TYPE_REPEAT_MONTHLY_IDX]);
				}
			}

			final Context context = getValidContext();

			// Same idle and busy styling as taskInProgressIntentReceiver, so the widgets look
			// alike whether the change came from a refresh or a broadcast.
			if (taskInProgress.equals(PhonebookManager.NO_TASK_IN_PROGRESS)) {
				mLayoutTaskInProgress.setVisibility(View.GONE);
				mSyncButtonText.setTextColor(Color.WHITE);
				mBackupButtonText.setTextColor(Color.WHITE);
				mRestoreButtonText.setTextColor(Color.WHITE);
				mSyncChoiceText.setTextColor(Color.WHITE);
				mSyncToggleSideLabel.setTextColor(Color.WHITE);
				mSyncSummaryLabel.setTextColor(Color.WHITE);
				mLastSyncText.setTextColor(Color.WHITE);
				mArrowToSyncSummary.setVisibility(View.VISIBLE);

				mButtonSync.setEnabled(true);
				mButtonBackup.setEnabled(true);
				mButtonRestore.setEnabled(true);
				mButtonSelectSyncType.setEnabled(true);
				mToggleSyncAuto.setEnabled(true);
				mToggleSyncAuto.setClickable(true);
				mButtonSyncSummary.setEnabled(true);
			} else {
				mLayoutTaskInProgress.setVisibility(View.VISIBLE);
				mProgressBarTaskStatus.setVisibility(View.VISIBLE);
				mTaskInProgressDescription.setVisibility(View.VISIBLE);
				if (taskInProgress.equals(PhonebookManager.BACKUP_IN_PROGRESS)) {
					mTaskInProgress.setText(getString(R.string.backup_progress));
				} else if (taskInProgress.equals(PhonebookManager.RESTORE_IN_PROGRESS)) {
					mTaskInProgress.setText(getString(R.string.restore_progress));
				} else if (taskInProgress.equals(PhonebookManager.SYNC_IN_PROGRESS)) {
					mTaskInProgress.setText(getString(R.string.sync_progress));
				}

				mBackupButtonText.setTextColor(Color.argb(80, 255, 255, 255));
				mRestoreButtonText.setTextColor(Color.argb(80, 255, 255, 255));
				mSyncButtonText.setTextColor(Color.argb(80, 255, 255, 255));
				mSyncChoiceText.setTextColor(Color.argb(128, 255, 255, 255));
				mArrowToSyncSummary.setVisibility(View.GONE);

				mButtonSync.setEnabled(false);
				mButtonBackup.setEnabled(false);
				mButtonRestore.setEnabled(false);
				mButtonSelectSyncType.setEnabled(false);
				mToggleSyncAuto.setEnabled(false);
				mToggleSyncAuto.setClickable(false);
				mButtonSyncSummary.setEnabled(false);
			}
			mToggleSyncAuto.invalidate();

			// Last backup date aggiornata
			String lastBackupDate = prefs.getString("backupDate");

			// The backup date line is only replaced when a date is stored, so an empty value keeps
			// the previous text.
			if (Utilities.hasValue(lastBackupDate)) {
				String text = context.getString(R.string.last_backup) + " " + lastBackupDate;
				mLastBackupText.setText(text);
			}

			// The count is read from the local contact table only when idle and after
			// FirstSyncDone is "true"; while a task runs the number is hidden and the label says a
			// profile operation is in progress.
			if (PhonebookManager.getInstance().getCurrentTaskOperation().equals(PhonebookManager.NO_TASK_IN_PROGRESS)) {
				ContactDbAdapter dbAdapter = new ContactDbAdapter(getValidContext());
				dbAdapter.open();
				int totalSummary = 0;
				if (SharedPrefs.getInstance().getString("FirstSyncDone", "false").equals("true")) {
					totalSummary = dbAdapter.getTotalContacts();
				}
				dbAdapter.close();

				mSyncSummaryNum.setText("" + totalSummary);
				mSyncSummaryNum.setVisibility(View.VISIBLE);
				mSyncSummaryLabel.setText(context.getString(R.string.sync_summary));
			} else {
				mSyncSummaryNum.setText("");
				mSyncSummaryNum.setVisibility(View.GONE);
				mSyncSummaryLabel.setText(context.getString(R.string.profile_progress));
			}

			String lastSyncDateLocal = PhonebookManager.getInstance().getLastSyncTime();
			if (Utilities.hasValue(lastSyncDateLocal)) {
				String lastDate = "Il " + lastSyncDateLocal;
				if (lastDate != null) {
					mLastSyncText.setText(lastDate);
					mLastSyncText.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Builds and shows a help dialog from two concatenated string resources, with a button that
	 * only dismisses it.
	 */
	public void showHelp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getValidContext());
		builder.setTitle("HELP").setMessage(getValidContext().getString(R.string.sync_rubrica_help1_2) + getValidContext().getString(R.string.sync_rubrica_help2_2))
				.setPositiveButton("CHIUDI", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * Shared pre-check for the sync, backup and restore buttons: it returns false after showing
	 * the offline dialog or the copy-in-progress error. Unlike the toggle, it checks
	 * isCopyingDatabase rather than isContactDatabaseReady.
	 */
	private boolean execButtonPressed() {
		boolean result = false;
		if (!mNetworkConn.isConnected()) {
			DialogUtils.showNotConnectedDialog(getValidContext());
		} else if (mPhonebookManager.isCopyingDatabase()) {
			DialogUtils.buildErrorDialog(getValidContext(), getValidContext().getString(R.string.copy_phonebook_warning));
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Runs the restore chosen in the restore dialog, after first recording RESTORE_IN_PROGRESS and
	 * clearing isSyncNeeded.
	 */
	private class RestoreButtonListener implements DialogInterface.OnClickListener {

		public void onClick(DialogInterface dialog, int which) {
			PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.RESTORE_IN_PROGRESS);
			SharedPrefs.getInstance().setString("isSyncNeeded", "false");
			Utils.logPB("SYNC_NEEDED = false");
			Utils.logPB("RestoreButtonListener - which: " + which);
			// Index 0 restores this device's sync copy with "s" and its own device id.
			if (which == RESTORE_FROM_SYNC_IDX) {
				mProgressDialog = ProgressDialog.show(getValidContext(), null, getValidContext().getString(R.string.restore_progress), true);
				mProgressDialog.setCancelable(true);
				String deviceId = DeviceUtils.getDeviceId();
				RestoreHandler handler = new RestoreHandler();
				RestoreTask task = new RestoreTask(handler, getValidContext().getApplicationContext());
				task.execute("s", deviceId);
			} else {
				// Backup entries start at index 1, so `which` picks entry which-1; for example,
				// which 2 with three backups uses backupList[1]. No task starts when the list is
				// null or shorter than `which`.
				BackupInfo[] backupList = PhonebookManager.getInstance().getBackupList();
				if (backupList != null && backupList.length >= which) {
					mProgressDialog = ProgressDialog.show(getValidContext(), null, getValidContext().getString(R.string.restore_progress), true);
					mProgressDialog.setCancelable(true);
					String deviceId = backupList[which - 1].deviceId;
					RestoreHandler handler = new RestoreHandler();
					RestoreTask task = new RestoreTask(handler, getValidContext().getApplicationContext());
					task.execute("c", deviceId);
				}
			}
		}
	}

	/**
	 * Receives the SyncDbTask result in arg1: 0 success, 1 failure with a message in obj, 7, and
	 * anything else as a generic failure. Each case sets the sync status and task, then the local
	 * export column is reset and the result is shown.
	 */
	private class SyncHandler extends Handler {

		@Override
		public void handleMessage(Message message) {
			final Context context = getValidContext();
			String msgTxt = null;
			// FirstSyncDone is read before the switch so case 0 can tell whether this was the
			// first successful sync.
			String firstSyncJustDid = SharedPrefs.getInstance().getString("FirstSyncDone", "false");

			// The dialog is closed and the widgets refreshed before the result is handled, so a
			// refresh while visible unlocks the buttons.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				closeDialogWithCatch(mProgressDialog);
			}

			updateUIComponents();

			switch (message.arg1) {
			case 0:

				// A successful sync marks isSyncNeeded "true"; restore handlers set it back to
				// "false".
				SharedPrefs.getInstance().setString("isSyncNeeded", "true");
				if (firstSyncJustDid == null || firstSyncJustDid.equals("false")) {
					SharedPrefs.getInstance().setString("FirstSyncDone", "true");
				}
				// The conflict flag is read from prefs; with conflicts the message carries their
				// count and the flag is reset to "false".
				String isConflictFromDb = SharedPrefs.getInstance().getString("conflict", "false");
				Utils.logPB("CONFLICT = false");
				if (isConflictFromDb != null && isConflictFromDb.equals("true")) {
					// Conflicts after sync
					ArrayList<Map<String, Contact>> conflicts = TaskUtils.getInstance().getConflicts();

					if (conflicts != null) {
						SynchUtils.getInstance().setSyncStatus(SYNC_FINISHED_WITH_WARNINGS);
						PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);
						Integer nConflicts = conflicts.size();
						msgTxt = context.getString(R.string.sync_success_warning, nConflicts.toString());
						SharedPrefs.getInstance().setString("conflict", "false");

						SharedPrefs.getInstance().setString("conflict", "false");
						Utils.logPB("CONFLICT = false");
						showToastInSync = true;

					} else {
						// no conflicts found during sync
						SynchUtils.getInstance().setSyncStatus(SYNC_SUCCESSFULLY_FINISHED);
						PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);
						msgTxt = context.getString(R.string.sync_success);
					}
				} else {
					// no conflicts found during sync
					msgTxt = context.getString(R.string.sync_success_message);
					showToastInSync = false;
					// forceReset defaults to "n". When it is "y" a restore with "s" follows and
					// RestoreHandler finishes the status and resets the flag; otherwise the sync
					// is finished here.
					String checkIfIsForceRestoreNeeded = SharedPrefs.getInstance().getString("forceReset", "n");

					Utils.logPB("IS FORCE RESTORE NEEDED: ---------- " + checkIfIsForceRestoreNeeded);

					String checkIfIsForceRestoreNeededFromDb = SharedPrefs.getInstance().getString("forceReset", "n");
					if (checkIfIsForceRestoreNeededFromDb != null && checkIfIsForceRestoreNeededFromDb.equals("y")) {
						String deviceId = DeviceUtils.getDeviceId();
						RestoreHandler handler = new RestoreHandler();
						RestoreTask task = new RestoreTask(handler, getValidContext());
						task.execute("s", deviceId);
					} else {
						PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);
						SynchUtils.getInstance().setSyncStatus(SYNC_SUCCESSFULLY_FINISHED);
					}
				}
				// Every successful sync reloads the profile, whose handler refreshes the widgets
				// from the new profile.
				GetProfileHandler handler = new GetProfileHandler();
				GetProfileTask task = new GetProfileTask(handler, getValidContext());
				task.execute();
				break;
			// The error text is chosen by comparing obj. For example, obj equal to
			// syncCanceledManually shows the too-big cancel text and removes sync_rubrica_status,
			// and the check below then leaves the sync status unchanged.
			case 1:
				PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);
				if (message.obj == null) {
					msgTxt = context.getString(R.string.generic_action_error);
				} else if (message.obj != null && message.obj.equals(context.getString(R.string.sync_rubrica_failed_low_battery))) {
					msgTxt = context.getString(R.string.sync_rubrica_failed_low_battery);
				} else if (message.obj.equals(TaskUtils.getClientErrorMessage())) {
					msgTxt = context.getString(R.string.generic_action_error);
				} else if (message.obj.equals(PhonebookManager.syncCanceledManually) || message.obj.equals(PhonebookManager.syncCanceledAutomatically)) {
					msgTxt = context.getString(R.string.connected_but_too_big_cancel_operation);
					if (message.obj.equals(PhonebookManager.syncCanceledManually)) {
						SharedPrefs.getInstance().removeString("sync_rubrica_status");
					}
				} else {
					// Any other obj is used as the message text as it stands.
					msgTxt = (String) message.obj;
				}
				// Reset the sync rubrica upload checkbox after an SYNC_FAILED_LOW_BATTERY
				// or an SYNC_FAILED_TOO_MANY_ITEMS
				if (message.obj != null
						&& (message.obj.equals(context.getString(R.string.sync_rubrica_failed_low_battery)) || message.obj.equals(context
								.getString(R.string.connected_but_too_big_cancel_operation)))) {
					// Low-battery and too-big failures clear the upload status and uncheck it
					// instead of setting SYNC_FAILED.
					SharedPrefs.getInstance().removeString("sync_rubrica_status");
					SharedPrefs.getInstance().setString("sync_rubrica_status_checked", "false");
				} else if (message.obj != null && (message.obj.equals(PhonebookManager.syncCanceledManually) || message.obj.equals(PhonebookManager.syncCanceledAutomatically))) {
					// canceled sync: the sync status is left unchanged
				} else {
					SynchUtils.getInstance().setSyncStatus(SYNC_FAILED);
				}

				// When ignoreForceReset was set by a first-sync merge, a failure removes
				// deviceSyncTag so that the next sync again takes the first-sync path.
				if (PhonebookManager.getInstance().getIgnoreForceReset()) {
					SharedPrefs.getInstance().removeString("deviceSyncTag");
				}

				break;
			// Arg1 7 stores status "7" and shows obj as the message.
			case 7:
				Utils.logPB("FriendbookFragment - SyncHandler - stato disattivo,operazione fallita, set sync status");
				PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);
				msgTxt = (String) message.obj;
				SynchUtils.getInstance().setSyncStatus("7");
				break;
			// Unknown codes count as a generic failure and also drop deviceSyncTag after a
			// first-sync merge.
			default:
				SynchUtils.getInstance().setSyncStatus(SYNC_FAILED);
				PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);
				msgTxt = context.getString(R.string.generic_action_error);
				if (PhonebookManager.getInstance().getIgnoreForceReset()) {
					SharedPrefs.getInstance().removeString("deviceSyncTag");
				}
				break;
			}

			// After every result the export column of the local table is set to "0", with the
			// database opened and closed around the update.
			if (!mDbAdapter.isDbOpen()) {
				mDbAdapter.open();
			}
			mDbAdapter.updateExportColumn("0");
			if (mDbAdapter.isDbOpen()) {
				mDbAdapter.close();
			}
			// ignoreForceReset is a one-shot flag, cleared after every sync result whatever the
			// outcome.
			if (PhonebookManager.getInstance().getIgnoreForceReset()) {
				PhonebookManager.getInstance().setIgnoreForceReset(false);
			}
			final String s = msgTxt;

			if (message.arg1 == 0) {
				// The success toast is skipped while forceReset is "y", because the restore that
				// follows shows its own result.
				if (!SharedPrefs.getInstance().getString("forceReset", "n").equals("y")) {
					if (getValidContext() != null)
						Toast.makeText(getValidContext(), msgTxt, Toast.LENGTH_LONG).show();
				}
			} else {
				if (getActivity() != null) {
					// On failure the dialog is skipped only when the connection is "3g Connection"
					// and the text is the too-big cancel message.
					String networkStatus = DeviceUtils.getDeviceConnection(getValidContext());

					if (!networkStatus.equals("3g Connection") || !msgTxt.equals(context.getString(R.string.connected_but_too_big_cancel_operation))) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								if (!showToastInSync) {
									DialogUtils.buildErrorDialog(getValidContext(), s);
								} else {
									showToastInSync = false;
									DialogUtils.buildConflictsDialog(getValidContext(), s);
								}
							}
						});
					}

				} else {
					// With no activity, only the status changes: "6" for the too-big text or
					// SYNC_FAILED_LOW_BATTERY for the low-battery text, compared against obj
					// rather than the chosen text.
					if (message.obj != null && message.obj.equals(context.getString(R.string.connected_but_too_big_cancel_operation))) {
						SynchUtils.getInstance().setSyncStatus("6");
					} else if (message.obj != null && message.obj.equals(context.getString(R.string.sync_rubrica_failed_low_battery))) {
						SynchUtils.getInstance().setSyncStatus(SYNC_FAILED_LOW_BATTERY);
					}
				}
			}

		}
	}

	/**
	 * Handles a user-started backup: it clears the task, reloads the profile, shows a toast on
	 * success and an error dialog on failure. When mGetProfileErrorCode is -27 the progress dialog
	 * is not closed here.
	 */
	private class BackupHandler extends Handler {
		@Override
		public void handleMessage(Message message) {

			Utils.logPB("FriendbookFragment - BackupHandler, handleMessage con codice = " + message.arg1);

			// Both branches are the same except for closing the progress dialog and the text of
			// the unused success message.
			if (mGetProfileErrorCode != -27) {

				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					closeDialogWithCatch(mProgressDialog);
				}

				PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);

				// The success text only feeds the too-big comparison below; failures use obj.
				String messageText;
				if (message.arg1 == 0) {
					// BackupTask completed successfully
					messageText = "Backup SUCCESS";
				} else {
					messageText = (String) message.obj;
				}

				GetProfileHandler handler = new GetProfileHandler();
				GetProfileTask task = new GetProfileTask(handler, getValidContext());
				task.execute();

				if (message.arg1 == 0) {
					if (getValidContext() != null)
						Toast.makeText(getValidContext(), getValidContext().getString(R.string.backup_success), Toast.LENGTH_LONG).show();

				} else {
					if (getActivity() != null) {
						String networkStatus = DeviceUtils.getDeviceConnection(getValidContext());
						if (!networkStatus.equals("3g Connection") || !messageText.equals(getValidContext().getString(R.string.connected_but_too_big_cancel_operation))) {
							final String s = messageText;
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									DialogUtils.buildErrorDialog(getValidContext(), s);
								}
							});
						}
					}
				}
			} else {
				// In this branch mProgressDialog is left as it is; a later handler that closes it,
				// such as GetProfileHandler, hides it.
				PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);
				String messageText;
				if (message.arg1 == 0) {
					// BackupTask completed successfully
					messageText = "First initialitation with Backup SUCCESS";
				} else {
					messageText = (String) message.obj;
				}

				GetProfileHandler handler = new GetProfileHandler();
				GetProfileTask task = new GetProfileTask(handler, getValidContext());
				task.execute();

				if (message.arg1 == 0) {
					if (getValidContext() != null)
						Toast.makeText(getValidContext(), getValidContext().getString(R.string.backup_success), Toast.LENGTH_LONG).show();
				} else {
					if (getActivity() != null) {
						String networkStatus = DeviceUtils.getDeviceConnection(getValidContext());
						if (!networkStatus.equals("3g Connection") || !messageText.equals(getValidContext().getString(R.string.connected_but_too_big_cancel_operation))) {
							final String s = messageText;
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									DialogUtils.buildErrorDialog(getValidContext(), s);
								}
							});
						}
					}
				}
			}

		}
	}

	/**
	 * Continues the first-sync chain after a backup. With backupWithCopyIntoSync it ends the sync;
	 * otherwise it starts the restore chosen by restoreFromBackupIsNeeded. Any failure sets the
	 * status and shows the error.
	 */
	private class EmptyBackupHandler extends Handler {

		/**
		 * Kept as a field because the runnable posted below reads it after handleMessage returns.
		 */
		String messageText;

		@Override
		public void handleMessage(Message message) {
			updateUIComponents();
			// The dialog is closed here only when this backup ends the sync; otherwise it stays
			// open until FirstActivationRestoreHandler closes it.
			if (backupWithCopyIntoSync) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					closeDialogWithCatch(mProgressDialog);
				}
			}
			if (message.arg1 == 0) {
				// BackupTask completed successfully
				if (backupWithCopyIntoSync) {
					// Success counts as a finished first sync: the status is success, the task
					// cleared and FirstSyncDone set, and the flag is reset so the next empty
					// backup restores again.
					SynchUtils.getInstance().setSyncStatus(SYNC_SUCCESSFULLY_FINISHED);
					PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);
					SharedPrefs.getInstance().setString("FirstSyncDone", "true");
					messageText = (String) message.obj;
					backupWithCopyIntoSync = false;
				} else {
					String deviceId = DeviceUtils.getDeviceId();
					FirstActivationRestoreHandler handler = new FirstActivationRestoreHandler();
					RestoreTask task = null;

					// Example: a phone with contacts and an empty server sets
					// restoreFromBackupIsNeeded true, so "c" is used with maintainClient; an empty
					// phone sets it false, so "s" is used.
					if (!restoreFromBackupIsNeeded) {
						task = new RestoreTask(handler, getValidContext());
						task.execute("s", deviceId);
					} else {
						SharedPrefs.getInstance().setBoolean("maintainClient", true);
						task = new RestoreTask(handler, getValidContext());
						task.execute("c", deviceId);
					}
				}
			} else if (message.arg1 == 7) {
				// Arg1 7 stores status "7" and clears the task without starting a restore.
				Utils.logPB("FriendbookFragment - EmptyBackupHandler, utente disattivo, cambio stato syncStatus");
				messageText = (String) message.obj;
				SynchUtils.getInstance().setSyncStatus("7");
				PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);
			} else {
				messageText = (String) message.obj;

				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					closeDialogWithCatch(mProgressDialog);
				}

				// Low-battery and too-big texts clear the upload status instead of marking the
				// sync failed.
				if (messageText != null && (messageText.equals(getValidContext().getString(R.string.sync_rubrica_failed_low_battery)) || messageText
						.equals(getValidContext().getString(R.string.connected_but_too_big_cancel_operation)))) {
					SharedPrefs.getInstance().removeString("sync_rubrica_status");
					SharedPrefs.getInstance().setString("sync_rubrica_status_checked", "false");
				} else {
					SynchUtils.getInstance().setSyncStatus(SYNC_FAILED);
				}
				PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);
			}
			// The profile is reloaded after every backup result, including a success that has just
			// started a restore.
			GetProfileHandler handler = new GetProfileHandler();
			GetProfileTask task = new GetProfileTask(handler, getValidContext());
			task.execute();

			// Failures show obj as an error dialog, except for too-big on "3g Connection"; with no
			// activity, status "6" or SYNC_FAILED_LOW_BATTERY is recorded instead.
			if (message.arg1 != 0) {
				if (getActivity() != null) {
					String networkStatus = DeviceUtils.getDeviceConnection(getValidContext());
					if (!networkStatus.equals("3g Connection") || !messageText.equals(getValidContext().getString(R.string.connected_but_too_big_cancel_operation))) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								DialogUtils.buildErrorDialog(getValidContext(), messageText);
								Utils.logPB("MESSAGGIO DALL'EMPTY HANDLER: " + messageText);
							}
						});
					}
				} else {
					if (message.obj != null && message.obj.equals(getValidContext().getString(R.string.connected_but_too_big_cancel_operation))) {
						SynchUtils.getInstance().setSyncStatus("6");
					} else if (message.obj != null && message.obj.equals(getValidContext().getString(R.string.sync_rubrica_failed_low_battery))) {
						SynchUtils.getInstance().setSyncStatus(SYNC_FAILED_LOW_BATTERY);
					}
				}
			}
		}
	}

	/**
	 * Result of the profile fetch started by the sync button when no user was initialized. Success
	 * saves the profile and continues with the same choices as the button. -27 runs a backup that
	 * counts as the sync, and other codes fail the sync.
	 */
	private class GetProfileHandlerBeforeSync extends Handler {
		@Override
		public void handleMessage(Message message) {

			final Context context = getValidContext();

			if (message.arg1 == 0) {
				PhonebookManager.getInstance().saveProfileInfo((ProfileInfo) message.obj);
				String deviceSyncTag = SharedPrefs.getInstance().getString("deviceSyncTag");
				// With a device tag, a regular sync starts unless SynchUtils already reports
				// SYNC_IN_PROGRESS.
				if (deviceSyncTag != null && !deviceSyncTag.equals("")) {
					if (SynchUtils.getInstance().getSyncStatus() != null && SynchUtils.getInstance().getSyncStatus().equals(SYNC_IN_PROGRESS)) {
						// a sync is already running
					} else {
						Utils.log("Sync Task init - " + SynchUtils.getInstance().getSyncStatus());
						Boolean sendAll = false;
						Boolean deleteAllServer = false;
						PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.SYNC_IN_PROGRESS);
						SyncHandler handler = new SyncHandler();
						SyncDbTask task = new SyncDbTask(handler, getValidContext(), sendAll, deleteAllServer);
						task.execute();
					}
				} else {
					// Without a tag, the first-sync choices follow: empty phone gives backup or
					// restore "s", phone contacts with an empty server give backup then "c", and
					// otherwise the choice dialog is shown.
					LocalDatabaseSyncHandler ldsh = new LocalDatabaseSyncHandler(getValidContext());
					if (ldsh.getContactIdsFromPhoneDb().size() == 0) {
						PhonebookManager.getInstance().setLastSyncTime();
						if (!PhonebookManager.getInstance().hasUserBackup()) {
							restoreFromBackupIsNeeded = false;
							String backupName = BackupTask.formatDefaultBackupName();
							PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.SYNC_IN_PROGRESS);
							EmptyBackupHandler handler = new EmptyBackupHandler();
							BackupTask task = new BackupTask(handler, getValidContext());
							task.execute(backupName);
						} else {
							String deviceId = DeviceUtils.getDeviceId();
							PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.SYNC_IN_PROGRESS);
							FirstActivationRestoreHandler handler = new FirstActivationRestoreHandler();
							RestoreTask task = new RestoreTask(handler, getValidContext());
							task.execute("s", deviceId);
						}
					} else {
						int mTotalContactsFromServer = PhonebookManager.getInstance().getContactsCountFromServer();
						if (mTotalContactsFromServer == 0) {
							String backupName = BackupTask.formatDefaultBackupName();
							PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.SYNC_IN_PROGRESS);
							SynchUtils.getInstance().setSyncStatus(SYNC_IN_PROGRESS);
							PhonebookManager.getInstance().setLastSyncTime();
							restoreFromBackupIsNeeded = true;
							EmptyBackupHandler emptyBackupHandler = new EmptyBackupHandler();
							BackupTask backupTask = new BackupTask(emptyBackupHandler, getValidContext());
							backupTask.execute(backupName);
						} else {
							// The sync button's progress dialog is closed before the choice dialog
							// so that the choice can be made.
							if (mProgressDialog != null && mProgressDialog.isShowing()) {
								closeDialogWithCatch(mProgressDialog);
							}
							FirstSyncButtonListener listener = new FirstSyncButtonListener();
							AlertDialog mDialog = DialogUtils.showFirstSyncChoiceDialog(context, listener);
							listener.setDialog(mDialog);
						}
					}
				}

			} else if (message.arg1 == -27) {
				Utilities.formatErrorMessage("Sync", message);
				PhonebookManager.getInstance().setLastSyncTime();

				// Setting backupWithCopyIntoSync makes EmptyBackupHandler treat the backup result
				// as the end of the sync.
				backupWithCopyIntoSync = true;
				String backupName = BackupTask.formatDefaultBackupName();
				PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.SYNC_IN_PROGRESS);
				EmptyBackupHandler handler = new EmptyBackupHandler();
				BackupTask task = new BackupTask(handler, getValidContext());
				task.execute(backupName);
			} else {
				SynchUtils.getInstance().setSyncStatus(SYNC_FAILED);
				PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);
				// The failure code is kept so BackupHandler and GetProfileHandler can later
				// compare it with -27.
				mGetProfileErrorCode = message.arg1;
				String s = (String) message.obj;
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					closeDialogWithCatch(mProgressDialog);
				}
			}

			if (message.arg1 != 0 && mGetProfileErrorCode != -27) {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
						}
					});
				}
			}
		}
	}

	/**
	 * Result of a plain profile reload: success saves the profile and refreshes the widgets;
	 * failure records the code and shows obj as an error unless the code is -27.
	 */
	private class GetProfileHandler extends Handler {

		@Override
		public void handleMessage(Message message) {

			// The dialog is closed first, which also ends the loading dialog shown by
			// onTabChanged.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				closeDialogWithCatch(mProgressDialog);
			}

			final String messageText;
			if (message.arg1 == 0) {
				PhonebookManager.getInstance().saveProfileInfo((ProfileInfo) message.obj);
				updateUIComponents();

				messageText = "GetProfile SUCCESS - [" + SharedPrefs.getInstance().getString("syncType") + "]";
			} else {
				mGetProfileErrorCode = message.arg1;
				messageText = (String) message.obj;
			}

			if (message.arg1 != 0 && mGetProfileErrorCode != -27) {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							if (getValidContext() != null)
								DialogUtils.buildErrorDialog(getValidContext(), messageText);
						}
					});
				}
			}
		}
	}

	/**
	 * Result of saving the sync type. On success it stores the type, cancels the alarm when the
	 * manager reports no recurring sync, and sets a weekly or monthly alarm for "rw" or "rm".
	 */
	private class SetProfileHandler extends Handler {

		@Override
		public void handleMessage(Message message) {

			final String messageText;
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				closeDialogWithCatch(mProgressDialog);
			}

			if (message.arg1 == 0) {
				// obj carries the type that was saved, so prefs change only after the server
				// accepts it.
				SharedPrefs.getInstance().setString("syncType", (String) message.obj);
				updateUIComponents();
				messageText = "SetProfile SUCCESS - [" + SharedPrefs.getInstance().getString("syncType") + "]";

				if (!PhonebookManager.getInstance().isSyncRecurring()) {
					AlarmUtils.cancelSyncAlarm();
				}
				// The getString default SYNC_TYPE_MANUAL makes a missing value fall through both
				// alarm checks.
				if (SharedPrefs.getInstance().getString("syncType", SYNC_TYPE_MANUAL).equals("rw")) {

					Calendar weekCal = Calendar.getInstance();
					// The alarm date is now plus 7 days, formatted with Config.ALARM_DATE_FORMAT
					// before being passed on.
					weekCal.add(Calendar.DAY_OF_YEAR, 7);
					SimpleDateFormat sdf = Config.ALARM_DATE_FORMAT;
					String strdate = null;
					if (weekCal != null) {
						strdate = sdf.format(weekCal.getTime());
					}

					Utils.logPB("SET ALARM: ---------- WEEKLY");

					try {
						PhonebookManager.getInstance().setAlarmForSync("rw", strdate);
					} catch (RemoteException re) {
						re.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (SharedPrefs.getInstance().getString("syncType", SYNC_TYPE_MANUAL).equals("rm")) {

					Calendar monthCal = Calendar.getInstance();
					// Calendar clamps the day when adding a month, so the 31st of January yields
					// the last day of February.
					monthCal.add(Calendar.MONTH, 1);
					SimpleDateFormat sdf = Config.ALARM_DATE_FORMAT;
					String strdate = null;
					if (monthCal != null) {
						strdate = sdf.format(monthCal.getTime());
					}

					Utils.logPB("SET ALARM: ---------- MONTHLY");

					try {
						PhonebookManager.getInstance().setAlarmForSync("rm", strdate);
					} catch (RemoteException re) {
						re.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (message.arg1 == -27) {
				updateUIComponents();
				messageText = (String) message.obj;
			} else {
				messageText = (String) message.obj;
			}

			// On failure the widgets are refreshed again, so the toggle and chooser return to the
			// last stored type.
			if (message.arg1 != 0) {
				updateUIComponents();

				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
						}
					});
				}
			}
		}
	}

	/**
	 * Continues a first sync after the backup taken when the user has none. KEEP_SERVER goes on to
	 * a restore with "s"; any other index goes on to a full sync.
	 */
	private class FirstBackupInFirstSyncHandler extends Handler {

		/**
		 * Read by the posted runnable, so it is a field rather than a local.
		 */
		String messageText;
		/**
		 * The first-sync dialog index that started the backup.
		 */
		int fromWhere;

		public FirstBackupInFirstSyncHandler(int which) {
			fromWhere = which;
		}

		@Override
		public void handleMessage(Message message) {

			if (message.arg1 == 0) {
				// backup was succesfully

				// start task only if the previous backuptask has finished with success

				if (fromWhere == FIRST_SYNC_KEEP_SERVER_IDX) {
					// start restore task

					String deviceId = DeviceUtils.getDeviceId();
					// The progress dialog shown by FirstSyncButtonListener stays open until
					// FirstActivationRestoreHandler closes it.
					FirstActivationRestoreHandler rhandler = new FirstActivationRestoreHandler();
					RestoreTask rtask = new RestoreTask(rhandler, getValidContext());
					rtask.execute("s", deviceId);
				} else {
					// start sync task

					Boolean sendAll = true;
					Boolean deleteAllServer = false;

					// Tag "0" and ignoreForceReset make the sync send all contacts; a failed
					// result then removes the tag again in SyncHandler.
					SharedPrefs.getInstance().setString("deviceSyncTag", "0");
					PhonebookManager.getInstance().setIgnoreForceReset(true);
					SyncHandler handler = new SyncHandler();
					SyncDbTask task = new SyncDbTask(handler, getValidContext(), sendAll, deleteAllServer);
					task.execute();
				}
			} else if (message.arg1 == 7) {
				// Arg1 7 stores status "7" and ends the chain without a restore or sync.
				Utils.logPB("FriendbookFragment - FirstBackupInFirstSyncHandler, utente disattivo, set stato sync status ");
				messageText = (String) message.obj;
				SynchUtils.getInstance().setSyncStatus("7");
				PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);
			} else {
				// Other failures close the dialog, set the upload prefs or SYNC_FAILED in the same
				// way as EmptyBackupHandler, and clear the task.
				messageText = (String) message.obj;
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					closeDialogWithCatch(mProgressDialog);
				}

				if (messageText != null && (messageText.equals(getValidContext().getString(R.string.sync_rubrica_failed_low_battery)) || messageText
						.equals(getValidContext().getString(R.string.connected_but_too_big_cancel_operation)))) {
					SharedPrefs.getInstance().removeString("sync_rubrica_status");
					SharedPrefs.getInstance().setString("sync_rubrica_status_checked", "false");
				} else {
					SynchUtils.getInstance().setSyncStatus(SYNC_FAILED);
				}
				PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);
			}

			// Every non-zero result shows obj in an error dialog when an activity is attached.
			if (message.arg1 != 0) {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							DialogUtils.buildErrorDialog(getValidContext(), messageText);
							Utils.logPB("MESSAGGIO DAL FIRST BACKUP IN FIRST SYNC HANDLER: " + messageText);
						}
					});
				}
			}
		}
	}

	/**
	 * Ends a first-sync restore: it closes the dialog, clears the task, refreshes the widgets and
	 * sets isSyncNeeded to "false". Success marks the sync finished and the first sync done.
	 */
	private class FirstActivationRestoreHandler extends Handler {

		@Override
		public void handleMessage(Message message) {
			final Context context = getValidContext();
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				closeDialogWithCatch(mProgressDialog);
			}

			// The task is cleared before the refresh so that the buttons are enabled again.
			PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);
			updateUIComponents();

			SharedPrefs.getInstance().setString("isSyncNeeded", "false");
			String firstSyncJustDid = SharedPrefs.getInstance().getString("FirstSyncDone", "false");
			Utils.logPB("SYNC_NEEDED = false");

			String messageText;
			// The second refresh follows the status change, so the summary count is read after
			// FirstSyncDone may be set.
			if (message.arg1 == 0) {
				SynchUtils.getInstance().setSyncStatus(SYNC_SUCCESSFULLY_FINISHED);
				messageText = "Sync SUCCESS";
				// Update number of rows into rubrica SYNC SUMMARY
				updateUIComponents();
				restoreFromBackupIsNeeded = false;

				if (firstSyncJustDid == null || firstSyncJustDid.equals("false")) {
					SharedPrefs.getInstance().setString("FirstSyncDone", "true");
				}

			} else if (message.arg1 == 7) {
				Utils.logPB("FriendbookFragment - FirstActivationRestoreHandler, utente disattivo, set stato sync status ");
				messageText = (String) message.obj;
				SynchUtils.getInstance().setSyncStatus("7");
				PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);

			} else {
				// The low-battery text gets its own status; every other failure stores
				// SYNC_FAILED.
				if (message.obj != null && message.obj.equals(context.getString(R.string.sync_rubrica_failed_low_battery))) {
					SynchUtils.getInstance().setSyncStatus(SYNC_FAILED_LOW_BATTERY);
				} else {
					SynchUtils.getInstance().setSyncStatus(SYNC_FAILED);
				}
				messageText = (String) message.obj;
			}

			// Success shows the sync-success toast; failures show obj in an error dialog.
			if (message.arg1 == 0) {
				if (getValidContext() != null)
					Toast.makeText(getValidContext(), getValidContext().getString(R.string.sync_success_message), Toast.LENGTH_LONG).show();
			} else {
				Activity activity = getActivity();
				if (activity != null) {
					final String s = messageText;
					activity.runOnUiThread(new Runnable() {
						public void run() {
							DialogUtils.buildErrorDialog(getValidContext(), s);
						}
					});
				}
			}
		}
	}

	/**
	 * Handles both user-chosen restores and the restore started after a sync when forceReset is
	 * "y". A non-"n" forceReset turns a success into a finished sync and resets the flag to "n".
	 */
	private class RestoreHandler extends Handler {
		@Override
		public void handleMessage(Message message) {

			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				closeDialogWithCatch(mProgressDialog);
			}

			SharedPrefs prefs = SharedPrefs.getInstance();

			String messageText;

			// Both flags are read before any change, so the checks below see the values that were
			// stored when the restore ended.
			String checkIfIsForceRestoreNeededFromDb = SharedPrefs.getInstance().getString("forceReset", "n");

			String firstSyncJustDid = SharedPrefs.getInstance().getString("FirstSyncDone", "false");
			Utils.log("FIRST_SYNC_JUST_DID from prefs = " + firstSyncJustDid);

			// Success clears the task; with forceReset "n" it counts as a plain restore, so the
			// SynchUtils status is left unchanged.
			if (message.arg1 == 0) {
				// Last Restore completed successfully
				PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);

				if (checkIfIsForceRestoreNeededFromDb != null && checkIfIsForceRestoreNeededFromDb.equals("n")) {
					messageText = "Restore SUCCESS";

				} else if (checkIfIsForceRestoreNeededFromDb != null && !checkIfIsForceRestoreNeededFromDb.equals("n")) {
					// Example: forceReset "y" and arg1 0 sets status success, stores "n" and shows
					// the sync-success toast instead of the restore toast.
					messageText = "Sync SUCCESS after ForceReset";
					SynchUtils.getInstance().setSyncStatus(SYNC_SUCCESSFULLY_FINISHED);
					prefs.setString("forceReset", "n");
				} else {
					messageText = "Restore SUCCESS";
				}

				Utils.logPB("RESTOREHANDLER BEFORE FIRST_SYNC_JUST_DID = " + firstSyncJustDid);
				// A successful restore also counts as the first sync, so the summary count starts
				// showing rows.
				if (firstSyncJustDid == null || firstSyncJustDid.equals("false")) {
					firstSyncJustDid = "true";
					SharedPrefs.getInstance().setString("FirstSyncDone", firstSyncJustDid);
					Utils.logPB("RESTOREHANDLER FIRST_SYNC_JUST_DID = " + firstSyncJustDid);
				}
				// Restore completed successfully

			} else if (message.arg1 == 7) {
				Utils.logPB("FriendbookFragment - RestoreHandler, utente disattivo, set stato sync status ");
				messageText = (String) message.obj;
				SynchUtils.getInstance().setSyncStatus("7");
				PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);

			}

			else {
				// On failure forceReset keeps its value, and only the force-reset case sets
				// SYNC_FAILED.
				PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);

				if (checkIfIsForceRestoreNeededFromDb != null && checkIfIsForceRestoreNeededFromDb.equals("n")) {
					messageText = (String) message.obj;

				} else if (checkIfIsForceRestoreNeededFromDb != null && !checkIfIsForceRestoreNeededFromDb.equals("n")) {

					messageText = (String) message.obj;
					SynchUtils.getInstance().setSyncStatus(SYNC_FAILED);
				} else {
					messageText = (String) message.obj;
				}

			}

			// The toast is chosen by the success text: "Restore SUCCESS" gives the restore toast,
			// and any other text gives the sync-success toast.
			if (message.arg1 == 0) {
				if (messageText.equals("Restore SUCCESS")) {
					if (getValidContext() != null)
						Toast.makeText(getValidContext(), getValidContext().getString(R.string.restore_success), Toast.LENGTH_LONG).show();
				} else {
					if (getValidContext() != null)
						Toast.makeText(getValidContext(), getValidContext().getString(R.string.sync_success_message), Toast.LENGTH_LONG).show();
				}
			} else {
				if (getActivity() != null) {
					final String s = messageText;
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							DialogUtils.buildErrorDialog(getValidContext(), s);
						}
					});
				}
			}

		}
	}

	/**
	 * Returns the hosting activity, or the application context after the fragment is detached, so
	 * handlers that finish late still get a context.
	 */
	protected Context getValidContext() {
		Context context = getActivity();
		if (context == null) {
			context = SharedApplication.INSTANCE.getApplicationContext();
		}
		return context;
	}

	/**
	 * Close a progressDialog catching the exception in case it is not currently in the chain.
	 * 
	 * @param dialog
	 */
	public void closeDialogWithCatch(ProgressDialog dialog) {
		// Any exception from dismiss is dropped, so handlers can call this on a dialog whose
		// window is already gone.
		try {
			dialog.dismiss();
		} catch (Exception e) {

		}
	}

	/**
	 * Runs the first-sync option picked in the choice dialog and starts the matching backup,
	 * restore or sync with a progress dialog.
	 */
	private class FirstSyncButtonListener implements AdapterView.OnItemClickListener {

		/**
		 * Set by the code that shows the dialog, so it can be dismissed when an item is clicked.
		 */
		private AlertDialog dialog;

		public AlertDialog getDialog() {
			return dialog;
		}

		public void setDialog(AlertDialog dialog) {
			this.dialog = dialog;
		}

		public void onItemClick(AdapterView<?> arg0, View arg1, int which, long arg3) {

			if (getDialog() != null) {
				getDialog().dismiss();
			}
			// The default backup name is computed for every option, though only the backup paths
			// use it.
			mProgressDialog = ProgressDialog.show(getValidContext(), null, getValidContext().getString(R.string.sync_progress), true);
			mProgressDialog.setCancelable(true);
			String backupName = BackupTask.formatDefaultBackupName();

			// KEEP_CLIENT backs up the phone and then restores with "c" and maintainClient,
			// through EmptyBackupHandler with restoreFromBackupIsNeeded true.
			if (which == FIRST_SYNC_KEEP_CLIENT_IDX) {
				SynchUtils.getInstance().setSyncStatus(SYNC_IN_PROGRESS);
				PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.SYNC_IN_PROGRESS);
				PhonebookManager.getInstance().setLastSyncTime();

				restoreFromBackupIsNeeded = true;
				EmptyBackupHandler emptyBackupHandler = new EmptyBackupHandler();
				BackupTask backupTask = new BackupTask(emptyBackupHandler, getValidContext());
				backupTask.execute(backupName);

			} else if (which == FIRST_SYNC_KEEP_SERVER_IDX) {

				SynchUtils.getInstance().setSyncStatus(SYNC_IN_PROGRESS);
				PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.SYNC_IN_PROGRESS);
				PhonebookManager.getInstance().setLastSyncTime();

				// KEEP_SERVER without a backup takes one first, and FirstBackupInFirstSyncHandler
				// then restores with "s"; with a backup the restore starts at once.
				if (!PhonebookManager.getInstance().hasUserBackup()) {

					FirstBackupInFirstSyncHandler firstBackupInFirstSyncHandler = new FirstBackupInFirstSyncHandler(which);
					BackupTask task = new BackupTask(firstBackupInFirstSyncHandler, getValidContext());
					task.execute(backupName);

				} else {
					// start restore task

					String deviceId = DeviceUtils.getDeviceId();
					FirstActivationRestoreHandler rhandler = new FirstActivationRestoreHandler();
					RestoreTask rtask = new RestoreTask(rhandler, getValidContext());
					rtask.execute("s", deviceId);
				}
			} else if (which == FIRST_SYNC_MERGE_IDX) {
				// MERGE without a backup backs up first, and the handler then syncs with sendAll
				// true.
				if (!PhonebookManager.getInstance().hasUserBackup()) {
					SynchUtils.getInstance().setSyncStatus(SYNC_IN_PROGRESS);
					PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.SYNC_IN_PROGRESS);
					PhonebookManager.getInstance().setLastSyncTime();
					FirstBackupInFirstSyncHandler backupHandler = new FirstBackupInFirstSyncHandler(which);
					BackupTask backupTask = new BackupTask(backupHandler, getValidContext());
					backupTask.execute(backupName);
				} else {
					// start sync task

					Boolean sendAll = true;
					Boolean deleteAllServer = false;

					// With a backup, MERGE sets tag "0" and syncs directly, but only when no sync
					// is already reported in progress.
					SharedPrefs.getInstance().setString("deviceSyncTag", "0");
					String statoDellaSync = SynchUtils.getInstance().getSyncStatus();
					if (statoDellaSync == null || !statoDellaSync.equals(SYNC_IN_PROGRESS)) {
						PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.SYNC_IN_PROGRESS);
						PhonebookManager.getInstance().setIgnoreForceReset(true);
						SyncHandler syncHandler = new SyncHandler();
						SyncDbTask syncTask = new SyncDbTask(syncHandler, getValidContext(), sendAll, deleteAllServer);
						syncTask.execute();
					}
				}
			}
		}
	}

	/**
	 * Maps the chooser index to "au", "rw" or "rm" and saves it only when it differs from the
	 * stored type.
	 */
	private class SelectSyncTypeListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			String newSyncType = null;
			String oldSyncType = SharedPrefs.getInstance().getString("syncType");
			if (which == SYNC_TYPE_AUTOMATIC_IDX) {
				newSyncType = "au";
			} else if (which == SYNC_TYPE_REPEAT_WEEKLY_IDX) {
				newSyncType = "rw";
			} else if (which == SYNC_TYPE_REPEAT_MONTHLY_IDX) {
				newSyncType = "rm";
			}
			if (!oldSyncType.equals(newSyncType)) {
				// Initialized users save through SetProfileTask, whose handler stores the type and
				// sets alarms; otherwise the type is stored only locally.
				if (PhonebookManager.getInstance().isUserInitialized()) {
					mProgressDialog = ProgressDialog.show(getValidContext(), null, getValidContext().getString(R.string.saving_profile_progress), true);
					mProgressDialog.setCancelable(false);
					SetProfileHandler handler = new SetProfileHandler();
					SetProfileTask task = new SetProfileTask(handler, getValidContext().getApplicationContext());
					task.execute(newSyncType);
				} else {
					SharedPrefs.getInstance().setString("syncType", newSyncType);
					updateUIComponents();
				}
			}
		}
	}

	/**
	 * Opens a dialog asking for a backup name, pre-filled with the default name, after the same
	 * connectivity, idle and running-sync checks as restore.
	 */
	private class BackupButtonListener implements View.OnClickListener {

		public void onClick(View v) {
			try {
				if (execButtonPressed()) {
					PhonebookOperation.OperationType current = PhonebookManager.getInstance().getCurrentOperationType();
					if (current == PhonebookOperation.OperationType.NOOP
							&& (PhonebookManager.getInstance().getCurrentTaskOperation().equals(PhonebookManager.NO_TASK_IN_PROGRESS) || !PhonebookManager.getInstance()
									.isCurrentTaskOperationValid())) {
						Utils.logPB(SynchUtils.getInstance().getSyncStatus());
						if (SynchUtils.getInstance().getSyncStatus() != null && SynchUtils.getInstance().getSyncStatus().equals(SYNC_IN_PROGRESS)) {
							if (getValidContext() != null) {
								Toast.makeText(getValidContext(), getValidContext().getString(R.string.wait_sync_running), Toast.LENGTH_LONG).show();
							}
						} else {

							AlertDialog.Builder builder = new AlertDialog.Builder(getValidContext());
							builder.setTitle(R.string.insert_backup_name);

							final EditText input = new EditText(getValidContext());
							String defaultBackupName = BackupTask.formatDefaultBackupName();
							input.setText(defaultBackupName);
							builder.setView(input);

							builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// The name is passed exactly as typed, even when empty.
									String backupName = input.getText().toString();
		
									mProgressDialog = ProgressDialog.show(getValidContext(), null, getValidContext().getString(R.string.backup_progress), true);
									mProgressDialog.setCancelable(true);
									// BACKUP_IN_PROGRESS is recorded before the task starts, and
									// BackupHandler clears it when the result arrives.
									PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.BACKUP_IN_PROGRESS);
									BackupHandler handler = new BackupHandler();
									BackupTask task = new BackupTask(handler, getValidContext());
									task.execute(backupName);
								}
							});

							// Cancel only closes the dialog; no task or state changes.
							builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Canceled.
								}
							});

							AlertDialog alert = builder.create();
							alert.show();
						}
					} else {
						DialogUtils.buildErrorDialog(getValidContext(), getValidContext().getString(R.string.operation_phonebook_warning));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
