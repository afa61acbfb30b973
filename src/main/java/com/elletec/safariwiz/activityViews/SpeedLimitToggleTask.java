/*
 * Timer task that flips the activity's toggleSpeedLimit on each run and posts loadSpeedLimit to
 * the UI thread.
 */
package com.elletec.safariwiz.activityViews;

import java.util.TimerTask;

// Alternates the displayed speed limit between 80 and 60.
class SpeedLimitToggleTask extends TimerTask {
    final DriverMapActivity mapActivity;

    SpeedLimitToggleTask(DriverMapActivity activity) {
        this.mapActivity = activity;
    }

    @Override
    public void run() {
        // CHANGE_SPEEDLIMIT_TO_80 becomes 60 and any other value becomes 80, so the shown limit
        // cycles from any start.
        mapActivity.toggleSpeedLimit = mapActivity.toggleSpeedLimit == DriverMapActivity.CHANGE_SPEEDLIMIT_TO_80 ? DriverMapActivity.CHANGE_SPEEDLIMIT_TO_60 : DriverMapActivity.CHANGE_SPEEDLIMIT_TO_80;
        // The lambda reads the field when it runs on the UI thread, and "" + turns the value into
        // a String.
        mapActivity.runOnUiThread(() -> mapActivity.loadSpeedLimit("" + mapActivity.toggleSpeedLimit));
    }
}
