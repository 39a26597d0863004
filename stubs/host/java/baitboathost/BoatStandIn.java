/*
 * Stand-in for the boat's black box (a device, so a plain stand-in; host side, tests only).
 * Usage (tests, StartApp):
 *   shadowOf(app).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN);  // as the user would
 *   BoatStandIn boat = BoatStandIn.pair(app);  // bonded device NAME at ADDRESS on the adapter
 *   boat.lat = 51.3; boat.heading = 90; boat.voltages[0] = 14.8; boat.sats = 9;  // any time
 *   boat.start();                           // daemon thread; ends by itself after MAX_RUN_MS
 *   BaitBoatComHelper.connect(BoatStandIn.ADDRESS);  // or Settings > connect > pick the boat
 *   BoatStandIn.waitFor(condition, 5000);   // idles the main looper until condition holds
 *   boat.frames('X'), boat.frames()         // the app's frames as received, each one byte[]
 *   boat.answerTasks = false; boat.bootloader = true;  // 'L' from the app also sets bootloader
 *   boat.distanceCm = 30;                   // the ultrasonic reading, sent once the app switched it on
 *   boat.stop();                            // switched off: the link ends, connects are refused
 *   boat.start();                           // on again: the app's next reconnect gets through
 * Answers: v/V/h -> $VS/$VB/$HS with checksum, U/C -> "$" + the request, t -> $t + task id (frame
 * bytes 1-2), '0' + channel (byte 3), address (bytes 4-5); U also switches the ultrasonic sensor
 * on; in bootloader mode each chunk ('P', index as 2 bytes big-endian, ...) -> "$P0<index>$\r\n",
 * and after the last one 25 dots (booting) and telemetry again. Telemetry every 50 ms: $M3 (and
 * $D1 with the distance while the sensor is on); each second $GPRMC, $A1..$A3, $GPGGA.
 */
package baitboathost;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

public class BoatStandIn {

    public static final String NAME = "BlackBox stand-in";
    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final long MAX_RUN_MS = 15 * 60 * 1000;
    static final int TICK_MS = 50;
    // ChannelHelper's factor: the boat sends raw = volts / (0.0048828125 * 4.1914897).
    static final double VOLTS_PER_STEP = 0.0048828125 * 4.1914897;

    // The boat's state, read on every telemetry tick.
    public volatile double lat = 51.305783, lon = 6.57286;
    public volatile double heading = 0, speedKnots = 0, course = 0;
    public volatile int sats = 8;
    public volatile double hdop = 0.9;
    public final double[] voltages = {14.8, 14.6, 12.9};
    public volatile byte[] sensorVersion = {1, 4}, blackBoxVersion = {2, 1};
    public volatile int sensorHwVersion = 2;
    public volatile double distanceCm = 300;
    public volatile boolean answerTasks = true;
    public volatile boolean bootloader = false;

    private final List<byte[]> mFrames = new ArrayList<byte[]>();
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
    private final ArrayDeque<byte[]> mToSend = new ArrayDeque<byte[]>();
    private volatile Thread mThread;
    private BluetoothSocket mSocket;
    private int mTick;
    private volatile boolean mUltraSonicOn;

    /** Adds the boat as the one bonded device of the default adapter. */
    public static BoatStandIn pair(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(NAME);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
        bonded.add(device);
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setBondedDevices(bonded);
        return new BoatStandIn();
    }

