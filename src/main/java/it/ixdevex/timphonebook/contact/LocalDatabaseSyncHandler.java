package it.ixdevex.timphonebook.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timphonebook.PhonebookManager;
import it.ixdevex.timphonebook.contact.objects.Contact;
import it.ixdevex.timphonebook.contact.objects.ContactAddress;
import it.ixdevex.timphonebook.contact.objects.ContactEmail;
import it.ixdevex.timphonebook.contact.objects.ContactOrganization;
import it.ixdevex.timphonebook.contact.objects.ContactPhone;
import it.ixdevex.timphonebook.contact.objects.ContactUrl;
import it.ixdevex.timphonebook.utils.SharedPrefs;
import it.ixdevex.timphonebook.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance carries state across calls: the modified list, the original list and the image id
 * list only ever grow, since nothing in the class clears them, so a reused handler hands back
 * earlier entries together with new ones.
 */
public class LocalDatabaseSyncHandler {

    private static String TAG = LocalDatabaseSyncHandler.class.getSimpleName() + " - ";

    private Context mContext;
    private ContactDbAdapter mDbAdapter;
    private ContentResolver cr;
    /**
     * Read once from PhonebookManager when the handler is built; when it is null, the provider
     * queries that would filter on account_name drop that filter and see raw contacts of every
     * account, and the edit check never filters by account at all.
     */
    private String mAccountName;
    /**
     * Used only by the edit check to read the phone-side photo hash; writeSingleValueFieldsToDb
     * builds its own LocalDatabaseContacts instead of using this one.
     */
    private LocalDatabaseContacts mLocalDatabaseContacts;

    /**
     * Edited contacts found in the sync modes, each carrying only the fields that differ from its
     * app row; entries line up by index with originalContacts because both are appended in the
     * same step.
     */
    private ArrayList<Contact> modifiedContacts = new ArrayList<Contact>();
    /**
     * App-side copies of the edited contacts, read before their rows are rebuilt; entry i belongs
     * with entry i of modifiedContacts.
     */
    private ArrayList<Contact> originalContacts = new ArrayList<Contact>();
    /**
     * Client ids of contacts whose JSON received a thumbnail in createJSONObject, in the order
     * they were serialized; a contact serialized twice appears twice.
     */
    private ArrayList<String> contactsIdImageList = new ArrayList<String>();

    /**
     * Type codes passed to createJSONObject: "d" sets hidden to "y" and leaves out the thumbnail,
     * the other two send hidden "n", and only "a" is subject to the idsNotAddInJSONObject
     * exclusion.
     */
    private static final String TYPE_OF_CONTACT_TO_BE_DELETED = "d";
    private static final String TYPE_OF_CONTACT_TO_BE_ADDED = "a";
    private static final String TYPE_OF_CONTACT_TO_BE_EDITED = "e";

    /**
     * Kind keys that tell returnInt which Mappings table to use when a stored type is not numeric
     * text.
     */
    private static String PHONES = "phones";
    private static String EMAILS = "emails";
    private static String URLS = "urls";
    private static String ADDRESSES = "addresses";

    /**
     * Captures the content resolver and the account name once; the ContactDbAdapter is created but
     * not opened, so each method opens it on demand.
     */
    public LocalDatabaseSyncHandler(Context applicationContext) {
        this.mContext = applicationContext;
        this.mDbAdapter = new ContactDbAdapter(mContext);
        this.cr = mContext.getContentResolver();
        this.mAccountName = PhonebookManager.getInstance().getAccountName();
        this.mLocalDatabaseContacts = new LocalDatabaseContacts();
        Utils.logPB("ACCOUNT NAME IN LOCALDATABASE: " + mAccountName);
    }

    /**
     * Returns the live list rather than a copy, so the caller sees later additions and any change
     * the caller makes affects this handler.
     */
    public ArrayList<String> getContactsIdImageList() {
        return contactsIdImageList;
    }

    /**
     * Runs the add/delete pass and, unless a forced reset is pending, the edit pass, then returns
     * the originals and modified lists under "mapOfOriginalContacts" and "mapOfModifiedContacts";
     * on a fresh handler both stay empty unless an edit was found in a sync mode.
     */
    public Map<String, ArrayList<Contact>> writeUpdatedApplicationDb(String fromWhere) {
        Map<String, ArrayList<Contact>> arraylistOfContactOriginalAndEdited = new HashMap<String, ArrayList<Contact>>();
        Utils.logPB("START CHECKING LOCAL DATABASE FOR CHANGES");
        long start = System.currentTimeMillis();
        long stop;

        // When the "forceReset" preference is "y", the pass runs with forceRestore set, so every
        // phone id is handled as new and the edit pass is skipped entirely; this method leaves the
        // preference as it is.
        if (SharedPrefs.getInstance().getString("forceReset", "n").equals("y")) {
            writeDeletedAndAddedContactsInApplicationDb(true, fromWhere);
            stop = System.currentTimeMillis();
        } else {
            writeDeletedAndAddedContactsInApplicationDb(false, fromWhere);
            Utils.logPB("writeDeletedAndAddedContactsInApplicationDb DONE");

            long stopAddDeleted = System.currentTimeMillis();
            Utils.logPB("STOP CHECKING ADDED AND DELETED CONTACTS AFTER " + (stopAddDeleted - start) + " MS");

            // Runs after the add/delete pass, so in the sync modes the rows just written for new
            // phone contacts already exist and are compared against the same provider data they
            // were built from.
            writeEditedContactsInApplicationDb(fromWhere);
            Utils.logPB("writeEditedContactsInApplicationDb DONE");

            stop = System.currentTimeMillis();
        }

        Utils.logPB("STOP CHECKING LOCAL DATABASE FOR CHANGES AFTER " + (stop - start) + " MS");

        // The map holds the instance fields themselves, not copies, so later calls on this handler
        // keep appending to the lists the caller received.
        arraylistOfContactOriginalAndEdited.put("mapOfOriginalContacts", originalContacts);
        arraylistOfContactOriginalAndEdited.put("mapOfModifiedContacts", modifiedContacts);

        return arraylistOfContactOriginalAndEdited;
    }

    /**
     * Matches app-table CONTACT_IDs against the phone's raw contact ids. App ids missing on the
     * phone are flagged, app ids found on the phone are struck off the phone list, and whatever
     * phone ids remain are new. With forceRestore true the matching is skipped and every phone id
     * counts as new. In the sync modes new ids are copied into the app tables with state "1";
     * otherwise only their sync state is set.
     */
    private void writeDeletedAndAddedContactsInApplicationDb(Boolean forceRestore, String fromWhere) {

        Utils.logPB(TAG + "writeDeletedAndAddedContactsInApplicationDb");

        Cursor applicationDbIdsCursor = null;
        ArrayList<String> idsFromPhone;
        // Sync state given to every contact this pass writes as new.
        String synchState = "1";

        // Opened here because fetchContactsIds needs it; writeContactToApplicationDb closes it
        // again later, which is why the final close below is guarded.
        if ( mDbAdapter.isDbOpen() == false ) mDbAdapter.open();

        try {
            applicationDbIdsCursor = mDbAdapter.fetchContactsIds();
            // A deduplicated list of raw contact ids from the provider; entries are removed as app
            // rows claim them, so what is left afterwards is exactly the set of phone ids with no
            // app row.
            idsFromPhone = getContactIdsFromPhoneDb();

            // When this block is skipped, idsFromPhone keeps every phone id, so in the sync modes
            // every phone contact is rebuilt, each keeping its server id as
            // writeContactToApplicationDb does.
            if (!forceRestore) {

                Utils.logPB(TAG + "writeDeletedAndAddedContactsInApplicationDb forceRestore = false");

                // One row per app contact; each phone id can be claimed once because it is removed
                // as soon as an app row matches it. Example: app ids 4 and 9, phone ids 4 and 7: 9
                // is flagged, 4 is removed, and 7 is left over as new.
                while (applicationDbIdsCursor.moveToNext()) {

                    String applicationId = applicationDbIdsCursor.getString(applicationDbIdsCursor.getColumnIndex("CONTACT_ID"));

                    // The sync modes change the app rows themselves; any other caller only records
                    // sync states through setSynchStateTableContact.
                    if (fromWhere.equals("fromSync") || fromWhere.equals("fromFirstSync")) {
                        if (!idsFromPhone.contains(applicationId)){

                            // An app row whose raw contact is not among the phone ids, which are
                            // limited to the account when one is set, is handed to
                            // updateDeletedContact.
                            mDbAdapter.updateDeletedContact(applicationId);
                        } else {
                            idsFromPhone.remove(applicationId);
                        }

                    }
                    else {
                        if (!idsFromPhone.contains(applicationId)) {

                            // The same case outside the sync modes: the row gets sync state "3"
                            // instead.
                            mDbAdapter.setSynchStateTableContact(applicationId, "3");
                        } else {
                            idsFromPhone.remove(applicationId);
                        }
                    }
                }
            }

            if (fromWhere.equals("fromSync") || fromWhere.equals("fromFirstSync")){

                // Walks the remaining new ids from the end of the list; the order carries no
                // meaning, since the HashSet dedup already dropped the provider's sort. Each
                // writeContactToApplicationDb call reopens and closes the adapter itself.
                for (int i = idsFromPhone.size(); i > 0; i--) {

                    writeContactToApplicationDb(idsFromPhone.get(i - 1), synchState, new ArrayList<Map<String, String>>());
                }
            } else {

                for (int i = idsFromPhone.size(); i > 0; i--) {

                    // Outside the sync modes new phone ids are only stamped with state "1"; none
                    // of their data is copied here.
                    mDbAdapter.setSynchStateTableContact(idsFromPhone.get(i - 1), "1");
                }
            }

        } finally {
            if (applicationDbIdsCursor != null)
                applicationDbIdsCursor.close();
        }

        // Guarded because the last writeContactToApplicationDb call may already have closed the
        // adapter.
        if ( mDbAdapter.isDbOpen() == true ) mDbAdapter.close();
    }

    /**
     * Collects raw contact ids from the Data table, which has one row per data item, so a contact
     * with a name and two numbers appears three times before the dedup. A raw contact with no data
     * rows is never listed.
     */
    public ArrayList<String> getContactIdsFromPhoneDb() {
        ArrayList<String> result = new ArrayList<String>();
        Cursor phoneContactsCur = null;

        try {
            // With an account name only that account's raw contacts are listed; with null, those
            // of every account are.
            if (mAccountName != null) {

                phoneContactsCur = cr.query( ContactsContract.Data.CONTENT_URI,
                                             new String[]{"raw_contact_id"},
                                             "account_name =?",
                                             new String[]{mAccountName},
                                             "raw_contact_id ASC" );
            } else {

                phoneContactsCur = cr.query( ContactsContract.Data.CONTENT_URI,
                                             new String[]{"raw_contact_id"} ,
                                             null,
                                             null,
                                             "raw_contact_id ASC" );
            }

            // Ids are read as text so they compare directly with the app table's CONTACT_ID
            // strings in the add/delete pass.
            while (phoneContactsCur.moveToNext()) {
                String contactId = phoneContactsCur.getString(phoneContactsCur.getColumnIndex("raw_contact_id"));
                result.add(contactId);
            }
        } finally {
            if (phoneContactsCur != null)
                phoneContactsCur.close();
        }

        // usa un hashset per rimuovere eventuali id duplicati
        HashSet<String> hs = new HashSet<String>();
        // Example: rows 7, 7, 9 become the set {7, 9}; the ascending order asked of the provider
        // is lost here, so callers must not rely on any order of the returned list.
        hs.addAll(result);
        result.clear();
        result.addAll(hs);

        return result;
    }

    /**
     * Removes app rows by server id through deleteContactWithServerId and always closes the
     * adapter afterwards, even if it was open on entry.
     */
    public void deleteContactFromApplicationDbUsingServerId(String contactId) {

        if ( mDbAdapter.isDbOpen() == false ) mDbAdapter.open();
        mDbAdapter.deleteContactWithServerId(contactId);
        mDbAdapter.close();
    }

