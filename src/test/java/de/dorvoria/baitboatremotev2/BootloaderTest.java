package de.dorvoria.baitboatremotev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import baitboathost.BoatStandIn;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatBootloader.BaitBoatSourceImage;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.InputFIFO;
import de.dorvoria.baitboatremotev2.Tabs.BaitBoatTabLayoutActivity;
import de.dorvoria.baitboatremotev2.Tabs.TabBootloaderActivity;

// The link lives in statics and threads that outlast a test: the test with the boat runs last.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BootloaderTest {
    /**
     * Starts as an empty list so the filters work before connect() runs; connect() swaps in the
     * synchronized list the app's writer fills, and every read locks on that list.
     */
    private List<byte[]> mWritten = new ArrayList<byte[]>();

    /**
     * Frames written before this call are not in the new list, so counts start from zero here.
     */
    private void connect() {
        mWritten = CapturingLink.connect();
    }

    /**
     * Copies the matching frames while holding the list's lock, because the app keeps adding
     * frames from its own threads while the test reads; the byte is compared with the char's code,
     * so 'P' matches 0x50.
     */
    private List<byte[]> written(char first) {
        List<byte[]> frames = new ArrayList<byte[]>();
        synchronized (mWritten) {
            for (byte[] frame : mWritten)
                if (frame[0] == first)
                    frames.add(frame);
        }
        return frames;
    }

    /**
     * Reads bytes 1 and 2 as an unsigned big-endian number: the mask stops a byte such as 0x80
     * from turning negative, and bytes 0x01 0x02 give 258.
     */
    private static int chunkNr(byte[] frame) {
        return ((frame[1] & 0xff) << 8) | (frame[2] & 0xff);
    }

    /**
     * Accepts a null intent, as the test without a boat passes; right after the auto-connect click
     * the bootloader flag has to be set already, without waiting.
     */
    private TabBootloaderActivity startUpdateScreen(Intent intent) {
        TabBootloaderActivity screen = Robolectric.buildActivity(TabBootloaderActivity.class, intent).setup().get();
        screen.findViewById(R.id.btnBootloaderAutoConnect).performClick();
        assertTrue(BaitBoatComHelper.BootLoaderActive);
        return screen;
    }

    @Test
    public void b_popupOffersTheUpdateWhichRunsThroughEveryChunkOfTheBoatAndEndsThePopup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        final BoatStandIn boat = BoatStandIn.pair(app);
        boat.start();
        BaitBoatTabLayoutActivity main = Robolectric.buildActivity(BaitBoatTabLayoutActivity.class).setup().get();
        BaitBoatComHelper.connect(BoatStandIn.ADDRESS);
        assertTrue(BoatStandIn.waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !boat.frames('X').isEmpty();
            }
        }, 8000));

        // The popup's positive button starts the bootloader tab; the started intent is read from
        // the application and the screen is built with it.
        DialogFragment popup = (DialogFragment) main.getCurrentActivity().getFragmentManager().findFragmentByTag("InstallNewFirmwarePopup");
        ((AlertDialog) popup.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final TabBootloaderActivity screen = startUpdateScreen(shadowOf(app).getNextStartedActivity());
        // The update is given up to 30 s to reach its finished dialog.
        assertTrue(BoatStandIn.waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return screen.getFragmentManager().findFragmentByTag("UpdateFinishedDialog") != null;
            }
        }, 30000));
        boat.stop();
        // total is the number of chunks in the assembled image, and the progress label has to show
        // it on both sides, for example 4 / 4.
        int total = BaitBoatSourceImage.AssembleSoftware().size();
        assertEquals(total + " / " + total, ((TextView) screen.findViewById(R.id.lblUpdateProgress)).getText().toString());
        int expected = 0;
        for (byte[] frame : boat.frames('P')) {
            // a chunk is repeated or followed by the next one, never skipped
            assertTrue(chunkNr(frame) == expected || chunkNr(frame) == ++expected);
        }
        // The last chunk number seen must be total - 1, so with 4 chunks the run has to reach
        // chunk 3.
        assertEquals(total - 1, expected);

        // A fresh tab layout after the update is idled so its posted work runs, and it must not
        // show the install popup again.
        main = Robolectric.buildActivity(BaitBoatTabLayoutActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getCurrentActivity().getFragmentManager().findFragmentByTag("InstallNewFirmwarePopup"));
    }

    @Test
    public void a_chunkWaitsForItsConfirmationAndWithoutOneTheUpdateFailsAndChannelFramesResume() throws Exception {
        // No boat answers on this link, so chunks are confirmed only by what the test feeds into
        // InputFIFO.
        connect();
        TabBootloaderActivity screen = startUpdateScreen(null);
        // The bootloader command goes out exactly once.
        assertEquals(1, written('L').size());
        // unconfirmed, chunk 0 is sent again and chunk 1 never; its confirmation brings chunk 1
        for (int i = 0; i < 50 && written('P').size() < 2; i++)
            Thread.sleep(50);
        // The bytes are handed to InputFIFO as if they had arrived from the boat, confirming chunk
        // 0 while it is being resent.
        byte[] confirmation = "$P00$\r\n".getBytes();
        InputFIFO.addByte(confirmation, confirmation.length);
        // The frames are read right after the confirmation: the last one must already carry chunk
        // 1, and more than two in all means chunk 0 went out at least twice before it.
        List<byte[]> chunks = written('P');
        assertEquals(1, chunkNr(chunks.get(chunks.size() - 1)));
        assertTrue(chunks.size() > 2);
        for (byte[] frame : chunks.subList(0, chunks.size() - 1))
            assertEquals(0, chunkNr(frame));

        // Chunk 1 is never confirmed; the test waits up to 200 × 50 ms = 10 s for the bootloader
        // flag to drop.
        for (int i = 0; i < 200 && BaitBoatComHelper.BootLoaderActive; i++)
            Thread.sleep(50);
        assertFalse(BaitBoatComHelper.BootLoaderActive);
        // The first byte of each written frame, in order, copied under the list's lock.
        List<Byte> kinds = new ArrayList<Byte>();
        synchronized (mWritten) {
            for (byte[] frame : mWritten)
                kinds.add(frame[0]);
        }
        // from the bootloader command to the last resend of chunk 1, no channel frame
        for (Byte kind : kinds.subList(kinds.indexOf((byte) 'L') + 1, kinds.lastIndexOf((byte) 'P')))
            assertEquals('P', (char) (byte) kind);
        // Chunk 2 is never sent: the last chunk frame still carries 1.
        assertEquals(1, chunkNr(written('P').get(written('P').size() - 1)));

        // Runs the posted log updates so the list shows the failure entry.
        shadowOf(Looper.getMainLooper()).idle();
        ListView log = (ListView) screen.findViewById(R.id.lstBootloaderOut);
        assertTrue(log.getAdapter().getItem(log.getAdapter().getCount() - 1).toString().startsWith("Update failed"));
        // the channel timer sends again (channel 7 every 600 ms before a voltage report)
        int channelFrames = written('7').size();
        // 800 ms is longer than the 600 ms interval, so at least one more '7' frame is expected.
        Thread.sleep(800);
        assertTrue(written('7').size() > channelFrames);
    }
}
