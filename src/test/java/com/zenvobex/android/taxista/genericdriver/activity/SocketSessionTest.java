/*
 * Checks how the socket session reacts to the server. Close codes 3001 and 3000 end the session
 * through an alert and the finish screen. A dropped socket shows the no-connection alert and then
 * reconnects. Pings get a pong, and a read receipt is sent only while a screen is attached to the
 * message handler.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonObject;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.views.DropdownAlertView;

import org.java_websocket.framing.CloseFrame;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SocketSessionTest extends SocketSteps {

	@Test
	public void closeCodes3001And3000EndTheSessionOnFinishDriverActivity() {
		for (int code : new int[]{3001, 3000}) {
			MainActivity main = signInToMain();
			server.sockets.closeDriver("101", code);
			// 3000 shows the logout message and 3001 the attack-detected one, and both lead to
			// FinishDriverActivity.
			String message = main.getString(code == 3000 ? R.string.driver_logout_message : R.string.driver_attack_detected_message);
			waitUntil("session-closed alert", () -> alertShows(message));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			follow(FinishDriverActivity.class);
			assertTrue(main.isFinishing());
		}
	}

	@Test
	public void aDroppedSocketShowsTheAlertAndReconnects() throws InterruptedException {
		MainActivity main = signInToMain();
		DropdownAlertView alert = (DropdownAlertView) main.findViewById(R.id.dropdownAlert);
		waitUntil("no alert while connected", () -> alert.getVisibility() == View.GONE);
		server.sockets.closeDriver("101", CloseFrame.GOING_AWAY);
		// Main-looper tasks run one at a time, so the loop can see the alert while it is visible,
		// before the reconnect hides it again; it gives up after 10 seconds and lets the
		// assertions fail.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 10000;
		while (alert.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
			if (looper.isIdle())
				Thread.sleep(5);
			else
				looper.runOneTask();
		}
		assertEquals(main.getString(R.string.error_no_connection), alert.getText().toString());
		assertEquals(0, main.connection_state.getDrawable().getLevel());
		waitUntil("reconnected", () -> server.sockets.isConnected("101") && alert.getVisibility() == View.GONE);
		assertEquals(1, main.connection_state.getDrawable().getLevel());
	}

	/**
	 * The nanoTime suffix keeps each ping's message_id distinct, so the two pings can be told
	 * apart.
	 */
	private static JsonObject ping() {
		JsonObject ping = new JsonObject();
		ping.addProperty("action", "server/Ping");
		ping.addProperty("message_id", "ping-" + System.nanoTime());
		server.sockets.sendToDriver("101", ping);
		return ping;
	}

	@Test
	public void aPingGetsAPongAndAMessageIdAReadReceiptOnlyWhenAScreenTakesIt() {
		MainActivity main = signInToMain();
		int from = server.sockets.received.size();
		// With no screen attached, the message is only logged under MessageHandler and no read
		// receipt is sent, so its id stays unread on the server.
		DriverMessageHandler.instance().setActivity(null);
		String unread = ping().get("message_id").getAsString();
		waitUntil("message with no screen", () -> ShadowLog.getLogsForTag("MessageHandler").stream().anyMatch(l -> l.msg.contains(unread)));
		DriverMessageHandler.instance().setActivity(main);
		JsonObject ping = ping();
		waitUntil("pong", () -> sent(from, "driver/Pong") != null);
		waitUntil("read receipt", () -> sent(from, "messenger/ReadMessage") != null);
		assertEquals(ping.get("message_id"), sent(from, "messenger/ReadMessage").get("message_id"));
		assertTrue(server.sockets.unreadMessageIds().contains(unread));
	}
}
