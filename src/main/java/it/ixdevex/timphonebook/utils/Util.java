/*
 * Holds shared string constants for contact synchronization and queries against the Android
 * contacts provider. It has four groups: string keys for contact fields and sync states, column
 * projections, selection clauses with "?" placeholders, and fixed account name and type strings.
 * Each clause expects its selection arguments in the order its placeholders appear. Several keys
 * share a value, so code that uses them as lookup keys cannot tell them apart.
 */
package it.ixdevex.timphonebook.utils;

import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

public class Util {
	
	// TABLE
	public static final String CONTACT_LIST = "contact-list";
	// ATTRIBUTES
	public static final String TOTAL_CONTACTS = "totalContacts";
	/**
	 * An absolute file path inside the data directory of the package it names, not a path relative
	 * to this app's own storage.
	 */
	public static final String DATABASE_LOCATION = "/data/data/it.ixdevex.timcloud/databases/timCloudContactsDb.db"; 

	public static final String GROUP_TAG = "group";
	public static final String GROUP_LIST = "group-list";
	public static final String GROUP_ID = "id";
	public static final String GROUP_NAME = "name";
	public static final String GROUP_SYSTEM_ID = "systemId";

	public static final String MIDDLE_NAME = "middle-name";
	public static final String LAST_NAME = "last-name";
	public static final String FIRST_NAME = "first-name";
	public static final String PHONE = "phone";
	public static final String NICKNAME = "nickname";
	public static final String NOTE = "note";
	public static final String PREFIX = "prefix";
	public static final String URLS = "url";
	public static final String EMAILS = "email";
	/**
	 * Same value as PHONE, so the two constants always produce the same key.
	 */
	public static final String PHONES = "phone";
	public static final String ADDRESSES = "address";
	public static final String ORGANIZATION = "organization";
	public static final String BIRTHDAY = "birthday";
	public static final String SRC = "src";
	//contatti aggiunti dal client	
	public static final String CONTACTS_ADDED_FROM_CLIENT = "contactsAddedFromClient"; 
	//contatti eliminati dal server	
	public static final String CONTACTS_DELETED_FROM_SERVER = "contactsDeleted"; 
	//contatti modificati in locale da aggiornare sul server	
	public static final String CONTACTS_EDITED_FROM_CLIENT = "editServerSide";	
	//contatti cancellati in locale da eliminare sul server
	public static final String CONTACTS_DELETED_FROM_CLIENT = "deleteServerSide";
	//contatti aggiunti dal server (che devo aggiungere al client)
	public static final String CONTACTS_ADDED_FROM_SERVER = "contactsAddedFromServer";
	//(server + local) contatti che sarebbero stati cancallati dal server, ma sono stati aggiornati sul client
	public static final String CONTACTS_CONFLICTS = "editConflicts";
	public static final String CONFLICT_SERVER_CONTACT = "conflictServerContact";
	public static final String CONFLICT_CLIENT_CONTACT = "conflictClientContact";
	/**
	 * The sync-state keys from here down are only distinct text values; which one applies to a
	 * contact is decided by the code that reads them.
	 */
	public static final String CONTACTS_EDITED_FROM_SERVER = "contactsEdited";
	public static final String MAINTAIN_CLIENT = "maintainClient";
	public static final String CONTACTS_CONFLICT_SINGLEVALUE = "conflictSinglevalue";
	public static final String CONTACTS_CONFLICT_MULTIVALUE = "conflictMultivalue";
	public static final String CONTACTS_LIST_MERGE = "contactsListServerMerge";
	public static final String CONTACT_IDS_NOT_SEND_MERGE = "contactsIdsNotToBeSentMerge";
	
	public static final String MAP_OF_MODIFIED_CONTACTS = "mapOfModifiedContacts";
	public static final String MAP_OF_ORIGINAL_CONTACTS = "mapOfOriginalContacts";
	public static final String CLIENT_CONTACT_ID = "clt-id";
	public static final String CLIENT_CONTACT_ID_GROUP = "id_contact";
	public static final String REF_CONTACT_ID = "ref-id";
	public static final String SERVER_CONTACT_ID = "srv-id";
    public static final String ARRAY_OF_CONTACTS = "arrayOfContact";
    public static final String FROM_BACKUP = "fromBackup";
    public static final String FROM_FIRST_SYNC = "fromFirstSync";
    
    public static final String FROM_SYNC = "fromSync";
	public static final String LOCAL_CONTACTS = "localContacts";
	public static final String ADDED_CONTACTS_LAST_SYNC = "addedLastSync";
	public static final String DELETED_CONTACTS_LAST_SYNC = "deletedLastSync";
	public static final String EDITED_CONTACTS_LAST_SYNC = "editedLastSync";
	public static final String SENT_ADDED_CONTACTS_LAST_SYNC = "sentAddedLastSync";
	public static final String SENT_DELETED_CONTACTS_LAST_SYNC = "sentDeletedLastSync";
	public static final String SENT_EDITED_CONTACTS_LAST_SYNC = "sentEditedLastSync";

