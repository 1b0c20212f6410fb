// Stand-in for Google Maps' BitmapDescriptor: says which image a marker uses (a drawable id or a bitmap).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /** The drawable id given to fromResource, or 0 for one made by fromBitmap. */
    public int getResourceId() { return resourceId; }

    /** A copy of the bitmap given to fromBitmap (taken at once, so recycling the original is fine), or null. */
    public Bitmap getBitmap() { return bitmap; }
}
