package it.ixdevex.timphonebook.task;

import android.content.Context;
import android.os.Handler;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.downloader.util.InputStreamListenerInterface;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.exceptions.TIMCloudException;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timphonebook.Config;
import it.ixdevex.timphonebook.PhonebookManager;
import it.ixdevex.timphonebook.contact.ContactDbAdapter;
import it.ixdevex.timphonebook.contact.LocalDatabaseContacts;
import it.ixdevex.timphonebook.contact.LocalDatabaseHandler;
import it.ixdevex.timphonebook.contact.LocalDatabaseSyncHandler;
import it.ixdevex.timphonebook.contact.objects.Contact;
import it.ixdevex.timphonebook.downloader.UploaderPhonebook;
import it.ixdevex.timphonebook.exception.InternalServerErrorException;
import it.ixdevex.timphonebook.exception.ServerLockedException;
import it.ixdevex.timphonebook.exception.SessionExpiredException;
import it.ixdevex.timphonebook.exception.TokenExpiredException;
import it.ixdevex.timphonebook.utils.DeviceUtils;
import it.ixdevex.timphonebook.utils.SharedPrefs;
import it.ixdevex.timphonebook.utils.SynchUtils;
import it.ixdevex.timphonebook.utils.TaskUtils;
import it.ixdevex.timphonebook.utils.Utilities;
import it.ixdevex.timphonebook.utils.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task to handle synchronization phonebook contacts between server and device.
 */
public class SyncDbTask extends GenericTask<Void, Void, Void> implements InputStreamListenerInterface {	
	
	// data for server notification
	private Map<String, ArrayList<Contact>> mapOfContacts = new HashMap<String, ArrayList<Contact>>();
	private ArrayList<Contact> editedContactsClientSide = new ArrayList<Contact>();
	private ArrayList<Contact> originalContactsClientSide = new ArrayList<Contact>(); //field required for contacts conflict.
	private ArrayList<String> addedContactsClientSide = new ArrayList<String>();
	private ArrayList<String> deletedContactsClientSide = new ArrayList<String>();
	
	private String oldSyncStatus;
	private boolean requestedByUser;
	private String syncType;
	private boolean isBatteryLevelEnough = false;
	private ContactDbAdapter mDbAdapter;
	private String deletedContactsLastSync, editedContactsLastSync, addedContactsLastSync, sentAddedContactsLastSync, sentDeletedContactsLastSync, sentEditedContactsLastSync;
	private String responseCode, responseDescription;
	private boolean cancel;
	private String cancelType;
	private boolean avoidSyncNotification = false;
	private Boolean sendAllContactList;
	private Boolean deleteAllServer;
	int numberOfThumbnailsInPhone = 0;
	/**
	 * Fixed thumbnail id requested only to keep the server lock alive.
	 */
	private static String THUMB_ID_FOR_LOCK_REFRESHING = "ThumbIdForLockRefreshing";
	
	// Timer task data for refresh lock
	private TimerTask timerTask =  null;
	private Timer t = new Timer();
	
	/**
	 * Constructor to handle synchronization phonebook contacts between server and device 
	 *
	 * @param handler
	 * @param context
	 * @param sendAll
	 * @param deleteAllServer
	 */
	public SyncDbTask(Handler handler, Context context, Boolean sendAll, Boolean deleteAllServer) {
		super(handler, context);
		this.sendAllContactList = sendAll;
		this.deleteAllServer = deleteAllServer;
		this.mDbAdapter = new ContactDbAdapter(mContext);
		isBatteryLevelEnough = DeviceUtils.isBatteryLevelEnough(mContext);
		cancel = false;
		syncType = SharedPrefs.getInstance().getString("syncType");
		requestedByUser = SharedPrefs.getInstance().getBoolean("syncRequestedByUser", false);
		oldSyncStatus = SharedPrefs.getInstance().getString("sync_rubrica_status");
	}
	
