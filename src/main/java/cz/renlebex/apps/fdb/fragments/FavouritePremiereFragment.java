package cz.renlebex.apps.fdb.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.renlebex.apps.fdb.CinemaDetail;
import cz.renlebex.apps.fdb.FilmDetail;
import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.adapters.FavouritePremiereAdapter;
import cz.renlebex.apps.fdb.api.Cinema;
import cz.renlebex.apps.fdb.api.CinemaFilm;
import cz.renlebex.apps.fdb.api.CinemaT;
import cz.renlebex.apps.fdb.api.XMLRetriever;
import cz.renlebex.apps.fdb.utils.Animations;
import cz.renlebex.apps.fdb.utils.MergeAdapter;
import cz.renlebex.apps.fdb.views.ErrorView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/** Fragment class for Premieres and Programs. */
public class FavouritePremiereFragment extends Fragment 
implements AdapterView.OnItemClickListener,View.OnClickListener
{
	/* Define objects ###################### */
	/** Reference to data storage */
	private ArrayList<Cinema> mItems;
	/** Reference to list of cinemas */
	private ListView         mList;
	/** Reference to parent activity */
	private FragmentActivity mActivity;
	/** Reference to CinemaT which is communication with server  */
	private CinemaT mCinemaT;
	/** Asynctask which load data to list */
	private PremiereGetTask mPremiereGetTask;
	/**
	 * Loading overlay, shown while a task runs.
	 */
	private View mLoad;
	/**
	 * Kept from onCreate to inflate cinema header rows in show().
	 */
	private LayoutInflater mInflater;
	/** 1 until the first automatic load has been started */
	private int mFirst;
	private ErrorView mError;
	/* ##################################### */
	
	
	/* Declare strings ##################### */
	/** Current day, taken when the fragment is created. */
	private String mToday = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	/* ##################################### */
	
	/* Declare variables ################### */
	/** Boolean if data need to reload */
	private boolean mReload;
	/** Date of the shown program. */
	public  String mDate;
	/* ##################################### */
	
	
	public FavouritePremiereFragment()
	{
		/* Initialize objects ############## */
		mFirst = 1;
		/* ################################# */
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setRetainInstance(true);
		
		mActivity = getActivity();
		/* Get arguments from bundle of parent activity */
		mDate = getArguments() != null ? getArguments().getString("date") : mToday;
		/* Initialize objects ########### */
		mCinemaT = new CinemaT();
		// Taken in onCreate, when the fragment has not created its view yet.
		mInflater = getLayoutInflater(savedInstanceState);
		mPremiereGetTask = new PremiereGetTask();
		/* ############################## */
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// Inflate the layout for this fragment
		View root = inflater.inflate( R.layout.flinger_list, container, false );
		
		/* Set finding layouts */
		mList = ( ListView ) root.findViewById( R.id.list );
		mList.setDivider( null );
		
		this.mError = (ErrorView) root.findViewById(R.id.error);
		// The empty-state text depends on CinemaT.isFavourite().
		if(CinemaT.isFavourite())
		{
			mError.setNoData(R.string.kino_personal_no_data);
		}
		else
		{
			mError.setNoData(R.string.kino_personal_no_data_empty);
		}
		mError.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mPremiereGetTask = new PremiereGetTask();
				mPremiereGetTask.execute(mDate);
			}
		});
		
		mLoad = root.findViewById( R.id.back );
		( (TextView) mLoad.findViewById( R.id.text ) ).setText( R.string.progress_load_premiere );

		return root;
	}

	/* Method start acync task for getting data from the server*/
	@Override
	public void onStart()
	{
		super.onStart();
		/* Check if date is today and it is the first start */
		if(mDate.equals(mToday) && (mFirst == 1 || mPremiereGetTask.isCancelled()))
		{
			// Only the tab whose date equals mToday loads on its own: once, and again when onStop
			// cancelled that load. mToday is the day this fragment was created.
			mPremiereGetTask = new PremiereGetTask();
			mPremiereGetTask.execute(mDate);
			mFirst--;
		}
	}

	/* Method stop acync task for getting data from the server */
	@Override
	public void onStop()
	{
		super.onStop();
		mPremiereGetTask.cancel( true );
	}

	/**
	 * Loads when nothing is loaded or drawn or a reload was requested, without checking for a running task.
	 * It clears the reload flag.
	 */
	public void refresh()
	{
		/* Check if reload is needed */
		if(mItems == null || mItems.size() == 0 || mReload || mList.getAdapter() == null)
		{
			mPremiereGetTask = new PremiereGetTask();
			mPremiereGetTask.execute(mDate);
		}
		if(mReload)
		{
			mReload = !mReload;
		}
	}
	
	/** Method set reload. It will reload data at the next refresh. */
	public void setReload(boolean reload, int text)
	{
		// Requires mError, so it must be called only after onCreateView.
		this.mError.setNoData(text);
		mReload = reload;
	}
	
	/* Method create new instance of this class */
	public static FavouritePremiereFragment newInstance( Bundle data )
	{
		FavouritePremiereFragment fragment = new FavouritePremiereFragment();
		/* Pass the arguments to the fragment */
		fragment.setArguments( data );
		return fragment;
	}
	
	
	/* Method show the data on the screen. It is called from Acync task*/
	public void show(ArrayList<Cinema> items)
	{
		/* Check if fragment is visible to the user */
		if(isVisible())
		{
			// Any retriever error shows the error state, even if some items came back.
			if(XMLRetriever.isError())
			{
				mList.setVisibility(View.GONE);
				mError.setState(ErrorView.IO_ERROR);
				XMLRetriever.showErrorMessage();
			}
			else if(items.size() == 0)
			{
				mList.setVisibility(View.GONE);
				mError.setState(ErrorView.NO_DATA);
			}
			else
			{
				mError.setState(ErrorView.OK_HIDE);
				MergeAdapter merge = new MergeAdapter();
				
				/* Add a title and the program of every favourite cinema found in the data */
				for(Cinema cin : CinemaT.getFavouriteCinemas())
				{
					// Sections follow the order of CinemaT.getFavouriteCinemas(), not the server
					// order. Favourites missing from the response get no section. The lookup uses
					// Cinema.equals.
					if(items.contains(cin))
					{
						Cinema cinema = items.get(items.indexOf(cin));
						
						RelativeLayout sep = (RelativeLayout) mInflater.inflate(R.layout.cinema_favourite_title,null);
						// The tag is what onClick sends as the "cinema" extra, via toString().
						sep.setTag(CinemaT.getFavouriteCinema(cinema.id));
						sep.setOnClickListener(this);
						((TextView) sep.findViewById(R.id.name)).setText(cinema.getName());
						((TextView) sep.findViewById(R.id.city)).setText(cinema.getCity());
						merge.addView(sep,true);
						merge.addAdapter(new FavouritePremiereAdapter(mActivity,cinema));
					}
				}
				
				/* Give data to the adapter and inflate the data to the list */
				mList.setAdapter(merge);
				mList.setVisibility(View.VISIBLE);
				/* Put item click listener on the list*/
				mList.setOnItemClickListener(this);
			}
		}
	}
	
	/* Method take care about click on film item in the list */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The merged list mixes header views and film rows. Only CinemaFilm rows open a detail;
		// headers are handled by onClick.
		Object o = mList.getItemAtPosition(position);
		if(o instanceof CinemaFilm)
		{
			/* Get premiere from list */
			CinemaFilm f = (CinemaFilm) o;
			if( f.id > 0)
			{
				/* Create new Intent for go to detail window */
				Intent detail = new Intent(mActivity,FilmDetail.class);
				/* Insert id as extra */
				detail.putExtra("id", String.valueOf(f.id));
				/* Start previously created intent */
				startActivity(detail);
			}
			else
			{
				Toast.makeText(mActivity, R.string.toast_film_not_bound, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/* Method opens cinema detail when the cinema title is clicked */
	@Override
	public void onClick(View v)
	{
		if(v.getTag() != null)
		{
			Intent detail = new Intent(mActivity, CinemaDetail.class);
			detail.putExtra("cinema", v.getTag().toString());
			startActivity(detail);
		}
	}
	
	/* Async task for download data */
	private class PremiereGetTask extends AsyncTask<String, Void, ArrayList<Cinema>>
	{
		/* Running on UI */
		@Override
		protected void onPreExecute()
		{
			mLoad.setVisibility(View.VISIBLE);
		}
	    
		/* Running on background */
		@Override
		protected ArrayList<Cinema> doInBackground(String ... params)
		{
			/* Return data from server using mCinemaT */
			return mCinemaT.getFavouriteProgram(params[0]);
		}

		/* Running on UI */
		@Override
		protected void onPostExecute(ArrayList<Cinema> programs)
		{
			Animations.runFadeOutAnimationOn(mActivity, mLoad);
			mLoad.setVisibility(View.GONE);
			
			// Stored even when show() skips drawing while hidden; refresh still fetches then, as the
			// list has no adapter.
			mItems = programs;
	    	/* Run method which show all data on the screen */
	    	show(programs);
		}
	}
}
