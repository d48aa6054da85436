/*
 * Shared helpers for the trip tests. operation builds the trip, and acceptTrip signs in and takes
 * that trip through the offer to TripActivity. step, started, backToMain, sent and alert wait for
 * the buttons, intents, server messages and dialogs that follow. The static seen marks where the
 * current test's server messages begin, so freshPhone must set it before sent is used.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zenvobex.android.taxista.genericdriver.AppTest;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.TripDialog;


import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import dispatch.Store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Steps of the trip tests: the operator's trip offered, accepted and driven through its states. */
public abstract class TripSteps extends AppTest {

	private static int seen;

	/** The phone plays sounds. */
	@Before
	public void freshPhone() {
		// Every media source is reported as 1000 ms long with no preparation delay, so players can
		// prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		seen = server.sockets.received.size();
	}

	static Store.Operation operation(Double amount) {
		// Gson parses leniently here, which allows the unquoted names and values; fields left out
		// of the JSON keep their Java defaults.
		Store.Operation o = new Gson().fromJson("{placeFrom: {street: Florida, streetNumber: 100, lat: -34.625, lng: -58.375},"
				+ " placeTo: {street: 'Avenida Santa Fe', streetNumber: 3200, floor: 7, lat: -34.5, lng: -58.5},"
				+ " user: {firstName: Luis, lastName: Mendez, phone: '1144440001'}}", Store.Operation.class);
		o.amount = amount;
		made.add(o);
		return o;
	}

	static TripActivity acceptTrip(Store.Operation o) {
		signInToMain();
		waitUntil("driver free", () -> "ONLINE".equals(server.store.driver("101").state));
		server.sockets.newTrip(o);
		waitUntil("trip offer", () -> ShadowDialog.getLatestDialog() instanceof TripDialog);
		((TripDialog) ShadowDialog.getLatestDialog()).accept.performClick();
		return follow(TripActivity.class);
	}

	/** Presses a trip button; the server's confirmation reveals the next buttons. */
	static void step(Store.Operation o, View button, View shows, String status) {
		// The status is read right after the buttons appear, so the server must have set it by
		// then.
		button.performClick();
		waitUntil(status, () -> shows.getVisibility() == View.VISIBLE);
		assertEquals(status, o.status);
	}

	/** The next activity started with this action or class name. */
	static Intent started(String what) {
		Intent[] found = new Intent[1];
		waitUntil(what, () -> {
			Intent i;
			// Started activities are taken off the queue one by one until one matches, and those
			// before it are consumed and lost; a class name matches only after a dot, so
			// MainActivity does not match XMainActivity.
			while (found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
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

	/** The last message with this action the driver sent in this test. */
	static JsonObject sent(String action) {
		JsonObject[] found = new JsonObject[1];
		waitUntil(action, () -> {
			synchronized (server.sockets.received) {
				// Messages are scanned from seen onward while holding the list's lock, and a later
				// match overwrites an earlier one, so the newest match is returned.
				for (JsonObject m : server.sockets.received.subList(seen, server.sockets.received.size()))
					if (action.equals(m.get("action").getAsString())) found[0] = m;
			}
			return found[0] != null;
		});
		return found[0];
	}

	static AlertDialog alert() {
		waitUntil("alert", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}
}
