/*
 * Runs the driver's map. Users with no stored type go to UserLogin and service providers go to
 * ServiceProviderMapActivity. Drivers get an osmdroid map whose user marker moves on the RxGps
 * readings that userLocationFilter and its Kalman filter accept, and searches, navigation, alerts
 * and help requests all start from that marker. A road alert must pass alertsCreationOn,
 * similarAlertMarkerFound and registerAlert before its record and GeoFire entry are written, and
 * getSentAlerts redraws all stored alerts on each change. Help requests write a pickup point and
 * start provider searches, and getServiceProviderLocation follows the chosen provider. onPause
 * saves map state that initMap reads back.
 */
package com.elletec.safariwiz.activityViews;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.github.florent37.rxgps.RxGps;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.mapbox.android.core.permissions.PermissionsListener;
import com.mapbox.android.core.permissions.PermissionsManager;
import com.elletec.safariwiz.R;
import com.elletec.safariwiz.models.Advertisements;
import com.elletec.safariwiz.models.Alerts;
import com.elletec.safariwiz.models.KalmanLatLng;
import com.elletec.safariwiz.models.SafariWizConstants;
import com.elletec.safariwiz.models.SentAlerts;
import com.elletec.safariwiz.models.UserDetails;
import com.elletec.safariwiz.services.AlertsService;
import com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton;
import com.nightonke.boommenu.BoomMenuButton;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import timber.log.Timber;

/**
 * Implements PermissionsListener for the location-permission prompt, View.OnClickListener for the
 * two floating buttons, and MapEventsReceiver so the events overlay that initMap adds passes taps
 * and long presses here. SafariWizConstants supplies the preference keys and
 * NO_ACTIVE_APPOINTMENT.
 */
public class DriverMapActivity extends AppCompatActivity implements PermissionsListener, View.OnClickListener, SafariWizConstants, MapEventsReceiver {

    //Other class constants
    private static final String TAG = "SafariWiz";
    /**
     * The two limits the speed-limit display switches between; toggleSpeedLimit holds whichever
     * one is current.
     */
    static final int CHANGE_SPEEDLIMIT_TO_60 = 60;
    static final int CHANGE_SPEEDLIMIT_TO_80 = 80;
    /**
     * Used twice: as the Bundle key under which onSaveInstanceState stores the shown limit, and as
     * the text onCreate restores when a saved state lacks that key.
     */
    private static final String DEFAULT_SPEED_LIMIT = "80";

    //Driver Map features
    private TextView speedLimitText;
    /**
     * Its visibility is changed only through runOnUiThread from loadBlackSpotIcon's worker thread,
     * because views may be touched only on the UI thread.
     */
    private ImageView blackSpotIcon;
    int toggleSpeedLimit = CHANGE_SPEEDLIMIT_TO_80;
    /**
     * Built once in onCreate and reused. The drawer's customer-support item shows it, and onPause
     * dismisses it if it is still showing so it is not left attached to a paused window.
     */
    Dialog customerSupportDialog;

    /**
     * Per-run tallies that start at zero on each create. user_requests grows in
     * getServiceProviderLocation; user_alerts grows by one and user_points by five in
     * registerAlert's GeoFire callback. onDestroy passes this activity to DriverTotalsUpdater.
     */
    int user_requests = 0;
    int user_alerts = 0;
    int user_points = 0;

    //Alert features
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Null-checked in onCreate before the toggle is attached. Each drawer item handler calls
     * closeDrawers on it before starting its action.
     */
    private DrawerLayout drawerLayout;
    /**
     * Loaded from R.array.alert_types in onCreate. Index i labels the alert button whose icon is
     * alert_imgs[i].
     */
    String[] alert_txts;
    /**
     * Icons in the order the alerts menu listener maps button indices to types: 0 traffic, 1
     * badWeather, 2 demonstrations, 3 accident, 4 carelessDriving, 5 potholes, 6 brokenVehicle, 7
     * roadWorks. The menu loop reads this array by piece index, so the layout's piece count must
     * not exceed its eight entries.
     */
    int[] alert_imgs = {R.drawable.traffic_icon, R.drawable.bad_weather_icon, R.drawable.demonstrations_icon, R.drawable.accident_icon, R.drawable.careless_driving_icon, R.drawable.potholes_icon, R.drawable.broken_vehicle_icon, R.drawable.road_works_icon};
    /**
     * The SentRoadAlerts root. Its child SentAlerts holds the alert records and SentAlertsLocation
     * holds their GeoFire index, both keyed by the same push id.
     */
    private DatabaseReference alertReference;

    //Request Help features
    int[] request_help_imgs = {R.drawable.police_icon, R.drawable.garage_services_icon, R.drawable.autospare_services_icon, R.drawable.fuel_services_icon, R.drawable.towtruck_services_icon, R.drawable.ambulance_services_icon, R.drawable.restaurant_services_icon, R.drawable.hotel_services_icon, R.drawable.taxi_services_icon};
    /**
     * Labels from R.array.services, paired by index with request_help_imgs. The same index picks
     * the service type in requestServiceProviderHelp (0 police through 8 taxiServices), so the
     * layout's piece count must stay within the nine entries of both arrays.
     */
    String[] request_help_texts;
    private Dialog assignedDriverDetails;

    //MapView features
    MapView mMapView = null;
    /**
     * Used in initMap only to read a last known position and is then disabled. onPause still
     * stores its isMyLocationEnabled state.
     */
    private MyLocationNewOverlay userLocationOverlay;
    /**
     * Created in onCreate only when location permission is missing. onRequestPermissionsResult
     * forwards the system's answer to it.
     */
    private PermissionsManager permissionsManager;
    /**
     * userLocationMarker follows accepted GPS readings and is the origin for searches, navigation,
     * alerts and help requests. destMarker is the one destination placed by a long press.
     */
    private Marker userLocationMarker = null, destMarker = null, assignedDriverMarker;
    /**
     * helpRequestMarker is the driver's meeting point and is replaced on each help request.
     * helpMarker shows the followed provider and is replaced on each of that provider's location
     * changes.
     */
    Marker helpRequestMarker = null, helpMarker = null;
    /**
     * Bound to the main looper in onCreate. The advert thread posts NextAdvertRunnable through it
     * so each advert change runs on the UI thread.
     */
    private Handler mHandler;
    /**
     * Last accepted position. initMap seeds it from osmdroid's last reading or the system's last
     * GPS reading, and updateUserLocation replaces it with each Kalman-filtered location.
     */
    private Location userLocation = null;
    /**
     * True until the first accepted reading, which alone animates the camera to the user. Later
     * readings move only the marker.
     */
    private boolean firstLocation = true;
    /**
     * Zero means no GPS reading has arrived yet. The first RxGps reading sets it, and
     * userLocationFilter measures the Kalman time stamps from it.
     */
    private long runStartTimeInMillis;
    /**
     * Smooths readings in userLocationFilter. It is replaced by a fresh filter after more than
     * three rejected readings in a row.
     */
    private KalmanLatLng kalmanFilter;
    /**
     * Speed in metres per second reported by the last accepted raw reading. When it is zero, 3.0
     * is passed to the filter instead.
     */
    private float currentSpeed = 0f;
    /**
     * Set to true at the start of each search by findHelp and findImportantHelp, whose listeners
     * are given this activity.
     */
    boolean driverNeedsHelpBool = false;
    /**
     * Search radius for the provider GeoFire queries. GeoFire reads it in kilometres, so providers
     * within 1 km of the user's marker are found.
     */
    int radius = 1;
    Boolean serviceProviderAvailable = false;
    /**
     * Key of the provider picked for the current request. requestServiceProviderHelp sets it to
     * null before searching, and getServiceProviderLocation uses it as the child key under
     * ServiceProvidersWorking, so it must be set before that call.
     */
    String serviceProviderIDKey;
    Timer requestHelpTimer;
    /** getServiceProviderLocation's node and listener, removed before the next one and at destroy. */
    private DatabaseReference serviceProviderLocation;
    /**
     * Non-null once getServiceProviderLocation has attached a listener.
     * stopFollowingServiceProvider tests it before removing.
     */
    private ValueEventListener serviceProviderLocationListener;
    /** The GPS fixes that move the user marker, disposed at destroy. */
    private Disposable locationUpdates;

    //Location Firebase features
    FirebaseAuth mAuth;
    /**
     * onResume replaces both with new Timer objects and onStop cancels them, because a cancelled
     * Timer throws IllegalStateException if it is scheduled again.
     */
    private Timer showSpeedLimit = null, showBlackSpot = null;

    /**
     * Groups all stored-alert markers so getSentAlerts can clear and refill them together without
     * touching the user, destination or help markers.
     */
    private FolderOverlay alertMarkersFolderOverlay;
    /**
     * Child names under SentRoadAlerts for the alert records and their GeoFire index. The same
     * push id is the key in both.
     */
    private String alertReferenceData = "SentAlerts";
    private String alertReferenceDataLocation = "SentAlertsLocation";
    /**
     * Set to true by registerAlert's query when a nearby stored alert has the same type.
     * onGeoQueryReady only logs it.
     */
    private boolean similarAlertFound;
    /** getSentAlerts' listener, removed in onDestroy so it stops drawing on a closed map. */
    private ValueEventListener sentAlertsListener;

