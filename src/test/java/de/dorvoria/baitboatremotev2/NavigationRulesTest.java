/*
 * Checks the navigation and safety rules directly on their helpers: compass arithmetic, the
 * heading PID, the track model, the compass calibration, the autopilot states, the ultrasonic
 * autostop and its cooldown, then the stores for trims, points and tracks, the points tab's range
 * filter and the joystick mix. Most of this state lives in statics: restore puts it back after
 * each test, and setStatic reaches private statics by reflection, to clear cached copies so the
 * next read comes from the file, or to move autostop times into the past without waiting.
 */
package de.dorvoria.baitboatremotev2;

import static de.dorvoria.baitboatremotev2.Helper.BaitBoatActionHelper.AutostopHelper.*;
import static de.dorvoria.baitboatremotev2.Helper.Navigation.AutoPilotHelper.*;
import static de.dorvoria.baitboatremotev2.Helper.Navigation.AutoPilotHelper.NavigationState.*;
import static de.dorvoria.baitboatremotev2.Helper.Navigation.PIDHelper.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.dorvoria.baitboatremotev2.Helper.BaitBoatActionHelper.AutostopHelper;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;
import de.dorvoria.baitboatremotev2.Helper.Comperator.*;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.*;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.KMLHelper.*;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.StreamLogger.StreamLogger;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.SavedPointsHelper.SavedPointObject;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.SavedRoutesHelper.SavedRouteObject;
import de.dorvoria.baitboatremotev2.Helper.Navigation.*;
import de.dorvoria.baitboatremotev2.Tabs.BaitBoatTabLayoutActivity;
import de.dorvoria.baitboatremotev2.joystick.PaintSurface;

