/*
 * Stand-in for the osmdroid-bonuspack library's Polyline (no registry serves the bonuspack):
 * a line through its points, drawn by osmdroid's own PathOverlay.
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.PathOverlay;

public class Polyline extends PathOverlay {
    private final List<GeoPoint> mPoints = new ArrayList<GeoPoint>();

    public Polyline(Context ctx) {
        super(Color.BLUE, ctx);
    }

    /** Copies the points, so a caller's list that keeps growing does not change the line. */
    public void setPoints(List<GeoPoint> points) {
        clearPath();
        mPoints.clear();
        for (GeoPoint p : points) {
            mPoints.add(p);
            addPoint(p);
        }
    }

    public List<GeoPoint> getPoints() {
        return mPoints;
    }
}
