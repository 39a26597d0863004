/*
 * Robolectric tests that tab activities stop their periodic work and give back what they set once
 * they leave the front, plus one check of input validation. CapturingLink.connect sets the helpers
 * up and returns the list of written byte arrays that the tests inspect, locking on the list while
 * they read it. waitAndIdle lets timer threads tick in real time and then drains the main looper.
 * Each lifecycle test lets a tick already under way finish before it marks a point and looks only
 * at what happens after it.
 */
package de.dorvoria.baitboatremotev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.ChannelHelper;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.InputFIFO;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.SavedPointsHelper;
import de.dorvoria.baitboatremotev2.Helper.Navigation.PIDHelper;
import de.dorvoria.baitboatremotev2.Tabs.TabApActivity;
import de.dorvoria.baitboatremotev2.Tabs.TabManuelActivity;
import de.dorvoria.baitboatremotev2.Tabs.TabOtaccActivity;
import de.dorvoria.baitboatremotev2.Tabs.TabPidDebugActivity;

@RunWith(RobolectricTestRunner.class)
public class TabsLifecycleTest {

    /**
     * The sleep lets timer threads run; idling the looper then runs whatever they posted to the UI
     * thread.
     */
    private static void waitAndIdle(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void closedAutopilotTabNoLongerUpdatesItsMap() throws Exception {
        CapturingLink.connect(); // sets the helpers up
        ActivityController<TabApActivity> ap = Robolectric.buildActivity(TabApActivity.class).setup();
        MapView map = (MapView) ap.get().findViewById(R.id.mapViewAp);
        // The autopilot tab goes through the full close sequence.
        ap.pause().stop().destroy();
        waitAndIdle(150); // a tick already under way
        map.getOverlays().clear();
        // 700 ms covers more than one 500 ms autopilot tick, so a live timer would have added
        // overlays again.
        waitAndIdle(700);
        assertTrue(map.getOverlays().isEmpty());
    }

    @Test
    public void manualTabSendsTheBaitSpiralOnlyWhileInFront() throws Exception {
        List<byte[]> written = CapturingLink.connect();
        SavedPointsHelper.initPointsHelper(RuntimeEnvironment.getApplication());
        ActivityController<TabManuelActivity> app = Robolectric.buildActivity(TabManuelActivity.class).setup();
        Activity manual = app.get();
        CheckBox left = (CheckBox) manual.findViewById(R.id.chkSpiralL);
        // Checking the box while the tab is in front sends one spiral value, the neutral position.
        left.setChecked(true);
        app.pause();
        waitAndIdle(150);
        ((SeekBar) manual.findViewById(R.id.sbBaitSpiral)).setProgress(30);
        // The bar is moved while the tab is paused; a running send would now pick up its value.
        waitAndIdle(300);
        left.setChecked(false);

        // only the neutral position set by the check box was sent, never the moved bar's
        Set<String> spiralValues = new HashSet<String>();
        // Frames of 11 bytes that start with 't' and carry the Hopper channel in byte 3 are kept,
        // with bytes 4 and 5 taken as the value.
        synchronized (written) {
            for (byte[] b : written)
                if (b.length == 11 && b[0] == 't' && b[3] == ChannelHelper.ChannelConfig.Hopper)
                    spiralValues.add(Arrays.toString(Arrays.copyOfRange(b, 4, 6)));
        }
        // Exactly one distinct value: the check box's.
        assertEquals(1, spiralValues.size());
    }

    @Test
    public void leftCompassCalibrationSendsNoMoreRequestsAndFreesChannelOne() throws Exception {
        List<byte[]> written = CapturingLink.connect();
        ActivityController<TabOtaccActivity> otacc = Robolectric.buildActivity(TabOtaccActivity.class).setup();
        // the boat answers the sensor version (7, not a CMPS11): the button is enabled
        InputFIFO.addByte(new byte[]{'$', 'H', 'S', 7, (byte) 162, (byte) 133, '$'}, 7);
        // Gives the UI time to process the answer and enable the start button.
        waitAndIdle(300);
        otacc.get().findViewById(R.id.btnStartOtacc).performClick();
        // Starting the calibration sets the second channel state to 100.
        assertEquals(100, BaitBoatComHelper.ChannelStates[1]);

        otacc.pause().stop().destroy();
        // Closing the tab puts it back to 512 at once.
        assertEquals(512, BaitBoatComHelper.ChannelStates[1]);
        waitAndIdle(150);
        written.clear();
        // A second wait after clearing the list; any frame now starting with 'C' means requests go
        // on.
        waitAndIdle(300);
        synchronized (written) {
            for (byte[] b : written)
                assertTrue(b[0] != 'C');
        }
    }

    @Test
    public void pidGainThatIsNoNumberKeepsTheGains() {
        TabPidDebugActivity pid = Robolectric.buildActivity(TabPidDebugActivity.class).setup().get();
        // The gain before saving, to show the save changes nothing.
        double kp = PIDHelper.Kp;
        ((TextView) pid.findViewById(R.id.settingsPIDp)).setText("2");
        ((TextView) pid.findViewById(R.id.settingsPIDi)).setText("");
        pid.findViewById(R.id.btnSaveNewPid).performClick();
        // P was a valid 2, yet Kp stays the same, so one invalid field rejects the whole set.
        assertEquals(kp, PIDHelper.Kp, 0);
        assertEquals("Ungültiger PID Wert.", ShadowToast.getTextOfLatestToast());
    }
}
