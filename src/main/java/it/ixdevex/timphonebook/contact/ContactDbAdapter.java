/*
 * Stores and reads a local copy of the phonebook in SQLite. A main contacts_phonestorage table
 * holds single-value fields, and child tables of phones, emails, addresses, organizations and urls
 * are keyed by CONTACT_ID; there are also SIM entries, groups with their links, and a
 * contactsState table of per-contact sync states. Callers first run one of the open methods, which
 * set the shared database field the other methods use, and call close afterwards. Bulk restores
 * wipe the tables and refill them through reused prepared statements inside nested transactions,
 * while the remaining methods flag rows through TO_EXPORT and IS_CONFLICT and read them back as id
 * lists or as open cursors the caller must close. Most methods catch and print their own
 * exceptions and return an empty list, null or false; the Maps inserts, insertContactIntoDb,
 * restoreLocalDbMaps, fetchContactAddresses, cleanSyncTempTable and deleteDb let them reach the
 * caller.
 */
package it.ixdevex.timphonebook.contact;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timphonebook.contact.objects.Contact;
import it.ixdevex.timphonebook.contact.objects.ContactAddress;
import it.ixdevex.timphonebook.contact.objects.ContactEmail;
import it.ixdevex.timphonebook.contact.objects.ContactOrganization;
import it.ixdevex.timphonebook.contact.objects.ContactPhone;
import it.ixdevex.timphonebook.contact.objects.ContactUrl;

import java.util.ArrayList;
import java.util.Map;

/**
 * One instance holds one helper and one connection at a time: each open call builds a fresh helper
 * and overwrites both fields, so close() reaches only the most recently opened connection.
 */
public class ContactDbAdapter {
	
	/**
	 * Assigned by every open method; deleteDb dereferences it without a catch, so that method
	 * throws until an open method has run.
	 */
	private ContactDatabaseHelper dbHelper;
	// SQL DB reference
	private SQLiteDatabase database;
	// Contacts context
	private Context context;
	
	/**
	 * Constructor for the adapter.
	 * @param ctx
	 */
	public ContactDbAdapter(Context ctx) {
		// The context is kept both for building the helper in the open methods and for the native
		// photo-hash fallback in fetchPhotoHashOfContact.
		this.context = ctx;
	}

	/**
	 * Tests only that a connection object was ever assigned. Unlike isDbOpen, it stays true after
	 * close(), and it stays false when every open attempt failed.
	 */
	public boolean checkDataBase(){
		return this.database != null;
	}
	
