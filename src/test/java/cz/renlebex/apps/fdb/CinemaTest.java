/*
 * Robolectric tests that open the cinema activities, from Main or directly, wait for their
 * background loads through Host.waitFor, and check the lists, tabs, map markers, dialogs, toasts
 * and started intents. Favourites live both in the fav_cinemas preference and in the static
 * CinemaT.favourite, so setUp and setFavourites clear the static list and reload it before an
 * activity reads it. The helpers reach rows by forcing a list layout, pager pages by their
 * fragment tags and map markers by reflection. The ids and names asserted are those the app
 * receives after Host.pointAppAtStandIn in setUp.
 */
package cz.renlebex.apps.fdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.mobeta.android.dslv.DragSortListView;

import cz.renlebex.apps.fdb.adapters.CinemaAdapter;
import cz.renlebex.apps.fdb.adapters.CinemaFavouriteAdapter;
import cz.renlebex.apps.fdb.api.Cinema;
import cz.renlebex.apps.fdb.api.CinemaFilm;
import cz.renlebex.apps.fdb.api.CinemaT;
import cz.renlebex.apps.fdb.data.DataCache;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The cinema screens, run from Main against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CinemaTest {
	/**
	 * Two favourites in the stored JSON form; the key is spelled adress as in Cinema, and neither
	 * entry carries coordinates.
	 */
	private static final String VLTAVA_OKO = "[{\"id\":12,\"name\":\"Kino Vltava\",\"city\":\"Praha\",\"adress\":\"Vodní 12\",\"favourite\":1},"
			+ "{\"id\":21,\"name\":\"Kino Oko\",\"city\":\"Kladno\",\"adress\":\"Náměstí 1\",\"favourite\":1}]";

	@Before
	public void setUp() throws Exception {
		Host.pointAppAtStandIn(RuntimeEnvironment.getApplication());
		Preferences.setLastChange(RuntimeEnvironment.getApplication(), 15);
		CinemaT.favourite.clear(); // static: kept between tests
	}

	@Test
	public void premieresByWeekOpenFilmsAndOfferFavouriteCinemas() throws Exception {
		// Main is built so its kino_premiere button supplies the intent CinemaPremiere starts
		// with, as when a user taps it.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ActivityController<CinemaPremiere> pc = Robolectric.buildActivity(CinemaPremiere.class, click(main, R.id.kino_premiere)).setup();
		CinemaPremiere p = pc.get();
		// opens on "now" (typ 0): the premieres of the last four weeks
		assertEquals("[1007, 1005, 1008]", films(loaded(p, 1)).toString());
		tab(p, 0); // last week (typ 1)
		assertEquals("[1005]", films(loaded(p, 0)).toString());
		tab(p, 3); // next week (typ 3)
		ListView next = loaded(p, 3);
		assertEquals("[1003, 1004]", films(next).toString());
		// Position 1 is the second film, 1004, so the started FilmDetail must carry "1004" as its
		// id extra.
		next.performItemClick(row(next, 1), 1, 1);
		Intent film = shadowOf(p).getNextStartedActivity();
		assertEquals(FilmDetail.class.getName(), film.getComponent().getClassName());
		assertEquals("1004", film.getStringExtra("id"));

		// no favourite cinemas: the button leads to CinemaFavourite; back with one, it goes and the tabs reload
		assertEquals(CinemaFavourite.class.getName(), click(p, R.id.set_favourite).getComponent().getClassName());
		// The favourites are written while the screen is open; only the pause, stop, restart and
		// resume cycle makes CinemaPremiere notice them and hide the button.
		setFavourites(VLTAVA_OKO);
		pc.pause().stop().restart().resume();
		assertEquals(View.GONE, p.findViewById(R.id.set_favourite).getVisibility());
	}

	@Test
	public void leavingDuringTheFirstLoadLoadsAgainOnReturn() throws Exception {
		// An executor that drops every task leaves the first AsyncTask unfinished, so the activity
		// is stopped with its load still pending.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });   // the first load stays running
		ActivityController<CinemaPremiere> pc = Robolectric.buildActivity(CinemaPremiere.class).setup();
		pc.pause().stop();
		// Restoring the normal executor lets the load started on return finish; the asserted ids
		// show the list was loaded again, not left empty.
		ShadowPausedAsyncTask.reset();
		pc.restart().resume();
		assertEquals("[1007, 1005, 1008]", films(loaded(pc.get(), 1)).toString());
	}

	@Test
	public void premiereWithoutFilmDetailShowsNotBoundToast() throws Exception {
		// films the database has no page for come with id 0; the stand-in has none, so the day's cache holds one
		ArrayList<CinemaFilm> cached = new ArrayList<CinemaFilm>();
		for (int id : new int[] { 0, 1008 }) {
			CinemaFilm f = new CinemaFilm();
			f.id = id;
			f.title = "Film " + id;
			f.date = "17.12.2026";
			cached.add(f);
		}
		// Type 2 fills the cache read by the tab opened below; waitFor holds the test until the
		// cache reports both entries.
		DataCache.setPremiere(cached, 2);
		Host.waitFor(() -> DataCache.getPremiere(2).size() == 2);
		try {
			CinemaPremiere p = Robolectric.buildActivity(CinemaPremiere.class).setup().get();
			tab(p, 2);
			ListView l = loaded(p, 2);
			assertEquals("[0, 1008]", films(l).toString());
			// Row 0 is the id-0 film, so no activity may start and the not-bound toast must appear
			// instead.
			l.performItemClick(row(l, 0), 0, 0);
			assertNull(shadowOf(p).getNextStartedActivity());
			assertEquals(p.getString(R.string.toast_film_not_bound), ShadowToast.getTextOfLatestToast());
		} finally {
			// one film is never taken from the cache: the next load asks the stand-in again
			DataCache.setPremiere(new ArrayList<CinemaFilm>(cached.subList(1, 2)), 2);
			Host.waitFor(() -> DataCache.getPremiere(2).size() == 1);
		}
	}

	@Test
	public void dayProgrammeOfFavouriteCinemas() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ActivityController<CinemaPersonal> pc = Robolectric.buildActivity(CinemaPersonal.class, click(main, R.id.kino_personal)).setup();
		CinemaPersonal p = pc.get();
		String noFavourites = p.getString(R.string.kino_personal_no_data_empty);
		// The message sits in the parent of the first page's list, so errorShown searches from
		// there; the page is created and loaded asynchronously, hence waitFor.
		Host.waitFor(() -> page(p, 0) != null && errorShown((View) page(p, 0).getParent(), noFavourites));
		assertEquals(CinemaFavourite.class.getName(), click(p, R.id.set_favourite).getComponent().getClassName());

		setFavourites(VLTAVA_OKO);
		pc.pause().stop().restart().resume();
		assertEquals(View.GONE, p.findViewById(R.id.set_favourite).getVisibility());
		// Seven tabs in the title strip; tab 0 is today and tab 1 tomorrow.
		assertEquals(7, ((ViewGroup) ((ViewGroup) p.findViewById(R.id.titles)).getChildAt(0)).getChildCount());
		ListView today = loaded(p, 0);
		// a section per favourite cinema, in the favourites' order: its header, then its films
		assertEquals("Kino Vltava", ((TextView) row(today, 0).findViewById(R.id.name)).getText().toString());
		assertEquals(1007, ((CinemaFilm) today.getItemAtPosition(1)).id);
		// films maps header rows to -1, so the first -1 after position 0 is the second cinema's
		// header: with headers at 0 and 3, the sublist from 1 has -1 at index 2, plus 1 gives 3.
		int oko = films(today).subList(1, today.getCount()).indexOf(-1) + 1;
		assertEquals("Kino Oko", ((TextView) row(today, oko).findViewById(R.id.name)).getText().toString());
		assertEquals(1008, ((CinemaFilm) today.getItemAtPosition(oko + 1)).id);
		// The row joins its show times with " | ".
		assertEquals("17:30 | 20:00", ((TextView) row(today, 1).findViewById(R.id.times)).getText().toString());

		today.performItemClick(row(today, 1), 1, 1);
		assertEquals("1007", shadowOf(p).getNextStartedActivity().getStringExtra("id"));
		// A click on the header row itself, not an item click, opens CinemaDetail with the cinema
		// as JSON in the cinema extra.
		row(today, 0).performClick();
		Intent detail = shadowOf(p).getNextStartedActivity();
		assertEquals(CinemaDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(12, new Gson().fromJson(detail.getStringExtra("cinema"), Cinema.class).id);

		tab(p, 1); // tomorrow
		assertEquals(1007, ((CinemaFilm) loaded(p, 1).getItemAtPosition(1)).id);
	}

	@Test
	public void findCinemasByRegionAndTownAndStarThem() throws Exception {
		setLocation(false);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		CinemaFavourite fav = Robolectric.buildActivity(CinemaFavourite.class, click(main, R.id.kino_fav)).setup().get();
		Intent search = click(fav, R.id.search_more);
		CinemaSearch s = Robolectric.buildActivity(CinemaSearch.class, search).setup().get();
		ListView l = (ListView) s.findViewById(R.id.list);
		Spinner town = (Spinner) s.findViewById(R.id.town_spinner);

		// Navigation index 2 is a region whose town list has three entries; it loads
		// asynchronously, so the test waits for the spinner's adapter.
		s.getSupportActionBar().setSelectedNavigationItem(2); // Středočeský
		Host.waitFor(() -> town.getAdapter() != null && town.getAdapter().getCount() == 3);
		assertEquals(View.VISIBLE, town.getVisibility());
		assertEquals("Kladno", ((CinemaT.Town) town.getAdapter().getItem(1)).name);
		town.setSelection(1);
		// The item type is checked too, so rows of another kind left from before the town was
		// chosen are not mistaken for the result.
		Host.waitFor(() -> l.getCount() == 1 && l.getItemAtPosition(0) instanceof Cinema);
		assertEquals("Kino Oko", ((Cinema) l.getItemAtPosition(0)).name);

		CheckBox star = (CheckBox) row(l, 0).findViewById(R.id.star);
		star.performClick();
		assertEquals("Kino Oko " + s.getString(R.string.kino_favourite_added), ShadowToast.getTextOfLatestToast());
		// One star click both updates CinemaT's ids and writes the cinema as JSON into
		// fav_cinemas.
		assertEquals("21", CinemaT.getFavouriteIds());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(s).getString("fav_cinemas", "").contains("\"id\":21"));
		l.performItemClick(row(l, 0), 0, 0);
		Intent detail = shadowOf(s).getNextStartedActivity();
		assertEquals(CinemaDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("Náměstí 1", new Gson().fromJson(detail.getStringExtra("cinema"), Cinema.class).adress);
		// Here a second click removes the favourite at once, with no confirmation dialog.
		row(l, 0).findViewById(R.id.star).performClick();
		assertEquals("", CinemaT.getFavouriteIds());

		s.getSupportActionBar().setSelectedNavigationItem(1); // Praha: no town to choose
		Host.waitFor(() -> l.getCount() == 2 && ((Cinema) l.getItemAtPosition(0)).id == 12);
		assertEquals(View.GONE, town.getVisibility());
		// The chosen region index is stored in the preferences; the next test shows a new
		// CinemaSearch opening on it.
		assertEquals(1, Preferences.getLastKraj(s));
		// a new adapter shows the stored favourites starred from the start
		setFavourites(VLTAVA_OKO);
		ArrayList<Cinema> praha = new ArrayList<Cinema>();
		praha.add((Cinema) l.getItemAtPosition(0));
		// A fresh CinemaAdapter checks the star while building the row, so a stored favourite
		// shows starred without any click.
		assertTrue(((CheckBox) new CinemaAdapter(s, R.layout.cinema_item, praha).getView(0, null, l).findViewById(R.id.star)).isChecked());
	}

	@Test
	public void regionWithoutTownsShowsErrorAndIsRememberedForNextTime() throws Exception {
		CinemaSearch s = Robolectric.buildActivity(CinemaSearch.class).setup().get();
		s.getSupportActionBar().setSelectedNavigationItem(3); // Jihočeský: no towns at the stand-in
		// The error view replaces the list and the back view is hidden; null makes errorShown
		// ignore the message text.
		Host.waitFor(() -> s.findViewById(R.id.back).getVisibility() == View.GONE && errorShown(s.getWindow().getDecorView(), null));
		assertEquals(View.VISIBLE, s.findViewById(R.id.refresh_btn).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.list).getVisibility());

		// Opens on region 3 because the first CinemaSearch stored it as the last region.
		CinemaSearch again = Robolectric.buildActivity(CinemaSearch.class).setup().get();
		assertEquals(3, again.getSupportActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void favouriteAndNearbyCinemasWithMap() throws Exception {
		// Network location on with a last fix in Prague, so the favourites screen also lists
		// cinemas near that position.
		setLocation(true);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		CinemaFavourite c = Robolectric.buildActivity(CinemaFavourite.class, click(main, R.id.kino_fav)).setup().get();
		DragSortListView l = (DragSortListView) c.findViewById(R.id.list);
		CinemaFavouriteAdapter adapter = (CinemaFavouriteAdapter) l.getInputAdapter();
		// Four cinemas are expected once the position-based load finishes.
		Host.waitFor(() -> adapter.getCount() == 4);
		assertEquals("[12, 14, 21, 22]", ids(adapter).toString()); // within 40 km, nearest first
		Address here = new Address(Locale.getDefault());
		here.setAddressLine(0, "Vodičkova 1"); // one line only: its index is 0
		adapter.setAddress(here); // as the geocoder hands it over
		// The address line becomes the separator text of row 0.
		assertEquals("Vodičkova 1", ((TextView) adapter.getView(0, null, l).findViewById(R.id.separator)).getText().toString());
		assertEquals(0, l.getFooterViewsCount()); // location is on
		// The fix's latitude is stored as the last position.
		assertEquals(50.08, Preferences.getLastPosition(c).latitude, 0.001);

		// Row 1 is cinema 14 and row 2 is cinema 21; starring both moves them to the top in the
		// order they were starred.
		row(l, 1).findViewById(R.id.star).performClick();
		assertEquals("Kino Hvězda " + c.getString(R.string.kino_favourite_added), ShadowToast.getTextOfLatestToast());
		row(l, 2).findViewById(R.id.star).performClick();
		assertEquals("[14, 21, 12, 22]", ids(adapter).toString()); // favourites first
		// Only favourite rows show the drag grabber.
		assertEquals(View.VISIBLE, row(l, 0).findViewById(R.id.grabber).getVisibility());
		assertEquals(View.GONE, row(l, 2).findViewById(R.id.grabber).getVisibility());
		// Swapping the two favourites also saves their new order in CinemaT's ids.
		l.moveItem(1, 0); // a finished drag: DragSortListView hands it to the drop listener
		assertEquals("[21, 14, 12, 22]", ids(adapter).toString());
		assertEquals("21,14", CinemaT.getFavouriteIds());

		GoogleMap map = ((SupportMapFragment) c.getSupportFragmentManager().findFragmentById(R.id.kino_fav_map)).getMap();
		// The first tap on an unselected row selects it and opens its marker's info window without
		// starting an activity.
		l.performItemClick(row(l, 3), 3, 3); // first tap: select and show on the map
		assertTrue(adapter.isSelected(3));
		assertTrue(marker(map, "Kino Radost").isInfoWindowShown());
		assertNull(shadowOf(c).getNextStartedActivity());
		// A marker click selects the matching row, here row 1, and reports the click as handled.
		assertTrue(map.performMarkerClick(marker(map, "Kino Hvězda")));
		assertTrue(adapter.isSelected(1));
		map.performInfoWindowClick(marker(map, "Kino Hvězda"));
		Intent detail = shadowOf(c).getNextStartedActivity();
		assertEquals(CinemaDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(14, new Gson().fromJson(detail.getStringExtra("cinema"), Cinema.class).id);
		l.performItemClick(row(l, 1), 1, 1); // tap on the selected row opens it too
		assertEquals(CinemaDetail.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());

		assertEquals(CinemaSearch.class.getName(), click(c, R.id.search_more).getComponent().getClassName());
	}

	@Test
	public void infoWindowOpensItsOwnCinemaWhenAListedCinemaHasNoLocation() throws Exception {
		setLocation(false);
		// Oko has no coordinates; the loop checks that the info windows of Vltava and of Art,
		// listed after Oko, each open the cinema of their own marker.
		setFavourites("[{\"id\":12,\"name\":\"Kino Vltava\",\"adress\":\"Vodní 12\",\"lat\":50.081,\"lon\":14.42,\"favourite\":1},"
				+ "{\"id\":21,\"name\":\"Kino Oko\",\"adress\":\"Náměstí 1\",\"favourite\":1},"
				+ "{\"id\":31,\"name\":\"Kino Art\",\"adress\":\"Dvořákova 5\",\"lat\":49.19,\"lon\":16.6,\"favourite\":1}]");
		CinemaFavourite c = Robolectric.buildActivity(CinemaFavourite.class).setup().get();
		GoogleMap map = ((SupportMapFragment) c.getSupportFragmentManager().findFragmentById(R.id.kino_fav_map)).getMap();
		for (String[] m : new String[][] { { "Kino Vltava", "12" }, { "Kino Art", "31" } }) {
			map.performMarkerClick(marker(map, m[0]));
			map.performInfoWindowClick(marker(map, m[0]));
			Intent detail = shadowOf(c).getNextStartedActivity();
			assertEquals(Integer.parseInt(m[1]), new Gson().fromJson(detail.getStringExtra("cinema"), Cinema.class).id);
		}
	}

	@Test
	public void removingAFavouriteAsksFirstAndLocationOffOffersSettings() throws Exception {
		setLocation(false);
		setFavourites(VLTAVA_OKO);
		CinemaFavourite c = Robolectric.buildActivity(CinemaFavourite.class).setup().get();
		DragSortListView l = (DragSortListView) c.findViewById(R.id.list);
		CinemaFavouriteAdapter adapter = (CinemaFavouriteAdapter) l.getInputAdapter();
		assertEquals("[12, 21]", ids(adapter).toString()); // no location: the favourites only

		CheckBox star = (CheckBox) row(l, 0).findViewById(R.id.star);
		// The first click on a favourite's star only asks: the box stays checked, and the negative
		// button keeps both favourites.
		star.performClick();
		assertTrue(star.isChecked());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper delivers the dialog's queued click and dismissal.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals("12,21", CinemaT.getFavouriteIds());
		row(l, 0).findViewById(R.id.star).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // the dialog hands clicks on through its handler
		assertEquals("Kino Vltava " + c.getString(R.string.kino_favourite_removed), ShadowToast.getTextOfLatestToast());
		assertEquals("21", CinemaT.getFavouriteIds());
		// With one favourite left, the footer with open_settings sits at position
		// adapter.getCount(), right after the last row.
		assertEquals("[21]", ids(adapter).toString());

		// the network location is off: the list's footer opens the location settings
		row(l, adapter.getCount()).findViewById(R.id.open_settings).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(c).getNextStartedActivity().getAction());
	}

	@Test
	public void cinemaProgrammeByDateWithCalendar() throws Exception {
		setFavourites(VLTAVA_OKO); // saved without coordinates
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		CinemaPersonal p = Robolectric.buildActivity(CinemaPersonal.class, click(main, R.id.kino_personal)).setup().get();
		// Row 0 of today's list is Vltava's header; clicking it starts CinemaDetail, whose intent
		// is built next.
		row(loaded(p, 0), 0).performClick();
		CinemaDetail d = Robolectric.buildActivity(CinemaDetail.class, shadowOf(p).getNextStartedActivity()).setup().get();
		assertEquals("Kino Vltava", d.getSupportActionBar().getTitle());
		ListView l = (ListView) d.findViewById(R.id.list);
		Host.waitFor(() -> l.getAdapter() != null && l.getCount() > 0);
		// seven days: "Poslední kolo" every day, "Letní bouřka" on Wednesday, "Tajemství hradu" at weekends
		assertEquals(10, l.getCount());
		int days = 0;
		// A row starts a new day exactly when its separator is visible, so seven visible
		// separators mean seven days.
		for (int i = 0; i < l.getCount(); i++)
			days += row(l, i).findViewById(R.id.separator).getVisibility() == View.VISIBLE ? 1 : 0;
		assertEquals(7, days);
		String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
		// The first day's separator ends with today's date as dd.MM.yyyy.
		assertTrue(((TextView) row(l, 0).findViewById(R.id.separator)).getText().toString().endsWith(today));
		assertEquals("17:30 | 20:00", ((TextView) row(l, 0).findViewById(R.id.times)).getText().toString());
		// the programme's coordinates are stored into the favourite
		assertEquals(50.081, new Gson().fromJson(CinemaT.getFavouriteCinema(12), Cinema.class).lat, 0.0001);

		// The calendar button opens a dialog of the row's times; item 1 is the second time, 20:00.
		row(l, 0).findViewById(R.id.calendar).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		Intent event = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, event.getAction());
		assertEquals("Poslední kolo (2024) - Kino Vltava", event.getStringExtra("title"));
		assertEquals("Vodní 12", event.getStringExtra("eventLocation"));
		// Begin is today at 20:00 in local time; the event lasts two hours, 2 * 3600 * 1000 =
		// 7,200,000 ms.
		long begin = new SimpleDateFormat("dd.MM.yyyy HH:mm").parse(today + " 20:00").getTime();
		assertEquals(begin, event.getLongExtra("beginTime", 0));
		assertEquals(begin + 2 * 3600 * 1000, event.getLongExtra("endTime", 0));
		l.performItemClick(row(l, 0), 0, 0);
		assertEquals("1007", shadowOf(d).getNextStartedActivity().getStringExtra("id"));
	}

	private static void setFavourites(String json) {
		// commit writes synchronously, so the preference is in place before getFavouriteCinemas
		// reloads the static list from it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("fav_cinemas", json).commit();
		CinemaT.favourite.clear();
		CinemaT.getFavouriteCinemas(); // held in memory, as the favourites screen leaves them, before any load reads them
	}

	/** Network location on, with the device's last fix in Prague; or off, with no fix. */
	private static void setLocation(boolean on) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
		if (on) {
			Location fix = new Location(LocationManager.NETWORK_PROVIDER);
			fix.setLatitude(50.08);
			fix.setLongitude(14.43);
			shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		}
	}

	/** Whether the ErrorView under root shows (with that text, unless null). */
	private static boolean errorShown(View root, String text) {
		// The ErrorView's first child carries its visibility, and its text sits in not_found.
		ViewGroup error = (ViewGroup) root.findViewById(R.id.error);
		return error.getChildAt(0).getVisibility() == View.VISIBLE
				&& (text == null || text.equals(((TextView) error.findViewById(R.id.not_found)).getText().toString()));
	}

	/**
	 * Returns the intent the click started, or null; getNextStartedActivity also removes it from
	 * the shadow's queue.
	 */
	private static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Tab titles are the children of the first child of titles.
	 */
	private static void tab(Activity a, int pos) {
		((ViewGroup) ((ViewGroup) a.findViewById(R.id.titles)).getChildAt(0)).getChildAt(pos).performClick();
	}

	private static ListView page(FragmentActivity a, int pos) {
		// FragmentPagerAdapter tags each page android:switcher:<pager id>:<position>; a page not
		// yet created, or without a view, gives null.
		android.support.v4.app.Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pos);
		return f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(R.id.list);
	}

	private static ListView loaded(FragmentActivity a, int pos) throws Exception {
		// A page counts as loaded once it exists, has an adapter and at least one row.
		Host.waitFor(() -> page(a, pos) != null && page(a, pos).getAdapter() != null && page(a, pos).getCount() > 0);
		return page(a, pos);
	}

	/** Film ids of the list's rows; -1 for other rows (section headers). */
	private static List<Integer> films(ListView l) {
		List<Integer> r = new ArrayList<Integer>();
		for (int i = 0; i < l.getCount(); i++)
			r.add(l.getItemAtPosition(i) instanceof CinemaFilm ? ((CinemaFilm) l.getItemAtPosition(i)).id : -1);
		return r;
	}

	private static List<Integer> ids(CinemaFavouriteAdapter a) {
		List<Integer> r = new ArrayList<Integer>();
		for (Cinema c : a.getItems())
			r.add(c.id);
		return r;
	}

	/** The row view at a position, after laying the list out tall enough to hold every row. */
	private static View row(ListView l, int pos) {
		// Idling first runs posted work, such as adapter updates, before the layout.
		shadowOf(Looper.getMainLooper()).idle();
		// 480 by 6000 px at EXACTLY lays out rows far down the list; getChildAt is then offset by
		// the first visible position.
		l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
		l.layout(0, 0, 480, 6000);
		return l.getChildAt(pos - l.getFirstVisiblePosition());
	}

	/** A marker on the map, as a user sees it by its title. */
	@SuppressWarnings("unchecked")
	private static Marker marker(GoogleMap map, String title) throws Exception {
		// GoogleMap keeps its markers in a private markers list, read here by reflection to find
		// one by title.
		Field f = GoogleMap.class.getDeclaredField("markers");
		f.setAccessible(true);
		for (Marker m : (List<Marker>) f.get(map))
			if (title.equals(m.getTitle()))
				return m;
		// Failing here names the missing title instead of a NullPointerException later.
		throw new AssertionError("no marker " + title);
	}
}
