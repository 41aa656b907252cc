/* Stand-in for Google Maps' PolygonOptions: the outline, holes and colours of a polygon. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
    private final List<LatLng> points = new ArrayList<>();
    private final List<List<LatLng>> holes = new ArrayList<>();
    private float strokeWidth = 10;
    private int fillColor;

    public PolygonOptions addAll(Iterable<LatLng> newPoints) {
        for (LatLng point : newPoints) points.add(point);
        return this;
    }

    public PolygonOptions addHole(Iterable<LatLng> hole) {
        List<LatLng> copy = new ArrayList<>();
        for (LatLng point : hole) copy.add(point);
        holes.add(copy);
        return this;
    }

    /**
     * The width is kept but unreadable here; Google Maps offers getStrokeWidth.
     */
    public PolygonOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public PolygonOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public List<List<LatLng>> getHoles() {
        return holes;
    }

    public int getFillColor() {
        return fillColor;
    }
}
