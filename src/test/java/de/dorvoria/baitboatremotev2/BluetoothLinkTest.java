package de.dorvoria.baitboatremotev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import baitboathost.BoatStandIn;
import de.dorvoria.baitboatremotev2.BluethoothConnection.DeviceListActivity;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.DebugStats;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.PreferencesHelper;
import de.dorvoria.baitboatremotev2.Tabs.BaitBoatTabLayoutActivity;
import de.dorvoria.baitboatremotev2.Tabs.TabApSettings;
import de.dorvoria.baitboatremotev2.joystick.UltraSonicIndicator;

// The app's helpers are static and set up once, by the first start; the link's threads outlast a
// test: the tests that connect run last (c_ in a sandbox of its own, for its graphics mode).
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothLinkTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private BoatStandIn mBoat;

    @Before
    public void grantPermissions() {
        // Grants the Bluetooth connect and scan permissions and both location permissions before
        // each test.
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void stopBoat() {
        if (mBoat != null)
            mBoat.stop();
    }

    @Test
    public void b_connectToAnAddressThatDoesNotAnswerIsReportedAndRetried() throws Exception {
        Robolectric.buildActivity(BaitBoatTabLayoutActivity.class).setup();
        // Robolectric's devices share one socket: closed, it refuses every connect.
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66")
                .createRfcommSocketToServiceRecord(UUID.randomUUID()).close();

        // Connecting to the device whose socket was closed fails. The link logs "Unable to
        // connect" and tries again.
        BaitBoatComHelper.connect("00:11:22:33:44:66");

        assertTrue(BoatStandIn.waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Waiting for two reports, not one, is what tells a retry apart from the first
                // attempt.
                return reports("Unable to connect") >= 2;
            }
        }, 5000));
        assertFalse(BaitBoatComHelper.isConnected);
        BaitBoatComHelper.lastRemoteAddr = null; // ends the retries
    }

    /**
     * Counts the log lines that Robolectric's ShadowLog recorded under the tag "BT" whose message
     * starts with the given text.
     */
    private static int reports(String start) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BT"))
            if (item.msg.startsWith(start))
                count++;
        return count;
    }

    @Test
    public void a_firstTabletFixSetsTheBoatPositionAndEndsListening() {
        Robolectric.buildActivity(BaitBoatTabLayoutActivity.class).setup();
        LocationManager locationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);

        // The first location is delivered, and the main looper is idled so the listener runs. A
        // second, different location then follows in the same way.
        shadowOf(locationManager).simulateLocation(fix(51.4, 6.9));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(locationManager).simulateLocation(fix(52.0, 7.0));
        shadowOf(Looper.getMainLooper()).idle();

        // The position still holds the first location's 51.4 / 6.9, not 52.0 / 7.0, which shows
        // the listener stopped after the first one.
        assertEquals(51.4, BaitBoatComHelper.getCurrentPosition().getLatitude(), 1e-6);
        assertEquals(6.9, BaitBoatComHelper.getCurrentPosition().getLongitude(), 1e-6);
    }

    private static Location fix(double lat, double lon) {
        // Builds a GPS location at the given coordinates with 5 m accuracy, stamped with the
        // current wall-clock time and the elapsed-realtime clock.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the start's mode: the joystick's surface must work there too
    public void c_settingsConnectToTheBoatShowsItsTelemetrySendsTheJoystickAndStopsAtAnObstacle() throws Exception {
        mBoat = BoatStandIn.pair(mApp);
        mBoat.heading = 90;
        mBoat.lat = 51.5;
        mBoat.lon = -7.25;
        mBoat.voltages[1] = 12.5;
        mBoat.sats = 9;
        mBoat.start();
        final BaitBoatTabLayoutActivity main = Robolectric.buildActivity(BaitBoatTabLayoutActivity.class).setup().get();
        // Set directly, without the switch, so the ultrasonic distance and the autostop below are
        // in use.
        PreferencesHelper.EngineSettings.setHasUltraSonic(true); // as the engine settings' switch does

        // Settings > connect > pick the boat; the pick's result goes back to the settings tab.
        main.getTabHost().setCurrentTab(4);
        TabApSettings settings = (TabApSettings) main.getCurrentActivity();
        settings.findViewById(R.id.btnConnectBlackbox).performClick();
        // The connect button starts the device list for a result. The shadow keeps that request,
        // so its intent can seed the list activity built next.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
        ListView paired = (ListView) list.findViewById(R.id.paired_devices);
        paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
        assertTrue(list.isFinishing());
        shadowOf(settings).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

        assertTrue(BoatStandIn.waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return BaitBoatComHelper.isConnected && !mBoat.frames('X').isEmpty()
                        && BaitBoatComHelper.GetSatellitesUsed() == 9;
            }
        }, 8000));
        assertEquals(BoatStandIn.NAME, BaitBoatComHelper.getmConnectedDeviceName());
        assertTrue(DebugStats.BytesWritten > 0);
        assertEquals(90, BaitBoatComHelper.getHeadingInDegrees(), 0.1);
        assertEquals(51.5, BaitBoatComHelper.getCurrentPosition().getLatitude(), 1e-5);
        assertEquals(-7.25, BaitBoatComHelper.getCurrentPosition().getLongitude(), 1e-5);
        assertEquals(14.8, BaitBoatComHelper.getVoltageInfo(0), 0.02);
        assertEquals(12.5, BaitBoatComHelper.getVoltageInfo(1), 0.02);

        // The header's next tick shows them; the backup battery is below its band, so its colour differs.
        final TextView sats = (TextView) main.findViewById(R.id.txtSatsInView);
        assertTrue(BoatStandIn.waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // The header updates on its timer, so the satellite text is polled for up to 4 s.
                return sats.getText().toString().equals("In View: 9");
            }
        }, 4000));
        TextView mainBattery = (TextView) main.findViewById(R.id.txtBatteryInformationMain);
        TextView backupBattery = (TextView) main.findViewById(R.id.txtBatteryInformationBackup);
        assertEquals("Main: 14.80 V -", mainBattery.getText().toString());
        assertEquals("Backup: 12.50 V -", backupBattery.getText().toString());
        assertNotEquals(mainBattery.getCurrentTextColor(), backupBattery.getCurrentTextColor());
        // Any signal strength text other than "0.0%" passes.
        assertNotEquals("0.0%", ((TextView) main.findViewById(R.id.txtHeaderSignalStrength)).getText().toString());

        // Joystick pushed forward on the manual tab: channels 2 and 4 in the X frames change.
        main.getTabHost().setCurrentTab(1);
        View decor = main.getCurrentActivity().getWindow().getDecorView();
        // The manual tab's window is measured and laid out at 1024 × 768, so the joystick has a
        // size for the touch below.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(768, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1024, 768);
        View stick = decor.findViewById(R.id.manuelSurfaceView);
        // Taken before the touch, this X frame carries the engine channels at rest and serves as
        // the reference for both comparisons below. lastX needs at least one X frame, and the
        // connect wait above ensures one.
        final byte[] before = lastX();
        // A touch at the pad's horizontal centre and its top edge pushes the stick fully forward.
        stick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, stick.getWidth() / 2f, 0, 0));
        // Cleared after the touch, so the frames waited for below were all received after it.
        mBoat.clearFrames();
        assertTrue(BoatStandIn.waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return mBoat.frames('X').size() > 1;
            }
        }, 3000));
        byte[] after = lastX();
        // Bytes 1 to 4 of an X frame hold its first two timings, channels 2 and 4, each with the
        // high byte first. A change there shows the push reached the boat.
        assertFalse(Arrays.equals(Arrays.copyOfRange(before, 1, 5), Arrays.copyOfRange(after, 1, 5)));

        // Auto stop on at its threshold (50 cm): an obstacle at 30 cm stops the engines, and the
        // indicator says so, while the stick is still pushed.
        ((Switch) decor.findViewById(R.id.autoStopManuel)).setChecked(true);
        mBoat.distanceCm = 30;
        final UltraSonicIndicator indicator = (UltraSonicIndicator) decor.findViewById(R.id.surfaceViewManuelUltraSonicIndicator);
        assertTrue(BoatStandIn.waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Passes when channels 2 and 4 are back at the reference frame's rest values while
                // the stick is still pushed, and the indicator's text reports the distance and the
                // active autostop.
                return Arrays.equals(Arrays.copyOfRange(before, 1, 5), Arrays.copyOfRange(lastX(), 1, 5))
                        && indicator.valueHolder.startsWith("30.00 cm Autostop active");
            }
        }, 3000));
    }

    @Test
    public void d_aBoatSwitchedOffAndOnAgainIsReconnectedByItself() throws Exception {
        mBoat = BoatStandIn.pair(mApp);
        mBoat.start();
        Robolectric.buildActivity(BaitBoatTabLayoutActivity.class).setup();
        BaitBoatComHelper.connect(BoatStandIn.ADDRESS);
        assertTrue(BoatStandIn.waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !mBoat.frames('X').isEmpty();
            }
        }, 8000));

        mBoat.stop();
        assertTrue(BoatStandIn.waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return reports("Connection lost") == 1 && reports("Unable to connect") > 0;
            }
        }, 5000));
        mBoat.clearFrames();
        // The frames are cleared and the heading changed before restarting, so X frames and a
        // heading of 180 can only come from the new connection.
        mBoat.heading = 180;
        mBoat.start();
        assertTrue(BoatStandIn.waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !mBoat.frames('X').isEmpty() && Math.abs(BaitBoatComHelper.getHeadingInDegrees() - 180) < 0.1;
            }
        }, 8000));
    }

    private byte[] lastX() {
        List<byte[]> frames = mBoat.frames('X');
        return frames.get(frames.size() - 1);
    }
}
