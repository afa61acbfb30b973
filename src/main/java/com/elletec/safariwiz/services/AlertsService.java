/*
 * Runs a foreground service that looks every 10 seconds for road alerts stored in Firebase near
 * the device's last known location, and shows one as the text of its foreground notification.
 * onCreate starts SmartLocation updates, which overwrite userLocation, and a Timer whose ticks
 * launch AlertsCheckerAsync when there is a location fix and an active network. That task runs a
 * GeoFire radius query, reads the matching alert records and returns the name of the first alert
 * more than 1,000 m away. The name travels through AlertsServiceHelper, which starts this service
 * again with the message as an extra. onStartCommand then rebuilds the notification under the same
 * id with that text.
 */
package com.elletec.safariwiz.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.elletec.safariwiz.App;
import com.elletec.safariwiz.R;
import com.elletec.safariwiz.activityViews.DriverMapActivity;
import com.elletec.safariwiz.models.Alerts;
import com.elletec.safariwiz.models.SentAlerts;

import io.nlopez.smartlocation.SmartLocation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class AlertsService extends Service {

    private static final int START_FOREGROUND_ID = 1;

    private Location userLocation;
    private PendingIntent pendingIntent;
    private Timer alertServiceTimer;

    @Override
    public void onCreate() {
        super.onCreate();
        this.alertServiceTimer = new Timer();
        this.userLocation = null;

        pendingIntent = PendingIntent.getActivity(this,
                0, new Intent(this, DriverMapActivity.class), 0);

        // Location updates and the repeating check start once per service instance, not once per
        // start command, and onDestroy stops them.
        startUserLocationUpdates();
        getUserLocationUpdates();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String serviceMessage = "";
        // With no extra, the notification shows empty content text.
        if (intent.hasExtra("AlertsServiceMessageExtra"))
            serviceMessage = intent.getStringExtra("AlertsServiceMessageExtra");


        Notification notification = new NotificationCompat.Builder(this, App.HELP_REQUEST_NOTIFICATION_CHANNEL_ID)
                .setContentTitle("SafariWiz Alert Service")
                .setContentText(serviceMessage)
                .setSmallIcon(R.drawable.safariwiz_logo)
                .setContentIntent(pendingIntent).build();

        // Every start command calls this with id 1, so each new message replaces the shown
        // notification instead of adding another.
        startForeground(START_FOREGROUND_ID, notification);

        return START_NOT_STICKY;
    }


    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The checks stop with the service; else its timer would go on restarting it.
        alertServiceTimer.cancel();
        // Ends the SmartLocation updates that startUserLocationUpdates began, so no more fixes are
        // written after destruction.
        SmartLocation.with(this).location().stop();
    }

    private void getUserLocationUpdates() {
        // First run is immediate, then every 10,000 ms on the Timer's own thread. onCreate
        // schedules it once, so later start commands add no task.
        alertServiceTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // userLocation stays null from onCreate until the first fix arrives, so early
                // ticks do nothing.
                if (userLocation != null) {
                   checkForNearbyAlerts(userLocation);
                }
            }
        }, 0,10000);
    }

    private void startUserLocationUpdates() {
        // Each fix overwrites userLocation. The timer only ever reads the latest one and never
        // queues past fixes.
        SmartLocation.with(this).location()
                .start(location -> userLocation = location);
    }

    private void checkForNearbyAlerts(Location currentUserLocation) {
        // Ticks with no active network skip the check entirely. Each online tick creates a new
        // task instance, because an AsyncTask can run only once.
        if(isOnline())
            new AlertsCheckerAsync(this).execute(currentUserLocation);
    }

    /**
     * Does one alert check off the main thread. It queries alert positions around the given
     * location, waits until every matching record is read, and returns an alert name or null. The
     * service is held through a WeakReference so a pending task does not keep a destroyed service
     * reachable.
     */
    private static class AlertsCheckerAsync extends AsyncTask<Location, Void, String> {

        private static final String TAG = "SafariWiz";
        /**
         * Meters, compared against Location.distanceTo, which also returns meters.
         */
        private static final int MIN_SCAN_RADIUS = 1_000;
        /**
         * GeoFire takes its query radius in kilometers, so this is 1,500 m, against the 1,000 m
         * floor applied afterwards.
         */
        private static final float MAX_SCAN_RADIUS = 1.5f;

        private WeakReference<AlertsService> serviceWeakReference;
        private DatabaseReference alertReference;

        AlertsCheckerAsync(AlertsService service) {
            this.serviceWeakReference = new WeakReference<>(service);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set here, before doInBackground runs. Its child SentAlertsLocation holds GeoFire
            // positions and its child SentAlerts holds the alert records, keyed the same way.
            alertReference = FirebaseDatabase.getInstance().getReference("SentRoadAlerts");
        }

        @Override
        protected String doInBackground(Location... locations) {
            // Only the first location passed to execute is used.
            Location currentUserLocation = locations[0];

            GeoLocation currentUserGeoLocation = new GeoLocation(currentUserLocation.getLatitude(),
                    currentUserLocation.getLongitude());

            final List<Alerts> alertsList = new ArrayList<>();
            // Counted down once the query is ready and every entered key's record has been read.
            final CountDownLatch alertsRead = new CountDownLatch(1);
            // Single-element arrays let the anonymous listener change these counters. Firebase
            // delivers these callbacks on the main thread while doInBackground blocks on the
            // latch.
            final int[] pendingRecords = {0};
            final boolean[] queryReady = {false};

            // Create a query to alerts around a given location

            GeoFire alertLocationsFire = new GeoFire(alertReference.child("SentAlertsLocation"));

            GeoQuery geoQuery = alertLocationsFire.queryAtLocation(
                    currentUserGeoLocation, MAX_SCAN_RADIUS);

            geoQuery.removeAllListeners();

            geoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
                @Override
                public void onKeyEntered(String key, GeoLocation location) {
                    // Incremented before the read starts, so recordRead cannot see zero while a
                    // read is still outstanding.
                    pendingRecords[0]++;
                    // Reads the whole SentAlerts node and scans it for the child whose key
                    // matches. Three entered keys mean three full reads.
                    alertReference.child("SentAlerts").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if(dataSnapshot.exists()) {
                                for(DataSnapshot item : dataSnapshot.getChildren()) {
                                    if(key.equals(item.getKey())) {
                                        //sentAlerts items such as alert type, user latitude and user longitude
                                        SentAlerts alertItem = item.getValue(SentAlerts.class);
                                        if(alertItem != null) {
                                            //set the latitude and longitude values for the alert Location
                                            Location alertLocation = new Location("");
                                            alertLocation.setLatitude(alertItem.getUserLat());
                                            alertLocation.setLongitude(alertItem.getUserLng());
                                            // Add the Alerts
                                            alertsList.add(new Alerts(alertItem.getAlertType(), alertLocation));
                                        }
                                    }
                                }
                            }
                            recordRead();
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            recordRead();
                        }
                    });
                }

                // Releases the latch only once the query is ready and no reads remain. Example:
                // two keys enter, the query becomes ready at count 2, the first read brings it to
                // 1 and the second to 0, which counts down.
                private void recordRead() {
                    pendingRecords[0]--;
                    if (queryReady[0] && pendingRecords[0] == 0)
                        alertsRead.countDown();
                }

                @Override
                public void onKeyExited(String key) {

                }

                @Override
                public void onKeyMoved(String key, GeoLocation location) {

                }

                @Override
                public void onGeoQueryReady() {
                    queryReady[0] = true;
                    // Covers the case where no key entered, or every read finished before the
                    // query became ready.
                    if (pendingRecords[0] == 0)
                        alertsRead.countDown();
                }

                @Override
                public void onGeoQueryError(DatabaseError error) {
                    // An error releases the wait at once, and the task continues with whatever
                    // alerts were already collected.
                    Timber.tag(TAG).i(error.getMessage());
                    alertsRead.countDown();
                }
            });

            try {
                // Waits at most 10 seconds. The timeout result is ignored, so a slow database
                // yields a partial or empty list rather than blocking.
                alertsRead.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Timber.tag(TAG).e(e);
            }
            // Detaching the listener stops the GeoFire query, so it does not keep watching after
            // this check ends.
            geoQuery.removeAllListeners();

            // The list is in the order the reads completed. Example: alerts at 600 m and 1,200 m
            // give the 1,200 m one's name; if every alert is within 1,000 m, the result is null.
            if(alertsList.size() > 0) {
                for (int i = 0, size = alertsList.size(); i < size; i++) {
                    if (alertsList.get(i).getAlertLocation().distanceTo(currentUserLocation) > MIN_SCAN_RADIUS) {
                        return alertsList.get(i).getAlertName();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String alertName) {
            super.onPostExecute(alertName);
            // Null once the service has been destroyed, in which case the result is dropped.
            AlertsService weakReferenceService = serviceWeakReference.get();
            if(weakReferenceService != null) {
                if(alertName != null) {
                    // Reaches the user as the foreground notification text, after passing through
                    // AlertsServiceHelper.
                    weakReferenceService.sendNotification(alertName + " alert found close-by");
                }
            }
        }

        @Override
        protected void onCancelled(String alertName) {
            super.onCancelled(alertName);
            AlertsService weakReferenceService = serviceWeakReference.get();
            if(weakReferenceService != null) {
                if(alertName != null) {
                    weakReferenceService.sendNotification(alertName + " alert found close-by");
                }
            }
        }
    }

    /**
     *  Start up the alerts notifications service helper
     * */
    private void sendNotification(String serviceMessage) {
        // The message is not shown here directly. The helper starts AlertsService again with the
        // same extra.
        Intent serviceHelperIntent = new Intent(this, AlertsServiceHelper.class);
        serviceHelperIntent.putExtra("AlertsServiceMessageExtra", serviceMessage);
        startService(serviceHelperIntent);
    }

    /**
     * Reports false when the ConnectivityManager or the active network is absent, and counts a
     * network that is still connecting as online.
     */
    private boolean isOnline() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager != null) {
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            return (netInfo != null && netInfo.isConnectedOrConnecting());
        } else {
            return false;
        }
    }
}
