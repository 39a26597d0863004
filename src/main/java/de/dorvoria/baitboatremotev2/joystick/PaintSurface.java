/*
 * Turns touches on a surface into a virtual joystick that drives the boat through two motor
 * channels. onTouch stores the finger position, or the centre on release, and sendStickPosition
 * turns the offset from the centre into an angle and a normalised distance. Forward and side
 * angles are then reshaped by RecalcMix before both channels are sent through BaitBoatComHelper.
 * Each value is in the range 0..1024, with 512 as neutral.
 */
package de.dorvoria.baitboatremotev2.joystick;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.ChannelHelper;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.PreferencesHelper;

import java.util.Date;

public class PaintSurface extends SurfaceView implements View.OnTouchListener {

    private boolean mRunning = false;
    private SurfaceHolder mHolder = getHolder();
    /**
     * Width and height are still 0 while the fields initialise, so the stick starts at (0,0).
     * sendStickPosition does nothing until the first touch sets lastEvent.
     */
    private float mX = getCenterX();
    private float mY = getCenterY();
    private Paint mPaint = new Paint();

    /**
     * Half-width in degrees of the forward zone around straight up, where 0° is up and angles grow
     * clockwise.
     */
    static double forwardZoneAngle = 60;

    MotionEvent lastEvent;

    public PaintSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int getCenterX()  {
        return getWidth()/2;
    }

    private int getCenterY() {
        return getHeight()/2;
    }

    public void resume() {
        mRunning = true;
    }

    public void pause() {
        mRunning = false;
    }

    /**
     * Clamps the horizontal offset to ±centerY, the same limit as the vertical one, so the stick
     * area is treated as a square.
     */
    private int getDeltaX() {
        int centerY = getCenterY();
    	int centerX = getCenterX();
        int deltaX = (int) mX - centerX;

        if (deltaX < -centerY)
            deltaX = -centerY;
        else if (deltaX > centerY)
            deltaX = centerY;
        return deltaX;
    }

    private int getDeltaY() {
        int centerY = getCenterY();
        int deltaY = (int)mY - centerY;

        if (deltaY < -centerY)
            deltaY = -centerY;
        else if (deltaY > centerY)
            deltaY = centerY;
        return deltaY;
    }

    static double scale (double valueIn, double baseMin, double baseMax, double limitMin, double limitMax) {
        return (int) (valueIn / ((baseMin - baseMax) / (limitMax - limitMin))) + limitMin;
    }

    public static class RecalcMixResult {
        public double newDeg;
        public int sendX;
        public int sendY;
    }

    /**
     * Maps a stick angle and distance to channel values. With invert false the angle is scaled:
     * deg 30 and factor 0.5 give 15°, and at dist 1 this yields sendX 644, sendY 17 and newDeg of
     * about 14.9. With invert true, angles between 60 and 90 become 90-(90-|deg|)*factor. With
     * factor 2, deg 75 becomes 60 and deg -75 becomes -60, so the side zones widen to fill 30..90.
     */
    public static RecalcMixResult RecalcMix(double deg, double dist, double factor, boolean invert) {
        RecalcMixResult ret = new RecalcMixResult();

        double val = deg * factor;
        if(invert) {
            val = (90 - Math.abs(deg)) * factor;
            val = 90 - val;

            if (deg < -PaintSurface.forwardZoneAngle)
                val = val * -1.0d;
        }

        // The point is placed at radius dist*512 on a circle where 0° is up, because of the +270°
        // shift. It is clamped to ±512 on each axis, since dist can exceed 1 at the corners, and
        // then shifted by 512 into the 0..1024 channel range.
        float radius = (float)dist * 512.0f;
        int x = (int) (radius * (float)Math.cos(Math.toRadians(val + 270.0f)) + 512);
        int y = (int) (radius  * (float)Math.sin(Math.toRadians(val + 270.0f)) + 512);

        x = x - 512;
        y = y - 512;

        // check, dass nicht untergelaufen wird
        if (x < -512)
            x = -512;
        else if(x > 512)
            x = 512;

        if (y < -512)
            y = -512;
        else if(y > 512)
            y = 512;

        ret.newDeg  = Math.atan2(y, x) * (180 / Math.PI) + 90.0;

        ret.sendX = x + 512;
        ret.sendY = y + 512;

        return ret;
    }
    
    

