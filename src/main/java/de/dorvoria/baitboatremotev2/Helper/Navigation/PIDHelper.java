/*
 * Heading PID whose integral, previous error and gains are static and shared. AutoPilotHelper sets
 * the gains, clears the integral and previous error with reset_PIDs, and calls PID_heading once
 * per step with the heading error.
 */
package de.dorvoria.baitboatremotev2.Helper.Navigation;

import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;
import de.dorvoria.baitboatremotev2.Tabs.TabApSettings;
import de.dorvoria.baitboatremotev2.Tabs.TabPidDebugActivity;

public class PIDHelper {

    public static int dbgPIDOutputValue = 0;
    public static String dbgPidMessage;

    public static double MAX = 60.0;
    public static double MIN = -60.0;


    public static int previousHeading;

    public static int epsilon = 2; // 2 degree error

    public static double Kp = 0.6;
    public static double Kd = 0.01;
    public static double Ki = 0.012;

    public static double previousError = 0.0;
    public static double integral = 0.0;
    public static double derivative = 0.0;

    public static double dt = 0.5;

    public static int PID_heading(int computedHeading) {
        dbgPidMessage = "";

        // A new course from AutoPilotHelper restarts integration, so error gathered for the old
        // course is dropped.
        if(previousHeading != AutoPilotHelper._lastFixedCourse){
            integral = 0d;
            previousHeading = AutoPilotHelper._lastFixedCourse;
            dbgPidMessage += "Resettet Integral Part";
        }

        // Set max error for integral gather. To prevent heavy integral swinging
        if(Math.abs(integral)>5000){
            integral = 0d;
        }

        double error = computedHeading;

        // Errors of 2 degrees or less are not integrated; dt is a fixed 0.5, not measured time.
        if (Math.abs(error) > epsilon) {
            integral += (error * dt);
        }else{
            dbgPidMessage += "Error too small, no integral";
        }

        double deltaError = error - previousError;


        derivative = (deltaError / dt);

        // Example with Kp 0.6, Ki 0.012, Kd 0.01 and a first error of 20: integral 10 and
        // derivative 40 give 12 + 0.12 + 0.4 = 12.52, sent as 13.
        double output = (Kp*error) + (Ki*integral) + (Kd*derivative);

        // Saturate output
        if (output > MAX) {
            output = MAX;
            dbgPidMessage += "Output in Saturation";
        }
        else if (output < MIN) {
            output = MIN;
            dbgPidMessage += "Output in Saturation";
        }

        previousError = error;

        TabApSettings.addData(error);


        dbgPIDOutputValue = (int)Math.round(output);

        TabPidDebugActivity.AddDebugData(dbgPIDOutputValue,dbgPidMessage);

        return (int)Math.round(output);
    }
    public static void computeYaw()
    {
    }

    public static int computeSteeringDebug(int desiredHeading)
    {
        int steerValue = 0;

        int diff = (int) MathHelper.GetCompassBearing(desiredHeading, (int)BaitBoatComHelper.getAutocorrectHeading());
        steerValue = 0 + PIDHelper.PID_heading(diff);
        return steerValue;
    }

    public static void reset_PIDs(){
        previousError = 0;
        integral = 0;
    }
}
