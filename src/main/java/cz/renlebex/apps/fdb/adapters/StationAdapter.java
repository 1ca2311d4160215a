package cz.renlebex.apps.fdb.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import cz.renlebex.apps.fdb.MyApp;
import cz.renlebex.apps.fdb.Preferences;
import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.api.Station;
import cz.renlebex.apps.fdb.api.StationT;
import cz.renlebex.apps.fdb.utils.UrlImageStationHelper;

import java.util.ArrayList;

/**
 * Spinner adapter for stations. Drop-down rows are recycled and can show a section header. The
 * closed spinner view is inflated fresh on every call.
 */
public class StationAdapter extends ArrayAdapter<Station> implements SpinnerAdapter {
    /** State indicating that the cell state is not known and must be determined */
    private static final int STATE_UNKNOWN = 0;
    /** State indicating that the cell is part of the sectioned portion of the list */
    private static final int STATE_SECTIONED_CELL = 1;
    /** State indicating that the cell is part of the regular list set */
    private static final int STATE_REGULAR_CELL = 2;

    protected ArrayList<Station> items;
    protected LayoutInflater li;
    /**
     * Cached separator decision, one entry per position, sized to the item count at construction.
     * Once an entry is set to sectioned or regular, it is reused and never recomputed.
     */
    private int[] mCellStates;

    public StationAdapter(Context context, int textViewResourceId, ArrayList<Station> items) {
        super(context, textViewResourceId, items);
        this.items = items;
        li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCellStates = new int[items.size()];
    }

    /**
     * Returns the index of the first station with this id, or 0 when none matches, so an unknown
     * id selects the first row.
     */
    public int getStationPosition(int id) {
        for (Station st : items) {
            if (st.id == id) {
                return items.indexOf(st);
            }
        }
        return 0;
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            view = li.inflate(R.layout.station_item, null);

            TextView separator = (TextView) view.findViewById(R.id.separator);
            TextView name = (TextView) view.findViewById(R.id.name);
            ImageView image =  (ImageView) view.findViewById(R.id.icon);

            holder.separator = separator;
            holder.name = name;
            holder.image = image;

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        Station item = items.get(position);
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

        default:
            // A header goes on row 0 and on the first non-favourite row that follows an item with
            // a different favourite value. For favourite values 1,1,0,0, headers appear at
            // positions 0 and 2.
            if (position == 0) {
                // Item in first cell always starts a new section
                needSeparator = true;
            } else if (item.favourite == 0 && items.get(position - 1).favourite != item.favourite) {
                // Current cell starts a new section if the category of this
                // item is different from that of the previous item
                needSeparator = true;
            }

            // Set the cell state depending on whether we're the first cell of a new section
            mCellStates[position] = needSeparator ? STATE_SECTIONED_CELL : STATE_REGULAR_CELL;
            break;
        }
        // Set the station logo
        String imageUrl = Preferences.urlTVLogo(MyApp.getMyContext()) + item.image;
        holder.image.setTag(imageUrl);
        UrlImageStationHelper.setUrlDrawable(holder.image, imageUrl, item.image, "big_tv");
        // If we need a separator, set the label's text to the current
        // category and make sure it's visible
        if (needSeparator){
            // The favourite value indexes StationT.SEPARATORS, so it must be a valid index into
            // that array.
            holder.separator.setText(StationT.SEPARATORS[item.favourite]);
            holder.separator.setVisibility(View.VISIBLE);
        } else {
            // A recycled row may still show the header from an earlier position, so it is hidden
            // explicitly.
            holder.separator.setVisibility(View.GONE);
        }
        holder.name.setText(item.name);

        return view;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {

        // convertView is ignored, so every call inflates a new row and no state carries over
        // between rows.
        View row = li.inflate(R.layout.station_item_spinner, parent, false);
        return fillRow(position, row);
    }

    protected View fillRow(int position, View row) {
        TextView name = (TextView) row.findViewById(R.id.name);
        ImageView image =  (ImageView) row.findViewById(R.id.icon);

        Station item = items.get(position);

        name.setText(item.name);

        String imageUrl = Preferences.urlTVLogo(MyApp.getMyContext()) + item.image;
        image.setTag(imageUrl);
        // A station with id 0 gets no logo. The icon is hidden and no load is started.
        if (item.id == 0) {
            image.setVisibility(View.GONE);
        } else if (item.id != 0) {
            UrlImageStationHelper.setUrlDrawable(image, imageUrl, item.image, "big_tv");
        }

        return row;
    }

    /**
     * Matches by id rather than by reference. Returns 0 when nothing matches, which is the same as
     * the first item's index.
     */
    public int indexOf(Station station) {
        for (Station st : items) {
            if (station.id == st.id) {
                return items.indexOf(st);
            }
        }
        return 0;
    }

    private static class ViewHolder {
        public TextView separator;
        public TextView name;
        public ImageView image;
    }
}
