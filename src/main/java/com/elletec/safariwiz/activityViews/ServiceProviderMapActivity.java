/*
 * Runs the service provider's side of the help exchange. GPS fixes move a marker on an osmdroid
 * map and are published with GeoFire, while a listener watches this provider's DriverSearch node
 * for a driver's uid. A new uid leads to a one-time read of that driver's DriverRequest position,
 * a start of HelpRequestsService, a driver marker and an accept button that is withdrawn after the
 * response window. Accepting sets isWorking, which changes where later fixes are written and stops
 * new requests from being shown. Location updates run only between onResume and onPause, and only
 * after onCreate has found a signed-in user.
 */
package com.elletec.safariwiz.activityViews;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.elletec.safariwiz.R;
import com.elletec.safariwiz.models.ServiceProviderDetails;
import com.elletec.safariwiz.services.HelpRequestsService;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.github.florent37.rxgps.RxGps;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.mapbox.android.core.permissions.PermissionsManager;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * The service provider's map. While it is up, the provider's position is kept under
 * ServiceProviderAvailable/<service> for the drivers' help searches. A driver's uid written under
 * Users/ServiceProviders/<uid>/DriverSearch/DriverInNeedID is a help request; accepting it moves
 * the provider under ServiceProvidersWorking, which the driver's map follows.
 */
public class ServiceProviderMapActivity extends AppCompatActivity {

    private static final String TAG = "SafariWiz";
    /**
     * HelpRequestsService gives the provider this long to respond.
     */
    private static final long RESPONSE_WINDOW_MILLIS = 5000;

    private MapView mMapView;
    private Marker userLocationMarker, driverMarker;
    private TextView statusText;
    private Button acceptBtn;
    /**
     * Built while the activity is created on the main thread, so its posts run there. It carries
     * the response-window timeout, and onDestroy drops everything still pending.
     */
    private final Handler mHandler = new Handler();
    /**
     * The GPS subscription, made anew on each onResume and disposed in onPause.
     */
    private Disposable locationUpdates;

    private String userId;
    /**
     * Null until the one-time profile read returns. While it is null, fixes are not published to
     * the available list and leaveAvailableList does nothing.
     */
    private String userService;
    /**
     * Set to true only by acceptHelpRequest and never reset here. Once it is true, new
     * DriverInNeedID values are ignored and fixes go to ServiceProvidersWorking.
     */
    private boolean isWorking = false;
    private DatabaseReference providerReference, driverSearchReference;
    private ValueEventListener driverSearchListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before setContentView so the map view inflated from the layout picks up
        // osmdroid's stored settings.
        Configuration.getInstance().load(this, PreferenceManager.getDefaultSharedPreferences(this));
        setContentView(R.layout.activity_service_provider_map);

        setSupportActionBar((Toolbar) findViewById(R.id.provider_map_appbar));
        mMapView = findViewById(R.id.provider_map_view);
        mMapView.setTileSource(TileSourceFactory.MAPNIK);
        mMapView.setMultiTouchControls(true);
        mMapView.getController().setZoom(17.5d);
        statusText = findViewById(R.id.provider_map_status);
        acceptBtn = findViewById(R.id.provider_accept_btn);
        acceptBtn.setOnClickListener(v -> acceptHelpRequest());
        findViewById(R.id.provider_account_btn).setOnClickListener(v -> startActivity(new Intent(this, AccountActivity.class)));

        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // With no signed-in user, the login screen replaces the whole task and onCreate returns
        // early. userId then stays null, no listeners are attached and onResume starts no location
        // updates.
        if (currentUser == null) {
            Intent loginIntent = new Intent(this, UserLogin.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(loginIntent);
            finish();
            return;
        }
        userId = currentUser.getUid();

        if (!PermissionsManager.areLocationPermissionsGranted(this))
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);

