/*
 * Each screen that extends this gets a settings helper built in onCreate and a main-thread
 * handler. onResume starts the checkLocation runnable, which calls requestLocation(false) and
 * reposts itself every LOCATION_INTERVAL; onPause cancels that runnable and unregisters the
 * location listener. requestLocation reads the enabled providers, stores each one's last known fix
 * through saveLocation and registers the shared listener, which stores later fixes the same way.
 * Permission checks go through hasPermissions, and both permission requests use the same request
 * code.
 */
package com.ralrivo.vchatv2;

import android.Manifest.permission;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.utils.PreferenceHelper;

/**
 * Base of every screen: stored settings, a main-thread handler, the keyboard, and the image and
 * location permissions. While a screen is in front it keeps the device's location in the
 * "latitude"/"longitude" settings.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * The same code goes with both the image and the location permission requests.
     */
    private static final int REQUEST_PERMISSION = 1;
    /**
     * 30 000 ms: both the minimum time between provider updates and the delay between polls.
     */
    private static final long LOCATION_INTERVAL = 30 * 1000;

    protected PreferenceHelper preferenceHelper;
    protected Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here, so it exists before onResume starts polling; saveLocation writes through it.
        preferenceHelper = new PreferenceHelper(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted rather than called, so the first poll runs on a later turn of the main loop, and
        // each run schedules the next one.
        mHandler.post(checkLocation);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Without this the queued poll would keep registering for updates while the screen is
        // paused.
        mHandler.removeCallbacks(checkLocation);
        stopLocationUpdates();
    }

    public void hideKeyboard() {
        // With no focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private boolean hasPermissions(String... permissions) {
        // Stops at the first permission not granted; an empty list counts as granted.
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the camera and storage may be used; otherwise asks for them and returns false.
     */
    public boolean checkPermissionImage() {
        String[] permissions = {permission.CAMERA, permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE};
        if (hasPermissions(permissions)) {
            return true;
        }
        ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION);
        return false;
    }

    /**
     * One listener for every provider, so the single removeUpdates call in stopLocationUpdates
     * unregisters all of them.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            saveLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private void saveLocation(Location location) {
        // getLastKnownLocation can give null for a provider with no fix yet, which leaves the
        // stored values as they are. Coordinates are kept as decimal strings, e.g. 21.0285 is
        // stored as "21.0285".
        if (location != null) {
            preferenceHelper.setValue("latitude", String.valueOf(location.getLatitude()));
            preferenceHelper.setValue("longitude", String.valueOf(location.getLongitude()));
        }
    }

    /**
     * Stores the last known location and listens for new ones. Without the location permission it
     * asks for it when askPermission is true, and else does nothing.
     */
    public void requestLocation(boolean askPermission) {
        String[] permissions = {permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION};
        if (!hasPermissions(permissions)) {
            if (askPermission) {
                ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION);
            }
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are listed; with none, nothing is stored or registered.
        for (String provider : locationManager.getProviders(true)) {
            saveLocation(locationManager.getLastKnownLocation(provider));
            locationManager.requestLocationUpdates(provider, LOCATION_INTERVAL, 0, locationListener);
        }
    }

    public void stopLocationUpdates() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
    }

    /**
     * Polls the location while the screen is in front.
     */
    protected Runnable checkLocation = new Runnable() {
        @Override
        public void run() {
            // false: a poll never prompts for the permission, it only skips until the permission
            // is granted.
            requestLocation(false);
            mHandler.postDelayed(checkLocation, LOCATION_INTERVAL);
        }
    };
}
