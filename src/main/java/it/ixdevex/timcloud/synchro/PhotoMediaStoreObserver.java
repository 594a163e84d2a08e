/*
 * Watches the external image MediaStore and the media-scanner-finished broadcast, and on each
 * trigger collects images that are not yet recorded in the local MediaDbAdapter table. When photo
 * sync is on and the REC preference is not "true", new images are handed to a remote upload
 * service, which is started once and bound on demand; otherwise they are only recorded, so later
 * passes skip them. downloadMap holds the keys of images already handed over, and the finish
 * broadcast removes them one by one. It and uploadItems are guarded by the observer's monitor. On
 * the very first run, controlFirstStart records every image already on the device so that none of
 * them is uploaded.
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

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.model.TokenInfo;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.beans.FbUser;
import it.ixdevex.timcloud.contact.ContactDbAdapter;
import it.ixdevex.timcloud.uploader.IUploadService;
import it.ixdevex.timcloud.uploader.UploadElem;
import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class PhotoMediaStoreObserver extends ContentObserver {
	
	/**
	 * Created by the first bind request and cleared only in shutdown; while it is set and
	 * remoteService is null, a bind is pending.
	 */
	RemoteServiceConnection conn;
	/**
	 * Set on connect and cleared on disconnect; being non-null means the list can be pushed
	 * straight to the service.
	 */
	IUploadService remoteService;
	
	private String LOG_TAG="PhotoMediaStoreObserver";
	/** elementi da upoadare */
	private ArrayList<UploadElem> uploadItems;
	
	/**
	 * Keys of images already handed to the upload service, so a later pass does not queue them
	 * twice. A key is the media id, prefixed with "-" for internal storage.
	 */
	private HashMap<String, String> downloadMap;
	
	/**
	 * Ensures startService is called at most once per observer instance.
	 */
	private boolean serviceStarted;
	
	Context context;
	/**
	 * Opened in the constructor and closed in shutdown; it records which media ids count as
	 * already handled.
	 */
	MediaDbAdapter adapter;

	BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// The key is rebuilt the same way controlSync builds it, so the "-" prefix must match
        	// for the remove to hit.
        	String id = intent.getStringExtra("id");
        	boolean isInternal = intent.getBooleanExtra("internal_stored", false);
        	Utils.log("finish receiver");
        	if (isInternal){
        		id = "-"+id;
        	}
        	synchronized (PhotoMediaStoreObserver.this) {
        		if (downloadMap.size()>0){
					// Removing the key lets the image be queued again if a later fetch still
					// reports it as not present.
					downloadMap.remove(id);
        		}
        	}
        }
    };
    
    BroadcastReceiver sdcardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	Utils.log("Media-Image observer: media scanning finished");
			if (!FbUser.isUserInInactiveState()) {
				Utils.log("UserState","sdcardReceiver - onReceive, stato utente attivo, si prosegue con l'upload");
				controlSync();
			}else{
				Utils.log("UserState","sdcardReceiver - onReceive, stato inattivo, broadcast inibito");
			}
        }
    };
	
	/** ultimo controllo sync */
	private long lastControl=0;
	
	class RemoteServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName className, IBinder boundService) {
			remoteService = IUploadService.Stub.asInterface(boundService);
			Utils.log("onServiceUploadConnected()");			
			try{							
				synchronized (PhotoMediaStoreObserver.this) {
					// Delivers whatever accumulated in uploadItems while the bind was pending,
					// under the same lock that controlSync holds while filling the list.
					remoteService.addAllElemToUpload(uploadItems);
				}
			}catch(Exception re){
				Utils.log("RemoteServiceConnection remoteexception");
				re.printStackTrace();
			}
		}
		public void onServiceDisconnected(ComponentName className) {
			remoteService = null;
			Utils.log("onServiceUploadDisconnected");
		}
	}
	
	public PhotoMediaStoreObserver (Context _context)
	{		
		// A null Handler means onChange is not posted to a Looper and runs on the thread that
		// delivers the notification.
		super(null);
				
		context = _context;
		
		adapter = new MediaDbAdapter(context);
		adapter.open();
		serviceStarted = false;
		downloadMap = new HashMap<String, String>();
		
		// Both receivers are registered here and unregistered in shutdown, so each instance must
		// be shut down once and only once.
		context.registerReceiver(finishReceiver, new IntentFilter("upload_image_finish_action"));
				
		IntentFilter f = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// The scanner-finished broadcast carries a file URI, so the filter needs the "file" scheme
		// or it would never match.
		f.addDataScheme("file");
		context.registerReceiver(sdcardReceiver, f);
		
	}

	public void controlFirstStart()
	{
		SharedPreferences prefs = context.getSharedPreferences("ObserverPrefs", android.content.Context.MODE_PRIVATE);
		boolean firstStart = prefs.getBoolean("first_observer_start", true);
		
		if (firstStart){
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("first_observer_start", false);
			edit.commit();
			
			// Privacy is forced to true, but only the ids are used here, so visibility does not
			// matter.
			uploadItems = fetchImages(true, true);
			
			Utils.log("#MediaStore - upload items count ="+uploadItems.size());
			
			for (int i=0; i<uploadItems.size();i++){
				UploadElem el = uploadItems.get(i);
				String id = el.getId();
				if (el.getIsInternalStorage())
					id = "-"+id;
				// Each result is marked as present so fetchImages skips it from now on. A negative
				// insert result gets exactly one retry, and that retry's result is not checked.
				if(adapter.insertImage(id)<0){
					Utils.log("#MediaStore Image - retry insert");
					adapter.insertImage(id);
				}
			}
						
			// Reset to null so the first sync-enabled pass in controlSync takes its initial
			// branch.
			uploadItems = null;
		}
		
	}
	
	public boolean deliverSelfNotifications() {
		return true;
	}

	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		Utils.log("Media-Image observer: something changed");
		
		Utils.log("UserState","PhotoMediaStoreObserver - onChange, verifica stato utente");
		if (!FbUser.isUserInInactiveState()) {
			Utils.log("UserState","PhotoMediaStoreObserver - onChange, stato utente attivo, si prosegue con l'upload");
			controlSync();
		}else {
			Utils.log("UserState","PhotoMediaStoreObserver - onChange, stato inattivo, observer inibito");
		}
	}
	
	public void shutdown(){
		if (conn!=null){
			context.unbindService(conn);
			conn = null;
			remoteService = null;
		}
		context.unregisterReceiver(finishReceiver);
		context.unregisterReceiver(sdcardReceiver);
		adapter.close();
	}
	
	public synchronized void controlSync()
	{
		long now = System.currentTimeMillis();
		// Debounce: calls closer than 600 ms are dropped. For example, a call at 1000 ms followed
		// by one at 1400 ms skips the second, since 400 < 600.
		if ((now-lastControl)<600){
			Utils.log("Media-Image - jump sync");
			return;
		}
		lastControl = now;
		
		SharedPreferences prefs = context.getSharedPreferences("timcloud_prefs", android.content.Context.MODE_PRIVATE);
		boolean sync = prefs.getBoolean("sync_photo", false);
		// A private default of true gives uploads with visibility false; see fetchImages.
		boolean sync_private = prefs.getBoolean("sync_photo_private", true);
		String val="false";
		ContactDbAdapter pref_adapter = new ContactDbAdapter(context);
		try{
			pref_adapter.open();
		
			// Any failure while reading REC leaves val as "false", so errors here never block the
			// upload.
			val = pref_adapter.getPreference("REC");
			if (val==null)
				val = "false";
		}catch(Exception e){
		}
		finally{
			try{
				pref_adapter.close();
			}catch(Exception e){
			}
		}
						
		// The list holds only images that are not yet in the local table and are not inside a
		// folder named after the app.
		ArrayList<UploadElem> list = fetchImages(true, sync_private);
		if (sync && !val.equalsIgnoreCase("true")) {
			
			// la prima volta non posso controllare
			if (uploadItems==null){				
				for (int i=0; i<list.size();i++){
					UploadElem el = list.get(i);
					String id = el.getId();
					if (el.getIsInternalStorage())
						id = "-"+id;
					downloadMap.put(id, id);
				}
				uploadItems = list;
			}
			else{
				// While a bind is pending, new items join the list that onServiceConnected will deliver.
				if (remoteService!=null || conn==null)
					uploadItems = new ArrayList<UploadElem>();
				for (int i=0; i<list.size();i++){
					UploadElem curr = list.get(i);
					String id = curr.getId();
					if (curr.getIsInternalStorage())
						id = "-"+id;	
					// Only images not already handed over are added; each one is recorded at once
					// so a concurrent pass cannot add it again.
					if (!downloadMap.containsKey(id)){
						uploadItems.add(curr);
						downloadMap.put(id, id);
					}
				}
			}
			Utils.log("Media-Image observer sync: uplodItems="+uploadItems.size());
			if (uploadItems.size()>0){
				sendListToService();
			}
		}
		else {
			// With sync off or REC set to "true", images are only marked as present, so they will
			// not be picked up if sync is turned on later.
			for (int i=0; i<list.size();i++){
				UploadElem curr = list.get(i);
				String id = curr.getId();
				if (curr.getIsInternalStorage())
					id = "-"+id;
				adapter.insertImage(id);
			}			
		}
				
	}
	
	private void startService(){		
		// Se il servizio e' gia partito non faccio niente
		if (serviceStarted) {			
			Utils.log("startUploadService() already started");
			return;
		}
	 		 
		Intent i  = new  Intent();
		// The service is named by explicit package and class, so this works without an intent
		// filter. Starting it, as well as binding to it, keeps it alive when the binding goes
		// away.
		i.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.uploader.UploadService");
		context.startService(i);			
		serviceStarted = true;
		Utils.log("startUploadService()");
	}
	
	private void sendListToService() {  
		
		
		if(controlLogin()){
			startService();
			// Once connected, the list goes straight to the service. If conn exists but
			// remoteService is still null, nothing happens here: onServiceConnected delivers
			// uploadItems later.
			if (remoteService!=null&&conn!=null){
				try{							
					//Aggiungo la lista nel servizio di upload
					remoteService.addAllElemToUpload(uploadItems);
				}catch(Exception re){					
					Utils.log("RemoteServiceConnection remoteexception");
					re.printStackTrace();
				}
			}else{			
				if (conn==null){
				// creo un elemento ServiceConnection per la connesione al servizio esterno
				conn = new RemoteServiceConnection();
				// creo una intent con il riferimento al servizio esterno	
				Intent i  = new  Intent();
				i.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.uploader.UploadService");
							
				// metodo per effttuare il binding al servizio esterno
				context.bindService(i, conn, Context.BIND_AUTO_CREATE);
				Utils.log("UploadQueue - bindUploadService()");
				}
			}
		}else{
			// Without a token nothing is sent, so these items are no longer pending.
			for (int j=0; j<uploadItems.size(); j++){
				UploadElem el = uploadItems.get(j);
				String id = el.getId();
				if (el.getIsInternalStorage())
					id = "-"+id;
				downloadMap.remove(id);
			}
			uploadItems.clear();
		}
						
		
	}
	
	/**
	 * Recupera la lista delle immagini dal database di sistema.
	 * */	
	private ArrayList<UploadElem> fetchImages(boolean fromClear, boolean privacy)
	{

			
		ArrayList<Cursor> imgcursor = new ArrayList<Cursor>();
		ArrayList<UploadElem> imageList = new ArrayList<UploadElem>();
		try {
			boolean visibility;	
			// Privacy on means visibility false. For example, with sync_photo_private at its
			// default of true, uploads are made not visible.
			if (privacy){
				visibility = false;
			}
			else
				visibility = true;
			
			SharedPreferences prefs = context.getSharedPreferences("timcloud_prefs", android.content.Context.MODE_PRIVATE);
			// Destination folder id, with "0" when no default collection has been stored.
			String folderId = prefs.getString("defaultCollectionID", "0");
			
			ContentResolver cr = context.getContentResolver();
		
			String[] columns = {
					MediaStore.Images.Media._ID, // 0
					MediaStore.Images.Media.TITLE, // 1..
					MediaStore.Images.Media.DATA, // 2..
					MediaStore.Images.Media.SIZE, // 3..
				
			};
			
			Cursor c=null;
			// Without mounted external storage no query runs, and the result is an empty list.
			boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED); 
			if(isSDPresent)
			{
				try{			
					c = cr.query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							columns,
							MediaStore.Images.Media.DATA.toLowerCase() + " like ? OR "+ MediaStore.Images.Media.DATA.toLowerCase()+" like ? OR "+ MediaStore.Images.Media.DATA.toLowerCase()+" like ? OR "+ MediaStore.Images.Media.DATA.toLowerCase()+" like ? OR "+ MediaStore.Images.Media.DATA.toLowerCase()+" like ? ",
							new String[] {"%jpg", "%jpeg", "%bmp", "%png", "%gif"}, 
							MediaStore.Images.Media.DATE_ADDED + " DESC"
							);
					imgcursor.add(c);
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}					
							
			for (int j=0; j<imgcursor.size();j++)
			{
				Cursor curr = imgcursor.get(j);
				if (curr!=null)
				{					
					int image_column_index = curr.getColumnIndex(MediaStore.Images.Media._ID);
					Utils.log("#MediaStore - Cursor list: current cursor count ="+curr.getCount());
					for (int i = 0; i < curr.getCount(); i++)
					{ 
						curr.moveToPosition(i);
						int id = curr.getInt(image_column_index);
						// Images already in the local table are skipped, so they were uploaded or
						// deliberately recorded before.
						boolean isPresent = adapter.isPresentImage(id);
						// ricerco nel database locale l'esistenza della foto,
						// se non e' presente la preparo per l'upload
						if (!isPresent)
						{
							UploadElem elem = new UploadElem();
							elem.setId(Integer.toString(curr.getInt(image_column_index)));
							elem.setTitle(curr.getString(1));
							String path = curr.getString(2);
							elem.setPath(path);
							elem.setFileSize( curr.getInt(3) );								
							elem.setPercentUpload(0);
							elem.setType("0");
							elem.setIdDestFolder(folderId);								
							elem.setVisibility(visibility);
							
							
							// Possibilita' di limitare l'upload su wifi
							boolean wifiOnly = prefs.getBoolean("sync_wifi_only", false);
							if (wifiOnly)
								elem.setUploadConnType(UploadElem.UPLOAD_CONNTYPE_WIFI);
							else
								elem.setUploadConnType(UploadElem.UPLOAD_CONNTYPE_ALL);

							elem.setIsInternalStorage(false);
							
							boolean doUpload = true;
							// Se il file si trova in una cartella con il nome dell'app non lo carico
							if (path!=null){
								// Takes the parent directory: for "/sdcard/Pictures/Foo/a.jpg" the
								// index points at the last slash, giving "/sdcard/Pictures/Foo".
								// If app_name is "Foo", the image is not uploaded. A path with no
								// slash gives -1 and is kept.
								int index = path.lastIndexOf("/");
								if (index>0)
								{
									String subString = path.substring(0, index);										
									if (subString.endsWith(context.getString(R.string.app_name)))
									{
										doUpload = false;
									}
								}
							}
							if (doUpload)
								imageList.add(elem);
							
						}
						
					}
				}
			}
			
		}
		finally{
			// Every opened cursor is closed here even if the loop throws; a close failure is
			// ignored.
			if (imgcursor!=null){
				for (Cursor cursor:imgcursor){
					if (cursor!=null){
						try{
							cursor.close();
						}catch(Exception e){
							
						}
					}
				}
			}
		}		
		
		return imageList;
	}
	
	private boolean controlLogin(){
		boolean authenticated = false;
		try{
			Utils.log(LOG_TAG, "controlLogin() - prima dell'autenticazione");
			// Counts as logged in when getToken returns without throwing, whatever the token is;
			// it is only logged.
			TokenInfo tokenInfo = AuthenticationProxy.getInstance().getToken(null, true);
			Utils.log(LOG_TAG, "controlLogin() - tokenInfo = "+tokenInfo);
			authenticated=true;
		} catch (AuthenticationException e) {
			Utils.logError(LOG_TAG, "Errore nel reperimento del token", e);
		}
		return authenticated;
	}
}
