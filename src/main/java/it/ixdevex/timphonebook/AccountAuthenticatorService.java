/*
 * Hands the system an account authenticator whose only working request is adding an account. For
 * that request it returns an intent for TimCloudAccountActivity that carries the system's response
 * object, and the account manager starts that activity. Every other authenticator request returns
 * null.
 */
package it.ixdevex.timphonebook;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Autenticatore dell'account it.timcloud.account: senza di esso il sistema rifiuta
 * addAccountExplicitly. L'account lo aggiunge l'app (TimCloudAccountActivity); chiesto dalle
 * impostazioni apre la stessa activity, che senza username lo rifiuta.
 */
public class AccountAuthenticatorService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return new AbstractAccountAuthenticator(this) {

			public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] features, Bundle options) {
				Intent i = new Intent(AccountAuthenticatorService.this, TimCloudAccountActivity.class);
				// The response travels with the intent so the activity can report the outcome back
				// to the account manager.
				i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
				Bundle b = new Bundle();
				// Returning KEY_INTENT instead of an account result tells the account manager to
				// launch this intent.
				b.putParcelable(AccountManager.KEY_INTENT, i);
				return b;
			}

			public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
				return null;
			}

			public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
				return null;
			}

			public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
				return null;
			}

			public String getAuthTokenLabel(String authTokenType) {
				return null;
			}

			public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
				return null;
			}

			public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
				return null;
			}
		}.getIBinder();
	}
}
