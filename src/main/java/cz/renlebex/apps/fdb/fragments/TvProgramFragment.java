/*
 * Shows one station's TV schedule for a single day in a list and lets the user set reminders or
 * calendar entries for programs. onCreate reads the arguments bundle (station, date, notification
 * id and time, since-time) and builds the quick-action menus and reminder dialog. Each load runs a
 * ProgramGetTask, which fetches programs through ProgramT on a background thread and keeps those
 * that fit the day. showProgram then fills the list or the error view, and scrollToCurrent picks
 * the starting row. mChoosedStation is set from outside, and refreshProgram, preloadProgram and
 * onStart switch to it by starting a fresh task.
 */
package cz.renlebex.apps.fdb.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import cz.renlebex.apps.fdb.FilmDetail;
import cz.renlebex.apps.fdb.Preferences;
import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.TvProgram;
import cz.renlebex.apps.fdb.adapters.ProgramAdapter;
import cz.renlebex.apps.fdb.api.Program;
import cz.renlebex.apps.fdb.api.ProgramT;
import cz.renlebex.apps.fdb.api.Station;
import cz.renlebex.apps.fdb.api.XMLRetriever;
import cz.renlebex.apps.fdb.data.DataCache;
import cz.renlebex.apps.fdb.data.Notify;
import cz.renlebex.apps.fdb.data.NotifyControl;
import cz.renlebex.apps.fdb.data.Time;
import cz.renlebex.apps.fdb.utils.ActionItem;
import cz.renlebex.apps.fdb.utils.Animations;
import cz.renlebex.apps.fdb.utils.QuickAction;
import cz.renlebex.apps.fdb.views.ErrorView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TvProgramFragment extends Fragment{
	/**
	 * Bundle keys read by processBundle: STATION holds a Station as Gson JSON, and DATE holds a
	 * yyyy-MM-dd string.
	 */
	public static final String STATION = "station";
	public static final String DATE = "query_date";
	public static final String FAV = "favourite";
	/**
	 * Station picked from outside; when its id differs from mStation, the refresh and preload
	 * methods adopt it and reload. While it is null, onStart loads nothing.
	 */
	public Station mChoosedStation;
	/**
	 * The query date and the following day in dd.MM.yyyy form, passed to isValidForTimeline to
	 * filter fetched programs.
	 */
	private String mThisDay;
	private String mNextDay;
	private FragmentActivity mActivity;
	/**
	 * Filtered result of the last finished task; the refresh and preload methods redisplay it
	 * instead of refetching when it is non-empty.
	 */
	private ArrayList<Program> mItems;
	private View mLoad;
	private ProgramT mProgramT;
	private NotifyControl mNotifyControl;
	private AlertDialog mTimeChooser;
	/**
	 * Program id to scroll to once; it is also passed to getProgram and reset to 0 once
	 * scrollToCurrent finds it, and it is -1 when there are no arguments.
	 */
	private int mNotifyProgramId;
	private Program mSelectedProgram;
	private QuickAction mActionAdd;
	private QuickAction mActionDel;
	private ActionItem mAddAction;
	private ActionItem mDelAction;
	private ActionItem mCalAction;
	private ListView mList;
	private ProgramAdapter mAdapter;
	private ErrorView mError;
	private Station mStation;
	private String mDate;
	private String mNotify;
	private String mSince;
	public static final int ID_DEL       = 2;
	public static final int ID_ADD       = 1;
	public static final int ID_CAL       = 3;	
	/**
	 * Fixed at construction, so later comparisons with mDate use the day the fragment was created.
	 */
	private String mToday = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	private ProgramGetTask mProgramGetTask;
	
	/**
	 * All three actions operate on mSelectedProgram, which the long-click listener sets before
	 * showing a menu.
	 */
	private QuickAction.OnActionItemClickListener mQuickClick = new QuickAction.OnActionItemClickListener() {			
        @Override
        public void onItemClick(QuickAction source, int pos, int actionId) {
            if (actionId == ID_ADD) {   
                // With the one-time preference on, the stored delay is used without asking;
                // otherwise the dialog's choice reaches setNotification instead.
                if(Preferences.notifyOnetime(getActivity())){
                    setNotification(Notify.getTimeWithValue(Preferences.getNotifyOnetimeDel(getActivity())));
                }else{
                    mTimeChooser.show();
                }	    
            } else if (actionId == ID_DEL){     
                mNotifyControl.deleteNotification(mSelectedProgram.id);
                // Clearing the flag and redrawing rows updates the marker without refilling the
                // adapter.
                mSelectedProgram.notify=0;
                mList.invalidateViews();
            } else if (actionId == ID_CAL) {
            	// Opens the calendar editor prefilled with title, caption and begin and end times
            	// in milliseconds.
            	Intent intent = new Intent(Intent.ACTION_EDIT);
            	intent.setType("vnd.android.cursor.item/event");
            	intent.putExtra("title", mSelectedProgram.getCalendarTitle(mStation));
            	intent.putExtra("description", mSelectedProgram.caption);
            	intent.putExtra ("beginTime", mSelectedProgram.getBeginInMs());
            	intent.putExtra("endTime", mSelectedProgram.getEndInMs());
            	startActivity(intent);
            }
        }
    };
	
	private AdapterView.OnItemClickListener mListClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
			Program p = (Program) parentView.getItemAtPosition(position);
			// Only programs linked to a film (id above 0) open the detail screen, and the id is
			// passed as a string.
			if(p.film.id>0){
				Intent detail = new Intent(mActivity, FilmDetail.class);
				detail.putExtra("id",String.valueOf(p.film.id));
				startActivity(detail);	
			}
		}
	};
	
	private AdapterView.OnItemLongClickListener mListLongClick = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parentView, View childView, int position, long id) {
			mSelectedProgram = (Program) parentView.getItemAtPosition(position);
			// Already-notified programs get the delete menu, and the add menu appears only if a
			// reminder is still possible. Returning true consumes the press even when no menu is
			// shown, so the plain click does not also fire.
			if (mSelectedProgram.notify==1) {
				mActionDel.show(childView);
			}else if(mNotifyControl.isNotifyable(mSelectedProgram)){				
				mActionAdd.show(childView);		       
			}
			return true;
		}
	};	
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// Retained across activity recreation, so tasks, cached items and the adapter survive a
		// rotation.
		setRetainInstance(true);
		mActivity = getActivity();
		processBundle(getArguments());
		// Requires the host activity to be TvProgram.
		mNotifyControl =((TvProgram) mActivity).getNotifyControl();
		mActionAdd = new QuickAction(mActivity);
		mActionDel = new QuickAction(mActivity);
		mAddAction = new ActionItem(ID_ADD, getString(R.string.quick_action_notify), getResources().getDrawable(R.drawable.notify_action));
		mDelAction = new ActionItem(ID_DEL, getString(R.string.quick_action_unnotify), getResources().getDrawable(R.drawable.detail_notify_delete));
		mCalAction = new ActionItem(ID_CAL, getString(R.string.quick_action_calendar), getResources().getDrawable(R.drawable.calendar));		
		mActionAdd.addActionItem(mAddAction);
		mActionAdd.addActionItem(mCalAction);
		mActionAdd.setOnActionItemClickListener(mQuickClick);		
		mActionDel.addActionItem(mDelAction);
		mActionDel.setOnActionItemClickListener(mQuickClick);
		
		Calendar cal = Calendar.getInstance();
		// If parsing fails, cal keeps the current time, so mThisDay falls back to today.
		try {
			cal.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(mDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		mThisDay = new SimpleDateFormat("dd.MM.yyyy").format(cal.getTime());
		// DAY_OF_MONTH addition rolls over month and year, so the last day of a month yields the
		// first day of the next.
		cal.add(Calendar.DAY_OF_MONTH, 1);
		mNextDay = new SimpleDateFormat("dd.MM.yyyy").format(cal.getTime());		
		mProgramT = new ProgramT();
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.program_notify_title);
		// Labels come from Notify.getTimes() and the clicked index is looked up in Notify.times,
		// so both must share the same order.
		builder.setItems(Notify.getTimes(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				setNotification(Notify.times.get(item));
			}
		});
		mTimeChooser = builder.create();	
		// Never-executed placeholder, so onStop and refreshProgram have a non-null task before the
		// first load; its PENDING status lets refreshProgram proceed.
		mProgramGetTask = new ProgramGetTask(0,null);
	}
	
	private void setNotification(Time time){
		// The notification is stored and the program marked only if the chosen lead time still
		// leaves room; otherwise nothing happens.
		if (mNotifyControl.isNotifyable(mSelectedProgram,time.minus)) {
			Notify n = new Notify(mStation, mSelectedProgram, time);
			mNotifyControl.addNotification(mSelectedProgram.id,n, time.minus);
			mSelectedProgram.notify = 1;
			mList.invalidateViews();
		}
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View item = inflater.inflate(R.layout.flinger_list, container, false);		
		mList = (ListView) item.findViewById(R.id.list);	
		mError = (ErrorView) item.findViewById(R.id.error); 
		mError.setNoData(R.string.program_no_data);
		mError.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the error view retries with the current station and date.
				mProgramGetTask = new ProgramGetTask(mStation.id, mDate);
				mProgramGetTask.execute();					
			}
		});
		mLoad = item.findViewById(R.id.back);
		((TextView) mLoad.findViewById(R.id.text)).setText(R.string.progress_load_program);		
		return item;		
	}
	
	private void processBundle(Bundle bundle){
		Gson json = new Gson();	
		// Without arguments, defaults are a new Station, today, -1, "" and "16:00". With a bundle,
		// missing keys give null or 0. The "" default is non-null, so it counts as a notify time
		// in showProgram and scrollToCurrent.
		mStation = bundle!=null ? json.fromJson(bundle.getString(STATION), Station.class) : new Station();
		mDate = bundle!=null ? bundle.getString(DATE) : mToday;
		mNotifyProgramId = bundle!=null ? bundle.getInt("notify_id") : -1;
		mNotify = bundle!=null ? bundle.getString("notify_time") : "";
		mSince = bundle!=null ? bundle.getString("since_time") : "16:00";
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if(mChoosedStation!=null){
			preloadProgramInner(mNotifyProgramId);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();		
		// Cancelling stops onPostExecute from running, so a result that arrives after the fragment
		// stops is dropped.
		mProgramGetTask.cancel(true);
	}
	
	public void refreshProgram(int notify_program_id){
		mNotifyProgramId = notify_program_id;
		// Does nothing while a load is running. Otherwise it switches to a differing chosen
		// station, fetches when there are no cached items, or redisplays cached items into an
		// empty list.
		if (mProgramGetTask!=null && !mProgramGetTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			if(mStation!=null && mChoosedStation!=null && mStation.id!=mChoosedStation.id){				
				mProgramGetTask.cancel(true);
				mStation = mChoosedStation;
				mProgramGetTask = new ProgramGetTask(mStation.id, mDate);
				mProgramGetTask.execute();				
			}else if(mStation!=null && mDate!=null){
				if(mItems==null || mItems.size()==0){
					mProgramGetTask.cancel(true);
					mProgramGetTask = new ProgramGetTask(mStation.id, mDate);
					mProgramGetTask.execute();
				}else{
					if(mList.getCount()==0){
						showProgram(mItems);
					}
				}
			}
		}
	}
	
	public void preloadProgram(int notify_program_id){
		mNotifyProgramId = notify_program_id;
		// Reacts only to a station switch whose program DataCache already holds, leaving other
		// cases to refreshProgram.
		if(mStation!=null && mChoosedStation!=null && mStation.id!=mChoosedStation.id && DataCache.hasProgram(mChoosedStation.id, mDate)){			
			preloadProgramInner(notify_program_id);
		}
	}
	
	private void preloadProgramInner(int notify_program_id){
		mNotifyProgramId = notify_program_id;
		// Unlike refreshProgram, this requires DataCache to hold the chosen station's program and
		// redisplays cached items even when the list is filled. The second branch reads
		// mChoosedStation.id, so callers must ensure it is non-null.
		if(mStation!=null && mChoosedStation!=null && mStation.id!=mChoosedStation.id && DataCache.hasProgram(mChoosedStation.id, mDate)){
			mProgramGetTask.cancel(true);
			mStation = mChoosedStation;
			mProgramGetTask = new ProgramGetTask(mStation.id, mDate);
			mProgramGetTask.execute();
		}else if(mStation!=null && mDate!=null && DataCache.hasProgram(mChoosedStation.id, mDate)){
			if(mItems==null || mItems.size()==0){
				mProgramGetTask.cancel(true);
				mProgramGetTask = new ProgramGetTask(mStation.id, mDate);
				mProgramGetTask.execute();
			}else{
				showProgram(mItems);
			}
		}
	}
	
	public void showProgram(ArrayList<Program> programs){	
		// Skipped entirely when the fragment is not visible.
		if(isVisible()){
			if(programs==null || programs.size()==0) {
				// An empty result shows the offline state after a retrieval error, and the no-data
				// state otherwise.
				if (XMLRetriever.isError()) {
					mList.setVisibility(View.GONE);
					mError.setState(ErrorView.NO_OFFLINE);
					XMLRetriever.showErrorMessage();
				} else {
					mList.setVisibility(View.GONE);
					mError.setState(ErrorView.NO_DATA);
				}
			} else{
				mError.setState(ErrorView.OK_HIDE);
				mList.setVisibility(View.VISIBLE);
				if(mAdapter==null){
					mAdapter = new ProgramAdapter(getActivity(),R.layout.program_item,programs);	
					mList.setAdapter(mAdapter);
				}else{
					mAdapter.refill(programs);
					// Setting the refilled adapter again resets the list position before
					// scrolling.
					mList.setAdapter(mAdapter);
				}	
				// Auto-scroll happens only for today or when a notify time was given.
				if(mDate.equals(mToday) || mNotify!=null){
					scrollToCurrent(programs, mList);
				}
				mList.setOnItemClickListener(mListClick);
				mList.setOnItemLongClickListener(mListLongClick);
			}
		}		
	}
	
	public void scrollToCurrent(ArrayList<Program> programs, ListView lv){
		if(programs!=null){
			// Priority order is the notify program id, then the notify start time, then the
			// since-time or the current program. Each one-shot marker is cleared once it matches.
			if(mNotifyProgramId>0){
				for (Program program : programs) {
					if(program.id==mNotifyProgramId){
						lv.setSelection(programs.indexOf(program));
						mNotifyProgramId = 0;
						return;
					}
				}
			}
			if(mNotify!=null){
				for (Program program : programs) {
					if(program.getStartTime().equals(mNotify)){
						lv.setSelection(programs.indexOf(program));
						mNotify = null;
						return;
					}
				}
				// A notify time that matches nothing still ends the search here, skipping the
				// since and now cases.
				return;
			}
			if(mSince==null){
				Calendar now = Calendar.getInstance();
				for (Program program : programs) {
					if(program.isNow(now)){
						lv.setSelection(programs.indexOf(program));
						return;
					}
				}
			} else {
				// The trailing space lets the date text and mSince join into the "dd.MM.yyyy
				// HH:mm" pattern.
				SimpleDateFormat sdftm = new SimpleDateFormat("dd.MM.yyyy ");
				SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
				try {
					// Uses today's date plus mSince. For example, "16:00" becomes today at 16:00,
					// and the first program starting at or after it is selected, as the since list
					// shows it.
					Date date = sdf.parse(sdftm.format(new Date())+mSince);
					for (Program program : programs) {
						if (!sdf.parse(program.getDateTime()).before(date)) {
							lv.setSelection(programs.indexOf(program));
							return;
						}
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// Reached only when no program starts at or after the since-time or parsing
				// failed; later scrolls then use the currently running program. A successful match
				// leaves mSince set.
				mSince = null;
			}
		}
	}
	
	/**
	 * Arguments go through setArguments, so onCreate reads them via getArguments.
	 */
	public static TvProgramFragment newInstance(Bundle args) { 
		TvProgramFragment f = new TvProgramFragment();
		f.setArguments(args);
		return f;
	}
	
	/**
	 * Station id and date are fixed at construction, so later changes to mStation or mDate do not
	 * affect a running fetch.
	 */
	private class ProgramGetTask extends AsyncTask<String, Void, ArrayList<Program>> {		
		private String queryDate;
		private int station;
		
		public ProgramGetTask(int station, String queryDate){
			this.station = station;
			this.queryDate = queryDate;			
		}
		
		@Override
		protected void onPreExecute() {
			mLoad.setVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<Program> doInBackground(String... args) {
			// Runs off the UI thread and passes the ids of programs that already have reminders,
			// along with mNotifyProgramId as it is when the task runs.
			return mProgramT.getProgram(station, queryDate, mNotifyControl.getNotificationIds(), mNotifyProgramId);
		}

		@Override
		protected void onPostExecute(ArrayList<Program> programs) {
			Animations.runFadeOutAnimationOn(mActivity, mLoad);
			mLoad.setVisibility(View.GONE);
			// mItems is stored before display so refresh and preload can reuse it without
			// fetching.
			mItems = filterProgram(programs);
			showProgram(mItems);
			cancel(true);
		}	
		
		private ArrayList<Program> filterProgram(ArrayList<Program> programs) {
			ArrayList<Program> items = new ArrayList<Program>();
			for (Program program : programs) {
				// Keeps only programs that fit the window from mThisDay to mNextDay.
				if(program.isValidForTimeline(mThisDay,mNextDay)){
					items.add(program);
				}				
			}
			return items;			
		}
	}	
}
