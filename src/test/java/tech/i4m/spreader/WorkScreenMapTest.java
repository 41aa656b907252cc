/*
 * Tests the map work screen against GeoJSON written to the activeMap file. Zones are drawn as
 * polygons on a satellite map and coloured by rate, the lowest and highest rates are shown, and
 * the camera is fitted to the map's bounds. The rate under a tap or under a GPS fix is shown and
 * sent to the ECU. Helpers build square polygons and features, so rules for overlapping zones,
 * holes, MultiPolygon parts and an unreadable RATE can be checked.
 */
package tech.i4m.spreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

public class WorkScreenMapTest extends AppTest {
    /**
     * ARGB fill colours with alpha 0xB0. In these maps, the zone with the highest rate is filled
     * green, the lowest red, and a rate between the two yellow.
     */
    static final int RED = 0xB0FF0000, YELLOW = 0xB0FFFF00, GREEN = 0xB000FF00;

    static WorkScreenMap workScreen(String activeMap) throws Exception {
        writeFile("activeMap", activeMap);
        Activity home = start();
        click(home, R.id.button);
        return next(home);
    }

    static void tap(Activity work, GoogleMap map, double lat, double lng) {
        map.click(new LatLng(lat, lng));
        idle();
    }

    /**
     * Returns a closed ring of five [lng, lat] points, in GeoJSON order, going round a square of
     * the given size from its south-west corner. For example, square(0, 0, 0.01) runs from (0,0)
     * through (0.01,0.01) and back to (0,0).
     */
    static String square(double lat, double lng, double size) {
        return "[[" + lng + "," + lat + "],[" + (lng + size) + "," + lat + "],[" + (lng + size) + "," + (lat + size)
                + "],[" + lng + "," + (lat + size) + "],[" + lng + "," + lat + "]]";
    }

    /**
     * The rate is inserted raw, so a quoted value such as "200" gives a string RATE while 100
     * gives a number. The screen accepts both forms, and rejects "abc".
     */
    static String feature(String rate, String type, String coordinates) {
        return "{\"type\":\"Feature\",\"properties\":{\"RATE\":" + rate + "},\"geometry\":{\"type\":\""
                + type + "\",\"coordinates\":" + coordinates + "}}";
    }

    @Test
    public void activeMapIsDrawnAndTheRateUnderATapIsShownAndSent() throws Exception {
        String northField = new String(Files.readAllBytes(Paths.get("stubs/maps-server/north-field.geojson")), StandardCharsets.UTF_8);
        WorkScreenMap work = workScreen(northField);
        GoogleMap map = map(work);

        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        List<PolygonOptions> polygons = map.getPolygons();
        // The north field gives three zones. The third zone has five outer points and one hole,
        // whose first point lies at latitude 52.002.
        assertEquals(3, polygons.size());
        assertEquals(GREEN, polygons.get(0).getFillColor());
        assertEquals(GREEN, polygons.get(1).getFillColor());
        PolygonOptions withHole = polygons.get(2);
        assertEquals(RED, withHole.getFillColor());
        assertEquals(5, withHole.getPoints().size());
        assertEquals(1, withHole.getHoles().size());
        assertEquals(52.002, withHole.getHoles().get(0).get(0).latitude, 1e-9);
        assertEquals("120", text(work, R.id.textView9));
        assertEquals("200", text(work, R.id.textView10));
        CameraUpdate camera = map.getLastCameraUpdate();
        // The camera is fitted to the bounds of all zones, checked as the south-west corner
        // followed by the north-east corner.
        assertArrayEquals(new double[] {52.000, -1.510, 52.006, -1.495}, new double[] {camera.bounds.southwest.latitude,
                camera.bounds.southwest.longitude, camera.bounds.northeast.latitude, camera.bounds.northeast.longitude}, 1e-9);

        // A tap picks the zone under the point. Inside a zone, its rate is shown and sent to the
        // ECU. Inside a hole, or outside every zone, the rate reads 0.
        tap(work, map, 52.001, -1.505);
        assertEquals("120", text(work, R.id.textView8));
        waitFor("the tapped rate sent", () -> ecuPage().contains("Target rate: 120.0"));
        tap(work, map, 52.003, -1.505);
        assertEquals("a hole", "0", text(work, R.id.textView8));
        tap(work, map, 52.005, -1.497);
        assertEquals("200", text(work, R.id.textView8));
        tap(work, map, 52.010, -1.505);
        assertEquals("outside", "0", text(work, R.id.textView8));
    }

