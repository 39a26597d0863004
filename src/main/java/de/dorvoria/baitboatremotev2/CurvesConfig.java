/*
 * Lets the user edit engine and autopilot settings and stores each change as it is made. onCreate
 * reads the current values from EngineSettings and the trim config and shows them. It binds the
 * -/+ pairs through Stepper, and it binds the hit box spinner and the switches; each of these
 * writes straight back to its setting. The two channel trims take a separate path: every trim
 * step, the reset button and the save button go through a full trim array that is handed to
 * ConfigHelper.SaveTrimConfig. PreferencesHelper.contextOfApplication is set before any of the
 * helpers are read.
 */
package de.dorvoria.baitboatremotev2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.dorvoria.baitboatremotev2.Helper.FileHelper.ConfigHelper;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.PreferencesHelper;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.PreferencesHelper.EngineSettings;

/**
 * Engine settings screen: trims of channels 2 and 4, throttle and turn limits, bait spiral trim,
 * hit box radius and the engine switches. Every change is stored at once; save also stores typed
 * trims and returns RESULT_OK.
 */
public class CurvesConfig extends Activity {

    /**
     * These text fields also serve as the value views of two Steppers, and saveTrims parses them
     * directly. A value typed by hand is therefore stored only on save or on the next trim step.
     */
    private EditText mTrim2;
    private EditText mTrim4;

    /**
     * Binds a value view to its -/+ buttons. A step that would leave min..max is ignored, as on
     * the heading trim screen.
     */
    private abstract class Stepper implements View.OnClickListener {
        /**
         * onClick reads this view's text back as the current value, so a number typed into an
         * editable field becomes the base of the next step.
         */
        private final TextView mValue;
        /**
         * Only the decrement id is kept: any other view that reaches onClick counts as an
         * increment.
         */
        private final int mDecId, mStep, mMin, mMax;

        /**
         * The starting value is shown as it is, even outside min..max; the range applies only to
         * steps.
         */
        Stepper(int valueId, int decId, int incId, int value, int step, int min, int max) {
            mValue = (TextView) findViewById(valueId);
            mValue.setText(String.valueOf(value));
            mDecId = decId;
            mStep = step;
            mMin = min;
            mMax = max;
            findViewById(decId).setOnClickListener(this);
            findViewById(incId).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int value;
            try {
                // Example for the channel 2 trim: shown 195, step 5, and + gives 200, which is
                // stored; a further + gives 205, which is above 200 and ignored, so 200 stays.
                value = Integer.parseInt(mValue.getText().toString()) + (v.getId() == mDecId ? -mStep : mStep);
            } catch (NumberFormatException e) {
                return; // a typed trim that is no number yet
            }
            if (value < mMin || value > mMax) return;
            mValue.setText(String.valueOf(value));
            // store runs after the text is set, so saveTrims finds the new value in the field.
            store(value);
        }

        /**
         * Called only with a value inside min..max; each anonymous subclass in onCreate routes it
         * to one setter.
         */
        abstract void store(int value);
    }

