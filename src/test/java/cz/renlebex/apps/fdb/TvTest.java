/*
 * Drives the TV screens end to end under Robolectric by building activities, clicking their views
 * and reading the intents they start. Background loads are awaited with Host.waitFor, and then
 * idle() flushes the main looper so posted UI updates land before views are read. The list helpers
 * share one pattern: select a tab or day, wait until the fragment's R.id.back view is GONE and its
 * list has data, then return that list. Favourites are stored as JSON under StationT.FAV_STATIONS
 * in the default shared preferences, and they drive list grouping, timeline rows, programme
 * station order and tip filtering. Host and DataCache are static, and tests that change them reset
 * only what they read.
 */
package cz.renlebex.apps.fdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import cz.renlebex.apps.fdb.adapters.TvFavouriteAdapter;
import cz.renlebex.apps.fdb.api.*;
import cz.renlebex.apps.fdb.data.DataCache;
import cz.renlebex.apps.fdb.data.NotifyControl;
import cz.renlebex.apps.fdb.fragments.*;

import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** TV: now/since lists, mode switch, timeline and its popup, programme, tips, favourites. */
@RunWith(RobolectricTestRunner.class)
public class TvTest {

	@Before
	public void setUp() throws Exception {
		Host.pointAppAtStandIn(RuntimeEnvironment.getApplication());
		// Storing 15 as the last change before any activity starts stops Main from opening the
		// changelog over the screens under test.
		Preferences.setLastChange(RuntimeEnvironment.getApplication(), 15);
	}

	/**
	 * Runs every task queued on the main looper, such as UI updates posted after a background load
	 * finished.
	 */
	private static void idle() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static Intent next(Activity from, Class<?> cls) {
		// The next-started-activity intent is consumed once it is read, so each click's intent can
		// be checked only once; if nothing was started, the call on i fails with
		// NullPointerException rather than an assertion.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	private static <T extends Activity> T clickTo(Activity from, int id, Class<T> cls) {
		from.findViewById(id).performClick();
		// The child activity is built from the intent the click produced, so its extras reach it
		// exactly as on a device.
		return Robolectric.buildActivity(cls, next(from, cls)).setup().get();
	}

	private static void setFavourites(String json) {
		// commit() writes synchronously, so the static StationT reads that follow see the new list
		// at once.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(StationT.FAV_STATIONS, json).commit();
	}

	private static ExpandableListView runTab(ViewPager pager, int pos) throws Exception {
		pager.setCurrentItem(pos);
		// getItem returns the fragment at that position, whose view the wait below reads.
		final TvRunNowFragment f = (TvRunNowFragment) ((TvRunNow.TabsAdapter) pager.getAdapter()).getItem(pos);
		// A GONE R.id.back together with an attached adapter marks the end of the background load.
		Host.waitFor(() -> f.getView().findViewById(R.id.back).getVisibility() == View.GONE
				&& ((ExpandableListView) f.getView().findViewById(R.id.list)).getExpandableListAdapter() != null);
		idle();
		return (ExpandableListView) f.getView().findViewById(R.id.list);
	}

	/**
	 * Finds a tab by the hour its fragment holds in mType rather than by title, because tab
	 * positions shift with the current time.
	 */
	private static int tabOf(ViewPager pager, int hour) {
		TvRunNow.TabsAdapter tabs = (TvRunNow.TabsAdapter) pager.getAdapter();
		for (int i = 0; i < tabs.getCount(); i++)
			if (((TvRunNowFragment) tabs.getItem(i)).mType == hour)
				return i;
		// Reaching this point means no tab covers the requested hour.
		throw new AssertionError("no tab " + hour);
	}

	private static int hourOf(String title) {
		// For example, "20:00" gives 20. A title without ':' such as "Nyní" makes substring throw,
		// so callers pass only neighbours of the now tab.
		return Integer.parseInt(title.substring(0, title.indexOf(':')));
	}

