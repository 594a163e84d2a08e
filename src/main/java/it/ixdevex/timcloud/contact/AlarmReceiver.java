/*
 * Runs on an alarm broadcast. It asks AuthenticationProxy for a token, and only when the token is
 * non-empty it starts ContactService, passing the polling period and the no-polling window read
 * from the timcloud_prefs preferences. Otherwise it only logs.
 */
package it.ixdevex.timcloud.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.util.Utils;

public class AlarmReceiver extends BroadcastReceiver { 
	 @Override 
	 public void onReceive(Context context, Intent intent) { 
		 SharedPreferences settings = context.getSharedPreferences("timcloud_prefs", Context.MODE_PRIVATE);
		  String token = null;
			try {
				token = AuthenticationProxy.getSimpleToken();
			} catch (AuthenticationException e) {
				// A failed token lookup leaves token null, so it falls into the not-logged-in
				// branch below and no service is started.
				Utils.logError("Errore durante il reperimento del token", e);
			}
			if (Utils.isEmptyString(token) == true) {
				Utils.log("Utente non loggato -> non faccio nulla");
			} else {
				Utils.log("Utente loggato -> avvio il contactService");
				Intent i = new Intent(context, ContactService.class);
				// The default of 43200000 ms is 12 hours, used when no period has been saved.
				long notificationPollingPeriod = settings.getLong("notificationPollingPeriod", 43200000L);
				String noPollingFrom = settings.getString("noPollingFrom", "");
				String noPollingTo = settings.getString("noPollingTo", "");
				i.putExtra("notificationPollingPeriod", notificationPollingPeriod);
				i.putExtra("noPollingFrom", noPollingFrom);
				i.putExtra("noPollingTo", noPollingTo);
				context.startService(i);
			}
	 }
}
