/*
 * Shows TV programmes either running now (mType -1) or from a chosen time (mType 0 or more) in an
 * expandable list, split into favourite and other station groups. The mode comes from the "num"
 * argument. With no arguments mType is -2 and nothing loads. RunGetTask or SinceGetTask fetches
 * the list off the UI thread, stores it and passes it to showRun or showSince, which build the
 * groups and adapter only while the fragment is visible. onStart loads the running-now list by
 * itself; other loads wait for the host to call refreshProgram or preloadProgram, and onStop
 * cancels both tasks.
 */
package cz.renlebex.apps.fdb.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.TvProgram;
import cz.renlebex.apps.fdb.adapters.RunAdapter;
import cz.renlebex.apps.fdb.adapters.SinceAdapter;
import cz.renlebex.apps.fdb.api.ProgramT;
import cz.renlebex.apps.fdb.api.Run;
import cz.renlebex.apps.fdb.api.Since;
import cz.renlebex.apps.fdb.api.StationT;
import cz.renlebex.apps.fdb.api.XMLRetriever;
import cz.renlebex.apps.fdb.data.DataCache;
import cz.renlebex.apps.fdb.utils.Animations;
import cz.renlebex.apps.fdb.views.ErrorView;

import java.util.ArrayList;

/**
 * This class represents running tv program for any type of time event
 *
 */
public class TvRunNowFragment extends Fragment implements ExpandableListView.OnChildClickListener {

	public static final String RUN_STATE = "run_state";
	/**
	 * Intent extra key that carries mType to TvProgram when a Since row is clicked.
	 */
	public static final String SINCE_TIME = "since_time";

