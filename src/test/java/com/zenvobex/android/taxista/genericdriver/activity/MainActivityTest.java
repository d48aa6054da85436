/*
 * Checks the main screen against the socket server. It covers the welcome text, the connection
 * icon, free and busy toggling as seen in the driver's server state, parking notices pushed by the
 * server, and the confirmation asked on back. It also checks that the periodic connection check
 * rests while the screen is paused. A GPS fix is simulated before sign-in, so the position the app
 * sends has known values.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import dispatch.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends SocketSteps {

	@Test
	public void mainScreenWelcomesSendsFreeBusyShowsParkingAndAsksBeforeLeaving() {
		// Set before signing in, so the first position the server records is -34.6037, -58.3816.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(-34.6037);
		here.setLongitude(-58.3816);
		here.setAccuracy(5);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		final MainActivity main = signInToMain();
		assertEquals(main.getString(R.string.welcome) + ", Ana Garcia", main.welcome.getText().toString());
		// Drawable level 1 is the connected icon; the socket test sees 0 while disconnected.
		waitUntil("connection icon on", () -> main.connection_state.getDrawable().getLevel() == 1);

		final Store.Account ana = server.store.driver("101");
		// The null check comes before the comparison, because comparing a null Double to a number
		// would throw on unboxing.
		waitUntil("free driver and position on the server", () -> "ONLINE".equals(ana.state) && ana.lat != null && ana.lat == -34.6037);
		main.free.performClick();
		assertEquals(main.getString(R.string.busy), main.free_busy_text.getText().toString());
		// Going busy sets the server state to OFFLINE while the socket stays connected, so busy is
		// not a disconnect.
		waitUntil("busy on the server", () -> "OFFLINE".equals(ana.state) && server.sockets.isConnected("101"));
		main.free.performClick();
		assertEquals(main.getString(R.string.free), main.free_busy_text.getText().toString());
		waitUntil("free again on the server", () -> "ONLINE".equals(ana.state));

		server.sockets.parking("101", "Central Station", 3);
		waitUntil("parking notice", () -> main.parkingNotification.getVisibility() == View.VISIBLE);
		assertEquals("Central Station", main.parkingName.getText().toString());
		assertEquals("3", main.parkingPosition.getText().toString());
		// Position 0 means the driver left the parking: the position text becomes "--" and the
		// notice is hidden.
		server.sockets.parking("101", "Central Station", 0);
		waitUntil("left the parking", () -> "--".equals(main.parkingPosition.getText().toString()));
		waitUntil("parking notice hidden", () -> main.parkingNotification.getVisibility() == View.GONE);

		main.onBackPressed();
		// The negative button keeps the screen open; the positive one finishes it and closes the
		// socket.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(10);
		assertFalse(main.isFinishing());
		main.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		assertTrue(main.isFinishing());
		waitUntil("socket closed", () -> !DriverMessageHandler.instance().isConnected());
	}

	@Test
	public void theConnectionCheckRestsWhilePausedAndRunsAgainOnResume() {
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		signIn(login.get());
		// The login screen is destroyed after signing in, and the 5 second idle lets the main
		// screen come up.
		login.pause().stop().destroy();
		idle(5000);
		shown.pause();
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the check would close the socket. Because the screen is paused,
		// the socket is still connected after 10 seconds, and only resuming lets the check run and
		// mark the driver OFFLINE.
		shadowOf(network).setActiveNetworkInfo(null);
		idle(10000);
		assertTrue(DriverMessageHandler.instance().isConnected());
		shown.resume();
		waitUntil("socket closed by the check", () -> "OFFLINE".equals(server.store.driver(DRIVER_ID).state));
	}
}
