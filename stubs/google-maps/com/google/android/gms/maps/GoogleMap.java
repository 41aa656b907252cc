/*
 * Stand-in for Google Maps' GoogleMap: it keeps the map type, the polygons, the markers, the last
 * camera move and the click listener where a run can read them, and click() delivers a tap as a
 * touch on the real map would. No drawing.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private int mapType = 1;
    private final List<PolygonOptions> polygons = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private CameraUpdate camera;
    private OnMapClickListener clickListener;

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void addPolygon(PolygonOptions options) {
        polygons.add(options);
    }

    public List<PolygonOptions> getPolygons() {
        return polygons;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    public CameraUpdate getLastCameraUpdate() {
        return camera;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    /** A tap on the map at this point. */
    public void click(LatLng point) {
        if (clickListener != null) clickListener.onMapClick(point);
    }
}