	private static LinearLayout loadedTimeline(final TvTimeline t, int day) throws Exception {
		// Day 3 is the page already selected when the activity opens and is today; any other index
		// is chosen through the action-bar navigation, which starts a new load.
		if (day != 3)
			t.getSupportActionBar().setSelectedNavigationItem(day);
		final LinearLayout rows = (LinearLayout) t.findViewById(R.id.program_layout);
		Host.waitFor(() -> t.findViewById(R.id.back).getVisibility() == View.GONE && rows.getChildCount() > 0);
		idle();
		return rows;
	}

	private static ListView dayList(ViewPager pager, int day) throws Exception {
		pager.setCurrentItem(day);
		final TvProgramFragment f = (TvProgramFragment) ((TvProgram.TabsAdapter) pager.getAdapter()).getItem(day);
		// getView() stays null until the pager has created the fragment's view, so it is checked
		// before the list is read.
		Host.waitFor(() -> f.getView() != null && ((ListView) f.getView().findViewById(R.id.list)).getCount() > 0);
		idle();
		return (ListView) f.getView().findViewById(R.id.list);
	}

	private static String date(int plusDays, String pattern) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, plusDays);
		// Uses the default locale and time zone, like the Calendar, so for example date(-1,
		// "dd.MM.yyyy") is yesterday's date in the app's format.
		return new SimpleDateFormat(pattern).format(c.getTime());
	}

	private static void chooseLeadTime() {
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(chooser.isShowing());
		// Picks the second entry of the lead-time list; the reminder is stored only after an entry
		// is picked.
		shadowOf(chooser.getListView()).performItemClick(1);
		idle();
	}

	private static ViewGroup quickActions() {
		// The quick actions live in a PopupWindow rather than a Dialog, so they are reached
		// through the latest popup's content view.
		return (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.quick_action_items);
	}

	@Test
	public void runNowGroupsFavouritesFirstAndRowsOpenTheStation() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		TvRunNow run = clickTo(main, R.id.tv, TvRunNow.class);
		ViewPager pager = (ViewPager) run.findViewById(R.id.pager);
		TvRunNow.TabsAdapter tabs = (TvRunNow.TabsAdapter) pager.getAdapter();
		// The now tab is located in the pager rather than assumed at position 0, so the hour is
		// read from the clock for comparing its neighbours.
		int now = pager.getCurrentItem(), hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// "Nyní" is shown first and stands right after the last slot that has started
		assertEquals("Nyní", tabs.getTitle(now));
		// The tab count is fixed at 11, whatever the time of day.
		assertEquals(11, tabs.getCount());
		// At position 0 there is no earlier tab to compare with.
		if (now > 0)
			assertTrue(hourOf(tabs.getTitle(now - 1)) <= hour);
		// A "0:00" tab is after midnight, so its hour is below the current hour and the comparison
		// is skipped.
		if (!tabs.getTitle(now + 1).equals("0:00"))
			assertTrue(hourOf(tabs.getTitle(now + 1)) > hour);

		ExpandableListView list = runTab(pager, now);
		ExpandableListAdapter a = list.getExpandableListAdapter();
		ArrayList<Integer> fav = StationT.getFavouriteIds();
		// Group 0 holds favourites and group 1 the other stations.
		assertTrue(a.getGroup(0).equals("Oblíbené") && a.getGroup(1).equals("Ostatní"));
		assertEquals(fav.get(0).intValue(), ((Run) a.getChild(0, 0)).station.id);
		for (int k = 0; k < a.getChildrenCount(1); k++)
			assertFalse(fav.contains(((Run) a.getChild(1, k)).station.id));
		// Flat position 0 is the expanded "Oblíbené" header, so position 1 is the first
		// favourite's row.
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertEquals(fav.get(0).intValue(), next(run, TvProgram.class).getIntExtra("station_id", 0));

		list = runTab(pager, tabOf(pager, 6));
		// Hour tabs hold Since entries, whereas the now tab holds Run entries.
		Since first = (Since) list.getExpandableListAdapter().getChild(0, 0);
		assertEquals("06:00", first.stattime1);
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent program = next(run, TvProgram.class);
		assertEquals(first.station.id, program.getIntExtra("station_id", 0));
		// since_time carries the hour of the tab, here 6.
		assertEquals(6, program.getIntExtra("since_time", -1));
		// the station's programme opens at the programme the row showed
		TvProgram tp = Robolectric.buildActivity(TvProgram.class, program).setup().get();
		ListView day = dayList((ViewPager) tp.findViewById(R.id.pager), 3);
		// Page 3 is today, and the selected row is the 06:00 programme that the 6 o'clock row
		// showed.
		assertEquals("06:00", ((Program) day.getItemAtPosition(day.getSelectedItemPosition())).starttime);

		// with no favourites: only "other" stations and the button to choose them
		setFavourites("[]");
		// A fresh activity is needed so that the empty favourites list from setFavourites is read.
		ActivityController<TvRunNow> c = Robolectric.buildActivity(TvRunNow.class, new Intent(main, TvRunNow.class)).setup();
		run = c.get();
		pager = (ViewPager) run.findViewById(R.id.pager);
		assertEquals("Ostatní", runTab(pager, pager.getCurrentItem()).getExpandableListAdapter().getGroup(0));
		View button = run.findViewById(R.id.set_favourite);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		next(run, TvFavourite.class);
		// The default favourites are restored before pause and resume so that onResume reloads,
		// hides the button and brings back the "Oblíbené" group.
		setFavourites(StationT.FAV_STATIONS_DEF);
		c.pause().resume();
		assertEquals(View.GONE, button.getVisibility());
		assertEquals("Oblíbené", runTab(pager, pager.getCurrentItem()).getExpandableListAdapter().getGroup(0));
	}

	@Test
	public void sinceListFollowsFavouritesChangedAfterItWasCached() throws Exception {
		ViewPager pager = (ViewPager) Robolectric.buildActivity(TvRunNow.class).setup().get().findViewById(R.id.pager);
		// With the default favourites, 12 stations fill the favourites group at 6:00.
		assertEquals(12, runTab(pager, tabOf(pager, 6)).getExpandableListAdapter().getChildrenCount(0));
		// The test waits until the since data for all 15 stations is cached, so the second
		// activity builds its lists from the cache.
		Host.waitFor(() -> DataCache.getSince(6).size() == 15);
		setFavourites("[{\"name\":\"ČT2\",\"image\":\"ct2n.png\",\"id\":5,\"favourite\":1}]");
		pager = (ViewPager) Robolectric.buildActivity(TvRunNow.class).setup().get().findViewById(R.id.pager);
		ExpandableListAdapter a = runTab(pager, tabOf(pager, 6)).getExpandableListAdapter();
		// Although the data was cached under the old favourites, the groups are split again: ČT2
		// alone in favourites and the other 14 of 15 in "Ostatní".
		assertEquals(1, a.getChildrenCount(0));
		assertEquals(5, ((Since) a.getChild(0, 0)).station.id);
		assertEquals(14, a.getChildrenCount(1));
	}

	@Test
	public void theChosenModeIsRememberedForMainsTvButton() throws Exception {
		TvRunNow run = Robolectric.buildActivity(TvRunNow.class, new Intent(RuntimeEnvironment.getApplication(), TvRunNow.class)).setup().get();
		ViewPager pager = (ViewPager) run.findViewById(R.id.pager);
		pager.setCurrentItem(tabOf(pager, 20));
		// Switching mode by the menu passes on the selected hour and finishes the current screen.
		assertTrue(shadowOf(run).clickMenuItem(R.id.tv_timeline));
		Intent timeline = next(run, TvTimeline.class);
		assertEquals(20, timeline.getIntExtra("since_time", -1));
		assertTrue(run.isFinishing());
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Main shows the remembered timeline mode as a selected TV button, and that button then
		// opens TvTimeline.
		assertTrue(main.findViewById(R.id.tv).isSelected());
		TvTimeline t = clickTo(main, R.id.tv, TvTimeline.class);
		loadedTimeline(t, 3);

		assertTrue(shadowOf(t).clickMenuItem(R.id.tv_run));
		next(t, TvRunNow.class);
		assertTrue(t.isFinishing());
		main = Robolectric.buildActivity(Main.class).setup().get();
		assertFalse(main.findViewById(R.id.tv).isSelected());
		main.findViewById(R.id.tv).performClick();
		// The default of true means the extra must be present and false for this assertion to
		// pass.
		assertFalse(next(main, TvRunNow.class).getBooleanExtra("favourite", true));
	}

	@Test
	public void timelineDrawsARowPerFavouriteWithTheNowMarkDaysAndScale() throws Exception {
		// Storing the timeline run type makes Main's TV button open TvTimeline.
		Preferences.setRunType(RuntimeEnvironment.getApplication(), Preferences.RUN_TYPE_TIMELINE);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		TvTimeline t = clickTo(main, R.id.tv, TvTimeline.class);
		LinearLayout rows = loadedTimeline(t, 3);
		ArrayList<Integer> fav = StationT.getFavouriteIds();
		LinearLayout icons = (LinearLayout) t.findViewById(R.id.station_icons);
		assertEquals(fav.size(), icons.getChildCount());
		// There is one station icon and one programme row per favourite, in the same order.
		assertEquals(fav.size(), rows.getChildCount());
		Calendar cal = Calendar.getInstance();
		// Minutes since midnight; for example 14:30 gives 870.
		int minutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
		String today = date(0, "dd.MM.yyyy");
		for (int r = 0; r < rows.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(r);
			assertTrue(row.getChildCount() > 5);
			for (int k = 0; k < row.getChildCount(); k++) {
				Program p = (Program) row.getChildAt(k).getTag();
				assertEquals(fav.get(r).intValue(), p.station.id);
				// past, running and coming programmes take the old, current and plain colour of their type
				int end = p.getTimeEnd(today), start = end - p.getTimeLength(k == 0, today, 60);
				// A block that has ended is drawn as old, one that has started as current, and a
				// later one in the plain colour of its type.
				int[] colours = end <= minutes ? Program.mTypesOld : start <= minutes ? Program.mTypesCurrent : Program.mTypes;
				// Blocks within a minute of now are skipped, because the clock may move between
				// drawing and this check.
				if (Math.abs(end - minutes) > 1 && Math.abs(start - minutes) > 1)
					assertEquals(colours[p.type], shadowOf(row.getChildAt(k).getBackground()).getCreatedFromResId());
			}
		}
		View now = t.findViewById(R.id.now);
		assertEquals(View.VISIBLE, now.getVisibility());
		// At 14:30 minutes is 870, so the mark is expected at 930 times mScale plus mLeftPadding,
		// allowing two scale units of drift.
		int expected = (minutes + 60) * TvTimeline.mScale + TvTimeline.mLeftPadding;
		assertTrue(Math.abs(((RelativeLayout.LayoutParams) now.getLayoutParams()).leftMargin - expected) <= 2 * TvTimeline.mScale);
		// The programme rows and the time ruler scroll together.
		assertEquals(t.findViewById(R.id.program_scrollview).getScrollX(), t.findViewById(R.id.times_scrollview).getScrollX());

		// the colour help comes after loads until dismissed once
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		help.cancel();
		idle();
		// Cancelling the help dialog records that it was seen, so it is not shown after the next
		// load.
		assertTrue(Preferences.getTimelineColorHelp(t));

		rows = loadedTimeline(t, 5);
		// The day-5 page is not today, so the now mark is hidden and its first programme is dated
		// two days ahead.
		assertEquals(View.GONE, now.getVisibility());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Program p = (Program) ((ViewGroup) rows.getChildAt(0)).getChildAt(0).getTag();
		assertEquals(date(2, "dd.MM.yyyy"), p.startdate);

		assertTrue(shadowOf(t).clickMenuItem(R.id.scale6));
		assertEquals(6, Preferences.getTimelineScale(t));
		// Each hour label of the ruler is 60 minutes wide at the chosen scale's dimension.
		assertEquals(60 * (int) t.getResources().getDimension(R.dimen.timeline_scale6), ((LinearLayout) t.findViewById(R.id.times)).getChildAt(0).getLayoutParams().width);

		icons.getChildAt(1).performClick();
		Intent program = next(t, TvProgram.class);
		assertEquals(fav.get(1).intValue(), program.getIntExtra("station_id", 0));
		// The icon opens the station's programme at the day shown on the timeline.
		assertEquals(5, program.getIntExtra("program_day", 3));
	}

	@Test
	public void timelineTakesTheCachesBeforeTheApiAndStripesAStationWithoutData() throws Exception {
		// External storage is marked as mounted before the caches are filled and read.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setFavourites("[{\"id\":4,\"name\":\"ČT1\"},{\"id\":5,\"name\":\"ČT2\"},{\"id\":999,\"name\":\"X\"}]");
		final String day = MultiProgramT.getDatumList().get(12).queryDate;
		// The static timelineProgram is cleared so that getPrograms cannot return the result of an
		// earlier call.
		MultiProgramT.timelineProgram = null;
		Hashtable<Integer, ArrayList<Program>> got = new MultiProgramT().getPrograms(StationT.getFavouriteIds(), day, null);
		// Station 999 has no data, so only 4 and 5 come back.
		assertEquals(new HashSet<Integer>(Arrays.asList(4, 5)), got.keySet());
		Host.waitFor(() -> DataCache.hasProgram(4, day) && DataCache.hasProgram(5, day) && DataCache.getMultiProgram(day).size() == 2);

		// Port 1 on loopback refuses connections, so every result below must come from the caches
		// filled above.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("url_api", "http://127.0.0.1:1/api").commit();
		MultiProgramT.timelineProgram = null;
		assertEquals(got.get(4).size(), new MultiProgramT().getPrograms(StationT.getFavouriteIds(), day, null).get(4).size());
		// The single-station ProgramT path also reads the cached day.
		assertEquals(got.get(5).size(), new ProgramT().getProgram(5, day, new ArrayList<Integer>(), -1).size());

		TvTimeline t = Robolectric.buildActivity(TvTimeline.class).setup().get();
		LinearLayout rows = loadedTimeline(t, 12);
		assertEquals(got.get(4).size(), ((ViewGroup) rows.getChildAt(0)).getChildCount());
		// The third row belongs to station 999, which has no data, so it holds the no-data text on
		// a striped background.
		ViewGroup none = (ViewGroup) rows.getChildAt(2);
		assertEquals(t.getString(R.string.timeline_nodata), ((TextView) none.getChildAt(0)).getText().toString());
		assertEquals(R.drawable.timeline_stripes_nodata, shadowOf(none.getBackground()).getCreatedFromResId());
	}

	@Test
	public void timelinePopupOpensTheFilmSetsAReminderAndFillsTheCalendar() throws Exception {
		TvTimeline t = Robolectric.buildActivity(TvTimeline.class).setup().get();
		ViewGroup row = (ViewGroup) loadedTimeline(t, 4).getChildAt(0);
		View block = null;
		// The loop takes the first block linked to a film; if a row has none, getChildAt returns
		// null and getTag throws.
		for (int k = 0; block == null; k++)
			if (((Program) row.getChildAt(k).getTag()).film.id > 0)
				block = row.getChildAt(k);
		Program p = (Program) block.getTag();
		block.performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		assertEquals(p.film.getTitleYear(), ((TextView) popup.findViewById(R.id.title)).getText().toString());
		assertEquals(p.starttime, ((TextView) popup.findViewById(R.id.time)).getText().toString());
		// The buttons are shown because the programme is not in the past.
		assertEquals(View.VISIBLE, popup.findViewById(R.id.buttons).getVisibility());

		popup.findViewById(R.id.film_detail).performClick();
		assertEquals(String.valueOf(p.film.id), next(t, FilmDetail.class).getStringExtra("id"));
		popup.findViewById(R.id.calendar).performClick();
		Intent calendar = shadowOf(t).getNextStartedActivity();
		// The calendar intent starts at the programme's begin time in milliseconds.
		assertEquals(p.getBeginInMs(), calendar.getLongExtra("beginTime", 0));

		// A separate NotifyControl is created to read the stored reminder ids.
		NotifyControl reminders = new NotifyControl(t);
		popup.findViewById(R.id.notify).performClick();
		chooseLeadTime();
		assertTrue(reminders.getNotificationIds().contains(p.id));
		// Setting a reminder also marks the timeline block as selected and swaps the notify button
		// for unotify.
		assertTrue(block.isSelected());
		assertEquals(View.VISIBLE, popup.findViewById(R.id.unotify).getVisibility());
		popup.findViewById(R.id.unotify).performClick();
		assertFalse(reminders.getNotificationIds().contains(p.id));
		assertFalse(block.isSelected());

		// yesterday is too late for a reminder
		popup.dismiss();
		((ViewGroup) loadedTimeline(t, 2).getChildAt(0)).getChildAt(1).performClick();
		// Day 2 is yesterday; the popup is reused, and its buttons are hidden for a programme
		// already past.
		assertEquals(View.GONE, popup.findViewById(R.id.buttons).getVisibility());
	}

	@Test
	public void programmeOfAStationByDay() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TvProgram.class).putExtra("station_id", 6).putExtra("program_day", 3);
		final TvProgram tp = Robolectric.buildActivity(TvProgram.class, intent).setup().get();
		ViewPager pager = (ViewPager) tp.findViewById(R.id.pager);
		// 13 day pages; page 3 is today.
		assertEquals(13, pager.getAdapter().getCount());
		// The station list fills in the background; more than 12 entries means the action-bar list
		// is complete.
		Host.waitFor(() -> tp.mStations.size() > 12);
		ArrayList<Integer> fav = StationT.getFavouriteIds();
		for (int i = 0; i < fav.size(); i++)
			assertEquals(fav.get(i).intValue(), tp.mStations.get(i).id);
		assertEquals(6, tp.mStations.get(tp.getSupportActionBar().getSelectedNavigationIndex()).id);

		ListView list = dayList(pager, 3);
		Calendar now = Calendar.getInstance();
		int sel = list.getSelectedItemPosition();
		// The preselected row is the first programme running now.
		assertTrue(((Program) list.getItemAtPosition(sel)).isNow(now));
		assertTrue(sel == 0 || !((Program) list.getItemAtPosition(sel - 1)).isNow(now));
		for (int k = 0; k < list.getCount(); k++) {
			Program p = (Program) list.getItemAtPosition(k);
			// Today's page may continue past midnight, so tomorrow's date is allowed as well.
			assertTrue(p.startdate.equals(date(0, "dd.MM.yyyy")) || p.startdate.equals(date(1, "dd.MM.yyyy")));
			// Only the first film is clicked; sel set to -1 stops further clicks.
			if (p.film.id > 0 && sel >= 0) {
				list.performItemClick(null, k, 0);
				assertEquals(String.valueOf(p.film.id), next(tp, FilmDetail.class).getStringExtra("id"));
				sel = -1;
			}
		}

		// long press on tomorrow's programme: the quick actions set and remove a reminder
		list = dayList(pager, 4);
		// Page 4 is tomorrow, so its programmes are far enough ahead for a reminder.
		Program p = (Program) list.getItemAtPosition(1);
		assertEquals(date(1, "dd.MM.yyyy"), p.startdate);
		// The long-click listener is called directly with the row view to open the quick-action
		// popup.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
		ViewGroup items = quickActions();
		// Without a reminder there are two actions, and the first one sets the reminder.
		assertEquals(2, items.getChildCount());
		items.getChildAt(0).performClick();
		chooseLeadTime();
		assertTrue(tp.getNotifyControl().getNotificationIds().contains(p.id));
		assertEquals(1, p.notify);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
		items = quickActions();
		// With a reminder set, one action remains, and it removes the reminder.
		assertEquals(1, items.getChildCount());
		items.getChildAt(0).performClick();
		assertFalse(tp.getNotifyControl().getNotificationIds().contains(p.id));

		// another station from the action-bar list reloads the day
		String before = ((Program) list.getItemAtPosition(0)).film.title;
		// Picking another station in the action-bar list reloads the day, which ends when the
		// first title differs from the one read before the switch.
		tp.getSupportActionBar().setSelectedNavigationItem(1);
		final ListView day = list;
		Host.waitFor(() -> !((Program) day.getItemAtPosition(0)).film.title.equals(before));
	}

	@Test
	public void broadcastDayLabelsFollowTheClockAfterMidnight() {
		// FilmInTv.now is static; it is set to yesterday to show that the labels follow the clock,
		// not that stored value.
		FilmInTv.now = date(-1, "dd.MM.yyyy"); // the class was loaded yesterday
		FilmInTv tv = new FilmInTv();
		tv.startdate = date(0, "dd.MM.yyyy");
		// The label is "Dnes" for today and "Zítra" for tomorrow.
		assertEquals("Dnes", tv.getFormatDate());
		tv.startdate = date(1, "dd.MM.yyyy");
		assertEquals("Zítra", tv.getFormatDate());
	}

	@Test
	public void tooFewCachedStationsAreLoadedAgainFromTheServer() throws Exception {
		// A cache holding only two stations is written and awaited.
		DataCache.setStations(new ArrayList<Station>(StationT.getSavedFavouriteArrayList().subList(0, 2)));
		Host.waitFor(() -> DataCache.getStations().size() == 2);
		// Even so, all 15 stations come back, so a short cache leads to loading the stations
		// again.
		assertEquals(15, StationT.getFavouriteSortedStations(82).size());
	}

	@Test
	public void tipsForTodayTomorrowAndLaterWithTheFilterAndHideSettings() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.tip).performClick();
		ActivityController<TvTips> c = Robolectric.buildActivity(TvTips.class, next(main, TvTips.class)).setup();
		ViewPager pager = (ViewPager) c.get().findViewById(R.id.pager);
		ArrayList<Integer> fav = StationT.getFavouriteIds();
		ArrayList<Tip> later = null;
		for (int tab = 0; tab < 3; tab++) {
			ArrayList<Tip> tips = tips(pager, tab);
			for (Tip tip : tips) {
				assertTrue(fav.contains(tip.id));
				// Tabs 0 and 1 hold today's and tomorrow's tips; tab 2 is later.
				if (tab < 2)
					assertEquals(date(tab, "dd.MM.yyyy"), tip.startdate);
				if (tab == 0)
					assertTrue(tip.isPresent());
			}
			later = tips;
		}
		// The later tab spans more than one date.
		assertNotEquals(later.get(0).startdate, later.get(later.size() - 1).startdate);
		ListView list = (ListView) ((TvTips.TabsAdapter) pager.getAdapter()).getItem(2).getView().findViewById(R.id.list);
		list.performItemClick(null, 0, 0);
		assertEquals(String.valueOf(later.get(0).film.id), next(c.get(), FilmDetail.class).getStringExtra("id"));

		// Turning the filter off and resuming reloads the tips, and stations outside the
		// favourites then appear.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("pref_filter_tv_tips", false).commit();
		c.pause().resume();
		boolean other = false;
		for (Tip tip : tips(pager, 2))
			other |= !fav.contains(tip.id);
		assertTrue(other);
	}

	private static ArrayList<Tip> tips(ViewPager pager, int tab) throws Exception {
		// The page is switched without animation, so the right fragment is current at once.
		pager.setCurrentItem(tab, false);
		final TvTipsFragment f = (TvTipsFragment) ((TvTips.TabsAdapter) pager.getAdapter()).getItem(tab);
		// The short sleep gives the switch time to start its load before the wait checks
		// R.id.back.
		Thread.sleep(50);
		Host.waitFor(() -> f.getView() != null && f.getView().findViewById(R.id.back).getVisibility() == View.GONE);
		ListView list = (ListView) f.getView().findViewById(R.id.list);
		ArrayList<Tip> out = new ArrayList<Tip>();
		// When no adapter is attached, the list of tips stays empty.
		for (int k = 0; list.getAdapter() != null && k < list.getCount(); k++)
			out.add((Tip) list.getItemAtPosition(k));
		return out;
	}

	@Test
	public void favouriteStarsOrderAndResetAreSaved() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		final TvFavourite fav = clickTo(main, R.id.favourite, TvFavourite.class);
		Host.waitFor(() -> fav.mList.getAdapter() != null);
		idle();
		// getInputAdapter returns the TvFavouriteAdapter that the list wraps.
		final TvFavouriteAdapter adapter = (TvFavouriteAdapter) fav.mList.getInputAdapter();
		ArrayList<Integer> ids = StationT.getFavouriteIds();
		assertEquals(15, adapter.getCount());
		// The separator sits on the row at index ids.size(), the first non-favourite.
		assertEquals(View.VISIBLE, adapter.getView(ids.size(), null, fav.mList).findViewById(R.id.separator).getVisibility());
		assertTrue(((CheckBox) adapter.getView(0, null, fav.mList).findViewById(R.id.star)).isChecked());

		// un-star the second station
		((CheckBox) fav.mList.getChildAt(1).findViewById(R.id.star)).performClick();
		// Un-starring shows a toast with the station name and removes it from the saved
		// favourites.
		assertEquals("TV ČT2 odebrána z oblíbených", ShadowToast.getTextOfLatestToast());
		assertFalse(StationT.getFavouriteIds().contains(5));
		// The divider moves up to 11, and ČT2 (id 5) becomes the first of the others.
		Host.waitFor(() -> adapter.getDivPosition() == 11 && adapter.items.get(11).id == 5);
		// star a station of the others: it joins the end of the favourites
		fav.mList.setSelection(14);
		// Selecting 14 scrolls to the bottom; idle() lays out that row so it can be clicked.
		idle();
		View last = fav.mList.getChildAt(fav.mList.getChildCount() - 1);
		((CheckBox) last.findViewById(R.id.star)).performClick();
		// The newly starred station 40 is appended at index 11, the end of the favourites.
		assertEquals(40, StationT.getFavouriteIds().get(11).intValue());
		Host.waitFor(() -> adapter.getDivPosition() == 12);

		fav.mList.moveItem(0, 2);
		// Moving the first favourite (4) to index 2 shifts 6 and 18 up, and the new order is
		// saved.
		assertEquals(Arrays.asList(6, 18, 4), StationT.getFavouriteIds().subList(0, 3));
		fav.mList.performItemClick(null, 2, 0);
		// A click opens the programme of the station now at that position.
		assertEquals(4, next(fav, TvProgram.class).getIntExtra("station_id", 0));

		assertTrue(shadowOf(fav).clickMenuItem(R.id.favourite_reset));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the reset restores the favourite ids read before the edits.
		idle();
		assertEquals(ids, StationT.getFavouriteIds());
	}
}
