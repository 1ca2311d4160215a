/*
 * Starts CleanCache when the daily alarm fires, first taking the shared static wake lock so the
 * device stays awake until the service runs.
 */
package cz.renlebex.apps.fdb.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CleanReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent i) {
		WakefulIntentService.acquireStaticLock(context);
		Log.i("Clean receive at ", String.valueOf(System.currentTimeMillis()));
		Intent intent = new Intent (context,CleanCache.class);
		context.startService(intent);		
	}
}
