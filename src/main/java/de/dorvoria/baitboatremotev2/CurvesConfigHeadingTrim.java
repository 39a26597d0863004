/*
 * Screen for tuning the heading trim. Each minus or plus press moves the stored trim by 25,
 * keeping it within -1000..1000, sets the engines to drive straight on and records the current
 * autocorrected heading as the setpoint. It then starts a 100 ms timer that plots how far the
 * heading drifts from that setpoint. The timer and both graph series are static so the static
 * addData can reach them from the timer's UI-thread callback. The stop, close and onPause paths
 * cancel the timer, while the stop button and onDestroy write 512 to both drive channels.
 */
package de.dorvoria.baitboatremotev2;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;

import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.ChannelHelper;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.PreferencesHelper;
import de.dorvoria.baitboatremotev2.Helper.Navigation.AutoPilotHelper;

import java.util.Timer;
import java.util.TimerTask;

public class CurvesConfigHeadingTrim extends Activity {
	
	/**
	 * Filled in createGraph with two points at x 0, y 180 and -180, and handed to both series as
	 * their starting data.
	 */
	GraphView.GraphViewData[] data = new GraphView.GraphViewData[2];
	/**
	 * Static so the static addData can append to it; built in createGraph.
	 */
	public static GraphViewSeries seriesCurCurve;
	/**
	 * While this is null, addData returns without plotting anything.
	 */
	public static GraphViewSeries seriesDrift;
	/**
	 * Next x value shared by both series; it starts at 1 because the two starting points sit at x
	 * 0.
	 */
	public static int curIndex = 1;
	/**
	 * Static and shared; null means no plot is running, which is the state StartGraphTimer checks
	 * before creating one.
	 */
	private static Timer headingCalibrationTimer = null;
	/**
	 * Heading read at the last trim press; each tick measures drift against it.
	 */
	private float headingCalibrationSetPoint = 0.0f;
	
	private void StartGraphTimer()
	{
		// A press while the plot runs only updates the setpoint, and the running timer uses the
		// new value on its next tick because it reads the field each time.
		if(headingCalibrationTimer == null)
		{
			headingCalibrationTimer = new Timer();
			
			headingCalibrationTimer.schedule(new TimerTask()
			{
				@Override
				public void run() 
				{
					// Timer callbacks run on the timer's own thread, so the series are appended on
					// the UI thread instead.
					runOnUiThread(new Runnable() 
					{
						@Override
						public void run()
						{
							// Runs every 100 ms after a 100 ms delay. A heading of 95 with a
							// setpoint of 90 plots as 5, and one of 5 with a setpoint of 355 as 10.
							double drift = (double)BaitBoatComHelper.getAutocorrectHeading()  - headingCalibrationSetPoint;
							// Values beyond plus or minus 180 are shifted by 360, keeping every
							// point inside the graph's fixed y bounds of 180 and -180.
							addData(drift > 180 ? drift - 360 : drift < -180 ? drift + 360 : drift);
						}
					});
				}
			}, 100, 100);
		}
	}
	
	/**
	 * The field is reset to null because a cancelled Timer cannot be scheduled again, so the next
	 * trim press must create a new one.
	 */
	private void StopTimer()
	{
		if(headingCalibrationTimer != null)
		{
			headingCalibrationTimer.cancel();
			headingCalibrationTimer.purge();
			headingCalibrationTimer = null;
		}
	}

	/**
	 * Adds one point to each series at the shared x; seriesCurCurve gets y 0 as a zero-drift
	 * reference line under the drift trace.
	 */
	public static void addData(double drift) {

		if (seriesDrift == null)
			return;

		seriesDrift.appendData(new GraphView.GraphViewData(curIndex, drift), true);
		seriesCurCurve.appendData(new GraphView.GraphViewData(curIndex, 0), true);
		curIndex++;
		// After 1000 points (x 0..999) only seriesDrift is cleared and x restarts at 0.
		if (curIndex == 1000) {
			seriesDrift.resetData(new GraphView.GraphViewData[0]);
			curIndex = 0;
		}
	}
	
