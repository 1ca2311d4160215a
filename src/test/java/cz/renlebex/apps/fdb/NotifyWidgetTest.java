/*
 * Exercises the app's reminders and the TV/tips home-screen widget against the ApiServer, driving
 * real activities, services and broadcasts under Robolectric. setUp repoints the app's URLs and
 * clears DataCache's cache folders and MultiProgramT's static timeline, so no earlier test's data
 * is reused. It also builds a NotifyControl that reads and adds stored reminders. Reminder tests
 * check both the stored Notify and the RTC_WAKEUP alarm aimed at NotifyReceiver, which alarmFor
 * finds. Widget tests read the RemoteViews last handed to the shadow AppWidgetManager and pull
 * Intents out of RemoteViews actions by reflection, so they depend on private field names in the
 * framework and in Robolectric.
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
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import cz.renlebex.apps.fdb.api.MultiProgramT;
import cz.renlebex.apps.fdb.api.Program;
import cz.renlebex.apps.fdb.api.ProgramT;
import cz.renlebex.apps.fdb.api.Station;
import cz.renlebex.apps.fdb.data.DataCache;
import cz.renlebex.apps.fdb.data.Notify;
import cz.renlebex.apps.fdb.data.NotifyControl;
import cz.renlebex.apps.fdb.data.NotifyDisplay;
import cz.renlebex.apps.fdb.data.NotifyReceiver;
import cz.renlebex.apps.fdb.views.PopUpDialog;
import cz.renlebex.apps.fdb.widgets.ProgramWidgetService;
import cz.renlebex.apps.fdb.widgets.TipWidgetService;
import cz.renlebex.apps.fdb.widgets.TvTipWidgetConfiguration;
import cz.renlebex.apps.fdb.widgets.TvTipWidgetProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** Reminders and the home-screen widget. */
@RunWith(RobolectricTestRunner.class)
public class NotifyWidgetTest {
	private Application app;
	private AlarmManager am;
	private AppWidgetManager awm;
	/**
	 * Sees the reminders that the screens and receivers store, as the assertions after UI actions
	 * show; remind also adds reminders through it directly.
	 */
	private NotifyControl control;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Host.pointAppAtStandIn(app);
		// With 14 here, Main opens the changelog dialog on start (see SearchDetailTest); 15 keeps
		// that dialog from covering the screens under test.
		Preferences.setLastChange(app, 15);
		// this test's own cache folders, not those an earlier test left in DataCache's statics
		for (String name : new String[] { "mCacheDirSD", "mCacheDirMOBILE" }) {
			Field f = DataCache.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		// MultiProgramT keeps the loaded timeline in statics; resetting both makes widget tests
		// wait for a fresh load instead of seeing one left by another test.
		MultiProgramT.timelineProgram = null;
		MultiProgramT.lastInCache = "";
		am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		awm = AppWidgetManager.getInstance(app);
		control = new NotifyControl(app);
	}

	// ------------------------------------------------------------------ reminders

