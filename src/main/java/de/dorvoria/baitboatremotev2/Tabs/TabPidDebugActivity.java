/*
 * Plots the autopilot's PID controller live and lets the user edit its three gains. onCreate
 * builds a graph with three series: setpoint, measured heading and controller output. A 100 ms
 * timer posts AddDebugData to the UI thread, and each call appends one point per series and
 * refreshes the debug text. The series, the x index and the activity reference are static, so the
 * static methods need onCreate to have run first. The save button writes new gains into PIDHelper
 * and resets its state.
 */
package de.dorvoria.baitboatremotev2.Tabs;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphView.GraphViewData;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.GraphViewSeries.GraphViewSeriesStyle;
import com.jjoe64.graphview.LineGraphView;

import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;
import de.dorvoria.baitboatremotev2.Helper.Navigation.AutoPilotHelper;
import de.dorvoria.baitboatremotev2.Helper.Navigation.PIDHelper;
import de.dorvoria.baitboatremotev2.R;

import java.util.Timer;
import java.util.TimerTask;

public class TabPidDebugActivity extends Activity {

    /**
     * X position of the next plotted point, shared by all three series.
     */
    public static int curIndex = 1;
    /**
     * The most recently created instance; static AddDebugData reaches its text views through this
     * reference.
     */
    private static Activity act;
    /**
     * Created per instance in onCreate and cancelled in onDestroy.
     */
    private Timer plotTimer;

