/*
 * Fills the profile fields from the DriverService credentials on each resume, then loads the photo
 * in the background and keeps the layout's image when none comes back. The screen registers with
 * DriverMessageHandler, and its DriverActivityController handles socket messages. Back closes the
 * sidebar first.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.views.Sidebar;
import com.splunk.mint.Mint;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

/**
 * The signed-in driver's data and photo, as the credentials hold them.
 */
public class ProfileActivity extends DriverFragmentActivity {

	@Inject.Content
	public ImageView profilePhoto;
	@Inject.Content
	public TextView profileName, profileEmail, profilePhone, profilePlate, profileBrand, profileModel;

	protected Sidebar sidebar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		goToSplashOnRestart = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		mController = new DriverActivityController(this);
		DriverMessageHandler.instance().setActivity(this);
		sidebar = getSidebar();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered again on each resume, so socket messages reach this screen after returning to
		// it.
		DriverMessageHandler.instance().setActivity(this);
		Credentials cred = dS.getCredentials();
		// With no credentials the fields keep their layout contents.
		if (cred == null)
			return;
		// With first name "Ana" and no last name, the result is "Ana". With no first name and last
		// name "Ruiz", " Ruiz" is trimmed to "Ruiz".
		String name = cred.getFirstName() != null ? cred.getFirstName() : "";
		if (cred.getLastName() != null)
			name = (name + " " + cred.getLastName()).trim();
		profileName.setText(name);
		profileEmail.setText(cred.getEmail());
		profilePhone.setText(cred.getPhone());
		profilePlate.setText(cred.plate);
		profileBrand.setText(cred.brandCompany);
		profileModel.setText(cred.model);
		try {
			// The observer gets null when signed out or when the server has no photo. Errors are
			// ignored, so the placeholder stays.
			dS.getPhoto(new Async.Observer<Bitmap>() {
				@Override
				public void onResult(Bitmap pic) {
					if (pic != null)
						profilePhoto.setImageBitmap(pic);
				}

				@Override
				public void onError(Throwable error) {
				}
			});
		} catch (Exception e) {
			Mint.logException(e);
		}
	}

	@Override
	public void onBackPressed() {
		if (sidebar != null && sidebar.isVisible()) {
			sidebar.hide();
		} else {
			super.onBackPressed();
		}
	}
}
