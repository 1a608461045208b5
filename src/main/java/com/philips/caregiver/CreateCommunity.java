/*
 * Shows the create-community screen, whose button opens AddCommunity, and records a Flurry session
 * between onStart and onStop.
 */
package com.philips.caregiver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockActivity;
import com.flurry.android.FlurryAgent;

public class CreateCommunity extends SherlockActivity {
	/**
	 * Set in every onCreate and never cleared in this class, so it holds the most recently created
	 * instance for other classes to reach.
	 */
	public static Activity exit;
	
	@Override    
	 protected void onStart() {
		  super.onStart();
		  FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		 }
		 
		 @Override
		 protected void onStop() {
		  super.onStop();
		  
		  FlurryAgent.onEndSession(this);
		 	 
		 }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_community);

		
		Button create = (Button) findViewById(R.id.btnCreateComm);
		exit = this;
		
		create.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				Intent add_comm = new Intent(CreateCommunity.this, AddCommunity.class);
				startActivity(add_comm);
			}
		});
		
	}

}
