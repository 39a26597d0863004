/*
 * Edits the route that TabCurRouteHelper._curRouteId names, keeping every change in _points, which
 * loadRouteActions redraws as a table below one header row. Saved spots enter as drive entries
 * with isAction 0; buttons of dialog_choose_action add entries with isAction 1 that copy the
 * position of the nearest drive entry above them. _selIndex decides where inserts, moves and
 * deletes act. Saving writes _points into the stored route, or adds a new route, reloads
 * TabCurRouteHelper and finishes with RESULT_OK.
 */
package de.dorvoria.baitboatremotev2.Tabs;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import de.dorvoria.baitboatremotev2.Helper.FileHelper.SavedPointsHelper;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.SavedPointsHelper.SavedPointObject;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.SavedRoutesHelper;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.SavedRoutesHelper.SavedRouteObject;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.SavedRoutesHelper.SavedRoutePointObject;
import de.dorvoria.baitboatremotev2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.osmdroid.util.GeoPoint;

/**
 * Edits the route selected on the routes tab, or a new one when none is selected. Changes are made
 * on a copy of the point list and stored only by the save button.
 */
public class TabEditRouteActivity extends Activity {
    /**
     * The stored route as found at open time, or null for a new route; saveRoute looks it up again
     * by id before writing.
     */
    SavedRouteObject _route;
    /**
     * All edits act on this list; the table shows entry i at row i + 1 because of the header row.
     */
    ArrayList<SavedRoutePointObject> _points;
    /** Index into _points of the selected entry, -1 for none. */
    int _selIndex = -1;

