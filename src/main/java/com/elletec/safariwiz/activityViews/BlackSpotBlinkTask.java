/*
 * Timer task that posts loadBlackSpotIcon to the activity's UI thread on each run, since Timer
 * runs tasks off that thread.
 */
package com.elletec.safariwiz.activityViews;

import java.util.TimerTask;

class BlackSpotBlinkTask extends TimerTask {
    final DriverMapActivity mapActivity;

    BlackSpotBlinkTask(DriverMapActivity activity) {
        this.mapActivity = activity;
    }

    public void run() {
        mapActivity.runOnUiThread(() -> mapActivity.loadBlackSpotIcon());
    }
}
