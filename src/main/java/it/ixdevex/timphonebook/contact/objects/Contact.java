/*
 * Holds one address-book contact's scalar fields and its lists of phones, emails, organizations,
 * URLs and addresses, plus ways to compare versions of a contact. compareSingleValueFields takes
 * four snapshots of a contact (local, server-modified, client-modified and original). It finds the
 * first scalar field where local and server differ and returns "conflict", "toBeUpdated" or
 * "noConflict". equals ignores case, treats null and "" alike, and compares photo hashes on their
 * first 20 characters. It then hands each list pair to a check helper, which sorts both lists in
 * place before pairing elements by index. isValidContact asks the Android contacts provider
 * whether a structured-name data row exists for contactIdClient.
 */
package it.ixdevex.timphonebook.contact.objects;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Collections;

public class Contact {

	/**
	 * isValidContact passes this value as the raw_contact_id it looks up in the contacts provider.
	 */
	private String contactIdClient;
	private String contactIdServer;
	private String firstName;
	private String lastName;
	private String middleName;
	private String prefix;
	private String nickName;
	private String birthday;
	private String photoId;
	private String src;
	/**
	 * equals and the local-versus-server test in compareSingleValueFields compare only its first
	 * 20 characters. When no field differs, a local value ending in "lost" makes
	 * compareSingleValueFields return "toBeUpdated".
	 */
	private String photoHash;
	private String note;
	private int syncState;

	/**
	 * These list fields may be null; the check helpers treat null like an empty list, and equals
	 * sorts these lists in place.
	 */
	private ArrayList<ContactPhone> phones;
	private ArrayList<ContactEmail> emails;
	private ArrayList<ContactOrganization> organizations;
	private ArrayList<ContactUrl> urls;
	private ArrayList<ContactAddress> addresses;

	public Contact() {
	}

	public String getContactIdClient() {
		return contactIdClient;
	}

	public void setContactIdClient(String contactIdClient1) {
		contactIdClient = contactIdClient1;
	}

	public String getContactIdServer() {
		return contactIdServer;
	}

	public void setContactIdServer(String contactIdServer1) {
		contactIdServer = contactIdServer1;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName1) {
		firstName = firstName1;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName1) {
		lastName = lastName1;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName1) {
		middleName = middleName1;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix1) {
		prefix = prefix1;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName1) {
		nickName = nickName1;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday1) {
		birthday = birthday1;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note1) {
		note = note1;
	}

	public String getPhotoHash() {
		return photoHash;
	}

	public void setPhotoHash(String photoHashPhone) {
		photoHash = photoHashPhone;
	}

	public ArrayList<ContactPhone> getPhones() {
		return phones;
	}

	public void setPhones(ArrayList<ContactPhone> phones1) {
		phones = phones1;
	}

	public ArrayList<ContactEmail> getEmails() {
		return emails;
	}

	public void setEmails(ArrayList<ContactEmail> emails1) {
		emails = emails1;
	}

	public ArrayList<ContactOrganization> getOrganizations() {
		return organizations;
	}

	public void setOrganizations(ArrayList<ContactOrganization> organizations1) {
		organizations = organizations1;
	}

	public ArrayList<ContactUrl> getUrls() {
		return urls;
	}

	public void setUrls(ArrayList<ContactUrl> urls1) {
		urls = urls1;
	}

	public ArrayList<ContactAddress> getAddresses() {
		return addresses;
	}

