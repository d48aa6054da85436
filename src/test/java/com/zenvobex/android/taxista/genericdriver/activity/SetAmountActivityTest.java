/*
 * Tests the amount keypad, reached either at the end of a trip that needs payment or through a
 * reset the server pushes. giveBack plays the part of the system by passing the keypad's result to
 * the screen that asked for it. The checks cover the amount sent to the server and the keypad's
 * input rules.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import dispatch.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SetAmountActivityTest extends TripSteps {

	/** Hands the keypad's result back to the screen that asked for it, as the host does. */
	private static void giveBack(DriverFragmentActivity asker, SetAmountActivity pad) {
		ShadowActivity.IntentForResult asked;
		// Earlier started activities are skipped until the keypad's request is found, so the
		// result is delivered against the right intent.
		do asked = shadowOf(asker).getNextStartedActivityForResult();
		while (!SetAmountActivity.class.getName().equals(asked.intent.getComponent().getClassName()));
		assertTrue(pad.isFinishing());
		shadowOf(asker).receiveResult(asked.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
	}

	private static void keys(SetAmountActivity pad, int... digits) {
		for (int k : digits)
			pad.enterNumber[k].performClick();
	}

	@Test
	public void paymentRequiredAsksTheAmountAtTheDestination() {
		Store.Operation o = operation(null);
		TripActivity trip = acceptTrip(o);
		step(o, trip.arrivedAtOrigin, trip.atOriginButtons, "HOLDINGUSER");
		step(o, trip.passengerOnBoard, trip.travelingToDestinationButtons, "INTRANSACTION");
		trip.arrivedAtDestination.performClick();
		SetAmountActivity pad = follow(SetAmountActivity.class);
		keys(pad, 1, 2);
		pad.enterDot.performClick();
		keys(pad, 5);
		pad.confirm.performClick();
		Locale phone = Locale.getDefault();
		// With a German default locale, a formatted 12.5 would read "12,50", so the result is
		// handled under it to show the amount is sent with a dot.
		Locale.setDefault(Locale.GERMANY);
		try {
			giveBack(trip, pad);
		} finally {
			Locale.setDefault(phone);
		}
		assertEquals("12.50", sent("driver/SetAmount").get("amount").getAsString());
		backToMain(trip);
		assertEquals(Double.valueOf(12.5), o.amount);
		assertEquals("COMPLETED", o.status);
	}

	@Test
	public void resetAmountOpensTheKeypadWithItsRules() {
		MainActivity main = signInToMain();
		Store.Operation o = operation(40.0);
		o.driver = "101";
		o.status = "COMPLETED";
		server.store.addOperation(o);
		server.sockets.resetAmount(o.id);
		SetAmountActivity pad = follow(SetAmountActivity.class);
		// A dot typed first gives "0.", which cannot be confirmed.
		pad.enterDot.performClick();
		assertEquals("0.", pad.amount.getText().toString());
		assertFalse(pad.confirm.isEnabled());
		// Only two decimals are kept, so 5, 2, 7 gives "0.52"; a second dot is ignored.
		keys(pad, 5, 2, 7);
		assertEquals("0.52", pad.amount.getText().toString());
		assertTrue(pad.confirm.isEnabled());
		pad.enterDot.performClick();
		assertEquals("0.52", pad.amount.getText().toString());
		// Three deletes go "0.52", "0.5", "0.", "0", and zero cannot be confirmed, so the pad
		// stays open.
		for (int i = 0; i < 3; i++)
			pad.delete.performClick();
		assertEquals("0", pad.amount.getText().toString());
		assertFalse(pad.confirm.isEnabled());
		pad.confirm.performClick();
		assertFalse(pad.isFinishing());
		keys(pad, 8);
		pad.confirm.performClick();
		giveBack(main, pad);
		waitUntil("amount on the server", () -> Double.valueOf(8).equals(o.amount));
	}
}
