/*
 * Shows a drag-sortable list of cinemas near the device. The nearby cinemas are found by taking
 * the LocationClient's last known position, reverse-geocoding it, and querying CinemaT on a
 * background task. The host activity must implement CinemaFavouriteListener: it receives the list
 * and position for its map, drives the progress indicator and reports whether the map is shown.
 * The instance is retained, so the adapter and cinema list survive activity recreation, and
 * onAttach rebinds the adapter to the new activity. The client connects in onStart and disconnects
 * in onStop, and a lookup runs when it connects with an empty list or when refreshLocation is
 * called.
 */
package cz.renlebex.apps.fdb.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import cz.renlebex.apps.fdb.CinemaDetail;
import cz.renlebex.apps.fdb.CinemaSearch;
import cz.renlebex.apps.fdb.Preferences;
import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.adapters.CinemaFavouriteAdapter;
import cz.renlebex.apps.fdb.api.Cinema;
import cz.renlebex.apps.fdb.api.CinemaT;
import cz.renlebex.apps.fdb.api.XMLRetriever;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CinemaFavouriteFragment extends Fragment implements LocationListener, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

    private CinemaFavouriteAdapter mAdapter;
    private CinemaFavouriteListener mListener;
    private LocationClient mLocationClient;
    /**
     * Position from the last lookup, or null before one succeeds or when the client had no cached
     * fix; it is written on the background thread and read on the UI thread.
     */
    private LatLng mLocation;
    /**
     * Reverse-geocoded address of mLocation; it keeps the previous value when a new geocode fails
     * or returns no single match.
     */
    private Address mAddress;
    public boolean mShowMenu;
    private CinemaT mCinemaT;
    public DragSortListView mList;
    /**
     * List backing the adapter; refreshLocation clears it in place, and a successful lookup
     * replaces it with the task's result.
     */
    private ArrayList<Cinema> mCinemas;
    private View mNoItems;
    private View mFooter;
    public float mExpandedState = 0.4f;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (CinemaFavouriteListener) activity;
            // On first attach mAdapter is still null because onCreate runs after onAttach; after
            // recreation the retained adapter still holds the old activity and is given the new
            // one.
            if (mAdapter != null) {
                mAdapter.setNewContext(activity);
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement CinemaFavouriteListener");
        }
    }

    @Override
    public void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);

        // Retaining keeps mCinemas, mAdapter and any running task across configuration changes, so
        // the location is not fetched again.
        setRetainInstance(true);

        mShowMenu = Preferences.showMap(getActivity());

        mCinemaT = new CinemaT();

        // This fragment is both callback for the client, so onConnected can start the first
        // lookup; the connect call itself happens in onStart.
        mLocationClient = new LocationClient(getActivity(), this, this);

        mCinemas = new ArrayList<Cinema>();

        mAdapter = new CinemaFavouriteAdapter(getActivity(), R.layout.cinema_item, mCinemas);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.f_kino_favourite, container);

        mList = (DragSortListView) rootView.findViewById(R.id.list);
        mNoItems = rootView.findViewById(R.id.no_items);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int i, long l) {
                // While the map is shown, a tap on an unselected row only selects it and shows
                // that cinema on the map; a second tap on the same row, or any tap with no map,
                // opens the detail screen.
                if (mListener.isMapShown() && !mAdapter.isSelected(i)) {
                    mAdapter.setSelected(i);
                    mListener.showCinema((Cinema) adapter.getItemAtPosition(i));
                } else {
                    showDetail((Cinema) adapter.getItemAtPosition(i));
                }
            }
        });
        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                showDetail((Cinema) adapterView.getItemAtPosition(i));
                return true;
            }
        });

        Button search = (Button) rootView.findViewById(R.id.search_more);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent detail = new Intent(getActivity(), CinemaSearch.class);
                startActivity(detail);
            }
        });

        // The footer is inflated once and kept, so onResume can add or remove this same view as
        // the network provider is switched on or off.
        mFooter = inflater.inflate(R.layout.cinema_no_location, null);

        Button setup = (Button) mFooter.findViewById(R.id.open_settings);
        setup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
            }
        });

        mList.addFooterView(mFooter);

        mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mList.setAdapter(mAdapter);

        // One controller serves as both float-view manager and touch listener, so drags begin only
        // from the grabber and stay on their side of the adapter's divider row.
        SectionController controller = new SectionController(mList, mAdapter);
        mList.setFloatViewManager(controller);
        mList.setOnTouchListener(controller);

        mList.setDividerHeight(0);

        RefreshList();

        return rootView;
    }

    /**
     * Entry point by position; it does nothing when the adapter returns null for that position.
     */
    public void showDetail(int position) {
        if (mAdapter.getItem(position) != null) {
            showDetail(mAdapter.getItem(position));
        }
    }

    private void showDetail(Cinema item) {
        Gson gson = new Gson();
        Intent detail = new Intent(getActivity(), CinemaDetail.class);

        // The cinema travels as a Gson JSON string in the "cinema" extra.
        detail.putExtra("cinema", gson.toJson(item));
        startActivity(detail);
        getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
    }

    public void RefreshList() {
        // Exactly one of the list and the no-items view is visible at a time.
        if (mAdapter.isEmpty()) {
            mList.setVisibility(View.GONE);
            mNoItems.setVisibility(View.VISIBLE);
        } else {
            mNoItems.setVisibility(View.GONE);
            mList.setVisibility(View.VISIBLE);
        }

    }

    private boolean checkIfNetworkLocationAvailable(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        return manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public void resetCinemas() {
        // Feeds the current list and location back through the adapter, then passes the adapter's
        // items to the listener so the map matches the list.
        mAdapter.refreshCinemas(mCinemas, mLocation, true);
        mListener.reloadCinemas(mAdapter.getItems());
    }

    @Override
    public void onResume() {
        if (getActivity() != null) {
            if (!checkIfNetworkLocationAvailable(getActivity())) {
                // The footer count check stops the footer being added twice, since onCreateView
                // already added it once.
                if (mList.getFooterViewsCount() == 0) {
                    mList.addFooterView(mFooter);
                }
            } else {
                if (mList.getFooterViewsCount() > 0) {
                    mList.removeFooterView(mFooter);
                }
            }
            resetCinemas();
        }
        super.onResume();
    }

    public void refreshLocation() {
        // The list and adapter are emptied before the lookup so stale cinemas disappear; the
        // progress started here is ended either by getLocation or by the task.
        mCinemas.clear();
        mAdapter.refreshCinemas(mCinemas, mLocation, false);
        mListener.StartProgress();
        getLocation();
    }

    private NearCinemaGetTask mNearTask;

    public void getLocation() {
        // A task starts only when Play services are available, the client is connected and no
        // earlier task is pending or running; otherwise progress is ended at once so the indicator
        // does not stay on.
        if (mListener.servicesConnected() && mLocationClient.isConnected() && (mNearTask == null || (mNearTask != null && mNearTask.getStatus() == AsyncTask.Status.FINISHED))) {
            mNearTask = new NearCinemaGetTask();
            mNearTask.execute();
        } else {
            mListener.EndProgress();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mLocationClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        mLocationClient.disconnect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i("onConnected", "connectionHint");
        // Only an empty list triggers a fetch, so a reconnect in onStart of the retained fragment
        // keeps earlier results.
        if (mCinemas.size() == 0) {
            getLocation();
        }
    }

    @Override
    public void onLocationChanged(final Location location) {
        Log.i("onLocationChanged", location != null ? location.getLatitude() + " | " + location.getLongitude() : "null");
    }

    @Override
    public void onDisconnected() {
        Log.i("onDisconnected", "aaa");
    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i("onConnectionFailed", "result");
    }

    public void setWeight(float weight) {
        // Assumes the list's parent is a LinearLayout; the params are re-applied only when the
        // weight differs, which avoids a needless layout pass.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mList.getLayoutParams();

        if (lp.weight != weight) {
            lp.weight = weight;
            mList.setLayoutParams(lp);
        }
    }

    private class NearCinemaGetTask extends AsyncTask<String, Void, ArrayList<Cinema>> {
        @Override
        protected void onPreExecute() {
            // The map gets the current items and position before the lookup, so it shows something
            // while the task runs.
            mListener.showCinemas(mAdapter.getItems(), mLocation);
            mListener.StartProgress();
        }

        @Override
        protected ArrayList<Cinema> doInBackground(String... params) {
            Location currentLocation = null;
            if (mLocationClient.isConnected()) {
                // getLastLocation gives null when no fix is cached; mLocation then becomes null
                // and the task returns null.
                currentLocation = mLocationClient.getLastLocation();
                mLocation = currentLocation != null ? new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()) : null;
                Log.i("mLocation", mLocation != null ? mLocation.latitude + " | " + mLocation.longitude : "null");

                // The fragment may detach while this runs, and both the preference write and the
                // Geocoder need a context.
                if (mLocation != null && getActivity() != null) {
                    Preferences.setLastPosition(getActivity(), mLocation);
                    Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());

                    try {
                        List<Address> addresses = geocoder.getFromLocation(mLocation.latitude, mLocation.longitude, 1);
                        // One address is requested, and mAddress changes only when exactly one
                        // comes back.
                        if (addresses.size() == 1) {
                            mAddress = addresses.get(0);
                        }
                    } catch (IOException e) {
                        Log.e("getLocation", "Cannot retrieve address");
                        e.printStackTrace();
                    }
                }

                // The network query for nearby cinemas runs here, off the UI thread.
                return mLocation != null ? mCinemaT.getNearCinemaList(mLocation.latitude, mLocation.longitude) : null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<Cinema> list) {
            // isAdded avoids touching views after detach. A null or empty result leaves mCinemas
            // unchanged; when XMLRetriever reports an error, the existing list is shown again with
            // its message. Progress is ended in every case.
            if (list != null && list.size() != 0 && isAdded()) {
                mCinemas = list;
                mAdapter.setAddress(mAddress);
                mListener.setSelected(mLocation);
                mListener.showCinemas(mAdapter.refreshCinemas(mCinemas, mLocation, true), mLocation);
                RefreshList();

            } else if (XMLRetriever.isError()) {
                mListener.showCinemas(mAdapter.refreshCinemas(mCinemas, mLocation, true), mLocation);
                XMLRetriever.showErrorMessage();
            }
            mListener.EndProgress();
        }
    }

    /**
     * Drag controller that lets a drag start only in the left third of the list and keeps the
     * dragged row on its own side of the adapter's divider row.
     */
    private class SectionController extends DragSortController {
        DragSortListView mDslv;
        private CinemaFavouriteAdapter mAdapter;
        private int mDivPos;
        private int mPos;
        private int origHeight = -1;

        public SectionController(DragSortListView dslv, CinemaFavouriteAdapter adapter) {
            super(dslv, R.id.grabber, 0, 0);
            setRemoveEnabled(false);
            mDslv = dslv;
            mAdapter = adapter;
            mDivPos = mAdapter.getDivPosition();
        }

        @Override
        public int startDragPosition(MotionEvent ev) {
            // The divider position is read again on each touch because the adapter may move it
            // when the cinemas are refreshed; the divider row itself can never be dragged. With
            // width 900, thirdWidth is 300, so a touch at x 250 drags the row it hit and one at x
            // 300 misses.
            mDivPos = mAdapter.getDivPosition();
            int res = super.dragHandleHitPosition(ev);
            if (res == mDivPos) {
                return DragSortController.MISS;
            }
            int width = mDslv.getWidth();
            // dragging only starts within the left third of the list
            final int thirdWidth = width / 3;
            if ((int) ev.getX() >= thirdWidth) {
                return DragSortController.MISS;
            } else {
                return res;
            }
        }

        @Override
        public View onCreateFloatView(int position) {
            // Remembers where the drag began so onDragFloatView knows which side of the divider to
            // clamp to.
            mPos = position;

            View v = mAdapter.getView(position, null, mDslv);
            v.setBackgroundResource(R.color.detail_cinema_tv_back);
            v.getBackground().setLevel(10000);
            return v;
        }

        @Override
        public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {

            final int first = mDslv.getFirstVisiblePosition();
            final int lvDivHeight = mDslv.getDividerHeight();
            // The height is captured on the first drag only and never reset, so later drags reuse
            // it.
            if (origHeight == -1) {
                origHeight = floatView.getHeight();
            }
            mDivPos = mAdapter.getDivPosition();
            // getChildAt takes an index among visible children, hence the subtraction; the result
            // is null when the divider is scrolled off-screen, and then no clamping happens.
            View div = mDslv.getChildAt(mDivPos - first);

            // In the right half the float view grows with distance from the centre, using integer
            // halves and fifths of the width. With width 1000 and touch x 800, scale is 300 / 200
            // = 1.5, so the height becomes 1.5 times the original; at x 600, scale is 0.5 and
            // Math.max keeps the original height.
            if (touchPoint.x > mDslv.getWidth() / 2) {
                float scale = touchPoint.x - mDslv.getWidth() / 2;
                scale /= (float) (mDslv.getWidth() / 5);
                ViewGroup.LayoutParams lp = floatView.getLayoutParams();
                lp.height = Math.max(origHeight, (int) (origHeight * scale));
                floatView.setLayoutParams(lp);
            }

            if (div != null) {
                if (mPos > mDivPos) {
                    // don't allow floating View to go above
                    // section divider
                    final int limit = div.getBottom() + lvDivHeight;
                    if (floatPoint.y < limit) {
                        floatPoint.y = limit;
                    }
                } else {
                    // don't allow floating View to go below
                    // section divider
                    final int limit = div.getTop() - lvDivHeight - floatView.getHeight();
                    if (floatPoint.y > limit) {
                        floatPoint.y = limit;
                    }
                }
            }
        }

        @Override
        public void onDestroyFloatView(View floatView) {
        }
    }


    /**
     * The adapter returns the row's position, or -1 when no cinema matches. Scrolling happens only
     * when the row is at or beyond the visible edges: with rows 3 to 8 visible, position 5 stays
     * put and position 8 scrolls.
     */
    public void selectCinema(String title, String address) {
        int position = -1;
        if (mAdapter != null)
            position = mAdapter.selectCinema(title, address);
        if (mList != null && position > -1) {
            int firstPosition = mList.getFirstVisiblePosition();
            int lastPosition = mList.getLastVisiblePosition();

            mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            if (position <= firstPosition) {
                mList.smoothScrollToPosition(position);
            } else if (position >= lastPosition) {
                mList.smoothScrollToPosition(position);
            }
        }
    }
}
