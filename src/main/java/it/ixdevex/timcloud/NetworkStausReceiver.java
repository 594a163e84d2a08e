/*
 * Reacts to network broadcasts by querying the connection type through NetworkTypeConnection. On a
 * mobile network outside Italy it shows a roaming warning at most every six hours. On an Italian
 * mobile network of another operator it shows a notice that cannot be dismissed, and its button
 * closes the screen. Both dialogs cast the context to Activity, so the receiver must be registered
 * from an activity. It clears offline mode when connected, and on WifiFirstAccessActivity a mobile
 * connection moves the user to TabApp.
 */
package it.ixdevex.timcloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import it.ixdevex.timcloud.util.NetworkTypeConnection;
import it.ixdevex.timcloud.util.Utils;

public class NetworkStausReceiver extends BroadcastReceiver{

	/**
	 * One helper per receiver, pointed at the incoming context on each broadcast before any query.
	 */
	final NetworkTypeConnection nc = new NetworkTypeConnection();

	@Override
	public void onReceive(Context context, Intent intent) {

		final Context ctx = context;

		nc.setContext(context);
		
		final SharedPreferences prefs = context.getSharedPreferences("timcloud_prefs", 0);
		// A value of 0 means no roaming warning has been acknowledged yet.
		long dataLastRoaming = prefs.getLong("lastRoamingDate", 0);
		
		if (nc.isMobileNetwork() && !nc.isItalianNetwork()) { 
			// avviso di roaming al massimo ogni 6 ore
			if((dataLastRoaming == 0) || ((System.currentTimeMillis() - dataLastRoaming) > (6 * 3600000))){
			
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.loginactivity_alert1_tit);
					builder.setMessage(R.string.loginactivity_alert1_txt);
					builder.setPositiveButton(R.string.loginactivity_alert1_but1, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Only the positive button records the time. Declining closes the
							// activity, and the next broadcast warns again.
							SharedPreferences.Editor editor = prefs.edit();
							editor.putLong("lastRoamingDate", System.currentTimeMillis());
							editor.commit();

							dialog.cancel();
						}
					});
					builder.setNegativeButton(R.string.loginactivity_alert1_but2, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.cancel();
							
							((Activity)ctx).finish();
						}
					});
					builder.show();
				}
				catch (Exception ex){ }
			}
		} else if (nc.isMobileNetwork() && nc.isOtherOperatorNetwork()) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.loginactivity_alert1_tit);
			// Cannot be dismissed with back or an outside tap; its only button also finishes the
			// activity.
			builder.setCancelable(false);
			builder.setMessage(R.string.loginactivity_notim_txt);
			builder.setPositiveButton(R.string.loginactivity_notim_but1, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
					
					((Activity)ctx).finish();
				}
			});
			builder.show();		

		}
		
		// Regaining a connection clears offline mode; losing one does not set it here.
		if (nc.isConnected())
			Utils.setOfflineMode(false);
		
		if (context instanceof WifiFirstAccessActivity) {
			
			// Runs after the dialogs, so on the Wi-Fi first-access screen any mobile connection
			// starts TabApp and closes the current screen.
			if (nc.isMobileNetwork()) {
				
				final Intent intentStart = new Intent(ctx, TabApp.class);
				
				ctx.startActivity(intentStart);
				((Activity)ctx).finish();
			}
		}
	}
}
