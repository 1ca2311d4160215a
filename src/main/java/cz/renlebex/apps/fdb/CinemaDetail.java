/*
 * Reads a Cinema from the intent's JSON extra and closes at once if that fails. It then loads the
 * cinema's programme on a background task and fills the list with the returned films. The task's
 * result picks one of three states: list shown, "no data", or I/O error with retry. Tapping the
 * error view starts a new task. Tapping a film opens FilmDetail when the film is linked.
 */
package cz.renlebex.apps.fdb;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import cz.renlebex.apps.fdb.adapters.CinemaFilmAdapter;
import cz.renlebex.apps.fdb.api.Cinema;
import cz.renlebex.apps.fdb.api.CinemaFilm;
import cz.renlebex.apps.fdb.api.CinemaT;
import cz.renlebex.apps.fdb.api.XMLRetriever;
import cz.renlebex.apps.fdb.views.ErrorView;

import java.util.ArrayList;

/**
 * Programme of one cinema (extra "cinema": the Gson JSON of a Cinema), films grouped by date.
 */
public class CinemaDetail extends FdbActivity implements AdapterView.OnItemClickListener {
	/** Cinema from the extra; the detail query returns only films, so name and address come from here. */
	private Cinema mCinema;
	private ListView mList;
	private ErrorView mError;
	private View mLoad;
	private CinemaGetTask mTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Invalid JSON throws a JsonParseException subclass; a missing extra makes fromJson
			// return null. Both end in a null mCinema.
			mCinema = new Gson().fromJson(getIntent().getStringExtra("cinema"), Cinema.class);
		} catch (JsonParseException e) {
			mCinema = null;
		}
		if (mCinema == null) {
			// The return skips all view setup. onCreateOptionsMenu checks mCinema for the same
			// reason, because the menu can still be requested after finish().
			finish();
			return;
		}
		setContentView(R.layout.flinger_list);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(mCinema.getName());
		// The subtitle falls back to the city when the address is an empty string.
		actionBar.setSubtitle(mCinema.getAdress().length() > 0 ? mCinema.getAdress() : mCinema.getCity());

		mList = (ListView) findViewById(R.id.list);
		mList.setDivider(null);
		mList.setOnItemClickListener(this);
		mLoad = findViewById(R.id.back);
		((TextView) mLoad.findViewById(R.id.text)).setText(R.string.progress_load_cinema);
		mError = (ErrorView) findViewById(R.id.error);
		mError.setNoData(R.string.kino_detail_no_data);
		mError.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An AsyncTask runs only once, so a retry needs a new instance. mTask then points
				// at it, so onDestroy cancels the latest one.
				mTask = new CinemaGetTask();
				mTask.execute(mCinema.id);
			}
		});

		mTask = new CinemaGetTask();
		mTask.execute(mCinema.id);
	}

	@Override
	protected void onDestroy() {
		// A cancelled AsyncTask calls onCancelled instead of onPostExecute, so a late result never
		// touches views of a destroyed activity.
		if (mTask != null) mTask.cancel(true);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mCinema == null) return false;
		getSupportMenuInflater().inflate(R.menu.default_menu, menu);
		return true;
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
		case R.id.main_settings:
			intent = new Intent(this, Preferences.class);
			intent.putExtra("active", 1);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CinemaFilm f = (CinemaFilm) parent.getItemAtPosition(position);
		// A film with an id of 0 or less has no film record to open, so a toast explains that.
		if (f.id > 0) {
			Intent detail = new Intent(this, FilmDetail.class);
			detail.putExtra("id", String.valueOf(f.id));
			startActivity(detail);
		} else {
			Toast.makeText(this, R.string.toast_film_not_bound, Toast.LENGTH_SHORT).show();
		}
	}

	private class CinemaGetTask extends AsyncTask<Integer, Void, Cinema> {
		@Override
		protected void onPreExecute() {
			mLoad.setVisibility(View.VISIBLE);
		}

		@Override
		protected Cinema doInBackground(Integer... params) {
			// Runs off the UI thread; a null result is handled in onPostExecute.
			return new CinemaT().getCinemaDetail(params[0]);
		}

		@Override
		protected void onPostExecute(Cinema result) {
			mLoad.setVisibility(View.GONE);
			// A null result is treated the same as a cinema with no films.
			ArrayList<CinemaFilm> films = result != null ? result.getFilms() : new ArrayList<CinemaFilm>();
			// 404 only when the retriever failed and nothing came back; an empty programme is 666.
			if (films.size() == 0) {
				mList.setVisibility(View.GONE);
				// The retriever's static error flag tells a failed download apart from a cinema
				// that truly has nothing scheduled.
				if (XMLRetriever.isError()) {
					mError.setState(ErrorView.IO_ERROR);
					XMLRetriever.showErrorMessage();
				} else {
					mError.setState(ErrorView.NO_DATA);
				}
			} else {
				mError.setState(ErrorView.OK_HIDE);
				// The adapter also gets mCinema, because the films in the detail response carry no
				// cinema data.
				mList.setAdapter(new CinemaFilmAdapter(CinemaDetail.this, R.layout.cinema_film_item, mCinema, films));
				mList.setVisibility(View.VISIBLE);
			}
		}
	}
}
