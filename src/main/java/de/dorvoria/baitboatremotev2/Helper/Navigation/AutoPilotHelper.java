/*
 * Steers the boat to a GPS target with a static state machine. A caller sets the target and start
 * with startDriveToTarget, then calls driveToTarget repeatedly; each call refreshes course,
 * distance and track geometry, then either turns or steers with the heading PID. Turning writes
 * channel states 1 and 3 directly. The PID phase maps the clamped PID output to the Drive1 and
 * Drive2 channels through setChannelsForDegrees. All state lives in static fields shared with
 * PIDHelper, which reads _lastFixedCourse, and driving ends in STATE_HIT_TARGET_CIRCLE once the
 * boat is closer than the hit box radius plus 2 m.
 */
package de.dorvoria.baitboatremotev2.Helper.Navigation;

import android.util.Log;

import de.dorvoria.baitboatremotev2.Helper.BaitBoatActionHelper.BaitBoatActionHelper;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.ChannelHelper;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.PreferencesHelper;
import de.dorvoria.baitboatremotev2.Tabs.BaitBoatTabLayoutActivity;
import de.dorvoria.baitboatremotev2.joystick.PaintSurface;

import org.osmdroid.util.GeoPoint;

public class AutoPilotHelper {
    /**
     * Only TURN_TO_TARGET and DRIVE_PID do work in driveToTarget; IDLE, HIT_TARGET_CIRCLE and STOP
     * pass through it with nothing beyond the data refresh.
     */
    public enum NavigationState {
        STATE_IDLE,
        STATE_TURN_TO_TARGET,
        STATE_DRIVE_PID,
        STATE_HIT_TARGET_CIRCLE,
        STATE_STOP
    }

    public static NavigationState _curNavState = NavigationState.STATE_IDLE;
    /**
     * Seeded from the position at class load, so until startDriveToTarget runs the target is that
     * starting position.
     */
    public static GeoPoint _targetPoint = BaitBoatComHelper.getCurrentPosition();
    public static PaintSurface _surface;
    public static GeoPoint _startPoint = BaitBoatComHelper.getCurrentPosition();
    /**
     * _distanceToTarget is in metres from osmdroid's distanceTo; _navigationYaw is the signed
     * heading error in -180..180 degrees that the PID consumes.
     */
    public static float _speedOverGround, _distanceToTarget, _navigationYaw, _pidNavYaw;
    /**
     * Course in whole degrees, truncated; PIDHelper clears its integral whenever this value
     * changes.
     */
    public static int _lastFixedCourse;
    public static GeoPoint _homePosition = null;

    public static void set_homePosition(GeoPoint p){
        _homePosition = p;
    }
    public static GeoPoint get_homePosition(){
        return _homePosition;
    }

    /**
     * Local track model whose positions are metre vectors from _startPoint; its
     * CalculateNewHeading also updates DistToTrack, which drive_pid reads.
     */
    public static BaitBoat baitBoat = new BaitBoat();

    /**
     * Must run before each state step, since turnToTarget and drive_pid read only what it stores:
     * course, heading error, distance, speed, the boat's vector from the start point and the track
     * model's corrective heading.
     */
    public static void refreshData() {
        _lastFixedCourse = (int) (float) BaitBoatComHelper.getCurrentPosition().bearingTo(_targetPoint);
        // Example: a bearing of 10 with a heading of 350 gives a yaw of +20, a turn to the right.
        _navigationYaw = MathHelper.GetCompassBearing(_lastFixedCourse,(int)BaitBoatComHelper.getAutocorrectHeading());
        _distanceToTarget = BaitBoatComHelper.getCurrentPosition().distanceTo(_targetPoint);
        _speedOverGround = (float) BaitBoatComHelper.getSpeedOverGround();

        baitBoat.Position = Vector2.DirVectorFromGeopoint(_startPoint, BaitBoatComHelper.getCurrentPosition());
        Vector2 targetPos = Vector2.DirVectorFromGeopoint(_startPoint,_targetPoint);
        baitBoat.HeadingVect = baitBoat.CalculateNewHeading(targetPos);
    }

