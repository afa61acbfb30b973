// Stand-in for SmartLocation (not served by any registry here): receives each location fix.
package io.nlopez.smartlocation;

import android.location.Location;

public interface OnLocationUpdatedListener {
    void onLocationUpdated(Location location);
}
