/*
 * Watches the external video MediaStore and the end of media scans, and hands videos not yet
 * recorded in the local media database to an upload service. A media change or scan-finished
 * broadcast triggers controlSync, which throttles itself, reads the sync preferences and calls
 * fetchVideo for unrecorded videos. It then queues them through sendListToService, which starts,
 * binds or calls the service. Upload ids in flight are kept in downloadMap until a finish
 * broadcast removes them, so the same video is not queued twice. The constructor registers
 * receivers and opens the database, and shutdown must later release them; controlFirstStart seeds
 * the database on first run.
 */
package it.ixdevex.timcloud.synchro;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;

import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.FbUser;
import it.ixdevex.timcloud.contact.ContactDbAdapter;
import it.ixdevex.timcloud.uploader.IUploadService;
import it.ixdevex.timcloud.uploader.UploadElem;
import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoMediaStoreObserver extends ContentObserver  {
	Context context;
	MediaDbAdapter adapter;

	private boolean serviceStarted;
	/**
	 * Keys of uploads handed to the service and not yet reported finished; key and value are the
	 * same id, with a "-" prefix for internal-storage items so they match the finish broadcast.
	 */
	private HashMap <String, String> downloadMap;
	/**
	 * Null until the first list is built in controlSync; afterwards it is the batch handed to the
	 * service, or the pending batch while a bind is in progress.
	 */
	private ArrayList<UploadElem> uploadItems;

	IUploadService remoteService;
	RemoteServiceConnection conn;

	BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String id = intent.getStringExtra("id");
			Utils.log("finish receiver");
			boolean internalStorage = intent.getBooleanExtra("internal_stored", false);
			// Builds the key the same way controlSync does, so the removal hits the entry that was
			// added for this upload.
			if(internalStorage) id="-"+id;
			//Removes item from the map of uploads in progress
			synchronized(VideoMediaStoreObserver.this){
				if(downloadMap.size()>0){
					downloadMap.remove(id);
				}
			}
		}
	};

	BroadcastReceiver sdcardReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			Utils.log("Media-Video observer: media scanning finished");
			if(!FbUser.isUserInInactiveState()){//If the user is active, the control procedure can proceed
				Utils.log("UserState", "sdcardReceiver - onReceive, stato utente attivo, si prosegue con l'upload");
				controlSync();
			}else{
				Utils.log("UserState", "sdcardReceiver - onReceive, stato inattivo, broadcast inibito");
			}
		};
	};

	public VideoMediaStoreObserver(Context context)
	{
		super(null);
		this.context = context;

		adapter = new MediaDbAdapter(context);
		adapter.open();

		serviceStarted = false;
		downloadMap = new HashMap <String, String> ();
		context.registerReceiver(finishReceiver, new IntentFilter("upload_video_finish_action"));
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// The scanner-finished broadcast carries a file URI, so without a file data scheme this
		// filter would not match it.
		filter.addDataScheme(ContentResolver.SCHEME_FILE);
		context.registerReceiver(sdcardReceiver, filter);
	}

	/**
	 * Runs only on the first start recorded in preferences: every video already on the device is
	 * written to the media database, so existing videos are never uploaded, only ones added later.
	 */
	public void controlFirstStart(){
		SharedPreferences prefs = context.getSharedPreferences("ObserverPrefs", 0);
		boolean firstStart = prefs.getBoolean("video_first_observer_start", true);

		if(firstStart){
			SharedPreferences.Editor edit = prefs.edit();
			// The flag is committed before the scan, so a failure during seeding does not make the
			// next start seed again.
			edit.putBoolean("video_first_observer_start", false);
			edit.commit();
			uploadItems = fetchVideo(true, true);
			for(int i=0;i<uploadItems.size(); i++){
				UploadElem el = uploadItems.get(i);
				String id = el.getId();
				if(el.getIsInternalStorage()) id = "-"+id;
				long result = adapter.insertVideo(id);
				// A negative insert result is retried once; a second failure is not checked.
				if(result < 0) {
					Utils.log("#MediaStore Video - retry insert");
					adapter.insertVideo(id);
				}
			}
			uploadItems = null;
		}

	}

	@Override
	public boolean deliverSelfNotifications()
	{
		return true;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		Utils.log("Media-Video observer: something changed");
		Utils.log("UserState", "VideoMediaStoreObserver - onChange, verifica stato utente");
		if(!FbUser.isUserInInactiveState()){//If the user is active, the control procedure can proceed
			Utils.log("UserState", "VideoMediaStoreObserver - onChange, stato utente attivo, si prosegue con l'upload");
			controlSync();
		}else{
			Utils.log("UserState", "VideoMediaStoreObserver - onChange, stato inattivo, observer inibito");
		}
	}
	public void shutdown()
	{
		// conn is set only after a bind was requested, so unbinding is skipped when the service
		// was never bound.
		if(conn!=null){
			context.unbindService(conn);
			conn = null;
			remoteService = null;
		}
		// Both receivers were registered in the constructor; calling shutdown a second time would
		// unregister them again.
		context.unregisterReceiver(finishReceiver);
		context.unregisterReceiver(sdcardReceiver);
		adapter.close();
	}

	long last_control = 0;
	/**
	 * Synchronized so the map and pending list are only changed by one sync at a time and not
	 * while the finish receiver or onServiceConnected hold the lock.
	 */
	public synchronized void controlSync(){
		long now = System.currentTimeMillis();
		// Calls closer than 600 ms to the last accepted one are dropped; e.g. accepted at 1000, a
		// call at 1400 is skipped (400 < 600) without moving last_control, and a call at 1700 runs
		// and sets it to 1700.
		if((now - last_control) < 600){
			Utils.log("Media-Video - jump sync");
			return;
		}else last_control = now;

		SharedPreferences prefs = context.getSharedPreferences("timcloud_prefs", 0);
		boolean sync = prefs.getBoolean("sync_video", false);
		boolean sync_private = prefs.getBoolean("sync_video_private", true);
		String val = "false";
		ContactDbAdapter adapter = new ContactDbAdapter(context);
		try
		{
			adapter.open();
			// A "REC" preference of "true" makes the code take the same branch as sync being off;
			// any failure reading it leaves "false".
			val = adapter.getPreference("REC");
			if(val==null) val = "false";
		}
		catch(Exception e){}
		finally{
			try{ adapter.close(); }
			catch(Exception e){}
		}
		// fetchVideo already leaves out ids stored in the media database, so the list holds only
		// videos not uploaded and not marked as handled.
		ArrayList<UploadElem> list = fetchVideo(true, sync_private);
		if(sync && !val.equalsIgnoreCase("true"))
		{
			// First batch: every fetched video is claimed in the map and becomes the list to send.
			if(uploadItems==null){//Service not binded

				for(int i=0;i<list.size(); i++){

					UploadElem el = list.get(i);
					String id = el.getId();
					if(el.getIsInternalStorage()) id = "-"+id;
					downloadMap.put(id, id);
				}
				uploadItems = list;
			}
			else{//Update the content of the list of files not yet loaded
				//Controls the previous list which files are still not saved in the db and adds the new files to upload
				// While a bind is pending, new items join the list that onServiceConnected will deliver.
				if(remoteService!=null || conn==null)
					uploadItems = new ArrayList<UploadElem>();
				for(int i=0;i<list.size(); i++){
					UploadElem curr = list.get(i);
					String id = curr.getId();
					if(curr.getIsInternalStorage()) id = "-"+id;
					if(!downloadMap.containsKey(id)) //If item is not contained in the map of the uploads in progress
					{
						uploadItems.add(curr);//Insert item in the list for the service
						downloadMap.put(id, id);//Insert the id into the download map
					}
				}
			}
			// Sends only when there is at least one new or pending item.
			if(uploadItems.size()>0) sendListToService();
		}
		else
		{
			for(int i=0;i<list.size(); i++)
			{
				UploadElem curr = list.get(i);
				String id = curr.getId();
				if(curr.getIsInternalStorage()) id = "-"+id;
				// Recording the id makes later fetches skip this video, so turning sync on later
				// will not upload it.
				this.adapter.insertVideo(id);//If sync disabled, saves anyway the video among those downloaded
			}
		}
	}

	private void startService(){
		//Starts the upload service if not running
		if(serviceStarted) Utils.log("startUploadService() already started");
		else{
			Intent i = new Intent();
			i.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.uploader.UploadService");
			context.startService(i);
			serviceStarted = true;
			Utils.log("startUploadService()");
		}
	}

	private void sendListToService(){
		//Sends to the Upload Service the list of non-uploaded files
		if(controlLogin())
		{
			startService();
			// Bound: the batch goes straight to the service. Bind pending (remoteService null,
			// conn set): nothing is done here and the batch waits for onServiceConnected.
			if(remoteService!=null && conn!=null){
				try {
					remoteService.addAllElemToUpload(uploadItems);
				} catch (Exception re) {
					Utils.log("RemoteServiceConnection remoteexception");
					re.printStackTrace();
				}
			}
			else if(conn==null){
				conn = new RemoteServiceConnection ();
				Intent i = new Intent();
				i.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.uploader.UploadService");
				context.bindService(i, conn, Context.BIND_AUTO_CREATE);
				Utils.log("UploadQueue - bindUploadService()");
			}
		}
		else{
			// Nothing was sent, so the keys are released and a later sync queues these videos again.
			for(UploadElem el : uploadItems){
				String id = el.getId();
				if(el.getIsInternalStorage()) id = "-"+id;
				downloadMap.remove(id);
			}
			uploadItems.clear();
		}
	}

	class RemoteServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName className, IBinder boundService ) {
			remoteService  =  IUploadService.Stub.asInterface(boundService);
			Utils.log("onServiceUploadConnected()");
			try {
				// Locked so controlSync cannot swap or extend uploadItems while it is handed over.
				synchronized(VideoMediaStoreObserver.this){
					remoteService.addAllElemToUpload(uploadItems);
				}
			} catch (Exception re) {
				Utils.log("RemoteServiceConnection remoteexception");
				re.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// conn stays set, so later sends neither call the service nor bind again; controlSync
			// keeps adding to the pending list instead.
			remoteService = null;
			Utils.log("onServiceUploadDisconnected");
		}
	};

	private ArrayList<UploadElem> fetchVideo(boolean fromClear, boolean privacy){

		ArrayList<Cursor> videocursor = new ArrayList<Cursor>();
		ArrayList<UploadElem> videoList = new ArrayList<UploadElem>();

		try {
			boolean visibility;
			// The privacy flag inverts into visibility: true privacy gives items with visibility
			// false.
			if(privacy) visibility = false;
			else visibility = true;

			SharedPreferences prefs = context.getSharedPreferences("timcloud_prefs", 0);
			String folderId = prefs.getString("defaultCollectionID", "0");
			ContentResolver cr = context.getContentResolver();
			String[] projection = { MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DATA, MediaStore.Video.Media.SIZE };
			//Matches the supported video file extensions
			String where = "_data like ? OR _data like ? OR _data like ? OR _data like ? OR _data like ? OR "
					+ "_data like ? OR _data like ? OR _data like ? OR _data like ? OR _data like ? OR "
					+ "_data like ? OR _data like ? OR _data like ? OR _data like ? OR _data like ? ";
			String[] videoExts = { "%avi", "%asf", "%wmv", "%divx", "%mp4", "%3gpp", "%3gp", "%m4v",
					"%mov", "%3gp2", "%f4v", "%mts", "%m2ts", "%ts", "%trp" };

			// Only external storage is queried, and only when it is mounted, so the cursor list
			// holds at most one cursor and an unmounted card yields an empty result.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				try{
					Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, where, videoExts, MediaStore.Video.Media.DATE_ADDED + " DESC");
					videocursor.add(cursor);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}

			for(int j=0; j<videocursor.size();j++){
				// A query that threw or returned null is skipped.
				if(videocursor.get(j)==null) continue;

				int video_column_index = videocursor.get(j).getColumnIndex(MediaStore.Video.Media._ID);
				for(int i=0;i<videocursor.get(j).getCount();i++){
					videocursor.get(j).moveToPosition(i);
					int id = videocursor.get(j).getInt(video_column_index);
					boolean isPresent = adapter.isPresentVideo(id);
					if(!isPresent){
						UploadElem elem = new UploadElem();
						elem.setId(Integer.toString(videocursor.get(j).getInt(video_column_index)));
						// Columns 1 to 3 follow the projection order: title, file path, size.
						elem.setTitle(videocursor.get(j).getString(1));
						elem.setPath(videocursor.get(j).getString(2));
						elem.setFileSize(videocursor.get(j).getLong(3));
						elem.setPercentUpload(0);
						elem.setType("1");
						elem.setIdDestFolder(folderId);
						elem.setVisibility(visibility);

						boolean wifiOnly = prefs.getBoolean("sync_wifi_only", false);
						if(wifiOnly) elem.setUploadConnType(UploadElem.UPLOAD_CONNTYPE_WIFI);
						else elem.setUploadConnType(UploadElem.UPLOAD_CONNTYPE_ALL);

						elem.setIsInternalStorage(false);
						videoList.add(elem);
						Utils.log("Added elem: title="+elem.getTitle()+" path = "+ elem.getPath()+" id="+elem.getId());
					}
				}
			}
		}
		finally{
			// Every cursor is closed even when the loop throws, and a failing close is ignored.
			if(videocursor!=null){
				for(Cursor cursor: videocursor){
					if(cursor!=null){
						try{ cursor.close();}catch (Exception e) {}
					}
				}
			}
		}

		return videoList;
	}

	private boolean controlLogin(){
		boolean result = false;
		try{
			// Success is judged only by getToken not throwing AuthenticationException; other
			// exceptions reach the caller.
			AuthenticationProxy.getInstance().getToken(null, true);
			result = true;
		}
		catch(AuthenticationException e){
			Utils.logError("Errore nel reperimento del token", e);
		}
		return result;
	}
}
