/*
 * Keeps in-memory upload queues (a main list plus one import list each for photo, video and
 * audio), runs at most three uploads at once, and records queued, failed and uploaded items
 * through UploadDbAdapter. Clients work through the IUploadService stub to add elements, read
 * counts and cancel; most of these calls end in execUpload, which checks queued items for network
 * and quota, marks them waiting, numbers them and starts an UploadFileThread. That wrapper
 * resolves or creates the destination folder, may upload an album cover, then runs UploadTask; its
 * result handler updates status, database, lists and broadcasts, frees the slot and calls
 * execUpload again, so the queue drains itself. execUpload relies on ntc, which onStartCommand
 * creates, and a connectivity receiver reschedules on every network change.
 */
package it.ixdevex.timcloud.uploader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.UploadQueue;
import it.ixdevex.timcloud.synchro.MediaDbAdapter;
import it.ixdevex.timcloud.task.NewCollectionTask;
import it.ixdevex.timcloud.task.UploadTask;
import it.ixdevex.timcloud.util.NetworkTypeConnection;
import it.ixdevex.timcloud.util.NotificationUtil;
import it.ixdevex.timcloud.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class UploadService extends Service{

	private static final String NOTIFICATION_TITLE = "TIM Cloud Uploader";
	
	//tengo traccia dei file in caricamento
	private ArrayList<UploadElem> elemList = new ArrayList<UploadElem>();
	
	/**
	 * Filled by addAllElemToImport by media type and scanned by execUpload after elemList; an
	 * element that fails is moved from here into elemList.
	 */
	private ArrayList<UploadElem> elemListImportPhoto = new ArrayList<UploadElem>();
	private ArrayList<UploadElem> elemListImportVideo = new ArrayList<UploadElem>();
	private ArrayList<UploadElem> elemListImportAudio = new ArrayList<UploadElem>();
	
	//tengo traccia dei file appena caricati
	private ArrayList<UploadElem> elemListUploaded = new ArrayList<UploadElem>();
	
	//salvo i thread indicizzati per numero progressivo di upload
	private HashMap<String, UploadFileThread> uploadThread= new HashMap<String, UploadFileThread>();
	
	
	//elenco delle copertine uploadate nel servizio
	private HashMap<String,String> coverUploaded = new HashMap<String,String>();
		
	
	private Runnable cancelNotification;
	
	/**
	 * Created lazily in onStartCommand and set to null in onDestroy.
	 */
	private Handler serviceHandler;
	
	//handler per serializzare l'esecuzione di upload
	private Handler uploadHandler1 = new Handler(){};
	
	//tengo traccia di quanti upload è in esecuzione
	private int uploadRunning = 0;
	
	//numero progressivo upload da assegnare al corrispondente upload
	private int uploadProg = 1;
	
	/**
	 * Assigned in onStartCommand; execUpload and checkUploadForNotification both call into it.
	 */
	private NetworkTypeConnection ntc;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Every binding gets the same stub instance, so all clients share the service's lists.
		Utils.log("UploadSerice service: onBind");		
		return myRemoteServiceStub;
	}
	
	/**
	 * Each pass of execUpload stops once uploadRunning reaches this value.
	 */
	private static final int MAX_UPLOAD_RUNNING = 3;
	
	private IUploadService.Stub myRemoteServiceStub = new IUploadService.Stub() {

		// Appends an element holding only id and path, with no queued row and no scheduling; it
		// starts only when a later execUpload finds it in queued status.
		public void addFileToUpload(String id, String path) throws RemoteException {
			Utils.log("Uploader","UploadSerice service: add file to upload:" + path);
			UploadElem ele = new UploadElem();
			ele.setId(id);
			ele.setPath(path);
			elemList.add(ele);
		}

		// Only logs the id and reruns execUpload over the lists already held.
		public void addElemToUpload(UploadElem elem) throws RemoteException {
			Utils.log("Uploader","UploadService addElemToUpload id: " + elem.getId());
			execUpload();
		}

		// Skips elements the database already has as queued or failed, so resubmitting a batch
		// adds nothing twice; e.g. a batch of three where one is in the failed table adds two.
		// Each accepted element is persisted as queued before scheduling.
		public void addAllElemToUpload(List<UploadElem> elems) throws RemoteException {
						
			for(int j = 0; j < elems.size(); j ++){
				UploadElem elem = elems.get(j);
				if(!checkElemIfQueued(elem) && !checkElemIfFailed(elem)){
					elemList.add(elem);
					insertQueued(elem);
				}
			}
			Utils.log("Uploader","UploadService addAllElemToUpload tot elem: " + elemList.size());
			
			execUpload();
		}

		// type picks the list: 0 photo, 1 video, 2 audio. Only the queued table is checked here,
		// and every accepted element gets a queued row.
		public void addAllElemToImport(List<UploadElem> elems, int type)
				throws RemoteException {
			
			
			for(int j = 0; j < elems.size(); j ++){
				UploadElem elem = elems.get(j);
				if(!checkElemIfQueued(elem)){
					if(type == 0){
						elemListImportPhoto.add(elem);
						Utils.log("Uploader","UploadService addAllElemToImportPhoto tot elem: " + elemListImportPhoto.size());
					}else if(type == 1 ){
						elemListImportVideo.add(elem);
						Utils.log("Uploader","UploadService addAllElemToImportVideo tot elem: " + elemListImportVideo.size());
					}else if(type == 2){
						elemListImportAudio.add(elem);
						Utils.log("Uploader","UploadService addAllElemToImportAudio tot elem: " + elemListImportAudio.size());
					}
					
					insertQueued(elem);
				}
			}
			
			execUpload();
		}

		// Refreshes the notification text before handing back the live main list.
		public ArrayList<UploadElem> getElemToUpload() throws RemoteException {
			checkUploadForNotification();
			return elemList;
		}

		public ArrayList<UploadElem> getElemUploaded() throws RemoteException {
			return elemListUploaded;
		}

		// id is a position in elemList; an out-of-range value throws IndexOutOfBoundsException.
		public UploadElem getUploadElem(int id) throws RemoteException {
			return elemList.get(id);
		}

		public UploadElem getUploadedElem(int id) throws RemoteException {
			return elemListUploaded.get(id);
		}

		public int getTotUploadElem() throws RemoteException {
			return elemList.size();
		}
		
		public int getTotUploadImportPhotoElem() throws RemoteException {
			return elemListImportPhoto.size();
		}

		public int getTotUploadImportVideoElem() throws RemoteException {
			return elemListImportVideo.size();
		}
		
		public int getTotUploadImportAudioElem() throws RemoteException {
			return elemListImportAudio.size();
		}

		public int getTotUploadedElem() throws RemoteException {
			return elemListUploaded.size();
		}

		// Maps the list position to the element's uploadProg to find its thread; a successful
		// cancel has already decremented uploadRunning, so execUpload can fill the freed slot.
		public boolean cancelTaskUpload(int id) throws RemoteException {
			
			Utils.log("Uploader","UploadService cancelTaskUpload() id: " + id);
			
			
			// uploadThread holds an entry only for elements that execUpload has started.
			boolean cancelled = uploadThread.get(Integer.toString(elemList.get(id).getUploadProg())).cancelUpload();
			if (cancelled) {
				execUpload();
			}
			return cancelled;
		}

		// Removes by position from the in-memory list only; no thread is cancelled and no database
		// row is touched. Import elements get a finish broadcast with result true when sendIntent
		// is set.
		public void cancelQueuedUpload(int id, boolean sendIntent) throws RemoteException {
			
			UploadElem el = elemList.remove(id);
			if (el.getUploadType() == UploadElem.FROM_IMPORT_UPLOAD && sendIntent) {
				Intent intent = new Intent("media_import_finish_action");
				intent.putExtra("type", el.getType());
				intent.putExtra("internal_stored", el.getIsInternalStorage());
				intent.putExtra("id", el.getId());
				intent.putExtra("result", true);
				UploadService.this.sendBroadcast(intent);
			}
			checkUploadForNotification();
		}
		
		// Cancels every element of the chosen import list, empties it, then broadcasts
		// media_import_stop_action with the type as a string; any other type value sends only the
		// broadcast.
		public void cancelImportUpload(int type) throws RemoteException {
			
			Utils.log("Uploader","UploadService cancelImportUpload() type: " + type);
			
			if(type == 0){
				for(int j = 0; j < elemListImportPhoto.size(); j++){
					cancelImportPhotoUpload(elemListImportPhoto.get(j), true);
				}
				// removeAll with the list itself as argument empties it.
				elemListImportPhoto.removeAll(elemListImportPhoto);
			} else if (type == 1){
				for(int j = 0; j < elemListImportVideo.size(); j++){
					cancelImportVideoUpload(elemListImportVideo.get(j), true);
				}
				elemListImportVideo.removeAll(elemListImportVideo);
			} else if (type == 2){
				for(int j = 0; j < elemListImportAudio.size(); j++){
					cancelImportAudioUpload(elemListImportAudio.get(j), true);
				}
				elemListImportAudio.removeAll(elemListImportAudio);
			}
			Intent intent = new Intent("media_import_stop_action");
			intent.putExtra("type", Integer.toString(type));
			sendBroadcast(intent);
			
		}
		
		public void refresh() throws RemoteException {
			execUpload();
		}
		/**
		 * reset dello stato di upload della posizione indicata e riesegue la lista
		 *
		 */
		public void refreshElemStatus(int idList, String status) throws RemoteException {
			UploadElem elem = elemList.get(idList);
			elem.setStatus(status);
			execUpload();
		}
		
		
		public boolean cancelAllUpload() throws RemoteException {
			
			Utils.log("Uploader","UploadService cancelAllUpload()");
			
			
			//inizializzo a true perche poi eseguo un AND logico con i singoli cancelUpload()
			boolean cancelledAll = true;
			// Walks backwards so remove(j) shifts only entries already visited.
			for(int j = elemList.size()-1; j >= 0; j--){
				UploadElem elem = elemList.get(j);
				// A successfully cancelled element is removed; one whose cancel fails stays with
				// its uploading status.
				if(elem.getStatus().equals(UploadElem.UPLOAD_STATUS_UPLOADING)){
					boolean cancelled = uploadThread.get(Integer.toString(elem.getUploadProg())).cancelUpload();
					cancelledAll &= cancelled;
					if(cancelled){
						elemList.remove(j);
					}
						
				}
				// Runs on the same element after the uploading branch; a cancelled element now has
				// KILLED status, so it never matches here and is never removed twice.
				if(elem.getStatus().equals(UploadElem.UPLOAD_STATUS_FULLSTORAGE)
						|| elem.getStatus().equals(UploadElem.UPLOAD_STATUS_FAILED)
						|| elem.getStatus().equals(UploadElem.UPLOAD_STATUS_NETWORK_ERROR)
						|| elem.getStatus().equals(UploadElem.UPLOAD_STATUS_DESTFOLDER_ERROR)
						|| elem.getStatus().equals(UploadElem.UPLOAD_STATUS_UNSUPPORTED))
				{
					// Failed rows leave the database and import elements get a finish broadcast
					// before leaving the list.
					deleteFailedFromQueue(elem);
					if (elem.getUploadType() == UploadElem.FROM_IMPORT_UPLOAD) {
						Intent intent = new Intent("media_import_finish_action");
						intent.putExtra("type", elem.getType());
						intent.putExtra("internal_stored", elem.getIsInternalStorage());
						intent.putExtra("id", elem.getId());
						intent.putExtra("result", true);
						UploadService.this.sendBroadcast(intent);
					}
					elemList.remove(j);
				}
			}
			
			// Each non-empty import list is cancelled, emptied and announced with its own stop
			// broadcast; empty lists send nothing.
			if(elemListImportPhoto.size() > 0){
				for(int c = 0; c < elemListImportPhoto.size(); c++){
					cancelImportPhotoUpload(elemListImportPhoto.get(c), true);
				}
				elemListImportPhoto.removeAll(elemListImportPhoto);
				Intent intent = new Intent("media_import_stop_action");
				intent.putExtra("type", "0");
				sendBroadcast(intent);
			}
			if(elemListImportVideo.size() > 0){
				for(int h = 0; h < elemListImportVideo.size(); h++){
					cancelImportVideoUpload(elemListImportVideo.get(h), true);
				}
				elemListImportVideo.removeAll(elemListImportVideo);
				Intent intent = new Intent("media_import_stop_action");
				intent.putExtra("type", "1");
				sendBroadcast(intent);
			}
			if(elemListImportAudio.size() > 0){
				for(int i = 0; i < elemListImportAudio.size(); i++){
					cancelImportAudioUpload(elemListImportAudio.get(i), true);
				}
				elemListImportAudio.removeAll(elemListImportAudio);
				Intent intent = new Intent("media_import_stop_action");
				intent.putExtra("type", "2");
				sendBroadcast(intent);
			}
			
			//cancello i file nella tabella 
			deleteAllUploaded();
			
			// True when every uploading element was cancelled, and also when none was uploading,
			// because the flag starts true.
			return cancelledAll;
		}
		
		// Requeues only FAILED, FULLSTORAGE and NETWORK_ERROR in elemList, deleting their failed
		// rows; DESTFOLDER_ERROR and UNSUPPORTED elements keep their status.
		public void allFailedRequeue() throws RemoteException{
			Utils.log("Uploader","UploadService allFailedRequeue()");
			
			for(int j=0; j < elemList.size();j++){
				UploadElem elem = elemList.get(j);			
				if(elem.getStatus().equals(UploadElem.UPLOAD_STATUS_FAILED)
						||elem.getStatus().equals(UploadElem.UPLOAD_STATUS_FULLSTORAGE)
						||elem.getStatus().equals(UploadElem.UPLOAD_STATUS_NETWORK_ERROR)){
					elem.setStatus(UploadElem.UPLOAD_STATUS_QUEUED);
					deleteFailed(elem);
				}
			}
			execUpload();
		}

		public int getTotActiveUpload() throws RemoteException {
			// Counts queued, waiting and uploading elements across all four lists.
			int counter = 0;
			for (int j = 0; j < elemList.size(); j++)
			{
				UploadElem elem = elemList.get(j);
				if (isActiveUploadList(elem)) {
					counter +=1;
				}
			}
			for (int j = 0; j < elemListImportPhoto.size(); j++)
			{
				UploadElem elem = elemListImportPhoto.get(j);
				if (isActiveUploadList(elem)) {
					counter +=1;
				}
			}
			for (int j = 0; j < elemListImportVideo.size(); j++)
			{
				UploadElem elem = elemListImportVideo.get(j);
				if (isActiveUploadList(elem)) {
					counter +=1;
				}
			}
			for (int j = 0; j < elemListImportAudio.size(); j++)
			{
				UploadElem elem = elemListImportAudio.get(j);
				if (isActiveUploadList(elem)) {
					counter +=1;
				}
			}
			return counter;
		}
				
		public int getTotNotActiveUpload() throws RemoteException {
			// Counts every element whose status is not terminal, so KILLED, DESTFOLDER_ERROR and
			// UNSUPPORTED are counted here as well as active ones.
			int counter = 0;
			for (int j = 0; j < elemList.size(); j++)
			{
				UploadElem elem = elemList.get(j);
				if (isNotActiveUploadList(elem)) {
					counter +=1;
				}
			}
			for (int j = 0; j < elemListImportPhoto.size(); j++)
			{
				UploadElem elem = elemListImportPhoto.get(j);
				if (isNotActiveUploadList(elem)) {
					counter +=1;
				}
			}
			for (int j = 0; j < elemListImportVideo.size(); j++)
			{
				UploadElem elem = elemListImportVideo.get(j);
				if (isNotActiveUploadList(elem)) {
					counter +=1;
				}
			}
			for (int j = 0; j < elemListImportAudio.size(); j++)
			{
				UploadElem elem = elemListImportAudio.get(j);
				if (isNotActiveUploadList(elem)) {
					counter +=1;
				}
			}
			return counter;
		}

		// The total is a long, so sums past Integer.MAX_VALUE don't wrap.
		public long getTotActiveUploadSize() throws RemoteException {
			long size = 0;
			// Only elemList is summed; the import lists are not included.
			for(int j=0; j < elemList.size();j++){
				UploadElem elem = elemList.get(j);			
				if(elem.getStatus().equals(UploadElem.UPLOAD_STATUS_QUEUED) 
						|| elem.getStatus().equals(UploadElem.UPLOAD_STATUS_UPLOADING)
						|| elem.getStatus().equals(UploadElem.UPLOAD_STATUS_WAITING)){
					size += elem.getFileSize();
				}
			}
			return size;
		}

		public int getTotErrorStateToRefreshable() throws RemoteException {
			// Uses the same three statuses allFailedRequeue resets, so this is how many it would
			// requeue.
			int counter = 0;
			for(int j=0; j < elemList.size();j++){
				UploadElem elem = elemList.get(j);			
				if(elem.getStatus().equals(UploadElem.UPLOAD_STATUS_FAILED)
						||elem.getStatus().equals(UploadElem.UPLOAD_STATUS_FULLSTORAGE)
						||elem.getStatus().equals(UploadElem.UPLOAD_STATUS_NETWORK_ERROR)){
					counter +=1;
				}
			}
			return counter;
		}

		// Exact string match over elemList only; same count as getTotForSingleStatus.
		public int getTotForState(String state) throws RemoteException {
			int counter = 0;
			for(int j=0; j < elemList.size();j++){
				UploadElem elem = elemList.get(j);			
				if(elem.getStatus().equals(state)){
					counter +=1;
				}
			}
			return counter;
		}

		public String getUploadStatus() throws RemoteException {
			// UPLOADING while any list holds a queued, waiting or uploading element.
			return getTotActiveUpload() > 0 ? UPLOADING : FINISH;		
		}

		public String isServiceEnded() throws RemoteException {
			// UPLOADING while any list holds an element outside the terminal statuses listed in
			// isNotActiveUploadList.
			return getTotNotActiveUpload() > 0 ? UPLOADING : FINISH;	
		}
		
		// Deletes only the database row; the element stays in elemList.
		public void deleteFailedFromQueue(int idList){
			UploadElem elem = elemList.get(idList);
			adapter.deleteFailed(elem);
		}
		public void deleteFailedFromQueue(UploadElem elem){	
			adapter.deleteFailed(elem);
		}
		
		// Clears the uploaded table; elemListUploaded in memory keeps its current contents.
		public void deleteAllUploaded(){
			adapter.deleteAllUploaded();
		}
		
		public void deleteAllQueuedDb(){
			adapter.deleteAllQueued();
		}
	};

	/**
	 * Return values of getUploadStatus and isServiceEnded.
	 */
	public static String UPLOADING = "UPLOADING";
	public static String FINISH = "FINISH";
	
	/**
	 * Broadcast when a main-list upload finishes, chosen by media type in uploadFile's result
	 * handler.
	 */
	public static final String UPLOAD_IMAGE_FINISH_ACTION = "upload_image_finish_action";
	public static final String UPLOAD_VIDEO_FINISH_ACTION = "upload_video_finish_action";
	public static final String UPLOAD_MUSIC_FINISH_ACTION = "upload_music_finish_action";
	
	/**
	 * Created in onStartCommand and posted under id 10003, which updateNotification reuses and
	 * onDestroy cancels.
	 */
	private NotificationManager notificationManager;
	private Notification notification;
	
	/**
	 * Holds the state of one element's upload; no thread is created here, the work runs through
	 * handlers and the UploadTask. Progress arrives as text written by UploadTask into an
	 * off-screen TextView, whose watcher copies it into the element.
	 */
	class UploadFileThread{
		
		private UploadElem uploadElem;
		private UploadTask uploadTask;
		private UploadTask uploadTaskCopertina;
		private TextView textTaskUpload;
		/**
		 * Index in whichever list the element was in when it was scheduled; used only in log
		 * lines.
		 */
		private int position;
	
		public UploadFileThread(UploadElem upElem,int position){
			this.uploadElem = upElem;
			this.position = position;
			// The TextView is never shown; afterTextChanged forwards each new text to updateField.
			textTaskUpload = new TextView(getApplicationContext());
			textTaskUpload.addTextChangedListener(new TextWatcher() {
				
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				public void afterTextChanged(Editable s) {
					updateField(textTaskUpload.getText().toString());
					
				}
			});
		}
		/**
		 * aggiorna la percentuale di avanzamento dell'elemento in upload
		 * 
		 */
		private void updateField(String progress){
			// progress must be integer text: "42" becomes "42 %" and 42; any other text makes
			// parseInt throw NumberFormatException.
			uploadElem.setPercentUploadString(progress + " %");
			uploadElem.setPercentUpload(Integer.parseInt(progress));
		}
		
		public void refreshUploadStatus(String status){
			// Each status change also stamps the time and refreshes the notification counts.
			uploadElem.setStatus(status);
			uploadElem.setLastStatusUpdate(Utils.getDataTimeHour());
			checkUploadForNotification();
		}
		
		/**
		 * Cancels the main task and, if present and not already cancelled, the cover task.
		 * uploadTask is set only in uploadFile, so this relies on the upload having reached that
		 * step. Only when the main cancel succeeds does it free the slot, mark KILLED, drop the
		 * queued row and announce import elements.
		 */
		public boolean cancelUpload(){
			
			Utils.log("Uploader","UploadService trying to cancelUpload() id: " + uploadElem.getId() + " listposition: " + position);
			
			boolean cancelled = uploadTask.cancel(true);
			
			if(uploadTaskCopertina != null){
				if(!uploadTaskCopertina.isCancelled()){
					uploadTaskCopertina.cancel(true);
				}
			}
			
			if(cancelled){
				uploadRunning--;
				Utils.log("Uploader","UploadService cancelled Upload() id: " + uploadElem.getId() + " listposition: " + position + "; uploadRunning = " + uploadRunning);
				refreshUploadStatus(UploadElem.UPLOAD_STATUS_KILLED);
				
				deleteQueued(uploadElem);
				
				//esegue il broadcast per la rimozione dalle liste del file/lista in import
				if(uploadElem.getUploadType() == UploadElem.FROM_IMPORT_UPLOAD){
					Intent intent = new Intent("media_import_finish_action");
					intent.putExtra("type", uploadElem.getType());
					intent.putExtra("internal_stored", uploadElem.getIsInternalStorage());
					intent.putExtra("id", uploadElem.getId());
					intent.putExtra("result", true);
					UploadService.this.sendBroadcast(intent);
				}
				
			}
			else{
				Utils.log("Uploader","UploadService NOT cancelled Upload() id: " + uploadElem.getId() + " listposition: " + position);
			}
			
			return cancelled;
		}
		
		public void upload(){			
			// Setup is posted rather than run inline, so addExecUploadElement returns and
			// increments uploadRunning before it starts.
			uploadHandler1.post(new Runnable() {	
				public void run() {
					final String folder = uploadElem.getDestFolder();
					// A folder id other than "-1" is used as is; "-1" means the folder must first
					// be resolved or created by name through NewCollectionTask.
					if(!uploadElem.getIdDestFolder().equals("-1")){
						uploadFile(uploadElem.getIdDestFolder());
					}
					else{
						final Handler newCollHandler = new Handler(){
							public void handleMessage(android.os.Message msg) {
								// arg1 1 carries the folder id in obj and arg2 1 when the server
								// already has a cover; arg1 0 or any other value is a folder
								// failure.
								if(msg.arg1 == 1){
									final String idDirectory = (String)msg.obj;
									boolean copertinaPresente = (msg.arg2 == 1) ? true : false; 
									Utils.log("Uploader","UploadServiceupload() copertina caricata sul server = " + copertinaPresente);
									Utils.log("Uploader","UploadServiceupload() caricamento copertina = " + ((coverUploaded.get(idDirectory) == null && !copertinaPresente)));
									// A cover is sent only if none was started for this folder
									// during this service's life and the server reports none.
									if(coverUploaded.get(idDirectory) == null && !copertinaPresente){
										Bitmap coverImage = uploadElem.getCoverAlbum(getApplicationContext(), uploadElem.getIsInternalStorage(), uploadElem.getIdCover());
										Utils.log("Uploader","UploadServiceupload() copertina presente nel dispositivo = " + ((coverImage == null) ? false : true));
										if(coverImage != null){
											// null means the bitmap could not be saved as JPEG,
											// and then no cover upload is attempted.
											final String coverFile = coverToUpload(coverImage,idDirectory);
											if(coverFile != null){
												// Marked before the task runs so later files for the
												// same folder skip the cover.
												coverUploaded.put(idDirectory, idDirectory);
												final Handler coverHandler =  new Handler(){
													public void handleMessage(Message message) {
														if(message.arg1 == 1){
															Utils.log("Uploader","UploadServiceupload() upload copertina ok");
														}else{
															Utils.log("Uploader","UploadServiceupload() errore upload copertina");
															if(coverUploaded != null){
																// A failed cover upload unmarks the folder so a
																// later file can try again.
																coverUploaded.remove(idDirectory);
															}
														}
													};
												};
												coverHandler.post(new Runnable(){
													public void run() {
														// Type codes: "0" to i, "1" to v, "2" to a; any
														// other type keeps i.
														String type = "i";
														if(uploadElem.getType().equals("0")){
															type = "i";
														}else if(uploadElem.getType().equals("1")){
															type = "v";
														}else if(uploadElem.getType().equals("2")){
															type = "a";
														}
														uploadTaskCopertina = new UploadTask(coverHandler,
																null,
																getApplicationContext(),
																coverFile,
																null,
																type,false,null,
																idDirectory,
																"",
																"A",true);
														// The negated number keeps the cover task apart from
														// the element's own upload number.
														uploadTaskCopertina.setUploadProg(-uploadElem.getUploadProg());
														uploadTaskCopertina.execute();
													}
												});
											}
										}
									}
									// The file upload starts whether or not a cover upload was
									// started; the two run side by side.
									uploadFile(idDirectory);
								}
								else if(msg.arg1 == 0){
									Utils.log("Uploader","UploadServiceupload() errore 0 creazione-recupero id cartella: " + folder + " errore: " + (String)msg.obj);
									// Folder failure: mark FAILED, persist it, prune duplicates,
									// free the slot and reschedule.
									refreshUploadStatus(UploadElem.UPLOAD_STATUS_FAILED);
									insertFailed(uploadElem);
									deleteDoubleInFailedList(uploadElem);
									uploadRunning--;
									execUpload();
								}
								else{
									Utils.log("Uploader","UploadServiceupload() errore else creazione-recupero id cartella: " + folder + " errore: " + (String)msg.obj);
									refreshUploadStatus(UploadElem.UPLOAD_STATUS_FAILED);
									insertFailed(uploadElem);
									deleteDoubleInFailedList(uploadElem);
									uploadRunning--;
									execUpload();
								}
							}
							
					
						};
						String type = "i";
						if(uploadElem.getType().equals("0")){
							type = "i";
						}else if(uploadElem.getType().equals("1")){
							type = "v";
						}else if(uploadElem.getType().equals("2")){
							type = "a";
						}

						NewCollectionTask newTask = new NewCollectionTask(newCollHandler,getApplicationContext(),folder, "", type);
						newTask.execute();
						Utils.log("Uploader","UploadServiceupload() NewCollectionTask execute creazione-recupero id cartella: " + folder);

					}
						
				}
				
		
			
			// Builds the result handler first, then maps the element's fields to UploadTask
			// parameters and starts it.
			private void uploadFile( String idDirectory){
				
				Handler uploadHandler = new Handler(){
					@Override
					public void handleMessage(android.os.Message message) {
                                               Intent intent;
                                               // Import elements report on
                                               // media_import_finish_action; main-list elements
                                               // have their id recorded in MediaDbAdapter by type
                                               // and pick the matching finish action, with a bare
                                               // Intent for unknown types.
                                               if(uploadElem.getUploadType() == UploadElem.FROM_IMPORT_UPLOAD){
                                                  intent = new Intent("media_import_finish_action");
                                                  intent.putExtra("type", uploadElem.getType());
                                               }else{
												  MediaDbAdapter adapter = new MediaDbAdapter(getApplicationContext());
												  adapter.open();										  
												  if(uploadElem.getType().equals("0")){		
													  intent = new Intent(UPLOAD_IMAGE_FINISH_ACTION);
														  adapter.insertImage(uploadElem.getId());
												  }else if(uploadElem.getType().equals("1")){
													  intent = new Intent(UPLOAD_VIDEO_FINISH_ACTION);
														  adapter.insertVideo(uploadElem.getId());
												  }else if(uploadElem.getType().equals("2")){
													  intent = new Intent(UPLOAD_MUSIC_FINISH_ACTION);
														  adapter.insertAudio(uploadElem.getId());
												  }else{
													  intent = new Intent();
												  }
												  adapter.close();
									    }

									
										//cancello il file in queue db
										deleteQueued(uploadElem);											
										// arg1 0 is an error with a server code in arg2, 1 is
										// success, and anything else goes to the generic failure
										// branch.
										switch (message.arg1) {
										case 0:
											Utils.log("Uploader","UploadService - uploadFile error 0 responsecode: " + message.arg2
													+ " id: " + uploadElem.getId()
													+ " errore: " + (String)message.obj
													);
											
											uploadElem.setPercentUpload(0);
											
											// -101 gives FULLSTORAGE and -120 INACTIVE_USER_STATE,
											// both persisted as failed; -103 gives UNSUPPORTED and
											// -15 DESTFOLDER_ERROR, which only change status. Any
											// other non-zero code is FAILED and 0 is
											// NETWORK_ERROR, both persisted.
											if (message.arg2 == -101) {
												refreshUploadStatus(UploadElem.UPLOAD_STATUS_FULLSTORAGE);
												insertFailed(uploadElem);
												deleteDoubleInFailedList(uploadElem);									
											}
											else if (message.arg2 == -103) {
												refreshUploadStatus(UploadElem.UPLOAD_STATUS_UNSUPPORTED);
											}
											else if (message.arg2 == -15) {
												refreshUploadStatus(UploadElem.UPLOAD_STATUS_DESTFOLDER_ERROR);
											}
											else if (message.arg2 == -120) {
												refreshUploadStatus("INACTIVE_USER_STATE");
												insertFailed(uploadElem);
												deleteDoubleInFailedList(uploadElem);		
											}
											else{							
												if(message.arg2 != 0)
													refreshUploadStatus(UploadElem.UPLOAD_STATUS_FAILED);
												else
													refreshUploadStatus(UploadElem.UPLOAD_STATUS_NETWORK_ERROR);
												insertFailed(uploadElem);
												deleteDoubleInFailedList(uploadElem);
											}
											
											
											//sposta l'elemento dalla lista di import alla lista principale
											if(uploadElem.getUploadType() == UploadElem.FROM_IMPORT_UPLOAD){
												// Moves the failed import element into elemList so
												// it appears with the errors and allFailedRequeue
												// can requeue it.
												if(uploadElem.getType().equals("0")){
													elemListImportPhoto.remove(uploadElem);
												}else if(uploadElem.getType().equals("1")){
													elemListImportVideo.remove(uploadElem);
												}else if(uploadElem.getType().equals("2")){
													elemListImportAudio.remove(uploadElem);
												}
												elemList.add(uploadElem);
											}
											
											intent.putExtra("result", false);
											break;
										case 1:
											Utils.log("Uploader","UploadService - uploadFile success end id: " + uploadElem.getId());
											
											intent.putExtra("result", true);
											
											//completato positivamente, arg2 diverso da 0 indica un esito non certo
											if(message.arg2 != 0){
												// A non-zero arg2 on success marks the outcome as
												// uncertain with END_MAYBE.
												refreshUploadStatus(UploadElem.UPLOAD_STATUS_END_MAYBE);
											}else{
												refreshUploadStatus(UploadElem.UPLOAD_STATUS_END);
											}
											// Also reloads elemListUploaded from the database when
											// the insert succeeds.
											insertUploaded(uploadElem);
											
											if(uploadElem.getUploadType() == UploadElem.FROM_IMPORT_UPLOAD){
												if(uploadElem.getType().equals("0")){
													elemListImportPhoto.remove(uploadElem);
												}else if(uploadElem.getType().equals("1")){
													elemListImportVideo.remove(uploadElem);
												}else if(uploadElem.getType().equals("2")){
													elemListImportAudio.remove(uploadElem);
												}
											}
											// For import elements that are not in elemList this
											// remove leaves the list unchanged.
											elemList.remove(uploadElem);
											
											break;

										default:
											Utils.log("Uploader","UploadService - uploadFile error default id: " + uploadElem.getId()
													+ " errore: " + (String)message.obj
													);
											// Other results: FAILED, import elements moved to
											// elemList, failed row stored and duplicates pruned.
											refreshUploadStatus(UploadElem.UPLOAD_STATUS_FAILED);
											if(uploadElem.getUploadType() == UploadElem.FROM_IMPORT_UPLOAD){
												uploadImportError(uploadElem);
											}
											insertFailed(uploadElem);
											deleteDoubleInFailedList(uploadElem);						
											intent.putExtra("result", false);
											break;
										}
														
					
									// Every result frees its slot before execUpload runs, so the
									// next queued element can take it; the broadcast always
									// carries id and internal_stored.
									uploadRunning--;
									intent.putExtra("id", uploadElem.getId());
									intent.putExtra("internal_stored", uploadElem.getIsInternalStorage());
									UploadService.this.sendBroadcast(intent);
									//esegue un altro upload
									execUpload();
								};
							};
							
							boolean publish = uploadElem.getPublishSocial();
							String type = "i";
							//Se non viene specificato il type è di default una immagine
							if(uploadElem.getType().equals("0")){
								type = "i";
							}else if(uploadElem.getType().equals("1")){
								type = "v";
							}else if(uploadElem.getType().equals("2")){
								type = "a";								
							}else if(uploadElem.getType().equals("3")){
								type = "d";
							}
							
							String publicParam = "";
							// Visible with Facebook or Twitter publishing gives "F", visible
							// otherwise "A", hidden gives "P".
							if(uploadElem.getVisibility()){
								if(uploadElem.getPublishFb() || uploadElem.getPublishTw()){
									publicParam = "F";
								}else{
									publicParam = "A";
								}
							}else{
								publicParam = "P";
							}
							
							// textTaskUpload is passed so the task can report progress through the
							// watcher.
							uploadTask = new UploadTask(uploadHandler,
									null,
									getApplicationContext(),
									uploadElem.getPath(),
									null,type, 
									publish, 
									textTaskUpload,
									idDirectory,
									uploadElem.getDescription(), publicParam);
							uploadTask.setPublicToFb(uploadElem.getPublishFb());
							uploadTask.setPublicToTw(uploadElem.getPublishTw());
							uploadTask.setUploadProg(uploadElem.getUploadProg());
							uploadTask.setFriendsAndCircles(uploadElem.getAmici(),uploadElem.getGruppi());
							if(uploadElem.getType().equals("3")){
								uploadTask.setIsDocument(true);
							}
							uploadTask.execute();
							
							// Set after execute; the result handler later overwrites it with the
							// outcome.
							refreshUploadStatus(UploadElem.UPLOAD_STATUS_UPLOADING);
							Utils.log("Uploader","UploadService - UploadFileThead uploadFile UploadTask execute start id:"+ uploadElem.getId()
									+ " list position: " + position);
						}
					
					
				  });
					
					
			}
		
		@Override
		protected void finalize() throws Throwable {
	    	// Drops references to the element and both tasks when the wrapper is collected.
	    	Utils.log("Uploader","UploadFileThread: finalized");
	    	uploadElem = null;
	    	uploadTask = null;
	    	uploadTaskCopertina = null;
			super.finalize();
		}
	 }
	
	/**
	 * Opened in onCreate and closed in onDestroy if still open.
	 */
	private UploadDbAdapter adapter;
	
	
	@Override
	public void onCreate() {
		
		//registra il network broadcast receiver
		registerReceiver(networkStatus,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		Utils.log("Uploader","UploadService start network broadcast receiver");
		
		adapter = new UploadDbAdapter(getApplicationContext());
		adapter.open();

		//cancello gli upload rimasti in coda nel db
		adapter.deleteAllQueued();
		// Recent uploads are read back so getElemUploaded has data before any new upload.
		elemListUploaded  = adapter.getLastUploadElem();
		initClient();
		super.onCreate();
		Utils.log("Uploader","UploadSerice service: onCreate");
	}
	
	/**
	 * Replaces the last dot segment of Utils.CLIENT_VERSION with the last segment of the app's
	 * versionName: "1.4.12" with "3.0.5" gives "3.0.12", and a second call gives the same result.
	 * Then sets the shared HTTP user agent to app name without spaces, versionName, manufacturer,
	 * model and SDK level, joined by "/". Any exception in either block is swallowed.
	 */
	private void initClient(){
    	Utils.setOfflineMode(false);
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;
			int n = version.lastIndexOf(".");
			String num = version.substring(n+1);
			String versionSent = Utils.CLIENT_VERSION;
			n = versionSent.lastIndexOf(".");
			String newVers = versionSent.substring(0,n+1) + num;
			
			Utils.CLIENT_VERSION = newVers;
		} catch (Exception e) {
		}

		try {			
			Context context = getApplicationContext();
			Utils.appContext = context;
			DownloadManager.setContext(context);
			String sep = "/";
	    	StringBuffer userAgent = new StringBuffer();
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			userAgent.append(context.getString(R.string.app_name).replaceAll(" ", ""));
			userAgent.append(sep);
			userAgent.append(info.versionName);
			userAgent.append(sep);
			userAgent.append(Build.MANUFACTURER);
			userAgent.append(sep);
			userAgent.append(Build.MODEL);
			userAgent.append(sep);
			userAgent.append(Build.VERSION.SDK_INT);
			HttpParams params = DownloadManager.getDefaultHttpParams();
			HttpProtocolParams.setUserAgent(params, userAgent.toString());
			DownloadManager.setDefaultHttpParams(params);
		} catch (Exception e) {
		}
    }
	
	@Override
	public void onDestroy() {
		//cancella la notification
		if(notificationManager != null)
			notificationManager.cancel(10003);	
		if(adapter != null && adapter.isDbOpen())
			adapter.close();
		
		// Lists and thread map are cleared; UploadTasks already running are not cancelled here.
		serviceHandler = null;
		uploadThread.clear();
		elemList.clear();
		//dereggistra il receiver
		unregisterReceiver(networkStatus);		
		Utils.log("Uploader","UploadService end network broadcast receiver");
		
		super.onDestroy();
		Utils.log("Uploader","UploadSerice service: onDestroy");
	}
	
	 /**
	  * Logs the new state and always calls execUpload; execUpload itself checks connectivity and
	  * Wi-Fi before starting anything.
	  */
	 final BroadcastReceiver networkStatus = new BroadcastReceiver() {
		 final NetworkTypeConnection nc = new NetworkTypeConnection();

         public void onReceive(Context context, Intent intent) {
        	 Utils.log("Uploader","UploadService status network changed");
         	nc.setContext(context);
         	if(nc.isConnected()){
         		Utils.log("Uploader","Rete connessa");
         	}else{
         		Utils.log("Uploader","Rete disconnessa");
         	}
        	   
            Utils.log("Uploader","UploadService network wireless changed Wifi or 3g, execupload()");
            execUpload();
         }
       };

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Utils.log("Uploader","UploadSerice service: service onStart");
		// ntc is created here, so execUpload depends on the service having been started, not only
		// bound.
		ntc = new NetworkTypeConnection(getApplicationContext());
		
		//inizializzo le risorse
		notificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		if(serviceHandler == null)
			serviceHandler = new Handler();
		serviceHandler.postDelayed(cancelNotification,3 * 60 * 1000);
		
		//inizializzo la lista con gli elementi falliti salvati nel db
		if(elemList.size() == 0){
			ArrayList<UploadElem> elemFailed = adapter.getAllFailedElem();
			if(elemFailed.size() > 0){
				elemList.addAll(elemFailed);
			}
		}
		
		// Runs again on every start; the version rewrite gives the same result each time.
		initClient();
		postNotification();		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void finalize() throws Throwable {
		Utils.log("Uploader","UploadSerice service: finalized");
		super.finalize();
	}
	
	/**
	 * Posts an empty-text notification under id 10003 whose tap opens UploadQueue with
	 * isFromNotification set.
	 */
	private void postNotification() {
    long when = System.currentTimeMillis();
	Intent notificationIntent = new Intent(this, UploadQueue.class);
	notificationIntent.putExtra("isFromNotification", true);
	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
	
	notification = NotificationUtil.createNotification(
            getApplicationContext(),
            contentIntent,
            NOTIFICATION_TITLE,
            "",
            R.drawable.uploader_not_icn
        );
	notificationManager.notify(
			10003,
			notification
	);
 }
	
	/**
	 * salva la copertina come jpeg nella cartella temporanea e ritorna il path del file, null in caso di errore
	 *
	 */
	private String coverToUpload(Bitmap artCover,String id){
		
		// Writes to a ".temp" folder on external storage when mounted, else under the data
		// directory; the name includes the folder id, so each folder's cover overwrites its
		// previous file. JPEG quality is 75; an IOException or failed compress returns null.
		String filePath = null;
		File path;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			path = new File(Environment.getExternalStorageDirectory(), ".temp");
		} else {
			path = new File(Environment.getDataDirectory(), ".temp");
		}
		
		
		if (!path.exists()) {
			path.mkdir();
		}
	
		File file = new File(path,"albumart"+id+".jpg");
		try {
	        OutputStream outstream = new FileOutputStream(file);
	        if(artCover.getConfig() == null){
	        	artCover = artCover.copy(Bitmap.Config.RGB_565, false);
	        }
	        //se il bitmap non ha un config la compressione non riesce e ritorna false
	        boolean success = artCover.compress(Bitmap.CompressFormat.JPEG, 75, outstream);
	        outstream.close();
	        if (success) {
	        	filePath = file.getPath();
	        }
	    } catch (IOException ioe) {
	    }
		
		
		return filePath;
	}
	
	private void updateNotification(String update) {
		  
        // The first call builds the notification and intent; later calls rebuild it with the new
        // text but reuse the existing contentIntent.
        if(notification == null){
        	long when = System.currentTimeMillis();
			Intent notificationIntent = new Intent(this, UploadQueue.class);
			notificationIntent.putExtra("isFromNotification", true);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        	notification = NotificationUtil.createNotification(
                    getApplicationContext(),
                    contentIntent,
                    NOTIFICATION_TITLE,
                    update,
                    R.drawable.uploader_not_icn
                );
    		notificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }else{
        	notification = NotificationUtil.createNotification(
                    getApplicationContext(),
                    notification.contentIntent,
                    NOTIFICATION_TITLE,
                    update,
                    R.drawable.uploader_not_icn
                );
        }
		// Same id 10003 as postNotification, so it replaces the existing notification rather than
		// adding one.
		notificationManager.notify(
				10003,
				notification
		);
        
    }
	
	/**
	 * Exact-status count over elemList only.
	 */
	public int getTotForSingleStatus(String status){
		int size = 0;
		for(int j=0; j < elemList.size();j++){
			UploadElem elem = elemList.get(j);			
			if(elem.getStatus().equals(status)){
				size += 1;
			}
		}
		return size ;
	}
	
	/**
	 * cerca tutti i dupplicati in stato di errore dell'elemento e ne rilascia solo il primo
	 *
	 */
	public void deleteDoubleInFailedList(UploadElem elem){
		String id = elem.getId();
		String type = elem.getType();
		boolean firstElem = false;
		UploadElem current;
		for(int j=0; j < elemList.size();j++){
			current = elemList.get(j);
			if(current.getId() != null){
				if(current.getId().equals(id) && current.getType().equals(type)){
					if(!firstElem){
						firstElem = true;
					}else{
						if(current.getStatus().equals(UploadElem.UPLOAD_STATUS_FAILED)
							|| current.getStatus().equals(UploadElem.UPLOAD_STATUS_NETWORK_ERROR)
							|| current.getStatus().equals(UploadElem.UPLOAD_STATUS_FULLSTORAGE)){
							elemList.remove(current);
						}
					}
				}	
			}	
		}	
	}
	

	/**
	 * Queued, waiting and uploading count as active.
	 */
	public boolean isActiveUploadList(UploadElem elem){
		return elem.getStatus().equals(UploadElem.UPLOAD_STATUS_QUEUED) 
				|| elem.getStatus().equals(UploadElem.UPLOAD_STATUS_WAITING)
				|| elem.getStatus().equals(UploadElem.UPLOAD_STATUS_UPLOADING);
	}
	
	/**
	 * Terminal statuses are END, END_MAYBE, FAILED, NETWORK_ERROR, FULLSTORAGE and
	 * INACTIVE_USER_STATE; everything else counts as not finished.
	 */
	public boolean isNotActiveUploadList(UploadElem elem){
		return !(elem.getStatus().equals(UploadElem.UPLOAD_STATUS_END) 
				|| elem.getStatus().equals(UploadElem.UPLOAD_STATUS_END_MAYBE)
				|| elem.getStatus().equals(UploadElem.UPLOAD_STATUS_FAILED)
				|| elem.getStatus().equals(UploadElem.UPLOAD_STATUS_NETWORK_ERROR)
				|| elem.getStatus().equals(UploadElem.UPLOAD_STATUS_FULLSTORAGE)
				|| elem.getStatus().equals("INACTIVE_USER_STATE"));
	}
	
	/** 
	 * aggiorna la lista di upload con status effettivo se quello precedente era queued.
	 *  
	 */
	public synchronized void execUpload(){

		//se ci sono elementi in coda per l'upload li esegue aggiornando lo status a waiting
		
		for(int j=0; j < elemList.size();j++){
			
			UploadElem elem = elemList.get(j);
			
			if(uploadRunning >= MAX_UPLOAD_RUNNING){
				break;
			}
			if(elem.getStatus().equals(UploadElem.UPLOAD_STATUS_QUEUED)){
				
				// Offline or Wi-Fi-only on mobile data leaves the element queued and just
				// refreshes the notification.
				if(ntc.isInternetConnected()){
					
					if(ntc.isWiFiInternetNetwork() || !elem.getUploadConnType().equals(UploadElem.UPLOAD_CONNTYPE_WIFI)){

						// Remaining quota is re-read per element and not reduced by items started
						// in this pass: max 1000, used 800, size 500 gives FULLSTORAGE.
						if(elem.getFileSize() > getStorageRemaining()){
							elem.setStatus(UploadElem.UPLOAD_STATUS_FULLSTORAGE);
						}
						else{
							elem.setStatus(UploadElem.UPLOAD_STATUS_WAITING);
							elem.setUploadProg(getUploadProg());
							
							// j is the position within elemList and is used only in log lines.
							addExecUploadElement(elemList.get(j),j);
						}
					}else{
						checkUploadForNotification();
					}
				}else{
					checkUploadForNotification();
				}
			}
		}
		//upload di foto da import
		for(int j=0; j < elemListImportPhoto.size();j++){
			
			UploadElem elem = elemListImportPhoto.get(j);
			
			if(uploadRunning >= MAX_UPLOAD_RUNNING){
				break;
			}
			if(elem.getStatus().equals(UploadElem.UPLOAD_STATUS_QUEUED)){
				
				if(ntc.isInternetConnected()){
					
					if(ntc.isWiFiInternetNetwork() || !elem.getUploadConnType().equals(UploadElem.UPLOAD_CONNTYPE_WIFI)){

						if(elem.getFileSize() > getStorageRemaining()){
							elem.setStatus(UploadElem.UPLOAD_STATUS_FULLSTORAGE);
						}
						else{
							elem.setStatus(UploadElem.UPLOAD_STATUS_WAITING);
							elem.setUploadProg(getUploadProg());
							
							// Here j indexes the photo import list, not elemList.
							addExecUploadElement(elemListImportPhoto.get(j),j);
						}
					}else{
						checkUploadForNotification();
					}
				}else{
					checkUploadForNotification();
				}
			}
		}
		//upload di video da import
		for(int j=0; j < elemListImportVideo.size();j++){
			
			UploadElem elem = elemListImportVideo.get(j);
			
			if(uploadRunning >= MAX_UPLOAD_RUNNING){
				break;
			}
			if(elem.getStatus().equals(UploadElem.UPLOAD_STATUS_QUEUED)){
				
				if(ntc.isInternetConnected()){
					
					if(ntc.isWiFiInternetNetwork() || !elem.getUploadConnType().equals(UploadElem.UPLOAD_CONNTYPE_WIFI)){

						if(elem.getFileSize() > getStorageRemaining()){
							elem.setStatus(UploadElem.UPLOAD_STATUS_FULLSTORAGE);
						}
						else{
							elem.setStatus(UploadElem.UPLOAD_STATUS_WAITING);
							elem.setUploadProg(getUploadProg());
							
							addExecUploadElement(elemListImportVideo.get(j),j);
						}
					}else{
						checkUploadForNotification();
					}
				}else{
					checkUploadForNotification();
				}
			}
		}
		//upload di audio da import
		for(int j=0; j < elemListImportAudio.size();j++){
			
			UploadElem elem = elemListImportAudio.get(j);
			
			if(uploadRunning >= MAX_UPLOAD_RUNNING){
				break;
			}
			if(elem.getStatus().equals(UploadElem.UPLOAD_STATUS_QUEUED)){
				
				if(ntc.isInternetConnected()){
					
					if(ntc.isWiFiInternetNetwork() || !elem.getUploadConnType().equals(UploadElem.UPLOAD_CONNTYPE_WIFI)){

						if(elem.getFileSize() > getStorageRemaining()){
							elem.setStatus(UploadElem.UPLOAD_STATUS_FULLSTORAGE);
						}
						else{
							elem.setStatus(UploadElem.UPLOAD_STATUS_WAITING);
							elem.setUploadProg(getUploadProg());
							
							addExecUploadElement(elemListImportAudio.get(j),j);
						}
					}else{
						checkUploadForNotification();
					}
				}else{
					checkUploadForNotification();
				}
			}
		}
	}
	
	/**
	 * Registers the thread under its number before starting so cancel paths can find it; upload()
	 * only posts, so the count rises before setup runs.
	 */
	private void addExecUploadElement(UploadElem elem,int pos) {
		 UploadFileThread upload = new UploadFileThread(elem,pos);
		 uploadThread.put(Integer.toString(elem.getUploadProg()),upload);
		 upload.upload();
		 Utils.log("Uploader","UploadService - execUpload() starting new queued elem id:" + elem.getId() + " array position: " + pos);
		 uploadRunning+=1;
	}

		
	/**
	 * Counts only elemList. Uploading wins: e.g. 2 END and 1 UPLOADING of 5 shows 3 of 5. If all
	 * are done, including an empty list, the finish or empty text appears; otherwise errors, then
	 * Wi-Fi waits. If none of these applies, the notification is left unchanged.
	 */
	private void checkUploadForNotification() {
		
		int totUploaded = 0;
		int totUploading = 0;
		int totError = 0;
		int totWaiting = 0;
		int totWaitingWiFi = 0;
		for(int j=0; j < elemList.size();j++){
			UploadElem elem = elemList.get(j);		
			if(elem.getStatus().equals(UploadElem.UPLOAD_STATUS_END) || elem.getStatus().equals(UploadElem.UPLOAD_STATUS_END_MAYBE) || elem.getStatus().equals("INACTIVE_USER_STATE")){
				totUploaded++;
			}
			if(elem.getStatus().equals(UploadElem.UPLOAD_STATUS_FAILED) 
					|| elem.getStatus().equals(UploadElem.UPLOAD_STATUS_FULLSTORAGE)
					|| elem.getStatus().equals(UploadElem.UPLOAD_STATUS_NETWORK_ERROR)
					|| elem.getStatus().equals(UploadElem.UPLOAD_STATUS_DESTFOLDER_ERROR)
					|| elem.getStatus().equals(UploadElem.UPLOAD_STATUS_UNSUPPORTED)){
				totError++;
			}
			if(elem.getStatus().equals(UploadElem.UPLOAD_STATUS_UPLOADING)){
				totUploading++;
			}
			if(elem.getStatus().equals(UploadElem.UPLOAD_STATUS_QUEUED)
				|| elem.getStatus().equals(UploadElem.UPLOAD_STATUS_WAITING)	){
				totWaiting++;
			}
			
			if(elem.getStatus().equals(UploadElem.UPLOAD_STATUS_QUEUED) && ntc.isWiFiInternetNetwork() == false && elem.getUploadConnType().equals(UploadElem.UPLOAD_CONNTYPE_WIFI)){
				totWaitingWiFi++;
			}
		}

			
		if(totUploading > 0){
			updateNotification(getString(R.string.uploadmulti_upload_loading_notify,(totUploaded + totUploading),elemList.size()));
		}
		else if(totUploaded == elemList.size()){
				updateNotification(totUploaded == 0 ? getString(R.string.uploadmulti_upload_listempy): getString(R.string.uploadmulti_upload_finish_notify,totUploaded,totUploaded));
		}
		else{
			if(totError > 0){
				// The count and a singular or plural suffix ("o" or "i") are passed to the string
				// resource.
				updateNotification(getString(R.string.uploadmulti_upload_finish_error,totError, totError > 1 ? "i" : "o"));
			}
			else if(totWaitingWiFi > 0){
				updateNotification(getString(R.string.uploadmulti_upload_waitingwifi_notify,totWaitingWiFi));
			}
		}
	}
	
	/**
	 * Quota is maxstorage minus storage from preferences: "1000" and "250" give 750. Missing keys
	 * default to "0", and a parse failure leaves the failing value and any later one at 0, so with
	 * nothing stored any positive size gives FULLSTORAGE.
	 */
	private long getStorageRemaining(){
		
		SharedPreferences sessions = getApplicationContext().getSharedPreferences("timcloud_prefs", 0);
		
		String storageTxt = sessions.getString("storage", "0");
		String maxTxt = sessions.getString("maxstorage", "0");
		
		long storageByte = 0;
		long maxByte = 0;
		
		try{
			storageByte = Long.valueOf(storageTxt);
			maxByte = Long.valueOf(maxTxt);
		}catch(Exception e){}
		
		return maxByte - storageByte;
	}
	
	private synchronized void insertUploaded(UploadElem elem){
		// The list is replaced only when the insert reports a positive result and the reload is
		// non-empty.
		if(adapter.insertUploaded(elem) > 0){
			ArrayList<UploadElem> refreshUploaded  = adapter.getLastUploadElem();
			if(refreshUploaded != null){
				if(refreshUploaded.size() > 0)
					elemListUploaded = refreshUploaded;
			}
				
		}
	}
	
	private synchronized boolean checkElemIfQueued(UploadElem elem){
		boolean checkIfQueued = false;
		try{
			 // Any adapter exception counts as not present.
			 checkIfQueued = adapter.isPresentQueued(elem);
		} catch(Exception e){}
		 
		return checkIfQueued;
	}
	
	private synchronized boolean checkElemIfFailed(UploadElem elem){
		boolean checkIfFailed = false;
		try{
			checkIfFailed = adapter.isPresentFailed(elem);
		} catch(Exception e){}
		
		return checkIfFailed;
	}
	
	/**
	 * These database wrappers are synchronized on the service instance, as execUpload is.
	 */
	private synchronized void insertFailed(UploadElem elem){
		adapter.insertFailed(elem);
	}
	
	private synchronized void insertQueued(UploadElem elem) {
		adapter.insertQueued(elem);
	}
	
	private synchronized void deleteFailed(UploadElem elem){
		adapter.deleteFailed(elem);
	}
	
	private synchronized void deleteQueued(UploadElem elem) {
		adapter.deleteQueued(elem);
	}
	
	/**
	 * Moves an import element into elemList after a generic failure, choosing its list by the
	 * UPLOAD_TYPE constants.
	 */
	private void uploadImportError(UploadElem elem){
		if(elem.getUploadType() == UploadElem.FROM_IMPORT_UPLOAD){
			if(elem.getType().equals(UploadElem.UPLOAD_TYPE_PHOTO)){
				elemListImportPhoto.remove(elem);
			}else if(elem.getType().equals(UploadElem.UPLOAD_TYPE_VIDEO)){
				elemListImportVideo.remove(elem);
			}else if(elem.getType().equals(UploadElem.UPLOAD_TYPE_MUSIC)){
				elemListImportAudio.remove(elem);
			}
			elemList.add(elem);
		}
	}
	
	/**
	 * The three cancelImport methods differ only in log text: only an uploading element has its
	 * thread cancelled, queued ones just get the finish broadcast, and the caller removes them
	 * from the list.
	 */
	private void cancelImportPhotoUpload(UploadElem elemImport, boolean sendIntent){
		if(elemImport.getStatus().equals(UploadElem.UPLOAD_STATUS_UPLOADING)){
			uploadThread.get(Integer.toString(elemImport.getUploadProg())).cancelUpload();
		}
		if (elemImport.getUploadType() == UploadElem.FROM_IMPORT_UPLOAD && sendIntent) {
			Intent intent = new Intent("media_import_finish_action");
			intent.putExtra("type", elemImport.getType());
			intent.putExtra("internal_stored", elemImport.getIsInternalStorage());
			intent.putExtra("id", elemImport.getId());
			intent.putExtra("result", true);
			UploadService.this.sendBroadcast(intent);
		}
		Utils.log("Uploader","UploadService cancelImportPhotoUpload removed elem: " + elemImport.getId());
	}
	
	private void cancelImportVideoUpload(UploadElem elemImport, boolean sendIntent){
		if(elemImport.getStatus().equals(UploadElem.UPLOAD_STATUS_UPLOADING)){
			uploadThread.get(Integer.toString(elemImport.getUploadProg())).cancelUpload();
		}
		if (elemImport.getUploadType() == UploadElem.FROM_IMPORT_UPLOAD && sendIntent) {
			Intent intent = new Intent("media_import_finish_action");
			intent.putExtra("type", elemImport.getType());
			intent.putExtra("internal_stored", elemImport.getIsInternalStorage());
			intent.putExtra("id", elemImport.getId());
			intent.putExtra("result", true);
			UploadService.this.sendBroadcast(intent);
		}
		Utils.log("Uploader","UploadService cancelImportVideoUpload removed elem: " + elemImport.getId());
	}
	
	private void cancelImportAudioUpload(UploadElem elemImport, boolean sendIntent){
		if(elemImport.getStatus().equals(UploadElem.UPLOAD_STATUS_UPLOADING)){
			uploadThread.get(Integer.toString(elemImport.getUploadProg())).cancelUpload();
		}
		if (elemImport.getUploadType() == UploadElem.FROM_IMPORT_UPLOAD && sendIntent) {
			Intent intent = new Intent("media_import_finish_action");
			intent.putExtra("type", elemImport.getType());
			intent.putExtra("internal_stored", elemImport.getIsInternalStorage());
			intent.putExtra("id", elemImport.getId());
			intent.putExtra("result", true);
			UploadService.this.sendBroadcast(intent);
		}
		
		Utils.log("Uploader","UploadService cancelImportAudioUpload removed elem: " + elemImport.getId());
	}

	/**
	 * Post-increment: the first call returns 1, the next 2; synchronized so concurrent callers get
	 * distinct numbers.
	 */
	private synchronized int getUploadProg(){
		return uploadProg++;
	}
}
