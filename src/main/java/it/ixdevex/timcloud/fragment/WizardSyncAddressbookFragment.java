/*
 * Wizard page that picks the address-book sync mode, stores it as a two-letter code under the
 * "syncType" preference and queues phonebook operations on the shared PhonebookManager singleton
 * before the wizard moves on. On creation the page registers as an observer and blocks operations.
 * If a profile is still loading, it shows a progress dialog, and either that dialog's dismissal or
 * a GET_PROFILE completion fills the switch and spinner from the stored code. Pressing the button
 * runs handleNextPage, which queues work directly or, when both device and server hold contacts,
 * opens a choice dialog. That dialog's listener then queues keep-client, keep-server or merge work
 * and advances the page itself.
 */
package it.ixdevex.timcloud.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.WizardPrefActivity;
import it.ixdevex.timcloud.custom.Switcher;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timphonebook.PhonebookManager;
import it.ixdevex.timphonebook.PhonebookManagerObserver;
import it.ixdevex.timphonebook.PhonebookOperation;
import it.ixdevex.timphonebook.contact.ContactDbUtils;
import it.ixdevex.timphonebook.task.BackupTask;
import it.ixdevex.timphonebook.utils.DeviceUtils;
import it.ixdevex.timphonebook.utils.DialogUtils;
import it.ixdevex.timphonebook.utils.SharedPrefs;

import java.util.ArrayList;
import java.util.List;

public class WizardSyncAddressbookFragment extends Fragment implements DialogInterface.OnDismissListener, PhonebookManagerObserver {
    private static String TAG = WizardSyncAddressbookFragment.class.getSimpleName() + " - ";

    /**
     * Singleton fetched in onCreateView; every later method and the dialog listener rely on it
     * being set there.
     */
    PhonebookManager mPhonebookManager;

    private View mView;
    private Switcher mToggleSyncAuto;
    private Spinner mSpinnerSelectSyncType;

    private WizardPrefActivity mFragmentActivity;

