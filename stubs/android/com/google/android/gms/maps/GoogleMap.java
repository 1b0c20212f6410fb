// Stand-in for Google Maps' GoogleMap: keeps what the app adds (markers, circles, polylines, camera,
// listeners) so a test or run can read it, and can tap or drag a marker like a user; no rendering.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private int nextMarkerId = 0; // per map; clear() does not reset it
    private LatLng cameraTarget;
    private float cameraZoom;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindowView;

    public GoogleMap() { }

    // ---- the members the app calls ----

    public UiSettings getUiSettings() { return uiSettings; }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.getTarget();
        cameraZoom = update.getZoom();
    }

    /** Removes every marker, circle and polyline; marker ids keep counting. */
    public void clear() {
        markers.clear();
        circles.clear();
        polylines.clear();
        infoWindowMarker = null;
        infoWindowView = null;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(this, "m" + (nextMarkerId++), options);
        markers.add(m);
        return m;
    }

    public Circle addCircle(CircleOptions options) {
        Circle c = new Circle(options);
        circles.add(c);
        return c;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(options);
        polylines.add(p);
        return p;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) { markerDragListener = listener; }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }

    // ---- what a test or run can read ----

    /** Markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() { return Collections.unmodifiableList(new ArrayList<>(markers)); }

    public List<Circle> getCircles() { return Collections.unmodifiableList(new ArrayList<>(circles)); }

    public List<Polyline> getPolylines() { return Collections.unmodifiableList(new ArrayList<>(polylines)); }

    /** Where the last moveCamera put the camera; null until the first move. */
    public LatLng getCameraTarget() { return cameraTarget; }

    /** The marker whose info window is open, or null. */
    public Marker getInfoWindowMarker() { return infoWindowMarker; }

    /** The view the InfoWindowAdapter gave for the open info window (null: none, or default window). */
    public View getInfoWindowView() { return infoWindowView; }

    // ---- acting like a user ----

    /**
     * Taps a marker: calls the registered OnMarkerClickListener and returns what it returned.
     * If there is no listener or it returns false, the map's own behaviour follows: the camera
     * centres on the marker (zoom kept) and its info window opens. Returns false, doing nothing,
     * if the marker is not on this map.
     */
    public boolean clickMarker(Marker marker) {
        if (!markers.contains(marker)) return false;
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) return true;
        moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), cameraZoom));
        marker.showInfoWindow();
        return false;
    }

    /**
     * Drags a draggable marker to a new place: onMarkerDragStart, then the position changes,
     * onMarkerDrag, onMarkerDragEnd. Returns false, doing nothing, if the marker is not on this
     * map or not draggable.
     */
    public boolean dragMarker(Marker marker, LatLng to) {
        if (!markers.contains(marker) || !marker.isDraggable()) return false;
        hideInfoWindowOf(marker);
        if (markerDragListener != null) markerDragListener.onMarkerDragStart(marker);
        marker.setPosition(to);
        if (markerDragListener != null) markerDragListener.onMarkerDrag(marker);
        if (markerDragListener != null) markerDragListener.onMarkerDragEnd(marker);
        return true;
    }

    // ---- used by Marker, Circle and Polyline ----

    /** Opens the info window of a marker on this map, asking the adapter for its view. */
    public void showInfoWindowOf(Marker marker) {
        if (!markers.contains(marker)) return;
        infoWindowMarker = marker;
        View v = null;
        if (infoWindowAdapter != null) {
            v = infoWindowAdapter.getInfoWindow(marker);
            if (v == null) v = infoWindowAdapter.getInfoContents(marker);
        }
        infoWindowView = v;
    }

    public void hideInfoWindowOf(Marker marker) {
        if (infoWindowMarker == marker) {
            infoWindowMarker = null;
            infoWindowView = null;
        }
    }
}
