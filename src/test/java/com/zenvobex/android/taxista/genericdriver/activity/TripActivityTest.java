package com.zenvobex.android.taxista.genericdriver.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.MenuItem;
import android.widget.GridView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.zenvobex.android.taxista.genericdriver.AppTest;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.TripDialog;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import dispatch.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TripActivityTest extends AppTest {

	/** The phone can play the app's sounds and alarm; the socket sender forgets the last test's service. */
	@Before
	public void fresh() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Field sender = DriverSocketMessageSender.class.getDeclaredField("mInstance");
		sender.setAccessible(true);
		sender.set(null, null);
	}

	static final List<Store.Operation> made = new ArrayList<Store.Operation>();

	/** Ends the trips a failed test left running, so later sign-ins don't recover them. */
	@After
	public void endTrips() {
		synchronized (server.store) {
			for (Store.Operation o : made)
				if (!"COMPLETED".equals(o.status)) o.status = "CANCELED";
		}
	}

	static Store.Operation operation(Double amount) {
		Store.Operation o = new Store.Operation();
		o.placeFrom.street = "Florida";
		o.placeFrom.streetNumber = "100";
		o.placeFrom.lat = -34.625;
		o.placeFrom.lng = -58.375;
		o.placeTo.street = "Avenida Santa Fe";
		o.placeTo.streetNumber = "3200";
		o.placeTo.lat = -34.5;
		o.placeTo.lng = -58.5;
		o.user.firstName = "Luis";
		o.user.lastName = "Mendez";
		o.user.phone = "1144440001";
		o.amount = amount;
		made.add(o);
		return o;
	}

	/** Signs in; the operator side offers the trip and the driver accepts it on the offer dialog. */
	static TripActivity acceptTrip(Store.Operation o) {
		signInToMain();
		waitUntil("driver free", () -> "ONLINE".equals(server.store.driver("101").state));
		server.sockets.newTrip(o);
		waitUntil("trip offer", () -> ShadowDialog.getLatestDialog() instanceof TripDialog);
		((TripDialog) ShadowDialog.getLatestDialog()).accept.performClick();
		return follow(TripActivity.class);
	}

	static void step(Store.Operation o, View button, View shows, String status) {
		button.performClick();
		waitUntil(status, () -> shows.getVisibility() == View.VISIBLE);
		assertEquals(status, o.status);
	}

	static Intent started(String what) {
		Application app = RuntimeEnvironment.getApplication();
		Intent[] found = new Intent[1];
		waitUntil(what, () -> {
			Intent i;
			while ((i = shadowOf(app).getNextStartedActivity()) != null)
				if (what.equals(i.getAction()) || i.getComponent() != null && i.getComponent().getClassName().endsWith("." + what))
					found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	static void backToMain(Activity screen) {
		waitUntil("back to the main screen", screen::isFinishing);
		started("MainActivity");
	}

	static JsonObject sent(String action) {
		waitUntil(action, () -> last(action) != null);
		return last(action);
	}

	private static JsonObject last(String action) {
		JsonObject found = null;
		synchronized (server.sockets.received) {
			for (JsonObject m : server.sockets.received)
				if (m.has("action") && action.equals(m.get("action").getAsString())) found = m;
		}
		return found;
	}

	static AlertDialog alert() {
		waitUntil("alert", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@SuppressWarnings("unchecked")
	private static List<Marker> markers(GoogleMap map) throws Exception {
		Field f = GoogleMap.class.getDeclaredField("mMarkers");
		f.setAccessible(true);
		return (List<Marker>) f.get(map);
	}

	private static void assertAt(double lat, double lng, LatLng at) {
		assertEquals(lat, at.latitude, 1e-4);
		assertEquals(lng, at.longitude, 1e-4);
	}

	@Test
	public void tripMovesAsTheServerConfirmsEachStep() throws Exception {
		Store.Operation o = operation(85.0);
		TripActivity trip = acceptTrip(o);
		assertEquals("Luis Mendez", trip.tvNamePassenger.getText().toString());
		assertTrue(trip.tvAddress.getText().toString().contains("Florida 100"));
		GoogleMap map = ((SupportMapFragment) trip.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		List<Marker> markers = markers(map);
		assertEquals(2, markers.size());
		assertAt(-34.625, -58.375, markers.get(0).getPosition());
		assertAt(-34.5, -58.5, markers.get(1).getPosition());
		assertAt(-34.625, -58.375, map.getCameraPosition().target);

		trip.viewMarker.performClick();
		assertTrue(trip.tvAddress.getText().toString().contains("Avenida Santa Fe 3200"));
		assertAt(-34.5, -58.5, map.getCameraPosition().target);
		trip.viewMarker.performClick();
		assertTrue(trip.tvAddress.getText().toString().contains("Florida 100"));

		step(o, trip.arrivedAtOrigin, trip.atOriginButtons, "HOLDINGUSER");
		step(o, trip.passengerOnBoard, trip.travelingToDestinationButtons, "INTRANSACTION");
		assertTrue(trip.tvAddress.getText().toString().contains("Avenida Santa Fe 3200"));
		trip.arrivedAtDestination.performClick();
		backToMain(trip);
		assertEquals("COMPLETED", o.status);
	}

	@Test
	public void cancelAsksFirstThenEndsTheTrip() {
		Store.Operation o = operation(null);
		TripActivity trip = acceptTrip(o);
		trip.onBackPressed();
		alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(500);
		assertEquals("ASSIGNEDTAXI", o.status);
		assertFalse(trip.isFinishing());

		shadowOf(trip).clickMenuItem(R.id.actionbar_cancel_trip);
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		backToMain(trip);
		assertEquals("CANCELED", o.status);
	}

	@Test
	public void contactOptionsAndThePassengersCancel() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Store.Operation o = operation(null);
		TripActivity trip = acceptTrip(o);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(-34.61);
		here.setLongitude(-58.39);
		here.setAccuracy(10);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

		trip.actionContact.performClick();
		Dialog sheet = ShadowDialog.getLatestDialog();
		GridView grid = grid(sheet.getWindow().getDecorView());
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (((MenuItem) grid.getAdapter().getItem(i)).getItemId() == R.id.action_quick_message)
				grid.performItemClick(null, i, i);
		ShadowDialog.getLatestDialog().findViewById(R.id.smsOnMyWay).performClick();
		JsonObject sms = sent("driver/SendSms");
		assertEquals("ON_MY_WAY", sms.get("sms").getAsString());

		trip.callButton.performClick();
		assertEquals("tel:1144440001", started(Intent.ACTION_DIAL).getDataString());
		trip.directionsButton.performClick();
		Intent maps = started(Intent.ACTION_VIEW);
		assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
		assertTrue(maps.getDataString(), maps.getDataString().contains("saddr=-34.61,-58.39&daddr=-34.625,-58.375"));

		server.sockets.cancelTrip(o.id, "passenger");
		AlertDialog told = alert();
		assertFalse(trip.isFinishing());
		told.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		backToMain(trip);
	}

	private static GridView grid(View v) {
		if (v instanceof GridView) return (GridView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				GridView g = grid(((ViewGroup) v).getChildAt(i));
				if (g != null) return g;
			}
		return null;
	}
}
