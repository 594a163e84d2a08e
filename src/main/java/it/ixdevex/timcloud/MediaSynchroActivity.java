/*
 * Settings screen for automatic media upload, with switches for photo, video, music and Wi-Fi-only
 * uploads and a private checkbox for each media type. Every value is read from "timcloud_prefs" in
 * onCreate and written back by saveData on each onStop. For an inactive user, onCreate clears the
 * four sync flags before the switches read them. The shared click listener then shows a blocking
 * dialog instead of flipping a media switch. onPostCreate sets the action bar title and hides its
 * home button.
 */
package it.ixdevex.timcloud;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.example.android.actionbarcompat.ActionBarActivity;

import it.ixdevex.timcloud.beans.FbUser;
import it.ixdevex.timcloud.custom.Switcher;
import it.ixdevex.timcloud.util.InactiveUserStateDialogsManager;
import it.ixdevex.timcloud.util.Utils;

public class MediaSynchroActivity extends ActionBarActivity {
	
	private Switcher fotoSync;
	private Switcher videoSync;
	private Switcher musicSync;
	private Switcher wifiOnlySync;
	
	CheckBox fotoCheck;
	CheckBox videoCheck;
	CheckBox musicCheck;

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		
		super.onPostCreate(savedInstanceState);

		// Above API 10 the native action bar exists, so up navigation is turned off on it as well;
		// older devices go only through the compat helper.
		if ((Build.VERSION.SDK_INT) > 10)
		{
		    ActionBar actionBar = getActionBar();
		    actionBar.setDisplayHomeAsUpEnabled(false);
		    getActionBarHelper().setHomeButtonVisible(false);
		}
		else
			getActionBarHelper().setHomeButtonVisible(false);
		
		getActionBarHelper().setTitle(getString(R.string.app_name));
	}
	
	/**
	 * Attached to the three media switches but not to wifiOnlySync, so the inactive-user check
	 * guards only the media types.
	 */
	private View.OnClickListener toggleListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        	
        	if(FbUser.isUserInInactiveState()) {
    			
    			Utils.log("UserState", "MediaSynchroActivity - onClick switcher - upload automatico non attivabile dallle preferenze, utente non attivo");
    			
    			InactiveUserStateDialogsManager isdm = new InactiveUserStateDialogsManager(MediaSynchroActivity.this);
    			isdm.showDialogForBlocking(); 
    		
    		} else {
    													
    	    	// The switch is flipped by calling the Switcher's own onClick with the same view.
    	    	Switcher toggle = (Switcher) v;  	    		
    	    	toggle.onClick(v);
    	    }
        }
    };
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);		
		setContentView(R.layout.media_synchro);
		
		final SharedPreferences prefs = getSharedPreferences("timcloud_prefs", 0);
		
		fotoSync = (Switcher) findViewById(R.id.fotoSync);
		videoSync = (Switcher) findViewById(R.id.videoSync);
		musicSync = (Switcher) findViewById(R.id.musicSync);
		wifiOnlySync = (Switcher) findViewById(R.id.wifiOnlySync);	
		
		// This runs before the switches read the preferences, so an inactive user sees all four
		// off. It also overrides the Wi-Fi-only default of true, and saveData writes the off
		// states back on stop.
		if(FbUser.isUserInInactiveState()) {
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("sync_photo", false);
			editor.putBoolean("sync_video", false);
			editor.putBoolean("sync_music", false);
			editor.putBoolean("sync_wifi_only", false);
			editor.commit();
		}
				
		fotoSync.setOnClickListener(toggleListener);
		videoSync.setOnClickListener(toggleListener);
		musicSync.setOnClickListener(toggleListener);
		
		fotoSync.setChecked(prefs.getBoolean("sync_photo", false));
		videoSync.setChecked(prefs.getBoolean("sync_video", false));
		musicSync.setChecked(prefs.getBoolean("sync_music", false));
		// When nothing has been saved yet, Wi-Fi-only defaults to on and the media types default
		// to off.
		wifiOnlySync.setChecked(prefs.getBoolean("sync_wifi_only", true));
		
		TextView foto = (TextView) findViewById(R.id.fotoFolder);
		foto.setText(getString(R.string.media_synchro_folder) + " " + getString(R.string.default_foto_name));
		
		TextView video = (TextView) findViewById(R.id.videoFolder);
		video.setText(getString(R.string.media_synchro_folder) + " " + getString(R.string.default_video_name));
		
		TextView music = (TextView) findViewById(R.id.musicFolder);
		music.setText(getString(R.string.media_synchro_folder) + " " + getString(R.string.default_music_name));
		
		fotoCheck = (CheckBox) findViewById(R.id.fotoCheckBox);
		videoCheck = (CheckBox) findViewById(R.id.videoCheckBox);
		musicCheck = (CheckBox) findViewById(R.id.musicCheckBox);
		
		// The private flags default to true when never saved.
		fotoCheck.setChecked(prefs.getBoolean("sync_photo_private", true));
		videoCheck.setChecked(prefs.getBoolean("sync_video_private", true));
		musicCheck.setChecked(prefs.getBoolean("sync_music_private", true));
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
		// There is no save button: each stop, whether from leaving the screen or backgrounding it,
		// persists the current switch and checkbox states.
		saveData();
	}
	
	private void saveData() {
		
		SharedPreferences prefs = getSharedPreferences("timcloud_prefs", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("sync_photo", fotoSync.isChecked());
		editor.putBoolean("sync_video", videoSync.isChecked());
		editor.putBoolean("sync_music", musicSync.isChecked());
		editor.putBoolean("sync_wifi_only", wifiOnlySync.isChecked());
		
		editor.putBoolean("sync_photo_private", fotoCheck.isChecked());
		editor.putBoolean("sync_video_private", videoCheck.isChecked());
		editor.putBoolean("sync_music_private", musicCheck.isChecked());
		
		editor.commit();
	}
}
