/*
 * Wizard page for automatic media upload: three switches for photo, video and music plus a
 * Wi-Fi-only checkbox, read from and written to the "timcloud_prefs" preferences. For a user in
 * the inactive state, all four keys are first reset to false, and tapping a switch shows a
 * blocking dialog instead of toggling it. The button saves the controls and moves the wizard to
 * the next page.
 */
package it.ixdevex.timcloud.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.WizardPrefActivity;
import it.ixdevex.timcloud.beans.FbUser;
import it.ixdevex.timcloud.custom.Switcher;
import it.ixdevex.timcloud.util.InactiveUserStateDialogsManager;
import it.ixdevex.timcloud.util.Utils;

public class WizardSynchronizeFragment extends Fragment {

    private View mView;
    private Switcher fotoSync;
    private Switcher videoSync;
    private Switcher musicSync;
    private CheckBox wifiOnlySync;
    private SharedPreferences prefs;

    private WizardPrefActivity fragmentActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.wizard_synchronize, null);

        fragmentActivity = (WizardPrefActivity) getActivity();
        prefs = fragmentActivity.getSharedPreferences("timcloud_prefs", 0);

        fotoSync = (Switcher) mView.findViewById(R.id.fotoSync);
        videoSync = (Switcher) mView.findViewById(R.id.videoSync);
        musicSync = (Switcher) mView.findViewById(R.id.musicSync);
        wifiOnlySync = (CheckBox) mView.findViewById(R.id.wifiOnlySync);

        fotoSync.setOnClickListener(toggleListener);
        videoSync.setOnClickListener(toggleListener);
        musicSync.setOnClickListener(toggleListener);

        // Done before the values are read back, so an inactive user sees everything off rather
        // than the true defaults.
        if (FbUser.isUserInInactiveState()) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("sync_photo", false);
            editor.putBoolean("sync_video", false);
            editor.putBoolean("sync_music", false);
            editor.putBoolean("sync_wifi_only", false);
            editor.commit();
        }

        // Missing keys default to true, so a first run shows every option on.
        fotoSync.setChecked(prefs.getBoolean("sync_photo", true));
        videoSync.setChecked(prefs.getBoolean("sync_video", true));
        musicSync.setChecked(prefs.getBoolean("sync_music", true));
        wifiOnlySync.setChecked(prefs.getBoolean("sync_wifi_only", true));

        Button button = (Button) mView.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                saveData();
                fragmentActivity.nextPage();
            }
        });

        return mView;
    }

    /**
     * Shared by the three media switches; the Switcher's own onClick is called explicitly to flip
     * its state, and only when the user is not inactive.
     */
    private View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (FbUser.isUserInInactiveState()) {
                Utils.log("UserState", "WizardSynchronizeFragment - onClick switcher - upload automatico non attivabile dal wizard, utente non attivo");
                InactiveUserStateDialogsManager isdm = new InactiveUserStateDialogsManager(getActivity());
                isdm.showDialogForBlocking();
            } else {
                ((Switcher) v).onClick(v);
                // Wi-Fi-only matters only while some media sync is on, so the checkbox is disabled
                // when all three switches are off.
                if (!fotoSync.isChecked() && !videoSync.isChecked() && !musicSync.isChecked()) {
                    wifiOnlySync.setEnabled(false);
                } else {
                    wifiOnlySync.setEnabled(true);
                }
            }
        }
    };

    private void saveData() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("sync_photo", fotoSync.isChecked());
        editor.putBoolean("sync_video", videoSync.isChecked());
        editor.putBoolean("sync_music", musicSync.isChecked());
        // A disabled checkbox is stored as false even if still ticked; for example, with all three
        // switches off and the box ticked, sync_wifi_only is saved as false.
        editor.putBoolean("sync_wifi_only", wifiOnlySync.isEnabled() && wifiOnlySync.isChecked());
        editor.commit();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

}
