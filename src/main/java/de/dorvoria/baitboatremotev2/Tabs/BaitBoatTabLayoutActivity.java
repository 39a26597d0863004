/*
 * Builds the app's main tab screen and keeps its header up to date. The first creation in the
 * process sets up the shared helpers, the map tile HTTP user agent, and demo routes and points
 * when storage holds none. Each of the six tabs is its own activity, and switching to the
 * autopilot tab calls StartAp on it. A static Timer refreshes the header views every three seconds
 * on the UI thread. Each refresh reads and then resets the per-interval counters in InputFIFO, and
 * raises a battery warning dialog only while isActive is set. onResume and onPause toggle
 * isActive, and onDestroy cancels the timer.
 */
package de.dorvoria.baitboatremotev2.Tabs;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TextView;

import de.dorvoria.baitboatremotev2.CustomDialogs.WarningDialog;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatActionHelper.BaitBoatActionHelper;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BatteryHelper;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.InputFIFO;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.ConfigHelper;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.PreferencesHelper;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.SavedPointsHelper;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.SavedRoutesHelper;
import de.dorvoria.baitboatremotev2.Helper.Navigation.AutoPilotHelper;
import de.dorvoria.baitboatremotev2.Helper.Navigation.NavigationTest;
import de.dorvoria.baitboatremotev2.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.osmdroid.http.HttpClientFactory;
import org.osmdroid.http.IHttpClientFactory;
import org.osmdroid.util.GeoPoint;

public class BaitBoatTabLayoutActivity extends TabActivity {

    /**
     * Static so every instance of this activity shares one header timer; onCreate cancels whatever
     * an earlier instance scheduled, so only one header job runs at a time, and onDestroy stops it.
     */
    private static Timer myTimer= new Timer();
    public static TabApActivity _activityAP;
    /**
     * Static, so the helper setup and demo seeding in onCreate run once per process, even when the
     * activity is recreated (for example after a rotation).
     */
    public static boolean InitializedHelper = false;
    /**
     * Set true in onResume and false in onPause; the header job shows battery warning dialogs only
     * while this is true.
     */
    private boolean isActive = true;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Skipped on every creation after the first, because InitializedHelper stays true for the
        // rest of the process.
        if (!InitializedHelper) {
            NavigationTest.Test();

            ConfigHelper.initConfigHelper(this);
            BaitBoatComHelper.initComHelper(this);
            SavedRoutesHelper.initRoutesHelper(this);
            SavedPointsHelper.initPointsHelper(this);
            // If location permission is missing, this call may ask for it;
            // onRequestPermissionsResult then subscribes again once the permission is granted.
            BaitBoatComHelper.SubscribeTabletGPSPosition(this);

            // Map tile requests use a custom user agent
            HttpClientFactory.setFactoryInstance(new IHttpClientFactory() {
                @Override
                public HttpClient createHttpClient() {
                    // Each call creates a new client with its own parameters, so the user agent is
                    // set on every client the map tile code asks for.
                    DefaultHttpClient c = new DefaultHttpClient();
                    c.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "osmdroid-mapnik-test");
                    return c;
                }
            });

