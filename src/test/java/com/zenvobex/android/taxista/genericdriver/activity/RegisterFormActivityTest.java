/*
 * Registers a new driver from the login screen, checks that the server stored the account, and
 * signs in with it. The finally block removes the account even if a step fails, so the shared
 * store keeps only its seed drivers for later tests.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import com.zenvobex.android.taxista.genericdriver.AppTest;
import com.zenvobex.android.taxista.genericdriver.R;

import java.util.concurrent.Callable;

import org.junit.Test;

import dispatch.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class RegisterFormActivityTest extends AppTest {

	@Test
	public void registerFromLoginReachesTheServerAndReturnsToLogin() {
		final String email = "nico.paz@taxiline.test";
		final LoginActivity login = LoginActivityTest.loginScreen();
		login.register.performClick();
		final RegisterFormActivity form = follow(RegisterFormActivity.class);
		form.registerFirstName.setText("Nico");
		form.registerLastName.setText("Paz");
		form.registerEmail.setText(email);
		form.registerPassword.setText("secret9");
		form.registerPhone.setText("1155550199");
		form.findViewById(R.id.registerSubmit).performClick();
		waitUntil("back to login", new Callable<Boolean>() {
			public Boolean call() {
				// Submitting finishes the form, which returns to the login screen that opened it.
				return form.isFinishing();
			}
		});
		Store.Account added = server.store.driverByEmail(email);
		assertNotNull(added);
		try {
			assertEquals("Nico", added.firstName);
			login.mEmail.setText(email);
			login.mPassword.setText("secret9");
			login.login.performClick();
			follow(MainActivity.class);
			assertEquals(email, login.getDS().getCredentials().getEmail());
		} finally {
			synchronized (server.store) {
				server.store.drivers.remove(added);
			}
		}
	}
}
