// Stand-in for Google Play services' Projection: a plain linear projection, north up, centred on the camera
// target, with 360 / (256 * 2^zoom) degrees per pixel on both axes (no Mercator stretch).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final LatLng target;
    private final double degreesPerPixel;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, int width, int height) {
        this.target = target;
        this.degreesPerPixel = 360.0 / (256.0 * Math.pow(2.0, zoom));
        this.width = width;
        this.height = height;
    }

    /** The camera target sits at the view's centre; y grows southwards, x eastwards. */
    public LatLng fromScreenLocation(Point point) {
        double dx = point.x - width / 2.0;
        double dy = point.y - height / 2.0;
        return new LatLng(target.latitude - dy * degreesPerPixel, target.longitude + dx * degreesPerPixel);
    }
}
