/*
 * Runs once per app process before any activity. It turns on offline persistence for the Firebase
 * Realtime Database, installs MultiDex support in attachBaseContext, and on Android 8.0 and later
 * registers the help-request notification channel whose ID is the public constant.
 */
package com.elletec.safariwiz;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.database.FirebaseDatabase;

//make this class an application class so that we can enablepersistence
public class App extends MultiDexApplication {
    public static final String HELP_REQUEST_NOTIFICATION_CHANNEL_ID = "SafariWizHelpRequestServiceChannelId";

    @Override
    public void onCreate() {
        super.onCreate();
        // Persistence has to be enabled before any other use of the FirebaseDatabase instance, or
        // the call throws. Application.onCreate runs ahead of every activity, so that condition
        // holds here.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        createNotificationChannel();
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Installing here loads the secondary dex files before onCreate or any activity runs code
        // that may live in them.
        MultiDex.install(context);
    }

    private void createNotificationChannel(){
        // Notification channels exist only from API 26; on older devices this whole step is
        // skipped.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            //initialize notifivation variables
            NotificationChannel helpRequestChannel = new NotificationChannel(HELP_REQUEST_NOTIFICATION_CHANNEL_ID,
                    "SafariWiz Help Request Service", NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if(notificationManager != null) {
                // Re-creating a channel with an existing ID on every launch does not reset the
                // importance a user chose.
                notificationManager.createNotificationChannel(helpRequestChannel);
            }
        }
    }
}
