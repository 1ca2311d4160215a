/*
 * Shows the user's favourite TV stations in a drag-sortable list and opens a station's programme
 * when a row is tapped. onCreate starts StationGetTask, which loads the favourites in the
 * background. On success it installs the adapter as both list adapter and drop listener, and
 * installs SectionController as the drag manager. On a null or empty result it shows the error
 * view instead, and tapping that view retries the load. The divider index mDivPos is shared
 * between the activity and the controller so that drags stay on one side of the divider. Leaving
 * the screen enables background sync if programme data is missing for any favourite over the
 * coming days.
 */
package cz.renlebex.apps.fdb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import cz.renlebex.apps.fdb.adapters.TvFavouriteAdapter;
import cz.renlebex.apps.fdb.api.MultiProgramT;
import cz.renlebex.apps.fdb.api.Station;
import cz.renlebex.apps.fdb.api.StationT;
import cz.renlebex.apps.fdb.api.XMLRetriever;
import cz.renlebex.apps.fdb.data.DataCache;
import cz.renlebex.apps.fdb.data.SyncReceiver;
import cz.renlebex.apps.fdb.utils.Animations;
import cz.renlebex.apps.fdb.views.ErrorView;

import java.util.ArrayList;

public class TvFavourite extends FdbActivity {
    public static final String FAV_STATIONS = "fav_stations";
    public DragSortListView mList;
    /**
     * Row index of the section divider, read from the adapter. SectionController has no field of
     * its own with this name, so it reads and writes this one.
     */
    private int mDivPos;
    