        providerReference = FirebaseDatabase.getInstance().getReference("Users").child("ServiceProviders").child(userId);
        providerReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                ServiceProviderDetails details = dataSnapshot.getValue(ServiceProviderDetails.class);
                // The first GPS fix may come before or after this read. If a marker already
                // exists, the position is published now instead of waiting for the next fix.
                if (details != null) {
                    userService = details.getUserService();
                    if (userLocationMarker != null)
                        updateProviderLocation();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e(TAG, databaseError.getMessage());
            }
        });

        // A driver's help search writes the driver's uid here.
        driverSearchReference = providerReference.child("DriverSearch").child("DriverInNeedID");
        // addValueEventListener returns the listener, which is kept so onDestroy can detach it.
        // The listener fires with the current value on attach, so a request already waiting is
        // shown at once. A null value, such as the one left after clearDriverSearch, does nothing.
        driverSearchListener = driverSearchReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Object driverId = dataSnapshot.getValue();
                if (driverId != null && !isWorking)
                    showHelpRequest(driverId.toString());
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e(TAG, databaseError.getMessage());
            }
        });
    }

    /**
     * Reads the driver's meeting point, notifies through HelpRequestsService and offers the
     * request for the response window.
     */
    private void showHelpRequest(String driverId) {
        FirebaseDatabase.getInstance().getReference("DriverRequest").child(driverId).child("l").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A driver without a DriverRequest entry gets no notification, marker or accept
                // button.
                if (!dataSnapshot.exists())
                    return;
                // GeoFire stores a position under l as a two-element list, latitude first. The
                // values become strings for the intent extras and are parsed back to doubles for
                // the marker.
                List<Object> latLng = (List<Object>) dataSnapshot.getValue();
                String lat = latLng.get(0).toString();
                String lng = latLng.get(1).toString();

                Intent helpRequestIntent = new Intent(ServiceProviderMapActivity.this, HelpRequestsService.class);
                helpRequestIntent.putExtra("HelpRequestsLatExtra", lat);
                helpRequestIntent.putExtra("HelpRequestsLngExtra", lng);
                startService(helpRequestIntent);

                // Only one driver marker is kept, so a newer request replaces the old one on the
                // map.
                if (driverMarker != null)
                    mMapView.getOverlays().remove(driverMarker);
                driverMarker = new Marker(mMapView);
                driverMarker.setPosition(new GeoPoint(Double.parseDouble(lat), Double.parseDouble(lng)));
                driverMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                driverMarker.setTitle("Driver in need");
                driverMarker.setIcon(getResources().getDrawable(R.drawable.ic_help_point));
                mMapView.getOverlays().add(driverMarker);
                mMapView.getController().animateTo(driverMarker.getPosition());
                mMapView.invalidate();

                statusText.setText("A driver needs help");
                acceptBtn.setVisibility(View.VISIBLE);
                // When the response window ends unaccepted, the offer is withdrawn and the request
                // node is deleted. If the provider accepted first, isWorking makes this a no-op.
                mHandler.postDelayed(() -> {
                    if (!isWorking) {
                        acceptBtn.setVisibility(View.GONE);
                        statusText.setText("Waiting for help requests");
                        clearDriverSearch();
                    }
                }, RESPONSE_WINDOW_MILLIS);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e(TAG, databaseError.getMessage());
            }
        });
    }

    private void acceptHelpRequest() {
        // isWorking is set first so that updateProviderLocation writes to ServiceProvidersWorking,
        // where the driver's follow-up check looks for this uid, and so that the pending timeout
        // leaves things alone.
        isWorking = true;
        acceptBtn.setVisibility(View.GONE);
        statusText.setText("Help request accepted");
        clearDriverSearch();
        leaveAvailableList();
        updateProviderLocation();
    }

    /** Removes the answered or lapsed request, so a later one from the same driver is a change. */
    private void clearDriverSearch() {
        // Deleting the whole DriverSearch node sets DriverInNeedID to null, which the listener
        // ignores.
        providerReference.child("DriverSearch").removeValue((error, ref) -> Log.i(TAG, "Help request cleared"));
    }

    private void leaveAvailableList() {
        // Skipped when the profile read hasn't returned yet, because the service name picks the
        // branch to remove from.
        if (userService != null)
            FirebaseDatabase.getInstance().getReference("ServiceProviderAvailable").child(userService).child(userId)
                    .removeValue((error, ref) -> Log.i(TAG, "Service provider no longer available"));
    }

    /**
     * Keeps the provider's position under ServiceProvidersWorking while helping, else under the
     * available providers of their service.
     */
    private void updateProviderLocation() {
        // Nothing is published until the first GPS fix has created the marker.
        if (userLocationMarker == null)
            return;
        DatabaseReference reference;
        if (isWorking)
            reference = FirebaseDatabase.getInstance().getReference("ServiceProvidersWorking");
        else if (userService != null)
            reference = FirebaseDatabase.getInstance().getReference("ServiceProviderAvailable").child(userService);
        else
            return;
        GeoPoint position = userLocationMarker.getPosition();
        // GeoFire writes a geohash and the lat/lng list under the uid key. The callback logs the
        // same message whether or not an error came back.
        new GeoFire(reference).setLocation(userId, new GeoLocation(position.getLatitude(), position.getLongitude()),
                (key, error) -> Log.i(TAG, "Service provider location updated"));
    }

    private void onLocation(Location location) {
        GeoPoint position = new GeoPoint(location.getLatitude(), location.getLongitude());
        // The first fix creates the marker and centres the map once. Later fixes only move the
        // marker, so the map no longer follows.
        if (userLocationMarker == null) {
            userLocationMarker = new Marker(mMapView);
            userLocationMarker.setTitle("You are here");
            userLocationMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            userLocationMarker.setIcon(getResources().getDrawable(R.drawable.user_location_marker));
            mMapView.getOverlays().add(userLocationMarker);
            mMapView.getController().animateTo(position);
        }
        userLocationMarker.setPosition(position);
        mMapView.invalidate();
        // Every fix is written to the database, so the stored position is as fresh as the GPS
        // stream.
        updateProviderLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
        // No subscription is made without userId, that is, when onCreate sent the user to login.
        // Fixes are requested on a new thread and delivered on the main thread, where onLocation
        // touches views.
        if (userId != null)
            locationUpdates = new RxGps(this).locationHight()
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onLocation, throwable -> Log.e(TAG, "Location updates failed", throwable));
    }

    @Override
    protected void onPause() {
        // Disposing stops GPS while the activity is paused. The last published position stays in
        // the database until the next fix.
        if (locationUpdates != null)
            locationUpdates.dispose();
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pending timeouts are dropped so none of them touches the database or views after the
        // activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        if (driverSearchListener != null)
            driverSearchReference.removeEventListener(driverSearchListener);
        // The provider leaves the available list when the map goes.
        if (!isWorking)
            leaveAvailableList();
        super.onDestroy();
    }
}
