package de.dorvoria.baitboatremotev2.Helper.Map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.SavedRoutesHelper.SavedRoutePointObject;
import de.dorvoria.baitboatremotev2.R;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.DirectedLocationOverlay;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;

/**
 * Markers and lines the map screens share: spots, the boat and routes.
 */
public class MapHelper {

    // Spots only show a place, so taps on them are left to the map.
    private static final ItemizedIconOverlay.OnItemGestureListener<OverlayItem> _noGesture =
            new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                @Override
                public boolean onItemSingleTapUp(int index, OverlayItem item) {
                    return false;
                }

                @Override
                public boolean onItemLongPress(int index, OverlayItem item) {
                    return false;
                }
            };

    /**
     * Returns null when either text is no number, which SavePositionDialog shows as an error.
     */
    public static GeoPoint GeoPointFromString(String lat, String lon) {
        try {
            return new GeoPoint(Double.parseDouble(lat), Double.parseDouble(lon));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Overlay createSpotOverlay(Context context, GeoPoint point, boolean isHome) {
        ResourceProxy rp = new DefaultResourceProxyImpl(context);
        OverlayItem item = new OverlayItem(isHome ? "Home" : "Spot", "", point);
        // Home shows the app's home icon, other spots osmdroid's default marker.
        if (isHome)
            item.setMarker(context.getResources().getDrawable(R.drawable.home_icon_64_64));
        ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
        items.add(item);
        return new ItemizedIconOverlay<OverlayItem>(items, rp.getDrawable(ResourceProxy.bitmap.marker_default), _noGesture, rp);
    }

    /** Moves the map's boat marker to the point, pointing along the corrected heading. */
    public static void UpdateBoatPosition(GeoPoint point, Activity activity, MapView map) {
        moveBoat(point, activity, map, BaitBoatComHelper.getAutocorrectHeading());
    }

    /** As UpdateBoatPosition, but along the raw compass heading. */
    public static void UpdateBoatPositionUseRealHeading(GeoPoint point, Activity activity, MapView map) {
        moveBoat(point, activity, map, BaitBoatComHelper.getHeadingInDegrees());
    }

    private static void moveBoat(GeoPoint point, Context context, MapView map, float heading) {
        // One boat marker per map. The screens clear their overlays when they redraw, so a new
        // one is added then.
        DirectedLocationOverlay boat = null;
        for (Overlay o : map.getOverlays())
            if (o instanceof DirectedLocationOverlay)
                boat = (DirectedLocationOverlay) o;
        if (boat == null) {
            boat = new DirectedLocationOverlay(context);
            map.getOverlays().add(boat);
        }
        boat.setLocation(point);
        boat.setBearing(heading);
        map.invalidate();
    }

    /** A line through the route's drive points with a spot on each; action points share their place. */
    public static void addRouteOverlayToMap(Activity activity, MapView map, List<SavedRoutePointObject> points) {
        if (points == null)
            return;
        PathOverlay line = new PathOverlay(Color.RED, activity);
        map.getOverlays().add(line);
        for (SavedRoutePointObject p : points) {
            if (p.isAction <= 0 && p.getGeoPoint() != null) {
                line.addPoint(p.getGeoPoint());
                map.getOverlays().add(createSpotOverlay(activity, p.getGeoPoint(), false));
            }
        }
        map.invalidate();
    }

    public static void animateToBoundingBox(Activity activity, MapView map, BoundingBoxE6 box) {
        map.zoomToBoundingBox(box);
        map.getController().animateTo(box.getCenter());
    }
}
