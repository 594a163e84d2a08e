/*
 * Picks the account under which phonebook contacts are stored. It tries, in this order, a fixed
 * account on HTC devices, the device account whose type matches Utilities.getAccountType(), the
 * non-Google account that owns the most standard contact groups (English titles first, Italian
 * ones if none match), and last an app account on Galaxy Nexus or a placeholder account named
 * "null". The result is never null.
 */
package it.ixdevex.timphonebook.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timphonebook.TimCloudAccountActivity;

import java.util.HashMap;
import java.util.Map;

public class PhonebookAccountInfos {
	public static Account getPhonebookInfos(){

        // On HTC the fixed account returns before AccountManager or the contacts provider is
        // queried.
        if(DeviceUtils.getDeviceBrand().toLowerCase().equalsIgnoreCase("htc")) {
            return new Account("pcsc", "com.htc.android.pcsc");
        }
        Context ctx = SharedApplication.INSTANCE.getApplicationContext();
		AccountManager manager = AccountManager.get(ctx);
		Account[] accountList = manager.getAccounts();
		Account phonebookAccount = null;
		
		String defaultAccountType = Utilities.getAccountType();
        Utils.logPB("getPhonebookInfos() - defaultAccountType = " + defaultAccountType);
		if(accountList != null){
			// Scans from last to first, so if several accounts share the default type, the last
			// one in getAccounts order is picked; the type match ignores case, and a null default
			// type matches nothing.
			for (int i = accountList.length; i > 0; i--) {
                String accountName = accountList[i - 1].name;
				String accountType = accountList[i - 1].type;
                Utils.logPB("getPhonebookInfos() - accountName: " + accountName);
                Utils.logPB("getPhonebookInfos() - accountType: " + accountType);
                Utils.logPB("getPhonebookInfos() - ===================");
                if(defaultAccountType != null && accountType.equalsIgnoreCase(defaultAccountType)) {
                    Utils.logPB("getPhonebookInfos() - found default Account: name = " + accountName + "; type = " + accountType);
					phonebookAccount = new Account(accountName, accountType);
					break;
				}
			}
			
		}
		else{
			Utils.logPB("getPhonebookInfos() - accountList == null");
		}
		
		// in mancanza dell'account di default si sceglie l'account con piu' gruppi standard (inglesi o italiani)
		Cursor c = null;
		// The finally block closes the cursor on every path through the group-based search.
		try{
			if(phonebookAccount == null){
				// Only groups whose title contains one of the listed names and whose account type
				// is not com.google are counted; LIKE with % matches the name anywhere in the
				// title.
				String selection = "account_type != 'com.google' AND (title LIKE '%My Contacts%' OR title LIKE '%Coworkers%' OR title LIKE '%Family%' OR title LIKE '%Friends%')";
				c = ctx.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[]{ContactsContract.Groups.ACCOUNT_NAME, ContactsContract.Groups.ACCOUNT_TYPE, ContactsContract.Groups.TITLE}, selection, null, null);
				Integer numberRow = c.getCount();
                Utils.logPB("getPhonebookInfos() - Group eng - #ACCOUNT "+numberRow.toString());
				if(numberRow == 0){
					selection = "account_type != 'com.google' AND (title LIKE '%Contatti personali%' OR title LIKE '%Colleghi%' OR title LIKE '%Famiglia%' OR title LIKE '%Amici%')";
					c = ctx.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[]{ContactsContract.Groups.ACCOUNT_NAME, ContactsContract.Groups.ACCOUNT_TYPE, ContactsContract.Groups.TITLE}, selection, null, null);
					numberRow = c.getCount();
                    Utils.logPB("getPhonebookInfos() - Group ita - #ACCOUNT "+numberRow.toString());
				}
                // Fewer than two matching group rows skip the counting entirely and fall through
                // to the last fallback, e.g. one matching group is not enough to pick its account.
                if(numberRow >= 2){
                    Map<Account,Integer> accountCount = new HashMap<Account,Integer>();
					while (c.moveToNext()) {
						String accountName = c.getString(c.getColumnIndex(ContactsContract.Groups.ACCOUNT_NAME));
						String accountType = c.getString(c.getColumnIndex(ContactsContract.Groups.ACCOUNT_TYPE));
						// Null name or type is replaced by "*null*" so the Account can still be
						// built and counted.
						accountName = accountName != null ? accountName : "*null*";
                        accountType = accountType != null ? accountType : "*null*";
						Account a = new Account(accountName, accountType);
                        Utils.logPB("getPhonebookInfos() - ACCOUNT "+ c.getString(c.getColumnIndex(ContactsContract.Groups.TITLE))+"-"+accountName+"-"+accountType);
                        // numberRow is reused here as the running group count of the current
                        // account, e.g. rows for A, A and B end with A = 2 and B = 1.
                        numberRow = accountCount.get(a);
                        if(numberRow == null) {
                            numberRow = 1;
                        }else {
                            numberRow = numberRow + 1;
                        }
                        accountCount.put(a, numberRow);
					}

                    Utils.logPB("Trovati " + accountCount.size() + " account aventi i gruppi analizzati");

                    int size = 0;
                    for(Account a : accountCount.keySet()) {
                        Integer count = accountCount.get(a);
                        Utils.logPB("In analisi l'account:  "+a+" con "+count+" gruppi");
                        // The strict greater-than keeps the first account that reaches the highest
                        // count, and HashMap iteration order is unspecified, so a tie picks either
                        // account.
                        if(count != null && count > size) {
                            Utils.logPB("L'account presenta piu' gruppi del precedente -> candidato ad essere l'account ritornato ");
                            size = count;
                            phonebookAccount = a;
                        } else {
                            Utils.logPB("Scarto l'account perche' presenta meno gruppi del precedente");
                        }
                    }
                    Utils.logPB("Selezionato l'account: "+ phonebookAccount);
				}
			}
			if(phonebookAccount == null){
				// su Galaxy Nexus si usa l'account dell'applicazione, altrimenti un account fittizio
				String defaultDeviceModel = Build.MODEL;
				String phonebookAccountName = null;
                Utils.logPB("getPhonebookInfos() - Phone model:" + defaultDeviceModel);
				// On Galaxy Nexus the account activity is started and the app's account is
				// returned at once, without waiting for the activity; NEW_TASK is needed because
				// the application context is not an Activity.
				if (defaultDeviceModel != null && defaultDeviceModel.equals("Galaxy Nexus")) {
					phonebookAccountName = ctx.getResources().getString(R.string.sync_adapter_account_name);
					Intent accountIntent = new Intent(ctx, TimCloudAccountActivity.class);
					accountIntent.putExtra("username", phonebookAccountName);
					accountIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ctx.startActivity(accountIntent);
					phonebookAccount = new Account(phonebookAccountName, "it.timcloud.account");
				}else{
					// Placeholder account whose name and type are both the literal string "null",
					// so callers always get an object.
					phonebookAccount = new Account("null", "null");
				}
			}

		} finally {
			if (c != null) {
				c.close();
			}
		}
		return phonebookAccount;
	}
}
