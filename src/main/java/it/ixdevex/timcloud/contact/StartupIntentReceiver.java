/*
 * Runs on a startup broadcast and, only for a logged-in user, restarts background work. It starts
 * ContactService at once with the polling settings from timcloud_prefs and clears the saved
 * phonebook-sync status and current-task entries. A separate thread then waits 30 seconds, starts
 * SynchroService, and restarts MediaImportService if any of the photo, video or music import
 * states stored in ImportDbAdapter equals 1.
 */
package it.ixdevex.timcloud.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.mediaimport.ImportDbAdapter;
import it.ixdevex.timcloud.mediaimport.MediaImportService;
import it.ixdevex.timcloud.synchro.SynchroService;
import it.ixdevex.timphonebook.utils.SharedPrefs;

public class StartupIntentReceiver extends BroadcastReceiver {

	static final String TAG = StartupIntentReceiver.class.getSimpleName();

	@Override
	public void onReceive(final Context context, Intent intent) {
		Log.d(TAG, "---//--- StartupIntentReceiver: onReceive - Start");

		SharedPreferences settings = context.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);

		AuthenticationProxy authManager = AuthenticationProxy.getInstance();

		// A logged-out user gets no services and the saved status keys are left untouched.
		if (authManager.isLoggedOut()) {
			// Utente ancora non loggato
			Log.d(TAG, "---//--- StartupIntentReceiver: User not logged -> No background activity");
			return;
		}

		Log.d(TAG, "---//--- StartupIntentReceiver: User initiated -> Starting background activity");

		// Starting background services
		Intent i = new Intent(context, ContactService.class);
		// Same extras and defaults as AlarmReceiver, so ContactService sees identical settings
		// from both entry points.
		long notificationPollingPeriod = settings.getLong("notificationPollingPeriod", 43200000L);
		String noPollingFrom = settings.getString("noPollingFrom", "");
		String noPollingTo = settings.getString("noPollingTo", "");
		i.putExtra("notificationPollingPeriod", notificationPollingPeriod);
		i.putExtra("noPollingFrom", noPollingFrom);
		i.putExtra("noPollingTo", noPollingTo);
		context.startService(i);

		// Pulisco lo stato rubrica e il current task
		SharedPrefs.getInstance().removeString("sync_rubrica_status");
		SharedPrefs.getInstance().removeString("currentTaskInProgress");

		// The delay runs on a new thread because sleeping 30 seconds in onReceive would block the
		// main thread.
		Thread thr = new Thread(new Runnable() {
			public void run() {
				// Attesa di 30 secondi prima di avviare l'autosynch
				try {
					Thread.sleep(30000);
				} catch (InterruptedException e1) {
				}
				Intent synchroIntent = new Intent(context, SynchroService.class);
				context.startService(synchroIntent);

				// Verifico se c'è bisogno di far ripartire l'importazione foto/video/musica
				ImportDbAdapter importDbAdapter = new ImportDbAdapter(context);
				importDbAdapter.openReadOnly();

				// Se uno degli stati di importazione vale 1, avvio l'importazione
				int foto_import_state = Integer.valueOf(importDbAdapter.getPreference("foto_import_state", Integer.toString(0)));
				int video_import_state = Integer.valueOf(importDbAdapter.getPreference("video_import_state", Integer.toString(0)));
				int music_import_state = Integer.valueOf(importDbAdapter.getPreference("music_import_state", Integer.toString(0)));
				if ((foto_import_state == 1) || (video_import_state == 1) || (music_import_state == 1)) {
					Intent importService = new Intent(context, MediaImportService.class);

					context.startService(importService);
				}
				// Closed only after all three states are read; an exception above skips this
				// close.
				importDbAdapter.close();
			}
		});

		thr.start();

	}

}
