package de.dorvoria.baitboatremotev2.Helper.FileHelper;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.osmdroid.util.GeoPoint;

/**
 * Keeps saved routes in one serialized file in app-private storage, cached in memory after the
 * first read, as SavedPointsHelper does for points. Call initRoutesHelper before anything else.
 */
public class SavedRoutesHelper {

    // Action strings stored in SavedRoutePointObject.action; the spiral ones are prefixes that a
    // percentage follows, e.g. "SpiralLeft50".
    public static final String Action_OpenLeft = "ReleaseLeft";
    public static final String Action_OpenRight = "ReleaseRight";
    public static final String Action_HopperLeft = "HopperLeft";
    public static final String Action_HopperRight = "HopperRight";
    public static final String Action_LightSwitchOff = "LightOff";
    public static final String Action_PowerLedOn = "PowerLed";
    public static final String Action_SpiralLeft = "SpiralLeft";
    public static final String Action_SpiralRight = "SpiralRight";
    public static final String Action_SpiralStop = "SpiralStop";

    public enum RouteBaitSpiralInfo {
        NONE,
        LEFT,
        RIGHT,
        BOTH
    }

    private static Context _ctx;

    private static SavedRoutesContainer _curRoutes;

    private static String SavedRoutes = "SavedRoutes.bin";

    public static void initRoutesHelper(Context ctx){
        _ctx = ctx;
    }

    public static SavedRoutesContainer getCurRoutes(){
        if(_curRoutes == null){
            _curRoutes = ReadRoutes();
        }

        return _curRoutes;
    }

    /**
     * Drops the cache, so the next read comes from the file and in-memory edits of the routes
     * handed out before stay unsaved.
     */
    public static void clearRouteCache(){
        _curRoutes = null;
    }

    /**
     * A null argument re-saves the cached container, for example after its list was edited in
     * place. The cache is replaced only after a successful write.
     */
    public static void SaveRoutes(SavedRoutesContainer object){
        try {
            if(object == null)
                object = getCurRoutes();

            FileOutputStream fos = _ctx.openFileOutput(SavedRoutes, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(object);
            os.close();

            _curRoutes = object;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static SavedRoutesContainer ReadRoutes(){
        // A missing or unreadable file gives an empty container.
        SavedRoutesContainer object = new SavedRoutesContainer();
        try {
            FileInputStream fis = _ctx.openFileInput(SavedRoutes);
            ObjectInputStream is = new ObjectInputStream(fis);
            object = (SavedRoutesContainer)is.readObject();
            is.close();
        } catch (FileNotFoundException e) {
            // no routes saved yet
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return object;
    }

    /**
     * Appends to the cached list, saves at once, and returns the new random id.
     */
    public static UUID AddNewRoute(String routeName, ArrayList<SavedRoutePointObject> points){
        SavedRoutesContainer container = getCurRoutes();

        SavedRouteObject newRoute = new SavedRouteObject();
        newRoute._routeName = routeName;
        newRoute._routeIdentifier = UUID.randomUUID();
        newRoute.insertedAt = new Date();
        newRoute.setRouteGeoPoints(points);

        container.getRoutes().add(newRoute);
        SaveRoutes(container);
        return newRoute._routeIdentifier;
    }

    public static SavedRouteObject GetRouteById(UUID routeId){
        if(routeId == null)
            return null;

        for (SavedRouteObject route : getCurRoutes().getRoutes()) {
            if(route != null && routeId.equals(route._routeIdentifier))
                return route;
        }

        return null;
    }

    public static SavedRoutePointObject CreatePointsObject(GeoPoint point, String action, int isAction, String description){
        SavedRoutePointObject newPoint = new SavedRoutePointObject();
        newPoint._identifier = UUID.randomUUID();
        newPoint.action = action;
        newPoint.isAction = isAction;
        newPoint.description = description;
        newPoint.setGeoPoint(point);
        return newPoint;
    }

    /**
     * Which bait spirals the route turns on, so the user can be told what to fit before it starts.
     */
    public static RouteBaitSpiralInfo CheckBaitSpiralAction(UUID routeId){
        SavedRouteObject route = GetRouteById(routeId);
        if(route == null)
            return RouteBaitSpiralInfo.NONE;

        boolean left = false, right = false;
        for (SavedRoutePointObject point : route.getRouteGeoPoints()) {
            if(point.action == null)
                continue;
            left |= point.action.startsWith(Action_SpiralLeft);
            right |= point.action.startsWith(Action_SpiralRight);
        }

        if(left && right)
            return RouteBaitSpiralInfo.BOTH;
        if(left)
            return RouteBaitSpiralInfo.LEFT;
        return right ? RouteBaitSpiralInfo.RIGHT : RouteBaitSpiralInfo.NONE;
    }

    /**
     * Keep serialVersionUID unchanged, or old files fail to load and ReadRoutes returns an empty
     * container.
     */
    public static class SavedRoutesContainer implements Serializable{
        private static final long serialVersionUID = 3348290711L;

        private ArrayList<SavedRouteObject> routes = new ArrayList<SavedRouteObject>();

        /**
         * Returns the live list. Changes are kept only after SaveRoutes is called.
         */
        public ArrayList<SavedRouteObject> getRoutes(){
            return routes;
        }
    }

    public static class SavedRouteObject implements Serializable{
        private static final long serialVersionUID = 5512930487L;

        public String _routeName;

        public UUID _routeIdentifier;

        public Date insertedAt;

        private ArrayList<SavedRoutePointObject> routeGeoPoints = new ArrayList<SavedRoutePointObject>();

        public ArrayList<SavedRoutePointObject> getRouteGeoPoints(){
            return routeGeoPoints;
        }

        public void setRouteGeoPoints(ArrayList<SavedRoutePointObject> routePoints){
            routeGeoPoints = routePoints;
        }
    }

    public static class SavedRoutePointObject implements Serializable{
        private static final long serialVersionUID = 7730418826L;

        public UUID _identifier;

        /** "drive" for a point to drive to, else one of the Action_* strings. */
        public String action;

        /** Above 0 for a boat function played at the drive point before it. */
        public int isAction;

        public String description;

        private GeoPoint _geoPoint;

        public GeoPoint getGeoPoint() {
            return _geoPoint;
        }

        public void setGeoPoint(GeoPoint point) {
            this._geoPoint = point;
        }
    }
}
