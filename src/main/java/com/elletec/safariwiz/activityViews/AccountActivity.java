/*
 * Account screen for the signed-in user: profile image, name and three counters read once from the
 * Realtime Database, plus actions to edit details, share, view terms, log out and return to the
 * map. The user type saved in shared preferences picks the node under "Users" (Drivers or
 * ServiceProviders) and the field names used for reads and writes. Changing the picture is a
 * callback chain: pick an image, optionally ask for storage permission, crop to a square, upload
 * as <uid>.jpg, fetch its download URL, write it to the user record, then call setUpUserDetails to
 * redraw. mCropImageUri carries the picked image across the permission round trip.
 */
package com.elletec.safariwiz.activityViews;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.elletec.safariwiz.R;
import com.elletec.safariwiz.models.SafariWizConstants;
import com.elletec.safariwiz.models.ServiceProviderDetails;
import com.elletec.safariwiz.models.UserDetails;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

public class AccountActivity extends AppCompatActivity implements SafariWizConstants {

    private static final String TAG = "SafariWiz";

    Toolbar toolbar;

    TextView points, requests, alerts;

    TextView change_username, change_profile_pic, change_phone, change_vehicle, share_app_btn, tnc_txt;

    Button logout_btn, back_to_map_btn;

    CircleImageView user_profile_img;

    FirebaseAuth mAuth;

    DatabaseReference userDBRef;

    StorageReference userProfileImageStoreRef;

    /**
     * Set from the "activity" extra in onCreate. It is null when the starting intent carries no
     * such extra.
     */
    String fromActivity = "";

    /**
     * Null only until onCreate runs; after that it is true for service providers and false for
     * everyone else, including a missing preference.
     */
    Boolean isServiceProvider = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        SharedPreferences userTypePrefs = getSharedPreferences(SAFARIWIZ_PREFS, MODE_PRIVATE);
        // The stored string must equal "ServiceProviders" exactly; any other value or an absent
        // key makes the user a driver.
        String userType = userTypePrefs.getString(SAFARIWIZ_USER_TYPE, null);
        if(userType != null && userType.equals("ServiceProviders")){
            isServiceProvider = true;
        }else{
            isServiceProvider = false;
        }


        //initialize toolbar variables
        toolbar = (Toolbar) findViewById(R.id.account_appbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null){
            getSupportActionBar().setTitle(R.string.account);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
        }
        mAuth = FirebaseAuth.getInstance();

        // getStringExtra returns null when the caller did not supply this extra, so the initial ""
        // is overwritten.
        fromActivity = getIntent().getStringExtra("activity");

        //initialize the views for driver's overview details
        user_profile_img = (CircleImageView) findViewById(R.id.account_user_profile_img);
        points = (TextView) findViewById(R.id.points_txt_val);
        requests = (TextView) findViewById(R.id.requests_txt_val);
        alerts = (TextView) findViewById(R.id.alerts_txt_val);

        change_username = (TextView) findViewById(R.id.driver_change_username);
        change_profile_pic = (TextView) findViewById(R.id.driver_change_profile_pic);
        change_phone = (TextView) findViewById(R.id.driver_change_phone_details);
        change_vehicle = (TextView) findViewById(R.id.driver_change_vehicle_details);

        // Vehicle details apply only to drivers, so the option is hidden for service providers.
        if(isServiceProvider == true){
            change_vehicle.setVisibility(View.GONE);
        }//end if
        else{
            change_vehicle.setVisibility(View.VISIBLE);
        }//end else

        //make items in this activity clickable
        change_username.setOnClickListener((v)->{
            // The editing screen reads "valueBeingChanged" to decide which field to edit.
            Intent intn = new Intent(AccountActivity.this, ChangeAccountDetailsActivity.class);
            intn.putExtra("valueBeingChanged", "username");
            startActivity(intn);
            // The editing screen starts a new AccountActivity when it is done, so finishing this
            // one keeps two account screens off the back stack.
            finish();
        });//end onClick

        change_profile_pic.setOnClickListener((v)->{
            selectImage();
        });//end onclick

        change_phone.setOnClickListener((v)->{
            Intent intn = new Intent(AccountActivity.this, ChangeAccountDetailsActivity.class);
            intn.putExtra("valueBeingChanged", "phone");
            startActivity(intn);
            finish();
        });

        change_vehicle.setOnClickListener((v)->{
            Intent intn = new Intent(AccountActivity.this, ChangeAccountDetailsActivity.class);
            intn.putExtra("valueBeingChanged", "vehicle");
            startActivity(intn);
            finish();
        });

