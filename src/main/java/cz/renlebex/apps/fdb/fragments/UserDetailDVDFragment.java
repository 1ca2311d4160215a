/*
 * Shows a user's DVD collection or film library as a paged list that can be filtered by search
 * text. mType, read from the "num" argument, picks which UserT call and adapter are used. DVDTask
 * fetches the first page from offset 0 off the main thread and hands it to showDetail, which shows
 * a login screen, an error, the list or an empty state. DVDMoreTask appends further pages when
 * loadMoreData is called. Search, reset/refresh and taps on the error view each start a fresh
 * DVDTask with the current filter, and onStop cancels both tasks. It extends UserDetailFragment
 * but declares its own private copies of the state fields, so the base class's fields set by super
 * calls are separate.
 */
package cz.renlebex.apps.fdb.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cz.renlebex.apps.fdb.FilmDetail;
import cz.renlebex.apps.fdb.Preferences;
import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.UserDetail;
import cz.renlebex.apps.fdb.UserLogin;
import cz.renlebex.apps.fdb.adapters.UserDVDFilmAdapter;
import cz.renlebex.apps.fdb.api.UserFilm;
import cz.renlebex.apps.fdb.api.UserFilmMeta;
import cz.renlebex.apps.fdb.api.UserT;
import cz.renlebex.apps.fdb.api.XMLRetriever;
import cz.renlebex.apps.fdb.utils.Animations;
import cz.renlebex.apps.fdb.views.ErrorView;
import cz.renlebex.apps.fdb.views.ListLoadView;

import java.util.ArrayList;