    public static GraphViewSeries setPoint;
    public static GraphViewSeries processValue;
    public static GraphViewSeries output;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_tablayout_piddebug); 

        initGraph();
		act = this;
		// Clears the placeholder points that initGraph added and sets curIndex to 0, so plotting
		// starts at x = 0.
		resetGraphData();

        final Button btnSavePIDChanges = (Button) findViewById(R.id.btnSaveNewPid);
        btnSavePIDChanges.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //save new PID values; a gain that is no number keeps all three as they were
                float kp, ki, kd;
                try {
                    // Commas become dots before parsing, so "0,5" parses as 0.5. This also reads
                    // back values that onResume formatted with a comma decimal separator.
                    kp = Float.parseFloat(((TextView) findViewById(R.id.settingsPIDp)).getText().toString().replace(",", "."));
                    ki = Float.parseFloat(((TextView) findViewById(R.id.settingsPIDi)).getText().toString().replace(",", "."));
                    kd = Float.parseFloat(((TextView) findViewById(R.id.settingsPIDd)).getText().toString().replace(",", "."));
                } catch (NumberFormatException e) {
                    Toast.makeText(TabPidDebugActivity.this, "Ungültiger PID Wert.", Toast.LENGTH_SHORT).show();
                    return;
                }
                PIDHelper.Kp = kp;
                PIDHelper.Ki = ki;
                PIDHelper.Kd = kd;
                // Runs only after all three gains parse. The PID state is then reset under the new
                // gains.
                PIDHelper.reset_PIDs();
            }
        });

        final Button btnResetGraph = (Button) findViewById(R.id.btnResetGraph);
        btnResetGraph.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				TabPidDebugActivity.resetGraphData();
            }
        });

        plotTimer = new Timer();
        // Ticks every 100 ms on a Timer thread. It posts the work to the UI thread because
        // AddDebugData writes to views.
        plotTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    public void run() {

                        AddDebugData(PIDHelper.dbgPIDOutputValue, PIDHelper.dbgPidMessage);

                    }
                });

            }
        }, 100, 100);
    }

    /**
     * All three series start from the same two points at x = 0, y = 360 and y = -100, which span
     * the intended y range. The finished graph is added into layoutDebugPid2.
     */
    public void initGraph() {
		//initial data spanning the y bounds
		GraphViewData[] dataInvisible = new GraphViewData[]{
			new GraphViewData(0,360)
			,new GraphViewData(0,-100)
		};
		GraphViewSeriesStyle styleSetPoint = new GraphViewSeriesStyle();
		styleSetPoint.color = Color.rgb(0, 0, 200);
		setPoint = new GraphViewSeries("Setpoint", styleSetPoint, dataInvisible);
		
		GraphViewSeriesStyle styleProcessValue = new GraphViewSeriesStyle();
		styleProcessValue.color = Color.rgb(200, 200, 0);
		processValue = new GraphViewSeries("Process Value", styleProcessValue, dataInvisible);

		GraphViewSeriesStyle styleOutput = new GraphViewSeriesStyle();
		styleOutput.color = Color.rgb(200,0,200);
		output = new GraphViewSeries("Output", styleOutput, dataInvisible);	

        GraphView graphView = new LineGraphView(this, "PID Debug");
		graphView.addSeries(setPoint);
		graphView.addSeries(processValue);
		graphView.addSeries(output);
		// Shows 200 x units starting at x = 2. At one point per 100 ms, that is about 20 seconds
		// of data.
		graphView.setViewPort(2, 200);
        graphView.setScalable(true);
        graphView.setShowLegend(true);

        // Fixed y bounds keep the axis at -100..360 after resets remove the placeholder points.
        graphView.setManualYAxisBounds(360, -100);
        ((LinearLayout) findViewById(R.id.layoutDebugPid2)).addView(graphView);
	}

    public static void AddDebugData(int pidOutput, String dbgMessage)
    {
        // Does nothing until initGraph has created all three series.
        if(setPoint != null && processValue != null && output != null)
        {
            int fixedCourse = AutoPilotHelper._lastFixedCourse;
            double currentCourse = BaitBoatComHelper.getAutocorrectHeading();

            // The last argument scrolls the viewport to the newest point.
            setPoint.appendData(new GraphViewData(curIndex, fixedCourse), true);
            processValue.appendData(new GraphViewData(curIndex, currentCourse), true);
            output.appendData(new GraphViewData(curIndex, pidOutput), true);
        }
        else
        {
            return;
        }

        curIndex++;
        // At 1000 the data is cleared. For example, after the point at x = 999 the next point is
        // plotted at x = 0.
        if(curIndex == 1000) //show "last" thousand values
        {
            resetGraphData();
            curIndex = 0;
        }

        // Read again for the text fields, so the text may show a newer value than the point just
        // plotted.
        int fixedCourse = AutoPilotHelper._lastFixedCourse;
        double currentCourse = BaitBoatComHelper.getAutocorrectHeading();

        //Show debug Values
        ((TextView) act.findViewById(R.id.txtDbgIntegral)).setText(String.format("Integral: %f", PIDHelper.integral));
        ((TextView) act.findViewById(R.id.txtDbgDerivate)).setText(String.format("Derivate: %f", PIDHelper.derivative));
        ((TextView) act.findViewById(R.id.txtDbgError)).setText(String.format("Error: %f", PIDHelper.previousError));
        ((TextView) act.findViewById(R.id.txtDbgAddInfo)).setText(String.format("Info: %s", dbgMessage));
        ((TextView) act.findViewById(R.id.txtFixCourse)).setText(String.format("Fix Course: %d", fixedCourse));
        ((TextView) act.findViewById(R.id.txtDbgCurrentCourse)).setText(String.format("Current Course: %d", (int) currentCourse));
        ((TextView) act.findViewById(R.id.txtPidOutputCourse)).setText(String.format("PID Output Course: %d", pidOutput));
        ((TextView) act.findViewById(R.id.txtDebugPidValues)).setText(String.format("PID Values: %f, %f ,%f", PIDHelper.Kp, PIDHelper.Ki, PIDHelper.Kd));
    }

	/**
	 * Needs initGraph to have run first, since it dereferences all three series.
	 */
	private static void resetGraphData() {
        setPoint.resetData(new GraphViewData[0]);
        processValue.resetData(new GraphViewData[0]);
        output.resetData(new GraphViewData[0]);
        curIndex = 0;
    }

	@Override
    public void onResume() {
		// "%.4f" formats with the default locale, which can produce commas; the save handler turns
		// them back into dots.
		super.onResume();
		
        //Initialization of PID settings text
        ((TextView) findViewById(R.id.settingsPIDp)).setText(String.format("%.4f", PIDHelper.Kp));
        ((TextView) findViewById(R.id.settingsPIDi)).setText(String.format("%.4f", PIDHelper.Ki));
        ((TextView) findViewById(R.id.settingsPIDd)).setText(String.format("%.4f", PIDHelper.Kd));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each instance starts its own plot timer in onCreate.
        plotTimer.cancel();
    }
}
