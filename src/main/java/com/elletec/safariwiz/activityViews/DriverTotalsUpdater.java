/*
 * Reads the driver's stored record, adds the activity's session counters user_requests,
 * user_points and user_alerts to it, and writes the whole UserDetails object back through the
 * reference it was given. Stored totals are strings; in the summing branch they are parsed as
 * doubles and written back as double text, so a whole number gains a ".0".
 */
package com.elletec.safariwiz.activityViews;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.elletec.safariwiz.models.UserDetails;

// Adds this session's requests, points and alerts to the driver's stored totals.
class DriverTotalsUpdater implements ValueEventListener {
    final DriverMapActivity mapActivity;
    final DatabaseReference databaseReference;

    DriverTotalsUpdater(DriverMapActivity activity, DatabaseReference databaseReference) {
        this.mapActivity = activity;
        this.databaseReference = databaseReference;
    }

    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
        UserDetails details = dataSnapshot.getValue(UserDetails.class);
        // With no record, or one that maps to null, nothing is written.
        if (details != null) {
            String driverPreviousRequests = details.getDriverRequests();
            String driverPreviousPoints = details.getDriverPoints();
            String driverPreviousInteractions = details.getDriverAlerts();
            // With no stored totals, this session's counts are stored as they are. A single
            // missing total counts as 0.
            if (driverPreviousRequests == null && driverPreviousPoints == null && driverPreviousInteractions == null) {
                details.setDriverRequests(String.valueOf(mapActivity.user_requests));
                details.setDriverPoints(String.valueOf(mapActivity.user_points));
                details.setDriverAlerts(String.valueOf(mapActivity.user_alerts));
            } else {
                // A stored value that is not a number makes parseDouble throw
                // NumberFormatException before setValue runs, so nothing is written. Example:
                // stored "3" with user_requests 2 is written as "5.0".
                double previousRequests = driverPreviousRequests == null ? 0 : Double.parseDouble(driverPreviousRequests);
                double previousPoints = driverPreviousPoints == null ? 0 : Double.parseDouble(driverPreviousPoints);
                double previousInteractions = driverPreviousInteractions == null ? 0 : Double.parseDouble(driverPreviousInteractions);
                // Missing totals were set to 0 above, so stored requests null, points "10" and
                // alerts "1" with session counts 2, 4, 0 give "2.0", "14.0" and "1.0".
                details.setDriverRequests(String.valueOf(mapActivity.user_requests + previousRequests));
                details.setDriverPoints(String.valueOf(previousPoints + mapActivity.user_points));
                details.setDriverAlerts(String.valueOf(previousInteractions + mapActivity.user_alerts));
            }
            // setValue returns at once, so the log line below follows the call and not the
            // server's acknowledgement.
            databaseReference.setValue(details);
            Log.i("SafariWiz", "Data updated sucessfully");
        }
    }

    /**
     * When the read is cancelled, nothing is written.
     */
    public void onCancelled(@NonNull DatabaseError databaseError) {
        Log.e("SafariWiz", databaseError.getMessage());
    }
}
