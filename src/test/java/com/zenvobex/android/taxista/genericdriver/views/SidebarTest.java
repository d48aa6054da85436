/*
 * Tests the side menu of MainActivity: the home item opens it and back closes it, its entries open
 * screens, and sign-out ends the session on both the phone and the server. Entries switched off in
 * the driver's account are hidden. The second test changes flags on the shared server account and
 * sets them back in finally.
 */
package com.zenvobex.android.taxista.genericdriver.views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.technorides.common.application.CommonSettings;
import com.zenvobex.android.taxista.genericdriver.AppTest;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.BalanceActivity;
import com.zenvobex.android.taxista.genericdriver.activity.LoginActivity;
import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import dispatch.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SidebarTest extends AppTest {

	@Test
	public void homeTogglesTheSidebarWhoseEntriesOpenScreensAndSignOutEndsTheSession() {
		MainActivity main = signInToMain();
		Sidebar sidebar = main.getSidebar();
		assertFalse(sidebar.isVisible());
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertTrue(sidebar.isVisible());
		assertEquals("Ana Garcia", ((TextView) sidebar.findViewById(R.id.sidebar_name)).getText().toString());
		assertEquals(View.VISIBLE, sidebar.findViewById(R.id.chat_sidebar).getVisibility());

		// Back closes the open sidebar instead of asking to leave.
		main.onBackPressed();
		assertFalse(sidebar.isVisible());
		assertFalse(main.isShowingAlert());

		shadowOf(main).clickMenuItem(android.R.id.home);
		// Choosing an entry closes the sidebar before BalanceActivity opens.
		sidebar.findViewById(R.id.sidebar_balance).performClick();
		assertFalse(sidebar.isVisible());
		follow(BalanceActivity.class);

		// The token is read before signing out, while the session still exists, so the test can
		// check afterwards that the server dropped it.
		final String token = main.getDS().session().token;
		shadowOf(main).clickMenuItem(android.R.id.home);
		sidebar.findViewById(R.id.sidebar_logout).performClick();
		follow(LoginActivity.class);
		assertTrue(main.isFinishing());
		assertNull(main.getDS().getCredentials());
		// Sign-out clears the saved credentials and the stored token preference.
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(CommonSettings.NAME, Context.MODE_PRIVATE)
				.contains("token"));
		// The test waits for the server session to close instead of asserting it at once.
		waitUntil("server session closed", new Callable<Boolean>() {
			public Boolean call() {
				return server.store.accountForToken(token) == null;
			}
		});
	}

	@Test
	public void entriesTheCredentialsSwitchOffAreHidden() {
		Store.Account ana = server.store.driverByEmail(EMAIL);
		// The chained assignment turns all three flags off; finally sets them back to true.
		ana.hasDriverDispatcherFunction = ana.driverShowScheduleTrips = ana.isChatEnabled = false;
		try {
			MainActivity main = signInToMain();
			Sidebar sidebar = main.getSidebar();
			assertEquals(View.GONE, sidebar.findViewById(R.id.available_trips_sidebar).getVisibility());
			assertEquals(View.GONE, sidebar.findViewById(R.id.scheduled_trips_sidebar).getVisibility());
			assertEquals(View.GONE, sidebar.findViewById(R.id.chat_sidebar).getVisibility());
			// History stays visible with all three flags off.
			assertEquals(View.VISIBLE, sidebar.findViewById(R.id.sidebar_history).getVisibility());
		} finally {
			ana.hasDriverDispatcherFunction = ana.driverShowScheduleTrips = ana.isChatEnabled = true;
		}
	}
}
