/*
 * Receives the two authentication broadcasts that AuthenticationService sends and passes each one
 * to the AuthenticationProxy singleton. This is how results produced inside the service reach the
 * proxy. Intents with any other action are ignored.
 */
package it.ixdevex.timcloud.authentication.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.ixdevex.timcloud.authentication.model.AthenticationResult;
import it.ixdevex.timcloud.util.Utils;

public class AuthenticationProxyBroadcastReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "AuthenticationProxyBroadcastReceiver";

    /**
     * These action strings must match the ones AuthenticationService puts on its intents, and the
     * service reads them from these same constants.
     */
    public static final String AUTHENTICATION_RESULT_ACTION = "it.ixdevex.timcloud.authentication.AUTHENTICATION_RESULT";
    public static final String LOGOUT_NOTIFICATION_ACTION   = "it.ixdevex.timcloud.authentication.LOGOUT_NOTIFICATION";

    public AuthenticationProxyBroadcastReceiver() {
        super();

        Utils.log(LOG_TAG,  "Created AuthenticationProxyBroadcastReceiver");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();

        if(AUTHENTICATION_RESULT_ACTION.equals(intentAction) ) {
            // The "authResult" extra key must be the same one the service uses with putExtra.
            AthenticationResult result = intent.getParcelableExtra("authResult");
            Utils.log(LOG_TAG,  "onReceive - AUTHENTICATION_RESULT_ACTION -> result = " + result);

            AuthenticationProxy authProxy = AuthenticationProxy.getInstance();
            authProxy.onAuthenticationResult(result);
        }
        else if(LOGOUT_NOTIFICATION_ACTION.equals(intentAction)) {
            Utils.log(LOG_TAG,  "onReceive - LOGOUT_NOTIFICATION_ACTION");

            AuthenticationProxy authProxy = AuthenticationProxy.getInstance();
            // A logout intent carries no extras, so the proxy is only told that a logout happened.
            authProxy.notifyLogout();
        }
    }
}