	@Test
	public void reminderSetAndRemovedByLongPressInTheProgrammeOfAStation() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.tv).performClick();
		// Starts the very activity Main launched, using the intent it sent, as the system would.
		TvRunNow now = Robolectric.buildActivity(TvRunNow.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ExpandableListView[] runs = new ExpandableListView[1];
		// The run list is found by walking the decor view, because it only counts once its adapter
		// has a group; the one-element array lets the lambda hand the view out.
		Host.waitFor(() -> (runs[0] = shownRunList(now.getWindow().getDecorView())) != null);
		// Clicks the first child of the first group; ExpandableListView wants the flat position,
		// so the packed position is converted first.
		runs[0].performItemClick(null, runs[0].getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
		TvProgram tv = Robolectric.buildActivity(TvProgram.class, shadowOf(now).getNextStartedActivity()).setup().get();
		ViewPager pager = (ViewPager) tv.findViewById(R.id.pager);
		pager.setCurrentItem(5); // the day after tomorrow: every programme is still to come
		// Waits until the page's fragment has a view and more than two rows, so the row after the
		// first visible one exists.
		Host.waitFor(() -> programList(pager) != null && programList(pager).getCount() > 2);
		ListView list = programList(pager);
		// The second visible row; getChildAt(1) below is that row's view.
		int pos = list.getFirstVisiblePosition() + 1;
		Program p = (Program) list.getItemAtPosition(pos);

		// Calls the long-click listener directly; it opens the quick-action popup that quickAction
		// reads.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), pos, 0);
		quickAction(0); // add
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // 10 minutes
		assertEquals("Pořad „" + p.getTitle() + "“ bude připomenut 10 minut před začátkem", ShadowToast.getTextOfLatestToast());
		// notify 1 marks a programme that has a reminder set.
		assertEquals(1, p.notify);
		assertEquals("10 minut", control.getNotification(p.id).getNotifyTime());
		ScheduledAlarm alarm = alarmFor(p.id);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The alarm fires the lead time before the start; for example, a start of 20:00 minus
		// 600000 ms gives 19:50.
		assertEquals(Program.mDateFormat.parse(p.getDateTime()).getTime() - 600000, alarm.getTriggerAtMs());

		// The same long press on a programme that already has a reminder offers removal as item 0.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), pos, 0);
		quickAction(0); // remove
		assertEquals(0, p.notify);
		assertNull(control.getNotification(p.id));
		assertNull(alarmFor(p.id));
	}

	@Test
	public void oneTimeLeadTimeAndTooLate() throws Exception {
		// A bare Activity only has to supply the window and inflater that PopUpDialog needs.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		PopUpDialog popup = new PopUpDialog(host, host.getLayoutInflater().inflate(R.layout.a_program_item, null), control);
		// PopUpDialog's private views are reached by reflection through popupView.
		View notify = popupView(popup, "notify");
		// Starts two hours from now, well past a 30-minute lead.
		Program later = programme(77, 2 * 3600);

		// the one-time setting takes its lead time without the chooser
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_notify_onetime", true)
				.putString("pref_notify_onetime_del", "1800").commit();
		popup.showProgram(later, new View(host));
		notify.performClick();
		// No chooser dialog appears: the stored 1800 seconds serve directly as the lead time.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("30 minut", control.getNotification(77).getNotifyTime());
		// 1800 s is 1800000 ms before the start.
		assertEquals(Program.mDateFormat.parse(later.getDateTime()).getTime() - 1800000, alarmFor(77).getTriggerAtMs());
		// Once a reminder is set, the popup shows its remove button.
		assertEquals(View.VISIBLE, popupView(popup, "unotify").getVisibility());

		// a lead time that has already passed stores nothing
		Program soon = programme(78, 15 * 60);
		popup.showProgram(soon, new View(host));
		notify.performClick();
		assertEquals(app.getString(R.string.notify_cannot_set), ShadowToast.getTextOfLatestToast());
		assertNull(control.getNotification(78));

		// a programme that has begun offers no reminder at all
		Program begun = programme(79, -60);
		// isNotifyable itself shows the no-time toast, which the next line checks.
		assertFalse(control.isNotifyable(begun));
		assertEquals(app.getString(R.string.notify_no_time), ShadowToast.getTextOfLatestToast());
		popup.showProgram(begun, new View(host));
		// For a running programme, the popup hides its whole button row.
		assertEquals(View.GONE, popupView(popup, "buttons").getVisibility());
	}

	@Test
	public void alarmShowsTheReminderWhichOpensTheProgramme() throws Exception {
		// remind(1) picks a film tomorrow on station 4.
		Program p = remind(1);
		// Sending the alarm's PendingIntent delivers its broadcast to NotifyReceiver; idling runs
		// the receiver, which starts NotifyDisplay.
		alarmFor(p.id).operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(NotifyDisplay.class.getName(), service.getComponent().getClassName());
		// Started services are only recorded, not run, so the service is built from the captured
		// intent; startCommand passes flags 0 and start id 1.
		Robolectric.buildService(NotifyDisplay.class, service).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits for both the posted notification and the stored reminder being consumed, which
		// happen off the test thread.
		Host.waitFor(() -> shadowOf(nm).getNotification(p.id) != null && control.getNotificationCount() == 0);

		Notification n = shadowOf(nm).getNotification(p.id);
		assertEquals(p.film.getTitleYear(), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("ČT1", n.extras.getString(Notification.EXTRA_INFO_TEXT));
		// when is the programme's start time, not the earlier alarm time.
		assertEquals(Program.mDateFormat.parse(p.getDateTime()).getTime(), n.when);
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(TvProgram.class.getName(), tap.getComponent().getClassName());

		TvProgram tv = Robolectric.buildActivity(TvProgram.class, tap).setup().get();
		// Opening the programme from the notification cancels that notification.
		assertNull(shadowOf(nm).getNotification(p.id));
		ViewPager pager = (ViewPager) tv.findViewById(R.id.pager);
		assertEquals(4, pager.getCurrentItem()); // tomorrow
		Host.waitFor(() -> programList(pager) != null && programList(pager).getCount() > 2);
		ListView list = programList(pager);
		// The list selects the reminded programme's row, and notify is 3 there rather than 1.
		Program shown = (Program) list.getItemAtPosition(list.getSelectedItemPosition());
		assertEquals(p.id, shown.id);
		assertEquals(3, shown.notify); // highlighted
	}

	@Test
	public void drawerListsOpensAndDeletesReminders() throws Exception {
		// Added later-first so that the list's order has to come from start time: the reminder for
		// tomorrow must be row 0.
		Program later = remind(2), sooner = remind(1);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		((SlidingDrawer) main.findViewById(R.id.notification)).open();
		shadowOf(Looper.getMainLooper()).idle();
		// The drawer's count shows the number of stored reminders.
		assertEquals("2", ((TextView) main.findViewById(R.id.count)).getText().toString());
		ListView list = (ListView) main.findViewById(R.id.notify_list);
		assertEquals(sooner.id, ((Notify) list.getItemAtPosition(0)).getProgramId());

		// Tapping a row opens TvProgram with station 4 and the start date and time it uses to
		// select the programme.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(TvProgram.class.getName(), open.getComponent().getClassName());
		assertEquals(4, open.getIntExtra("station_id", 0));
		assertEquals(sooner.getStartDate(), open.getStringExtra("notify_date"));
		assertEquals(sooner.getStartTime(), open.getStringExtra("notify_time"));

		// Row 1 is the later reminder; its delete button drops that Notify and cancels its alarm,
		// while the sooner one stays.
		list.getChildAt(1).findViewById(R.id.delete).performClick();
		assertEquals("1", ((TextView) main.findViewById(R.id.count)).getText().toString());
		assertEquals(1, list.getCount());
		assertNull(control.getNotification(later.id));
		assertNull(alarmFor(later.id));
		assertNotNull(alarmFor(sooner.id));
	}

	@Test
	public void bootSetsTheStoredRemindersAgain() throws Exception {
		Program p = remind(1);
		long trigger = alarmFor(p.id).getTriggerAtMs();
		am.cancel(alarmFor(p.id).operation); // what a reboot does to alarms
		// The boot broadcast reaches the app's receiver, which schedules each stored reminder
		// again at the same trigger time.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(trigger, alarmFor(p.id).getTriggerAtMs());
	}

	// ------------------------------------------------------------------ widget

	@Test
	public void tvTabShowsTheStationsNowAndNextAfterTheTimelineLoads() throws Exception {
		// createWidget runs the provider's update, so the first RemoteViews exist at once.
		int id = shadowOf(awm).createWidget(TvTipWidgetProvider.class, R.layout.w_tv_tip);
		RemoteViews first = lastViews(id);
		// The list service's intent is taken from the views the provider set, as a host would take
		// it.
		RemoteViewsService.RemoteViewsFactory tv = factory(ProgramWidgetService.class, intentTo(first, ProgramWidgetService.class));
		// With no timeline cached yet, the list is empty and the empty view shows the no-data
		// text.
		assertEquals(0, tv.getCount());
		View widget = shadowOf(awm).getViewFor(id);
		assertEquals(app.getString(R.string.widget_no_tv_data), text(widget, R.id.empty_view));
		Host.waitFor(() -> lastViews(id) != first); // the factory's WidgetTask fetched and updated
		RemoteViews fetched = lastViews(id);

		// The empty view's click opens TvTimeline carrying this widget's id, so the timeline can
		// update that widget once it has loaded.
		widget.findViewById(R.id.empty_view).performClick();
		Intent timeline = shadowOf(app).getNextStartedActivity();
		assertEquals(TvTimeline.class.getName(), timeline.getComponent().getClassName());
		assertEquals(id, timeline.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		Robolectric.buildActivity(TvTimeline.class, timeline).setup();
		Host.waitFor(() -> lastViews(id) != fetched); // the timeline loaded and updated the widget

		// The factory rereads the timeline, which is now cached.
		tv.onDataSetChanged();
		// One row per favourite station.
		assertEquals(cz.renlebex.apps.fdb.api.StationT.getFavouriteIds().size(), tv.getCount());
		assertEquals(4, tv.getItemId(0)); // the stable id is the row's station
		View row = tv.getViewAt(0).apply(app, null);
		// Finds the programme running now on station 4 in today's cached data; if several match,
		// the last one wins.
		Program current = null;
		for (Program p : DataCache.getMultiProgram(today()).get(4))
			if (Program.mDateFormat.parse(p.getDateTime()).getTime() <= System.currentTimeMillis() && p.isNow(java.util.Calendar.getInstance()))
				current = p;
		assertEquals("ČT1", text(row, R.id.name));
		assertEquals(current == null ? "" : current.getStartTime(), text(row, R.id.time1)); // none before 6:00
		assertEquals(current == null ? "" : current.getWidgetTitle(), text(row, R.id.text1));
		assertEquals(View.GONE, row.findViewById(R.id.time4).getVisibility()); // 3 by default
		// A row's tap combines the list's PendingIntent template with the row's fill-in intent.
		Intent open = opened(lastViews(id), tv.getViewAt(0));
		assertEquals(TvProgram.class.getName(), open.getComponent().getClassName());
		assertEquals(4, open.getIntExtra("station_id", 0));
	}

	@Test
	public void eachWidgetsEmptyViewNamesItsOwnWidget() throws Exception {
		int[] ids = shadowOf(awm).createWidgets(TvTipWidgetProvider.class, R.layout.w_tv_tip, 2);
		for (int id : ids) {
			// Each widget's empty view must start the activity with that widget's own id, not the
			// other's.
			shadowOf(awm).getViewFor(id).findViewById(R.id.empty_view).performClick();
			assertEquals(id, shadowOf(app).getNextStartedActivity().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		}
	}

	@Test
	public void tipsTabListsTodaysTipsOpeningTheFilm() throws Exception {
		// Both switched off so that the tab lists every tip in DataCache.getTvTipsToday, which the
		// count check relies on.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_hide_tv_tips", false)
				.putBoolean("pref_filter_tv_tips", false).commit();
		int id = shadowOf(awm).createWidget(TvTipWidgetProvider.class, R.layout.w_tv_tip);
		// Switching to the tips tab makes the provider set new views carrying TipWidgetService's
		// intent.
		shadowOf(awm).getViewFor(id).findViewById(R.id.tip_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		RemoteViews tab = lastViews(id);
		RemoteViewsService.RemoteViewsFactory tips = factory(TipWidgetService.class, intentTo(tab, TipWidgetService.class));
		Host.waitFor(() -> DataCache.getTvTipsToday().size() > 0); // fetched by the factory's WidgetTask

		tips.onDataSetChanged();
		List<cz.renlebex.apps.fdb.api.Tip> today = DataCache.getTvTipsToday();
		assertEquals(today.size(), tips.getCount());
		View row = tips.getViewAt(0).apply(app, null);
		assertEquals(today.get(0).film.getTitleYear(), text(row, R.id.title));
		assertEquals(today.get(0).name, text(row, R.id.name));
		assertEquals(today.get(0).getTime(), text(row, R.id.time));
		// A tip row opens FilmDetail with the film id as a String extra.
		Intent open = opened(tab, tips.getViewAt(0));
		assertEquals(FilmDetail.class.getName(), open.getComponent().getClassName());
		assertEquals(String.valueOf(today.get(0).film.id), open.getStringExtra("id"));
	}

	@Test
	public void settingsAreSavedPerWidgetAndUsedOnTheNextUpdate() throws Exception {
		int id = shadowOf(awm).createWidget(TvTipWidgetProvider.class, R.layout.w_tv_tip);
		RemoteViewsService.RemoteViewsFactory tv = factory(ProgramWidgetService.class, intentTo(lastViews(id), ProgramWidgetService.class));
		tv.onDataSetChanged(); // no data yet: fetches the programme
		Host.waitFor(() -> DataCache.getMultiProgram(today()).size() > 0);

		// The widget's settings button opens TvTipWidgetConfiguration for this widget.
		shadowOf(awm).getViewFor(id).findViewById(R.id.settings).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(TvTipWidgetConfiguration.class.getName(), open.getComponent().getClassName());
		TvTipWidgetConfiguration settings = Robolectric.buildActivity(TvTipWidgetConfiguration.class, open).setup().get();
		settings.findViewById(R.id.button_type_item).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // icons only
		settings.findViewById(R.id.show_station_item).performClick(); // names off
		settings.findViewById(R.id.program_count_item).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 2 programmes
		settings.findViewById(R.id.actionbar_done).performClick();
		assertTrue(settings.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode()); // the host keeps a newly placed widget
		assertEquals(id, shadowOf(settings).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

		View widget = shadowOf(awm).getViewFor(id);
		// With icons-only buttons, the text label hides and both icons show.
		assertEquals(View.GONE, widget.findViewById(R.id.tv_text).getVisibility());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.tv_icon).getVisibility());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.tip_icon).getVisibility());
		// The factory reads the saved settings on its next data change.
		tv.onDataSetChanged();
		View row = tv.getViewAt(0).apply(app, null);
		// With names off, the station name hides; with two programmes, time1 and time2 show and
		// time3 hides.
		assertEquals(View.GONE, row.findViewById(R.id.name).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.time3).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.time2).getVisibility());
		// another widget keeps the defaults
		int other = shadowOf(awm).createWidget(TvTipWidgetProvider.class, R.layout.w_tv_tip);
		// Settings are kept per widget id, so a new widget still shows the text label.
		assertEquals(View.VISIBLE, shadowOf(awm).getViewFor(other).findViewById(R.id.tv_text).getVisibility());
	}

	// ------------------------------------------------------------------ helpers

	/** A reminder, 10 minutes ahead, for the first film on ČT1 (station 4) in days days. */
	private Program remind(int days) throws Exception {
		// days * 86400000L is long arithmetic; for example, 1 day is 86400000 ms ahead.
		String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + days * 86400000L));
		// Loads that day's programme for station 4 from the ApiServer through ProgramT, on the
		// test thread, and takes the first entry with a film id above 0.
		for (Program p : new ProgramT().getProgram(4, date, new ArrayList<Integer>(), 0))
			if (p.film != null && p.film.id > 0) {
				// Stores the reminder with item 2 of Notify.times and a 600-second lead, the same
				// choice as item 2 in the lead-time chooser.
				control.addNotification(p.id, new Notify(new Station(4, "ČT1", "ct1n.png", 1), p, Notify.times.get(2)), 600);
				return p;
			}
		// Fails the test if that day has no film at all.
		throw new AssertionError("no film on " + date);
	}

	/** A programme on ČT1 starting in seconds seconds (rounded down to the minute). */
	private static Program programme(int id, int seconds) {
		// Program.mDateFormat has no seconds, and splitting on the space gives the date and time
		// parts.
		String[] at = Program.mDateFormat.format(new Date(System.currentTimeMillis() + seconds * 1000L)).split(" ");
		Program p = new Program(id, at[0], at[1], null, new cz.renlebex.apps.fdb.api.Film(1001, "Letní bouřka", 1999));
		// The programme ends at 23:59 today, so one that began a minute ago counts as running.
		p.enddate = at[0];
		p.endtime = "23:59";
		p.station = new Station(4, "ČT1", "ct1n.png", 1);
		return p;
	}

	/**
	 * Scans every scheduled alarm for a NotifyReceiver intent whose notify_id extra equals the
	 * programme id. It returns null when none matches, which the removal checks rely on.
	 */
	private ScheduledAlarm alarmFor(int programId) {
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			// The default of -1 keeps alarms without the extra from matching.
			if (NotifyReceiver.class.getName().equals(i.getComponent().getClassName()) && i.getIntExtra("notify_id", -1) == programId)
				return a;
		}
		return null;
	}

	private void quickAction(int item) {
		// The quick-action bar is the latest PopupWindow, and item indexes the children of its
		// items container in order.
		ViewGroup items = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.quick_action_items);
		items.getChildAt(item).performClick();
	}

	private static View popupView(PopUpDialog popup, String field) throws Exception {
		Field f = PopUpDialog.class.getDeclaredField(field);
		f.setAccessible(true);
		return (View) f.get(popup);
	}

	/**
	 * Depth-first search for the first shown ExpandableListView whose adapter has at least one
	 * group; it returns null until the run list has loaded.
	 */
	private static ExpandableListView shownRunList(View v) {
		if (v instanceof ExpandableListView && v.isShown() && ((ExpandableListView) v).getExpandableListAdapter() != null
				&& ((ExpandableListView) v).getExpandableListAdapter().getGroupCount() > 0)
			return (ExpandableListView) v;
		if (v instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
				ExpandableListView found = shownRunList(((ViewGroup) v).getChildAt(k));
				if (found != null)
					return found;
			}
		return null;
	}

	private static ListView programList(ViewPager pager) {
		// The current page's fragment comes from the adapter's getItem; while it has no view, null
		// is returned, and the waits check for that.
		View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
		return page == null ? null : (ListView) page.findViewById(R.id.list);
	}

	private static String today() {
		// The same yyyy-MM-dd form used as the key when reading the day's programme from
		// DataCache.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The RemoteViews the provider last handed to AppWidgetManager for this widget. */
	private RemoteViews lastViews(int id) throws Exception {
		// Reads the private widgetInfos map and its lastRemoteViews field. The tests compare the
		// result by identity to notice that the provider pushed new views.
		Field infos = ShadowAppWidgetManager.class.getDeclaredField("widgetInfos");
		infos.setAccessible(true);
		Object info = ((Map<?, ?>) infos.get(shadowOf(awm))).get(id);
		Field views = info.getClass().getDeclaredField("lastRemoteViews");
		views.setAccessible(true);
		return (RemoteViews) views.get(info);
	}

	/** As the widget host does: binds the list's service with the provider's intent and asks for the factory. */
	private static RemoteViewsService.RemoteViewsFactory factory(Class<? extends RemoteViewsService> cls, Intent intent) {
		// Creates the service with the same intent, then runs onCreate and onDataSetChanged before
		// any rows are asked for. Tests keep the factory for later refreshes.
		RemoteViewsService.RemoteViewsFactory f = Robolectric.buildService(cls, intent).create().get().onGetViewFactory(intent);
		f.onCreate();
		f.onDataSetChanged();
		return f;
	}

	/** The activity a tap on a list row opens: the list's template with the row's fill-in. */
	private static Intent opened(RemoteViews widget, RemoteViews row) throws Exception {
		// The first PendingIntent of the widget's setPendingIntentTemplate action holds the base
		// intent; it is copied so the saved one stays as it was.
		Intent template = new Intent(shadowOf((PendingIntent) carried(widget, "SetPendingIntentTemplate").get(0)).getSavedIntent());
		// With flags 0, fillIn always merges extras but sets action, data and similar fields only
		// where the template has none, and the component stays the template's. An empty filter
		// takes the first intent the row carries.
		template.fillIn((Intent) carried(row, "").get(0), 0);
		return template;
	}

	/** The intent (plain or inside a PendingIntent) of the widget that names cls. */
	private static Intent intentTo(RemoteViews views, Class<?> cls) throws Exception {
		// An empty class-name filter matches every action.
		for (Object o : carried(views, "")) {
			// A PendingIntent is unwrapped to its saved intent; for example, a list's adapter
			// intent is a plain Intent.
			Intent i = o instanceof PendingIntent ? shadowOf((PendingIntent) o).getSavedIntent() : (Intent) o;
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
				return i;
		}
		return null;
	}

	/** The Intents and PendingIntents that RemoteViews' actions (those whose class name holds action) carry to the host. */
	private static List<Object> carried(RemoteViews views, String action) throws Exception {
		// mActions is RemoteViews' private list of actions, and contains("") keeps all of them.
		Field actions = RemoteViews.class.getDeclaredField("mActions");
		actions.setAccessible(true);
		List<Object> out = new ArrayList<>();
		for (Object a : (List<?>) actions.get(views))
			if (a.getClass().getName().contains(action))
				collect(a, out, 2);
		return out;
	}

	/**
	 * Walks all instance fields up the class chain and adds each Intent or PendingIntent it finds.
	 * Objects of RemoteViews inner classes are searched in turn while depth lasts.
	 */
	private static void collect(Object o, List<Object> out, int depth) throws Exception {
		for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields()) {
				// Static and primitive fields are skipped, so no shared framework state is
				// followed and no fields that cannot hold an intent are read.
				if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive())
					continue;
				f.setAccessible(true);
				Object v = f.get(o);
				if (v instanceof Intent || v instanceof PendingIntent)
					out.add(v);
				else if (v != null && depth > 0 && v.getClass().getName().startsWith("android.widget.RemoteViews$"))
					collect(v, out, depth - 1);
			}
	}
}
