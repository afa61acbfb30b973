/*
 * Shows an osmdroid map centred on a start point taken from the launching Intent, with a start
 * marker. When a network is available it also adds a destination marker and a route line.
 * RouteAsyncTask fetches the route off the main thread, holds the activity only weakly, and adds
 * the resulting Polyline to the shared map field when it finishes. isOnline gates both the route
 * request and the start/stop button, and createSnackBar reports the offline case. The button only
 * flips navigatingFlag and its label between Start and Stop.
 */
package com.elletec.safariwiz.activityViews;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import com.elletec.safariwiz.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.osmdroid.bonuspack.routing.MapQuestRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;

public class NavigationMapActivity extends AppCompatActivity {

    /**
     * Intent extra keys for the four coordinates; SearchActivity declares the same four strings.
     */
    public static final String USER_LOCATION_LAT = "com.elletec.safariwiz.activityViews.USER_LOCATION_LAT";
    public static final String SEARCHED_LOCATION_LAT = "com.elletec.safariwiz.activityViews.SEARCHED_LOCATION_LAT";
    public static final String USER_LOCATION_LNG = "com.elletec.safariwiz.activityViews.USER_LOCATION_LNG";
    public static final String SEARCHED_LOCATION_LNG = "com.elletec.safariwiz.activityViews.SEARCHED_LOCATION_LNG";

