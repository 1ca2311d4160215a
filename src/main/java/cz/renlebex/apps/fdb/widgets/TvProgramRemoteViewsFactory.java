/*
 * Builds the rows of a collection widget, one per favourite station, each showing the station logo
 * and up to four programmes starting from the one airing now. onDataSetChanged must run before any
 * getViewAt call. It loads this widget's settings, the favourite stations and today's cached
 * programme map. It then fills stations still absent from the map and writes the merged map back
 * to DataCache. If DataCache.multipleProgram returns any ids, it starts a WidgetTask. getCount
 * stays zero while the map is empty, so rows are requested only after programmes are loaded.
 */
package cz.renlebex.apps.fdb.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import cz.renlebex.apps.fdb.Preferences;
import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.api.Program;
import cz.renlebex.apps.fdb.api.Station;
import cz.renlebex.apps.fdb.api.StationT;
import cz.renlebex.apps.fdb.data.DataCache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

class TvProgramRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	
	private Context mContext;
	/**
	 * Formats the current day as the key under which DataCache stores and returns programmes.
	 */
	private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Row order of the widget: row position is the index into this list.
	 */
	private ArrayList<Station> mStations = new ArrayList<Station>();
	/**
	 * Maps a station id to that station's programme list for the day; onDataSetChanged replaces
	 * the whole map on every refresh.
	 */
	private Hashtable<Integer, ArrayList<Program>> mItems = new Hashtable<Integer, ArrayList<Program>>();
	/**
	 * Falls back to INVALID_APPWIDGET_ID when the intent carries no id; it selects which widget's
	 * settings are loaded.
	 */
	private int mAppWidgetId;
	/**
	 * Stays null until onDataSetChanged runs, and getViewAt reads it without a check.
	 */
	private TvTipWidgetSettings mSettings;

	public TvProgramRemoteViewsFactory(Context ctx, Intent intent) {
		mContext = ctx;
		mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
		mStations.clear();
		mItems.clear();
	}

	@Override
	public int getCount() {
		// A non-empty map is required as well as the station list, so a refresh that loads no
		// programmes shows no rows even when favourites exist.
		if (mItems.size() != 0 && mStations != null)
			return mStations.size();
		else
			return 0;
	}

	@Override
	public long getItemId(int position) {
		// The station id doubles as the row id, which hasStableIds promises will not change for
		// the same station across refreshes.
		return mStations.get(position).id;
	}

	@Override
	public RemoteViews getLoadingView() {
		// Returning null makes the host use its default loading view.
		return null;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		Station item = mStations.get(position);
		ArrayList<Program> items = getFollowing(item.id);
		int color;
		// Rows alternate backgrounds: positions 0, 2, 4 get widget_line1 and positions 1, 3, 5 get
		// widget_line2.
		if ((position % 2) == 0) {
			color = R.color.widget_line1;
		} else {
			color = R.color.widget_line2;
		}
		
		RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_tv_item);
		// RemoteViews cannot call setters directly, so this names the view method to invoke by
		// reflection with the colour resource id.
		rv.setInt(R.id.root, "setBackgroundResource", color);
		if (mSettings.showStation) {
			rv.setViewVisibility(R.id.name, View.VISIBLE);
			rv.setTextViewText(R.id.name, item.name);
		} else 
			rv.setViewVisibility(R.id.name, View.GONE);
		// The bitmap is read from disk on every row bind; it is null when the logo file cannot be
		// read.
		rv.setImageViewBitmap(R.id.station, getStationPicture(item.image));
		// Slots one and two are always visible and are blanked rather than hidden when the station
		// has fewer programmes.
		int size = items.size();
		if (size > 0) {
			rv.setTextViewText(R.id.time1, items.get(0).getStartTime());
			rv.setTextViewText(R.id.text1, items.get(0).getWidgetTitle());
		} else {
			rv.setTextViewText(R.id.time1, "");
			rv.setTextViewText(R.id.text1, "");
		}
		if (size > 1) {
			rv.setTextViewText(R.id.time2, items.get(1).getStartTime());
			rv.setTextViewText(R.id.text2, items.get(1).getWidgetTitle());
		} else {
			rv.setTextViewText(R.id.time2, "");
			rv.setTextViewText(R.id.text2, "");
		}
		// A programmeCount of 2 hides slots three and four, 3 hides only slot four, and any other
		// value shows all four. For example, count 3 with two programmes found leaves slot three
		// visible but empty.
		if (mSettings.programCount == 2) {
			rv.setViewVisibility(R.id.time3, View.GONE);
			rv.setViewVisibility(R.id.text3, View.GONE);
			rv.setViewVisibility(R.id.time4, View.GONE);
			rv.setViewVisibility(R.id.text4, View.GONE);
		} else {
			rv.setViewVisibility(R.id.time3, View.VISIBLE);
			rv.setViewVisibility(R.id.text3, View.VISIBLE);
			if (size > 2) {
				rv.setTextViewText(R.id.time3, items.get(2).getStartTime());
				rv.setTextViewText(R.id.text3, items.get(2).getWidgetTitle());
			} else {
				rv.setTextViewText(R.id.time3, "");
				rv.setTextViewText(R.id.text3, "");
			}
			if (mSettings.programCount == 3) {
				rv.setViewVisibility(R.id.time4, View.GONE);
				rv.setViewVisibility(R.id.text4, View.GONE);
			} else {
				rv.setViewVisibility(R.id.time4, View.VISIBLE);
				rv.setViewVisibility(R.id.text4, View.VISIBLE);
				if (size > 3) {
					rv.setTextViewText(R.id.time4, items.get(3).getStartTime());
					rv.setTextViewText(R.id.text4, items.get(3).getWidgetTitle());
				} else {
					rv.setTextViewText(R.id.time4, "");
					rv.setTextViewText(R.id.text4, "");
				}
			}
		}
		
		// The host merges this extra into the click template set on the collection, so a tap
		// carries the tapped station's id.
		Intent fillInIntent = new Intent();
		fillInIntent.putExtra("station_id", item.id);
        rv.setOnClickFillInIntent(R.id.root, fillInIntent);
		return rv;
	}
	
	/**
	 * Scans the station's list in order for the first programme whose isNow is true, then returns
	 * it plus up to three entries that follow it in the list. For example, with five entries and a
	 * match at index 3, the result holds indexes 3 and 4. It returns an empty list when the
	 * station is not in the map or nothing is airing now.
	 */
	private ArrayList<Program> getFollowing(int id) {
		ArrayList<Program> st;
		if (mItems != null && mItems.containsKey(id)) {
			ArrayList<Program> tmp = mItems.get(id);
			st = new ArrayList<Program>();
			// A single instant is used for every comparison, so all entries are checked against
			// the same moment.
			final Calendar today = Calendar.getInstance();
			int length = tmp.size();
			for (int i = 0; i < length; i++) {
				if (tmp.get(i).isNow(today)) {
					st.add(tmp.get(i));
					if (i < length - 1) st.add(tmp.get(i + 1));
					if (i < length - 2) st.add(tmp.get(i + 2));
					if (i < length - 3) st.add(tmp.get(i + 3));
					return st; 
				}
			}
		} else
			st = new ArrayList<Program>();
		return st;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void onDataSetChanged() {
		// Settings are reread on every refresh, so changes saved by the configuration screen take
		// effect on the next data change.
		mSettings = Preferences.getTvTipWidgetSettings(mContext, mAppWidgetId);
		mStations = StationT.getSavedFavouriteArrayList();
		final String datum = mFormat.format(new Date());
		mItems = DataCache.getMultiProgram(datum);
		// The ids returned here are excluded from the per-station fill below. If any are returned,
		// a WidgetTask is started.
		ArrayList<Integer> SD_miss = DataCache.multipleProgram(StationT.getFavouriteIds(), datum);
		boolean changed = false;
		for (Station item: mStations) {
			// Only stations missing from the cached map and not in the returned id list are
			// fetched one by one through DataCache.getProgram.
			if (!mItems.containsKey(item.id) && !SD_miss.contains(item.id)) {
				mItems.put(item.id, DataCache.getProgram(item.id, datum));
				changed = true;
			}
		}
		// The merged map is written back only when at least one station was added, so an unchanged
		// cache is not rewritten.
		if (changed) DataCache.setMultiProgram(mItems, datum);
		if (SD_miss.size() > 0) {
			ArrayList<Integer> ids = StationT.getFavouriteIds();
			// The task receives all favourite ids, not only the returned ones, together with the
			// day key, the widget id and how many ids were returned.
			new WidgetTask(mContext, ids, datum, mAppWidgetId, SD_miss.size()).execute();
		}
	}
	
	/**
	 * Loads a station logo by file name from the big_tv folder under the app's private "files"
	 * directory. Any exception, including a missing file, yields null.
	 */
	private Bitmap getStationPicture(String name) {
		Bitmap b = null;
		try {
			String mPath = mContext.getDir("files", Context.MODE_PRIVATE).getAbsolutePath();
			String mTvPath = mPath + "/" + "big_tv";
			File file = new File(mTvPath, name);
			FileInputStream fIn = new FileInputStream(file);
			BufferedInputStream buf = new BufferedInputStream(fIn);
			b = BitmapFactory.decodeStream(buf);
			if (fIn != null) fIn.close();
			if (buf != null) buf.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			b = null;
		} catch (Exception e) {
			b = null;
		}
		return b;
	}

}
