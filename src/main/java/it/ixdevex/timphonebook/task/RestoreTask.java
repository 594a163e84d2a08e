/*
 * Restores the device phonebook for the configured account from a server backup. doInBackground
 * checks the battery (skipped on the first sync), waits while other operations hold the shared
 * preference flags, empties the app's temporary sync table and posts the restore request.
 * handleResponse splits the multipart reply into a status JSON, checked by parseFirstJSON, and a
 * gzipped contact list. restorePhonebook calls ContactDbUtils.deleteContacts, reinserts each
 * contact through batched ContentProviderOperations with downloaded thumbnails, pairs the new raw
 * contact ids with server ids by position and rebuilds the app database. onPostExecute hands the
 * message to the handler and writes the sync status preferences.
 */
package it.ixdevex.timphonebook.task;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.ContactsContract;

import it.ixdevex.downloader.DownloadManager;
import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.exceptions.TIMCloudException;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timphonebook.Config;
import it.ixdevex.timphonebook.PhonebookManager;
import it.ixdevex.timphonebook.contact.ContactDbAdapter;
import it.ixdevex.timphonebook.contact.ContactDbUtils;
import it.ixdevex.timphonebook.contact.LocalDatabaseContacts;
import it.ixdevex.timphonebook.contact.objects.Contact;
import it.ixdevex.timphonebook.contact.objects.ContactAddress;
import it.ixdevex.timphonebook.contact.objects.ContactEmail;
import it.ixdevex.timphonebook.contact.objects.ContactOrganization;
import it.ixdevex.timphonebook.contact.objects.ContactPhone;
import it.ixdevex.timphonebook.contact.objects.ContactUrl;
import it.ixdevex.timphonebook.exception.InternalServerErrorException;
import it.ixdevex.timphonebook.exception.ServerLockedException;
import it.ixdevex.timphonebook.exception.TokenExpiredException;
import it.ixdevex.timphonebook.utils.DeviceUtils;
import it.ixdevex.timphonebook.utils.SharedPrefs;
import it.ixdevex.timphonebook.utils.SynchUtils;
import it.ixdevex.timphonebook.utils.TaskUtils;
import it.ixdevex.timphonebook.utils.Utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The task returns no value; its outcome is reported through mMessage (arg1 and obj), which
 * onPostExecute passes to the handler.
 */
public class RestoreTask extends GenericTask<String, Void, Void> {

	//a seconda di cosa il server risponde
	private Map<String, Object> restoreMaps = new HashMap<String, Object>();
	/**
	 * Holds one map per restored contact, with keys "clt-id" (local raw_contact_id) and "srv-id"
	 * (server contact id), filled near the end of restorePhonebook.
	 */
	private ArrayList<Map<String, String>> clientServerIdMapping = new ArrayList<Map<String, String>>();
	/**
	 * True only when this run found the "FirstSyncDone" preference at "false", meaning this run is
	 * the first sync; onPostExecute then updates the sync time and status.
	 */
	private Boolean firstSyncDone = false;
	/**
	 * Cleared when a contacts batch fails, which also skips the app database rebuild at the end of
	 * restorePhonebook.
	 */
	private Boolean isRestoreApplicationDbNeeded = true;
	private boolean isBatteryLevelEnough = false;
	/**
	 * Taken from the status JSON and kept for the rest of the task; every thumbnail download sends
	 * it.
	 */
	private String sessionId;	//client - server
	/**
	 * Set from params[0]; sent to the server as restoreType and passed again when parsing the
	 * contact list.
	 */
	private String mRestoreType;
	/**
	 * Account name and type are captured once, when the task is built. A null name switches the
	 * queries below to rows stored with the literal account name "null".
	 */
	private String mAccountName = PhonebookManager.getInstance().getAccountName();
	private String mAccountType = PhonebookManager.getInstance().getAccountType();

	/**
	 * Opened and closed around each use: in doInBackground to clean the temporary sync table, and
	 * at the end of restorePhonebook to write the restored contacts.
	 */
	private ContactDbAdapter mDbAdapter = new ContactDbAdapter(mContext);