    /**
     * Rebuilds one contact's app rows from the provider: it reads any existing server id and
     * thumbnail id, deletes the old row, inserts the main row and then each child table. The
     * server id survives because it is written back right after the insert.
     * contactMapLostThumbnails holds maps with "srv-id" and "thumbnail" keys. The adapter is
     * closed on return.
     */
    public void writeContactToApplicationDb( String contactId,
                                             String synchState,
                                             ArrayList<Map<String, String>> contactMapLostThumbnails ) {
        Cursor aCursor = null;
        String serverId = null;
        String thumbIdInAppDb = null;

        if ( mDbAdapter.isDbOpen() == false ) mDbAdapter.open();

        // recupera l'eventuale server id e l'eventuale thumbnail dalla tabella
        // locale dei contatti; se il contatto e' presente nella tabella lo cancella
        try {
            // The row is read without a move call, so this relies on fetchContactByClientId
            // returning a cursor already placed on its first row when it has one.
            aCursor = mDbAdapter.fetchContactByClientId(contactId);
            if (aCursor.getCount() != 0) {
                serverId = aCursor.getString(aCursor.getColumnIndex("SERVER_CONTACT_ID"));
                thumbIdInAppDb = aCursor.getString(aCursor.getColumnIndex("THUMB_ID"));
                // Deleted before reinsertion so the contact never ends up with two rows; only the
                // server id and thumbnail id read above carry over.
                mDbAdapter.deleteContact(contactId);
            }
        }
        finally {
            if (aCursor != null)
                aCursor.close();
        }

        // a thumbnail listed as lost for this server id is stored with the "lost" suffix
        if ( serverId != null ) {

            // Scanned to the end without a break, so if several entries share the server id the
            // last one wins. Example: entries for "s1" with thumbnails "h1" and then "h2" leave
            // "h2lost".
            int size = contactMapLostThumbnails.size();

            for ( int i = 0; i < size; i++ ) {

                if ( contactMapLostThumbnails.get( i ).get( "srv-id" ).equals( serverId ) ) {

                    // The "lost" suffix is the marker that writeSingleValueFieldsToDb, the edit
                    // check and createJSONObject later strip or honour.
                    thumbIdInAppDb = contactMapLostThumbnails.get( i ).get( "thumbnail" ) + "lost";
                }
            }
        }

        // inserisce i dati nella tabella principale dei contatti...
        writeSingleValueFieldsToDb( contactId, synchState, thumbIdInAppDb );

        // reimposta il server id recuperato sopra...
        if ( serverId != null ) mDbAdapter.updateServerIdToContact( contactId, serverId );

        // ...poi inserisce i dati in tutte le altre tabelle
        writePhoneNumbersToDb(contactId);

        // Child tables are filled after the main row, each from its own provider query on this raw
        // contact id.
        writeOrganizationsToDb(contactId);

        writeEmailsToDb(contactId);

        writeUrlsToDb(contactId);

        writeAddressesToDb(contactId);

        // Closed unconditionally, so any caller still working with the adapter must reopen it.
        mDbAdapter.close();
    }

    // populate contact table adding base info
    private void writeSingleValueFieldsToDb(String contactId, String synchState, String thumbIdInAppDb) {
        // Holds at most one contact, because only the first lookup row is used below.
        ArrayList<Contact> contacts = new ArrayList<Contact>();

        ContentResolver cr = mContext.getContentResolver();
        Cursor phoneContactsCur = null;

        try {
            // The lookup key can come from any data row of the raw contact, filtered by account
            // when one is set.
            if (mAccountName != null) {

                phoneContactsCur = cr.query( ContactsContract.Data.CONTENT_URI,
                                             new String[]{"lookup"},
                                             "account_name =? AND raw_contact_id =? ",
                                             new String[]{mAccountName, contactId},
                                             null);
            } else {
                phoneContactsCur = cr.query( ContactsContract.Data.CONTENT_URI,
                                             new String[]{"lookup"},
                                             "raw_contact_id =? ",
                                             new String[]{contactId},
                                             null);
            }

            Integer count = phoneContactsCur.getCount();

            // When the raw contact has no data rows under the account, no main-table row is
            // inserted here.
            if (phoneContactsCur != null && count>0) {
                // Only the first row is read; every data row of one raw contact joins to the same
                // aggregate contact, so each row carries the same lookup key.
                if (phoneContactsCur.moveToNext()) {
                    Contact aContact = new Contact();
                    // The lookup key, not the raw id, is what LocalDatabaseContacts takes for
                    // nickname, birthday and note.
                    String lookupKey = phoneContactsCur.getString(phoneContactsCur.getColumnIndex("lookup"));

                    aContact.setContactIdClient(contactId);

                    Cursor nameCur = null;

                    try {

                        // The filter uses raw_contact_id, so only this raw contact's name rows are
                        // returned, as in the edit check. With the rows sorted by data2, the first
                        // one in that order supplies all four name parts.
                        nameCur = cr.query( ContactsContract.Data.CONTENT_URI,
                                            new String[]{"data2",
                                                         "data3",
                                                         "data5",
                                                         "data4"},
                                            "raw_contact_id = ? AND mimetype = ?",
                                            new String[]{contactId, "vnd.android.cursor.item/name"},
                                            "data2" );

                        // With no name row the four name fields stay unset on the new Contact.
                        if (nameCur.moveToNext()) {
                            aContact.setFirstName(nameCur.getString(nameCur.getColumnIndex("data2")));
                            aContact.setLastName(nameCur.getString(nameCur.getColumnIndex("data3")));
                            aContact.setMiddleName(nameCur.getString(nameCur.getColumnIndex("data5")));
                            aContact.setPrefix(nameCur.getString(nameCur.getColumnIndex("data4")));
                        }
                    } finally {

                        if (nameCur != null)
                            nameCur.close();
                    }

                    LocalDatabaseContacts localDatabaseContacts = new LocalDatabaseContacts();
                    // Phone-side photo hash for the raw contact, weighed below against the
                    // thumbnail id carried over from the old app row.
                    String thumbIdFromPhoneDb = localDatabaseContacts.getPhotoHash(contactId);

                    // Picks the stored hash. Both present with equal first 20 characters: the app
                    // value, minus any "lost" suffix. Both present but differing: the phone value.
                    // Phone missing and app marked lost: the marked app value as is. Any other
                    // case: the phone value, which may be null.
                    if ( thumbIdInAppDb != null && thumbIdFromPhoneDb != null ) {

                        // substring(0, 20) requires both hashes to hold at least 20 characters.
                        String thumbIdInAppDbSub = thumbIdInAppDb.substring( 0, 20 );
                        String thumbIdFromPhoneDbSub = thumbIdFromPhoneDb.substring( 0, 20 );

                        if ( thumbIdInAppDbSub.equals( thumbIdFromPhoneDbSub ) ) {

                            // Example: an app value ending in "lost" whose first 20 characters
                            // match the phone hash is stored with the four suffix characters
                            // removed.
                            if ( !thumbIdInAppDb.endsWith( "lost" ) ) {

                                aContact.setPhotoHash( thumbIdInAppDb );

                            } else {

                                aContact.setPhotoHash( thumbIdInAppDb.substring( 0, thumbIdInAppDb.length() - "lost".length() ) );
                            }

                        } else {

                            aContact.setPhotoHash( thumbIdFromPhoneDb );
                        }

                    } else if ( thumbIdInAppDb != null && thumbIdInAppDb.endsWith( "lost" ) ) {

                        // The phone has no photo hash, so the lost marker is kept for later passes
                        // to see.
                        aContact.setPhotoHash( thumbIdInAppDb );

                    } else {

                        aContact.setPhotoHash( thumbIdFromPhoneDb );
                    }

                    aContact.setNickName(localDatabaseContacts.getNickname( lookupKey ) );

                    aContact.setBirthday( localDatabaseContacts.getBirthday( lookupKey ) );

                    aContact.setNote( localDatabaseContacts.getNote( lookupKey ) );

                    // synchState is parsed as an integer, so a non-numeric value throws
                    // NumberFormatException before anything is inserted.
                    aContact.setSyncState( new Integer( synchState ) );

                    contacts.add(aContact);
                }
                mDbAdapter.insertContacts(contacts);
            }
        } finally {
            if (phoneContactsCur != null)
                phoneContactsCur.close();
        }
    }

    // populate phone numbers of given contact
    private void writePhoneNumbersToDb(String contactId) {
        // Copies every phone_v2 row of the raw contact into the app's phone table: data1 as value,
        // data2 as type code, data3 as label, the label kept whatever the type.
        ArrayList<ContactPhone> phones = new ArrayList<ContactPhone>();
        Cursor phonesCursor = null;
        ContentResolver cr = mContext.getContentResolver();

        try {
            if (mAccountName != null) {

                phonesCursor = cr.query ( ContactsContract.Data.CONTENT_URI,
                                          new String[] { "raw_contact_id",
                                                         "data2",
                                                         "data1",
                                                         "data3" },
                                          "account_name =? AND raw_contact_id =?  AND mimetype='vnd.android.cursor.item/phone_v2'",
                                          new String[]{mAccountName, contactId},
                                          null);
            } else {

                phonesCursor = cr.query ( ContactsContract.Data.CONTENT_URI,
                                          new String[] { "raw_contact_id",
                                                         "data2",
                                                         "data1",
                                                         "data3" },
                                          "raw_contact_id =?  AND mimetype='vnd.android.cursor.item/phone_v2'",
                                          new String[]{contactId},
                                          null );
            }

            while (phonesCursor.moveToNext()) {
                ContactPhone aPhone = new ContactPhone();
                // The client id comes from the raw_contact_id column, which the selection already
                // fixes to contactId.
                String contactID = phonesCursor.getString(phonesCursor.getColumnIndex("raw_contact_id"));
                int type = phonesCursor.getInt(phonesCursor.getColumnIndex("data2"));
                String number = phonesCursor.getString(phonesCursor.getColumnIndex("data1"));
                String label = phonesCursor.getString(phonesCursor.getColumnIndex("data3"));
                aPhone.setClientContactId(contactID);
                aPhone.setType(type);
                aPhone.setValue(number);
                aPhone.setLabel(label);
                phones.add(aPhone);
            }
        } finally {
            if (phonesCursor != null)
                phonesCursor.close();
        }
        // Called even with an empty list, leaving the no-rows case to insertPhoneNumbers.
        mDbAdapter.insertPhoneNumbers(phones);
    }

    /**
     * Copies organization rows for the raw contact, data1 as name and data4 as title; no type or
     * label is kept for organizations.
     */
    private void writeOrganizationsToDb(String contactId) {
        ArrayList<ContactOrganization> organizations = new ArrayList<ContactOrganization>();
        Cursor orgCur = null;
        ContentResolver cr = mContext.getContentResolver();

        try {
            if (mAccountName != null) {
                String where = "account_name =? AND " +
                               "raw_contact_id =?  AND " +
                               "mimetype = ?";

                String[] whereParams = new String[] { mAccountName,
                                                      contactId,
                                                      "vnd.android.cursor.item/organization" };

                // Util.orgCols must include raw_contact_id, data1 and data4, the columns read in
                // the loop below.
                orgCur = cr.query( ContactsContract.Data.CONTENT_URI,
                                   Util.orgCols,
                                   where,
                                   whereParams,
                                   null );
            } else {

                orgCur = cr.query (ContactsContract.Data.CONTENT_URI,
                                   Util.orgCols,
                                   "mimetype='vnd.android.cursor.item/organization' AND raw_contact_id =? ",
                                   new String[]{contactId},
                                   null);
            }

            while (orgCur.moveToNext()) {
                ContactOrganization anOrganization = new ContactOrganization();
                String contactID = orgCur.getString(orgCur.getColumnIndex("raw_contact_id"));
                String orgName = orgCur.getString(orgCur.getColumnIndex("data1"));
                String jobTitle = orgCur.getString(orgCur.getColumnIndex("data4"));
                anOrganization.setClientContactId(contactID);
                anOrganization.setName(orgName);
                anOrganization.setTitle(jobTitle);
                organizations.add(anOrganization);
            }
        } finally {
            if (orgCur != null)
                orgCur.close();
        }
        mDbAdapter.insertOrganization(organizations);
    }

    /**
     * Copies email_v2 rows for the raw contact: data1 address, data2 type code, data3 label.
     */
    private void writeEmailsToDb(String contactId) {
        ArrayList<ContactEmail> emails = new ArrayList<ContactEmail>();
        Cursor emailsCursor = null;
        ContentResolver cr = mContext.getContentResolver();

        try {
            if (mAccountName != null) {

                // Placeholders bind by position, so here the raw contact id comes first and the
                // account second, matching the order in the selection text.
                emailsCursor = cr.query ( ContactsContract.Data.CONTENT_URI,
                                          new String[]{"data2",
                                                       "data1",
                                                       "data3"},
                                          "raw_contact_id =?  AND account_name =? AND mimetype='vnd.android.cursor.item/email_v2'",
                                          new String[] {contactId, mAccountName},
                                          null );
            } else {

                emailsCursor =  cr.query(ContactsContract.Data.CONTENT_URI,
                                         new String[]{"data2",
                                                       "data1",
                                                       "data3"},
                                         "raw_contact_id =?  AND mimetype='vnd.android.cursor.item/email_v2'",
                                         new String[] {contactId},
                                         null);
            }

            while (emailsCursor.moveToNext()) {
                ContactEmail anEmail = new ContactEmail();
                int type = emailsCursor.getInt(emailsCursor.getColumnIndex("data2"));
                String address = emailsCursor.getString(emailsCursor.getColumnIndex("data1"));
                String label = emailsCursor.getString(emailsCursor.getColumnIndex("data3"));
                // Unlike the phone writer, the client id is the argument itself rather than a
                // value read from the cursor.
                anEmail.setClientContactId(contactId);
                anEmail.setType(type);
                anEmail.setValue(address);
                anEmail.setLabel(label);
                emails.add(anEmail);
            }
        } finally {
            if (emailsCursor != null)
                emailsCursor.close();
        }
        mDbAdapter.insertEmails(emails);
    }

