/*
 * Tests the maps screen that the chooser's maps button opens. It covers saving, showing and
 * clearing login details, downloading the map list from the maps server, choosing a map into the
 * activeMap file, and the message that each failed download puts in the list. Downloads and file
 * reads finish on other threads, so every list check goes through waitForRows.
 */
package tech.i4m.spreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class MapsTest extends AppTest {

    /**
     * Opens the login screen with the maps screen's second button, fills in the user and password,
     * and saves with the login screen's first button, which must close that screen.
     */
    static Activity saveUser(Activity maps, String user, String pass) throws Exception {
        click(maps, R.id.button2);
        Activity login = next(maps);
        ((EditText) login.findViewById(R.id.editText)).setText(user);
        ((EditText) login.findViewById(R.id.editText2)).setText(pass);
        click(login, R.id.button);
        assertTrue(login.isFinishing());
        return login;
    }

    /**
     * Copies the list adapter's items as strings, so the rows can be compared with equals against
     * the expected lines.
     */
    static List<String> rows(Activity maps) {
        ListAdapter adapter = ((ListView) maps.findViewById(R.id.MapsListView)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) rows.add((String) adapter.getItem(i));
        return rows;
    }

    static void waitForRows(Activity maps, String... expected) throws Exception {
        waitFor(String.join(", ", expected), () -> rows(maps).equals(List.of(expected)));
    }

    /**
     * Reads the activeMap file from app storage, or returns the empty string while the file does
     * not exist yet.
     */
    static String activeMap() throws Exception {
        File file = app().getFileStreamPath("activeMap");
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void userDetailsAreSavedShownAndRemoved() throws Exception {
        Activity maps = chooseMode(R.id.button2);
        saveUser(maps, "farmer", "spread123");

        click(maps, R.id.button2);
        Activity login = next(maps);
        assertEquals("farmer", text(login, R.id.editText));
        assertEquals("spread123", text(login, R.id.editText2));
        click(login, R.id.button2);

        click(maps, R.id.button2);
        login = next(maps);
        assertEquals("", text(login, R.id.editText));
        assertEquals("", text(login, R.id.editText2));
    }

    @Test
    public void downloadListsSavesAndActivatesMaps() throws Exception {
        Activity screen = chooseMode(R.id.button2);
        // Before any login or download, the list holds a single hint row.
        waitForRows(screen, "No maps found, please login then download");
        saveUser(screen, "farmer", "spread123");

        // Each row joins the holding, field, layer and attribute, with eight spaces between each
        // part.
        String north = "Home Farm        North Field        Nitrogen        RATE";
        String south = "Home Farm        South Field        Potash        RATE";
        click(screen, R.id.button3);
        waitForRows(screen, north, south);

        // A freshly opened maps screen lists the same two maps, so the download outlives the
        // screen that made it. Clicking row 0 stores the north field's GeoJSON as the active map.
        // Both sides are parsed before comparing, so differences in spacing do not matter.
        Activity reopened = chooseMode(R.id.button2);
        waitForRows(reopened, north, south);
        ((ListView) reopened.findViewById(R.id.MapsListView)).performItemClick(null, 0, 0);
        String expected = new JSONObject(new String(Files.readAllBytes(
                Paths.get("stubs/maps-server/north-field.geojson")), StandardCharsets.UTF_8)).toString();
        waitFor("the active map", () -> activeMap().startsWith("{") && new JSONObject(activeMap()).toString().equals(expected));
    }

    @Test
    public void mapsReadInTheBackgroundReachTheListOnTheMainThread() throws Exception {
        String map = "{\"holdingName\":\"Home Farm\",\"mdField\":\"F\",\"mdLayer\":\"L\",\"mdAttributes\":\"A\"}";
        writeFile("mapsfile", "[" + map + "," + map + "]");
        // Holds AsyncTask background work until runAll is called, so the test decides when the
        // saved mapsfile is read relative to the main looper.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        Activity screen = chooseMode(R.id.button2);
        // Running the background work on its own leaves only the placeholder row, because the list
        // changes only once the main looper handles what was posted. A second round of background
        // work plus idling then shows both saved maps.
        background.runAll();
        assertEquals("the file is read, but only the main thread changes the list",
                List.of("Looking for Maps..."), rows(screen));
        idle();
        background.runAll();
        idle();
        String row = "Home Farm        F        L        A";
        assertEquals(List.of(row, row), rows(screen));
    }

    @Test
    public void downloadErrorsEachShowTheirMessage() throws Exception {
        Activity screen = chooseMode(R.id.button2);
        click(screen, R.id.button3);
        waitForRows(screen, "Please enter User details");

        // A wrong password gets an empty download, which produces the three rows below.
        saveUser(screen, "farmer", "wrong");
        click(screen, R.id.button3);
        waitForRows(screen, "The download is empty",
                "        \u2022 Please check your user details",
                "        \u2022 Also check your maps online");

        // With the maps server stopped, a download gets no reply, and the list shows the
        // connection message.
        maps.stop(0);
        click(screen, R.id.button3);
        waitForRows(screen, "No reply, please check your internet connection");
    }
}
