/*
 * Starts ColectaCoordenadasService under Robolectric and checks which providers hold its listener,
 * before and after destroy, with and without location permission.
 */
package com.raldera.conexiomconductor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class ColectaCoordenadasServiceTest extends AppTestBase {

    @Test
    public void holdsUpdatesFromEnabledProvidersUntilItStops() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // AppTestBase enables all three providers. Turning network off shows that only enabled
        // providers are requested.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Registration happens in onStartCommand, so create() alone would leave no listeners.
        ServiceController<ColectaCoordenadasService> service = Robolectric.buildService(ColectaCoordenadasService.class).create().startCommand(0, 1);

        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        service.destroy();
        // The no-argument listener list covers every provider, including passive.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withoutLocationPermissionRequestsNothing() {
        // Both are denied, because either one alone lets the service register.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildService(ColectaCoordenadasService.class).create().startCommand(0, 1);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }
}
