/*
 * Drives the trip detail screen for driver "101" against the server store. A trip is opened either
 * from the scheduled list or from the available list, and confirmed through the apply or resend
 * button and its alert dialog. Each test then checks what the screen shows and what the store
 * holds. Both tests change operations 5005 and 5006 in the shared store, and the first also adds
 * one, so the @After method puts all of them back before the next test. Every change made to the
 * store here happens while holding the store's monitor.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.DialogInterface;
import android.view.View;

import com.zenvobex.android.taxista.genericdriver.AppTest;
import com.zenvobex.android.taxista.genericdriver.R;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import dispatch.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A phone-sized screen, so the map gets room above the details. */
@Config(qualifiers = "w411dp-h891dp")
public class HistoryDetailActivityTest extends AppTest {

	/**
	 * Operation the first test adds to the store; it stays null in the test that adds none.
	 */
	private Store.Operation added;

	@After
	public void restoreTrips() {
		synchronized (server.store) {
			server.store.operations.remove(added);
			// The seed has 5005 free and pending, and 5006 assigned to driver 101. Taking 5005 and
			// resending 5006 change both, and resending also puts 101 into rejectedBy, so all of
			// it is reset here.
			Store.Operation free = server.store.operation(5005), taken = server.store.operation(5006);
			free.driver = null;
			free.status = "PENDING";
			taken.driver = "101";
			taken.status = "ASSIGNEDTAXI";
			taken.rejectedBy.clear();
		}
	}

	/**
	 * Waits for at least two rows, since 5005 and 5006 are both expected in the scheduled list. It
	 * clicks every row whose id matches and returns the detail screen that click starts.
	 */
	static HistoryDetailActivity openScheduled(MainActivity main, long id) {
		main.findViewById(R.id.scheduled_trips_sidebar).performClick();
		final ScheduledActivity scheduled = follow(ScheduledActivity.class);
		waitUntil("scheduled rows", new Callable<Boolean>() {
			public Boolean call() {
				return scheduled.adapter.getCount() >= 2;
			}
		});
		for (int i = 0; i < scheduled.adapter.getCount(); i++)
			if (scheduled.adapter.getItem(i).getId() == id)
				shadowOf(scheduled.list).performItemClick(i);
		return follow(HistoryDetailActivity.class);
	}

	/**
	 * Waits for the detail screen to finish, so callers can read the server's state right after
	 * this returns.
	 */
	static void confirm(final HistoryDetailActivity detail, View button) {
		button.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("detail closed", new Callable<Boolean>() {
			public Boolean call() {
				return detail.isFinishing();
			}
		});
	}

	@Test
	public void takingAScheduledTripCallsTheServiceARegularOneJoinsTheQueue() {
		MainActivity main = signInToMain();
		HistoryDetailActivity detail = openScheduled(main, 5005);
		assertEquals("Libertador", detail.historyAddressFrom.getText().toString());
		assertEquals(detail.getString(R.string.scheduled).toUpperCase(), detail.historyType.getText().toString());
		assertEquals(View.GONE, detail.historyResend.getVisibility());
		double lat = detail.googleMap.getCameraPosition().target.latitude;
		// The camera target must lie within this latitude band, which shows that the map moved to
		// the trip instead of staying at latitude 0.
		assertTrue(lat < -34.5560 && lat > -34.8150);
		confirm(detail, detail.historyApply);
		// No wait is needed here, because confirm already waited for the screen to close after the
		// request.
		assertEquals("101", server.store.operation(5005).driver);

		// The id is read only after addOperation, which is where the new row gets the id it is
		// looked up by.
		added = new Store.Operation();
		added.placeFrom.street = "Paraguay";
		server.store.addOperation(added);
		main.findViewById(R.id.available_trips_sidebar).performClick();
		final AvailableTripsActivity list = follow(AvailableTripsActivity.class);
		waitUntil("pending row", new Callable<Boolean>() {
			public Boolean call() {
				return AvailableTripsActivityTest.position(list, added.id) >= 0;
			}
		});
		shadowOf(list.listAvailableTrips).performItemClick(AvailableTripsActivityTest.position(list, added.id));
		detail = follow(HistoryDetailActivity.class);
		assertEquals(detail.getString(R.string.regular).toUpperCase(), detail.historyType.getText().toString());
		confirm(detail, detail.historyApply);
		// A regular trip is not assigned outright: applying puts 101 into its queue and sets the
		// status to IN_QUEUE.
		waitUntil("queued on the server", new Callable<Boolean>() {
			public Boolean call() {
				synchronized (server.store) {
					return "IN_QUEUE".equals(added.status) && added.queue.contains("101");
				}
			}
		});
	}

	@Test
	public void resendingAScheduledTripHandsItBack() {
		HistoryDetailActivity detail = openScheduled(signInToMain(), 5006);
		assertEquals(View.GONE, detail.historyApply.getVisibility());
		confirm(detail, detail.historyResend);
		// Resending gives the list that opened the screen this result code, while the server drops
		// the driver and records 101 as having rejected the trip.
		assertEquals(AvailableTripsActivity.RESEND_TRIP_RESULT_CODE, shadowOf(detail).getResultCode());
		synchronized (server.store) {
			assertNull(server.store.operation(5006).driver);
			assertTrue(server.store.operation(5006).rejectedBy.contains("101"));
		}
	}
}
