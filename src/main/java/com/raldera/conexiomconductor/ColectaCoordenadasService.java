/*
 * Registers itself as a location listener from onStartCommand and unregisters in onDestroy, so its
 * updates last only while the service runs. onStartCommand resolves the LocationManager and stops
 * early when neither fine nor coarse location is granted. Otherwise it drops any earlier
 * registration and subscribes to each provider enabled at that moment. Fixes that arrive are only
 * logged. Their effect is the providers' refreshed last known location.
 */
package com.raldera.conexiomconductor;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

/**
 * Keeps the last known location fresh for VentanaMapa, which reads getLastKnownLocation every
 * 10 s: while it runs and a location permission is held, it requests updates from every enabled
 * provider, and removes them in onDestroy.
 */
public class ColectaCoordenadasService extends Service implements LocationListener {

    private static final String TAG = "ColectaCoordenadas";
    /**
     * Minimum time between updates, in milliseconds. It is passed with a minimum distance of 0, so
     * updates are not gated on movement.
     */
    private static final long INTERVALO_MS = 10000;
    LocationManager locationManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Both checks must fail before the service gives up, so either permission alone is enough.
        // The early return still asks for START_STICKY.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Sin permisos de localizacion");
            return START_STICKY;
        }
        // Clears the registrations from an earlier start command, so a provider disabled since
        // then stops feeding this listener.
        locationManager.removeUpdates(this);
        // getProviders(true) lists only the providers enabled now. A provider enabled later is not
        // picked up, because onProviderEnabled does nothing.
        for (String provider : locationManager.getProviders(true)) {
            locationManager.requestLocationUpdates(provider, INTERVALO_MS, 0, this);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field is still null if the service was destroyed without ever receiving a start
        // command.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A null binder means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "Nueva posicion: " + location.getLatitude() + " " + location.getLongitude());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
