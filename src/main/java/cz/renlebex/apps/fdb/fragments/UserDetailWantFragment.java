/*
 * Shows the user's wanted films in an expandable list, loaded page by page in the background
 * through UserT.getWant, and lets the user set or remove reminders for TV broadcasts of those
 * films. A WantTask fetches the first page and hands it to showDetail, which builds a new adapter.
 * WantMoreTask appends later pages when the EndlessHandler callback loadMoreData fires. Both tasks
 * use the current mSearch, so later pages continue the same filtered query. Reminder taps go
 * through longClick or notifyClick, which store the tapped Notify in mNotify before the menu, the
 * time dialog or setNotification reads it.
 */
package cz.renlebex.apps.fdb.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import cz.renlebex.apps.fdb.FilmDetail;
import cz.renlebex.apps.fdb.Preferences;
import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.UserDetail;
import cz.renlebex.apps.fdb.UserLogin;
import cz.renlebex.apps.fdb.adapters.UserWantFilmAdapter;
import cz.renlebex.apps.fdb.api.FilmInTv;
import cz.renlebex.apps.fdb.api.UserFilm;
import cz.renlebex.apps.fdb.api.UserFilmMeta;
import cz.renlebex.apps.fdb.api.UserT;
import cz.renlebex.apps.fdb.api.XMLRetriever;
import cz.renlebex.apps.fdb.data.Notify;
import cz.renlebex.apps.fdb.data.NotifyControl;
import cz.renlebex.apps.fdb.data.Time;
import cz.renlebex.apps.fdb.utils.ActionItem;
import cz.renlebex.apps.fdb.utils.Animations;
import cz.renlebex.apps.fdb.utils.QuickAction;
import cz.renlebex.apps.fdb.views.ErrorView;
import cz.renlebex.apps.fdb.views.ListLoadView;
import cz.renlebex.apps.fdb.views.TvView;

import java.util.ArrayList;

public class UserDetailWantFragment extends UserDetailFragment implements ExpandableListView.OnChildClickListener, EndlessHandler  {
	private ExpandableListView mList;
	private WantTask mWantTask;
	private WantMoreTask moreTask;
	private ArrayList<UserFilm> mItems;
	private ListLoadView mLoader;
	private ErrorView mError;
	private View mSearched, mLoad;
	private TextView mSearchedText;
	private ImageView mSearchedButton;
	/**
	 * Read from the "num" argument, or -1 without arguments; it is passed to execute, but neither
	 * doInBackground reads its arguments.
	 */
	public int mType;
	private FragmentActivity mActivity;
	private UserWantFilmAdapter mUserWantAdapter;
	private String mSearch;
	private int mFirst = 1;
	private QuickAction mActionAdd, mActionDel;
	/**
	 * Action ids 1, 2 and 3 match the ActionItems built in onCreate; every branch acts on mNotify,
	 * which longClick sets before showing a menu.
	 */
	private QuickAction.OnActionItemClickListener mQuickClick = new QuickAction.OnActionItemClickListener(){
		public void onItemClick(QuickAction source, int pos, int actionId) {
			if (actionId == 1){ // pridat
				// With the one-time preference the stored delay is used at once; otherwise the
				// user picks a time in mTimeChooser.
				if (Preferences.notifyOnetime(getActivity())) setNotification(Notify.getTimeWithValue(Preferences.getNotifyOnetimeDel(getActivity())));
					else mTimeChooser.show();
			}
			else if (actionId == 2){ //smazat
				mNotifyControl.deleteNotification(mNotify.getProgramId());
				mUserWantAdapter.refreshNotify(mNotify, 0);
			}
			else if (actionId == 3){ // kalendar
				// Opens a calendar edit screen with the broadcast prefilled, with times taken from
				// the program in milliseconds.
				Intent intent = new Intent(Intent.ACTION_EDIT);
				intent.setType("vnd.android.cursor.item/event");
		  		intent.putExtra("title", mNotify.getStationName()+" - "+mNotify.getTitleYear());
		  		intent.putExtra("beginTime", mNotify.program.getBeginInMs());
		  		intent.putExtra("endTime", mNotify.program.getEndInMs());
		  		startActivity(intent);
			}
		}
	};
	private Notify mNotify;
	private ActionItem mAddAction, mDelAction, mCalAction;
	private NotifyControl mNotifyControl;
	private AlertDialog mTimeChooser;
	
