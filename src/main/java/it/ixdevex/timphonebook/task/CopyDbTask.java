package it.ixdevex.timphonebook.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timphonebook.contact.LocalDatabaseContacts;
import it.ixdevex.timphonebook.utils.SharedPrefs;

/**
 * Copies the phone's contacts into the application database, then reports to the handler and sets
 * databaseReady.
 */
public class CopyDbTask extends AsyncTask<Void, Integer, Boolean>
{
	private Context mContext;
	private Handler mHandler;
	private Message msg;

	private LocalDatabaseContacts localDatabaseContacts;
	
	public CopyDbTask(Handler h, Context c){
		mContext = c;
		mHandler = h;
		msg = new Message();
	}
	
	@Override
	protected void onPreExecute(){
		super.onPreExecute();
		
		// The timeout is raised to 4 for the copy and set back to 1 in onPostExecute or
		// onCancelled; keep these calls paired.
		DownloadManager.changeTimeout(4);
	}

	@Override
	protected Boolean doInBackground(Void... voi){
		
		boolean result = false;
		long startTime = System.currentTimeMillis();
		Utils.logPB("CopyDbTask - Start");

		localDatabaseContacts = new LocalDatabaseContacts();	
		result = localDatabaseContacts.writePhoneStorageContactsInApplicationDb();
		
		if (result){
			localDatabaseContacts.getNumberOfContactsWithPhoto();

			long endTime = System.currentTimeMillis();
			Utils.logPB("CopyDbTask - Stop after " + (endTime-startTime)/1000 + " sec");
			result = true;
		}
			
		return result;
	}
	
	@Override
	protected void onPostExecute(Boolean result){
		super.onPostExecute(result);
		
		DownloadManager.changeTimeout(1);
		
		if (result)
			msg.arg1 = 0;
		else
			msg.arg1 = 1;
		
		// Set even when the copy fails; arg1 carries the outcome (0 success, 1 failure).
		SharedPrefs.getInstance().setBoolean("databaseReady", true);
					
		Utils.logPB("CONTACTS DATABASE INITIALIZED!!!");
		
		if(mHandler != null)
			mHandler.handleMessage(msg);	
	}	
	
	/**
	 * On cancel, AsyncTask skips onPostExecute, so the timeout is set back to 1 here and the
	 * handler gets a failure message; databaseReady is not set.
	 */
	@Override
	public void onCancelled(){
		Utils.logPB("invita Task cancelled");
		
		DownloadManager.changeTimeout(1);
		msg.arg1 = 1;
		if(mHandler != null)
			mHandler.handleMessage(msg);
		
		super.onCancelled();
	}
}
