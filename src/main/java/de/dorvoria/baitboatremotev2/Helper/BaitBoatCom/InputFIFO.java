/*
 * Collects the boat's serial bytes into a 200-byte history where index 0 holds the newest byte,
 * then decodes '$'-started frames into state on BaitBoatComHelper, BootLoaderCom and
 * ManagedBaitBoatActionHelper. addByte shifts each incoming byte in and then calls parseFrames,
 * which walks from the oldest byte to the newest and hands each recognised name to a decoder along
 * with a position inside the frame. Because newer bytes sit at lower indices, a decoder reads a
 * frame forward by subtracting from that position, and its size checks wait until enough later
 * bytes have arrived. A decoded frame has a name byte overwritten so later scans skip it. A frame
 * that is still incomplete is retried on each later call until it is decoded or shifted out past
 * index 199. All buffer state is static and shared.
 */
package de.dorvoria.baitboatremotev2.Helper.BaitBoatCom;

import android.util.Log;

import de.dorvoria.baitboatremotev2.Helper.BaitBoatActionHelper.ManagedBaitBoatActionHelper;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatBootloader.BootLoaderCom;
import de.dorvoria.baitboatremotev2.Helper.FileHelper.StreamLogger.StreamLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osmdroid.util.GeoPoint;

public class InputFIFO {
    /**
     * Buffer length. It also caps how many bytes one addByte call accepts and bounds the scan in
     * parseFrames.
     */
    static int inputBufSize = 200;
    /**
     * Shared history of received bytes, newest at index 0. parseFrames and every decoder read it
     * and write into it directly.
     */
    static byte[] myInputBuffer = new byte[inputBufSize];

    /**
     * Public display counters. This class only increments them, and stops at Integer.MAX_VALUE so
     * they cannot wrap to negative.
     */
    public static int BytesReceivedInLastSec = 0;
    public static int NumM3ReceivedInLastSec = 0;
    public static int NumGpsLocksReceivedInLastSec = 0;

    /**
     * Synchronized on the class, so two addByte calls cannot interleave their shifts of the shared
     * buffer. A chunk longer than 200 bytes is dropped whole: nothing is logged or parsed.
     * Example: receiving '$','D','1' leaves buffer[0]='1', buffer[1]='D' and buffer[2]='$', and
     * each byte added pushes out the byte previously at 199.
     */
    public static synchronized void addByte(final byte[] input, final int inputLen) {
        if (inputLen > inputBufSize) {
            return;
        }
        if (BytesReceivedInLastSec < Integer.MAX_VALUE) {
            ++BytesReceivedInLastSec; // increment to display
        }
        if (DebugStats.BytesReceived < Integer.MAX_VALUE) {
            ++DebugStats.BytesReceived;
        }
        BaitBoatTMRWatchdog.SanitizeChannelTMR();
        // The scratch copy lets each shift read old values from myInputBuffer while building the
        // new order. The two loops move every byte up one slot per input byte, about 400 copies
        // per byte.
        final byte[] inputBuffer = new byte[inputBufSize];
        for (int i = 0; i < inputLen; i++) {
            inputBuffer[0] = input[i]; // newest byte goes to index 0, older bytes are shifted up
            StreamLogger.AddLog(inputBuffer[0]);
            for (int a = 1; a < inputBufSize; a++) {
                inputBuffer[a] = myInputBuffer[a - 1]; // copy array byte after byte
            }
            for (int a = 0; a < inputBufSize; a++) {
                myInputBuffer[a] = inputBuffer[a]; // copy array byte after byte
            }
        }
        // Parsing runs once per chunk, after all its bytes are in, so a frame split across chunks
        // is decoded only once its last needed byte has arrived.
        final String stringReceived = parseFrames();
        if (!stringReceived.isEmpty()) {
            // Only a GPRMC fix returns text ("lat # long"), so this posts only when a new fix was
            // decoded. arg1 is 1.
            BaitBoatComHelper.mHandler.obtainMessage(BaitBoatComHelper.MESSAGE_ADD_TO_LOG, 1, -1, stringReceived)
                    .sendToTarget();
        }
    }

