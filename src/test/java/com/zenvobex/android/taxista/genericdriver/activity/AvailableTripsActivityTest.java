/*
 * Drives the available-trips screen against the test server's store. Trips added with trip() are
 * removed after each test, and seed trips hidden by noOpenTrips get their statuses back, so later
 * tests see the seed unchanged. Tests open the screen from the main screen's sidebar, wait for
 * rows by operation id, refresh by calling the swipe layout's listener directly, and check what
 * the app sent by reading the socket messages the server received.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import com.zenvobex.android.taxista.genericdriver.AppTest;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.model.driver.DriverTrip;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.google.gson.JsonObject;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import dispatch.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AvailableTripsActivityTest extends AppTest {

	private final List<Store.Operation> added = new ArrayList<Store.Operation>();

	@Before
	public void playableSounds() {
		sounds();
	}

	/** The phone can play the app's sounds. */
	static void sounds() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Every data source gets the same info: 5000 ms long, with no preparation delay.
				return new ShadowMediaPlayer.MediaInfo(5000, 0);
			}
		});
	}

	/** The seed's open trips that a test took off the list, with their statuses. */
	private final Map<Store.Operation, String> hidden = new HashMap<Store.Operation, String>();

	@After
	public void removeTrips() {
		synchronized (server.store) {
			server.store.operations.removeAll(added);
			for (Map.Entry<Store.Operation, String> h : hidden.entrySet())
				h.getKey().status = h.getValue();
		}
	}

	/** Takes the seed's open trips off the list until the test ends. */
	private void noOpenTrips() {
		synchronized (server.store) {
			for (Store.Operation o : server.store.operations)
				if ("PENDING".equals(o.status) || "IN_QUEUE".equals(o.status)) {
					// Keeps each original status so removeTrips can restore it; marked COMPLETED,
					// these trips stay out of the list the screen shows.
					hidden.put(o, o.status);
					o.status = "COMPLETED";
				}
		}
	}

	/**
	 * Calls the listener stored in the layout's mListener field, the same path a pull from the top
	 * takes, without a touch gesture.
	 */
	static void pullToRefresh(AvailableTripsActivity a) {
		((SwipyRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(a.swipyRefresh, "mListener"))
				.onRefresh(SwipyRefreshLayoutDirection.TOP);
	}

	private Store.Operation trip(String status, String street) {
		Store.Operation o = new Store.Operation();
		o.status = status;
		o.createdDate = "2024-05-01 10:00:00";
		o.placeFrom.street = street;
		// Recorded in added so removeTrips takes it out of the store after the test.
		added.add(server.store.addOperation(o));
		return o;
	}

	/**
	 * Returns the adapter index of the trip row with that operation id, skipping headers (typeItem
	 * 1), or -1 while it is not listed.
	 */
	static int position(AvailableTripsActivity a, long id) {
		for (int i = 0; i < a.customAdapter.getCount(); i++)
			if (a.customAdapter.getItem(i).typeItem == 0 && a.customAdapter.getItem(i).getId() == id)
				return i;
		return -1;
	}

	static void waitRow(final AvailableTripsActivity a, final long id) {
		waitUntil("row " + id, new Callable<Boolean>() {
			public Boolean call() {
				return position(a, id) >= 0;
			}
		});
	}

	/**
	 * A match needs the action and the id's digits anywhere in the message's JSON text.
	 */
	static boolean sent(String action, long opid) {
		synchronized (server.sockets.received) {
			for (JsonObject m : server.sockets.received)
				if (action.equals(m.get("action").getAsString()) && m.toString().contains("" + opid))
					return true;
		}
		return false;
	}

	@Test
	public void queuedAndPendingSectionsJoinAQueueAndTheAssignmentOpensTheTrip() {
		final Store.Operation queued = trip("IN_QUEUE", "Junin"), pending = trip("PENDING", "Ayacucho");
		MainActivity main = signInToMain();
		main.findViewById(R.id.available_trips_sidebar).performClick();
		final AvailableTripsActivity a = follow(AvailableTripsActivity.class);
		waitRow(a, pending.id);

		// h walks from index 1 to the first header after the queue header at 0. With rows [queue
		// header, queued trip, pending header, pending trip] it stops at 2, and q=1 < h=2 < p=3
		// proves each trip is in its own section.
		int q = position(a, queued.id), p = position(a, pending.id), h = 0;
		while (a.customAdapter.getItem(++h).typeItem == 0);
		assertEquals(a.getString(R.string.queue), a.customAdapter.getItem(0).titleHeader);
		assertEquals(a.getString(R.string.pending), a.customAdapter.getItem(h).titleHeader);
		assertTrue(0 < q && q < h && h < p);

		// A row bound again goes on with its countdown: ten seconds pass, then every row is bound again.
		long left = a.customAdapter.getItem(q).getTimerCount() / 1000;
		// getChildAt takes an index among visible children, hence the subtraction of the first
		// visible position. With left = 30, the check below passes only if the rebound row shows
		// 24 or less.
		TextView timer = (TextView) a.listAvailableTrips.getChildAt(q - a.listAvailableTrips.getFirstVisiblePosition())
				.findViewById(R.id.timerCount);
		idle(10000);
		a.customAdapter.notifyDataSetChanged();
		idle(100);
		assertTrue(timer.getText() + " s of " + left, Long.parseLong(timer.getText().toString()) < left - 5);

		shadowOf(a.listAvailableTrips).performItemClick(p);
		HistoryDetailActivity detail = follow(HistoryDetailActivity.class);
		assertEquals("Ayacucho", detail.historyAddressFrom.getText().toString());

		// A queued row's click asks to join the queue instead of opening a detail; the toast and
		// the sent message confirm it.
		shadowOf(a.listAvailableTrips).performItemClick(q);
		waitUntil("join notice", new Callable<Boolean>() {
			public Boolean call() {
				return a.getString(R.string.you_join_the_queue).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertTrue(sent("driver/joinToQueue", queued.id));

		// After the join, a refresh must still bring in new trips.
		final Store.Operation later = trip("PENDING", "Lavalle");
		pullToRefresh(a);
		waitRow(a, later.id);

		// The server assigns the queued trip, and the app must open TripActivity with that trip's
		// id in the TRIP_ID extra.
		server.sockets.resolveQueue(queued.id);
		TripActivity trip = follow(TripActivity.class);
		assertEquals(queued.id, trip.getIntent().getLongExtra(DriverTrip.BUNDLE.TRIP_ID, 0));
	}

	@Test
	public void anEmptyListShowsNoTripsUntilARefreshBringsOne() {
		noOpenTrips();
		MainActivity main = signInToMain();
		main.findViewById(R.id.available_trips_sidebar).performClick();
		final AvailableTripsActivity a = follow(AvailableTripsActivity.class);
		waitUntil("no trips", new Callable<Boolean>() {
			public Boolean call() {
				return a.emptyList.getVisibility() == View.VISIBLE && a.refresh.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(a.getString(R.string.empty_list), a.emptyList.getText().toString());
		assertEquals(View.GONE, a.listAvailableTrips.getVisibility());

		Store.Operation later = trip("PENDING", "Lavalle");
		pullToRefresh(a);
		waitRow(a, later.id);
		assertEquals(View.VISIBLE, a.listAvailableTrips.getVisibility());
		// Once a trip arrives, the note hides and the list shows.
		assertEquals(View.GONE, a.viewNote.getVisibility());

		// A refresh that fails shows the try-again toast and keeps the rows from the previous
		// refresh, so Lavalle's row is still found.
		trip("PENDING", "Viamonte").placeFrom = null; // the server fails on it
		pullToRefresh(a);
		waitUntil("refresh ends", new Callable<Boolean>() {
			public Boolean call() {
				return !a.swipyRefresh.isRefreshing();
			}
		});
		assertEquals(a.getString(R.string.error_try_again_later), ShadowToast.getTextOfLatestToast());
		waitRow(a, later.id);
	}
}
