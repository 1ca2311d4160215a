/*
 * Shows the user's seen-films list as a paged list that can be filtered by search text, and is the
 * base type that UserDetailDVDFragment extends. SeenTask loads the first page from offset 0 off
 * the main thread and passes it to showDetail, which opens a login screen, shows an error, fills
 * the list or shows an empty state. SeenMoreTask appends later pages on loadMoreData calls, at
 * most one at a time. Search, reset/refresh and taps on the error view start a fresh SeenTask with
 * the current filter, and onStop cancels both tasks.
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
import cz.renlebex.apps.fdb.adapters.UserSeenFilmAdapter;
import cz.renlebex.apps.fdb.api.UserFilm;
import cz.renlebex.apps.fdb.api.UserFilmMeta;
import cz.renlebex.apps.fdb.api.UserT;
import cz.renlebex.apps.fdb.api.XMLRetriever;
import cz.renlebex.apps.fdb.utils.Animations;
import cz.renlebex.apps.fdb.views.ErrorView;
import cz.renlebex.apps.fdb.views.ListLoadView;

import java.util.ArrayList;

public class UserDetailFragment extends Fragment implements AdapterView.OnItemClickListener,
        ExpandableListView.OnChildClickListener, EndlessHandler {

    /**
     * Read from the "num" argument, -1 without arguments; first-page data and an adapter come only
     * when it equals UserDetail.SEEN.
     */
    public int mType;
    /**
     * Current filter; "" means unfiltered and hides the header's search bar.
     */
    private String mSearch;
    private FragmentActivity mActivity;
    private ListView mList;
    private ArrayAdapter<UserFilm> mAdapter;
    private ErrorView mError;
    private View mLoad;
    private ArrayList<UserFilm> mItems;
    private ListLoadView mLoader;
    /**
     * The page-append task; a new one starts only once this is null or finished.
     */
    private SeenMoreTask moreTask;
    private View mSearched;
    private TextView mSearchedText;
    private ImageView mSearchedButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so the field values and the mFirst counter survive activity recreation.
        setRetainInstance(true);
        mActivity = getActivity();
        mType = getArguments() != null ? getArguments().getInt("num") : -1;
        mSearch = "";
        // Not executed here; it only keeps mSeenTask non-null before the first real load.
        mSeenTask = new SeenTask(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Header with the "searched" bar and clear button, shown only while a filter is active.
        View header = inflater.inflate(R.layout.user_searched, null);
        mSearched = header.findViewById(R.id.title_box);
        mSearched.setVisibility(View.GONE);
        mSearchedText = (TextView) mSearched.findViewById(R.id.title_name);
        mSearchedButton = (ImageView) mSearched.findViewById(R.id.clear);
        mSearchedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search("");
            }
        });
        View item = inflater.inflate(R.layout.flinger_list, container, false);
        mList = (ListView) item.findViewById(R.id.list);
        mList.setDivider(null);
        // Header and footer go in before any adapter; both are non-selectable so clicks land only
        // on film rows.
        mList.addHeaderView(header, "", false);
        mList.setHeaderDividersEnabled(false);
        mList.setFooterDividersEnabled(false);
        mLoader = new ListLoadView(mActivity);
        mList.addFooterView(mLoader, "", false);

        mError = (ErrorView) item.findViewById(R.id.error);
        // Tapping the error view reloads the first page with the current filter.
        mError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSeenTask = new SeenTask(0, mSearch);
                mSeenTask.execute(mType);
            }
        });
        mLoad = item.findViewById(R.id.back);
        return item;
    }

    @Override
    public void onStart() {
        super.onStart();
        // One automatic load, only for mType 0; mFirst goes from 1 to 0 so it never repeats.
        if (mType == 0 && mFirst == 1) {
            mSeenTask = new SeenTask(0);
            mSeenTask.execute(mType);
            mFirst--;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelled tasks skip onPostExecute, so no views are updated after stop.
        if (mSeenTask != null)
            mSeenTask.cancel(true);
        if (moreTask != null)
            moreTask.cancel(true);
    }

    public void reset() {
        // When hidden, only the flag is set; the next refresh then reloads even with items
        // present.
        mRefresh = true;
        if (isVisible()) {
            refresh();
        }
    }

    public void refresh() {
        // Reloads when nothing is loaded or drawn (a list loaded while hidden has no adapter), or a
        // reset is pending.
        if (mItems == null || mItems.size() == 0 || mRefresh || mList.getAdapter() == null) {
            mSeenTask = new SeenTask(0, mSearch);
            mSeenTask.execute(mType);
            mRefresh = false;
        }
    }

    public static UserDetailFragment newInstance(Bundle args) {
        UserDetailFragment f = new UserDetailFragment();
        f.setArguments(args);
        return f;
    }

    public void showDetail(UserFilmMeta meta) {
        // Skipped while hidden; otherwise a rejected login wins, then XMLRetriever's static error
        // state, then the item check.
        if (isVisible()) {
            if (meta.mLoginState == UserT.VERIFY_BAD) {
                Intent intent = new Intent(mActivity, UserLogin.class);
                intent.putExtra("change", true);
                intent.putExtra("return", true);
                // RELOG_CODE lets the activity handle the login result in its onActivityResult.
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
                        mSearchedText.setText(mActivity.getString(R.string.main_searched) + " „" + mSearch + "“");
                    }

                    // 2: seen films
                    if (mType == UserDetail.SEEN) {
                        // Given this fragment and meta.count; SeenMoreTask appends later pages to
                        // this adapter.
                        mAdapter = new UserSeenFilmAdapter(this, meta.items, mType, meta.count);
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
                    // The empty adapter clears earlier rows but keeps the header, so an active
                    // filter can still be cleared.
                    mList.setAdapter(new ArrayAdapter<String>(mActivity, 0, new String[0]));
                    // No setNoData call here, so ErrorView keeps its own no-data text for both
                    // filtered and unfiltered results.
                    mError.setState(ErrorView.NO_DATA);
                    XMLRetriever.showErrorMessage();
                }
            }
        }
    }

    private int mFirst = 1;
    private boolean mRefresh = false;
    private SeenTask mSeenTask;

    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Header rows are accounted for by getItemAtPosition; films with a non-positive id are not
        // opened.
        UserFilm film = (UserFilm) parent.getItemAtPosition(position);
        if (film.id > 0) {
            Intent detail = new Intent(mActivity,
                    FilmDetail.class);
            detail.putExtra("id", String.valueOf(film.id));
            detail.putExtra("user_act", true);
            mActivity.startActivityForResult(detail,
                    FilmDetail.CHANGE);
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                int childPosition, long id) {
        // Child clicks are never consumed.
        return false;
    }

    /**
     * First-page loader; the execute parameter is ignored and mType decides the request when the
     * task runs.
     */
    private class SeenTask extends AsyncTask<Integer, Void, UserFilmMeta> {

        private int from;
        private String search = "";

        public SeenTask(int from) {
            this.from = from;
        }

        public SeenTask(int from, String search) {
            this.from = from;
            this.search = search;
        }

        @Override
        protected void onPreExecute() {
            mLoad.setVisibility(View.VISIBLE);
        }

        @Override
        protected UserFilmMeta doInBackground(Integer... params) {
            if (mType == UserDetail.SEEN) {
                // Fetches UserDetail.LIMIT seen films from offset from with the saved sort order;
                // any other mType returns null.
                return UserT.getSeen(from, UserDetail.LIMIT, search, Preferences.getSeenSort(getActivity()).intValue());
            }
            return null;
        }

        @Override
        protected void onPostExecute(UserFilmMeta item) {
            // On null the overlay stays visible and nothing else changes.
            if (item != null) {
                Animations.runFadeOutAnimationOn(mActivity, mLoad);
                mLoad.setVisibility(View.GONE);
                // Set even when showDetail skips drawing while hidden; refresh() then still
                // reloads, as the list has no adapter.
                mItems = item.items;
                showDetail(item);
            }
        }
    }

    public void search(String text) {
        // Hidden fragments ignore searches, leaving mSearch unchanged; a search always restarts
        // from offset 0.
        if (isVisible()) {
            mSearch = text;
            mSeenTask = new SeenTask(0, text);
            mSeenTask.execute(mType);
        }
    }

    private class SeenMoreTask extends AsyncTask<Integer, Void, UserFilmMeta> {

        private int from;
        private String search = "";

        public SeenMoreTask(int from, String search) {
            this.from = from;
            this.search = search;
        }

        @Override
        protected void onPreExecute() {
            mLoader.setState(ListLoadView.LOAD);
        }

        @Override
        protected UserFilmMeta doInBackground(Integer... params) {
            // Unlike SeenTask, it doesn't check mType and always requests seen films.
            return UserT.getSeen(from, UserDetail.LIMIT, search, Preferences.getSeenSort(getActivity()));
        }

        @Override
        protected void onPostExecute(UserFilmMeta item) {
            if (XMLRetriever.isError()) {
                XMLRetriever.showErrorMessage();
                // After an error the footer becomes a retry button for the same offset, using the
                // filter current at tap time.
                mLoader.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        moreTask = new SeenMoreTask(from, mSearch);
                        moreTask.execute();
                    }
                });
                mLoader.setState(ListLoadView.ERROR);
            } else if (item != null) {
                ((UserSeenFilmAdapter) mAdapter).addItems(item.items);
                mLoader.setState(ListLoadView.HIDE);
            }
        }
    }

    @Override
    public void loadMoreData(int from) {
        // A request made while an append is still running is dropped, not queued.
        if (moreTask == null || moreTask.getStatus() == AsyncTask.Status.FINISHED) {
            moreTask = new SeenMoreTask(from, mSearch);
            moreTask.execute();
        }
    }
}
