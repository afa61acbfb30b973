/*
 * Shows the activity_posts layout and has no other behaviour.
 */
package com.elletec.safariwiz.activityViews;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.elletec.safariwiz.R;

public class PostsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_posts);
	}
}
