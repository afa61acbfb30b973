/*
 * Listens to the driver's user record and, each time data arrives, fills the activity's navigation
 * header: a status line colored by isOnline, the name, and the avatar loaded by Picasso into a
 * view it stores on the activity as user_profile_pic. Tapping that picture opens AccountActivity.
 */
package com.elletec.safariwiz.activityViews;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.elletec.safariwiz.R;
import com.elletec.safariwiz.models.UserDetails;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import timber.log.Timber;

// Fills the navigation header with the driver's name, picture and online status.
class DriverHeaderListener implements ValueEventListener {
    final  DriverMapActivity mapActivity;

    DriverHeaderListener(DriverMapActivity activity) {
        this.mapActivity = activity;
    }

    public void onDataChange(@NonNull DataSnapshot snapshot) {
        // A missing node changes nothing in the header and logs nothing.
        if (snapshot.exists()) {
            UserDetails userDetails = snapshot.getValue(UserDetails.class);
            if (userDetails != null) {
                String name = userDetails.getDriverName();
                String avatar = userDetails.getDriverProfileImg();
                Timber.tag("SafariWiz").i("Found driver's name to be " + name);
                TextView online_status = (TextView) mapActivity.navigationViewheader.findViewById(R.id.header_user_location_info);
                // The status reflects isOnline at the moment this snapshot arrives; nothing in the
                // snapshot itself decides it.
                if (mapActivity.isOnline()) {
                    online_status.setText("Online");
                    online_status.setTextColor(ColorStateList.valueOf(Color.GREEN));
                } else {
                    online_status.setText("Offline");
                    online_status.setTextColor(ColorStateList.valueOf(Color.RED));
                }
                // The view is stored on the activity, so the activity can reach the same picture
                // after this callback.
                mapActivity.user_profile_pic = (CircleImageView) mapActivity.navigationViewheader.findViewById(R.id.map_user_profile_img);
                // The placeholder shows until Picasso finishes loading the avatar.
                Picasso.get().load(avatar).placeholder(R.drawable.user_profile_placeholder).into(mapActivity.user_profile_pic);
                ((TextView) mapActivity.navigationViewheader.findViewById(R.id.nav_header_user_name)).setText(name);
                // setOnClickListener replaces any earlier listener, so repeated snapshots leave
                // only one handler and one launch per tap.
                mapActivity.user_profile_pic.setOnClickListener(v -> {
                    Intent goAccountPage = new Intent(mapActivity, AccountActivity.class);
                    mapActivity.startActivity(goAccountPage);
                });
                return;
            }
            // Reached when the node exists but getValue yields null.
            Timber.tag("SafariWiz").e("Driver snapshot value is null");
        }
    }

    /**
     * Errors are only logged; the header keeps whatever it showed before.
     */
    public void onCancelled(@NonNull DatabaseError databaseError) {
        Timber.tag("SafariWiz").e(databaseError.getMessage());
    }
}