    public static boolean isDriveHome;

    /**
     * Resets the PID, but the turn controller's _lastDiff and _turnIntegrator keep their values
     * from any earlier turn.
     */
    public static void startDriveToTarget(GeoPoint target, GeoPoint start, boolean isHomeDrive) {
        isDriveHome = isHomeDrive;
        _targetPoint = target;
        _curNavState = NavigationState.STATE_TURN_TO_TARGET;
        _startPoint = start;
        PIDHelper.reset_PIDs();
    }

    public static void startDriveToTarget(GeoPoint target, GeoPoint start) {
        startDriveToTarget(target, start, false);
    }

    static float _lastDiff = 0;
    static float _turnIntegrator = 0;

    /**
     * Places a point on a circle of radius speed*512 around the stick centre 512, converts it back
     * to an angle and length, and sends x to Drive2 and y to Drive1.
     */
    public static void setChannelsForDegrees(double heading, double speed) {
        float steeringRange;

        steeringRange = (float) speed * 512;
        float x, y;
        double d;
        double newDeg;
        int sendX, sendY;

        // The +270 offset makes 0 degrees straight ahead: heading 0 gives x 512, y 0; heading 30
        // gives about x 768, y 68. Heading trim counts in twentieths of a degree.
        x = (float) Math.cos((heading + 270.0D + PreferencesHelper.EngineSettings.getHeadingTrim()/20D) * (Math.PI / 180.0D)) * steeringRange + 512.0F;
        y = (float) Math.sin((heading + 270.0D + PreferencesHelper.EngineSettings.getHeadingTrim()/20D) * (Math.PI / 180.0D)) * steeringRange + 512.0F;

        int intX = (int) x;
        int intY = (int) y;

        // Re-centred to -512..512; only X is clamped, and with speed 1 neither axis can leave that
        // range.
        intX -= 512;
        intY -= 512;

        // Clamp X within -512 and 512 to stay in range
        if (intX < -512)
            intX = -512;
        else if (intX > 512)
            intX = 512;

        // Back to a steering angle in -90..270 with 0 straight ahead; for heading 30 the values
        // intX 256 and intY -444 give newDeg about 30 and d about 1.
        newDeg = Math.atan2(intY, intX) * (180D / Math.PI) + 90D;
        d = Math.sqrt(intX * intX + intY * intY) / 512D;

        sendX = intX * 1;
        sendY = intY * 1;
        sendX += 512;
        sendY += 512;

        // Angles strictly inside ±60 are remixed with 0.5 and false, those between 60 and 90 on
        // either side with 2 and true; any other angle, including exactly ±60, sends the raw
        // point.
        if(newDeg>-60D && newDeg<60D) {
            PaintSurface.RecalcMixResult rCalc = PaintSurface.RecalcMix(newDeg,d, 0.5, false);
            sendX = rCalc.sendX;
            sendY = rCalc.sendY;
            newDeg = rCalc.newDeg;
        }
        if((newDeg<-60D && newDeg > -90D) || (newDeg>60D && newDeg<90D)) {
            PaintSurface.RecalcMixResult rCalc = PaintSurface.RecalcMix(newDeg,d, 2, true);
            sendX = rCalc.sendX;
            sendY = rCalc.sendY;
            newDeg = rCalc.newDeg;
        }
        Log.d("Angle", "New Angle is: " + newDeg + " | dist:" + d);
        BaitBoatComHelper.SetChannel(ChannelHelper.ChannelConfig.Drive2, sendX);
        BaitBoatComHelper.SetChannel(ChannelHelper.ChannelConfig.Drive1, sendY);
    }

