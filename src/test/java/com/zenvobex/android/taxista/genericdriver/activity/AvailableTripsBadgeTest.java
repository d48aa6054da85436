/*
 * Checks the main screen's available-trips badge against the server store. The badge count should
 * track the open trips, whether they arrive through polling or through a socket notice. The banner
 * should hide once the list screen has marked the trips as seen, and a later trip should bring it
 * back. Trips a test adds are recorded so the teardown removes exactly those from the store and
 * resets the seen marker, which keeps later tests' counts intact.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.media.MediaPlayer;
import android.view.View;

import com.zenvobex.android.taxista.genericdriver.AppTest;
import com.zenvobex.android.taxista.genericdriver.TripsAvailableSeen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import dispatch.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AvailableTripsBadgeTest extends AppTest {

	/**
	 * Operations this test put into the server store; removeTrips takes out only these, so the
	 * seed operations stay.
	 */
	private final List<Store.Operation> added = new ArrayList<Store.Operation>();

	@Before
	public void playableSounds() {
		// The badge plays a sound (checked through mediaPlayer below), so the same sound setup as
		// the list screen test runs first.
		AvailableTripsActivityTest.sounds();
	}

	@After
	public void removeTrips() {
		synchronized (server.store) {
			server.store.operations.removeAll(added);
		}
		// Clears the seen marker that the list screen sets, so the next test starts with every
		// open trip unseen.
		TripsAvailableSeen.TripRegular = null;
	}

	/** Regular operations open to the seed driver, as the server counts them. */
	static int open() {
		int n = 0;
		synchronized (server.store) {
			// A trip counts only if it has no executionTime, no driver, was not rejected by 101
			// and is PENDING or IN_QUEUE; the badge must match this number exactly.
			for (Store.Operation o : server.store.operations)
				if (o.executionTime == null && o.driver == null && !o.rejectedBy.contains("101")
						&& ("PENDING".equals(o.status) || "IN_QUEUE".equals(o.status)))
					n++;
		}
		return n;
	}

	private void newTrip() {
		Store.Operation o = new Store.Operation();
		o.placeFrom.street = "Uriburu";
		added.add(server.store.addOperation(o));
	}

	static void waitBadge(final MainActivity main, final int count, final int banner) {
		waitUntil("badge " + count, new Callable<Boolean>() {
			public Boolean call() {
				return main.counter.getVisibility() == View.VISIBLE && main.counter.getText().toString().equals("" + count)
						&& main.newService.getVisibility() == banner;
			}
		});
	}

	@Test
	public void badgeCountsUnseenTripsFromThePollAndTheSocket() {
		TripsAvailableSeen.TripRegular = null;
		MainActivity main = signInToMain();
		// Counted before any trip is added, so each later newTrip call raises the expected badge
		// by one.
		int n = open();
		waitBadge(main, n, View.VISIBLE);
		assertTrue(main.mediaPlayer.isPlaying());

		newTrip();
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Records every player created from here on; after the socket notice, any player not in
		// END must be the screen's own mediaPlayer, so the alert leaves no extra player alive.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		server.sockets.newOperationsNotice();
		waitBadge(main, n + 1, View.VISIBLE);
		idle(5000);
		players.removeIf(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.END);
		assertEquals("the sounds keep only the screen's own player", Arrays.asList(main.mediaPlayer), players);

		main.newService.performClick();
		final AvailableTripsActivity list = follow(AvailableTripsActivity.class);
		waitUntil("list loaded", new Callable<Boolean>() {
			public Boolean call() {
				return !list.statusLoading;
			}
		});
		// Opening the list marks all n + 1 open trips as seen.
		assertEquals(n + 1, TripsAvailableSeen.getCountTripsRegular());
		list.onBackPressed();

		// After a minute of idling a poll runs: the count stays n + 1 but the banner is GONE,
		// since nothing is unseen; one more trip then brings n + 2 and the banner back.
		idle(60000);
		waitBadge(main, n + 1, View.GONE);
		newTrip();
		idle(60000);
		waitBadge(main, n + 2, View.VISIBLE);
	}
}
