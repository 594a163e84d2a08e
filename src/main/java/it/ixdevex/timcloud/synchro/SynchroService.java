/*
 * Long-lived service that registers the photo, audio and video MediaStore observers when it is
 * created, and removes and shuts them down when it is destroyed. After shutdown it schedules
 * RestartReceiver one second later, which obtains an authentication token and starts this service
 * again. It also rewrites the last segment of Utils.CLIENT_VERSION from the installed versionName.
 */
package it.ixdevex.timcloud.synchro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.provider.MediaStore;

import it.ixdevex.timcloud.util.Utils;

import java.util.Calendar;

public class SynchroService extends Service {

	public PhotoMediaStoreObserver mediaObserver = null;
	public AudioMediaStoreObserver audioObserver = null; // registra i cambiamenti in MS
	public VideoMediaStoreObserver videoObserver = null; // registra i cambiamenti in MS
	
    /** Metodo onBind */
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}

	/** Metodo onCreate, inizializza gli observer */
    public void onCreate() {
        super.onCreate();
        
        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            // Replaces the last dot segment of CLIENT_VERSION with that of versionName. For
            // example, "2.1.57" and "1.0.3" give "1.0.57". Any exception leaves CLIENT_VERSION
            // unchanged.
            int n = version.lastIndexOf(".");
            String num = version.substring(n+1);
            String versionSent = Utils.CLIENT_VERSION;
            n = versionSent.lastIndexOf(".");
            String newVers = versionSent.substring(0, n+1)+num;
            Utils.CLIENT_VERSION = newVers;
            
        } catch (Exception e) {
        }
        
        
        
		mediaObserver = new PhotoMediaStoreObserver(getApplicationContext());
		// notifyForDescendants is true, so changes to single item URIs under the collection also
		// reach the observer.
		getApplicationContext().getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
		
		audioObserver =  new AudioMediaStoreObserver(getApplicationContext());
		getApplicationContext().getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, audioObserver);

		videoObserver = new VideoMediaStoreObserver(getApplicationContext());
		getApplicationContext().getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, videoObserver);   
		
		// First-start work queries MediaStore and writes to local databases, so it runs off the
		// main thread. It may overlap with onChange calls that arrive in the meantime.
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				mediaObserver.controlFirstStart();				
				videoObserver.controlFirstStart();
				audioObserver.controlFirstStart();
			}
		});
		t.start();
    }

    /** Metodo onDestroy */
	@Override
	public void onDestroy() {
		Utils.log("#SynchroService, onDestroy");
		super.onDestroy();

		getApplicationContext().getContentResolver().unregisterContentObserver(mediaObserver);
		getApplicationContext().getContentResolver().unregisterContentObserver(audioObserver);
		getApplicationContext().getContentResolver().unregisterContentObserver(videoObserver);
		
		mediaObserver.shutdown();
		audioObserver.shutdown();
		videoObserver.shutdown();
		
		// riavvio il servizio tramite RestartReceiver dopo un secondo
		Calendar cal = Calendar.getInstance(); 
		cal.add(Calendar.SECOND, 1);
		Intent intent = new Intent(this, RestartReceiver.class);
		// A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a repeated
		// destroy replaces the pending restart alarm instead of adding another.
		PendingIntent sender = PendingIntent.getBroadcast(this, 192838, intent, PendingIntent.FLAG_UPDATE_CURRENT);		
		
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		am.set(	AlarmManager.RTC_WAKEUP,
				cal.getTimeInMillis(),
				sender
			);
		
	}
	
	/** Metodo onStartCommand, restituisce di default come il super */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		return super.onStartCommand(intent, flags, startId);
	}

}
