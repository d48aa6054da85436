/*
 * Runs the push service started at sign-in against the test server. With no fix it sends
 * driver/UpdateLocation without coordinates, and with a fix it sends lat and lng; in both cases
 * the state is ONLINE. A socket closed from the app's side is opened again.
 */
package com.zenvobex.android.taxista.genericdriver;

import com.google.gson.JsonObject;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PushLocationServiceTest extends AppTest {

	private static final String DRIVER = "101";

	/** The driver's first position push (with or without coordinates) the server received after the given count. */
	private static JsonObject nextPush(final int after, final boolean withFix) {
		final JsonObject[] found = new JsonObject[1];
		waitUntil("a position push", new Callable<Boolean>() {
			public Boolean call() {
				List<JsonObject> all;
				synchronized (server.sockets.received) {
					all = new ArrayList<JsonObject>(server.sockets.received);
				}
				// Scanning starts at index after, so pushes received before the step under test
				// are skipped. The list was copied under its lock above, so the server thread can
				// keep appending while this loop reads.
				for (int i = after; i < all.size() && found[0] == null; i++)
					if ("driver/UpdateLocation".equals(all.get(i).get("action").getAsString()) && DRIVER.equals(all.get(i).get("from").getAsString())
							&& all.get(i).has("lat") == withFix)
						found[0] = all.get(i);
				return found[0] != null;
			}
		});
		return found[0];
	}

	@Test
	public void pushesThePositionWithTheStateOrWithoutAFix() {
		signInToMain();
		int before = server.sockets.received.size();
		// Advances the main looper ten seconds so the service's timed push can run.
		idle(10000);
		JsonObject blind = nextPush(before, false);
		assertEquals("ONLINE", blind.get("state").getAsString());

		LocationTest.report(-34.6037, -58.3816, 8);
		// Counting again here keeps the push without coordinates, from the first step, out of the
		// second search.
		before = server.sockets.received.size();
		idle(10000);
		JsonObject push = nextPush(before, true);
		assertEquals(-34.6037, push.get("lat").getAsDouble(), 1e-9);
		assertEquals(-58.3816, push.get("lng").getAsDouble(), 1e-9);
		assertEquals("ONLINE", push.get("state").getAsString());
	}

	@Test
	public void reopensADroppedSocket() {
		signInToMain();
		// The socket is closed from the app's side with no screen attached, so reopening it
		// depends on what runs while the looper advances ten seconds.
		DriverMessageHandler.instance().setActivity(null);
		DriverMessageHandler.mConnection.disconnect();
		waitUntil("socket closed", new Callable<Boolean>() {
			public Boolean call() {
				return !server.sockets.isConnected(DRIVER);
			}
		});
		idle(10000);
		waitUntil("socket reopened", new Callable<Boolean>() {
			public Boolean call() {
				return server.sockets.isConnected(DRIVER) && DriverMessageHandler.instance().isConnected();
			}
		});
	}
}
