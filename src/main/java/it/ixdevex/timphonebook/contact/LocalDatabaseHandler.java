/*
 * Builds the phonebook JSON sent during sync from the app's contact tables behind
 * ContactDbAdapter, and reads single contacts back out of those tables, using the phone's contacts
 * provider for photos. generateJson opens the adapter and calls getContacts. getContacts makes two
 * passes: first it walks every stored contact row, skipping excluded ids and ids in the temp-sync
 * table, and assembles each contact from the per-id helpers for groups, organizations, phones,
 * emails, urls and addresses. It then appends contacts named by a second id list, read from the
 * phone through LocalDatabaseContacts. The single-contact lookups and getPhotoHashOfContact open
 * the adapter if needed and close it before returning. generateMergeObjects matches server
 * contacts against phone contacts and splits them into client-server mappings and contacts still
 * to write.
 */
package it.ixdevex.timphonebook.contact;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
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
import it.ixdevex.timphonebook.utils.TaskUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class fetches the data from local database thru the ContactDbAdapter
 * and builds a JsonObject
 * 
 */

public class LocalDatabaseHandler{

	/**
	 * Ids of contacts whose first provider Data row has a non-zero photo_id.
	 * addContactIdImageToList appends to it while JSON is built; nothing in this class clears it,
	 * so repeated generateJson calls on one instance append the same ids again.
	 */
	private List<String> contactsIdImageList= new ArrayList<String>();
	/**
	 * Adapter over the app's own contact tables; each public method opens it as needed and, except
	 * generateJson's callers, sees it closed again on return.
	 */
	private ContactDbAdapter mDbAdapter;	
	private Context mContext;
	private ContentResolver cr;
	/**
	 * Read once at construction; when non-null, the provider queries below only match raw contacts
	 * of this account, so a later account change is not seen by this instance.
	 */
	private String mAccountName;
	/**
	 * Used for the second-pass id list when there is no adapter and as the fallback source of
	 * photo hashes.
	 */
	private LocalDatabaseContacts ldc;

	public LocalDatabaseHandler(Context context){
		mContext = context;
		mDbAdapter = new ContactDbAdapter(mContext);
		cr = mContext.getContentResolver();
		mAccountName = PhonebookManager.getInstance().getAccountName();
		ldc = new LocalDatabaseContacts(mContext);
	}


	/**
	 * Returns the field itself, so callers see later additions and any change they make affects
	 * this instance.
	 */
	public List<String> getContactsIdImageList() {
		return contactsIdImageList;
	}