	@Override
	public void onPreExecute() {
		super.onPreExecute();
		
		// Recover hole last sync information before removing it by SharedPrefs
		deletedContactsLastSync = SharedPrefs.getInstance().getString("deletedLastSync");
		editedContactsLastSync = SharedPrefs.getInstance().getString("editedLastSync");
		addedContactsLastSync = SharedPrefs.getInstance().getString("addedLastSync");
		sentAddedContactsLastSync = SharedPrefs.getInstance().getString("sentAddedLastSync");
		sentDeletedContactsLastSync = SharedPrefs.getInstance().getString("sentDeletedLastSync");
		sentEditedContactsLastSync = SharedPrefs.getInstance().getString("sentEditedLastSync");
		responseCode = SharedPrefs.getInstance().getString("responseCode");
		responseDescription = SharedPrefs.getInstance().getString("responseDescription");
		
		// Removing last synchronization data
		SharedPrefs.getInstance().removeString("deletedLastSync");
		SharedPrefs.getInstance().removeString("editedLastSync");
		SharedPrefs.getInstance().removeString("addedLastSync");
		SharedPrefs.getInstance().removeString("sentAddedLastSync");
		SharedPrefs.getInstance().removeString("sentDeletedLastSync");
		SharedPrefs.getInstance().removeString("sentEditedLastSync");
		SharedPrefs.getInstance().removeString("responseCode");
		SharedPrefs.getInstance().removeString("responseDescription");
	}

