// Stand-in for Google Maps' PolylineOptions: collects the points of a new line; width and colour are not kept.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();

    public PolylineOptions() { }

    public PolylineOptions add(LatLng point) { points.add(point); return this; }

    /** Copies the points now; later changes to the iterable do not reach these options. */
    public PolylineOptions addAll(Iterable<LatLng> more) {
        for (LatLng p : more) points.add(p);
        return this;
    }

    public PolylineOptions width(float width) { return this; }

    public PolylineOptions color(int color) { return this; }

    public List<LatLng> getPoints() { return new ArrayList<>(points); }
}
