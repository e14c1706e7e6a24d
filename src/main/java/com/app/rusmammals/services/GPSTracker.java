/*
 * Obtains the device position from the GPS provider for a caller holding a Context, and reports
 * each stage through toasts. getLocation checks the fine-location permission, registers this
 * object for GPS updates and returns the last known fix at once. Later, onLocationChanged receives
 * a live fix, shows one confirmation and unregisters. The isShowed flag is shared between the two
 * so that the confirmation appears once per search.
 */
package com.app.rusmammals.services;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class GPSTracker implements LocationListener {
    private Context context;
    /**
     * Starts true so no confirmation appears before any search; getLocation clears it and
     * onLocationChanged sets it back after showing its toast.
     */
    private boolean isShowed = true;

    public GPSTracker(Context context, AppCompatActivity activity) {
        this.context = context;
        // The permission dialog is asynchronous and its answer goes to the activity under request
        // code 3, so a getLocation call made right after may still find the permission not
        // granted.
        ActivityCompat.requestPermissions(activity, new String[]{ACCESS_FINE_LOCATION}, 3);
    }

    public GPSTracker(Context context) {
        this.context = context;
    }

    @SuppressLint("MissingPermission")
    public Location getLocation() {
        // Callers must handle the null returned here.
        if (ContextCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, "Нужно разрешение на работу с геоданными", Toast.LENGTH_SHORT).show();
            return null;
        }

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Asks for fixes no more often than every 5000 ms and 5 m apart. The last known
            // location returned below can be null or older than the fix that arrives later.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    5000, 5, this);
            isShowed = false;
            Toast.makeText(context, "Поиск локации...", Toast.LENGTH_LONG).show();
            return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        Toast.makeText(context, "GPS выключен", Toast.LENGTH_LONG).show();
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null location or a second fix in the same search shows no toast, but the updates are
        // still removed below.
        if (location != null && !isShowed) {
            Toast.makeText(context, "Локация определена", Toast.LENGTH_LONG).show();
            isShowed = true;
        }
        // One fix is all that getLocation asks for; GPS is released until the next call.
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
