/*
 * Builds the settings screen from the preferences XML resource, backed by the "timcloud_prefs"
 * shared preferences file, and wires each entry to its behavior. A new notification choice is
 * written to the contact database through ContactDbAdapter first, and is copied into the
 * preferences file only when that write succeeds. Picking a notification value sets the activity
 * result to RESULT_FIRST_USER; otherwise the caller gets RESULT_CANCELED. The cache entry opens
 * CacheManagerActivity, and its summary is reread from the file when that activity returns. Other
 * entries reset ignored contacts through ContactSingleton or open document and help screens.
 */
package it.ixdevex.timcloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import it.ixdevex.timcloud.contact.ContactDbAdapter;
import it.ixdevex.timcloud.data.ContactSingleton;
import it.ixdevex.timcloud.util.Utils;

/**
 * The Class PreferencesActivity.
 */
public class PreferencesActivity extends PreferenceActivity {
	ProgressDialog loading;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must run before addPreferencesFromResource, so that the inflated preferences read
		// and persist in the same "timcloud_prefs" file that appPrefs opens below rather than in
		// the default file.
		getPreferenceManager().setSharedPreferencesName("timcloud_prefs");
		addPreferencesFromResource(R.xml.preferences);

		final SharedPreferences appPrefs = getApplicationContext()
				.getSharedPreferences("timcloud_prefs",
						Context.MODE_PRIVATE);

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// This is the default outcome for the caller; only the notification change listener
		// replaces it.
		setResult(Activity.RESULT_CANCELED);

		//Recupera nome versione
		Preference versionPref = findPreference("prefs_version");

		try {
			// The installed version name becomes the summary of the version entry; if the lookup
			// fails, the summary keeps whatever the XML gave it and only a log line is written.
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			String version = pInfo.versionName;
			versionPref.setSummary(version);
		} catch (PackageManager.NameNotFoundException e) {
			Utils.log("Version Name not found");
		}

		//Gestione preferenze notifiche
		final ListPreference notifichePrefs = (ListPreference) findPreference("prefs_notifiche");
		// When nothing is stored yet this falls back to the pref_notifiche_ok string, and the same
		// string sets both the summary and the selected value, so the two always agree on open.
		String currVal = appPrefs.getString("prefs_notifiche",
				getString(R.string.pref_notifiche_ok));

		notifichePrefs.setSummary(currVal);

		notifichePrefs.setValue(currVal);

		notifichePrefs
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						SharedPreferences.Editor ed = appPrefs.edit();

						// The result is set as soon as a value is picked, before and regardless of
						// whether the database write below succeeds.
						setResult(Activity.RESULT_FIRST_USER);

						// A new adapter is made for each change; the finally block always closes
						// it and swallows close errors so they cannot mask the outcome already
						// reported.
						ContactDbAdapter mDbHelper = new ContactDbAdapter(getApplicationContext());

