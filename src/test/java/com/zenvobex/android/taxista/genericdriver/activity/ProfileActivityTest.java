/*
 * Opens the profile from the main screen's menu and checks the driver's seeded data, then ends the
 * session from the server while the profile is open.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.AppTest;
import com.zenvobex.android.taxista.genericdriver.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ProfileActivityTest extends AppTest {

	@Test
	public void actionBarProfileShowsTheDriversData() {
		MainActivity main = signInToMain();
		main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.action_profile));
		ProfileActivity profile = follow(ProfileActivity.class);
		assertEquals("Ana Garcia", text(profile.profileName));
		assertEquals(EMAIL, text(profile.profileEmail));
		assertEquals("1155550101", text(profile.profilePhone));
		assertEquals("AB123CD", text(profile.profilePlate));
		assertEquals("Toyota", text(profile.profileBrand));
		assertEquals("Corolla", text(profile.profileModel));

		// The company ending the session while the profile is open signs the driver out.
		server.sockets.closeDriver("101", 3000);
		follow(LoginActivity.class);
		// Signing out this way also drops the stored credentials.
		assertNull(profile.getDS().getCredentials());
	}

	private static String text(TextView v) {
		return v.getText().toString();
	}
}