    //Preferences
    private SharedPreferences prefs;
    /**
     * True when the stored user type is ServiceProviders. Such users are sent on to
     * ServiceProviderMapActivity.
     */
    private boolean isServiceProvider;

    //Included View
    CoordinatorLayout mapContentView;
    View navigationViewheader;
    CircleImageView user_profile_pic;

    //Adverts
    private int mCounter = 0;
    /**
     * Loop flag for the advert thread. startAdvertThread sets it and stopAdvertThread clears it on
     * the UI thread, and the worker checks it once per 5 s cycle.
     */
    private boolean isAdvertVisible;
    /**
     * The advert views that fetchAdverts fills on the UI thread.
     */
    private ImageView advertImg;
    private TextView advertName;
    private Button advertBtn;
    private TextView advertMsg;
    /**
     * Filled once in onCreate with one entry per drawable in advertImages. fetchAdverts cycles
     * through it by mCounter.
     */
    private List<Advertisements> advertisementsList = new ArrayList<>();


    /**
     * onCreate registers it for connectivity changes and onDestroy unregisters it. It tells the
     * user through a Snackbar whether the device is online.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // mapContentView is null until onCreate has found the content layout, so no
                // Snackbar is made before then.
                if (mapContentView != null && isOnline())
                    createSnackBar("You are online", Snackbar.LENGTH_SHORT, ColorStateList.valueOf(Color.GREEN));
                else if (mapContentView != null)
                    createSnackBar("You are offline", Snackbar.LENGTH_LONG, ColorStateList.valueOf(Color.WHITE));
                // Redraws the map after each connectivity change.
                mMapView.invalidate();
            } catch (NullPointerException e) {
                // Logs instead of crashing when a view used above is not yet set.
                Timber.tag(TAG).e(e);
            }
        }
    };
    /**
     * The alerts this driver placed in this run, each with a type and a location.
     * similarAlertMarkerFound compares new alerts against it. It lives only in memory, so it
     * starts empty on each create.
     */
    private List<Alerts> alertsList = new ArrayList<>();

    /**
     * Order matters in onCreate. The user-type check runs first. updateStoragePreferences loads
     * osmdroid's configuration before setContentView inflates the MapView. initMap runs only after
     * mMapView, prefs, kalmanFilter and alertReference are set, since it reads all of them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate called");

        prefs = getSharedPreferences(SAFARIWIZ_PREFS, MODE_PRIVATE);

        // A null type means nobody is logged in. The logout handler writes null here.
        String user_type_key = prefs.getString(SAFARIWIZ_USER_TYPE, null);

        isServiceProvider = user_type_key != null && user_type_key.equals("ServiceProviders");

        // finish() does not return from onCreate, so the rest of this method still runs for a user
        // sent to login or to the provider map. The activity is destroyed afterwards.
        if (user_type_key == null) {
            Intent driverIntent = new Intent(this, UserLogin.class);
            driverIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(driverIntent);
            finish();
        }

        if (isServiceProvider) {
            Log.i(TAG, "You are logged in as a service provider");
            // NEW_TASK with CLEAR_TASK removes this activity's task, so Back does not return to
            // the driver map.
            Intent driverIntent = new Intent(this, ServiceProviderMapActivity.class);
            driverIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(driverIntent);
            finish();
        } else {
            Log.i(TAG, "You are logged in as a driver");
            // Only a logged-in driver starts AlertsService. A null type has already been sent to
            // login above.
            if (user_type_key != null)
                startService(new Intent(this, AlertsService.class));
        }

        // Registered before the layout exists, which is why the receiver checks mapContentView.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        /*Map features: getting storage info*/
        updateStoragePreferences(this);

        /*Before creating the map view, check for location permissions*/
        if (!PermissionsManager.areLocationPermissionsGranted(this)) {
            // Asks the system for location permission. The answer comes back through
            // onRequestPermissionsResult.
            permissionsManager = new PermissionsManager(this);
            permissionsManager.requestLocationPermissions(this);
        }

