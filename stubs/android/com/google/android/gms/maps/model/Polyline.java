// Stand-in for Google Maps' Polyline: a line on a stand-in GoogleMap, with the points it had when added.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final List<LatLng> points;

    /** Made by GoogleMap.addPolyline; the points are copied from the options at that moment. */
    public Polyline(PolylineOptions options) {
        points = options.getPoints();
    }

    public List<LatLng> getPoints() { return points; }
}
