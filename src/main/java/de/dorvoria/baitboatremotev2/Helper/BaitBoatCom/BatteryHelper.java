/*
 * Judges the voltage of batteries 0..2, as read from BaitBoatComHelper.getVoltageInfo, against
 * per-battery thresholds. From this it yields a colour on the ultrasonic indicator's scale and an
 * OK, warning or N/A state. It also keeps a flag per battery recording whether a low-battery
 * warning was shown. GetBatteryState recomputes the stored state from the current voltage on every
 * call, and ResetShowedWarning clears all flags at once.
 */
package de.dorvoria.baitboatremotev2.Helper.BaitBoatCom;

import de.dorvoria.baitboatremotev2.Helper.FileHelper.PreferencesHelper;
import de.dorvoria.baitboatremotev2.Helper.Navigation.MathHelper;
import de.dorvoria.baitboatremotev2.joystick.UltraSonicIndicator;

public class BatteryHelper {

    private static boolean[] showedWarning = new boolean[3];

    private static BatteryState[] batteryState = new BatteryState[3];

    public enum BatteryState {
        STATE_OK, STATE_WARNING, STATE_NA //used for N/A, error, etc.
    }


    /**
     * Batteries 0 and 1 use 13..16. Battery 2 uses 12.8..14 when the black box external accu mode
     * preference is set and 10..11 otherwise. Any other index falls back to 13..16.
     */
    private static double GetBatThresold(int index, boolean upper) {
        switch (index) {
            case 0:

                return upper ? 16 : 13; //LIPO

            case 1:
                return upper ? 16 : 13; //LIPO

            case 2:

                if (PreferencesHelper.EngineSettings.getBlackBoxExtAccuMode()) {
                    return upper ? 14 : 12.8f; //gell / agm akku

                } else {
                    return upper ? 11 : 10; //normaler akku
                }


            default:
                return upper ? 16 : 13;
        }
    }

    /**
     * Scales the voltage linearly between the lower and upper thresholds and clamps the result to
     * 0..1. For example, 14.5 on battery 0 gives (14.5 - 13) / 3 = 0.5. Indexes past 2 get the
     * colour for 0.
     */
    public static int GetColorIndicator(int index) {

        if (index > batteryState.length - 1) {
            return UltraSonicIndicator.getColorForSonic(0);
        }

        double lowerBatThres = GetBatThresold(index, false);
        double upperBatThres = GetBatThresold(index, true);

        double batFactor = (BaitBoatComHelper.getVoltageInfo(index) - lowerBatThres) / (upperBatThres - lowerBatThres);

        batFactor = MathHelper.ClampFloat((float) batFactor, 0, 1);

        return UltraSonicIndicator.getColorForSonic(batFactor);
    }

    public static void UpdateBatteryState(int index, double voltageInfo) {

        if (index > batteryState.length - 1) {
            return;
        }

        double lowerBatThres = GetBatThresold(index, false);

        // Only a voltage strictly above the lower threshold counts as OK, so exactly 13.0 on
        // battery 0 gives a warning.
        if (voltageInfo > lowerBatThres) {
            batteryState[index] = BatteryState.STATE_OK;
        } else {
            batteryState[index] = BatteryState.STATE_WARNING;
        }
    }

    public static BatteryState GetBatteryState(int index) {
        if (index > batteryState.length - 1) {
            return BatteryState.STATE_NA;
        }

        double voltageInfo = BaitBoatComHelper.getVoltageInfo(index);

        // A negative reading returns N/A and leaves the stored state untouched.
        if (voltageInfo < 0) {
            return BatteryState.STATE_NA;
        }

        UpdateBatteryState(index, voltageInfo);

        return batteryState[index];
    }

    public static void SetShowedWarning(int index){

        if (index > showedWarning.length - 1) {
            return;
        }
        showedWarning[index] = true;
    }

    /**
     * Indexes past 2 report true, so callers treat that warning as already shown.
     */
    public static boolean GetShowedWarning(int index){
        if (index > showedWarning.length - 1) {
            return true;
        }

        return showedWarning[index];
    }

    public static void ResetShowedWarning(){

        if (showedWarning != null) {
            showedWarning = new boolean[showedWarning.length];
        }
    }

}
