/*
 * Draws the child rows of the "running now" expandable list; StationGroupAdapter draws the groups.
 * Each row shows the station logo, station name, current title, start–end time and a progress bar.
 * An optional block under it shows the next one or two programmes. Rows are recycled through a
 * ViewHolder.
 */
package cz.renlebex.apps.fdb.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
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
public class RunAdapter extends StationGroupAdapter<Run> {

	public RunAdapter(Context context, ArrayList<String> groups, ArrayList<ArrayList<Run>> items) {
		super(context, groups, items);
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
		// The station's image name goes with the URL and the "big_tv" key into
		// UrlImageStationHelper, which sets the drawable.
		UrlImageStationHelper.setUrlDrawable(holder.image, imageUrl, item.station.image, "big_tv");

		holder.name.setText(item.station.getName());
		holder.title.setText(item.film.getTitleYear());
		// For example, a start of 20:00 and an end of 21:30 show as "20:00 - 21:30".
		holder.time.setText(item.getStartTime() + " - " + item.getEndTime());
		// item.state is passed to the ProgressBar unchanged.
		holder.state.setProgress(item.state);

		// The next two programmes, only when the preference asks for them and they came.
		if (Preferences.isRunMore(mContext) && item.getTitle1().length() > 0) {
			holder.next1.setText(item.getTime1() + "  " + item.getTitle1());
			if (item.getTitle2().length() > 0) {
				holder.next2.setText(item.getTime2() + "  " + item.getTitle2());
				holder.next2.setVisibility(View.VISIBLE);
			} else {
				// The second line is hidden separately, because a station may send only one next
				// programme.
				holder.next2.setVisibility(View.GONE);
			}
			holder.more.setVisibility(View.VISIBLE);
		} else {
			// next1 and next2 may still hold old text here, but they sit inside the hidden block.
			holder.more.setVisibility(View.GONE);
		}

		return view;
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
