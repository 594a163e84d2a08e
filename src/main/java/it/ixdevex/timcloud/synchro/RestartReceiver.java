package it.ixdevex.timcloud.synchro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.ixdevex.timcloud.authentication.AuthenticationListener;
import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.model.AthenticationResult;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.util.Utils;

/**
 * Fired by the alarm set in SynchroService.onDestroy. It starts the service again once a token is
 * available.
 */
public class RestartReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		
		AuthenticationProxy authManager = AuthenticationProxy.getInstance();
		AuthenticationListener authListener = new AuthenticationListener() {
			@Override
			public void onAuthenticationResult(AthenticationResult result) {
				// task asincrono
				if (result.isSuccess()) {
					// Dopo l'autenticazione, lancio la restart con il token acquisito
					manageToken(context);
				}
			}
		};
		// primo richiamo e' sincrono
		try {
			// A null token means authentication continues asynchronously and the listener starts
			// the service. Starting it here too would start it twice.
			if(authManager.getToken(authListener, false)==null){
				// caso in cui l'autenticazione avviene in modo asincrono
				return;
			}			
		} catch (AuthenticationException e) {
			// After this failure nothing restarts the service.
			Utils.logError("Errore durante il reperimento del token", e);
			// NON proseguo
			return;
		}	
		
		// caso in cui il token e' quindi disponibile sincronamente
		manageToken(context);
	}
	
	private void manageToken(Context context){
		Intent i= new Intent(context, SynchroService.class);
		context.startService(i);
	}
}