	public RestoreTask(Handler handler, Context context) {
		super(handler, context);
	}

	/**
	 * Expects params[0] to be the restore type and params[1] the device id sent as deviceId; fewer
	 * than two params throws ArrayIndexOutOfBoundsException. Returns whatever doPost returns, or
	 * null when the battery check fails.
	 */
	@Override
	public Void doInBackground(String... params) {
		Void result = null;

		String firstSyncJustDid = SharedPrefs.getInstance().getString("FirstSyncDone", "false");
		// Any value other than "false" means a first sync has already completed, so the battery is
		// checked; a first sync always proceeds.
		if(!firstSyncJustDid.equals("false")) {	//not for first sync (if first sync in progress battery level always enough)
			isBatteryLevelEnough = DeviceUtils.isBatteryLevelEnough(mContext);
		}
		else
		{
			isBatteryLevelEnough = true;
		}

		if(isBatteryLevelEnough) {
			// Cleared before the request; onPostExecute sets it back to "true" on every outcome.
			SharedPrefs.getInstance().setString("isSyncNeeded", "false");
			Utils.logPB("Restore Task - SYNC_NEEDED = false");
			// Marks the first sync as done up front; onPostExecute puts it back to "false" if this
			// run fails.
			if(firstSyncJustDid.equals("false")) {
				SharedPrefs.getInstance().setString("FirstSyncDone", "true");	//at the end of first sync updating sync detail
				firstSyncDone = true;
			}

			boolean doRestoreHasToWait = SharedPrefs.getInstance().getBoolean("waitOperationsInProgress", false);

			String deviceSyncTag = SharedPrefs.getInstance().getString("deviceSyncTag");

			// Polls every 10 seconds while waitOperationsInProgress is set and a device sync tag
			// exists; an empty tag ends the wait at once. There is no upper bound on the wait, and
			// only a change to either preference ends the loop.
			while(doRestoreHasToWait && !deviceSyncTag.equals(""))
			{
				Utils.logPB("---//--- Restore Task: Dormo in attesa che altre ops finiscano");
				SystemClock.sleep(10*1000);
				doRestoreHasToWait = SharedPrefs.getInstance().getBoolean("waitOperationsInProgress", false);
				deviceSyncTag = SharedPrefs.getInstance().getString("deviceSyncTag");
			}		

			Utils.logPB("---//--- Restore Task: Nessuna altra operazione oppure finite. Eseguo il restore");

			//APPLICATION DB
			if(!mDbAdapter.isDbOpen()) {
				mDbAdapter.open();
			}
			// The adapter is opened only for this cleanup and closed again, so restorePhonebook
			// can reopen it later.
			mDbAdapter.cleanSyncTempTable();
			if(mDbAdapter.isDbOpen()) {
				mDbAdapter.close();
			}

			// The token goes into the URL and is sent again as the token field.
			String url = Config.getRestoreContactsUrl(mToken);
			mRestoreType = params[0];
			String imei = params[1];

			Hashtable<String, String> stringParams = new Hashtable<String, String>();

			stringParams.put("token", mToken);
			stringParams.put("restoreType", mRestoreType);
			// deviceId is the caller-supplied params[1], while callingDeviceId is always this
			// device's own id.
			stringParams.put("deviceId", imei);	//deviceId
			stringParams.put("callingDeviceId", DeviceUtils.getDeviceId());	//device-id del dispositivo che effettua la chiamata

			//appLog
			logRequest("RestoreTask", url, stringParams);

			result = doPost(url, stringParams, POST_CONTENT_TYPE_HEADER, null, false);
		}
		else
		{
			// No request is made; arg1 1 and the low-battery text are what the handler receives.
			mMessage.arg1 = 1;
			mMessage.obj = mContext.getString(R.string.sync_rubrica_failed_low_battery);
		}

		return result;
	}

