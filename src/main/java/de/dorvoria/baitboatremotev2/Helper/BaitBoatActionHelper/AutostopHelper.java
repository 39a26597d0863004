/*
 * Turns ultrasonic range readings into a timed automatic stop, linking two calls through shared
 * static timestamps. TriggerRangeWarning is fed each reading and sets a lock timestamp once an
 * obstacle has stayed within the configured distance for more than detectionThreshold seconds.
 * ShouldStop is polled to ask whether to stop, and once cooldownSeconds have passed since the last
 * lock it clears all state, including the PID controllers. warningText carries the countdown shown
 * to the user.
 */
package de.dorvoria.baitboatremotev2.Helper.BaitBoatActionHelper;

import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;
import de.dorvoria.baitboatremotev2.Helper.Navigation.ConfigurationConstants;
import de.dorvoria.baitboatremotev2.Helper.Navigation.PIDHelper;

import java.util.Date;

public class AutostopHelper {

    static boolean autoStopActive = false;
    static Date _shouldStopTimeStamp = null;

    static Date _lastLockTimestamp = null;
    static Date _lastRangeWarningTimestamp = null;

    static int cooldownSeconds = 5;
    static int detectionThreshold = 1;
    static String warningText = "";

    public static String getWarning() {
        return warningText;
    }

    public static boolean ShouldStop() {
        if (_lastLockTimestamp == null)
            return false; // No trigger since last PID reset

        // Integer division floors the elapsed time: a lock 2.4 s ago gives 2, so with a 5 second
        // cooldown the warning reads 3sec.
        long secondsSinceLastTrigger = (new Date().getTime() - _lastLockTimestamp.getTime()) / 1000;

        if (secondsSinceLastTrigger < cooldownSeconds) {
            if (_shouldStopTimeStamp == null)
                _shouldStopTimeStamp = new Date();

            // Tenths of a second since the stop began
            long tenthsSinceStop = (new Date().getTime() - _shouldStopTimeStamp.getTime()) / 100;
            autoStopActive = true;
            warningText = ("Autostop active: " + (String.valueOf(cooldownSeconds - secondsSinceLastTrigger)) + "sec");
            // While the touch pad is in use, the stop is held only for the first 3 seconds (30
            // tenths); otherwise it lasts the whole cooldown.
            return !BaitBoatComHelper.TouchPadActive || tenthsSinceStop <= 30;
        } else {
            PIDHelper.reset_PIDs();
            autoStopActive = false;
            warningText = ("");
            _shouldStopTimeStamp = null;
            _lastLockTimestamp = null;
            return false;
        }
    }

    public static boolean TriggerRangeWarning(double measuredRange) {
        if (!autoStopActive)
            warningText = "";

        if (ConfigurationConstants.ULTRASONIC_AUTOSTOP <= 0)
            return false;

        if (measuredRange > ConfigurationConstants.ULTRASONIC_DISTANCE) {
            _lastRangeWarningTimestamp = null;
            return false;
        }

        if (_lastRangeWarningTimestamp != null) {

            long secondsSinceLastTrigger = (new Date().getTime() - _lastRangeWarningTimestamp.getTime()) / 1000;

            if (secondsSinceLastTrigger <= detectionThreshold && !autoStopActive)
                warningText = ("Warning - Autostop: " + (String.valueOf(detectionThreshold - secondsSinceLastTrigger)) + "sec");

            // Each reading past the threshold renews the lock, so the cooldown keeps restarting
            // while the obstacle stays in range.
            if (secondsSinceLastTrigger > detectionThreshold)
                _lastLockTimestamp = new Date();
        } else {
            _lastRangeWarningTimestamp = new Date();
            return false;
        }

        return true;
    }
}
