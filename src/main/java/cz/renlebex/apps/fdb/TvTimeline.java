/*
 * Shows a horizontal TV schedule for the user's favourite stations. It has a fixed column of
 * station icons, a header of hour labels, and one row of program blocks per station. Choosing a
 * day in the action bar's list navigation starts a ProgramGetTask. That task fetches programs in
 * the background, then loadProgram rebuilds the rows and onPostExecute places the "now" marker and
 * scrolls to it. Every horizontal position uses (minutes + yesterdayOffset) * mScale, so the grid
 * begins one hour before midnight. Scrolling the program area is mirrored onto the time header,
 * and onResume rechecks timeline preferences to decide whether to reload.
 */
package cz.renlebex.apps.fdb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import cz.renlebex.apps.fdb.adapters.ColorListAdapter;
import cz.renlebex.apps.fdb.adapters.DatumAdapter;
import cz.renlebex.apps.fdb.api.Datum;
import cz.renlebex.apps.fdb.api.MultiProgramT;
import cz.renlebex.apps.fdb.api.Program;
import cz.renlebex.apps.fdb.api.Station;
import cz.renlebex.apps.fdb.api.StationT;
import cz.renlebex.apps.fdb.api.XMLRetriever;
import cz.renlebex.apps.fdb.data.NotifyControl;
import cz.renlebex.apps.fdb.utils.Animations;
import cz.renlebex.apps.fdb.utils.UrlImageStationHelper;
import cz.renlebex.apps.fdb.views.ErrorView;
import cz.renlebex.apps.fdb.views.HorizontalScrollViewListener;
import cz.renlebex.apps.fdb.views.LockableHorizontalScrollView;
import cz.renlebex.apps.fdb.views.ObservableHorizontalScrollView;
import cz.renlebex.apps.fdb.views.PopUpDialog;
import cz.renlebex.apps.fdb.views.TimelineView;
import cz.renlebex.apps.fdb.widgets.TvTipWidgetProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;