public class UserDetailDVDFragment extends UserDetailFragment implements AdapterView.OnItemClickListener,
        ExpandableListView.OnChildClickListener, EndlessHandler {

    /**
     * Value of the "num" argument, or -1 without arguments; compared with UserDetail.DVD and
     * FILMOTEKA to choose the endpoint and the adapter.
     */
    public int mType;
    /**
     * Current filter text; "" means unfiltered, and it decides whether the header's search bar is
     * shown and which no-data message appears.
     */
    private String mSearch;
    /**
     * String resource for an empty unfiltered list; it stays 0 when mType is neither DVD nor
     * FILMOTEKA.
     */
    private int mEmpty;
    private FragmentActivity mActivity;
    private ListView mList;
    private ArrayAdapter<UserFilm> mAdapter;
    private ErrorView mError;
    private View mLoad;
    private ArrayList<UserFilm> mItems;
    private ListLoadView mLoader;
    /**
     * The page-append task; loadMoreData starts a new one only when this is null or finished, so
     * at most one append runs at a time.
     */
    private DVDMoreTask moreTask;
    private View mSearched;
    private TextView mSearchedText;
    private ImageView mSearchedButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        mActivity = getActivity();
        mType = getArguments() != null ? getArguments().getInt("num") : -1;
        mSearch = "";
        // Created but not started, so mDVDTask is non-null before any load; each load builds a new
        // task, because an AsyncTask can be executed only once.
        mDVDTask = new DVDTask(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; it becomes the list header holding the "searched" bar and its
        // clear button, hidden until a filtered result is shown.
        View header = inflater.inflate(R.layout.user_searched, null);
        mSearched = header.findViewById(R.id.title_box);
        mSearched.setVisibility(View.GONE);
        mSearchedText = (TextView) mSearched.findViewById(R.id.title_name);
        mSearchedButton = (ImageView) mSearched.findViewById(R.id.clear);
        mSearchedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing runs an unfiltered search, which also resets mSearch to "" when the
                // fragment is visible.
                search("");
            }
        });
        View item = inflater.inflate(R.layout.flinger_list, container, false);
        mList = (ListView) item.findViewById(R.id.list);
        mList.setDivider(null);
        // Header and footer are added as non-selectable rows before any adapter is set, which
        // older ListView versions require.
        mList.addHeaderView(header, "", false);
        mList.setHeaderDividersEnabled(false);
        mList.setFooterDividersEnabled(false);
        // The footer shows the paging state (LOAD, ERROR, HIDE) set by DVDMoreTask, separate from
        // the full-screen mLoad overlay used for first pages.
        mLoader = new ListLoadView(mActivity);
        mList.addFooterView(mLoader, "", false);
        mError = (ErrorView) item.findViewById(R.id.error);
        // Default text for filtered results; showDetail switches it to mEmpty when the search is
        // empty.
        mError.setNoData(R.string.search_not_found);
        // 4: film library, 3: DVD collection
        if (mType == UserDetail.FILMOTEKA) {
            mEmpty = R.string.user_library_no_data;
        } else if (mType == UserDetail.DVD) {
            mEmpty = R.string.user_dvd_no_data;
        }

        mError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the error view retries the first page with the current filter.
                mDVDTask = new DVDTask(0, mSearch);
                mDVDTask.execute(mType);
            }
        });
        mLoad = item.findViewById(R.id.back);
        return item;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Auto-loads once and only when mType is 0; mFirst drops from 1 to 0 so later starts skip
        // it, and other types load through refresh or search.
        if (mType == 0 && mFirst == 1) {
            mDVDTask = new DVDTask(0);
            mDVDTask.execute(mType);
            mFirst--;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // cancel(true) may interrupt the fetch, and a cancelled AsyncTask skips onPostExecute, so
        // no views are touched after the fragment stops.
        if (mDVDTask != null)
            mDVDTask.cancel(true);
        if (moreTask != null)
            moreTask.cancel(true);
    }

    @Override
    public void reset() {
        // While hidden, the flag alone is kept, and it forces the next refresh to reload even if
        // items are already present.
        mRefresh = true;
        if (isVisible())
            refresh();
    }

    @Override
    public void refresh() {
        // Reloads only when nothing is loaded or drawn yet (a list loaded while hidden has no
        // adapter) or a reset is pending, so repeated calls don't refetch a filled list.
        if (mItems == null || mItems.size() == 0 || mRefresh || mList.getAdapter() == null) {
            mDVDTask = new DVDTask(0, mSearch);
            mDVDTask.execute(mType);
            mRefresh = false;
        }
    }

    /**
     * Static, so it hides the base newInstance rather than overriding it; calling it on this class
     * builds a DVD fragment typed as the base class.
     */
    public static UserDetailFragment newInstance(Bundle args) {
        return UserDetailDVDFragment.newDvdInstance(args);
    }

    public static UserDetailDVDFragment newDvdInstance(Bundle args) {
        UserDetailDVDFragment f = new UserDetailDVDFragment();
        f.setArguments(args);
        return f;
    }

    public void showDetail(UserFilmMeta meta) {
        Log.i("showDetail", meta.count + "");
        // Nothing is drawn while the fragment is hidden; the checks run in order: rejected login,
        // then XMLRetriever's static error state, then items, then the empty state.
        if (isVisible()) {
            // A rejected login opens UserLogin for RELOG_CODE instead of showing the list.
            if (meta.mLoginState == UserT.VERIFY_BAD) {
                Intent intent = new Intent(mActivity, UserLogin.class);
                intent.putExtra("change", true);
                intent.putExtra("return", true);
                mActivity.startActivityForResult(intent, UserDetail.RELOG_CODE);
            } else if (XMLRetriever.isError()) {
                mList.setVisibility(View.GONE);
                mError.setState(ErrorView.IO_ERROR);
                XMLRetriever.showErrorMessage();
            } else {
                if (meta != null && meta.items != null && meta.items.size() != 0) {
                    mError.setState(ErrorView.OK_HIDE);
                    if (mSearch.equals("")) {
                        mSearched.setVisibility(View.GONE);
                    } else {
                        mSearched.setVisibility(View.VISIBLE);
                        // For a search of "Alien" the bar reads the main_searched text followed by
                        // „Alien“ in Czech quotation marks.
                        mSearchedText.setText(mActivity.getString(R.string.main_searched) + " „" + mSearch + "“");
                    }

                    if (mType == UserDetail.DVD || mType == UserDetail.FILMOTEKA) {
                        // The adapter gets this fragment and meta.count; DVDMoreTask later appends
                        // pages to this same adapter.
                        mAdapter = new UserDVDFilmAdapter(this, meta.items, mType, meta.count);
                        mList.setAdapter(mAdapter);
                        mList.setOnItemClickListener(this);
                    }
                    mList.setVisibility(View.VISIBLE);
                } else {
                    mList.setVisibility(View.VISIBLE);
                    if (mSearch.equals("")) {
                        mSearched.setVisibility(View.GONE);
                    } else {
                        mSearched.setVisibility(View.VISIBLE);
                        mSearchedText.setText(mActivity.getString(R.string.main_searched) + " „" + mSearch + "“");
                    }
                    // An empty adapter drops any earlier rows while the list stays visible, so the
                    // header's clear button remains reachable.
                    mList.setAdapter(new ArrayAdapter<String>(mActivity, 0, new String[0]));
                    if (mSearch.equals("")) {
                        mError.setNoData(mEmpty);
                    } else {
                        mError.setNoData(R.string.search_not_found);
                    }
                    mError.setState(ErrorView.NO_DATA);
                    XMLRetriever.showErrorMessage();
                }
            }
        }
    }

    private int mFirst = 1;
    private boolean mRefresh = false;
    private DVDTask mDVDTask;

    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // getItemAtPosition accounts for the header row; rows whose film id is not positive open
        // nothing.
        UserFilm film = (UserFilm) parent.getItemAtPosition(position);
        if (film.id > 0) {
            Intent detail = new Intent(mActivity,
                    FilmDetail.class);
            detail.putExtra("id", String.valueOf(film.id));
            detail.putExtra("user_act", true);
            // Started from the activity, so the FilmDetail.CHANGE result goes to the activity's
            // onActivityResult.
            mActivity.startActivityForResult(detail,
                    FilmDetail.CHANGE);
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                int childPosition, long id) {
        // Returning false leaves child clicks unhandled.
        return false;
    }

    /**
     * Loads one page starting at from; the execute parameter is ignored and mType is read when the
     * task runs.
     */
    private class DVDTask extends AsyncTask<Integer, Void, UserFilmMeta> {

        private int from;
        private String search = "";

        public DVDTask(int from) {
            this.from = from;
        }

        public DVDTask(int from, String search) {
            this.from = from;
            this.search = search;
        }

        @Override
        protected void onPreExecute() {
            mLoad.setVisibility(View.VISIBLE);
        }

        @Override
        protected UserFilmMeta doInBackground(Integer... params) {
            if (mType == UserDetail.DVD) {
                // Both branches fetch UserDetail.LIMIT items from offset from with the saved sort
                // order; for any other mType the result is null.
                return UserT.getDVD(from, UserDetail.LIMIT, search, Preferences.getDvdSort(mActivity).intValue());
            } else if (mType == UserDetail.FILMOTEKA) {
                return UserT.getFilmoteka(from, UserDetail.LIMIT, search, Preferences.getFilmSort(mActivity).intValue());
            }
            return null;
        }

        @Override
        protected void onPostExecute(UserFilmMeta item) {
            // A null result leaves the loading overlay showing and the list unchanged.
            if (item != null) {
                Animations.runFadeOutAnimationOn(mActivity, mLoad);
                mLoad.setVisibility(View.GONE);
                // Set even when showDetail skips drawing; refresh() then still reloads, as the
                // list has no adapter.
                mItems = item.items;
                showDetail(item);
            }
        }
    }

    @Override
    public void search(String text) {
        if (isVisible()) {
            mSearch = text;
            mDVDTask = new DVDTask(0, text);
            mDVDTask.execute(mType);
        }
    }

    /**
     * Fetches a later page and appends it to the current adapter instead of replacing the list.
     */
    private class DVDMoreTask extends AsyncTask<Integer, Void, UserFilmMeta> {

        private int from;
        private String search = "";

        public DVDMoreTask(int from, String search) {
            this.from = from;
            this.search = search;
        }

        @Override
        protected void onPreExecute() {
            mLoader.setState(ListLoadView.LOAD);
        }

        @Override
        protected UserFilmMeta doInBackground(Integer... params) {
            if (mType == UserDetail.DVD) {
                return UserT.getDVD(from, UserDetail.LIMIT, search, Preferences.getDvdSort(mActivity).intValue());
            } else if (mType == UserDetail.FILMOTEKA) {
                return UserT.getFilmoteka(from, UserDetail.LIMIT, search, Preferences.getFilmSort(mActivity).intValue());
            }
            return null;

        }

        @Override
        protected void onPostExecute(UserFilmMeta item) {
            if (XMLRetriever.isError()) {
                XMLRetriever.showErrorMessage();
                // On error the footer becomes a retry button that repeats the same offset with the
                // filter current at the time of the tap.
                mLoader.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        moreTask = new DVDMoreTask(from, mSearch);
                        moreTask.execute();
                    }
                });
                mLoader.setState(ListLoadView.ERROR);
            } else if (item != null) {
                ((UserDVDFilmAdapter) mAdapter).addItems(item.items);
                mLoader.setState(ListLoadView.HIDE);
            }

        }
    }

    @Override
    public void loadMoreData(int from) {
        // A call that arrives while an append is running is dropped rather than queued, so the
        // caller must ask again for that offset.
        if (moreTask == null || moreTask.getStatus() == AsyncTask.Status.FINISHED) {
            moreTask = new DVDMoreTask(from, mSearch);
            moreTask.execute();
        }
    }
}
