/*
 * Binds Person results to rows, reusing recycled rows through a ViewHolder kept in the view's tag.
 * Every bind sets the name, job and image fields, so recycled rows show no old values. Images load
 * only while the search-images preference is on, from the preference's base URL plus the person's
 * image name.
 */
package cz.renlebex.apps.fdb.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.renlebex.apps.fdb.Preferences;
import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.api.Person;
import cz.renlebex.apps.fdb.utils.UrlImageViewHelper;

import java.util.ArrayList;

/**
 * Person search results showing the name (surname first), the professions and a thumbnail.
 */
public class PersonAdapter extends ArrayAdapter<Person> {

	private ArrayList<Person> items;
	private LayoutInflater vi;
	private int mResource;

	public PersonAdapter(Context context, int textViewResourceId, ArrayList<Person> items) {
		// The same list is kept in items, so getView reads exactly what the ArrayAdapter holds.
		super(context, textViewResourceId, items);

		this.items = items;
		mResource = textViewResourceId;
		vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;

		if (v == null) {
			// Passing the parent with false gives the row the parent's layout params without
			// attaching it; the list attaches it.
			v = vi.inflate(mResource, parent, false);

			holder = new ViewHolder();
			holder.name = (TextView) v.findViewById(R.id.name);
			holder.job = (TextView) v.findViewById(R.id.job);
			holder.image = (ImageView) v.findViewById(R.id.icon);
			holder.image_back = (TextView) v.findViewById(R.id.icon_back);

			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		Person item = items.get(position);

		// "Surname, Name" when both are known, otherwise whichever one there is.
		if (item.name != null && item.lastname != null)
			holder.name.setText(item.getSortedName());
		else
			holder.name.setText(item.getFullName());

		// The job line is hidden when empty, so recycled rows never show a stale one.
		String job = item.getJob();
		holder.job.setText(job);
		// A person with an empty job string gets no job line at all.
		holder.job.setVisibility(job.length() > 0 ? View.VISIBLE : View.GONE);

		if (Preferences.searchImg(getContext())) {
			// The URL is built and stored in the tag even when image is null; only the load is
			// skipped below.
			String imageURL = Preferences.urlImageList(getContext()) + item.getImage();
			holder.image.setTag(imageURL);
			holder.image.setVisibility(View.VISIBLE);
			holder.image_back.setVisibility(View.VISIBLE);
			// Without an image name the drawable is cleared instead of loading ".../null".
			if (item.image != null)
				UrlImageViewHelper.setUrlDrawable(holder.image, imageURL, item.image, "list");
			else
				holder.image.setImageDrawable(null);
		} else {
			// Both the image and its background text are hidden, so the row keeps no empty space
			// for a picture.
			holder.image.setVisibility(View.GONE);
			holder.image_back.setVisibility(View.GONE);
		}

		return v;
	}

	private static class ViewHolder {
		public TextView name, job;
		public ImageView image;
		public TextView image_back;
	}
}
