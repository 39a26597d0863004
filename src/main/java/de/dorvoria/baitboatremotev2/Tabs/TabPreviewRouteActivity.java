/*
 * Previews the current route: its actions are listed with their action and distance, and the map
 * draws a red line with a metre label from a start point to every other valid point. The route is
 * fetched once by TabCurRouteHelper._curRouteId and cached in _tempRoute. The up, down and delete
 * buttons change that cached route's point list in place, then loadRouteActions rebuilds the list
 * and calls drawMap. Tapping an action makes its coordinates the start point of the drawing.
 * Steering is stopped when the preview opens.
 */
package de.dorvoria.baitboatremotev2.Tabs;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.SavedRoutesHelper;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.SavedRoutesHelper.SavedRouteObject;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.SavedRoutesHelper.SavedRoutePointObject;
import de.dorvoria.baitboatremotev2.Helper.Map.MapHelper;
import de.dorvoria.baitboatremotev2.Helper.Map.RouteHelper;
import de.dorvoria.baitboatremotev2.Helper.Map.SimpleTextOverlay;
import de.dorvoria.baitboatremotev2.Helper.Navigation.AutoPilotHelper;
import de.dorvoria.baitboatremotev2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;

public class TabPreviewRouteActivity extends Activity {
    MapView map;
    /**
     * Cached route, reset to null in onCreate and filled on first use by getCurrentTempRoute. All
     * moves and deletes act on this object.
     */
    SavedRouteObject _tempRoute = null;
    ArrayList<UUID> DisplayUUIDs;

    /**
     * Coordinates of the last tapped action. When null, drawMap uses the first valid route point
     * as the start.
     */
    GeoPoint _selStartPoint = null;

    /**
     * Id of the action tapped in the list; null when nothing or the header row is tapped, and
     * moveItemInList then does nothing.
     */
    UUID curSelectedActionId;

    void addItemToHashMap(String train, String from, String to, ArrayList<HashMap<String, String>> items){
        HashMap<String, String> listItem = new HashMap<String, String>();
        listItem.put("train", train);
        listItem.put("from", from);
        listItem.put("to", to);
        items.add(listItem);
    }

    private SavedRouteObject getCurrentTempRoute(){
        if(_tempRoute != null){
            return _tempRoute;
        }

        // Looked up only when the cache is empty, so later calls return the same object with its
        // edits.
        _tempRoute = SavedRoutesHelper.GetRouteById(TabCurRouteHelper._curRouteId);
        SavedRoutesHelper.clearRouteCache();
        return _tempRoute;
    }