    // Buttons of dialog_choose_action and the action each one stores.
    static final int[] ACTION_BUTTONS = {R.id.btnPopupOpenHopperLeft, R.id.btnPopupOpenHopperRight,
            R.id.btnPopupOpenRelaseLeft, R.id.btnPopupOpenRelaseRight, R.id.btnPopupPowerLedSwitch,
            R.id.btnPopupSwitchLightOff, R.id.btnSpiralL25, R.id.btnSpiralL50, R.id.btnSpiralL100,
            R.id.btnSpiralR25, R.id.btnSpiralR50, R.id.btnSpiralR100, R.id.btnSpiral0};
    /**
     * Paired with ACTION_BUTTONS by index, so both arrays must keep the same order and ACTIONS at
     * least the same length. Spiral entries append a percentage to the prefix, e.g. SpiralLeft
     * plus "50" gives "SpiralLeft50", which CheckBaitSpiralAction finds by prefix.
     */
    static final String[] ACTIONS = {SavedRoutesHelper.Action_HopperLeft, SavedRoutesHelper.Action_HopperRight,
            SavedRoutesHelper.Action_OpenLeft, SavedRoutesHelper.Action_OpenRight, SavedRoutesHelper.Action_PowerLedOn,
            SavedRoutesHelper.Action_LightSwitchOff, SavedRoutesHelper.Action_SpiralLeft + "25",
            SavedRoutesHelper.Action_SpiralLeft + "50", SavedRoutesHelper.Action_SpiralLeft + "100",
            SavedRoutesHelper.Action_SpiralRight + "25", SavedRoutesHelper.Action_SpiralRight + "50",
            SavedRoutesHelper.Action_SpiralRight + "100", SavedRoutesHelper.Action_SpiralStop};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_tablayout_editroute);

        // A null or unknown id yields null, and the screen then starts empty as a new route.
        _route = SavedRoutesHelper.GetRouteById(TabCurRouteHelper._curRouteId);
        _points = new ArrayList<SavedRoutePointObject>();
        if (_route != null) {
            // Only the list is new; the entries are the same objects, which this screen never
            // changes in place, so aborting leaves the stored route as it was.
            _points.addAll(_route.getRouteGeoPoints());
            ((EditText) findViewById(R.id.txtEditRouteName)).setText(_route._routeName);
        }
        // Runs after _points is filled, so the first table already shows the stored entries.
        loadRouteActions();

        ((ListView) findViewById(R.id.lstEditRouteRouteActions)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Clears the highlight of every visible row before the tapped one is marked.
                for (int j = 0; j < adapterView.getChildCount(); j++)
                    adapterView.getChildAt(j).setBackgroundColor(Color.TRANSPARENT);
                // position 0 is the header row
                _selIndex = position - 1;
                // A tap on the header leaves _selIndex at -1, which clears the selection.
                if (position > 0)
                    view.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_light));
            }
        });

        findViewById(R.id.btnEditRouteAddPoint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoosePointDialog();
            }
        });
        findViewById(R.id.btnEditRouteAddAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChooseActionDialog();
            }
        });
        findViewById(R.id.btnMoveUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveSelected(-1);
            }
        });
        findViewById(R.id.btnMoveDown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveSelected(1);
            }
        });
        findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores the tap unless an entry is selected.
                if (_selIndex < 0 || _selIndex >= _points.size())
                    return;
                _points.remove(_selIndex);
                // Cleared rather than moved to a neighbour, so the next insert goes to the end.
                _selIndex = -1;
                loadRouteActions();
            }
        });
        findViewById(R.id.btnEditRouteEditRoute).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveRoute();
            }
        });
        findViewById(R.id.btnEditRouteAbort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing was written to the stored routes, so finishing drops every edit.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    private void loadRouteActions() {
        ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
        // This header row shifts every entry down by one, which the click handler undoes with
        // position - 1.
        items.add(row("Name", "Aktion", "Position"));
        for (SavedRoutePointObject p : _points) {
            GeoPoint g = p.getGeoPoint();
            // Locale.US keeps a dot as the decimal separator on any device; e.g. latitude
            // 52.123456 and longitude 13.4 show as "52.12346, 13.40000", a null position as "-".
            items.add(row(p.description != null ? p.description : "N/A", p.action,
                    g == null ? "-" : String.format(Locale.US, "%.5f, %.5f", g.getLatitude(), g.getLongitude())));
        }
        ((ListView) findViewById(R.id.lstEditRouteRouteActions)).setAdapter(new SimpleAdapter(this, items,
                R.layout.er_points_table_row, new String[]{"train", "from", "to"},
                new int[]{R.id.TRAIN_CELL, R.id.FROM_CELL, R.id.TO_CELL}));
    }

    /**
     * The keys are only the bindings to the three cells of er_points_table_row.
     */
    private HashMap<String, String> row(String train, String from, String to) {
        HashMap<String, String> item = new HashMap<String, String>();
        item.put("train", train);
        item.put("from", from);
        item.put("to", to);
        return item;
    }

    /** New entries go after the selected one, or to the end when none is selected. */
    private void insertPoint(SavedRoutePointObject point) {
        // With 4 entries and _selIndex 1 the new entry lands at 2; with no selection it lands at
        // 4, the end.
        int at = (_selIndex >= 0 && _selIndex < _points.size()) ? _selIndex + 1 : _points.size();
        _points.add(at, point);
        // The new entry becomes the selection, so repeated adds follow each other in order.
        _selIndex = at;
        loadRouteActions();
    }

    private void moveSelected(int step) {
        int to = _selIndex + step;
        // Needs a selection and a target inside the list; moving up from index 0 gives -1 and does
        // nothing.
        if (_selIndex < 0 || to < 0 || to >= _points.size())
            return;
        // The selection follows the moved entry, so repeated taps keep moving the same one.
        Collections.swap(_points, _selIndex, to);
        _selIndex = to;
        loadRouteActions();
    }

    private void showChoosePointDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_choose_point, null);
        // Kept for the click handler, which maps the tapped row back to its saved spot by the same
        // position.
        final ArrayList<SavedPointObject> savedPoints = SavedPointsHelper.getSavedPoints().getSavedPoints();
        ArrayList<String> names = new ArrayList<String>();
        for (SavedPointObject p : savedPoints)
            names.add(p.pointName);

        final AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView)
                .setNegativeButton(R.string.global_cancel, null).create();
        ListView lst = (ListView) dialogView.findViewById(R.id.lstEditRouteAddPointPopup);
        lst.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                SavedPointObject p = savedPoints.get(position);
                // The spot's name becomes the entry's description, and its position the place to
                // drive to.
                insertPoint(SavedRoutesHelper.CreatePointsObject(p.getGeoPoint(), "drive", 0, p.pointName));
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showChooseActionDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_choose_action, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogView)
                .setNegativeButton(R.string.global_cancel, null).create();
        // Each button gets its own final action string through the shared index.
        for (int i = 0; i < ACTION_BUTTONS.length; i++) {
            final String action = ACTIONS[i];
            dialogView.findViewById(ACTION_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An action is played where the boat stops, so it repeats the position of the
                    // drive point before it.
                    int at = (_selIndex >= 0 && _selIndex < _points.size()) ? _selIndex : _points.size() - 1;
                    // Walks back from the anchor to the nearest drive entry; for entries [drive A,
                    // action, drive B] with index 1 selected, j = 1 is skipped and A's position is
                    // taken. An empty list gives at = -1, the loop never runs and the position
                    // stays null.
                    GeoPoint position = null;
                    for (int j = at; j >= 0 && position == null; j--)
                        if (_points.get(j).isAction <= 0)
                            position = _points.get(j).getGeoPoint();
                    // isAction 1 marks an action, which MapHelper leaves off the route line and
                    // saveRoute does not count as a drive point.
                    insertPoint(SavedRoutesHelper.CreatePointsObject(position, action, 1, "BaitBoatFunction"));
                    dialog.dismiss();
                }
            });
        }
        dialog.show();
    }

    private void saveRoute() {
        // The autopilot starts a route at a point to drive to, so a route needs one.
        boolean hasDrivePoint = false;
        // A list holding only actions, or no entries at all, is refused.
        for (SavedRoutePointObject p : _points)
            hasDrivePoint |= p.isAction <= 0;
        if (!hasDrivePoint) {
            Toast.makeText(this, "Bitte zuerst einen Punkt zur Route hinzufügen.", Toast.LENGTH_SHORT).show();
            return;
        }
        String name = ((EditText) findViewById(R.id.txtEditRouteName)).getText().toString();
        // Read again: the preview may have dropped the cache since this screen opened.
        SavedRouteObject route = _route != null ? SavedRoutesHelper.GetRouteById(_route._routeIdentifier) : null;
        // If the route is no longer stored, the edits are saved as a new route instead.
        if (route != null) {
            route._routeName = name;
            // The route takes this screen's list itself; SaveRoutes(null) then writes the cached
            // container that holds it.
            route.setRouteGeoPoints(_points);
            SavedRoutesHelper.SaveRoutes(null);
            // Reloads the shared selection so the other screens get the object from the current
            // cache.
            TabCurRouteHelper.LoadRouteById(route._routeIdentifier);
        } else {
            // AddNewRoute saves at once, and its returned id becomes the shared selection.
            TabCurRouteHelper.LoadRouteById(SavedRoutesHelper.AddNewRoute(name, _points));
        }
        // RESULT_OK, against RESULT_CANCELED on abort, lets the opening screen tell a save from an
        // abort.
        setResult(Activity.RESULT_OK);
        finish();
    }
}