            // Create some demo data
            if (SavedRoutesHelper.getCurRoutes().getRoutes() == null ||
                    SavedRoutesHelper.getCurRoutes().getRoutes().size() <= 0) {
                ArrayList<SavedRoutesHelper.SavedRoutePointObject> _list = new ArrayList<SavedRoutesHelper.SavedRoutePointObject>();
                _list.add(SavedRoutesHelper.CreatePointsObject(new GeoPoint(51.3057830, 6.5728600), "drive", 0, "Start Punkt"));
                _list.add(SavedRoutesHelper.CreatePointsObject(new GeoPoint(51.3065960, 6.5722580), "drive", 0, "Ost Ufer"));
                _list.add(SavedRoutesHelper.CreatePointsObject(new GeoPoint(51.3065960, 6.5722580), SavedRoutesHelper.Action_OpenLeft, 1, "BaitBoatFunction"));
                _list.add(SavedRoutesHelper.CreatePointsObject(new GeoPoint(51.3075840, 6.5721180), "drive", 0, "Nord Ufer"));
                _list.add(SavedRoutesHelper.CreatePointsObject(new GeoPoint(51.3075840, 6.5721180), SavedRoutesHelper.Action_OpenRight, 1, "BaitBoatFunction"));
                _list.add(SavedRoutesHelper.CreatePointsObject(new GeoPoint(51.3070130, 6.5734090), "drive", 0, "West Ufer"));
                _list.add(SavedRoutesHelper.CreatePointsObject(new GeoPoint(51.3070130, 6.5734090), SavedRoutesHelper.Action_HopperLeft, 1, "BaitBoatFunction"));
                _list.add(SavedRoutesHelper.CreatePointsObject(new GeoPoint(51.305783, 6.57286), "drive", 0, "Home"));
                SavedRoutesHelper.AddNewRoute("Ufer Route", _list);
            }
            // Seeds five named points only when there are no saved points or the list is empty;
            // "Start Punkt" and "Home" share the same coordinates.
            if (SavedPointsHelper.getSavedPoints().getSavedPoints() == null ||
                    SavedPointsHelper.getSavedPoints().getSavedPoints().size() <= 0) {
                SavedPointsHelper.AddNewPoint("Start Punkt", new GeoPoint(51.305783, 6.57286));
                SavedPointsHelper.AddNewPoint("Ost Ufer", new GeoPoint(51.3065960, 6.5722580));
                SavedPointsHelper.AddNewPoint("Nord Ufer", new GeoPoint(51.3075840, 6.5721180));
                SavedPointsHelper.AddNewPoint("West Ufer", new GeoPoint(51.3070130, 6.5734090));
                SavedPointsHelper.AddNewPoint("Home", new GeoPoint(51.305783, 6.57286));
            }

