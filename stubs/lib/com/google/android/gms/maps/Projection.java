/*
 * Plain stand-in for Google Maps (Play services), which needs the Play services app and Google's
 * map servers. It draws nothing and fetches nothing: it keeps what the app puts on the map.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/** Screen pixels around the camera target, at a fixed scale of 100000 pixels a degree. */
public class Projection {
    private static final double SCALE = 100000;
    private final LatLng center;

    Projection(LatLng center) {
        this.center = center;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round((location.longitude - center.longitude) * SCALE),
                (int) Math.round((center.latitude - location.latitude) * SCALE));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(center.latitude - point.y / SCALE, center.longitude + point.x / SCALE);
    }
}
