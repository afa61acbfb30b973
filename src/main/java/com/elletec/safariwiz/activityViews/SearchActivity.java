/*
 * Lets the user search for a typed place, get turn-by-turn directions to it, or look up one of six
 * nearby categories. Each of these hands a URI to the Google Maps app. onCreate reads the user's
 * coordinates from the launching Intent and wires one shared onClick to all eight views. Each
 * onClick branch disables both buttons, hides the keyboard and builds either a geo: or a
 * google.navigation: URI. openGoogleMaps then re-enables the buttons on every path, and launches
 * Maps only when the coordinates are set and the app is installed.
 */
package com.elletec.safariwiz.activityViews;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import com.elletec.safariwiz.R;

public class SearchActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String USER_AGENT = "com.elletec.safariwiz.v_1";

    /**
     * Extra keys with the same values as those in NavigationMapActivity.
     */
    public static final String USER_LOCATION_LAT = "com.elletec.safariwiz.activityViews.USER_LOCATION_LAT";
    public static final String USER_LOCATION_LNG = "com.elletec.safariwiz.activityViews.USER_LOCATION_LNG";
    public static final String SEARCHED_LOCATION_LAT = "com.elletec.safariwiz.activityViews.SEARCHED_LOCATION_LAT";
    public static final String SEARCHED_LOCATION_LNG = "com.elletec.safariwiz.activityViews.SEARCHED_LOCATION_LNG";

    private ImageButton btn;
    private AppCompatButton btn2;
	private TextView restaurants;
	private TextView hotels;
	private TextView gasStations;
	private TextView banks;
	private TextView chemist;
	private TextView market;

	/**
	 * Null until onCreate reads the Intent; openGoogleMaps refuses to launch while either value is
	 * null.
	 */
	private Double userLocationLat = null, userLocationLng = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra yields 0.0, not null.
			userLocationLat = intent.getDoubleExtra(USER_LOCATION_LAT, 0.000000);
			userLocationLng = intent.getDoubleExtra(USER_LOCATION_LNG, 0.000000);
		}

        Toolbar searchAppBar = (Toolbar) findViewById(R.id.search_activity_appbar);
		setSupportActionBar(searchAppBar);

		//creates close button on left-hand side
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
		}

		TextView heading = (TextView) findViewById(R.id.search_activity_textview);

        btn = (ImageButton) findViewById(R.id.search_activity_search_btn);
		// One listener serves all eight views; onClick dispatches on the view id.
		btn.setOnClickListener(SearchActivity.this);

        btn2 = (AppCompatButton) findViewById(R.id.search_activity_directions_btn);
		btn2.setOnClickListener(SearchActivity.this);

		restaurants = (TextView) findViewById(R.id.nearby_restaurants);
		restaurants.setOnClickListener(this);

		hotels = (TextView) findViewById(R.id.nearby_hotels);
		hotels.setOnClickListener(this);

		gasStations = (TextView) findViewById(R.id.nearby_petrol_stations);
		gasStations.setOnClickListener(this);

		banks = (TextView) findViewById(R.id.nearby_banks);
		banks.setOnClickListener(this);

		chemist = (TextView) findViewById(R.id.nearby_chemist);
		chemist.setOnClickListener(this);

		market = (TextView) findViewById(R.id.nearby_market);
		market.setOnClickListener(this);

    }

	// clicked to transition away from this activity
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.search_activity_search_btn: {
				// buttons stay disabled while the request is handled
                btn.setEnabled(false);
                btn2.setEnabled(false);
				// Keeps the soft keyboard hidden while Maps is being opened.
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                EditText editText = findViewById(R.id.search_activity_search_text);
                String searchedLocation = editText.getText().toString();
                // Whitespace-only input counts as empty. In that case the buttons are re-enabled
                // here, because openGoogleMaps is never called.
                if (!searchedLocation.trim().isEmpty()) {
                	// Percent-escapes the text; for example, "city park" becomes "city%20park".
                	// With a latitude of -1.28 and a longitude of 36.82 the query is
                	// "geo:-1.28,36.82?q=city%20park", a search centred on the user.
                	String searchedLocationLatLng = Uri.encode(searchedLocation);
                    openGoogleMaps("geo:" + userLocationLat + "," + userLocationLng + "?q=" + searchedLocationLatLng);
				} else{
                    btn.setEnabled(true);
                    btn2.setEnabled(true);
                    Toast.makeText(this, "Please enter the place you would like to search for", Toast.LENGTH_SHORT).show();
				}
				break;
			}

			case R.id.search_activity_directions_btn: {
                // buttons stay disabled while the request is handled
                btn.setEnabled(false);
                btn2.setEnabled(false);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                EditText editText = findViewById(R.id.search_activity_search_text);
                String searchedLocation = editText.getText().toString();
                if (!searchedLocation.trim().isEmpty()) {
                    String searchedLocationLatLng = Uri.encode(searchedLocation);
                    // A google.navigation URI carries no origin, so Maps routes from the device's
                    // own position. openGoogleMaps still requires the stored coordinates to be
                    // non-null before it launches.
                    openGoogleMaps("google.navigation:q=" + searchedLocationLatLng);
                } else{
                    btn.setEnabled(true);
                    btn2.setEnabled(true);
                    Toast.makeText(this, "Please enter the place you would like to navigate to", Toast.LENGTH_SHORT).show();
                }
				break;
			}

			// The category shortcuts ignore the text field and send a fixed keyword centred on the
			// user's coordinates.
			case R.id.nearby_banks: {
				btn.setEnabled(false);
				btn2.setEnabled(false);
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				openGoogleMaps("geo:" + userLocationLat + "," + userLocationLng + "?q=" + "banks");
				break;
			}

			case R.id.nearby_chemist: {
				btn.setEnabled(false);
				btn2.setEnabled(false);
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				openGoogleMaps("geo:" + userLocationLat + "," + userLocationLng + "?q=" + "pharmacists");
				break;
			}

			case R.id.nearby_hotels: {
				btn.setEnabled(false);
				btn2.setEnabled(false);
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				openGoogleMaps("geo:" + userLocationLat + "," + userLocationLng + "?q=" + "hotels");
				break;
			}

			case R.id.nearby_market: {
				btn.setEnabled(false);
				btn2.setEnabled(false);
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				openGoogleMaps("geo:" + userLocationLat + "," + userLocationLng + "?q=" + "market");
				break;
			}

			case R.id.nearby_petrol_stations: {
				btn.setEnabled(false);
				btn2.setEnabled(false);
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				// The "+" stands for a space in the query keyword.
				openGoogleMaps("geo:" + userLocationLat + "," + userLocationLng + "?q=" + "gas+stations");
				break;
			}

			case R.id.nearby_restaurants: {
				btn.setEnabled(false);
				btn2.setEnabled(false);
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				openGoogleMaps("geo:" + userLocationLat + "," + userLocationLng + "?q=" + "restaurants");
				break;
			}

			// Reached only for a view id not listed above.
			default:
				Toast.makeText(this, "No action recorded", Toast.LENGTH_SHORT).show();
		}
	}

    // open Google Maps here
    private void openGoogleMaps(String query) {
		if (userLocationLat != null && userLocationLng != null) {
			Uri gmmIntentUri = Uri.parse(query);
			Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
			// Restricts the Intent to the Google Maps app. If that app is absent, resolveActivity
			// returns null and the buttons are re-enabled without any message.
			mapIntent.setPackage("com.google.android.apps.maps");
			if (mapIntent.resolveActivity(getPackageManager()) != null) {
				// The buttons are re-enabled before leaving, so they work when the user returns.
				btn.setEnabled(true);
				btn2.setEnabled(true);
				startActivity(mapIntent);
			} else {
				btn.setEnabled(true);
				btn2.setEnabled(true);
			}
		} else {
			btn.setEnabled(true);
			btn2.setEnabled(true);
			Toast.makeText(this, "Could not get your location", Toast.LENGTH_SHORT).show();
		}
    }
}
