/*
 * Finishes sign-up for a driver or a service provider whose email and password were entered on the
 * login screen. onCreate reads those values and the role flag from intent extras. It then shows a
 * service spinner for providers or a car autocomplete for drivers. Proceed reads the name, phone
 * and car fields, validates them and creates the Firebase account. It then writes a
 * ServiceProviderDetails or UserDetails record keyed by uid, stores the role in shared preferences
 * and replaces the task with the matching map screen. The spinner listener keeps
 * service_provider_service current for validation and for the saved record.
 */
package com.elletec.safariwiz.activityViews;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.elletec.safariwiz.R;
import com.elletec.safariwiz.models.ServiceProviderDetails;
import com.elletec.safariwiz.models.UserDetails;

/**
 * Acts as its own spinner listener, so onItemSelected can turn the chosen label into the stored
 * service key.
 */
public class UserRegistrationActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    Button back_btn, proceed_btn;
    EditText username_container, userphone_container;
    /**
     * driver_car starts as "none", but every Proceed click overwrites it from the car field.
     */
    String driver_name, driver_phone, driver_car="none";
    AutoCompleteTextView usercar;
    AppCompatSpinner userservice_container;
    TextView tnc_btn;
    private static final String TAG = "SafariWiz";
    String useremail, password;
    FirebaseAuth mAuth;
    DatabaseReference databaseReference;
    ProgressDialog progressDialog;
    /**
     * Read once from the intent in onCreate; it decides which inputs are visible, which checks
     * validate() makes and which database node is written.
     */
    boolean isServiceProvider;
    /**
     * Set only in onItemSelected; it holds the database key for the chosen service, not the label
     * on screen.
     */
    String service_provider_service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_registration);

        mAuth = FirebaseAuth.getInstance();
        progressDialog = new ProgressDialog(this);

        Intent registrationIntent = getIntent();
        if(registrationIntent != null){
            // Email and password are not entered again on this screen; the values sent by the
            // login screen are used as they are to create the account.
            useremail = registrationIntent.getStringExtra("useremail");
            password = registrationIntent.getStringExtra("password");
            // If the extra is missing, the screen defaults to driver registration.
            isServiceProvider = registrationIntent.getBooleanExtra("isServiceProvider", false);
            Log.i(TAG, "username = " + useremail);
            if(isServiceProvider){
                Log.i(TAG, "is service provider = true");
            }else {
                Log.i(TAG, "is service provider = false");
            }
        }else {
            Toast.makeText( this,"There was a problem saving your credentials", Toast.LENGTH_LONG).show();
        }
        // initializing views
        username_container = (EditText) findViewById(R.id.driver_reg_username);
        userphone_container = (EditText) findViewById(R.id.driver_reg_userphone);
        userservice_container = (AppCompatSpinner) findViewById(R.id.driver_reg_userservice);
        // Spinner labels come from R.array.services; onItemSelected must match each label's exact
        // text to map it to a key.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.services, android.R.layout.simple_spinner_dropdown_item);
        userservice_container.setAdapter(adapter); // set the adapter to the spinner
        userservice_container.setOnItemSelectedListener(this);
        usercar = (AutoCompleteTextView) findViewById(R.id.driver_reg_usercar);
        String[] cars = getResources().getStringArray(R.array.cars);
        ArrayAdapter<String> car_adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, cars);
        usercar.setAdapter(car_adapter);

        // set the viewing for user services
        if(!isServiceProvider){
            userservice_container.setVisibility(View.GONE);
            usercar.setVisibility(View.VISIBLE);
        }else {
            userservice_container.setVisibility(View.VISIBLE);
            usercar.setVisibility(View.GONE);
        }

        back_btn = (Button) findViewById(R.id.driver_reg_back_btn);
        // Starts the login screen as a new task instead of finishing, which clears this activity
        // off the stack.
        back_btn.setOnClickListener((View view)->{
            Intent backIntent = new Intent(UserRegistrationActivity.this, UserLogin.class);
            backIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(backIntent);
        });

        tnc_btn = (TextView) findViewById(R.id.driver_reg_tnc_bn);
        tnc_btn.setOnClickListener((View view) ->{
            // Opens the terms page through ACTION_VIEW and leaves the choice of app to the system.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-terms.example/terms"));
            startActivity(intent);
        });
        // proceed registers the account
        proceed_btn = (Button) findViewById(R.id.proceed_btn);
        // Field values are copied into the member fields before validate(), which checks these
        // copies rather than the views.
        proceed_btn.setOnClickListener((View view) -> {
            driver_name = username_container.getText().toString();
            driver_phone = userphone_container.getText().toString();
            driver_car = usercar.getText().toString();
            if (validate()){
                // Both buttons are locked while the account is being created and unlocked when
                // Firebase answers, whatever the outcome.
                proceed_btn.setEnabled(false);
                back_btn.setEnabled(false);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage("Registering Account...");
                progressDialog.show();
                // createUserWithEmailAndPassword also signs the new user in, which is why
                // getCurrentUser() below returns the new account.
                mAuth.createUserWithEmailAndPassword(useremail, password).addOnCompleteListener(
                        (task) -> {
                            progressDialog.dismiss();
                            proceed_btn.setEnabled(true);
                            back_btn.setEnabled(true);
                            if(task.isSuccessful()){
                                FirebaseUser user = mAuth.getCurrentUser();
                                if(user != null){
                                    String uid = user.getUid();
                                    // This uses literal file and key names rather than the
                                    // SafariWizConstants values that UserLogin reads.
                                    SharedPreferences sharedPreferences = this.getSharedPreferences("com.elletec.safariwiz.SAFARIWIZ_PREFS", MODE_PRIVATE);
                                    //call the database
                                    if(isServiceProvider){
                                        databaseReference = FirebaseDatabase.getInstance().getReference("Users")
                                                .child("ServiceProviders").child(uid);
                                        ServiceProviderDetails serviceProviderDetails = new ServiceProviderDetails(uid, driver_name,
                                                service_provider_service,  useremail, driver_phone, "default_profile_pic");
                                        //Save the service provider's details
                                        databaseReference.setValue(serviceProviderDetails);
                                        sharedPreferences.edit().putString("com.elletec.safariwiz.USER_TYPE", "ServiceProviders").apply();
                                        Intent mapIntent = new Intent(UserRegistrationActivity.this, ServiceProviderMapActivity.class);
                                        mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(mapIntent);
                                        finish();
                                    }else {
                                        // An empty car field is saved as "NONE", so a driver
                                        // record never holds an empty car value.
                                        if(driver_car == null || driver_car.isEmpty()){
                                            driver_car = "NONE";
                                        }
                                        databaseReference = FirebaseDatabase.getInstance().getReference("Users")
                                                .child("Drivers").child(uid);
                                        UserDetails userDetails = new UserDetails(uid, driver_name,
                                                useremail, driver_phone, driver_car,
                                                "default_profile_pic");
                                        //Save the Users's details
                                        databaseReference.setValue(userDetails);
                                        sharedPreferences.edit().putString("com.elletec.safariwiz.USER_TYPE", "Drivers").apply();
                                        Intent mapIntent = new Intent(UserRegistrationActivity.this, DriverMapActivity.class);
                                        mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(mapIntent);
                                        finish();
                                    }
                                }
                            }else {
                                Toast.makeText(UserRegistrationActivity.this, "Unable to register you", Toast.LENGTH_SHORT).show();
                            }

                        });
            }
        });
    }

    /**
     * Checks the name, then the service (for providers only), then the phone, stopping at the
     * first failure. For example, the name "Al" has length 2 and fails with the 3-character error
     * before the phone is checked. The phone must match Patterns.PHONE.
     */
    private boolean validate() {
        if (driver_name.equals("") || driver_name.length() < 3) {
            username_container.setError("at least 3 characters");
            return false;
        } else {
            Log.i(TAG, "username = " + username_container.getText().toString());
            username_container.setError(null);
        }
        if(isServiceProvider){
            if (service_provider_service.equals("")){
                Toast.makeText(this, "You must select a service", Toast.LENGTH_SHORT).show();
                return false;
            }else {
                Log.i(TAG, "service = " + service_provider_service);
            }
        }

        if (driver_phone.equals("") || !Patterns.PHONE.matcher(driver_phone).matches()) {
            userphone_container.setError("enter a valid phone number");
            return false;
        } else {
            Log.i(TAG, "phone number = " + driver_phone);
            userphone_container.setError(null);
        }

        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // The cast relies on the simple_spinner_dropdown_item layout that createFromResource was
        // given in onCreate.
        CheckedTextView checkedTextView = (CheckedTextView) view;
        if(checkedTextView.getText().equals("Police")){
            service_provider_service = "police";
        }else if(checkedTextView.getText().equals("Garage services")){
            service_provider_service = "garageServices";
        }else if(checkedTextView.getText().equals("Auto spareparts")){
            service_provider_service = "autoSpareparts";
        }else if(checkedTextView.getText().equals("Fuel services")){
            service_provider_service = "gasServices";
        }else if(checkedTextView.getText().equals("Towing services")){
            service_provider_service = "towServices";
        }else if(checkedTextView.getText().equals("Ambulance")){
            service_provider_service = "ambulance";
        }else if(checkedTextView.getText().equals("Restaurants")){
            service_provider_service = "restaurants";
        }else if(checkedTextView.getText().equals("Hotels")){
            service_provider_service = "hotels";
        }else if(checkedTextView.getText().equals("Taxi services")){
            service_provider_service = "taxiServices";
        }else {
            service_provider_service = "garageService";
            Log.e(TAG, "Error occurred when trying to save the correct service");
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // This only logs; service_provider_service keeps its previous value.
        Log.i(TAG, "Nothing is selected in the services spinner");
    }

}
