package cz.renlebex.apps.fdb.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.renlebex.apps.fdb.MyApp;
import cz.renlebex.apps.fdb.Preferences;
import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.api.Tip;
import cz.renlebex.apps.fdb.fragments.TvTipsFragment;
import cz.renlebex.apps.fdb.utils.UrlImageStationHelper;
import cz.renlebex.apps.fdb.utils.UrlImageViewHelper;

import java.util.ArrayList;

/**
 * List of TV tips. When type is 2, rows are grouped by start date under section headers.
 */
public class TipAdapter extends ArrayAdapter<Tip> {
    private ArrayList<Tip> items;
    private LayoutInflater vi;
    /** State indicating that the cell state is not known and must be determined */
    private static final int STATE_UNKNOWN = 0;
    /** State indicating that the cell is part of the sectioned portion of the list */
    private static final int STATE_SECTIONED_CELL = 1;
    /** State indicating that the cell is part of the regular list set */
    private static final int STATE_REGULAR_CELL = 2;
    /**
     * Allocated only when type is 2, and read only on that path. For other types it stays null.
     */
    private int[] mCellStates;
    private int mType;

    public TipAdapter(TvTipsFragment context, int textViewResourceId, ArrayList<Tip> items, int type) {
        super(context.getActivity(), textViewResourceId, items);
        this.items = items;
        this.vi = context.getLayoutInflater(null);
        mType = type;
        // Sized to the item count at construction, with one cached header decision per position.
        if (mType == 2) {
            mCellStates = new int[items.size()];
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        if (convertView == null) {
            view = vi.inflate(R.layout.tip_item, null);

            holder = new ViewHolder();

            holder.separator = (TextView) view.findViewById(R.id.separator);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.time = (TextView) view.findViewById(R.id.time);
            holder.rating_text = (TextView) view.findViewById(R.id.text2);
            holder.rating_bar = (ImageView) view.findViewById(R.id.rating_bar);
            holder.image = (ImageView) view.findViewById(R.id.icon);
            holder.image_back = (TextView) view.findViewById(R.id.icon_back);
            holder.station = (ImageView) view.findViewById(R.id.station);
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.detail = (ImageView) view.findViewById(R.id.detail);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        Tip item = items.get(position);
        // For other types the header visibility is never touched, so the layout's own setting
        // applies.
        if (mType == 2) {
            boolean needSeparator = false;
            // Set state for this cell if it hasn't been set before
            // Note: Cell state is one of STATE_UNKNOWN, STATE_REGULAR_CELL, or STATE_SECTIONED_CELL
            switch (mCellStates[position]) {
                case STATE_SECTIONED_CELL:
                    needSeparator = true;
                    break;
                case STATE_REGULAR_CELL:
                    break;
                default:
                    // A header goes on row 0 and wherever the start date differs from the previous
                    // item's. Start dates A,A,B put headers at positions 0 and 2. The previous
                    // item's startdate must be non-null, because equals is called on it.
                    if (position == 0) {
                        // Item in first cell always starts a new section
                        needSeparator = true;
                    } else if (!items.get(position - 1).startdate.equals(item.startdate)) {
                        // Current cell starts a new section if the start date of this
                        // item is different from that of the previous item
                        needSeparator = true;
                    }
                    // Set the cell state depending on whether we're the first cell of a new section
                    mCellStates[position] = needSeparator ? STATE_SECTIONED_CELL : STATE_REGULAR_CELL;
                    break;
            }
            // If we need a separator, set the label's text to the current
            // category and make sure it's visible
            if (needSeparator){
                // The header label comes from the first tip of the section.
                holder.separator.setText(item.getLater());
                holder.separator.setVisibility(View.VISIBLE);
            } else {
                // A recycled row may carry a visible header from another position, so it is hidden
                // explicitly.
                holder.separator.setVisibility(View.GONE);
            }
        }

        holder.title.setText(item.film.getTitleYear());

        holder.time.setText(item.time);
        holder.rating_bar.setBackgroundDrawable(item.film.getRatingBar());
        holder.rating_text.setText(item.film.getRating());

        String imageUrl = Preferences.urlTVLogo(MyApp.getMyContext()) + item.image;
        holder.station.setTag(imageUrl);
        holder.name.setText(item.name);
        UrlImageStationHelper.setUrlDrawable(holder.station, imageUrl, item.image, "big_tv");

        // When program images are turned off, both the poster and its backing placeholder are
        // removed.
        if (Preferences.programImg(MyApp.getMyContext())) {
            String filmImageUrl = Preferences.urlImageList(getContext()) + item.film.getImage();
            holder.image.setTag(filmImageUrl);
            if (item.film.image != null) {
                UrlImageViewHelper.setUrlDrawable(holder.image, filmImageUrl, item.film.image, "list");
            } else {
                // Clears the poster so a recycled row does not keep the previous tip's image.
                holder.image.setImageDrawable(null);
            }
        } else {
            holder.image.setVisibility(View.GONE);
            holder.image_back.setVisibility(View.GONE);
        }

        // INVISIBLE rather than GONE keeps the detail icon's space, so rows without a film id keep
        // the same layout.
        if (item.film.id == 0) {
            holder.detail.setVisibility(View.INVISIBLE);
        } else {
            holder.detail.setVisibility(View.VISIBLE);
        }
        return view;
    }

    private static class ViewHolder {
        public TextView separator;
        public TextView title;
        public TextView time;
        public ImageView image;
        public TextView rating_text;
        public ImageView rating_bar;
        public TextView name;
        public ImageView station;
        public TextView image_back;
        public ImageView detail;
    }
}