    /**
     * 16-bit checksum starting from 0xa001. For each byte it swaps the high and low byte of the
     * running value, XORs in the unsigned byte, then applies three shift-and-XOR steps, masking to
     * 16 bits. An empty array returns 0xa001.
     */
    static int crc16(final byte[] ptr) {
        int crc = 0xa001;
        for (int a = 0; a < ptr.length; a++) {
            crc = (((crc << 8) | (crc >>> 8)) & 0xffff) ^ (ptr[a] & 0xff);
            crc = ((crc ^ (crc & 0xff) >> 4) & 0xffff);
            crc = ((crc ^ ((crc << 12) & 0xffff)) & 0xffff);
            crc = ((crc ^ (((crc & 0xff) << 5)) & 0xffff)) & 0xffff;
        }
        return crc & 0xffff;
    }

    // 25 consecutive '.' in the buffer signal that the boat is booting
    public static boolean getIsBooting(final int pos) {
        // Checks pos and the 24 newer bytes below it (pos down to pos-24). The run must be
        // unbroken, because the first other byte ends the count. pos >= 30 keeps pos-24 inside the
        // array. Example: dots at indices 60 down to 36 count 25 and return true, while a '#' at
        // 50 stops the count at 10.
        boolean returnValue = false;
        if (pos >= 30) {
            int dotCounter = 0;
            for (int minus = 0; minus < 25; minus++) {
                if (myInputBuffer[pos - minus] == 46) {
                    dotCounter++;
                }
                else {
                    break;
                }
            }
            if (dotCounter == 25) {
                returnValue = true;
            }
        }
        return returnValue;
    }

    public static String parseFrames() {
        String returnString = "";
        // Scans from index 199 toward 0, so older frames are decoded before newer ones in the same
        // call.
        for (int i = inputBufSize - 1; i >= 0; i--) {
            // Boot detection marks the boat uninitialised, so the next M3 frame runs the startup
            // path again in getMotion3. Returning at once leaves newer bytes unparsed until the
            // next call.
            if ((myInputBuffer[i] == 46) && (getIsBooting(i))) {
                BaitBoatComHelper.IsBaitBoatInitialized = false;
                BaitBoatComHelper.IsBooting = true;
                myInputBuffer[i] = 35; // set a '#' on the int (corresponding to the 'Startmnemonic' of the read to avoid a second entry
                return returnString; // return directly ...skppping rest of routine
            }
            // Each '$' may start a frame. Both name helpers return null when too few newer bytes
            // exist to read a name.
            if (myInputBuffer[i] == '$') { // look up first Mnemonic
                final String mnemonic = getMnemonic(i);
                final String mnemonicGPS = getGpsMnemonic(i);
                // Five-letter GPS names are checked first, and any other '$' falls through to the
                // two-letter names. i-6 is the ',' after "$GPRMC" and i-3 the first data byte
                // after a two-letter name. C, U and A decoders get the second name letter (i-2),
                // and t and P0 decoders get the first (i-1).
                if ((mnemonicGPS != null) && (mnemonicGPS.equals("GPRMC"))) {
                    returnString += getGPS(i - 6);
                }
                else if ((mnemonicGPS != null) && (mnemonicGPS.equals("GPGGA"))) {
                    returnString += getGPGGA(i - 6);
                }
                else if (mnemonic != null) {
                    if (mnemonic.equals("D1")) {
                        returnString += getD1(i - 3);
                    }
                    if (mnemonic.equals("M3")) {
                        returnString += getMotion3(i - 3);
                    }

                    final byte[] mnemonicBytes = mnemonic.getBytes();
                    // C and U accept a second character of 0 to 5, A only 1 to 3, and t matches
                    // whatever byte follows it.
                    if ((mnemonicBytes[0] == 'C') && ((mnemonicBytes[1] >= '0') && (mnemonicBytes[1] <= '5'))) {
                        returnString += getOtaccConfirm(i - 2);
                    }
                    if ((mnemonicBytes[0] == 'U') && ((mnemonicBytes[1] >= '0') && (mnemonicBytes[1] <= '5'))) {
                        returnString += getUltraSonicConfirm(i - 2);
                    }
                    if ((mnemonicBytes[0] == 'A') && ((mnemonicBytes[1] >= '1') && (mnemonicBytes[1] <= '3'))) {
                        returnString += getVoltage(i - 2, mnemonicBytes[1]);
                    }
                    if (mnemonicBytes[0] == 't') {
                        returnString += getTaskConfirmation(i - 1);
                    }
                    if (mnemonic.equals("P0")) {
                        returnString += getBootLoaderChunkConfirmation(i - 1);
                    }
                    if (mnemonic.equals("VS")) {
                        returnString += getSensorSystemVersion(i - 3);
                    }
                    if (mnemonic.equals("VB")) {
                        returnString += getBlackBoxVersion(i - 3);
                    }
                    if (mnemonic.equals("HS")) {
                        returnString += getSensorSystemHWVersion(i - 3);
                    }
                }
            }
        }
        return returnString;
    }

