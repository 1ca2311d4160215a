/*
 * Shows a pager with one tab per date from ProgramT, each a FavouritePremiereFragment for that
 * date. All tabs are built and kept alive at once. While no favourite cinema is set, a button that
 * leads to CinemaFavourite is shown. onResume watches for the change from "no favourites" to "has
 * favourites" and then flags every page for reload. Selecting a page refreshes it.
 */
package cz.renlebex.apps.fdb;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.viewpagerindicator.TabPageIndicator;
import com.viewpagerindicator.TitleProvider;

import cz.renlebex.apps.fdb.api.CinemaT;
import cz.renlebex.apps.fdb.api.Datum;
import cz.renlebex.apps.fdb.api.ProgramT;
import cz.renlebex.apps.fdb.fragments.FavouritePremiereFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Day programme of the favourite cinemas: one tab per day (today and the next six days), each a
 * FavouritePremiereFragment for that date.
 */
public class CinemaPersonal extends FdbActivity {

	private TabsAdapter mTabsAdapter;
	private ViewPager mViewPager;
	private Button mSetFavourite;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Like CinemaPremiere: the tabs are built up front, so a restored instance closes instead.
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Asks for a 32-bit window surface with dithering, for the gradient tab background.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		setContentView(R.layout.a_tip);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mTabsAdapter = new TabsAdapter(this, new ProgramT().getCinemaDatumList());
		mViewPager.setAdapter(mTabsAdapter);
		// Every page stays alive: setReload needs each fragment's view.
		mViewPager.setOffscreenPageLimit(mTabsAdapter.getCount() - 1);

		TabPageIndicator titleIndicator = (TabPageIndicator) findViewById(R.id.titles);
		titleIndicator.setBackgroundResource(R.color.grad_premiere_dark);
		titleIndicator.setViewPager(mViewPager);
		// The listener goes to the indicator rather than the pager, because setViewPager makes the
		// indicator the pager's own listener and it passes page changes on.
		titleIndicator.setOnPageChangeListener(mTabsAdapter);

		mSetFavourite = (Button) findViewById(R.id.set_favourite);
		// Starts hidden, so the first onResume never reloads pages whose views do not exist yet.
		mSetFavourite.setVisibility(View.GONE);
		mSetFavourite.setText(R.string.kino_favourite_button);
		mSetFavourite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CinemaPersonal.this, CinemaFavourite.class));
			}
		});
	}

	@Override
	protected void onResume() {
		// Reloads only on the change from "no favourites" (button shown) to "has favourites".
		if (CinemaT.isFavourite()) {
			// The button being visible means the last check found no favourites. This is the only
			// state kept between resumes, which is why onCreate starts it hidden.
			if (mSetFavourite.getVisibility() == View.VISIBLE) {
				mSetFavourite.setVisibility(View.GONE);
				mTabsAdapter.reloadFragments();
			}
		} else {
			mSetFavourite.setVisibility(View.VISIBLE);
		}
		// super runs after the check, so the reload is requested before the fragments resume.
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.default_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case android.R.id.home:
			intent = new Intent(this, Main.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		case R.id.main_settings:
			intent = new Intent(this, Preferences.class);
			intent.putExtra("active", 1);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * One FavouritePremiereFragment per day, built up front; titles are the day names. The
	 * selected page refreshes (only today's page loads by itself).
	 */
	public class TabsAdapter extends FragmentPagerAdapter implements TitleProvider, ViewPager.OnPageChangeListener {
		private List<Datum> mDays;
		private ArrayList<FavouritePremiereFragment> mItems = new ArrayList<FavouritePremiereFragment>();

		/**
		 * Fragments are created eagerly, each with its day's queryDate as the "date" argument, so
		 * mItems always has one entry per day in the same order.
		 */
		public TabsAdapter(SherlockFragmentActivity activity, List<Datum> days) {
			super(activity.getSupportFragmentManager());
			mDays = days;
			for (Datum day : mDays) {
				Bundle args = new Bundle();
				args.putString("date", day.queryDate);
				mItems.add(FavouritePremiereFragment.newInstance(args));
			}
		}

		/** Flags every page for reload; only the current one refreshes now. */
		public void reloadFragments() {
			for (FavouritePremiereFragment fragment : mItems) {
				fragment.setReload(true, R.string.kino_personal_no_data);
			}
			// Only the visible page refreshes now; the others wait for onPageSelected.
			mItems.get(mViewPager.getCurrentItem()).refresh();
		}

		@Override
		public int getCount() {
			return mDays.size();
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only when no fragment for the position is already in
			// the manager, so the prebuilt instance is the one shown.
			return mItems.get(position);
		}

		@Override
		public String getTitle(int position) {
			return mDays.get(position).name;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Runs on every selection, so returning to a tab refreshes it again.
			mItems.get(position).refresh();
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}
}