	// -------------------
	public static final String PHONE_TYPE = "type";
	public static final String PHONE_LABEL = "label";
	public static final String PHONE_NUMBER = "value";
	public static final String ADDRESS_TYPE = "type";
	public static final String ADDRESS_LABEL = "label";
	public static final String ADDRESS_STREET = "street";
	public static final String ADDRESS_CITY = "city";
	public static final String ADDRESS_STATE = "state";
	public static final String ADDRESS_POSTCODE = "postcode";
	public static final String ADDRESS_COUNTRY = "country";
	public static final String EMAIL_TYPE = "type";
	public static final String EMAIL_LABEL = "label";
	public static final String EMAIL_ADDRESS = "value";
	public static final String URL_TYPE = "type";
	public static final String URL_LABEL = "label";
	public static final String URL_ADDRESS = "value";
	public static final String ORGANIZATION_NAME = "name";
	public static final String ORGANIZATION_TITLE = "title";
	public static final String TWITTER = "twitter";
	public static final String SKYPE = "skype";
	public static final String FACEBOOK = "facebook";
	// ----------------------------------------------------------------------------


	public static final String[] groupCols = new String[] {
		Groups._ID,
		Groups.TITLE,
		Groups.SYSTEM_ID
	};

	/**
	 * Projects only the contact id of a group-membership data row.
	 */
	public static final String[] groupsCols = new String[] {
		GroupMembership.CONTACT_ID
	};

	public static final String[] nickCols = new String[] {
	    Nickname.DATA
	};

	/**
	 * Reads DATA1 of an event row; with birthWhere this is the stored birthday text as written by
	 * whichever app saved it.
	 */
	public static final String[] birthCols = new String[] {
		Event.DATA1
	};

	/**
	 * Includes the raw contact id so that rows returned for a whole account can be matched back to
	 * their contact; orgOfContactCols leaves it out because the query already filters on one raw
	 * contact.
	 */
	public static final String[] orgCols = new String[] {
		Organization.RAW_CONTACT_ID,
		Organization.COMPANY,
		Organization.TITLE
	};
	
	
	public static final String[] orgOfContactCols=  new String[] {
		Organization.COMPANY,
		Organization.TITLE
	};
	
	public static final String SIM = "SIM";
	public static final String PHONEBOOK = "phonebook";
	public static final String GOOGLE = "com.google";
	public static final String EXCHANGE = "com.android.exchange";
	public static final String HIDDEN = "hidden";
	public static final String LOST_THUMBNAIL = "lost";
	public static final String PHOTO = "thumbnail";
	
	/**
	 * Takes two arguments in order: the contact lookup key, then the MIME type of the data row.
	 */
	public static final String whereName  = StructuredName.LOOKUP_KEY + " = ? AND "
			+ ContactsContract.Data.MIMETYPE + " = ?";
	
	public static final String nickWhere  = Nickname.LOOKUP_KEY + " = ? AND "
			+ ContactsContract.Data.MIMETYPE + " = ?";
	
	/**
	 * The birthday event type is written into the clause as a literal, so only the lookup key and
	 * MIME type are passed as arguments.
	 */
	public static final String birthWhere = Event.LOOKUP_KEY + "=? AND "
			+ Data.MIMETYPE + "= ?"
            + " AND " + Event.TYPE + "=" + Event.TYPE_BIRTHDAY;
	/**
	 * Leaves out groups flagged as deleted; its single argument is the account name.
	 */
	public static final String groupWhere = Groups.DELETED + "=0 "
            + " AND "
            + Groups.ACCOUNT_NAME +" =?";
	
	/**
	 * Arguments are the account name, then the organization MIME type.
	 */
	public static final String orgWhere = RawContacts.ACCOUNT_NAME +" =? AND "
	 		+ Organization.MIMETYPE + " = ?";
	
	/**
	 * Takes three arguments in this order: account name, raw contact id, MIME type.
	 */
	public static final String orgOfContactWhere = RawContacts.ACCOUNT_NAME +" =? AND "
	 		+ Organization.RAW_CONTACT_ID +" =? "+" AND "
	 		+ Organization.MIMETYPE + " = ?";
	
	/**
	 * The group-membership MIME type is quoted inline, so the group row id is the only argument.
	 */
	public static final String groupsWhere = GroupMembership.GROUP_ROW_ID + "=?"
            + " AND " + GroupMembership.MIMETYPE + "='"
            + GroupMembership.CONTENT_ITEM_TYPE + "'";
	
	/**
	 * Takes the group row id, then the contact id; the MIME type is again quoted inline.
	 */
	public static final String groupsOfContactWhere = GroupMembership.GROUP_ROW_ID + "=?"
            + " AND "
            + GroupMembership.CONTACT_ID + " =? "+" AND "
            + GroupMembership.MIMETYPE + "='"
            + GroupMembership.CONTENT_ITEM_TYPE + "'";
	
	/**
	 * Controller DB
	 */
	public static final String HTCContactDatabaseAccountName = "pcsc";
	/**
	 * The remaining values are fixed account name and account type strings; they must stay exactly
	 * as written to equal the strings stored in the contacts provider.
	 */
	public static final String HTCContactDatabaseAccountType = "com.htc.android.pcsc";
	public static final String HuaweiContactDatabaseAccountType = "com.android.huawei.phone";
	public static final String SamsungContactDatabaseAccountType = "vnd.sec.contact.phone";
	public static final String SonyEricssonContactDatabaseAccountType = "com.sonyericsson.contacts";
	public static final String MotorolaContactDatabaseAccountType = "com.motorola.blur.contacts.UNCONNECTED_ACCOUNT";
	public static final String LGContactDatabaseAccountType = "com.mobileleader.sync";
}