    @Test
    public void zonesFollowTheirRules() throws Exception {
        String big = feature("100", "Polygon", "[" + square(0, 0, 0.01) + "]");
        // The small square with a hole lies inside the big square, and its hole spans 0.003 to
        // 0.004 on both axes. The MultiPolygon has two separate squares further east, and the rate
        // "abc" cannot be read.
        String smallWithHole = feature("\"200\"", "Polygon", "[" + square(0.002, 0.002, 0.004) + "," + square(0.003, 0.003, 0.001) + "]");
        String multi = feature("150", "MultiPolygon", "[[" + square(0, 0.02, 0.005) + "],[" + square(0, 0.04, 0.005) + "]]");
        String badRate = feature("\"abc\"", "Polygon", "[" + square(0.05, 0.05, 0.005) + "]");
        WorkScreenMap work = workScreen("{\"type\":\"FeatureCollection\",\"features\":[" + big + "," + smallWithHole + "," + multi + "," + badRate + "]}");
        GoogleMap map = map(work);

        List<PolygonOptions> polygons = map.getPolygons();
        assertEquals("smallest first, each part of a MultiPolygon its own zone, the bad RATE left out", 4, polygons.size());
        assertEquals(GREEN, polygons.get(0).getFillColor());
        assertEquals(YELLOW, polygons.get(1).getFillColor());
        assertEquals(YELLOW, polygons.get(2).getFillColor());
        assertEquals(RED, polygons.get(3).getFillColor());
        assertEquals("100", text(work, R.id.textView9));
        assertEquals("200", text(work, R.id.textView10));

        // The point 0.0025 lies inside both the big zone and the small zone. The point 0.0035 lies
        // in the small zone's hole but still inside the big zone. The point 0.052 lies only in the
        // zone that was left out for its bad RATE.
        tap(work, map, 0.0025, 0.0025);
        assertEquals("the smaller zone wins where zones overlap", "200", text(work, R.id.textView8));
        tap(work, map, 0.0035, 0.0035);
        assertEquals("a hole does not fall through to the larger zone", "0", text(work, R.id.textView8));
        tap(work, map, 0.008, 0.008);
        assertEquals("100", text(work, R.id.textView8));
        tap(work, map, 0.001, 0.041);
        assertEquals("150", text(work, R.id.textView8));
        tap(work, map, 0.052, 0.052);
        assertEquals("0", text(work, R.id.textView8));
    }

    @Test
    public void gpsIsAskedForThenFollowedUntilTheScreenCloses() throws Exception {
        String northField = new String(Files.readAllBytes(Paths.get("stubs/maps-server/north-field.geojson")), StandardCharsets.UTF_8);
        WorkScreenMap work = workScreen(northField);
        GoogleMap map = map(work);
        // Opening the screen without the permission requests fine location and draws no pin.
        // Granting the permission and reporting the result starts GPS, after which one pin is
        // shown.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(work).getLastRequestedPermission().requestedPermissions);
        assertTrue("no pin before the permission", map.getMarkers().isEmpty());
        nextSecond();

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        work.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, map.getMarkers().size());

        // A fix inside the 200 zone sets that rate, and a fix outside every zone sets the rate
        // back to 0, just as a tap does.
        deliver(fix(52.005, -1.497));
        assertEquals(52.005, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals("200", text(work, R.id.textView8));
        deliver(fix(52.010, -1.497));
        assertEquals("0", text(work, R.id.textView8));

        // One location listener is registered while the screen is open. The home button both
        // finishes the screen and removes that listener.
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners().size());
        click(work, R.id.button);
        assertTrue(work.isFinishing());
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }
}
