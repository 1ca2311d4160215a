/*
 * Holds one process-wide partial wake lock from a broadcast until the queued intent is handled. A
 * receiver calls acquireStaticLock before starting the service, onStartCommand takes the lock if
 * it isn't held, and onHandleIntent releases it after the subclass's doWakefulWork, even when that
 * throws.
 */
package cz.renlebex.apps.fdb.data;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService that keeps the device awake from the receiver's acquireStaticLock until
 * doWakefulWork has finished.
 */
public abstract class WakefulIntentService extends IntentService
{
	private static final String LOCK_NAME = "cz.renlebex.apps.fdb.data.WakefulIntentService";
	/**
	 * Created lazily in the synchronized getLock from the application context; being reference
	 * counted, it stays held until released as often as acquired.
	 */
	private static PowerManager.WakeLock lockStatic = null;

	public WakefulIntentService(String name)
	{
		super(name);
	}

	protected abstract void doWakefulWork(Intent intent);

	public static void acquireStaticLock(Context context)
	{
		getLock(context).acquire();
	}

	private static synchronized PowerManager.WakeLock getLock(Context context)
	{
		if (lockStatic == null)
		{
			PowerManager mgr = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
			lockStatic.setReferenceCounted(true);
		}
		return lockStatic;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		PowerManager.WakeLock lock = getLock(this);
		// Covers starts that didn't go through acquireStaticLock.
		if (!lock.isHeld())
			lock.acquire();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected final void onHandleIntent(Intent intent)
	{
		try
		{
			doWakefulWork(intent);
		} finally
		{
			PowerManager.WakeLock lock = getLock(this);
			if (lock.isHeld())
				lock.release();
		}
	}
}
