// Stand-in for Google Play services' GoogleMap: keeps markers, camera and listeners, draws nothing; the real one
// works only through Google's app on a device.
package com.google.android.gms.maps;

import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private View view;
    private LatLng target = new LatLng(0.0, 0.0);
    private float zoom = 2.0f;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(View view) {
        this.view = view;
    }

    /** SupportMapFragment hands over its newly created view; the map and its state live on. */
    void setView(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    /** Removes every marker (their info windows go with them). */
    public void clear() {
        markers.clear();
    }

    /**
     * The zoom is kept as given, not held within the minimum and maximum zoom levels as on the
     * real map.
     */
    public void moveCamera(CameraUpdate update) {
        target = update.target;
        if (!Float.isNaN(update.zoom)) {
            zoom = update.zoom;
        }
    }

    /** Same as moveCamera: the camera arrives at once, nothing is animated. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** A snapshot of the current camera over the view's size (the display's size before layout). */
    public Projection getProjection() {
        int width = view != null ? view.getWidth() : 0;
        int height = view != null ? view.getHeight() : 0;
        if ((width <= 0 || height <= 0) && view != null) {
            DisplayMetrics metrics = view.getResources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        return new Projection(target, zoom, width, height);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        // The adapter is only stored, so showing an info window never asks it for a view, whereas
        // the real map calls it for each info window it shows.
        infoWindowAdapter = adapter;
    }

    /**
     * Does what a user's tap on this marker on the rendered map would do: calls the marker-click
     * listener, and if there is none or it returns false, shows the marker's info window and
     * centres the camera on it (the map's default). Returns what the listener returned.
     *
     * @throws IllegalArgumentException if the marker is not on this map (nothing there to tap)
     */
    public boolean performMarkerClick(Marker marker) {
        if (!markers.contains(marker)) {
            throw new IllegalArgumentException("marker is not on this map");
        }
        boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
        if (!consumed) {
            marker.showInfoWindow();
            moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
        return consumed;
    }

    /**
     * Does what a user's tap on this marker's shown info window would do: calls the info-window
     * click listener, if any.
     *
     * @throws IllegalStateException if the marker's info window is not shown (nothing there to tap)
     */
    public void performInfoWindowClick(Marker marker) {
        if (!marker.isInfoWindowShown() || !markers.contains(marker)) {
            throw new IllegalStateException("marker's info window is not shown on this map");
        }
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }
}
