/*
 * Shows the station list of a drag-sort screen, with a star on each row that adds or removes the
 * station from the favourites, and a grabber on favourite rows for reordering them. Star and
 * separator states are kept in arrays indexed by row. These arrays are rebuilt, together with the
 * divider count, whenever the list changes, and the hosting screen is then asked to refresh.
 * Ticking a star saves the favourites and reloads the list in a background task. Dropping a
 * dragged row switches the favourites in StationT and moves the row locally.
 */
package cz.renlebex.apps.fdb.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;

import cz.renlebex.apps.fdb.MyApp;
import cz.renlebex.apps.fdb.Preferences;
import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.TvFavourite;
import cz.renlebex.apps.fdb.api.Station;
import cz.renlebex.apps.fdb.api.StationT;
import cz.renlebex.apps.fdb.utils.UrlImageStationHelper;
import cz.renlebex.apps.fdb.views.NoFocusStar;

import java.util.ArrayList;

public class TvFavouriteAdapter extends ArrayAdapter<Station> implements DragSortListView.DropListener {
    /** State indicating that the cell state is not known and must be determined */
    private static final int STATE_UNKNOWN = 0;
    /** State indicating that the cell is part of the sectioned portion of the list */
    private static final int STATE_SECTIONED_CELL = 1;
    /** State indicating that the cell is part of the regular list set */
    private static final int STATE_REGULAR_CELL = 2;

    /**
     * The constructor casts its Context to TvFavourite, so the adapter can only be built from that
     * screen; its list and RefreshList are used later.
     */
    private TvFavourite context;
    public ArrayList<Station> items;
    private LayoutInflater li;
    /**
     * Checked state per position, true where the station's favourite flag is 1; its length follows
     * items.
     */
    private boolean[] mStarStates;
    private int mDivPos;
    /**
     * Cached separator decision per position, one of the STATE_ values; it is reset to unknown
     * each time the arrays are rebuilt.
     */
    private int[] mCellStates;

    public TvFavouriteAdapter(Context context, int textViewResourceId, ArrayList<Station> items) {
        super(context, textViewResourceId, items);
        this.context = (TvFavourite) context;
        li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        refreshStarsInner();
    }

    public int getDivPosition() {
        return mDivPos;
    }

    public Station getStationAtPosition(int position) {
        // A position past the end yields a placeholder station with id 0 instead of throwing; with
        // three items, position 3 returns the placeholder.
        return items.size() <= position ? new Station(0, null, null, 0) : items.get(position);
    }

