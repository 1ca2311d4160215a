/*
 * Builds the list for a CinemaFavourite screen: favourite cinemas come first, then nearby ones,
 * with a separator above the first non-favourite row (mDivPos) that shows the current address.
 * refreshCinemas merges the nearby list with CinemaT's favourites, sets distances when a location
 * is known, may sort by them, saves the favourites and then calls refreshStarsInner, which puts
 * favourites first and recomputes the divider. Starring a cinema takes effect at once. Clearing a
 * star keeps the box checked and opens a confirmation dialog whose Yes button removes the
 * favourite and rebuilds the list. Dragging reorders favourites only. mSelected is the disabled
 * row and is shifted on each reorder.
 */
package cz.renlebex.apps.fdb.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.mobeta.android.dslv.DragSortListView;

import cz.renlebex.apps.fdb.CinemaFavourite;
import cz.renlebex.apps.fdb.MyApp;
import cz.renlebex.apps.fdb.Preferences;
import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.api.Cinema;
import cz.renlebex.apps.fdb.api.CinemaT;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CinemaFavouriteAdapter extends ArrayAdapter<Cinema> implements DragSortListView.DropListener {
	private int mDivPos;
	public boolean[] mStarStates;
	public ArrayList<Cinema> mItems;
	private LayoutInflater mInflater;
	private CinemaFavourite mContext;
	private int mSelected = -1;
	private LatLng mLocation;
	private String mAddress = "";
	public ArrayList<Cinema> mNearCinemas;
	private AlertDialog deleteD;
	private Cinema toDelete;

	public CinemaFavouriteAdapter(Context context, int textViewResourceId, ArrayList<Cinema> items) {
		super(context, textViewResourceId, items);

		// mLocation is still null here, so no distances are set. refreshCinemas reads preferences
		// through MyApp rather than mContext, which has not been assigned yet.
		refreshCinemas(items, mLocation, false);

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = (CinemaFavourite) context;
		refreshStarsInner();

	}

	/**
	 * Dialogs, toasts and reloadCinemas calls made after this go to the given activity, which must
	 * be a CinemaFavourite.
	 */
	public void setNewContext(Context context) {
		mContext = (CinemaFavourite) context;
	}

	/**
	 * The dialog is rebuilt each time a star is cleared, after toDelete has been set, so its Yes
	 * handler acts on that cinema.
	 */
	public void initDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(mContext.getString(R.string.dialog_cinema_favourite_delete)).setCancelable(false)
				.setPositiveButton(mContext.getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mSelected = getDivPosition() - 1;
						String text = toDelete.name + " " + mContext.getResources().getString(R.string.kino_favourite_removed);
						CinemaT.favourite.remove(toDelete);
						toDelete.favourite = 0;
						// A cinema that is not in the nearby list is dropped from the rows
						// entirely. A nearby cinema stays in the list as a non-favourite.
						if (mNearCinemas != null && mNearCinemas.contains(toDelete) == false)
							{
							mItems.remove(toDelete);
							mSelected = -1;
							}
						Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
						saveCinemas();
						// isSelected is false here, so the rebuild also resets mSelected to -1
						// before the activity reloads its rows.
						refreshCinemas(mNearCinemas, mLocation, false);
						mContext.reloadCinemas(mItems);
					}
				}).setNegativeButton(mContext.getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		deleteD = builder.create();
	}

	public void setAddress(Address address) {
		// getMaxAddressLineIndex is -1 when the address has no lines, and then the
		// unknown-location text is used instead.
		if (address != null && address.getMaxAddressLineIndex() >= 0) {
			mAddress = address.getAddressLine(0);
		} else {
			mAddress = mContext.getString(R.string.kino_nearby_unknown);
		}
		// The sub-admin area is appended unless it equals the first line. For example, "Main St 1"
		// becomes "Main St 1, District".
		if (address != null && address.getSubAdminArea() != null && mAddress.equals(address.getSubAdminArea()) == false) {
			mAddress += ", " + address.getSubAdminArea();
		}
	}

	/**
	 * Rebuilds mItems as CinemaT's favourites in their stored order, followed by the remaining
	 * rows with their flag cleared, so the first mDivPos stars are checked. contains relies on
	 * Cinema equality.
	 */
	private void refreshStarsInner() {
		mStarStates = new boolean[mItems.size()];
		ArrayList<Cinema> items = new ArrayList<Cinema>();
		items.addAll(CinemaT.getFavouriteCinemas());
		for (Cinema iter : mItems) {
			if (items.contains(iter) == false) {
				iter.favourite = 0;
				items.add(iter);
			}
		}
		mDivPos = CinemaT.getFavouriteCinemas().size();
		for (int i = 0; i < mDivPos; i++) {
			mStarStates[i] = true;
		}
		mItems = items;
		notifyDataSetChanged();
	}

	/**
	 * items becomes the new nearby list. location may be null, and then no distances are set.
	 * isSelected false clears the selection. Returns the rebuilt rows.
	 */
	public ArrayList<Cinema> refreshCinemas(ArrayList<Cinema> items, LatLng location, boolean isSelected) {
		mNearCinemas = items;
		if (!isSelected) {
			mSelected = -1;
		}
		mItems = new ArrayList<Cinema>();

		mLocation = location;
		// With distance sorting on, the nearby order is kept and each cinema's flag is set from
		// membership in the favourites; favourites that are not nearby are appended at the end.
		if (Preferences.sortCinema(MyApp.getMyContext()) == true) {
			ArrayList<Cinema> favouriteCinemas = new ArrayList<Cinema>();
			favouriteCinemas.addAll(CinemaT.getFavouriteCinemas());
			for (Cinema item : items) {
				if (favouriteCinemas.contains(item) == true) {
					item.favourite = 1;
				} else {
					item.favourite = 0;
				}
				mItems.add(item);
			}
			for (Cinema item : favouriteCinemas) {
				if (mItems.contains(item) == false) {
					mItems.add(item);
				}
			}
		} else {
			// Otherwise favourites come first in their stored order. A nearby cinema equal to a
			// favourite replaces that favourite's entry in place, so its row uses the nearby
			// object.
			mItems.addAll(CinemaT.getFavouriteCinemas());
			for (Cinema item : items) {
				if (mItems.contains(item) == false) {
					item.favourite = 0;
					mItems.add(item);
				} else {
					item.favourite = 1;
					mItems.set(mItems.indexOf(item), item);
				}
				
			}
		}
		// Distances are only computed when a location is known, and the list is only sorted by
		// them when distance sorting is on.
		if (mLocation != null) {
			for (Cinema item : mItems) {
				item.km = getDistance(new LatLng(item.lat, item.lon), mLocation);
			}
			if (Preferences.sortCinema(MyApp.getMyContext())) {
				Collections.sort(mItems, new CustomComparator());
			}
		}
		// saveCinemas passes the favourites in the current row order to CinemaT before
		// refreshStarsInner rebuilds the rows from CinemaT.getFavouriteCinemas.
		saveCinemas();
		refreshStarsInner();
		return mItems;
	}

	public class CustomComparator implements Comparator<Cinema> {
		@Override
		public int compare(Cinema o1, Cinema o2) {
			// Sorts in ascending order of km; Double.compare also gives NaN a fixed place.
			return Double.compare(o1.km, o2.km);
		}
	}

	// Haversine distance in kilometres
	private double getDistance(LatLng latLng, LatLng latLng2) {
		// 6371 is the mean radius of the Earth in km, which sets the unit of the result.
		double radius = 6371;
		double dLat = Math.toRadians(latLng2.latitude - latLng.latitude);
		double dLon = Math.toRadians(latLng2.longitude - latLng.longitude);
		double lat1 = Math.toRadians(latLng.latitude);
		double lat2 = Math.toRadians(latLng2.latitude);

		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(lat1) * Math.cos(lat2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

		// Example: two points one degree of latitude apart on the same meridian give dLat =
		// 0.017453, a = 7.615e-5, c = 0.017453 and d ≈ 111.2 km.
		double d = radius * c;
		Log.d("distance", "radius * angle = " + d);
		return d;
	}

	public void setSelected(int i) {
		// The selected row is drawn disabled in getView; -1 means no row is selected.
		mSelected = i;
		notifyDataSetChanged();
	}

	public int selectCinema(String name, String address) {
		int result = -1;
		// A match on address wins over a match on name; the first match is taken. With no match,
		// the selection is cleared and -1 is returned.
		for (Cinema item : mItems) {
			if (item.adress.equals(address)) {
				result = mItems.indexOf(item);
				setSelected(result);
				return result;
			}
		}
		for (Cinema item : mItems) {
			if (item.name.equals(name)) {
				result = mItems.indexOf(item);
				setSelected(result);
				return result;
			}
		}
		setSelected(result);
		return result;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		ViewHolder holder;
		if (v == null) {
			v = mInflater.inflate(R.layout.cinema_item, parent, false);
			holder = new ViewHolder();
			holder.separator = (TextView) v.findViewById(R.id.separator);
			holder.grabber = (ImageView) v.findViewById(R.id.grabber);
			holder.name = (TextView) v.findViewById(R.id.name);
			holder.addres = (TextView) v.findViewById(R.id.addres);
			holder.star = (CheckBox) v.findViewById(R.id.star);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		if (position % 2 == 1) {
			v.setBackgroundResource(R.drawable.item_selector_tic);
		} else {
			v.setBackgroundResource(R.drawable.item_selector_tac);
		}

		Cinema i = mItems.get(position);
		holder.name.setText(i.name);
		// The distance is shown for nearby cinemas, and for all rows once a location is set.
		if (mNearCinemas.contains(i) || mLocation != null) {
			holder.addres.setText(i.getAdressWithKm());
		} else {
			holder.addres.setText(i.getAdress());
		}
		// The drag handle appears only on favourite rows, and only when distance sorting is off,
		// since sorting would undo a manual order.
		holder.grabber.setVisibility(i.favourite == 1 && !Preferences.sortCinema(mContext) ? View.VISIBLE : View.GONE);
		// Detaching the listener keeps setChecked on a recycled row from triggering an add or a
		// delete.
		holder.star.setOnCheckedChangeListener(null);
		holder.star.setChecked(i.favourite == 1);
		// The listener reads the row index back from this tag.
		holder.star.setTag(Integer.valueOf(position));
		holder.star.setOnCheckedChangeListener(mStarCheckedChanceChangeListener);

		// The separator sits on the first non-favourite row. If every row is a favourite, mDivPos
		// equals the count and no separator shows.
		if (position == mDivPos) {
			holder.separator.setText(mAddress);
			holder.separator.setVisibility(View.VISIBLE);
		} else {
			holder.separator.setVisibility(View.GONE);
		}
		// The selected row is disabled, and every other row is re-enabled, because views are
		// recycled.
		v.setEnabled(position != mSelected);
		return v;
	}

	public int getDivPosition() {
		// Counts the leading checked stars and also stores the count in mDivPos. For example,
		// [true, true, false] gives 2.
		mDivPos = 0;
		while (mDivPos < mStarStates.length && mStarStates[mDivPos]) {
			mDivPos++;
		}
		return mDivPos;
	}

	private CompoundButton.OnCheckedChangeListener mStarCheckedChanceChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
			int position = (Integer) buttonView.getTag();
			if (position != ListView.INVALID_POSITION) {
				Cinema i = mItems.get(position);
				String text = "";
				if (isChecked) {
					// A starred row that was selected moves its selection to the divider slot,
					// which is the first row after the existing favourites.
					if (position == mSelected) {
						mSelected = getDivPosition();
					}
					i.favourite = 1;
					text = i.name + " " + mContext.getResources().getString(R.string.kino_favourite_added);
					CinemaT.favourite.add(i);
					Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
					CinemaT.saveFavouriteCinemas();

					// Distance sorting reorders the rows, so the selection is dropped instead of
					// being tracked.
					if (Preferences.sortCinema(MyApp.getMyContext())) {
						mSelected = -1;
					}
					// Passing mSelected != -1 keeps the selection through the rebuild.
					refreshCinemas(mNearCinemas, mLocation, mSelected != -1);
					mContext.reloadCinemas(mItems);
				} else {
					// keep the star checked until the removal is confirmed
					buttonView.setOnCheckedChangeListener(null);
					buttonView.setChecked(true);
					buttonView.setOnCheckedChangeListener(mStarCheckedChanceChangeListener);
					toDelete = i;
					initDeleteDialog();
					deleteD.show();
				}

			}
		}
	};

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Cinema getItem(int position) {
		// Indexes past the end return null instead of throwing.
		if (mItems.size() <= position) {
			return null;
		}
		return mItems.get(position);
	}

	private void saveCinemas() {
		ArrayList<Cinema> items = new ArrayList<Cinema>();
		// Collects the favourite-flagged rows in their current list order.
		for (Cinema cinema : mItems) {
			if (cinema.favourite == 1) {
				items.add(cinema);
			}
		}
		CinemaT.saveFavouriteCinemas(items);
	}

	@Override
	public void drop(int from, int to) {
		// A move is made only between two favourite rows; dropping onto or from a non-favourite
		// row, or onto the same row, does nothing.
		if (!(from == to || mItems.get(to).favourite == 0 || mItems.get(from).favourite == 0)) {
			if (from == mSelected) {
				mSelected = to;
			} else {
				// The selection follows the rows that shift. With the selection at 2, a move from
				// 4 to 1 makes it 3, and a move from 0 to 3 makes it 1.
				if (from > mSelected && to <= mSelected) {
					mSelected = mSelected + 1;
				} else if (from < mSelected && to >= mSelected) {
					mSelected = mSelected - 1;
				}
			}
			Cinema i = mItems.get(from);
			mItems.remove(from);
			mItems.add(to, i);
			// Save first so the new favourite order is kept, then rebuild the stars and the
			// separator; the map's markers follow the new order.
			saveCinemas();
			refreshStarsInner();
			mContext.reloadCinemas(mItems);
		}
	}

	private class ViewHolder {
		public TextView separator;
		public ImageView grabber;
		public TextView name;
		public TextView addres;
		public CheckBox star;
	}

	public ArrayList<Cinema> getItems() {
		// Returns the live list, not a copy.
		return mItems;
	}

	public boolean isSelected(int position) {
		return mSelected == position;
	}

}
