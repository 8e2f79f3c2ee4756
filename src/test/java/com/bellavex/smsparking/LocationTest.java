/*
 * Tests LocalisationService as a client bound to it would see it. startLocationService starts the
 * app, picks up the service intent sent by onCreate, builds the service and waits for the thread
 * its start command spawns. readLocation then talks to the binder by hand. The cases cover a
 * cached fix, a later update, and a missing permission that is requested through SMSActivity.
 */
package com.bellavex.smsparking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Set;

/** The main screen's location service and what a bound client reads from it. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts LocalisationService as the main screen asks and waits for its location task. */
    private LocalisationService startLocationService() throws Exception {
        AppHost.startApp();
        Intent started = shadowOf(app).getNextStartedService();
        // The first service started after startApp must be the location service that onCreate
        // starts.
        assertEquals(LocalisationService.class.getName(), started.getComponent().getClassName());
        // Only create() is run here; onStartCommand is called by hand below so its new thread can
        // be detected.
        ServiceController<LocalisationService> controller = Robolectric.buildService(LocalisationService.class, started).create();
        LocalisationService service = controller.get();
        // Waits for the thread that runs the location task.
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        service.onStartCommand(started, 0, 1);
        for (Thread task : Thread.getAllStackTraces().keySet()) {
            if (!running.contains(task)) {
                // Each new thread is joined for at most 5000 ms, so a hanging task can't stall the
                // test for ever.
                task.join(5000);
            }
        }
        return service;
    }

    /** LocalisationInterface's getLocation transaction, as a bound client's proxy makes it. */
    private static Location readLocation(IBinder binder) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The token must match the descriptor the stub checks, or the stub refuses the call.
        data.writeInterfaceToken("com.bellavex.smsparking.LocalisationAidlInterface");
        // getLocation is sent with the first transaction code, which AIDL gives to the interface's
        // first method.
        binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
        // Rewinds the reply to its start before reading what the stub wrote.
        reply.setDataPosition(0);
        // Rethrows any exception the service wrote into the reply.
        reply.readException();
        // AIDL writes an int 0 for a null Parcelable, or 1 followed by its fields.
        return reply.readInt() == 0 ? null : Location.CREATOR.createFromParcel(reply);
    }

    @Test
    public void boundClientReadsTheLastKnownLocation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location known = new Location(LocationManager.GPS_PROVIDER);
        known.setLatitude(42.6977);
        known.setLongitude(23.3219);
        // Seeds the GPS provider's last known location before the service starts, so its task
        // finds a cached fix.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, known);

        LocalisationService service = startLocationService();

        Location read = readLocation(service.onBind(new Intent(app, LocalisationService.class)));
        // A double crosses the Parcel unchanged, so the 1e-9 tolerance only guards against float
        // comparison.
        assertEquals(42.6977, read.getLatitude(), 1e-9);
        assertEquals(23.3219, read.getLongitude(), 1e-9);
    }

    @Test
    public void withNoCachedLocationTheNextUpdateIsRead() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        LocalisationService service = startLocationService();
        Location update = new Location(LocationManager.GPS_PROVIDER);
        update.setLatitude(43.2141);
        // With no cached fix, the service must have registered for updates; simulateLocation
        // delivers this one.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(update);
        // idle runs the listener's callback on the main looper.
        AppHost.idle();

        assertEquals(43.2141, readLocation(service.onBind(new Intent(app, LocalisationService.class))).getLatitude(), 1e-9);
    }

    @Test
    public void withoutPermissionItAsksThroughMainScreenAndReadsOnceGiven() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        LocalisationService service = startLocationService();

        // The permission request is made on the main screen, reached through SMSActivity.instance.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(SMSActivity.instance).getLastRequestedPermission().requestedPermissions[0]);
        // Without the permission nothing is read, so the client gets null.
        assertNull(readLocation(service.onBind(new Intent(app, LocalisationService.class))));

        // Once given, the service reads the location again.
        SMSActivity.instance.onRequestPermissionsResult(210, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                new int[] { PackageManager.PERMISSION_GRANTED });
        // 210 differs from the send code 100, so onRequestPermissionsResult takes its else branch
        // and starts LocalisationService again.
        assertEquals(LocalisationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
