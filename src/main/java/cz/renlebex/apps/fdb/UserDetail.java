/*
 * Shows a signed-in user's four film lists (want, seen, library, DVD) as tabs, with an action-bar
 * search field, optional voice input, a stored history of recent queries and a sort menu for each
 * list except want. TabsAdapter builds the four fragments once, and both search text and sort
 * changes are sent only to the fragment on the current page through searchInFragments. toggleSort
 * and the search handlers use fields that are filled in onCreateOptionsMenu. Voice results,
 * film-detail changes and login or relogin results come back through onActivityResult, which then
 * searches, resets every fragment or closes the activity. The recent queries are kept as a JSON
 * list in the default shared preferences.
 */
package cz.renlebex.apps.fdb;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnActionExpandListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.viewpagerindicator.TabPageIndicator;
import com.viewpagerindicator.TitleProvider;

import cz.renlebex.apps.fdb.api.UserT;
import cz.renlebex.apps.fdb.data.NotifyControl;
import cz.renlebex.apps.fdb.fragments.UserDetailDVDFragment;
import cz.renlebex.apps.fdb.fragments.UserDetailFragment;
import cz.renlebex.apps.fdb.fragments.UserDetailWantFragment;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserDetail extends FdbActivity {
	/**
	 * Shared-preferences key for the JSON list of recent queries.
	 */
	public static final String LAST_SEARCHED = "last_searched";
	public static final int WANT_LIMIT = 50;
	public static final int LIMIT = 15;
	/**
	 * SEEN, WANT, FILMOTEKA and DVD are the list codes each fragment receives under "num".
	 */
	public static final int SEEN = 2;
	public static final int WANT = 1;
	public static final int FILMOTEKA = 4;
	public static final int DVD = 3;
	/**
	 * Request code whose result either runs an empty search on the current page or, if not OK,
	 * closes the activity.
	 */
	public static final int RELOG_CODE = 4567;
	/**
	 * Request code for the speech recognizer.
	 */
	private static final int REQUEST_CODE = 1234;
	
	/**
	 * mSeenList and mSeenMenu run in parallel: the menu id at index i stands for the sort value at
	 * index i, e.g. R.id.seen2 stores value 2.
	 */
	public static ArrayList<Integer> mSeenList = new ArrayList<Integer>(
			Arrays.asList(0, 1, 2, 3));
	public static ArrayList<Integer> mSeenMenu = new ArrayList<Integer>(
			Arrays.asList(R.id.seen0, R.id.seen1,R.id.seen2, R.id.seen3));
	/**
	 * Sort values 0 to 9, shared by both the film menu and the DVD menu.
	 */
	public static ArrayList<Integer> mDVDList = new ArrayList<Integer>(
			Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9));

	public static ArrayList<Integer> mFilmMenu = new ArrayList<Integer>(
			Arrays.asList(R.id.film0,R.id.film1,R.id.film2, R.id.film3, R.id.film4, 
					R.id.film5, R.id.film6, R.id.film7, R.id.film8,R.id.film9));

	public static ArrayList<Integer> mDVDMenu = new ArrayList<Integer>(
			Arrays.asList(R.id.dvd0,R.id.dvd1,R.id.dvd2,R.id.dvd3,R.id.dvd4, R.id.dvd5,R.id.dvd6,R.id.dvd7,R.id.dvd8, R.id.dvd9));


	
	private ViewPager mViewPager;
	private TabsAdapter mTabsAdapter;

	private ActionBar mActionBar;

	
	private View mSearchPanel;

	private NotifyControl mNotifyControl;
	/**
	 * Sort items for seen, library and DVD in that order; the item for page p is at index p - 1,
	 * since page 0 (want) has none.
	 */
	private ArrayList<MenuItem> mShowSort;
	public boolean isSearchShown = false;
	private ImageButton mSearch;
	private AutoCompleteTextView mSearchBox;
	private ImageButton mVoice;
	private ArrayList<String> mLastSearched;
	private TabPageIndicator mTabPageIndicator;


	public class TabsAdapter extends FragmentPagerAdapter implements
			TitleProvider, OnPageChangeListener {
		private List<String> mTitles = new ArrayList<String>();
		private ArrayList<UserDetailFragment> mItems = new ArrayList<UserDetailFragment>();

		public TabsAdapter(SherlockFragmentActivity sherlockFragmentActivity,
				List<String> titles) {
			super(sherlockFragmentActivity.getSupportFragmentManager());
			mTitles = titles;

			// Fragments are added in title order, so pages 0 to 3 carry "num" 1, 2, 4 and 3; page
			// position and list code differ.
			Bundle args = new Bundle();
			args.putInt("num", UserDetail.WANT);
			mItems.add(UserDetailWantFragment.createInstance(args));
			
			args = new Bundle();
			args.putInt("num", UserDetail.SEEN);
			mItems.add(UserDetailFragment.newInstance(args));
			
			args = new Bundle();
			args.putInt("num", UserDetail.FILMOTEKA);
			mItems.add(UserDetailDVDFragment.newDvdInstance(args));
			
			args = new Bundle();
			args.putInt("num", UserDetail.DVD);
			mItems.add(UserDetailDVDFragment.newDvdInstance(args));
		}

		public void searchInFragments(String src) {
			// Only the fragment on the visible page gets the query.
			int position = mViewPager.getCurrentItem();
			mItems.get(position).search(src);
		}
		public void refresh() {
			// Calls reset on all four fragments, not only the visible one.
			for (UserDetailFragment frag: mItems) {
				frag.reset();
			}
		}

		@Override
		public int getCount() {
			return mTitles.size();
		}

		@Override
		public Fragment getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public String getTitle(int position) {
			// Two spaces on each side of the title.
			return "  "+mTitles.get(position)+"  ";
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Refreshes the newly chosen list, then shows only that page's sort item.
			mItems.get(position).refresh();
			toggleSort(false);
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

	}

	public NotifyControl getNotifyControl() {
		return mNotifyControl;
	}
	
	@Override 
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		finish();
	}
	


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		getWindow().setFormat(PixelFormat.RGBA_8888);

		this.setContentView(R.layout.a_user);

		mActionBar = this.getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		// Handed out through getNotifyControl.
		mNotifyControl = new NotifyControl(this);
		
		mViewPager = (ViewPager) this.findViewById(R.id.pager);

		mTabsAdapter = new TabsAdapter(
				this,
				Arrays.asList(getResources().getString(R.string.user_tab_want),getResources().getString(R.string.user_tab_seen),
						getResources().getString(R.string.user_tab_library), 
						getResources().getString(R.string.user_tab_dvd)));
		mViewPager.setAdapter(mTabsAdapter);
		// A limit of 3 keeps all four pages in memory.
		mViewPager.setOffscreenPageLimit(3);

		mTabPageIndicator = (TabPageIndicator) findViewById(R.id.titles); 
		mTabPageIndicator.setViewPager(mViewPager);
		mTabPageIndicator.setOnPageChangeListener(mTabsAdapter);

	}

	private void toggleSort(boolean hide) {
		// Hides all three items first, so at most one is visible afterwards.
		for (MenuItem item: mShowSort) {
			item.setVisible(false);
		}
		// For example, on page 2 (library) with search collapsed, index 1, the film sort item, is
		// shown; while the search view is expanded no sort item shows.
		if (mViewPager.getCurrentItem() > 0 && !hide && !isSearchShown) {
			mShowSort.get(mViewPager.getCurrentItem()-1).setVisible(true);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.user_menu, menu);

		mShowSort = new ArrayList<MenuItem>();
		mShowSort.add(menu.findItem(R.id.user_sort_seen));
		mShowSort.add(menu.findItem(R.id.user_sort_film));
		mShowSort.add(menu.findItem(R.id.user_sort_dvd));
		
		toggleSort(false);
		
		
		MenuItem item = menu.findItem(R.id.user_search);
		// The search item's expanded view holds the voice button, the search button and the text
		// box.
		mSearchPanel = item.getActionView();
		item.setOnActionExpandListener(new OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// Expanding or collapsing search re-runs toggleSort so the sort item hides or
				// returns.
				isSearchShown = true;
				toggleSort(false);
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				isSearchShown = false;
				toggleSort(false);

				return true;
			}
		});
		mVoice = (ImageButton)	mSearchPanel.findViewById(R.id.voice_search);
		mSearch = (ImageButton)	mSearchPanel.findViewById(R.id.search);
		mSearchBox = (AutoCompleteTextView)	mSearchPanel.findViewById(R.id.search_text);

		
		mLastSearched = getLastSearched();
		// An empty item only attaches the loaded history to the text box; nothing is saved.
		refreshAdapter("");

		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		// When no installed activity handles speech recognition, the voice button is disabled and
		// hidden; otherwise it launches the recognizer.
		if (activities.size() == 0) {
			mVoice.setEnabled(false);
			mVoice.setVisibility(View.GONE);

		} else {
			mVoice.setOnClickListener(mVoiceClick);
		}
		mSearchBox.setOnEditorActionListener(mSearchEnter);
		mSearchBox.setOnTouchListener(mSearchBoxTouch);

		mSearch.setOnClickListener(mSearchClick);	
		
		// Maps each stored sort value back to its menu id, e.g. a seen sort of 3 is at index 3 and
		// checks R.id.seen3; the film menu uses mDVDList for its index too.
		menu.findItem(mSeenMenu.get(mSeenList.indexOf(Preferences.getSeenSort(this)))).setChecked(true);
		menu.findItem(mFilmMenu.get(mDVDList.indexOf(Preferences.getFilmSort(this)))).setChecked(true);
		menu.findItem(mDVDMenu.get(mDVDList.indexOf(Preferences.getDvdSort(this)))).setChecked(true);

		return true;
	}

	private OnClickListener mVoiceClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			startVoiceRecognitionActivity();
		}
	};

	private void startVoiceRecognitionActivity() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		// Free-form speech with a prompt string; the result returns under REQUEST_CODE.
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass()
				.getPackage().getName());
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
				getResources().getString(R.string.voice_dialog));
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

		startActivityForResult(intent, REQUEST_CODE);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!UserT.isLogged()) {
			// finish does not return, so the rest of the method still runs.
			finish();
		}
		Log.d("RESULT", "");
		if (requestCode == REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				ArrayList<String> matches = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				// Only the first recognized phrase is used: it fills the box and is searched as if
				// typed.
				if (matches.size() > 0) {
					mSearchBox.setText(matches.get(0));
					Search();

				}
			}
		} else if (requestCode == FilmDetail.CHANGE) {
			if (resultCode == RESULT_OK) {
				// Resets every list only when the film detail reports user_changed as true.
				if (data.hasExtra("user_changed")
						&& data.getExtras().getBoolean("user_changed", false)) {
					mTabsAdapter.refresh();
				}
			}
		}
		else if (requestCode == 0 && resultCode == RESULT_OK) {
			// Signed in again from the user_change item, maybe to another account.
			mTabsAdapter.refresh();
		}
		else if (requestCode == RELOG_CODE) {
			Log.d("RELOG_CODE", "");
			if (resultCode == RESULT_OK) {
				Log.d("RESULT_OK", "");
				if (mTabsAdapter != null) {
					mTabsAdapter.searchInFragments("");
				}
			}
			else {
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private ArrayList<String> getLastSearched() {
		SharedPreferences appSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this.getApplicationContext());
		Gson gson = new Gson();
		// With no saved history the default is twelve null entries, which the loop drops, so a
		// first run yields an empty list.
		String json = appSharedPrefs.getString(LAST_SEARCHED,
				gson.toJson(new String[12]));
		Type listType = new TypeToken<ArrayList<String>>() {
		}.getType();
		ArrayList<String> textList = gson.fromJson(json, listType);
		ArrayList<String> results = new ArrayList<String>();
		for (String txt : textList) {
			if (txt != null) {
				results.add(txt);
			}
		}

		return results;
	}

	/**
	 * Non-empty items move to the front of the history: with history [a, b, c], searching b gives
	 * [b, a, c]. Once the list grows past 10, the entry at index 10 is removed.
	 */
	private synchronized void refreshAdapter(String item) {
		if (mLastSearched != null) {
			if (!item.equals("")) {

				// Loops over a copy so removing matches does not disturb the iteration.
				ArrayList<String> old = new ArrayList<String>(mLastSearched);
				for (String oldItem : old) {
					if (oldItem.equals(item)) {
						mLastSearched.remove(oldItem);
					}
				}
				mLastSearched.add(0, item);
				if (mLastSearched.size() > 10) {
					mLastSearched.remove(10);
				}

				SharedPreferences appSharedPrefs = PreferenceManager
						.getDefaultSharedPreferences(this.getApplicationContext());
				SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
				Gson gson = new Gson();
				String json = gson.toJson(mLastSearched);
				prefsEditor.putString(LAST_SEARCHED, json);
				// commit writes the JSON synchronously before the adapter is replaced.
				prefsEditor.commit();
			}

			// A new adapter over the same list lets the dropdown show the updated order.
			mSearchBox.setAdapter(new ArrayAdapter<String>(this,
					R.layout.wisper_item, mLastSearched));
		}

	}

	// search
	private TextView.OnEditorActionListener mSearchEnter = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean consume = false;
			// Only the keyboard's search action is consumed; other actions return false and keep
			// their default handling.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				consume = true;
				Search();
			}
			return consume;
		}
	};

	

	private OnClickListener mSearchClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Search();

		}
	};

	private void Search() {
		String src = mSearchBox.getText().toString();
		// Empty text is ignored; otherwise the keyboard is hidden, the query is added to history
		// and sent to the current page.
		if (src.length() > 0) {

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchBox.getWindowToken(), 0);
			refreshAdapter(src);
			mTabsAdapter.searchInFragments(src);
		}
	}

	private OnTouchListener mSearchBoxTouch = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Touching an empty box opens the history dropdown; returning false lets the touch
			// still focus the box.
			if (((AutoCompleteTextView) v).getText().toString().length() == 0) {

				((AutoCompleteTextView) v).showDropDown();
			}
			return false;
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		Intent intent;
		int itemID = item.getItemId();
		// Sort items are recognized by membership in the id lists; the chosen value is saved and
		// the current text is searched again on the visible page so the new order applies.
		if (mSeenMenu.contains(itemID)) {
			item.setChecked(true);

			Preferences.setSeenSort(this, mSeenList.get(mSeenMenu.indexOf(itemID)));
			mTabsAdapter.searchInFragments(mSearchBox.getText().toString());
		}
		else if (mFilmMenu.contains(itemID)) {
			item.setChecked(true);

			Preferences.setFilmSort(this, mDVDList.get(mFilmMenu.indexOf(itemID)));
			mTabsAdapter.searchInFragments(mSearchBox.getText().toString());
		}
		else if (mDVDMenu.contains(itemID)) {
			item.setChecked(true);

			Preferences.setDvdSort(this, mDVDList.get(mDVDMenu.indexOf(itemID)));
			mTabsAdapter.searchInFragments(mSearchBox.getText().toString());
		}
		else {
			switch (itemID) {
			case android.R.id.home:
				intent = new Intent(this, Main.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				this.startActivity(intent);
				break;
			case R.id.main_settings:
				intent = new Intent(this, Preferences.class);
				intent.putExtra("active", 1);
				this.startActivity(intent);
				break;
			case R.id.user_change:
				// Opens login with "return" set to true under request code 0; an OK result resets
				// every list in onActivityResult.
				intent = new Intent(this, UserLogin.class);
				intent.putExtra("return", true);
				startActivityForResult(intent, 0);
				break;
			default:
				result = super.onOptionsItemSelected(item);

			}
		}

		return result;
	}

}
