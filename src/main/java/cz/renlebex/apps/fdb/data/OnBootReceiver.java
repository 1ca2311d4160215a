/*
 * Re-arms every stored reminder when the broadcast arrives, because AlarmManager alarms do not
 * survive a reboot. Each stored program id and trigger time goes back through
 * NotifyControl.setAlarm.
 */
package cz.renlebex.apps.fdb.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Map;
import java.util.Set;

public class OnBootReceiver extends BroadcastReceiver {
	private NotifyControl mNotifyControl;
	
	@Override
	public void onReceive(Context context, Intent intent) {				
		mNotifyControl = new NotifyControl(context);
		Set<Map.Entry<Integer, Long>> times = mNotifyControl.getNotifinactionTimes();
		Log.i("FDB - OnBootReceiver", String.valueOf(mNotifyControl.getNotificationCount()));
		for (Map.Entry<Integer, Long> item : times) {			
			// Under AlarmManager's rules, a trigger time that has already passed fires at once.
			mNotifyControl.setAlarm(item.getKey(), item.getValue());			
		}
	}
}
