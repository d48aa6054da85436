/*
 * Checks the trip history list, which loads pages of ten rows and fetches the next page when
 * scrolled to its end, as well as the scheduled trips list. In both lists, tapping a row opens a
 * detail screen showing the pickup street. Trips added for the history test are tracked and
 * removed from the server store afterwards.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.widget.ListView;

import com.zenvobex.android.taxista.genericdriver.AppTest;
import com.zenvobex.android.taxista.genericdriver.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

import dispatch.Store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class HistoryActivityTest extends AppTest {

	private final List<Store.Operation> added = new ArrayList<Store.Operation>();

	@After
	public void removeTrips() {
		synchronized (server.store) {
			server.store.operations.removeAll(added);
		}
	}

	static void waitRows(final ListView list, final int n) {
		waitUntil(n + " rows", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == n;
			}
		});
	}

	/** Taps the row at position and returns the pickup street the detail screen shows. */
	static String openRow(ListView list, int position) {
		shadowOf(list).performItemClick(position);
		return follow(HistoryDetailActivity.class).historyAddressFrom.getText().toString();
	}

	@Test
	public void historyPagesLoadOnScrollAndARowOpensTheDetail() {
		// The seed's three finished trips of the driver plus nine newer ones: two pages of ten.
		for (int i = 1; i <= 9; i++) {
			Store.Operation o = new Store.Operation();
			o.status = "COMPLETED";
			o.driver = "101";
			// Creation times increase with i, so Street 9 is the newest trip and becomes row 0.
			o.createdDate = "2024-04-0" + i + " 10:00:00";
			o.placeFrom.street = "Street " + i;
			added.add(server.store.addOperation(o));
		}
		MainActivity main = signInToMain();
		shadowOf(main).clickMenuItem(R.id.action_history);
		HistoryActivity history = follow(HistoryActivity.class);
		// The first page shows 10 of the 12 trips; selecting row 9, the last one, loads the second
		// page with the remaining 2, the oldest being a seed trip on Avenida Corrientes.
		waitRows(history.list, 10);
		history.list.setSelection(9);
		waitRows(history.list, 12);
		assertEquals("Avenida Corrientes", history.adapter.getItem(11).getPlaceFrom().getStreet());

		assertEquals("Street 9", openRow(history.list, 0));
	}

	@Test
	public void scheduledTripsListAndOpenTheDetail() {
		MainActivity main = signInToMain();
		main.findViewById(R.id.scheduled_trips_sidebar).performClick();
		ScheduledActivity scheduled = follow(ScheduledActivity.class);
		// The seed holds two scheduled trips, the first with id 5006; row 1 opens the one picked
		// up on Libertador.
		waitRows(scheduled.list, 2);
		assertEquals(5006, scheduled.adapter.getItem(0).getId());
		assertEquals("Libertador", openRow(scheduled.list, 1));
	}
}
