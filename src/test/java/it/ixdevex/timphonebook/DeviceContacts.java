/*
 * Registered under the contacts authority in tests, it serves the app's ContactsContract queries
 * and writes from one in-memory SQLite database. target maps each URI to a table for writes or a
 * view for reads, together with an extra condition that is ANDed with the caller's selection.
 * Triggers build display names from the name parts and remove a raw contact's data rows. Every
 * write sends a change notice on the contacts URI, except inside applyBatch, which sends a single
 * notice when the batch ends.
 */
package it.ixdevex.timphonebook;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts for the tests: the tables and views of the contacts provider that the app
 * queries (raw_contacts, data, contacts, groups, a contact's photo), in an in-memory SQLite
 * database. One contact per raw contact (contact_id = raw_contact_id); deletes are immediate.
 */
public class DeviceContacts extends ContentProvider {

	/**
	 * Created in onCreate; every other method assumes it is already set.
	 */
	private SQLiteDatabase db;
	/**
	 * True while applyBatch runs, so the single inserts, updates and deletes of a batch skip their
	 * own change notices.
	 */
	private boolean batch;

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database, so each provider instance starts with no
		// contacts.
		db = SQLiteDatabase.create(null);
		StringBuilder cols = new StringBuilder();
		// Adds the columns data1 to data14 as TEXT; data15 is added separately as a BLOB, the
		// column that holds photo bytes in the contacts schema.
		for (int i = 1; i < 15; i++)
			cols.append(", data").append(i).append(" TEXT");
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
				+ " deleted INTEGER DEFAULT 0, aggregation_mode INTEGER DEFAULT 0, display_name TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
				+ " is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0" + cols + ", data15 BLOB)");
		db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, title TEXT,"
				+ " system_id TEXT, deleted INTEGER DEFAULT 0)");
		// Shared by both views: the id of the contact's photo data row, or null if it has none.
		String photo = "(SELECT _id FROM data WHERE raw_contact_id = r._id AND mimetype = '" + Photo.CONTENT_ITEM_TYPE + "') AS photo_id";
		// Joins each data row to its raw contact and gives contact_id and lookup the raw contact's
		// own id, since one contact is one raw contact here.
		db.execSQL("CREATE VIEW v_data AS SELECT d.*, r._id AS contact_id, CAST(r._id AS TEXT) AS lookup, r.account_name, r.account_type,"
				+ " r.display_name, " + photo + " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id");
		// Lists only raw contacts not marked deleted; has_phone_number is 1 when at least one
		// phone data row exists.
		db.execSQL("CREATE VIEW v_contacts AS SELECT r._id, CAST(r._id AS TEXT) AS lookup, r.display_name,"
				+ " EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number, "
				+ photo + " FROM raw_contacts r WHERE r.deleted = 0");
		// the provider fills the display name from the name's parts, as the real one does
		String name = "coalesce(nullif(data1, ''), trim(coalesce(data4 || ' ', '') || coalesce(data2 || ' ', '') || coalesce(data5 || ' ', '') || coalesce(data3, '')))";
		// The name expression keeps a non-empty data1; otherwise it joins prefix data4, given
		// data2, middle data5 and family data3, skipping nulls. Given "Jo" and family "Doe" give
		// "" + "Jo " + "" + "Doe", trimmed to "Jo Doe". The trigger then copies that name to the
		// raw contact's display_name.
		for (String event : new String[] { "INSERT", "UPDATE" })
			db.execSQL("CREATE TRIGGER name_" + event + " AFTER " + event + " ON data WHEN new.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "' BEGIN"
					+ " UPDATE data SET data1 = " + name + " WHERE _id = new._id;"
					+ " UPDATE raw_contacts SET display_name = (SELECT data1 FROM data WHERE _id = new._id) WHERE _id = new.raw_contact_id; END");
		// Deleting a raw contact removes its data rows at once, so none are left behind in the
		// data view.
		db.execSQL("CREATE TRIGGER raw_delete AFTER DELETE ON raw_contacts BEGIN DELETE FROM data WHERE raw_contact_id = old._id; END");
		return true;
	}

	/** The table or view behind a URI, and the condition that the URI adds. */
	private static String[] target(Uri uri, boolean read) {
		// Only the first path segment and the segment count are used; Long.parseLong throws on a
		// non-numeric id, so only digits reach the SQL.
		List<String> p = uri.getPathSegments();
		switch (p.get(0)) {
		case "raw_contacts":
		case "groups":
			return new String[] { p.get(0), null };
		case "contacts":
			if (p.size() == 3) // contacts/#/photo
				return new String[] { "v_data", "contact_id = " + Long.parseLong(p.get(1)) + " AND mimetype = '" + Photo.CONTENT_ITEM_TYPE + "'" };
			// contacts/7 adds _id = 7; the bare contacts URI lists every contact.
			return new String[] { "v_contacts", p.size() == 2 ? "_id = " + Long.parseLong(p.get(1)) : null };
		default: // data, data/phones
			// Any other first segment lands here. Reads use the view so the raw contact's columns
			// can be selected, while writes go to the data table; a second segment, as in
			// data/phones, limits the result to phone rows.
			return new String[] { read ? "v_data" : "data", p.size() > 1 ? "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'" : null };
		}
	}

	private static String and(String a, String b) {
		// Each side is bracketed so an OR inside one keeps its meaning; a null side is dropped,
		// and two nulls give null, which matches every row.
		return a == null ? b : b == null ? a : "(" + a + ") AND (" + b + ")";
	}

	/** Rows of data chosen by a condition on the data view (which has the raw contact's columns). */
	private static String dataWhere(String selection) {
		// Lets updates and deletes on data use view-only columns such as display_name: the view
		// finds the ids and the table rows are changed by id; a null selection becomes 1 and
		// matches every row.
		return "_id IN (SELECT _id FROM v_data WHERE " + (selection == null ? "1" : selection) + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		String[] t = target(uri, true);
		// No grouping; projection, arguments and order go straight to SQLite.
		return db.query(t[0], projection, and(t[1], selection), args, null, null, order);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Writes always go to a table; the new row id is appended to the request URI, and that URI
		// is what a batch back reference reads the id from.
		long id = db.insert(target(uri, false)[0], null, values);
		changed();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		String[] t = target(uri, false);
		int n = t[0].equals("data") ? db.update("data", values, dataWhere(selection), args) : db.update(t[0], values, and(t[1], selection), args);
		changed();
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		String[] t = target(uri, false);
		int n = t[0].equals("data") ? db.delete("data", dataWhere(selection), args) : db.delete(t[0], and(t[1], selection), args);
		changed();
		return n;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> ops) throws OperationApplicationException {
		// as the real provider, one change notice for the whole batch
		db.beginTransaction();
		// super.applyBatch calls this provider's insert, update and delete, whose notices are held
		// back while this flag is set.
		batch = true;
		try {
			ContentProviderResult[] r = super.applyBatch(ops);
			db.setTransactionSuccessful();
			return r;
		} finally {
			batch = false;
			db.endTransaction();
			// Runs after the flag is reset, so exactly one notice goes out, including when an
			// operation throws and the transaction rolls back.
			changed();
		}
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	/**
	 * Every notice goes to the contacts URI whatever changed, so an observer of that URI sees all
	 * writes.
	 */
	private void changed() {
		if (!batch)
			getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
	}
}