						try {
							mDbHelper.open();
							// If this returns true, the file and summary take the new value. If it
							// returns false or anything throws, only the prefs_error toast appears
							// and the stored string stays as it was.
							boolean res = mDbHelper.putPreference("prefs_notifiche", (String) newValue);

							if (res) {
								ed.putString("prefs_notifiche", (String) newValue);

								notifichePrefs.setSummary((String) newValue);
							} else {
								Toast.makeText(
										getApplicationContext(),
										getString(R.string.prefs_error),
										Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(),
									getString(R.string.prefs_error),
									Toast.LENGTH_LONG).show();
						} finally {
							try {
								mDbHelper.close();
							} catch (Exception e) {
							}
						}

						// Commit runs on every path; after a failure the editor holds no changes.
						// Returning true lets the ListPreference accept newValue whatever the
						// database outcome.
						ed.commit();
						return true;
					}
				});

		//Imposta sommario preferenza "svuota cache"
		final Preference musicCachePrefs = findPreference("prefs_cache_music");
		// The summary shows the stored string, or pref_cache_music_ok when none is stored.
		musicCachePrefs
				.setSummary(appPrefs
						.getString("prefs_cache_music",
										getString(R.string.pref_cache_music_ok)));

		//Cambio preferenza "svuota cache"
		musicCachePrefs
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					// Unlike the notification entry, this has no database step: the value goes
					// straight to the file and the summary.
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						SharedPreferences.Editor ed = appPrefs.edit();
						ed.putString("prefs_cache_music", (String) newValue);
						ed.commit();
						musicCachePrefs.setSummary((String) newValue);
						return true;
					}
				});

		//Evento di click sulla preferenza "svuota cache"
		musicCachePrefs
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						// Request code 0 is not checked on return; onActivityResult refreshes the
						// summary for any result.
						Intent i = new Intent(PreferencesActivity.this,
								CacheManagerActivity.class);
						startActivityForResult(i, 0);
						return true;
					}
				});

		Preference resetIgnored = findPreference("prefs_reset_ignored");
		resetIgnored.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {
						try {
							// The order matters: the ignored list is cleared and the forced cache
							// update is flagged before refreshContacts runs. An exception in any
							// of the three calls shows the failure toast without undoing the
							// earlier steps.
							ContactSingleton.getInstance().resetIgnored();
							ContactSingleton.getInstance().setForceUpdateCache(
									true);
							ContactSingleton.getInstance().refreshContacts();
							Toast.makeText(getBaseContext(),
									"Contatti ripristinati",
									Toast.LENGTH_LONG).show();
						} catch (Exception e) {
							Toast.makeText(
									getBaseContext(),
									"Non e' stato possibile ripristinare i contatti.",
									Toast.LENGTH_LONG).show();
						}
						return true;
					}
				});

		//Opzioni relative al disclaimer
		Preference disclaimerPrefs = findPreference("prefs_disclaimer");
		disclaimerPrefs
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						// The disclaimer, privacy and about entries all open ViewAssetDocument and
						// differ only in the "type" extra: "disc", "privacy" and "about".
						final Intent intent = new Intent(PreferencesActivity.this, ViewAssetDocument.class);
						intent.putExtra("type", "disc");
						startActivity(intent);
						return true;
					}
				});

		//Opzioni relative al privacy statement
		Preference privacyPrefs = findPreference("prefs_privacy");
		privacyPrefs
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						final Intent intent = new Intent(PreferencesActivity.this, ViewAssetDocument.class);
						intent.putExtra("type", "privacy");
						startActivity(intent);
						return true;
					}
				});
		
		//Opzioni relative alle info app
		Preference aboutPrefs = findPreference("prefs_about");
		aboutPrefs
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						final Intent intent = new Intent(PreferencesActivity.this, ViewAssetDocument.class);
						intent.putExtra("type", "about");
						startActivity(intent);
						return true;
					}
				});

		//Opzioni relative all'help 
		Preference helpPrefs = findPreference("prefs_help");
		helpPrefs.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// The help entry passes the fixed string "3" on to AboutActivity.
				buildHelpDialog("3");
				return true;
			}
		});
		
	}

	/**
	 * Clear settings.
	 */
	private void clearSettings() {
		SharedPreferences prefs = getApplicationContext()
				.getSharedPreferences("timcloud_prefs",
						Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * Builds the help dialog.
	 *
	 * @param version the version
	 */
	private void buildHelpDialog(String version) {
		// Starts AboutActivity with the given string under the "version" extra; no dialog is built
		// here.
		Intent intent = new Intent(PreferencesActivity.this, AboutActivity.class);
		intent.putExtra("version", version);
		this.startActivity(intent);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Every return, whatever the request or result code, rereads "prefs_cache_music" from the
		// file and reapplies it as the summary, so the entry shows the file's value at that
		// moment.
		final Preference musicCachePrefs = findPreference("prefs_cache_music");
		// Imposta sommario preferenza "svuota cache"
		SharedPreferences appPrefs = getApplicationContext()
				.getSharedPreferences("timcloud_prefs",
						Context.MODE_PRIVATE);
		musicCachePrefs
				.setSummary(appPrefs
						.getString("prefs_cache_music",
								getString(R.string.pref_cache_music_ok)));
		super.onActivityResult(requestCode, resultCode, data);
	}

}
