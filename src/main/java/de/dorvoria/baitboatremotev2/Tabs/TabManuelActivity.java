/*
 * Runs the manual-control tab of the bait boat remote: a joystick surface, an osmdroid map that
 * follows the boat, a list of saved points, hopper, release and light buttons, bait spiral
 * controls and an ultrasonic stop threshold. onCreate loads the points, binds the controls through
 * setupUI, draws the saved-point overlays and builds one com listener. onResume registers that
 * listener, rebinds the joystick and starts a 100 ms timer that re-sends the spiral value. onPause
 * removes the listener and stops the timer. Much of the state sits in static fields of other
 * classes, such as ConfigurationConstants, BaitBoatComHelper and AutoPilotHelper, so changes made
 * here reach code that reads those fields.
 */
package de.dorvoria.baitboatremotev2.Tabs;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import de.dorvoria.baitboatremotev2.CustomDialogs.CamControlDialog;
import de.dorvoria.baitboatremotev2.CustomDialogs.HomeButtonDialog;
import de.dorvoria.baitboatremotev2.CustomDialogs.InstallNewFirmwarePopup;
import de.dorvoria.baitboatremotev2.CustomDialogs.SavePositionDialog;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatActionHelper.BaitBoatActionHelper;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatBootloader.BaitBoatSourceImage;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComListener;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.ChannelHelper;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.IBaitboatComListener;
import de.dorvoria.baitboatremotev2.Helper.Comperator.RunnableWithArg;
import de.dorvoria.baitboatremotev2.Helper.Comperator.SavePointsDateComperator;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.PreferencesHelper;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.SavedPointsHelper;
import de.dorvoria.baitboatremotev2.Helper.Map.MapHelper;
import de.dorvoria.baitboatremotev2.Helper.Navigation.AutoPilotHelper;
import de.dorvoria.baitboatremotev2.Helper.Navigation.ConfigurationConstants;
import de.dorvoria.baitboatremotev2.Helper.UIGroupHelper.APPidSettingsUI;
import de.dorvoria.baitboatremotev2.R;
import de.dorvoria.baitboatremotev2.joystick.PaintSurface;
import de.dorvoria.baitboatremotev2.joystick.UltraSonicIndicator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class TabManuelActivity extends Activity {

    /**
     * Joystick surface; it is looked up in setupUI and looked up again in onResume.
     */
    PaintSurface mPaintSurface = null;
    /**
     * Spiral re-send timer. onResume creates it, and onPause cancels it and sets it back to null.
     */
    Timer tmr = null;

    /**
     * Built once in onCreate. The same instance must be passed to addListener and removeListener
     * so that the listener added in onResume is the one removed in onPause.
     */
    IBaitboatComListener _comListener;
    /**
     * Assigned in setupUI. The overlay code in onCreate runs after setupUI and relies on it being
     * set.
     */
    MapView map;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_tablayout_manuel);

        // Stored statically before the PreferencesHelper calls that follow.
        PreferencesHelper.contextOfApplication = getApplicationContext();

        // Check for firmware update.
        if( BaitBoatSourceImage.getVersionIdentifier()> PreferencesHelper.EngineSettings.getLatestFirmwareVersionBlackBox()
            || BaitBoatSourceImage.getVersionIdentifier()> PreferencesHelper.EngineSettings.getLatestFirmwareVersionBlackBox())
        {
            // Shown when the identifier of the bundled firmware image is greater than the latest
            // black-box firmware version recorded in the settings.
            InstallNewFirmwarePopup installPopup = new InstallNewFirmwarePopup();
            installPopup.show(getFragmentManager(),"InstallNewFirmwarePopup");
        }

        // Load Points on first start
        loadPoints();

        // Bind all the UI controls
        setupUI();

        // save the current Position
        Button btnSaveCurrPos = findViewById(R.id.btnManuelSaveCurPos);
        // Centres the map on the boat first, so the user sees the spot being saved, and then opens
        // the save dialog.
        btnSaveCurrPos.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Switch to current position
                map.getController().setCenter(BaitBoatComHelper.getCurrentPosition());

                // Save current position
                initiatePopupWindow();
            }
        });

        final Switch autoStopBox =  findViewById(R.id.autoStopManuel);
        autoStopBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch state is stored as 1 or 0. The distance is read again from the text
                // field on each toggle, so the constant matches the threshold shown; text that
                // does not parse as a float throws NumberFormatException.
                ConfigurationConstants.ULTRASONIC_AUTOSTOP = isChecked ? 1 : 0;
                TextView txtDistance =  findViewById(R.id.txtSonicThresoldManuel);
                ConfigurationConstants.ULTRASONIC_DISTANCE = Float.parseFloat(txtDistance.getText().toString());
            }
        });

        Button btnDecreaseDistance =  findViewById(R.id.btnDecreaseDisance);
        btnDecreaseDistance.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TextView txtDistance =  findViewById(R.id.txtSonicThresoldManuel);

                float currentDistance =  Float.parseFloat(txtDistance.getText().toString());

                // Each click subtracts 10 and nothing clamps the result; for example, 30.0 becomes
                // 20.0.
                currentDistance = currentDistance - 10;

                // The text is written back first, so the next click reads the new value.
                // String.valueOf on a float gives a form such as "20.0".
                txtDistance.setText(String.valueOf(currentDistance));
                ConfigurationConstants.ULTRASONIC_DISTANCE = currentDistance;
            }
        });

        Button btnIncreasDistance =  findViewById(R.id.btnIncreaseDisance);
        btnIncreasDistance.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TextView txtDistance =  findViewById(R.id.txtSonicThresoldManuel);

                float currentDistance =  Float.parseFloat(txtDistance.getText().toString());

                // Each click adds 10 in the same way, so 20.0 becomes 30.0.
                currentDistance = currentDistance + 10;

                txtDistance.setText(String.valueOf(currentDistance));
                ConfigurationConstants.ULTRASONIC_DISTANCE = currentDistance;
            }
        });

        // Load saved point overlays
        //---------------------------------------------------------------------------------------------
        SavedPointsHelper.SavePointsContainer savedPoints = SavedPointsHelper.getSavedPoints();
        if(savedPoints != null){
            // Removes every overlay before the spot overlays are added, so spots are not doubled
            // on recreation.
            map.getOverlays().clear();
            boolean homeReturnOverlayCreated = false;
            GeoPoint homePos = AutoPilotHelper.get_homePosition();

            for(SavedPointsHelper.SavedPointObject curSavedPoint:savedPoints.getSavedPoints())
            {
                if(curSavedPoint._geoPoint != null ) {
                    // A saved point is drawn as the home spot when it equals the autopilot home
                    // position. homeReturnOverlayCreated records whether any saved point matched.
                    boolean isHome = homePos != null ? curSavedPoint._geoPoint.equals(homePos) : false;
                    homeReturnOverlayCreated |= isHome;
                    map.getOverlays().add(MapHelper.createSpotOverlay(this, curSavedPoint._geoPoint, isHome));
                }
            }
            // When a home position exists but no saved point matched it, a separate home overlay
            // is added, so home is still drawn.
            if(homePos != null && ! homeReturnOverlayCreated)
                map.getOverlays().add(MapHelper.createSpotOverlay(this, homePos, true));
        }

        // UltraSonic Indicator
        //---------------------------------------------------------------------------------------------
        UltraSonicIndicator surface = findViewById(R.id.surfaceViewManuelUltraSonicIndicator);
        // The indicator acts as its own touch listener.
        surface.setOnTouchListener(surface);
        // Placed above the other surfaces with a transparent pixel format, so the views beneath it
        // stay visible where it draws nothing.
        surface.setZOrderOnTop(true);
        surface.getHolder().setFormat(PixelFormat.TRANSPARENT);

        // Setup BaitBoat listener
        //---------------------------------------------------------------------------------------------
        _comListener = new IBaitboatComListener() {

            // Connection changes are ignored in this tab.
            @Override
            public void connectionStateChanged(boolean newState) {
            }

            @Override
            public void notifyUltraSonicRdy(final double withValue) {
                // Views may only be touched on the UI thread, so the value is posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UltraSonicIndicator surface = findViewById(R.id.surfaceViewManuelUltraSonicIndicator);
                        surface.setSonicValue((float) withValue);
                    }
                });
            }

            @Override
            public void notifiyPositionChanged(final GeoPoint newPoint) {
                // update position on map
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Moves the boat marker to newPoint. The map then animates to the position
                        // held by BaitBoatComHelper, not to newPoint itself.
                        MapHelper.UpdateBoatPosition(newPoint, TabManuelActivity.this, map);
                        map.getController().animateTo(BaitBoatComHelper.getCurrentPosition());
                    }
                });
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();

        // Bind PID and max throttle settings UI
        APPidSettingsUI.BindUI( (Button)findViewById(R.id.btnMaxThrInc),
                                (Button)findViewById(R.id.btnMaxThrDec),
                                (TextView)findViewById(R.id.txtViewMaxThr),
                                (CheckBox)findViewById(R.id.chkAutoSpeed),
                                (CheckBox)findViewById(R.id.chkAutoPid));

        // Start Updates
        BaitBoatComListener.addListener(_comListener);

        // Init list of points
        loadPoints();

        // Shown and raised here because onPause hides it with GONE.
        final UltraSonicIndicator surface = findViewById(R.id.surfaceViewManuelUltraSonicIndicator);
        surface.setVisibility(View.VISIBLE);
        surface.bringToFront();

        // drawThat runs 200 ms later, after the surface has been made visible again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                surface.drawThat();
            }
        }, 200);

        mPaintSurface.setVisibility(View.VISIBLE);
        mPaintSurface.bringToFront();

        // Bind the canvas.
        mPaintSurface = findViewById(R.id.manuelSurfaceView);
        // The joystick surface handles its own touches.
        mPaintSurface.setOnTouchListener(mPaintSurface);

        // The background marks the state: the manual joystick drawable when not connected, and the
        // normal one when connected.
        if (!BaitBoatComHelper.isConnected ) {
            Drawable border = getResources().getDrawable(R.drawable.bb_joystick_manual);
            mPaintSurface.setBackground(border);
        }
        else {
            Drawable border = getResources().getDrawable(R.drawable.bb_joystick);
            mPaintSurface.setBackground(border);
        }


        // Cancels any earlier timer first, so only one spiral timer runs at a time.
        if (tmr != null) {
            tmr.purge();
            tmr.cancel();
            tmr = null;
        }

        // Timer for spiral control
        tmr = new Timer();
        // A TimerTask runs on the Timer's own thread. It hands the work to the UI thread because
        // HandleSpiralSeekbar reads views.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        HandleSpiralSeekbar();
                    }
                });
            }
        };

        // The first run comes after 100 ms and then one every 100 ms, so the spiral value is sent
        // about ten times a second while the tab is resumed.
        tmr.schedule(timerTask, 100, 100);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops map and ultrasonic updates while the tab is not in front.
        BaitBoatComListener.removeListener(_comListener);

        final UltraSonicIndicator surface = findViewById(R.id.surfaceViewManuelUltraSonicIndicator);
        // GONE removes the surface from layout until onResume shows it again.
        surface.setVisibility(View.GONE);

        mPaintSurface.setVisibility(View.GONE);

        // The spiral timer sends only while this tab is in front; onResume starts a new one.
        tmr.cancel();
        // Setting it to null lets onResume's guard skip a second cancel.
        tmr = null;
    }

    //------------------------------------------------------------------------------------------------------------------------
    // Map Stuff
    //------------------------------------------------------------------------------------------------------------------------
    private void initiatePopupWindow() {
        // The position is read once, when the dialog opens, and passed to it as latitude and
        // longitude strings.
        GeoPoint curPoint = BaitBoatComHelper.getCurrentPosition();
        SavePositionDialog dialog = new SavePositionDialog();

        // Both dialog callbacks rebuild the points list, so a saved or changed point shows up at
        // once.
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
        }).setPosition( String.valueOf(curPoint.getLatitude()), String.valueOf(curPoint.getLongitude()))
                .show(getFragmentManager(),"SavePositionDialog");
    }

    /**
     * Replaced by a new adapter on each loadPoints call.
     */
    SimpleAdapter DisplayedPointsAdapter;

    /**
     * Adds one table row. The keys "train", "from" and "to" must match the from array in
     * loadPoints; the values here are the row number, the point name and the date.
     */
    void addItemToHashMap(String name,String from,String to, ArrayList<HashMap<String, String>> target){

        HashMap<String, String> item = new HashMap<String, String>();
        item.put( "train", name );
        item.put( "from", from);
        item.put( "to", to);
        target.add( item );
    }

    /**
     * Rebuilds the saved-points table with a header row followed by one row per point.
     */
    private void loadPoints() {

        SavedPointsHelper.SavePointsContainer savedPoints = SavedPointsHelper.getSavedPoints();

        // With no container the method returns early, and the list keeps whatever adapter it had
        // before.
        if(savedPoints == null)
            return;

        // Init controls
        ListView listPoints =  findViewById(R.id.lstManuelPoints);
        ArrayList<HashMap<String, String>> formDisplayedPoints = new ArrayList<>();

        // Build header for list
        addItemToHashMap("Nr.","Name","Datum",formDisplayedPoints);

        // Add points
        int pointCount = 1;
        ArrayList<SavedPointsHelper.SavedPointObject> allpoints = savedPoints.getSavedPoints();
        // Sort points
        SavePointsDateComperator comperator = new SavePointsDateComperator();
        // Sorts the list returned by the container in place, in the reverse of
        // SavePointsDateComperator's order.
        Collections.sort(allpoints, Collections.reverseOrder(comperator));

        for(SavedPointsHelper.SavedPointObject curPoint: allpoints){

            String date = null;
            // Formats as day.month.year with two-digit day and month. A point without an insert
            // date shows "N/A".
            SimpleDateFormat dateFormat =  new SimpleDateFormat("dd.MM.yyyy");
            date = curPoint.dateInsert != null ? dateFormat.format(curPoint.dateInsert) : "N/A";

            // Numbering starts at 1 after the header, so the first point is "1." and the third is
            // "3.".
            addItemToHashMap(String.valueOf(pointCount) + ".", curPoint.pointName,  date, formDisplayedPoints);
            pointCount++;
        }

        // Fill displayed list
        DisplayedPointsAdapter = new SimpleAdapter(     this, formDisplayedPoints, R.layout.points_table_row,
                new String[] { "train","from","to" }, new int[] { R.id.TRAIN_CELL, R.id.FROM_CELL, R.id.TO_CELL });
        // The row layout's three cells take the number, the name and the date.
        listPoints.setAdapter(DisplayedPointsAdapter);
    }

    /**
     * Opens the home confirmation dialog; its callback does the work.
     */
    private void initiateHomePopupWindow() {
        HomeButtonDialog homeDialog = new HomeButtonDialog();
        homeDialog.setCallback(new Runnable() {
            @Override
            public void run() {
                // Confirming the home dialog starts driving home through the AP tab activity, as
                // the start button does only once that activity exists.
                if (BaitBoatTabLayoutActivity._activityAP != null)
                    BaitBoatTabLayoutActivity._activityAP.startDriveHome();
                else
                    Toast.makeText(TabManuelActivity.this, "Bitte AP Reiter öffnen.", Toast.LENGTH_SHORT).show();
            }
        }).show(getFragmentManager(),"HomeButtonDialog");
    }

    /**
     * Opens the camera control dialog with no callbacks.
     */
    private void initiateCamPopupWindow() {
        CamControlDialog ccDialog = new CamControlDialog();
        ccDialog.show(getFragmentManager(),"CamControlDialog");
    }

    //------------------------------------------------------------
    //--- Handle the Bait Spirals
    //------------------------------------------------------------
    private SeekBar.OnSeekBarChangeListener sbSpiralChangedHandler = new SeekBar.OnSeekBarChangeListener() {

        // Progress changes during a drag are not sent. The value goes out when the drag ends and
        // on each timer tick.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Sends the value at once when the user lets go, so there is no wait for the next
            // tick.
            HandleSpiralSeekbar();
        }
    };

    /**
     * Shared by both spiral checkboxes. It resets the seek bar range and the images to fit the
     * chosen combination.
     */
    private CompoundButton.OnCheckedChangeListener baitSpiralCheckedChangeHandler = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            Button btnL = findViewById(R.id.manuelHopperLeft);
            Button btnR = findViewById(R.id.manuelHopperRight);

            CheckBox chkL = findViewById(R.id.chkSpiralL);
            CheckBox chkR = findViewById(R.id.chkSpiralR);

            SeekBar sb = findViewById(R.id.sbBaitSpiral);
            ImageView iv = findViewById(R.id.imageView);
            boolean bChkBoth = chkL.isChecked() && chkR.isChecked();
            // With both spirals fitted, the range is 0 to 100 with 50 as the centre. With one, it
            // is 0 to 50 starting at 0, because HandleSpiralSeekbar then adds the progress to 50
            // or subtracts it from 50.
            sb.setMax(bChkBoth ? 100 : 50);
            sb.setProgress( bChkBoth ? 50 : 0 );
            // The seek bar is disabled when neither spiral is checked.
            sb.setEnabled(chkL.isChecked() || chkR.isChecked());
            // The hopper button on a side with a spiral fitted is disabled.
            btnL.setEnabled(! chkL.isChecked());
            btnR.setEnabled(! chkR.isChecked());

            // The picture shows which sides have a spiral fitted.
            if(bChkBoth) {
                iv.setBackground(getResources().getDrawable(R.drawable.rt4oben_beide_gesteckt));
            }
            else
            {
                if(chkL.isChecked())
                {
                    iv.setBackground(getResources().getDrawable(R.drawable.rt4oben_l_gesteckt));
                }
                else if(chkR.isChecked())
                {
                    iv.setBackground(getResources().getDrawable(R.drawable.rt4oben_r_gesteckt));
                }
                else{
                    iv.setBackground(getResources().getDrawable(R.drawable.rt4oben));
                }
            }

            // Stored statically, so setupUI can restore the checkboxes the next time the activity
            // is created.
            BaitBoatComHelper.hasSpiralL = chkL.isChecked();
            BaitBoatComHelper.hasSpiralR = chkR.isChecked();
            // Every checkbox change resets the spiral to 50, matching the seek bar reset above.
            BaitBoatActionHelper.BaitSpiral.SetSpiral(50); // Default

        }
    };

    /**
     * Maps the seek bar progress to a spiral value and sends it. When neither box is checked,
     * nothing is sent.
     */
    private void HandleSpiralSeekbar(){

        CheckBox chkL = findViewById(R.id.chkSpiralL);
        CheckBox chkR = findViewById(R.id.chkSpiralR);

        boolean bChkBoth = chkL.isChecked() && chkR.isChecked();

        SeekBar sb = findViewById(R.id.sbBaitSpiral);
        int val = sb.getProgress();

        if(bChkBoth){
            // A dead zone around the centre: progress from 41 to 59 snaps to 50, so 55 sends 50
            // and 70 sends 70.
            val = (val > 40 && val <60  ) ? 50 : val;
            BaitBoatActionHelper.BaitSpiral.SetSpiral(val);
        }
        else
        {
            // Left only: the value is 50 minus the progress, with progress below 10 treated as 0.
            // Progress 30 sends 20 and 5 sends 50. Right only: 50 plus the progress, so 30 sends
            // 80.
            if(chkL.isChecked())
                BaitBoatActionHelper.BaitSpiral.SetSpiral( 50 - ( val < 10 ? 0 : val ));
            else if(chkR.isChecked())
                BaitBoatActionHelper.BaitSpiral.SetSpiral(  50 + ( val < 10 ? 0 : val ));
        }
    }

    /**
     * Binds the joystick, the map, the action buttons, the spiral controls, the light ramp, start
     * and stop, and the popups. onCreate calls it before any code that uses map.
     */
    protected void setupUI(){
        // Init joystick
        mPaintSurface = findViewById(R.id.manuelSurfaceView);
        mPaintSurface.setOnTouchListener(mPaintSurface);

        // Init map
        map =  findViewById(R.id.mapManuel);
        // Uses osmdroid's default tile source, which is loaded over the data connection enabled
        // below.
        map.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.DEFAULT_TILE_SOURCE);

        GeoPoint centerPoint = BaitBoatComHelper.getCurrentPosition(); // Current known location
        IMapController mapController = map.getController();
        // Centres on the last position BaitBoatComHelper knows at creation time.
        mapController.setCenter(centerPoint);
        map.setBuiltInZoomControls(true);
        // Zoom may go up to 21 and starts at 17.
        map.setMaxZoomLevel(21);
        mapController.setZoom(17);

        map.setUseDataConnection(true);
        map.setMultiTouchControls(true);

        final IMapController initZoomController = mapController;
        // Centres again 100 ms later, picking up a position that may have arrived since.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                GeoPoint centerPoint = BaitBoatComHelper.getCurrentPosition(); // Current known location
                initZoomController.setCenter(centerPoint);
            }
        },100); // Post delayed 100ms

        // Bind Hopper Buttons
        BaitBoatActionHelper.Hopper.Left.BindUIButton(this,R.id.manuelHopperLeft);
        // Each action helper binds its button by view id in this activity.
        BaitBoatActionHelper.Hopper.Right.BindUIButton(this,R.id.manuelHopperRight);

        // Bind Release Buttons
        BaitBoatActionHelper.Release.Left.BindUIButton(this,R.id.ManuelReleaseLeft);
        // The release buttons are bound through the same helper.
        BaitBoatActionHelper.Release.Right.BindUIButton(this,R.id.manuelReleaseRight);

        // Bind Various Buttons
        BaitBoatActionHelper.Various.BackupBattery.BindUIButton(this,R.id.manuelBackup);
        // The power LED and light-off buttons are bound through the same helper.
        BaitBoatActionHelper.Various.PowerLed.BindUIButton(this,R.id.manuelPowerLed);
        BaitBoatActionHelper.Light.SwitchOff.BindUIButton(this,R.id.manuelLightOff);

        // Assign Spiral Seekbar
        SeekBar sbSpiral = findViewById(R.id.sbBaitSpiral);
        // Disabled here; only a checkbox change through baitSpiralCheckedChangeHandler enables it.
        sbSpiral.setEnabled(false);
        sbSpiral.setOnSeekBarChangeListener(sbSpiralChangedHandler);

        CheckBox chkL = findViewById(R.id.chkSpiralL);
        CheckBox chkR = findViewById(R.id.chkSpiralR);

        // Init Check Boxes
        chkL.setChecked(BaitBoatComHelper.hasSpiralL);
        // Both states are restored before the listener is attached, so restoring them does not run
        // baitSpiralCheckedChangeHandler.
        chkR.setChecked(BaitBoatComHelper.hasSpiralR);

        // Assign Spiral Check Box
        chkL.  setOnCheckedChangeListener(baitSpiralCheckedChangeHandler);
        // Both checkboxes share the one handler.
        chkR.  setOnCheckedChangeListener(baitSpiralCheckedChangeHandler);

        //------------------------------------------------------------
        //--- Handle the head Light
        //------------------------------------------------------------
        final Button btnIncreaseLight =  findViewById(R.id.manuelIncreasLight);
        // The light button is made focusable, including in touch mode.
        btnIncreaseLight.setFocusable(true);
        btnIncreaseLight.setFocusableInTouchMode(true);

        btnIncreaseLight.setOnTouchListener(new View.OnTouchListener() {
            // One Timer per listener. It is replaced on each press because a cancelled
            // java.util.Timer cannot schedule new tasks.
            Timer timer = new Timer();

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // In normal mode the light channel gets 820 while the button is held and
                        // 512 when it is released.
                        if(!PreferencesHelper.EngineSettings.getAlternativeLightMode())
                        {
                            BaitBoatComHelper.SetChannel(ChannelHelper.ChannelConfig.Light, 820);
                        }
                        else {
                            // In alternative mode the old timer is cancelled and a new one ramps
                            // the channel.
                            timer.cancel();
                            timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // ChannelStates is indexed with Light minus 1, so channel
                                    // numbers start at 1. Each tick adds 10 and caps the value at
                                    // 820; from 512 it reaches 820 after 31 ticks, with the last
                                    // step clamped.
                                    int newValue = BaitBoatComHelper.ChannelStates[ChannelHelper.ChannelConfig.Light - 1] + 10;
                                    if (newValue > 820)
                                        newValue = 820;
                                    BaitBoatComHelper.SetChannel(ChannelHelper.ChannelConfig.Light, newValue);
                                    Log.d("LIGHT", "Current Value: " + String.valueOf(newValue));
                                }
                            }, 100, 100);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        if(!PreferencesHelper.EngineSettings.getAlternativeLightMode())
                        {
                            BaitBoatComHelper.SetChannel(ChannelHelper.ChannelConfig.Light, 512);
                        }
                        else
                        {
                            // In alternative mode, releasing stops the ramp and leaves the light
                            // at the value reached.
                            timer.cancel();
                        }
                        break;
                }
                // Returning true consumes every touch event, so the button's own click handling
                // never runs.
                return true;
            }
        });

        //------------------------------------------------------------
        //--- Handle start stop
        //------------------------------------------------------------
        ImageButton btnStop =  findViewById(R.id.btnManuelStop);
        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the AP tab activity the drive channels are centred.
                AutoPilotHelper.StopSteering();
                // The toast shows the StopDriving flag as it stands after StopSteering returns.
                Toast.makeText(TabManuelActivity.this, BaitBoatComHelper.StopDriving ? "Stopped driving!" : "Allowed Driving", Toast.LENGTH_SHORT).show();
            }
        });

        ImageButton btnStart =  findViewById(R.id.btnManuelStart);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting needs the AP tab's activity, which is reachable only after that tab has
                // been opened.
                if ( BaitBoatTabLayoutActivity._activityAP != null) {
                    BaitBoatTabLayoutActivity._activityAP.startSteering();
                } else {
                    Toast.makeText(TabManuelActivity.this, "Bitte AP Reiter öffnen.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //------------------------------------------------------------
        //--- Handle home popup
        //------------------------------------------------------------
        ImageButton btnHomePopup =  findViewById(R.id.btnManuelHomePopup);
        btnHomePopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is created fresh on each click.
                initiateHomePopupWindow();
            }
        });

        // Cam popup (button text tm_cam_config)
        Button btnCamPopup = findViewById(R.id.button2);
        // Opens a new camera control dialog on each click.
        btnCamPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initiateCamPopupWindow();
            }
        });
    }
}
