package cz.renlebex.apps.fdb.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.renlebex.apps.fdb.Preferences;
import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.api.Since;
import cz.renlebex.apps.fdb.utils.UrlImageStationHelper;

import java.util.ArrayList;

/**
 * Adapter of the programme from a given hour: one group per separator (favourite stations first),
 * one child per station with the two films starting from that hour.
 */
public class SinceAdapter extends BaseExpandableListAdapter {

	private Context mContext;
	private ArrayList<ArrayList<Since>> items;
	private ArrayList<String> groups;
	private LayoutInflater mInflater;

	public SinceAdapter(Context context, ArrayList<String> groups, ArrayList<ArrayList<Since>> items) {
		mContext = context;
		this.groups = groups;
		this.items = items;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Returns the Since itself; TvRunNowFragment.onChildClick relies on it.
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
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			view = mInflater.inflate(R.layout.run_since_item, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) view.findViewById(R.id.icon);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.time1 = (TextView) view.findViewById(R.id.time1);
			holder.title1 = (TextView) view.findViewById(R.id.title1);
			holder.time2 = (TextView) view.findViewById(R.id.time2);
			holder.title2 = (TextView) view.findViewById(R.id.title2);
			holder.second = view.findViewById(R.id.second);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Every field is set on each bind: onResume calls invalidateViews and rows are recycled.
		Since item = (Since) getChild(groupPosition, childPosition);

		String imageUrl = Preferences.urlTVLogo(mContext) + item.getImage();
		holder.image.setTag(imageUrl);
		UrlImageStationHelper.setUrlDrawable(holder.image, imageUrl, item.getImage(), "big_tv");

		holder.name.setText(item.station.getName());
		holder.time1.setText(item.stattime1 == null ? "" : item.stattime1);
		holder.title1.setText(item.film1.getTitleYear());

		// A station may send only one film.
		if (item.film2.title != null) {
			holder.time2.setText(item.stattime2 == null ? "" : item.stattime2);
			holder.title2.setText(item.film2.getTitleYear());
			holder.second.setVisibility(View.VISIBLE);
		} else {
			holder.second.setVisibility(View.GONE);
		}

		return view;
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
		return groupPosition * 10024;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View v;
		if (convertView != null) {
			v = convertView;
		} else {
			v = mInflater.inflate(R.layout.station_separator_run, parent, false);
		}

		// Reads as "Oblíbené (3)".
		TextView separator = (TextView) v.findViewById(R.id.separator);
		separator.setText(getGroup(groupPosition) + " (" + getChildrenCount(groupPosition) + ")");
		// The "other" group stays even when every station is a favourite; it then shows nothing.
		if (getChildrenCount(groupPosition) > 0) separator.setVisibility(View.VISIBLE);
		else separator.setVisibility(View.GONE);
		return v;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private static class ViewHolder {
		public ImageView image;
		public TextView name;
		public TextView time1;
		public TextView title1;
		public TextView time2;
		public TextView title2;
		public View second;
	}
}
