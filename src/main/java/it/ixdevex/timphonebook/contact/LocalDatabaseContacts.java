/*
 * Copies the device address book, optionally narrowed to one account, into the app's local
 * database and turns it into JSON for a phonebook upload. Each get...FromPhone method queries the
 * Android contacts provider for one kind of data row and returns plain objects keyed by raw
 * contact id. The matching write...ToDb method hands that list to the ContactDbAdapter. The public
 * write and restore methods open the adapter, run those steps, then close it. generateJson walks
 * every raw contact through getContactFromPhone and records in contactsIdImageList each client id
 * whose JSON got a thumbnail.
 */
package it.ixdevex.timphonebook.contact;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;

import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timphonebook.PhonebookManager;
import it.ixdevex.timphonebook.contact.objects.Contact;
import it.ixdevex.timphonebook.contact.objects.ContactAddress;
import it.ixdevex.timphonebook.contact.objects.ContactEmail;
import it.ixdevex.timphonebook.contact.objects.ContactOrganization;
import it.ixdevex.timphonebook.contact.objects.ContactPhone;
import it.ixdevex.timphonebook.contact.objects.ContactUrl;
import it.ixdevex.timphonebook.utils.DeviceUtils;
import it.ixdevex.timphonebook.utils.SharedApplication;
import it.ixdevex.timphonebook.utils.SharedPrefs;
import it.ixdevex.timphonebook.utils.Util;
import it.ixdevex.timphonebook.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads through the ContentResolver of the stored Context and writes through one ContactDbAdapter
 * created per instance. Callers that use the adapter-backed methods depend on them opening and
 * closing it; only writePhoneStorageContactsInApplicationDb and updateExportColumn check isDbOpen
 * first.
 */
public class LocalDatabaseContacts {

	private ContactDbAdapter mDbAdapter;
	private Context mContext;
	/**
	 * When non-null, most queries add an ACCOUNT_NAME condition so only that account's rows are
	 * read; when null, every account on the device is read. It is fetched once in the constructor,
	 * so a later account change in PhonebookManager is not seen by an existing instance.
	 */
	private String mAccountName;

	/**
	 * Filled only by getContacts, one entry per contact whose JSON received a thumbnail. Nothing
	 * here clears it, so calling generateJson twice on the same instance adds the same ids again.
	 */
	private List<String> contactsIdImageList = new ArrayList<String>();

	/**
	 * Builds the adapter right away but does not open it; each database method opens and closes it
	 * around its own work.
	 */
	public LocalDatabaseContacts(Context context) {
		this.mContext = context;
		this.mDbAdapter = new ContactDbAdapter(this.mContext);
		this.mAccountName = PhonebookManager.getInstance()
				.getAccountName();
	}

	/**
	 * Falls back to the application-wide context from SharedApplication, so no Activity is held by
	 * the instance.
	 */
	public LocalDatabaseContacts() {
		this(SharedApplication.INSTANCE.getApplicationContext());
	}

	/**
	 * @return the client ids of the contacts that have a thumbnail
	 */
	public List<String> getContactsIdImageList() {
		return this.contactsIdImageList;
	}

	/**
	 * Fills the local database from the device in a fixed order: groups, group memberships,
	 * contacts with sync state "0", then phones, organizations, emails, URLs and addresses. The
	 * return value only says whether any groups or any contacts were found, so a device with just
	 * SIM entries or only detail rows returns false.
	 */
	public boolean writePhoneStorageContactsInApplicationDb() {

		// The null check guards only the open call; the later close call uses the adapter without
		// a check.
		if ((this.mDbAdapter != null) && !this.mDbAdapter.isDbOpen()) {
			this.mDbAdapter.open();
		}

		// writeGroupsToDb and writeSingleValueFieldsToDb return false on an empty list, and in
		// that case they skip the insert entirely; the other write steps insert whatever list they
		// get, including an empty one.
		boolean boolGroups = writeGroupsToDb();
		writeGroupsMembershipsToDb();

		// Inserimento nella tabella contact dei contatti:
		boolean boolPhone = writeSingleValueFieldsToDb("0");
		writePhoneNumbersToDb();
		writeOrganizationsToDb();
		writeEmailsToDb();
		writeUrlsToDb();
		writeAddressesToDb();

		// Closed unconditionally here, so a caller that opened the adapter before this call finds
		// it closed afterwards.
		this.mDbAdapter.close();

		// Example: 0 groups and 5 contacts gives false || true, which is true.
		return boolGroups || boolPhone;
	}

	/**
	 * Gathers every kind of device data first, including SIM entries and groups, and only then
	 * opens the adapter. The database stays open just for the single restoreLocalDb call that
	 * receives all nine lists together.
	 */
	public void restorePhoneStorageContactsInApplicationDb() {

		// *****informazioni da ottenere per ogni singolo contatto:
		ArrayList<Contact> contacts = getSingleValueFieldsFromPhone("0");
		ArrayList<Map<String, String>> simContacts = getSimContacts();
		ArrayList<ContactPhone> phone_numbers = getPhoneNumbersFromPhone();
		ArrayList<ContactEmail> email_addresses = getEmailsFromPhone();
		ArrayList<ContactAddress> addresses = getAddressesFromPhone();
		ArrayList<ContactOrganization> organizations = getOrganizationsFromPhone();
		ArrayList<ContactUrl> urls = getUrlsFromPhone();
		ArrayList<Map<String, String>> contactsOfGroup = getGroupsMemberships();
		ArrayList<Map<String, String>> groups = getGroupsFromPhone();

		// Opened without an isDbOpen check, unlike writePhoneStorageContactsInApplicationDb.
		this.mDbAdapter.open();
		this.mDbAdapter.restoreLocalDb(contacts, simContacts, phone_numbers, email_addresses, addresses, organizations,
				urls, contactsOfGroup, groups);
		this.mDbAdapter.close();
	}

