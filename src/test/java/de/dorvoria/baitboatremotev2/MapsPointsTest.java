/*
 * Drives the points tab and the points map as a user would: saving a point through its dialog,
 * picking a point without a position, recording a track and showing it again from KML, searching a
 * place against a local PlaceSearchServer, and saving a new point as home. pointsTab builds the
 * tab layout and switches to tab index 2, pointsMap opens the map through that tab's button, and
 * latestDialog idles first so a dialog shown by posted work is the one returned.
 */
package de.dorvoria.baitboatremotev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.FolderOverlay;
import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.List;

import baitboathost.PlaceSearchServer;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.SavedPointsHelper;
import de.dorvoria.baitboatremotev2.Helper.Navigation.AutoPilotHelper;
import de.dorvoria.baitboatremotev2.Tabs.AddPointsMapActivity;
import de.dorvoria.baitboatremotev2.Tabs.BaitBoatTabLayoutActivity;
import de.dorvoria.baitboatremotev2.Tabs.KMLChooseOverlayActivity;

@RunWith(RobolectricTestRunner.class)
public class MapsPointsTest {

    /**
     * Runs the tasks waiting on the main looper so posted UI work is done before the test looks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app started as Android does, showing the points tab. */
    private static Activity pointsTab() {
        BaitBoatTabLayoutActivity app = Robolectric.buildActivity(BaitBoatTabLayoutActivity.class).setup().get();
        // Index 2 is the points tab; getCurrentActivity returns the activity behind the chosen
        // tab.
        app.getTabHost().setCurrentTab(2);
        idle();
        return app.getCurrentActivity();
    }

    /** The points map, opened from the points tab's button. */
    private static ActivityController<AddPointsMapActivity> pointsMap() {
        Activity tab = pointsTab();
        tab.findViewById(R.id.btnPointsAddManuel).performClick();
        // The map is built from the intent the tab's button started.
        return Robolectric.buildActivity(AddPointsMapActivity.class, shadowOf(tab).getNextStartedActivity()).setup();
    }