	/**
	 * Expects a multipart body with a "response" part (status JSON) and a "contactList" part
	 * (gzip-compressed JSON). A missing multipart throws a bare Exception. A status JSON that
	 * fails to parse, or that carries an unknown non-zero code, throws TIMCloudException with the
	 * text left in mMessage.obj.
	 */
	@Override
	protected int handleResponse (InputStream is, Header typeHeader) throws TokenExpiredException, ServerLockedException, IOException, Exception {
		Map<String, byte[]> parsedValuesFromMultipart = TaskUtils.getValuesFromParsedMultipart(is, typeHeader);
		boolean multipartReceived = true;

		if(parsedValuesFromMultipart == null)
			multipartReceived = false;

		if(multipartReceived) {
			byte[] firstJson = parsedValuesFromMultipart.get("response");

			if(!readFirstJson(firstJson)) throw new TIMCloudException((String) mMessage.obj);

			// The decompressed list is parsed into restoreMaps, which must hold "arrayOfContact"
			// and "thumbnail" for restorePhonebook to read.
			String uncompressedContactListString = Utilities.decompressUsingGZip(parsedValuesFromMultipart.get("contactList"));
			JSONObject jsonContactList = new JSONObject(uncompressedContactListString);
			Utils.logPB(uncompressedContactListString);

			if(jsonContactList != null) {
				restoreMaps = TaskUtils.parseRestoreContactsJson(jsonContactList, mRestoreType);
				if(!restorePhonebook()) {
					// Not retried: the contacts were already deleted and the app DB restore is off.
					mMessage.arg1 = REQUEST_FAILURE;
					mMessage.obj = mContext.getString(R.string.generic_action_error);
					return mMessage.arg1;
				}
			}
		}
		else
			throw new Exception();

		// This line is reached only after the restore has succeeded, so arg1 is 0 here.
		mMessage.arg1 = 0;
		return mMessage.arg1;
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		Utils.logPB("Restore Task init");
	}

	@Override
	public void onPostExecute(Void result) {
		super.onPostExecute(result);
		Utils.logPB("Restore Task end");
		// The handler's handleMessage is called directly on the current thread rather than posted
		// through the message queue.
		if(mHandler != null){
			mHandler.handleMessage(mMessage);
		}
		// Both preferences are reset on every outcome, including low battery and failure, which
		// also ends the wait loop in doInBackground for later restores.
		SharedPrefs.getInstance().setBoolean("waitOperationsInProgress", false);
		SharedPrefs.getInstance().setString("isSyncNeeded", "true");
		Utils.logPB("SYNC_NEEDED_AFTER_SUCCESSFULL_RESTORE = true");

		if(firstSyncDone)
		{
			PhonebookManager.getInstance().setLastSyncTime();
			// arg1 7 writes sync status "7", any other non-zero value writes "2", and zero writes
			// "0". On failure, FirstSyncDone goes back to "false", so the next run is again
			// treated as a first sync and skips the battery check.
			if(mMessage.arg1 != 0)
			{
				if (mMessage.arg1 == 7){
					Utils.logPB("RestoreTask - onPost, setting syncStatus");
					Utils.log("UserState", "RestoreTask - onPost, scrittura sullepreference dell'errore dovuto allo stato disattivo dell'utente");
					SynchUtils.getInstance().setSyncStatus("7");
				}
				else{
					SynchUtils.getInstance().setSyncStatus("2");
				}
				SharedPrefs.getInstance().setString("FirstSyncDone", "false");
			}
			else
			{
				SynchUtils.getInstance().setSyncStatus("0");
			}
		}
	}

