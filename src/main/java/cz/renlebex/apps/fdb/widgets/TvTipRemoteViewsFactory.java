/*
 * Builds the rows of today's TV tip widget. Each row shows a film title with its year, the station
 * logo, name and time, and the rating when there is one. onDataSetChanged takes today's cached
 * tips and starts a WidgetTask when that list is empty. It then narrows the list by two
 * preferences: one keeps tips whose id is among the favourite station ids, and the other keeps
 * tips for which isPresent holds. getViewAt reads the filtered list by position and attaches the
 * film id to each row's click.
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
import cz.renlebex.apps.fdb.api.StationT;
import cz.renlebex.apps.fdb.api.Tip;
import cz.renlebex.apps.fdb.data.DataCache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

class TvTipRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	
	private Context mContext;
	/**
	 * The rows to show. When neither filter applies, this is the same list object that DataCache
	 * returned.
	 */
	private ArrayList<Tip> mItems = new ArrayList<Tip>();
	private int mAppWidgetId;
	
	public TvTipRemoteViewsFactory(Context ctx, Intent intent) {
		mContext = ctx;
		mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	@Override
	public void onCreate() {
		
	}

	@Override
	public void onDestroy() {
		mItems.clear();
	}

	@Override
	public int getCount() {
		// The null check guards an empty state; in the shown code the list is always assigned.
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	public long getItemId(int position) {
		// The tip id is also used for the favourite-station filter in onDataSetChanged.
		return mItems.get(position).id;
	}

	@Override
	public RemoteViews getLoadingView() {
		return null;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		Tip item = mItems.get(position);
		int color;
		// Alternates row backgrounds: even positions use widget_line1, odd positions use
		// widget_line2.
		if ((position % 2) == 0) {
			color = R.color.widget_line1;
		} else {
			color = R.color.widget_line2;
		}
		
		RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_tip_item);
		rv.setInt(R.id.root, "setBackgroundResource", color);

		rv.setTextViewText(R.id.title, item.film.getTitleYear());
		// The logo is read from the big_tv folder on each bind and is null when the file cannot be
		// read.
		rv.setImageViewBitmap(R.id.station, getStationPicture(item.image));
		rv.setTextViewText(R.id.name, item.name);
		rv.setTextViewText(R.id.time, item.getTime());
		// Only a positive rating shows the number and the rating bar; zero or below hides both.
		if (item.film.rating > 0) {
			rv.setTextViewText(R.id.text2, item.film.getRating());
			rv.setImageViewResource(R.id.rating_bar, item.film.getRatingBarRes());
			rv.setViewVisibility(R.id.text2, View.VISIBLE);
			rv.setViewVisibility(R.id.rating_bar, View.VISIBLE);
		} else {
			rv.setViewVisibility(R.id.text2, View.GONE);
			rv.setViewVisibility(R.id.rating_bar, View.GONE);
		}
		
		Intent fillInIntent = new Intent();
		// The film id is sent as a string under "id", and the host merges it into the collection's
		// click template.
		fillInIntent.putExtra("id", String.valueOf(item.film.id));
        rv.setOnClickFillInIntent(R.id.root, fillInIntent);
		return rv;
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
		ArrayList<Tip> programs = DataCache.getTvTipsToday();
		// An empty cache starts a WidgetTask with null ids and day and a zero count. This refresh
		// still goes on with the empty list, so no rows are shown yet.
		if (programs.size() == 0) new WidgetTask(mContext, null, null, mAppWidgetId, 0).execute();
		// A fresh list each refresh keeps rows from a previous day or filter from carrying over.
		mItems = new ArrayList<Tip>();
		final ArrayList<Integer> stations = StationT.getFavouriteIds();
		final boolean hide = Preferences.hideTvTips(mContext);
		// Filter and hide together keep favourite tips that are present. Filter alone keeps all
		// favourite tips, and hide alone keeps present tips from every station.
		if (Preferences.filterTvTips(mContext)) {
			for (Tip item: programs) {
				if (stations.contains(item.id)) {
					if (hide) {
						if (item.isPresent()) mItems.add(item);
					} else
						mItems.add(item);
				}
			}
		} else if (hide) {
			for (Tip item: programs)
				if (item.isPresent()) mItems.add(item);
		} else
			mItems = programs;
	}
	
	/**
	 * Same lookup as in the programme factory: the big_tv folder under the private "files"
	 * directory, with null on any exception.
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