// The helpers' state is static: what a test changes is put back after it.
@RunWith(RobolectricTestRunner.class)
public class NavigationRulesTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so this holds the gains as they were when the
     * test started, for restore to put back.
     */
    private final double[] mGains = {Kp, Ki, Kd};

    @After
    public void restore() throws Exception {
        Kp = mGains[0];
        Ki = mGains[1];
        Kd = mGains[2];
        // Integer.MAX_VALUE is what the range filter holds for no limit, as the points tab test
        // shows.
        SpinnerRangeFilter.CurrentValue = Integer.MAX_VALUE;
        ConfigurationConstants.ULTRASONIC_AUTOSTOP = 0;
        BaitBoatComHelper.TouchPadActive = false;
        // A recent lock time would keep ShouldStop true in the next test.
        autostop("_lastLockTimestamp", -1);
        BaitBoatComHelper.setSpeedOverGround(0);
        _curNavState = STATE_IDLE;
    }

    /**
     * The null target works because the field is static; setAccessible opens private fields.
     */
    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Sets an autostop time to so many ms ago, or clears it for -1. */
    private static void autostop(String name, long msAgo) throws Exception {
        // For example 2500 gives a Date 2.5 s before now.
        setStatic(AutostopHelper.class, name, msAgo < 0 ? null : new Date(System.currentTimeMillis() - msAgo));
    }

    @Test
    public void compassBearingTakesTheShorterTurnSignedClockwise() {
        // The result is the first angle minus the second, folded into half a turn either way: 10 −
        // 350 = −340 becomes 20, and 90 − 180 stays −90.
        assertEquals(20, MathHelper.GetCompassBearing(10, 350), 0);
        assertEquals(-20, MathHelper.GetCompassBearing(350, 10), 0);
        assertEquals(-90, MathHelper.GetCompassBearing(90, 180), 0);
    }

    @Test
    public void pidIntegratesOutsideEpsilonForgetsOnANewCourseAndSaturates() {
        _lastFixedCourse = previousHeading = 1;
        reset_PIDs();
        // The parts add to 6.26 and the whole number 6 is returned.
        assertEquals(6, PID_heading(10)); // 6 + 0.06 + 0.2
        Kp = Kd = 0;
        Ki = 1;
        reset_PIDs();
        // With only Ki = 1 the integral gains error × dt, 10 × 0.5 = 5, and the output is that
        // integral.
        assertEquals(5, PID_heading(10)); // 10 * dt 0.5
        // An error of 2 adds nothing, so the output stays 5.
        assertEquals(5, PID_heading(2)); // within epsilon
        _lastFixedCourse = 2;
        // A changed fixed course drops the old integral: the result is 5 again, not 10.
        assertEquals(5, PID_heading(10));
        Ki = 0;
        Kd = 1;
        // The derivative uses the previous error of 10 from the last call.
        assertEquals(-8, PID_heading(6)); // (6 - 10) / 0.5
        Kd = 0;
        Kp = 1;
        // Kp = 1 would give 100, but the output is limited to 60 either way.
        assertEquals(60, PID_heading(100));
        assertEquals(-60, PID_heading(-100));
        Kp = 0;
        Ki = 1;
        integral = -5001; // wound up by a long turn one way
        // A wound-up integral is not carried on: the result -5 is just this step's -10 × 0.5.
        assertEquals(-5, PID_heading(-10));
    }

    @Test
    public void trackModelSteersAQuarterOfTheErrorBackTowardsTheTrack() {
        BaitBoat boat = new BaitBoat();
        boat.Position = new Vector2(0.5, 5);
        // Half a unit off the track the heading is the track's own bearing, 0.
        assertEquals(0, boat.CalculateNewHeading(new Vector2(0, 10)).GetBearing(), 1e-9);
        boat.Position = new Vector2(0, 0); // the start point
        // Bearings are compass style: +y is 0 and +x is 90.
        assertEquals(90, boat.CalculateNewHeading(new Vector2(10, 0)).GetBearing(), 1e-9);
        double off = Math.toDegrees(Math.atan2(3, 5));
        boat.Position = new Vector2(3, 5);
        // At (3, 5) off = atan2(3, 5) ≈ 30.96°, so the expected bearing is 360 − 30.96 − (90 −
        // 30.96) / 4 ≈ 314.28, and the distance to the track is the x offset, 3.
        assertEquals(360 - off - (90 - off) / 4, boat.CalculateNewHeading(new Vector2(0, 10)).GetBearing(), 1e-6);
        assertEquals(3, boat.DistToTrack, 1e-9);
        boat.Position = new Vector2(3, -5);
        // The mirror case heading south: 180 + 30.96 + 14.76 ≈ 225.72.
        assertEquals(180 + off + (90 - off) / 4, boat.CalculateNewHeading(new Vector2(0, -10)).GetBearing(), 1e-6);
    }

    @Test
    public void correctedCompassStretchesEachCalibrationLegOntoNinetyDegrees() {
        PreferencesHelper.contextOfApplication = mApp;
        int[] legs = {80, 100, 100, 80};
        for (int i = 0; i < 4; i++)
            PreferencesHelper.EngineSettings.setCompassCalibrationValues(legs[i], i);
        // Each measured leg is mapped onto 90°: 40 lies in the first leg of 80, so 40 × 90 / 80 =
        // 45; 120 is 40 into the second leg, 90 + 40 × 90 / 100 = 126.
        assertEquals(45, GetCorrectedCompassValue(40), 1e-9);
        assertEquals(126, GetCorrectedCompassValue(120), 1e-9);
        // 230 is 50 into the third leg, 180 + 45 = 225; −40 is wrapped to 320, 40 into the last
        // leg that starts at 280, so 270 + 40 × 90 / 80 = 315.
        assertEquals(225, GetCorrectedCompassValue(230), 1e-9);
        assertEquals(315, GetCorrectedCompassValue(-40), 1e-9);
        // With the last leg at 60 the legs cover 340; 710 wraps to 350, beyond them, and is
        // returned as it is.
        PreferencesHelper.EngineSettings.setCompassCalibrationValues(60, 3);
        assertEquals(350, GetCorrectedCompassValue(710), 1e-9); // past the legs: wrapped only
    }

    @Test
    public void autopilotTurnsToTheTargetThenDrivesAndAHomeDriveStopsInTheHitCircle() {
        PreferencesHelper.contextOfApplication = mApp;
        BaitBoatTabLayoutActivity._activityAP = null;
        int[] ch = BaitBoatComHelper.ChannelStates;
        GeoPoint start = new GeoPoint(51.3, 6.5);
        // The target lies 100 m due east, bearing 90.
        GeoPoint target = start.destinationPoint(100, 90f);
        BaitBoatComHelper.setCurrentPosition(start);
        BaitBoatComHelper.setHeadingInDegrees(200); // far from the GPS course: no offset learned
        BaitBoatComHelper.setSpeedOverGround(1); // moving: the GPS course is the heading
        BaitBoatComHelper.setGpsHeading(30);
        startDriveToTarget(target, start, true);
        driveToTarget();
        driveToTarget();
        assertEquals(STATE_TURN_TO_TARGET, _curNavState); // 60 degrees off: turns right on the spot
        assertTrue(ch[1] > 512);
        assertEquals(512, ch[3]);
        // A GPS course of 80 is 10 off the bearing to the target.
        BaitBoatComHelper.setGpsHeading(80); // under the threshold 50
        driveToTarget();
        assertEquals(STATE_DRIVE_PID, _curNavState);
        assertEquals(512, ch[1]);
        driveToTarget();
        assertEquals(STATE_DRIVE_PID, _curNavState);
        BaitBoatComHelper.setCurrentPosition(target.destinationPoint(2.5, 270f)); // hit box 1 + 2 m
        driveToTarget();
        assertEquals(STATE_HIT_TARGET_CIRCLE, _curNavState);
        // Arriving ends the drive home and sends 512 on both channels.
        assertFalse(isDriveHome);
        assertEquals(512, ch[1]);
        assertEquals(512, ch[3]);
        ch[1] = 100;
        driveToTarget(); // arrived: nothing is sent
        assertEquals(100, ch[1]);
        ch[1] = 512;
    }

    @Test
    public void closeRangeLocksOnlyWhenUninterruptedPastTheDetectionTime() throws Exception {
        autostop("_lastRangeWarningTimestamp", -1);
        // With ULTRASONIC_AUTOSTOP at 0, as restore leaves it, even 10 raises no warning.
        assertFalse(TriggerRangeWarning(10)); // manual mode
        ConfigurationConstants.ULTRASONIC_AUTOSTOP = 1;
        ConfigurationConstants.ULTRASONIC_DISTANCE = 50;
        // A reading equal to the distance of 50 counts as close.
        assertFalse(TriggerRangeWarning(50)); // the first close reading starts the timer
        assertTrue(TriggerRangeWarning(50));
        assertEquals("Warning - Autostop: 1sec", getWarning());
        assertFalse(ShouldStop());
        // 51 is past the distance and breaks the run, so the close reading of 20 after it starts
        // the timer again instead of locking.
        assertFalse(TriggerRangeWarning(51));
        assertFalse(TriggerRangeWarning(20));
        autostop("_lastRangeWarningTimestamp", 2500);
        // With the run started 2.5 s ago the next close reading locks, and the autostop becomes
        // active.
        assertTrue(TriggerRangeWarning(20));
        assertTrue(ShouldStop());
        assertEquals("Autostop active: 5sec", getWarning());
    }

    @Test
    public void autostopHoldsForTheCooldownUnlessTheDriverSteersOverThreeSeconds() throws Exception {
        autostop("_shouldStopTimeStamp", -1);
        autostop("_lastLockTimestamp", 4800);
        // A lock 4.8 s old still stops the boat, with 1 s shown as left.
        assertTrue(ShouldStop());
        assertEquals("Autostop active: 1sec", getWarning()); // whole seconds, truncated
        autostop("_lastLockTimestamp", 1000);
        BaitBoatComHelper.TouchPadActive = true;
        // A recent lock holds even while the touch pad is in use.
        assertTrue(ShouldStop());
        autostop("_shouldStopTimeStamp", 3100);
        // With the stop time moved 3.1 s back while the touch pad is in use, ShouldStop gives way.
        assertFalse(ShouldStop());
        integral = 7;
        autostop("_lastLockTimestamp", 5000);
        assertFalse(ShouldStop());
        assertEquals("", getWarning());
        // Releasing the stop after the 5 s old lock clears the warning and resets the PID integral
        // from 7 to 0.
        assertEquals(0, integral, 0);
    }

    @Test
    public void dateComparatorsOrderOldestFirstAndMissingDatesAsEqual() {
        SavedPointObject p0 = new SavedPointObject(), p1 = new SavedPointObject(), p2 = new SavedPointObject();
        SavedRouteObject r0 = new SavedRouteObject(), r1 = new SavedRouteObject(), r2 = new SavedRouteObject();
        p0.dateInsert = r0.insertedAt = new Date(1000);
        p1.dateInsert = r1.insertedAt = new Date(2000);
        SavePointsDateComperator points = new SavePointsDateComperator();
        SaveRoutesDateComperator routes = new SaveRoutesDateComperator();
        assertTrue(points.compare(p0, p1) < 0 && points.compare(p1, p0) > 0);
        assertTrue(routes.compare(r0, r1) < 0 && routes.compare(r1, r0) > 0);
        // A missing date compares as equal to a dated entry, in either order.
        assertTrue(points.compare(p2, p1) == 0 && points.compare(p0, p2) == 0);
        assertTrue(routes.compare(r2, r1) == 0 && routes.compare(r0, r2) == 0);
    }

    @Test
    public void trimConfigIsReadBackFromItsFileAndDefaultsWithoutOne() throws Exception {
        BaitBoatComHelper.initComHelper(Robolectric.buildActivity(Activity.class).setup().get());
        ConfigHelper.initConfigHelper(mApp);
        try {
            // Clearing the cached config makes the next get read from the file, or build the
            // default when none was written: {0, -30, 0, -30, 0, 0}.
            setStatic(ConfigHelper.class, "_curTrimConfig", null);
            assertArrayEquals(new int[]{0, -30, 0, -30, 0, 0}, ConfigHelper.getCurTrimConfig().getChannelTrims());
            ConfigHelper.TrimConfigObject trims = new ConfigHelper.TrimConfigObject();
            // An array of three trims is not taken; of seven, the first six are kept.
            trims.setChannelTrims(new int[]{1, 2, 3}); // too short: ignored
            trims.setChannelTrims(new int[]{5, -5, 10, -10, 15, -15, 99});
            ConfigHelper.SaveTrimConfig(trims);
            setStatic(ConfigHelper.class, "_curTrimConfig", null);
            assertArrayEquals(new int[]{5, -5, 10, -10, 15, -15}, ConfigHelper.getCurTrimConfig().getChannelTrims());
        } finally {
            // The cache is cleared again so later tests read their own file.
            setStatic(ConfigHelper.class, "_curTrimConfig", null);
        }
    }

    @Test
    public void pointsOfAnUnreadableFileComeBackFromTheBackup() throws Exception {
        setStatic(SavedPointsHelper.class, "_curSavedPoints", null);
        SavedPointsHelper.initPointsHelper(mApp);
        UUID id = SavedPointsHelper.AddNewPoint("Steg", new GeoPoint(51.3, 6.5));
        SavedPointsHelper.initPointsHelper(mApp); // the next start backs it up
        FileOutputStream out = mApp.openFileOutput("SavedPoints.bin", Context.MODE_PRIVATE);
        // Three bytes are not a stored container, so reading the main file fails and the points
        // come from the backup.
        out.write(new byte[]{1, 2, 3});
        out.close();
        setStatic(SavedPointsHelper.class, "_curSavedPoints", null);
        SavedPointsHelper.initPointsHelper(mApp);
        assertNotNull(SavedPointsHelper.GetPointById(id));
    }

    @Test
    public void failedTrackAndStreamLogWritesAreReportedAndSurvived() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        TrackRecorder.StartRecordTrack(act, null);
        TrackRecorder.PushGeoPoint(new GeoPoint(51.3, 6.5));
        TrackRecorder.StopRecordTrack(null, null);
        // A directory is made at the track file's path, so the KML write fails and SaveToKml
        // reports false.
        new File(KMLStorage.getKMLStorageDir(act), TrackRecorder._fileName).mkdirs(); // its place is taken
        assertFalse(TrackRecorder.SaveToKml(act));
        // The temporary log points into a folder that does not exist; StartLog and EndLog have to
        // run through without an exception escaping.
        setStatic(StreamLogger.class, "_tmpLog", new File(act.getCacheDir(), "gone/log")); // no storage
        StreamLogger.StartLog(act);
        StreamLogger.EndLog(act);
    }

    /**
     * Returns the first row from index 1 whose name under the key train matches, or -1.
     */
    private static int row(ListView list, String name) {
        for (int i = 1; i < list.getAdapter().getCount(); i++)
            if (name.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("train")))
                return i;
        return -1;
    }

    @Test
    public void pointsTabFiltersByRangeAndRenamesAndDeletesAPointInItsFile() throws Exception {
        SavedPointsHelper.initPointsHelper(mApp);
        TabActivity app = Robolectric.buildActivity(BaitBoatTabLayoutActivity.class).setup().get();
        app.getTabHost().setCurrentTab(2);
        Activity tab = app.getCurrentActivity();
        GeoPoint here = BaitBoatComHelper.getCurrentPosition();
        // One point lies 20 m north of the boat, the other 300 m north; the 50 m filter keeps only
        // the first.
        SavedPointsHelper.AddNewPoint("Nah", here.destinationPoint(20, 0f));
        UUID far = SavedPointsHelper.AddNewPoint("Fern", here.destinationPoint(300, 0f));
        Spinner filter = (Spinner) tab.findViewById(R.id.pointsDistanceFilter);
        ListView list = (ListView) tab.findViewById(R.id.lstPointsPointslist);
        filter.getOnItemSelectedListener().onItemSelected(filter, null, 0, 0); // "50"
        assertEquals(50, SpinnerRangeFilter.CurrentValue);
        assertTrue(row(list, "Nah") > 0);
        assertEquals(-1, row(list, "Fern"));
        int all = filter.getCount() - 1; // "all", not a number
        filter.getOnItemSelectedListener().onItemSelected(filter, null, all, all);
        assertEquals(Integer.MAX_VALUE, SpinnerRangeFilter.CurrentValue);
        app.getTabHost().setCurrentTab(3); // the routes tab shares the choice
        Spinner routes = (Spinner) app.getCurrentActivity().findViewById(R.id.routesDistanceFilter);
        assertEquals(routes.getCount() - 1, routes.getSelectedItemPosition());

        int r = row(list, "Fern");
        // Selecting the far point fills the edit fields; the save writes the new name to the file.
        list.performItemClick(list.getAdapter().getView(r, null, list), r, r);
        ((EditText) tab.findViewById(R.id.pointsPointName)).setText("Fern 2");
        tab.findViewById(R.id.btnPointsSavePoint).performClick();
        // Dropping the cache before each read checks the file, not the list in memory.
        setStatic(SavedPointsHelper.class, "_curSavedPoints", null); // read back from the file
        assertEquals("Fern 2", SavedPointsHelper.GetPointById(far).pointName);
        tab.findViewById(R.id.btnDeleteThisPoint).performClick();
        setStatic(SavedPointsHelper.class, "_curSavedPoints", null);
        assertNull(SavedPointsHelper.GetPointById(far));
    }

    @Test
    public void recalcMixFollowsItsDocumentedExamples() {
        // Straight ahead gives 512 on X and 0 on Y.
        PaintSurface.RecalcMixResult ahead = PaintSurface.RecalcMix(0, 1, 0.5, false);
        assertEquals(512, ahead.sendX);
        assertEquals(0, ahead.sendY);
        // With 0.5 an angle of -60 comes back as -30; with 2 and the flag set, 75 and -75 come
        // back as 60 and -60, each within 0.2.
        assertEquals(-30, PaintSurface.RecalcMix(-60, 1, 0.5, false).newDeg, 0.2);
        assertEquals(60, PaintSurface.RecalcMix(75, 1, 2, true).newDeg, 0.2);
        assertEquals(-60, PaintSurface.RecalcMix(-75, 1, 2, true).newDeg, 0.2);
    }
}
