/*
 * A background service that obtains a device location and stores it in preferences as coordinates,
 * a two-letter country code, and a geocoded city and full country name. Callers send an Intent
 * whose "CMD" extra selects starting or stopping tracking. Starting uses the last known fix if
 * there is one; otherwise it listens to both the GPS and network providers. Each fix stops
 * tracking and is reverse-geocoded on a new thread, and then the service stops itself.
 */
package com.tallerex.mobile.data;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.util.List;

import com.tallerex.mobile.Constants;

public class UserLocationService extends Service implements LocationListener {


    private LocationManager locationManager;
    /**
     * True only while location updates are registered. It prevents registering twice and makes
     * stopTrack do nothing otherwise. It stays false when a last known location was used instead.
     */
    private boolean isStartedTracking;
    private Location mLocation;

    public UserLocationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();


        isStartedTracking = false;

    }

    @Override
    public void onDestroy() {
        stopTrack();
        super.onDestroy();
    }

    /**
     * The best provider is chosen with enabledOnly set to false, so it may name a disabled
     * provider whose last known location is still used. If none of the fine, coarse or background
     * location permissions is granted, the method returns without tracking.
     */
    private void startTrack() {

        if (isStartedTracking) return;
        try {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // Getting the name of the best provider
            Criteria criteria = new Criteria();
            String provider = locationManager.getBestProvider(criteria, false);

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }


            // A cached fix is used at once, so no updates are requested and the flag stays false.
            mLocation = locationManager.getLastKnownLocation(provider);
            if (mLocation != null) {
                onLoacationObtained(mLocation);
            } else {
                // Each provider is requested inside its own try, so a failure of one does not
                // prevent the other. Updates are asked for at minimum intervals of 1000 ms for GPS
                // and 300 ms for network, and a minimum distance of 5 m.
                try {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            1000,
                            5,
                            this
                    );
                } catch (Exception ex) {

                }
                try {
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            300,
                            5,
                            this
                    );
                } catch (Exception ex) {

                }
                // Set even if both requests threw, so stopTrack will still call removeUpdates.
                isStartedTracking = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * One removeUpdates call covers both providers, because both were registered with this same
     * listener.
     */
    private void stopTrack() {
        if (!isStartedTracking) return;
        try {
            if (locationManager != null) {
                locationManager.removeUpdates(this);
                isStartedTracking = false;
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null Intent is ignored, as is a missing or unknown command, which reads as the default
        // -1.
        if (intent != null) {
            try {
                int command = intent.getIntExtra("CMD", -1);
                switch (command) {
                    case Constants.CMD_START_TRACK:
                        startTrack();
                        break;

                    case Constants.CMD_STOP_TRACK:
                        stopTrack();
                        break;
                }
            } catch (Exception ex) {

            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Tracking stops before geocoding, because Geocoder lookups are synchronous and can block. The
     * lookup runs on a new thread, and the service stops itself only if geocoding completes
     * without an exception.
     */
    private void onLoacationObtained(final Location location) {
        stopTrack();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    getIsoByLocation(location);
                    stopSelf();
                } catch (Exception ex) {

                }
            }
        }).start();


    }

    /**
     * Coordinates are saved first, as decimal strings. With at least one address, the first
     * address's country code becomes PREFS_GPS_ISO2. With no address, including after an
     * IOException from the geocoder, an empty code is saved and the city and country keys are left
     * as they were.
     */
    private void getIsoByLocation(final Location location) {
        Prefs.save("PREFS_LAST_GPS_LAT", location.getLatitude() + "");
        Prefs.save("PREFS_LAST_GPS_LON", location.getLongitude() + "");


        String country = null;
        List<Address> addresses = null;
        Geocoder geocoder = new Geocoder(this);
        try {
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        if (addresses != null && addresses.size() > 0) {
            Address address = addresses.get(0);
            country = address.getCountryCode();

            try {
                // The locality and country name, or else address lines 1 and 3, are taken as city
                // and full country name; SupportInfoManager reads these two keys. On an exception
                // both are set to "", which it shows as the empty marker.
                String fullCountryName = address.getCountryName() != null ? address.getCountryName() : address.getAddressLine(3);
                Prefs.save("PREFS_CURRENT_GPS_CITY_NAME", address.getLocality() != null ? address.getLocality() : address.getAddressLine(1));
                Prefs.save("PREFS_CURRENT_GPS_COUNTRY_FULL_NAME", fullCountryName);
            } catch (Exception ex) {
                Prefs.save("PREFS_CURRENT_GPS_CITY_NAME", "");
                Prefs.save("PREFS_CURRENT_GPS_COUNTRY_FULL_NAME", "");
            }


            Prefs.save("PREFS_GPS_ISO2", country);

        } else {
            Prefs.save("PREFS_GPS_ISO2", "");
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are ignored.
        if (location != null) {
            onLoacationObtained(location);
        }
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
}
