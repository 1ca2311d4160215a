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
import android.widget.TextView;
import android.widget.Toast;

import cz.renlebex.apps.fdb.FilmDetail;
import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.adapters.CinemaPremiereAdapter;
import cz.renlebex.apps.fdb.api.CinemaFilm;
import cz.renlebex.apps.fdb.api.CinemaT;
import cz.renlebex.apps.fdb.api.XMLRetriever;
import cz.renlebex.apps.fdb.data.DataCache;
import cz.renlebex.apps.fdb.utils.Animations;
import cz.renlebex.apps.fdb.views.ErrorView;

import java.util.ArrayList;

/** Fragment class for Today, Tomorrow, This week. It shows only Premieres. */
public class CinemaPremiereFragment extends Fragment
implements AdapterView.OnItemClickListener
{
	/* Declare objects ##################### */
	/** Reference to data storage */
	private ArrayList<CinemaFilm>  mItems;
	/** Reference to list of cinemas */
	private ListView         mList;
	/** Reference to parent activity */
	private FragmentActivity mActivity;
	/** Reference to CinemaT which is communication with server  */
	private CinemaT mCinemaT;
	/** Asynctask which load data to list */
	private PremiereGetTask mPremiereGetTask;
	/** 1 until the first automatic load has been started */
	private int mFirst;
	/**
	 * Loading overlay, shown while a task runs.
	 */
	private View mLoad;
	private ErrorView mError;
	/* ##################################### */
	
	
	/* Declare variables ################### */
	/** Boolean if data need to reload */
	private boolean mReload;
	/** Type of premieres today, tomorrow or this week */
	public int mType;
	/* ##################################### */
	
	
	public CinemaPremiereFragment()
	{
		/* Initialize objects ############## */
		mFirst = 1;
		/* ################################# */
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// Retained, so mItems, mFirst and the current task survive rotation.
		setRetainInstance(true);
		
		mActivity = getActivity();
		/* Get arguments from bundle of parent activity */
		mType = getArguments() != null ? getArguments().getInt("num") : -1;
		/* Initialize objects ########### */
		mCinemaT = new CinemaT();
		// Placeholder so onStop and refresh can call cancel() and getStatus() without a null
		// check. This instance is never executed.
		mPremiereGetTask = new PremiereGetTask();
		/* ############################## */
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
	}
	
	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// Inflate the layout for this fragment
		View root = inflater.inflate( R.layout.flinger_list, container, false );
		
		mList = ( ListView ) root.findViewById( R.id.list );
		// Row spacing comes from the item layout, so no divider is drawn.
		mList.setDivider( null );

		mLoad = root.findViewById( R.id.back );
		( (TextView) mLoad.findViewById( R.id.text ) ).setText( R.string.progress_load_premiere );
		
		mError = (ErrorView) root.findViewById(R.id.error);
		mError.setNoData(R.string.run_not_found);
		mError.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// An AsyncTask runs only once, so every retry needs a fresh instance.
				mPremiereGetTask = new PremiereGetTask();
				mPremiereGetTask.execute(mType);
			}
		});

		return root;
	}

	/* Method start acync task for getting data from the server*/
	@Override
	public void onStart()
	{
		super.onStart();
		/* Check if type is today and it is the first start */
		if(mType == 0 && (mFirst == 1 || mPremiereGetTask.isCancelled()))
		{
			// Only the today tab (type 0) loads on its own: on the first start of this retained
			// instance, and again when onStop cancelled its load. Other tabs wait for refresh or
			// preload.
			mPremiereGetTask = new PremiereGetTask();
			mPremiereGetTask.execute(mType);
			mFirst--;
		}
	}

	/* Method stop acync task for getting data from the server */
	@Override
	public void onStop()
	{
		super.onStop();
		// Cancelling prevents onPostExecute, so the list is not touched after stop.
		mPremiereGetTask.cancel( true );
	}

	/**
	 * Does nothing while a load runs. Otherwise it loads when nothing is loaded or drawn, the type
	 * is unknown (-1), or a reload was requested. It clears the reload flag.
	 */
	public void refresh()
	{
		/* Check if the task is running. If not, start get data */
		if(mPremiereGetTask.getStatus() != AsyncTask.Status.RUNNING)
		{
			/* Check if reload is needed */
			if((mItems == null || mItems.size() == 0) || mType == -1 || mReload || mList.getAdapter() == null)
			{
				mPremiereGetTask = new PremiereGetTask();
				mPremiereGetTask.execute(mType);
			}
			if(mReload)
			{
				mReload = !mReload;
			}
		}
	}
	
	public void preload()
	{
		// Like refresh, but loads only when DataCache already holds premieres for this type, and
		// does not check for a running task.
		if(((mItems == null || mItems.size() == 0) || mType == -1 || mReload) && DataCache.hasPremiere(mType))
		{
			mPremiereGetTask = new PremiereGetTask();
			mPremiereGetTask.execute(mType);
		}
		// A reload waits for a refresh when the cache had nothing to preload.
		if(mReload && DataCache.hasPremiere(mType))
		{
			mReload = !mReload;
		}
	}
	
	/** Method set reload. It will reload data at the next refresh. */
	public void setReload(boolean reload)
	{
		mReload = reload;
	}
	
	/* Method create new instance of this class */
	public static CinemaPremiereFragment newInstance( Bundle data )
	{
		CinemaPremiereFragment fragment = new CinemaPremiereFragment();
		/* Pass the arguments to the fragment */
		fragment.setArguments( data );
		return fragment;
	}
	
	
	/* Method show the data on the screen. It is called from Acync task*/
	public void show(ArrayList<CinemaFilm> items)
	{
		/* Check if fragment is visible to the user */
		if(isVisible())
		{
			// The error state is used only when the retriever failed and nothing came back;
			// otherwise an empty result shows the no-data state.
			if(XMLRetriever.isError() && (items == null || items.size() == 0))
			{
				mList.setVisibility(View.GONE);
				mError.setState(ErrorView.IO_ERROR);
				XMLRetriever.showErrorMessage();
			}
			else if(items == null || items.size() == 0)
			{
				mList.setVisibility(View.GONE);
				mError.setState(ErrorView.NO_DATA);
			}
			else
			{
				mError.setState(ErrorView.OK_HIDE);
				/* Give data to the adapter and inflate the data to the list */
				mList.setAdapter(new CinemaPremiereAdapter(getActivity(),R.layout.cinema_premiere_item,items));
				mList.setVisibility(View.VISIBLE);
				/* Put item click listener on the list*/
				mList.setOnItemClickListener(this);
			}
		}
	}

	/* Method take care about click on item in the list of today, tomorrow or this week */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		/* Get premiere from list */
		CinemaFilm f = (CinemaFilm) parent.getItemAtPosition(position);
		// An id of 0 or less means the film has no detail to open.
		if(f.id > 0)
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
	
	/* Async task for download data */
	private class PremiereGetTask extends AsyncTask<Integer, Void, ArrayList<CinemaFilm>>
	{
		/* Running on UI */
		@Override
		protected void onPreExecute()
		{
			mLoad.setVisibility( View.VISIBLE );
		}
	    
		/* Running on background */
		@Override
		protected ArrayList<CinemaFilm> doInBackground(Integer ... params)
		{
			/* Return data from server using mCinemaT */
			return mCinemaT.getPremiere(params[0]);
		}

		/* Running on UI */
		@Override
		protected void onPostExecute(ArrayList<CinemaFilm> programs)
		{
			Animations.runFadeOutAnimationOn( mActivity, mLoad );
			
			mLoad.setVisibility( View.GONE );
			
			// Stored even when show() skips drawing because the fragment is hidden; a later
			// refresh still fetches, as the list has no adapter then.
			mItems = programs;
	    	/* Run method which show all data on the screen */
	    	show(programs);
		}
	}
}
