/*
 * Loads the TV tips list for the type given in the "num" argument (-1 when absent) and shows it in
 * a ListView. Clicking a tip opens FilmDetail for its film. TipGetTask fetches the tips off the UI
 * thread and, for type 0 with the hide preference on, keeps only tips whose isPresent is true. It
 * then stores the result in mItems and draws it only if the fragment is visible. A result that is
 * shown empty sets mNoData, after which refresh loads again only when a reload was requested
 * through setReload.
 */
package cz.renlebex.apps.fdb.fragments;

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

import cz.renlebex.apps.fdb.FilmDetail;
import cz.renlebex.apps.fdb.Preferences;
import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.adapters.TipAdapter;
import cz.renlebex.apps.fdb.api.ProgramT;
import cz.renlebex.apps.fdb.api.StationT;
import cz.renlebex.apps.fdb.api.Tip;
import cz.renlebex.apps.fdb.api.XMLRetriever;
import cz.renlebex.apps.fdb.data.DataCache;
import cz.renlebex.apps.fdb.utils.Animations;
import cz.renlebex.apps.fdb.views.ErrorView;

import java.util.ArrayList;

/**
 * This class represents tips from tv program
 *
 */
public class TvTipsFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Starts at 1 and is decremented after the first direct load of type 0 in onStart.
     */
    private int mFirst = 1;
    /**
     * Passed to ProgramT.getTipList and to TipAdapter; type -1 is fetched again on every refresh
     * or preload.
     */
    public int mType;
    private FragmentActivity mActivity;
    private TipGetTask mTipGetTask;
    private ListView mList;
    private ErrorView mError;
    private View mLoad;
    private ArrayList<Tip> mItems;
    /**
     * Set true only in showTip and not reset in this class, so refresh stops loading unless
     * mReload is set.
     */
    private boolean mNoData = false;
    private boolean mReload = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        mActivity = getActivity();
        mType = getArguments() != null ? getArguments().getInt("num") : -1;
        mTipGetTask = new TipGetTask();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View item = inflater.inflate(R.layout.flinger_list, container, false);

        mList = (ListView) item.findViewById(R.id.list);

        mError = (ErrorView) item.findViewById(R.id.error);
        // The no-data text names favourites only when the favourite stations and the tip filter
        // preference are both on.
        if (StationT.isFavourite() && Preferences.filterTvTips(mActivity)) {
            mError.setNoData(R.string.tip_fav_no_data);
        } else {
            mError.setNoData(R.string.tip_no_data);
        }

        mError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the error view always starts a new task for the same type.
                mTipGetTask = new TipGetTask();
                mTipGetTask.execute(mType);
            }
        });

        mLoad = item.findViewById(R.id.back);
        ((TextView) mLoad.findViewById(R.id.text)).setText(R.string.progress_tv_tip);

        return item;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Type 0 loads directly on its first start, and on a start after onStop cancelled its
        // load; every other start goes through preload.
        if (mType == 0 && (mFirst == 1 || mTipGetTask.isCancelled())) {
            mTipGetTask = new TipGetTask();
            mTipGetTask.execute(mType);
            mFirst--;
        } else {
            preload();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Marks the task cancelled so that the next onStart of type 0 loads again.
        mTipGetTask.cancel(true);
    }

    public void setReload(boolean reload) {
        this.mReload = reload;
    }

    public void refresh() {
        // Loads only when the last task has finished. A task still running is left to deliver its
        // result, and one never executed counts as not finished.
        if (mTipGetTask != null && !mTipGetTask.getStatus().equals(AsyncTask.Status.RUNNING)
                && mTipGetTask.getStatus() == AsyncTask.Status.FINISHED) {
            if (!mNoData || mReload) {
                // A list loaded while hidden was never drawn and has no adapter, so it loads again.
                if (mItems == null || mItems.size() == 0 || mType == -1 || mReload || mList.getAdapter() == null) {
                    mTipGetTask = new TipGetTask();
                    mTipGetTask.execute(mType);
                }
                if (mReload) {
                    mReload = false;
                }
            }
        }
    }

    public void preload() {
        if (!(mNoData && !mReload) && DataCache.hasTvTips(mType)) {
        }

        // Fetches when nothing is held, for type -1, or when a reload was requested; unlike
        // refresh, it does not check the state of the last task.
        if (mItems == null || mItems.size() == 0 || mType == -1 || mReload) {
            mTipGetTask = new TipGetTask();
            mTipGetTask.execute(mType);
        }
        // One reload request applies to one preload call.
        if (mReload) {
            mReload = false;
        }
    }

    public static TvTipsFragment newInstance(Bundle args) {
        TvTipsFragment f = new TvTipsFragment();
        f.setArguments(args);
        return f;
    }

    public void showTip(ArrayList<Tip> items) {
        if (isVisible()) {
            if ((items == null || items.size() == 0) && XMLRetriever.isError()) {
                mList.setVisibility(View.GONE);
                mError.setState(ErrorView.IO_ERROR);
                XMLRetriever.showErrorMessage();
            } else if (items == null || items.size() == 0) {
                // Set only when the empty result is actually shown, that is while the fragment is
                // visible.
                mNoData = true;
                mList.setVisibility(View.GONE);
                mError.setState(ErrorView.NO_DATA);
            } else {
                mError.setState(ErrorView.OK_HIDE);
                // The adapter receives this fragment and the type as well as the tips.
                mList.setAdapter(new TipAdapter(this, R.layout.tip_item, items, mType));
                mList.setVisibility(View.VISIBLE);
                mList.setOnItemClickListener(this);
            }
        }
    }

    private class TipGetTask extends AsyncTask<Integer, Void, ArrayList<Tip>> {

        @Override
        protected void onPreExecute() {
            mLoad.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<Tip> doInBackground(Integer... params) {
            return ProgramT.getTipList(params[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<Tip> programs) {
            Animations.runFadeOutAnimationOn(mActivity, mLoad);
            mLoad.setVisibility(View.GONE);

            // Example: type 0 with the hide preference on and tips [a, b, c], where only b is not
            // present, leaves [a, c]. Other cases keep the list exactly as returned.
            mItems = new ArrayList<Tip>();
            if (mType == 0 && Preferences.hideTvTips(mActivity)) {
                for (Tip tip : programs) {
                    if (tip.isPresent()) {
                        mItems.add(tip);
                    }
                }
            } else {
                mItems = programs;
            }

            // mItems is stored even when showTip draws nothing because the fragment is hidden.
            showTip(mItems);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
        Tip p = (Tip) parentView.getItemAtPosition(position);
        // Tips whose film id is 0 or less open nothing; other ids are passed as a string under
        // "id".
        if (p.film.id > 0) {
            Intent detail = new Intent(mActivity, FilmDetail.class);
            detail.putExtra("id", String.valueOf(p.film.id));
            startActivity(detail);
        }
    }
}
