package de.dorvoria.baitboatremotev2.Helper.BaitBoatBootloader;

import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Flashes the black box: puts it in its bootloader, then sends the image chunk by chunk. A chunk
 * is sent again until the box confirms it ($P0<n>$, parsed by InputFIFO); only then the next one
 * follows. Chunk frame: 'P', index (2 bytes), chunk count (2), data length (2), data, and a
 * checksum over all bytes before it; 16-bit values big-endian.
 */
public class BootLoaderCom {

    public interface IBootLoaderListener {
        void onProgress(int confirmedChunks, int totalChunks);

        void onFinished(boolean success);
    }

    static final int RESEND_INTERVAL_MS = 250;
    // Sends of one chunk without its confirmation before the update counts as failed.
    static final int MAX_SENDS_PER_CHUNK = 20;

    private static ArrayList<byte[]> _chunks;
    private static int _curChunk;
    private static int _sendsOfCurChunk;
    private static long _lastSendTime;
    private static Timer _resendTmr;
    private static IBootLoaderListener _listener;

    /**
     * Returns false while an update is already running.
     */
    public static synchronized boolean StartUpdate(IBootLoaderListener listener) {
        if (BaitBoatComHelper.BootLoaderActive)
            return false;

        _listener = listener;
        _chunks = BaitBoatSourceImage.AssembleSoftware();
        _curChunk = 0;
        _sendsOfCurChunk = 0;
        // Stops the channel frames, which the bootloader would take for data.
        BaitBoatComHelper.BootLoaderActive = true;
        BaitBoatComHelper.sendBlackBoxBootloaderCommand();
        // The first chunk goes out on the first resend tick, which gives the box time to restart.
        _lastSendTime = System.currentTimeMillis();
        _resendTmr = new Timer();
        _resendTmr.schedule(new TimerTask() {
            @Override
            public void run() {
                onResendTick();
            }
        }, 50, 50);
        return true;
    }

    static synchronized void onResendTick() {
        if (!BaitBoatComHelper.BootLoaderActive || System.currentTimeMillis() - _lastSendTime < RESEND_INTERVAL_MS)
            return;
        if (_sendsOfCurChunk >= MAX_SENDS_PER_CHUNK)
            finish(false);
        else if (_curChunk >= _chunks.size())
            finish(true);
        else
            sendCurrentChunk();
    }

    /**
     * Called by InputFIFO for each $P0<n>$; a confirmation of any other chunk than the one
     * being sent (a late repeat) is ignored.
     */
    public static synchronized void ReceivedChunkConfirmation(int chunkNr) {
        if (!BaitBoatComHelper.BootLoaderActive || chunkNr != _curChunk)
            return;

        _curChunk++;
        _sendsOfCurChunk = 0;
        if (_listener != null)
            _listener.onProgress(_curChunk, _chunks.size());
        if (_curChunk >= _chunks.size())
            finish(true);
        else
            sendCurrentChunk();
    }

    private static void sendCurrentChunk() {
        BaitBoatComHelper.SendBytes(BuildChunkFrame(_curChunk, _chunks.size(), _chunks.get(_curChunk)));
        _sendsOfCurChunk++;
        _lastSendTime = System.currentTimeMillis();
    }

    private static void finish(boolean success) {
        _resendTmr.cancel();
        _resendTmr.purge();
        BaitBoatComHelper.BootLoaderActive = false;
        if (_listener != null)
            _listener.onFinished(success);
    }

    static byte[] BuildChunkFrame(int chunkNr, int chunkCount, byte[] data) {
        byte[] frame = new byte[9 + data.length];
        frame[0] = 'P';
        frame[1] = (byte) (chunkNr >> 8);
        frame[2] = (byte) chunkNr;
        frame[3] = (byte) (chunkCount >> 8);
        frame[4] = (byte) chunkCount;
        frame[5] = (byte) (data.length >> 8);
        frame[6] = (byte) data.length;
        System.arraycopy(data, 0, frame, 7, data.length);

        int[] checksum = BaitBoatComHelper.createChecksum(frame, 0, 6 + data.length);
        frame[7 + data.length] = (byte) checksum[0];
        frame[8 + data.length] = (byte) checksum[1];
        return frame;
    }
}