        share_app_btn = (TextView) findViewById(R.id.driver_share_app_btn);

        share_app_btn.setOnClickListener((v)->{
            // ACTION_SEND with text/plain lets any app that accepts shared text offer itself in
            // the chooser.
            Intent intent=new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT,"SafariWiz App");
            intent.putExtra(Intent.EXTRA_TEXT,"Download SafariWiz on:\nhttps://play.google.com/store/apps/details?id=com.elletec.safariwiz\n" +
                    "An app that gives real-time direction and road alerts. In addition, you get to receive help in case you are stuck somewhere. Download now!!!");
            startActivity(Intent.createChooser(intent, "Share via.."));
            // The toast appears as soon as the chooser opens, whether or not the user actually
            // shares anything.
            Toast.makeText(AccountActivity.this, "Thanks for sharing our app", Toast.LENGTH_SHORT).show();
        });//end share app on click

        tnc_txt =(TextView) findViewById(R.id.terms_and_cond_btn);

        tnc_txt.setOnClickListener((v)->{
            // Opens the terms page in whatever app handles web URLs.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://company.example/terms"));
            startActivity(intent);
        });//end on click for tnc btn

        logout_btn = (Button) findViewById(R.id.account_logout_btn);

        //set on click listener for the logout button
        logout_btn.setOnClickListener((v)->{
            //alert user of what they are doing
            AlertDialog.Builder builder = new AlertDialog.Builder(AccountActivity.this);
            // Not cancelable, so back or an outside tap cannot dismiss it; the user must pick OK
            // or CANCEL.
            builder.setMessage("You are about to log out").setCancelable(false)
                    .setPositiveButton("OK", (dialog, which)->{
                        //complete sign out action
                        mAuth.signOut();
                        Log.i(TAG, "user signed out");

                        //redirect to login page
                        Intent intn = new Intent(AccountActivity.this, UserLogin.class);
                        // NEW_TASK together with CLEAR_TASK wipes the current task, so back from
                        // the login screen cannot return to screens of the signed-out user.
                        intn.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intn);
                    }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        });//end logout btn on click

        back_to_map_btn = (Button) findViewById(R.id.account_back_map_btn);

        back_to_map_btn.setOnClickListener((v)->{
            // Starts a fresh map activity and finishes this one rather than relying on the back
            // stack.
            Intent intnOtPrvMap = new Intent(AccountActivity.this,  DriverMapActivity.class);
            startActivity(intnOtPrvMap);
            finish();
        });//end on click

        // All profile images share one Storage folder and are told apart by the user ID file name.
        userProfileImageStoreRef = FirebaseStorage.getInstance().getReference().child("UserProfilePics");
        // The Drivers/ServiceProviders choice here matches the one setUpUserDetails makes, so
        // uploads and reads touch the same record.
        if(isServiceProvider == false) { userDBRef = FirebaseDatabase.getInstance().getReference("Users").child("Drivers"); }
        else if(isServiceProvider == true) { userDBRef = FirebaseDatabase.getInstance().getReference("Users").child("ServiceProviders"); }
        setUpUserDetails();
    }//end on create

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Two requests come back here. The picker result starts cropping, and the crop result
        // starts the upload chain.
        super.onActivityResult(requestCode, resultCode, data);

        // handle result of pick image chooser
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == RESULT_OK) {
            // The helper resolves the URI whether the image came from the camera or from a gallery
            // pick.
            Uri imageUri = CropImage.getPickImageResultUri(this, data);
            // For API >= 23 we need to check specifically that we
            // have permissions to read external storage.
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                // request permissions and handle the result in onRequestPermissionsResult()
                mCropImageUri = imageUri;
                // Request code 0 is arbitrary. onRequestPermissionsResult does not check it and
                // looks only at the first grant result.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            } else {
                // no permissions required or already grunted, can start crop image activity
                startCropImageActivity(imageUri);
            }
        }

        //get the results of the cropped image
        if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Parsed before resultCode is checked, so the error branch below can read getError()
            // from it.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                //save the resultant images to firebase storage

                FirebaseUser user = mAuth.getCurrentUser();
                // With no signed-in user there is no ID to name the file, so the cropped image is
                // silently dropped.
                if(user != null){
                    String userID = user.getUid();

                    // The file name is fixed per user, so each new picture replaces the previous
                    // one in Storage.
                    userProfileImageStoreRef.child(userID + ".jpg").putFile(result.getUri()).addOnCompleteListener((task)->{
                        //confirm that the image saving operation was successful
                        if (task.isSuccessful()) {
                            // The download URL can be requested only after the upload task
                            // succeeds; that is why the next call is nested here.
                            Log.i(TAG, "Saved image at storage succesfully");
                            //at this point retrieve the image's download url

                            userProfileImageStoreRef.child(userID + ".jpg").getDownloadUrl().addOnSuccessListener((uri)->{
                                // isServiceProvider is always set in onCreate, so this branch
                                // guards only against the Boolean being unset.
                                if(isServiceProvider == null){
                                    Toast.makeText(AccountActivity.this, "An error occurred, the operation stopped", Toast.LENGTH_SHORT).show();
                                }else if(!isServiceProvider){
                                    //save the image's download url to the user's details in the database
                                    userDBRef.child(userID).child("driverProfileImg").setValue(uri.toString()).addOnCompleteListener((task2)->{
                                        //if the operations complete successfully, reload the user's details
                                        if(!task2.isSuccessful()){
                                            // Drivers keep their picture in "driverProfileImg";
                                            // service providers use "userLogo" in the branch
                                            // below.
                                            Toast.makeText(AccountActivity.this, "Unable to save profile image", Toast.LENGTH_LONG).show();
                                        }
                                        else{
                                            Toast.makeText(AccountActivity.this, "Profile image saved successfully", Toast.LENGTH_SHORT).show();
                                            // Re-reads the whole record so the circle image shows
                                            // the new URL through Picasso.
                                            setUpUserDetails();
                                        }
                                    });
                                }else if(isServiceProvider){
                                    //save the image's download url to the user's details in the database
                                    userDBRef.child(userID).child("userLogo").setValue(uri.toString()).addOnCompleteListener((task2)->{
                                        //if the operations complete successfully, reload the user's details
                                        if(!task2.isSuccessful()){
                                            Toast.makeText(AccountActivity.this, "Unable to save profile image", Toast.LENGTH_LONG).show();
                                        }
                                        else{
                                            Toast.makeText(AccountActivity.this, "Profile image saved successfully", Toast.LENGTH_SHORT).show();
                                            setUpUserDetails();
                                        }
                                    });
                                }
                            }).addOnFailureListener((e)-> Toast.makeText(AccountActivity.this, "Unable to save profile image", Toast.LENGTH_LONG).show());
                        } else {
                            Toast.makeText(AccountActivity.this, "Unable to save profile image", Toast.LENGTH_LONG).show();
                        }
                    });
                }//end if

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {

                // This code means the cropper itself failed. A user cancelling returns a different
                // result code and falls through with no message.
                Log.e(TAG, "Error when cropping", result.getError());

                //notify user that the image cropping has been rejected by the user
                Toast.makeText(this, "Could not get image", Toast.LENGTH_SHORT).show();
            }//end else if
        }//end if requestCode image crop
    }//end onActivityResult


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // mCropImageUri is null if no pick led here, for example when the request is replayed, so
        // cropping starts only with a stored URI and a granted first permission.
        if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCropImageActivity(mCropImageUri);
        } else {
            Toast.makeText(this, "Permissions are not granted", Toast.LENGTH_LONG).show();
        }
    }//end onRequest

    /**
     * Start crop image activity for the given image.
     */
    private void startCropImageActivity(Uri imageUri) {
        // A 1:1 aspect ratio keeps the result square, which fits the circular profile view;
        // rotation, flipping and multi-touch are left to the user.
        CropImage.activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setAspectRatio(1, 1)
                .setMultiTouchEnabled(true)
                .setAllowCounterRotation(true)
                .setAllowFlipping(true)
                .setAllowRotation(true)
                .start(this);
    }//end startCropImageActivity

    /**
     * Written only in onActivityResult when a permission request has to come first, and read back
     * in onRequestPermissionsResult.
     */
    Uri mCropImageUri;


    @Override
    protected void onStart() {
        super.onStart();

    }//end on start

    private void selectImage(){
        // The library's picker builds a chooser that offers camera and gallery sources; its result
        // returns with PICK_IMAGE_CHOOSER_REQUEST_CODE.
        CropImage.startPickImageActivity(this);
    }//end chooseImage()


    /**
     * checks whether the application has access to the internet or not
     * so as to perform more accurate operations
     */
    private boolean isOnline(){
        // Returns true only when a ConnectivityManager exists and its active network is connected
        // or connecting. No service or no active network both give false.
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connMgr != null){
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if(networkInfo != null && networkInfo.isConnectedOrConnecting()){
                return true;
            }
            else{
                return false;
            }
        }
        else{
            return false;
        }
    }//end isOnline()

    /**
     * this method gets the user's details from the database.
     * the user's details include the text displayed and the profile image of a user
     */
    private void setUpUserDetails(){
        // Without a signed-in user nothing is loaded, but the image tap listener at the end is
        // still attached.
        FirebaseUser user = mAuth.getCurrentUser();
        if(user != null){
            String userID = user.getUid();
            //get user's details from database in account activity
            DatabaseReference databaseReference;
            // The path is Users/Drivers/<uid> or Users/ServiceProviders/<uid>, matching userDBRef.
            if(isServiceProvider == false){
                databaseReference = FirebaseDatabase.getInstance().getReference("Users").child("Drivers").child(userID);
            }else{
                databaseReference = FirebaseDatabase.getInstance().getReference("Users").child("ServiceProviders").child(userID);
            }

            // Single-value listener: the data is read once, so later remote changes do not refresh
            // the screen until this method runs again, as it does after a picture upload.
            databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if(dataSnapshot.exists()){
                        // Defaults stay empty strings when getValue returns null, so the null
                        // check further down passes and the screen gets blank values.
                        String driverName = "", profileImg = "", points = "", requests = "", alerts = "";
                        if(isServiceProvider == false){
                            //this is a driver
                            UserDetails userDetails = dataSnapshot.getValue(UserDetails.class);
                            // Drivers and service providers use different model classes whose
                            // getters read differently named fields. Both are copied into the same
                            // five local variables.
                            if(userDetails != null){
                                driverName = userDetails.getDriverName();
                                profileImg = userDetails.getDriverProfileImg();
                                points = userDetails.getDriverPoints();
                                requests = userDetails.getDriverRequests();
                                alerts = userDetails.getDriverAlerts();
                            }
                        }else if(isServiceProvider == true){
                            //this is a service provider
                            ServiceProviderDetails userDetails = dataSnapshot.getValue(ServiceProviderDetails.class);
                            if(userDetails != null){
                                driverName = userDetails.getUserName();
                                profileImg = userDetails.getUserLogo();
                                points = userDetails.getUserPoints();
                                requests = userDetails.getUserRequests();
                                alerts = userDetails.getUserAlerts();
                            }
                        }
                        // If any one field is missing from the record, nothing is displayed and
                        // the views keep their layout values.
                        if(driverName == null || profileImg == null || alerts == null || requests == null || points == null){
                            Log.e(TAG, "Driver snapshot value is null");
                        }
                        else{
                            // The counters are shown as strings straight from the record, with no
                            // formatting.
                            Log.i(TAG, "Found driver's name to be " + driverName);
                            Log.i(TAG, "Found driver's img to be " + profileImg);

                            //set the found user's profile image
                            Picasso.get().load(profileImg).placeholder(R.drawable.user_profile_placeholder).into(user_profile_img);

                            //set the found user's name to the screen
                            TextView displayName = (TextView) findViewById(R.id.user_profile_account_name);
                            // These IDs are the same ones bound to the points, requests and alerts
                            // fields in onCreate.
                            TextView pointsTxt = (TextView) findViewById(R.id.points_txt_val);
                            TextView requestsTxt = (TextView) findViewById(R.id.requests_txt_val);
                            TextView alertsTxt = (TextView) findViewById(R.id.alerts_txt_val);

                            displayName.setText(driverName);
                            pointsTxt.setText(points);
                            requestsTxt.setText(requests);
                            alertsTxt.setText(alerts);
                        }
                    }
                    else{
                        //the user does not exist yet in the db
                        Log.e(TAG, "Error when retrieving user info from database");
                        // Shown when the snapshot has no data, for example a user whose record
                        // does not exist under the chosen type node.
                        Toast.makeText(AccountActivity.this, "Connection error", Toast.LENGTH_LONG).show();
                    }
                }//end ondataChange

                // Called when the read is refused or fails; only a log entry is written and the
                // screen is not updated.
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    // Getting user details failed, log a message
                    Log.e(TAG, "Error getting user profile picture", databaseError.toException());
                }//end onCancelled
            });//end addapter
        }

        // Adds a second way to start the picker besides the change-picture text, and re-sets it on
        // every call.
        user_profile_img.setOnClickListener((v)->{
            selectImage();
        });//pick a new profile image when the image is tapped

    }//end setUpUserDetails()
}//end account class
