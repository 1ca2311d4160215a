/*
 * Runs the home screen: a grid of buttons that open TV, cinema and user screens, a sliding drawer
 * listing saved program notifications, and a two-tab pager for film and person search results.
 * onCreate wires the views and runs upgrade cleanup and the change log when the stored last-change
 * value is behind. It then checks whether offline program data must load and hands the launching
 * intent to onNewIntent. A search or view intent stores the query as a suggestion and starts
 * SearchTask, whose results reach showSearched, which fills TabsAdapter and swaps the menu frame
 * for the search frame. mQuery is shared with TabsAdapter for its header text and retry clicks,
 * and onKeyDown undoes the swap on back.
 */
package cz.renlebex.apps.fdb;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.viewpagerindicator.TabPageIndicator;
import com.viewpagerindicator.TitleProvider;

import cz.renlebex.apps.fdb.adapters.FilmAdapter;
import cz.renlebex.apps.fdb.adapters.NotifyAdapter;
import cz.renlebex.apps.fdb.adapters.PersonAdapter;
import cz.renlebex.apps.fdb.api.CinemaT;
import cz.renlebex.apps.fdb.api.Film;
import cz.renlebex.apps.fdb.api.FilmT;
import cz.renlebex.apps.fdb.api.MultiProgramT;
import cz.renlebex.apps.fdb.api.Person;
import cz.renlebex.apps.fdb.api.PersonT;
import cz.renlebex.apps.fdb.api.Station;
import cz.renlebex.apps.fdb.api.StationT;
import cz.renlebex.apps.fdb.api.UserT;
import cz.renlebex.apps.fdb.api.XMLRetriever;
import cz.renlebex.apps.fdb.data.CleanCache;
import cz.renlebex.apps.fdb.data.DataCache;
import cz.renlebex.apps.fdb.data.Notify;
import cz.renlebex.apps.fdb.data.NotifyControl;
import cz.renlebex.apps.fdb.data.SearchProvider;
import cz.renlebex.apps.fdb.data.SyncReceiver;
import cz.renlebex.apps.fdb.utils.AnalyticsHelper;
import cz.renlebex.apps.fdb.utils.Animations;
import cz.renlebex.apps.fdb.utils.ChangeLogDialog;
import cz.renlebex.apps.fdb.views.ErrorView;

import java.util.ArrayList;

public class Main extends FdbActivity implements View.OnClickListener {
	public static final String LAST_SEARCHED = "last_searched";

	private ActionBar mActionBar;

	private FrameLayout mMenuFrame;
	private LinearLayout mSearchFrame;
	/**
	 * Most recently started search, kept so onStop can cancel it; a retry or new intent replaces
	 * it.
	 */
	private SearchTask mSearchTask;
	private ViewPager mViewPager;
	private TabPageIndicator mTabPageIndicator;
	private TabsAdapter mTabsAdapter;

	/**
	 * Set by onNewIntent; TabsAdapter reads it for the header labels and for reruns from the error
	 * views.
	 */
	private String mQuery = "";

	/**
	 * Search clients created once and reused by every SearchTask on its background thread.
	 */
	private FilmT mFilmT;
	private PersonT mPersonT;

	private Button tv;
	private Button tip;
	private Button favourite;
	private Button mUser;

	private Button kino_personal;
	private Button kino_fav;
	private Button kino_premiere;

	private ListView mNotifyList;

	private TextView mCount;
	private View mEmpty;

	private SlidingDrawer mSlidingDrawer;

	private NotifyControl mNotifyControl;

	private NotifyAdapter mNotifyAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		setContentView(R.layout.a_main);

		mActionBar = getSupportActionBar();
		mActionBar.setDisplayUseLogoEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setHomeButtonEnabled(true);

		mSlidingDrawer = (SlidingDrawer) findViewById(R.id.notification);

		mNotifyList = (ListView) findViewById(R.id.notify_list);
		mNotifyList.setDivider(null);

		mEmpty = findViewById(R.id.empty);

		// Source of the drawer's notifications; the list is rebuilt from it in onResume and kept
		// in step with it in deleteNotify.
		mNotifyControl = new NotifyControl(this);

		mCount = (TextView) findViewById(R.id.count);

		mMenuFrame = (FrameLayout) findViewById(R.id.menu_list_frame);
		mSearchFrame = (LinearLayout) findViewById(R.id.search);

		mViewPager = (ViewPager) findViewById(R.id.pager);

