// Stand-in for RxGps (not served by any registry here): GPS fixes from Android's LocationManager
// as an RxJava 2 Observable.
package com.github.florent37.rxgps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import io.reactivex.Observable;

public class RxGps {

    private final Context context;

    public RxGps(Context context) {
        this.context = context;
    }

    public Observable<Location> locationHight() {
        return Observable.create(emitter -> {
            // This stub only checks the location permissions and reads the GPS provider of
            // LocationManager, so it never raises PlayServicesNotAvailableException, unlike RxGps,
            // which uses Play services location.
            if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    && !hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                emitter.onError(new PermissionException("Location permission not granted"));
                return;
            }
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager == null) {
                emitter.onError(new IllegalStateException("No LocationManager"));
                return;
            }
            LocationListener listener = emitter::onNext;
            // The caller subscribes on a worker thread, so updates are delivered on the main Looper.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper());
            emitter.setCancellable(() -> manager.removeUpdates(listener));
        });
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static class PermissionException extends Exception {
        public PermissionException(String message) {
            super(message);
        }
    }

    public static class PlayServicesNotAvailableException extends Exception {
        public PlayServicesNotAvailableException(String message) {
            super(message);
        }
    }
}
