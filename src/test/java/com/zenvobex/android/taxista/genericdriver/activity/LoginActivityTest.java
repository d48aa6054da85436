/*
 * Covers the login screen: a good sign-in, a wrong password answered by a server error, each
 * client-side form check, and the forgot-password note. Alerts are read through
 * latestAlertMessage, which waits until a real alert is showing, because a ProgressDialog spinner
 * is also an AlertDialog.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.EditText;

import com.zenvobex.android.taxista.genericdriver.AppTest;
import com.zenvobex.android.taxista.genericdriver.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTest {

	@Test
	public void goodCredentialsReachMainWithTheSocketOpen() {
		MainActivity main = signInToMain();
		assertTrue(main.getDS().getCredentials().getEmail().equals(EMAIL));
	}

	static LoginActivity loginScreen() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/**
	 * Skips ProgressDialog, which extends AlertDialog and may be the latest dialog while the
	 * request is in flight.
	 */
	static String latestAlertMessage() {
		waitUntil("an alert", new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && !(d instanceof ProgressDialog) && d.isShowing();
			}
		});
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void wrongPasswordShowsTheMappedError() {
		LoginActivity login = loginScreen();
		login.mEmail.setText(EMAIL);
		login.mPassword.setText("wrong-password");
		login.login.performClick();
		// The server's error code 410 is looked up in ERR_MESSAGES to get the string resource, and
		// a failed login leaves no session.
		assertEquals(login.getString(DriverFragmentActivity.ERR_MESSAGES.get(410)), latestAlertMessage());
		assertNull(login.getDS().session());
	}

	@Test
	public void eachFormCheckStopsTheRequest() {
		LoginActivity login = loginScreen();
		// The checks run in order: empty email, malformed email, empty password, and a
		// four-character password that is too short.
		check(login, "", PASSWORD, login.mEmail, R.string.form_error_empty_email);
		check(login, "ana.garcia@taxiline", PASSWORD, login.mEmail, R.string.form_error_invalid_email);
		check(login, EMAIL, "", login.mPassword, R.string.login_step2_passager_error_empty_password);
		check(login, EMAIL, "abcd", login.mPassword, R.string.login_step2_passager_error_tooshort_password);
		// Gives any request that had been sent time to show its spinner, so the null dialog proves
		// none was sent.
		idle(500);
		assertNull("no spinner, so no login was sent", ShadowDialog.getLatestDialog());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertNull(login.getDS().session());
	}

	/**
	 * Both errors are cleared first, so the error read belongs to this attempt. String.valueOf
	 * turns a missing error into "null", which fails the assertion with a readable value.
	 */
	private static void check(LoginActivity login, String email, String password, EditText field, int error) {
		login.mEmail.setError(null);
		login.mPassword.setError(null);
		login.mEmail.setText(email);
		login.mPassword.setText(password);
		login.login.performClick();
		assertEquals(login.getString(error), String.valueOf(field.getError()));
	}

	@Test
	public void forgotPasswordShowsItsNote() {
		LoginActivity login = loginScreen();
		login.forgotPassword.performClick();
		assertEquals(login.getString(R.string.form_login_recover_password), latestAlertMessage());
	}
}
