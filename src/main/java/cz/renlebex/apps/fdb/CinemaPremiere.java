/*
 * Shows cinema premieres as four swipeable tabs with a tab strip, a button that opens
 * favourite-cinema selection, and action bar navigation. The nested adapter builds one premiere
 * fragment per tab title up front and hands each one a "num" value from pageNums by position.
 * Selecting a page refreshes that page's fragment. onResume hides the favourite button once
 * CinemaT reports a favourite. If the button was still visible at that point, it marks every
 * fragment for reload and refreshes the one on screen.
 */
package cz.renlebex.apps.fdb;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.viewpagerindicator.TabPageIndicator;
import com.viewpagerindicator.TitleProvider;

import cz.renlebex.apps.fdb.api.CinemaT;
import cz.renlebex.apps.fdb.fragments.CinemaPremiereFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CinemaPremiere extends FdbActivity {

	private TabsAdapter mTabsAdapter;
	private ViewPager mViewPager;
	private Button mSetFavourite;
	private ActionBar mActionBar;
	
	// Value passed as "num" to the fragment of each tab, by tab position
	private static int[] pageNums = { 1, 0, 2, 3 };
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restoring from saved state closes the activity instead of rebuilding its pages.
		finish();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		setContentView(R.layout.a_tip);
		
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		// Title order fixes tab order: position 0 gets pageNums[0] = 1, position 1 gets 0,
		// position 2 gets 2 and position 3 gets 3.
		mTabsAdapter = new TabsAdapter(this, Arrays.asList(new String[]{getResources().getString(R.string.kino_button_last), 
				getResources().getString(R.string.kino_button_now), getResources().getString(R.string.kino_button_this),
				getResources().getString(R.string.kino_button_next)}));
		mViewPager.setAdapter(mTabsAdapter);
		// With four pages, a limit of three keeps every fragment attached whichever page is shown.
		mViewPager.setOffscreenPageLimit(3);
		
		TabPageIndicator titleIndicator = (TabPageIndicator)findViewById(R.id.titles);
		titleIndicator.setBackgroundResource(R.color.grad_premiere_dark);
		titleIndicator.setViewPager(mViewPager);
		// Opens on position 1, whose fragment was given num 0.
		mViewPager.setCurrentItem(1);
		// After setViewPager the indicator handles the pager's page changes, so the adapter is
		// chained through it. It is added after setCurrentItem(1), so that initial selection does
		// not trigger a refresh.
		titleIndicator.setOnPageChangeListener(mTabsAdapter);
		
		mSetFavourite = (Button) findViewById(R.id.set_favourite);
		mSetFavourite.setText(R.string.kino_favourite_button);
		mSetFavourite.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent detail = new Intent(CinemaPremiere.this,CinemaFavourite.class);
				startActivity(detail);
			}
		});
	}
	
	@Override
	protected void onResume() {
		// A visible button here means the favourite was just chosen (for example on return from
		// CinemaFavourite), so the pages must reload. If it was already hidden, nothing is
		// reloaded.
		if (CinemaT.isFavourite()) {
			if (mSetFavourite.getVisibility() == View.VISIBLE) {
				mSetFavourite.setVisibility(View.GONE);
				mTabsAdapter.reloadFragments();
			} else {
				mSetFavourite.setVisibility(View.GONE);
			}
		} else {
			mSetFavourite.setVisibility(View.VISIBLE);
		}
		super.onResume();
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
	     super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)  {
        getSupportMenuInflater().inflate(R.menu.default_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	// CLEAR_TOP returns to an existing Main instance and drops the activities above it.
	    	Intent intent = new Intent(this, Main.class);
		    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivity(intent);
	        break;
	    case R.id.main_settings: 
			Intent i = new Intent(CinemaPremiere.this, Preferences.class);
			// "active" = 1 is read by Preferences.
			i.putExtra("active", 1);
			startActivity(i);
			break;
		default :
			ret =  super.onOptionsItemSelected(item);
	    }
	    return ret;
	}
	
	/**
	 * Pager adapter holding one premiere fragment per tab; it also supplies
	 * the tab titles and refreshes the fragment of the selected page.
	 */
	public class TabsAdapter extends FragmentPagerAdapter implements TitleProvider , ViewPager.OnPageChangeListener {
		/**
		 * Replaced by the caller's list in the constructor; its size sets the page count.
		 */
		private List<String> mTitles = new ArrayList<String>();
		private ArrayList<CinemaPremiereFragment> mItems = new ArrayList<CinemaPremiereFragment>();
		
		/**
		 * The titles list must not be longer than pageNums (4), or the lookup throws. All
		 * fragments are created here and kept for the adapter's lifetime.
		 */
		public TabsAdapter(SherlockFragmentActivity activity, List<String> titles) {
			super(activity.getSupportFragmentManager());
			mTitles = titles; 
			
			for (int i=0; i< mTitles.size(); i++) {
				Bundle args = new Bundle();
				args.putInt("num", pageNums[i]);
				mItems.add(CinemaPremiereFragment.newInstance(args));
			}
		}
		
		/**
		 * Only the visible fragment refreshes now. The others keep the reload flag and refresh
		 * when onPageSelected reaches them.
		 */
		public void reloadFragments() {
			for (CinemaPremiereFragment fragment: mItems) {
				fragment.setReload(true);
			}
			// Refresh
			mItems.get(mViewPager.getCurrentItem()).refresh();
		}

		@Override
		public int getCount() {
			return mTitles.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the prebuilt instance, so the fragment at a position is always the one made
			// in the constructor.
			return mItems.get(position);
		}

		@Override
		public String getTitle(int position) {
			return mTitles.get(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Runs on every page change, including returns to a page that was already loaded.
			mItems.get(position).refresh();
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
	}
}
