package com.elletec.safariwiz.activityViews;

class DriverMapActivity$8 implements Runnable {
    final DriverMapActivity mapActivity;

     DriverMapActivity$8(DriverMapActivity activity) {
        this.mapActivity=activity;
    }

    /**
     * Lets fetchAdverts be posted or scheduled as a Runnable.
     */
    public void run() {
        mapActivity.fetchAdverts();
    }
}
