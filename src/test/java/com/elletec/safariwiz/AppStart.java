/*
 * Runs the app's start as one Robolectric test: it takes the launcher intent from the package
 * manager and builds the activity it names, waits for the intent that activity starts next, then
 * builds that activity and prints its class name and the text of each of its views that is shown
 * on screen.
 */
package com.elletec.safariwiz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host here (README: "Start the app"): launches the
 * manifest's launcher activity, lets the splash hand over, and prints the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // getLaunchIntentForPackage returns null when no launcher activity is declared, and the
        // getComponent call below would then throw.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.elletec.safariwiz");
        // The class is loaded by name from the intent's component, so the test follows whatever
        // the manifest declares; setup() takes the activity through create, start and resume to a
        // visible window.
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Intent next = StartTest.waitForNextActivity(splash);
        // The next activity is built with the intent the splash started, so any extras the splash
        // put on it reach the screen.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());
    }

    /**
     * Walks the views depth first. A view that is not VISIBLE ends the walk for its whole subtree,
     * and a TextView is printed only when it has text and getGlobalVisibleRect finds part of it on
     * screen.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new android.graphics.Rect()))
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
