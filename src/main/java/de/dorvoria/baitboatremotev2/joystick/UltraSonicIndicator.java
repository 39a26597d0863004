/*
 * Draws the ultrasonic distance as a rising staircase of up to 15 coloured blocks, where more
 * blocks mean the obstacle is closer. setSonicValue turns the raw distance in centimetres into a
 * fill level and a text label, then redraws immediately. Touching the view also redraws. Drawing
 * is skipped while the surface is not valid.
 */
package de.dorvoria.baitboatremotev2.joystick;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import de.dorvoria.baitboatremotev2.Helper.BaitBoatActionHelper.AutostopHelper;

/**
 * Draws the ultrasonic distance as a row of colored blocks.
 */
public class UltraSonicIndicator extends SurfaceView implements View.OnTouchListener {
    private SurfaceHolder mHolder;
    private Paint mPaint;
    /**
     * With 150 cm across 15 blocks, each block stands for 10 cm of proximity.
     */
    private final int MaxSonicValue = 150;
    private final float numBlocks = 15f;
    public String valueHolder=String.format("%dcm", MaxSonicValue);
    private int sonicValue=MaxSonicValue;

    public UltraSonicIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);


        mHolder = getHolder();
        mPaint = new Paint();
        mPaint.setColor(Color.BLUE);
        mPaint.setAlpha(255);
        drawThat();
    }

    public void setSonicValue(float newVal)
    {
        // The value is inverted, so 40 cm becomes 110 and 0 cm becomes 150. Any reading above 150
        // becomes 0, which leaves only the first block drawn. The label still shows the raw
        // reading with two decimals plus the autostop warning.
        this.sonicValue = (int)newVal;
        if(sonicValue > MaxSonicValue)
            sonicValue = 0; // not in bounds!
        else
        {
            // get into range of max
            this.sonicValue = MaxSonicValue - this.sonicValue;
        }
        this.valueHolder = String.format("%.2f cm " + AutostopHelper.getWarning(), newVal);
        this.drawThat();
    }
    Paint textPaint=new Paint();

    public static int getColorForSonic(double percentage)
    {
        float[] colorSet =  new float[3];

        // Percentage 1 gives hue 144 (green) and 0 gives hue 0 (red), so colours run from green
        // toward red as blocks get closer.
        colorSet[0] = (float)( (percentage * 0.4d) * 360d); // hue 0 to 144 of 360
        colorSet[1] = 0.9f; // saturation
        colorSet[2] = 0.9f; // value

        return Color.HSVToColor(colorSet);
    }

    Paint pBackground = new Paint();

    public void drawThat() {
        if (!mHolder.getSurface().isValid()) {
            return;
        }
        Canvas canvas = mHolder.lockCanvas();
        // pBackground is a default Paint, so the whole view is first filled black to erase the
        // previous frame.
        canvas.drawRect( 0, 0, getWidth(), getHeight(), pBackground);

        // calc one brick size
        double one_brick_width = getWidth() / numBlocks;
        double one_brick_height = getHeight() / numBlocks;

        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(20);

        canvas.drawText(valueHolder, 5, 20, textPaint);
        for(int i = 0; i < numBlocks; i++) {

            // Block i is drawn only while i*10 ≤ sonicValue. A value of 110 draws blocks 0..11,
            // and 150 draws all 15.
            if(i * 10 > sonicValue) {
                // erreicht
                break;
            }

            Paint curPaint = new Paint();
            // The first block gets percentage 1 (green) and block 14 gets 0 (red).
            curPaint.setColor(getColorForSonic(1.0f - ((1.0f / (numBlocks - 1)) * i)));

            float fromLeft = (float) one_brick_width * i;

            // Each block is one width step wide and (i+1)/15 of the height tall, with its top
            // clamped to at least 1 px and its right edge kept inside the view.
            float fromBottomTop = getHeight() - (float)((i+1) * one_brick_height);
            float fromRight = fromLeft + ((float)one_brick_width);
            float fromBottom = getHeight() - 1; // minimum pixel

            // validation that nothing leaves the canvas
            if(fromBottomTop <=1)
            {
                fromBottomTop = 1;
            }
            if(fromRight >= getWidth())
            {
                fromRight = getWidth() - 1;
            }

            canvas.drawRect(fromLeft, fromBottom, fromRight, fromBottomTop, curPaint);
        }

        mHolder.unlockCanvasAndPost(canvas);
    }
    @Override
    public boolean onTouch(View v, MotionEvent motionevent) {

        switch (motionevent.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Redrawing on each touch phase also repaints the view after the surface has
                // become valid.
                drawThat();

                break;
            case MotionEvent.ACTION_UP:
                drawThat();
            default:
                break;
        }
        return true;
    }
}