	/**
	 * Open the database with writing permission
	 * @return
	 */
	public ContactDbAdapter open() {
		// Errors from creating the helper or opening the file are only printed. A failed open
		// therefore leaves database as it was, which is null on first use, so callers check
		// isDbOpen before relying on it. Returning this allows new ContactDbAdapter(ctx).open() in
		// one expression.
		try {
			dbHelper = new ContactDatabaseHelper(context);
			//open database for writing
			database = dbHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
	
	/**
	 * Open the database not in CASCADE mode with writing permission
	 * this will be useful for insert and update dataset.
	 * @return
	 */
	public ContactDbAdapter openNotInCascadeMode() {
		try {
			dbHelper = new ContactDatabaseHelper(context);
			//open database for writing
			database = dbHelper.getWritableDatabase();

			// turn off foreign key constraints
			if(!database.isReadOnly()){
				database.execSQL("PRAGMA foreign_keys = OFF;");
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
	
	/**
	 * Open the database without writing permission
	 * this will be useful for searches.
	 * @return
	 */
	public ContactDbAdapter openReadOnly() {
		try {
			dbHelper = new ContactDatabaseHelper(context);
			// Android's getReadableDatabase normally returns the same writable database as
			// getWritableDatabase and falls back to read-only only when the file can't be opened
			// for writing, so the connection kept here usually still accepts writes.
			database = dbHelper.getReadableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
	 
	/**
	 * Close the database
	 */
	public void close() {
		// Only the connection is closed, not the helper. If no open method ever set database, the
		// NullPointerException is printed and nothing else happens; after a normal close the field
		// still refers to the closed object.
		try {
			database.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// ------- public methods for retrieving and storing data from database ------- //
	
	/**
	 * Check if the database is opened
	 * @return true if the database is open
	 */
	public boolean isDbOpen() {
		// Both checks are needed: database is null when no open succeeded, and non-null but closed
		// after close().
		if (database != null && database.isOpen()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Replaces all local phonebook data except contactsState with the given lists, inside one
	 * outer transaction. Each insert helper then opens its own nested transaction for its list,
	 * and a null or empty list is skipped by its helper, so that table stays empty after the wipe.
	 */
	public void restoreLocalDb(ArrayList<Contact> contacts,
			ArrayList<Map<String, String>> simContacts,
			ArrayList<ContactPhone> phone_numbers,
			ArrayList<ContactEmail> email_addresses,
			ArrayList<ContactAddress> addresses,
			ArrayList<ContactOrganization> organizations,
			ArrayList<ContactUrl> urls,
			ArrayList<Map<String, String>> contactsOfGroup, ArrayList<Map<String, String>> groups) {
		
		try {

			// Android nests transactions. An inner helper that catches an error ends its
			// transaction without marking it successful, and the outer endTransaction then rolls
			// back the whole restore, deletes included, even though setTransactionSuccessful below
			// still runs.
			database.beginTransaction();

			// start fresh
			database.delete("contacts_phonestorage", null, null);
			database.delete("contacts_simstorage", null, null);
			database.delete("phone_numbers", null, null);
			database.delete("organizations", null, null);
			database.delete("emails", null, null);
			database.delete("urls", null, null);
			database.delete("addresses", null, null);
			database.delete("contacts_groups", null, null);
			database.delete("groups", null, null);

			
		    // At this point every phonebook table is empty, so no child row keyed by an old
		    // CONTACT_ID survives the restore; contactsState was not cleared.
		    Utils.logPB( "Start restore single value table");
			// Order of inserts: contacts, SIM entries, the five multi-value tables, group links,
			// then groups. Each call opens and closes its own inner transaction.
			insertContacts(contacts); // insert contacts phonestorage
			Utils.logPB( "Finish restore single value table");
			insertSIMContacts(simContacts); // contacts SIM storage
			insertPhoneNumbers(phone_numbers); // insert phone_numbers
			insertEmails(email_addresses); // insert emails
			insertAddresses(addresses); // insert addresses
			insertOrganization(organizations); // organizations phonestorage
			insertUrls(urls); // insert urls
			insertContactGroupRelationship(contactsOfGroup); // insert contacts_groups
			insertGroups(groups); // insert groups
			
			database.setTransactionSuccessful();
		
		} catch (Exception e) {
			// An exception from one of the deletes skips every remaining step. The finally block
			// still ends the transaction, and it rolls back because setTransactionSuccessful was
			// never reached.
			e.printStackTrace();
		} finally {
			// end transaction, writing results to disk
			database.endTransaction();
		}

	}

	/**
	 * General function. Insert into the contacts_phonestorage table all the
	 * single value data.
	 * 
	 * @param contacts
	 *            , the list of contacts without multi-value data.
	 */
	public void insertContacts(ArrayList<Contact> contacts) {

		// Null and empty lists return before a statement is compiled or a transaction is begun.
		if (contacts == null || contacts.size() <= 0) {
			return;
		}
		String sql;
		SQLiteStatement insert;
		try {
			// Twelve placeholders bound by position: 1 to 10 are the contact's string fields in
			// the column order listed, 11 is TO_EXPORT and 12 is IS_CONFLICT.
			sql = "INSERT INTO contacts_phonestorage ( CONTACT_ID, SERVER_CONTACT_ID, FIRST_NAME, LAST_NAME, MIDDLE_NAME, PREFIX, NICKNAME, BIRTHDAY, NOTE, THUMB_ID, TO_EXPORT, IS_CONFLICT) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
			insert = database.compileStatement(sql);
			// The whole list is written under one transaction. When called from restoreLocalDb
			// this becomes a nested transaction whose failure also undoes the outer restore.
			database.beginTransaction();
			for (Contact aContact : contacts) {

				// Each nullable string is bound as SQL NULL when missing, because
				// SQLiteStatement.bindString rejects a null value.
				if (aContact.getContactIdClient() != null) {
					insert.bindString(1, aContact.getContactIdClient());
				} else {
					insert.bindNull(1);
				}

				if (aContact.getContactIdServer() != null) {
					insert.bindString(2, aContact.getContactIdServer());
				} else {
					insert.bindNull(2);
				}

				if (aContact.getFirstName() != null) {
					insert.bindString(3, aContact.getFirstName());
				} else {
					insert.bindNull(3);
				}

				if (aContact.getLastName() != null) {
					insert.bindString(4, aContact.getLastName());
				} else {
					insert.bindNull(4);
				}

				if (aContact.getMiddleName() != null) {
					insert.bindString(5, aContact.getMiddleName());
				} else {
					insert.bindNull(5);
				}

				if (aContact.getPrefix() != null) {
					insert.bindString(6, aContact.getPrefix());
				} else {
					insert.bindNull(6);
				}

				if (aContact.getNickName() != null) {
					insert.bindString(7, aContact.getNickName());
				} else {
					insert.bindNull(7);
				}

				if (aContact.getBirthday() != null) {
					insert.bindString(8, aContact.getBirthday());
				} else {
					insert.bindNull(8);
				}

				if (aContact.getNote() != null) {
					insert.bindString(9, aContact.getNote());
				} else {
					insert.bindNull(9);
				}

				if (aContact.getPhotoHash() != null) {
					insert.bindString(10, aContact.getPhotoHash());
				} else {
					insert.bindNull(10);
				}

				// export state from the contact, not a conflict
				insert.bindLong(11, aContact.getSyncState());
				// TO_EXPORT takes the contact's sync state as given, whereas insertContactsMaps
				// writes 0. IS_CONFLICT is always 0 here, so these rows pass every IS_CONFLICT !=
				// 1 filter in the fetch methods.
				insert.bindLong(12, (long) 0);
				
				
				//insert into the databases.
				insert.executeInsert();
				// clean the insert sqlite
				insert.clearBindings();
			}

			// Reached only when every row went in. Any exception makes the finally block end the
			// transaction unmarked, discarding all rows of this call.
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}

	}

	/**
	 * Inserts SIM entries given as maps: "clt-id" goes to CONTACT_ID, "name" to NOME, "number" to
	 * VALUE and "toExport" to TO_EXPORT.
	 */
	public void insertSIMContacts(ArrayList<Map<String, String>> simContacts) {
		

		if (simContacts == null || simContacts.size() <= 0) {
			return;
		}
		
		
		try {
				database.beginTransaction();
				
				String sql = "INSERT INTO contacts_simstorage ( CONTACT_ID, NOME, VALUE, TO_EXPORT) VALUES (?,?,?,?)";
				
				SQLiteStatement insert = database.compileStatement(sql);

				// No clearBindings is needed in this loop, because all four positions are bound
				// again on every pass and nothing from the previous map carries over.
				for (Map<String, String> map : simContacts) {
					
					
					// CONTACT_ID has no null branch. A map without "clt-id" makes bindString
					// throw, the catch prints it, and no row of this list is kept.
					insert.bindString(1, map.get("clt-id"));

					if (map.get("name") != null) {
						insert.bindString(2, map.get("name"));
					} else {
						insert.bindNull(2);
					}

					if (map.get("number") != null) {
						insert.bindString(3, map.get("number"));
					} else {
						insert.bindNull(3);
					}

					if (map.get("toExport") != null) {
						// toExport arrives as a string and is parsed here, so "1" binds the number
						// 1. A non-numeric value throws NumberFormatException, with the same
						// whole-list rollback.
						insert.bindLong(4, new Long(map.get("toExport")));
					} else {
						insert.bindNull(4);
					}
					
					//insert into the databases.
					insert.executeInsert();


				}

				database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			database.endTransaction();
		}

	}

	/**
	 * Inserts phones with CONTACT_ID taken from each item's own client contact id. IS_CONFLICT is
	 * not bound, so it gets whatever default the table defines.
	 */
	public void insertPhoneNumbers(ArrayList<ContactPhone> phone_numbers) {
		if (phone_numbers == null || phone_numbers.size() <= 0) {
			return;
		}
		String sql;
		SQLiteStatement insert;
		try {
			
			database.beginTransaction();
			
			sql = "INSERT INTO phone_numbers ( CONTACT_ID, VALUE, TYPE, LABEL) VALUES (?,?,?,?)";
			
			insert = database.compileStatement(sql);

			for (ContactPhone aPhone : phone_numbers) {

				// bindString rejects null, so a phone without a client contact id aborts the batch
				// and the transaction ends without commit.
				insert.bindString(1, aPhone.getClientContactId());

				if (aPhone.getValue() != null) {
					insert.bindString(2, aPhone.getValue());
				} else {
					insert.bindNull(2);
				}

				// TYPE comes from a primitive getter, so it is always bound as a number and never
				// NULL.
				insert.bindLong(3, aPhone.getType());

				if (aPhone.getLabel() != null) {
					insert.bindString(4, aPhone.getLabel());
				} else {
					insert.bindNull(4);
				}
				
				insert.executeInsert();
			}
			
			database.setTransactionSuccessful();
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}

	}

	/**
	 * Same pattern as insertPhoneNumbers for organizations: the name goes to NOME and the title to
	 * TITLE, and a null client contact id aborts the whole list.
	 */
	public void insertOrganization(
			ArrayList<ContactOrganization> organizations) {
		String sql;
		SQLiteStatement insert;
		if (organizations == null || organizations.size() <= 0) {
			return;
		}
		try {
			database.beginTransaction();
			sql = "INSERT INTO organizations ( CONTACT_ID, NOME, TITLE) VALUES (?,?,?)";
			
			insert = database.compileStatement(sql);

			for (ContactOrganization aOrganization : organizations) {

				insert.bindString(1, aOrganization.getClientContactId());

				if (aOrganization.getName() != null) {
					insert.bindString(2, aOrganization.getName());
				} else {
					insert.bindNull(2);
				}

				if (aOrganization.getTitle() != null) {
					insert.bindString(3, aOrganization.getTitle());
				} else {
					insert.bindNull(3);
				}
				
				insert.executeInsert();
			}

			database.setTransactionSuccessful();
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Emails use the same four columns as phones and urls: CONTACT_ID, VALUE, numeric TYPE and
	 * LABEL. IS_CONFLICT is again left to the table default.
	 */
	public void insertEmails(ArrayList<ContactEmail> email_addresses) {
		
		String sql;
		SQLiteStatement insert;
		if (email_addresses == null || email_addresses.size() <= 0) {
			return;
		}
		
		try {
			database.beginTransaction();
			sql = "INSERT INTO emails ( CONTACT_ID, VALUE, TYPE, LABEL) VALUES (?,?,?,?)";
			
			insert = database.compileStatement(sql);

			for (ContactEmail aEmail : email_addresses) {

				insert.bindString(1, aEmail.getClientContactId());

				if (aEmail.getValue() != null) {
					insert.bindString(2, aEmail.getValue());
				} else {
					insert.bindNull(2);
				}

				insert.bindLong(3, aEmail.getType());

				if (aEmail.getLabel() != null) {
					insert.bindString(4, aEmail.getLabel());
				} else {
					insert.bindNull(4);
				}
				insert.executeInsert();
			}
			
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}

	}

	/**
	 * Same four-column insert for urls, one transaction per list, and the whole list is dropped on
	 * the first failing row.
	 */
	public void insertUrls(ArrayList<ContactUrl> urls) {
		
		String sql;
		SQLiteStatement insert;
		
		if (urls == null || urls.size() <= 0) {
			return;
		}

		try {
			database.beginTransaction();

			sql = "INSERT INTO urls ( CONTACT_ID, VALUE, TYPE, LABEL) VALUES (?,?,?,?)";
			
			insert = database.compileStatement(sql);

			for (ContactUrl aUrl : urls) {

				insert.bindString(1, aUrl.getClientContactId());

				if (aUrl.getValue() != null) {
					insert.bindString(2, aUrl.getValue());
				} else {
					insert.bindNull(2);
				}

				insert.bindLong(3, aUrl.getType());

				if (aUrl.getLabel() != null) {
					insert.bindString(4, aUrl.getLabel());
				} else {
					insert.bindNull(4);
				}
				insert.executeInsert();
			}

			database.setTransactionSuccessful();
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}

	}

	/**
	 * Address TYPE is always bound as a number, while the label and the five text parts fall back
	 * to NULL when missing.
	 */
	public void insertAddresses(ArrayList<ContactAddress> addresses) {
		
		String sql;
		SQLiteStatement insert;
		
		if (addresses == null || addresses.size() <= 0) {
			return;
		}

		try {
			database.beginTransaction();
			sql = "INSERT INTO addresses ( CONTACT_ID, TYPE, LABEL, STREET, CITY, STATE, COUNTRY, POSTCODE) VALUES (?,?,?,?,?,?,?,?)";
			
			insert = database.compileStatement(sql);

			for (ContactAddress aAdress : addresses) {

				insert.bindString(1, aAdress.getClientContactId());

				insert.bindLong(2, aAdress.getType());

				if (aAdress.getLabel() != null) {
					insert.bindString(3, aAdress.getLabel());
				} else {
					insert.bindNull(3);
				}

				if (aAdress.getStreet() != null) {
					insert.bindString(4, aAdress.getStreet());
				} else {
					insert.bindNull(4);
				}

				if (aAdress.getCity() != null) {
					insert.bindString(5, aAdress.getCity());
				} else {
					insert.bindNull(5);
				}

				// The region value is stored in the column named STATE.
				if (aAdress.getRegion() != null) {
					insert.bindString(6, aAdress.getRegion());
				} else {
					insert.bindNull(6);
				}

				if (aAdress.getCountry() != null) {
					insert.bindString(7, aAdress.getCountry());
				} else {
					insert.bindNull(7);
				}

				if (aAdress.getPostcode() != null) {
					insert.bindString(8, aAdress.getPostcode());
				} else {
					insert.bindNull(8);
				}
				insert.executeInsert();
			}
			
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}

	}

	/**
	 * Links contacts to groups from maps keyed "id_contact" (to CONTACT_ID) and "id" (to
	 * GROUP_ID). Both keys are required: a missing one makes bindString throw and drops the whole
	 * list.
	 */
	public void insertContactGroupRelationship(
			ArrayList<Map<String, String>> contactsOfGroup) {
		
		String sql;
		SQLiteStatement insert;
		
		if (contactsOfGroup == null || contactsOfGroup.size() == 0) {
			return;
		}

		try {
			database.beginTransaction();
			sql = "INSERT INTO contacts_groups ( CONTACT_ID, GROUP_ID) VALUES (?,?)";
			
			insert = database.compileStatement(sql);

			for (Map<String, String> map : contactsOfGroup) {
				
				insert.bindString(1, map.get("id_contact"));
				insert.bindString(2, map.get("id"));
				// execute() runs the insert without returning the new rowid, which nothing here
				// needs.
				insert.execute();
			}
			
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}

	}

	/**
	 * Groups arrive as maps keyed "id" and "name". The "id" key lands in GROUP_ID both here and in
	 * the relationship maps, so a group and its links match on that value.
	 */
	public void insertGroups(ArrayList<Map<String, String>> groups) {
		
		String sql;
		SQLiteStatement insert;
		
		if (groups == null || groups.size() == 0) {
			return;
		}

		try {
			database.beginTransaction();
			sql = "INSERT INTO groups ( GROUP_ID, GROUP_NAME) VALUES (?,?)";
			
			insert = database.compileStatement(sql);

			for (Map<String, String> map : groups) {
				
				insert.bindString(1, map.get("id"));
				insert.bindString(2, map.get("name"));
				insert.execute();				
				
			}
			
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}

	}

	/**
	 * Writes server ids for contacts identified by client id, one UPDATE per map, all in one
	 * transaction. Example: {"clt-id": "c7", "srv-id": "s42"} sets SERVER_CONTACT_ID to s42 on
	 * every row whose CONTACT_ID is c7, conflict rows included. A null mappings list throws inside
	 * the try and is only printed.
	 */
	public void updateServerContactId(ArrayList<Map<String, String>> mappings) {

		String sql;
		SQLiteStatement update;
		
		try {
			database.beginTransaction();

			sql = "UPDATE contacts_phonestorage SET SERVER_CONTACT_ID =?  WHERE CONTACT_ID =? ";
			
			update = database.compileStatement(sql);

			for (Map<String, String> map : mappings) {
				//bind, server_id first index
				if (map.get("srv-id") != null) {
					update.bindString(1, map.get("srv-id"));
				} else {
					// A missing "srv-id" sets SERVER_CONTACT_ID to NULL for that contact.
					update.bindNull(1);
				}
				//client id second index
				if (map.get("clt-id") != null) {
					update.bindString(2, map.get("clt-id"));
				} else {
					// With a NULL client id, WHERE CONTACT_ID = NULL is never true in SQL, so that
					// map updates nothing.
					update.bindNull(2);
				}
				
				update.execute();

			}
			database.setTransactionSuccessful();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}

	}
	
	
	/**
	 * Delete the non-conflict rows of a contact from all the local tables,
	 * given the phonebook client id.
	 * @param clientId
	 * @return true if the last delete removed at least one row
	 */
	public boolean deleteContact(String clientId) {

		// ret is reassigned by each delete, so only the count from contacts_groups reaches the
		// result. Example: a contact with rows in contacts_phonestorage and phone_numbers but no
		// group link ends with ret 0 and returns false.
		int ret = 0;
		try {
			// Each table is filtered on IS_CONFLICT != 1, so the conflict copies written by
			// insertContactIntoDb with isConflict 1 survive; deleteContactConflict removes those.
			// Rows whose IS_CONFLICT is NULL also survive, because a comparison with NULL is never
			// true in SQL.
			ret = this.database.delete("contacts_phonestorage",
					"CONTACT_ID=? AND IS_CONFLICT !=? ", new String[] { clientId, "1" });
			
			ret = this.database.delete("contacts_simstorage",
					"CONTACT_ID=? AND IS_CONFLICT !=? ",
					new String[] { clientId, "1" });

			ret = this.database.delete("phone_numbers",
					"CONTACT_ID=? AND IS_CONFLICT !=? ",
					new String[] { clientId, "1" });

			ret = this.database.delete("organizations",
					"CONTACT_ID=? AND IS_CONFLICT !=? ",
					new String[] { clientId, "1" });

			ret = this.database.delete("emails",
					"CONTACT_ID=? AND IS_CONFLICT !=? ",
					new String[] { clientId, "1" });

			ret = this.database.delete("urls",
					"CONTACT_ID=? AND IS_CONFLICT !=? ",
					new String[] { clientId, "1" });

			ret = this.database.delete("addresses",
					"CONTACT_ID=? AND IS_CONFLICT !=? ",
					new String[] { clientId, "1" });

			ret = this.database.delete("contacts_groups",
					"CONTACT_ID=? AND IS_CONFLICT !=? ",
					new String[] { clientId, "1" });

			// No transaction wraps these deletes. An exception stops the remaining ones, and the
			// statements already run stay applied.
			return ret > 0;
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret > 0;
		
	}
	
	/**
	 * Removes the conflict copies (IS_CONFLICT = 1) of one contact from the main and child tables,
	 * leaving its normal rows; contacts_groups is not touched. The deletes run one by one, so an
	 * error midway keeps the ones already done.
	 */
	public void deleteContactConflict(String clientId) {
		
		try {
			
			this.database.delete("contacts_phonestorage",
					"CONTACT_ID =? AND IS_CONFLICT =? ", new String[] { clientId, "1" });
			
			this.database.delete("contacts_simstorage",
					"CONTACT_ID =? AND IS_CONFLICT =? ", new String[] { clientId, "1" });
			
			this.database.delete("phone_numbers",
					"CONTACT_ID =? AND IS_CONFLICT =? ", new String[] { clientId, "1" });
			
			this.database.delete("organizations",
					"CONTACT_ID =? AND IS_CONFLICT =? ", new String[] { clientId, "1" });
			
			this.database.delete("urls",
					"CONTACT_ID =? AND IS_CONFLICT =? ", new String[] { clientId, "1" });
			
			this.database.delete("addresses",
					"CONTACT_ID =? AND IS_CONFLICT =? ", new String[] { clientId, "1" });
			
			this.database.delete("emails",
					"CONTACT_ID =? AND IS_CONFLICT =? ", new String[] { clientId, "1" });
			
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Deletes every row of a contact by server id, with no IS_CONFLICT filter in any table.
	 */
	public boolean deleteContactWithServerId(String serverId) {

		int ret = 0;
		try {
			
			// The client id must be looked up before the main row is deleted, because
			// fetchClientIdByServerId reads it from that row and only finds a non-conflict one.
			// The main table is then matched on SERVER_CONTACT_ID and the other tables on this
			// client id, so child rows of conflict copies sharing that client id go as well.
			String clientId = fetchClientIdByServerId(serverId);
			
			ret = this.database.delete("contacts_phonestorage",
					"SERVER_CONTACT_ID=?",
					new String[] { serverId });

			ret = this.database.delete("contacts_simstorage",
					"CONTACT_ID=?",
					new String[] { clientId });

			ret = this.database.delete("phone_numbers",
					"CONTACT_ID=?",
					new String[] { clientId });

			ret = this.database.delete("organizations",
					"CONTACT_ID=?",
					new String[] { clientId });

			ret = this.database.delete("emails",
					"CONTACT_ID=?",
					new String[] { clientId });

			ret = this.database.delete("urls",
					"CONTACT_ID=?",
					new String[] { clientId });

			ret = this.database.delete("addresses",
					"CONTACT_ID=?",
					new String[] { clientId });

			ret = this.database.delete("contacts_groups",
					"CONTACT_ID=?",
					new String[] { clientId });

			// As in deleteContact, the result reflects only the final contacts_groups delete.
			return ret > 0;
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret > 0;
		
	}

	/**
	 * Fetch all contact ids from the temp sync table.
	 * @return
	 */
	public ArrayList<String> fetchAllContactsFromTempSyncTable() {
		
		// Reads CONTACT_ID values from contactsState, the table filled by
		// setSynchStateTableContact, with duplicates removed by the distinct flag.
		ArrayList<String> idsArrayList = new ArrayList<String>();
		Cursor cursorOfIds = null;
		try {
			//open the tables of contacts
			
			cursorOfIds = this.database.query(true,
					"contactsState", new String[] { "CONTACT_ID" }, //just the id of the contact.
					null, null, null, null, null, null);

			// keep track of the key
			while (cursorOfIds.moveToNext()) {
				
				// getColumnIndex is looked up again on every row; the cursor holds only the one
				// column.
				String id = cursorOfIds.getString(cursorOfIds
						.getColumnIndex("CONTACT_ID"));
				idsArrayList.add(id);

			}
			return idsArrayList;
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The cursor is closed on both the normal and the error path; the returned list does
			// not depend on it.
			if (cursorOfIds != null) {
				cursorOfIds.close();
			}
		}
		// On error this returns the ids gathered so far, possibly none, rather than null, unlike
		// fetchAllContactIdsToExport.
		return idsArrayList;

	}
	
   /**
    * Fetch all contact ids from the temp sync table which aren't deleted.
    * @return
    */
	public ArrayList<String> fetchAllContactsFromTempSyncTableNoDeleted() {
		
		// Same as fetchAllContactsFromTempSyncTable but keeps only rows whose SYNC_STATE differs
		// from 3. A NULL SYNC_STATE is dropped too, because SYNC_STATE != 3 is not true for NULL.
		ArrayList<String> idsArrayList = new ArrayList<String>();
		Cursor cursorOfIds = null;
		try {

			//open the tables of contacts
			cursorOfIds = this.database.query(true, "contactsState",
					new String[] { "CONTACT_ID" },
					"SYNC_STATE !=?", new String[] { "3" }, null, null, null, null);

			// keep track of the key
			while (cursorOfIds.moveToNext()) {
				String id = cursorOfIds.getString(cursorOfIds.getColumnIndex("CONTACT_ID"));

				idsArrayList.add(id);

			}
			return idsArrayList;
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursorOfIds != null) {
				cursorOfIds.close();
			}
		}	
		return idsArrayList;

	}
	
	/**
	 * Fetch all ids of the deleted contacts into the temp sync table
	 * @return
	 */
	public ArrayList<String> fetchAllContactsFromTempSyncTableDeleted() {
		
		//try to retrieve
		ArrayList<String> idsArrayList = new ArrayList<String>();
		// Together with the previous method this splits contactsState on SYNC_STATE = 3, for rows
		// whose state is not NULL.
		Cursor cursorOfIds = null;
		try {
			
			//open the table
			cursorOfIds = this.database.query(true,
					"contactsState",
					new String[] { "CONTACT_ID" },
					"SYNC_STATE =?",
					new String[] {"3"}, null, null, null, null);

			// keep track of the key
			while (cursorOfIds.moveToNext()) {
				String id = cursorOfIds.getString(cursorOfIds
						.getColumnIndex("CONTACT_ID"));
				idsArrayList.add(id);

			}
			return idsArrayList;
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursorOfIds != null) {
				cursorOfIds.close();

			}
		}

		return idsArrayList;

	}


	/**
	 * Return a cursor pointing to all the contacts
	 * 
	 * @return Cursor over all contacts
	 */
	public Cursor fetchAllContacts() {
		// Returns an open cursor over all non-conflict contacts that the caller must close; null
		// comes back only when the query threw.
		try {
			return this.database.query(true, "contacts_phonestorage", null,
					"IS_CONFLICT !=? ",
					new String[] { "1" }, null, null, null, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Return a cursor pointing to all the contacts with to_export = 0
	 * 
	 * @return Cursor over all contacts
	 */
	public Cursor fetchAllContactsNotExport() {

		try {
			// Selects rows with TO_EXPORT 0, the value insertContactsMaps and insertContactIntoDb
			// write. getTotalContacts counts this cursor.
			return this.database.query(true, "contacts_phonestorage", null,
					"IS_CONFLICT !=? AND TO_EXPORT =?",
					new String[] { "1", "0" }, null, null, null, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * get all IDs from the db
	 * 
	 * @return Cursor over all contacts
	 */
	public Cursor fetchContactsIds() {

		try {
			// The only cursor here with an ORDER BY: ids come sorted ascending by CONTACT_ID, with
			// duplicates removed by the distinct flag.
			return this.database.query(true, "contacts_phonestorage",
					new String[] { "CONTACT_ID" },
					"IS_CONFLICT !=? ",
					new String[] { "1" }, null, null,
					"CONTACT_ID ASC", null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Updates the export column at value "export."
	 * 
	 * @param export
	 */
	public void updateExportColumn(String export) {

		// Without a WHERE clause this sets TO_EXPORT on every row of contacts_phonestorage,
		// conflict rows included. Example: passing "0" makes every row match
		// fetchAllContactsNotExport.
		try {
			ContentValues args = new ContentValues();
			args.put("TO_EXPORT", export);
			this.database.update("contacts_phonestorage", args,
					null, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * updates the state export column for a specific contact (modified).
	 * 
	 * @param contactId
	 */
	public void updateEditedContact(String contactId) {

		try {
			ContentValues args = new ContentValues();
			// No query in this adapter selects TO_EXPORT = 2 directly. It takes the row out of
			// fetchAllContactsNotExport and the export queries that look for 1, while
			// fetchAllContactIdsNotDeleted still returns it.
			args.put("TO_EXPORT", "2");

			this.database.update("contacts_phonestorage", args,
					"CONTACT_ID =? ", new String[] { contactId });
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	
    /**
     * updates the state export column for a specific contact (deleted).
     * @param contactId
     */
	public void updateDeletedContact(String contactId) {
		
		try {
			ContentValues args = new ContentValues();
			// 3 is the value fetchAllContactIdsDeleted and deleteContactWithServerIdAndDeleted
			// look for and that fetchAllContactIdsNotDeleted excludes. The row stays in the table
			// until one of the delete methods removes it.
			args.put("TO_EXPORT", "3");

			this.database.update("contacts_phonestorage", args,
					"CONTACT_ID =? ", new String[] { contactId });
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Upserts one contactsState row: a lookup decides between UPDATE and INSERT, so repeated calls
	 * for the same contact keep a single row. Example: ("c1", "1") inserts (c1, 1); a later ("c1",
	 * "3") updates it to 3, after which fetchAllContactsFromTempSyncTableDeleted returns c1.
	 */
	public void setSynchStateTableContact(String contactId, String state) {

		// try to retrieve
		Cursor c = null;
		try {
			
			//retrieve all the records for the given id.
			c = this.database.query(true,
					"contactsState", new String[] { "CONTACT_ID" },
					"CONTACT_ID =? ", new String[] { contactId }, null,
					null, null, null);

			// if record exists, update the sync state
			if (c != null && c.getCount() != 0) {
				
				ContentValues args = new ContentValues();
				args.put("SYNC_STATE", state);
				this.database.update("contactsState", args,
						"CONTACT_ID =? ",
						new String[] { contactId });
				
			} else {
				// if record doesn't exist, insert it

				// start insert
				database.beginTransaction();
				// The inner try/finally ends the insert transaction even on failure, before the
				// outer catch prints the error.
				try {

				String sql = "INSERT INTO contactsState ( CONTACT_ID, SYNC_STATE) VALUES (?,?)";
				
				SQLiteStatement insert = database.compileStatement(sql);

				insert.bindString(1, contactId);

				insert.bindString(2, state);

				insert.execute();

				database.setTransactionSuccessful();
				} finally {
				database.endTransaction();
				}
				// end insert
			}

		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
	}

	/**
	 * Update the server id of the contact with the given client id.
	 * 
	 * @param contactId
	 */
	public void updateServerIdToContact(String contactId, String serverId) {

		// Unlike updateServerContactId, this runs a single update without a transaction, and it
		// also changes conflict rows that share the client id.
		try {
			ContentValues args = new ContentValues();
			args.put("SERVER_CONTACT_ID", serverId);

			this.database.update("contacts_phonestorage", args,
					"CONTACT_ID =? ",
					new String[] { contactId });
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fetch a cursor over the non-conflict contacts with to_export = 0
	 * @return
	 */
	public Cursor fetchAllSingleValuesForCheckingEdits() {

		// Selects the same rows as fetchAllContactsNotExport. Only SQLiteException and
		// NullPointerException are caught here, so any other runtime exception reaches the caller.
		try {
			return this.database.query(true, "contacts_phonestorage", null,
					"TO_EXPORT =? AND IS_CONFLICT !=? ", new String[] { "0", "1" }, null, null, null, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
			e.printStackTrace();
		}
		return null;

	}

	public Cursor fetchAllContactsToExport() {

		try {
			// The two "1" arguments differ in role: the first matches TO_EXPORT = 1 and the second
			// excludes IS_CONFLICT = 1.
			return this.database.query(true, "contacts_phonestorage",
					null,
					"TO_EXPORT=? AND IS_CONFLICT !=? ",
					new String[] { "1", "1" }, null, null, null, null);
			
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	
   /**
    * Fetches the client ids of the contacts marked for export (to_export = 1).
    * @return
    */
	public ArrayList<String> fetchAllContactIdsToExport() {

		// Returns an empty list when nothing matches but null when the query fails, so callers
		// must handle both; NULL ids are dropped from the list.
		ArrayList<String> arrayIds = new ArrayList<String>();
		Cursor ids = null;
		try {
			ids = this.database.query(true, "contacts_phonestorage",
					new String[] { "CONTACT_ID" },
					"TO_EXPORT=? AND IS_CONFLICT !=? ",
					new String[] { "1", "1" }, null, null, null, null);

			while (ids.moveToNext()) {
				String tmpId = ids.getString(ids
						.getColumnIndex("CONTACT_ID"));
				if (tmpId != null) {
					arrayIds.add(tmpId);
				}

			}
			return arrayIds;
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ids != null) {
				ids.close();
			}
		}

		return null;

	}

	/**
	 * Retrieves the client ids of all contacts which aren't deleted.
	 * @return
	 */
	public ArrayList<String> fetchAllContactIdsNotDeleted() {

		ArrayList<String> arrayIds = new ArrayList<String>();
		Cursor ids = null;
		try {
			// TO_EXPORT != 3 keeps rows with 0, 1 and 2. Rows whose TO_EXPORT is NULL drop out
			// along with the deleted ones.
			ids = this.database.query(true, "contacts_phonestorage",
					new String[] { "CONTACT_ID" }, "TO_EXPORT !=? AND IS_CONFLICT !=? ",
					new String[] { "3", "1" }, null, null, null, null);

			while (ids.moveToNext()) {
				String tmpId = ids.getString(ids.getColumnIndex("CONTACT_ID"));
				if (tmpId != null) {
					arrayIds.add(tmpId);
				}

			}
			return arrayIds;
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ids != null) {
				ids.close();
			}
		}

		return null;

	}
	
	/**
	 * Fetches the SERVER_ID locally for the contacts which have been deleted.
	 * @return
	 */
	public ArrayList<String> fetchAllContactIdsDeleted() {

		ArrayList<String> arrayIds = new ArrayList<String>();
		Cursor ids = null;
		try {
			// Selects SERVER_CONTACT_ID rather than CONTACT_ID. A deleted contact that has no
			// server id reads as null and is skipped; null is returned only on a query error.
			ids = this.database.query(true, "contacts_phonestorage",
					new String[] { "SERVER_CONTACT_ID" },
					"TO_EXPORT=? AND IS_CONFLICT !=? ",
					new String[] { "3", "1" }, null, null, null, null);

			while (ids.moveToNext()) {
				String tmpId = ids.getString(ids
						.getColumnIndex("SERVER_CONTACT_ID"));
				if (tmpId != null) {
					arrayIds.add(tmpId);
				}

			}
			return arrayIds;
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ids != null) {
				ids.close();
			}
		}

		return null;

	}
	
	/**
	 * utility functions for the thumbnails
	 * @return
	 */
	public ArrayList<String> fetchAllContactIdsLostThumbnails() {

		ArrayList<String> arrayIds = new ArrayList<String>();
		Cursor ids = null;
		try {
			// The pattern is written into the SQL, so no selection args are passed. SQLite's
			// default LIKE matches a THUMB_ID ending in "lost", ignoring ASCII case; a NULL
			// THUMB_ID never matches, and conflict rows are included.
			ids = this.database.query(true, "contacts_phonestorage",
					new String[] { "CONTACT_ID" },
					"THUMB_ID LIKE '%lost'", null, null, null, null, null);

			while (ids.moveToNext()) {
				String tmpId = ids.getString(ids
						.getColumnIndex("CONTACT_ID"));
				if (tmpId != null) {
					arrayIds.add(tmpId);
				}

			}
			return arrayIds;
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ids != null) {
				ids.close();
			}
		}

		return null;

	}

	/**
	 * Return a Contact cursor over the dataset given the client id
	 * 
	 * @param rowId
	 *            id of contact to retrieve
	 * @return Cursor positioned to matching contact, if found
	 */
	public Cursor fetchContactByClientId(String rowId) {

		Cursor mCursor = null;
		try {

			// The cursor is moved to its first row so columns can be read at once. When nothing
			// matches, moveToFirst returns false and the cursor is still returned, so callers test
			// getCount or the position and must close it.
			mCursor = this.database.query(true, "contacts_phonestorage", null,
					"CONTACT_ID =? AND IS_CONFLICT !=? ",
					new String[] { rowId, "1" }, null, null, null, null);
			
			if (mCursor != null) {
				mCursor.moveToFirst();
			}

		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// null here means only that the query threw, not that no contact was found.
		return mCursor;
	}

	/**
	 * Return a Contact cursor over the dataset given the server id
	 * 
	 * @param rowId
	 *            server id of contact to retrieve
	 * @return Cursor positioned to matching contact, if found
	 */
	public Cursor fetchContactByServerId(String rowId) {
		Cursor mCursor = null;
		try {

			// Server-id counterpart of fetchContactByClientId with the same positioning. If
			// several non-conflict rows share the server id, the cursor starts on the first of
			// them.
			mCursor = this.database.query(true, "contacts_phonestorage", null,
					"SERVER_CONTACT_ID =? AND IS_CONFLICT !=? ",
					new String[] { rowId, "1" }, null, null, null, null);

			if (mCursor != null) {
				mCursor.moveToFirst();
			}

		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mCursor;

	}

	/**
	 * Returns the conflict copy (IS_CONFLICT = 1) for a server id, positioned the same way as
	 * fetchContactByServerId, so the normal and conflict versions can be read side by side.
	 */
	public Cursor fetchConflictContactByServerId(String rowId) {
		Cursor mCursor = null;
		try {

			mCursor = this.database.query(true, "contacts_phonestorage", null,
					"SERVER_CONTACT_ID =? AND IS_CONFLICT =? ",
							new String[] { rowId, "1" }, null, null, null, null);

			if (mCursor != null) {
				mCursor.moveToFirst();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mCursor;
	}

	/**
	 * Returns the server ids of the contacts marked as conflicts.
	 */
	public ArrayList<String> fetchServerIdsConflicts() {
		Cursor iterate = null;
		ArrayList<String> result = new ArrayList<String>();
		try {

			// Distinct, so each server id appears once even if several conflict rows carry it. A
			// conflict row with a NULL server id adds a null entry, since there is no null check
			// here, unlike the other id fetchers.
			iterate = this.database.query(true, "contacts_phonestorage",
					new String[] { "SERVER_CONTACT_ID" },
					"IS_CONFLICT =? ",
					new String[] { "1" }, null, null, null, null);

			if (iterate != null) {
				while (iterate.moveToNext()) {
					result.add(iterate.getString(iterate
							.getColumnIndex("SERVER_CONTACT_ID")));
				}
			}
			
			return result;
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (iterate != null && !iterate.isClosed()) {
				iterate.close();
			}
		}
		return result;
	}

	/**
	 * returns the server side id given a specific contact (client id).
	 * 
	 * @param clientId
	 * @return
	 */
	public String fetchServerIdFromClientId(String clientId) {
		Cursor iterate = null;
		String result = null;
		try {

			// No IS_CONFLICT filter. When a client id has both a normal and a conflict row with
			// different server ids, the loop keeps whichever the cursor returns last, and without
			// ORDER BY SQLite fixes no order. null means no row, a NULL column or a failed query.
			iterate = this.database.query(true, "contacts_phonestorage",
					new String[] { "SERVER_CONTACT_ID" }, 
					"CONTACT_ID =? ", new String[] { clientId }, null, null,
					null, null);

			if (iterate != null) {
				while (iterate.moveToNext()) {
					result = iterate.getString(iterate
							.getColumnIndex("SERVER_CONTACT_ID"));
				}
			}
			
			return result;
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (iterate != null && !iterate.isClosed()) {
				iterate.close();
			}
		}
		
		return result;
	}

	public Cursor fetchGroups() {
		try {
			// All groups, unfiltered, as an open cursor for the caller to close.
			return this.database.query(true, "groups", null,
					null, null, null, null, null, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public Cursor fetchGroupsOfContact(String contactID) {
		try {
			// contacts_groups rows are read without an IS_CONFLICT filter, each pairing CONTACT_ID
			// with GROUP_ID.
			return this.database.query(true, "contacts_groups", null,
					"CONTACT_ID=?",
					new String[] { contactID }, null, null, null, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public Cursor fetchOrganizationsOfContact(String contactID) {
		try {
			// This and the phone, email and url readers below return only non-conflict rows of one
			// contact. Rows whose IS_CONFLICT is NULL are left out too.
			return this.database.query(true, "organizations", null,
					"CONTACT_ID=? AND IS_CONFLICT !=? ", new String[] { contactID, "1" }, null, null,
					null, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public Cursor fetchPhonesOfContact(String contactID) {
		try {
			return this.database.query(true, "phone_numbers", null,
					"CONTACT_ID=? AND IS_CONFLICT !=? ",
					new String[] { contactID, "1" }, null, null, null, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public Cursor fetchEmailsOfContact(String contactID) {
		try {
			return this.database.query(true, "emails", null,
					"CONTACT_ID=? AND IS_CONFLICT !=? ",
					new String[] { contactID, "1" }, null, null, null, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public Cursor fetchUrlsOfContact(String contactID) {
		try {
			return this.database.query(true, "urls", null,
					"CONTACT_ID=? AND IS_CONFLICT !=? ",
					new String[] { contactID, "1" }, null, null, null, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public Cursor fetchContactAddresses(String contactId) {
		// Unlike its neighbours this has no try/catch, so a query error or a null database reaches
		// the caller instead of returning null.
		return this.database.query(true, "addresses", null,
				"CONTACT_ID=? AND IS_CONFLICT !=? ",
				new String[] { contactId, "1" }, null, null, null, null);
	}

	public String fetchPhotoHashOfContact(String contactID) {
		String ret = null;
		Cursor photoHashCursor = null;
		try {

			// Non-distinct query; only the first row's THUMB_ID is read.
			photoHashCursor = this.database.query("contacts_phonestorage",
					new String[] { "THUMB_ID" },
					"CONTACT_ID=? AND IS_CONFLICT !=? ",
					new String[] { contactID, "1" }, null, null, null, null);

			if (photoHashCursor.moveToNext()) {
				ret = photoHashCursor
						.getString(photoHashCursor
								.getColumnIndex("THUMB_ID"));
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (photoHashCursor != null) {
				photoHashCursor.close();
			}
		}
		// fall back to the native photo hash
		if (ret == null) {
			// Reached when no non-conflict row exists, its THUMB_ID is NULL, or the query failed.
			// LocalDatabaseContacts.getPhotoHash is then asked with the same id.
			LocalDatabaseContacts ldc = new LocalDatabaseContacts(context);
			ret = ldc.getPhotoHash(contactID);
			if (ret == null) {
				// This gives callers a non-null String even when neither source has a hash.
				ret = "";
			}
		}

		return ret;

	}

	public Cursor fetchSIMContacts() {
		try {
			// Every SIM row, non-distinct and unfiltered, as an open cursor the caller must close.
			return this.database.query("contacts_simstorage",
					null, null, null, null, null, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/** The passed parameter is the table name to delete entries into */
	public void eraseTable(String table) {
		try {
			// The table name is spliced into the SQL text, since identifiers can't be passed as
			// bound parameters. eraseAllTimPhonebookTables passes fixed table names. Unlike
			// database.delete, execSQL reports no row count.
			String query = "delete from " + table + ";";
			this.database.execSQL(query);
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteDb(){
		// Hands the current connection to the helper's onChanges. There is no catch, so this
		// throws if no open method has run.
		this.dbHelper.onChanges(this.database);
	}

	/**
	 * Collects client ids of contacts whose photo matters, in two passes. Added contacts qualify
	 * when their row has a non-NULL THUMB_ID. Edited contacts, given by server id, qualify when
	 * their row has a THUMB_ID and the photo hash differs between their entries in the edited and
	 * original lists. Example: added ["a","b"] where only a has a THUMB_ID gives [a]; server id s1
	 * with edited hash h2 and original h1 then adds the client id of s1.
	 */
	public ArrayList<String> getContactIdsWithImage(
			ArrayList<String> addedContactsClientSide,
			ArrayList<String> contactServerIdsToBeEditedServerSide,
			ArrayList<Contact> editedContactsClientSide,
			ArrayList<Contact> originalContactsClientSide) {

		String ret = null;
		ArrayList<String> ids = new ArrayList<String>();

		// added contacts
		if (addedContactsClientSide != null) {

			for (int i = 0; i < addedContactsClientSide.size(); i++) {

				Cursor photoHashCursor = null;
				try {

					// No IS_CONFLICT filter, so any row with this client id can supply the
					// THUMB_ID; only the first row read counts.
					photoHashCursor = this.database.query(
							"contacts_phonestorage",
							new String[] { "THUMB_ID" },
							"CONTACT_ID=?", new String[] {addedContactsClientSide.get(i) },
							null, null, null, null);

					if (photoHashCursor.moveToNext()) {
						ret = photoHashCursor
								.getString(photoHashCursor
										.getColumnIndex("THUMB_ID"));
						if (ret != null) {
							ids.add(addedContactsClientSide.get(i));
						}
					}
				} catch (SQLiteException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (photoHashCursor != null) {
						photoHashCursor.close();
					}
				}

			}

		}

		// edited contacts
		if (contactServerIdsToBeEditedServerSide != null) {

			for (int i = 0; i < contactServerIdsToBeEditedServerSide.size(); i++) {

				Cursor photoHashCursor = null;
				try {

					photoHashCursor = this.database.query(
							"contacts_phonestorage",
							new String[] { "THUMB_ID" },
							"SERVER_CONTACT_ID =?",
							new String[] { contactServerIdsToBeEditedServerSide
									.get(i) }, null, null, null, null);

					if (photoHashCursor.moveToNext()) {
						ret = photoHashCursor
								.getString(photoHashCursor
										.getColumnIndex("THUMB_ID"));
						if (ret != null) {
							boolean found = false;
							// The size of the edited list bounds both searches. If
							// originalContactsClientSide is shorter, get(t) throws
							// IndexOutOfBoundsException, the catch prints it, and this server id
							// is skipped.
							int size = editedContactsClientSide.size();
							int k = 0;
							for (k = 0; k < size; k++) {
								Contact aContact = editedContactsClientSide
										.get(k);
								// getContactIdServer is called on each listed contact, so a listed
								// contact without a server id throws NullPointerException and ends
								// the search for this id.
								if (aContact.getContactIdServer().equals(
										contactServerIdsToBeEditedServerSide
												.get(i))) {
									found = true;
									break;
								}
							}

							// k keeps the index where the first loop broke, because the loop
							// variables are declared outside the loops; t does the same below, and
							// both indexes feed the photo comparison.
							if (found) {
								found = false;
								int t = 0;
								for (t = 0; t < size; t++) {
									Contact aContact = originalContactsClientSide
											.get(t);
									if (aContact
											.getContactIdServer()
											.equals(contactServerIdsToBeEditedServerSide
													.get(i))) {
										found = true;
										break;
									}
								}

								// A contact missing from either list is skipped without
								// comparison. A null edited photo hash throws on equals and is
								// caught, skipping this id, while a null original hash simply
								// compares unequal.
								if (found) {

									// compare the two images
									if (!editedContactsClientSide.get(k)
											.getPhotoHash()
											.equals(originalContactsClientSide
													.get(t).getPhotoHash())) {
										// The client id comes from a fresh query that ignores
										// conflict rows and may be null, in which case null is
										// added to the result.
										String clientId = fetchClientIdByServerId(contactServerIdsToBeEditedServerSide
												.get(i));

										ids.add(clientId);
									}

								}

							}

						}
					}
				} catch (SQLiteException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (photoHashCursor != null) {
						photoHashCursor.close();
					}
				}

			}

		}

		// Ids can repeat when the same contact turns up in both passes or twice in an input list.
		return ids;
	}

	/**
	 * Returns the client id when the server id is given.
	 * 
	 * @param serverId
	 * @return
	 */
	public String fetchClientIdByServerId(String serverId) {
		Cursor aCursor = null;
		String result = null;
		try {

			// Only the first non-conflict match is used. null means no such row, a NULL CONTACT_ID
			// or a failed query, and deleteContactWithServerId depends on this lookup running
			// before its delete.
			aCursor = this.database.query(true, "contacts_phonestorage",
					new String[] { "CONTACT_ID" },
					"SERVER_CONTACT_ID =? AND IS_CONFLICT !=? ",
					new String[] { serverId, "1" }, null, null, null, null);

			if (aCursor.moveToNext()) {
				result = aCursor.getString(aCursor
						.getColumnIndex("CONTACT_ID"));
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (aCursor != null) {
				aCursor.close();
			}
		}
		
		return result;
	}

	/**
    * checks if an ID is already into the server_id , avoid duplicate server_id.
    * @param serverId
    * @return
    */
	public boolean isServerId(String serverId) {
		Cursor aCursor = null;
		String result = null;
		try {

			// Unlike fetchClientIdByServerId, conflict rows count here, so a server id held only
			// by a conflict copy still yields true.
			aCursor = this.database.query(true, "contacts_phonestorage",
					new String[] { "SERVER_CONTACT_ID" },
					"SERVER_CONTACT_ID =?",
					new String[] { serverId }, null, null, null, null);

			if (aCursor.moveToNext()) {
				result = aCursor.getString(aCursor
						.getColumnIndex("SERVER_CONTACT_ID"));
			}

		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (aCursor != null) {
				aCursor.close();
			}
		}
		if (result != null) {
			return true;
		} else {
			return false;
		}

	}

	public boolean deleteContactWithServerIdAndDeleted(String serverId) {
		int ret = 0;
		try {

			// Removes only the main row, and only when it has TO_EXPORT 3 and is not a conflict
			// copy; child-table rows with that contact's id stay. Example: a contact at TO_EXPORT
			// 2 is kept and false is returned.
			ret = this.database
					.delete("contacts_phonestorage",
							"SERVER_CONTACT_ID=? AND TO_EXPORT =?  AND IS_CONFLICT !=? ",
							new String[] { serverId, "3", "1" });

		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret > 0;

	}

	/**
	 * Inserts a contact with all its multi-value data, flagged with the given
	 * conflict state.
	 * 
	 * @param contact
	 * @param isConflict
	 */
	public void insertContactIntoDb(Contact contact, int isConflict) {
		// All rows for the contact share one transaction with no catch. Any exception propagates
		// after the finally block ends the transaction unmarked, so none of the contact's rows
		// persist.
		try {
			// start insert of single values
			database.beginTransaction();

			// insert contact single value data
			String sqlSingleValues = "INSERT INTO contacts_phonestorage ( CONTACT_ID, SERVER_CONTACT_ID, FIRST_NAME, LAST_NAME, MIDDLE_NAME, PREFIX, NICKNAME, BIRTHDAY, NOTE, THUMB_ID, TO_EXPORT, IS_CONFLICT) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";

			SQLiteStatement insertContactSingleValues = database
					.compileStatement(sqlSingleValues);

			if (contact.getContactIdClient() != null) {

				insertContactSingleValues.bindString(1, contact
						.getContactIdClient());
			} else {
				insertContactSingleValues.bindNull(1);

			}

			if (contact.getContactIdServer() != null) {

				insertContactSingleValues.bindString(2, contact
						.getContactIdServer());
			} else {
				insertContactSingleValues.bindNull(2);

			}

			if (contact.getFirstName() != null) {
				insertContactSingleValues.bindString(3, contact.getFirstName());
			} else {
				insertContactSingleValues.bindNull(3);
			}

			if (contact.getLastName() != null) {
				insertContactSingleValues.bindString(4, contact.getLastName());
			} else {
				insertContactSingleValues.bindNull(4);
			}

			if (contact.getMiddleName() != null) {
				insertContactSingleValues.bindString(5, contact
						.getMiddleName());
			} else {
				insertContactSingleValues.bindNull(5);
			}

			if (contact.getPrefix() != null) {
				insertContactSingleValues.bindString(6, contact.getPrefix());
			} else {
				insertContactSingleValues.bindNull(6);
			}

			if (contact.getNickName() != null) {
				insertContactSingleValues.bindString(7, contact.getNickName());
			} else {
				insertContactSingleValues.bindNull(7);
			}

			if (contact.getBirthday() != null) {
				insertContactSingleValues.bindString(8, contact.getBirthday());
			} else {
				insertContactSingleValues.bindNull(8);
			}

			if (contact.getNote() != null) {
				insertContactSingleValues.bindString(9, contact.getNote());
			} else {
				insertContactSingleValues.bindNull(9);
			}

			if (contact.getPhotoHash() != null) {
				insertContactSingleValues.bindString(10, contact.getPhotoHash());
			} else {
				insertContactSingleValues.bindNull(10);
			}

			// TO_EXPORT is always 0 here. The caller's isConflict goes into IS_CONFLICT of the
			// main row and every child row below, so the IS_CONFLICT filters hide or remove a
			// conflict copy as one unit.
			insertContactSingleValues.bindLong(11, (long) 0);
			insertContactSingleValues.bindLong(12, (long) isConflict);

			insertContactSingleValues.execute();

			// insert phone numbers
			if (contact.getPhones() != null
					&& contact.getPhones().size() > 0) {

				// insert contact multi-value data
				String sqlPhones = "INSERT INTO phone_numbers ( CONTACT_ID, VALUE, TYPE, LABEL, IS_CONFLICT) VALUES (?,?,?,?,?)";
				// Each child table gets its statement only when the contact has items for it.
				// Every row repeats the contact's client id, which bindString rejects when null,
				// failing the whole insert.
				SQLiteStatement insertContactPhones = database
						.compileStatement(sqlPhones);

				for (int i = 0; i < contact.getPhones().size(); i++) {

					insertContactPhones.bindString(1, contact
							.getContactIdClient());

					if (contact.getPhones().get(i).getValue() != null) {
						insertContactPhones.bindString(2, contact.getPhones()
								.get(i).getValue());
					} else {
						insertContactPhones.bindNull(2);
					}

					insertContactPhones.bindLong(3, contact.getPhones().get(i)
							.getType());

					if (contact.getPhones().get(i).getLabel() != null) {
						insertContactPhones.bindString(4, contact.getPhones()
								.get(i).getLabel());
					} else {
						insertContactPhones.bindNull(4);
					}

					// Unlike insertPhoneNumbers, this statement binds IS_CONFLICT explicitly, so
					// the conflict state never depends on a column default.
					insertContactPhones.bindLong(5, (long) isConflict);

					insertContactPhones.executeInsert();
				}
			}

			// insert organization
			if (contact.getOrganizations() != null
					&& contact.getOrganizations()
							.size() > 0) {

				// insert contact multi-value data
				String sqlOrganization = "INSERT INTO organizations ( CONTACT_ID, NOME, TITLE, IS_CONFLICT) VALUES (?,?,?,?)";
				SQLiteStatement insertContactOrganization = database
						.compileStatement(sqlOrganization);

				for (int i = 0; i < contact.getOrganizations().size(); i++) {

					insertContactOrganization.bindString(1, contact
							.getContactIdClient());

					if (contact.getOrganizations().get(i).getName() != null) {
						insertContactOrganization.bindString(2, contact
								.getOrganizations().get(i).getName());
					} else {
						insertContactOrganization.bindNull(2);
					}

					if (contact.getOrganizations().get(i).getTitle() != null) {
						insertContactOrganization.bindString(3, contact
								.getOrganizations().get(i).getTitle());
					} else {
						insertContactOrganization.bindNull(3);
					}

					insertContactOrganization.bindLong(4, (long) isConflict);
					insertContactOrganization.executeInsert();

				}
			}

			// insert emails
			if (contact.getEmails() != null
					&& contact.getEmails().size() > 0) {

				// insert contact multi-value data
				String sqlEmails = "INSERT INTO emails ( CONTACT_ID, VALUE, TYPE, LABEL, IS_CONFLICT) VALUES (?,?,?,?,?)";
				SQLiteStatement insertContactEmails = database
						.compileStatement(sqlEmails);

				for (int i = 0; i < contact.getEmails().size(); i++) {

					insertContactEmails.bindString(1, contact
							.getContactIdClient());

					if (contact.getEmails().get(i).getValue() != null) {
						insertContactEmails.bindString(2, contact.getEmails()
								.get(i).getValue());
					} else {
						insertContactEmails.bindNull(2);
					}

					insertContactEmails.bindLong(3, contact.getEmails().get(i)
							.getType());

					if (contact.getEmails().get(i).getLabel() != null) {
						insertContactEmails.bindString(4, contact.getEmails()
								.get(i).getLabel());
					} else {
						insertContactEmails.bindNull(4);
					}

					insertContactEmails.bindLong(5, (long) isConflict);
					insertContactEmails.executeInsert();
				}
			}

			// insert urls
			if (contact.getUrls() != null
					&& contact.getUrls().size() > 0) {

				// insert contact multi-value data
				String sqlUrls = "INSERT INTO urls ( CONTACT_ID, VALUE, TYPE, LABEL, IS_CONFLICT) VALUES (?,?,?,?,?)";
				SQLiteStatement insertContactUrls = database
						.compileStatement(sqlUrls);

				for (int i = 0; i < contact.getUrls().size(); i++) {

					insertContactUrls.bindString(1, contact
							.getContactIdClient());

					if (contact.getUrls().get(i).getValue() != null) {
						insertContactUrls.bindString(2, contact.getUrls()
								.get(i).getValue());
					} else {
						insertContactUrls.bindNull(2);
					}

					insertContactUrls
							.bindLong(3, contact.getUrls().get(i).getType());

					if (contact.getUrls().get(i).getLabel() != null) {
						insertContactUrls.bindString(4, contact.getUrls()
								.get(i).getLabel());
					} else {
						insertContactUrls.bindNull(4);
					}

					insertContactUrls.bindLong(5, (long) isConflict);
					insertContactUrls.executeInsert();
				}
			}

			// insert addresses
			if (contact.getAddresses() != null
					&& contact.getAddresses().size() > 0) {

				// insert contact multi-value data
				String sqlAddresses = "INSERT INTO addresses ( CONTACT_ID, TYPE, LABEL, STREET, CITY, STATE, COUNTRY, POSTCODE, IS_CONFLICT) VALUES (?,?,?,?,?,?,?,?,?)";
				SQLiteStatement insertContactAddresses = database
						.compileStatement(sqlAddresses);

				for (int i = 0; i < contact.getAddresses().size(); i++) {

					insertContactAddresses.bindString(1, contact
							.getContactIdClient());

					insertContactAddresses.bindLong(2, contact.getAddresses()
							.get(i).getType());

					if (contact.getAddresses().get(i).getLabel() != null) {
						insertContactAddresses.bindString(3, contact
								.getAddresses().get(i).getLabel());
					} else {
						insertContactAddresses.bindNull(3);
					}

					if (contact.getAddresses().get(i).getStreet() != null) {
						insertContactAddresses.bindString(4, contact
								.getAddresses().get(i).getStreet());
					} else {
						insertContactAddresses.bindNull(4);
					}

					if (contact.getAddresses().get(i).getCity() != null) {
						insertContactAddresses.bindString(5, contact
								.getAddresses().get(i).getCity());
					} else {
						insertContactAddresses.bindNull(5);
					}

					if (contact.getAddresses().get(i).getRegion() != null) {
						insertContactAddresses.bindString(6, contact
								.getAddresses().get(i).getRegion());
					} else {
						insertContactAddresses.bindNull(6);
					}

					if (contact.getAddresses().get(i).getCountry() != null) {
						insertContactAddresses.bindString(7, contact
								.getAddresses().get(i).getCountry());
					} else {
						insertContactAddresses.bindNull(7);
					}

					if (contact.getAddresses().get(i).getPostcode() != null) {
						insertContactAddresses.bindString(8, contact
								.getAddresses().get(i).getPostcode());
					} else {
						insertContactAddresses.bindNull(8);
					}

					insertContactAddresses.bindLong(9, (long) isConflict);
					insertContactAddresses.executeInsert();
				}
			}

			// One commit covers the main row and all child rows together.
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

	}

	/**
	 * Function to clean the temp sync table.
	 */
	public void cleanSyncTempTable() {
		// Empties contactsState without a catch, so a null or closed connection throws to the
		// caller. setSynchStateTableContact inserts fresh rows afterwards, since no row will
		// exist.
		this.database.delete("contactsState", null, null);
	}
	


	/**
	 * Deletes all the entries in all tables.
	 */
	public void eraseAllTimPhonebookTables() {
		Utils.logPB( "eraseTables TimPhonebook TABLES");
		// Each table is cleared by its own statement outside any transaction, and eraseTable
		// catches its own errors, so one failing table does not stop the rest and earlier
		// deletions stay. Unlike restoreLocalDb, this also clears contactsState.
		try {
			
			eraseTable("contacts_phonestorage");
			eraseTable("contacts_simstorage");
			eraseTable("phone_numbers");
			eraseTable("organizations");
			eraseTable("emails");
			eraseTable("urls");
			eraseTable("addresses");
			eraseTable("contacts_groups");
			eraseTable("groups");
			
			//clean the temp table.
			eraseTable("contactsState");
			
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the main and child tables from the Contact objects alone, reading each contact's
	 * phone, organization, email, address and url lists. SIM entries, groups and group links are
	 * not refilled, so with deleteTables true those tables end up empty; with false, rows are
	 * appended to existing data.
	 */
	public void restoreLocalDbMaps(ArrayList<Contact> contacts,
			boolean deleteTables) {

		// no insert into contacts sim storage and for groups relationships
		database.beginTransaction();
		// No catch: a failure in any helper propagates, and the outer endTransaction rolls back
		// everything, deletes included.
		try {

			// start fresh
			if (deleteTables) {
				database.delete("contacts_phonestorage", null, null);
				database.delete("contacts_simstorage", null, null);
				database.delete("phone_numbers", null, null);
				database.delete("organizations", null, null);
				database.delete("emails", null, null);
				database.delete("urls", null, null);
				database.delete("addresses", null, null);
				database.delete("contacts_groups", null, null);
				database.delete("groups", null, null);
			}
			
			Utils.logPB( "Start restore single value table");
			// Contacts go in before their child rows, and each following helper walks the whole
			// contacts list again, once per child table.
			insertContactsMaps(contacts);
			Utils.logPB( "Finish restore single value table");
			
			insertPhoneNumbersMaps(contacts);
			insertOrganizationMaps(contacts);
			insertEmailsMaps(contacts);
			insertAddressesMaps(contacts);
			insertUrlsMaps(contacts);
			
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

	}

	/**
	 * Same columns as insertContacts, but TO_EXPORT and IS_CONFLICT are both fixed at 0, ignoring
	 * the contact's sync state, and errors propagate instead of being printed.
	 */
	public void insertContactsMaps(ArrayList<Contact> contacts) {
		if (contacts == null || contacts.size() <= 0) {
			return;
		}
		try {
			String sql = "INSERT INTO contacts_phonestorage ( CONTACT_ID, SERVER_CONTACT_ID, FIRST_NAME, LAST_NAME, MIDDLE_NAME, PREFIX, NICKNAME, BIRTHDAY, NOTE, THUMB_ID, TO_EXPORT, IS_CONFLICT) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";

			// The statement is compiled once before the transaction begins and reused for every
			// contact, with its bindings cleared after each row.
			SQLiteStatement insert = database.compileStatement(sql);

			int size = contacts.size();
			database.beginTransaction();

			for (int i = 0; i < size; i++) {
				Contact contact = contacts.get(i);

				String contactId = contact.getContactIdClient();
				if (contactId != null) {
					insert.bindString(1, contactId);
				} else {
					insert.bindNull(1);
				}

				if (contact.getContactIdServer() != null) {
					insert.bindString(2, contact.getContactIdServer());
				} else {
					insert.bindNull(2);
				}

				if (contact.getFirstName() != null) {
					insert.bindString(3, contact.getFirstName());
				} else {
					insert.bindNull(3);
				}

				if (contact.getLastName() != null) {
					insert.bindString(4, contact.getLastName());
				} else {
					insert.bindNull(4);
				}

				if (contact.getMiddleName() != null) {
					insert.bindString(5, contact.getMiddleName());
				} else {
					insert.bindNull(5);
				}

				if (contact.getPrefix() != null) {
					insert.bindString(6, contact.getPrefix());
				} else {
					insert.bindNull(6);
				}

				if (contact.getNickName() != null) {
					insert.bindString(7, contact.getNickName());
				} else {
					insert.bindNull(7);
				}

				if (contact.getBirthday() != null) {
					insert.bindString(8, contact.getBirthday());
				} else {
					insert.bindNull(8);
				}

				if (contact.getNote() != null) {
					insert.bindString(9, contact.getNote());
				} else {
					insert.bindNull(9);
				}

				if (contact.getPhotoHash() != null) {
					insert.bindString(10, contact.getPhotoHash());
				} else {
					insert.bindNull(10);
				}

				insert.bindLong(11, (long) 0);

				insert.bindLong(12, (long) 0);

				insert.executeInsert();
				insert.clearBindings();
			}

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

	}

	/**
	 * Flattens each contact's phone list into phone_numbers rows, skipping contacts whose list is
	 * null. A missing client id is bound as NULL, whereas insertPhoneNumbers throws. Example:
	 * contact A with two phones and B with none give two rows keyed by A's client id.
	 */
	public void insertPhoneNumbersMaps(ArrayList<Contact> contacts) {
		if (contacts == null || contacts.size() <= 0) {
			return;
		}
		try {

			database.beginTransaction();

			String sql = "INSERT INTO phone_numbers ( CONTACT_ID, VALUE, TYPE, LABEL) VALUES (?,?,?,?)";
			SQLiteStatement insert = database.compileStatement(sql);

			int size = contacts.size();

			for (int i = 0; i < size; i++) {

				if (contacts.get(i).getPhones() != null) {

					ArrayList<ContactPhone> phonesOfContact = contacts.get(i)
							.getPhones();
					int sizeOfPhones = phonesOfContact.size();

					for (int j = 0; j < sizeOfPhones; j++) {

						// The client id is bound again for every phone because clearBindings after
						// each row wipes all positions.
						if (contacts.get(i).getContactIdClient() != null) {
							insert.bindString(1, contacts.get(i)
									.getContactIdClient());
						} else {
							insert.bindNull(1);
						}

						ContactPhone contactPhone = phonesOfContact.get(j);

						if (contactPhone.getValue() != null) {
							insert.bindString(2, contactPhone.getValue());
						} else {
							insert.bindNull(2);
						}

						insert.bindLong(3, contactPhone.getType());

						if (contactPhone.getLabel() != null) {
							insert.bindString(4, contactPhone.getLabel());
						} else {
							insert.bindNull(4);
						}
						insert.executeInsert();
						insert.clearBindings();
					}
				}
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

	}

	/**
	 * Organization rows per contact, built like the phone rows: NOME and TITLE fall back to NULL,
	 * and IS_CONFLICT is left to the table default.
	 */
	public void insertOrganizationMaps(ArrayList<Contact> contacts) {
		if (contacts == null || contacts.size() <= 0) {
			return;
		}
		try {

			database.beginTransaction();

			String sql = "INSERT INTO organizations ( CONTACT_ID, NOME, TITLE) VALUES (?,?,?)";
			SQLiteStatement insert = database.compileStatement(sql);

			int size = contacts.size();
			for (int i = 0; i < size; i++) {

				if (contacts.get(i).getOrganizations() != null) {

					ArrayList<ContactOrganization> organizationsOfContact = contacts
							.get(i).getOrganizations();
					int sizeOfOrganizations = organizationsOfContact.size();
					for (int j = 0; j < sizeOfOrganizations; j++) {

						if (contacts.get(i).getContactIdClient() != null) {
							insert.bindString(1, contacts.get(i)
									.getContactIdClient());
						} else {
							insert.bindNull(1);
						}

						ContactOrganization contactOrganization = organizationsOfContact
								.get(j);

						if (contactOrganization.getName() != null) {
							insert.bindString(2, contactOrganization.getName());
						} else {
							insert.bindNull(2);
						}

						if (contactOrganization.getTitle() != null) {
							insert.bindString(3, contactOrganization.getTitle());
						} else {
							insert.bindNull(3);
						}
						insert.executeInsert();
						insert.clearBindings();
					}
				}
			}

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

	}

	/**
	 * Email rows per contact; a contact with an empty email list adds nothing, and one with a null
	 * list is skipped.
	 */
	public void insertEmailsMaps(ArrayList<Contact> contacts) {
		if (contacts == null || contacts.size() <= 0) {
			return;
		}
		try {
			database.beginTransaction();
			// INSERT EMAILS
			String sql = "INSERT INTO emails ( CONTACT_ID, VALUE, TYPE, LABEL) VALUES (?,?,?,?)";

			SQLiteStatement insert;
			insert = database.compileStatement(sql);

			int size = contacts.size();
			for (int i = 0; i < size; i++) {
				if (contacts.get(i).getEmails() != null) {
					ArrayList<ContactEmail> emailsOfContact = contacts.get(i)
							.getEmails();
					int sizeOfEmails = emailsOfContact.size();
					for (int j = 0; j < sizeOfEmails; j++) {

						ContactEmail contactEmail = emailsOfContact.get(j);

						if (contacts.get(i).getContactIdClient() != null) {
							insert.bindString(1, contacts.get(i)
									.getContactIdClient());
						} else {
							insert.bindNull(1);
						}

						if (contactEmail.getValue() != null) {
							insert.bindString(2, contactEmail.getValue());
						} else {
							insert.bindNull(2);
						}

						insert.bindLong(3, contactEmail.getType());

						if (contactEmail.getLabel() != null) {
							insert.bindString(4, contactEmail.getLabel());
						} else {
							insert.bindNull(4);
						}

						insert.executeInsert();
						insert.clearBindings();
					}
				}
			}

			database.setTransactionSuccessful();

		} finally {

			database.endTransaction();
		}

	}

	/**
	 * Url rows per contact, with the same four columns and null handling as the email rows.
	 */
	public void insertUrlsMaps(ArrayList<Contact> contacts) {
		if (contacts == null || contacts.size() <= 0) {
			return;
		}
		try {
			database.beginTransaction();
			String sql = "INSERT INTO urls ( CONTACT_ID, VALUE, TYPE, LABEL) VALUES (?,?,?,?)";
			SQLiteStatement insert = database.compileStatement(sql);

			int size = contacts.size();
			for (int i = 0; i < size; i++) {
				if (contacts.get(i).getUrls() != null) {
					ArrayList<ContactUrl> urlsOfContact = contacts.get(i)
							.getUrls();
					int sizeOfUrls = urlsOfContact.size();
					for (int j = 0; j < sizeOfUrls; j++) {

						ContactUrl contactUrl = urlsOfContact.get(j);

						if (contacts.get(i).getContactIdClient() != null) {
							insert.bindString(1, contacts.get(i)
									.getContactIdClient());
						} else {
							insert.bindNull(1);
						}

						if (contactUrl.getValue() != null) {
							insert.bindString(2, contactUrl.getValue());
						} else {
							insert.bindNull(2);
						}

						insert.bindLong(3, contactUrl.getType());

						if (contactUrl.getLabel() != null) {
							insert.bindString(4, contactUrl.getLabel());
						} else {
							insert.bindNull(4);
						}
						insert.executeInsert();
						insert.clearBindings();
					}
				}
			}
			database.setTransactionSuccessful();

		} finally {
			database.endTransaction();
		}

	}

	/**
	 * Address rows per contact; all eight positions are rebound for every address after the
	 * previous bindings are cleared.
	 */
	public void insertAddressesMaps(ArrayList<Contact> contacts) {
		if (contacts == null || contacts.size() <= 0) {
			return;
		}
		try {
			database.beginTransaction();

			String sql = "INSERT INTO addresses ( CONTACT_ID, TYPE, LABEL, STREET, CITY, STATE, COUNTRY, POSTCODE) VALUES (?,?,?,?,?,?,?,?)";
			SQLiteStatement insert = database.compileStatement(sql);

			int size = contacts.size();

			for (int i = 0; i < size; i++) {

				if (contacts.get(i).getAddresses() != null) {

					ArrayList<ContactAddress> addressesOfContact = contacts
							.get(i).getAddresses();
					int sizeOfAddresses = addressesOfContact.size();

					for (int j = 0; j < sizeOfAddresses; j++) {
						ContactAddress contactAddress = addressesOfContact
								.get(j);

						if (contacts.get(i).getContactIdClient() != null) {
							insert.bindString(1, contacts.get(i)
									.getContactIdClient());
						} else {
							insert.bindNull(1);
						}
						// TYPE comes from a primitive getter, so it is always bound; the region
						// value goes into STATE.
						insert.bindLong(2, contactAddress.getType());

						if (contactAddress.getLabel() != null) {
							insert.bindString(3, contactAddress.getLabel());
						} else {
							insert.bindNull(3);
						}

						if (contactAddress.getStreet() != null) {
							insert.bindString(4, contactAddress.getStreet());
						} else {
							insert.bindNull(4);
						}

						if (contactAddress.getCity() != null) {
							insert.bindString(5, contactAddress.getCity());
						} else {
							insert.bindNull(5);
						}

						if (contactAddress.getRegion() != null) {
							insert.bindString(6, contactAddress.getRegion());
						} else {
							insert.bindNull(6);
						}

						if (contactAddress.getCountry() != null) {
							insert.bindString(7, contactAddress.getCountry());
						} else {
							insert.bindNull(7);
						}

						if (contactAddress.getPostcode() != null) {
							insert.bindString(8, contactAddress.getPostcode());
						} else {
							insert.bindNull(8);
						}

						insert.executeInsert();
						insert.clearBindings();

					}
				}
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

	}
	
	public int getTotalContacts() {
		Cursor c = null;
		try {

			c = this.fetchAllContactsNotExport();

			// moveToNext only tests for at least one row before getCount is read. A null cursor
			// from a failed query, or an empty one, gives 0, and contacts with TO_EXPORT 1, 2 or 3
			// are not counted.
			if (c != null && c.moveToNext()) {
				return c.getCount();
			} else {
				return 0;
			}

		} finally {
			// The cursor is closed in finally, after the count has already been taken for the
			// return value.
			if (c != null) {
				c.close();
			}
		}
	}

}