    private void drawMap()
    {
        map.getOverlays().clear();
        map.getOverlays().clear();
        // Only valid points are drawn. A null result skips both the zoom and the drawing.
        final ArrayList<GeoPoint> pointList = new RouteHelper(getCurrentTempRoute()).GetValidGeoPoints();
        if(pointList != null){
            // The zoom to the box around all points runs 400 ms later, not at once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MapHelper.animateToBoundingBox(TabPreviewRouteActivity.this, map, BoundingBoxE6.fromGeoPoints
                            (pointList));
                }
            }, 400);
        }

        if(pointList != null){

            // The start is the point of the selected action, or else the first valid point. Points
            // equal to the start are skipped.
            final GeoPoint startPoint = _selStartPoint != null ? _selStartPoint : pointList.get(0);
            if(startPoint != null){
                for(int i = 0; i < pointList.size(); i++){
                    final GeoPoint currentPoint = pointList.get(i);
                    // Points equal to the start get no line, marker or label. A route point
                    // repeated at the start spot is therefore skipped too.
                    if(currentPoint.equals(startPoint)){
                        continue;
                    }

                    PathOverlay po = new PathOverlay(Color.RED, TabPreviewRouteActivity.this);
                    po.addPoint(startPoint);
                    po.addPoint(currentPoint);
                    map.getOverlays().add(po);
                    map.getOverlays().add(MapHelper.createSpotOverlay(this, currentPoint, false));

                    // The distance is cut to whole metres, so 123.7 becomes "123m".
                    String distance = String.format("%dm", (int)currentPoint.distanceTo(startPoint));

                    map.getOverlays().add(new SimpleTextOverlay(this, currentPoint, distance));

                }

                // The start marker is added after the lines, so it is drawn on top of them. Its id
                // is a fresh random string.
                Drawable newMarker = getResources().getDrawable(R.drawable.my_location_64_64);
                OverlayItem curMarker = new OverlayItem("" + UUID.randomUUID().toString(), "Start", "Route Start", startPoint);
                curMarker.setMarker(newMarker);
                curMarker.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);

                ArrayList<OverlayItem> list = new ArrayList<OverlayItem>();
                list.add(curMarker);

                // With a null listener, taps on the start marker are not handled.
                ItemizedIconOverlay<OverlayItem> myIconOverlay = new ItemizedIconOverlay<OverlayItem>(this, list, null);
                map.getOverlays().add(myIconOverlay);
            }
        }
    }

    /**
     * loads all actions of the current route to the list
     */
    private void loadRouteActions(){
        if(getCurrentTempRoute() != null){
            GeoPoint homePosition = AutoPilotHelper.get_homePosition();

            DisplayUUIDs = new ArrayList<UUID>();
            ListView lv = (ListView)findViewById(R.id.lstEditRouteRouteActions);
            ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

            // The header names home when a home position exists, and the values below are then
            // measured from it; else from the boat's current position.
            String distanceNameString =  homePosition != null ? "Entfernung(m)(home)" : "Entfernung(m)";
            // Example: with a home position set, a drive point 250 m from home shows "250m…"
            // measured from home, not from the boat.
            GeoPoint distanceFrom = homePosition != null ? homePosition : BaitBoatComHelper.getCurrentPosition();

            addItemToHashMap("Name", "Aktion", distanceNameString, items);

            for(SavedRoutePointObject point : getCurrentTempRoute().getRouteGeoPoints()){

                String validName = point.description != null ? point.description : "N/A";
                boolean validPoint = point.getGeoPoint() != null;
                // An action counts as driving when it is null or exactly "drive".
                boolean driveAction = (point.action == null || point.action.equals("drive"));

                String fromValue = point.action;
                // Only points with coordinates and a drive action get a distance; every other row
                // shows "-".
                String toValue = validPoint && driveAction ? String.valueOf
                        (distanceFrom.distanceTo(point.getGeoPoint())) + "m" : "-";
                addItemToHashMap(validName, fromValue, toValue , items);
                // One id per route point, in route order, so DisplayUUIDs index i is also route
                // point i.
                DisplayUUIDs.add(point._identifier);
            }
            SimpleAdapter adapter = new SimpleAdapter(this, items, R.layout
                    .er_points_table_row, new String[] {"train", "from", "to"}, new
                    int[] {R.id.TRAIN_CELL, R.id.FROM_CELL, R.id.TO_CELL});
            lv.setAdapter(adapter);
        }
        ((EditText)findViewById(R.id.txtEditRouteName)).setText(String.valueOf(getCurrentTempRoute()._routeName));
        ((EditText)findViewById(R.id.txtEditRouteDesc)).setText(String.valueOf(getCurrentTempRoute()
                ._routeIdentifier));

        // The map is redrawn after every list rebuild, so it follows moves and deletes.
        drawMap();
    }

    /**
     * moves the current item in the list
     * @param direction defines the direction. 1 for up, 0 for down and -1 for delete.
     */
    void moveItemInList(int direction){
        // direction 0 swaps the action with the next one, 1 with the previous one, and -1 removes
        // it. Example: with [A, B, C] and B selected, 1 gives [B, A, C] and 0 gives [A, C, B]. A
        // move past either end returns without reloading.
        if(curSelectedActionId == null)
            return;

        ArrayList<SavedRoutePointObject> objects = getCurrentTempRoute().getRouteGeoPoints();

        for(int i = 0; i < objects.size(); i++){
            if(objects.get(i)._identifier.equals(curSelectedActionId)){
                if(direction == 0){
                    if(i < objects.size() - 1){
                        Collections.swap(objects, i, i +1 );
                    }
                    else{
                        return;
                    }
                }
                else if(direction == 1) {
                    if(i < 1){
                        return;
                    }
                    Collections.swap(objects, i, i -1 );
                }
                else if(direction == -1){
                    // After a delete the selected id no longer matches any action, so later moves
                    // find nothing and do nothing.
                    objects.remove(i);
                }
                loadRouteActions();
                return;
            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _tempRoute = null;
        // Steering is stopped before the preview is shown.
        BaitBoatTabLayoutActivity._activityAP.stopedSteering();
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.new_tablayout_previewroute);


        this.map = (MapView) this.findViewById(R.id.mapEditRoutes1123);
        this.map.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);

        final GeoPoint startPoint = BaitBoatComHelper.getCurrentPosition();
        final IMapController mapController = this.map.getController();
        mapController.setCenter(startPoint);

        this.map.setBuiltInZoomControls(true);
        this.map.setMaxZoomLevel(21);
        mapController.setZoom(17);
        this.map.setUseDataConnection(true); //lets the mapView load online tiles using the network connection.
        this.map.setMultiTouchControls(true);

        // Without a selected route there is nothing to preview.
        if(TabCurRouteHelper._curRoute == null) {
            finish();
            return;
        }

        loadRouteActions();
        Button btnAbort = (Button)findViewById(R.id.btnEditRouteAbort);

        btnAbort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports RESULT_OK and closes.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        ListView lv = (ListView)findViewById(R.id.lstEditRouteRouteActions);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The highlight is cleared on every visible row before the tapped one is marked.
                for(int j = 0; j < adapterView.getChildCount(); j++)
                    adapterView.getChildAt(j).setBackgroundColor(Color.TRANSPARENT);

                if(position <= 0){
                    curSelectedActionId = null;
                }
                else{
                    // In this branch position is at least 1, so the index is always position - 1, skipping the
                    // header row.
                    curSelectedActionId = DisplayUUIDs.get(position >= 1 ? position -1 : position);
                    view.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_light));
                    // The same index works for the route points, because DisplayUUIDs was filled
                    // in route order. An action without coordinates sets null, and drawMap then
                    // falls back to the first valid point.
                    _selStartPoint = getCurrentTempRoute().getRouteGeoPoints().get(position >= 1 ? position -1 : position).getGeoPoint();
                    drawMap();
                }

            }
        });

        // Up, down and delete map to directions 1, 0 and -1 of moveItemInList.
        ImageButton btnMoveUp = (ImageButton)findViewById(R.id.btnMoveUp);
        btnMoveUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveItemInList(1);
            }
        });

        ImageButton btnMoveDown = (ImageButton)findViewById(R.id.btnMoveDown);
        btnMoveDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveItemInList(0);
            }
        });

        ImageButton btnDelete = (ImageButton)findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveItemInList(-1);
            }
        });

    }

    @Override
    public void onResume(){
        // On the first start this runs after onCreate, so the list and map are built twice.
        super.onResume();
        // The cached route keeps the moves and deletes made here while the activity is away.
        loadRouteActions();
    }
}
