/*
 * Shows and controls the background upload queue. The activity starts and binds the upload
 * service; once connected, it posts creation of a QueueAdapter and a one-second timer that pulls
 * the pending and uploaded lists through UploadQueueCache. The list is laid out as three
 * import-progress rows (photo, video, music), read from ImportDbAdapter preferences, then pending
 * elements, a separator row, then uploaded elements. Row icons, row taps, dialogs and the options
 * menu send cancel, retry and requeue calls to the service by row index. Back and cancel-all can
 * stop the service and finish the activity.
 */
package it.ixdevex.timcloud;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.android.actionbarcompat.ActionBarActivity;

import it.ixdevex.timcloud.mediaimport.ImportDbAdapter;
import it.ixdevex.timcloud.uploader.IUploadService;
import it.ixdevex.timcloud.uploader.UploadElem;
import it.ixdevex.timcloud.uploader.UploadService;
import it.ixdevex.timcloud.uploader.memorymanagement.TimCloudBitmapFactory;
import it.ixdevex.timcloud.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Call order matters here: onCreate starts and binds the service, the connection callback builds
 * the adapter and the refresh timer, and onDestroy stops the timer before unbinding.
 */
public class UploadQueue extends ActionBarActivity {

	private static final String LOG_TAG = "UploadQueue";

    /**
     * Created on the main thread only after the service connects, so it is null until then;
     * refreshData checks for null before notifying it.
     */
    private QueueAdapter queueAdapter;
	private ListView uploadList;
	private LinearLayout textEmpty;
	private boolean visibleImportFoto;
	private boolean visibleImportVideo;
	private boolean visibleImportMusic;	
	/**
	 * Filled by initialize with the elements passed in the launching intent, each one stamped with
	 * the destination folder id and visibility flag.
	 */
	private ArrayList<UploadElem> uploadItems = new ArrayList<UploadElem>();
	/**
	 * Created in onCreate before the bind request, so both the connection callback and the timer
	 * can call refreshData on it.
	 */
	private UploadQueueCache uploadQueueCache;
	/**
	 * True while the list is being touch-scrolled or flung; the timer skips its refresh during
	 * that time, so rows are not rebuilt under the user's finger.
	 */
	private boolean listInScroll = false;
	
	/**
	 * Handler and runnable of the one-second refresh loop. onDestroy removes the pending callback
	 * and nulls the handler, which also stops the runnable from posting itself again.
	 */
	private Handler handlerRefreshList;
	private Runnable timerRefreshList;
	
