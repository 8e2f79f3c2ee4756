package com.bellavex.smsparking;

import android.Manifest;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

/**
 * Bound service that keeps the last known location and exposes it through LocalisationInterface.
 */
public class LocalisationService extends Service {

    private int priority;
    private String logTag;
    private Intent startIntent;
    private int startId;

    LocationManager locationManager = null;
    Location lastLocation;
    int refreshRateInMilliSeconds = 0;

    LocationListener locationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(Location location) {
            lastLocation = location;
        }
    };

    public final LocalisationInterface.Stub binder = new LocalisationInterface.Stub() {
        @Override
        public Location getLocation() {
            // Null until locationTask has read a last known location or an update has come.
            return lastLocation;
        }
    };

    /***
     * Returns the binder that exposes the last known location
     * @param intent
     * @return binder
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Initialize service.
     */
    public LocalisationService() {

        priority = 1;
        logTag = "Debug";
    }

    private NotificationManager notificationManager = null;

    @Override
    public void onCreate() {
        locationManager = (LocationManager)
                this.getSystemService(Context.LOCATION_SERVICE);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(false).build()).build());
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        this.startId = startId;
        startIntent = intent;
        // Create service thread
        Thread thread = new Thread(null, this.locationTask);
        // Start service thread
        thread.start();

        // After the process is killed, the system restarts the service with the same intent, so
        // startIntent is not null when locationTask reads it.
        return START_REDELIVER_INTENT;
    }

    /**
     * Start service as Thread.
     * Runs the location task on a new thread.
     *
     * @param startId Id of service task.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        this.startId = startId;
        startIntent = intent;
        // Create service thread
        Thread thread = new Thread(null, this.locationTask);
        // Start service thread
        thread.start();
    }

    private Runnable locationTask = new Runnable() {
        @Override
        public void run() {

            // Each task runs on a new thread, so prepare is called once per thread. The thread ends
            // with the task, so the updates are delivered on the main looper.
            Looper.prepare();
            refreshRateInMilliSeconds =  startIntent.getIntExtra("", -1);

            // -1 marks a missing extra and is replaced by 10000 ms.
            if (refreshRateInMilliSeconds == -1) {
                refreshRateInMilliSeconds = 10000; // 10 seconds
            }

            Criteria criteria = new Criteria();
            // No accuracy demand and low power. With enabledOnly set to true, getBestProvider
            // returns only an enabled provider, or null if there is none.
            criteria.setAccuracy(Criteria.NO_REQUIREMENT);
            criteria.setPowerRequirement(Criteria.POWER_LOW);

            locationManager = (LocationManager)
                    getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                String provider = locationManager.getBestProvider(criteria, true);

                /***
                 * If this app does not have Fine Location Permission, request it and return.
                 * Otherwise continue.
                 */
                if (ActivityCompat.checkSelfPermission(LocalisationService.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // A service cannot show the permission dialog, so the request goes through
                    // SMSActivity.instance with request code 210. The task then ends and
                    // lastLocation keeps its previous value.
                    ActivityCompat.requestPermissions(SMSActivity.instance, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 210);
                    return;
                }

                // With every provider disabled there is no provider to read from.
                if (locationManager != null && provider != null) {
                    lastLocation = locationManager.getLastKnownLocation(provider);
                    // Updates are requested with or without a last known location, so the listener
                    // gets one when none is cached. A minimum distance of 0 means only the time
                    // interval limits how often updates arrive.
                    locationManager.requestLocationUpdates(provider, refreshRateInMilliSeconds, 0, locationListener, Looper.getMainLooper());
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        // removeUpdates runs whenever a manager exists, even if updates were never requested.
        if (locationManager != null) {
            /***
             *  If neither Coarse nor Fine Location Permission is granted, request both.
             *  Then stop the location updates.
             */
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // Request code 200 is for coarse location and 210 for fine location, matching the
                // code used in locationTask.
                ActivityCompat.requestPermissions(SMSActivity.instance, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 200);
                ActivityCompat.requestPermissions(SMSActivity.instance, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 210);

            }
            locationManager.removeUpdates(locationListener);
            locationManager = null;
        }
        super.onDestroy();
    }
}
