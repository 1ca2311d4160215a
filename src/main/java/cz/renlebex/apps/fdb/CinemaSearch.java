/*
 * Lets the user pick a region from the action bar list and, for most regions, a town from a
 * spinner, then lists that place's cinemas. The region value "praha" skips the town step and loads
 * cinemas directly. Two AsyncTasks fetch towns and cinemas through the shared CinemaT on a
 * background thread, then update the shared list, spinner, loading view and error view. Tapping
 * the error view repeats whichever step is missing. Tapping a cinema opens CinemaDetail with the
 * cinema serialized to JSON. The last chosen region is stored in Preferences and selected again on
 * the next start.
 */
package cz.renlebex.apps.fdb;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;

import cz.renlebex.apps.fdb.adapters.CinemaAdapter;
import cz.renlebex.apps.fdb.adapters.TownAdapter;
import cz.renlebex.apps.fdb.api.Cinema;
import cz.renlebex.apps.fdb.api.CinemaT;
import cz.renlebex.apps.fdb.api.XMLRetriever;
import cz.renlebex.apps.fdb.utils.OnItemSelectedListenerWrapper;
import cz.renlebex.apps.fdb.views.ErrorView;

import java.util.ArrayList;

public class CinemaSearch extends FdbActivity implements ActionBar.OnNavigationListener {
	/**
	 * Loads the cinema and town lists. Town is an inner class of CinemaT, so the placeholder town
	 * is built on this instance.
	 */
	private CinemaT mCinemaT;
	public ListView mList;
	private ErrorView mError;
	private CinemaAdapter cinema_adapt;
	private Spinner town;
	private View mLoad;
	/**
	 * Region values parallel to the R.array.kraj_text labels; the navigation position indexes
	 * both.
	 */
	public static String[] kraje;
	private ActionBar mActionBar;
	/**
	 * True only until the first onResume, so the star refresh there is skipped on creation.
	 */
	private boolean start = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		setContentView(R.layout.a_kino_search);
		
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

		mError = (ErrorView) findViewById(R.id.error);
		mLoad = findViewById(R.id.back);
		mList = (ListView) findViewById(R.id.list);
		mList.setDividerHeight(0);
		
