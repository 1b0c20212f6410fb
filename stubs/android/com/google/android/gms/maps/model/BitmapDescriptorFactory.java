// Stand-in for Google Maps' BitmapDescriptorFactory: makes the stand-in BitmapDescriptor; nothing is decoded.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() { }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, null);
    }

    /** Copies the bitmap now, since callers may recycle it right after. */
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        Bitmap copy = image;
        try {
            Bitmap c = image.copy(image.getConfig(), false);
            if (c != null) copy = c;
        } catch (RuntimeException e) {
            // keep the original reference
        }
        return new BitmapDescriptor(0, copy);
    }
}
