/*
 * Stores engine and device settings as typed key-value pairs in one private SharedPreferences
 * section, BB_ENGINE_PREFS, through static getter and setter pairs in EngineSettings.
 * contextOfApplication must be assigned before any of them runs, because every access goes through
 * getSharedEnginePrefs, which uses it, and isReady reports whether that assignment has happened.
 * Each setter calls apply, so the value is visible to later reads in the same process at once
 * while the disk write happens in the background. Tests derives a check from the stored compass
 * calibration, and getHeadingTrim combines the stored trim with flags from BaitBoatComHelper.
 */
package de.dorvoria.baitboatremotev2.Helper.FileHelper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;

public class PreferencesHelper {

    public final static String EngineSettingsSection = "BB_ENGINE_PREFS";
    /**
     * The application context used by every EngineSettings call. It stays null until assigned from
     * outside, and calls made before that throw NullPointerException.
     */
    public static Context contextOfApplication;
    /**
     * A plain static flag that starts false and is not saved to preferences, so it resets when the
     * process restarts.
     */
    public static boolean IsDevelopVersion =  false;

    /**
     * Lets callers check that contextOfApplication is set before they touch EngineSettings.
     */
    public static boolean isReady(){
        return contextOfApplication != null;
    }
    /**
     * Opens any named section through the given activity rather than through contextOfApplication,
     * so it works before that field is set.
     */
    public static SharedPreferences GetSettingSection(Activity activity, String sectionName){
        return activity.getSharedPreferences(sectionName,Context.MODE_PRIVATE);
    }

    public static class Tests{
        /**
         * Checks calibration indices 0 to 3 against 90 and allows each to differ by up to 25
         * either way; unset values read as 90 and pass. For example, 60 gives |90 - 60| = 30 > 25,
         * so the result is true, while 115 gives exactly 25 and passes. One failing index is
         * enough.
         */
        public static boolean isCompassCalibrationOutOfRange(){
            boolean result = false;
            for(int i=0;i<4;i++){
                if(Math.abs(90 -EngineSettings.getCompassCalibrationValues(i)) > 25)
                    result = true;
            }

            return result;
        }
    }

    public static class EngineSettings {

        /**
         * A mutable static set to 1 that is kept in memory only and not stored in the preferences.
         */
        public static int CMPS11Version = 1;

        /**
         * These strings are the stored key names. Renaming one makes previously saved values
         * unreachable, and readers then get the getter's default. UseModeV2 is stored under
         * "SetModeV2" and EngineMaxTurnSpeed under "EngineMaxTurnSpeed2", so those keys differ
         * from the constant names.
         */
        public static String CompassCalibrationValues = "CompassCalibrationValues";
        public static String FirmwareVersionBlackBox = "FirmwareVersionBlackBox";
        public static String FirmwareVersionBaitBoat = "FirmwareVersionBaitBoat";
        public static String HardwareVersionSensorsystem = "HardwareVersionSensorsystem";
        public static String UseAutoPid = "UseAutoPid";
        public static String UseModeV2 = "SetModeV2";
        public static String AlternativeLightMode = "AlternativeLightMode";
        public static String HasUltraSonic = "HasUltraSonic";

        public static String SwapMainBackup = "SwapMainBackup";
        public static String BatteryBasedPid = "BatteryBasedPid";
        public static String BaitSpiralTrim = "BaitSpiralTrim";
        public static String InvertLeftPwm = "InvertLeftPwm";
        public static String InvertRightPwm = "InvertRightPwm";
        public static String BlackBoxExtAccuMode = "BlackBoxExtAccuMode";
        public static String HitBoxRadius = "HitBoxRadius";
        public static String HeadingTrim = "HeadingTrim";
        public static String SwapEngineLeftRight = "SwapEngineLeftRight";


        public static String EngineMinTurnSpeed = "EngineMinTurnSpeed";
        public static String EngineMaxTurnSpeed = "EngineMaxTurnSpeed2";
        public static String EngineTurnThreshold = "EngineTurnThreshold";
        public static String EngineMaxThrottle = "EngineMaxThrottle";




        //getter and setter Setting
        public static void setBaitSpiralTrim(int value) {
            SharedPreferences.Editor preferences = getSharedEnginePrefs().edit();
            preferences.putInt(BaitSpiralTrim, value);
            preferences.apply();
        }

        public static int getBaitSpiralTrim() {
            SharedPreferences prefs = getSharedEnginePrefs();
            // Returns 0 when no value has been stored.
            return prefs.getInt(BaitSpiralTrim, 0);
        }
        public static void setBatteryBasedPid(boolean value) {
            SharedPreferences.Editor preferences = getSharedEnginePrefs().edit();
            preferences.putBoolean(BatteryBasedPid, value);
            preferences.apply();
        }

