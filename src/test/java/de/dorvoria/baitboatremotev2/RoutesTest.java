/*
 * Robolectric tests that save, check and drive boat routes, both through SavedRoutesHelper
 * directly and through the tab activities as a user would. Most routes come from addRoute and lie
 * between two fixed points, NORTH and END. UI tests build the whole tab layout, switch to tab 3
 * and pick a row with selectRoute. They then press buttons and check the results in static state:
 * the route store, BaitBoatComHelper.ChannelStates, the autopilot's mode and point index, and the
 * home position. That state outlives a test, so the home position is reset in a finally block.
 */
package de.dorvoria.baitboatremotev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.ChannelHelper;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.SavedRoutesHelper;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.SavedRoutesHelper.RouteBaitSpiralInfo;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.SavedRoutesHelper.SavedRouteObject;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.SavedRoutesHelper.SavedRoutePointObject;
import de.dorvoria.baitboatremotev2.Helper.Navigation.AutoPilotHelper;
import de.dorvoria.baitboatremotev2.Tabs.BaitBoatTabLayoutActivity;
import de.dorvoria.baitboatremotev2.Tabs.TabApActivity;
import de.dorvoria.baitboatremotev2.Tabs.TabEditRouteActivity;
import de.dorvoria.baitboatremotev2.Tabs.TabPreviewRouteActivity;

@RunWith(RobolectricTestRunner.class)
public class RoutesTest {
    // the position the routes tab gives the boat when none is connected
    private static final GeoPoint START = new GeoPoint(51.305783, 6.57286);
    /**
     * Six metres from START at bearing 0, so due north; osmdroid's destinationPoint takes metres
     * and degrees.
     */
    private static final GeoPoint NORTH = START.destinationPoint(6, 0);
    // the simulated boat, heading north, must turn before it drives on to the end
    private static final GeoPoint END = NORTH.destinationPoint(25, 120);

    /**
     * Every route built here has a drive point at NORTH ("Nord"), then one action point per
     * argument at the same place with isAction 1, then a drive point at END ("Ziel"). So one
     * action gives three points, with the action at index 1.
     */
    private static UUID addRoute(String name, String... actions) {
        ArrayList<SavedRoutePointObject> points = new ArrayList<SavedRoutePointObject>();
        points.add(SavedRoutesHelper.CreatePointsObject(NORTH, "drive", 0, "Nord"));
        for (String action : actions)
            points.add(SavedRoutesHelper.CreatePointsObject(NORTH, action, 1, "BaitBoatFunction"));
        points.add(SavedRoutesHelper.CreatePointsObject(END, "drive", 0, "Ziel"));
        return SavedRoutesHelper.AddNewRoute(name, points);
    }

    /**
     * The helper is initialised with the application context and its route cache is then emptied.
     * A second call after AddNewRoute therefore makes the next lookup read the routes again, not
     * reuse the cached ones.
     */
    private static void initHelper() {
        SavedRoutesHelper.initRoutesHelper(RuntimeEnvironment.getApplication());
        SavedRoutesHelper.clearRouteCache();
    }

    @Test
    public void routesPersistAcrossAReloadOfTheHelper() {
        initHelper();
        UUID id = addRoute("See", SavedRoutesHelper.Action_HopperLeft);
        initHelper();

        SavedRouteObject route = SavedRoutesHelper.GetRouteById(id);
        assertEquals("See", route._routeName);
        // Nord, the hopper action and Ziel.
        assertEquals(3, route.getRouteGeoPoints().size());
        SavedRoutePointObject action = route.getRouteGeoPoints().get(1);
        assertEquals(SavedRoutesHelper.Action_HopperLeft, action.action);
        assertEquals(1, action.isAction);
        assertEquals(NORTH.getLatitude(), action.getGeoPoint().getLatitude(), 1e-9);
        // Unknown and null ids both give null rather than throwing.
        assertNull(SavedRoutesHelper.GetRouteById(UUID.randomUUID()));
        assertNull(SavedRoutesHelper.GetRouteById(null));
    }

    @Test
    public void spiralCheckTellsWhichSpiralsARouteTurnsOn() {
        initHelper();
        // A spiral action is the action constant with a number appended, here 50 and 25.
        String left = SavedRoutesHelper.Action_SpiralLeft + "50";
        String right = SavedRoutesHelper.Action_SpiralRight + "25";
        String stop = SavedRoutesHelper.Action_SpiralStop;
        // A stop after the left spiral still counts as LEFT, so stops do not cancel a spiral in
        // this check.
        assertEquals(RouteBaitSpiralInfo.LEFT, SavedRoutesHelper.CheckBaitSpiralAction(addRoute("L", left, stop)));
        assertEquals(RouteBaitSpiralInfo.RIGHT, SavedRoutesHelper.CheckBaitSpiralAction(addRoute("R", right)));
        // Right listed before left still gives BOTH, so order does not matter.
        assertEquals(RouteBaitSpiralInfo.BOTH, SavedRoutesHelper.CheckBaitSpiralAction(addRoute("LR", right, left)));
        // A hopper action and a stop turn no spiral on.
        assertEquals(RouteBaitSpiralInfo.NONE, SavedRoutesHelper.CheckBaitSpiralAction(
                addRoute("0", SavedRoutesHelper.Action_HopperRight, stop)));
        assertEquals(RouteBaitSpiralInfo.NONE, SavedRoutesHelper.CheckBaitSpiralAction(null));
    }

