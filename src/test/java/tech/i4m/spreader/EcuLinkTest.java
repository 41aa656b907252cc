/*
 * Checks the work screens against the ECU server: the link and implement icons, the readings and
 * alerts they show, and that a closed screen stops sending. One test replaces the ECU with its own
 * JDK HttpServer so it can control the order of the replies. Another calls showReadings and
 * showAlerts directly with JSON, to check how missing keys and cleared alerts are handled.
 */
package tech.i4m.spreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.Test;

public class EcuLinkTest extends AppTest {

    /**
     * Reads, through Robolectric's shadow, which drawable resource the ImageView was created from,
     * so icons are compared by resource id, such as R.drawable.resized_tick.
     */
    static int icon(Activity work, int id) {
        return shadowOf(((ImageView) work.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static boolean visible(Activity work, int id) {
        return work.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void spreadingIsSwitchedAndReadingsLinkAndAlertsShown() throws Exception {
        // A max rate of 100 is below the preset of 120. While spreading, the actual rate therefore
        // reads 100 and the mismatch alert appears, as checked below.
        startEcu(100, false);
        PresetTest.enterPresets("120", "", "");
        WorkScreenPreset work = PresetTest.workScreen();
        waitFor("the link", () -> icon(work, R.id.imageView6) == R.drawable.resized_tick);
        waitFor("the first readings", () -> text(work, R.id.textView20).equals("3000"));
        assertFalse(visible(work, R.id.imageView7));

        // Switching spreading on sets the home button's alpha to 0.2, and the button then refuses
        // to close the screen. Home closes the screen again only after the link is lost and a new
        // controller reports the implement off.
        click(work, R.id.spreadBtn);
        assertEquals(R.drawable.resized_tick, icon(work, R.id.imageView24));
        assertEquals(0.2f, work.findViewById(R.id.button).getAlpha(), 1e-6);
        click(work, R.id.button);
        assertFalse("home is refused while spreading", work.isFinishing());
        nextSecond();
        waitFor("the readings while spreading", () -> text(work, R.id.textView22).equals("100")
                && text(work, R.id.textView23).equals("720") && Integer.parseInt(text(work, R.id.textView20)) < 3000);
        assertTrue(visible(work, R.id.imageView7));
        assertTrue(text(work, R.id.textView11).contains("Output rate not matching the target rate"));
        assertTrue(visible(work, R.id.textView11));
        // Tapping the alert text hides it, and tapping the warning icon shows it again.
        click(work, R.id.textView11);
        assertFalse(visible(work, R.id.textView11));
        click(work, R.id.imageView7);
        assertTrue(visible(work, R.id.textView11));

        // With the server stopped, the next poll fails and the link icon turns to the cross. The
        // server started next runs on a new port, and the screen reaches it through the updated
        // ecuUrl, where an uncalibrated scale reads "Calibrate".
        ecu.stop(0);
        nextSecond();
        waitFor("the lost link", () -> icon(work, R.id.imageView6) == R.drawable.resized_cross);
        startEcu(300, true);
        nextSecond();
        waitFor("the uncalibrated scale", () -> text(work, R.id.textView20).equals("Calibrate"));
        assertEquals("a new controller starts with the implement off", R.drawable.resized_cross, icon(work, R.id.imageView24));
        click(work, R.id.button);
        assertTrue(work.isFinishing());
    }

    @Test
    public void aReplyToAPollSentBeforeAPressKeepsThePress() throws Exception {
        // An ECU that answers each request with the implement state it carried, and holds the
        // answer to the poll sent before the press until the press has been answered.
        CountDownLatch pressAnswered = new CountDownLatch(1);
        // This server handles each request on its own pool thread, so a poll that is held back
        // does not block the press.
        ecu.stop(0);
        ecu = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ecu.setExecutor(Executors.newCachedThreadPool());
        ecu.createContext("/", exchange -> {
            // The reply depends on whether the request body carried implementOn=1. A press is
            // answered at once with implementOn true and actualRate 1. A poll waits on the latch
            // and is then answered with implementOn false and actualRate 2.
            boolean on = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).contains("implementOn=1");
            try {
                if (!on) pressAnswered.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] reply = ("{\"implementOn\":" + on + ",\"actualRate\":" + (on ? 1 : 2) + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        ecu.start();
        prefs().edit().putString("ecuUrl", url(ecu)).commit();

        PresetTest.enterPresets("120", "", "");
        WorkScreenPreset work = PresetTest.workScreen();
        click(work, R.id.spreadBtn);
        // The reply to the press arrives first. Releasing the latch then lets the older reply to
        // the poll arrive, and the tick icon and the refused home button show that the screen
        // keeps the press and does not apply that older off state.
        waitFor("the answer to the press", () -> text(work, R.id.textView22).equals("1"));
        pressAnswered.countDown();
        waitFor("the answer to the earlier poll", () -> text(work, R.id.textView22).equals("2"));
        assertEquals(R.drawable.resized_tick, icon(work, R.id.imageView24));
        click(work, R.id.button);
        assertFalse("home is still refused", work.isFinishing());
    }

    @Test
    public void aScreenClosedAndReopenedWithinASecondStopsPolling() throws Exception {
        PresetTest.enterPresets("120", "", "");
        WorkScreenPreset closed = PresetTest.workScreen();
        waitFor("the link", () -> icon(closed, R.id.imageView6) == R.drawable.resized_tick);
        click(closed, R.id.spreadBtn);
        waitFor("the implement on", () -> ecuPage().contains("Implement: on"));
        // Back closes the first screen while the implement is on. The second screen opens before
        // the first screen's next cycle falls due.
        closed.onBackPressed();
        PresetTest.workScreen();
        nextSecond();
        Thread.sleep(500);
        // The press and the new screen's two polls, each a second of spreading; no more requests.
        waitFor("three requests", () -> ecuPage().contains("Area: 0.045 ha"));
    }

    @Test
    public void missingKeysKeepTheirValuesAndClearedAlertsHide() throws Exception {
        // The ECU is stopped so that no poll overwrites the readings passed in by hand.
        ecu.stop(0);
        WorkScreenMap work = WorkScreenMapTest.workScreen("{\"features\":[]}");
        // The second call carries only actualRate, and the other readings keep the values from the
        // first call. A hectareCounter of 12.34 shows as 12.3, and 0.05 shows as 0.
        work.showReadings("{\"actualRate\":50,\"spinnerRpm\":700,\"displayWeight\":1000,\"hectareCounter\":12.34}", false);
        work.showReadings("{\"actualRate\":60}", false);
        idle();
        assertEquals("60", text(work, R.id.textView22));
        assertEquals("700", text(work, R.id.textView23));
        assertEquals("1000", text(work, R.id.textView20));
        assertEquals("12.3", text(work, R.id.textView21));
        work.showReadings("{\"hectareCounter\":0.05}", false);
        idle();
        assertEquals("0", text(work, R.id.textView21));

        // Alerts are also kept per key. Clearing alert1 leaves alert7 showing "Belt slip detected"
        // together with the icon. Clearing alert7 hides both the icon and the text.
        work.showAlerts("{\"alert1\":true,\"alert7\":true}");
        work.showAlerts("{\"alert1\":false}");
        idle();
        assertTrue(visible(work, R.id.imageView7));
        assertEquals("\n Belt slip detected \n", text(work, R.id.textView11));
        work.showAlerts("{\"alert7\":false}");
        idle();
        assertFalse(visible(work, R.id.imageView7));
        assertFalse(visible(work, R.id.textView11));
    }

    @Test
    public void machineScreenShowsTheControllersPage() throws Exception {
        Activity home = start();
        click(home, R.id.button3);
        Activity machine = next(home);
        // The machine screen loads the address stored under ecuUrl into its WebView, and back
        // closes the screen.
        String url = shadowOf((WebView) machine.findViewById(R.id.machineWebView)).getLastLoadedUrl();
        assertEquals(url(ecu), url);
        machine.onBackPressed();
        assertTrue(machine.isFinishing());
    }
}