	public void setAddresses(ArrayList<ContactAddress> addresses1) {
		addresses = addresses1;
	}
	
	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}
	
	public String getPhotoId() {
		return photoId;
	}

	public void setPhotoId(String photoId) {
		this.photoId = photoId;
	}

	public int getSyncState() {
		return syncState;
	}

	public void setSyncState(int syncState) {
		this.syncState = syncState;
	}

	/**
	 * Checks firstName, lastName, middleName, prefix, nickName, birthday, note and photoHash in
	 * that order. Local and server count as differing unless both are null or both are equal
	 * ignoring case. The first differing field settles the result, so later fields are never
	 * inspected. The conflict tests for that field compare client, server and original
	 * case-sensitively. All four arguments must be non-null, because their fields are read
	 * directly.
	 */
	public static String compareSingleValueFields(
			Contact localContact,
			Contact aModifiedContactServerSide,
			Contact aModifiedContactClientSide,
			Contact originalContact)
	{
		// The first field that differs between local and server decides whether its change conflicts
		if(!((localContact.firstName == null && aModifiedContactServerSide.firstName == null) || (localContact.firstName != null && aModifiedContactServerSide.firstName != null && localContact.firstName.equalsIgnoreCase(aModifiedContactServerSide.firstName))))
		{
			// Conflict when any of these holds: client, server and original are all set and server
			// differs from original; original was null but both sides now have a value; client is
			// null and server changed a set original; or server is null and client changed a set
			// original. The first test only needs the client value to be non-null and does not
			// compare it with the original. Example: original "Anna", client null, server "Ann"
			// meets the third test, giving "conflict". Original null, client null, server "Bob"
			// meets none, giving "toBeUpdated".
			if	( 
					(aModifiedContactClientSide.firstName != null && aModifiedContactServerSide.getFirstName() != null && originalContact.getFirstName() != null && !aModifiedContactServerSide.getFirstName().equals(originalContact.getFirstName())) 
					||
					(originalContact.getFirstName() 			== null && aModifiedContactServerSide.getFirstName() != null && aModifiedContactClientSide.getFirstName() != null) 
					||
					(aModifiedContactClientSide.getFirstName() 	== null && aModifiedContactServerSide.getFirstName() != null && originalContact.getFirstName() != null && !originalContact.getFirstName().equals(aModifiedContactServerSide.getFirstName()))
					||
					(aModifiedContactServerSide.getFirstName() 	== null && aModifiedContactClientSide.getFirstName() != null && originalContact.getFirstName() != null && !originalContact.getFirstName().equals(aModifiedContactClientSide.getFirstName()))

			)
			{
				return "conflict";
			}else
				return "toBeUpdated";
		}
		// Reached only when firstName agreed between local and server; each block below repeats
		// the firstName tests for its own field.
		if(!((localContact.lastName   == null && aModifiedContactServerSide.lastName   == null) || (localContact.lastName   != null && aModifiedContactServerSide.lastName   != null && localContact.lastName.equalsIgnoreCase(aModifiedContactServerSide.lastName))))
		{
			if	( 
					(aModifiedContactClientSide.lastName != null && aModifiedContactServerSide.getLastName() != null && originalContact.getLastName() != null && !aModifiedContactServerSide.getLastName().equals(originalContact.getLastName())) 
					||
					(originalContact.getLastName() 			== null && aModifiedContactServerSide.getLastName() != null && aModifiedContactClientSide.getLastName() != null) 
					||
					(aModifiedContactClientSide.getLastName() 	== null && aModifiedContactServerSide.getLastName() != null && originalContact.getLastName() != null && !originalContact.getLastName().equals(aModifiedContactServerSide.getLastName()))
					||
					(aModifiedContactServerSide.getLastName() 	== null && aModifiedContactClientSide.getLastName() != null && originalContact.getLastName() != null && !originalContact.getLastName().equals(aModifiedContactClientSide.getLastName()))

			)
			{
				return "conflict";
			}else
				return "toBeUpdated";
		}
		if(!((localContact.middleName == null && aModifiedContactServerSide.middleName == null) || (localContact.middleName != null && aModifiedContactServerSide.middleName != null && localContact.middleName.equalsIgnoreCase(aModifiedContactServerSide.middleName))))
		{
			if	( 
					(aModifiedContactClientSide.middleName != null && aModifiedContactServerSide.getMiddleName() != null && originalContact.getMiddleName() != null && !aModifiedContactServerSide.getMiddleName().equals(originalContact.getMiddleName())) 
					||
					(originalContact.getMiddleName() 			== null && aModifiedContactServerSide.getMiddleName() != null && aModifiedContactClientSide.getMiddleName() != null) 
					||
					(aModifiedContactClientSide.getMiddleName() 	== null && aModifiedContactServerSide.getMiddleName() != null && originalContact.getMiddleName() != null && !originalContact.getMiddleName().equals(aModifiedContactServerSide.getMiddleName()))
					||
					(aModifiedContactServerSide.getMiddleName() 	== null && aModifiedContactClientSide.getMiddleName() != null && originalContact.getMiddleName() != null && !originalContact.getMiddleName().equals(aModifiedContactClientSide.getMiddleName()))

			)
			{
				return "conflict";
			}else
				return "toBeUpdated";
		}
		if(!((localContact.prefix     == null && aModifiedContactServerSide.prefix     == null) || (localContact.prefix 	  != null && aModifiedContactServerSide.prefix 	   != null && localContact.prefix.equalsIgnoreCase(aModifiedContactServerSide.prefix))))
		{
			if	( 
					(aModifiedContactClientSide.prefix != null && aModifiedContactServerSide.getPrefix() != null && originalContact.getPrefix() != null && !aModifiedContactServerSide.getPrefix().equals(originalContact.getPrefix())) 
					||
					(originalContact.getPrefix() 			== null && aModifiedContactServerSide.getPrefix() != null && aModifiedContactClientSide.getPrefix() != null) 
					||
					(aModifiedContactClientSide.getPrefix() 	== null && aModifiedContactServerSide.getPrefix() != null && originalContact.getPrefix() != null && !originalContact.getPrefix().equals(aModifiedContactServerSide.getPrefix()))
					||
					(aModifiedContactServerSide.getPrefix() 	== null && aModifiedContactClientSide.getPrefix() != null && originalContact.getPrefix() != null && !originalContact.getPrefix().equals(aModifiedContactClientSide.getPrefix()))

			)
			{
				return "conflict";
			}else
				return "toBeUpdated";
		}
		if(!((localContact.nickName   == null && aModifiedContactServerSide.nickName   == null) || (localContact.nickName 	  != null && aModifiedContactServerSide.nickName   != null && localContact.nickName.equalsIgnoreCase(aModifiedContactServerSide.nickName))))
		{
			if	( 
					(aModifiedContactClientSide.nickName != null && aModifiedContactServerSide.getNickName() != null && originalContact.getNickName() != null && !aModifiedContactServerSide.getNickName().equals(originalContact.getNickName())) 
					||
					(originalContact.getNickName() 			== null && aModifiedContactServerSide.getNickName() != null && aModifiedContactClientSide.getNickName() != null) 
					||
					(aModifiedContactClientSide.getNickName() 	== null && aModifiedContactServerSide.getNickName() != null && originalContact.getNickName() != null && !originalContact.getNickName().equals(aModifiedContactServerSide.getNickName()))
					||
					(aModifiedContactServerSide.getNickName() 	== null && aModifiedContactClientSide.getNickName() != null && originalContact.getNickName() != null && !originalContact.getNickName().equals(aModifiedContactClientSide.getNickName()))

			)
			{
				return "conflict";
			}else
				return "toBeUpdated";
		}
		// Birthday is compared as plain text, so two spellings of the same date count as different
		// unless they match ignoring case.
		if(!((localContact.birthday   == null && aModifiedContactServerSide.birthday   == null) || (localContact.birthday 	  != null && aModifiedContactServerSide.birthday   != null && localContact.birthday.equalsIgnoreCase(aModifiedContactServerSide.birthday))))
		{
			if	( 
					(aModifiedContactClientSide.birthday != null && aModifiedContactServerSide.getBirthday() != null && originalContact.getBirthday() != null && !aModifiedContactServerSide.getBirthday().equals(originalContact.getBirthday())) 
					||
					(originalContact.getBirthday() 			== null && aModifiedContactServerSide.getBirthday() != null && aModifiedContactClientSide.getBirthday() != null) 
					||
					(aModifiedContactClientSide.getBirthday() 	== null && aModifiedContactServerSide.getBirthday() != null && originalContact.getBirthday() != null && !originalContact.getBirthday().equals(aModifiedContactServerSide.getBirthday()))
					||
					(aModifiedContactServerSide.getBirthday() 	== null && aModifiedContactClientSide.getBirthday() != null && originalContact.getBirthday() != null && !originalContact.getBirthday().equals(aModifiedContactClientSide.getBirthday()))

			)
			{
				return "conflict";
			}else
				return "toBeUpdated";
		}
		if(!((localContact.note 	  == null && aModifiedContactServerSide.note 	   == null) || (localContact.note 		  != null && aModifiedContactServerSide.note 	   != null && localContact.note.equalsIgnoreCase(aModifiedContactServerSide.note))))
		{
			if	( 
					(aModifiedContactClientSide.note != null && aModifiedContactServerSide.getNote() != null && originalContact.getNote() != null && !aModifiedContactServerSide.getNote().equals(originalContact.getNote())) 
					||
					(originalContact.getNote() 			== null && aModifiedContactServerSide.getNote() != null && aModifiedContactClientSide.getNote() != null) 
					||
					(aModifiedContactClientSide.getNote() 	== null && aModifiedContactServerSide.getNote() != null && originalContact.getNote() != null && !originalContact.getNote().equals(aModifiedContactServerSide.getNote()))
					||
					(aModifiedContactServerSide.getNote() 	== null && aModifiedContactClientSide.getNote() != null && originalContact.getNote() != null && !originalContact.getNote().equals(aModifiedContactClientSide.getNote()))

			)
			{
				return "conflict";
			}else
				return "toBeUpdated";
		}
		// Photo hashes count as equal when their first 20 characters match ignoring case, so both
		// hashes must hold at least 20 characters or substring throws. The conflict tests below
		// still compare the full hashes case-sensitively.
		if(!((localContact.photoHash  == null && aModifiedContactServerSide.photoHash  == null) || (localContact.photoHash  != null && aModifiedContactServerSide.photoHash  != null && 
				localContact.photoHash.substring(0, 20).equalsIgnoreCase(aModifiedContactServerSide.photoHash.substring(0, 20)))))
		{
			if	( 
					(aModifiedContactClientSide.photoHash != null && aModifiedContactServerSide.getPhotoHash() != null && originalContact.getPhotoHash() != null && !aModifiedContactServerSide.getPhotoHash().equals(originalContact.getPhotoHash())) 
					||
					(originalContact.getPhotoHash() 			== null && aModifiedContactServerSide.getPhotoHash() != null && aModifiedContactClientSide.getPhotoHash() != null) 
					||
					(aModifiedContactClientSide.getPhotoHash() 	== null && aModifiedContactServerSide.getPhotoHash() != null && originalContact.getPhotoHash() != null && !originalContact.getPhotoHash().equals(aModifiedContactServerSide.getPhotoHash()))
					||
					(aModifiedContactServerSide.getPhotoHash() 	== null && aModifiedContactClientSide.getPhotoHash() != null && originalContact.getPhotoHash() != null && !originalContact.getPhotoHash().equals(aModifiedContactClientSide.getPhotoHash()))

			)
			{
				return "conflict";
			}else
				return "toBeUpdated";
		}
		// Reached only when all eight fields agree between local and server. A local photo hash
		// ending in "lost" still yields "toBeUpdated"; any other hash, or null, gives
		// "noConflict".
		if(localContact.getPhotoHash()!= null && localContact.photoHash.endsWith("lost"))
		{
			return "toBeUpdated";
		}else
		{
			return "noConflict";
		}
	}

	/**
	 * Returns true when the contacts provider holds at least one structured-name data row whose
	 * raw_contact_id equals contactIdClient, and false otherwise. The Context is needed only to
	 * reach its ContentResolver.
	 */
	public boolean isValidContact(Context mContext)
	{
		final ContentResolver cr = mContext.getContentResolver();
		Integer checkedContact = 0;
		Cursor phoneContactsCur = null;
		boolean returnValue = false;
		try {
			// Only RAW_CONTACT_ID is selected because just the row count is used. The id goes in
			// as a selection argument for the "?" placeholder rather than being concatenated into
			// the clause.
			phoneContactsCur = cr.query(ContactsContract.Data.CONTENT_URI,
					new String[] {ContactsContract.Data.RAW_CONTACT_ID},
					ContactsContract.Data.MIMETYPE+"='vnd.android.cursor.item/name' AND raw_contact_id = ?",
					new String[] {String.valueOf(this.contactIdClient)},
					null);

			checkedContact = phoneContactsCur.getCount();  

			if(phoneContactsCur != null && checkedContact > 0)
			{
				returnValue = true;
			}
		}finally
		{
			// Closing in finally releases the cursor even when getCount or the code after it
			// throws.
			if(phoneContactsCur != null)
			{
				phoneContactsCur.close();
			}
		}
		return returnValue;
	}
	
	/**
	 * Compares the eight scalar fields and then the five lists; contactIdClient, contactIdServer,
	 * photoId, src and syncState take no part. Each scalar pair matches when both are null, when
	 * both are set and equal ignoring case, or when one is "" and the other is null. So "MARIO"
	 * matches "mario" and "" matches null, but "" does not match " ". Photo hashes are compared on
	 * their first 20 characters only. The list helpers sort both contacts' lists in place, so
	 * calling equals reorders them.
	 */
	@Override
	public boolean equals(Object o)
	{
		Contact aContact = (Contact)o;

	
		return 
				((this.firstName == null && aContact.firstName  == null)  || (this.firstName  != null && aContact.firstName  != null && this.firstName.equalsIgnoreCase(aContact.firstName))   || ((this.firstName  != null && this.firstName.equals("")) && aContact.firstName  == null) ||(this.firstName  == null && aContact.firstName  != null && aContact.firstName.equals("")))
				&& 
				((this.lastName  == null && aContact.lastName   == null)  || (this.lastName   != null && aContact.lastName   != null && this.lastName.equalsIgnoreCase(aContact.lastName))     || ((this.lastName   != null && this.lastName.equals("")) && aContact.lastName   == null) ||(this.lastName   == null && aContact.lastName   != null && aContact.lastName.equals("")))
				&&
				((this.middleName== null && aContact.middleName == null)  || (this.middleName != null && aContact.middleName != null && this.middleName.equalsIgnoreCase(aContact.middleName)) || ((this.middleName != null && this.middleName.equals("")) && aContact.middleName == null) ||(this.middleName == null && aContact.middleName != null && aContact.middleName.equals("")))
				&&
				((this.prefix	 == null && aContact.prefix 	== null)  || (this.prefix	  != null && aContact.prefix	 != null && this.prefix.equalsIgnoreCase(aContact.prefix)) 	       || ((this.prefix 	!= null && this.prefix.equals("")) && aContact.prefix	   == null) ||(this.prefix 		== null && aContact.prefix 	   != null && aContact.prefix.equals("")))
				&&
				((this.nickName  == null && aContact.nickName   == null)  || (this.nickName   != null && aContact.nickName   != null && this.nickName.equalsIgnoreCase(aContact.nickName))     || ((this.nickName 	!= null && this.nickName.equals("")) && aContact.nickName   == null) ||(this.nickName   == null && aContact.nickName   != null && aContact.nickName.equals("")))
				&&
				((this.birthday  == null && aContact.birthday   == null)  || (this.birthday   != null && aContact.birthday   != null && this.birthday.equalsIgnoreCase(aContact.birthday))     || ((this.birthday 	!= null && this.birthday.equals("")) && aContact.birthday   == null) ||(this.birthday   == null && aContact.birthday   != null && aContact.birthday.equals("")))
				&&
				((this.note 	 == null && aContact.note 		== null)  || (this.note		  != null && aContact.note       != null && this.note.equalsIgnoreCase(aContact.note))             || ((this.note 	!= null && this.note.equals("")) && aContact.note       == null) ||(this.note  		  == null && aContact.note       != null && aContact.note.equals("")))
				&&
				((this.photoHash == null && aContact.photoHash  == null)  || (this.photoHash  != null && aContact.photoHash  != null && this.photoHash.substring(0, 20).equalsIgnoreCase(aContact.photoHash.substring(0, 20))) || ((this.photoHash != null && this.photoHash.equals("")) && aContact.photoHash == null) ||(this.photoHash == null && aContact.photoHash != null && aContact.photoHash.equals("")))
				&&
				checkPhones(this.phones, aContact.phones)
				&&
				checkEmails(this.emails, aContact.emails)
				&&
				checkUrls(this.urls, aContact.urls)
				&&
				checkOrganizations(this.organizations, aContact.organizations)
				&&
				checkAddresses(this.addresses, aContact.addresses)
				;
	}
	
	/**
	 * Null and empty lists count as equal, and so do two nulls. A null list against a non-empty
	 * one does not. Lists of equal size are sorted by ContactPhone's natural order and compared
	 * element by element with equals. For example, [B, A] against [A, B] becomes [A, B] on both
	 * sides and matches.
	 */
	private boolean checkPhones(ArrayList<ContactPhone> thisPhones, ArrayList<ContactPhone> aContactPhones)
	{
		if(thisPhones == null && aContactPhones == null)
		{
			return true;
		}else 
			if(thisPhones == null && aContactPhones != null && aContactPhones.size() == 0)
			{
				return true;
			}
			else	
				if(aContactPhones == null && thisPhones != null && thisPhones.size() == 0)
				{
					return true;
				}else
					if((thisPhones != null && aContactPhones == null) || (thisPhones == null && aContactPhones != null))
					{
						return false;
					}
		
		// Only reached with both lists non-null, since every case with a null list has returned
		// above. Different sizes give false before any sorting happens.
		if(thisPhones.size() == aContactPhones.size())
		{
			// Sorting changes the lists passed in, which are the lists the two contacts hold;
			// index-wise pairing depends on both being in the same order.
			Collections.sort(thisPhones);
			Collections.sort(aContactPhones);
			for(int i = 0; i < thisPhones.size(); i++)
			{
				if(!thisPhones.get(i).equals(aContactPhones.get(i)))
				{
					return false;
				}
			}
		}
		else
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Same null, empty and size rules as checkPhones, using ContactEmail's natural order for
	 * sorting and its equals for each pair.
	 */
	private boolean checkEmails(ArrayList<ContactEmail> thisEmails, ArrayList<ContactEmail> aContactEmails)
	{
		if(thisEmails == null && aContactEmails == null)
		{
			return true;
		}else 
			if(thisEmails == null && aContactEmails != null && aContactEmails.size() == 0)
			{
				return true;
			}
			else	
				if(aContactEmails == null && thisEmails != null && thisEmails.size() == 0)
				{
					return true;
				}else
					if((thisEmails != null && aContactEmails == null) || (thisEmails == null && aContactEmails != null))
					{
						return false;
					}
		if(thisEmails.size() == aContactEmails.size())
		{
			Collections.sort(thisEmails);
			Collections.sort(aContactEmails);
			for(int i = 0; i < thisEmails.size(); i++)
			{
				if(!thisEmails.get(i).equals(aContactEmails.get(i)))
				{
					return false;
				}
			}
		}
		else
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Same null, empty and size rules as checkPhones, using ContactUrl's natural order for sorting
	 * and its equals for each pair.
	 */
	private boolean checkUrls(ArrayList<ContactUrl> thisUrls, ArrayList<ContactUrl> aContactUrls)
	{
		if(thisUrls == null && aContactUrls == null)
		{
			return true;
		}else 
			if(thisUrls == null && aContactUrls != null && aContactUrls.size() == 0)
			{
				return true;
			}
			else	
				if(aContactUrls == null && thisUrls != null && thisUrls.size() == 0)
				{
					return true;
				}else
					if((thisUrls != null && aContactUrls == null) || (thisUrls == null && aContactUrls != null))
					{
						return false;
					}
		if(thisUrls.size() == aContactUrls.size())
		{
			Collections.sort(thisUrls);
			Collections.sort(aContactUrls);
			for(int i = 0; i < thisUrls.size(); i++)
			{
				if(!thisUrls.get(i).equals(aContactUrls.get(i)))
				{
					return false;
				}
			}
		}
		else
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Same null, empty and size rules as checkPhones, but each sorted pair is compared with
	 * ContactOrganization.checkIfOrganizationIsEqual instead of equals.
	 */
	private boolean checkOrganizations(ArrayList<ContactOrganization> thisOrganizations, ArrayList<ContactOrganization> aContactOrganizations)
	{
		if(thisOrganizations == null && aContactOrganizations == null)
		{
			return true;
		}else 
			if(thisOrganizations == null && aContactOrganizations != null && aContactOrganizations.size() == 0)
			{
				return true;
			}
			else	
				if(aContactOrganizations == null && thisOrganizations != null && thisOrganizations.size() == 0)
				{
					return true;
				}else
					if((thisOrganizations != null && aContactOrganizations == null) || (thisOrganizations == null && aContactOrganizations != null))
					{
						return false;
					}
		
		if(thisOrganizations.size() == aContactOrganizations.size())
		{
			Collections.sort(thisOrganizations);
			Collections.sort(aContactOrganizations);
			for(int i = 0; i < thisOrganizations.size(); i++)
			{
				if(!ContactOrganization.checkIfOrganizationIsEqual(thisOrganizations.get(i), aContactOrganizations.get(i)))
				{
					return false;
				}
			}
		}
		else
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Same null, empty and size rules as checkPhones, with each pair compared by
	 * ContactAddress.checkIfAddressesAreEqual. Sorting uses ContactAddress.compareTo, which orders
	 * by street only. Because Collections.sort is stable, addresses with the same street keep
	 * their existing relative order.
	 */
	private boolean checkAddresses(ArrayList<ContactAddress> thisAddresses, ArrayList<ContactAddress> aContactAddresses)
	{
		if(thisAddresses == null && aContactAddresses == null)
		{
			return true;
		}else 
			if(thisAddresses == null && aContactAddresses != null && aContactAddresses.size() == 0)
			{
				return true;
			}
			else	
				if(aContactAddresses == null && thisAddresses != null && thisAddresses.size() == 0)
				{
					return true;
				}else
					if(thisAddresses != null && aContactAddresses == null || thisAddresses == null && aContactAddresses != null)
					{
						return false;
					}
		if(thisAddresses.size() == aContactAddresses.size())
		{
			Collections.sort(thisAddresses);
			Collections.sort(aContactAddresses);
			for(int i = 0; i < thisAddresses.size(); i++)
			{
				if(!ContactAddress.checkIfAddressesAreEqual(thisAddresses.get(i), aContactAddresses.get(i)))
				{
					return false;
				}
			}
		}
		else
		{
			return false;
		}
		return true;
	}
}