            // Set only after the seeding above, so a later onCreate neither initializes the
            // helpers again nor adds the demo data a second time.
            InitializedHelper = true;
        }

        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.new_tablayout1);

        TabHost tabHost = getTabHost();
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // getCurrentActivity returns the activity behind the tab just selected; only the
                // autopilot tab gets StartAp, and the other tabs need nothing on a switch.
                Activity _cur = getCurrentActivity();
                if (_cur instanceof TabApActivity)
                    ((TabApActivity) _cur).StartAp();
            }
        });
        TabHost.TabSpec spec1,spec3,spec4,spec5,spec6,spec7;
        Intent intent1,intent3,intent4,intent5,intent6,intent7;

        // Each tab hosts a separate activity, launched by the TabHost from these intents.
        intent3 = new Intent().setClass(this, TabManuelActivity.class);
        intent4 = new Intent().setClass(this, TabPointsActivity.class);
        intent5 = new Intent().setClass(this, TabApActivity.class);
        intent6 = new Intent().setClass(this, TabRoutesActivity.class);
        intent7 = new Intent().setClass(this, TabApSettings.class);

        spec3 = tabHost.newTabSpec("Manuel").setIndicator("Manuel",
                getResources().getDrawable(R.drawable.icon_manuel_tab)).setContent(intent3);

        spec4 = tabHost.newTabSpec("Points").setIndicator("Points",
                getResources().getDrawable(R.drawable.icon_points_tab)).setContent(intent4);

        spec5 = tabHost.newTabSpec("Autopilot").setIndicator("Autopilot",
                getResources().getDrawable(R.drawable.icon_ap_tab)).setContent(intent5);

        spec6 = tabHost.newTabSpec("Routes").setIndicator("Routes",
                getResources().getDrawable(R.drawable.icon_routes_tab)).setContent(intent6);

        spec7 = tabHost.newTabSpec("Settings").setIndicator("Settings",
                getResources().getDrawable(R.drawable.icon_routes_tab)).setContent(intent7);

        intent1 = new Intent().setClass(this, TabAboutActivity.class);
        // This tab shows only the logo icon, with an empty label.
        spec1 = tabHost.newTabSpec("Howto").setIndicator("",
                getResources().getDrawable(R.drawable.icon_routes_logo)).setContent(intent1);

        // Tabs adden
        tabHost.addTab(spec5); // Adding autopilot tab
        tabHost.addTab(spec3); // Adding manuel tab
        tabHost.addTab(spec4); // Adding points tab
        tabHost.addTab(spec6); // Adding routes tab
        tabHost.addTab(spec7); // Addin settings tab
        tabHost.addTab(spec1); // Adding About tab

        // The add order above gives the indexes Autopilot 0, Manuel 1, Points 2, Routes 3,
        // Settings 4 and About 5, so index 1 opens the Manuel tab first.
        tabHost.setCurrentTab(1);

        // Header job scheduler
        if(myTimer!=null)
        {
            // Stops the header job of an earlier instance so it no longer writes to that
            // instance's views. A cancelled Timer cannot take new tasks (schedule throws
            // IllegalStateException), so a fresh one is created below.
            myTimer.cancel();
            myTimer.purge();
            myTimer=null;
        }
        myTimer=new Timer();
        // The first run comes after 1000 ms and then every 3000 ms. run() executes on the timer
        // thread, so all view work is posted to the UI thread.
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                BaitBoatTabLayoutActivity.this.runOnUiThread(new Runnable() {
                    public void run() {

                        TextView _txtSignalStrength = (TextView)findViewById(R.id.txtHeaderSignalStrength);
                        // Shows half of the byte count InputFIFO gathered since the last tick,
                        // followed by a percent sign; for example, 150 bytes shows "75%".
                        double _value = InputFIFO.BytesReceivedInLastSec / 2;
                        // Shows "BOOTING" only when the boat is connected and IsBooting is set; in
                        // every other case the percentage is shown.
                        if (!BaitBoatComHelper.isConnected || !BaitBoatComHelper.IsBooting)
                            _txtSignalStrength.setText(String.valueOf(_value) + "%");
                        else
                            _txtSignalStrength.setText("BOOTING");
                        // Resets the counter so the next tick counts only the bytes that arrive
                        // after this one.
                        InputFIFO.BytesReceivedInLastSec = 0;

                        // Distance to home
                        TextView _txtDstToHome = (TextView) findViewById(R.id.txtDistanceToHome);
                        // With a home position set, shows its distance in metres to the current
                        // boat position from GeoPoint.distanceTo; without one, shows "N/A".
                        if (AutoPilotHelper.get_homePosition() != null)
                        {
                            _txtDstToHome.setText(String.valueOf(AutoPilotHelper.get_homePosition().distanceTo
                                    (BaitBoatComHelper.getCurrentPosition())) + "m");
                        }
                        else
                            _txtDstToHome.setText("N/A");

                        // Update AutoPilot Status Label
                        TextView _txtAPState = (TextView)findViewById(R.id.txtAPState);
                        String _demo = "";
                        // Without a connection the label gets a suffix, for example "AP: <status
                        // name>-DEMO", where the status name is the enum constant of
                        // TabApActivity.curApStatus.
                        if (!BaitBoatComHelper.isConnected)
                            _demo = "-DEMO";
                        _txtAPState.setText("AP: " + TabApActivity.curApStatus.name() + _demo);

                        // Distance to waypoint
                        TextView _txtDstToWP = (TextView) findViewById(R.id.txtDistanceToPoint);
                        _txtDstToWP.setText(String.valueOf(AutoPilotHelper._distanceToTarget) + "m");

                        // Update Sats In View
                        TextView _txtSatsInView = (TextView)findViewById(R.id.txtSatsInView);
                        // Develop builds add diagnostics after the satellites used: GPS locks and
                        // M3 messages counted since the last tick, and HDOP times 30 cut down to
                        // an int. For example, an HDOP of 1.5 shows "45cm".
                        if (PreferencesHelper.IsDevelopVersion)
                        _txtSatsInView.setText(String.format("In View: %d (%d, %dcm, %d)", BaitBoatComHelper.GetSatellitesUsed(),
                                InputFIFO.NumGpsLocksReceivedInLastSec,
                                (int)(BaitBoatComHelper.GetSatHdop() * 30),
                                InputFIFO.NumM3ReceivedInLastSec));
                        else
                         _txtSatsInView.setText(String.format("In View: %d", BaitBoatComHelper.GetSatellitesUsed()));
                        // Both counters are reset here, so the develop figures cover a single
                        // timer interval.
                        InputFIFO.NumGpsLocksReceivedInLastSec = 0;
                        InputFIFO.NumM3ReceivedInLastSec = 0;

                        // Battery information
                        TextView txtBatteryMain = (TextView) findViewById(R.id.txtBatteryInformationMain);
                        TextView txtBatteryBackup = (TextView) findViewById(R.id.txtBatteryInformationBackup);
                        TextView txtBatteryReceiver = (TextView) findViewById(R.id.txtBatteryInformationReceiver);

                        // Index 0 is the main battery, 1 the backup and 2 the receiver; the same
                        // indexes are used with BatteryHelper below. Each voltage is printed with
                        // two decimals.
                        String strMainBattery = "Main: %.2f V -";
                        txtBatteryMain.setText(String.format(strMainBattery, BaitBoatComHelper.getVoltageInfo(0)));

                        String strBackupBattery = "Backup: %.2f V -";
                        txtBatteryBackup.setText(String.format(strBackupBattery, BaitBoatComHelper.getVoltageInfo(1)));

                        String strReceiverBattery = "Receiver: %.2f V";
                        txtBatteryReceiver.setText(String.format(strReceiverBattery, BaitBoatComHelper.getVoltageInfo(2)));


                        // Battery Warnings
                        if (BaitBoatComHelper.IsBaitBoatInitialized) {
                            for (int i = 0; i < 3; i++) {

                                // A warning is shown once per battery while its shown-flag stays
                                // set. When the activity is paused, nothing is shown and the flag
                                // is not set, so the dialog appears on the first tick after
                                // onResume. The message takes a 1-based battery number, so index 0
                                // appears as battery 1.
                                if (BatteryHelper.GetBatteryState(i) == BatteryHelper.BatteryState.STATE_WARNING &&
                                        !BatteryHelper.GetShowedWarning(i) && isActive) {
                                    String _message = String.format(getString(R.string.modal_battery_low_text), i + 1);
                                    new WarningDialog().setText(_message, getString(R.string.modal_battery_low_title))
                                            .show(getFragmentManager(), "BatteryState");
                                    BatteryHelper.SetShowedWarning(i);

                                }
                            }
                        }

                        // Set Battery color
                        txtBatteryMain.setTextColor(BatteryHelper.GetColorIndicator(0));
                        txtBatteryBackup.setTextColor(BatteryHelper.GetColorIndicator(1));
                        txtBatteryReceiver.setTextColor(BatteryHelper.GetColorIndicator(2));

                        // Effect selected battery
                        if (BaitBoatActionHelper.Various.BackupBattery.isMainSelected()) {
                            txtBatteryMain.setTypeface(null, Typeface.BOLD_ITALIC);
                            txtBatteryBackup.setTypeface(null, Typeface.NORMAL);
                        } else {
                            txtBatteryMain.setTypeface(null, Typeface.NORMAL);
                            txtBatteryBackup.setTypeface(null, Typeface.BOLD_ITALIC);
                        }
                    }
                });
            }
        },1000,3000);
    }


    @Override
    public void onResume() {
        super.onResume();
        isActive = true;

        // Lets set Tab HEADER TITLE white
        TabHost tabHost = getTabHost();
        // Colours every tab indicator title white, on every resume.
        for(int i=0;i<tabHost.getTabWidget().getChildCount();i++)
        {
            TextView tv = (TextView)tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(Color.parseColor("#ffffffff"));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // SubscribeTabletGPSPosition asked for the location permissions: subscribe again once they are
        // granted (asking again after a refusal would ask forever).
        if (requestCode == 0xFF00 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            BaitBoatComHelper.SubscribeTabletGPSPosition(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the header job from opening warning dialogs while the activity is in the
        // background.
        isActive = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The header job writes into this instance's views.
        myTimer.cancel();
    }
}
