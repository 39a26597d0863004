/*
 * Debug screen showing live link and sensor state, with manual control of nine channels. setupUI
 * wires a logging switch, nine seek bars whose listeners come from HandleSeekBarState with
 * BaitBoatComHelper's handler, and a map centred on the boat. onCreate clears both stored firmware
 * versions and then starts SetupDebugStats. Its 10 ms timer updates the compass text and boat
 * marker on every tick, and on every hundredth tick the rate, calibration, satellite and version
 * fields, requesting any version still missing. onDestroy cancels the timer.
 */
package de.dorvoria.baitboatremotev2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.DebugStats;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.HandleSeekBarState;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.PreferencesHelper;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.StreamLogger.StreamLogger;
import de.dorvoria.baitboatremotev2.Helper.Map.MapHelper;
import de.dorvoria.baitboatremotev2.joystick.PaintSurface;

import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class DebugActivity extends Activity {
    /**
     * Request code used when opening CurvesConfig; onActivityResult here ignores the result.
     */
    private static final int REQUEST_CURVES_CONFIG = 3;
    PaintSurface mPaintSurface;
    private int isInPairingMode = 0;
    
    private MapView map = null;

    /**
     * Static, created when the class loads and replaced by each SetupDebugStats call.
     */
    static Timer debugStatsTimer = new Timer();
	
	
	/**
	 * Builds and shows a dialog without buttons.
	 */
	private void Alert(String title, String message)
	{
		AlertDialog a = new AlertDialog.Builder(this).create();
		a.setTitle(title);
		a.setMessage(message);
		a.show();
	}
	
	void setupUI()
	{
		Switch btnLoggingOnOff = (Switch)findViewById(R.id.swLogOnOff);
		btnLoggingOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Each toggle ends or starts the log with this activity as context.
				if(isChecked == false)
					StreamLogger.EndLog(DebugActivity.this);
				else
					StreamLogger.StartLog(DebugActivity.this);
			}
		});
		SeekBar s1 = (SeekBar)findViewById(R.id.seekBar);
		SeekBar s2 = (SeekBar)findViewById(R.id.seekBar2);
		SeekBar s3 = (SeekBar)findViewById(R.id.seekBar3);
		SeekBar s4 = (SeekBar)findViewById(R.id.seekBar4);
		SeekBar s5 = (SeekBar)findViewById(R.id.seekBar5);
		SeekBar s6 = (SeekBar)findViewById(R.id.seekBar6);
		SeekBar s7 = (SeekBar)findViewById(R.id.seekBar7);
		SeekBar s8 = (SeekBar)findViewById(R.id.seekBar8);
		SeekBar s9 = (SeekBar)findViewById(R.id.seekBar9);

		// Progress is restored from the last channel states only when connected, and before the
		// listeners are attached, so these initial values reach no listener.
		if(BaitBoatComHelper.isConnected == true)
		{
			s1.setProgress(BaitBoatComHelper.ChannelStates[0]);
			s2.setProgress(BaitBoatComHelper.ChannelStates[1]);
			s3.setProgress(BaitBoatComHelper.ChannelStates[2]);
			s4.setProgress(BaitBoatComHelper.ChannelStates[3]);
			s5.setProgress(BaitBoatComHelper.ChannelStates[4]);
			s6.setProgress(BaitBoatComHelper.ChannelStates[5]);
			s7.setProgress(BaitBoatComHelper.ChannelStates[6]);
			s8.setProgress(BaitBoatComHelper.ChannelStates[7]);
			s9.setProgress(BaitBoatComHelper.ChannelStates[8]);
		}
		
		// The root view is passed so each listener can find its label by the id given next to it.
		View v = this.getWindow().getDecorView().getRootView();
		
		s1.setOnSeekBarChangeListener(HandleSeekBarState.createSeekbarListener(v, R.id.textView8, BaitBoatComHelper.mHandler));
		s2.setOnSeekBarChangeListener(HandleSeekBarState.createSeekbarListener(v, R.id.textView9, BaitBoatComHelper.mHandler));
		s3.setOnSeekBarChangeListener(HandleSeekBarState.createSeekbarListener(v, R.id.textView10, BaitBoatComHelper.mHandler));
		s4.setOnSeekBarChangeListener(HandleSeekBarState.createSeekbarListener(v, R.id.textView11, BaitBoatComHelper.mHandler));
		s5.setOnSeekBarChangeListener(HandleSeekBarState.createSeekbarListener(v, R.id.textView12, BaitBoatComHelper.mHandler));
		s6.setOnSeekBarChangeListener(HandleSeekBarState.createSeekbarListener(v, R.id.textView13, BaitBoatComHelper.mHandler));
		s7.setOnSeekBarChangeListener(HandleSeekBarState.createSeekbarListener(v, R.id.textView14, BaitBoatComHelper.mHandler));
		s8.setOnSeekBarChangeListener(HandleSeekBarState.createSeekbarListener(v, R.id.textView17, BaitBoatComHelper.mHandler));
		s9.setOnSeekBarChangeListener(HandleSeekBarState.createSeekbarListener(v, R.id.textView18, BaitBoatComHelper.mHandler));
		
		//mapview
		map = (MapView) findViewById(R.id.mapViewDebug);
		map.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
		// The map opens centred on the boat's current position at zoom 2, with zoom limited to 21.
		GeoPoint startPoint = BaitBoatComHelper.getCurrentPosition();
		IMapController mapController = map.getController();
		mapController.setCenter(startPoint);

		map.setBuiltInZoomControls(true);
		map.setMaxZoomLevel(21);
		mapController.setZoom(2);
		map.setUseDataConnection(true); 
		map.setMultiTouchControls(true);
		
	}
	
	public void SetupDebugStats()
	{
		// Cancels any earlier timer, including the one created at class load, so repeated calls
		// leave one schedule running.
		if(debugStatsTimer != null)
		{
			debugStatsTimer.cancel();
			debugStatsTimer.purge();
			debugStatsTimer = null;
		}
		
		debugStatsTimer = new Timer();
		
		debugStatsTimer.schedule
		(
			new java.util.TimerTask() 
			{
				// Starting at 100 makes the first tick, 1000 ms after scheduling, a slow refresh;
				// later slow refreshes come every 100 ticks, about once a second at the 10 ms
				// period.
				int updatePrescaler = 100;
				
				@Override
				public void run() 
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run() 
						{
							// slower stats refresh every 100 ticks
							if((updatePrescaler % 100) == 0)
							{
								((TextView)findViewById(R.id.txtCompassRate)).setText(String.format("%d", DebugStats.getM3Delta()));
								((TextView)findViewById(R.id.txtGPSRate)).setText(String.format("%d", DebugStats.getGPSDelta()));
								((TextView)findViewById(R.id.txtSendrate)).setText(String.format("%d", DebugStats.getBWDelta()));
								((TextView)findViewById(R.id.txtReceiveRate)).setText(String.format("%d", DebugStats.getBRDelta()));
								((TextView)findViewById(R.id.txtTmrLastTick)).setText(String.format("%s", DebugStats.LastTMRTick));
								((TextView)findViewById(R.id.txtTMRRestarts)).setText(String.format("%d", DebugStats.TMRResets));
								((TextView)findViewById(R.id.txtCalibValues)).setText(String.format("%d,%d,%d,%d", 
										PreferencesHelper.EngineSettings.getCompassCalibrationValues(0),
										PreferencesHelper.EngineSettings.getCompassCalibrationValues(1),
										PreferencesHelper.EngineSettings.getCompassCalibrationValues(2),
										PreferencesHelper.EngineSettings.getCompassCalibrationValues(3)
										));
								((TextView)findViewById(R.id.txtSatsInView)).setText(
										String.format("%d", BaitBoatComHelper.GetSatellitesUsed())
										); 
								// While a getter returns null, a version request is sent on each
								// slow refresh, with true for the sensor system and false for the
								// black box, and the text shows "ldn.."; known versions print
								// their first two bytes as major.minor.
								byte[] sensorVersion = BaitBoatComHelper.GetSensorSystemsVersion();
								
								if(sensorVersion == null)
									BaitBoatComHelper.sendGetVersionCommand(true);
								
								byte[] blackBoxVersion = BaitBoatComHelper.GetBlackBoxVersion();
	
								if(blackBoxVersion == null)
									BaitBoatComHelper.sendGetVersionCommand(false);
								
								((TextView)findViewById(R.id.txtVersionsInfo)).setText(
										String.format("VA: v.%d, SV: %s, TV: %s",
												267,
												sensorVersion != null ? 
														String.format("%d.%d",sensorVersion[0],sensorVersion[1]) : "ldn..",
												blackBoxVersion != null ? 
														String.format("%d.%d",blackBoxVersion[0],blackBoxVersion[1]) : "ldn.."											
										)
								); 
							}
							// Counted on every tick; the compass text and map marker below update
							// every tick, showing the autocorrected heading and
							// getHeadingInDegrees in brackets, both to two decimals.
							updatePrescaler++;
							((TextView)findViewById(R.id.txtCompassInfo)).setText(String.format("%.2f(%.2f)", 
									BaitBoatComHelper.getAutocorrectHeading()
									, 
									BaitBoatComHelper.getHeadingInDegrees()
									));
							
							//update map
							MapHelper.UpdateBoatPositionUseRealHeading(BaitBoatComHelper.getCurrentPosition(),DebugActivity.this, map);	
						}
					});
				}
			}
			, 1000, 10
		);
	}
	
	
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
    	// Keeps the screen on while this activity is shown.
    	this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	
        setContentView(R.layout.activity_debug);
        // The warning does not block setup; the screen still builds with whatever state the helper
        // holds.
        if(BaitBoatComHelper.isConnected == false)
        {
        	Alert("Achtung", "Es besteht keine Verbindung mit der Verbindungsbox!");
        }
        this.setupUI();
    	
    	// Cleared before the timer starts, so the first slow refresh requests both versions again
    	// and shows ones reported after this screen opened.
    	BaitBoatComHelper._blackBoxVersion = null;
    	BaitBoatComHelper._sensorSystemsVersion = null;
    	
    	CharSequence text = "M started";
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		toast.show();
		
		SetupDebugStats();
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        
        return true;
    }
    
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	// action_main_menu finishes the screen and then falls through to super, whose value is
    	// returned; action_curves returns true itself.
    	switch (item.getItemId())
    	{
    		case R.id.action_main_menu:
    			this.finish();
    			break;
    			
    		case R.id.action_curves:
    	        startActivityForResult(
			            new Intent(this, CurvesConfig.class),
			            REQUEST_CURVES_CONFIG);
    	        return true;
    	}
        return super.onOptionsItemSelected(item);
    }
    
    public void onResume()
    {
    	super.onResume();
    }
    
	/**
	 * Empty, so results from CurvesConfig have no effect here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	}
	
	/**
	 * The stats timer keeps running while paused; only onDestroy and a new SetupDebugStats call
	 * cancel it.
	 */
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The shared timer would otherwise go on refreshing this closed screen every 10 ms.
		debugStatsTimer.cancel();
	}
}
