/*
 * Checks navigation from the launcher. HomeScreen comes first, and each of its buttons opens the
 * expected screen. The about screen shows the name and version and closes. The mode picked in
 * ChooseScreen decides which work screen the home screen's first button opens.
 */
package tech.i4m.spreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void launcherLeadsToEveryScreen() throws Exception {
        Activity home = start();
        assertTrue(home instanceof HomeScreen);

        click(home, R.id.button2);
        assertTrue(next(home) instanceof ChooseScreen);
        click(home, R.id.button3);
        assertTrue(next(home) instanceof MachineScreen);
        click(home, R.id.button4);
        assertTrue(next(home) instanceof AboutScreen);
        // No usingPresets flag has been stored yet, so the first button falls back to the map work
        // screen.
        click(home, R.id.button);
        assertTrue(next(home) instanceof WorkScreenMap);
    }

    @Test
    public void aboutShowsNameAndVersionAndCloses() throws Exception {
        Activity home = start();
        click(home, R.id.button4);
        Activity about = next(home);
        assertEquals("Spreader\nVersion 1.0", text(about, R.id.textView6));
        click(about, R.id.button);
        assertTrue(about.isFinishing());
    }

    @Test
    public void chosenModeDecidesTheWorkScreen() throws Exception {
        Activity home = start();
        click(home, R.id.button2);
        Activity choose = next(home);
        // The chooser stores usingPresets, opens the matching setup screen and finishes itself, so
        // the next click goes to the home screen underneath.
        click(choose, R.id.button3);
        assertTrue(prefs().getBoolean("usingPresets", false));
        assertTrue(next(choose) instanceof PresetScreen);
        assertTrue(choose.isFinishing());
        click(home, R.id.button);
        assertTrue(next(home) instanceof WorkScreenPreset);

        click(home, R.id.button2);
        choose = next(home);
        click(choose, R.id.button2);
        assertFalse(prefs().getBoolean("usingPresets", true));
        assertTrue(next(choose) instanceof MapsScreen);
        click(home, R.id.button);
        assertTrue(next(home) instanceof WorkScreenMap);
    }
}
