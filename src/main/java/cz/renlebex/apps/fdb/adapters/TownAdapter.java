/*
 * Supplies town names to a spinner. The closed spinner shows a town_item_spinner row and the open
 * list shows a town_item row. Both rows are filled by the same method from the shared town list.
 */
package cz.renlebex.apps.fdb.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.api.CinemaT;

import java.util.ArrayList;

public class TownAdapter extends ArrayAdapter<CinemaT.Town> {
    private ArrayList<CinemaT.Town> items;
    private LayoutInflater li;

    public TownAdapter(Context context, int textViewResourceId, ArrayList<CinemaT.Town> items) {
        super(context, textViewResourceId, items);
        this.items = items;
        li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on each call, and convertView is not reused.
        View row = li.inflate(R.layout.town_item, parent, false);
        return fillRow(position, row);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {
        View row = li.inflate(R.layout.town_item_spinner, parent, false);
        return fillRow(position, row);
    }

    /**
     * Both layouts need a TextView with id title, and position must index into items.
     */
    private View fillRow(int position, View row) {
        TextView name = (TextView) row.findViewById(R.id.title);
        CinemaT.Town town = items.get(position);
        name.setText(town.name);

        return row;
    }
}
