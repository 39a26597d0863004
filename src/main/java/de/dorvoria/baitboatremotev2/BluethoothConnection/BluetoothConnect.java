package de.dorvoria.baitboatremotev2.BluethoothConnection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.DebugStats;
import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.InputFIFO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Connects to the black box over an RFCOMM serial port and then reads from it until the link is
 * lost or cancel() is called. Reports to mHandler: 4 = connected (writer in obj, name under
 * DEVICE_NAME), 0 = bytes read (bytes in obj, length in arg1), 2 = connect failed or link lost.
 */
public class BluetoothConnect extends Thread {

    // Serial port profile: the black box is a plain serial port.
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // InputFIFO.addByte drops longer chunks.
    private static final int MAX_READ = 200;

    private final BluetoothDevice mDevice;
    private final Handler mHandler;
    private BluetoothSocket mSocket;
    private volatile boolean mCanceled = false;

    public BluetoothConnect(BluetoothDevice device, Handler handler) {
        mDevice = device;
        mHandler = handler;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[MAX_READ];
        try {
            // A running discovery slows the connection down.
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            // Under the lock, so that a cancel() from now on closes this socket.
            synchronized (this) {
                if (mCanceled)
                    return;
                mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
            }
            mSocket.connect();
            final OutputStream out = mSocket.getOutputStream();
            InputStream in = mSocket.getInputStream();

            Message msg = mHandler.obtainMessage(4, new BluetoothService.IBluetoothMessageWriter() {
                @Override
                public void write(byte[] message) {
                    try {
                        out.write(message);
                        DebugStats.BytesWritten += message.length;
                    } catch (IOException e) {
                        // A lost link is reported by the reading side.
                        Log.d("BT", "write failed: " + e.getMessage());
                    }
                }
            });
            Bundle bundle = new Bundle();
            bundle.putString(BaitBoatComHelper.DEVICE_NAME, mDevice.getName());
            msg.setData(bundle);
            if (mCanceled)
                return;
            mHandler.sendMessage(msg);

            while (!mCanceled) {
                int len = in.read(buffer, 0, MAX_READ);
                if (len < 0)
                    throw new IOException("stream closed");
                InputFIFO.addByte(buffer, len);
                mHandler.obtainMessage(0, len, -1, Arrays.copyOf(buffer, len)).sendToTarget();
            }
        } catch (IOException e) {
            // After cancel the caller has moved on; a report would make the handler reconnect.
            if (mCanceled)
                return;
            Message msg = mHandler.obtainMessage(2);
            Bundle bundle = new Bundle();
            bundle.putString("Message", (mSocket != null && mSocket.isConnected() ? "Connection lost: " : "Unable to connect: ") + e.getMessage());
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        }
    }

    public synchronized void cancel() {
        mCanceled = true;
        try {
            if (mSocket != null)
                mSocket.close();
        } catch (IOException e) {
            Log.d("BT", "close failed: " + e.getMessage());
        }
    }
}
