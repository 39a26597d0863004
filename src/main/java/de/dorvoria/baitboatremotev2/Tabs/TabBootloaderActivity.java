/*
 * Runs the black box update screen: a tap on the start button passes mUpdateListener to
 * BootLoaderCom.StartUpdate, whose timer and confirmation callbacks then report progress and the
 * end of the update. Log lines from any thread reach the list only through the static
 * _openInstance, which onCreate sets and onDestroy clears. On success the image's version is
 * stored in the preferences, and a dialog whose callback finishes the activity is shown.
 */
package de.dorvoria.baitboatremotev2.Tabs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.dorvoria.baitboatremotev2.CustomDialogs.UpdateFinishedDialog;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatBootloader.BaitBoatSourceImage;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatBootloader.BootLoaderCom;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.PreferencesHelper;
import de.dorvoria.baitboatremotev2.R;

/**
 * Black box firmware update: starts BootLoaderCom, shows its progress and a log of the link.
 */
public class TabBootloaderActivity extends Activity {

    // The open screen, or null; AddLog writes only while the screen is open.
    private static TabBootloaderActivity _openInstance;
    private ArrayAdapter<String> _logAdapter;

    /**
     * May be called from any thread.
     */
    public static void AddLog(final String text) {
        // Read once into a local, so an onDestroy that clears the field on another thread cannot
        // turn it null between the check and the posted add.
        final TabBootloaderActivity activity = _openInstance;
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // ArrayAdapter.add notifies the list by default, so the new line shows without a
                // further refresh call.
                activity._logAdapter.add(text);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_tablayout_bootloader);

        _logAdapter = new ArrayAdapter<String>(this, R.layout.message);
        ((ListView) findViewById(R.id.lstBootloaderOut)).setAdapter(_logAdapter);
        // Set only after the adapter exists, because AddLog uses _logAdapter of whatever instance
        // this field holds.
        _openInstance = this;

        final Button startButton = (Button) findViewById(R.id.btnBootloaderAutoConnect);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled and the log written only when this tap really started an
                // update.
                if (BootLoaderCom.StartUpdate(mUpdateListener)) {
                    startButton.setEnabled(false);
                    AddLog("Update started");
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Clears the field only while it still points here, so a newer screen created before this
        // one is destroyed keeps receiving log lines.
        if (_openInstance == this)
            _openInstance = null;
        super.onDestroy();
    }

    // Called on the link's threads, so the views are changed on the UI thread.
    private final BootLoaderCom.IBootLoaderListener mUpdateListener = new BootLoaderCom.IBootLoaderListener() {
        @Override
        public void onProgress(final int confirmedChunks, final int totalChunks) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProgressBar progressBar = (ProgressBar) findViewById(R.id.bootloaderUpdateStatus);
                    // The maximum is set on every call, since the chunk count only arrives with
                    // the callback; 37 of 120 confirmed chunks shows as 37 / 120.
                    progressBar.setMax(totalChunks);
                    progressBar.setProgress(confirmedChunks);
                    ((TextView) findViewById(R.id.lblUpdateProgress)).setText(confirmedChunks + " / " + totalChunks);
                }
            });
        }

        @Override
        public void onFinished(final boolean success) {
            // AddLog posts to the UI thread itself, so it runs here, outside the posted block.
            AddLog(success ? "Update finished" : "Update failed: no confirmation from the box");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Re-enabled after both outcomes, so a failed update can be started again.
                    findViewById(R.id.btnBootloaderAutoConnect).setEnabled(true);
                    if (!success)
                        return;
                    // The stored black box firmware version changes only after a successful
                    // update.
                    PreferencesHelper.EngineSettings.setLatestFirmwareVersionBlackBox(BaitBoatSourceImage.getVersionIdentifier());
                    new UpdateFinishedDialog().setCallbacks(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }).show(getFragmentManager(), "UpdateFinishedDialog");
                }
            });
        }
    };
}
