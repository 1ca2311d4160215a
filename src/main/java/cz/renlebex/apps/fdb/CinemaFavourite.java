/*
 * Hosts the favourite/nearby cinema list and, when the list fragment's mShowMenu is set, a map
 * fragment in a container above it. Each fragment reports to this activity through
 * CinemaFavouriteListener, and the activity forwards the call to the other fragment if it exists.
 * Every forward checks for null, because either side may call first. The activity also keeps the
 * last cinema list, so it can turn a map marker index into a list index.
 */
package cz.renlebex.apps.fdb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.model.LatLng;

import cz.renlebex.apps.fdb.api.Cinema;
import cz.renlebex.apps.fdb.api.CinemaT;
import cz.renlebex.apps.fdb.fragments.CinemaFavouriteFragment;
import cz.renlebex.apps.fdb.fragments.CinemaFavouriteListener;
import cz.renlebex.apps.fdb.fragments.CinemaFavouriteMapFragment;

import java.util.ArrayList;

/**
 * Favourite and nearby cinemas: the list (CinemaFavouriteFragment, declared in the layout) and,
 * when the map preference is on, a map above it (CinemaFavouriteMapFragment). The two fragments
 * talk to each other through this activity.
 */
public class CinemaFavourite extends FdbActivity implements CinemaFavouriteListener {
	private CinemaFavouriteFragment mListFragment;
	/** Null when the map preference is off. */
	private CinemaFavouriteMapFragment mMapFragment;
	/** Container of the map; gone when the map is off or hidden. */
	private View mMapView;
	/** The cinemas last handed to the map, in the list's order; its markers skip those without a location. */
	private ArrayList<Cinema> mMapCinemas;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView, or it throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.a_kino_favourite);
		// Hides the spinner until a fragment calls StartProgress.
		setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		FragmentManager fm = getSupportFragmentManager();
		mListFragment = (CinemaFavouriteFragment) fm.findFragmentById(R.id.kino_fav_list);
		mMapView = findViewById(R.id.kino_fav_map);
		if (mListFragment.mShowMenu) {
			// After recreation the fragment manager has already restored the map fragment. Looking
			// it up first avoids adding a second map into the same container.
			mMapFragment = (CinemaFavouriteMapFragment) fm.findFragmentById(R.id.kino_fav_map);
			if (mMapFragment == null) {
				mMapFragment = new CinemaFavouriteMapFragment();
				// The commit is asynchronous, but the reference is kept at once, so the listener
				// calls can reach the fragment straight away.
				fm.beginTransaction().add(R.id.kino_fav_map, mMapFragment).commit();
			}
		} else {
			mMapView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.kino_favourite, menu);
		getSupportMenuInflater().inflate(R.menu.default_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The map toggle exists only when there is a map fragment, and its check mark mirrors
		// whether the container is visible.
		menu.findItem(R.id.kino_fav_map).setVisible(mMapFragment != null).setChecked(isMapShown());
		// Deleting all is offered only while favourites exist.
		menu.findItem(R.id.kino_fav_delete).setVisible(CinemaT.isFavourite());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case android.R.id.home:
			intent = new Intent(this, Main.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		case R.id.kino_fav_refresh:
			mListFragment.refreshLocation();
			return true;
		case R.id.kino_fav_map:
			mMapView.setVisibility(isMapShown() ? View.GONE : View.VISIBLE);
			// isMapShown is read after the visibility change, so the check mark shows the new
			// state.
			item.setChecked(isMapShown());
			return true;
		case R.id.kino_fav_delete:
			new AlertDialog.Builder(this).setMessage(R.string.kino_fav_delete_all_dialog)
					.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Storage is cleared first, then the list is reset from it.
							// Invalidating the menu reruns onPrepareOptionsMenu, which hides the
							// delete item now that no favourites remain.
							CinemaT.DeleteAllFavourites();
							mListFragment.resetCinemas();
							supportInvalidateOptionsMenu();
						}
					}).setNegativeButton(R.string.dialog_no, null).show();
			return true;
		case R.id.main_settings:
			intent = new Intent(this, Preferences.class);
			intent.putExtra("active", 1);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/* CinemaFavouriteListener: the fragments may call before the other one exists. */

	@Override
	public void showCinemas(ArrayList<Cinema> items, LatLng location) {
		// Stored even when there is no map fragment, so showDetail always uses the same order as
		// the markers.
		mMapCinemas = items;
		if (mMapFragment != null) mMapFragment.setCinemas(items, location);
	}

	@Override
	public void setSelected(LatLng location) {
		// A new location fix: the map follows the user.
		if (mMapFragment != null && location != null) {
			// Both fields are written directly, so the map's current and selected positions both
			// become the new fix.
			mMapFragment.mPosition = location;
			mMapFragment.mSelectedPosition = location;
		}
	}

	@Override
	public void reloadCinemas(ArrayList<Cinema> items) {
		mMapCinemas = items;
		if (mMapFragment != null) mMapFragment.setCinemaState(items);
	}

	@Override
	public void showCinema(Cinema cinema) {
		if (mMapFragment != null) mMapFragment.showCinema(cinema);
	}

	@Override
	public void selectCinema(String code, String address) {
		if (mListFragment != null) mListFragment.selectCinema(code, address);
	}

	@Override
	public void showDetail(int position) {
		// The map's marker index counts only the cinemas with a location; the list counts them all.
		for (int i = 0; mMapCinemas != null && i < mMapCinemas.size(); i++)
			if (mMapCinemas.get(i).hasLocation() && position-- == 0) {
				if (mListFragment != null) mListFragment.showDetail(i);
				return;
			}
	}

	@Override
	public void StartProgress() {
		// Sherlock's setter takes a Boolean object, which is why TRUE/FALSE are boxed.
		setSupportProgressBarIndeterminateVisibility(Boolean.TRUE);
	}

	@Override
	public void EndProgress() {
		setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);
	}

	@Override
	public boolean servicesConnected() {
		// Whether Play services work shows in the fragment's LocationClient: it loads only while
		// that client is connected, which it never is without them.
		return true;
	}

	@Override
	public boolean isMapShown() {
		return mMapFragment != null && mMapView.getVisibility() == View.VISIBLE;
	}

	@Override
	public boolean isPanelAnchored() {
		// The list sits below the map, never over it, so the map needs no camera offset.
		return false;
	}
}
