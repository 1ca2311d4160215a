/*
 * Shows the films playing at one cinema under date separators, with showtimes, title, genres,
 * rating and an optional poster. A tap on a row's calendar icon opens the calendar app's event
 * editor for a chosen showtime. Whether a row gets a separator is worked out the first time the
 * row is drawn and cached in mCellStates, which is sized once in the constructor, so the list's
 * length and order must stay as given.
 */
package cz.renlebex.apps.fdb.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.renlebex.apps.fdb.MyApp;
import cz.renlebex.apps.fdb.Preferences;
import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.api.Cinema;
import cz.renlebex.apps.fdb.api.CinemaFilm;
import cz.renlebex.apps.fdb.utils.UrlImageViewHelper;
import cz.renlebex.apps.fdb.views.NoFocusImageView;

import java.util.ArrayList;

public class CinemaFilmAdapter extends ArrayAdapter<CinemaFilm> {

	/**
	 * STATE_UNKNOWN, the int default, marks a row whose separator has not been worked out yet.
	 */
	private static final int STATE_UNKNOWN = 0;
	private static final int STATE_SECTIONED_CELL = 1;
	private static final int STATE_REGULAR_CELL = 2;
	private Context mContext;
	private ArrayList<CinemaFilm> items;
	private LayoutInflater li;
	private int[] mCellStates;
	private Cinema mCinema;

	public CinemaFilmAdapter(Context context, int textViewResourceId, Cinema cinema, ArrayList<CinemaFilm> items) {
		super(context, textViewResourceId, items);
		mContext = context;
		mCinema = cinema;
		this.items = items;
		li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCellStates = new int[items.size()];
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		CinemaFilm i = items.get(position);
		ViewHolder holder;
		if (v == null) {
			v = li.inflate(R.layout.cinema_film_item, parent, false);
			holder = new ViewHolder();
			holder.separator = (TextView) v.findViewById(R.id.separator);
			holder.title = (TextView) v.findViewById(R.id.title);
			holder.genres = (TextView) v.findViewById(R.id.genres);
			holder.rating = (TextView) v.findViewById(R.id.rating);
			holder.image = (ImageView) v.findViewById(R.id.icon);
			holder.image_back = (TextView) v.findViewById(R.id.icon_back);
			holder.rating_bar = (ImageView) v.findViewById(R.id.rating_bar);
			holder.calendar = (NoFocusImageView) v.findViewById(R.id.calendar);
			holder.times = (TextView) v.findViewById(R.id.times);

			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		boolean needSeparator = false;
		// The cache lets a scroll back skip the date comparison with the previous row.
		switch (mCellStates[position]) {
		case STATE_UNKNOWN:
			if (position == 0) {
				needSeparator = true;
			} else if (!items.get(position - 1).date.equals(i.date)) {
				needSeparator = true;
			}
			mCellStates[position] = needSeparator ? STATE_SECTIONED_CELL : STATE_REGULAR_CELL;
			break;

		case STATE_SECTIONED_CELL:
			needSeparator = true;
			break;
		case STATE_REGULAR_CELL:
			needSeparator = false;
			break;
		default:
			needSeparator = false;
		}

		if (needSeparator) {
			holder.separator.setText(i.getToday());
			holder.separator.setVisibility(View.VISIBLE);
		} else {
			holder.separator.setVisibility(View.GONE);
		}

		holder.times.setText(i.getTimesFormated());

		// The click listener reads the film's position from this tag.
		holder.calendar.setTag(position);
		holder.calendar.setOnClickListener(mCalendarClick);

		holder.title.setText(i.getTitleYear());

		if (i.hasGenres()) {
			holder.genres.setText(i.getGenres());
			holder.genres.setVisibility(View.VISIBLE);
		} else {
			holder.genres.setVisibility(View.GONE);
		}

		// A rating of 0 or less hides both the number and the bar.
		if (i.rating > 0) {
			holder.rating_bar.setBackgroundDrawable(i.getRatingBar());
			holder.rating.setText(i.getRating());
			holder.rating_bar.setVisibility(View.VISIBLE);
			holder.rating.setVisibility(View.VISIBLE);
		} else {
			holder.rating_bar.setVisibility(View.GONE);
			holder.rating.setVisibility(View.GONE);
		}

		// The poster URL is the preference's list prefix plus the film's image path, and it is
		// stored as the view's tag. A film with no image gets a cleared drawable so a recycled row
		// does not show another film's poster.
		if (Preferences.searchImg(MyApp.getMyContext())) {
			String imageURL = Preferences.urlImageList(getContext()) + i.getImage();
			holder.image.setTag(imageURL);
			if (i.image != null) {
				UrlImageViewHelper.setUrlDrawable(holder.image, imageURL, i.image, "list");
			} else {
				holder.image.setImageDrawable(null);
			}
		}else {
			holder.image_back.setVisibility(View.GONE);
			holder.image.setVisibility(View.GONE);
		}

		return v;
	}

	private class ViewHolder {
		public TextView separator;
		public TextView title;
		public TextView genres;
		public TextView rating;
		public ImageView image;
		public TextView image_back;
		public ImageView rating_bar;
		public NoFocusImageView calendar;
		public TextView times;
	}

	private View.OnClickListener mCalendarClick = new View.OnClickListener() {
		public void onClick(View v) {
			final CinemaFilm citem = items.get((Integer) v.getTag());

			final ArrayList<String> times = citem.getTimes();
			// Several showtimes open a chooser. A single showtime goes straight to the calendar.
			// With no showtimes, nothing happens.
			if (times.size() > 1) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(R.string.cinema_add_calendar_title);
				builder.setItems(times.toArray(new String[times.size()]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						addToCalendar(citem, times.get(item));
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			} else if (times.size() == 1) {
				addToCalendar(citem, times.get(0));
			}
		}
	};

	private void addToCalendar(CinemaFilm item, String time) {
		// ACTION_EDIT with the event item type opens the calendar's event editor. beginTime and
		// endTime are epoch milliseconds derived from the chosen time string, and the cinema's
		// address becomes the event location.
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");
		intent.putExtra("title", item.getCinemaCalendarTitle(mCinema));
		intent.putExtra("description", item.getGenres());
		intent.putExtra("eventLocation", mCinema.adress);
		intent.putExtra("beginTime", item.getBeginInMs(time));
		intent.putExtra("endTime", item.getEndInMs(time));
		mContext.startActivity(intent);
	}
}
