// Stand-in for the GraphView chart library (com.jjoe64.graphview, 3.x API), which no package
// registry serves: a graph that joins each series' points with straight lines.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.List;

public class LineGraphView extends GraphView {

    public LineGraphView(Context context, String title) {
        super(context, title);
    }

    @Override
    protected void drawSeries(Canvas canvas, List<GraphViewData> values, Paint paint) {
        for (int i = 1; i < values.size(); i++) {
            GraphViewData a = values.get(i - 1), b = values.get(i);
            // Only segments that reach into the view port are drawn; the canvas clips the rest.
            if (Math.max(a.valueX, b.valueX) < mDrawStartX || Math.min(a.valueX, b.valueX) > mDrawStartX + mDrawSizeX)
                continue;
            canvas.drawLine(toX(a.valueX), toY(a.valueY), toX(b.valueX), toY(b.valueY), paint);
        }
    }
}