	/**
	 * Bytes are decoded with the platform default charset. TIMCloudException is logged and
	 * rethrown; any other exception caught here, such as malformed JSON or a non-numeric
	 * responseCode, is printed and turns into false.
	 */
	private boolean readFirstJson(byte[] byteArray) throws TokenExpiredException, ServerLockedException, TIMCloudException{
		boolean parsed = false;

		String jsonString = new String( byteArray );

		try {
			if(parseFirstJSON(jsonString))
				parsed = true;
		}catch (TIMCloudException e) {
			Utils.errorPB("Operazione fallita per utente disattivo", e);
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return parsed;
	}

	/**
	 * The sync tag is stored before the code is checked, so even an error reply replaces
	 * deviceSyncTag, with "" when the key is absent. Code 0 returns true. Token-expiry codes, -25,
	 * -50 and -120 each throw their own exception, and -120 carries code 7. Any other code puts
	 * responseDesc in mMessage.obj and returns false. A missing responseCode gives "", and
	 * parseInt then throws NumberFormatException.
	 */
	private boolean parseFirstJSON(String jsonString) throws Exception, TokenExpiredException, ServerLockedException {
		JSONObject getProfileJSON = new JSONObject(jsonString);
		Utils.logPB("RESTORE RESPONSE = " + jsonString);
		String responseCode = getProfileJSON.optString("responseCode");
		String responseDesc = getProfileJSON.optString("responseDesc");
		String syncTag = getProfileJSON.optString("syncTag");
		int code = Integer.parseInt(responseCode);

		SharedPrefs.getInstance().setString("deviceSyncTag", syncTag);
		Utils.logPB("SYNCTAG FROM RESTORE: " + syncTag);

		// An absent key yields an empty string, which still counts as set for the rest of the
		// task.
		if(sessionId == null)
		{
			sessionId = getProfileJSON.optString("sessionId");
		}

		boolean success;
		if (code == 0){
			success = true;
		}
		else{
			if(DownloadManager.isAppCodeForTokenExpired(code))
			{
				Utils.logPB("RestoreTask - Token expired");
				throw new TokenExpiredException(responseDesc);
			}
			else if(code == -25){
				throw new ServerLockedException(responseDesc);
			}
			else if(code == -50){
				throw new InternalServerErrorException(responseDesc);
			}
			else if (code == -120){
				throw new TIMCloudException(responseDesc, 7);
			}
			else
			{
				mMessage.obj = responseDesc;
				success = false;
			}
		}
		return success;
	}
	//Fine First Json
	
	//Second JSON
	//se c'è qualcosa da salvare in locale lo salvo
	public Boolean restorePhonebook(){

		// Returns false when any applyBatch throws RemoteException or
		// OperationApplicationException, after clearing isRestoreApplicationDbNeeded; batches
		// applied before the failure stay in the provider. Other exceptions propagate to the
		// caller, for example when there are fewer raw contact ids than contacts.
		ContentResolver cr = mContext.getContentResolver();

		//lista di id dei lost thumbnail, in modo da salvare solo quelli corretti poi in LocalDatabaseContacts	
		ArrayList<String> contactIdsLostThumbnails = new ArrayList<String>();

		//leggo l'array di contatti ricevuti
		ArrayList<Contact> contacts = (ArrayList<Contact>) restoreMaps.get("arrayOfContact");
		ArrayList<Map<String, String>> contactsPhotoId = (ArrayList<Map<String, String>>) restoreMaps.get("thumbnail");

		ContactDbUtils.deleteContacts(mAccountName, mAccountType);

		ArrayList<ContentProviderOperation> opsAddContacts = new ArrayList<ContentProviderOperation>();
		int insertingOperations = 0;
		for(Contact phoneContact : contacts) {
			String serverContactId = phoneContact.getContactIdServer();
			String firstName = phoneContact.getFirstName(); 
			String lastName = phoneContact.getLastName(); 
			String middleName = phoneContact.getMiddleName();
			String prefix = phoneContact.getPrefix();
			String nickname = phoneContact.getNickName();
			String birthday = phoneContact.getBirthday();
			String note = phoneContact.getNote();

			// Holds the index of the raw contact insert within the current batch. Every data row
			// of this contact uses withValueBackReference to it, so it gets the raw_contact_id
			// assigned when the batch is applied. Batches are flushed only after a whole contact
			// is queued, so this index always points into the same batch. Example: with 12 ops
			// pending, the raw contact is op 12 and its name row refers back to result 12.
			int newLocalContactId = opsAddContacts.size();
			//rawContact
			if(mAccountName != null)
			{
				// aggregation_mode 3 is AGGREGATION_MODE_DISABLED, so the provider does not merge
				// the restored raw contacts with others.
				opsAddContacts.add(ContentProviderOperation
						.newInsert(ContactsContract.RawContacts.CONTENT_URI)
						.withValue("account_type", mAccountType)
						.withValue("account_name", mAccountName)
						.withValue("aggregation_mode", 3)
						.build());
			}
			else
			{
				// With no account name, both account columns get the literal string "null", which
				// matches the queries in getContactIdsToRemove and getContactIds.
				opsAddContacts.add(ContentProviderOperation
						.newInsert(ContactsContract.RawContacts.CONTENT_URI)
						.withValue("account_type", "null")
						.withValue("account_name", "null")
						.withValue("aggregation_mode", 3)
						.build());
			}
			//name
			opsAddContacts.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference("raw_contact_id", newLocalContactId)
					.withValue("mimetype", "vnd.android.cursor.item/name")
					.withValue("data2", firstName)
					.withValue("data3", lastName)
					.withValue("data5", middleName)
					.withValue("data4", prefix)
					.build());

			//nick 
			if(nickname != null)
			{
				opsAddContacts.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference("raw_contact_id", newLocalContactId)
						.withValue("mimetype", "vnd.android.cursor.item/nickname")
						.withValue("data1", nickname)
						.build());
			}
			//birthday
			if(birthday != null){
				// Stored as an event row with data2 3, the birthday event type; the date string is
				// stored unchanged.
				opsAddContacts.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference("raw_contact_id", newLocalContactId)
						.withValue("mimetype", "vnd.android.cursor.item/contact_event")
						.withValue("data1", birthday)
						.withValue("data2", 3)
						.build());
			}

