/*
 * A screen whose only action is a button that opens LoginActivity as a new task and closes this
 * one.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zenvobex.android.taxista.genericdriver.R;

import me.android.tools.reflect.Inject;

/**
 * Shown when the server ends the driver's session; leads back to the login screen.
 */
public class FinishDriverActivity extends DriverFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finish_driver);
	}

	@Inject.Listener
	public void finishDriverLogin_OnClick(View view) {
		Intent intent = new Intent(this, LoginActivity.class);
		// CLEAR_TASK together with NEW_TASK drops every activity of the task, so Back cannot
		// return to signed-in screens.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
}