	/**
	 * Expects a JSON array of objects that each carry "clt-id" and "srv-id"; it turns them into
	 * the map form that insertClientServerMapping passes on to the adapter.
	 */
	public void updateServerContactId(JSONArray mappingContacts) {
		ArrayList<Map<String, String>> mappings = new ArrayList<Map<String, String>>();
		JSONObject json_mapping;

		for (int i = 0, contactsLength = mappingContacts.length(); i < contactsLength; i++) {
			try {
				// An entry that is not a JSON object throws here; it is logged and skipped, and
				// the remaining entries are still mapped.
				json_mapping = mappingContacts.getJSONObject(i);
				Map<String, String> aMapping = new HashMap<String, String>();
				// optString yields an empty string for a missing key, so an object without
				// "srv-id" still produces a mapping whose server id is empty.
				aMapping.put("clt-id", json_mapping.optString("clt-id"));
				aMapping.put("srv-id", json_mapping.optString("srv-id"));
				mappings.add(aMapping);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Runs even when every entry failed, passing an empty list on to the adapter.
		insertClientServerMapping(mappings);
	}

	/**
	 * Opens the adapter, applies the client-to-server id mappings, and closes it again, so this
	 * can be called while the adapter is closed.
	 */
	public void insertClientServerMapping(ArrayList<Map<String, String>> mapArray) {
		this.mDbAdapter.open();
		this.mDbAdapter.updateServerContactId(mapArray);
		this.mDbAdapter.close();
	}

	/**
	 * Reads the groups once and inserts them only when at least one was found; the boolean feeds
	 * the result of writePhoneStorageContactsInApplicationDb.
	 */
	private boolean writeGroupsToDb() {
		ArrayList<Map<String, String>> groups = getGroupsFromPhone();

		if (groups.size() != 0){
			mDbAdapter.insertGroups(groups);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns one map per non-deleted group, with the group row _ID under "id" and its TITLE under
	 * "name". With an account name set, only that account's groups are included.
	 */
	public ArrayList<Map<String, String>> getGroupsFromPhone() {
		// Devo inserire nel database i gruppi
		ContentResolver cr = this.mContext.getContentResolver();
		Cursor groupsCursor = null;

		ArrayList<Map<String, String>> groups = new ArrayList<Map<String, String>>();

		try {
			// Recupero dal content resolver le informazioni relative ai gruppi
			if (mAccountName != null) {
				// "account_name" is written as a literal column name and bound through the ?
				// argument; the DELETED=0 condition drops groups marked as deleted.
				groupsCursor = cr.query(
						Groups.CONTENT_URI,
						Util.groupCols,
						Groups.DELETED+"=0  AND account_name =?",
						new String[] { mAccountName }, null);
			} else {
				groupsCursor = cr.query(
						Groups.CONTENT_URI,
						Util.groupCols,
						Groups.DELETED+"=0", null, null);
			}
			// Uses moveToFirst plus an isAfterLast loop; on an empty cursor isAfterLast is already
			// true, so the loop body does not run and an empty list is returned.
			groupsCursor.moveToFirst();

			// DefJob: group
			while (!groupsCursor.isAfterLast()) {
				// Estraggo l'id e il nome del gruppo
				String groupId = groupsCursor
						.getString(groupsCursor
								.getColumnIndex(Groups._ID));
				String groupTitle = groupsCursor
						.getString(groupsCursor
								.getColumnIndex(Groups.TITLE));

				// Inserisco le informazioni all'interno del database
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", groupId);
				map.put("name", groupTitle);
				groups.add(map);

				groupsCursor.moveToNext();
			}
		} finally {
			if (groupsCursor != null) {
				groupsCursor.close();
			}
		}

		return groups;
	}

	/**
	 * Inserts whatever getGroupsMemberships returns, including an empty list; the adapter must
	 * already be open, as it is when called from writePhoneStorageContactsInApplicationDb.
	 */
	public void writeGroupsMembershipsToDb() {

		ArrayList<Map<String, String>> contactsOfGroups = getGroupsMemberships();

		mDbAdapter.insertContactGroupRelationship(contactsOfGroups);
	}

	/**
	 * Makes one provider query for the group list and then one more per group to find its members,
	 * so 10 groups cost 11 queries. Each resulting map pairs a raw contact id ("id_contact") with
	 * a group id ("id").
	 */
	public ArrayList<Map<String, String>> getGroupsMemberships() {

		ContentResolver cr = this.mContext.getContentResolver();

		Cursor groupsCursor = null;
		ArrayList<Map<String, String>> contactsOfGroups = new ArrayList<Map<String, String>>();

		try {
			// Recupero dal content resolver le informazioni relative ai gruppi
			if (mAccountName != null) {
				groupsCursor = cr.query(
						Groups.CONTENT_URI,
						Util.groupCols,
						Groups.DELETED+"=0  AND account_name =?",
						new String[] { mAccountName }, null);
			} else {
				groupsCursor = cr.query(
						Groups.CONTENT_URI,
						Util.groupCols,
						Groups.DELETED+"=0", null, null);
			}
			groupsCursor.moveToFirst();

			// DefJob: group
			while (!groupsCursor.isAfterLast()) {
				// Estraggo l'id del gruppo
				String groupId = groupsCursor.getString(groupsCursor.getColumnIndex(Groups._ID));

				// Estraggo informazioni da associare al gruppo
				Cursor c = null;
				// For GroupMembership rows, DATA1 holds the group's row id, so binding groupId
				// selects every data row that places a raw contact in this group. The mimetype is
				// inlined as a quoted literal.
				try {
					// Recupero l'id dei contatti afferenti al gruppo in esame
					c = cr.query(
							Data.CONTENT_URI,
							new String[] { Data.RAW_CONTACT_ID },
							Data.DATA1
									+ "=?"
									+ " AND "
									+ Data.MIMETYPE
									+ "='"
									+ GroupMembership.CONTENT_ITEM_TYPE
									+ "'",
							new String[] { groupId }, null);

					// DefJob: group/contacts
					c.moveToFirst();
					// A raw contact that belongs to two groups shows up once under each group,
					// giving two maps with the same "id_contact" and different "id" values.
					while (!c.isAfterLast()) {

						// Inserisco le informazioni nel database
						Map<String, String> map = new HashMap<String, String>();
						// RAW_CONTACT_ID is the raw contact id, the same id that the other readers
						// in this class store.
						String contactId = c.getString(c.getColumnIndex(Data.RAW_CONTACT_ID));
						// One2OneDb: contacts_groups-Contact
						map.put("id_contact", contactId);

						// One2OneDb: contacts_groups-Group
						map.put("id", groupId);
						// Membership rows are not filtered by account themselves; they are
						// narrowed only because the outer group query was.
						contactsOfGroups.add(map);
						c.moveToNext();
					}
				} finally {
					if (c != null) {
						c.close();
					}
				}
				// Advanced only after the inner cursor has been closed in its finally block, so at
				// most two cursors are open at once.
				groupsCursor.moveToNext();
			}
		} finally {
			if (groupsCursor != null) {
				groupsCursor.close();
			}
		}
		return contactsOfGroups;
	}

	/**
	 * Recupera dal dispositivo le informazioni su tutti i contatti presenti
	 * e inserisce nel database locale i campi single value dei contatti da
	 * sincronizzare.
	 *
	 * @param synchState
	 */
	private boolean writeSingleValueFieldsToDb(String synchState) {

		// Every contact is stamped with the given sync state; the only caller in this class passes
		// "0".
		ArrayList<Contact> contacts = getSingleValueFieldsFromPhone(synchState);

		// An empty device list skips insertContacts and returns false.
		if (contacts.size() != 0){
			this.mDbAdapter.insertContacts(contacts);
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Finds the raw_contact IDs associated with the newly added contacts.
	 *
	 * @param size the number of new contacts
	 * @return an array with the new contacts raw_contact IDs
	 */

	public String[] getClientIdsOfNewlyAddedContacts(int size) {
		// Relies on raw contact ids growing as contacts are added, so the highest size ids among
		// StructuredName rows are taken as the newest. The array has exactly size slots.
		String[] result = new String[size];

		ContentResolver cr = this.mContext.getContentResolver();
		Cursor idContactCursor = null;

		try {

			// The LIMIT clause rides inside the sortOrder argument, so the provider places it
			// after ORDER BY RAW_CONTACT_ID DESC and returns at most size rows.
			if (mAccountName != null){
				idContactCursor = cr.query(
						ContactsContract.Data.CONTENT_URI,
						new String[] { ContactsContract.Data.RAW_CONTACT_ID },
						ContactsContract.RawContacts.ACCOUNT_NAME + " =? AND " + ContactsContract.Data.MIMETYPE
						+ "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'",
						new String[] { mAccountName }, ContactsContract.Data.RAW_CONTACT_ID + " DESC LIMIT " + size);

			} else {
				idContactCursor = cr.query(
						ContactsContract.Data.CONTENT_URI,
						new String[] { ContactsContract.Data.RAW_CONTACT_ID },
						ContactsContract.Data.MIMETYPE
						+ "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'",
						null, ContactsContract.Data.RAW_CONTACT_ID + " DESC LIMIT " + size);
			}

			// The cursor is sorted descending, so the array is filled from the end
			for (int i = size-1; i >= 0 ; i--) {

				// Each step reads the row moveToNext lands on, so the caller has to pass a size no
				// larger than the number of matching raw contacts.
				idContactCursor.moveToNext();

				String id = idContactCursor.getString(
						idContactCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));

				// Example with size 3 and newest ids 10, 11, 12: the cursor yields 12, 11, 10,
				// which are stored at indexes 2, 1, 0, giving [10, 11, 12] in ascending order.
				result[i] = id;
			}
		} finally {
			if (idContactCursor != null) {
				idContactCursor.close();
			}
		}

		return result;

	}

	/**
	 * Builds one Contact per StructuredName data row, holding only its single-value fields: client
	 * id, name parts, photo hash, nickname, birthday and note. Each contact costs several further
	 * provider queries (name, two for the photo, nickname, birthday, note), so the time grows
	 * linearly with the contact count.
	 */
	public ArrayList<Contact> getSingleValueFieldsFromPhone(String synchState) {

		ArrayList<Contact> contacts = new ArrayList<Contact>();

		// Utilizzo il content resolver per ottenere le informazioni
		ContentResolver cr = this.mContext.getContentResolver();
		Integer contactsCount = 0;
		Cursor phoneContactsCur = null;

		try {

			if (mAccountName != null) {
				// Recupero dal content resolver le informazioni relative ai contatti
				phoneContactsCur = cr.query(
						ContactsContract.Data.CONTENT_URI,
						new String[] { ContactsContract.Data.LOOKUP_KEY, ContactsContract.Data.RAW_CONTACT_ID },
						ContactsContract.RawContacts.ACCOUNT_NAME + " =?"
							+ " AND " + ContactsContract.Data.MIMETYPE + "='"
							+ ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'",
							new String[] { mAccountName }, null);

			} else {
				phoneContactsCur = cr.query(
						ContactsContract.Data.CONTENT_URI,
						new String[] { ContactsContract.Data.LOOKUP_KEY, ContactsContract.Data.RAW_CONTACT_ID },
						ContactsContract.Data.MIMETYPE
						+ "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
						+ '\'', null, null);
			}

			// The count decides whether the loop runs at all; with zero rows an empty list is
			// returned.
			contactsCount = phoneContactsCur.getCount();

			if ((phoneContactsCur != null) && (contactsCount > 0)) { // Se il cursore è valido e ho contatti...

				while (phoneContactsCur.moveToNext()) {
					Contact aContact = new Contact();

					// ottengo lookup key e id del contatto
					String lookupKey = phoneContactsCur.getString(
							phoneContactsCur.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));

					String contactID = phoneContactsCur.getString(
							phoneContactsCur.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));

					aContact.setContactIdClient(contactID);

					// The name lookup is keyed by LOOKUP_KEY, which belongs to the aggregated
					// contact, so when several raw contacts are merged the first StructuredName
					// row ordered by GIVEN_NAME supplies the name parts.
					Cursor nameCur = null;
					try {
						nameCur = cr.query(ContactsContract.Data.CONTENT_URI, new String[] {
								ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
								ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
								ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
								ContactsContract.CommonDataKinds.StructuredName.PREFIX },
								ContactsContract.Data.LOOKUP_KEY + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?", new String[] { lookupKey,
										ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE },
										ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);

						// Only the first name row is read; if there is none the name fields keep
						// whatever a new Contact holds.
						if (nameCur.moveToNext()) {
							aContact.setFirstName(nameCur.getString(
									nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)));
							aContact.setLastName(nameCur.getString(
									nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)));
							aContact.setMiddleName(nameCur.getString(
									nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME)));
							aContact.setPrefix(nameCur.getString(
									nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX)));
						}
					} finally {
						if (nameCur != null) {
							nameCur.close();
						}
					}
					// photoURI è del tipo: content://com.android.contacts/contacts/* /photo
					aContact.setPhotoHash(getPhotoHash(contactID));
					// Nickname, birthday and note are also looked up by lookup key, while the
					// photo hash goes through the raw contact id.
					aContact.setNickName(getNickname(lookupKey));
					aContact.setBirthday(getBirthday(lookupKey));
					aContact.setNote(getNote(lookupKey));

					// The sync state string is parsed as an integer, so a non-numeric value such
					// as "x" throws NumberFormatException and stops the whole read.
					aContact.setSyncState(new Integer(synchState));
					contacts.add(aContact); // popolo la lista di contatti

				}
			}
		} finally {
			if (phoneContactsCur != null) {
				phoneContactsCur.close();
			}
		}
		return contacts;
	}

	/**
	 * Returns the NAME of the first Nickname data row for the lookup key, or null when there is
	 * none.
	 */
	public String getNickname(String lookupKey) {
		String nickname = null;
		Cursor nicknameCursor = null;
		ContentResolver cr = this.mContext.getContentResolver();
		try {
			// Both branches select the same rows; the account name only changes whether the
			// mimetype is bound as an argument or inlined as a quoted literal, and the account
			// itself is not part of the filter.
			if (mAccountName != null) {
				String[] nickParams = { lookupKey,
						CommonDataKinds.Nickname.CONTENT_ITEM_TYPE };

				nicknameCursor = cr.query(
						Data.CONTENT_URI,
						Util.nickCols,
						Data.LOOKUP_KEY + " = ? AND "
								+ Data.MIMETYPE + " = ?", nickParams,
								null);
			} else {
				nicknameCursor = cr.query(
						Data.CONTENT_URI,
						Util.nickCols,
						Data.LOOKUP_KEY
						+ "=?"
						+ " AND "
						+ Data.MIMETYPE
						+ "='"
						+ ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE
						+ '\'', new String[] { lookupKey },
						null);
			}

			if (nicknameCursor.moveToNext()) {
				nickname = nicknameCursor.getString(
						nicknameCursor.getColumnIndex(CommonDataKinds.Nickname.NAME));
			}
		} finally {
			if (nicknameCursor != null) {
				nicknameCursor.close();
			}
		}

		return nickname;
	}

	/**
	 * Returns START_DATE of the first Event row of birthday type for the lookup key, as the
	 * provider stores it, or null when none exists.
	 */
	public String getBirthday(String lookupKey) {
		String birthday = null;
		Cursor birtdayCursor = null ;
		ContentResolver cr = this.mContext.getContentResolver();

		try {

			// TYPE_BIRTHDAY is an int constant concatenated into the SQL as a number, so other
			// event types such as anniversaries are excluded. As in getNickname, the two branches
			// produce the same selection.
			if (mAccountName != null) {
				String[] selectionArgs = { lookupKey,
						ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE };
				birtdayCursor = cr.query(
						ContactsContract.Data.CONTENT_URI,
						Util.birthCols,
						ContactsContract.CommonDataKinds.Event.LOOKUP_KEY
						+ "=?"
						+ " AND "
						+ ContactsContract.Data.MIMETYPE
						+ "= ?"
						+ " AND "
						+ ContactsContract.CommonDataKinds.Event.TYPE
						+ "="
						+ ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY,
						selectionArgs, null);

			} else {
				birtdayCursor = cr.query(
						ContactsContract.Data.CONTENT_URI,
						Util.birthCols,
						ContactsContract.CommonDataKinds.Event.LOOKUP_KEY
						+ "=?"
						+ " AND "
						+ ContactsContract.Data.MIMETYPE
						+ "=?"
						+ " AND "
						+ ContactsContract.CommonDataKinds.Event.TYPE
						+ "="
						+ ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY,
						new String[] { lookupKey,
								ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE
						},
						null);
			}

			// Only the first matching row is used; a contact with two birthday rows yields
			// whichever the provider returns first.
			if (birtdayCursor.moveToNext())
				birthday = birtdayCursor.getString(
						birtdayCursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
		} finally {
			if (birtdayCursor != null) {
				birtdayCursor.close();
			}
		}

		return birthday;
	}

	/**
	 * Returns the text of the first Note data row for the lookup key, or null when there is no
	 * such row or the cursor is null.
	 */
	public String getNote(String lookupKey) {
		String note = null;
		Cursor noteCursor = null;
		ContentResolver cr = this.mContext.getContentResolver();
		try {
			// The branch changes only how the mimetype is passed; the account name is not used in
			// either selection.
			if (mAccountName != null) {
				noteCursor = cr.query(
						Data.CONTENT_URI,
						new String[] { Note.NOTE },
						Data.LOOKUP_KEY + "=?" + " AND " + Data.MIMETYPE
						+ "=?", new String[] { lookupKey,
								ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE },
								null);
			} else {
				noteCursor = cr.query(
						Data.CONTENT_URI,
						new String[] { Note.NOTE },
						Data.LOOKUP_KEY
						+ "=?"
						+ " AND "
						+ Data.MIMETYPE
						+ "='"
						+ ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE
						+ '\'',
						new String[] { lookupKey },
						null);
			}

			if (noteCursor != null) {
				if (noteCursor.moveToNext()) {
					note = noteCursor.getString(
							noteCursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE));
				}
			}
		} finally {
			if (noteCursor != null) {
				noteCursor.close();
			}
		}
		return note;
	}

	/**
	 * Inserts every phone row on the device (or in the account) in one adapter call; the adapter
	 * must already be open.
	 */
	private void writePhoneNumbersToDb() {

		ArrayList<ContactPhone> phones = getPhoneNumbersFromPhone();
		this.mDbAdapter.insertPhoneNumbers(phones);

	}

	/**
	 * Returns one ContactPhone per phone data row, tagged with its raw contact id, so a contact
	 * with three numbers gives three entries sharing one client id. TYPE is read as an int and
	 * LABEL as a string, which can be null.
	 */
	public ArrayList<ContactPhone> getPhoneNumbersFromPhone() {
		ArrayList<ContactPhone> phones = new ArrayList<ContactPhone>();

		Cursor phonesCursor = null;

		// Utilizzo il content resolver per ottenere le informazioni
		ContentResolver cr = this.mContext.getContentResolver();
		try {
			if (mAccountName != null) {
				// DefJob: phones
				phonesCursor = cr.query(
						ContactsContract.Data.CONTENT_URI,
						new String[] { Phone.RAW_CONTACT_ID, Phone.TYPE, Phone.NUMBER, Phone.LABEL },

						ContactsContract.RawContacts.ACCOUNT_NAME + " =?" + " AND "
						+ ContactsContract.Data.MIMETYPE + "='"
						+ Phone.CONTENT_ITEM_TYPE + '\'',
						new String[] { mAccountName }, null);
			} else {
				// DefJob: phones
				phonesCursor = cr.query(
						ContactsContract.Data.CONTENT_URI,
						new String[] { Phone.RAW_CONTACT_ID, Phone.TYPE, Phone.NUMBER, Phone.LABEL },
						ContactsContract.Data.MIMETYPE + "='"
						+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
						+ '\'', null, null);
			}
			// The account branch filters on RawContacts.ACCOUNT_NAME through the Data URI, so only
			// phones of raw contacts in that account come back.
			while (phonesCursor.moveToNext()) {
				ContactPhone aPhone = new ContactPhone();

				String contactID = phonesCursor.getString(
						phonesCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));

				// getInt on a null TYPE column returns 0 on Android's SQLite cursors, so the value
				// then matches the custom type checked in getPhones.
				int type = phonesCursor.getInt(
						phonesCursor.getColumnIndex(Phone.TYPE));

				String number = phonesCursor.getString(
						phonesCursor.getColumnIndex(Phone.NUMBER));

				String label = phonesCursor.getString(
						phonesCursor.getColumnIndex(Phone.LABEL));

				aPhone.setClientContactId(contactID);
				aPhone.setType(type);
				aPhone.setValue(number);
				aPhone.setLabel(label);

				phones.add(aPhone);
			}
		} finally {
			if (phonesCursor != null) {
				phonesCursor.close();
			}
		}
		return phones;

	}

	/**
	 * Inserts the organization list returned by getOrganizationsFromPhone without checking whether
	 * it is empty.
	 */
	private void writeOrganizationsToDb() {

		ArrayList<ContactOrganization> organizations = getOrganizationsFromPhone();
		this.mDbAdapter.insertOrganization(organizations);
	}

	/**
	 * Returns one ContactOrganization per organization data row, with the raw contact id, COMPANY
	 * as name and TITLE as job title. The columns come from Util.orgCols; the reads by
	 * RAW_CONTACT_ID, COMPANY and TITLE need that projection to contain those columns.
	 */
	public ArrayList<ContactOrganization> getOrganizationsFromPhone() {
		ArrayList<ContactOrganization> organizations = new ArrayList<ContactOrganization>();

		Cursor orgCur = null;

		// Utilizzo il content resolver per ottenere le informazioni
		ContentResolver cr = this.mContext.getContentResolver();

		try {

			// Here the mimetype is bound as the second argument, alongside the account name,
			// instead of being inlined.
			if (mAccountName != null) {
				String[] orgWhereParams = { mAccountName, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE };
				// Recupero dal content resolver le informazioni relative ai contatti
				orgCur = cr.query(
						ContactsContract.Data.CONTENT_URI,
						Util.orgCols,
						ContactsContract.RawContacts.ACCOUNT_NAME
						+ " =? AND "
						+ ContactsContract.Data.MIMETYPE + " = ?",
						orgWhereParams, null);

			} else {
				// Recupero dal content resolver le informazioni relative ai contatti
				orgCur = cr.query(
						ContactsContract.Data.CONTENT_URI,
						Util.orgCols,
						ContactsContract.Data.MIMETYPE +
						"='" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + '\'',
						null, null);
			}

			// DefJob: organizzations
			orgCur.moveToFirst();

			// Uses the moveToFirst and isAfterLast pattern, so an empty cursor yields an empty
			// list.
			while (!orgCur.isAfterLast()) {
				ContactOrganization anOrganization = new ContactOrganization();

				String contactID = orgCur.getString(
						orgCur.getColumnIndex(
								ContactsContract.Data.RAW_CONTACT_ID));

				String orgName = orgCur.getString(
						orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));

				String jobTitle = orgCur.getString(
						orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));

				anOrganization.setClientContactId(contactID);
				anOrganization.setName(orgName);
				anOrganization.setTitle(jobTitle);

				organizations.add(anOrganization);
				orgCur.moveToNext();
			}
		} finally {
			if (orgCur != null) {
				orgCur.close();
			}
		}

		return organizations;
	}

	/**
	 * Inserts every email row found, with the same open-adapter precondition as the other write
	 * steps.
	 */
	private void writeEmailsToDb() {

		ArrayList<ContactEmail> emails = getEmailsFromPhone();
		this.mDbAdapter.insertEmails(emails);

	}

	/**
	 * Returns one ContactEmail per email data row, holding the raw contact id, int TYPE, ADDRESS
	 * and LABEL; repeated addresses on one contact stay separate entries.
	 */
	public ArrayList<ContactEmail> getEmailsFromPhone() {
		ArrayList<ContactEmail> emails = new ArrayList<ContactEmail>();

		Cursor emailsCursor = null;

		// Utilizzo il content resolver per ottenere le informazioni
		ContentResolver cr = this.mContext.getContentResolver();

		try {

			if (mAccountName != null) {
				// Recupero dal content resolver le informazioni relative ai contatti
				emailsCursor = cr.query(
						ContactsContract.Data.CONTENT_URI,
						new String[] { ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
								ContactsContract.CommonDataKinds.Email.TYPE,
								ContactsContract.CommonDataKinds.Email.ADDRESS,
								ContactsContract.CommonDataKinds.Email.LABEL },

								ContactsContract.RawContacts.ACCOUNT_NAME + " =?" + " AND "
								+ ContactsContract.Data.MIMETYPE + "='"
								+ ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
								+ '\'',
								new String[] { mAccountName }, null);
			} else {
				// Recupero dal content resolver le informazioni relative ai contatti
				emailsCursor = cr.query(
						ContactsContract.Data.CONTENT_URI,
						new String[] { ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
								ContactsContract.CommonDataKinds.Email.TYPE,
								ContactsContract.CommonDataKinds.Email.ADDRESS,
								ContactsContract.CommonDataKinds.Email.LABEL },
								ContactsContract.Data.MIMETYPE + "='"
								+ ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
								+ '\'', null, null);
			}

			// DefJob: emails
			while (emailsCursor.moveToNext()) {
				ContactEmail anEmail = new ContactEmail();

				String contactID = emailsCursor.getString(
						emailsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID));

				int type = emailsCursor.getInt(
						emailsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));

				String address = emailsCursor.getString(
						emailsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));

				String label = emailsCursor.getString(
						emailsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));

				anEmail.setClientContactId(contactID);
				anEmail.setType(type);
				anEmail.setValue(address);
				anEmail.setLabel(label);

				emails.add(anEmail);

			}
		} finally {
			if (emailsCursor != null) {
				emailsCursor.close();
			}
		}
		return emails;
	}

	/**
	 * Inserts the URL list returned by getUrlsFromPhone as is.
	 */
	private void writeUrlsToDb() {

		ArrayList<ContactUrl> urls = getUrlsFromPhone();
		this.mDbAdapter.insertUrls(urls);

	}

	/**
	 *
	 * @return  Urls
	 */
	public ArrayList<ContactUrl> getUrlsFromPhone() {
		// Builds one ContactUrl per Website data row, holding the raw contact id, TYPE, URL and
		// LABEL.
		ArrayList<ContactUrl> urls = new ArrayList<ContactUrl>();

		Cursor urlsCursor = null;

		// Utilizzo il content resolver per ottenere le informazioni
		ContentResolver cr = this.mContext.getContentResolver();

		try {

			// In the account branch the mimetype goes through ContactsContract.Data.MIMETYPE; the
			// other branch uses Website.MIMETYPE, which names the same Data column.
			if (mAccountName != null) {
				// Recupero dal content resolver le informazioni relative ai contatti
				urlsCursor = cr.query(
						ContactsContract.Data.CONTENT_URI,
						new String[] { Website.RAW_CONTACT_ID, Website.TYPE, ContactsContract.CommonDataKinds.Website.URL, Website.LABEL },

								ContactsContract.RawContacts.ACCOUNT_NAME
								+ " =? AND "
								+ ContactsContract.Data.MIMETYPE
								+ "='"
								+ Website.CONTENT_ITEM_TYPE + '\'',
								new String[] { mAccountName }, null);

			} else {
				urlsCursor = cr.query(
						ContactsContract.Data.CONTENT_URI,
						new String[] { Website.RAW_CONTACT_ID, Website.TYPE, ContactsContract.CommonDataKinds.Website.URL, Website.LABEL },
						Website.MIMETYPE + "='" + Website.CONTENT_ITEM_TYPE
						+ "'", null, null);
			}
			// DefJob: urls
			while (urlsCursor.moveToNext()) {
				ContactUrl anUrl = new ContactUrl();

				String contactID = urlsCursor.getString(
						urlsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID));

				int type = urlsCursor.getInt(
						urlsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));

				String url = urlsCursor.getString(
						urlsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));

				String label = urlsCursor.getString(
						urlsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.LABEL));

				anUrl.setClientContactId(contactID);
				anUrl.setType(type);
				anUrl.setValue(url);
				anUrl.setLabel(label);

				urls.add(anUrl);
			}
		} finally {
			if (urlsCursor != null) {
				urlsCursor.close();
			}
		}
		return urls;
	}

	/**
	 * Inserts the postal address list as returned, including an empty list.
	 */
	private void writeAddressesToDb() {

		ArrayList<ContactAddress> addresses = getAddressesFromPhone();
		this.mDbAdapter.insertAddresses(addresses);
	}

	/**
	 * Returns one ContactAddress per StructuredPostal row, carrying raw contact id, type, label
	 * and the separate street, city, country, region and postcode parts; the FORMATTED_ADDRESS
	 * column is not read.
	 */
	public ArrayList<ContactAddress> getAddressesFromPhone() {

		ArrayList<ContactAddress> addresses = new ArrayList<ContactAddress>();

		Cursor addressesCursor = null;

		try {

			if (mAccountName != null) {
				// Recupero dal content resolver le informazioni relative ai contatti
				addressesCursor = mContext.getContentResolver().query(
						ContactsContract.Data.CONTENT_URI,
						new String[] { StructuredPostal.RAW_CONTACT_ID,
								StructuredPostal.TYPE, StructuredPostal.STREET, StructuredPostal.CITY,
								StructuredPostal.COUNTRY, StructuredPostal.REGION, StructuredPostal.POSTCODE, StructuredPostal.LABEL },

								ContactsContract.RawContacts.ACCOUNT_NAME + " =? AND "
								+ ContactsContract.Data.MIMETYPE + "='"
								+ StructuredPostal.CONTENT_ITEM_TYPE + '\'',
								new String[] { mAccountName }, null);

			} else {
				// Recupero dal content resolver le informazioni relative ai contatti
				addressesCursor = mContext.getContentResolver().query(
						ContactsContract.Data.CONTENT_URI,
						new String[] { StructuredPostal.RAW_CONTACT_ID, StructuredPostal.TYPE,
								StructuredPostal.STREET, StructuredPostal.CITY,
								StructuredPostal.COUNTRY, StructuredPostal.REGION,
								StructuredPostal.POSTCODE, StructuredPostal.LABEL },

								StructuredPostal.MIMETYPE + "='"
								+ StructuredPostal.CONTENT_ITEM_TYPE + '\'',
								null, null);
			}

			// DefJob: address

			while (addressesCursor.moveToNext()) {
				ContactAddress anAddress = new ContactAddress();

				String contactID = addressesCursor.getString(
						addressesCursor.getColumnIndex(StructuredPostal.RAW_CONTACT_ID));

				int type = addressesCursor.getInt(
						addressesCursor.getColumnIndex(StructuredPostal.TYPE));

				String street = addressesCursor.getString(
						addressesCursor.getColumnIndex(StructuredPostal.STREET));

				String city = addressesCursor.getString(
						addressesCursor.getColumnIndex(StructuredPostal.CITY));

				String country = addressesCursor.getString(
						addressesCursor.getColumnIndex(StructuredPostal.COUNTRY));

				String region = addressesCursor.getString(
						addressesCursor.getColumnIndex(StructuredPostal.REGION));

				String postcode = addressesCursor.getString(
						addressesCursor.getColumnIndex(StructuredPostal.POSTCODE));

				String label = addressesCursor.getString(
						addressesCursor.getColumnIndex(StructuredPostal.LABEL));

				anAddress.setClientContactId(contactID);
				anAddress.setType(type);
				anAddress.setLabel(label);

				anAddress.setStreet(street);
				anAddress.setCity(city);
				anAddress.setRegion(region);
				anAddress.setCountry(country);
				anAddress.setPostcode(postcode);

				addresses.add(anAddress);
			}
		} finally {
			if (addressesCursor != null) {
				addressesCursor.close();
			}
		}

		return addresses;
	}

	/**
	 * Reads the SIM phonebook and inserts it only when it has entries; the boolean reports whether
	 * any were found. The adapter has to be open already.
	 */
	public boolean writeSIMContactsToDb() {

		ArrayList<Map<String, String>> simContacts = getSimContacts();

		if (simContacts.size() != 0) {
			this.mDbAdapter.insertSIMContacts(simContacts);
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Returns one map per SIM entry with keys "clt-id", "name", "number" and "toExport". A device
	 * whose SIM provider answers with a null cursor yields an empty list.
	 */
	public ArrayList<Map<String, String>> getSimContacts() {

		// SIM phonebook (Abbreviated Dialing Numbers, ADN storage in SIM)
		Uri simUri = Uri.parse("content://icc/adn");

		// DefJob: simContacts
		Cursor cursorSim = mContext.getContentResolver().query(simUri, null, null, null, null);

		// A null projection asks for every column, and the row is then read by the column names
		// "_id", "name" and "number".
		ArrayList<Map<String, String>> simContacts = new ArrayList<Map<String, String>>();

		try {
			if (cursorSim != null) {
				while (cursorSim.moveToNext()) {
					Map<String, String> aSimContact = new HashMap<String, String>();

					aSimContact.put("clt-id", cursorSim.getString(
							cursorSim.getColumnIndex("_id")));

					aSimContact.put("name", cursorSim.getString(
							cursorSim.getColumnIndex("name")));

					aSimContact.put("number", cursorSim.getString(
							cursorSim.getColumnIndex("number")));

					// Every SIM entry is marked with toExport set to "1".
					aSimContact.put("toExport", "1");

					simContacts.add(aSimContact);

				}
			}
		} finally {
			if (cursorSim != null) {
				cursorSim.close();
			}
		}
		return simContacts;
	}

	/**
	 * Produces a thumbnail id for a raw contact from its photo bytes, or null when the contact,
	 * the photo row or the blob is missing. The result is the first 20 characters of
	 * Utilities.getSha1 of the blob, then the first 8 characters of a random long seeded with the
	 * contact id, then characters 9 to 13 of DeviceUtils.getDeviceId, then the contact id itself.
	 */
	public String getPhotoHash(String contactID) {

		String retHash = null;

		// Resolves the raw contact id to the aggregate contact's photo URI first; without one
		// there is nothing to hash.
		Uri photoUri = returnImageUriFromId(contactID);

		if (photoUri != null) {

			Cursor cursor = null;

			try {

				cursor = this.mContext.getContentResolver().query(
						photoUri,
						new String[] { ContactsContract.Contacts.Photo.PHOTO },
						null,
						null,
						null);

				if (cursor == null) {
					return null;
				}

				if(cursor.moveToFirst()) {

					// Column 0 is the only projected column, Photo.PHOTO, holding the thumbnail
					// bytes.
					byte[] data = cursor.getBlob(0);

					if (data != null){

						retHash = Utilities.getSha1(data);

						// get suffix for thumbnailStoreID
						String deviceId = DeviceUtils.getDeviceId().substring(9, 14);
						// new Long parses contactID, so a non-numeric id throws
						// NumberFormatException. Seeding java.util.Random with the id makes
						// nextLong return the same value on every call for that id, so the suffix
						// is stable.
						Random r = new Random(new Long(contactID));
						Long random = r.nextLong();
						// the first 8 characters of "random"
						String randomString = random.toString().substring(0, 8);
						// Example for contact id "42": characters 0 to 19 of the hash, the first 8
						// characters of the seeded long's decimal text (which starts with '-' when
						// negative), the 5 device-id characters, then "42". Only the 20 hash
						// characters change when the photo changes.
						retHash = retHash.substring(0, 20) + randomString + deviceId + contactID;
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return retHash;
	}

	/**
	 * Maps a raw contact id to the aggregate CONTACT_ID through its first Data row, then appends
	 * Photo.CONTENT_DIRECTORY to the contact URI; it returns null when the raw contact has no Data
	 * row, or none in the configured account.
	 */
	public Uri returnImageUriFromId(String contactID) {

		Cursor cur = null;

		try {

			if (mAccountName != null) {
				// Recupero dal content resolver le informazioni relative ai contatti
				cur = this.mContext.getContentResolver().query(
						ContactsContract.Data.CONTENT_URI,
						new String[] { ContactsContract.Data.CONTACT_ID,
								ContactsContract.Data.RAW_CONTACT_ID },

								ContactsContract.RawContacts.ACCOUNT_NAME + " =?"
								+ " AND "
								+ ContactsContract.Data.RAW_CONTACT_ID + "=?",
								new String[] { mAccountName, String.valueOf(contactID) }, null);

			} else {
				// Recupero dal content resolver le informazioni relative ai contatti
				cur = this.mContext.getContentResolver().query(
						ContactsContract.Data.CONTENT_URI,
						new String[] { ContactsContract.Data.CONTACT_ID,
								ContactsContract.Data.RAW_CONTACT_ID },
								ContactsContract.Data.RAW_CONTACT_ID + "=?",
								new String[] { String.valueOf(contactID) }, null);
			}

			// Any Data row of the raw contact serves, since every row carries the same CONTACT_ID.
			if (cur.moveToNext()) {
				int photoId = cur.getInt(
						cur.getColumnIndex(ContactsContract.Data.CONTACT_ID));
				Uri contactUri = ContentUris.withAppendedId(
						ContactsContract.Contacts.CONTENT_URI,
						new Long(photoId));

				if (cur != null) {
					cur.close();
				}
				// The URI points at the photo directory of the aggregate contact, so raw contacts
				// merged into one contact resolve to the same photo.
				return Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

			} else {
				// The finally block below still closes the cursor on this path.
				return null;
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}

	/**
	 *
	 * @param updateValue
	 */
	public void updateExportColumn(String updateValue){

		// Opens only when needed and then closes unconditionally, so a caller that had the adapter
		// open finds it closed after this call.
		if (!mDbAdapter.isDbOpen()) mDbAdapter.open();
		mDbAdapter.updateExportColumn(updateValue);
		mDbAdapter.close();
	}

	/**
	 * @param clientId the raw contact id
	 * @return the contact_id of the raw contact
	 */
	public String getDataId(String clientId) {

		// Finds the StructuredName row of the raw contact and reads its CONTACT_ID; returns null
		// when there is no such row or the column is missing. This query is not filtered by
		// account.
		Cursor mDataCursor = null;
		String mDataId = null;

		try {
			// A null projection returns every Data column, which is why getCursorString looks the
			// column up by name instead of a fixed index.
			mDataCursor = this.mContext.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					null,
					ContactsContract.Data.RAW_CONTACT_ID + " = ? AND "
					+ ContactsContract.Data.MIMETYPE + " = ?",
					new String[] { String.valueOf(clientId), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE },
					null);

			if (mDataCursor.getCount() > 0) {
				// Moves to the first row in the Cursor
				mDataCursor.moveToFirst();

				mDataId = LocalDatabaseContacts.getCursorString(mDataCursor, ContactsContract.Data.CONTACT_ID);
			}
		} finally {
			if (mDataCursor != null) {
				mDataCursor.close();
			}
		}

		return mDataId;
	}

	/**
	 * Returns null when the column is absent (getColumnIndex gives -1) instead of letting
	 * getString fail on a bad index; a present column with a null value also yields null.
	 */
	private static String getCursorString(final Cursor cursor, final String columnName)  {
		int index = cursor.getColumnIndex(columnName);
		if (index != -1) {
			return cursor.getString(index);
		} else {
			return null;
		}
	}


	/**
	 * Metodo per il recupero del contatto
	 */
	public Contact getContactFromPhone(String contactId) {

		// Returns a fully populated Contact for one raw contact id, with names, photo, nickname,
		// birthday, note and the multi-value lists. When the raw contact has no StructuredName
		// row, or none in the configured account, it returns a new Contact with none of these set,
		// so callers get an object rather than null.
		Contact contact = new Contact();

		// Utilizzo il content resolver per ottenere le informazioni
		ContentResolver cr = this.mContext.getContentResolver();
		Cursor phoneContactsCur = null;

		try {

			// The raw contact id is bound as a selection argument, so only this contact's name row
			// is matched.
			if (mAccountName != null) {
				// Recupero dal content resolver le informazioni relative ai contatti
				phoneContactsCur = cr.query(
						ContactsContract.Data.CONTENT_URI,
						new String[] { ContactsContract.Data.LOOKUP_KEY,
								ContactsContract.Data.RAW_CONTACT_ID },

								ContactsContract.RawContacts.ACCOUNT_NAME + " =?"
								+ " AND "
								+ ContactsContract.Data.MIMETYPE + "='"
								+ ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE +
								"' AND "
								+ ContactsContract.Data.RAW_CONTACT_ID + " =? ",
								new String[] {mAccountName, contactId}, null);

			} else {
				// Recupero dal content resolver le informazioni relative ai contatti
				phoneContactsCur = cr.query(
						ContactsContract.Data.CONTENT_URI,
						new String[] { ContactsContract.Data.LOOKUP_KEY,
								ContactsContract.Data.RAW_CONTACT_ID },
								ContactsContract.Data.MIMETYPE + "='"
								+ ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE +
								"' AND "
								+ ContactsContract.Data.RAW_CONTACT_ID + " =? ",
								new String[] {contactId}, null);
			}

			// Only the first StructuredName row is used; everything that follows lives inside this
			// block.
			if ((phoneContactsCur != null) && (phoneContactsCur.getCount() != 0)
					&& phoneContactsCur.moveToNext()) {

				// ottengo lookup key e id del contatto
				String lookupKey = phoneContactsCur.getString(
						phoneContactsCur.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));

				String contactID = phoneContactsCur.getString(
						phoneContactsCur.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));

				contact.setContactIdClient(contactID);

				Cursor nameCur = null;
				try {
					// As in getSingleValueFieldsFromPhone, the name parts are read by lookup key,
					// so for merged contacts they may come from a different raw contact in the
					// same aggregate.
					nameCur = cr.query(ContactsContract.Data.CONTENT_URI, new String[] {
							ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
							ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
							ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
							ContactsContract.CommonDataKinds.StructuredName.PREFIX },
							ContactsContract.Data.LOOKUP_KEY + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?", new String[] { lookupKey,
									ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE },
									ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);

					// Ora passo tutti i campi di tipo name
					if (nameCur.moveToNext()) {
						contact.setFirstName(nameCur.getString(
								nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)));
						contact.setLastName(nameCur.getString(
								nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)));
						contact.setMiddleName(nameCur.getString(
								nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME)));
						contact.setPrefix(nameCur.getString(
								nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX)));
					}

				} finally {
					if (nameCur != null) {
						nameCur.close();
					}
				}
				// The photo id is set only when a hash was computed, and it is the raw contact id,
				// the same value appended to the end of the hash.
				String photoHash = getPhotoHash(contactID);
				if (photoHash != null){
					contact.setPhotoHash(photoHash);
					contact.setPhotoId(contactID);
				}
				contact.setNickName(getNickname(lookupKey));
				contact.setBirthday(getBirthday(lookupKey));
				contact.setNote(getNote(lookupKey));
				// Marks the contact as coming from the device; getContacts also writes "src" as
				// "phone" in the JSON independently of this field.
				contact.setSrc("phone");


				Cursor phonesCursor = null;
				try {

					// The per-contact lists leave the client contact id of each item unset, since
					// they are attached directly to their Contact; the device-wide readers above
					// set it instead.
					ArrayList<ContactPhone> phones = new ArrayList<ContactPhone>();

					if (mAccountName != null) {
						// DefJob: phones
						phonesCursor = cr.query(
								ContactsContract.Data.CONTENT_URI,
								new String[] { Phone.TYPE, Phone.NUMBER, Phone.LABEL },

								ContactsContract.RawContacts.ACCOUNT_NAME + " =?"
								+ " AND "
								+ ContactsContract.Data.MIMETYPE + "='"
								+ Phone.CONTENT_ITEM_TYPE + '\'' + " AND "
								+ ContactsContract.Data.RAW_CONTACT_ID + " =? ",
								new String[] {mAccountName, contactId}, null);
					} else {
						// DefJob: phones
						phonesCursor = cr.query(
								ContactsContract.Data.CONTENT_URI,
								new String[] { Phone.TYPE, Phone.NUMBER, Phone.LABEL },
								ContactsContract.Data.MIMETYPE + "='"
								+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
								+ '\'' + " AND "
								+ ContactsContract.Data.RAW_CONTACT_ID + " =? ",
								new String[] {contactId}, null);
					}
					// A contact without phones still receives an empty list through setPhones, so
					// getPhones finds a list of size 0 rather than null.
					while (phonesCursor.moveToNext()) {
						ContactPhone aPhone = new ContactPhone();

						int type = phonesCursor.getInt(
								phonesCursor.getColumnIndex(Phone.TYPE));

						String number = phonesCursor.getString(
								phonesCursor.getColumnIndex(Phone.NUMBER));

						String label = phonesCursor.getString(
								phonesCursor.getColumnIndex(Phone.LABEL));

						aPhone.setType(type);
						aPhone.setValue(number);
						aPhone.setLabel(label);

						phones.add(aPhone);
					}
					contact.setPhones(phones);
				}

				finally {
					if (phonesCursor != null) {
						phonesCursor.close();
					}
				}


				Cursor orgCur = null;
				try {

					// The same organization query as getOrganizationsFromPhone with an extra
					// RAW_CONTACT_ID condition; the account branch binds three arguments in the
					// order account, mimetype, id.
					ArrayList<ContactOrganization> organizations = new ArrayList<ContactOrganization>();

					if (mAccountName != null) {
						// DefJob: organizzations
						String[] orgWhereParams = { mAccountName, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, contactId };
						// Recupero dal content resolver le informazioni relative ai contatti
						orgCur = cr.query(
								ContactsContract.Data.CONTENT_URI,
								Util.orgCols,
								ContactsContract.RawContacts.ACCOUNT_NAME
								+ " =? AND "
								+ ContactsContract.Data.MIMETYPE + " = ? "
								+ " AND "
								+ ContactsContract.Data.RAW_CONTACT_ID + " =? ",
								orgWhereParams,
								null);

					} else {
						// Recupero dal content resolver le informazioni relative ai contatti
						orgCur = cr.query(
								ContactsContract.Data.CONTENT_URI,
								Util.orgCols,
								ContactsContract.Data.MIMETYPE +
								"='" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + '\'' + " AND "
								+ ContactsContract.Data.RAW_CONTACT_ID + " =? ",
								new String[] {contactId}, null);
					}

					// DefJob: organizzations
					orgCur.moveToFirst();

					// Empty results give an empty list, which getOrganizationOfContact turns into
					// an empty JSON array that getContacts omits.
					while (!orgCur.isAfterLast()) {
						ContactOrganization anOrganization = new ContactOrganization();

						String orgName = orgCur.getString(
								orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));

						String jobTitle = orgCur.getString(
								orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));

						anOrganization.setName(orgName);
						anOrganization.setTitle(jobTitle);

						organizations.add(anOrganization);
						orgCur.moveToNext();
					}
					contact.setOrganizations(organizations);
				}

				finally {
					if (orgCur != null) {
						orgCur.close();
					}
				}


				Cursor emailsCursor = null;
				try {

					// Each email row becomes one ContactEmail with type, address and label; the
					// list is set on the contact even when it is empty.
					ArrayList<ContactEmail> emails = new ArrayList<ContactEmail>();

					if (mAccountName != null) {
						// Recupero dal content resolver le informazioni relative ai contatti
						emailsCursor = cr.query(
								ContactsContract.Data.CONTENT_URI,
								new String[] { ContactsContract.CommonDataKinds.Email.TYPE,
										ContactsContract.CommonDataKinds.Email.ADDRESS,
										ContactsContract.CommonDataKinds.Email.LABEL },

										ContactsContract.RawContacts.ACCOUNT_NAME + " =?"
										+ " AND "
										+ ContactsContract.Data.MIMETYPE + "='"
										+ ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
										+ '\'' + " AND "
										+ ContactsContract.Data.RAW_CONTACT_ID + " =? ",
										new String[] {mAccountName, contactId}, null);
					} else {
						// Recupero dal content resolver le informazioni relative ai contatti
						emailsCursor = cr.query(
								ContactsContract.Data.CONTENT_URI,
								new String[] { ContactsContract.CommonDataKinds.Email.TYPE,
										ContactsContract.CommonDataKinds.Email.ADDRESS,
										ContactsContract.CommonDataKinds.Email.LABEL },
										ContactsContract.Data.MIMETYPE + "='"
										+ ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
										+ '\'' + " AND "
										+ ContactsContract.Data.RAW_CONTACT_ID + " =? ",
										new String[] {contactId}, null);
					}

					// DefJob: emails
					while (emailsCursor.moveToNext()) {
						ContactEmail anEmail = new ContactEmail();

						int type = emailsCursor.getInt(
								emailsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));

						String address = emailsCursor.getString(
								emailsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));

						String label = emailsCursor.getString(
								emailsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));

						anEmail.setType(type);
						anEmail.setValue(address);
						anEmail.setLabel(label);

						emails.add(anEmail);

					}
					contact.setEmails(emails);
				}

				finally {
					if (emailsCursor != null) {
						emailsCursor.close();
					}
				}


				Cursor urlsCursor = null;
				try {

					// Website rows for this raw contact only; one ContactUrl per row, in provider
					// order.
					ArrayList<ContactUrl> urls = new ArrayList<ContactUrl>();

					if (mAccountName != null) {
						// Recupero dal content resolver le informazioni relative ai contatti
						urlsCursor = cr.query(
								ContactsContract.Data.CONTENT_URI,
								new String[] { Website.TYPE, ContactsContract.CommonDataKinds.Website.URL, Website.LABEL },

										ContactsContract.RawContacts.ACCOUNT_NAME
										+ " =? AND "
										+ ContactsContract.Data.MIMETYPE
										+ "='"
										+ Website.CONTENT_ITEM_TYPE + '\'' + " AND "
										+ ContactsContract.Data.RAW_CONTACT_ID + " =? ",
										new String[] { mAccountName, contactId }, null);

					} else {
						urlsCursor = cr.query(
								ContactsContract.Data.CONTENT_URI,
								new String[] { Website.TYPE, ContactsContract.CommonDataKinds.Website.URL, Website.LABEL },
								Website.MIMETYPE + "='" + Website.CONTENT_ITEM_TYPE
								+ "'" + " AND "
								+ ContactsContract.Data.RAW_CONTACT_ID + " =? ",
								new String[] {contactId}, null);
					}
					// DefJob: urls
					while (urlsCursor.moveToNext()) {
						ContactUrl anUrl = new ContactUrl();

						int type = urlsCursor.getInt(
								urlsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));

						String url = urlsCursor.getString(
								urlsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));

						String label = urlsCursor.getString(
								urlsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.LABEL));

						anUrl.setType(type);
						anUrl.setLabel(label);
						anUrl.setValue(url);

						urls.add(anUrl);
					}
					contact.setUrls(urls);
				}

				finally {
					if (urlsCursor != null) {
						urlsCursor.close();
					}
				}


				Cursor addressesCursor = null;
				try {

					// Address parts are kept separate; getAddresses maps region to the JSON key
					// "state".
					ArrayList<ContactAddress> addresses = new ArrayList<ContactAddress>();

					if (mAccountName != null) {
						// Recupero dal content resolver le informazioni relative ai contatti
						addressesCursor = mContext.getContentResolver().query(
								ContactsContract.Data.CONTENT_URI,
								new String[] { StructuredPostal.TYPE, StructuredPostal.STREET,
										StructuredPostal.CITY, StructuredPostal.COUNTRY,
										StructuredPostal.REGION, StructuredPostal.POSTCODE, StructuredPostal.LABEL },
										ContactsContract.RawContacts.ACCOUNT_NAME + " =? AND "
										+ ContactsContract.Data.MIMETYPE + "='"
										+ StructuredPostal.CONTENT_ITEM_TYPE + '\'' + " AND "
										+ ContactsContract.Data.RAW_CONTACT_ID + " =? ",
										new String[] { mAccountName, contactId }, null);

					} else {
						// Recupero dal content resolver le informazioni relative ai contatti
						addressesCursor = mContext.getContentResolver().query(
								ContactsContract.Data.CONTENT_URI,
								new String[] { StructuredPostal.TYPE, StructuredPostal.STREET,
										StructuredPostal.CITY, StructuredPostal.COUNTRY,
										StructuredPostal.REGION, StructuredPostal.POSTCODE, StructuredPostal.LABEL },
										StructuredPostal.MIMETYPE + "='"
										+ StructuredPostal.CONTENT_ITEM_TYPE + '\'' + " AND "
										+ ContactsContract.Data.RAW_CONTACT_ID + " =? ",
										new String[] {contactId}, null);
					}

					// DefJob: address
					while (addressesCursor.moveToNext()) {
						ContactAddress anAddress = new ContactAddress();

						int type = addressesCursor.getInt(
								addressesCursor.getColumnIndex(StructuredPostal.TYPE));

						String street = addressesCursor.getString(
								addressesCursor.getColumnIndex(StructuredPostal.STREET));

						String city = addressesCursor.getString(
								addressesCursor.getColumnIndex(StructuredPostal.CITY));

						String country = addressesCursor.getString(
								addressesCursor.getColumnIndex(StructuredPostal.COUNTRY));

						String region = addressesCursor.getString(
								addressesCursor.getColumnIndex(StructuredPostal.REGION));

						String postcode = addressesCursor.getString(
								addressesCursor.getColumnIndex(StructuredPostal.POSTCODE));

						String label = addressesCursor.getString(
								addressesCursor.getColumnIndex(StructuredPostal.LABEL));

						anAddress.setType(type);
						anAddress.setLabel(label);

						anAddress.setStreet(street);
						anAddress.setCity(city);
						anAddress.setRegion(region);
						anAddress.setCountry(country);
						anAddress.setPostcode(postcode);

						addresses.add(anAddress);
					}
					contact.setAddresses(addresses);
				}

				finally {
					if (addressesCursor != null) {
						addressesCursor.close();
					}
				}


			}
		} finally {
			if (phoneContactsCur != null) {
				phoneContactsCur.close();
			}
		}

		// Every cursor opened above is closed in its own finally block before this return,
		// including the outer one.
		return contact;
	}

	/**
	 * @param contactName given name to match, or null for all contacts
	 * @return the raw contact ids found
	 */
	public ArrayList<String> getIdsOfContactsToCompare(String contactName) {

		// Collects raw contact ids from StructuredName rows, narrowed by account when one is set
		// and by given name when one is passed, which gives four query variants.
		ArrayList<String> returnArray = new ArrayList<String>();

		// Utilizzo il content resolver per ottenere le informazioni
		ContentResolver cr = this.mContext.getContentResolver();
		Integer contactsCount = 0;
		Cursor phoneContactsCur = null;

		try {

			// DATA2 is the GIVEN_NAME column for StructuredName rows, so the match is exact on
			// first name only; "Anna" does not match "anna" or "Anna Maria".
			if (contactName != null) {

				if (mAccountName != null) {
					phoneContactsCur = cr.query(
							ContactsContract.Data.CONTENT_URI,
							new String[] { ContactsContract.Data.RAW_CONTACT_ID },

							ContactsContract.RawContacts.ACCOUNT_NAME + " =?"
							+ " AND "
							+ ContactsContract.Data.MIMETYPE + "='"
							+ ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
							+ '\'' + " AND "
							+ ContactsContract.Data.DATA2 + " =? ",

							new String[] { mAccountName, contactName }, null);

				} else {
					phoneContactsCur = cr.query(
							ContactsContract.Data.CONTENT_URI,
							new String[] { ContactsContract.Data.RAW_CONTACT_ID },
							ContactsContract.Data.MIMETYPE + "='"
							+ ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
							+ '\'' + " AND "
							+ ContactsContract.Data.DATA2 + " =? ",
							new String[] { contactName }, null);
				}

			} else {

				if (mAccountName != null) {
					// Recupero dal content resolver le informazioni relative ai contatti
					phoneContactsCur = cr.query(
							ContactsContract.Data.CONTENT_URI,
							new String[] { ContactsContract.Data.RAW_CONTACT_ID },

							ContactsContract.RawContacts.ACCOUNT_NAME + " =?"
							+ " AND "
							+ ContactsContract.Data.MIMETYPE + "='"
							+ ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + '\'',
							new String[] { mAccountName }, null);

				} else {
					// Recupero dal content resolver le informazioni relative ai contatti
					phoneContactsCur = cr.query(
							ContactsContract.Data.CONTENT_URI,
							new String[] { ContactsContract.Data.RAW_CONTACT_ID },
							ContactsContract.Data.MIMETYPE + "='"
							+ ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + '\'', null, null);
				}

			}

			// With zero rows the loop is skipped and an empty list is returned.
			contactsCount = phoneContactsCur.getCount();

			if ((phoneContactsCur != null) && (contactsCount > 0)){

				// Dal cursore posso scorrere i contatti associati all'account...
				while (phoneContactsCur.moveToNext()){

					String contactID = phoneContactsCur.getString(
							phoneContactsCur.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));

					// A raw contact with two StructuredName rows would appear twice, since nothing
					// removes duplicates.
					returnArray.add(contactID);
				}
			}

		} finally {
			if (phoneContactsCur != null) {
				phoneContactsCur.close();
			}
		}

		return returnArray;
	}

	/**
	 * Metodo per la generazione della JSon
	 */
	public JSONObject generateJson() {

		// Produces {"phonebook": {"group-list": [...], "contact-list": [...]}}. The group list is
		// created empty here and nothing adds to it, so groups are not sent through this JSON.
		JSONObject json_object = new JSONObject();

		JSONObject phonebook = new JSONObject();
		JSONArray json_array_groups = new JSONArray();

		// Collecting the contacts also fills contactsIdImageList as a side effect.
		JSONArray json_array_contacts = getContacts();
		Utils.logPB("generateJson - contacts found: " + json_array_contacts.length());

		try {
			// put throws JSONException only for invalid keys or values such as non-finite numbers;
			// on failure the stack trace is logged and the partly filled object is returned.
			phonebook.put("group-list", json_array_groups);
			phonebook.put("contact-list", json_array_contacts);

			json_object.put("phonebook", phonebook);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json_object;
	}

	/**
	 * Turns each raw contact id into one JSON object through getContactFromPhone, writing a field
	 * only when its value is non-null and non-empty. Contacts whose object throws JSONException
	 * are logged and left out of the array, while the rest still go in.
	 */
	private JSONArray getContacts() {

		JSONArray contacts = new JSONArray();
		JSONObject aJSONContact;
		Contact aContact;

		// The id set matches generateJson's view of the phonebook: StructuredName rows, narrowed
		// by account when one is set.
		ArrayList<String> contactsIdFromPhoneDB = getContactIdsOnPhoneDb();

		for (int i=0; i<contactsIdFromPhoneDB.size(); i++){
			aContact = new Contact();
			aJSONContact = new JSONObject();


			// A fresh provider round trip per contact (name, photo, nickname, birthday, note and
			// five list queries), so the export time grows with the contact count.
			aContact = getContactFromPhone(contactsIdFromPhoneDB.get(i));

			try {
				aJSONContact.put("src", "phone");
				// Every exported contact is sent with "src" as "phone" and "hidden" as "n".
				aJSONContact.put("hidden", "n");

				// Client contact id
				String contactID = aContact.getContactIdClient();
				aJSONContact.put("clt-id", contactID);

				// Server contact id
				String serverContactID = aContact.getContactIdServer();
				// Both null and "" are treated as absent, so the key is left out rather than sent
				// empty; the same rule applies to the name, nickname, birthday and note fields
				// below.
				if ((serverContactID != null) && !serverContactID.equals("")) {
					aJSONContact.put("srv-id", serverContactID);
				}

				// Name
				String firstName = aContact.getFirstName();
				if ((firstName != null) && !firstName.equals("")){
					aJSONContact.put("first-name", firstName);
				}

				String lastName = aContact.getLastName();
				if ((lastName != null) && !lastName.equals("")){
					aJSONContact.put("last-name", lastName);
				}

				String middleName = aContact.getMiddleName();
				if ((middleName != null) && !middleName.equals("")) {
					aJSONContact.put("middle-name", middleName);
				}

				String prefix = aContact.getPrefix();
				if ((prefix != null) && !prefix.equals("")){
					aJSONContact.put("prefix", prefix);
				}

				// Thumbnail
				String photoHash = aContact.getPhotoHash();
				// The thumbnail value is the id built by getPhotoHash, not image data; the client
				// id is recorded so the matching images can be handled separately.
				if ((photoHash != null) && !photoHash.equals("")) {
					aJSONContact.put("thumbnail", photoHash);
					contactsIdImageList.add(contactID);
				}

				// Nickname
				String nickname = aContact.getNickName();
				if ((nickname != null) && !nickname.equals("")) {
					aJSONContact.put("nickname", nickname);
				}

				// Organization
				JSONArray array_organizationsOfContact = getOrganizationOfContact(aContact);
				// The helpers return an empty array when there is nothing to send, so the length
				// check keeps the key out of the JSON.
				if ((array_organizationsOfContact != null)
						&& (array_organizationsOfContact.length() != 0)) {
					aJSONContact.put("organization", array_organizationsOfContact);
				}

				// Birthday
				String birthday = aContact.getBirthday();
				if ((birthday != null) && !birthday.equals("")) {
					aJSONContact.put("birthday", birthday);
				}

				// Note
				String notes = aContact.getNote();
				if ((notes != null) && !notes.equals("")) {
					aJSONContact.put("note", notes);
				}

				// Phone
				JSONArray phonesOfContact = getPhones(aContact);
				if ((phonesOfContact != null) && (phonesOfContact.length() != 0)) {
					aJSONContact.put("phone", phonesOfContact);
				}

				// Email
				JSONArray emailsOfContact = getEmails(aContact);
				if ((emailsOfContact != null) && (emailsOfContact.length() != 0)) {
					aJSONContact.put("email", emailsOfContact);
				}

				// URL
				JSONArray urlsOfContact = getUrls(aContact);
				if ((urlsOfContact != null) && (urlsOfContact.length() != 0)) {
					aJSONContact.put("url", urlsOfContact);
				}

				// Address
				JSONArray addressesOfContact = getAddresses(aContact);
				if ((addressesOfContact != null) && (addressesOfContact.length() != 0)) {
					aJSONContact.put("address", addressesOfContact);
				}

				// Adding the created JSON object to the JSON Array related to the contacts:
				contacts.put(aJSONContact);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return contacts;
	}


	/**
	 * Counts contacts whose photo URI query returns at least one row, stores the count in
	 * SharedPrefs under "thumbnailInPhonebook" and logs it. Unlike getPhotoHash, a row with a null
	 * blob still counts, so this number can be higher than the number of thumbnails in
	 * generateJson.
	 */
	public int getNumberOfContactsWithPhoto() {

		int contactsWithThumbnailCount = 0;

		ArrayList<String> contactsIdFromPhoneDB = getContactIdsOnPhoneDb();

		for (int i=0; i<contactsIdFromPhoneDB.size(); i++){

			// Two merged raw contacts resolve to the same aggregate photo URI, so one shared photo
			// is counted once per raw contact.
			Uri photoUri = returnImageUriFromId(contactsIdFromPhoneDB.get(i));

			if (photoUri != null) {

				Cursor cursor = null;

				try {

					cursor = this.mContext.getContentResolver().query(
							photoUri,
							new String[] { ContactsContract.Contacts.Photo.PHOTO },
							null,
							null,
							null);


					if (cursor != null && cursor.getCount() != 0){
						contactsWithThumbnailCount++;
					}

				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}

		// The stored value is overwritten on each call, including with 0 when no contact has a
		// photo.
		SharedPrefs.getInstance().setInt("thumbnailInPhonebook", contactsWithThumbnailCount);
		Utils.logPB("Number of images in phonebook: " + contactsWithThumbnailCount);

		return contactsWithThumbnailCount;

	}

	/**
	 * Returns the raw contact id of every StructuredName data row, optionally narrowed by account;
	 * getContacts and getNumberOfContactsWithPhoto both iterate over this list.
	 */
	public ArrayList<String> getContactIdsOnPhoneDb() {

		ArrayList<String> contactsIdArrayList = new ArrayList<String>();

		// Utilizzo il content resolver per ottenere le informazioni
		ContentResolver cr = this.mContext.getContentResolver();
		Integer contactsCount = 0;
		Cursor idContactsCur = null;

		try {

			if (mAccountName != null) {
				// Recupero dal content resolver le informazioni relative ai contatti
				idContactsCur = cr.query(
						ContactsContract.Data.CONTENT_URI,
						new String[] { ContactsContract.Data.RAW_CONTACT_ID },
						ContactsContract.RawContacts.ACCOUNT_NAME + " =?"
						+ " AND "
						+ ContactsContract.Data.MIMETYPE + "='"
						+ ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + '\'',
						new String[] { mAccountName }, null);

			} else {
				// Recupero dal content resolver le informazioni relative ai contatti
				idContactsCur = cr.query(
						ContactsContract.Data.CONTENT_URI,
						new String[] { ContactsContract.Data.RAW_CONTACT_ID },
						ContactsContract.Data.MIMETYPE + "='"
						+ ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + '\'', null, null);
			}

			// With zero rows the list stays empty.
			contactsCount = idContactsCur.getCount();

			if ((idContactsCur != null) && (contactsCount > 0)) {

				// Dal cursore posso scorrere i contatti associati all'account...
				while (idContactsCur.moveToNext()) {
					String contactID = idContactsCur.getString(
							idContactsCur.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
					contactsIdArrayList.add(contactID);
				}
			}
		} finally {
			if (idContactsCur != null) {
				idContactsCur.close();
			}
		}

		return contactsIdArrayList;
	}

	/**
	 * Metodo per ottenere un array nel quale sono presenti tutti gli Object
	 * JSon che rappresentano l'organizzazione del contatto
	 */
	private JSONArray getOrganizationOfContact(Contact contact) {

		// Builds one {"name", "title"} object per organization. A null or empty list yields an
		// empty array, which the caller leaves out.
		JSONArray organizations = new JSONArray();

		if ((contact.getOrganizations() != null)
				&& (contact.getOrganizations().size() > 0)) {

			for (int i = 0; i < contact.getOrganizations().size(); i++) {
				JSONObject org_json = new JSONObject();

				try {

					// org.json's put removes the key when given null, so an organization without a
					// title produces an object with just "name".
					org_json.put("name", contact.getOrganizations().get(i).getName());
					org_json.put("title", contact.getOrganizations().get(i).getTitle());
					organizations.put(org_json);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return organizations;
	}

	/**
	 * Metodo per ottenere un array nel quale sono presenti tutti gli Object
	 * JSon che rappresentano i telefoni del contatto
	 */
	private JSONArray getPhones(Contact contact) {

		// Builds {"value", "type"} per phone and adds "label" only for type 0, the custom type in
		// ContactsContract, where the label is the only description. Example: type 0, label
		// "Office" gives value, "label": "Office" and the type string from
		// Mappings.getPhoneTypeAsString(0).
		JSONArray array_phones = new JSONArray();

		if ((contact.getPhones() != null) && (contact.getPhones().size() > 0)) {

			for (int i = 0; i < contact.getPhones().size(); i++) {
				JSONObject phone_json = new JSONObject();
				int type = contact.getPhones().get(i).getType();

				try {
					phone_json.put("value", contact.getPhones().get(i).getValue());

					if (type == 0) {
						phone_json.put("label", contact.getPhones().get(i).getLabel());
					}
					// Every entry receives a "type" key, with the text Mappings produces for the
					// stored int.
					String typeAsString = Mappings.getPhoneTypeAsString(type);
					phone_json.put("type", typeAsString);

					array_phones.put(phone_json);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return array_phones;
	}


	/**
	 * Metodo per ottenere un array nel quale sono presenti tutti gli Object
	 * JSon che rappresentano gli indirizzi e-mail del contatto
	 */
	private JSONArray getEmails(Contact contact){

		// Same layout as getPhones for emails: value, a label only when type is 0, and the type
		// text from Mappings.getEmailTypeAsString.
		JSONArray array_emails = new JSONArray();

		if ((contact.getEmails() != null) && (contact.getEmails().size() > 0)){

			for (int i=0; i<contact.getEmails().size(); i++) {
				JSONObject email_json = new JSONObject();
				int type = contact.getEmails().get(i).getType();

				try {
					email_json.put("value", contact.getEmails().get(i).getValue());

					// For non-zero types any stored label is dropped, since the type text already
					// names the entry.
					if (type == 0) email_json.put("label", contact.getEmails().get(i).getLabel());
					String typeAsString = Mappings.getEmailTypeAsString(type);
					email_json.put("type", typeAsString);

					array_emails.put(email_json);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return array_emails;
	}

	/**
	 * Metodo per ottenere un array nel quale sono presenti tutti gli Object
	 * JSon che rappresentano gli url del contatto
	 */
	private JSONArray getUrls(Contact contact){
		// Same layout as getPhones for URLs, using Mappings.getUrlTypeAsString for the type text.
		JSONArray array_urls = new JSONArray();

		if ( (contact.getUrls() != null) && (contact.getUrls().size() > 0) ){

			for (int i = 0; i < contact.getUrls().size(); i++) {
				JSONObject url_json = new JSONObject();
				int type = contact.getUrls().get(i).getType();

				try {
					url_json.put("value", contact.getUrls().get(i).getValue());

					if (type == 0) url_json.put("label", contact.getUrls().get(i).getLabel());
					String typeAsString = Mappings.getUrlTypeAsString(type);
					url_json.put("type", typeAsString);

					array_urls.put(url_json);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return array_urls;
	}

	/**
	 * Metodo per ottenere un array nel quale sono presenti tutti gli Object
	 * JSon che rappresentano gli indirizzi postali del contatto
	 */
	private JSONArray getAddresses(Contact contact){
		// Builds one JSON object per postal address with street, city, state, country and
		// postcode, plus the label for type 0 and the type text from
		// Mappings.getAddressTypeAsString.
		JSONArray array_addresses = new JSONArray();


		if ((contact.getAddresses() != null) && (contact.getAddresses().size() > 0)) {

			for (int i = 0; i < contact.getAddresses().size(); i++) {
				JSONObject address_json = new JSONObject();
				int type = contact.getAddresses().get(i).getType();

				try {
					address_json.put("street", contact.getAddresses().get(i).getStreet());
					address_json.put("city", contact.getAddresses().get(i).getCity());
					// The region part of the address is sent under the key "state".
					address_json.put("state", contact.getAddresses().get(i).getRegion());
					address_json.put("country", contact.getAddresses().get(i).getCountry());
					address_json.put("postcode", contact.getAddresses().get(i).getPostcode());

					// Null parts such as a missing postcode are dropped by org.json's put, so
					// address objects can differ in which keys they carry.
					if (type == 0) address_json.put("label", contact.getAddresses().get(i).getLabel());
					String typeAsString = Mappings.getAddressTypeAsString(type);
					address_json.put("type", typeAsString);

					array_addresses.put(address_json);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return array_addresses;
	}

}
