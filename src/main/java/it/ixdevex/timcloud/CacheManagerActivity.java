/*
 * Manages the music-cache preference and clears the app's caches. The checkbox reflects the stored
 * "prefs_cache_music" string, compared with the "ok" resource, and each toggle writes the matching
 * "ok" or "ko" string and enables or disables the seek bar. The button starts a background thread
 * that waits one second, then clears the download manager cache and two disk caches.
 */
package it.ixdevex.timcloud;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.android.actionbarcompat.ActionBarActivity;
import com.lanbetec.media.DiskCache;
import com.lanbetec.media.advanced.CloudDataSource;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.util.Utils;

public class CacheManagerActivity extends ActionBarActivity {
	/**
	 * 20 * 1024 * 1024 = 20,971,520 bytes, i.e. 20 MiB.
	 */
	private final int MIN_CACHE_SIZE=20*1024*1024; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cache);
		
		final SharedPreferences appPrefs = getSharedPreferences("timcloud_prefs", MODE_PRIVATE);
		final CheckBox check = (CheckBox)findViewById(R.id.checkBox1);
		final SeekBar bar = (SeekBar)findViewById(R.id.seekBar1);
		final TextView size = (TextView)findViewById(R.id.textView1);
		// Bar and label stay hidden; the bar's enabled state still follows the checkbox.
		bar.setVisibility(View.GONE);
		size.setVisibility(View.GONE);

		// A missing key defaults to the "ok" string, so the box starts checked on a fresh install.
		String cachePref = appPrefs.getString("prefs_cache_music", getString(R.string.pref_cache_music_ok));
		if (cachePref.equals(getString(R.string.pref_cache_music_ok))) {
			check.setChecked(true);
		} else {
			check.setChecked(false);
		}
		
		bar.setEnabled(check.isChecked());
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor edit = appPrefs.edit();
				if (isChecked) {
					edit.putString("prefs_cache_music", getString(R.string.pref_cache_music_ok));
					bar.setEnabled(true);
				} else {
					edit.putString("prefs_cache_music", getString(R.string.pref_cache_music_ko));
					bar.setEnabled(false);
				}
				// commit writes the preference synchronously before the listener returns.
				edit.commit();
			}
		});
		
		Button cacheBtn = (Button)findViewById(R.id.button1);
		cacheBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        // Clearing runs off the UI thread; an interrupt during the one-second sleep just
		        // ends the wait early.
		        Thread thread = new Thread() {
		            public void run() {
		            		try {
							sleep(1000);
						} catch (InterruptedException e) {
						}
			     	    	Utils.log("#Clear cache started!");
			     	    	DownloadManager.clearCache();
			     	    	DiskCache cache = CloudDataSource.sThumbnailCache;
			     	    	cache.deleteAll();
			     	    	DiskCache mediumCache = new DiskCache(""); 
			     	    	mediumCache.deleteAll();
			     	    	Utils.log("#Clear cache finished!");
		            }
		        };
		        thread.start();	            	
			}
		});
	
	}
}
