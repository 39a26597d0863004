/*
 * Starts the app's activities under Robolectric and checks what a user sees first: the tab layout
 * with its header, every screen of the settings tab, the compass calibration's first instruction,
 * the joystick screen and the debug screen. Several tests build the tab layout activity before
 * anything else, because that start sets up the app's static helpers. When a click starts an
 * activity, the test reads the intent back from a shadow and builds that activity itself.
 * Robolectric records such a start but does not launch it. Timed UI updates are reached by
 * sleeping on the test thread and then idling the main looper.
 */
package de.dorvoria.baitboatremotev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;
import de.dorvoria.baitboatremotev2.Tabs.BaitBoatTabLayoutActivity;
import de.dorvoria.baitboatremotev2.Tabs.TabAboutActivity;
import de.dorvoria.baitboatremotev2.Tabs.TabManuelActivity;
import de.dorvoria.baitboatremotev2.Tabs.TabOtaccActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsSixTabsAndFillsTheHeaderOnItsFirstTick() throws Exception {
        // setup() takes the activity through create, start and resume, so the tab host and the
        // header views exist before the checks.
        BaitBoatTabLayoutActivity activity = Robolectric.buildActivity(BaitBoatTabLayoutActivity.class).setup().get();
        TabHost tabHost = activity.getTabHost();
        assertEquals(6, tabHost.getTabWidget().getTabCount());
        // Tab index 1 is the one shown at start, and it hosts the manual driving activity.
        assertEquals(1, tabHost.getCurrentTab());
        assertTrue(activity.getCurrentActivity() instanceof TabManuelActivity);

        // the header timer runs on its own thread 1 s after creation and posts to the UI thread
        TextView apState = (TextView) activity.findViewById(R.id.txtAPState);
        // Polls for up to 50 × 100 ms = 5 s. Each round sleeps so the timer thread can post, then
        // idles the main looper so the posted update runs. The loop ends as soon as the text
        // differs from its first value.
        String before = apState.getText().toString();
        for (int i = 0; i < 50 && apState.getText().toString().equals(before); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("AP: IDLE-DEMO", apState.getText().toString());
        assertEquals("N/A", ((TextView) activity.findViewById(R.id.txtDistanceToHome)).getText().toString());
        // Only the prefixes of the battery texts are checked, because no voltage is set in this
        // test.
        assertTrue(((TextView) activity.findViewById(R.id.txtBatteryInformationMain)).getText().toString().startsWith("Main: "));
        assertTrue(((TextView) activity.findViewById(R.id.txtBatteryInformationReceiver)).getText().toString().startsWith("Receiver: "));
    }

    @Test
    public void everyScreenOfTheSettingsTabOpens() {
        BaitBoatTabLayoutActivity activity = Robolectric.buildActivity(BaitBoatTabLayoutActivity.class).setup().get();
        // Tab 4 is the settings tab, whose activity holds the six buttons below.
        activity.getTabHost().setCurrentTab(4);
        Activity settings = activity.getCurrentActivity();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        int[] buttons = {R.id.btnSettingCalibrateCompass, R.id.btnSettingsUpdatePid, R.id.btnApStartDebugMode,
                R.id.btnApStartCurvesConfig, R.id.btnBaitBoatSoftwareUpdate, R.id.btnConnectBlackbox};
        for (int id : buttons) {
            // Each click is expected to start an activity. getNextStartedActivity takes it from
            // the shadow's queue, and setup() runs it to resume, so a screen that throws while
            // opening fails here. Idling afterwards runs whatever it posted before the next click.
            settings.findViewById(id).performClick();
            Intent started = app.getNextStartedActivity();
            Robolectric.buildActivity(classOf(started), started).setup();
            shadowOf(Looper.getMainLooper()).idle();
        }
        settings.findViewById(R.id.btnStartManuel).performClick();
        assertTrue(activity.getCurrentActivity() instanceof TabAboutActivity);
    }

    @Test
    public void compassCalibrationAsksFirstForTheDirectionItsFirstStepRecords() {
        // Built only so the static helpers are ready before the calibration activity is built on
        // its own.
        Robolectric.buildActivity(BaitBoatTabLayoutActivity.class).setup();
        TabOtaccActivity otacc = Robolectric.buildActivity(TabOtaccActivity.class).setup().get();
        // step 0 records south, then west, north and east
        String instruction = ((TextView) otacc.findViewById(R.id.txtOtaccInfo)).getText().toString();
        assertTrue(instruction, instruction.startsWith("Boot nach Süden"));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void mainActivityShowsTheJoystickOverItsWholeRangeAndItsMenuOpensTheCurvesScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        // Measures and lays out the window at 1024 × 768, so the joystick has a known size before
        // it is touched; the touch coordinates below come from that size.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(768, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1024, 768);
        // stick pulled fully back on a 320 px pad: 512 / 160 px is not a whole number
        View stick = activity.findViewById(R.id.surfaceView);
        // The touch lands at the pad's horizontal centre and its bottom edge. Channel state 1 goes
        // to its top value 1024, and channel state 3 stays at the centre, 512.
        stick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, stick.getWidth() / 2f, stick.getHeight(), 0));
        assertEquals(1024, BaitBoatComHelper.ChannelStates[1]);
        assertEquals(512, BaitBoatComHelper.ChannelStates[3]);

        // Picking the curves menu entry must start CurvesConfig; only the started intent's class
        // name is compared.
        shadowOf(activity).clickMenuItem(R.id.action_curves);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CurvesConfig.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void debugScreenStopsRefreshingOnceClosed() throws Exception {
        Robolectric.buildActivity(BaitBoatTabLayoutActivity.class).setup();
        ActivityController<DebugActivity> debug = Robolectric.buildActivity(DebugActivity.class).setup();
        TextView compass = (TextView) debug.get().findViewById(R.id.txtCompassInfo);
        // Puts a marker into a view that the debug refresh writes to, then closes the activity
        // through pause, stop and destroy.
        compass.setText("closed");
        debug.pause().stop().destroy();
        Thread.sleep(1300); // its refresh starts 1 s after opening
        // The 1.3 s sleep passes the refresh's 1 s start, and idling runs anything it posted. If
        // the marker is still there, no refresh reached the view after closing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("closed", compass.getText().toString());
    }
}
