package tech.i4m.spreader;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

/**
 * Follows the GPS position for the work screens. Updates are asked for once ACCESS_FINE_LOCATION
 * is granted, the latest fix is kept, and stopUsingGPS ends the updates for good.
 */
public class GPSTracker implements LocationListener {

    private static boolean logging;

    private final Context context;
    private final LocationManager locationManager;
    private Location location;
    private boolean listening = false;
    private boolean stopped = false;

    public GPSTracker(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        startUsingGPS();
    }

    // The permission may be granted after the screen opens, so each call tries again.
    void startUsingGPS() {
        try {
            if (listening || stopped || ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                return;
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
            listening = true;
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        catch (Exception e) {
            if (logging) Log.d("console", "could not startUsingGPS", e);
        }
    }

    public boolean canGetLocation() {
        startUsingGPS();
        return location != null;
    }

    public double getNewLat() {
        return location.getLatitude();
    }

    public double getNewLng() {
        return location.getLongitude();
    }

    public void stopUsingGPS() {
        stopped = true;
        listening = false;
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        location = newLocation;
    }
}
