// Stand-in for GeoFire (not served by any registry here): keys under a reference whose "l" lies
// within a great-circle radius of a centre, followed through the database stand-in's listener.
package com.firebase.geofire;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeoQuery {
    private static final double EARTH_RADIUS_KM = 6371.0088;

    private final DatabaseReference reference;
    private final GeoLocation center;
    private final double radiusKm;
    private final List<GeoQueryEventListener> listeners = new ArrayList<>();
    private final Map<String, GeoLocation> inside = new LinkedHashMap<>();
    private ValueEventListener databaseListener;
    private boolean ready;

    GeoQuery(DatabaseReference reference, GeoLocation center, double radiusKm) {
        this.reference = reference;
        this.center = center;
        this.radiusKm = radiusKm;
    }

    /**
     * Unlike GeoFire, which throws when the same listener is added twice, and which gives a
     * listener added to a ready query onKeyEntered for each key already inside plus
     * onGeoQueryReady, this stub accepts duplicates and gives a later listener only the changes
     * from the next value on, with no ready call.
     */
    public synchronized void addGeoQueryEventListener(GeoQueryEventListener listener) {
        listeners.add(listener);
        if (databaseListener == null) {
            databaseListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    update(this, snapshot);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    for (GeoQueryEventListener l : current()) l.onGeoQueryError(error);
                }
            };
            // The stub listens to the whole reference and filters each child by distance, where
            // GeoFire queries only the geohash ranges that cover the circle.
            reference.addValueEventListener(databaseListener);
        }
    }

    public synchronized void removeAllListeners() {
        if (databaseListener != null) reference.removeEventListener(databaseListener);
        databaseListener = null;
        listeners.clear();
        inside.clear();
        ready = false;
    }

    /** Runs on the main thread for each value of the reference. */
    private void update(ValueEventListener source, DataSnapshot snapshot) {
        Map<String, GeoLocation> now = new LinkedHashMap<>();
        for (DataSnapshot child : snapshot.getChildren()) {
            GeoLocation location = locationOf(child.getValue());
            if (location != null && distanceKm(center, location) <= radiusKm) now.put(child.getKey(), location);
        }
        Map<String, GeoLocation> entered = new LinkedHashMap<>(), moved = new LinkedHashMap<>();
        List<String> exited = new ArrayList<>();
        List<GeoQueryEventListener> targets;
        boolean firstValue;
        synchronized (this) {
            if (source != databaseListener) return;
            for (Map.Entry<String, GeoLocation> e : now.entrySet()) {
                GeoLocation before = inside.get(e.getKey());
                if (before == null) entered.put(e.getKey(), e.getValue());
                else if (before.latitude != e.getValue().latitude || before.longitude != e.getValue().longitude)
                    moved.put(e.getKey(), e.getValue());
            }
            for (String key : inside.keySet()) if (!now.containsKey(key)) exited.add(key);
            inside.clear();
            inside.putAll(now);
            firstValue = !ready;
            ready = true;
            targets = current();
        }
        for (GeoQueryEventListener l : targets) {
            for (Map.Entry<String, GeoLocation> e : entered.entrySet())
                if (isListening(l)) l.onKeyEntered(e.getKey(), e.getValue());
            for (Map.Entry<String, GeoLocation> e : moved.entrySet())
                if (isListening(l)) l.onKeyMoved(e.getKey(), e.getValue());
            for (String key : exited)
                if (isListening(l)) l.onKeyExited(key);
            if (firstValue && isListening(l)) l.onGeoQueryReady();
        }
    }

    private synchronized List<GeoQueryEventListener> current() {
        return new ArrayList<>(listeners);
    }

    private synchronized boolean isListening(GeoQueryEventListener listener) {
        return listeners.contains(listener);
    }

    /** The [lat, lng] list under "l", or null when the child is not a valid GeoFire entry. */
    private static GeoLocation locationOf(Object value) {
        if (!(value instanceof Map)) return null;
        Object l = ((Map<?, ?>) value).get("l");
        if (!(l instanceof List) || ((List<?>) l).size() != 2) return null;
        Object lat = ((List<?>) l).get(0), lng = ((List<?>) l).get(1);
        if (!(lat instanceof Number) || !(lng instanceof Number)) return null;
        try {
            return new GeoLocation(((Number) lat).doubleValue(), ((Number) lng).doubleValue());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Haversine great-circle distance. */
    private static double distanceKm(GeoLocation a, GeoLocation b) {
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.latitude))
                * Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
