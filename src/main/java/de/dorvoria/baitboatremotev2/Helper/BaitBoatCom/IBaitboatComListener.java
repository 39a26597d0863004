/*
 * Callbacks for an ultrasonic distance reading, a connection state change and a new boat position.
 */
package de.dorvoria.baitboatremotev2.Helper.BaitBoatCom;

import org.osmdroid.util.GeoPoint;

public interface IBaitboatComListener {
    public void notifyUltraSonicRdy(double distance);

    public void connectionStateChanged(boolean connected);

    public void notifiyPositionChanged(GeoPoint pos);
}
