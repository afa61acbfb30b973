/*
 * Robolectric tests that run the driver and service-provider map screens against the Firebase
 * database and auth, then check the help-request flow through the database paths, map markers,
 * dialogs, toasts and started services that the screens leave behind. Each test signs users up
 * with signUp, seeds provider positions as GeoFire entries with available or working, opens
 * screens through start and drives them with clicks. The database and the sign-in are shared by
 * every screen, so clear empties them first and destroy tears down every controller in started.
 * read, poll and the other helpers drain the main looper, so a check only sees callbacks that have
 * run by then.
 */
package com.elletec.safariwiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.elletec.safariwiz.activityViews.AccountActivity;
import com.elletec.safariwiz.activityViews.DriverMapActivity;
import com.elletec.safariwiz.activityViews.ServiceProviderMapActivity;
import com.elletec.safariwiz.models.ServiceProviderDetails;
import com.elletec.safariwiz.models.UserDetails;
import com.elletec.safariwiz.services.HelpRequestsService;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HelpRequestsJobsTest {

    /**
     * Every point shares this longitude, so each offset is pure latitude and 0.01 degrees is about
     * 1.11 km; for example 0.0405 is about 4.5 km, just past the 4 km named in
     * offlineThenNobodyWithinFourKmOffersSupport.
     */
    private static final double LNG = 36.8219;
    /**
     * Row indexes that requestHelp taps in the nine-row help menu; the tests pair row 0 with the
     * "police" list and row 4 with "towServices".
     */
    private static final int POLICE = 0, TOW = 4;
    /**
     * Counts test instances; JUnit makes one instance per test method, so each test gets its own
     * lat and id.
     */
    private static int run;
    /**
     * Each test's driver stands 50 km from the last one's: the app leaves its searches and
     * follow-up listeners attached after its map is gone, so they must not see a later test's data.
     */
    private final double lat = -1.2921 + 0.5 * ++run;
    /**
     * The initializer of lat runs first and bumps run, so id carries the same number; the first
     * instance has lat -0.7921 and id "p1".
     */
    private final String id = "p" + run;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Controllers from start, in start order; a test that closes one itself removes it here first,
     * so destroy does not close it twice.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /**
     * Every test starts from an empty database and no signed-in user, so a path reads as null
     * unless this test wrote it.
     */
    @Before
    public void clear() {
        FirebaseDatabase.getInstance().getReference().setValue(null);
        FirebaseAuth.getInstance().signOut();
        // The manifest's provider gives Picasso its context; Robolectric creates no providers.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void destroy() {
        for (ActivityController<?> c : started) c.pause().stop().destroy();
        idle();
    }

    @Test
    public void providerAcceptsAndDriverFollowsThem() throws Exception {
        // The provider's map is opened before the driver signs up, because each signUp replaces
        // both the signed-in user and the stored user type.
        String provider = signUp(false);
        Activity map = providerMap(provider);
        // The same location providerMap simulated, 0.003 degrees (about 0.33 km) north of lat,
        // close enough for the driver's request to reach.
        Location fix = fix();

        String driver = signUp(true);
        Activity driverMap = start(DriverMapActivity.class);
        requestHelp(driverMap, TOW);
        // The driver's map puts the meeting point on the driver's own position.
        Marker you = (Marker) overlay(driverMap, R.id.map_view, "You are here");
        Marker meeting = (Marker) overlay(driverMap, R.id.map_view, "Meeting point");
        assertEquals(you.getPosition(), meeting.getPosition());
        // The request is stored GeoFire-style, with "l" holding [latitude, longitude] of that
        // position.
        assertEquals(Arrays.asList(you.getPosition().getLatitude(), you.getPosition().getLongitude()), read("DriverRequest/" + driver + "/l"));
        // The nearby provider gets an offer: its DriverSearch/DriverInNeedID holds the driver's
        // uid.
        assertEquals(driver, read("Users/ServiceProviders/" + provider + "/DriverSearch/DriverInNeedID"));
        assertTrue(shownTexts(driverMap).contains("Help found, wait for response"));

        // The offer starts HelpRequestsService with the driver's position as string extras, and
        // the provider's map marks the driver.
        Intent notify = startedService(HelpRequestsService.class);
        assertEquals(String.valueOf(you.getPosition().getLatitude()), notify.getStringExtra("HelpRequestsLatExtra"));
        assertEquals(String.valueOf(you.getPosition().getLongitude()), notify.getStringExtra("HelpRequestsLngExtra"));
        assertEquals(you.getPosition(), ((Marker) overlay(map, R.id.provider_map_view, "Driver in need")).getPosition());
        View accept = map.findViewById(R.id.provider_accept_btn);
        assertEquals(View.VISIBLE, accept.getVisibility());
        accept.performClick();
        idle();
        // After accepting, the offer is deleted and the provider moves from the tow available list
        // to ServiceProvidersWorking, at its GPS location.
        assertNull(read("Users/ServiceProviders/" + provider + "/DriverSearch"));
        assertNull(read("ServiceProviderAvailable/towServices/" + provider));
        assertEquals(Arrays.asList(fix.getLatitude(), fix.getLongitude()), read("ServiceProvidersWorking/" + provider + "/l"));

        // The provider shows on the driver's map only after a delay, so this polls for up to 9 s
        // instead of checking after one idle.
        assertTrue(poll(() -> overlay(driverMap, R.id.map_view, "Your Help") != null, 9000));
        assertEquals(fix.getLatitude(), ((Marker) overlay(driverMap, R.id.map_view, "Your Help")).getPosition().getLatitude(), 1e-9);
        // The marker follows the provider's moves, which add no request to the run.
        working(provider, 0.01);
        idle();
        assertEquals(lat + 0.01, ((Marker) overlay(driverMap, R.id.map_view, "Your Help")).getPosition().getLatitude(), 1e-9);
        working(provider, 0.02);
        // Index 1 is the driver's map and index 0 the provider's; pausing alone must set the
        // driver's availability within 3 s.
        started.get(1).pause();
        assertTrue(poll(() -> "NO_ACTIVE_APPOINTMENT".equals(read("Users/Drivers/" + driver + "/availability")), 3000));
        started.remove(1).stop().destroy();
        idle();
        // The stored count is the string "1", one request for the whole run.
        assertEquals("1", read("Users/Drivers/" + driver + "/driverRequests"));
        // The closed map follows the provider no more.
        ShadowToast.reset();
        working(provider, 0.03);
        idle();
        assertFalse(ShadowToast.showedToast("Help is on its way"));

        map.findViewById(R.id.provider_account_btn).performClick();
        // getNextStartedActivity reads the intent without running the activity.
        assertEquals(AccountActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unansweredRequestLapsesTheSameDriverAsksAgainAndClosingTheMapLeavesTheAvailableList() throws Exception {
        String provider = signUp(false);
        Activity map = providerMap(provider);
        // A driver request at lat, LNG is written straight under the key id, with no driver screen
        // running.
        new GeoFire(FirebaseDatabase.getInstance().getReference("DriverRequest")).setLocation(id, new GeoLocation(lat, LNG), null);
        DatabaseReference search = FirebaseDatabase.getInstance().getReference("Users/ServiceProviders/" + provider + "/DriverSearch/DriverInNeedID");
        search.setValue(id);
        idle();
        // Fails unless the offer started HelpRequestsService.
        startedService(HelpRequestsService.class);
        View accept = map.findViewById(R.id.provider_accept_btn);
        TextView status = map.findViewById(R.id.provider_map_status);
        assertEquals(View.VISIBLE, accept.getVisibility());
        // Moves the looper clock on by 5 s and runs the delayed tasks; by then the unanswered
        // offer has lapsed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, accept.getVisibility());
        assertEquals("Waiting for help requests", status.getText().toString());
        assertNull(read("Users/ServiceProviders/" + provider + "/DriverSearch"));

        // The same driver is offered again, and the status must show it.
        search.setValue(id);
        idle();
        assertEquals("A driver needs help", status.getText().toString());
        startedService(HelpRequestsService.class);
        // Index 0 is the provider's map, the only screen open; closing it must take the provider
        // off the available list and leave nothing working.
        started.remove(0).pause().stop().destroy();
        idle();
        assertNull(read("ServiceProviderAvailable/towServices/" + provider));
        assertNull(read("ServiceProvidersWorking"));
    }

    @Test
    public void offlineThenNobodyWithinFourKmOffersSupport() {
        String driver = signUp(true);
        // One tow provider 0.0405 degrees (about 4.5 km) away, beyond 4 km.
        available("towServices", id, 0.0405);
        Activity driverMap = start(DriverMapActivity.class);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored below.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        requestHelp(driverMap, TOW);
        assertTrue(shownTexts(driverMap).contains("Please get online to request for help"));
        // While offline nothing is written and no meeting point is drawn.
        assertNull(read("DriverRequest"));
        assertNull(overlay(driverMap, R.id.map_view, "Meeting point"));

        shadowOf(cm).setActiveNetworkInfo(online);
        // Back online, the same request searches, widens to 4 km, finds no one and opens the
        // support dialog, leaving no request and no offer stored.
        requestHelp(driverMap, TOW);
        assertTrue(shownTexts(driverMap).contains("Finding help..."));
        assertTrue(ShadowToast.showedToast("Widening radius to: 4km"));
        assertTrue(dialogShowing(driverMap, R.id.close_customer_support_dialog_btn));
        assertNull(read("DriverRequest/" + driver));
        assertNull(read("Users/ServiceProviders/" + id));
        // The search has ended: a provider who comes near later is not asked.
        available("towServices", id + "n", 0.003);
        idle();
        assertNull(read("Users/ServiceProviders/" + id + "n"));
    }

    @Test
    public void cancellingBeforeTheSixSecondFollowUpEndsTheRequest() throws Exception {
        signUp(true);
        available("towServices", id, 0.003);
        Activity driverMap = start(DriverMapActivity.class);
        requestHelp(driverMap, TOW);
        List<TextView> views = new ArrayList<>();
        collect(driverMap.getWindow().getDecorView(), views);
        // Clicks every shown view labelled Cancel, so the test does not depend on which view that
        // is.
        for (TextView v : views) if (v.isShown() && "Cancel".equals(v.getText().toString())) v.performClick();
        idle();
        assertTrue(shownTexts(driverMap).contains("Request cancelled"));
        // Only a wait: up to 7 s of wall-clock time with the looper drained every 50 ms, longer
        // than the six seconds in the test's name; the result is ignored.
        poll(() -> false, 7000);
        assertFalse(ShadowToast.showedToast("Service provider cancelled the request, looking for another..."));
    }

    @Test
    public void policeSearchWidensToElevenKmAndKeepsTheRequest() throws Exception {
        String driver = signUp(true);
        // 0.072 degrees is about 8.0 km, beyond 4 km but inside the 11 km named by the test.
        available("police", id, 0.072);
        Activity driverMap = start(DriverMapActivity.class);
        requestHelp(driverMap, POLICE);
        assertEquals(driver, read("Users/ServiceProviders/" + id + "/DriverSearch/DriverInNeedID"));
        assertNotNull(read("DriverRequest/" + driver));
        assertFalse(dialogShowing(driverMap, R.id.close_customer_support_dialog_btn));
        // Marking the provider as working lets the driver's map show it.
        working(id, 0.072);
        assertTrue(poll(() -> overlay(driverMap, R.id.map_view, "Your Help") != null, 9000));
    }

    @Test
    public void providerWhoDoesNotAnswerIsPassedOver() throws Exception {
        String driver = signUp(true);
        // Two tow providers, about 0.33 km and 0.44 km away.
        available("towServices", id + "a", 0.003);
        available("towServices", id + "b", 0.004);
        Activity driverMap = start(DriverMapActivity.class);
        requestHelp(driverMap, TOW);
        // The test does not fix which provider is offered first, so it finds the one holding the
        // offer and picks the other.
        String other = driver.equals(read("Users/ServiceProviders/" + id + "a/DriverSearch/DriverInNeedID")) ? id + "b" : id + "a";
        // Only one provider holds an offer at a time.
        assertNull(read("Users/ServiceProviders/" + other));
        // Within 9 s the unanswered offer must pass to the other provider.
        assertTrue(poll(() -> driver.equals(read("Users/ServiceProviders/" + other + "/DriverSearch/DriverInNeedID")), 9000));
        working(other, 0.004);
        assertTrue(poll(() -> overlay(driverMap, R.id.map_view, "Your Help") != null, 9000));
    }

    // --- helpers ---

    private String signUp(boolean isDriver) {
        // nanoTime gives each sign-up a distinct email.
        String email = "user" + System.nanoTime() + "@example.com";
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        idle();
        // Sign-up must have completed by the time the looper drains, or getCurrentUser is null
        // here.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        if (isDriver)
            FirebaseDatabase.getInstance().getReference("Users/Drivers/" + uid).setValue(new UserDetails(uid, "Dee", email, "0700000000", "KAA 001A", "default_profile_pic"));
        else
            FirebaseDatabase.getInstance().getReference("Users/ServiceProviders/" + uid).setValue(new ServiceProviderDetails(uid, "Tow Co", "towServices", email, "0711111111", "default_profile_pic"));
        // Stores the user type and a home location at lat, LNG; commit writes synchronously, so
        // the values are in place before the next screen starts.
        app.getSharedPreferences("com.elletec.safariwiz.SAFARIWIZ_PREFS", Context.MODE_PRIVATE).edit()
                .putString("com.elletec.safariwiz.USER_TYPE", isDriver ? "Drivers" : "ServiceProviders")
                .putString("com.elletec.safariwiz.SAFARIWIZ_USER_LOCATION_LAT", String.valueOf(lat))
                .putString("com.elletec.safariwiz.SAFARIWIZ_USER_LOCATION_LNG", String.valueOf(LNG)).commit();
        return uid;
    }

    /**
     * A GPS location 0.003 degrees (about 0.33 km) north of lat, built anew on each call.
     */
    private Location fix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat + 0.003);
        fix.setLongitude(LNG);
        return fix;
    }

    /** The provider's map, once it has put the provider's GPS fix on the available list. */
    private Activity providerMap(String provider) throws InterruptedException {
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity map = start(ServiceProviderMapActivity.class);
        LocationManager lm = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        // The location is simulated again on every round, so a listener registered after the first
        // round still receives one; this gives up after 3 s.
        assertTrue(poll(() -> {
            shadowOf(lm).simulateLocation(fix());
            return read("ServiceProviderAvailable/towServices/" + provider + "/l") != null;
        }, 3000));
        assertEquals(lat + 0.003, ((Marker) overlay(map, R.id.provider_map_view, "You are here")).getPosition().getLatitude(), 1e-9);
        return map;
    }

    private Activity start(Class<? extends Activity> type) {
        // setup() takes the activity through create, start, resume and visible; the controller is
        // recorded for destroy, and the looper is drained so start-up callbacks have run.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type).setup();
        started.add(c);
        idle();
        return c.get();
    }

    /**
     * Writes key dLat degrees north of lat, at LNG, under ServiceProviderAvailable/<service>, with
     * no completion listener.
     */
    private void available(String service, String key, double dLat) {
        new GeoFire(FirebaseDatabase.getInstance().getReference("ServiceProviderAvailable/" + service)).setLocation(key, new GeoLocation(lat + dLat, LNG), null);
    }

    /**
     * Same as available but under ServiceProvidersWorking, the list of providers already on a job.
     */
    private void working(String key, double dLat) {
        new GeoFire(FirebaseDatabase.getInstance().getReference("ServiceProvidersWorking")).setLocation(key, new GeoLocation(lat + dLat, LNG), null);
    }

    /** Opens the help menu and taps the row of the given piece. */
    private static void requestHelp(Activity driverMap, int piece) {
        driverMap.findViewById(R.id.map_request_help_fab).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        List<TextView> rows = new ArrayList<>();
        collect(menu.getWindow().getDecorView(), rows);
        // The menu must hold exactly nine TextViews in tree order; piece picks one and its parent
        // row is clicked, so TOW = 4 taps the fifth row.
        assertEquals(9, rows.size());
        ((View) rows.get(piece).getParent()).performClick();
        idle();
    }

    /**
     * A dialog counts only when it is showing, contains viewId and its context unwraps to owner,
     * following ContextWrapper base contexts until owner or a non-wrapper is reached.
     */
    private static boolean dialogShowing(Activity owner, int viewId) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(viewId) != null) {
                Context c = d.getContext();
                while (c instanceof ContextWrapper && c != owner) c = ((ContextWrapper) c).getBaseContext();
                if (c == owner) return true;
            }
        return false;
    }

    /**
     * isShown keeps only views that are visible along with all their ancestors and attached to a
     * window.
     */
    private static List<String> shownTexts(Activity activity) {
        List<TextView> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        List<String> texts = new ArrayList<>();
        for (TextView v : views) if (v.isShown()) texts.add(v.getText().toString());
        return texts;
    }

    /**
     * Depth-first with each parent before its children, so list indexes follow layout order.
     */
    private static void collect(View view, List<TextView> out) {
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * The first marker with exactly this title, or null, which the tests use to check that none is
     * drawn.
     */
    private static Overlay overlay(Activity activity, int mapId, String title) {
        for (Overlay o : ((MapView) activity.findViewById(mapId)).getOverlays())
            if (o instanceof Marker && title.equals(((Marker) o).getTitle())) return o;
        return null;
    }

    /**
     * Consumes started-service intents in order and drops those of other classes, so each call
     * needs a new start; with none left it throws AssertionError.
     */
    private static Intent startedService(Class<?> type) {
        Intent i;
        while ((i = shadowOf((android.app.Application) RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (type.getName().equals(i.getComponent().getClassName())) return i;
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    private static Object read(String path) {
        // The one-element array lets the anonymous listener hand its value out.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
        // The listener runs as the looper drains; the result stays null when nothing is stored,
        // the read is cancelled or the callback has not run.
        idle();
        return value[0];
    }

    /**
     * Drains the looper and checks done about every 50 ms of wall-clock time until it holds, and
     * returns false once millis have passed.
     */
    private static boolean poll(BooleanSupplier done, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
            if (done.getAsBoolean()) return true;
        }
        return false;
    }

    /**
     * Runs main-looper tasks due at the current looper time without moving the clock; delayed
     * tasks need idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
