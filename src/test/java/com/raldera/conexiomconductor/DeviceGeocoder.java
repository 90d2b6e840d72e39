package com.raldera.conexiomconductor;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's geocoder for the passenger tests: a point reads back as "Calle lat, lon", and the
 * one place name below resolves to its point.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {
    static final String PLACE = "Bosque de Chapultepec, Miguel Hidalgo, Ciudad de Mexico";
    static final double PLACE_LAT = 19.4204;
    static final double PLACE_LON = -99.1819;

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, String.format(Locale.US, "Calle %.4f, %.4f", latitude, longitude));
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return new ArrayList<Address>(Collections.singletonList(address));
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        return PLACE.equals(locationName) ? getFromLocation(PLACE_LAT, PLACE_LON, maxResults) : new ArrayList<Address>();
    }
}
