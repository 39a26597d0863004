/*
 * Numeric helpers for navigation: the signed shortest compass difference, used as the heading
 * error, and float and int clamps.
 */
package de.dorvoria.baitboatremotev2.Helper.Navigation;

public class MathHelper {
    /**
     * Signed shortest turn from current to target, in -180..180, positive clockwise. Example:
     * target 10, current 350 gives -340, corrected to 20.
     */
    public static float GetCompassBearing(int target, int current) {
        int diffShortest = target - current;
        float diff;

        if (Math.abs(diffShortest) > 180) {
            // Example: target 350 and current 10 differ by 340, so the target moves down a full
            // turn: 350 - 360 - 10 = -20.
            diff = diffShortest < -180 ? target + 360 : target - 360;
            diff -= current;
        } else {
            diff = diffShortest;
        }
        return diff;
    }

    public static float ClampFloat(float tClamp, float min, float max)
    {
        if (tClamp < min)
            return min;
        else if (tClamp > max)
            return max;
        return tClamp;
    }

    public static int ClampInt(int tClamp, int min, int max)
    {
        if (tClamp < min)
            return min;
        else if (tClamp > max)
            return max;
        return tClamp;
    }
}
