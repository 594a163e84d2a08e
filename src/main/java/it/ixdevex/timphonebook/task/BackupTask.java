/*
 * Runs a contact backup as a background task. doInBackground waits while another operation holds
 * the shared preference flags, counts contact photos, may block until the user answers a size
 * warning, and then calls doBackupFileUpload. That method builds the contact JSON and photo id
 * list, posts them through UploaderPhonebook with up to three attempts, and on success updates
 * local export state. The outcome goes in mMessage (arg1 0 success, 1 failure, 7 for error code 7,
 * obj a message). onPostExecute hands mMessage to the handler after resetting the
 * waitOperationsInProgress and isSyncNeeded preferences.
 */
package it.ixdevex.timphonebook.task;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import it.ixdevex.downloader.util.InputStreamListenerInterface;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.exceptions.TIMCloudException;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timphonebook.Config;
import it.ixdevex.timphonebook.PhonebookManager;
import it.ixdevex.timphonebook.contact.LocalDatabaseContacts;
import it.ixdevex.timphonebook.contact.LocalDatabaseHandler;
import it.ixdevex.timphonebook.downloader.UploaderPhonebook;
import it.ixdevex.timphonebook.exception.InternalServerErrorException;
import it.ixdevex.timphonebook.exception.ServerLockedException;
import it.ixdevex.timphonebook.exception.TokenExpiredException;
import it.ixdevex.timphonebook.utils.DeviceUtils;
import it.ixdevex.timphonebook.utils.SharedPrefs;
import it.ixdevex.timphonebook.utils.TaskUtils;
import it.ixdevex.timphonebook.utils.io.IOUtils;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;

public class BackupTask extends GenericTask<String, Integer, Void> implements InputStreamListenerInterface
{
	private LocalDatabaseHandler localDatabaseHandler;
	/**
	 * Checked once, when the task is built; a low battery skips the whole backup and reports a
	 * failure.
	 */
	private boolean isBatteryLevelEnough = false;
	/**
	 * Set from PhonebookManager.getCancelTask after any size warning; true sends the cancel
	 * message instead of uploading.
	 */
	private boolean cancel;
	/**
	 * Photo count that decides whether the user is warned; it starts from the stored
	 * thumbnailInPhonebook preference, default 0.
	 */
	private int numberOfThumbnailsInPhone;
	
	public BackupTask(Handler handler, Context context)
	{
		super(handler, context);
		
		isBatteryLevelEnough = DeviceUtils.isBatteryLevelEnough(mContext);
		cancel = false;
		numberOfThumbnailsInPhone = SharedPrefs.getInstance().getInt("thumbnailInPhonebook", 0);
	}
	
	@Override
	public void onPreExecute()
	{
		super.onPreExecute();
		
		Utils.logPB("Backup Task init");
	}
	
