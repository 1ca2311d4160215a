package cz.renlebex.apps.fdb.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.renlebex.apps.fdb.Preferences;
import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.api.Run;
import cz.renlebex.apps.fdb.utils.UrlImageStationHelper;

import java.util.ArrayList;

/**
 * Adapter of the programmes running now: one group per separator (favourite stations first), one
 * child per station.
 */
public class RunAdapter extends BaseExpandableListAdapter {

	private Context mContext;
	private ArrayList<ArrayList<Run>> items;
	private ArrayList<String> groups;
	private LayoutInflater mInflater;

	public RunAdapter(Context context, ArrayList<String> groups, ArrayList<ArrayList<Run>> items) {
		mContext = context;
		this.groups = groups;
		this.items = items;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Returns the Run itself; TvRunNowFragment.onChildClick relies on it.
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
			view = mInflater.inflate(R.layout.run_now_item, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) view.findViewById(R.id.icon);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.time = (TextView) view.findViewById(R.id.time);
			holder.state = (ProgressBar) view.findViewById(R.id.state);
			holder.more = view.findViewById(R.id.more);
			holder.next1 = (TextView) view.findViewById(R.id.next1);
			holder.next2 = (TextView) view.findViewById(R.id.next2);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Every field is set on each bind: onResume calls invalidateViews and rows are recycled.
		Run item = (Run) getChild(groupPosition, childPosition);

		String imageUrl = item.getImageUrl();
		holder.image.setTag(imageUrl);
		UrlImageStationHelper.setUrlDrawable(holder.image, imageUrl, item.station.image, "big_tv");

		holder.name.setText(item.station.getName());
		holder.title.setText(item.film.getTitleYear());
		holder.time.setText(item.getStartTime() + " - " + item.getEndTime());
		holder.state.setProgress(item.state);

		// The next two programmes, only when the preference asks for them and they came.
		if (Preferences.isRunMore(mContext) && item.getTitle1().length() > 0) {
			holder.next1.setText(item.getTime1() + "  " + item.getTitle1());
			if (item.getTitle2().length() > 0) {
				holder.next2.setText(item.getTime2() + "  " + item.getTitle2());
				holder.next2.setVisibility(View.VISIBLE);
			} else {
				holder.next2.setVisibility(View.GONE);
			}
			holder.more.setVisibility(View.VISIBLE);
		} else {
			holder.more.setVisibility(View.GONE);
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
		public TextView title;
		public TextView time;
		public ProgressBar state;
		public View more;
		public TextView next1;
		public TextView next2;
	}
}
