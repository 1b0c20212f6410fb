// Stand-in for Google Maps' Polyline: a line on a stand-in GoogleMap (its points, width and colour).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {
    private final GoogleMap map;
    private final List<LatLng> points;
    private final float width;
    private final int color;

    /** Made by GoogleMap.addPolyline; the points are copied from the options at that moment. */
    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        points = options.getPoints();
        width = options.getWidth();
        color = options.getColor();
    }

    public List<LatLng> getPoints() { return Collections.unmodifiableList(new ArrayList<>(points)); }

    public float getWidth() { return width; }

    public int getColor() { return color; }

    public void remove() { map.removePolyline(this); }

    @Override
    public String toString() { return "Polyline{" + points.size() + " points}"; }
}
