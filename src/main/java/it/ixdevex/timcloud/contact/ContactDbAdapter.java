/*
 * Wraps one SQLiteDatabase obtained through ContactDatabaseHelper. open or openReadOnly must come
 * before any other call and close after. Public methods build ContentValues or WHERE clauses with
 * ? arguments and go through the private helpers, which catch every exception, log it and return
 * -1, false, 0 or null. The contacts table is the saved copy of the address book and temp a fresh
 * read, compared by the five diff queries. Returned cursors belong to the caller, who must close
 * them; firstString closes its own.
 */
package it.ixdevex.timcloud.contact;

import static it.ixdevex.timcloud.contact.ContactDatabaseHelper.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.ixdevex.timcloud.util.Utils;

/**
 * Adapter sul database mycontacts.db (ContactDatabaseHelper): copia dei numeri della rubrica e sua
 * copia temporanea per il confronto, numeri ignorati, cache degli amici, stato delle notifiche e
 * preferenze chiave/valore. Ogni metodo intercetta i propri errori e restituisce un valore di
 * default (null, false, -1), per cui va controllato isDbOpen dopo open/openReadOnly.
 */
public class ContactDbAdapter {

	/**
	 * Log prefix; the helpers append the operation and the table name or the SQL.
	 */
	private static final String TAG = ContactDbAdapter.class.getSimpleName() + " ";

	private ContactDatabaseHelper dbHelper;
	private SQLiteDatabase database;
	private Context context;

	public ContactDbAdapter(Context ctx) {
		this.context = ctx;
	}

