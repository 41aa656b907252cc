/*
 * Base class for the app's Robolectric tests. Before each test it starts an ECU server and a maps
 * server on free local ports, and writes their addresses into the "prefs" store under ecuUrl and
 * mapsUrl; after the test it stops both servers. Tests drive the app through the real launcher
 * intent, clicks and the paused main looper, and use next to move from screen to screen. waitFor
 * bridges the replies that arrive on background threads.
 */
package tech.i4m.spreader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.EcuStandIn;
import stubs.MapsServerStandIn;

/** Runs the app from its launcher, with the settings pointing at the stand-ins on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    HttpServer ecu;
    HttpServer maps;

    /**
     * Port 0 lets the system choose a free port, and url reads the real port back from the bound
     * address. commit writes synchronously, so the addresses are stored before any screen reads
     * them.
     */
    @Before
    public void startStandIns() throws IOException {
        startEcu(300, false);
        maps = MapsServerStandIn.start(0, Paths.get("stubs/maps-server"));
        prefs().edit().putString("mapsUrl", url(maps)).commit();
    }

    @After
    public void stopStandIns() {
        ecu.stop(0);
        maps.stop(0);
    }

    /**
     * Stops any running ECU server and starts a new one on a fresh port, then points ecuUrl at it.
     * A test can call this in the middle of a run to switch to a different maxRate or to an
     * uncalibrated controller.
     */
    void startEcu(int maxRate, boolean uncalibrated) throws IOException {
        if (ecu != null) ecu.stop(0);
        ecu = EcuStandIn.start(0, maxRate, uncalibrated);
        prefs().edit().putString("ecuUrl", url(ecu)).commit();
    }

    static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Fetches the ECU server's root page as UTF-8 text. Tests search this text for lines the
     * server shows, such as "Target rate: 120.0".
     */
    String ecuPage() throws IOException {
        try (InputStream in = new URL(url(ecu)).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    static void writeFile(String name, String data) throws IOException {
        try (OutputStream out = app().openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The activity that the manifest names as the launcher, started as Android starts it. */
    static Activity start() throws Exception {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return launch(intent);
    }

    /** The screen that the last click on from asked for. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no screen was started", intent != null);
        return (T) launch(intent);
    }

    /** Choose mode from the launcher: button2 for maps, button3 for presets. */
    static Activity chooseMode(int button) throws Exception {
        Activity home = start();
        click(home, R.id.button2);
        Activity choose = next(home);
        click(choose, button);
        return next(choose);
    }

    /**
     * Loads the activity class named in the intent's component and runs it through create, start
     * and resume with that same intent. It then drains the main looper, so any work posted during
     * setup has run before the test looks at the screen.
     */
    static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * The click runs on the calling thread. Idling afterwards runs any runnable the click posted
     * before the test checks the result.
     */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One cycle of the work screens. */
    static void nextSecond() {
        // Moves the paused main looper's clock forward by one second and runs every delayed
        // message that falls due within that second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Waits for what background threads (OkHttp, AsyncTask) hand to the main thread. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Checks the condition every 20 ms for up to 10 seconds, idling the main looper between
        // tries so that results posted from other threads get handled. A condition that throws
        // counts as false, so half-written data only delays the wait and does not fail the test.
        long end = System.currentTimeMillis() + 10000;
        while (!holds(condition)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        // Sets both the wall-clock time and the elapsed-realtime stamp, so the fix carries a
        // current timestamp in both clocks.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** A GPS fix, then one cycle of the work screens. */
    static void deliver(Location location) {
        // The shadow LocationManager passes the fix to its registered listeners, for example
        // GPSTracker once it holds the permission. Idling runs whatever the delivery posted, and
        // the extra second gives the work screen one cycle to use the new position.
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        idle();
        nextSecond();
    }

    // A file or page that is still being written may throw while it is read.
    static boolean holds(Callable<Boolean> condition) {
        try {
            return condition.call();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * getMapAsync reports the map through a callback, so the map is captured in a one-element
     * array. Idling lets the callback run; if it has not run, the method returns null.
     */
    static GoogleMap map(FragmentActivity activity) {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(googleMap -> map[0] = googleMap);
        idle();
        return map[0];
    }
}
