/*
 * Lists saved routes near the boat's current position in a table, shows the selected route on an
 * osmdroid map, and starts the edit, preview, delete and start-route actions for it. loadRoutes
 * builds the rows and the DisplayUUIDs index in step, so the click handler can map a row position
 * back to a route id. The selection is shared with other screens through TabCurRouteHelper's
 * static fields, which the edit, start and delete actions read or clear. The position listener is
 * created in onCreate but is only registered with BaitBoatComListener between onResume and
 * onPause.
 */
package de.dorvoria.baitboatremotev2.Tabs;

import android.app.Activity;
import android.app.TabActivity;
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

import de.dorvoria.baitboatremotev2.CustomDialogs.BaitSpiralInfoPopup;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComListener;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.IBaitboatComListener;
import de.dorvoria.baitboatremotev2.Helper.Comperator.SaveRoutesDateComperator;
import de.dorvoria.baitboatremotev2.Helper.Comperator.SpinnerRangeFilter;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.SavedRoutesHelper;
import de.dorvoria.baitboatremotev2.Helper.Map.MapHelper;
import de.dorvoria.baitboatremotev2.Helper.Map.RouteHelper;
import de.dorvoria.baitboatremotev2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * The first three fields are rebuilt or refreshed by the list and map code below. DisplayUUIDs
 * holds the id of each shown row, in row order, without the header. curSelectedRoutesId is null
 * when no route row is selected.
 */
public class TabRoutesActivity extends Activity {
    MapView map;
    ArrayAdapter<String> DisplayedPointsAdapter;
    UUID curSelectedRoutesId;
    ArrayList<UUID> DisplayUUIDs;
    IBaitboatComListener _comListener;

    /**
     * Both edit buttons use this request code, so returning from the editor always reloads the
     * list.
     */
    public static final int REQUEST_EDIT_THIS_ROUTE = 1;

