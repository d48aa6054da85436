/*
 * Tests the trip offer dialog the driver gets while signed in on MainActivity: its preview and
 * countdown, the sounds it plays, and what accepting, rejecting, pressing back or letting it time
 * out does. offer() is the shared entry point: it pushes a trip from the fake server and returns
 * the new TripDialog. Each test then acts on that dialog and checks the messages the server
 * received after a remembered count.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.app.Dialog;
import android.media.MediaPlayer;

import com.google.gson.JsonObject;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.TripDialog;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.java_websocket.framing.CloseFrame;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import dispatch.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TripOfferTest extends SocketSteps {

	/**
	 * Waits for driver 101 to be ONLINE on the server, pushes the trip, then waits for a showing
	 * TripDialog other than the latest dialog from before the push, so a dialog from an earlier
	 * offer in the same test is never returned.
	 */
	private TripDialog offer(Store.Operation o) {
		waitUntil("free driver on the server", () -> "ONLINE".equals(server.store.driver("101").state));
		Dialog before = ShadowDialog.getLatestDialog();
		server.sockets.newTrip(o);
		waitUntil("trip dialog", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != before && d instanceof TripDialog && d.isShowing();
		});
		return (TripDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void offerShowsItsPreviewAndCountdownAndAcceptOpensTheTrip() {
		MainActivity main = signInToMain();
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every MediaPlayer created from here on is collected; once the ended ones are dropped,
		// only the main screen's own player may be left, so the offer's players have to be
		// released.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Store.Operation o = trip("Scalabrini Ortiz");
		TripDialog d = offer(o);
		assertEquals("Scalabrini Ortiz 100", d.addressFromPreview.getText().toString());
		assertEquals("Raul Castro", d.userNamePreview.getText().toString());
		assertEquals("Ring twice", d.commentsPreview.getText().toString());
		assertFalse("the company hides the passenger's phone", d.userPhonePreviewLayout.isShown());
		// The countdown starts at 20 and shows 19 after one second of idle time.
		assertEquals("20", d.countDown.getText().toString());
		idle(1000);
		assertEquals("19", d.countDown.getText().toString());
		players.removeIf(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.END);
		assertEquals("the offer's sounds keep only the screen's own player", Arrays.asList(main.mediaPlayer), players);

		// The count of messages received before the click lets the AcceptTrip lookup skip anything
		// sent earlier.
		int from = server.sockets.received.size();
		d.accept.performClick();
		TripActivity trip = follow(TripActivity.class);
		assertEquals(o.id, trip.mTrip.id);
		assertTrue(main.isFinishing());
		JsonObject accept = sent(from, "driver/AcceptTrip");
		assertNotNull(accept);
		assertEquals(o.id, accept.get("opid").getAsLong());
		// Twenty seconds later, the latest wake lock must not be held.
		idle(20000);
		assertFalse("the screen is woken, not kept on", ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void anAcceptWhileTheSocketIsDownIsSentWhenItOpensAgain() {
		signInToMain();
		Store.Operation o = trip("Billinghurst");
		TripDialog d = offer(o);
		// The server closes the driver's socket with GOING_AWAY, and the test waits until the
		// client sees it closed before accepting; the trip still opens, and the AcceptTrip still
		// reaches the server after the remembered count.
		server.sockets.closeDriver(DRIVER_ID, CloseFrame.GOING_AWAY);
		waitUntil("socket closed", () -> !DriverMessageHandler.instance().isConnected());
		int from = server.sockets.received.size();
		d.accept.performClick();
		assertEquals(o.id, follow(TripActivity.class).mTrip.id);
		assertEquals(o.id, sent(from, "driver/AcceptTrip").get("opid").getAsLong());
	}

	@Test
	public void rejectBackAndTimeoutBlacklistTheTripAndALateAcceptIsTold() {
		MainActivity main = signInToMain();
		// Way 0 rejects, way 1 presses back and way 2 idles 21 s, past the 20 s countdown; each
		// must close the dialog and add the trip id to the blacklist.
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
		// Both fields change inside one block synchronized on server.store, so code holding that
		// lock sees the trip assigned to driver 102 all at once.
		synchronized (server.store) {
			late.driver = "102";
			late.status = "ASSIGNEDTAXI";
		}
		d.accept.performClick();
		// Accepting a trip already assigned to another driver shows the another-driver notice and
		// keeps the driver on MainActivity.
		waitUntil("another-driver notice", () -> alertShows(main.getString(R.string.socket_driver_another_driver_assigned)));
		assertFalse(main.isFinishing());
	}
}
