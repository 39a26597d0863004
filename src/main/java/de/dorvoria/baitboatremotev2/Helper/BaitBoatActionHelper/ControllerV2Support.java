/*
 * Chooses per-controller constants for hopper and release direction and for action timings. Each
 * public getter reads the V2 mode preference on every call and returns the matching value from one
 * of two private constant sets. Switching the preference therefore changes the next command
 * without a restart.
 */
package de.dorvoria.baitboatremotev2.Helper.BaitBoatActionHelper;

import de.dorvoria.baitboatremotev2.Helper.FileHelper.PreferencesHelper;

public class ControllerV2Support {

    public static class Constants {
        public static class InvertInfo {
            public static boolean getInvertRelease(){ return PreferencesHelper.EngineSettings.getUseModeV2() ? ControllerV2Constants.InvertInfo.InvertRelease : ControllerConstants.InvertInfo.InvertRelease; }
            public static boolean getInvertHopper(){ return PreferencesHelper.EngineSettings.getUseModeV2() ? ControllerV2Constants.InvertInfo.InvertHopper : ControllerConstants.InvertInfo.InvertHopper; }
        }


        public static class Timings {
            /**
             * Timings are bytes, matching the tick argument of queued tasks. V2 mode gives 5 for
             * the power LED and 70 for the hopper; the other mode gives 10 and 100.
             */
            public static byte getTimingPowerLED(){ return PreferencesHelper.EngineSettings.getUseModeV2() ? ControllerV2Constants.Timings.TimingPowerLED : ControllerConstants.Timings.TimingPowerLED; }
            public static byte getTimingHopper(){ return PreferencesHelper.EngineSettings.getUseModeV2() ? ControllerV2Constants.Timings.TimingHopper : ControllerConstants.Timings.TimingHopper; }
        }
    }

    private static class ControllerV2Constants {
        private static class InvertInfo {
            /**
             * Only V2 mode inverts release; neither set inverts the hopper.
             */
            public static boolean InvertRelease = true;
            public static boolean InvertHopper = false;
        }

        private static class Timings {
            public static byte TimingPowerLED = 5;
            public static byte TimingHopper = 70;
        }
    }

    private static class ControllerConstants {
        private static class InvertInfo {
            public static boolean InvertRelease = false;
            public static boolean InvertHopper = false;
        }

        private static class Timings {
            public static byte TimingPowerLED = 10;
            public static byte TimingHopper = 100;
        }
    }
}