    /**
     * Copies website rows with the same data1, data2 and data3 meaning as the email writer.
     */
    private void writeUrlsToDb(String contactId) {
        ArrayList<ContactUrl> urls = new ArrayList<ContactUrl>();
        Cursor urlsCursor = null;
        ContentResolver cr = mContext.getContentResolver();

        try {
            if (mAccountName != null) {

                urlsCursor = cr.query( ContactsContract.Data.CONTENT_URI,
                                       new String[]{"data2",
                                                    "data1",
                                                    "data3"},
                                       "raw_contact_id =?  AND account_name =? AND mimetype='vnd.android.cursor.item/website'",
                                       new String[]{contactId, mAccountName},
                                       null );
            } else {

                urlsCursor =  cr.query( ContactsContract.Data.CONTENT_URI,
                                        new String[]{"data2",
                                                     "data1",
                                                     "data3"},
                                        "raw_contact_id =?  AND mimetype='vnd.android.cursor.item/website'",
                                        new String[]{contactId},
                                        null);
            }

            while (urlsCursor.moveToNext()) {
                ContactUrl anUrl = new ContactUrl();
                int type = urlsCursor.getInt(urlsCursor.getColumnIndex("data2"));
                String url = urlsCursor.getString(urlsCursor.getColumnIndex("data1"));
                String label = urlsCursor.getString(urlsCursor.getColumnIndex("data3"));
                anUrl.setClientContactId(contactId);
                anUrl.setType(type);
                anUrl.setValue(url);
                anUrl.setLabel(label);
                urls.add(anUrl);
            }
        } finally {
            if (urlsCursor != null)
                urlsCursor.close();
        }
        mDbAdapter.insertUrls(urls);
    }

