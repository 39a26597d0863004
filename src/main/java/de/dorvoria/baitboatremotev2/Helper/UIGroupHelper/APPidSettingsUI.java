/*
 * Binds the PID settings widgets to the stored engine settings. `BindUI` first copies the stored
 * values into the two check boxes and the max-speed label. It then attaches listeners that write
 * each change straight back to `PreferencesHelper.EngineSettings`. `HandleVisibility` is called
 * once at bind time and again whenever the battery box changes, so the speed controls stay enabled
 * only while battery-based PID is off.
 */
package de.dorvoria.baitboatremotev2.Helper.UIGroupHelper;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.dorvoria.baitboatremotev2.Helper.FileHelper.PreferencesHelper;

public class APPidSettingsUI {

  /**
   * Enables or disables the max-speed label and its two step buttons together, keyed on the stored
   * battery-based PID flag rather than on the check box.
   */
  protected static void HandleVisibility(final Button incSpeed, final Button decSpeed,
                                         final TextView currentMaxSpeed ){

    // enable if fixed speed is selected
    if (PreferencesHelper.EngineSettings.getBatteryBasedPid()){
      currentMaxSpeed.setEnabled(false);
      decSpeed.setEnabled(false);
      incSpeed.setEnabled(false);
    }
    else {
      currentMaxSpeed.setEnabled(true);
      decSpeed.setEnabled(true);
      incSpeed.setEnabled(true);
    }

  }

  public static void BindUI(Button incSpeed, Button decSpeed,
      final TextView currentMaxSpeed , CheckBox batteryBox, CheckBox autoPidBox){

    // check box status
    batteryBox.setChecked(PreferencesHelper.EngineSettings.getBatteryBasedPid());
    // The boxes are set before their listeners are attached, so this initial sync does not write
    // back to preferences.
    autoPidBox.setChecked(PreferencesHelper.EngineSettings.getUseAutoPid());
    currentMaxSpeed.setText(String.valueOf(PreferencesHelper.EngineSettings.getEngineMaxThrottle()));
    HandleVisibility(incSpeed,decSpeed,currentMaxSpeed);

    // -- event handlers --

    // checkboxes
    batteryBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        PreferencesHelper.EngineSettings.setBatteryBasedPid(isChecked);
        // The preference is written before `HandleVisibility` runs, because `HandleVisibility`
        // reads the flag back from preferences.
        HandleVisibility(incSpeed,decSpeed,currentMaxSpeed);
      }
    });

    autoPidBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        PreferencesHelper.EngineSettings.setUseAutoPid(isChecked);
      }
    });

    // control buttons
    decSpeed.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final int stepSize = 20;

        // The label text is the working value; it always holds an integer because only these
        // handlers and `BindUI` write it.
        int currentValue = Integer.parseInt(currentMaxSpeed.getText().toString());

        int newValue = currentValue - stepSize;
        // Steps that would drop below 100 are ignored, e.g. 120 goes to 100, but pressing again at
        // 100 would give 80 and nothing changes.
        if (newValue < 100) return;

        currentMaxSpeed.setText(String.valueOf(newValue));
        PreferencesHelper.EngineSettings.setEngineMaxThrottle(newValue);

      }
    });
    incSpeed.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final int stepSize = 20;

        int currentValue = Integer.parseInt(currentMaxSpeed.getText().toString());

        int newValue = currentValue + stepSize;
        // Steps above 300 are ignored, e.g. 280 goes to 300; a value of 290 would give 310 and
        // stay at 290.
        if (newValue > 300) return;

        currentMaxSpeed.setText(String.valueOf(newValue));
        PreferencesHelper.EngineSettings.setEngineMaxThrottle(newValue);

      }
    });


  }

}
