package com.elletec.safariwiz.activityViews;

import java.util.TimerTask;

class DriverMapActivity$11 extends TimerTask {
    final DriverMapActivity mapActivity;

    DriverMapActivity$11(DriverMapActivity activity) {
        this.mapActivity = activity;
    }

    /**
     * Timer threads can't touch views, so the icon load is posted to the UI thread.
     */
    public void run() {
        mapActivity.runOnUiThread(() -> mapActivity.loadBlackSpotIcon());
    }
}
