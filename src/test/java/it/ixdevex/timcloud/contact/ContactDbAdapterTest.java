/*
 * Exercises ContactDbAdapter's diff queries, which compare the stored contact table with a
 * temporary copy. The adapter is opened on the Robolectric application and filled through
 * insertContact and insertTmpContact. Each query's cursor is then read through first, which
 * requires exactly one row.
 */
package it.ixdevex.timcloud.contact;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactDbAdapterTest {

	/** The observer's pass: the temp copy against the stored numbers, each diff on its first row. */
	@Test
	public void diffFindsDeletedRenamedAndNewNumbers() {
		ContactDbAdapter db = new ContactDbAdapter(RuntimeEnvironment.getApplication()).open();
		db.insertContact("1", "347 1111111", "3471111111", "Mario Rossi", "Mario", "Rossi", 0);
		db.insertContact("2", "347 2222222", "3472222222", "Luca Bianchi", "Luca", "Bianchi", 0);
		db.insertTmpContact("1", "347 1111111", "3471111111", "Mario R.", "Mario", "R.", 0);
		db.insertTmpContact("3", "347 3333333", "3473333333", "Gina Neri", "Gina", "Neri", 0);
		// Stored rows are ids 1 and 2; temp rows are 1 renamed, 3 new, and 4 reusing 3471111111.
		// The expected results are: 3472222222 deleted, nothing deleted by name, Mario Rossi as
		// 1's old name, 3 new by number, and 4 new only by name, because its number is already
		// stored.
		db.insertTmpContact("4", "347 1111111", "3471111111", "Ufficio", "", "", 0);

		assertEquals("3472222222", first(db.getDeletedContacts(), "PHONE_NUMBER_NORMALIZED"));
		Cursor none = db.getDeletedContactsByName();
		assertEquals(0, none.getCount());
		none.close();
		assertEquals("Mario Rossi", first(db.getNameChangedContacts(), "oldDisplayName"));
		assertEquals("3", first(db.getNewContacts(), "CONTACT_ID"));
		assertEquals("4", first(db.getNewContactsByName(), "CONTACT_ID"));
		db.close();
	}

	/**
	 * Fails unless the cursor holds exactly one row, then reads the named column and closes the
	 * cursor. Callers pass a fresh cursor and cannot reuse it afterwards.
	 */
	private static String first(Cursor c, String column) {
		assertEquals(1, c.getCount());
		String value = c.getString(c.getColumnIndex(column));
		c.close();
		return value;
	}
}
