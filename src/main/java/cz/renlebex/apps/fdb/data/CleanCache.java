/*
 * Removes cached files from the external cache folder and from the app-private "cache" directory.
 * The service's doWakefulWork runs on a daily alarm: it re-enables SyncReceiver when offline mode
 * is on, prunes "program" files older than five days and empties "other". It then schedules the
 * next run for 00:00:30 the following day through CleanReceiver. cleanForVersion and cleanSDCache
 * delete everything on a background thread and report back through a Handler. The SD paths depend
 * on the shared static mCacheDir, which setDirPath must set before any cleaning.
 */
package cz.renlebex.apps.fdb.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cz.renlebex.apps.fdb.MyApp;
import cz.renlebex.apps.fdb.Preferences;
import cz.renlebex.apps.fdb.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class CleanCache extends WakefulIntentService {
	private static final String CLEAN_SERVIS = "fdb_clean_cache";
	private static String mCacheDirName = "cache";
	/**
	 * Stays null until setDirPath runs with storage mounted, and SD paths are built by
	 * concatenating it, so setDirPath must come first.
	 */
	private static String mCacheDir;
	public final static String LOCK_NAME_STATIC = "cz.renlebex.apps.fdb.data.CleanCache.Static";
	
	public CleanCache() {
		super(CLEAN_SERVIS);
	}
	
	//path to SD cache
	private static void setDirPath(Context ctx) {
		if (!canWriteToSD()) return;
		// getExternalFilesDir exists only from API 8, so older releases build the same
		// Android/data/<package>/files layout by hand.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1)
		{
			// Less than Android 2.2
			String packageName=ctx.getPackageName();
			File f=Environment.getExternalStorageDirectory();
			mCacheDir = f.getAbsolutePath() + "/Android/data/" + packageName + "/files/" + mCacheDirName;
		} else {
			mCacheDir=ctx.getExternalFilesDir(null)+"/"+mCacheDirName;
		}
	}
	//check, if can save to SD
    private static boolean canWriteToSD()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
	@Override
	protected void doWakefulWork(Intent intent) {
		try {
			// Runs before cleaning, so the receiver is re-enabled even if cleaning later throws.
			if (Preferences.offlineTurnOn(MyApp.getMyContext())){
				SyncReceiver.setEnabled(MyApp.getMyContext(), true);
			}
			if (canWriteToSD()) {
				setDirPath(this);
				cleanProgram();
				cleanOther();
			}
		} catch (Exception ex) {
			Log.i(CLEAN_SERVIS,"ERROR");
			ex.printStackTrace();
		} finally {
			// Being in finally, the next run is scheduled whether cleaning succeeds or fails; a
			// run at 14:20 on the 3rd yields 00:00:30 on the 4th.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 30);  //next day, 30 seconds after midnight
			calendar.add(Calendar.DAY_OF_MONTH, 1);

			AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			Intent alarmIntent = new Intent(this, CleanReceiver.class);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each set
			// replaces the pending alarm instead of adding another.
			PendingIntent pintent = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// RTC_WAKEUP wakes the device, and CleanReceiver then takes the wake lock before
			// starting this service.
			alarms.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pintent);
		}
	}

    public static void cleanOther(){
        // getDir returns the app-private directory (named with an "app_" prefix), which is
        // separate from the SD path in mCacheDir.
        File appFolderDir = MyApp.getMyContext().getDir(mCacheDirName, Context.MODE_PRIVATE);
        File deleteDir = new File(appFolderDir.getAbsolutePath() + "/other/");
        if (deleteDir != null && deleteDir.exists()) {
            File[] filelist=deleteDir.listFiles();
            for(File f : filelist){
                f.delete();
            }
        }
	}
	public static void cleanForVersion(final Context ctx) {
		try {
            setDirPath(ctx);

			// The Handler binds to the calling thread's Looper, so handleMessage runs there once
			// the worker thread finishes; the caller must be a Looper thread such as the main
			// thread.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (Preferences.offlineTurnOn(MyApp.getMyContext())){
						SyncReceiver.setEnabled(MyApp.getMyContext(), true);
					}
				}
			};
			new Thread() {
				public void run() {
                        // Only the SD part depends on storage state; the internal "other" folder
                        // and the files directory are cleared regardless.
                        if (canWriteToSD()){
						    cleanAllProgram();
                        }
                        cleanOther();
                    // Only top-level entries of the internal files directory are targeted.
                    File dir = ctx.getFilesDir();
                    if (dir != null && dir.exists()) {
                        File[] filelist=dir.listFiles();
                        for(File f : filelist){
                             f.delete();
                        }
                    }
					handler.sendMessage(new Message());
				}
			}.start();
		} catch (Exception ex) {
			Log.e(CleanCache.class.getSimpleName(), "Mazání pro verzi selhalo");
			ex.printStackTrace();
		}
	}

	public static void cleanSDCache(final Context ctx) {
		// With storage unmounted, nothing is deleted and no toast appears.
		if (!canWriteToSD()) {
			return;
		}

		try {
			setDirPath(ctx);
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Toast.makeText(ctx, R.string.cache_deleted, Toast.LENGTH_SHORT).show();
					if (Preferences.offlineTurnOn(MyApp.getMyContext())){
						SyncReceiver.setEnabled(MyApp.getMyContext(), true);
					}
				}
			};
			new Thread() {
				public void run() {
					cleanAllProgram();
					// Pictures exist only under the SD path, so no internal counterpart is
					// cleared.
					cleanPictures();
					handler.sendMessage(new Message());
				}
			}.start();
		} catch (Exception ex) {
			Log.e(CleanCache.class.getSimpleName(), "Mazání cache selhalo");
			ex.printStackTrace();
		}
	}

	private static void cleanProgram() {
		Calendar preDate = Calendar.getInstance();
		preDate.set(Calendar.HOUR_OF_DAY, 0);
		preDate.set(Calendar.MINUTE, 0);
		preDate.set(Calendar.SECOND, 0);
		// The cutoff is midnight five days back: on the 10th, a file modified at 23:59 on the 4th
		// is deleted, while one from 08:00 on the 5th is kept.
		preDate.add(Calendar.DATE, -5);
		File f = new File(mCacheDir + "/program/");
		if (f != null && f.exists()) {
			for (File file : f.listFiles()) {
				if (file.lastModified() < preDate.getTimeInMillis()) {
					file.delete();
				}
			}
		}
        // The same cutoff applies to the internal copy of the program folder.
        File appFolderDir = MyApp.getMyContext().getDir(mCacheDirName, Context.MODE_PRIVATE);
        File deleteDir = new File(appFolderDir.getAbsolutePath() + "/program/");
        if (deleteDir != null && deleteDir.exists()) {
            File[] filelist=deleteDir.listFiles();
            for(File f1 : filelist){
                if (f1.lastModified() < preDate.getTimeInMillis()) {
                    f1.delete();
                }
            }
        }
	}
	//delete all files from "program" dir, when click on "delete sd card", or actual version
	private static void cleanAllProgram(){
		// Unlike cleanProgram, no age check is made, so every entry goes.
		File f = new File(mCacheDir + "/program/");
		if (f != null && f.exists()) {
			for (File file : f.listFiles()) {
					file.delete();
			}
		}
        File appFolderDir = MyApp.getMyContext().getDir(mCacheDirName, Context.MODE_PRIVATE);
        File deleteDir = new File(appFolderDir.getAbsolutePath() + "/program/");
        if (deleteDir != null && deleteDir.exists()) {
            File[] filelist=deleteDir.listFiles();
            for(File f1 : filelist){
                f1.delete();
            }
        }
	}

	// maže ikony, obrázky seznamu a normální obrázky
	// po každých 10 smazaných souborech chvíli spí
	private static void cleanPictures() {
		final ArrayList<String> etiquets = new ArrayList<String>(Arrays.asList("icon", "list", "normal"));

		for (String etiquet : etiquets) {
			File f = new File(mCacheDir + "/" + etiquet + "/");
			if (f != null && f.exists()) {
				int deleted = 0;
				for (File file : f.listFiles()) {
					// Pauses one second after every ten deletions; 25 files give two pauses.
					if (deleted >= 10) {
						try {
							Thread.sleep(1000);
							deleted = 0;
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					file.delete();
					deleted++;
				}
			}
		}
	}
}
