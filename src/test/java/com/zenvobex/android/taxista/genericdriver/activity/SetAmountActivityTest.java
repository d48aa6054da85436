package com.zenvobex.android.taxista.genericdriver.activity;

import com.zenvobex.android.taxista.genericdriver.AppTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import dispatch.Store;

import static com.zenvobex.android.taxista.genericdriver.activity.TripActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SetAmountActivityTest extends AppTest {

	@Before
	public void fresh() throws Exception {
		new TripActivityTest().fresh();
	}

	@After
	public void endTrips() {
		new TripActivityTest().endTrips();
	}

	/** Hands the keypad's result back to the screen that asked for it, as the host does. */
	static void giveBack(DriverFragmentActivity asker, SetAmountActivity pad) {
		ShadowActivity.IntentForResult asked;
		do asked = shadowOf(asker).getNextStartedActivityForResult();
		while (!SetAmountActivity.class.getName().equals(asked.intent.getComponent().getClassName()));
		assertTrue(pad.isFinishing());
		shadowOf(asker).receiveResult(asked.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
	}

	@Test
	public void paymentRequiredAsksTheAmountAtTheDestination() {
		Store.Operation o = operation(null);
		TripActivity trip = acceptTrip(o);
		step(o, trip.arrivedAtOrigin, trip.atOriginButtons, "HOLDINGUSER");
		step(o, trip.passengerOnBoard, trip.travelingToDestinationButtons, "INTRANSACTION");
		trip.arrivedAtDestination.performClick();
		SetAmountActivity pad = follow(SetAmountActivity.class);
		for (int k : new int[]{1, 2})
			pad.enterNumber[k].performClick();
		pad.enterDot.performClick();
		pad.enterNumber[5].performClick();
		pad.confirm.performClick();
		giveBack(trip, pad);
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
		pad.enterDot.performClick();
		assertEquals("0.", pad.amount.getText().toString());
		assertFalse(pad.confirm.isEnabled());
		for (int k : new int[]{5, 2, 7})
			pad.enterNumber[k].performClick();
		assertEquals("0.52", pad.amount.getText().toString());
		assertTrue(pad.confirm.isEnabled());
		pad.enterDot.performClick();
		assertFalse(pad.confirm.isEnabled());
		pad.confirm.performClick();
		assertFalse(pad.isFinishing());
		for (int i = 0; i < 4; i++)
			pad.delete.performClick();
		assertEquals("0", pad.amount.getText().toString());
		assertFalse(pad.confirm.isEnabled());
		pad.enterNumber[8].performClick();
		pad.confirm.performClick();
		giveBack(main, pad);
		waitUntil("amount on the server", () -> Double.valueOf(8).equals(o.amount));
	}
}
