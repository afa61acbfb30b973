// Stand-in for SmartLocation (not served by any registry here): hands LocationManager's GPS and
// network fixes on to a listener; registrations are kept per context so a later with() can stop them.
package io.nlopez.smartlocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmartLocation {

    private static final String TAG = "SmartLocation";
    private static final Map<Context, List<LocationListener>> REGISTRATIONS = new HashMap<>(); // held until stop()

    private final Context context;

    private SmartLocation(Context context) {
        this.context = context;
    }

    public static SmartLocation with(Context context) {
        return new SmartLocation(context);
    }

    public LocationControl location() {
        return new LocationControl();
    }

    public class LocationControl {

        public void start(OnLocationUpdatedListener updatedListener) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager == null) {
                Log.w(TAG, "No LocationManager");
                return;
            }
            LocationListener listener = updatedListener::onLocationUpdated;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                try {
                    manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
                } catch (IllegalArgumentException | SecurityException e) {
                    Log.w(TAG, "Cannot listen to " + provider, e);
                }
            }
            synchronized (REGISTRATIONS) {
                List<LocationListener> list = REGISTRATIONS.get(context);
                if (list == null) {
                    list = new ArrayList<>();
                    REGISTRATIONS.put(context, list);
                }
                list.add(listener);
            }
        }

        public void stop() {
            List<LocationListener> list;
            synchronized (REGISTRATIONS) {
                list = REGISTRATIONS.remove(context);
            }
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (list == null || manager == null) {
                return;
            }
            for (LocationListener listener : list) {
                manager.removeUpdates(listener);
            }
        }
    }
}