    /**
     * Copies postal-address_v2 rows: data4 street, data7 city, data10 country, data8 region, data9
     * postcode, data2 type code and data3 label.
     */
    private void writeAddressesToDb(String contactId) {
        ArrayList<ContactAddress> addresses = new ArrayList<ContactAddress>();
        Cursor addressesCursor = null;

        try {
            if (mAccountName != null) {

                addressesCursor = mContext.getContentResolver().query ( ContactsContract.Data.CONTENT_URI,
                                                                        new String[]{"data2",
                                                                                     "data4",
                                                                                     "data7",
                                                                                     "data10",
                                                                                     "data8",
                                                                                     "data9",
                                                                                     "data3"},
                                                                        "raw_contact_id =?  AND account_name =? AND mimetype='vnd.android.cursor.item/postal-address_v2'",
                                                                        new String[]{contactId, mAccountName},
                                                                        null );
            } else {

                addressesCursor = mContext.getContentResolver().query ( ContactsContract.Data.CONTENT_URI,
                                                                        new String[]{"data2",
                                                                                     "data4",
                                                                                     "data7",
                                                                                     "data10",
                                                                                     "data8",
                                                                                     "data9",
                                                                                     "data3"},
                                                                        "raw_contact_id =?  AND mimetype='vnd.android.cursor.item/postal-address_v2'",
                                                                        new String[]{contactId},
                                                                        null );
            }

            // Every column is read as text apart from data2, which getInt turns into the numeric
            // type code.
            while (addressesCursor.moveToNext()) {
                ContactAddress anAddress = new ContactAddress();
                int type = addressesCursor.getInt(addressesCursor.getColumnIndex("data2"));
                String street = addressesCursor.getString(addressesCursor.getColumnIndex("data4"));
                String city = addressesCursor.getString(addressesCursor.getColumnIndex("data7"));
                String country = addressesCursor.getString(addressesCursor.getColumnIndex("data10"));
                String region = addressesCursor.getString(addressesCursor.getColumnIndex("data8"));
                String postcode = addressesCursor.getString(addressesCursor.getColumnIndex("data9"));
                String label = addressesCursor.getString(addressesCursor.getColumnIndex("data3"));

                anAddress.setClientContactId(contactId);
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
            if (addressesCursor != null)
                addressesCursor.close();
        }
        mDbAdapter.insertAddresses(addresses);
    }

    /**
     * Compares each app row with the provider, field by field, for the same raw contact id. The
     * first difference creates a Contact holding only changed fields and marks the row edited;
     * later differences fill that same object. In the sync modes a valid changed contact is queued
     * with its original and its rows rebuilt with state "2"; otherwise only its sync state becomes
     * "2". A changed contact that fails isValidContact goes to updateDeletedContact instead.
     */
    private void writeEditedContactsInApplicationDb(String fromWhere) {
        Contact aModifiedContact;

        // Used only to load the original app copy of a contact before its rows are rebuilt.
        LocalDatabaseHandler ldh = new LocalDatabaseHandler(mContext);
        if ( mDbAdapter.isDbOpen() == false ) mDbAdapter.open();
        // Single-value columns of all app contacts; this cursor stays open for the whole loop
        // while the adapter is closed and reopened inside it.
        Cursor appDbSingleValueCursor = mDbAdapter.fetchAllSingleValuesForCheckingEdits();

        // Client ids held as deleted in the temporary sync table; their rows are skipped, so no
        // edit is computed for them.
        ArrayList<String> list = mDbAdapter.fetchAllContactsFromTempSyncTableDeleted();

        ArrayList<String> deletedContactsFromTempTable;

        try {
            deletedContactsFromTempTable = list;
            int contactsCount = 0;
            while (appDbSingleValueCursor.moveToNext()) {
                String clientContactId = appDbSingleValueCursor.getString(appDbSingleValueCursor.getColumnIndex("CONTACT_ID"));
                if (deletedContactsFromTempTable != null && deletedContactsFromTempTable.size() != 0 && deletedContactsFromTempTable.contains(clientContactId)) {
                    continue;
                }
                // Needed because a rebuild through writeContactToApplicationDb in an earlier
                // iteration closes the adapter.
                if ( mDbAdapter.isDbOpen() == false ) mDbAdapter.open();
                aModifiedContact = null;
                // isFirstField becomes true at the first difference; every field check below
                // creates aModifiedContact only then, so a contact gets one object and one
                // updateEditedContact call however many fields changed.
                boolean isFirstField = false;

                String serverContactId = appDbSingleValueCursor.getString(appDbSingleValueCursor.getColumnIndex("SERVER_CONTACT_ID"));

                String firstNameApp = appDbSingleValueCursor.getString(appDbSingleValueCursor.getColumnIndex("FIRST_NAME"));

                String lastNameApp = appDbSingleValueCursor.getString(appDbSingleValueCursor.getColumnIndex("LAST_NAME"));

                String middleNameApp = appDbSingleValueCursor.getString(appDbSingleValueCursor.getColumnIndex("MIDDLE_NAME"));

                String prefixNameApp = appDbSingleValueCursor.getString(appDbSingleValueCursor.getColumnIndex("PREFIX"));

                Cursor nameCur = null;

                try {

                    // Uses the same name query as writeSingleValueFieldsToDb, so the first row in
                    // data2 order is the one an app row was built from.
                    nameCur = cr.query ( ContactsContract.Data.CONTENT_URI,
                                         new String[]{"data2",
                                                      "data3",
                                                      "data5",
                                                      "data4"},
                                         "raw_contact_id =? AND mimetype =?",
                                         new String[]{clientContactId, "vnd.android.cursor.item/name"},
                                         "data2");

                    if (nameCur != null && nameCur.moveToNext()) {

                        String firstNamePhone = nameCur.getString(nameCur.getColumnIndex("data2"));
                        // A null-safe inequality: a change when exactly one side is null or both
                        // are set and unequal. Example: app "Ann" and phone null differ; both null
                        // are equal; app "" and phone null differ.
                        if ((firstNameApp == null && firstNamePhone != null) ||
                            (firstNameApp != null && firstNamePhone == null) ||
                            (firstNameApp != null && firstNamePhone != null && !firstNameApp.equals(firstNamePhone))) {
                            if (!isFirstField) {
                                isFirstField = true;
                                aModifiedContact = createModifiedContact(clientContactId, serverContactId);
                                Utils.logPB("FIRSTNAME");
                            }
                            // Only the phone's value is recorded; fields that did not change stay
                            // unset on the modified contact.
                            aModifiedContact.setFirstName(firstNamePhone);
                        }

                        String lastNamePhone = nameCur.getString(nameCur.getColumnIndex("data3"));
                        if ((lastNameApp == null && lastNamePhone != null) ||
                                (lastNameApp != null && lastNamePhone == null) ||
                                (lastNameApp != null && lastNamePhone != null && !lastNameApp.equals(lastNamePhone))) {
                            if (!isFirstField) {
                                isFirstField = true;
                                aModifiedContact = createModifiedContact(clientContactId, serverContactId);
                                Utils.logPB("LASTNAME");
                            }
                            aModifiedContact.setLastName(lastNamePhone);
                        }

                        String middleNamePhone = nameCur.getString(nameCur.getColumnIndex("data5"));
                        if ((middleNameApp == null && middleNamePhone != null) ||
                                (middleNameApp != null && middleNamePhone == null) ||
                                (middleNameApp != null && middleNamePhone != null && !middleNameApp.equals(middleNamePhone))) {
                            if (!isFirstField) {
                                isFirstField = true;
                                aModifiedContact = createModifiedContact(clientContactId, serverContactId);
                                Utils.logPB("MIDDLENAME");
                            }
                            aModifiedContact.setMiddleName(middleNamePhone);
                        }

                        String prefixNamePhone = nameCur.getString(nameCur.getColumnIndex("data4"));
                        if ((prefixNameApp == null && prefixNamePhone != null) ||
                                (prefixNameApp != null && prefixNamePhone == null) ||
                                (prefixNameApp != null && prefixNamePhone != null && !prefixNameApp.equals(prefixNamePhone))) {
                            if (!isFirstField) {
                                isFirstField = true;
                                aModifiedContact = createModifiedContact(clientContactId, serverContactId);
                                Utils.logPB("PREFIX");
                            }
                            aModifiedContact.setPrefix(prefixNamePhone);
                        }
                    }
                    else {
                        // No name row on the phone: a change is recorded only if some app name
                        // part is non-empty, so an app row whose parts are all null or "" counts
                        // as unchanged.
                        if ((firstNameApp != null && !firstNameApp.equals("")) ||
                            (lastNameApp  != null && !lastNameApp.equals("")) ||
                            (middleNameApp != null && !middleNameApp.equals("")) ||
                            (prefixNameApp != null && !prefixNameApp.equals(""))) {
                            if (!isFirstField) {
                                isFirstField = true;
                                aModifiedContact = createModifiedContact(clientContactId, serverContactId);
                                Utils.logPB("DISPLAY NAME EMPTY");
                            }
                            // All four parts are cleared together, including any that were already
                            // empty on the app side.
                            aModifiedContact.setFirstName(null);
                            aModifiedContact.setLastName(null);
                            aModifiedContact.setMiddleName(null);
                            aModifiedContact.setPrefix(null);
                        }
                    }
                } finally {
                    if (nameCur != null)
                        nameCur.close();
                }

                String nicknameApp = appDbSingleValueCursor.getString(appDbSingleValueCursor.getColumnIndex("NICKNAME"));

                Cursor nicknameCursor = null;

                try {
                    String[] nickParams = {clientContactId, "vnd.android.cursor.item/nickname"};

                    // Util.nickCols must include data1; only the first nickname row is compared,
                    // with the same null-safe test as the names.
                    nicknameCursor = cr.query( ContactsContract.Data.CONTENT_URI,
                                               Util.nickCols,
                                               "raw_contact_id =? AND mimetype =?",
                                               nickParams,
                                               null);

                    if (nicknameCursor != null && nicknameCursor.moveToNext()) {

                        String nicknamePhone = nicknameCursor.getString(nicknameCursor.getColumnIndex("data1"));
                        if ((nicknameApp == null && nicknamePhone != null) ||
                                (nicknameApp != null && nicknamePhone == null) ||
                                (nicknameApp != null && nicknamePhone != null && !nicknameApp.equals(nicknamePhone))) {
                            if (!isFirstField) {
                                isFirstField = true;
                                aModifiedContact = createModifiedContact(clientContactId, serverContactId);
                                Utils.logPB("NICKNAME");
                            }
                            aModifiedContact.setNickName(nicknamePhone);
                        }
                    }
                    else {
                        // An empty app nickname matches a missing phone row, the same rule as for
                        // names.
                        if ((nicknameApp != null && !nicknameApp.equals(""))) {
                            if (!isFirstField) {
                                isFirstField = true;
                                aModifiedContact = createModifiedContact(clientContactId, serverContactId);
                                Utils.logPB("NICKNAME");
                            }
                            aModifiedContact.setNickName(null);
                        }
                    }
                } finally {
                    if (nicknameCursor != null)
                        nicknameCursor.close();
                }

                String birthdayApp = appDbSingleValueCursor.getString(appDbSingleValueCursor.getColumnIndex("BIRTHDAY"));

                Cursor birtdayCursor = null;

                try {
                    String[] selectionArgs = new String[2];
                    selectionArgs[0] = clientContactId;
                    selectionArgs[1] = "vnd.android.cursor.item/contact_event";
                    // data2=3 selects the birthday event type
                    String selection = "raw_contact_id=? AND mimetype=? AND data2=3";
                    // Only the first birthday event row is compared; other event types are kept
                    // out by the data2 filter.
                    birtdayCursor = cr.query(ContactsContract.Data.CONTENT_URI,
                                             Util.birthCols,
                                             selection,
                                             selectionArgs,
                                             null);

                    if (birtdayCursor != null && birtdayCursor.moveToNext()) {

                        String birthdayPhone = birtdayCursor.getString(birtdayCursor.getColumnIndex("data1"));
                        if ((birthdayApp == null && birthdayPhone != null) ||
                                (birthdayApp != null && birthdayPhone == null) ||
                                (birthdayApp != null && birthdayPhone != null && !birthdayApp.equals(birthdayPhone))) {
                            if (!isFirstField) {
                                isFirstField = true;
                                aModifiedContact = createModifiedContact(clientContactId, serverContactId);
                                Utils.logPB("BIRTHDAY");
                            }
                            aModifiedContact.setBirthday(birthdayPhone);
                        }
                    }
                    else {
                        // A missing phone birthday counts as a change only when the app holds a
                        // non-empty one.
                        if ((birthdayApp != null && !birthdayApp.equals(""))) {
                            if (!isFirstField) {
                                isFirstField = true;
                                aModifiedContact = createModifiedContact(clientContactId, serverContactId);
                                Utils.logPB("BIRTHDAY");
                            }
                            aModifiedContact.setBirthday(null);
                        }
                    }
                } finally {
                    if (birtdayCursor != null)
                        birtdayCursor.close();
                }

                String noteApp = appDbSingleValueCursor.getString(appDbSingleValueCursor.getColumnIndex("NOTE"));

                Cursor noteCursor = null;

                try {
                    // Notes use data1 and the same null-safe test; only the first note row counts.
                    noteCursor = cr.query( ContactsContract.Data.CONTENT_URI,
                                           new String[]{"data1"},
                                           "raw_contact_id=? AND mimetype=?",
                                           new String[] {clientContactId, "vnd.android.cursor.item/note"},
                                           null);

                    if (noteCursor != null && noteCursor.moveToNext()) {

                        String notePhone = noteCursor.getString(noteCursor.getColumnIndex("data1"));
                        if ((noteApp == null && notePhone != null) ||
                                (noteApp != null && notePhone == null) ||
                                (noteApp != null && notePhone != null && !noteApp.equals(notePhone))) {
                            if (!isFirstField) {
                                isFirstField = true;
                                aModifiedContact = createModifiedContact(clientContactId, serverContactId);
                                Utils.logPB("NOTE");
                            }
                            aModifiedContact.setNote(notePhone);
                        }
                    }
                    else {
                        if ((noteApp != null && !noteApp.equals(""))) {
                            if (!isFirstField) {
                                isFirstField = true;
                                aModifiedContact = createModifiedContact(clientContactId, serverContactId);
                                Utils.logPB("NOTE");
                            }
                            aModifiedContact.setNote(null);
                        }
                    }
                } finally {
                    if (noteCursor != null)
                        noteCursor.close();
                }

                String photoHashAppOriginal = appDbSingleValueCursor.getString(appDbSingleValueCursor.getColumnIndex("THUMB_ID"));
                // Provider-side photo hash for the raw contact, read through the shared
                // LocalDatabaseContacts.
                String photoHashPhoneOriginal = mLocalDatabaseContacts.getPhotoHash(clientContactId);
                String photoHashApp = photoHashAppOriginal;
                String photoHashPhone = photoHashPhoneOriginal;

                // only the first 20 characters of the hashes are compared
                if (photoHashApp != null && photoHashPhone != null) {
                    photoHashApp = photoHashApp.substring(0, 20);
                    photoHashPhone = photoHashPhone.substring(0, 20);
                }

                // A change is reported only when the app hash is not marked "lost", so a
                // lost-marked thumbnail never counts as edited here whatever the phone holds.
                // Example: app null with phone "h…" is a change; app "h…lost" with phone null is
                // not.
                if (((photoHashApp == null && photoHashPhone != null) ||
                     (photoHashApp != null && photoHashPhone == null) ||
                     (photoHashApp != null && photoHashPhone != null && !photoHashApp.equals(photoHashPhone))) &&
                     (photoHashAppOriginal == null || !photoHashAppOriginal.endsWith("lost"))) {
                    if (!isFirstField) {
                        isFirstField = true;
                        aModifiedContact = createModifiedContact(clientContactId, serverContactId);
                        Utils.logPB("PHOTOHASH");
                    }
                    // The full phone hash is stored as photo hash and photo id, even when only the
                    // first 20 characters were compared above. For example, an app hash
                    // "AAAAAAAAAABBBBBBBBBBxy" and a phone hash "AAAAAAAAAACCCCCCCCCCzz" differ,
                    // and "AAAAAAAAAACCCCCCCCCCzz" is what gets set.
                    aModifiedContact.setPhotoHash(photoHashPhoneOriginal);
                    aModifiedContact.setPhotoId(photoHashPhoneOriginal);
                }

                Cursor phonesOfContactApp = null;

                ArrayList<ContactPhone> phonesInAppDb = new ArrayList<ContactPhone>();

                ArrayList<ContactPhone> phonesInPhoneDb = new ArrayList<ContactPhone>();

                try {
                    // Labels are read only for the custom type, here and on the phone side alike,
                    // so both lists are built the same way before comparison.
                    phonesOfContactApp = mDbAdapter.fetchPhonesOfContact(clientContactId);

                    while (phonesOfContactApp != null && phonesOfContactApp.moveToNext()) {
                        ContactPhone phone = new ContactPhone();

                        phone.setValue(phonesOfContactApp.getString(phonesOfContactApp.getColumnIndex("VALUE")));

                        phone.setType(phonesOfContactApp.getInt(phonesOfContactApp.getColumnIndex("TYPE")));

                        if (phone.getType() == Mappings.getPhoneTypeAsInt("custom")) {
                            phone.setLabel(phonesOfContactApp.getString(phonesOfContactApp.getColumnIndex("LABEL")));
                        }
                        phonesInAppDb.add(phone);
                    }
                } finally {
                    if (phonesOfContactApp != null)
                        phonesOfContactApp.close();
                }

                Cursor phonesOfContactPhone = null;

                try {
                    // No account filter here: the raw contact id alone selects the rows.
                    phonesOfContactPhone = cr.query( ContactsContract.Data.CONTENT_URI,
                                                     new String[]{"data2", "data1", "data3"},
                                                     "raw_contact_id =? AND mimetype =? ",
                                                     new String[] {clientContactId, "vnd.android.cursor.item/phone_v2"},
                                                     null );

                    while (phonesOfContactPhone != null && phonesOfContactPhone.moveToNext()) {
                        ContactPhone phone = new ContactPhone();
                        phone.setValue(phonesOfContactPhone.getString(phonesOfContactPhone.getColumnIndex("data1")));
                        phone.setType(phonesOfContactPhone.getInt(phonesOfContactPhone.getColumnIndex("data2")));
                        if (phone.getType() == Mappings.getPhoneTypeAsInt("custom")) {
                            phone.setLabel(phonesOfContactPhone.getString(phonesOfContactPhone.getColumnIndex("data3")));
                        }

                        phonesInPhoneDb.add(phone);
                    }
                } finally {
                    if (phonesOfContactPhone != null)
                        phonesOfContactPhone.close();
                }

                // Four outcomes follow: phone side empty, app side empty, both non-empty and
                // compared entry by entry, or both empty, which is no change.
                if ( phonesInAppDb.size() > 0 && phonesInPhoneDb.size() == 0 ) {
                    if (!isFirstField) {
                        isFirstField = true;
                        aModifiedContact = createModifiedContact(clientContactId, serverContactId);
                        Utils.logPB("PHONE");
                    }
                    // When the phone has no numbers left, the app-side list is the one set on the
                    // modified contact.
                    aModifiedContact.setPhones( phonesInAppDb );

                } else if ( phonesInAppDb.size() == 0 && phonesInPhoneDb.size() > 0 ) {
                    if (!isFirstField) {
                        isFirstField = true;
                        aModifiedContact = createModifiedContact(clientContactId, serverContactId);
                        Utils.logPB("PHONE");
                    }
                    // The app has no numbers, so every phone entry is taken.
                    aModifiedContact.setPhones( phonesInPhoneDb );

                } else if ( phonesInAppDb != null && phonesInPhoneDb != null &&
                            phonesInAppDb.size() > 0 && phonesInPhoneDb.size() > 0 ) {

                    ArrayList<Integer> phoneToBeRemovedFromPhoneDbArray = new ArrayList<Integer>();

                    ArrayList<ContactPhone> phonesToBeModified = new ArrayList<ContactPhone>();

                    // Pairs with the same number are checked in full: a full match marks phone
                    // index j as matched, a partial one queues the app entry. Example: app [A
                    // home, B home], phone [A home, C work]: A matches index 0, B matches nothing,
                    // and the unmatched index 1 adds C below, giving [C].
                    for ( int i = 0; i < phonesInAppDb.size(); i++ ) {

                        for ( int j = 0; j < phonesInPhoneDb.size(); j++ ) {

                            boolean comparePhoneNumbers = ContactPhone.checkIfPhoneNumberIsEqual( phonesInAppDb.get( i ), phonesInPhoneDb.get( j ) );

                            if ( comparePhoneNumbers ) {

                                boolean compareResult = ContactPhone.checkIfIsEqual( phonesInAppDb.get( i ), phonesInPhoneDb.get( j ) );

                                if ( compareResult ) {

                                    // The contains test keeps an index from being recorded twice
                                    // when several app entries fully match the same phone entry.
                                    if ( !phoneToBeRemovedFromPhoneDbArray.contains( j ) ) {

                                        phoneToBeRemovedFromPhoneDbArray.add( j );
                                    }

                                } else {

                                    // Same number but another field differs, such as type: the app
                                    // entry is queued here and the phone entry is appended below
                                    // because its index stays unmatched. Example: app A home,
                                    // phone A work gives [A home, A work].
                                    if ( !phonesToBeModified.contains( phonesInAppDb.get( i ) ) ) {

                                        phonesToBeModified.add( phonesInAppDb.get( i ) );
                                    }
                                }
                            }
                        }
                    }

                    // Phone entries whose index was never matched are appended after any queued
                    // app entries.
                    if ( phoneToBeRemovedFromPhoneDbArray != null && phoneToBeRemovedFromPhoneDbArray.size() != 0 ) {

                        for ( int i = 0; i < phonesInPhoneDb.size(); i++ ) {

                            boolean toBeAdded = true;

                            for ( int j = 0; j < phoneToBeRemovedFromPhoneDbArray.size(); j++ ) {

                                if ( i == phoneToBeRemovedFromPhoneDbArray.get( j ) ) {

                                    toBeAdded = false;

                                    break;
                                }
                            }

                            if ( toBeAdded ) {

                                phonesToBeModified.add( phonesInPhoneDb.get( i ) );
                            }
                        }
                    } else {

                        // With no full match at all, every phone entry is appended.
                        for ( int i = 0; i < phonesInPhoneDb.size(); i++ ) {
                            phonesToBeModified.add( phonesInPhoneDb.get( i ) );
                        }
                    }

                    // Any queued or appended entry counts as a change, and the combined list is
                    // set.
                    if ( phonesToBeModified.size() > 0 ) {

                        if (!isFirstField) {
                            isFirstField = true;
                            aModifiedContact = createModifiedContact(clientContactId, serverContactId);
                            Utils.logPB("PHONE");
                        }
                        aModifiedContact.setPhones( phonesToBeModified );

                    } else if ( phonesInAppDb != null && phonesInPhoneDb != null &&
                                phonesInAppDb.size() > phonesInPhoneDb.size() ) {

                        if (!isFirstField) {
                            isFirstField = true;
                            aModifiedContact = createModifiedContact(clientContactId, serverContactId);
                            Utils.logPB("PHONE");
                        }
                        // Nothing was queued but the app had more entries, so some were removed on
                        // the phone. Example: app [A, B], phone [A]: index 0 matches, nothing is
                        // queued, 2 > 1, so the phones become [A].
                        aModifiedContact.setPhones( phonesInPhoneDb );
                    }
                }

                Cursor emailsOfContactApp = null;

                ArrayList<ContactEmail> emailsInAppDb = new ArrayList<ContactEmail>();

                ArrayList<ContactEmail> emailsInPhoneDb = new ArrayList<ContactEmail>();

                try {
                    emailsOfContactApp = mDbAdapter.fetchEmailsOfContact(clientContactId);

                    while (emailsOfContactApp != null && emailsOfContactApp.moveToNext()) {
                        ContactEmail email = new ContactEmail();

                        email.setValue(emailsOfContactApp.getString(emailsOfContactApp.getColumnIndex("VALUE")));

                        email.setType(emailsOfContactApp.getInt(emailsOfContactApp.getColumnIndex("TYPE")));

                        // Emails are gathered and compared exactly like phones, with
                        // checkIfEmailAddressIsEqual for the address and checkIfIsEqual for the
                        // full entry.
                        if (email.getType() == Mappings.getEmailTypeAsInt("custom")) {
                            email.setLabel(emailsOfContactApp.getString(emailsOfContactApp.getColumnIndex("LABEL")));
                        }
                        emailsInAppDb.add(email);
                    }
                } finally {
                    if (emailsOfContactApp != null)
                        emailsOfContactApp.close();
                }

                Cursor emailsOfContactPhone = null;

                try {
                    emailsOfContactPhone = cr.query( ContactsContract.Data.CONTENT_URI,
                                                     new String[]{"data2", "data1", "data3"},
                                                     "raw_contact_id =? AND mimetype =? ",
                                                     new String[] {clientContactId, "vnd.android.cursor.item/email_v2"},
                                                     null);

                    while (emailsOfContactPhone != null && emailsOfContactPhone.moveToNext()) {
                        ContactEmail email = new ContactEmail();

                        email.setValue(emailsOfContactPhone.getString(emailsOfContactPhone.getColumnIndex("data1")));

                        email.setType(emailsOfContactPhone.getInt(emailsOfContactPhone.getColumnIndex("data2")));

                        if (email.getType() == Mappings.getEmailTypeAsInt("custom")) {
                            email.setLabel(emailsOfContactPhone.getString(emailsOfContactPhone.getColumnIndex("data3")));
                        }

                        emailsInPhoneDb.add(email);
                    }
                } finally {
                    if (emailsOfContactPhone != null)
                        emailsOfContactPhone.close();
                }

                // Same four outcomes as for phones, with the app-side list set when the phone has
                // none.
                if ( emailsInAppDb.size() > 0 && emailsInPhoneDb.size() == 0 ) {

                    if ( !isFirstField ) {

                        isFirstField = true;
                        aModifiedContact = createModifiedContact( clientContactId, serverContactId );
                        Utils.logPB( "EMAIL" );
                    }
                    aModifiedContact.setEmails( emailsInAppDb );

                } else if ( emailsInAppDb.size() == 0 && emailsInPhoneDb.size() > 0 ) {

                    if ( !isFirstField ) {

                        isFirstField = true;
                        aModifiedContact = createModifiedContact( clientContactId, serverContactId );
                        Utils.logPB( "EMAIL" );
                    }
                    aModifiedContact.setEmails( emailsInPhoneDb );

                }

                else if ( emailsInAppDb != null && emailsInPhoneDb != null &&
                          emailsInAppDb.size() > 0 && emailsInPhoneDb.size() > 0 ) {

                    ArrayList<Integer> emailToBeRemovedFromPhoneDbArray = new ArrayList<Integer>();

                    ArrayList<ContactEmail> emailsToBeModified = new ArrayList<ContactEmail>();

                    // Same two-level match as phones. Example: app [x@a home], phone [x@a work]:
                    // the address matches but the entry does not, giving [x@a home, x@a work].
                    for ( int i = 0; i < emailsInAppDb.size(); i++ ) {

                        for ( int j = 0; j < emailsInPhoneDb.size(); j++ ) {

                            boolean compareEmailAddresses = ContactEmail.checkIfEmailAddressIsEqual( emailsInAppDb.get( i ), emailsInPhoneDb.get( j ) );

                            if ( compareEmailAddresses ) {

                                boolean compareResult = ContactEmail.checkIfIsEqual( emailsInAppDb.get( i ), emailsInPhoneDb.get( j ) );

                                if ( compareResult ) {

                                    if ( !emailToBeRemovedFromPhoneDbArray.contains( j ) ) {

                                        emailToBeRemovedFromPhoneDbArray.add( j );
                                    }

                                } else {

                                    if ( !emailsToBeModified.contains( emailsInAppDb.get( i ) ) ) {

                                        emailsToBeModified.add( emailsInAppDb.get( i ) );
                                    }
                                }
                            }
                        }
                    }

                    if ( emailToBeRemovedFromPhoneDbArray != null && emailToBeRemovedFromPhoneDbArray.size() != 0 ) {

                        for ( int i = 0; i < emailsInPhoneDb.size(); i++ ) {

                            boolean toBeAdded = true;

                            for ( int j = 0; j < emailToBeRemovedFromPhoneDbArray.size(); j++ ) {

                                if ( i == emailToBeRemovedFromPhoneDbArray.get( j ) ) {

                                    toBeAdded = false;

                                    break;
                                }
                            }

                            if ( toBeAdded ) {

                                emailsToBeModified.add( emailsInPhoneDb.get( i ) );
                            }
                        }
                    } else {

                        for ( int i = 0; i < emailsInPhoneDb.size(); i++ ) {
                            emailsToBeModified.add( emailsInPhoneDb.get( i ) );
                        }
                    }

                    if ( emailsToBeModified.size() > 0 ) {

                        if ( !isFirstField ) {

                            isFirstField = true;
                            aModifiedContact = createModifiedContact( clientContactId, serverContactId );
                            Utils.logPB( "EMAIL" );
                        }
                        aModifiedContact.setEmails( emailsToBeModified );

                    } else if ( emailsInAppDb != null && emailsInPhoneDb != null &&
                                emailsInAppDb.size() > emailsInPhoneDb.size() ) {

                        if ( !isFirstField ) {

                            isFirstField = true;
                            aModifiedContact = createModifiedContact( clientContactId, serverContactId );
                            Utils.logPB( "EMAIL" );
                        }
                        aModifiedContact.setEmails( emailsInPhoneDb );
                    }
                }

                Cursor organizationsOfContactApp = null;

                ArrayList<ContactOrganization> organizationsInAppDb = new ArrayList<ContactOrganization>();

                ArrayList<ContactOrganization> organizationsInPhoneDb = new ArrayList<ContactOrganization>();

                try {
                    organizationsOfContactApp = mDbAdapter.fetchOrganizationsOfContact(clientContactId);

                    while (organizationsOfContactApp != null && organizationsOfContactApp.moveToNext()) {
                        ContactOrganization organization = new ContactOrganization();

                        // App organizations carry only a name, from column NOME, and a title; no
                        // type or label takes part in the comparison.
                        organization.setName(organizationsOfContactApp.getString(organizationsOfContactApp.getColumnIndex("NOME")));

                        organization.setTitle(organizationsOfContactApp.getString(organizationsOfContactApp.getColumnIndex("TITLE")));

                        organizationsInAppDb.add(organization);
                    }
                } finally {
                    if (organizationsOfContactApp != null)
                        organizationsOfContactApp.close();
                }

                Cursor organizationsOfContactPhone = null;

                try {
                    // Provider side: data1 name and data4 title, with no account filter.
                    organizationsOfContactPhone = cr.query( ContactsContract.Data.CONTENT_URI,
                                                            new String[]{"data1", "data4"},
                                                            "raw_contact_id =? AND mimetype =? ",
                                                            new String[]{clientContactId, "vnd.android.cursor.item/organization"},
                                                            null);

                    while (organizationsOfContactPhone != null && organizationsOfContactPhone.moveToNext()) {
                        ContactOrganization organization = new ContactOrganization();

                        organization.setName(organizationsOfContactPhone.getString(organizationsOfContactPhone.getColumnIndex("data1")));

                        organization.setTitle(organizationsOfContactPhone.getString(organizationsOfContactPhone.getColumnIndex("data4")));

                        organizationsInPhoneDb.add(organization);
                    }
                } finally {
                    if (organizationsOfContactPhone != null)
                        organizationsOfContactPhone.close();
                }

                if ( organizationsInAppDb.size() > 0 && organizationsInPhoneDb.size() == 0 ) {

                    if ( !isFirstField ) {

                        isFirstField = true;
                        aModifiedContact = createModifiedContact( clientContactId, serverContactId );
                        Utils.logPB( "ORGANIZATION" );
                    }
                    aModifiedContact.setOrganizations( organizationsInAppDb );

                } else if ( organizationsInAppDb.size() == 0 && organizationsInPhoneDb.size() > 0 ) {

                    if ( !isFirstField ) {

                        isFirstField = true;
                        aModifiedContact = createModifiedContact( clientContactId, serverContactId );
                        Utils.logPB( "ORGANIZATION" );
                    }
                    aModifiedContact.setOrganizations( organizationsInPhoneDb );

                } else if ( organizationsInAppDb != null && organizationsInPhoneDb != null &&
                            organizationsInAppDb.size() > 0 && organizationsInPhoneDb.size() > 0 ) {

                    ArrayList<Integer> organizationToBeRemovedFromPhoneDbArray = new ArrayList<Integer>();

                    ArrayList<ContactOrganization> organizationsToBeModified = new ArrayList<ContactOrganization>();

                    // Each app organization is claimed by the first equal phone organization and
                    // the search stops there; unclaimed app entries are queued. Example: app [X],
                    // phone [X, Y]: X marks index 0, nothing is queued, then Y is appended, giving
                    // [Y].
                    for ( int i = 0; i < organizationsInAppDb.size(); i++ ) {

                        Boolean toModify = true;

                        for ( int j = 0; j < organizationsInPhoneDb.size(); j++ ) {

                            boolean compareOrganizations = ContactOrganization.checkIfOrganizationIsEqual( organizationsInAppDb.get( i ), organizationsInPhoneDb.get( j ) );

                            if ( compareOrganizations ) {

                                // Indexes are added without a duplicate check, so two app entries
                                // equal to one phone entry record it twice; the pass below only
                                // tests whether an index is present.
                                organizationToBeRemovedFromPhoneDbArray.add( j );

                                toModify = false;

                                break;
                            }
                        }

                        if ( toModify ) organizationsToBeModified.add( organizationsInAppDb.get( i ) );
                    }

                    if ( organizationToBeRemovedFromPhoneDbArray != null && organizationToBeRemovedFromPhoneDbArray.size() != 0 ) {

                        for ( int i = 0; i < organizationsInPhoneDb.size(); i++ ) {

                            boolean toBeAdded = true;

                            for ( int j = 0; j < organizationToBeRemovedFromPhoneDbArray.size(); j++ ) {

                                if ( i == organizationToBeRemovedFromPhoneDbArray.get( j ) ) {

                                    toBeAdded = false;

                                    break;
                                }
                            }

                            if ( toBeAdded ) {

                                organizationsToBeModified.add( organizationsInPhoneDb.get( i ) );
                            }
                        }
                    } else {

                        for ( int i = 0; i < organizationsInPhoneDb.size(); i++ ) {

                            organizationsToBeModified.add( organizationsInPhoneDb.get( i ) );
                        }
                    }

                    if ( organizationsToBeModified.size() > 0 ) {

                        if ( !isFirstField ) {

                            isFirstField = true;
                            aModifiedContact = createModifiedContact( clientContactId, serverContactId );
                            Utils.logPB( "ORGANIZATION" );
                        }
                        aModifiedContact.setOrganizations( organizationsToBeModified );

                    } else if ( organizationsInAppDb != null && organizationsInPhoneDb != null &&
                            organizationsInAppDb.size() > organizationsInPhoneDb.size() ) {

                        if ( !isFirstField ) {

                            isFirstField = true;
                            aModifiedContact = createModifiedContact( clientContactId, serverContactId );
                            Utils.logPB( "ORGANIZATION" );
                        }
                        // Example: app [X, Y], phone [X]: nothing is queued and 2 > 1, so the
                        // organizations become [X].
                        aModifiedContact.setOrganizations( organizationsInPhoneDb );
                    }
                }

                Cursor urlsOfContactApp = null;

                ArrayList<ContactUrl> urlsInAppDb = new ArrayList<ContactUrl>();

                ArrayList<ContactUrl> urlsInPhoneDb = new ArrayList<ContactUrl>();

                try {
                    // URLs follow the phone pattern, with checkIfUrlIsEqual on the address and
                    // checkIfIsEqual on the full entry.
                    urlsOfContactApp = mDbAdapter.fetchUrlsOfContact(clientContactId);

                    while (urlsOfContactApp != null && urlsOfContactApp.moveToNext()) {
                        ContactUrl url = new ContactUrl();

                        url.setValue(urlsOfContactApp.getString(urlsOfContactApp.getColumnIndex("VALUE")));

                        url.setType(urlsOfContactApp.getInt(urlsOfContactApp.getColumnIndex("TYPE")));

                        if (url.getType() == Mappings.getUrlTypeAsInt("custom")) {
                            url.setLabel(urlsOfContactApp.getString(urlsOfContactApp.getColumnIndex("LABEL")));
                        }
                        urlsInAppDb.add(url);
                    }
                } finally {
                    if (urlsOfContactApp != null)
                        urlsOfContactApp.close();
                }

                Cursor urlsOfContactPhone = null;

                try {
                    urlsOfContactPhone = cr.query( ContactsContract.Data.CONTENT_URI,
                                                   new String[]{"data2", "data1", "data3"},
                                                   "raw_contact_id =? AND mimetype =? ",
                                                   new String[] {clientContactId, "vnd.android.cursor.item/website"},
                                                   null);

                    while (urlsOfContactPhone != null && urlsOfContactPhone.moveToNext()) {
                        ContactUrl url = new ContactUrl();

                        url.setValue(urlsOfContactPhone.getString(urlsOfContactPhone.getColumnIndex("data1")));

                        url.setType(urlsOfContactPhone.getInt(urlsOfContactPhone.getColumnIndex("data2")));

                        if (url.getType() == Mappings.getUrlTypeAsInt("custom")) {
                            url.setLabel(urlsOfContactPhone.getString(urlsOfContactPhone.getColumnIndex("data3")));
                        }
                        urlsInPhoneDb.add(url);
                    }
                } finally {
                    if (urlsOfContactPhone != null)
                        urlsOfContactPhone.close();
                }

                if ( urlsInAppDb.size() > 0 && urlsInPhoneDb.size() == 0 ) {

                    if ( !isFirstField ) {

                        isFirstField = true;
                        aModifiedContact = createModifiedContact( clientContactId, serverContactId );
                        Utils.logPB( "URL" );
                    }
                    aModifiedContact.setUrls( urlsInAppDb );

                } else if ( urlsInAppDb.size() == 0 && urlsInPhoneDb.size() > 0 ) {

                    if ( !isFirstField ) {

                        isFirstField = true;
                        aModifiedContact = createModifiedContact( clientContactId, serverContactId );
                        Utils.logPB( "URL" );
                    }
                    aModifiedContact.setUrls( urlsInPhoneDb );

                } else if ( urlsInAppDb != null && urlsInPhoneDb != null &&
                            urlsInAppDb.size() > 0 && urlsInPhoneDb.size() > 0 ) {

                    ArrayList<Integer> urlToBeRemovedFromPhoneDbArray = new ArrayList<Integer>();

                    ArrayList<ContactUrl> urlsToBeModified = new ArrayList<ContactUrl>();

                    for ( int i = 0; i < urlsInAppDb.size(); i++ ) {

                        for ( int j = 0; j < urlsInPhoneDb.size(); j++ ) {

                            boolean compareUrlAddresses = ContactUrl.checkIfUrlIsEqual( urlsInAppDb.get( i ), urlsInPhoneDb.get( j ) );

                            if ( compareUrlAddresses ) {

                                boolean compareResult = ContactUrl.checkIfIsEqual( urlsInAppDb.get( i ), urlsInPhoneDb.get( j ) );

                                if ( compareResult ) {

                                    if ( !urlToBeRemovedFromPhoneDbArray.contains( j ) ) {

                                        urlToBeRemovedFromPhoneDbArray.add( j );
                                    }

                                } else {

                                    if ( !urlsToBeModified.contains( urlsInAppDb.get( i ) ))  urlsToBeModified.add( urlsInAppDb.get( i ) );
                                }
                            }
                        }
                    }

                    if ( urlToBeRemovedFromPhoneDbArray != null && urlToBeRemovedFromPhoneDbArray.size() != 0 ) {

                        for ( int i = 0; i < urlsInPhoneDb.size(); i++ ) {

                            boolean toBeAdded = true;

                            for ( int j = 0; j < urlToBeRemovedFromPhoneDbArray.size(); j++ ) {

                                if ( i == urlToBeRemovedFromPhoneDbArray.get( j ) ) {

                                    toBeAdded = false;

                                    break;
                                }
                            }

                            if ( toBeAdded ) {

                                urlsToBeModified.add( urlsInPhoneDb.get( i ) );
                            }
                        }
                    } else {

                        for ( int i = 0; i < urlsInPhoneDb.size(); i++ ) {
                            urlsToBeModified.add( urlsInPhoneDb.get( i ) );
                        }
                    }

                    if ( urlsToBeModified.size() > 0 ) {

                        if ( !isFirstField ) {

                            isFirstField = true;
                            aModifiedContact = createModifiedContact( clientContactId, serverContactId );
                            Utils.logPB( "URL" );
                        }
                        aModifiedContact.setUrls( urlsToBeModified );

                    } else if ( urlsInAppDb != null && urlsInPhoneDb != null &&
                                urlsInAppDb.size() > urlsInPhoneDb.size() ) {

                        if ( !isFirstField ) {

                            isFirstField = true;
                            aModifiedContact = createModifiedContact( clientContactId, serverContactId );
                            Utils.logPB( "URL" );
                        }
                        aModifiedContact.setUrls( urlsInPhoneDb );
                    }
                }

                Cursor addressesOfContactApp = null;

                ArrayList<ContactAddress> addressesInAppDb = new ArrayList<ContactAddress>();

                ArrayList<ContactAddress> addressesInPhoneDb = new ArrayList<ContactAddress>();

                try {
                    addressesOfContactApp = mDbAdapter.fetchContactAddresses(clientContactId);

                    while (addressesOfContactApp != null && addressesOfContactApp.moveToNext()) {
                        ContactAddress address = new ContactAddress();

                        address.setStreet(addressesOfContactApp.getString(addressesOfContactApp.getColumnIndex("STREET")));

                        address.setCity(addressesOfContactApp.getString(addressesOfContactApp.getColumnIndex("CITY")));

                        address.setCountry(addressesOfContactApp.getString(addressesOfContactApp.getColumnIndex("COUNTRY")));

                        // The app's STATE column feeds the region field, matching data8 on the
                        // provider side.
                        address.setRegion(addressesOfContactApp.getString(addressesOfContactApp.getColumnIndex("STATE")));

                        address.setPostcode(addressesOfContactApp.getString(addressesOfContactApp.getColumnIndex("POSTCODE")));

                        address.setType(addressesOfContactApp.getInt(addressesOfContactApp.getColumnIndex("TYPE")));

                        if (address.getType() == Mappings.getAddressTypeAsInt("custom")) {
                            address.setLabel(addressesOfContactApp.getString(addressesOfContactApp.getColumnIndex("LABEL")));
                        }
                        addressesInAppDb.add(address);
                    }
                } finally {
                    if (addressesOfContactApp != null)
                        addressesOfContactApp.close();
                }

                Cursor addressesOfContactPhone = null;

                try {
                    addressesOfContactPhone = cr.query ( ContactsContract.Data.CONTENT_URI,
                                                         new String[]{"data2",
                                                                      "data4",
                                                                      "data7",
                                                                      "data10",
                                                                      "data8",
                                                                      "data9",
                                                                      "data3"},
                                                         "raw_contact_id =? AND mimetype =? ",
                                                         new String[]{clientContactId, "vnd.android.cursor.item/postal-address_v2"},
                                                         null);

                    while (addressesOfContactPhone != null && addressesOfContactPhone.moveToNext()) {
                        ContactAddress address = new ContactAddress();
                        address.setStreet(addressesOfContactPhone.getString(addressesOfContactPhone.getColumnIndex("data4")));
                        address.setCity(addressesOfContactPhone.getString(addressesOfContactPhone.getColumnIndex("data7")));
                        address.setCountry(addressesOfContactPhone.getString(addressesOfContactPhone.getColumnIndex("data10")));
                        address.setRegion(addressesOfContactPhone.getString(addressesOfContactPhone.getColumnIndex("data8")));
                        address.setPostcode(addressesOfContactPhone.getString(addressesOfContactPhone.getColumnIndex("data9")));
                        address.setType(addressesOfContactPhone.getInt(addressesOfContactPhone.getColumnIndex("data2")));
                        if (address.getType() == Mappings.getAddressTypeAsInt("custom")) {
                            address.setLabel(addressesOfContactPhone.getString(addressesOfContactPhone.getColumnIndex("data3")));
                        }
                        addressesInPhoneDb.add(address);
                    }
                } finally {
                    if ( addressesOfContactPhone != null )
                        addressesOfContactPhone.close();
                }

                if ( addressesInAppDb.size() > 0 && addressesInPhoneDb.size() == 0 ) {

                    if ( !isFirstField ) {

                        isFirstField = true;
                        aModifiedContact = createModifiedContact( clientContactId, serverContactId );
                        Utils.logPB( "ADDRESS" );
                    }
                    aModifiedContact.setAddresses( addressesInAppDb );

                } else if ( addressesInAppDb.size() == 0 && addressesInPhoneDb.size() > 0 ) {

                    if ( !isFirstField ) {

                        isFirstField = true;
                        aModifiedContact = createModifiedContact( clientContactId, serverContactId );
                        Utils.logPB( "ADDRESS" );
                    }
                    aModifiedContact.setAddresses( addressesInPhoneDb );

                } else if ( addressesInAppDb != null && addressesInPhoneDb != null &&
                            addressesInAppDb.size() > 0 && addressesInPhoneDb.size() > 0 ) {

                    ArrayList<Integer> addressToBeRemovedFromPhoneDbArray = new ArrayList<Integer>();

                    ArrayList<ContactAddress> addressesToBeModified = new  ArrayList<ContactAddress>();

                    // Addresses use the organization pattern, claimed by the first phone address
                    // for which checkIfAddressesAreEqual holds. Example: app [P], phone [Q] with
                    // no match: P is queued and Q appended, giving [P, Q].
                    for ( int i = 0; i < addressesInAppDb.size(); i++ ) {

                        Boolean toModify = true;

                        for ( int j = 0; j < addressesInPhoneDb.size(); j++ ) {

                            boolean compareAddresses = ContactAddress.checkIfAddressesAreEqual(  addressesInAppDb.get( i ), addressesInPhoneDb.get( j ) );

                            if ( compareAddresses ) {

                                addressToBeRemovedFromPhoneDbArray.add( j );

                                toModify = false;

                                break;
                            }
                        }

                        if ( toModify ) addressesToBeModified.add( addressesInAppDb.get( i ) );
                    }

                    if ( addressToBeRemovedFromPhoneDbArray != null && addressToBeRemovedFromPhoneDbArray.size() != 0 ) {

                        for ( int i = 0; i < addressesInPhoneDb.size(); i++ ) {

                            boolean toBeAdded = true;

                            for ( int j = 0; j < addressToBeRemovedFromPhoneDbArray.size(); j++ ) {

                                if ( i == addressToBeRemovedFromPhoneDbArray.get( j ) ) {

                                    toBeAdded = false;

                                    break;
                                }
                            }

                            if ( toBeAdded ) {

                                addressesToBeModified.add( addressesInPhoneDb.get( i ) );
                            }
                        }
                    } else {

                        for ( int i = 0; i < addressesInPhoneDb.size(); i++ ) {
                            addressesToBeModified.add( addressesInPhoneDb.get( i ) );
                        }
                    }

                    if ( addressesToBeModified.size() > 0 ) {

                        if ( !isFirstField ) {

                            isFirstField = true;
                            aModifiedContact = createModifiedContact( clientContactId, serverContactId );
                            Utils.logPB( "ADDRESS" );
                        }
                        aModifiedContact.setAddresses( addressesToBeModified );

                    } else if ( addressesInAppDb != null && addressesInPhoneDb != null &&
                                addressesInAppDb.size() > addressesInPhoneDb.size() ) {

                        if ( !isFirstField ) {

                            isFirstField = true;
                            aModifiedContact = createModifiedContact( clientContactId, serverContactId );
                            Utils.logPB( "ADDRESS" );
                        }
                        aModifiedContact.setAddresses( addressesInPhoneDb );
                    }
                }

                // Counts only rows actually compared; ids skipped as deleted are not counted in
                // the progress log.
                contactsCount++;

                if ( contactsCount % 100 == 0 ) {

                    Utils.logPB( "Sync - checked contacts: " + contactsCount );
                }

                // aModifiedContact is non-null only when some check found a difference;
                // isValidContact then decides between recording the edit and flagging the row.
                if ( aModifiedContact != null && aModifiedContact.isValidContact( mContext ) ) {

                    Utils.logPB("Sync - found an edited contact");
                    if (fromWhere.equals("fromSync") || fromWhere.equals("fromFirstSync")) {
                        modifiedContacts.add( aModifiedContact );

                        Contact originalContact = null;

                        // A regular sync loads the original by server id, a first sync by client
                        // id.
                        if ( fromWhere.equals( "fromSync" ) ) {

                            originalContact = ldh.getContactFromServerId( serverContactId );
                        } else {

                            originalContact = ldh.getContactFromClientId( clientContactId );
                        }

                        // Read before the rebuild below, because writeContactToApplicationDb
                        // deletes and reinserts this contact's rows.
                        originalContacts.add( originalContact );

                        // Rebuilds the whole contact from the provider with state "2", keeping its
                        // server id, and closes the adapter, which the next iteration reopens.
                        writeContactToApplicationDb( aModifiedContact.getContactIdClient(), "2", new ArrayList<Map<String, String>>() );
                    } else {

                        Utils.logPB("Sync - tempSyncTable inserting contact id: " + aModifiedContact.getContactIdClient());
                        // Outside the sync modes only the state changes; the app row keeps its old
                        // field values.
                        mDbAdapter.setSynchStateTableContact( aModifiedContact.getContactIdClient(), "2" );
                    }

                } else if ( aModifiedContact != null && !aModifiedContact.isValidContact( mContext ) ) {

                    // By this point createModifiedContact has already called updateEditedContact
                    // on the same id.
                    mDbAdapter.updateDeletedContact( aModifiedContact.getContactIdClient() );
                }
            }
        } finally {
            if ( appDbSingleValueCursor != null )
                appDbSingleValueCursor.close();
        }

        mDbAdapter.close();
    }

    /**
     * Starts a change record for one app row and at once calls updateEditedContact for it, before
     * anyone knows whether the contact is valid.
     */
    private Contact createModifiedContact(String clientContactId, String serverContactId) {
        Contact aModifiedContact = new Contact();
        aModifiedContact.setContactIdClient(clientContactId);
        aModifiedContact.setContactIdServer(serverContactId);
        mDbAdapter.updateEditedContact(clientContactId);
        return aModifiedContact;
    }

    /**
     * Builds {"phonebook": {"contact-list": [...]}} from app rows. Deleted and edited contacts are
     * looked up by server id, added ones by client id. The current "syncTag" preference is copied
     * into each entry when non-empty, and ids in idsNotAddInJSONObject are left out of the added
     * group. The adapter is closed on return.
     */
    public JSONObject generateJSONToBeSentInSyncTask ( ArrayList<String> deletedContacts,
                                                       ArrayList<String> addedContacts,
                                                       ArrayList<String> editedContacts,
                                                       ArrayList<String> idsNotAddInJSONObject ) {

        if ( mDbAdapter.isDbOpen() == false ) {

            mDbAdapter.open();
        }
        JSONObject json_object = new JSONObject();
        JSONObject phonebook = new JSONObject();

        // A missing preference gives "", which createJSONObject treats as no tag.
        String syncTag = SharedPrefs.getInstance().getString("syncTag", "");

        JSONArray json_array_contacts = new JSONArray();

        json_array_contacts = getContacts(deletedContacts, addedContacts, editedContacts, syncTag, idsNotAddInJSONObject);
        Utils.logPB("generateJson - contacts found: " + json_array_contacts.length());
        try {
            phonebook.put("contact-list", json_array_contacts);
            json_object.put("phonebook", phonebook);
        } catch (JSONException e) {

            // On a JSON error the object is returned as far as it got; the adapter is closed here,
            // and the later close is guarded against a second call.
            if ( mDbAdapter.isDbOpen() == true ) mDbAdapter.close();

            e.printStackTrace();
        }

        if ( mDbAdapter.isDbOpen() == true ) mDbAdapter.close();

        return json_object;
    }

    /**
     * Appends deleted, then added, then edited entries, skipping any group whose list is null, and
     * stores a counter per group in preferences.
     */
    private JSONArray getContacts(ArrayList<String> deletedContacts, ArrayList<String> addedContacts, ArrayList<String> editedContacts, String syncTag, ArrayList<String> idsNotAddInJSONObject) {

        JSONArray contacts = new JSONArray();

        if (deletedContacts != null) {
            int deletedSize = deletedContacts.size();
            for (int i = 0; i < deletedSize; i++) {

                Cursor phoneContactsDeleted = null;
                try {
                    // A server id with no app row yields an entry holding only src, hidden and
                    // syncTag.
                    phoneContactsDeleted = mDbAdapter.fetchContactByServerId(deletedContacts.get(i));

                    if (phoneContactsDeleted != null) {
                        JSONObject contactObject = createJSONObject(phoneContactsDeleted, TYPE_OF_CONTACT_TO_BE_DELETED, syncTag, idsNotAddInJSONObject);
                        if (contactObject != null && contactObject.length() != 0)
                            contacts.put(contactObject);
                    }
                } finally {
                    if (phoneContactsDeleted != null)
                        phoneContactsDeleted.close();
                }
            }
            // Records the size of the input list, not the number of entries placed in the array.
            SharedPrefs.getInstance().setString("sentDeletedLastSync", "" + deletedSize);
        }
        if (addedContacts != null) {
            int addedSize = addedContacts.size();
            int realAddedSize = 0;
            for (int i = 0; i < addedSize; i++) {

                Cursor phoneContactsAdded = null;
                try {
                    // Added contacts are looked up by client id.
                    phoneContactsAdded = mDbAdapter.fetchContactByClientId(addedContacts.get(i));

                    if (phoneContactsAdded != null) {
                        // createJSONObject returns null for excluded ids and on JSON errors, so
                        // those entries are neither sent nor counted.
                        JSONObject contactObject = createJSONObject(phoneContactsAdded, TYPE_OF_CONTACT_TO_BE_ADDED, syncTag, idsNotAddInJSONObject);

                        if ( contactObject != null && contactObject.length() != 0 ) {
                            contacts.put(contactObject);
                            realAddedSize++;
                        }
                    }
                } finally {
                    if (phoneContactsAdded != null)
                        phoneContactsAdded.close();
                }
            }
            // Unlike the other two counters, this one counts the entries actually sent.
            SharedPrefs.getInstance().setString("sentAddedLastSync", "" + realAddedSize);
        }
        if (editedContacts != null) {
            Utils.logPB("EDITED CONTACTS JSON: " + editedContacts.size());
            int editedSize = editedContacts.size();
            for (int i = 0; i < editedSize; i++) {

                Cursor phoneContactsEdited = null;
                try {
                    phoneContactsEdited = mDbAdapter.fetchContactByServerId(editedContacts.get(i));
                    if (phoneContactsEdited != null) {
                        JSONObject contactObject = createJSONObject(phoneContactsEdited, TYPE_OF_CONTACT_TO_BE_EDITED, syncTag, idsNotAddInJSONObject);
                        if (contactObject != null && contactObject.length() != 0) {
                            // An edited id with no app row gives an entry without "clt-id", and
                            // such entries are dropped here.
                            if (!contactObject.optString("clt-id").equals(""))
                                contacts.put(contactObject);
                        }
                    }
                } finally {
                    if (phoneContactsEdited != null)
                        phoneContactsEdited.close();
                }
            }
            // Like the deleted counter, this stores the size of the input list.
            SharedPrefs.getInstance().setString("sentEditedLastSync", "" + editedSize);
        }

        return contacts;
    }

    /**
     * Serializes the cursor's current row without moving it first, so the cursor must already sit
     * on the row; empty and null columns are left out. Returns null on a JSON error or when an
     * added contact is excluded.
     */
    private JSONObject createJSONObject(Cursor c, String type, String syncTag, ArrayList<String> idsNotAddInJSONObject) {
        JSONObject contactObject = new JSONObject();
        try {
            contactObject.put("src", "phone");
            if (type.equals(TYPE_OF_CONTACT_TO_BE_DELETED)) contactObject.put("hidden", "y");
            else contactObject.put("hidden", "n");
            if ( syncTag != null && !syncTag.equals("") ) contactObject.put("syncTag", syncTag);
            // With no row the result holds only src, hidden and, when set, syncTag.
            if (!c.isAfterLast()) {
                String contactID = c.getString(c.getColumnIndex("CONTACT_ID"));
                if (contactID != null && !contactID.equals(""))
                    contactObject.put("clt-id", contactID);

                String contactServerId = c.getString(c.getColumnIndex("SERVER_CONTACT_ID"));
                if (contactServerId != null && !contactServerId.equals(""))
                    contactObject.put("srv-id", contactServerId);

                String firstName = c.getString(c.getColumnIndex("FIRST_NAME"));
                if (firstName != null && !firstName.equals(""))
                    contactObject.put("first-name", firstName);

                String lastName = c.getString(c.getColumnIndex("LAST_NAME"));
                if (lastName != null && !lastName.equals(""))
                    contactObject.put("last-name", lastName);

                String middleName = c.getString(c.getColumnIndex("MIDDLE_NAME"));
                if (middleName != null && !middleName.equals(""))
                    contactObject.put("middle-name", middleName);

                String prefix = c.getString(c.getColumnIndex("PREFIX"));
                if (prefix != null && !prefix.equals(""))
                    contactObject.put("prefix", prefix);

                String nickname = c.getString(c.getColumnIndex("NICKNAME"));
                if (nickname != null && !nickname.equals(""))
                    contactObject.put("nickname", nickname);

                String birthday = c.getString(c.getColumnIndex("BIRTHDAY"));
                if (birthday != null && !birthday.equals(""))
                    contactObject.put("birthday", birthday);

                // Deleted entries never carry a thumbnail.
                if (!type.equals(TYPE_OF_CONTACT_TO_BE_DELETED)) {
                    String photo = c.getString(c.getColumnIndex("THUMB_ID"));
                    if (photo != null && !photo.equals("")) {
                        // The THUMB_ID column only decides whether a thumbnail exists; the value
                        // sent comes from fetchPhotoHashOfContact with any trailing "lost"
                        // removed, so "h…lost" is sent as "h…".
                        String photoHash = mDbAdapter.fetchPhotoHashOfContact(contactID);
                        if (!photoHash.endsWith("lost"))
                            contactObject.put("thumbnail", photoHash);
                        else
                            contactObject.put("thumbnail", photoHash.substring(0, photoHash.length() - ("lost").length()));
                        // Recorded before the exclusion test below, so an excluded added contact
                        // with a thumbnail is still listed here.
                        contactsIdImageList.add(contactID);
                    }
                }
                String notes = c.getString(c.getColumnIndex("NOTE"));
                if (notes != null && !notes.equals(""))
                    contactObject.put("note", notes);

                // Child arrays are read from the app tables by client id and left out when empty.
                JSONArray array_organizationsOfContact = getOrganizationOfContact(contactID);
                if (array_organizationsOfContact.length() != 0)
                    contactObject.put("organization", array_organizationsOfContact);

                JSONArray array_phonesOfContact = getPhones(contactID);
                if (array_phonesOfContact.length() != 0)
                    contactObject.put("phone", array_phonesOfContact);

                JSONArray emailsOfContact = getEmails(contactID);
                if (emailsOfContact.length() != 0)
                    contactObject.put("email", emailsOfContact);

                JSONArray urlsOfContact = getUrls(contactID);
                if (urlsOfContact.length() != 0)
                    contactObject.put("url", urlsOfContact);

                JSONArray addressesOfContact = getAddresses(contactID);
                if (addressesOfContact.length() != 0)
                    contactObject.put("address", addressesOfContact);

                // An excluded added contact lowers the "editedLastSync" counter by one and yields
                // null. Example: "5" becomes "4"; a missing or empty value counts as 0 and becomes
                // "-1".
                if ( type.equals(TYPE_OF_CONTACT_TO_BE_ADDED) && idsNotAddInJSONObject != null && idsNotAddInJSONObject.contains(contactID)) {
                    String editedString = SharedPrefs.getInstance().getString("editedLastSync");
                    if ( editedString == null || editedString.equals("") ) editedString = "0";
                    int editedInt = Integer.parseInt(editedString);
                    editedInt--;
                    SharedPrefs.getInstance().setString("editedLastSync", new Integer(editedInt).toString());
                    contactObject = null;
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Any JSON error discards the whole entry.
            contactObject = null;
        }

        return contactObject;
    }

    /**
     * Serializes a Contact object into the key layout createJSONObject uses. Here hidden is always
     * "n", no syncTag is added, the photo hash is sent as held without removing a "lost" suffix,
     * and list types go out as the numeric codes on the objects. A null contact gives only src and
     * hidden.
     */
    public JSONObject createJSONObjectFromContact( Contact contact ) {

        JSONObject contactObject = new JSONObject();

        try {
            contactObject.put( "src", "phone" );

            contactObject.put( "hidden", "n" );

            if ( contact != null ) {

                String contactID = contact.getContactIdClient();

                if ( contactID != null && !contactID.equals( "" ) ) contactObject.put( "clt-id", contactID );

                String contactServerId = contact.getContactIdServer();

                if ( contactServerId != null && !contactServerId.equals( "" ) ) contactObject.put( "srv-id", contactServerId );

                String firstName = contact.getFirstName();

                if ( firstName != null && !firstName.equals( "" ) ) contactObject.put( "first-name", firstName );

                String lastName = contact.getLastName();

                if ( lastName != null && !lastName.equals( "" ) ) contactObject.put( "last-name", lastName );

                String middleName = contact.getMiddleName();

                if ( middleName != null && !middleName.equals( "" ) ) contactObject.put("middle-name", middleName);

                String prefix = contact.getPrefix();

                if ( prefix != null && !prefix.equals( "" ) ) contactObject.put( "prefix", prefix );

                String nickname = contact.getNickName();

                if ( nickname != null && !nickname.equals( "" ) ) contactObject.put("nickname", nickname);

                String birthday = contact.getBirthday();

                if ( birthday != null && !birthday.equals( "" ) ) contactObject.put( "birthday", birthday );

                String photo = contact.getPhotoHash();

                if ( photo != null && !photo.equals( "" ) ) contactObject.put( "thumbnail", photo );

                String notes = contact.getNote();

                if ( notes != null && !notes.equals( "" ) ) contactObject.put( "note", notes );

                // A null list leaves the key out, and so does an empty one because of the length
                // test.
                ArrayList<ContactOrganization> organizationsOfContact = contact.getOrganizations();

                if ( organizationsOfContact != null ) {

                    int sizeOfOrganizations = organizationsOfContact.size();

                    JSONArray array_organizationsOfContact = new JSONArray();

                    for ( int i = 0; i < sizeOfOrganizations; i++ ) {

                        ContactOrganization aOrganization = organizationsOfContact.get( i );

                        JSONObject aJSONObjectOrganization = new JSONObject();

                        aJSONObjectOrganization.put( "name", aOrganization.getName() );

                        aJSONObjectOrganization.put( "title", aOrganization.getTitle() );

                        array_organizationsOfContact.put( aJSONObjectOrganization );
                    }

                    if ( array_organizationsOfContact.length() != 0 ) contactObject.put( "organization", array_organizationsOfContact );
                }

                ArrayList<ContactPhone> phonesOfContact = contact.getPhones();

                if ( phonesOfContact != null ) {

                    int sizeOfPhones = phonesOfContact.size();

                    JSONArray array_phonesOfContact = new JSONArray();

                    for ( int i = 0; i < sizeOfPhones; i++ ) {

                        ContactPhone aPhone = phonesOfContact.get( i );

                        JSONObject aJsonObjectPhone = new JSONObject();

                        aJsonObjectPhone.put( "value", aPhone.getValue() );

                        aJsonObjectPhone.put( "type", aPhone.getType() );

                        // JSONObject.put with a null value removes the key, so a null label or
                        // other null field is simply absent from the entry.
                        aJsonObjectPhone.put( "label", aPhone.getLabel() );

                        array_phonesOfContact.put( aJsonObjectPhone );
                    }

                    if ( array_phonesOfContact.length() != 0 ) contactObject.put( "phone", array_phonesOfContact );
                }

                ArrayList<ContactEmail> emailsOfContact = contact.getEmails();

                if ( emailsOfContact != null ) {

                    int sizeOfEmails = emailsOfContact.size();

                    JSONArray array_emailsOfContact = new JSONArray();

                    for ( int i = 0; i < sizeOfEmails; i++ ) {

                        ContactEmail aEmail = emailsOfContact.get( i );

                        JSONObject aJsonObjectEmail = new JSONObject();

                        aJsonObjectEmail.put( "value", aEmail.getValue() );

                        aJsonObjectEmail.put( "type", aEmail.getType() );

                        aJsonObjectEmail.put( "label", aEmail.getLabel() );

                        array_emailsOfContact.put( aJsonObjectEmail );
                    }

                    if ( array_emailsOfContact.length() != 0 ) contactObject.put( "email", array_emailsOfContact );
                }

                ArrayList<ContactUrl> urlsOfContact = contact.getUrls();

                if ( urlsOfContact != null ) {

                    int sizeOfUrls = urlsOfContact.size();

                    JSONArray array_urlsOfContact = new JSONArray();

                    for ( int i = 0; i < sizeOfUrls; i++ ) {

                        ContactUrl aUrl = urlsOfContact.get( i );

                        JSONObject aJsonObjectUrl = new JSONObject();

                        aJsonObjectUrl.put( "value", aUrl.getValue() );

                        aJsonObjectUrl.put( "type", aUrl.getType() );

                        aJsonObjectUrl.put( "label", aUrl.getLabel() );

                        array_urlsOfContact.put( aJsonObjectUrl );
                    }

                    if ( array_urlsOfContact.length() != 0 ) contactObject.put( "url", array_urlsOfContact );
                }

                ArrayList<ContactAddress> addressesOfContact = contact.getAddresses();

                if ( addressesOfContact != null ) {

                    int sizeOfAddresses = addressesOfContact.size();

                    JSONArray array_addressesOfContact = new JSONArray();

                    for ( int i = 0; i < sizeOfAddresses; i++ ) {

                        ContactAddress aAddress = addressesOfContact.get( i );

                        JSONObject aJsonObjectAddress = new JSONObject();

                        aJsonObjectAddress.put( "street", aAddress.getStreet() );

                        aJsonObjectAddress.put( "city", aAddress.getCity() );

                        // The region is sent under "state", as getAddresses does.
                        aJsonObjectAddress.put( "state", aAddress.getRegion() );

                        aJsonObjectAddress.put( "country", aAddress.getCountry() );

                        aJsonObjectAddress.put( "postcode", aAddress.getPostcode() );

                        aJsonObjectAddress.put( "type", aAddress.getType() );

                        aJsonObjectAddress.put( "label", aAddress.getLabel() );

                        array_addressesOfContact.put( aJsonObjectAddress );
                    }

                    if ( array_addressesOfContact.length() != 0 ) contactObject.put( "address", array_addressesOfContact );
                }
            }
        } catch ( JSONException e ) {

            e.printStackTrace();

            contactObject = null;
        }

        return contactObject;
    }

    /**
     * Builds the organization array from the app table, name from column NOME plus title; a row
     * that fails to serialize is skipped and the loop goes on.
     */
    private JSONArray getOrganizationOfContact(String contactID) {

        JSONArray organizations = new JSONArray();

        Cursor orgCur = null;
        try {
            orgCur = mDbAdapter.fetchOrganizationsOfContact(contactID);
            // Walks with moveToFirst and isAfterLast instead of moveToNext; either way each row is
            // visited once, and an empty cursor yields an empty array.
            orgCur.moveToFirst();
            while (!orgCur.isAfterLast()) {
                JSONObject org_json = new JSONObject();
                try {
                    org_json.put("name", orgCur.getString(orgCur.getColumnIndex("NOME")));
                    org_json.put("title", orgCur.getString(orgCur.getColumnIndex("TITLE")));
                    organizations.put(org_json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                orgCur.moveToNext();
            }
        } finally {
            if (orgCur != null)
                orgCur.close();
        }

        return organizations;
    }

    /**
     * Builds the phone array from app rows: TYPE is compared as text with the custom code to
     * decide on sending a label, then turned into a name through returnInt and
     * Mappings.getPhoneTypeAsString.
     */
    private JSONArray getPhones(String contactID){

        JSONArray array_phones = new JSONArray();

        Cursor phonesCursor = null;

        try {
            phonesCursor = mDbAdapter.fetchPhonesOfContact(contactID);

            while (phonesCursor.moveToNext()) {

                JSONObject phone_json = new JSONObject();

                try {
                    String type = phonesCursor.getString(phonesCursor.getColumnIndex("TYPE"));
                    phone_json.put("value", phonesCursor.getString(phonesCursor.getColumnIndex("VALUE")));
                    // Only numeric TYPE text can equal the custom code here, so a type stored as a
                    // name never gets its label sent.
                    if (type.equals("" + Mappings.getPhoneTypeAsInt("custom"))) {
                        phone_json.put("label", phonesCursor.getString(phonesCursor.getColumnIndex("LABEL")));
                    }
                    // Example: TYPE "2" parses to 2 and is sent as the name Mappings gives for 2;
                    // non-numeric text is first mapped to its code by name.
                    type = Mappings.getPhoneTypeAsString(returnInt(type, PHONES));
                    phone_json.put("type", type);

                    array_phones.put(phone_json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            if (phonesCursor != null)
                phonesCursor.close();
        }

        return array_phones;
    }

    /**
     * Same pattern as getPhones, using the email mappings for the label test and the type name.
     */
    private JSONArray getEmails(String contactID) {

        JSONArray array_emails = new JSONArray();

        Cursor emailsCursor = null;

        try {
            emailsCursor = mDbAdapter.fetchEmailsOfContact(contactID);

            while (emailsCursor.moveToNext()) {

                JSONObject email_json = new JSONObject();

                try {
                    String type = emailsCursor.getString(emailsCursor.getColumnIndex("TYPE"));
                    email_json.put("value", emailsCursor.getString(emailsCursor.getColumnIndex("VALUE")));
                    if (type.equals("" + Mappings.getEmailTypeAsInt("custom"))) {
                        email_json.put("label", emailsCursor.getString(emailsCursor.getColumnIndex("LABEL")));
                    }
                    type = Mappings.getEmailTypeAsString(returnInt(type, EMAILS));
                    email_json.put("type", type);

                    array_emails.put(email_json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            if (emailsCursor != null)
                emailsCursor.close();
        }

        return array_emails;
    }

    /**
     * Same pattern as getPhones, using the URL mappings.
     */
    private JSONArray getUrls(String contactID) {

        JSONArray array_urls = new JSONArray();

        Cursor urlsCursor = null;

        try {
            urlsCursor = mDbAdapter.fetchUrlsOfContact(contactID);

            while (urlsCursor.moveToNext()) {

                JSONObject url_json = new JSONObject();

                try {
                    String type = urlsCursor.getString(urlsCursor.getColumnIndex("TYPE"));
                    url_json.put("value", urlsCursor.getString(urlsCursor.getColumnIndex("VALUE")));
                    if (type.equals("" + Mappings.getUrlTypeAsInt("custom"))) {
                        url_json.put("label", urlsCursor.getString(urlsCursor.getColumnIndex("LABEL")));
                    }
                    type = Mappings.getUrlTypeAsString(returnInt(type, URLS));
                    url_json.put("type", type);

                    array_urls.put(url_json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            if (urlsCursor != null)
                urlsCursor.close();
        }

        return array_urls;
    }

    /**
     * Same pattern for addresses; each part is put as read, a null part leaving no key, and the
     * STATE column goes out as "state".
     */
    private JSONArray getAddresses(String contactID) {

        JSONArray array_addresses = new JSONArray();

        Cursor addressesCursor = null;

        try {
            addressesCursor = mDbAdapter.fetchContactAddresses(contactID);

            while (addressesCursor.moveToNext()) {

                JSONObject address_json = new JSONObject();

                try {
                    String type = addressesCursor.getString(addressesCursor.getColumnIndex("TYPE"));
                    address_json.put("street", addressesCursor.getString(addressesCursor.getColumnIndex("STREET")));
                    address_json.put("city", addressesCursor.getString(addressesCursor.getColumnIndex("CITY")));
                    address_json.put("country", addressesCursor.getString(addressesCursor.getColumnIndex("COUNTRY")));
                    address_json.put("state", addressesCursor.getString(addressesCursor.getColumnIndex("STATE")));
                    address_json.put("postcode", addressesCursor.getString(addressesCursor.getColumnIndex("POSTCODE")));
                    if (type.equals("" + Mappings.getAddressTypeAsInt("custom"))) {
                        address_json.put("label", addressesCursor.getString(addressesCursor.getColumnIndex("LABEL")));
                    }
                    type = Mappings.getAddressTypeAsString(returnInt(type, ADDRESSES));
                    address_json.put("type", type);

                    array_addresses.put(address_json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            if (addressesCursor != null)
                addressesCursor.close();
        }

        return array_addresses;
    }

    /**
     * Deletes by server id through deleteContactWithServerIdAndDeleted and always closes the
     * adapter afterwards.
     */
    public void deleteContactFromApplicationDbUsingServerIdAndFlag(String serverId ) {

        if ( mDbAdapter.isDbOpen() == false ) {

            mDbAdapter.open();
        }
        mDbAdapter.deleteContactWithServerIdAndDeleted(serverId);
        mDbAdapter.close();
    }

    // parses a numeric type, falling back to the name mapping of the given kind
    private int returnInt(String type, String kindOfType) {

        int returnValue;

        try {
            // Numeric text is returned as is; example: "3" gives 3 without consulting any mapping.
            returnValue = Integer.parseInt(type);
        } catch (Exception e) {
            // Catches any exception, including the NumberFormatException parseInt throws for null
            // or non-numeric text, and maps the text by kind; any kind other than phones, emails
            // or URLs uses the address table. Example: "custom" with PHONES gives
            // Mappings.getPhoneTypeAsInt("custom").
            if (kindOfType.equals(PHONES)) returnValue = Mappings.getPhoneTypeAsInt(type);
            else if (kindOfType.equals(EMAILS)) returnValue = Mappings.getEmailTypeAsInt(type);
            else if (kindOfType.equals(URLS)) returnValue = Mappings.getUrlTypeAsInt(type);
            else returnValue = Mappings.getAddressTypeAsInt(type);
        }

        return returnValue;
    }
}