    /**
     * pos is the first byte after "$VB": two version bytes at pos and pos-1, then the checksum
     * pair. createChecksum runs on two fixed bytes plus the payload. Only a match stores the
     * version and overwrites the first name letter at pos+2, so a mismatch is retried on later
     * calls.
     */
    private static String getBlackBoxVersion(final int pos) {
        if (pos >= 8) {
            final byte[] rawData = new byte[6];
            rawData[0] = 0x56;
            rawData[1] = 0x42;
            rawData[2] = myInputBuffer[pos];
            rawData[3] = myInputBuffer[pos - 1];
            rawData[4] = myInputBuffer[pos - 2];
            rawData[5] = myInputBuffer[pos - 3];

            final int[] CRC = BaitBoatComHelper.createChecksum(rawData, 0, 3);
            if (((rawData[4] & 0xff) == CRC[0]) && ((rawData[5] & 0xff) == CRC[1])) {
                final byte[] VerionArray = new byte[2];
                VerionArray[0] = rawData[2];
                VerionArray[1] = rawData[3];
                BaitBoatComHelper.setBlackBoxVersion(VerionArray);
                myInputBuffer[pos + 2] = 78; // make sure the mnemonic is NOT #
            }
        }
        return "";
    }

    /**
     * Same scheme as getBlackBoxVersion with one payload byte at pos and the checksum pair at
     * pos-1 and pos-2.
     */
    private static String getSensorSystemHWVersion(final int pos) {
        if (pos >= 6) {
            final byte[] rawData = new byte[5];
            rawData[0] = 0x48;
            rawData[1] = 0x53;
            rawData[2] = myInputBuffer[pos];
            rawData[3] = myInputBuffer[pos - 1];
            rawData[4] = myInputBuffer[pos - 2];

            final int[] CRC = BaitBoatComHelper.createChecksum(rawData, 0, 2);
            if (((rawData[3] & 0xff) == CRC[0]) && ((rawData[4] & 0xff) == CRC[1])) {
                final byte[] HWVersionArray = new byte[1];
                HWVersionArray[0] = rawData[2];
                BaitBoatComHelper.setSensorSystemsHWVersion(HWVersionArray);
                myInputBuffer[pos + 2] = 78; // make sure the mnemonic is NOT #
            }
        }
        return "";
    }

    /**
     * Same layout and checks as getBlackBoxVersion, storing the two bytes as the sensor system
     * version.
     */
    private static String getSensorSystemVersion(final int pos) {
        if (pos >= 8) {
            final byte[] rawData = new byte[6];
            rawData[0] = 0x56;
            rawData[1] = 0x53;
            rawData[2] = myInputBuffer[pos];
            rawData[3] = myInputBuffer[pos - 1];
            rawData[4] = myInputBuffer[pos - 2];
            rawData[5] = myInputBuffer[pos - 3];

            final int[] CRC = BaitBoatComHelper.createChecksum(rawData, 0, 3);
            if (((rawData[4] & 0xff) == CRC[0]) && ((rawData[5] & 0xff) == CRC[1])) {
                final byte[] VerionArray = new byte[2];
                VerionArray[0] = rawData[2];
                VerionArray[1] = rawData[3];
                BaitBoatComHelper.setSensorSystemsVersion(VerionArray);
                myInputBuffer[pos + 2] = 78; // make sure the mnemonic is NOT #
            }
        }
        return "";
    }

