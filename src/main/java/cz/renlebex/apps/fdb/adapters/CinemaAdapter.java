/*
 * Binds cinema rows (name, address and a star checkbox) for a list inside a CinemaSearch screen,
 * and keeps a per-row boolean array that says which stars are checked. The constructor and
 * refreshStars both pass the items through CinemaT.getFavouriteCinemasHere and rebuild that array
 * from each cinema's favourite flag. Ticking or clearing a star updates the cinema's flag and the
 * shared CinemaT.favourite collection, shows a toast and saves the favourites. The context must be
 * a CinemaSearch, because the constructor casts it and the listener reads its mList.
 */
package cz.renlebex.apps.fdb.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.renlebex.apps.fdb.CinemaSearch;
import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.api.Cinema;
import cz.renlebex.apps.fdb.api.CinemaT;

import java.util.ArrayList;

public class CinemaAdapter extends ArrayAdapter<Cinema> {

	private ArrayList<Cinema> items;
	private LayoutInflater li;
	private boolean[] mStarStates;
	private CinemaSearch context;

	public CinemaAdapter(Context context, int textViewResourceId, ArrayList<Cinema> items) {
		super(context, textViewResourceId, items);

		this.items = CinemaT.getFavouriteCinemasHere(items);
		li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// This array is sized from the constructor argument, but refreshStars on the next line
		// replaces it with one sized from the filtered this.items.
		mStarStates = new boolean[items.size()];
		this.context = (CinemaSearch) context;
		refreshStars();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		if (v == null) {
			v = li.inflate(R.layout.cinema_item, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) v.findViewById(R.id.name);
			holder.addres = (TextView) v.findViewById(R.id.addres);
			holder.star = (CheckBox) v.findViewById(R.id.star);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		if (position % 2 == 1) {
			v.setBackgroundResource(R.drawable.program_item_selector);
		} else {
			v.setBackgroundResource(R.drawable.item_selector_tac);
		}
		
		// The listener is detached first so that setting the state of a recycled checkbox does not
		// fire the old listener and toggle a favourite by mistake.
		holder.star.setOnCheckedChangeListener(null);
		holder.star.setChecked(mStarStates[position]);
		holder.star.setOnCheckedChangeListener(mStarCheckedChanceChangeListener);
		
		Cinema i = items.get(position);
		holder.name.setText(i.name);
		holder.addres.setText(i.adress);

		return v;
	}
	
	 private CompoundButton.OnCheckedChangeListener mStarCheckedChanceChangeListener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The row index comes from the list view, not from a tag, and is INVALID_POSITION
				// when the checkbox is not inside a visible row; in that case nothing changes.
				int position = context.mList.getPositionForView(buttonView);
				if (position != ListView.INVALID_POSITION) {
					mStarStates[position] = isChecked;
					String text = "";
					Cinema i = items.get(position);
					if(isChecked){
						i.favourite = 1;
						text = i.name + " " + context.getResources().getString(R.string.kino_favourite_added);
						CinemaT.favourite.add(i);
					} else {
						i.favourite = 0;
						text = i.name + " " + context.getResources().getString(R.string.kino_favourite_removed);
						CinemaT.favourite.remove(i);
					}
					Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
					
					CinemaT.saveFavouriteCinemas();
				}
			}
		};

	private class ViewHolder {
		public TextView name;
		public TextView addres;
		public CheckBox star;
	}

	public void refreshStars() {
		items = CinemaT.getFavouriteCinemasHere(items);
		mStarStates = new boolean[items.size()];
		for (Cinema iter : items) {
			if (iter.favourite == 1) {
				// indexOf returns the first element equal to iter, so if two entries compare
				// equal, only the first one gets the star.
				mStarStates[items.indexOf(iter)] = true;
			}
		}
	}
}
