/*
 * Lists the saved points, newest-to-oldest by SavedPointsHelper's date order and filtered by the
 * distance range spinner, beside a map centred on the boat. It lets the user rename or move the
 * selected point, delete it, save the current boat position through a dialog, or open another
 * activity to add points by hand. Tapping a row stores its id in curSelectedPointId, fills the
 * edit fields and marks the point on the map. loadPoints rebuilds the list after every change and
 * on each resume. The boat position listener is registered only between onResume and onPause.
 */
package de.dorvoria.baitboatremotev2.Tabs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import de.dorvoria.baitboatremotev2.CustomDialogs.SavePositionDialog;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComListener;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.IBaitboatComListener;
import de.dorvoria.baitboatremotev2.Helper.Comperator.RunnableWithArg;
import de.dorvoria.baitboatremotev2.Helper.Comperator.SavePointsDateComperator;
import de.dorvoria.baitboatremotev2.Helper.Comperator.SpinnerRangeFilter;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.SavedPointsHelper;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.SavedPointsHelper.SavedPointObject;
import de.dorvoria.baitboatremotev2.Helper.Map.MapHelper;
import de.dorvoria.baitboatremotev2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class TabPointsActivity extends Activity {

    /**
     * Id of the point picked in the list; null when nothing or the header row is picked, and the
     * save and delete buttons then do nothing.
     */
    UUID curSelectedPointId;
    ArrayAdapter<String> DisplayedPointsAdapter;
    IBaitboatComListener _comListener;
    /**
     * Ids of the listed points in row order, so list row n belongs to DisplayUUIDs.get(n - 1),
     * since row 0 is the header.
     */
    ArrayList<UUID> DisplayUUIDs;
    MapView map;
    private void initiatePopupWindow()
    {
        // The boat position is read once, so the dialog is prefilled with where the boat is at the
        // moment the button is pressed.
        final GeoPoint curPosition = BaitBoatComHelper.getCurrentPosition();
        SavePositionDialog dialog = new SavePositionDialog();

        // Both callbacks only reload the list, so the new point shows up whichever way the dialog
        // ends.
        dialog.setCallbacks(new Runnable() {
            @Override
            public void run() {
                loadPoints();
            }
        }, new RunnableWithArg() {
            @Override
            public void run() {
                loadPoints();
            }
        }).setPosition(String.valueOf(curPosition.getLatitude()), String.valueOf(curPosition.getLongitude()))
                .show(getFragmentManager(), "SavePositionDialog");
    }

    /**
     * SimpleAdapter in loadPoints binds the keys "train", "from" and "to" to the three cells of a
     * row, which here hold name, date and distance.
     */
    void addItemToHashMap(String train, String from, String to, ArrayList<HashMap<String, String>> items){
        HashMap<String, String> listItem = new HashMap<String, String>();
        listItem.put("train", train);
        listItem.put("from", from);
        listItem.put("to", to);
        items.add(listItem);
    }

    /**
     * loads all saved points within the selected range into the list.
     */
    private void loadPoints(){
        SavedPointsHelper.SavePointsContainer container = SavedPointsHelper.getSavedPoints();
        if(container == null)
            return;

        // Rebuilt on every load so the ids stay aligned with the rows of the new adapter.
        DisplayUUIDs = new ArrayList<UUID>();
        ListView lv = (ListView)findViewById(R.id.lstPointsPointslist);
        ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
        // Row 0 is a header built like a data row, which is why list positions are shifted by one.
        addItemToHashMap("Name", "Datum", "Entfernung(m)", items);

        ArrayList<SavedPointObject> listToDisplay = container.getSavedPoints();
        // The list is sorted in place, in reverse of the order SavePointsDateComperator gives.
        Collections.sort(listToDisplay, Collections.reverseOrder(new SavePointsDateComperator()));
        GeoPoint curPos = BaitBoatComHelper.getCurrentPosition();
        for(SavedPointObject item : listToDisplay){
            // Points without coordinates are always shown. Others pass only within the range in
            // SpinnerRangeFilter.CurrentValue: with 500, a point 620 m away is hidden and one 480
            // m away is kept.
            if(item._geoPoint == null || item._geoPoint.distanceTo(curPos) <= SpinnerRangeFilter.CurrentValue){
                // A date shows as day.month.year, and a point with no date shows "N/A".
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                String dateDisplay = "N/A";
                if(item.dateInsert != null){
                    dateDisplay = sdf.format(item.dateInsert);
                }
                addItemToHashMap(item.pointName, dateDisplay, item._geoPoint != null ? String.valueOf(item._geoPoint
                        .distanceTo(BaitBoatComHelper.getCurrentPosition())) : "-" , items);
                // The id is added in the same step as its row to keep both lists in step.
                DisplayUUIDs.add(item._identifier);
            }
        }
        SimpleAdapter adapter = new SimpleAdapter(this, items, R.layout
                .points_table_row, new String[] {"train", "from", "to"}, new int[] {R.id.TRAIN_CELL, R.id.FROM_CELL, R.id.TO_CELL});
        lv.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate the layout for this activity
        setContentView(R.layout.new_tablayout_points);
        loadPoints();
        // The edited name and coordinates are written back to the selected point, and the list is
        // reloaded to show them.
        Button btnSavePoint = (Button)findViewById(R.id.btnPointsSavePoint);
        btnSavePoint.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Nothing happens unless a point is selected. Coordinates that are no numbers are
            // rejected, as in SavePositionDialog.
            SavedPointObject point = SavedPointsHelper.GetPointById(curSelectedPointId);
            if(point != null){
                String newName = ((EditText)findViewById(R.id.pointsPointName)).getText().toString();
                GeoPoint newPoint = MapHelper.GeoPointFromString(((EditText)findViewById(R.id.txtPointsNewLat)).getText().toString(),
                        ((EditText)findViewById(R.id.txtPointsNewLon)).getText().toString());
                if(newPoint == null){
                    Toast.makeText(TabPointsActivity.this, "Ungültige Koordinaten.", Toast.LENGTH_SHORT).show();
                    return;
                }
                SavedPointsHelper.UpdatePointById(point._identifier, newName, newPoint);
                loadPoints();
            }
        }
    });
        ListView lv = (ListView)findViewById(R.id.lstPointsPointslist);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            // The highlight is cleared on every visible row before the tapped one is marked.
            for(int j = 0; j < adapterView.getChildCount(); j++)
                adapterView.getChildAt(j).setBackgroundColor(Color.TRANSPARENT);

            // Tapping the header clears the selection, but the edit fields keep their last text.
            if(position <= 0){
                curSelectedPointId = null;
            }
            else{
                // row 0 is the header, so the point index is shifted by one
                SavedPointObject point = SavedPointsHelper.GetPointById(DisplayUUIDs.get(position - 1));
                curSelectedPointId = point._identifier;
                ((EditText)findViewById(R.id.pointsPointName)).setText(String.valueOf(point.pointName));
                // A point saved without coordinates leaves the fields empty and the map as it is.
                ((EditText)findViewById(R.id.txtPointsNewLat)).setText(point._geoPoint != null ? String.valueOf(point._geoPoint.getLatitude()) : "");
                ((EditText)findViewById(R.id.txtPointsNewLon)).setText(point._geoPoint != null ? String.valueOf(point._geoPoint.getLongitude()) : "");
                view.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_light));
                if(point._geoPoint == null)
                    return;
                map.getController().setCenter(point._geoPoint);
                // All overlays are removed first, so only the selected spot is marked.
                map.getOverlays().clear();
                map.getOverlays().add(MapHelper.createSpotOverlay(TabPointsActivity.this, point._geoPoint, false));
            }
        }
    });

        // The map is assigned after the item listener is set; the listener reads it only on a tap,
        // which comes after onCreate has returned.
        map = (MapView)findViewById(R.id.new_tab_points_map);
        map.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
        GeoPoint startPoint = BaitBoatComHelper.getCurrentPosition();
        final IMapController mapController = map.getController();
        mapController.setCenter(startPoint);
        map.setBuiltInZoomControls(true);
        map.setMaxZoomLevel(21);
        mapController.setZoom(17);
        map.setUseDataConnection(true); //lets the mapView load online tiles using the network connection.
        map.setMultiTouchControls(true);

        // Re-centres once more after 100 ms, using whatever the boat position is then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mapController.setCenter(BaitBoatComHelper.getCurrentPosition());
            }
        }, 100);

        // Created here but registered only in onResume, which always runs after onCreate.
        _comListener = new IBaitboatComListener() {
            @Override
            public void notifiyPositionChanged(final GeoPoint newPoint) {
                // Position updates are moved to the UI thread because Android views may only be
                // changed there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MapHelper.UpdateBoatPosition(newPoint, TabPointsActivity.this, map);
                        map.getController().animateTo(BaitBoatComHelper.getCurrentPosition());
                    }
                });
            }

            @Override
            public void notifyUltraSonicRdy(double height) {

            }

            @Override
            public void connectionStateChanged(boolean newState) {

            }
        };

        Button btnSaveCurrent = (Button)findViewById(R.id.btnPointsSaveCurrent);
        btnSaveCurrent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initiatePopupWindow();
            }
        });

        Button btnAddPoint = (Button)findViewById(R.id.btnPointsAddManuel);
        btnAddPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When that activity returns, onResume reloads the list, so points added there
                // appear.
                Intent myIntent = new Intent(TabPointsActivity.this, AddPointsMapActivity.class);
                TabPointsActivity.this.startActivity(myIntent);
            }
        });

        Button btnDeleteCurPoint = (Button)findViewById(R.id.btnDeleteThisPoint);
        btnDeleteCurPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCurPoint();
            }
        });

        Spinner filterSpinner = (Spinner)findViewById(R.id.pointsDistanceFilter);
        // Each change of the range spinner reloads the list with the new filter.
        SpinnerRangeFilter.setOnSpinnerChanged(filterSpinner, new Runnable() {
            @Override
            public void run() {
                loadPoints();
            }
        });
    }

    /**
     * Searches for the selected id and removes the first match, saves, reloads and stops. If no
     * point matches, nothing is saved. The id is not cleared, so pressing delete again finds no
     * match.
     */
    void deleteCurPoint(){
        if(curSelectedPointId == null)
            return;

        ArrayList<SavedPointObject> list = SavedPointsHelper.getSavedPoints().getSavedPoints();
        for(int i = 0; i < list.size(); i++){
            if(list.get(i)._identifier.equals(curSelectedPointId)){
                list.remove(i);
                SavedPointsHelper.SavePoints(null);
                loadPoints();
                return;
            }
        }

    }

        @Override
        public void onResume(){
            super.onResume();
            // Paired with removeListener in onPause, so position updates reach this map only while
            // it is in the foreground.
            BaitBoatComListener.addListener(_comListener);
            Spinner filterSpinner = (Spinner)findViewById(R.id.pointsDistanceFilter);
            // The spinner is refreshed before the list is reloaded.
            SpinnerRangeFilter.updateSpinner(filterSpinner);
            loadPoints();
        }

        @Override
        public void onPause(){
            super.onPause();
            BaitBoatComListener.removeListener(_comListener);
        }
    }
