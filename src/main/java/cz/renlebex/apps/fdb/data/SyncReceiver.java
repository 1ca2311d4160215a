/*
 * On a broadcast, checks that offline download is on and that the current network suits the
 * preferences, then starts an OfflineTask. setEnabled switches the receiver's manifest component
 * on or off, so it gets broadcasts only while needed.
 */
package cz.renlebex.apps.fdb.data;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cz.renlebex.apps.fdb.Preferences;

/**
 * Listens for the network's return while offline data are pending and then starts the offline
 * download. Enabled only while there is something to download.
 */
public class SyncReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (!Preferences.offlineTurnOn(context))
			return;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// With "only wifi" set, any connected type but mobile passes, ethernet included; without
		// it any connected network passes.
		if (activeNetwork != null && activeNetwork.isConnected()
				&& (!Preferences.offlineOnlyWifi(context) || activeNetwork.getType() != ConnectivityManager.TYPE_MOBILE))
			offlineLoad(context);
	}

	public static void setEnabled(Context context, boolean enabled)
	{
		// DONT_KILL_APP keeps the process running while the component state changes.
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, SyncReceiver.class),
				enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	public static void offlineLoad(Context context)
	{
		// The application context is passed on, so the task holds no receiver or activity context.
		new OfflineTask(context.getApplicationContext()).execute();
	}
}