	/**
	 * Must run after setContentView, since it looks up the layout that the graph view is added to.
	 */
	public void createGraph()
	{
		// init example series data
		data[0] = new GraphView.GraphViewData(0, 180.0d);
		data[1] = new GraphView.GraphViewData(0, -180.0d);
		
		GraphViewSeries.GraphViewSeriesStyle driftStyle = new GraphViewSeries.GraphViewSeriesStyle();

		driftStyle.color = Color.rgb(0, 0, 200);
		seriesDrift = new GraphViewSeries("Setpoint", driftStyle, data);
		
		GraphViewSeries.GraphViewSeriesStyle curCurveStyle = new GraphViewSeries.GraphViewSeriesStyle();
		curCurveStyle.color = Color.rgb(200, 200, 0);
		seriesCurCurve = new GraphViewSeries("Current Curve", curCurveStyle, data);

		GraphView graphView = new LineGraphView(this, "GraphViewDemo");

		graphView.addSeries(seriesDrift);
		graphView.addSeries(seriesCurCurve);
		// The view starts at x 2 and spans 40 x units, which is about four seconds at one point
		// per 100 ms.
		graphView.setViewPort(2, 40);
		graphView.setScalable(true);
		graphView.setShowLegend(true);
		// Same range that the drift is folded into in the timer.
		graphView.setManualYAxisBounds(180, -180);
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.layoutGraphViewHeadingTrim);
		layout.addView(graphView);
	}
	
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.curves_config_heading_trim);
        
        // Set before any button is wired, so leaving by the close button or by back returns
        // RESULT_CANCELED to the caller.
        setResult(Activity.RESULT_CANCELED);
        
        //<editor-fold desc="Views and uEvents">
        
        EditText headingCurrent = (EditText)findViewById(R.id.heading_trim_cur_Value);
        // Disabled so the value changes only through the two buttons, and parseInt reads numbers
        // written by this screen or by the stored preference.
        headingCurrent.setEnabled(false);
        // The stored trim, without the spiral offsets that getHeadingTrim adds: each step writes
        // this value back through setHeadingTrim.
        headingCurrent.setText(String.valueOf(PreferencesHelper.EngineSettings.getSharedEnginePrefs()
                .getInt(PreferencesHelper.EngineSettings.HeadingTrim, 0)));
        
        Button btnIncreaseLeft = (Button)findViewById(R.id.heading_trim_sub);
        btnIncreaseLeft.setOnClickListener(
        	new View.OnClickListener()
        	{
        		@Override
				public void onClick(View v)
        		{
        	        EditText headingCurrent = (EditText)findViewById(R.id.heading_trim_cur_Value);
        	        int heading = Integer.parseInt(headingCurrent.getText().toString());
					// From -975 a press gives -1000, but from -990 it is ignored because -1015 is
					// below -1000.
					if((heading - 25) < -1000) return;
        	        heading -= 25;
        	        headingCurrent.setText(String.valueOf(heading));
        	        PreferencesHelper.EngineSettings.setHeadingTrim(heading);
        	        
        	        //set motor cmds to go straight on
        	        AutoPilotHelper.setChannelsForDegrees(0, 1);
        	        // The setpoint is taken after the channels are set, so drift is measured from
        	        // the heading when straight-on driving starts.
        	        headingCalibrationSetPoint = BaitBoatComHelper.getAutocorrectHeading();
        	        StartGraphTimer();
				}	
			});
        
        Button btnIncreaseRight = (Button)findViewById(R.id.heading_trim_add);
        btnIncreaseRight.setOnClickListener(
        	new View.OnClickListener()
        	{
        		@Override
				public void onClick(View v)
        		{
        	        EditText headingCurrent = (EditText)findViewById(R.id.heading_trim_cur_Value);
        	        int heading = Integer.parseInt(headingCurrent.getText().toString());
        	        
					// Mirrors the lower bound: from 975 a press gives 1000, and from 990 it is
					// ignored.
					if((heading + 25) > 1000) return;
					
					heading += 25;
        	        headingCurrent.setText(String.valueOf(heading));
        	        PreferencesHelper.EngineSettings.setHeadingTrim(heading);
        	        
        	        //set motor cmds to go straight on
        	        AutoPilotHelper.setChannelsForDegrees(0, 1);
        	        headingCalibrationSetPoint = BaitBoatComHelper.getAutocorrectHeading();
        	        StartGraphTimer();
				}	
			});
        
        Button btnStopDriving = (Button)findViewById(R.id.heading_trim_stop_driving);
        btnStopDriving.setOnClickListener(
        	new View.OnClickListener()
        	{
        		@Override
				public void onClick(View v)
        		{
        	        // Writes the same 512 values onDestroy uses, then ends the plot; a later trim
        	        // press starts both again.
        	        BaitBoatComHelper.SetChannel(ChannelHelper.ChannelConfig.Drive1, 512);
        			BaitBoatComHelper.SetChannel(ChannelHelper.ChannelConfig.Drive2, 512);
        	        StopTimer();
				}	
			});
        
        Button btnClose = (Button)findViewById(R.id.btnHeadingTrimCloseVIew);
        btnClose.setOnClickListener(
        	new View.OnClickListener()
        	{
        		@Override
				public void onClick(View v)
        		{
        	        // Only the plot is stopped here; finish leads to onDestroy, which writes 512
        	        // to the drive channels.
        	        StopTimer();
        	        finish();
				}	
			});
        
        //</editor-fold>
        
        createGraph();
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	// Pausing ends the plot but leaves the drive channels as they are; the plot restarts only
    	// on the next trim press.
    	StopTimer();
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	// A trim press left the engines driving straight on; leaving the screen stops them as the
    	// stop button does.
    	BaitBoatComHelper.SetChannel(ChannelHelper.ChannelConfig.Drive1, 512);
    	BaitBoatComHelper.SetChannel(ChannelHelper.ChannelConfig.Drive2, 512);
    }
}
