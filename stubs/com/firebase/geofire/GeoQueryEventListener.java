// Stand-in for GeoFire (not served by any registry here): events of a GeoQuery.
package com.firebase.geofire;

import com.google.firebase.database.DatabaseError;

public interface GeoQueryEventListener {
    void onKeyEntered(String key, GeoLocation location);

    void onKeyExited(String key);

    void onKeyMoved(String key, GeoLocation location);

    void onGeoQueryReady();

    void onGeoQueryError(DatabaseError error);
}