    /**
     * Turns toward the track model's heading, not the direct bearing; once the error is under the
     * turn threshold it centres channels 1 and 3, moves to DRIVE_PID and resets the PID so driving
     * starts clean.
     */
    public static void turnToTarget() {
        int maxTurnSpeed = PreferencesHelper.EngineSettings.getMaxTurnSpeed();
        float targetYaw = MathHelper.GetCompassBearing((int)baitBoat.HeadingVect.GetBearing(),(int)BaitBoatComHelper.getAutocorrectHeading());
        if (Math.abs(targetYaw) < PreferencesHelper.EngineSettings.getTurnThreshold())
        {
            BaitBoatComHelper.ChannelStates[1] = 512;
            BaitBoatComHelper.ChannelStates[3] = 512;
            _curNavState = NavigationState.STATE_DRIVE_PID;
            PIDHelper.reset_PIDs();
            return;
        }


            // Use a fixed D factor of 0.8 for heading
            float curDiff = targetYaw - _lastDiff;
            _lastDiff = targetYaw;
            // Example: an error of 45 after 40 gives curDiff 5 and curD 49. The integrator grows
            // by 3 per call only while the error changes by less than 5 and |curD| exceeds 10.
            float curD = targetYaw + 0.8f * curDiff;

            // Calculate integration based on diff
            if (curDiff < 5 && Math.abs(curD) > 10) _turnIntegrator += 3;
            else _turnIntegrator = 0;

            // Calculate speed and basic proportional
            float turnspeedPercentage = maxTurnSpeed / 90f;

            // Also take derivative into account
            float absD;
            if (Math.abs(curD) > 90) absD = 90;
            else absD = Math.abs(curD);
            // |curD|, capped at 90, scales linearly to maxTurnSpeed before the integrator is added
            // and the sum capped; with maxTurnSpeed 90, curD 49 and integrator 0 this gives 49.
            int turnSpeed = (int) ((int) (absD * turnspeedPercentage) + _turnIntegrator);
            if (turnSpeed > maxTurnSpeed) turnSpeed = maxTurnSpeed;

            // Without a connection the turn is simulated, as drive_pid simulates the drive.
            if (!BaitBoatComHelper.isConnected)
                BaitBoatComHelper.setHeadingInDegrees(BaitBoatComHelper.getHeadingInDegrees() + (curD < 0 ? -turnSpeed : turnSpeed) / 6F);

            // TODO: Max turn speed must be everything equal or above min turn speed
            if (curD < 0)
            {
                // Turn Left (Forward left)
                BaitBoatComHelper.ChannelStates[1] = 512;
                // One channel stays centred at 512 while the other gets 512 plus the minimum turn
                // speed plus turnSpeed: channel 3 for a negative error, channel 1 for a positive
                // one.
                BaitBoatComHelper.ChannelStates[3] = 512 + PreferencesHelper.EngineSettings.getMinTurnSpeed() + turnSpeed;
            }
            else
            {
                // Turn Right (Forward right)
                BaitBoatComHelper.ChannelStates[1] = 512 + PreferencesHelper.EngineSettings.getMinTurnSpeed() + turnSpeed;
                BaitBoatComHelper.ChannelStates[3] = 512;
            }
    }

