// Stand-in for Google Play services' Marker: keeps position, title, snippet, icon and anchor, and whether its
// info window is the one shown on its map (at most one per map, as on the real map); draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> mapMarkers;
    private final LatLng position;
    private final BitmapDescriptor icon;
    private String title;
    private String snippet;
    private float anchorU = 0.5f;
    private float anchorV = 1.0f;
    private boolean infoWindowShown;

    /**
     * Made only by GoogleMap.addMarker; apps never call this. {@code mapMarkers} is the live list of
     * the markers on that map, so that showing one info window hides the others and a marker
     * removed by clear() no longer shows one.
     */
    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        this.mapMarkers = mapMarkers;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setAnchor(float anchorU, float anchorV) {
        // Only records the anchor, which nothing in this stub reads, whereas the real marker moves
        // its icon by it.
        this.anchorU = anchorU;
        this.anchorV = anchorV;
    }

    /** Shows this marker's info window and hides any other on the same map; no-op once removed. */
    public void showInfoWindow() {
        if (!mapMarkers.contains(this)) {
            return;
        }
        for (Marker m : mapMarkers) {
            m.infoWindowShown = false;
        }
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown && mapMarkers.contains(this);
    }
}
