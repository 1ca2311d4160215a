// Stand-in for Google Play services' SupportMapFragment: shows a plain light grey view and hands out a GoogleMap
// stand-in once that view exists; the real fragment renders tiles through Google's app on a device.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xFFE5E5E5);
        if (map == null) {
            map = new GoogleMap(view);
        } else {
            map.setView(view);
        }
        return view;
    }

    /** The map, or null while the fragment has no view (before onCreateView, after onDestroyView). */
    public GoogleMap getMap() {
        return getView() != null ? map : null;
    }
}
