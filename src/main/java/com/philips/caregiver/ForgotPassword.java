/*
 * Lets a user request a password reset by email. onCreate builds a reusable no-network dialog and
 * wires the reset button. A click reads the email field and checks connectivity, then either shows
 * a dialog or starts ResetLoginTask with the endpoint and the email. The task posts through
 * RestHelper off the main thread. Back on the main thread it either toasts a confirmation and
 * closes the screen (non-null reply) or shows an error dialog (null reply).
 */
package com.philips.caregiver;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

public class ForgotPassword extends SherlockActivity {
    private static final String URL = "https://api.carepartner.example/member/reset_password";

    AlertDialog.Builder builder;
    AlertDialog alert;
    ProgressBar spinner;
    
    //Check if device has network connection or not
    private boolean isNetworkAvailable() {
    	// Only Wi-Fi and mobile networks are checked, and the device counts as online if either
    	// reports connected. A network type the device lacks comes back as null, hence the null
    	// checks.
    	ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
    			Context.CONNECTIVITY_SERVICE);
    	NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    	return (wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected());
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		spinner = (ProgressBar)findViewById(R.id.rprogressbar);
		Button reset = (Button) findViewById(R.id.btnReset);
		builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.no_internet))
    		.setMessage(getResources().getString(R.string.no_internet_msg))
    		.setCancelable(false)
    		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    			}
    		});
    	// Built once here and reused by every click that finds no network; its OK button only
    	// dismisses it.
    	alert = builder.create();
		
		reset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The field is looked up on every click, so the text is read as it stands at the
				// moment of the click.
				EditText txtemail = (EditText) findViewById(R.id.txtResetEmail);
				String email = txtemail.getText().toString();
				if(isNetworkAvailable())
				{
					// Only an empty string is rejected; whitespace or a malformed address is sent
					// as typed.
					if (email.length() != 0) {
						// Order matters: doInBackground reads the URL from params[0] and the email
						// from params[1].
						new ResetLoginTask().execute(
								URL, email);
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPassword.this);
						builder.setTitle(getResources().getString(R.string.error))
					    		.setMessage(getResources().getString(R.string.error_password_required))
					    		.setCancelable(false)
					    		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					    			public void onClick(DialogInterface dialog, int id) {
					    			}
					    		});
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
				else{
					alert.show();
				}

			}
		});
	}

	private class ResetLoginTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String result;
			RestHelper rhelper = new RestHelper();
			result = rhelper.postResetPassword(params[0], params[1]);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// The reply is only tested for null and its content is never inspected, so any
			// non-null reply counts as success.
			if (result != null) {
				spinner.setVisibility(View.GONE);
				Toast.makeText(ForgotPassword.this, getResources().getString(R.string.confirmation_password_email), Toast.LENGTH_SHORT).show();
				finish();
			} else {
				spinner.setVisibility(View.GONE);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPassword.this);
				builder.setTitle(getResources().getString(R.string.error))
			    		.setMessage(getResources().getString(R.string.error_password_email))
			    		.setCancelable(false)
			    		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    			public void onClick(DialogInterface dialog, int id) {
			    			}
			    		});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
	
	
}