    @Override

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is not checked, so the list and fields also refresh when the editor was
        // cancelled. The description field shows the route's UUID, not a text description.
        if(requestCode == TabRoutesActivity.REQUEST_EDIT_THIS_ROUTE)
        {
            this.loadRoutes();

            if(TabCurRouteHelper._curRoute !=null)
            {
                EditText txtRoutesName = (EditText) findViewById(R.id.txtRoutesName);
                txtRoutesName.setText(String.valueOf(TabCurRouteHelper._curRoute._routeName));

                EditText txtRoutesDesc = (EditText) findViewById(R.id.txtRoutesDesc);
                txtRoutesDesc.setText(String.valueOf(TabCurRouteHelper._curRoute._routeIdentifier));
            }
        }
    }

    /* adding up data to the hashmap to read it in after */
    void addItemToHashMap(String nr, String name, String date, ArrayList<HashMap<String, String>> data)
    {
        // The keys "train", "from" and "to" must match the key array given to the SimpleAdapter in
        // loadRoutes. They hold the row number, name and date cells.
        HashMap<String, String> item = new HashMap<String, String>();
        item.put("train", nr);
        item.put("from", name);
        item.put("to", date);

        // now add up to the arraylist
        data.add(item);
    }

    /**
     * Rebuilds the table from scratch on each call. It puts the header row first, then one row per
     * route within range, and records the route ids in the same order, so table position p maps to
     * DisplayUUIDs index p-1.
     */
    private void loadRoutes() {
        DisplayUUIDs = new ArrayList<UUID>();

        // load up the listview
        final ListView lstDisplay = (ListView) findViewById(R.id.lstRoutesList);

        // add data to hashmap adapter
        ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
        // start with adding the header
        addItemToHashMap("Nr.", "Name", "Datum",data);

        // Sorts the list returned by getRoutes newest-first by reversing the date comparator's
        // order. The same list object is what deleteCurRoute later removes from.
        ArrayList<SavedRoutesHelper.SavedRouteObject> curRoutes = SavedRoutesHelper.getCurRoutes().getRoutes();
        // sort by date comperator
        Collections.sort(curRoutes, Collections.reverseOrder(new SaveRoutesDateComperator()));

        // The counter only advances for routes that are shown, so numbering stays 1, 2, 3… even
        // when the range filter skips routes.
        int counter = 1;

        // now iterate over the saved routes
        GeoPoint curPos = BaitBoatComHelper.getCurrentPosition();

        for(final SavedRoutesHelper.SavedRouteObject route : curRoutes)
        {
            RouteHelper tmpRouteHelper = new RouteHelper(route);
            // calculate distance between center and current position
            double distance = tmpRouteHelper.GetRouteCenter().distanceTo(curPos);
            // osmdroid's distanceTo gives metres from the route's centre to the current position.
            // A route is hidden when it is farther away than the spinner's current range.
            if(distance > SpinnerRangeFilter.CurrentValue)
                continue; // skip this route

            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            // Routes without an insert date show "N/A" instead of a formatted date such as
            // 05.03.2021.
            String dateFormated = route.insertedAt != null ? sdf.format(route.insertedAt) : "N/A";

            DisplayUUIDs.add(route._routeIdentifier);
            addItemToHashMap(String.valueOf(counter++) + ".",  route._routeName, dateFormated, data);
        }

        final	SimpleAdapter listeAdapter = new SimpleAdapter(
                this,
                data,
                R.layout.points_table_row,
                new String[]{"train", "from", "to"},
                new int[]{R.id.TRAIN_CELL, R.id.FROM_CELL, R.id.TO_CELL });

        lstDisplay.setAdapter(listeAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_tablayout_routes);

        // The list is filled before the map exists. It does not depend on the map, only on the
        // current position and the range filter.
        loadRoutes();

        /// init osm droi map
        map = (MapView) findViewById(R.id.mapViewRoutes);
        map.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);

        // center map on current position
        GeoPoint curPos = BaitBoatComHelper.getCurrentPosition();

        // The map starts centred on the current position at zoom 17, and users can zoom in up to
        // level 21.
        IMapController mapController = map.getController();
        mapController.setCenter(curPos);


        map.setBuiltInZoomControls(true);
        // allow downloading map tiles
        map.setUseDataConnection(true);
        mapController.setZoom(17);
        map.setMultiTouchControls(true);

        map.setMaxZoomLevel(21);

        // Receives position updates while the activity is resumed. Map changes are posted to the
        // UI thread because Android views may only be changed there.
        _comListener = new IBaitboatComListener() {
            @Override
            public void notifiyPositionChanged(final GeoPoint newPoint) {
                // re-clock the boat position etc on current view
                TabRoutesActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // Moves the boat marker to the new point, then pans the map to the
                        // helper's current position.
                        MapHelper.UpdateBoatPosition(newPoint, TabRoutesActivity.this, map);
                        // update boat position
                        GeoPoint curBoatPos = BaitBoatComHelper.getCurrentPosition();
                        map.getController().animateTo(curBoatPos);
                    }
                });
            }

            @Override
            public void notifyUltraSonicRdy(double cmDist) {

            }

            @Override
            public void connectionStateChanged(boolean isConnected) {

            }
        };

        final ListView lstDisplay = (ListView) findViewById(R.id.lstRoutesList);
        lstDisplay.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // remove other selections
                for (int j = 0; j < adapterView.getChildCount(); j++)
                    adapterView.getChildAt(j).setBackgroundColor(Color.TRANSPARENT);

                // Position 0 is the header row from loadRoutes. Clicking it clears the selection
                // after all visible rows were un-highlighted.
                if (position <= 0) {

                    curSelectedRoutesId = null;
                    return; // not a valid selection!
                }

                // search route with current identifier
                UUID routeId = DisplayUUIDs.get(position >= 1 ? position - 1 : position);
                // The header offset makes row 1 map to DisplayUUIDs[0]. The route is then looked
                // up again by id to get its full object.
                SavedRoutesHelper.SavedRouteObject routeObject = SavedRoutesHelper.GetRouteById(routeId);
                curSelectedRoutesId = routeObject._routeIdentifier;

                // write current selected route to helper
                TabCurRouteHelper.LoadRouteById(curSelectedRoutesId);

                EditText txtRoutesName = (EditText) findViewById(R.id.txtRoutesName);
                txtRoutesName.setText(String.valueOf(routeObject._routeName));

                EditText txtRoutesDesc = (EditText) findViewById(R.id.txtRoutesDesc);
                txtRoutesDesc.setText(String.valueOf(routeObject._routeIdentifier));

                // mark selected
                view.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_light));

                // display this route on current map and try to center route
                map.getOverlays().clear();
                // Clearing all overlays first removes the previously selected route, so only one
                // route is drawn at a time.
                MapHelper.addRouteOverlayToMap(TabRoutesActivity.this, map, routeObject.getRouteGeoPoints());

                final ArrayList<GeoPoint> pointList = (new RouteHelper(routeObject)).GetValidGeoPoints();

                // Centring is scheduled 400 ms later through a Handler on this thread, fitting the
                // map to the bounding box of the route's valid points.
                if (pointList != null) {
                    // try to center this route on the displayed map!
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BoundingBoxE6 newPos = BoundingBoxE6.fromGeoPoints(pointList);
                            MapHelper.animateToBoundingBox(TabRoutesActivity.this, map, newPos);
                        }
                    }, 400);
                }
            }
        });

        // register callback to edit current route
        Button btnEditThisRoute = (Button) findViewById(R.id.btnEditThisRoute);
        btnEditThisRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // open up new activity for editing first

                Intent intent = new Intent(TabRoutesActivity.this, TabEditRouteActivity.class);
                // Edits whatever route TabCurRouteHelper currently holds, which is the last
                // clicked row or the route restored after a previous edit.
                TabRoutesActivity.this.startActivityForResult(intent, REQUEST_EDIT_THIS_ROUTE);
            }
        });

        // register callback to edit new route, which is cleaning up active route in route helper
        Button btnRouteAddNew = (Button) findViewById(R.id.btnRouteAddNew);
        btnRouteAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // clear current route from TabRouteHelper
                TabCurRouteHelper._curRoute = null;
                // With both static fields cleared, the editor opens with no current route, which
                // makes it create a new one.
                TabCurRouteHelper._curRouteId = null;

                // open up new activity for editing first
                Intent intent = new Intent(TabRoutesActivity.this, TabEditRouteActivity.class);
                TabRoutesActivity.this.startActivityForResult(intent, REQUEST_EDIT_THIS_ROUTE);
            }
        });

        final Button btnRoutesStartRoute = (Button) findViewById(R.id.btnRoutesStartRoute);
        // change to driving tab when "Start Route Button" clicked!
        btnRoutesStartRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // This activity must be hosted inside a TabActivity. The cast fails otherwise.
                final TabActivity tabs = (TabActivity) TabRoutesActivity.this.getParent();

                Runnable startRouteRunnable = new Runnable() {
                	@Override
                	public void run(){
						// Without a connection, the current position is set to a fixed coordinate
						// so the driving tab has a position to work with. The runnable then
						// switches to tab 0, the driving tab.
						if (!BaitBoatComHelper.isConnected)
							// use a fixed default position when not connected
		                    BaitBoatComHelper.setCurrentPosition(new GeoPoint(51.305783, 6.57286));
		
		                // change to "Driving" Tab
		                tabs.getTabHost().setCurrentTab(0);
                	}
                };

                // Check whether the route uses the bait spirals; if so, show a hint before starting it
                SavedRoutesHelper.RouteBaitSpiralInfo spiralAction = SavedRoutesHelper.CheckBaitSpiralAction(TabCurRouteHelper._curRouteId);
                // The spiral check uses TabCurRouteHelper._curRouteId, not curSelectedRoutesId.
                // For LEFT or RIGHT the matching picture is shown; any other non-NONE value shows
                // the picture with both spirals.
                if(spiralAction != SavedRoutesHelper.RouteBaitSpiralInfo.NONE)
				{
					// create select dialog, is displayed befor starting route
					
					int _picture = R.drawable.rt4oben_beide_gesteckt;
					if(spiralAction == SavedRoutesHelper.RouteBaitSpiralInfo.LEFT)
						_picture = R.drawable.rt4oben_l_gesteckt;
					else if(spiralAction == SavedRoutesHelper.RouteBaitSpiralInfo.RIGHT)
						_picture = R.drawable.rt4oben_r_gesteckt;
						
					// The route starts only when the popup invokes startRouteRunnable through its
					// callback, not when the dialog is shown.
					BaitSpiralInfoPopup popup = new BaitSpiralInfoPopup();
					popup
						.SetPicture(_picture)
						.SetCallback(startRouteRunnable)
						.show(getFragmentManager(), "StartRestartRoute");
				}
				else
					// If no action is needed, continue with the default
					// runnable code
					startRouteRunnable.run();
            }
        });

        Button btnPreviewRoute = (Button) findViewById(R.id.btnPreviewRoute);
        btnPreviewRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent nextActivity = new Intent(TabRoutesActivity.this, TabPreviewRouteActivity.class);
                // The UUID is passed as a Serializable extra and is null when no row is selected.
                nextActivity.putExtra("routeId", curSelectedRoutesId);
                startActivity(nextActivity);
            }
        });

		Button btnDeleteThisRoute = (Button) findViewById(R.id.btnDeleteThisRoute);
        btnDeleteThisRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               deleteCurRoute();
            }
        });
        
        // Changing the range spinner rebuilds the table with the new distance limit.
        Spinner spnMapRouteOverlayFilter = (Spinner) findViewById(R.id.routesDistanceFilter);
        SpinnerRangeFilter.setOnSpinnerChanged(spnMapRouteOverlayFilter, new Runnable() {
            @Override
            public void run() {
                loadRoutes();
            }
        });
    }
    
    /**
     * Does nothing without a selection. Otherwise it removes the matching route from the shared
     * list, clears both selection states, saves to disk and rebuilds the table.
     */
    void deleteCurRoute() {
        if(curSelectedRoutesId == null)
            return;

        // deleting is fine
        ArrayList<SavedRoutesHelper.SavedRouteObject> curRoutes = SavedRoutesHelper.getCurRoutes().getRoutes();
        for(int i =0; i<  curRoutes.size(); i++)
        {
            if(curRoutes.get(i)._routeIdentifier.equals(curSelectedRoutesId))
            {
                curRoutes.remove(i);
                curSelectedRoutesId = null;
                TabCurRouteHelper._curRoute = null;
                TabCurRouteHelper._curRouteId = null;

                // save new routes to disk
                SavedRoutesHelper.SaveRoutes(null);

                // reload adapter
                this.loadRoutes();
                // Stopping after the first match is required, because removing shifts the
                // following items and would make the index skip one.
                break;
            }
        }
    }

    @Override
    public void onResume()
    {
        // Registering here and unregistering in onPause means position updates only move the map
        // while this tab is in the foreground. The spinner and list are refreshed because the
        // range or routes may have changed in another screen.
        super.onResume(); // Always call the superclass method first
        // register for bait boat com listener
        BaitBoatComListener.addListener(_comListener);
        SpinnerRangeFilter.updateSpinner((Spinner) findViewById(R.id.routesDistanceFilter));
        loadRoutes();
    }

    @Override
    public void onPause()
    {
        super.onPause(); // Always call the superclass method first
        // unregister for bait boat com listener
        BaitBoatComListener.removeListener(_comListener);
    }
}
