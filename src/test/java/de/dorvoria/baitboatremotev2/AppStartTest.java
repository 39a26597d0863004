package de.dorvoria.baitboatremotev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import de.dorvoria.baitboatremotev2.Tabs.BaitBoatTabLayoutActivity;
import de.dorvoria.baitboatremotev2.Tabs.TabAboutActivity;
import de.dorvoria.baitboatremotev2.Tabs.TabManuelActivity;
import de.dorvoria.baitboatremotev2.Tabs.TabOtaccActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsSixTabsAndFillsTheHeaderOnItsFirstTick() throws Exception {
        BaitBoatTabLayoutActivity activity = Robolectric.buildActivity(BaitBoatTabLayoutActivity.class).setup().get();
        TabHost tabHost = activity.getTabHost();
        assertEquals(6, tabHost.getTabWidget().getTabCount());
        assertEquals(1, tabHost.getCurrentTab());
        assertTrue(activity.getCurrentActivity() instanceof TabManuelActivity);

        // the header timer runs on its own thread 1 s after creation and posts to the UI thread
        TextView apState = (TextView) activity.findViewById(R.id.txtAPState);
        String before = apState.getText().toString();
        for (int i = 0; i < 50 && apState.getText().toString().equals(before); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("AP: IDLE-DEMO", apState.getText().toString());
        assertEquals("N/A", ((TextView) activity.findViewById(R.id.txtDistanceToHome)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.txtBatteryInformationMain)).getText().toString().startsWith("Main: "));
        assertTrue(((TextView) activity.findViewById(R.id.txtBatteryInformationReceiver)).getText().toString().startsWith("Receiver: "));
    }

    @Test
    public void everyScreenOfTheSettingsTabOpens() {
        BaitBoatTabLayoutActivity activity = Robolectric.buildActivity(BaitBoatTabLayoutActivity.class).setup().get();
        activity.getTabHost().setCurrentTab(4);
        Activity settings = activity.getCurrentActivity();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        int[] buttons = {R.id.btnSettingCalibrateCompass, R.id.btnSettingsUpdatePid, R.id.btnApStartDebugMode,
                R.id.btnApStartCurvesConfig, R.id.btnBaitBoatSoftwareUpdate, R.id.btnConnectBlackbox};
        for (int id : buttons) {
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
    public void mainMenuOpensTheCurvesScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_curves);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CurvesConfig.class.getName(), started.getComponent().getClassName());
    }
}
