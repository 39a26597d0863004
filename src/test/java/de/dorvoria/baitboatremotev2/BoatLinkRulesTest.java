/*
 * Checks the boat protocol's rules without any connection. Bytes are pushed straight into
 * InputFIFO to test how incoming frames are parsed, and ChannelHelper is called directly to test
 * the channel frames the app sends. setUp initialises the static helpers against a plain activity,
 * installs known channel trims and fills the input buffer with zeros. tearDown puts the trims back
 * and clears StopDriving. The assertTiming helpers turn a channel value into its expected timing
 * and check a frame's two closing checksum bytes, so the tests can state their expectations as
 * channel values.
 */
package de.dorvoria.baitboatremotev2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Color;

import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BatteryHelper;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BatteryHelper.BatteryState;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.ChannelHelper;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.DebugStats;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.InputFIFO;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.ConfigHelper;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.PreferencesHelper;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.PreferencesHelper.EngineSettings;
import de.dorvoria.baitboatremotev2.Helper.Navigation.AutoPilotHelper;
import de.dorvoria.baitboatremotev2.Tabs.BaitBoatTabLayoutActivity;
import de.dorvoria.baitboatremotev2.Tabs.TabApActivity;

// Expected values follow the rules (timing 6400 at 0 to 30488 at 1023); sums worked out by hand.
@RunWith(RobolectricTestRunner.class)
public class BoatLinkRulesTest {
    /**
     * For example, a raw reading of 723 steps gives 723 × VOLT ≈ 14.80 V.
     */
    private static final double VOLT = 5.0 / 1024 * 4.1914897; // per raw step
    /**
     * The trims present before the test. tearDown restores them, because ConfigHelper's trim
     * config is shared by all tests.
     */
    private int[] mTrims;