	/**
	 * Starts at 1 and is decremented after the first automatic load in onStart, so mFirst == 1
	 * holds for one start only.
	 */
	private int mFirst = 1;
	/**
	 * -1 means running now, 0 or more is the value passed to SinceGetTask, and -2 means no
	 * arguments were given.
	 */
	public int mType;
	private FragmentActivity mActivity;
	private RunGetTask mRunGetTask;
	private SinceGetTask mSinceGetTask;
	private ExpandableListView mList;
	private ErrorView mError;
	private View mLoad;
	private ArrayList<Run> mItemsRun;
	private ArrayList<Since> mItemsSince;
	/**
	 * Set through setReload; forces the next refreshProgram or preloadProgram call to fetch even
	 * when a list is already held.
	 */
	private boolean mReload;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps its fields and tasks when the activity is recreated, so
		// onCreate runs once per fragment.
		setRetainInstance(true);
		mActivity = getActivity();
		mType = getArguments() != null ? getArguments().getInt("num") : -2;
		// Both tasks exist from the start, so onStop can cancel them and onStart can query
		// isCancelled before any load has run.
		mRunGetTask = new RunGetTask();
		mSinceGetTask = new SinceGetTask();
	}

	@Override
	public void onResume() {
		// mList was set in onCreateView, which runs before onResume; this redraws the rows already
		// shown.
		mList.invalidateViews();
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View item = inflater.inflate(R.layout.flinger_expandable_list, container, false);

		mList = (ExpandableListView) item.findViewById(R.id.list);

		mError = (ErrorView) item.findViewById(R.id.error);
		mError.setNoData(R.string.run_not_found);
		mError.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the error view retries the load for this fragment's mode; mType -2
				// matches neither branch.
				if (mType == -1) {
					mRunGetTask = new RunGetTask();
					mRunGetTask.execute();
				} else if (mType > -1) {
					mSinceGetTask = new SinceGetTask();
					mSinceGetTask.execute(mType);
				}
			}
		});

		// Loading overlay, shown by each task's onPreExecute and faded out in onPostExecute.
		mLoad = item.findViewById(R.id.back);
		((TextView) mLoad.findViewById(R.id.text)).setText(R.string.progress_load_program);

		return item;
	}

	public void refreshProgram() {
		// Fetches only when nothing is held or drawn yet or a reload was requested. An AsyncTask
		// runs only once, so each load needs a new instance.
		if (mType == -1 && (mItemsRun == null || mItemsRun.size() == 0 || mReload || mList.getAdapter() == null)) {
			mRunGetTask = new RunGetTask();
			mRunGetTask.execute();
		} else if (mType > -1 && (mItemsSince == null || mItemsSince.size() == 0 || mReload || mList.getAdapter() == null)) {
			mSinceGetTask = new SinceGetTask();
			mSinceGetTask.execute(mType);
		}
		// Cleared whether or not a load started, so one reload request covers one refresh call.
		if (mReload) {
			mReload = false;
		}
	}

	public void preloadProgram() {
		if (DataCache.hasSince(mType)) {
			Log.i(mType + "", "true");
		} else {
			Log.i(mType + "", "false");
		}
		// Only time lists that DataCache already holds are preloaded. execute runs onPreExecute at
		// once, which shows the overlay, so the next line hides it straight away.
		if (mType > -1 && (mItemsSince == null || mItemsSince.size() == 0 || mReload) && DataCache.hasSince(mType)) {
			mSinceGetTask = new SinceGetTask();
			mSinceGetTask.execute(mType);
			mLoad.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Only the first start auto-loads the running-now list, and a start after onStop cancelled
		// that load; later starts rely on refreshProgram.
		if (mType == -1 && (mFirst == 1 || mRunGetTask.isCancelled())) {
			mRunGetTask = new RunGetTask();
			mRunGetTask.execute();
			mFirst--;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancelling marks the run task so that onStart starts a fresh load after the fragment
		// comes back.
		mRunGetTask.cancel(true);
		mSinceGetTask.cancel(true);
	}

	public void setReload(boolean reload) {
		this.mReload = reload;
	}

	public static TvRunNowFragment newInstance(Bundle args) {
		TvRunNowFragment f = new TvRunNowFragment();
		f.setArguments(args);
		return f;
	}

	public void showRun(ArrayList<Run> programs) {
		// Results arriving while hidden are still kept in mItemsRun; a later refresh fetches them
		// again, as the list has no adapter then.
		if (isVisible()) {
			// An empty or null result shows the IO error only when XMLRetriever reports an error;
			// otherwise it shows the no-data text.
			if ((programs == null || programs.size() == 0) && XMLRetriever.isError()) {
				mList.setVisibility(View.GONE);
				mError.setState(ErrorView.IO_ERROR);
				XMLRetriever.showErrorMessage();
			} else if (programs == null || programs.size() == 0) {
				mList.setVisibility(View.GONE);
				mError.setState(ErrorView.NO_DATA);
			} else {
				mError.setState(ErrorView.OK_HIDE);

				// Index 0 collects favourite stations and index 1 the others; the favourite header
				// is added only when StationT.isFavourite() is true.
				ArrayList<ArrayList<Run>> items = new ArrayList<ArrayList<Run>>();
				items.add(new ArrayList<Run>());
				items.add(new ArrayList<Run>());

				ArrayList<String> groups = new ArrayList<String>();
				if (StationT.isFavourite()) {
					groups.add(getString(R.string.list_sep_favourite));
				}
				groups.add(getString(R.string.list_sep_other));

				for (Run run : programs) {
					if (run != null) {
						if (run.station.favourite == 1) {
							items.get(0).add(run);
						} else {
							items.get(1).add(run);
						}
					}
				}

				// Example: favourites are on but no run is on a favourite station, so items [[],
				// [a, b]] becomes [[a, b]] and groups [fav, other] becomes [other]. When
				// favourites are off, groups is already [other] and keeps it.
				if (items.get(0).size() == 0) {
					items.remove(0);
					if (groups.size() == 2) {
						groups.remove(0);
					}
				}

				mList.setAdapter(new RunAdapter(getActivity(), groups, items));
				// Opens the first group left, which is the favourites when there are any and the
				// others otherwise.
				mList.expandGroup(0);
				mList.setVisibility(View.VISIBLE);

				mList.setOnChildClickListener(this);
			}
		}
	}

	public void showSince(ArrayList<Since> programs) {
		if (isVisible()) {
			if ((programs == null || programs.size() == 0) && XMLRetriever.isError()) {
				mList.setVisibility(View.GONE);
				mError.setState(ErrorView.IO_ERROR);
				XMLRetriever.showErrorMessage();
			} else if (programs == null || programs.size() == 0) {
				mList.setVisibility(View.GONE);
				mError.setState(ErrorView.NO_DATA);
			} else {
				mError.setState(ErrorView.OK_HIDE);

				ArrayList<ArrayList<Since>> items = new ArrayList<ArrayList<Since>>();
				items.add(new ArrayList<Since>());
				items.add(new ArrayList<Since>());

				ArrayList<String> groups = new ArrayList<String>();
				if (StationT.isFavourite()) {
					groups.add(getString(R.string.list_sep_favourite));
				}
				groups.add(getString(R.string.list_sep_other));

				for (Since since : programs) {
					// Entries without a station are dropped as well, because both the grouping and
					// the click target read the station.
					if (since != null && since.station != null) {
						if (since.station.favourite == 1) {
							items.get(0).add(since);
						} else {
							items.get(1).add(since);
						}
					}
				}

				if (items.get(0).size() == 0) {
					items.remove(0);
					if (groups.size() == 2) {
						groups.remove(0);
					}
				}

				mList.setAdapter(new SinceAdapter(getActivity(), groups, items));
				mList.expandGroup(0);
				mList.setVisibility(View.VISIBLE);

				mList.setOnChildClickListener(this);
			}
		}
	}

	private class RunGetTask extends AsyncTask<Void, Void, ArrayList<Run>> {

		@Override
		protected void onPreExecute() {
			mLoad.setVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<Run> doInBackground(Void... params) {
			// Runs on a background thread; the result goes to onPostExecute on the UI thread.
			return ProgramT.getFavouriteSortedRunList();
		}

		@Override
		protected void onPostExecute(ArrayList<Run> programs) {
			Animations.runFadeOutAnimationOn(mActivity, mLoad);
			mLoad.setVisibility(View.GONE);
			mItemsRun = programs;
			showRun(programs);

			// Marks the finished task as cancelled, so the next onStart sees isCancelled and loads
			// again.
			cancel(true);
		}
	}

	private class SinceGetTask extends AsyncTask<Integer, Void, ArrayList<Since>> {

		@Override
		protected void onPreExecute() {
			mLoad.setVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<Since> doInBackground(Integer... params) {
			// params[0] is the mType passed to execute.
			return ProgramT.getFavouriteSortedSinceList(params[0]);
		}

		@Override
		protected void onPostExecute(ArrayList<Since> programs) {
			Animations.runFadeOutAnimationOn(mActivity, mLoad);
			mLoad.setVisibility(View.GONE);
			mItemsSince = programs;
			showSince(programs);
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// The row's object type decides the mode: a Run opens the station alone, and a Since also
		// sends the time.
		Object o = parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
		if (o instanceof Run) {
			Run p = (Run) o;

			Intent detail = new Intent(mActivity, TvProgram.class);
			detail.putExtra("station_id", p.station.id);
			startActivity(detail);
		} else if (o instanceof Since) {
			Since p = (Since) o;

			Intent detail = new Intent(mActivity, TvProgram.class);
			detail.putExtra("station_id", p.station.id);
			// Passes the time value this list was loaded for.
			detail.putExtra(SINCE_TIME, mType);
			startActivity(detail);
		}
		// Returning false leaves the click reported as not handled.
		return false;
	}
}
