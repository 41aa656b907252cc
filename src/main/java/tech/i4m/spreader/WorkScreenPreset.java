/*
 * Runs the spreader's work screen: a satellite map with a position pin, a spread on/off toggle, a
 * selector that steps through up to three stored target rates, and a once-per-second exchange with
 * the ECU over HTTP. onCreate wires the buttons and asks for the map; onMapReady prepares the map,
 * pin and preset and starts cycleProcess. Each cycle moves the pin from GPS and posts the flags
 * and target rate to the ECU. The reply arrives on an OkHttp background thread, where showReadings
 * and showAlerts parse the same JSON and post their view changes through runOnUiThread. The spread
 * button and the ECU reply both write implementOn, while masterPressed and targetValue carry
 * button and preset input into the next request.
 */
package tech.i4m.spreader;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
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
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class WorkScreenPreset extends FragmentActivity implements OnMapReadyCallback {
    /**
     * Null until onMapReady; every method that uses it runs only after that callback.
     */
    private GoogleMap mMap;
    String mPermission = android.Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * Request code that onRequestPermissionsResult matches to retry initPosition.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 1;
    /**
     * Added only once location permission is granted; until then pin.setPosition in updatePosition
     * throws, the catch there logs it, and the pin is not drawn.
     */
    Marker pin;
    /**
     * pageOpen belongs to each instance, so the polling of a closed screen stops even when a new
     * one has opened. The other flags are static, so every instance of this screen shares them.
     * onCreate resets them.
     */
    private boolean pageOpen;
    /**
     * Outcome of the last ECU request, so the link icon is swapped only when the state changes,
     * not on every poll.
     */
    private static boolean comsOnline;
    /**
     * One-shot flag: set by the spread button, sent as "1" in the next request, and cleared by
     * updateEcu as soon as that request is built.
     */
    private static boolean masterPressed;
    /**
     * Local spreading state, sent with every poll; an ECU reply can override it, and while it is
     * true the home button does nothing.
     */
    private static boolean implementOn;
    /**
     * Last drawn position. Starting at 0,0 puts the first real fix far from it in most places, so
     * the camera jumps to that fix.
     */
    double myLat = 0, myLng = 0;
    /**
     * Rate from the selected preset, sent as targetRate; stays 0 until a non-empty preset is
     * loaded.
     */
    float targetValue = 0;
    GPSTracker gps;
    /**
     * Every Log.d call in this screen is guarded by this flag.
     */
    private static boolean logging;
    /**
     * Last values the ECU reported; a reply without a key leaves the earlier value in place.
     */
    boolean ecuImplementOn = false;
    int ecuSpinnerRpm = 0;
    int ecuHopperKg=0;
    int ecuActualRate = 0;
    double ecuHectares = 0;
    /**
     * Each alert is sticky until a reply carries that key again.
     */
    boolean alert1 = false;
    boolean alert2 = false;
    boolean alert3 = false;
    boolean alert4 = false;
    boolean alert5 = false;
    boolean alert6 = false;
    boolean alert7 = false;

    /**
     * Rebuilt on the OkHttp thread and read by the runnable that showAlerts posts to the UI
     * thread.
     */
    private String alertString = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_screen_preset);

        pageOpen = true;
        comsOnline = false;
        masterPressed = false;
        implementOn = false;
        // Stopped again on each exit path: home button, back press and onStop.
        gps = new GPSTracker(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Home button
        final Button homeBtn = findViewById(R.id.button);
        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving is blocked while spreading is on; the 0.2 alpha set by the spread button
                // shows this state.
                if (!implementOn){
                    pageOpen = false;
                    gps.stopUsingGPS();
                    finish();
                }
            }
        });

        // Spread button
        ConstraintLayout spreadBtn = findViewById(R.id.spreadBtn);
        spreadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both flags change before updateEcu reads them, so the press reaches the ECU at
                // once instead of up to a second later.
                masterPressed = true;
                implementOn = !implementOn;
                updateEcu();
                if (implementOn){
                    ((ImageView)findViewById(R.id.imageView24)).setImageResource(R.drawable.resized_tick);
                    homeBtn.setAlpha(0.2f);
                }
                else {
                    ((ImageView)findViewById(R.id.imageView24)).setImageResource(R.drawable.resized_cross);
                    homeBtn.setAlpha(1f);
                }
            }
        });

        // Messages panel
        final TextView alertMsg = findViewById(R.id.textView11);
        alertMsg.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Tapping the message text hides it; the icon below toggles it back.
                alertMsg.setVisibility(View.INVISIBLE);
            }
        });
        ImageView messagesShow = findViewById(R.id.imageView7);
        messagesShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (alertMsg.getVisibility() == View.INVISIBLE) {
                    alertMsg.setVisibility(View.VISIBLE);
                }
                else {
                    alertMsg.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Preset button
        ConstraintLayout presetBtn = findViewById(R.id.presetBtn);
        presetBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                nextPreset();
            }
        });


        // The map loads asynchronously, and onMapReady is where polling begins.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onBackPressed() {
        // Unlike the home button, this exits whether or not spreading is on.
        pageOpen = false;
        gps.stopUsingGPS();
        finish();
    }

    @Override
    public void onStop() {
        // The screen finishes whenever it leaves the foreground, so coming back builds a new
        // instance through onCreate.
        super.onStop();
        pageOpen = false;
        gps.stopUsingGPS();
        finish();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        initMap();
        initPosition();
        initPreset();
        // Starts after the map exists, because updatePosition moves the pin and camera.
        cycleProcess();
    }

    /**
     * Each call polls once and posts the next call after 1000 ms on the main thread's Handler.
     * Once pageOpen is false, the runnable already posted fires one more time and stops. Requests
     * are not awaited, so a slow ECU can have several in flight.
     */
    public void cycleProcess(){
        updatePosition();
        updateEcu();

        Handler handler = new Handler();
        Runnable runThisAfterDelay = new Runnable() {
            @Override
            public void run() {
                if (pageOpen)
                    cycleProcess();
            }
        };
        handler.postDelayed(runThisAfterDelay, 1000);
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST:
                // An empty result array counts as refusal, and the pin is then never added.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    // Permission is now held, so this call takes the else branch and adds the pin.
                    initPosition();
                } else {
                    if (logging) Log.d("console", "permission not granted");
                }
                return;
        }
    }

    public void initMap (){
        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
    }

    public void initPosition (){
        try{
            if (ActivityCompat.checkSelfPermission(this, mPermission)
                    != PackageManager.PERMISSION_GRANTED) {
                // The request is asynchronous; the pin is added later from
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{mPermission},
                        LOCATION_PERMISSION_REQUEST);
            }
            else {
                // Placeholder position; the first updatePosition with a fix moves the pin.
                LatLng initPos = new LatLng(0,0);
                pin = mMap.addMarker(new MarkerOptions()
                        .position(initPos)
                        .title("My Location")
                        .icon(BitmapDescriptorFactory
                                .defaultMarker(BitmapDescriptorFactory.HUE_CYAN)));
            }
        }
        catch (Exception e){
            if (logging) Log.d("console", "could not initPosition", e);
        }
    }

    public void updatePosition(){
        try{
            if (gps.canGetLocation()) {
                double lat = gps.getNewLat(), lng = gps.getNewLng();
                // Skips redrawing when the fix has not changed since the last poll.
                if ((myLat!=lat)||(myLng!=lng)) {
                    LatLng pos = new LatLng(lat, lng);
                    pin.setPosition(pos);
                    float[] results = new float[1];
                    Location.distanceBetween(lat, lng, myLat, myLng, results);
                    // The camera recentres, at zoom 16, only on a jump of more than 2000 m, such
                    // as the first fix after 0,0. Normal driving moves the pin but leaves the
                    // camera where the operator put it.
                    if (results[0] > 2000) {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(lat, lng), 16.0f));
                    }
                    // Stored after the distance check, because the check measures from the
                    // previous position.
                    myLat = lat;
                    myLng = lng;
                }
            }
        }
        catch (Exception e){
            if (logging) Log.d("console", "could not updatePosition", e);
        }
    }

    public void initPreset(){
        try {
            SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
            // Three slots, where an empty string means the slot is unset.
            String[] preset = {prefs.getString("preset0", ""),
                    prefs.getString("preset1", ""), prefs.getString("preset2", "")};
            // Written by nextPreset; a value outside 0 to 2 would throw, and the catch below logs
            // it.
            int pointer = prefs.getInt("presetPointer", 0);
            // An empty slot leaves targetValue and the label unchanged; a non-numeric slot fails
            // parseFloat and is caught.
            if (preset[pointer].length()>0) {
                targetValue = Float.parseFloat(preset[pointer]);
                ((TextView) findViewById(R.id.textView8)).setText(preset[pointer]);
            }
        }
        catch(Exception e){
            if (logging) Log.d("console", "could not initPreset", e);
        }
    }

    public void nextPreset() {
        try {
            SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
            String[] preset =
                    {prefs.getString("preset0", ""),
                            prefs.getString("preset1", ""),
                            prefs.getString("preset2", "")};
            int pointer = prefs.getInt("presetPointer", 0);

            // Moves to the next non-empty slot in the order 0, 1, 2, 0. For example, pointer 1
            // with preset2 empty and preset0 "150" gives pointer 0 and target 150.0. If every
            // other slot is empty, the pointer stays where it is.
            if (pointer == 0) {
                if (preset[1].length()>0) pointer=1;
                else if (preset[2].length()>0) pointer=2;
            }
            else if (pointer == 1) {
                if (preset[2].length()>0) pointer=2;
                else if (preset[0].length()>0) pointer=0;
            }
            else if (pointer == 2) {
                if (preset[0].length()>0) pointer=0;
                else if (preset[1].length()>0) pointer=1;
            }

            // Only when all three slots are empty does this skip, leaving the previous target in
            // use.
            if (preset[pointer].length()>0) {
                targetValue = Float.parseFloat(preset[pointer]);
                ((TextView) findViewById(R.id.textView8)).setText(preset[pointer]);
            }

            // Saved even when unchanged, so initPreset restores the same slot next time the screen
            // opens.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("presetPointer", pointer);
            editor.apply();
        }
        catch (Exception e){
            if (logging) Log.d("console", "could not handle nextPreset", e);
        }
    }

    void updateEcu() {
        try {
            // A new client is built on every call, once per second from cycleProcess and once per
            // button press.
            final OkHttpClient client = new OkHttpClient();
            // Float.toString sends a preset of "120" as "120.0", and "0.0" before any preset has
            // loaded.
            String target = Float.toString(targetValue);
            String master = "0";
            if (masterPressed) master = "1";
            String working = "0";
            if (implementOn) working = "1";
            // Snapshot taken at send time, which showReadings compares against to detect a press
            // made while the request was in flight.
            final boolean sentOn = implementOn;

            RequestBody body = new FormBody.Builder()
                    .add("command", "refreshData")
                    .add("masterPressed", master)
                    .add("implementOn", working)
                    .add("targetRate", target)
                    .build();

            Request request = new Request.Builder()
                    .header("Authorization", "Basic")
                    .url(getSharedPreferences("prefs", MODE_PRIVATE).getString("ecuUrl", "http://192.168.50.50"))
                    .post(body)
                    .build();

            // Cleared before the reply arrives, so a press is reported in exactly one request,
            // whether that request succeeds or fails.
            masterPressed = false;

            client.newCall(request).enqueue(new Callback() {
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                    // The icon is touched only on a change from online to offline.
                    if (comsOnline) {
                        comsOnline = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ImageView) findViewById(R.id.imageView6)).setImageResource(R.drawable.resized_cross);
                            }
                        });
                    }
                }

                public void onResponse(Call call, Response response) throws IOException {
                    // Any HTTP response, including an error status, marks the link online, since
                    // OkHttp calls onResponse for every status.
                    if (!comsOnline){
                        comsOnline = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ImageView)findViewById(R.id.imageView6)).setImageResource(R.drawable.resized_tick);
                            }
                        });
                    }
                    if (response.body() != null) {
                        // The body can be read only once, so the single string is passed to both
                        // parsers.
                        String resBody = response.body().string();
                        showReadings(resBody, sentOn);
                        showAlerts(resBody);
                    }
                }
            });
        }
        catch (Exception e){
            if (logging) Log.d("console", "could not updateEcu", e);
        }
    }

    /**
     * Runs on the OkHttp callback thread; fields are set here and read later inside the posted UI
     * runnable.
     */
    void showReadings(String resBody, boolean sentOn) {
        try {
            JSONObject jsonData = new JSONObject(resBody);

            if (jsonData.has("implementOn")) {
                ecuImplementOn = jsonData.getBoolean("implementOn");
                // The state the ECU reports overrides the local toggle, and the icon and home
                // button are updated to match it. A reply to a request sent before the last press
                // of the spread button does not undo that press.
                if (implementOn != ecuImplementOn && implementOn == sentOn) {
                    // For example, the request went out with implementOn false, the operator then
                    // pressed spread so implementOn is true, and the reply says false. sentOn
                    // differs from implementOn, so the press stands.
                    implementOn = ecuImplementOn;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Button button = findViewById(R.id.button);
                            if (implementOn) {
                                ((ImageView)findViewById(R.id.imageView24)).setImageResource(R.drawable.resized_tick);
                                button.setAlpha(0.2f);
                            } else {
                                ((ImageView)findViewById(R.id.imageView24)).setImageResource(R.drawable.resized_cross);
                                button.setAlpha(1f);
                            }
                        }
                    });
                }
            }

            // A key whose value is not a number throws; the catch then skips the UI update below
            // for this reply.
            if (jsonData.has("actualRate"))
                ecuActualRate = jsonData.getInt("actualRate");

            if (jsonData.has("displayWeight"))
                ecuHopperKg=jsonData.getInt("displayWeight");

            if (jsonData.has("spinnerRpm"))
                ecuSpinnerRpm = jsonData.getInt("spinnerRpm");

            if (jsonData.has("hectareCounter"))
                ecuHectares = jsonData.getDouble("hectareCounter");

            runOnUiThread(new Runnable() {
                public void run() {
                    ((TextView)findViewById(R.id.textView22)).setText(Integer.toString(ecuActualRate));
                    ((TextView)findViewById(R.id.textView23)).setText(Integer.toString(ecuSpinnerRpm));
                    // A weight below -90000 is shown as "Calibrate" instead of a number.
                    if (ecuHopperKg < -90000) {
                        ((TextView)findViewById(R.id.textView20)).setText("Calibrate");
                    }
                    else {
                        ((TextView)findViewById(R.id.textView20)).setText(Integer.toString(ecuHopperKg));
                    }
                    // Anything under 0.1 is shown as "0"; otherwise one decimal with a US locale,
                    // so 12.345 is shown as "12.3" with a dot on any device.
                    if (ecuHectares < 0.1) {
                        ((TextView)findViewById(R.id.textView21)).setText("0");
                    }
                    else {
                        ((TextView)findViewById(R.id.textView21)).setText(String.format(Locale.US, "%.1f", ecuHectares));
                    }
                }
            });
        }
        catch (Exception e){
            // On a parse failure the screen keeps showing the previous readings.
            if (logging) Log.d("console", "could not showReadings");
        }
    }

    void showAlerts(String resBody) {
        try {
            JSONObject jsonData = new JSONObject(resBody);

            if (jsonData.has("alert1"))
                alert1 = jsonData.getBoolean("alert1");
            if (jsonData.has("alert2"))
                alert2 = jsonData.getBoolean("alert2");
            if (jsonData.has("alert3"))
                alert3 = jsonData.getBoolean("alert3");
            if (jsonData.has("alert4"))
                alert4 = jsonData.getBoolean("alert4");
            if (jsonData.has("alert5"))
                alert5 = jsonData.getBoolean("alert5");
            if (jsonData.has("alert6"))
                alert6 = jsonData.getBoolean("alert6");
            if (jsonData.has("alert7"))
                alert7 = jsonData.getBoolean("alert7");

            // The alert flags are sticky, so an alert shows until a reply sets its key to false.
            if (alert1 || alert2 || alert3 || alert4 || alert5 || alert6 || alert7){
                // Built again from empty on each reply, so cleared alerts drop out of the text.
                alertString = "";
                if (alert1) alertString = alertString + "\n Spinner speed is low \n";
                if (alert2) alertString = alertString + "\n Belt is turning, master switch is off \n";
                if (alert3) alertString = alertString + "\n Output rate not matching the target rate \n";
                if (alert4) alertString = alertString + "\n Target door height is too high \n";
                if (alert5) alertString = alertString + "\n Target door height is too low \n";
                if (alert6) alertString = alertString + "\n Door height problem \n";
                if (alert7) alertString = alertString + "\n Belt slip detected \n";

                runOnUiThread(new Runnable() {
                    public void run() {
                        // Shows the icon and updates the text but not the panel; the panel appears
                        // only when the operator taps the icon.
                        findViewById(R.id.imageView7).setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.textView11)).setText(alertString);
                    }
                });
            }
            else {
                // With no alert left, hides the icon and the panel; nothing is posted when the
                // icon is already hidden.
                if (findViewById(R.id.imageView7).getVisibility() == View.VISIBLE) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            findViewById(R.id.imageView7).setVisibility(View.INVISIBLE);
                            findViewById(R.id.textView11).setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
        }
        catch (Exception e){
            if (logging) Log.d("console", "could not showAlerts");
        }
    }
}
