// Stand-in for Google Maps' CircleOptions: collects centre and radius of a new circle; the stroke is not kept.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    private LatLng center;
    private double radius;

    public CircleOptions() { }

    public CircleOptions center(LatLng center) { this.center = center; return this; }

    /** Radius in metres. */
    public CircleOptions radius(double radius) { this.radius = radius; return this; }

    public CircleOptions strokeWidth(float width) { return this; }

    public CircleOptions strokeColor(int color) { return this; }

    public LatLng getCenter() { return center; }

    public double getRadius() { return radius; }
}