	@Override
	public Void doInBackground(Void... params) {		
		if (isBatteryLevelEnough) {	
			// Change the status to in progress
			Utils.logPB("Sync Task init");
			// The status before this change was read in the constructor and is restored in
			// onPostExecute when the sync is skipped.
			SynchUtils.getInstance().setSyncStatus("3");
			Utils.logPB("Sync Task init - " + SynchUtils.getInstance().getSyncStatus());
			
			// analyze the situation before sync contacts
			Utils.logPB("Removing last sync information");
			
			if (!mDbAdapter.isDbOpen()) mDbAdapter.open();
			
			// Removing old information that are no more valid
			ArrayList<String> serverIdsConflicts = mDbAdapter.fetchServerIdsConflicts();
			for (int i = 0; i < serverIdsConflicts.size(); i++) {
				String clientId = mDbAdapter.fetchClientIdByServerId(serverIdsConflicts.get(i));
				mDbAdapter.deleteContactConflict(clientId);
			}

			if (mDbAdapter.isDbOpen()) mDbAdapter.close();
			
			String fromWhere = "fromSync";
			LocalDatabaseSyncHandler ldsh = new LocalDatabaseSyncHandler(mContext);
			
			if(!mDbAdapter.isDbOpen()) mDbAdapter.open();
			mDbAdapter.cleanSyncTempTable(); //Cleaning the temporary table... just for safety :-)
			// Reinitialize the exported column if needed
			mDbAdapter.updateExportColumn("0");
			
			
			// Step 1: first synchrotask - recow the fullphonebook and merge it with the db one.
			// returns if there are any contact to be uploaded, 
			// if this task is 1st sync then no previous mapOfContacts
			if(!sendAllContactList){
				mapOfContacts = ldsh.writeUpdatedApplicationDb(fromWhere);
				originalContactsClientSide = mapOfContacts.get("mapOfOriginalContacts");
				editedContactsClientSide = mapOfContacts.get("mapOfModifiedContacts");
				addedContactsClientSide = mDbAdapter.fetchAllContactIdsToExport();
				deletedContactsClientSide = mDbAdapter.fetchAllContactIdsDeleted();
			}
			else{
				if(deleteAllServer){
					fromWhere = "fromFirstSync";
				}					
				mapOfContacts = ldsh.writeUpdatedApplicationDb(fromWhere);
				addedContactsClientSide = mDbAdapter.fetchAllContactIdsNotDeleted();
			}
			
			
			if(mDbAdapter.isDbOpen()) mDbAdapter.close();

			// An automatic sync that the user did not request and that finds no local originals,
			// edits, additions or deletions skips the server call. onPostExecute then puts back
			// the previous status and last-sync figures without notifying the user. In the
			// send-all path only the additions list is filled, so this holds only when there are
			// no contacts to add.
			if (syncType.equals("au") && !requestedByUser && 
						(originalContactsClientSide == null || originalContactsClientSide.size() == 0) &&
						(editedContactsClientSide == null || editedContactsClientSide.size() == 0) &&
						(addedContactsClientSide == null || addedContactsClientSide.size() == 0) &&
						(deletedContactsClientSide == null || deletedContactsClientSide.size() == 0)) {
					
					avoidSyncNotification = true;
					
			} else {
				// Getting the number of thumbnails that should be sent from the device to the server during synchronization
				numberOfThumbnailsInPhone = getNumberOfThumbnailToSendClientSide();
				Utils.logPB("SyncDB Task - Trovate " + getNumberOfThumbnailToSendClientSide() + " foto da mandare");
				
				// publishProgress is called from a separate thread so that the user prompt in
				// onProgressUpdate is requested while this thread goes on to wait() below. The
				// prompt is requested whenever a sync goes ahead, even when no wait follows.
				Thread thread = new Thread() {
					public void run() {		    						    			
						try {
							publishProgress();
						} catch (Exception e) {
							e.printStackTrace();
						}									
					}
				};
				thread.start();
				
				// Wait until the uset choose to continue or to cancel sync only if the limits are close to the bounds
				if (numberOfThumbnailsInPhone > 500 || (DeviceUtils.getDeviceConnection(mContext).equals("3g Connection") && numberOfThumbnailsInPhone > 150)) {
					try {
						synchronized(this) {
							Utils.logPB("SyncDb Task - in wait in attesa della scelta utente");
							// The background thread blocks here on this task's monitor until
							// something calls notify on the same object; the user's choice is then
							// read from PhonebookManager below. The wait only happens above 500
							// photos, or above 150 on a "3g Connection": 200 photos on 3g waits,
							// 200 on another connection does not.
							wait();
						} 
					} catch(InterruptedException e) {
						e.printStackTrace();
					}	    				
				}
				
				// Read only after the possible wait, so the user's choice is seen.
				cancel = PhonebookManager.getCancelTask();
				cancelType = PhonebookManager.identifyHowSyncWasCanceled;

				Utils.logPB("SyncDB Task - CANCEL value: " + cancel);		

				if (!cancel) {	
					// Server Request
					String url = Config.getGetContactsChangesUrl(mToken);
					String syncTag = SharedPrefs.getInstance().getString("deviceSyncTag", "");
					
					Dictionary<String, String> requestParams = new Hashtable<String, String>();
					requestParams.put("token", mToken);
					requestParams.put("callingDeviceId", DeviceUtils.getDeviceId());
					// A full send uses sync tag "0". Otherwise the stored tag is sent, or "" if
					// none is stored.
					if(!sendAllContactList){
						requestParams.put("syncTag", syncTag);
					}
					else{
						requestParams.put("syncTag", "0");
					}
					
					logRequest("GetContactsChanges", url, requestParams);
					
					return doPost(url, requestParams, POST_CONTENT_TYPE_HEADER, null, true);
				}
				else {
					// Restore situation before sync
					restoreDbToPreviousSituation();
					mMessage.arg1 = 1;

					if (cancelType.equals(PhonebookManager.syncCanceledManually)) {
						// The user abort sync manually
						mMessage.obj = PhonebookManager.syncCanceledManually;
					} else {
						// The user not manage sync
						mMessage.obj = PhonebookManager.syncCanceledAutomatically;
					}
						
					Utils.logPB("Message obj: " + mMessage.obj);
				}
			}
		} else {						
			// No server request and no database changes are made when the battery is too low.
			mMessage.arg1 = 1;						
			mMessage.obj = mContext.getResources().getString(R.string.sync_rubrica_failed_low_battery);				
		}
		
		// The returned value can be used in the postexecution if it's needed
		return null;		
	}
	
