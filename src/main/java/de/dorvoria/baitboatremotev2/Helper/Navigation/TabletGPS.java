package de.dorvoria.baitboatremotev2.Helper.Navigation;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import de.dorvoria.baitboatremotev2.Helper.BaitBoatCom.BaitBoatComHelper;

import org.osmdroid.util.GeoPoint;

/**
 * The tablet's own GPS fix as the boat's position, for as long as no boat reports one:
 * BaitBoatComHelper.TabletGPSPositionUpdate unsubscribes after the first fix.
 */
public class TabletGPS implements LocationListener {

    private final LocationManager mLocationManager;

    public TabletGPS(LocationManager locationManager) {
        mLocationManager = locationManager;
    }

    public LocationManager getLocationManager() {
        return mLocationManager;
    }

    @Override
    public void onLocationChanged(Location location) {
        BaitBoatComHelper.TabletGPSPositionUpdate(new GeoPoint(location.getLatitude(), location.getLongitude()));
    }

    // Abstract before Android 11, so older devices need them.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
