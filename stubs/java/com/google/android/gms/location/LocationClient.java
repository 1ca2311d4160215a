// Stand-in for Google Play services' LocationClient: "connects" at once (reported on the main looper) and hands
// on Android's own last known location; the real one talks to Google's app on a device.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {
    private final Context context;
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean connected;
    private boolean connecting;

    private final Runnable onConnect = new Runnable() {
        @Override
        public void run() {
            connecting = false;
            connected = true;
            callbacks.onConnected(null);
        }
    };

    /**
     * The failedListener is dropped, whereas the real client reports a failed connection to it.
     */
    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        this.context = context;
        this.callbacks = callbacks;
    }

    /** Succeeds always: onConnected(null) is posted to the main looper, as the real one calls back later. */
    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        handler.post(onConnect);
    }

    /** Drops the connection (and a pending onConnected); onDisconnected is not called, as with the real one. */
    public void disconnect() {
        handler.removeCallbacks(onConnect);
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /** LocationManager's last network fix, else its last GPS fix, else null (also when not permitted). */
    public Location getLastLocation() {
        // This works whether or not the client is connected, while the real getLastLocation throws
        // IllegalStateException until onConnected has been called.
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location location = lastKnown(manager, LocationManager.NETWORK_PROVIDER);
        return location != null ? location : lastKnown(manager, LocationManager.GPS_PROVIDER);
    }

    private static Location lastKnown(LocationManager manager, String provider) {
        try {
            return manager.getLastKnownLocation(provider);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
