/*
 * Tests the fare calculator path. With the company's calculator on, a trip driven to the
 * destination opens TripCostActivity, whose total follows the extras added and deleted. Sending
 * the cost reports the base amount and the extras that remain. The @Before and @After pair
 * switches a flag on the shared server store and the default locale, and restores both.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvobex.android.taxista.genericdriver.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Locale;

import dispatch.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TripCostActivityTest extends TripSteps {

	/**
	 * Read when JUnit creates the instance for a test, before fareCalculatorOn changes the
	 * default, so fareCalculatorOff can put it back.
	 */
	private final Locale locale = Locale.getDefault();

	/** The fare calculator on, on a phone whose language writes decimals with a comma. */
	@Before
	public void fareCalculatorOn() {
		server.store.company.isFareCalculatorActive = true;
		// German writes decimals with a comma, yet the expected texts below use a dot, so the test
		// fails if these values are formatted with the default locale.
		Locale.setDefault(Locale.GERMANY);
	}

	@After
	public void fareCalculatorOff() {
		server.store.company.isFareCalculatorActive = false;
		Locale.setDefault(locale);
	}

	/**
	 * Waits until the list shows more than i child views and returns the view at i.
	 */
	private static View row(TripCostActivity cost, int i) {
		waitUntil("row " + i, () -> cost.lvAdditionals.getChildCount() > i);
		return cost.lvAdditionals.getChildAt(i);
	}

	/**
	 * Adds a row, types amount into row i, picks the item at position type in its spinner and
	 * waits until the total reads total.
	 */
	private static void extra(TripCostActivity cost, int i, String amount, int type, String total) {
		cost.btnAddNew.performClick();
		((EditText) row(cost, i).findViewById(R.id.etAmount)).setText(amount);
		((Spinner) row(cost, i).findViewById(R.id.spTip)).setSelection(type);
		waitUntil("total " + total, () -> total.equals(cost.tvPrice.getText().toString()));
	}

	@Test
	public void fareCalculatorLeadsToTheTripCostAndItsTotalWithExtrasIsSent() {
		Store.Operation o = operation(null);
		TripActivity trip = acceptTrip(o);
		// With the calculator on, arriving at the origin reveals lyViewFareCalc instead of
		// atOriginButtons.
		step(o, trip.arrivedAtOrigin, trip.lyViewFareCalc, "HOLDINGUSER");
		step(o, trip.passengerOnBoard, trip.travelingToDestinationButtons, "INTRANSACTION");
		// One server message carries the fare values; after it the trip screen shows 42.5, and the
		// cost screen shows $ 42.5, 00:00:12 and 30.0 Km.
		server.sockets.fareCalculator(o.id, 12.5, 30);
		waitUntil("fare", () -> "42.5".equals(trip.tvCostTrip.getText().toString()));
		trip.arrivedAtDestination.performClick();

		TripCostActivity cost = follow(TripCostActivity.class);
		assertEquals("$ 42.5", cost.tvPrice.getText().toString());
		assertEquals("00:00:12", cost.tvTime.getText().toString());
		assertEquals("30.0 Km", cost.tvDistance.getText().toString());

		// Picking a type while the amount is empty sets an error on the amount field and puts the
		// spinner back to 0.
		cost.btnAddNew.performClick();
		Spinner type = (Spinner) row(cost, 0).findViewById(R.id.spTip);
		type.setSelection(1);
		waitUntil("amount asked", () -> ((EditText) row(cost, 0).findViewById(R.id.etAmount)).getError() != null);
		assertEquals(0, type.getSelectedItemPosition());
		((EditText) row(cost, 0).findViewById(R.id.etAmount)).setText(".");
		// An amount of a lone dot is refused in the same way, and the spinner stays at 0.
		type.setSelection(1);
		idle(100);
		assertEquals(0, type.getSelectedItemPosition());
		// Worked totals: 42.5 + 15 = 57.5, then + 5 = 62.5; deleting row 1 takes the 5 off again.
		extra(cost, 0, "15", 2, "$ 57.5");
		extra(cost, 1, "5", 1, "$ 62.5");
		row(cost, 1).findViewById(R.id.ibtnDelete).performClick();
		waitUntil("total after delete", () -> "$ 57.5".equals(cost.tvPrice.getText().toString()));
		// A row below a deleted one is shown in the view of the row above it.
		idle(100);
		assertEquals("", ((EditText) row(cost, 1).findViewById(R.id.etAmount)).getText().toString());
		// The rows now hold 15 at 0, an empty row at 1 and 5 at 2; deleting row 0 takes 15 off
		// 62.5, leaving 47.5.
		extra(cost, 2, "5", 1, "$ 62.5");
		row(cost, 0).findViewById(R.id.ibtnDelete).performClick();
		idle(100);
		assertEquals("$ 47.5", cost.tvPrice.getText().toString());

		cost.onBackPressed();
		alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(cost.isFinishing());
		shadowOf(cost).clickMenuItem(R.id.actionbar_send_trip_cost);
		assertTrue(cost.isFinishing());
		JsonObject sent = sent("driver/SetAmount");
		// The amount sent is the base fare with two decimals, not the total; the additionals are
		// compared as parsed JSON, so spacing and key order don't matter, and they hold only the
		// remaining 5.00 of type Toll.
		assertEquals("42.50", sent.get("amount").getAsString());
		assertEquals(JsonParser.parseString("[{\"type\":\"Toll\",\"amount\":\"5.00\"}]"),
				JsonParser.parseString(sent.get("additionals").getAsString()));
		backToMain(trip);
		// The server keeps the total, 42.5 + 5 = 47.5.
		assertEquals(Double.valueOf(47.5), o.amount);
		assertEquals("COMPLETED", o.status);
	}
}
