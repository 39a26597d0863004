package de.dorvoria.baitboatremotev2.Helper.Navigation;

public class MathHelper {
    /**
     * Signed shortest turn from current to t, in -180..180, positive clockwise. Example: t 10,
     * current 350 gives -340, corrected to 20.
     */
    public static float GetCompassBearing(int t, int current) {
        int diffShortest = t - current;
        float diff;

        if (Math.abs(diffShortest) > 180) {
            diff = diffShortest < -180 ? t + 360 : t - 360;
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
