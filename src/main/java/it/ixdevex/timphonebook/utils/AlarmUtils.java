/*
 * Schedules and cancels two wake-up alarms through AlarmManager: a repeating sync alarm delivered
 * to SyncTaskAlarmReceiver and a one-shot operations alarm delivered to OperationsAlarmReceiver.
 * Each launch method and its cancel method build an equal Intent with the same request code, so
 * cancel matches the PendingIntent that launch registered. The sync repeat interval comes from the
 * "syncType" preference through calculateSyncInterval.
 */
package it.ixdevex.timphonebook.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import it.ixdevex.timcloud.util.Utils;
import it.ixdevex.timphonebook.Config;
import it.ixdevex.timphonebook.task.alarmmanager.OperationsAlarmReceiver;
import it.ixdevex.timphonebook.task.alarmmanager.SyncTaskAlarmReceiver;

import java.util.Calendar;

public class AlarmUtils {
	
	private static String TAG = AlarmUtils.class.getSimpleName() + " - ";
	
	/**
	 * SECS_PER_DAY is a long, so the products below use long arithmetic: a week is 604,800,000 ms
	 * and a 30-day month is 2,592,000,000 ms, which would not fit in an int.
	 */
	private static long SECS_PER_DAY = 60 * 60 * 24;
	private static long MILLIS_PER_WEEK = (7 * SECS_PER_DAY) * 1000;
	private static long MILLIS_PER_MONTH = (30 * SECS_PER_DAY) * 1000;

	public static void launchSyncAlarm(Context context, long start_date, long interval){
		Intent alarmIntent = new Intent(context, SyncTaskAlarmReceiver.class);
		// Request code 192839 must stay equal to the one in cancelSyncAlarm, or cancel would not
		// find this alarm; registering again with a matching PendingIntent replaces the earlier
		// alarm rather than adding a second one.
		PendingIntent sender = PendingIntent.getBroadcast(context, 192839, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, start_date, interval, sender);
	}
	
	public static void cancelSyncAlarm(){
		Utils.logPB( TAG + "cancelSyncAlarm");
		Context ctx = SharedApplication.INSTANCE.getApplicationContext();
		Intent alarmIntent = new Intent(ctx, SyncTaskAlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(ctx, 192839, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}
	
	public static void launchOperationAlarm(){
		Context ctx = SharedApplication.INSTANCE.getApplicationContext();
		// 90 minutes is 5,400,000 ms, added to the current wall-clock time; set fires only once,
		// so a further run needs another call.
		long nextInterval = System.currentTimeMillis() + 90 * 60 * 1000;
		Intent alarmIntent = new Intent(ctx, OperationsAlarmReceiver.class);
		// Request code 192840 pairs this alarm with cancelOperationAlarm and keeps it apart from
		// the sync alarm.
		PendingIntent sender = PendingIntent.getBroadcast(ctx, 192840, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, nextInterval, sender);
	}

	public static void cancelOperationAlarm(){
		Utils.logPB( TAG + "cancelOperationsAlarm");
		Context ctx = SharedApplication.INSTANCE.getApplicationContext();
		Intent alarmIntent = new Intent(ctx, OperationsAlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(ctx, 192840, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}

	/**
	 * 
	 * Funzione che permette di ricavare intervallo di ripetizione in millisecondi della sincronizzazione
	 * ("rw" -> settimana, "rm" -> mese, altrimenti -1)
	 * 
	 * */
	public static long calculateSyncInterval(){
		// An unset key reads as the empty string, which falls through to -1 like any other unknown
		// value.
		String currentInterval = SharedPrefs.getInstance().getString("syncType", "");
		if(currentInterval.equals("rw")){
			return MILLIS_PER_WEEK;
		}
		else if(currentInterval.equals("rm")){
			return MILLIS_PER_MONTH;
		}
		else{
			return -1;
		}
	}
	
	/*
	 * Restituisce la data attuale spostata di amount unita' del campo TIME_FIELD,
	 * formattata con Config.ALARM_DATE_FORMAT
	 */
	private static String formatDateAfter(int TIME_FIELD, int amount){
		Calendar cal = null;
		String date = null;
		cal = Calendar.getInstance();
		if(cal != null){
			// Calendar.add carries into larger fields, e.g. adding 1 MONTH in December moves to
			// January of the next year.
			cal.add(TIME_FIELD, amount);
			date = Config.ALARM_DATE_FORMAT.format(cal.getTime());
		}
		return date;		
	}
}
