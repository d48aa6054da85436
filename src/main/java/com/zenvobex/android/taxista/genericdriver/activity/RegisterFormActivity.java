/*
 * Validates the form in a fixed order and marks only the first failing field. When everything
 * passes, it sends a Credentials object built from the email, the password and the company rtaxi
 * to DriverService.register. A spinner covers the call. Success shows a toast and closes the
 * screen, and any failure shows the error and leaves the form as typed.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.Settings;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

/**
 * New driver sign-up, opened from the login screen; success returns there.
 */
public class RegisterFormActivity extends DriverFragmentActivity {

	@Inject.Content
	public EditText registerFirstName, registerLastName, registerEmail, registerPassword, registerPhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_form);
	}

	@Inject.Listener
	public void registerSubmit_OnClick(View view) {
		// Same checks and messages as the login form, plus the required name and phone fields.
		if (isEmpty(registerFirstName) || isEmpty(registerLastName))
			return;
		// The first-name check runs first, and the last-name check runs only once the first name
		// is filled. Email and password follow, and each step runs only if the one before passed.
		if (registerEmail.getText().toString().length() == 0) {
			fail(registerEmail, R.string.form_error_empty_email);
		} else if (!registerEmail.getText().toString().matches(getString(R.string.character_pattern))) {
			fail(registerEmail, R.string.form_error_invalid_email);
		} else if (registerPassword.getText().toString().length() == 0) {
			fail(registerPassword, R.string.login_step2_passager_error_empty_password);
		} else if (registerPassword.getText().toString().length() < 5) {
			fail(registerPassword, R.string.login_step2_passager_error_tooshort_password);
		} else if (!isEmpty(registerPhone)) {
			// Email and password are taken untrimmed, unlike the name and phone fields.
			Credentials info = new Credentials(registerEmail.getText().toString(),
					registerPassword.getText().toString(), Settings.COMPANY.getRtaxi(this));
			info.setFirstName(text(registerFirstName));
			info.setLastName(text(registerLastName));
			info.setPhone(text(registerPhone));
			showSpinner(getString(R.string.spinner_message));
			try {
				dS.register(info, new Async.Observer<Void>() {
					@Override
					public void onResult(Void result) {
						hideSpinner();
						Toast.makeText(RegisterFormActivity.this, R.string.register_success, Toast.LENGTH_LONG).show();
						finish();
					}

					@Override
					public void onError(Throwable error) {
						hideSpinner();
						showError(error);
					}
				});
			} catch (Exception e) {
				hideSpinner();
				showError(e);
			}
		}
	}

	private String text(EditText field) {
		return field.getText().toString().trim();
	}

	/**
	 * The check uses the trimmed text, so a field holding only spaces counts as empty and gets the
	 * required-field error.
	 */
	private boolean isEmpty(EditText field) {
		if (text(field).length() > 0)
			return false;
		fail(field, R.string.register_error_required);
		return true;
	}

	/**
	 * Puts the message on the field and moves focus there, so the user lands on the first problem.
	 */
	private void fail(EditText field, int message) {
		field.setError(getString(message));
		field.requestFocus();
	}
}
