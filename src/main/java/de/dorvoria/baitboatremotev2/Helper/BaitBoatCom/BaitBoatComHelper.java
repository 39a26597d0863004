/*
 * Keeps the app's link to the bait boat as static state: channel values, position and heading,
 * sensor replies and the Bluetooth message writer. initComHelper installs a writer that drops all
 * bytes, sets a default position and starts a 100 ms timer that calls UpdateChannels, which
 * streams channel values through mMessageWriter. connect starts a BluetoothConnect that reports
 * back through mHandler; the connected message installs the real writer, resets the channels and
 * notifies comListener. Command frames share one layout: a leading letter, a payload, random
 * filler bytes and a two-byte running checksum from createChecksum. Replies fill static fields
 * such as versions and confirmation flags, and timer tasks poll those fields with retry limits.
 * comListener must be assigned before initComHelper runs, because setCurrentPosition calls it
 * there.
 */
package de.dorvoria.baitboatremotev2.Helper.BaitBoatCom;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;

import de.dorvoria.baitboatremotev2.BluethoothConnection.BluetoothConnect;
import de.dorvoria.baitboatremotev2.BluethoothConnection.BluetoothService;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatActionHelper.AutostopHelper;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatActionHelper.BaitBoatActionHelper;
import de.dorvoria.baitboatremotev2.Helper.Comperator.RunnableWithArg;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.KMLHelper.TrackRecorder;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.PreferencesHelper;
import de.dorvoria.baitboatremotev2.Helper.Navigation.AutoPilotHelper;
import de.dorvoria.baitboatremotev2.Helper.Navigation.TabletGPS;
import de.dorvoria.baitboatremotev2.R;
import de.dorvoria.baitboatremotev2.Tabs.TabApActivity;
import de.dorvoria.baitboatremotev2.Tabs.TabBootloaderActivity;

import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.util.GeoPoint;

public class BaitBoatComHelper  {

    //----------------------------------------------, Public , Handler,Message Names

    public static final String DEVICE_NAME = "device_name";
    /**
     * Created in initComHelper; the connected, seekbar and log cases of mHandler add to it, so
     * initComHelper must run before those messages arrive.
     */
    public static ArrayAdapter<String> mConversationArrayAdapter;
    public static boolean isConnected = false;
    public static BaitBoatComListener comListener;
    public static final int MESSAGE_SEEKBAR_CHANGED = 80;
    public static final int MESSAGE_ADD_TO_LOG = 81;

    //----------------------------------------------, Internal , Getter + setter

    public static String getmConnectedDeviceName() {
        return mConnectedDeviceName;
    }

    public static String getConnectedDeviceAddress(){
        return mConnectedDeviceAdress;
    }

    public static void setConnectedDeviceAddress(String deviceAddress){
        mConnectedDeviceAdress = deviceAddress;
    }

    private static BluetoothAdapter mBluetoothAdapter;
    private static String mConnectedDeviceName;
    private static String mConnectedDeviceAdress;
    private static BluetoothService.IBluetoothMessageWriter mMessageWriter;

    /**
     * Nine channel values. Channel number n is stored at index n-1, and 512 is the value that
     * ResetChannels and StopDriving use.
     */
    public static int[] ChannelStates = {512, 512, 512, 512, 512, 512, 512, 512, 512};
    private static GeoPoint _curPosition = new GeoPoint(51.305783, 6.57286);
    private static float headingInDegrees = 0;
    /**
     * Tick counter for UpdateChannels that cycles 0..5.
     */
    private static int curChannelToUpdate = 0;
    public static  boolean StopDriving = false;
    public static  boolean BootLoaderActive = false;
    public static boolean TouchPadActive = false;
    public static Date LastBoostTime = new Date();
    public static boolean hasSpiralL = false;
    public static boolean hasSpiralR = false;
    /**
     * Channels packed into each full frame that UpdateChannels sends once backup-channel sending
     * is allowed.
     */
    static int[] updateChannelList = new int[]{ChannelHelper.ChannelConfig.Drive1, ChannelHelper.ChannelConfig.Drive2, ChannelHelper.ChannelConfig.Backup, ChannelHelper.ChannelConfig.Light, ChannelHelper.ChannelConfig.CamSelect};
    public static boolean IsBaitBoatInitialized = false;
    public static boolean IsBooting = false;

