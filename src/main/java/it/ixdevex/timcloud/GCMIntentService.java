/*
 * Receives GCM callbacks for the app and the phonebook sync. onRegistered saves the registration
 * ID, sends it through SendIOSTokenTask, and records the outcome in "prefs_gcm_sent". onMessage
 * first requires a token from AuthenticationProxy, then reads the sync type, sync tag and text
 * from the extras. It then does one of three things: change the sync profile through
 * SetProfileTask, start a phonebook sync, or post a status-bar notification. SetProfileHandler
 * finishes the profile change by storing the type, broadcasting it and scheduling or cancelling
 * the sync alarm. It uses mContext, which only onMessage sets.
 */
package it.ixdevex.timcloud;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.google.android.gcm.GCMBaseIntentService;

import it.ixdevex.timcloud.authentication.exception.AuthenticationException;
import it.ixdevex.timcloud.authentication.service.AuthenticationProxy;
import it.ixdevex.timcloud.notifications.FriendsNotificationActivity;
import it.ixdevex.timcloud.notifications.PerMeNotificationActivity;
import it.ixdevex.timcloud.task.SendIOSTokenTask;
import it.ixdevex.timcloud.util.NotificationUtil;
import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timphonebook.Config;
import it.ixdevex.timphonebook.PhonebookManager;
import it.ixdevex.timphonebook.task.SetProfileTask;
import it.ixdevex.timphonebook.utils.AlarmUtils;
import it.ixdevex.timphonebook.utils.SharedPrefs;
import it.ixdevex.timphonebook.utils.SynchUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;

public class GCMIntentService extends GCMBaseIntentService {

    /**
     * Assigned on every onMessage and used by SetProfileHandler to send its broadcast.
     */
    private Context mContext;

    //TIM Cloud
    public static final String GCM_NOTIFICATION_ACTION = "GCM_notification_action";

    @Override
    protected void onError(Context arg0, String arg1) {
    	Utils.log("#GCMIntentService - onError: errorId = " + arg1);
    }

