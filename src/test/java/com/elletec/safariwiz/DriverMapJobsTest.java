/*
 * Drives the driver map, the search screen and the navigation screen under Robolectric against
 * FirebaseDatabase and FirebaseAuth, and checks what is shown, what is written under Users and
 * SentRoadAlerts, and which intents are started. A map test normally signs in a fresh driver
 * through signInDriver, seeds shared preferences, and opens activities through open or create.
 * Those two record each controller in opened, so closeActivities can destroy any that are still
 * alive. Asynchronous work is awaited by draining the main looper with idle, or by polling with
 * until, which also lets wall-clock time pass for timers and background threads. Database contents
 * are read back through read and readMap, which need the single-value listener to fire during
 * idle.
 */
package com.elletec.safariwiz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.*;
import android.location.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import com.elletec.safariwiz.activityViews.*;
import com.elletec.safariwiz.models.*;
import com.elletec.safariwiz.services.AlertsService;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.*;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.*;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

/** The driver map, its drawer, road alerts, adverts, totals, search and navigation. */
@RunWith(RobolectricTestRunner.class)
public class DriverMapJobsTest {

    /**
     * Prefix of every shared-preferences key and of the preferences file name; prefs() and the
     * assertions build each key as KEY plus a name.
     */
    private static final String KEY = "com.elletec.safariwiz.";
    /**
     * Alert records and their GeoFire location index use the same child keys, which the alert
     * tests check by comparing key sets.
     */
    private static final String ALERTS = "SentRoadAlerts/SentAlerts", INDEX = "SentRoadAlerts/SentAlertsLocation";
    /**
     * The driver's saved or last known position in most tests; assertNear allows 1e-4 degrees,
     * which is about 11 m of latitude.
     */
    private static final double LAT = -1.2921, LNG = 36.8219;
    /**
     * Alert types in the order the alert menu posts them and the order of the marker icons in
     * storedAlertsShowOnce…; eachAlertPiece… expects the stored records to come back in this
     * order.
     */
    private static final List<String> TYPES = List.of("traffic", "badWeather", "demonstrations", "accident", "carelessDriving", "potholes", "brokenVehicle", "roadWorks");

    /**
     * Every controller built through open or create, kept so teardown can close the ones still
     * alive.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Firebase uid of the driver that signInDriver created; driverRef and driver build their path
     * from it, so they work only after signInDriver.
     */
    private String uid;

    @Before
    public void setUp() {
        // Clears the whole database and signs out, so each test starts with no user, no alerts and
        // no driver record; the idle below lets the write complete.
        FirebaseDatabase.getInstance().getReference().setValue(null);
        FirebaseAuth.getInstance().signOut();
        // Robolectric installs no manifest provider here, and Picasso takes its context from one.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Grants fine location so that the map's GPS requests are permitted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        idle();
    }

    @After
    public void closeActivities() {
        // Stops the map's timers and advert thread before the next test.
        for (ActivityController<?> controller : opened)
            if (!controller.get().isDestroyed())
                controller.close();
        idle();
    }

    @Test
    public void mapOpensAtLastKnownPositionTicksAndNextOpensFromWhatPauseSaved() {
        signInDriver();
        // The controller is built but not yet set up, so the last known GPS fix can be planted on
        // its LocationManager before the activity is created.
        ActivityController<DriverMapActivity> controller = Robolectric.buildActivity(DriverMapActivity.class);
        opened.add(controller);
        LocationManager locations = (LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LAT, LNG, 10, 0));
        DriverMapActivity map = controller.setup().get();
        idle();
        MapView mapView = map.findViewById(R.id.map_view);
        // The first service the map starts must be AlertsService.
        assertEquals(AlertsService.class.getName(), shadowOf(map).getNextStartedService().getComponent().getClassName());
        assertNear(LAT, LNG, you(map).getPosition());
        assertNotNull(findText(map.getWindow().getDecorView(), "You are online"));
        assertNotNull(findText(map.findViewById(R.id.map_alert_fab), "Alerts"));
        assertNotNull(findText(map.findViewById(R.id.map_request_help_fab), "Help"));

        // Moves the map centre away; the my-location button must bring it back to the driver
        // within one second of looper time.
        mapView.getController().setCenter(new GeoPoint(0.5, 30.0));
        map.findViewById(R.id.map_user_location_fab).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNear(LAT, LNG, mapView.getMapCenter());