	/**
	 * Produces {"phonebook":{"group-list":[],"contact-list":[...]}}; a null exclusion list means
	 * no contact is excluded. On a JSONException the error is printed and the partly built object
	 * is still returned.
	 */
	public JSONObject generateJson(ArrayList<String> idsNotAddInJSONObject) {		
		if(mDbAdapter!=null){
			// getContacts and its helpers query the adapter, so it must be open before that call
			// and is closed only after the array is complete.
			mDbAdapter.open();
		}
		JSONObject json_object = new JSONObject();
		JSONObject phonebook = new JSONObject();
		// Always empty here; a contact's group membership is written instead under that contact's
		// own "group" key.
		JSONArray json_array_groups = new JSONArray();
		JSONArray json_array_contacts = getContacts(idsNotAddInJSONObject);
		Utils.logPB("generateJson - contacts found: "+json_array_contacts.length());
		try {
			phonebook.put("group-list",json_array_groups);
			phonebook.put("contact-list", json_array_contacts);
			json_object.put("phonebook", phonebook);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(mDbAdapter!=null){
			mDbAdapter.close();
		}
		return json_object;
	}

	/**
	 * First pass emits stored rows not excluded by the caller and not in the temp-sync table.
	 * Second pass emits contacts for the ids fetched afterwards, building them from phone data.
	 * Both passes write the same keys and omit null or empty strings, so an absent key means no
	 * value.
	 */
	private JSONArray getContacts(ArrayList<String> idsNotAddInJSONObject) {
		JSONArray contacts = new JSONArray();
		Cursor phoneContactsCur = null;
		if(mDbAdapter!=null){
			try {
				// The contact cursor and the temp-sync id list are both read before the loop; the
				// id list is consulted for every row.
				phoneContactsCur = mDbAdapter.fetchAllContacts();
				ArrayList<String> idsInSyncTempTable=mDbAdapter.fetchAllContactsFromTempSyncTable();
				if(phoneContactsCur != null){
					if ((phoneContactsCur.getCount() > 0)) {
						while (phoneContactsCur.moveToNext()) {
							JSONObject aContact = new JSONObject();
							// A row whose CONTACT_ID is null fails both branches of the next test
							// and is skipped entirely.
							String contactID = phoneContactsCur.getString(phoneContactsCur.getColumnIndex("CONTACT_ID"));
							
							//prendo i contatti da aggiungere al JSON se non sono stati scartati (quindi non sono in idsNotAddInJSONObject)
							if(((contactID != null) && (idsNotAddInJSONObject==null)) || ((contactID!=null) && (idsNotAddInJSONObject!=null) && (!idsNotAddInJSONObject.contains(contactID)))){
								// Ids present in the temp-sync table are left out of this pass; a
								// null or empty list skips nothing. For example, with "12" in that
								// table, the row for contact 12 is not emitted here. It appears
								// later only if the second pass's id list contains it.
								if((idsInSyncTempTable==null)||(idsInSyncTempTable.size()==0) || ((idsInSyncTempTable!=null)&&(idsInSyncTempTable.size()>0) && (!idsInSyncTempTable.contains(contactID)))){
									//aggiungo i contatti che non sono nella tabella temp_sync
									try{
										// Every emitted contact carries src "phone" and hidden
										// "n", in both passes.
										aContact.put("src","phone");
										aContact.put("hidden","n");
										aContact.put("clt-id", contactID);
										// Each scalar column follows the same rule: null or ""
										// leaves the key out instead of writing an empty value.
										String severContactID = phoneContactsCur.getString(phoneContactsCur.getColumnIndex("SERVER_CONTACT_ID"));
										if(severContactID != null && !severContactID.equals(""))
											aContact.put("srv-id",severContactID);						

										String firstName = phoneContactsCur.getString(phoneContactsCur.getColumnIndex("FIRST_NAME"));
										if(firstName != null && !firstName.equals(""))
											aContact.put("first-name", firstName);
										String lastName = phoneContactsCur.getString(phoneContactsCur.getColumnIndex("LAST_NAME"));
										if(lastName != null && !lastName.equals(""))
											aContact.put("last-name", lastName);
										String middleName = phoneContactsCur.getString(phoneContactsCur.getColumnIndex("MIDDLE_NAME"));
										if(middleName != null && !middleName.equals(""))
											aContact.put("middle-name", middleName);
										String prefix = phoneContactsCur.getString(phoneContactsCur.getColumnIndex("PREFIX"));
										if(prefix != null && !prefix.equals(""))
											aContact.put("prefix", prefix);

										//trattamento immagini: verifico se il contatto ha l'immagine
										if(addContactIdImageToList(contactID)){
											//ho l'immagine
											String photoHash = mDbAdapter.fetchPhotoHashOfContact(contactID);
											// The hash comes from the adapter; with org.json,
											// putting a null value removes the key, so a contact
											// with a photo but no stored hash gets no "thumbnail".
											aContact.put("thumbnail", photoHash);	
										}

										// Group, organization, phone, email and url arrays are
										// added only when they have at least one entry.
										JSONArray array_groupsOfContact = getGroupsOfContact(contactID);
										if(array_groupsOfContact.length()!=0)
											aContact.put("group", array_groupsOfContact);

										String nickname = phoneContactsCur.getString(phoneContactsCur.getColumnIndex("NICKNAME"));
										if(nickname != null && !nickname.equals(""))
											aContact.put("nickname", nickname);


										JSONArray array_organizationsOfContact = getOrganizationOfContact(contactID);
										if(array_organizationsOfContact.length()!=0)
											aContact.put("organization", array_organizationsOfContact);

										String birthday = phoneContactsCur.getString(phoneContactsCur.getColumnIndex("BIRTHDAY"));
										if(birthday != null && !birthday.equals(""))
											aContact.put("birthday", birthday);

										String notes = phoneContactsCur.getString(phoneContactsCur.getColumnIndex("NOTE"));
										if(notes != null && !notes.equals(""))
											aContact.put("note", notes);

										JSONArray phonesOfContact = getPhones(contactID);
										if(phonesOfContact.length()!=0)
											aContact.put("phone", phonesOfContact);
										JSONArray emailsOfContact = getEmails(contactID);
										if(emailsOfContact.length()!=0)
											aContact.put("email", emailsOfContact);

										JSONArray urlsOfContact = getUrls(contactID);
										if(urlsOfContact.length()!=0){
											
											aContact.put("url", urlsOfContact);
										}

										// Unlike the arrays above, the address array is checked
										// only for null, not for length.
										JSONArray addresses = JsonUtils.getContactAddresses(mDbAdapter,contactID);
										if(addresses!=null)
											aContact.put("address", addresses);
										
										// A JSONException in the try block drops this one contact;
										// the loop continues with the next row.
										contacts.put(aContact);
									}catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			} finally{
				// Closed even when a helper throws, because every helper opens its own cursor on
				// the same adapter.
				if(phoneContactsCur != null){
					phoneContactsCur.close();
				}	
			}
		}
		//ora controllo che ci siano contatti da aggiungere che non esistono sul db del telefono
		ArrayList<String> idsInSyncTempTableNotDeleted = new ArrayList<String>();
		// With an adapter, the second pass takes ids from the temp-sync table's no-deleted query;
		// without one, it takes the ids from the phone's own contact database.
		if(mDbAdapter!=null){
			idsInSyncTempTableNotDeleted=mDbAdapter.fetchAllContactsFromTempSyncTableNoDeleted();
		} else {
			idsInSyncTempTableNotDeleted = ldc.getContactIdsOnPhoneDb();
		}

	    if((idsInSyncTempTableNotDeleted!=null)&&(idsInSyncTempTableNotDeleted.size()!=0)){
	    	// A context-less LocalDatabaseContacts is created here and hides the field for the
	    	// rest of this block, so getContactFromPhone and getPhotoHash below run on this
	    	// instance.
	    	LocalDatabaseContacts ldc = new LocalDatabaseContacts();
	    	for (int i =0;i<idsInSyncTempTableNotDeleted.size();i++){
	    		JSONObject aContact = new JSONObject();
	    		Contact newContact = ldc.getContactFromPhone(idsInSyncTempTableNotDeleted.get(i));
				// Contacts that come back without a client id are skipped, so an id the phone no
				// longer knows adds nothing.
				if(newContact.getContactIdClient()!=null){
					try{
		    			aContact.put("src","phone");
						aContact.put("hidden","n");
						aContact.put("clt-id", newContact.getContactIdClient());
						if(newContact.getContactIdServer()!=null && !newContact.getContactIdServer().equals(""))
							aContact.put("srv-id",newContact.getContactIdServer());						

						if(newContact.getFirstName()!=null && !newContact.getFirstName().equals(""))
							aContact.put("first-name", newContact.getFirstName());
						if(newContact.getLastName()!=null && !newContact.getLastName().equals(""))
							aContact.put("last-name", newContact.getLastName());
						if(newContact.getMiddleName()!=null && !newContact.getMiddleName().equals(""))
							aContact.put("middle-name", newContact.getMiddleName());
						if(newContact.getPrefix()!=null && !newContact.getPrefix().equals(""))
							aContact.put("prefix", newContact.getPrefix());

						//trattamento immagini: verifico se il contatto ha l'immagine
						if(addContactIdImageToList(newContact.getContactIdClient())){
							//ho l'immagine

							String photoHash = ldc.getPhotoHash(newContact.getContactIdClient());
							aContact.put("thumbnail", photoHash);	
						}


						if(newContact.getNickName()!=null && !newContact.getNickName().equals("")){
							aContact.put("nickname", newContact.getNickName());
						}

						// Organization entries carry name and title as stored; a null value leaves
						// that key out of the entry.
						JSONArray array_organizationsOfContact = new JSONArray();
						if(newContact.getOrganizations()!=null){
							for(int j=0;j<newContact.getOrganizations().size();j++){
								JSONObject org_json = new JSONObject();
								org_json.put("name", newContact.getOrganizations().get(j).getName());
								org_json.put("title", newContact.getOrganizations().get(j).getTitle());
								array_organizationsOfContact.put(org_json);
							}
							if(array_organizationsOfContact.length()!=0)
								aContact.put("organization", array_organizationsOfContact);
						}

						if(newContact.getBirthday()!=null && !newContact.getBirthday().equals(""))
							aContact.put("birthday", newContact.getBirthday());
						if(newContact.getNote()!=null && !newContact.getNote().equals(""))
							aContact.put("note", newContact.getNote());
							// Labels are written whenever non-empty, whatever the type, unlike
							// getPhones, which writes a label only for type 0.
							JSONArray array_phonesOfContact = new JSONArray();
							if(newContact.getPhones()!=null){
								for (int j =0;j<newContact.getPhones().size();j++){
									JSONObject phone_json = new JSONObject();
									phone_json.put("value", newContact.getPhones().get(j).getValue());
									// The numeric type is turned into its string form through
									// Mappings, as in the first pass.
									phone_json.put("type", Mappings.getPhoneTypeAsString(newContact.getPhones().get(j).getType()));
									if((newContact.getPhones().get(j).getLabel()!=null) && (!newContact.getPhones().get(j).getLabel().equals("")))
										phone_json.put("label", newContact.getPhones().get(j).getLabel());
									array_phonesOfContact.put(phone_json);
									}
								if(array_phonesOfContact.length()!=0)
									aContact.put("phone", array_phonesOfContact);
							}
									
							JSONArray array_emailsOfContact = new JSONArray();
							if(newContact.getEmails()!=null){
								for(int j=0;j<newContact.getEmails().size();j++){
									JSONObject email_json = new JSONObject();
									email_json.put("value", newContact.getEmails().get(j).getValue());
									email_json.put("type", Mappings.getEmailTypeAsString(newContact.getEmails().get(j).getType()));
									if(newContact.getEmails().get(j).getLabel()!=null && !newContact.getEmails().get(j).getLabel().equals(""))
										email_json.put("label", newContact.getEmails().get(j).getLabel());
									array_emailsOfContact.put(email_json);
								}
								if(array_emailsOfContact.length()!=0)
									aContact.put("email", array_emailsOfContact);
							}
							JSONArray array_urlsOfContact = new JSONArray();
							if(newContact.getUrls()!=null){
								for (int j =0;j<newContact.getUrls().size();j++){
									JSONObject url_json = new JSONObject();
									url_json.put("value", newContact.getUrls().get(j).getValue());
									url_json.put("type", Mappings.getUrlTypeAsString(newContact.getUrls().get(j).getType()));
									if(newContact.getUrls().get(j).getLabel()!=null && !newContact.getUrls().get(j).getLabel().equals(""))
										url_json.put("label", newContact.getUrls().get(j).getLabel());
									array_urlsOfContact.put(url_json);
								}
								if(array_urlsOfContact.length()!=0)
									aContact.put("url", array_urlsOfContact);
							}
							// Each address field is optional, but "type" is always written; the
							// contact's region is written under "state".
							JSONArray array_addressesOfContact = new JSONArray();
							if(newContact.getAddresses()!=null){
								for (int j = 0; j<newContact.getAddresses().size();j++){
									JSONObject address_json = new JSONObject();
									if(newContact.getAddresses().get(j).getStreet()!=null && !newContact.getAddresses().get(j).getStreet().equals(""))
										address_json.put("street",newContact.getAddresses().get(j).getStreet());
									if(newContact.getAddresses().get(j).getCity()!=null && !newContact.getAddresses().get(j).getCity().equals(""))
										address_json.put("city",newContact.getAddresses().get(j).getCity());
									if(newContact.getAddresses().get(j).getRegion()!=null && !newContact.getAddresses().get(j).getRegion().equals(""))
										address_json.put("state",newContact.getAddresses().get(j).getRegion());
									if(newContact.getAddresses().get(j).getCountry()!=null && !newContact.getAddresses().get(j).getCountry().equals(""))
										address_json.put("country",newContact.getAddresses().get(j).getCountry());
									if(newContact.getAddresses().get(j).getPostcode()!=null && !newContact.getAddresses().get(j).getPostcode().equals(""))
										address_json.put("postcode",newContact.getAddresses().get(j).getPostcode());
									address_json.put("type", Mappings.getAddressTypeAsString(newContact.getAddresses().get(j).getType()));
									if(newContact.getAddresses().get(j).getLabel()!=null && !newContact.getAddresses().get(j).getLabel().equals(""))
										address_json.put("label", newContact.getAddresses().get(j).getLabel());
									array_addressesOfContact.put(address_json);
								}
								if(array_addressesOfContact.length()!=0)
									aContact.put("address", array_addressesOfContact);
							}
						// A JSONException anywhere above drops only this contact.
						contacts.put(aContact);
					}catch (JSONException e) {
						e.printStackTrace();
					}
				}
	    	}
	    }
	    // Before the user is initialized, the total from both passes is stored as
	    // sentAddedLastSync; e.g. 7 first-pass and 3 second-pass contacts store 10.
	    if(!PhonebookManager.getInstance().isUserInitialized()){
			SharedPrefs.getInstance().setInt("sentAddedLastSync", contacts.length());
	    }
	    return contacts;
	}

	/**
	 * Returns one {"id": GROUP_ID} per row. Any exception, including a null cursor, is printed and
	 * the groups read so far are returned.
	 */
	private JSONArray getGroupsOfContact(String contactID) {
		JSONArray groups = new JSONArray();
		Cursor c = null;
		try{
			c = mDbAdapter.fetchGroupsOfContact(contactID);

			// Explicit moveToFirst/isAfterLast loop; an empty cursor is already after the last
			// row, so the result is an empty array.
			c.moveToFirst();
			while(!c.isAfterLast()){
				String groupID = c.getString(c.getColumnIndex("GROUP_ID"));	
				JSONObject aGroup = new JSONObject();
				aGroup.put("id", groupID);
				groups.put(aGroup);
				c.moveToNext();
			}
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			if(c!=null)
				c.close();
		}
		return groups;
	}

	/**
	 * Returns {"name","title"} entries from the NOME and TITLE columns. Only JSON errors are
	 * caught, per row; other exceptions reach the caller after the cursor is closed.
	 */
	private JSONArray getOrganizationOfContact(String contactID) {
		JSONArray organizations = new JSONArray();
		Cursor orgCur = null;
		try{
			orgCur = mDbAdapter.fetchOrganizationsOfContact(contactID);
			orgCur.moveToFirst();
			while(!orgCur.isAfterLast()){
				JSONObject org_json = new JSONObject();
				try {
					org_json.put("name",orgCur.getString(orgCur.getColumnIndex("NOME")));
					org_json.put("title",orgCur.getString(orgCur.getColumnIndex("TITLE")));
					organizations.put(org_json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				orgCur.moveToNext();
			}
		}finally{
			if(orgCur!=null)				
				orgCur.close();
		}
		return organizations;
	}

	/**
	 * Builds {"value","type"[,"label"]} per phone row. TYPE is read as text and parsed to an
	 * integer: "0" adds the LABEL column and maps 0 through Mappings, "2" maps 2 with no label. A
	 * null TYPE leaves out both type and label; text that is not an integer throws
	 * NumberFormatException, which is not caught here.
	 */
	private JSONArray getPhones(String contactID) {
		JSONArray array_phones = new JSONArray();
		Cursor phonesCursor = null;
		try{
			phonesCursor = mDbAdapter.fetchPhonesOfContact(contactID);
			while (phonesCursor.moveToNext()) {
				JSONObject aContact = new JSONObject();
				String type=phonesCursor.getString(phonesCursor.getColumnIndex("TYPE"));
				try {
					aContact.put("value",phonesCursor.getString(phonesCursor.getColumnIndex("VALUE")));
					if(type!=null){
						// Type 0 is the only case whose free-text LABEL is sent.
						if(new Integer(type)==0){
							aContact.put("label", phonesCursor.getString(phonesCursor.getColumnIndex("LABEL")));
						}
						type=Mappings.getPhoneTypeAsString(new Integer(type));
						aContact.put("type", type);
					}

					array_phones.put(aContact);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} finally{
			if(phonesCursor!=null)
				phonesCursor.close();
		}
		return array_phones;
	}


	/**
	 * Same scheme as getPhones for email rows, with types mapped through
	 * Mappings.getEmailTypeAsString.
	 */
	private JSONArray getEmails(String contactID) {
		JSONArray array_emails = new JSONArray();
		Cursor emailsCursor = null;
		try{
			emailsCursor = mDbAdapter.fetchEmailsOfContact(contactID);
			while (emailsCursor.moveToNext()) {
				JSONObject aContact = new JSONObject();
				String type=emailsCursor.getString(emailsCursor.getColumnIndex("TYPE"));
				try {
					aContact.put("value",emailsCursor.getString(emailsCursor.getColumnIndex("VALUE")));
					if(type!=null){
						if(new Integer(type)==0){
							aContact.put("label", emailsCursor.getString(emailsCursor.getColumnIndex("LABEL")));
						}
						type=Mappings.getEmailTypeAsString(new Integer(type));
						aContact.put("type", type);
					}
					array_emails.put(aContact);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} finally{
			if(emailsCursor!=null)
				emailsCursor.close();
		}
		return array_emails;
	}


	/**
	 * Same scheme as getPhones for url rows, with types mapped through
	 * Mappings.getUrlTypeAsString.
	 */
	private JSONArray getUrls(String contactID) {
		JSONArray array_urls = new JSONArray();
		Cursor urlsCursor = null;
		try{
			urlsCursor = mDbAdapter.fetchUrlsOfContact(contactID);
			while (urlsCursor.moveToNext()) {
				JSONObject aContact = new JSONObject();
				String type=urlsCursor.getString(urlsCursor.getColumnIndex("TYPE"));
				try {
					aContact.put("value",urlsCursor.getString(urlsCursor.getColumnIndex("VALUE")));
					if(type!=null){
						if(new Integer(type)==0){
							aContact.put("label", urlsCursor.getString(urlsCursor.getColumnIndex("LABEL")));

						}
						type=Mappings.getUrlTypeAsString(new Integer(type));
						aContact.put("type", type);
					}
					array_urls.put(aContact);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} finally{
			if(urlsCursor!=null)
				urlsCursor.close();
		}
		return array_urls;
	}

	/**
	 * Looks up the raw contact's Data rows in the contacts provider and reports whether the first
	 * row has a non-zero photo_id. As a side effect, a true result appends the id to
	 * contactsIdImageList. A null id is logged and yields false without querying.
	 */
	private boolean addContactIdImageToList(String contactID){
		if(contactID==null){
			Utils.errorPB("addContactIdImageToList contactID IS NULL");
			return false;
		}
		Cursor cur=null;
		try{
			// With an account name, the selection also requires account_name to match, so a raw
			// contact id from another account finds no rows.
			if(mAccountName!=null){
				cur=cr.query(ContactsContract.Data.CONTENT_URI, 
						new String[]{"photo_id","raw_contact_id"}, 
						"account_name =? AND raw_contact_id=?",
						new String[]{mAccountName,contactID},null);
			} else {
				cur=cr.query(ContactsContract.Data.CONTENT_URI, 
						new String[]{"photo_id","raw_contact_id"}, 
						"raw_contact_id=?", new String[]{contactID},null);
			}
			// Only the first returned Data row is inspected; a null or empty cursor yields false.
			if (cur != null && cur.getCount()!=0) {
				cur.moveToFirst();
				int photoId = cur.getInt(cur.getColumnIndex("photo_id"));
				if(photoId !=0){
					contactsIdImageList.add(contactID);
					return true;
				}
			}
		} finally{
			if( cur != null )
				cur.close();
		}
		return false;
	}

	/**
	 * Method that return the image URI of the selected contact
	 * @param contactID raw contact id
	 * @return
	 */
	public Uri returnImageUriFromId(String contactID){

		// Resolves the raw contact's aggregate contact_id and appends "photo" to that contact's
		// URI. For example, contact_id 42 gives Contacts.CONTENT_URI/42/photo, which openPhoto can
		// then query.
		Uri image = null;
		Cursor cur = null;
		try{
			if(mAccountName!=null){
				cur=cr.query(ContactsContract.Data.CONTENT_URI, 
						new String[]{"contact_id","raw_contact_id"}, 
						"account_name =? AND raw_contact_id=?",
						new String[]{mAccountName,contactID},null);
			} else {
				cur=cr.query(ContactsContract.Data.CONTENT_URI, 
						new String[]{"contact_id","raw_contact_id"}, 
						"raw_contact_id=?",
						new String[]{contactID},null);
			}
			// The first matching row supplies contact_id, read as int and widened to long for
			// ContentUris.
			cur.moveToFirst();
			int contactId=cur.getInt(cur.getColumnIndex("contact_id"));
			Uri contentUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(contactId));
			image = Uri.withAppendedPath(contentUri, "photo");
		}finally{
			if(cur!=null)
				cur.close();
		}
		return image;

	}


	/**
	 * Reads the data15 blob column from the first row of the given URI. It returns null when there
	 * is no cursor, no row, or a null blob.
	 */
	public byte[] openPhoto(Uri photoUri){
		Cursor cursor=null;
		byte[] returnedByteArray=null;
		try{
			cursor = cr.query(photoUri, new String[]{"data15"}, null, null, null);
			if (cursor == null) {
				return null;
			}
			if (cursor.moveToFirst()){ 
				byte[] data = cursor.getBlob(0);
				if (data == null)
					return null;
				else{
					returnedByteArray=data;
				}
			}	
		}finally{
			if(cursor!=null)
				cursor.close();
		}
		return returnedByteArray;
	}


	/**
	 * Always returns a Contact; when no row matches the server id, it is an empty Contact with no
	 * ids. Child rows are then read by the client id from CONTACT_ID, and labels are kept only for
	 * type 0. The adapter is closed on normal return even if it was open on entry.
	 */
	public Contact getContactFromServerId(String serverId){

		Contact contact=new Contact();

		if(!mDbAdapter.isDbOpen()){
			mDbAdapter.open();
		}

		Cursor singleValueCursor=null;
		try{
			singleValueCursor=mDbAdapter.fetchContactByServerId(serverId);

			if((singleValueCursor!=null)&&(singleValueCursor.getCount()>0)){

				//riempire l'oggetto con tutti i valori che trovo
				contact.setContactIdServer(serverId);

				// Phones, emails, organizations, urls and addresses are all keyed by this client
				// id, not by the server id passed in.
				String clientId=singleValueCursor.getString(singleValueCursor.getColumnIndex("CONTACT_ID"));
				contact.setContactIdClient(clientId);
				contact.setFirstName(singleValueCursor.getString(singleValueCursor.getColumnIndex("FIRST_NAME")));
				contact.setLastName(singleValueCursor.getString(singleValueCursor.getColumnIndex("LAST_NAME")));
				contact.setMiddleName(singleValueCursor.getString(singleValueCursor.getColumnIndex("MIDDLE_NAME")));
				contact.setPrefix(singleValueCursor.getString(singleValueCursor.getColumnIndex("PREFIX")));
				contact.setNickName(singleValueCursor.getString(singleValueCursor.getColumnIndex("NICKNAME")));
				contact.setBirthday(singleValueCursor.getString(singleValueCursor.getColumnIndex("BIRTHDAY")));
				contact.setNote(singleValueCursor.getString(singleValueCursor.getColumnIndex("NOTE")));
				// The THUMB_ID column is stored as the contact's photo hash.
				contact.setPhotoHash(singleValueCursor.getString(singleValueCursor.getColumnIndex("THUMB_ID")));

				Cursor phonesCursor=null;
				ArrayList<ContactPhone> phones=new ArrayList<ContactPhone>();
				try{
					phonesCursor=mDbAdapter.fetchPhonesOfContact(clientId);
					while (phonesCursor.moveToNext()) {
						ContactPhone phone=new ContactPhone();
						int type=phonesCursor.getInt(phonesCursor.getColumnIndex("TYPE"));
						phone.setType(type);
						phone.setValue(phonesCursor.getString(phonesCursor.getColumnIndex("VALUE")));
						if(type==0)
							phone.setLabel(phonesCursor.getString(phonesCursor.getColumnIndex("LABEL")));
						phones.add(phone);
					}
				} finally{
					if(phonesCursor!=null)
						phonesCursor.close();
				}
				contact.setPhones(phones);

				Cursor emailsCursor=null;
				ArrayList<ContactEmail> emails=new ArrayList<ContactEmail>();
				try{
					emailsCursor=mDbAdapter.fetchEmailsOfContact(clientId);
					while (emailsCursor.moveToNext()) {
						ContactEmail email=new ContactEmail();
						int type=emailsCursor.getInt(emailsCursor.getColumnIndex("TYPE"));
						email.setType(type);
						email.setValue(emailsCursor.getString(emailsCursor.getColumnIndex("VALUE")));
						if(type==0)
							email.setLabel(emailsCursor.getString(emailsCursor.getColumnIndex("LABEL")));
						emails.add(email);
					}
				} finally{
					if(emailsCursor!=null)
						emailsCursor.close();
				}
				contact.setEmails(emails);

				Cursor organizationCursor=null;
				ArrayList<ContactOrganization> organizations=new ArrayList<ContactOrganization>();
				try{
					organizationCursor=mDbAdapter.fetchOrganizationsOfContact(clientId);
					while (organizationCursor.moveToNext()) {
						ContactOrganization organization=new ContactOrganization();
						organization.setName(organizationCursor.getString(organizationCursor.getColumnIndex("NOME")));
						organization.setTitle(organizationCursor.getString(organizationCursor.getColumnIndex("TITLE")));
						organizations.add(organization);
					}
				} finally{
					if(organizationCursor!=null)
						organizationCursor.close();
				}
				contact.setOrganizations(organizations);

				Cursor urlsCursor=null;
				ArrayList<ContactUrl> urls=new ArrayList<ContactUrl>();
				try{
					urlsCursor=mDbAdapter.fetchUrlsOfContact(clientId);
					while (urlsCursor.moveToNext()) {
						ContactUrl url=new ContactUrl();
						int type=urlsCursor.getInt(urlsCursor.getColumnIndex("TYPE"));
						url.setType(type);
						url.setValue(urlsCursor.getString(urlsCursor.getColumnIndex("VALUE")));
						if(type==0)
							url.setLabel(urlsCursor.getString(urlsCursor.getColumnIndex("LABEL")));
						urls.add(url);
					}
				} finally{
					if(urlsCursor!=null)
						urlsCursor.close();
				}
				contact.setUrls(urls);

				
				ArrayList<ContactAddress> addresses = new ArrayList<ContactAddress>();
				Cursor addressesCursor = null;
				try{
					addressesCursor = mDbAdapter.fetchContactAddresses(clientId);
					while (addressesCursor.moveToNext()) {
						ContactAddress address = new ContactAddress();
						int type = addressesCursor.getInt(addressesCursor.getColumnIndex("TYPE"));
						address.setStreet(addressesCursor.getString(addressesCursor.getColumnIndex("STREET")));
						address.setCity(addressesCursor.getString(addressesCursor.getColumnIndex("CITY")));
						address.setCountry(addressesCursor.getString(addressesCursor.getColumnIndex("COUNTRY")));
						// The STATE column fills the address region, mirroring the "state" key
						// used when sending.
						address.setRegion(addressesCursor.getString(addressesCursor.getColumnIndex("STATE")));
						address.setPostcode(addressesCursor.getString(addressesCursor.getColumnIndex("POSTCODE")));
						if(type==0)
							address.setLabel(addressesCursor.getString(addressesCursor.getColumnIndex("LABEL")));
						address.setType(type);
						addresses.add(address);
					}
				} finally{
					if(addressesCursor!=null)
						addressesCursor.close();
				}
				contact.setAddresses(addresses);
			}
		} finally{
			if(singleValueCursor!=null)
				singleValueCursor.close();
		}
		// Closed unconditionally, so a caller that opened the adapter beforehand must reopen it.
		mDbAdapter.close();


		return contact;
	}

	/**
	 * Like getContactFromServerId, but the server id is always left null, even if the row has one.
	 * A null or empty cursor is treated as "not found". The adapter is
	 * closed on exit.
	 */
	public Contact getContactFromClientId(String clientContactId) {
		Contact contact=new Contact();

		if(!mDbAdapter.isDbOpen()){
			mDbAdapter.open();
		}

		Cursor singleValueCursor=null;
		try{
			// Unlike the server-id lookups, CONTACT_ID is not read from the row; the passed id is
			// used as the client id.
			singleValueCursor=mDbAdapter.fetchContactByClientId(clientContactId);

			if((singleValueCursor!=null)&&(singleValueCursor.getCount()>0)){//riempire l'oggetto con tutti i valori che trovo
				contact.setContactIdServer(null);
				contact.setContactIdClient(clientContactId);
				contact.setFirstName(singleValueCursor.getString(singleValueCursor.getColumnIndex("FIRST_NAME")));
				contact.setLastName(singleValueCursor.getString(singleValueCursor.getColumnIndex("LAST_NAME")));
				contact.setMiddleName(singleValueCursor.getString(singleValueCursor.getColumnIndex("MIDDLE_NAME")));
				contact.setPrefix(singleValueCursor.getString(singleValueCursor.getColumnIndex("PREFIX")));
				contact.setNickName(singleValueCursor.getString(singleValueCursor.getColumnIndex("NICKNAME")));
				contact.setBirthday(singleValueCursor.getString(singleValueCursor.getColumnIndex("BIRTHDAY")));
				contact.setNote(singleValueCursor.getString(singleValueCursor.getColumnIndex("NOTE")));
				contact.setPhotoHash(singleValueCursor.getString(singleValueCursor.getColumnIndex("THUMB_ID")));

				ArrayList<ContactPhone> phones=new ArrayList<ContactPhone>();
				Cursor phonesCursor=null;
				try{
					phonesCursor = mDbAdapter.fetchPhonesOfContact(clientContactId);
					while (phonesCursor.moveToNext()) {
						ContactPhone phone=new ContactPhone();
						int type=phonesCursor.getInt(phonesCursor.getColumnIndex("TYPE"));
						phone.setType(type);
						phone.setValue(phonesCursor.getString(phonesCursor.getColumnIndex("VALUE")));
						if(type==0)
							phone.setLabel(phonesCursor.getString(phonesCursor.getColumnIndex("LABEL")));
						phones.add(phone);
					}
				} finally{
					if(phonesCursor!=null)
						phonesCursor.close();
				}
				contact.setPhones(phones);

				Cursor emailsCursor=null;
				ArrayList<ContactEmail> emails=new ArrayList<ContactEmail>();
				try{
					emailsCursor = mDbAdapter.fetchEmailsOfContact(clientContactId);
					while (emailsCursor.moveToNext()) {
						ContactEmail email=new ContactEmail();
						int type=emailsCursor.getInt(emailsCursor.getColumnIndex("TYPE"));
						email.setType(type);
						email.setValue(emailsCursor.getString(emailsCursor.getColumnIndex("VALUE")));
						// Unboxes back to int, so this is the same type-0 test used for the other
						// child rows.
						if(new Integer(type)==0)
							email.setLabel(emailsCursor.getString(emailsCursor.getColumnIndex("LABEL")));
						emails.add(email);
					}
				} finally{
					if(emailsCursor!=null)
						emailsCursor.close();
				}
				contact.setEmails(emails);

				ArrayList<ContactOrganization> organizations=new ArrayList<ContactOrganization>();
				Cursor organizationCursor=null;
				try{
					organizationCursor = mDbAdapter.fetchOrganizationsOfContact(clientContactId);
					while (organizationCursor.moveToNext()) {
						ContactOrganization organization=new ContactOrganization();
						organization.setName(organizationCursor.getString(organizationCursor.getColumnIndex("NOME")));
						organization.setTitle(organizationCursor.getString(organizationCursor.getColumnIndex("TITLE")));
						organizations.add(organization);
					}
				} finally{
					if(organizationCursor!=null)
						organizationCursor.close();
				}
				contact.setOrganizations(organizations);

				Cursor urlsCursor=null;
				ArrayList<ContactUrl> urls=new ArrayList<ContactUrl>();
				try{
					urlsCursor = mDbAdapter.fetchUrlsOfContact(clientContactId);
					while (urlsCursor.moveToNext()) {
						ContactUrl url=new ContactUrl();
						int type=urlsCursor.getInt(urlsCursor.getColumnIndex("TYPE"));
						url.setType(type);
						url.setValue(urlsCursor.getString(urlsCursor.getColumnIndex("VALUE")));
						if(type==0)
							url.setLabel(urlsCursor.getString(urlsCursor.getColumnIndex("LABEL")));
						urls.add(url);
					}
				} finally{
					if(urlsCursor!=null)
						urlsCursor.close();
				}
				contact.setUrls(urls);

				Cursor addressesCursor=null;
				ArrayList<ContactAddress> addresses=new ArrayList<ContactAddress>();
				try{
					addressesCursor= mDbAdapter.fetchContactAddresses(clientContactId);
					while (addressesCursor.moveToNext()) {
						ContactAddress address=new ContactAddress();
						int type=addressesCursor.getInt(addressesCursor.getColumnIndex("TYPE"));
						address.setStreet(addressesCursor.getString(addressesCursor.getColumnIndex("STREET")));
						address.setCity(addressesCursor.getString(addressesCursor.getColumnIndex("CITY")));
						address.setCountry(addressesCursor.getString(addressesCursor.getColumnIndex("COUNTRY")));
						address.setRegion(addressesCursor.getString(addressesCursor.getColumnIndex("STATE")));
						address.setPostcode(addressesCursor.getString(addressesCursor.getColumnIndex("POSTCODE")));
						if(type==0)
							address.setLabel(addressesCursor.getString(addressesCursor.getColumnIndex("LABEL")));
						address.setType(type);
						addresses.add(address);
					}
				} finally{
					if(addressesCursor!=null)
						addressesCursor.close();
				}
				contact.setAddresses(addresses);
			}
		} finally{
			if(singleValueCursor!=null)
				singleValueCursor.close();

		}
		mDbAdapter.close();
		return contact;
	}
	
	/**
	 * Reads from the conflict table by server id and fills only the scalar fields and photo hash.
	 * The returned Contact never has phones, emails, organizations, urls or addresses; the adapter
	 * is closed on return.
	 */
	public Contact getConflictContactFromServerId(String serverId){

		Contact contact=new Contact();

		if(!mDbAdapter.isDbOpen()){
			mDbAdapter.open();
		}

		Cursor singleValueCursor=null;
		try{
			singleValueCursor=mDbAdapter.fetchConflictContactByServerId(serverId);

			if((singleValueCursor!=null)&&(singleValueCursor.getCount()>0)){
				//riempire l'oggetto con tutti i valori che trovo
				contact.setContactIdServer(serverId);

				String clientId=singleValueCursor.getString(singleValueCursor.getColumnIndex("CONTACT_ID"));
				contact.setContactIdClient(clientId);
				contact.setFirstName(singleValueCursor.getString(singleValueCursor.getColumnIndex("FIRST_NAME")));
				contact.setLastName(singleValueCursor.getString(singleValueCursor.getColumnIndex("LAST_NAME")));
				contact.setMiddleName(singleValueCursor.getString(singleValueCursor.getColumnIndex("MIDDLE_NAME")));
				contact.setPrefix(singleValueCursor.getString(singleValueCursor.getColumnIndex("PREFIX")));
				contact.setNickName(singleValueCursor.getString(singleValueCursor.getColumnIndex("NICKNAME")));
				contact.setBirthday(singleValueCursor.getString(singleValueCursor.getColumnIndex("BIRTHDAY")));
				contact.setNote(singleValueCursor.getString(singleValueCursor.getColumnIndex("NOTE")));
				contact.setPhotoHash(singleValueCursor.getString(singleValueCursor.getColumnIndex("THUMB_ID")));
			}
		} finally{
			if(singleValueCursor!=null)
				singleValueCursor.close();
		}
		mDbAdapter.close();


		return contact;
	}
	
	/**
	 * Takes the hash stored by the adapter and falls back to the phone's hash only when that is
	 * null; an empty string is returned as is. The adapter is closed before the fallback runs,
	 * even if it was open on entry.
	 */
	public String getPhotoHashOfContact(String contactId){
		if(!mDbAdapter.isDbOpen()){
			mDbAdapter.open();
		}
		String ret = mDbAdapter.fetchPhotoHashOfContact(contactId);
		mDbAdapter.close();
		if(ret==null){
			ret = ldc.getPhotoHash(contactId);
		}
		return ret;		
	}
	
	/**
	 * For each server contact, phone contacts sharing its first name are loaded and compared with
	 * equals. The first equal one is recorded as a srv-id/clt-id mapping, and its id joins the
	 * not-to-send list. A server contact with no equal match is converted to JSON for writing to
	 * the phone. For example, server "Anna" with local candidates 5 and 9, where 9 is equal, maps
	 * to "9" and adds "9" to the skip list. Any exception is printed, and the map is still
	 * returned with both keys.
	 */
	public Map<String,Object> generateMergeObjects(JSONObject jsonContactsChangesList){
		Map<String,Object> returnMap=new HashMap<String, Object>();		
		JSONObject phonebookToWriteOnPhone = new JSONObject();
		JSONObject returnPhonebook = new JSONObject();
		JSONArray contactsToWriteOnPhone = new JSONArray();
		ArrayList<String> idsOfContactsNotToSendInUpdateContacts = new ArrayList<String>();
		ArrayList<Map<String,String>> updatedClientServerMapping=new ArrayList<Map<String,String>>();
		try{
			//leggo quello che arriva dal server e mi creo gli oggetti Contact
			LocalDatabaseContacts ldc = new LocalDatabaseContacts();
			LocalDatabaseSyncHandler ldsh = new LocalDatabaseSyncHandler(mContext);
			//faccio il parse del json
			Map<String,Object> serverContactsMap = TaskUtils.parseRestoreContactsJson(jsonContactsChangesList, null);

			// A missing "arrayOfContact" entry gives null here, and the size call below then ends
			// processing in the catch.
			ArrayList<Contact> serverContactObjects = (ArrayList<Contact>) serverContactsMap.get("arrayOfContact");
			//devo comparare gli oggetti locali sul db con quelli che mi trovo dal server
			int serverContactsSize= serverContactObjects.size();
			for(int i=0;i<serverContactsSize;i++){
				boolean found = false;
				//trovo tutti i contatti con quel nome sul db in locale e verifico se sono uguali
				String contactName = serverContactObjects.get(i).getFirstName();
				ArrayList<String> idsOfContactsToBeCompared = ldc.getIdsOfContactsToCompare(contactName);
				if(idsOfContactsToBeCompared!=null && idsOfContactsToBeCompared.size()!=0){
					for(int j=0;j<idsOfContactsToBeCompared.size();j++){
						//controllare contro i vari oggetti locali
						Contact localContactGot = ldc.getContactFromPhone(idsOfContactsToBeCompared.get(j));
						//comparo l'oggetto locale con quello del server
						if(localContactGot.equals(serverContactObjects.get(i))){
							//ho trovato un contatto identico
							//aggiornare la tabella clientServerContactMapping
							Map<String,String> tmpMapping=new HashMap<String, String>();
							tmpMapping.put("srv-id", serverContactObjects.get(i).getContactIdServer());
							tmpMapping.put("clt-id",idsOfContactsToBeCompared.get(j));
							updatedClientServerMapping.add(tmpMapping);

							idsOfContactsNotToSendInUpdateContacts.add(idsOfContactsToBeCompared.get(j));
							found = true;
							break;
						}
					}
					// Same-name candidates that differ from the server contact do not count as
					// matches, so the server contact is still written to the phone.
					if(!found)
						//ho trovato solo dei contatti con stesso nome MA non uguali, lo inserisco nel phonebook da aggiungere al telefono
						contactsToWriteOnPhone.put(ldsh.createJSONObjectFromContact(serverContactObjects.get(i)));
				} else
					//aggiungo l'oggetto contact al phonebook da aggiungere al telefono
					contactsToWriteOnPhone.put(ldsh.createJSONObjectFromContact(serverContactObjects.get(i)));
			}
			// All mappings are written in one call after every server contact has been compared.
			if(updatedClientServerMapping!=null && updatedClientServerMapping.size()!=0){
				/*
				 * Scrive sul db i mapping tra client e server
				 */
				ldc.insertClientServerMapping(updatedClientServerMapping);
			}
			// If an exception occurs before this point, the returned phonebook is an empty JSON
			// object rather than one with an empty contact list.
			phonebookToWriteOnPhone.put("contact-list", contactsToWriteOnPhone);
			returnPhonebook.put("phonebook",phonebookToWriteOnPhone);
		}catch(Exception e){
			e.printStackTrace();
		}
		// Both keys are always present: the phonebook to write to the phone and the local ids to
		// leave out of the next update.
		returnMap.put("contactsListServerMerge", returnPhonebook);
		returnMap.put("contactsIdsNotToBeSentMerge",idsOfContactsNotToSendInUpdateContacts);
		return returnMap;
	}
}
