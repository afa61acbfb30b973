/*
 * Robolectric tests of AlertsService's alert scan around a simulated driver fix. Alerts are
 * written the way the app stores them, each as a record plus a GeoFire location a set distance
 * north. The tests then wait in real time for the service to start AlertsServiceHelper and hand
 * the helper's restart back to the running service. The foreground notification text shows whether
 * an alert was picked up. Each test gets its own latitude, and the service is destroyed after each
 * one.
 */
package com.elletec.safariwiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import com.elletec.safariwiz.models.SentAlerts;
import com.elletec.safariwiz.services.AlertsService;
import com.elletec.safariwiz.services.AlertsServiceHelper;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AlertsServiceJobsTest {

    /**
     * KM is degrees of latitude per kilometre, so kmNorth * KM moves an alert that distance north.
     */
    private static final double LNG = 36.8219, KM = 1 / 111.2;
    /**
     * Static, so it counts instances across the class. JUnit builds one instance per test, so each
     * test gets a lat 0.5 degrees further north.
     */
    private static int run;
    /** Each test's driver stands far from the others', so no other search sees this test's alerts. */
    private final double lat = 10 + 0.5 * ++run;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AlertsService> controller;
    private AlertsService service;

    @Before
    public void clear() {
        FirebaseDatabase.getInstance().getReference().setValue(null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stop() {
        // Skipped when a test has already destroyed the service and set the controller to null.
        if (controller != null) controller.destroy();
    }

    /**
     * An accident 1.2 km north is expected to trigger the alert. Before any check has run, the
     * notification text is empty.
     */
    @Test
    public void accidentWithinScanRingBecomesTheNotification() throws Exception {
        alert("accident", 1.2);
        startAtDriverPosition();
        assertEquals("", text());

        // Waits up to 12 s, which covers the first 10 s tick.
        Intent helper = awaitStartedService(12000);
        assertNotNull(helper);
        assertEquals(AlertsServiceHelper.class.getName(), helper.getComponent().getClassName());
        // The helper is created and started by hand, and the service start it records is passed
        // back to the live service as its second start.
        AlertsServiceHelper relay = Robolectric.buildService(AlertsServiceHelper.class, helper).create().startCommand(0, 1).get();
        Intent restart = shadowOf(relay).getNextStartedService();
        assertEquals(AlertsService.class.getName(), restart.getComponent().getClassName());
        service.onStartCommand(restart, 0, 2);
        assertEquals("accident alert found close-by", text());
        // The restart schedules no check of its own: the next comes with the 10 s timer.
        assertNull(awaitStartedService(3000));
        // Once the service is destroyed, its timer checks no more.
        controller.destroy();
        controller = null;
        // 11 s spans more than one 10 s tick, so no start may appear in that time.
        assertNull(awaitStartedService(11000));
    }

    /**
     * Alerts at 300 m and 2 km must start nothing. After the network is removed, even an accident
     * at 1.2 km must change nothing.
     */
    @Test
    public void alertsTooNearOrTooFarAndOfflineTicksChangeNothing() throws Exception {
        alert("traffic", 0.3);
        alert("potholes", 2.0);
        startAtDriverPosition();
        // The first tick with a position comes within 10 s, with the alerts at 300 m and 2 km.
        assertNull(awaitStartedService(11000));

        ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the driver counts as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        alert("accident", 1.2);
        // The next tick, 10 s later, finds the driver offline.
        assertNull(awaitStartedService(11000));
        assertEquals("", text());
    }

    /** Stores the alert the way DriverMapActivity.registerAlert does, kmNorth north of the driver. */
    private void alert(String type, double kmNorth) {
        DatabaseReference alerts = FirebaseDatabase.getInstance().getReference("SentRoadAlerts");
        // The push key links the alert record to its GeoFire location.
        String key = alerts.child("SentAlerts").push().getKey();
        double alertLat = lat + kmNorth * KM;
        alerts.child("SentAlerts").child(key).setValue(new SentAlerts(type, "01/01/2026 10:00:00", alertLat, LNG));
        // No completion listener is given, and idle lets the write go through.
        new GeoFire(alerts.child("SentAlertsLocation")).setLocation(key, new GeoLocation(alertLat, LNG), null);
        idle();
    }

    /** Creates the service, which schedules its checks, gives it the driver's fix, then starts it. */
    private void startAtDriverPosition() {
        controller = Robolectric.buildService(AlertsService.class, new Intent(app, AlertsService.class)).create();
        service = controller.get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(LNG);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed time are set, so the fix is current.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        // Starts the service only after the fix has been delivered and the looper has run.
        controller.startCommand(0, 1);
    }

    private String text() {
        Notification n = shadowOf(service).getLastForegroundNotification();
        // Falls back to "" when the notification has no text.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT, ""));
    }

    private Intent awaitStartedService(long millis) throws InterruptedException {
        // Polls in real time, because the service's timer does not run on the looper. Each pass
        // drains the looper, takes the next started service and sleeps 50 ms.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
            Intent started = shadowOf(service).getNextStartedService();
            if (started != null) return started;
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
