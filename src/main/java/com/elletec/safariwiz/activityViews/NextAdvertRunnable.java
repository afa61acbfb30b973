/*
 * Runnable whose run only calls the activity's fetchAdverts; it keeps no state besides that
 * reference.
 */
package com.elletec.safariwiz.activityViews;

class NextAdvertRunnable implements Runnable {
    final DriverMapActivity mapActivity;

     NextAdvertRunnable(DriverMapActivity activity) {
        this.mapActivity=activity;
    }

    public void run() {
        mapActivity.fetchAdverts();
    }
}
