/*
 * Signs users in with Firebase email and password and sends each one to the map screen for their
 * role. On start, if Firebase already has a signed-in user, it looks up the uid under
 * Users/ServiceProviders first and, only if no record is found there, under Users/Drivers. A match
 * stores the role in shared preferences and replaces the task with the matching map activity. The
 * login button validates the form, signs in, then checks only the branch chosen by the
 * service-provider checkbox. The register button passes the validated email, password and checkbox
 * state to the registration screen. Both flows share one progress dialog, which onPause dismisses.
 */
package com.elletec.safariwiz.activityViews;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.elletec.safariwiz.R;
import com.elletec.safariwiz.models.SafariWizConstants;

/**
 * Implements SafariWizConstants so that SAFARIWIZ_PREFS and SAFARIWIZ_USER_TYPE can be used
 * unqualified as the preference file name and the key for the stored role.
 */
public class UserLogin extends AppCompatActivity implements SafariWizConstants {
    private EditText useremail;
    private TextInputEditText password;
    private AppCompatButton login, register_driver;
    /**
     * One dialog serves both the automatic session check and manual sign-in; its message is reset
     * before each show().
     */
    private ProgressDialog progressDialog;
    private static final String TAG = "SafariWiz";
    /**
     * Shared FirebaseAuth instance; whether it holds a current user decides if onCreate tries an
     * automatic redirect.
     */
    FirebaseAuth mAuth;
    private AppCompatCheckBox isServiceProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);

        progressDialog = new ProgressDialog(this);
        // The role is written under SAFARIWIZ_USER_TYPE as either "ServiceProviders" or "Drivers",
        // the same name as the database node where the uid was found.
        SharedPreferences sharedPreferences = this.getSharedPreferences(SAFARIWIZ_PREFS, MODE_PRIVATE);

