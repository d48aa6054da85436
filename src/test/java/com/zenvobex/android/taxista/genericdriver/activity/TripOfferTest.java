package com.zenvobex.android.taxista.genericdriver.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.google.gson.JsonObject;
import com.zenvobex.android.taxista.genericdriver.AppTest;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.TripDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import dispatch.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

@Config(shadows = TripOfferTest.PhoneDialogs.class)
public class TripOfferTest extends AppTest {

	/** As on a phone (Activity.createDialog), a managed dialog runs its onCreate before onPrepareDialog; Robolectric's shadow skips it. */
	@Implements(Activity.class)
	public static class PhoneDialogs extends ShadowActivity {
		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return reflector(Platform.class, realActivity).showDialog(id, args);
		}

		@Implementation
		protected void removeDialog(int id) {
			reflector(Platform.class, realActivity).removeDialog(id);
		}

		@ForType(Activity.class)
		interface Platform {
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void removeDialog(int id);
		}
	}

	static final List<Store.Operation> trips = new ArrayList<Store.Operation>();

	/** A trip as an operator enters it (kept to be closed after the test, so no later session recovers it). */
	static Store.Operation trip(String street) {
		Store.Operation o = new Store.Operation();
		o.placeFrom.street = street;
		o.placeFrom.streetNumber = "100";
		o.placeFrom.lat = -34.60;
		o.placeFrom.lng = -58.40;
		o.placeTo.street = "Plaza de Mayo";
		o.placeTo.streetNumber = "1";
		o.user.firstName = "Raul";
		o.user.lastName = "Castro";
		o.user.phone = "1144440007";
		o.comments = "Ring twice";
		trips.add(o);
		return o;
	}

	/** The first message the driver sent since index from with this action, or null. */
	static JsonObject sent(int from, String action) {
		List<JsonObject> all = server.sockets.received;
		synchronized (all) {
			for (JsonObject m : all.subList(from, all.size()))
				if (m.has("action") && action.equals(m.get("action").getAsString()))
					return m;
		}
		return null;
	}

	/** True when the newest alert is up and shows this message. */
	static boolean alertShows(String message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
	}

	@Before
	public void phoneCanPlaySounds() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	@After
	public void closeTrips() {
		synchronized (server.store) {
			for (Store.Operation o : trips)
				o.status = "COMPLETED";
		}
		trips.clear();
	}

	private TripDialog offer(Store.Operation o) {
		waitUntil("free driver on the server", () -> "ONLINE".equals(server.store.driver("101").state));
		server.sockets.newTrip(o);
		String from = o.placeFrom.street + " 100";
		waitUntil("trip dialog", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d instanceof TripDialog && d.isShowing() && from.equals(((TripDialog) d).addressFromPreview.getText().toString());
		});
		return (TripDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void offerShowsItsPreviewAndCountdownAndAcceptOpensTheTrip() {
		MainActivity main = signInToMain();
		Store.Operation o = trip("Scalabrini Ortiz");
		TripDialog d = offer(o);
		assertEquals("Raul Castro", d.userNamePreview.getText().toString());
		assertEquals("Ring twice", d.commentsPreview.getText().toString());
		assertEquals(View.GONE, d.userPhonePreviewLayout.getVisibility());
		assertEquals("20", d.countDown.getText().toString());
		idle(1000);
		assertEquals("19", d.countDown.getText().toString());

		int from = server.sockets.received.size();
		d.accept.performClick();
		TripActivity trip = follow(TripActivity.class);
		assertEquals(o.id, trip.mTrip.id);
		assertTrue(main.isFinishing());
		JsonObject accept = sent(from, "driver/AcceptTrip");
		assertNotNull(accept);
		assertEquals(o.id, accept.get("opid").getAsLong());
	}

	@Test
	public void rejectBackAndTimeoutBlacklistTheTripAndALateAcceptIsTold() {
		MainActivity main = signInToMain();
		for (int way = 0; way < 3; way++) {
			Store.Operation o = trip("Corrientes " + way);
			TripDialog d = offer(o);
			if (way == 0)
				d.reject.performClick();
			else if (way == 1)
				d.onBackPressed();
			else
				idle(21000);
			assertFalse(d.isShowing());
			assertTrue(main.mTripBlacklist.contains(o.id));
		}

		Store.Operation late = trip("Cordoba");
		TripDialog d = offer(late);
		synchronized (server.store) {
			late.driver = "102";
			late.status = "ASSIGNEDTAXI";
		}
		d.accept.performClick();
		waitUntil("another-driver notice", () -> alertShows(main.getString(R.string.socket_driver_another_driver_assigned)));
		assertFalse(main.isFinishing());
	}
}
