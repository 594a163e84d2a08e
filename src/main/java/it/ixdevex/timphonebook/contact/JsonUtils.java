/*
 * Builds a JSON array describing one contact's postal addresses from the rows that
 * ContactDbAdapter returns. Each row's numeric type becomes a word through Mappings, and empty
 * text fields are left out.
 */
package it.ixdevex.timphonebook.contact;

import android.database.Cursor;
import android.provider.ContactsContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

	/**
	 * Returns null rather than an empty array when the cursor has no rows. Once the cursor is
	 * obtained, the finally block closes it on every path, including when a row throws.
	 */
	public static JSONArray getContactAddresses(ContactDbAdapter contactDbAdapter, String contactId) {
		JSONArray json = null;
		Cursor cursor = null;
		try {
			cursor = contactDbAdapter.fetchContactAddresses(contactId);
			if (cursor.getCount() > 0) {
				json = new JSONArray();
				// Column indexes are looked up once, before the loop, instead of on every row.
				int indexType = cursor.getColumnIndex("TYPE");
				int indexStreet = cursor.getColumnIndex("STREET");
				int indexCity = cursor.getColumnIndex("CITY");
				int indexState = cursor.getColumnIndex("STATE");
				int indexCountry = cursor.getColumnIndex("COUNTRY");
				int indexPostcode = cursor.getColumnIndex("POSTCODE");
				int indexLabel = cursor.getColumnIndex("LABEL");
				while (cursor.moveToNext()) {
					// The JSONException is caught per row, so one bad row is printed and skipped
					// while later rows are still added.
					try {
						JSONObject jsonObj = new JSONObject();
						int addresstype = cursor.getInt(indexType);
						jsonObj.put("type", Mappings.getAddressTypeAsString(addresstype));
						addIfHasValue(jsonObj, "street", cursor.getString(indexStreet));
						addIfHasValue(jsonObj, "city", cursor.getString(indexCity));
						addIfHasValue(jsonObj, "state", cursor.getString(indexState));
						addIfHasValue(jsonObj, "country", cursor.getString(indexCountry));
						addIfHasValue(jsonObj, "postcode", cursor.getString(indexPostcode));
						// the label only matters for custom address types
						if (addresstype == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM) {
							addIfHasValue(jsonObj, "label", cursor.getString(indexLabel));
						}
						json.put(jsonObj);
					}catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}finally {
			if (cursor != null)
				cursor.close();
		}
		return json;
	}

	/**
	 * A null or zero-length value leaves the key out of the object entirely instead of storing an
	 * empty string.
	 */
	private static void addIfHasValue(JSONObject json, String key, String value) throws JSONException {
		if (value != null && value.length() > 0)
			json.put(key, value);
	}

}
