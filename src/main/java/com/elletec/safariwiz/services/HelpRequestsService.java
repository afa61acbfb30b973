/*
 * Shows a foreground notification saying a driver asked for help, then stops itself after five
 * seconds. Each start command builds the notification, schedules its own one-shot Timer and enters
 * the foreground. Nothing is kept between starts.
 */
package com.elletec.safariwiz.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.elletec.safariwiz.App;
import com.elletec.safariwiz.R;
import com.elletec.safariwiz.activityViews.DriverMapActivity;

import java.util.Timer;
import java.util.TimerTask;

public class HelpRequestsService extends Service {

    private static final int START_FOREGROUND_ID = 1;

    public HelpRequestsService() { }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent.hasExtra("HelpRequestsLatExtra") && intent.hasExtra("HelpRequestsLngExtra")) {
            double latExtra = Double.parseDouble(intent.getStringExtra("HelpRequestsLatExtra"));
            double lngExtra = Double.parseDouble(intent.getStringExtra("HelpRequestsLngExtra"));
        }

        // Tapping the notification opens DriverMapActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, DriverMapActivity.class),
                0);

        Notification notification = new NotificationCompat.Builder(this, App.HELP_REQUEST_NOTIFICATION_CHANNEL_ID)
                .setContentTitle("SafariWiz Help Requests Service")
                .setContentText("A driver requestested for help, you have 5 seconds to respond")
                .setSmallIcon(R.drawable.safariwiz_logo)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .build();

        // Stop the service once the 5 second response window has passed
        Timer timer = new Timer();
        // Runs on the Timer's own thread 5,000 ms after this start. stopSelf() is given no start
        // id, so when starts overlap, whichever timer fires first stops the service. cancel then
        // ends that timer's thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                stopSelf();
                timer.cancel();
            }
        }, 5000);

        // Reusing id 1 on every start replaces the notification already shown rather than adding
        // another.
        startForeground(START_FOREGROUND_ID, notification);

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