    @Override
    protected void onMessage(Context arg0, Intent arg1) {
    	Utils.log("#GCMIntentService - onMessage");
    	Utils.logPB("#GCMIntentService - onMessage");

    	mContext = arg0;
    	//TIM Cloud
    	arg0.getSharedPreferences("timcloud_prefs", 0);

    	//-----------------------------------------------------------------------------------
        // GET TOKEN FROM AUTHENTICATION SERVICE
        //-----------------------------------------------------------------------------------
		try {
			// The token is fetched only as a gate and its value is discarded; if it cannot be
			// obtained, the whole message is dropped.
			AuthenticationProxy.getInstance().getToken();
		} catch (AuthenticationException authException) {
			Utils.logError("Errore durante il reperimento del token",authException);
			return;
		}

	    	/* ***********************************************************************
	         * PHONEBOOK
	         * ********************************************************************** */

        	String newSyncType = null;
        	String serverSyncTag = null;
            Intent mIntent = arg1;
            Bundle extras = mIntent.getExtras();
            Set<String> keys = extras.keySet();
            Iterator<String> iter = keys.iterator();
            Utils.log("#GCMIntentService - onMessage - keySet start");
            Utils.logPB("#GCMIntentService - onMessage - keySet start");
	        // Any key containing "syncType" sets newSyncType. Keys containing "syncTag" are read
	        // only while newSyncType is still empty. Either way a type wins: with syncTag "t1" and
	        // syncType "rw", the first branch below runs.
	        while (iter.hasNext()) {
	            String key = iter.next();
	            Utils.log("#GCMIntentService - onMessage - key = " + key + " - valore = " + extras.getString(key));
	            Utils.logPB("#GCMIntentService - onMessage - key = " + key + " - valore = " + extras.getString(key));
	            if (key.contains("syncType")) {
	            	// check syncType
	            	newSyncType = extras.getString(key);
	            } else if (newSyncType == null || newSyncType.equals("")){
	            	// check tag nel server
		            if (key.contains("syncTag")) {
		            	serverSyncTag = extras.getString(key);
		            }
	            }
	        }
	        Utils.log("#GCMIntentService - onMessage - keySet end");
	        Utils.logPB("#GCMIntentService - onMessage - keySet end");

	        // The final else branch is reached only when both sync values are empty, and this
	        // return then guarantees the message is non-null there.
	        String message = extras.getString("messaggio");
    	 	if (message == null) {
    	 		if ((serverSyncTag == null || serverSyncTag.equals("")) && (newSyncType == null || newSyncType.equals(""))) {
    	 			return;
    	 		}
    	 	} else {
    	 		Utils.logPB("#GCMIntentService - message: " + message);
    	 	}
    	 	
    	 	//Notifica di un amico
        	int res_id = R.drawable.friend_not_icn;
        	// Fixed notification IDs mean a new friend message replaces the previous friend
        	// notification, and the same holds for the per-me ID.
        	int notifId = 341284122;
        	Intent notificationIntent = new Intent(arg0, FriendsNotificationActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            boolean perMe = false;
    	 	
    	 	if (newSyncType != null && !newSyncType.equals("")) {
    			String deviceSyncTag = SharedPrefs.getInstance().getString("deviceSyncTag");
    			String deviceSyncType = SharedPrefs.getInstance().getString("syncType");
        		
        		// sul dispositivo è "ma" senza tag: si resta in "ma"
        		if (!newSyncType.equals("ma") && deviceSyncType.equals("ma") && deviceSyncTag == null) {
        			newSyncType = "ma";	        			
        		}
        		
        		// The profile is changed only when the type really differs; SetProfileHandler
        		// receives the result.
        		if (!newSyncType.equals(deviceSyncType)) {
        			// aggiorno il servizio con il nuovo tipo ricevuto in GCM
        			SetProfileHandler setProfileHandler = new SetProfileHandler();
        			new SetProfileTask(setProfileHandler, arg0).execute(newSyncType);
        		}
    		 
        	} else if (serverSyncTag != null && !serverSyncTag.equals("")) {
        		// notifica con variazione del tag nel servizio -> eseguire l'allineamento
        		
        		String deviceSyncTag = SharedPrefs.getInstance().getString("deviceSyncTag");
        		
        		// With no device tag stored, a server tag change is ignored.
        		if (deviceSyncTag != null) {
        			String syncType1 = SharedPrefs.getInstance().getString("syncType");
        			// Syncs when the device type is not "au" or the tags differ. An "au" device
        			// with the same tag does nothing, while an "rw" device with the same tag still
        			// syncs.
        			if (!syncType1.equals("au") || !deviceSyncTag.equals(serverSyncTag)) {
		        		// il tag è diverso da quello locale -> allineare
		        		SharedPrefs.getInstance().setBoolean("fromNotification", true);
		        		String op = PhonebookManager.getInstance().getCurrentTaskOperation();
		        		boolean valid = PhonebookManager.getInstance().isCurrentTaskOperationValid();
		        		// "fromNotification" is set in any case, but a sync starts only when no
		        		// task is in progress or the current one is invalid, so two syncs never
		        		// overlap.
		        		if (op.equals(PhonebookManager.NO_TASK_IN_PROGRESS) || !valid) {
		        			SharedPrefs.getInstance().setBoolean("syncRequestedByUser", true);
		        			SynchUtils.getInstance().handleSynchCall();
		        		}
        			}
        		}
        	} else {
	        	// determino il tipo di notifica e lancio il relativo activity
	        	if (message.contains("ti ha inviato") || message.contains("per me") || message.contains("PER ME") ||
		        		message.contains("notifiche") || message.contains("consigliato") || message.contains("richiesto")) {
	        		notificationIntent = new Intent(this, PerMeNotificationActivity.class);
		        	notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        	perMe = true;
		        	res_id = R.drawable.perme_not_icn;
		        	notifId = 341284123;
		        	notificationIntent = new Intent(this, PerMeNotificationActivity.class);
		            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	}
	        	
	        	// Intent per conteggio notifiche raggruppo Activity
				Intent i = new Intent(GCM_NOTIFICATION_ACTION);
				i.putExtra("perMe", perMe);
				sendBroadcast(i);

	        	// The intent carries no extras, so reusing an existing matching PendingIntent
	        	// (request code 0, flags 0) loses nothing.
	        	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
	        	Notification notification = NotificationUtil.createNotification(getApplicationContext(), 
	        			contentIntent, "TIM Cloud", message, res_id);
	        	NotificationManager notificationManager = (NotificationManager) getSystemService
	        			(Context.NOTIFICATION_SERVICE);
	        	notificationManager.notify(notifId, notification);
        	}
        	/* *******************************************************************
        	 * END PHONEBOOK
        	 * ******************************************************************* */
    }

    @Override
    protected void onRegistered(Context arg0, String arg1) {
    	Utils.log("#GCMIntentService - Registered: String = " + arg1);
        //TIM Cloud
    	Handler gcmHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				SharedPreferences prefs = getSharedPreferences("timcloud_prefs", 0);
				SharedPreferences.Editor editor = prefs.edit();
				if (msg.arg1 == 1) {
					Utils.log("#GCM, registrazione andata a buon fine");
					editor.putBoolean("prefs_gcm_sent", true);
				} else {
					Utils.log("#GCM, errore: " + msg.obj);
					editor.putBoolean("prefs_gcm_sent", false);
				}
				editor.commit();
			}
		};
		
