/* Stand-in for Google Maps' BitmapDescriptor: a marker icon, kept as its hue. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
