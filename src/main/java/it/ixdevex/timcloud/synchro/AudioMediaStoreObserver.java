/*
 * Watches the device audio library and passes new tracks to the upload service. Media store
 * changes and the end of a media scan both call controlSync while the user is active. controlSync
 * queries external audio, keeps tracks MediaDbAdapter has not recorded, and either queues them for
 * upload or, with music sync off, records them as handled. downloadMap remembers queued ids until
 * the upload-finished broadcast removes them. Items gathered before the service bind completes are
 * delivered in onServiceConnected, and shutdown unbinds, unregisters both receivers and closes the
 * database.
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
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;

import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.FbUser;
import it.ixdevex.timcloud.uploader.IUploadService;
import it.ixdevex.timcloud.uploader.UploadElem;
import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("nls")
public class AudioMediaStoreObserver extends ContentObserver{

    Context context;
    /**
     * Non-null from the first bind request until shutdown; sendListToService starts a bind only
     * while it is null.
     */
    RemoteServiceConnection conn;
    /**
     * Set when the bind completes and cleared on disconnect, so it is null while a bind is still
     * pending.
     */
    IUploadService remoteService;
    MediaDbAdapter adapter;
    /**
     * Pending batch for the service: null until the first sync with upload on, and also set
     * briefly by controlSync on first start, then reset to null.
     */
    private ArrayList<UploadElem> uploadItems;
    private boolean serviceStarted;
    
    /**
     * Ids already handed to the upload service, used as a set (key equals value); internal-storage
     * ids carry a leading minus so they cannot collide with media store ids.
     */
    private HashMap<String, String>  downloadMap;
    
    public AudioMediaStoreObserver(Context context) {
	    // A null Handler means onChange runs on whichever thread delivers the notification, not
	    // the main thread.
	    super(null);
	    this.context=context;
	    adapter = new MediaDbAdapter(context);
	    adapter.open();
	    serviceStarted=false;
	    downloadMap=new HashMap<String, String>();
	    // Both receivers stay registered until shutdown unregisters them.
	    context.registerReceiver(finishReceiver, new IntentFilter("upload_music_finish_action"));
	    
	    //Aggiungo il receiver del Media Scanner
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// The scanner-finished broadcast carries a file URI, so the filter needs the file scheme
		// to match it.
		filter.addDataScheme("file");
		context.registerReceiver(sdcardReceiver, filter);    	
    }

    /**
     * Al primo avvio registra come già gestiti tutti i brani audio presenti
     */
    public void controlFirstStart() {
    	SharedPreferences prefs = context.getSharedPreferences("ObserverPrefs", Context.MODE_PRIVATE);
    	// The flag defaults to true and is cleared before the scan, so only the first call after
    	// install records the existing library as handled.
    	boolean firstStart = prefs.getBoolean("audio_first_observer_start", true);
    	if(firstStart) {
    		SharedPreferences.Editor edit = prefs.edit();
    		edit.putBoolean("audio_first_observer_start", false);
    		edit.commit();
    		uploadItems = fetchAudio(true, true);
    		for(int i=0;i<uploadItems.size();i++) {
    			// A negative result from insertAudio counts as a failed insert and gets one retry.
    			if(adapter.insertAudio(uploadItems.get(i).getId()) < 0) {
    				Utils.log("#MediaStore Music - retry insert");
    				adapter.insertAudio(uploadItems.get(i).getId());
    			}
    		}
    		uploadItems = null;
    	}
    }

    BroadcastReceiver finishReceiver = new BroadcastReceiver() {

    	@Override
    	public void onReceive(Context context, Intent i) {
        // The same minus prefix as in controlSync is applied so the id matches its downloadMap
        // key.
        String id=i.getStringExtra("id");
        Utils.log("finish receiver");
        boolean internal_stored=i.getBooleanExtra("internal_stored", false);
        if(internal_stored) id="-"+id;
        
	        // Takes the observer's monitor, the one controlSync holds, since this receiver runs on
	        // the main thread while onChange may come from another.
	        synchronized(AudioMediaStoreObserver.this) {
	        if(downloadMap.size()>0)
		        {
	        	downloadMap.remove(id);
		        }
	        }
    	}
	};
    
	BroadcastReceiver sdcardReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			Utils.log("Media-Audio observer: media scanning finished");
			
			if(!FbUser.isUserInInactiveState()) {
				Utils.log("UserState", "sdcardReceiver - onReceive, stato utente attivo, si prosegue con l\'upload");
				controlSync();
			}
			else {
				Utils.log("UserState", "sdcardReceiver - onReceive, stato inattivo, broadcast inibito");
			}
		}
	};
	
    @Override
    public boolean deliverSelfNotifications() {
         // Returning true also delivers changes this app itself makes to the media store.
         return true;
    }
    
    /**
     * Start time of the last full sync pass in milliseconds, read and written only inside
     * synchronized controlSync.
     */
    long lastControl=0;


    @Override
    public void onChange(boolean selfChange) {
     super.onChange(selfChange);
     Utils.log("Media-Audio observer: something changed");
     Utils.log("UserState", "AudioMediaStoreObserver - onChange, verifica stato utente");
		if(!FbUser.isUserInInactiveState()) {
			Utils.log("UserState", "AudioMediaStoreObserver - onChange, stato utente attivo, si prosegue con l\'upload");
			controlSync();
		}
		else {
			Utils.log("UserState", "AudioMediaStoreObserver - onChange, stato inattivo, observer inibito");
		}     
    }
 
    public void shutdown()
     {
       if(conn!=null) {
    	   context.unbindService(conn);
    	   conn=null;
    	   remoteService=null;
       }
       // unregisterReceiver throws IllegalArgumentException for a receiver that is no longer
       // registered, so shutdown must run only once.
       context.unregisterReceiver(finishReceiver);
       context.unregisterReceiver(sdcardReceiver);
       adapter.close();
     }
    
    public synchronized void controlSync() {
    	long now=System.currentTimeMillis();
    	// Passes closer than 600 ms to the last one are dropped, so a burst of notifications
    	// yields one pass; with lastControl at 1000, a call at 1400 gives 400 < 600 and is
    	// skipped.
    	if((now-lastControl)<600)
    	{
    		Utils.log("Media-Music - jump sync");
    	}
    	else
    	{
    		lastControl=now;    	
	    	SharedPreferences prefs = context.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
	    	boolean sync = prefs.getBoolean("sync_music", false);
	    	// Defaults to true, which makes fetchAudio mark the items as not visible.
	    	boolean sync_private = prefs.getBoolean("sync_music_private", true);
	    	
	    	ArrayList<UploadElem> list = fetchAudio(true, sync_private);
	    	
	    	// With sync off, every fetched id is recorded as handled, so turning sync on later
	    	// uploads only tracks added after that.
	    	if(sync){
				// First pass with sync on: every fetched item is marked pending and the whole list
				// becomes the batch.
				if(uploadItems == null) {
					for(int i=0;i<list.size();i++) {
	            		UploadElem curr=list.get(i);
		                    String id=curr.getId();
		            		if(curr.getIsInternalStorage()) id="-"+id; 
		                    downloadMap.put(id, id);
	        		}   
	
					uploadItems = list;
				} else {
					// fetchAudio returns every file missing from the database, so downloadMap is
					// what keeps a pending file from being queued twice. While a bind is pending, new
					// items join the list that onServiceConnected will deliver.
					if(remoteService!=null || conn==null)
						uploadItems = new ArrayList<UploadElem>();
	
					for(int i=0;i<list.size();i++) {
	            		UploadElem curr=list.get(i);
		                    String id=curr.getId();
		            		if(curr.getIsInternalStorage()) id="-"+id;
		                    if(!downloadMap.containsKey(id))
		                    {
		                    	uploadItems.add(curr);
		                    	downloadMap.put(id, id);
		                    }
	        		}   
				}
				// An empty batch sends nothing and so never starts a bind.
				if(uploadItems.size()>0) sendListToService();
	    	} else {
	        	for(int i=0;i<list.size();i++) {
	        		UploadElem curr=list.get(i);
	                    String id=curr.getId();
	            		if(curr.getIsInternalStorage()) id="-"+id;
	                    adapter.insertAudio(id);
	        		}    		
	    	}
    				
    	}
    }
    
	private void startService() {
		// serviceStarted is set only here and never reset, so the start intent goes out at most
		// once per observer.
		if(serviceStarted) Utils.log("startUploadService() already started");
		else{
    		Intent i = new Intent();
    		i.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.uploader.UploadService");
    		context.startService(i);
    		serviceStarted=true;
            Utils.log("startUploadService()");
    	}
	}
	
	private void sendListToService() {
		// Without a token the batch is discarded in the branch below.
		if(controlLogin()){
    		startService();
        	// Bound: the batch is sent now. No connection: a bind starts and onServiceConnected
        	// sends the batch. Bind pending or service disconnected: nothing happens and the items
        	// wait in uploadItems.
        	if(remoteService!=null&& conn!=null){
        		try {
        			// A failure here is only logged; the ids stay in downloadMap, so later passes
        			// skip those tracks.
        			remoteService.addAllElemToUpload(uploadItems);
        		} catch (Exception re) {
        			Utils.log("RemoteServiceConnection remoteexception");
        			re.printStackTrace();
        		}
        	} else if(conn==null) {
        		conn = new RemoteServiceConnection();
        		Intent i = new Intent();
        		i.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.uploader.UploadService");
        		// BIND_AUTO_CREATE creates the service if it is not running, and the binding lasts
        		// until shutdown.
        		context.bindService(i, conn, Context.BIND_AUTO_CREATE);   
        		Utils.log("UploadQueue - bindUploadService()");
        	}
    	} else {
    		// Nothing was sent, so the ids leave downloadMap and are queued again on a later pass.
    		for(int i=0;i<uploadItems.size();i++) {
    			UploadElem curr=uploadItems.get(i);
    			String id=curr.getId();
    			if(curr.getIsInternalStorage()) id="-"+id;
    			downloadMap.remove(id);
    		}
    		uploadItems.clear();
    	}
		
	}

	class RemoteServiceConnection implements ServiceConnection {


        public void onServiceConnected(ComponentName className, IBinder boundService) {
        	remoteService = IUploadService.Stub.asInterface(boundService);
        	Utils.log("onServiceUploadConnected()");
        	try{
        		// Holds the observer lock so controlSync cannot replace or extend uploadItems
        		// while it is handed over.
        		synchronized(AudioMediaStoreObserver.this) {
        			remoteService.addAllElemToUpload(uploadItems);
        		}
        	}
        	catch(Exception re)
        	{
        		Utils.log("RemoteServiceConnection remoteexception");
        		re.printStackTrace();
        	}
        }


        public void onServiceDisconnected(ComponentName className) {
        	// conn stays non-null, so no new bind is started; controlSync keeps appending to
        	// uploadItems until the system reconnects and onServiceConnected sends them.
        	remoteService = null;
        	Utils.log("onServiceUploadDisconnected");
        }

    }	
	
    /**
     * Returns files on mounted external storage ending in one of six audio extensions whose ids
     * MediaDbAdapter has not recorded, newest first; privacy true gives visibility false.
     */
    private ArrayList<UploadElem> fetchAudio(boolean fromClear, boolean privacy) {
		ArrayList<UploadElem> audioList=new ArrayList<UploadElem>();
	
		boolean visibility=false;
		
		if(!privacy) visibility=true;
	
		SharedPreferences prefs = context.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
		// Every item goes to the collection id stored in preferences, or "0" when none is set.
		String folderId = prefs.getString("defaultCollectionID", "0");
		
		ContentResolver cr = context.getContentResolver();
	   
	    Uri audio;

	    ArrayList<Cursor> audiocursor=new ArrayList<Cursor>();
	    String[] projection = new String[] {
       		 MediaStore.Audio.Media._ID,
       		 MediaStore.Audio.Media.ARTIST,
       		 MediaStore.Audio.Media.ALBUM,
       		 MediaStore.Audio.Media.TITLE,
       		 MediaStore.Audio.Media.DATA,
       		 MediaStore.Audio.Media.SIZE,
       		 MediaStore.Audio.Media.ALBUM_ID,
	    	 MediaStore.Audio.Media.ALBUM_KEY	    	              
               };
	    try {
	    	// Without mounted external storage no cursor is added, and an empty list comes back.
	    	if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
	    		audio =    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	    	   
	    	    // SQLite LIKE ignores ASCII case, so "%mp3" also matches a path ending in .MP3;
	    	    // each pattern checks only the end of the path.
	    	    String selection = MediaStore.Audio.Media.DATA.toLowerCase() + " like ? OR " +
	    	            MediaStore.Audio.Media.DATA.toLowerCase() + " like ? OR " +
	    	            MediaStore.Audio.Media.DATA.toLowerCase() + " like ? OR " +
	    	            MediaStore.Audio.Media.DATA.toLowerCase() + " like ? OR " +
	    	            MediaStore.Audio.Media.DATA.toLowerCase() + " like ? OR " +
	    	            MediaStore.Audio.Media.DATA.toLowerCase() + " like ? ";
	    	    String[] selectionArgs = new String[] { "%mp3", "%aac","%m4a", "%wma", "%ac3", "%wav"};
	    	    try {
	    	    	Cursor externalAudioCur = cr.query(audio, projection, selection, selectionArgs, "date_added DESC");
	    	    	audiocursor.add(externalAudioCur);
	    	    	} catch(Exception e) {
	    	    		 e.printStackTrace();
	    	    	}
	    	}
	   
	    	for (int j = 0; j < audiocursor.size(); j++) {
		    	if (audiocursor.get(j) != null) {
		    		// Video and audio _ID are the same column name, so this index finds the audio
		    		// id.
		    		int audio_column_index = audiocursor.get(j).getColumnIndex(MediaStore.Video.Media._ID);
		   
		    		for (int i = 0; i < audiocursor.get(j).getCount(); i++) {
		    			audiocursor.get(j).moveToPosition(i);
		    			int id = audiocursor.get(j).getInt(audio_column_index);
		    			boolean isPresent = adapter.isPresentAudio(id);
		    			if (!isPresent) {
		    				UploadElem elem=new UploadElem();
		    				elem.setId(Integer.toString(audiocursor.get(j).getInt(audio_column_index))); 
		    				// Columns are read by their position in projection: 2 album, 3 title,
		    				// 4 path, 5 size, 6 album id.
		    				elem.setTitle(audiocursor.get(j).getString(3)); 
		    				elem.setPath(audiocursor.get(j).getString(4));
		    				elem.setFileSize(audiocursor.get(j).getInt(5));
		   					elem.setIdCover(audiocursor.get(j).getString(6));
		    				elem.setType("2");
		    				elem.setPercentUpload(0);
		    				elem.setIdDestFolder(folderId);
		    				elem.setVisibility(visibility);
		    	        	boolean wifiOnly = prefs.getBoolean("sync_wifi_only", false);
		    	        	if(wifiOnly)
		    	        	{
		    	        		elem.setUploadConnType(UploadElem.UPLOAD_CONNTYPE_WIFI);
		    	        	}
		    	        	else
		    	        	{
		    	        		elem.setUploadConnType(UploadElem.UPLOAD_CONNTYPE_ALL);
		    	        	}
		                    
		                    // Every item from this query is on external storage, so its key
		                    // carries no minus prefix.
		                    elem.setIsInternalStorage(false);
		                    
		                    String album=audiocursor.get(j).getString(2);
		                    if(album!=null)
		                    {
		                    	// The album name becomes the destination folder, cut to at most 49
		                    	// characters; a 60-character album keeps its first 49.
		                    	elem.setDestFolder(album.substring(0, album.length()<49?album.length():49));
		                    }
		    				audioList.add(elem);	    				
		    			}
		   
		            } 
		        }
		    }
	    }
	    finally {
	        // Each cursor is closed even if reading a row throws, and errors from close are
	        // ignored.
	        if (audiocursor != null){
	            for (Cursor cursor : audiocursor) {
	            	if (cursor != null)
	            		try {
	            			cursor.close();
	                    } catch (Exception ex) {
	                    }
	            }
	        }
	    }
	    return audioList;
    }   

    private boolean controlLogin() {
		try {
			// Only an AuthenticationException counts as not logged in; the returned token is not
			// kept.
			AuthenticationProxy.getInstance().getToken(null, true);
			return true;
		} catch (AuthenticationException e) {
			Utils.logError("Errore nel reperimento del token", e);
		}
		return false;		
	}
    
    
}
