/*
 * Shows one person's detail screen. The person id comes from the intent's string extra, and
 * DetailTask loads the Person off the UI thread through PersonT while a translucent progress
 * dialog is shown. showDetail then fills the header rows and the portrait, builds an expandable
 * info panel and the film list in one MergeAdapter, and wires the footer to a web page. If loading
 * fails, the error view is shown; tapping it shows the loading overlay again and reruns the task
 * with the same id.
 */
package cz.renlebex.apps.fdb;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import cz.renlebex.apps.fdb.adapters.PersonFilmAdapter;
import cz.renlebex.apps.fdb.api.Film;
import cz.renlebex.apps.fdb.api.Person;
import cz.renlebex.apps.fdb.api.PersonT;
import cz.renlebex.apps.fdb.api.XMLRetriever;
import cz.renlebex.apps.fdb.utils.AnalyticsHelper;
import cz.renlebex.apps.fdb.utils.Animations;
import cz.renlebex.apps.fdb.utils.MergeAdapter;
import cz.renlebex.apps.fdb.utils.UrlImageViewHelper;
import cz.renlebex.apps.fdb.views.ErrorView;
import cz.renlebex.apps.fdb.views.ExpandablePanel;
import cz.renlebex.apps.fdb.views.ExpandablePanel.OnExpandListener;

public class PersonDetail extends FdbActivity {

	// pomocne promenne
	private ActionBar mActionBar;
	/**
	 * True while the info panel is collapsed. Tapping the info text expands the panel only while
	 * this is true, and the expand listener flips it.
	 */
	private boolean mInfoClickExpand = true;
	/**
	 * Parsed from the ID extra, or 0 when the extra is not a number. The retry click reuses it.
	 */
	private int mId;
	private LayoutInflater mInflater;
	// pomocne promenne

	// konstanty
	protected static final String ID = "id";
	// konstanty

	private PersonT mPersonT;
	/**
	 * Rebuilt on every successful load: the info panel view first, then the film rows.
	 */
	private MergeAdapter mDetailAdapter;
	private ListView mBody;
	private LinearLayout mHeader;
	private Button mFooter;
	/**
	 * Loading overlay. It fades out at the end of every showDetail call and fades back in on
	 * retry.
	 */
	private LinearLayout mBack;
	private ErrorView mError;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// zobrazovani pozadi
		getWindow().setFormat(PixelFormat.RGBA_8888);
		// A 32-bit window format with dithering is used when drawing the background.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		setContentView(R.layout.a_film_person_detail);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setTitle(" ");

		mBody = (ListView) findViewById(R.id.body);
		mHeader = (LinearLayout) mInflater.inflate(R.layout.person_header, null);

		mFooter = (Button) mInflater.inflate(R.layout.film_person_footer, null);

		// Header and footer go in here, before showDetail sets the adapter, because older ListView
		// versions reject header views added after setAdapter.
		mBody.addHeaderView(mHeader);
		mBody.addFooterView(mFooter);
		mBody.setDivider(null);

		mBack = (LinearLayout) findViewById(R.id.back);

		mError = (ErrorView) findViewById(R.id.error);
		mError.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Retry path: the overlay comes back because showDetail will fade it out again
				// when the new task finishes.
				Animations.runFadeInAnimationOn(PersonDetail.this, mBack);
				mBack.setVisibility(View.VISIBLE);