    @Before
    public void setUp() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        PreferencesHelper.contextOfApplication = act.getApplicationContext();
        ConfigHelper.initConfigHelper(act);
        BaitBoatComHelper.initComHelper(act);
        DebugStats.LastTMRTick = new Date();
        // Cloned, so the saved values stay as they were even if the config's array is changed in
        // place.
        mTrims = ConfigHelper.getCurTrimConfig().getChannelTrims().clone();
        // Channel n uses index n - 1. So channel 2 gets +5, channel 3 +20, channel 4 -30 and
        // channel 6 -15; the worked values below all use these.
        ConfigHelper.getCurTrimConfig().setChannelTrims(new int[]{0, 5, 20, -30, 0, -15});
        InputFIFO.addByte(new byte[200], 200); // pushes out what earlier tests left
    }

    @After
    public void tearDown() {
        ConfigHelper.getCurTrimConfig().setChannelTrims(mTrims);
        // Static and set by two tests, so it is cleared after every test.
        BaitBoatComHelper.StopDriving = false;
    }

    private static void feed(String head, int... tail) {
        // Builds one chunk from the ASCII head followed by the tail values, each cut to a byte,
        // and feeds it in a single addByte call.
        byte[] bytes = Arrays.copyOf(head.getBytes(), head.length() + tail.length);
        for (int i = 0; i < tail.length; i++)
            bytes[head.length() + i] = (byte) tail[i];
        InputFIFO.addByte(bytes, bytes.length);
    }

    private static void assertTiming(int value, int timing) {
        // The timing rises in a straight line of about 23.55 per step. For 512 it is 6400 + 512 ×
        // 24088 / 1023 ≈ 18456; the tolerance of 1 absorbs the rounding.
        assertEquals(6400 + value * 24088.0 / 1023, timing, 1.0);
    }

    private static void assertTimings(int[] values, byte[] frame) {
        // Timing i sits in bytes 2i+1 (high) and 2i+2 (low), after the mnemonic byte. The last two
        // bytes must equal the two sums over every byte before them.
        for (int i = 0; i < values.length; i++)
            assertTiming(values[i], ((frame[2 * i + 1] & 0xff) << 8) | (frame[2 * i + 2] & 0xff));
        int[] sums = BaitBoatComHelper.createChecksum(frame, 0, frame.length - 3);
        assertArrayEquals(sums, new int[]{frame[frame.length - 2] & 0xff, frame[frame.length - 1] & 0xff});
    }

    @Test
    public void checksumSumsUnsignedBytesModulo256FromStartToInclusiveStop() {
        // Both sums run over unsigned bytes. The first is a running sum modulo 256, and the second
        // is the running sum of the first, also modulo 256. For indices 0 to 3, the bytes 127,
        // 144, 240, 5 give first sums 127, 15, 255, 4 and second sums 127, 142, 141, 145, so the
        // result is {4, 145}.
        byte[] data = {0x7F, (byte) 0x90, (byte) 0xF0, 5};
        assertArrayEquals(new int[]{4, 145}, BaitBoatComHelper.createChecksum(data, 0, 3));
        assertArrayEquals(new int[]{128, 16}, BaitBoatComHelper.createChecksum(data, 1, 2));
    }

    @Test
    public void motionFrameSplitAcrossReadsIsTakenOnceTheNextFrameBegins() {
        BaitBoatComHelper.setHeadingInDegrees(0);
        // The two yaw bytes form 0xFC7C = 64636, which as a signed 16-bit value is 64636 - 65536 =
        // -900. Divided by 10, that is the -90 named in the assertion below.
        feed("$M3", 0x7C, 0xFC, 1, 2, 3, 4, 5, 6); // yaw -900, little-endian
        assertEquals(0, BaitBoatComHelper.getHeadingInDegrees(), 0);
        feed("$");
        assertEquals(90.0, BaitBoatComHelper.getHeadingInDegrees(), 1e-4); // -90 turned by 180
    }

    @Test
    public void nmeaSentencesSetPositionSpeedCourseSatellitesAndHdop() {
        // Positions come as degrees and minutes. 5130.1234 S becomes -(51 + 30.1234 / 60) ≈
        // -51.50206, and 00712.5000 W becomes -(7 + 12.5 / 60) ≈ -7.20833.
        feed("$GPRMC,120000.00,A,5130.1234,S,00712.5000,W,0.40,84.40,010124,,,A*7F\r\n", new int[25]);
        assertEquals(-(51 + 30.1234 / 60), BaitBoatComHelper.getCurrentPosition().getLatitude(), 1e-6);
        assertEquals(-(7 + 12.5 / 60), BaitBoatComHelper.getCurrentPosition().getLongitude(), 1e-6);
        assertEquals(0.4, BaitBoatComHelper.getSpeedOverGround(), 1e-9);
        assertEquals(84.4, BaitBoatComHelper.getGpsHeading(), 1e-9);
        assertEquals(-(51 + 30.1234 / 60), InputFIFO.curDecLat, 1e-6);
        feed("$GPRMC,120001.00,A,5130.1234,S,00712.5000,W,1.20,90.00,010124,,,D*7F\r\n", new int[25]);
        assertEquals(1.2, BaitBoatComHelper.getSpeedOverGround(), 1e-9); // differential fix

        // Counting fields after the sentence tag, the seventh gives 7 satellites in use and the
        // eighth an HDOP of 1.3.
        feed("$GPGGA,120000.00,5130.1234,S,00712.5000,W,1,07,1.3,45.0,M,46.9,M,,*47\r\n", new int[25]);
        assertEquals(7, BaitBoatComHelper.GetSatellitesUsed());
        assertEquals(1.3f, BaitBoatComHelper.GetSatHdop(), 0);
    }

    @Test
    public void voltageFramesFillTheirOwnBatteryAndOtherDigitsAreIgnored() {
        // 0x02D3 = 723 goes to voltage index 0, 0x0280 = 640 to index 1 and 0x0203 = 515 to index
        // 2. "$A4" changes none of them.
        feed("$A1", 0x02, 0xD3, '$', 'A', '2', 0x02, 0x80, '$', 'A', '3', 0x02, 0x03, '$', 'A', '4', 1, 0);
        int[] raw = {723, 640, 515}; // big-endian
        for (int i = 0; i < 3; i++)
            assertEquals(raw[i] * VOLT, BaitBoatComHelper.getVoltageInfo(i), 1e-4);
    }

    // D1 sums run over "$D1" and data, the version frames' over mnemonic and data
    private static void feedSummedFrames(int off) {
        // Each frame's data is followed by its two sums: "$D1" with data 0, 7, 0x30 and sums 208,
        // 46; "VS" with 1, 2 and 172, 85; "VB" with 3, 4 and 159, 40; "HS" with 7 and 162, 133.
        // For "$D1", the first sum runs 36, 104, 153, 153, 160, 208 and the second ends at 46. off
        // is added to each second sum.
        feed("$D1", 0, 7, 0x30, 208, 46 + off, 0, '$', 'V', 'S', 1, 2, 172, 85 + off, '$', 'V', 'B', 3, 4, 159,
                40 + off, '$', 'H', 'S', 7, 162, 133 + off, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    @Test
    public void distanceAndVersionFramesAreTakenOnlyWithTheirChecksum() {
        // Sentinel values that a rejected frame leaves unchanged.
        BaitBoatComHelper.setUltraSonicValue(-1);
        BaitBoatComHelper._sensorSystemsVersion = null;
        BaitBoatComHelper._blackBoxVersion = null;
        BaitBoatComHelper._sensorSystemsHWVersion = 0;
        feedSummedFrames(1); // each second sum one too high
        assertEquals(-1, BaitBoatComHelper.getUltraSonicValue(), 0);
        assertNull(BaitBoatComHelper.GetSensorSystemsVersion());
        assertNull(BaitBoatComHelper.GetBlackBoxVersion());
        assertEquals(0, BaitBoatComHelper.GetSensorSystemsHWVersion());

        feedSummedFrames(0);
        // The distance bytes 0, 7, 0x30 read as 1840, and 1840 / 920 = 2.0.
        assertEquals(1840 / 920.0, BaitBoatComHelper.getUltraSonicValue(), 1e-9);
        assertArrayEquals(new byte[]{1, 2}, BaitBoatComHelper.GetSensorSystemsVersion());
        assertArrayEquals(new byte[]{3, 4}, BaitBoatComHelper.GetBlackBoxVersion());
        assertEquals(7, BaitBoatComHelper.GetSensorSystemsHWVersion());
    }

    @Test
    public void chunkLongerThanTheBufferIsDroppedWhole() {
        BaitBoatComHelper.setVoltageInfo(1, -2);
        // A 201-byte chunk, one byte more than the 200-byte buffer, is dropped whole, so voltage 1
        // keeps its -2. The same bytes cut to 200 fit, and 0x0100 = 256 steps is stored.
        byte[] chunk = Arrays.copyOf(new byte[]{'$', 'A', '2', 1, 0}, 201);
        InputFIFO.addByte(chunk, 201);
        assertEquals(-2, BaitBoatComHelper.getVoltageInfo(1), 0);
        InputFIFO.addByte(chunk, 200);
        assertEquals(256 * VOLT, BaitBoatComHelper.getVoltageInfo(1), 1e-4);
    }

    @Test
    public void singleChannelFrameAddsTrimClampsToTheServoRangeAndSumsItsBytes() {
        // Channel 3 takes trim 20, and 920 is clamped to 910, the top of the servo range. The
        // frame starts with the channel digit.
        byte[] frame = ChannelHelper.GetBytesToSend(3, 900); // 900 + 20 is over 910
        assertEquals('3', frame[0]);
        assertTimings(new int[]{910}, frame);
        assertTimings(new int[]{50}, ChannelHelper.GetBytesToSend(6, 40)); // 40 - 15 is under 50
        assertTimings(new int[]{600}, ChannelHelper.GetBytesToSend(7, 600)); // no trim above 6
    }

    @Test
    public void mixerDrivesBothEnginesInTheCombinedFrameWithInversionAndStop() {
        // Caps the throttle at 300 for the mix below.
        EngineSettings.setEngineMaxThrottle(300);
        int[] states = BaitBoatComHelper.ChannelStates;
        states[1] = 200; // thrust 312, limited to 300
        states[3] = 812; // steering 300 / 3 = 100
        states[4] = 50;
        states[5] = 800;
        states[6] = 600;
        // Channel n reads ChannelStates[n - 1]. Channels 2 and 4 are the mixed engines: 512 + 300
        // + 100 = 912 and 512 + 300 - 100 = 712 before their trims. Channels 5, 6 and 7 pass their
        // states through, trims added.
        int[] channels = {2, 4, 5, 6, 7};
        byte[] frame = ChannelHelper.GetUpdateChannel24567Bytes(channels, states);
        assertEquals('X', frame[0]);
        assertTimings(new int[]{910, 682, 50, 785, 600}, frame); // 912 + 5 clamped, 712 - 30, trims

        // mirrored around 512 before the trim
        EngineSettings.setInvertLeftPwm(true);
        EngineSettings.setInvertRightPwm(true);
        // Inversion mirrors the mixed value as 1024 - v: 912 becomes 112 and 712 becomes 312. The
        // trims are added afterwards, giving 117 and 282.
        assertEquals(1024 - 912 + 5, ChannelHelper.VMix(2));
        assertEquals(1024 - 712 - 30, ChannelHelper.VMix(4));

        BaitBoatComHelper.StopDriving = true;
        frame = ChannelHelper.GetUpdateChannel24567Bytes(channels, states);
        // With StopDriving set, every channel in the frame is 512 before its trim, giving 517,
        // 482, 512, 497 and 512.
        assertTimings(new int[]{517, 482, 512, 497, 512}, frame);
    }

    @Test
    public void autopilotTurnMapsDriveChannelsDirectlyWithSwapAndInversion() {
        // Saves the shared autopilot tab and navigation state, so the finally block can put them
        // back.
        TabApActivity tab = BaitBoatTabLayoutActivity._activityAP;
        AutoPilotHelper.NavigationState state = AutoPilotHelper._curNavState;
        BaitBoatTabLayoutActivity._activityAP = Robolectric.buildActivity(TabApActivity.class).get();
        AutoPilotHelper._curNavState = AutoPilotHelper.NavigationState.STATE_TURN_TO_TARGET;
        TabApActivity.curApStatus = TabApActivity.AutopilotMode.AUTODRIVE;
        try {
            // While turning to a target, the drive channels take the stick states directly,
            // without the mixer. With the engines swapped, channel 2 takes state 3 (812) and
            // channel 4 takes state 1 (200).
            BaitBoatComHelper.ChannelStates[1] = 200;
            BaitBoatComHelper.ChannelStates[3] = 812;
            EngineSettings.setSwapEngineLeftRight(true);
            EngineSettings.setInvertLeftPwm(true);
            // The 700 passed in does not appear in the result. Inverted, 812 becomes 1024 - 812 =
            // 212, and trim 5 makes 217.
            assertTiming(1024 - 812 + 5, ChannelHelper.GetTimingForValue(2, 700)); // not mixed
            // State 200 with trim -30 gives 170.
            assertTiming(200 - 30, ChannelHelper.GetTimingForValue(4, 700));
            BaitBoatComHelper.StopDriving = true;
            assertTiming(512 + 5, ChannelHelper.GetTimingForValue(2, 512)); // the stop, not the stick
        } finally {
            BaitBoatTabLayoutActivity._activityAP = tab;
            AutoPilotHelper._curNavState = state;
            TabApActivity.curApStatus = TabApActivity.AutopilotMode.IDLE;
        }
    }

    @Test
    public void sensorHardwareVersionAndBlackBoxFirmwareVersionAreStoredApart() {
        EngineSettings.setHardwareVersionSensorsystem(3);
        EngineSettings.setLatestFirmwareVersionBlackBox(9);
        // Writing the black box firmware version leaves the sensor hardware version at 3, so the
        // two settings are stored apart.
        assertEquals(3, EngineSettings.getHardwareVersionSensorsystem());
    }

    private static void assertBattery(int index, double volts, BatteryState state, double hue) {
        // Only indices 0 to 2 are given a voltage; index 3 is checked without setting anything.
        if (index < 3)
            BaitBoatComHelper.setVoltageInfo(index, volts);
        assertEquals(state, BatteryHelper.GetBatteryState(index));
        float[] hsv = new float[3];
        Color.colorToHSV(BatteryHelper.GetColorIndicator(index), hsv);
        assertEquals(hue, hsv[0], 1); // hue 0 to 144 across the band
    }

    @Test
    public void batteryStateAndColourFollowEachBandsThresholds() {
        assertBattery(0, 13.0, BatteryState.STATE_WARNING, 0); // band 13..16; its lower edge warns
        // 17 V lies above the band, so the hue stays at the band's top, 144.
        assertBattery(0, 17, BatteryState.STATE_OK, 144);
        assertBattery(3, 0, BatteryState.STATE_NA, 0);
        assertBattery(2, 10.25, BatteryState.STATE_OK, 0.25 * 144); // band 10..11
        EngineSettings.setBlackBoxExtAccuMode(true); // band 12.8..14
        // 13.4 V lies (13.4 - 12.8) / (14 - 12.8) = 0.5 of the way up the band, which gives hue
        // 72.
        assertBattery(2, 13.4, BatteryState.STATE_OK, 0.5 * 144);
        BaitBoatComHelper.setVoltageInfo(2, -2);
        // A negative voltage counts as no reading.
        assertEquals(BatteryState.STATE_NA, BatteryHelper.GetBatteryState(2));
    }
}
