/* Stand-in for Google Maps' CameraUpdate: the camera move that CameraUpdateFactory describes. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    /** Set for a move that frames bounds in width x height pixels with padding. */
    public final LatLngBounds bounds;
    public final int width, height, padding;
    /** Set for a move to a point at a zoom level. */
    public final LatLng target;
    public final float zoom;

    CameraUpdate(LatLngBounds bounds, int width, int height, int padding, LatLng target, float zoom) {
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
        this.target = target;
        this.zoom = zoom;
    }
}