				new DetailTask(mId).execute();
			}
		});

		mBody.setOnItemClickListener(mItemClick);

		mPersonT = new PersonT();

		try {

			// A missing extra gives null, and parseInt(null) throws NumberFormatException too, so
			// both a missing extra and text such as "abc" leave mId at 0.
			mId = Integer.parseInt(getIntent().getStringExtra(ID));
			
		} catch (NumberFormatException nfe) {
			
			mId = 0;
			
		}

		new DetailTask(mId).execute();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getSupportMenuInflater().inflate(R.menu.default_menu, menu);
		return true;
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = true;
	
		switch (item.getItemId()) {
		case android.R.id.home:

			Intent home = new Intent(this, Main.class);
			// CLEAR_TOP returns to an existing Main instance and drops the activities stacked
			// above it.
			home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(home);

			break;

		case R.id.main_settings:

			Intent settings = new Intent(this, Preferences.class);
			settings.putExtra("active", 1);
			startActivity(settings);
			break;

		default:
			
			result = super.onOptionsItemSelected(item);
			
		}

		return result;
	}

	/**
	 * The String params are ignored; the id arrives through the constructor. The dialog is built
	 * when the task is created and shown in onPreExecute.
	 */
	private class DetailTask extends AsyncTask<String, Void, Person> {

		private final Dialog dialog = new Dialog(PersonDetail.this, android.R.style.Theme_Translucent_NoTitleBar);
		private int detail_id;

		public DetailTask(int id) {
			detail_id = id;
		}

		@Override
		protected void onPreExecute() {
			dialog.setContentView(R.layout.custom_dialog_detail);
			((TextView) dialog.findViewById(R.id.text)).setText(R.string.progress_person_detail);
			dialog.show();
		}

		@Override
		protected Person doInBackground(String... params) {
			// Runs on a background thread; the result may be null, which showDetail treats as an
			// error.
			return mPersonT.Detail(detail_id);
		}

		@Override
		protected void onPostExecute(final Person person) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			showDetail(person);
			XMLRetriever.showErrorMessage();
			cancel(true);
			return;
		}

	}

	private OnItemClickListener mItemClick = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// getItemAtPosition already accounts for the header and footer, so position can be
			// used directly. Only Film rows open FilmDetail; the info panel and header items are
			// ignored.
			Object o = parent.getItemAtPosition(position);

			if (o instanceof Film) {
				Film detail = (Film) o;

				Intent myIntent = new Intent(PersonDetail.this, FilmDetail.class);
				// The id is sent as a string, the same form this activity reads its own ID extra
				// in.
				myIntent.putExtra("id", String.valueOf(detail.id));
				startActivity(myIntent);
			}
		}

	};

	private void showDetail(final Person detail) {
		// A load counts as successful only for a non-null person with a positive id. For example,
		// id 0 falls to the IO_ERROR branch.
		if (detail != null && detail.id > 0) {
			if (detail != null) {
				AnalyticsHelper.postToStatistics(this, AnalyticsHelper.CAT_FILM, AnalyticsHelper.ACTION_OPENED_PERSON,
						detail.getFullName(), (long) detail.id);
			}
			mError.setState(ErrorView.OK_HIDE);
			mDetailAdapter = new MergeAdapter();

			mActionBar.setTitle(detail.getFullName());
			if (detail.job != null) {
				mActionBar.setSubtitle(detail.job);
			}

			// processView leaves a row at its layout visibility when the value is null, so only
			// known fields appear.
			processView((TableRow) mHeader.findViewById(R.id.birthname), detail.birthname);
			processView((TableRow) mHeader.findViewById(R.id.nationality), detail.nationality);
			processView((TableRow) mHeader.findViewById(R.id.age), detail.getAge());
			processView((TableRow) mHeader.findViewById(R.id.birth), detail.birthday);
			processView((TableRow) mHeader.findViewById(R.id.death), detail.death);

			ImageView icon = ((ImageView) mHeader.findViewById(R.id.icon));

			if (detail.image != null) {
				String urlImage = Preferences.urlImage(PersonDetail.this) + detail.getImage();
				UrlImageViewHelper.setUrlDrawable(icon, urlImage, detail.image, "normal");
			}

			// The icon is made visible even when there is no image URL.
			icon.setVisibility(View.VISIBLE);

			LinearLayout infopanel = (LinearLayout) mInflater.inflate(R.layout.film_info, null);
			final ExpandablePanel panel = (ExpandablePanel) infopanel.findViewById(R.id.detail_info_box);
			final Button handle = (Button) infopanel.findViewById(R.id.but_show_more);

			// Keeps the handle's label and arrow drawable and mInfoClickExpand in step with the
			// panel's state.
			panel.setOnExpandListener(new OnExpandListener() {

				// Both drawables are loaded once per listener, not on every toggle.
				private Drawable more = getBaseContext().getResources().getDrawable(R.drawable.show_more);
				private Drawable less = getBaseContext().getResources().getDrawable(R.drawable.show_less);

				@Override
				public void onExpand(View handle, View content) {
					mInfoClickExpand = false;
					((Button) handle).setText(R.string.detail_less);
					((Button) handle).setCompoundDrawablesWithIntrinsicBounds(less, null, null, null);
				}

				@Override
				public void onCollapse(View handle, View content) {
					mInfoClickExpand = true;
					((Button) handle).setText(R.string.detail_more);
					((Button) handle).setCompoundDrawablesWithIntrinsicBounds(more, null, null, null);
				}

			});

			if (detail.info != null) {
				panel.setVisibility(View.VISIBLE);

				TextView info = (TextView) panel.findViewById(R.id.detail_info);
				info.setText(detail.info);

				// Because of the flag check, tapping the text only ever expands the panel.
				// Collapsing is left to the handle.
				info.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mInfoClickExpand) {
							handle.performClick();
						}
					}
				});

				// Called after the text is set so the panel measures its new content height.
				panel.refreshHeight();
			}

			// The panel is added even when info is null; it then keeps its layout visibility.
			mDetailAdapter.addView(infopanel, false);

			mDetailAdapter.addAdapter(new PersonFilmAdapter(this, detail.getFilms()));

			
			mFooter.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.movies.example/lidi/" + detail.id + ".html"));
					startActivity(viewIntent);
				}
			});

			// Setting a new adapter replaces any list from an earlier load.
			mBody.setAdapter(mDetailAdapter);

		} else {

			mError.setState(ErrorView.IO_ERROR);
			XMLRetriever.showErrorMessage();
		}

		// fade out
		Animations.runFadeOutAnimationOn(PersonDetail.this, mBack);
		// Reached on both the success and the error path, so the overlay never stays over the
		// result.
		mBack.setVisibility(View.GONE);
	}

	/**
	 * A null value returns early. A row without a text child throws NullPointerException, which is
	 * caught and only logged.
	 */
	private void processView(final View root, String texttoset) {
		if (texttoset == null) {
			return;
		}
		try {
			((TextView) root.findViewById(R.id.text)).setText(texttoset);
			root.setVisibility(View.VISIBLE);
		} catch (NullPointerException npe) {
			Log.e("processView", "NullPointerException");
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result;

		// A long press on back jumps to Main with the stack cleared and finishes this screen. A
		// short press keeps the default behaviour.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.isLongPress()) {

			Intent intent = new Intent(this, Main.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}
}
