/*
 * Runs a four-step compass calibration for the boat and shows the four stored calibration values.
 * onCreate shows the stored values, asks the boat for the sensor hardware version and keeps the
 * start button disabled until that answer arrives. The version decides the path a click takes. For
 * a CMPS11 sensor, each click records the current heading, and after four readings the angles
 * between them are stored. For any other sensor, each click sends a step request to the boat and a
 * timer polls until the boat confirms. StepNumber is shared by both paths; it counts completed
 * steps, and reaching 4 ends the calibration.
 */
package de.dorvoria.baitboatremotev2.Tabs;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.dorvoria.baitboatremotev2.CustomDialogs.WarningDialog;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;
import de.dorvoria.baitboatremotev2.Helper.Comperator.RunnableWithArg;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.PreferencesHelper;
import de.dorvoria.baitboatremotev2.Helper.Navigation.MathHelper;
import de.dorvoria.baitboatremotev2.R;

import java.util.Timer;
import java.util.TimerTask;

public class TabOtaccActivity extends Activity {

    /**
     * Number of completed steps, from 0 to 4. It picks the button label, indexes calibrationValues
     * and forms the step request byte. On the non-CMPS11 path it is incremented on the timer
     * thread.
     */
    private int StepNumber = 0;
    /**
     * Set only by the success callback of the version request. Clicks cannot come earlier because
     * the button stays disabled until then.
     */
    private boolean isCMPS11 = false;
    /**
     * Holds one heading per step, filled only on the CMPS11 path.
     */
    private int[] calibrationValues = new int[4];
    /**
     * The most recent poll timer, kept so onDestroy can stop it.
     */
    private Timer confirmTimer;

    /**
     * Adds one dot per poll that finds no confirmation, so the text grows while the boat has not
     * answered.
     */
    private void AppendDot()
    {
        ((TextView)findViewById(R.id.txtOtaccInfo)).setText(((TextView)findViewById(R.id.txtOtaccInfo)).getText() + ".");
    }

    /**
     * Sets the info text, in red for waiting or error messages and in white otherwise.
     */
    private void UpdateInformation(String infoText, boolean redTextColor)
    {
        ((TextView)findViewById(R.id.txtOtaccInfo)).setText(infoText);

        int color = Color.WHITE;

        if(redTextColor)
        {
            color = Color.RED;
        }

        ((TextView)findViewById(R.id.txtOtaccInfo)).setTextColor(color);
    }

    /**
     * Called after StepNumber has been incremented, so the label describes the next step.
     */
    private void UpdateButtonLabel()
    {
        switch (StepNumber)
        {
            case 0:
                ((Button) findViewById(R.id.btnStartOtacc)).setText(getString(R.string.otacc_moved_to_south));
                break;
            case 1:
                ((Button) findViewById(R.id.btnStartOtacc)).setText(getString(R.string.otacc_moved_to_west));
                break;
            case 2:
                ((Button) findViewById(R.id.btnStartOtacc)).setText(getString(R.string.otacc_moved_to_north));
                break;
            case 3:
                ((Button) findViewById(R.id.btnStartOtacc)).setText(getString(R.string.otacc_moved_to_east));
                break;
            case 4:
                // Channel 1 was set to 100 in onCreate for the calibration. It changes back to 512
                // once all four steps are done, or when the view closes.
                BaitBoatComHelper.ChannelStates[1] = 512;
                ((Button) findViewById(R.id.btnStartOtacc)).setText("Calibration completed. Close this view!"); //finished
                break;
            default:
                ((Button) findViewById(R.id.btnStartOtacc)).setText("Don't click me.");
        }
    }

