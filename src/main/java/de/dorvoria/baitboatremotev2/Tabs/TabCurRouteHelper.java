package de.dorvoria.baitboatremotev2.Tabs;

import de.dorvoria.baitboatremotev2.Helper.FileHelper.SavedRoutesHelper;

import java.util.UUID;

/**
 * The route selected on the routes tab, shared with the edit, preview and autopilot screens.
 */
public class TabCurRouteHelper {
    public static SavedRoutesHelper.SavedRouteObject _curRoute;
    public static UUID _curRouteId;

    public static void LoadRouteById(UUID routeId){
        _curRouteId = routeId;
        _curRoute = SavedRoutesHelper.GetRouteById(routeId);
    }
}
