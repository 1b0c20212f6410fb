// Stand-in for Google Maps' Marker: one marker the app put on a stand-in GoogleMap, with its
// id ("m" + a per-map counter), position, title, snippet, icon and flags; nothing is drawn.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final String id;
    private LatLng position;
    private final String title;
    private String snippet;
    private BitmapDescriptor icon;
    private boolean draggable;

    /** Made by GoogleMap.addMarker. */
    public Marker(GoogleMap map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
        this.draggable = options.isDraggable();
    }

    public String getId() { return id; }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng latLng) { position = latLng; }

    public String getTitle() { return title; }

    public String getSnippet() { return snippet; }

    public void setSnippet(String snippet) { this.snippet = snippet; }

    public BitmapDescriptor getIcon() { return icon; }

    public boolean isDraggable() { return draggable; }

    /** Opens this marker's info window (closing any other); the map's InfoWindowAdapter is asked for the view. */
    public void showInfoWindow() {
        map.showInfoWindowOf(this);
    }

    public boolean isInfoWindowShown() {
        return map.getInfoWindowMarker() == this;
    }

    @Override
    public String toString() {
        return "Marker{" + id + ", " + title + ", " + snippet + ", " + position + "}";
    }
}
