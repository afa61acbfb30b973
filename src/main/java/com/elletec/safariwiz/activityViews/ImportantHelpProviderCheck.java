/*
 * Final step of the important-help flow: ImportantHelpFollowUp reads the picked provider's
 * ServiceProvidersWorking entry once, and this listener reaches the search listener and its
 * activity through parent.parent.
 */
package com.elletec.safariwiz.activityViews;

import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

// Follows the provider if still working, otherwise searches for another one.
class ImportantHelpProviderCheck implements ValueEventListener {
    final ImportantHelpFollowUp parent;

    ImportantHelpProviderCheck(ImportantHelpFollowUp parent) {
        this.parent = parent;
    }

    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
        // An absent entry means the provider is no longer listed as working.
        if (!dataSnapshot.exists()) {
            if (parent.parent.mapActivity.helpMarker != null) {
                parent.parent.mapActivity.removeMarker(parent.parent.mapActivity.helpMarker);
            }
            Toast.makeText(parent.parent.mapActivity, "Service provider cancelled the request, looking for another...", Toast.LENGTH_LONG).show();
            // Raising radius before findImportantHelp makes the new search start one step wider
            // than the last one.
            parent.parent.mapActivity.radius++;
            parent.parent.mapActivity.findImportantHelp(parent.parent.requestType);
            return;
        }
        // With the entry present, the activity is left to track that provider's location.
        parent.parent.mapActivity.getServiceProviderLocation();
    }

    /**
     * A failed read is ignored.
     */
    public void onCancelled(@NonNull DatabaseError databaseError) {
    }
}
