package cz.renlebex.apps.fdb.fragments;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import cz.renlebex.apps.fdb.Preferences;
import cz.renlebex.apps.fdb.R;
import cz.renlebex.apps.fdb.api.Cinema;

import java.util.ArrayList;

/**
 * Map of cinema markers plus a marker for the user's last known position. The host activity must
 * implement CinemaFavouriteListener, which receives marker selections and info-window clicks.
 */
public class CinemaFavouriteMapFragment extends SupportMapFragment implements GoogleMap.OnInfoWindowClickListener
{
	/* Declare constants ################### */
	/** Request code for Google Play Services */
	private final int RQS_GooglePlayServices;
	/* ##################################### */
	
	
	/* Declare objects ##################### */
	/** Reference to CinemaFavouriteListener for panel */
	private CinemaFavouriteListener mListener;
	/** Reference to Google Maps */
	private GoogleMap mMap;
	/** Reference to UiSetting for Google Maps */
	private UiSettings       mUiSettings;
	/** Array of markers of cinema */
	private ArrayList<Marker> mMarkers;
	/* ##################################### */
	
	
	/* Declare variables ################### */
	/** Last known position of the user */
	public LatLng mPosition;
	/** Latitude and longtitude of last searched cinema */
	public LatLng mSelectedPosition;
	/* ##################################### */

	
	public CinemaFavouriteMapFragment()
	{
		/* Initialize constants ############ */
		RQS_GooglePlayServices = 401;
		/* ################################# */
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			/* Initialize and try get reference to CinemaFavouriteListener object */
			mListener = (CinemaFavouriteListener) activity;
		}
		catch(ClassCastException e)
		{
			// Fails at attach time and names the activity, so a wrong host is reported at once
			// rather than at the first marker click.
			throw new ClassCastException(activity.toString() + " must implement CinemaFavouriteListener");
		}
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );
	}

	@Override
	public void onResume()
	{
		// setupMapIfNeeded runs before super.onResume and only while attached, because the
		// info-window adapter and the camera code need getActivity().
		if(getActivity() != null)
		{
			setupMapIfNeeded(); // check if we need to instantiate the map
		}
		super.onResume();
	}

	/** Method verifies if the map is instantiated, otherwise it makes sure the map is added */
	public void setupMapIfNeeded()
	{
		// getMap() can return null while the map is not ready. mMap then stays null and setup is
		// retried on the next resume; listeners are installed only once.
		if (mMap == null )
		{
			/* Try to obtain the map from the SupportMapFragment */
			mMap = getMap();
			/* Check if we were successful in obtaining the map */
			if( mMap != null )
			{
				mMap.setOnInfoWindowClickListener( this );
				
				mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter()
				{
					@Override
					public View getInfoWindow(Marker marker)
					{
						// Returning null keeps the default window frame, and getInfoContents fills
						// its body.
						return null;
					}

					@Override
					public View getInfoContents(Marker marker)
					{
						View v = null;
						
						// Only cinema markers have a title. The user-location marker gets null and
						// so has no custom contents.
						if(marker.getTitle() != null)
						{
							v =	getActivity().getLayoutInflater().inflate(R.layout.favourite_map_window, null);
							((TextView) v.findViewById(R.id.title)).setText(marker.getTitle());
							((TextView) v.findViewById(R.id.snippet)).setText(marker.getSnippet());
						}
						
						return v;
					}
				});
				
				mUiSettings = mMap.getUiSettings();
				mUiSettings.setMyLocationButtonEnabled(false);
				mUiSettings.setZoomControlsEnabled(false);
				// With rotation off, north stays up, which the top/bottom projection in moveCamera
				// relies on.
				mUiSettings.setRotateGesturesEnabled(false);
				if(mPosition != null)
				{
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mPosition, 10));
				}

				mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
				{
					@Override
					public boolean onMarkerClick(Marker marker)
					{
						moveToCinema(marker);
						
						if(marker.getTitle() != null)
						{
							mListener.selectCinema(marker.getTitle(),marker.getSnippet());
						}
						// Returning true consumes the click, so the map's own centring does not
						// fight moveToCinema's offset camera move.
						return true;
					}
				});
			}
		}
	}

	/* Method move to cinema with marker */
	public void showCinema(Cinema cinema)
	{
		/* Loop for all markers */
		for(Marker m : mMarkers)
		{
			/* Check if marker equals cinema address */
			if(m.getSnippet().equals(cinema.adress))
			{
				/* Move map to position of marker */
				moveToCinema(m);
				// An address match always wins over a name match. Within each pass the first
				// matching marker is used.
				return;
			}
		}
		
		/* Loop for all markers */
		for(Marker m : mMarkers)
		{
			/* Check if marker equals cinema name */
			if(m.getTitle().equals(cinema.name))
			{
				/* Move map to position of marker */
				moveToCinema(m);
				return;
			}
		}
		
		if(getActivity() != null)
		{
			/* Show toast that cinema is not locatable */
			Toast.makeText(getActivity(), R.string.kino_no_location_toast, Toast.LENGTH_SHORT).show();
		}
	}
	
	/* Method move map to position of marker */
	private void moveToCinema(Marker marker)
	{
		/* Set last searched position */
		mSelectedPosition = marker.getPosition();
		/* Show info about marker */
		marker.showInfoWindow();
		/* Move the map */
		moveCamera(!mListener.isPanelAnchored() ? 0.0d : -(marker.getTitle() == null ? (0.25d) : 0.15d), mSelectedPosition);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Retained across configuration changes, so mMarkers and both positions survive rotation
		// without being reloaded.
		setRetainInstance(true);
		/* Initialize objects ########### */
		/** Get last known position of user from preferences */
		mPosition = Preferences.getLastPosition(getActivity());
		mMarkers = new ArrayList<Marker>();
		/* ############################## */
		
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		return super.onCreateView( inflater, container, savedInstanceState );
	}
	
	/** Method set new array list of cinema which will load to the map */
	public void setCinemas(ArrayList<Cinema> cinemas, LatLng position)
	{
		/* Check if there is google maps used */
		if(mMap != null)
		{
			/* Get current location */
			if(position != null)
			{
				/* If selected position is the last known position of the user */
				if(mSelectedPosition != null && mSelectedPosition.equals(mPosition))
				{
					/* Follow the new position */
					mSelectedPosition = position;
				}
				// If the selection was tracking the user's old position, it moved to the new one
				// above; a selected cinema stays put.
				mPosition = position;
			}
			
			
			// With no selected cinema, the user's position is the camera target.
			if(mSelectedPosition == null)
			{
				mSelectedPosition = mPosition;
			}
			/* Show cinemas on the google maps */
			setCinemaState(cinemas);
			/* Check if were selected a cinema */
			if(mSelectedPosition != null)
			{
				/* Move map to clicked cinema location */
				moveCamera(!mListener.isPanelAnchored() ? 0.0d : -0.25d, mSelectedPosition);
			}
			/* Otherwise use the first cinema */
			else if(mSelectedPosition == null && mMarkers.size() > 0)
			{
				double offSet = 0.0d;
				if(mListener.isPanelAnchored())
				{
					offSet = -0.25d;
				}
				/* Move map to first cinema location */
				moveCamera(offSet, mMarkers.get(0).getPosition());
			}
		}
	}
	
	/** Method set markers and draw them to the map */
	public void setCinemaState(ArrayList<Cinema> items)
	{
		/* Check if there is google maps used */
		if(mMap != null)
		{
			/* Clear all markers from google maps */
			mMarkers.clear();
			// clear() also removes the user-location marker, which is why it is added again after
			// the loop.
			mMap.clear();
			/* Loop  for items */
			for(Cinema c : items)
			{
				/* Check if cinema has location */
				if(c.hasLocation())
				{
					/* Place the marker of the cinema to the google maps */
					Marker marker = mMap.addMarker(new MarkerOptions()
						.position(new LatLng(c.lat,c.lon))
						.icon(BitmapDescriptorFactory.fromResource(c.favourite == 1 ? R.drawable.ic_marker_fav : R.drawable.ic_marker)));
					/* Place the cinema details */
					marker.setTitle(c.getName());
					marker.setSnippet(c.getAdress());
					
					/* If marker is at the selected position */
					if(marker.getPosition().equals(mSelectedPosition))
					{
						/* Show info window */
						marker.showInfoWindow();
					}
					
					/* Add marker to markers array */
					mMarkers.add(marker);
				}
			}
			
			/* Put marker of last known location */
			if(mPosition != null)
			{
				Marker marker = mMap.addMarker(new MarkerOptions()
											.position(mPosition)
											.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_my_location)));
				// The icon's point sits centred horizontally and 30% down from its top edge.
				marker.setAnchor(0.5f, 0.3f);
			}
		}
	}
	
	/** Method moves camera to specify latitude and longtitude */
	public void moveCamera(double offSet, LatLng position)
	{
		/* Check if there is google maps used */
		if(mMap != null && getActivity() != null)
		{
			/* Prefer the marker whose info window is shown */
			for(Marker m : mMarkers)
			{
				// A marker with an open info window overrides the given position, and the last
				// such marker wins. A negative offset becomes -0.15 for it.
				if(m.isInfoWindowShown())
				{
					position = m.getPosition();
					if(offSet < 0.0d)
					{
						offSet = -0.15d;
					}
				}
			}
			
			/* Get size of the screen */
			DisplayMetrics displaymetrics = new DisplayMetrics();
			// Uses the whole display size, not the map view size, so the offset is a ratio of
			// screen height.
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			
			int height = displaymetrics.heightPixels;
			int width  = displaymetrics.widthPixels;
			
			Point end   = new Point(width, height);
			// start is the top centre of the screen and end2 the bottom centre, so dif holds the
			// visible latitude span. dif[1] is about 0 on an unrotated map.
			Point start = new Point(end.x / 2, 0);
			Point end2  = new Point(end.x / 2, end.y);
		
			Projection projection = mMap.getProjection();
			
			LatLng top    = projection.fromScreenLocation(start);
			LatLng bottom = projection.fromScreenLocation(end2);

			//array containig latitude and longitude difference between the top and the bottom of the screen
			double[] dif = {top.latitude - bottom.latitude,
							top.longitude - bottom.longitude};

			// Example: top 50.20, bottom 49.80 gives dif[0] = 0.40. With offset -0.25 the camera
			// centres 0.10 south of the marker, so the marker shows a quarter-screen above centre.
			if(position != null)
			{
				//marker position shifted by the offset ratio of the screen height
				LatLng loc = new LatLng(position.latitude + dif[0] * offSet, position.longitude + dif[1] * offSet);
				//now anchor the map with that point
				mMap.animateCamera(CameraUpdateFactory.newLatLng(loc));
			}
		}
	}
	
	/** Catch when user check on the windows of marker of cinema */
	@Override
	public void onInfoWindowClick(Marker marker)
	{
		/* Find the cinema in array of all cinemas */
		int position = mMarkers.indexOf(marker);
		/* Check if we can go through the lisView */
		if(position > -1) 
		{
			// The index counts only cinemas that had a location, in the order given to
			// setCinemaState. The user marker is not in mMarkers, so it gives -1.
			mListener.showDetail(position);
		}
	}
}
