/*
 * Shows what is on TV now and in two-hour slots from 6:00 to 0:00 as swipeable tabs, each a
 * TvRunNowFragment given an hour, plus an extra "Nyní" tab placed after the slot that has already
 * started. onCreate finds that place with getNowPosition, inserts it into the hour and title lists
 * at the same index, and hands both to TabsAdapter, which builds every fragment up front.
 * Selecting a page refreshes that fragment's programme. onResume hides the favourite button once
 * StationT reports a favourite, and reloads the fragments when that has just changed. The menu
 * opens settings, switches to the timeline starting at the current tab's hour, or returns to Main.
 */
package cz.renlebex.apps.fdb;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.viewpagerindicator.TabPageIndicator;
import com.viewpagerindicator.TitleProvider;

import cz.renlebex.apps.fdb.api.StationT;
import cz.renlebex.apps.fdb.fragments.TvRunNowFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class TvRunNow extends FdbActivity {

	public static final String RUN_STATE = "run_state";

	public static final String SINCE_TIME = "since_time";

	public static final String FAV = "favourite";

	/**
	 * Slot start hours with a 0 at each end; getNowPosition reads only indexes 1 to 9.
	 */
	private static int[] time = { 0, 6, 8, 10, 12, 14, 16, 18, 20, 22, 0 };

	/**
	 * Hour for each tab, in tab order; the now tab holds -1, and this value is what the timeline
	 * menu item passes on.
	 */
	private ArrayList<Integer> mHours;

	private ViewPager mViewPager;

	private TabsAdapter mTabsAdapter;

	private ActionBar mActionBar;

	private int mNow;

	/**
	 * Restored state is not used; the activity closes instead.
	 */
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		finish();
	}

	private Button mSetFavourite;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		setContentView(R.layout.a_tip);
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mNow = getNowPosition();
		mHours = new ArrayList<Integer>(Arrays.asList(new Integer[] { 6, 8, 10,
				12, 14, 16, 18, 20, 22, 0 }));
		// Both lists take the insert at the same index so hours and titles stay aligned. At 14:30
		// mNow is 5, so -1 lands after 14 and "Nyní" sits between 14:00 and 16:00; before 6:00 it
		// becomes the first tab.
		mHours.add(mNow, -1);
		ArrayList<String> titles = new ArrayList<String>(Arrays.asList(new String[] {
				"6:00", "8:00", "10:00", "12:00", "14:00", "16:00", "18:00",
				"20:00", "22:00", "0:00" }));
		titles.add(mNow, "Nyní");

		mTabsAdapter = new TabsAdapter(this, mHours, titles);

		mViewPager.setAdapter(mTabsAdapter);

		// With 11 tabs, a limit of 10 on each side keeps every fragment attached wherever the
		// pager stands.
		mViewPager.setOffscreenPageLimit(10);

		TabPageIndicator titleIndicator = (TabPageIndicator) findViewById(R.id.titles);

		titleIndicator.setBackgroundResource(R.color.grad_runnow_dark);

		titleIndicator.setViewPager(mViewPager);

		mViewPager.setCurrentItem(mNow);

		// Page changes reach the adapter through the indicator, which is bound to the pager above.
		titleIndicator.setOnPageChangeListener(mTabsAdapter);

		mSetFavourite = (Button) findViewById(R.id.set_favourite);

		mSetFavourite.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent detail = new Intent(TvRunNow.this, TvFavourite.class);
				TvRunNow.this.startActivity(detail);
			}

		});
	}

	/**
	 * Index of the last time slot that has already started, 0 before 6:00.
	 */
	private int getNowPosition() {
		SimpleDateFormat sdf = new SimpleDateFormat("HH.mm");
		// "HH.mm" parses as a decimal, so 14:30 becomes 14.3; against the whole-hour slot starts
		// only the hour part decides.
		double hour = Double.parseDouble(sdf.format(new Date()));
		int now = 0;
		if (hour < 6)
			return 0;
		// Indexes run 1..9, covering 6 to 22 and skipping the zeros at both ends. The result is
		// one past that hour's index in mHours: at 14:30 it returns 5, and mHours[4] is 14.
		for (int i = 1; i < time.length - 1; i++) {
			if (time[i] <= hour)
				now = i;
		}
		return now;
	}

	public class TabsAdapter extends FragmentPagerAdapter implements
			TitleProvider, OnPageChangeListener {
		private ArrayList<String> mTitles = new ArrayList<String>();

		private ArrayList<TvRunNowFragment> mItems = new ArrayList<TvRunNowFragment>();

		/**
		 * hours and titles must be the same length and in the same order. All fragments are built
		 * here and getItem only hands them out.
		 */
		public TabsAdapter(SherlockFragmentActivity activity,
				ArrayList<Integer> hours, ArrayList<String> titles) {
			super(activity.getSupportFragmentManager());
			mTitles = titles;
			for (int i = 0; i < mTitles.size(); i++) {
				Bundle args = new Bundle();
				args.putInt("num", hours.get(i));
				mItems.add(TvRunNowFragment.newInstance(args));
			}
		}

		/**
		 * Flags every fragment for reload but refreshes only the visible one now; the others
		 * refresh through onPageSelected when the user reaches them.
		 */
		public void reloadFragments() {
			for (TvRunNowFragment frag : mItems) {
				frag.setReload(true);
			}
			// getCurrentItem indexes mItems directly because pager positions and list order are
			// the same.
			mItems.get(mViewPager.getCurrentItem()).refreshProgram();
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
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			mItems.get(position).refreshProgram();
		}

	}

	protected void onResume() {
		// A visible button together with a favourite now set means the favourite was chosen since
		// the last resume, so the loaded programmes are reloaded; later resumes only keep the
		// button hidden.
		if (StationT.isFavourite() && mSetFavourite.getVisibility() == View.VISIBLE) {
			mSetFavourite.setVisibility(View.GONE);
			mTabsAdapter.reloadFragments();
		} else if (StationT.isFavourite()) {
			mSetFavourite.setVisibility(View.GONE);
		} else {
			mSetFavourite.setVisibility(View.VISIBLE);
		}
		super.onResume();
	}

	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.tv_run, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.main_settings:
			Intent i = new Intent(this, Preferences.class);
			i.putExtra("active", 1);
			startActivity(i);
			return true;
		case R.id.tv_timeline:
			Preferences.setRunType(this, Preferences.RUN_TYPE_TIMELINE);
			i = new Intent(this, TvTimeline.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Sends the hour of the current tab, which is -1 on the now tab.
			i.putExtra(SINCE_TIME, mHours.get(mViewPager.getCurrentItem()));
			startActivity(i);
			// The timeline replaces this screen instead of sitting above it.
			finish();
			return true;
		case android.R.id.home:
			i = new Intent(this, Main.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}
}