    /**
     * One PID step: optionally retunes throttle and gains, takes the track heading when far off
     * track, runs and clamps the heading PID, sends the steering at full speed factor and checks
     * for arrival.
     */
    public static void drive_pid(){
        double volt = 0D;
        // Reads the voltage of whichever battery, main or backup, is selected.
        if(BaitBoatActionHelper.Various.BackupBattery.isMainSelected())
            volt = BaitBoatComHelper.getVoltageInfo(0);
        else
            volt = BaitBoatComHelper.getVoltageInfo(1);

        // Battery based engine voltages
        if(PreferencesHelper.EngineSettings.getBatteryBasedPid()){
            int minThrottle = 0;
            if(BaitBoatComHelper.hasSpiralL || BaitBoatComHelper.hasSpiralR)
                minThrottle = 40;



            // Sets 140 between 12 and 15.5 V and 180 above 15.5 V, plus 40 when hasSpiralL or
            // hasSpiralR is set; 12 V or less, or exactly 14.5 or 15.5 V, leaves the setting as it
            // was.
            if(volt>12.0 && volt <14.5){
                PreferencesHelper.EngineSettings.setEngineMaxThrottle(minThrottle+140);
            }else if(volt>14.5 && volt < 15.5){
                PreferencesHelper.EngineSettings.setEngineMaxThrottle(minThrottle+140);
            }else if(volt>15.5){
                PreferencesHelper.EngineSettings.setEngineMaxThrottle(minThrottle+180);
            }
        }

        // Without spirals the gains depend on speed over ground below or from 1.8; with either
        // spiral, on max throttle above 180. Each branch calls reset_PIDs, so with auto PID on the
        // integral and previous error restart every step.
        if(PreferencesHelper.EngineSettings.getUseAutoPid()){
            double speedVal = BaitBoatComHelper.getSpeedOverGround();
            if(!BaitBoatComHelper.hasSpiralL && !BaitBoatComHelper.hasSpiralR) {
                if (speedVal < 1.8) {
                    PIDHelper.Kp = 0.18;
                    PIDHelper.Ki = 0.01;
                    PIDHelper.Kd = 0.01;
                    PIDHelper.reset_PIDs();
                } else {
                    PIDHelper.Kp = 0.3;
                    PIDHelper.Ki = 0.012;
                    PIDHelper.Kd = 0.01;
                    PIDHelper.reset_PIDs();
                }
            }else {
                // With battery-based PID and a spiral, the throttle set above is 180 or 220, so
                // this branch applies only above 15.5 V.
                if(PreferencesHelper.EngineSettings.getEngineMaxThrottle() > 180) {
                    PIDHelper.Kp = 0.6;
                    PIDHelper.Ki = 0.012;
                    PIDHelper.Kd = 0.01;
                }else{
                    PIDHelper.Kp = 0.2;
                    PIDHelper.Ki = 0.01;
                    PIDHelper.Kd = 0.3;
                }
                PIDHelper.reset_PIDs();
            }
        }

        // DistToTrack comes from the last refreshData. Beyond 2 m off the start-target line, the
        // course is taken from the track model instead of the direct bearing; when that changes
        // _lastFixedCourse it also clears the PID integral.
        if (baitBoat.DistToTrack > 2)
        {
            // If track is > 2 give new yaw
            _lastFixedCourse = (int)baitBoat.HeadingVect.GetBearing();
            _navigationYaw = MathHelper.GetCompassBearing(_lastFixedCourse,(int)BaitBoatComHelper.getAutocorrectHeading());
            Log.d("Nav", "Track Dist > 2, corrected navigation Yaw.");
            Log.d("Nav", "Nav Yaw : " + _navigationYaw);
            Log.d("Nav", "HeadingVect: " + baitBoat.HeadingVect.GetBearing());
            Log.d("Nav", "Target Heading: " + BaitBoatComHelper.getCurrentPosition().bearingTo(_targetPoint));
        }

        Log.d("Nav", "Track Dist" + baitBoat.DistToTrack);
        double headingY = AutoPilotHelper._navigationYaw;
        // PID input is the signed heading error in degrees; LimitSteering then clamps to ±60, the
        // same as PIDHelper's own saturation.
        double headingOutput = PIDHelper.PID_heading((int) headingY);

        double adjust = LimitSteering(headingOutput);

        if (!BaitBoatComHelper.isConnected) {
            // FAKE BOAT MOVEMENT FOR TESTING without BaitBoat
            BaitBoatComHelper.setHeadingInDegrees(BaitBoatComHelper.getHeadingInDegrees() + (float) adjust / 6F);
            GeoPoint pos2 = BaitBoatComHelper.getCurrentPosition().destinationPoint(1, BaitBoatComHelper.getHeadingInDegrees());
            BaitBoatComHelper.setCurrentPosition(GeoPoint.fromCenterBetween(BaitBoatComHelper.getCurrentPosition(), pos2));

            // Uses the distance stored by refreshData, measured before this simulated move.
            if (_distanceToTarget < PreferencesHelper.EngineSettings.getHitBoxRadius()+2) {
                _curNavState = NavigationState.STATE_HIT_TARGET_CIRCLE;
                PIDHelper.reset_PIDs();
            }
        }
        _pidNavYaw = (float) headingOutput;
        // A speed factor of 1 gives the full 512 radius in setChannelsForDegrees.
        AutoPilotHelper.setChannelsForDegrees(adjust, 1);

        // Example: with a hit box radius of 3, arrival is under 5 m. A home drive stops steering
        // once and clears its flag; an ordinary target just stays in HIT_TARGET_CIRCLE.
        if (_distanceToTarget < PreferencesHelper.EngineSettings.getHitBoxRadius()+2) {
            _curNavState = NavigationState.STATE_HIT_TARGET_CIRCLE;
            if(isDriveHome){
                StopSteering();
                isDriveHome = false;
            }
            PIDHelper.reset_PIDs();
        }
    }