        LocationManager locationManager = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));
        if (locationManager != null) {
            // When neither GPS nor network location is on, a dialog offers the location settings
            // screen. Otherwise only a log line is written.
            if (!locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                enableGPS();
            else
                Timber.tag(TAG).i("GPS is available");
        }

        /*Mapview setup*/
        setContentView(R.layout.activity_driver_map);
        // Main-looper handler that the advert thread uses to run each advert change on the UI
        // thread.
        mHandler = new Handler(getApplicationContext().getMainLooper());
        mMapView = (MapView) findViewById(R.id.map_view);

        /*Setting up List of advertisments*/
        String[] companyTitles = getResources().getStringArray(R.array.advert_titles);
        String[] companyMessages = getResources().getStringArray(R.array.advert_titles);
        // totalAdverts comes from this array of sixteen images, so both string arrays must hold at
        // least sixteen items or the loop below throws ArrayIndexOutOfBoundsException.
        int[] advertImages = {R.drawable.ad1, R.drawable.ad2, R.drawable.ad3, R.drawable.ad4, R.drawable.ad5, R.drawable.ad6, R.drawable.ad7, R.drawable.ad8, R.drawable.ad9, R.drawable.ad10, R.drawable.ad11, R.drawable.ad12, R.drawable.ad13, R.drawable.ad14, R.drawable.ad15, R.drawable.ad16};
        int totalAdverts = advertImages.length;

        for (int i = 0; i < totalAdverts; i++)
            advertisementsList.add(new Advertisements(advertImages[i], companyTitles[i], companyMessages[i] + " advertisement", "https://social.example/app"));


        /*Other activities setup*/
        requestHelpTimer = new Timer();

        /*Customer support details dialog setup*/
        customerSupportDialog = new Dialog(this);
        customerSupportDialog.setContentView(R.layout.customer_support_layout);

        /*Assigned driver details setup*/
        assignedDriverDetails = new Dialog(this);
        assignedDriverDetails.setContentView(R.layout.assigned_driver_details_dialog_layout);

        /*Setting up a Kalman filter*/
        kalmanFilter = new KalmanLatLng(3.0f);

        /*Location fire base references*/
        mAuth = FirebaseAuth.getInstance();
        // Every alert read and write in this activity starts from this node.
        alertReference = FirebaseDatabase.getInstance().getReference("SentRoadAlerts");
        alert_txts = getResources().getStringArray(R.array.alert_types);
        // Each entry labels the matching request_help_imgs icon.
        request_help_texts = getResources().getStringArray(R.array.services);  //array of services

        // Needs mMapView, prefs and alertReference to be set already: it reads saved map state
        // from prefs and starts getSentAlerts on alertReference.
        initMap();

        /*Setting up toolbar and menu*/
        Toolbar toolbar = (Toolbar) findViewById(R.id.driver_map_appbar);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.map_view_drawer);

        // Links the drawer to the app bar's home button. onOptionsItemSelected and
        // onConfigurationChanged pass events to it.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open, R.string.close);

        if (drawerLayout != null) {
            drawerLayout.addDrawerListener(drawerToggle);
            // Sets the toggle icon to match the drawer's current open or closed state.
            drawerToggle.syncState();
            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        /*Code for selecting items from the navigation drawer*/
        NavigationView navigationView = (NavigationView) findViewById(R.id.map_navigation_view);
        navigationViewheader = navigationView.getHeaderView(0);


        /*Viewing user profile*/
        performOperationsOnSelectedDrawerItem(navigationView);

        /*Include view*/
        mapContentView = findViewById(R.id.content_layout);

        FloatingActionButton userLocation_fab, navigation_fab;
        BoomMenuButton alertsMenuButton, requestHelpMenuBtn;

        userLocation_fab = findViewById(R.id.map_user_location_fab);
        userLocation_fab.setScaleType(ImageView.ScaleType.CENTER);
        userLocation_fab.setOnClickListener(this);

        navigation_fab = findViewById(R.id.map_navigate_fab);
        navigation_fab.setScaleType(ImageView.ScaleType.CENTER);
        navigation_fab.setOnClickListener(this);

        alertsMenuButton = findViewById(R.id.map_alert_fab);
        // The number of buttons the layout gives the alert menu. Index i gets icon alert_imgs[i]
        // and label alert_txts[i], and the listener maps the clicked index to an alert type.
        int piece_max_no = alertsMenuButton.getPiecePlaceEnum().pieceNumber();
        for (int i = 0; i < piece_max_no; i++) {
            alertsMenuButton.addBuilder(new TextOutsideCircleButton.Builder().listener((buttonIndex) -> {
                // alertsCreationOn enforces a 30 s gap and stores the current time when it allows
                // an alert. An alert later dropped as a nearby duplicate therefore still starts a
                // new gap.
                if(alertsCreationOn()) {
                    // Alerts are placed at the user's marker, so none can be made before the
                    // marker exists.
                    if (userLocationMarker != null) {
                        switch (buttonIndex) {
                            case 0:
                                similarAlertMarkerFound("traffic");
                                break;
                            case 1:
                                similarAlertMarkerFound("badWeather");
                                break;
                            case 2:
                                similarAlertMarkerFound("demonstrations");
                                break;
                            case 3:
                                similarAlertMarkerFound("accident");
                                break;
                            case 4:
                                similarAlertMarkerFound("carelessDriving");
                                break;
                            case 5:
                                similarAlertMarkerFound("potholes");
                                break;
                            case 6:
                                similarAlertMarkerFound("brokenVehicle");
                                break;
                            case 7:
                                similarAlertMarkerFound("roadWorks");
                                break;
                            default:
                                Timber.tag(TAG).i("Unable to add marker");
                                break;
                        }
                    } else
                        Toast.makeText(DriverMapActivity.this, "Looking for your location...", Toast.LENGTH_SHORT).show();
                }
            }).normalImageRes(alert_imgs[i]).normalText(alert_txts[i]));
        }

        requestHelpMenuBtn = findViewById(R.id.map_request_help_fab);
        piece_max_no = requestHelpMenuBtn.getPiecePlaceEnum().pieceNumber();
        for (int i = 0; i < piece_max_no; i++) {
            // Each help button passes its index to requestServiceProviderHelp, which turns the
            // index into a service type.
            requestHelpMenuBtn.addBuilder(new TextOutsideCircleButton.Builder().listener((buttonIndex -> requestServiceProviderHelp(buttonIndex))).normalImageRes(request_help_imgs[i]).normalText(request_help_texts[i]));
        }

        /*Creating a Snackbar to show that the user is online or offline*/
        if (isOnline()) {
            // Needs mapContentView, set just above, as the Snackbar's parent.
            createSnackBar("You are online", Snackbar.LENGTH_SHORT, ColorStateList.valueOf(Color.GREEN));
        } else {
            createSnackBar("You are offline", Snackbar.LENGTH_LONG, ColorStateList.valueOf(Color.WHITE));
        }

        /*Speed limit codes*/
        speedLimitText = findViewById(R.id.speed_limit);
        blackSpotIcon = findViewById(R.id.black_spot_icon);

        if (savedInstanceState != null) {
            // Restores the limit shown before a recreate. If the saved state lacks the key, the
            // limit falls back to 80.
            speedLimitText.setText(savedInstanceState.getString(DEFAULT_SPEED_LIMIT, DEFAULT_SPEED_LIMIT));
        }

        /*Adverts setup*/
        View adverts_container = findViewById(R.id.adverts_container);
        ImageView close_adverts_img = findViewById(R.id.close_adverts);

        // Toggles the advert panel. The icon shows info while the panel is hidden and close while
        // it is visible.
        close_adverts_img.setOnClickListener((view) -> {
            if (adverts_container.getVisibility() == View.VISIBLE) {
                close_adverts_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_info));
                adverts_container.setVisibility(View.GONE);
            } else {
                close_adverts_img.setImageDrawable(getResources().getDrawable(R.drawable.ic_close_black));
                adverts_container.setVisibility(View.VISIBLE);
            }
        });

        advertImg = findViewById(R.id.advertImg);
        advertName = findViewById(R.id.advertName);
        advertMsg = findViewById(R.id.advertMsg);
        advertBtn = findViewById(R.id.advertBtn);
    }

    /*Configuring the map components*/
    private void initMap() {
        //Setting tiles
        mMapView.setTileSource(TileSourceFactory.MAPNIK);
        // Lets fingers zoom and pan. The built-in zoom buttons are hidden just below.
        mMapView.setMultiTouchControls(true);
        // Scales tiles by screen density so map text keeps its size on dense screens.
        mMapView.setTilesScaledToDpi(true);
        // Stops the map from repeating north and south when zoomed out.
        mMapView.setVerticalMapRepetitionEnabled(false);
        CustomZoomButtonsController customZoomButtonsController = mMapView.getZoomController();
        customZoomButtonsController.setVisibility(CustomZoomButtonsController.Visibility.NEVER);

        /*Placing an overlay on the map*/
        MapEventsOverlay mapEventsOverlay = new MapEventsOverlay(this);
        // Placed at index 0 so it is drawn first and handles touches after the overlays above it.
        // Single taps and long presses then reach singleTapConfirmedHelper and longPressHelper.
        mMapView.getOverlays().add(0, mapEventsOverlay);

        /*Placing a user location overlay*/
        userLocationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(this), mMapView);
        // The overlay is on only long enough to read a last position and is then disabled so its
        // icon is not drawn. userLocationMarker shows the position instead.
        userLocationOverlay.enableMyLocation();
        userLocation = userLocationOverlay.getLastFix();
        userLocationOverlay.disableMyLocation(); /*We don't want to show the map's userLocationOverlay!!!*/
        userLocationOverlay.disableFollowLocation();
        // osmdroid's provider holds no fix right after it starts, so the system's last known GPS
        // fix stands in for it when location may be read.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (userLocation == null && locationManager != null && PermissionsManager.areLocationPermissionsGranted(this))
            userLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);


        // The marker is null on first init, so this block builds it. Its position comes from a
        // live reading, else from the position onPause saved, else it is left unset.
        if (userLocationMarker == null) {
            userLocationMarker = new Marker(mMapView);
            userLocationMarker.setTitle("You are here");
            userLocationMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            userLocationMarker.setIcon(getResources().getDrawable(R.drawable.user_location_marker));

            // onPause saves the marker's last position here as two strings.
            String latFromMap = prefs.getString(SAFARIWIZ_USER_LOCATION_LAT, null);
            String lngFromMap = prefs.getString(SAFARIWIZ_USER_LOCATION_LNG, null);

            if (userLocation != null)
                userLocationMarker.setPosition(new GeoPoint(userLocation.getLatitude(), userLocation.getLongitude()));
            else {
                if (latFromMap != null && lngFromMap != null)
                    userLocationMarker.setPosition(new GeoPoint(Double.valueOf(latFromMap), Double.valueOf(lngFromMap)));

            }

            goToLocation(userLocationMarker.getPosition());
        }

        // Added after the events overlay, so it is drawn above it and gets taps first.
        mMapView.getOverlays().add(userLocationMarker);
        mMapView.invalidate();
        // Two-finger rotation. onPause saves the angle and the code below restores it.
        RotationGestureOverlay mRotationGestureOverlay = new RotationGestureOverlay(mMapView);
        mRotationGestureOverlay.setEnabled(true);
        mMapView.getOverlays().add(mRotationGestureOverlay);

        RxGps rxGps = new RxGps(this);

        // High-accuracy readings, started on a new thread and delivered on the main thread,
        // because userLocationFilter ends in updateUserLocation, which edits map overlays.
        // onDestroy disposes the subscription.
        locationUpdates = rxGps.locationHight()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(location -> {
                    // Records the run's start, at the first fix only, in milliseconds on the same
                    // clock that userLocationFilter subtracts from, so the filter's time stamps
                    // grow with the time between fixes.
                    if (runStartTimeInMillis == 0)
                        runStartTimeInMillis = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? SystemClock.elapsedRealtimeNanos() / 1000000 : System.currentTimeMillis();
                    userLocationFilter(location);
                }, throwable -> {
                    // Errors are only logged. After onError RxJava delivers no more readings, so
                    // the marker stays at its last position.
                    if (throwable instanceof RxGps.PermissionException)
                        Timber.tag(TAG).e(throwable.getMessage());
                    else if (throwable instanceof RxGps.PlayServicesNotAvailableException)
                        Timber.tag(TAG).e(throwable.getMessage());
                });


        //Setting the default zoom for this activity
        mMapView.getController().setZoom(17.5d);
        // Restores the rotation onPause saved, or 0 when none was saved.
        float mapOrientation = prefs.getFloat(SAFARIWIZ_MAP_ORIENTATION, 0.0f);
        mMapView.setMapOrientation(mapOrientation, false);
        String latitude_string = prefs.getString(SAFARIWIZ_LOCATION_LAT, null);
        String longitude_string = prefs.getString(SAFARIWIZ_LOCATION_LNG, null);

        // onPause writes the centre as two strings together. Before the first pause neither
        // exists, and the saved scroll offsets are used instead.
        if(latitude_string == null && longitude_string == null) {
            int osmv5Scrollx = prefs.getInt(SAFARIWIZ_SCROLL_X, 0);
            int osmv5Scrolly = prefs.getInt(SAFARIWIZ_SCROLL_Y, 0);
            mMapView.scrollTo(osmv5Scrollx, osmv5Scrolly);
        }else{
            double lat = Double.valueOf(latitude_string);
            double lng = Double.valueOf(longitude_string);
            // Centres the map on the point it showed at the last pause.
            mMapView.setExpectedCenter(new GeoPoint(lat, lng));
        }

        // Holds the stored alerts' markers, so getSentAlerts can redraw them all on each change.
        alertMarkersFolderOverlay = new FolderOverlay();
        // Added after the user marker, so stored alerts are drawn over it.
        mMapView.getOverlays().add(alertMarkersFolderOverlay);
        // Attaches the persistent alert listener. onDestroy removes it through sentAlertsListener.
        getSentAlerts();
    }

    /*Functionalities for the popup menu*/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.driver_map_appbar_menu, menu);
        return true;
    }

    /*Opening the activity for search functionality*/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than search goes to the drawer toggle, which opens or closes the drawer
        // for the home button and returns false for items it does not handle.
        int optionId = item.getItemId();
        if (optionId != R.id.search_places)
            return drawerToggle.onOptionsItemSelected(item);

        Intent searchActivity = new Intent(this, SearchActivity.class);
        // The search screen gets the marker's position as its origin.
        searchActivity.putExtra(SearchActivity.USER_LOCATION_LAT, userLocationMarker.getPosition().getLatitude());
        searchActivity.putExtra(SearchActivity.USER_LOCATION_LNG, userLocationMarker.getPosition().getLongitude());

        startActivity(searchActivity);
        return true;
    }


    /*Before we set up functionality for clicking items on the drawer*/
    private void performOperationsOnSelectedDrawerItem(@NotNull NavigationView navigationView) {
        // Returning true marks the item as chosen in the drawer.
        navigationView.setNavigationItemSelectedListener(menuItem -> {
            selectItemFromDrawer(menuItem);
            return true;
        });
    }

    /**
     * Every branch that handles an item closes the drawer first, so it is not left open over the
     * screen or dialog that follows.
     */
    private void selectItemFromDrawer(@NotNull MenuItem menuItem) {
        int id = menuItem.getItemId();
        switch (id) {
            case R.id.menu_account_settings:
                drawerLayout.closeDrawers();
                Intent account_intent = new Intent(this, AccountActivity.class);
                startActivity(account_intent);
                break;
            case R.id.menu_nearby_places:
                drawerLayout.closeDrawers();
                Intent searchActivity = new Intent(this, SearchActivity.class);
                searchActivity.putExtra(SearchActivity.USER_LOCATION_LAT, userLocationMarker.getPosition().getLatitude());
                searchActivity.putExtra(SearchActivity.USER_LOCATION_LNG, userLocationMarker.getPosition().getLongitude());
                startActivity(searchActivity);
                break;
            case R.id.menu_share_app:
                drawerLayout.closeDrawers();
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "SafariWiz App");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Download on:\n" + "https://store.example/app" + "\nAn app that gives real-time direction and road alerts. In addition, you get to receive help in case you are stuck somewhere. Download now!!!");

                startActivity(Intent.createChooser(shareIntent, "Share via.."));

                // Shown as soon as the chooser opens. It does not wait for a share to happen.
                Toast.makeText(this, "Thanks for sharing our app", Toast.LENGTH_SHORT).show();

                break;
            case R.id.menu_help:
                drawerLayout.closeDrawers();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://video.example/help")));
                break;
            case R.id.menu_tnc:
                drawerLayout.closeDrawers();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://social.example/terms")));
                break;
            case R.id.menu_customer_support:
                drawerLayout.closeDrawers();
                // A transparent window background lets only the layout's own background show.
                if (customerSupportDialog.getWindow() != null)
                    customerSupportDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                Button closeCustomerSupportDetails = customerSupportDialog.findViewById(R.id.close_customer_support_dialog_btn);
                // Set again on each open, replacing the previous listener on the same button.
                closeCustomerSupportDetails.setOnClickListener((view -> customerSupportDialog.dismiss()));
                customerSupportDialog.show();
                break;
            case R.id.menu_logout:
                drawerLayout.closeDrawers();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("You are about to log out")
                        .setCancelable(false)
                        .setPositiveButton("OK", (dialog, which) -> {
                            // Signs out and clears the stored type, so the next onCreate of this
                            // activity sends the user to login. CLEAR_TASK removes this activity
                            // from the back stack.
                            mAuth.signOut();
                            prefs.edit().putString(SAFARIWIZ_USER_TYPE, null).apply();
                            Intent intent = new Intent(this, UserLogin.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }).setNegativeButton("CANCEL", (dialog, which) -> dialog.cancel());
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                break;
            default:
                Timber.tag(TAG).i("Unprocessed item in drawer");
                break;
        }
    }

    //Map functionality
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.map_user_location_fab:
                // With no marker yet, the user is told the position is still being found.
                if (userLocationMarker != null)
                    goToLocation(userLocationMarker.getPosition());
                else
                    Toast.makeText(this, "Getting your location...", Toast.LENGTH_SHORT).show();
                break;
            case R.id.map_navigate_fab:
                // With a destination placed by a long press, navigate to it; else search for one.
                if (destMarker != null) {
                    // Passes the user's and the destination's coordinates as four extras.
                    Intent navigationIntent = new Intent(this, NavigationMapActivity.class);
                    navigationIntent.putExtra(NavigationMapActivity.USER_LOCATION_LAT, userLocationMarker.getPosition().getLatitude());
                    navigationIntent.putExtra(NavigationMapActivity.USER_LOCATION_LNG, userLocationMarker.getPosition().getLongitude());
                    navigationIntent.putExtra(NavigationMapActivity.SEARCHED_LOCATION_LAT, destMarker.getPosition().getLatitude());
                    navigationIntent.putExtra(NavigationMapActivity.SEARCHED_LOCATION_LNG, destMarker.getPosition().getLongitude());
                    startActivity(navigationIntent);
                    break;
                }
                Intent searchActivity = new Intent(this, SearchActivity.class);
                searchActivity.putExtra(SearchActivity.USER_LOCATION_LAT, userLocationMarker.getPosition().getLatitude());
                searchActivity.putExtra(SearchActivity.USER_LOCATION_LNG, userLocationMarker.getPosition().getLongitude());
                startActivity(searchActivity);
                break;
            default:
                Toast.makeText(this, "Default case", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /*Functionalities for the OSM maps*/
    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {
        // Consumes the tap after closing any open marker pop-ups.
        InfoWindow.closeAllInfoWindowsOn(mMapView);
        return true;
    }

    /*For the longLongPressHelper Event */
    @Override
    public boolean longPressHelper(GeoPoint p) {
        // Only one destination exists at a time. The previous marker is removed before a new one
        // is placed where the finger pressed.
        if (destMarker != null)
            removeMarker(destMarker);

        destMarker = new Marker(mMapView);
        destMarker.setIcon(getResources().getDrawable(R.drawable.searched_place_marker));
        destMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        destMarker.setPosition(p);

        mMapView.getOverlays().add(destMarker);
        mMapView.invalidate();

        // Consumes the long press so it does not reach other overlays.
        return true;
    }

    @Override
    public void onExplanationNeeded(List<String> list) {
        Toast.makeText(this, "These permissions are needed to get your current location", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPermissionResult(boolean granted) {
        // A refusal is only reported. The map still runs and uses the saved position when no GPS
        // reading can be read.
        if (!granted) {
            Timber.tag(TAG).i("Permission not granted");
            Toast.makeText(this, "These permissions are needed to get your current location", Toast.LENGTH_SHORT).show();
        }
    }

    /*Connecting the user to their location*/
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards the system's answer to the PermissionsManager made in onCreate, which reports
        // it through onPermissionResult.
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //Map view functionalities
    private void goToLocation(final GeoPoint p) {
        if (mMapView != null) {
            final IMapController mapController = mMapView.getController();
            // Zoom 17.5 over 400 ms, the same zoom and duration used for the first accepted
            // reading.
            mapController.animateTo(p, 17.5, 400L);
        }
    }

    /**
     * Returns the size in bytes of the sqlite file
     */
    private static long updateStoragePreferences(Context ctx) {
        // Loads osmdroid's configuration from the app's default preferences. onCreate runs this
        // before setContentView so the MapView sees the loaded configuration. The tile cache is
        // the file cache.db in osmdroid's cache folder, and -1 means it does not exist yet.
        IConfigurationProvider osmConf = Configuration.getInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        osmConf.load(ctx, prefs);
        File sqlite = new File(osmConf.getOsmdroidTileCache().getAbsolutePath() + File.separator + "cache.db");
        if (sqlite.exists()) {
            return sqlite.length();
        } else
            return -1;
    }

    /*Checking for crash logs in this Map and displaying some dialog*/
    private void checkCrashLogs() {
        //crash log file
        File root = Environment.getExternalStorageDirectory();

        //updating SD card space info
        updateStorageInfo();
        // Checked on each onResume. The dialog appears whenever this file exists and can be read.
        final File textfile = new File(root, "/safariwiz/crash.lgo");
        //if there are readable crash logs, we offer to send them
        if (!textfile.exists() || !textfile.canRead())
            return;


        // Yes attaches the log to a send chooser and leaves the file in place. No deletes the
        // file, so the dialog stops appearing.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@example.com"});
                    i.putExtra(Intent.EXTRA_SUBJECT, "SafariWiz Map crash log");
                    i.putExtra(Intent.EXTRA_TEXT, "Log data");
                    i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(textfile));
                    startActivity(Intent.createChooser(i, "Pick an Email provider"));
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    textfile.delete();
                    break;
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Crash logs");
        builder.setMessage("Sorry, it looks like SafariWiz crashed at some point, would you mind sending us the" + "crash log?")
                .setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

    /**
     * Logs the tile cache size (-1 when the file is absent) and whether external storage is
     * mounted.
     */
    private void updateStorageInfo() {
        long ret = updateStoragePreferences(this);
        String sqlinfo = "" + ret;
        Timber.tag(TAG).i(sqlinfo);
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            Timber.tag(TAG).i("SD Card not found");
    }


    /*Widget components*/
    private void createSnackBar(String message, int duration, ColorStateList textColor) {
        // mapContentView must already be set. Callers use green text for online and white for
        // offline.
        Snackbar mSnackBar = Snackbar.make(mapContentView, message, duration);

        mSnackBar.setTextColor(textColor);
        mSnackBar.show();
    }

    public void updateUserDetails() {
        // Reads Users/Drivers/<uid> once and hands the result to DriverHeaderListener. With nobody
        // signed in, the user is sent to login.
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser != null) {
            String userId = currentUser.getUid();
            DatabaseReference user_reference = FirebaseDatabase.getInstance().getReference("Users").child("Drivers").child(userId);

            user_reference.addListenerForSingleValueEvent(new DriverHeaderListener(this));
        } else {
            Intent driverIntent = new Intent(this, UserLogin.class);
            driverIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(driverIntent);
        }
    }

    private void enableGPS() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed by tapping outside it. Yes opens the system location
        // settings and No just closes it.
        builder.setMessage("Your GPS seems to be disabled, would you like to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }).setNegativeButton("No", (dialog, which) -> dialog.cancel());
        final AlertDialog alert = builder.create();
        alert.show();
    }

    final boolean isOnline() {
        // A connecting network counts as online. With no ConnectivityManager or no active network,
        // the result is false.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnectedOrConnecting();
        }

        return false;
    }



    /**
     * Three cheap checks run before the filter. A reading older than 10 s (for example 12,000 ms)
     * is dropped. So is an accuracy of 0 or below, and an accuracy above 100 m: a 150 m reading is
     * dropped while 100 m passes. The return value tells whether the reading moved the marker.
     */
    private boolean userLocationFilter(Location location) {
        if (getLocationAge(location) > 10000L) {
            Timber.tag(TAG).i("Location is old");
            return false;
        }

        if (location.getAccuracy() <= 0) {
            Timber.tag(TAG).i("lat and lng values are invalid");
            return false;
        }

        float horizontalAccuracy = location.getAccuracy();
        if (horizontalAccuracy > 100.0f) {
            Timber.tag(TAG).i("Location accuracy is too low");
            return false;
        }

        /* Kalman Filter */
        long age;
        // This must use the same clock as the value set at the first fix: elapsed realtime on
        // API 17+, wall-clock time below that. Mixing the two would give a meaningless age. Result
        // is in milliseconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            age = location.getElapsedRealtimeNanos() / 1000000 - runStartTimeInMillis;
        else
            age = location.getTime() - runStartTimeInMillis;

        double lat = location.getLatitude();
        double lng = location.getLongitude();
        float accuracy = location.getAccuracy();

        // The filter needs a speed. Until an accepted reading reports movement, 3.0 m/s is used
        // instead of 0.
        float speedMS = currentSpeed;
        if (currentSpeed == 0)
            speedMS = 3.0f;

        // Feeds the raw reading with its accuracy and the ms elapsed since runStartTimeInMillis.
        kalmanFilter.Process(lat, lng, accuracy, age, speedMS);

        double predictlat = kalmanFilter.get_lat();
        double predictlng = kalmanFilter.get_lng();

        // The filter's prediction, not the raw reading, becomes the user's position.
        Location predictLocation = new Location("");
        predictLocation.setLatitude(predictlat);
        predictLocation.setLongitude(predictlng);
        // Distance in metres between the prediction and the raw reading, used as the test for a
        // jump.
        float predictDistance = predictLocation.distanceTo(location);

        // A reading more than 60 m from the prediction is dropped and rejections in a row are
        // counted. The fourth in a row (count 4, more than 3) replaces the filter, so it restarts
        // from the next reading instead of rejecting forever. Any accepted reading resets the
        // count to 0.
        if (predictDistance > 60.0f) {
            Timber.tag(TAG).i("Kalman Filter detects mal GPS, we should probably remove this from track");
            kalmanFilter.consecutiveRejectCount += 1;

            if (kalmanFilter.consecutiveRejectCount > 3) kalmanFilter = new KalmanLatLng(3.0f);

            return false;
        } else kalmanFilter.consecutiveRejectCount = 0;

        updateUserLocation(predictLocation);
        Timber.tag(TAG).d("Location quality is good enough.");
        // Taken from the raw reading, since the prediction carries no speed.
        currentSpeed = location.getSpeed();
        return true;
    }

    /**
     * Runs on the main thread through the RxGps subscription. It builds a marker if none exists,
     * then moves the marker and redraws the map.
     */
    private void updateUserLocation(Location location) {
        userLocation = location;

        if (userLocationMarker == null && mMapView != null) {
            userLocationMarker = new Marker(mMapView);
            userLocationMarker.setIcon(getResources().getDrawable(R.drawable.user_location_marker));
            userLocationMarker.setTitle("You are here");
            userLocationMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        }

        userLocationMarker.setPosition(new GeoPoint(userLocation.getLatitude(), userLocation.getLongitude()));
        mMapView.getOverlays().add(userLocationMarker);
        mMapView.invalidate();
        // Only the first accepted reading moves the camera, so later readings do not pull the map
        // away while the user pans.
        if (firstLocation) {
            mMapView.getController().animateTo(new GeoPoint(userLocation.getLatitude(), userLocation.getLongitude()), 17.5, 400L);
            firstLocation = false;
        }
    }

    /**
     * Returns the age of a reading in ms. On API 17 and later both times come from the
     * elapsed-realtime clock, which changes to the wall clock do not affect; older devices use
     * wall time. Example: now 50,000 ms and reading at 38,000 ms gives 12,000, which
     * userLocationFilter rejects.
     */
    private long getLocationAge(Location newLocation) {
        long locationAge;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            long currentTimeInMilli = SystemClock.elapsedRealtimeNanos() / 1000000;
            long locationTimeInMilli = newLocation.getElapsedRealtimeNanos() / 1000000;
            locationAge = currentTimeInMilli - locationTimeInMilli;
        } else {
            locationAge = System.currentTimeMillis() - newLocation.getTime();
        }
        return locationAge;
    }


    /**
     * Persistent listener: every change under SentAlerts clears the alert markers and walks all
     * records again. Records with an empty type or missing coordinates are skipped.
     */
    private void getSentAlerts() {
        // Keeps the registration so onDestroy can remove the same listener.
        sentAlertsListener = alertReference.child(alertReferenceData).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Clearing first and redrawing from the full snapshot keeps the map equal to the
                // stored set, including records that deleteOldAlerts has removed.
                alertMarkersFolderOverlay.getItems().clear();
                mMapView.invalidate();
                if (dataSnapshot.exists()) {
                    for (DataSnapshot dataSnapshot1 : dataSnapshot.getChildren()) {
                        SentAlerts sentAlert = dataSnapshot1.getValue(SentAlerts.class);
                        if (sentAlert != null) {
                            String alertType = sentAlert.getAlertType();
                            Double alertLat = sentAlert.getUserLat();
                            Double alertLng = sentAlert.getUserLng();
                            String alertTime = sentAlert.getAlertPostDate();
                            // Only records with a type and both coordinates are drawn.
                            // addAlertMarker answers a type it has no icon for with a toast.
                            if (!alertType.isEmpty() && alertLat != null && alertLng != null) {
                                Timber.tag(TAG).i("alert obtained of type: %s", alertType);
                                addAlertMarker(new GeoPoint(alertLat, alertLng), alertType);
                            }
                        }
                    }
                } else Timber.tag(TAG).i("Can't get the sent alerts");
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e(TAG, databaseError.getMessage());
            }
        });
    }

    /**
     * Does nothing until the user's marker exists. Indices 0 to 8 become a service type; any other
     * index leaves the type empty and ends with the could-not-find toast.
     */
    private void requestServiceProviderHelp(int index) {
        if (userLocationMarker != null) {
            String help = "";
            switch (index) {
                case 0:
                    help = "police";
                    break;
                case 1:
                    help = "garageServices";
                    break;
                case 2:
                    help = "autoSpareparts";
                    break;
                case 3:
                    help = "gasServices";
                    break;
                case 4:
                    help = "towServices";
                    break;
                case 5:
                    help = "ambulance";
                    break;
                case 6:
                    help = "restaurants";
                    break;
                case 7:
                    help = "hotels";
                    break;
                case 8:
                    help = "taxiServices";
                    break;
                default:
                    break;
            }

            if (!help.trim().equals("")) {
                // Only one meeting point exists at a time, so the previous request's marker is
                // removed.
                if (helpRequestMarker != null) {
                    mMapView.getOverlays().remove(helpRequestMarker);
                    mMapView.invalidate();
                }

                String userId = mAuth.getCurrentUser().getUid();

                // Offline requests put nothing on the map or in the database.
                if (isOnline() && userId != null) {
                    helpRequestMarker = new Marker(mMapView);
                    // The meeting point is the user's marker position at the moment of the
                    // request.
                    helpRequestMarker.setPosition(userLocationMarker.getPosition());
                    helpRequestMarker.setIcon(getResources().getDrawable(R.drawable.ic_help_point));
                    helpRequestMarker.setTitle("Meeting point");
                    helpRequestMarker.setSnippet("Please stay here so that the service provider may find you");
                    helpRequestMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);

                    mMapView.getOverlays().add(helpRequestMarker);
                    mMapView.invalidate();

                    // GeoFire stores the pickup point under DriverRequest/<uid>, so a new request
                    // overwrites the driver's previous point.
                    DatabaseReference reference = FirebaseDatabase.getInstance().getReference("DriverRequest");
                    GeoFire geoFire = new GeoFire(reference);

                    /*Sending the pick up location to firebase*/
                    geoFire.setLocation(userId, new GeoLocation(userLocationMarker.getPosition().getLatitude(), userLocationMarker.getPosition().getLongitude()), (key, error) -> {
                        Log.i(TAG, "Pick up location set up successfully for service provider");
                    });
                    createSnackBar("Finding help...", Snackbar.LENGTH_LONG, ColorStateList.valueOf(Color.WHITE));
                    // For police and ambulance both searches run. They share driverNeedsHelpBool,
                    // so whichever query reports a provider first claims it. A new request may
                    // pick any provider, the last one picked included.
                    serviceProviderIDKey = null;
                    if (help.equals("police") || help.equals("ambulance"))
                        findImportantHelp(help);
                    findHelp(help);
                } else
                    createSnackBar("Please get online to request for help", Snackbar.LENGTH_LONG, ColorStateList.valueOf(Color.WHITE));
            } else {
                Timber.tag(TAG).i("Could not save the sent alert");
                Toast.makeText(this, "Could not find help", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Runs the same search as findHelp but with ImportantHelpSearchListener.
     * requestServiceProviderHelp calls it only for police and ambulance, alongside findHelp.
     */
    final void findImportantHelp(String serviceProviderType) {
        driverNeedsHelpBool = true;
        DatabaseReference availableServiceProviders = FirebaseDatabase.getInstance().getReference("ServiceProviderAvailable").child(serviceProviderType);
        if (availableServiceProviders != null && userLocationMarker != null) {
            GeoFire geoFire = new GeoFire(availableServiceProviders);
            // Finds available providers of this type within radius km of the user's marker.
            GeoQuery geoQuery = geoFire.queryAtLocation(new GeoLocation(userLocationMarker.getPosition().getLatitude(), userLocationMarker.getPosition().getLongitude()), radius);
            geoQuery.removeAllListeners();
            geoQuery.addGeoQueryEventListener(new ImportantHelpSearchListener(this, geoQuery, serviceProviderType));
        }
    }

    /**
     * Searches ServiceProviderAvailable/<type>, the GeoFire index of providers of that type,
     * around the user's marker. HelpSearchListener is given this activity, the query and the type.
     */
    final void findHelp(String serviceProviderType) {
        driverNeedsHelpBool = true;
        DatabaseReference availableServiceProviders = FirebaseDatabase.getInstance().getReference("ServiceProviderAvailable").child(serviceProviderType);
        if (availableServiceProviders != null && userLocationMarker != null) {
            GeoFire geoFire = new GeoFire(availableServiceProviders);
            GeoQuery geoQuery = geoFire.queryAtLocation(new GeoLocation(userLocationMarker.getPosition().getLatitude(), userLocationMarker.getPosition().getLongitude()), radius);
            geoQuery.removeAllListeners();
            geoQuery.addGeoQueryEventListener(new HelpSearchListener(this, geoQuery, serviceProviderType));
        }
    }


    /*Follows the assigned service provider's location on the map*/
    final void getServiceProviderLocation() {
        // Counts one request each time a provider is followed.
        user_requests++;
        // Reads the provider's GeoFire entry. GeoFire keeps coordinates under "l" as a two-element
        // list [lat, lng]. The listener stays attached until help is followed anew, cancelled or the
        // map closes, so every move replaces the help marker and re-centres the map.
        stopFollowingServiceProvider();
        serviceProviderLocation = FirebaseDatabase.getInstance().getReference("ServiceProvidersWorking").child(serviceProviderIDKey).child("l");
        serviceProviderLocationListener = serviceProviderLocation.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    // For a stored value [-1.2921, 36.8219] the marker goes to lat -1.2921, lng
                    // 36.8219. A null element leaves that coordinate at 0.
                    List<Object> map = (List<Object>) snapshot.getValue();
                    double locationLat = 0;
                    double locationLng = 0;

                    if (map.get(0) != null)
                        locationLat = Double.parseDouble(map.get(0).toString());

                    if (map.get(1) != null)
                        locationLng = Double.parseDouble(map.get(1).toString());

                    GeoPoint serviceProviderLoc = new GeoPoint(locationLat, locationLng);
                    // Replaces the previous marker, so only the provider's latest position shows.
                    if (helpMarker != null)
                        removeMarker(helpMarker);

                    Toast.makeText(DriverMapActivity.this, "Help is on its way", Toast.LENGTH_SHORT).show();
                    helpMarker = new Marker(getMapView());
                    helpMarker.setPosition(serviceProviderLoc);
                    helpMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                    helpMarker.setTitle("Your Help");
                    helpMarker.setIcon(getResources().getDrawable(R.drawable.help_marker_icon));
                    addMarker(helpMarker);
                    // Each update also re-centres the map on the provider at zoom 17.5.
                    goToLocation(serviceProviderLoc);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }


    final void stopFollowingServiceProvider() {
        // getServiceProviderLocation sets serviceProviderLocation just before the listener, so a
        // non-null listener always has a node to be removed from.
        if (serviceProviderLocationListener != null)
            serviceProviderLocation.removeEventListener(serviceProviderLocationListener);
    }

    private MapView getMapView() {
        return mMapView;
    }

    private void addMarker(Marker helpMarker) {
        mMapView.getOverlays().add(helpMarker);
        mMapView.invalidate();

    }

    /**
     * Removing a marker that is not on the map leaves the overlays unchanged.
     */
    final void removeMarker(Marker helpMarker) {
        mMapView.getOverlays().remove(helpMarker);
        mMapView.invalidate();
    }

    /**
     * Each known type gets its own icon, the title Alert and a snippet such as "accident in the
     * area". The marker goes into alertMarkersFolderOverlay so getSentAlerts can clear it. An
     * unknown type only shows a toast, and a null map or point adds nothing.
     */
    private void addAlertMarker(GeoPoint geoPoint, String alert) {
        if (mMapView != null && geoPoint != null) {
            switch (alert) {
                case "accident":
                    Marker accidentMarker = new Marker(mMapView);
                    accidentMarker.setPosition(geoPoint);
                    accidentMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                    accidentMarker.setTitle("Alert");
                    accidentMarker.setSnippet(alert + " in the area");
                    accidentMarker.setIcon(getResources().getDrawable(R.drawable.accident_marker));
                    alertMarkersFolderOverlay.add(accidentMarker);
                    mMapView.invalidate();
                    break;
                case "badWeather":
                    Marker badWeatherMarker = new Marker(mMapView);
                    badWeatherMarker.setPosition(geoPoint);
                    badWeatherMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                    badWeatherMarker.setTitle("Alert");
                    badWeatherMarker.setSnippet(alert + " in the area");
                    badWeatherMarker.setIcon(getResources().getDrawable(R.drawable.bad_weather_marker));
                    alertMarkersFolderOverlay.add(badWeatherMarker);
                    mMapView.invalidate();
                    break;
                case "Police":
                    Marker policeMarker = new Marker(mMapView);
                    policeMarker.setPosition(geoPoint);
                    policeMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                    policeMarker.setTitle("Alert");
                    policeMarker.setSnippet(alert + " in the area");
                    policeMarker.setIcon(getResources().getDrawable(R.drawable.police_marker));
                    alertMarkersFolderOverlay.add(policeMarker);
                    mMapView.invalidate();
                    break;
                case "traffic":
                    Marker trafficMarker = new Marker(mMapView);
                    trafficMarker.setPosition(geoPoint);
                    trafficMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                    trafficMarker.setTitle("Alert");
                    trafficMarker.setSnippet(alert + " in the area");
                    trafficMarker.setIcon(getResources().getDrawable(R.drawable.traffic_marker));
                    alertMarkersFolderOverlay.add(trafficMarker);
                    mMapView.invalidate();
                    break;
                case "demonstrations":
                    Marker demonstrationsMarker = new Marker(mMapView);
                    demonstrationsMarker.setPosition(geoPoint);
                    demonstrationsMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                    demonstrationsMarker.setTitle("Alert");
                    demonstrationsMarker.setSnippet(alert + " in the area");
                    demonstrationsMarker.setIcon(getResources().getDrawable(R.drawable.demo_marker));
                    alertMarkersFolderOverlay.add(demonstrationsMarker);
                    mMapView.invalidate();
                    break;
                case "carelessDriving":
                    Marker carelessDrivingMarker = new Marker(mMapView);
                    carelessDrivingMarker.setPosition(geoPoint);
                    carelessDrivingMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                    carelessDrivingMarker.setTitle("Alert");
                    carelessDrivingMarker.setSnippet(alert + " in the area");
                    carelessDrivingMarker.setIcon(getResources().getDrawable(R.drawable.careless_driver_marker));
                    alertMarkersFolderOverlay.add(carelessDrivingMarker);
                    mMapView.invalidate();
                    break;
                case "potholes":
                    Marker potholesMarker = new Marker(mMapView);
                    potholesMarker.setPosition(geoPoint);
                    potholesMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                    potholesMarker.setTitle("Alert");
                    potholesMarker.setSnippet(alert + " in the area");
                    potholesMarker.setIcon(getResources().getDrawable(R.drawable.potholes_marker));
                    alertMarkersFolderOverlay.add(potholesMarker);
                    mMapView.invalidate();
                    break;
                case "brokenVehicle":
                    Marker brokenVehicleMarker = new Marker(mMapView);
                    brokenVehicleMarker.setPosition(geoPoint);
                    brokenVehicleMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                    brokenVehicleMarker.setTitle("Alert");
                    brokenVehicleMarker.setSnippet(alert + " in the area");
                    brokenVehicleMarker.setIcon(getResources().getDrawable(R.drawable.broken_vehicle_marker));
                    alertMarkersFolderOverlay.add(brokenVehicleMarker);
                    mMapView.invalidate();
                    break;
                case "roadWorks":
                    Marker roadWorksMarker = new Marker(mMapView);
                    roadWorksMarker.setPosition(geoPoint);
                    roadWorksMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                    roadWorksMarker.setTitle("Alert");
                    roadWorksMarker.setSnippet(alert + " in the area");
                    roadWorksMarker.setIcon(getResources().getDrawable(R.drawable.road_works_marker));
                    alertMarkersFolderOverlay.add(roadWorksMarker);
                    mMapView.invalidate();
                    break;
                default:
                    Toast.makeText(this, "Unable to add marker", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Rate limit for posting alerts, stored in prefs so it outlives the activity. It returns true
     * when no post time is stored or more than 30 s have passed since it, and in both cases the
     * current time becomes the stored one.
     */
    private boolean alertsCreationOn() {
        String oldPostTime;
        String currentPostTime;
        long currentTimestamp;
        long oldTimestamp;
        // Both times pass through this format, so they compare at whole-second precision. The
        // stored string must use the same pattern to parse.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        currentPostTime = simpleDateFormat.format(new Date());
        oldPostTime = prefs.getString(SAFARIWIZ_LAST_ALERT_POST_TIME, null);

        // The first alert ever posted is allowed and its time stored.
        if(oldPostTime == null) {
            prefs.edit().putString(SAFARIWIZ_LAST_ALERT_POST_TIME, currentPostTime).apply();
            return true;
        }else{
            try {
                //Getting old post time
                Date t = simpleDateFormat.parse(oldPostTime);
                if(t != null) {
                    oldTimestamp = t.getTime();
                    currentTimestamp = simpleDateFormat.parse(currentPostTime).getTime();
                    // The gap must be strictly more than 30 s. Last post 10:00:00 and now 10:00:30
                    // gives 30,000 and is refused; 10:00:31 is allowed and becomes the new last
                    // time. A refused click does not move the stored time.
                    if ((currentTimestamp - oldTimestamp) > 30000) {
                        prefs.edit().putString(SAFARIWIZ_LAST_ALERT_POST_TIME, currentPostTime).apply();
                        return true;
                    }
                }else {
                    Toast.makeText(DriverMapActivity.this, "A problem occured", Toast.LENGTH_LONG).show();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }


            // Reached on a refusal, on an unparsable stored time, or when parsing gives null.
            Toast.makeText(DriverMapActivity.this, "What a day you are having!!!", Toast.LENGTH_LONG).show();
            return false;
        }
    }


    /**
     * Removes alerts older than 60 minutes from the database, using one read of all records.
     * onResume calls it.
     */
    private void deleteOldAlerts() {
        long currentTimestamp;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        String currentPostTime = simpleDateFormat.format(new Date());

        try {
            currentTimestamp = simpleDateFormat.parse(currentPostTime).getTime();
            // 60 minutes is 3,600,000 ms. Example: posted 09:00:00 and now 10:00:01 gives
            // 3,601,000 ms, so the alert is removed.
            long alertDuration = TimeUnit.MILLISECONDS.convert(60, TimeUnit.MINUTES);
            // Alerts posted longer ago than that leave both the records and their GeoFire index.
            alertReference.child(alertReferenceData).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    for (DataSnapshot alertSnapshot : dataSnapshot.getChildren()) {
                        SentAlerts sentAlert = alertSnapshot.getValue(SentAlerts.class);
                        try {
                            // Records with no date are kept. An unparsable date is logged and its
                            // record kept.
                            Date postDate = sentAlert == null || sentAlert.getAlertPostDate() == null ? null : simpleDateFormat.parse(sentAlert.getAlertPostDate());
                            if (postDate != null && currentTimestamp - postDate.getTime() > alertDuration) {
                                // Both the record and its GeoFire entry go, keyed by the same id.
                                // The map listener then stops drawing the alert and
                                // registerAlert's radius query stops finding it.
                                alertReference.child(alertReferenceData).child(alertSnapshot.getKey()).removeValue((error, ref) -> Timber.tag(TAG).i("Old alert removed"));
                                alertReference.child(alertReferenceDataLocation).child(alertSnapshot.getKey()).removeValue((error, ref) -> Timber.tag(TAG).i("Old alert location removed"));
                            }
                        } catch (ParseException e) {
                            Timber.tag(TAG).e(e);
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    Log.e(TAG, databaseError.getMessage());
                }
            });
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


    /**
     * Checks only the alerts this driver made in this run (alertsList), not the database. An alert
     * of the same type within 100 m of an earlier one is refused with a toast; otherwise it is
     * remembered and sent to registerAlert. Example: a traffic alert 60 m from an earlier traffic
     * alert is refused, while one 150 m away or of another type is sent.
     */
    public void similarAlertMarkerFound(String marker) {
        Location newAlertMarkerLoc = new Location("");
        // The first alert of the run has nothing to compare with.
        if(alertsList.size() == 0) {
            newAlertMarkerLoc.setLatitude(userLocationMarker.getPosition().getLatitude());
            newAlertMarkerLoc.setLongitude(userLocationMarker.getPosition().getLongitude());
            alertsList.add(new Alerts(marker, newAlertMarkerLoc));
            registerAlert(marker);
        }
        else {
            int listSize = alertsList.size();
            for (int i = 0; i < listSize; i++) {
                if (alertsList.get(i).getAlertName().equals(marker)) {
                    newAlertMarkerLoc.setLatitude(userLocationMarker.getPosition().getLatitude());
                    newAlertMarkerLoc.setLongitude(userLocationMarker.getPosition().getLongitude());

                    float distanceBetweenMarkers = alertsList.get(i).getAlertLocation().distanceTo(newAlertMarkerLoc);
                    if(distanceBetweenMarkers < 100) {
                        Toast.makeText(this, "A similar alert already exists in the area", Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
                // Reaching the last index without a break means no earlier alert of the same type
                // is within 100 m. This runs once, as the loop's final step.
                if (i == (listSize - 1)) {
                    //No similar marker has been found
                    newAlertMarkerLoc.setLatitude(userLocationMarker.getPosition().getLatitude());
                    newAlertMarkerLoc.setLongitude(userLocationMarker.getPosition().getLongitude());
                    alertsList.add(new Alerts(marker, newAlertMarkerLoc));
                    registerAlert(marker);
                }
            }
        }
    }

    /**
     * Writes a new alert at the user's marker. Offline, with no marker or with no reference, it
     * only shows a toast. Otherwise a GeoFire query around the user looks up nearby stored alerts,
     * and onGeoQueryReady then writes the record and its index entry.
     */
    private void registerAlert(String alertType) {

        if(!isOnline() || userLocationMarker == null || alertReference == null) {
            Toast.makeText(DriverMapActivity.this, "A network problem occured", Toast.LENGTH_SHORT).show();
            return;
        }

        DatabaseReference alertsLocationReference = alertReference.child(alertReferenceDataLocation);

        if (alertsLocationReference != null && userLocationMarker != null) {
            GeoFire geoFire = new GeoFire(alertsLocationReference);
            // Looks for stored alerts within 0.2 km (200 m) of the user, since GeoFire reads the
            // radius in kilometres.
            GeoQuery geoQuery = geoFire.queryAtLocation(new GeoLocation(userLocationMarker.getPosition().getLatitude(), userLocationMarker.getPosition().getLongitude()), 0.2);
            geoQuery.removeAllListeners();
            geoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
                @Override
                public void onKeyEntered(String key, GeoLocation location) {
                    // GeoFire reports only the key and location, so the record is read to learn
                    // its type.
                    alertReference.child(alertReferenceData).child(key).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                SentAlerts alert = dataSnapshot.getValue(SentAlerts.class);
                                if (alert != null)
                                    if (alertType.equals(alert.getAlertType())) {
                                        similarAlertFound = true;
                                        Log.i(TAG, "A similar alert marker was found");
                                    }
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
                }

                @Override
                public void onKeyExited(String key) {

                }

                @Override
                public void onKeyMoved(String key, GeoLocation location) {

                }

                @Override
                public void onGeoQueryReady() {
                    // The flag is only logged here; the write below happens either way.
                    if (similarAlertFound)
                        Log.i(TAG, "foundSimilarAlert flag is true");

                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
                    String alertPostDate = simpleDateFormat.format(new Date());
                    // Stored with the shared date pattern, which deleteOldAlerts and
                    // alertsCreationOn parse.
                    SentAlerts sentAlert = new SentAlerts(alertType, alertPostDate, userLocationMarker.getPosition().getLatitude(), userLocationMarker.getPosition().getLongitude());
                    // One push id names both the record and its GeoFire entry.
                    String alertID = alertReference.child(alertReferenceData).push().getKey();

                    if (alertID != null) {
                        alertReference.child(alertReferenceData).child(alertID).setValue(sentAlert);
                        /*Sending alert data to firebase*/
                        GeoFire geoFire = new GeoFire(alertReference.child(alertReferenceDataLocation));
                        // Counts the alert and adds 5 points when GeoFire's write completes. The
                        // callback does not check error.
                        geoFire.setLocation(alertID, new GeoLocation(userLocationMarker.getPosition().getLatitude(), userLocationMarker.getPosition().getLongitude()), (key, error) -> {
                            user_alerts++;
                            user_points += 5;
                            Toast.makeText(DriverMapActivity.this, "Thanks for the alert", Toast.LENGTH_SHORT).show();
                        });
                    }
                }

                @Override
                public void onGeoQueryError(DatabaseError error) {

                }
            });
        }

    }

    /**
     * Changes a view, so callers must be on the UI thread.
     */
    final void loadSpeedLimit(String speedLimit) {
        speedLimitText.setText(speedLimit);
    }

    /**
     * A worker thread keeps the UI thread free during the sleeps. Starting from GONE, the six
     * steps show VISIBLE, GONE, VISIBLE, GONE, VISIBLE, GONE, each after a 1 s sleep, so the icon
     * ends hidden. An interrupt stops the blinking where it is.
     */
    final void loadBlackSpotIcon() {

        //Blinks the black spot icon once every second, six times
        new Thread(() -> {
            int toggleVisibility = View.GONE;
            for (int i = 0; i < 6; i++) {
                if (toggleVisibility == View.VISIBLE)
                    toggleVisibility = View.GONE;
                else
                    toggleVisibility = View.VISIBLE;

                try {
                    Thread.sleep(1000);
                    int finalFlag = toggleVisibility;
                    runOnUiThread(() -> blackSpotIcon.setVisibility(finalFlag));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }

        }).start();
    }


    //Thread functions
    private void stopAdvertThread(){
        // The worker sees the cleared flag at its next loop check, so one more advert change may
        // be posted after the 5 s sleep in progress.
        isAdvertVisible = false;
    }

    /**
     * Each cycle sleeps 5 s and then posts NextAdvertRunnable to the main-looper handler. An
     * interrupt cuts the sleep short but does not end the loop; only the flag does. onResume calls
     * this each time, so each resume starts a new thread.
     */
    private void startAdvertThread(){
        isAdvertVisible = true;
        new Thread(()->{
            while(isAdvertVisible) {
                Log.i(TAG, "Advert thread: " + Thread.currentThread().getId());
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mHandler.post(new NextAdvertRunnable(this));
            }
        }).start();
    }

    /**
     * Shows advert mCounter and advances the counter, wrapping to 0 past the last index. With 16
     * adverts the indices run from 0 to 15, and a counter of 16 becomes 0. The click listener
     * captures this advert, so the button opens the advert on screen.
     */
    final void fetchAdverts(){
        int totalAdverts = advertisementsList.size() - 1;

        if(mCounter > totalAdverts)
            mCounter = 0;

        Log.i(TAG, "Advert thread: "+ Thread.currentThread().getId() + " => advert #"+ mCounter);
        Advertisements currentAdvert = advertisementsList.get(mCounter);
        // Picasso loads the drawable into advertImg and shows the placeholder while loading and on
        // error.
        Picasso.get().load(currentAdvert.getImageLogg()).placeholder(R.drawable.safariwiz_image_loading_placeholder).error(R.drawable.safariwiz_image_loading_placeholder).into(advertImg);
        advertName.setText(currentAdvert.getCompanyTitle());
        advertMsg.setText(currentAdvert.getCompanyMessage());

        advertBtn.setOnClickListener((View)->{
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(currentAdvert.getDestUrl())));
        });

        mCounter++;
    }

    private static class AdvertsAsyncTask extends AsyncTask<Void, Void, Advertisements>{
        private WeakReference<DriverMapActivity> activityWeakReference;

        public AdvertsAsyncTask(DriverMapActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        protected Advertisements doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Advertisements currentAdvert) {
            super.onPostExecute(currentAdvert);

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    /**
     * Saves the map's tile source, rotation, centre and the user's last marker position. initMap
     * reads the rotation, centre and marker position back on the next create.
     */
    @Override
    protected void onPause() {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(SAFARIWIZ_TILE_SOURCE, mMapView.getTileProvider().getTileSource().name());
        edit.putFloat(SAFARIWIZ_MAP_ORIENTATION, mMapView.getMapOrientation());
        // The centre is stored as two strings written together, which initMap relies on.
        edit.putString(SAFARIWIZ_LOCATION_LAT, String.valueOf(mMapView.getMapCenter().getLatitude()));
        edit.putString(SAFARIWIZ_LOCATION_LNG, String.valueOf(mMapView.getMapCenter().getLongitude()));
        if (userLocationMarker != null) {
            edit.putString(SAFARIWIZ_USER_LOCATION_LAT, String.valueOf(userLocationMarker.getPosition().getLatitude()));
            edit.putString(SAFARIWIZ_USER_LOCATION_LNG, String.valueOf(userLocationMarker.getPosition().getLongitude()));
        }
        edit.putBoolean(SAFARIWIZ_SHOW_LOCATION, userLocationOverlay.isMyLocationEnabled());
        edit.apply();

        // Closes the support dialog so it is not left over a paused window.
        if (customerSupportDialog.isShowing())
            customerSupportDialog.dismiss();

        if (mMapView != null)
            mMapView.onPause();

        // Clears the advert flag; the thread may still post one last change.
        stopAdvertThread();

        //Updating the driver's availability status
        new Thread(()->{
            // Reads the whole driver record and writes it back with availability set to
            // NO_ACTIVE_APPOINTMENT, so every other field is written with the values just read.
            FirebaseUser currentUser = mAuth.getCurrentUser();
            if (currentUser != null) {
                String user_id = currentUser.getUid();
                DatabaseReference appointmentActive = FirebaseDatabase.getInstance().getReference("Users").child("Drivers").child(user_id);
                appointmentActive.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            UserDetails driver = dataSnapshot.getValue(UserDetails.class);
                            if (driver != null) {
                                driver.setAvailability(NO_ACTIVE_APPOINTMENT);
                                appointmentActive.setValue(driver);
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Log.e(TAG, databaseError.getMessage());
                    }
                });
            }

        }).start();
        // Lets the screen sleep again while the map is not in front. onResume sets the flag again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the DEFAULT_SPEED_LIMIT key, which onCreate reads back.
        outState.putString(DEFAULT_SPEED_LIMIT, speedLimitText.getText().toString());
    }

    /**
     * Refreshes the drawer header from Firebase and offers any crash log. It then restarts what
     * onPause and onStop stopped: both timers and the advert thread. It also runs the one-off
     * old-alert clean-up.
     */
    @SuppressLint("MissingPermission")
    @Override
    protected void onResume() {
        super.onResume();
        updateUserDetails();
        checkCrashLogs();
        if (mMapView != null)
            mMapView.onResume();

        // Cancels any timer left from before, so two tasks never switch the limit at once.
        if (showSpeedLimit != null)
            showSpeedLimit.cancel();

        // Alternates the shown limit every 5 s, starting at once. toggleSpeedLimit starts at 80,
        // so the first tick shows 60. TimerTask runs on the timer's own thread, so the UI change
        // is posted to the UI thread.
        showSpeedLimit = new Timer();
        showSpeedLimit.scheduleAtFixedRate(new SpeedLimitToggleTask(this), 0, 5000);

        if (showBlackSpot != null)
            showBlackSpot.cancel();

        showBlackSpot = new Timer();
        // Runs BlackSpotBlinkTask at once and then every 300,000 ms (5 min).
        showBlackSpot.scheduleAtFixedRate(new BlackSpotBlinkTask(this), 0, 300000);

        // Old alerts are removed from the database on each resume, and the map listener then drops
        // their markers.
        deleteOldAlerts();
        // onPause stops the advert thread, so each resume starts it again.
        startAdvertThread();
        // Keeps the screen on while the map is in front. onPause clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Both timers stop while the activity is not visible. onResume builds new ones because
        // cancelled timers cannot be scheduled again.
        if (showSpeedLimit != null)
            showSpeedLimit.cancel();

        if (showBlackSpot != null)
            showBlackSpot.cancel();
    }

    @Override
    protected void onDestroy() {
        // Undoes every registration that onCreate and initMap made, so no callback reaches the
        // closed map. This covers the connectivity receiver, the SentAlerts listener, any
        // provider-following listener and the GPS subscription.
        unregisterReceiver(networkReceiver);
        alertReference.child(alertReferenceData).removeEventListener(sentAlertsListener);
        stopFollowingServiceProvider();
        if (locationUpdates != null)
            locationUpdates.dispose();
        requestHelpTimer.cancel();
        // Adds this run's requests, points and alerts to the driver's stored totals.
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser != null) {
            DatabaseReference driverReference = FirebaseDatabase.getInstance().getReference("Users").child("Drivers").child(currentUser.getUid());
            // Reads the driver's record once. DriverTotalsUpdater is given this activity and the
            // record's reference.
            driverReference.addListenerForSingleValueEvent(new DriverTotalsUpdater(this, driverReference));
        }
        super.onDestroy();
    }
}
