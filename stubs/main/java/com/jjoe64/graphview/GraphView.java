// Stand-in for the GraphView chart library (com.jjoe64.graphview, 3.x API), which no package
// registry serves: only the members this app calls. It draws its series inside a view port on
// the x axis (scrolled along as data is appended, dragged and pinched when scalable) between
// manual or data-derived y bounds, with a title, y labels and an optional legend.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub is a plain View that paints its title, labels and series itself, whereas the library's
 * GraphView is a LinearLayout holding separate label and content views.
 */
public abstract class GraphView extends View {

    public static class GraphViewData {
        public final double valueX;
        public final double valueY;

        public GraphViewData(double valueX, double valueY) {
            this.valueX = valueX;
            this.valueY = valueY;
        }
    }

    private final String mTitle;
    private final List<GraphViewSeries> mSeries = new ArrayList<GraphViewSeries>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private boolean mShowLegend;
    private boolean mScalable;
    private boolean mManualYBounds;
    private double mMaxY, mMinY;
    // x range shown; a size of 0 means the whole data range
    protected double mViewportStart, mViewportSize;
    // drawing area, x and y range of the current draw, used by toX and toY
    private float mLeft, mTop, mWidth, mHeight;
    protected double mDrawStartX, mDrawSizeX;
    private double mDrawMinY, mDrawMaxY;
    private float mLastTouchX;
    private final ScaleGestureDetector mScaleDetector;

    public GraphView(Context context, String title) {
        super(context);
        mTitle = title;
        mDensity = context.getResources().getDisplayMetrics().density;
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                double center = mViewportStart + mViewportSize / 2;
                mViewportSize /= detector.getScaleFactor();
                mViewportStart = center - mViewportSize / 2;
                invalidate();
                return true;
            }
        });
    }

    public void addSeries(GraphViewSeries series) {
        series.addGraphView(this);
        mSeries.add(series);
        invalidate();
    }

    public void setViewPort(double start, double size) {
        mViewportStart = start;
        mViewportSize = size;
        invalidate();
    }

    public void setScalable(boolean scalable) {
        mScalable = scalable;
    }

    public void setShowLegend(boolean showLegend) {
        mShowLegend = showLegend;
        invalidate();
    }

    public void setManualYAxisBounds(double max, double min) {
        mMaxY = max;
        mMinY = min;
        mManualYBounds = true;
        invalidate();
    }

    // Moves the view port so that it ends at the largest x of all series.
    synchronized void scrollToEnd() {
        if (mViewportSize <= 0)
            return;
        double maxX = -Double.MAX_VALUE;
        for (GraphViewSeries s : mSeries)
            for (GraphViewData d : s.getValues())
                maxX = Math.max(maxX, d.valueX);
        if (maxX > mViewportStart + mViewportSize)
            mViewportStart = maxX - mViewportSize;
    }

    protected float toX(double x) {
        return mLeft + (float) ((x - mDrawStartX) / mDrawSizeX * mWidth);
    }

    protected float toY(double y) {
        return mTop + mHeight - (float) ((y - mDrawMinY) / (mDrawMaxY - mDrawMinY) * mHeight);
    }

    protected abstract void drawSeries(Canvas canvas, List<GraphViewData> values, Paint paint);

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Added without layout parameters the graph wraps its height: it then takes what its
        // parent offers, or 200dp.
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) (200 * mDensity) : MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    /**
     * This stub draws only the title, five horizontal grid lines with rounded y labels, the series
     * and the legend; unlike the library, it draws no labels along the x axis.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        List<List<GraphViewData>> values = new ArrayList<List<GraphViewData>>();
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        mDrawMinY = mMinY;
        mDrawMaxY = mMaxY;
        if (!mManualYBounds) {
            mDrawMinY = Double.MAX_VALUE;
            mDrawMaxY = -Double.MAX_VALUE;
        }
        for (GraphViewSeries s : mSeries) {
            List<GraphViewData> v = s.getValues();
            values.add(v);
            for (GraphViewData d : v) {
                minX = Math.min(minX, d.valueX);
                maxX = Math.max(maxX, d.valueX);
                if (!mManualYBounds) {
                    mDrawMinY = Math.min(mDrawMinY, d.valueY);
                    mDrawMaxY = Math.max(mDrawMaxY, d.valueY);
                }
            }
        }
        mDrawStartX = mViewportSize > 0 ? mViewportStart : minX;
        mDrawSizeX = mViewportSize > 0 ? mViewportSize : maxX - minX;
        if (!(mDrawMaxY > mDrawMinY)) {
            mDrawMinY = mDrawMinY == Double.MAX_VALUE ? 0 : mDrawMinY - 1;
            mDrawMaxY = mDrawMinY + 2;
        }

        float text = 12 * mDensity;
        mPaint.setTextSize(text);
        mLeft = 4 * text;
        mTop = 1.5f * text;
        mWidth = getWidth() - mLeft - text / 2;
        mHeight = getHeight() - mTop - text;
        if (mWidth <= 0 || mHeight <= 0 || !(mDrawSizeX > 0))
            return;

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.DKGRAY);
        canvas.drawText(mTitle, mLeft, text, mPaint);
        // five horizontal grid lines with their y values
        for (int i = 0; i <= 4; i++) {
            double y = mDrawMinY + (mDrawMaxY - mDrawMinY) * i / 4;
            mPaint.setColor(Color.LTGRAY);
            canvas.drawLine(mLeft, toY(y), mLeft + mWidth, toY(y), mPaint);
            mPaint.setColor(Color.DKGRAY);
            canvas.drawText(String.valueOf(Math.round(y)), 2, toY(y) + text / 3, mPaint);
        }

        mPaint.setStrokeWidth(2 * mDensity);
        canvas.save();
        canvas.clipRect(mLeft, mTop, mLeft + mWidth, mTop + mHeight);
        for (int i = 0; i < mSeries.size(); i++) {
            mPaint.setColor(mSeries.get(i).style.color);
            drawSeries(canvas, values.get(i), mPaint);
        }
        canvas.restore();
        mPaint.setStrokeWidth(0);

        if (mShowLegend) {
            float y = mTop + text;
            for (GraphViewSeries s : mSeries) {
                mPaint.setColor(s.style.color);
                canvas.drawRect(mLeft + mWidth - 9 * text, y - text * 0.7f, mLeft + mWidth - 8.3f * text, y, mPaint);
                mPaint.setColor(Color.DKGRAY);
                canvas.drawText(s.description, mLeft + mWidth - 8 * text, y, mPaint);
                y += text * 1.3f;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mScalable || mViewportSize <= 0)
            return super.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);
        // One finger drags the view port along the x axis.
        if (event.getAction() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && mWidth > 0) {
            mViewportStart -= (event.getX() - mLastTouchX) / mWidth * mViewportSize;
            invalidate();
        }
        mLastTouchX = event.getX();
        return true;
    }
}
