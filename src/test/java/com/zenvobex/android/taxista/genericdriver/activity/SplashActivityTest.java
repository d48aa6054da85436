/*
 * Checks where the splash screen routes. Without stored credentials it goes to login. With them,
 * it signs in again and reaches main, and if the account no longer exists it clears the session
 * and goes to login. signInAndLeave stores credentials through a real login, and the third test
 * puts the removed account back in finally.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import com.zenvobex.android.service.DriverServiceImpl;
import com.zenvobex.android.taxista.genericdriver.AppTest;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import dispatch.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppTest {

	@Test
	public void withoutStoredCredentialsSplashRoutesToLogin() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		follow(LoginActivity.class);
	}

	/** Signs in on the login screen, which then closes: only the stored credentials remain. */
	static String signInAndLeave() {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.mEmail.setText(EMAIL);
		login.mPassword.setText(PASSWORD);
		login.login.performClick();
		waitUntil("login done", new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		// Clears the activities the login started, so a later follow sees only what the splash
		// starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return service().session().token;
	}

	static DriverServiceImpl service() {
		return DriverServiceImpl.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void storedCredentialsSignInAgainAndReachMain() {
		String first = signInAndLeave();
		Robolectric.buildActivity(SplashActivity.class).setup();
		follow(MainActivity.class);
		assertEquals(EMAIL, service().getCredentials().getEmail());
		// A fresh sign-in from stored credentials gets a new token, not the one from the first
		// login.
		assertNotEquals("a new session from a new login", first, service().session().token);
	}

	@Test
	public void accountGoneOnServerClearsTheSessionAndRoutesToLogin() {
		signInAndLeave();
		Store.Account ana = server.store.driverByEmail(EMAIL);
		synchronized (server.store) {
			server.store.drivers.remove(ana);
		}
		try {
			Robolectric.buildActivity(SplashActivity.class).setup();
			LoginActivity login = follow(LoginActivity.class);
			assertNull(service().getCredentials());
			// The email field holds this text, not the stored email, once the credentials are
			// cleared.
			assertEquals("@taxiline.test", login.mEmail.getText().toString());
		} finally {
			synchronized (server.store) {
				server.store.drivers.add(ana);
			}
		}
	}
}