    /**
     * pos is the 'P' after '$'. The method rebuilds the frame text by reading up to 10 bytes
     * toward index 0 and stopping after the next frame's '$'. Index 0 is never read. The regex
     * needs that closing '$', so the chunk number is used only when complete. Example: "$P058$" in
     * the buffer confirms chunk 58.
     */
    private static String getBootLoaderChunkConfirmation(final int pos) {
        String matchedString = "";
        if (pos >= 4) {
            String subString = "$";
            final int windowLen = 10; // should get the first mnemonic of the next command once the current is fully in the buffer
            for (int i = 0; i < windowLen; i++) {
                final int actpos = pos - i;
                if (actpos <= 0) {
                    break;
                } // return if there is no Address
                subString += (char) myInputBuffer[actpos];
                if (myInputBuffer[actpos] == 36) {
                    break;
                } // break on 2nd '$'
            }
            final Pattern pattern = Pattern.compile("\\$P0([0-9]+)\\$"); // Matches $P09$ as well as $P058$
            final Matcher matcher = pattern.matcher(subString);
            if (matcher.matches()) { // sure that the command is fully in buffer
                final String chunkCnt = matcher.group(1); // Group 0 is whole string, Group 1 first match ([0-9]*)$
                BootLoaderCom.ReceivedChunkConfirmation(Integer.parseInt(chunkCnt));
                myInputBuffer[pos] = 78; // make sure the mnemonic is NOT #
            }
            return matchedString;
        }
        else {
            return "";
        }
    }

    /**
     * pos is the 't'. The method reads two task-code bytes, then one ASCII digit turned into a
     * number by subtracting '0' ('3' gives 3), then two address bytes. No checksum is checked.
     * pos+1 is the '$', which is overwritten. pos >= 11 waits for more newer bytes than the five
     * read.
     */
    private static String getTaskConfirmation(final int pos) {
        if (pos >= 11) {
            final byte[] taskCode = new byte[2];
            taskCode[0] = myInputBuffer[pos - 1];
            taskCode[1] = myInputBuffer[pos - 2];
            final byte taskType = (byte) (myInputBuffer[pos - 3] - '0');
            final byte[] address = new byte[2];
            address[0] = myInputBuffer[pos - 4];
            address[1] = myInputBuffer[pos - 5];
            ManagedBaitBoatActionHelper.markTaskAsDone(taskType, address, taskCode);
            myInputBuffer[pos + 1] = 78; // make sure the mnemonic is NOT #
        }
        return "";
    }

    /**
     * pos is the channel digit. The next two bytes form a big-endian 16-bit reading that is scaled
     * by both constants. Example: 0x02,0x00 gives 512, and 512*0.0048828125 = 2.5, times 4.1914897
     * is about 10.48. Digits '1' to '3' map to slots 0 to 2.
     */
    private static String getVoltage(final int pos, final byte channel) {
        if (pos >= 2) {
            final byte[] rawData = new byte[2];
            for (int i = 0; i < 2; i++) {
                rawData[i] = myInputBuffer[pos - i - 1];
            }
            int chNum;
            switch (channel) {
                case '1':
                    chNum = 0;
                    break;
                case '2':
                    chNum = 1;
                    break;
                case '3':
                    chNum = 2;
                    break;
                // parseFrames only calls this with '1' to '3'.
                default:
                    chNum = -1; // Do Nothing. should never happen
                    break;
            }
            final int intVoltage = ((rawData[0] & 0xff) * 256) + (rawData[1] & 0xff); // form int
            if (chNum >= 0) {
                BaitBoatComHelper.setVoltageInfo(chNum, (intVoltage * 0.0048828125f * 4.1914897f));
            }
            myInputBuffer[pos + 1] = 78; // make sure the mnemonic is NOT #
        }
        return "";
    }

