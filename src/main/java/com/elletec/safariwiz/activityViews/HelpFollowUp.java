package com.elletec.safariwiz.activityViews;

import com.google.firebase.database.FirebaseDatabase;

import java.util.TimerTask;

class HelpFollowUp extends TimerTask {
    final HelpSearchListener parent;

    HelpFollowUp(HelpSearchListener parent) {
        this.parent = parent;
    }

    /**
     * Runs 6000 ms after a provider is picked. It clears the help flags before reading, once,
     * the picked provider's working entry.
     */
    public void run() {
        parent.mapActivity.driverNeedsHelpBool = false;
        parent.mapActivity.serviceProviderAvailable = false;
        FirebaseDatabase.getInstance().getReference("ServiceProvidersWorking").child(parent.mapActivity.serviceProviderIDKey).addListenerForSingleValueEvent(new HelpProviderCheck(this));
    }
}