        public static boolean getBatteryBasedPid() {
            SharedPreferences prefs = getSharedEnginePrefs();
            // Defaults to true, as getUseAutoPid and getSwapMainBackup do; every other boolean
            // setting here defaults to false.
            return prefs.getBoolean(BatteryBasedPid, true);
        }
        public static void setUseModeV2(boolean value) {
            SharedPreferences.Editor preferences = getSharedEnginePrefs().edit();
            preferences.putBoolean(UseModeV2, value);
            preferences.apply();
        }

        public static boolean getUseModeV2() {
            SharedPreferences prefs = getSharedEnginePrefs();
            return prefs.getBoolean(UseModeV2, false);
        }
        public static void setBlackBoxExtAccuMode(boolean value) {
            SharedPreferences.Editor preferences = getSharedEnginePrefs().edit();
            preferences.putBoolean(BlackBoxExtAccuMode, value);
            preferences.apply();
        }

        public static boolean getBlackBoxExtAccuMode() {
            SharedPreferences prefs = getSharedEnginePrefs();
            return prefs.getBoolean(BlackBoxExtAccuMode, false);
        }

        /**
         * index is appended to the key, so each index is stored separately. For example, index 2
         * uses key CompassCalibrationValues2.
         */
        public static void setCompassCalibrationValues(int value, int index) {
            SharedPreferences.Editor preferences = getSharedEnginePrefs().edit();
            preferences.putInt(CompassCalibrationValues + String.valueOf(index), value);
            preferences.apply();
        }

        /**
         * Reads the per-index key, for example CompassCalibrationValues0 for index 0. A missing
         * key gives 90, which is the value Tests compares against, so an uncalibrated slot never
         * counts as out of range.
         */
        public static int getCompassCalibrationValues(int index) {
            SharedPreferences prefs = getSharedEnginePrefs();
            return  prefs.getInt(CompassCalibrationValues + String.valueOf(index), 90);
        }

        public static void setHardwareVersionSensorsystem(int value){
            SharedPreferences.Editor preferences = getSharedEnginePrefs().edit();
            preferences.putInt(HardwareVersionSensorsystem, value);
            preferences.apply();
        }

        public static int getHardwareVersionSensorsystem(){
            SharedPreferences prefs = getSharedEnginePrefs();
            // Returns 0 when no hardware version has been stored.
            return  prefs.getInt(HardwareVersionSensorsystem, 0);
        }

        public static void setLatestFirmwareVersionBlackBox(int version) {
            SharedPreferences.Editor editor = getSharedEnginePrefs().edit();
            editor.putInt(FirmwareVersionBlackBox, version);
            editor.apply();
        }

        /**
         * Returns 0 when no version has been stored, which readers can't tell apart from a stored
         * 0. The BaitBoat getter below works the same way.
         */
        public static int getLatestFirmwareVersionBlackBox() {
            return getSharedEnginePrefs().getInt(FirmwareVersionBlackBox, 0);
        }

        public static void setLatestFirmwareVersionBaitBoat(int version) {
            SharedPreferences.Editor editor = getSharedEnginePrefs().edit();
            editor.putInt(FirmwareVersionBaitBoat, version);
            editor.apply();
        }

        public static int getLatestFirmwareVersionBaitBoat() {
            return getSharedEnginePrefs().getInt(FirmwareVersionBaitBoat, 0);
        }

        public static void setMaxTurnSpeed(int value) {
            SharedPreferences.Editor editor = getSharedEnginePrefs().edit();
            editor.putInt(EngineMaxTurnSpeed, value);
            editor.apply();
        }

        /**
         * Defaults are 120 for max turn speed, 10 for min turn speed, 50 for turn threshold and
         * 120 for max throttle. The setters store whatever int they receive, without comparing min
         * against max.
         */
        public static int getMaxTurnSpeed() {
            return getSharedEnginePrefs().getInt(EngineMaxTurnSpeed, 120);
        }

        public static void setMinTurnSpeed(int value) {
            SharedPreferences.Editor editor = getSharedEnginePrefs().edit();
            editor.putInt(EngineMinTurnSpeed, value);
            editor.apply();
        }

        public static int getMinTurnSpeed() {
            return getSharedEnginePrefs().getInt(EngineMinTurnSpeed, 10);
        }

        public static void setTurnThreshold(int value) {
            SharedPreferences.Editor editor = getSharedEnginePrefs().edit();
            editor.putInt(EngineTurnThreshold, value);
            editor.apply();
        }

        public static int getTurnThreshold() {
            return getSharedEnginePrefs().getInt(EngineTurnThreshold, 50);
        }

