// Stand-in for GeoFire (not served by any registry here): keeps points under a database reference
// as <key>/l = [lat, lng] and <key>/g = geohash, through the database stand-in.
package com.firebase.geofire;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class GeoFire {
    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";
    private final DatabaseReference reference;

    public interface CompletionListener {
        void onComplete(String key, DatabaseError error);
    }

    public GeoFire(DatabaseReference reference) {
        this.reference = reference;
    }

    /** Writes the point; the listener is called on the main thread once it is written. */
    public void setLocation(String key, GeoLocation location, CompletionListener listener) {
        if (key == null) throw new NullPointerException("key");
        Map<String, Object> value = new HashMap<>();
        value.put("g", geohash(location.latitude, location.longitude, 10));
        value.put("l", Arrays.asList(location.latitude, location.longitude));
        reference.child(key).setValue(value).addOnCompleteListener(task -> {
            if (listener != null) listener.onComplete(key, null);
        });
    }

    public GeoQuery queryAtLocation(GeoLocation center, double radiusKm) {
        return new GeoQuery(reference, center, radiusKm);
    }

    /** Standard base32 geohash: bits alternate longitude, latitude, starting with longitude. */
    private static String geohash(double latitude, double longitude, int length) {
        double[] lat = {-90, 90};
        double[] lng = {-180, 180};
        StringBuilder hash = new StringBuilder();
        boolean even = true;
        int bits = 0, value = 0;
        while (hash.length() < length) {
            double[] range = even ? lng : lat;
            double v = even ? longitude : latitude;
            double mid = (range[0] + range[1]) / 2;
            value <<= 1;
            if (v >= mid) {
                value |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            even = !even;
            if (++bits == 5) {
                hash.append(BASE32.charAt(value));
                bits = 0;
                value = 0;
            }
        }
        return hash.toString();
    }
}
