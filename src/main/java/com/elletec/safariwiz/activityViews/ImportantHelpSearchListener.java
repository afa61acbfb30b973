/*
 * Listens to one GeoQuery round for an important request. A round that ends with no provider
 * raises the activity's radius and calls findImportantHelp again; a provider that enters gets this
 * driver's id under its DriverSearch node, and a 6 s ImportantHelpFollowUp is scheduled to check
 * that it is still working. State is shared with the activity through driverNeedsHelpBool,
 * serviceProviderAvailable, serviceProviderIDKey and radius, which ImportantHelpFollowUp and
 * ImportantHelpProviderCheck also read and reset.
 */
package com.elletec.safariwiz.activityViews;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.elletec.safariwiz.R;

import java.util.HashMap;
import java.util.TimerTask;

import timber.log.Timber;

// Searches nearby service providers for an important request, widening the radius up to 10 km.
class ImportantHelpSearchListener implements GeoQueryEventListener {
    /**
     * The activity whose fields hold the shared search state and whose methods start the next
     * search.
     */
    final DriverMapActivity mapActivity;
    /**
     * The query this listener is attached to; removeAllListeners on it stops this round's
     * callbacks.
     */
    final GeoQuery geoQuery;
    /**
     * Passed unchanged to findImportantHelp, so every widened round searches for the same type.
     */
    final String requestType;
    /** The 6 s follow-up, cancelled with the request. */
    TimerTask followUp;

    ImportantHelpSearchListener(DriverMapActivity activity, GeoQuery geoQuery, String requestType) {
        this.mapActivity = activity;
        this.geoQuery = geoQuery;
        this.requestType = requestType;
    }

    /**
     * Only the first provider that enters while help is needed is taken. Setting
     * serviceProviderAvailable makes later keys a no-op. The provider picked last, who did not
     * answer in time, is passed over.
     */
    public void onKeyEntered(String key, GeoLocation location) {

        if (!mapActivity.serviceProviderAvailable && mapActivity.driverNeedsHelpBool && !key.equals(mapActivity.serviceProviderIDKey)) {
            // Set before any other work, so a second key entering in the same round fails the
            // guard above.
            mapActivity.serviceProviderAvailable = true;
            mapActivity.serviceProviderIDKey = key;
            // updateChildren writes only DriverInNeedID and leaves the node's other children as
            // they are.
            DatabaseReference query = FirebaseDatabase.getInstance().getReference().child("Users").child("ServiceProviders").child(mapActivity.serviceProviderIDKey).child("DriverSearch");
            // getCurrentUser is dereferenced directly, so this path needs a signed-in user.
            String userID = FirebaseAuth.getInstance().getCurrentUser().getUid();
            HashMap<String, Object> map = new HashMap<>();
            map.put("DriverInNeedID", userID);
            query.updateChildren(map);
            // The indefinite snackbar stays until Cancel is tapped or it is dismissed. Cancel
            // drops the 6 s follow-up, stops following the provider, stops the query, resets
            // radius to 1, clears both markers and deletes this driver's DriverRequest entry.
            Snackbar snackbar = Snackbar.make(mapActivity.mapContentView, "Help found, wait for response", BaseTransientBottomBar.LENGTH_INDEFINITE).setAction("Cancel", v -> {
                // Clearing driverNeedsHelpBool first makes any key or round end that comes after
                // the tap fail its guard.
                mapActivity.driverNeedsHelpBool = false;
                // followUp is null until a follow-up is scheduled; cancel has no effect on a
                // follow-up that has already run.
                if (followUp != null)
                    followUp.cancel();
                mapActivity.stopFollowingServiceProvider();
                // Emptying the key lets the same provider be picked again on a new request.
                mapActivity.serviceProviderIDKey = "";
                // Detaching stops this round from reacting to further keys or to its ready event.
                geoQuery.removeAllListeners();
                mapActivity.serviceProviderAvailable = false;
                mapActivity.radius = 1;
                if (mapActivity.helpRequestMarker != null) {
                    mapActivity.removeMarker(mapActivity.helpRequestMarker);
                }
                if (mapActivity.helpMarker != null) {
                    mapActivity.removeMarker(mapActivity.helpMarker);
                }
                FirebaseDatabase.getInstance().getReference("DriverRequest").child(mapActivity.mAuth.getCurrentUser().getUid())
                        .removeValue((error, ref2) -> Log.i("SafariWiz", "Driver request removed code completed"));
                Snackbar.make(mapActivity.mapContentView, "Request cancelled", BaseTransientBottomBar.LENGTH_SHORT).show();
            }).setActionTextColor(ColorStateList.valueOf(Color.RED));
            snackbar.show();
            Toast.makeText(mapActivity, "Help finally found, please wait for service provider to respond", Toast.LENGTH_LONG).show();
            if (mapActivity.driverNeedsHelpBool) {
                followUp = new ImportantHelpFollowUp(this);
                // The follow-up runs on the Timer's own background thread, not the UI thread.
                mapActivity.requestHelpTimer.schedule(followUp, 6000);
            } else {
                geoQuery.removeAllListeners();
                if (mapActivity.helpMarker != null) {
                    mapActivity.removeMarker(mapActivity.helpMarker);
                }
                mapActivity.radius = 1;
                if (mapActivity.helpRequestMarker != null) {
                    mapActivity.removeMarker(mapActivity.helpRequestMarker);
                }
            }
        }
    }