    /** Call on the test's (main) thread: idles the main looper until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public synchronized void start() {
        if (mThread != null)
            return;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "BoatStandIn");
        mThread.setDaemon(true);
        mThread.start();
    }

    /**
     * Switches the boat off: the app's read sees its stream end, and its connects fail on a closed
     * socket until start() (whose attach() then clears it for the next connect).
     */
    public void stop() {
        Thread thread = mThread;
        mThread = null;
        if (thread != null) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                // the thread is a daemon and ends on its own
            }
        }
        BluetoothSocket socket = mSocket;
        mSocket = null;
        if (socket == null)
            return;
        BluetoothSocket refusing = Shadow.newInstanceOf(BluetoothSocket.class);
        try {
            refusing.close();
            ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", refusing);
            ((ShadowBluetoothSocket) Shadow.extract(socket)).getInputStreamFeeder().close();
        } catch (IOException e) {
            // closing a pipe or a stand-in socket does not fail
        }
    }

    public List<byte[]> frames() {
        synchronized (mFrames) {
            return new ArrayList<byte[]>(mFrames);
        }
    }

    /** The frames whose first byte is type, e.g. 'X' or 't'. */
    public List<byte[]> frames(char type) {
        List<byte[]> result = new ArrayList<byte[]>();
        for (byte[] frame : frames())
            if (frame[0] == type)
                result.add(frame);
        return result;
    }

    public void clearFrames() {
        synchronized (mFrames) {
            mFrames.clear();
        }
    }

    private void loop() {
        long end = System.currentTimeMillis() + MAX_RUN_MS;
        long nextTick = 0;
        while (mThread == Thread.currentThread() && System.currentTimeMillis() < end) {
            try {
                if (attach()) {
                    ShadowBluetoothSocket shadowSocket = Shadow.extract(mSocket);
                    readAppFrames(shadowSocket.getOutputStreamSink());
                    if (System.currentTimeMillis() >= nextTick) {
                        nextTick = System.currentTimeMillis() + TICK_MS;
                        if (!bootloader)
                            queueTelemetry();
                    }
                    // One frame at a time while the app keeps up, so that its reads stay small.
                    InputStream appIn = mSocket.getInputStream();
                    if (!mToSend.isEmpty() && appIn.available() < 32) {
                        shadowSocket.getInputStreamFeeder().write(mToSend.poll());
                        // wakes the app's read at once, else it polls once a second
                        shadowSocket.getInputStreamFeeder().flush();
                    }
                }
            } catch (IOException e) {
                // The app's reading thread ended: what was sent is lost, as on a radio link.
                mToSend.clear();
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Robolectric gives every device one shared socket. Once the app closed it, the boat is ready
     * for a new connection: the next connect gets a fresh socket.
     */
    private boolean attach() {
        BluetoothSocket socket = ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket");
        if (socket == null)
            return false;
        Object socketState = ReflectionHelpers.getField(Shadow.extract(socket), "state");
        String state = socketState.toString();
        if (state.equals("CLOSED")) {
            ShadowBluetoothDevice.reset();
            socket = null;
        }
        if (socket != mSocket) {
            mSocket = socket;
            mReceived.reset();
            mToSend.clear();
        }
        return socket != null && state.equals("CONNECTED");
    }

    private void readAppFrames(InputStream sink) throws IOException {
        int available = sink.available();
        if (available <= 0)
            return;
        byte[] bytes = new byte[available];
        int len = sink.read(bytes);
        mReceived.write(bytes, 0, len);
        byte[] data = mReceived.toByteArray();
        int pos = 0;
        while (pos < data.length) {
            int frameLen = frameLength(data, pos);
            if (frameLen == 0 || pos + frameLen > data.length)
                break;
            if (frameLen > 0)
                onFrame(Arrays.copyOfRange(data, pos, pos + frameLen));
            pos += Math.abs(frameLen);
        }
        mReceived.reset();
        mReceived.write(data, pos, data.length - pos);
    }

    /** Length of the app's frame at pos; 0 = not complete yet, -1 = unknown byte (skipped). */
    static int frameLength(byte[] data, int pos) {
        byte type = data[pos];
        if (type == 'X')
            return 13;
        if ((type >= '1' && type <= '9') || (type >= 'a' && type <= 'f'))
            return 5;
        if (type == 't')
            return 11;
        if (type == 'U' || type == 'C' || type == 'L')
            return 8;
        if (type == 'v' || type == 'V' || type == 'h')
            return 6;
        if (type == 'P')
            return pos + 7 > data.length ? 0 : 9 + (((data[pos + 5] & 0xff) << 8) | (data[pos + 6] & 0xff));
        return -1;
    }

    private void onFrame(byte[] frame) {
        synchronized (mFrames) {
            if (mFrames.size() > 20000)
                mFrames.remove(0);
            mFrames.add(frame);
        }
        switch (frame[0]) {
            case 'v':
                queueWithChecksum("VS", sensorVersion);
                break;
            case 'V':
                queueWithChecksum("VB", blackBoxVersion);
                break;
            case 'h':
                queueWithChecksum("HS", new byte[]{(byte) sensorHwVersion});
                break;
            case 'U':
                mUltraSonicOn = true;
                // answered as C is
            case 'C':
                mToSend.add(concat(new byte[]{'$'}, frame));
                break;
            case 't':
                if (answerTasks)
                    mToSend.add(new byte[]{'$', 't', frame[1], frame[2], (byte) ('0' + frame[3]), frame[4], frame[5]});
                break;
            case 'L':
                bootloader = true;
                mToSend.clear();
                break;
            case 'P':
                if (!bootloader)
                    break;
                int index = ((frame[1] & 0xff) << 8) | (frame[2] & 0xff);
                int count = ((frame[3] & 0xff) << 8) | (frame[4] & 0xff);
                mToSend.add(ascii("$P0" + index + "$\r\n"));
                if (index == count - 1) {
                    // The new firmware starts: 25 dots, then telemetry as before.
                    bootloader = false;
                    byte[] dots = new byte[25];
                    Arrays.fill(dots, (byte) '.');
                    mToSend.add(dots);
                }
                break;
        }
    }

    private void queueTelemetry() {
        int yaw = (int) Math.round(heading * 10) - 1800;
        mToSend.add(new byte[]{'$', 'M', '3', (byte) yaw, (byte) (yaw >> 8), 0, 0, 0, 0, 0, 0});
        if (mUltraSonicOn) {
            // InputFIFO.getD1: 24-bit big-endian cm * 920, a checksum that includes the '$', one more
            // byte (not a CR: the GPS parsers read up to the last CR in their window).
            int raw = (int) Math.round(distanceCm * 920);
            mToSend.add(concat(checksummed(new byte[]{'$', 'D', '1', (byte) (raw >> 16), (byte) (raw >> 8), (byte) raw}),
                    new byte[]{0}));
        }
        int second = mTick % (1000 / TICK_MS);
        if (second == 0)
            mToSend.add(nmea("GPRMC," + utc("HHmmss.00") + ",A," + position() + ","
                    + format("%.2f,%.2f,", speedKnots, course) + utc("ddMMyy") + ",,,A"));
        if (second == 7) {
            for (int i = 0; i < 3; i++) {
                int raw = (int) Math.round(voltages[i] / VOLTS_PER_STEP);
                mToSend.add(new byte[]{'$', 'A', (byte) ('1' + i), (byte) (raw >> 8), (byte) raw});
            }
        }
        if (second == 14)
            mToSend.add(nmea("GPGGA," + utc("HHmmss.00") + "," + position() + ",1,"
                    + format("%02d,%.1f", sats, hdop) + ",45.0,M,46.9,M,,"));
        mTick++;
    }

    private String position() {
        double absLat = Math.abs(lat), absLon = Math.abs(lon);
        int latDeg = (int) absLat, lonDeg = (int) absLon;
        return format("%02d%07.4f,%s,%03d%07.4f,%s", latDeg, (absLat - latDeg) * 60, lat < 0 ? "S" : "N",
                lonDeg, (absLon - lonDeg) * 60, lon < 0 ? "W" : "E");
    }

    private static byte[] nmea(String body) {
        int checksum = 0;
        for (int i = 0; i < body.length(); i++)
            checksum ^= body.charAt(i);
        return ascii("$" + body + format("*%02X", checksum) + "\r\n");
    }

    // "$" + mnemonic + data + the two running sums over mnemonic and data (createChecksum).
    private void queueWithChecksum(String mnemonic, byte[] data) {
        mToSend.add(concat(new byte[]{'$'}, checksummed(concat(ascii(mnemonic), data))));
    }

    private static byte[] checksummed(byte[] sumOver) {
        byte low = 0, high = 0;
        for (byte b : sumOver) {
            low += b;
            high += low;
        }
        return concat(sumOver, new byte[]{low, high});
    }

    private static String utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String format(String pattern, Object... args) {
        return String.format(Locale.US, pattern, args);
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
