package de.dorvoria.baitboatremotev2.Helper.Navigation;

/**
 * Tuning constants. The non-final fields can be changed at runtime, and every reader sees the
 * change.
 */
public class ConfigurationConstants {
    /* Normal operation tuning parameters. */
    /* Heading mode */

    public static final int HEADING_MIN = -70;
    public static final int HEADING_MAX = 70;
    public static final float INTEGRATOR_MIN = -800;
    public static final float INTEGRATOR_MAX = 800;
    public static final int REVERSE_YAW = 0;

    public static float KP_HEADING = 0.6f;
    public static float KD_HEADING = 0;
    public static float KI_HEADING = 0.002f;

    /* Sonar mode */

    public static float ULTRASONIC_DISTANCE; /* auto stop distance in cm */
    public static int ULTRASONIC_AUTOSTOP = 0;    /* 0->manual, 1->auto */
}
