/*
 * Queues actions through BaitBoatActionHelper on a link that only records frames, and checks the
 * 't' task frames the app writes: 11 bytes, the channel in byte 3, two servo timings in bytes 4–5
 * and 6–7. A task is resent until a matching confirmation is fed into InputFIFO, or until its time
 * runs out.
 */
package de.dorvoria.baitboatremotev2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.dorvoria.baitboatremotev2.Helper.BaitBoatActionHelper.BaitBoatActionHelper;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.ChannelHelper;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.InputFIFO;

@RunWith(RobolectricTestRunner.class)
public class ManagedActionTest {
    // servo timings of the values 100, 465 (centre, no trim) and 300, high byte first
    private static final byte[] TIMING_100 = {(byte) 0x22, (byte) 0x33};
    private static final byte[] TIMING_465 = {(byte) 0x43, (byte) 0xC5};
    private static final byte[] TIMING_300 = {(byte) 0x34, (byte) 0x98};

    private List<byte[]> mWritten = new ArrayList<byte[]>();

    /**
     * Runs before each test, so every test starts with its own empty capture.
     */
    @Before
    public void connect() {
        mWritten = CapturingLink.connect();
    }

    /** The 't' frames for the channel written since the last call. */
    private List<byte[]> takeTaskFrames(int channel) {
        // Clears the whole list, other frame kinds included, so each call sees only frames written
        // after the previous one.
        List<byte[]> frames = new ArrayList<byte[]>();
        synchronized (mWritten) {
            for (byte[] b : mWritten)
                if (b.length == 11 && b[0] == 't' && b[3] == channel)
                    frames.add(b);
            mWritten.clear();
        }
        return frames;
    }

    @Test
    public void hopperTaskIsSentUntilTheBoatConfirmsIt() throws Exception {
        BaitBoatActionHelper.Hopper.Left.QueOpenCommand(null);
        byte[] frame = takeTaskFrames(1).get(0);
        assertArrayEquals(TIMING_100, Arrays.copyOfRange(frame, 4, 6));
        assertArrayEquals(TIMING_465, Arrays.copyOfRange(frame, 6, 8));
        assertEquals(100, frame[8]);

        Thread.sleep(500);
        List<byte[]> resent = takeTaskFrames(1);
        assertFalse(resent.isEmpty());
        // Half a second later the same frame, byte for byte, has been sent again.
        assertArrayEquals(frame, resent.get(0));

        // "$t" + task code + type digit + address, then whatever the boat sends next
        byte[] confirm = {'$', 't', frame[1], frame[2], '1', 0, 1, 0, 0, 0, 0, 0, 0, 0};
        InputFIFO.addByte(confirm, confirm.length);
        // Frames sent before the confirmation was handled are dropped, then half a second must
        // pass without a resend.
        takeTaskFrames(1);
        Thread.sleep(500);
        assertTrue(takeTaskFrames(1).isEmpty());
    }

    @Test
    public void unconfirmedTaskIsDroppedAfterItsTime() throws Exception {
        BaitBoatActionHelper.Light.SwitchOff.QueOpenCommand(null);
        // At 2.5 s the unconfirmed task is still being resent.
        Thread.sleep(2500);
        assertFalse(takeTaskFrames(ChannelHelper.ChannelConfig.Light).isEmpty());
        Thread.sleep(1000);
        // The frames up to 3.5 s are discarded; none may follow in the next half second.
        takeTaskFrames(ChannelHelper.ChannelConfig.Light);
        Thread.sleep(500);
        assertTrue(takeTaskFrames(ChannelHelper.ChannelConfig.Light).isEmpty());
    }

    @Test
    public void twoArgumentFormResetsToTheChannelsCurrentValue() {
        // The release channel is set to 300 first; the frame's second timing is 300's, where the
        // hopper task carried the centre 465.
        BaitBoatComHelper.SetChannel(ChannelHelper.ChannelConfig.Release, 300);
        BaitBoatActionHelper.Release.Left.QueOpenCommand(null);
        byte[] frame = takeTaskFrames(ChannelHelper.ChannelConfig.Release).get(0);
        assertArrayEquals(TIMING_100, Arrays.copyOfRange(frame, 4, 6));
        assertArrayEquals(TIMING_300, Arrays.copyOfRange(frame, 6, 8));
    }
}