	/**
	 * Counts contacts with a non-empty photo hash. Edited contacts carry the hash; for added
	 * contacts it is looked up by client id.
	 */
	private int getNumberOfThumbnailToSendClientSide() {
		int numberOfThumbnailToSend = 0;
		int sizeOfEdited = editedContactsClientSide.size();
		int sizeOfAdded = addedContactsClientSide.size();
		
		// Edited contacts
		if (editedContactsClientSide != null && sizeOfEdited != 0) {
			for (int j = 0; j < sizeOfEdited; j++) {
				String editedContactClientSidePhotohash = editedContactsClientSide.get(j).getPhotoHash();
				
				if (editedContactClientSidePhotohash != null && !editedContactClientSidePhotohash.equals("")) {
					numberOfThumbnailToSend++;
				}
			}
		}
		
		// Added contacts
		if (addedContactsClientSide != null && sizeOfAdded != 0) {
			LocalDatabaseContacts ldc = new LocalDatabaseContacts(mContext);
			
			for (int j = 0; j < sizeOfAdded; j++) {
				String addedContactClientSidePhotohash = ldc.getPhotoHash(addedContactsClientSide.get(j));
				
				if (addedContactClientSidePhotohash != null && !addedContactClientSidePhotohash.equals("")) {
					numberOfThumbnailToSend++;
				}
			}
		}
		
		return numberOfThumbnailToSend;
	}	
	
	@Override
	public void onProgressUpdate(Void... values) {
		PhonebookManager.notifyUserAboutConnectionLimitation(SyncDbTask.this, mContext, numberOfThumbnailsInPhone);		    		
		super.onProgressUpdate(values);
	}
	
	@Override
	public void onPostExecute(final Void result) {		
		super.onPostExecute(result);	
		
		if (!avoidSyncNotification) {										
			// Updating last SYNC date for cuncurrent task operation
			PhonebookManager.getInstance().setLastSyncTime();
	
			Utils.logPB("Sync Task end");
			
			// The class stipulate an invoke with sync or error status
			if (mHandler != null) mHandler.handleMessage(mMessage);
		} else {
			// Blank or missing counters are written back as "0". Response code and description go
			// back as read, so a missing value stays missing.
			avoidSyncNotification = false;
			PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);			
			SynchUtils.getInstance().setSyncStatus(oldSyncStatus);
			
			if (deletedContactsLastSync == null || deletedContactsLastSync.equals("")) {
				deletedContactsLastSync = "0";
			}
			
			if (editedContactsLastSync == null || editedContactsLastSync.equals("")) {
				editedContactsLastSync = "0";
			}
			
			if (addedContactsLastSync == null || addedContactsLastSync.equals("")) {
				addedContactsLastSync = "0";
			}
			
			if (sentAddedContactsLastSync == null || sentAddedContactsLastSync.equals("")) {
				sentAddedContactsLastSync = "0";
			}
			
			if (sentDeletedContactsLastSync == null || sentDeletedContactsLastSync.equals("")) {
				sentDeletedContactsLastSync = "0";
			}
			
			if (sentEditedContactsLastSync == null || sentEditedContactsLastSync.equals("")) {
				sentEditedContactsLastSync = "0";
			}
			
			SharedPrefs.getInstance().setString("deletedLastSync", deletedContactsLastSync);
			SharedPrefs.getInstance().setString("editedLastSync", editedContactsLastSync);
			SharedPrefs.getInstance().setString("addedLastSync", addedContactsLastSync);
			SharedPrefs.getInstance().setString("sentAddedLastSync", sentAddedContactsLastSync);
			SharedPrefs.getInstance().setString("sentDeletedLastSync", sentDeletedContactsLastSync);
			SharedPrefs.getInstance().setString("sentEditedLastSync", sentEditedContactsLastSync);
			SharedPrefs.getInstance().setString("responseCode", responseCode);
			SharedPrefs.getInstance().setString("responseDescription", responseDescription);
			
			Utils.logPB("Sync Task end without notification to the user!");
		}
		