    /**
     * Does nothing until a first touch has set lastEvent, or while the surface is invalid.
     */
    private void sendStickPosition() {
        if(lastEvent == null) return;
        if (!mHolder.getSurface().isValid()) {
            return;
        }
        int channelCenter = 512;
		
        // determine deltas in px and angle
		int deltaX = getDeltaX();
		int deltaY = getDeltaY();
		
		// atan2 plus 90 makes up 0°, right 90°, down 180° and up-left -45°. The heading trim is
		// added in units of 1/20°, so a trim of 20 shifts the angle by 1°.
		double ang = Math.atan2(deltaY, deltaX) * (180 / Math.PI) + 90.0;

        ang = ang + PreferencesHelper.EngineSettings.getHeadingTrim() / 20.0d;

		double dist = Math.sqrt(deltaX * deltaX + deltaY * deltaY);

		// determine percentage relative to top most center
		dist = dist / getCenterX();
		
		android.util.Log.d("Angle", String.valueOf(ang) + " | dist:" + String.valueOf(dist));
		
		// calculate simple mix channel
		int chSteer_val = (int) (deltaX * (channelCenter / (double) getCenterY())) + channelCenter;
		int chVor_val = (int) (deltaY * (channelCenter / (double) getCenterY())) + channelCenter;

		if ((ang > -forwardZoneAngle) && (ang < forwardZoneAngle)) {
            RecalcMixResult mix = RecalcMix(ang, dist, (30.0 / forwardZoneAngle), false);
            chSteer_val = mix.sendX;
            chVor_val = mix.sendY;
            ang = mix.newDeg;
		}

        // Uses the angle after any forward-zone remap. A remapped forward value stays within about
        // ±30°, so it does not also enter this side-zone branch.
        if (((ang < -PaintSurface.forwardZoneAngle) && (ang > -90)) || ((ang > PaintSurface.forwardZoneAngle) && (ang < 90))) {
            RecalcMixResult mix = RecalcMix(ang, dist, (60.0 / (90.0 - PaintSurface.forwardZoneAngle)), true);
            chSteer_val = mix.sendX;
            chVor_val = mix.sendY;
            ang = mix.newDeg;
        }

		android.util.Log.d("Angle", "New Angle is: " + String.valueOf(ang) + " | dist:" + String.valueOf(dist));
        
        BaitBoatComHelper.SetChannel(ChannelHelper.ChannelConfig.Drive2, chSteer_val);
        BaitBoatComHelper.SetChannel(ChannelHelper.ChannelConfig.Drive1, chVor_val);
    }
    public IPaintSurfaceValueChanged valueChanged;
    public interface IPaintSurfaceValueChanged
    {
        public void valueChanged(int ch1Value, int ch2Value);
    }

    /**
     * Moves the joystick position to the given angle and distance from the center.
     * @param deg
     * @param dist
     */
    public void setDegrees(double deg, float dist) {
        float curX = getCenterX();
        float curY = getCenterY();

        // Uses the same 0°-is-up convention as sendStickPosition. Here dist is in pixels, not a
        // fraction, and nothing is sent until the next touch.
        mY = curY + dist * (float)Math.sin(Math.toRadians(deg + 270.0f));
        mX = curX +  dist * (float)Math.cos(Math.toRadians(deg + 270.0f));
    }
    
    public static Date timestampLastTouchOrMove = new Date();
	
    @Override
    public boolean onTouch(View v, MotionEvent motionevent) {
        switch (motionevent.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
        	
        	BaitBoatComHelper.TouchPadActive = true;        	
        	
            // lastEvent must be set before sendStickPosition, which ignores calls until a touch
            // has been seen.
            mX = motionevent.getX();

            lastEvent = motionevent;

            mY = motionevent.getY();

            sendStickPosition();
            break;
        case MotionEvent.ACTION_UP:
        	
        	BaitBoatComHelper.TouchPadActive = false;
        	
            // Release moves the stick back to the centre and sends that neutral position once. The
            // fall-through into default has no further effect.
            mX = getCenterX();
            mY = getCenterY();

            sendStickPosition();
        default:
            break;
        }
        return true;
    }
}