	public ContactDbAdapter open() {
		try {
			// Each call makes a new helper, and a failure is only printed, leaving database as it
			// was (null on first use), which isDbOpen reports.
			dbHelper = new ContactDatabaseHelper(context);
			database = dbHelper.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}

	public ContactDbAdapter openReadOnly() {
		try {
			dbHelper = new ContactDatabaseHelper(context);
			database = dbHelper.getReadableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}

	public void close() {
		try {
			// With database still null the NullPointerException is caught here as well, so close
			// does not throw after a failed open.
			database.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isDbOpen() {
		// Both checks are needed because the database object stays assigned after close.
		return database != null && database.isOpen();
	}

	// ------- contatti e tabella temporanea ------- //

	public long insertContact(String contactId, String phone, String phoneNorm, String displayName, String nome, String cognome, int toExport) {
		return insert(CONTACTS_TABLE_NAME, contactValues(contactId, phone, phoneNorm, displayName, nome, cognome, toExport));
	}

	public long insertTmpContact(String contactId, String phone, String phoneNorm, String displayName, String nome, String cognome, int toExport) {
		return insert(TEMP_TABLE_NAME, contactValues(contactId, phone, phoneNorm, displayName, nome, cognome, toExport));
	}

	public boolean deleteContact(int id) {
		// Matches the row ID column, not the address-book CONTACT_ID; the result is true only if a
		// row was removed.
		return delete(CONTACTS_TABLE_NAME, ID + "=?", String.valueOf(id)) > 0;
	}

	/**
	 * Aggiorna telefono e nomi della riga del contatto con quel numero normalizzato.
	 */
	public boolean updateContactName(String contactId, String phone, String phoneNorm, String displayName, String nome, String cognome, int toExport) {
		// Overwrites all seven columns, TO_EXPORT included, but only on rows already matching both
		// contact id and normalized number; with no match it returns false and inserts nothing.
		return update(CONTACTS_TABLE_NAME, contactValues(contactId, phone, phoneNorm, displayName, nome, cognome, toExport),
				CONTACT_ID + "=? AND " + PHONE_NUMBER_NORMALIZED + "=?", contactId, phoneNorm);
	}

	public boolean updateContactId(String number, String contactId, String displayName) {
		ContentValues values = new ContentValues();
		values.put(CONTACT_ID, contactId);
		values.put(DISPLAY_NAME, displayName);
		// Every row with that normalized number gets the new contact id and name, whichever
		// contact it belonged to before.
		return update(CONTACTS_TABLE_NAME, values, PHONE_NUMBER_NORMALIZED + "=?", number);
	}

	public boolean updateContactToExport(String phoneNorm, String contactId, String toExport) {
		ContentValues values = new ContentValues();
		values.put(TO_EXPORT, toExport);
		return update(CONTACTS_TABLE_NAME, values, PHONE_NUMBER_NORMALIZED + "=? AND " + CONTACT_ID + "=?", phoneNorm, contactId);
	}

	public Cursor fetchAllContacts() {
		return query(CONTACTS_TABLE_NAME, null);
	}

	public Cursor fetchAllContactsToExport() {
		return query(CONTACTS_TABLE_NAME, TO_EXPORT + "=?", "1");
	}

	public Cursor fetchAllTmpContacts() {
		return query(TEMP_TABLE_NAME, null);
	}

	/**
	 * @return il CONTACT_ID della rubrica per il numero normalizzato, "" se non presente
	 */
	public String getIdContact(String number) {
		String id = firstString(CONTACTS_TABLE_NAME, CONTACT_ID, PHONE_NUMBER_NORMALIZED + "=?", number);
		// A null from firstString (no row, or a failed read) becomes "", so callers test for an
		// empty string rather than for null.
		return id == null ? "" : id;
	}

	// I cursori del confronto tra contacts e temp sono gia' posizionati sulla prima riga: il
	// chiamante li legge con do/while dopo aver controllato getCount().

	/** Contatti il cui numero non e' piu' nella copia temporanea. */
	public Cursor getDeletedContacts() {
		// Compares by normalized number only, so a number that moved to another contact is not
		// reported here.
		return rawFirst("SELECT * FROM contacts WHERE PHONE_NUMBER_NORMALIZED NOT IN (SELECT PHONE_NUMBER_NORMALIZED FROM temp)");
	}

	/** Contatti il cui numero e' ancora presente, ma non piu' per lo stesso contatto della rubrica. */
	public Cursor getDeletedContactsByName() {
		// Example: contacts holds number N for CONTACT_ID 5 and temp holds N for CONTACT_ID 7.
		// This returns the contacts row and getNewContactsByName returns the temp row, while
		// getDeletedContacts and getNewContacts skip N because it exists on both sides.
		return rawFirst("SELECT * FROM contacts c WHERE PHONE_NUMBER_NORMALIZED IN (SELECT PHONE_NUMBER_NORMALIZED FROM temp)"
				+ " AND NOT EXISTS (SELECT 1 FROM temp t WHERE t.PHONE_NUMBER_NORMALIZED = c.PHONE_NUMBER_NORMALIZED AND t.CONTACT_ID = c.CONTACT_ID)");
	}

	/** Righe temporanee dello stesso contatto e numero con DISPLAY_NAME cambiato; oldDisplayName e' il nome salvato. */
	public Cursor getNameChangedContacts() {
		// Joins on both number and contact id, and IFNULL makes a null name equal to an empty one,
		// so null against "" is not reported but any change of text is.
		return rawFirst("SELECT t.*, c.DISPLAY_NAME AS oldDisplayName FROM temp t JOIN contacts c"
				+ " ON t.PHONE_NUMBER_NORMALIZED = c.PHONE_NUMBER_NORMALIZED AND t.CONTACT_ID = c.CONTACT_ID"
				+ " WHERE IFNULL(t.DISPLAY_NAME, '') <> IFNULL(c.DISPLAY_NAME, '')");
	}

	/** Righe temporanee con un numero che non e' ancora tra i contatti. */
	public Cursor getNewContacts() {
		return rawFirst("SELECT * FROM temp WHERE PHONE_NUMBER_NORMALIZED NOT IN (SELECT PHONE_NUMBER_NORMALIZED FROM contacts)");
	}

	/** Righe temporanee con un numero gia' noto, ma di un altro contatto della rubrica. */
	public Cursor getNewContactsByName() {
		return rawFirst("SELECT * FROM temp t WHERE PHONE_NUMBER_NORMALIZED IN (SELECT PHONE_NUMBER_NORMALIZED FROM contacts)"
				+ " AND NOT EXISTS (SELECT 1 FROM contacts c WHERE c.PHONE_NUMBER_NORMALIZED = t.PHONE_NUMBER_NORMALIZED AND c.CONTACT_ID = t.CONTACT_ID)");
	}

	public void eraseTable(String table) {
		// A null WHERE with no arguments deletes every row; failures are logged and ignored.
		delete(table, null);
	}

	public void eraseTables() {
		eraseTable(CONTACTS_TABLE_NAME);
		eraseTable(TEMP_TABLE_NAME);
	}

	public void eraseTableCache() {
		eraseTable(CONTACTS_CACHED_TABLE_NAME);
	}

	public void eraseTableTmpCache() {
		eraseTable(CONTACTS_TMP_CACHED_TABLE_NAME);
	}

	public void eraseNotifTable() {
		eraseTable(NOTIF_STATUS_TABLE_NAME);
	}

	public void erasePrefsTable() {
		eraseTable(PREFS_TABLE_NAME);
	}

	// ------- numeri ignorati ------- //

	public boolean fetchContactIgnored(String number) {
		return firstString(CONTACTS_IGNORED_TABLE_NAME, PHONE_NUMBER_NORMALIZED, PHONE_NUMBER_NORMALIZED + "=?", number) != null;
	}

	/**
	 * Segna il numero come ignorato (una sola riga per numero).
	 */
	public boolean updateIgnored(String number) {
		// Checking first keeps one row per number; an existing number returns true without
		// writing.
		if (fetchContactIgnored(number))
			return true;
		ContentValues values = new ContentValues();
		values.put(PHONE_NUMBER_NORMALIZED, number);
		return insert(CONTACTS_IGNORED_TABLE_NAME, values) >= 0;
	}

	public void resetTableIgnored() {
		eraseTable(CONTACTS_IGNORED_TABLE_NAME);
	}

	// ------- cache degli amici ------- //

	/**
	 * tmp = true scrive nella cache temporanea, altrimenti nella cache.
	 * @return l'id della riga, negativo in caso di errore
	 */
	public long insertCacheContact(String contactId, String phoneNorm, String stato, String userStatus, String photoUrl, String nome, boolean tmp) {
		ContentValues values = new ContentValues();
		values.put(CONTACT_ID, contactId);
		values.put(PHONE_NUMBER_NORMALIZED, phoneNorm);
		values.put(STATO, stato);
		values.put(USER_STATUS, userStatus);
		values.put(PHOTOURL, photoUrl);
		values.put(NOME, nome);
		return insert(tmp ? CONTACTS_TMP_CACHED_TABLE_NAME : CONTACTS_CACHED_TABLE_NAME, values);
	}

	public boolean deleteCacheContact(String phoneNorm) {
		// Removes every row with that number from the main cache only, never from the temporary
		// one.
		return delete(CONTACTS_CACHED_TABLE_NAME, PHONE_NUMBER_NORMALIZED + "=?", phoneNorm) > 0;
	}

	public Cursor fetchAllCachedContacts() {
		return query(CONTACTS_CACHED_TABLE_NAME, null);
	}

	public Cursor fetchAllTmpCachedContacts() {
		return query(CONTACTS_TMP_CACHED_TABLE_NAME, null);
	}

	/**
	 * @return true se la cache ha una riga con tutti e sei i valori (null vale come stringa vuota)
	 */
	public boolean fetchCacheContact(String contactId, String phone, String stato, String status, String photoUrl, String nome) {
		String[] cols = { CONTACT_ID, PHONE_NUMBER_NORMALIZED, STATO, USER_STATUS, PHOTOURL, NOME };
		String[] args = { contactId, phone, stato, status, photoUrl, nome };
		StringBuilder where = new StringBuilder();
		for (int i = 0; i < cols.length; i++) {
			where.append(i == 0 ? "" : " AND ").append("IFNULL(").append(cols[i]).append(", '')=?");
			if (args[i] == null)
				args[i] = "";
		}
		return firstString(CONTACTS_CACHED_TABLE_NAME, ID, where.toString(), args) != null;
	}

	/**
	 * Registra lo stato di notifica del numero. Senza force la riga cambia solo se il numero e'
	 * nuovo o se il suo stato sul server e' cambiato.
	 * @return true se la riga e' stata inserita o modificata
	 */
	public boolean updateCachedContactNewNotif(String contactId, String number, String isNew, String statoSrv, boolean force) {
		// The cursor comes back already on its first row, so STATO_SRV can be read directly once
		// getCount is not zero.
		Cursor c = fetchNotifica(number);
		try {
			if (c == null)
				return false;
			ContentValues values = new ContentValues();
			values.put(CONTACT_ID, contactId);
			values.put(PHONE_NUMBER_NORMALIZED, number);
			values.put(NEW_NOTIF, isNew);
			values.put(STATO_SRV, statoSrv);
			// With no row yet, all four values are inserted whatever force says.
			if (c.getCount() == 0)
				return insert(NOTIF_STATUS_TABLE_NAME, values) >= 0;
			String oldStato = c.getString(c.getColumnIndex(STATO_SRV));
			// Worked cases: stored "1", incoming "1" and force false returns false and leaves
			// NEW_NOTIF as it was; incoming "2", or force true, rewrites all four columns on every
			// row with that number.
			if (!force && (oldStato == null ? statoSrv == null : oldStato.equals(statoSrv)))
				return false;
			return update(NOTIF_STATUS_TABLE_NAME, values, PHONE_NUMBER_NORMALIZED + "=?", number);
		} finally {
			if (c != null)
				c.close();
		}
	}

	public Cursor fetchAllNotif() {
		return query(NOTIF_STATUS_TABLE_NAME, null);
	}

	/**
	 * @return il cursore gia' posizionato sulla notifica del numero (vuoto se assente)
	 */
	public Cursor fetchNotifica(String phone) {
		Cursor c = query(NOTIF_STATUS_TABLE_NAME, PHONE_NUMBER_NORMALIZED + "=?", phone);
		// Positioned on the first row so callers can read columns at once; an empty result leaves
		// getCount at 0.
		if (c != null)
			c.moveToFirst();
		return c;
	}

	// ------- preferenze ------- //

	public String getPreference(String key) {
		// Null when the key is missing or the read fails.
		return firstString(PREFS_TABLE_NAME, PREF_VALUE, PREF_KEY + "=?", key);
	}

	public boolean putPreference(String key, String value) {
		ContentValues values = new ContentValues();
		values.put(PREF_KEY, key);
		values.put(PREF_VALUE, value);
		// Updates first and inserts only when no row changed, so a key normally keeps a single
		// row. An update that fails also falls through to the insert.
		return update(PREFS_TABLE_NAME, values, PREF_KEY + "=?", key) || insert(PREFS_TABLE_NAME, values) >= 0;
	}

	public void removePreference(String key) {
		delete(PREFS_TABLE_NAME, PREF_KEY + "=?", key);
	}

	// ------- accesso al database ------- //

	private static ContentValues contactValues(String contactId, String phone, String phoneNorm, String displayName, String nome, String cognome, int toExport) {
		ContentValues values = new ContentValues();
		values.put(CONTACT_ID, contactId);
		values.put(PHONE_NUMBER, phone);
		values.put(PHONE_NUMBER_NORMALIZED, phoneNorm);
		values.put(DISPLAY_NAME, displayName);
		values.put(NOME, nome);
		values.put(COGNOME, cognome);
		values.put(TO_EXPORT, toExport);
		return values;
	}

	/**
	 * Returns -1 on any exception, the same value SQLiteDatabase.insert gives on failure, so
	 * callers test for >= 0.
	 */
	private long insert(String table, ContentValues values) {
		try {
			return database.insert(table, null, values);
		} catch (Exception e) {
			Utils.logError(TAG + "insert " + table, e);
			return -1;
		}
	}

	private boolean update(String table, ContentValues values, String where, String... args) {
		try {
			// True only when at least one row changed; no match and an exception both give false.
			return database.update(table, values, where, args) > 0;
		} catch (Exception e) {
			Utils.logError(TAG + "update " + table, e);
			return false;
		}
	}

	private int delete(String table, String where, String... args) {
		try {
			return database.delete(table, where, args);
		} catch (Exception e) {
			Utils.logError(TAG + "delete " + table, e);
			return 0;
		}
	}

	private Cursor query(String table, String where, String... args) {
		try {
			// Null columns select every column. On failure, for example when the database never
			// opened, the result is null rather than a cursor.
			return database.query(table, null, where, args, null, null, null);
		} catch (Exception e) {
			Utils.logError(TAG + "query " + table, e);
			return null;
		}
	}

	private Cursor rawFirst(String sql) {
		try {
			Cursor c = database.rawQuery(sql, null);
			// The cursor is moved to the first row before it is returned. An empty result is still
			// a cursor with getCount 0, while a failed query gives null.
			c.moveToFirst();
			return c;
		} catch (Exception e) {
			Utils.logError(TAG + sql, e);
			return null;
		}
	}

	private String firstString(String table, String column, String where, String... args) {
		Cursor c = null;
		try {
			// The limit "1" reads at most one row, and the finally block closes the cursor, so
			// only the string leaves this method.
			c = database.query(table, new String[] { column }, where, args, null, null, null, "1");
			return c.moveToFirst() ? c.getString(0) : null;
		} catch (Exception e) {
			Utils.logError(TAG + "query " + table, e);
			return null;
		} finally {
			if (c != null)
				c.close();
		}
	}
}
