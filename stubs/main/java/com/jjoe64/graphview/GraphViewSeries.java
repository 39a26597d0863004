// Stand-in for the GraphView chart library (com.jjoe64.graphview, 3.x API), which no package
// registry serves: only the members this app calls. A series keeps its points and redraws the
// graphs that show it.
package com.jjoe64.graphview;

import com.jjoe64.graphview.GraphView.GraphViewData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GraphViewSeries {

    public static class GraphViewSeriesStyle {
        public int color = 0xff0077cc;
    }

    final String description;
    final GraphViewSeriesStyle style;
    private final List<GraphViewData> mValues = new ArrayList<GraphViewData>();
    private final List<GraphView> mGraphViews = new ArrayList<GraphView>();

    public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphViewData[] values) {
        this.description = description;
        this.style = style != null ? style : new GraphViewSeriesStyle();
        mValues.addAll(Arrays.asList(values));
    }

    void addGraphView(GraphView graphView) {
        mGraphViews.add(graphView);
    }

    // Callers append from timer threads too, so the points are guarded and copied for drawing.
    synchronized List<GraphViewData> getValues() {
        return new ArrayList<GraphViewData>(mValues);
    }

    public void appendData(GraphViewData value, boolean scrollToEnd) {
        synchronized (this) {
            mValues.add(value);
        }
        for (GraphView g : mGraphViews) {
            if (scrollToEnd)
                g.scrollToEnd();
            g.postInvalidate();
        }
    }

    public void resetData(GraphViewData[] values) {
        synchronized (this) {
            mValues.clear();
            mValues.addAll(Arrays.asList(values));
        }
        for (GraphView g : mGraphViews)
            g.postInvalidate();
    }
}