        //Salva il reg nelle caches
		SharedPreferences prefs = getSharedPreferences("timcloud_prefs", 0);
		SharedPreferences.Editor editor = prefs.edit();
		// The registration ID is saved before the server request, so it is kept even if sending
		// fails.
		editor.putString("pref_gcm_reg", arg1);
		editor.commit();
		
		//Richiesta via WS per la registrazione alle notifiche GCM
		TelephonyManager tm = (TelephonyManager)arg0.getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId may return null; string concatenation then makes the key begin with "null".
		String deviceId = tm.getDeviceId();
		
		String key = deviceId + "pippotopolino";
		
		SendIOSTokenTask sendIOSTokenTask = new SendIOSTokenTask(gcmHandler, arg0, arg1, key, "Y");
		sendIOSTokenTask.execute();
		//END TIM Cloud
        
    }

    @Override
    protected void onUnregistered(Context arg0, String arg1) {
    	Utils.log("#GCMIntentService - onUnregistered: String = " + arg1);
    }
    
    @Override
	protected String[] getSenderIds(Context context) {
		// The GCM library registers with the sender IDs returned here.
		return new String[] {"YOUR_GCM_SENDER_ID"};
	}
    
    /**
     * arg1 == 0 means success, with message.obj holding the applied sync type. The type is stored
     * and broadcast as an intent action, the alarm is cancelled for non-recurring types, and a new
     * one is set one week ahead for "rw" or one month ahead for "rm". The -27 code and every other
     * code leave the stored type unchanged.
     */
    private class SetProfileHandler extends Handler {
    	
    	@Override
    	public void handleMessage(Message message) {
    		
    		if (message.arg1 == 0) {
    			//successo
    			SharedPrefs.getInstance().setString("syncType", (String) message.obj);
    			
    			Intent intent = new Intent(); 
    			// The action string is the sync type itself, such as "rw", so receivers must
    			// register for that exact value.
    			intent.setAction((String) message.obj);  
    			mContext.sendBroadcast( intent );
    			String s = "SetProfile SUCCESS - [" + SharedPrefs.getInstance().getString("syncType") + "]";
    					
    			// se il syncType è diverso da recurring (ma manual compreso) rimuovo l'allarme settato per la sincronizzazione
    			if (!PhonebookManager.getInstance().isSyncRecurring()) {
    				AlarmUtils.cancelSyncAlarm();
    			}
    			
    			//Settare il task all alarm manager
    			String today = null;
    			String startDateRecurrentSyncMonthly = null;
    			
    			// Reads back the value just stored, defaulting to "ma", so only "rw" or "rm"
    			// schedule an alarm.
    			if (SharedPrefs.getInstance().getString("syncType", "ma").equals("rw")) {
    				Calendar startDateTimeWeekly = Calendar.getInstance();
    				
    				// The start is now plus 7 days, formatted with Config.ALARM_DATE_FORMAT before
    				// being passed to setAlarmForSync.
    				startDateTimeWeekly.add(Calendar.DAY_OF_YEAR, 7);
    				SimpleDateFormat df = Config.ALARM_DATE_FORMAT;
    				if (startDateTimeWeekly != null)
    					today = df.format(startDateTimeWeekly.getTime());
    				
    				Utils.logPB("SET ALARM: ---------- WEEKLY");
    				try {
    					PhonebookManager.getInstance().setAlarmForSync("rw", today);
    				} catch (RemoteException re) {
    					re.printStackTrace();
    				} catch (Exception e) {
    						e.printStackTrace();
    				}
    				
    			} 
    			
    			if (SharedPrefs.getInstance().getString("syncType", "ma").equals("rm")) {
    				Calendar startDateTimeMonthly = Calendar.getInstance();
    				
    				// Calendar.add on MONTH clamps the day, so a start on day 31 moves to the last
    				// day of a shorter next month.
    				startDateTimeMonthly.add(Calendar.MONTH, 1);
    				SimpleDateFormat df = Config.ALARM_DATE_FORMAT;
    				if (startDateTimeMonthly != null)
    					startDateRecurrentSyncMonthly = df.format(startDateTimeMonthly.getTime());
    				
    				Utils.logPB("SET ALARM: ---------- MONTHLY");
    				try {
    					// Failures are only printed, so the stored type stays recurring with no
    					// alarm set.
    					PhonebookManager.getInstance().setAlarmForSync("rm", startDateRecurrentSyncMonthly);
    				} catch (RemoteException re) {
    					re.printStackTrace();
    				} catch (Exception e) {
    						e.printStackTrace();
    				}
    				
    			}
    			
    		} else if (message.arg1 == -27) {
    			String s = (String) message.obj;
    			
    		} else {
    			String s = (String) message.obj;
    		}
    	}
    }
    
}