    //----------------------------------------------, Internal , Handler,Message Names

    public static final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages come from the BluetoothConnect started in connect and from UI code posting
            // MESSAGE_SEEKBAR_CHANGED or MESSAGE_ADD_TO_LOG.
            switch (msg.what) {
                case 0:
                    // arg1 carries the count of valid bytes, so only that prefix of the buffer is
                    // decoded.
                    byte[] readBuf = (byte[]) msg.obj;
                    // construct a string from the valid bytes in the buffer
                    String readMessage = new String(readBuf, 0, msg.arg1);

                    TabBootloaderActivity.AddLog(mConnectedDeviceName + ":  " + readMessage);
                    break;
                case 4:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);

                    mConversationArrayAdapter.add("Connected to: " + mConnectedDeviceName);
                    // Swapping in this writer ends the period in which writes were dropped by the
                    // placeholder writer set in connect or initComHelper.
                    mMessageWriter = (BluetoothService.IBluetoothMessageWriter)msg.obj;

                    // The reset to 512 runs before the Backup and Light overrides below, so those
                    // two channels end up at 50 and 800 and the other seven at 512.
                    ResetChannels();
                    // Set before notifying so the listener reads the new state.
                    isConnected = true;

                    comListener.notifyConnectionStateChanged(isConnected);
                    SetChannel(ChannelHelper.ChannelConfig.Backup, 50);
                    SetChannel(ChannelHelper.ChannelConfig.Light, 800);

