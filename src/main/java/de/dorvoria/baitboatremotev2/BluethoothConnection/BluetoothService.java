package de.dorvoria.baitboatremotev2.BluethoothConnection;

/**
 * Holds the writer type of the boat link: BaitBoatComHelper sends every frame through the writer
 * that BluetoothConnect hands over once connected, and through a no-op one before.
 */
public class BluetoothService {

    public interface IBluetoothMessageWriter {
        void write(byte[] message);
    }
}