    private TvFavouriteAdapter adapter;
    private ErrorView mError;
    private View mLoad;
	private LinearLayout no_favourite;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Chooses a 32-bit window format, the same setting TvProgram uses.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.a_tv_favourite);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        //Get the view variables
        mList = (DragSortListView)findViewById(R.id.list);
        no_favourite = (LinearLayout)findViewById(R.id.no_favourite);
        mLoad = findViewById(R.id.back);
        ((TextView)mLoad.findViewById(R.id.text)).setText(R.string.progress_load_station);
        
        mError = (ErrorView)findViewById(R.id.error);
        // Tapping the error view reruns the whole load. On success this builds a fresh adapter and
        // controller.
        mError.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new StationGetTask().execute();
            }
        });

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
				// Maps the tapped row to a station through the adapter. The tapped station's id is
				// passed to TvProgram through the ID extra.
				Station station = adapter.getStationAtPosition(position);
	        	Intent detail = new Intent(TvFavourite.this, TvProgram.class);
	            detail.putExtra(TvProgram.ID, station.id);
	            startActivity(detail);
			}
        });
        
        // A zero divider height also makes the drag clamp in SectionController use no extra gap.
        mList.setDividerHeight(0);
        
        /* Load the favourite stations */
        new StationGetTask().execute();
    }
    
    protected void onResume() {
    	// Refreshes on each return to the screen, including right after onCreate, before
    	// StationGetTask has set an adapter. RefreshList allows for that case.
    	RefreshList();
    	super.onResume();
    }
    
    protected void onPause() {
    	//Start syncing
    	ArrayList<Integer> stations = StationT.getFavouriteIds();
    	boolean needSync = false;
    	//Check avaliability to download
    	for (String datum : MultiProgramT.getDays(4)) {
    		ArrayList<Integer> missing = DataCache.multipleProgram(stations,datum);
    		if (missing.size() > 0) {
    			needSync = true;
    			break;
    		}
    	}
    	// Sync is only switched on here and never switched off, so an earlier enable stays in
    	// place when nothing is missing.
    	if (needSync) SyncReceiver.setEnabled(TvFavourite.this, true);
    	super.onPause();
    }
    
    private void ResetFavourite() {
        StationT.deleteAllFavourites();
        // Both null checks matter because the reset can be chosen before the load has finished or
        // after it has failed.
        if (adapter != null) adapter.refreshStars();
        if (mList != null) mList.invalidateViews();
    }
    
    public void RefreshList() {
        // Re-reads the divider index after drags or favourite changes may have moved it. The new
        // value reaches SectionController through the shared field.
        if (adapter != null) mDivPos = adapter.getDivPosition();
        if (StationT.isFavourite()) no_favourite.setVisibility(View.GONE);
        else no_favourite.setVisibility(View.VISIBLE);
        mList.invalidateViews();
    }
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.favourite_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		//Handle button back
		case android.R.id.home:
            Intent intent = new Intent(this, Main.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            break;
		case R.id.favourite_reset:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The dialog cannot be dismissed with Back, so only Yes, which deletes every
			// favourite, or No closes it.
			builder.setMessage(getString(R.string.dialog_favourite_delete))
			       .setCancelable(false)
			       .setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   ResetFavourite();
				           }
				       })
			       .setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				           	dialog.cancel();
				           }
				       });
			builder.create().show();
			break;
		default:
	        return super.onOptionsItemSelected(item);
		}
        return true;
	}
    
    /**
     * Limits drags to the grabber view, starts them on touch down, and turns off swipe-to-remove.
     * It reads and writes the activity's mDivPos.
     */
    private class SectionController extends DragSortController {

    	private TvFavouriteAdapter mAdapter;
    	private int mPos;
    	/**
    	 * Height of the float view when the drag begins; -1 means it has not been measured yet in
    	 * this controller.
    	 */
    	private int origHeight = -1;
    	
		DragSortListView mDslv;

        public SectionController(DragSortListView dslv, TvFavouriteAdapter adapter) {
            super(dslv, R.id.grabber, DragSortController.ON_DOWN, 0);
            setRemoveEnabled(false);
            mDslv = dslv;
            mAdapter = adapter;
            mDivPos = adapter.getDivPosition();
        }

        @Override
        public int startDragPosition(MotionEvent ev) {
            int res = super.dragHandleHitPosition(ev);
            // The divider row can never be dragged.
            if (res == mDivPos) {
                res = DragSortController.MISS;
            } else {
                //make sure touch is in left one-third of list item
                int width = mDslv.getWidth();
                int x = (int) ev.getX();
                // Only the left third of the list starts a drag. For example, with a width of 900
                // a touch at x = 300 or more gives MISS.
                if (x >= (width / 3)) {
                    res = DragSortController.MISS;
                }
            }
            return res;
        }

        @Override
        public View onCreateFloatView(int position) {
            mPos = position;
            View v = mAdapter.getView(position, null, mDslv);
            v.setBackgroundResource(R.color.detail_cinema_tv_back);
            // Sets the background drawable's level to the top of the 0–10000 drawable level range.
            v.getBackground().setLevel(10000);
            return v;
        }

        @Override
        public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {
            int first = mDslv.getFirstVisiblePosition();
            int lvDivHeight = mDslv.getDividerHeight();
            // Records the height only once, so that later resizing always scales from the
            // unstretched size.
            if (origHeight == -1) origHeight = floatView.getHeight();
            View div = mDslv.getChildAt(mDivPos - first);
            if (touchPoint.x > mDslv.getWidth() / 2) {
                // Dragging into the right half stretches the float view. With a width of 1000 and
                // touch x = 800, scale = (800 - 500) / 200 = 1.5, so the height becomes 1.5 times
                // the original. Math.max keeps the view from ever shrinking below its original
                // height.
                float scale = touchPoint.x - mDslv.getWidth() / 2;
                scale /= (float)(mDslv.getWidth() / 5);
                ViewGroup.LayoutParams lp = floatView.getLayoutParams();
                lp.height = Math.max(origHeight, (int) (scale * origHeight));
                floatView.setLayoutParams(lp);
            }
            // getChildAt returns null when the divider row is scrolled off screen, and then no
            // clamp is applied.
            if (div != null) {
                if (mPos > mDivPos) {
                    // don't allow floating View to go above section divider
                    final int limit = div.getBottom() + lvDivHeight;
                    if (floatPoint.y < limit) {
                        floatPoint.y = limit;
                    }
                } else {
                    // don't allow floating View to go below section divider
                    final int limit = div.getTop() - lvDivHeight - floatView.getHeight();
                    if (floatPoint.y > limit) {
                        floatPoint.y = limit;
                    }
                }
            }
        }

        @Override
        public void onDestroyFloatView(View floatView) {
            //intentionally empty
        }

    }
    
    /* Asynchronous object for Stations */
    private class StationGetTask extends AsyncTask<String, Void, ArrayList<Station>> {
        /**
         * Shows the loading overlay before the background query runs.
         */
        protected void onPreExecute() {
            mLoad.setVisibility(View.VISIBLE);
        }

    	protected ArrayList<Station> doInBackground(String... args) {
    		return StationT.getFavouriteStationsHere();
    	}

        protected void onPostExecute(ArrayList<Station> stations) {
        	// Null and empty results are handled the same way: an error message, the error state
        	// that allows a tap to retry, and a hidden list.
        	if (stations == null || stations.size() == 0) {
        		XMLRetriever.showErrorMessage();
        		//Activate error state
        		mError.setState(ErrorView.IO_ERROR);
                mList.setVisibility(View.GONE);
        	} else {
        		//Paint the station list
        		mError.setState(ErrorView.OK_HIDE);
        		adapter = new TvFavouriteAdapter(TvFavourite.this,R.layout.tv_favourite_station_item,stations);
                mList.setAdapter(adapter);
                // The adapter receives the drop events, so it is the one that reorders the
                // stations.
                mList.setDropListener(adapter);
                mList.setVisibility(View.VISIBLE);
                // The controller is both the float-view manager and the touch listener, so that
                // startDragPosition can filter touches.
                SectionController c = new SectionController(mList, adapter);
                mList.setFloatViewManager(c);
                mList.setOnTouchListener(c);
        	}
        	
            // The overlay is hidden right after the fade starts, whatever the result of the load.
            Animations.runFadeOutAnimationOn(TvFavourite.this, mLoad);
            mLoad.setVisibility(View.GONE);
    	}
    }
}
