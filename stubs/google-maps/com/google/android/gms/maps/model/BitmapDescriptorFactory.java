/* Stand-in for Google Maps' BitmapDescriptorFactory: see BitmapDescriptor. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_CYAN = 180.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