	@Override
	public Void doInBackground(String... nomeblocco)
	{
		if(isBatteryLevelEnough)
		{
			boolean doBackupHasToWait = SharedPrefs.getInstance().getBoolean("waitOperationsInProgress", false);
			String deviceSyncTag = SharedPrefs.getInstance().getString("deviceSyncTag");
			
			// Polls every 10 seconds while waitOperationsInProgress is true and a deviceSyncTag is
			// set; clearing either one lets the backup go on, and there is no upper bound on the
			// wait.
			while(doBackupHasToWait && !deviceSyncTag.equals(""))
			{
				Utils.logPB("---//--- Backup Task: Dormo in attesa che altre ops finiscano");
				SystemClock.sleep(10 * 1000);  /*** 10 Second Sleep ***/
				
				doBackupHasToWait = SharedPrefs.getInstance().getBoolean("waitOperationsInProgress", false);
				deviceSyncTag = SharedPrefs.getInstance().getString("deviceSyncTag");
			}
						
			Utils.logPB("---//--- Backup Task: Nessuna altra operazione oppure finite. Eseguo il backup"); 
			
			// isSyncNeeded stays "false" while the task runs; onPostExecute sets it back to
			// "true".
			SharedPrefs.getInstance().setString("isSyncNeeded", "false");
			
			// Recounts photos from the local contacts when there is no stored count or no sync
			// tag; otherwise the stored value is used.
			if(numberOfThumbnailsInPhone == 0 || deviceSyncTag == null || deviceSyncTag.equals(""))
			{
				LocalDatabaseContacts localContacts = new LocalDatabaseContacts(mContext);
				numberOfThumbnailsInPhone = localContacts.getNumberOfContactsWithPhoto();    
			}
			else
				numberOfThumbnailsInPhone = SharedPrefs.getInstance().getInt("thumbnailInPhonebook");
			
			// publishProgress is called from a separate thread, so onProgressUpdate, which passes
			// this task to PhonebookManager.notifyUserAboutConnectionLimitation, is triggered
			// apart from this thread, which may block in wait below.
			Thread t = new Thread(){
				@Override
				public void run() {
					try {
						publishProgress();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			
			t.start();
			
			//if nel caso di too many contacts in download viene mostrato il popup
			if (numberOfThumbnailsInPhone > 500 || 
					( (DeviceUtils.getDeviceConnection(mContext).equals("3g Connection")) 
							&& (numberOfThumbnailsInPhone > 150) ) ) {
				try {
					// wait() needs this task's monitor and blocks until notify is called on it; an
					// interrupt is only printed and the task continues.
					synchronized (this) {
						Utils.logPB("Backup Task - in wait in attesa della scelta utente");
						wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}	
			}
			
			cancel = PhonebookManager.getCancelTask();	
		}		
		if(!cancel && isBatteryLevelEnough)
		{
			try
			{
				boolean up = doBackupFileUpload(nomeblocco[0]);
				if(up)
					mMessage.arg1 = 0;
				else
					mMessage.arg1 = 1;		
			}
			catch (TIMCloudException e)
			{
				// Only error code 7 gives the handler the exception's message; any other
				// TIMCloudException becomes arg1 1.
				int errorCode = e.getErrorCode();
				
				if (errorCode == 7)   /*** UTENTE DISATTIVO ***/
				{
					mMessage.arg1 = 7;
					mMessage.obj = e.getMessage();
				}
				else
					mMessage.arg1 = 1;
			}				
		}
		else
		{
			mMessage.arg1 = 1;
				
			// With cancel false, this branch was reached because the battery check failed.
			if(cancel == false)
				mMessage.obj = mContext.getString(R.string.sync_rubrica_failed_low_battery);
			else
				mMessage.obj = mContext.getString(R.string.connected_but_too_big_cancel_operation);
		}	
		
		return null;
	}
	
	/**
	 * Not used for the upload, whose stream is read in doBackupFileUpload; it always returns 0.
	 */
	@Override
	protected int handleResponse(InputStream inputStream, Header contentDisposition){ return 0; }

	/**
	 * This log prefix uses GenericTask's simple name, not BackupTask's.
	 */
	private static final String TAG_BACKUP = GenericTask.class.getSimpleName() + " - ";
	
	/**
	 * Returns true once the server reply is read and parsed, and false after the allowed attempts
	 * fail, with mMessage filled by that path. It rethrows a TIMCloudException with code 7.
	 */
	public boolean doBackupFileUpload(String backupName) throws TIMCloudException
	{			
		boolean result = true;
		localDatabaseHandler = new LocalDatabaseHandler(mContext);
		
		String url = Config.getBackupContactsUrl(mToken);
		
		String imei = DeviceUtils.getDeviceId();		
		
		Hashtable<String,String> postParam = new Hashtable<String, String>();
		
		postParam.put("token", mToken);
		postParam.put("deviceId", imei);
		postParam.put("deviceBrand", DeviceUtils.getDeviceBrand());
		postParam.put("deviceModel", DeviceUtils.getDeviceModel());	
		postParam.put("backupName", backupName);	

		// Attempts are counted from 1, and each retry path checks for 3 first, so at most three
		// uploads run: fail, fail, fail returns false on the third.
		int timesTried = 1;
		boolean doBackupHasToWait = SharedPrefs.getInstance().getBoolean("waitOperationsInProgress", false);
		String deviceSyncTag = SharedPrefs.getInstance().getString("deviceSyncTag");
		
		String jsonBackup;
		List<String> contactsIdImageList = new ArrayList<String>();
		String[] contactsIdImageArray;
		
		// The JSON and photo ids come from LocalDatabaseContacts when waitOperationsInProgress is
		// set with an empty deviceSyncTag, otherwise from LocalDatabaseHandler; both are built
		// once and resent on every attempt.
		if(doBackupHasToWait && deviceSyncTag.equals(""))
		{
			LocalDatabaseContacts localDatabaseContact = new LocalDatabaseContacts();
			
			jsonBackup = localDatabaseContact.generateJson().toString();
			Utils.logPB("BackupTask - sending JSON: " + jsonBackup);
			
			contactsIdImageList = new ArrayList<String>();			
			contactsIdImageList = localDatabaseContact.getContactsIdImageList();
			contactsIdImageArray = new String[contactsIdImageList.size()];
			contactsIdImageArray = contactsIdImageList.toArray(contactsIdImageArray);
			Utils.logPB("BackupTask - photos found: " + contactsIdImageArray.length);	
		}
		else
		{
			jsonBackup = localDatabaseHandler.generateJson(null).toString();
			Utils.logPB("BackupTask - sending JSON: " + jsonBackup);
			
			contactsIdImageList = new ArrayList<String>();	
			contactsIdImageList = localDatabaseHandler.getContactsIdImageList();
			contactsIdImageArray = new String[contactsIdImageList.size()];
			contactsIdImageArray = contactsIdImageList.toArray(contactsIdImageArray);
			Utils.logPB("BackupTask - photos found: " + contactsIdImageArray.length);	
		}
		
		logRequest("BackupTask",url,postParam);
				
		do
		{
			// If mToken no longer matches the token last sent, the new token replaces the old one
			// in the URL and in the post parameters; replaceFirst treats the old token as a regex.
			String tk = postParam.get("token");
			if (!tk.equals(mToken))
			{
				Utils.logPB(TAG_BACKUP + "TOKEN CHANGED!!!");
				url = url.replaceFirst(tk, mToken);
				postParam.put("token", mToken);
			}
			
			Utils.logPB("Prima di effettuare la richiesta di upload con timesTried = " + timesTried);
			
			InputStream res = UploaderPhonebook.getInstance().uploadPhonebook(url, postParam, jsonBackup, contactsIdImageArray, this);
			Utils.logPB("Dopo aver effettuato la richiesta di upload con timesTried = " + timesTried);
			
			if (res != null)
			{
				try
				{
					String jsonStr = IOUtils.toString(res);
					Utils.logPB("JSON response:" + jsonStr);
					
					// A non-null array of server ids resets the export column to "0" and stores
					// those ids; a null array still counts as success.
					JSONArray jsonServerId = TaskUtils.getInstance().parseJSONResponseWithSyncTag(jsonStr, "fromBackup", null, null);
					
					if (jsonServerId != null){
						LocalDatabaseContacts localDatabaseContacts = new LocalDatabaseContacts();
						localDatabaseContacts.updateExportColumn("0");
						localDatabaseContacts.updateServerContactId(jsonServerId);
					}
					return result;
				}
				catch (TokenExpiredException tee) {
					tee.printStackTrace();
					// Token expiry is the only reply error that calls handleTokenExpired, and it
					// waits 4 seconds before the next attempt.
					handleTokenExpired();
					if (timesTried != 3) {
						timesTried = timesTried + 1;
						SystemClock.sleep(4000);
						continue;
					} else {
						mMessage.arg1 = 1;
						mMessage.obj = tee.getMessage();
						return false;
					}
				}
				catch (InternalServerErrorException ise) {
					ise.printStackTrace();
					// timesTried is forced to 3, so a server error, and likewise a locked server
					// below, ends the upload at once with its message in mMessage.
					timesTried = 3;
					if (timesTried != 3) {
						timesTried = timesTried + 1;
						SystemClock.sleep(2000);
						continue;
					} else {
						mMessage.arg1 = 1;
						mMessage.obj = ise.getMessage();
						return false;
					}
				}
				catch (ServerLockedException sle) {
					sle.printStackTrace();
					timesTried = 3;
					if (timesTried != 3) {
						timesTried = timesTried + 1;
						SystemClock.sleep(2000);
						continue;
					} else {
						mMessage.arg1 = 1;
						mMessage.obj = sle.getMessage();
						return false;
					}
				}
				catch (TIMCloudException e)
				{
					// Code 7 leaves the loop by rethrowing to doInBackground; other codes retry
					// like generic errors.
					if (e.getErrorCode() == 7)   /*** UTENTE DISATTIVO ***/
					{
						Utils.logPB("BackupTask - doBackupFileUpload - operazione fallita per stato utente" 
											+ "disattivo");    
						Utils.log("UserState", "BackupTask - doBackupFileUpload - operazione fallita per stato utente" 
										+ "disattivo");        
						throw e;
					}
					else
					{
						e.printStackTrace();
						if (timesTried != 3) 
						{
							timesTried = timesTried + 1;
							SystemClock.sleep(2000);
						}
						else
						{
							mMessage.arg1 = 1;
							mMessage.obj = e.getMessage();
							return false;
						}
					}					
				}
				catch (Exception e)
				{
					// Any other failure, such as unreadable JSON, is retried; the last one reports
					// the generic_action_error string.
					e.printStackTrace();
					if (timesTried != 3) {
						timesTried = timesTried + 1;
						SystemClock.sleep(2000);
					}
					else
					{
						mMessage.arg1 = 1;
						mMessage.obj = mContext.getString(R.string.generic_action_error);	
						return false;
					}
				}				
			}
			else
			{
				// A null stream means the upload returned no body; a stored errorCode of 401 is
				// removed and treated as token expiry before the retry.
				Utils.logPB("Errore nell'upload");
				
				if (timesTried != 3) {
					Utils.logPB("Ripeto la richiesta");
					int errorCode = SharedPrefs.getInstance().getInt("errorCode");
					if(errorCode == 401){
						SharedPrefs.getInstance().removeString("errorCode");
						handleTokenExpired();
					}
					timesTried = timesTried + 1;
					SystemClock.sleep(2000);
					continue;
				} else {
					Utils.logPB("Terminato il numero massimo di retries");
					mMessage.arg1 = 1;
					mMessage.obj = mContext.getString(R.string.generic_action_error);			
					return false;
				}
			}
		}
		while (timesTried <= 3);

		return result;
	}	

	@Override
	public void onPostExecute(Void result)
	{
		super.onPostExecute(result);
		
		// Runs after every outcome, clearing the flag that doInBackground waits on; handleMessage
		// is called directly, so the handler runs synchronously on this thread.
		SharedPrefs.getInstance().setBoolean("waitOperationsInProgress", false);
		SharedPrefs.getInstance().setString("isSyncNeeded", "true");
		
		Utils.logPB("Backup Task end");
		
		if (mHandler != null)
			mHandler.handleMessage(mMessage);
	}

	@Override
	public void onProgressUpdate(Integer... result){
		// Receives the publishProgress call from doInBackground and passes this task and the photo
		// count to PhonebookManager.
		PhonebookManager.notifyUserAboutConnectionLimitation(this, mContext, numberOfThumbnailsInPhone);
		Utils.logPB("CANCEL = "+cancel);
		super.onProgressUpdate(result);
	}

	/**
	 * Costruisce il nome di default del backup (marca, modello e data corrente)
	 * @return backupName
	 */
	public static String formatDefaultBackupName(){
		SimpleDateFormat dateFormatted = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		String currentDate = dateFormatted.format(Calendar.getInstance().getTime());
		
		// Example: brand "my brand" and model "X 1" give "My-brand X-1 " followed by the time as
		// dd-MM-yyyy HH:mm. The brand must not be empty, since substring(0,1) throws otherwise.
		String deviceBrand = DeviceUtils.getDeviceBrand();
		deviceBrand = deviceBrand.replace(' ', '-');
		deviceBrand = deviceBrand.substring(0,1).toUpperCase() + deviceBrand.substring(1, deviceBrand.length());
		
		String deviceModel = DeviceUtils.getDeviceModel();
		deviceModel = deviceModel.replace(' ', '-');
		
		String backupName = deviceBrand + " " + deviceModel + " " + currentDate;
		
		return backupName;
	}

	/**
	 * This task is passed as the listener to uploadPhonebook; reported byte counts are ignored.
	 */
	@Override
	public void wroteBytes(long progress) {
		//empty method
	}

}