    /**
     * Polls on a Timer thread, starting after 100 ms and then every 100 ms. Only runnables posted
     * with runOnUiThread touch the views.
     */
    public void WaitForConfirmation()
    {
        final Timer pollTimer = new Timer();
        confirmTimer = pollTimer;
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(BaitBoatComHelper.ReceivedOtaccConfirm())
                {
                    // Incremented before the UI runnable is posted, so UpdateButtonLabel sees the
                    // new step count.
                    StepNumber++;

                    runOnUiThread(new Runnable() {
                        public void run() {
                            UpdateInformation(getString(R.string.otacc_moved_90), false);
                            UpdateButtonLabel();
                            findViewById(R.id.btnStartOtacc).setEnabled(true);
                        }
                    });
                    // The task cancels its own local timer, not confirmTimer, so it stops the
                    // timer that is running it.
                    pollTimer.cancel();
                }
                else
                {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            AppendDot();
                        }
                    });
                    // Resends the request on every poll that finds no confirmation. The byte is
                    // the first ASCII character of StepNumber+1; for example, step 0 gives "1",
                    // which is byte 49.
                    BaitBoatComHelper.SendOtacc((""+(StepNumber+1)).getBytes()[0]);
               }
            }
        }, 100, 100);
    }

    /**
     * Shows the four stored values in slot order 0 to 3. A warning dialog opens if the stored set
     * fails the range test.
     */
    private void UpdateCalibrationInfo()
    {
        ((TextView)findViewById(R.id.txtCalibrationInfo)).setText(String.format("Info: %d,%d,%d,%d",
                PreferencesHelper.EngineSettings.getCompassCalibrationValues(0),
                PreferencesHelper.EngineSettings.getCompassCalibrationValues(1),
                PreferencesHelper.EngineSettings.getCompassCalibrationValues(2),
                PreferencesHelper.EngineSettings.getCompassCalibrationValues(3)
        ));

        if(PreferencesHelper.Tests.isCompassCalibrationOutOfRange())
        {
            new WarningDialog().setText(getString(R.string.otacc_calib_range_info), "Otacc")
                    .show(getFragmentManager(), "OtaccCalibrError");
        }
    }

    /**
     * The CMPS11 path sends no request; it reads the current heading straight from
     * BaitBoatComHelper.
     */
    public void CMP11Calibration()
    {
        // StepNumber is below 4 here, because onClick finishes the activity once it reaches 4.
        calibrationValues[StepNumber] = (int) BaitBoatComHelper.getHeadingInDegrees();

        StepNumber++;
        UpdateInformation(getString(R.string.otacc_moved_90), false);
        UpdateButtonLabel();
        findViewById(R.id.btnStartOtacc).setEnabled(true);

        // Each slot gets the absolute bearing between two consecutive readings: readings 1 and 0
        // go to slot 2, 2 and 1 to slot 3, 3 and 2 to slot 0, and 0 and 3 to slot 1, which wraps
        // back to the first reading.
        if(StepNumber >= 4)
        {
            //store the angles between consecutive heading readings as calibration values
            PreferencesHelper.EngineSettings.setCompassCalibrationValues(Math.abs((int)MathHelper.GetCompassBearing(calibrationValues[1], calibrationValues[0])),2);
            PreferencesHelper.EngineSettings.setCompassCalibrationValues(Math.abs((int) MathHelper.GetCompassBearing(calibrationValues[2], calibrationValues[1])), 3);
            PreferencesHelper.EngineSettings.setCompassCalibrationValues(Math.abs((int) MathHelper.GetCompassBearing(calibrationValues[3], calibrationValues[2])), 0);
            PreferencesHelper.EngineSettings.setCompassCalibrationValues(Math.abs((int) MathHelper.GetCompassBearing(calibrationValues[0], calibrationValues[3])),1);

            UpdateCalibrationInfo();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.new_tablayout_otacc); 
					
		final Button btnStartCalib = (Button) findViewById(R.id.btnStartOtacc);
        // Stays disabled until the version is known, so isCMPS11 is decided before the first
        // click.
        btnStartCalib.setEnabled(false);

        UpdateCalibrationInfo();

        final TextView txtSensorHWVersion = (TextView)findViewById(R.id.txtSensorHWVersion);

        //Reset SensorSystemsHWVersion so a previously fetched version is not reused.
        BaitBoatComHelper.setSensorSystemsHWVersion(new byte[]{0});

        // The first callback runs on success and the second on failure. Both post their view
        // changes with runOnUiThread.
        BaitBoatComHelper.startGetSensorHWVersionAsync(

                new RunnableWithArg() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                txtSensorHWVersion.setText(String.format("v.%d", BaitBoatComHelper.GetSensorSystemsHWVersion()));
                                btnStartCalib.setEnabled(true);

                                // Only an exact match with the stored CMPS11 version selects the
                                // heading-reading path.
                                isCMPS11 = BaitBoatComHelper.GetSensorSystemsHWVersion() == PreferencesHelper.EngineSettings.CMPS11Version;

                                // For any other sensor, the stored values are reset to 90 in all
                                // four slots before calibrating.
                                if(!isCMPS11)
                                {
                                    PreferencesHelper.EngineSettings.setCompassCalibrationValues(90, 0);
                                    PreferencesHelper.EngineSettings.setCompassCalibrationValues(90, 1);
                                    PreferencesHelper.EngineSettings.setCompassCalibrationValues(90, 2);
                                    PreferencesHelper.EngineSettings.setCompassCalibrationValues(90, 3);

                                    UpdateCalibrationInfo();
                                }
                            }
                        });

                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                txtSensorHWVersion.setText("n/a...");
                                // The start button is not enabled on this path, so no calibration
                                // can start.
                                UpdateInformation(getString(R.string.otacc_compass_version_error), true);
                            }
                        });
                    }
                }
        );

        BaitBoatComHelper.ChannelStates[1] = 100;
        ((Button) findViewById(R.id.btnStartOtacc)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // After four steps the button's label changes and a further click closes the
                // activity.
                if(StepNumber >= 4)
                {
                    TabOtaccActivity.this.finish();
                    return;
                }

                if(!isCMPS11)
                {
                    // Sends the first request at once. WaitForConfirmation then repeats it until
                    // the boat confirms.
                    BaitBoatComHelper.SendOtacc(("" + (StepNumber + 1)).getBytes()[0]);
                    UpdateInformation("Waiting for BaitBoat to confirm request.", true);
                    ((Button) findViewById(R.id.btnStartOtacc)).setEnabled(false);
                    WaitForConfirmation();
                }
                else
                {
                    CMP11Calibration();
                }
            }
        });

        ((Button) findViewById(R.id.btnResetCalibrationValues)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes the same four 90 values that the non-CMPS11 path uses, then redisplays
                // them.
                PreferencesHelper.EngineSettings.setCompassCalibrationValues(90, 0);
                PreferencesHelper.EngineSettings.setCompassCalibrationValues(90, 1);
                PreferencesHelper.EngineSettings.setCompassCalibrationValues(90, 2);
                PreferencesHelper.EngineSettings.setCompassCalibrationValues(90, 3);

                UpdateCalibrationInfo();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving the view ends the calibration: no more requests, and channel 1 back at 512.
        if (confirmTimer != null)
            confirmTimer.cancel();
        BaitBoatComHelper.ChannelStates[1] = 512;
    }
}