    private final CompoundButton.OnCheckedChangeListener mSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean on) {
            // Ten switches share this listener and are told apart by view id; an id not listed
            // here changes nothing.
            int id = buttonView.getId();
            if (id == R.id.swInvertLeftPwm) EngineSettings.setInvertLeftPwm(on);
            else if (id == R.id.swInvertRightPwm) EngineSettings.setInvertRightPwm(on);
            else if (id == R.id.swSwapLeftRight) EngineSettings.setSwapEngineLeftRight(on);
            else if (id == R.id.swSwapMainBackup) EngineSettings.setSwapMainBackup(on);
            else if (id == R.id.swAltLightMode) EngineSettings.setAlternativeLightMode(on);
            else if (id == R.id.swBlackBoxExternalBat) EngineSettings.setBlackBoxExtAccuMode(on);
            else if (id == R.id.swUseModeV2) EngineSettings.setUseModeV2(on);
            else if (id == R.id.swBatteryBasedThrottle) EngineSettings.setBatteryBasedPid(on);
            else if (id == R.id.swUseAutoPid) EngineSettings.setUseAutoPid(on);
            else if (id == R.id.cc_enable_ultra_sonic) EngineSettings.setHasUltraSonic(on);
        }
    };

    // Checked before the listener is set, so showing the stored state writes nothing back.
    private void bindSwitch(int id, boolean value) {
        CompoundButton sw = (CompoundButton) findViewById(id);
        sw.setChecked(value);
        sw.setOnCheckedChangeListener(mSwitchListener);
    }

    /**
     * Only shows the given trims; nothing is stored here.
     */
    private void showTrims(int[] trims) {
        mTrim2.setText(String.valueOf(trims[1]));
        mTrim4.setText(String.valueOf(trims[3]));
    }

    /**
     * Trims are kept in a new object: the cached one changes only once SaveTrimConfig has written
     * it. A field that holds no number leaves the stored trims as they are.
     */
    private void saveTrims() {
        // Starts from the stored trims of every channel, so channels other than 2 and 4 are
        // written back unchanged.
        int[] trims = ConfigHelper.getCurTrimConfig().getChannelTrims().clone();
        try {
            // Both fields must parse for anything to be saved; typed values are not checked
            // against the -200..200 step range here.
            trims[1] = Integer.parseInt(mTrim2.getText().toString());
            trims[3] = Integer.parseInt(mTrim4.getText().toString());
        } catch (NumberFormatException e) {
            return;
        }
        // Only the channel trims are set on the object that gets saved.
        ConfigHelper.TrimConfigObject config = new ConfigHelper.TrimConfigObject();
        config.setChannelTrims(trims);
        ConfigHelper.SaveTrimConfig(config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened from MainActivity's menu before any tab has set it up.
        PreferencesHelper.contextOfApplication = getApplicationContext();
        setContentView(R.layout.curves_config);

        mTrim2 = (EditText) findViewById(R.id.editText2);
        mTrim4 = (EditText) findViewById(R.id.editText4);
        // Channel trims index channel - 1, as ChannelHelper reads them.
        new Stepper(R.id.editText2, R.id.btnSubChannel2, R.id.btnAddChannel2, ConfigHelper.getCurTrimConfig().getChannelTrims()[1], 5, -200, 200) {
            void store(int value) { saveTrims(); }
        };
        new Stepper(R.id.editText4, R.id.btnSubChannel4, R.id.btnAddChannel4, ConfigHelper.getCurTrimConfig().getChannelTrims()[3], 5, -200, 200) {
            void store(int value) { saveTrims(); }
        };
        findViewById(R.id.btnResetAllTrim).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new TrimConfigObject carries the default trims; it is saved, then shown, and
                // the Steppers take the new numbers from the fields on their next step.
                ConfigHelper.TrimConfigObject defaults = new ConfigHelper.TrimConfigObject();
                ConfigHelper.SaveTrimConfig(defaults);
                showTrims(defaults.getChannelTrims());
            }
        });

        // Same range and step as the max speed buttons of the autopilot tab.
        new Stepper(R.id.txtMaxEngineThrottle, R.id.btnSubEngineThrottle, R.id.btnAddEngineThrottle, EngineSettings.getEngineMaxThrottle(), 20, 100, 300) {
            void store(int value) { EngineSettings.setEngineMaxThrottle(value); }
        };
        new Stepper(R.id.txtMaxTurnspeed, R.id.btnDecTurnspeed, R.id.btnIncTurnSpeed, EngineSettings.getMaxTurnSpeed(), 10, 0, 500) {
            void store(int value) { EngineSettings.setMaxTurnSpeed(value); }
        };
        new Stepper(R.id.txtMinTurnSpeed, R.id.btnDecMinTurnspeed, R.id.btnIncMinTurnspeed, EngineSettings.getMinTurnSpeed(), 5, 0, 200) {
            void store(int value) { EngineSettings.setMinTurnSpeed(value); }
        };
        // Degrees of course error below which the autopilot drives instead of turning.
        new Stepper(R.id.txtTurnThreshold, R.id.btnDecTurnThreshold, R.id.btnIncTurnThreshold, EngineSettings.getTurnThreshold(), 5, 5, 180) {
            void store(int value) { EngineSettings.setTurnThreshold(value); }
        };
        // Same range and step as the channel trims: -200..200 in steps of 5.
        new Stepper(R.id.txtBaitSpiralTrim, R.id.btnBaitSpiralDecrease, R.id.btnBaitSpiralIncrease, EngineSettings.getBaitSpiralTrim(), 5, -200, 200) {
            void store(int value) { EngineSettings.setBaitSpiralTrim(value); }
        };

        final Spinner hitBox = (Spinner) findViewById(R.id.spnHitBoxRadius);
        final String[] radii = getResources().getStringArray(R.array.cc_hitbox_entries);
        // Picks the entry whose number equals the stored radius; with no match the spinner keeps
        // its first entry. Every entry must be an integer string, or parseInt throws here and in
        // the listener.
        for (int i = 0; i < radii.length; i++)
            if (Integer.parseInt(radii[i]) == EngineSettings.getHitBoxRadius())
                hitBox.setSelection(i);
        // Set after setSelection; a spinner still reports its initial selection to the listener
        // once laid out, which stores the radius of the entry shown.
        hitBox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                EngineSettings.setHitBoxRadius(Integer.parseInt(radii[position]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Each switch shows its stored value before it gets the shared listener.
        bindSwitch(R.id.swInvertLeftPwm, EngineSettings.getInvertLeftPwm());
        bindSwitch(R.id.swInvertRightPwm, EngineSettings.getInvertRightPwm());
        bindSwitch(R.id.swSwapLeftRight, EngineSettings.getSwapEngineLeftRight());
        bindSwitch(R.id.swSwapMainBackup, EngineSettings.getSwapMainBackup());
        bindSwitch(R.id.swAltLightMode, EngineSettings.getAlternativeLightMode());
        bindSwitch(R.id.swBlackBoxExternalBat, EngineSettings.getBlackBoxExtAccuMode());
        bindSwitch(R.id.swUseModeV2, EngineSettings.getUseModeV2());
        bindSwitch(R.id.swBatteryBasedThrottle, EngineSettings.getBatteryBasedPid());
        bindSwitch(R.id.swUseAutoPid, EngineSettings.getUseAutoPid());
        bindSwitch(R.id.cc_enable_ultra_sonic, EngineSettings.getHasUltraSonic());

        findViewById(R.id.btnCurvesConfigStartHeadingTrim).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The heading trim has its own screen, started on top of this one, which stays
                // open underneath.
                startActivity(new Intent(CurvesConfig.this, CurvesConfigHeadingTrim.class));
            }
        });

        findViewById(R.id.button_save_curves).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores any typed trims that no step has saved yet; if a field holds no number
                // that part is skipped, and the screen still returns RESULT_OK.
                saveTrims();
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