		// Three string ids are passed, but only the first two become tab titles; the third is the
		// prefix of the header label above each result list.
		mTabsAdapter = new TabsAdapter(this, R.string.main_search_film, R.string.main_search_creator, R.string.main_searched);
		mViewPager.setAdapter(mTabsAdapter);
		// With one offscreen page and only two tabs, both pages stay attached at all times.
		mViewPager.setOffscreenPageLimit(1);

		mTabPageIndicator = (TabPageIndicator) findViewById(R.id.titles);
		// The indicator reads titles from the adapter when attached, so setAdapters attaches it
		// again after changing them.
		mTabPageIndicator.setViewPager(mViewPager);

		mFilmT = new FilmT();
		mPersonT = new PersonT();

		tv = (Button) findViewById(R.id.tv);
		tip = (Button) findViewById(R.id.tip);
		favourite = (Button) findViewById(R.id.favourite);
		mUser = (Button) findViewById(R.id.user);

		kino_personal = (Button) findViewById(R.id.kino_personal);
		kino_fav = (Button) findViewById(R.id.kino_fav);
		kino_premiere = (Button) findViewById(R.id.kino_premiere);

		tv.setOnClickListener(this);
		tip.setOnClickListener(this);
		favourite.setOnClickListener(this);
		kino_personal.setOnClickListener(this);
		kino_fav.setOnClickListener(this);
		kino_premiere.setOnClickListener(this);
		mUser.setOnClickListener(this);

		int currentVersion;
		try {
			currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

			// Stored version value compared by the cleanup branches and the change-log test below.
			int lastChange = Preferences.getLastChange(this);

			// Example: a stored 9 runs the cleanup and the favourite pruning, 13 runs only the
			// cleanup, and 15 or more runs neither.
			if (lastChange < 11) {
				CleanCache.cleanForVersion(this);

				// drop the no longer offered station 123 from the favourites
				if (StationT.isFavourite()) {
					ArrayList<Station> items = StationT.getSavedFavouriteArrayList();
					// Removal waits until after the loop, because removing inside the for-each
					// would throw ConcurrentModificationException; with several matches only the
					// last index found is removed.
					int index = -1;
					for (Station item : items) {
						if (item.id == 123) {
							index = items.indexOf(item);
						}
					}
					if (index > -1) {
						items.remove(index);
						StationT.saveFavouriteStations();
					}
				}
			} else if (lastChange < 15) {
				CleanCache.cleanForVersion(this);
			}

			// Example: versionCode 16 over a stored 15 shows the dialog, and equal values do not.
			if (currentVersion > lastChange) {
				new ChangeLogDialog(this, R.string.title_changelog_new, R.drawable.ic_dialog_star).show();
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Reached only if the app's own package is not found; then every upgrade step above is
			// skipped.
			e.printStackTrace();
		}

		checkOffline();

		// Sends the launching intent down the same path as later ones, so a search that starts the
		// activity is also handled.
		onNewIntent(getIntent());
	}

	/**
	 * Starts a background offline load when the offline option is on and some network is active.
	 * With the Wi-Fi-only option, a mobile connection skips it, while any other connection type
	 * passes.
	 */
	private void checkOffline() {
		if (Preferences.offlineTurnOn(this)) {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			// Example: Wi-Fi-only on with TYPE_WIFI proceeds, TYPE_MOBILE stops here, and with the
			// option off any active network proceeds.
			if (activeNetwork != null && (!Preferences.offlineOnlyWifi(this) || activeNetwork.getType() != ConnectivityManager.TYPE_MOBILE)) {
				ArrayList<Integer> stations = StationT.getFavouriteIds();

				ArrayList<Integer> missing;

				// multipleProgram returns the favourite stations NOT cached for the day, so
				// offlineLoad runs once, at the first of the four days that misses a station. If
				// all four days are cached, nothing loads.
				for (String datum : MultiProgramT.getDays(4)) {
					missing = DataCache.multipleProgram(stations, datum);
					if (missing.size() > 0) {
						SyncReceiver.offlineLoad(this);
						break;
					}
				}
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Makes getIntent return this intent instead of the one that first started the activity.
		setIntent(intent);

		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			mQuery = intent.getStringExtra(SearchManager.QUERY);
			ContentValues values = new ContentValues();
			values.put(SearchManager.SUGGEST_COLUMN_TEXT_1, mQuery);
			// The suggestion is stored before the search starts, so it is kept even if the search
			// fails or is cancelled.
			getContentResolver().insert(SearchProvider.CONTENT_URI, values);

			mSearchTask = new SearchTask(mQuery);
			mSearchTask.execute();
		} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri data = intent.getData();
			if (data != null) {
				// The whole data URI text becomes the query, stored and searched the same way as a
				// typed one.
				mQuery = data.toString();
				ContentValues values = new ContentValues();
				values.put(SearchManager.SUGGEST_COLUMN_TEXT_1, mQuery);
				getContentResolver().insert(SearchProvider.CONTENT_URI, values);

				mSearchTask = new SearchTask(mQuery);
				mSearchTask.execute();
			}
		}
	}