			//note
			if(note != null)
			{
				opsAddContacts.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference("raw_contact_id", newLocalContactId)
						.withValue("mimetype", "vnd.android.cursor.item/note")
						.withValue("data1", note)
						.build());
			}
			//photo
			if(phoneContact.getPhotoHash() != null)
			{
				Boolean isLastPhoto = false;
				// Only contacts whose server id is still in the thumbnail list trigger a download,
				// and each id is removed once it is used. isLastPhoto becomes true when that
				// removal empties the list: with two ids, the first match leaves one and the
				// second leaves none.
				if( contactsPhotoId.contains( serverContactId ) ){

					contactsPhotoId.remove( serverContactId );
					if(contactsPhotoId.size() == 0) isLastPhoto = true;

					GetThumbnail getThumbnail = new GetThumbnail(mContext);
					String photoId = phoneContact.getPhotoHash();
					Map<String, Object> resultMap = getThumbnail.getThumbnailFromId(photoId, mToken, sessionId, isLastPhoto, POST_CONTENT_TYPE_HEADER);

					// mMessage is replaced by the Message returned for this download, so any
					// fields set on the previous one are dropped.
					mMessage = (Message) resultMap.get("message");
					byte[] photo = (byte[]) resultMap.get("photo");
					photo =photo;

					// A null or empty download records the server id, so the app database later
					// marks the hash as lost. The contact is still inserted, just without a photo
					// row.
					if((photo == null || photo.length == 0))
					{
						contactIdsLostThumbnails.add(serverContactId);

					}
					else
					{

						Utils.logPB("Starting saving image");
						InputStream photoInputStream = new ByteArrayInputStream(photo);
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						// Copies the downloaded bytes in 1024-byte chunks: 2500 bytes are read as
						// 1024, 1024 and 452, then read returns -1 and the loop stops.
						byte[] temp = new byte[1024];
						int read = 0;
						try {
							while ((read = photoInputStream.read(temp)) > 0) {
								stream.write(temp, 0, read);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						Utils.logPB("Finishing decoding");

						if((stream != null) && (stream.size() > 0)) {

							// The bytes go into data15, the photo blob column, and
							// is_super_primary makes this photo the default for the aggregated
							// contact.
							opsAddContacts.add(ContentProviderOperation
									.newInsert(ContactsContract.Data.CONTENT_URI)
									.withValueBackReference(
											"raw_contact_id", newLocalContactId)
											.withValue("is_super_primary", 1)
											.withValue("mimetype",
													"vnd.android.cursor.item/photo")
													.withValue("data15", stream.toByteArray())
													.build());
						}
					}
				}
			}
			//phones
			ArrayList<ContentProviderOperation> opsPhoneNumbers = new ArrayList<ContentProviderOperation>();
			// Each phone becomes a phone_v2 row with the type in data2, the custom label in data3
			// and the number in data1. A null or empty list adds no rows.
			if(phoneContact.getPhones() != null)
			{
				for(ContactPhone phoneNumber : phoneContact.getPhones())
				{
					int type = phoneNumber.getType();
					String number = phoneNumber.getValue();
					String label = phoneNumber.getLabel();

					opsPhoneNumbers.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference("raw_contact_id", newLocalContactId)
							.withValue("mimetype", "vnd.android.cursor.item/phone_v2")
							.withValue("data2", type)
							.withValue("data3", label)
							.withValue("data1", number)
							.build());
				}

				//aggiungo le operazioni fatte sui numeri all'elenco principale
				opsAddContacts.addAll(opsPhoneNumbers);
			}

			//mails
			ArrayList<ContentProviderOperation> opsEmails = new ArrayList<ContentProviderOperation>();

			// Uses the same layout as phones: type in data2, label in data3 and address in data1.
			if(phoneContact.getEmails() != null)
			{
				for(ContactEmail email : phoneContact.getEmails())
				{
					int type = email.getType();
					String address = email.getValue();
					String label = email.getLabel();

					opsEmails.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference("raw_contact_id", newLocalContactId)
							.withValue("mimetype", "vnd.android.cursor.item/email_v2")
							.withValue("data2", type)
							.withValue("data3", label)
							.withValue("data1", address)
							.build());
				}

				opsAddContacts.addAll(opsEmails);
			}
			
			//address
			ArrayList<ContentProviderOperation> opsAddresses = new ArrayList<ContentProviderOperation>();
			// The address parts map to the postal address columns: street to data4, city to data7,
			// region to data8, postcode to data9 and country to data10.
			if(phoneContact.getAddresses() != null)
			{
				for(ContactAddress address : phoneContact.getAddresses())
				{
					int type = address.getType();
					String label = address.getLabel();
					String street = address.getStreet();
					String city = address.getCity();
					String region = address.getRegion();
					String country = address.getCountry();
					String postcode = address.getPostcode();

					opsAddresses.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference("raw_contact_id", newLocalContactId)
							.withValue("mimetype", "vnd.android.cursor.item/postal-address_v2")
							.withValue("data2", type)
							.withValue("data3", label)
							.withValue("data4", street)
							.withValue("data7", city)
							.withValue("data8", region)
							.withValue("data10", country)
							.withValue("data9", postcode)
							.build());
				}

				opsAddContacts.addAll(opsAddresses);
			}

			//organizations
			ArrayList<ContentProviderOperation> opsOrganizations = new ArrayList<ContentProviderOperation>();
			// Each organization becomes one row with the company name in data1 and the job title
			// in data4.
			if(phoneContact.getOrganizations() != null)
			{
				for(ContactOrganization organizations : phoneContact.getOrganizations())
				{
					String name = organizations.getName();
					String title = organizations.getTitle();

					opsOrganizations.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference("raw_contact_id", newLocalContactId)
							.withValue("mimetype", "vnd.android.cursor.item/organization")
							.withValue("data1", name)
							.withValue("data4", title)
							.build());
				}

				opsAddContacts.addAll(opsOrganizations);
			}

			//url
			ArrayList<ContentProviderOperation> opsUrls = new ArrayList<ContentProviderOperation>();
			// URLs become website rows with the type in data2, the label in data3 and the URL in
			// data1.
			if(phoneContact.getUrls() != null)
			{
				for(ContactUrl url : phoneContact.getUrls())
				{
					int type = url.getType();
					String address = url.getValue();
					String label = url.getLabel();
					
					opsUrls.add(ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference("raw_contact_id", newLocalContactId)
							.withValue("mimetype", "vnd.android.cursor.item/website")
							.withValue("data2", type)
							.withValue("data3", label)
							.withValue("data1", address)
							.build());
				}

				opsAddContacts.addAll(opsUrls);
			}
			// The check runs only after a whole contact is queued, so a batch can exceed 200. With
			// 198 pending and a contact adding 5, all 203 are applied together, and the next list
			// starts again at index 0.
			if(opsAddContacts.size() > 200)
			{
				try {
					// insertingOperations counts all applied operations and is only used for
					// logging.
					insertingOperations += opsAddContacts.size();
					Utils.logPB("opsAddContacts.size(): " + opsAddContacts.size());
					cr.applyBatch("com.android.contacts", opsAddContacts);
				} catch (RemoteException e) {
					e.printStackTrace();
					isRestoreApplicationDbNeeded = false;
					return false;
				} catch (OperationApplicationException e) {
					e.printStackTrace();
					isRestoreApplicationDbNeeded = false;
					return false;
				}
				opsAddContacts = new ArrayList<ContentProviderOperation>();
			}
		}
		try {
			// Applies the remainder; an empty remainder skips the call, for example when the last
			// flush used every operation or the contact list was empty.
			if(opsAddContacts.size() != 0)
			{
				insertingOperations += opsAddContacts.size();
				Utils.logPB("opsAddContacts.size() AT THE END OF THE FOR: " + opsAddContacts.size());	
				Utils.logPB("INSERTING OPERATIONS: " + insertingOperations);

				cr.applyBatch("com.android.contacts", opsAddContacts);
			}

			//scrittura array di corrispondenza client-server per inserire correttamente tutti i contatti
			ArrayList<String> contactIdsInDB = getContactIdsToRemove();
			for (int i = 0; i < contacts.size(); i++) {
				Map<String, String> clientServerIdsMap = new HashMap<String, String>();
				clientServerIdsMap.put("clt-id", contactIdsInDB.get(i));
				clientServerIdsMap.put("srv-id", contacts.get(i).getContactIdServer());
				clientServerIdMapping.add(clientServerIdsMap);
			}
			Utils.logPB("Sync already done " + !firstSyncDone);
			// In a first sync, the last-sync counters are cleared and the restored count is
			// recorded; 150 contacts write "150".
			if(firstSyncDone)	//pulizia delle info del last synch
			{
				SharedPrefs.getInstance().removeString("deletedLastSync");
				SharedPrefs.getInstance().removeString("editedLastSync");
				SharedPrefs.getInstance().removeString("addedLastSync");
				SharedPrefs.getInstance().removeString("responseCode");
				SharedPrefs.getInstance().removeString("responseDescription");
				//se sono i dati del client, li memorizzo in una variabile differente rispetto a quelli del server
				//x memorizzare l'informaziona x la statistiche
				if(SharedPrefs.getInstance().getBoolean("maintainClient") == false){
					SharedPrefs.getInstance().setString("addedLastSync", new Integer(contacts.size()).toString());
				}
				else{
					SharedPrefs.getInstance().setString("sentAddedLastSync", new Integer(contacts.size()).toString());
					SharedPrefs.getInstance().setBoolean("maintainClient", false);
				}
			}

			if(isRestoreApplicationDbNeeded) {
				new LocalDatabaseContacts();
				if(!mDbAdapter.isDbOpen()) {
					mDbAdapter.open();
				}
				Utils.logPB("RestoreTask - Phonebook restored");
				long start = System.currentTimeMillis();

				Utils.logPB("RestoreTask - Starting restoring application DB");
				// Runs the same query again; the i-th id becomes the client id of the i-th
				// contact.
				ArrayList<String> contactIds = getContactIds();
				ArrayList<Contact> restoreContacts = new ArrayList<Contact>();
				for(int i = 0; i<contacts.size(); i++){
					Contact aRestoreContact = contacts.get( i );

					// il client-id è dato dalla posizione nel db
					aRestoreContact.setContactIdClient(contactIds.get( i ));
					
					// A contact whose thumbnail download came back empty has "lost" appended to
					// its stored photo hash.
					if(contactIdsLostThumbnails.contains(aRestoreContact.getContactIdServer()))
					{
						aRestoreContact.setPhotoHash(aRestoreContact.getPhotoHash() + "lost");
					}

					restoreContacts.add( aRestoreContact );
				}
				// Writes every restored contact, with its client id, to the app database; the
				// adapter is closed right after.
				mDbAdapter.restoreLocalDbMaps( restoreContacts, true );
				long end = System.currentTimeMillis();
				Utils.logPB("RestoreTask - Stop after " + (end - start) /1000 + " sec");
				mDbAdapter.close();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			isRestoreApplicationDbNeeded = false;
			return false;
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			isRestoreApplicationDbNeeded = false;
			return false;
		}
		return true;

	}

	/**
	 * Returns the raw_contact_id of each name row in ascending order, filtered by account name
	 * when one is set. With a null account name, only rows stored with account name "null" are returned.
	 */
	private ArrayList<String> getContactIdsToRemove(){
		ArrayList<String> result = new ArrayList<String>();
		Cursor phoneContactsCur = null;
		try{
			//inizializzazione
			ContentResolver cr = mContext.getContentResolver();

			//query
			if(mAccountName != null)
			{
				phoneContactsCur = cr.query(ContactsContract.Data.CONTENT_URI,
						new String[] {"lookup", "raw_contact_id"}, "account_name =? AND mimetype='vnd.android.cursor.item/name'", new String[] {mAccountName}, "raw_contact_id ASC");
			}
			else
			{
				phoneContactsCur = cr.query(ContactsContract.Data.CONTENT_URI
						,new String[] {"lookup", "raw_contact_id"}
				, "account_name =? AND mimetype='vnd.android.cursor.item/name'"
				, new String[] {"null"}, "raw_contact_id ASC");
			}

			// Reads raw_contact_id as a string from each row; the lookup column is fetched but not
			// read.
			while(phoneContactsCur.moveToNext()) {
				result.add(phoneContactsCur.getString(phoneContactsCur.getColumnIndex("raw_contact_id")));
			}
		} finally {
			if(phoneContactsCur != null) {
				phoneContactsCur.close();
			}
		}
		return result;
	}
	
	/**
	 * Runs the same query as getContactIdsToRemove and returns the raw_contact_id of each name row
	 * for the account (or account name "null") in ascending order. restorePhonebook uses the
	 * result by position as client ids.
	 */
	private ArrayList<String> getContactIds(){
		ArrayList<String> result = new ArrayList<String>();
		Cursor phoneContactsCur = null;
		try{
			//inizializzazione
			ContentResolver cr = mContext.getContentResolver();

			//query
			if(mAccountName != null)
			{
				phoneContactsCur = cr.query(ContactsContract.Data.CONTENT_URI, 
						new String[] {"lookup", "raw_contact_id"}, "account_name =? AND mimetype='vnd.android.cursor.item/name'", new String[] {mAccountName}, "raw_contact_id ASC");
			}
			else
			{
				phoneContactsCur = cr.query(ContactsContract.Data.CONTENT_URI
						,new String[] {"lookup", "raw_contact_id"}
				, "account_name =? AND mimetype='vnd.android.cursor.item/name'"
				, new String[] {"null"}, "raw_contact_id ASC");
			}

			// Closing the cursor in finally releases it even if reading a row throws.
			while(phoneContactsCur.moveToNext()) {
				result.add(phoneContactsCur.getString(phoneContactsCur.getColumnIndex("raw_contact_id")));
			}
		} finally {
			if(phoneContactsCur != null) {
				phoneContactsCur.close();
			}
		}
		return result;
	}

}
