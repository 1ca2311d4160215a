/*
 * Gives the tests one lazily started ApiServer. It rewrites the app's default shared preferences
 * so the API and picture URLs lead to that server. It also polls a condition while draining the
 * main looper, so work posted by background tasks can land.
 */
package cz.renlebex.apps.fdb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import apistub.ApiServer;

import java.util.concurrent.Callable;

/**
 * What the tests share: the API stand-in on a free loopback port, the app's own settings pointed
 * at it, and a wait that lets the app's background tasks finish while the main looper runs.
 */
public final class Host {
	private static ApiServer server;

	private Host() {
	}

	/** Starts the stand-in once and points the app's url_api and url_picture* settings at it. */
	public static synchronized String pointAppAtStandIn(Context context) throws Exception {
		// Port 0 lets the system choose a free port. Later calls reuse the same server, and
		// synchronized stops two callers from each starting one.
		if (server == null)
			server = ApiServer.start(0);
		String base = "http://127.0.0.1:" + server.getPort();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("url_api", base + "/api")
				.putString("url_picture", base + "/img/mn/")
				.putString("url_picture_icon", base + "/img/mi/")
				.putString("url_picture_list", base + "/img/ms/")
				.commit();
		return base;
	}

	/** Runs the main looper until the condition holds (at most 20 s). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling before each check runs whatever background tasks have posted to the main
			// thread.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			// The short sleep gives worker threads time to progress between polls.
			Thread.sleep(10);
		}
	}
}
