/*
 * Robolectric tests that open a TripActivity through TripSteps.acceptTrip and check what the
 * driver sees and sends while the fake server moves the operation through its statuses. The first
 * test covers the map, the details dialog, the destination toggle and the two-finger touch, then
 * presses each step button until the trip is COMPLETED. The second checks that cancelling needs a
 * confirmation. The third uses the contact sheet, the dial and maps intents, the ring option and a
 * cancel pushed by the server. Each test reads o.status, the operation object handed to the
 * server, after the matching wait.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zenvobex.android.taxista.genericdriver.LocationTest;
import com.zenvobex.android.taxista.genericdriver.MainTouchableWrapper;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.InTransactionDialog;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import dispatch.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TripActivityTest extends TripSteps {

	/**
	 * The same coordinates operation() writes into placeFrom and placeTo, so the marker, camera
	 * and directions checks compare against these values.
	 */
	private static final LatLng FROM = new LatLng(-34.625, -58.375), TO = new LatLng(-34.5, -58.5);

	/** A touch of count fingers, the last one going down or up. */
	private static MotionEvent fingers(int action, int count) {
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			// Pointer i gets id i and sits at (10 + 50i, 10 + 50i), so two fingers are at (10, 10)
			// and (60, 60).
			c[i].x = c[i].y = 10 + 50 * i;
		}
		// The pointer index count - 1 is shifted into the action, so the last finger is the one
		// changing: ACTION_POINTER_DOWN (5) with count 2 gives 5 | 1 << 8 = 261, while count 1
		// leaves a plain ACTION_DOWN or ACTION_UP; times, meta and button state, device, edge
		// flags, source and flags are all 0.
		return MotionEvent.obtain(0, 0, action | (count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT, count, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void tripMovesAsTheServerConfirmsEachStep() {
		Store.Operation o = operation(85.0);
		TripActivity trip = acceptTrip(o);
		// The name joins the user's firstName and lastName from operation()'s JSON; the address
		// check uses contains, so only the street and number are pinned.
		assertEquals("Luis Mendez", trip.tvNamePassenger.getText().toString());
		assertTrue(trip.tvAddress.getText().toString().contains("Florida 100"));
		GoogleMap map = ((SupportMapFragment) trip.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// The map's private mMarkers list is read by reflection; it must hold exactly the origin
		// marker and then the destination marker, with the camera first on the origin.
		List<Marker> markers = ReflectionHelpers.getField(map, "mMarkers");
		assertEquals(2, markers.size());
		assertEquals(FROM, markers.get(0).getPosition());
		assertEquals(TO, markers.get(1).getPosition());
		assertEquals(FROM, map.getCameraPosition().target);

		trip.findViewById(R.id.detailTextView).performClick();
		// The details click opens an InTransactionDialog, taken as the latest dialog; the phone
		// shown is user.phone from operation().
		InTransactionDialog details = (InTransactionDialog) ShadowDialog.getLatestDialog();
		assertEquals("Luis Mendez", details.client.getText().toString());
		assertEquals("1144440001", details.phone.getText().toString());
		details.dismiss();

		// Each viewMarker click swaps the shown place: the first shows the destination, with floor
		// 7 read from placeTo, and moves the camera to TO; the second moves it back to FROM.
		trip.viewMarker.performClick();
		assertTrue(trip.tvAddress.getText().toString().contains("Avenida Santa Fe 3200"));
		assertEquals(trip.getString(R.string.floor) + " 7", trip.tvFloor.getText().toString());
		assertEquals(TO, map.getCameraPosition().target);
		trip.viewMarker.performClick();
		assertEquals(FROM, map.getCameraPosition().target);

		// A second finger going down sets the static TripActivity.mMapIsTouched, and lifting it
		// clears the flag; being static, the flag is shared by every TripActivity in the run.
		MainTouchableWrapper touched = new MainTouchableWrapper(trip);
		touched.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 1));
		touched.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN, 2));
		assertTrue(TripActivity.mMapIsTouched);
		touched.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP, 2));
		assertFalse(TripActivity.mMapIsTouched);

		// Each step waits for the server's confirmation to reveal the next buttons, so the
		// statuses come in this order: HOLDINGUSER, then INTRANSACTION, with the address switching
		// to the destination once the passenger is on board.
		step(o, trip.arrivedAtOrigin, trip.atOriginButtons, "HOLDINGUSER");
		step(o, trip.passengerOnBoard, trip.travelingToDestinationButtons, "INTRANSACTION");
		assertTrue(trip.tvAddress.getText().toString().contains("Avenida Santa Fe 3200"));
		// Arriving at the destination finishes this screen and returns to MainActivity, and the
		// server records COMPLETED.
		trip.arrivedAtDestination.performClick();
		backToMain(trip);
		assertEquals("COMPLETED", o.status);
		// After onDestroy, a new fix reported through LocationTest must leave the GPS indicator's
		// drawable at level 0.
		trip.onDestroy();
		LocationTest.report(-34.6, -58.4, 8);
		assertEquals(0, trip.gps_state.getDrawable().getLevel());
	}

	@Test
	public void cancelAsksFirstThenEndsTheTrip() {
		Store.Operation o = operation(null);
		// The chained assignment sets comments, the origin floor and appartment, and the passenger
		// phone all to null, so the screen is built with these fields missing.
		o.comments = o.placeFrom.floor = o.placeFrom.appartment = o.user.phone = null;
		TripActivity trip = acceptTrip(o);
		// Back asks first: the negative button keeps the trip, and after 500 ms of idle time the
		// status is still ASSIGNEDTAXI and the screen is not finishing.
		trip.onBackPressed();
		alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(500);
		assertEquals("ASSIGNEDTAXI", o.status);
		assertFalse(trip.isFinishing());

		// The menu's cancel item also asks through an alert; confirming with the positive button
		// ends the trip on the server as CANCELED and returns to MainActivity.
		shadowOf(trip).clickMenuItem(R.id.actionbar_cancel_trip);
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		backToMain(trip);
		assertEquals("CANCELED", o.status);
	}

	/**
	 * Clicks every entry in the bottom sheet grid of the latest dialog whose menu item id equals
	 * item; nothing is clicked when no entry matches, so a missing option only shows up as a later
	 * wait or assertion failing.
	 */
	private static void contact(int item) {
		GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (((MenuItem) grid.getAdapter().getItem(i)).getItemId() == item)
				grid.performItemClick(null, i, i);
	}

	@Test
	public void contactOptionsAndTheCompanysCancel() {
		Application app = RuntimeEnvironment.getApplication();
		// Location permissions are granted and a GPS fix at (-34.61, -58.39) is simulated before
		// the trip is used, so directions can start from the driver's position.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Store.Operation o = operation(null);
		TripActivity trip = acceptTrip(o);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(-34.61);
		here.setLongitude(-58.39);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

		trip.actionContact.performClick();
		contact(R.id.action_quick_message);
		ShadowDialog.getLatestDialog().findViewById(R.id.smsOnMyWay).performClick();
		// The on-my-way option of the quick message sheet makes the driver send driver/SendSms
		// with sms ON_MY_WAY.
		assertEquals("ON_MY_WAY", sent("driver/SendSms").get("sms").getAsString());

		trip.callButton.performClick();
		assertEquals("tel:1144440001", started(Intent.ACTION_DIAL).getDataString());
		trip.directionsButton.performClick();
		Intent maps = started(Intent.ACTION_VIEW);
		assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
		// saddr is the simulated fix and daddr is the origin FROM, so the route runs from the
		// driver to the pickup; the data string is passed as the failure message to show the whole
		// URI.
		assertTrue(maps.getDataString(), maps.getDataString().contains("saddr=-34.61,-58.39&daddr=-34.625,-58.375"));

		// The menu key shows the contact sheet again, which contact() then reads as the latest
		// dialog.
		trip.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		contact(R.id.action_ring);
		// Ringing confirms arrival in the same way arrivedAtOrigin does: the origin buttons appear
		// and the status becomes HOLDINGUSER.
		waitUntil("rung", () -> trip.atOriginButtons.getVisibility() == View.VISIBLE);
		assertEquals("HOLDINGUSER", o.status);

		// A cancel pushed by the server with reason company shows an alert with this text, and its
		// positive button takes the driver back to MainActivity.
		server.sockets.cancelTrip(o.id, "company");
		AlertDialog cancelled = alert();
		assertEquals("The trip has been cancelled.", String.valueOf(shadowOf(cancelled).getMessage()));
		cancelled.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		backToMain(trip);
	}
}
