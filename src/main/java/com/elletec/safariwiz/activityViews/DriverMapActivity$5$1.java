package com.elletec.safariwiz.activityViews;

import com.google.firebase.database.FirebaseDatabase;

import java.util.TimerTask;

class DriverMapActivity$5$1 extends TimerTask {
    final DriverMapActivity$5 parent;

    DriverMapActivity$5$1(DriverMapActivity$5 parent) {
        this.parent = parent;
    }

    /**
     * Runs 6000 ms after a provider is picked. It clears the help flags before reading, once,
     * the picked provider's working entry.
     */
    public void run() {
        parent.mapActivity.driverNeedsHelpBool = false;
        parent.mapActivity.serviceProviderAvailable = false;
        FirebaseDatabase.getInstance().getReference("ServiceProvidersWorking").child(parent.mapActivity.serviceProviderIDKey).addListenerForSingleValueEvent(new DriverMapActivity$5$1$1(this));
    }
}