    /**
     * pos is the digit after 'C'. The byte at pos-7 must be the next frame's '$', so four payload
     * bytes and the checksum pair at pos-5 and pos-6 are in. The copy loop overwrites rawData[1]
     * with the received digit before the checksum is made.
     */
    private static String getOtaccConfirm(final int pos) {

        if (pos >= 7) {
            if (myInputBuffer[pos - 7] == 36) {

                final byte[] rawData = new byte[8]; // last two bytes are the CRC
                rawData[0] = 0x43;
                rawData[1] = 0x33;
                for (int i = 0; i < 7; i++) {
                    rawData[i + 1] = myInputBuffer[pos - i];
                }
                Log.d("Otacc", "Received Confirm: " + rawData[1]);
                final int[] CRC = BaitBoatComHelper.createChecksum(rawData, 0, 5);
                BaitBoatComHelper._otacConfirmReceived = true; // even with  wrong CRC accept for set. no impact in any case ...
                if (((rawData[6] & 0xff) == CRC[0]) && ((rawData[7] & 0xff) == CRC[1])) {
                    BaitBoatComHelper._otacConfirmReceived = true;
                }
                myInputBuffer[pos + 1] = 78; // make sure the mnemonic is NOT #
            }
        }
        return "";
    }

    /**
     * Same layout as getOtaccConfirm, setting _sendEnableUltraSonicReceived instead.
     */
    private static String getUltraSonicConfirm(final int pos) {

        if (pos >= 7) {
            if (myInputBuffer[pos - 7] == 36) {

                final byte[] rawData = new byte[8]; // last two bytes are the CRC
                rawData[0] = 0x55;
                rawData[1] = 0x33;
                for (int i = 0; i < 7; i++) {
                    rawData[i + 1] = myInputBuffer[pos - i];
                }
                Log.d("UltraSonic", "Received Confirm: " + rawData[1]);
                final int[] CRC = BaitBoatComHelper.createChecksum(rawData, 0, 5);
                BaitBoatComHelper._sendEnableUltraSonicReceived = true; // even with  wrong CRC accept for set. no impact in any case ...
                if (((rawData[6] & 0xff) == CRC[0]) && ((rawData[7] & 0xff) == CRC[1])) {
                    BaitBoatComHelper._sendEnableUltraSonicReceived = true;
                }
                myInputBuffer[pos + 1] = 78; // make sure the mnemonic is NOT #
            }
        }
        return "";
    }

    // decodes the remainder of a $GPGGA sentence (satellites used and HDOP)
    public static String getGPGGA(final int pos) {
        // pos is the ',' after "$GPGGA", and 85 later bytes must have arrived. The line runs up to
        // the first CR found in that window.
        if (pos >= 85) {
            // The window is copied in reading order. lineEnd is the offset of the first CR, and 0
            // means no complete line yet, which leaves the frame for a later call.
            final byte[] rawData = new byte[85];
            int lineEnd = 0;
            for (int i = 0; i < 85; i++) {
                if (myInputBuffer[pos - i] == 13 && lineEnd == 0) {
                    lineEnd = i; // found \r for end of line
                }
                rawData[i] = myInputBuffer[pos - i];
            }
            if (lineEnd != 0) {
                final String fullLine = new String(rawData, 0, lineEnd);
                final Pattern pattern = Pattern.compile("^,[\\d\\.]*,([\\d\\.]+),([NS]),([\\d\\.]+),([EW]),([M0-9\\.]*,)+[0-9]*\\*[A-F0-9]{2}$");
                final Matcher matcher = pattern.matcher(fullLine);
                if (matcher.matches()) {
                    // split drops trailing empty fields. For ",hhmmss,lat,N,lon,E,1,08,0.9,..."
                    // index 0 is the empty text before the first comma, index 7 is "08" (8
                    // satellites) and index 8 is "0.9". The check below wants exactly 15 fields.
                    final String[] sentence = fullLine.split(",");
                    final String satCount = sentence[7];
                    final String hdopStr = sentence[8];
                    if ((sentence.length == 15) && !hdopStr.isEmpty() && !satCount.isEmpty()) {
                        BaitBoatComHelper.SetSatellitesUsed(Integer.parseInt(satCount));
                        try {
                            final float hdop = Float.parseFloat(hdopStr);
                            BaitBoatComHelper.SetSatHdop(hdop);
                        } catch (final NumberFormatException e) {
                            // dont care
                        }
                    }
                }
                // The first name letter is overwritten whenever a CR was found, whether or not the
                // line matched. getGPS overwrites only on a match.
                myInputBuffer[pos + 5] = 78;
            }
        }
        return "";
    }

