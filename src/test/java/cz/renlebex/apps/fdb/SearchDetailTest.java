/*
 * Drives the search, film and person detail, gallery, video player, hub, About and changelog
 * screens against the ApiServer. The tests check what these screens show and which screens their
 * taps start. setUp repoints the app's URLs and clears the user and the favourite cinemas, so
 * login and the hub buttons start unset. Helpers wrap the common steps: next and opens check
 * started intents against the manifest, detail waits for a screen to load, laid gives every list
 * row a view, and assertShows searches the visible text of a view tree. The suggestion test reads
 * the provider's authority from Main's searchable metadata into the field that suggest uses.
 */
package cz.renlebex.apps.fdb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.*;
import android.content.pm.*;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import cz.renlebex.apps.fdb.adapters.CommentAdapter;
import cz.renlebex.apps.fdb.api.*;
import cz.renlebex.apps.fdb.data.SearchProvider;

import java.util.ArrayList;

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

/** Search, film and person detail, and the hub, About and changelog. */
@RunWith(RobolectricTestRunner.class)
public class SearchDetailTest {
	private Context ctx;
	private String base;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		base = Host.pointAppAtStandIn(ctx);
		// Keeps the changelog from opening over Main; changelogAfterAnUpgradeSharesRatesAndCloses
		// lowers it to 14 to see it.
		Preferences.setLastChange(ctx, 15);
		// Each test starts logged out with no favourite cinema, which the hub's state string reads
		// as 0 for the cinema and user buttons.
		UserT.clearData();
		CinemaT.saveFavouriteCinemas(new ArrayList<Cinema>());
	}

	/** The next intent the activity started; a screen must be one the manifest declares. */
	private Intent next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull("nothing started", i);
		// An implicit intent is accepted as it is; an explicit one must resolve through the
		// package manager, so a screen left out of the manifest fails here.
		assertTrue(i.getComponent() == null || ctx.getPackageManager().resolveActivity(i, 0) != null);
		return i;
	}

	private Intent opens(Activity a, Class<?> screen) {
		Intent i = next(a);
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i;
	}

	private Intent tapOpens(Activity a, int button, Class<?> screen) {
		a.findViewById(button).performClick();
		return opens(a, screen);
	}

	private SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(ctx).edit();
	}

	private static void menu(Activity a, int id) {
		// Idling first lets the options menu be built; clickMenuItem returns false when no handler
		// takes the item.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(a).clickMenuItem(id));
	}

	/** Main's search menu item, then the query as the system search UI sends it to Main (singleTop). */
	private ActivityController<Main> search(String query) throws Exception {
		ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
		menu(c.get(), R.id.main_search);
		query(c, query);
		// Ends when the search results panel turns visible, after the search has finished.
		Host.waitFor(() -> c.get().findViewById(R.id.search).getVisibility() == View.VISIBLE);
		return c;
	}

	private static void query(ActivityController<Main> c, String query) {
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
	}

	private static View page(Main m, int i) {
		// Pager children in order: 0 is films, 1 is creators.
		return ((ViewGroup) m.findViewById(R.id.pager)).getChildAt(i);
	}

	private static String tab(Main m, int i) {
		// The tab labels are the text1 views in the first child of the titles strip; each includes
		// its result count, for example "Filmy (2)".
		return ((TextView) ((ViewGroup) ((ViewGroup) m.findViewById(R.id.titles)).getChildAt(0)).getChildAt(i)
				.findViewById(android.R.id.text1)).getText().toString();
	}

	/** FilmDetail or PersonDetail, started with the id extra as its callers send it, once loaded. */
	private <T extends Activity> T detail(Class<T> cls, String id) throws Exception {
		T a = Robolectric.buildActivity(cls, new Intent(ctx, cls).putExtra("id", id)).setup().get();
		// The back view turning GONE is taken as the end of loading.
		Host.waitFor(() -> a.findViewById(R.id.back).getVisibility() == View.GONE);
		return a;
	}

	private static ListView body(Activity a) {
		return laid((ListView) a.findViewById(R.id.body));
	}

	/** Laid out tall enough that every row has its view. */
	private static ListView laid(ListView l) {
		// At 480 by 20000 px, the ListView makes a child view for every row, so getChildAt(i) is
		// row i while the list starts at the top.
		l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		l.layout(0, 0, 480, 20000);
		return l;
	}

	/** Taps the first row holding an item of this type; returns the item. */
	@SuppressWarnings("unchecked")
	private static <T> T tapRow(ListView l, Class<T> type) {
		// Takes the first matching row by position; performItemClick with a null view still calls
		// the list's item listener.
		for (int i = 0; i < l.getCount(); i++)
			if (type.isInstance(l.getItemAtPosition(i))) {
				l.performItemClick(null, i, 0);
				return (T) l.getItemAtPosition(i);
			}
		throw new AssertionError("no row of " + type.getSimpleName());
	}

	/** Which of the hub buttons TV, favourites, cinema favourites and user are selected. */
	private static String states(Main m) {
		// One digit per button, 1 when selected; for example, "1100" means TV and favourites are
		// selected and cinema favourites and user are not.
		String s = "";
		for (int id : new int[] { R.id.tv, R.id.favourite, R.id.kino_fav, R.id.user })
			s += m.findViewById(id).isSelected() ? 1 : 0;
		return s;
	}

	private static boolean back(Activity a) {
		// Calls onKeyDown directly and reports whether the activity consumed Back.
		return a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Idling lets work posted by the button, such as dismissal or started intents, finish
		// before the checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the visible text views under root, one a line. */
	private static String texts(View root) {
		StringBuilder b = new StringBuilder();
		// A view that is not VISIBLE is skipped together with all of its children. Each non-empty
		// TextView adds its text and a newline, so a label and its value match as one string, such
		// as "Věk:\n84 let".
		if (root.getVisibility() == View.VISIBLE && root instanceof TextView && ((TextView) root).length() > 0)
			b.append(((TextView) root).getText()).append('\n');
		if (root.getVisibility() == View.VISIBLE && root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				b.append(texts(((ViewGroup) root).getChildAt(i)));
		return b.toString();
	}

	private static void assertShows(View root, String... values) {
		String all = texts(root);
		for (String v : values)
			assertTrue(v + " not in:\n" + all, all.contains(v));
	}

	private static void favouriteCinema(int id) {
		// Replaces the saved favourite cinemas with a single Cinema that has only this id set.
		ArrayList<Cinema> fav = new ArrayList<Cinema>();
		fav.add(new Cinema());
		fav.get(0).id = id;
		CinemaT.saveFavouriteCinemas(fav);
	}

	private static Intent chosen(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Share actions wrap their intent in a chooser; the wrapped intent is returned.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void hubButtonsOpenTheirScreensAndShowTheStates() throws Exception {
		Preferences.setRunType(ctx, Preferences.RUN_TYPE_TIMELINE);
		ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
		Main m = c.get();
		// In timeline mode, TV and the default favourite stations make the first two buttons
		// selected.
		assertEquals("1100", states(m)); // timeline mode, the default favourite stations
		tapOpens(m, R.id.tv, TvTimeline.class);
		// While logged out, the user button opens UserLogin with first set.
		assertTrue(tapOpens(m, R.id.user, UserLogin.class).getBooleanExtra("first", false));
		tapOpens(m, R.id.tip, TvTips.class);
		tapOpens(m, R.id.favourite, TvFavourite.class);
		tapOpens(m, R.id.kino_premiere, CinemaPremiere.class);
		tapOpens(m, R.id.kino_personal, CinemaPersonal.class);
		tapOpens(m, R.id.kino_fav, CinemaFavourite.class);

		// after a change on other screens: run-now mode, no favourite stations, a cinema, logged in
		Preferences.setRunType(ctx, Preferences.RUN_TYPE_RUN);
		// An empty JSON list clears the favourite stations.
		prefs().putString("fav_stations", "[]").commit();
		favouriteCinema(12);
		// Logs in through the ApiServer; VERIFY_OK marks success.
		assertEquals(UserT.VERIFY_OK, UserT.verifyUser("jan@example.cz", "heslo123"));
		// Pausing and resuming makes Main read the changed settings and recompute the button
		// states.
		c.pause().resume();
		assertEquals("0011", states(m));
		// In run mode, TV opens TvRunNow, and with no favourite stations its favourite extra is
		// false.
		assertFalse(tapOpens(m, R.id.tv, TvRunNow.class).getBooleanExtra("favourite", true));
		tapOpens(m, R.id.user, UserDetail.class);

		// Back closes an open reminders drawer before it leaves
		SlidingDrawer drawer = (SlidingDrawer) m.findViewById(R.id.notification);
		drawer.open();
		// Back is consumed closing the drawer; idling for 2 s lets the close finish, and Main
		// stays open.
		assertTrue(back(m));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertFalse(drawer.isOpened());
		assertFalse(m.isFinishing());
	}

	@Test
	public void aboutOpensFromTheHomeIconAndTheMenu() throws Exception {
		Main m = Robolectric.buildActivity(Main.class).setup().get();
		// The action bar's home icon opens About, like the menu item.
		menu(m, android.R.id.home);
		Intent home = opens(m, About.class);
		menu(m, R.id.main_about);
		opens(m, About.class);

		About about = Robolectric.buildActivity(About.class, home).setup().get();
		assertShows(about.getWindow().getDecorView(), ctx.getString(R.string.app_name), "1.0");
		about.findViewById(R.id.about_changelog).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		menu(about, android.R.id.home);
		// Up from About returns to Main with CLEAR_TOP, so Main is not stacked a second time.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, opens(about, Main.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	@Test
	public void changelogAfterAnUpgradeSharesRatesAndCloses() throws Exception {
		// Level 14 is below the current one, so Main shows the changelog on start.
		Preferences.setLastChange(ctx, 14);
		Main m = Robolectric.buildActivity(Main.class).setup().get();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		View web = d.getWindow().getDecorView().findViewById(android.R.id.custom);
		// Follows first children down from the dialog's custom view until it reaches the WebView.
		while (!(web instanceof android.webkit.WebView))
			web = ((ViewGroup) web).getChildAt(0);
		// The HTML given to loadDataWithBaseURL holds the changelog entries.
		assertTrue(shadowOf((android.webkit.WebView) web).getLastLoadDataWithBaseURL().data
				.contains("<div>1.0 <span>(2013)</span></div><ul><li>TV program, tipy"));

		press(d, AlertDialog.BUTTON_POSITIVE);
		// The positive button shares the app's link through a chooser.
		Intent share = chosen(next(m));
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(ctx.getString(R.string.share_link), share.getStringExtra(Intent.EXTRA_TEXT));

		// When no activity resolves the store URI, the rate button only shows a toast and starts
		// nothing.
		d.show(); // no store app: a toast
		press(d, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(ctx.getString(R.string.no_market), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(m).getNextStartedActivity());

		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.android.vending";
		// Registers an activity for a store details view intent, so the app finds a store to open.
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=dummy")), store);
		d.show(); // with the store app: its page of the app
		press(d, AlertDialog.BUTTON_NEUTRAL);
		Intent rate = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// The rate intent opens the details page for the app's own package.
		assertEquals("market://details?id=cz.renlebex.apps.fdb", rate.getDataString());

		d.show();
		press(d, AlertDialog.BUTTON_NEGATIVE);
		// The negative button only closes the dialog.
		assertFalse(d.isShowing());
	}

	@Test
	public void searchShowsFilmsAndCreatorsAndOpensTheirDetail() throws Exception {
		ActivityController<Main> c = search("an");
		Main m = c.get();
		// While results show, the hub menu is hidden.
		assertEquals(View.GONE, m.findViewById(R.id.menu_list_frame).getVisibility());

		ListView films = laid((ListView) page(m, 0).findViewById(R.id.list));
		ListView creators = laid((ListView) page(m, 1).findViewById(R.id.list));
		assertEquals("Filmy (2)", tab(m, 0));
		assertEquals("Tvůrci (3)", tab(m, 1));
		// The first row of the films list is a header that repeats the query.
		assertEquals("Hledáno „an“", ((TextView) films.getChildAt(0)).getText().toString());
		Film f = tapRow(films, Film.class);
		assertEquals(String.valueOf(f.id), opens(m, FilmDetail.class).getStringExtra("id"));
		Person p = tapRow(creators, Person.class);
		assertEquals(String.valueOf(p.id), opens(m, PersonDetail.class).getStringExtra("id"));

		// an unknown query: the not-found state on both tabs, no counts
		query(c, "qqqq");
		// Waits for the films tab title to lose its count.
		Host.waitFor(() -> tab(m, 0).equals("Filmy"));
		for (int i = 0; i < 2; i++) {
			assertEquals(View.GONE, page(m, i).findViewById(R.id.list).getVisibility());
			// Each page shows only the not-found text; its list is GONE.
			assertEquals(ctx.getString(R.string.search_not_found) + "\n", texts(page(m, i)));
		}
		assertEquals("Tvůrci", tab(m, 1));

		// the results are limited by the search limit setting
		prefs().putString("pref_search_limit", "1").commit();
		// A limit of 1 caps each list at one result.
		query(c, "an");
		Host.waitFor(() -> tab(m, 1).equals("Tvůrci (1)"));
		assertEquals("Filmy (1)", tab(m, 0));

		// Back closes the results and shows the hub again
		assertTrue(back(m));
		// After Back, the results panel hides and the hub shows again.
		assertEquals(View.GONE, m.findViewById(R.id.search).getVisibility());
		assertEquals(View.VISIBLE, m.findViewById(R.id.menu_list_frame).getVisibility());
		assertFalse(m.isFinishing());
	}

	@Test
	public void leavingDuringASearchClosesItsDialog() throws Exception {
		// The executor drops every AsyncTask, so the search never completes and its progress
		// dialog stays up.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });   // the search stays running
		ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
		query(c, "an");
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// Stopping Main must dismiss that dialog.
		c.pause().stop();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
	}

	@Test
	public void earlierQueriesComeBackAsSuggestions() throws Exception {
		ActivityController<Main> c = search("Noční");
		// the search UI finds the provider through Main's searchable meta-data (res/xml/searchable.xml)
		ActivityInfo main = ctx.getPackageManager().getActivityInfo(new ComponentName(ctx, Main.class), PackageManager.GET_META_DATA);
		// The android.app.searchable metadata holds the resource id of the searchable XML.
		XmlResourceParser xml = ctx.getResources().getXml(main.metaData.getInt("android.app.searchable"));
		// Advances the parser to the searchable element so its attributes can be read.
		while (!"searchable".equals(xml.getName()))
			xml.next();
		String ns = "http://schemas.android.com/apk/res/android";
		// Stored in the field that suggest builds its URIs from.
		authority = xml.getAttributeValue(ns, "searchSuggestAuthority");
		// "Noč" is a prefix of the earlier query, so one suggestion comes back.
		Cursor cur = suggest("Noč");
		assertEquals(1, cur.getCount());
		cur.moveToFirst();
		assertEquals("Noční", cur.getString(cur.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		String data = cur.getString(cur.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA));

		// choosing it sends the searchable's action with its data to Main, which searches it again
		Main m = c.get();
		// Back closes the current results, so the new intent has to open them again.
		back(m);
		// The action comes from the searchable's searchSuggestIntentAction, and the data from the
		// suggestion row.
		c.newIntent(new Intent(xml.getAttributeValue(ns, "searchSuggestIntentAction")).setData(Uri.parse(data)));
		Host.waitFor(() -> m.findViewById(R.id.search).getVisibility() == View.VISIBLE);
		assertEquals("Filmy (1)", tab(m, 0));

		// newest first, each query once, an empty one not kept, matched from the start
		for (String q : new String[] { "", "vlak" }) {
			// A few milliseconds apart, so each insert is newer than the last and the newest-first
			// order is fixed.
			Thread.sleep(5);
			ContentValues v = new ContentValues();
			v.put(SearchManager.SUGGEST_COLUMN_TEXT_1, q);
			ctx.getContentResolver().insert(SearchProvider.CONTENT_URI, v);
		}
		// The empty query is not stored, and "vlak", inserted last, comes first.
		assertEquals("[vlak, Noční]", texts(suggest("")));
		// Matching ignores case: "VL" finds "vlak".
		assertEquals("[vlak]", texts(suggest("VL")));
		// "lak" lies inside "vlak" but not at its start, so nothing matches.
		assertEquals("[]", texts(suggest("lak")));
	}

	/**
	 * Set by earlierQueriesComeBackAsSuggestions before suggest is called.
	 */
	private String authority;

	/** The suggestions the search UI gets for the typed text. */
	private Cursor suggest(String typed) {
		// Builds the suggestion query URI on the searchable's authority with a limit of 50; empty
		// typed text adds no path segment.
		Uri.Builder b = new Uri.Builder().scheme("content").authority(authority).appendPath(SearchManager.SUGGEST_URI_PATH_QUERY);
		if (typed.length() > 0)
			b.appendPath(typed);
		return ctx.getContentResolver().query(b.appendQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT, "50").build(), null, null, null, null);
	}

	private static String texts(Cursor c) {
		ArrayList<String> l = new ArrayList<String>();
		// Reads column 1 by index, so the provider's column order matters.
		while (c.moveToNext())
			l.add(c.getString(1));
		return l.toString();
	}

	@Test
	public void filmDetailShowsTheFilmAndItsRowsOpenTheirScreens() throws Exception {
		// Cinema 12 as a favourite makes a cinema row appear in the film's body.
		favouriteCinema(12);
		FilmDetail d = detail(FilmDetail.class, "1001");
		assertEquals("Letní bouřka", d.getSupportActionBar().getTitle());
		assertEquals("(1999) Summer Storm", d.getSupportActionBar().getSubtitle());
		ListView body = body(d);
		// Each value must be a substring of the body's visible text.
		assertShows(body, "91% ", "(52000)", "115 min", "Česko / Slovensko", "Komedie / Drama", "11.02.1999 premiéra v ČR",
				"„Každá bouřka jednou přejde.“", "Natáčeno v jižních Čechách.", "Kino Vltava", "Režie\nJan Novák", "Petra Svobodová\nMarie",
				"Komentáře (1)", "Galerie (0/3)");

		tapRow(body, Person.class);
		assertEquals("501", opens(d, PersonDetail.class).getStringExtra("id"));
		tapRow(body, Cinema.class);
		Intent cinema = opens(d, CinemaDetail.class);
		// The cinema extra is the Cinema as JSON text.
		assertTrue(cinema.getStringExtra("cinema").contains("\"id\":12"));
		FilmInTv run = tapRow(body, FilmInTv.class);
		Intent tv = opens(d, TvProgram.class);
		// For a TV run, FilmInTv.id is the station id, and startdate and starttime select the
		// programme.
		assertEquals(run.id, tv.getIntExtra("station_id", 0));
		assertEquals(run.startdate, tv.getStringExtra("notify_date"));
		assertEquals(run.starttime, tv.getStringExtra("notify_time"));

		// The tab buttons use their drawable resource ids as view ids.
		body.findViewById(R.drawable.tab_comments_icn).performClick();
		assertShows(body(d), "karel", "Nejlepší letní film", "Herci & hudba <3");

		// Film 1006 has an episodes tab, and each episode opens as a FilmDetail.
		FilmDetail series = detail(FilmDetail.class, "1006");
		body(series).findViewById(R.drawable.tab_episodes_icn).performClick();
		Episode e = tapRow(body(series), Episode.class);
		assertEquals(String.valueOf(e.id), opens(series, FilmDetail.class).getStringExtra("id"));
	}

	@Test
	public void aCommentRowRecycledFromAnUnratedOneShowsTheRating() throws Exception {
		ArrayList<Comment> comments = new ArrayList<Comment>();
		comments.add(new Comment());
		comments.add(new Comment());
		comments.get(1).rating = 8;
		CommentAdapter a = new CommentAdapter(ctx, comments, null);
		// Row 0, which has no rating, is built first and passed as convertView to row 1. Row 1
		// must then show the rating and star again and read 8/10.
		View row = a.getView(1, a.getView(0, null, null), null);
		assertTrue(row.findViewById(R.id.rating).getVisibility() == View.VISIBLE && row.findViewById(R.id.star).getVisibility() == View.VISIBLE);
		assertEquals("8/10", ((TextView) row.findViewById(R.id.rating)).getText().toString());
	}

	@Test
	public void galleryTabShowsThumbnailsAndTheFullScreenPager() throws Exception {
		FilmDetail d = detail(FilmDetail.class, "1001");
		body(d).findViewById(R.drawable.tab_gallery_icn).performClick();
		ViewGroup images = (ViewGroup) body(d).findViewById(R.id.images);
		// The ApiServer's film has three photos, so there are three thumbnails.
		assertEquals(3, images.getChildCount());
		assertTrue(images.isShown());
		Host.waitFor(() -> ((ImageView) images.getChildAt(2).findViewById(R.id.image)).getDrawable() != null);

		// Tapping the second thumbnail passes index 1 as a String extra, and GalleryDetail opens
		// its pager there.
		images.getChildAt(1).performClick();
		Intent g = next(d);
		assertEquals("1", g.getStringExtra("id_foto"));
		GalleryDetail gd = Robolectric.buildActivity(GalleryDetail.class, g).setup().get();
		ViewPager pager = (ViewPager) gd.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		assertShows(pager, "Karel Dvořák, Petra Svobodová", "Autor: T. Horák", "Zdroj: Tisková zpráva");
		Host.waitFor(() -> ((ImageView) pager.getChildAt(1).findViewById(R.id.image)).getDrawable() != null);
		assertFalse(pager.getChildAt(1).findViewById(R.id.error).isShown());
	}

	@Test
	public void backOnTheGalleryTabShowsTheDetailTabAndTheFilmStays() throws Exception {
		FilmDetail d = detail(FilmDetail.class, "1001");
		body(d).findViewById(R.drawable.tab_gallery_icn).performClick();
		for (int i = 0; i < 2; i++) {
			// Each Back is sent as a down and up pair; the first switches from gallery to the
			// detail tab, and the second finishes the screen.
			d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			assertTrue(body(d).findViewById(R.drawable.tab_detail_icn).isSelected());
			assertEquals(i == 1, d.isFinishing()); // the second Back, on the detail tab, leaves
		}
	}

	@Test
	public void videoThumbnailOpensThePlayerWhichShowsWhyAStreamFails() throws Exception {
		FilmDetail d = detail(FilmDetail.class, "1007");
		body(d).findViewById(R.drawable.tab_gallery_icn).performClick();
		((ViewGroup) body(d).findViewById(R.id.videos)).getChildAt(0).performClick();
		Intent v = next(d);
		String stream = v.getStringExtra("stream_url");
		// The stream URL is built from the ApiServer base that Host set.
		assertTrue(stream, stream.startsWith(base + "/img/video/"));

		VideoPlayer p = Robolectric.buildActivity(VideoPlayer.class, v).setup().get();
		VideoView view = (VideoView) p.findViewById(R.id.surface);
		assertEquals(stream, shadowOf(view).getVideoURIString());
		TextView error = (TextView) p.findViewById(R.id.error);
		// Calls the VideoView's error listener as the player would: server-died shows
		// video_not_server, and other errors show video_not.
		shadowOf(view).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(ctx.getString(R.string.video_not_server), error.getText().toString());
		shadowOf(view).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals(ctx.getString(R.string.video_not), error.getText().toString());

		// Without a stream_url extra, the player finishes during create.
		assertTrue(Robolectric.buildActivity(VideoPlayer.class, new Intent(ctx, VideoPlayer.class)).create().get().isFinishing());
	}

	@Test
	public void personDetailShowsFactsPhotoAndFilmography() throws Exception {
		PersonDetail p = detail(PersonDetail.class, "503");
		assertEquals("Karel Dvořák", p.getSupportActionBar().getTitle());
		assertEquals("Herec", p.getSupportActionBar().getSubtitle());
		ListView body = body(p);
		assertShows(body, "Národnost:\nČesko", "Věk:\n84 let", "Narozen(a):\n21.07.1935", "Zemřel(a):\n02.02.2020",
				"Představitel dědečků a králů.", "2010\nDědova zahrada", "1999\nLetní bouřka\n[Hraje ... děda Josef]");
		// This person's birthname view is GONE.
		assertEquals(View.GONE, body.findViewById(R.id.birthname).getVisibility());
		Host.waitFor(() -> ((ImageView) body.findViewById(R.id.icon)).getDrawable() != null);

		Film f = tapRow(body, Film.class);
		assertEquals(String.valueOf(f.id), opens(p, FilmDetail.class).getStringExtra("id"));
		assertEquals("Dědova zahrada", f.title);
	}

	@Test
	public void shareSendsTheFilmsLinkAndTitle() throws Exception {
		FilmDetail d = detail(FilmDetail.class, "1001");
		menu(d, R.id.detail_share);
		Intent send = chosen(next(d));
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// The share text is the title with its year, a comma, and the film's page under the base
		// URL.
		assertEquals("Letní bouřka (1999), " + base + "/film/1001.html", send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" - Letní bouřka (1999)"));
	}

	@Test
	public void webLinkOpensTheFilmsAndThePersonsPage() throws Exception {
		for (Activity a : new Activity[] { detail(FilmDetail.class, "1001"), detail(PersonDetail.class, "503") }) {
			ListView body = body(a);
			// The last adapter position is the footer; the view built by getView opens the web
			// page when clicked.
			body.getAdapter().getView(body.getCount() - 1, null, body).performClick(); // the footer
			Intent web = next(a);
			assertEquals(Intent.ACTION_VIEW, web.getAction());
			assertTrue(web.getDataString().endsWith(a instanceof FilmDetail ? "/film/1001.html" : "/lidi/503.html"));
		}
	}

	@Test
	public void aNetworkErrorOffersARetryAndAnUnknownFilmShowsTheErrorPanel() throws Exception {
		// Nothing listens on port 1 of loopback, so every request fails and the screens show their
		// retry buttons.
		prefs().putString("url_api", "http://127.0.0.1:1/api").commit();
		Main m = search("vlak").get();
		View again = page(m, 0).findViewById(R.id.refresh_btn);
		assertTrue(again.isShown());
		FilmDetail d = detail(FilmDetail.class, "1001");
		assertTrue(d.findViewById(R.id.refresh_btn).isShown());

		// Points back at the ApiServer so the retries succeed.
		Host.pointAppAtStandIn(ctx);
		again.performClick();
		Host.waitFor(() -> tab(m, 0).equals("Filmy (1)"));
		d.findViewById(R.id.refresh_btn).performClick();
		Host.waitFor(() -> "Letní bouřka".equals(d.getSupportActionBar().getTitle()));
		assertFalse(d.findViewById(R.id.refresh_btn).isShown());

		// A non-numeric id shows the not-found panel, and share then starts nothing.
		FilmDetail none = detail(FilmDetail.class, "x");
		assertTrue(none.findViewById(R.id.not_found).isShown());
		menu(none, R.id.detail_share);
		assertNull(shadowOf(none).getNextStartedActivity());
	}

	@Test
	public void upAndLongBackGoToMainAndAListGetsTheChangedFlag() throws Exception {
		// user_act makes FilmDetail set a result for its caller.
		FilmDetail d = Robolectric.buildActivity(FilmDetail.class, new Intent(ctx, FilmDetail.class).putExtra("id", "1002")
				.putExtra("user_act", true)).setup().get();
		Host.waitFor(() -> d.findViewById(R.id.back).getVisibility() == View.GONE);
		PersonDetail p = detail(PersonDetail.class, "501");
		// A Back down event flagged as a long press.
		KeyEvent longBack = KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK), KeyEvent.FLAG_LONG_PRESS);
		for (Activity a : new Activity[] { d, p }) {
			menu(a, android.R.id.home);
			a.onKeyDown(KeyEvent.KEYCODE_BACK, longBack);
			// Both Up and a long Back start Main with CLEAR_TOP, hence two intents per screen.
			for (int i = 0; i < 2; i++)
				assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, opens(a, Main.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
			assertTrue(a.isFinishing());
		}
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		// Nothing about the user changed, so user_changed is false; the default of true makes a
		// missing extra fail.
		assertFalse(shadowOf(d).getResultIntent().getBooleanExtra("user_changed", true));
	}

	@Test
	public void tvRunsKeepTheFavouriteStationsAndComeBackMarkedWithTheirReminder() throws Exception {
		// Only station 119 is a favourite, and one-time reminders skip the lead-time chooser.
		prefs().putString("fav_stations", "[{\"id\":119}]")
				.putBoolean("pref_notify_onetime", true).commit();
		ListView body = body(detail(FilmDetail.class, "1001"));
		int last = 0;
		// With the run filter on, every listed run is on station 119; last ends at the position of
		// the final run.
		for (int i = 0; i < body.getCount(); i++)
			if (body.getItemAtPosition(i) instanceof FilmInTv)
				assertEquals(119, ((FilmInTv) body.getItemAtPosition(last = i)).id);
		body.getChildAt(last).findViewById(R.id.notify).performClick(); // the reminder bell of the latest run
		int idt = ((FilmInTv) body.getItemAtPosition(last)).idt;

		// With the filter off, runs on other stations are listed too.
		prefs().putBoolean("pref_filter_tv_times", false).commit();
		body = body(detail(FilmDetail.class, "1001"));
		boolean others = false, marked = false;
		for (int i = 0; i < body.getCount(); i++)
			if (body.getItemAtPosition(i) instanceof FilmInTv) {
				FilmInTv run = (FilmInTv) body.getItemAtPosition(i);
				others |= run.id != 119;
				// The run reminded earlier comes back with notify 1 and its bell selected.
				marked |= run.idt == idt && run.notify == 1 && body.getChildAt(i).findViewById(R.id.notify).isSelected();
			}
		assertTrue(others);
		assertTrue(marked);
	}
}
