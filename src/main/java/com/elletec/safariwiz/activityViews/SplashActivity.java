/*
 * Plays scale animations on the logo and texts, then after about 1.5 seconds opens WelcomeActivity
 * on the first launch or UserLogin on later ones, and finishes itself. The first-launch flag lives
 * in a private SharedPreferences file and is set to false as soon as it is read as true. A
 * background thread does the wait and then calls startActivity and finish.
 */
package com.elletec.safariwiz.activityViews;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elletec.safariwiz.R;

import timber.log.Timber;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SafariWiz";
    private static final String SAFARIWIZ_PREFS = "SAFARIWIZ_PREFS";
    private static final String SAFARIWIZ_FIRST_LAUNCH = "SAFARIWIZ_FIRSTTIME_LAUNCH";

    Intent intent;
    TextView main_txt, support_txt;
    ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        SharedPreferences sharedPreferences = getSharedPreferences(SAFARIWIZ_PREFS, MODE_PRIVATE);
        // Defaults to true when the flag has never been written.
        Boolean isFirstLaunch = sharedPreferences.getBoolean(SAFARIWIZ_FIRST_LAUNCH, true);

        if (!isFirstLaunch) {
            intent = new Intent(SplashActivity.this, UserLogin.class);
        } else{
            // Written before the welcome screen opens, so a later launch goes to UserLogin however
            // the welcome screen ends.
            sharedPreferences.edit().putBoolean(SAFARIWIZ_FIRST_LAUNCH, false).apply();

            // first time launch
            intent = new Intent(SplashActivity.this, WelcomeActivity.class);
        }

        imageView = findViewById(R.id.app_logo_splash);
        main_txt = findViewById(R.id.app_name_splash);
        support_txt = findViewById(R.id.catch_phrase);

        // animations
        Animation animation1 = AnimationUtils.loadAnimation(this, R.anim.scale_anim);
        Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.slow_scale_anim);


        imageView.startAnimation(animation1);
        main_txt.startAnimation(animation2);
        // The same slower animation object drives both text views.
        support_txt.startAnimation(animation2);


        // The wait runs on its own thread so the UI thread stays free to play the animations.
        final Thread thread = new Thread() {
            @Override
            public void run () {
                try {
                    sleep(1500);
                } catch (InterruptedException e){
                    // An interruption is only logged under TAG through Timber.
                    String exception = "InterruptedException: ";
                    exception += e.getMessage();
                    Timber.tag(TAG).e(exception);
                } finally {
                    // This sits in finally so navigation still happens if the sleep is
                    // interrupted, unless the splash is gone (left or recreated). finish() keeps
                    // Back from returning to the splash.
                    if (!isDestroyed())
                        startActivity(intent);
                    finish();
                }
            }
        };
        thread.start();
    }
}