    // Type stored before a choice dialog was left unanswered, compared again on the next press.
    private String mPendingOldSyncType;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.wizard_sync_addressbook, null);

        mFragmentActivity = (WizardPrefActivity) getActivity();
        mToggleSyncAuto = (Switcher) mView.findViewById(R.id.toggleAddressbookSync);
        mSpinnerSelectSyncType = (Spinner) mView.findViewById(R.id.syncChoiceButton);

        // Item order fixes the spinner positions 0 automatic, 1 weekly, 2 monthly, which
        // initUIComponents and handleNextPage map to "au", "rw" and "rm".
        List<String> listSync = new ArrayList<String>();
        listSync.add(getActivity().getString(R.string.sync_type_automatic));
        listSync.add(getActivity().getString(R.string.sync_type_repeat_weekly));
        listSync.add(getActivity().getString(R.string.sync_type_repeat_monthly));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, listSync);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerSelectSyncType.setAdapter(adapter);
        // Weekly is preselected until initUIComponents applies the stored value.
        mSpinnerSelectSyncType.setSelection(1);

        mToggleSyncAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Switcher) v).onClick(mToggleSyncAuto);
                // The spinner is usable only while automatic sync is on; turning the switch off
                // greys it out but keeps its position.
                mSpinnerSelectSyncType.setEnabled(mToggleSyncAuto.isChecked());
            }
        });

        Button button = (Button) mView.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // False means the first-sync choice dialog was opened; its listener calls nextPage
                // once an item is picked.
                boolean proceed = handleNextPage();
                if (proceed) {
                    mFragmentActivity.nextPage();
                }
            }
        });

        // phonebook
        mPhonebookManager = PhonebookManager.getInstance();
        // While a profile load is running the controls are not filled yet; the manager is given
        // the dialog, and its dismissal reaches onDismiss, which fills them.
        if (mPhonebookManager.isLoadingProfile()) {
            String progressMessage = getActivity().getString(R.string.loading_profile_progress);
            ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, progressMessage, true);
            progressDialog.setOnDismissListener(this);
            mPhonebookManager.setProgressDialog(progressDialog);
        }
        else {
            initUIComponents();
        }
        // Registered in both branches so a later GET_PROFILE completion also refreshes the
        // controls.
        mPhonebookManager.addObserver(this);
        mPhonebookManager.setOperationsBlocked(true);

        return mView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with addObserver in onCreateView so the destroyed fragment stops receiving
        // handleOperationDone callbacks.
        mPhonebookManager.removeObserver(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // alla chiusura della dialog di caricamento profilo inizializza la UI
        initUIComponents();
    }

    @Override
    public void handleOperationDone(PhonebookOperation.OperationType type, boolean success) {
        // Only profile retrieval matters here; other finished operation types leave the controls
        // as they are.
        if (type == PhonebookOperation.OperationType.GET_PROFILE) {
            initUIComponents();
        }
    }

    /**
     * Maps the stored code back onto the controls. A user not yet initialized gets the switch on
     * with weekly selected, and "ma" means the switch is off and the spinner disabled. "au", "rw"
     * and "rm" turn the switch on and select positions 0, 1 and 2, while any other code turns it
     * on and leaves the spinner where it was.
     */
    private void initUIComponents() {
        String syncType = SharedPrefs.getInstance().getString("syncType");
        Utils.logPB(TAG + "SyncType: " + syncType);
        if (!mPhonebookManager.isUserInitialized()) {
            // Always true, so a user not yet initialized always starts with automatic sync on.
            boolean premiumUser = true;
            mToggleSyncAuto.setChecked(premiumUser);
            // FORCE CHECK ENABLED PER AUTOMATIC MODE
            mSpinnerSelectSyncType.setEnabled(mToggleSyncAuto.isChecked());
            mSpinnerSelectSyncType.setSelection(1);
        }
        else if (syncType.equals("ma")) {
            mToggleSyncAuto.setChecked(false);
            mSpinnerSelectSyncType.setEnabled(mToggleSyncAuto.isChecked());
        }
        else {
            mToggleSyncAuto.setChecked(true);
            mSpinnerSelectSyncType.setEnabled(mToggleSyncAuto.isChecked());
            if (syncType.equals("au")) {
                mSpinnerSelectSyncType.setSelection(0);
            }
            else if (syncType.equals("rw")) {
                mSpinnerSelectSyncType.setSelection(1);
            }
            else if (syncType.equals("rm")) {
                mSpinnerSelectSyncType.setSelection(2);
            }
        }
    }

    /**
     * Turns the controls into a code, saves it, clears the queue and rebuilds it. Example: with
     * the switch on and position 2, the code is "rm". For an initialized user with sync active, 5
     * device contacts and 0 on the server, keepClientContacts is queued, then SET_PROFILE "rm"
     * because repeating types are always re-sent, and true is returned.
     */
    private boolean handleNextPage() {
        // A retry after an unanswered choice dialog compares against the type saved before the
        // first press, since that press already overwrote "syncType".
        String oldSyncType = mPendingOldSyncType != null ? mPendingOldSyncType : SharedPrefs.getInstance().getString("syncType");
        String newSyncType = null;

        boolean proceed = true;

        if (!mToggleSyncAuto.isChecked()) {
            newSyncType = "ma";
        }
        else {
            int selected = mSpinnerSelectSyncType.getSelectedItemPosition();
            if (selected == 0) {
                newSyncType = "au";
            }
            else if (selected == 1) {
                newSyncType = "rw";
            }
            else if (selected == 2) {
                newSyncType = "rm";
            }
        }

        // Saved before any branch, so even a press that ends in the choice dialog changes the
        // stored type.
        SharedPrefs.getInstance().setString("syncType", newSyncType);
        Utils.logPB(TAG + "SyncType: " + SharedPrefs.getInstance().getString("syncType"));

        // in ogni caso resetta tutte le operazioni preesistenti
        mPhonebookManager.clearOperations();

        // For a user not yet initialized with sync active, the queue is backup, set profile, then
        // read the profile back; the contact comparison below is skipped.
        if (!mPhonebookManager.isUserInitialized()) {
            if (mPhonebookManager.isSyncActive()) {
                PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.SYNC_IN_PROGRESS);
                mPhonebookManager.addOperation(new PhonebookOperation(PhonebookOperation.OperationType.BACKUP, BackupTask.formatDefaultBackupName()));
                mPhonebookManager.addOperation(new PhonebookOperation(PhonebookOperation.OperationType.SET_PROFILE, newSyncType));
                mPhonebookManager.addOperation(new PhonebookOperation(PhonebookOperation.OperationType.GET_PROFILE));
            }
        }
        else {
            if (mPhonebookManager.isSyncActive()) {
                // verifico i contatti client e server per definire che operazioni fare
                int contactsCount = ContactDbUtils.getContactsCount(mPhonebookManager.getAccountName(), mPhonebookManager.getAccountType());
                int contactsCountFromServer = mPhonebookManager.getContactsCountFromServer();

                Utils.logPB(TAG + "contacts = " + contactsCount + ", from server = " + contactsCountFromServer);

                // An empty device takes the server copy and an empty server takes the device copy.
                // With 0 on both sides the device test wins and server contacts are kept, and only
                // when both hold contacts does the user choose.
                if (contactsCount == 0) {
                    keepServerContacts();
                }
                else if (contactsCountFromServer == 0) {
                    keepClientContacts();
                }
                else {
                    SyncChoiceButtonListener listener = new SyncChoiceButtonListener();
                    AlertDialog mDialog = DialogUtils.showFirstSyncChoiceDialog(getActivity(), listener);
                    listener.setDialog(mDialog);
                    // Remembered so the next press still sees the type from before the change.
                    mPendingOldSyncType = oldSyncType;
                    proceed = false;
                }
            }

            // SET_PROFILE is queued when the type changed, and on every press with "rw" or "rm"
            // even if unchanged. It is queued even while the choice dialog is open, so it sits
            // ahead of whatever the dialog adds later.
            if (!newSyncType.equals(oldSyncType) || newSyncType.equals("rw") || newSyncType.equals("rm")) {
                mPhonebookManager.addOperation(new PhonebookOperation(PhonebookOperation.OperationType.SET_PROFILE, newSyncType));
                if (newSyncType.equals("rw") || newSyncType.equals("rm")) {
                    SharedPrefs.getInstance().setBoolean("needToNotifyFirstSyncAtLogin", false);
                }
            }
        }

        if (proceed) {
            mPendingOldSyncType = null;
        }
        return proceed;
    }

    /**
     * Queues a backup unconditionally, unlike the other two paths, and sets "maintainClient"
     * before queuing a RESTORE with mode "c" and the device id.
     */
    private void keepClientContacts() {
        PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.SYNC_IN_PROGRESS);
        mPhonebookManager.addOperation(new PhonebookOperation(PhonebookOperation.OperationType.BACKUP, BackupTask.formatDefaultBackupName()));
        SharedPrefs.getInstance().setBoolean("maintainClient", true);

        mPhonebookManager.addOperation(new PhonebookOperation(PhonebookOperation.OperationType.RESTORE, "c", DeviceUtils.getDeviceId()));
        PhonebookManager.getInstance().setLastSyncTime();
    }

    /**
     * Queues a backup only when the user has none, then a RESTORE with mode "s" and the device id.
     */
    private void keepServerContacts() {
        PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.SYNC_IN_PROGRESS);
        if (!mPhonebookManager.hasUserBackup()) {
            mPhonebookManager.addOperation(new PhonebookOperation(PhonebookOperation.OperationType.BACKUP, BackupTask.formatDefaultBackupName()));
        }
        mPhonebookManager.addOperation(new PhonebookOperation(PhonebookOperation.OperationType.RESTORE, "s", DeviceUtils.getDeviceId()));
        PhonebookManager.getInstance().setLastSyncTime();
    }

    /**
     * Resets "deviceSyncTag" to "0", sets the ignore-force-reset flag, and queues a SYNC whose
     * arguments are the strings "true" then "false", a backup being added first only when the user
     * has none.
     */
    private void mergeContacts() {
        PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.SYNC_IN_PROGRESS);
        if (!mPhonebookManager.hasUserBackup()) {
            mPhonebookManager.addOperation(new PhonebookOperation(PhonebookOperation.OperationType.BACKUP, BackupTask.formatDefaultBackupName()));
        }
        SharedPrefs.getInstance().setString("deviceSyncTag", "0");
        String sendAllClient = Boolean.toString(true);
        String deleteAllServer = Boolean.toString(false);

        PhonebookManager.getInstance().setIgnoreForceReset(true);

        mPhonebookManager.addOperation(new PhonebookOperation(PhonebookOperation.OperationType.SYNC, sendAllClient, deleteAllServer));
        PhonebookManager.getInstance().setLastSyncTime();
    }

    /**
     * Handles taps in the first-sync dialog: positions 0, 1 and 2 map to keep client, keep server
     * and merge. Any tap then advances the wizard, which handleNextPage held back.
     */
    private class SyncChoiceButtonListener implements AdapterView.OnItemClickListener {
        private AlertDialog dialog;

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int which, long arg3) {
            // The dialog is attached by handleNextPage right after it is shown; the null check
            // only guards the dismiss.
            if (getDialog() != null) {
                getDialog().dismiss();
            }
            // The choice is final, so the next press of the page button compares against the
            // stored type again.
            mPendingOldSyncType = null;
            // keep client contacts
            if (which == 0) {
                keepClientContacts();
            }
            else if (which == 1) {
                keepServerContacts();
            }
            else if (which == 2) {
                mergeContacts();
            }
            mFragmentActivity.nextPage();
        }

        /**
         * @return the dialog
         */
        public AlertDialog getDialog() {
            return dialog;
        }

        /**
         * @param dialog
         *            the dialog to set
         */
        public void setDialog(AlertDialog dialog) {
            this.dialog = dialog;
        }
    }

}
