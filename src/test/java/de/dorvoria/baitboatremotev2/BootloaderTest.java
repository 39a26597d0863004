package de.dorvoria.baitboatremotev2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.dorvoria.baitboatremotev2.BluethoothConnection.BluetoothService;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatBootloader.BaitBoatSourceImage;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.InputFIFO;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.PreferencesHelper;
import de.dorvoria.baitboatremotev2.Tabs.TabBootloaderActivity;
import de.dorvoria.baitboatremotev2.Tabs.TabManuelActivity;

@RunWith(RobolectricTestRunner.class)
public class BootloaderTest {
    private final List<byte[]> mWritten = new ArrayList<byte[]>();

    @Before
    public void connect() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        PreferencesHelper.contextOfApplication = act.getApplicationContext();
        BaitBoatComHelper.initComHelper(act);
        // message 4 = connected, carrying the writer
        Message msg = BaitBoatComHelper.mHandler.obtainMessage(4, new BluetoothService.IBluetoothMessageWriter() {
            @Override
            public void write(byte[] message) {
                synchronized (mWritten) {
                    mWritten.add(message);
                }
            }
        });
        Bundle data = new Bundle();
        data.putString(BaitBoatComHelper.DEVICE_NAME, "boat");
        msg.setData(data);
        msg.sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<byte[]> written(char first) {
        List<byte[]> frames = new ArrayList<byte[]>();
        synchronized (mWritten) {
            for (byte[] frame : mWritten)
                if (frame[0] == first)
                    frames.add(frame);
        }
        return frames;
    }

    private static int chunkNr(byte[] frame) {
        return ((frame[1] & 0xff) << 8) | (frame[2] & 0xff);
    }

    private TabBootloaderActivity startUpdateScreen(Intent intent) {
        TabBootloaderActivity screen = Robolectric.buildActivity(TabBootloaderActivity.class, intent).setup().get();
        screen.findViewById(R.id.btnBootloaderAutoConnect).performClick();
        assertTrue(BaitBoatComHelper.BootLoaderActive);
        assertEquals(1, written('L').size());
        return screen;
    }

    @Test
    public void popupLeadsToAnUpdateThatSendsEachChunkAfterTheLastIsConfirmed() throws Exception {
        TabManuelActivity manual = Robolectric.buildActivity(TabManuelActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(manual.getFragmentManager().findFragmentByTag("InstallNewFirmwarePopup"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TabBootloaderActivity screen = startUpdateScreen(shadowOf(manual).getNextStartedActivity());

        // unconfirmed, chunk 0 is sent again and chunk 1 never
        for (int i = 0; i < 50 && written('P').size() < 2; i++)
            Thread.sleep(50);
        int total = BaitBoatSourceImage.AssembleSoftware().size();
        byte[] first = written('P').get(0);
        assertArrayEquals(new byte[]{'P', 0, 0, (byte) (total >> 8), (byte) total, 0, 0}, Arrays.copyOf(first, 7));
        int[] checksum = BaitBoatComHelper.createChecksum(first, 0, 6);
        assertArrayEquals(new byte[]{(byte) checksum[0], (byte) checksum[1]}, Arrays.copyOfRange(first, 7, 9));
        for (byte[] frame : written('P'))
            assertEquals(0, chunkNr(frame));

        for (int n = 0; n < total; n++) {
            List<byte[]> chunks = written('P');
            assertEquals(n, chunkNr(chunks.get(chunks.size() - 1)));
            byte[] confirmation = ("$P0" + n + "$\r\n").getBytes();
            InputFIFO.addByte(confirmation, confirmation.length);
        }
        assertFalse(BaitBoatComHelper.BootLoaderActive);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen.getFragmentManager().findFragmentByTag("UpdateFinishedDialog"));

        TabManuelActivity again = Robolectric.buildActivity(TabManuelActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(again.getFragmentManager().findFragmentByTag("InstallNewFirmwarePopup"));
    }

    @Test
    public void withoutConfirmationsTheUpdateFailsAndChannelFramesResume() throws Exception {
        TabBootloaderActivity screen = startUpdateScreen(null);
        for (int i = 0; i < 200 && BaitBoatComHelper.BootLoaderActive; i++)
            Thread.sleep(50);
        assertFalse(BaitBoatComHelper.BootLoaderActive);
        List<Byte> kinds = new ArrayList<Byte>();
        synchronized (mWritten) {
            for (byte[] frame : mWritten)
                kinds.add(frame[0]);
        }
        // from the bootloader command to the last resend of chunk 0, no channel frame
        for (Byte kind : kinds.subList(kinds.indexOf((byte) 'L') + 1, kinds.lastIndexOf((byte) 'P')))
            assertEquals('P', (char) (byte) kind);
        for (byte[] frame : written('P'))
            assertEquals(0, chunkNr(frame));

        shadowOf(Looper.getMainLooper()).idle();
        ListView log = (ListView) screen.findViewById(R.id.lstBootloaderOut);
        assertTrue(log.getAdapter().getItem(log.getAdapter().getCount() - 1).toString().startsWith("Update failed"));
        // the channel timer sends again (channel 7 every 600 ms before a voltage report)
        int channelFrames = written('7').size();
        Thread.sleep(800);
        assertTrue(written('7').size() > channelFrames);
    }
}
