/*
 * Checks notices the server pushes over the socket. An operator SMS shows with its sender as the
 * title, and an operator's cancel shows an alert on the main screen. Dropping the socket while a
 * trip is assigned brings up the trip screen on reconnect, where passenger SMS, replies and
 * payment notices are handled.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.DialogInterface;

import com.zenvobex.android.taxista.genericdriver.R;

import org.java_websocket.framing.CloseFrame;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import dispatch.Store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class NoticesTest extends SocketSteps {

	@Test
	public void operatorSmsShowsWithItsSenderAndAnOperatorsCancelOnTheMainScreen() {
		MainActivity main = signInToMain();
		server.sockets.sms("101", "operator", "Olga Perez", "Go to the airport");
		waitUntil("operator sms", () -> alertShows("Go to the airport"));
		assertEquals("Olga Perez:", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

		// The trip is assigned to 101 directly in the store, so the operator's cancel concerns
		// this driver.
		Store.Operation o = trip("Cordoba");
		o.driver = "101";
		o.status = "ASSIGNEDTAXI";
		server.store.addOperation(o);
		server.sockets.cancelTrip(o.id, "operator");
		waitUntil("operator cancel", () -> alertShows(main.getString(R.string.in_transaction_alert_text)));
	}

	@Test
	public void aReconnectRecoversTheTripWherePassengerAndPaymentNoticesShow() {
		signInToMain();
		Store.Operation o = trip("Cordoba");
		o.driver = "101";
		o.status = "ASSIGNEDTAXI";
		o.amount = 125.5;
		server.store.addOperation(o);
		// GOING_AWAY lets the app reconnect, and follow expects the assigned trip's screen to
		// open.
		server.sockets.closeDriver("101", CloseFrame.GOING_AWAY);
		TripActivity trip = follow(TripActivity.class);
		assertEquals(o.id, trip.mTrip.id);
		waitUntil("socket open on the trip", () -> server.sockets.isConnected("101"));

		// Messages before this index are ignored, so only what the driver sends from here on is
		// matched.
		int from = server.sockets.received.size();
		server.sockets.sms("101", "passenger", null, "I am at the door");
		waitUntil("passenger sms", () -> alertShows("I am at the door"));
		// The positive button opens the reply dialog, and its smsOk button sends the reply.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.smsOk).performClick();
		waitUntil("reply sent", () -> sent(from, "driver/SendSms") != null);
		assertEquals(o.id, sent(from, "driver/SendSms").get("opid").getAsLong());

		server.sockets.paymentStarted(o.id, "CASH");
		waitUntil("payment method", () -> alertShows(trip.getString(R.string.user_paying_cash)));
		waitUntil("payment acknowledged", () -> sent(from, "PaymentStarted") != null);
		server.sockets.creditTransactionFinished(o.id, "authorised");
		// An amount of 125.5 is shown with two decimals, so {0} becomes "125.50".
		waitUntil("card payment", () -> alertShows(trip.getString(R.string.credit_payment_authorised).replace("{0}", "125.50")));
	}
}