	public static UserDetailFragment newInstance(Bundle args){
		return createInstance(args);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        mActivity = getActivity();
        // Worked example: arguments holding num=2 give mType 2; a fragment created without
        // arguments gets -1.
        mType = getArguments() != null ? getArguments().getInt("num") : -1;
        mSearch = "";
        
        // Requires the hosting activity to be a UserDetail, or this cast throws.
        mNotifyControl = ((UserDetail)mActivity).getNotifyControl();
		// Two menus: mActionAdd offers a reminder and a calendar entry for a program without one;
		// mActionDel only offers removal.
		mActionAdd = new QuickAction(mActivity);
		mActionDel = new QuickAction(mActivity);
		mAddAction = new ActionItem(1, getString(R.string.quick_action_notify), getResources().getDrawable(R.drawable.notify_action));
		mDelAction = new ActionItem(2, getString(R.string.quick_action_unnotify), getResources().getDrawable(R.drawable.detail_notify_delete));
		mCalAction = new ActionItem(3, getString(R.string.quick_action_calendar), getResources().getDrawable(R.drawable.calendar));
		mActionAdd.addActionItem(mAddAction);
		mActionAdd.addActionItem(mCalAction);
		mActionAdd.setOnActionItemClickListener(mQuickClick);
		mActionDel.addActionItem(mDelAction);
		mActionDel.setOnActionItemClickListener(mQuickClick);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.program_notify_title);
		// The clicked index is looked up in Notify.times, so the labels from getTimes must be in
		// the same order as that list.
		builder.setItems(Notify.getTimes(), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	setNotification(Notify.times.get(item));
		    }
		});
		mTimeChooser = builder.create();

		// Placeholder so onStart can call isCancelled before any load; it is never executed,
		// because every load builds a new task.
		mWantTask = new WantTask(0);
    }

    private void setNotification(Time time){
    	// A broadcast that fails isNotifyable for this lead time is skipped without any message,
    	// and the adapter is not refreshed.
    	if (mNotifyControl.isNotifyable(mNotify.program, time.minus)){
			mNotify.time = time;
			mNotifyControl.addNotification(mNotify.getProgramId(), mNotify, time.minus);
			mUserWantAdapter.refreshNotify(mNotify, 1);
		}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// The header shows the active search and is hidden until a search returns; its clear
    	// button runs search with an empty string.
    	View header = inflater.inflate(R.layout.user_searched, null);
    	mSearched = header.findViewById(R.id.title_box);
    	mSearched.setVisibility(View.GONE);
    	mSearchedText = (TextView)mSearched.findViewById(R.id.title_name);
    	mSearchedButton = (ImageView)mSearched.findViewById(R.id.clear);
		mSearchedButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				search("");
			}});
  	  	View v = inflater.inflate(R.layout.flinger_expandable_list, container, false);
  	  	mList = (ExpandableListView)v.findViewById(R.id.list);
  	  	mList.setHeaderDividersEnabled(false);
  		mList.setFooterDividersEnabled(false);
  		mList.setDivider(null);
  		// Header and footer are added as not selectable; the footer loader shows paging progress
  		// and errors.
  		mList.addHeaderView(header,"",false);
  		mLoader = new ListLoadView(mActivity);
		mList.addFooterView(mLoader,"",false);
		mList.setScrollingCacheEnabled(true);
		mError = (ErrorView)v.findViewById(R.id.error);
	    // Tapping the error view retries the first page with the current search.
	    mError.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				mWantTask = new WantTask(0, mSearch);
				mWantTask.execute(mType);
			}
	    });
  		mLoad = v.findViewById(R.id.back);
		return v;
    }
    
	public void onStart() {
	    super.onStart();
	    // mFirst starts at 1 and is decremented after the first start, so only the first onStart
	    // loads the list, or a start after onStop cancelled a load. Later reloads go through
	    // refresh(), reset(), search() or the error view.
	    if (mFirst == 1 || mWantTask.isCancelled()){
	    	mWantTask = new WantTask(0, mSearch);
			mWantTask.execute(mType);
	    	mFirst--;
	    }
	}
	
	public void onStop() {
	    super.onStop();
	    // Cancelling here makes onStart start a new WantTask on the next start.
	    if (mWantTask != null) mWantTask.cancel(true);
		if (moreTask != null) moreTask.cancel(true);
	}

	private boolean mRefresh;
    public void reset(){
    	// While hidden, only the stale flag is set, and a later refresh call reloads.
    	mRefresh = true;
    	if (isVisible()) refresh();
    }
    
    public void refresh(){
    	// Reloads only when nothing is loaded or drawn yet (a list loaded while hidden has no
    	// adapter) or reset() marked the data stale.
    	if (mItems == null || mItems.size() == 0 || mRefresh || mList.getAdapter() == null){
    		mWantTask = new WantTask(0, mSearch);
    		mWantTask.execute(mType);
    		mRefresh = false;
    	}
    }
    
    /**
     * Loads the first page; every caller in this fragment passes 0 as the offset.
     */
    private class WantTask extends AsyncTask<Integer, Void, UserFilmMeta>{
    	private int from;
    	private String search = "";
    	
    	public WantTask(int from){
    		this.from = from;
    	}
    	
    	public WantTask(int from, String search){
    		this.from = from;
    		this.search = search;
    	}
    	
    	protected void onPreExecute(){
    		mLoad.setVisibility(View.VISIBLE);
    	}
    	
		@Override
		protected UserFilmMeta doInBackground(Integer... args) {
			// Asks for up to WANT_LIMIT films starting at the from offset, filtered by search.
			return UserT.getWant(from, UserDetail.WANT_LIMIT, search);
		}
		
		@Override
		protected void onPostExecute(UserFilmMeta item){
			// A null result leaves the loading view shown and the list as it was.
			if (item != null){
				Animations.runFadeOutAnimationOn(mActivity, mLoad);
				mLoad.setVisibility(View.GONE);
				mItems = item.items;
				showDetail(item);
			}
		}
    }
    
    public static UserDetailWantFragment createInstance(Bundle args) {
    	UserDetailWantFragment fragment = new UserDetailWantFragment();
	    fragment.setArguments(args);
	    return fragment;
	}

	public void showDetail(UserFilmMeta meta){
		// While hidden nothing is drawn, though mItems was already set by the task, which is why
		// refresh also checks for a missing adapter.
		if (isVisible()){
			// A rejected login sends the user to the login screen with RELOG_CODE instead of
			// showing results.
			if (meta.mLoginState == UserT.VERIFY_BAD){
				Intent login = new Intent(mActivity, UserLogin.class);
				login.putExtra("change", true);
				login.putExtra("return", true);
				mActivity.startActivityForResult(login, UserDetail.RELOG_CODE);
			}
			else if (XMLRetriever.isError()){
				mList.setVisibility(View.GONE);
				mError.setState(ErrorView.IO_ERROR);
				XMLRetriever.showErrorMessage();
			}
			else{
				// An empty result still gets an empty adapter, so the list and the search header
				// stay in a consistent state.
				if (meta == null || meta.items == null || meta.items.size() == 0){
					mList.setVisibility(View.VISIBLE);
					if (mSearch.equals("")) mSearched.setVisibility(View.GONE);
					else {
						mSearched.setVisibility(View.VISIBLE);
						mSearchedText.setText(mActivity.getString(R.string.main_searched)+" „"+mSearch+"“");
					}
					mList.setAdapter(new UserWantFilmAdapter(this, new ArrayList<String>(), new ArrayList<ArrayList<UserFilm>>(), 0));
					mError.setState(ErrorView.NO_DATA);
					XMLRetriever.showErrorMessage();
				}
				else{
					mError.setState(ErrorView.OK_HIDE);
					if (mSearch.equals("")) mSearched.setVisibility(View.GONE);
					else {
						mSearched.setVisibility(View.VISIBLE);
						mSearchedText.setText(mActivity.getString(R.string.main_searched)+" „"+mSearch+"“");
					}
					// Each film goes into exactly one group, checked in order: a film with 2
					// cinemas and 1 TV broadcast lands only in the cinema group.
					ArrayList<ArrayList<UserFilm>> items = new ArrayList<ArrayList<UserFilm>>();
					items.add(new ArrayList<UserFilm>());
					items.add(new ArrayList<UserFilm>());
					items.add(new ArrayList<UserFilm>());
					for (UserFilm film: meta.items){
						if (film.getCinemasCount() > 0) items.get(0).add(film);
						else if (film.getRunTvCount() > 0) items.get(1).add(film);
						else items.get(2).add(film);
					}
					ArrayList<String> groups = new ArrayList<String>();
					groups.add(getString(R.string.user_want_cinema));
					groups.add(getString(R.string.user_want_tv));
					groups.add(getString(R.string.user_want_other));
					ArrayList<Integer> notifyIds = mNotifyControl.getNotificationIds();
					// A broadcast is flagged 1 when its program id is among the stored
					// notifications and 0 otherwise, so older flags are overwritten.
					for (UserFilm film: items.get(0)) 
						for (FilmInTv tv: film.getRunTv())
							if (notifyIds.contains(tv.idt)) tv.notify = 1;
							else tv.notify = 0;
					for (UserFilm film: items.get(1)) 
						for (FilmInTv tv: film.getRunTv()) 
							if (notifyIds.contains(tv.idt)) tv.notify = 1;
							else tv.notify = 0;
					// A new adapter replaces the old one on every first-page load, so items from
					// earlier pages are dropped.
					mUserWantAdapter = new UserWantFilmAdapter(this, groups, items, meta.count);
					mList.setAdapter(mUserWantAdapter);
					mList.expandGroup(0);
					mList.expandGroup(1);
					// The "other" group opens by default only when the cinema and TV groups are
					// both empty.
					if (items.get(0).size() == 0 && items.get(1).size() == 0) mList.expandGroup(2);
					mList.setOnChildClickListener(this);
					mList.setVisibility(View.VISIBLE);
				}
			}
		}
		
	}

  	public boolean onChildClick(ExpandableListView parent, View v,
	    		int groupPosition, int childPosition, long id) {
	    		UserFilm item = (UserFilm)parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
	    		// Only entries with a positive id open the film detail; returning false leaves the
	    		// event to the list's default handling.
	    		if (item.id > 0){
		    		Intent detail = new Intent(mActivity, FilmDetail.class);
		  			detail.putExtra("id", String.valueOf(item.id));
		  			detail.putExtra("user_act", true);
	
		  			mActivity.startActivityForResult(detail, FilmDetail.CHANGE);
	    		}
		return false;
	  }

	public void search(String src) {
		// Ignored while hidden, so mSearch keeps its old value and nothing loads.
		if (isVisible()){
			mSearch = src;
			mWantTask = new WantTask(0, src);
			mWantTask.execute(mType);
		}
	}
	
	/**
	 * Loads a following page and appends it to the current adapter, without rebuilding the list.
	 */
	private class WantMoreTask extends AsyncTask<Integer, Void, UserFilmMeta>{
    	private int from;
    	private String search = "";
    	
    	public WantMoreTask(int from, String search){
    		this.from = from;
    		this.search = search;
    	}
    	
    	protected void onPreExecute(){
    		mLoader.setState(ListLoadView.LOAD);
    	}
    	
		@Override
		protected UserFilmMeta doInBackground(Integer... args) {
			return UserT.getWant(from, UserDetail.WANT_LIMIT, search);
		}
		
		@Override
		protected void onPostExecute(UserFilmMeta item){
			// The error check runs before the null check; the retry click repeats the same offset
			// with whatever search is current at that time.
			if (XMLRetriever.isError()){
				XMLRetriever.showErrorMessage();
				mLoader.setOnClickListener(new View.OnClickListener(){
					public void onClick(View view) {
						moreTask = new WantMoreTask(from, mSearch);
						moreTask.execute();
					}});
		    	mLoader.setState(ListLoadView.ERROR);
			}
			else if (item != null){
				ArrayList<ArrayList<UserFilm>> items = new ArrayList<ArrayList<UserFilm>>();
				items.add(new ArrayList<UserFilm>());
				items.add(new ArrayList<UserFilm>());
				items.add(new ArrayList<UserFilm>());
				ArrayList<Integer> notifyIds = mNotifyControl.getNotificationIds();
				for (UserFilm film: item.items){
					if (film.getCinemasCount() > 0) items.get(0).add(film);
					else if (film.getRunTvCount() > 0) items.get(1).add(film);
					else items.get(2).add(film);
					// Flagged from the stored notifications, as in showDetail.
					for (FilmInTv tv: film.getRunTv()) tv.notify = notifyIds.contains(tv.idt) ? 1 : 0;
				}
				// The three lists are in the same cinema, TV and other order that showDetail uses
				// for its groups.
				mUserWantAdapter.addItems(items);
		    	mLoader.setState(ListLoadView.HIDE);
			}
		}
    }

	@Override
	public void loadMoreData(int from) {
  		// Only one page load runs at a time; while a task is pending or running, further calls do
  		// nothing.
  		if (moreTask == null || moreTask.getStatus() == AsyncTask.Status.FINISHED){
		    moreTask = new WantMoreTask(from, mSearch);
		    moreTask.execute();
  		}
	}
	
	public void longClick(View view){
		// A broadcast with a reminder gets the removal menu; otherwise the add menu appears only
		// if the program can still be notified, and otherwise nothing appears.
		mNotify = ((TvView)view).getNotify();
		if (mNotify.notify == 1) mActionDel.show(view);
		else if (mNotifyControl.isNotifyable(mNotify.program)) mActionAdd.show(view);
	}
	
	public void notifyClick(View view){
		mNotify = ((TvView)view).getNotify();
		// Toggles without a menu: an existing reminder is deleted, and otherwise one is added with
		// the same rule as action 1.
		if (mNotify.notify == 1){
			mNotifyControl.deleteNotification(mNotify.getProgramId());
			mUserWantAdapter.refreshNotify(mNotify, 0);
		}
		else{
			if (Preferences.notifyOnetime(getActivity())) setNotification(Notify.getTimeWithValue(Preferences.getNotifyOnetimeDel(getActivity())));
			else mTimeChooser.show();
		}
	} 
}