    /**
     * Providers leaving or moving after being picked are not tracked here.
     */
    public void onKeyExited(String key) {
    }

    public void onKeyMoved(String key, GeoLocation location) {
    }

    public void onGeoQueryReady() {
        // GeoFire calls this once the providers already inside the radius have been reported; it
        // acts only if none was taken and help is still wanted.
        if (!mapActivity.serviceProviderAvailable && mapActivity.driverNeedsHelpBool) {
            // Worked numbers: from radius 1, rounds ending at 1 through 10 widen to 2 through 11;
            // only a round that ends with radius 11 reaches the give-up path below.
            if (mapActivity.radius <= 10) {
                mapActivity.radius = mapActivity.radius + 1;
                Timber.tag("SafariWiz").d("Widening radius to: " + mapActivity.radius + "km");
                Toast.makeText(mapActivity, "Widening radius to: " + mapActivity.radius + "km", Toast.LENGTH_SHORT).show();
                mapActivity.findImportantHelp(requestType);
                return;
            }
            // The search ends here, so the queries still open take no provider that comes later.
            mapActivity.driverNeedsHelpBool = false;
            // getWindow can be null, hence the check before styling it.
            if (mapActivity.customerSupportDialog.getWindow() != null)
                mapActivity.customerSupportDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The close button's listener is set again each time the dialog is shown, replacing
            // the earlier one.
            Button closeDialog = mapActivity.customerSupportDialog.findViewById(R.id.close_customer_support_dialog_btn);
            closeDialog.setOnClickListener(new ImportantHelpSupportDialogClose(this));
            mapActivity.customerSupportDialog.show();
            // The request marker is taken off the map overlays directly and the map is redrawn
            // with invalidate; helpMarker is left as it is.
            if (mapActivity.helpRequestMarker != null) {
                mapActivity.mMapView.getOverlays().remove(mapActivity.helpRequestMarker);
                mapActivity.mMapView.invalidate();
            }
            // Deletes this driver's DriverRequest entry; the completion callback logs the same
            // line whether or not error is set.
            FirebaseDatabase.getInstance().getReference("DriverRequest").child(mapActivity.mAuth.getCurrentUser().getUid())
                    .removeValue((error, ref2) -> Log.i("SafariWiz", "Driver request removed code completed"));
            // The short toast appears along with the dialog shown above.
            Toast.makeText(mapActivity, "Help seems far. Please contact customer support", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Query errors are ignored, and this listener starts no further round after one.
     */
    public void onGeoQueryError(DatabaseError error) {
    }
}