public class TvTimeline extends FdbActivity implements HorizontalScrollViewListener, ActionBar.OnNavigationListener {
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// A restored timeline is not reused; the activity simply closes
		this.finish();
	}
	
	/**
	 * Static and set in onCreate from dimension resources, so they hold pixel sizes for the
	 * current screen. Every row and icon uses mItemHeight as its height.
	 */
	public static int mItemHeight;
	public static int mLeftPadding;
	
	private ProgramGetTask mGetTask;
	/**
	 * 30 minutes in milliseconds (1,800,000). onResume refetches today's schedule once the last
	 * load is older than this.
	 */
	private static long REFRESH_TRESHOLD = 30 * 60 * 1000;
	/**
	 * Set at creation and again whenever a ProgramGetTask finishes.
	 */
	private long mLastRefresh = 0;
	/**
	 * Hour from the "since_time" extra, or -1 for none. It is used once, by the first load of
	 * today, and then reset to -1.
	 */
	private int mSlideTo;
	/**
	 * Non-zero when the activity is started with an "appWidgetId" extra. The first load that has
	 * data updates that widget and resets this to 0, so the update happens once.
	 */
	private int mAppWidgetId = 0;
	
	/**
	 * Preference scale values 2 to 6 map to indices 0 to 4 here and in mScaleMenu, which lists the
	 * matching menu ids in the same order.
	 */
	public static int mScaleList[] = {R.dimen.timeline_scale2, R.dimen.timeline_scale3, R.dimen.timeline_scale4, R.dimen.timeline_scale5, R.dimen.timeline_scale6};
	public static ArrayList<Integer> mScaleMenu = new ArrayList<Integer>(Arrays.asList(R.id.scale2, R.id.scale3, R.id.scale4, R.id.scale5, R.id.scale6));
	/**
	 * Minutes of the previous day shown before midnight. This matches the first hour label that
	 * prepareTime builds, and every x position adds it.
	 */
	public static final int yesterdayOffset = 60;
	private boolean mNoColor;
	private int mDefaultColor;
	private boolean mShowRating;
	/**
	 * Pixel width of one minute on the grid.
	 */
	public static int mScale;
	
	/**
	 * The code treats list index 3 as today: onCreate selects it first, and loadProgram compares
	 * other dates against this value.
	 */
	private String mToday;
	
    private ActionBar mActionBar;
    
    private LockableHorizontalScrollView mTimesScrollView;
    private ObservableHorizontalScrollView mProgramScrollView;
    
    private LayoutInflater mInflater;
    
    private LinearLayout mIcons;
    private LinearLayout mProgramLayout;
    private TextView mNow;
    
    private ErrorView mError;
    private LinearLayout mTimes;
    private View mLoad;
    private ProgressBar mLoadProgress;
    private TextView mLoadText;
    
    private PopUpDialog mPopUp;
    
    private NotifyControl mNotifyControl;
    
    private MultiProgramT mMultiProgramT;
    
    private ArrayList<Datum> mDatums;
    private ArrayList<Station> mStations;
    /**
     * Reused by loadProgram to hold the program list of the station currently being laid out.
     */
    private ArrayList<Program> programs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAppWidgetId = getIntent().getIntExtra("appWidgetId", 0);
		mSlideTo = getIntent().getIntExtra("since_time", -1);
		
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.a_timeline);

		// Example: a stored scale of 4 selects mScaleList[2], timeline_scale4.
		mScale = (int) getResources().getDimension(mScaleList[Preferences.getTimelineScale(this) - 2]);
		mItemHeight = (int) getResources().getDimension(R.dimen.timeline_item_height);
		mLeftPadding = (int) getResources().getDimension(R.dimen.timeline_padding_left);
		
		mNoColor = Preferences.timelineNoColor(this);
		mDefaultColor = Preferences.timelineDefaultColor(this);
		mShowRating = Preferences.timelineRating(this);

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        mDatums = MultiProgramT.getDatumList();
        mNotifyControl = new NotifyControl(this);
        
        // Must be set before item 3 is selected below, because that selection starts the first
        // load, which compares against mToday.
        mToday = mDatums.get(3).queryDate;
		
		DatumAdapter datum = new DatumAdapter(this, mDatums);
		datum.setDropDownViewResource(R.layout.town_item);
		mActionBar.setListNavigationCallbacks(datum, this);
		
		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		
		mTimesScrollView = (LockableHorizontalScrollView) findViewById(R.id.times_scrollview);
		// The hour header cannot be scrolled by the user; onScrollChanged moves it to follow the
		// program area.
		mTimesScrollView.setScrollingEnabled(false);
		mProgramScrollView = (ObservableHorizontalScrollView) findViewById(R.id.program_scrollview);
		mProgramScrollView.setScrollViewListener(this);
		
		mProgramLayout = (LinearLayout) findViewById(R.id.program_layout);
		
		mError = (ErrorView) findViewById(R.id.error);
		mError.setNoData(R.string.multiprogram_no_data);
		// Tapping the error view retries the fetch for whichever day is currently selected.
		mError.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				mGetTask = new ProgramGetTask(StationT.getFavouriteIds(), mDatums.get(mActionBar.getSelectedNavigationIndex()).queryDate);
				mGetTask.execute();
				
			}
		});
		
		mLoad = findViewById(R.id.back);
		// The loading overlay stays visible from the start until the first task finishes.
		mLoad.setVisibility(View.VISIBLE);
		mLoadText = (TextView) findViewById(R.id.text);
		mLoadProgress = (ProgressBar) findViewById(R.id.state);
		
		mIcons = (LinearLayout) findViewById(R.id.station_icons);
		mTimes = (LinearLayout) findViewById(R.id.times);
		mNow = (TextView) findViewById(R.id.now);
			
		// Fixed for the activity's life. Icons and program rows both iterate this list in the same
		// order, which keeps each row beside its icon.
		mStations = StationT.getSavedFavouriteArrayList();
		
		mMultiProgramT = new MultiProgramT();
		
		// Both helpers need mScale, mItemHeight, mInflater and mStations, all set above.
		prepareTime();
		loadIcons();
		
		mPopUp = new PopUpDialog(this, mInflater.inflate(R.layout.a_program_item, null), mNotifyControl);

		mLastRefresh = System.currentTimeMillis();
		// Selecting item 3 calls onNavigationItemSelected, which starts the first fetch.
		mActionBar.setSelectedNavigationItem(3);
	}
	
	@Override
	protected void onResume() {
		// A changed colour, default-colour or rating preference, for example from the settings
		// screen, reloads the selected day so the rows redraw with the new values.
		if (mNoColor != Preferences.timelineNoColor(this) || (mDefaultColor != Preferences.timelineDefaultColor(this)) || mShowRating != Preferences.timelineRating(this)) {
			mNoColor = Preferences.timelineNoColor(this);
			mDefaultColor = Preferences.timelineDefaultColor(this);
			mShowRating = Preferences.timelineRating(this);
			mGetTask = new ProgramGetTask(StationT.getFavouriteIds(), mDatums.get(mActionBar.getSelectedNavigationIndex()).queryDate);
			mGetTask.execute();
		} else {
			// Only today, index 3, is refreshed or repositioned on resume.
			if (mActionBar.getSelectedNavigationIndex() == 3) {
				// Example: last refresh at 10:00 gives a threshold of 10:30, so resuming at 10:31
				// reloads.
				if (mLastRefresh + REFRESH_TRESHOLD < System.currentTimeMillis()) {
					Log.i("COTO", "" + (mLastRefresh + REFRESH_TRESHOLD)+ " vs " + System.currentTimeMillis());
					mGetTask = new ProgramGetTask(StationT.getFavouriteIds(), mDatums.get(mActionBar.getSelectedNavigationIndex()).queryDate);
					mGetTask.execute();
				} else {
					// Otherwise the marker is only moved. At 14:30, minutes is 870, so its left
					// margin is 930 * mScale + mLeftPadding.
					int minutes = 0;
					Calendar cal = Calendar.getInstance();
					minutes += cal.get(Calendar.HOUR_OF_DAY) * 60;
					minutes += cal.get(Calendar.MINUTE);
					
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mNow.getLayoutParams();
					params.setMargins(((minutes + yesterdayOffset) * mScale + mLeftPadding), 0, 0, 0);
					// On API 10 and below the marker's height is set explicitly to span all
					// station rows.
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) params.height = mItemHeight * mStations.size();
					mNow.setLayoutParams(params);
					// Example with mScale 2 and mLeftPadding 40: shift = 930 * 2 - 40 = 1820.
					int shift = (minutes + yesterdayOffset) * mScale - mLeftPadding;
					mProgramScrollView.scrollToWithGuarantees(shift, 0);
				}
			}
		}
		super.onResume();
	}

	/**
	 * Builds 37 hour labels, each 60 * mScale wide, so each label covers one hour of the grid. It
	 * is called again after a scale change, hence the removeAllViews.
	 */
	private void prepareTime() {
		mTimes.removeAllViews();
		TextView item;
		int pad = (int) getResources().getDimension(R.dimen.timeline_item_padding);
		for (int i = -1; i < 36; i++) {
			item = new TextView(this);
			// Indices 24 to 35 wrap to the next morning, for example i = 27 shows 03:00; i = -1
			// shows the "day before" text.
			int hour = (i > 23) ? i - 24 : i;
			if (hour == -1) item.setText(R.string.timeline_day_before);
			else item.setText((hour < 10) ? "0" + hour + ":00" : hour + ":00");
			item.setTextAppearance(this, R.style.timeline_item);
			item.setBackgroundResource(R.drawable.timeline_time);
			item.setPadding(pad, 0, 0, 0);
			mTimes.addView(item, new ViewGroup.LayoutParams(60 * mScale, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		
	}
	/**
	 * Adds one tappable icon row per station, mItemHeight tall to match the program rows. The
	 * Station tag is what the click and long-click listeners read.
	 */
	private void loadIcons() {
		ImageView image;
		LinearLayout view;
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, mItemHeight);
		for (Station item : mStations) {
			view = (LinearLayout) mInflater.inflate(R.layout.timeline_station_icon, null);
			view.setTag(item);
			view.setOnClickListener(mStationClick);
			view.setOnLongClickListener(mStationLongClick);
			image = (ImageView) view.findViewById(R.id.icon);
			String imageUrl = Preferences.urlTVLogo(this) + item.image;
			image.setTag(imageUrl);
			UrlImageStationHelper.setUrlDrawable(image, imageUrl, item.image, "big_tv");
			mIcons.addView(view, params);
		}
	}
	
	/**
	 * Replaces all program rows for one day. minutes is the current time of day for today and 0
	 * for other days; the branch below overrides it before it is passed to every TimelineView.
	 */
	private void loadProgram(Hashtable<Integer, ArrayList<Program>> stationsPrograms, String datum, int minutes) {
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat dateformat2 = new SimpleDateFormat("dd.MM.yyyy");
		int padding = (int) getResources().getDimension(R.dimen.timeline_item_padding);
		// If parsing fails below, nextDay and datum both keep the original query string.
		String nextDay = datum;
		
		// The error view appears only when no station has data and the device is offline or the
		// retriever reports an error; otherwise it is hidden.
		if (stationsPrograms.size() == 0 && !MultiProgramT.isOnline(this)) {
			mError.setVisibility(View.VISIBLE);
			mError.setState(ErrorView.NO_OFFLINE);
		} else if (stationsPrograms.size() == 0 && XMLRetriever.isError()) {
			// The message itself is shown once, by the check below.
			mError.setVisibility(View.VISIBLE);
			mError.setState(ErrorView.NO_OFFLINE);
		} else {
			mError.setVisibility(View.GONE);
			// Refreshes the launching widget after a load that was not an error.
			if (mAppWidgetId != 0) {
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
				new TvTipWidgetProvider().onUpdate(this, appWidgetManager, new int[] { mAppWidgetId });
				mAppWidgetId = 0;
			}
		}
		
		if (XMLRetriever.isError()) {
			XMLRetriever.showErrorMessage();
		}
		
		try {
			// Past days use 2880 (two days), and days after index 3 use -1440.
			if (dateformat.parse(datum).before(dateformat.parse(mToday))) {
				minutes = 1440 * 2;
			}
			if (mActionBar.getSelectedNavigationIndex() > 3) {
				minutes = -1440;
			}
			Calendar nextCal = Calendar.getInstance();
			nextCal.setTime(dateformat.parse(datum));
			// Converts year-month-day to day.month.year and computes the following day in the same
			// format. These strings are what isValidForTimeline and TimelineView receive.
			datum = dateformat2.format(nextCal.getTime());
			nextCal.add(Calendar.DATE, 1);
			nextDay = dateformat2.format(nextCal.getTime());
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		
		mProgramLayout.removeAllViews();

		ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.timeline_item_height));


		// Notification ids are read once per load. Each shown program's notify flag is then set to
		// 1 or 0 by membership.
		ArrayList<Integer> notify = mNotifyControl.getNotificationIds();
		boolean rating = Preferences.timelineRating(this);
		boolean nocolor = Preferences.timelineNoColor(this);
		int dColor = Preferences.timelineDefaultColor(this);
		
		// Stations missing from the fetched table get a striped "no data" row, so row order still
		// matches the icon column.
		for (Station station : mStations) {
			programs = stationsPrograms.get(station.id);
			RelativeLayout layout = new RelativeLayout(this);
			if (programs != null) {
				int length = programs.size();
				int validcount = 0;
				for (int i = 0; i < length; i++) {
					Program program = programs.get(i);
					if (program.isValidForTimeline(datum, nextDay)) {
						validcount++;
						program.station = station;
						if (notify.contains(program.id)) program.notify = 1;
						else program.notify = 0;
						// validcount == 1 tells the view it is the first valid program in its row.
						TimelineView item = new TimelineView(this, validcount == 1, program, mScale, datum, minutes, padding, rating, nocolor, dColor);
						item.setOnClickListener(mItemClick);
						layout.addView(item);
					}
				}
			} else {
				layout.setBackgroundResource(R.drawable.timeline_stripes_nodata);
				TextView txt = new TextView(this);
				txt.setTextAppearance(this, R.style.timeline_item_nodata);
				txt.setText(R.string.timeline_nodata);
				txt.setPadding(padding * 2, padding, padding * 2, padding);
				txt.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				layout.addView(txt, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			mProgramLayout.addView(layout, param);
		}
	}
	
    /**
     * The constructor runs on the caller's thread and resets the overlay text and progress.
     * doInBackground passes the task to MultiProgramT so the fetch can report progress, and
     * onPostExecute redraws on the UI thread. mGetTask holds only the most recent task.
     */
    public class ProgramGetTask extends AsyncTask<String, Integer, Hashtable<Integer, ArrayList<Program>>> {
      
    	private String queryDate;
    	private ArrayList<Integer> stationIds;
      
        public ProgramGetTask(ArrayList<Integer> ids, String date) {
          stationIds = ids;
          queryDate = date;
          mLoadText.setText(R.string.timeline_progress_load);
          mLoadProgress.setProgress(0);
        }
        
        @Override
        protected void onPreExecute() {
        	mLoad.setVisibility(View.VISIBLE);
        }
        
        /**
         * Public wrapper around the protected publishProgress, so code outside the task can report
         * progress.
         */
        public void doProgress(int value){
          publishProgress(value);
        }
        
        @Override
        protected void onProgressUpdate(Integer... values) {
        	super.onProgressUpdate(values);
        	// Values 50 and 70 switch the overlay text to the download and prepare stages; other
        	// values only move the bar.
        	if (values[0] == 50) {
        		mLoadText.setText(R.string.timeline_progress_download);
        	} else if (values[0] == 70) {
        		mLoadText.setText(R.string.timeline_progress_prepare);
        	}
        	mLoadProgress.setProgress(values[0]);
        }
        
        @Override
        protected Hashtable<Integer, ArrayList<Program>> doInBackground(String... strings) {
        	return mMultiProgramT.getPrograms(stationIds, queryDate, this);
        }
        
        @Override
        protected void onPostExecute(Hashtable<Integer, ArrayList<Program>> programs) {
        	mLastRefresh = System.currentTimeMillis();
        	
        	// Stays 0 unless the loaded day is today.
        	int minutes = 0;
        	if (queryDate.equals(mToday)) {
        		Calendar cal = Calendar.getInstance();
        		minutes += cal.get(Calendar.HOUR_OF_DAY) * 60;
        		minutes += cal.get(Calendar.MINUTE);
        	}
        	
        	loadProgram(programs, queryDate, minutes);
        	mLoadProgress.setProgress(100);
        	

        	// Fades the overlay out and hides it.
        	Animations.runFadeOutAnimationOn(TvTimeline.this, mLoad);
        	mLoad.setVisibility(View.GONE);
        	if (queryDate.equals(mToday)) {
        		mNow.setVisibility(View.VISIBLE);
	        	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mNow.getLayoutParams();
	        	params.setMargins(((minutes + yesterdayOffset) * mScale + mLeftPadding), 0, 0, 0);
	        	if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) params.height = mItemHeight * mStations.size();

	        	mNow.setLayoutParams(params);
	        	
	        	int shift;
	        	int shiftMin = minutes;
	        	// Example: since_time 20 gives 1200 minutes, so shift = 1260 * mScale -
	        	// mLeftPadding. A value of 0 means 1440, the midnight after today.
	        	if (mSlideTo > -1) {
		        	if (mSlideTo == 0) shiftMin = 1440;
		        	else shiftMin = mSlideTo*60;
		        	mSlideTo = -1;
	        	}
	        	shift = (shiftMin + yesterdayOffset) * mScale - mLeftPadding; 
		    	mProgramScrollView.scrollToWithGuarantees(shift, 0);
        	} else {
        		mNow.setVisibility(View.GONE);
        	}
        	// Color help opens automatically after each load until the user has dismissed it once,
        	// unless colours are off or the activity is closing.
        	if (!Preferences.getTimelineColorHelp(TvTimeline.this) && !mNoColor && !isFinishing()) showColorHelp();
        }
    }

	/**
	 * Keeps the hour header aligned with the program rows.
	 */
	public void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) {
		mTimesScrollView.scrollTo(x, y);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.tv_timeline, menu);
		// Checks the menu item for the stored scale, using the same minus-2 mapping as onCreate.
		menu.findItem(mScaleMenu.get(Preferences.getTimelineScale(this) - 2)).setChecked(true);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The help item explains colours, so it is hidden when colouring is off.
		if (mNoColor) menu.removeItem(R.id.tv_help);
		return super.onPrepareOptionsMenu(menu);
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemID = item.getItemId();
		boolean handled;
		// The item's position in mScaleMenu picks the dimension and the stored value. Example:
		// scale4 is index 2 and is stored as 4. The labels are rebuilt and the day is refetched at
		// the new width.
		if (mScaleMenu.contains(itemID)) {
			item.setChecked(true);
			mScale = (int) getResources().getDimension(mScaleList[mScaleMenu.indexOf(itemID)]);
			Preferences.setTimelineScale(this, mScaleMenu.indexOf(itemID) + 2);
			prepareTime();
			mGetTask = new ProgramGetTask(StationT.getFavouriteIds(), mDatums.get(mActionBar.getSelectedNavigationIndex()).queryDate);
			mGetTask.execute();
			handled = true;
		} else {
			switch (item.getItemId()) {
				case R.id.tv_help:
					showColorHelp();
					handled = true;
					break;
				// Records the run type and replaces this screen with the run-now screen.
				case R.id.tv_run:
					Preferences.setRunType(this, Preferences.RUN_TYPE_RUN);
					Intent intent = new Intent(this, TvRunNow.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					this.finish();
					handled = true;
					break;
				case android.R.id.home:
					Intent mainIntent = new Intent(this, Main.class);
					mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        startActivity(mainIntent);
					finish();
				    handled = true;
					break;
				case R.id.main_settings:
					Intent settingsIntent = new Intent(this, Preferences.class);
					startActivity(settingsIntent);
					handled = true;
					break;
				default:
					handled = super.onOptionsItemSelected(item);
					break;
			}
		}
		return handled;
	}
	

	/**
	 * Lists program types next to their numbers. The OK button cancels the dialog, so both OK and
	 * back run the cancel listener. The first dismissal shows a toast and stores the flag that
	 * stops the automatic display.
	 */
	private void showColorHelp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.timeline_help_d);
		
		ListView modeList = new ListView(this);
		modeList.setAdapter(new ColorListAdapter(this, getResources().getStringArray(R.array.typeName), getResources().getStringArray(R.array.typeNumber), "0"));
		builder.setView(modeList);
		builder.setCancelable(true);
		builder.setNeutralButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (!Preferences.getTimelineColorHelp(TvTimeline.this) && !mNoColor) {
					Toast.makeText(TvTimeline.this, R.string.timeline_help_toast, Toast.LENGTH_LONG).show();
					Preferences.setTimelineColorHelp(TvTimeline.this, true);
				}
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Every day choice fetches the favourites for that day's query date.
		mGetTask = new ProgramGetTask(StationT.getFavouriteIds(), mDatums.get(itemPosition).queryDate);
		mGetTask.execute();
		return true;
	}
	
	/**
	 * Acts only on views tagged with a Program, showing it in the shared popup.
	 */
	public View.OnClickListener mItemClick = new View.OnClickListener () {
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag instanceof Program) {
				mPopUp.showProgram((Program) tag, v);
			}
		}
	};
	
	/**
	 * Opens the station's schedule, passing the selected day index and the station id.
	 */
	public View.OnClickListener mStationClick = new View.OnClickListener () {
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag instanceof Station) {
				Intent detail = new Intent(TvTimeline.this, TvProgram.class);
				detail.putExtra("program_day", mActionBar.getSelectedNavigationIndex());
				detail.putExtra("station_id", ((Station) tag).id);
				TvTimeline.this.startActivity(detail);
			}
		}
	};
	/**
	 * Long-press shows the station's name and consumes the event; views without a Station tag are
	 * left unhandled.
	 */
	public View.OnLongClickListener mStationLongClick = new View.OnLongClickListener () {
		public boolean onLongClick(View v) {
			Object tag = v.getTag();
			if (tag instanceof Station) {
				Toast.makeText(TvTimeline.this, ((Station) tag).name, Toast.LENGTH_SHORT).show();
				return true;
			}
			return false;
		}
	};
	
}
