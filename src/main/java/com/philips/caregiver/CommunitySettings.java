/*
 * Shows the community settings layout and starts AddCommunity when its create button is tapped;
 * the screen keeps no state of its own.
 */
package com.philips.caregiver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class CommunitySettings extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_community_settings);
		
		Button createCommunity = (Button) findViewById(R.id.btnCreateCommunity);
		createCommunity.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				// The application context only names the target class here; startActivity still
				// runs on this activity.
				Intent createcomm = new Intent(getApplicationContext(), AddCommunity.class);
				startActivity(createcomm);
			}
		});
		
	}

}
