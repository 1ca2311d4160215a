/*
 * Backs an expandable list with parallel lists: groups.get(i) is the separator label and
 * items.get(i) holds its children. Group rows show the label and child count, and are hidden when
 * the group is empty. Subclasses supply getChildView and use the shared inflater and context. The
 * ids come from positions only.
 */
package cz.renlebex.apps.fdb.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import cz.renlebex.apps.fdb.R;

import java.util.ArrayList;

/**
 * The groups of RunAdapter and SinceAdapter: one group per separator (favourite stations first),
 * one child per station; the subclass draws the child row.
 */
public abstract class StationGroupAdapter<T> extends BaseExpandableListAdapter {

	protected Context mContext;
	protected LayoutInflater mInflater;
	/**
	 * Must have the same size and order as groups, or getChildrenCount reads the wrong group.
	 */
	private ArrayList<ArrayList<T>> items;
	private ArrayList<String> groups;

	public StationGroupAdapter(Context context, ArrayList<String> groups, ArrayList<ArrayList<T>> items) {
		mContext = context;
		this.groups = groups;
		this.items = items;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Returns the Run or Since itself; TvRunNowFragment.onChildClick relies on it.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return items.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Same scheme as UserWantFilmAdapter.
		return groupPosition * 10024 + childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return items.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// For example, group 1 gets id 10024, the same number as child 0 of that group.
		return groupPosition * 10024;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View v;
		if (convertView != null) {
			v = convertView;
		} else {
			// inflate with false gives the row the parent's layout params without attaching it.
			v = mInflater.inflate(R.layout.station_separator_run, parent, false);
		}

		// Reads as "Oblíbené (3)".
		TextView separator = (TextView) v.findViewById(R.id.separator);
		// The count is the size of this group's child list.
		separator.setText(getGroup(groupPosition) + " (" + getChildrenCount(groupPosition) + ")");
		// The "other" group stays even when every station is a favourite; it then shows nothing.
		if (getChildrenCount(groupPosition) > 0) separator.setVisibility(View.VISIBLE);
		else separator.setVisibility(View.GONE);
		return v;
	}

	@Override
	public boolean hasStableIds() {
		// Ids depend only on positions, so they stay the same only while the lists keep their
		// order.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
