/*
 * Shows the splash screen, checks Google Play services, and about one second after each resume
 * sends the driver to the main or the login screen. leaveSplash picks the target. If
 * DriverMessageHandler already holds an activity, the driver goes to LoginActivity or MainActivity
 * to match it. Otherwise the stored credentials are used to log in again through dS before
 * MainActivity opens. Every branch finishes the splash, the login branch once its callback runs.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.service.DriverProtocol;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ivory.Exceptions;
import com.splunk.mint.Mint;

import me.android.tools.reflect.Async;

public class SplashActivity extends DriverFragmentActivity {
	
	/* Time the splash screen stays visible before moving on. */
	private final static long LEAVE_SPLASH_DELAY = 1000;
	private final Handler handler = new Handler();

	@Override
	protected void onResume() {
		super.onResume();
		Mint.logEvent("Splash displayed");
		// Posted on every resume and removed on pause, so only a screen still shown leaves.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				leaveSplash();
			}
		}, LEAVE_SPLASH_DELAY);
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacksAndMessages(null);
	}
	
	// Create splash activity
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
		setContentView(R.layout.splash);
		checkIfMapsIsOk();
	}
	
	/**
	 * Shows the Play services error dialog for the status and returns false when the services are
	 * not usable; otherwise returns true.
	 */
	public boolean checkIfMapsIsOk() {
		int status = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
		boolean mapsOk = true;
	  if (status != ConnectionResult.SUCCESS) {
	      // google play services is not usable
	      /*
	       * Returns status code indicating whether there was an error. Can be one
	       * of following in ConnectionResult: SUCCESS, SERVICE_MISSING,
	       * SERVICE_VERSION_UPDATE_REQUIRED, SERVICE_DISABLED, SERVICE_INVALID.
	       */
	      GooglePlayServicesUtil.getErrorDialog(status,
					this, 1122).show();	     
	      mapsOk = false;
		}
	  return mapsOk;
	}
	
	public void leaveSplash() {
		//if is already initialized
		
		
		if(DriverMessageHandler.instance().getActivity() != null ){
			//if is in login
			if(DriverMessageHandler.instance().getActivity() instanceof LoginActivity){
				startActivity(new Intent(SplashActivity.this, LoginActivity.class));
				finish();
			}else {
				Intent goToMainIntent  = new Intent(this, MainActivity.class);
				// These flags bring an existing MainActivity to the front instead of starting a
				// second one.
				goToMainIntent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(goToMainIntent);
				finish();
			}
		} else {
			Credentials storedCreds = dS.getCredentials();		
			// A missing email or password counts as no credentials: the session is cleared and the
			// driver must log in by hand.
			if (storedCreds == null || storedCreds.getEmail() == null || storedCreds.getPassword() == null) {
				dS.clearSession();
				startActivity(new Intent(this, LoginActivity.class));
				finish();				
			} else {
				dS.login( storedCreds, new Async.Observer<DriverProtocol.SessionIDResponse>() {
					public void onResult (DriverProtocol.SessionIDResponse session) {
						Intent goToMainIntent = new Intent(SplashActivity.this, MainActivity.class);
						goToMainIntent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(goToMainIntent);
						finish();
					}

					public void onError (Throwable ex) {
						// Every failed login goes to the login screen. Only a response status of
						// 104 also clears the stored session first.
						if(ex instanceof Exceptions.ResponseStatusException){
							Exceptions.ResponseStatusException exception = (Exceptions.ResponseStatusException) ex;
							if(exception.status == 104 ){
								dS.clearSession();
								startActivity(new Intent(SplashActivity.this, LoginActivity.class));
								finish();
							} else {
								startActivity(new Intent(SplashActivity.this, LoginActivity.class));
								finish();
							}
						} else {
							startActivity(new Intent(SplashActivity.this, LoginActivity.class));
							finish();
						}
					}
				});
			}

		}
	}

}