	// Upload service
	private IUploadService remoteService;	
	/**
	 * Non-null once a bind has been requested: bindService without force returns early while it is
	 * set, and releaseService unbinds only when it is set. The remoteService field above stays
	 * null until onServiceConnected runs, and again after a disconnect.
	 */
	private RemoteServiceConnection conn = null;
	/**
	 * Keeps startService from sending repeated start requests, and lets stopService act only after
	 * this activity has started the service.
	 */
	private boolean serviceStarted = false;
	/**
	 * Elements taken from the launching intent's extras; stays null when the activity is opened
	 * from the notification.
	 */
	private ArrayList<Parcelable> uploadSelected;
	private boolean fromNotification;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_queue);

        // A launch from the notification only reopens the existing queue, so the extras describing
        // new uploads are read only for other launches.
        fromNotification = getIntent().getBooleanExtra("isFromNotification", false);

		Utils.log(LOG_TAG, "UploadQueue - onCreate- fromNotification = " + fromNotification);
        if (!fromNotification) {
	        // The int extra is turned into a string for initialize; a missing extra becomes "0".
	        String type = Integer.toString(getIntent().getIntExtra("tipo", 0));
			String folder = getIntent().getStringExtra("folder");
			String idfolder = getIntent().getStringExtra("idfolder");
			boolean visibility = getIntent().getBooleanExtra("visibility", false);
			// Must be assigned before initialize runs, because initialize iterates this list.
			uploadSelected = getIntent().getParcelableArrayListExtra("uploadElems");
	        
			initialize(type, idfolder, folder, visibility);
        }
        
		uploadList = (ListView)findViewById(R.id.uploadlist);
		textEmpty = (LinearLayout)findViewById(R.id.uploadListEmpty);
		// Start with the list shown; getCount switches to the empty layout once the queue, the
		// uploaded list and all imports are empty or finished.
		uploadList.setVisibility(View.VISIBLE);
		textEmpty.setVisibility(View.GONE);
		uploadList.setOnScrollListener(new AbsListView.OnScrollListener() {
	
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) 
            { 
            	// Any non-idle state, whether touch scrolling or fling, counts as scrolling and
            	// pauses the timer's refresh.
            	if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
	            	listInScroll = false;
            	else 
            		listInScroll = true;
            } 

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, 
                    int visibleItemCount, int totalItemCount) 
            { 
            } 
        });

		// Created before startService and bindService, because the connection callback calls
		// refreshData on it.
		uploadQueueCache = new UploadQueueCache();
		
		// Starting before binding means the service stays running after this activity unbinds in
		// onDestroy, until stopService is called; a bind alone would tie its life to the binding.
		startService();
		bindService();
	}
	
	@Override 
    protected void onPostCreate(Bundle savedInstanceState) {
		Utils.log("UploadQueue: onPostCreate");
    	super.onPostCreate(savedInstanceState); 
    	// The queue screen shows no home button in the action bar.
    	getActionBarHelper().setHomeButtonVisible(false); 
    }
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    
		Utils.log("UploadQueue: onDestroy");
	    
	    // The timer is stopped before the service is released, so no refresh call reaches a
	    // connection that has just been unbound.
	    if (handlerRefreshList != null) {
	    	handlerRefreshList.removeCallbacks(timerRefreshList);
	    	handlerRefreshList = null;
	    }

        // Unbinds only; the service keeps running because it was also started.
        releaseService();

        if (uploadItems != null) {
			uploadItems.clear();
        }
        
        if(uploadSelected != null)
        {
        	uploadSelected.clear();
        }
	    uploadList = null;
	    // Only a request to the VM; collection is not guaranteed.
	    System.gc(); 
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
    
	@Override
	protected void onPause() {
		super.onPause();
	}

	private void startService() {
		if (serviceStarted) {
			Utils.log("startUploadService() already started");
			return;
		}
		Intent i = new Intent();
		// The service is addressed by explicit package and class name; stopService and bindService
		// use the same component.
		i.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.uploader.UploadService");
		this.startService(i);
		serviceStarted = true;
		Utils.log("startUploadService()");
	}
	
	private void stopService() {

		if (serviceStarted) {
			Intent i = new Intent();
			i.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.uploader.UploadService");
			this.stopService(i);
			serviceStarted = false;
			Utils.log("stopUploadService()");
			
			// The service's notification is cleared only here, when this activity stops a service
			// it started.
			NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
			
			// NotificationManager.cancel removes only a notification posted under this same id.
			final int PUSH_NOTIF_ID = 10003;
			notificationManager.cancel(PUSH_NOTIF_ID);
		}
	}
	
	private void bindService() {
		bindService(false);
	}

	private void bindService(boolean forceBind) {
		// Without force, an existing connection object means a bind is already requested, so a
		// second bind is skipped; refreshData forces a new one after a failed call.
		if (!forceBind && conn != null)
			return;
		// Cleared so that no refresh or menu check uses the old binder before onServiceConnected
		// delivers the new one.
		remoteService = null;
		conn = new RemoteServiceConnection();
		Intent i = new Intent();
		i.setClassName("it.ixdevex.timcloud", "it.ixdevex.timcloud.uploader.UploadService");   
		// BIND_AUTO_CREATE creates the service if it is not running yet.
		this.bindService(i, conn, Context.BIND_AUTO_CREATE);
		Utils.log("UploadQueue - bindUploadService()");
	}

	private void releaseService() {
		if (conn != null) {
			// Unbinding uses the same connection object passed to bindService; conn is then
			// nulled, so a second call does nothing.
			this.unbindService(conn);
			conn = null;
			Utils.log("UploadQueue - releaseUploadService()");
		}
	}

	/**
	 * Receives the binder for the upload service and, once it arrives, wires the adapter and timer
	 * into the list.
	 */
	class RemoteServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName className, IBinder boundService) {
        	// Wraps the binder in the AIDL interface; every later queue query and command goes
        	// through this proxy.
        	remoteService = IUploadService.Stub.asInterface(boundService);
			Utils.log("onServiceUploadConnected()");
			try {
			
				// Call h.post() because in this case the adapter could be called before the view is created 
			    Handler h = new Handler(getMainLooper());
			    
			    // Adapter creation, list attachment and timer start run together in one posted
			    // runnable on the main looper, so they happen after the current view setup
			    // finishes.
			    Runnable r = new Runnable() {
					public void run(){
						queueAdapter = new QueueAdapter(UploadQueue.this);
						uploadList.setAdapter(queueAdapter);
						
						// Fa partire il timer per l'aggiornamento della lista
						startTimer();
					}
			    };
			    // Only queues the runnable, so the refreshData call just below can fill the cache
			    // before the adapter exists; refreshData then skips the notify.
			    h.post(r);
			    
				// Fills the cache right away, so the first adapter pass sees real counts instead
				// of zeros.
				uploadQueueCache.refreshData();
				
			} catch (Exception re) {
			    Utils.logError("RemoteServiceConnection remoteexception", re);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// With the interface nulled, refreshData, checkElemFailed and the menu actions
			// silently do nothing until a new connection arrives.
			remoteService = null;
			Utils.log("onServiceUploadDisconnected");
		}
	}
	
	
    /**
     * Gestisce la visibilita' del layout "lista vuota"
     */
	public void setEmptyList() {
		// Called from getCount when there is nothing to show, so the switch happens during a list
		// layout pass.
		textEmpty.setVisibility(View.VISIBLE);
		uploadList.setVisibility(View.GONE);
	}
    
    /**
     * Aggiorna i dati contenuti nella lista
     */
	private void startTimer() {
		Utils.log("Uploadqueue startTimer start");

		// A Handler created without a looper binds to the calling thread's looper; startTimer is
		// called from the runnable posted to the main looper, so each refresh runs on the main
		// thread.
		handlerRefreshList = new Handler();
		timerRefreshList = new Runnable() {
			public void run() {
				// Skips the pull while scrolling or after onDestroy has nulled the list, but still
				// reschedules below, so refreshing resumes once scrolling stops.
				if (!listInScroll && uploadList != null && uploadQueueCache != null) {
					uploadQueueCache.refreshData();
				}
				// The loop continues only while the handler field is non-null; onDestroy nulls it,
				// ending the cycle after at most one more run.
				if (handlerRefreshList != null)
					handlerRefreshList.postDelayed(this, 1000);
			}
		};
		// The first run happens as soon as the main thread is free; every later run comes 1000 ms
		// after the previous one.
		handlerRefreshList.post(timerRefreshList);
	}


	/**
	 * Aggiunge i contenuti al processo di upload
	 * @param tipo		Tipo di file da caricare
	 * @param idfolder	Cartella di destinazione
	 * @param folder	Cartella di destinazione
	 * @param visibility Visibilita' del contenuto
	 */
    public void initialize(String tipo, String idfolder, String folder, boolean visibility) {

    	// Each element from the intent gets the destination folder id and visibility before being
    	// added to uploadItems; an empty extra list adds nothing.
    	for(int j=0;j<uploadSelected.size();j++)
		{
    		UploadElem elem = (UploadElem) uploadSelected.get(j);
    		elem.setIdDestFolder(idfolder);
    		elem.setVisibility(visibility);
    		uploadItems.add(elem);
		}
    }
	
    /**
     * Holds the last pending and uploaded lists fetched from the service, which the adapter reads
     * by position.
     */
    private class UploadQueueCache {
    	
		/**
		 * Read by the adapter; replaced only inside the runOnUiThread runnable in refreshData, so
		 * the adapter never sees them change in the middle of a layout pass on the main thread.
		 */
		private List<UploadElem> mUploadElemList;
		private List<UploadElem> mUploadedElemList;
		
        /**
         * Staging fields for the fetch; the runnable reads them when it runs, so it publishes
         * whatever was fetched last.
         */
        private List<UploadElem> vUploadElemList = null;
        private List<UploadElem> vUploadedElemList = null;
	    
	    public UploadQueueCache() { 
	    }
	    
	    public int getUploadTotElem() {
			// Null-safe counts: before the first successful fetch both report 0, so getCount gives
			// only the three import rows.
			return mUploadElemList != null ? mUploadElemList.size() : 0;
	    }

	    public int getUploadedTotElem() {
			return mUploadedElemList != null ? mUploadedElemList.size() : 0;
	    }
	    
	    public UploadElem getUploadElem(int position) {
	    	// No null check: callers must stay within the counts above, as getItem does.
	    	return mUploadElemList.get(position);
	    }

	    public UploadElem getUploadedElem(int position) {
	    	return mUploadedElemList.get(position);
	    }

	    private void setUploadElemList(List<UploadElem> uploadElemList) {
	    	this.mUploadElemList = uploadElemList;
	    }
	    
	    private void setUploadedElemList(List<UploadElem> uploadedElemList) {
	    	this.mUploadedElemList = uploadedElemList;
	    }
	    
	    /**
	     * Pulls both lists over the binder and then publishes them on the UI thread. It does
	     * nothing while no service is connected.
	     */
	    private void refreshData() { 	
			if(remoteService!=null)
			{
				try {
					// Two separate calls, so an element that finishes between them can appear in
					// both lists or in neither for one cycle.
					vUploadElemList = remoteService.getElemToUpload();
					vUploadedElemList = remoteService.getElemUploaded();
				} catch (Exception re) {
					Utils.log(LOG_TAG, "refreshData() - Exception!! Force rebind");
					// On a failed call the lists keep their previous values, a fresh bind is
					// forced, and the publish step below still runs with those older lists.
					bindService(true);
				}

				// runOnUiThread runs at once when already on the main thread, as it is from the
				// timer and from onServiceConnected.
				runOnUiThread(new Runnable() {  
					public void run() {
						setUploadElemList(vUploadElemList);
						setUploadedElemList(vUploadedElemList);
						if (queueAdapter != null) {
							queueAdapter.notifyDataSetChanged();
						}
					}  
				});       	
			}
	    }
    }    

	// START View Holder pattern	
	public static class ViewHolder {
		TextView uploadConnType;
		ImageView imageview;
		ImageView image3G;
		ImageView imageWiFi;
		ImageView imagePrivacy;
		ImageView actionIcon;
		TextView fileName;
		TextView filesize;
		TextView uploadedStatus;
		TextView destFolder;
		TextView visibility;
		TextView textProgress;
		ProgressBar progress;
		ProgressBar progresserror;
		LinearLayout row;
	}
	// END View Holder pattern


	// START Custom Adapter per l'upload su singola riga
	public class QueueAdapter extends BaseAdapter {

		/**
		 * Fixed list positions of the photo, video and music import rows; getItem returns these
		 * same ints as the row item.
		 */
		private static final int PHOTO_IMPORT_UPLOAD = 0;
		private static final int VIDEO_IMPORT_UPLOAD = 1;
		private static final int AUDIO_IMPORT_UPLOAD = 2;
		/**
		 * Number of import rows placed before the upload elements; every element row index is
		 * shifted by this, which is the pos-3 used in the service calls.
		 */
		private static final int IMPORT_UPLOAD_LIST_ROWS = 3;
        
        /**
         * Per-type thumbnail caches keyed by storage prefix plus media id, so each cover is
         * decoded and framed only once for the life of this adapter.
         */
        private HashMap<String, Bitmap> coverPhotoImages = new HashMap<String, Bitmap>();
        private HashMap<String, Bitmap> coverVideoImages = new HashMap<String, Bitmap>();
        private HashMap<String, Bitmap> coverAudioImages = new HashMap<String, Bitmap>();
		private Cursor imagecursor;
		private boolean cursorMenaged = false;
	    /**
	     * The owning activity, kept so getCount can call setEmptyList on it.
	     */
	    private UploadQueue context;
	    private LayoutInflater mInflater;

		public QueueAdapter(UploadQueue context) {
			super();
			this.context = context;
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);       
		}

		/**
		 * Row count equals the three import rows plus the pending elements, plus the uploaded
		 * elements and one separator row when anything has been uploaded. For example, 2 pending
		 * and 3 uploaded give 2+3+1+3 = 9 rows: 0-2 import, 3-4 pending, 5 separator, 6-8
		 * uploaded.
		 */
		public int getCount() {
			int totUpload = uploadQueueCache.getUploadTotElem();
			int totUploaded = uploadQueueCache.getUploadedTotElem();

			int uploadImportState = 0;
			int totUploadImportCount = 0;
			int uploadImportCount = 0;
			boolean importEnded = false;

			// Opened read-only on each count request and closed before returning, so import
			// progress is re-read on every refresh.
			ImportDbAdapter db_prefs = new ImportDbAdapter(getApplicationContext());
			db_prefs.openReadOnly();

			// Gestisce le importazioni
			uploadImportState = Integer.valueOf(db_prefs.getPreference("foto_import_state", "0")).intValue();
			int state_video = Integer.valueOf(db_prefs.getPreference("video_import_state", "0")).intValue();
			int state_music = Integer.valueOf(db_prefs.getPreference("music_import_state", "0")).intValue();
			totUploadImportCount = Integer.valueOf(db_prefs.getPreference("foto_total_count", "0")).intValue();
			uploadImportCount = Integer.valueOf(db_prefs.getPreference("video_total_count", "0")).intValue();
			int musicUploadImportCount = Integer.valueOf(db_prefs.getPreference("music_total_count", "0")).intValue();
			// Imports count as ended when each type is either in state 2 or has a total of 0; for
			// example, photo state 1 with 40 files keeps importEnded false.
			if ((uploadImportState == 2 || totUploadImportCount == 0) && (state_video == 2 || uploadImportCount == 0) && (state_music == 2 || musicUploadImportCount == 0)) {
					importEnded = true;
			}

			// When everything is empty the empty layout is shown, yet the count still includes the
			// three import rows; the list view is simply hidden.
			if (totUpload == 0 && importEnded && totUploaded == 0) {	
				context.setEmptyList();
			} else if (totUploaded > 0) {
				// Separatore tra i file da caricare e i file consegnati
				totUpload = totUpload + totUploaded + 1;
			}
			db_prefs.close();
			// Always at least 3, because the import rows are counted even when they render hidden.
			return totUpload + IMPORT_UPLOAD_LIST_ROWS;
		}

		public Object getItem(int position) {
			// Maps a position to its item: an Integer for rows 0-2, a pending UploadElem, null for
			// the separator at 3+totUpload, otherwise an uploaded UploadElem. With 2 pending
			// items, position 5 is the separator and position 7 maps to uploaded index 7-3-2-1 =
			// 1.
			int totUpload = uploadQueueCache.getUploadTotElem();
			// IMPORT UPLOAD ROWS

			if(position==PHOTO_IMPORT_UPLOAD)
				return PHOTO_IMPORT_UPLOAD;
			else if(position==VIDEO_IMPORT_UPLOAD)
				return VIDEO_IMPORT_UPLOAD;
			else if(position==AUDIO_IMPORT_UPLOAD)
				return AUDIO_IMPORT_UPLOAD;
			else if ((position-3) < totUpload)
				return uploadQueueCache.getUploadElem(position-3);
			else if ((position-3) == totUpload)
				return null;
			else
				return uploadQueueCache.getUploadedElem(position-3-totUpload-1);

		}

		/**
		 * Ids are offset by the import rows, so the import rows get -3 to -1 and the first pending
		 * element gets 0.
		 */
		public long getItemId(int position) {
			return position-3;
		}

		public View getView(final int pos, View convertView, ViewGroup parent) {
			View ret = convertView;

			int totUpload = uploadQueueCache.getUploadTotElem();
			// True for the separator and the uploaded rows; the import rows and pending rows have
			// pos-3 below totUpload.
			final boolean isRecentField = pos-3 < totUpload ? false : true;

			ViewHolder holder;

			// START View Holder pattern
			if ((convertView != null) && (convertView.getTag() instanceof ViewHolder)) {
				// A recycled separator row carries no ViewHolder tag, so it fails this check and a
				// fresh row is inflated instead.
				holder = (ViewHolder) convertView.getTag();
			} else {
				// Inflated without a parent, so the row's root layout params come from the view's
				// defaults rather than from the list.
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.upload_queue_item, null);
				holder.imageview = (ImageView) convertView.findViewById(R.id.thumbimage);
				holder.fileName = (TextView) convertView.findViewById(R.id.filename);
				holder.filesize = (TextView) convertView.findViewById(R.id.filesize);			
				holder.actionIcon = (ImageView) convertView.findViewById(R.id.actionIcon);
				holder.imagePrivacy = (ImageView) convertView.findViewById(R.id.imagePrivacy);
				holder.image3G = (ImageView) convertView.findViewById(R.id.image3G);
				holder.imageWiFi = (ImageView) convertView.findViewById(R.id.imageWiFi);
				holder.progress = (ProgressBar) convertView.findViewById(R.id.progressbar);
				holder.progresserror = (ProgressBar) convertView.findViewById(R.id.progressbarerror);
				holder.row = (LinearLayout) convertView.findViewById(R.id.upload_row);
				convertView.setTag(holder);
			}
			// END View Holder pattern

			// Separatore tra i file da caricare e i file gia' caricati
			if (getItem(pos) == null) {
				// The separator replaces the inflated row with a plain TextView with no tag; the
				// holder filled above is then discarded.
				convertView = new TextView(getApplicationContext());
				((TextView) convertView).setText("   RECENTI");
				((TextView) convertView).setTextColor(Color.WHITE);
			}

			else if (getItem(pos) instanceof Integer)
			{
				// Unboxes 0, 1 or 2, the import type that is also passed to cancelImportUpload.
				int type = (Integer)getItem(pos);
				boolean state = false;

				// Import rows always use the normal bar and hide the error bar, even when the row
				// is reused from a failed element.
				holder.progress.setVisibility(View.VISIBLE);
				holder.progresserror.setVisibility(View.GONE);
				ImportDbAdapter db_prefs = new ImportDbAdapter(getApplicationContext());
				db_prefs.openReadOnly();
				
				if(type==PHOTO_IMPORT_UPLOAD)
				{
					// Only state 1 shows the row with its counters; any other value hides its
					// content below.
					state = Integer.valueOf(db_prefs.getPreference("foto_import_state", "0")).intValue() == 1;
					if(state)
					{
						int tot = Integer.valueOf(db_prefs.getPreference("foto_total_count", "0")).intValue() ;
						int idx = Integer.valueOf(db_prefs.getPreference("foto_upload_count", "0")).intValue() ;
						holder.fileName.setText(getResources().getString(R.string.uploadmulti_import_foto));
						holder.imageview.setImageDrawable(getResources().getDrawable(R.drawable.upload_coda_foto));
						holder.filesize.setText(getResources().getString(R.string.uploadmulti_import_num_upload, idx, tot));
						if(tot != 0) {
							// Integer percentage of imported files, e.g. 7 of 20 gives 700/20 =
							// 35; the tot check avoids division by zero.
							holder.progress.setProgress(idx*100/tot);
							holder.progresserror.setProgress(idx*100/tot);
						}
					}
					ViewGroup vg = (ViewGroup) convertView;
					// Hides the row's first child rather than the row itself, so an inactive
					// import keeps a list slot but shows no content.
					vg.getChildAt(0).setVisibility(state ?View.VISIBLE:View.GONE);
				}
				else if(type==VIDEO_IMPORT_UPLOAD)
				{
					state = Integer.valueOf(db_prefs.getPreference("video_import_state", "0")).intValue() == 1;
					if(state){
						int tot = Integer.valueOf(db_prefs.getPreference("video_total_count", "0")).intValue() ;
						int idx = Integer.valueOf(db_prefs.getPreference("video_upload_count", "0")).intValue() ;
						holder.fileName.setText(getResources().getString(R.string.uploadmulti_import_video));
						holder.imageview.setImageDrawable(getResources().getDrawable(R.drawable.upload_coda_foto));
						holder.filesize.setText(getResources().getString(R.string.uploadmulti_import_num_upload, idx, tot));
						if(tot != 0) {
							holder.progress.setProgress(idx*100/tot);
							holder.progresserror.setProgress(idx*100/tot);
						}
					}
					ViewGroup vg = (ViewGroup)convertView;
					vg.getChildAt(0).setVisibility(state ?View.VISIBLE:View.GONE);
				}
				else if(type==AUDIO_IMPORT_UPLOAD)
				{
					state = Integer.valueOf(db_prefs.getPreference("music_import_state", "0")).intValue() == 1;
					if(state){
						int tot = Integer.valueOf(db_prefs.getPreference("music_total_count", "0")).intValue() ;
						int idx = Integer.valueOf(db_prefs.getPreference("music_upload_count", "0")).intValue() ;
						holder.fileName.setText(getResources().getString(R.string.uploadmulti_import_music));
						holder.imageview.setImageDrawable(getResources().getDrawable(R.drawable.upload_coda_foto));
						holder.filesize.setText(getResources().getString(R.string.uploadmulti_import_num_upload, idx, tot));
						if(tot != 0) {
							holder.progress.setProgress(idx*100/tot);
							holder.progresserror.setProgress(idx*100/tot);
						}
					}
					ViewGroup vg = (ViewGroup) convertView;
					vg.getChildAt(0).setVisibility(state?View.VISIBLE:View.GONE);
				}
				// Closed after all three branches so the preferences connection is not kept
				// between rows.
				db_prefs.close();

				holder.actionIcon.setVisibility(View.VISIBLE);
				// The icon is shown for every import row, including hidden inactive ones; the
				// listener captures this row's import type.
				holder.actionIcon.setOnClickListener(new View.OnClickListener() {
					public void onClick(final View v) {
						// Dialog box - Annulla Upload
						AlertDialog.Builder builder = new AlertDialog.Builder(UploadQueue.this);
								builder.setTitle("Attenzione")
							       .setMessage(getResources().getString(R.string.uploadmulti_upload_cancel))
							       .setCancelable(true)
							       .setNegativeButton("No", new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int id) {
							                dialog.cancel();
							           }
							       })
							       .setPositiveButton("Si", new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int id) {
							                dialog.cancel();
							                try {
							    				// Asks the service to cancel this import type, then
							    				// redraws the visible rows; the new counters arrive
							    				// on a later timer refresh.
							    				remoteService.cancelImportUpload(type);
							    				uploadList.invalidateViews();
							    			} catch (Exception re) {
							    				Utils.log("UploadQueue remoteservice cancelImportUpload RemoteException");
							    				re.printStackTrace();
							    			}
							           }
							       });
								AlertDialog alert = builder.create();
								alert.show();
					}
				});

			} else if (getItem(pos) instanceof UploadElem) {
				// Pending or uploaded element; captured as final for the icon and row listeners
				// below.
				final UploadElem item = (UploadElem) getItem(pos);

				ViewGroup vg = (ViewGroup) convertView;
				// Re-shows the first child, which an import row may have hidden before this view
				// was recycled.
				vg.getChildAt(0).setVisibility(View.VISIBLE);


				if (item != null && item.getType().equals("0")) {
					// The "int_"/"ext_" prefix keeps equal media ids from internal and external
					// storage from sharing a cache entry.
					Bitmap coverStored = coverPhotoImages.get((item.getIsInternalStorage() ? "int_" : "ext_") + item.getId());
					if (coverStored != null) //reperita precedentemente
					{
						holder.imageview.setImageBitmap(coverStored);
					} 
					else {//immagine non ancora reperita
						try
						{
							// The id must parse as an int; a parse or decode failure lands in the
							// catch and leaves the image empty without caching anything.
							Bitmap cover = Utils.getThumbnailForImageIdByScaling(UploadQueue.this, Integer.parseInt(item.getId()), item.getIsInternalStorage());
							final Bitmap finalCover = resizeCover(cover);
							holder.imageview.setImageBitmap(finalCover);
							coverPhotoImages.put((item.getIsInternalStorage() ? "int_" : "ext_") + item.getId(), finalCover);
						}
						catch(Exception e){
							holder.imageview.setImageBitmap(null);
						}
					}
				} else if (item != null && item.getType().equals("1")) {
					Bitmap coverStored = coverVideoImages.get((item.getIsInternalStorage() ? "int_" : "ext_") + item.getId());
					if (coverStored != null)
					{
						holder.imageview.setImageBitmap(coverStored);
					} 
					else
					{
						try
						{
							// 3 = MediaStore.Video.Thumbnails.MICRO_KIND
							Bitmap cover = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), Integer.parseInt(item.getId()), 3, null);
							// The video path fetches the micro thumbnail by media id, then frames
							// and caches it the same way as photos.
							final Bitmap finalCover = resizeCover(cover);
							holder.imageview.setImageBitmap(finalCover);
							coverVideoImages.put((item.getIsInternalStorage() ? "int_" : "ext_") + item.getId(), finalCover);
						}
						catch(Exception e){
							holder.imageview.setImageBitmap(null);
						}
					}

				} else if (item != null && item.getType().equals("2")) {
					Bitmap coverStored = coverAudioImages.get((item.getIsInternalStorage() ? "int_" : "ext_") + item.getId());
					if (coverStored != null) 
					{
						holder.imageview.setImageBitmap(coverStored);
					} 
					else 
					{
						// Audio uses the album cover; when none is found the placeholder is shown
						// and nothing is cached, so the lookup is retried on the next bind.
						Bitmap coverImage = item.getCoverAlbum(UploadQueue.this.getApplicationContext(), item.getIsInternalStorage(), item.getIdCover());
						if (coverImage != null)
						{
							coverImage = resizeCover( coverImage);
							coverAudioImages.put((item.getIsInternalStorage() ? "int_" : "ext_") + item.getId(), coverImage);
							holder.imageview.setImageBitmap(coverImage);
						}
						else
							holder.imageview.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_canzone));
					}
				} 
				else {
					// Any other type value shows a generic document icon, with no cache.
					holder.imageview.setImageDrawable(getResources().getDrawable(R.drawable.doc_uploader));
				}
				holder.fileName.setText(item.getTitle());

				// Both bars get the same percentage so switching between them, when the status
				// changes, shows no jump.
				holder.progress.setProgress(item.getPercentUpload());
				holder.progresserror.setProgress(item.getPercentUpload());

				// Each status picks the size suffix text and which bar is visible; failed and
				// network-error rows show the error bar, finished rows show none.
				if (item.getStatus().equals(UploadElem.UPLOAD_STATUS_UPLOADING)) {					
					holder.filesize.setText(formatSizeMB(item.getFileSize()) + " " + getResources().getString(R.string.uploadmulti_upload_uploading));
					holder.progress.setVisibility(View.VISIBLE);
					holder.progresserror.setVisibility(View.GONE);
				} else if (item.getStatus().equals(UploadElem.UPLOAD_STATUS_FAILED)) {					
					holder.filesize.setText(formatSizeMB(item.getFileSize()) + " " + getResources().getString(R.string.uploadmulti_upload_failed));
					holder.progress.setVisibility(View.GONE);
					holder.progresserror.setVisibility(View.VISIBLE);
				} else if (item.getStatus().equals(UploadElem.UPLOAD_STATUS_NETWORK_ERROR)) {					
					holder.filesize.setText(formatSizeMB(item.getFileSize()) + " " + getResources().getString(R.string.uploadmulti_upload_failed));
					holder.progress.setVisibility(View.GONE);
					holder.progresserror.setVisibility(View.VISIBLE);
				} else if (item.getStatus().equals(UploadElem.UPLOAD_STATUS_END)) {					
					// Finished rows show the size followed by the element's last status timestamp.
					holder.filesize.setText(formatSizeMB(item.getFileSize()) + " Caricato il " + item.getLastStatusUpdate());
					holder.progress.setVisibility(View.GONE);
					holder.progresserror.setVisibility(View.GONE);
				} else if (item.getStatus().equals(UploadElem.UPLOAD_STATUS_END_MAYBE)) {					
					holder.filesize.setText(formatSizeMB(item.getFileSize()) + " " + getResources().getString(R.string.uploadmulti_unknown_result));
					holder.progress.setVisibility(View.GONE);
					holder.progresserror.setVisibility(View.GONE);
				} else if (item.getStatus().equals("INACTIVE_USER_STATE")) {					
					holder.filesize.setText(formatSizeMB(item.getFileSize()) + " " + getResources().getString(R.string.uploadmulti_upload_failed_inactive_state));
					holder.progress.setVisibility(View.GONE);
					holder.progresserror.setVisibility(View.GONE);
				} else if (item.getStatus().equals(UploadElem.UPLOAD_STATUS_FULLSTORAGE)) {
					holder.filesize.setText(formatSizeMB(item.getFileSize()) + " " + getResources().getString(R.string.uploadmulti_upload_fullstorage));
					holder.progress.setVisibility(View.VISIBLE);
					holder.progresserror.setVisibility(View.GONE);
				} else if (item.getStatus().equals(UploadElem.UPLOAD_STATUS_UNSUPPORTED)) {
					holder.filesize.setText(formatSizeMB(item.getFileSize()) + " " + getResources().getString(R.string.uploadmulti_upload_unsupported));
					holder.progress.setVisibility(View.VISIBLE);
					holder.progresserror.setVisibility(View.GONE);
				} else if (item.getStatus().equals(UploadElem.UPLOAD_STATUS_DESTFOLDER_ERROR)) {
					holder.filesize.setText(formatSizeMB(item.getFileSize()) + " " + getResources().getString(R.string.uploadmulti_upload_destfolder_error));
					holder.progress.setVisibility(View.VISIBLE);
					holder.progresserror.setVisibility(View.GONE);
				} else {					
					holder.filesize.setText(formatSizeMB(item.getFileSize()));
					holder.progress.setVisibility(View.VISIBLE);
					holder.progresserror.setVisibility(View.GONE);
				}

				// Visibilita'
				holder.imagePrivacy.setVisibility(item.getVisibility()==true?View.INVISIBLE:View.VISIBLE);
				// The mobile-data icon is shown whenever the connection type is anything but WiFi;
				// the WiFi icon is always shown.
				holder.image3G.setVisibility(!(item.getUploadConnType().equals(UploadElem.UPLOAD_CONNTYPE_WIFI)) ? View.VISIBLE : View.INVISIBLE);
				holder.imageWiFi.setVisibility(View.VISIBLE);

				// The cancel/remove icon is offered for queued or error rows, and for uploading
				// rows still below 100 percent; finished rows hide it.
				if (item.getStatus().equals(UploadElem.UPLOAD_STATUS_QUEUED) || item.getStatus().equals(UploadElem.UPLOAD_STATUS_UNSUPPORTED) || item.getStatus().equals(UploadElem.UPLOAD_STATUS_DESTFOLDER_ERROR) || item.getStatus().equals(UploadElem.UPLOAD_STATUS_NETWORK_ERROR) || item.getStatus().equals(UploadElem.UPLOAD_STATUS_FULLSTORAGE) || item.getStatus().equals(UploadElem.UPLOAD_STATUS_FAILED) || (item.getStatus().equals(UploadElem.UPLOAD_STATUS_UPLOADING) && item.getPercentUpload()<100) ) {
					holder.actionIcon.setVisibility(View.VISIBLE);
				} else {
					holder.actionIcon.setVisibility(View.GONE);
				}

				// The status is read again at tap time from the captured element, so the action
				// matches what the row last showed.
				holder.actionIcon.setOnClickListener(new View.OnClickListener() {
					public void onClick(final View v) {
						
						if (item.getStatus().equals(UploadElem.UPLOAD_STATUS_UPLOADING))
						{
							// Dialog box - Annulla Upload
							AlertDialog.Builder builder = new AlertDialog.Builder(UploadQueue.this);
							builder.setTitle("Attenzione")
							   .setMessage(getResources().getString(R.string.uploadmulti_upload_cancel))
							   .setCancelable(true)
							   .setNegativeButton("No", new DialogInterface.OnClickListener() {
							       public void onClick(DialogInterface dialog, int id) {
							            dialog.cancel();
							       }
							   })
							   .setPositiveButton("Si", new DialogInterface.OnClickListener() {
							       public void onClick(DialogInterface dialog, int id) {
							            dialog.cancel();
							            try {
											// The queued entry is cancelled only when the running
											// task was actually cancelled; false is passed as the
											// second argument here, true in the queued branch
											// below.
											boolean taskCancelled = remoteService.cancelTaskUpload(pos-3);
											if(taskCancelled)
												remoteService.cancelQueuedUpload(pos-3, false);

											uploadList.invalidateViews();
										} catch (Exception re) {
											Utils.log("UploadQueue remoteservice cancelTaskUpload RemoteException");
											re.printStackTrace();
										}
									}
								});
							AlertDialog alert = builder.create();
							alert.show();
						} else if (remoteService != null && (item.getStatus().equals(UploadElem.UPLOAD_STATUS_QUEUED) || item.getStatus().equals(UploadElem.UPLOAD_STATUS_UNSUPPORTED) || item.getStatus().equals(UploadElem.UPLOAD_STATUS_DESTFOLDER_ERROR) || item.getStatus().equals(UploadElem.UPLOAD_STATUS_NETWORK_ERROR) || item.getStatus().equals(UploadElem.UPLOAD_STATUS_FULLSTORAGE) || item.getStatus().equals(UploadElem.UPLOAD_STATUS_FAILED))) {
							try {
								// Full-storage, network-error and failed rows are first removed
								// from the failed set, then cancelled from the queue like the
								// other statuses.
								if(item.getStatus().equals(UploadElem.UPLOAD_STATUS_FULLSTORAGE)||item.getStatus().equals(UploadElem.UPLOAD_STATUS_NETWORK_ERROR)||item.getStatus().equals(UploadElem.UPLOAD_STATUS_FAILED))
								{
									remoteService.deleteFailedFromQueue(pos-3);
								}
								// Catches only RemoteException; the remoteService null check in
								// the branch condition guards the call.
								remoteService.cancelQueuedUpload(pos-3, true);
								uploadList.invalidateViews();
							} catch (RemoteException re) {
								Utils.log("UploadQueue remoteservice cancelQueuedUpload RemoteException");
								re.printStackTrace();
							}
						}
					}
				});

				// Tapping a failed row explains the failure and may offer a retry; tapping a
				// queued row asks the service to refresh.
				holder.row.setOnClickListener(new View.OnClickListener() {
					public void onClick(final View v) {

						if (item.getStatus().equals(UploadElem.UPLOAD_STATUS_FAILED)||item.getStatus().equals(UploadElem.UPLOAD_STATUS_NETWORK_ERROR)||item.getStatus().equals(UploadElem.UPLOAD_STATUS_FULLSTORAGE)) {
							String messaggio=null;
							if (item.getStatus().equals(UploadElem.UPLOAD_STATUS_FAILED))
							{
								messaggio = getString(R.string.uploadmulti_popup_failed_msg);
							}
							else if (item.getStatus().equals(UploadElem.UPLOAD_STATUS_NETWORK_ERROR))
							{
								messaggio = getString(R.string.uploadmulti_popup_network_failed_msg);
							}
							else if (item.getStatus().equals(UploadElem.UPLOAD_STATUS_FULLSTORAGE))
							{
								messaggio = getString(R.string.uploadmulti_popup_fullstorage_failed_msg);
							}
							else
							{
								messaggio = getString(R.string.uploadmulti_popup_failed_msg);
							}
							AlertDialog.Builder builder = new AlertDialog.Builder(UploadQueue.this);
							builder.setTitle(getString(R.string.uploadmulti_popup_failed_tit));
							builder.setMessage(messaggio);

							// Full-storage failures get no retry button, because retrying would
							// hit the same limit; only the cancel button is added.
							if (!item.getStatus().equals(UploadElem.UPLOAD_STATUS_FULLSTORAGE))
							{
								builder.setPositiveButton(getString(R.string.uploadmulti_popup_failed_ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										try {
											// Retry marks the element as queued before removing it
											// from the failed set; the next timer refresh shows
											// the change.
											remoteService.refreshElemStatus(pos-3, UploadElem.UPLOAD_STATUS_QUEUED);
											remoteService.deleteFailedFromQueue(pos-3);
											uploadList.invalidateViews();
										} catch (RemoteException re) {
											Utils.log("UploadQueue remoteservice refreshElemStatus() RemoteException");
											re.printStackTrace();
										}
									}
								});
							}
							builder.setNegativeButton(getString(R.string.uploadmulti_popup_failed_cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

								}
							});
							AlertDialog alert = builder.create();
							alert.show();
						}
						// Runs after the failure block as a separate check, and only when a
						// service is connected.
						if (item.getStatus().equals(UploadElem.UPLOAD_STATUS_QUEUED) && remoteService != null) {
							try {
								remoteService.refresh();
							} catch (RemoteException re) {
								Utils.log("UploadQueue remoteservice refresh() RemoteException");
								re.printStackTrace();
							}
						}
					}
				});
				
			}

			// Uploaded rows keep their bar's space but hide it; the separator row is skipped
			// because it has no holder views.
			if (getItem(pos) != null)
				holder.progress.setVisibility(isRecentField?View.INVISIBLE:View.VISIBLE);

			ret = convertView;
			return ret;
		}
	}

	// END Custom Adapter per l'upload su singola riga

	private String formatSizeMB(long size) {

		// Bytes to mebibytes. Under 1 MB the size is shown in whole KB (524288 bytes gives 512
		// KB); above 1000 MB it is shown in GB with two decimals (1010 MB gives 0.99 GB);
		// otherwise in MB with one decimal (5242880 bytes gives 5.0 MB).
		float size_mb = (float) size / 1048576;
		String ret = "";
		if(size_mb < 1) {
			ret = Integer.toString((int)(size_mb * 1024)) + " KB";
		} else if(size_mb > 1000) {
			size_mb = size_mb / 1024 ;
			// String.format uses the default locale, so the decimal separator follows the device
			// settings.
			ret = String.format("%.2f GB", size_mb);
		} else {
			ret = String.format("%.1f MB", size_mb);
		}
		return ret;
	}

	//Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Utils.log("UploadQueue: onCreateOptionsMenu");
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.upload_queue, menu);
		getActionBarHelper().setTitle(getResources().getString(R.string.uploadmulti_bar_title));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is prepared; with no service connected the count is 0.
		int totElemFailed = checkElemFailed();
		boolean enabled = totElemFailed > 0 ? true:false;
		// Addresses the item by position 1 in the inflated menu, so reordering the menu resource
		// changes which item gets enabled.
		menu.getItem(1).setEnabled(enabled);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {

		case R.id.menu_upload:

			// There is no break after this case, so control falls through into the refresh case
			// after starting and binding; on a fresh bind remoteService is still null there, so no
			// requeue happens.
			startService();
			bindService();

		case R.id.upload_refresh:
			// Refresh - Solo se il servizio e' in esecuzione
			if (conn != null && remoteService != null) {
				try {
					// Requeues every failed element in one service call.
					remoteService.allFailedRequeue();
				} catch (RemoteException re) {
					Utils.log("UploadQueue remoteservice refresh() RemoteException");
					re.printStackTrace();
				}
			} 
			handled = true;
			break;

		case R.id.upload_cancelall:
			// Cancella Tutto - Solo se il servizio e' in esecuzione
			if (conn != null && remoteService != null) {
				
				try {
					// With active uploads the user confirms first; with none, everything is
					// cancelled at once and the service is stopped.
					final int totActiveUpload = remoteService.getTotActiveUpload();
					
					if(totActiveUpload > 0)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle("Attenzione")
						   .setMessage(getString(R.string.uploadmulti_cancelall))
						   .setCancelable(true)
						   .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
						       public void onClick(DialogInterface dialog, int id) {
						            dialog.cancel();
						       }
						   })
						   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						       public void onClick(DialogInterface dialog, int id) {
						    	   boolean cancelledAll = false;
						    	   
						    	   try {
										// If the call fails, cancelledAll stays false and the
										// activity stays open.
										cancelledAll = remoteService.cancelAllUpload();
								   } catch (RemoteException re) {
										Utils.log("UploadQueue remoteservice cancelAllUpload exception");
										re.printStackTrace();
								   }
								   
						            dialog.cancel();
						            // The service is stopped and the activity finished only when
						            // the service reports that everything was cancelled; the
						            // adapter is notified either way.
						            if(cancelledAll == true)
						            {
						            	stopService();
						            	finish();
						            }
						            queueAdapter.notifyDataSetChanged();
						        }
						   });
						AlertDialog alert = builder.create();
						alert.show();
					}
					else
					{
						// Its result is ignored here: the service is stopped and the activity
						// finished regardless.
						remoteService.cancelAllUpload();
						stopService();
						finish();
					}
				} catch (RemoteException re) {
					Utils.log("UploadQueue remoteservice getTotActiveUpload exception");
					re.printStackTrace();
				}
			}
			handled = true;
			break;

		default:
			break;
		}

		return handled;
	}


	/**
	 * Asks the service how many error-state elements can be retried; returns 0 when not connected
	 * or when the call fails.
	 */
	private int checkElemFailed(){
		int totToRefresh = 0;
		if(remoteService!=null){
			try {
				totToRefresh = remoteService.getTotErrorStateToRefreshable();
			} catch (RemoteException re) {
				Utils.log("UploadQueue remoteservice onPrepareOptionsMenu() RemoteException");
				re.printStackTrace();
			}
		}
		return totToRefresh;
	}

	@Override
	protected void finalize() throws Throwable {
		Utils.log("UploadQueue: finalized");
		super.finalize();
	}

	
	/**
	 * Frames a cover: the image is scaled to 61x61 and drawn at (4,3) on the 69x69 background,
	 * leaving 4 px left and right, 3 px above and 5 px below. If an exception occurs, the stack
	 * trace is printed and finalImage is returned as it stands, null if it was never created.
	 */
	public Bitmap resizeCover(Bitmap bitmap){
		Bitmap finalImage = null;
		try{
			Bitmap bmpuser = TimCloudBitmapFactory.decodeResource(UploadQueue.this.getResources(), R.drawable.upload_thumb_bg);
			
			Bitmap sovrapposizione = Utils.resizeBitmap(bitmap, 61, 61);
			finalImage = Bitmap.createBitmap(69,69, Bitmap.Config.ARGB_8888);
			Canvas kanvasi=new Canvas(finalImage);
			kanvasi.drawBitmap(bmpuser, 0, 0, null);
			kanvasi.drawBitmap(sovrapposizione, 4,3,null);
			// Scales a 69x69 bitmap to the same 69x69 size, so the result has the same dimensions
			// as the canvas bitmap.
			finalImage = Bitmap.createScaledBitmap(finalImage, 69,69,true);
		}
		catch(Exception e){
		 e.printStackTrace();
		}
		return finalImage;
	}

	
	/**
	 * Function to detect if is necessary to kill the service.
	 */
	@Override
	public void onBackPressed()
	{
		
		//IMPORT UPLOAD ROWS
		int state_foto = 0;
		int state_video = 0;
		int state_music = 0;
		int totUploadImportFoto = 0;
		int totUploadImportVideo = 0;
		int totUploadImportMusic = 0;
		boolean importEnded = false;	
		
		// Repeats the import-ended test from getCount: each type must be in state 2 or have a
		// total of 0.
		ImportDbAdapter db_prefs = new ImportDbAdapter(getApplicationContext());
		db_prefs.openReadOnly();
		
		state_foto = Integer.valueOf(db_prefs.getPreference("foto_import_state", "0")).intValue();
		state_video = Integer.valueOf(db_prefs.getPreference("video_import_state", "0")).intValue();
		state_music = Integer.valueOf(db_prefs.getPreference("music_import_state", "0")).intValue();
		
		totUploadImportFoto = Integer.valueOf(db_prefs.getPreference("foto_total_count", "0")).intValue();
		totUploadImportVideo = Integer.valueOf(db_prefs.getPreference("video_total_count", "0")).intValue();
		totUploadImportMusic = Integer.valueOf(db_prefs.getPreference("music_total_count", "0")).intValue();

		if ((state_foto == 2 || totUploadImportFoto == 0) && (state_video == 2 || totUploadImportVideo == 0) && (state_music == 2 || totUploadImportMusic == 0)) {
				importEnded = true;
		}		

		db_prefs.close();
		
		// The adapter's count always includes the three import rows, so this count is zero only
		// while no adapter is attached, before the service connection has posted it.
		if(uploadList.getCount()==0 && importEnded ){
			stopService();
			finish();
		}
		else{
			if(remoteService!=null)
			{
				try {
					// The service reports its state as a string; only a match with
					// UploadService.FINISH stops it on back.
					String stato = remoteService.isServiceEnded();
					if (stato.equals(UploadService.FINISH)) {
						stopService();
						finish();
					}
				} catch (RemoteException re) {
					Utils.log("UploadQueue remoteservice getUploadStatus exception");
					re.printStackTrace();
				}
			}
		}
		// Always called, even after finish(), so back also performs the default handling.
		super.onBackPressed();
	}

    @Override
    public void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Requests a 32-bit window surface.
            getWindow().setFormat(PixelFormat.RGBA_8888);
    }
	
}
