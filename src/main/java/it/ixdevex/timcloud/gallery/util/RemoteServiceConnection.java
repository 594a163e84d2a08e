/*
 * Binds once to the audio player service, pauses it if it is playing, and stores false under the
 * "playing" key of the "timcloud_prefs" preferences. bindService makes a new connection for each
 * call. onServiceConnected does all the work and then unbinds and drops its context, so each
 * instance serves a single binding.
 */
package it.ixdevex.timcloud.gallery.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import it.ixdevex.timcloud.audioplayer.IAudioPlayerService;

public class RemoteServiceConnection implements ServiceConnection {

	private Context context;

	public RemoteServiceConnection(Context context) {
		this.context = context;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder mbinder) {

		IAudioPlayerService remoteService = IAudioPlayerService.Stub
				.asInterface(mbinder);

		try {
			// The preference is written only when a pause actually happened; if the service was
			// idle, the stored flag is left as it was.
			if (remoteService.isPlaying()) {
				remoteService.pause();

				SharedPreferences prefs = context.getSharedPreferences(
						"timcloud_prefs", 0);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("playing", false);
				edit.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		finally {
			try {
				// Unbinding sits in finally so the connection is released even when a remote call
				// throws; a failure to unbind is ignored.
				context.unbindService(this);
			} catch (Exception r) {
			}
			context = null;
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {

	}

	public static void bindService(Context context) {
		RemoteServiceConnection conn = new RemoteServiceConnection(context);
		Intent i = new Intent();
		i.setClassName("it.ixdevex.timcloud",
				"it.ixdevex.timcloud.audioplayer.AudioPlayerService");

		context.bindService(i, conn, Context.BIND_AUTO_CREATE);
	}
}
