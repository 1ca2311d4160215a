/*
 * Callbacks the host activity of CinemaFavouriteFragment must implement. The fragment uses them to
 * pass cinema lists and positions to a map, start and end progress, and ask whether Play services
 * are connected and whether the map is shown.
 */
package cz.renlebex.apps.fdb.fragments;

import com.google.android.gms.maps.model.LatLng;

import cz.renlebex.apps.fdb.api.Cinema;

import java.util.ArrayList;

public interface CinemaFavouriteListener {
    void showCinemas(ArrayList<Cinema> items, LatLng location);

    void setSelected(LatLng location);

    void reloadCinemas(ArrayList<Cinema> items);

    void showCinema(Cinema cinema);

    void selectCinema(String title, String address);

    void showDetail(int position);

    void StartProgress();

    void EndProgress();

    boolean servicesConnected();

    boolean isMapShown();

    boolean isPanelAnchored();
}
