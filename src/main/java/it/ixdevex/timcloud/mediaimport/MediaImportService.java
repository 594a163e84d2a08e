/*
 * Imports device photos, videos and audio (type codes 0, 1 and 2) by passing them in timed bursts
 * to a separate upload service. The binder stub's startImport records every item in
 * ImportDbAdapter, sends the first burst through sendListToService and marks the type as uploading
 * in both SharedPreferences and the adapter. Per-item finish broadcasts lower the in-memory burst
 * counter, and when it reaches zero the type is either completed or a SendingBurstTask is
 * scheduled one SENDING_PERIOD later. onStartCommand and the screen-on receiver resume uploading
 * types through initUpload. The per-type counters, in-flight id maps and timers are shared by the
 * binder thread, the receivers and the timer threads.
 */
package it.ixdevex.timcloud.mediaimport;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;

import it.ixdevex.timcloud.beans.FbUser;
import it.ixdevex.timcloud.uploader.IUploadService;
import it.ixdevex.timcloud.uploader.UploadElem;
import it.ixdevex.timcloud.util.NetworkTypeConnection;
import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MediaImportService extends Service 
{
	/**
	 * Keys used both in the "timcloud_import_prefs" SharedPreferences file and in the adapter's
	 * preference table. For each type they hold the upload attempts so far, the failures, the
	 * total queued, the size of the current burst, the time of the last burst and the import
	 * state.
	 */
	public static final String FOTO_UPLOAD_COUNT = "foto_upload_count";
	public static final String FOTO_FAILED_COUNT = "foto_failed_count";
	public static final String FOTO_TOTAL_COUNT = "foto_total_count";
	public static final String FOTO_BURST_COUNT = "foto_burst_count";
	public static final String FOTO_LAST_UPLOAD = "foto_last_upload";
	public static final String FOTO_IMPORT_STATE = "foto_import_state";
	public static final String VIDEO_UPLOAD_COUNT = "video_upload_count";
	public static final String VIDEO_FAILED_COUNT = "video_failed_count";
	public static final String VIDEO_TOTAL_COUNT = "video_total_count";
	public static final String VIDEO_BURST_COUNT = "video_burst_count";
	public static final String VIDEO_LAST_UPLOAD = "video_last_upload";
	public static final String VIDEO_IMPORT_STATE = "video_import_state";
	public static final String MUSIC_UPLOAD_COUNT = "music_upload_count";
	public static final String MUSIC_FAILED_COUNT = "music_failed_count";
	public static final String MUSIC_TOTAL_COUNT = "music_total_count";
	public static final String MUSIC_BURST_COUNT = "music_burst_count";
	public static final String MUSIC_LAST_UPLOAD = "music_last_upload";
	public static final String MUSIC_IMPORT_STATE = "music_import_state";
	
	/**
	 * Values stored under the *_IMPORT_STATE keys. Only STATE_UPLOADING makes onStartCommand and
	 * the screen-on receiver resume a type; both finishing and stopping write STATE_COMPLETED.
	 */
	public static final int STATE_NOT_STARTED = 0;
	public static final int STATE_UPLOADING = 1;
	public static final int STATE_COMPLETED = 2;
	
	//time between two consecutive sending of images
	public static final long SENDING_PERIOD = 3600000; //1 hour
	
	/**
	 * Caps the first burst sent by startImport. Multiplied by SENDING_PERIOD it also gives the
	 * 10-hour gap after which initUpload schedules a burst even when the current burst count is
	 * still positive.
	 */
	public static final int BURST_COUNT = 10; 
	
	/**
	 * Broadcast actions: the finish action carries one item's outcome, and the stop action ends
	 * the import of one type.
	 */
	public static final String MEDIA_IMPORT_FINISH_ACTION = "media_import_finish_action";
	public static final String MEDIA_IMPORT_STOP_ACTION = "media_import_stop_action";
	
	/**
	 * Created in onStartCommand, or in the screen-on receiver if that fires first; every other
	 * path assumes it already exists.
	 */
	ImportDbAdapter adapter;
	
	/**
	 * Set just before binding and read only by the log line in onServiceConnected.
	 */
	int currentType;
	List<UploadElem> currentList;
	IUploadService remoteService;
	RemoteServiceConnection conn;
	/**
	 * Lists waiting for the upload service connection, keyed by type. A second list for the same
	 * type replaces the first before it is flushed.
	 */
	HashMap<Integer, List<UploadElem>> pendingLists = new HashMap<Integer, List<UploadElem>>();
	/**
	 * True from a successful bindService call until onServiceConnected, so concurrent sends only
	 * queue instead of binding twice.
	 */
	boolean binding;
	
	/**
	 * Items of the current burst still awaiting a finish broadcast, per type. They are persisted
	 * under the *_BURST_COUNT keys and reloaded in onStartCommand.
	 */
	int fotoCount;
	int videoCount;
	int musicCount;
	
	private static final String MEDIA_IMPORT_SERVICE_TAG = "MediaImportService";
	
	/**
	 * Ids already handed to the upload service. A later burst skips any id found here, and the
	 * finish receiver removes the id once its result arrives.
	 */
	HashMap<String, String> currentFotoIds;
	HashMap<String, String> currentVideoIds;
	HashMap<String, String> currentMusicIds;
	
	/**
	 * One timer per type, holding the pending SendingBurstTask. A timer is cancelled before it is
	 * replaced on wake-up, and it is cancelled on completion, on stop and in onDestroy.
	 */
	private Timer fotoTimer;
	private Timer videoTimer;
	private Timer musicTimer;
	
	
	/**
	 * Interface exposed to bound clients; the only operation queues a new import for one type.
	 */
	private IMediaImportService.Stub myRemoteServiceStub = new IMediaImportService.Stub() 
	{ 
		public void startImport(final List<UploadElem> elems, final int type) throws RemoteException
		{
			// The work runs on a new thread, so the binder call returns at once, before any
			// database or upload work.
			Thread t = new Thread(new Runnable()
			{
			public void run() 
			{
				Utils.log(MEDIA_IMPORT_SERVICE_TAG, MEDIA_IMPORT_SERVICE_TAG + " - startImport()");
				// An inactive user ends the call with nothing recorded and no state changed.
				if (FbUser.isUserInInactiveState())
				{
					Utils.log(MEDIA_IMPORT_SERVICE_TAG, MEDIA_IMPORT_SERVICE_TAG + " - startImport() - utente non attivo, interruzione import");
					Utils.log("UserState", MEDIA_IMPORT_SERVICE_TAG + " - startImport() - utente non attivo, interruzione import");
				}
				else
				{
					Utils.log(MEDIA_IMPORT_SERVICE_TAG, MEDIA_IMPORT_SERVICE_TAG + " - startImport() - utente attivo,l'import puo' proseguire");
					Utils.log("UserState", MEDIA_IMPORT_SERVICE_TAG + " - startImport() - utente attivo,l'import puo' proseguire");
					
					// From API 11 multi-process mode is requested so values written by other
					// processes are re-read; older releases fall back to private mode.
					SharedPreferences prefs;
					if(Build.VERSION.SDK_INT > 10)
						prefs = getApplicationContext().getSharedPreferences("timcloud_import_prefs", Context.MODE_MULTI_PROCESS);
					else
						prefs = getApplicationContext().getSharedPreferences("timcloud_import_prefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor e = prefs.edit();
					
					// The burst size is min(BURST_COUNT, elems.size()): 25 items send 10, and 3
					// items send 3.
					int count = MediaImportService.this.BURST_COUNT;
					try
					{
						// Every item is stored before anything is sent, so later bursts and finish
						// events can find the items by id.
						if(!adapter.isDbOpen())
							adapter.open();
						for(int i=0;i<elems.size();i++)
						{
							UploadElem elem = elems.get(i);
							String gruppi_text = getGruppi(elem.getGruppi());
							String amici_text = getAmici(elem.getAmici());
							// A true visibility is stored as 0 and false as 1; the
							// internal-storage flag uses the same inversion below.
							int vis = 1;
							if(elem.getVisibility())
								vis = 0;
							int internal = 1;
							if(elem.getIsInternalStorage())
								internal = 0;
							// Any type outside 0 to 2 stores nothing, but a sublist is still sent
							// and no state is written.
							if(type == 0)
								adapter.insertImage(elem.getId(), elem.getIdDestFolder(), vis, gruppi_text, amici_text, internal);
							else if(type == 1)
								adapter.insertVideo(elem.getId(), elem.getIdDestFolder(), vis, gruppi_text, amici_text, internal);
							else if(type == 2)
								adapter.insertAudio(elem.getId(), elem.getIdDestFolder(), vis, gruppi_text, amici_text, internal);
						}
						if(elems.size() < MediaImportService.this.BURST_COUNT)
							count = elems.size();
						Utils.log(MEDIA_IMPORT_SERVICE_TAG, MEDIA_IMPORT_SERVICE_TAG + " - startImport(), si mandano"  + 
								"all'uploadService " + count + " elementi di tipo = " + type);
						// An empty list sends an empty sublist and leaves the burst count at 0, so
						// initUpload will schedule a burst once the service starts again.
						sendListToService(elems.subList(0, count), type);
						// The burst count is set to the number actually sent, and the last-upload
						// time is set to now, so the next scheduled burst waits a full period.
						if(type == 0)
						{
							fotoCount = MediaImportService.this.BURST_COUNT;
							if(elems.size() < MediaImportService.this.BURST_COUNT)
								fotoCount = elems.size();
							e.putInt(FOTO_IMPORT_STATE, STATE_UPLOADING);
							e.putLong(MediaImportService.FOTO_LAST_UPLOAD, System.currentTimeMillis());
							e.putInt(MediaImportService.FOTO_TOTAL_COUNT, elems.size());
							adapter.putPreference(FOTO_IMPORT_STATE, Integer.toString(STATE_UPLOADING));
							adapter.putPreference(MediaImportService.FOTO_TOTAL_COUNT, Integer.toString(elems.size()));
						}
						else if(type == 1)
						{
							videoCount = MediaImportService.this.BURST_COUNT;
							if(elems.size() < MediaImportService.this.BURST_COUNT)
								videoCount = elems.size();
							e.putInt(VIDEO_IMPORT_STATE, STATE_UPLOADING);
							e.putLong(MediaImportService.VIDEO_LAST_UPLOAD, System.currentTimeMillis());
							e.putInt(MediaImportService.VIDEO_TOTAL_COUNT, elems.size());
							adapter.putPreference(VIDEO_IMPORT_STATE, Integer.toString(STATE_UPLOADING));
							adapter.putPreference(MediaImportService.VIDEO_TOTAL_COUNT, Integer.toString(elems.size()));
						}
						else if(type == 2)
						{
							musicCount = MediaImportService.this.BURST_COUNT;
							if(elems.size() < MediaImportService.this.BURST_COUNT)
								musicCount = elems.size();
							e.putInt(MUSIC_IMPORT_STATE, STATE_UPLOADING);
							e.putLong(MediaImportService.MUSIC_LAST_UPLOAD, System.currentTimeMillis());
							e.putInt(MediaImportService.MUSIC_TOTAL_COUNT, elems.size());
							adapter.putPreference(MUSIC_IMPORT_STATE, Integer.toString(STATE_UPLOADING));
							adapter.putPreference(MediaImportService.MUSIC_TOTAL_COUNT, Integer.toString(elems.size()));
						}
					}catch(Exception ex)
					{
						// On an exception the remaining puts are skipped, but finally still
						// commits whatever was already written to the editor.
						return;
					}finally
					{
						e.commit();
					}
				}
			}
			});
			t.start();

		}
	};
	
	/**
	 * Joins the entries with "*" between them: ["a","b","c"] gives "a*b*c". A null or empty list
	 * gives the empty string.
	 */
	public String getAmici(List<String> amiciList)
	{
		String amici = "";
		if(amiciList != null)
		{
			for(int i=0;i<amiciList.size(); i++)
			{
				amici = amici + amiciList.get(i);
				if(i != amiciList.size() - 1)
					amici = amici + "*";
			}
		}
		return amici;
	}
	
	/**
	 * Same "*" joining as getAmici, applied to the group list.
	 */
	public String getGruppi(List<String> gruppiList)
	{
		String gruppi = "";
		if(gruppiList != null)
		{
			for(int i=0;i<gruppiList.size(); i++)
			{
				gruppi = gruppi + gruppiList.get(i);
				if(i != gruppiList.size() - 1)
					gruppi = gruppi + "*";
			}
		}
		return gruppi;
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
        // Every bind receives the same stub instance.
        return myRemoteServiceStub;
	}
	
	@Override
	public void onCreate() 
	{
		// Screen-on events drive rescheduling, so the receiver is registered for the whole life of
		// the service. The id maps start empty on each creation, which makes items resent after a
		// restart.
		super.onCreate();
		IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(wakeUpReceiver, filter);
		currentFotoIds = new HashMap<String, String>();
		currentVideoIds = new HashMap<String, String>();
		currentMusicIds = new HashMap<String, String>();
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// The finish and stop receivers are registered in onStartCommand, so this assumes the
		// service was started and not only bound.
		unregisterReceiver(finishReceiver);
		unregisterReceiver(stopReceiver);
		unregisterReceiver(wakeUpReceiver);
		adapter.close();
		try 
		{
			// Unbinding happens only while a connection exists; failures are printed and shutdown
			// continues.
			if(remoteService != null && conn != null)
				unbindService(conn);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		// The timers are cancelled so no burst task runs against a destroyed service.
		if(fotoTimer != null)
			fotoTimer.cancel();
		if(videoTimer != null)
			videoTimer.cancel();
		if(musicTimer != null)
			musicTimer.cancel();
		
		// Schedules a wake-up alarm one second from now that broadcasts to RestartReceiver.
		// FLAG_UPDATE_CURRENT replaces any earlier pending intent with the same request code, so
		// repeated destroys keep a single alarm.
		Calendar cal = Calendar.getInstance();
	    cal.add(Calendar.SECOND, 1);
	    Intent intent = new Intent(this, RestartReceiver.class);
	    PendingIntent sender = PendingIntent.getBroadcast(this , 192838, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	    am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Receivers are registered here and not in onCreate, so each start command registers them
		// again.
		registerReceiver(finishReceiver, new IntentFilter(MEDIA_IMPORT_FINISH_ACTION));
		registerReceiver(stopReceiver, new IntentFilter(MEDIA_IMPORT_STOP_ACTION));
		// A new adapter is created on every start command; later calls open it on demand.
		adapter = new ImportDbAdapter(getApplicationContext());
		SharedPreferences prefs; 
		if(Build.VERSION.SDK_INT > 10)
			prefs = getApplicationContext().getSharedPreferences("timcloud_import_prefs", Context.MODE_MULTI_PROCESS);
		else
			prefs = getApplicationContext().getSharedPreferences("timcloud_import_prefs", Context.MODE_PRIVATE);
		
		// Restoring the persisted burst counts lets initUpload tell whether a burst was still in
		// progress before the process stopped.
		fotoCount = prefs.getInt(MediaImportService.FOTO_BURST_COUNT, 0);
		videoCount = prefs.getInt(MediaImportService.VIDEO_BURST_COUNT, 0);
		musicCount = prefs.getInt(MediaImportService.MUSIC_BURST_COUNT, 0);
		Utils.log("#MediaImportService onStartCommand: foto=" + fotoCount + " video=" + videoCount + " music=" + musicCount);
		int photo_state = prefs.getInt(FOTO_IMPORT_STATE, STATE_NOT_STARTED);
		int video_state = prefs.getInt(VIDEO_IMPORT_STATE, STATE_NOT_STARTED);
		int music_state = prefs.getInt(MUSIC_IMPORT_STATE, STATE_NOT_STARTED);
		Utils.log("#MediaImportService: foto state=" + photo_state + " video state=" + video_state + " music state=" + music_state);

		// Only types left in STATE_UPLOADING are resumed; NOT_STARTED and COMPLETED types stay
		// idle until startImport is called.
		if(photo_state == STATE_UPLOADING)
			initUpload(0);
		
		if(video_state == STATE_UPLOADING)
			initUpload(1);
		
		if(music_state == STATE_UPLOADING)
			initUpload(2);
		
		// Returns the start mode given by the Service base class.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Decides whether to schedule a SendingBurstTask for one type and after what delay. The delay
	 * is the rest of the current period since the last burst: a burst 20 minutes ago (1,200,000
	 * ms) gives 2,400,000 ms, and one over an hour ago gives 0. A task is scheduled only when the
	 * burst count is 0 or below, or when 10 hours or more have passed. Otherwise the type waits
	 * for finish broadcasts to drain the burst.
	 */
	private void initUpload(int type)
	{
		Utils.log("#MediaImportService - initUpload, type = " + type);
		Utils.log(MEDIA_IMPORT_SERVICE_TAG, MEDIA_IMPORT_SERVICE_TAG + " - initUpload(), tipo = " + type);
		long now = System.currentTimeMillis();
		long delay = 0;
		
		// The adapter must already exist at this point; only opening it is done on demand.
		if(!adapter.isDbOpen())
			adapter.open();
		
		SharedPreferences prefs; 
		if(Build.VERSION.SDK_INT > 10)
			prefs = getApplicationContext().getSharedPreferences("timcloud_import_prefs", Context.MODE_MULTI_PROCESS);
		else
			prefs = getApplicationContext().getSharedPreferences("timcloud_import_prefs", Context.MODE_PRIVATE);

		if(type == 0)
		{
			long lastUpload = prefs.getLong(MediaImportService.FOTO_LAST_UPLOAD, 0);
			Utils.log(MEDIA_IMPORT_SERVICE_TAG, MEDIA_IMPORT_SERVICE_TAG + " - initUpload(), lastUpload = " + lastUpload);
			if(now - lastUpload < MediaImportService.SENDING_PERIOD)
				delay = MediaImportService.SENDING_PERIOD - (now - lastUpload);
			// Example: with fotoCount 4 and the last burst 2 hours ago, nothing is scheduled.
			// After 11 hours a burst starts at once even though 4 results are still outstanding.
			if(fotoCount <= 0 || (now - lastUpload) >= MediaImportService.SENDING_PERIOD*BURST_COUNT)
			{
				if(delay < 0)
					delay = 0;
				Utils.log("#MediaImportService - foto -> remaining delay = " + delay);
				Utils.log(MEDIA_IMPORT_SERVICE_TAG, MEDIA_IMPORT_SERVICE_TAG + " - initUpload(), schedulazione timertaskburst con" + 
						"delay = " + delay);
				// The field is overwritten with no cancel here; the screen-on receiver cancels the
				// old timer before calling this method.
				fotoTimer = new Timer();
				SendingBurstTask task = new SendingBurstTask(type);
				fotoTimer.schedule(task, delay);
			}
		}
		else if(type == 1)
		{
			// Video follows the same delay and gating rules as photos, with its own keys, counter
			// and timer.
			long lastUpload = prefs.getLong(MediaImportService.VIDEO_LAST_UPLOAD, 0);
			if(now - lastUpload < MediaImportService.SENDING_PERIOD)
				delay = MediaImportService.SENDING_PERIOD - (now - lastUpload);
			if(videoCount <= 0 || (now - lastUpload) >= MediaImportService.SENDING_PERIOD*BURST_COUNT)
			{
				if(delay < 0)
					delay = 0;
				Utils.log("#MediaImportService - video -> remaining delay = " + delay);
				videoTimer = new Timer();
				SendingBurstTask task = new SendingBurstTask(type);
				videoTimer.schedule(task, delay);
			}
		}
		else if(type == 2)
		{
			// Music follows the same rules, with its own keys, counter and timer.
			long lastUpload = prefs.getLong(MediaImportService.MUSIC_LAST_UPLOAD, 0);
			if(now - lastUpload < MediaImportService.SENDING_PERIOD)
				delay = MediaImportService.SENDING_PERIOD - (now - lastUpload);
			if(musicCount <= 0 || (now - lastUpload) >= MediaImportService.SENDING_PERIOD*BURST_COUNT)
			{
				if(delay < 0)
					delay = 0;
				Utils.log("#MediaImportService - music -> remaining delay = " + delay);
				musicTimer = new Timer();
				SendingBurstTask task = new SendingBurstTask(type);
				musicTimer.schedule(task, delay);
			}
		}
		
	}
	
	/**
	 * Handles one item's upload outcome, sent by the upload service or by SendingBurstTask for
	 * items missing from the media store. The extras "type" and "id" are numeric strings, "result"
	 * is the success flag and "internal_stored" is the storage flag. The handler updates counters
	 * and the failed table, and decides whether the type is finished, needs another burst or is
	 * still draining.
	 */
	BroadcastReceiver finishReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			SharedPreferences prefs; 
			if(Build.VERSION.SDK_INT > 10)
				prefs = getApplicationContext().getSharedPreferences("timcloud_import_prefs", Context.MODE_MULTI_PROCESS);
			else
				prefs = getApplicationContext().getSharedPreferences("timcloud_import_prefs", Context.MODE_PRIVATE);
			String id = intent.getStringExtra("id");
			boolean result = intent.getBooleanExtra("result", false);
			String type = intent.getStringExtra("type");
			Utils.log("#MediaImportService, finish receiver: type=" + type + " result=" + result + " id=" + id);
			Utils.log(MEDIA_IMPORT_SERVICE_TAG, MEDIA_IMPORT_SERVICE_TAG + " - finishReceiver, tipo = " + type + 
					" result = " + result + " id = " + id);
			int photo_state = prefs.getInt(FOTO_IMPORT_STATE, STATE_NOT_STARTED);
			int video_state = prefs.getInt(VIDEO_IMPORT_STATE, STATE_NOT_STARTED);
			int music_state = prefs.getInt(MUSIC_IMPORT_STATE, STATE_NOT_STARTED);
			// A missing or non-numeric "type" extra makes Integer.valueOf throw before any state
			// changes.
			int tipo = Integer.valueOf(type);
			// Uses the same 0/1 inversion as startImport so the delete matches the stored row.
			int internal = 1;
			boolean isInternal = intent.getBooleanExtra("internal_stored", false);
			if(isInternal) 
				internal = 0;
			
			SharedPreferences.Editor e = prefs.edit();
			if(tipo == 0)
			{
				// The item leaves the import table whatever the outcome, so a failed item is
				// retried only through the failed table, not through later bursts.
				adapter.deleteImage(Integer.valueOf(id), internal);
				currentFotoIds.remove(id);
				int currCount = prefs.getInt(MediaImportService.FOTO_UPLOAD_COUNT, 0);
				int failed = prefs.getInt(MediaImportService.FOTO_FAILED_COUNT, 0);
				// An id already in the failed table is treated as a retry. A success removes it
				// and lowers the failed count, while the burst and upload counts are left alone
				// because its first attempt was already counted.
				boolean wasFailed = adapter.isPresentFailed(id, tipo);
				if(wasFailed)
				{
					if(result)
					{
						failed--;
						adapter.deleteFailed(id, tipo);
					}
				}
				else
				{
					// A first attempt always uses up one burst slot and counts as an upload
					// attempt, even when it fails. A failure also records the id as failed.
					fotoCount--;
					currCount++;
					if(!result)
					{
						failed++;
						adapter.insertFailed(id, tipo);
					}
				}
				
				// Example: a burst of 10 sees its tenth result here at count 0. With no import
				// rows left the type is completed; otherwise the next burst is scheduled one hour
				// later.
				if(fotoCount <= 0)
				{
					List<String> list = adapter.getImagePresentList(); 
					if(list.size() == 0)
					{
						e.putInt(MediaImportService.FOTO_IMPORT_STATE, MediaImportService.STATE_COMPLETED);
						adapter.putPreference(FOTO_IMPORT_STATE, Integer.toString(STATE_COMPLETED));
						photo_state = STATE_COMPLETED;
						if(fotoTimer != null)
							fotoTimer.cancel();
					}
					else
					{
						Utils.log(MEDIA_IMPORT_SERVICE_TAG, MEDIA_IMPORT_SERVICE_TAG + " - finishReceiver, schedulazione timertask" + 
								"burst con" + "delay = " + MediaImportService.SENDING_PERIOD);
						// The new timer replaces the field without cancelling the previous one.
						fotoTimer = new Timer();
						SendingBurstTask task = new SendingBurstTask(0);
						fotoTimer.schedule(task, MediaImportService.SENDING_PERIOD);
					}
				}
				// Counts are persisted after every result, so a restart resumes with the current
				// burst count.
				e.putInt(MediaImportService.FOTO_UPLOAD_COUNT, currCount);
				e.putInt(MediaImportService.FOTO_BURST_COUNT, fotoCount);
				e.putInt(MediaImportService.FOTO_FAILED_COUNT, failed);
				adapter.putPreference(MediaImportService.FOTO_FAILED_COUNT, Integer.toString(failed));
				adapter.putPreference(MediaImportService.FOTO_UPLOAD_COUNT, Integer.toString(currCount));
			}
			else if(tipo == 1)
			{
				// Video results follow the same accounting as photos, with video keys, counter and
				// timer.
				adapter.deleteVideo(Integer.valueOf(id), internal);
				currentVideoIds.remove(id);
				int currCount = prefs.getInt(MediaImportService.VIDEO_UPLOAD_COUNT, 0);
				int failed = prefs.getInt(MediaImportService.VIDEO_FAILED_COUNT, 0);
				boolean wasFailed = adapter.isPresentFailed(id, tipo);
				if(wasFailed)
				{
					if(result)
					{
						failed--;
						adapter.deleteFailed(id, tipo);
					}
				}
				else
				{
					videoCount--;
					currCount++;
					if(!result)
					{
						failed++;
						adapter.insertFailed(id, tipo);
					}
				}
				
				if(videoCount <= 0)
				{
					List<String> list = adapter.getVideoPresentList(); 
					if(list.size() == 0)
					{
						e.putInt(MediaImportService.VIDEO_IMPORT_STATE, MediaImportService.STATE_COMPLETED);
						adapter.putPreference(VIDEO_IMPORT_STATE, Integer.toString(STATE_COMPLETED));
						video_state = STATE_COMPLETED;
						if(videoTimer != null)
							videoTimer.cancel();
					}
					else
					{
						videoTimer = new Timer();
						SendingBurstTask task = new SendingBurstTask(1);
						videoTimer.schedule(task, MediaImportService.SENDING_PERIOD);
					}
				}
				e.putInt(MediaImportService.VIDEO_UPLOAD_COUNT, currCount);
				e.putInt(MediaImportService.VIDEO_BURST_COUNT, videoCount);
				e.putInt(MediaImportService.VIDEO_FAILED_COUNT, failed);
				adapter.putPreference(MediaImportService.VIDEO_FAILED_COUNT, Integer.toString(failed));
				adapter.putPreference(MediaImportService.VIDEO_UPLOAD_COUNT, Integer.toString(currCount));
			}
			else if(tipo == 2)
			{
				// Music results follow the same accounting, with music keys, counter and timer.
				adapter.deleteAudio(Integer.valueOf(id), internal);
				currentMusicIds.remove(id);
				int currCount = prefs.getInt(MediaImportService.MUSIC_UPLOAD_COUNT, 0);
				int failed = prefs.getInt(MediaImportService.MUSIC_FAILED_COUNT, 0);
				boolean wasFailed = adapter.isPresentFailed(id, tipo);
				if(wasFailed)
				{
					if(result)
					{
						failed--;
						adapter.deleteFailed(id, tipo);
					}
				}
				else
				{
					musicCount--;
					currCount++;
					if(!result)
					{
						failed++;
						adapter.insertFailed(id, tipo);
					}
				}
				
				if(musicCount <= 0)
				{
					List<String> list = adapter.getAudioPresentList(); 
					if(list.size() == 0)
					{
						e.putInt(MediaImportService.MUSIC_IMPORT_STATE, MediaImportService.STATE_COMPLETED);
						adapter.putPreference(MUSIC_IMPORT_STATE, Integer.toString(STATE_COMPLETED));
						music_state = STATE_COMPLETED;
						if(musicTimer != null)
							musicTimer.cancel();
					}
					else
					{
						musicTimer = new Timer();
						SendingBurstTask task = new SendingBurstTask(2);
						musicTimer.schedule(task, MediaImportService.SENDING_PERIOD);
					}
				}
				e.putInt(MediaImportService.MUSIC_UPLOAD_COUNT, currCount);
				e.putInt(MediaImportService.MUSIC_BURST_COUNT, musicCount);
				e.putInt(MediaImportService.MUSIC_FAILED_COUNT, failed);
				adapter.putPreference(MediaImportService.MUSIC_FAILED_COUNT, Integer.toString(failed));
				adapter.putPreference(MediaImportService.MUSIC_UPLOAD_COUNT, Integer.toString(currCount));
			}
			// The state values are re-read and updated locally, so this check sees the completion
			// just written.
			e.commit();
			Utils.log("#MediaImportService: foto=" + fotoCount + " video=" + videoCount + " music=" + musicCount);
			Utils.log("#MediaImportService: foto state=" + photo_state + " video state=" + video_state + " music state=" + music_state);
			// The upload service is unbound only when no type is uploading and a connection
			// exists.
			if(photo_state != STATE_UPLOADING && video_state != STATE_UPLOADING && music_state != STATE_UPLOADING &&
					remoteService != null && conn != null)
			{
				try 
				{
					unbindService(conn);
				} 
				catch (Exception ex) 
				{
					ex.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Marks one type completed and cancels its timer without deleting its import rows or counters.
	 * After that, only a new startImport or a manual state change resumes it.
	 */
	BroadcastReceiver stopReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String type = intent.getStringExtra("type");
			// The "type" extra must be a numeric string; no default is applied.
			int tipo = Integer.valueOf(type);
			Utils.log("#MediaImportService, stop receiver: type=" + type);
			SharedPreferences prefs; 
			if(Build.VERSION.SDK_INT > 10)
				prefs = getApplicationContext().getSharedPreferences("timcloud_import_prefs", Context.MODE_MULTI_PROCESS);
			else
				prefs = getApplicationContext().getSharedPreferences("timcloud_import_prefs", Context.MODE_PRIVATE);
			int photo_state = prefs.getInt(FOTO_IMPORT_STATE, STATE_NOT_STARTED);
			int video_state = prefs.getInt(VIDEO_IMPORT_STATE, STATE_NOT_STARTED);
			int music_state = prefs.getInt(MUSIC_IMPORT_STATE, STATE_NOT_STARTED);
			SharedPreferences.Editor e = prefs.edit();
			
			// The adapter must already exist; this only ensures it is open before writing the
			// preference.
			if(!adapter.isDbOpen())
				adapter.open();
			if(tipo == 0)
			{
				e.putInt(MediaImportService.FOTO_IMPORT_STATE, MediaImportService.STATE_COMPLETED);
				adapter.putPreference(FOTO_IMPORT_STATE, Integer.toString(STATE_COMPLETED));
				photo_state = STATE_COMPLETED;
				if(fotoTimer != null)
					fotoTimer.cancel();
			}
			else if(tipo == 1)
			{
				e.putInt(MediaImportService.VIDEO_IMPORT_STATE, MediaImportService.STATE_COMPLETED);
				adapter.putPreference(VIDEO_IMPORT_STATE, Integer.toString(STATE_COMPLETED));
				video_state = STATE_COMPLETED;
				if(videoTimer != null)
					videoTimer.cancel();
			}
			else if(tipo == 2)
			{
				e.putInt(MediaImportService.MUSIC_IMPORT_STATE, MediaImportService.STATE_COMPLETED);
				adapter.putPreference(MUSIC_IMPORT_STATE, Integer.toString(STATE_COMPLETED));
				music_state = STATE_COMPLETED;
				if(musicTimer != null)
					musicTimer.cancel();
			}
			// As in the finish receiver, the upload service is unbound once no type remains
			// uploading.
			e.commit();
			Utils.log("#MediaImportService: foto state=" + photo_state + " video state=" + video_state + " music state=" + music_state);
			if(photo_state != STATE_UPLOADING && video_state != STATE_UPLOADING && music_state != STATE_UPLOADING &&
					remoteService != null && conn != null)
			{
				try 
				{
					unbindService(conn);
				} 
				catch (Exception ex) 
				{
					ex.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * On each screen-on broadcast, each uploading type gets its old timer cancelled and initUpload
	 * re-run, so the delay is recomputed from the stored last-upload time.
	 */
	private final BroadcastReceiver wakeUpReceiver = new BroadcastReceiver()
	{
		@Override
        public void onReceive(Context context, Intent intent) 
		{
			Utils.log("###MediaImportService - receiver### phone wake up");
			// Screen-on can arrive before any start command, so the adapter is created and opened
			// here when missing.
			if(adapter == null)
			{
				adapter = new ImportDbAdapter(getApplicationContext());
				adapter.open();
			}
			SharedPreferences prefs; 
			if(Build.VERSION.SDK_INT > 10)
				prefs = getApplicationContext().getSharedPreferences("timcloud_import_prefs", Context.MODE_MULTI_PROCESS);
			else
				prefs = getApplicationContext().getSharedPreferences("timcloud_import_prefs", Context.MODE_PRIVATE);
			int photo_state = prefs.getInt(FOTO_IMPORT_STATE, STATE_NOT_STARTED);
			int video_state = prefs.getInt(VIDEO_IMPORT_STATE, STATE_NOT_STARTED);
			int music_state = prefs.getInt(MUSIC_IMPORT_STATE, STATE_NOT_STARTED);
			Utils.log("#MediaImportService: foto=" + fotoCount + " video=" + videoCount + " music=" + musicCount);
			 Utils.log("#MediaImportService: foto state=" + photo_state + " video state=" + video_state + " music state=" + music_state);
			 // initUpload may decide not to schedule anything, in which case the cancelled timer
			 // is not replaced until finish broadcasts drain the burst.
			 if(photo_state == STATE_UPLOADING)
			 {
				 if(fotoTimer != null)
						fotoTimer.cancel();
				 initUpload(0);
			 }
			 if(video_state == STATE_UPLOADING)
			 {
				 if(videoTimer != null)
						videoTimer.cancel();
				 initUpload(1);
			 }
			 if(music_state == STATE_UPLOADING)
			 {
				 if(musicTimer != null)
						musicTimer.cancel();
				 initUpload(2);
			 }
 
		}
	};
	
	/**
	 * Synchronized on the service together with onServiceConnected, so a list is either sent
	 * directly or queued before the pending map is flushed.
	 */
	private synchronized void sendListToService(List<UploadElem> uploadList, int type)
	{
		Utils.log("#MediaImportService - sendListToService");
		// While connected the list is forwarded at once; remote failures are printed and the list
		// is dropped.
		if(remoteService != null && conn != null)
		{
			try
			{
				Utils.log(MEDIA_IMPORT_SERVICE_TAG, MEDIA_IMPORT_SERVICE_TAG + " - sendListToService(), si richiede" + 
						"il lancio del metodo addAllElemToImport dell'uploadservice di " + uploadList.size() + 
						" elementi di tipo = " + type);
				remoteService.addAllElemToImport(uploadList, type);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			// Not connected: the list is queued by type and, unless a bind is already pending, the
			// upload service is started and bound.
			pendingLists.put(type, uploadList);
			if(binding)
				return;
			conn = new RemoteServiceConnection();
			Intent i = new Intent();
			i.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.uploader.UploadService");
			// Starting the service before binding keeps the upload service running after
			// unbindService is called.
			startService(i);
			currentType = type;
			currentList = uploadList;
			// If bindService returns false, binding stays false and the next call tries again; the
			// queued list waits until then.
			binding = bindService(i, conn, Context.BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * Receives the upload service binder and flushes everything queued while binding was pending.
	 */
	class RemoteServiceConnection implements ServiceConnection 
	{
		public void onServiceConnected(ComponentName className, IBinder boundService) 
		{
			// Locks the same monitor as sendListToService so no list is queued between the flush
			// and the clear.
			synchronized(MediaImportService.this)
			{
				remoteService = IUploadService.Stub.asInterface(boundService);
				binding = false;
				Utils.log("#MediaImportService onServiceUploadConnected()");
				try
				{
					Utils.log(MEDIA_IMPORT_SERVICE_TAG, MEDIA_IMPORT_SERVICE_TAG + " - sendListToService(), si richiede" + 
							"il lancio del metodo addAllElemToImport dell'uploadservice di " + currentList.size() + 
							" elementi di tipo = " + currentType);
					// Every queued type is forwarded; an exception stops the loop, and the lists
					// not yet sent are discarded by the clear below.
					for(Integer t : pendingLists.keySet())
						remoteService.addAllElemToImport(pendingLists.get(t), t);
				}
				catch(Exception re)
				{
					Utils.log("RemoteServiceConnection remoteexception");
					re.printStackTrace();
				}
				pendingLists.clear();
			}
			
		} 

		/**
		 * Clearing remoteService sends the next sendListToService call down the bind path again.
		 */
		public void onServiceDisconnected(ComponentName className) 
		{
			remoteService = null;
			Utils.log("onServiceUploadDisconnected");
		}
	};
	
	/**
	 * Runs one burst for one type on its timer thread. It rechecks the user state, reloads the
	 * type's pending items from the adapter, fills in each item's title, path and size from the
	 * external media store and sends the items not already in flight.
	 */
	private final class SendingBurstTask extends TimerTask
	{
		int type;
		
		public SendingBurstTask(int type)
		{
			this.type = type;
		}
		
		@Override
		public void run() 
		{
			// An inactive user postpones the burst by one period on the same type's timer. A
			// cancelled timer makes schedule throw IllegalStateException, which is printed and
			// ends the retries.
			if(FbUser.isUserInInactiveState())
			{
				Utils.log(MEDIA_IMPORT_SERVICE_TAG, "SendingBurstTask - run() - utente non attivo, interruzione import");
				Utils.log("UserState", "SendingBurstTask - run() - utente non attivo, interruzione import e schedulazione prossimo burst con " + 
						"delay = " + SENDING_PERIOD);
				SendingBurstTask task = new SendingBurstTask(this.type);
				Timer timer = fotoTimer;
				if(this.type == 1)
					timer = videoTimer;
				else if(this.type == 2)
					timer = musicTimer;
				try
				{
					timer.schedule(task, SENDING_PERIOD);
				}catch(IllegalStateException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				Utils.log(MEDIA_IMPORT_SERVICE_TAG, "SendingBurstTask - run() - utente attivo,l'import puo' proseguire");
				Utils.log("UserState", "SendingBurstTask - run() - utente attivo,l'import puo' proseguire");
				Utils.log(MEDIA_IMPORT_SERVICE_TAG, "SendingBurstTask - run(), avvio del timertask con tipo = " + this.type);
				Utils.log("#MediaImportService - sending burst task");
				// With no internet connection nothing is sent or written and no task is
				// rescheduled; the type then waits for the next screen-on or start command.
				NetworkTypeConnection network = new NetworkTypeConnection(getApplicationContext());
				if(network.isInternetConnected())
				{
					SharedPreferences prefs; 
					if(Build.VERSION.SDK_INT > 10)
						prefs = getApplicationContext().getSharedPreferences("timcloud_import_prefs", Context.MODE_MULTI_PROCESS);
					else
						prefs = getApplicationContext().getSharedPreferences("timcloud_import_prefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = prefs.edit();
					// Collects items that are queued but not in the media store and not already in
					// flight.
					List<UploadElem> missingList = new ArrayList<UploadElem>();
					if(this.type == 0)
					{
						// Each queued row is looked up by its id in the external images table.
						List<UploadElem> sendList = adapter.getImageInfo();
						List<UploadElem> newList = new ArrayList<UploadElem>();
						Utils.log(MEDIA_IMPORT_SERVICE_TAG, "SendingBurstTask - run(), ottenimento della lista " + 
								"dall'adapter.getImageInfo = " + sendList.size() + " elementi");
						for(int i=0; i< sendList.size(); i++)
						{
							UploadElem curr = sendList.get(i);
							Uri media_uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
							ContentResolver cr = getContentResolver();
							String[] columns = new String[]{MediaStore.Images.ImageColumns.TITLE, MediaStore.Images.ImageColumns.DATA, 
									MediaStore.Images.ImageColumns.SIZE};
							String selection = MediaStore.Images.Media._ID + " = ?";
							Cursor internalCursor = null;
							try
							{
								// A query error for one item is printed and that item is skipped
								// for this burst; its row stays in the import table.
								internalCursor = cr.query(media_uri, columns, selection, new String[]{curr.getId()}, null);
								if(internalCursor.getCount() > 0)
								{
									internalCursor.moveToPosition(0);
									curr.setTitle(internalCursor.getString(0));
									curr.setPath(internalCursor.getString(1));
									curr.setFileSize(internalCursor.getLong(2));
									curr.setPercentUpload(0);
									// Found items are sent only once: an id already in the
									// in-flight map is neither sent nor counted.
									if(!currentFotoIds.containsKey(curr.getId()))
									{
										currentFotoIds.put(curr.getId(), curr.getId());
										newList.add(curr);
									}
								}
								else if(!currentFotoIds.containsKey(curr.getId()))
									missingList.add(curr);
							}catch(Exception e)
							{
								e.printStackTrace();
							}finally
							{
								if(internalCursor != null)
									internalCursor.close();
							}
						}
						// Example: 7 rows, of which 5 are found and new, 1 is found but in flight
						// and 1 is missing, give a count of 6 with 5 sent. The missing item's
						// failure broadcast then brings the count down to 5.
						fotoCount = newList.size() + missingList.size();
						edit.putInt(MediaImportService.FOTO_BURST_COUNT, fotoCount);
						// The burst time is stamped now, whether or not anything was sent, so
						// initUpload measures the next period from here.
						edit.putLong(MediaImportService.FOTO_LAST_UPLOAD, System.currentTimeMillis());
						Utils.log(MEDIA_IMPORT_SERVICE_TAG, "SendingBurstTask - run(), invio al sendListToService " + 
								newList.size() + " elementi, ottenuti" +
								"a partire della lista presa dall'adapter.getImageInfo()");
						sendListToService(newList, type);
					}
					else if(this.type == 1)
					{
						// Video uses the same lookup against the external video table, with the
						// video in-flight map and counter.
						List<UploadElem> sendList = adapter.getVideoInfo();
						Utils.log("#MediaImportService - sendList count = " + sendList.size());
						List<UploadElem> newList = new ArrayList<UploadElem>();
						Utils.log(MEDIA_IMPORT_SERVICE_TAG, "SendingBurstTask - run(), ottenimento della lista " + 
								"dall'adapter.getVideoInfo = " + sendList.size() + " elementi");
						for(int i=0; i< sendList.size(); i++)
						{
							UploadElem curr = sendList.get(i);
							Uri media_uri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
							ContentResolver cr = getContentResolver();
							String[] columns = new String[]{MediaStore.Video.VideoColumns.TITLE, MediaStore.Video.VideoColumns.DATA, 
									MediaStore.Video.VideoColumns.SIZE};
							String selection = MediaStore.Video.Media._ID + " = ?";
							Cursor internalCursor = null;
							try
							{
								internalCursor = cr.query(media_uri, columns, selection, new String[]{curr.getId()}, null);
								Utils.log("#MediaImportService - internalCursor count=" + internalCursor.getCount());
								if(internalCursor.getCount() > 0)
								{
									internalCursor.moveToPosition(0);
									curr.setTitle(internalCursor.getString(0));
									curr.setPath(internalCursor.getString(1));
									curr.setFileSize(internalCursor.getLong(2));
									curr.setPercentUpload(0);
									if(!currentVideoIds.containsKey(curr.getId()))
									{
										currentVideoIds.put(curr.getId(), curr.getId());
										newList.add(curr);
									}
								}
								else if(!currentVideoIds.containsKey(curr.getId()))
									missingList.add(curr);
							}catch(Exception e)
							{
								e.printStackTrace();
							}finally
							{
								if(internalCursor != null)
									internalCursor.close();
							}
						}
						videoCount = newList.size() + missingList.size();
						edit.putInt(MediaImportService.VIDEO_BURST_COUNT, videoCount);
						edit.putLong(MediaImportService.VIDEO_LAST_UPLOAD, System.currentTimeMillis());
						Utils.log(MEDIA_IMPORT_SERVICE_TAG, "SendingBurstTask - run(), invio al sendListToService " + 
								newList.size() + " elementi, ottenuti" +
								"a partire della lista presa dall'adapter.getVideoInfo()");
						sendListToService(newList, type);
					}
					else if(this.type == 2)
					{
						// Music uses the same lookup against the external audio table, with the
						// music in-flight map and counter.
						List<UploadElem> sendList = adapter.getMusicInfo();
						Utils.log("#MediaImportService - sendList count = " + sendList.size());
						List<UploadElem> newList = new ArrayList<UploadElem>();
						Utils.log(MEDIA_IMPORT_SERVICE_TAG, "SendingBurstTask - run(), ottenimento della lista " + 
								"dall'adapter.getMusicInfo = " + sendList.size() + " elementi");
						for(int i=0; i< sendList.size(); i++)
						{
							UploadElem curr = sendList.get(i);
							Uri media_uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
							ContentResolver cr = getContentResolver();
							String[] columns = new String[]{MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.DATA, 
									MediaStore.Audio.AudioColumns.SIZE};
							String selection = MediaStore.Audio.Media._ID + " = ?";
							Cursor internalCursor = null;
							try
							{
								internalCursor = cr.query(media_uri, columns, selection, new String[]{curr.getId()}, null);
								Utils.log("#MediaImportService - internalCursor count=" + internalCursor.getCount());
								if(internalCursor.getCount() > 0)
								{
									internalCursor.moveToPosition(0);
									curr.setTitle(internalCursor.getString(0));
									curr.setPath(internalCursor.getString(1));
									curr.setFileSize(internalCursor.getLong(2));
									curr.setPercentUpload(0);
									if(!currentMusicIds.containsKey(curr.getId()))
									{
										currentMusicIds.put(curr.getId(), curr.getId());
										newList.add(curr);
									}
								}
								else if(!currentMusicIds.containsKey(curr.getId()))
									missingList.add(curr);
							}catch(Exception e)
							{
								e.printStackTrace();
							}finally
							{
								if(internalCursor != null)
									internalCursor.close();
							}
						}
						musicCount = newList.size() + missingList.size();
						edit.putInt(MediaImportService.MUSIC_BURST_COUNT, musicCount);
						edit.putLong(MediaImportService.MUSIC_LAST_UPLOAD, System.currentTimeMillis());
						Utils.log(MEDIA_IMPORT_SERVICE_TAG, "SendingBurstTask - run(), invio al sendListToService " + 
								newList.size() + " elementi, ottenuti" +
								"a partire della lista presa dall'adapter.getMusicInfo()");
						sendListToService(newList, type);
					}
					// The counts are committed before the missing-item broadcasts so the finish
					// receiver reads the new burst count.
					edit.commit();
					// Items no longer in the media store are reported as not uploaded, as the
					// upload service reports its failures, so they leave the import table and the
					// burst count.
					for(UploadElem missing : missingList)
					{
						Intent intent = new Intent(MEDIA_IMPORT_FINISH_ACTION);
						intent.putExtra("type", missing.getType());
						intent.putExtra("internal_stored", missing.getIsInternalStorage());
						intent.putExtra("id", missing.getId());
						intent.putExtra("result", false);
						sendBroadcast(intent);
					}
				}
			}
		}
	}
	
	
}
