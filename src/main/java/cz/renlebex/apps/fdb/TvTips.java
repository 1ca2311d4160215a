/*
 * Shows TV tips on three swipeable tabs whose titles are the today, tomorrow and later strings,
 * each tab a TvTipsFragment built once with its tab index. The inner TabsAdapter both supplies the
 * pages and listens for page changes, so choosing a tab calls refresh on that fragment. The
 * activity remembers two display preferences and, when it resumes after either has changed, flags
 * every fragment for reload and refreshes the visible one. The action bar's Up item returns to
 * Main and the settings item opens Preferences.
 */
package cz.renlebex.apps.fdb;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.viewpagerindicator.TabPageIndicator;
import com.viewpagerindicator.TitleProvider;

import cz.renlebex.apps.fdb.fragments.TvTipsFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TvTips extends FdbActivity {

	private ViewPager mViewPager;
	private TabsAdapter mTabsAdapter;

	private ActionBar mActionBar;

	/**
	 * Preference values as of creation or the last reload; onResume compares them with the current
	 * ones.
	 */
	private boolean mFilter;
	/**
	 * Five color resources, indexed 0 to 4.
	 */
	public static final int ratingColor[] = { R.color.rating_0,	R.color.rating_1, R.color.rating_2, R.color.rating_3, R.color.rating_4 };
	
	public int day;
	private boolean mHide;


	public class TabsAdapter extends FragmentPagerAdapter implements
			TitleProvider, OnPageChangeListener {
		private List<String> mTitles = new ArrayList<String>();
		/**
		 * Built once in the constructor; getItem returns these stored instances, and the reload
		 * and refresh calls act on this same list.
		 */
		private ArrayList<TvTipsFragment> mItems = new ArrayList<TvTipsFragment>();

		public TabsAdapter(SherlockFragmentActivity sherlockFragmentActivity,
				List<String> titles) {
			super(sherlockFragmentActivity.getSupportFragmentManager());
			mTitles = titles;

			for (int i = 0; i < mTitles.size(); i++) {
				Bundle args = new Bundle();
				// Tab index 0 to 2, in the same order as the titles.
				args.putInt("num", i);
				mItems.add(TvTipsFragment.newInstance(args));
			}
		}
		
		public void reloadFragments() {
			for (TvTipsFragment fragment: mItems) {
				fragment.setReload(true);
			}
			// Every fragment gets the reload flag, but only the current page is refreshed now; the
			// others are refreshed when onPageSelected runs for them.
			int position = mViewPager.getCurrentItem();
			mItems.get(position).refresh();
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
			return mTitles.get(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			mItems.get(position).refresh();

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		// A recreated activity closes itself instead of restoring its pages.
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		this.setContentView(R.layout.a_tip);

		mActionBar = this.getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);

		mViewPager = (ViewPager) this.findViewById(R.id.pager);
		
		mFilter = Preferences.filterTvTips(this);
		mHide = Preferences.hideTvTips(this);

		mTabsAdapter = new TabsAdapter(
				this,
				Arrays.asList(getResources().getString(R.string.tip_today),getResources().getString(R.string.tip_tomorrow),
						getResources().getString(R.string.tip_later)));
		mViewPager.setAdapter(mTabsAdapter);
		// A limit of 2 on each side keeps all three pages in memory, whichever one is shown.
		mViewPager.setOffscreenPageLimit(2);

		TabPageIndicator titleIndicator = (TabPageIndicator) findViewById(R.id.titles);
		titleIndicator.setViewPager(mViewPager);
		// Set on the indicator once it is bound to the pager, so the adapter's onPageSelected runs
		// when a tab is chosen.
		titleIndicator.setOnPageChangeListener(mTabsAdapter);


	}

	@Override
	protected void onResume() {
		// For example, if the filter was switched in settings, mFilter differs and the pages
		// reload; the stored values are then updated so the next resume does not reload again.
		if (mFilter != Preferences.filterTvTips(this) || mHide != Preferences.hideTvTips(this)) {
			mTabsAdapter.reloadFragments();
			mFilter = Preferences.filterTvTips(this);
			mHide = Preferences.hideTvTips(this);
		}
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.default_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		Intent intent;
		switch (item.getItemId()) {
		case android.R.id.home:
			intent = new Intent(this, Main.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(intent);
			break;
		case R.id.main_settings:
			intent = new Intent(this, Preferences.class);
			// Passes 1 under "active" to Preferences.
			intent.putExtra("active", 1);
			this.startActivity(intent);
			break;
		default:
			result = super.onOptionsItemSelected(item);

		}

		return result;
	}

}
