/*
 * Stand-in for Google Play services' client library, which only talks to the Play services app
 * that these machines lack. Location work is handed on to Android's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    // The device's listener behind each listener that asked for updates, and the client it asked through.
    private final Map<LocationListener, android.location.LocationListener> mDeviceListeners = new HashMap<>();
    private final Map<LocationListener, GoogleApiClient> mClients = new HashMap<>();

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    // The newest fix that any enabled provider of the device knows.
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = locationManager(client);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    // Asks every enabled provider for fixes at the request's interval, hands them to the listener on
    // the main thread, and stops once the request's number of updates has been delivered. A new
    // request of the same listener replaces its earlier one.
    public synchronized void requestLocationUpdates(final GoogleApiClient client, final LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        final LocationManager manager = locationManager(client);
        android.location.LocationListener deviceListener = new android.location.LocationListener() {
            private int mDelivered;

            @Override
            public void onLocationChanged(Location location) {
                if (mDelivered >= request.mNumUpdates) {
                    return;
                }
                if (++mDelivered >= request.mNumUpdates) {
                    removeLocationUpdates(client, listener);
                }
                listener.onLocationChanged(location);
            }
        };
        for (String provider : manager.getProviders(true)) {
            manager.requestLocationUpdates(provider, request.mInterval, 0f, deviceListener, Looper.getMainLooper());
        }
        mDeviceListeners.put(listener, deviceListener);
        mClients.put(listener, client);
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener deviceListener = mDeviceListeners.remove(listener);
        mClients.remove(listener);
        if (deviceListener != null) {
            locationManager(client).removeUpdates(deviceListener);
        }
    }

    // As in Play services, the updates asked for through a client end when it disconnects.
    public synchronized void removeLocationUpdates(GoogleApiClient client) {
        for (LocationListener listener : new ArrayList<>(mClients.keySet())) {
            if (mClients.get(listener) == client) {
                removeLocationUpdates(client, listener);
            }
        }
    }
}