        public static void setEngineMaxThrottle(int value) {
            SharedPreferences.Editor editor = getSharedEnginePrefs().edit();
            editor.putInt(EngineMaxThrottle, value);
            editor.apply();
        }

        public static int getEngineMaxThrottle() {
            return getSharedEnginePrefs().getInt(EngineMaxThrottle, 120);
        }


        public static void setHeadingTrim(int value) {
            SharedPreferences.Editor editor = getSharedEnginePrefs().edit();
            editor.putInt(HeadingTrim, value);
            editor.apply();
        }

        /**
         * Adds values that don't come from the preferences. When battery-based PID is on, it adds
         * 100 if BaitBoatComHelper.hasSpiralL is set and subtracts 100 if hasSpiralR is set. With
         * a stored value of 20, only hasSpiralL gives 120, both flags give 20, and PID off gives
         * 20 whatever the flags are. The result can therefore differ from what setHeadingTrim
         * stored.
         */
        public static int getHeadingTrim() {
            int value = getSharedEnginePrefs().getInt(HeadingTrim, 0);
            // getBatteryBasedPid defaults to true, so the offsets apply unless that setting was
            // turned off.
            if(getBatteryBasedPid()) {
                if (BaitBoatComHelper.hasSpiralL)
                    value += 100;

                if (BaitBoatComHelper.hasSpiralR)
                    value -= 100;
            }
            return value;
        }

        public static void setHitBoxRadius(int value) {
            SharedPreferences.Editor editor = getSharedEnginePrefs().edit();
            editor.putInt(HitBoxRadius, value);
            editor.apply();
        }

        public static int getHitBoxRadius() {
            // Returns 1 when no radius has been stored.
            return getSharedEnginePrefs().getInt(HitBoxRadius, 1);
        }

        public static void setUseAutoPid(boolean value) {
            SharedPreferences.Editor editor = getSharedEnginePrefs().edit();
            editor.putBoolean(UseAutoPid, value );
            editor.apply();
        }

        public static boolean getUseAutoPid() {
            return getSharedEnginePrefs().getBoolean(UseAutoPid, true);
        }


        public static void setSwapMainBackup(boolean value) {
            SharedPreferences.Editor editor = getSharedEnginePrefs().edit();
            editor.putBoolean(SwapMainBackup, value );
            editor.apply();
        }

        public static boolean getSwapMainBackup() {
            return getSharedEnginePrefs().getBoolean(SwapMainBackup, true);
        }


        public static void setAlternativeLightMode(boolean value) {
            SharedPreferences.Editor editor = getSharedEnginePrefs().edit();
            editor.putBoolean(AlternativeLightMode, value );
            editor.apply();
        }

        public static boolean getAlternativeLightMode() {
            return getSharedEnginePrefs().getBoolean(AlternativeLightMode, false);
        }


        public static void setInvertLeftPwm(boolean value) {
            SharedPreferences.Editor editor = getSharedEnginePrefs().edit();
            editor.putBoolean(InvertLeftPwm, value );
            editor.apply();
        }

        public static boolean getInvertLeftPwm() {
            return getSharedEnginePrefs().getBoolean(InvertLeftPwm, false);
        }


        public static void setInvertRightPwm(boolean value) {
            SharedPreferences.Editor editor = getSharedEnginePrefs().edit();
            editor.putBoolean(InvertRightPwm, value );
            editor.apply();
        }

        public static boolean getInvertRightPwm() {
            return getSharedEnginePrefs().getBoolean(InvertRightPwm, false);
        }


        public static void setSwapEngineLeftRight(boolean value) {
            SharedPreferences.Editor editor = getSharedEnginePrefs().edit();
            editor.putBoolean(SwapEngineLeftRight, value );
            editor.apply();
        }

        public static boolean getSwapEngineLeftRight() {
            return getSharedEnginePrefs().getBoolean(SwapEngineLeftRight, false);
        }

        public static void setHasUltraSonic(boolean value) {
            SharedPreferences.Editor editor = getSharedEnginePrefs().edit();
            editor.putBoolean(HasUltraSonic, value );
            editor.apply();
        }

        public static boolean getHasUltraSonic() {
            return getSharedEnginePrefs().getBoolean(HasUltraSonic, false);
        }


        /**
         * Looks up the section on every call rather than caching it. Android returns the same
         * SharedPreferences instance for a given name within a process, so all getters and setters
         * share one store.
         */
        public static SharedPreferences getSharedEnginePrefs() {
            SharedPreferences prefs =  contextOfApplication.getSharedPreferences(EngineSettingsSection,Context.MODE_PRIVATE);
            return prefs;
        }


    }
}
