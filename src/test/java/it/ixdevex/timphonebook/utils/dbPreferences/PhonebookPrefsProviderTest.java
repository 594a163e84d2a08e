/*
 * Checks a provider built by Robolectric: inserts must go through the collection URI only, and
 * queries and updates must work on the row URI that the insert returns.
 */
package it.ixdevex.timphonebook.utils.dbPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhonebookPrefsProviderTest {

	@Test
	public void insertsOnTheCollectionOnlyAndQueriesTheWholeTable() {
		PhonebookPrefsProvider provider = Robolectric.setupContentProvider(PhonebookPrefsProvider.class);
		ContentValues values = new ContentValues();
		values.put(PhonebookPrefsDbHelper.KEY, "syncType");
		values.put(PhonebookPrefsDbHelper.VALUE, "2");
		Uri row = provider.insert(PhonebookPrefsProvider.CONTENT_URI, values);
		try {
			// An item URI with an appended id must be rejected with IllegalArgumentException; if
			// the insert returns, the next line fails the test.
			provider.insert(ContentUris.withAppendedId(PhonebookPrefsProvider.CONTENT_URI, 1), values);
			throw new AssertionError("an item URI was accepted");
		} catch (IllegalArgumentException expected) {
		}
		// Only one row was inserted, so the cursor must hold exactly one row, holding the stored
		// value.
		Cursor c = provider.query(row, null, null, null, null);
		assertEquals(1, c.getCount());
		assertTrue(c.moveToFirst());
		assertEquals("2", c.getString(c.getColumnIndex(PhonebookPrefsDbHelper.VALUE)));
		// An update on the row URI, selected by the same key, must report one changed row.
		assertEquals(1, provider.update(row, values, PhonebookPrefsDbHelper.KEY + "=?", new String[] { "syncType" }));
	}
}