                    break;
                case 2:
                    Log.d("BT", msg.getData().getString("Message"));
                    // A retry goes to the address stored by the last connect call; connect returns
                    // at once if no address was ever given.
                    connect(lastRemoteAddr);
                    break;
                case MESSAGE_SEEKBAR_CHANGED:
                    SeekBar canal = (SeekBar) msg.obj;
                    mConversationArrayAdapter.add(canal.getId() + ":  New Value - " + canal.getProgress());
                    // Maps each of the nine seekbars to its slot in ChannelStates; ids not listed
                    // leave the array unchanged.
                    switch (canal.getId()) {
                        case R.id.seekBar:
                            ChannelStates[0] = canal.getProgress();
                            break;
                        case R.id.seekBar2:
                            ChannelStates[1] = canal.getProgress();
                            break;
                        case R.id.seekBar3:
                            ChannelStates[2] = canal.getProgress();
                            break;
                        case R.id.seekBar4:
                            ChannelStates[3] = canal.getProgress();
                            break;
                        case R.id.seekBar5:
                            ChannelStates[4] = canal.getProgress();
                            break;
                        case R.id.seekBar6:
                            ChannelStates[5] = canal.getProgress();
                            break;
                        case R.id.seekBar7:
                            ChannelStates[6] = canal.getProgress();
                            break;
                        case R.id.seekBar8:
                            ChannelStates[7] = canal.getProgress();
                            break;
                        case R.id.seekBar9:
                            ChannelStates[8] = canal.getProgress();
                            break;
                    }
                    break;
                case MESSAGE_ADD_TO_LOG:
                    String logText = (String) msg.obj;
                    mConversationArrayAdapter.add("Log:  " + logText);
                    break;
            }
        }
    };

    public static void UpdateChannels() {
        // While the touchpad or the autopilot is active, LastBoostTime is refreshed on every tick,
        // so it holds the time of the last such activity.
        if (TouchPadActive || (TabApActivity.curApStatus != TabApActivity.AutopilotMode.IDLE)) {
            LastBoostTime = new Date();
        } else {
            Date now = new Date();
            long lastActionMs = now.getTime() - LastBoostTime.getTime();
            boolean isInBoost = (lastActionMs / 1000 < 5);
        }
        // After the first voltage report, each 100 ms tick sends one frame holding every channel
        // in updateChannelList. Before that, only channel 7 is sent, on ticks where the counter is
        // 5, so once every 600 ms.
        if (AllowSetBackupChannel()) {
            if (!BootLoaderActive)
                mMessageWriter.write(ChannelHelper.GetUpdateChannel24567Bytes(updateChannelList, ChannelStates));
        } else {
            if (!BootLoaderActive && curChannelToUpdate == 5) {
                int valueToSend = ChannelStates[6];
                if (StopDriving) {
                    // StopDriving overrides the stored value with 512 in the frame only;
                    // ChannelStates keeps the value it had.
                    valueToSend = 512;
                }
                mMessageWriter.write(ChannelHelper.GetBytesToSend(7, valueToSend));
            }
        }
        curChannelToUpdate++;
        if (curChannelToUpdate > 5)
            curChannelToUpdate = 0;
    }

    public static void OnBaitBoatStartup() {
        // Guard so a second startup call does nothing until IsBaitBoatInitialized is cleared
        // elsewhere.
        if(IsBaitBoatInitialized)
            return;

        IsBaitBoatInitialized = true;
        BatteryHelper.ResetShowedWarning();

        BaitBoatActionHelper.BaitSpiral.SetSpiral(50);

        // If ultrasonic is configured, the enable frame is sent once here and then every 100 ms
        // until a confirmation arrives, the setting is turned off, or 100 retries have run (about
        // 10 s). SendEnableUltraSonic clears the flag on each send, so only a reply after the
        // latest send stops the timer.
        if (PreferencesHelper.EngineSettings.getHasUltraSonic()) {
            SendEnableUltraSonic((byte) 51);

            final Timer enableUltraSonicTimer = new Timer();
            enableUltraSonicTimer.schedule(new TimerTask() {
                int retries = 0;

                @Override
                public void run() {
                    if (!(retries < 100) || !PreferencesHelper.EngineSettings.getHasUltraSonic() || ReceivedEnableUltraSonic()) {
                        // Canceling the Timer.
                        enableUltraSonicTimer.cancel();
                        enableUltraSonicTimer.purge();
                        return;
                    }
                    SendEnableUltraSonic((byte) 51);
                    retries++;
                }
            }, 100, 100);
        }
    }

    public static void ResetChannels() {
        for (int i = 0; i < 9; i++) {
            // SetChannel takes 1-based numbers, so i + 1 covers channels 1..9.
            SetChannel(i + 1, 512);
        }
    }

    /**
     * Sends six frames for channels 1..6 at value 512. Each frame's first byte is replaced with a
     * letter a..f, so the frame builder's first byte is the one that gets overwritten.
     */
    public static void SaveTrimsToBlackbox() {
        byte[] letters = {'a', 'b', 'c', 'd', 'e', 'f'};
        byte[] bytesToSend;
        for (int i = 0; i < 6; i++) {
            bytesToSend = ChannelHelper.GetBytesToSend(i + 1, 512);
            bytesToSend[0] = letters[i];
            mMessageWriter.write(bytesToSend);

        }
    }

    public static void SetChannel(int channelNr, int value) {
        // channelNr must be 1..9. Other values are outside the nine-slot array and throw
        // ArrayIndexOutOfBoundsException.
        ChannelStates[channelNr - 1] = value;
    }

    public static void SendCommand(String command) {
        byte[] bytes = command.getBytes();
        mMessageWriter.write(bytes);
    }

    public static void SendBytes(byte[] bytes) {
        mMessageWriter.write(bytes);
    }

    /**
     * Each tick also stamps DebugStats.LastTMRTick, so that field shows when the channel loop last
     * ran.
     */
    public static TimerTask CreateChannelTMRTask() {
        return new TimerTask() {
            @Override
            public void run() {
                BaitBoatComHelper.UpdateChannels();
                DebugStats.LastTMRTick = new Date();
            }
        };
    }

    public static void startChannelTMR() {
        // Cancels an earlier timer first so that only one 100 ms ticker calls UpdateChannels, even
        // if this is called more than once.
        if (updateChannelsTmr != null) {
            updateChannelsTmr.cancel();
            updateChannelsTmr.purge();
            updateChannelsTmr = null;
        }
        updateChannelsTmr = new Timer();
        updateChannelsTmr.schedule(CreateChannelTMRTask(), 100, 100);
    }

    static Timer updateChannelsTmr = null;

    public static void initComHelper(Activity act) {
        mConversationArrayAdapter = new ArrayAdapter<String>(act, R.layout.message);

        // Get the local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Placeholder writer: bytes written before a connection is made are dropped instead of
        // failing on a null writer.
        mMessageWriter = new BluetoothService.IBluetoothMessageWriter() {
            @Override
            public void write(byte[] message) {

            }
        };
        // Also pushes this default point to TrackRecorder and comListener.
        setCurrentPosition(new GeoPoint(51.305783, 6.57286));
        startChannelTMR();
    }

    static double _ultraSonicValue = 0;


    public static void setUltraSonicValue(double newValue){
        _ultraSonicValue = newValue;
        // The new distance goes to the auto-stop range check before listeners are told.
        AutostopHelper.TriggerRangeWarning(newValue);
        comListener.notifyUltraSonicRdy(newValue);
    }

    public static double getUltraSonicValue(){
        return _ultraSonicValue;
    }


    /**
     * Offset between GPS course and raw compass heading, learned in setGpsHeading and added to the
     * compass value in getAutocorrectHeading.
     */
    static float _curDeclinationAngle = 0;
    static int counter = 0;
    static double[] headArray = new double[10];
    static double lastRet = 0;
    static double cachedHeading = 0;
    static double _gpsHeading = 0;
    static double _speedOverGround = 0;

    public static float getAutocorrectHeading() {
        // Above 0.5 speed units the GPS course is returned as is. Below that, the corrected
        // compass value plus the learned declination is used: a corrected compass of 90 with a
        // declination of 10 gives 100.
        if (getSpeedOverGround() > 0.5d) {
            return (float) getGpsHeading();
        }
        double correctedCompassHeading = AutoPilotHelper.GetCorrectedCompassValue(headingInDegrees);
        lastRet = correctedCompassHeading + _curDeclinationAngle;
        return (float) lastRet;
    }

    // Two running byte sums over data[start..stop], returned as unsigned values
    public static int[] createChecksum(byte[] data, int start, int stop) {
        // Both sums wrap modulo 256. For data bytes 1, 2, 3 the first sum goes 1, 3, 6 and the
        // second 1, 4, 10, so the result is {6, 10}.
        byte[] checkB = new byte[]{0, 0};    // The Checksum.

        for (int i = start; i <= stop; i++) {
            checkB[0] += data[i];     // Lower Checksum Byte
            checkB[1] += checkB[0];     // Upper Checksum Byte
        }

        // Masking turns the signed bytes into values 0..255; for example, byte -56 becomes 200.
        int[] result = new int[]{checkB[0] & 0xFF, checkB[1] & 0xFF};
        return result;

    }




    public static float getHeadingInDegrees() {
        return headingInDegrees;
    }


    public static void setHeadingInDegrees(float headingInDegrees) {
        BaitBoatComHelper.headingInDegrees = headingInDegrees;
    }

    public static GeoPoint getCurrentPosition() {
        return _curPosition;
    }

    public static void setCurrentPosition(GeoPoint newPosition) {
        // A copy is stored, but TrackRecorder and the listener receive the caller's own instance.
        _curPosition = newPosition.clone();
        TrackRecorder.PushGeoPoint(newPosition);
        comListener.notifiyPositionChanged(newPosition);
    }

    public static void setGpsHeading(double newHead) {
        // A heading of exactly 0 is dropped, so it is never stored as the GPS heading.
        if (newHead == 0)
            return;

        // Declination is learned only while moving above 0.5, against the raw compass value.
        // Example: GPS 100, compass 90 gives 10, which is stored. Differences of 25 or more are
        // ignored, such as 350 against 10, which gives 340.
        if (getSpeedOverGround() > 0.5d) {
            float declination = (float) newHead - (float) getHeadingInDegrees();

            if (Math.abs(declination) < 25) {
                _curDeclinationAngle = declination;
            }
        }
        _gpsHeading = newHead;
    }



    public static double getGpsHeading() {
        return _gpsHeading;
    }

    public static void setSpeedOverGround(double newSpeed) {
        _speedOverGround = newSpeed;
    }

    public static double getSpeedOverGround() {
        return _speedOverGround;
    }

    static double[] _voltage = {-2, -2, -2};

    public static void setVoltageInfo(int id, double voltage) {
        // Runs once, on the first voltage report. The backup battery selection compares slots 0
        // and 1 before this call stores its own value; if neither slot was set yet, both read -2,
        // the comparison is true and the battery is selected.
        if (!_allowSetBackupChannel) {
            BaitBoatActionHelper.Various.BackupBattery.SetSelected((BaitBoatComHelper.getVoltageInfo(0) >= BaitBoatComHelper.getVoltageInfo(1)));

            // From here on, UpdateChannels sends full multi-channel frames.
            _allowSetBackupChannel = true;
        }

        // id must be 0..2 for the three-slot array.
        _voltage[id] = voltage;
    }

    public static double getVoltageInfo(int id) {
        return _voltage[id];
    }

    static Timer tmrGetVersionAsync = null;
    static Timer tmrGetSensorHWVersion = null;

    private static BluetoothConnect bluetoothConnectInst = null;
    public static String lastRemoteAddr = null;
    static TabletGPS _gpsSubscriber = null;
    public static boolean _otacConfirmReceived = false;
    public static boolean _sendEnableUltraSonicReceived = false;

    /**
     * False until the first setVoltageInfo call. It chooses between the two sending modes of
     * UpdateChannels.
     */
    public static boolean _allowSetBackupChannel = false;




    public static byte[] _sensorSystemsVersion = null;
    public static int _sensorSystemsHWVersion = 0;
    public static byte[] _blackBoxVersion = null;



    //----------------------------------------------------,Public, Rdy to use Methods

    public static void TabletGPSPositionUpdate(GeoPoint point) {
        // Used as a one-shot fix: after the first position arrives, the tablet GPS listener is
        // removed.
        setCurrentPosition(point);

        if (_gpsSubscriber != null)
            _gpsSubscriber.getLocationManager().removeUpdates(_gpsSubscriber);
    }

    public static boolean SubscribeTabletGPSPosition(Activity act) {
        // this handling of permissions is required since Android 6
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android 6 and later without both location permissions, a request with code 0xFF00
            // is started and false is returned, so the caller must call again after the user
            // grants them.
            if((ContextCompat.checkSelfPermission(act, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    || (ContextCompat.checkSelfPermission(act, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED)) {


                ActivityCompat.requestPermissions(act,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        0xFF00);
                return false;
            }
        }

        LocationManager locationManager = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);

        // Returns true only when the device has a GPS provider. Updates are asked for with a
        // minimum time and distance of 0, so each fix is delivered.
        if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            _gpsSubscriber = new TabletGPS(locationManager);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, _gpsSubscriber);
            return true;
        }

        return false;
    }

    public static void SendEnableUltraSonic(byte state) {
        // Frame: 'U', state, four random bytes, then the checksum over bytes 0..5 in bytes 6 and
        // 7. The random bytes make each frame differ even for the same state.
        byte[] bytes = new byte[8];
        Random r = new Random();

        bytes[0] = 'U';
        bytes[1] = state;
        bytes[2] = (byte) r.nextInt(0xFF);
        bytes[3] = (byte) r.nextInt(0xFF);
        bytes[4] = (byte) r.nextInt(0xFF);
        bytes[5] = (byte) r.nextInt(0xFF);

        int[] checksum = createChecksum(bytes, 0, 5);

        bytes[6] = (byte) checksum[0];
        bytes[7] = (byte) checksum[1];

        // Cleared before the write, so only a reply to this send counts as received.
        _sendEnableUltraSonicReceived = false;
        mMessageWriter.write(bytes);
    }

    public static boolean ReceivedEnableUltraSonic() {
        return _sendEnableUltraSonicReceived;
    }

    public static boolean ReceivedOtaccConfirm() {
        return _otacConfirmReceived;
    }

    public static boolean AllowSetBackupChannel() {
        return _allowSetBackupChannel;
    }

    public static byte[] GetSensorSystemsVersion() {
        return _sensorSystemsVersion;
    }

    public static int GetSensorSystemsHWVersion() {
        return _sensorSystemsHWVersion;
    }

    public static byte[] GetBlackBoxVersion() {
        return _blackBoxVersion;
    }




    private static int _satellitesUsed = 0;

    public static int GetSatellitesUsed() {
        return _satellitesUsed;
    }

    public static void SetSatellitesUsed(int value) {
        _satellitesUsed = value;
    }

    private static float _satHdop = 0;

    public static float GetSatHdop() {
        return _satHdop;
    }

    public static void SetSatHdop(float value) {
        _satHdop = value;
    }


    public static void sendToggleCommand(byte cmdByte, byte[] indexBytes, byte[] stateBytes, byte index, byte[] randomBytes) {
        // Eleven-byte 't' frame. The two random bytes come from the caller, and indexBytes and
        // stateBytes must each hold at least two entries. The checksum covers bytes 0..8.
        byte[] toSend = new byte[11];
        toSend[0] = 't';

        toSend[1] = randomBytes[0];
        toSend[2] = randomBytes[1];

        toSend[3] = cmdByte;
        toSend[4] = indexBytes[0];
        toSend[5] = indexBytes[1];
        toSend[6] = stateBytes[0];
        toSend[7] = stateBytes[1];
        toSend[8] = index;

        int[] checksum = createChecksum(toSend, 0, 8);

        toSend[9] = (byte) checksum[0];
        toSend[10] = (byte) checksum[1];
        mMessageWriter.write(toSend);
    }



    public static void startGetVersionsAsync(final RunnableWithArg success, final Runnable fail) {
        // A non-null timer means a query is already running, so a second call is ignored, and its
        // callbacks are never run.
        if (tmrGetVersionAsync != null)
            return;

        tmrGetVersionAsync = new Timer();
        tmrGetVersionAsync.schedule(new TimerTask() {
            int retires = 0;

            @Override
            public void run() {
                byte[] sensorVersion = GetSensorSystemsVersion();
                byte[] blackBoxVersion = GetBlackBoxVersion();

                // Each 100 ms tick sends a request again for whichever version is still missing;
                // the replies reach setSensorSystemsVersion and setBlackBoxVersion.
                if (sensorVersion == null)
                    sendGetVersionCommand(true);

                if (blackBoxVersion == null)
                    sendGetVersionCommand(false);

                // If both versions are already stored, the first tick reports success without
                // sending anything. success receives a byte[][] of {sensor, blackbox}.
                if ((blackBoxVersion != null) && (sensorVersion != null)) {
                    tmrGetVersionAsync.cancel();
                    tmrGetVersionAsync.purge();
                    tmrGetVersionAsync = null;

                    if (success != null) {
                        success.setArgs(new byte[][]{sensorVersion, blackBoxVersion});
                        success.run();
                    }
                } else {
                    // The check runs before the increment, so fail fires on the 52nd tick, about
                    // 5.2 s after start, if a version is still missing.
                    if (retires > 50) {
                        tmrGetVersionAsync.cancel();
                        tmrGetVersionAsync.purge();
                        tmrGetVersionAsync = null;

                        if (fail != null)
                            fail.run();
                    }
                }

                retires++;
            }
        }, 100, 100);
    }

    public static void startGetSensorHWVersionAsync(final RunnableWithArg success, final Runnable fail) {
        if (tmrGetSensorHWVersion != null)
            return;

        tmrGetSensorHWVersion = new Timer();
        tmrGetSensorHWVersion.schedule(new TimerTask() {
            int retires = 0;

            @Override
            public void run() {
                int hwVersion = GetSensorSystemsHWVersion();

                // 0 stands for not yet known, so a sensor reporting hardware version 0 keeps being
                // asked until the retry limit.
                if (hwVersion == 0)
                    sendGetSensorsystemHWVersion();

                if (hwVersion != 0) {
                    tmrGetSensorHWVersion.cancel();
                    tmrGetSensorHWVersion.purge();
                    tmrGetSensorHWVersion = null;

                    if (success != null) {
                        // success receives an int[] holding the version, with the same 52-tick
                        // limit as the version query.
                        success.setArgs(new int[]{hwVersion});
                        success.run();
                    }
                } else {
                    if (retires > 50) {
                        tmrGetSensorHWVersion.cancel();
                        tmrGetSensorHWVersion.purge();
                        tmrGetSensorHWVersion = null;

                        if (fail != null)
                            fail.run();
                    }
                }

                retires++;
            }
        }, 100, 100);
    }

    public static void sendGetSensorsystemHWVersion() {
        // Frame: 'h', 'S', two random bytes, then the checksum over bytes 0..3.
        byte[] bytes = new byte[6];
        int[] checksum;
        Random r = new Random();

        bytes[0] = 'h';
        bytes[1] = 'S';
        bytes[2] = (byte) r.nextInt(0xFF);
        bytes[3] = (byte) r.nextInt(0xFF);

        checksum = createChecksum(bytes, 0, 3);

        bytes[4] = (byte) checksum[0];
        bytes[5] = (byte) checksum[1];



        mMessageWriter.write(bytes);
    }

    public static void sendGetVersionCommand(boolean sensorSystem) {
        byte[] bytes = new byte[6];
        int[] checksum;
        Random r = new Random();

        // Lower-case 'v' with 'S' asks the sensor system; upper-case 'V' with 'B' asks the black
        // box. Both use the same six-byte checksummed layout.
        bytes[0] = (byte) (sensorSystem ? 'v' : 'V');
        bytes[1] = (byte) (sensorSystem ? 'S' : 'B');
        bytes[2] = (byte) r.nextInt(0xFF);
        bytes[3] = (byte) r.nextInt(0xFF);

        checksum = createChecksum(bytes, 0, 3);

        bytes[4] = (byte) checksum[0];
        bytes[5] = (byte) checksum[1];


        mMessageWriter.write(bytes);
    }

    public static void setSensorSystemsHWVersion(byte[] responseBytes) {
        if (responseBytes.length >= 1) {
            // The first reply byte is read as unsigned: 0xC8 gives 200. Empty replies leave the
            // stored value unchanged.
            _sensorSystemsHWVersion = 0xFF & responseBytes[0];
        }
    }

    public static void setSensorSystemsVersion(byte[] responseBytes) {
        // Only the first two bytes are kept; shorter replies are ignored, so the version stays
        // null and the async query keeps asking.
        if (responseBytes.length >= 2) {
            _sensorSystemsVersion = new byte[]{
                    responseBytes[0],
                    responseBytes[1],
            };
        }
    }

    public static void setBlackBoxVersion(byte[] responseBytes) {
        if (responseBytes.length >= 2) {
            _blackBoxVersion = new byte[]{
                    responseBytes[0],
                    responseBytes[1],
            };
        }
    }

    public static void sendBlackBoxBootloaderCommand() {
        byte[] bytes = new byte[8];
        int[] checksum;
        Random r = new Random();

        bytes[0] = 'L';
        bytes[1] = 0x31;
        bytes[2] = (byte) r.nextInt(0xFF);
        bytes[3] = (byte) r.nextInt(0xFF);
        bytes[4] = (byte) r.nextInt(0xFF);
        bytes[5] = (byte) r.nextInt(0xFF);

        // Unlike the other frames, this checksum covers bytes 1..5 and leaves out the leading 'L'.
        checksum = createChecksum(bytes, 1, 5);

        bytes[6] = (byte) checksum[0];
        bytes[7] = (byte) checksum[1];

        mMessageWriter.write(bytes);
    }

    public static void SendOtacc(byte state) {
        byte[] bytes = new byte[8];
        Random r = new Random();

        bytes[0] = 'C';
        bytes[1] = state;
        bytes[2] = (byte) r.nextInt(0xFF);
        bytes[3] = (byte) r.nextInt(0xFF);
        bytes[4] = (byte) r.nextInt(0xFF);
        bytes[5] = (byte) r.nextInt(0xFF);

        int[] checksum = createChecksum(bytes, 0, 5);

        bytes[6] = (byte) checksum[0];
        bytes[7] = (byte) checksum[1];

        // Cleared before each send, as for the ultrasonic confirmation.
        _otacConfirmReceived = false;
        mMessageWriter.write(bytes);
    }

    public static void connect(String address) {
        if(address == null){
            return;
        }
        // Stored so that the reconnect path in mHandler can retry the same device.
        lastRemoteAddr = address;
        // Get the BluetoothDevice object
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // Attempt to connect to the device
        mMessageWriter = new BluetoothService.IBluetoothMessageWriter() {
            @Override
            public void write(byte[] mmBuffer) {

            }
        };
        // Cancels any earlier connection thread before a new one starts, so only one
        // BluetoothConnect posts to mHandler.
        if(bluetoothConnectInst != null)
            bluetoothConnectInst.cancel();
        bluetoothConnectInst = new BluetoothConnect(device, mHandler);
        bluetoothConnectInst.start();
    }
}