    /**
     * Last decoded fix, updated in place through its E6 setters. It holds (51, 7) until the first
     * GPRMC match.
     */
    public static GeoPoint curGPS = new GeoPoint(51, 7);

    /**
     * Decimal-degree copies of the last fix, 0 until one is decoded.
     */
    public static double curDecLong = 0;
    public static double curDecLat = 0;

    // decodes the remainder of a $GPRMC sentence (position, speed and heading)
    public static String getGPS(final int pos) {
        // Uses the same 85-byte, CR-terminated window as getGPGGA. The pattern requires status A,
        // so any other status leaves the frame for retry.
        if (pos >= 85) {
            final byte[] rawData = new byte[85];
            int lineEnd = 0;
            for (int i = 0; i < 85; i++) {
                if (myInputBuffer[pos - i] == 13 && lineEnd == 0) {
                    lineEnd = i; // found \r for end of line
                }
                rawData[i] = myInputBuffer[pos - i];
            }
            if (lineEnd != 0) {
                final String fullLine = new String(rawData, 0, lineEnd);
                final Pattern pattern = Pattern.compile(",(\\d+)\\.(\\d+),A,(\\d+)\\.(\\d+),([NS]),(\\d+)\\.(\\d+),([EW]),(.+)[ADE]\\*..");
                final Matcher matcher = pattern.matcher(fullLine);
                if (matcher.matches()) {
                    if (NumGpsLocksReceivedInLastSec < Integer.MAX_VALUE) {
                        ++NumGpsLocksReceivedInLastSec;
                    }
                    if (DebugStats.GPSCount < Integer.MAX_VALUE) {
                        ++DebugStats.GPSCount;
                    }
                    // Latitude is ddmm plus a fraction of a minute. "5130" with decimals "5" gives
                    // 51 + (30 + 0.5)/60 = 51.50833, and S negates it. A shorter integer part
                    // leaves 0.
                    final String fullLat = matcher.group(3);
                    final String decLat = matcher.group(4);
                    final String latNS = matcher.group(5);
                    double latDouble = 0;
                    if (fullLat.length() >= 4) {
                        final int latInt = Integer.parseInt(fullLat.substring(0, 2));
                        final double latMin = Integer.parseInt(fullLat.substring(2, 4)) + Double.parseDouble("0." + decLat);
                        latDouble = latInt + latMin / 60;
                        if (!latNS.equalsIgnoreCase("N")) {
                            latDouble = -latDouble;
                        }
                    }
                    // Longitude uses three degree digits. "00712" with "0" gives 7 + 12/60 = 7.2,
                    // negated unless E.
                    final String fullLong = matcher.group(6);
                    final String decLong = matcher.group(7);
                    final String longEW = matcher.group(8);
                    double longDouble = 0;
                    if (fullLong.length() >= 5) {
                        final int longInt = Integer.parseInt(fullLong.substring(0, 3));
                        final double longMin = Integer.parseInt(fullLong.substring(3, 5)) + Double.parseDouble("0." + decLong);
                        longDouble = longInt + longMin / 60;
                        if (!longEW.equalsIgnoreCase("E")) {
                            longDouble = -longDouble;
                        }
                    }
                    double speedOverGroundInKnots = 0;
                    double headingInDegrees = 0;
                    // next to read out speed and heading
                    final Pattern pattern2 = Pattern.compile(",(\\d+)\\.(\\d+),A,(\\d+)\\.(\\d+),.,(\\d+)\\.(\\d+),.,(\\d+\\.\\d+),(\\d+\\.\\d+),(.+)[ADE]\\*..");
                    final Matcher matcher2 = pattern2.matcher(fullLine);
                    if (matcher2.matches()) {
                        final String decKnots = matcher2.group(7);
                        speedOverGroundInKnots = Double.parseDouble(decKnots);
                        final String decHeading = matcher2.group(8);
                        headingInDegrees = Double.parseDouble(decHeading);
                        BaitBoatComHelper.setSpeedOverGround(speedOverGroundInKnots);
                        BaitBoatComHelper.setGpsHeading(headingInDegrees);
                    }
                    GeoPoint currentPos = new GeoPoint(latDouble, longDouble);
                    BaitBoatComHelper.setCurrentPosition(currentPos); // directly set current Position from Inputbuffer
                    // curGPS keeps its identity, and only its E6 (millionths of a degree)
                    // coordinates are replaced.
                    curGPS.setLatitudeE6(currentPos.getLatitudeE6());
                    curGPS.setLongitudeE6(currentPos.getLongitudeE6());
                    myInputBuffer[pos + 5] = 78; // make sure the mnemonic is NOT #
                    curDecLat = latDouble;
                    curDecLong = longDouble;
                    // This is the only non-empty decoder result, and addByte posts it to the log.
                    return String.valueOf(latDouble) + " # " + String.valueOf(longDouble);
                }
            }
        }
        return "";
    }

