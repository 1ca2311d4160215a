/*
 * Robolectric tests that drive the app's activities, services and settings screen end to end and
 * check what lands in the file caches, the search suggestions, the sync receiver's enabled state,
 * started intents and the log. Each test builds real activities, and the helpers at the end follow
 * started intents, tap settings rows and idle the main looper. Most work runs in background tasks,
 * so tests poll with waitFor until files, adapters or the receiver state change. setUp and
 * resetStatics clear process-wide statics so each test starts from an empty cache and no
 * remembered day.
 */
package cz.renlebex.apps.fdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import cz.renlebex.apps.fdb.api.Cinema;
import cz.renlebex.apps.fdb.api.CinemaFilm;
import cz.renlebex.apps.fdb.api.CinemaT;
import cz.renlebex.apps.fdb.api.MultiProgramT;
import cz.renlebex.apps.fdb.api.Program;
import cz.renlebex.apps.fdb.api.Station;
import cz.renlebex.apps.fdb.api.StationT;
import cz.renlebex.apps.fdb.data.CleanCache;
import cz.renlebex.apps.fdb.data.DataCache;
import cz.renlebex.apps.fdb.data.SearchProvider;
import cz.renlebex.apps.fdb.data.SyncReceiver;
import cz.renlebex.apps.fdb.utils.AnalyticsHelper;
import cz.renlebex.apps.fdb.views.TimelineView;
import cz.renlebex.apps.fdb.widgets.ProgramWidgetService;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Settings, caches and the offline switch; the offline download and the cleanups; calendar entries, crash reports and analytics. */
@RunWith(RobolectricTestRunner.class)
public class SettingsCacheTest {
	/**
	 * Application of the current test, replaced for every test.
	 */
	private Application app;
	private PackageManager pm;
	/**
	 * SyncReceiver's component; syncState reads its enabled setting, which shows whether the
	 * offline download is still pending.
	 */
	private ComponentName sync;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Runs before anything below reads the app's settings.
		Host.pointAppAtStandIn(app);
		// Marks settings as already at version 15, so tests other than the upgrade test do not
		// trigger the upgrade cleanups.
		Preferences.setLastChange(app, 15);
		// Mounted external storage lets sd() folders be used for the long-lived programme cache.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Also run here, not only after a test, so statics left by a test of another class in the
		// same JVM are cleared too.
		resetStatics();
		pm = app.getPackageManager();
		sync = new ComponentName(app, SyncReceiver.class);
	}

	/** DataCache keeps the folders of the first test of the JVM, the timeline its day, CinemaT its favourites. */
	@After
	public void resetStatics() throws Exception {
		// The folder fields are private statics, so they are nulled through reflection; leaving
		// them set would point this test at the previous application's folders.
		for (String name : new String[] { "mCacheDirSD", "mCacheDirMOBILE" }) {
			Field f = DataCache.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		MultiProgramT.timelineProgram = null;
		CinemaT.favourite = new ArrayList<Cinema>();
	}

	// ------------------------------------------------------------------ offline download

	@Test
	public void theStartDownloadsTheFavouritesOfflineAndTimelineAndWidgetShowThemWithoutNetwork() throws Exception {
		// Precondition: nothing is cached yet, so the wait below proves that starting Main
		// downloaded the four favourite days.
		assertFalse(allCached());
		Main main = startMain();
		waitFor(this::allCached);

		// From here requests cannot reach the API, so timeline and widget must be filled from the
		// cache alone.
		goOffline();
		TvTimeline t = openTimeline(main);
		// The error view stays hidden only if every favourite row came from the cache.
		assertEquals(View.GONE, t.findViewById(R.id.error).getVisibility());
		ViewGroup rows = (ViewGroup) t.findViewById(R.id.program_layout);
		// One row per favourite station, each beginning with a drawn TimelineView.
		assertEquals(StationT.getFavouriteIds().size(), rows.getChildCount());
		for (int i = 0; i < rows.getChildCount(); i++)
			assertTrue(((ViewGroup) rows.getChildAt(i)).getChildAt(0) instanceof TimelineView);

		// Widget id 7 is arbitrary; the factory is driven by hand as the launcher would, with
		// onDataSetChanged before getCount.
		Intent w = new Intent(app, ProgramWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
		RemoteViewsService.RemoteViewsFactory widget = Robolectric.buildService(ProgramWidgetService.class, w).create().get().onGetViewFactory(w);
		widget.onDataSetChanged();
		assertEquals(StationT.getFavouriteIds().size(), widget.getCount());
		// Inflating the first RemoteViews into a throwaway parent shows that the row text was
		// filled.
		View row = widget.getViewAt(0).apply(app, new FrameLayout(app));
		assertFalse(((TextView) row.findViewById(R.id.text1)).getText().toString().isEmpty());
	}

	@Test
	public void theDownloadStartsOnlyWhenADayIsMissingAndOnlyOnAllowedNetworks() throws Exception {
		startMain();
		waitFor(this::allCached);
		// Every AsyncTask started from now on goes through this executor, so the counter counts
		// all background loads while they still run on the real pool.
		final AtomicInteger loads = new AtomicInteger();
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			loads.incrementAndGet();
			AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
		});
		// Even with the receiver enabled, a fresh Main must not download while all four days are
		// present.
		SyncReceiver.setEnabled(app, true);
		Robolectric.buildActivity(Main.class).setup();
		assertEquals("all four days cached: no download", 0, loads.get());

		// Deleting the first favourite's file for the fourth day leaves exactly one day missing;
		// the file name is the hex MD5 of "id_day".
		String lastDay = MultiProgramT.getDays(4).get(3);
		File missing = new File(sd("program"), md5(StationT.getFavouriteIds().get(0) + "_" + lastDay));
		assertTrue(missing.delete());
		// Wi-Fi only while the default shadow network is mobile, so neither a new Main nor a
		// connectivity broadcast may start a load.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_offline_onlywifi", true).commit();
		Robolectric.buildActivity(Main.class).setup(); // the network is mobile
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		app.sendBroadcast(change);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, loads.get());

		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Switching to a connected Wi-Fi network removes that obstacle, but the offline switch is
		// now off, so the count must stay 0.
		cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_offline_turnon", false).commit();
		app.sendBroadcast(change);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("offline mode off", 0, loads.get());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_offline_turnon", true).commit();
		app.sendBroadcast(change);
		// With offline mode back on, the broadcast starts one task that restores the deleted file
		// and ends by disabling the receiver.
		waitFor(() -> missing.exists() && syncState() == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
		assertEquals(1, loads.get());
	}

	// ------------------------------------------------------------------ settings, caches, offline switch

	@Test
	public void settingsOpenFromMainAndTheTvScreensAndChangedSettingsReloadTipsAndTimeline() throws Exception {
		// One favourite station, so the filtered tip list is shorter than the unfiltered one and
		// the reload shows up as a larger count.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("fav_stations", "[{\"name\":\"ČT1\",\"image\":\"ct1n.png\",\"id\":4,\"favourite\":1}]").commit();
		Main main = startMain();
		Preferences settings = openSettings(main);

		main.findViewById(R.id.tip).performClick();
		ActivityController<TvTips> tips = Robolectric.buildActivity(TvTips.class, shadowOf(main).getNextStartedActivity()).setup();
		((ViewPager) tips.get().findViewById(R.id.pager)).setCurrentItem(2); // "later": every tip
		// ViewPager fragments are found by the "android:switcher:<pager id>:<position>" tag the
		// fragment pager adapter gives them.
		final ListView later = (ListView) tips.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":2").getView().findViewById(R.id.list);
		waitFor(() -> later.getAdapter() != null && later.getAdapter().getCount() > 0);
		final int ofFavourites = later.getAdapter().getCount();
		settings = openSettings(tips.get());
		// The tips screen is stopped as it would be under the settings, so restarting it is what
		// has to reload the list.
		tips.pause().stop();
		tap(settings, "pref_filter_tv_tips");
		// The filter was on, so the tap turns it off; after the restart the "later" page lists
		// more tips than the favourites-only count.
		assertFalse(Preferences.filterTvTips(app));
		tips.restart().start().resume();
		waitFor(() -> later.getAdapter().getCount() > ofFavourites);

		Preferences.setRunType(main, Preferences.RUN_TYPE_TIMELINE);
		main.findViewById(R.id.tv).performClick();
		ActivityController<TvTimeline> timeline = Robolectric.buildActivity(TvTimeline.class, shadowOf(main).getNextStartedActivity()).setup();
		final View loading = timeline.get().findViewById(R.id.back);
		waitFor(() -> loading.getVisibility() == View.GONE);
		settings = openSettings(timeline.get());
		timeline.pause().stop();
		tap(settings, "pref_timeline_nocolor");
		// The default-colour row only accepts taps after no-colour is set; the first tap is needed
		// for the dialog to open.
		tap(settings, "pref_timeline_defaultcolor"); // enabled by no-colour
		// The list dialog is zero-based while the stored colour is not: choosing index 2 stores 3.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		assertEquals(3, Preferences.timelineDefaultColor(app));
		timeline.restart().start().resume(); // back from the settings
		// Returning from the settings makes the timeline show its loading view and load again.
		assertEquals(View.VISIBLE, loading.getVisibility());
		waitFor(() -> loading.getVisibility() == View.GONE);
	}

	@Test
	public void deleteCacheAsksFirstThenClearsTheSuggestionsAndTheDailyCache() throws Exception {
		// A search for "ra" stores one suggestion and writes daily files under internal "other".
		Main main = startSearch("ra");
		waitFor(() -> internal("other").list().length > 0);
		assertEquals(1, suggestions());
		Preferences settings = openSettings(main);

		tap(settings, "pref_delete_cache");
		// Cancelling must leave the suggestion in place; only the positive button deletes.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, suggestions());
		tap(settings, "pref_delete_cache");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.cache_deleted), ShadowToast.getTextOfLatestToast());
		waitFor(() -> suggestions() == 0 && internal("other").list().length == 0);
		// Only the daily cache goes; the downloaded programmes on external storage stay.
		assertTrue(sd("program").list().length > 0);
	}

	@Test
	public void aDailyCacheFileCutShortReadsAsNoCache() throws Exception {
		File file = new File(internal("other"), "stanice");
		// Pretty-printed JSON of 300 stations is long enough that cutting 20 characters leaves it
		// unterminated.
		String json = new GsonBuilder().setPrettyPrinting().create().toJson(Collections.nCopies(300, new Station(4, "ČT1", "ct1n.png", 1)));
		// Saved with today's midnight stamp, so the file counts as current.
		DataCache.saveData(file.getParent(), "stanice", json, new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(new Date()));
		long stamp = file.lastModified();
		try (RandomAccessFile cut = new RandomAccessFile(file, "rw")) {
			cut.setLength(file.length() - 20);
		}
		// Putting back the old modification time keeps the file's age unchanged, so an empty
		// result can only come from the broken JSON.
		file.setLastModified(stamp);
		assertTrue(DataCache.getStations().isEmpty());
	}

	@Test
	public void deleteLongCacheClearsProgrammesAndPicturesAndSwitchesTheDownloadBackOn() throws Exception {
		Main main = startSearch("ra");
		waitFor(this::allCached);
		// A fresh picture under external "normal" must go too, so this deletion ignores file age.
		File picture = touch(sd("normal"), "poster.png", System.currentTimeMillis());
		Preferences settings = openSettings(main);

		tap(settings, "pref_delete_long_cache");
		answer(DialogInterface.BUTTON_POSITIVE);
		// Suggestions are already gone when the dialog closes, while the files go in the
		// background; the toast shows that finished.
		assertEquals(0, suggestions());
		waitFor(() -> app.getString(R.string.cache_deleted).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, sd("program").list().length);
		assertEquals(0, internal("program").list().length);
		assertFalse(picture.exists());
		// The receiver is enabled again, so the next start or network change downloads the
		// programmes again.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, syncState());
	}

	@Test
	public void theOfflineSwitchTurnsTheSyncReceiverOffAndOn() throws Exception {
		Preferences settings = openSettings(startMain());
		// The switch starts on, so taps give off, on, off, and the receiver's enabled state
		// follows each tap.
		for (boolean on : new boolean[] { false, true, false }) {
			tap(settings, "pref_offline_turnon");
			assertEquals(on, Preferences.offlineTurnOn(app));
			assertEquals(on ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, syncState());
		}
	}

	// ------------------------------------------------------------------ cleanups

	@Test
	public void theNightlyAlarmRunsCleanCacheWhichDropsOldProgrammesAndTheDailyCacheAndSetsTheNextAlarm() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Starting the app scheduled this alarm; it must be tomorrow at 00:00:30. Both sides are
		// divided by 1000 because the Calendar keeps the current milliseconds.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		Calendar night = Calendar.getInstance();
		night.add(Calendar.DATE, 1);
		night.set(Calendar.HOUR_OF_DAY, 0);
		night.set(Calendar.MINUTE, 0);
		night.set(Calendar.SECOND, 30);
		assertEquals(night.getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);

		long now = System.currentTimeMillis(), day = 24 * 3600 * 1000L;
		// Files 6 days old must go and files 4 days old must stay, so the age limit lies between
		// them; the fresh daily "tip_2" goes regardless of age.
		File oldSd = touch(sd("program"), "old", now - 6 * day), newSd = touch(sd("program"), "new", now - 4 * day);
		File oldInternal = touch(internal("program"), "multi_old", now - 6 * day), daily = touch(internal("other"), "tip_2", now);
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		// Firing consumes the alarm, and its receiver starts CleanCache instead of cleaning
		// itself.
		assertNull(alarms.peekNextScheduledAlarm());
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(CleanCache.class.getName(), service.getComponent().getClassName());
		// The service is started by hand because Robolectric only records the start.
		Robolectric.buildService(CleanCache.class, service).create().startCommand(0, 1);

		// CleanCache schedules the next night's alarm when it is done, at the same 00:00:30 as
		// before.
		waitFor(() -> alarms.peekNextScheduledAlarm() != null);
		assertEquals(night.getTimeInMillis() / 1000, alarms.peekNextScheduledAlarm().getTriggerAtMs() / 1000);
		assertFalse(oldSd.exists());
		assertTrue(newSd.exists());
		assertFalse(oldInternal.exists());
		assertFalse(daily.exists());
		// After the cleanup the receiver is enabled, so the dropped days can be downloaded again.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, syncState());
	}

	@Test
	public void anUpgradeCleansProgrammesAndFilesOnceAndFromBefore11DropsStation123() throws Exception {
		// Offline off, so no download runs in the background while the cleanup is awaited.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_offline_turnon", false).commit();
		// Both earlier versions clean the programmes, the daily cache and the app's own files;
		// only 10, below 11, also drops station 123 from the favourites.
		for (int last : new int[] { 10, 14 }) {
			Preferences.setLastChange(app, last);
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("fav_stations",
					"[{\"name\":\"ČT1\",\"id\":4,\"favourite\":1},{\"name\":\"Stará\",\"id\":123,\"favourite\":1}]").commit();
			long now = System.currentTimeMillis();
			final File sdProgramme = touch(sd("program"), "x", now), programme = touch(internal("program"), "multi_x", now);
			final File daily = touch(internal("other"), "stanice", now), own = touch(app.getFilesDir(), "old", now);
			Robolectric.buildActivity(Main.class).setup();
			waitFor(() -> !sdProgramme.exists() && !programme.exists() && !daily.exists() && !own.exists());
			assertEquals(last < 11 ? Arrays.asList(4) : Arrays.asList(4, 123), StationT.getFavouriteIds());
			// Each run brings the stored version up to 15, so the next start does not clean again.
			assertEquals(15, Preferences.getLastChange(app));
		}
	}

	// ------------------------------------------------------------------ calendar, crash reports, analytics

	@Test
	public void theTimelinePopupAddsTheProgrammeToTheCalendar() throws Exception {
		TvTimeline timeline = openTimeline(startMain());
		ViewGroup row = (ViewGroup) ((ViewGroup) timeline.findViewById(R.id.program_layout)).getChildAt(0);
		// The last block of the first row is clicked, and its tag is the Program the popup reads.
		View block = row.getChildAt(row.getChildCount() - 1);
		Program p = (Program) block.getTag();
		block.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.calendar).performClick();

		Intent event = shadowOf(timeline).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, event.getAction());
		assertEquals("vnd.android.cursor.item/event", event.getType());
		assertEquals("ČT1 - " + p.film.getTitleYear(), event.getStringExtra("title"));
		assertEquals(p.caption, event.getStringExtra("description"));
		// The event times must match the Program's date and time strings in its "dd.MM.yyyy HH:mm"
		// form.
		SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		assertEquals(p.startdate + " " + p.starttime, f.format(new Date(event.getLongExtra("beginTime", 0))));
		assertEquals(p.enddate + " " + p.endtime, f.format(new Date(event.getLongExtra("endTime", 0))));
	}

	@Test
	public void theCinemaCalendarIconOffersTheShowtimesAndAddsThePlace() throws Exception {
		Cinema vltava = new Gson().fromJson("{\"id\":12,\"name\":\"Kino Vltava\",\"city\":\"Praha\"}", Cinema.class);
		// A saved favourite cinema makes the personal cinema screen list its showtimes.
		CinemaT.saveFavouriteCinemas(new ArrayList<Cinema>(Arrays.asList(vltava)));
		Main main = startMain();
		main.findViewById(R.id.kino_personal).performClick();
		CinemaPersonal personal = follow(main, CinemaPersonal.class);
		final ListView today = (ListView) personal.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView().findViewById(R.id.list);
		waitFor(() -> today.getAdapter() != null);
		int row = 0;
		// Rows that are not films, such as headers, are skipped until the film with id 1007.
		while (!(today.getItemAtPosition(row) instanceof CinemaFilm) || ((CinemaFilm) today.getItemAtPosition(row)).id != 1007)
			row++;
		CinemaFilm film = (CinemaFilm) today.getItemAtPosition(row);
		today.getAdapter().getView(row, null, today).findViewById(R.id.calendar).performClick();
		// The dialog lists the film's showtimes; item 1 is the second time, 20:00, which must
		// become the event start.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // 17:30, 20:00

		Intent event = shadowOf(personal).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, event.getAction());
		assertEquals("vnd.android.cursor.item/event", event.getType());
		assertEquals(film.getTitleYear() + " - Kino Vltava", event.getStringExtra("title"));
		assertEquals("Vodní 12", event.getStringExtra("eventLocation"));
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		assertEquals(MultiProgramT.getDays(1).get(0) + " 20:00", f.format(new Date(event.getLongExtra("beginTime", 0))));
		// The event always spans two hours from the chosen start.
		assertEquals(2 * 3600 * 1000L, event.getLongExtra("endTime", 0) - event.getLongExtra("beginTime", 0));
	}

	@Test
	public void myAppStartsAcraWithTheGivenAddressBecauseTheAppIsNotDebuggable() {
		// The build is not debuggable and MyApp.DEBUG is false, so crash reporting is set up at
		// app start.
		assertEquals(0, app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
		assertFalse(MyApp.DEBUG);
		assertNotNull(ACRA.getErrorReporter());
		assertEquals("http://crashreports.example/api2/?app=cz.renlebex.apps.fdb", ACRA.getConfig().formUri());
		// ACRA's reporter takes over uncaught exceptions.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);
	}

	@Test
	public void searchFilmPersonAndStationAreCountedOnlyWhileTheSettingAllowsIt() throws Exception {
		Main main = startSearch("ra");
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		((ListView) pager.getChildAt(0).findViewById(R.id.list)).performItemClick(null, 1, 0);
		follow(main, FilmDetail.class);
		((ListView) pager.getChildAt(1).findViewById(R.id.list)).performItemClick(null, 1, 0);
		follow(main, PersonDetail.class);
		Preferences.setRunType(main, Preferences.RUN_TYPE_TIMELINE);
		main.findViewById(R.id.tv).performClick();
		TvTimeline timeline = follow(main, TvTimeline.class);
		((ViewGroup) timeline.findViewById(R.id.station_icons)).getChildAt(0).performClick();
		follow(timeline, TvProgram.class);
		// The station event comes last, so once it is logged the earlier ones can be checked by
		// index.
		waitFor(() -> events().toString().contains("&ea=" + AnalyticsHelper.ACTION_STATION + ", &el=ČT1"));
		assertTrue(events().get(0).contains("&ea=" + AnalyticsHelper.ACTION_SEARCH + ", &el=ra"));
		assertTrue(events().get(1).contains("&ea=" + AnalyticsHelper.ACTION_OPENED_FILM));
		assertTrue(events().get(2).contains("&ea=" + AnalyticsHelper.ACTION_OPENED_PERSON));

		int sent = events().size();
		// Analytics is on by default; this tap turns it off, after which a new search must add no
		// event.
		tap(openSettings(main), "pref_enable_analytics");
		startSearch("noc");
		assertEquals(sent, events().size());
	}

	// ------------------------------------------------------------------ helpers

	private Main startMain() throws Exception {
		// setup runs create, start and resume.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// the start's offline download ends by switching the receiver off
		waitFor(() -> syncState() == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
		return main;
	}

	/**
	 * Shared polling helper; tests use it for anything that finishes in the background.
	 */
	private static void waitFor(Callable<Boolean> c) throws Exception {
		Host.waitFor(c);
	}

	private int syncState() {
		return pm.getComponentEnabledSetting(sync);
	}

	/**
	 * Checks that the next started intent targets cls, then builds that activity from it; an
	 * unexpected screen fails here.
	 */
	private static <T extends Activity> T follow(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/**
	 * The settings item is shared by Main, the tips and the timeline, which all open Preferences.
	 */
	private static Preferences openSettings(Activity from) {
		shadowOf(from).clickMenuItem(R.id.main_settings);
		return follow(from, Preferences.class);
	}

	/** Taps a row of the settings list, as the user does. */
	private static void tap(Preferences p, String key) {
		// Rows are found by identity with the Preference object, so a key missing from the current
		// screen fails with the key as message.
		ListAdapter a = p.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) == p.findPreference(key)) {
				p.getListView().performItemClick(null, i, 0);
				// Idling the main looper runs the click's posted work before the test reads the
				// result.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError(key);
	}

	private static void answer(int button) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// The main looper is idled so the button's posted work runs before the caller checks the
		// result.
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * allCached treats a non-empty result for one of the four days as missing programmes; the last
	 * check requires today's daily data to be present too.
	 */
	private boolean allCached() {
		ArrayList<Integer> ids = StationT.getFavouriteIds();
		for (String day : MultiProgramT.getDays(4))
			if (!DataCache.multipleProgram(ids, day).isEmpty())
				return false;
		return !DataCache.notPresent(MultiProgramT.getDays(1).get(0));
	}

	private void goOffline() {
		// Later requests cannot reach the API, so screens rely on the cache.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("url_api", "http://127.0.0.1:9/api").commit();
	}

	/**
	 * The long-lived cache under the app's external files folder.
	 */
	private File sd(String dir) {
		return new File(app.getExternalFilesDir(null), "cache/" + dir);
	}

	/**
	 * The app's private "cache" folder, holding "program" and the daily "other" files.
	 */
	private File internal(String dir) {
		return new File(app.getDir("cache", Context.MODE_PRIVATE), dir);
	}

	/**
	 * Creates an empty file with a chosen modification time, so cleanups can be tested by age
	 * without waiting.
	 */
	private static File touch(File dir, String name, long modified) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		f.createNewFile();
		f.setLastModified(modified);
		return f;
	}

	/**
	 * Number of stored search suggestions, queried through the app's own provider.
	 */
	private int suggestions() {
		Cursor c = app.getContentResolver().query(SearchProvider.CONTENT_URI, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private static TvTimeline openTimeline(Main main) throws Exception {
		Preferences.setRunType(main, Preferences.RUN_TYPE_TIMELINE);
		main.findViewById(R.id.tv).performClick();
		final TvTimeline t = follow(main, TvTimeline.class);
		// Ready once the loading view is gone.
		waitFor(() -> t.findViewById(R.id.back).getVisibility() == View.GONE);
		return t;
	}

	private Main startSearch(String query) throws Exception {
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
		final Main main = Robolectric.buildActivity(Main.class, search).setup().get();
		// Waits for both the results and the start's offline download, so later checks are not
		// raced by background writes.
		waitFor(() -> main.findViewById(R.id.search).getVisibility() == View.VISIBLE
				&& syncState() == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
		return main;
	}

	private static List<String> events() {
		// Analytics hits are read back from the "EasyTracker" log tag in the order they were sent.
		return ShadowLog.getLogsForTag("EasyTracker").stream().map(l -> l.msg).collect(Collectors.toList());
	}

	private static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Each byte is written as two lower-case hex digits, so the name always has 32 characters;
		// getBytes uses the platform charset.
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes()))
			sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
