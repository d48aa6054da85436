/*
 * Shows the driver's balance. On create and on every resume it asks dS for the balance, stores
 * credit and debit in corporate and debt, and writes both values and their difference to the views
 * with two decimals. The payment button opens a PayDialog, and the details button opens
 * BalanceTabsActivity. payBalance sends a payment request; when it succeeds, the debt is zeroed
 * locally by subtracting it from corporate. A spinner is shown before each request and hidden on
 * both the result and the error path.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.PayDialog;
import com.zenvobex.android.taxista.genericdriver.views.Sidebar;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceActivity extends DriverFragmentActivity {

	/**
	 * The last credit and debit read from the server. payBalance computes the new figures from
	 * these, so they must still hold the values last shown.
	 */
	public double corporate;
	public double debt;
	/**
	 * One pattern shared by every amount, always with two decimals: 3.5 gives "3.50", and a
	 * negative total such as 40 - 60.5 gives "-20.50".
	 */
	public static DecimalFormat decimalFormat = new DecimalFormat("0.00");
	private static final String DATE_FORMAT_CURRENT = "EEEE dd/MM/yyyy";

	@Inject.Content
	public Button btnPayment;
	@Inject.Content
	public Button btnDetails;

	@Inject.Content
	public TextView tvCorporateBalance;
	@Inject.Content
	public TextView tvDebtBalance;
	@Inject.Content
	public TextView tvTotal;
	@Inject.Content
	public TextView tvDate;

	protected Sidebar sidebar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		goToSplashOnRestart = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance);

		sidebar = this.getSidebar();

		setCurrentDate();

		getBalance();

	}

	public void setCurrentDate() {
		// The full weekday name and the dd/MM/yyyy date are written in the device's default
		// locale.
		SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_CURRENT);
		Date currentDate = new Date();
		tvDate.setText(formatter.format(currentDate));
	}

	protected void getBalance() {
		showSpinner();

		dS.getBalance(new Async.Observer<JSONObject>() {
			@Override
			public void onResult(JSONObject result) {
				try {

					// getDouble throws JSONException when a key is missing or not numeric. The
					// catch then leaves the views unchanged, and the spinner is still hidden after
					// it.
					corporate = result.getDouble("credit");
					debt = result.getDouble("debit");

					tvCorporateBalance.setText(decimalFormat.format(corporate));
					tvDebtBalance.setText(decimalFormat.format(debt));
					// The total is credit minus debit: 20 - 35 gives "-15.00".
					tvTotal.setText(decimalFormat.format(corporate - debt)
							.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				hideSpinner();
			}

			@Override
			public void onError(Throwable tr) {
				Log.i("RESULT", "NOK");
				hideSpinner();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_action_bar, menu);
		actionbar = menu;
		// The GPS and connection items are hidden before the superclass handles the menu.
		actionbar.findItem(R.id.actionbar_gps).setVisible(false);
		actionbar.findItem(R.id.actionbar_connection).setVisible(false);
		boolean res = super.onCreateOptionsMenu(menu);
		getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
		return res;
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open sidebar and leaves the activity only when the sidebar is
		// already hidden.
		if (sidebar.isVisible()) {
			sidebar.hide();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The balance is fetched again on every return to this screen, for example coming back
		// from BalanceTabsActivity.
		getBalance();
	}

	@Inject.Listener
	public void btnDetails_OnClick(View v) {
		Intent intent = new Intent(BalanceActivity.this,
				BalanceTabsActivity.class);
		startActivity(intent);

	}

	@Inject.Listener
	public void btnPayment_OnClick(View v) {
		PayDialog payDialog = new PayDialog(this);
		payDialog.show(getSupportFragmentManager(), "tagPD");

	}

	/**
	 * Sends the payment request. Status 200 takes the debt out of the shown balance, and 403
	 * reports insufficient credit. Any other status shows no message, and a null result shows the
	 * try-again message.
	 */
	public void payBalance() {

		showSpinner();

		dS.balancePayment(new Async.Observer<JSONObject>() {
			@Override
			public void onResult(JSONObject result) {
				try {
					if (result != null) {
						Log.d("STATUS", String.valueOf(result.getInt("status")));
						int status = result.getInt("status");

						switch (status) {
						case 200:
							showMessage(getResources().getString(
									R.string.successful_payment));
							// On success the corporate field and view hold credit minus the old
							// debt, e.g. 150.00 - 40.50 gives "109.50".
							corporate = corporate - debt;
							tvCorporateBalance.setText(decimalFormat
									.format(corporate));
							debt = 0;
							tvDebtBalance.setText("0.00");
							break;
						case 403:
							showMessage(getResources().getString(
									R.string.insufficient_credit));
							break;
						}
					} else {
						showMessage(getResources().getString(
								R.string.error_try_again_later));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				hideSpinner();
			}

			@Override
			public void onError(Throwable tr) {
				Log.i("RESULT", tr.toString());
				hideSpinner();
			}
		});

	}

}
