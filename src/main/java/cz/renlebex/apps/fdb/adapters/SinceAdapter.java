/*
 * Draws the child rows of the "since this hour" expandable list; StationGroupAdapter draws the
 * groups. Each row shows the station logo and name, the first film with its start time, and a
 * second film when the station sent one. Rows are recycled through a ViewHolder.
 */
package cz.renlebex.apps.fdb.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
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
public class SinceAdapter extends StationGroupAdapter<Since> {

	public SinceAdapter(Context context, ArrayList<String> groups, ArrayList<ArrayList<Since>> items) {
		super(context, groups, items);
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

		// The logo URL is the TV logo base from the preferences plus the item's image name.
		String imageUrl = Preferences.urlTVLogo(mContext) + item.getImage();
		holder.image.setTag(imageUrl);
		UrlImageStationHelper.setUrlDrawable(holder.image, imageUrl, item.getImage(), "big_tv");

		holder.name.setText(item.station.getName());
		// A null start time shows as empty text, so a recycled row never keeps an older time.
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