    /**
     * pos is the first byte after "$D1". Waiting for the next '$' at pos-6 means three data bytes,
     * two checksum bytes and one more byte are in. The data bytes form a big-endian 24-bit count
     * divided by 920: 0x00,0x0E,0x60 is 3680, giving 4.0. A mismatch skips the value but still
     * overwrites the name.
     */
    public static String getD1(final int pos) {
        if ((pos >= 6) && (myInputBuffer[pos - 6] == 36)) {
            final byte[] rawData = new byte[6]; // will be de-coded from left (first digit) to right (last digit)
            for (int a = 0; a < 6; a++) {
                rawData[a] = myInputBuffer[pos - a];
            }

            final byte[] rawDataWannabe = new byte[6]; // will be de-coded from left (first digit) to right (last digit)
            rawDataWannabe[0] = 0x24; // Add '$' as char sign of beginning of mnemonic
            rawDataWannabe[1] = 0x44; // Add 'D' as char sign of mnemonic
            rawDataWannabe[2] = 0x31; // Add '1' as char sign of mnemonic
            rawDataWannabe[3] = 0x00; // Don't care
            rawDataWannabe[4] = 0x00; // Don't care
            rawDataWannabe[5] = 0x00; // Don't care

            for (int a = 3; a < 6; a++) {
                rawDataWannabe[a] = rawData[a - 3]; // set data received into data to be compare
            }

            final int[] CRC = BaitBoatComHelper.createChecksum(rawDataWannabe, 0, 5);

            if ((CRC[0] == (rawData[3] & 0xff)) && (CRC[1] == (rawData[4] & 0xff))) { // transmission against stupid errors that doesn't get filtered out be mnemonic detection
                BaitBoatComHelper.setUltraSonicValue((double) ((rawData[0] & 0xff) * 256 * 256 + (rawData[1] & 0xff) * 256 + (rawData[2] & 0xff)) / 920);
            }
            myInputBuffer[pos + 2] = 78; // make sure the mnemonic is NOT #
        }
        return "";

    }

    /**
     * Reads the five bytes after the '$' at pos in arrival order. pos > 5 keeps pos-5 at index 1
     * or above, and null means the name is not fully in yet.
     */
    public static String getGpsMnemonic(final int pos) {
        final int len = 5; // $GPRMC
        String mnemonic = null;
        if (pos > len) {
            final byte[] mnemnicBytes = new byte[len];
            mnemnicBytes[0] = myInputBuffer[pos - 1];
            mnemnicBytes[1] = myInputBuffer[pos - 2];
            mnemnicBytes[2] = myInputBuffer[pos - 3];
            mnemnicBytes[3] = myInputBuffer[pos - 4];
            mnemnicBytes[4] = myInputBuffer[pos - 5];
            mnemonic = new String(mnemnicBytes, 0, len);
        }
        return mnemonic;
    }