    private MapView map;
    /**
     * True while the button reads "Stop"; onCreate resets it to false.
     */
    private boolean navigatingFlag;
    private AppCompatButton startStopBtn;
    private CoordinatorLayout coordinatorLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation_map);

        coordinatorLayout = findViewById(R.id.navigator_map_container);

        navigatingFlag = false;

        // reading the locations passed by the launching activity
        Double searchedLocationLat = null,
                searchedLocationLng = null,
                userLocationLat = null,
                userLocationLng = null;

        Intent intent = getIntent();
        if (intent != null) {
            // getDoubleExtra returns 0 when a key is absent, so a missing coordinate arrives as
            // 0.0 rather than null. These boxed values stay null only when getIntent returns null.
            searchedLocationLat = intent.getDoubleExtra(SEARCHED_LOCATION_LAT, 0);
            searchedLocationLng = intent.getDoubleExtra(SEARCHED_LOCATION_LNG, 0);
            userLocationLat = intent.getDoubleExtra(USER_LOCATION_LAT, 0);
            userLocationLng = intent.getDoubleExtra(USER_LOCATION_LNG, 0);
        }

        // finding and initializing map view
        map = findViewById(R.id.navigation_map_view);

        // MAPNIK is osmdroid's standard OpenStreetMap tile source. DPI scaling keeps tiles legible
        // on dense screens, and turning off vertical repetition stops the world repeating above
        // and below itself.
        map.setTileSource(TileSourceFactory.MAPNIK);
        map.setMultiTouchControls(true);
        map.setTilesScaledToDpi(true);
        map.setVerticalMapRepetitionEnabled(false);
        // The zoom buttons are hidden, so pinch zoom from multi-touch controls is the only zoom
        // input.
        map.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);

        // Lets a two-finger twist rotate the map.
        RotationGestureOverlay rotationGestureOverlay = new RotationGestureOverlay(map);
        rotationGestureOverlay.setEnabled(true);
        map.getOverlays().add(rotationGestureOverlay);

        if (
                searchedLocationLat != null && searchedLocationLng != null
                && userLocationLat != null && userLocationLng != null
        ) {
            // initial zoom and center points
            map.getController().setZoom(17.5);
            map.getController().animateTo(new GeoPoint(userLocationLat, userLocationLng));

            // user marker here
            Marker userStartMarker = new Marker(map);
            userStartMarker.setPosition(new GeoPoint(userLocationLat, userLocationLng));
            userStartMarker.setTitle("Your location");
            userStartMarker.setIcon(getResources().getDrawable(R.drawable.user_navigation_marker_icon));
            // Puts the bottom centre of the icon on the coordinate, so the tip of the pin marks
            // the exact spot.
            userStartMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);

            map.getOverlays().add(userStartMarker);
            // Forces a redraw so the newly added overlay appears at once.
            map.invalidate();

            // The destination marker and route need the network. When offline, only the user
            // marker is shown and a snackbar explains why.
            if (isOnline()) {
                // target marker here
                Marker userEndMarker = new Marker(map);
                userEndMarker.setPosition(new GeoPoint(searchedLocationLat, searchedLocationLng));
                userEndMarker.setTitle("Your destination");
                userEndMarker.setIcon(getResources().getDrawable(R.drawable.searched_place_marker));
                userEndMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);

                map.getOverlays().add(userEndMarker);
                map.invalidate();

                // Returns at once; the route line appears later, when RouteAsyncTask.onPostExecute
                // adds it.
                getRoute(new GeoPoint(userLocationLat, userLocationLng), new GeoPoint(searchedLocationLat, searchedLocationLng));
            } else {
                createSnackBar("You are offline",
                        Snackbar.LENGTH_SHORT,
                        ColorStateList.valueOf(Color.WHITE)
                );
            }
        }

        startStopBtn = (AppCompatButton) findViewById(R.id.navigation_start_stop_btn);
        startStopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked on every tap; when offline, the flag and label stay
                // unchanged.
                if (isOnline()) {
                    if (navigatingFlag) {
                        // stop navigating
                        startStopBtn.setText("Start");
                        navigatingFlag = !navigatingFlag;
                    } else {
                        // start navigating
                        startStopBtn.setText("Stop");
                        navigatingFlag = !navigatingFlag;
                    }
                } else {
                    createSnackBar("You are offline",
                            Snackbar.LENGTH_SHORT,
                            ColorStateList.valueOf(Color.WHITE));
                }
            }
        });
    }

    /**
     * Builds a MapQuest road manager and passes start and end as the two varargs, which
     * doInBackground reads by position: index 0 is the start and index 1 is the end.
     */
    private void getRoute(GeoPoint start, GeoPoint end) {

        RoadManager roadManager = new MapQuestRoadManager("YOUR_MAPQUEST_API_KEY");

        new RouteAsyncTask(this, roadManager).execute(start, end);
    }

    // using secondary thread for routing
    private static class RouteAsyncTask extends AsyncTask<Object, Void, Polyline> {
        private RoadManager roadManager;
        private WeakReference<NavigationMapActivity> activityWeakReference;

        RouteAsyncTask(NavigationMapActivity context, RoadManager _roadManager) {
            this.roadManager = _roadManager;
            this.activityWeakReference = new WeakReference<>(context);
        }

        @Override
        protected Polyline doInBackground(Object... objects) {
            ArrayList<GeoPoint> wayPoints = new ArrayList<GeoPoint>();
            wayPoints.add((GeoPoint) objects[0]);
            wayPoints.add((GeoPoint) objects[1]);
            // getRoad is a blocking network request, which is why it runs on the background
            // thread. buildRoadOverlay turns the resulting Road into a drawable Polyline.
            Road road = roadManager.getRoad(wayPoints);
            return RoadManager.buildRoadOverlay(road);
        }

        @Override
        protected void onPostExecute(Polyline polyline) {
            super.onPostExecute(polyline);
            NavigationMapActivity activity = activityWeakReference.get();

            // Skips drawing if the activity has been collected or is closing, so a finished
            // screen's map is never touched.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // Added after the markers, so osmdroid, which draws overlays in list order, paints the
            // line on top of them.
            activity.map.getOverlays().add(polyline);
            activity.map.invalidate();
        }
    }

    //check phone connectivity status
    private boolean isOnline() {
        // A connecting network counts as online, so a route request can start before the link is
        // fully up. A missing service or no active network returns false.
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        // for getting the network(wifi or data) status
        if (connMgr != null) {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

            return networkInfo != null && networkInfo.isConnectedOrConnecting();
        }

        return false;
    }

    // a SNACKBAR for displaying responses management
    private void createSnackBar(String message, int length, ColorStateList color) {
        // The snackbar is anchored to the coordinator layout; the colour applies to the message
        // text only.
        final Snackbar snackbar = Snackbar.make(coordinatorLayout, message, length);
        snackbar.setTextColor(color);

        snackbar.show();
    }

}
