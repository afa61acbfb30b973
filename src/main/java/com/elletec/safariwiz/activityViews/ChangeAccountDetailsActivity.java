/*
 * Edits one field of the signed-in user's database record. Which field comes from the
 * "valueBeingChanged" extra ("username", "phone" or "vehicle"). The user type in shared
 * preferences picks the Drivers or ServiceProviders node and the field name written:
 * driverName/userName, driverPhone/userPhone, or driverVehicle for drivers only. Vehicle edits use
 * an autocomplete box filled from the cars array; the others use a text field. Save and cancel
 * both start a fresh AccountActivity and finish this one. The database write completes
 * asynchronously after navigation, so its toast appears over the account screen.
 */
package com.elletec.safariwiz.activityViews;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.elletec.safariwiz.R;
import com.elletec.safariwiz.models.SafariWizConstants;

public class ChangeAccountDetailsActivity extends AppCompatActivity implements SafariWizConstants {

    private static final String TAG = "RoadWiz";

    String value_being_changed;

    Toolbar toolbar;

    EditText new_val;

    Button cancel_change, accept_change;

    TextInputLayout newValContainer;

    //views to deal with editing the user's car
    AutoCompleteTextView changeCar;

    /**
     * Stays null when no user is signed in; the save handler checks this before writing anything.
     */
    DatabaseReference databaseReference;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_account_details);

        // Defaults to driver; only a stored "ServiceProviders" type flips it.
        Boolean isServiceProvider = false;

        SharedPreferences userPrefs = getSharedPreferences(SAFARIWIZ_PREFS, MODE_PRIVATE);
        String userType = userPrefs.getString(SAFARIWIZ_USER_TYPE, null);
        if(userType != null && userType.equals("ServiceProviders")){
            isServiceProvider = true;
        }

        //get user's id
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = firebaseAuth.getCurrentUser();
        if(currentUser != null){
            if(isServiceProvider == false){
                // Points at the user's own record. The field names written later depend on the
                // same driver/service-provider choice.
                databaseReference = FirebaseDatabase.getInstance().getReference("Users").child("Drivers").child(currentUser.getUid());
            }else{
                databaseReference = FirebaseDatabase.getInstance().getReference("Users").child("ServiceProviders").child(currentUser.getUid());
            }
        }

        //get the value being changed
        Intent intent = getIntent();
        if(intent != null){
            // Expected values are "username", "phone" or "vehicle"; anything else reaches the
            // error toast on save.
            value_being_changed = intent.getStringExtra("valueBeingChanged");
        }

        //set up toolbar on activity
        toolbar = (Toolbar) findViewById(R.id.change_account_details_app_bar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null){
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        changeCar = (AutoCompleteTextView) findViewById(R.id.change_usercar);
        // Suggestions come from the cars string array. The user may still type a make that is not
        // in the list.
        String[] carmake = getResources().getStringArray(R.array.cars);
        ArrayAdapter arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, carmake);
        changeCar.setAdapter(arrayAdapter);
        // This visibility is provisional; the check on value_being_changed below sets it again and
        // decides what is shown.
        if(isServiceProvider == false){
            changeCar.setVisibility(View.VISIBLE);
        }else{
            changeCar.setVisibility(View.GONE);
        }

        newValContainer = (TextInputLayout) findViewById(R.id.changeUserDetailsEditText);

        // Exactly one input is shown: the car autocomplete for "vehicle", the text field for
        // everything else.
        if(value_being_changed.equals("vehicle")) {
            changeCar.setVisibility(View.VISIBLE);
            newValContainer.setVisibility(View.GONE);
        }else{
            changeCar.setVisibility(View.GONE);
            newValContainer.setVisibility(View.VISIBLE);
        }

        new_val = (EditText) findViewById(R.id.new_set_value);

        cancel_change = (Button) findViewById(R.id.cancel_change_btn);
        accept_change = (Button) findViewById(R.id.make_change_btn);

        // A named reference to the activity for use as a Context inside the lambdas below.
        ChangeAccountDetailsActivity changeDriverActivity = ChangeAccountDetailsActivity.this;

        // isServiceProvider is reassigned above, so the lambdas cannot capture it; this copy is
        // never reassigned and can be captured.
        boolean isUserServiceProvider = isServiceProvider;

        // Starts a new account screen instead of going back, matching how AccountActivity finishes
        // itself when it opens this one.
        cancel_change.setOnClickListener((v)->{
            Intent intnToProfile = new Intent(changeDriverActivity,  AccountActivity.class);
            startActivity(intnToProfile);
            finish();
        });//end cancel change on click

        accept_change.setOnClickListener((v)->{
            //get changes and set them to firebase db
            if(databaseReference != null){
                //get the value being changed
                String val = "";
                // Only a driver editing the vehicle reads the autocomplete. A service provider on
                // "vehicle" reads the hidden text field, but that value is refused below anyway.
                if(isUserServiceProvider == false && value_being_changed.equals("vehicle")){
                    //get the car details
                    val = changeCar.getText().toString();
                    // An empty car entry is stored as "NONE" rather than an empty string.
                    if(val == null || val.isEmpty()){
                        val = "NONE";
                    }
                } else{
                    // Text fields are saved as typed, with no trimming or validation, so an empty
                    // value overwrites the stored one.
                    val = new_val.getText().toString();
                }

                //save the new value under the matching database field
                if(value_being_changed.equals("username")) {
                    // Service providers keep their name in "userName", drivers in "driverName".
                    if(isUserServiceProvider == true) {
                        databaseReference.child("userName").setValue(val).addOnCompleteListener((task) -> {
                            //if operation was successful, notify the user accordingly
                            if (task.isSuccessful()) {
                                Toast.makeText(changeDriverActivity, "Username changed successfully", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(changeDriverActivity, "A problem occurred while changing username", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }else{
                        databaseReference.child("driverName").setValue(val).addOnCompleteListener((task)->{
                            //if operation was successful, notify the user accordingly
                            if(task.isSuccessful()){
                                Toast.makeText(changeDriverActivity, "Username changed successfully", Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(changeDriverActivity, "A problem occurred while changing username", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                else if(value_being_changed.equals("phone")){
                    // Service providers keep their phone in "userPhone", drivers in "driverPhone".
                    if(isUserServiceProvider == true) {
                        databaseReference.child("userPhone").setValue(val).addOnCompleteListener((task) -> {
                            //if operation was successful, notify the user accordingly
                            if (task.isSuccessful()) {
                                Toast.makeText(changeDriverActivity, "Phone number changed successfully", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(changeDriverActivity, "A problem occurred while changing your phone number", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }else {
                        databaseReference.child("driverPhone").setValue(val).addOnCompleteListener((task) -> {
                            //if operation was successful, notify the user accordingly
                            if (task.isSuccessful()) {
                                Toast.makeText(changeDriverActivity, "Phone number changed successfully", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(changeDriverActivity, "A problem occurred while changing your phone number", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                else if(value_being_changed.equals("vehicle")){
                    // Service providers have no vehicle field, so nothing is written for them.
                    if(isUserServiceProvider == true){
                        Toast.makeText(changeDriverActivity, "Operation not allowed", Toast.LENGTH_SHORT).show();
                    }else {
                        databaseReference.child("driverVehicle").setValue(val).addOnCompleteListener((task) -> {
                            //if operation was successful, notify the user accordingly
                            if (task.isSuccessful()) {
                                Toast.makeText(changeDriverActivity, "Car type changed successfully", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(changeDriverActivity, "A problem occurred while changing your car type", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                else{
                    // Reached only for an unrecognised "valueBeingChanged"; the toast includes the
                    // entered value.
                    Toast.makeText(changeDriverActivity, "An error occured to " + val, Toast.LENGTH_SHORT).show();
                }

                //bring the user back to the account activity
                Intent intent1 = new Intent(changeDriverActivity,  AccountActivity.class);
                // Runs right after the write is started, not after it finishes, so the account
                // screen may still load the old value.
                startActivity(intent1);
                finish();
            }
            else{
                // Reached when onCreate found no signed-in user, so there is no record path to
                // write to.
                Log.e(TAG, "Could not get user's ID");
                Toast.makeText(changeDriverActivity, "An error occured", Toast.LENGTH_SHORT).show();
            }

        });

    }//end oncreate
}//end activity
