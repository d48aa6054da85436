/*
 * Checks the toast shown by the about menu item and by the GPS button: version, device serial,
 * address, position and satellite count, built in the same order by info. Before any fix, the
 * address is unknown and the position is 0,0. The second toast uses a stubbed geocoder and a
 * reported position.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.telephony.TelephonyManager;

import com.zenvobex.android.taxista.genericdriver.AppTest;
import com.zenvobex.android.taxista.genericdriver.DriverApplication;
import com.zenvobex.android.taxista.genericdriver.LocationTest;
import com.zenvobex.android.taxista.genericdriver.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MainGpsInfoTest extends AppTest {

	private static String info(MainActivity main, String address, String position) {
		return "Version: 1.0\n\nS/N: 356938035643809\n\n" + main.getString(R.string.address) + ": " + address
				+ "\n\n" + main.getString(R.string.location) + ": " + position
				+ "\n\n" + main.getString(R.string.satellites_detected) + ": " + DriverApplication.satelite;
	}

	@Test
	public void gpsButtonAndAboutShowVersionSerialAddressPositionAndSatellites() throws Exception {
		// Granted so the app can read the device id set on the telephony shadow.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		MainActivity main = signInToMain();
		shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");

		shadowOf(main).clickMenuItem(R.id.actionbar_about);
		assertEquals(info(main, main.getString(R.string.unknown), "lat/lng: (0.0,0.0)"), ShadowToast.getTextOfLatestToast());

		Address address = new Address(Locale.getDefault());
		address.setAddressLine(0, "Avenida Corrientes 1234");
		// The geocoder is private to the controller, so reflection reaches it and its shadow
		// returns the given address for the lookup.
		Field geocoder = MainActivityController.class.getDeclaredField("mGeocoder");
		geocoder.setAccessible(true);
		shadowOf((Geocoder) geocoder.get(main.getController())).setFromLocation(Collections.singletonList(address));
		LocationTest.report(-34.6037, -58.3816, 8);
		main.gps.performClick();
		assertEquals(info(main, "Avenida Corrientes 1234", "lat/lng: (-34.6037,-58.3816)"), ShadowToast.getTextOfLatestToast());
	}
}