    /** Stops steering through the AP tab activity if present, or else centres channels 2 and 4. */
    public static void StopSteering() {
        if(BaitBoatTabLayoutActivity._activityAP != null){
            BaitBoatTabLayoutActivity._activityAP.stopedSteering();
        }else{
            BaitBoatComHelper.SetChannel(ChannelHelper.ChannelConfig.Drive1,512);
            BaitBoatComHelper.SetChannel(ChannelHelper.ChannelConfig.Drive2,512);
        }
    }

    public static void driveToTarget()
    {

        refreshData();

        switch (_curNavState)
        {

            case STATE_TURN_TO_TARGET:
                turnToTarget();
                // Turn to target
                // Then drive
                break;

            case STATE_DRIVE_PID:
                // Drive to target
                // When on target: State_hit target circle
                drive_pid();
                break;

            case STATE_HIT_TARGET_CIRCLE:
                break;
        }
    }

    public static double LimitSteering(double headingOutput)
    {
        return MathHelper.ClampFloat((float)headingOutput,-60,60);
    }

    /**
     * Each of the four calibration values is the raw width of one quadrant, laid end to end from
     * 0; a reading in the i-th leg is stretched onto 90*i..90*(i+1). Example: widths 80, 100, 90,
     * 90 with raw 130 hit the second leg (80..180), giving 90 + 50*0.9 = 135.
     */
    public static double GetCorrectedCompassValue(double c)
    {
        // Wrap into 0..360

        c = c < 0 ? c + 360 : c;
        // Inputs from -360 upward end up in 0..360, with 360 itself becoming 0.
        c = c % 360;

        // Each calibration leg is mapped onto 90 degrees

        int[] CalibrationPoints = new int[] { PreferencesHelper.EngineSettings.getCompassCalibrationValues(0), PreferencesHelper.EngineSettings.getCompassCalibrationValues(1), PreferencesHelper.EngineSettings.getCompassCalibrationValues(2), PreferencesHelper.EngineSettings.getCompassCalibrationValues(3) };
        double[] legsStart = new double[CalibrationPoints.length];
        double[] legsEnd = new double[CalibrationPoints.length];

        // Build utility data
        double sumLeg = 0;
        for (int i = 0; i < CalibrationPoints.length; i++)
        {
            legsStart[i] = sumLeg;
            sumLeg += CalibrationPoints[i];
            legsEnd[i] = sumLeg;
        }

        // Check which leg the requested value is in
        if (c >= legsStart[0] && c <= legsEnd[0])
        {
            // Found value in first leg
            double rLeg = c * (90d / (legsEnd[0] - legsStart[0]));
            return rLeg;
        }
        else if (c >= legsStart[1] && c <= legsEnd[1])
        {
            // Found value in second leg
            double rLeg = (90d / (legsEnd[1] - legsStart[1])) * (c - legsStart[1]);
            return rLeg + 90d;
        }
        else if (c >= legsStart[2] && c <= legsEnd[2])
        {
            // Found value in third leg
            double rLeg = (90d / (legsEnd[2] - legsStart[2])) * (c - legsStart[2]);
            return rLeg + 180d;
        }
        else if (c >= legsStart[3] && c <= legsEnd[3])
        {
            // Found value in fourth leg
            double rLeg = (90d / (legsEnd[3] - legsStart[3])) * (c - legsStart[3]) + 270;
            return rLeg;
        }
        // A reading past the summed widths is returned uncorrected.
        return c;
    }
}
