/*
 * Static helpers that read from and write to the Android contacts provider through the application
 * context taken from SharedApplication.INSTANCE. The counting methods query ContactsContract.Data
 * and gather ids into sets, so several data rows of one contact count once. They return either an
 * int or a map of decimal-string counts. deleteContacts removes raw contacts for an account.
 * isBirthdayStringMode inserts a temporary raw contact, reads its birthday back and then deletes
 * it. formatWhereClause and appendWhereClause build selection strings and double single quotes in
 * values.
 */
package it.ixdevex.timphonebook.contact;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timphonebook.PhonebookManager;
import it.ixdevex.timphonebook.utils.SharedApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ContactDbUtils {

    private static String TAG = ContactDbUtils.class.getSimpleName() + " - ";

    /**
     * Counts Data rows of the structured-name kind for the given account, one row per name entry.
     * A raw contact with no name row is not counted. A null cursor gives 0.
     */
    public static int getContactsCount(String accountName, String accountType) {

        Context context = SharedApplication.INSTANCE.getApplicationContext();
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        String[] projection = new String[] { ContactsContract.Data.RAW_CONTACT_ID };
        // Passing null for the account name or type drops that condition from the filter.
        String where = formatWhereClause(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, accountName, accountType);
        Utils.logPB(TAG + where);
        int count = 0;

        try {
            cursor = cr.query(ContactsContract.Data.CONTENT_URI, projection, where, null, null);
            if(cursor != null)
                count = cursor.getCount();
        } finally{
            if(cursor != null){
                cursor.close();
            }
        }

        Utils.logPB(TAG + "getContactsCount: " + accountName + " - " + accountType);
        Utils.logPB(TAG + "getContactsCount: found " + count + " contacts");
        return count;

    }

    /**
     * Reads the account name and type of every Data row. The HashSet keeps one entry per distinct
     * name and type pair, since Account compares on both.
     */
    public static Set<Account> getAccounts() {
        Set<Account> accounts = new HashSet<Account>();
        Context context = SharedApplication.INSTANCE.getApplicationContext();
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;

        try {

            cursor = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[] {ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE},
                    null,
                    null,
                    null);

            if(cursor != null){
                while(cursor.moveToNext()){
                    String accountName = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
                    String accountType = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
                    Account account = new Account(accountName, accountType);
                    accounts.add(account);
                }

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return accounts;
    }

    /**
     * Deletes raw contacts of the given account as a sync adapter, which removes the rows outright
     * instead of only flagging them as deleted.
     */
    public static void deleteContacts(String accountName, String accountType) {

        Context context = SharedApplication.INSTANCE.getApplicationContext();
        ContentResolver cr = context.getContentResolver();
        // With no mime type, only the account conditions go into the clause. If both account
        // arguments are null, the clause carries no account filter.
        String where = formatWhereClause(null, accountName, accountType);
        Utils.logPB(TAG + where);

        Uri uri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build();

        int count = cr.delete(uri, where, null);

        Utils.logPB(TAG + "deleteContacts: " + accountName + " - " + accountType);
        Utils.logPB(TAG + "deleteContacts: deleted " + count + " contacts");
    }

    /**
     * Joins an equality test for each non-null argument with AND, in a fixed order: mime type,
     * account name, account type. For example, mime "m", name "a'b" and type null give MIMETYPE
     * ='m' AND ACCOUNT_NAME ='a''b'.
     */
    private static String formatWhereClause(String mimeTypeValue, String accountName, String accountType) {
        String where = "";

        if (mimeTypeValue != null) {
            where = appendWhereClause(where, ContactsContract.Data.MIMETYPE, mimeTypeValue);
        }

        if (accountName != null) {
            where = appendWhereClause(where, ContactsContract.RawContacts.ACCOUNT_NAME, accountName);
        }

        if (accountType != null) {
            where = appendWhereClause(where, ContactsContract.RawContacts.ACCOUNT_TYPE, accountType);
        }

        return where;
    }

    /**
     * Appends one key ='value' term to an existing clause. A null or empty clause gets no leading
     * AND.
     */
    private static String appendWhereClause(String where, String key, String value) {
        if (where == null)
            where = "";

        if (where.length() > 0)
            where += " AND ";

        // quotes are doubled so the value stays inside the SQL string literal
        where += key + " ='" + value.replace("'", "''") + "'";
        return where;
    }

    /**
     * Returns up to two entries as decimal strings. "totalContacts" is the number of distinct
     * aggregate contact ids over all Data rows. "localContacts" is the number of distinct raw
     * contact ids for the current account. A key is absent when its query returns a null cursor.
     */
    public static Map<String, String> getContactsInfos(){
        Map<String, String> map = new HashMap<>();
        Cursor cursor = null;
        Cursor cursor1 = null;
        Context context = SharedApplication.INSTANCE.getApplicationContext();
        // May be null. In that case the second count below covers raw contacts of every account.
        String accountName = PhonebookManager.getInstance().getAccountName();

        //Get total contacts
        try {
            cursor = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data.CONTACT_ID},
                    null,
                    null,
                    null);

            // A TreeSet removes repeats, since each contact appears once per data row. Three rows
            // for one contact id count as 1.
            Set<String> totalContacts = new TreeSet<>();

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                    totalContacts.add(contactId);
                }

                Utils.logPB("TOTAL CONTACTS: " + totalContacts.size());

                map.put("totalContacts", Integer.valueOf(totalContacts.size()).toString());

            }
        }finally{
                if (cursor != null) {
                    cursor.close();
                }
            }
        //Get contacts per account
        try {
            if(accountName != null) {
                cursor1 = context.getContentResolver().query(
                        ContactsContract.Data.CONTENT_URI,
                        new String[]{ContactsContract.Data.RAW_CONTACT_ID},
                        ContactsContract.RawContacts.ACCOUNT_NAME + " ='" + accountName.replace("'", "''") + "'",
                        null,
                        null);

                if (cursor1 != null) {

                    Set<String> totalContacts = new TreeSet<>();

                    while (cursor1.moveToNext()) {
                        String contactId = cursor1.getString(cursor1.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                        totalContacts.add(contactId);
                    }

                    Utils.logPB("LOCAL CONTACTS: " + totalContacts.size());

                    map.put("localContacts", Integer.valueOf(totalContacts.size()).toString());
                }
            }else{
                cursor1 = context.getContentResolver().query(
                        ContactsContract.Data.CONTENT_URI,
                        new String[]{ContactsContract.Data.RAW_CONTACT_ID},
                        null,
                        null,
                        null);

                if (cursor1 != null) {

                    Set<String> totalContacts = new TreeSet<>();

                    while (cursor1.moveToNext()) {
                        String contactId = cursor1.getString(cursor1.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                        totalContacts.add(contactId);
                    }

                    Utils.logPB("LOCAL CONTACTS: " + totalContacts.size());

                    map.put("localContacts", Integer.valueOf(totalContacts.size()).toString());
                }
            }
        }finally {
            if (cursor1 != null) {
                cursor1.close();
            }
        }
        // Runs the per-account counts as well. Only the map built here is returned.
        getContactsPerAccountInfos();
        return map;
    }

    /**
     * Counts distinct raw contacts per account type and returns them as decimal strings. One fixed
     * type is always queried first. Then each account from AccountManager is tested against four
     * type patterns in turn, and only the first pattern that matches is used. Each pattern writes
     * a fixed map key, so when several accounts match the same pattern, the last one processed
     * sets the value.
     */
    public static Map<String, String> getContactsPerAccountInfos(){
        Map<String, String> map = new HashMap<>();
        Cursor cursor = null;
        Context context = SharedApplication.INSTANCE.getApplicationContext();
        Account[] accountList = AccountManager.get(context).getAccounts();

        //Gmail
        try {
            // This type is queried directly by value, whether or not AccountManager lists such an
            // account.
            String typeValue = "com.google";

            cursor = context.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data.RAW_CONTACT_ID},
                    ContactsContract.RawContacts.ACCOUNT_TYPE + " ='" + typeValue + "'",
                    null,
                    null);

            Set<String> accountContacts = new TreeSet<>();

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String accountContact = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                    accountContacts.add(accountContact);
                }

                Utils.logPB("GOOGLE CONTACTS: " + accountContacts.size());

                map.put("com.google", Integer.valueOf(accountContacts.size()).toString());

            }
        } finally {

            if (cursor != null) {
                cursor.close();
            }

        }

        // The accounts come from AccountManager rather than from the contact rows, so an account
        // with no contacts still gets a key whose value is "0".
        for (Account account : accountList) {

            //Facebook
            if(account.type.contains("facebook")) {

                // Reset before each query so the finally block never closes a cursor from an
                // earlier iteration a second time.
                cursor = null;

                try {

                    cursor = context.getContentResolver().query(
                            ContactsContract.Data.CONTENT_URI,
                            new String[]{ContactsContract.Data.RAW_CONTACT_ID},
                            ContactsContract.RawContacts.ACCOUNT_TYPE + " ='" + account.type + "'",
                            null,
                            null);
                    // An empty cursor skips the loop and stores its count, which is 0 in that
                    // case.
                    if (cursor != null && cursor.getCount() != 0) {
                        Set<String> accountContacts = new TreeSet<>();

                        while (cursor.moveToNext()) {
                            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                            accountContacts.add(contactId);
                        }

                        Utils.logPB("FACEBOOK CONTACTS: " + accountContacts.size());

                        map.put("facebook", Integer.valueOf(accountContacts.size()).toString());

                    } else {
                        Utils.logPB("FACEBOOK CONTACTS: " + 0);
                        map.put("facebook", Integer.valueOf(cursor.getCount()).toString());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }else if(account.type.equals("com.android.exchange")){
                cursor = null;

                try {

                    cursor = context.getContentResolver().query(
                            ContactsContract.Data.CONTENT_URI,
                            new String[]{ContactsContract.Data.RAW_CONTACT_ID},
                            ContactsContract.RawContacts.ACCOUNT_TYPE + " ='" + account.type + "'",
                            null,
                            null);
                    if (cursor != null && cursor.getCount() != 0) {
                        Set<String> accountContacts = new TreeSet<>();

                        while (cursor.moveToNext()) {
                            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                            accountContacts.add(contactId);
                        }

                        Utils.logPB("EXCHANGE CONTACTS: " + accountContacts.size());

                        map.put("com.android.exchange", Integer.valueOf(accountContacts.size()).toString());

                    } else {
                        Utils.logPB("EXCHANGE CONTACTS: " + 0);
                        map.put("com.android.exchange", Integer.valueOf(cursor.getCount()).toString());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }else if(account.type.contains("twitter")){
                cursor = null;

                try {

                    cursor = context.getContentResolver().query(
                            ContactsContract.Data.CONTENT_URI,
                            new String[]{ContactsContract.Data.RAW_CONTACT_ID},
                            ContactsContract.RawContacts.ACCOUNT_TYPE + " ='" + account.type + "'",
                            null,
                            null);
                    if (cursor != null && cursor.getCount() != 0) {
                        Set<String> accountContacts = new TreeSet<>();

                        while (cursor.moveToNext()) {
                            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                            accountContacts.add(contactId);
                        }

                        Utils.logPB("TWITTER CONTACTS: " + accountContacts.size());

                        map.put("twitter", Integer.valueOf(accountContacts.size()).toString());
                        cursor.close();
                    } else {
                        Utils.logPB("TWITTER CONTACTS: " + 0);
                        map.put("twitter", Integer.valueOf(cursor.getCount()).toString());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }else if(account.type.contains("skype")){
                cursor = null;

                try {

                    cursor = context.getContentResolver().query(
                            ContactsContract.Data.CONTENT_URI,
                            new String[]{ContactsContract.Data.RAW_CONTACT_ID},
                            ContactsContract.RawContacts.ACCOUNT_TYPE + " ='" + account.type + "'",
                            null,
                            null);
                    if (cursor != null && cursor.getCount() != 0) {
                        Set<String> accountContacts = new TreeSet<>();

                        while (cursor.moveToNext()) {
                            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                            accountContacts.add(contactId);
                        }

                        Utils.logPB("SKYPE CONTACTS: " + accountContacts.size());

                        map.put("skype", Integer.valueOf(accountContacts.size()).toString());

                    } else {
                        Utils.logPB("SKYPE CONTACTS: " + 0);
                        map.put("skype", Integer.valueOf(cursor.getCount()).toString());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }


       return map;
    }
    /**
     * Checks how the contacts provider stores a birthday given as a number. It inserts a temporary
     * contact whose birthday START_DATE is the long 1981, reads the value back as a string, and
     * returns whether it equals String.valueOf(1981L), which is "1981". The result stays true when
     * no matching contact or birthday row is found.
     */
    public static boolean isBirthdayStringMode(){
        boolean result = true;
        Context context = SharedApplication.INSTANCE.getApplicationContext();
        ContentResolver cr = context.getContentResolver();
        String displayName = "XYZ";
        long event = 1981L;


        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        // Operation 0 creates the raw contact. Its account type and name are literal strings, not
        // null values.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "null")
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, "null")
                .build());

        // displayName is a non-null constant, so the name row is always added.
        if (displayName != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName)
                    .build());
        }

        // The birthday is given as a long rather than a date string, which is the storage behavior
        // being probed.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, event)
                .withValue(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
                .build());



        ContentProviderResult[] results = null;
        try {

            // Any failure is only printed. results then stays null, and the cleanup in the finally
            // block is skipped.
            results = cr.applyBatch(ContactsContract.AUTHORITY, ops);

        } catch (Exception e)
        {
            e.printStackTrace();
        }

        Cursor cursor = null;

        try {

            // The name is passed as a selection argument, so it needs no quoting. The first
            // matching row is used, even if another contact shares the same display name.
            String where = ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME + " = ?";
            String[] projection = new String[]{ContactsContract.Data.RAW_CONTACT_ID};
            String[] displayNames = {displayName};

            cursor = cr.query(ContactsContract.Data.CONTENT_URI,
                    projection,
                    where,
                    displayNames,
                    null);

            if (cursor.moveToNext()) {

                String columnName = ContactsContract.Data.RAW_CONTACT_ID;
                String contactId = cursor.getString(cursor.getColumnIndex(columnName));

                Cursor birthdayCursor = null;

                try {
                    where = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + "=? AND " +
                            ContactsContract.CommonDataKinds.Event.TYPE + "=" + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;


                    projection = new String[]{ContactsContract.CommonDataKinds.Event.START_DATE};
                    String[] birthdays = new String[]{contactId, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE};

                    birthdayCursor = cr.query(
                            ContactsContract.Data.CONTENT_URI,
                            projection,
                            where,
                            birthdays, null);


                    if (birthdayCursor.moveToNext()) {

                        String birthday = birthdayCursor.getString(birthdayCursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));

                        // Compares the stored value with the decimal text of the long that was
                        // inserted.
                        result = String.valueOf(event).equals(birthday);
                    }

                } finally {

                    if(birthdayCursor != null){
                        birthdayCursor.close();
                    }
                }
            }

        } finally {

            if(cursor != null){
                cursor.close();
            }
            // results[0] holds the URI of the raw contact inserted by operation 0. It is deleted
            // as a sync adapter so the temporary contact is removed outright rather than left
            // flagged as deleted.
            if (results != null && results.length > 0 && results[0].uri != null) {
                cr.delete(results[0].uri.buildUpon()
                        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                        .build(), null, null);
            }
        }

        return result;
    }
}