        TextView speed = map.findViewById(R.id.speed_limit);
        View blackSpot = map.findViewById(R.id.black_spot_icon);
        // These are polled with until because the speed limit and black-spot changes need real
        // time to pass: 60 shows first, the icon appears and hides, and 80 follows.
        assertTrue(until(() -> "60".contentEquals(speed.getText()), 2000));
        assertTrue(until(() -> blackSpot.getVisibility() == View.VISIBLE, 2500));
        assertTrue(until(() -> blackSpot.getVisibility() == View.GONE, 2500));
        long start = System.currentTimeMillis();
        assertTrue(until(() -> "80".contentEquals(speed.getText()), 7000));
        // Requires more than two seconds before 80 shows, so 80 must come as a later step and not
        // at once.
        assertTrue(System.currentTimeMillis() - start > 2000);

        mapView.setMapOrientation(45f);
        mapView.getController().setCenter(new GeoPoint(-1.3, 36.9));
        // Pausing must save the orientation as a float and the centre as latitude and longitude
        // strings, and must set the driver's availability to NO_ACTIVE_APPOINTMENT in the
        // database.
        controller.pause();
        assertEquals(45f, prefs().getFloat(KEY + "SAFARIWIZ_MAP_ORIENTATION", 0f), 0.01f);
        assertNear(-1.3, 36.9, new GeoPoint(Double.parseDouble(prefs().getString(KEY + "SAFARIWIZ_LOCATION_LAT", "0")),
                Double.parseDouble(prefs().getString(KEY + "SAFARIWIZ_LOCATION_LNG", "0"))));
        assertTrue(until(() -> "NO_ACTIVE_APPOINTMENT".equals(driver().getAvailability()), 3000));
        controller.stop().destroy();