	@Override
	protected void onStop() {
		if (mSearchTask != null) {
			// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so results of a
			// stopped search are never shown and its dialog closes.
			mSearchTask.cancel(true);
		}

		super.onStop();
	}

	@Override
	protected void onResume() {
		// Button states are re-read on each return, so changes made on other screens show up.
		if (Preferences.getRunType(this) == Preferences.RUN_TYPE_TIMELINE) {
			tv.setSelected(true);
		} else {
			tv.setSelected(false);
		}
		mUser.setSelected(UserT.isLogged());
		favourite.setSelected(StationT.isFavourite());
		kino_fav.setSelected(CinemaT.isFavourite());

		// A new adapter is built from storage on every resume, so notifications added elsewhere
		// appear.
		mNotifyAdapter = new NotifyAdapter(this, R.layout.notify_item_main, mNotifyControl.getAllNotifications());
		mNotifyList.setAdapter(mNotifyAdapter);
		mNotifyList.setOnItemClickListener(mNotifyClick);
		setNotifyCount(mNotifyControl.getNotificationCount());

		super.onResume();
	}

	/**
	 * Zero shows the empty-state view and the empty badge drawable, and any other count hides that
	 * view; the number itself is shown either way.
	 */
	private void setNotifyCount(long notificationCount) {
		if (notificationCount == 0) {
			mEmpty.setVisibility(View.VISIBLE);
			mCount.setBackgroundResource(R.drawable.notification_count_empty);
		} else {
			mEmpty.setVisibility(View.GONE);
			mCount.setBackgroundResource(R.drawable.notification_count);
		}
		mCount.setText(String.valueOf(notificationCount));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		Intent intent;
		switch (item.getItemId()) {
			// The home logo falls through to the About case.
			case android.R.id.home:
			case R.id.main_about:
				intent = new Intent(this, About.class);
				startActivity(intent);
				break;

			case R.id.main_settings:
				intent = new Intent(this, Preferences.class);
				intent.putExtra("active", 1);
				startActivity(intent);
				break;

			case R.id.main_search:
				onSearchRequested();
				break;

			default:
				// Unknown ids go to the superclass and return its answer, while the handled cases
				// return true.
				handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		if (v.getId() == R.id.user) {
			if (UserT.isLogged()) {
				intent = new Intent(this, UserDetail.class);
			} else {
				intent = new Intent(this, UserLogin.class);
				intent.putExtra("first", true);
			}

			startActivity(intent);
		} else if (v.getId() == R.id.tv) {
			// Uses the same run-type test that sets tv's selected state in onResume.
			if (Preferences.getRunType(this) == Preferences.RUN_TYPE_TIMELINE) {
				intent = new Intent(this, TvTimeline.class);
			} else {
				intent = new Intent(this, TvRunNow.class);
				intent.putExtra("favourite", false);
			}
			startActivity(intent);
		} else if (v.getId() == R.id.tip) {
			intent = new Intent(this, TvTips.class);
			startActivity(intent);
		} else if (v.getId() == R.id.favourite) {
			intent = new Intent(this, TvFavourite.class);
			startActivity(intent);
		} else if (v.getId() == R.id.kino_premiere) {
			intent = new Intent(this, CinemaPremiere.class);
			startActivity(intent);
		} else if (v.getId() == R.id.kino_personal) {
			intent = new Intent(this, CinemaPersonal.class);
			startActivity(intent);
		} else if (v.getId() == R.id.kino_fav) {
			intent = new Intent(this, CinemaFavourite.class);
			startActivity(intent);
		}
	}

	/**
	 * Called on the UI thread from onPostExecute. The tabs are filled before the frame becomes
	 * visible, so the fade-in already shows the new results.
	 */
	public void showSearched(ArrayList<Film> items, ArrayList<Person> persons) {
		mMenuFrame.setVisibility(View.GONE);

		mTabsAdapter.setAdapters(items, persons);

		mSearchFrame.setVisibility(View.VISIBLE);
		Animations.runFadeInAnimationOn(this, mSearchFrame);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Back first closes the search results, then an open drawer, and only then falls to the
		// default handling. Other keys go straight to the default.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mSearchFrame.getVisibility() == View.VISIBLE) {
				mSearchFrame.setVisibility(View.GONE);
				mMenuFrame.setVisibility(View.VISIBLE);
			} else if (mSlidingDrawer.isOpened()) {
				mSlidingDrawer.animateClose();
			} else {
				handled = super.onKeyDown(keyCode, event);
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	/**
	 * Runs one film search and one person search for a query behind a full-screen translucent
	 * progress dialog. The films are the task result, while the persons travel in a field set in
	 * doInBackground and read in onPostExecute; AsyncTask makes writes from the worker visible
	 * there.
	 */
	private class SearchTask extends AsyncTask<String, Void, ArrayList<Film>> {
		private String searched;
		private final Dialog dialog = new Dialog(Main.this, android.R.style.Theme_Translucent_NoTitleBar);
		private ArrayList<Film> films;
		private ArrayList<Person> persons;
		private int limit;

		public SearchTask(String query) {
			if (query != null) {
				// Logged when the task is created, so each retry from an error view is logged
				// again.
				AnalyticsHelper.postToStatistics(Main.this, AnalyticsHelper.CAT_FILM, AnalyticsHelper.ACTION_SEARCH, query, 0L);
			}

			searched = query;
		}

		@Override
		protected void onPreExecute() {
			dialog.setContentView(R.layout.custom_dialog);
			((TextView) dialog.findViewById(R.id.text)).setText(R.string.search_dialog);
			dialog.show();
			limit = Preferences.searchLimit(MyApp.getMyContext());
			// A stored limit of 0 falls back to 30 results per search.
			if (limit == 0) {
				limit = 30;
			}
		}

		@Override
		protected ArrayList<Film> doInBackground(String... args) {
			// Both searches run one after the other on the worker thread with the same limit.
			films = mFilmT.Search(searched, limit);
			persons = mPersonT.Search(searched, limit);
			return films;
		}

		@Override
		protected void onPostExecute(ArrayList<Film> films) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// Runs on the UI thread, so it can update the views.
			showSearched(films, persons);
		}

		@Override
		protected void onCancelled() {
			// A search cancelled in onStop gets no onPostExecute, so its dialog is dismissed here.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	/**
	 * Opens the TV program at the notification's station, date and start time. The notify list has
	 * no header, so position indexes the items directly.
	 */
	private AdapterView.OnItemClickListener mNotifyClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Notify n = (Notify) mNotifyList.getItemAtPosition(position);

			Intent detail = new Intent(Main.this, TvProgram.class);
			detail.putExtra("station_id", n.station.id);
			detail.putExtra("notify_date", n.getStartDate());
			detail.putExtra("notify_time", n.getStartTime());
			startActivity(detail);
		}
	};

	/**
	 * Deletes from storage first. Only on success is the row removed from the adapter, the list
	 * redrawn and the badge count read again. Returns whether storage deleted it.
	 */
	public boolean deleteNotify(int id) {
		boolean deleted = mNotifyControl.deleteNotification(id);
		if (deleted) {
			mNotifyAdapter.remove(id);
			mNotifyList.invalidateViews();
			setNotifyCount(mNotifyControl.getNotificationCount());
		}
		return deleted;
	}

	/**
	 * Two-page pager of views built once in the constructor: page 0 lists films and page 1 lists
	 * persons. instantiateItem only attaches the stored view, and mTitles supplies both the page
	 * count and the tab labels.
	 */
	public class TabsAdapter extends PagerAdapter implements TitleProvider {

		/**
		 * Its size is the page count, so it must stay in step with mItems.
		 */
		private ArrayList<String> mTitles = new ArrayList<String>();
		private ArrayList<View> mItems = new ArrayList<View>();

		private Context mContext;

		public TextView mFilmsSearch;
		public ListView mFilms;
		public ErrorView mFilmsError;

		public TextView mCreatorsSearch;
		public ListView mCreators;
		public ErrorView mCreatorsError;

		private String mFilmTxt;
		private String mCreatorTxt;
		private String mSearchedTxt;

		public TabsAdapter(SherlockFragmentActivity activity, int film, int creator, int searched) {
			mContext = activity;
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			mFilmTxt = mContext.getString(film);
			mCreatorTxt = mContext.getString(creator);
			mSearchedTxt = mContext.getString(searched);

			mTitles.add(mFilmTxt);
			mTitles.add(mCreatorTxt);

			View item;

			mFilmsSearch = (TextView) inflater.inflate(R.layout.main_searched, null);
			item = inflater.inflate(R.layout.flinger_list, null);
			mFilms = (ListView) item.findViewById(R.id.list);
			mFilmsError = (ErrorView) item.findViewById(R.id.error);
			mFilmsError.setNoData(R.string.search_not_found);
			mFilmsError.setOnClickListener(mRefreshClick);
			// The header is not selectable and takes list position 0, which is why the click
			// listeners skip position 0.
			mFilms.addHeaderView(mFilmsSearch, "", false);
			mFilms.setDivider(null);
			mItems.add(item);

			mCreatorsSearch = (TextView) inflater.inflate(R.layout.main_searched, null);
			item = inflater.inflate(R.layout.flinger_list, null);
			mCreators = (ListView) item.findViewById(R.id.list);
			mCreatorsError = (ErrorView) item.findViewById(R.id.error);
			mCreatorsError.setNoData(R.string.search_not_found);
			mCreatorsError.setOnClickListener(mRefreshClick);
			mCreators.addHeaderView(mCreatorsSearch, "", false);
			mCreators.setDivider(null);
			mItems.add(item);

			mFilms.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Position 0 is the header, and items whose id is not above 0 open nothing.
					if (position > 0) {
						Film f = (Film) parent.getItemAtPosition(position);
						if (f.id > 0) {
							Intent detail = new Intent(mContext, FilmDetail.class);
							detail.putExtra("id", String.valueOf(f.id));
							mContext.startActivity(detail);
						}
					}
				}
			});

