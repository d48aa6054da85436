// Replacement for the maker's common library: base screen with alerts, choices, spinner, toasts and a main-thread
// executor, written from this project's callers. Choice listeners get which == 1 for accept, 0 for cancel.
package com.technorides.common.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import java.util.concurrent.Executor;

public class DTFragmentActivity extends FragmentActivity {
	private AlertDialog mAlert;
	private ProgressDialog mSpinner;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final Executor mSyncdExecutor = new Executor() {
		@Override
		public void execute(Runnable command) {
			mMainHandler.post(command);
		}
	};

	public Executor getSyncdExecutor() {
		return mSyncdExecutor;
	}

	public ActionBar getSupportActionBar() {
		return getActionBar();
	}

	public void showInfo(String message) {
		showInfo(null, message, null);
	}

	public void showInfo(String title, String message) {
		showInfo(title, message, null);
	}

	public void showInfo(String title, String message, DialogInterface.OnClickListener okListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener);
		if (okListener != null)
			builder.setCancelable(false);
		show(builder);
	}

	public void showChoice(String message, String accept, String cancel, DialogInterface.OnClickListener listener) {
		showChoice(null, message, accept, cancel, listener);
	}

	public void showChoice(String title, String message, String accept, String cancel,
			final DialogInterface.OnClickListener listener) {
		show(new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(accept, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onClick(dialog, 1);
					}
				}).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onClick(dialog, 0);
					}
				}));
	}

	private void show(AlertDialog.Builder builder) {
		mAlert = builder.create();
		mAlert.show();
	}

	public boolean isShowingAlert() {
		return mAlert != null && mAlert.isShowing();
	}

	public void showSpinner() {
		showSpinner(null);
	}

	public void showSpinner(String message) {
		if (mSpinner == null) {
			mSpinner = new ProgressDialog(this);
			mSpinner.setIndeterminate(true);
			mSpinner.setCancelable(false);
		}
		mSpinner.setMessage(message);
		if (!mSpinner.isShowing())
			mSpinner.show();
	}

	public void hideSpinner() {
		if (mSpinner != null && mSpinner.isShowing())
			mSpinner.dismiss();
	}

	public void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	public void showMessage(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}
}