		// Update shared prefs for wait operation mechanism
		SharedPrefs.getInstance().setBoolean("waitOperationsInProgress", false);
		// Update shared prefs for sync requested by user
		SharedPrefs.getInstance().setBoolean("syncRequestedByUser", false);
	}
	
	@Override
	protected int handleResponse(InputStream inputStream, Header contentType) throws Exception {
		/*PARSING MULTIPART because now I can receive synchronization data plus FullPhonebook*/
		Map<String, byte[]> parsedValues = TaskUtils.getValuesFromParsedMultipart(inputStream, contentType);
		
		// I should find 2 values: 1) response --> the application JSON string; 2) contactList --> is the file gzcompressed

		//Initializing the application GetContactChanges JSON
		JSONObject jsonContactsChangesList = null;

		// TODO Write an algorithm to heck if there are some image to download or not and set a counter this case the function wait after completed calculation.
		//recovering the 1st JSON
		// contactList is not checked because could be empty (so contactList doesn't exist) or does exist.

		byte[] firstJson = parsedValues.get("response");
		// parseFirstJSON throws on every non-zero response code. It returns false when the server
		// reports no changes, and then contactList is not read and jsonContactsChangesList stays
		// null. An IO or JSON failure while decompressing ends the sync with an error.
		if(this.readFirstJson(firstJson)){
			//recovering the json 2nd if response JSON is ok
			byte[] contactsChangesList = parsedValues.get("contactList");
			try{//Parsing JSON
			String uncompressedContactsChangesString = Utilities.decompressUsingGZip(contactsChangesList);
			jsonContactsChangesList = new JSONObject(uncompressedContactsChangesString);
			Utils.logPB("Received synch JSON " + uncompressedContactsChangesString);
			} catch (IOException | JSONException e1) {
				launcAbortSync = true;
				mMessage.arg1 = -1;
				mMessage.obj = TaskUtils.getClientErrorMessage();
				e1.printStackTrace();
				throw e1;
			}
		}
		// TODO check if contact image is good.

		// 2) Second POST (UpdateContacts)
		
		String sessionId = SharedPrefs.getInstance().getString("sessionId", "");
		
		/*creates connection*/
		String url = Config.getUpdateContactsUrl(mToken);
		
		/*params of the the connection*/
		Dictionary<String, String> requestParams = new Hashtable<String, String>();
		requestParams.put("token", mToken);
		requestParams.put("sessionId", sessionId);
		
		Boolean isChanged;
		String jsonString;
		String[] contactIdsArray;
		// Sync application task - merge text and thumbnails
		LocalDatabaseHandler localDatabaseHandler = new LocalDatabaseHandler(mContext);
		
		//if sendAllContactList means it is the 1st sync. In that case despite application behaviour we send all the contacts to the server
		if(sendAllContactList){
			// The first full sync always sends isChanged "y".
			isChanged = true;
			
			Map<String, Object> syncMergeMap = localDatabaseHandler.generateMergeObjects(jsonContactsChangesList);
			
			JSONObject serverJsonObject = (JSONObject) syncMergeMap.get("contactsListServerMerge");
			// Contacts the server already recognizes are left out of the generated JSON; the merge
			// changes nothing else.
			ArrayList<String> idsNotAddInJSONObject = (ArrayList<String>) syncMergeMap.get("contactsIdsNotToBeSentMerge");
			//The merge doesn't change nothing. Only exclude the contact already recognized from the server.
			JSONObject phonebook = localDatabaseHandler.generateJson(idsNotAddInJSONObject);
			
			// When the server contacts are to be deleted, every server contact is appended
			// to the local contact list with the hidden tag set to "y".
			if(deleteAllServer){				
				JSONObject localPhonebook = phonebook.getJSONObject("phonebook");
				JSONArray localContactList = localPhonebook.getJSONArray("contact-list");
				
				if(jsonContactsChangesList != null){
					JSONObject serverPhonebook = jsonContactsChangesList.getJSONObject("phonebook");
					JSONArray serverContactList = serverPhonebook.getJSONArray("contact-list");
	
					for(int i = 0; i < serverContactList.length(); i++){
						JSONObject serverContact = serverContactList.getJSONObject(i);
						String hidden = serverContact.optString("hidden");
						if(hidden!= null && hidden.equals("n")){
							serverContact.remove("hidden");
							serverContact.put("hidden", "y");
						}
						else{
							if(hidden == null || hidden.equals("")){
								serverContact.put("hidden", "y");
							}
						}
						localContactList.put(serverContact);
					}				
				}
			}
						
			//serializing JSON application file into jsonString will be used in the following upload.
			jsonString = phonebook.toString();
			
			// This runs after the server contacts are appended, so the stored count includes them:
			// 13 in the example above.
			writeSentAddedInMerge(phonebook);
			
			Utils.logPB("First SyncTask - sending merge JSON: "+jsonString);
			
			/*FIRST STEP 1ST-SYNC USER UPLOAD*/
			//Going to recover all the contact details of all the checked (dirty) contacts. This to write a JSON to be sent. 
			List<String> contactsIdImageList = localDatabaseHandler.getContactsIdImageList();
			/*conversion cast.*/
			contactIdsArray = new String[contactsIdImageList.size()];
			contactIdsArray = contactsIdImageList.toArray(contactIdsArray);
			
			Utils.logPB("FirstSyncTask - photos found: " + contactIdsArray.length);

			// In this path the returned map is not used; the call only applies the server changes.
			TaskUtils.getInstance().handleContactChangesFromSync(
					serverJsonObject,
					mToken, sessionId, addedContactsClientSide, deletedContactsClientSide, editedContactsClientSide,
					originalContactsClientSide, null);
		}
		
				
		/* SECOND POST CALL */
		//The merge json is generated, not sent because the call is leaved to the Multipost
		else{
			//we don't care if it has been changed or not with previous Updates on our local rubrica
			ArrayList<String> idsNotAddInJSONObject = new ArrayList<String>();
			//we cannot have preciously merged from sync so we're going to check/create the JSON to send
			if(jsonContactsChangesList != null){ 
				Map<String, Object> syncMergeMap = localDatabaseHandler.generateMergeObjects(jsonContactsChangesList);
				//the merge is needed in this point to check if the recovered maybe updated contact is present in the merge map.			
				idsNotAddInJSONObject = (ArrayList<String>) syncMergeMap.get("contactsIdsNotToBeSentMerge");
			}
			//Parse and handleContactChanges (thumbnails) of the previous JSON
			Map<String, Object> synchMap = TaskUtils.getInstance().handleContactChangesFromSync(
					jsonContactsChangesList, 
					mToken, sessionId, addedContactsClientSide, deletedContactsClientSide, editedContactsClientSide,
					originalContactsClientSide, idsNotAddInJSONObject);
			// The map must hold "isChanged", "json" and "ids". A missing "json" or "ids" entry
			// gives a NullPointerException below.
			isChanged = (Boolean) synchMap.get("isChanged");
			JSONObject jsonToSend = (JSONObject) synchMap.get("json");
			ArrayList<String> contactIdsArrayList = (ArrayList<String>) synchMap.get("ids");
			contactIdsArray = new String[contactIdsArrayList.size()];
			for(int i = 0; i < contactIdsArrayList.size(); i++){
				contactIdsArray[i] = contactIdsArrayList.get(i);					
			}
			Utils.logPB("ContactIDImages length = " + contactIdsArrayList.size());
			jsonString = jsonToSend.toString();
			Utils.logPB("Sending sync JSON "+jsonString);
		}
		
		if(isChanged)
			requestParams.put("isChanged", "y");
		else
			requestParams.put("isChanged", "n");
		
		logRequest("UpdateContacts", url, requestParams);
		
		/*Actually calling method to call MULTI-POST*/
		t = new Timer();
		
		Utils.logPB("---//--- Refresh Lock in Sync: Lanciato Timer");
		
		timerTask = new TimerTask() {
		    @Override
		    public void run() {
		    	refreshLockDuringSync();	    	
		    }
		};
		
		// Each delay = 6 minutes
		t.schedule(timerTask, 6 * 60 * 1000, 6 * 60 * 1000);
		InputStream res = UploaderPhonebook.getInstance().uploadPhonebook(url, requestParams, jsonString, contactIdsArray, SyncDbTask.this);
		// Timer to refresh the lock
		t.cancel();
		Utils.logPB("---//--- Refresh Lock in Sync: Timer cancellato");
				
		int resultCode;
		// The task can be not succesfull if the upload service has returned a null value
		if (res == null) {
			mMessage.arg1 = -1;
			int errorCode = SharedPrefs.getInstance().getInt("errorCode");
			if (errorCode == 401) {
				Utils.logPB("Token scaduto durante l'upload");
				SharedPrefs.getInstance().removeString("errorCode");
				mMessage.obj = mContext.getResources().getString(R.string.generic_action_error);
			} else {
				Utils.logPB("Nessuna risposta dal server durante l'upload");
				mMessage.obj = mContext.getResources().getString(R.string.generic_action_error);
			}
			
			restoreDbToPreviousSituation();
			resultCode = 1;
		} else {
			try {
				String response = IOUtils.toString(res);
				Utils.logPB("RESPONSE Update Contacts " + response);
				JSONArray idClientServerUpdatesJSONArray = TaskUtils.getInstance()
						.parseJSONResponseWithSyncTag(response, "fromSync", mToken, POST_CONTENT_TYPE_HEADER);
				//At this point everything is gone well so it's time to establish the new ids and some other merge data that will be needed
				if(idClientServerUpdatesJSONArray != null && idClientServerUpdatesJSONArray.length() > 0){
					LocalDatabaseContacts localDatabaseContacts = new LocalDatabaseContacts();
					localDatabaseContacts.updateServerContactId(idClientServerUpdatesJSONArray);
				}				
				mMessage.arg1 = 0;
				resultCode = 0;
			} 
			catch (SessionExpiredException e) {
				// Each failure sets launcAbortSync and arg1 to -1. The text goes into mMessage.obj
				// because some branches rethrow a new exception without the original message.
				launcAbortSync = true;
				mMessage.arg1 = -1;
				mMessage.obj = e.getMessage();
				e.printStackTrace();
				throw new SessionExpiredException();
			} 
			catch (InternalServerErrorException e) {
				launcAbortSync = true;
				mMessage.arg1 = -1;
				mMessage.obj = e.getMessage();
				e.printStackTrace();
				throw new InternalServerErrorException();
			} 
			catch(TIMCloudException e){
				launcAbortSync = true;
				mMessage.arg1 = -1;								
				mMessage.obj = e.getMessage();
				e.printStackTrace();
				throw e;
			}
			catch(Exception e){
				launcAbortSync = true;
				mMessage.arg1 = -1;							
				mMessage.obj = TaskUtils.getClientErrorMessage();
				e.printStackTrace();
				throw e;
			}
		}
		
		return resultCode;
	}
	
	/**
	 * Store in shared prefs the number of contacts added at this sync.
	 *
	 * @param phonebook
	 */
	private void writeSentAddedInMerge(JSONObject phonebook) {
		// Stores the number of entries in contact-list. A malformed phonebook leaves the value
		// unset.
		try {
			JSONArray localContactList = phonebook.getJSONObject("phonebook").getJSONArray("contact-list");
			SharedPrefs.getInstance().setString("sentAddedLastSync", ""+localContactList.length());
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Read the error codes in the First POST
	 * 
	 * @param byteArray
	 * @return true if the response is Ok
	 * @throws Exception
	 */
	private boolean readFirstJson(byte[] byteArray) throws Exception{
		// The bytes are decoded with the platform default charset. A missing "response" part gives
		// a null array here and a NullPointerException.
		String jsonSring = new String(byteArray);
		return this.parseFirstJSON(jsonSring);
	}
	
	private boolean parseFirstJSON(String jsonString) throws Exception{
		JSONObject getContacsChangesJSON = new JSONObject(jsonString);

		// Log the response
		Utils.logPB("SyncTask - response: " + jsonString);

		String responseCode = getContacsChangesJSON.optString("responseCode");
		String responseDesc = getContacsChangesJSON.optString("responseDesc");
		String isChanged = getContacsChangesJSON.optString("isChanged");
		//since we have multipart...
		String sessionId = getContacsChangesJSON.optString("sessionId");
		// The server value is "forceReset" and defaults to "n". It is forced to "n" when
		// PhonebookManager says to ignore it.
		String forceRestore = getContacsChangesJSON.optString("forceReset", "n");		
		
		if (PhonebookManager.getInstance().getIgnoreForceReset()) {
			forceRestore = "n";
		}
		
		// optString returns "" for a missing responseCode, and Integer.parseInt("") throws
		// NumberFormatException, so a response without a numeric code fails here.
		int code = Integer.parseInt(responseCode);
		mMessage.obj = responseDesc;		
		
		if (sessionId != null && !sessionId.equals("")) {
			SharedPrefs.getInstance().setString("sessionId", sessionId);
		}				
		SharedPrefs.getInstance().setString("forceReset", forceRestore);				
		SharedPrefs.getInstance().setString("forceReset", forceRestore);				
		
		// A non-zero code is stored so the next run's onPreExecute can pick it up as the last sync
		// result.
		if (code != 0) {					
			SharedPrefs.getInstance().setString("responseCode", responseCode);
			SharedPrefs.getInstance().setString("responseDescription", responseDesc);
		}
		
		// Code 0 maps to the return value: true only when isChanged is exactly "y".
		if (code == 0) {			
			if (isChanged.equals("y")) {			
				return true;	
			} else {				
				return false;
			}
		} else if (DownloadManager.isAppCodeForTokenExpired(code)) {
			Utils.logPB("SyncTask - Token expired");
			throw new TokenExpiredException();
		} else if (code == -26) {
			Utils.logPB("SyncTask - Session Expired");
			throw new SessionExpiredException(responseDesc);
		} else if (code == -25) {
			Utils.logPB("SyncTask - Server Locked");
			throw new ServerLockedException(responseDesc);  
		} else if(code == -120){
			TIMCloudException exc = new TIMCloudException(responseDesc, 7);
			Utils.errorPB("Operazione fallita per utente disattivo", exc);
			throw exc;
		}
		else {			
			Utils.errorPB("SyncTask - ERROR: " + responseCode);
			throw new TIMCloudException(responseDesc);
		}
	}
	
	@Override
	protected void restoreDbToPreviousSituation() {
		// Each original contact is deleted before being inserted again, so the restored row
		// replaces the edited one instead of duplicating it. Contacts added during this sync are
		// removed. Deleted contacts are not touched.
		if (!mDbAdapter.isDbOpen()) mDbAdapter.open();
		
		if (originalContactsClientSide != null) {
			for (int i = 0; i < originalContactsClientSide.size(); i++) {
				mDbAdapter.deleteContact(originalContactsClientSide.get(i).getContactIdClient());
				mDbAdapter.insertContactIntoDb(originalContactsClientSide.get(i), 0);
			}
		}
		
		if (addedContactsClientSide != null) {
			for (int i = 0; i < addedContactsClientSide.size(); i++) {
				mDbAdapter.deleteContact(addedContactsClientSide.get(i));
			}
		}
		
		if (mDbAdapter.isDbOpen()) mDbAdapter.close();
	}

	/**
	 * Runs on the Timer thread. Requesting a thumbnail with this fixed id keeps the server lock
	 * alive during a long upload; the returned thumbnail is not used.
	 */
	private void refreshLockDuringSync() {
		GetThumbnail getThumbnail = new GetThumbnail(mContext);			
		String sessionId = SharedPrefs.getInstance().getString("sessionId", "");
		String thumbId = THUMB_ID_FOR_LOCK_REFRESHING;
		getThumbnail.getThumbnailFromId(thumbId, mToken, sessionId, false, POST_CONTENT_TYPE_HEADER);
		Utils.logPB("---//--- Refresh Lock in Sync: Lock refreshed");
	}

	@Override
	public void wroteBytes(long progress) {
		//empty method
	}
}