    @Override
    public int getCount() {
        // items can be replaced by the background task, so the count is taken from this field
        // rather than from the list given to the superclass.
        return items.size();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;

        if (convertView == null) {
            convertView = li.inflate(R.layout.tv_favourite_station_item, parent, false);
            holder = new ViewHolder();

            holder.separator = (TextView) convertView.findViewById(R.id.separator);
            holder.grabber = (ImageView) convertView.findViewById(R.id.grabber);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.image =  (ImageView) convertView.findViewById(R.id.icon);
            holder.star = (NoFocusStar) convertView.findViewById(R.id.star);

            view = convertView;
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        if (position % 2 == 1) {
        	view.setBackgroundResource(R.drawable.program_item_selector);
        } else {
            view.setBackgroundResource(R.drawable.item_selector_tac);
        }

        Station item = items.get(position);

        if (item.favourite == 1) {
            holder.grabber.setVisibility(View.VISIBLE);
        } else {
            holder.grabber.setVisibility(View.GONE);
        }

        // The listener is detached before setChecked so that binding a recycled row does not run
        // the favourite toggle, then it is attached again.
        holder.star.setOnCheckedChangeListener(null);
        holder.star.setChecked(mStarStates[position]);
        holder.star.setOnCheckedChangeListener(mStarCheckedChanceChangeListener);

        boolean needSeparator = false;
        // Set state for this cell if it hasn't been set before
        // Note: Cell state is one of STATE_UNKNOWN, STATE_REGULAR_CELL, or STATE_SECTIONED_CELL
        switch (mCellStates[position]) {
            case STATE_SECTIONED_CELL:
                needSeparator = true;
                break;

            case STATE_REGULAR_CELL:
                needSeparator = false;
                break;

            // Row 0 never gets a separator. A later row gets one only if it is not a favourite and
            // its predecessor has a different flag, and it is labelled SEPARATORS[0]. For flags
            // 1,1,0,0 only row 2 is sectioned.
            default:
                if (position == 0) {
                    // Item in first cell
                    needSeparator = false;
                } else if (item.favourite == 0 && items.get(position - 1).favourite != item.favourite) {
                    // Current cell starts a new section if the category of this
                    // item is different from that of the previous item
                    needSeparator = true;
                }
                // Set the cell state depending on whether we're the first cell of a new section
                mCellStates[position] = needSeparator ? STATE_SECTIONED_CELL : STATE_REGULAR_CELL;
                break;
        }

        if (needSeparator){
            holder.separator.setText(StationT.SEPARATORS[item.favourite]);
            holder.separator.setVisibility(View.VISIBLE);
        } else {
            holder.separator.setVisibility(View.GONE);
        }
        holder.name.setText(item.name);

        String imageUrl = Preferences.urlTVLogo(MyApp.getMyContext()) + item.image;
        holder.image.setTag(imageUrl);
        UrlImageStationHelper.setUrlDrawable(holder.image, imageUrl, item.image, "big_tv");

        return view;
    }

    private CompoundButton.OnCheckedChangeListener mStarCheckedChanceChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The listener is shared by all rows, so the row is found from the list;
            // INVALID_POSITION skips the update.
            int position = context.mList.getPositionForView(buttonView);
            if (position != DragSortListView.INVALID_POSITION) {
                mStarStates[position] = isChecked;
                Station c = items.get(position);
                String text;
                if (isChecked) {
                    // The station flag, the StationT favourite list and the local star state are
                    // all updated before saving.
                    c.favourite = 1;
                    text = c.name + " " + context.getResources().getString(R.string.tv_favourite_added);
                    StationT.favourite.add(c);
                } else {
                    c.favourite = 0;
                    text = c.name + " " + context.getResources().getString(R.string.tv_favourite_removed);
                    StationT.favourite.remove(c);
                }
                Toast.makeText(context, "TV " + text, Toast.LENGTH_SHORT).show();
                StationT.saveFavouriteStations();
                // Reloads the favourite stations asynchronously; the star and cell arrays are
                // rebuilt only when the task finishes.
                refreshStars();
            }
        }
    };

    public void refreshStars() {
        new StationGetTask().execute();
    }

    private void refreshStarsInner() {
        // Fresh arrays sized to the current list reset every cached separator to unknown, so
        // getView recomputes the sections after any change.
        mStarStates = new boolean[items.size()];
        mCellStates = new int[items.size()];
        for (Station station : items) {
            if (station.favourite == 1) {
                mStarStates[items.indexOf(station)] = true;
            }
        }
        // The divider position is the count of favourite ids held by StationT.
        mDivPos = StationT.getFavouriteIds().size();
        // This runs from the constructor too, so the hosting screen's RefreshList is called while
        // the adapter is being built.
        context.RefreshList();
    }

    @Override
    public void drop(int from, int to) {
        // Only moves between two favourite rows are applied; a drop onto itself, or to or from a
        // non-favourite row, is ignored.
        if ((from != to) && (items.get(to).favourite != 0) && (items.get(from).favourite != 0)) {
            StationT.switchFavourite(from, to);

            // Remove then insert moves the row: for A,B,C, drop(0,2) gives B,C,A. StationT is
            // switched first and saved after the local move.
            Station temp = items.get(from);
            items.remove(from);
            items.add(to, temp);
            StationT.saveFavouriteStations();

            // The arrays are rebuilt synchronously here, without the background reload that the
            // star toggle uses.
            refreshStarsInner();
        }
    }

    private class StationGetTask extends AsyncTask<String, Void, ArrayList<Station>> {

        @Override
        protected ArrayList<Station> doInBackground(String... str) {
            // Runs off the main thread; onPostExecute then swaps in the result on the main thread.
            return StationT.getFavouriteStationsHere();
        }

        protected void onPostExecute(ArrayList<Station> result) {
            items = result;
            refreshStarsInner();
        }
    }

    private class ViewHolder {
        public TextView separator;
        public ImageView grabber;
        public TextView name;
        public ImageView image;
        public CheckBox star;
    }
}
