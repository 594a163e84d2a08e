/*
 * Exposes the authentication delegate to bound clients through an IAuthenticationService binder.
 * Token queries answer directly. Login calls only report whether the request was accepted; the
 * real outcome reaches authListener, which rebroadcasts it inside the app package for
 * AuthenticationProxyBroadcastReceiver to forward. Logout calls run on the delegate and then
 * broadcast a logout notice. The delegate is fetched in onCreate and initialised on each bind, so
 * the binder methods rely on both having run.
 */
package it.ixdevex.timcloud.authentication.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import it.ixdevex.timcloud.authentication.AuthenticationListener;
import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.model.AthenticationResult;
import it.ixdevex.timcloud.authentication.model.TokenInfo;
import it.ixdevex.timcloud.util.Utils;

/**
 * Wrapper per l'esposizione pubblica del {@link AuthenticationDelegate}.
 */
public class AuthenticationService extends Service {

    private static final String LOG_TAG = "AuthenticationService";

    /**
     * Holds the shared delegate singleton and is null until onCreate runs.
     */
    private AuthenticationDelegate authManager;

    private void notifyLogout(){
    	Intent authResultIntent = new Intent(AuthenticationProxyBroadcastReceiver.LOGOUT_NOTIFICATION_ACTION);
    	// Limits delivery to receivers in this application's package.
    	authResultIntent.setPackage(getPackageName());
    	sendBroadcast(authResultIntent);
    }

    /**
     * Passed to every login call on the delegate. Each result it gets is sent as the "authResult"
     * extra, which the receiver reads back.
     */
    private AuthenticationListener authListener = new AuthenticationListener() {

		@Override
		public void onAuthenticationResult(AthenticationResult result) {
			Utils.log(LOG_TAG,  "onAuthenticationResult - Sending broadcast - result = " + result);

			Intent authResultIntent = new Intent(AuthenticationProxyBroadcastReceiver.AUTHENTICATION_RESULT_ACTION);
			authResultIntent.putExtra("authResult", result);
			authResultIntent.setPackage(getPackageName());
			sendBroadcast(authResultIntent);
		}
	};

    /**
     * Each method that returns a result wraps it the same way: success true with the token, or
     * success false with the AuthenticationException. Other exceptions are not caught here.
     */
    private final IAuthenticationService.Stub implementation = new IAuthenticationService.Stub() {

		@Override
		public AthenticationResult getCurrentTokenInfo()	throws RemoteException {
			AthenticationResult result = new AthenticationResult();

			try {
				TokenInfo tokenInfo = authManager.getToken();

				result.setSuccess(true);
				result.setResult(tokenInfo);
			}
			catch(AuthenticationException ae) {
				Utils.logError(LOG_TAG, "Errore durante il reperimento dello stato corrente", ae);

				result.setSuccess(false);
				result.setError(ae);
			}

			return result;
		}

		@Override
		public AthenticationResult regenerateToken(String oldToken) throws RemoteException {
			AthenticationResult result = new AthenticationResult();

			try {
				TokenInfo tokenInfo = authManager.refresh(oldToken, authListener, false);

				result.setSuccess(true);
				result.setResult(tokenInfo);
			}
			catch(AuthenticationException ae) {
				Utils.logError(LOG_TAG, "Errore durante il reperimento dello stato corrente", ae);

				result.setSuccess(false);
				result.setError(ae);
			}

			return result;
		}

		@Override
		public AthenticationResult userAuthentication(String user,String password, boolean isDCA) throws RemoteException {
			AthenticationResult result = new AthenticationResult();

			try {
				authManager.userAuthentication(user, password, isDCA, authListener);

				// Success here only means the request started without an exception; the
				// authentication result comes later through authListener.
				result.setSuccess(true);
			}
			catch(AuthenticationException ae) {
				Utils.logError(LOG_TAG, "Errore durante il reperimento dello stato corrente", ae);

				result.setSuccess(false);
				result.setError(ae);
			}

			return result;
		}

		@Override
		public AthenticationResult userAuthenticationTimPersonal(String url) throws RemoteException {
			AthenticationResult result = new AthenticationResult();

			try {
				authManager.userAuthentication(url, authListener);

				result.setSuccess(true);
			}
			catch(AuthenticationException ae) {
				Utils.logError(LOG_TAG, "Errore durante il reperimento dello stato corrente", ae);

				result.setSuccess(false);
				result.setError(ae);
			}

			return result;
		}

		@Override
		public AthenticationResult mobileNumberAuthentication()	throws RemoteException {
			AthenticationResult result = new AthenticationResult();

			try {
				authManager.mobileNumberAuthentication(authListener);

				result.setSuccess(true);
			}
			catch(AuthenticationException ae) {
				Utils.logError(LOG_TAG, "Errore durante il reperimento dello stato corrente", ae);

				result.setSuccess(false);
				result.setError(ae);
			}

			return result;
		}

		@Override
		public void logout() throws RemoteException {
			// The broadcast follows the delegate call, so receivers learn of the logout only after
			// it has run, and no notice is sent if logOut throws.
			authManager.logOut();
			notifyLogout();
		}

		@Override
		public void lightLogout() throws RemoteException {
			authManager.lightLogOut();
			notifyLogout();
		}
  	};

    @Override
    public void onCreate() {
    	super.onCreate();

        authManager = AuthenticationDelegate.getInstance();
    }

	@Override
	public IBinder onBind(Intent intent) {
		// Called on every bind, before the binder is handed out, so the delegate is ready for the
		// first remote call.
		authManager.init();

		return implementation;
	}
}
