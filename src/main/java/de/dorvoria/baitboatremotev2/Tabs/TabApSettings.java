/*
 * Holds the settings tab. Its buttons open the compass calibration, PID debug, debug, curves and
 * software-update screens, switch to tab 5, or start a Bluetooth device picker whose address is
 * passed to BaitBoatComHelper.connect. createGraph, called from onCreate, builds a line graph from
 * two static series, and the static addData appends to them. addData does nothing until
 * createGraph has created those series.
 */
package de.dorvoria.baitboatremotev2.Tabs;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphView.GraphViewData;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.GraphViewSeries.GraphViewSeriesStyle;
import com.jjoe64.graphview.LineGraphView;

import de.dorvoria.baitboatremotev2.BluethoothConnection.DeviceListActivity;
import de.dorvoria.baitboatremotev2.CurvesConfig;
import de.dorvoria.baitboatremotev2.DebugActivity;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;
import de.dorvoria.baitboatremotev2.R;

public class TabApSettings extends Activity {
	
	/**
	 * Request code that onActivityResult matches to recognise the device picker's result.
	 */
	public static final int REQUEST_CONNECT_DEVICE = 1;
	
	/**
	 * Static so addData can append without a reference to the activity; null until createGraph
	 * runs.
	 */
	public static GraphViewSeries seriesSetpoint;
	public static GraphViewSeries seriesCurCurve;
	/**
	 * Next x value. It starts at 1 because both seed points sit at x=0.
	 */
	public static int curIndex = 1;
	public static double fixSetPoint;
	
	
	int num = 150;
	GraphViewData[] data = new GraphViewData[2];
	GraphViewData[] dataSetPoint = new GraphViewData[2];
	
	/**
	 * Both series get a sample at the same x; the second one always gets 0. After 1000 samples both
	 * series are emptied and x restarts at 0 instead of 1.
	 */
	public static void addData(double point) {
		if (seriesSetpoint != null) {
			// Passing true to appendData scrolls the view to the newest sample.
			seriesSetpoint.appendData(new GraphViewData(curIndex, point), true);
			seriesCurCurve.appendData(new GraphViewData(curIndex, 0), true);
			curIndex++;
			if (curIndex == 1000) {
				seriesSetpoint.resetData( new GraphViewData[0] );
				seriesCurCurve.resetData( new GraphViewData[0] );
				curIndex = 0;
			}
		}
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the device picker is handled. A cancelled picker returns without RESULT_OK, so its
        // extras are never read.
        switch (requestCode) {
        case REQUEST_CONNECT_DEVICE:
            if (resultCode == Activity.RESULT_OK) { 
                BaitBoatComHelper.connect(data.getExtras()
                    .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
            }
        }
	}
    
    public void createGraph() {
		
		// Two seed points at the same x, at +180 and -180, span the full y range fixed below.
		data[0] = new GraphViewData(0, 180
		        );
		data[1] = new GraphViewData(0, -180
		        );
		
		GraphViewSeriesStyle setpointStyle = new GraphViewSeriesStyle();
		setpointStyle.color = Color.rgb(0, 0, 200);
		
		seriesSetpoint = new GraphViewSeries("Setpoint", setpointStyle, data);
		
		
		GraphViewSeriesStyle curCurveStyle = new GraphViewSeriesStyle();
		curCurveStyle.color = Color.rgb(200, 200, 0);
		
		seriesCurCurve = new GraphViewSeries("Current Curve", curCurveStyle, data);
		
		// create the graph view
		GraphView graphView = new LineGraphView(
		      this // context
		      , "GraphViewDemo" // heading
		);
		graphView.addSeries(seriesSetpoint);
		graphView.addSeries(seriesCurCurve);
		// Shows x from 2 to 42 at first; setScalable lets the user zoom, and the y axis is held at
		// -180 to 180.
		graphView.setViewPort(2, 40);
		graphView.setScalable(true);
		graphView.setShowLegend(true);
		graphView.setManualYAxisBounds(180.0, -180.0);
		LinearLayout layout = (LinearLayout) findViewById(R.id.layoutGraphSettings);
		layout.addView(graphView);
	}
    
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_tablayout_ap_settings);
		
		Button calibrateCompassButton = (Button) findViewById(R.id.btnSettingCalibrateCompass);
		calibrateCompassButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
                // Launch the compass calibration activity
                Intent serverIntent = new Intent(TabApSettings.this, TabOtaccActivity.class);
                startActivity(serverIntent);
            }
        });
		
		Button pidDebugButton = (Button) findViewById(R.id.btnSettingsUpdatePid);
		pidDebugButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
                // Launch the PID debug activity
                Intent serverIntent = new Intent(TabApSettings.this, TabPidDebugActivity.class);
                startActivity(serverIntent);
            }
        });
		
		
		
		Button connectBlackboxButton = (Button) findViewById(R.id.btnConnectBlackbox);
		connectBlackboxButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
                // Launch the DeviceListActivity to see devices and do scan
                Intent serverIntent = new Intent(TabApSettings.this, DeviceListActivity.class);
                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
            }
        });
		
		Button startDebugButton = (Button) this.findViewById(R.id.btnApStartDebugMode);	
		startDebugButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				Intent myIntent = new Intent(TabApSettings.this, DebugActivity.class);
				TabApSettings.this.startActivity(myIntent);
			}
		});
		
		Button starManuelButton = (Button) this.findViewById(R.id.btnStartManuel);
		starManuelButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				TabHost tabHost = ((TabActivity) getParent()).getTabHost();
				// Switches the parent TabActivity to its tab with index 5; the cast throws if the
				// parent is not a TabActivity.
				tabHost.setCurrentTab(5);
			}
		});
		
		Button starCurvesButton = (Button) this.findViewById(R.id.btnApStartCurvesConfig);	
		starCurvesButton.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				Intent myIntent = new Intent(TabApSettings.this, CurvesConfig.class);
				TabApSettings.this.startActivity(myIntent);
			}
		});
		
		Button callBootloaderBtn = (Button) this.findViewById(R.id.btnBaitBoatSoftwareUpdate);
		callBootloaderBtn.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				Intent myIntent = new Intent(TabApSettings.this, TabBootloaderActivity.class);
				TabApSettings.this.startActivity(myIntent);
			}
		});
	    // Must follow setContentView, because createGraph looks up layoutGraphSettings in this
	    // layout.
	    createGraph();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
}
