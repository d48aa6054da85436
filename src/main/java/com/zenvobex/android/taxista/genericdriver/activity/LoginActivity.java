/*
 * Lets a driver sign in with email and password. On each resume the form is prefilled from the
 * credentials that dS holds, or with getOwnerEmail() when those are incomplete. The login button
 * checks both fields in order and only then sends Credentials, built with the company's rtaxi
 * value, through dS.login. A result opens MainActivity and closes this screen, and an error is
 * shown to the user. The other two buttons only show a recovery message or open the registration
 * form.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.service.DriverProtocol;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.Settings;
import com.splunk.mint.Mint;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

public class LoginActivity extends DriverFragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_step2_passager);
        // Runs after setContentView, so the layout is already in place when the annotated fields
        // and listeners are bound.
        Inject.into(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Credentials storedCreds = dS.getCredentials();
        // Credentials count as stored only when the object, its email and its password are all
        // non-null; otherwise only the email field is filled. This runs on every resume, so it
        // replaces whatever was typed before.
        if (storedCreds == null || storedCreds.getEmail() == null
                || storedCreds.getPassword() == null) {
            mEmail.setText(getOwnerEmail());
        } else {
            mEmail.setText(storedCreds.getEmail());
            mPassword.setText(storedCreds.getPassword());
        }
    }

    @Inject.Content
    public EditText mEmail;
    @Inject.Content
    public EditText mPassword;

    @Inject.Listener
    public void login_OnClick(View view) {
        // Checks run in order and stop at the first failure, whose field gets the error text and
        // focus: empty email, email not matching the character_pattern resource (String.matches
        // requires the whole text to match), empty password, and password under 5 characters (for
        // example, "abcd" fails and "abcde" passes).
        if (mEmail.getText().toString().length() == 0) {
            mEmail.setError(getString(R.string.form_error_empty_email));
            mEmail.requestFocus();
        } else if (!mEmail.getText().toString()
                .matches(getString(R.string.character_pattern))) {
            mEmail.setError(getString(R.string.form_error_invalid_email));
            mEmail.requestFocus();
        } else if (mPassword.getText().toString().length() == 0) {
            mPassword
                    .setError(getString(R.string.login_step2_passager_error_empty_password));
            mPassword.requestFocus();
        } else if (mPassword.getText().toString().length() < 5) {
            mPassword
                    .setError(getString(R.string.login_step2_passager_error_tooshort_password));
            mPassword.requestFocus();
        } else {
            String email = mEmail.getText().toString();
            Credentials cred = new Credentials(email, mPassword.getText()
                    .toString(), Settings.COMPANY.getRtaxi(this));
            // The spinner stays up until one of the two callbacks hides it.
            showSpinner(getString(R.string.spinner_message));
            dS.login(cred, new Async.Observer<DriverProtocol.SessionIDResponse>() {
                @Override
                public void onResult(DriverProtocol.SessionIDResponse session) {
                    hideSpinner();
                    Mint.logEvent("Login");
                    startActivity(new Intent(LoginActivity.this,
                            MainActivity.class));
                    // finish() takes the login screen off the back stack, so Back from
                    // MainActivity does not return here.
                    finish();
                }

                @Override
                public void onError(Throwable ex) {
                    hideSpinner();
                    showError(ex);
                }
            });
        }
    }

    @Inject.Content
    public Button login;

    @Inject.Content
    public Button register;

    @Inject.Content
    public Button forgotPassword;

    @Inject.Listener
    public void forgotPassword_OnClick(View view) {
        // Only shows a message; no request is sent.
        showInfo(getString(R.string.form_login_recover_password));
    }

    @Inject.Listener
    public void register_OnClick(View view) {
        startActivity(new Intent(this, RegisterFormActivity.class));
    }

}
