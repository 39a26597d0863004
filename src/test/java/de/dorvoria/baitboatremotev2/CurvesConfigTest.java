/*
 * Opens the curves screen from MainActivity's menu and checks what it saves through the mixer
 * output ChannelHelper.VMix and the stored EngineSettings. openFromMenu keeps the launching
 * activity and its request so a result can be handed back to MainActivity. The tests set
 * BaitBoatComHelper.ChannelStates[1] and [3] as the stick inputs before reading the mix, and the
 * heading trim test sets the static spiral flag only inside try/finally.
 */
package de.dorvoria.baitboatremotev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.ChannelHelper;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.ConfigHelper;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.PreferencesHelper;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.PreferencesHelper.EngineSettings;

@RunWith(RobolectricTestRunner.class)
public class CurvesConfigTest {

    private MainActivity mMain;
    /**
     * Kept with mMain so the test can deliver the curves screen's result back to the activity that
     * asked for it.
     */
    private ShadowActivity.IntentForResult mRequest;

    private CurvesConfig openFromMenu() {
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(mMain).clickMenuItem(R.id.action_curves);
        mRequest = shadowOf(mMain).getNextStartedActivityForResult();
        return Robolectric.buildActivity(CurvesConfig.class, mRequest.intent).setup().get();
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void savedTrimsDriveTheEnginesAndMainActivityAlerts() {
        CurvesConfig curves = openFromMenu();
        BaitBoatComHelper.ChannelStates[1] = 512;
        BaitBoatComHelper.ChannelStates[3] = 512;
        // The mix of channel 2 with both sticks at 512, minus the trim currently stored at index
        // 1, is the untrimmed output; the later checks add the new trims to it.
        int centre = ChannelHelper.VMix(2) - ConfigHelper.getCurTrimConfig().getChannelTrims()[1];

        click(curves, R.id.btnAddChannel2);
        // The first add is undone by the reset, which restores -30; the next add makes it -25, one
        // step of 5.
        click(curves, R.id.btnResetAllTrim);
        assertEquals("-30", ((EditText) curves.findViewById(R.id.editText2)).getText().toString());
        click(curves, R.id.btnAddChannel2);
        ((EditText) curves.findViewById(R.id.editText4)).setText("12");
        // Saving applies the trims to the mixer, sets RESULT_OK and finishes the screen.
        click(curves, R.id.button_save_curves);

        assertEquals(centre - 25, ChannelHelper.VMix(2));
        // Channel 4 uses the same untrimmed centre as channel 2, so its trim of 12 shows as centre
        // + 12.
        assertEquals(centre + 12, ChannelHelper.VMix(4));
        assertEquals(Activity.RESULT_OK, shadowOf(curves).getResultCode());
        assertTrue(curves.isFinishing());
        // MainActivity receives the OK result and answers with an alert titled Curves.
        shadowOf(mMain).receiveResult(mRequest.intent, Activity.RESULT_OK, null);
        assertEquals("Curves", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void switchesAndLimitsReachTheMixerFromTheirStoredValues() {
        // The preferences context is set before the value is written, and the screen then opens
        // showing the stored 280.
        PreferencesHelper.contextOfApplication = RuntimeEnvironment.getApplication();
        EngineSettings.setEngineMaxThrottle(280);
        CurvesConfig curves = openFromMenu();
        TextView maxThrottle = (TextView) curves.findViewById(R.id.txtMaxEngineThrottle);
        assertEquals("280", maxThrottle.getText().toString());

        // full ahead, steering right: the left engine runs faster
        BaitBoatComHelper.ChannelStates[1] = 0;
        BaitBoatComHelper.ChannelStates[3] = 812;
        int left = ChannelHelper.VMix(2);
        assertTrue(left > ChannelHelper.VMix(4));

        // The switch stores the swap right away, and the mix reverses which engine gets the higher
        // output.
        click(curves, R.id.swSwapLeftRight);
        assertTrue(EngineSettings.getSwapEngineLeftRight());
        assertTrue(ChannelHelper.VMix(2) < ChannelHelper.VMix(4));

        // 300 is the highest step; a press past it keeps 300
        click(curves, R.id.btnAddEngineThrottle);
        // From 280 the first press reaches 300 and the second changes nothing.
        click(curves, R.id.btnAddEngineThrottle);
        assertEquals("300", maxThrottle.getText().toString());
        assertEquals(300, EngineSettings.getEngineMaxThrottle());
    }

    @Test
    public void headingTrimStepsTheStoredTrimWithoutTheSpiralOffset() {
        CurvesConfig curves = openFromMenu();
        click(curves, R.id.btnCurvesConfigStartHeadingTrim);
        Intent started = shadowOf(curves).getNextStartedActivity();
        // The static spiral flag is set before the screen is built and cleared in finally, so it
        // does not carry into other tests.
        BaitBoatComHelper.hasSpiralL = true;
        try {
            ActivityController<CurvesConfigHeadingTrim> controller = Robolectric.buildActivity(CurvesConfigHeadingTrim.class, started).setup();
            CurvesConfigHeadingTrim trim = controller.get();
            click(trim, R.id.heading_trim_add);
            click(trim, R.id.heading_trim_add);
            click(trim, R.id.heading_trim_stop_driving);
            // stored 50; the attached left spiral adds 100 only when read
            assertEquals(150, EngineSettings.getHeadingTrim());

            // a trim press drives straight on; leaving the screen without stop stops the engines
            click(trim, R.id.heading_trim_add);
            assertNotEquals(512, BaitBoatComHelper.ChannelStates[1]);
            // Running the lifecycle down to destroy without pressing stop must put both channels
            // back to 512.
            controller.pause().stop().destroy();
            assertEquals(512, BaitBoatComHelper.ChannelStates[1]);
            assertEquals(512, BaitBoatComHelper.ChannelStates[3]);
        } finally {
            BaitBoatComHelper.hasSpiralL = false;
        }
    }
}
