package tech.i4m.spreader;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkScreenMap extends FragmentActivity implements OnMapReadyCallback {
    private static boolean logging;
    private boolean pageOpen = false;
    private static boolean comsOnline = false;
    private static boolean masterPressed = false;
    private static boolean implementOn = false;

    private GoogleMap mMap;
    Marker pin; //Position on the map, cyan pinpoint
    GPSTracker gps; //Location services

    private static final int LOCATION_PERMISSION_REQUEST = 1; //Request code for the location permission
    String mPermission = Manifest.permission.ACCESS_FINE_LOCATION; //Minimal permission needed
    double myLat = 0;
    double myLng = 0;
    double liveCtrlVal = 0;
    int ignoreGps = 0;

    List<zone> mapZones = new ArrayList<>(); //All zones, sorted by ascending size
    double mapMinLat = 90, mapMaxLat = -90; //Limits of the map to create camera view
    double mapMinLng = 180, mapMaxLng = -180;
    /**
     * These start values only work for rates between -100000000 and 100000000. Inside that range,
     * the first zone replaces both.
     */
    double minCtrlVal = 100000000, maxCtrlVal = -100000000; //To calculate the color

    boolean ecuImplementOn =false;
    int ecuSpinnerRpm = 0;
    int ecuHopperKg = 0;
    int ecuActualRate = 0;
    double ecuHectares = 0;

    boolean alert1 = false;
    boolean alert2 = false;
    boolean alert3 = false;
    boolean alert4 = false;
    boolean alert5 = false;
    boolean alert6 = false;
    boolean alert7 = false;
    private String alertString = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_screen_map);

        // pageOpen belongs to this screen, so a closed screen's cycle stops even when a new one
        // has opened. The other flags are static and outlive the activity, so every opening of
        // the screen resets them.
        pageOpen = true;
        comsOnline = false;
        masterPressed = false;
        implementOn =false;
        gps = new GPSTracker(WorkScreenMap.this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //prevent screen from turning off

        final Button homeBtn = findViewById(R.id.button);
        homeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //only allow to leave if implement is off
                if(!implementOn) {
                    pageOpen = false;
                    gps.stopUsingGPS();
                    finish();
                }
            }
        });

        final ConstraintLayout spreadBtn = findViewById(R.id.spreadBtn);
        spreadBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // masterPressed reports this one press to the ECU, and updateEcu clears it once
                // the request is built.
                masterPressed =true;
                // This toggle holds only until the reply to a request sent with it, whose
                // implementOn value replaces it in showReadings.
                implementOn = !implementOn;
                updateEcu(); //immediately notify ECU, not wait for next cycle

                if(implementOn) {
                    ((ImageView)findViewById(R.id.imageView24)).setImageResource(R.drawable.resized_tick);
                    homeBtn.setAlpha(.2f);
                }else{
                    ((ImageView)findViewById(R.id.imageView24)).setImageResource(R.drawable.resized_cross);
                    homeBtn.setAlpha(1f);
                }
            }
        });

        final TextView alertMsg = findViewById(R.id.textView11);
        alertMsg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertMsg.setVisibility(View.INVISIBLE);
            }
        });
        final ImageView alertIcon = findViewById(R.id.imageView7);
        alertIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The icon toggles the message, while tapping the message itself only hides it.
                if(alertMsg.getVisibility() == View.INVISIBLE) {
                    alertMsg.setVisibility(View.VISIBLE);
                } else {
                    alertMsg.setVisibility(View.INVISIBLE);
                }
            }
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onBackPressed() {
        pageOpen = false;
        gps.stopUsingGPS();
        finish();
    }
    @Override
    public void onStop() {
        super.onStop();
        // Leaving the foreground closes the screen. Clearing pageOpen stops the cycle, and GPS is
        // released.
        pageOpen = false;
        gps.stopUsingGPS();
        finish();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        //sets map to Satellite mode
        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

        // The order matters. handleZones fills mapZones and the map limits that initMap draws and
        // frames, and initPosition creates the pin before cycleProcess starts moving it.
        handleZones();
        initMap();
        initPosition();
        // The cycle starts here rather than in onCreate so that mMap is set before any cycle runs.
        cycleProcess();

        //If the map is clicked, ignore GPS, set My Location to clicked pinpoint and calculate control value
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener(){
            public void onMapClick(LatLng latLng) {
                // This keeps GPS from overwriting the clicked point on the next cycle; see
                // cycleProcess.
                ignoreGps = 1;
                // pin stays null until the location permission is granted
                if(pin != null) pin.setPosition(latLng);
                myLat = latLng.latitude;
                myLng = latLng.longitude;
                getCtrlValue();
                updateEcu(); //immediately notify ECU, not wait for next cycle
            }
        });
    }

    //this is repeated cyclically to update the position and contact the ECU
    public void cycleProcess() {
        // A map click sets ignoreGps to 1. The next cycle then only counts it down, and the one
        // after reads GPS again, so a clicked point holds for about one to two cycles.
        if(ignoreGps == 0) {
            updatePosition();
            getCtrlValue();
            updateEcu();
        } else
            ignoreGps--;

        //repeat while the page is open
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // The Handler was created on the thread running cycleProcess, so each run is
                // posted back to that thread. pageOpen is checked only when the delay runs out, so
                // closing the screen ends the loop after at most one pending post.
                if(pageOpen)
                    cycleProcess();
            }
        }, 1000); //change value (in milliseconds) to adjust speed of the application
    }

    /*  This function reads the GeoJson that includes all zones, translates it into zone objects,
        and adds them one by one in ascending order of size (of outer edge) to the zones list.
        The map extent is the union of the perimeters of all zones.
    */

    public void handleZones(){
        //read the active map stored in the app's files
        FileInputStream inputStream;
        byte[] inputBuffer;
        String inputData;

        try {
            inputStream = openFileInput("activeMap");
            inputBuffer = new byte[inputStream.available()];
            inputStream.read(inputBuffer);
            inputStream.close();
            inputData = new String(inputBuffer, "UTF-8");
            JSONObject mapData = new JSONObject(inputData);

            //drilldown to the level of zones
            JSONArray features = mapData.getJSONArray("features");

            //go through each zone, coding them in zone classes and adding them in ascending order to the mapZones list
            for(int i = 0; i < features.length(); i++) {
                JSONObject zoneItem = features.getJSONObject(i);

                //collect control value information for the map and current position calculations
                String properties = zoneItem.getString("properties");
                // properties is read as text and parsed again as its own object.
                JSONObject controlVal = new JSONObject(properties);
                // A RATE that does not parse as a number throws here. The catch then skips all
                // remaining features, but zones already added stay.
                double thisCtrlVal = Double.parseDouble(controlVal.getString("RATE"));
                if(thisCtrlVal < minCtrlVal)
                    minCtrlVal = thisCtrlVal;
                if(thisCtrlVal > maxCtrlVal)
                    maxCtrlVal = thisCtrlVal;

                //drilldown to the information of the geometry of this zone
                JSONObject geometry = zoneItem.getJSONObject("geometry");
                String geoType = geometry.getString("type"); //Polygon or MultiPolygon (several polygons)
                // Any geometry type other than Polygon and MultiPolygon is skipped.
                if(geoType.equals("Polygon")) {
                    JSONArray coordinates = geometry.getJSONArray("coordinates"); //list with all points including hole points
                    addZoneToList(coordinates, thisCtrlVal); //turn to object and add in ascending order to list
                } else if(geoType.equals("MultiPolygon")) {
                    //drilldown until you reach the location coordinates of the edge
                    JSONArray opMultiPolys = geometry.getJSONArray("coordinates");
                    // Each polygon of a MultiPolygon becomes its own zone, carrying the same rate.
                    for(int p = 0; p < opMultiPolys.length(); p++) {
                        JSONArray operationPolygon = opMultiPolys.getJSONArray(p);
                        addZoneToList(operationPolygon, thisCtrlVal); //turn to object and add in ascending order to list
                    }
                }
            }
        } catch (Exception e) {
            if(logging) {
                Log.d("console", "could not handleZones", e);
            }
        }
    }

    //builds a zone from its perimeter and holes and adds it in order to the list
    public void addZoneToList(JSONArray allCoordinates, double zoneCtrlVal) {
        try {
            List<poly> holesList = new ArrayList<>(); //hold all holes in one list
            // An empty coordinates array gives totalHoles -1 and leaves thisPerimeter null.
            // getMaxSize then throws, the catch below absorbs it, and the zone is not added.
            int totalHoles = allCoordinates.length() - 1; //first element is the perimeter so exclude from count
            poly thisPerimeter = null; //this is the poly object of the perimeter, initialize with null value
            for(int h = 0; h < allCoordinates.length(); h++) {
                JSONArray sequentialCoords = allCoordinates.getJSONArray(h); //numeric value array arrangement is always X, Y

                List<Double> tempOutY = new ArrayList<>(); //temporarily stores Lat values as Doubles, in point order
                List<Double> tempOutX = new ArrayList<>(); //temporarily stores Lng values as Doubles, in point order
                double hLimitLeft = 180, hLimitRight = -180, hLimitTop = -90, hLimitBottom = 90; //find and store area limits of this particular poly object coords
                // hSize ends as the larger side of the ring's bounding box, in degrees, not an
                // area. Example: a ring spanning 0.002 degrees of latitude and 0.005 of longitude
                // gets hSize 0.005.
                double hSize = 0;
                //go through all locations in the array and update the limits
                for(int i = 0; i < sequentialCoords.length(); i++) {
                    JSONArray locationPoint = sequentialCoords.getJSONArray(i);
                    // GeoJSON positions are [longitude, latitude], so index 0 is lng and index 1
                    // is lat.
                    double lng = locationPoint.getDouble(0);
                    double lat = locationPoint.getDouble(1);
                    //add these points in a temporary list and keep their index order as the list number
                    tempOutY.add(i, lat);
                    tempOutX.add(i, lng);

                    if (lat < hLimitBottom) {
                        hLimitBottom = lat;
                    }
                    if (lat > hLimitTop) {
                        hLimitTop = lat;
                    }
                    if (lng < hLimitLeft) {
                        hLimitLeft = lng;
                    }
                    if (lng > hLimitRight)
                        hLimitRight = lng;

                    //store whichever size (x or y) is largest in a temp variable, until end of this set of locationPoints
                    hSize = (hLimitTop-hLimitBottom);
                    if((hLimitRight-hLimitLeft) > hSize)
                        hSize = (hLimitRight-hLimitLeft);
                }//end of location point extraction

                // Only the outer ring widens the map limits, since holes lie within it.
                if(h == 0) {
                    //this is the perimeter, which is always first in the array
                    thisPerimeter = new poly(hSize, hLimitBottom, hLimitTop, hLimitLeft, hLimitRight, tempOutY, tempOutX);
                    //check if this perimeter extends the limits of the map
                    if(hLimitBottom < mapMinLat)
                        mapMinLat = hLimitBottom;
                    if(hLimitTop > mapMaxLat)
                        mapMaxLat = hLimitTop;
                    if(hLimitLeft < mapMinLng)
                        mapMinLng = hLimitLeft;
                    if(hLimitRight > mapMaxLng)
                        mapMaxLng = hLimitRight;
                } else {
                    //all of these now get added to the holes list, they will be added into the relevant zone later
                    poly currentHole =new poly(hSize, hLimitBottom, hLimitTop, hLimitLeft, hLimitRight, tempOutY, tempOutX);
                    holesList.add(currentHole);
                }
            }
            //now that we've gone through all the anchor points, make one zone object with the hole list we created
            zone thisZone = new zone(zoneCtrlVal, thisPerimeter, totalHoles, holesList);
            //then add it in the appropriate place in the list, in ascending order
            double hSize = thisPerimeter.getMaxSize();
            //if the list has no elements, add first element in empty list, else search in ascending order and place in correct point
            if(mapZones.size() == 0) {
                mapZones.add(thisZone);
            } else {
                // A zone is inserted before the first strictly larger one, so a zone of equal size
                // lands after those already listed and file order is kept among equals. The
                // ascending order must hold because getCtrlValue takes the first match.
                for(int i = 0; i < mapZones.size(); i++) {
                    //this for loop searches for position in list, then breaks to the bottom level of else statements
                    if(hSize < mapZones.get(i).getPerimeter().getMaxSize()) {
                        //this is for finding the right insertion point (before the first larger zone)
                        mapZones.add(i, thisZone);
                        break;
                    }
                    //else do nothing, will move to next place in array if insertion point is not found
                    if(i == mapZones.size() - 1) {
                        //if insertion point not found in whole array, add last since its size is the largest
                        mapZones.add(thisZone);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            if(logging) {
                Log.d("console", "could not addZoneToList", e);
            }
        }
    }

    //this method builds the map by creating ArrayList of LatLng entries from the zones list and blending colors from rgb
    public void initMap() {
        try {
            //values near the minimum are red, values in the middle are yellow
            //and values near the maximum are green
            TextView minVal = findViewById(R.id.textView9);
            // The legend uses the same rule as the live value, showing whole numbers without
            // decimals.
            if(minCtrlVal == (int)minCtrlVal)
                minVal.setText(String.format("%d", (int) minCtrlVal));
            else
                minVal.setText(String.format("%s", minCtrlVal));
            TextView maxVal = findViewById(R.id.textView10);
            if(maxCtrlVal == (int)maxCtrlVal)
                maxVal.setText(String.format("%d", (int) maxCtrlVal));
            else
                maxVal.setText(String.format("%s", maxCtrlVal));

            for (int i = 0; i < mapZones.size(); i++) {
                zone temp = mapZones.get(i); //pull the zone from the list
                double currCtrlVal = temp.getCtrlVal();
                final int alpha, red, green, blue;
                // The colour ramp runs from red through yellow to green. 510 is two steps of 255
                // spread over the whole range. Example with min 100 and max 200: 100 is red 255,
                // green 0. 125 gives green 127, an orange. 150 gives red 255, green 255, which is
                // yellow. 200 gives red 0, so pure green.
                if(currCtrlVal < (minCtrlVal + 0.5 * (maxCtrlVal - minCtrlVal))) {
                    // If every zone has the same rate, maxCtrlVal - minCtrlVal is 0. The
                    // comparison above is then false, red becomes (int)NaN = 0, and every zone is
                    // drawn green.
                    green = (int) ((currCtrlVal - minCtrlVal) * 510.0 / (maxCtrlVal - minCtrlVal));
                    red = 255;
                } else {
                    red = (int) ((minCtrlVal + 0.5 * (maxCtrlVal - minCtrlVal) - currCtrlVal) * 510.0 / (maxCtrlVal - minCtrlVal) + 255.0);
                    green = 255;
                }
                // 176 is 0xB0, so the fill stays partly see-through over the satellite image.
                alpha = 176; //00 is fully transparent, ff is fully opaque
                blue = 0;
                // This packs the colour as ARGB. With alpha above 127 the int is negative, which
                // is the normal form for such a colour.
                int polyColor = (alpha<<24) | (red<<16) | (green<<8) | blue;

                //get all the perimeter points into a single list
                poly zonePerim = temp.getPerimeter();
                List<Double> zoneLatCoords = zonePerim.getLatValues();
                List<Double> zoneLngCoords = zonePerim.getLngValues();
                List<LatLng> zonePolyPoints = new ArrayList<>();

                for (int l = 0; l < zoneLatCoords.size(); l++) {
                    zonePolyPoints.add(new LatLng(zoneLatCoords.get(l), zoneLngCoords.get(l)));
                }
                //build polygon object with total circumference list
                PolygonOptions zonePolygon = new PolygonOptions()
                        .addAll(zonePolyPoints)
                        .strokeWidth(1)
                        .fillColor(polyColor);
                //add holes if there are any in the same polygon build order
                int totalHoles = temp.getTotalHoles();
                // holes has exactly totalHoles entries, because addZoneToList puts every ring
                // after the first into it.
                if (totalHoles > 0) {
                    List<poly> holesInPoly = temp.getHoles();
                    //build each hole and add to ArrayList with points
                    for (int h = 0; h < totalHoles; h++) {
                        poly tempHole = holesInPoly.get(h);
                        //get all the hole points into a single list
                        List<Double> holeLatCoords = tempHole.getLatValues();
                        List<Double> holeLngCoords = tempHole.getLngValues();
                        List<LatLng> holePolyPoints = new ArrayList<>();
                        //build each hole ArrayList of points and add it to the polygon
                        for (int l = 0; l < holeLatCoords.size(); l++) {
                            holePolyPoints.add(new LatLng(holeLatCoords.get(l), holeLngCoords.get(l)));
                        }
                        zonePolygon.addHole(holePolyPoints);
                    }
                }
                //finally add the polygon to the map
                mMap.addPolygon(zonePolygon);
            }

            //set camera to the limits of all zones
            LatLngBounds mapLimits = new LatLngBounds(new LatLng(mapMinLat,mapMinLng),new LatLng(mapMaxLat,mapMaxLng));
            //the bounds are fitted into 75% of the screen width
            int boundsWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.75);
            int boundsHeight = getResources().getDisplayMetrics().heightPixels;
            int padding = 150; //offset from edges of the map in pixels
            // Example: a 1080-pixel-wide screen gives an 810-pixel-wide area by the full screen
            // height, with 150 pixels kept free on each side.
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mapLimits, boundsWidth, boundsHeight, padding));

        } catch(Exception e) {
            if(logging) {
                Log.d("console", "could not initMap", e);
            }
        }
    }

    //Go through the zones list (smallest first) and find the first zone whose perimeter contains the current position.
    //If the position is in one of that zone's holes the control value is zero, otherwise it is the zone's control value.
    //If the location is outside all zones in the map then set control value to zero.
    public void getCtrlValue() {
        try {
            double ctrlValue = 0;
            // mapZones is sorted smallest first, so where zones overlap, the smallest zone
            // containing the position wins. The search stops at the first containing zone, whether
            // or not the position lies in one of its holes.
            outerloop:
            for(int i=0;i<mapZones.size();i++) {
                zone temp = mapZones.get(i); //get the zone field from the zones ArrayList
                poly zonePerim = temp.getPerimeter(); //hold the perimeter of the zone field for use
                double zoneFieldMinLat = zonePerim.getMinLat();
                double zoneFieldMaxLat = zonePerim.getMaxLat();
                double zoneFieldMinLng = zonePerim.getMinLng();
                double zoneFieldMaxLng = zonePerim.getMaxLng();
                //if My Location is between the limits, do further process and check if it's actually inside the zone
                boolean inside = false;
                // The comparisons are strict, so a position exactly on the bounding box edge
                // counts as outside and the polygon test is not run.
                if (myLat > zoneFieldMinLat && myLat < zoneFieldMaxLat && myLng > zoneFieldMinLng && myLng < zoneFieldMaxLng) {
                    //only check if My Location is inside a smaller square around the zone
                    //get all perimeter point of the poly for processing
                    List<Double> currentZonePerimLatValues = zonePerim.getLatValues();
                    List<Double> currentZonePerimLngValues = zonePerim.getLngValues();

                    int sides = currentZonePerimLatValues.size();
                    // Even-odd ray casting. A ray runs from the position toward larger longitude,
                    // and each perimeter edge it crosses flips inside. k starts at the last point,
                    // so the edge from the last point back to the first is also tested. A GeoJSON
                    // ring that repeats its first point at the end only adds a zero-length edge,
                    // and that edge never counts as a crossing.
                    for (int j = 0, k = sides - 1; j < sides; k = j++) {
                        //grab the latitudes and longitudes of 2 adjacent points in every for loop run
                        double thisYValue = currentZonePerimLatValues.get(j);
                        double thisXValue = currentZonePerimLngValues.get(j);
                        double lastYValue = currentZonePerimLatValues.get(k);
                        double lastXValue = currentZonePerimLngValues.get(k);

                        boolean thisPYStatus = (thisYValue > myLat);
                        boolean lastPYStatus = (lastYValue > myLat);
                        // An edge counts only when its two ends lie on opposite sides of myLat.
                        // This also guarantees lastYValue differs from thisYValue, so the division
                        // below never divides by zero.
                        boolean yInBetween = (thisPYStatus != lastPYStatus);
                        if (yInBetween) {
                            //if current position is inside the smaller square and between 2 points now,
                            //check if it is actually inside or outside and update boolean if needed
                            double intX = (lastXValue - thisXValue) * (myLat - thisYValue) / (lastYValue - thisYValue) + thisXValue;
                            if (myLng < intX) {
                                inside = !inside;
                            }
                        }
                    }
                }
                //if location is determined to be inside zone edges, take the control value of this zone
                if (inside) {
                    double zoneFieldSet = temp.getCtrlVal(); //get control value for this field
                    //make sure location is not in a hole
                    boolean inHole = false;
                    int totalHoles = temp.getTotalHoles(); //will be zero if no holes
                    if (totalHoles > 0) {
                        List<poly> holesInPoly = temp.getHoles();
                        for (int h = 0; h < totalHoles; h++) {
                            //go through all holes to see if it's in hole, if already found inHole can ignore rest
                            poly tempHole = holesInPoly.get(h);
                            //check again if My Location is between the limits by doing a query on a smaller square around the hole
                            double holeMinLat = tempHole.getMinLat();
                            double holeMaxLat = tempHole.getMaxLat();
                            double holeMinLng = tempHole.getMinLng();
                            double holeMaxLng = tempHole.getMaxLng();
                            if (myLat > holeMinLat && myLat < holeMaxLat && myLng > holeMinLng && myLng < holeMaxLng) {
                                //get all perimeter point of the hole for processing
                                List<Double> currentHolePerimLatValues = tempHole.getLatValues();
                                List<Double> currentHolePerimLngValues = tempHole.getLngValues();

                                int sides = currentHolePerimLatValues.size();
                                for (int j = 0, k = sides - 1; j < sides; k = j++) {
                                //grab the latitudes and longitudes of 2 adjacent points in every for loop run
                                double thisYValue = currentHolePerimLatValues.get(j);
                                double thisXValue = currentHolePerimLngValues.get(j);
                                double lastYValue = currentHolePerimLatValues.get(k);
                                double lastXValue = currentHolePerimLngValues.get(k);

                                boolean thisPYStatus = (thisYValue > myLat);
                                boolean lastPYStatus = (lastYValue > myLat);
                                boolean yInBetween = (thisPYStatus != lastPYStatus);
                                if (yInBetween) {
                                    //if current position is inside the smaller square and between 2 points now,
                                    //check if it is actually inside or outside and update boolean if needed
                                    double intX = (lastXValue - thisXValue) * (myLat - thisYValue) / (lastYValue - thisYValue) + thisXValue;
                                    if (myLng < intX) {
                                        inHole = !inHole;
                                    }
                                }
                                }
                            }
                            if (inHole)
                                break;
                        }
                    }

                    // A position inside a hole leaves ctrlValue at 0. It does not fall through to
                    // a larger zone that may also cover that spot.
                    if(!(inHole)) {
                        //if determined to be in this zone, and not in a hole, use the control value of the zone
                        ctrlValue = zoneFieldSet;
                    }
                    break outerloop;
                }
            }
            //update the variable that holds current control value online and write down the output in a TextView
            if (liveCtrlVal != ctrlValue) {
                // The label is rewritten only when the value changes. While the value stays at its
                // initial 0, the text keeps what the layout set.
                liveCtrlVal = ctrlValue;
                TextView target = findViewById(R.id.textView8);
                // Whole numbers are shown without decimals: 120.0 shows "120", and 12.5 shows
                // "12.5".
                if(liveCtrlVal == (int)liveCtrlVal)
                    target.setText(String.format("%d", (int) liveCtrlVal));
                else
                    target.setText(String.format("%s", liveCtrlVal));
            }

        } catch (Exception e) {
            if(logging) {
                Log.d("console", "could not getCtrlValue", e);
            }
        }

    }

    //receives the result of the location permission request; once granted, initPosition() runs again
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initPosition();
            } else {
                if(logging) {
                    Log.d("console", "permission not granted");
                }
            }
            return;
        }
    }

    //Check to see if ACCESS_FINE_LOCATION permission has been granted. If not, request it. When it is, initPosition()
    //itself gets executed again, so don't add any other tasks after permission check.
    public void initPosition() {
        try {
            if (ActivityCompat.checkSelfPermission(this, mPermission)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{mPermission}, LOCATION_PERMISSION_REQUEST);
                return; //wait for the permission result before creating the pin
            }
        /* add a marker to the map and store it, then update it later when the position service provides a location
         */
            pin = mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(0, 0))
                    .title("My Location")
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_CYAN)));

        } catch(Exception e) {
            if(logging) {
                Log.d("console", "could not initPosition", e);
            }
        }
    }

    //updates the 'My Location' position
    public void updatePosition() {
        try {
            if (gps.canGetLocation()) {
                
                double newLat = gps.getNewLat();
                double newLng = gps.getNewLng();

                // The pin moves only when the reported position has changed.
                if((myLat != newLat)||(myLng != newLng)) {
                    myLat = newLat;
                    myLng = newLng;
                    pin.setPosition(new LatLng(myLat, myLng));
                }
            }
        } catch(Exception e) {
            if(logging) {
                Log.d("console", "could not updatePosition", e);
            }
        }
    }

    /**
     * Sends the target rate and switch state to the ECU as a form POST and applies the reply. It
     * runs every cycle, and also on each spread button press and map click.
     */
    void updateEcu() {
        try {
            OkHttpClient client = new OkHttpClient();

            // targetRate is liveCtrlVal from the latest getCtrlValue. It is 0 outside every zone
            // and inside a hole.
            String liveValue = Double.toString(liveCtrlVal);
            String mPressed = "0";
            if(masterPressed)
                mPressed = "1";

            String iOn = "0";
            if(implementOn == true)
                iOn = "1";
            final boolean sentOn = implementOn;

            FormBody formBody = new FormBody.Builder()
                    .add("command", "refreshData")
                    .add("masterPressed", mPressed)
                    .add("implementOn", iOn)
                    .add("targetRate", liveValue)
                    .build();

            Request request = new Request.Builder()
                    .header("Authorization", "Basic")
                    .url(getSharedPreferences("prefs", MODE_PRIVATE).getString("ecuUrl", "http://192.168.50.50"))
                    .post(formBody)
                    .build();
            // Cleared after the request is built, so a press goes out in exactly one request, even
            // if that request fails.
            masterPressed = false;

            // OkHttp runs these callbacks on a background thread, which is why every view change
            // goes through runOnUiThread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Cancel the post on failure.
                    call.cancel();
                    // UI changes have to run on the UI thread.
                    if(comsOnline) { //only update UI when it's necessary
                        // The icon changes only on a transition, not on every failure.
                        comsOnline = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ImageView)findViewById(R.id.imageView6)).setImageResource(R.drawable.resized_cross);
                            }
                        });
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Any HTTP response marks communication as online, whatever its status code.
                    // Only a failed call marks it offline.
                    if(!comsOnline) { //only update UI when it's necessary
                        comsOnline = true;
                        // UI changes have to run on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ImageView) findViewById(R.id.imageView6)).setImageResource(R.drawable.resized_tick);
                            }
                        });
                    }

                    if(response.body() != null) {
                        // The body can be read only once, so the same string is passed to both
                        // parsers.
                        String jsonData = response.body().string();
                        showReadings(jsonData, sentOn);
                        showAlerts(jsonData);
                    }
                }
            });

        }catch(Exception e) {
            if(logging) {
                Log.d("console", "could not updateEcu", e);
            }
        }
    }

    /**
     * Runs on the callback thread. Fields are set here directly, while views are touched only
     * inside runOnUiThread.
     */
    void showReadings(String jsonData, boolean sentOn) {
        try {
            //pull data from received message as String, convert to object and update local variables
            JSONObject jsonSetup = new JSONObject(jsonData);
            if(jsonSetup.has("implementOn")) {
                ecuImplementOn = jsonSetup.getBoolean("implementOn");
                // The ECU's implementOn overrides the local toggle, and the UI is brought into
                // line with it. That includes the home button, which leaves only while the
                // implement is off. A reply to a request sent before the last press of the spread
                // button does not undo that press.
                if(implementOn != ecuImplementOn && implementOn == sentOn) {
                    implementOn = ecuImplementOn;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final Button homeBtn = findViewById(R.id.button);
                            if(implementOn) {
                                ((ImageView) findViewById(R.id.imageView24)).setImageResource(R.drawable.resized_tick);
                                homeBtn.setAlpha(.2f);
                            }else{
                                ((ImageView) findViewById(R.id.imageView24)).setImageResource(R.drawable.resized_cross);
                                homeBtn.setAlpha(1f);
                            }
                        }
                    });
                }
            }
            // A key missing from the reply keeps the previous reading.
            if(jsonSetup.has("actualRate"))
                ecuActualRate = jsonSetup.getInt("actualRate");
            if(jsonSetup.has("displayWeight"))
                ecuHopperKg = jsonSetup.getInt("displayWeight");
            if(jsonSetup.has("spinnerRpm"))
                ecuSpinnerRpm = jsonSetup.getInt("spinnerRpm");
            if(jsonSetup.has("hectareCounter"))
                ecuHectares = jsonSetup.getDouble("hectareCounter");

            //write in UI the ECU stats
            runOnUiThread(new Runnable() {
                @Override
                public void run() { //write the received values as text in the UI
                    ((TextView) findViewById(R.id.textView22)).setText(Integer.toString(ecuActualRate));
                    ((TextView) findViewById(R.id.textView23)).setText(Integer.toString(ecuSpinnerRpm));
                    // A weight below -90000 is shown as "Calibrate" instead of a number.
                    if(ecuHopperKg < -90000)
                        ((TextView) findViewById(R.id.textView20)).setText("Calibrate");
                    else
                        ((TextView) findViewById(R.id.textView20)).setText(Integer.toString(ecuHopperKg));
                    // Below 0.1 hectares the label shows "0". Otherwise it shows one decimal using
                    // Locale.US, so the separator is always a dot; for example, 12.34 shows
                    // "12.3".
                    if(ecuHectares < .1)
                        ((TextView) findViewById(R.id.textView21)).setText("0");
                    else
                        ((TextView) findViewById(R.id.textView21)).setText(String.format(Locale.US, "%.1f", ecuHectares));
                }
            });

        }catch(Exception e) {
            if(logging) {
                Log.d("console", "could not showReadings");
            }
        }
    }

    /**
     * Collects the alert flags and shows or hides the alert icon and message to match them.
     */
    void showAlerts(String jsonData) {
        try {
            JSONObject jsonSetup = new JSONObject(jsonData);
            // An alert whose key is absent keeps its last value, so it clears only when the ECU
            // sends false.
            if(jsonSetup.has("alert1"))
                alert1 = jsonSetup.getBoolean("alert1");
            if(jsonSetup.has("alert2"))
                alert2 = jsonSetup.getBoolean("alert2");
            if(jsonSetup.has("alert3"))
                alert3 = jsonSetup.getBoolean("alert3");
            if(jsonSetup.has("alert4"))
                alert4 = jsonSetup.getBoolean("alert4");
            if(jsonSetup.has("alert5"))
                alert5 = jsonSetup.getBoolean("alert5");
            if(jsonSetup.has("alert6"))
                alert6 = jsonSetup.getBoolean("alert6");
            if(jsonSetup.has("alert7"))
                alert7 = jsonSetup.getBoolean("alert7");

            if(alert1 || alert2 || alert3 || alert4 || alert5 || alert6 || alert7) {
                // The message is rebuilt each reply. The field is read later, when the UI runnable
                // runs.
                alertString = "";
                if (alert1)
                    alertString = alertString + "\n Spinner speed is low \n";
                if (alert2)
                    alertString = alertString + "\n Belt is turning, master switch is off \n";
                if (alert3)
                    alertString = alertString + "\n Output rate not matching the target rate \n";
                if (alert4)
                    alertString = alertString + "\n Target door height is too high \n";
                if (alert5)
                    alertString = alertString + "\n Target door height is too low \n";
                if (alert6)
                    alertString = alertString + "\n Door height problem \n";
                if (alert7)
                    alertString = alertString + "\n Belt slip detected \n";

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() { //triggers the alert icon and writes the messages according to received alert data
                        findViewById(R.id.imageView7).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.textView11)).setText(alertString);
                    }
                });

            } else {
                // The message is hidden along with the icon, so a cleared alert leaves nothing on
                // screen.
                if (findViewById(R.id.imageView7).getVisibility() == View.VISIBLE) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() { //hides the alert icon
                            findViewById(R.id.imageView7).setVisibility(View.INVISIBLE);
                            findViewById(R.id.textView11).setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }

        }catch(Exception e) {
            if(logging) {
                Log.d("console", "could not showAlerts");
            }
        }
    }

    //auxiliary class that stores each polygon with both the Lat and Lng values of edge points, its largest extent, and its limits
    class poly {
        /**
         * latValues and lngValues are parallel lists: index i in both is the same point, in ring
         * order.
         */
        double maxSize; //in degrees. Largest value of the 2 maximum differences between extracted values from both latitude and longitude
        double minLat, maxLat, minLng, maxLng; //the minimum and maximum latitude, longitude
        List<Double> latValues, lngValues; //list of all edge points of the polygon

        public poly(double maxSize, double minLat, double maxLat, double minLng, double maxLng, List<Double> latValues, List<Double> lngValues) {
            this.maxSize = maxSize;
            this.minLat = minLat;
            this.maxLat = maxLat;
            this.minLng = minLng;
            this.maxLng = maxLng;
            this.latValues = latValues;
            this.lngValues = lngValues;
        }

        public double getMaxSize() {
            return maxSize;
        }
        public double getMinLat() {
            return minLat;
        }
        public double getMaxLat() {
            return maxLat;
        }
        public double getMinLng() {
            return minLng;
        }
        public double getMaxLng() {
            return maxLng;
        }

        public List<Double> getLatValues() {
            return latValues;
        }
        public List<Double> getLngValues() {
            return lngValues;
        }
    }

    //auxiliary class that stores the Control Value assigned to this polygon, the perimeter object, the number of holes, and the hole objects
    class zone {
        /**
         * When built by addZoneToList, totalHoles equals the size of holes, and readers walk holes
         * by that count.
         */
        double ctrlVal;
        poly perimeter;
        int totalHoles;
        List<poly> holes;

        public zone(double ctrlVal, poly perimeter, int totalHoles, List<poly> holes) {
            this.ctrlVal = ctrlVal;
            this.perimeter = perimeter;
            this.totalHoles = totalHoles;
            this.holes = holes;
        }

        public double getCtrlVal() {
            return ctrlVal;
        }
        public poly getPerimeter() {
            return perimeter;
        }
        public int getTotalHoles() {
            return totalHoles;
        }
        public List<poly> getHoles() {
            return holes;
        }
    }

}
