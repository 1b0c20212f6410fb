// Stand-in for Google Maps' UiSettings: takes the switches the app sets; nothing is drawn.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() { }

    public void setZoomControlsEnabled(boolean enabled) { }

    public void setMyLocationButtonEnabled(boolean enabled) { }
}
