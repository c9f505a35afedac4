/*
 * Tracks the device position through the LocationManager. When fine location is granted, the
 * constructor registers this listener on the main looper with every enabled provider, network
 * first and then GPS, and seeds the position from their last known locations. Later updates
 * replace the position, and the provider callbacks keep canGetLocation in step with the enabled
 * providers. The getters read the latest position and report 0 until one is known.
 */
package za.co.melsania.genesissystems.control;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

/**
 * Device position from the LocationManager: the last known fix of the network or GPS provider,
 * kept up to date while the tracker lives (updates every minute or 10 metres).
 */
public class GPSTracker implements LocationListener {
    private static final long MIN_TIME_MS = 60000;
    private static final float MIN_DISTANCE_M = 10;
    private final LocationManager locationManager;
    private Location location;
    private boolean canGetLocation = false;

    public GPSTracker(Activity activity) {
        locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            if (locationManager != null && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // GPS is asked second, so when both providers have a last known location the GPS
                // one is kept.
                for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                    if (locationManager.isProviderEnabled(provider)) {
                        canGetLocation = true;
                        locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
                        Location last = locationManager.getLastKnownLocation(provider);
                        if (last != null) location = last;
                    }
                }
            }
        } catch (SecurityException e) {
            // A SecurityException from either provider clears the flag, but a registration made
            // before it stays in place.
            canGetLocation = false;
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        // canGetLocation being true does not mean a position is known; before the first update
        // this returns 0.
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }

    @Override
    public void onLocationChanged(@NonNull Location loc) {
        location = loc;
    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
        canGetLocation = true;
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
        canGetLocation = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
