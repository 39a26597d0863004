/*
 * Builds a plain activity to set up the preferences context, the config helper and the com helper,
 * then sends message 4 to the com helper's handler with a writer that adds each frame to a
 * synchronized list, and idles the main looper so the message is handled before the list is
 * returned.
 */
package de.dorvoria.baitboatremotev2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.dorvoria.baitboatremotev2.BluethoothConnection.BluetoothService;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.ConfigHelper;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.PreferencesHelper;

/** Connects the app as message 4 does, to a writer that keeps every frame the app sends. */
final class CapturingLink {
    private CapturingLink() {
    }

    /** The frames written from now on; lock the list itself while reading it. */
    static List<byte[]> connect() {
        // Synchronized because the app writes from its own threads while tests read.
        final List<byte[]> written = Collections.synchronizedList(new ArrayList<byte[]>());
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        PreferencesHelper.contextOfApplication = act.getApplicationContext();
        ConfigHelper.initConfigHelper(act);
        BaitBoatComHelper.initComHelper(act);
        Message msg = BaitBoatComHelper.mHandler.obtainMessage(4, new BluetoothService.IBluetoothMessageWriter() {
            @Override
            public void write(byte[] message) {
                written.add(message);
            }
        });
        Bundle data = new Bundle();
        data.putString(BaitBoatComHelper.DEVICE_NAME, "boat");
        msg.setData(data);
        msg.sendToTarget();
        // Without idling, message 4 would still wait in the queue when the caller starts.
        shadowOf(Looper.getMainLooper()).idle();
        return written;
    }
}
