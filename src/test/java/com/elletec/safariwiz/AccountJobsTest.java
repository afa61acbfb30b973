/*
 * Robolectric tests drive the sign-in, registration, account, picture and details screens against
 * Firebase Auth and the Realtime Database, and check what each screen shows, starts and writes.
 * Each test begins with an empty database and no session. It builds accounts with records under
 * "Drivers" or "ServiceProviders", then works the screens through helpers that run the main looper
 * after each step, so listeners and posted work finish before the asserts. Navigation is read from
 * the next intent recorded on an activity's shadow, and each read removes that intent. The chosen
 * role is checked in the shared preference key USER_TYPE.
 */
package com.elletec.safariwiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.elletec.safariwiz.activityViews.*;
import com.elletec.safariwiz.models.ServiceProviderDetails;
import com.elletec.safariwiz.models.UserDetails;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.PicassoProvider;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/** Sign in, registration, the account screen, its picture and its details. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Password for every account the tests create. The sign-in test expects the five-character
     * "abc12" to be refused on the password field.
     */
    private static final String PW = "secret1";
    /**
     * Serves as both the database node and the saved role for providers. Drivers use the literal
     * "Drivers".
     */
    private static final String SP = "ServiceProviders";
    /**
     * Sign-in is expected to save the role under this key. userType reads it, and signedIn writes
     * it directly.
     */
    private static final String USER_TYPE = "com.elletec.safariwiz.USER_TYPE";
    /**
     * The session carries from one helper to the next, so the account created last is the one
     * signed in.
     */
    private final FirebaseAuth auth = FirebaseAuth.getInstance();

    /**
     * Runs before each test and removes the whole database root and any session, so no record or
     * sign-in leaks between tests.
     */
    @Before
    public void clear() {
        Robolectric.setupContentProvider(PicassoProvider.class); // Robolectric creates no manifest provider
        FirebaseDatabase.getInstance().getReference().setValue(null);
        auth.signOut();
    }

    /**
     * Signs in a driver with the provider box unchecked and a provider with it checked. Each must
     * open its own map and save its role.
     */
    @Test
    public void signInOpensTheMapOfTheCheckedRole() {
        // Both accounts exist before the form is used. newUser leaves the provider signed in,
        // which is why signOut comes next.
        String driver = newUser("Drivers", driverRecord()), provider = newUser(SP, providerRecord());
        auth.signOut();
        opens(signIn(driver, PW, false), DriverMapActivity.class);
        assertEquals("Drivers", userType());
        auth.signOut();
        opens(signIn(provider, PW, true), ServiceProviderMapActivity.class);
        assertEquals(SP, userType());
    }

    /**
     * Checks each refusal: a malformed address and a short password get field errors, and a wrong
     * password gets a toast. An account whose record is under the other role gets a toast, starts
     * nothing and saves no role.
     */
    @Test
    public void signInRefusesBadFieldsWrongPasswordAndTheOtherRole() {
        String driver = newUser("Drivers", driverRecord()), provider = newUser(SP, providerRecord());
        auth.signOut();
        UserLogin login = signIn("not-an-address", PW, false);
        assertNotNull(error(login, R.id.driver_email));
        login = signIn(driver, "abc12", false);
        assertNotNull(error(login, R.id.driver_password));
        // The field check must stop the attempt before any account is signed in.
        assertNull(auth.getCurrentUser());
        signIn(driver, "wrong-password", false);
        assertEquals("Unable to login", toast());
        assertNull(auth.getCurrentUser());

        // The credentials are right, and only the checked role differs from the stored record.
        login = signIn(driver, PW, true);
        assertEquals("You are not registered as a service provider", toast());
        assertNull(next(login));
        auth.signOut();
        login = signIn(provider, PW, false);
        assertEquals("You are not registered as a driver", toast());
        assertNull(next(login));
        assertNull(userType());
    }

    /**
     * With a session already present, opening UserLogin must go straight to the map of whichever
     * role has a record for the current uid.
     */
    @Test
    public void signedInUserSkipsTheFormToTheMapOfTheRecordTheyHave() {
        newUser("Drivers", driverRecord());
        opens(open(UserLogin.class, null), DriverMapActivity.class);
        assertEquals("Drivers", userType());
        // Creating the provider replaces the driver's session, so the second UserLogin sees only
        // the provider record.
        newUser(SP, providerRecord());
        opens(open(UserLogin.class, null), ServiceProviderMapActivity.class);
        assertEquals(SP, userType());
        newUser(email()); // signed in without a record: the form stays
        assertNull(next(open(UserLogin.class, null)));
    }

    @Test
    public void registerWritesTheRecordOfEachRoleAndOpensItsMap() {
        String driver = email();
        // register fills the login form, taps register, and opens the registration screen with the
        // intent that tap started.
        UserRegistrationActivity reg = register(driver, false);
        // For a driver the service chooser is hidden. For a provider, further down, the car field
        // is hidden instead.
        assertEquals(View.GONE, reg.findViewById(R.id.driver_reg_userservice).getVisibility());
        click(reg, R.id.driver_reg_tnc_bn);
        assertEquals(Intent.ACTION_VIEW, shadowOf(reg).getNextStartedActivity().getAction());
        // Back must lead to UserLogin. The same activity is then still used to finish registering.
        click(reg, R.id.driver_reg_back_btn);
        opens(reg, UserLogin.class);
        proceed(reg, "Dan Driver", "0712345678");
        opens(reg, DriverMapActivity.class);
        assertEquals("Drivers", userType());
        UserDetails d = read(users("Drivers", auth.getUid()), UserDetails.class);
        assertEquals("Dan Driver", d.getDriverName());
        assertEquals(driver, d.getDriverEmail());
        // No car was given on this form, and the record is expected to hold "NONE".
        assertEquals("NONE", d.getDriverVehicle());

        auth.signOut();
        reg = register(email(), true);
        assertEquals(View.GONE, reg.findViewById(R.id.driver_reg_usercar).getVisibility());
        // Robolectric's spinner passes onItemSelected no view unless real selection is on.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The property is cleared in finally so that a failed selection cannot leave real spinner
        // selection on for later tests.
        try {
            ((Spinner) reg.findViewById(R.id.driver_reg_userservice)).setSelection(4); // Towing services
            // Runs the posted onItemSelected callback before the form is submitted.
            idle();
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        proceed(reg, "Tow Co", "0722000111");
        opens(reg, ServiceProviderMapActivity.class);
        assertEquals(SP, userType());
        ServiceProviderDetails p = read(users(SP, auth.getUid()), ServiceProviderDetails.class);
        assertEquals("Tow Co", p.getUserName());
        // The spinner's towing entry must be stored as the key "towServices".
        assertEquals("towServices", p.getUserService());
    }

    /**
     * Checks that a two-letter name is refused on the name field. A three-letter name with a
     * non-numeric phone must fail only on the phone. An address already in auth must give a toast,
     * start nothing and write nothing under Users.
     */
    @Test
    public void registrationRefusesShortNameBadPhoneAndTakenEmail() {
        String taken = email();
        // taken exists in auth with no database record, so only the account creation can fail for
        // it.
        newUser(taken);
        auth.signOut();
        UserRegistrationActivity reg = register(email(), false);
        proceed(reg, "Al", "0712345678");
        assertNotNull(error(reg, R.id.driver_reg_username));
        proceed(reg, "Ali", "call me");
        // Once the name is valid, its earlier error must be gone.
        assertNull(error(reg, R.id.driver_reg_username));
        assertNotNull(error(reg, R.id.driver_reg_userphone));
        assertNull(auth.getCurrentUser());

        reg = register(taken, false);
        proceed(reg, "Ali", "0712345678");
        assertEquals("Unable to register you", toast());
        assertNull(next(reg));
        // Reading the Users node as Object gives null when the node is absent, which shows that no
        // record was written.
        assertNull(read(FirebaseDatabase.getInstance().getReference("Users"), Object.class));
    }

    /**
     * Reaches the account screen from both the drawer item and the header picture. It then checks
     * the driver's shown values, the share and terms intents, the back button, the declared parent
     * and logout through its confirm dialog.
     */
    @Test
    public void accountShowsTheDriverRecordAndItsLinksWork() {
        signedIn("Drivers", driverRecord());
        DriverMapActivity map = open(DriverMapActivity.class, null);
        NavigationView drawer = map.findViewById(R.id.map_navigation_view);
        drawer.getMenu().performIdentifierAction(R.id.menu_account_settings, 0);
        opens(map, AccountActivity.class);
        drawer.getHeaderView(0).findViewById(R.id.map_user_profile_img).performClick();
        opens(map, AccountActivity.class);

        AccountActivity account = account();
        // The name and the values "15", "3" and "7" come straight from driverRecord.
        assertEquals("Dan", text(account, R.id.user_profile_account_name));
        assertEquals("15", text(account, R.id.points_txt_val));
        assertEquals("3", text(account, R.id.requests_txt_val));
        assertEquals("7", text(account, R.id.alerts_txt_val));
        assertEquals(View.VISIBLE, account.findViewById(R.id.driver_change_vehicle_details).getVisibility());
        click(account, R.id.driver_share_app_btn);
        Intent share = shadowOf(account).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        click(account, R.id.terms_and_cond_btn);
        assertEquals(Intent.ACTION_VIEW, shadowOf(account).getNextStartedActivity().getAction());
        click(account, R.id.account_back_map_btn);
        opens(account, DriverMapActivity.class);
        // The toolbar's up button leads to the manifest's parent (Robolectric does not carry out navigateUpTo).
        assertEquals(DriverMapActivity.class.getName(), account().getSupportParentActivityIntent().getComponent().getClassName());

        account = account();
        click(account, R.id.account_logout_btn);
        // The logout click only opens a confirm dialog, so the session stays until the dialog's
        // positive button is pressed.
        assertNotNull(auth.getCurrentUser());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the sign-out and the move to UserLogin run before they are checked.
        idle();
        assertNull(auth.getCurrentUser());
        opens(account, UserLogin.class);
    }

    @Test
    public void accountOfAProviderShowsTheNewRecordHidesTheVehicleAndKeepsDefaultsForAnIncompleteRecord() {
        String uid = signedIn(SP, providerRecord());    // as registration writes it: totals at "0"
        ServiceProviderMapActivity map = open(ServiceProviderMapActivity.class, null);
        click(map, R.id.provider_account_btn);
        opens(map, AccountActivity.class);
        AccountActivity account = account();
        assertEquals(View.GONE, account.findViewById(R.id.driver_change_vehicle_details).getVisibility());
        assertEquals("Tow Co", text(account, R.id.user_profile_account_name));
        // Joins the three values so that a single assert covers all of them.
        assertEquals("0 0 0", text(account, R.id.points_txt_val) + " " + text(account, R.id.requests_txt_val) + " " + text(account, R.id.alerts_txt_val));

        // updateChildren rewrites only these three keys. Each later account() builds a new screen
        // that reads the record again.
        users(SP, uid).updateChildren(Map.<String, Object>of("userPoints", "4", "userRequests", "5", "userAlerts", "6"));
        account = account();
        assertEquals("4", text(account, R.id.points_txt_val));
        assertEquals("5", text(account, R.id.requests_txt_val));
        assertEquals("6", text(account, R.id.alerts_txt_val));

        // With userAlerts gone the record is incomplete, and the screen must keep its defaults: an
        // empty name and "0" points, even though the name is still stored.
        users(SP, uid).child("userAlerts").setValue(null);
        account = account();
        assertEquals("", text(account, R.id.user_profile_account_name));
        assertEquals("0", text(account, R.id.points_txt_val));
    }

    /**
     * Runs the picker, crop and upload chain for a driver and then for a provider. It checks that
     * the stored URL names the uid and leads to an existing file, and that a picked file which
     * does not exist gives an error toast.
     */
    @Test
    public void changingThePictureCropsUploadsAndSavesItsUrlForEachRole() throws Exception {
        // A real PNG, 40 by 20 pixels, is written so that the crop activity has an image to
        // decode.
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String uid = signedIn("Drivers", driverRecord());
        AccountActivity account = account();
        changePicture(account, image);
        assertEquals("Profile image saved successfully", toast());
        assertStored(read(users("Drivers", uid).child("driverProfileImg"), String.class), uid);
        // missing.png is never written, so the chain has no image to read.
        changePicture(account, new File(image.getParent(), "missing.png"));
        assertEquals("Could not get image", toast());

        // signedIn creates and signs in a new provider, so the account() below belongs to that
        // provider.
        uid = signedIn(SP, providerRecord());
        changePicture(account(), image);
        assertEquals("Profile image saved successfully", toast());
        assertStored(read(users(SP, uid).child("userLogo"), String.class), uid);
    }

    /**
     * Edits the name, phone and vehicle for a driver and the name and phone for a provider, each
     * through its own editor screen. It then checks that cancel returns without writing.
     */
    @Test
    public void changeDetailsWritesEachFieldOfEachRoleAndReturnsToAccount() {
        String uid = signedIn("Drivers", driverRecord());
        change(R.id.driver_change_username, "Daniel", "Username");
        change(R.id.driver_change_phone_details, "0799", "Phone number");
        // An empty car type is expected to be saved as "NONE".
        change(R.id.driver_change_vehicle_details, "", "Car type");
        UserDetails d = read(users("Drivers", uid), UserDetails.class);
        assertEquals("Daniel", d.getDriverName());
        assertEquals("0799", d.getDriverPhone());
        assertEquals("NONE", d.getDriverVehicle());

        uid = signedIn(SP, providerRecord());
        change(R.id.driver_change_username, "Tow King", "Username");
        change(R.id.driver_change_phone_details, "0711", "Phone number");
        ServiceProviderDetails p = read(users(SP, uid), ServiceProviderDetails.class);
        assertEquals("Tow King", p.getUserName());
        assertEquals("0711", p.getUserPhone());
        // Types a value and cancels. The stored name must stay the one from the last accepted
        // change.
        ChangeAccountDetailsActivity edit = editor(R.id.driver_change_username);
        type(edit, R.id.new_set_value, "Nobody");
        click(edit, R.id.cancel_change_btn);
        opens(edit, AccountActivity.class);
        assertEquals(AccountActivity.class.getName(), edit.getSupportParentActivityIntent().getComponent().getClassName());
        assertEquals("Tow King", read(users(SP, uid), ServiceProviderDetails.class).getUserName());
    }

    /**
     * nanoTime gives a new address on each call, so accounts created in one run do not share an
     * email.
     */
    private static String email() { return "u" + System.nanoTime() + "@mail.example"; }

    /**
     * Creates the account with PW. The uid is read straight after the call, with no wait on the
     * task it returns.
     */
    private String newUser(String email) {
        auth.createUserWithEmailAndPassword(email, PW);
        return auth.getUid();
    }

    private static DatabaseReference users(String role, String uid) {
        return FirebaseDatabase.getInstance().getReference("Users").child(role).child(uid);
    }

    /**
     * The test only relies on this record's name and on the strings "15", "3" and "7", which the
     * account screen must show.
     */
    private static UserDetails driverRecord() {
        return new UserDetails("id", "Dan", "d@x.io", "0712345678", "Toyota", "default_profile_pic", "15", "3", "7");
    }

    private static ServiceProviderDetails providerRecord() {
        // Built with the six-argument constructor, the same record registration is expected to
        // write, with all totals at "0".
        return new ServiceProviderDetails("id", "Tow Co", "towServices", "p@x.io", "0722000111", "default_profile_pic");
    }

    private static SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.elletec.safariwiz.SAFARIWIZ_PREFS", 0);
    }

    /**
     * Null when no role has been saved.
     */
    private static String userType() { return prefs().getString(USER_TYPE, null); }

    /** A new account, signed in, with a record under the role; returns its email. */
    private String newUser(String role, Object record) {
        String email = email();
        // Writes the record under the uid of the account just created and signed in.
        users(role, newUser(email)).setValue(record);
        return email;
    }

    /** As sign-in leaves it: signed in, its role saved; returns the uid. */
    private String signedIn(String role, Object record) {
        newUser(role, record);
        // commit writes at once, so the next activity opened sees the role.
        prefs().edit().putString(USER_TYPE, role).commit();
        return auth.getUid();
    }

    /**
     * Registers a one-shot listener, runs the main looper and returns whatever the listener
     * stored. If the listener has not fired, or the read was cancelled, the result is null. The
     * one-element array holds the value because a local captured by the anonymous class cannot be
     * reassigned.
     */
    private static <T> T read(DatabaseReference ref, Class<T> type) {
        Object[] out = new Object[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                out[0] = snapshot.getValue(type);
            }

            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        // Casting null returns null, so a missing node needs no special case.
        return type.cast(out[0]);
    }

    private static AccountActivity account() { return open(AccountActivity.class, null); }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static <A extends Activity> A open(Class<A> type, Intent intent) {
        // setup takes the activity through create, start and resume and makes it visible. idle
        // then drains the work it posted.
        A activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static void click(Activity activity, int id) {
        // The looper is run after each click, so navigation and toasts triggered by it are
        // recorded before anything is checked.
        activity.findViewById(id).performClick();
        idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Removes the next started intent, so each call uses up one. Returns null when nothing was
     * started.
     */
    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static void opens(Activity activity, Class<?> next) { assertEquals(next.getName(), next(activity)); }

    private static String toast() { return ShadowToast.getTextOfLatestToast(); }

    private static CharSequence error(Activity activity, int id) {
        // Null when the field shows no error.
        return ((EditText) activity.findViewById(id)).getError();
    }

    /** Fills UserLogin's form and taps the button. */
    private static UserLogin login(String email, String password, boolean provider, int button) {
        UserLogin login = open(UserLogin.class, null);
        type(login, R.id.driver_email, email);
        type(login, R.id.driver_password, password);
        ((AppCompatCheckBox) login.findViewById(R.id.service_provider_radion_btn)).setChecked(provider);
        click(login, button);
        return login;
    }

    private static UserLogin signIn(String email, String password, boolean provider) {
        return login(email, password, provider, R.id.driver_login);
    }

    private static UserRegistrationActivity register(String email, boolean provider) {
        // The register tap is expected to start the registration screen. That same intent is
        // replayed to open it with the form's data.
        UserLogin login = login(email, PW, provider, R.id.driver_register);
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(UserRegistrationActivity.class.getName(), intent.getComponent().getClassName());
        return open(UserRegistrationActivity.class, intent);
    }

    private static void proceed(UserRegistrationActivity reg, String name, String phone) {
        type(reg, R.id.driver_reg_username, name);
        type(reg, R.id.driver_reg_userphone, phone);
        click(reg, R.id.proceed_btn);
    }

    private static void assertStored(String url, String uid) {
        // The path must end in the uid's .jpg under UserProfilePics. The second check needs the
        // URL's path to name an existing local file.
        assertTrue(url.endsWith("/UserProfilePics/" + uid + ".jpg"));
        assertTrue(new File(Uri.parse(url).getPath()).isFile());
    }

    /** Picker, crop activity, upload: each result handed back as Android would. */
    private static void changePicture(AccountActivity account, File picked) {
        click(account, R.id.driver_change_profile_pic);
        // The first activity started for a result is the picker. Answering it with the file's Uri
        // must make the account screen start the crop.
        Intent picker = shadowOf(account).getNextStartedActivityForResult().intent;
        shadowOf(account).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent cropIntent = shadowOf(account).getNextStartedActivityForResult().intent;
        // The crop activity runs for real, so its result code and intent are the ones the account
        // screen receives.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        shadowOf(account).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // Lets the upload, the database write and the toast finish.
        idle();
    }

    private static ChangeAccountDetailsActivity editor(int entry) {
        AccountActivity account = account();
        click(account, entry);
        // Opens the editor with the intent the clicked entry started, so its extras pick the field
        // to edit.
        return open(ChangeAccountDetailsActivity.class, shadowOf(account).getNextStartedActivity());
    }

    /** Types the value, accepts, goes back to AccountActivity with the toast. */
    private static void change(int entry, String value, String what) {
        // The vehicle entry is edited through change_usercar, and the name and phone through
        // new_set_value.
        int field = entry == R.id.driver_change_vehicle_details ? R.id.change_usercar : R.id.new_set_value;
        ChangeAccountDetailsActivity edit = editor(entry);
        // Checks that the editor shows the field that matches the entry.
        assertEquals(View.VISIBLE, edit.findViewById(field).getVisibility());
        type(edit, field, value);
        click(edit, R.id.make_change_btn);
        opens(edit, AccountActivity.class);
        assertEquals(what + " changed successfully", toast());
    }
}
