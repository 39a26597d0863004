package de.dorvoria.baitboatremotev2.Helper.Map;

import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.SavedRoutesHelper.SavedRouteObject;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.SavedRoutesHelper.SavedRoutePointObject;

import java.util.ArrayList;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;

/**
 * Map geometry of one saved route.
 */
public class RouteHelper {
    private final SavedRouteObject _route;

    public RouteHelper(SavedRouteObject route){
        _route = route;
    }

    /**
     * The positions of the route's points in route order, or null when none has one.
     */
    public ArrayList<GeoPoint> GetValidGeoPoints(){
        ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
        if(_route != null){
            for(SavedRoutePointObject p : _route.getRouteGeoPoints()){
                if(p.getGeoPoint() != null)
                    points.add(p.getGeoPoint());
            }
        }
        return points.isEmpty() ? null : points;
    }

    /**
     * Center of the route's bounding box; a route without positions is taken to lie at the boat,
     * so range filters keep it.
     */
    public GeoPoint GetRouteCenter(){
        ArrayList<GeoPoint> points = GetValidGeoPoints();
        if(points == null)
            return BaitBoatComHelper.getCurrentPosition();
        return BoundingBoxE6.fromGeoPoints(points).getCenter();
    }
}