//      Get the instance of firebaseAuth
        mAuth = FirebaseAuth.getInstance();
        // A non-null user means Firebase still holds a session, so the role lookup runs without
        // asking for credentials.
        FirebaseUser user = mAuth.getCurrentUser();
        if(user != null){
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Please wait...");
            progressDialog.show();

            String userID = user.getUid();
            // This is a single-value read: the listener fires once and is then removed, so later
            // changes to the node do not trigger navigation again.
            FirebaseDatabase.getInstance().getReference("Users").child("ServiceProviders")
                    .child(userID).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    if(snapshot.exists()){
                        // if the user is available in the service providers category
                        Log.i(TAG, "User had already logged in");
                        progressDialog.dismiss();
                        sharedPreferences.edit().putString(SAFARIWIZ_USER_TYPE, "ServiceProviders").apply();
                        Intent map_activity_intent = new Intent(UserLogin.this, ServiceProviderMapActivity.class);
                        // NEW_TASK together with CLEAR_TASK removes this login screen and
                        // everything beneath it, so Back from the map cannot return here.
                        map_activity_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(map_activity_intent);
                        finish();
                    }else {
                        // otherwise check the drivers' category
                        FirebaseDatabase.getInstance().getReference("Users").child("Drivers")
                                .child(userID).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                if (snapshot.exists()){
                                    Log.i(TAG, "User had already logged in");
                                    progressDialog.dismiss();
                                    sharedPreferences.edit().putString(SAFARIWIZ_USER_TYPE, "Drivers").apply();
                                    Intent map_activity_intent = new Intent(UserLogin.this, DriverMapActivity.class);
                                    map_activity_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(map_activity_intent);
                                    finish();
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {
                                // A failed read is only logged, and the user stays on the form.
                                Log.e(TAG, "Checking if user is driver in login activity: ", error.toException());
                            }
                        });
                    }
                    // This runs right after the driver query starts, before its result arrives, so
                    // the dialog closes and the form is shown while that lookup is still pending.
                    if(progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    Log.e(TAG, "Checking if user is service provider in login activity: ",error.toException());
                    // On a cancelled read the dialog is closed and the form remains, so the user
                    // can sign in by hand.
                    progressDialog.dismiss();
                }
            });
        }else {
            Log.i(TAG, "User had not logged in");
        }
        // initializing views
        useremail = (EditText) findViewById(R.id.driver_email);
        password = (TextInputEditText) findViewById(R.id.driver_password);
        login = (AppCompatButton) findViewById(R.id.driver_login);
        register_driver = (AppCompatButton) findViewById(R.id.driver_register);
        // set buttons to enabled
        login.setEnabled(true);
        register_driver.setEnabled(true);

        isServiceProvider = (AppCompatCheckBox) findViewById(R.id.service_provider_radion_btn);

        // Login runs only when validate() passes; the checkbox and both buttons stay locked until
        // the sign-in task completes, so a second tap cannot start a parallel attempt.
        login.setOnClickListener((View view) -> {
            if (validate()){
                login.setEnabled(false);
                register_driver.setEnabled(false);
                isServiceProvider.setEnabled(false);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage("Authenticating...");
                progressDialog.show();
                // The Editable can be null; in that case the toast in the else branch is shown and
                // no sign-in call is made.
                if (password.getText() != null){
                    // Attempt to sign in using firebase
                    mAuth.signInWithEmailAndPassword(useremail.getText().toString(), password.getText().toString())
                            .addOnCompleteListener((task) ->{
                                // The controls are unlocked as soon as Firebase answers, before
                                // the role lookup, so the form can be edited again while that read
                                // is pending.
                                progressDialog.dismiss();
                                login.setEnabled(true);
                                register_driver.setEnabled(true);
                                isServiceProvider.setEnabled(true);
                                if (task.isSuccessful()){
                                    // After a successful sign-in, getUid() gives the signed-in
                                    // user's id; if it is null, the role lookup is skipped and
                                    // nothing further happens.
                                    String uid = mAuth.getUid();
                                    if(uid != null) {
                                        // The checkbox selects the only branch that is queried;
                                        // unlike the automatic path above, there is no fallback to
                                        // the other role.
                                        if (isServiceProvider.isChecked()){
                                            // If it is a service provider, check under service providers
                                            FirebaseDatabase.getInstance().getReference("Users").child("ServiceProviders").child(uid)
                                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                                        @Override
                                                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                            if(snapshot.exists()){
                                                                sharedPreferences.edit().putString(SAFARIWIZ_USER_TYPE, "ServiceProviders").apply();
                                                                Intent serviceProviderMapIntent = new Intent(UserLogin.this, ServiceProviderMapActivity.class);
                                                                serviceProviderMapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                startActivity(serviceProviderMapIntent);
                                                                finish();
                                                            }else {
                                                                // Authentication succeeded but this role has no
                                                                // record, so the user is told and stays here;
                                                                // nothing signs the Firebase session out.
                                                                Toast.makeText(UserLogin.this, "You are not registered as a service provider", Toast.LENGTH_SHORT).show();
                                                            }
                                                        }

                                                        @Override
                                                        public void onCancelled(@NonNull DatabaseError error) {
                                                            Log.e(TAG, "Error when logging in as a service provider", error.toException());
                                                        }
                                                    });
                                        }else {
                                            FirebaseDatabase.getInstance().getReference("Users").child("Drivers")
                                                    .child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                                                        @Override
                                                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                                                            if(snapshot.exists()){
                                                                sharedPreferences.edit().putString(SAFARIWIZ_USER_TYPE, "Drivers").apply();
                                                                Intent mapIntent = new Intent(UserLogin.this, DriverMapActivity.class);
                                                                mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                startActivity(mapIntent);
                                                                finish();
                                                            }else {
                                                                Toast.makeText(UserLogin.this, "You are not registered as a driver", Toast.LENGTH_SHORT).show();
                                                            }
                                                        }

                                                        @Override
                                                        public void onCancelled(@NonNull DatabaseError error) {
                                                            // A read error is only logged; the form was already
                                                            // re-enabled above.
                                                            Log.e(TAG, "Error when logging in as a driver", error.toException());
                                                        }
                                                    });
                                        }

                                    }
                                }else {
                                    // Every sign-in failure gets the same generic message,
                                    // whatever the task's exception was.
                                    Toast.makeText(UserLogin.this, "Unable to login", Toast.LENGTH_SHORT).show();
                                }
                            });
                }else{
                    Toast.makeText(UserLogin.this, "Error in the password field", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Registration does not contact Firebase here; it validates the same fields and forwards
        // them to UserRegistrationActivity.
        register_driver.setOnClickListener((View view) ->{
            login.setEnabled(false);
            register_driver.setEnabled(false);
            isServiceProvider.setEnabled(false);
            if (validate() && password.getText() != null){
                login.setEnabled(true);
                register_driver.setEnabled(true);
                isServiceProvider.setEnabled(true);
                // The extra keys useremail, password and isServiceProvider are the ones
                // UserRegistrationActivity.onCreate reads back.
                Intent registerIntent = new Intent(UserLogin.this, UserRegistrationActivity.class);
                registerIntent.putExtra("useremail", useremail.getText().toString());
                registerIntent.putExtra("password", password.getText().toString());
                if(isServiceProvider.isChecked()){
                    registerIntent.putExtra("isServiceProvider", true);
                }else {
                    registerIntent.putExtra("isServiceProvider", false);
                }
                // This activity is not finished, so Back from the registration screen returns to
                // this form.
                startActivity(registerIntent);

            }else {
                Toast.makeText(UserLogin.this, "Error in the password field", Toast.LENGTH_SHORT).show();
            }
            // The controls are enabled again on both paths, so the disabling at the top lasts only
            // for this synchronous handler.
            login.setEnabled(true);
            register_driver.setEnabled(true);
            isServiceProvider.setEnabled(true);
        });
    }

    private boolean validate(){
        if (useremail.getText().toString().equals("") || !Patterns.EMAIL_ADDRESS.matcher(useremail.getText().toString()).matches()){
            useremail.setError("enter a valid email address even when registering");
            return false;
        }else {
            useremail.setError(null);
        }

        if (password.getText().toString().equals("") || password.getText().toString().length() < 6) {
            password.setError("should be at least 6 characters");
            return false;
        }else {
            password.setError(null);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing here keeps the dialog from staying attached when the activity goes to the
        // background or the map screen replaces it.
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }
}
