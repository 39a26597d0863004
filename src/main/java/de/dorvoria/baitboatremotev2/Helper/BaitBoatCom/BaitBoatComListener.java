/*
 * Static registry that passes boat events (connection state, position, ultrasonic distance) to
 * every registered IBaitboatComListener, in registration order. All methods share the one static
 * list. A listener added twice is called twice, and removeListener takes out only its first
 * occurrence.
 */
package de.dorvoria.baitboatremotev2.Helper.BaitBoatCom;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public class BaitBoatComListener {

/*
Listener für Baitboat Com Klasse
 */

    public static List<IBaitboatComListener> listeners = new ArrayList<IBaitboatComListener>();

    public static void addListener(IBaitboatComListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(IBaitboatComListener toRemove) {
        listeners.remove(toRemove);
    }

    public static void clearListener() {
        listeners = new ArrayList<IBaitboatComListener>();
    }

    public static void notifyConnectionStateChanged(boolean connected) {
        // A callback must not add or remove listeners, because the for-each loop would then throw
        // ConcurrentModificationException. clearListener swaps in a new list instead of emptying
        // the old one, so a loop already running finishes over the old list.
        for (IBaitboatComListener hl : listeners)
            hl.connectionStateChanged(connected);
    }

    public static void notifiyPositionChanged(GeoPoint p) {
        for (IBaitboatComListener hl : listeners)
            hl.notifiyPositionChanged(p);
    }

    public static void notifyUltraSonicRdy(double distance) {
        for (IBaitboatComListener hl : listeners)
            hl.notifyUltraSonicRdy(distance);
    }
}
