/*
 * Shows one station's TV programme as a pager with one TvProgramFragment per day from ProgramT,
 * plus an action-bar drop-down for choosing the station. The intent supplies the station, the
 * starting day, and, when opened from a notification, the notification id, start hour, date and
 * time. processIntent reads these into fields that TabsAdapter then copies into each fragment's
 * arguments, so it has to run before the adapter is built. Stations load in StationGetTask, and
 * choosing one resets every page to that station. If the day changes while the screen is away,
 * onResume restarts the activity with the same station and tab.
 */
package cz.renlebex.apps.fdb;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Window;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.viewpagerindicator.TabPageIndicator;
import com.viewpagerindicator.TitleProvider;

import cz.renlebex.apps.fdb.adapters.StationAdapter;
import cz.renlebex.apps.fdb.api.Datum;
import cz.renlebex.apps.fdb.api.ProgramT;
import cz.renlebex.apps.fdb.api.Station;
import cz.renlebex.apps.fdb.api.StationT;
import cz.renlebex.apps.fdb.data.NotifyControl;
import cz.renlebex.apps.fdb.fragments.TvProgramFragment;
import cz.renlebex.apps.fdb.utils.AnalyticsHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TvProgram extends FdbActivity implements ActionBar.OnNavigationListener
{	
	//Tab indicator
	private TabsAdapter mTabsAdapter;
	private ViewPager mViewPager;
    private ActionBar mActionBar;
    //Settings
    public static final String FAV = "favourite";
    
    //Initial Station
    private int station_id;
    /**
     * Intent extra carrying the station id; when the extra is missing, processIntent uses 0.
     */
    public final static String ID = "station_id";
    /**
     * Intent extra carrying the index of the day tab to open; it defaults to 3.
     */
    protected final static String DAY = "program_day";
    
    //Local variables
    public ArrayList<Station> mStations;
    private StationAdapter mStationAdapter;
	private ArrayList<Datum> mDatums;
    private NotifyControl mNotifyControl;
    //Delivered data for intent
	private int notify_program_id;
	private String mNotify;
	private String mSince;
	//Time entities
	private int mSelection = 3;
	/**
	 * Date the activity was created, in yyyy-MM-dd form; onResume compares it with today's date.
	 */
	private String mCreated;
    
    //Action bar
    public final static int ID_ADD = 1;
    public final static int ID_DEL = 2;
    public final static int ID_CAL = 3;
	
    /**
     * Finishing here drops any restored screen instead of rebuilding it from saved state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    //Restored state is not used; close the activity instead
	    finish();
    }
	
    /** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        
		//Main layout of android
		setContentView(R.layout.a_tip);

		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
		// Must use the same pattern as the check in onResume, or every resume would look like a
		// new day.
		mCreated = fmt.format(new Date()); //today's date
		
		//We take the selected day from the intent
		mSelection = getIntent().getIntExtra(DAY, 3);

		//Create actionbar
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		
		//Get the days
		mDatums = ProgramT.getDatumList();
        // Created once per activity and exposed through getNotifyControl.
        mNotifyControl = new NotifyControl(this);
        // Assigned before processIntent, which may use it to cancel a notification.
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        
        // Runs after mDatums is loaded, because a notify_date can only be matched against that
        // list. A date that matches overrides the DAY extra read above.
        processIntent(getIntent());

		
		mViewPager = (ViewPager) findViewById(R.id.pager);
		
	    setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);
        //Start with something fake, but still on the beginning
	    mStations = new ArrayList<Station>();
	    // A placeholder empty adapter and an empty Station keep the action bar and pager valid
	    // until StationGetTask delivers the real list.
	    mStationAdapter = new StationAdapter(this, R.layout.station_item, mStations);
	    mActionBar.setListNavigationCallbacks(mStationAdapter, this);
	    // Built after processIntent so that mNotify and mSince reach every fragment's arguments.
	    mTabsAdapter = new TabsAdapter(this, new Station(), mDatums);

		//Prepare view pager with custom TabsAdapter
		mViewPager.setOffscreenPageLimit(1);
		mViewPager.setAdapter(mTabsAdapter);

		//Create indication which tab are we
        final TabPageIndicator titleIndicator = (TabPageIndicator)findViewById(R.id.titles);
        titleIndicator.setBackgroundResource(R.color.grad_program_dark);
        titleIndicator.setViewPager(mViewPager);
        titleIndicator.setOnPageChangeListener(mTabsAdapter);
        mViewPager.setCurrentItem(mSelection);
        //Load favourite stations and append them
        new StationGetTask().execute();
	}

    private NotificationManager mNotificationManager;
    
    /**
     * When the date has moved on, starts a fresh TvProgram with the current tab index and station
     * and finishes this one. The new instance rebuilds its day list for the new date.
     */
    protected void onResume()
    {
		// Check if the date has changed
		if (!mCreated.equals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()))) {
			//intent
			Intent intent = new Intent(TvProgram.this, TvProgram.class);
			intent.putExtra(DAY, mSelection);
			intent.putExtra(TvProgram.ID, station_id);
            startActivity(intent);
			finish();
		}
		super.onResume();
    }

    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
    	// The index comes from the adapter built on mStations, so it points into that same list.
    	Station item = mStations.get(itemPosition);
    	// Kept for the restart after midnight, like the tab in onPageSelected.
    	if (item != null) station_id = item.id;
    	// Reports the chosen station's name and id to AnalyticsHelper.
    	if (item != null) AnalyticsHelper.postToStatistics(this,
				AnalyticsHelper.CAT_TV,
				AnalyticsHelper.ACTION_STATION,
				item.name,
				(long)item.id);
    	//Reset pager will change program
    	mTabsAdapter.resetPager(item);
    	return true;
    }

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * A new intent for the running activity reuses the loaded station list. It jumps to tab 3
	 * rather than to mSelection.
	 */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		processIntent(intent);
		//Change the current item in pager
		int position = mStationAdapter.getStationPosition(station_id);
		mViewPager.setCurrentItem(3);
		// If the requested station is already selected, the pager is reset directly. Otherwise the
		// navigation item is selected, but only for a station id above 0, and
		// onNavigationItemSelected then performs the reset.
		if (position == mActionBar.getSelectedNavigationIndex()) {
			mTabsAdapter.resetPager(mStations.get(position));
		} else if (station_id > 0) mActionBar.setSelectedNavigationItem(position);
	}


	private void processIntent(Intent intent){
			//Delete notification ID if it is there
			notify_program_id = intent.getIntExtra("notify_id", -1);
			// -1 means no notification id was passed, so there is nothing to cancel.
			if (notify_program_id > -1) mNotificationManager.cancel(notify_program_id);
			// Overwrites station_id even when the extra is missing, in which case it becomes 0.
			station_id = intent.getIntExtra(ID, 0);

			//Control the since time - > may be passed
		    int sinceTime = intent.getIntExtra("since_time", -1);
	    	// A start hour of 0 becomes "00:00", and any other positive hour h becomes "h:00"
	    	// without a leading zero, so 9 becomes "9:00". With no extra (-1), mSince keeps its
	    	// previous value.
	    	if (sinceTime == 0) mSince = "00:00";
	    	else if (sinceTime > 0) mSince = sinceTime+":00";

	    	//Hlavni cast, mame tady definovany datum
	    	String date = intent.getStringExtra("notify_date");
	    	// The date arrives as dd.MM.yyyy and is converted to yyyy-MM-dd so that it can be
	    	// compared with each Datum's queryDate.
	    	if ((date != null) && (mDatums != null)) {
		        try {
		        	//Up to US date
		        	SimpleDateFormat cz_fmt = new SimpleDateFormat("dd.MM.yyyy");
		            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
		            date = fmt.format(cz_fmt.parse(date));
		            int i = 0;
		            // When no day matches, mSelection keeps its previous value.
		            for (Datum d : mDatums){
		            	if (d.queryDate.equals(date)) {
		            		mSelection = i;
		            		break;
		            	}
		            	i++;
		            }
					// notify_time is read only if the date parsed. After a ParseException both
					// mNotify and mSelection stay as they were.
					mNotify = intent.getStringExtra("notify_time");
		        } catch (ParseException e) {
		            e.printStackTrace();
		        }	    		
	    	}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.default_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    //Once home
	    case android.R.id.home:
	        Intent intent = new Intent(this, Main.class);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
	        break;
	    //Settings
    	case R.id.main_settings:
	        Intent sett = new Intent(this, Preferences.class);
	        sett.putExtra("active", 1);
	        startActivity(sett);
    		break;
	    //Other
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	    return true;
	}

	
    private class StationGetTask extends AsyncTask<String, Void, ArrayList<Station>> {
    	protected void onPreExecute() {
    		TvProgram.this.setSupportProgressBarIndeterminateVisibility(Boolean.TRUE);
    	}
    	
    	protected ArrayList<Station> doInBackground(String... args) {
    		// Loads the favourite-sorted station list off the main thread.
    		return StationT.getFavouriteSortedStations(82);
    	}

	    protected void onPostExecute(ArrayList<Station> items) {
	    	TvProgram.this.setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);
    		// Replaces the placeholder list and adapter, so later position lookups use the real
    		// stations.
    		mStations = items;
    		mStationAdapter = new StationAdapter(TvProgram.this, R.layout.station_item, mStations);
    	    mActionBar.setListNavigationCallbacks(mStationAdapter, TvProgram.this);
			// Finds where the requested station_id sits in the new list, then gives that station
			// to the pager and selects it in the drop-down.
			int position = mStationAdapter.getStationPosition(station_id);
			//Manually set the station of the pager
			mTabsAdapter.setStation(mStations.get(position));
			mActionBar.setSelectedNavigationItem(position);
    	}
    }

    /**
     * Gives access to the NotifyControl created in onCreate.
     */
    public NotifyControl getNotifyControl() {
    	return mNotifyControl;
    }

	/**
	 * Builds one fragment per day up front and serves them by index. It also tracks page changes
	 * so that the selected page and its neighbours hold the current station's programme.
	 */
	public class TabsAdapter extends FragmentPagerAdapter implements TitleProvider, ViewPager.OnPageChangeListener
	{
		private TvProgramFragment[] mItems;
		private Station mStation;
		private ArrayList<Datum> mTitles = new ArrayList<Datum>();
		private final Gson gson = new Gson();
		
		/**
		 * Each fragment gets the station as Gson JSON, its day's query date, and the notification
		 * time and start time taken from processIntent.
		 */
		public TabsAdapter(SherlockFragmentActivity fa, Station station, ArrayList<Datum> days) {
			super(fa.getSupportFragmentManager());
			mTitles = days;
			mItems = new TvProgramFragment[mTitles.size()];
        	mStation = station;
			for (int i = 0; i < mTitles.size(); i++) {
				Bundle args = new Bundle();
				args.putString("station",gson.toJson(mStation));
				args.putString("query_date",mTitles.get(i).queryDate);
				args.putString("notify_time",mNotify);
				args.putString("since_time",mSince);
				mItems[i] = TvProgramFragment.newInstance(args);
			}
		}
		
		public void resetPager(Station stat) {
			// Every fragment gets the new station, including those already built. Only the current
			// page is refreshed and its two neighbours are preloaded.
			for (int i = 0; i < mTitles.size(); i++) mItems[i].mChoosedStation = stat;
	        mStation = stat;
	        //Refresh the current page and preload its neighbours
	        int position = mViewPager.getCurrentItem();
	        mItems[mViewPager.getCurrentItem()].refreshProgram(notify_program_id);
	        if (position + 1 < mTitles.size()) mItems[position + 1].preloadProgram(notify_program_id);
	        if (position - 1 >= 0) mItems[position - 1].preloadProgram(notify_program_id);
	        //And lets state that the adapter has changed the contents
	        notifyDataSetChanged();
		}
		
		public void setStation(Station st) {
			mStation = st;
		}
		
		@Override
		public int getCount(){
			return mTitles.size();
		}

		@Override
		public Fragment getItem(int position){
			return mItems[position];
		}

		@Override
		public String getTitle(int position) {
			return mTitles.get(position).name;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Stores the tab so that the restart in onResume reopens the same day.
			mSelection = position;
			//Refresh the current page and preload its neighbours
			mItems[position].refreshProgram(notify_program_id);
			// The bounds checks skip the missing neighbour on the first and last tabs.
			if (position + 1 < mTitles.size()) mItems[position + 1].preloadProgram(notify_program_id);
			if (position - 1 >= 0) mItems[position - 1].preloadProgram(notify_program_id);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}
}
