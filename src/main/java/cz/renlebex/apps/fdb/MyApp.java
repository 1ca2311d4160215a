/*
 * Keeps a static handle on the Application for code that has no Context. It sets DEBUG from the
 * debuggable flag and starts ACRA error reporting only in builds that are not debuggable. It then
 * schedules one wake-up broadcast to CleanReceiver just after the coming midnight.
 */
package cz.renlebex.apps.fdb;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import cz.renlebex.apps.fdb.data.CleanReceiver;

import java.util.Calendar;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "", formUri = "http://crashreports.example/api2/?app=cz.renlebex.apps.fdb")
public class MyApp extends Application {

	private static Application context;

	public static boolean DEBUG;

	public void onCreate() {
		super.onCreate();

		context = this;

		if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			DEBUG = true;
			Log.i("DEBUG", "no report");
		} else {
			ACRA.init(this);
			DEBUG = false;
		}

		// Example: created at 14:10, this gives 00:00:30 on the next day; milliseconds keep their
		// current value.
		Calendar updateTime = Calendar.getInstance();
		updateTime.set(Calendar.HOUR_OF_DAY, 0);
		updateTime.set(Calendar.MINUTE, 0);
		updateTime.set(Calendar.SECOND, 30);
		updateTime.add(Calendar.DATE, 1);

		AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Request code 0 with FLAG_UPDATE_CURRENT yields the same pending intent on every launch,
		// so set replaces the earlier alarm instead of adding another.
		PendingIntent intent = PendingIntent.getBroadcast(this, 0, new Intent(this, CleanReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);

		alarms.set(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(), intent);
	}

	public static Context getMyContext() {
		return context;
	}
}