		((TextView)mLoad.findViewById(R.id.text)).setText(R.string.progress_load_cinema);
		mError.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Retries based on state: for "praha" it reloads cinemas. An empty spinner means
				// the town list failed, so towns are fetched again. Otherwise cinemas are fetched
				// for the selected town, unless the selected id is 0.
				int itemPosition = mActionBar.getSelectedNavigationIndex();
				if (kraje[itemPosition].equals("praha")) {
					town.setVisibility(View.GONE);
					town.setEnabled(false);
					new CinemaGetTask("praha").execute();
					// The empty adapter clears any towns left from the previous region.
					town.setAdapter(new ArrayAdapter<CinemaT.Town>(CinemaSearch.this, R.layout.town_item));
				} else {
					if (town.getAdapter().getCount() == 0) new TownGetTask(kraje[itemPosition]).execute();
					else { 
						if (town.getSelectedItemId() != 0) new CinemaGetTask(((CinemaT.Town)town.getSelectedItem()).url).execute();
					}
				}
			}
		});
		
		mCinemaT = new CinemaT();
		kraje = getResources().getStringArray(R.array.kraj_value);
		town = (Spinner) findViewById(R.id.town_spinner);
		town.setEnabled(false);
		
		// Nastaveni kraju
		ArrayAdapter<CharSequence> krajA = ArrayAdapter.createFromResource(this,
				R.array.kraj_text, R.layout.town_item_actionbar);
		krajA.setDropDownViewResource(R.layout.town_item);
		mActionBar.setListNavigationCallbacks(krajA, this);
		
		// Position 0 is the "none" placeholder inserted by TownGetTask, so selecting it loads
		// nothing.
		town.setOnItemSelectedListener(new OnItemSelectedListenerWrapper(new AdapterView.OnItemSelectedListener() {
			public void onNothingSelected(AdapterView<?> parent) {
			}
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				if (position != 0) {
					String url =  ((CinemaT.Town) parent.getItemAtPosition(position)).url;
					new CinemaGetTask(url).execute();
				}
			}
		}));
		
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Gson gson = new Gson();
				Intent detail = new Intent(CinemaSearch.this, CinemaDetail.class);
				// The cinema travels as a JSON string in the "cinema" extra.
				detail.putExtra("cinema", gson.toJson(parent.getItemAtPosition(position)));
				startActivity(detail);
			}
		});
		
		int lastKraj = Preferences.getLastKraj(this);
		// Selecting the stored position fires onNavigationItemSelected, which starts the load.
		// Position 0 is never restored.
		if (lastKraj > 0) mActionBar.setSelectedNavigationItem(lastKraj);
	}
	
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Position 0 loads nothing and is not saved.
		if (itemPosition != 0) {
			Preferences.setLastKraj(this, itemPosition);
			if (kraje[itemPosition].equals("praha")) {
				town.setVisibility(View.GONE);
				town.setEnabled(false);
				new CinemaGetTask("praha").execute();
				town.setAdapter(new ArrayAdapter<CinemaT.Town>(CinemaSearch.this, R.layout.town_item));
			} else {
				new TownGetTask(kraje[itemPosition]).execute();
			}
		}
		return true;
	}
	
	@Override
	protected void onResume() {
		setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);
		// On return from another screen, the existing adapter refreshes its stars and is set again
		// to redraw the rows.
		if (!start && cinema_adapt != null) {
			cinema_adapt.refreshStars();
			mList.setAdapter(cinema_adapt);
		}
		start = false;
		super.onResume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)  {
		// Returns true without inflating any items.
		return true;
	}
	
	//ActionBar SHERLOCK
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	Intent intent = new Intent(this, Main.class);
		    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivity(intent);
	        ret = true;
	        break;
		default :
			ret = super.onOptionsItemSelected(item);
	   }
	   return ret;
	}

	private class CinemaGetTask extends AsyncTask<String, Void, ArrayList<Cinema>> {
		private String obec;
		
		public CinemaGetTask(String obec) {
			this.obec = obec;
		}

		@Override
		protected void onPreExecute() {
			mLoad.setVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<Cinema> doInBackground(String... args) {
			// Runs off the UI thread; obec is either "praha" or a town url.
			return mCinemaT.getCinemaList(obec);
		}

		@Override
		protected void onPostExecute(ArrayList<Cinema> items) {
			mLoad.setVisibility(View.GONE);
			// Null and empty results are both treated as a load failure.
			if (items != null && items.size() != 0) {
				mError.setState(ErrorView.OK_HIDE);
				cinema_adapt = new CinemaAdapter(CinemaSearch.this,R.layout.cinema_item, items );
				cinema_adapt.refreshStars();
				mList.setAdapter(cinema_adapt);
				mList.setVisibility(View.VISIBLE);
			}
			else {
				mList.setVisibility(View.GONE);
				mError.setState(ErrorView.IO_ERROR);
				XMLRetriever.showErrorMessage();
			}
		}
	}

	private class TownGetTask extends AsyncTask<String, Void, ArrayList<CinemaT.Town>> {
		private String kraj;
		public TownGetTask(String kraj) {
			this.kraj = kraj;
		}

		@Override
		protected void onPreExecute() {
			// Clears both the cinema list and the spinner while the new region's towns load.
			mList.setAdapter(new ArrayAdapter<CinemaT.Town>(CinemaSearch.this, R.layout.town_item));
			town.setAdapter(new ArrayAdapter<CinemaT.Town>(CinemaSearch.this, R.layout.town_item));
			town.setEnabled(false);
			setSupportProgressBarIndeterminateVisibility(Boolean.TRUE);
		}

		@Override
		protected ArrayList<CinemaT.Town> doInBackground(String... args) {
			return mCinemaT.getTownList(kraj);
		}

		@Override
		protected void onPostExecute(ArrayList<CinemaT.Town> items) {
			if (items != null && items.size() != 0) {
				mError.setState(ErrorView.OK_HIDE);
				// Placeholder at index 0 shifts real towns to 1..n, which matches the listener
				// skipping position 0.
				items.add(0,mCinemaT.new Town(getResources().getString(R.string.kino_search_town_none)));
				TownAdapter townA = new TownAdapter(CinemaSearch.this, R.layout.town_item, items);
				townA.setDropDownViewResource(R.layout.town_item_spinner);
				town.setAdapter(townA);
				// For "praha" the spinner stays hidden.
				if (!kraj.equals("praha")) town.setVisibility(View.VISIBLE);
				town.setEnabled(true);
				mList.setVisibility(View.VISIBLE);
			}
			else {
				mList.setVisibility(View.GONE);
				mError.setState(ErrorView.IO_ERROR);
				XMLRetriever.showErrorMessage();
			}
			// Hidden on success and on failure.
			setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);
		}
	}
}
