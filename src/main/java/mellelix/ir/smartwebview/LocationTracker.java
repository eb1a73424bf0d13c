/*
 * Takes a single location snapshot in the constructor and exposes it through getters. Nothing
 * updates it afterwards, so a fresh reading needs a new instance.
 */
package mellelix.ir.smartwebview;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

/**
 * Takes the device's last known location when made: GPS first, then the network provider. With
 * none, or without the permission, hasFix() is false and both values are 0.
 */
public class LocationTracker {

    private double latitude;
    private double longitude;
    private boolean fix;

    public LocationTracker(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Without the service the fields keep their defaults: 0, 0 and no fix.
        if (lm == null) return;
        try {
            Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                fix = true;
            }
        } catch (SecurityException | IllegalArgumentException e) {
            // getLastKnownLocation throws SecurityException without location permission and
            // IllegalArgumentException for an unknown provider. Both exceptions happen before any
            // field is assigned, so the defaults remain.
            Log.e("LocationTracker", "No location", e);
        }
    }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    public boolean hasFix() { return fix; }
}
