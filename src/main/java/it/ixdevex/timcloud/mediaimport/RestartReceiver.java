/*
 * Restarts the media import service when any import was left active. It first asks the
 * authentication proxy for a token. If a token is available now, manageToken runs right away;
 * otherwise the listener runs it later if authentication succeeds. manageToken reads the photo,
 * video and music import states from shared preferences and starts MediaImportService when any of
 * them equals 1.
 */
package it.ixdevex.timcloud.mediaimport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import it.ixdevex.timcloud.authentication.AuthenticationListener;
import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.model.AthenticationResult;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.util.Utils;

public class RestartReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		AuthenticationProxy authManager = AuthenticationProxy.getInstance();

		AuthenticationListener authListener = new AuthenticationListener() {
			
			public void onAuthenticationResult(AthenticationResult result) {
				if (result.isSuccess()){					
					manageToken(context);
				}
			}
		};
		try {
			// A null token ends this call; after that, only a successful result delivered to the
			// listener leads to the state check.
			if (authManager.getToken(authListener, false) == null) {
				return;
			}
		} catch (AuthenticationException e1) {
			// An authentication error is logged and nothing is started.
			Utils.logError("Errore durante il reperimento del token", e1);
			return;
		}
		
		manageToken(context);
	}
	
	private void manageToken(Context context) {
		SharedPreferences prefs;
		// Above API 10, MODE_MULTI_PROCESS makes the preferences reread values written by other
		// processes; older levels use mode 0.
		if(Build.VERSION.SDK_INT > 10) {
			prefs = context.getSharedPreferences("timcloud_import_prefs", Context.MODE_MULTI_PROCESS);
		} else {
			prefs = context.getSharedPreferences("timcloud_import_prefs", 0);
		}
		
		int foto_state = prefs.getInt("foto_import_state", 0);
		int video_state = prefs.getInt("video_import_state", 0);
		int music_state = prefs.getInt("music_import_state", 0);
		// A missing key reads as 0, so the service starts only when at least one state was
		// explicitly stored as 1.
		if(foto_state == 1 || video_state == 1 || music_state == 1) {
			Intent i = new Intent(context, MediaImportService.class);
			context.startService(i);
		}
	}

}
