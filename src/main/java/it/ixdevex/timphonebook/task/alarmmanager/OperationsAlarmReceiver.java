/*
 * When this alarm fires, clears the running task operation. If that operation was a sync, the sync
 * status becomes "2"; otherwise the stored sync_rubrica_status is removed.
 */
package it.ixdevex.timphonebook.task.alarmmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.ixdevex.timphonebook.PhonebookManager;
import it.ixdevex.timphonebook.utils.SharedPrefs;
import it.ixdevex.timphonebook.utils.SynchUtils;

public class OperationsAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
			// Read before the reset on the next line, and must not be null because equals is
			// called on it.
			String currentOperation = PhonebookManager.getInstance().getCurrentTaskOperation();
			PhonebookManager.getInstance().setCurrentTaskOperation(PhonebookManager.NO_TASK_IN_PROGRESS);
			if(currentOperation.equals(PhonebookManager.SYNC_IN_PROGRESS)){
				SynchUtils.getInstance().setSyncStatus("2");
			}else{
				SharedPrefs.getInstance().removeString("sync_rubrica_status");
			}
			
		
	}
}