			mCreators.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (position > 0) {
						Person p = (Person) parent.getItemAtPosition(position);
						if (p.id > 0) {
							Intent detail = new Intent(mContext, PersonDetail.class);
							detail.putExtra("id", String.valueOf(p.id));
							mContext.startActivity(detail);
						}
					}
				}
			});
		}

		public void setAdapters(ArrayList<Film> films, ArrayList<Person> persons) {
			mFilmsSearch.setText(mSearchedTxt + " „" + mQuery + "“");
			mCreatorsSearch.setText(mSearchedTxt + " „" + mQuery + "“");
			// When either list is empty and the retriever reports an error, both tabs show the IO
			// error with plain titles, even if one list had results. Otherwise each tab is set on
			// its own: with results its title gains the count, e.g. the films label plus " (12)";
			// without results it shows the no-data view and hides the list.
			if ((films.size() == 0 || persons.size() == 0) && XMLRetriever.isError()) {
				XMLRetriever.showErrorMessage();

				mTitles.set(0, mFilmTxt);
				mTitles.set(1, mCreatorTxt);

				mFilms.setAdapter(new FilmAdapter(mContext, R.layout.film_item, films));
				mCreators.setAdapter(new PersonAdapter(mContext, R.layout.person_item, persons));

				mFilmsError.setState(ErrorView.IO_ERROR);
				mCreatorsError.setState(ErrorView.IO_ERROR);
			} else {
				if (films.size() != 0) {
					mTitles.set(0, mFilmTxt + " (" + films.size() + ")");
					mFilmsError.setState(ErrorView.OK_HIDE);
					mFilms.setVisibility(View.VISIBLE);
					mFilms.setAdapter(new FilmAdapter(mContext, R.layout.film_item, films));
				} else {
					mFilmsError.setState(ErrorView.NO_DATA);
					mTitles.set(0, mFilmTxt);
					mFilms.setAdapter(null);
					mFilms.setVisibility(View.GONE);
				}

				if (persons.size() != 0) {
					mTitles.set(1, mCreatorTxt + " (" + persons.size() + ")");
					mCreatorsError.setState(ErrorView.OK_HIDE);
					mCreators.setVisibility(View.VISIBLE);
					mCreators.setAdapter(new PersonAdapter(mContext, R.layout.person_item, persons));
				} else {
					mCreatorsError.setState(ErrorView.NO_DATA);
					mTitles.set(1, mCreatorTxt);
					mCreators.setAdapter(null);
					mCreators.setVisibility(View.GONE);
				}
			}

			// Attaching again is what makes the indicator show the changed titles.
			mTabPageIndicator.setViewPager(mViewPager);
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			// Returns the same prebuilt view each time, and destroyItem only detaches it, so a
			// page keeps its adapter and scroll state across paging.
			View item = mItems.get(position);

			((ViewPager) collection).addView(item);

			return item;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}

		public String getTitle(int position) {
			return mTitles.get(position);
		}

		@Override
		public int getCount() {
			// Always 2, because the constructor adds two titles and setAdapters only replaces
			// them.
			return mTitles.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The object from instantiateItem is the page view itself.
			return view == (View) object;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved or restored.
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		/**
		 * Reruns the search for mQuery, the last query, when an error view is tapped.
		 */
		private View.OnClickListener mRefreshClick = new View.OnClickListener() {

			public void onClick(View v) {
				mSearchTask = new SearchTask(mQuery);
				mSearchTask.execute();
			}
		};
	}
}