        // With no last known fix, the next opening takes the position and orientation saved above.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        DriverMapActivity next = open(DriverMapActivity.class, null).get();
        assertEquals(45f, ((MapView) next.findViewById(R.id.map_view)).getMapOrientation(), 0.01f);
        assertNear(LAT, LNG, you(next).getPosition());
    }

    @Test
    public void mapSendsUsersWithoutDriverTypeElsewhere() {
        // create() runs only onCreate; with no USER_TYPE saved, the map sends the user to
        // UserLogin, finishes, and starts no service.
        DriverMapActivity loggedOut = create();
        assertOpened(loggedOut, UserLogin.class);
        assertTrue(loggedOut.isFinishing());
        assertNull(shadowOf(loggedOut).getNextStartedService());

        // A ServiceProviders user type is sent to the provider map instead, again without starting
        // a service.
        prefs().edit().putString(KEY + "USER_TYPE", "ServiceProviders").commit();
        DriverMapActivity provider = create();
        assertOpened(provider, ServiceProviderMapActivity.class);
        assertTrue(provider.isFinishing());
        assertNull(shadowOf(provider).getNextStartedService());
    }

    @Test
    public void positionFixesAreFilteredBeforeTheyMoveTheMarker() {
        // Moves the clock on a minute first, so elapsed real time is well above the 11 s age used
        // below and location() does not compute a negative elapsed timestamp.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        ActivityController<DriverMapActivity> controller = openMapController();
        DriverMapActivity map = controller.get();
        LocationManager locations = gps(map);

        fix(locations, -1.3, 36.8, 10, 0);                       // the first fix is taken as it is
        assertNear(-1.3, 36.8, you(map).getPosition());
        fix(locations, -1.3002, 36.8, 10, 0);                    // 22 m on, as accurate: half way
        GeoPoint blended = you(map).getPosition();
        // The two fixes are 0.0002 degrees apart, about 22 m, with equal 10 m accuracy, so equal
        // weights put the blend about 11 m from the first fix, give or take 2 m.
        assertEquals(11, blended.distanceToAsDouble(new GeoPoint(-1.3, 36.8)), 2);

        fix(locations, -1.3004, 36.8, 10, 11000);                // older than 10 s
        fix(locations, -1.3004, 36.8, 150, 0);                   // accuracy worse than 100 m
        fix(locations, -1.3004, 36.8, 0, 0);                     // no accuracy
        // None of the three rejected fixes moved the marker from the blended point.
        assertNear(blended.getLatitude(), blended.getLongitude(), you(map).getPosition());

        // Five minutes on, the estimate is uncertain enough to follow a fix 150 m away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        fix(locations, -1.3015, 36.8, 10, 0);
        // The new fix is about 0.0014 degrees, roughly 155 m, from the blend, yet the marker must
        // land within 10 m of it.
        assertEquals(0, you(map).getPosition().distanceToAsDouble(new GeoPoint(-1.3015, 36.8)), 10);
        GeoPoint followed = you(map).getPosition();

        // A fix 1 km off is refused four times running; the filter then starts again from the fifth.
        for (int i = 0; i < 4; i++) {
            // 0.009 degrees south of the followed point, about 1 km; each of the four refused
            // fixes leaves the marker where it was.
            fix(locations, -1.3105, 36.8, 10, 0);
            assertNear(followed.getLatitude(), followed.getLongitude(), you(map).getPosition());
        }
        // The fifth identical fix restarts the filter, so the marker jumps straight onto it.
        fix(locations, -1.3105, 36.8, 10, 0);
        assertNear(-1.3105, 36.8, you(map).getPosition());
        // The closed map takes GPS fixes no more.
        controller.pause().stop().destroy();
        // Destroying the map must remove its GPS listener.
        assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void drawerShowsTheDriverAndEveryItemLeadsWhereItSays() {
        DriverMapActivity map = openMap();
        NavigationView drawer = map.findViewById(R.id.map_navigation_view);
        View header = drawer.getHeaderView(0);
        // The header shows the name signInDriver stored and the online state, and tapping the
        // profile image opens the account screen.
        assertEquals("Dan", text(header, R.id.nav_header_user_name));
        assertEquals("Online", text(header, R.id.header_user_location_info));
        header.findViewById(R.id.map_user_profile_img).performClick();
        assertOpened(map, AccountActivity.class);

        drawerItem(drawer, R.id.menu_account_settings);
        assertOpened(map, AccountActivity.class);
        drawerItem(drawer, R.id.menu_nearby_places);
        // Nearby places opens search with the driver's position as the USER extras.
        assertNear(LAT, LNG, from(assertOpened(map, SearchActivity.class), "USER"));

        drawerItem(drawer, R.id.menu_share_app);
        Intent chooser = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Sharing starts a chooser that wraps a send intent, and shows a toast.
        assertEquals("Thanks for sharing our app", ShadowToast.getTextOfLatestToast());

        drawerItem(drawer, R.id.menu_help);
        // Help and terms each start a view intent at a fixed address.
        assertEquals("https://video.example/help", shadowOf(map).getNextStartedActivity().getDataString());
        drawerItem(drawer, R.id.menu_tnc);
        assertEquals("https://social.example/terms", shadowOf(map).getNextStartedActivity().getDataString());

        drawerItem(drawer, R.id.menu_customer_support);
        // Customer support shows a dialog, which its own close button dismisses.
        Dialog support = ShadowDialog.getLatestDialog();
        assertTrue(support.isShowing());
        support.findViewById(R.id.close_customer_support_dialog_btn).performClick();
        idle();
        assertFalse(support.isShowing());

        // The search item of the options menu, not the drawer, also opens search.
        shadowOf(map).clickMenuItem(R.id.search_places);
        assertOpened(map, SearchActivity.class);

        drawerItem(drawer, R.id.menu_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(map).getNextStartedActivity());
        drawerItem(drawer, R.id.menu_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(prefs().getString(KEY + "USER_TYPE", null));
        Intent login = assertOpened(map, UserLogin.class);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
    }

    @Test
    public void eachAlertPieceWritesItsTypeUnderOnePushKeyAndCounts() {
        ActivityController<DriverMapActivity> controller = openMapController();
        // alert_types holds the labels of the alert menu rows; each label is posted in turn.
        String[] pieces = controller.get().getResources().getStringArray(R.array.alert_types);
        for (String piece : pieces) {
            // Each post first backdates the last post time, so the rate limit lets it through.
            allowNextAlert();
            postAlert(controller.get(), piece);
            assertEquals("Thanks for the alert", ShadowToast.getTextOfLatestToast());
        }
        Map<String, Object> records = readMap(ALERTS);
        // Every record has a GeoFire index entry under the same push key.
        assertEquals(records.keySet(), readMap(INDEX).keySet());
        List<String> written = new ArrayList<>();
        for (String key : records.keySet()) {
            SentAlerts alert = read(ALERTS + "/" + key, SentAlerts.class);
            written.add(alert.getAlertType());
            assertNear(LAT, LNG, new GeoPoint(alert.getUserLat(), alert.getUserLng()));
            // The post date uses the dd/MM/yyyy HH:mm:ss form that minutesAgo also writes.
            assertTrue(alert.getAlertPostDate().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
            // GeoFire stores the position as a two-element list under the child l.
            assertEquals(List.of(LAT, LNG), read(INDEX + "/" + key + "/l", Object.class));
        }
        assertEquals(TYPES, written);       // push keys are time-ordered

        // The run's counters reach the driver's record, which had no totals yet, when the map closes.
        closeAfterPause(controller);
        // Eight alerts give 8, and 40 points is 5 per alert; no help requests were made. The
        // totals are whole-number strings here because the record had none stored, unlike the
        // decimals in closingTheMapAddsTheRunToStoredTotalsOnce.
        assertEquals("8", driver().getDriverAlerts());
        assertEquals("40", driver().getDriverPoints());
        assertEquals("0", driver().getDriverRequests());
    }

    @Test
    public void alertsAreRateLimitedAndNotRepeatedNearbyInOneRun() {
        DriverMapActivity map = openMap();
        // The first post of the run goes through without allowNextAlert, since no last post time
        // is saved yet.
        postAlert(map, "Traffic");
        assertEquals(1, readMap(ALERTS).size());

        // A second post straight after is refused by the rate limit, even though its type differs.
        postAlert(map, "Potholes");
        assertEquals("What a day you are having!!!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, readMap(ALERTS).size());

        // With the rate limit passed, the same type at the same place is refused as a duplicate.
        allowNextAlert();
        postAlert(map, "Traffic");
        assertEquals("A similar alert already exists in the area", ShadowToast.getTextOfLatestToast());
        assertEquals(1, readMap(ALERTS).size());

        // A different type at the same place is accepted.
        allowNextAlert();
        postAlert(map, "Potholes");
        assertEquals(2, readMap(ALERTS).size());

        fix(gps(map), LAT - 0.00135, LNG, 10, 0);                 // 150 m on
        allowNextAlert();
        // After the driver has moved on, the same type is accepted again.
        postAlert(map, "Traffic");
        assertEquals("Thanks for the alert", ShadowToast.getTextOfLatestToast());
        assertEquals(3, readMap(ALERTS).size());
    }

    @Test
    public void storedAlertsShowOnceWithTheirIconsAndOldOrRemovedOnesGo() {
        // Marker drawables in TYPES order; each stored alert's marker must be created from the
        // matching one.
        int[] icons = {R.drawable.traffic_marker, R.drawable.bad_weather_marker, R.drawable.demo_marker, R.drawable.accident_marker,
                R.drawable.careless_driver_marker, R.drawable.potholes_marker, R.drawable.broken_vehicle_marker, R.drawable.road_works_marker};
        // Eight alerts five minutes old, each 0.01 degrees (about 1.1 km) further north, so each
        // marker can be told apart by its latitude.
        for (int i = 0; i < TYPES.size(); i++)
            storeAlert("a" + i, TYPES.get(i), 5, LAT + (i + 1) * 0.01);
        // Two more at the driver's spot, 59 and 61 minutes old. The map must keep the first and
        // delete the second from both the records and the index, which places the age cutoff
        // between them.
        storeAlert("recent", "traffic", 59, LAT);
        storeAlert("old", "traffic", 61, LAT);

        DriverMapActivity map = openMap();
        for (int i = 0; i < TYPES.size(); i++) {
            Marker shown = null;
            // A marker matches when its title is Alert and its latitude equals the stored one.
            for (Marker marker : markers(map))
                if ("Alert".equals(marker.getTitle()) && Math.abs(marker.getPosition().getLatitude() - (LAT + (i + 1) * 0.01)) < 1e-9)
                    shown = marker;
            assertNotNull(TYPES.get(i), shown);
            assertEquals(TYPES.get(i) + " in the area", shown.getSnippet());
            assertEquals(TYPES.get(i), icons[i], shadowOf(shown.getIcon()).getCreatedFromResId());
        }

        Map<String, Object> records = readMap(ALERTS), index = readMap(INDEX);
        assertFalse(records.containsKey("old") || index.containsKey("old"));
        assertTrue(records.containsKey("recent") && index.containsKey("recent"));
        // The eight typed alerts plus recent remain, and the same nine show as markers.
        assertEquals(TYPES.size() + 1, records.size());
        assertEquals(TYPES.size() + 1, alertMarkers(map));

        // Deleting a record while the map is open must remove its marker.
        FirebaseDatabase.getInstance().getReference(ALERTS).child("a0").setValue(null);
        idle();
        assertEquals(TYPES.size(), alertMarkers(map));
    }

    @Test
    public void closingTheMapAddsTheRunToStoredTotalsOnce() {
        ActivityController<DriverMapActivity> controller = openMapController();
        UserDetails stored = driver();
        stored.setDriverRequests("5");
        stored.setDriverPoints("10");
        stored.setDriverAlerts("2");
        // Seeds stored totals as strings before one alert is posted in this run.
        driverRef().setValue(stored);
        // The first post of a run needs no allowNextAlert.
        postAlert(controller.get(), "Road works");
        closeAfterPause(controller);

        UserDetails totals = driver();
        // 5 + 0 requests, 10 + 5 points and 2 + 1 alerts, written back as decimal strings.
        assertEquals("5.0", totals.getDriverRequests());
        assertEquals("15.0", totals.getDriverPoints());
        assertEquals("3.0", totals.getDriverAlerts());
        // Writing the same totals again and idling must not add the run a second time: alerts stay
        // at 3.0.
        driverRef().setValue(totals);
        idle();
        assertEquals("3.0", driver().getDriverAlerts());
    }

    @Test
    public void advertsTurnEveryFiveSecondsAndCanBeHidden() {
        DriverMapActivity map = openMap();
        TextView name = map.findViewById(R.id.advertName);
        // The first advert appears within 7 s with its message, and the next one follows within
        // another 7 s.
        assertTrue(until(() -> "Acacia Motors".contentEquals(name.getText()), 7000));
        assertEquals("Acacia Motors advertisement", ((TextView) map.findViewById(R.id.advertMsg)).getText().toString());
        assertTrue(until(() -> "Baobab Tyres".contentEquals(name.getText()), 7000));
        // Back from another screen, the adverts go on turning, past the one a stopping loop may still post.
        opened.get(0).pause().resume();
        // Waits until the advert shown is neither of the two that were current around the pause,
        // which shows that the turning carried on after resume.
        assertTrue(until(() -> !List.of("Baobab Tyres", "Coastline Fuel").contains(name.getText().toString()), 12000));
        map.findViewById(R.id.advertBtn).performClick();
        // The advert button starts a view intent at a fixed address.
        Intent visit = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, visit.getAction());
        assertEquals("https://social.example/app", visit.getDataString());

        View adverts = map.findViewById(R.id.adverts_container);
        View close = map.findViewById(R.id.close_adverts);
        // The close control hides the advert container, and a second tap shows it again.
        close.performClick();
        assertEquals(View.GONE, adverts.getVisibility());
        close.performClick();
        assertEquals(View.VISIBLE, adverts.getVisibility());
    }

    @Test
    public void searchSendsMapsQueriesAroundTheDriver() {
        shadowOf(openMap()).clickMenuItem(R.id.search_places);
        // Search is opened with the intent that the map's menu item started, so its extras carry
        // the driver's position.
        SearchActivity search = open(SearchActivity.class, shadowOf(opened.get(0).get()).getNextStartedActivity()).get();
        EditText text = search.findViewById(R.id.search_activity_search_text);
        View searchButton = search.findViewById(R.id.search_activity_search_btn);
        View directions = search.findViewById(R.id.search_activity_directions_btn);

        text.setText("city park");
        searchButton.performClick();
        assertNull(shadowOf(search).getNextStartedActivity());          // no Maps app: nothing sent

        // Registers a Maps activity that accepts geo and google.navigation view intents; after
        // this, search sends its queries to that package.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        shadowOf(search.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("geo");
        filter.addDataScheme("google.navigation");
        shadowOf(search.getPackageManager()).addIntentFilterForActivity(maps, filter);

        searchButton.performClick();
        // Spaces in typed text are encoded as %20, and the geo query is centred on the driver.
        assertMapsQuery(search, "geo:" + LAT + "," + LNG + "?q=city%20park");
        directions.performClick();
        assertMapsQuery(search, "google.navigation:q=city%20park");

        int[] shortcuts = {R.id.nearby_restaurants, R.id.nearby_hotels, R.id.nearby_petrol_stations, R.id.nearby_banks, R.id.nearby_chemist, R.id.nearby_market};
        // The shortcut queries use + where typed text would use %20.
        String[] queries = {"restaurants", "hotels", "gas+stations", "banks", "pharmacists", "market"};
        for (int i = 0; i < shortcuts.length; i++) {
            search.findViewById(shortcuts[i]).performClick();
            assertMapsQuery(search, "geo:" + LAT + "," + LNG + "?q=" + queries[i]);
        }

        // Text of only spaces counts as empty: each button shows its own toast and starts nothing.
        text.setText("   ");
        searchButton.performClick();
        assertEquals("Please enter the place you would like to search for", ShadowToast.getTextOfLatestToast());
        directions.performClick();
        assertEquals("Please enter the place you would like to navigate to", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(search).getNextStartedActivity());
        // Up leads back to the driver map.
        assertEquals(DriverMapActivity.class.getName(), search.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void longPressSetsTheDestinationThatNavigationRoutesTo() {
        DriverMapActivity map = openMap();
        // With no destination set, the navigate button opens search with the driver's position.
        map.findViewById(R.id.map_navigate_fab).performClick();
        assertNear(LAT, LNG, from(assertOpened(map, SearchActivity.class), "USER"));

        // Two long presses leave a single destination marker, the second one replacing the first.
        map.longPressHelper(new GeoPoint(-1.28, 36.83));
        map.longPressHelper(new GeoPoint(-1.27, 36.84));
        int destinations = 0;
        for (Marker marker : markers(map))
            if (shadowOf(marker.getIcon()).getCreatedFromResId() == R.drawable.searched_place_marker)
                destinations++;
        assertEquals(1, destinations);
        map.findViewById(R.id.map_navigate_fab).performClick();
        // With a destination set, the navigate button opens navigation carrying both the driver's
        // and the destination's positions.
        Intent route = assertOpened(map, NavigationMapActivity.class);
        assertNear(LAT, LNG, from(route, "USER"));
        assertNear(-1.27, 36.84, from(route, "SEARCHED"));

        NavigationMapActivity navigation = open(NavigationMapActivity.class, route).get();
        MapView view = navigation.findViewById(R.id.navigation_map_view);
        // The two-finger gesture must turn the navigation map by more than one degree.
        twoFingerTurn(view);
        assertNotEquals(0f, view.getMapOrientation(), 1f);
        List<String> titles = new ArrayList<>();
        for (Overlay overlay : view.getOverlays())
            if (overlay instanceof Marker)
                titles.add(((Marker) overlay).getTitle());
        // The navigation map holds exactly these two markers, in this order.
        assertEquals(List.of("Your location", "Your destination"), titles);
        // The route polyline arrives asynchronously; it must start at the driver and end at the
        // destination.
        assertTrue(until(() -> polyline(view) != null, 3000));
        List<GeoPoint> points = polyline(view).getActualPoints();
        assertNear(LAT, LNG, points.get(0));
        assertNear(-1.27, 36.84, points.get(points.size() - 1));

        TextView startStop = navigation.findViewById(R.id.navigation_start_stop_btn);
        // The start button toggles its label between Stop and Start.
        startStop.performClick();
        assertEquals("Stop", startStop.getText().toString());
        startStop.performClick();
        assertEquals("Start", startStop.getText().toString());
    }

    @Test
    public void offlineTheMapsSaySoAndNavigationDoesNotRoute() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so the map opens showing offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        DriverMapActivity map = openMap();
        assertNotNull(findText(map.getWindow().getDecorView(), "You are offline"));
        // A connectivity broadcast while still offline must not switch the banner to online, and
        // the drawer header shows Offline.
        map.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertNull(findText(map.getWindow().getDecorView(), "You are online"));
        View header = ((NavigationView) map.findViewById(R.id.map_navigation_view)).getHeaderView(0);
        assertEquals("Offline", text(header, R.id.header_user_location_info));

        map.longPressHelper(new GeoPoint(-1.27, 36.84));
        map.findViewById(R.id.map_navigate_fab).performClick();
        NavigationMapActivity navigation = open(NavigationMapActivity.class, assertOpened(map, NavigationMapActivity.class)).get();
        assertNotNull(findText(navigation.getWindow().getDecorView(), "You are offline"));
        TextView startStop = navigation.findViewById(R.id.navigation_start_stop_btn);
        startStop.performClick();
        // Offline, pressing start leaves the button at its start label.
        assertEquals(navigation.getString(R.string.start), startStop.getText().toString());
        // Waits about 300 ms while idling, then checks that no route was drawn.
        until(() -> false, 300);
        assertNull(polyline(navigation.findViewById(R.id.navigation_map_view)));
    }

    private static void idle() {
        // Runs the tasks due now on the main looper; tasks posted for later are left until the
        // clock reaches them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls the condition, idling the main looper before each check and sleeping 25 ms between
     * checks so other threads and wall-clock timers can progress. It returns false once millis
     * have passed without the condition holding, so until(() -> false, 300) is simply a wait of
     * about 300 ms.
     */
    private static boolean until(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // An interrupt while waiting fails the test.
                throw new AssertionError(e);
            }
        }
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(KEY + "SAFARIWIZ_PREFS", Context.MODE_PRIVATE);
    }

    private void signInDriver() {
        // nanoTime makes each email unique, so creating the user does not meet an address already
        // taken.
        String email = "driver" + System.nanoTime() + "@example.com";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        idle();
        // The uid is read only after idle has let the sign-up task complete and sign the new user
        // in.
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The driver record sits under Users/Drivers/uid, the path that driverRef and driver use.
        driverRef().setValue(new UserDetails(uid, "Dan", email, "0700000000", "Toyota", "default_profile_pic"));
        // USER_TYPE Drivers keeps the map from redirecting, as
        // mapSendsUsersWithoutDriverTypeElsewhere shows.
        prefs().edit().putString(KEY + "USER_TYPE", "Drivers").commit();
    }

    /** A signed-in driver's map, at the position saved by an earlier run. */
    private ActivityController<DriverMapActivity> openMapController() {
        signInDriver();
        // These are the SAFARIWIZ_USER_LOCATION_ keys, not the SAFARIWIZ_LOCATION_ keys that
        // pausing writes.
        prefs().edit().putString(KEY + "SAFARIWIZ_USER_LOCATION_LAT", "" + LAT).putString(KEY + "SAFARIWIZ_USER_LOCATION_LNG", "" + LNG).commit();
        return open(DriverMapActivity.class, null);
    }

    private DriverMapActivity openMap() {
        return openMapController().get();
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // A null intent gives the activity a default one; the controller is recorded for teardown
        // before setup, so an activity that fails during setup is still closed.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        opened.add(controller);
        controller.setup();
        idle();
        return controller;
    }

    private DriverMapActivity create() {
        ActivityController<DriverMapActivity> controller = Robolectric.buildActivity(DriverMapActivity.class);
        opened.add(controller);
        // Runs onCreate only, for checking activities that redirect and finish there.
        return controller.create().get();
    }

    /** Pauses, lets the pause's availability write land, then stops and destroys. */
    private void closeAfterPause(ActivityController<DriverMapActivity> controller) {
        controller.pause();
        assertTrue(until(() -> "NO_ACTIVE_APPOINTMENT".equals(driver().getAvailability()), 3000));
        controller.stop().destroy();
        idle();
    }

    private DatabaseReference driverRef() {
        return FirebaseDatabase.getInstance().getReference("Users").child("Drivers").child(uid);
    }

    private UserDetails driver() {
        return read("Users/Drivers/" + uid, UserDetails.class);
    }

    /**
     * Reads one value through a single-value listener that has to fire during idle. A missing node
     * gives null, while a listener that has not fired or was cancelled leaves out empty, and
     * get(0) then throws.
     */
    private static <T> T read(String path, Class<T> type) {
        List<T> out = new ArrayList<>();
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                out.add(snapshot.getValue(type));
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return out.get(0);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readMap(String path) {
        Map<String, Object> map = read(path, Map.class);
        // An absent node reads as null and is returned as an empty map, so size and key checks
        // still work.
        return map == null ? Map.of() : map;
    }

    private static String minutesAgo(double minutes) {
        // Formats a time the given number of minutes before now in the app's date form; 0.52
        // minutes is 31 200 ms ago.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis() - (long) (minutes * 60000)));
    }

    private static void storeAlert(String key, String type, int minutesAgo, double lat) {
        FirebaseDatabase.getInstance().getReference(ALERTS).child(key).setValue(new SentAlerts(type, minutesAgo(minutesAgo), lat, LNG));
        // Writes the record and its GeoFire entry under the same key, matching what the
        // eachAlertPiece… test finds after posting.
        new GeoFire(FirebaseDatabase.getInstance().getReference(INDEX)).setLocation(key, new GeoLocation(lat, LNG), null);
        idle();
    }

    /** Taps the alerts button, then the row of the piece with this text in the menu it shows. */
    private static void postAlert(DriverMapActivity map, String piece) {
        map.findViewById(R.id.map_alert_fab).performClick();
        ((View) findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), piece).getParent()).performClick();
        idle();
    }

    private static void allowNextAlert() {
        // Sets the last post time 31.2 s back: long enough to pass the limit that refuses an
        // immediate second post.
        prefs().edit().putString(KEY + "SAFARIWIZ_LAST_ALERT_POST_TIME", minutesAgo(0.52)).commit();
    }

    /** The map's LocationManager once RxGps, which subscribes on its own thread, listens to it. */
    private static LocationManager gps(DriverMapActivity map) {
        LocationManager locations = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        // Polls for up to 3 s because the listener is registered from another thread, not during
        // idle.
        assertTrue(until(() -> !shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(), 3000));
        return locations;
    }

    private static Location location(double lat, double lng, float accuracy, long ageMillis) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // Age is given through elapsed real time, so ageMillis 11000 makes a fix look 11 s old
        // while its wall time is the current time.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageMillis * 1000000L);
        return location;
    }

    private static void fix(LocationManager locations, double lat, double lng, float accuracy, long ageMillis) {
        // Delivers the fix to the registered listeners, then idles so the main-thread handling
        // runs.
        shadowOf(locations).simulateLocation(location(lat, lng, accuracy, ageMillis));
        idle();
    }

    /** The USER or SEARCHED position an intent carries. */
    private static GeoPoint from(Intent intent, String which) {
        // Extra names look like the activityViews package plus USER_LOCATION_LAT; a missing extra
        // reads as 0.
        String key = "com.elletec.safariwiz.activityViews." + which + "_LOCATION_";
        return new GeoPoint(intent.getDoubleExtra(key + "LAT", 0), intent.getDoubleExtra(key + "LNG", 0));
    }

    /** The map's markers, those in folders (the alerts') included. */
    private static List<Marker> markers(DriverMapActivity map) {
        // The loop walks a list that grows as it goes: each folder's items are appended and
        // visited later, so nested folders are flattened, and the copy leaves the map's own
        // overlay list untouched.
        List<Overlay> overlays = new ArrayList<>(((MapView) map.findViewById(R.id.map_view)).getOverlays());
        List<Marker> markers = new ArrayList<>();
        for (int i = 0; i < overlays.size(); i++)
            if (overlays.get(i) instanceof Marker)
                markers.add((Marker) overlays.get(i));
            else if (overlays.get(i) instanceof FolderOverlay)
                overlays.addAll(((FolderOverlay) overlays.get(i)).getItems());
        return markers;
    }

    private static int alertMarkers(DriverMapActivity map) {
        int alerts = 0;
        for (Marker marker : markers(map))
            if ("Alert".equals(marker.getTitle()))
                alerts++;
        return alerts;
    }

    private static Marker you(DriverMapActivity map) {
        for (Marker marker : markers(map))
            if ("You are here".equals(marker.getTitle()))
                return marker;
        // Fails when no marker has the title You are here.
        throw new AssertionError("no position marker");
    }

    /** Two fingers 200 px apart, the second moving a quarter turn round the first. */
    private static void twoFingerTurn(View view) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        ids[1].id = 1;
        // Both fingers start at y 200, the first at x 200 and the second at x 400; the second then
        // moves to (200, 400), which turns the line between the fingers a quarter turn.
        at[0].x = at[0].y = at[1].y = 200;
        at[1].x = 400;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // The second pointer goes down, its index shifted into the action bits.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        at[1].x = 200;
        at[1].y = 400;
        until(() -> false, 30);                                  // osmdroid turns the map at most every 25 ms
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // Lifts the second pointer, then the first, to end the gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static Polyline polyline(MapView view) {
        // Returns the first polyline among the map's top-level overlays, or null when there is
        // none.
        for (Overlay overlay : view.getOverlays())
            if (overlay instanceof Polyline)
                return (Polyline) overlay;
        return null;
    }

    private static void assertNear(double lat, double lng, IGeoPoint point) {
        // A tolerance of 1e-4 degrees, about 11 m of latitude.
        assertEquals(lat, point.getLatitude(), 1e-4);
        assertEquals(lng, point.getLongitude(), 1e-4);
    }

    private static void drawerItem(NavigationView drawer, int id) {
        // Triggers the menu item as if it had been tapped, then idles so the activity it starts or
        // the dialog it shows is in place.
        drawer.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static Intent assertOpened(Activity from, Class<?> type) {
        // Each call takes one started intent off the queue, so the checks have to follow the order
        // in which activities were started.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(type.getSimpleName(), next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void assertMapsQuery(SearchActivity search, String uri) {
        Intent sent = shadowOf(search).getNextStartedActivity();
        // Compares action, package and data as one string, so a failure shows all three.
        assertEquals(Intent.ACTION_VIEW + " com.google.android.apps.maps " + uri, sent.getAction() + " " + sent.getPackage() + " " + sent.getDataString());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Depth first, returns the first TextView whose whole text equals the string, or null when
     * none does.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
