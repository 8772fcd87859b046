// Stand-in for Google Maps' BitmapDescriptor (com.google.android.gms.maps.model): a marker's icon.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A drawable resource, a bitmap, or the default marker in a hue; the map draws no icons here. */
public final class BitmapDescriptor {
    final int resource;
    final Bitmap bitmap;
    final float hue;

    BitmapDescriptor(int resource, Bitmap bitmap, float hue) {
        this.resource = resource;
        this.bitmap = bitmap;
        this.hue = hue;
    }
}
