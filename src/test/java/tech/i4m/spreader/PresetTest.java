/*
 * Tests preset mode. It covers the three presets saved through PresetScreen into the "prefs"
 * store, and the preset work screen showing the selected preset and sending it to the ECU. It also
 * covers the preset button stepping through the non-empty slots, with the selected slot kept under
 * presetPointer, and the map pin and camera following GPS fixes.
 */
package tech.i4m.spreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

public class PresetTest extends AppTest {

    /**
     * Reaches PresetScreen through the chooser's presets button, which also sets usingPresets, so
     * a later call to workScreen opens WorkScreenPreset. Exactly three values are expected, and an
     * empty string leaves that slot unset.
     */
    static void enterPresets(String... presets) throws Exception {
        Activity screen = chooseMode(R.id.button3);
        int[] fields = {R.id.editText, R.id.editText2, R.id.editText3};
        for (int i = 0; i < 3; i++) ((EditText) screen.findViewById(fields[i])).setText(presets[i]);
        click(screen, R.id.button);
        assertTrue(screen.isFinishing());
    }

    /**
     * Uses the home screen's first button, which opens the work screen chosen by usingPresets.
     */
    static WorkScreenPreset workScreen() throws Exception {
        Activity home = start();
        click(home, R.id.button);
        return next(home);
    }

    @Test
    public void presetsAreStoredAndShownAgain() throws Exception {
        enterPresets("120", "", "95.5");
        assertEquals("120", prefs().getString("preset0", null));
        assertEquals("", prefs().getString("preset1", null));
        assertEquals("95.5", prefs().getString("preset2", null));

        Activity again = chooseMode(R.id.button3);
        assertEquals("120", text(again, R.id.editText));
        assertEquals("", text(again, R.id.editText2));
        assertEquals("95.5", text(again, R.id.editText3));
    }

    @Test
    public void workScreenShowsSendsAndStepsPresetsAndFollowsGps() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        enterPresets("120", "", "95.5");
        WorkScreenPreset work = workScreen();
        assertEquals("120", text(work, R.id.textView8));
        waitFor("the target sent", () -> ecuPage().contains("Target rate: 120.0"));

        // Slot 1 is empty, so the button moves from 120 straight to 95.5, and the next press wraps
        // back to 120.
        click(work, R.id.presetBtn);
        assertEquals("95.5", text(work, R.id.textView8));
        nextSecond();
        waitFor("the next target sent", () -> ecuPage().contains("Target rate: 95.5"));
        click(work, R.id.presetBtn);
        assertEquals("120", text(work, R.id.textView8));

        // GPS is granted at the start of the test, so the tracker is already listening when the
        // fixes are delivered.
        GoogleMap map = map(work);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        // The first fix places the pin and centres the camera on it. A move of 0.001 degrees moves
        // only the pin, while a move of 0.1 degrees moves the camera as well.
        deliver(fix(52.0, -1.5));
        LatLng pin = map.getMarkers().get(0).getPosition();
        assertEquals(52.0, pin.latitude, 1e-9);
        assertEquals(-1.5, pin.longitude, 1e-9);
        assertEquals(52.0, map.getLastCameraUpdate().target.latitude, 1e-9);

        deliver(fix(52.001, -1.5));
        assertEquals(52.001, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals("a short move keeps the camera", 52.0, map.getLastCameraUpdate().target.latitude, 1e-9);
        deliver(fix(52.1, -1.5));
        assertEquals(52.1, map.getLastCameraUpdate().target.latitude, 1e-9);
    }

    @Test
    public void nextPresetSkipsEmptySlotsAndKeepsAnUnreadableRate() throws Exception {
        // With only slot 1 filled, the screen starts on the empty slot 0 and shows 0. The first
        // press finds 80, and later presses keep the pointer at 1 because no other slot holds a
        // value.
        enterPresets("", "80", "");
        WorkScreenPreset work = workScreen();
        assertEquals("an empty pointed slot shows nothing", "0", text(work, R.id.textView8));
        click(work, R.id.presetBtn);
        assertEquals("80", text(work, R.id.textView8));
        click(work, R.id.presetBtn);
        assertEquals("every other slot empty keeps the pointer", 1, prefs().getInt("presetPointer", -1));
        assertEquals("80", text(work, R.id.textView8));

        // The stored pointer of 1 carries over into the new screen. The press reaches "abc", which
        // is not a number, so the shown rate stays at 80 and the pointer stays at 1.
        enterPresets("abc", "80", "");
        work = workScreen();
        click(work, R.id.presetBtn);
        assertEquals("a preset that is not a number leaves the rate", "80", text(work, R.id.textView8));
        assertEquals(1, prefs().getInt("presetPointer", -1));
    }
}
