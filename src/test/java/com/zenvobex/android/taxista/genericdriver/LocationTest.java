/*
 * Checks that a GPS fix from the host's location service reaches the main screen. A coarse fix
 * (250 m accuracy) leaves the lost-GPS icon and level 0. An accurate fix (8 m) shows the GPS icon,
 * sets the state drawable to level 1 and becomes the app's location. Fixes that arrive after the
 * screen is destroyed no longer change that screen.
 */
package com.zenvobex.android.taxista.genericdriver;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.Menu;

import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocationTest extends AppTest {

	/** The host (the phone's location service) reports a fix from its GPS, a second after the last one. */
	public static Location report(double lat, double lng, float accuracy) {
		// Idling one second first gives each fix a later time than the previous one. The short
		// idle after simulateLocation lets the listeners run before the caller asserts.
		idle(1000);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle(10);
		return l;
	}

	/**
	 * The same menu object is read after each fix, so its items show the changes the screen makes
	 * to them.
	 */
	@Test
	public void hostFixReachesTheMainScreensGpsIcon() {
		MainActivity main = signInToMain();
		Menu menu = shadowOf(main).getOptionsMenu();
		report(-34.6037, -58.3816, 250);
		assertFalse(menu.findItem(R.id.actionbar_gps).isVisible());
		assertTrue(menu.findItem(R.id.actionbar_gps_lost).isVisible());
		assertEquals(0, main.gps_state.getDrawable().getLevel());

		report(-34.6040, -58.3820, 8);
		assertTrue(menu.findItem(R.id.actionbar_gps).isVisible());
		assertFalse(menu.findItem(R.id.actionbar_gps_lost).isVisible());
		assertEquals(1, main.gps_state.getDrawable().getLevel());
		assertEquals(-34.6040, DriverApplication.getInstance().getLocation().getLatitude(), 1e-9);

		shown.pause().stop().destroy();
		report(-34.6041, -58.3821, 250);
		assertEquals("a closed screen hears no more fixes", 1, main.gps_state.getDrawable().getLevel());
	}
}