    @Test
    public void autodriveOfAShortRouteReachesItsEndAndPlaysItsAction() throws Exception {
        BaitBoatTabLayoutActivity app = Robolectric.buildActivity(BaitBoatTabLayoutActivity.class).setup().get();
        addRoute("Kurz", SavedRoutesHelper.Action_LightSwitchOff);
        // ChannelStates is indexed from zero, so the light's channel number minus one.
        int light = ChannelHelper.ChannelConfig.Light - 1;
        // Preset to 800 so that the 50 asserted at the end can only come from the route's
        // light-off action.
        BaitBoatComHelper.ChannelStates[light] = 800;

        // as a user: the routes tab, the route's row, start route, then start on the autopilot tab
        app.getTabHost().setCurrentTab(3);
        // Tab 3 is the routes tab.
        selectRoute(app.getCurrentActivity(), "Kurz");
        app.getCurrentActivity().findViewById(R.id.btnRoutesStartRoute).performClick();
        // Starting the route switches the current tab to the autopilot, as the cast shows.
        TabApActivity ap = (TabApActivity) app.getCurrentActivity();
        ap.findViewById(R.id.imgButtonStartDrive).performClick();
        assertEquals(TabApActivity.AutopilotMode.AUTODRIVE, TabApActivity.curApStatus);

        // the autopilot's timer ticks every 500 ms on the UI thread
        for (int i = 0; i < 600 && TabApActivity.curApStatus != TabApActivity.AutopilotMode.IDLE; i++) {
            // Real time passes so the timer can fire, and the main looper is then drained so its
            // posted work runs; at most 600 rounds, about 60 s, ending as soon as the mode is
            // IDLE.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(TabApActivity.AutopilotMode.IDLE, TabApActivity.curApStatus);
        // Index 2 is Ziel, the last of the three points.
        assertEquals(2, ap.curPointIndex);
        assertTrue(BaitBoatComHelper.getCurrentPosition().distanceTo(END) < 4);
        assertEquals(50, BaitBoatComHelper.ChannelStates[light]);
    }

    /** Clicks the routes list's row whose name is the given one. */
    private static void selectRoute(Activity routes, String name) {
        ListView list = (ListView) routes.findViewById(R.id.lstRoutesList);
        // Scanning starts at row 1, so row 0 is never compared.
        int row = 1;
        // Each row is a HashMap holding the route's name under "from".
        while (!name.equals(((HashMap<?, ?>) list.getAdapter().getItem(row)).get("from")))
            row++;
        // A fresh row view is made for the click, with the row as both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    @Test
    public void editorStoresANewRouteOnlyOnceItHasAPointToDriveTo() {
        BaitBoatTabLayoutActivity app = Robolectric.buildActivity(BaitBoatTabLayoutActivity.class).setup().get();
        app.getTabHost().setCurrentTab(3);
        Activity routes = app.getCurrentActivity();
        // The count before the editor runs, so the test does not depend on routes other tests
        // stored.
        int stored = SavedRoutesHelper.getCurRoutes().getRoutes().size();
        routes.findViewById(R.id.btnRouteAddNew).performClick();
        // Robolectric records rather than starts the editor, so its intent is taken and the editor
        // is built from it.
        Intent edit = shadowOf(routes).getNextStartedActivityForResult().intent;
        TabEditRouteActivity editor = Robolectric.buildActivity(TabEditRouteActivity.class, edit).setup().get();

        // a boat function alone is no route
        editor.findViewById(R.id.btnEditRouteAddAction).performClick();
        // The latest dialog is the action popup; hopper left adds one action.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnPopupOpenHopperLeft).performClick();
        // Saving with only an action neither finishes the editor nor stores a route.
        editor.findViewById(R.id.btnEditRouteEditRoute).performClick();
        assertFalse(editor.isFinishing());
        assertEquals(stored, SavedRoutesHelper.getCurRoutes().getRoutes().size());
        assertTrue(ShadowToast.showedToast("Bitte zuerst einen Punkt zur Route hinzufügen."));

        editor.findViewById(R.id.btnEditRouteAddPoint).performClick();
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        ListView points = (ListView) choose.findViewById(R.id.lstEditRouteAddPointPopup);
        // The first entry of the add-point popup becomes the route's point to drive to.
        points.performItemClick(points.getAdapter().getView(0, null, points), 0, 0);
        editor.findViewById(R.id.btnEditRouteEditRoute).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(stored + 1, SavedRoutesHelper.getCurRoutes().getRoutes().size());
    }

    @Test
    public void autopilotTabShowsAShorterRouteChosenAfterAStartPastItsEnd() {
        BaitBoatTabLayoutActivity app = Robolectric.buildActivity(BaitBoatTabLayoutActivity.class).setup().get();
        ArrayList<SavedRoutePointObject> points = new ArrayList<SavedRoutePointObject>();
        // Three open-left actions come before the single drive point, giving four points.
        for (int i = 0; i < 3; i++)
            points.add(SavedRoutesHelper.CreatePointsObject(NORTH, SavedRoutesHelper.Action_OpenLeft, 1, "BaitBoatFunction"));
        points.add(SavedRoutesHelper.CreatePointsObject(END, "drive", 0, "Ziel"));
        SavedRoutesHelper.AddNewRoute("Erst Aktionen", points);
        // A route with no actions, so only two points.
        addRoute("Zwei");

        // the start plays the leading actions: the current point is the fourth
        app.getTabHost().setCurrentTab(3);
        selectRoute(app.getCurrentActivity(), "Erst Aktionen");
        app.getCurrentActivity().findViewById(R.id.btnRoutesStartRoute).performClick();
        TabApActivity ap = (TabApActivity) app.getCurrentActivity();
        ap.findViewById(R.id.imgButtonStartDrive).performClick();
        // Stopping leaves the point index where the start put it.
        ap.findViewById(R.id.btnAPStop).performClick();
        // Index 3 is END, after the three leading actions.
        assertEquals(3, ap.curPointIndex);

        app.getTabHost().setCurrentTab(3);
        // The earlier start left curPointIndex at 3, past Zwei's last index 1. That is the case
        // the rest of this test exercises.
        selectRoute(app.getCurrentActivity(), "Zwei");
        for (int i = 0; i < 2; i++) {
            app.getTabHost().setCurrentTab(3);
            app.getTabHost().setCurrentTab(0);
        }
        // The autopilot's action list must still be built for the newly chosen route.
        assertEquals(3, ((ListView) ap.findViewById(R.id.lstApRouteActions)).getAdapter().getCount());
    }

    @Test
    public void previewMeasuresFromHomeLinksEveryPointToTheChosenStartAndKeepsMovesOverAPause() {
        BaitBoatTabLayoutActivity app = Robolectric.buildActivity(BaitBoatTabLayoutActivity.class).setup().get();
        addRoute("Vorschau", SavedRoutesHelper.Action_HopperLeft);
        app.getTabHost().setCurrentTab(3);
        Activity routes = app.getCurrentActivity();
        selectRoute(routes, "Vorschau");
        // With home at END, the preview's distances are measured from END; reset to null in the
        // finally block.
        AutoPilotHelper.set_homePosition(END);
        try {
            routes.findViewById(R.id.btnPreviewRoute).performClick();
            ActivityController<TabPreviewRouteActivity> preview = Robolectric.buildActivity(
                    TabPreviewRouteActivity.class, shadowOf(routes).getNextStartedActivity()).setup();
            ListView list = (ListView) preview.get().findViewById(R.id.lstEditRouteRouteActions);
            // Row 1 shows the distance from home to NORTH, formatted as the double followed by
            // "m".
            assertEquals(END.distanceTo(NORTH) + "m", ((HashMap<?, ?>) list.getAdapter().getItem(1)).get("to"));

            // the end as start: both points at NORTH, the first one too, get a line to it
            list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
            // Each PathOverlay on the preview map is one drawn line.
            int lines = 0;
            for (Overlay o : ((MapView) preview.get().findViewById(R.id.mapEditRoutes1123)).getOverlays())
                lines += o instanceof PathOverlay ? 1 : 0;
            assertEquals(2, lines);

            // Moves the selected row, the end at row 3, up one place.
            preview.get().findViewById(R.id.btnMoveUp).performClick();
            // The move must survive the pause and resume.
            preview.pause().resume();
            // Ziel now sits at row 2, under the key "train".
            assertEquals("Ziel", ((HashMap<?, ?>) list.getAdapter().getItem(2)).get("train"));
        } finally {
            AutoPilotHelper.set_homePosition(null);
        }
    }

    @Test
    public void previewAfterDeletingTheSelectedRouteClosesAsWithNoRouteSelected() {
        BaitBoatTabLayoutActivity app = Robolectric.buildActivity(BaitBoatTabLayoutActivity.class).setup().get();
        addRoute("Weg");
        app.getTabHost().setCurrentTab(3);
        Activity routes = app.getCurrentActivity();
        selectRoute(routes, "Weg");
        // The selected route is deleted while its row is still the selection.
        routes.findViewById(R.id.btnDeleteThisRoute).performClick();
        // The preview is still started with an intent.
        routes.findViewById(R.id.btnPreviewRoute).performClick();

        Intent preview = shadowOf(routes).getNextStartedActivity();
        // finish() in onCreate: Android goes on to onDestroy, not to onResume
        assertTrue(Robolectric.buildActivity(TabPreviewRouteActivity.class, preview).create().get().isFinishing());
    }
}