    private static AlertDialog latestDialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void savedPointIsListedNewestFirstAndStoredOnDisk() throws Exception {
        // the app sets its helpers up once per process: point them at this test's files
        SavedPointsHelper.initPointsHelper(RuntimeEnvironment.getApplication());
        Activity tab = pointsTab();
        tab.findViewById(R.id.btnPointsSaveCurrent).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.txtPointName)).setText("Steg");
        ((EditText) dialog.findViewById(R.id.txtPointLat)).setText("51,3");
        // The latitude uses a comma, which is not accepted as a number.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // a wrong number shows the error and keeps the dialog open
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.txtPointErrorMsg).getVisibility());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.txtPointLat)).setText("51.3058");
        // With a dot the positive button goes through.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ListView list = (ListView) tab.findViewById(R.id.lstPointsPointslist);
        // The list shows the newest point at index 1, right after the first row; each row is a map
        // whose name is under the key train.
        assertEquals("Steg", ((HashMap<?, ?>) list.getAdapter().getItem(1)).get("train"));

        // The file is read as a serialized SavePointsContainer, to check the point reached disk
        // and not only the list.
        ObjectInputStream in = new ObjectInputStream(tab.openFileInput("SavedPoints.bin"));
        SavedPointsHelper.SavePointsContainer stored = (SavedPointsHelper.SavePointsContainer) in.readObject();
        in.close();
        boolean found = false;
        for (SavedPointsHelper.SavedPointObject p : stored.getSavedPoints())
            found |= p.pointName.equals("Steg") && p._geoPoint.getLatitude() == 51.3058;
        assertTrue(found);
    }

    @Test
    public void pointWithoutPositionCanBeChosenAndCoordinatesThatAreNoNumbersAreRejected() {
        SavedPointsHelper.initPointsHelper(RuntimeEnvironment.getApplication());
        // A point stored with a null position must still be listed and selectable.
        SavedPointsHelper.AddNewPoint("Ohne Position", null);
        Activity tab = pointsTab();
        ListView list = (ListView) tab.findViewById(R.id.lstPointsPointslist);
        int row = 1;
        while (!"Ohne Position".equals(((HashMap<?, ?>) list.getAdapter().getItem(row)).get("train")))
            row++;
        // The click goes through the list with the row's own view, as a tap would, and fills the
        // edit fields; without a position the latitude field stays empty.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        assertEquals("", ((EditText) tab.findViewById(R.id.txtPointsNewLat)).getText().toString());

        // Saving with empty coordinates is refused with a toast; the point is then deleted so it
        // does not stay in the stored list.
        tab.findViewById(R.id.btnPointsSavePoint).performClick();
        assertEquals("Ungültige Koordinaten.", ShadowToast.getTextOfLatestToast());
        tab.findViewById(R.id.btnDeleteThisPoint).performClick();
    }

    @Test
    public void recordedTrackIsSavedAsKmlAndShownAsChosenOverlay() {
        // External storage is reported as mounted before the map opens; the recorded track then
        // shows up in the chooser as a .kml file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<AddPointsMapActivity> controller = pointsMap();
        AddPointsMapActivity mapScreen = controller.get();
        View record = mapScreen.findViewById(R.id.btnStartRecord);
        // The first click starts recording and the second, after three positions, stops it.
        record.performClick();
        GeoPoint[] track = {new GeoPoint(51.3060, 6.5730), new GeoPoint(51.3070, 6.5730), new GeoPoint(51.3070, 6.5745)};
        // Each position set on BaitBoatComHelper while recording becomes a point of the track.
        for (GeoPoint p : track)
            BaitBoatComHelper.setCurrentPosition(p);
        record.performClick();

        mapScreen.findViewById(R.id.btnOverlays).performClick();
        KMLChooseOverlayActivity chooser = Robolectric.buildActivity(KMLChooseOverlayActivity.class,
                shadowOf(mapScreen).getNextStartedActivity()).setup().get();
        ListView files = (ListView) chooser.findViewById(R.id.kml_list);
        assertEquals(1, files.getAdapter().getCount());
        assertTrue(files.getAdapter().getItem(0).toString().endsWith(".kml"));
        files.setItemChecked(0, true);
        chooser.findViewById(R.id.btnKMLTake).performClick();
        // Pausing and resuming the map screen makes it load the overlay chosen in the chooser.
        controller.pause().resume();

        // The first item of a FolderOverlay on the map is read as the track line; shown stays null
        // if no such overlay exists.
        List<GeoPoint> shown = null;
        for (Overlay o : ((MapView) mapScreen.findViewById(R.id.mapViewAddPoints)).getOverlays())
            if (o instanceof FolderOverlay)
                shown = ((Polyline) ((FolderOverlay) o).getItems().get(0)).getPoints();
        assertNotNull(shown);
        // The shown line holds the same three points in the same order.
        assertEquals(track.length, shown.size());
        for (int i = 0; i < track.length; i++)
            assertEquals(track[i], shown.get(i));
    }

    @Test
    public void placeSearchCentresTheMapOrShowsTheLookupError() throws Exception {
        // The local search server runs from construction until stop in finally.
        PlaceSearchServer server = new PlaceSearchServer();
        try {
            AddPointsMapActivity mapScreen = pointsMap().get();
            MapView map = (MapView) mapScreen.findViewById(R.id.mapViewAddPoints);
            EditText search = (EditText) mapScreen.findViewById(R.id.txtLookupLocation);
            search.setText("krefeld");
            mapScreen.findViewById(R.id.btnLookupLocation).performClick();
            // Polls up to 50 × 100 ms = 5 s, idling each time so the search result posted back to
            // the main thread is applied, until the centre is within 0.001 of the expected
            // latitude.
            for (int i = 0; i < 50 && Math.abs(map.getMapCenter().getLatitude() - 51.3331) > 0.001; i++) {
                Thread.sleep(100);
                idle();
            }
            assertEquals(51.3331, map.getMapCenter().getLatitude(), 0.001);
            assertEquals(6.5623, map.getMapCenter().getLongitude(), 0.001);

            // A name without a result must end in the lookup error toast, polled the same way.
            search.setText("Atlantis");
            mapScreen.findViewById(R.id.btnLookupLocation).performClick();
            String error = mapScreen.getString(R.string.apm_lookup_Error);
            for (int i = 0; i < 50 && !error.equals(ShadowToast.getTextOfLatestToast()); i++) {
                Thread.sleep(100);
                idle();
            }
            assertEquals(error, ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }

    @Test
    public void homeActionDialogSaveButtonMakesTheNewPointHome() {
        AddPointsMapActivity mapScreen = pointsMap().get();
        // a point at the boat's position, saved with a generated name, becomes the selected one
        mapScreen.findViewById(R.id.btnEnterGeoCoords).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled so the saved point is selected before the home button is pressed.
        idle();
        mapScreen.findViewById(R.id.btnAPMSaveAsHome).performClick();
        // The home popup's own save button stores the selected point as the autopilot's home
        // position.
        latestDialog().findViewById(R.id.btnHomePopupSaveHome).performClick();
        idle();
        // the dialog passes the position as text, so it may differ in the last E6 digit
        assertEquals(BaitBoatComHelper.getCurrentPosition().getLatitude(), AutoPilotHelper.get_homePosition().getLatitude(), 1e-5);
        assertEquals(BaitBoatComHelper.getCurrentPosition().getLongitude(), AutoPilotHelper.get_homePosition().getLongitude(), 1e-5);
        assertEquals("Saved home!", ShadowToast.getTextOfLatestToast());
    }
}
