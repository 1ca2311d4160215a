/*
 * A row that shows one TV broadcast of a film: date, station name, time, note, station logo and a
 * notification icon. Clicks and long clicks on the inflated layout, and clicks on the icon, go to
 * the caller's listeners with this TvView as the view, so the listeners can read the Notify stored
 * here. setData(FilmInTv, Film) fills the row and builds that Notify; the string overload only
 * fills the views.
 */
package cz.renlebex.apps.fdb.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.renlebex.apps.fdb.Preferences;
import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.api.Film;
import cz.renlebex.apps.fdb.api.FilmInTv;
import cz.renlebex.apps.fdb.data.Notify;
import cz.renlebex.apps.fdb.utils.UrlImageStationHelper;

/**
 * view tv stanice, pouziva se v obrazovce s detailem filmu
 * 
 */
public class TvView extends LinearLayout {
	private Context mContext;

	private Notify mNotify;

	View.OnClickListener mTvClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	private TextView mDate;
	private TextView mName;
	private TextView mTime;
	private TextView mNote;
	private ImageView mIcon;
	private ImageView mNoti;

	private ViewGroup mRoot;

	/**
	 * The three listeners are called without null checks, so each must be non-null.
	 */
	public TvView(Context context, final View.OnClickListener tvClick, final View.OnLongClickListener tvLongClick, final View.OnClickListener notifyClick) {
		super(context, null);
		mContext = context;

		mRoot = (ViewGroup) ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.film_detail_station_item, null);

		mDate = (TextView) mRoot.findViewById(R.id.date);
		mName = (TextView) mRoot.findViewById(R.id.name);
		mTime = (TextView) mRoot.findViewById(R.id.time);
		mNote = (TextView) mRoot.findViewById(R.id.note);
		mIcon = (ImageView) mRoot.findViewById(R.id.icon);
		mNoti = (ImageView) mRoot.findViewById(R.id.notify);
		
		mRoot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passing TvView.this instead of the inner view lets the listener call getNotify.
				tvClick.onClick(TvView.this);
			}
		});
		mRoot.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// The caller's return value decides whether the long click is consumed.
				return tvLongClick.onLongClick(TvView.this);
			}
		});
		
		mNoti.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				notifyClick.onClick(TvView.this);
			}
		});
		
		this.addView(mRoot, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	public void setData(String date, String name, String time, String note, String image, int notify) {
		mDate.setText(date);
		mName.setText(name);
		mTime.setText(time);
		mNote.setText(note);
		// A selected icon means a notification is set; any other value than 1 clears it.
		if(notify == 1) {
			mNoti.setSelected(true);
		} else {
			mNoti.setSelected(false);
		}
		
		// The logo URL is the configured base followed by the image name.
		String imageUrl = Preferences.urlTVLogo(mContext) + image;
		UrlImageStationHelper.setUrlDrawable(mIcon, imageUrl, image, "big_tv");
	}
	
	public void setNotify(Notify notify) {
		mNotify = notify;
	}
	
	public Notify getNotify() {
		return mNotify;
	}

	public void setData(FilmInTv titem, Film film) {
		setData(titem.getFormatDate(), titem.getName(), titem.starttime, titem.getNote(), titem.image, titem.notify);
		// Replaces any Notify set earlier through setNotify.
		mNotify = new Notify(titem, film);
	}
}