    /**
     * pos is the first byte after "$M3". Once the next '$' is at pos-8, the method reads yaw,
     * pitch and roll as little-endian signed 16-bit values. Yaw in tenths of a degree is shifted
     * by 180: 0x84,0x03 is 900, so 90.0 + 180 = 270.0, and -900 gives 90.0.
     */
    public static String getMotion3(final int pos) {// heading is received in the first 2 bytes
        if ((pos >= 8) && (myInputBuffer[pos - 8] == 36)) {
            final byte[] rawData = new byte[8]; // will be de-coded from left (first digit) to right (last digit)
            for (int i = 0; i < 8; i++) {
                rawData[i] = myInputBuffer[pos - i];
            }
            final byte[] yawBuffer = new byte[2];
            final byte[] pitchBuffer = new byte[2];
            final byte[] rollBuffer = new byte[2];

            yawBuffer[0] = rawData[0];
            yawBuffer[1] = rawData[1];
            pitchBuffer[0] = rawData[2];
            pitchBuffer[1] = rawData[3];
            rollBuffer[0] = rawData[4];
            rollBuffer[1] = rawData[5];
            final ByteBuffer YawBuffer = ByteBuffer.wrap(yawBuffer);
            YawBuffer.order(ByteOrder.LITTLE_ENDIAN); // !!Little Endian
            final ByteBuffer PitchBuffer = ByteBuffer.wrap(pitchBuffer);
            PitchBuffer.order(ByteOrder.LITTLE_ENDIAN); // !!Little Endian
            final ByteBuffer RollBuffer = ByteBuffer.wrap(rollBuffer);
            RollBuffer.order(ByteOrder.LITTLE_ENDIAN); // !!Little Endian

            // get yaw = heading in 1/10 degrees
            final short yaw = YawBuffer.getShort(); // need short = 16 Bit - unsigned 16 Bit would go to Integer (32 bit)
            PitchBuffer.getShort();
            RollBuffer.getShort();

            final double shiftedYaw = ((((double) yaw / 10) + 180.0) % 360);

            if (NumM3ReceivedInLastSec < Integer.MAX_VALUE) {
                ++NumM3ReceivedInLastSec; // Increment to display
            }
            if (DebugStats.M3Count < Integer.MAX_VALUE) {
                ++DebugStats.M3Count;
            }

            // whenever M3 is received 1st time this is used as trigger that the bb is initialized
            if (!BaitBoatComHelper.IsBaitBoatInitialized) {
                BaitBoatComHelper.OnBaitBoatStartup(); // move into state: Baitboat is initialized ...perform all operations required to track state
            }
            // Any M3 frame clears the booting flag that boot detection in parseFrames sets.
            BaitBoatComHelper.IsBooting = false;
            BaitBoatComHelper.setHeadingInDegrees((float) shiftedYaw);

            myInputBuffer[pos + 2] = 78; // make sure the mnemonic is NOT #
        }
        return "";
    }

    /**
     * Reads the first four bytes as a big-endian int, so {0,0,1,2} gives 258. Fewer than four
     * bytes makes getInt throw BufferUnderflowException.
     */
    public static int getIntFromBytes(final byte[] bytesIn) {
        final ByteBuffer bbuf = ByteBuffer.wrap(bytesIn);
        bbuf.order(ByteOrder.BIG_ENDIAN);
        return bbuf.getInt();
    }

    /**
     * Reads the two bytes after the '$' at pos in arrival order. Returns null while pos is 2 or
     * less, so both bytes exist before a name is formed.
     */
    public static String getMnemonic(final int pos) {
        final int len = 2;
        String mnemonic = null;
        if (pos > len) {
            final byte[] mnemnicBytes = new byte[len];
            mnemnicBytes[0] = myInputBuffer[pos - 1];
            mnemnicBytes[1] = myInputBuffer[pos - 2];
            mnemonic = new String(mnemnicBytes, 0, len);
        }
        return mnemonic;
    }
}
