/*
 * Forwards a message extra to AlertsService by starting it again, so the message arrives there as
 * a new start command and becomes its notification text.
 */
package com.elletec.safariwiz.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

/**
 *  Helper service that restarts the alerts service with a new message
 * */
public class AlertsServiceHelper extends Service {

    public AlertsServiceHelper() {}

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

        // Intents without the extra start nothing. The helper keeps no state either way.
        if(intent.hasExtra("AlertsServiceMessageExtra")) {
            String serviceMessage = intent.getStringExtra("AlertsServiceMessageExtra");
            // Fire intent
            Intent serviceIntent = new Intent(this, AlertsService.class);
            serviceIntent.putExtra("AlertsServiceMessageExtra", serviceMessage);
            startService(serviceIntent);
        }

        return START_NOT_STICKY;
    }
}
