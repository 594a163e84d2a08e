/*
 * Adds a single account of the app's account type for the username passed in the launching intent,
 * then starts the sync adapter service and closes itself. onCreate rejects launches that carry no
 * username. It hands the rest to a background task, passing a fixed password.
 */
package it.ixdevex.timphonebook;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import it.ixdevex.timcloud.R;
import it.ixdevex.timcloud.util.Utils;

public class TimCloudAccountActivity extends AccountAuthenticatorActivity {
	private String username;
	private String password;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		username = this.getIntent().getStringExtra("username");
		//non ci serve la password
		password = "timCloudPass";
		
		// Without a username extra the activity shows a message and closes; the password check
		// cannot fail, since the password is fixed just above.
		if (username == null || username.length() <= 0|| password.length() <= 0) {
			Toast.makeText(this, getResources().getString(R.string.sync_adapter_no_adding_manually), Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		LoginTask t = new LoginTask(this);
		t.execute(username, password);
	}
	
	

	private class LoginTask extends AsyncTask<String, Void, Boolean> {
		Context mContext;

		LoginTask(Context c) {
			mContext = c;
		}

		@Override
		public Boolean doInBackground(String... params) {
			String user = params[0];
			String pass = params[1];
			Account account = new Account(user, "it.timcloud.account");
			AccountManager am = AccountManager.get(mContext);
			Account[] timCloudAccountsOnThisPhone = am.getAccountsByType(account.type);

			// Only one account of this type is allowed: if any already exists, nothing is added
			// and the task returns false.
			if (timCloudAccountsOnThisPhone.length == 0) {
				Utils.logPB("No TimCloud Account");
				if (am.addAccountExplicitly(account, pass, null)) {
					Bundle result = new Bundle();
					result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
					result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
					// Reports the new account back to the AccountManager caller when the activity
					// finishes.
					setAccountAuthenticatorResult(result);
					// Marks the account syncable for the contacts authority, so the system will
					// run the sync adapter for it.
					ContentResolver.setIsSyncable(account, "com.android.contacts", 1);
					Utils.logPB("Account added successfully");
					return true;
				} else {
					Utils.logPB("Error while adding account");
					return false;
				}
			} else {
				Utils.logPB("A TimCloud Account has already been created");
				return false;
			}
		}

		@Override
		public void onPostExecute(Boolean result) {
			// Runs whatever the result, so the service is started even when no account was added.
			startService(new Intent(mContext, ContactsSyncAdapterService.class));
			finish();
		}
	}

}
