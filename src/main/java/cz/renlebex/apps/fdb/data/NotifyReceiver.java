/*
 * Receives the reminder alarm broadcast, takes WakefulIntentService's static wake lock and
 * forwards the "notify_id" value to the NotifyDisplay service. The id stays -1 when it is missing.
 */
package cz.renlebex.apps.fdb.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotifyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		WakefulIntentService.acquireStaticLock(context);		
		int notifId = intent.getExtras().getInt("notify_id", -1);
		Log.i("Broadcast receive: ", String.valueOf(notifId));
				
		Intent newIntent = new Intent(context, NotifyDisplay.class);
		newIntent.putExtra("notify_id", notifId);
		context.startService(newIntent);
	}

}
